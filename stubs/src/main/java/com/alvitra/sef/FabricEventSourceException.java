package com.alvitra.sef;

/** Stand-in for the AlviTra fabric's class of the same name. */
public class FabricEventSourceException extends Exception {
    public FabricEventSourceException(String message) { super(message); }
}
