package com.alvitra.sdo;

/** Stand-in for the AlviTra fabric's class of the same name. */
public class SecurityViolationException extends Exception {
    public SecurityViolationException(String message) { super(message); }
}
