/*
 * Names one license order to delete through three string identifiers, each stored under the JSON
 * key given in its @SerializedName. LicenseOrderDeleteRequest1 carries a list of these, and
 * LicenseOrderDeleteDetail1 pairs one with its result. Fields start as null and can be set by
 * chained fluent calls or by void setters. The equals, hashCode and toString methods cover all
 * three fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseOrderDeleteDTO1 {
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("license_order_item_identifier")
    private String licenseOrderItemIdentifier = null;

    /**
     * Unlike LicenseOrderDTO1, this type carries an order system identifier next to the item
     * identifier; Swagger marks both as required, but the class does not enforce it.
     */
    @SerializedName("order_system_identifier")
    private String orderSystemIdentifier = null;

    public LicenseOrderDeleteDTO1 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

    /**
     * DTO identifier to correlate
     * @return dtoId
    */
    @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
    public String getDtoId() {
        return dtoId;
    }

    public void setDtoId(String dtoId) {
        this.dtoId = dtoId;
    }

    public LicenseOrderDeleteDTO1 licenseOrderItemIdentifier(String licenseOrderItemIdentifier) {
        this.licenseOrderItemIdentifier = licenseOrderItemIdentifier;
        return this;
    }

    /**
     * Unique item id per order system
     * @return licenseOrderItemIdentifier
    */
    @ApiModelProperty(example = "f6", required = true, value = "Unique item id per order system")
    public String getLicenseOrderItemIdentifier() {
        return licenseOrderItemIdentifier;
    }

    public void setLicenseOrderItemIdentifier(String licenseOrderItemIdentifier) {
        this.licenseOrderItemIdentifier = licenseOrderItemIdentifier;
    }

    public LicenseOrderDeleteDTO1 orderSystemIdentifier(String orderSystemIdentifier) {
        this.orderSystemIdentifier = orderSystemIdentifier;
        return this;
    }

    /**
     * Unique order system ID
     * @return orderSystemIdentifier
    */
    @ApiModelProperty(example = "OS-ID-3975_2", required = true, value = "Unique order system ID")
    public String getOrderSystemIdentifier() {
        return orderSystemIdentifier;
    }

    public void setOrderSystemIdentifier(String orderSystemIdentifier) {
        this.orderSystemIdentifier = orderSystemIdentifier;
    }


    /**
     * Decides equality from the three identifiers alone.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() means a subclass instance is never equal to this type; null returns
        // false.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LicenseOrderDeleteDTO1 licenseOrderDeleteDTO1 = (LicenseOrderDeleteDTO1) o;
        // dtoId takes part in the comparison, so two delete DTOs naming the same item and order
        // system but carrying dtoIds "x" and "y" are not equal.
        return Objects.equals(this.dtoId, licenseOrderDeleteDTO1.dtoId) &&
                Objects.equals(this.licenseOrderItemIdentifier, licenseOrderDeleteDTO1.licenseOrderItemIdentifier) &&
                Objects.equals(this.orderSystemIdentifier, licenseOrderDeleteDTO1.orderSystemIdentifier);
    }

    /**
     * Uses the same three fields as equals, so equal instances hash alike; changing a field while
     * the instance sits in a hash-based collection moves it to another bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dtoId, licenseOrderItemIdentifier, orderSystemIdentifier);
    }


    /**
     * Field values are single-line strings, so this prints five lines; when nested inside another
     * model's toString, the inner lines gain four spaces of indentation.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class LicenseOrderDeleteDTO1 {\n");

        sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
        sb.append("    licenseOrderItemIdentifier: ").append(toIndentedString(licenseOrderItemIdentifier)).append("\n");
        sb.append("    orderSystemIdentifier: ").append(toIndentedString(orderSystemIdentifier)).append("\n");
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
