/*
 * Gson model of one option of a question: id, input kind, display text and answer value. The
 * nested enum ties each input kind to its wire string in both directions, for reading and for
 * writing JSON. All fields start as null and stay null for any key the JSON leaves out.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An option of a question.
 */
@Schema(description = "An option of a question.")
public class QuestionOptionDetailDTO1 {
	public enum OptionTypeEnum {
		@SerializedName("submit")
		SUBMIT("submit"),
		@SerializedName("textentry")
		TEXTENTRY("textentry"),
		@SerializedName("numberentry")
		NUMBERENTRY("numberentry"),
		@SerializedName("textmultiline")
		TEXTMULTILINE("textmultiline"),
		@SerializedName("checkbox")
		CHECKBOX("checkbox"),
		@SerializedName("radio")
		RADIO("radio");

		private final String value;

		OptionTypeEnum(String value) {
			this.value = value;
		}

		/** The wire value, e.g. "submit". */
		@Override
		public String toString() {
			return value;
		}
	}

	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("option_type")
	private OptionTypeEnum optionType = null;

	@SerializedName("display_text")
	private String displayText = null;

	/**
	 * This is a single string for every option type, numeric and checkbox options included.
	 */
	@SerializedName("answer_value")
	private String answerValue = null;

	public String getDtoId() {
		return dtoId;
	}

	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	public OptionTypeEnum getOptionType() {
		return optionType;
	}

	public void setOptionType(OptionTypeEnum optionType) {
		this.optionType = optionType;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getAnswerValue() {
		return answerValue;
	}

	public void setAnswerValue(String answerValue) {
		this.answerValue = answerValue;
	}

	@Override
	public String toString() {
		return "QuestionOptionDetailDTO1 {dtoId=" + dtoId + ", optionType=" + optionType + ", displayText=" + displayText + ", answerValue=" + answerValue + "}";
	}
}
