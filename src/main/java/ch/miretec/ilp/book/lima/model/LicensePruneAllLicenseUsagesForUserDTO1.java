/*
 * Identifies the user whose license usages are to be pruned, as a JSON object with a correlation
 * string under "dto_id" and the user's identifier under "subject". Its two fields are written
 * through fluent methods or setters, and equals, hashCode and toString all cover both of them.
 * LicensePruneAllLicenseUsagesForUserRequest1 batches these objects, and
 * LicensePruneAllLicenseUsagesForUserDetail1 pairs each one with a per-item result.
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
public class LicensePruneAllLicenseUsagesForUserDTO1 {
  /**
   * Null until set. It is not marked required, so a request may leave it out.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Marked required in the API annotation only. The setter and the fluent method both accept null,
   * and the class itself raises no error.
   */
  @SerializedName("subject")
  private String subject = null;

  public LicensePruneAllLicenseUsagesForUserDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  /**
   * Returns this instance so that dtoId and subject can be set in one chained expression.
   */
  public LicensePruneAllLicenseUsagesForUserDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

   /**
   * UUID of user
   * @return subject
  **/
  @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneAllLicenseUsagesForUserDTO1 licensePruneAllLicenseUsagesForUserDTO1 = (LicensePruneAllLicenseUsagesForUserDTO1) o;
    // Both the id and the subject must match for two objects to be equal, and two nulls in the
    // same field count as a match.
    return Objects.equals(this.dtoId, licensePruneAllLicenseUsagesForUserDTO1.dtoId) &&
        Objects.equals(this.subject, licensePruneAllLicenseUsagesForUserDTO1.subject);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields equals compares, which keeps the two methods consistent.
    return Objects.hash(dtoId, subject);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneAllLicenseUsagesForUserDTO1 {\n");
    
    // Each field prints on its own line, and a null field prints as the word "null".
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
