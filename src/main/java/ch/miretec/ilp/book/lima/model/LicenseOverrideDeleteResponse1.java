/*
 * Holds the reply to a batch of override deletions: one overall result plus an optional list of
 * per-item details, each pairing a result with its delete item. The fields map to snake_case JSON
 * keys through Gson annotations, and both start null. Callers fill them through the chainable
 * fluent methods or the void setters. Equality, hashing and toString use exactly these two fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOverrideDeleteResponse1   {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts null rather than empty, so the getter returns null when no details were set or added.
   */
  @SerializedName("license_override_delete_details")
  private List<LicenseOverrideDeleteDetail1> licenseOverrideDeleteDetails = null;

  public LicenseOverrideDeleteResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  public LicenseOverrideDeleteResponse1 licenseOverrideDeleteDetails(List<LicenseOverrideDeleteDetail1> licenseOverrideDeleteDetails) {
    this.licenseOverrideDeleteDetails = licenseOverrideDeleteDetails;
    return this;
  }

  public LicenseOverrideDeleteResponse1 addLicenseOverrideDeleteDetailsItem(LicenseOverrideDeleteDetail1 licenseOverrideDeleteDetailsItem) {
    // Creates the list on the first add, so a fresh reply gains a one-element list instead of
    // failing on null. A list passed in earlier keeps receiving items, and must therefore support
    // add.
    if (this.licenseOverrideDeleteDetails == null) {
      this.licenseOverrideDeleteDetails = new ArrayList<LicenseOverrideDeleteDetail1>();
    }
    this.licenseOverrideDeleteDetails.add(licenseOverrideDeleteDetailsItem);
    return this;
  }

  @ApiModelProperty(value = "")
  public List<LicenseOverrideDeleteDetail1> getLicenseOverrideDeleteDetails() {
    return licenseOverrideDeleteDetails;
  }

  public void setLicenseOverrideDeleteDetails(List<LicenseOverrideDeleteDetail1> licenseOverrideDeleteDetails) {
    this.licenseOverrideDeleteDetails = licenseOverrideDeleteDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideDeleteResponse1 licenseOverrideDeleteResponse1 = (LicenseOverrideDeleteResponse1) o;
    // Both fields must match under Objects.equals. The detail lists must hold equal details in the
    // same order.
    return Objects.equals(this.globalResponse, licenseOverrideDeleteResponse1.globalResponse) &&
        Objects.equals(this.licenseOverrideDeleteDetails, licenseOverrideDeleteResponse1.licenseOverrideDeleteDetails);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal replies share a hash.
    return Objects.hash(globalResponse, licenseOverrideDeleteDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideDeleteResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    licenseOverrideDeleteDetails: ").append(toIndentedString(licenseOverrideDeleteDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null gives the literal null. Otherwise each newline is followed by four spaces, so a nested
    // detail printing as a, newline, b becomes a, newline, four spaces, b.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
