package com.alvitra.tools.lexer;

/** Stand-in for the AlviTra fabric's lexer: the kinds of token. */
public enum CommonTokenType {
    LITERAL, STRING, DOT, COMMA, OPEN_BRACKET, CLOSE_BRACKET, SYMBOL, EOF
}
