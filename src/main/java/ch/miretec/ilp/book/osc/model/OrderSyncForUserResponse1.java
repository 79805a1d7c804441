/*
 * Holds the reply to a user sync batch: an overall result and an optional list of per-entry
 * details, mapped by Gson to global_response and order_sync_for_user_details. The detail list
 * stays null until a list is set or the first detail is appended, at which point an ArrayList is
 * created. equals and hashCode combine both fields, so two replies match only when their overall
 * results and every detail, in order, match.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrderSyncForUserResponse1 {
  /**
   * Overall result object; the required flag on its getter only documents it, and nothing in this
   * class rejects a null value.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts null, unlike the request's list, so a reply without details keeps this field null.
   */
  @SerializedName("order_sync_for_user_details")
  private List<OrderSyncForUserDetail1> orderSyncForUserDetails = null;

  public OrderSyncForUserResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public OrderSyncForUserResponse1 orderSyncForUserDetails(List<OrderSyncForUserDetail1> orderSyncForUserDetails) {
    this.orderSyncForUserDetails = orderSyncForUserDetails;
    return this;
  }

  /**
   * Creates the list lazily: on a fresh reply the first call yields one detail, the second two, in
   * call order; a list supplied earlier is appended to and must accept add.
   */
  public OrderSyncForUserResponse1 addOrderSyncForUserDetailsItem(OrderSyncForUserDetail1 orderSyncForUserDetailsItem) {
    if (this.orderSyncForUserDetails == null) {
      this.orderSyncForUserDetails = new ArrayList<>();
    }
    this.orderSyncForUserDetails.add(orderSyncForUserDetailsItem);
    return this;
  }

  /**
   * Get orderSyncForUserDetails
   * @return orderSyncForUserDetails
   **/
  @ApiModelProperty("")
  public List<OrderSyncForUserDetail1> getOrderSyncForUserDetails() {
    return orderSyncForUserDetails;
  }

  public void setOrderSyncForUserDetails(List<OrderSyncForUserDetail1> orderSyncForUserDetails) {
    this.orderSyncForUserDetails = orderSyncForUserDetails;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSyncForUserResponse1 orderSyncForUserResponse = (OrderSyncForUserResponse1) o;
    // Objects.equals treats two null detail lists as equal, but a null list and an empty list as
    // different.
    return Objects.equals(this.globalResponse, orderSyncForUserResponse.globalResponse) &&
        Objects.equals(this.orderSyncForUserDetails, orderSyncForUserResponse.orderSyncForUserDetails);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal replies give equal hash codes.
    return Objects.hash(globalResponse, orderSyncForUserDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderSyncForUserResponse1 {\n");

    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // Each detail prints as a multi-line block inside the list's brackets, indented four spaces by
    // toIndentedString.
    sb.append("    orderSyncForUserDetails: ").append(toIndentedString(orderSyncForUserDetails)).append("\n");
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
