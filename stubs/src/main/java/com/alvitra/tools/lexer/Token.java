package com.alvitra.tools.lexer;

/** Stand-in for the AlviTra fabric's lexer: a token, its value (a string without its quotes) and where it starts. */
public class Token {
    private final CommonTokenType type;
    private final String value;
    private final int position;

    public Token(CommonTokenType type, String value, int position) {
        this.type = type;
        this.value = value;
        this.position = position;
    }

    public CommonTokenType getType() { return type; }

    public String getValue() { return value; }

    public int getPosition() { return position; }

    @Override
    public String toString() {
        return type == CommonTokenType.EOF ? "end of text" : "'" + value + "'";
    }
}
