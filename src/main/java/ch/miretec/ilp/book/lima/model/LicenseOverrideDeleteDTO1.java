/*
 * Names one license whose override should be removed, together with a correlation id, bound to the
 * JSON keys dto_id and license_code. Both fields are plain strings that start null. They are
 * written either by chainable fluent methods or by void setters, and equality, hashing and the
 * text form use both.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseOverrideDeleteDTO1   {
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Required only in the API metadata. A null code is stored and serialised like any other value,
   * and no format check is made.
   */
  @SerializedName("license_code")
  private String licenseCode = null;

  public LicenseOverrideDeleteDTO1 dtoId(String dtoId) {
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

  public LicenseOverrideDeleteDTO1 licenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
    return this;
  }

   /**
   * Code of license which the override should be deleted.
   * @return licenseCode
  **/
  @ApiModelProperty(example = "kat1-gtta-zz95-qe49-nqh6", required = true, value = "Code of license which the override should be deleted.")
  public String getLicenseCode() {
    return licenseCode;
  }

  public void setLicenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideDeleteDTO1 licenseOverrideDeleteDTO1 = (LicenseOverrideDeleteDTO1) o;
    // Two items match only when both the id and the code match under Objects.equals; two nulls
    // count as equal.
    return Objects.equals(this.dtoId, licenseOverrideDeleteDTO1.dtoId) &&
        Objects.equals(this.licenseCode, licenseOverrideDeleteDTO1.licenseCode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dtoId, licenseCode);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideDeleteDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null prints as the literal null; any other value has four spaces inserted after each newline
    // in its text.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
