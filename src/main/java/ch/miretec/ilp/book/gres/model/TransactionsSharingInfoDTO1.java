/*
 * A Gson-mapped wrapper around the list under the JSON key "sharings". The list starts empty
 * rather than null, so addSharingsItem works on a new instance. Both the fluent setter and the
 * plain setter store the caller's list reference itself, so later calls to addSharingsItem change
 * that same list. If null is set, the next call to addSharingsItem throws a NullPointerException.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@ApiModel(description = "")
public class TransactionsSharingInfoDTO1   {
  @SerializedName("sharings")
  private List<SharingDTO1> sharings = new ArrayList<SharingDTO1>();

  public TransactionsSharingInfoDTO1 sharings(List<SharingDTO1> sharings) {
    this.sharings = sharings;
    return this;
  }

  /**
   * This appends to whatever list is currently held, including a list that was passed in earlier;
   * if that list is unmodifiable, the add throws.
   */
  public TransactionsSharingInfoDTO1 addSharingsItem(SharingDTO1 sharingsItem) {
    this.sharings.add(sharingsItem);
    return this;
  }

   /**
   * Get sharings
   * @return sharings
  **/
  @ApiModelProperty(required = true, value = "")
  public List<SharingDTO1> getSharings() {
    return sharings;
  }

  public void setSharings(List<SharingDTO1> sharings) {
    this.sharings = sharings;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TransactionsSharingInfoDTO1 transactionsSharingInfoDTO1 = (TransactionsSharingInfoDTO1) o;
    // List equality depends on order, so the same elements in a different order do not compare
    // equal.
    return Objects.equals(this.sharings, transactionsSharingInfoDTO1.sharings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sharings);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TransactionsSharingInfoDTO1 {\n");
    
    sb.append("    sharings: ").append(toIndentedString(sharings)).append("\n");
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
    // Indents each line of the nested list text by four more spaces so it lines up under the
    // "sharings:" label.
    return o.toString().replace("\n", "\n    ");
  }

}
