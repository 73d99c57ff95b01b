package com.alvitra.tools.parser;

import com.alvitra.tools.lexer.Lexer;

/** Stand-in for the AlviTra fabric: a parser failure at the lexer's current token. */
public final class ParserExceptionBuilder {
    private ParserExceptionBuilder() {
    }

    public static ParserException parserException(Lexer<?> lexer, String message) {
        return new ParserException(message + " (at position " + lexer.getCurrentTokenPosition() + ")");
    }
}
