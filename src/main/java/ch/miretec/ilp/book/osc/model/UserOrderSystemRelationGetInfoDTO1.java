/*
 * Names one lookup of a user's relation to an order system: a correlation id, the user's subject
 * string and an optional order-system DTO. Gson maps these to "dto_id", "subject" and
 * "order_system_dto". Values go in through chaining methods that return this or through setters,
 * and the getters return them unchanged. subject is marked required in the API docs, but nothing
 * in this class checks it.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * UserOrderSystemRelationGetInfoDTO1
 */
public class UserOrderSystemRelationGetInfoDTO1 {
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Held as a plain string: the UUID-like form shown in the docs is not parsed or validated here,
   * so any text, including an empty one, is accepted.
   */
  @SerializedName("subject")
  private String subject = null;

  @SerializedName("order_system_dto")
  private OrderSystemDTO1 orderSystemDto = null;

  public UserOrderSystemRelationGetInfoDTO1 dtoId(String dtoId) {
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
   * Chaining form, e.g. new UserOrderSystemRelationGetInfoDTO1().dtoId(id).subject(s) sets two
   * fields and yields the same object.
   */
  public UserOrderSystemRelationGetInfoDTO1 subject(String subject) {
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

  public UserOrderSystemRelationGetInfoDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
    this.orderSystemDto = orderSystemDto;
    return this;
  }

   /**
   * Get orderSystemDto
   * @return orderSystemDto
  **/
  @ApiModelProperty(value = "")
  public OrderSystemDTO1 getOrderSystemDto() {
    return orderSystemDto;
  }

  public void setOrderSystemDto(OrderSystemDTO1 orderSystemDto) {
    this.orderSystemDto = orderSystemDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserOrderSystemRelationGetInfoDTO1 userOrderSystemRelationGetInfoDTO = (UserOrderSystemRelationGetInfoDTO1) o;
    // Strings compare by content, so two separately built lookups with equal dtoId and subject and
    // equal (or both null) DTOs are equal.
    return Objects.equals(this.dtoId, userOrderSystemRelationGetInfoDTO.dtoId) &&
        Objects.equals(this.subject, userOrderSystemRelationGetInfoDTO.subject) &&
        Objects.equals(this.orderSystemDto, userOrderSystemRelationGetInfoDTO.orderSystemDto);
  }

  @Override
  public int hashCode() {
    // Consistent with equals because it hashes the same three fields; a null field adds 0.
    return Objects.hash(dtoId, subject, orderSystemDto);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class UserOrderSystemRelationGetInfoDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    orderSystemDto: ").append(toIndentedString(orderSystemDto)).append("\n");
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
    // Only a nested DTO's text is likely to contain newlines; the two string fields normally pass
    // through unchanged.
    return o.toString().replace("\n", "\n    ");
  }

}
