/*
 * Validates a card PIN entered on a PIN pad against a remote service and reports the outcome
 * through a callback rather than a return value. The PIN block is encrypted with AESCommonUtils
 * and placed with the card, branch, transaction and account fields into a
 * PinPadATMValidationModel. That model is posted as JSON through the injected RestAPI to the
 * caller-supplied URL. The reply is parsed into a PinPadATMValidationResponse carrying
 * TransactionVerificationDomain data.
 */
package com.ralbetor.core.services.impl;

import com.google.gson.Gson;
import com.ralbetor.core.controller.interfaces.IVerificationCallback;
import com.ralbetor.core.model.PinPadATMValidationModel;
import com.ralbetor.core.model.PinPadATMValidationResponse;
import com.ralbetor.core.model.TransactionVerificationDomain;
import com.ralbetor.core.services.IMaybankCoreValidationServices;
import com.ralbetor.core.utils.AESCommonUtils;
import com.ralbetor.core.utils.CommonUtils;
import com.ralbetor.core.utils.RestAPI;

import java.lang.reflect.Type;

public class MaybankCoreValidationServicesImpl implements IMaybankCoreValidationServices {

    private final RestAPI restAPI;

    public MaybankCoreValidationServicesImpl(RestAPI restAPI) {
        this.restAPI = restAPI;
    }

    @Override
    public void callPinPadValidation(String cardNo, String pinBlock, String branchCode, String transactionRefNumber, String transactionTypeId, String accountNo, String accountCcy ,String url,IVerificationCallback callback) {
        PinPadATMValidationModel requestModel = new PinPadATMValidationModel();
        PinPadATMValidationResponse<TransactionVerificationDomain> response = new PinPadATMValidationResponse<>();

        // This preset "01" failure reply is only delivered from the catch block; a completed call
        // delivers the parsed server object instead.
        response.setResponseCode("01");
        response.setDescErrorCode("PinPad Validation Failed");
        try {
            String encryptedPinBlock = AESCommonUtils.encrypt(pinBlock);
            //Set Data To Request Model
            requestModel.setBranchCode(branchCode);
            requestModel.setCardNo(cardNo);
            requestModel.setPinBlock(encryptedPinBlock);
            requestModel.setTransactionRefNumber(transactionRefNumber);
            requestModel.setTransactionTypeId(transactionTypeId);
            requestModel.setAccountNo(accountNo);
            requestModel.setAccountCcy(accountCcy);

            System.out.println("Request Validation PinPad " + url + " "
                    + String.valueOf(cardNo).replaceAll("\\d(?=\\d{4})", "*") + " " + branchCode);

            String responseString = restAPI.callAPIJson(new Gson().toJson(requestModel), url);

            // Both classes are passed so Gson gets a parameterized type and can map the generic
            // data field to TransactionVerificationDomain.
            Type type = CommonUtils.getType(PinPadATMValidationResponse.class,
                    TransactionVerificationDomain.class);
            PinPadATMValidationResponse<TransactionVerificationDomain> responseObject = new Gson().fromJson(responseString, type);
            System.out.println("Response Validation PinPad " + responseString);
            // True is sent whenever no exception occurs, even if the parsed reply holds a failure
            // code or is null for an empty body, so callers must still inspect the response code.
            callback.onResult(true, responseObject);

        } catch (Exception e) {
            System.out.println(e.getMessage());
            // Any failure, including encryption, network or JSON parsing errors, reports false
            // with the preset "01" response.
            callback.onResult(false, response);
        }
    }
}
