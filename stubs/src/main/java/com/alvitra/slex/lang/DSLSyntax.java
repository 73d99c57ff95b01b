package com.alvitra.slex.lang;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Token;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the AlviTra fabric: an operation's syntax: its action words, action parameters,
 * then its modifiers in the order added.
 */
public class DSLSyntax {
    private final String name;
    private final List<IdentifierParameter> actionParameters = new ArrayList<>();
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private String[] actionWords = new String[0];
    private String description;

    public DSLSyntax(String name) {
        this.name = name;
    }

    public DSLSyntax setAction(String action) {
        this.actionWords = action.trim().split("\\s+");
        return this;
    }

    public DSLSyntax addActionParameter(IdentifierParameter parameter) {
        actionParameters.add(parameter);
        return this;
    }

    public DSLSyntax addModifier(AbstractModifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    public DSLSyntax setDescription(String description) {
        this.description = description;
        return this;
    }

    public DSLSyntax addTag(String tag) {
        tags.add(tag);
        return this;
    }

    /**
     * Null when the action words do not start the line; a ParsingException, naming the problem,
     * when the rest does not fit. The tokens end with an EOF token.
     */
    public DSLStatement parse(List<Token> tokens) throws ParsingException {
        int index = DSLStatement.matchWords(actionWords, tokens, 0);
        if (index < 0)
            return null;
        DSLStatement statement = new DSLStatement();
        for (IdentifierParameter parameter : actionParameters)
            index = statement.readParameter(parameter, tokens, index, name);
        for (AbstractModifier modifier : modifiers) {
            int next = modifier.parse(tokens, index, statement);
            if (next < 0 && modifier.isRequired())
                throw new ParsingException(name + " expects " + modifier.getName() + " but found " + tokens.get(index) + ".");
            index = Math.max(index, next);
        }
        if (tokens.get(index).getType() != CommonTokenType.EOF)
            throw new ParsingException(name + ": unexpected " + tokens.get(index) + ".");
        return statement;
    }
}
