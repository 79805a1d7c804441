/*
 * Holds one destination's member listing together with a correlation id, which Gson maps to the
 * JSON keys dto_id and members. Callers fill it either through the chaining methods, which return
 * this same instance, or through plain setters. equals, hashCode and toString all cover both
 * fields, and toString shifts each member's own multi-line text one level deeper.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Response object which contains info about a destination.
 **/
@ApiModel(description = "Response object which contains info about a destination.")
public class DestinationMembersDetailDTO1 {
    
    @SerializedName("dto_id")
    private String dtoId = null;
    
    /**
     * Starts as an empty list so addMembersItem can append right away without creating one first.
     */
    @SerializedName("members")
    private List<DestinationMembersDetailDTO1Members> members = new ArrayList<DestinationMembersDetailDTO1Members>();

    public DestinationMembersDetailDTO1 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

    /**
     * DTO identifier to correlate.
     * @return dtoId
     **/
    @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate.")
    public String getDtoId() {
        return dtoId;
    }

    public void setDtoId(String dtoId) {
        this.dtoId = dtoId;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes through either reference
     * are shared. Because addMembersItem appends to that same list, it must be non-null and
     * modifiable.
     */
    public DestinationMembersDetailDTO1 members(List<DestinationMembersDetailDTO1Members> members) {
        this.members = members;
        return this;
    }

    public DestinationMembersDetailDTO1 addMembersItem(DestinationMembersDetailDTO1Members membersItem) {
        this.members.add(membersItem);
        return this;
    }

    /**
     * Destination members.
     * @return members
     **/
    @ApiModelProperty(required = true, value = "Destination members.")
    public List<DestinationMembersDetailDTO1Members> getMembers() {
        return members;
    }

    public void setMembers(List<DestinationMembersDetailDTO1Members> members) {
        this.members = members;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class, even with identical field values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DestinationMembersDetailDTO1 destinationMembersDetailDTO1 = (DestinationMembersDetailDTO1) o;
        return Objects.equals(this.dtoId, destinationMembersDetailDTO1.dtoId) &&
            Objects.equals(this.members, destinationMembersDetailDTO1.members);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so objects that are equal also hash
        // alike.
        return Objects.hash(dtoId, members);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DestinationMembersDetailDTO1 {\n");
        
        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    members: ").append(toIndentedString(members)).append("\n");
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
        // Puts four spaces after every line break, so a nested object's continuation lines sit one
        // level further in than the enclosing field label.
        return o.toString().replace("\n", "\n    ");
    }
}
