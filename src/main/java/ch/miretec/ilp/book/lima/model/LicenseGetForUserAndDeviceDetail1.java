/*
 * Holds one detail block of a license lookup for a user and device, which Gson reads from and
 * writes to JSON under snake_case keys. The block carries three fields: a detail result, the
 * lookup's own DTO, and a list of per-license detail DTOs. Callers fill it either through the
 * chaining methods, which assign a field and return the same instance, or through the plain
 * setters. The list can also grow one item at a time. equals, hashCode and toString all read the
 * same three fields, so any new field has to be added to all three to keep them consistent.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseGetForUserAndDeviceDetail1 {
  /**
   * Gson binds the JSON key detail_result_response to this field. When the key is absent from the
   * input, the field keeps its null default.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("license_get_for_user_and_device_dto")
  private LicenseGetForUserAndDeviceDTO1 licenseGetForUserAndDeviceDto = null;

  /**
   * Stays null until it is set or until the first add call creates it, so readers of the getter
   * must handle null as well as an empty list.
   */
  @SerializedName("license_get_for_user_and_device_detail_dtos")
  private List<LicenseGetForUserAndDeviceDetailDTO1> licenseGetForUserAndDeviceDetailDtos =
      null;

  /**
   * Chaining form of the setter: it assigns the field and returns this, so a whole object can be
   * built as new
   * LicenseGetForUserAndDeviceDetail1().detailResultResponse(r).licenseGetForUserAndDeviceDto(d).
   */
  public LicenseGetForUserAndDeviceDetail1 detailResultResponse(
      DetailResultResponse1 detailResultResponse) {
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

  public LicenseGetForUserAndDeviceDetail1 licenseGetForUserAndDeviceDto(
      LicenseGetForUserAndDeviceDTO1 licenseGetForUserAndDeviceDto) {
    this.licenseGetForUserAndDeviceDto = licenseGetForUserAndDeviceDto;
    return this;
  }

   /**
   * Get licenseGetForUserAndDeviceDto
   * @return licenseGetForUserAndDeviceDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseGetForUserAndDeviceDTO1 getLicenseGetForUserAndDeviceDto() {
    return licenseGetForUserAndDeviceDto;
  }

  public void setLicenseGetForUserAndDeviceDto(
      LicenseGetForUserAndDeviceDTO1 licenseGetForUserAndDeviceDto) {
    this.licenseGetForUserAndDeviceDto = licenseGetForUserAndDeviceDto;
  }

  /**
   * Stores the caller's list reference as given, with no copy, so later changes the caller makes
   * through that list also show up in this object.
   */
  public LicenseGetForUserAndDeviceDetail1 licenseGetForUserAndDeviceDetailDtos(
      List<LicenseGetForUserAndDeviceDetailDTO1> licenseGetForUserAndDeviceDetailDtos) {
    this.licenseGetForUserAndDeviceDetailDtos = licenseGetForUserAndDeviceDetailDtos;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so adding works on a freshly built object. If the list held
   * was supplied from outside and does not support add, the add call throws
   * UnsupportedOperationException.
   */
  public LicenseGetForUserAndDeviceDetail1 addLicenseGetForUserAndDeviceDetailDtosItem(
      LicenseGetForUserAndDeviceDetailDTO1 licenseGetForUserAndDeviceDetailDtosItem) {
    if (this.licenseGetForUserAndDeviceDetailDtos == null) {
      this.licenseGetForUserAndDeviceDetailDtos = new ArrayList<LicenseGetForUserAndDeviceDetailDTO1>();
    }
    this.licenseGetForUserAndDeviceDetailDtos.add(licenseGetForUserAndDeviceDetailDtosItem);
    return this;
  }

   /**
   * Get licenseGetForUserAndDeviceDetailDtos
   * @return licenseGetForUserAndDeviceDetailDtos
  **/
  @ApiModelProperty(value = "")
  public List<LicenseGetForUserAndDeviceDetailDTO1> getLicenseGetForUserAndDeviceDetailDtos() {
    return licenseGetForUserAndDeviceDetailDtos;
  }

  public void setLicenseGetForUserAndDeviceDetailDtos(
      List<LicenseGetForUserAndDeviceDetailDTO1> licenseGetForUserAndDeviceDetailDtos) {
    this.licenseGetForUserAndDeviceDetailDtos = licenseGetForUserAndDeviceDetailDtos;
  }


  /**
   * Only an object of exactly this class can be equal, so a subclass instance never is. The three
   * fields are compared with Objects.equals, which treats two nulls as equal. The list is compared
   * element by element, in order.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseGetForUserAndDeviceDetail1 licenseGetForUserAndDeviceDetail = (LicenseGetForUserAndDeviceDetail1) o;
    return Objects.equals(this.detailResultResponse, licenseGetForUserAndDeviceDetail.detailResultResponse) &&
        Objects.equals(this.licenseGetForUserAndDeviceDto, licenseGetForUserAndDeviceDetail.licenseGetForUserAndDeviceDto) &&
        Objects.equals(this.licenseGetForUserAndDeviceDetailDtos, licenseGetForUserAndDeviceDetail.licenseGetForUserAndDeviceDetailDtos);
  }

  /**
   * Hashes the same three fields that equals compares, so equal objects always give equal hash
   * codes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, licenseGetForUserAndDeviceDto, licenseGetForUserAndDeviceDetailDtos);
  }


  /**
   * Builds a multi-line dump with one line per field, four spaces in. Nested values go through
   * toIndentedString so their own lines line up under this block.
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseGetForUserAndDeviceDetail1 {\n");

    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    licenseGetForUserAndDeviceDto: ").append(toIndentedString(licenseGetForUserAndDeviceDto)).append("\n");
    sb.append("    licenseGetForUserAndDeviceDetailDtos: ").append(toIndentedString(licenseGetForUserAndDeviceDetailDtos)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Puts four spaces after every newline of the nested text. For a nested value that prints as
    // class A {\n    x: 1\n}, x lands at eight spaces and the closing brace at four, while the
    // first line stays where the caller placed it.
    return o.toString().replace("\n", "\n    ");
  }
}
