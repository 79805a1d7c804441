/*
 * One reply item of the wizard. It pairs a result part (detail_result_response) with the next step
 * (response_dto). Both start as null and stay null when the JSON omits them, so a caller has to
 * check which of the two is present.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * One reply item of the wizard.
 */
@Schema(description = "One reply item of the wizard.")
public class ResponseDetail1 {
	@SerializedName("detail_result_response")
	private DetailResultResponse1 detailResultResponse = null;

	@SerializedName("response_dto")
	private ResponseDetailDTO1 responseDto = null;

	public DetailResultResponse1 getDetailResultResponse() {
		return detailResultResponse;
	}

	public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	public ResponseDetailDTO1 getResponseDto() {
		return responseDto;
	}

	public void setResponseDto(ResponseDetailDTO1 responseDto) {
		this.responseDto = responseDto;
	}

	@Override
	public String toString() {
		return "ResponseDetail1 {detailResultResponse=" + detailResultResponse + ", responseDto=" + responseDto + "}";
	}
}
