package com.ralbetor.core.model;

/**
 * Login service reply: the response code and its message in Malay (descErrorCode) and English.
 */
public class LoginResponse {

	private String responseCode;
	private String descErrorCode;
	private String descErrorCodeEN;

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getDescErrorCode() {
		return descErrorCode;
	}

	public void setDescErrorCode(String descErrorCode) {
		this.descErrorCode = descErrorCode;
	}

	public String getDescErrorCodeEN() {
		return descErrorCodeEN;
	}

	public void setDescErrorCodeEN(String descErrorCodeEN) {
		this.descErrorCodeEN = descErrorCodeEN;
	}

}
