/*
 * Carries the reply to an authorization request: one GlobalResultResponse1 and an optional list of
 * ETestingAuthorizationDetail1 entries, both mapped by Gson under snake_case keys. The list starts
 * as null and is created on the first add, while the other setters store the given references as
 * they are. equals, hashCode and toString cover both fields and reach into the nested objects.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ETestingAuthorizationResponse1 {

    /**
     * Starts as null until it is set; the required flag on its getter is not enforced by any
     * method here.
     */
    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    @SerializedName("etesting_authorization_details")
    private List<ETestingAuthorizationDetail1> etestingAuthorizationDetails = null;

    public ETestingAuthorizationResponse1() {

        super();
    }

    /**
     * Get globalResponse
     *
     * @return globalResponse
     **/
    @ApiModelProperty(required = true, value = "")
    public GlobalResultResponse1 getGlobalResponse() {

        return this.globalResponse;
    }

    public void setGlobalResponse(final GlobalResultResponse1 globalResponse) {

        this.globalResponse = globalResponse;
    }

    public ETestingAuthorizationResponse1 globalResponse(final GlobalResultResponse1 globalResponse) {

        this.globalResponse = globalResponse;
        return this;
    }

    /**
     * Keeps the given list reference, so the caller and this response share one list.
     */
    public ETestingAuthorizationResponse1 etestingAuthorizationDetails(final List<ETestingAuthorizationDetail1> etestingAuthorizationDetails) {

        this.etestingAuthorizationDetails = etestingAuthorizationDetails;
        return this;
    }

    /**
     * Creates an ArrayList when the list is null, so a first call on a fresh response works; later
     * calls append to the same list, including a list that was set earlier.
     */
    public ETestingAuthorizationResponse1 addEtestingAuthorizationDetailsItem(final ETestingAuthorizationDetail1 etestingAuthorizationDetailsItem) {

        if (this.etestingAuthorizationDetails == null) {
            this.etestingAuthorizationDetails = new ArrayList<ETestingAuthorizationDetail1>();
        }
        this.etestingAuthorizationDetails.add(etestingAuthorizationDetailsItem);
        return this;
    }

    /**
     * Get etestingAuthorizationDetails
     *
     * @return etestingAuthorizationDetails
     **/
    @ApiModelProperty(value = "")
    public List<ETestingAuthorizationDetail1> getEtestingAuthorizationDetails() {

        return this.etestingAuthorizationDetails;
    }

    public void setEtestingAuthorizationDetails(final List<ETestingAuthorizationDetail1> etestingAuthorizationDetails) {

        this.etestingAuthorizationDetails = etestingAuthorizationDetails;
    }

    /**
     * Response equality is deep: it needs equal global results and equal detail lists, and a null
     * list differs from an empty one.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final ETestingAuthorizationResponse1 ETestingAuthorizationResponse1 = (ETestingAuthorizationResponse1) o;
        if (!Objects.equals(this.globalResponse,
                ETestingAuthorizationResponse1.globalResponse) || !Objects.equals(this.etestingAuthorizationDetails,
                        ETestingAuthorizationResponse1.etestingAuthorizationDetails)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {

        // Hashes the same two fields that equals compares.
        return Objects.hash(this.globalResponse, this.etestingAuthorizationDetails);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class ETestingAuthorizationResponse1 {\n");

        sb.append("    globalResponse: ").append(this.toIndentedString(this.globalResponse)).append("\n");
        // Each detail in the list prints its own nested dump, so the output gains one indentation
        // level for each level of nesting.
        sb.append("    etestingAuthorizationDetails: ").append(this.toIndentedString(this.etestingAuthorizationDetails)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {

        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
