/*
 * Request object for a license lookup by user, made of a correlation id and a subject string that
 * Gson maps to the JSON keys dto_id and subject. It is built with chaining methods or setters. It
 * is compared, hashed and printed by value over both fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/** Request object for license get for user */
@ApiModel(description = "Request object for license get for user")
public class LicenseGetForUserDTO1 {
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Documented as required, but the annotation only feeds API documentation. Nothing here rejects
   * null, and a missing JSON key leaves the field null.
   */
  @SerializedName("subject")
  private String subject = null;

  public LicenseGetForUserDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier to correlate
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

  /**
   * Returns this so the subject and the id can be set in one chain.
   */
  public LicenseGetForUserDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

  /**
   * UUID of user
   *
   * @return subject
   */
  @ApiModelProperty(
      example = "BPSGP-jxJ7W-fX9oL-8OV4W",
      required = true,
      value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * Two requests are equal only when they are of the same class and both dtoId and subject match,
   * with null matching null.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseGetForUserDTO1 licenseGetForUserDto = (LicenseGetForUserDTO1) o;
    return Objects.equals(this.dtoId, licenseGetForUserDto.dtoId)
        && Objects.equals(this.subject, licenseGetForUserDto.subject);
  }

  /**
   * Combines the same two fields that equals compares.
   */
  @Override
  public int hashCode() {
    return Objects.hash(dtoId, subject);
  }

  /**
   * Strings print unquoted, so a null field and a field holding the text null look the same in
   * this output.
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseGetForUserDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Only multi-line values are changed; a single-line string such as the subject is returned as
    // is.
    return o.toString().replace("\n", "\n    ");
  }
}
