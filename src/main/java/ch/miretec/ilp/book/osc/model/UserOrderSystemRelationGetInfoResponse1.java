/*
 * Holds the result of a get-info call as a JSON body: one overall result object plus an optional
 * list of per-item details. Gson's SerializedName maps each field to a snake_case key. Each field
 * has a fluent method that sets it and returns the same instance, so calls chain, next to plain
 * getters and setters. The details list stays null until it is set or gets its first item, and
 * equals, hashCode and toString all read the same two fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserOrderSystemRelationGetInfoResponse1 {
    /**
     * Marked required in the API model annotation, but nothing in this class checks it, and it
     * stays null until set.
     */
    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    /**
     * Null rather than empty by default, so callers of the getter must tell an absent list from an
     * empty one.
     */
    @SerializedName("user_order_system_relation_get_info_details")
    private List<UserOrderSystemRelationGetInfoDetail1> userOrderSystemRelationGetInfoDetails = null;

    public UserOrderSystemRelationGetInfoResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
        return this;
    }

    /**
     * Get globalResponse
     *
     * @return globalResponse
     */
    @ApiModelProperty(required = true, value = "")
    public GlobalResultResponse1 getGlobalResponse() {
        return globalResponse;
    }

    public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
    }

    public UserOrderSystemRelationGetInfoResponse1 userOrderSystemRelationGetInfoDetails(List<UserOrderSystemRelationGetInfoDetail1> userOrderSystemRelationGetInfoDetails) {
        this.userOrderSystemRelationGetInfoDetails = userOrderSystemRelationGetInfoDetails;
        return this;
    }

    /**
     * Creates the list on first use, so adding to a fresh instance works; after the list is set to
     * null, the next add starts a new empty list.
     */
    public UserOrderSystemRelationGetInfoResponse1 addUserOrderSystemRelationGetInfoDetailsItem(UserOrderSystemRelationGetInfoDetail1 userOrderSystemRelationGetInfoDetailsItem) {
        if (this.userOrderSystemRelationGetInfoDetails == null) {
            this.userOrderSystemRelationGetInfoDetails = new ArrayList<UserOrderSystemRelationGetInfoDetail1>();
        }
        this.userOrderSystemRelationGetInfoDetails.add(userOrderSystemRelationGetInfoDetailsItem);
        return this;
    }

    /**
     * Get userOrderSystemRelationGetInfoDetails
     *
     * @return userOrderSystemRelationGetInfoDetails
     */
    @ApiModelProperty(value = "")
    public List<UserOrderSystemRelationGetInfoDetail1> getUserOrderSystemRelationGetInfoDetails() {
        // Returns the stored list itself, so changes made through it alter this response and its
        // hash code.
        return userOrderSystemRelationGetInfoDetails;
    }

    public void setUserOrderSystemRelationGetInfoDetails(List<UserOrderSystemRelationGetInfoDetail1> userOrderSystemRelationGetInfoDetails) {
        this.userOrderSystemRelationGetInfoDetails = userOrderSystemRelationGetInfoDetails;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals an instance of this class,
        // even with the same field values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserOrderSystemRelationGetInfoResponse1 userOrderSystemRelationGetInfoResponse1 = (UserOrderSystemRelationGetInfoResponse1) o;
        return Objects.equals(this.globalResponse, userOrderSystemRelationGetInfoResponse1.globalResponse) &&
                Objects.equals(this.userOrderSystemRelationGetInfoDetails, userOrderSystemRelationGetInfoResponse1.userOrderSystemRelationGetInfoDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalResponse, userOrderSystemRelationGetInfoDetails);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class UserOrderSystemRelationGetInfoResponse1 {\n");

        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        sb.append("    userOrderSystemRelationGetInfoDetails: ").append(toIndentedString(userOrderSystemRelationGetInfoDetails)).append("\n");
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
        // For example a nested value printing "a\nb" appears as "a\n    b" beneath its field
        // label.
        return o.toString().replace("\n", "\n    ");
    }

}
