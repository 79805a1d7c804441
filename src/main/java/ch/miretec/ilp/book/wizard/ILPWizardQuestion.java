package ch.miretec.ilp.book.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * The IlpWizardQuestion defines a question object of the wizard API.
 * 
 */
public class ILPWizardQuestion {

	/**
	 * The id is fixed at construction and cannot change afterwards.
	 */
	private final String id;

	private String displayTitle;
	private String displayText;
	/**
	 * This stays null until setOptions or addOption runs, so getOptions can return null.
	 */
	private List<ILPWizardQuestionOption> options;

	public ILPWizardQuestion(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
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

	public List<ILPWizardQuestionOption> getOptions() {
		return options;
	}

	public void setOptions(List<ILPWizardQuestionOption> options) {
		this.options = options;
	}

	public void addOption(ILPWizardQuestionOption option) {
		if (this.options == null) {
			// The list is created on the first add. After setOptions, this appends to the list the
			// caller passed in.
			this.options = new ArrayList<ILPWizardQuestionOption>();
		}
		this.options.add(option);
	}

	/**
	 * Fetch the id of the option which fits the given answer value.
	 * 
	 * @param answerValue The choosen answer value.
	 * @return The corresponding option id.
	 */
	public String getOptionIdFromAnswerValue(String answerValue) {
		/** return if no options exist **/
		if (this.options == null || this.options.isEmpty()) {
			return null;
		}

		/** iterate all options and try to find the one with the matching answer value **/
		for (ILPWizardQuestionOption option : this.options) {
			// answerValue must be non-null whenever options exist. The first matching option wins,
			// and null is returned when nothing matches.
			if (answerValue.equals(option.getAnswerValue())) {
				return option.getId();
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return "ILPDitQuestion [id=" + id + ", displayTitle=" + displayTitle + ", displayText=" + displayText + ", options=" + options + "]";
	}

}
