/*
 * Holds the JSON body of a delete response for file configuration exchanges: one global result
 * plus an optional list of per-item delete details. Gson maps each field to the snake_case key in
 * its @SerializedName. The fluent methods return this, so a response can be built in one chained
 * expression. The details list starts null and is created by the add method on first use. equals,
 * hashCode and toString all read both fields, so two responses are equal only when the global
 * results match and the lists match element by element.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileConfigExchangeDeleteResponse1 {

  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse;

  @SerializedName("file_config_exchange_delete_details")
  private List<FileConfigExchangeDeleteDetail1> fileConfigExchangeDeleteDetails = null;

  public FileConfigExchangeDeleteResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

  /**
   * Get globalResponse
   *
   * @return globalResponse
   */
  @ApiModelProperty(required = true, value = "")

  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  public FileConfigExchangeDeleteResponse1 fileConfigExchangeDeleteDetails(List<FileConfigExchangeDeleteDetail1> fileConfigExchangeDeleteDetails) {
    // Stores the caller's list by reference, so later changes to that list show through this
    // object and change its equals and hashCode.
    this.fileConfigExchangeDeleteDetails = fileConfigExchangeDeleteDetails;
    return this;
  }

  public FileConfigExchangeDeleteResponse1 addFileConfigExchangeDeleteDetailsItem(FileConfigExchangeDeleteDetail1 fileConfigExchangeDeleteDetailsItem) {
    // Creates the list on the first add; if the setter later puts null back, the next add starts a
    // fresh ArrayList.
    if (this.fileConfigExchangeDeleteDetails == null) {
      this.fileConfigExchangeDeleteDetails = new ArrayList<FileConfigExchangeDeleteDetail1>();
    }
    this.fileConfigExchangeDeleteDetails.add(fileConfigExchangeDeleteDetailsItem);
    return this;
  }

  /**
   * Get fileConfigExchangeDeleteDetails
   *
   * @return fileConfigExchangeDeleteDetails
   */
  @ApiModelProperty(value = "")

  public List<FileConfigExchangeDeleteDetail1> getFileConfigExchangeDeleteDetails() {
    return fileConfigExchangeDeleteDetails;
  }

  public void setFileConfigExchangeDeleteDetails(List<FileConfigExchangeDeleteDetail1> fileConfigExchangeDeleteDetails) {
    this.fileConfigExchangeDeleteDetails = fileConfigExchangeDeleteDetails;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means an instance of a subclass never equals
    // a plain instance.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigExchangeDeleteResponse1 fileConfigExchangeDeleteResponse = (FileConfigExchangeDeleteResponse1) o;
    return Objects.equals(this.globalResponse, fileConfigExchangeDeleteResponse.globalResponse) && Objects.equals(this.fileConfigExchangeDeleteDetails, fileConfigExchangeDeleteResponse.fileConfigExchangeDeleteDetails);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares; a null list contributes 0 while an empty
    // list contributes 1, so the two hash differently.
    return Objects.hash(globalResponse, fileConfigExchangeDeleteDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigExchangeDeleteResponse1 {\n");

    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    fileConfigExchangeDeleteDetails: ").append(toIndentedString(fileConfigExchangeDeleteDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Shifts every line after the first four spaces right, so a nested object's multi-line
    // toString lines up under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
