/*
 * A data holder that Gson maps from the JSON keys "global_response" and
 * "transactions_response_detail", pairing an overall result with an optional transactions detail.
 * Each field has two setters: the fluent one returns this so calls can be chained, and the plain
 * one suits bean-style callers. The required flag on the global response is Swagger documentation
 * only, and nothing here rejects a null. equals and hashCode both go over the same two fields, so
 * instances can be used as map keys.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class TransactionsResponseOne1   {
  /**
   * Gson reads and writes the field directly under this key, so renaming the Java field does not
   * change the JSON, but changing the key does.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("transactions_response_detail")
  private TransactionsResponseDetail1 transactionsResponseDetail = null;

  public TransactionsResponseOne1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

   /**
   * Get globalResponse
   * @return globalResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  public TransactionsResponseOne1 transactionsResponseDetail(TransactionsResponseDetail1 transactionsResponseDetail) {
    this.transactionsResponseDetail = transactionsResponseDetail;
    return this;
  }

   /**
   * Get transactionsResponseDetail
   * @return transactionsResponseDetail
  **/
  @ApiModelProperty(value = "")
  public TransactionsResponseDetail1 getTransactionsResponseDetail() {
    return transactionsResponseDetail;
  }

  public void setTransactionsResponseDetail(TransactionsResponseDetail1 transactionsResponseDetail) {
    this.transactionsResponseDetail = transactionsResponseDetail;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes means an instance of a subclass never equals an instance of this
    // class, even with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TransactionsResponseOne1 transactionsResponseOne1 = (TransactionsResponseOne1) o;
    // Objects.equals treats two nulls as equal, so two freshly built instances with nothing set
    // compare equal.
    return Objects.equals(this.globalResponse, transactionsResponseOne1.globalResponse) &&
        Objects.equals(this.transactionsResponseDetail, transactionsResponseOne1.transactionsResponseDetail);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, transactionsResponseDetail);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TransactionsResponseOne1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    transactionsResponseDetail: ").append(toIndentedString(transactionsResponseDetail)).append("\n");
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
    // Child objects print across several lines, so each newline gets four extra spaces; for
    // example "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n    }" and nests under
    // the parent field.
    return o.toString().replace("\n", "\n    ");
  }

}
