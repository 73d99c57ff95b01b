package com.alvitra.sdo.operation;

/** Stand-in for the AlviTra fabric: a parsed command, ready to run. */
public interface SLStatement {
    String getName();
}
