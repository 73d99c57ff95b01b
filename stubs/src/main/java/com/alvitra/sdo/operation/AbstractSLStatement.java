package com.alvitra.sdo.operation;

/** Stand-in for the AlviTra fabric: a statement named after its operation. */
public abstract class AbstractSLStatement implements SLStatement {
    private final String name;

    protected AbstractSLStatement(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
