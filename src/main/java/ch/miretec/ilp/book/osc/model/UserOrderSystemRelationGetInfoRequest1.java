/*
 * Carries a batch of user/order-system relation lookups under the JSON key
 * "user_order_system_relation_get_info_dtos". The list starts as an empty ArrayList, so items can
 * be appended straight away with addUserOrderSystemRelationGetInfoDtosItem. The chaining list
 * method and the setter replace it with the caller's own list object. The list is the only field,
 * so equals, hashCode and toString all rest on it.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * UserOrderSystemRelationGetInfoRequest1
 */
public class UserOrderSystemRelationGetInfoRequest1 {
  @SerializedName("user_order_system_relation_get_info_dtos")
  private List<UserOrderSystemRelationGetInfoDTO1> userOrderSystemRelationGetInfoDtos = new ArrayList<>();

  /**
   * Stores the caller's list itself, not a copy, so later edits through the caller's reference
   * show in this request.
   */
  public UserOrderSystemRelationGetInfoRequest1 userOrderSystemRelationGetInfoDtos(List<UserOrderSystemRelationGetInfoDTO1> userOrderSystemRelationGetInfoDtos) {
    this.userOrderSystemRelationGetInfoDtos = userOrderSystemRelationGetInfoDtos;
    return this;
  }

  /**
   * Appends without a null or duplicate check. After the list has been set to null this throws
   * NullPointerException, and a fixed-size or unmodifiable list makes it throw
   * UnsupportedOperationException.
   */
  public UserOrderSystemRelationGetInfoRequest1 addUserOrderSystemRelationGetInfoDtosItem(UserOrderSystemRelationGetInfoDTO1 userOrderSystemRelationGetInfoDtosItem) {
    this.userOrderSystemRelationGetInfoDtos.add(userOrderSystemRelationGetInfoDtosItem);
    return this;
  }

   /**
   * Get userOrderSystemRelationGetInfoDtos
   * @return userOrderSystemRelationGetInfoDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<UserOrderSystemRelationGetInfoDTO1> getUserOrderSystemRelationGetInfoDtos() {
    // Returns the live list, not a copy, so appending through it changes this request.
    return userOrderSystemRelationGetInfoDtos;
  }

  public void setUserOrderSystemRelationGetInfoDtos(List<UserOrderSystemRelationGetInfoDTO1> userOrderSystemRelationGetInfoDtos) {
    this.userOrderSystemRelationGetInfoDtos = userOrderSystemRelationGetInfoDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserOrderSystemRelationGetInfoRequest1 userOrderSystemRelationGetInfoRequest = (UserOrderSystemRelationGetInfoRequest1) o;
    // Order-sensitive: the same lookups listed in another order make two requests unequal.
    return Objects.equals(this.userOrderSystemRelationGetInfoDtos, userOrderSystemRelationGetInfoRequest.userOrderSystemRelationGetInfoDtos);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the list in a one-element array, so the result is 31 plus the list's own
    // hash. The initial empty list hashes to 1, giving 32, and a null list gives 31.
    return Objects.hash(userOrderSystemRelationGetInfoDtos);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class UserOrderSystemRelationGetInfoRequest1 {\n");
    
    sb.append("    userOrderSystemRelationGetInfoDtos: ").append(toIndentedString(userOrderSystemRelationGetInfoDtos)).append("\n");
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
    // Shifts each line after the first four spaces deeper, so list elements that print over
    // several lines stay nested under the field name.
    return o.toString().replace("\n", "\n    ");
  }

}
