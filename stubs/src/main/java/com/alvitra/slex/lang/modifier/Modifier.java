package com.alvitra.slex.lang.modifier;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.lexer.Token;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the AlviTra fabric: a keyword modifier, its words in any case, then its parameters. */
public class Modifier extends AbstractModifier {
    private final String[] words;
    private final List<IdentifierParameter> parameters = new ArrayList<>();

    public Modifier(String words) {
        super(words);
        this.words = words.trim().split("\\s+");
    }

    public AbstractModifier addParameter(IdentifierParameter parameter) {
        parameters.add(parameter);
        return this;
    }

    @Override
    public int parse(List<Token> tokens, int index, DSLStatement statement) throws ParsingException {
        int next = DSLStatement.matchWords(words, tokens, index);
        if (next < 0)
            return -1;
        for (IdentifierParameter parameter : parameters)
            next = statement.readParameter(parameter, tokens, next, getName());
        statement.addModifier(getName(), getName());
        return next;
    }
}
