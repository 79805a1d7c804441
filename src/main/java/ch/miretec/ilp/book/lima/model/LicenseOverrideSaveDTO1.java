/*
 * Holds one item of a license-override save as a bean that Gson maps to JSON. It carries a
 * correlation string under "dto_id" and a nested LicenseOverrideDTO1 under "license_override_dto".
 * The fluent methods and the setters write the same two fields. equals and hashCode both cover
 * both fields, and toString indents the nested object's text beneath its label.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * LicenseOverrideSaveDTO1
 */

public class LicenseOverrideSaveDTO1 {
  /**
   * Starts as null and stays null until a setter, a fluent method or Gson fills it.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("license_override_dto")
  private LicenseOverrideDTO1 licenseOverrideDto = null;

  /**
   * Writes the field and returns this same instance so calls can be chained, e.g. new
   * LicenseOverrideSaveDTO1().dtoId("1o38id").licenseOverrideDto(x) gives one object with both
   * fields set.
   */
  public LicenseOverrideSaveDTO1 dtoId(String dtoId) {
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

  public LicenseOverrideSaveDTO1 licenseOverrideDto(LicenseOverrideDTO1 licenseOverrideDto) {
    this.licenseOverrideDto = licenseOverrideDto;
    return this;
  }

   /**
   * Get licenseOverrideDto
   * @return licenseOverrideDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseOverrideDTO1 getLicenseOverrideDto() {
    return licenseOverrideDto;
  }

  public void setLicenseOverrideDto(LicenseOverrideDTO1 licenseOverrideDto) {
    this.licenseOverrideDto = licenseOverrideDto;
  }


  /**
   * Two instances are equal only when both fields match under Objects.equals, where two nulls
   * count as a match. The getClass comparison means an instance of a subclass never equals one of
   * this class.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideSaveDTO1 licenseOverrideSaveDTO1 = (LicenseOverrideSaveDTO1) o;
    return Objects.equals(this.dtoId, licenseOverrideSaveDTO1.dtoId) &&
        Objects.equals(this.licenseOverrideDto, licenseOverrideSaveDTO1.licenseOverrideDto);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so objects that are equal always give the same
    // hash code.
    return Objects.hash(dtoId, licenseOverrideDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideSaveDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    licenseOverrideDto: ").append(toIndentedString(licenseOverrideDto)).append("\n");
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
    // Indents every line after the first by four spaces, so nested text "class A {\n    x: 1\n}"
    // becomes "class A {\n        x: 1\n    }" and lines up under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
