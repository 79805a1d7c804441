/*
 * OAuth2 token reply that Gson fills in, with getters only. expires_in is an Integer, so a reply
 * without it gives null rather than 0.
 */
package ch.miretec.ilp.book.oauth2.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * The OAuth2 token reply.
 */
@ApiModel(description = "OAuth2 token response")
public class GenerateTokenResponse1 {
	@SerializedName("access_token")
	private String accessToken = null;

	@SerializedName("token_type")
	private String tokenType = null;

	@SerializedName("expires_in")
	private Integer expiresIn = null;

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public Integer getExpiresIn() {
		return expiresIn;
	}
}
