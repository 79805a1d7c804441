/*
 * Describes a single coupon by a correlation id, the coupon code and a subject string, serialized
 * by Gson under the keys in its annotations. Each field has a chaining setter alongside the usual
 * getter and setter, and equals, hashCode and toString use all three fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * CouponDTO
 */
public class CouponDTO1 {
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("coupon_code")
    private String couponCode = null;

    @SerializedName("subject")
    private String subject = null;

    /**
     * Unlike the dtoId of the activation and search entries, this one carries no required flag in
     * its annotation; for every field here the flag is metadata only and nothing in this class
     * checks it.
     */
    public CouponDTO1 dtoId(String dtoId) {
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

    public CouponDTO1 couponCode(String couponCode) {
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

    public CouponDTO1 subject(String subject) {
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


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CouponDTO1 couponDTO = (CouponDTO1) o;
        // Strings compare through Objects.equals, so two null codes match and case matters: a code
        // that differs only in letter case makes the objects unequal.
        return Objects.equals(this.dtoId, couponDTO.dtoId) &&
                Objects.equals(this.couponCode, couponDTO.couponCode) &&
                Objects.equals(this.subject, couponDTO.subject);
    }

    @Override
    public int hashCode() {
        // Mirrors equals, so equal coupons land in the same hash bucket; a coupon with every field
        // null hashes to 29791.
        return Objects.hash(dtoId, couponCode, subject);
    }


    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class CouponDTO1 {\n");
        
        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    couponCode: ").append(toIndentedString(couponCode)).append("\n");
        sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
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
        // Strings without line breaks pass through unchanged; only multi-line values get the extra
        // indentation.
        return o.toString().replace("\n", "\n    ");
    }

}
