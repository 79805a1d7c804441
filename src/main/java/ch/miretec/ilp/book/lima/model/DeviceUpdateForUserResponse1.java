/*
 * Carries one GlobalResultResponse1 plus an optional list of DeviceUpdateForUserDetail1 entries,
 * each pairing a DetailResultResponse1 with a DeviceUpdateForUserDTO1. Unlike the list in
 * DeviceUpdateForUserRequest1, this list starts null and is created only when
 * addDeviceUpdateForUserDetailsItem first runs, so a response that never receives details keeps
 * the field null. equals, hashCode and toString cover both fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeviceUpdateForUserResponse1 {
    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    /**
     * Null by default and not marked required in the documentation, so callers of
     * getDeviceUpdateForUserDetails must handle null.
     */
    @SerializedName("device_update_for_user_details")
    private List<DeviceUpdateForUserDetail1> deviceUpdateForUserDetails = null;

    public DeviceUpdateForUserResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
        return this;
    }

    /**
     * Get globalResponse
     *
     * @return globalResponse
     **/
    @ApiModelProperty(required = true, value = "")
    public GlobalResultResponse1 getGlobalResponse() {
        return globalResponse;
    }

    public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
    }

    public DeviceUpdateForUserResponse1 deviceUpdateForUserDetails(List<DeviceUpdateForUserDetail1> deviceUpdateForUserDetails) {
        this.deviceUpdateForUserDetails = deviceUpdateForUserDetails;
        return this;
    }

    public DeviceUpdateForUserResponse1 addDeviceUpdateForUserDetailsItem(DeviceUpdateForUserDetail1 deviceUpdateForUserDetailsItem) {
        // Creates the list lazily on the first add: starting from null, two calls leave an
        // ArrayList of size 2, while a list passed in earlier is appended to directly.
        if (this.deviceUpdateForUserDetails == null) {
            this.deviceUpdateForUserDetails = new ArrayList<DeviceUpdateForUserDetail1>();
        }
        this.deviceUpdateForUserDetails.add(deviceUpdateForUserDetailsItem);
        return this;
    }

    /**
     * Get deviceUpdateForUserDetails
     *
     * @return deviceUpdateForUserDetails
     **/
    @ApiModelProperty(value = "")
    public List<DeviceUpdateForUserDetail1> getDeviceUpdateForUserDetails() {
        return deviceUpdateForUserDetails;
    }

    public void setDeviceUpdateForUserDetails(List<DeviceUpdateForUserDetail1> deviceUpdateForUserDetails) {
        this.deviceUpdateForUserDetails = deviceUpdateForUserDetails;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceUpdateForUserResponse1 deviceUpdateForUserResponse1 = (DeviceUpdateForUserResponse1) o;
        // A null list and an empty list are not equal here, so a response built with
        // deviceUpdateForUserDetails(new ArrayList<>()) differs from one that never set the field.
        return Objects.equals(this.globalResponse, deviceUpdateForUserResponse1.globalResponse) &&
                Objects.equals(this.deviceUpdateForUserDetails, deviceUpdateForUserResponse1.deviceUpdateForUserDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalResponse, deviceUpdateForUserDetails);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DeviceUpdateForUserResponse1 {\n");

        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        sb.append("    deviceUpdateForUserDetails: ").append(toIndentedString(deviceUpdateForUserDetails)).append("\n");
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
        // Applied to the list, this also indents the nested detail dumps inside the bracketed,
        // comma-separated output of List.toString.
        return o.toString().replace("\n", "\n    ");
    }

}
