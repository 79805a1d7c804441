/*
 * Pairs the subject of one user with the per-user result of setting its properties.
 * UserSetPropertiesResponse holds a list of these next to its overall result.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Result of setting the properties of a user.
 */
@ApiModel(description = "Result of setting the properties of a user.")
public class SetUserPropertiesDetailResponse {
	/**
	 * Nested object read from "detail_result_response". It stays null when the reply omits that
	 * key.
	 */
	@SerializedName("detail_result_response")
	private DetailResultResponse detailResultResponse = null;

	@SerializedName("subject")
	private String subject = null;

	public DetailResultResponse getDetailResultResponse() {
		return detailResultResponse;
	}

	public void setDetailResultResponse(DetailResultResponse detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String toString() {
		return "SetUserPropertiesDetailResponse {detailResultResponse=" + detailResultResponse + ", subject=" + subject + "}";
	}
}
