/*
 * Outcome of joining one destination: a single DetailResultResponse1 under detail_result_response.
 * It starts null and stays null when the JSON has no such key.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Result of joining one destination.
 */
@ApiModel(description = "Result of joining one destination.")
public class DestinationJoinDetail1 {
	@SerializedName("detail_result_response")
	private DetailResultResponse1 detailResultResponse = null;

	public DetailResultResponse1 getDetailResultResponse() {
		return detailResultResponse;
	}

	public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	@Override
	public String toString() {
		return "DestinationJoinDetail1 {detailResultResponse=" + detailResultResponse + "}";
	}
}
