package com.alvitra.sef.dataspace;

/** Stand-in for the AlviTra fabric: a dataspace that cannot be used. */
public class DataspaceComponentException extends Exception {
    public DataspaceComponentException(String message) { super(message); }
}
