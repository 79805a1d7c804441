/*
 * Describes one membership: a group id, a nested user object, numeric role and status codes, and
 * two timestamps kept as text. Gson reads and writes these under the keys shown in the
 * annotations. Every field is optional and starts as null, and each has a chaining method that
 * returns this plus a getter and setter. equals and hashCode use all six fields, and toString
 * prints them one per line.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * the membership object
 */
@ApiModel(description = "")

public class MembershipDTO1 {
  @SerializedName("group_id")
  private String groupId = null;

  /**
   * The key here is user_dto, while the timestamp keys below are camelCase; JSON must use exactly
   * these spellings for Gson to fill the fields.
   */
  @SerializedName("user_dto")
  private UserDTO1 userDto = null;

  /**
   * Declared as Integer rather than int, so an absent role stays null instead of becoming 0;
   * callers must check for null before unboxing, or they get a NullPointerException.
   */
  @SerializedName("role")
  private Integer role = null;

  /**
   * Follows the same boxing rule as role: null means unset, which is distinct from any numeric
   * code.
   */
  @SerializedName("status")
  private Integer status = null;

  /**
   * Kept as raw text and never parsed here, so any string is accepted and no time-zone handling
   * takes place.
   */
  @SerializedName("createdAt")
  private String createdAt = null;

  @SerializedName("lastUpdate")
  private String lastUpdate = null;

  public MembershipDTO1 groupId(String groupId) {
    this.groupId = groupId;
    return this;
  }

   /**
   * id of group
   * @return groupId
  **/
  @ApiModelProperty(value = "id of group")
  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public MembershipDTO1 userDto(UserDTO1 userDto) {
    this.userDto = userDto;
    return this;
  }

   /**
   * Get userDto
   * @return userDto
  **/
  @ApiModelProperty(value = "")
  public UserDTO1 getUserDto() {
    return userDto;
  }

  public void setUserDto(UserDTO1 userDto) {
    this.userDto = userDto;
  }

  public MembershipDTO1 role(Integer role) {
    this.role = role;
    return this;
  }

   /**
   * role of membership
   * @return role
  **/
  @ApiModelProperty(example = "1 (Owner)", value = "role of membership")
  public Integer getRole() {
    return role;
  }

  /**
   * Accepts any Integer; this class checks no range of codes.
   */
  public void setRole(Integer role) {
    this.role = role;
  }

  public MembershipDTO1 status(Integer status) {
    this.status = status;
    return this;
  }

   /**
   * status of membership
   * @return status
  **/
  @ApiModelProperty(example = "0 (Undefined)", value = "status of membership")
  public Integer getStatus() {
    return status;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  public MembershipDTO1 createdAt(String createdAt) {
    this.createdAt = createdAt;
    return this;
  }

   /**
   * creation date time of membership
   * @return createdAt
  **/
  @ApiModelProperty(example = "2022-03-24T14:20:04.999+01:00", value = "creation date time of membership")
  public String getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  public MembershipDTO1 lastUpdate(String lastUpdate) {
    this.lastUpdate = lastUpdate;
    return this;
  }

   /**
   * last update date time of membership
   * @return lastUpdate
  **/
  @ApiModelProperty(example = "2022-03-24T14:20:04.999+01:00", value = "last update date time of membership")
  public String getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(String lastUpdate) {
    this.lastUpdate = lastUpdate;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MembershipDTO1 membershipDTO = (MembershipDTO1) o;
    // Timestamps compare as strings, so two values naming the same instant with different offsets
    // make the objects unequal.
    return Objects.equals(this.groupId, membershipDTO.groupId) &&
        Objects.equals(this.userDto, membershipDTO.userDto) &&
        Objects.equals(this.role, membershipDTO.role) &&
        Objects.equals(this.status, membershipDTO.status) &&
        Objects.equals(this.createdAt, membershipDTO.createdAt) &&
        Objects.equals(this.lastUpdate, membershipDTO.lastUpdate);
  }

  @Override
  public int hashCode() {
    // The hash covers the nested user too, so changing that user after insertion into a hash-based
    // collection changes this object's hash.
    return Objects.hash(groupId, userDto, role, status, createdAt, lastUpdate);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MembershipDTO1 {\n");
    
    sb.append("    groupId: ").append(toIndentedString(groupId)).append("\n");
    sb.append("    userDto: ").append(toIndentedString(userDto)).append("\n");
    // Role and status print as bare numbers, with no name attached.
    sb.append("    role: ").append(toIndentedString(role)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    createdAt: ").append(toIndentedString(createdAt)).append("\n");
    sb.append("    lastUpdate: ").append(toIndentedString(lastUpdate)).append("\n");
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
