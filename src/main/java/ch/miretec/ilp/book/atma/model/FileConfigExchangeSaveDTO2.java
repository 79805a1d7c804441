/*
 * Models the same save request as the first DTO variant plus a required asset type. The asset type
 * is a nested enum with a single constant, written to JSON as its string value. @JsonAdapter binds
 * the enum to its own Gson TypeAdapter. On output the adapter writes getValue(); on input it reads
 * a string and resolves it through fromValue. fromValue returns null when nothing matches, so an
 * unrecognised asset_type in incoming JSON leaves the field null instead of throwing. All other
 * fields behave as plain values with fluent setters, and equals, hashCode and toString include the
 * asset type as their eighth field.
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
 * Request object for saving a file configuration exchange on ATMA
 */
@ApiModel(description = "Request object for saving a file configuration exchange on ATMA")

public class FileConfigExchangeSaveDTO2 {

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
     * Gets or Sets assetType
     */
    @JsonAdapter(AssetTypeEnum.Adapter.class)
    public enum AssetTypeEnum {
        /**
         * Each constant carries its wire string. The name and the string coincide here, but
         * fromValue and the adapter match on the string, not on the enum name.
         */
        ASSET_TYPE_ASSET_EXCHANGE("ASSET_TYPE_ASSET_EXCHANGE");

        /**
         * Holds the JSON text for the constant; getValue, toString, fromValue and the adapter all
         * read it.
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
            // String.valueOf makes toString print the wire string; toIndentedString shows
            // assetType this way.
            return String.valueOf(value);
        }

        /**
         * Scans values() in declaration order with a case-sensitive equals.
         * "asset_type_asset_exchange" returns null, and a null text also returns null because
         * equals(null) is false.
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
                // Writes the wire string rather than the enum name, so renaming a constant does
                // not change the JSON output while its value stays the same.
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public AssetTypeEnum read(final JsonReader jsonReader) throws IOException {
                // Gson's nextString also accepts a numeric token and returns its text; such text
                // matches no constant, so the result is null.
                String value = String.valueOf(jsonReader.nextString());
                return AssetTypeEnum.fromValue(value);
            }
        }
    }

    @SerializedName("asset_type")
    private AssetTypeEnum assetType = null;

    /**
     * Sets the field and returns this, so several fields can be filled in one chained expression.
     */
    public FileConfigExchangeSaveDTO2 dtoId(String dtoId) {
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

    public FileConfigExchangeSaveDTO2 fileReference(String fileReference) {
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

    public FileConfigExchangeSaveDTO2 filePath(String filePath) {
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

    public FileConfigExchangeSaveDTO2 fileTitle(String fileTitle) {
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

    public FileConfigExchangeSaveDTO2 fileSize(Integer fileSize) {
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

    public FileConfigExchangeSaveDTO2 mimeType(String mimeType) {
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

    public FileConfigExchangeSaveDTO2 metaData(String metaData) {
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

    /**
     * Fluent setter for the required asset type; passing null clears it.
     */
    public FileConfigExchangeSaveDTO2 assetType(AssetTypeEnum assetType) {
        this.assetType = assetType;
        return this;
    }

    /**
     * Get assetType
     *
     * @return assetType
     */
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
        // Only an object of exactly this runtime class can be equal; null and subclasses are
        // rejected.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileConfigExchangeSaveDTO2 fileConfigExchangeSaveDTO = (FileConfigExchangeSaveDTO2) o;
        // Enum fields compare by identity through Objects.equals, and every other field compares
        // by value, with two nulls counting as equal.
        return Objects.equals(this.dtoId, fileConfigExchangeSaveDTO.dtoId) && Objects.equals(this.fileReference, fileConfigExchangeSaveDTO.fileReference) && Objects.equals(this.filePath, fileConfigExchangeSaveDTO.filePath) && Objects.equals(this.fileTitle, fileConfigExchangeSaveDTO.fileTitle) && Objects.equals(this.fileSize, fileConfigExchangeSaveDTO.fileSize) && Objects.equals(this.mimeType, fileConfigExchangeSaveDTO.mimeType) && Objects.equals(this.metaData, fileConfigExchangeSaveDTO.metaData) && Objects.equals(this.assetType, fileConfigExchangeSaveDTO.assetType);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal objects land in the same
        // hash bucket.
        return Objects.hash(dtoId, fileReference, filePath, fileTitle, fileSize, mimeType, metaData, assetType);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class FileConfigExchangeSaveDTO2 {\n");

        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    fileReference: ").append(toIndentedString(fileReference)).append("\n");
        sb.append("    filePath: ").append(toIndentedString(filePath)).append("\n");
        sb.append("    fileTitle: ").append(toIndentedString(fileTitle)).append("\n");
        sb.append("    fileSize: ").append(toIndentedString(fileSize)).append("\n");
        sb.append("    mimeType: ").append(toIndentedString(mimeType)).append("\n");
        sb.append("    metaData: ").append(toIndentedString(metaData)).append("\n");
        // The asset type prints through the enum's toString, so the output shows its wire string
        // or null.
        sb.append("    assetType: ").append(toIndentedString(assetType)).append("\n");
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
        // Adds four spaces after each newline so nested multi-line output lines up under its
        // label.
        return o.toString().replace("\n", "\n    ");
    }

}
