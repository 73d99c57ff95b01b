package com.alvitra.sef.factory.connection;

import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.slex.SemanticLexiconProcessor;

/** Stand-in for the AlviTra fabric: a session's service on one client connection. */
public interface FactoryConnectionService {
    void init() throws Exception;

    void destroy();

    SemanticLexiconProcessor getLexiconProcessor();

    ExternalParser getExternalParser();
}
