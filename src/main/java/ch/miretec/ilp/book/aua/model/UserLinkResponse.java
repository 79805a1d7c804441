/*
 * Wraps the reply to linking identities: the overall result in globalResponse and a list of
 * UserLinkDetailResponse, with one subject and result per entry.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Reply to linking identities.
 */
@ApiModel(description = "Reply to linking identities.")
public class UserLinkResponse {
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	/**
	 * Null rather than empty when the reply has no "user_link_detail_response" key, so check it
	 * before iterating.
	 */
	@SerializedName("user_link_detail_response")
	private List<UserLinkDetailResponse> userLinkDetailResponse = null;

	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	public List<UserLinkDetailResponse> getUserLinkDetailResponse() {
		return userLinkDetailResponse;
	}

	public void setUserLinkDetailResponse(List<UserLinkDetailResponse> userLinkDetailResponse) {
		this.userLinkDetailResponse = userLinkDetailResponse;
	}

	@Override
	public String toString() {
		// The list prints through List.toString, each entry in its "UserLinkDetailResponse {...}"
		// form.
		return "UserLinkResponse {globalResponse=" + globalResponse + ", userLinkDetailResponse=" + userLinkDetailResponse + "}";
	}
}
