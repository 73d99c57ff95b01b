package com.alvitra.slex.lang.parameter;

/** Stand-in for the AlviTra fabric: a parameter of one word, its case kept. */
public class IdentifierParameter {
    private final String name;

    public IdentifierParameter(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
