package com.alvitra.slex.lang.modifier;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the AlviTra fabric: one word out of a list, in any case; its token is the value as declared. */
public class ChoiceModifier extends AbstractModifier {
    private final List<String> values = new ArrayList<>();
    private SyntaxHint syntaxHint = SyntaxHint.SPACE;

    public ChoiceModifier(String name) {
        super(name);
    }

    public ChoiceModifier addPossibleValues(String[] values) {
        this.values.addAll(Arrays.asList(values));
        return this;
    }

    public AbstractModifier setSyntaxHint(SyntaxHint syntaxHint) {
        this.syntaxHint = syntaxHint;
        return this;
    }

    /** With the SPACE hint the value is the next word; a word out of the list is a ParsingException. */
    @Override
    public int parse(List<Token> tokens, int index, DSLStatement statement) throws ParsingException {
        Token token = tokens.get(index);
        if (syntaxHint != SyntaxHint.SPACE || token.getType() == CommonTokenType.EOF)
            return -1;
        for (String value : values)
            if (value.equalsIgnoreCase(token.getValue())) {
                statement.addModifier(getName(), value);
                return index + 1;
            }
        throw new ParsingException(getName() + " must be one of " + values + ", not " + token + ".");
    }
}
