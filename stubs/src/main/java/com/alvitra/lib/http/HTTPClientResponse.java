package com.alvitra.lib.http;

/** Stand-in for the AlviTra fabric's HTTP library: a status and a body, never null. */
public class HTTPClientResponse {
    private final int statusCode;
    private final byte[] data;

    HTTPClientResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data != null ? data : new byte[0];
    }

    public int getStatusCode() { return statusCode; }

    public byte[] getData() { return data; }
}
