/*
 * Describes one user-scoped order synchronisation entry: a correlation id, the user subject, the
 * target order system and an optional force flag, each mapped by Gson to a snake_case JSON key.
 * All four fields start null and are set either through chaining methods that return this or
 * through plain setters. equals, hashCode and toString cover all four fields in the same order,
 * and the nested order system object is compared, hashed and printed through its own methods.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class OrderSyncForUserDTO1 {
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("subject")
  private String subject = null;

  /**
   * Held by reference, so changing the nested object after this entry is built also changes this
   * entry's equality and hash code.
   */
  @SerializedName("order_system_dto")
  private OrderSystemDTO1 orderSystemDto = null;

  /**
   * The boxed Boolean keeps three states: true, false, or null when the flag was never set.
   */
  @SerializedName("force_sync")
  private Boolean forceSync = null;

  public OrderSyncForUserDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier to correlate. Required because we use it in implementation.
   * @return dtoId
   **/
  @ApiModelProperty(example = "1o38id", required = true, value = "DTO identifier to correlate. Required because we use it in implementation.")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public OrderSyncForUserDTO1 subject(String subject) {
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

  public OrderSyncForUserDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
    this.orderSystemDto = orderSystemDto;
    return this;
  }

  /**
   * Get orderSystemDto
   * @return orderSystemDto
   **/
  @ApiModelProperty(required = true, value = "")
  public OrderSystemDTO1 getOrderSystemDto() {
    return orderSystemDto;
  }

  public void setOrderSystemDto(OrderSystemDTO1 orderSystemDto) {
    this.orderSystemDto = orderSystemDto;
  }

  /**
   * Accepts null as well as true or false; passing null puts the flag back into its unset state.
   */
  public OrderSyncForUserDTO1 forceSync(Boolean forceSync) {
    this.forceSync = forceSync;
    return this;
  }

  /**
   * Force sync orders for user (or not)
   * @return forceSync
   **/
  @ApiModelProperty(example = "true", value = "Force sync orders for user (or not)")
  public Boolean isForceSync() {
    // Returns the boxed value, so unboxing it straight into a primitive boolean throws a
    // NullPointerException when the flag is unset.
    return forceSync;
  }

  public void setForceSync(Boolean forceSync) {
    this.forceSync = forceSync;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderSyncForUserDTO1 orderSyncForUserDTO = (OrderSyncForUserDTO1) o;
    // Fields are compared in order with Objects.equals, which treats two nulls as equal, so two
    // freshly built entries are equal and also share the same hash code.
    return Objects.equals(this.dtoId, orderSyncForUserDTO.dtoId) &&
        Objects.equals(this.subject, orderSyncForUserDTO.subject) &&
        Objects.equals(this.orderSystemDto, orderSyncForUserDTO.orderSystemDto) &&
        Objects.equals(this.forceSync, orderSyncForUserDTO.forceSync);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, keeping the two methods consistent; mutating a field
    // after storing the entry in a hash-based collection changes where it should be found.
    return Objects.hash(dtoId, subject, orderSystemDto, forceSync);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderSyncForUserDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    // The nested order system prints as its own multi-line block, which toIndentedString shifts
    // right by four spaces so it lines up under this label.
    sb.append("    orderSystemDto: ").append(toIndentedString(orderSystemDto)).append("\n");
    sb.append("    forceSync: ").append(toIndentedString(forceSync)).append("\n");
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
    // A null field prints as the text null instead of throwing, because the null case returns
    // before toString is called.
    return o.toString().replace("\n", "\n    ");
  }

}
