/*
 * Carries one change notice: a correlation id, a subject string and an order-system object. Each
 * is read from and written to the snake_case JSON key named in its SerializedName annotation.
 * Every field has a chaining setter that returns this, plus a plain getter and setter, and all
 * fields start null. Equality, hashing and the text form use all three fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class UserOrderSystemRelationNotifyChangesDTO1 {
    @SerializedName("dto_id")
    private String dtoId = null;

    /**
     * Annotated as required only in the API description; the class itself accepts and keeps null.
     */
    @SerializedName("subject")
    private String subject = null;

    /**
     * Held by reference, since both setters store the given object as is, so later changes to that
     * object show through here.
     */
    @SerializedName("order_system_dto")
    private OrderSystemDTO1 orderSystemDto = null;

    public UserOrderSystemRelationNotifyChangesDTO1 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

    /**
     * DTO identifier to correlate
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

    public UserOrderSystemRelationNotifyChangesDTO1 subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * UUID of user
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

    public UserOrderSystemRelationNotifyChangesDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
        this.orderSystemDto = orderSystemDto;
        return this;
    }

    /**
     * Get orderSystemDto
     *
     * @return orderSystemDto
     */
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
        UserOrderSystemRelationNotifyChangesDTO1 userOrderSystemRelationNotifyChangesDTO1 = (UserOrderSystemRelationNotifyChangesDTO1) o;
        // Objects.equals treats two nulls in the same field as equal, and orderSystemDto equality
        // rests on that type's own equals.
        return Objects.equals(this.dtoId, userOrderSystemRelationNotifyChangesDTO1.dtoId) &&
                Objects.equals(this.subject, userOrderSystemRelationNotifyChangesDTO1.subject) &&
                Objects.equals(this.orderSystemDto, userOrderSystemRelationNotifyChangesDTO1.orderSystemDto);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects get equal hash codes; changing a
        // field after putting the object in a hash set or map changes its hash.
        return Objects.hash(dtoId, subject, orderSystemDto);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class UserOrderSystemRelationNotifyChangesDTO1 {\n");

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
    private String toIndentedString(java.lang.Object o) {
        // Null fields print as the word null rather than throwing, so toString works on a partly
        // filled instance.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
