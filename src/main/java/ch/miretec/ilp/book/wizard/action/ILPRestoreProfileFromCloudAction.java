/*
 * When the service agreement has been accepted, this wizard step refreshes configuration files and
 * the cloud and sharing service, then checks the cloud for saved profiles. With none it answers
 * "false" at once; otherwise it shows the restore page and returns without answering. The page's
 * outcome arrives later through the two callbacks, which answer "true" or "false".
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.syn.ILPProfileSynchronizer;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPRestoreProfileFromCloudAction extends ILPAbstractWizardAction {
    private static ILogger logger = ILPLogManager.getLogger(ILPRestoreProfileFromCloudAction.class);
    private WizardHandlerDelegate delegate;
    private ILPAbstractWizardHandler handler;

    @Override
    public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
        // Both are kept in fields because the answer may come later from a callback rather than
        // from execute, so execute must run before either callback.
        this.handler = handler;
        this.delegate = delegate;
        // Without the accepted agreement the refresh is skipped, but the cloud profile check below
        // still runs.
        if (ILPBookSettingsHelper.instance().isSlaAccepted()) {
            new ILPConfigurationManager().synchronizeConfigurationFiles(false, false, false);
            ILPProfileManager.instance().initializeCloudAndSharingService();
        }
        if (!ILPProfileSynchronizer.instance().hasProfilesInCloud()) {
            logger.info("There are no profiles in the users cloud. Skip the action. ");
            handler.submitAnswerOfAction(this, "false");
        } else {
            this.delegate.showCloudProfileRestorePage();
        }
    }

    public void handleSuccessfulCallback() {
        handler.submitAnswerOfAction(this, "true");
    }

    public void handleFailedCallback() {
        handler.submitAnswerOfAction(this, "false");
    }
}
