/*
 * Wraps an SFConnection as a factory connection service. onInit opens the connection and destroy
 * closes it. The lexicon processor is built on the first request and reused after that, while each
 * call for a parser gets a new SFExternalParser. The service also holds the response format, which
 * the lexicon processor reads when it runs SOQL queries.
 */
package com.alvitra.sf.connection.service;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.slex.SemanticLexiconProcessor;

public class SFConnectionService extends AbstractFactoryConnectionService
{
    private SFConnection connection;

    private SFFactoryConnectionLexiconProcessor lexiconProcessor;
    /**
     * The lexicon processor treats "rowset" or null as a request for RowSet results, and any other
     * value as a request for the raw response text.
     */
    private String responseFormat = "rowset";

    public SFConnectionService(SFConnection connection)
    {
        this.connection = connection;
    }


    protected void onInit() throws Exception
    {
        this.connection.connect();
    }


    @Override
    public void destroy()
    {
        this.connection.disconnect();
    }


    @Override
    public SemanticLexiconProcessor getLexiconProcessor()
    {
        // Built once with the global RuntimeContext and this service's DSL component, then cached
        // for later calls.
        if(this.lexiconProcessor == null)
            this.lexiconProcessor = new SFFactoryConnectionLexiconProcessor(RuntimeContext.getInstance(), this.getDSLComponent(this));

        return this.lexiconProcessor;
    }


    public ExternalParser getExternalParser()
    {
        // Each call returns a new parser, so parsing state is never shared between parses.
        return new SFExternalParser();
    }
    
    
    public SFConnection getConnection()
    {
        return connection;
    }

    public void setResponseFormat(String responseFormat) {
        this.responseFormat = responseFormat;
    }

    public String getResponseFormat() {
        return responseFormat;
    }
}
