/*
 * Pairs one access entry with its per-item result and a token-carrying URL, mapped by Gson to
 * detail_result_response, file_access_dto and file_path_token_url. It nests the plain access entry
 * type, which has only an id and a file reference. Instances are filled through chaining methods
 * or setters. The three fields drive equals, hashCode and toString together, so all three methods
 * must follow any change to the field set.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Detail for the absolute path with access token
 */
@ApiModel(description = "Detail for the absolute path with access token")
public class FileExchangeAccessDetail1 {

  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("file_access_dto")
  private FileExchangeAccessDTO1 fileAccessDto = null;

  /**
   * Kept as a plain String. Nothing here parses it or checks that it is a well-formed URL, and
   * toString prints it in full.
   */
  @SerializedName("file_path_token_url")
  private String filePathTokenUrl = null;

  public FileExchangeAccessDetail1 () {
    super();
  }

  public FileExchangeAccessDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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
   * Stores the given entry by reference, so later changes to that object show through this detail,
   * its equals result and its hashCode.
   */
  public FileExchangeAccessDetail1 fileAccessDto(FileExchangeAccessDTO1 fileAccessDto) {
    this.fileAccessDto = fileAccessDto;
    return this;
  }

   /**
   * Get fileAccessDto
   * @return fileAccessDto
  **/
  @ApiModelProperty(required = true, value = "")
  public FileExchangeAccessDTO1 getFileAccessDto() {
    return fileAccessDto;
  }

  public void setFileAccessDto(FileExchangeAccessDTO1 fileAccessDto) {
    this.fileAccessDto = fileAccessDto;
  }

  public FileExchangeAccessDetail1 filePathTokenUrl(String filePathTokenUrl) {
    this.filePathTokenUrl = filePathTokenUrl;
    return this;
  }

   /**
   * Get filePathTokenUrl
   * @return filePathTokenUrl
  **/
  @ApiModelProperty(example = "https://s3.files.example/assets/course/abc1/issue/2/dummy.img?token=281njfl8lqnnn1928nnvmmvlsa9", required = true, value = "")
  public String getFilePathTokenUrl() {
    return filePathTokenUrl;
  }

  public void setFilePathTokenUrl(String filePathTokenUrl) {
    this.filePathTokenUrl = filePathTokenUrl;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes, so this type never equals the sibling detail class that nests the
    // asset-typed entry, even when the field values look identical.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileExchangeAccessDetail1 fileExchangeAccesDetail = (FileExchangeAccessDetail1) o;
    return Objects.equals(this.detailResultResponse, fileExchangeAccesDetail.detailResultResponse) &&
        Objects.equals(this.fileAccessDto, fileExchangeAccesDetail.fileAccessDto) &&
        Objects.equals(this.filePathTokenUrl, fileExchangeAccesDetail.filePathTokenUrl);
  }

  @Override
  public int hashCode() {
    // Built from the same three fields that equals compares, so equal details hash alike. Changing
    // a field after the object is used as a HashSet element or map key stops it being found there.
    return Objects.hash(detailResultResponse, fileAccessDto, filePathTokenUrl);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileExchangeAccessDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    // The nested entry's multi-line toString is pushed one level deeper by the helper. For
    // example, its line "    dtoId: x" becomes "        dtoId: x" beneath this field's label.
    sb.append("    fileAccessDto: ").append(toIndentedString(fileAccessDto)).append("\n");
    sb.append("    filePathTokenUrl: ").append(toIndentedString(filePathTokenUrl)).append("\n");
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
