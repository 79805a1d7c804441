/*
 * Describes one transaction as it is read back. It has no group or sharings, but adds the creator
 * subject and a transaction index. All fields start null and map to snake_case keys.
 * TransactionSharingsCompoundDTO1 pairs it with sharing data.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A sharing transaction.
 */
@ApiModel(description = "A sharing transaction.")
public class TransactionDTO1 {
	@SerializedName("transaction_id")
	private String transactionId = null;

	@SerializedName("title")
	private String title = null;

	@SerializedName("text")
	private String text = null;

	@SerializedName("created_at")
	private String createdAt = null;

	/**
	 * Kept as a string, in the same form as the subjects in membership requests.
	 */
	@SerializedName("creator_subject")
	private String creatorSubject = null;

	/**
	 * Boxed Integer, so a missing index reads as null. It is the same kind of value that
	 * TransactionsGetAfterIndexRequest1 sends to fetch later transactions.
	 */
	@SerializedName("transaction_index")
	private Integer transactionIndex = null;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getCreatorSubject() {
		return creatorSubject;
	}

	public void setCreatorSubject(String creatorSubject) {
		this.creatorSubject = creatorSubject;
	}

	/**
	 * Returns a value that may be null; unboxing an unset index to int throws
	 * NullPointerException.
	 */
	public Integer getTransactionIndex() {
		return transactionIndex;
	}

	public void setTransactionIndex(Integer transactionIndex) {
		this.transactionIndex = transactionIndex;
	}

	/**
	 * Lists all six fields in declaration order.
	 */
	@Override
	public String toString() {
		return "TransactionDTO1 {transactionId=" + transactionId + ", title=" + title + ", text=" + text + ", createdAt=" + createdAt + ", creatorSubject=" + creatorSubject + ", transactionIndex=" + transactionIndex + "}";
	}
}
