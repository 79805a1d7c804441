/*
 * Starts a license refresh on a new thread and leaves the answer to the refresh callbacks, which
 * use the handler stored in execute.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPRefreshLicensesAction extends ILPAbstractWizardAction{

	private static ILogger logger = ILPLogManager.getLogger(ILPRefreshLicensesAction.class);
	private ILPAbstractWizardHandler wizardHandler;
	
	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler, final WizardHandlerDelegate wizardHandlerDelegate) {
		try {
			this.wizardHandler = wizardHandler;			
			
			
			// The refresh runs on its own thread, so execute returns at once; an exception thrown
			// inside run does not reach the catch below, which covers only creating and starting
			// the thread.
			Thread t = new Thread(new Runnable(){

				@Override
				public void run() {
					wizardHandlerDelegate.refreshLicenses();					
				}			
			});
			t.start();
		} 
		catch (Exception e) {
			logger.error("Could not execute refreshLicensesAction",e);
			wizardHandler.submitAnswerOfAction(this, false);
		}		
	}
	
	public void handleSucessfulLicenseRefresh(){
		wizardHandler.submitAnswerOfAction(this, true);
	}
	
	public void handleFailedLicenseRefresh(){
		wizardHandler.submitAnswerOfAction(this, false);
	}

}
