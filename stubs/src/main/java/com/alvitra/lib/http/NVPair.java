package com.alvitra.lib.http;

/** Stand-in for the AlviTra fabric's HTTP library: a name and a value (a header or a form field). */
public class NVPair {
    private final String name;
    private final String value;

    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public String getValue() { return value; }
}
