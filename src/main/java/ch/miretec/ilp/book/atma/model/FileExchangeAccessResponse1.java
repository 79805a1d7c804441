/*
 * Holds the reply to a file access request: one overall result under global_response and a list of
 * access details, each with a token URL, under file_exchange_access_details. Its details are the
 * variant that nests the plain id and reference entry. Fields are filled through chaining methods
 * or setters and are stored without copying. The two fields together drive equals, hashCode and
 * toString.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Contain the global result response, and a list of file exchange access details with tokenized file URLs.
 */
public class FileExchangeAccessResponse1 {

  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Optional in the Swagger mark, unlike the global response, and null when the key is missing
   * from the JSON. Callers should check for null before iterating.
   */
  @SerializedName("file_exchange_access_details")
  private List<FileExchangeAccessDetail1> fileExchangeAccessDetails = null;

  public FileExchangeAccessResponse1 () {
    super();
  }

  public FileExchangeAccessResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public FileExchangeAccessResponse1 fileExchangeAccessDetails(List<FileExchangeAccessDetail1> fileExchangeAccessDetails) {
    this.fileExchangeAccessDetails = fileExchangeAccessDetails;
    return this;
  }

  /**
   * Builds the list lazily so items can be added to a fresh response. Each call appends at the
   * end, so details keep the order they were added in, and that order matters to equals.
   */
  public FileExchangeAccessResponse1 addFileExchangeAccessDetailsItem(FileExchangeAccessDetail1 fileExchangeAccessDetailsItem) {
    if (this.fileExchangeAccessDetails == null) {
      this.fileExchangeAccessDetails = new ArrayList<FileExchangeAccessDetail1>();
    }
    this.fileExchangeAccessDetails.add(fileExchangeAccessDetailsItem);
    return this;
  }

   /**
   * Get fileExchangeAccessDetails
   * @return fileExchangeAccessDetails
  **/
  @ApiModelProperty(value = "")
  public List<FileExchangeAccessDetail1> getFileExchangeAccessDetails() {
    return fileExchangeAccessDetails;
  }

  public void setFileExchangeAccessDetails(List<FileExchangeAccessDetail1> fileExchangeAccessDetails) {
    this.fileExchangeAccessDetails = fileExchangeAccessDetails;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Matches the exact class, so this response never equals the config save response even if both
    // hold the same global result and empty lists.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileExchangeAccessResponse1 fileExchangeAccessResponse = (FileExchangeAccessResponse1) o;
    return Objects.equals(this.globalResponse, fileExchangeAccessResponse.globalResponse) &&
        Objects.equals(this.fileExchangeAccessDetails, fileExchangeAccessResponse.fileExchangeAccessDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, fileExchangeAccessDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileExchangeAccessResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // The list's toString prints as "[class FileExchangeAccessDetail1 {\n    ...\n}]". Every
    // newline in it gains four more spaces, so each detail's fields sit one level under this
    // label.
    sb.append("    fileExchangeAccessDetails: ").append(toIndentedString(fileExchangeAccessDetails)).append("\n");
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
