/*
 * Pairs the outcome of one user-creation item with its payload. Gson maps a result object to
 * detail_result_response and a UserCreateDetailDTO1 to user_create_detail_dto. Both start as null
 * and are plain references set through fluent methods or setters. Two details are equal only when
 * both parts match. toString nests each part's own text, indented by four spaces.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * UserCreateDetail
 */
public class UserCreateDetail1 {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("user_create_detail_dto")
  private UserCreateDetailDTO1 userCreateDetailDto = null;

  public UserCreateDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

   /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    // The required flag only documents the Swagger model; nothing here rejects null, so a new
    // detail returns null until a value is set.
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  /**
   * Returns this so the result and the payload can be set in one chain.
   */
  public UserCreateDetail1 userCreateDetailDto(UserCreateDetailDTO1 userCreateDetailDto) {
    this.userCreateDetailDto = userCreateDetailDto;
    return this;
  }

   /**
   * Get userCreateDetailDto
   * @return userCreateDetailDto
  **/
  @ApiModelProperty(required = true, value = "")
  public UserCreateDetailDTO1 getUserCreateDetailDto() {
    return userCreateDetailDto;
  }

  public void setUserCreateDetailDto(UserCreateDetailDTO1 userCreateDetailDto) {
    this.userCreateDetailDto = userCreateDetailDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserCreateDetail1 userCreateDetail = (UserCreateDetail1) o;
    // Both fields go through Objects.equals, so two details whose fields are both null count as
    // equal.
    return Objects.equals(this.detailResultResponse, userCreateDetail.detailResultResponse) &&
        Objects.equals(this.userCreateDetailDto, userCreateDetail.userCreateDetailDto);
  }

  @Override
  public int hashCode() {
    // Hashing the same two fields that equals compares keeps equal details at the same hash; a
    // null field adds zero to the hash.
    return Objects.hash(detailResultResponse, userCreateDetailDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserCreateDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    userCreateDetailDto: ").append(toIndentedString(userCreateDetailDto)).append("\n");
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
    // A null part prints as the word null; non-null parts have their inner newlines followed by
    // four spaces.
    return o.toString().replace("\n", "\n    ");
  }

}
