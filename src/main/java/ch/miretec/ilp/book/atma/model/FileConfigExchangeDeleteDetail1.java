/*
 * Wraps the outcome of one delete in a single field, which Gson fills from
 * "detail_result_response" and leaves null when the reply lacks that key.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Result of deleting one exchange file config.
 */
@ApiModel(description = "Result of deleting one exchange file config.")
public class FileConfigExchangeDeleteDetail1 {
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
		// Prints the nested result through its own toString, or "null".
		return "FileConfigExchangeDeleteDetail1 {detailResultResponse=" + detailResultResponse + "}";
	}
}
