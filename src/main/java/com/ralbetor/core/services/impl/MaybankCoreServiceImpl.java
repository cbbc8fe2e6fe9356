/*
 * Implements the logins. Each method encrypts the password with AESCommonUtils, serialises a
 * request object with Gson and posts it to loginUrl through the shared JsonAPI. It then parses the
 * reply into a LoginResponse and reports through the callback instead of returning. Only the plain
 * login goes on, after a "00" reply, to request an OAuth token from oauthUrl, signed with an HMAC
 * over the client credentials and a timestamp. It stores that token in static fields the whole JVM
 * shares. Exceptions inside each try block are turned into code "99" with fixed descriptions, so a
 * failed call still reaches the callback.
 */
package com.ralbetor.core.services.impl;

import com.google.gson.Gson;
import com.ralbetor.core.constant.ApplicationConstants;
import com.ralbetor.core.constant.DigitalSecurity;
import com.ralbetor.core.controller.interfaces.LoginCallback;
import com.ralbetor.core.model.LoginRequest;
import com.ralbetor.core.model.LoginResponse;
import com.ralbetor.core.model.LoginSpvRequest;
import com.ralbetor.core.model.Oauth2Model;
import com.ralbetor.core.services.IMaybankCoreService;
import com.ralbetor.core.utils.AESCommonUtils;
import com.ralbetor.core.utils.CommonUtils;
import com.ralbetor.core.utils.JsonAPI;

