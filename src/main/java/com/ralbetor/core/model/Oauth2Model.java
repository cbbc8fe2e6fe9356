/*
 * Read-only holder for an OAuth reply: with no setters or constructor, its private fields can be
 * filled only by reflection, as a JSON mapper does, and otherwise stay null.
 */
package com.ralbetor.core.model;

/**
 * OAuth service reply. dataAccessToken is set when the token was issued.
 */
public class Oauth2Model {

	private String responseCode;
	private String responseMessageIN;
	private String responseMessageEN;
	/**
	 * Null when no token was issued, so check it before reading the nested token.
	 */
	private DataAccessToken dataAccessToken;

	public String getResponseCode() {
		return responseCode;
	}

	public String getResponseMessageIN() {
		return responseMessageIN;
	}

	public String getResponseMessageEN() {
		return responseMessageEN;
	}

	public DataAccessToken getDataAccessToken() {
		return dataAccessToken;
	}

	public static class DataAccessToken {

		private String access_token;
		private String token_type;

		public String getAccess_token() {
			return access_token;
		}

		public String getToken_type() {
			return token_type;
		}

	}

}
