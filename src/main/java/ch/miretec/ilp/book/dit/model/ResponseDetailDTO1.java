/*
 * Gson model of the next wizard step. response_type says whether the step asks questions or
 * requests actions, and the matching list arrives in question_dtos or action_dtos. Any key missing
 * from the JSON leaves its field null.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The next step of the wizard: questions or actions.
 */
@Schema(description = "The next step of the wizard: questions or actions.")
public class ResponseDetailDTO1 {
	public enum ResponseTypeEnum {
		QUESTION, ACTION
	}

	@SerializedName("response_type")
	private ResponseTypeEnum responseType = null;

	/**
	 * This is null rather than empty when the key is absent, for example on an ACTION step that
	 * sends no questions.
	 */
	@SerializedName("question_dtos")
	private List<QuestionDetailDTO1> questionDtos = null;

	@SerializedName("action_dtos")
	private List<ActionDetailDTO1> actionDtos = null;

	public ResponseTypeEnum getResponseType() {
		return responseType;
	}

	public void setResponseType(ResponseTypeEnum responseType) {
		this.responseType = responseType;
	}

	public List<QuestionDetailDTO1> getQuestionDtos() {
		return questionDtos;
	}

	public void setQuestionDtos(List<QuestionDetailDTO1> questionDtos) {
		this.questionDtos = questionDtos;
	}

	public List<ActionDetailDTO1> getActionDtos() {
		return actionDtos;
	}

	public void setActionDtos(List<ActionDetailDTO1> actionDtos) {
		this.actionDtos = actionDtos;
	}

	@Override
	public String toString() {
		return "ResponseDetailDTO1 {responseType=" + responseType + ", questionDtos=" + questionDtos + ", actionDtos=" + actionDtos + "}";
	}
}
