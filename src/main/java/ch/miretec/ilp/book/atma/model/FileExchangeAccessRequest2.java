/*
 * Wraps a list of asset-typed access entries, each an id, a file reference and an asset type, as a
 * request body under the Gson key file_exchange_access_basic_dtos. The list is set whole through
 * the chaining method or setter, or grown one item at a time. That one list decides equals,
 * hashCode and toString.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileExchangeAccessRequest2 {

  /**
   * Shares its JSON key with the plain request, so the two differ only in the element type Gson
   * builds. Absent input leaves the field null rather than empty.
   */
  @SerializedName("file_exchange_access_basic_dtos")
  private List<FileExchangeAccessDTO2> fileExchangeAccessBasicDtos = null;

  public FileExchangeAccessRequest2 () {
    super();
  }

  public FileExchangeAccessRequest2 fileExchangeAccessBasicDtos(List<FileExchangeAccessDTO2> fileExchangeAccessBasicDtos) {
    this.fileExchangeAccessBasicDtos = fileExchangeAccessBasicDtos;
    return this;
  }

  /**
   * Creates the backing ArrayList on the first call. If the list came from a setter, the item is
   * added to that caller's list, and an unmodifiable list would throw at this add.
   */
  public FileExchangeAccessRequest2 addFileExchangeAccessBasicDtosItem(FileExchangeAccessDTO2 fileExchangeAccessBasicDtosItem) {
    if (this.fileExchangeAccessBasicDtos == null) {
      this.fileExchangeAccessBasicDtos = new ArrayList<FileExchangeAccessDTO2>();
    }
    this.fileExchangeAccessBasicDtos.add(fileExchangeAccessBasicDtosItem);
    return this;
  }

   /**
   * Get fileExchangeAccessBasicDtos
   * @return fileExchangeAccessBasicDtos
  **/
  @ApiModelProperty(value = "")
  public List<FileExchangeAccessDTO2> getFileExchangeAccessBasicDtos() {
    return fileExchangeAccessBasicDtos;
  }

  public void setFileExchangeAccessBasicDtos(List<FileExchangeAccessDTO2> fileExchangeAccessBasicDtos) {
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
    FileExchangeAccessRequest2 fileExchangeAccessRequest = (FileExchangeAccessRequest2) o;
    // Delegates to List.equals, which needs the same size and pairwise-equal entries at each
    // index. An empty list and a null field are therefore not equal.
    return Objects.equals(this.fileExchangeAccessBasicDtos, fileExchangeAccessRequest.fileExchangeAccessBasicDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fileExchangeAccessBasicDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileExchangeAccessRequest2 {\n");
    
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
