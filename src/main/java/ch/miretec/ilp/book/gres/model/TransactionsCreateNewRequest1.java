/*
 * Collects the transactions for one transactionsCreateNew call under transaction_create_dtos. The
 * list starts null. It can be set whole or built up one item at a time, and the add method creates
 * the list on first use.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Transactions to create.
 */
@ApiModel(description = "Transactions to create.")
public class TransactionsCreateNewRequest1 {
	@SerializedName("transaction_create_dtos")
	private List<TransactionCreateDTO1> transactionCreateDtos = null;

	public List<TransactionCreateDTO1> getTransactionCreateDtos() {
		return transactionCreateDtos;
	}

	public void setTransactionCreateDtos(List<TransactionCreateDTO1> transactionCreateDtos) {
		this.transactionCreateDtos = transactionCreateDtos;
	}

	/**
	 * Creates an ArrayList on the first call and appends to it, then returns this so calls can
	 * chain. For example, two calls on a new request give a list of two in call order. After
	 * setTransactionCreateDtos it appends to the stored list, which throws
	 * UnsupportedOperationException if that list is fixed-size.
	 */
	public TransactionsCreateNewRequest1 addTransactionCreateDtosItem(TransactionCreateDTO1 transactionCreateDtosItem) {
		// Stays null until the first add, so a request that never gets an item sends no list at
		// all.
		if (this.transactionCreateDtos == null) {
			this.transactionCreateDtos = new ArrayList<TransactionCreateDTO1>();
		}
		this.transactionCreateDtos.add(transactionCreateDtosItem);
		return this;
	}

	@Override
	public String toString() {
		return "TransactionsCreateNewRequest1 {transactionCreateDtos=" + transactionCreateDtos + "}";
	}
}
