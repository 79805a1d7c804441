/*
 * Wraps the answer to an order-system registration: a global result and a detail, which in turn
 * pairs a detail result with the registered DTO. Gson maps the fields to "global_response" and
 * "order_system_register_detail". The one-line chaining methods and the multi-line ones behave the
 * same way: they assign and return this. globalResponse is marked required in the API docs, but
 * nothing in this class enforces it, so both fields may stay null.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * OrderSystemRegisterResponse1
 */
public class OrderSystemRegisterResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("order_system_register_detail")
  private OrderSystemRegisterDetail1 orderSystemRegisterDetail = null;

  
  /**
   * Returns this so calls can be chained, e.g. new
   * OrderSystemRegisterResponse1().globalResponse(g).orderSystemRegisterDetail(d) sets both fields
   * on one object.
   */
  public OrderSystemRegisterResponse1 globalResponse(GlobalResultResponse1 globalResponse) { this.globalResponse = globalResponse; return this; }

  /**
   * Get globalResponse
   * @return globalResponse
   **/
  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() { return globalResponse; }
  
  public void setGlobalResponse(GlobalResultResponse1 globalResponse) { this.globalResponse = globalResponse; }

  
  public OrderSystemRegisterResponse1 orderSystemRegisterDetail(OrderSystemRegisterDetail1 orderSystemRegisterDetail) {
    this.orderSystemRegisterDetail = orderSystemRegisterDetail;
    return this;
  }

   /**
   * Get orderSystemRegisterDetail
   * @return orderSystemRegisterDetail
  **/
  @ApiModelProperty(value = "")
  public OrderSystemRegisterDetail1 getOrderSystemRegisterDetail() {
    return orderSystemRegisterDetail;
  }

  public void setOrderSystemRegisterDetail(OrderSystemRegisterDetail1 orderSystemRegisterDetail) {
    this.orderSystemRegisterDetail = orderSystemRegisterDetail;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSystemRegisterResponse1 orderSystemRegisterResponse = (OrderSystemRegisterResponse1) o;
    // Equality reaches down through orderSystemRegisterDetail, whose own equals compares its
    // result and DTO, so two responses match only when the whole nested tree matches.
    return Objects.equals(this.globalResponse, orderSystemRegisterResponse.globalResponse) &&
        Objects.equals(this.orderSystemRegisterDetail, orderSystemRegisterResponse.orderSystemRegisterDetail);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, orderSystemRegisterDetail);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class OrderSystemRegisterResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // A nested detail prints its own multi-line block; toIndentedString shifts it so its fields
    // sit four spaces deeper than this line.
    sb.append("    orderSystemRegisterDetail: ").append(toIndentedString(orderSystemRegisterDetail)).append("\n");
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
