/*
 * Top-level membership check response: a global result paired with the detailed per-subject
 * breakdown, mapped to JSON keys for Gson. Both parts start null and are filled through fluent
 * methods, which return this for chaining, or through plain setters. equals and hashCode delegate
 * to the two parts' own implementations, and toString nests their output one indentation level
 * deeper.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class UserCheckMemebershipResponse {
    @SerializedName("global_response")
    private GlobalResultResponse globalResponse = null;

    /**
     * Null until assigned; the field keeps the object reference itself, so changes made through
     * either reference are visible through the other.
     */
    @SerializedName("user_check_membership_detail_response")
    private UserCheckMembershipDetailResponse userCheckMembershipDetailResponse = null;

    public UserCheckMemebershipResponse globalResponse(GlobalResultResponse globalResponse) {
        this.globalResponse = globalResponse;
        return this;
    }

    @ApiModelProperty(value = "")
    public GlobalResultResponse getGlobalResponse() {
        return globalResponse;
    }

    public void setGlobalResponse(GlobalResultResponse globalResponse) {
        this.globalResponse = globalResponse;
    }

    public UserCheckMemebershipResponse userCheckMembershipDetailResponse(UserCheckMembershipDetailResponse userCheckMembershipDetailResponse) {
        this.userCheckMembershipDetailResponse = userCheckMembershipDetailResponse;
        return this;
    }

    @ApiModelProperty(value = "")
    public UserCheckMembershipDetailResponse getUserCheckMembershipDetailResponse() {
        return userCheckMembershipDetailResponse;
    }

    public void setUserCheckMembershipDetailResponse(UserCheckMembershipDetailResponse userCheckMembershipDetailResponse) {
        this.userCheckMembershipDetailResponse = userCheckMembershipDetailResponse;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means a subclass instance is never equal to an instance of this
        // type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserCheckMemebershipResponse userCheckMemebershipResponse = (UserCheckMemebershipResponse) o;
        // Deep comparison: the detail part's equals in turn compares its calling subject and its
        // list of entries.
        return  Objects.equals(this.globalResponse, userCheckMemebershipResponse.globalResponse) &&
                Objects.equals(this.userCheckMembershipDetailResponse, userCheckMemebershipResponse.userCheckMembershipDetailResponse);
    }

    @Override
    public int hashCode() {
        // Null parts are allowed; Objects.hash folds in each part's own hashCode, which matches
        // what equals compares.
        return Objects.hash(globalResponse, userCheckMembershipDetailResponse);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class UserCheckMemebershipResponse {\n");

        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        sb.append("    userCheckMembershipDetailResponse: ").append(toIndentedString(userCheckMembershipDetailResponse)).append("\n");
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
        // For a nested detail response, each of its lines after the first gains four spaces, so
        // its fields sit one level under the userCheckMembershipDetailResponse label.
        return o.toString().replace("\n", "\n    ");
    }
}
