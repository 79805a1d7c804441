/*
 * Carries the outcome of a request as a whole in five strings that Gson maps to snake_case keys.
 * It has the same fields and keys as DetailResultResponse1. TransactionsResponseMany1 pairs one of
 * these with a list of per-item details, so a reply can report an overall state alongside item
 * states that differ. Nothing here is validated or converted.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Result of the request as a whole.
 */
@ApiModel(description = "Result of the request as a whole.")
public class GlobalResultResponse1 {
	/**
	 * A plain string, so any state text the server sends is accepted without an enum to match it
	 * against.
	 */
	@SerializedName("result_state")
	private String resultState = null;

	@SerializedName("result_message")
	private String resultMessage = null;

	@SerializedName("result_code")
	private String resultCode = null;

	/**
	 * Kept as one string and never parsed here.
	 */
	@SerializedName("result_attributes")
	private String resultAttributes = null;

	/**
	 * Stored separately from result_code under its own localizable_code key.
	 */
	@SerializedName("localizable_code")
	private String localizableCode = null;

	public String getResultState() {
		return resultState;
	}

	public void setResultState(String resultState) {
		this.resultState = resultState;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultAttributes() {
		return resultAttributes;
	}

	public void setResultAttributes(String resultAttributes) {
		this.resultAttributes = resultAttributes;
	}

	public String getLocalizableCode() {
		return localizableCode;
	}

	public void setLocalizableCode(String localizableCode) {
		this.localizableCode = localizableCode;
	}

	/**
	 * Lists all five fields in declaration order, with an unset one shown as null.
	 */
	@Override
	public String toString() {
		return "GlobalResultResponse1 {resultState=" + resultState + ", resultMessage=" + resultMessage + ", resultCode=" + resultCode + ", resultAttributes=" + resultAttributes + ", localizableCode=" + localizableCode + "}";
	}
}
