/*
 * Pairs a DetailResultResponse1 with the FileConfigSaveDTO1 it belongs to, mapped to the JSON keys
 * detail_result_response and file_config_save_dto. Both fields start null and are filled by fluent
 * or plain setters, which store the given references without copying them. equals, hashCode and
 * toString all delegate to the two nested objects.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Detail for file configurations on ATMA
 */
@ApiModel(description = "Detail for file configurations on ATMA")

public class FileConfigSaveDetail1   {
  /**
   * Stays null until set; Gson with default settings then omits the key.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("file_config_save_dto")
  private FileConfigSaveDTO1 fileConfigSaveDto = null;

  /**
   * Returns this so a detail can be built in one chain together with fileConfigSaveDto.
   */
  public FileConfigSaveDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

   /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public FileConfigSaveDetail1 fileConfigSaveDto(FileConfigSaveDTO1 fileConfigSaveDto) {
    this.fileConfigSaveDto = fileConfigSaveDto;
    return this;
  }

   /**
   * Get fileConfigSaveDto
   * @return fileConfigSaveDto
  **/
  @ApiModelProperty(required = true, value = "")
  public FileConfigSaveDTO1 getFileConfigSaveDto() {
    return fileConfigSaveDto;
  }

  public void setFileConfigSaveDto(FileConfigSaveDTO1 fileConfigSaveDto) {
    this.fileConfigSaveDto = fileConfigSaveDto;
  }


  /**
   * Equality rests entirely on the equals methods of the two nested objects and on the exact
   * class.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigSaveDetail1 fileConfigSaveDetail1 = (FileConfigSaveDetail1) o;
    // Two details whose fields are both null are equal.
    return Objects.equals(this.detailResultResponse, fileConfigSaveDetail1.detailResultResponse) &&
        Objects.equals(this.fileConfigSaveDto, fileConfigSaveDetail1.fileConfigSaveDto);
  }

  @Override
  public int hashCode() {
    // Depends on the nested objects' hashCode methods, so changing a nested object after insertion
    // into a hashed collection changes this hash too.
    return Objects.hash(detailResultResponse, fileConfigSaveDto);
  }

  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class FileConfigSaveDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    fileConfigSaveDto: ").append(toIndentedString(fileConfigSaveDto)).append("\n");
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
    // Indents each later line of a nested object's multi-line toString by four spaces, so the
    // output stays readable.
    return o.toString().replace("\n", "\n    ");
  }

}
