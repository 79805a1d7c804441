/*
 * Pairs a dtoId and a subject string with one nested DeviceInfoDTO1, forming a single
 * device-update entry that Gson maps to and from JSON using the SerializedName keys. Fields start
 * null and are filled through chaining fluent methods or void setters. equals and hashCode cover
 * all three fields and reach into the nested DeviceInfoDTO1 through its own equals and hashCode,
 * so equality is deep. toString nests the device's multi-line dump via toIndentedString.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class DeviceUpdateForUserDTO1 {
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("subject")
    private String subject = null;

    /**
     * Held by reference: the fluent method and the setter store the caller's instance, so later
     * changes made through that instance show up here as well.
     */
    @SerializedName("device_info_dto")
    private DeviceInfoDTO1 deviceInfoDto = null;

    public DeviceUpdateForUserDTO1 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

    /**
     * DTO identifier to correlate
     *
     * @return dtoId
     **/
    @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
    public String getDtoId() {
        return dtoId;
    }

    public void setDtoId(String dtoId) {
        this.dtoId = dtoId;
    }

    public DeviceUpdateForUserDTO1 subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * UUID of user. Can be empty string.
     *
     * @return subject
     **/
    @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user. Can be empty string.")
    public String getSubject() {
        // Returned as stored; the annotation marks it required for the API documentation only, so
        // it may be null here.
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public DeviceUpdateForUserDTO1 deviceInfoDto(DeviceInfoDTO1 deviceInfoDto) {
        this.deviceInfoDto = deviceInfoDto;
        return this;
    }

    /**
     * Get deviceInfoDto
     *
     * @return deviceInfoDto
     **/
    @ApiModelProperty(required = true, value = "")
    public DeviceInfoDTO1 getDeviceInfoDto() {
        return deviceInfoDto;
    }

    public void setDeviceInfoDto(DeviceInfoDTO1 deviceInfoDto) {
        this.deviceInfoDto = deviceInfoDto;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceUpdateForUserDTO1 deviceUpdateForUserDTO1 = (DeviceUpdateForUserDTO1) o;
        // deviceInfoDto is compared with DeviceInfoDTO1.equals, so two entries holding different
        // but field-for-field identical device objects are equal.
        return Objects.equals(this.dtoId, deviceUpdateForUserDTO1.dtoId) &&
                Objects.equals(this.subject, deviceUpdateForUserDTO1.subject) &&
                Objects.equals(this.deviceInfoDto, deviceUpdateForUserDTO1.deviceInfoDto);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dtoId, subject, deviceInfoDto);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DeviceUpdateForUserDTO1 {\n");

        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
        sb.append("    deviceInfoDto: ").append(toIndentedString(deviceInfoDto)).append("\n");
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
        // Shifts each line of the nested DeviceInfoDTO1 dump four spaces to the right, so its
        // field labels print eight spaces in and its closing brace four spaces in, under this
        // object's deviceInfoDto label.
        return o.toString().replace("\n", "\n    ");
    }

}
