/*
 * Describes a group with three string fields: a correlation id, an identifier marked as required,
 * and a display name, each mapped by Gson to the JSON key in its annotation. Values are set
 * through chaining methods that return this or through plain setters, and read through getters
 * carrying Swagger metadata. equals, hashCode and toString all cover the same three fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class GroupDTO1 {
    /**
     * Stays null unless set, and also when the JSON has no dto_id key.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("group_identifier")
    private String groupIdentifier = null;

    @SerializedName("name")
    private String name = null;

    public GroupDTO1 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

    /**
     * DTO identifier to correlate
     *
     * @return dtoId
     **/
    @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
    public String getDtoId() {
        return dtoId;
    }

    public void setDtoId(String dtoId) {
        this.dtoId = dtoId;
    }

    /**
     * The required flag in the getter's annotation is documentation only, because this method and
     * the setter store null or any string unchanged.
     */
    public GroupDTO1 groupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
        return this;
    }

    /**
     * unique group identifier created on AUA
     *
     * @return groupIdentifier
     **/
    @ApiModelProperty(example = "school-01-stu-ext", required = true, value = "unique group identifier created on AUA")
    public String getGroupIdentifier() {
        return groupIdentifier;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    public GroupDTO1 name(String name) {
        this.name = name;
        return this;
    }

    /**
     * name of group
     *
     * @return name
     **/
    @ApiModelProperty(example = "school-studenten", value = "name of group")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Because of the getClass() comparison, subclass instances never equal this class; two nulls
     * in the same field count as equal.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GroupDTO1 groupDTO1 = (GroupDTO1) o;
        return Objects.equals(this.dtoId, groupDTO1.dtoId) &&
                Objects.equals(this.groupIdentifier, groupDTO1.groupIdentifier) &&
                Objects.equals(this.name, groupDTO1.name);
    }

    /**
     * Uses the same three fields as equals, so equal groups hash alike; a new field must go into
     * both.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dtoId, groupIdentifier, name);
    }


    /**
     * With only groupIdentifier set, two of the three field lines read null, because
     * toIndentedString turns absent values into that text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class GroupDTO1 {\n");

        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    groupIdentifier: ").append(toIndentedString(groupIdentifier)).append("\n");
        sb.append("    name: ").append(toIndentedString(name)).append("\n");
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
        // Replaces each line break in a value with a line break plus four spaces, so multi-line
        // values stay inside the printed block.
        return o.toString().replace("\n", "\n    ");
    }

}
