/*
 * Pairs a per-item result with the change notice it answers, and serves as one element of the
 * details list in the change-notification response. Both objects map to snake_case JSON keys
 * through SerializedName. Both fields start null and are filled by chaining methods that return
 * this or by plain setters. equals, hashCode and toString all read both fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Detail responses for /order/createForProduct
 */
@ApiModel(description = "Detail responses for /order/createForProduct")
public class UserOrderSystemRelationNotifyChangesDetail1 {
    /**
     * Both fields are marked required in the API model annotations, yet they start null and no
     * method here rejects null.
     */
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("user_order_system_relation_notify_changes_dto")
    private UserOrderSystemRelationNotifyChangesDTO1 userOrderSystemRelationNotifyChangesDto = null;

    public UserOrderSystemRelationNotifyChangesDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
        return this;
    }

    /**
     * Get detailResultResponse
     *
     * @return detailResultResponse
     */
    @ApiModelProperty(required = true, value = "")
    public DetailResultResponse1 getDetailResultResponse() {
        return detailResultResponse;
    }

    public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
    }

    /**
     * Stores the reference as given, so the nested change notice is shared with whoever built it;
     * mutating it later also changes this detail and its hash code.
     */
    public UserOrderSystemRelationNotifyChangesDetail1 userOrderSystemRelationNotifyChangesDto(UserOrderSystemRelationNotifyChangesDTO1 userOrderSystemRelationNotifyChangesDto) {
        this.userOrderSystemRelationNotifyChangesDto = userOrderSystemRelationNotifyChangesDto;
        return this;
    }

    /**
     * Get userOrderSystemRelationNotifyChangesDto
     *
     * @return userOrderSystemRelationNotifyChangesDto
     */
    @ApiModelProperty(required = true, value = "")
    public UserOrderSystemRelationNotifyChangesDTO1 getUserOrderSystemRelationNotifyChangesDto() {
        return userOrderSystemRelationNotifyChangesDto;
    }

    public void setUserOrderSystemRelationNotifyChangesDto(UserOrderSystemRelationNotifyChangesDTO1 userOrderSystemRelationNotifyChangesDto) {
        this.userOrderSystemRelationNotifyChangesDto = userOrderSystemRelationNotifyChangesDto;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance is never equal to this
        // class's instances, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserOrderSystemRelationNotifyChangesDetail1 userOrderSystemRelationNotifyChangesDetail1 = (UserOrderSystemRelationNotifyChangesDetail1) o;
        return Objects.equals(this.detailResultResponse, userOrderSystemRelationNotifyChangesDetail1.detailResultResponse) &&
                Objects.equals(this.userOrderSystemRelationNotifyChangesDto, userOrderSystemRelationNotifyChangesDetail1.userOrderSystemRelationNotifyChangesDto);
    }

    @Override
    public int hashCode() {
        // Combines both fields in the order equals checks them; two details with null in both
        // fields hash alike and compare equal.
        return Objects.hash(detailResultResponse, userOrderSystemRelationNotifyChangesDto);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class UserOrderSystemRelationNotifyChangesDetail1 {\n");

        sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
        // The nested notice prints its own multi-line block, and toIndentedString shifts its inner
        // lines so they sit beneath this field's label.
        sb.append("    userOrderSystemRelationNotifyChangesDto: ").append(toIndentedString(userOrderSystemRelationNotifyChangesDto)).append("\n");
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
        // For example "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n    }".
        return o.toString().replace("\n", "\n    ");
    }

}
