package com.alvitra.sef.factory.connection.external;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the AlviTra fabric: a query of text parts and variable references. */
public abstract class AbstractCompoundExecutionStatement implements ExecutionStatement {
    private final List<Object> parts = new ArrayList<>();

    void addText(String text) {
        parts.add(text);
    }

    void addVariable(ExternalVariable variable) {
        parts.add(variable);
    }

    /** The text with each variable's value as a SOQL literal. */
    protected String buildQuery(ExternalExecutionContext context) {
        StringBuilder query = new StringBuilder();
        for (Object part : parts)
            query.append(part instanceof ExternalVariable ? literal(context.getValue(part)) : part);
        return query.toString().trim();
    }

    private static String literal(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean)
            return String.valueOf(value);
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
