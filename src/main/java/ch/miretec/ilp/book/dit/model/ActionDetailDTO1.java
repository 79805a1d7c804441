/*
 * Holds one action for the app to run as a Gson-mapped data object: a correlation identifier, the
 * action name, an untyped parameter and optional overlay text. Each field can be set either by a
 * fluent method that returns this, so calls can be chained, or by a void setter. The getters carry
 * OpenAPI schema annotations. Equality, hashing and the text form all use the same four fields, so
 * two instances match only when every field matches.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * ActionDetailDTO1
 */
public class ActionDetailDTO1   {
  /**
   * Gson reads and writes this field under the snake_case key dto_id rather than the Java field
   * name; the other fields follow the same pattern.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("action")
  private String action = null;

  /**
   * Declared as Object, so Gson fills it from JSON with a general type that fits the value, such
   * as a map for a JSON object, a list for an array or a Double for a number.
   */
  @SerializedName("action_param")
  private Object actionParam = null;

  @SerializedName("display_text")
  private String displayText = null;

  /**
   * Fluent form of setDtoId: stores the value and returns this, so a chain such as new
   * ActionDetailDTO1().dtoId("a").action("b") sets both fields.
   */
  public ActionDetailDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @Schema(example = "1o38id'", description = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public ActionDetailDTO1 action(String action) {
    this.action = action;
    return this;
  }

   /**
   * action to be executed by the app
   * @return action
  **/
  @Schema(description = "action to be executed by the app")
  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public ActionDetailDTO1 actionParam(Object actionParam) {
    this.actionParam = actionParam;
    return this;
  }

   /**
   * additonal parameters needed to execute the action
   * @return actionParam
  **/
  @Schema(description = "additonal parameters needed to execute the action")
  public Object getActionParam() {
    return actionParam;
  }

  public void setActionParam(Object actionParam) {
    this.actionParam = actionParam;
  }

  public ActionDetailDTO1 displayText(String displayText) {
    this.displayText = displayText;
    return this;
  }

   /**
   * optional field. overlay text shown to the user in case of a long running action
   * @return displayText
  **/
  @Schema(description = "optional field. overlay text shown to the user in case of a long running action")
  public String getDisplayText() {
    return displayText;
  }

  public void setDisplayText(String displayText) {
    this.displayText = displayText;
  }


  /**
   * Requires the exact same runtime class via getClass, so a subclass instance never equals a base
   * instance; Objects.equals treats two null fields as equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ActionDetailDTO1 actionDetailDTO1 = (ActionDetailDTO1) o;
    return Objects.equals(this.dtoId, actionDetailDTO1.dtoId) &&
        Objects.equals(this.action, actionDetailDTO1.action) &&
        Objects.equals(this.actionParam, actionDetailDTO1.actionParam) &&
        Objects.equals(this.displayText, actionDetailDTO1.displayText);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal objects get equal hash codes; a null field
    // contributes 0 to the combination.
    return Objects.hash(dtoId, action, actionParam, displayText);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ActionDetailDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    action: ").append(toIndentedString(action)).append("\n");
    // The parameter prints through its own toString, so a map parameter appears as {key=value}.
    sb.append("    actionParam: ").append(toIndentedString(actionParam)).append("\n");
    sb.append("    displayText: ").append(toIndentedString(displayText)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the word null instead of causing an exception.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, e.g. "a\nb" becomes "a\n    b", so a
    // nested value's lines sit under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
