/*
 * Contract for the login calls, which report through LoginCallback instead of returning, and for a
 * user registration call.
 */
package com.ralbetor.core.services;

import com.ralbetor.core.controller.interfaces.LoginCallback;

public interface IMaybankCoreService {

	void callMaybankLoginServices(String username, String password, LoginCallback callback);

	void callMaybankLoginSPVServices(String userName, String password, int transactionType, LoginCallback callback);

	void callMaybankLoginBOServices(String username, String password, LoginCallback callback);

	void callMaybankLoginBOSPVServices(String userName, String password, int transactionType, LoginCallback callback);

	/**
	 * Takes the new user's details and a second user id and name pair; it returns nothing and
	 * takes no callback, so the caller gets no result from it.
	 */
	void callMaybankRegisterUserBOServices(String userAdId, String userAdName, String userRole, String officeNo,
			String mobileNo, String email, String userStatus, String userAdIdSpv, String userAdNameSpv);

}
