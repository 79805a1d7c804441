/*
 * Holds one result pair for an order-system registration: a detail result and the registration DTO
 * it refers to, both mapped to snake_case JSON keys by Gson. Fields start null and are filled
 * either through the chaining methods, which return this so calls can be strung together, or
 * through the plain setters. No method validates or copies the values. equals, hashCode and
 * toString all read the same two fields, so a field added later must be added to all three.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * OrderSystemRegisterDetail1
 */
public class OrderSystemRegisterDetail1 {
  /**
   * Gson reads and writes the key given here, not the Java field name, so renaming the field alone
   * leaves the JSON unchanged.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("order_system_register_dto")
  private OrderSystemRegisterDTO1 orderSystemRegisterDto = null;

  public OrderSystemRegisterDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

   /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public OrderSystemRegisterDetail1 orderSystemRegisterDto(OrderSystemRegisterDTO1 orderSystemRegisterDto) {
    this.orderSystemRegisterDto = orderSystemRegisterDto;
    return this;
  }

   /**
   * Get orderSystemRegisterDto
   * @return orderSystemRegisterDto
  **/
  @ApiModelProperty(value = "")
  public OrderSystemRegisterDTO1 getOrderSystemRegisterDto() {
    return orderSystemRegisterDto;
  }

  public void setOrderSystemRegisterDto(OrderSystemRegisterDTO1 orderSystemRegisterDto) {
    this.orderSystemRegisterDto = orderSystemRegisterDto;
  }


  /**
   * Two instances are equal only when both are exactly this class, so a subclass never matches
   * because getClass is used. Each field must also match under Objects.equals, where two nulls
   * count as equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSystemRegisterDetail1 orderSystemRegisterDetail = (OrderSystemRegisterDetail1) o;
    return Objects.equals(this.detailResultResponse, orderSystemRegisterDetail.detailResultResponse) &&
        Objects.equals(this.orderSystemRegisterDto, orderSystemRegisterDetail.orderSystemRegisterDto);
  }

  @Override
  public int hashCode() {
    // Agrees with equals because it is built from the same two fields; a null field contributes 0.
    return Objects.hash(detailResultResponse, orderSystemRegisterDto);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class OrderSystemRegisterDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    orderSystemRegisterDto: ").append(toIndentedString(orderSystemRegisterDto)).append("\n");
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
    // Pushes every line after the first four spaces further in, so a nested object's block lines
    // up under its field: "A {\n    x: 1\n}" becomes "A {\n        x: 1\n    }".
    return o.toString().replace("\n", "\n    ");
  }

}
