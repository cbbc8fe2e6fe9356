/*
 * Binds the configuration properties under the ecm prefix to two URLs, for example ecm.login-url
 * to loginUrl through Spring Boot's relaxed binding; the class only holds them.
 */
package com.ralbetor.core.constant;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("ecm")
public class CoreConfig {

	private String oauthUrl;
	private String loginUrl;

	public String getOauthUrl() {
		return oauthUrl;
	}

	public void setOauthUrl(String oauthUrl) {
		this.oauthUrl = oauthUrl;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

}
