/*
 * Pairs an overall result with a single group detail, the one-item counterpart of
 * GroupsResponseMany1. Gson maps the two fields to global_response and groups_response_detail.
 * Both fields start as null and are set through chaining methods or setters, and equals, hashCode
 * and toString use both.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class GroupsResponseOne1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Not marked required, so callers should expect null here; toString then prints it as null.
   */
  @SerializedName("groups_response_detail")
  private GroupsResponseDetail1 groupsResponseDetail = null;

  public GroupsResponseOne1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  /**
   * Stores the given reference, so changing that detail later also changes this response and its
   * hash code.
   */
  public GroupsResponseOne1 groupsResponseDetail(GroupsResponseDetail1 groupsResponseDetail) {
    this.groupsResponseDetail = groupsResponseDetail;
    return this;
  }

   /**
   * Get groupsResponseDetail
   * @return groupsResponseDetail
  **/
  @ApiModelProperty(value = "")
  public GroupsResponseDetail1 getGroupsResponseDetail() {
    return groupsResponseDetail;
  }

  public void setGroupsResponseDetail(GroupsResponseDetail1 groupsResponseDetail) {
    this.groupsResponseDetail = groupsResponseDetail;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The getClass() comparison limits equality to the exact type, so subclass instances never
    // match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GroupsResponseOne1 groupsResponseOne = (GroupsResponseOne1) o;
    return Objects.equals(this.globalResponse, groupsResponseOne.globalResponse) &&
        Objects.equals(this.groupsResponseDetail, groupsResponseOne.groupsResponseDetail);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, groupsResponseDetail);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GroupsResponseOne1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // The nested detail's multi-line text gets four more spaces from toIndentedString, so its own
    // fields end up indented two levels.
    sb.append("    groupsResponseDetail: ").append(toIndentedString(groupsResponseDetail)).append("\n");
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
