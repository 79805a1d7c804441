/*
 * Wraps the list of ETestingAuthorizationDTO1 entries sent in one authorization request, which
 * Gson maps under a single snake_case key. Unlike the neighbouring models, the list starts as an
 * empty ArrayList, so entries can be added right after construction.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ETestingAuthorizationRequest1 {

    @SerializedName("etesting_authorization_dtos")
    private List<ETestingAuthorizationDTO1> etestingAuthorizationDtos = new ArrayList<ETestingAuthorizationDTO1>();

    public ETestingAuthorizationRequest1() {

        super();
    }

    /**
     * Replaces the list with the caller's own reference. If null is passed here, a later add
     * throws NullPointerException, because the add method does no null check.
     */
    public ETestingAuthorizationRequest1 etestingAuthorizationDtos(final List<ETestingAuthorizationDTO1> etestingAuthorizationDtos) {

        this.etestingAuthorizationDtos = etestingAuthorizationDtos;
        return this;
    }

    /**
     * Appends to whatever list is currently held, which must be non-null and modifiable.
     */
    public ETestingAuthorizationRequest1 addEtestingAuthorizationDtosItem(final ETestingAuthorizationDTO1 etestingAuthorizationDtosItem) {

        this.etestingAuthorizationDtos.add(etestingAuthorizationDtosItem);
        return this;
    }

    /**
     * Get etestingAuthorizationDtos
     *
     * @return etestingAuthorizationDtos
     **/
    @ApiModelProperty(required = true, value = "")
    public List<ETestingAuthorizationDTO1> getEtestingAuthorizationDtos() {

        // Gives out the live list, so edits made through it change this request.
        return this.etestingAuthorizationDtos;
    }

    public void setEtestingAuthorizationDtos(final List<ETestingAuthorizationDTO1> etestingAuthorizationDtos) {

        this.etestingAuthorizationDtos = etestingAuthorizationDtos;
    }

    /**
     * Two requests are equal when their lists are equal element by element and in order, as
     * List.equals defines.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final ETestingAuthorizationRequest1 ETestingAuthorizationRequest1 = (ETestingAuthorizationRequest1) o;
        if (!Objects.equals(this.etestingAuthorizationDtos,
                ETestingAuthorizationRequest1.etestingAuthorizationDtos)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {

        return Objects.hash(this.etestingAuthorizationDtos);
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class ETestingAuthorizationRequest1 {\n");

        // The list's own toString puts its elements in brackets, and toIndentedString indents
        // their continuation lines by four spaces.
        sb.append("    etestingAuthorizationDtos: ").append(this.toIndentedString(this.etestingAuthorizationDtos)).append("\n");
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
