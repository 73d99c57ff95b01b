package com.alvitra.slex;

/** Stand-in for the AlviTra fabric: the session a command line comes from. */
public interface MFSession {
}
