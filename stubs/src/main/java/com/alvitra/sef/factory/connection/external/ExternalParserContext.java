package com.alvitra.sef.factory.connection.external;

import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.Token;

/** Stand-in for the AlviTra fabric: the lexer a statement is read from, and where the parser left it. */
public class ExternalParserContext<T extends Token> {
    private final Lexer<T> lexer;
    private int position;

    public ExternalParserContext(Lexer<T> lexer) {
        this.lexer = lexer;
    }

    public Lexer<T> getLexer() { return lexer; }

    public void setPosition(int position) { this.position = position; }
}
