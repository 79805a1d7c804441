/*
 * Describes one file configuration to be saved: twelve values, ten strings and two integers, each
 * bound by Gson to a snake_case JSON key such as file_reference or relative_file_path. Every field
 * starts null and is filled either through a chaining method named after the field, which returns
 * this, or through a plain setter. Nothing here checks values: the required flags and allowed
 * values in the getter annotations are documentation only, so a null or unlisted string is kept as
 * given. equals, hashCode and toString each walk all twelve fields in declaration order.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Request object for saving a file configuration on ATMA
 */
@ApiModel(description = "Request object for saving a file configuration on ATMA")
public class FileConfigSaveDTO1 {

  /**
   * Not marked required in its getter annotation, so it may be left null.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Marked required in its getter, as are version, assetStage, relativeFilePath, fileSize,
   * assetStorageIdentifier, accessValidation and accessDurationPreference; nothing in this class
   * enforces it.
   */
  @SerializedName("file_reference")
  private String fileReference = null;

  /**
   * Boxed Integer so that null can mean not set. Unboxing it into an int while it is null throws
   * NullPointerException.
   */
  @SerializedName("version")
  private Integer version = null;

  /**
   * Kept as a plain String rather than an enum, so any text is accepted; the allowed set appears
   * only in the getter's description.
   */
  @SerializedName("asset_stage")
  private String assetStage = null;

  @SerializedName("relative_file_path")
  private String relativeFilePath = null;

  /**
   * An Integer holds at most 2147483647, so a size in bytes above about 2 GiB cannot be
   * represented in this field.
   */
  @SerializedName("file_size")
  private Integer fileSize = null;

  @SerializedName("file_title")
  private String fileTitle = null;

  @SerializedName("product_reference")
  private String productReference = null;

  @SerializedName("asset_storage_identifier")
  private String assetStorageIdentifier = null;

  /**
   * Like assetStage, a String whose permitted values are only listed in documentation. equals
   * compares it case-sensitively, so a lower-case spelling counts as a different value.
   */
  @SerializedName("access_validation")
  private String accessValidation = null;

  @SerializedName("access_duration_preference")
  private String accessDurationPreference = null;

  /**
   * Holds JSON as a plain string. Gson writes it as a quoted JSON string rather than a nested
   * object, so any quotes inside it are escaped.
   */
  @SerializedName("meta_data")
  private String metaData = null;

  /**
   * Chaining methods like this one return the same instance, so new
   * FileConfigSaveDTO1().fileReference(r).version(2) sets two fields on one object.
   */
  public FileConfigSaveDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  /**
   * The plain setter and the chaining method write the same field, so whichever runs last decides
   * the value.
   */
  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public FileConfigSaveDTO1 fileReference(String fileReference) {
    this.fileReference = fileReference;
    return this;
  }

   /**
   * System wide unique file reference managed by PROS or client
   * @return fileReference
  **/
  @ApiModelProperty(example = "AAvbaCA", required = true, value = "System wide unique file reference managed by PROS or client")
  public String getFileReference() {
    return fileReference;
  }

  public void setFileReference(String fileReference) {
    this.fileReference = fileReference;
  }

  public FileConfigSaveDTO1 version(Integer version) {
    this.version = version;
    return this;
  }

   /**
   * Get version
   * @return version
  **/
  @ApiModelProperty(example = "2", required = true, value = "")
  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public FileConfigSaveDTO1 assetStage(String assetStage) {
    this.assetStage = assetStage;
    return this;
  }

   /**
   * One of: [ASSET_STAGE_DEV, ASSET_STAGE_QS, ASSET_STAGE_PROD]
   * @return assetStage
  **/
  @ApiModelProperty(example = "ASSET_STAGE_PROD", required = true, value = "One of: [ASSET_STAGE_DEV, ASSET_STAGE_QS, ASSET_STAGE_PROD]")
  public String getAssetStage() {
    return assetStage;
  }

  public void setAssetStage(String assetStage) {
    this.assetStage = assetStage;
  }

