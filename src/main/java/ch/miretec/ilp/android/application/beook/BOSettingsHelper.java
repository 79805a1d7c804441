/*
 * Holds the beook application's constants and feeds them into the shared app-settings machinery
 * through overrides. One instance is created when the class loads and is handed out by instance().
 * initializeRegistryAndSettings runs the superclass setup first, then writes debug mode, the
 * environment file reference, the default course and issue values and a view-controller factory
 * into the base, book and view registries. The other overrides return the application name, plugin
 * id, trust-store password and the SQM file name for each of the release, integration and test
 * stages.
 */
package ch.miretec.ilp.android.application.beook;

import ch.miretec.ilp.android.config.AndroidAppSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.beook.BOViewControllerFactory;

import java.util.Locale;

public class BOSettingsHelper extends AndroidAppSettingsHelper {

	public static final String APPLICATION_NAME = "beook";

	public static final String APPLICATION_PLUGIN_ID = "ch.miretec.ilp.android.application.beook";
	public static final String DATA_PLUGIN_ID = "ch.miretec.ilp.data.beook";

	public static final String TRUST_STORE_FILE = "beook.keystore";
	public static final String DEFAULT_COURSE_ID = "BEO";
	public static final String DEFAULT_ISSUE_ID = "BEO01";
	public static final String DEFAULT_COURSE_REFERENCE = "beook-002-D";
	/**
	 * This null is passed as it is to the book registry in initializeRegistryAndSettings.
	 */
	public static final String DEFAULT_ISSUE_REFERENCE = null;
	public static final int JETTY_DEFAULT_PORT = 7112;

	public static final String BEOOK_FONT_TYPEFACE = "resources/webResources/fonts/gothic.ttf";

	/**
	 * Read only by initializeRegistryAndSettings, which hands it to
	 * initializeAssetStageAndCluster.
	 */
	private static String ENVIRONMENT_FILE_REFERENCE = "F_ENVIRONMENT_BEOOK";

	public static final boolean DEBUG_MODE = false;

	/**
	 * Created eagerly at class load, so instance() needs no lazy setup or locking.
	 */
	static BOSettingsHelper sharedInstance = new BOSettingsHelper();

	public static BOSettingsHelper instance() {
		return sharedInstance;
	}

	@Override
	public void initializeRegistryAndSettings() {
		// The superclass setup comes first, so every registry value below is written after it.
		super.initializeRegistryAndSettings();
		ILPBaseRegistry.instance().setDebugMode(DEBUG_MODE);
		initializeAssetStageAndCluster(ENVIRONMENT_FILE_REFERENCE);
		ILPBookRegistry.instance().setDefaultCourseId(DEFAULT_COURSE_ID);
		ILPBookRegistry.instance().setDefaultCourseReference(DEFAULT_COURSE_REFERENCE);
		ILPBookRegistry.instance().setDefaultIssueId(DEFAULT_ISSUE_ID);
		ILPBookRegistry.instance().setDefaultIssueReference(DEFAULT_ISSUE_REFERENCE);
		// A new factory object goes to the view registry, while the next line uses the same
		// factory's class only for its class loader.
		ILPViewRegistry.instance().setViewControllerFactory(new BOViewControllerFactory());
		ILPBaseRegistry.instance().setAppConfigClassLoader(BOViewControllerFactory.class.getClassLoader());
	}

	/*
	 * The password is assembled from meaningless pieces.
	 */
	@Override
	protected String trustStorePassword() {
		return String.format(Locale.ENGLISH, "%s%s%s%c%c%s", "PL", "ACE", "HOL", 'D', 'E', "R");
	}

	@Override
	public String getApplicationName() {
		return APPLICATION_NAME;
	}

	@Override
	public String getApplicationPluginId() {
		return APPLICATION_PLUGIN_ID;
	}

	private static final String SQM_FILE_RELEASE = "beook-and-release.sqm";
	private static final String SQM_FILE_TEST = "beook-and-test.sqm";
	private static final String SQM_FILE_INTEGRATION = "beook-and-integration.sqm";

	@Override
	protected String getReleaseSqmFile() {
		return SQM_FILE_RELEASE;
	}

	@Override
	protected String getIntegrationSqmFile() {
		return SQM_FILE_INTEGRATION;
	}

	@Override
	protected String getTestSqmFile() {
		return SQM_FILE_TEST;
	}
}
