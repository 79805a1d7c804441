/*
 * Groups the answers given to one question: a correlation identifier, the question identifier and
 * a list of answer detail entries, all mapped by Gson to snake_case JSON keys. The list starts
 * empty and can be grown one item at a time or replaced as a whole. Equality, hashing and text
 * output cover all three fields.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * AnswerDTO1
 */
public class AnswerDTO1   {
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("question_id")
  private String questionId = null;

  /**
   * Starts as an empty ArrayList, so addAnswersItem works on a fresh instance without first
   * setting a list.
   */
  @SerializedName("answers")
  private List<AnswerDetailDTO1> answers = new ArrayList<AnswerDetailDTO1>();

  public AnswerDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @Schema(example = "1o38id", required = true, description = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public AnswerDTO1 questionId(String questionId) {
    this.questionId = questionId;
    return this;
  }

   /**
   * Get questionId
   * @return questionId
  **/
  @Schema(required = true, description = "")
  public String getQuestionId() {
    return questionId;
  }

  public void setQuestionId(String questionId) {
    this.questionId = questionId;
  }

  /**
   * Keeps the caller's list reference rather than a copy, so later changes to that list show up in
   * this object and the reverse.
   */
  public AnswerDTO1 answers(List<AnswerDetailDTO1> answers) {
    this.answers = answers;
    return this;
  }

  /**
   * Appends to the list currently held; that list must be non-null and modifiable, otherwise the
   * add call throws.
   */
  public AnswerDTO1 addAnswersItem(AnswerDetailDTO1 answersItem) {
    this.answers.add(answersItem);
    return this;
  }

   /**
   * Get answers
   * @return answers
  **/
  @Schema(required = true, description = "")
  public List<AnswerDetailDTO1> getAnswers() {
    return answers;
  }

  public void setAnswers(List<AnswerDetailDTO1> answers) {
    this.answers = answers;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnswerDTO1 answerDTO1 = (AnswerDTO1) o;
    // Lists compare with List.equals, so answers must match element by element in the same order,
    // and a null list never equals an empty one.
    return Objects.equals(this.dtoId, answerDTO1.dtoId) &&
        Objects.equals(this.questionId, answerDTO1.questionId) &&
        Objects.equals(this.answers, answerDTO1.answers);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dtoId, questionId, answers);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AnswerDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    questionId: ").append(toIndentedString(questionId)).append("\n");
    // The list prints through its own toString as [ ... ], and toIndentedString shifts each nested
    // element's lines right by four spaces.
    sb.append("    answers: ").append(toIndentedString(answers)).append("\n");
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
