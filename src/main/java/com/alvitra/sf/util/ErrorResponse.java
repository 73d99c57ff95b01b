package com.alvitra.sf.util;

/**
 * One Salesforce error: the errorCode and message of an error array's element.
 */
public class ErrorResponse {

	private String errorCode = null;
	private String message = null;

	public ErrorResponse() {
	}

	public ErrorResponse(String errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * @return the errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "[errorCode: " + errorCode + ", message: " + message + "]";
	}

}
