/*
 * Holds the reply to a license order save: one overall result plus an optional list of per-item
 * details, each bound to a snake_case JSON key by its Gson annotation. Callers fill it either
 * through the fluent methods, which return the same instance for chaining, or through the plain
 * setters; both write the same two fields. Equality, hashing and the text form are all derived
 * from just these two fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOrderSaveResponse1   {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts null rather than empty, so the getter returns null until a list is set or an item is
   * added.
   */
  @SerializedName("license_order_save_details")
  private List<LicenseOrderSaveDetail1> licenseOrderSaveDetails = null;

  public LicenseOrderSaveResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public LicenseOrderSaveResponse1 licenseOrderSaveDetails(List<LicenseOrderSaveDetail1> licenseOrderSaveDetails) {
    this.licenseOrderSaveDetails = licenseOrderSaveDetails;
    return this;
  }

  public LicenseOrderSaveResponse1 addLicenseOrderSaveDetailsItem(LicenseOrderSaveDetail1 licenseOrderSaveDetailsItem) {
    // The list is created lazily on the first add, so the first call on a fresh object yields a
    // one-element list instead of failing on null. When a list was passed in earlier, items are
    // appended to that same list object.
    if (this.licenseOrderSaveDetails == null) {
      this.licenseOrderSaveDetails = new ArrayList<LicenseOrderSaveDetail1>();
    }
    this.licenseOrderSaveDetails.add(licenseOrderSaveDetailsItem);
    return this;
  }

  @ApiModelProperty(value = "")
  public List<LicenseOrderSaveDetail1> getLicenseOrderSaveDetails() {
    return licenseOrderSaveDetails;
  }

  public void setLicenseOrderSaveDetails(List<LicenseOrderSaveDetail1> licenseOrderSaveDetails) {
    this.licenseOrderSaveDetails = licenseOrderSaveDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderSaveResponse1 licenseOrderSaveResponse1 = (LicenseOrderSaveResponse1) o;
    // Two replies match when both fields match under Objects.equals, which treats two nulls as
    // equal and compares lists element by element in order.
    return Objects.equals(this.globalResponse, licenseOrderSaveResponse1.globalResponse) &&
        Objects.equals(this.licenseOrderSaveDetails, licenseOrderSaveResponse1.licenseOrderSaveDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, licenseOrderSaveDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderSaveResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    licenseOrderSaveDetails: ").append(toIndentedString(licenseOrderSaveDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null becomes the literal text null. Otherwise every newline gets four spaces after it, so a
    // nested value printing as a, newline, b ends up as a, newline, four spaces, b.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
