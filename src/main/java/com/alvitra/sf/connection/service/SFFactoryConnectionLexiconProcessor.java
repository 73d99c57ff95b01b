/*
 * Lexicon processor for a Salesforce connection. Requests that the DSL provider knows run as
 * commands. Any request the base rejects as unsupported is run as a SOQL query instead. SOQL
 * results follow the service's response format: with "rowset" or null, the JSON pages become one
 * RowSet, and the processor follows next-records URLs until none is left. Any other format gives
 * the raw text of the first page. SOQL errors come back as a response holding the message, not as
 * an exception.
 */
package com.alvitra.sf.connection.service;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.factory.connection.FactoryConnectionMFSession;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.sf.connection.soql.SOQLExecutor;
import com.alvitra.sf.connection.soql.SOQLResultToRowSetConverter;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;

public class SFFactoryConnectionLexiconProcessor extends AbstractLexiconProcessor<SFConnectionService>
{
    public SFFactoryConnectionLexiconProcessor(RuntimeContext context, DSLComponent<SFConnectionService> component)
    {
        super(context.getLexiconManager(), component);
    }


    /**
     * Builds the base provider for the component's callable service.
     */
    protected DSLProvider createBaseProvider(DSLComponent<SFConnectionService> component)
    {
        return new SFFactoryConnectionDSLProvider(component.getCallable());
    }


    @Override
    public SLResponse invoke(String operation, MFSession session, long timeout) throws Exception
    {
        try
        {
            return super.invoke(operation, session, timeout);
        }
        catch(UnsupportedRequestException exception)
        {
            // Requests not known to the DSL are sent to Salesforce as SOQL queries
            return this.invokeSOQL(operation, session, timeout);
        }
    }


    private SLResponse invokeSOQL(String operation, MFSession session, long timeout) throws Exception
    {
        // The service comes from the session, which must be a FactoryConnectionMFSession or the
        // cast fails.
        SFConnectionService service = (SFConnectionService)((FactoryConnectionMFSession)session).getComponent().getFactoryService();
        SFConnection connection = service.getConnection();

        try
        {
            SOQLExecutor soqlExecutor = connection.createSOQLExecutor();
            byte[] sfResponse = soqlExecutor.execute(operation);

            // Any other format, such as "json", returns the body of the first page only, decoded
            // with the platform default charset.
            if(service.getResponseFormat() == null || service.getResponseFormat().equals("rowset"))
            {
                SOQLResultToRowSetConverter rowSetBinder = new SOQLResultToRowSetConverter(operation, false, RowSet.class);
                RowSet rs = rowSetBinder.convert(sfResponse);

                // Each further page is appended through the same converter, and the loop ends when
                // the next URL is null or empty.
                while(rowSetBinder.getNextRecordsUrl() != null && !rowSetBinder.getNextRecordsUrl().isEmpty())
                {
                    sfResponse = soqlExecutor.executeURI(rowSetBinder.getNextRecordsUrl());
                    rs = rowSetBinder.append(sfResponse);
                }

                return new SLResponse(rs);
            }
            else
                return new SLResponse(new String(sfResponse));
        }
        catch(Exception exception)
        {
            // Errors from executing or converting are turned into a response carrying the message
            // and false instead of being thrown.
            return new SLResponse(exception.getMessage(), false);
        }
    }
}
