/*
 * Holds one file configuration as a Gson-mapped bean whose thirteen fields each bind to a
 * snake_case JSON key through @SerializedName, so the Java names never appear on the wire. Every
 * field starts null and is filled either by the fluent methods, which assign and return this so
 * calls can be chained, or by the plain setters. No method here checks values or the fields the
 * Swagger annotations mark as required. The nested AssetTypeEnum carries its own Gson adapter,
 * which writes and reads the prefixed string value rather than the constant name. equals, hashCode
 * and toString all cover the same thirteen fields.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.Objects;

/**
 * Request object for saving a file configuration on ATMA
 */
@ApiModel(description = "Request object for saving a file configuration on ATMA")

public class FileConfigSaveDTO2   {
  /**
   * Serialized as dto_id; while null, Gson with its default settings leaves the key out of the
   * output instead of writing null.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Maps to file_reference; like every field here it stays null until set, even though the
   * getter's annotation marks it as required.
   */
  @SerializedName("file_reference")
  private String fileReference = null;

  /**
   * Boxed Integer, so null (never set) is kept apart from an explicit version of 0.
   */
  @SerializedName("version")
  private Integer version = null;

  /**
   * One of: [ASSET_STAGE_DEV, ASSET_STAGE_QS, ASSET_STAGE_PROD]
   */
  @SerializedName("asset_stage")
  private String assetStage = null;

  /**
   * Stored as given, with no check that the path is relative or well formed.
   */
  @SerializedName("relative_file_path")
  private String relativeFilePath = null;

  /**
   * Boxed Integer, so sizes above 2147483647 cannot be held; null means no size was set.
   */
  @SerializedName("file_size")
  private Integer fileSize = null;

  @SerializedName("file_title")
  private String fileTitle = null;

  @SerializedName("product_reference")
  private String productReference = null;

  /**
   * Maps to asset_storage_identifier and is sent exactly as the caller set it.
   */
  @SerializedName("asset_storage_identifier")
  private String assetStorageIdentifier = null;

  /**
   * Defines the validation of access to the file. One of: [ACCESS_VALIDATION_AUTHORIZATION, ACCESS_VALIDATION_INTERNAL]
   */
  @SerializedName("access_validation")
  private String accessValidation = null;

  /**
   * Defines the duration preference of access to the file. One of: [ACCESS_DURATION_PREFERENCE_PERMANENT, ACCESS_DURATION_PREFERENCE_ONETIME, ACCESS_DURATION_PREFERENCE_LIFETIME]
   */
  @SerializedName("access_duration_preference")
  private String accessDurationPreference = null;

  /**
   * more meta data, kept and stored as json
   */
  @SerializedName("meta_data")
  private String metaData = null;

  /**
   * Gets or Sets assetType
   */
  @JsonAdapter(AssetTypeEnum.Adapter.class)
  public enum AssetTypeEnum {
    /**
     * Each constant holds its JSON string: PROS is written as ASSET_TYPE_PROS, so the constant
     * name itself never appears in the JSON.
     */
    PROS("ASSET_TYPE_PROS"),
    
    WEB_PUB("ASSET_TYPE_WEB_PUB");

    /**
     * The wire string for this constant, read by getValue, toString, fromValue and the adapter.
     */
    private String value;

    AssetTypeEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      // Returns the wire value rather than the constant name, so the DTO's toString shows
      // ASSET_TYPE_WEB_PUB, not WEB_PUB.
      return String.valueOf(value);
    }

    /**
     * Scans the constants in declaration order and compares text exactly and case-sensitively with
     * each value. "ASSET_TYPE_WEB_PUB" gives WEB_PUB, while "WEB_PUB", a lowercase variant or null
     * falls through to return null instead of throwing.
     */
    public static AssetTypeEnum fromValue(String text) {
      for (AssetTypeEnum b : AssetTypeEnum.values()) {
        if (String.valueOf(b.value).equals(text)) {
          return b;
        }
      }
      return null;
    }

