package com.alvitra.sef.factory.connection.external;

/** Stand-in for the AlviTra fabric: a parsed script statement. */
public interface ExecutionStatement {
    Class<?> resolveType(ExternalExecutionContext context);

    Object execute(ExternalExecutionContext context, Class<?> targetClass) throws Exception;
}
