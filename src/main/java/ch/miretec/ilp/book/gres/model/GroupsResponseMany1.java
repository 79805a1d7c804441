/*
 * Wraps an overall result together with a list of per-group detail results, each a
 * GroupsResponseDetail1, which Gson maps to the keys global_response and groups_response_details.
 * The list can be supplied whole through the chaining method or setter. It can also be built one
 * item at a time with addGroupsResponseDetailsItem, which creates the list on first use. equals,
 * hashCode and toString all cover both fields.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * the groups response for multiple groups
 */

public class GroupsResponseMany1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts as null, not as an empty list, so readers must tell "no list" apart from "empty list";
   * the getter returns null until a list is set or an item is added.
   */
  @SerializedName("groups_response_details")
  private List<GroupsResponseDetail1> groupsResponseDetails = null;

  public GroupsResponseMany1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public GroupsResponseMany1 groupsResponseDetails(List<GroupsResponseDetail1> groupsResponseDetails) {
    // Keeps the caller's list itself rather than a copy, so later changes made through either
    // reference show up in both.
    this.groupsResponseDetails = groupsResponseDetails;
    return this;
  }

  public GroupsResponseMany1 addGroupsResponseDetailsItem(GroupsResponseDetail1 groupsResponseDetailsItem) {
    // Creates the list lazily so the first add succeeds on a fresh object; after
    // setGroupsResponseDetails(null), the next add creates a new list.
    if (this.groupsResponseDetails == null) {
      this.groupsResponseDetails = new ArrayList<GroupsResponseDetail1>();
    }
    this.groupsResponseDetails.add(groupsResponseDetailsItem);
    return this;
  }

   /**
   * Get groupsResponseDetails
   * @return groupsResponseDetails
  **/
  @ApiModelProperty(value = "")
  public List<GroupsResponseDetail1> getGroupsResponseDetails() {
    return groupsResponseDetails;
  }

  public void setGroupsResponseDetails(List<GroupsResponseDetail1> groupsResponseDetails) {
    this.groupsResponseDetails = groupsResponseDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GroupsResponseMany1 groupsResponseMany = (GroupsResponseMany1) o;
    // Lists compare element by element in order, so the same details in a different order make two
    // responses unequal.
    return Objects.equals(this.globalResponse, groupsResponseMany.globalResponse) &&
        Objects.equals(this.groupsResponseDetails, groupsResponseMany.groupsResponseDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, groupsResponseDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GroupsResponseMany1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    groupsResponseDetails: ").append(toIndentedString(groupsResponseDetails)).append("\n");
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
