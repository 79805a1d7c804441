/*
 * Pairs a result object with the LicenseOrderGetForUserDTO1 entry it answers and a list of license
 * orders, all mapped to JSON keys through Gson. The first two fields are marked required in the
 * API annotations and the list is optional, but none of this is checked here, so any field may be
 * null. The list starts null and is created only when addLicenseOrderDtosItem adds the first item,
 * while the fluent list method and the setter store the caller's list itself. equals, hashCode and
 * toString cover the same three fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOrderGetForUserDetail1   {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("license_order_get_for_user_dto")
  private LicenseOrderGetForUserDTO1 licenseOrderGetForUserDto = null;

  @SerializedName("license_order_dtos")
  private List<LicenseOrderDTO1> licenseOrderDtos = null;

  public LicenseOrderGetForUserDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

   /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public LicenseOrderGetForUserDetail1 licenseOrderGetForUserDto(LicenseOrderGetForUserDTO1 licenseOrderGetForUserDto) {
    this.licenseOrderGetForUserDto = licenseOrderGetForUserDto;
    return this;
  }

   /**
   * Get licenseOrderGetForUserDto
   * @return licenseOrderGetForUserDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseOrderGetForUserDTO1 getLicenseOrderGetForUserDto() {
    return licenseOrderGetForUserDto;
  }

  public void setLicenseOrderGetForUserDto(LicenseOrderGetForUserDTO1 licenseOrderGetForUserDto) {
    this.licenseOrderGetForUserDto = licenseOrderGetForUserDto;
  }

  public LicenseOrderGetForUserDetail1 licenseOrderDtos(List<LicenseOrderDTO1> licenseOrderDtos) {
    this.licenseOrderDtos = licenseOrderDtos;
    return this;
  }

  public LicenseOrderGetForUserDetail1 addLicenseOrderDtosItem(LicenseOrderDTO1 licenseOrderDtosItem) {
    // Creates the list on first add because the field is null until then; if a list was set
    // earlier it is appended to in place, so the caller's list object changes too, and an
    // unmodifiable list would throw UnsupportedOperationException.
    if (this.licenseOrderDtos == null) {
      this.licenseOrderDtos = new ArrayList<LicenseOrderDTO1>();
    }
    this.licenseOrderDtos.add(licenseOrderDtosItem);
    return this;
  }

   /**
   * Get licenseOrderDtos
   * @return licenseOrderDtos
  **/
  @ApiModelProperty(value = "")
  public List<LicenseOrderDTO1> getLicenseOrderDtos() {
    // Returns the stored list, not a copy, so changes made through it show in this object; it is
    // null if nothing was ever set or added.
    return licenseOrderDtos;
  }

  public void setLicenseOrderDtos(List<LicenseOrderDTO1> licenseOrderDtos) {
    this.licenseOrderDtos = licenseOrderDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderGetForUserDetail1 licenseOrderGetForUserDetail1 = (LicenseOrderGetForUserDetail1) o;
    // Lists compare element by element in order, so the same orders in a different sequence make
    // two details unequal, and a null list never equals an empty one.
    return Objects.equals(this.detailResultResponse, licenseOrderGetForUserDetail1.detailResultResponse) &&
        Objects.equals(this.licenseOrderGetForUserDto, licenseOrderGetForUserDetail1.licenseOrderGetForUserDto) &&
        Objects.equals(this.licenseOrderDtos, licenseOrderGetForUserDetail1.licenseOrderDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, licenseOrderGetForUserDto, licenseOrderDtos);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderGetForUserDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    licenseOrderGetForUserDto: ").append(toIndentedString(licenseOrderGetForUserDto)).append("\n");
    // A list prints through its own toString, and every line break inside it gets four extra
    // spaces so nested objects line up under this label.
    sb.append("    licenseOrderDtos: ").append(toIndentedString(licenseOrderDtos)).append("\n");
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