import java.util.Base64;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class MaybankCoreServiceImpl implements IMaybankCoreService {

	private final JsonAPI jsonAPI;
	private final String loginUrl;
	private final String oauthUrl;

	/**
	 * Keeps the JsonAPI passed in, so this object posts through the same client as its creator;
	 * the URLs stay fixed for its lifetime.
	 */
	public MaybankCoreServiceImpl(JsonAPI jsonAPI, String loginUrl, String oauthUrl) {
		this.jsonAPI = jsonAPI;
		this.loginUrl = loginUrl;
		this.oauthUrl = oauthUrl;
	}

	/**
	 * Requests a client-credentials token and returns the parsed reply. It returns null for an
	 * empty body, because Gson maps a null or empty string to null. Any error is printed and
	 * rethrown.
	 */
	private Oauth2Model generateOauthToken() throws Exception {
		Oauth2Model oauth2Data = new Oauth2Model();
		try {
			// The id:secret pair is Base64-encoded once and used three ways: as the auth header
			// value, as the HMAC key and, hashed, inside the signed string.
			String oauthCredential = DigitalSecurity.OAUTH_CLIENT_ID + ":" + DigitalSecurity.OAUTH_CLIENT_SECRET;
			String base64Oauth = Base64.getEncoder().encodeToString(oauthCredential.getBytes());
			// One timestamp serves both the signed string and the timestamp header, so the two
			// carry the same value the signature covers.
			String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
			// SHA-256 of the lowercased Base64 text, written as 64 lowercase hex characters.
			String oauthSHAHex = DigestUtils.sha256Hex(base64Oauth.toLowerCase()).toLowerCase();
			// The signed string is hash:timestamp:grant type, for example 64 hex characters, a
			// colon, the timestamp, a colon and client_credentials.
			String signatureData = oauthSHAHex + ":" + timestamp + ":" + DigitalSecurity.OAUTH_GRANT_TYPE;
			Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
			SecretKeySpec secretKey = new SecretKeySpec(base64Oauth.getBytes(), "HmacSHA256");
			hmacSHA256.init(secretKey);
			// HMAC-SHA256 yields 32 bytes, which bytesToHex turns into 64 hex characters.
			String signature = bytesToHex(hmacSHA256.doFinal(signatureData.getBytes())).toLowerCase();

			// A new HTTP client is created for each token request and closed afterwards, so no
			// connections are reused between calls.
			CloseableHttpClient httpClient = HttpClients.createDefault();
			HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
			// Each limit is 60000 ms, so connecting and reading can each take up to a minute
			// before the request fails.
			requestFactory.setReadTimeout(60000);
			requestFactory.setConnectTimeout(60000);
			requestFactory.setHttpClient(httpClient);

			RestTemplate restTemplate = new RestTemplate(requestFactory);
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.add(ApplicationConstants.OAUTH_AUTH_HEADER, base64Oauth);
			headers.add(ApplicationConstants.TIMESTAMP_HEADER, timestamp);
			headers.add(ApplicationConstants.SIGNATURE_HEADER, signature);

			JSONObject json = new JSONObject();
			// The body is a single JSON field naming the grant type, the same value that ends the
			// signed string.
			json.put(ApplicationConstants.GRANT_TYPE_BODY, DigitalSecurity.OAUTH_GRANT_TYPE);
			String jsonString = json.toString();
			HttpEntity<String> entity = new HttpEntity<>(jsonString, headers);
			String response;
			try {
				response = restTemplate.postForObject(oauthUrl, entity, String.class);
			} finally {
				// Runs whether or not the post throws, so the client is released on errors too;
				// the exception then reaches the outer catch.
				httpClient.close();
			}

			Gson gson = new Gson();
			// Gson fills Oauth2Model from the reply; fields absent from the JSON may stay null,
			// which the caller checks before using the token.
			oauth2Data = gson.fromJson(response, Oauth2Model.class);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// Rethrowing lets the plain login's catch block turn the error into code 99.
			throw e;
		}
		return oauth2Data;
	}

	/**
	 * Formats each byte as two lowercase hex digits; %02x treats a negative byte as unsigned, so
	 * -1 gives ff, and 0x0a keeps its leading zero as 0a.
	 */
	private String bytesToHex(byte[] hashInBytes) {

		StringBuilder sb = new StringBuilder();
		for (byte b : hashInBytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();

	}

	/**
	 * Logs in and, on a "00" reply, fetches a token. A non-"00" login passes the login reply with
	 * false. A non-"00" token reply copies its code and messages into the login reply. A "00"
	 * token reply with a null or empty access token gives code 401. Otherwise the token is saved
	 * and the callback gets true with the login reply's own code.
	 */
	@Override
	public void callMaybankLoginServices(String username, String password, LoginCallback callback) {
		LoginRequest param = new LoginRequest();
		param.setUserName(username);
		// Encryption runs before the try block, so an exception from encrypt reaches the caller
		// and the callback is not invoked.
		param.setPassword(AESCommonUtils.encrypt(password));
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_JSON);

		// Pre-set so the catch block has an object to fill if parsing fails before assignment;
		// after assignment it may be null, hence the null check there.
		LoginResponse response = new LoginResponse();
		try {
			response = new Gson().fromJson(
					jsonAPI.callAPIJsonV2(new Gson().toJson(param), loginUrl),
					LoginResponse.class);
			// A null response code makes equalsIgnoreCase throw, which the catch block reports as
			// 99.
			if (response.getResponseCode().equalsIgnoreCase(ApplicationConstants.SUCCESS_RESPONSE_CD)) {
				System.out.println("LOGIN : " + response.getDescErrorCodeEN());
				// The token is fetched only after the login succeeds, so a failed login never
				// reaches the token server.
				Oauth2Model responseOauthToken = generateOauthToken();
				response.setResponseCode(response.getResponseCode());
				response.setDescErrorCode(response.getDescErrorCode());
				response.setDescErrorCodeEN(response.getDescErrorCodeEN());

				// A null token reply, as from an empty body, throws here so the catch block
				// reports code 99.
				if (responseOauthToken == null)
					throw new Exception();
				// Uses equals, so codes must match exactly and a null token response code throws
				// and ends as 99.
				if (responseOauthToken.getResponseCode().equals(ApplicationConstants.SUCCESS_RESPONSE_CD)) {
					// Save Access_Token
					if (responseOauthToken.getDataAccessToken() == null || responseOauthToken.getDataAccessToken()
							.getAccess_token() == null
							|| responseOauthToken.getDataAccessToken().getAccess_token().isEmpty()) {
						// The login itself succeeded, but the reply becomes 401 with the token
						// server's messages, so the caller sees why no usable token exists.
						response.setResponseCode(ApplicationConstants.UNAUTHORIZED_RESPONSE_CD);
						response.setDescErrorCode(responseOauthToken.getResponseMessageIN());
						response.setDescErrorCodeEN(responseOauthToken.getResponseMessageEN());
						callback.onSucces(false, response);
					} else {
						// Kept in static fields, so every later reader in the JVM sees this token
						// until the next successful plain login replaces it.
						ApplicationConstants.token = responseOauthToken.getDataAccessToken().getAccess_token();
						DigitalSecurity.TOKEN_TYPE = responseOauthToken.getDataAccessToken().getToken_type();
						callback.onSucces(true, response);
					}
				} else {
					// From here on the reply's code comes from the token server, not the login
					// server.
					response.setResponseCode(responseOauthToken.getResponseCode());
					response.setDescErrorCode(responseOauthToken.getResponseMessageIN());
					response.setDescErrorCodeEN(responseOauthToken.getResponseMessageEN());
					callback.onSucces(false, response);
				}
			} else {
				System.out.println("LOGIN : " + response.getDescErrorCodeEN());
				response.setResponseCode(response.getResponseCode());
				response.setDescErrorCode(response.getDescErrorCode());
				response.setDescErrorCodeEN(response.getDescErrorCodeEN());
				callback.onSucces(false, response);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// An empty login reply leaves response null.
			if (response == null)
				response = new LoginResponse();
			// Every caught failure, parse errors included, ends as code 99 with fixed messages
			// that replace whatever the reply held.
			response.setResponseCode("99");
			response.setDescErrorCode("Sistem Tidak Tersedia");
			response.setDescErrorCodeEN("System Unavaliable");
			callback.onSucces(false, response);
		}

	}

	/**
	 * Sends the login with a transaction type id added. The callback gets true for "00" and false
	 * otherwise, with the login reply unchanged. No token is fetched or stored.
	 */
	@Override
	public void callMaybankLoginSPVServices(String userName, String password, int transactionType,
			LoginCallback callback) {
		LoginSpvRequest param = new LoginSpvRequest();
		param.setUserName(userName);
		param.setPassword(AESCommonUtils.encrypt(password));
		// transactionType goes into the request body as transactionTypeId.
		param.setTransactionTypeId(transactionType);
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_JSON);

		LoginResponse response = new LoginResponse();
		try {
			response = new Gson().fromJson(
					jsonAPI.callAPIJsonV2(new Gson().toJson(param), loginUrl),
					LoginResponse.class);
			if (response.getResponseCode().equalsIgnoreCase(ApplicationConstants.SUCCESS_RESPONSE_CD)) {
				System.out.println("LOGIN : " + response.getDescErrorCodeEN());
				response.setResponseCode(response.getResponseCode());
				response.setDescErrorCode(response.getDescErrorCode());
				response.setDescErrorCodeEN(response.getDescErrorCodeEN());

				callback.onSucces(true, response);
			} else {
				callback.onSucces(false, response);
				System.out.println("LOGIN : " + response.getDescErrorCodeEN());
				response.setResponseCode(response.getResponseCode());
				response.setDescErrorCode(response.getDescErrorCode());
				response.setDescErrorCodeEN(response.getDescErrorCodeEN());
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// As in the plain login, a null reply from Gson is replaced before the failure fields
			// are set.
			if (response == null)
				response = new LoginResponse();
			response.setResponseCode("99");
			response.setDescErrorCode("Sistem Tidak Tersedia");
			response.setDescErrorCodeEN("System Unavaliable");
			callback.onSucces(false, response);
		}
	}

	/**
	 * Same request, URL and reply handling as the plain login up to the "00" check, but no token
	 * request follows, so the static token keeps its earlier value.
	 */
	@Override
	public void callMaybankLoginBOServices(String username, String password, LoginCallback callback) {
		LoginRequest param = new LoginRequest();
		param.setUserName(username);
		param.setPassword(AESCommonUtils.encrypt(password));
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_JSON);

		LoginResponse response = new LoginResponse();
		try {
			response = new Gson().fromJson(
					jsonAPI.callAPIJsonV2(new Gson().toJson(param), loginUrl),
					LoginResponse.class);
			if (response.getResponseCode().equalsIgnoreCase(ApplicationConstants.SUCCESS_RESPONSE_CD)) {
				System.out.println("LOGIN : " + response.getDescErrorCodeEN());
				response.setResponseCode(response.getResponseCode());
				response.setDescErrorCode(response.getDescErrorCode());
				response.setDescErrorCodeEN(response.getDescErrorCodeEN());

				callback.onSucces(true, response);
			} else {
				System.out.println("LOGIN : " + response.getDescErrorCodeEN());
				response.setResponseCode(response.getResponseCode());
				response.setDescErrorCode(response.getDescErrorCode());
				response.setDescErrorCodeEN(response.getDescErrorCodeEN());
				callback.onSucces(false, response);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			if (response == null)
				response = new LoginResponse();
			response.setResponseCode("99");
			response.setDescErrorCode("Sistem Tidak Tersedia");
			response.setDescErrorCodeEN("System Unavaliable");
			callback.onSucces(false, response);
		}

	}

	/**
	 * Same flow as the SPV login: the request carries the transaction type id, the callback gets
	 * the reply after a "00" check, and there is no token step.
	 */
	@Override
	public void callMaybankLoginBOSPVServices(String userName, String password, int transactionType,
			LoginCallback callback) {
		LoginSpvRequest param = new LoginSpvRequest();
		param.setUserName(userName);
		param.setPassword(AESCommonUtils.encrypt(password));
		param.setTransactionTypeId(transactionType);
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_JSON);

		LoginResponse response = new LoginResponse();
		try {
			response = new Gson().fromJson(
					jsonAPI.callAPIJsonV2(new Gson().toJson(param), loginUrl),
					LoginResponse.class);
			if (response.getResponseCode().equalsIgnoreCase(ApplicationConstants.SUCCESS_RESPONSE_CD)) {
				System.out.println("LOGIN : " + response.getDescErrorCodeEN());
				response.setResponseCode(response.getResponseCode());
				response.setDescErrorCode(response.getDescErrorCode());
				response.setDescErrorCodeEN(response.getDescErrorCodeEN());

				callback.onSucces(true, response);
			} else {
				callback.onSucces(false, response);
				System.out.println("LOGIN : " + response.getDescErrorCodeEN());
				response.setResponseCode(response.getResponseCode());
				response.setDescErrorCode(response.getDescErrorCode());
				response.setDescErrorCodeEN(response.getDescErrorCodeEN());
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			if (response == null)
				response = new LoginResponse();
			response.setResponseCode("99");
			response.setDescErrorCode("Sistem Tidak Tersedia");
			response.setDescErrorCodeEN("System Unavaliable");
			callback.onSucces(false, response);
		}
	}

	@Override
	public void callMaybankRegisterUserBOServices(String userAdId, String userAdName, String userRole, String officeNo,
			String mobileNo, String email, String userStatus, String userAdIdSpv, String userAdNameSpv) {

	}

}
