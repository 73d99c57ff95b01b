package com.alvitra.sef;

/** Stand-in for the AlviTra fabric: an event raised before a producer was bound for its id. */
public class FabricUnboundEventException extends Exception {
    public FabricUnboundEventException(String message) { super(message); }
}
