package com.alvitra.slex;

import com.alvitra.slex.lang.AbstractDSLOperation;

import java.util.List;

/** Stand-in for the AlviTra fabric: a set of DSL operations. */
public interface DSLProvider {
    List<AbstractDSLOperation<?>> getOperations();
}
