/*
 * Pairs a DetailResultResponse1 with the FileConfigSaveDTO2 it belongs to, mapped to the JSON keys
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

public class FileConfigSaveDetail2   {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * Holds the FileConfigSaveDTO2 reference itself, so later changes made through setters on that
   * DTO show up here.
   */
  @SerializedName("file_config_save_dto")
  private FileConfigSaveDTO2 fileConfigSaveDto = null;

  public FileConfigSaveDetail2 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  /**
   * Returns this so a detail can be built in one chain together with detailResultResponse.
   */
  public FileConfigSaveDetail2 fileConfigSaveDto(FileConfigSaveDTO2 fileConfigSaveDto) {
    this.fileConfigSaveDto = fileConfigSaveDto;
    return this;
  }

   /**
   * Get fileConfigSaveDto
   * @return fileConfigSaveDto
  **/
  @ApiModelProperty(required = true, value = "")
  public FileConfigSaveDTO2 getFileConfigSaveDto() {
    return fileConfigSaveDto;
  }

  public void setFileConfigSaveDto(FileConfigSaveDTO2 fileConfigSaveDto) {
    this.fileConfigSaveDto = fileConfigSaveDto;
  }


  /**
   * Equality rests on the nested objects' equals methods; for the DTO this means all thirteen of
   * its fields.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigSaveDetail2 fileConfigSaveDetail2 = (FileConfigSaveDetail2) o;
    return Objects.equals(this.detailResultResponse, fileConfigSaveDetail2.detailResultResponse) &&
        Objects.equals(this.fileConfigSaveDto, fileConfigSaveDetail2.fileConfigSaveDto);
  }

  @Override
  public int hashCode() {
    // Combines the nested hash codes. Changing a nested DTO after this detail is put in a hashed
    // collection changes the hash.
    return Objects.hash(detailResultResponse, fileConfigSaveDto);
  }

  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class FileConfigSaveDetail2 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    // FileConfigSaveDTO2.toString spans several lines, so toIndentedString shifts its field lines
    // four more spaces under this label.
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
    // For example "class FileConfigSaveDTO2 {\n    dtoId: x" becomes "class FileConfigSaveDTO2 {\n
    // dtoId: x".
    return o.toString().replace("\n", "\n    ");
  }

}
