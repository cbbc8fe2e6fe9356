/*
 * Write-only request body for pin pad validation: each field is a String set through its setter,
 * and with no getters the values leave the object only through reflection, as a field-reading JSON
 * serializer does.
 */
package com.ralbetor.core.model;

/**
 * Pin pad validation request. The pin block is sent AES-encrypted.
 */
public class PinPadATMValidationModel {

	private String cardNo;
	/**
	 * Kept exactly as passed; the setter does no encryption, so the pin block must arrive already
	 * encrypted.
	 */
	private String pinBlock;
	private String branchCode;
	private String transactionRefNumber;
	private String transactionTypeId;
	private String accountNo;
	private String accountCcy;

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	public void setBranchCode(String branchCode) {
		this.branchCode = branchCode;
	}

	public void setTransactionRefNumber(String transactionRefNumber) {
		this.transactionRefNumber = transactionRefNumber;
	}

	public void setTransactionTypeId(String transactionTypeId) {
		this.transactionTypeId = transactionTypeId;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public void setAccountCcy(String accountCcy) {
		this.accountCcy = accountCcy;
	}

}
