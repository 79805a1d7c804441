/*
 * Wraps a list of LicenseOrderDeleteDTO1 entries as one request body under the JSON key
 * license_order_delete_dtos. The list starts as an empty ArrayList, so entries can be added one at
 * a time without creating it first. The list can also be swapped out whole through the fluent
 * method or the setter.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOrderDeleteRequest1 {
    /**
     * Starts as an empty list, so getLicenseOrderDeleteDtos() returns an empty list rather than
     * null on a fresh instance.
     */
    @SerializedName("license_order_delete_dtos")
    private List<LicenseOrderDeleteDTO1> licenseOrderDeleteDtos = new ArrayList<LicenseOrderDeleteDTO1>();

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to that list
     * show up in this request; after passing null, addLicenseOrderDeleteDtosItem throws
     * NullPointerException.
     */
    public LicenseOrderDeleteRequest1 licenseOrderDeleteDtos(List<LicenseOrderDeleteDTO1> licenseOrderDeleteDtos) {
        this.licenseOrderDeleteDtos = licenseOrderDeleteDtos;
        return this;
    }

    /**
     * Appends to whichever list is currently stored; if that list is unmodifiable, such as one
     * from Collections.emptyList(), add throws UnsupportedOperationException.
     */
    public LicenseOrderDeleteRequest1 addLicenseOrderDeleteDtosItem(LicenseOrderDeleteDTO1 licenseOrderDeleteDtosItem) {
        this.licenseOrderDeleteDtos.add(licenseOrderDeleteDtosItem);
        return this;
    }

    /**
     * Get licenseOrderDeleteDtos
     * @return licenseOrderDeleteDtos
    */
    @ApiModelProperty(required = true, value = "")
    public List<LicenseOrderDeleteDTO1> getLicenseOrderDeleteDtos() {
        return licenseOrderDeleteDtos;
    }

    public void setLicenseOrderDeleteDtos(List<LicenseOrderDeleteDTO1> licenseOrderDeleteDtos) {
        this.licenseOrderDeleteDtos = licenseOrderDeleteDtos;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LicenseOrderDeleteRequest1 licenseOrderDeleteRequest1 = (LicenseOrderDeleteRequest1) o;
        // List equality requires the same size and pairwise equal elements in the same order, so
        // the same DTOs in a different order make the requests unequal.
        return Objects.equals(this.licenseOrderDeleteDtos, licenseOrderDeleteRequest1.licenseOrderDeleteDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenseOrderDeleteDtos);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class LicenseOrderDeleteRequest1 {\n");

        sb.append("    licenseOrderDeleteDtos: ").append(toIndentedString(licenseOrderDeleteDtos)).append("\n");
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
