package com.alvitra.sdo;

/** Stand-in for the AlviTra fabric's class of the same name. */
public class SDOException extends Exception {
    public SDOException(String message) { super(message); }
}
