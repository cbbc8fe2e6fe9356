/*
 * Plain data holder for a transaction verification record, carried inside the PIN pad validation
 * response; it has no logic, only getters and setters.
 */
package com.ralbetor.core.model;

import java.util.Date;
import java.util.UUID;

public class TransactionVerificationDomain {

	/**
	 * id stays null until set, because nothing in this class generates it.
	 */
	private UUID id;
	private String transactionType;
	private String validationType;
	/**
	 * The Date fields are stored and returned by reference, so a caller that changes a Date it
	 * passed in or got back also changes this object.
	 */
	private Date transactionDate;
	private Date verifyTransactionDate;
	private String transactionDescId;
	private String validationRefId;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getValidationType() {
		return validationType;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public Date getVerifyTransactionDate() {
		return verifyTransactionDate;
	}

	public void setVerifyTransactionDate(Date verifyTransactionDate) {
		this.verifyTransactionDate = verifyTransactionDate;
	}

	public String getTransactionDescId() {
		return transactionDescId;
	}

	public void setTransactionDescId(String transactionDescId) {
		this.transactionDescId = transactionDescId;
	}

	public String getValidationRefId() {
		return validationRefId;
	}

	public void setValidationRefId(String validationRefId) {
		this.validationRefId = validationRefId;
	}

}
