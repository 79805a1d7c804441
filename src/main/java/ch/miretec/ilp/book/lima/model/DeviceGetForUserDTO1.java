package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DTO to get devices of a user.
 */
public class DeviceGetForUserDTO1 {
	/**
	 * DeviceGetForUserDetail1 carries this same DTO type, so dto_id lets a response detail be
	 * matched to its request entry.
	 */
	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("subject")
	private String subject = null;


	/**
	 * The id is stored as given, with no check for uniqueness or format.
	 */
	public DeviceGetForUserDTO1 dtoId(String dtoId) {
		this.dtoId = dtoId;
		return this;
	}

	/**
	 * Id of dto to correlate request with response dto.
	 *
	 * @return dtoId
	 */
	@ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
	public String getDtoId() {
		return dtoId;
	}

	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	public DeviceGetForUserDTO1 subject(String subject) {
		this.subject = subject;
		return this;
	}

	/**
	 * UUID of user. String can be empty.
	 *
	 * @return subject
	 */
	@ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user. Can be empty string.")
	public String getSubject() {
		return subject;
	}

	/**
	 * An empty string is an allowed value for the subject, and it is not turned into null.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}


	/**
	 * Both fields are compared null-safely, and hashCode hashes the same two fields.
	 */
	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DeviceGetForUserDTO1 companion = (DeviceGetForUserDTO1) o;
		return Objects.equals(this.dtoId, companion.dtoId) &&
				Objects.equals(this.subject, companion.subject);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dtoId, subject);
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DeviceGetForUserDTO1 {\n");
		
		sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
		sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(java.lang.Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}

}
