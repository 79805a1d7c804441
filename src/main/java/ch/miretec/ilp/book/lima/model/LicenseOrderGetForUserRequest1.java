/*
 * Wraps the list of LicenseOrderGetForUserDTO1 entries sent in one query as a single JSON object
 * under the key license_order_get_for_user_dtos. Unlike the lazily created lists in the detail and
 * response classes, this list starts as an empty ArrayList, so addLicenseOrderGetForUserDtosItem
 * can append at once. equals, hashCode and toString all depend on that one list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOrderGetForUserRequest1   {
  @SerializedName("license_order_get_for_user_dtos")
  private List<LicenseOrderGetForUserDTO1> licenseOrderGetForUserDtos = new ArrayList<LicenseOrderGetForUserDTO1>();

  public LicenseOrderGetForUserRequest1 licenseOrderGetForUserDtos(List<LicenseOrderGetForUserDTO1> licenseOrderGetForUserDtos) {
    this.licenseOrderGetForUserDtos = licenseOrderGetForUserDtos;
    return this;
  }

  public LicenseOrderGetForUserRequest1 addLicenseOrderGetForUserDtosItem(LicenseOrderGetForUserDTO1 licenseOrderGetForUserDtosItem) {
    // Appends with no null check, so it assumes the list is non-null and modifiable: a null list
    // set through the setter or fluent method throws NullPointerException here, and an
    // unmodifiable list throws UnsupportedOperationException.
    this.licenseOrderGetForUserDtos.add(licenseOrderGetForUserDtosItem);
    return this;
  }

   /**
   * Get licenseOrderGetForUserDtos
   * @return licenseOrderGetForUserDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<LicenseOrderGetForUserDTO1> getLicenseOrderGetForUserDtos() {
    return licenseOrderGetForUserDtos;
  }

  public void setLicenseOrderGetForUserDtos(List<LicenseOrderGetForUserDTO1> licenseOrderGetForUserDtos) {
    this.licenseOrderGetForUserDtos = licenseOrderGetForUserDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderGetForUserRequest1 licenseOrderGetForUserRequest1 = (LicenseOrderGetForUserRequest1) o;
    // Two requests are equal when their lists hold equal entries in the same order; two fresh
    // instances are equal because both lists start empty.
    return Objects.equals(this.licenseOrderGetForUserDtos, licenseOrderGetForUserRequest1.licenseOrderGetForUserDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(licenseOrderGetForUserDtos);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderGetForUserRequest1 {\n");
    
    sb.append("    licenseOrderGetForUserDtos: ").append(toIndentedString(licenseOrderGetForUserDtos)).append("\n");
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
