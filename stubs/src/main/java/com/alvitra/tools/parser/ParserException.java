package com.alvitra.tools.parser;

/** Stand-in for the AlviTra fabric's parser: a statement that does not parse. */
public class ParserException extends Exception {
    public ParserException(String message) { super(message); }
}
