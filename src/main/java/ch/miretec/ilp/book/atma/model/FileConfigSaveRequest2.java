/*
 * Wraps a list of FileConfigSaveDTO2 under the JSON key file_config_save_dtos. The list starts as
 * an empty ArrayList, so items can be appended to a fresh instance. The fluent method and the
 * setter replace the list with the caller's own reference.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileConfigSaveRequest2   {
  /**
   * Starts non-null, so serializing a fresh instance writes an empty array instead of omitting the
   * key.
   */
  @SerializedName("file_config_save_dtos")
  private List<FileConfigSaveDTO2> fileConfigSaveDtos = new ArrayList<FileConfigSaveDTO2>();

  public FileConfigSaveRequest2 fileConfigSaveDtos(List<FileConfigSaveDTO2> fileConfigSaveDtos) {
    this.fileConfigSaveDtos = fileConfigSaveDtos;
    return this;
  }

  /**
   * Appends to whichever list is currently held; after setFileConfigSaveDtos(list) that means the
   * caller's list is modified as well.
   */
  public FileConfigSaveRequest2 addFileConfigSaveDtosItem(FileConfigSaveDTO2 fileConfigSaveDtosItem) {
    this.fileConfigSaveDtos.add(fileConfigSaveDtosItem);
    return this;
  }

   /**
   * Get fileConfigSaveDtos
   * @return fileConfigSaveDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<FileConfigSaveDTO2> getFileConfigSaveDtos() {
    return fileConfigSaveDtos;
  }

  public void setFileConfigSaveDtos(List<FileConfigSaveDTO2> fileConfigSaveDtos) {
    this.fileConfigSaveDtos = fileConfigSaveDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigSaveRequest2 fileConfigSaveRequest2 = (FileConfigSaveRequest2) o;
    // Uses List.equals, so the two requests must hold equal DTOs in the same order.
    return Objects.equals(this.fileConfigSaveDtos, fileConfigSaveRequest2.fileConfigSaveDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fileConfigSaveDtos);
  }

  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class FileConfigSaveRequest2 {\n");
    
    sb.append("    fileConfigSaveDtos: ").append(toIndentedString(fileConfigSaveDtos)).append("\n");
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
    // Indents the later lines of the list's toString output by four spaces.
    return o.toString().replace("\n", "\n    ");
  }

}
