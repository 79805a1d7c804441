/*
 * Wraps the list of LicensePruneAllLicensesFromUserDTO1 items sent in one prune-all-from-user
 * request, which Gson maps to license_prune_all_licenses_from_user_dtos. Unlike the response
 * classes, the list starts as an empty ArrayList, so items can be appended straight after
 * construction. The chaining method, setter and getter all pass the list reference through
 * unchanged. equals, hashCode and toString are based on this one list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Request for pruning of one or more license usages for a user.
 */
public class LicensePruneAllLicensesFromUserRequest1 {
  /**
   * Starts empty instead of null, which is why the add method has no null check, and an empty
   * request serializes as an empty JSON array rather than leaving the key out.
   */
  @SerializedName("license_prune_all_licenses_from_user_dtos")
  private List<LicensePruneAllLicensesFromUserDTO1> licensePruneAllLicensesFromUserDtos = new ArrayList<>();

  public LicensePruneAllLicensesFromUserRequest1 licensePruneAllLicensesFromUserDtos(
      List<LicensePruneAllLicensesFromUserDTO1> licensePruneAllLicensesFromUserDtos) {
    this.licensePruneAllLicensesFromUserDtos = licensePruneAllLicensesFromUserDtos;
    return this;
  }

  public LicensePruneAllLicensesFromUserRequest1 addLicensePruneAllLicensesFromUserDtosItem(LicensePruneAllLicensesFromUserDTO1 licensePruneAllLicensesFromUserDtosItem) {
    // Appends to whatever list is held now: after null has been stored through the setter or the
    // chaining method, this throws NullPointerException, and after a caller's list has been
    // stored, that caller's list grows.
    this.licensePruneAllLicensesFromUserDtos.add(licensePruneAllLicensesFromUserDtosItem);
    return this;
  }

  /**
   * Get licensePruneAllLicensesFromUserDtos
   *
   * @return licensePruneAllLicensesFromUserDtos
   */
  @ApiModelProperty(required = true, value = "")
  public List<LicensePruneAllLicensesFromUserDTO1> getLicensePruneAllLicensesFromUserDtos() {
    // Returns the held list itself, so adding to or removing from it changes this request.
    return licensePruneAllLicensesFromUserDtos;
  }

  public void setLicensePruneAllLicensesFromUserDtos(List<LicensePruneAllLicensesFromUserDTO1> licensePruneAllLicensesFromUserDtos) {
    this.licensePruneAllLicensesFromUserDtos = licensePruneAllLicensesFromUserDtos;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneAllLicensesFromUserRequest1 licensePruneAllLicensesFromUserRequest = (LicensePruneAllLicensesFromUserRequest1) o;
    // List equality compares items in order, so a request holding the same two DTOs in swapped
    // order is unequal to the original.
    return Objects.equals(this.licensePruneAllLicensesFromUserDtos, licensePruneAllLicensesFromUserRequest.licensePruneAllLicensesFromUserDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(licensePruneAllLicensesFromUserDtos);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneAllLicensesFromUserRequest1 {\n");

    sb.append("    licensePruneAllLicensesFromUserDtos: ").append(toIndentedString(licensePruneAllLicensesFromUserDtos)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // The list's toString puts every item inside one pair of brackets, and the lines of each
    // item's own toString get four more spaces here.
    return o.toString().replace("\n", "\n    ");
  }
}
