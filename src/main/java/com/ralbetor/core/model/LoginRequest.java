/*
 * Plain bean for the login credentials; setPassword stores the value as given, so the encryption
 * the service expects has to be applied before it is set.
 */
package com.ralbetor.core.model;

/**
 * Login service request. The password is sent AES-encrypted.
 */
public class LoginRequest {

	private String userName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
