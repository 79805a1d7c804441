/*
 * Combines a GlobalResultResponse1 with an optional list of FileConfigSaveDetail1 entries, under
 * the JSON keys global_response and file_config_save_details. Unlike the request wrappers, the
 * detail list starts null and is created only when the first item is appended. equals, hashCode
 * and toString delegate to the nested objects and the list.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileConfigSaveResponse1   {
  /**
   * Stays null until set, even though the getter's annotation marks it as required.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts null, so the getter returns null and Gson with default settings omits the key until a
   * list is set or an item is added.
   */
  @SerializedName("file_config_save_details")
  private List<FileConfigSaveDetail1> fileConfigSaveDetails = null;

  public FileConfigSaveResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public FileConfigSaveResponse1 fileConfigSaveDetails(List<FileConfigSaveDetail1> fileConfigSaveDetails) {
    this.fileConfigSaveDetails = fileConfigSaveDetails;
    return this;
  }

  /**
   * Creates the ArrayList on first use, so the first call works on a fresh instance; later calls
   * append to the same list, including one the caller passed in.
   */
  public FileConfigSaveResponse1 addFileConfigSaveDetailsItem(FileConfigSaveDetail1 fileConfigSaveDetailsItem) {
    if (this.fileConfigSaveDetails == null) {
      this.fileConfigSaveDetails = new ArrayList<FileConfigSaveDetail1>();
    }
    this.fileConfigSaveDetails.add(fileConfigSaveDetailsItem);
    return this;
  }

   /**
   * Get fileConfigSaveDetails
   * @return fileConfigSaveDetails
  **/
  @ApiModelProperty(value = "")
  public List<FileConfigSaveDetail1> getFileConfigSaveDetails() {
    // May return null; callers that iterate must check first.
    return fileConfigSaveDetails;
  }

  public void setFileConfigSaveDetails(List<FileConfigSaveDetail1> fileConfigSaveDetails) {
    this.fileConfigSaveDetails = fileConfigSaveDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigSaveResponse1 fileConfigSaveResponse1 = (FileConfigSaveResponse1) o;
    // A null list and an empty list are not equal, so a response built with
    // addFileConfigSaveDetailsItem never matches one whose list was never set.
    return Objects.equals(this.globalResponse, fileConfigSaveResponse1.globalResponse) &&
        Objects.equals(this.fileConfigSaveDetails, fileConfigSaveResponse1.fileConfigSaveDetails);
  }

  @Override
  public int hashCode() {
    // Hashes the global response and the list contents, so changing either after insertion into a
    // hashed collection changes the hash.
    return Objects.hash(globalResponse, fileConfigSaveDetails);
  }

  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class FileConfigSaveResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    fileConfigSaveDetails: ").append(toIndentedString(fileConfigSaveDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private java.lang.String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Indents the later lines of the nested objects' toString output by four spaces so they line
    // up under their labels.
    return o.toString().replace("\n", "\n    ");
  }

}
