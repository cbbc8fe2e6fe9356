/*
 * Declares one login method whose signature matches the plain login of the core service interface.
 */
package com.ralbetor.core.services;

import com.ralbetor.core.controller.interfaces.LoginCallback;

public interface IMaybankM2uService {

	void callMaybankLoginServices(String username, String password, LoginCallback callback);
	
}
