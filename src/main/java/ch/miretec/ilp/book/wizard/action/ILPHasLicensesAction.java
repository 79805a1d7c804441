/*
 * Wizard action that answers true when the course manager knows at least one license in the valid
 * state, and false otherwise. Each execute submits exactly one answer to the handler, and an
 * exception from fetching or checking the licenses is logged and answered as false.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

import java.util.List;

public class ILPHasLicensesAction extends ILPAbstractWizardAction{

	private static ILogger logger = ILPLogManager.getLogger(ILPHasLicensesAction.class);
	

	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		try {

			List<ILPLicense> licenses = ILPCourseManager.instance().fetchAllLicenses();
			
			// No licenses at all means there is no valid one, so false is answered before the
			// loop.
			if(null == licenses || licenses.isEmpty()){
				wizardHandler.submitAnswerOfAction(this, false);
				return;
			}
			
			// The first valid license ends the scan with true; e.g. states [WITHDRAWN, VALID]
			// answer true at the second entry, while [OVERDUE] falls through to false.
			for(ILPLicense license : licenses){
				if(license.getLicenseStateType() == ILPLicense.LicenseState.LICENSE_STATE_VALID){
					wizardHandler.submitAnswerOfAction(this, true);
					return;
				}
			}
			wizardHandler.submitAnswerOfAction(this, false);
		} 
		catch (Exception e) {
			logger.error("Could not execute hasLicenseAction",e);
			wizardHandler.submitAnswerOfAction(this, false);
		}
	}

}
