/*
 * Contract for PIN pad validation: the caller supplies card, PIN block, account and transaction
 * details plus the URL to call, and gets the result through IVerificationCallback.
 */
package com.ralbetor.core.services;

import com.ralbetor.core.controller.interfaces.IVerificationCallback;

public interface IMaybankCoreValidationServices {

	void callPinPadValidation(String cardNo, String pinBlock, String branchCode, String transactionRefNumber,
			String transactionTypeId, String accountNo, String accountCcy, String url, IVerificationCallback callback);

}