    public static class Adapter extends TypeAdapter<AssetTypeEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final AssetTypeEnum enumeration) throws IOException {
        // Writes the wire string, for example ASSET_TYPE_PROS, as a JSON string value.
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public AssetTypeEnum read(final JsonReader jsonReader) throws IOException {
        // nextString needs a string or number token. Any text that fromValue does not recognise
        // becomes a null assetType, not a parse error.
        String value =  String.valueOf(jsonReader.nextString());
        return AssetTypeEnum.fromValue(String.valueOf(value));
      }
    }
  }  @SerializedName("asset_type")
  private AssetTypeEnum assetType = null;

  /**
   * Fluent counterpart of setDtoId. Every such method in this class assigns and returns this, so
   * an instance can be built in one chain, for example new
   * FileConfigSaveDTO2().dtoId("a").version(2).
   */
  public FileConfigSaveDTO2 dtoId(String dtoId) {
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

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public FileConfigSaveDTO2 fileReference(String fileReference) {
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

  /**
   * Passing null here clears a version that was set earlier.
   */
  public FileConfigSaveDTO2 version(Integer version) {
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

  public FileConfigSaveDTO2 assetStage(String assetStage) {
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

  public FileConfigSaveDTO2 relativeFilePath(String relativeFilePath) {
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

  /**
   * Stores the size unchecked; a negative value is kept as given.
   */
  public FileConfigSaveDTO2 fileSize(Integer fileSize) {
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

  public FileConfigSaveDTO2 fileTitle(String fileTitle) {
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

  public FileConfigSaveDTO2 productReference(String productReference) {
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

  public FileConfigSaveDTO2 assetStorageIdentifier(String assetStorageIdentifier) {
    this.assetStorageIdentifier = assetStorageIdentifier;
    return this;
  }

   /**
   * System-wide identifier of asset storage
   * @return assetStorageIdentifier
  **/
  @ApiModelProperty(example = "demo_storage", required = true, value = "System-wide identifier of asset storage")
  public String getAssetStorageIdentifier() {
    return assetStorageIdentifier;
  }

  public void setAssetStorageIdentifier(String assetStorageIdentifier) {
    this.assetStorageIdentifier = assetStorageIdentifier;
  }

  public FileConfigSaveDTO2 accessValidation(String accessValidation) {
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

  public FileConfigSaveDTO2 accessDurationPreference(String accessDurationPreference) {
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

  /**
   * The JSON is kept as an opaque string and never parsed here, so Gson writes it as one escaped
   * JSON string, not as a nested object.
   */
  public FileConfigSaveDTO2 metaData(String metaData) {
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
   * Takes the enum itself; callers holding a wire string should convert it first with
   * AssetTypeEnum.fromValue, which may return null.
   */
  public FileConfigSaveDTO2 assetType(AssetTypeEnum assetType) {
    this.assetType = assetType;
    return this;
  }

   /**
   * Get assetType
   * @return assetType
  **/
  @ApiModelProperty(required = true, value = "")
  public AssetTypeEnum getAssetType() {
    return assetType;
  }

  public void setAssetType(AssetTypeEnum assetType) {
    this.assetType = assetType;
  }


  /**
   * Compares by value across all thirteen fields; two DTOs that have the same fields unset count
   * as equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The getClass check, unlike instanceof, means an instance of a subclass never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileConfigSaveDTO2 fileConfigSaveDTO2 = (FileConfigSaveDTO2) o;
    // Objects.equals treats two nulls as equal, so unset fields match each other; assetType is
    // compared by enum identity.
    return Objects.equals(this.dtoId, fileConfigSaveDTO2.dtoId) &&
        Objects.equals(this.fileReference, fileConfigSaveDTO2.fileReference) &&
        Objects.equals(this.version, fileConfigSaveDTO2.version) &&
        Objects.equals(this.assetStage, fileConfigSaveDTO2.assetStage) &&
        Objects.equals(this.relativeFilePath, fileConfigSaveDTO2.relativeFilePath) &&
        Objects.equals(this.fileSize, fileConfigSaveDTO2.fileSize) &&
        Objects.equals(this.fileTitle, fileConfigSaveDTO2.fileTitle) &&
        Objects.equals(this.productReference, fileConfigSaveDTO2.productReference) &&
        Objects.equals(this.assetStorageIdentifier, fileConfigSaveDTO2.assetStorageIdentifier) &&
        Objects.equals(this.accessValidation, fileConfigSaveDTO2.accessValidation) &&
        Objects.equals(this.accessDurationPreference, fileConfigSaveDTO2.accessDurationPreference) &&
        Objects.equals(this.metaData, fileConfigSaveDTO2.metaData) &&
        Objects.equals(this.assetType, fileConfigSaveDTO2.assetType);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal instances hash alike. Changing any
    // field after the instance is put in a HashSet or used as a HashMap key changes its hash.
    return Objects.hash(dtoId, fileReference, version, assetStage, relativeFilePath, fileSize, fileTitle, productReference, assetStorageIdentifier, accessValidation, accessDurationPreference, metaData, assetType);
  }

  @Override
  public java.lang.String toString()  {
    // Builds one line per field in declaration order; nested values go through toIndentedString so
    // their own lines stay aligned.
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class FileConfigSaveDTO2 {\n");
    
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
    sb.append("    assetType: ").append(toIndentedString(assetType)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private java.lang.String toIndentedString(java.lang.Object o) {
    // Writes the text null for unset fields rather than throwing on the toString call.
    if (o == null) {
      return "null";
    }
    // Inserts four spaces after every newline, so a nested "a\nb" becomes "a\n    b" and sits
    // under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
