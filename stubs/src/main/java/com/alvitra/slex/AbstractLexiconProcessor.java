package com.alvitra.slex;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AlviTra fabric: runs a command line through the operation whose action words
 * start it; a line that no action matches is an UnsupportedRequestException.
 */
public abstract class AbstractLexiconProcessor<T> implements SemanticLexiconProcessor {
    private final DSLComponent<T> component;
    private DSLProvider provider;

    protected AbstractLexiconProcessor(LexiconManager lexiconManager, DSLComponent<T> component) {
        this.component = component;
    }

    protected abstract DSLProvider createBaseProvider(DSLComponent<T> component);

    public SLResponse invoke(String line, MFSession session, long timeout) throws Exception {
        if (provider == null)
            provider = createBaseProvider(component);
        List<Token> tokens = tokenize(line);
        for (AbstractDSLOperation<?> operation : provider.getOperations()) {
            DSLStatement statement = tokens != null ? operation.getSyntax().parse(tokens) : null;
            if (statement != null)
                return operation.invoke(operation.convertDslToSl(statement), session, timeout);
        }
        throw new UnsupportedRequestException("No operation matches '" + line + "'.");
    }

    /** Null for a line that does not even split into tokens, which no action can match. */
    private static List<Token> tokenize(String line) {
        Lexer<Token> lexer = LexerFactory.createLexer(line);
        List<Token> tokens = new ArrayList<>();
        try {
            do
                tokens.add(lexer.readToken());
            while (tokens.get(tokens.size() - 1).getType() != CommonTokenType.EOF);
        } catch (LexerException e) {
            return null;
        }
        return tokens;
    }
}
