/*
 * Holds default license settings: a correlation id, a device limit, a start date, a validity
 * length in days, an expiry date and a strategy name, each mapped by Gson to the snake_case key in
 * its annotation. The numbers are boxed Integers and the dates are date-only LocalDate values, so
 * any field can be null, meaning it was not provided. Values are set through chaining methods or
 * plain setters and read through getters carrying Swagger metadata. Nothing here checks the fields
 * against each other, for example that expirationDate follows validFromDate; equals, hashCode and
 * toString cover all six fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.LocalDate;

public class LicenseConfigDefaultsDTO1 {
    @SerializedName("dto_id")
    private String dtoId = null;

    /**
     * Boxed so that an absent value stays null instead of becoming 0.
     */
    @SerializedName("max_devices")
    private Integer maxDevices = null;

    /**
     * A date with no time of day and no time zone; this class never compares it with today or with
     * expirationDate.
     */
    @SerializedName("valid_from_date")
    private LocalDate validFromDate = null;

    /**
     * Null and 0 are different states here, since the getter's description gives 0 the meaning of
     * no limit, while null means no value was sent.
     */
    @SerializedName("valid_for_days")
    private Integer validForDays = null;

    @SerializedName("expiration_date")
    private LocalDate expirationDate = null;

    /**
     * A plain string, so any text is stored, not only the strategies listed in the getter's
     * description.
     */
    @SerializedName("license_strategy")
    private String licenseStrategy = null;

    public LicenseConfigDefaultsDTO1 dtoId(String dtoId) {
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

    /**
     * Stores any Integer, including null, zero or negative numbers, without range checks.
     */
    public LicenseConfigDefaultsDTO1 maxDevices(Integer maxDevices) {
        this.maxDevices = maxDevices;
        return this;
    }

    /**
     * Number of devices the user can install the asset; obtain a license usage.
     *
     * @return maxDevices
     **/
    @ApiModelProperty(example = "10", value = "Number of devices the user can install the asset; obtain a license usage.")
    public Integer getMaxDevices() {
        return maxDevices;
    }

    public void setMaxDevices(Integer maxDevices) {
        this.maxDevices = maxDevices;
    }

    public LicenseConfigDefaultsDTO1 validFromDate(LocalDate validFromDate) {
        this.validFromDate = validFromDate;
        return this;
    }

    /**
     * If set, the license is only valid from this date. (validFromDate > now) → the license is not consolidated.
     *
     * @return validFromDate
     **/
    @ApiModelProperty(example = "2017-04-21", value = "If set, the license is only valid from this date. (validFromDate > now) → the license is not consolidated.")
    public LocalDate getValidFromDate() {
        return validFromDate;
    }

    public void setValidFromDate(LocalDate validFromDate) {
        this.validFromDate = validFromDate;
    }

    /**
     * validForDays(0) and an unset field produce objects that are not equal, because
     * Objects.equals(0, null) is false.
     */
    public LicenseConfigDefaultsDTO1 validForDays(Integer validForDays) {
        this.validForDays = validForDays;
        return this;
    }

    /**
     * Number of days the license is valid from the date of activation. If 0, then there is no limit
     *
     * @return validForDays
     **/
    @ApiModelProperty(example = "10", value = "Number of days the license is valid from the date of activation. If 0, then there is no limit")
    public Integer getValidForDays() {
        return validForDays;
    }

    public void setValidForDays(Integer validForDays) {
        this.validForDays = validForDays;
    }

    public LicenseConfigDefaultsDTO1 expirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    /**
     * If set, then the license expires from that date and is invalid. No licensed products can be used after this date.
     *
     * @return expirationDate
     **/
    @ApiModelProperty(example = "2017-04-21", value = "If set, then the license expires from that date and is invalid. No licensed products can be used after this date.")
    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public LicenseConfigDefaultsDTO1 licenseStrategy(String licenseStrategy) {
        this.licenseStrategy = licenseStrategy;
        return this;
    }

    /**
     * strategy of license. One of: [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]
     *
     * @return licenseStrategy
     **/
    @ApiModelProperty(example = "LICENSE_STRATEGY_DEVICE", required = true, value = "strategy of license. One of: [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]")
    public String getLicenseStrategy() {
        return licenseStrategy;
    }

    public void setLicenseStrategy(String licenseStrategy) {
        this.licenseStrategy = licenseStrategy;
    }


    /**
     * Compares Integers and LocalDates with equals, not ==, so two separately parsed dates of
     * 2017-04-21, or two separately boxed values of 10, still match.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LicenseConfigDefaultsDTO1 licenseConfigDefaultsDTO1 = (LicenseConfigDefaultsDTO1) o;
        return Objects.equals(this.dtoId, licenseConfigDefaultsDTO1.dtoId) &&
                Objects.equals(this.maxDevices, licenseConfigDefaultsDTO1.maxDevices) &&
                Objects.equals(this.validFromDate, licenseConfigDefaultsDTO1.validFromDate) &&
                Objects.equals(this.validForDays, licenseConfigDefaultsDTO1.validForDays) &&
                Objects.equals(this.expirationDate, licenseConfigDefaultsDTO1.expirationDate) &&
                Objects.equals(this.licenseStrategy, licenseConfigDefaultsDTO1.licenseStrategy);
    }

    /**
     * Hashes exactly the six fields that equals compares, so equal defaults produce equal hash
     * codes; a new field must go into both methods.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dtoId, maxDevices, validFromDate, validForDays, expirationDate, licenseStrategy);
    }


    /**
     * Prints each value through its own toString, so dates appear in ISO form such as 2017-04-21
     * and numbers in decimal, with unset fields shown as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class LicenseConfigDefaultsDTO1 {\n");

        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    maxDevices: ").append(toIndentedString(maxDevices)).append("\n");
        sb.append("    validFromDate: ").append(toIndentedString(validFromDate)).append("\n");
        sb.append("    validForDays: ").append(toIndentedString(validForDays)).append("\n");
        sb.append("    expirationDate: ").append(toIndentedString(expirationDate)).append("\n");
        sb.append("    licenseStrategy: ").append(toIndentedString(licenseStrategy)).append("\n");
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
        // Indents every line after the first by four spaces, so a multi-line value stays within
        // its field's block.
        return o.toString().replace("\n", "\n    ");
    }

}
