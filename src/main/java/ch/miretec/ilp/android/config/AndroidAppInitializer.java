/*
 * Android implementation of the startup hooks of ILPAbstractAppInitializer.
 * startApplication(Activity, ...) stores the activity, its application context, the settings
 * helper and the config class, then hands control to the inherited startApplication(). The
 * overridden hooks then fill the registry singletons with Android helpers, configure log4j, copy a
 * bundled workspace zip after an update, and start the network receiver and cloud service. Every
 * hook reads the activity or context fields, so the public startApplication overload must run
 * first. Through the shared sharedInstance, AndroidAppSettingsHelper reaches the same activity via
 * getActivity().
 */
package ch.miretec.ilp.android.config;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import ch.miretec.ilp.android.base.AndroidSystemHelper;
import ch.miretec.ilp.android.base.auth.AndroidAuthenticationService;
import ch.miretec.ilp.android.base.cl.AndroidCloudService;
import ch.miretec.ilp.android.base.co.AndroidPlatformFactory;
import ch.miretec.ilp.android.base.helper.AndroidPerspectiveHelper;
import ch.miretec.ilp.android.base.helper.AndroidPrintHelper;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.android.base.helper.DatabaseContext;
import ch.miretec.ilp.android.base.helper.NetworkChangeReceiver;
import ch.miretec.ilp.android.base.helper.ThreadPoolHandler;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ApplicationException;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.ILPResourceDescriptor;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.co.ILPAbstractAppInitializer;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewControllerFactory;
import ch.miretec.ilp.co.ILPViewRegistry;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Application initializer for the android platform.
 */
public class AndroidAppInitializer extends ILPAbstractAppInitializer {

	/**
	 * The logger category is the abstract base class, so entries from this subclass are filed
	 * under ILPAbstractAppInitializer.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPAbstractAppInitializer.class);

	/**
	 * Eager singleton. It exists before any activity does, so its fields stay null until
	 * startApplication(Activity, ...) or setActivity runs.
	 */
	private static AndroidAppInitializer sharedInstance = new AndroidAppInitializer();

	public static AndroidAppInitializer instance() {
		return sharedInstance;
	}

	/* attributes */

	private Context context;

	private TextView splashscreenText;

	/* helpers */

	private Activity activity; // the underlying activity for this client

	/* main program entry */

	public void startApplication( Activity activity, AndroidAppSettingsHelper appSettingsHelper, Class applicationConfigClass ) throws ConfigurationException, ApplicationException, SystemException {
		// These fields must be set before the inherited startApplication() runs, because the hooks
		// it triggers dereference context and activity.
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.appSettingsHelper = appSettingsHelper;
		this.applicationConfigClass = applicationConfigClass;

		startApplication();
	}

	/* optional helpers and infrastructure */

	protected void checkApplicationExeAndIniFiles() {
	}

	protected void initLoggingFactory() {
	}

	/**
	 * Initialize configurable stuff from property file.
	 */
	protected void initializePreferences() {
	}

	/**
	 * It is expected that this method implementation initializes all attributes of the used registry singletons.
	 */

	@Override
	protected void initializeWorkspace() {
		// getFilesDir() is the app-private internal storage directory, which becomes the workspace
		// root read later by copyWorkspaceFolderFromBundle and initializeLogger.
		String androidDataDir = context.getFilesDir().getAbsolutePath();
		ILPBaseRegistry.instance().setWorkingDirectory(androidDataDir);
	}

	@Override
	protected void initializeRegistry() {
		// The base registry setup runs first, and the Android values below are set on top of it.
		super.initializeRegistry();

		ILPBookRegistry registry = ILPBookRegistry.instance();

		// make it possible to read from the server in the UI thread:
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// The policy only applies to the thread that runs this method. permitAll lets that thread
		// do network and disk I/O without StrictMode penalties.
		StrictMode.setThreadPolicy(policy);

		// The factory receives both the application context and the activity held in the fields.
		registry.setPlatformFactory(new AndroidPlatformFactory(context, activity));

		/* check installation and version info */
		AndroidSystemHelper.setProgramVersion(context);

		registry.setFreshInstallation(AndroidSystemHelper.isFreshInstallation());

		String programVersionInBundle = AndroidSystemHelper.programVersionInBundle();
		ILPBaseRegistry.instance().setProgramVersionInBundle(programVersionInBundle);
	}

