package ch.miretec.ilp.book.ves.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Groups one authorization DTO with its result response and the authorized items that belong to
 * it. Instances of this class make up the detail list of ETestingAuthorizationResponse1. The item
 * list starts null and is created on the first add. equals, hashCode and toString hand off to the
 * nested objects, so list comparison depends on element order.
 */
@ApiModel(description = "")
public class ETestingAuthorizationDetail1 {
  /**
   * Marked required, but like every field here it starts null and is never checked for null.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("etesting_authorization_dto")
  private ETestingAuthorizationDTO1 etestingAuthorizationDto = null;

  /**
   * Stays null until it is set or the first item is added, so the getter can return null rather
   * than an empty list.
   */
  @SerializedName("etesting_authorized_item_dtos")
  private List<ETestingAuthorizedItemDTO1> etestingAuthorizedItemDtos = null;

  public ETestingAuthorizationDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public ETestingAuthorizationDetail1 etestingAuthorizationDto(ETestingAuthorizationDTO1 etestingAuthorizationDto) {
    this.etestingAuthorizationDto = etestingAuthorizationDto;
    return this;
  }

   /**
   * Get etestingAuthorizationDto
   * @return etestingAuthorizationDto
  **/
  @ApiModelProperty(required = true, value = "")
  public ETestingAuthorizationDTO1 getEtestingAuthorizationDto() {
    return etestingAuthorizationDto;
  }

  public void setEtestingAuthorizationDto(ETestingAuthorizationDTO1 etestingAuthorizationDto) {
    this.etestingAuthorizationDto = etestingAuthorizationDto;
  }

  /**
   * Stores the caller's list reference as it is. A later addEtestingAuthorizedItemDtosItem then
   * changes that same list, and if the list is unmodifiable the add throws
   * UnsupportedOperationException.
   */
  public ETestingAuthorizationDetail1 etestingAuthorizedItemDtos(List<ETestingAuthorizedItemDTO1> etestingAuthorizedItemDtos) {
    this.etestingAuthorizedItemDtos = etestingAuthorizedItemDtos;
    return this;
  }

  /**
   * Creates an ArrayList only when the field is still null, so adding works on a fresh instance.
   * Duplicates and null items are appended without any check.
   */
  public ETestingAuthorizationDetail1 addEtestingAuthorizedItemDtosItem(ETestingAuthorizedItemDTO1 etestingAuthorizedItemDtosItem) {
    if (this.etestingAuthorizedItemDtos == null) {
      this.etestingAuthorizedItemDtos = new ArrayList<ETestingAuthorizedItemDTO1>();
    }
    this.etestingAuthorizedItemDtos.add(etestingAuthorizedItemDtosItem);
    return this;
  }

   /**
   * Get etestingAuthorizedItemDtos
   * @return etestingAuthorizedItemDtos
  **/
  @ApiModelProperty(value = "")
  public List<ETestingAuthorizedItemDTO1> getEtestingAuthorizedItemDtos() {
    return etestingAuthorizedItemDtos;
  }

  public void setEtestingAuthorizedItemDtos(List<ETestingAuthorizedItemDTO1> etestingAuthorizedItemDtos) {
    this.etestingAuthorizedItemDtos = etestingAuthorizedItemDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class check means a subclass instance never equals a base instance.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingAuthorizationDetail1 eTestingAuthorizationDetail1 = (ETestingAuthorizationDetail1) o;
    // Each nested object uses its own equals. List.equals compares elements one by one in order,
    // so the same items in a different order do not compare equal.
    return Objects.equals(this.detailResultResponse, eTestingAuthorizationDetail1.detailResultResponse) &&
        Objects.equals(this.etestingAuthorizationDto, eTestingAuthorizationDetail1.etestingAuthorizationDto) &&
        Objects.equals(this.etestingAuthorizedItemDtos, eTestingAuthorizationDetail1.etestingAuthorizedItemDtos);
  }

  @Override
  public int hashCode() {
    // Covers the same three fields as equals. The hash of the list depends on the hashes of its
    // elements and on their order.
    return Objects.hash(detailResultResponse, etestingAuthorizationDto, etestingAuthorizedItemDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingAuthorizationDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    etestingAuthorizationDto: ").append(toIndentedString(etestingAuthorizationDto)).append("\n");
    // The list prints through its own toString as [..., ...], and toIndentedString adds four
    // spaces to every inner line so the nesting shows.
    sb.append("    etestingAuthorizedItemDtos: ").append(toIndentedString(etestingAuthorizedItemDtos)).append("\n");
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
