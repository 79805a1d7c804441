/*
 * Holds the result of a user identities lookup: a DetailResultResponse for the outcome, the
 * subject string and a list of IdentityDTO entries, each mapped to a snake_case JSON key for Gson.
 * The identities list stays null until it is set or until addIdentitiesItem creates an ArrayList
 * on first use. Fluent methods return this for chaining, and equals, hashCode and toString cover
 * all three fields.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Response of getUserIdentities
 **/
public class GetUserIdentitiesDetailResponse {

	@SerializedName("detail_result_response")
	private DetailResultResponse detailResultResponse = null;

	@SerializedName("subject")
	private String subject = null;

	/**
	 * Null by default, so callers iterating getIdentities() must handle null as well as an empty
	 * list.
	 */
	@SerializedName("identities")
	private List<IdentityDTO> identities = null;

	public GetUserIdentitiesDetailResponse detailResultResponse(DetailResultResponse detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
		return this;
	}


	/**
	 * Get detailResultResponse
	 * @return detailResultResponse
	 **/
	@ApiModelProperty(required = true, value = "")
	public DetailResultResponse getDetailResultResponse() {
		return detailResultResponse;
	}

	public void setDetailResultResponse(DetailResultResponse detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	public GetUserIdentitiesDetailResponse subject(String subject) {
		this.subject = subject;
		return this;
	}


	/**
	 * Get subject
	 * @return subject
	 **/
	@ApiModelProperty(example = "AAAA-BBBB-CCCC-DDDD", value = "")
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Stores the caller's list reference as given, so later changes by the caller appear here, and
	 * addIdentitiesItem then appends to that same list.
	 */
	public GetUserIdentitiesDetailResponse identities(List<IdentityDTO> identities) {
		this.identities = identities;
		return this;
	}

	public GetUserIdentitiesDetailResponse addIdentitiesItem(IdentityDTO identitiesItem) {
		// Creates the list lazily so the first add works. After that each call appends in order,
		// and duplicates are kept.
		if (this.identities == null) {
			this.identities = new ArrayList<IdentityDTO>();
		}
		this.identities.add(identitiesItem);
		return this;
	}


	/**
	 * Get identities
	 * @return identities
	 **/
	@ApiModelProperty(value = "")
	public List<IdentityDTO> getIdentities() {
		return identities;
	}

	public void setIdentities(List<IdentityDTO> identities) {
		this.identities = identities;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GetUserIdentitiesDetailResponse getUserIdentitiesDetailResponse = (GetUserIdentitiesDetailResponse) o;
		// Identities compare as ordered lists via IdentityDTO.equals. A null list and an empty
		// list differ, so an unset list never equals an empty one.
		return Objects.equals(this.detailResultResponse, getUserIdentitiesDetailResponse.detailResultResponse) &&
				Objects.equals(this.subject, getUserIdentitiesDetailResponse.subject) &&
				Objects.equals(this.identities, getUserIdentitiesDetailResponse.identities);
	}

	@Override
	public int hashCode() {
		return Objects.hash(detailResultResponse, subject, identities);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GetUserIdentitiesDetailResponse {\n");

		sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
		sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
		sb.append("    identities: ").append(toIndentedString(identities)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(Object o) {
		if (o == null) {
			return "null";
		}
		// Indents continuation lines by four spaces. A list's toString joins entries with commas,
		// so any multi-line IdentityDTO text is indented too.
		return o.toString().replace("\n", "\n    ");
	}
}
