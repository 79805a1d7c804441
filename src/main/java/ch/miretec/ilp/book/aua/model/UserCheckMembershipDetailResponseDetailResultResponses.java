/*
 * Describes one entry of a membership check: the subject acted on, whether the action is allowed,
 * and a nested detail result, each mapped to a snake_case JSON key for Gson. Every field starts as
 * null and stays null until a fluent method or setter assigns it, so readers must handle missing
 * values. Fluent methods return this for chaining; equals, hashCode and toString all cover the
 * same three fields, so two entries match only when all three match.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class UserCheckMembershipDetailResponseDetailResultResponses {

    @SerializedName("detail_result_response")
    private DetailResultResponse detailResultResponse = null;

    @SerializedName("action_on_subject")
    private String actionOnSubject = null;

    /**
     * Boxed Boolean, so it has three states: true, false, or null when nothing has set it.
     */
    @SerializedName("allowed")
    private Boolean allowed = null;

    public UserCheckMembershipDetailResponseDetailResultResponses detailResultResponse(DetailResultResponse detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
        return this;
    }

    @ApiModelProperty(value = "")
    public DetailResultResponse getDetailResultResponse() {
        return detailResultResponse;
    }

    public void setDetailResultResponse(DetailResultResponse detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
    }

    public UserCheckMembershipDetailResponseDetailResultResponses actionOnSubject(String actionOnSubject) {
        this.actionOnSubject = actionOnSubject;
        return this;
    }

    @ApiModelProperty(example = "WWWW-XXXX-YYYY-ZZZZ", value = "")
    public String getActionOnSubject() {
        return actionOnSubject;
    }

    public void setActionOnSubject(String actionOnSubject) {
        this.actionOnSubject = actionOnSubject;
    }

    public UserCheckMembershipDetailResponseDetailResultResponses allowed(Boolean allowed) {
        this.allowed = allowed;
        return this;
    }

    /**
     * Returns the boxed value; unboxing it directly, as in if (entry.isAllowed()), throws
     * NullPointerException when it is null.
     */
    @ApiModelProperty(example = "true", value = "")
    public Boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(Boolean allowed) {
        this.allowed = allowed;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserCheckMembershipDetailResponseDetailResultResponses userCheckMembershipDetailResponseDetailResultResponses = (UserCheckMembershipDetailResponseDetailResultResponses) o;

        // Objects.equals treats two nulls as equal, so two entries with all three fields unset
        // compare equal.
        return Objects.equals(this.detailResultResponse, userCheckMembershipDetailResponseDetailResultResponses.detailResultResponse) &&
                Objects.equals(this.actionOnSubject, userCheckMembershipDetailResponseDetailResultResponses.actionOnSubject) &&
                Objects.equals(this.allowed, userCheckMembershipDetailResponseDetailResultResponses.allowed);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, and hashing the same three fields that equals compares
        // keeps equal entries in the same hash bucket.
        return Objects.hash(detailResultResponse, actionOnSubject, allowed);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class UserCheckMembershipDetailResponseDetailResultResponses {\n");

        sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
        sb.append("    actionOnSubject: ").append(toIndentedString(actionOnSubject)).append("\n");
        // A null allowed prints as the text null rather than false, so unset and denied stay
        // distinguishable in logs.
        sb.append("    allowed: ").append(toIndentedString(allowed)).append("\n");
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
