/*
 * Holds the batch of usages to verify, which Gson maps to the key
 * license_verify_license_usage_dtos. Items are supplied as a whole list through the fluent method
 * or the setter, or one at a time through the add method. equals, hashCode and toString depend
 * only on that one list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseVerifyLicenseUsageRequest1 {
  /**
   * Starts as an empty list, not null, so add can be used on a new instance and toString prints []
   * rather than null.
   */
  @SerializedName("license_verify_license_usage_dtos")
  private List<LicenseVerifyLicenseUsageDTO1> licenseVerifyLicenseUsageDtos = new ArrayList<LicenseVerifyLicenseUsageDTO1>();

  /**
   * Stores the given list by reference, so the caller and this object then share it; returns this
   * for chaining.
   */
  public LicenseVerifyLicenseUsageRequest1 licenseVerifyLicenseUsageDtos(List<LicenseVerifyLicenseUsageDTO1> licenseVerifyLicenseUsageDtos) {
    this.licenseVerifyLicenseUsageDtos = licenseVerifyLicenseUsageDtos;
    return this;
  }

  /**
   * Appends to the current list without creating one, so a list passed in earlier must be non-null
   * and modifiable.
   */
  public LicenseVerifyLicenseUsageRequest1 addLicenseVerifyLicenseUsageDtosItem(LicenseVerifyLicenseUsageDTO1 licenseVerifyLicenseUsageDtosItem) {
    this.licenseVerifyLicenseUsageDtos.add(licenseVerifyLicenseUsageDtosItem);
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public List<LicenseVerifyLicenseUsageDTO1> getLicenseVerifyLicenseUsageDtos() {
    return licenseVerifyLicenseUsageDtos;
  }

  public void setLicenseVerifyLicenseUsageDtos(List<LicenseVerifyLicenseUsageDTO1> licenseVerifyLicenseUsageDtos) {
    this.licenseVerifyLicenseUsageDtos = licenseVerifyLicenseUsageDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
    return true;
    }
    if (o == null || getClass() != o.getClass()) {
    return false;
    }
    LicenseVerifyLicenseUsageRequest1 licenseVerifyLicenseUsageRequest = (LicenseVerifyLicenseUsageRequest1) o;
    // List equality is order-sensitive, so requests holding [a, b] and [b, a] are not equal.
    return Objects.equals(this.licenseVerifyLicenseUsageDtos, licenseVerifyLicenseUsageRequest.licenseVerifyLicenseUsageDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(licenseVerifyLicenseUsageDtos);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseVerifyLicenseUsageRequest1 {\n");
    
    sb.append("    licenseVerifyLicenseUsageDtos: ").append(toIndentedString(licenseVerifyLicenseUsageDtos)).append("\n");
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
    // Each item's text in the list is indented one level further at every line break it contains.
    return o.toString().replace("\n", "\n    ");
  }

}
