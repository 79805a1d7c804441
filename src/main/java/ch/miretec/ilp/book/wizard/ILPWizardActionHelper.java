/*
 * Refreshes licenses on a new background thread and reports the outcome through a two-method
 * callback. The steps run in a fixed order: database indices and state reconciliation,
 * configuration file sync, then a user-and-license update whose success starts cloud
 * initialization and an asynchronous course update before success is reported. instance() lazily
 * creates one shared helper.
 */
package ch.miretec.ilp.book.wizard;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.book.au.ILPAuthenticationResult;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPInitializer;

public class ILPWizardActionHelper {

	private static ILogger logger = ILPLogManager.getLogger(ILPWizardActionHelper.class);

	public interface ExecuteActionCallback {
		public void success();
		public void error();
	}

	private static ILPWizardActionHelper instance;

	public static ILPWizardActionHelper instance() {
		if (instance == null) {
			instance = new ILPWizardActionHelper();
		}
		return instance;
	}

	private ILPWizardActionHelper() {

	}

	/**
	 * Returns as soon as the thread starts, so cb may run on a thread other than the caller's.
	 */
	public void refreshLicenses(ExecuteActionCallback cb) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ILPInitializer.instance().createDatabaseIndices();
					ILPInitializer.instance().reconcileDatabaseStates(true);

					ILPConfigurationManager configManager = new ILPConfigurationManager();
					configManager.synchronizeConfigurationFiles(true, true, true);

					IAUserManager userManager = new IAUserManager();
					userManager.updateUserAndLicensesSynch(true, new IAUserManager.OnUpdateUserProfileCallback() {

						@Override
						public void onSuccess() {
							ILPInitializer.instance().initializeCloud();
							// A failure here is only logged, so cb.success still runs.
							try {
								ILPBookRegistry.instance().getCloudService().updateCoursesProductsWithCloudDataAsynch();
							} catch (Exception e) {
								logger.error("Could not updateCoursesProductsWithCloudData", e);
							}
							logger.info("Refresh user account finished");
							cb.success();
						}

						@Override
						public void onFailure(ILPAuthenticationResult result) {
							cb.error();
						}
					});

				} catch (Exception e) {
					// An exception from any step before the callback shows an internal-error
					// notice and reports cb.error.
					ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.internalError");
					Helper.logActionText_withException("Could not handleRequestRefreshAccount", e);
					cb.error();
				}
			}
		});
		t.start();
	}

}
