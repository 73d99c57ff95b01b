package com.alvitra.slex.lang;

/** Stand-in for the AlviTra fabric: SPACE, a choice's value follows as the next word. */
public enum SyntaxHint {
    SPACE
}
