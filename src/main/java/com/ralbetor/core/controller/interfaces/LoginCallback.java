/*
 * Service-layer login listener; onSucces is called for failures too, with success set to false.
 */
package com.ralbetor.core.controller.interfaces;

import com.ralbetor.core.model.LoginResponse;

public interface LoginCallback {

	void onSucces(boolean success, LoginResponse response);
}
