/*
 * Abstract startup sequence for the application. startApplication runs the phases in a fixed
 * order: base system, workspace copy, profile, services, database migration finalization, UI
 * configuration and UI opening. Subclasses fill in the abstract steps. finalizeStartupAfterUIShown
 * then runs post-startup configuration, the app alert, the update check and diagnosis. Subclasses
 * must set appSettingsHelper and applicationConfigClass before startApplication, because registry
 * setup and string loading use them without null checks.
 */
package ch.miretec.ilp.co;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.ApplicationException;
import ch.miretec.ilp.base.ex.SystemConfigurationException;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.cl.ILPSharingService;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.msg.ILPMessageManager;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.lang3.StringUtils;

public abstract class ILPAbstractAppInitializer {
    private static ILogger logger = ILPLogManager.getLogger(ILPAbstractAppInitializer.class);
    public AbstractAppSettingsHelper appSettingsHelper;
    /**
     * Its class loader is used to find the application's Root.strings and its configured localized
     * bundle.
     */
    protected Class applicationConfigClass;


    /**
     * Repeats the lookup the field initializer already did at class load, replacing the static
     * logger shared by all instances.
     */
    public static void initLogger() {
        logger = ILPLogManager.getLogger(ILPAbstractAppInitializer.class);
    }


    /**
     * A checked exception from any phase stops the remaining ones; for example, a failing
     * startServices leaves the UI unconfigured and unopened.
     */
    public void startApplication() throws ConfigurationException, ApplicationException, SystemException {
        configureBaseSystem();
        copyWorkspaceFolderFromBundle();
        configureProfile();
        startServices();
        // Runs after services have started and before the UI is configured.
        ILPInitializer.instance().finalizeDBMigration();
        configureUI();
        openUI();

    }

    /**
     * Steps run in this order; initializeLanguage comes last, after the localized strings and
     * logger, and reads the language code from the base settings helper.
     */
    protected void configureBaseSystem() throws ConfigurationException {
        logger.info("1. Configure base system");
        initializeWorkspace();
        initializeRegistry();
        initializeRegistryAdditional();
        initializeHelpers();
        initializeLocations();
        initializeLocalizableStrings();
        initializeLogger();
        initializeLanguage();
    }


    /**
     * Reads the resolution through the book registry's platform factory, so that factory must be
     * set before configureBaseSystem runs.
     */
    private void initializeRegistryAdditional() {
        ILPBaseRegistry.instance().setScreenResolution(ILPBookRegistry.instance().getPlatformFactory().getScreenResolution());
    }

    protected void initializeRegistry() {
        appSettingsHelper.initializeRegistryAndSettings();
        appSettingsHelper.initializeUserDefaults();
        appSettingsHelper.initializeViewFactories();
    }

    protected void configureProfile() {
        logger.info("2. Configuring profile");
        ILPProfileManager.instance().init();
    }

    protected void postMigrateDatabaseData() {
        //overwrite if needed
    }



    /**
     * Helper for a subclass's initializeLocations; stores the absolute path of the bundled
     * resource folder together with its URL.
     */
    protected void initializeLocations(URL url, File resourceLocationInBundle) {
        ILPBaseRegistry.instance().setResourcesDirectory(resourceLocationInBundle.getAbsolutePath());
        ILPBaseRegistry.instance().setResourcesURL(url);
    }

    protected abstract void initializeWorkspace();

    protected abstract void initializeHelpers();

    protected abstract void initializeLocations() throws ConfigurationException;

    protected abstract void initializeLogger();

    /**
     * System properties are added first, and a CompositeConfiguration returns the first match, so
     * they override the same keys in the file. A read failure is logged and rethrown as
     * SystemConfigurationException with a message code. The stream is closed in every case, so the
     * caller gives up ownership of it.
     */
    protected void configureApplicationProperties(InputStream applicationPropertiesStream) {
        CompositeConfiguration conf = ApplicationConfig.instance().getConfiguration();
        // first add system properties
        conf.addConfiguration(new SystemConfiguration());
        // then from file
        try {
            PropertiesConfiguration config = new PropertiesConfiguration();
            config.load(applicationPropertiesStream);
            conf.addConfiguration(config);
        } catch (Exception e) {
            logger.error("Could not read application properties from stream", e);
            throw new SystemConfigurationException("message.invalid.system.configuration");
        } finally {
            try {
                applicationPropertiesStream.close();
            } catch (IOException e) {
                logger.error("Could not close stream", e);
            }
        }
    }


    /**
     * Sets the JVM default locale from the language code alone, with no country; e.g. code "de"
     * gives new Locale("de").
     */
    protected void initializeLanguage() {
        String defaultLanguage = ILPBaseSettingsHelper.instance().appLanguageCode();
        Locale.setDefault(new Locale(defaultLanguage));
        logger.info("Setting language to: " + defaultLanguage);
    }

    protected void initializeLocalizableStrings() {
        LocalizedString.getInstance().loadStringsFromClassloader("ilpbaseLocalizable.strings", true, ILPBaseSettingsHelper.class.getClassLoader(), "ch.miretec.ilp.base");
        LocalizedString.getInstance().loadStringsFromClassloader("ilpbookLocalizable.strings", true, ILPBookSettingsHelper.class.getClassLoader(), "ch.miretec.ilp.book");
        LocalizedString.getInstance().loadStringsFromClassloader("ilpIaLocalizable.strings", true, ILPSettingsHelper.class.getClassLoader(), "ch.miretec.ilp.book");
        LocalizedString.getInstance().loadStringsFromClassloader("ilpviewLocalizable.strings", true, ILPSettingsHelper.class.getClassLoader(), "ch.miretec.ilp.config");
        // Library bundles load first, then the application's own strings through the application
        // config class's loader.
        LocalizedString.getInstance().loadStringsFromClassloader("Root.strings", true, applicationConfigClass.getClassLoader(), ILPBaseTypes.bundleNameForConfigAppCode());
        initializeApplicationConfigLocalizableStrings();
    }

