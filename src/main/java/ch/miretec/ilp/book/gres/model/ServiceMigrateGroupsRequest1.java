/*
 * Carries a list of full group records as the JSON body under full_group_infos. Unlike the other
 * request classes here, the list starts as an empty ArrayList, so items can be added at once with
 * addFullGroupInfosItem. Equality, hashing and text output depend on the list alone.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Request to migrate full groups.
 */

public class ServiceMigrateGroupsRequest1 {
  /**
   * Starts as an empty list, so a new request serializes with an empty array and adding needs no
   * null check.
   */
  @SerializedName("full_group_infos")
  private List<FullGroupInfoDTO1> fullGroupInfos = new ArrayList<FullGroupInfoDTO1>();

  public ServiceMigrateGroupsRequest1 fullGroupInfos(List<FullGroupInfoDTO1> fullGroupInfos) {
    this.fullGroupInfos = fullGroupInfos;
    return this;
  }

  public ServiceMigrateGroupsRequest1 addFullGroupInfosItem(FullGroupInfoDTO1 fullGroupInfosItem) {
    // Creates no list here and relies on the list being non-null, so after fullGroupInfos(null) or
    // setFullGroupInfos(null) this call throws NullPointerException.
    this.fullGroupInfos.add(fullGroupInfosItem);
    return this;
  }

   /**
   * Get fullGroupInfos
   * @return fullGroupInfos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<FullGroupInfoDTO1> getFullGroupInfos() {
    return fullGroupInfos;
  }

  public void setFullGroupInfos(List<FullGroupInfoDTO1> fullGroupInfos) {
    this.fullGroupInfos = fullGroupInfos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ServiceMigrateGroupsRequest1 serviceMigrateGroupsRequest = (ServiceMigrateGroupsRequest1) o;
    return Objects.equals(this.fullGroupInfos, serviceMigrateGroupsRequest.fullGroupInfos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fullGroupInfos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ServiceMigrateGroupsRequest1 {\n");
    
    sb.append("    fullGroupInfos: ").append(toIndentedString(fullGroupInfos)).append("\n");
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
