/*
 * Carries a batch of order-system registration DTOs under the JSON key
 * "order_system_register_dtos". The list starts empty rather than null, so
 * addOrderSystemRegisterDtosItem can append at once. The chaining list method and the setter
 * instead replace the list with the caller's own list object, so later changes through either
 * reference show in both.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * OrderSystemRegisterRequest1
 */
public class OrderSystemRegisterRequest1 {
  @SerializedName("order_system_register_dtos")
  private List<OrderSystemRegisterDTO1> orderSystemRegisterDtos = new ArrayList<>();

  /**
   * Stores the given list itself. Passing null makes a later addOrderSystemRegisterDtosItem throw
   * NullPointerException, and passing an unmodifiable list makes it throw
   * UnsupportedOperationException.
   */
  public OrderSystemRegisterRequest1 orderSystemRegisterDtos(List<OrderSystemRegisterDTO1> orderSystemRegisterDtos) {
    this.orderSystemRegisterDtos = orderSystemRegisterDtos;
    return this;
  }

  public OrderSystemRegisterRequest1 addOrderSystemRegisterDtosItem(OrderSystemRegisterDTO1 orderSystemRegisterDtosItem) {
    // No null or duplicate check is made, so the same DTO added twice appears twice and a null
    // item is stored as is.
    this.orderSystemRegisterDtos.add(orderSystemRegisterDtosItem);
    return this;
  }

   /**
   * Get orderSystemRegisterDtos
   * @return orderSystemRegisterDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<OrderSystemRegisterDTO1> getOrderSystemRegisterDtos() {
    // Returns the live list, not a copy, so adding to it changes this request and its equals and
    // hashCode.
    return orderSystemRegisterDtos;
  }

  public void setOrderSystemRegisterDtos(List<OrderSystemRegisterDTO1> orderSystemRegisterDtos) {
    this.orderSystemRegisterDtos = orderSystemRegisterDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSystemRegisterRequest1 orderSystemRegisterRequest = (OrderSystemRegisterRequest1) o;
    // List equality is order-sensitive: the same DTOs in a different order make two requests
    // unequal.
    return Objects.equals(this.orderSystemRegisterDtos, orderSystemRegisterRequest.orderSystemRegisterDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(orderSystemRegisterDtos);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class OrderSystemRegisterRequest1 {\n");
    
    sb.append("    orderSystemRegisterDtos: ").append(toIndentedString(orderSystemRegisterDtos)).append("\n");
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
