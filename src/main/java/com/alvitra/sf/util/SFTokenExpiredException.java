/*
 * Checked exception that only passes its message to Exception.
 */
package com.alvitra.sf.util;

public class SFTokenExpiredException extends Exception {
	
	public SFTokenExpiredException(String message) {
		super(message);
	}

}
