/*
 * Carries one user object as the body of an update request, under the JSON key user_dto.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * The user to update.
 */
@ApiModel(description = "The user to update.")
public class UsersUpdateRequest1 {
	@SerializedName("user_dto")
	private UserDTO1 userDto = null;

	public UserDTO1 getUserDto() {
		return userDto;
	}

	public void setUserDto(UserDTO1 userDto) {
		this.userDto = userDto;
	}

	@Override
	public String toString() {
		// String concatenation prints a null userDto as the text null.
		return "UsersUpdateRequest1 {userDto=" + userDto + "}";
	}
}
