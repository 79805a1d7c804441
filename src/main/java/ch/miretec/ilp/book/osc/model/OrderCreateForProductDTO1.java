/*
 * Carries the input for creating license orders for one product: a user subject, a product
 * reference and type, an order-system object and a correlation id, with JSON keys taken from the
 * SerializedName annotations. Each field can be set either by a chaining method that returns this
 * instance or by a plain setter. No method here checks the values, so the required markers in the
 * ApiModelProperty annotations only describe the API contract. equals, hashCode and toString all
 * walk the same five fields in the same order.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DTO for creating license order.
 */
public class OrderCreateForProductDTO1 {
  /** DTO identifier for correlation. */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("subject")
  private String subject = null;

  @SerializedName("product_reference")
  private String productReference = null;

  /**
   * Held by reference, not copied; equality and printing for this field come from
   * OrderSystemDTO1's own equals and toString.
   */
  @SerializedName("order_system_dto")
  private OrderSystemDTO1 orderSystemDto = null;

  /**
   * A plain string rather than an enum, so any text is accepted here; the EPRODUCT_TYPE values
   * listed on the getter appear only in the API documentation.
   */
  @SerializedName("product_type")
  private String productType = null;

  /**
   * Fluent form of setDtoId: it returns this so that calls chain, as in new
   * OrderCreateForProductDTO1().subject(s).productReference(r).dtoId(id).
   */
  public OrderCreateForProductDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier to correlate.
   *
   * @return dtoId
   */
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public OrderCreateForProductDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

  /**
   * UUID of user.
   *
   * @return subject
   */
  @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public OrderCreateForProductDTO1 productReference(String productReference) {
    this.productReference = productReference;
    return this;
  }

  /**
   * Unique reference of eproduct.
   *
   * @return productReference
   */
  @ApiModelProperty(example = "1AFE", required = true, value = "Unique reference of eproduct")
  public String getProductReference() {
    return productReference;
  }

  public void setProductReference(String productReference) {
    this.productReference = productReference;
  }

  public OrderCreateForProductDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
    this.orderSystemDto = orderSystemDto;
    return this;
  }

  /**
   * Get orderSystemDto.
   *
   * @return orderSystemDto
   */
  @ApiModelProperty(required = true, value = "")
  public OrderSystemDTO1 getOrderSystemDto() {
    return orderSystemDto;
  }

  public void setOrderSystemDto(OrderSystemDTO1 orderSystemDto) {
    this.orderSystemDto = orderSystemDto;
  }

  public OrderCreateForProductDTO1 productType(String productType) {
    this.productType = productType;
    return this;
  }

  /**
   * Type of the product. One of: [EPRODUCT_TYPE_COURSE, EPRODUCT_TYPE_ISSUE, EPRODUCT_TYPE_TOPIC, EPRODUCT_TYPE_EXERCISE, EPRODUCT_TYPE_ASSET, EPRODUCT_TYPE_PERMISSION]
   *
   * @return productType
   */
  @ApiModelProperty(example = "EPRODUCT_TYPE_COURSE", required = true, value = "Type of the product. One of: [EPRODUCT_TYPE_COURSE, EPRODUCT_TYPE_ISSUE, EPRODUCT_TYPE_TOPIC, EPRODUCT_TYPE_EXERCISE, EPRODUCT_TYPE_ASSET, EPRODUCT_TYPE_PERMISSION]")
  public String getProductType() {
    return productType;
  }

  public void setProductType(String productType) {
    this.productType = productType;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses the exact runtime class, so a subclass instance with identical fields still compares
    // unequal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderCreateForProductDTO1 orderCreateForProductDTO1 = (OrderCreateForProductDTO1) o;
    // Fields are compared in declaration order, and the && chain stops at the first mismatch; a
    // null field equals only a null field.
    return Objects.equals(this.dtoId, orderCreateForProductDTO1.dtoId) &&
            Objects.equals(this.subject, orderCreateForProductDTO1.subject) &&
            Objects.equals(this.productReference, orderCreateForProductDTO1.productReference) &&
            Objects.equals(this.orderSystemDto, orderCreateForProductDTO1.orderSystemDto) &&
            Objects.equals(this.productType, orderCreateForProductDTO1.productType);
  }

  @Override
  public int hashCode() {
    // Built from the same five fields as equals, which keeps hash-based collections consistent;
    // changing a field after insertion into such a collection changes this value.
    return Objects.hash(dtoId, subject, productReference, orderSystemDto, productType);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderCreateForProductDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    productReference: ").append(toIndentedString(productReference)).append("\n");
    // The nested order-system object is printed through its own toString, with any line breaks in
    // it pushed four spaces further in.
    sb.append("    orderSystemDto: ").append(toIndentedString(orderSystemDto)).append("\n");
    sb.append("    productType: ").append(toIndentedString(productType)).append("\n");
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
    // replace turns every newline into a newline plus four spaces, so a value "a\nb" prints as a
    // after the label and then "    b" on the next line.
    return o.toString().replace("\n", "\n    ");
  }
}
