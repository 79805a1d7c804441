/*
 * Holds one activation entry that Gson maps to and from JSON: an identifier string plus nested
 * coupon and order-system objects. Each field has a fluent method that sets it and returns the
 * same instance for chaining, next to a plain getter and setter. Equality, hashing and the text
 * form all cover the same three fields, so two instances built from the same data compare equal
 * and print alike.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * CouponActivateDTO
 */
public class CouponActivateDTO1 {
    /**
     * Gson reads and writes this field under the key dto_id rather than the Java name, so renaming
     * the field leaves the JSON unchanged while changing the annotation changes the wire format.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("coupon_dto")
    private CouponDTO1 couponDto = null;

    @SerializedName("order_system_dto")
    private OrderSystemDTO1 orderSystemDto = null;

    /**
     * Returns this so calls chain, e.g. new CouponActivateDTO1().dtoId("a").couponDto(c); the
     * required flag on the getter is metadata only and nothing here rejects null.
     */
    public CouponActivateDTO1 dtoId(String dtoId) {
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

    public CouponActivateDTO1 couponDto(CouponDTO1 couponDto) {
        this.couponDto = couponDto;
        return this;
    }

   /**
    * Get couponDto
    * @return couponDto
   **/
    @ApiModelProperty(required = true, value = "")
    public CouponDTO1 getCouponDto() {
        return couponDto;
    }

    public void setCouponDto(CouponDTO1 couponDto) {
        this.couponDto = couponDto;
    }

    public CouponActivateDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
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
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base one, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CouponActivateDTO1 couponActivateDTO = (CouponActivateDTO1) o;
        return Objects.equals(this.dtoId, couponActivateDTO.dtoId) &&
                Objects.equals(this.couponDto, couponActivateDTO.couponDto) &&
                Objects.equals(this.orderSystemDto, couponActivateDTO.orderSystemDto);
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so equal objects hash alike; with all
        // three fields null the result is 29791, because 1 becomes 31, then 961, then 29791 as
        // each null adds 0.
        return Objects.hash(dtoId, couponDto, orderSystemDto);
    }


    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class CouponActivateDTO1 {\n");
        
        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    couponDto: ").append(toIndentedString(couponDto)).append("\n");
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
        return o.toString().replace("\n", "\n    ");
    }

}
