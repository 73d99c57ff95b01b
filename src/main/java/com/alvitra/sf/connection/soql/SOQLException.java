package com.alvitra.sf.connection.soql;

/**
 * Checked exception for empty or unsupported queries, error payloads in responses and result
 * parsing failures.
 */
@SuppressWarnings("serial")
public class SOQLException extends Exception {
    
    /**
     * Constructs an instance of <code>SOQLException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public SOQLException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance of <code>SOQLException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     * @param cause the cause of error.
     */
   public SOQLException(String msg, Exception cause) {
        super(msg, cause);
    }
}
