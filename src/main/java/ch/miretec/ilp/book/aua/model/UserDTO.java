/*
 * Holds one user as carried in a UserDetailResponse: profile fields as strings, the creation time
 * as a ThreeTen backport OffsetDateTime, and lists of IdentityDTO and PropertyDTO. All fields
 * start as null and are set only through the setters or by Gson from the snake_case key on each
 * field. The list setters store the given list itself, so later changes to that list, or to a list
 * taken from a getter, show in this object.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

import org.threeten.bp.OffsetDateTime;

/**
 * A user with identities and properties.
 */
@ApiModel(description = "A user with identities and properties.")
public class UserDTO {
	/**
	 * The same "subject" key also appears in UserGetRequest, UserSetPropertyRequest,
	 * UserLinkRequest and several detail responses.
	 */
	@SerializedName("subject")
	private String subject = null;

	@SerializedName("email")
	private String email = null;

	@SerializedName("given_name")
	private String givenName = null;

	@SerializedName("family_name")
	private String familyName = null;

	@SerializedName("gender")
	private String gender = null;

	@SerializedName("picture")
	private String picture = null;

	@SerializedName("locale")
	private String locale = null;

	/**
	 * Typed as org.threeten.bp.OffsetDateTime rather than String, unlike every other scalar field
	 * here.
	 */
	@SerializedName("created_at")
	private OffsetDateTime createdAt = null;

	/**
	 * Null, not an empty list, when the JSON has no "identities" key, so callers must check for
	 * null before iterating.
	 */
	@SerializedName("identities")
	private List<IdentityDTO> identities = null;

	@SerializedName("properties")
	private List<PropertyDTO> properties = null;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public OffsetDateTime getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(OffsetDateTime createdAt) {
		this.createdAt = createdAt;
	}

	public List<IdentityDTO> getIdentities() {
		return identities;
	}

	public void setIdentities(List<IdentityDTO> identities) {
		this.identities = identities;
	}

	public List<PropertyDTO> getProperties() {
		return properties;
	}

	public void setProperties(List<PropertyDTO> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		// Each list prints through its own toString, so every entry appears in its "IdentityDTO
		// {...}" or "PropertyDTO {...}" form.
		return "UserDTO {subject=" + subject + ", email=" + email + ", givenName=" + givenName + ", familyName=" + familyName + ", gender=" + gender + ", picture=" + picture + ", locale=" + locale + ", createdAt=" + createdAt + ", identities=" + identities + ", properties=" + properties + "}";
	}
}
