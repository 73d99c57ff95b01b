package com.alvitra.sdo.mf.admin;

/** Stand-in for the AlviTra fabric: an event that cannot be created. */
public class DatagramFactoryException extends Exception {
    public DatagramFactoryException(String message) { super(message); }
}
