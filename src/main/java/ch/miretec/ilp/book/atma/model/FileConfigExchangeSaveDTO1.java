/*
 * Carries one request to save a file configuration exchange: a correlation id, file reference,
 * path, title, size in bytes, MIME type and a free-form metadata string. Each field has a Gson
 * JSON key, a fluent method that sets it and returns this, and a plain getter and setter pair. The
 * @ApiModelProperty annotations only describe which fields the API lists as required; nothing in
 * the class checks them. equals, hashCode and toString all cover the same seven fields in the same
 * order, so adding a field means updating all three.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Request object for saving a file configuration exchange on ATMA
 */
@ApiModel(description = "Request object for saving a file configuration exchange on ATMA")

public class FileConfigExchangeSaveDTO1 {

  @SerializedName("dto_id")
  private String dtoId;

  @SerializedName("file_reference")
  private String fileReference;

  @SerializedName("file_path")
  private String filePath;

  @SerializedName("file_title")
  private String fileTitle;

  @SerializedName("file_size")
  private Integer fileSize;

  @SerializedName("mime_type")
  private String mimeType;

  @SerializedName("meta_data")
  private String metaData;

  /**
   * Sets the field and returns this, so new FileConfigExchangeSaveDTO1().dtoId("a").fileSize(3800)
   * yields one object with both fields set.
   */
  public FileConfigExchangeSaveDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier to correlate
   *
   * @return dtoId
   */
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")

  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public FileConfigExchangeSaveDTO1 fileReference(String fileReference) {
    this.fileReference = fileReference;
    return this;
  }

  /**
   * System wide unique file reference managed by PROS or client
   *
   * @return fileReference
   */
  @ApiModelProperty(example = "AAvbaCA", required = true, value = "System wide unique file reference managed by PROS or client")
  public String getFileReference() {
    return fileReference;
  }

  public void setFileReference(String fileReference) {
    this.fileReference = fileReference;
  }

  public FileConfigExchangeSaveDTO1 filePath(String filePath) {
    this.filePath = filePath;
    return this;
  }

  /**
   * File path of resource
   *
   * @return filePath
   */
  @ApiModelProperty(example = "s3://_****-cloud/users/eu-west-1:00024ca9-****-****-****-c2b120b453ac/assetConvert/BEO/beook-007-D/BEO05/beook-007-D/file.mp4", required = true, value = "File path of resource")

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public FileConfigExchangeSaveDTO1 fileTitle(String fileTitle) {
    this.fileTitle = fileTitle;
    return this;
  }

  /**
   * Title for file. Provides a nice representation in the media overview in beook.
   *
   * @return fileTitle
   */
  @ApiModelProperty(example = "Video: Geological Shifts of the Rock Layers", value = "Title for file. Provides a nice representation in the media overview in beook.")

  public String getFileTitle() {
    return fileTitle;
  }

  public void setFileTitle(String fileTitle) {
    this.fileTitle = fileTitle;
  }

  public FileConfigExchangeSaveDTO1 fileSize(Integer fileSize) {
    this.fileSize = fileSize;
    return this;
  }

  /**
   * file size in byte
   *
   * @return fileSize
   */
  @ApiModelProperty(example = "3800", required = true, value = "file size in byte")

  public Integer getFileSize() {
    return fileSize;
  }

  public void setFileSize(Integer fileSize) {
    this.fileSize = fileSize;
  }

  public FileConfigExchangeSaveDTO1 mimeType(String mimeType) {
    this.mimeType = mimeType;
    return this;
  }

  /**
   * The mime type of the file.
   *
   * @return mimeType
   */
  @ApiModelProperty(example = "image/jpg", required = true, value = "The mime type of the file.")

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public FileConfigExchangeSaveDTO1 metaData(String metaData) {
    this.metaData = metaData;
    return this;
  }

  /**
   * more meta data, kept and stored as json
   *
   * @return metaData
   */
  @ApiModelProperty(example = "", value = "more meta data, kept and stored as json")

  public String getMetaData() {
    return metaData;
  }

  public void setMetaData(String metaData) {
    this.metaData = metaData;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // A null argument or a different runtime class, subclasses included, never compares equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigExchangeSaveDTO1 fileConfigExchangeSaveDTO = (FileConfigExchangeSaveDTO1) o;
    // Objects.equals treats two nulls as equal, so two fresh instances with nothing set compare
    // equal.
    return Objects.equals(this.dtoId, fileConfigExchangeSaveDTO.dtoId) && Objects.equals(this.fileReference, fileConfigExchangeSaveDTO.fileReference) && Objects.equals(this.filePath, fileConfigExchangeSaveDTO.filePath) && Objects.equals(this.fileTitle, fileConfigExchangeSaveDTO.fileTitle) && Objects.equals(this.fileSize, fileConfigExchangeSaveDTO.fileSize) && Objects.equals(this.mimeType, fileConfigExchangeSaveDTO.mimeType) && Objects.equals(this.metaData, fileConfigExchangeSaveDTO.metaData);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, keeping the rule that equal objects share a hash
    // code.
    return Objects.hash(dtoId, fileReference, filePath, fileTitle, fileSize, mimeType, metaData);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigExchangeSaveDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    fileReference: ").append(toIndentedString(fileReference)).append("\n");
    sb.append("    filePath: ").append(toIndentedString(filePath)).append("\n");
    sb.append("    fileTitle: ").append(toIndentedString(fileTitle)).append("\n");
    // The Integer size prints as its number, for example 3800, or as null when unset.
    sb.append("    fileSize: ").append(toIndentedString(fileSize)).append("\n");
    sb.append("    mimeType: ").append(toIndentedString(mimeType)).append("\n");
    sb.append("    metaData: ").append(toIndentedString(metaData)).append("\n");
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
    // Indents each line after the first by four spaces so nested multi-line values stay under
    // their label.
    return o.toString().replace("\n", "\n    ");
  }

}
