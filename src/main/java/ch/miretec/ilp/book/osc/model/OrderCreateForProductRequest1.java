/*
 * Carries one batch of order-creation entries as a JSON request body, with Gson mapping the list
 * to the key order_create_for_product_dtos. The list starts as an empty ArrayList, so items can be
 * appended right away and a request with no entries still holds an empty array rather than null.
 * Equality, hashing and the printed form all depend on this single list.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrderCreateForProductRequest1 {
  @SerializedName("order_create_for_product_dtos")
  private List<OrderCreateForProductDTO1> orderCreateForProductDtos = new ArrayList<>();

  /**
   * Stores the caller's list by reference and returns this so calls can chain; later appends
   * through this object go into that same list object.
   */
  public OrderCreateForProductRequest1 orderCreateForProductDtos(List<OrderCreateForProductDTO1> orderCreateForProductDtos) {
    this.orderCreateForProductDtos = orderCreateForProductDtos;
    return this;
  }

  /**
   * Appends to whatever list is currently held, with no null check, so a list supplied earlier
   * through a setter must be non-null and accept add.
   */
  public OrderCreateForProductRequest1 addOrderCreateForProductDtosItem(OrderCreateForProductDTO1 orderCreateForProductDtosItem) {
    this.orderCreateForProductDtos.add(orderCreateForProductDtosItem);
    return this;
  }

  /**
   * Get orderCreateForProductDtos
   * @return orderCreateForProductDtos
   **/
  @ApiModelProperty(required = true, value = "")
  public List<OrderCreateForProductDTO1> getOrderCreateForProductDtos() {
    return orderCreateForProductDtos;
  }

  public void setOrderCreateForProductDtos(List<OrderCreateForProductDTO1> orderCreateForProductDtos) {
    this.orderCreateForProductDtos = orderCreateForProductDtos;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact runtime classes rather than using instanceof means a subclass instance never
    // equals an instance of this class, even with the same list.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderCreateForProductRequest1 orderCreateForProductRequest = (OrderCreateForProductRequest1) o;
    // List equality is positional: the same entries in a different order make two requests
    // unequal.
    return Objects.equals(this.orderCreateForProductDtos, orderCreateForProductRequest.orderCreateForProductDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(orderCreateForProductDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderCreateForProductRequest1 {\n");

    sb.append("    orderCreateForProductDtos: ").append(toIndentedString(orderCreateForProductDtos)).append("\n");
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
    // Example: a nested value printing as "class A {\n    x: 1\n}" becomes "class A {\n        x:
    // 1\n    }", so its inner lines sit under this field's label.
    return o.toString().replace("\n", "\n    ");
  }

}
