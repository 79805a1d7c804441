/*
 * Holds a pair of nested objects, a DetailResultResponse1 and a FileConfigExchangeSaveDTO2, which
 * Gson maps to and from the JSON keys detail_result_response and file_config_exchange_save_dto.
 * Each field can be filled through a chaining method that returns this, or through a plain setter.
 * Both forms store the given reference as is, without a copy. Equality and hash code are built
 * from both fields, and toString nests each field's own text under a four-space indent.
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
public class FileConfigExchangeSaveDetail2 {

  /**
   * Starts null. The required flag on the getter only documents the field, so an unset value stays
   * null here and in equals.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("file_config_exchange_save_dto")
  private FileConfigExchangeSaveDTO2 fileConfigExchangeSaveDto = null;

  public FileConfigExchangeSaveDetail2 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public FileConfigExchangeSaveDetail2 fileConfigExchangeSaveDto(FileConfigExchangeSaveDTO2 fileConfigExchangeSaveDto) {
    this.fileConfigExchangeSaveDto = fileConfigExchangeSaveDto;
    return this;
  }

   /**
   * Get fileConfigExchangeSaveDto
   * @return fileConfigExchangeSaveDto
  **/
  @ApiModelProperty(required = true, value = "")
  public FileConfigExchangeSaveDTO2 getFileConfigExchangeSaveDto() {
    return fileConfigExchangeSaveDto;
  }

  public void setFileConfigExchangeSaveDto(FileConfigExchangeSaveDTO2 fileConfigExchangeSaveDto) {
    this.fileConfigExchangeSaveDto = fileConfigExchangeSaveDto;
  }


  /**
   * The exact class match means an instance of a subclass is never equal to this one.
   * Objects.equals treats two null fields as equal and otherwise defers to the nested types' own
   * equals.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigExchangeSaveDetail2 fileConfigExchangeSaveDetail = (FileConfigExchangeSaveDetail2) o;
    return Objects.equals(this.detailResultResponse, fileConfigExchangeSaveDetail.detailResultResponse) &&
        Objects.equals(this.fileConfigExchangeSaveDto, fileConfigExchangeSaveDetail.fileConfigExchangeSaveDto);
  }

  /**
   * Hashes the same two fields in the same order as equals, so equal objects get equal hashes;
   * with both fields null, Objects.hash yields 31 * (31 * 1 + 0) + 0 = 961.
   */
  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, fileConfigExchangeSaveDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigExchangeSaveDetail2 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    fileConfigExchangeSaveDto: ").append(toIndentedString(fileConfigExchangeSaveDto)).append("\n");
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
    // A nested text "a\nb" becomes "a\n    b", so its later lines line up under this object's
    // field labels.
    return o.toString().replace("\n", "\n    ");
  }

}
