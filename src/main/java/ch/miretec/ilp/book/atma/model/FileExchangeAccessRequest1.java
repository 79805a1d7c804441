/*
 * Wraps a list of plain access entries, each an id plus a file reference, as a request body under
 * the Gson key file_exchange_access_basic_dtos. The list can be set whole or grown one item at a
 * time. That single list alone decides equals, hashCode and toString.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileExchangeAccessRequest1 {

  /**
   * Left null until it is set or added to. Gson also leaves it null when the key is absent, so
   * readers must handle null as well as an empty list.
   */
  @SerializedName("file_exchange_access_basic_dtos")
  private List<FileExchangeAccessDTO1> fileExchangeAccessBasicDtos = null;

  public FileExchangeAccessRequest1 () {
    super();
  }

  public FileExchangeAccessRequest1 fileExchangeAccessBasicDtos(List<FileExchangeAccessDTO1> fileExchangeAccessBasicDtos) {
    this.fileExchangeAccessBasicDtos = fileExchangeAccessBasicDtos;
    return this;
  }

  /**
   * Lazy creation lets a new request take items directly. Duplicates and null items are appended
   * as given, since ArrayList accepts both.
   */
  public FileExchangeAccessRequest1 addFileExchangeAccessBasicDtosItem(FileExchangeAccessDTO1 fileExchangeAccessBasicDtosItem) {
    if (this.fileExchangeAccessBasicDtos == null) {
      this.fileExchangeAccessBasicDtos = new ArrayList<FileExchangeAccessDTO1>();
    }
    this.fileExchangeAccessBasicDtos.add(fileExchangeAccessBasicDtosItem);
    return this;
  }

   /**
   * Get fileExchangeAccessBasicDtos
   * @return fileExchangeAccessBasicDtos
  **/
  @ApiModelProperty(value = "")
  public List<FileExchangeAccessDTO1> getFileExchangeAccessBasicDtos() {
    return fileExchangeAccessBasicDtos;
  }

  public void setFileExchangeAccessBasicDtos(List<FileExchangeAccessDTO1> fileExchangeAccessBasicDtos) {
    this.fileExchangeAccessBasicDtos = fileExchangeAccessBasicDtos;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileExchangeAccessRequest1 fileExchangeAccessRequest = (FileExchangeAccessRequest1) o;
    // List equality goes element by element in order, so the same entries in a different order
    // make two requests unequal.
    return Objects.equals(this.fileExchangeAccessBasicDtos, fileExchangeAccessRequest.fileExchangeAccessBasicDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fileExchangeAccessBasicDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileExchangeAccessRequest1 {\n");
    
    sb.append("    fileExchangeAccessBasicDtos: ").append(toIndentedString(fileExchangeAccessBasicDtos)).append("\n");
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
