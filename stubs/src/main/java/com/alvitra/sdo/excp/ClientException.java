package com.alvitra.sdo.excp;

/** Stand-in for the AlviTra fabric: a client connection's failure, with a numeric code. */
public class ClientException extends Exception {
    private final int code;

    public ClientException(int code, String message) { this(code, message, null); }

    public ClientException(int code, Throwable cause) { this(code, cause.getMessage(), cause); }

    public ClientException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() { return code; }
}
