package com.alvitra.sef.factory.connection.external;

import com.alvitra.tools.parser.ParserException;

/** Stand-in for the AlviTra fabric: parses one script statement of a connection service. */
public interface ExternalParser {
    ExecutionStatement parse(ExternalParserContext<?> context) throws ParserException;
}
