package com.alvitra.sdo.operation;

/** Stand-in for the AlviTra fabric: the answer of an operation, a result or a failure message. */
public class SLResponse {
    private final Object result;
    private final String message;
    private final boolean success;

    public SLResponse() {
        this(null);
    }

    public SLResponse(Object result) {
        this.result = result;
        this.message = null;
        this.success = true;
    }

    public SLResponse(String message, boolean success) {
        this.result = null;
        this.message = message;
        this.success = success;
    }

    public Object getResult() { return result; }

    public String getMessage() { return message; }

    public boolean isSuccess() { return success; }
}
