package com.alvitra.slex;

/** Stand-in for the AlviTra fabric: the object a DSL's operations act on. */
public class DSLComponent<T> {
    private final T callable;

    public DSLComponent(T callable) {
        this.callable = callable;
    }

    public T getCallable() { return callable; }
}
