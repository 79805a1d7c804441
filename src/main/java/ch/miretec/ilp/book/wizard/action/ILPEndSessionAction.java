package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPEndSessionAction extends ILPAbstractWizardAction {

	public static final String PARAM_TARGET_SHOW_INTRODUCTION = "SHOW_INTRODUCTION";

	public ILPEndSessionAction() {
	}

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		// The target is null when no param is given. The handler then receives null.
		handler.endSession(getNavigationTargetParameter());
	}

	/**
	 * Can be used to define explicitly the navigation target to open after end of the wizard
	 * session.<br>
	 * e.g. to open the introduction after some actions performed by the user via wizard
	 * 
	 * @return e.g. "SHOW_INTRODUCTION" |
	 */
	public String getNavigationTargetParameter() {
		// The first action param, cast to String, for example "SHOW_INTRODUCTION".
		if (getActionParams() != null && !getActionParams().isEmpty()) {
			return getActionParams().get(0);
		}
		return null;
	}
}
