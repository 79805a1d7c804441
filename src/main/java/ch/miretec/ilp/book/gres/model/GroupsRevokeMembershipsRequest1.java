/*
 * Carries a group id and a list of subject strings as one JSON body, under the keys group_id and
 * subjects. The subject list can be passed whole or grown one item at a time, and either way it is
 * held by reference. Equality, hashing and text output cover both fields.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Request to remove multiple memberships.
 */

public class GroupsRevokeMembershipsRequest1 {
  /**
   * A plain string whose format nothing here checks, so any text, empty or null, is accepted.
   */
  @SerializedName("group_id")
  private String groupId = null;

  @SerializedName("subjects")
  private List<String> subjects = null;

  public GroupsRevokeMembershipsRequest1 groupId(String groupId) {
    this.groupId = groupId;
    return this;
  }

   /**
   * group_id of the parent group
   * @return groupId
  **/
  @ApiModelProperty(example = "c2f3fb56-4194-4af6-a007-9fe403a2abeb", required = true, value = "group_id of the parent group")
  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public GroupsRevokeMembershipsRequest1 subjects(List<String> subjects) {
    this.subjects = subjects;
    return this;
  }

  /**
   * Creates an ArrayList on first use, then appends; duplicates are kept, so adding the same
   * subject twice lists it twice.
   */
  public GroupsRevokeMembershipsRequest1 addSubjectsItem(String subjectsItem) {
    if (this.subjects == null) {
      this.subjects = new ArrayList<String>();
    }
    this.subjects.add(subjectsItem);
    return this;
  }

   /**
   * Get subjects
   * @return subjects
  **/
  @ApiModelProperty(value = "")
  public List<String> getSubjects() {
    return subjects;
  }

  public void setSubjects(List<String> subjects) {
    this.subjects = subjects;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GroupsRevokeMembershipsRequest1 groupsRevokeMembershipsRequest = (GroupsRevokeMembershipsRequest1) o;
    // Subjects compare in order, so the same subjects in a different order make two requests
    // unequal; a null list and an empty list also differ.
    return Objects.equals(this.groupId, groupsRevokeMembershipsRequest.groupId) &&
        Objects.equals(this.subjects, groupsRevokeMembershipsRequest.subjects);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupId, subjects);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GroupsRevokeMembershipsRequest1 {\n");
    
    sb.append("    groupId: ").append(toIndentedString(groupId)).append("\n");
    // The list prints through its own toString, e.g. [a, b].
    sb.append("    subjects: ").append(toIndentedString(subjects)).append("\n");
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
