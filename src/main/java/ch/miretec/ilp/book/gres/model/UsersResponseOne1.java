/*
 * A top-level Gson-mapped response under the JSON keys "global_response" and
 * "users_response_detail". It holds the overall result and an optional users detail, which in turn
 * holds the per-user result and the user data. The fluent setters allow chained construction and
 * the plain setters suit bean access. equals and hashCode compare both fields by value, all the
 * way down through the nested objects. toString builds an indented tree of the nested objects.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class UsersResponseOne1   {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * If the JSON lacks this key, it stays null, so callers must check it before they read the
   * nested user.
   */
  @SerializedName("users_response_detail")
  private UsersResponseDetail1 usersResponseDetail = null;

  public UsersResponseOne1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public UsersResponseOne1 usersResponseDetail(UsersResponseDetail1 usersResponseDetail) {
    this.usersResponseDetail = usersResponseDetail;
    return this;
  }

   /**
   * Get usersResponseDetail
   * @return usersResponseDetail
  **/
  @ApiModelProperty(value = "")
  public UsersResponseDetail1 getUsersResponseDetail() {
    return usersResponseDetail;
  }

  public void setUsersResponseDetail(UsersResponseDetail1 usersResponseDetail) {
    this.usersResponseDetail = usersResponseDetail;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UsersResponseOne1 usersResponseOne1 = (UsersResponseOne1) o;
    // Both the global result and the detail must match by their own equals.
    return Objects.equals(this.globalResponse, usersResponseOne1.globalResponse) &&
        Objects.equals(this.usersResponseDetail, usersResponseOne1.usersResponseDetail);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, usersResponseDetail);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UsersResponseOne1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // The nested detail prints its own block, and that block's lines move right by four spaces, so
    // the user lines inside it end up indented twice.
    sb.append("    usersResponseDetail: ").append(toIndentedString(usersResponseDetail)).append("\n");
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
