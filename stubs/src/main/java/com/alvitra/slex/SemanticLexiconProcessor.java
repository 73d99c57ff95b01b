package com.alvitra.slex;

import com.alvitra.sdo.operation.SLResponse;

/** Stand-in for the AlviTra fabric: runs one command line. */
public interface SemanticLexiconProcessor {
    SLResponse invoke(String line, MFSession session, long timeout) throws Exception;
}
