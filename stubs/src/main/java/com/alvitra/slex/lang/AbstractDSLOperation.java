package com.alvitra.slex.lang;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.slex.MFSession;

/** Stand-in for the AlviTra fabric: a DSL operation, its syntax and the object it acts on. */
public abstract class AbstractDSLOperation<T> {
    protected T callable;
    protected DSLSyntax syntax;

    protected void createDSLSyntax(String name) {
        this.syntax = new DSLSyntax(name);
    }

    public DSLSyntax getSyntax() { return syntax; }

    public void setCallable(T callable) { this.callable = callable; }

    public abstract SLStatement convertDslToSl(DSLStatement statement) throws ParsingException;

    public abstract SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception;

    protected static void addColumn(RowMetaData meta, String name) {
        meta.addColumn(name, String.class);
    }
}
