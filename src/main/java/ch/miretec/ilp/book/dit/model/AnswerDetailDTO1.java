package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * AnswerDetailDTO1
 */
public class AnswerDetailDTO1   {
  /**
   * A free String. Any text is accepted, since no set of allowed values is enforced here.
   */
  @SerializedName("answer_type")
  private String answerType = null;

  /**
   * Holds the dtoId of either a QuestionOptionDetailDTO1 or an ActionDetailDTO1. Nothing here
   * checks which one, or that it exists.
   */
  @SerializedName("key_dto_id")
  private String keyDtoId = null;

  /**
   * Always held as a String, even for an example like true. answerType is the only field that says
   * how to read it.
   */
  @SerializedName("value")
  private String value = null;

  public AnswerDetailDTO1 answerType(String answerType) {
    this.answerType = answerType;
    return this;
  }

   /**
   * datatype of value submitted, TODO Enum
   * @return answerType
  **/
  @Schema(description = "datatype of value submitted, TODO Enum")
  public String getAnswerType() {
    return answerType;
  }

  public void setAnswerType(String answerType) {
    this.answerType = answerType;
  }

  public AnswerDetailDTO1 keyDtoId(String keyDtoId) {
    this.keyDtoId = keyDtoId;
    return this;
  }

   /**
   * dto id of selected option (selected by user) or executed action (executed by the app). Dto id of QuestionOptionDetailDTO1 or ActionDetailDTO1
   * @return keyDtoId
  **/
  @Schema(required = true, description = "dto id of selected option (selected by user) or executed action (executed by the app). Dto id of QuestionOptionDetailDTO1 or ActionDetailDTO1")
  public String getKeyDtoId() {
    return keyDtoId;
  }

  public void setKeyDtoId(String keyDtoId) {
    this.keyDtoId = keyDtoId;
  }

  public AnswerDetailDTO1 value(String value) {
    this.value = value;
    return this;
  }

   /**
   * value of option selected or return value of executed action
   * @return value
  **/
  @Schema(example = "true", required = true, description = "value of option selected or return value of executed action")
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnswerDetailDTO1 answerDetailDTO1 = (AnswerDetailDTO1) o;
    // All three fields take part, and a null field only equals another null.
    return Objects.equals(this.answerType, answerDetailDTO1.answerType) &&
        Objects.equals(this.keyDtoId, answerDetailDTO1.keyDtoId) &&
        Objects.equals(this.value, answerDetailDTO1.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(answerType, keyDtoId, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AnswerDetailDTO1 {\n");
    
    sb.append("    answerType: ").append(toIndentedString(answerType)).append("\n");
    sb.append("    keyDtoId: ").append(toIndentedString(keyDtoId)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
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
