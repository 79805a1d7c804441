/*
 * Holds one detail block of a license lookup by user, mapped by Gson to and from JSON under
 * snake_case keys. It carries a detail result, the LicenseGetForUserDTO1 lookup object, and a list
 * of LicenseGetForUserDetailDTO1 entries. Fields are set either by chaining methods that return
 * this or by plain setters, and the list can also be grown one item at a time. equals, hashCode
 * and toString all read the same three fields, so they must change together when a field is added.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseGetForUserDetail1 {
  /**
   * Bound to the JSON key detail_result_response and documented as required. Nothing here checks
   * that, so the field may still be null.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("license_get_for_user_dto")
  private LicenseGetForUserDTO1 licenseGetForUserDto = null;

  /**
   * Null until set or until the first add call, so callers reading it must allow for null as well
   * as an empty list.
   */
  @SerializedName("license_get_for_user_detail_dtos")
  private List<LicenseGetForUserDetailDTO1> licenseGetForUserDetailDtos = null;

  /**
   * Chaining setter: it assigns the field and returns the same instance for further calls.
   */
  public LicenseGetForUserDetail1 detailResultResponse(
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

  public LicenseGetForUserDetail1 licenseGetForUserDto(
      LicenseGetForUserDTO1 licenseGetForUserDto) {
    this.licenseGetForUserDto = licenseGetForUserDto;
    return this;
  }

   /**
   * Get licenseGetForUserDto
   * @return licenseGetForUserDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseGetForUserDTO1 getLicenseGetForUserDto() {
    return licenseGetForUserDto;
  }

  public void setLicenseGetForUserDto(LicenseGetForUserDTO1 licenseGetForUserDto) {
    this.licenseGetForUserDto = licenseGetForUserDto;
  }

  /**
   * Keeps the caller's list object itself, so edits made through that reference afterwards also
   * change this block.
   */
  public LicenseGetForUserDetail1 licenseGetForUserDetailDtos(
      List<LicenseGetForUserDetailDTO1> licenseGetForUserDetailDtos) {
    this.licenseGetForUserDetailDtos = licenseGetForUserDetailDtos;
    return this;
  }

  /**
   * Creates an ArrayList if none is held yet. For example, on a new object two add calls leave a
   * list of size two, in call order. If a list without add support was set earlier, the add call
   * throws UnsupportedOperationException.
   */
  public LicenseGetForUserDetail1 addLicenseGetForUserDetailDtosItem(
      LicenseGetForUserDetailDTO1 licenseGetForUserDetailDtosItem) {
    if (this.licenseGetForUserDetailDtos == null) {
      this.licenseGetForUserDetailDtos = new ArrayList<LicenseGetForUserDetailDTO1>();
    }
    this.licenseGetForUserDetailDtos.add(licenseGetForUserDetailDtosItem);
    return this;
  }

   /**
   * Get licenseGetForUserDetailDtos
   * @return licenseGetForUserDetailDtos
  **/
  @ApiModelProperty(value = "")
  public List<LicenseGetForUserDetailDTO1> getLicenseGetForUserDetailDtos() {
    return licenseGetForUserDetailDtos;
  }

  public void setLicenseGetForUserDetailDtos(
      List<LicenseGetForUserDetailDTO1> licenseGetForUserDetailDtos) {
    this.licenseGetForUserDetailDtos = licenseGetForUserDetailDtos;
  }


  /**
   * Exact class match required; then the three fields are compared with the null-safe
   * Objects.equals, with the list compared in order.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseGetForUserDetail1 licenseGetForUserDetail = (LicenseGetForUserDetail1) o;
    return Objects.equals(this.detailResultResponse, licenseGetForUserDetail.detailResultResponse) &&
        Objects.equals(this.licenseGetForUserDto, licenseGetForUserDetail.licenseGetForUserDto) &&
        Objects.equals(this.licenseGetForUserDetailDtos, licenseGetForUserDetail.licenseGetForUserDetailDtos);
  }

  /**
   * Uses the same three fields as equals, so equal blocks always hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, licenseGetForUserDto, licenseGetForUserDetailDtos);
  }


  /**
   * One line per field, four spaces in, wrapped in a class header and a closing brace.
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseGetForUserDetail1 {\n");

    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    licenseGetForUserDto: ").append(toIndentedString(licenseGetForUserDto)).append("\n");
    // The list's own text, including every nested entry's lines, is shifted right by
    // toIndentedString so it reads as part of this block.
    sb.append("    licenseGetForUserDetailDtos: ").append(toIndentedString(licenseGetForUserDetailDtos)).append("\n");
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
    // Every newline gains four trailing spaces, so each nesting level adds four columns and the
    // first line is left alone.
    return o.toString().replace("\n", "\n    ");
  }
}
