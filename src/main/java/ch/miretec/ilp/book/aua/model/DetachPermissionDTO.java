/*
 * Describes a request to unlink a permission from a DTO, using the same three fields as
 * AttachPermissionDTO: DTO id, role name and PermissionDTO, each bound to a snake_case JSON key
 * for Gson. Fields start null and are set by chainable fluent methods or by setters. Role and
 * permission are marked required only in the API annotations. equals, hashCode and toString cover
 * all three fields.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Detach Permission from a resource
 **/
public class DetachPermissionDTO {

	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("role")
	private String role = null;

	@SerializedName("permission")
	private PermissionDTO permission = null;

	public DetachPermissionDTO dtoId(String dtoId) {
		this.dtoId = dtoId;
		return this;
	}


	/**
	 * ID of the DTO to link the permission.
	 * @return dtoId
	 **/
	@ApiModelProperty(example = "84svder", value = "")
	public String getDtoId() {
		return dtoId;
	}

	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	public DetachPermissionDTO role(String role) {
		this.role = role;
		return this;
	}


	/**
	 * Get role
	 * @return role
	 **/
	@ApiModelProperty(example = "IA_ADMIN", required = true, value = "")
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public DetachPermissionDTO permission(PermissionDTO permission) {
		this.permission = permission;
		return this;
	}


	/**
	 * Get permission
	 * @return permission
	 **/
	@ApiModelProperty(required = true, value = "")
	public PermissionDTO getPermission() {
		return permission;
	}

	public void setPermission(PermissionDTO permission) {
		this.permission = permission;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DetachPermissionDTO detachPermissionDTO = (DetachPermissionDTO) o;
		// All three fields must match by Objects.equals, so a null role matches only another null
		// role. Permission equality rests on PermissionDTO's equals.
		return Objects.equals(this.dtoId, detachPermissionDTO.dtoId) &&
				Objects.equals(this.role, detachPermissionDTO.role) &&
				Objects.equals(this.permission, detachPermissionDTO.permission);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects always produce the
		// same hash.
		return Objects.hash(dtoId, role, permission);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class DetachPermissionDTO {\n");

		sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
		sb.append("    role: ").append(toIndentedString(role)).append("\n");
		sb.append("    permission: ").append(toIndentedString(permission)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(Object o) {
		if (o == null) {
			return "null";
		}
		// Adds four spaces after each newline so nested lines sit under their label. A null value
		// prints as the word null.
		return o.toString().replace("\n", "\n    ");
	}
}
