/*
 * Holds the detail part of a Cognito token response: a DetailResultResponse describing the
 * outcome, plus the token string and the Cognito id, each mapped to a snake_case JSON key for
 * Gson. AWSCognitoTokenResponse nests it under aws_cognito_token_response. Only the result is
 * marked required in the API annotations, so the token and id may be null, and the class stores
 * whatever is set without checks. Fluent methods return this, and equals, hashCode and toString
 * cover all three fields.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * response of GetAWSCognitoToken
 **/
public class GetAWSCognitoTokenDetailResponse {

	/**
	 * Carries the outcome. The token and id fields below are optional and can be null whatever
	 * this holds.
	 */
	@SerializedName("detail_result_response")
	private DetailResultResponse detailResultResponse = null;

	/**
	 * Stored as an opaque string. toString prints it in full, so logging this object writes out
	 * the token text as is.
	 */
	@SerializedName("aws_cognito_token")
	private String awsCognitoToken = null;

	@SerializedName("aws_cognito_id")
	private String awsCognitoId = null;

	public GetAWSCognitoTokenDetailResponse detailResultResponse(DetailResultResponse detailResultResponse) {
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

	public GetAWSCognitoTokenDetailResponse awsCognitoToken(String awsCognitoToken) {
		this.awsCognitoToken = awsCognitoToken;
		return this;
	}


	/**
	 * Get awsCognitoToken
	 * @return awsCognitoToken
	 **/
	@ApiModelProperty(example = "eyJraWQiOiJldS13ZXN0LTExIiwidHlwIjoiSldTIiwiYWxnIjhshdjkfhkjsd...", value = "")
	public String getAwsCognitoToken() {
		return awsCognitoToken;
	}

	public void setAwsCognitoToken(String awsCognitoToken) {
		this.awsCognitoToken = awsCognitoToken;
	}

	public GetAWSCognitoTokenDetailResponse awsCognitoId(String awsCognitoId) {
		this.awsCognitoId = awsCognitoId;
		return this;
	}


	/**
	 * Get awsCognitoId
	 * @return awsCognitoId
	 **/
	@ApiModelProperty(example = "eu-west-1:838286536-0d24-4b1a-bbab-cedbd2c4aabd", value = "")
	public String getAwsCognitoId() {
		return awsCognitoId;
	}

	public void setAwsCognitoId(String awsCognitoId) {
		this.awsCognitoId = awsCognitoId;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GetAWSCognitoTokenDetailResponse getAWSCognitoTokenDetailResponse = (GetAWSCognitoTokenDetailResponse) o;
		// The nested result is compared with DetailResultResponse.equals, so two responses match
		// only when all five result strings and both token fields match.
		return Objects.equals(this.detailResultResponse, getAWSCognitoTokenDetailResponse.detailResultResponse) &&
				Objects.equals(this.awsCognitoToken, getAWSCognitoTokenDetailResponse.awsCognitoToken) &&
				Objects.equals(this.awsCognitoId, getAWSCognitoTokenDetailResponse.awsCognitoId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(detailResultResponse, awsCognitoToken, awsCognitoId);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GetAWSCognitoTokenDetailResponse {\n");

		// The nested result prints over several lines, and toIndentedString shifts those lines
		// four spaces so they sit inside this object's block.
		sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
		sb.append("    awsCognitoToken: ").append(toIndentedString(awsCognitoToken)).append("\n");
		sb.append("    awsCognitoId: ").append(toIndentedString(awsCognitoId)).append("\n");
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
		return o.toString().replace("\n", "\n    ");
	}
}
