/*
 * Holds process-wide UI settings in one shared instance: a restart-required flag, the view builder
 * used to render course images, and a public dialog dim amount.
 */
package ch.miretec.ilp.android.base.helper;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

public class AndroidApplicationConfig {
	private static ILogger logger = ILPLogManager.getLogger(AndroidApplicationConfig.class);
	/**
	 * Created when the class loads, so instance() never returns null; the flag starts false and
	 * the builder null until the setters run.
	 */
	private static AndroidApplicationConfig sharedInstance = new AndroidApplicationConfig();
	private boolean restartRequired;
	public static float DIALOG_DIM_BEHIND = 0.35f;
	private AndroidViewBuilder androidViewBuilder;
	
	/**
	 * @return AndroidApplicationConfig
	 */
	public static AndroidApplicationConfig instance() {
		return sharedInstance;
	}


	public boolean isRestartRequired() {
		return restartRequired;
	}

	public void setRestartRequired(boolean restartRequired) {
		this.restartRequired = restartRequired;
	}

	public void setAndroidViewBuilder(AndroidViewBuilder androidViewBuilder) {
		this.androidViewBuilder = androidViewBuilder;
	}
	
	public AndroidViewBuilder getAndroidViewBuilder() {
		return this.androidViewBuilder;
	}
}
