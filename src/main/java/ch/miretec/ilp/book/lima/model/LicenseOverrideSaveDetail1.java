/*
 * Pairs a DetailResultResponse1 with a LicenseOverrideSaveDTO1 under the JSON keys
 * "detail_result_response" and "license_override_save_dto". LicenseOverrideSaveResponse1 in this
 * package keeps a list of these. Both fields are set through fluent methods or setters. equals,
 * hashCode and toString each work on both fields, and they delegate to the nested objects' own
 * equals, hashCode and toString.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * LicenseOverrideSaveDetail1
 */

public class LicenseOverrideSaveDetail1 {
  /**
   * Null until assigned. The API annotation marks it as required, but this class performs no check
   * of its own.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("license_override_save_dto")
  private LicenseOverrideSaveDTO1 licenseOverrideSaveDto = null;

  /**
   * Returns this instance after writing the field, so both members can be set in one chained
   * expression.
   */
  public LicenseOverrideSaveDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

   /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public LicenseOverrideSaveDetail1 licenseOverrideSaveDto(LicenseOverrideSaveDTO1 licenseOverrideSaveDto) {
    this.licenseOverrideSaveDto = licenseOverrideSaveDto;
    return this;
  }

   /**
   * Get licenseOverrideSaveDto
   * @return licenseOverrideSaveDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseOverrideSaveDTO1 getLicenseOverrideSaveDto() {
    return licenseOverrideSaveDto;
  }

  public void setLicenseOverrideSaveDto(LicenseOverrideSaveDTO1 licenseOverrideSaveDto) {
    this.licenseOverrideSaveDto = licenseOverrideSaveDto;
  }


  /**
   * Equality depends on the nested types' own equals. For the save DTO, that means its dtoId and
   * its override object must both match as well.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideSaveDetail1 licenseOverrideSaveDetail1 = (LicenseOverrideSaveDetail1) o;
    return Objects.equals(this.detailResultResponse, licenseOverrideSaveDetail1.detailResultResponse) &&
        Objects.equals(this.licenseOverrideSaveDto, licenseOverrideSaveDetail1.licenseOverrideSaveDto);
  }

  @Override
  public int hashCode() {
    // Combines the nested objects' hash codes, which keeps it consistent with equals as long as
    // those types keep their own equals and hashCode consistent.
    return Objects.hash(detailResultResponse, licenseOverrideSaveDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideSaveDetail1 {\n");
    
    // The nested toString output gets four more spaces on each continuation line. The save DTO's
    // fields therefore print eight spaces deep here, and its closing brace prints four spaces
    // deep.
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    licenseOverrideSaveDto: ").append(toIndentedString(licenseOverrideSaveDto)).append("\n");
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
    // Any newline inside the nested text, including ones from deeper levels, gains four spaces, so
    // indentation grows by four per level of nesting.
    return o.toString().replace("\n", "\n    ");
  }

}
