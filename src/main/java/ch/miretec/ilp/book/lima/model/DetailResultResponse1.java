package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Detail result response for request items.
 */
@ApiModel(description = "Detail result response for request items")
public class DetailResultResponse1 {
	@SerializedName("result_state")
	private String resultState = null;

	@SerializedName("result_message")
	private String resultMessage = null;

	@SerializedName("result_code")
	private String resultCode = null;

	@SerializedName("result_attributes")
	private String resultAttributes = null;

	@SerializedName("localizable_code")
	private String localizableCode = null;

	/**
	 * This fluent setter returns this so calls can be chained. No value is checked, so a state
	 * outside OK, WARNING and ERROR, or null, is stored as given.
	 */
	public DetailResultResponse1 resultState(String resultState) {
		this.resultState = resultState;
		return this;
	}

	/**
	 * State of detailed result, one of OK, WARNING or ERROR. In case of a
	 * warning or an error the caller should handle the message.
	 *
	 * @return resultState
	 */
	@ApiModelProperty(example = "OK", required = true, value = "One of [OK, WARNING, ERROR]")
	public String getResultState() {
		return resultState;
	}

	public void setResultState(String resultState) {
		this.resultState = resultState;
	}

	public DetailResultResponse1 resultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
		return this;
	}

	/**
	 * English message should be used for logging purpose.
	 *
	 * @return resultMessage
	 */
	@ApiModelProperty(example = "Everything is O.K.", required = true, value = "Result message as english text for logging purpose.")
	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public DetailResultResponse1 resultCode(String resultCode) {
		this.resultCode = resultCode;
		return this;
	}

	/**
	 * Result code for detailed result info and error handling on caller side.
	 *
	 * @return resultCode
	 */
	@ApiModelProperty(example = "IA_OK", required = true, value = "Result code for detailed result info.")
	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public DetailResultResponse1 resultAttributes(String resultAttributes) {
		this.resultAttributes = resultAttributes;
		return this;
	}

	/**
	 * Attributes / Parameter to map to result code.
	 *
	 * @return resultAttributes
	 */
	@ApiModelProperty(example = "{'key1':'value1','key2':'value2'}", value = "Using defined keys to indicate detail to result code. Used for testing and further logging")
	public String getResultAttributes() {
		return resultAttributes;
	}

	public void setResultAttributes(String resultAttributes) {
		this.resultAttributes = resultAttributes;
	}

	public DetailResultResponse1 localizableCode(String localizableCode) {
		this.localizableCode = localizableCode;
		return this;
	}

	/**
	 * Can be used to localize messages on caller side.
	 *
	 * @return localizableCode
	 */
	@ApiModelProperty(example = "lima.ok.licenseGetForUser.success", value = "Localizable code which can be mapped to a message of client.")
	public String getLocalizableCode() {
		return localizableCode;
	}

	public void setLocalizableCode(String localizableCode) {
		this.localizableCode = localizableCode;
	}


	/**
	 * All five fields take part, compared null-safely, so two fresh instances with every field
	 * null are equal.
	 */
	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		// Because of the getClass() comparison, an instance of a subclass is never equal to an
		// instance of this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DetailResultResponse1 companion = (DetailResultResponse1) o;
		return Objects.equals(this.resultState, companion.resultState) &&
				Objects.equals(this.resultMessage, companion.resultMessage) &&
				Objects.equals(this.resultCode, companion.resultCode) &&
				Objects.equals(this.resultAttributes, companion.resultAttributes) &&
				Objects.equals(this.localizableCode, companion.localizableCode);
	}

	@Override
	public int hashCode() {
		// This must hash the same fields that equals compares. A field added to one of them must
		// be added to the other, or hash-based collections misbehave.
		return Objects.hash(resultState, resultMessage, resultCode, resultAttributes, localizableCode);
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DetailResultResponse1 {\n");
		
		sb.append("    resultState: ").append(toIndentedString(resultState)).append("\n");
		sb.append("    resultMessage: ").append(toIndentedString(resultMessage)).append("\n");
		sb.append("    resultCode: ").append(toIndentedString(resultCode)).append("\n");
		sb.append("    resultAttributes: ").append(toIndentedString(resultAttributes)).append("\n");
		sb.append("    localizableCode: ").append(toIndentedString(localizableCode)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(java.lang.Object o) {
		// A null field prints as the text null instead of throwing.
		if (o == null) {
			return "null";
		}
		// Nested objects get four extra spaces after each line break so their lines sit under the
		// field label. For example, "a\nb" becomes "a\n    b".
		return o.toString().replace("\n", "\n    ");
	}

}
