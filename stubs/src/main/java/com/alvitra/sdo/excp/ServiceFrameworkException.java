package com.alvitra.sdo.excp;

/** Stand-in for the AlviTra fabric: a service's failure, with a numeric code. */
public class ServiceFrameworkException extends Exception {
    public ServiceFrameworkException(int code, String message) {
        super(code + ": " + message);
    }

    public ServiceFrameworkException(int code, Throwable cause) {
        super(code + ": " + cause.getMessage(), cause);
    }
}
