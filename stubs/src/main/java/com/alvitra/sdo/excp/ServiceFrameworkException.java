package com.alvitra.sdo.excp;

/** Stand-in for the AlviTra fabric: a service's failure, with a numeric code. */
public class ServiceFrameworkException extends Exception {
    private final int code;

    public ServiceFrameworkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ServiceFrameworkException(int code, Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public int getCode() { return code; }
}
