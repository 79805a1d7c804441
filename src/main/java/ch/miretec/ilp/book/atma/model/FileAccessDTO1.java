/*
 * Holds one file-access request entry as a mutable bean that Gson maps to and from JSON, using
 * snake_case keys such as dto_id and file_reference. Each of the eight fields has a getter, a
 * setter and a fluent method that sets the field and returns the same instance, so calls chain as
 * new FileAccessDTO1().dtoId("x").version(2). equals and hashCode both work over all eight fields.
 * toString prints one labelled line per field through toIndentedString, so the text nests cleanly
 * inside the output of enclosing objects.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/** Request object for asking file access with needed authorization. */
@ApiModel(description = "Request object for asking file access with needed authorization")
public class FileAccessDTO1 {

    /**
     * Every field starts as null, so a key missing from the JSON leaves that field null; required
     * = true on the getters only documents the field, and nothing in this class enforces it.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("file_reference")
    private String fileReference = null;

    /**
     * Boxed Integer rather than int, so an absent version stays null instead of silently reading
     * as 0.
     */
    @SerializedName("version")
    private Integer version = null;

    /**
     * A free String, not an enum: any text, including values outside the three listed in the
     * getter comment, is stored and serialized unchanged.
     */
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
     * Fluent form of setDtoId: it assigns the same field and returns this instance, not a copy, so
     * every call in a chain mutates one object.
     */
    public FileAccessDTO1 dtoId(String dtoId) {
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

    public FileAccessDTO1 fileReference(String fileReference) {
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

    public FileAccessDTO1 version(Integer version) {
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

    public FileAccessDTO1 assetStage(String assetStage) {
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

    public FileAccessDTO1 subject(String subject) {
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

    public FileAccessDTO1 licenseCode(String licenseCode) {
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

    public FileAccessDTO1 productReference(String productReference) {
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

    public FileAccessDTO1 deviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
        return this;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        // Identity shortcut: the same instance is equal without any field comparison.
        if (this == o) {
            return true;
        }
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // FileAccessDTO1, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileAccessDTO1 dto = (FileAccessDTO1) o;
        // The negated OR of mismatches is the AND of matches, so the first differing field ends
        // the check with false; Objects.equals treats two nulls as equal, so two fresh instances
        // with every field null compare equal.
        return !(!Objects.equals(dtoId, dto.dtoId)
                || !Objects.equals(fileReference, dto.fileReference)
                || !Objects.equals(version, dto.version)
                || !Objects.equals(assetStage, dto.assetStage)
                || !Objects.equals(subject, dto.subject)
                || !Objects.equals(licenseCode, dto.licenseCode)
                || !Objects.equals(productReference, dto.productReference)
                || !Objects.equals(deviceIdentifier, dto.deviceIdentifier));
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get equal hash codes;
        // Objects.hash accepts null entries, and a null field contributes 0 to the combined hash.
        return Objects.hash(
                dtoId,
                fileReference,
                version,
                assetStage,
                subject,
                licenseCode,
                productReference,
                deviceIdentifier);
    }

    @Override
    public String toString() {

        // Builds a multi-line text with one "name: value" line per field between "class
        // FileAccessDTO1 {" and "}".
        StringBuilder builder = new StringBuilder();
        builder.append("class FileAccessDTO1 {\n");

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
        builder.append("}");
        return builder.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces (except the first
     * line).
     */
    private String toIndentedString(java.lang.Object o) {
        // A null field prints as the word null instead of throwing on the toString call below.
        if (o == null) {
            return "null";
        }
        // Indents every line after the first by four spaces, so a value whose text spans lines
        // stays under its label: "a\nb" becomes "a\n    b".
        return o.toString().replace("\n", "\n    ");
    }
}
