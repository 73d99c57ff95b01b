package com.alvitra.tools.lexer;

/** Stand-in for the AlviTra fabric's lexer factory. */
public final class LexerFactory {
    private LexerFactory() {
    }

    public static Lexer<Token> createLexer(String source) {
        return new Lexer<>(source);
    }
}
