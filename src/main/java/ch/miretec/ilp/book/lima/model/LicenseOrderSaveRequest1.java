/*
 * Wraps the list of LicenseOrderSaveDTO1 entries to save as one JSON object under
 * license_order_save_dtos. The list starts empty rather than null, so addLicenseOrderSaveDtosItem
 * can append right away. equals, hashCode and toString depend only on this list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOrderSaveRequest1   {
  @SerializedName("license_order_save_dtos")
  private List<LicenseOrderSaveDTO1> licenseOrderSaveDtos = new ArrayList<LicenseOrderSaveDTO1>();

  public LicenseOrderSaveRequest1 licenseOrderSaveDtos(List<LicenseOrderSaveDTO1> licenseOrderSaveDtos) {
    this.licenseOrderSaveDtos = licenseOrderSaveDtos;
    return this;
  }

  public LicenseOrderSaveRequest1 addLicenseOrderSaveDtosItem(LicenseOrderSaveDTO1 licenseOrderSaveDtosItem) {
    // Appends with no null check: this fails with NullPointerException if the setter or fluent
    // method replaced the list with null, and with UnsupportedOperationException on an
    // unmodifiable list.
    this.licenseOrderSaveDtos.add(licenseOrderSaveDtosItem);
    return this;
  }

   /**
   * Get licenseOrderSaveDtos
   * @return licenseOrderSaveDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<LicenseOrderSaveDTO1> getLicenseOrderSaveDtos() {
    // Returns the live list, so adding through it has the same effect as
    // addLicenseOrderSaveDtosItem.
    return licenseOrderSaveDtos;
  }

  public void setLicenseOrderSaveDtos(List<LicenseOrderSaveDTO1> licenseOrderSaveDtos) {
    this.licenseOrderSaveDtos = licenseOrderSaveDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderSaveRequest1 licenseOrderSaveRequest1 = (LicenseOrderSaveRequest1) o;
    return Objects.equals(this.licenseOrderSaveDtos, licenseOrderSaveRequest1.licenseOrderSaveDtos);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps its single argument in an array, so the result is 31 plus the list's
    // hash, not the list's hash alone; e.g. an empty ArrayList hashes to 1, giving 32.
    return Objects.hash(licenseOrderSaveDtos);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderSaveRequest1 {\n");
    
    sb.append("    licenseOrderSaveDtos: ").append(toIndentedString(licenseOrderSaveDtos)).append("\n");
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
