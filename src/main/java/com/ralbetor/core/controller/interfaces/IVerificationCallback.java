/*
 * Receives the outcome of a PIN pad validation: a success flag and the response wrapping a
 * TransactionVerificationDomain.
 */
package com.ralbetor.core.controller.interfaces;

import com.ralbetor.core.model.PinPadATMValidationResponse;
import com.ralbetor.core.model.TransactionVerificationDomain;

public interface IVerificationCallback {

	void onResult(boolean success, PinPadATMValidationResponse<TransactionVerificationDomain> transVer);
}
