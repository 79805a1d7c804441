/*
 * Holds one file-access request entry as a mutable Gson bean with the same eight snake_case fields
 * as FileAccessDTO1, plus an asset_type field typed by the nested AssetTypeEnum. That enum carries
 * its own wire strings, and its Adapter makes Gson read and write those strings instead of the
 * constant names. Each field has a getter, a setter and a fluent method returning this for
 * chaining. equals and hashCode cover all nine fields. toString prints one indented line per
 * field, with assetType shown by its wire string.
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

/** Request object for asking file access with needed authorization. */
@ApiModel(description = "Request object for asking file access with needed authorization")
public class FileAccessDTO2 {

    /**
     * Fields start as null, so keys missing from the JSON leave them null; the required = true
     * markers on the getters only document the fields and are not checked here.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("file_reference")
    private String fileReference = null;

    /**
     * Boxed Integer so an absent version stays null rather than becoming 0.
     */
    @SerializedName("version")
    private Integer version = null;

    @SerializedName("asset_stage")
    private String assetStage = null;

    @SerializedName("subject")
    private String subject = null;

    @SerializedName("license_code")
    private String licenseCode = null;

    @SerializedName("product_reference")
    private String productReference = null;

    @SerializedName("device_identifier")
    private String deviceIdentifier = null;

    /**
     * The annotation makes Gson use Adapter for this enum wherever it appears, so JSON carries
     * strings such as ASSET_TYPE_PROS rather than the constant names PROS and WEB_PUB.
     */
    @JsonAdapter(AssetTypeEnum.Adapter.class)
    public enum AssetTypeEnum {
        PROS("ASSET_TYPE_PROS"),

        WEB_PUB("ASSET_TYPE_WEB_PUB");

        /**
         * The wire string for the constant, set once by the constructor and used by getValue,
         * toString, fromValue and the adapter.
         */
        private String value;

        AssetTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns the wire value, so the DTO's toString shows assetType: ASSET_TYPE_WEB_PUB rather
         * than WEB_PUB.
         */
        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Linear, case-sensitive search for an exact wire-string match; constant names do not
         * match, so fromValue("PROS") returns null, as does any unknown or null text.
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
            public void write(final JsonWriter jsonWriter, final AssetTypeEnum enumeration)
                    throws IOException {
                // Writes the wire string rather than name(), matching what fromValue accepts on
                // the way back in.
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public AssetTypeEnum read(final JsonReader jsonReader) throws IOException {
                // Maps the JSON string through fromValue, so an unrecognised value deserializes to
                // a null field instead of raising an error.
                String value = jsonReader.nextString();
                return AssetTypeEnum.fromValue(String.valueOf(value));
            }
        }
    }

    /**
     * Like the other fields, this one stays null if the key is absent, and it also ends up null
     * when the JSON holds an unknown asset type string.
     */
    @SerializedName("asset_type")
    private AssetTypeEnum assetType = null;

    /**
     * DTO identifier to correlate
     *
     * @return dtoId
     */
    @ApiModelProperty(example = "1o38id", required = true, value = "DTO identifier to correlate")
    public String getDtoId() {
        return dtoId;
    }

    public void setDtoId(String dtoId) {
        this.dtoId = dtoId;
    }

    /**
     * Fluent form of the setter: it assigns the field and returns this same instance, so chained
     * calls such as dtoId("x").assetType(AssetTypeEnum.PROS) all build one object.
     */
    public FileAccessDTO2 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

    /**
     * System wide unique file reference managed by PROS or client
     *
     * @return fileReference
     */
    @ApiModelProperty(
            example = "AAvbaCA",
            required = true,
            value = "System wide unique file reference managed by PROS or client")
    public String getFileReference() {
        return fileReference;
    }

    public void setFileReference(String fileReference) {
        this.fileReference = fileReference;
    }

    public FileAccessDTO2 fileReference(String fileReference) {
        this.fileReference = fileReference;
        return this;
    }

    /**
     * Get version
     *
     * @return version
     */
    @ApiModelProperty(example = "2", required = true, value = "")
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public FileAccessDTO2 version(Integer version) {
        this.version = version;
        return this;
    }

