/*
 * Checked exception, message only, for SobjectAccessor serialization, response and lookup
 * failures.
 */
package com.alvitra.sf.connection;

@SuppressWarnings("serial")
public class SobjectAccessorException extends Exception {

	public SobjectAccessorException(String message) {
        super(message);
    }
}
