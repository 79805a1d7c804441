/*
 * Carries a link request: the subject, two id tokens under "from_token" and "to_token", and a
 * migrate flag. All four fields start null, and with a default Gson any field left unset is left
 * out of the JSON.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Links the identity of one id token to the user of another.
 */
@ApiModel(description = "Links the identity of one id token to the user of another.")
public class UserLinkRequest {
	@SerializedName("subject")
	private String subject = null;

	@SerializedName("from_token")
	private String fromToken = null;

	@SerializedName("to_token")
	private String toToken = null;

	/**
	 * A Boolean object rather than a boolean, so it has three states: true, false, or null when
	 * never set. Unboxing getMigrate() into a boolean throws NullPointerException when it is null.
	 */
	@SerializedName("migrate")
	private Boolean migrate = null;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFromToken() {
		return fromToken;
	}

	public void setFromToken(String fromToken) {
		this.fromToken = fromToken;
	}

	public String getToToken() {
		return toToken;
	}

	public void setToToken(String toToken) {
		this.toToken = toToken;
	}

	public Boolean getMigrate() {
		return migrate;
	}

	public void setMigrate(Boolean migrate) {
		this.migrate = migrate;
	}

	@Override
	public String toString() {
		return "UserLinkRequest {subject=" + subject + ", fromToken=" + fromToken + ", toToken=" + toToken + ", migrate=" + migrate + "}";
	}
}
