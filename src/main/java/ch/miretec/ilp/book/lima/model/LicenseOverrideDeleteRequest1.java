/*
 * Wraps the list of override delete items that are sent together as one request, under the JSON
 * key license_override_delete_dtos. Unlike the response classes, the list starts as an empty
 * ArrayList, so items can be added at once without a set call.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOverrideDeleteRequest1   {
  /**
   * Starting non-null means an untouched request holds an empty list instead of null, and the
   * getter never returns null unless a caller sets null.
   */
  @SerializedName("license_override_delete_dtos")
  private List<LicenseOverrideDeleteDTO1> licenseOverrideDeleteDtos = new ArrayList<LicenseOverrideDeleteDTO1>();

  public LicenseOverrideDeleteRequest1 licenseOverrideDeleteDtos(List<LicenseOverrideDeleteDTO1> licenseOverrideDeleteDtos) {
    this.licenseOverrideDeleteDtos = licenseOverrideDeleteDtos;
    return this;
  }

  public LicenseOverrideDeleteRequest1 addLicenseOverrideDeleteDtosItem(LicenseOverrideDeleteDTO1 licenseOverrideDeleteDtosItem) {
    // No null check here. The list must be non-null and support add: after the list is set to
    // null, this throws NullPointerException. Items go into whatever list object was last set.
    this.licenseOverrideDeleteDtos.add(licenseOverrideDeleteDtosItem);
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public List<LicenseOverrideDeleteDTO1> getLicenseOverrideDeleteDtos() {
    return licenseOverrideDeleteDtos;
  }

  public void setLicenseOverrideDeleteDtos(List<LicenseOverrideDeleteDTO1> licenseOverrideDeleteDtos) {
    this.licenseOverrideDeleteDtos = licenseOverrideDeleteDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideDeleteRequest1 licenseOverrideDeleteRequest1 = (LicenseOverrideDeleteRequest1) o;
    // Lists compare by size and element order, so the same items in a different order make two
    // requests unequal.
    return Objects.equals(this.licenseOverrideDeleteDtos, licenseOverrideDeleteRequest1.licenseOverrideDeleteDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(licenseOverrideDeleteDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideDeleteRequest1 {\n");
    
    sb.append("    licenseOverrideDeleteDtos: ").append(toIndentedString(licenseOverrideDeleteDtos)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null prints as null; otherwise each newline gains four following spaces, which keeps the
    // list text indented.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
