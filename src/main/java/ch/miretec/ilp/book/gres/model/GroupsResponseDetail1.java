/*
 * Holds one group's detail result as four nested parts: a result status plus group, member and
 * course information. Gson reads and writes these parts under the snake_case keys given in the
 * annotations. Each part has a chaining method that returns this, plus a plain getter and setter,
 * and all four start as null. Equality, hashing and the text form all use the same four fields in
 * the same order, so an instance works as a map key only while those fields stay unchanged.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * the groups detail response
 */
@ApiModel(description = "")

public class GroupsResponseDetail1 {
  /**
   * Marked required in the Swagger model, but nothing here checks that, so a freshly built or
   * partly parsed object still holds null.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("group_dto")
  private GroupDTO1 groupDto = null;

  @SerializedName("group_member_info_dto")
  private GroupMemberInfoDTO1 groupMemberInfoDto = null;

  @SerializedName("group_course_info_dto")
  private GroupCourseInfoDTO1 groupCourseInfoDto = null;

  /**
   * Stores the argument as is, null included, and returns this so calls can be chained, e.g. new
   * GroupsResponseDetail1().groupDto(g).groupCourseInfoDto(c).
   */
  public GroupsResponseDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

   /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public GroupsResponseDetail1 groupDto(GroupDTO1 groupDto) {
    this.groupDto = groupDto;
    return this;
  }

   /**
   * Get groupDto
   * @return groupDto
  **/
  @ApiModelProperty(value = "")
  public GroupDTO1 getGroupDto() {
    return groupDto;
  }

  public void setGroupDto(GroupDTO1 groupDto) {
    this.groupDto = groupDto;
  }

  public GroupsResponseDetail1 groupMemberInfoDto(GroupMemberInfoDTO1 groupMemberInfoDto) {
    this.groupMemberInfoDto = groupMemberInfoDto;
    return this;
  }

   /**
   * Get groupMemberInfoDto
   * @return groupMemberInfoDto
  **/
  @ApiModelProperty(value = "")
  public GroupMemberInfoDTO1 getGroupMemberInfoDto() {
    return groupMemberInfoDto;
  }

  public void setGroupMemberInfoDto(GroupMemberInfoDTO1 groupMemberInfoDto) {
    this.groupMemberInfoDto = groupMemberInfoDto;
  }

  public GroupsResponseDetail1 groupCourseInfoDto(GroupCourseInfoDTO1 groupCourseInfoDto) {
    this.groupCourseInfoDto = groupCourseInfoDto;
    return this;
  }

   /**
   * Get groupCourseInfoDto
   * @return groupCourseInfoDto
  **/
  @ApiModelProperty(value = "")
  public GroupCourseInfoDTO1 getGroupCourseInfoDto() {
    return groupCourseInfoDto;
  }

  public void setGroupCourseInfoDto(GroupCourseInfoDTO1 groupCourseInfoDto) {
    this.groupCourseInfoDto = groupCourseInfoDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass() rather than instanceof, so a subclass instance never equals an instance of
    // this class, even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GroupsResponseDetail1 groupsResponseDetail = (GroupsResponseDetail1) o;
    // Objects.equals counts two nulls as equal, so two objects with no fields set compare true.
    return Objects.equals(this.detailResultResponse, groupsResponseDetail.detailResultResponse) &&
        Objects.equals(this.groupDto, groupsResponseDetail.groupDto) &&
        Objects.equals(this.groupMemberInfoDto, groupsResponseDetail.groupMemberInfoDto) &&
        Objects.equals(this.groupCourseInfoDto, groupsResponseDetail.groupCourseInfoDto);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects give equal hash codes;
    // changing a field after the object is placed in a hash-based collection changes its hash
    // there.
    return Objects.hash(detailResultResponse, groupDto, groupMemberInfoDto, groupCourseInfoDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GroupsResponseDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    groupDto: ").append(toIndentedString(groupDto)).append("\n");
    sb.append("    groupMemberInfoDto: ").append(toIndentedString(groupMemberInfoDto)).append("\n");
    sb.append("    groupCourseInfoDto: ").append(toIndentedString(groupCourseInfoDto)).append("\n");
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
    // Indents every line after the first by four spaces, so a nested object's multi-line text sits
    // under its field label; for "a\nb" the result is "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
