package com.alvitra.cli.ds;

/** Stand-in for the AlviTra fabric: the kinds of dataspace. */
public enum DataspaceType {
    QSPACE, TSPACE
}
