package com.alvitra.sf.util;

/**
 * A Salesforce answer: its HTTP status code and body. An error found before any request has
 * code -1.
 */
public class SFInvokeResponse {

	private int code;
	private String message = null;

	public SFInvokeResponse() {
	}

	public SFInvokeResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public SFInvokeResponse(String errorMessage) {
		this(-1, errorMessage);
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

}
