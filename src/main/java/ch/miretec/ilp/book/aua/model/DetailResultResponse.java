/*
 * Carries the per-item outcome of a request as five strings: a state, an English log message, a
 * result code, an optional localization key and an attribute string, each mapped to a snake_case
 * JSON key for Gson. GetAWSCognitoTokenDetailResponse and GetUserIdentitiesDetailResponse embed it
 * under detail_result_response, so callers read the outcome from here. No field is validated, and
 * the attribute string is kept as raw text rather than parsed. Fluent methods return this, and
 * equals, hashCode and toString cover all five fields.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Detail result response for request items
 **/
@ApiModel(description = "Detail result response for request items")
public class DetailResultResponse {

	/**
	 * The documented values are SUCCESS, WARN and ERROR, but the field is a plain String. Nothing
	 * rejects other text or a different case, so compare it with equals, not ==.
	 */
	@SerializedName("result_state")
	private String resultState = null;

	@SerializedName("result_message")
	private String resultMessage = null;

	/**
	 * Paired with localizedCode below. resultCode is marked required while localizedCode is
	 * optional, so code that reads a localization key must handle null.
	 */
	@SerializedName("result_code")
	private String resultCode = null;

	@SerializedName("localized_code")
	private String localizedCode = null;

	/**
	 * Kept as one string, for example {'key1':'value1'}. A caller wanting individual keys must
	 * parse it, and two responses holding the same keys in a different order compare unequal.
	 */
	@SerializedName("result_attributes")
	private String resultAttributes = null;

	public DetailResultResponse resultState(String resultState) {
		this.resultState = resultState;
		return this;
	}


	/**
	 * SUCCESS / WARN / ERROR
	 * @return resultState
	 **/
	@ApiModelProperty(example = "WARN", required = true, value = "SUCCESS / WARN / ERROR")
	public String getResultState() {
		return resultState;
	}

	public void setResultState(String resultState) {
		this.resultState = resultState;
	}

	public DetailResultResponse resultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
		return this;
	}


	/**
	 * Result message as english text for logging purpose
	 * @return resultMessage
	 **/
	@ApiModelProperty(example = "ok", required = true, value = "Result message as english text for logging purpose")
	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public DetailResultResponse resultCode(String resultCode) {
		this.resultCode = resultCode;
		return this;
	}


	/**
	 * Result code must be defined in localizable strings
	 * @return resultCode
	 **/
	@ApiModelProperty(example = "AUA_OK_PERMISSION", required = true, value = "Result code must be defined in localizable strings")
	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public DetailResultResponse localizedCode(String localizedCode) {
		this.localizedCode = localizedCode;
		return this;
	}


	/**
	 * Optional code for localizable strings
	 * @return localizedCode
	 **/
	@ApiModelProperty(example = "aua.permission.setSuccessfull", value = "Optional code for localizable strings")
	public String getLocalizedCode() {
		return localizedCode;
	}

	public void setLocalizedCode(String localizedCode) {
		this.localizedCode = localizedCode;
	}

	public DetailResultResponse resultAttributes(String resultAttributes) {
		this.resultAttributes = resultAttributes;
		return this;
	}


	/**
	 * Using defined keys to indicate detail to result code. Used for testing and further logging
	 * @return resultAttributes
	 **/
	@ApiModelProperty(example = "{\'key1\':\'value1\',\'key2\':\'value2\'}", value = "Using defined keys to indicate detail to result code. Used for testing and further logging")
	public String getResultAttributes() {
		return resultAttributes;
	}

	public void setResultAttributes(String resultAttributes) {
		this.resultAttributes = resultAttributes;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DetailResultResponse detailResultResponse = (DetailResultResponse) o;
		// Compares all five strings exactly, so responses that differ only in resultMessage
		// wording or in attribute order are not equal.
		return Objects.equals(this.resultState, detailResultResponse.resultState) &&
				Objects.equals(this.resultMessage, detailResultResponse.resultMessage) &&
				Objects.equals(this.resultCode, detailResultResponse.resultCode) &&
				Objects.equals(this.localizedCode, detailResultResponse.localizedCode) &&
				Objects.equals(this.resultAttributes, detailResultResponse.resultAttributes);
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields that equals compares, so equal responses always produce the
		// same hash.
		return Objects.hash(resultState, resultMessage, resultCode, localizedCode, resultAttributes);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class DetailResultResponse {\n");

		sb.append("    resultState: ").append(toIndentedString(resultState)).append("\n");
		sb.append("    resultMessage: ").append(toIndentedString(resultMessage)).append("\n");
		sb.append("    resultCode: ").append(toIndentedString(resultCode)).append("\n");
		sb.append("    localizedCode: ").append(toIndentedString(localizedCode)).append("\n");
		sb.append("    resultAttributes: ").append(toIndentedString(resultAttributes)).append("\n");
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
		// Single-line strings pass through unchanged. Only embedded newlines gain four spaces,
		// which keeps them inside the printed block.
		return o.toString().replace("\n", "\n    ");
	}
}
