/*
 * Carries the search entries sent in one request as a list that Gson maps to coupon_search_dtos.
 * The list can be replaced or extended one item at a time, and equality, hashing and printing
 * depend on it alone.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CouponSearchRequest
 */
public class CouponSearchRequest1 {
    /**
     * Initialized to an empty ArrayList so add works on a new instance; a fresh request hashes to
     * 32, that is 31 times 1 plus 1 for the empty list.
     */
    @SerializedName("coupon_search_dtos")
    private List<CouponSearchDTO1> couponSearchDtos = new ArrayList<CouponSearchDTO1>();

    public CouponSearchRequest1 couponSearchDtos(List<CouponSearchDTO1> couponSearchDtos) {
        this.couponSearchDtos = couponSearchDtos;
        return this;
    }

    public CouponSearchRequest1 addCouponSearchDtosItem(CouponSearchDTO1 couponSearchDtosItem) {
        // Appends without a null check, so it throws NullPointerException once the list has been
        // set to null.
        this.couponSearchDtos.add(couponSearchDtosItem);
        return this;
    }

   /**
    * Get couponSearchDtos
    * @return couponSearchDtos
   **/
    @ApiModelProperty(required = true, value = "")
    public List<CouponSearchDTO1> getCouponSearchDtos() {
        return couponSearchDtos;
    }

    public void setCouponSearchDtos(List<CouponSearchDTO1> couponSearchDtos) {
        this.couponSearchDtos = couponSearchDtos;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CouponSearchRequest1 couponSearchRequest = (CouponSearchRequest1) o;
        // Two requests are equal when their lists hold equal entries in the same order.
        return Objects.equals(this.couponSearchDtos, couponSearchRequest.couponSearchDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(couponSearchDtos);
    }


    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class CouponSearchRequest1 {\n");
        
        sb.append("    couponSearchDtos: ").append(toIndentedString(couponSearchDtos)).append("\n");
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
