/*
 * Holds the result of a Cognito token request as two nested parts: an overall result object and a
 * detail object, each mapped to a snake_case JSON key through Gson's SerializedName. Values are
 * set either through the fluent methods, which return this so calls can be chained, or through
 * plain setters. Both leave a field null until it is assigned. equals and hashCode compare both
 * nested parts, and toString prints them with nested output indented.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Response of getAWSCognitoToken
 **/
public class AWSCognitoTokenResponse {

	/**
	 * Serialized under the key global_response and stays null until it is assigned.
	 */
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	@SerializedName("aws_cognito_token_response")
	private GetAWSCognitoTokenDetailResponse awsCognitoTokenResponse = null;

	public AWSCognitoTokenResponse globalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
		return this;
	}


	/**
	 * Get globalResponse
	 * @return globalResponse
	 **/
	@ApiModelProperty(value = "")
	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	public AWSCognitoTokenResponse awsCognitoTokenResponse(GetAWSCognitoTokenDetailResponse awsCognitoTokenResponse) {
		this.awsCognitoTokenResponse = awsCognitoTokenResponse;
		return this;
	}


	/**
	 * Get awsCognitoTokenResponse
	 * @return awsCognitoTokenResponse
	 **/
	@ApiModelProperty(value = "")
	public GetAWSCognitoTokenDetailResponse getAwsCognitoTokenResponse() {
		return awsCognitoTokenResponse;
	}

	public void setAwsCognitoTokenResponse(GetAWSCognitoTokenDetailResponse awsCognitoTokenResponse) {
		this.awsCognitoTokenResponse = awsCognitoTokenResponse;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		AWSCognitoTokenResponse awSCognitoTokenResponse = (AWSCognitoTokenResponse) o;
		// Both fields must match by Objects.equals, so two nulls count as equal. hashCode below
		// uses the same fields to keep the equals contract.
		return Objects.equals(this.globalResponse, awSCognitoTokenResponse.globalResponse) &&
				Objects.equals(this.awsCognitoTokenResponse, awSCognitoTokenResponse.awsCognitoTokenResponse);
	}

	@Override
	public int hashCode() {
		return Objects.hash(globalResponse, awsCognitoTokenResponse);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class AWSCognitoTokenResponse {\n");

		sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
		sb.append("    awsCognitoTokenResponse: ").append(toIndentedString(awsCognitoTokenResponse)).append("\n");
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
		// Indents each later line of a nested object's text by four spaces, so a multi-line block
		// such as a nested response's own toString lines up under its field label.
		return o.toString().replace("\n", "\n    ");
	}
}
