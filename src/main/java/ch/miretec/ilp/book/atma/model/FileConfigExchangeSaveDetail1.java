/*
 * Pairs the outcome of saving one file configuration exchange with the request DTO it belongs to,
 * so each result can be matched to its input. Both fields are serialized under snake_case keys by
 * Gson and are marked required in the API description, though the class does not enforce that.
 * Each setter stores the given reference without copying it. equals, hashCode and toString hand
 * off to the two nested objects' own implementations.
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

public class FileConfigExchangeSaveDetail1 {

  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse;

  @SerializedName("file_config_exchange_save_dto")
  private FileConfigExchangeSaveDTO1 fileConfigExchangeSaveDto;

  /**
   * Stores the reference and returns this, so both fields can be set in one chain.
   */
  public FileConfigExchangeSaveDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

  /**
   * Get detailResultResponse
   *
   * @return detailResultResponse
   */
  @ApiModelProperty(required = true, value = "")

  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public FileConfigExchangeSaveDetail1 fileConfigExchangeSaveDto(FileConfigExchangeSaveDTO1 fileConfigExchangeSaveDto) {
    this.fileConfigExchangeSaveDto = fileConfigExchangeSaveDto;
    return this;
  }

  /**
   * Get fileConfigExchangeSaveDto
   *
   * @return fileConfigExchangeSaveDto
   */
  @ApiModelProperty(required = true, value = "")

  public FileConfigExchangeSaveDTO1 getFileConfigExchangeSaveDto() {
    return fileConfigExchangeSaveDto;
  }

  public void setFileConfigExchangeSaveDto(FileConfigExchangeSaveDTO1 fileConfigExchangeSaveDto) {
    this.fileConfigExchangeSaveDto = fileConfigExchangeSaveDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // Null and any other runtime class, subclasses included, never compare equal.
      return false;
    }
    FileConfigExchangeSaveDetail1 fileConfigExchangeSaveDetail = (FileConfigExchangeSaveDetail1) o;
    // Equality depends on the nested objects' own equals; for the DTO that means all seven of its
    // fields.
    return Objects.equals(this.detailResultResponse, fileConfigExchangeSaveDetail.detailResultResponse) && Objects.equals(this.fileConfigExchangeSaveDto, fileConfigExchangeSaveDetail.fileConfigExchangeSaveDto);
  }

  @Override
  public int hashCode() {
    // Combines the two nested hash codes, so changing any field of the contained DTO changes this
    // hash too.
    return Objects.hash(detailResultResponse, fileConfigExchangeSaveDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigExchangeSaveDetail1 {\n");

    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    // The nested DTO prints across several lines, and toIndentedString indents them under this
    // label.
    sb.append("    fileConfigExchangeSaveDto: ").append(toIndentedString(fileConfigExchangeSaveDto)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Shifts every line after the first four spaces right, so nested output sits one level deeper.
    return o.toString().replace("\n", "\n    ");
  }

}
