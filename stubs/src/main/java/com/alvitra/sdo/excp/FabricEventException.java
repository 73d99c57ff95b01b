package com.alvitra.sdo.excp;

/** Stand-in for the AlviTra fabric: an event listener's failure. */
public class FabricEventException extends Exception {
    public FabricEventException(String message) { super(message); }
}
