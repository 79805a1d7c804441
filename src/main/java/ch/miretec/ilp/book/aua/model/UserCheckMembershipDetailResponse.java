/*
 * Holds one membership check result for a calling subject: its identifier plus a list of
 * per-subject detail entries, mapped to snake_case JSON keys for Gson. Fluent methods assign a
 * field and return this, so a response can be built in one chained expression, while the plain
 * setters serve code that expects bean accessors. equals and hashCode compare both fields by
 * value, and toString nests each entry's own output with extra indentation.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserCheckMembershipDetailResponse {

    @SerializedName("calling_subject")
    private String callingSubject = null;

    /**
     * Starts as an empty, non-null list so addDetailResultResponsesItem works on a fresh object;
     * passing null to either list setter makes a later add throw NullPointerException.
     */
    @SerializedName("detail_result_responses")
    private List<UserCheckMembershipDetailResponseDetailResultResponses> detailResultResponses = new ArrayList<>();

    public UserCheckMembershipDetailResponse callingSubject(String callingSubject) {
        this.callingSubject = callingSubject;
        return this;
    }

    @ApiModelProperty(example = "AAAA-BBBB-CCCC-DDDD", value = "")
    public String getCallingSubject() {
        return callingSubject;
    }

    public void setCallingSubject(String callingSubject) {
        this.callingSubject = callingSubject;
    }

    /**
     * Keeps the caller's list reference itself, so later changes the caller makes to that list
     * show up here and the reverse.
     */
    public UserCheckMembershipDetailResponse detailResultResponses(List<UserCheckMembershipDetailResponseDetailResultResponses> detailResultResponses) {
        this.detailResultResponses = detailResultResponses;
        return this;
    }

    public UserCheckMembershipDetailResponse addDetailResultResponsesItem(UserCheckMembershipDetailResponseDetailResultResponses detailResultResponsesItem) {
        this.detailResultResponses.add(detailResultResponsesItem);
        return this;
    }

    /**
     * Required is declared only in the API documentation; nothing in this class rejects a null or
     * empty list.
     */
    @ApiModelProperty(required = true, value = "")
    public List<UserCheckMembershipDetailResponseDetailResultResponses> getDetailResultResponses() {
        return detailResultResponses;
    }

    public void setDetailResultResponses(List<UserCheckMembershipDetailResponseDetailResultResponses> detailResultResponses) {
        this.detailResultResponses = detailResultResponses;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // this class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserCheckMembershipDetailResponse userCheckMembershipDetailResponse = (UserCheckMembershipDetailResponse) o;
        return Objects.equals(this.callingSubject, userCheckMembershipDetailResponse.callingSubject) &&
                Objects.equals(this.detailResultResponses, userCheckMembershipDetailResponse.detailResultResponses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(callingSubject, detailResultResponses);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class UserCheckMembershipDetailResponse {\n");

        sb.append("    callingSubject: ").append(toIndentedString(callingSubject)).append("\n");
        sb.append("    detailResultResponses: ").append(toIndentedString(detailResultResponses)).append("\n");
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
        // Indents every line after the first by four more spaces, so a nested value printing as "x
        // {\n    y: 1\n}" becomes "x {\n        y: 1\n    }" and sits as a block one level under
        // its field label.
        return o.toString().replace("\n", "\n    ");
    }

}
