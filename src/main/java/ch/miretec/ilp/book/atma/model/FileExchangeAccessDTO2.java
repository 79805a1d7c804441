/*
 * Holds the same correlation id and file reference as the plain access entry, plus an asset type
 * drawn from a one-value enum, all mapped by Gson to snake_case keys. The enum carries its own
 * Gson type adapter, so the asset type is written and read as its string value. Gson's default
 * enum handling does not apply to it. Chaining methods and setters fill the fields, and equals,
 * hashCode and toString all read all three.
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

@ApiModel(description = "")
public class FileExchangeAccessDTO2 {

  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("file_reference")
  private String fileReference = null;

  /**
   * Possible values of assetType
   */
  @JsonAdapter(AssetTypeEnum.Adapter.class)
  public enum AssetTypeEnum {
    /**
     * The constant and its wire string are spelled the same. JSON carries the value field, so
     * renaming only the constant would not change the serialized form.
     */
    ASSET_TYPE_ASSET_EXCHANGE("ASSET_TYPE_ASSET_EXCHANGE");

    private String value;

    AssetTypeEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Scans values() in a loop and compares each stored string. Text that matches no constant,
     * including null, returns null rather than throwing. Example: "ASSET_TYPE_ASSET_EXCHANGE"
     * returns the single constant, while "asset_type_asset_exchange" returns null because
     * String.equals is case-sensitive.
     */
    public static AssetTypeEnum fromValue(String text) {
      for (AssetTypeEnum b : AssetTypeEnum.values()) {
        if (String.valueOf(b.value).equals(text)) {
          return b;
        }
      }
      return null;
    }

    /**
     * Attached through the enum's JsonAdapter annotation. write emits getValue() as a JSON string,
     * and read maps the string back through fromValue. An unrecognised string therefore
     * deserializes to a null field rather than an error.
     */
    public static class Adapter extends TypeAdapter<AssetTypeEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final AssetTypeEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public AssetTypeEnum read(final JsonReader jsonReader) throws IOException {
        String value = jsonReader.nextString();
        return AssetTypeEnum.fromValue(String.valueOf(value));
      }
    }
  }

  /**
   * Declared after the nested enum but serialized like the other fields, under asset_type. The
   * getter marks it required, which nothing here checks.
   */
  @SerializedName("asset_type")
  private AssetTypeEnum assetType = null;

  public FileExchangeAccessDTO2 () {
    super();
  }

  public FileExchangeAccessDTO2 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", required = true, value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public FileExchangeAccessDTO2 fileReference(String fileReference) {
    this.fileReference = fileReference;
    return this;
  }

   /**
   * Get fileReference
   * @return fileReference
  **/
  @ApiModelProperty(example = "AAvbaCA", required = true, value = "System wide unique file reference managed by PROS or client")
  public String getFileReference() {
    return fileReference;
  }

  public void setFileReference(String fileReference) {
    this.fileReference = fileReference;
  }

  public FileExchangeAccessDTO2 assetType(AssetTypeEnum assetType) {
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

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Matching the exact class keeps equals symmetric. The enum field compares by identity through
    // Objects.equals, which is enough because each constant exists once.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileExchangeAccessDTO2 fileExchangeAccessBasicDTO = (FileExchangeAccessDTO2) o;
    return Objects.equals(this.dtoId, fileExchangeAccessBasicDTO.dtoId) &&
        Objects.equals(this.fileReference, fileExchangeAccessBasicDTO.fileReference) &&
        Objects.equals(this.assetType, fileExchangeAccessBasicDTO.assetType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dtoId, fileReference, assetType);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileExchangeAccessDTO2 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    fileReference: ").append(toIndentedString(fileReference)).append("\n");
    sb.append("    assetType: ").append(toIndentedString(assetType)).append("\n");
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
