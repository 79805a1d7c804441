/*
 * Holds one device's descriptive data as a mutable bean whose sixteen fields map to snake_case
 * JSON keys through Gson's SerializedName, with Swagger annotations on the getters documenting
 * each property. Every field starts as null and is written either by a fluent method that returns
 * the same instance for chaining or by a void setter, and both write the same field. equals,
 * hashCode and toString all cover the same sixteen fields. toString runs each value through
 * toIndentedString so the dump nests readably inside the toString of DeviceUpdateForUserDTO1,
 * which holds one of these objects.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.OffsetDateTime;

public class DeviceInfoDTO1 {
    /**
     * Gson reads and writes this field under the JSON key given in SerializedName, not under the
     * Java name, so renaming the field leaves the wire format alone while editing the key string
     * changes it; the same holds for every field below.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("device_identifier")
    private String deviceIdentifier = null;

    @SerializedName("os_name")
    private String osName = null;

    @SerializedName("os_version")
    private String osVersion = null;

    @SerializedName("model")
    private String model = null;

    @SerializedName("screen_size")
    private String screenSize = null;

    /**
     * Boxed Boolean rather than boolean, so an unset or absent value stays null and can be told
     * apart from false; touchDevice below follows the same rule.
     */
    @SerializedName("simple_ui")
    private Boolean simpleUi = null;

    @SerializedName("locale")
    private String locale = null;

    @SerializedName("app_version")
    private String appVersion = null;

    /**
     * Stored as OffsetDateTime, whose equals compares both the local date-time and the offset, so
     * two values for the same instant written with different offsets make two otherwise identical
     * objects unequal here.
     */
    @SerializedName("device_registration_date")
    private OffsetDateTime deviceRegistrationDate = null;

    @SerializedName("last_app_update")
    private OffsetDateTime lastAppUpdate = null;

    @SerializedName("touch_device")
    private Boolean touchDevice = null;

    @SerializedName("cloud_type")
    private String cloudType = null;

    @SerializedName("windows_device_build_number")
    private String windowsDeviceBuildNumber = null;

    /**
     * Boxed Integer, so null means unset; nothing in this class checks that a value lies in a port
     * range, so negative or oversized numbers are kept as given.
     */
    @SerializedName("rcp_port_number")
    private Integer rcpPortNumber = null;

    @SerializedName("random_access_memory")
    private String randomAccessMemory = null;

    /**
     * Fluent form of setDtoId: it assigns the field and returns this, so calls chain. For example,
     * new DeviceInfoDTO1().osName("android").osVersion("7.0") fills two fields on one instance,
     * and each later fluent method follows the same pattern.
     */
    public DeviceInfoDTO1 dtoId(String dtoId) {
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

    /**
     * Void setter that writes the same field as the fluent dtoId method; neither one validates or
     * trims its argument, and passing null clears the value.
     */
    public void setDtoId(String dtoId) {
        this.dtoId = dtoId;
    }

    public DeviceInfoDTO1 deviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
        return this;
    }

    /**
     * Device ID, not unique alone, as multiple users may have the same device ID.
     *
     * @return deviceIdentifier
     **/
    @ApiModelProperty(example = "84sf984qf8", required = true, value = "Device ID, not unique alone, as multiple users may have the same device ID.")
    public String getDeviceIdentifier() {
        // The annotation marks this property required, but that only feeds the API documentation;
        // the field can still be null here and nothing in this class rejects it.
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public DeviceInfoDTO1 osName(String osName) {
        this.osName = osName;
        return this;
    }

    /**
     * Device operating system name
     *
     * @return osName
     **/
    @ApiModelProperty(example = "android", value = "Device operating system name")
    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public DeviceInfoDTO1 osVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    /**
     * Device operating system version
     *
     * @return osVersion
     **/
    @ApiModelProperty(example = "7.0", value = "Device operating system version")
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public DeviceInfoDTO1 model(String model) {
        this.model = model;
        return this;
    }

    /**
     * model name
     *
     * @return model
     **/
    @ApiModelProperty(example = "SM-T810", value = "model name")
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public DeviceInfoDTO1 screenSize(String screenSize) {
        this.screenSize = screenSize;
        return this;
    }

    /**
     * device screen size
     *
     * @return screenSize
     **/
    @ApiModelProperty(example = "1200x800", value = "device screen size")
    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public DeviceInfoDTO1 simpleUi(Boolean simpleUi) {
        this.simpleUi = simpleUi;
        return this;
    }

    /**
     * is using simpleUI
     *
     * @return simpleUi
     **/
    @ApiModelProperty(example = "false", value = "is using simpleUI")
    public Boolean isSimpleUi() {
        // Returns the boxed value, which may be null. Assigning it to a primitive boolean
        // auto-unboxes it and throws NullPointerException when it is unset, whereas
        // Boolean.TRUE.equals(isSimpleUi()) treats null as false.
        return simpleUi;
    }

    public void setSimpleUi(Boolean simpleUi) {
        this.simpleUi = simpleUi;
    }

    public DeviceInfoDTO1 locale(String locale) {
        this.locale = locale;
        return this;
    }

    /**
     * device locale
     *
     * @return locale
     **/
    @ApiModelProperty(example = "de_DE", value = "device locale")
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public DeviceInfoDTO1 appVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    /**
     * Current Version of beook app
     *
     * @return appVersion
     **/
    @ApiModelProperty(example = "5.2.4", value = "Current Version of beook app")
    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public DeviceInfoDTO1 deviceRegistrationDate(OffsetDateTime deviceRegistrationDate) {
        this.deviceRegistrationDate = deviceRegistrationDate;
        return this;
    }

    /**
     * Date when device was registered
     *
     * @return deviceRegistrationDate
     **/
    @ApiModelProperty(example = "2017-04-21 11:54:41", value = "Date when device was registered")
    public OffsetDateTime getDeviceRegistrationDate() {
        return deviceRegistrationDate;
    }

    public void setDeviceRegistrationDate(OffsetDateTime deviceRegistrationDate) {
        this.deviceRegistrationDate = deviceRegistrationDate;
    }

    public DeviceInfoDTO1 lastAppUpdate(OffsetDateTime lastAppUpdate) {
        this.lastAppUpdate = lastAppUpdate;
        return this;
    }

    /**
     * Date when the beook app was last updated
     *
     * @return lastAppUpdate
     **/
    @ApiModelProperty(example = "2017-04-21 11:54:41", required = true, value = "Date when the beook app was last updated")
    public OffsetDateTime getLastAppUpdate() {
        // Also documented as required, yet returned as stored, so it is null until a fluent call,
        // the setter or a deserialized JSON value fills it.
        return lastAppUpdate;
    }

    public void setLastAppUpdate(OffsetDateTime lastAppUpdate) {
        this.lastAppUpdate = lastAppUpdate;
    }

    public DeviceInfoDTO1 touchDevice(Boolean touchDevice) {
        this.touchDevice = touchDevice;
        return this;
    }

    /**
     * If touch device or not
     *
     * @return touchDevice
     **/
    @ApiModelProperty(example = "true", value = "If touch device or not")
    public Boolean isTouchDevice() {
        return touchDevice;
    }

    public void setTouchDevice(Boolean touchDevice) {
        this.touchDevice = touchDevice;
    }

    public DeviceInfoDTO1 cloudType(String cloudType) {
        this.cloudType = cloudType;
        return this;
    }

    /**
     * Type of cloud
     *
     * @return cloudType
     **/
    @ApiModelProperty(example = "iCloud", value = "Type of cloud")
    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public DeviceInfoDTO1 windowsDeviceBuildNumber(String windowsDeviceBuildNumber) {
        this.windowsDeviceBuildNumber = windowsDeviceBuildNumber;
        return this;
    }

    /**
     * Build number. Only on windows devices
     *
     * @return windowsDeviceBuildNumber
     **/
    @ApiModelProperty(example = "14393.693", value = "Build number. Only on windows devices")
    public String getWindowsDeviceBuildNumber() {
        return windowsDeviceBuildNumber;
    }

    public void setWindowsDeviceBuildNumber(String windowsDeviceBuildNumber) {
        this.windowsDeviceBuildNumber = windowsDeviceBuildNumber;
    }

    public DeviceInfoDTO1 rcpPortNumber(Integer rcpPortNumber) {
        this.rcpPortNumber = rcpPortNumber;
        return this;
    }

    /**
     * Open port number of device for RCP
     *
     * @return rcpPortNumber
     **/
    @ApiModelProperty(example = "7001", value = "Open port number of device for RCP")
    public Integer getRcpPortNumber() {
        return rcpPortNumber;
    }

    public void setRcpPortNumber(Integer rcpPortNumber) {
        this.rcpPortNumber = rcpPortNumber;
    }

    public DeviceInfoDTO1 randomAccessMemory(String randomAccessMemory) {
        this.randomAccessMemory = randomAccessMemory;
        return this;
    }

    /**
     * The amount of ram in the device
     *
     * @return randomAccessMemory
     **/
    @ApiModelProperty(example = "4GB", value = "The amount of ram in the device")
    public String getRandomAccessMemory() {
        return randomAccessMemory;
    }

    public void setRandomAccessMemory(String randomAccessMemory) {
        this.randomAccessMemory = randomAccessMemory;
    }


    /**
     * Value equality over all sixteen fields, kept consistent with hashCode below, so two
     * separately built instances holding the same values are equal.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means an instance of a subclass is never equal to
        // a plain DeviceInfoDTO1, even with identical fields; the null check comes first so
        // o.getClass() is never called on null.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceInfoDTO1 deviceInfoDTO1 = (DeviceInfoDTO1) o;
        // Objects.equals is null-safe, so two nulls count as equal and null against a value counts
        // as unequal; for example, simpleUi being null on one side and false on the other makes
        // the whole result false.
        return Objects.equals(this.dtoId, deviceInfoDTO1.dtoId) &&
                Objects.equals(this.deviceIdentifier, deviceInfoDTO1.deviceIdentifier) &&
                Objects.equals(this.osName, deviceInfoDTO1.osName) &&
                Objects.equals(this.osVersion, deviceInfoDTO1.osVersion) &&
                Objects.equals(this.model, deviceInfoDTO1.model) &&
                Objects.equals(this.screenSize, deviceInfoDTO1.screenSize) &&
                Objects.equals(this.simpleUi, deviceInfoDTO1.simpleUi) &&
                Objects.equals(this.locale, deviceInfoDTO1.locale) &&
                Objects.equals(this.appVersion, deviceInfoDTO1.appVersion) &&
                Objects.equals(this.deviceRegistrationDate, deviceInfoDTO1.deviceRegistrationDate) &&
                Objects.equals(this.lastAppUpdate, deviceInfoDTO1.lastAppUpdate) &&
                Objects.equals(this.touchDevice, deviceInfoDTO1.touchDevice) &&
                Objects.equals(this.cloudType, deviceInfoDTO1.cloudType) &&
                Objects.equals(this.windowsDeviceBuildNumber, deviceInfoDTO1.windowsDeviceBuildNumber) &&
                Objects.equals(this.rcpPortNumber, deviceInfoDTO1.rcpPortNumber) &&
                Objects.equals(this.randomAccessMemory, deviceInfoDTO1.randomAccessMemory);
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen fields that equals compares, so equal objects always give equal
        // hashes. Every field is mutable, so changing one after the object has been put into a
        // HashSet or used as a HashMap key leaves it filed under its old hash.
        return Objects.hash(dtoId, deviceIdentifier, osName, osVersion, model, screenSize, simpleUi, locale, appVersion, deviceRegistrationDate, lastAppUpdate, touchDevice, cloudType, windowsDeviceBuildNumber, rcpPortNumber, randomAccessMemory);
    }


    @Override
    public String toString() {
        // Builds a multi-line dump with one labelled line per field, four spaces before each label
        // and the closing brace on its own line; values are written with their own toString, so a
        // null field prints as the word null.
        StringBuilder sb = new StringBuilder();
        sb.append("class DeviceInfoDTO1 {\n");

        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    deviceIdentifier: ").append(toIndentedString(deviceIdentifier)).append("\n");
        sb.append("    osName: ").append(toIndentedString(osName)).append("\n");
        sb.append("    osVersion: ").append(toIndentedString(osVersion)).append("\n");
        sb.append("    model: ").append(toIndentedString(model)).append("\n");
        sb.append("    screenSize: ").append(toIndentedString(screenSize)).append("\n");
        sb.append("    simpleUi: ").append(toIndentedString(simpleUi)).append("\n");
        sb.append("    locale: ").append(toIndentedString(locale)).append("\n");
        sb.append("    appVersion: ").append(toIndentedString(appVersion)).append("\n");
        sb.append("    deviceRegistrationDate: ").append(toIndentedString(deviceRegistrationDate)).append("\n");
        sb.append("    lastAppUpdate: ").append(toIndentedString(lastAppUpdate)).append("\n");
        sb.append("    touchDevice: ").append(toIndentedString(touchDevice)).append("\n");
        sb.append("    cloudType: ").append(toIndentedString(cloudType)).append("\n");
        sb.append("    windowsDeviceBuildNumber: ").append(toIndentedString(windowsDeviceBuildNumber)).append("\n");
        sb.append("    rcpPortNumber: ").append(toIndentedString(rcpPortNumber)).append("\n");
        sb.append("    randomAccessMemory: ").append(toIndentedString(randomAccessMemory)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // A null value is written as the text null instead of calling toString on it, which would
        // throw.
        if (o == null) {
            return "null";
        }
        // Indents every line after the first by four spaces, so nested output lines up. An inner
        // text of class X {\n    a: 1\n} becomes class X {\n        a: 1\n    }, and a String
        // field that contains line breaks is shifted the same way.
        return o.toString().replace("\n", "\n    ");
    }

}
