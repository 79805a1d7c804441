/*
 * Pairs a transaction with its sharing information as two nested objects under transaction_dto and
 * transaction_sharing_info_dto. FullGroupInfoDTO1 holds a list of these, and
 * TransactionsResponseDetail1 holds one. Either part starts null and stays null when its key is
 * absent from the JSON.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A transaction with its sharings.
 */
@ApiModel(description = "A transaction with its sharings.")
public class TransactionSharingsCompoundDTO1 {
	@SerializedName("transaction_dto")
	private TransactionDTO1 transactionDto = null;

	/**
	 * The field is named transactionSharingInfoDto, while its type is TransactionsSharingInfoDTO1.
	 */
	@SerializedName("transaction_sharing_info_dto")
	private TransactionsSharingInfoDTO1 transactionSharingInfoDto = null;

	public TransactionDTO1 getTransactionDto() {
		return transactionDto;
	}

	public void setTransactionDto(TransactionDTO1 transactionDto) {
		this.transactionDto = transactionDto;
	}

	public TransactionsSharingInfoDTO1 getTransactionSharingInfoDto() {
		return transactionSharingInfoDto;
	}

	public void setTransactionSharingInfoDto(TransactionsSharingInfoDTO1 transactionSharingInfoDto) {
		this.transactionSharingInfoDto = transactionSharingInfoDto;
	}

	/**
	 * Each part prints through its own toString.
	 */
	@Override
	public String toString() {
		return "TransactionSharingsCompoundDTO1 {transactionDto=" + transactionDto + ", transactionSharingInfoDto=" + transactionSharingInfoDto + "}";
	}
}
