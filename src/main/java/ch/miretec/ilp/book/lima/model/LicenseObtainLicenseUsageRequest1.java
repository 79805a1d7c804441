/*
 * Wraps the list of license-usage entries sent in one request, bound by Gson to the JSON key
 * "license_obtain_license_usage_dtos". The list starts empty, so entries can be appended at once
 * with addLicenseObtainLicenseUsageDtosItem, while the setter and the fluent setter replace it
 * with the caller's list. equals, hashCode and toString all go through the list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Objects;

public class LicenseObtainLicenseUsageRequest1 {
  @SerializedName("license_obtain_license_usage_dtos")
  private java.util.List<LicenseObtainLicenseUsageDTO1> licenseObtainLicenseUsageDtos = new ArrayList<LicenseObtainLicenseUsageDTO1>();

  public LicenseObtainLicenseUsageRequest1 licenseObtainLicenseUsageDtos(java.util.List<LicenseObtainLicenseUsageDTO1> licenseObtainLicenseUsageDtos) {
    // The caller's list object itself is kept, so later changes to it show up in this request;
    // passing null here makes a later add throw NullPointerException.
    this.licenseObtainLicenseUsageDtos = licenseObtainLicenseUsageDtos;
    return this;
  }

  public LicenseObtainLicenseUsageRequest1 addLicenseObtainLicenseUsageDtosItem(LicenseObtainLicenseUsageDTO1 licenseObtainLicenseUsageDtosItem) {
    // This adds to whichever list the field holds now; if a caller has set a list that cannot be
    // changed, such as one from List.of, the add throws UnsupportedOperationException.
    this.licenseObtainLicenseUsageDtos.add(licenseObtainLicenseUsageDtosItem);
    return this;
  }

  /**
   * Get licenseObtainLicenseUsageDtos
   * @return licenseObtainLicenseUsageDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public java.util.List<LicenseObtainLicenseUsageDTO1> getLicenseObtainLicenseUsageDtos() {
    return licenseObtainLicenseUsageDtos;
  }

  public void setLicenseObtainLicenseUsageDtos(java.util.List<LicenseObtainLicenseUsageDTO1> licenseObtainLicenseUsageDtos) {
    this.licenseObtainLicenseUsageDtos = licenseObtainLicenseUsageDtos;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseObtainLicenseUsageRequest1 licenseObtainLicenseUsageRequest = (LicenseObtainLicenseUsageRequest1) o;
    // List.equals is used, so two requests are equal only when their entries are equal pairwise
    // and in the same order.
    return Objects.equals(this.licenseObtainLicenseUsageDtos, licenseObtainLicenseUsageRequest.licenseObtainLicenseUsageDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(licenseObtainLicenseUsageDtos);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class LicenseObtainLicenseUsageRequest1 {\n");
    
    // The list's own toString puts all entries in square brackets, and each entry's newlines get
    // an extra four spaces.
    sb.append("    licenseObtainLicenseUsageDtos: ").append(toIndentedString(licenseObtainLicenseUsageDtos)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private java.lang.String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
