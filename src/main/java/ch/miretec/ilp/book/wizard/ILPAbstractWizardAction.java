package ch.miretec.ilp.book.wizard;

import java.util.List;

/**
 * Base class of the actions the wizard API asks the app to run. ILPWizardActionFactory maps the
 * action name to a subclass; IAWizardClient fills id, name, parameters and display text. An action
 * answers through ILPAbstractWizardHandler.submitAnswerOfAction.
 */
public abstract class ILPAbstractWizardAction {

	private String id;
	private String action;
	private List<String> actionParams;
	private String displayText;

	/**
	 * Runs the action. The result is sent back with handler.submitAnswerOfAction(this, result).
	 */
	public abstract void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate);

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public List<String> getActionParams() {
		return actionParams;
	}

	public void setActionParams(List<String> actionParams) {
		this.actionParams = actionParams;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", action=" + action + ", actionParams=" + actionParams + "]";
	}
}
