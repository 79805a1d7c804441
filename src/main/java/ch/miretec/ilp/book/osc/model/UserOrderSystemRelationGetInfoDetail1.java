/*
 * Carries the per-item outcome of a user/order-system relation lookup: a detail result, the lookup
 * DTO that outcome belongs to, and the list of relations found. Gson maps the fields to snake_case
 * keys. The relations list starts null, unlike the request's list:
 * addUserOrderSystemRelationDtosItem creates an ArrayList on first use, while the list setter and
 * the chaining method store the caller's list by reference. equals, hashCode and toString walk all
 * three fields, descending into the nested DTOs and into each listed relation.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Detail responses for /order/createForProduct
 */
@ApiModel(description = "Detail responses for /order/createForProduct")
public class UserOrderSystemRelationGetInfoDetail1 {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("user_order_system_relation_get_info_dto")
  private UserOrderSystemRelationGetInfoDTO1 userOrderSystemRelationGetInfoDto = null;

  /**
   * Stays null until the first add or an explicit set, so a reader must allow for null as well as
   * for an empty list. The two are not equal under equals.
   */
  @SerializedName("user_order_system_relation_dtos")
  private List<UserOrderSystemRelationDTO1> userOrderSystemRelationDtos = null;

  public UserOrderSystemRelationGetInfoDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public UserOrderSystemRelationGetInfoDetail1 userOrderSystemRelationGetInfoDto(UserOrderSystemRelationGetInfoDTO1 userOrderSystemRelationGetInfoDto) {
    this.userOrderSystemRelationGetInfoDto = userOrderSystemRelationGetInfoDto;
    return this;
  }

   /**
   * Get userOrderSystemRelationGetInfoDto
   * @return userOrderSystemRelationGetInfoDto
  **/
  @ApiModelProperty(required = true, value = "")
  public UserOrderSystemRelationGetInfoDTO1 getUserOrderSystemRelationGetInfoDto() {
    return userOrderSystemRelationGetInfoDto;
  }

  public void setUserOrderSystemRelationGetInfoDto(UserOrderSystemRelationGetInfoDTO1 userOrderSystemRelationGetInfoDto) {
    this.userOrderSystemRelationGetInfoDto = userOrderSystemRelationGetInfoDto;
  }

  /**
   * Replaces the list wholesale and drops earlier adds. Passing null returns the field to its
   * initial state, after which the next add creates a new list again.
   */
  public UserOrderSystemRelationGetInfoDetail1 userOrderSystemRelationDtos(List<UserOrderSystemRelationDTO1> userOrderSystemRelationDtos) {
    this.userOrderSystemRelationDtos = userOrderSystemRelationDtos;
    return this;
  }

  public UserOrderSystemRelationGetInfoDetail1 addUserOrderSystemRelationDtosItem(UserOrderSystemRelationDTO1 userOrderSystemRelationDtosItem) {
    // Lazy creation means the first call on a fresh object makes a new list, so add(a) then add(b)
    // yields [a, b] without any prior setter call.
    if (this.userOrderSystemRelationDtos == null) {
      this.userOrderSystemRelationDtos = new ArrayList<>();
    }
    // Appends without a null or duplicate check. An unmodifiable list set earlier makes this throw
    // UnsupportedOperationException.
    this.userOrderSystemRelationDtos.add(userOrderSystemRelationDtosItem);
    return this;
  }

   /**
   * Get userOrderSystemRelationDtos
   * @return userOrderSystemRelationDtos
  **/
  @ApiModelProperty(value = "")
  public List<UserOrderSystemRelationDTO1> getUserOrderSystemRelationDtos() {
    // Returns the stored list or null, never a fresh empty list, and it is live, so changes
    // through it alter this object.
    return userOrderSystemRelationDtos;
  }

  public void setUserOrderSystemRelationDtos(List<UserOrderSystemRelationDTO1> userOrderSystemRelationDtos) {
    this.userOrderSystemRelationDtos = userOrderSystemRelationDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserOrderSystemRelationGetInfoDetail1 userOrderSystemRelationGetInfoDetail = (UserOrderSystemRelationGetInfoDetail1) o;
    // Lists compare element by element and in order, using UserOrderSystemRelationDTO1.equals, so
    // the same relations in a different order make two details unequal.
    return Objects.equals(this.detailResultResponse, userOrderSystemRelationGetInfoDetail.detailResultResponse) &&
        Objects.equals(this.userOrderSystemRelationGetInfoDto, userOrderSystemRelationGetInfoDetail.userOrderSystemRelationGetInfoDto) &&
        Objects.equals(this.userOrderSystemRelationDtos, userOrderSystemRelationGetInfoDetail.userOrderSystemRelationDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, userOrderSystemRelationGetInfoDto, userOrderSystemRelationDtos);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class UserOrderSystemRelationGetInfoDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    userOrderSystemRelationGetInfoDto: ").append(toIndentedString(userOrderSystemRelationGetInfoDto)).append("\n");
    // An ArrayList prints as [a, b]. Each element's multi-line block inside it is then pushed four
    // spaces in.
    sb.append("    userOrderSystemRelationDtos: ").append(toIndentedString(userOrderSystemRelationDtos)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private java.lang.String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
