package com.alvitra.slex;

/** Stand-in for the AlviTra fabric: a line that no DSL operation's action matches. */
public class UnsupportedRequestException extends Exception {
    public UnsupportedRequestException(String message) { super(message); }
}
