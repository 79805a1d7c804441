/*
 * Wizard action answering whether any e-product holds a license in the exceeded state, as reported
 * by the course manager's hasEProductsHavingLicenseAndState. A failing query is logged and
 * answered as false, so the handler gets one answer either way.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPHasLicensesWithDevicesExceeded extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPHasLicensesWithDevicesExceeded.class);

	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		try {
			// The manager's boolean is passed straight through as the answer.
			wizardHandler.submitAnswerOfAction(this,ILPCourseManager.instance().hasEProductsHavingLicenseAndState(ILPLicense.LicenseState.LICENSE_STATE_EXCEEDED));
		} catch (Exception e) {
			logger.error("Could not execute hasLicensesWithDevicesExceeded action", e);
			wizardHandler.submitAnswerOfAction(this, false);
		}
	}

}
