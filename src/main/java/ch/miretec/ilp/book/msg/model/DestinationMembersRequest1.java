/*
 * Wraps a list of destination member entries as the body of a request, which Gson maps to the JSON
 * key destination_members_dtos. The list starts empty. Callers can replace it outright through
 * destinationMembersDtos or setDestinationMembersDtos, or grow it one entry at a time through
 * addDestinationMembersDtosItem. equals, hashCode and toString all rest on that single list.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DestinationMembersRequest1 {
    
    @SerializedName("destination_members_dtos")
    private List<DestinationMembersDTO1> destinationMembersDtos = new ArrayList<DestinationMembersDTO1>();

    /**
     * Stores the caller's list itself, so items added later through addDestinationMembersDtosItem
     * go into that list. It must therefore be non-null and modifiable.
     */
    public DestinationMembersRequest1 destinationMembersDtos(List<DestinationMembersDTO1> destinationMembersDtos) {
        this.destinationMembersDtos = destinationMembersDtos;
        return this;
    }

    public DestinationMembersRequest1 addDestinationMembersDtosItem(DestinationMembersDTO1 destinationMembersDtosItem) {
        this.destinationMembersDtos.add(destinationMembersDtosItem);
        return this;
    }

    /**
     * Get destinationMembersDtos
     * @return destinationMembersDtos
     **/
    @ApiModelProperty(required = true, value = "")
    public List<DestinationMembersDTO1> getDestinationMembersDtos() {
        return destinationMembersDtos;
    }

    public void setDestinationMembersDtos(List<DestinationMembersDTO1> destinationMembersDtos) {
        this.destinationMembersDtos = destinationMembersDtos;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DestinationMembersRequest1 destinationMembersRequest1 = (DestinationMembersRequest1) o;
        // List equality goes element by element in order, so the same entries in a different order
        // make two requests unequal.
        return Objects.equals(this.destinationMembersDtos, destinationMembersRequest1.destinationMembersDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destinationMembersDtos);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DestinationMembersRequest1 {\n");
        
        sb.append("    destinationMembersDtos: ").append(toIndentedString(destinationMembersDtos)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Each element's multi-line text gains four spaces after every line break, which keeps
        // nested output lined up under its label.
        return o.toString().replace("\n", "\n    ");
    }
}
