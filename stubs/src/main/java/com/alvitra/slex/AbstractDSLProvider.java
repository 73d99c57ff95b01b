package com.alvitra.slex;

import com.alvitra.slex.lang.AbstractDSLOperation;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the AlviTra fabric: a named set of operations; activate hands them the callable. */
public abstract class AbstractDSLProvider<T> implements DSLProvider {
    private final String name;
    private final List<AbstractDSLOperation<?>> operations = new ArrayList<>();

    /** The callable reaches the operations through activate. */
    protected AbstractDSLProvider(String name, T callable) {
        this.name = name;
    }

    public String getName() { return name; }

    protected void registerOperation(AbstractDSLOperation<?> operation) {
        operations.add(operation);
    }

    @SuppressWarnings("unchecked")
    protected void activate(T callable) {
        for (AbstractDSLOperation<?> operation : operations)
            ((AbstractDSLOperation<T>) operation).setCallable(callable);
    }

    public List<AbstractDSLOperation<?>> getOperations() { return operations; }
}
