package com.alvitra.omf.json.jackson;

/** Stand-in for the AlviTra fabric: TYPE wraps an object under its type name. */
public enum JsonNotation {
    TYPE
}
