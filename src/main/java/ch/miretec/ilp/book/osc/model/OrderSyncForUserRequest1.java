/*
 * Wraps a batch of user sync entries as a JSON request body, mapped by Gson to
 * order_sync_for_user_dtos. The list begins as an empty ArrayList, so appends work immediately and
 * a request with no entries still holds an empty array. Equality, hashing and text output depend
 * on that one list alone.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrderSyncForUserRequest1 {
  @SerializedName("order_sync_for_user_dtos")
  private List<OrderSyncForUserDTO1> orderSyncForUserDtos = new ArrayList<>();

  /**
   * Replaces the held list by reference and returns this for chaining.
   */
  public OrderSyncForUserRequest1 orderSyncForUserDtos(List<OrderSyncForUserDTO1> orderSyncForUserDtos) {
    this.orderSyncForUserDtos = orderSyncForUserDtos;
    return this;
  }

  /**
   * Appends to whichever list is currently held, with no null check, so a list installed through a
   * setter must be non-null and modifiable.
   */
  public OrderSyncForUserRequest1 addOrderSyncForUserDtosItem(OrderSyncForUserDTO1 orderSyncForUserDtosItem) {
    this.orderSyncForUserDtos.add(orderSyncForUserDtosItem);
    return this;
  }

  /**
   * Get orderSyncForUserDtos
   * @return orderSyncForUserDtos
   **/
  @ApiModelProperty(required = true, value = "")
  public List<OrderSyncForUserDTO1> getOrderSyncForUserDtos() {
    return orderSyncForUserDtos;
  }

  public void setOrderSyncForUserDtos(List<OrderSyncForUserDTO1> orderSyncForUserDtos) {
    this.orderSyncForUserDtos = orderSyncForUserDtos;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match rather than instanceof, so a subclass never compares equal to this type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSyncForUserRequest1 orderSyncForUserRequest = (OrderSyncForUserRequest1) o;
    // Order matters: two requests with the same entries in a different order are unequal.
    return Objects.equals(this.orderSyncForUserDtos, orderSyncForUserRequest.orderSyncForUserDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(orderSyncForUserDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderSyncForUserRequest1 {\n");

    sb.append("    orderSyncForUserDtos: ").append(toIndentedString(orderSyncForUserDtos)).append("\n");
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
    // Example: nested text "class A {\n    x: 1\n}" becomes "class A {\n        x: 1\n    }".
    return o.toString().replace("\n", "\n    ");
  }

}
