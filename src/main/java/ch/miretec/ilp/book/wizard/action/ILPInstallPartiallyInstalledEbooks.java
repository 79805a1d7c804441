/*
 * Passes the partially installed e-books that are not excerpts to the delegate for installation
 * and submits its answer from the install callbacks. execute must run first, since it stores the
 * handler that the callbacks answer through.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Reinstalls partially installed e-books, leaving out excerpts; the answer is submitted later by
 * the install callbacks, and by execute only when the install cannot be started.
 */
public class ILPInstallPartiallyInstalledEbooks extends ILPAbstractWizardAction {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPInstallPartiallyInstalledEbooks.class);
	private WizardHandlerDelegate delegate;
	/**
	 * Set in execute and read by both callbacks.
	 */
	private ILPAbstractWizardHandler wizardHandler;

	
	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		try {
			// Stored before the install is started, so a callback fired while installEproducts is
			// still running finds the handler.
			this.wizardHandler = wizardHandler;
			this.delegate = wizardHandlerDelegate;
			wizardHandlerDelegate.installEproducts(getEProductsToInstall());		
		} catch (Exception e) {
			logger.error("Could not execute installEbooksAction", e);
			wizardHandler.submitAnswerOfAction(this, false);
		}
	}
	
	private List<ILPEProduct> getEProductsToInstall(){
		List<ILPEProduct> retVal = new ArrayList<ILPEProduct>();
		try{
			// A fetch failure is only logged and leaves the empty list in place, so
			// installEproducts still runs, with no e-products.
			retVal =  ILPCourseManager.instance().fetchPartiallyInstalledEbooksNotBeingExcerpts();
		}
		catch(Exception ex){
			logger.error("Could not fetch eProducts with license.", ex);
		}
		
		return retVal;
	}
	
	/**
	 * Success answers true and failure answers false, each for this same action instance.
	 */
	public void handleSuccessfulInstallCallback() {		
		wizardHandler.submitAnswerOfAction(this, true);		
	}
	
	public void handleFailedInstallCallback() {		
		wizardHandler.submitAnswerOfAction(this, false);		
	}

}
