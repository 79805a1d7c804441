/*
 * Carries the answer to a destination members request: one overall result object plus an optional
 * list of per-destination details, which Gson maps to global_response and
 * destination_members_details. Unlike the other list holders here, the detail list starts as null
 * and is only created when the first item is added. A response built without details therefore
 * keeps that field null. equals, hashCode and toString cover both fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DestinationMembersResponse1 {
    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    /**
     * Has no initializer, so null means no details were supplied; equals treats this as different
     * from an empty list.
     */
    @SerializedName("destination_members_details")
    private List<DestinationMembersDetail1> destinationMembersDetails;

    public DestinationMembersResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

    public DestinationMembersResponse1 destinationMembersDetails(List<DestinationMembersDetail1> destinationMembersDetails) {
        this.destinationMembersDetails = destinationMembersDetails;
        return this;
    }

    /**
     * Creates the list on first use, so add is never called on null. After that, items go into
     * whatever list is held, including one the caller supplied, which must then be modifiable.
     */
    public DestinationMembersResponse1 addDestinationMembersDetailsItem(DestinationMembersDetail1 destinationMembersDetailsItem) {
        if (this.destinationMembersDetails == null) {
            this.destinationMembersDetails = new ArrayList<DestinationMembersDetail1>();
        }
        this.destinationMembersDetails.add(destinationMembersDetailsItem);
        return this;
    }

    /**
     * Get destinationMembersDetails
     * @return destinationMembersDetails
     **/
    @ApiModelProperty(value = "")
    public List<DestinationMembersDetail1> getDestinationMembersDetails() {
        return destinationMembersDetails;
    }

    public void setDestinationMembersDetails(List<DestinationMembersDetail1> destinationMembersDetails) {
        this.destinationMembersDetails = destinationMembersDetails;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DestinationMembersResponse1 destinationMembersResponse1 = (DestinationMembersResponse1) o;
        // A response with a null detail list and one with an empty list are unequal, since
        // Objects.equals(null, emptyList) is false.
        return Objects.equals(this.globalResponse, destinationMembersResponse1.globalResponse) &&
                Objects.equals(this.destinationMembersDetails, destinationMembersResponse1.destinationMembersDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalResponse, destinationMembersDetails);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DestinationMembersResponse1 {\n");

        // A null global response prints as the word null rather than throwing, because
        // toIndentedString checks for null first.
        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        sb.append("    destinationMembersDetails: ").append(toIndentedString(destinationMembersDetails)).append("\n");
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