  public FileConfigSaveDTO1 relativeFilePath(String relativeFilePath) {
    this.relativeFilePath = relativeFilePath;
    return this;
  }

   /**
   * Relative file path of resource
   * @return relativeFilePath
  **/
  @ApiModelProperty(example = "/BEOOK/BEO/beook-001-D/issues/BEO00/beook-001-D/excercises/dummy.xpub", required = true, value = "Relative file path of resource")
  public String getRelativeFilePath() {
    return relativeFilePath;
  }

  public void setRelativeFilePath(String relativeFilePath) {
    this.relativeFilePath = relativeFilePath;
  }

  public FileConfigSaveDTO1 fileSize(Integer fileSize) {
    this.fileSize = fileSize;
    return this;
  }

   /**
   * file size in byte
   * @return fileSize
  **/
  @ApiModelProperty(example = "3800", required = true, value = "file size in byte")
  public Integer getFileSize() {
    return fileSize;
  }

  public void setFileSize(Integer fileSize) {
    this.fileSize = fileSize;
  }

  public FileConfigSaveDTO1 fileTitle(String fileTitle) {
    this.fileTitle = fileTitle;
    return this;
  }

   /**
   * Title for file. Provides a nice representation in the media overview in beook.
   * @return fileTitle
  **/
  @ApiModelProperty(example = "Video: Geological Shifts of the Rock Layers", value = "Title for file. Provides a nice representation in the media overview in beook.")
  public String getFileTitle() {
    return fileTitle;
  }

  public void setFileTitle(String fileTitle) {
    this.fileTitle = fileTitle;
  }

  public FileConfigSaveDTO1 productReference(String productReference) {
    this.productReference = productReference;
    return this;
  }

   /**
   * System-wide unambiguous recognition of the product.
   * @return productReference
  **/
  @ApiModelProperty(example = "4fab", value = "System-wide unambiguous recognition of the product.")
  public String getProductReference() {
    return productReference;
  }

  public void setProductReference(String productReference) {
    this.productReference = productReference;
  }

  public FileConfigSaveDTO1 assetStorageIdentifier(String assetStorageIdentifier) {
    this.assetStorageIdentifier = assetStorageIdentifier;
    return this;
  }

   /**
   * System-wide identifier of asset storage
   * @return assetStorageIdentifier
  **/
  @ApiModelProperty(example = "ionedev_asvo", required = true, value = "System-wide identifier of asset storage")
  public String getAssetStorageIdentifier() {
    return assetStorageIdentifier;
  }

  public void setAssetStorageIdentifier(String assetStorageIdentifier) {
    this.assetStorageIdentifier = assetStorageIdentifier;
  }

  public FileConfigSaveDTO1 accessValidation(String accessValidation) {
    this.accessValidation = accessValidation;
    return this;
  }

   /**
   * Defines the validation of access to the file. One of: [ACCESS_VALIDATION_AUTHORIZATION, ACCESS_VALIDATION_INTERNAL]
   * @return accessValidation
  **/
  @ApiModelProperty(example = "ACCESS_VALIDATION_AUTHORIZATION", required = true, value = "Defines the validation of access to the file. One of: [ACCESS_VALIDATION_AUTHORIZATION, ACCESS_VALIDATION_INTERNAL]")
  public String getAccessValidation() {
    return accessValidation;
  }

  public void setAccessValidation(String accessValidation) {
    this.accessValidation = accessValidation;
  }

  public FileConfigSaveDTO1 accessDurationPreference(String accessDurationPreference) {
    this.accessDurationPreference = accessDurationPreference;
    return this;
  }

   /**
   * Defines the duration preference of access to the file. One of: [ACCESS_DURATION_PREFERENCE_PERMANENT, ACCESS_DURATION_PREFERENCE_ONETIME, ACCESS_DURATION_PREFERENCE_LIFETIME]
   * @return accessDurationPreference
  **/
  @ApiModelProperty(example = "ACCESS_DURATION_PREFERENCE_PERMANENT", required = true, value = "Defines the duration preference of access to the file. One of: [ACCESS_DURATION_PREFERENCE_PERMANENT, ACCESS_DURATION_PREFERENCE_ONETIME, ACCESS_DURATION_PREFERENCE_LIFETIME]")
  public String getAccessDurationPreference() {
    return accessDurationPreference;
  }

