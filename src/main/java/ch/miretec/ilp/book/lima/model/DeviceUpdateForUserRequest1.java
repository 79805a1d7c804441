/*
 * Wraps a list of DeviceUpdateForUserDTO1 entries under the JSON key device_update_for_user_dtos,
 * so several device updates travel in one body. The list starts empty rather than null, so
 * addDeviceUpdateForUserDtosItem can append right away, while the fluent method and the setter
 * replace the whole list with the caller's reference.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeviceUpdateForUserRequest1 {
    @SerializedName("device_update_for_user_dtos")
    private List<DeviceUpdateForUserDTO1> deviceUpdateForUserDtos = new ArrayList<DeviceUpdateForUserDTO1>();

    public DeviceUpdateForUserRequest1 deviceUpdateForUserDtos(List<DeviceUpdateForUserDTO1> deviceUpdateForUserDtos) {
        this.deviceUpdateForUserDtos = deviceUpdateForUserDtos;
        return this;
    }

    public DeviceUpdateForUserRequest1 addDeviceUpdateForUserDtosItem(DeviceUpdateForUserDTO1 deviceUpdateForUserDtosItem) {
        // Appends to the current list. If the list was replaced with null through the setter or
        // the fluent method, this throws NullPointerException. If it was replaced with an
        // unmodifiable list, add throws UnsupportedOperationException.
        this.deviceUpdateForUserDtos.add(deviceUpdateForUserDtosItem);
        return this;
    }

    /**
     * Get deviceUpdateForUserDtos
     *
     * @return deviceUpdateForUserDtos
     **/
    @ApiModelProperty(required = true, value = "")
    public List<DeviceUpdateForUserDTO1> getDeviceUpdateForUserDtos() {
        // Returns the live list, not a copy, so adding or removing through the result changes this
        // request and its equals and hashCode.
        return deviceUpdateForUserDtos;
    }

    public void setDeviceUpdateForUserDtos(List<DeviceUpdateForUserDTO1> deviceUpdateForUserDtos) {
        this.deviceUpdateForUserDtos = deviceUpdateForUserDtos;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceUpdateForUserRequest1 deviceUpdateForUserRequest1 = (DeviceUpdateForUserRequest1) o;
        // List.equals compares element by element in order, so the same entries in a different
        // order make two requests unequal.
        return Objects.equals(this.deviceUpdateForUserDtos, deviceUpdateForUserRequest1.deviceUpdateForUserDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceUpdateForUserDtos);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DeviceUpdateForUserRequest1 {\n");

        sb.append("    deviceUpdateForUserDtos: ").append(toIndentedString(deviceUpdateForUserDtos)).append("\n");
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
