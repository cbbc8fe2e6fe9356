package com.ralbetor.core.model;

/**
 * Supervisor login request: the credentials and the transaction type being approved.
 */
public class LoginSpvRequest extends LoginRequest {

	private int transactionTypeId;

	public int getTransactionTypeId() {
		return transactionTypeId;
	}

	public void setTransactionTypeId(int transactionTypeId) {
		this.transactionTypeId = transactionTypeId;
	}

}
