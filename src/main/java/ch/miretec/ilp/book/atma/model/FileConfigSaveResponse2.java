/*
 * Holds the reply to a file config save as two Gson-mapped fields: one overall result object under
 * global_response and a list of per-file details under file_config_save_details. Callers fill it
 * through the chaining methods, which return this same instance, or through plain setters. Both
 * kinds store the given references as they are, with no copy and no check. equals, hashCode and
 * toString all read the same two fields, so a new field has to be added to all three.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Contain the global result response, and a list of file config save details
 */
public class FileConfigSaveResponse2 {

  /**
   * Gson reads and writes this field under the snake_case key. The getter's Swagger mark says
   * required, but that is documentation only, and a JSON body without the key leaves the field
   * null.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("file_config_save_details")
  private List<FileConfigSaveDetail2> fileConfigSaveDetails = null;

  public FileConfigSaveResponse2 () {
    super();
  }

  public FileConfigSaveResponse2 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public FileConfigSaveResponse2 fileConfigSaveDetails(List<FileConfigSaveDetail2> fileConfigSaveDetails) {
    this.fileConfigSaveDetails = fileConfigSaveDetails;
    return this;
  }

  /**
   * Creates the list on first use, so a fresh instance can take items without a setter call first.
   * If a list was passed in earlier, the item is appended to that caller's list object itself.
   */
  public FileConfigSaveResponse2 addFileConfigSaveDetailsItem(FileConfigSaveDetail2 fileConfigSaveDetailsItem) {
    if (this.fileConfigSaveDetails == null) {
      this.fileConfigSaveDetails = new ArrayList<FileConfigSaveDetail2>();
    }
    this.fileConfigSaveDetails.add(fileConfigSaveDetailsItem);
    return this;
  }

   /**
   * Get fileConfigSaveDetails
   * @return fileConfigSaveDetails
  **/
  @ApiModelProperty(value = "")
  public List<FileConfigSaveDetail2> getFileConfigSaveDetails() {
    return fileConfigSaveDetails;
  }

  public void setFileConfigSaveDetails(List<FileConfigSaveDetail2> fileConfigSaveDetails) {
    this.fileConfigSaveDetails = fileConfigSaveDetails;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes rather than using instanceof, so a subclass instance never equals one
    // of this class and equals stays symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigSaveResponse2 fileConfigSaveResponse = (FileConfigSaveResponse2) o;
    return Objects.equals(this.globalResponse, fileConfigSaveResponse.globalResponse) &&
        Objects.equals(this.fileConfigSaveDetails, fileConfigSaveResponse.fileConfigSaveDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, fileConfigSaveDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigSaveResponse2 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    fileConfigSaveDetails: ").append(toIndentedString(fileConfigSaveDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Example: a nested value that prints as "A {\n  x\n}" comes back as "A {\n      x\n    }". It
    // then sits one level deeper than this class's own four-space field lines.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
