package com.alvitra.sf.util;

/**
 * The answer to a token request; the fields carry the answer's JSON names.
 */
public class SFAuthenticationResponse {

	private String access_token = null;
	private String instance_url = null;
	private String id = null;
	private String token_type = null;
	private String issued_at = null;
	private String signature = null;

	/**
	 * @return the access token
	 */
	public String getAccessToken() {
		return access_token;
	}

	/**
	 * @return the instance URL
	 */
	public String getInstanceUrl() {
		return instance_url;
	}

	/**
	 * @return the identity URL, ending in the user's id
	 */
	public String getId() {
		return id;
	}

}
