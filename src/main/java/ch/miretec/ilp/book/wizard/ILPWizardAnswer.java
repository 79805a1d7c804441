/*
 * Holds one answer sent to the wizard backend: a type, the key it answers and a text value. An
 * action's result is sent as id, type "String" and String.valueOf(result).
 */
package ch.miretec.ilp.book.wizard;

public class ILPWizardAnswer {

	private String answerType;
	private String keyDtoId;
	private String value;

	public String getAnswerType() {
		return answerType;
	}

	public void setAnswerType(String answerType) {
		this.answerType = answerType;
	}

	public String getKeyDtoId() {
		return keyDtoId;
	}

	public void setKeyDtoId(String keyDtoId) {
		this.keyDtoId = keyDtoId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ILPDitAnswer [answerType=" + answerType + ", keyDtoId=" + keyDtoId + ", value=" + value + "]";
	}

}
