/*
 * Groups one authorization result as a Gson-mapped bean with snake_case keys: a
 * DetailResultResponse1 outcome, the ETestingAuthorizationDTO1 it concerns, and an optional list
 * of ETestingAuthorizedItemDTO1 items. The two single references use getters, setters and chaining
 * setters, and the list also has an add method that creates the list on demand. equals, hashCode
 * and toString delegate to the nested objects, so comparison and printing go all the way down.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@ApiModel(description = "")
public class ETestingAuthorizationDetail1 {

    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("etesting_authorization_dto")
    private ETestingAuthorizationDTO1 etestingAuthorizationDto = null;

    /**
     * Starts as null, so calling the getter before any add or set returns null rather than an
     * empty list.
     */
    @SerializedName("etesting_authorized_item_dtos")
    private List<ETestingAuthorizedItemDTO1> etestingAuthorizedItemDtos = null;

    public ETestingAuthorizationDetail1() {

        super();
    }

    /**
     * Get detailResultResponse
     *
     * @return detailResultResponse
     **/
    @ApiModelProperty(required = true, value = "")
    public DetailResultResponse1 getDetailResultResponse() {

        return this.detailResultResponse;
    }

    public void setDetailResultResponse(final DetailResultResponse1 detailResultResponse) {

        this.detailResultResponse = detailResultResponse;
    }

    public ETestingAuthorizationDetail1 detailResultResponse(final DetailResultResponse1 detailResultResponse) {

        this.detailResultResponse = detailResultResponse;
        return this;
    }

    /**
     * Get etestingAuthorizationDto
     *
     * @return etestingAuthorizationDto
     **/
    @ApiModelProperty(required = true, value = "")
    public ETestingAuthorizationDTO1 getEtestingAuthorizationDto() {

        return this.etestingAuthorizationDto;
    }

    public void setEtestingAuthorizationDto(final ETestingAuthorizationDTO1 etestingAuthorizationDto) {

        this.etestingAuthorizationDto = etestingAuthorizationDto;
    }

    public ETestingAuthorizationDetail1 etestingAuthorizationDto(final ETestingAuthorizationDTO1 etestingAuthorizationDto) {

        this.etestingAuthorizationDto = etestingAuthorizationDto;
        return this;
    }

    /**
     * Stores the caller's list reference itself. Later adds through this object therefore change
     * that same list, and if the list passed here is unmodifiable, the add method throws
     * UnsupportedOperationException.
     */
    public ETestingAuthorizationDetail1 etestingAuthorizedItemDtos(final List<ETestingAuthorizedItemDTO1> etestingAuthorizedItemDtos) {

        this.etestingAuthorizedItemDtos = etestingAuthorizedItemDtos;
        return this;
    }

    /**
     * Creates an ArrayList on the first call while the list is still null, then appends;
     * duplicates and null items are appended as given.
     */
    public ETestingAuthorizationDetail1 addEtestingAuthorizedItemDtosItem(final ETestingAuthorizedItemDTO1 etestingAuthorizedItemDtosItem) {

        if (this.etestingAuthorizedItemDtos == null) {
            this.etestingAuthorizedItemDtos = new ArrayList<ETestingAuthorizedItemDTO1>();
        }
        this.etestingAuthorizedItemDtos.add(etestingAuthorizedItemDtosItem);
        return this;
    }

    /**
     * Get etestingAuthorizedItemDtos
     *
     * @return etestingAuthorizedItemDtos
     **/
    @ApiModelProperty(value = "")
    public List<ETestingAuthorizedItemDTO1> getEtestingAuthorizedItemDtos() {

        // Returns the live list, not a copy, so changes made by the caller show up in this object.
        return this.etestingAuthorizedItemDtos;
    }

    public void setEtestingAuthorizedItemDtos(final List<ETestingAuthorizedItemDTO1> etestingAuthorizedItemDtos) {

        this.etestingAuthorizedItemDtos = etestingAuthorizedItemDtos;
    }

    /**
     * Deep comparison: the nested objects' own equals methods decide. A null list is not equal to
     * an empty one, because Objects.equals(null, emptyList) is false.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final ETestingAuthorizationDetail1 ETestingAuthorizationDetail1 = (ETestingAuthorizationDetail1) o;
        if (!Objects.equals(this.detailResultResponse,
                ETestingAuthorizationDetail1.detailResultResponse) || !Objects.equals(this.etestingAuthorizationDto,
                        ETestingAuthorizationDetail1.etestingAuthorizationDto) || !Objects.equals(
                                this.etestingAuthorizedItemDtos, ETestingAuthorizationDetail1.etestingAuthorizedItemDtos)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {

        // Combines the nested objects' hash codes, matching the fields that equals reads.
        return Objects.hash(this.detailResultResponse, this.etestingAuthorizationDto, this.etestingAuthorizedItemDtos);
    }

    /**
     * Nested objects print their own multi-line dumps, which toIndentedString shifts right so they
     * appear as indented blocks under their label.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class ETestingAuthorizationDetail1 {\n");

        sb.append("    detailResultResponse: ").append(this.toIndentedString(this.detailResultResponse)).append("\n");
        sb.append("    etestingAuthorizationDto: ").append(this.toIndentedString(this.etestingAuthorizationDto)).append("\n");
        sb.append("    etestingAuthorizedItemDtos: ").append(this.toIndentedString(this.etestingAuthorizedItemDtos)).append("\n");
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
        // For a nested DetailResultResponse1, each of its field lines and its closing brace gain
        // four spaces, while its first line stays directly after the label.
        return o.toString().replace("\n", "\n    ");
    }
}
