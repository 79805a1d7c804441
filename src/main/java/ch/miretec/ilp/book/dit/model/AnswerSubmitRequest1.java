/*
 * Wraps the list of per-question answer objects sent in one submit request, mapped by Gson to the
 * answer_dtos key. The list starts empty, can be grown item by item or replaced, and is the only
 * input to equality, hashing and text output.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * AnswerSubmitRequest1
 */
public class AnswerSubmitRequest1   {
  @SerializedName("answer_dtos")
  private List<AnswerDTO1> answerDtos = new ArrayList<AnswerDTO1>();

  /**
   * Stores the given list reference without copying, so later additions through addAnswerDtosItem
   * go into the caller's list.
   */
  public AnswerSubmitRequest1 answerDtos(List<AnswerDTO1> answerDtos) {
    this.answerDtos = answerDtos;
    return this;
  }

  /**
   * Needs a non-null, modifiable list; after answerDtos(null) this add throws
   * NullPointerException.
   */
  public AnswerSubmitRequest1 addAnswerDtosItem(AnswerDTO1 answerDtosItem) {
    this.answerDtos.add(answerDtosItem);
    return this;
  }

   /**
   * Get answerDtos
   * @return answerDtos
  **/
  @Schema(required = true, description = "")
  public List<AnswerDTO1> getAnswerDtos() {
    return answerDtos;
  }

  public void setAnswerDtos(List<AnswerDTO1> answerDtos) {
    this.answerDtos = answerDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnswerSubmitRequest1 answerSubmitRequest1 = (AnswerSubmitRequest1) o;
    return Objects.equals(this.answerDtos, answerSubmitRequest1.answerDtos);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the single list in an array, so the result is 31 plus the list's hash: an
    // empty list gives 31 + 1 = 32 and a null list gives 31.
    return Objects.hash(answerDtos);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AnswerSubmitRequest1 {\n");
    
    sb.append("    answerDtos: ").append(toIndentedString(answerDtos)).append("\n");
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
