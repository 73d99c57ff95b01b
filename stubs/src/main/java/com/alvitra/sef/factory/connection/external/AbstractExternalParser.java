package com.alvitra.sef.factory.connection.external;

import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.Token;
import com.alvitra.tools.parser.ParserException;

/**
 * Stand-in for the AlviTra fabric: a script statement parser. It gets the context's lexer just
 * after the '(' that opens the statement.
 */
public abstract class AbstractExternalParser implements ExternalParser {
    protected Lexer<?> lexer;
    protected ExternalParserContext<?> externalParserContext;

    public ExecutionStatement parse(ExternalParserContext<?> context) throws ParserException {
        this.externalParserContext = context;
        this.lexer = context.getLexer();
        return onParse();
    }

    protected abstract ExecutionStatement onParse() throws ParserException;

    /**
     * One expression at the current token (after a ',' the next one): a quoted string gives a
     * String, a name a variable reference. The lexer stays on its last token.
     */
    protected Object readExternalStatement() throws LexerException {
        if (lexer.isCurrentToken(CommonTokenType.COMMA))
            lexer.readToken();
        Token token = lexer.getCurrentToken();
        if (token.getType() == CommonTokenType.STRING)
            return token.getValue();
        if (token.getType() == CommonTokenType.LITERAL)
            return new ExternalVariable(token.getValue());
        throw new LexerException("Expected a string or a variable but found " + token + " at position " + token.getPosition() + ".");
    }

    /**
     * The source from the current token up to the ')' that closes the statement, with each
     * ":name" taken out as a variable reference. The lexer stays on that ')'.
     */
    protected void parsePartsCompoundQuery(AbstractCompoundExecutionStatement statement) throws LexerException {
        int start = lexer.getCurrentTokenPosition();
        int depth = 0;
        while (!lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET) || depth-- > 0) {
            if (lexer.isCurrentToken(CommonTokenType.EOF))
                throw new LexerException("Expected ')' before the end of the statement.");
            if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET))
                depth++;
            if (lexer.isCurrentToken(":")) {
                statement.addText(lexer.substring(start, lexer.getCurrentTokenPosition()));
                statement.addVariable(new ExternalVariable(lexer.readToken(CommonTokenType.LITERAL).getValue()));
                start = lexer.getCurrentPosition();
            }
            lexer.readToken();
        }
        statement.addText(lexer.substring(start, lexer.getCurrentTokenPosition()));
    }
}
