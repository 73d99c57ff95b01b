/*
 * Holds one parsed sf.<collection>.<operation>(...) CRUD call and runs it through the connection's
 * sobject accessor. The parser adds the arguments in source order, and toString rebuilds the call
 * text from them. execute resolves each argument through the execution context, then chooses the
 * accessor call by operation name, ignoring case. The result type is always reported as
 * SFInvokeResponse.
 */
package com.alvitra.sf.connection.service;

import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sf.util.SFInvokeResponse;

import java.util.ArrayList;
import java.util.List;

public class SFCrudExecutionStatement implements ExecutionStatement
{
    private String collectionName;
    private String operationName;

    /**
     * Positions matter to execute: insert takes (record), update takes (id, record), upsert takes
     * (external id name, external id, record), and delete takes (id).
     */
    private List<Object> params;

    public SFCrudExecutionStatement(String collectionName, String operationName)
    {
        params = new ArrayList<Object>();
        this.collectionName = collectionName;
        this.operationName = operationName;
    }


    public void addParam(Object param)
    {
        this.params.add(param);
    }


    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        // For collection Account, operation insert and one param p, this gives
        // "sf.Account.insert(p)", with params joined by commas.
        builder.append("sf." + collectionName + "." + operationName + "(");

        for(int i = 0; i < params.size(); i++)
        {
            if(i > 0)
                builder.append(",");
            builder.append(params.get(i));
        }

        builder.append(")");

        return builder.toString();
    }


    public List<Object> getExternalExpressions()
    {
        List<Object> result = new ArrayList<Object>();
        for(Object param: params)
        {
            // Only params that are not Strings are returned, so String params are left out of the
            // result.
            if(!(param instanceof String))
                result.add(param);
        }
        return result;
    }


    public Class<?> resolveType(ExternalExecutionContext externalExecutionContext)
    {
        return SFInvokeResponse.class;
    }


    public Object execute(ExternalExecutionContext executionContext, Class<?> targetClass) throws Exception
    {
        List<Object> paramValues = new ArrayList<Object>();

        for(Object param: params)
        {
            // Values are resolved in order, so the indexes used below match the parser's argument
            // order.
            paramValues.add(executionContext.getValue(param));
        }

        SFInvokeResponse response = null;

        // Operation names are compared ignoring case, and the parser accepts only these four. Any
        // other name would leave response as null.
        if(operationName.equalsIgnoreCase("insert"))
        {
            response = ((SFConnectionService)executionContext.getCallable()).getConnection().createSobjectAccessor().create(paramValues.get(0), collectionName);
        }
        else if(operationName.equalsIgnoreCase("upsert"))
        {
            // For upsert, the external id name (index 0) and the external id (index 1) must
            // resolve to Strings; the record at index 2 is passed on as it was resolved.
            if(!(paramValues.get(0) instanceof String))
                throw new Exception("Invalid external id name specified for upsert operation. Should be of type string.");

            if(!(paramValues.get(1) instanceof String))
                throw new Exception("Invalid external id specified for upsert operation. Should be of type string.");

            response = ((SFConnectionService)executionContext.getCallable()).getConnection().createSobjectAccessor().upsert((String)paramValues.get(0), (String)paramValues.get(1), paramValues.get(2), collectionName);
        }
        else if(operationName.equalsIgnoreCase("update"))
        {
            // Unlike delete, the id has no type check here, so an id that is not a String fails at
            // the cast.
            response = ((SFConnectionService)executionContext.getCallable()).getConnection().createSobjectAccessor().update((String)paramValues.get(0), paramValues.get(1), collectionName);
        }
        else if(operationName.equalsIgnoreCase("delete"))
        {
            if(!(paramValues.get(0) instanceof String))
                throw new Exception("Invalid id specified for delete operation. Should be of type string.");

            response = ((SFConnectionService)executionContext.getCallable()).getConnection().createSobjectAccessor().delete((String)paramValues.get(0), collectionName);            
        }

        return response;
    }
}
