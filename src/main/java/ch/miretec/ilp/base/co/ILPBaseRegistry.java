/*
 * Holds process-wide settings and helper objects in a single instance created when the class loads
 * and reached through instance(). Startup code stores directories, server URLs, credentials,
 * helpers and flags through setters, and other code reads them back later. Most accessors
 * plain-read or plain-write a field without validation, so a value stays null, false or zero until
 * someone sets it. The exceptions are the global keychain, which is built on first read; the asset
 * stage, which defaults to production on first read; the title, which comes from localization; and
 * the synchronize switch, which logs each change.
 */
package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.he.Keychain;
import ch.miretec.ilp.base.he.ResourceHelper;
import ch.miretec.ilp.base.he.ViewHelper;

import java.net.URL;

public class ILPBaseRegistry {

    /**
     * Captured during class initialization; initLogger fetches it again so later messages use
     * whatever logger ILPLogManager returns at that point.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPBaseRegistry.class);

    /**
     * Eagerly created, so instance() never returns null and needs no lazy check.
     */
    private static ILPBaseRegistry instance = new ILPBaseRegistry();
    private String desEncryptionKey;

    /**
     * Relative default; the global keychain path is taken from ILPBaseTypes.getWorkingDirectory(),
     * not from this field.
     */
    private String workingDirectory = "./";
    /**
     * Stays null until set or until the first getGlobalKeychain call builds it.
     */
    private Keychain globalKeychain;

    private String resourcesDirectory;
    private URL resourcesURL;

    /**
     * Left null until set; callers such as the image lookup in AbstractConfig check it for null
     * before use in some paths.
     */
    private ResourceHelper resourceHelper;
    private ViewHelper viewHelper;
    private boolean debugMode;
    private boolean doubleResUI;
    private int density;
    private String databaseDirectory;
    private ClassLoader appConfigClassLoader;
    private ClassLoader configClassLoader;
    private String configurationDirectory;
    private String environmentFileReference;
    private String trustStorePassword;
    private String applicationDirectory;
    private String installationPropertiesPath;
    private ILPNotificationService notificationService;


    private String applicationId;
    private String applicationName;
    private String atmaServerUrl;
    private String gresServerUrl;
    private String limaServerUrl;
    private String oscServerUrl;
    private String msgServerUrl;
    private String ditServerUrl;
    private String atmaBasicAuthenticationKey;
    private String atmaBasicAuthenticationSecret;
    private String currentProfileId;
    private String clusterBaseUrl;

    /**
     * Null means not yet chosen; getCurrentAssetStage replaces it with the production stage on
     * first read.
     */
    private ILPBaseTypes.AssetStageType currentAssetStage;

    private String assetEncryptionKey;
    private String assetEncryptionIV;

    /**
     * Starts false; only setTemporaryDisableSynchronize changes it.
     */
    private boolean temporaryDisableSynchronize = false;

    private String auaRegUrl;
    private String auaAuthUrl;
    private String auaTokenUrl;
    private String auaClientId;
    private String auaClientSecret;
    private String auaServerUrl;

    private boolean authorizationKeepRegisteredLicenses;

    private String screenResolution;
    private String programVersionInBundle;

    /**
     * Built once with the registry and exposed without a setter, so every caller shares the same
     * storage object for the life of the process.
     */
    private ILPSessionStorage sessionStorage = new ILPSessionStorage();

    /**
     * Both verification skips start false and are changed only through their setters.
     */
    private boolean skipTokenVerification = false;
    private boolean skipLicenseVerification = false;


    /**
     * Call after the logging system is reconfigured so this class stops using the logger obtained
     * at class load.
     */
    public static void initLogger() {
        logger = ILPLogManager.getLogger(ILPBaseRegistry.class);
    }

