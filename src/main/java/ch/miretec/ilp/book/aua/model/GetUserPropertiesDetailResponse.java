/*
 * Holds one user's entry in a properties reply: Gson reads the subject, its list of PropertyDTO
 * and the per-entry result from their snake_case keys, and a missing key leaves its field null.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * The properties of a user and their result.
 */
@ApiModel(description = "The properties of a user and their result.")
public class GetUserPropertiesDetailResponse {
	@SerializedName("detail_result_response")
	private DetailResultResponse detailResultResponse = null;

	@SerializedName("subject")
	private String subject = null;

	/**
	 * Null, not empty, when the reply has no "properties" key.
	 */
	@SerializedName("properties")
	private List<PropertyDTO> properties = null;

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

	public List<PropertyDTO> getProperties() {
		return properties;
	}

	public void setProperties(List<PropertyDTO> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		// The nested result and the properties print through their own toString.
		return "GetUserPropertiesDetailResponse {detailResultResponse=" + detailResultResponse + ", subject=" + subject + ", properties=" + properties + "}";
	}
}
