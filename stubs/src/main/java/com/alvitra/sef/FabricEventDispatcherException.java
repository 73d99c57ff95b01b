package com.alvitra.sef;

/** Stand-in for the AlviTra fabric: an event that could not be delivered to a consumer. */
public class FabricEventDispatcherException extends Exception {
    public FabricEventDispatcherException(String message, Throwable cause) { super(message, cause); }
}
