/*
 * Describes a request to link a permission to a DTO, carrying the DTO's id, a role name and a
 * PermissionDTO, each bound to a snake_case JSON key for Gson. Fields start null and are filled by
 * chainable fluent methods or by setters. Role and permission are marked required only in the API
 * annotations; the class itself accepts null for them. equals and hashCode cover all three fields,
 * and toString lists them with nested text indented.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Attach Permission to a resource
 **/
public class AttachPermissionDTO {

	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("role")
	private String role = null;

	@SerializedName("permission")
	private PermissionDTO permission = null;

	public AttachPermissionDTO dtoId(String dtoId) {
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

	public AttachPermissionDTO role(String role) {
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

	public AttachPermissionDTO permission(PermissionDTO permission) {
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
		AttachPermissionDTO attachPermissionDTO = (AttachPermissionDTO) o;
		// Equal only when id, role and permission all match by Objects.equals, which treats two
		// nulls as equal. The permission comparison rests on PermissionDTO's own equals.
		return Objects.equals(this.dtoId, attachPermissionDTO.dtoId) &&
				Objects.equals(this.role, attachPermissionDTO.role) &&
				Objects.equals(this.permission, attachPermissionDTO.permission);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dtoId, role, permission);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class AttachPermissionDTO {\n");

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
		// Shifts every line after the first by four spaces, so a multi-line PermissionDTO string
		// nests under its label. A null value yields the text null.
		return o.toString().replace("\n", "\n    ");
	}
}
