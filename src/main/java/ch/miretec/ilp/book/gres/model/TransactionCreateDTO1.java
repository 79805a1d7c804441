/*
 * Describes one transaction to create. It differs from TransactionDTO1 by naming its group and its
 * sharings directly, and it has no creator or index fields. All six fields start null and map to
 * snake_case keys. TransactionsCreateNewRequest1 collects these for transactionsCreateNew.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * A transaction to create in a group.
 */
@ApiModel(description = "A transaction to create in a group.")
public class TransactionCreateDTO1 {
	/**
	 * Set by the caller, since this object carries the id the transaction is created with.
	 */
	@SerializedName("transaction_id")
	private String transactionId = null;

	@SerializedName("title")
	private String title = null;

	@SerializedName("text")
	private String text = null;

	/**
	 * A string that is sent as given, with no format check here.
	 */
	@SerializedName("created_at")
	private String createdAt = null;

	/**
	 * Each transaction names its own group, so one create request can mix groups;
	 * TransactionsResponseDetail1 reports a group id per result.
	 */
	@SerializedName("group_id")
	private String groupId = null;

	/**
	 * Holds the sharings inline, whereas TransactionSharingsCompoundDTO1 keeps them in a separate
	 * object.
	 */
	@SerializedName("sharings")
	private List<SharingDTO1> sharings = null;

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

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public List<SharingDTO1> getSharings() {
		return sharings;
	}

	public void setSharings(List<SharingDTO1> sharings) {
		this.sharings = sharings;
	}

	/**
	 * Nested sharings print through SharingDTO1.toString.
	 */
	@Override
	public String toString() {
		return "TransactionCreateDTO1 {transactionId=" + transactionId + ", title=" + title + ", text=" + text + ", createdAt=" + createdAt + ", groupId=" + groupId + ", sharings=" + sharings + "}";
	}
}