  public void setAccessDurationPreference(String accessDurationPreference) {
    this.accessDurationPreference = accessDurationPreference;
  }

  public FileConfigSaveDTO1 metaData(String metaData) {
    this.metaData = metaData;
    return this;
  }

   /**
   * more meta data, kept and stored as json
   * @return metaData
  **/
  @ApiModelProperty(example = "", value = "more meta data, kept and stored as json")
  public String getMetaData() {
    return metaData;
  }

  public void setMetaData(String metaData) {
    this.metaData = metaData;
  }


  /**
   * Compares all twelve fields with Objects.equals, stopping at the first mismatch and treating
   * null on both sides as equal. Two fresh instances with no fields set are therefore equal.
   * Integer fields compare by value, not identity.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigSaveDTO1 fileConfigSaveDTO = (FileConfigSaveDTO1) o;
    return Objects.equals(this.dtoId, fileConfigSaveDTO.dtoId) &&
        Objects.equals(this.fileReference, fileConfigSaveDTO.fileReference) &&
        Objects.equals(this.version, fileConfigSaveDTO.version) &&
        Objects.equals(this.assetStage, fileConfigSaveDTO.assetStage) &&
        Objects.equals(this.relativeFilePath, fileConfigSaveDTO.relativeFilePath) &&
        Objects.equals(this.fileSize, fileConfigSaveDTO.fileSize) &&
        Objects.equals(this.fileTitle, fileConfigSaveDTO.fileTitle) &&
        Objects.equals(this.productReference, fileConfigSaveDTO.productReference) &&
        Objects.equals(this.assetStorageIdentifier, fileConfigSaveDTO.assetStorageIdentifier) &&
        Objects.equals(this.accessValidation, fileConfigSaveDTO.accessValidation) &&
        Objects.equals(this.accessDurationPreference, fileConfigSaveDTO.accessDurationPreference) &&
        Objects.equals(this.metaData, fileConfigSaveDTO.metaData);
  }

  /**
   * Hashes the same twelve fields that equality uses, so equal DTOs get equal hash codes. Changing
   * any field after the object is placed in a HashSet or used as a HashMap key changes its hash
   * there.
   */
  @Override
  public int hashCode() {
    return Objects.hash(dtoId, fileReference, version, assetStage, relativeFilePath, fileSize, fileTitle, productReference, assetStorageIdentifier, accessValidation, accessDurationPreference, metaData);
  }


  /**
   * Prints one labelled line per field. Null fields show as the word null and Integers as decimal
   * digits, so version 2 yields the line "    version: 2".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileConfigSaveDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    fileReference: ").append(toIndentedString(fileReference)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    sb.append("    assetStage: ").append(toIndentedString(assetStage)).append("\n");
    sb.append("    relativeFilePath: ").append(toIndentedString(relativeFilePath)).append("\n");
    sb.append("    fileSize: ").append(toIndentedString(fileSize)).append("\n");
    sb.append("    fileTitle: ").append(toIndentedString(fileTitle)).append("\n");
    sb.append("    productReference: ").append(toIndentedString(productReference)).append("\n");
    sb.append("    assetStorageIdentifier: ").append(toIndentedString(assetStorageIdentifier)).append("\n");
    sb.append("    accessValidation: ").append(toIndentedString(accessValidation)).append("\n");
    sb.append("    accessDurationPreference: ").append(toIndentedString(accessDurationPreference)).append("\n");
    sb.append("    metaData: ").append(toIndentedString(metaData)).append("\n");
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
    // Only multi-line values change: a metaData string with two lines of JSON gets four spaces
    // after its newline, while one-line values pass through unchanged.
    return o.toString().replace("\n", "\n    ");
  }

}
