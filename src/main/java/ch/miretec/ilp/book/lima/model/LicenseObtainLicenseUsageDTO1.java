/*
 * Holds one entry of a license-usage request: a correlation id, the device info, the subject, the
 * license code and the license strategy, each bound by Gson to a snake_case JSON key. Every field
 * has a fluent setter that returns this for chaining, a plain setter and a getter, all touching
 * only that one field. equals and hashCode compare all five fields by value, so the nested
 * DeviceInfoDTO1 takes part through its own equals and hashCode. toString prints one labelled line
 * per field and indents nested objects through toIndentedString.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DTO for register device for given license
 */
@ApiModel(description = "DTO for register device for given license")
public class LicenseObtainLicenseUsageDTO1 {

    /**
     * Gson reads and writes this field under the JSON key "dto_id" rather than the Java name, and
     * the other fields follow the same pattern; every field starts as null until something sets
     * it.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("device_info_dto")
    private DeviceInfoDTO1 deviceInfoDto = null;

    @SerializedName("subject")
    private String subject = null;

    @SerializedName("license_code")
    private String licenseCode = null;

    @SerializedName("license_strategy")
    private String licenseStrategy = null;

    /**
     * Fluent setter: it assigns the value and returns this, so calls chain, as in new
     * LicenseObtainLicenseUsageDTO1().dtoId("x").subject("y"); it has the same effect as setDtoId.
     */
    public LicenseObtainLicenseUsageDTO1 dtoId(String dtoId) {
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

    /**
     * The instance is stored as given, so later changes to it through another reference also show
     * up here and in equals and hashCode.
     */
    public LicenseObtainLicenseUsageDTO1 deviceInfoDto(DeviceInfoDTO1 deviceInfoDto) {
        this.deviceInfoDto = deviceInfoDto;
        return this;
    }

    /**
     * Get deviceInfoDto
     *
     * @return deviceInfoDto
     */
    @ApiModelProperty(required = true, value = "")
    public DeviceInfoDTO1 getDeviceInfoDto() {
        return deviceInfoDto;
    }

    public void setDeviceInfoDto(DeviceInfoDTO1 deviceInfoDto) {
        this.deviceInfoDto = deviceInfoDto;
    }

    public LicenseObtainLicenseUsageDTO1 subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * UUID of user
     *
     * @return subject
     */
    @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user")
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public LicenseObtainLicenseUsageDTO1 licenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
        return this;
    }

    /**
     * License code
     *
     * @return licenseCode
     */
    @ApiModelProperty(example = "AAA-BBB-CCC-DDD", required = true, value = "License code")
    public String getLicenseCode() {
        return licenseCode;
    }

    public void setLicenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
    }

    /**
     * Any string, including null, is stored; nothing in this class checks it against the listed
     * strategy names or enforces the required flags in the annotations.
     */
    public LicenseObtainLicenseUsageDTO1 licenseStrategy(String licenseStrategy) {
        this.licenseStrategy = licenseStrategy;
        return this;
    }

    /**
     * strategy of license. One of: [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]
     *
     * @return licenseStrategy
     */
    @ApiModelProperty(example = "LICENSE_STRATEGY_DEVICE", required = true, value = "strategy of license. One of: [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]")
    public String getLicenseStrategy() {
        return licenseStrategy;
    }

    public void setLicenseStrategy(String licenseStrategy) {
        this.licenseStrategy = licenseStrategy;
    }


    @Override
    public boolean equals(Object o) {
        // A reference to itself is equal without comparing fields.
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LicenseObtainLicenseUsageDTO1 licenseObtainLicenseUsageDto = (LicenseObtainLicenseUsageDTO1) o;
        // Objects.equals treats two nulls as equal, so two fresh instances with no fields set are
        // equal.
        return Objects.equals(this.dtoId, licenseObtainLicenseUsageDto.dtoId) &&
            Objects.equals(this.deviceInfoDto, licenseObtainLicenseUsageDto.deviceInfoDto) &&
            Objects.equals(this.subject, licenseObtainLicenseUsageDto.subject) &&
            Objects.equals(this.licenseCode, licenseObtainLicenseUsageDto.licenseCode) &&
            Objects.equals(this.licenseStrategy, licenseObtainLicenseUsageDto.licenseStrategy);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hashes;
        // changing a field after the object is put in a hash-based collection changes its hash.
        return Objects.hash(dtoId, deviceInfoDto, subject, licenseCode, licenseStrategy);
    }


    @Override
    public String toString() {
        // For an instance with only subject "u" set, the result is the class line, five lines of
        // four spaces, a label and a value ("null" for every field but subject), and a closing
        // brace.
        StringBuilder sb = new StringBuilder();
        sb.append("class LicenseObtainLicenseUsageDTO1 {\n");

        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    deviceInfoDto: ").append(toIndentedString(deviceInfoDto)).append("\n");
        sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
        sb.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
        sb.append("    licenseStrategy: ").append(toIndentedString(licenseStrategy)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the text null instead of throwing.
        if (o == null) {
            return "null";
        }
        // Every newline in a nested value's text gets four more spaces after it, so a multi-line
        // nested toString sits one level deeper than the label line it starts on.
        return o.toString().replace("\n", "\n    ");
    }
}
