/*
 * Wraps a batch of save DTOs in one JSON object under the key "license_override_save_dtos". The
 * list starts out empty rather than null, so items can be appended to a new request straight away.
 * The list-taking methods keep the caller's list itself, not a copy. equals, hashCode and toString
 * all go through that one list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * LicenseOverrideSaveRequest1
 */

public class LicenseOverrideSaveRequest1 {
  /**
   * Starts as an empty ArrayList, so addLicenseOverrideSaveDtosItem works on a freshly built
   * request with no setup.
   */
  @SerializedName("license_override_save_dtos")
  private List<LicenseOverrideSaveDTO1> licenseOverrideSaveDtos = new ArrayList<LicenseOverrideSaveDTO1>();

  /**
   * Stores the caller's list itself. Later changes the caller makes to that list show up in this
   * request, and the reverse holds too.
   */
  public LicenseOverrideSaveRequest1 licenseOverrideSaveDtos(List<LicenseOverrideSaveDTO1> licenseOverrideSaveDtos) {
    this.licenseOverrideSaveDtos = licenseOverrideSaveDtos;
    return this;
  }

  /**
   * Appends to whatever list is current at the time of the call. After the list has been replaced
   * by a setter or fluent method, the item goes into the caller's list.
   */
  public LicenseOverrideSaveRequest1 addLicenseOverrideSaveDtosItem(LicenseOverrideSaveDTO1 licenseOverrideSaveDtosItem) {
    this.licenseOverrideSaveDtos.add(licenseOverrideSaveDtosItem);
    return this;
  }

   /**
   * Get licenseOverrideSaveDtos
   * @return licenseOverrideSaveDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<LicenseOverrideSaveDTO1> getLicenseOverrideSaveDtos() {
    // Returns the live list, not a copy, so changes made through it alter this request.
    return licenseOverrideSaveDtos;
  }

  public void setLicenseOverrideSaveDtos(List<LicenseOverrideSaveDTO1> licenseOverrideSaveDtos) {
    this.licenseOverrideSaveDtos = licenseOverrideSaveDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideSaveRequest1 licenseOverrideSaveRequest1 = (LicenseOverrideSaveRequest1) o;
    // List equality is order-sensitive and compares element by element, so a request holding [a,
    // b] does not equal one holding [b, a].
    return Objects.equals(this.licenseOverrideSaveDtos, licenseOverrideSaveRequest1.licenseOverrideSaveDtos);
  }

  @Override
  public int hashCode() {
    // Objects.hash with a single argument gives 31 plus the list's hash code. An empty ArrayList
    // hashes to 1, so a new request hashes to 32.
    return Objects.hash(licenseOverrideSaveDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideSaveRequest1 {\n");
    
    // The list prints in the form "[a, b]", and the multi-line text of each element is indented
    // four more spaces by toIndentedString.
    sb.append("    licenseOverrideSaveDtos: ").append(toIndentedString(licenseOverrideSaveDtos)).append("\n");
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
