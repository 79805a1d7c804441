/*
 * Models the result of a license-override save as two parts. "global_response" holds one
 * GlobalResultResponse1, and "license_override_save_details" holds a list of
 * LicenseOverrideSaveDetail1 items. The detail list starts out null and is created only when the
 * first item is appended. A null list and an empty list therefore give different equals, hashCode
 * and toString results. All setters and fluent methods store the values they are given directly.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * LicenseOverrideSaveResponse1
 */

public class LicenseOverrideSaveResponse1 {
  /**
   * Null until assigned. The API annotation marks it as required, but this class never checks for
   * it.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Unlike the request's list, this one starts as null, and the getter returns null until
   * something is set or added.
   */
  @SerializedName("license_override_save_details")
  private List<LicenseOverrideSaveDetail1> licenseOverrideSaveDetails = null;

  public LicenseOverrideSaveResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

   /**
   * Get globalResponse
   * @return globalResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  /**
   * Keeps the caller's list itself, so later changes to that list show through in this response.
   */
  public LicenseOverrideSaveResponse1 licenseOverrideSaveDetails(List<LicenseOverrideSaveDetail1> licenseOverrideSaveDetails) {
    this.licenseOverrideSaveDetails = licenseOverrideSaveDetails;
    return this;
  }

  /**
   * Creates an ArrayList on the first append when the field is still null. Calls after that add to
   * the existing list, in call order.
   */
  public LicenseOverrideSaveResponse1 addLicenseOverrideSaveDetailsItem(LicenseOverrideSaveDetail1 licenseOverrideSaveDetailsItem) {
    if (this.licenseOverrideSaveDetails == null) {
      this.licenseOverrideSaveDetails = new ArrayList<LicenseOverrideSaveDetail1>();
    }
    this.licenseOverrideSaveDetails.add(licenseOverrideSaveDetailsItem);
    return this;
  }

   /**
   * Get licenseOverrideSaveDetails
   * @return licenseOverrideSaveDetails
  **/
  @ApiModelProperty(value = "")
  public List<LicenseOverrideSaveDetail1> getLicenseOverrideSaveDetails() {
    // May return null. Callers that iterate the result need to handle that case.
    return licenseOverrideSaveDetails;
  }

  public void setLicenseOverrideSaveDetails(List<LicenseOverrideSaveDetail1> licenseOverrideSaveDetails) {
    this.licenseOverrideSaveDetails = licenseOverrideSaveDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideSaveResponse1 licenseOverrideSaveResponse1 = (LicenseOverrideSaveResponse1) o;
    // A null detail list and an empty one are not equal here, since Objects.equals(null,
    // emptyList) is false. Building one response with the setter and another with add can
    // therefore make them differ.
    return Objects.equals(this.globalResponse, licenseOverrideSaveResponse1.globalResponse) &&
        Objects.equals(this.licenseOverrideSaveDetails, licenseOverrideSaveResponse1.licenseOverrideSaveDetails);
  }

  @Override
  public int hashCode() {
    // Consistent with equals. A null list contributes 0 to the hash, while an empty ArrayList
    // contributes 1.
    return Objects.hash(globalResponse, licenseOverrideSaveDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideSaveResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // A null list prints as "null", and an empty one prints as "[]".
    sb.append("    licenseOverrideSaveDetails: ").append(toIndentedString(licenseOverrideSaveDetails)).append("\n");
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
