/*
 * Pairs the result of one delete attempt with the delete item it belongs to, under the JSON keys
 * detail_result_response and license_override_delete_dto. Both parts are marked required in the
 * API metadata, yet both start null and nothing here checks them. The fluent methods return this
 * for chaining, and the setters assign the same two fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseOverrideDeleteDetail1   {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * Holds the reference that was passed in, not a copy, so later changes to that item show through
   * this detail and affect its equals and hashCode.
   */
  @SerializedName("license_override_delete_dto")
  private LicenseOverrideDeleteDTO1 licenseOverrideDeleteDto = null;

  public LicenseOverrideDeleteDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public LicenseOverrideDeleteDetail1 licenseOverrideDeleteDto(LicenseOverrideDeleteDTO1 licenseOverrideDeleteDto) {
    this.licenseOverrideDeleteDto = licenseOverrideDeleteDto;
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public LicenseOverrideDeleteDTO1 getLicenseOverrideDeleteDto() {
    return licenseOverrideDeleteDto;
  }

  public void setLicenseOverrideDeleteDto(LicenseOverrideDeleteDTO1 licenseOverrideDeleteDto) {
    this.licenseOverrideDeleteDto = licenseOverrideDeleteDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideDeleteDetail1 licenseOverrideDeleteDetail1 = (LicenseOverrideDeleteDetail1) o;
    // The result is compared through its own equals, and the delete item through
    // LicenseOverrideDeleteDTO1.equals, which checks both the id and the code; nulls on both sides
    // count as equal.
    return Objects.equals(this.detailResultResponse, licenseOverrideDeleteDetail1.detailResultResponse) &&
        Objects.equals(this.licenseOverrideDeleteDto, licenseOverrideDeleteDetail1.licenseOverrideDeleteDto);
  }

  @Override
  public int hashCode() {
    // Combines the hashes of the two nested objects, matching the fields equals compares.
    return Objects.hash(detailResultResponse, licenseOverrideDeleteDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideDeleteDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    // Nested objects print their own multi-line text, which toIndentedString shifts four spaces so
    // it lines up under the field name.
    sb.append("    licenseOverrideDeleteDto: ").append(toIndentedString(licenseOverrideDeleteDto)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null prints as null; for other values, each newline in their text is followed by four
    // spaces.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
