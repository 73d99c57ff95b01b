package com.alvitra.slex.lang.modifier;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.tools.lexer.Token;

import java.util.List;

/** Stand-in for the AlviTra fabric: a part of an operation's syntax after its action; required unless said. */
public abstract class AbstractModifier {
    private final String name;
    private boolean required = true;

    protected AbstractModifier(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public boolean isRequired() { return required; }

    public AbstractModifier setRequired(boolean required) {
        this.required = required;
        return this;
    }

    /**
     * Reads the modifier at tokens[index] into the statement and answers the index after it, or
     * -1 when the tokens there are not this modifier.
     */
    public abstract int parse(List<Token> tokens, int index, DSLStatement statement) throws ParsingException;
}
