/*
 * Carries the reply to a change notification: one overall result plus a list of per-notice
 * details, each pairing a result with the notice it concerns. Fields map to snake_case JSON keys
 * through SerializedName. They are filled by chaining methods that return this, by plain setters,
 * or item by item through the add method. The details list is null until first set or added to.
 * equals, hashCode and toString are built from the same two fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserOrderSystemRelationNotifyChangesResponse1 {
    /**
     * Marked required in the model annotation, but this class never checks it, so a response built
     * without it keeps null here.
     */
    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    /**
     * Null by default rather than empty, so callers of the getter must tell an absent list from an
     * empty one.
     */
    @SerializedName("user_order_system_relation_notify_changes_details")
    private List<UserOrderSystemRelationNotifyChangesDetail1> userOrderSystemRelationNotifyChangesDetails = null;

    public UserOrderSystemRelationNotifyChangesResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

    public UserOrderSystemRelationNotifyChangesResponse1 userOrderSystemRelationNotifyChangesDetails(List<UserOrderSystemRelationNotifyChangesDetail1> userOrderSystemRelationNotifyChangesDetails) {
        this.userOrderSystemRelationNotifyChangesDetails = userOrderSystemRelationNotifyChangesDetails;
        return this;
    }

    /**
     * On a fresh instance, two adds leave a list of size two, because the first call replaces the
     * null with a new ArrayList. After the list is set to null, the next add starts over with an
     * empty list.
     */
    public UserOrderSystemRelationNotifyChangesResponse1 addUserOrderSystemRelationNotifyChangesDetailsItem(UserOrderSystemRelationNotifyChangesDetail1 userOrderSystemRelationNotifyChangesDetailsItem) {
        if (this.userOrderSystemRelationNotifyChangesDetails == null) {
            this.userOrderSystemRelationNotifyChangesDetails = new ArrayList<UserOrderSystemRelationNotifyChangesDetail1>();
        }
        this.userOrderSystemRelationNotifyChangesDetails.add(userOrderSystemRelationNotifyChangesDetailsItem);
        return this;
    }

    /**
     * Get userOrderSystemRelationNotifyChangesDetails
     *
     * @return userOrderSystemRelationNotifyChangesDetails
     */

    @ApiModelProperty(value = "")
    public List<UserOrderSystemRelationNotifyChangesDetail1> getUserOrderSystemRelationNotifyChangesDetails() {
        return userOrderSystemRelationNotifyChangesDetails;
    }

    public void setUserOrderSystemRelationNotifyChangesDetails(List<UserOrderSystemRelationNotifyChangesDetail1> userOrderSystemRelationNotifyChangesDetails) {
        this.userOrderSystemRelationNotifyChangesDetails = userOrderSystemRelationNotifyChangesDetails;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Only instances of exactly this class can be equal, because getClass is compared instead
        // of using instanceof.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserOrderSystemRelationNotifyChangesResponse1 userOrderSystemRelationNotifyChangesResponse1 = (UserOrderSystemRelationNotifyChangesResponse1) o;
        return Objects.equals(this.globalResponse, userOrderSystemRelationNotifyChangesResponse1.globalResponse) &&
                Objects.equals(this.userOrderSystemRelationNotifyChangesDetails, userOrderSystemRelationNotifyChangesResponse1.userOrderSystemRelationNotifyChangesDetails);
    }

    @Override
    public int hashCode() {
        // Draws on the same fields as equals, and a list's hash depends on its elements in order,
        // so adding a detail changes the hash of this response.
        return Objects.hash(globalResponse, userOrderSystemRelationNotifyChangesDetails);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class UserOrderSystemRelationNotifyChangesResponse1 {\n");

        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        sb.append("    userOrderSystemRelationNotifyChangesDetails: ").append(toIndentedString(userOrderSystemRelationNotifyChangesDetails)).append("\n");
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
        // Nested values such as the details list print their own newlines, which are indented here
        // so the whole structure reads as one block.
        return o.toString().replace("\n", "\n    ");
    }

}