    protected void initializeApplicationConfigLocalizableStrings() {
        // The bundle path comes from this configuration key, so configureApplicationProperties
        // must have loaded the properties before this runs.
        String appConfigStringLocation = ApplicationConfig.instance().getString("ILPBase.application.localizedBundle");
        LocalizedString.getInstance().loadStringsFromClassloader(appConfigStringLocation, true, applicationConfigClass.getClassLoader(), ILPBaseTypes.bundleNameForConfigAppCode());
    }

    protected void configureUI() {
        logger.info("4. Configure UI");
    }

    protected void openUI() {
        logger.info("5. Present UI");
        initLoggingFactory();

    }

    protected abstract void initLoggingFactory();

    /**
     * All four steps share one try, so an exception in one skips the rest; it is logged, not
     * rethrown.
     */
    public void finalizeStartupAfterUIShown() {
        try {
            postConfigureAfterStartup();
            displayAppAlert();
            checkForContentUpdatesPresentAlways(false);
            runStartupDiagnosis();
        } catch (Exception e) {
            logger.error("Could not finalize application after startup, reason: ", e);
        }
    }

    protected abstract void runStartupDiagnosis();

    /**
     * Most steps have their own try, so one failure lets the rest continue. The authentication
     * check in the cloud condition and the messaging setup are outside any try; an exception from
     * either propagates to finalizeStartupAfterUIShown and skips the steps after it.
     */
    public void postConfigureAfterStartup() {
        logger.info("6. PostConfigure app");

        try {
            checkApplicationExeAndIniFiles();
        } catch (Exception e) {
            logger.error("Could not check if {applicationName}.ini file exists", e);
        }

        // ini preferences
        try {
            initializePreferences();
        } catch (Exception e) {
            logger.error("Could not initialize preferences", e);
        }

        try {
            synchronizeConfigurationFiles();
        } catch (Exception e) {
            logger.error("Could not synchronize configuration files", e);
        }

        // check for logged in user and handle auto login
        try {
            // Auto login is not attempted on the very first installation.
            if (!SystemHelper.isVeryFirstInstallation()) {
                ILPBookRegistry.instance().getAuthenticationService().handleAutoLogin();
            }
        } catch (Exception e) {
            logger.error("Could not handleAutoLogin", e);
        }

        // if not initial profile, synch
        if (!ILPProfileManager.isInitialProfileActive() && ILPBookRegistry.instance().getAuthenticationService().ensureAuthentication()) {
            try {
                ILPBookRegistry.instance().getCloudService().updateCoursesProductsWithCloudDataAsynch();
            } catch (Exception e) {
                logger.error("Could not updateCoursesProductsWithCloudData", e);
            }
            try {
                ILPSharingService.instance().initializeSharingService();
                synchronizeCloud();
            } catch (Exception e) {
                logger.error("Could not synchronizeCloud or initializeSharingService", e);
            }
        } else {
            logger.info("Skipping user dependent elements. Initial profile or not authenticated.");
        }

        ILPMessageManager.getInstance().initializeMessaging();

        try {
            finalizeApplicationStartup();
        } catch (Exception e) {
            logger.error("Could not finalizeApplicationStartup", e);
        }

        logger.info("Application initialized and ready to serve. Happy learning!");

    }

    protected void initializeCloudService() {

    }

    protected void finalizeApplicationStartup() {
    }

    protected abstract void initializePreferences();

    public void synchronizeConfigurationFiles() {
        // Passes true as the last flag, where the cloud restore wizard action passes false.
        new ILPConfigurationManager().synchronizeConfigurationFiles(false, false, true);
    }


    /**
     * The message is captured in a final local for the Runnable and shown on the UI thread through
     * the view mediator; a null or blank message shows nothing.
     */
    private void displayAppAlert() {
        final String alertMessage = ILPBookSettingsHelper.instance().getLocalizedAppAlertMessage();
        if (StringUtils.isNotBlank(alertMessage)) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    ILPBaseRegistry.instance().getViewHelper().alertWarning(alertMessage);
                }
            });
        }
    }

    protected abstract void checkApplicationExeAndIniFiles();

    /**
     * Available updates are always announced. The up-to-date notice appears only when
     * includePreviews is true, and startup passes false, so startup stays silent when content is
     * current.
     */
    public void checkForContentUpdatesPresentAlways(boolean includePreviews) {
        if (ILPInitializer.instance().checkForUpdates()) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.updates.available");
        } else {
            if (includePreviews) {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.course.update.upToDate");
            }
        }
    }

    protected abstract void copyWorkspaceFolderFromBundle();

    protected abstract void startServices() throws ConfigurationException, ApplicationException, SystemException;

    /**
     * Syncs all courses only when the cloud service reports itself available; any exception is
     * logged here, so callers never see a failure.
     */
    public void synchronizeCloud() {
        logger.info("Synchronizing cloud");
        try {
            if (ILPBookRegistry.instance().getCloudService().isCloudServiceAvailable()) {
                ILPSynchronizer.instance().synchronizeAllCourses(true, false);
            }
        } catch (Exception e) {
            logger.error("Could not synchronize cloud", e);
        }
    }
}
