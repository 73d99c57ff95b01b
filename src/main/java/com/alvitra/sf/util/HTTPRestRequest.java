package com.alvitra.sf.util;

/**
 * Plain holder with no validation; every field stays null until its setter is called.
 */
public class HTTPRestRequest {

	public static enum HTTPVerb {
		GET, POST, PUT, PATCH, DELETE
	};

	public static enum ContentType {
		String, JSON, XML
	};

	public static enum RequestType {
		HTTPQuery, HTTPContent
	};

	/*
	 * e.g. https://myusername.my.salesforce.com/services/data/v20.0/sobjects
	 * 
	 * replace "typename" with CRUD sematice
	 * 
	 * e.g. insert == /sobjects/typename/ update GET = retrieve, POST = create,
	 * PATCH = update, PUT = upsert
	 */

	private HTTPVerb httpVerb;
	/**
	 * Stored exactly as given, with no encoding or format check.
	 */
	private String URI;
	private ContentType contentType;
	private RequestType requestType;
	private String sematicType;
	/**
	 * Any object is accepted and kept by reference, with no conversion to match contentType.
	 */
	private Object requestContent;

	/**
	 * @return the httpVerb
	 */
	public HTTPVerb getHttpVerb() {
		return httpVerb;
	}

	/**
	 * @param httpVerb
	 *            the httpVerb to set
	 */
	public void setHttpVerb(HTTPVerb httpVerb) {
		this.httpVerb = httpVerb;
	}

	/**
	 * @return the uRI
	 */
	public String getURI() {
		return URI;
	}

	/**
	 * @param uRI
	 *            the uRI to set
	 */
	public void setURI(String uRI) {
		URI = uRI;
	}

	/**
	 * @return the contentType
	 */
	public ContentType getContentType() {
		return contentType;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the requestType
	 */
	public RequestType getRequestType() {
		return requestType;
	}

	/**
	 * @param requestType
	 *            the requestType to set
	 */
	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	/**
	 * @return the sematicType
	 */
	public String getSematicType() {
		return sematicType;
	}

	/**
	 * @param sematicType
	 *            the sematicType to set
	 */
	public void setSematicType(String sematicType) {
		this.sematicType = sematicType;
	}

	/**
	 * @return the requestContent
	 */
	public Object getRequestContent() {
		return requestContent;
	}

	/**
	 * @param requestContent
	 *            the requestContent to set
	 */
	public void setRequestContent(Object requestContent) {
		this.requestContent = requestContent;
	}

}
