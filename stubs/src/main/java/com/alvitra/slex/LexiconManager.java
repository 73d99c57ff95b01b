package com.alvitra.slex;

/** Stand-in for the AlviTra fabric's registry of lexicons; the console needs none of its registry. */
public class LexiconManager {
}
