package com.alvitra.tools.lexer;

/**
 * Stand-in for the AlviTra fabric's lexer. Tokens are words and numbers (LITERAL), quoted strings,
 * '.', ',', '(' and ')', and any other single character as a SYMBOL; white space between tokens is
 * skipped, and comments too when asked.
 */
public class Lexer<T extends Token> {
    private final String source;
    private boolean skipComments;
    private int position;
    private T current;

    Lexer(String source) {
        this.source = source;
        this.current = token(CommonTokenType.EOF, "", 0);
    }

    /** Comments are "//" to the end of the line and "/" "*" to "*" "/". */
    public void setSkipComments(boolean skipComments) { this.skipComments = skipComments; }

    public T getCurrentToken() { return current; }

    /** Where the current token starts. */
    public int getCurrentTokenPosition() { return current.getPosition(); }

    /** Just past the current token, or past the white space skipped since. */
    public int getCurrentPosition() { return position; }

    public String substring(int start, int end) { return source.substring(start, end); }

    public boolean isAtEnd() { return source.substring(position).isBlank(); }

    public void skipSpaces() {
        while (position < source.length()) {
            if (Character.isWhitespace(source.charAt(position)))
                position++;
            else if (skipComments && source.startsWith("//", position))
                position = source.indexOf('\n', position) < 0 ? source.length() : source.indexOf('\n', position);
            else if (skipComments && source.startsWith("/*", position))
                position = source.indexOf("*/", position + 2) < 0 ? source.length() : source.indexOf("*/", position + 2) + 2;
            else
                return;
        }
    }

    public T readToken() throws LexerException {
        skipSpaces();
        int start = position;
        if (position >= source.length())
            return current = token(CommonTokenType.EOF, "", start);
        char c = source.charAt(position);
        if (isWordChar(c)) {
            while (position < source.length() && isWordChar(source.charAt(position)))
                position++;
            return current = token(CommonTokenType.LITERAL, source.substring(start, position), start);
        }
        if (c == '\'' || c == '"') {
            StringBuilder value = new StringBuilder();
            for (position++; position < source.length() && source.charAt(position) != c; position++) {
                if (source.charAt(position) == '\\' && position + 1 < source.length())
                    position++;
                value.append(source.charAt(position));
            }
            if (position >= source.length())
                throw new LexerException("Unterminated string starting at position " + start + ".");
            position++;
            return current = token(CommonTokenType.STRING, value.toString(), start);
        }
        position++;
        CommonTokenType type = switch (c) {
            case '.' -> CommonTokenType.DOT;
            case ',' -> CommonTokenType.COMMA;
            case '(' -> CommonTokenType.OPEN_BRACKET;
            case ')' -> CommonTokenType.CLOSE_BRACKET;
            default -> CommonTokenType.SYMBOL;
        };
        return current = token(type, String.valueOf(c), start);
    }

    public T readToken(CommonTokenType type) throws LexerException {
        readToken();
        if (!isCurrentToken(type))
            throw new LexerException("Expected " + type + " but found " + current + " at position " + current.getPosition() + ".");
        return current;
    }

    public T readToken(String word) throws LexerException {
        readToken();
        if (!isCurrentToken(word))
            throw new LexerException("Expected '" + word + "' but found " + current + " at position " + current.getPosition() + ".");
        return current;
    }

    public boolean isCurrentToken(CommonTokenType type) { return current.getType() == type; }

    /** A word or symbol, in any case; a quoted string never matches. */
    public boolean isCurrentToken(String word) {
        return current.getType() != CommonTokenType.STRING && current.getType() != CommonTokenType.EOF && current.getValue().equalsIgnoreCase(word);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    @SuppressWarnings("unchecked")
    private T token(CommonTokenType type, String value, int start) {
        return (T) new Token(type, value, start);
    }
}
