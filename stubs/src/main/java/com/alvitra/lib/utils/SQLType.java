package com.alvitra.lib.utils;

/** Stand-in for the AlviTra fabric: the column types of a row set. */
public enum SQLType {
    INTEGER, STRING
}
