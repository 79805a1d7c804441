/*
 * Holds one identity record as a plain bean that Gson maps to and from JSON, using the snake_case
 * key named on each field. It has no logic beyond its getters, setters and a readable toString.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * An identity of the user at an identity provider.
 */
@ApiModel(description = "An identity of the user at an identity provider.")
public class IdentityDTO {
	/**
	 * Every field starts as null. With a default Gson instance, such as the one ApiClient builds,
	 * null fields are left out when the object is written as JSON.
	 */
	@SerializedName("email")
	private String email = null;

	@SerializedName("external_id")
	private String externalId = null;

	@SerializedName("identity_provider_identifier")
	private String identityProviderIdentifier = null;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getIdentityProviderIdentifier() {
		return identityProviderIdentifier;
	}

	public void setIdentityProviderIdentifier(String identityProviderIdentifier) {
		this.identityProviderIdentifier = identityProviderIdentifier;
	}

	@Override
	public String toString() {
		return "IdentityDTO {email=" + email + ", externalId=" + externalId + ", identityProviderIdentifier=" + identityProviderIdentifier + "}";
	}
}
