/*
 * Holds three strings, a correlation id, a subject and an order system identifier, each mapped to
 * a snake_case JSON key through Gson's SerializedName. Fields are filled by plain setters or by
 * fluent methods that assign and return this, so calls chain, e.g. new
 * LicenseOrderGetForUserDTO1().dtoId("a").subject(""). equals, hashCode and toString all read the
 * same three fields, so a field added later has to be added to all three to keep them consistent.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseOrderGetForUserDTO1   {
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("subject")
  private String subject = null;

  @SerializedName("order_system_identifier")
  private String orderSystemIdentifier = null;

  public LicenseOrderGetForUserDTO1 dtoId(String dtoId) {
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

  public LicenseOrderGetForUserDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

   /**
   * UUID of user. Can be empty string.
   * @return subject
  **/
  @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user. Can be empty string.")
  public String getSubject() {
    // The annotation marks the subject as required and allows an empty string, but nothing here
    // rejects null or empty, so the value comes back exactly as stored.
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public LicenseOrderGetForUserDTO1 orderSystemIdentifier(String orderSystemIdentifier) {
    this.orderSystemIdentifier = orderSystemIdentifier;
    return this;
  }

   /**
   * Unique order system ID
   * @return orderSystemIdentifier
  **/
  @ApiModelProperty(example = "OS-ID-3975_2", required = true, value = "Unique order system ID")
  public String getOrderSystemIdentifier() {
    return orderSystemIdentifier;
  }

  public void setOrderSystemIdentifier(String orderSystemIdentifier) {
    this.orderSystemIdentifier = orderSystemIdentifier;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderGetForUserDTO1 licenseOrderGetForUserDTO1 = (LicenseOrderGetForUserDTO1) o;
    // Compares all three fields with Objects.equals, so a null in the same field on both sides
    // counts as equal; getClass keeps subclasses from ever matching.
    return Objects.equals(this.dtoId, licenseOrderGetForUserDTO1.dtoId) &&
        Objects.equals(this.subject, licenseOrderGetForUserDTO1.subject) &&
        Objects.equals(this.orderSystemIdentifier, licenseOrderGetForUserDTO1.orderSystemIdentifier);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal objects always get equal hash codes.
    return Objects.hash(dtoId, subject, orderSystemIdentifier);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderGetForUserDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    orderSystemIdentifier: ").append(toIndentedString(orderSystemIdentifier)).append("\n");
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
    // Re-indents continuation lines of a nested value so they line up under its label; e.g. "a\nb"
    // becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
