/*
 * Wraps a transactions reply as one overall result plus a list of per-transaction details. Both
 * transactionsCreateNew and transactionsGetAfterIndex read their reply into this class. Each field
 * starts null, so callers check the list for null before looping.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Reply with transactions.
 */
@ApiModel(description = "Reply with transactions.")
public class TransactionsResponseMany1 {
	/**
	 * The whole-request outcome, read from global_response. It can differ from the state inside
	 * each detail.
	 */
	@SerializedName("global_response")
	private GlobalResultResponse1 globalResponse = null;

	/**
	 * One entry per reported transaction, each with its own result and group id.
	 */
	@SerializedName("transactions_response_details")
	private List<TransactionsResponseDetail1> transactionsResponseDetails = null;

	public GlobalResultResponse1 getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
	}

	public List<TransactionsResponseDetail1> getTransactionsResponseDetails() {
		return transactionsResponseDetails;
	}

	public void setTransactionsResponseDetails(List<TransactionsResponseDetail1> transactionsResponseDetails) {
		this.transactionsResponseDetails = transactionsResponseDetails;
	}

	/**
	 * Nested results and details print through their own toString.
	 */
	@Override
	public String toString() {
		return "TransactionsResponseMany1 {globalResponse=" + globalResponse + ", transactionsResponseDetails=" + transactionsResponseDetails + "}";
	}
}
