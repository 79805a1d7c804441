/*
 * Couples one DetailResultResponse1 with one DeviceUpdateForUserDTO1, giving a per-entry result
 * that Gson maps using the detail_result_response and device_update_for_user_dto keys. Both fields
 * start null and are set by chaining fluent methods or void setters. equals and hashCode delegate
 * to the two nested objects' own implementations, and toString embeds both nested dumps indented
 * one level.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class DeviceUpdateForUserDetail1 {
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("device_update_for_user_dto")
    private DeviceUpdateForUserDTO1 deviceUpdateForUserDto = null;

    /**
     * Stores the reference as given; both properties are documented as required, yet nothing here
     * stops either one from staying null.
     */
    public DeviceUpdateForUserDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
        return this;
    }

    /**
     * Get detailResultResponse
     *
     * @return detailResultResponse
     **/
    @ApiModelProperty(required = true, value = "")
    public DetailResultResponse1 getDetailResultResponse() {
        return detailResultResponse;
    }

    public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
    }

    public DeviceUpdateForUserDetail1 deviceUpdateForUserDto(DeviceUpdateForUserDTO1 deviceUpdateForUserDto) {
        this.deviceUpdateForUserDto = deviceUpdateForUserDto;
        return this;
    }

    /**
     * Get deviceUpdateForUserDto
     *
     * @return deviceUpdateForUserDto
     **/
    @ApiModelProperty(required = true, value = "")
    public DeviceUpdateForUserDTO1 getDeviceUpdateForUserDto() {
        return deviceUpdateForUserDto;
    }

    public void setDeviceUpdateForUserDto(DeviceUpdateForUserDTO1 deviceUpdateForUserDto) {
        this.deviceUpdateForUserDto = deviceUpdateForUserDto;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceUpdateForUserDetail1 deviceUpdateForUserDetail1 = (DeviceUpdateForUserDetail1) o;
        // Equality depends on DetailResultResponse1.equals for the first field and on the deep,
        // field-by-field DeviceUpdateForUserDTO1.equals for the second; both must match.
        return Objects.equals(this.detailResultResponse, deviceUpdateForUserDetail1.detailResultResponse) &&
                Objects.equals(this.deviceUpdateForUserDto, deviceUpdateForUserDetail1.deviceUpdateForUserDto);
    }

    @Override
    public int hashCode() {
        return Objects.hash(detailResultResponse, deviceUpdateForUserDto);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DeviceUpdateForUserDetail1 {\n");

        sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
        sb.append("    deviceUpdateForUserDto: ").append(toIndentedString(deviceUpdateForUserDto)).append("\n");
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
        // The nested DTO already indents its own DeviceInfoDTO1, so within this object's output a
        // device field label ends up twelve spaces in: four from DeviceInfoDTO1, four from
        // DeviceUpdateForUserDTO1 and four added here.
        return o.toString().replace("\n", "\n    ");
    }

}
