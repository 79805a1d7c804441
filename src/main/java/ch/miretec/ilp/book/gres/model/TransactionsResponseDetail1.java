package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A transaction of a group and its result.
 */
@ApiModel(description = "A transaction of a group and its result.")
public class TransactionsResponseDetail1 {
	/**
	 * Pairs the per-item result with a group id and one transaction with its sharings.
	 * TransactionsResponseMany1 holds a list of these. Each of the three fields starts null and
	 * maps to a snake_case key.
	 */
	@SerializedName("detail_result_response")
	private DetailResultResponse1 detailResultResponse = null;

	/**
	 * Says which group the reported transaction belongs to, since one create request can name
	 * several groups.
	 */
	@SerializedName("group_id")
	private String groupId = null;

	/**
	 * One compound object here, despite the plural key transaction_infos, which is a list in
	 * FullGroupInfoDTO1.
	 */
	@SerializedName("transaction_infos")
	private TransactionSharingsCompoundDTO1 transactionInfos = null;

	public DetailResultResponse1 getDetailResultResponse() {
		return detailResultResponse;
	}

	public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public TransactionSharingsCompoundDTO1 getTransactionInfos() {
		return transactionInfos;
	}

	public void setTransactionInfos(TransactionSharingsCompoundDTO1 transactionInfos) {
		this.transactionInfos = transactionInfos;
	}

	/**
	 * Nested objects print through their own toString.
	 */
	@Override
	public String toString() {
		return "TransactionsResponseDetail1 {detailResultResponse=" + detailResultResponse + ", groupId=" + groupId + ", transactionInfos=" + transactionInfos + "}";
	}
}
