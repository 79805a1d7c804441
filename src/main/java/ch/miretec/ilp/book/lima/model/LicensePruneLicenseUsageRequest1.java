/*
 * Holds the batch of prune entries sent as a request body, which Gson maps to the key
 * license_prune_license_usage_dtos. Entries come in as a whole list through the fluent method or
 * the setter, or one at a time through the add method, and all of these act on the one field.
 * Equality, hashing and the text form depend only on that list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicensePruneLicenseUsageRequest1 {
  /**
   * Starts as an empty list rather than null, so add works on a new instance and toString prints
   * [] instead of null.
   */
  @SerializedName("license_prune_license_usage_dtos")
  private List<LicensePruneLicenseUsageDTO1> licensePruneLicenseUsageDtos = new ArrayList<LicensePruneLicenseUsageDTO1>();

  /**
   * Keeps the caller's list itself, not a copy, so later changes made through the caller's
   * reference show up here; returns this for chaining.
   */
  public LicensePruneLicenseUsageRequest1 licensePruneLicenseUsageDtos(List<LicensePruneLicenseUsageDTO1> licensePruneLicenseUsageDtos) {
    this.licensePruneLicenseUsageDtos = licensePruneLicenseUsageDtos;
    return this;
  }

  /**
   * Appends to whatever list is held now and never creates one, so that list must be non-null and
   * modifiable; a list from Arrays.asList would throw UnsupportedOperationException here.
   */
  public LicensePruneLicenseUsageRequest1 addLicensePruneLicenseUsageDtosItem(LicensePruneLicenseUsageDTO1 licensePruneLicenseUsageDtosItem) {
    this.licensePruneLicenseUsageDtos.add(licensePruneLicenseUsageDtosItem);
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public List<LicensePruneLicenseUsageDTO1> getLicensePruneLicenseUsageDtos() {
    return licensePruneLicenseUsageDtos;
  }

  public void setLicensePruneLicenseUsageDtos(List<LicensePruneLicenseUsageDTO1> licensePruneLicenseUsageDtos) {
    this.licensePruneLicenseUsageDtos = licensePruneLicenseUsageDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
    return true;
    }
    if (o == null || getClass() != o.getClass()) {
    return false;
    }
    LicensePruneLicenseUsageRequest1 licensePruneLicenseUsageRequest = (LicensePruneLicenseUsageRequest1) o;
    return Objects.equals(this.licensePruneLicenseUsageDtos, licensePruneLicenseUsageRequest.licensePruneLicenseUsageDtos);
  }

  @Override
  public int hashCode() {
    // The hash follows the list's elements, so adding items after this object is stored in a
    // hash-based set or map changes its hash.
    return Objects.hash(licensePruneLicenseUsageDtos);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneLicenseUsageRequest1 {\n");
    
    sb.append("    licensePruneLicenseUsageDtos: ").append(toIndentedString(licensePruneLicenseUsageDtos)).append("\n");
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
