/*
 * Carries the list of activation entries sent in one request, mapped by Gson to the key
 * coupon_activate_dtos. Items are added singly or the whole list is replaced, and equality,
 * hashing and printing depend on that list alone.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CouponActivateRequest
 */
public class CouponActivateRequest1 {
    /**
     * Starts as an empty ArrayList, so add works on a new instance without a null check, and a
     * fresh request hashes to 32, that is 31 times 1 plus the empty list's hash of 1.
     */
    @SerializedName("coupon_activate_dtos")
    private List<CouponActivateDTO1> couponActivateDtos = new ArrayList<CouponActivateDTO1>();

    public CouponActivateRequest1 couponActivateDtos(List<CouponActivateDTO1> couponActivateDtos) {
        this.couponActivateDtos = couponActivateDtos;
        return this;
    }

    public CouponActivateRequest1 addCouponActivateDtosItem(CouponActivateDTO1 couponActivateDtosItem) {
        // There is no lazy creation here: once the list has been set to null this call throws
        // NullPointerException, and a fixed-size list passed in would reject the add.
        this.couponActivateDtos.add(couponActivateDtosItem);
        return this;
    }

   /**
    * Get couponActivateDtos
    * @return couponActivateDtos
   **/
    @ApiModelProperty(required = true, value = "")
    public List<CouponActivateDTO1> getCouponActivateDtos() {
        return couponActivateDtos;
    }

    /**
     * Keeps the caller's reference, so the request and the caller share one list.
     */
    public void setCouponActivateDtos(List<CouponActivateDTO1> couponActivateDtos) {
        this.couponActivateDtos = couponActivateDtos;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CouponActivateRequest1 couponActivateRequest = (CouponActivateRequest1) o;
        return Objects.equals(this.couponActivateDtos, couponActivateRequest.couponActivateDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(couponActivateDtos);
    }


    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class CouponActivateRequest1 {\n");
        
        sb.append("    couponActivateDtos: ").append(toIndentedString(couponActivateDtos)).append("\n");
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
