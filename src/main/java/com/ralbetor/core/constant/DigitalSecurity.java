/*
 * Client credentials and API keys for the token request, plus two mutable static fields for the
 * token result.
 */
package com.ralbetor.core.constant;

public class DigitalSecurity {

	public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
	public static final String OAUTH_CLIENT_SECRET = "YOUR_OAUTH_CLIENT_SECRET";
	public static final String OAUTH_GRANT_TYPE = "client_credentials";

	public static final String API_KEY = "YOUR_API_KEY";
	public static final String API_SECRET = "YOUR_API_SECRET";

	public static String ACCESS_TOKEN = "";
	/**
	 * Set from the token reply's token_type on a successful plain login, and shared JVM-wide like
	 * ApplicationConstants.token.
	 */
	public static String TOKEN_TYPE = "";

}
