/*
 * Wraps a reply that carries only the overall result under "global_response", with no per-user
 * details. If that key is absent, the field stays null.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Reply that carries only the overall result.
 */
@ApiModel(description = "Reply that carries only the overall result.")
public class UserSetGlobalResponse {
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	@Override
	public String toString() {
		// Prints the nested result through its own toString, or "null" when it is unset.
		return "UserSetGlobalResponse {globalResponse=" + globalResponse + "}";
	}
}
