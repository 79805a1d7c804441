/*
 * Gson model of one question: id, title, text and its options. Each field maps to a snake_case
 * JSON key through @SerializedName and starts as null, so a key missing from the JSON stays null.
 * toString prints all four fields and prints the options through their own toString.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * A question with its options.
 */
@Schema(description = "A question with its options.")
public class QuestionDetailDTO1 {
	@SerializedName("dto_id")
	private String dtoId = null;

	@SerializedName("display_title")
	private String displayTitle = null;

	@SerializedName("display_text")
	private String displayText = null;

	/**
	 * This is null, not an empty list, when the JSON has no option_dtos key, so callers must check
	 * it before looping.
	 */
	@SerializedName("option_dtos")
	private List<QuestionOptionDetailDTO1> optionDtos = null;

	public String getDtoId() {
		return dtoId;
	}

	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public List<QuestionOptionDetailDTO1> getOptionDtos() {
		return optionDtos;
	}

	public void setOptionDtos(List<QuestionOptionDetailDTO1> optionDtos) {
		this.optionDtos = optionDtos;
	}

	@Override
	public String toString() {
		return "QuestionDetailDTO1 {dtoId=" + dtoId + ", displayTitle=" + displayTitle + ", displayText=" + displayText + ", optionDtos=" + optionDtos + "}";
	}
}
