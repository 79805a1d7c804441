/*
 * Batches prune DTOs into one JSON object under the key
 * "license_prune_all_license_usages_for_user_dtos". The list starts out as an empty ArrayList, so
 * items can be appended at once without a setter call. The list-taking methods keep the caller's
 * list itself rather than a copy. equals, hashCode and toString all delegate to that single list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * LicensePruneAllLicenseUsagesForUserRequest1
 */

public class LicensePruneAllLicenseUsagesForUserRequest1 {
  /**
   * Starts as an empty list, not null, so a newly built request serialises with an empty array
   * under its key unless items are added.
   */
  @SerializedName("license_prune_all_license_usages_for_user_dtos")
  private List<LicensePruneAllLicenseUsagesForUserDTO1> licensePruneAllLicenseUsagesForUserDtos = new ArrayList<LicensePruneAllLicenseUsagesForUserDTO1>();

  /**
   * Replaces the current list with the caller's own instance. Items added earlier through the add
   * method stay in the old list and no longer belong to this request.
   */
  public LicensePruneAllLicenseUsagesForUserRequest1 licensePruneAllLicenseUsagesForUserDtos(List<LicensePruneAllLicenseUsagesForUserDTO1> licensePruneAllLicenseUsagesForUserDtos) {
    this.licensePruneAllLicenseUsagesForUserDtos = licensePruneAllLicenseUsagesForUserDtos;
    return this;
  }

  /**
   * Appends to whatever list is current. Items keep the order of the calls, and the same DTO may
   * be added more than once.
   */
  public LicensePruneAllLicenseUsagesForUserRequest1 addLicensePruneAllLicenseUsagesForUserDtosItem(LicensePruneAllLicenseUsagesForUserDTO1 licensePruneAllLicenseUsagesForUserDtosItem) {
    this.licensePruneAllLicenseUsagesForUserDtos.add(licensePruneAllLicenseUsagesForUserDtosItem);
    return this;
  }

   /**
   * Get licensePruneAllLicenseUsagesForUserDtos
   * @return licensePruneAllLicenseUsagesForUserDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<LicensePruneAllLicenseUsagesForUserDTO1> getLicensePruneAllLicenseUsagesForUserDtos() {
    // Returns the live list, not a copy, so removing or adding elements through it changes this
    // request.
    return licensePruneAllLicenseUsagesForUserDtos;
  }

  public void setLicensePruneAllLicenseUsagesForUserDtos(List<LicensePruneAllLicenseUsagesForUserDTO1> licensePruneAllLicenseUsagesForUserDtos) {
    this.licensePruneAllLicenseUsagesForUserDtos = licensePruneAllLicenseUsagesForUserDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneAllLicenseUsagesForUserRequest1 licensePruneAllLicenseUsagesForUserRequest1 = (LicensePruneAllLicenseUsagesForUserRequest1) o;
    // Order-sensitive. Two requests holding the same DTOs in a different order are not equal.
    return Objects.equals(this.licensePruneAllLicenseUsagesForUserDtos, licensePruneAllLicenseUsagesForUserRequest1.licensePruneAllLicenseUsagesForUserDtos);
  }

  @Override
  public int hashCode() {
    // Equals 31 plus the list's hash code, so a request with an empty list hashes to 32.
    return Objects.hash(licensePruneAllLicenseUsagesForUserDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneAllLicenseUsagesForUserRequest1 {\n");
    
    // The list prints as "[...]" with its elements separated by commas, and each element's
    // multi-line text is indented by toIndentedString.
    sb.append("    licensePruneAllLicenseUsagesForUserDtos: ").append(toIndentedString(licensePruneAllLicenseUsagesForUserDtos)).append("\n");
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
