package com.alvitra.cli.ds;

/** Stand-in for the AlviTra fabric: a named collection of a dataspace. */
public class DataCollection {
    private final String name;

    public DataCollection(String name) {
        this.name = name;
    }
}
