/*
 * Describes one relation between a user and an order system as exchanged in JSON: a correlation
 * id, the order-system DTO, and two timestamps of type org.threeten.bp.OffsetDateTime. Each field
 * has a chaining method that assigns and returns this, and a plain setter; neither checks nor
 * copies its argument. equals, hashCode and toString each cover all four fields in the same order,
 * so they must be kept in step whenever a field is added or removed.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.OffsetDateTime;

/**
 * UserOrderSystemRelationDTO1
 */
public class UserOrderSystemRelationDTO1 {
  /**
   * Kept as an opaque string; this class never parses, trims or checks it, and it is the one field
   * not marked required.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("order_system_dto")
  private OrderSystemDTO1 orderSystemDto = null;

  /**
   * Both timestamps carry a UTC offset. No ordering between the two is checked here, and either
   * may be null until set.
   */
  @SerializedName("last_order_system_update")
  private OffsetDateTime lastOrderSystemUpdate = null;

  @SerializedName("last_profile_update")
  private OffsetDateTime lastProfileUpdate = null;

  /**
   * Chaining form, e.g. new UserOrderSystemRelationDTO1().dtoId(id).orderSystemDto(d) fills two
   * fields and yields the same object.
   */
  public UserOrderSystemRelationDTO1 dtoId(String dtoId) {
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

  public UserOrderSystemRelationDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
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

  public UserOrderSystemRelationDTO1 lastOrderSystemUpdate(OffsetDateTime lastOrderSystemUpdate) {
    this.lastOrderSystemUpdate = lastOrderSystemUpdate;
    return this;
  }

   /**
   * Get lastOrderSystemUpdate
   * @return lastOrderSystemUpdate
  **/
  @ApiModelProperty(example = "2020-10-20 10:09:30", required = true, value = "Unique order system ID")
  public OffsetDateTime getLastOrderSystemUpdate() {
    return lastOrderSystemUpdate;
  }

  public void setLastOrderSystemUpdate(OffsetDateTime lastOrderSystemUpdate) {
    this.lastOrderSystemUpdate = lastOrderSystemUpdate;
  }

  public UserOrderSystemRelationDTO1 lastProfileUpdate(OffsetDateTime lastProfileUpdate) {
    this.lastProfileUpdate = lastProfileUpdate;
    return this;
  }

   /**
   * Get lastProfileUpdate
   * @return lastProfileUpdate
  **/
  @ApiModelProperty(example = "2020-10-20 10:09:30", required = true, value = "Name of order system")
  public OffsetDateTime getLastProfileUpdate() {
    return lastProfileUpdate;
  }

  public void setLastProfileUpdate(OffsetDateTime lastProfileUpdate) {
    this.lastProfileUpdate = lastProfileUpdate;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserOrderSystemRelationDTO1 userOrderSystemRelationDTO = (UserOrderSystemRelationDTO1) o;
    // OffsetDateTime.equals compares both local date-time and offset, so 10:00+01:00 and 09:00Z
    // are unequal even though they are the same instant. This makes two relations differ in that
    // case.
    return Objects.equals(this.dtoId, userOrderSystemRelationDTO.dtoId) &&
        Objects.equals(this.orderSystemDto, userOrderSystemRelationDTO.orderSystemDto) &&
        Objects.equals(this.lastOrderSystemUpdate, userOrderSystemRelationDTO.lastOrderSystemUpdate) &&
        Objects.equals(this.lastProfileUpdate, userOrderSystemRelationDTO.lastProfileUpdate);
  }

  @Override
  public int hashCode() {
    // Built from the same four fields as equals; each null field contributes 0 to the hash.
    return Objects.hash(dtoId, orderSystemDto, lastOrderSystemUpdate, lastProfileUpdate);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class UserOrderSystemRelationDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    orderSystemDto: ").append(toIndentedString(orderSystemDto)).append("\n");
    // Timestamps print through OffsetDateTime.toString in ISO-8601 form, ending with the offset
    // such as +01:00 or Z.
    sb.append("    lastOrderSystemUpdate: ").append(toIndentedString(lastOrderSystemUpdate)).append("\n");
    sb.append("    lastProfileUpdate: ").append(toIndentedString(lastProfileUpdate)).append("\n");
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
    // A value with no newline, such as dtoId or a timestamp, comes back unchanged. Only line
    // breaks inside a nested object's text get the extra four spaces.
    return o.toString().replace("\n", "\n    ");
  }

}
