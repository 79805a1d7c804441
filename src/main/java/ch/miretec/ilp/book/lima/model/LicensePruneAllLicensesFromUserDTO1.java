/*
 * Carries one item of a prune-all-from-user request: a correlation id and the user's subject,
 * which Gson maps to the keys dto_id and subject. Values go in through chaining methods that
 * return this or through void setters, and none of them checks the values. equals, hashCode and
 * toString all use both fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DTO for pruning license usage with given device, from user, for license
 */
@ApiModel(description = "DTO for pruning license usage with given device, from user, for license")

public class LicensePruneAllLicensesFromUserDTO1 {
  /**
   * Used only for correlation; no logic here reads it beyond equals, hashCode and toString.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Marked required in the Swagger annotation, yet the setter and the chaining method both accept
   * and keep null.
   */
  @SerializedName("subject")
  private String subject = null;

  public LicensePruneAllLicensesFromUserDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier for correlation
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

  public LicensePruneAllLicensesFromUserDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

  /**
   * User UUID: subject for license
   *
   * @return subject
   */
  @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneAllLicensesFromUserDTO1 licensePruneAllLicensesFromUserDTO = (LicensePruneAllLicensesFromUserDTO1) o;
    // Both fields take part, so two items for the same subject but with dtoIds "a" and "b" are
    // unequal, and deduplicating by equals keeps both.
    return Objects.equals(this.dtoId, licensePruneAllLicensesFromUserDTO.dtoId) &&
        Objects.equals(this.subject, licensePruneAllLicensesFromUserDTO.subject);
  }

  @Override
  public int hashCode() {
    // Matches the fields in equals, so equal items share a hash code.
    return Objects.hash(dtoId, subject);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneAllLicensesFromUserDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // A null field prints as the text null, and any line breaks inside a value get four extra
    // spaces.
    return o.toString().replace("\n", "\n    ");
  }
}
