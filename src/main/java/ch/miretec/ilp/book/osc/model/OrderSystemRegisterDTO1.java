/*
 * Links a user subject to an order system identifier, together with an optional correlation id,
 * mapped by Gson to dto_id, subject and order_system_identifier. All three strings start null and
 * are filled through chaining methods that return this or through plain setters. Equality, hashing
 * and the printed form cover all three fields in the same order.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class OrderSystemRegisterDTO1 {
  /**
   * Optional in the documentation, unlike subject and the identifier, but still compared by equals
   * and included in hashCode.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * The required flag on the subject getter is documentation only; a null subject is stored and
   * compared like any other value.
   */
  @SerializedName("subject")
  private String subject = null;

  @SerializedName("order_system_identifier")
  private String orderSystemIdentifier = null;

  public OrderSystemRegisterDTO1 dtoId(String dtoId) {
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

  public OrderSystemRegisterDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

  /**
   * UUID of user
   * @return subject
   **/
  @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * Stores the given string as is; nothing here trims, validates or checks it for uniqueness.
   */
  public OrderSystemRegisterDTO1 orderSystemIdentifier(String orderSystemIdentifier) {
    this.orderSystemIdentifier = orderSystemIdentifier;
    return this;
  }

  /**
   * Unique order system id
   * @return orderSystemIdentifier
   **/
  @ApiModelProperty(example = "OS-ID-3975_2", required = true, value = "Unique order system id")
  public String getOrderSystemIdentifier() {
    return orderSystemIdentifier;
  }

  public void setOrderSystemIdentifier(String orderSystemIdentifier) {
    this.orderSystemIdentifier = orderSystemIdentifier;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSystemRegisterDTO1 orderSystemRegisterDTO = (OrderSystemRegisterDTO1) o;
    // Objects.equals treats two nulls as equal, so two freshly built objects compare equal and
    // share a hash code.
    return Objects.equals(this.dtoId, orderSystemRegisterDTO.dtoId) &&
        Objects.equals(this.subject, orderSystemRegisterDTO.subject) &&
        Objects.equals(this.orderSystemIdentifier, orderSystemRegisterDTO.orderSystemIdentifier);
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields equals compares, so objects equal under equals always hash alike.
    return Objects.hash(dtoId, subject, orderSystemIdentifier);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderSystemRegisterDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    // Each field line ends with a newline before the closing brace, giving one field per line in
    // the printed form.
    sb.append("    orderSystemIdentifier: ").append(toIndentedString(orderSystemIdentifier)).append("\n");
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
    // Example: a value "a\nb" prints as "a\n    b", keeping continuation lines indented under the
    // label.
    return o.toString().replace("\n", "\n    ");
  }

}
