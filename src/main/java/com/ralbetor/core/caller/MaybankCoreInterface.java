/*
 * Exposes one entry object for the rest of the program. The constructor builds its own JSON
 * client, REST client, login service and validation service, and every method then forwards to one
 * of them. The login methods wrap the caller's result listener in a LoginCallback, so callers
 * never handle the service-layer callback type. With the service implementation shown, that
 * listener runs on the caller's thread before the call returns. The JSON passthroughs share the
 * same JsonAPI instance that the login service posts through, and checked exceptions from it reach
 * the caller unchanged.
 */
package com.ralbetor.core.caller;

import com.ralbetor.core.controller.interfaces.IVerificationCallback;
import com.ralbetor.core.controller.interfaces.LoginCallback;
import com.ralbetor.core.model.LoginResponse;
import com.ralbetor.core.services.impl.MaybankCoreServiceImpl;
import com.ralbetor.core.services.impl.MaybankCoreValidationServicesImpl;
import com.ralbetor.core.utils.JsonAPI;
import com.ralbetor.core.utils.RestAPI;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class MaybankCoreInterface {

	private final JsonAPI jsonAPI;
	private final RestAPI restAPI;
	private final MaybankCoreServiceImpl services;
	private final MaybankCoreValidationServicesImpl validationService;
	private final String loginUrl;
	private final String oauthUrl;

	/**
	 * Creates a fresh JsonAPI and RestAPI for each instance instead of receiving them, so two
	 * instances share no client; loginUrl and oauthUrl go to the login service, which posts logins
	 * and token requests to them.
	 */
	public MaybankCoreInterface(String loginUrl, String oauthUrl) {
		this.jsonAPI = new JsonAPI();
		this.restAPI = new RestAPI();
		this.services = new MaybankCoreServiceImpl(jsonAPI, loginUrl, oauthUrl);
		this.validationService = new MaybankCoreValidationServicesImpl(restAPI);
		this.loginUrl = loginUrl;
		this.oauthUrl = oauthUrl;
	}

	public String callService(String param, String url) throws Exception {
		return jsonAPI.callAPIJson(param, url);
	}

	/**
	 * Sends the plain login, which on success also fetches an access token; the listener gets the
	 * service's success flag and reply object as they are.
	 */
	public void callLogin(String username, String password, MaybankLoginInterface callback) {
		services.callMaybankLoginServices(username, password, new LoginCallback() {

			@Override
			public void onSucces(boolean success, LoginResponse response) {
				callback.onResult(success, response);
			}
		});
	}

	/**
	 * Sends the login request with a transaction type id added; this path fetches no access token.
	 */
	public void callLoginSpv(String userName, String password, int transactionType, MaybankLoginInterface callback) {
		services.callMaybankLoginSPVServices(userName, password, transactionType, new LoginCallback() {

			@Override
			public void onSucces(boolean success, LoginResponse response) {
				callback.onResult(success, response);
			}
		});
	}

	/**
	 * Posts the same request body as callLogin to the same URL but skips the token fetch, so a
	 * success here leaves the stored token untouched.
	 */
	public void callLoginBO(String userName, String password, MaybankLoginInterface callback) {
		services.callMaybankLoginBOServices(userName, password, new LoginCallback() {

			@Override
			public void onSucces(boolean success, LoginResponse response) {
				callback.onResult(success, response);
			}
		});
	}

	/**
	 * Works like callLoginSpv, including the transaction type id and the missing token fetch.
	 */
	public void callLoginBOSPV(String userName, String password, int transactionType, MaybankLoginInterface callback) {
		services.callMaybankLoginBOSPVServices(userName, password, transactionType, new LoginCallback() {

			@Override
			public void onSucces(boolean success, LoginResponse response) {
				callback.onResult(success, response);
			}
		});
	}

	// start validation
	public void callPinPadValidation(String cardNo, String pinBlock, String branchCode, String transactionRefNumber,
			String transactionTypeId, String accountNo, String accountCcy, String url,
			IVerificationCallback callback) {
		// Passes every argument through unchanged, including the target url; the result arrives
		// through the callback, not a return value.
		validationService.callPinPadValidation(cardNo, pinBlock, branchCode, transactionRefNumber, transactionTypeId,
				accountNo, accountCcy, url, callback);
	}

	// General interface for JSON service
	public String callServiceM2u(String param, String url) throws Exception {
		// Returns the raw response text from the JSON client; nothing here parses it or checks a
		// response code.
		return jsonAPI.callM2uAPIJson(param, url);
	}

	/**
	 * additionalHeader is handed to the JSON client together with the body; which headers it adds
	 * or overrides is decided there.
	 */
	public String callServiceM2u(String param, String url, Map<String, String> additionalHeader) throws Exception {
		return jsonAPI.callM2uAPIJson(param, url, additionalHeader);
	}

	public String patchServiceM2u(String param, String url) throws Exception {
		return jsonAPI.patchM2uAPIJson(param, url);
	}

	public String patchServiceM2u(String param, String url, Map<String, String> additionalHeader) throws Exception {
		return jsonAPI.patchM2uAPIJson(param, url, additionalHeader);
	}

	public String getServiceM2u(String url) throws Exception {
		return jsonAPI.getM2uAPIJson(url);
	}

	public String getServiceM2u(String url, Map<String, String> additionalHeader) throws Exception {
		return jsonAPI.getM2uAPIJson(url, additionalHeader);
	}

	/**
	 * Returns nothing, so any reply body is dropped and failure shows only as a thrown exception.
	 */
	public void deleteServiceM2u(String url) throws Exception {
		jsonAPI.deleteM2uAPIJson(url);
	}

	public void deleteServiceM2u(String url, Map<String, String> additionalHeader) throws Exception {
		jsonAPI.deleteM2uAPIJson(url, additionalHeader);
	}

	/**
	 * Calls the same service method as callLogin, so the two behave identically, token fetch
	 * included.
	 */
	public void callLoginM2u(String username, String password, MaybankLoginInterface callback) {
		services.callMaybankLoginServices(username, password, new LoginCallback() {
			@Override
			public void onSucces(boolean success, LoginResponse response) {
				callback.onResult(success, response);
			}
		});
	}
}
