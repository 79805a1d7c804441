/*
 * Carries one file-access entry for Gson: a correlation id and a file reference, under the JSON
 * keys dto_id and file_reference. Both fields start null and are filled by chaining methods that
 * return this, or by setters. equals, hashCode and toString share the same two fields and must
 * change together.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "")
public class FileExchangeAccessDTO1 {

  /**
   * The getter's Swagger mark lists this as required with a sample value, but that is
   * documentation only. Deserializing JSON without the key leaves the field null.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("file_reference")
  private String fileReference = null;

  public FileExchangeAccessDTO1 () {
    super();
  }

  public FileExchangeAccessDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", required = true, value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public FileExchangeAccessDTO1 fileReference(String fileReference) {
    this.fileReference = fileReference;
    return this;
  }

   /**
   * Get fileReference
   * @return fileReference
  **/
  @ApiModelProperty(example = "AAvbaCA", required = true, value = "System wide unique file reference managed by PROS or client")
  public String getFileReference() {
    return fileReference;
  }

  public void setFileReference(String fileReference) {
    this.fileReference = fileReference;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Matches the exact class, so an instance of a subclass never equals one of this class, which
    // keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileExchangeAccessDTO1 fileExchangeAccessBasicDTO = (FileExchangeAccessDTO1) o;
    return Objects.equals(this.dtoId, fileExchangeAccessBasicDTO.dtoId) &&
        Objects.equals(this.fileReference, fileExchangeAccessBasicDTO.fileReference);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dtoId, fileReference);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileExchangeAccessDTO1 {\n");
    
    // String fields also go through the indent helper, which prints the word null for an unset
    // value instead of failing.
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    fileReference: ").append(toIndentedString(fileReference)).append("\n");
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
