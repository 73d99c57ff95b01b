package com.alvitra.omf.json.jackson;

/** Stand-in for the AlviTra fabric: ROOT applies the notation to the root object, NONE nowhere. */
public enum JsonNotationLevel {
    ROOT, NONE
}
