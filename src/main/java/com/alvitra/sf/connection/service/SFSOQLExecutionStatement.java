/*
 * Runs a SOQL query parsed as a compound external statement. It builds the query text from the
 * execution context, executes it, and pages through the results with next-records URLs. A RowSet
 * target, or a null one, gets one RowSet built from all pages. Any other target gets the raw text
 * of the pages joined by newlines.
 */
package com.alvitra.sf.connection.service;

import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.factory.connection.external.AbstractCompoundExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sf.connection.soql.SOQLExecutor;
import com.alvitra.sf.connection.soql.SOQLResultToRowSetConverter;

public class SFSOQLExecutionStatement extends AbstractCompoundExecutionStatement
{
    public Class<?> resolveType(ExternalExecutionContext externalExecutionContext)
    {
        return RowSet.class;
    }


    public Object execute(ExternalExecutionContext executionContext, Class<?> targetClass) throws Exception
    {
        // buildQuery fills the query text from the execution context.
        String query = this.buildQuery(executionContext);
        // The context's callable must be an SFConnectionService, which supplies the connection.
        SOQLExecutor soqlExecutor = ((SFConnectionService)executionContext.getCallable()).getConnection().createSOQLExecutor();
        byte[] sfResponse = soqlExecutor.execute(query);
        String response = new String(sfResponse);

        // A null target defaults to RowSet, so the RowSet path is taken.
        if(targetClass == null)
            targetClass = RowSet.class;

        // The same converter keeps the paging state used by the loop below.
        SOQLResultToRowSetConverter rowSetBinder = new SOQLResultToRowSetConverter(query, false, targetClass);
        RowSet rs = rowSetBinder.convert(sfResponse);

        while(rowSetBinder.getNextRecordsUrl() != null && !rowSetBinder.getNextRecordsUrl().isEmpty())
        {
            sfResponse = soqlExecutor.executeURI(rowSetBinder.getNextRecordsUrl());
            // convert builds no RowSet for a non-RowSet target, so such a page only updates
            // nextRecordsUrl, and the raw page bodies are joined by newlines; for example, two
            // pages give "p1\np2".
            rs = targetClass == RowSet.class ? rowSetBinder.append(sfResponse) : rowSetBinder.convert(sfResponse);

            if(targetClass != RowSet.class)
                response = response + "\n" + new String(sfResponse);
        }

        // Returns the combined RowSet for a RowSet target, and the joined text otherwise.
        return targetClass == RowSet.class? rs : response;
    }
}
