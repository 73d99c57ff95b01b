/*
 * Sends SOQL queries or ready-made URIs as GET requests through the shared SFConnection and
 * returns the raw response body as bytes. execute builds the query endpoint from the connection's
 * resource directory and passes the query text as a parameter, while executeURI sends a given path
 * unchanged, such as a next-records URL from an earlier page. Both run the body through
 * checkErrorResponse and throw SOQLException when it finds an error payload. It treats a body as
 * an error when it is a non-empty JSON array whose first element is an object.
 */
package com.alvitra.sf.connection.soql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvitra.Trace;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.sf.util.ErrorResponse;

public class SOQLExecutor {
    private SFConnection connection;

    public SOQLExecutor(SFConnection connection) {
        this.connection = connection;
    }
    
    public byte[] execute(String soql) throws SOQLException, ClientException {
        if ((soql == null) || soql.isEmpty()) {
            throw new SOQLException("SOQL Query cannot be empty.");
        }
        // Matches only text that, after trimming and lower-casing, begins with "select typeof"
        // written with exactly one space.
        if (isTypeofSoqlQuery(soql)) {
            throw new SOQLException("TYPEOF SOQL Queries is not supported yet.");
        }
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        // Replaces every doubled slash produced by the join, so a directory "/data/" gives
        // "/data//query" and then "/data/query".
        request.setUri((connection.getRecourseDirectory() + "/query").replace("//", "/"));
        request.addQueryParameter("q", soql);
        Trace.logDebug(this, "CALL: soql - " + soql + ", uri - " + request.getUri());
        
        HTTPResponse response = connection.execute(request);
        
        // Decodes the body with the platform default charset only to inspect it; the undecoded
        // bytes are what gets returned.
        ErrorResponse err = checkErrorResponse(new String(response.getData()));
        if (err != null) {
            throw new SOQLException("SF Error Response: " + err.toString());
        }
        
        return response.getData();
    }
        
    public byte[] executeURI(String uri) throws SOQLException, ClientException {
        if ((uri == null) || uri.isEmpty()) {
            throw new SOQLException("URI cannot be empty.");
        }
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        request.setUri(uri);
        Trace.logDebug(this, "CALL: uri - " + request.getUri());
        
        HTTPResponse response = connection.execute(request);
        
        // Same error screening as execute, so a paged follow-up that returns an error array fails
        // the same way.
        ErrorResponse err = checkErrorResponse(new String(response.getData()));
        if (err != null) {
            throw new SOQLException("SF Error Response: " + err.toString());
        }
        
        return response.getData();
    }

    private boolean isTypeofSoqlQuery(String soql) {
        if (soql.trim().toLowerCase().startsWith("select typeof"))
            return true;
        return false;
    }

    /**
     * Returns null for any body that is not an error array, including JSON objects, empty arrays
     * and unparsable text. For [{"message":" bad ","errorCode":"X"}] it yields code "X" and
     * message "bad"; a missing key becomes an empty string.
     */
    public static ErrorResponse checkErrorResponse(String str) {
        String msg, code;
        try {
            ObjectMapper mapper = JSONSerializerFactory.getInstance().getDefaultEmptyMapper();
            JsonNode node = mapper.readTree(str);
            if (node.isArray() && (node.size() != 0) && node.get(0).isObject()) {
                Trace.logDebug(SOQLExecutor.class, "Error response has been received.");
                node = node.get(0);
                msg = (node.has("message") ? node.get("message").asText() : "");
                code = (node.has("errorCode") ? node.get("errorCode").asText() : "");
                return new ErrorResponse(((code != null) ? code.trim() : ""), ((msg != null) ? msg.trim() : ""));
            }
        }
        catch (Exception e) {
            // Parse failures are only logged, so a non-JSON body is treated as a success.
            Trace.logDebug(SOQLExecutor.class, "error: " + e.getMessage());
        }

        return null;
    }

}
