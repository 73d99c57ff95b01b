package com.alvitra.tools.lexer;

/** Stand-in for the AlviTra fabric's lexer: a token other than the one expected. */
public class LexerException extends Exception {
    public LexerException(String message) { super(message); }
}
