package com.alvitra.sdo.http;

/** Stand-in for the AlviTra fabric: the answer to an HTTPRequest. */
public class HTTPResponse {
    private final int statusCode;
    private final byte[] data;

    public HTTPResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() { return statusCode; }

    public byte[] getData() { return data; }
}
