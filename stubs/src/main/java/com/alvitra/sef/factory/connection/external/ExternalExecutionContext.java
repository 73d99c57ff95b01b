package com.alvitra.sef.factory.connection.external;

import java.util.Map;

/** Stand-in for the AlviTra fabric: the variables and the connection service a statement runs with. */
public class ExternalExecutionContext {
    private final Object callable;
    private final Map<String, Object> variables;

    public ExternalExecutionContext(Object callable, Map<String, Object> variables) {
        this.callable = callable;
        this.variables = variables;
    }

    public Object getCallable() { return callable; }

    /** A string is its own value; a variable reference gives the variable's value. */
    public Object getValue(Object param) {
        if (!(param instanceof ExternalVariable))
            return param;
        String name = ((ExternalVariable) param).getName();
        if (!variables.containsKey(name))
            throw new IllegalArgumentException("Variable '" + name + "' is not set.");
        return variables.get(name);
    }
}
