/*
 * Wraps the reply to setting properties: the overall result in globalResponse and a list of
 * SetUserPropertiesDetailResponse, with one subject and result per user.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Reply to setting properties.
 */
@ApiModel(description = "Reply to setting properties.")
public class UserSetPropertiesResponse {
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	/**
	 * Null, not an empty list, when the key "user_set_property_detail_response" is missing. The
	 * setter stores the caller's list itself, so later changes to that list show here.
	 */
	@SerializedName("user_set_property_detail_response")
	private List<SetUserPropertiesDetailResponse> userSetPropertyDetailResponse = null;

	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	public List<SetUserPropertiesDetailResponse> getUserSetPropertyDetailResponse() {
		return userSetPropertyDetailResponse;
	}

	public void setUserSetPropertyDetailResponse(List<SetUserPropertiesDetailResponse> userSetPropertyDetailResponse) {
		this.userSetPropertyDetailResponse = userSetPropertyDetailResponse;
	}

	@Override
	public String toString() {
		return "UserSetPropertiesResponse {globalResponse=" + globalResponse + ", userSetPropertyDetailResponse=" + userSetPropertyDetailResponse + "}";
	}
}
