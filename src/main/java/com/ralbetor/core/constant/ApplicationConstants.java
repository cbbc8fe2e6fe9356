/*
 * Shared strings for response codes and for header and body field names used when building
 * requests, plus one mutable static field.
 */
package com.ralbetor.core.constant;

public class ApplicationConstants {

	public static final String SUCCESS_RESPONSE_CD = "00";
	public static final String UNAUTHORIZED_RESPONSE_CD = "401";

	public static final String OAUTH_AUTH_HEADER = "maybank-oauth-authorization";
	public static final String TIMESTAMP_HEADER = "timestamp";
	public static final String SIGNATURE_HEADER = "signature";

	public static final String GRANT_TYPE_BODY = "maybank-grant-type";

	public static final String API_KEY_HEADER = "Maybank-API-Key";
	public static final String AUTHORIZATION = "Authorization";

	public static final String ACCESS_TOKEN = "access_token";
	/**
	 * Written by the plain login after a token fetch succeeds; being static, it holds one value
	 * for the whole JVM and the latest login overwrites it.
	 */
	public static String token = "";

}
