/*
 * Models the reply to an activation request: one overall result object plus an optional list with
 * one detail per processed entry. The list is absent until set or until the first add creates it,
 * and Gson maps both fields to their snake_case keys. equals and hashCode cover both fields, so
 * two replies match only when their overall results and their detail lists, in order, match.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CouponActivateResponse
 */
public class CouponActivateResponse1 {
    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    /**
     * Null until set or added to, so code reading a reply must treat a missing detail list as
     * null, not empty.
     */
    @SerializedName("coupon_activate_details")
    private List<CouponActivateDetail1> couponActivateDetails = null;

    public CouponActivateResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
        return this;
    }

   /**
    * Get globalResponse
    * @return globalResponse
   **/
    @ApiModelProperty(required = true, value = "")
    public GlobalResultResponse1 getGlobalResponse() {
        return globalResponse;
    }

    public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
    }

    public CouponActivateResponse1 couponActivateDetails(List<CouponActivateDetail1> couponActivateDetails) {
        this.couponActivateDetails = couponActivateDetails;
        return this;
    }

    public CouponActivateResponse1 addCouponActivateDetailsItem(CouponActivateDetail1 couponActivateDetailsItem) {
        // Creates the list on first use; later calls append to that same list, keeping call order.
        if (this.couponActivateDetails == null) {
            this.couponActivateDetails = new ArrayList<CouponActivateDetail1>();
        }
        this.couponActivateDetails.add(couponActivateDetailsItem);
        return this;
    }

   /**
    * Get couponActivateDetails
    * @return couponActivateDetails
   **/
    @ApiModelProperty(value = "")
    public List<CouponActivateDetail1> getCouponActivateDetails() {
        return couponActivateDetails;
    }

    /**
     * Replaces the list with the caller's reference without copying, so a list set here and also
     * changed elsewhere changes this reply too.
     */
    public void setCouponActivateDetails(List<CouponActivateDetail1> couponActivateDetails) {
        this.couponActivateDetails = couponActivateDetails;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CouponActivateResponse1 couponActivateResponse = (CouponActivateResponse1) o;
        return Objects.equals(this.globalResponse, couponActivateResponse.globalResponse) &&
                Objects.equals(this.couponActivateDetails, couponActivateResponse.couponActivateDetails);
    }

    @Override
    public int hashCode() {
        // Two-field hash: with both fields null it is 961, since 1 becomes 31 and then 961 as each
        // null contributes 0.
        return Objects.hash(globalResponse, couponActivateDetails);
    }


    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class CouponActivateResponse1 {\n");
        
        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        sb.append("    couponActivateDetails: ").append(toIndentedString(couponActivateDetails)).append("\n");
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