	/**
	 * Initialize basic client helper that must be described in subclass.
	 */
	@Override
	protected void initializeHelpers() {
		ILPBaseRegistry registry = ILPBaseRegistry.instance();
		// The helper is built from the application id already in the registry. initializeLocations
		// later reads bundle resources through this helper.
		registry.setResourceHelper(new AndroidResourceHelper(ILPBaseRegistry.instance().getApplicationId(), activity));

		ILPViewRegistry.instance().setPrintHelper(new AndroidPrintHelper(activity));

		registry.setConfigClassLoader(ILPViewControllerFactory.class.getClassLoader());

		ILPBookRegistry.instance().setAuthenticationService(new AndroidAuthenticationService(activity));

		try {
			// runOnUiThread runs immediately when already on the UI thread; otherwise it posts and
			// returns, so this method can continue before the views exist. A posted exception is
			// thrown on the UI thread, not into this catch.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					configureViews(activity);
				}
			});
		} catch (Exception e) {
			logger.fatal("Could not configure views: ", e);
		}

		String databaseFileName = ApplicationConfig.instance().getString(ILPBookTypes.kApplicationConfigDatabaseFile);
		// The descriptor combines the configured file name with the "databases" folder and a null
		// first argument.
		ILPResourceDescriptor databaseDescr = new ILPResourceDescriptor(null, "databases", databaseFileName);

		DatabaseContext databaseContext = new DatabaseContext(context);
		// The name "Dummy" is only used to derive a path: for example, getDatabasePath returns
		// <dbdir>/Dummy, whose parent <dbdir> is the Android database directory. No file has to
		// exist.
		File dbPath = databaseContext.getDatabasePath("Dummy").getParentFile();

		ILPBookRegistry.instance().setDatabaseDescriptor(databaseDescr);
		ILPBookRegistry.instance().setDatabaseDir(dbPath);
	}

	/**
	 * Determine disk locations of system relevant resources.
	 * 
	 * @throws ConfigurationException
	 */
	protected void initializeLocations() throws ConfigurationException {
		File resourcesDir = new File("");
		File applicationDir;
		try {
			// sourceDir is the path of the installed APK, which is stored as the application
			// directory.
			applicationDir = new File(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir);
		} catch (PackageManager.NameNotFoundException e) {
			// The checked NameNotFoundException is rethrown as ConfigurationException, which
			// aborts location setup.
			throw new ConfigurationException("Could not get application dir", e);
		}

		ILPBaseRegistry.instance().setApplicationDirectory(applicationDir.getAbsolutePath());

		/* after files and temp dirs have been set the real startup begins */
		/* application specific */
		try {
			File applicationProperties = new File(resourcesDir, "application.properties");
			// This needs the resource helper already in the registry. Any failure, including a
			// missing helper or missing file, is only logged as fatal, and startup continues
			// without these properties.
			configureApplicationProperties(ILPBaseRegistry.instance().getResourceHelper().streamForBundleResource(applicationProperties.toString()));
		} catch (Exception e) {
			logger.fatal("Could not configure application properties.", e);
		}
	}

	@Override
	protected void initializeLogger() {
		String logFileName = ILPBaseTypes.getGlobalLogFile().getAbsolutePath();

		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(logFileName);
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setFilePattern("%d %-5p %c{1} - %m%n");
		// The file size cap is 5 * 1024 * 1024 = 5,242,880 bytes.
		logConfigurator.setMaxFileSize(1024 * 1024 * 5);
		// Writes are buffered, so the last entries can be missing from the file if the process
		// dies.
		logConfigurator.setImmediateFlush(false);
		// The more specific org.apache.http category set two lines below overrides this ERROR
		// level, so HTTP logging stays at INFO.
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setLevel("com.j256.ormlite.table.TableUtils", Level.ERROR);
		logConfigurator.setLevel("org.apache.http", Level.INFO);
		logConfigurator.configure();

		SystemHelper.logApplicationStart();
		AndroidSystemHelper.logModel();

		// generally reduce log output
		if (!ILPBaseRegistry.instance().isDebugMode()) {
			Logger rootLogger = Logger.getRootLogger();
			rootLogger.setLevel(Level.INFO);
		}

		try {
			// write the used directories to the logfile
			URL resourcesDir;
			try {
				// The URL is a constant that parses, but the checked exception still has to be
				// handled.
				resourcesDir = new URL("file:///android_asset/");
			} catch (MalformedURLException e) {
				throw new ConfigurationException("Could not get resources dir", e);
			}
			// Besides returning the directory, this call stores the configuration directory in the
			// registry, so that value is set as a side effect of logging.
			File configurationDir = determineConfigurationDir();
			File workspaceDir = new File(ILPBaseRegistry.instance().getWorkingDirectory());

			org.apache.log4j.Logger log4j = LogManager.getLogger(AndroidAppInitializer.class);
			log4j.info("Configured app using applicationDir: " + ILPBaseRegistry.instance().getApplicationDirectory() +
				", dataDir: " + ILPBookRegistry.instance().getDatabaseDir() + ", resourcesDir: " + resourcesDir +
				", configurationDir: " + configurationDir + ", workspaceDir: " + workspaceDir);
		} catch (Exception e) {
			// The warning carries no exception, so the cause is not written to the log.
			logger.warn("Could not log directories");
		}
	}

	@Override
	protected void startServices() throws ConfigurationException, ApplicationException, SystemException {
		// enable monitoring network connection changes
		NetworkChangeReceiver.registerNetworkChangeReceiver(activity);

		ILPInitializer.instance().initializeApplicationPermissions();

		// now start background stuff
		try {
			// Cloud errors are logged and swallowed. This method only propagates exceptions thrown
			// by the two calls above.
			initializeCloudService();
		} catch (Exception e) {
			logger.error("Could not initializeCloudService", e);
		}
	}

	/**
	 * Methods that should be executed early after the platform and application has been created and configured.
	 */
	@Override
	protected void configureUI() {
		super.configureUI();

		// The density is stored again here from the current display, and simple UI is chosen.
		configureDisplaySettings(context);

		AndroidSystemHelper.isFreshInstallation();
	}

	@Override
	protected void openUI() {
		super.openUI();

		// Clears the splash text on the UI thread. The null check covers runs where no splash text
		// view was set.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (splashscreenText != null) {
					splashscreenText.setText("");
				}
			}
		});
	}

	/**
	 * override this method when the workspace is delivered inside the bundle as zip.
	 */
	@Override
	protected void copyWorkspaceFolderFromBundle() {
		try {

			// The method returns early unless this is an updated installation. A null Boolean
			// would fail on unboxing and be logged by the generic catch.
			Boolean updated = AndroidSystemHelper.isUpdatedInstallation();
			if (!updated) {
				return;
			}

			File userDir = new File(ILPBaseRegistry.instance().getWorkingDirectory());
			ILPResourceDescriptor workspaceFileDescriptor = new ILPResourceDescriptor("workspace", "workspace.zip");

			// The zip is extracted only when the copy reports success. It is then deleted, so it
			// does not stay in the workspace after extraction.
			if (ILPBaseRegistry.instance().getResourceHelper().copyResource_toTargetPath(workspaceFileDescriptor, userDir)) {
				File workspaceZip = new File(ILPBaseRegistry.instance().getWorkingDirectory(), "workspace.zip");
				UnZip.unzip(workspaceZip, userDir);

				FileUtils.forceDelete(workspaceZip);

				logger.info("Successfully copied workspace from bundle to user workspace folder.");
			}

		} catch (FileNotFoundException fnex) {
			// A missing workspace.zip is treated as normal and logged at info level.
			logger.info("No workspace.zip to copy from bundle to workspace.");
		} catch (Exception ex) {
			logger.error("Could not copy workspace from bundle to user workspace folder.");
		}
	}

	@Override
	public void postConfigureAfterStartup() {

		// make sure the ui is called when the basics are done,
		// the rest of the startup can be done in the background

		logger.info("################################################################################");
		logger.info("--------------------------------------------------------------------------------");
		logger.info("------------- POST CONFIG IN BACKGROUND --> SHOW UI NOW ------------------------");
		logger.info("--------------------------------------------------------------------------------");
		logger.info("################################################################################");

		// The base post-configuration runs on a pool thread, so this returns at once and the UI
		// can show while that work continues.
		ThreadPoolHandler.instance().execute(new Runnable() {
			@Override
			public void run() {
				// The qualified super call reaches the base implementation. A plain
				// postConfigureAfterStartup() here would call this override again and keep
				// resubmitting itself.
				AndroidAppInitializer.super.postConfigureAfterStartup();
			}
		});
	}

	@Override
	protected void finalizeApplicationStartup() {
		// The base finalization runs first. The installation date and program version are recorded
		// only after it.
		super.finalizeApplicationStartup();

		// update the current installation information
		AndroidSystemHelper.updateInstallationDate();
		AndroidSystemHelper.updateProgramVersion();

		// The elapsed time is measured from the activity's APP_STARTUP_TIME, for example 1500 when
		// that mark was 1.5 s earlier.
		logger.info("Application initialized in " + (System.currentTimeMillis() - AndroidV2BaseActivity.APP_STARTUP_TIME) + "ms");
	}

	@Override
	protected void initializeCloudService() {

		// A new cloud service replaces any earlier one each time this runs.
		ILPBookRegistry.instance().setCloudService(new AndroidCloudService(activity));

		try {
			// Both conditions must hold: a cloud type other than NONE and a user who may not use
			// the cloud. The user is then notified and the stored type is downgraded to NONE.
			if ((ILPBookSettingsHelper.instance().getCloudServiceType() != ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE) &&
				!ILPBookRegistry.instance().isAllowedToUseCloud()) {
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.cloud.user.notAllowed");
				logger.warn("User may not use the cloud due to a restriction on a user property. Disabling");

				ILPBookSettingsHelper.instance().setCloudServiceType(ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE);
			}
		} catch (Exception x) {
			logger.error("Could not check for cloud.disallowed", x);
		}

		// Initialization and linking run whether or not the type was downgraded or the check
		// failed.
		ILPBookRegistry.instance().getCloudService().initializeCloudService();

		// link service always
		ILPBookRegistry.instance().getCloudService().linkService();

		ILPInitializer.instance().initializeSharingAndSynchronizeGroups();
	}

	/**
	 * Prepare the view helpers and display metrics for the activity
	 */
	private void configureViews(Activity activity) {
		// This local context shadows the field and comes from the activity passed in.
		Context context = activity.getApplicationContext();

		ILPViewRegistry.instance().setPerspectiveHelper(new AndroidPerspectiveHelper());
		ILPViewRegistry.instance().setViewMediator(new AndroidViewMediator(activity));

		ILPBaseRegistry.instance().setViewHelper(new AndroidViewHelper(activity));
		ILPBaseRegistry.instance().setNotificationService(new AndroidNotificationService(activity));

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// densityDpi is used twice: it is stored in the registry and decides double-resolution
		// images.
		int density = metrics.densityDpi;
		// Set the density in the application
		ILPBaseRegistry.instance().setDensity(density);

		// Determine the screen size
		double screenSize = AndroidSystemHelper.getScreenSize(context);

		logger.info("Device metrics is: width = " + metrics.widthPixels + "px, height = " + metrics.heightPixels + "px, density = " + density + ", size = " + screenSize +
			"\"");
		// The cutoff is 240 dpi. A 320 dpi device gets double-res images; a 160 dpi device leaves
		// the flag as it was, since it is never set to false here.
		if (density >= 240) {
			logger.info("Using double res images");
			ILPBaseRegistry.instance().setDoubleResUI(true);
		}

		ILPViewRegistry.instance().getViewMediator().setPerspectiveBuilder(new AndroidCatalogPerspectiveBuilder(activity));
	}

	/* update functionality */

	public void checkForUpdates(Activity activity) {
		super.checkForContentUpdatesPresentAlways(false);
	}

	/* helper */

	/**
	 * If simple UI is forced by the configuration, simpleUI is switched on. Otherwise, if no UI preference is stored,
	 * simple UI is switched on for a phone and normal UI for a tablet.
	 */
	private void configureDisplaySettings(Context context) {

		// Determine the density
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int density = metrics.densityDpi;
		// Set the density in the application
		ILPBaseRegistry.instance().setDensity(density);

		// The configuration flag takes precedence over any stored preference and defaults to false
		// when absent.
		if (ApplicationConfig.instance().getBoolean("ILPView.force.use.simpleUi", false)) {
			ILPSettingsHelper.instance().setSimpleUI(true);
		} else {
			// The device decides only when no preference is stored: a phone-sized screen turns
			// simple UI on, anything else turns it off.
			if (!ILPSettingsHelper.instance().isSimpleUISet()) {
				// Determine whether we are on a phone or a tablet and set simpleUI accordingly
				double screenSize = AndroidSystemHelper.getScreenSize(context);
				boolean isPhone = AndroidSystemHelper.isPhoneScreenSize(context);
				logger.info("No UI preferences stored, screen size is " + screenSize + ", use simple UI: " + isPhone);

				if (isPhone) {
					ILPSettingsHelper.instance().setSimpleUI(true);
				} else {
					ILPSettingsHelper.instance().setSimpleUI(false);
				}
			} else {
				// When a preference exists, it is only logged and left unchanged.
				logger.info(String.format(Locale.ENGLISH, "UI Type: %s", ILPSettingsHelper.instance().isSimpleUI() ? "Simple \ud83d\udcf1" : "Extended"));
			}
		}
	}

	private File determineConfigurationDir() {
		// The relative path is resolved against the process working directory when
		// getAbsolutePath() is called.
		File configurationDir = new File("configuration");
		ILPBaseRegistry.instance().setConfigurationDirectory(configurationDir.getAbsolutePath());
		return configurationDir;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Only the activity is replaced. The context field keeps the application context from
	 * startApplication.
	 */
	public void setActivity( Activity activity ) {
		this.activity = activity;
	}

	@Override
	public void runStartupDiagnosis() {
	}
}