    public static ILPBaseRegistry instance() {
        return instance;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Not derived from applicationName: the title is looked up each time in the localized strings
     * under "label.appTitle", so it follows the current language.
     */
    public String getApplicationTitle() {
        return LocalizedString.getInstance().lookup("label.appTitle");
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getAtmaServerUrl() {
        return atmaServerUrl;
    }

    public void setAtmaServerUrl(String atmaServerUrl) {
        this.atmaServerUrl = atmaServerUrl;
    }

    public String getGresServerUrl() {
        return gresServerUrl;
    }

    public void setGresServerUrl(String gresServerUrl) {
        this.gresServerUrl = gresServerUrl;
    }

    public String getLimaServerUrl() {
        return limaServerUrl;
    }

    public void setLimaServerUrl(String limaServerUrl) {
        this.limaServerUrl = limaServerUrl;
    }

    public String getOscServerUrl() {
        return oscServerUrl;
    }

    public void setOscServerUrl(String oscServerUrl) {
        this.oscServerUrl = oscServerUrl;
    }

    public String getMsgServerUrl() {
        return msgServerUrl;
    }

    public void setMsgServerUrl(String msgServerUrl) { this.msgServerUrl = msgServerUrl;  }

    public String getDitServerUrl() {
        return ditServerUrl;
    }

    public void setDitServerUrl(String ditServerUrl) { this.ditServerUrl = ditServerUrl;  }

    public String getAuaServerUrl() {
        return auaServerUrl;
    }

    public void setAuaServerUrl(String auaServerUrl) {
        this.auaServerUrl = auaServerUrl;
    }

    public String getAuaRegUrl() {
        return auaRegUrl;
    }

    public void setAuaRegUrl(String auaRegUrl) {
        this.auaRegUrl = auaRegUrl;
    }

    public String getAuaAuthUrl() {
        return auaAuthUrl;
    }

    public void setAuaAuthUrl(String auaAuthUrl) {
        this.auaAuthUrl = auaAuthUrl;
    }

    public String getAuaTokenUrl() {
        return auaTokenUrl;
    }

    public void setAuaTokenUrl(String auaTokenUrl) {
        this.auaTokenUrl = auaTokenUrl;
    }

    public String getAuaClientId() {
        return auaClientId;
    }

    public void setAuaClientId(String auaClientId) {
        this.auaClientId = auaClientId;
    }

    public String getAuaClientSecret() {
        return auaClientSecret;
    }

    public void setAuaClientSecret(String auaClientSecret) {
        this.auaClientSecret = auaClientSecret;
    }

    public boolean isAuthorizationKeepRegisteredLicenses() {
        return authorizationKeepRegisteredLicenses;
    }

    public void setAuthorizationKeepRegisteredLicenses(boolean authorizationKeepRegisteredLicenses) {
        this.authorizationKeepRegisteredLicenses = authorizationKeepRegisteredLicenses;
    }


    /**
     * returns the environment file reference
     *
     * @return environment file reference
     */
    public String getEnvironmentFileReference() {
        return environmentFileReference;
    }

    /**
     * sets the environment file reference
     *
     * @param environmentFileReference environment file reference
     */
    public void setEnvironmentFileReference(String environmentFileReference) {
        this.environmentFileReference = environmentFileReference;
    }

    /**
     * returns the password for the trust store
     *
     * @return trust store password
     */
    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    /**
     * sets the password for the trust store
     *
     * @param trustStorePassword trust store password
     */
    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getDesEncryptionKey() {
        return desEncryptionKey;
    }

    public void setDesEncryptionKey(String desEncryptionKey) {
        this.desEncryptionKey = desEncryptionKey;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getConfigurationDirectory() {
        return configurationDirectory;
    }

    /**
     * @param configurationDirectory the configurationDirectory to set
     */
    public void setConfigurationDirectory(String configurationDirectory) {
        this.configurationDirectory = configurationDirectory;
    }

    public String getResourcesDirectory() {
        return resourcesDirectory;
    }

    public void setResourcesDirectory(String resourcesDirectory) {
        this.resourcesDirectory = resourcesDirectory;
    }

    public URL getResourcesURL() {
        return resourcesURL;
    }

    public void setResourcesURL(URL resourcesURL) {
        this.resourcesURL = resourcesURL;
    }

    public ViewHelper getViewHelper() {
        return viewHelper;
    }

    public void setViewHelper(ViewHelper viewHelper) {
        this.viewHelper = viewHelper;
    }


    /**
     * Lazy: the first read with no keychain set builds one through configureGlobalKeychain and
     * stores it, and later reads return that stored object.
     */
    public Keychain getGlobalKeychain() {
        if (globalKeychain == null) {
            configureGlobalKeychain();
        }
        return globalKeychain;
    }

    public void setGlobalKeychain(Keychain globalKeychain) {
        this.globalKeychain = globalKeychain;
    }

    /**
     * Builds a keychain for the file ".global.keystore" in the ILPBaseTypes working directory and
     * stores it through the setter, replacing any keychain already held.
     */
    public void configureGlobalKeychain() {

        setGlobalKeychain(Keychain.configureKeychain(ILPBaseTypes.getWorkingDirectory(), ".global.keystore"));
    }

    public boolean isTemporaryDisableSynchronize() {
        return temporaryDisableSynchronize;
    }

    /**
     * Both directions are logged at warn level so that turning synchronization off and back on
     * shows up in the log.
     */
    public void setTemporaryDisableSynchronize(boolean disable) {
        if (disable) {
            logger.warn("Synchronize temporary disabled");
        }
        else {
            logger.warn("Synchronize enabled");
        }
        // The flag is written after logging; readers see the new value only once this assignment
        // has run.
        this.temporaryDisableSynchronize = disable;
    }


    public String getApplicationDirectory() {
        return applicationDirectory;
    }

    public void setApplicationDirectory(String applicationDirectory) {
        this.applicationDirectory = applicationDirectory;
    }

    public ResourceHelper getResourceHelper() {
        return resourceHelper;
    }

    public void setResourceHelper(ResourceHelper resourceHelper) {
        this.resourceHelper = resourceHelper;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDoubleResUI() {
        return doubleResUI;
    }

    public void setDoubleResUI(boolean doubleResUI) {
        this.doubleResUI = doubleResUI;
    }

    /**
     * Zero until set by startup code.
     */
    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public String getDatabaseDirectory() {
        return databaseDirectory;
    }

    public void setDatabaseDirectory(String databaseDirectory) {
        this.databaseDirectory = databaseDirectory;
    }

    public ClassLoader getAppConfigClassLoader() {
        return appConfigClassLoader;
    }

    public void setAppConfigClassLoader(ClassLoader appConfigClassLoader) {
        this.appConfigClassLoader = appConfigClassLoader;
    }

    public ClassLoader getConfigClassLoader() {
        return configClassLoader;
    }

    public void setConfigClassLoader(ClassLoader configClassLoader) {
        this.configClassLoader = configClassLoader;
    }

    public String getInstallationPropertiesPath() {
        return installationPropertiesPath;
    }

    public void setInstallationPropertiesPath(String installationPropertiesPath) {
        this.installationPropertiesPath = installationPropertiesPath;
    }

    public ILPNotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(ILPNotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public void setAtmaBasicAuthenticationKey(String atmaBasicAuthenticationKey) {
        this.atmaBasicAuthenticationKey = atmaBasicAuthenticationKey;
    }

    public String getAtmaBasicAuthenticationKey() {
        return atmaBasicAuthenticationKey;
    }

    public void setAtmaBasicAuthenticationSecret(String atmaBasicAuthenticationSecret) { this.atmaBasicAuthenticationSecret = atmaBasicAuthenticationSecret; }

    public String getAtmaBasicAuthenticationSecret() { return atmaBasicAuthenticationSecret; }

    public String getClusterBaseUrl() {
        return clusterBaseUrl;
    }

    public void setClusterBaseUrl(String clusterBaseUrl) {
        this.clusterBaseUrl = clusterBaseUrl;
    }

    public String getCurrentProfileId() {
        return currentProfileId;
    }

    public void setCurrentProfileId(String currentProfileId) {
        this.currentProfileId = currentProfileId;
    }

    /**
     * The first read with no stage set stores ASSET_STAGE_PROD and logs it, so the default
     * persists; setting null later makes the next read apply the default again.
     */
    public ILPBaseTypes.AssetStageType getCurrentAssetStage() {
        if (currentAssetStage == null) {
            currentAssetStage = ILPBaseTypes.AssetStageType.ASSET_STAGE_PROD;
            logger.info("Init to: " + currentAssetStage);
        }

        return currentAssetStage;
    }

    public void setCurrentAssetStage(ILPBaseTypes.AssetStageType currentAssetStage) {
        this.currentAssetStage = currentAssetStage;
    }

    public void setAssetEncryptionKey(String assetEncryptionKey) { this.assetEncryptionKey = assetEncryptionKey; }

    public String getAssetEncryptionKey() { return assetEncryptionKey;}

    public void setAssetEncryptionIV(String assetEncryptionIV) { this.assetEncryptionIV = assetEncryptionIV; }

    public String getAssetEncryptionIV() { return assetEncryptionIV; }

    public String getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public String getProgramVersionInBundle() {
        return programVersionInBundle;
    }

    public void setProgramVersionInBundle(String programVersionInBundle) {
        this.programVersionInBundle = programVersionInBundle;
    }

    /**
     * Always returns the object created with the registry.
     */
    public ILPSessionStorage getSessionStorage() {
        return sessionStorage;
    }

    public void setSkipLicenseVerification(boolean skipLicenseVerification) {
        this.skipLicenseVerification = skipLicenseVerification;
    }

    public boolean isSkipLicenseVerification() {
        return skipLicenseVerification;
    }

    public void setSkipTokenVerification(boolean skipTokenVerification) {
        this.skipTokenVerification = skipTokenVerification;
    }

    public boolean isSkipTokenVerification() {
        return skipTokenVerification;
    }
}
