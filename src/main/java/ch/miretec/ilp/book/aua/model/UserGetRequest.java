/*
 * Carries just the subject of the user to fetch, sent under the JSON key "subject". An unset
 * subject stays null.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * The user asked for.
 */
@ApiModel(description = "The user asked for.")
public class UserGetRequest {
	@SerializedName("subject")
	private String subject = null;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String toString() {
		return "UserGetRequest {subject=" + subject + "}";
	}
}
