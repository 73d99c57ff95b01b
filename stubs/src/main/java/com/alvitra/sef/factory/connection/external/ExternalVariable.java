package com.alvitra.sef.factory.connection.external;

/** Stand-in for the AlviTra fabric: a reference to a script variable, by name. */
public class ExternalVariable {
    private final String name;

    public ExternalVariable(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() {
        return name;
    }
}
