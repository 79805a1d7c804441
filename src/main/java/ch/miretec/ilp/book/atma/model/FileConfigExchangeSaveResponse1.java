/*
 * Carries a GlobalResultResponse1 under the JSON key global_response and a list of
 * FileConfigExchangeSaveDetail1 objects under file_config_exchange_save_details, both mapped by
 * Gson. Unlike the request wrappers, the list starts null and is only created when the first item
 * is appended. A response built without details therefore keeps a null list rather than an empty
 * one. Each field can be set through a chaining method that returns this or through a plain
 * setter. equals, hashCode and toString are all derived from the two fields.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileConfigExchangeSaveResponse1 {

  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Null until a list is set or the first item is added. The getter carries no required flag, so
   * code reading it must allow for null.
   */
  @SerializedName("file_config_exchange_save_details")
  private List<FileConfigExchangeSaveDetail1> fileConfigExchangeSaveDetails = null;

  public FileConfigExchangeSaveResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public FileConfigExchangeSaveResponse1 fileConfigExchangeSaveDetails(List<FileConfigExchangeSaveDetail1> fileConfigExchangeSaveDetails) {
    this.fileConfigExchangeSaveDetails = fileConfigExchangeSaveDetails;
    return this;
  }

  /**
   * Creates the ArrayList on first use; after that each call appends, so adding A then B leaves
   * the list as [A, B].
   */
  public FileConfigExchangeSaveResponse1 addFileConfigExchangeSaveDetailsItem(FileConfigExchangeSaveDetail1 fileConfigExchangeSaveDetailsItem) {
    if (this.fileConfigExchangeSaveDetails == null) {
      this.fileConfigExchangeSaveDetails = new ArrayList<FileConfigExchangeSaveDetail1>();
    }
    this.fileConfigExchangeSaveDetails.add(fileConfigExchangeSaveDetailsItem);
    return this;
  }

   /**
   * Get fileConfigExchangeSaveDetails
   * @return fileConfigExchangeSaveDetails
  **/
  @ApiModelProperty(value = "")
  public List<FileConfigExchangeSaveDetail1> getFileConfigExchangeSaveDetails() {
    return fileConfigExchangeSaveDetails;
  }

  public void setFileConfigExchangeSaveDetails(List<FileConfigExchangeSaveDetail1> fileConfigExchangeSaveDetails) {
    this.fileConfigExchangeSaveDetails = fileConfigExchangeSaveDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigExchangeSaveResponse1 fileConfigExchangeSaveResponse = (FileConfigExchangeSaveResponse1) o;
    // A null details list and an empty one are not equal, since Objects.equals(null, emptyList) is
    // false; toString likewise prints null versus [].
    return Objects.equals(this.globalResponse, fileConfigExchangeSaveResponse.globalResponse) &&
        Objects.equals(this.fileConfigExchangeSaveDetails, fileConfigExchangeSaveResponse.fileConfigExchangeSaveDetails);
  }

  @Override
  public int hashCode() {
    // Hashes both fields in declaration order, so it stays consistent with equals; a null field
    // contributes 0.
    return Objects.hash(globalResponse, fileConfigExchangeSaveDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigExchangeSaveResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    fileConfigExchangeSaveDetails: ").append(toIndentedString(fileConfigExchangeSaveDetails)).append("\n");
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
