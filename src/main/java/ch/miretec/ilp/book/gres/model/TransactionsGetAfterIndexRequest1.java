/*
 * Sends the index after which transactions are wanted, under transaction_index, for
 * transactionsGetAfterIndex. It starts null.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Asks for the transactions after an index.
 */
@ApiModel(description = "Asks for the transactions after an index.")
public class TransactionsGetAfterIndexRequest1 {
	/**
	 * Boxed Integer, so it can be left null. It is compared with the transactionIndex values of
	 * TransactionDTO1.
	 */
	@SerializedName("transaction_index")
	private Integer transactionIndex = null;

	public Integer getTransactionIndex() {
		return transactionIndex;
	}

	public void setTransactionIndex(Integer transactionIndex) {
		this.transactionIndex = transactionIndex;
	}

	@Override
	public String toString() {
		return "TransactionsGetAfterIndexRequest1 {transactionIndex=" + transactionIndex + "}";
	}
}
