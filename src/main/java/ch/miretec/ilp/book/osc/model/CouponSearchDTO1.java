/*
 * Groups a correlation id, a coupon code and a nested order-system object, which Gson maps to
 * dto_id, coupon_code and order_system_dto. The fluent methods set a field and return the same
 * instance, so an entry can be built in one expression. equals, hashCode and toString use all
 * three fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * CouponSearchDTO
 */
public class CouponSearchDTO1 {
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("coupon_code")
    private String couponCode = null;

    @SerializedName("order_system_dto")
    private OrderSystemDTO1 orderSystemDto = null;

    /**
     * Chaining example: new CouponSearchDTO1().dtoId("x").couponCode(c).orderSystemDto(o) yields
     * one fully set instance; null is accepted for every field despite the required flags.
     */
    public CouponSearchDTO1 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

   /**
    * DTO identifier to correlate
    * @return dtoId
   **/
    @ApiModelProperty(example = "1o38id", required = true, value = "DTO identifier to correlate")
    public String getDtoId() {
        return dtoId;
    }

    public void setDtoId(String dtoId) {
        this.dtoId = dtoId;
    }

    public CouponSearchDTO1 couponCode(String couponCode) {
        this.couponCode = couponCode;
        return this;
    }

   /**
    * coupon code
    * @return couponCode
   **/
    @ApiModelProperty(example = "jrvq-u4s4-kb82", required = true, value = "coupon code")
    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public CouponSearchDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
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


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CouponSearchDTO1 couponSearchDTO = (CouponSearchDTO1) o;
        // The nested order-system objects compare through their own equals, so this comparison is
        // only as deep as that class's equals.
        return Objects.equals(this.dtoId, couponSearchDTO.dtoId) &&
                Objects.equals(this.couponCode, couponSearchDTO.couponCode) &&
                Objects.equals(this.orderSystemDto, couponSearchDTO.orderSystemDto);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dtoId, couponCode, orderSystemDto);
    }


    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class CouponSearchDTO1 {\n");
        
        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    couponCode: ").append(toIndentedString(couponCode)).append("\n");
        // The nested object's multi-line toString passes through toIndentedString, so its inner
        // lines sit four spaces deeper than this object's fields.
        sb.append("    orderSystemDto: ").append(toIndentedString(orderSystemDto)).append("\n");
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
        // Example: "a\nb" becomes "a\n    b"; the first line is left alone because it follows the
        // label on the same line.
        return o.toString().replace("\n", "\n    ");
    }

}
