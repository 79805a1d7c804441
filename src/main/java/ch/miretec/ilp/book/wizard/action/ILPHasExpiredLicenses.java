/*
 * Wizard action that answers whether any e-product has a license in the expired state; an
 * exception is answered false.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPHasExpiredLicenses extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPHasExpiredLicenses.class);

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		try {
			// The course manager does the whole check and the boolean goes straight to the
			// handler.
			handler.submitAnswerOfAction(this, ILPCourseManager.instance()
					.hasEProductsHavingLicenseAndState(ILPLicense.LicenseState.LICENSE_STATE_EXPIRED));
		} catch (Exception e) {
			logger.error("Could not execute hasExpiredLicenses action", e);
			handler.submitAnswerOfAction(this, false);
		}
	}

}