    /**
     * One of: [ASSET_STAGE_DEV, ASSET_STAGE_QS, ASSET_STAGE_PROD]
     *
     * @return assetStage
     */
    @ApiModelProperty(
            example = "ASSET_STAGE_PROD",
            required = true,
            value = "One of: [ASSET_STAGE_DEV, ASSET_STAGE_QS, ASSET_STAGE_PROD]")
    public String getAssetStage() {
        return assetStage;
    }

    public void setAssetStage(String assetStage) {
        this.assetStage = assetStage;
    }

    public FileAccessDTO2 assetStage(String assetStage) {
        this.assetStage = assetStage;
        return this;
    }

    /**
     * UUID of user
     *
     * @return subject
     */
    @ApiModelProperty(example = "BPSGP-jxJ7W-fX9oL-8OV4W", required = true, value = "UUID of user")
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public FileAccessDTO2 subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Get licenseCode
     *
     * @return licenseCode
     */
    @ApiModelProperty(example = "AAAA-BBBB-CCCC-DDDD", required = true, value = "")
    public String getLicenseCode() {
        return licenseCode;
    }

    public void setLicenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
    }

    public FileAccessDTO2 licenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
        return this;
    }

    /**
     * Get productReference
     *
     * @return productReference
     */
    @ApiModelProperty(example = "12f", required = true, value = "")
    public String getProductReference() {
        return productReference;
    }

    public void setProductReference(String productReference) {
        this.productReference = productReference;
    }

    public FileAccessDTO2 productReference(String productReference) {
        this.productReference = productReference;
        return this;
    }

    /**
     * id of device, unique only in combination with user
     *
     * @return deviceIdentifier
     */
    @ApiModelProperty(
            example = "9910abjk289dev",
            required = true,
            value = "id of device, unique only in combination with user")
    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public FileAccessDTO2 deviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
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

    public FileAccessDTO2 assetType(AssetTypeEnum assetType) {
        this.assetType = assetType;
        return this;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a FileAccessDTO2, which keeps
        // equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileAccessDTO2 dto = (FileAccessDTO2) o;
        // True only when all nine fields match under Objects.equals, where two nulls count as
        // equal; assetType compares by enum identity, and the first mismatch short-circuits to
        // false.
        return !(!Objects.equals(dtoId, dto.dtoId)
                || !Objects.equals(fileReference, dto.fileReference)
                || !Objects.equals(version, dto.version)
                || !Objects.equals(assetStage, dto.assetStage)
                || !Objects.equals(subject, dto.subject)
                || !Objects.equals(licenseCode, dto.licenseCode)
                || !Objects.equals(productReference, dto.productReference)
                || !Objects.equals(deviceIdentifier, dto.deviceIdentifier)
                || !Objects.equals(assetType, dto.assetType));
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal objects share a hash code;
        // null fields are allowed.
        return Objects.hash(
                dtoId,
                fileReference,
                version,
                assetStage,
                subject,
                licenseCode,
                productReference,
                deviceIdentifier,
                assetType);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("class FileAccessDTO2 {\n");

        builder.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        builder.append("    fileReference: ").append(toIndentedString(fileReference)).append("\n");
        builder.append("    version: ").append(toIndentedString(version)).append("\n");
        builder.append("    assetStage: ").append(toIndentedString(assetStage)).append("\n");
        builder.append("    subject: ").append(toIndentedString(subject)).append("\n");
        builder.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
        builder.append("    productReference: ")
                .append(toIndentedString(productReference))
                .append("\n");
        builder.append("    deviceIdentifier: ")
                .append(toIndentedString(deviceIdentifier))
                .append("\n");
        // assetType goes through toIndentedString, which calls the enum's toString, so the line
        // shows the wire value or null.
        builder.append("    assetType: ").append(toIndentedString(assetType)).append("\n");
        builder.append("}");
        return builder.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces (except the first
     * line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        // Indents every line after the first by four spaces, so nested multi-line text stays
        // aligned under its label.
        return o.toString().replace("\n", "\n    ");
    }
}
