package com.alvitra.slex.lang;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the AlviTra fabric: a command line read against an operation's syntax. */
public class DSLStatement {
    private final Map<String, ParameterValue> parameters = new HashMap<>();
    private final Map<String, ModifierToken> modifiers = new HashMap<>();

    /** Action and modifier parameters alike. */
    public ParameterValue getParameter(String name) { return parameters.get(name); }

    public boolean existsParameter(String name) { return parameters.containsKey(name); }

    public ModifierToken getModifier(String name) { return modifiers.get(name); }

    public boolean existsModifier(String name) { return modifiers.containsKey(name); }

    public void addModifier(String name, String token) {
        modifiers.put(name, new ModifierToken(token));
    }

    /** One word (or quoted string) for the parameter; its absence is a ParsingException. */
    public int readParameter(IdentifierParameter parameter, List<Token> tokens, int index, String owner) throws ParsingException {
        Token token = tokens.get(index);
        if (token.getType() != CommonTokenType.LITERAL && token.getType() != CommonTokenType.STRING)
            throw new ParsingException(owner + " expects " + parameter.getName() + " but found " + token + ".");
        parameters.put(parameter.getName(), new ParameterValue(token.getValue()));
        return index + 1;
    }

    /** The index after the words, when the tokens at index are those words in any case; else -1. */
    public static int matchWords(String[] words, List<Token> tokens, int index) {
        for (String word : words) {
            Token token = tokens.get(index);
            if (token.getType() != CommonTokenType.LITERAL || !token.getValue().equalsIgnoreCase(word))
                return -1;
            index++;
        }
        return index;
    }

    public static class ParameterValue {
        private final String value;

        ParameterValue(String value) {
            this.value = value;
        }

        public String getValue() { return value; }
    }

    public static class ModifierToken {
        private final String token;

        ModifierToken(String token) {
            this.token = token;
        }

        public String getToken() { return token; }
    }
}
