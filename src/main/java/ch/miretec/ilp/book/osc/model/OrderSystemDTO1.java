/*
 * Identifies an order system by a correlation id, a unique identifier and a display name, mapped
 * by Gson to dto_id, order_system_identifier and order_system_name. It appears nested inside the
 * user sync entry, whose equals, hashCode and toString call into this class's versions. All three
 * strings start null and are set through chaining methods or setters; nothing here checks the
 * field marked required.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class OrderSystemDTO1 {
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Only this identifier is marked required in the documentation, yet the id and name also take
   * part in equality, so two objects with the same identifier but different names are not equal.
   */
  @SerializedName("order_system_identifier")
  private String orderSystemIdentifier = null;

  @SerializedName("order_system_name")
  private String orderSystemName = null;

  public OrderSystemDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier to correlate
   * @return dtoId
   **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  /**
   * Returns this so a caller can build an instance in one chained expression, for example dtoId
   * then orderSystemIdentifier then orderSystemName.
   */
  public OrderSystemDTO1 orderSystemIdentifier(String orderSystemIdentifier) {
    this.orderSystemIdentifier = orderSystemIdentifier;
    return this;
  }

  /**
   * Unique order system ID
   * @return orderSystemIdentifier
   **/
  @ApiModelProperty(example = "IAPROS1", required = true, value = "Unique order system ID")
  public String getOrderSystemIdentifier() {
    return orderSystemIdentifier;
  }

  public void setOrderSystemIdentifier(String orderSystemIdentifier) {
    this.orderSystemIdentifier = orderSystemIdentifier;
  }

  public OrderSystemDTO1 orderSystemName(String orderSystemName) {
    this.orderSystemName = orderSystemName;
    return this;
  }

  /**
   * Name of order system
   * @return orderSystemName
   **/
  @ApiModelProperty(example = "Acme Product- & Order System", value = "Name of order system")
  public String getOrderSystemName() {
    return orderSystemName;
  }

  public void setOrderSystemName(String orderSystemName) {
    this.orderSystemName = orderSystemName;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSystemDTO1 orderSystemDTO = (OrderSystemDTO1) o;
    // Compares all three strings case-sensitively through Objects.equals; a null field matches
    // only another null.
    return Objects.equals(this.dtoId, orderSystemDTO.dtoId) &&
        Objects.equals(this.orderSystemIdentifier, orderSystemDTO.orderSystemIdentifier) &&
        Objects.equals(this.orderSystemName, orderSystemDTO.orderSystemName);
  }

  @Override
  public int hashCode() {
    // Objects.hash over the same three fields keeps hashCode in step with equals.
    return Objects.hash(dtoId, orderSystemIdentifier, orderSystemName);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderSystemDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    orderSystemIdentifier: ").append(toIndentedString(orderSystemIdentifier)).append("\n");
    // A string field has no newlines in most values, so toIndentedString usually returns it
    // unchanged; embedded newlines would gain four spaces of indent.
    sb.append("    orderSystemName: ").append(toIndentedString(orderSystemName)).append("\n");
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
    // The null check runs first so an unset field prints as null rather than failing on toString.
    return o.toString().replace("\n", "\n    ");
  }

}
