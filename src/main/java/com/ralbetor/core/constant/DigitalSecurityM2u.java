/*
 * Holds a second set of client credentials and API keys, including a separate key and secret pair
 * named for multipart requests; every field here is a final constant.
 */
package com.ralbetor.core.constant;

public class DigitalSecurityM2u {

	public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";
	public static final String OAUTH_CLIENT_SECRET = "YOUR_OAUTH_CLIENT_SECRET";
	public static final String OAUTH_GRANT_TYPE = "client_credentials";

	public static final String API_KEY = "YOUR_API_KEY";
	public static final String API_SECRET = "YOUR_API_SECRET";

	public static final String api_key_for_multipart = "YOUR_MULTIPART_API_KEY";
	public static final String api_secret_for_multipart = "YOUR_MULTIPART_API_SECRET";

}
