/*
 * Wraps a list of FileConfigExchangeSaveDTO1 objects that Gson writes to and reads from the JSON
 * key file_config_exchange_save_dtos. The list starts as an empty ArrayList, so items can be
 * appended one at a time with the chaining add method. A whole list can also be swapped in through
 * the chaining method or the setter. Equality, hash code and text form all come from that single
 * list.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileConfigExchangeSaveRequest1 {

  @SerializedName("file_config_exchange_save_dtos")
  private List<FileConfigExchangeSaveDTO1> fileConfigExchangeSaveDtos = new ArrayList<>();

  /**
   * Stores the caller's list itself, not a copy, so later add calls append to that list and the
   * caller's own changes show up here.
   */
  public FileConfigExchangeSaveRequest1 fileConfigExchangeSaveDtos(List<FileConfigExchangeSaveDTO1> fileConfigExchangeSaveDtos) {
    this.fileConfigExchangeSaveDtos = fileConfigExchangeSaveDtos;
    return this;
  }

  public FileConfigExchangeSaveRequest1 addFileConfigExchangeSaveDtosItem(FileConfigExchangeSaveDTO1 fileConfigExchangeSaveDtosItem) {
    this.fileConfigExchangeSaveDtos.add(fileConfigExchangeSaveDtosItem);
    return this;
  }

   /**
   * Get fileConfigExchangeSaveDtos
   * @return fileConfigExchangeSaveDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<FileConfigExchangeSaveDTO1> getFileConfigExchangeSaveDtos() {
    return fileConfigExchangeSaveDtos;
  }

  public void setFileConfigExchangeSaveDtos(List<FileConfigExchangeSaveDTO1> fileConfigExchangeSaveDtos) {
    this.fileConfigExchangeSaveDtos = fileConfigExchangeSaveDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigExchangeSaveRequest1 fileConfigExchangeSaveRequest = (FileConfigExchangeSaveRequest1) o;
    // List equality compares elements pairwise in order, so the same DTOs in a different order are
    // not equal.
    return Objects.equals(this.fileConfigExchangeSaveDtos, fileConfigExchangeSaveRequest.fileConfigExchangeSaveDtos);
  }

  @Override
  public int hashCode() {
    // For the initial empty list the hash is 31 * 1 + 1 = 32.
    return Objects.hash(fileConfigExchangeSaveDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigExchangeSaveRequest1 {\n");
    
    sb.append("    fileConfigExchangeSaveDtos: ").append(toIndentedString(fileConfigExchangeSaveDtos)).append("\n");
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
