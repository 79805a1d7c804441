/*
 * Holds the JSON body of a delete response whose per-item entries are
 * FileConfigExchangeDeleteDetail2, sharing the GlobalResultResponse1 global result type with the
 * first variant. Fields are bound to snake_case JSON keys by @SerializedName. The fluent methods
 * mutate and return this for chaining. The detail list stays null until a list is set or the first
 * item is added. equals and hashCode cover both fields and treat two nulls as equal. toString
 * prints both fields with nested output indented.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileConfigExchangeDeleteResponse2 {

  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse;

  @SerializedName("file_config_exchange_delete_details")
  private List<FileConfigExchangeDeleteDetail2> fileConfigExchangeDeleteDetails = null;

  public FileConfigExchangeDeleteResponse2 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public FileConfigExchangeDeleteResponse2 fileConfigExchangeDeleteDetails(List<FileConfigExchangeDeleteDetail2> fileConfigExchangeDeleteDetails) {
    // Assigns the given list itself, not a copy, so this object and the caller share it.
    this.fileConfigExchangeDeleteDetails = fileConfigExchangeDeleteDetails;
    return this;
  }

  public FileConfigExchangeDeleteResponse2 addFileConfigExchangeDeleteDetailsItem(FileConfigExchangeDeleteDetail2 fileConfigExchangeDeleteDetailsItem) {
    // Creates the ArrayList lazily so adding the first item works even when no list was ever set.
    if (this.fileConfigExchangeDeleteDetails == null) {
      this.fileConfigExchangeDeleteDetails = new ArrayList<FileConfigExchangeDeleteDetail2>();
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

  public List<FileConfigExchangeDeleteDetail2> getFileConfigExchangeDeleteDetails() {
    return fileConfigExchangeDeleteDetails;
  }

  public void setFileConfigExchangeDeleteDetails(List<FileConfigExchangeDeleteDetail2> fileConfigExchangeDeleteDetails) {
    this.fileConfigExchangeDeleteDetails = fileConfigExchangeDeleteDetails;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // A null argument or any other runtime class, including a subclass, is never equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigExchangeDeleteResponse2 fileConfigExchangeDeleteResponse = (FileConfigExchangeDeleteResponse2) o;
    // Compares by value: two responses built from equal global results and equal lists in the same
    // order are equal even if they are distinct objects.
    return Objects.equals(this.globalResponse, fileConfigExchangeDeleteResponse.globalResponse) && Objects.equals(this.fileConfigExchangeDeleteDetails, fileConfigExchangeDeleteResponse.fileConfigExchangeDeleteDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, fileConfigExchangeDeleteDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigExchangeDeleteResponse2 {\n");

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
    // Prefixes each embedded newline with four spaces; for example, "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
