package com.alvitra.sdo.http;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the AlviTra fabric: a request for HTTPRequestExecutor. */
public class HTTPRequest {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> queryParameters = new LinkedHashMap<>();
    private String method = "GET";
    private String uri;
    private byte[] data;

    public void addHeader(String name, String value) { headers.put(name, value); }

    public Map<String, String> getHeaders() { return headers; }

    public void addQueryParameter(String name, String value) { queryParameters.put(name, value); }

    public Map<String, String> getQueryParameters() { return queryParameters; }

    public String getMethod() { return method; }

    public void setMethod(String method) { this.method = method; }

    public String getUri() { return uri; }

    public void setUri(String uri) { this.uri = uri; }

    public byte[] getData() { return data; }

    public void setData(byte[] data) { this.data = data; }
}
