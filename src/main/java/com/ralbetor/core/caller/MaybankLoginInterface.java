/*
 * Receives a login outcome: the success flag and the reply, which carries the error code on
 * failure.
 */
package com.ralbetor.core.caller;

import com.ralbetor.core.model.LoginResponse;

public interface MaybankLoginInterface {

	void onResult(boolean success, LoginResponse response);
}
