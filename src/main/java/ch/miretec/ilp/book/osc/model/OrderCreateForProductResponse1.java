/*
 * Models the reply to an order-creation batch: one overall result object plus an optional list of
 * per-entry details, mapped by Gson to global_response and order_create_for_product_details.
 * Unlike the request, the detail list starts as null and is only created on the first append, so a
 * reply with no details keeps the field null. Equality, hashing and the printed form cover both
 * fields and rely on the nested objects' own equals and toString.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrderCreateForProductResponse1 {
  /**
   * The required flag on this field's getter only documents it; nothing in this class rejects a
   * null overall result.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts null rather than empty, so an unset list and an empty list remain two distinct states.
   */
  @SerializedName("order_create_for_product_details")
  private List<OrderCreateForProductDetail1> orderCreateForProductDetails = null;

  public OrderCreateForProductResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

  /**
   * Get globalResponse
   * @return globalResponse
   **/
  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  /**
   * Keeps the caller's list by reference; appends made later through this object change that list
   * too.
   */
  public OrderCreateForProductResponse1 orderCreateForProductDetails(List<OrderCreateForProductDetail1> orderCreateForProductDetails) {
    this.orderCreateForProductDetails = orderCreateForProductDetails;
    return this;
  }

  /**
   * Creates the list lazily: on a fresh reply the first call yields a one-element ArrayList and
   * the second a two-element one, in call order; a list supplied earlier through a setter is
   * appended to instead and must accept add.
   */
  public OrderCreateForProductResponse1 addOrderCreateForProductDetailsItem(OrderCreateForProductDetail1 orderCreateForProductDetailsItem) {
    if (this.orderCreateForProductDetails == null) {
      this.orderCreateForProductDetails = new ArrayList<>();
    }
    this.orderCreateForProductDetails.add(orderCreateForProductDetailsItem);
    return this;
  }

  /**
   * Get orderCreateForProductDetails
   * @return orderCreateForProductDetails
   **/
  @ApiModelProperty("")
  public List<OrderCreateForProductDetail1> getOrderCreateForProductDetails() {
    return orderCreateForProductDetails;
  }

  public void setOrderCreateForProductDetails(List<OrderCreateForProductDetail1> orderCreateForProductDetails) {
    this.orderCreateForProductDetails = orderCreateForProductDetails;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderCreateForProductResponse1 orderCreateForProductResponse = (OrderCreateForProductResponse1) o;
    // Objects.equals treats two null detail lists as equal but a null list and an empty list as
    // different, so a reply given an empty list through the fluent setter does not equal a fresh
    // reply.
    return Objects.equals(this.globalResponse, orderCreateForProductResponse.globalResponse) &&
        Objects.equals(this.orderCreateForProductDetails, orderCreateForProductResponse.orderCreateForProductDetails);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal replies always produce equal hash
    // codes.
    return Objects.hash(globalResponse, orderCreateForProductDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderCreateForProductResponse1 {\n");

    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // A list prints through its own toString, and any newlines inside that output are pushed right
    // by four spaces.
    sb.append("    orderCreateForProductDetails: ").append(toIndentedString(orderCreateForProductDetails)).append("\n");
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
