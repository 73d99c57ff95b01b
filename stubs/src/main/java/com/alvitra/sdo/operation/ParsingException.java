package com.alvitra.sdo.operation;

/** Stand-in for the AlviTra fabric: a command line that does not fit its operation's syntax. */
public class ParsingException extends Exception {
    public ParsingException(String message) { super(message); }
}
