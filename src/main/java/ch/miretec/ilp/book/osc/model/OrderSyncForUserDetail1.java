/*
 * Pairs one synchronisation entry with its per-entry result and a list of license order details,
 * forming one element of the sync reply. Gson maps the three fields to detail_result_response,
 * order_sync_for_user_dto and license_order_detail_dtos. The result and entry are single
 * references set directly, while the license detail list starts null and is created on the first
 * append. Equality and hashing compare all three fields, so two details match only when the
 * result, the entry and every license detail, position by position, all match.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Detail responses for /order/syncForUser
 */
@ApiModel(description = "Detail responses for /order/syncForUser")
public class OrderSyncForUserDetail1 {
  /**
   * Required only in documentation; nothing in this class checks that a result object is present.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * Holds the entry object by reference, so later changes to that entry also change what this
   * detail reports and its hash code.
   */
  @SerializedName("order_sync_for_user_dto")
  private OrderSyncForUserDTO1 orderSyncForUserDto = null;

  /**
   * Null until a list is set or the first item is appended, keeping no list and an empty list
   * distinct.
   */
  @SerializedName("license_order_detail_dtos")
  private List<LicenseOrderDetailDTO1> licenseOrderDetailDtos = null;

  public OrderSyncForUserDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public OrderSyncForUserDetail1 orderSyncForUserDto(OrderSyncForUserDTO1 orderSyncForUserDto) {
    this.orderSyncForUserDto = orderSyncForUserDto;
    return this;
  }

  /**
   * Get orderSyncForUserDto
   * @return orderSyncForUserDto
   **/
  @ApiModelProperty(required = true, value = "")
  public OrderSyncForUserDTO1 getOrderSyncForUserDto() {
    return orderSyncForUserDto;
  }

  public void setOrderSyncForUserDto(OrderSyncForUserDTO1 orderSyncForUserDto) {
    this.orderSyncForUserDto = orderSyncForUserDto;
  }

  /**
   * Stores the caller's list by reference; later appends through this object modify that same
   * list.
   */
  public OrderSyncForUserDetail1 licenseOrderDetailDtos(List<LicenseOrderDetailDTO1> licenseOrderDetailDtos) {
    this.licenseOrderDetailDtos = licenseOrderDetailDtos;
    return this;
  }

  /**
   * The first call on a fresh object creates an ArrayList and adds the item, so after two calls
   * the list holds two entries in call order; a list passed in earlier is appended to and must
   * support add.
   */
  public OrderSyncForUserDetail1 addLicenseOrderDetailDtosItem(LicenseOrderDetailDTO1 licenseOrderDetailDtosItem) {
    if (this.licenseOrderDetailDtos == null) {
      this.licenseOrderDetailDtos = new ArrayList<>();
    }
    this.licenseOrderDetailDtos.add(licenseOrderDetailDtosItem);
    return this;
  }

  /**
   * Get licenseOrderDetailDtos
   * @return licenseOrderDetailDtos
   **/
  @ApiModelProperty("")
  public List<LicenseOrderDetailDTO1> getLicenseOrderDetailDtos() {
    return licenseOrderDetailDtos;
  }

  public void setLicenseOrderDetailDtos(List<LicenseOrderDetailDTO1> licenseOrderDetailDtos) {
    this.licenseOrderDetailDtos = licenseOrderDetailDtos;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSyncForUserDetail1 orderSyncForUserDetail = (OrderSyncForUserDetail1) o;
    // List comparison follows the List contract of equal size and equal elements at each position,
    // so the same license details in a different order make two details unequal.
    return Objects.equals(this.detailResultResponse, orderSyncForUserDetail.detailResultResponse) &&
        Objects.equals(this.orderSyncForUserDto, orderSyncForUserDetail.orderSyncForUserDto) &&
        Objects.equals(this.licenseOrderDetailDtos, orderSyncForUserDetail.licenseOrderDetailDtos);
  }

  @Override
  public int hashCode() {
    // Matches equals field for field, so details that compare equal also produce equal hash codes.
    return Objects.hash(detailResultResponse, orderSyncForUserDto, licenseOrderDetailDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderSyncForUserDetail1 {\n");

    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    orderSyncForUserDto: ").append(toIndentedString(orderSyncForUserDto)).append("\n");
    // Prints the list through its own toString; any newlines inside its elements' output are
    // indented by four spaces.
    sb.append("    licenseOrderDetailDtos: ").append(toIndentedString(licenseOrderDetailDtos)).append("\n");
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
    // Only the first line of the nested text stays unindented, since the replacement acts on the
    // characters that follow each newline.
    return o.toString().replace("\n", "\n    ");
  }

}
