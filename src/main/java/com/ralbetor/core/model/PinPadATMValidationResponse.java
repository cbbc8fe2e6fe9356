package com.ralbetor.core.model;

/**
 * Pin pad validation reply: the response code, its message and the record it wraps.
 */
public class PinPadATMValidationResponse<T> {

	private String responseCode;
	private String descErrorCode;
	private T data;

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

	public T getData() {
		return data;
	}

}
