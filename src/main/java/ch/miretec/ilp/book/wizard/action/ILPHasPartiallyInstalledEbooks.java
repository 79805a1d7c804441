/*
 * Wizard action submitting the course manager's hasPartiallyInstalledEbooks result as its answer.
 * An exception during the query is logged and turned into a false answer, so the handler still
 * receives one answer.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPHasPartiallyInstalledEbooks extends ILPAbstractWizardAction {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPHasWithdrawnLicenses.class);

	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		try {
			// The course manager alone decides the answer; this action keeps no state between
			// calls.
			wizardHandler.submitAnswerOfAction(this, ILPCourseManager.instance().hasPartiallyInstalledEbooks());
		} catch (Exception e) {
			logger.error("Could not execute hasPartiallyInstalledEbooks action", e);
			wizardHandler.submitAnswerOfAction(this, false);
		}
	}
}
