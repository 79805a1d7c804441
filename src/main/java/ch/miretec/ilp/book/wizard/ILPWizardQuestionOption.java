/*
 * Describes one option of a wizard question: a fixed id, an option type, the text shown for it and
 * the answer value it carries. The nested enum links each option type to a lowercase string and
 * finds types by constant name or by that string. Both lookups return OPTION_TYPE_UNDEFINED
 * instead of null when nothing matches.
 */
package ch.miretec.ilp.book.wizard;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ILPWizardQuestionOption {

	private static ILogger logger = ILPLogManager.getLogger(ILPWizardQuestionOption.class);

	private final String id;
	private ILPDitOptionType optionType;

	private String displayText;

	private String answerValue;

	public ILPWizardQuestionOption(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public ILPDitOptionType getOptionType() {
		return optionType;
	}

	public void setOptionType(ILPDitOptionType optionType) {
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
		return "ILPDitQuestionOption [id=" + id + ", optionType=" + optionType + ", displayText=" + displayText
				+ ", answerValue=" + answerValue + "]";
	}

	public enum ILPDitOptionType {

		OPTION_TYPE_UNDEFINED(null),
		OPTION_TYPE_SUBMIT("submit"),
		OPTION_TYPE_TEXT_ENTRY("textentry"),
		OPTION_TYPE_NUMBER_ENTRY("numberentry"),
		OPTION_TYPE_TEXT_MULTILINE("textmultiline"),
		OPTION_TYPE_CHECKBOX("checkbox"),
		OPTION_TYPE_RADIO("radio");

		ILPDitOptionType(String iaValue) {
			this.iaValue = iaValue;
		}

		/**
		 * Keys are the iaValue strings, so OPTION_TYPE_UNDEFINED is stored under a null key, which
		 * HashMap accepts.
		 */
		private static final Map<String, ILPDitOptionType> valueLookup = new HashMap<>();

		static {
			// static hashmap with all values
			for (ILPDitOptionType type : EnumSet.allOf(ILPDitOptionType.class)) {
				// Enum constants are built before this static block runs, so getIaValue already
				// holds each constant's string here.
				valueLookup.put(type.getIaValue(), type);
			}
		}

		private String iaValue;

		public String getIaValue() {
			return iaValue;
		}

		public static ILPDitOptionType getByName(String typeNameStr) {
			try {
				// valueOf matches the exact constant name, e.g. "OPTION_TYPE_RADIO" and not
				// "radio"; an unknown or null name throws, and the catch logs it and answers
				// undefined.
				ILPDitOptionType optionType = valueOf(typeNameStr);
				return optionType == null ? OPTION_TYPE_UNDEFINED : optionType;
			} catch (Exception e) {
				logger.error("ILPDitOptionType not found: " + typeNameStr + " return default. UNDEFINED", e);
				return OPTION_TYPE_UNDEFINED;
			}
		}

		public static ILPDitOptionType getByValue(String value) {
			// Lookup is case-sensitive: "checkbox" gives OPTION_TYPE_CHECKBOX, while "Checkbox" is
			// not found and gives OPTION_TYPE_UNDEFINED.
			ILPDitOptionType typeValue = valueLookup.get(value);
			return typeValue == null ? OPTION_TYPE_UNDEFINED : typeValue;
		}

	}

}
