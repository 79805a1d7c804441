/*
 * Abstract base that reads keys, initialization vectors, secrets and server locations out of the
 * optionalProperties map and pushes them into the base registry, the book settings helper and the
 * ticket view controller. Subclasses supply the application name and id, the trust store password
 * and the local wizard URL, and must fill optionalProperties before either initializer runs, since
 * every getter reads it directly. initializeRegistryAndSettings sets keys and application
 * identity; initializeAssetStageAndCluster builds each service URL by appending a fixed path to
 * the cluster or AUA base URL.
 */
package ch.miretec.ilp.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.vc.OTRSSendTicketViewController;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractAppSettingsHelper {


    protected static final String CLUSTER_TYPE_VM_ARG = "cluster";
    protected static final String LOCAL_WIZARD_BASE_URL_ARG = "-localWizard";
    private static final ILogger logger = ILPLogManager.getLogger(AbstractAppSettingsHelper.class);
    /**
     * Handed to the registry unchanged, so it is false for every application built on this helper.
     */
    private static final boolean KEEP_REGISTERED_LICENSES = false;
    /**
     * Appended to a base URL by plain concatenation with no slash handling; a base ending in a
     * slash gives a double slash, e.g. base "X" gives "X/lima/v1".
     */
    private static String LIMA_SERVER_RELATIVE_PATH = "/lima/v1";
    private static String OSC_SERVER_RELATIVE_PATH = "/osc/v1";
    private static String ATMA_SERVER_RELATIVE_PATH = "/atma";
    private static String GRES_SERVER_RELATIVE_PATH = "/gres";
    private static String MSG_SERVER_RELATIVE_PATH = "/msg/v1";
    private static String DIT_SERVER_RELATIVE_PATH = "/dit";
    private static String AUA_SERVER_RELATIVE_PATH = "/aua/v1";
    /**
     * These endpoint suffixes go onto the AUA base URL, not the cluster base URL, so
     * authorization, token and client registration can sit on a different host from the AUA
     * service path.
     */
    private static String AUA_SERVER_AUTH_ENDPOINT = "/authorize";
    private static String AUA_SERVER_TOKEN_ENDPOINT = "/token";
    private static String AUA_SERVER_REGISTER_ENDPOINT = "/register/client";
    private static String OTRS_SERVER_RELATIVE_PATH = "/otrs";
    /**
     * Values are looked up by fixed key names and cast to String, so a non-String value fails with
     * ClassCastException. A null map makes every getter throw NullPointerException.
     */
    protected Map<Object, Object> optionalProperties;


    /**
     * A missing key passes null to its setter, since the getters used here do no checking.
     */
    public void initializeRegistryAndSettings() {
        logger.info("Initializing registry and settings");
        // init base registry
        ILPBaseSettingsHelper.instance().setCatalogEncryptionKey(catalogEncryptionKey());
        // init book registry
        ILPBookSettingsHelper helper = ILPBookSettingsHelper.instance();
        helper.setCloudEncryptionIV(cloudEncryptionIV());
        helper.setGlobalSharingEncryptionKey(globalSharingEncryptionKey());
        helper.setGlobalSharingEncryptionIV(globalSharingEncryptionIV());
        helper.setVeledesEtestingClientSecret(veledesEtestingClientSecret());
        helper.setMmtsEtestingApiKey(mmtsEtestingApiKey());
        // init application registry
        ILPBaseRegistry registry = ILPBaseRegistry.instance();
        registry.setApplicationName(getApplicationName());
        registry.setApplicationId(getApplicationPluginId());
        registry.setDesEncryptionKey(installationPropertiesEncryptionKey());
        registry.setAuthorizationKeepRegisteredLicenses(KEEP_REGISTERED_LICENSES);
        registry.setTrustStorePassword(trustStorePassword());
        registry.setAtmaBasicAuthenticationKey(atmaBasicAuthenticationKey());
        registry.setAtmaBasicAuthenticationSecret(atmaBasicAuthenticationSecret());

    }


    public void initializeUserDefaults() {
        logger.info("Initializing user defaults");
    }

    public void initializeViewFactories() {
        logger.info("Initializing view factories");
    }

    protected void initializeAssetStageAndCluster(String environmentFileReference) {
        ILPBaseRegistry registry = ILPBaseRegistry.instance();
        // Each URL below is plain concatenation; an absent CLUSTER_BASE_URL makes the text "null"
        // the prefix of every cluster URL.
        registry.setEnvironmentFileReference(environmentFileReference);
        registry.setLimaServerUrl(clusterBaseUrl() + LIMA_SERVER_RELATIVE_PATH);
        registry.setAtmaServerUrl(clusterBaseUrl() + ATMA_SERVER_RELATIVE_PATH);
        registry.setGresServerUrl(clusterBaseUrl() + GRES_SERVER_RELATIVE_PATH);
        registry.setOscServerUrl(clusterBaseUrl() + OSC_SERVER_RELATIVE_PATH);
        registry.setMsgServerUrl(clusterBaseUrl() + MSG_SERVER_RELATIVE_PATH);
        // The DIT URL is the only one that can point somewhere other than the cluster, see
        // initDitServer.
        registry.setDitServerUrl(initDitServer());
        registry.setAuaServerUrl(clusterBaseUrl() + AUA_SERVER_RELATIVE_PATH);
        registry.setAuaAuthUrl(auaBaseUrl() + AUA_SERVER_AUTH_ENDPOINT);
        registry.setAuaTokenUrl(auaBaseUrl() + AUA_SERVER_TOKEN_ENDPOINT);
        registry.setAuaRegUrl(auaBaseUrl() + AUA_SERVER_REGISTER_ENDPOINT);
        // Client id and secret are trimmed, so both keys must be present: a missing one throws
        // NullPointerException and stops the setters that follow.
        registry.setAuaClientId(auaClientId());
        registry.setAuaClientSecret(auaClientSecret());
        registry.setAssetEncryptionKey(assetEncryptionKey());
        registry.setAssetEncryptionIV(assetEncryptionIV());
        // The skip flags are true only for the text "true" in any letter case; an absent key or
        // any other text gives false.
        registry.setSkipLicenseVerification(isSkipLicenseVerification());
        registry.setSkipTokenVerification(isSkipTokenVerification());
        registry.setClusterBaseUrl(clusterBaseUrl());
        // The ticket server gets its URL and the OTRS_CREDENTIALS entry here, so this also depends
        // on the map being filled.
        OTRSSendTicketViewController.configureTicketServer(clusterBaseUrl() + OTRS_SERVER_RELATIVE_PATH, (String) optionalProperties.get("OTRS_CREDENTIALS"));
    }

    /**
     * A local wizard URL with any non-whitespace text wins; a null, empty or blank one falls back
     * to the cluster URL, giving cluster URL + "/dit".
     */
    private String initDitServer() {
        String localWizardBaseUrl = getLocalWizardBaseUrl();
        if (StringUtils.isBlank(localWizardBaseUrl)) return clusterBaseUrl() + DIT_SERVER_RELATIVE_PATH;
        return localWizardBaseUrl + DIT_SERVER_RELATIVE_PATH;
    }

    /**
     * Each protected getter reads one fixed key and may return null; a subclass can override it to
     * take the value from elsewhere.
     */
    protected String catalogEncryptionKey() {
        return (String) optionalProperties.get("GLOBAL_CATALOG_ENCRYPTION_KEY");
    }

    protected String globalSharingEncryptionKey() {
        return (String) optionalProperties.get("GLOBAL_SHARING_ENCRYPTION_KEY");
    }

    protected String cloudEncryptionIV() {
        return (String) optionalProperties.get("GLOBAL_CLOUD_ENCTRYPTION_IV");
    }

    protected String globalSharingEncryptionIV() {
        return (String) optionalProperties.get("GLOBAL_SHARING_ENCRYPTION_IV");
    }

    protected String veledesEtestingClientSecret() {
        return (String) optionalProperties.get("VELEDES_ETESTING_CLIENT_SECRET");
    }

    protected String mmtsEtestingApiKey() {
        return (String) optionalProperties.get("MMTS_ETESTING_API_KEY");
    }

    protected String installationPropertiesEncryptionKey() {
        return (String) optionalProperties.get("INSTALLATION_PROPERTIES_ENCRYPTION_KEY");
    }

    protected String atmaBasicAuthenticationKey() {
        return (String) optionalProperties.get("ATMA_BASIC_AUTH_KEY");
    }

    protected String atmaBasicAuthenticationSecret() {
        return (String) optionalProperties.get("ATMA_BASIC_AUTH_SECRET");
    }

    public abstract String getApplicationPluginId();

    public abstract String getApplicationName();

    protected abstract void determineClusterType();

    protected abstract String getReleaseSqmFile();
    protected abstract String getTestSqmFile();
    protected abstract String getIntegrationSqmFile();

    protected abstract String trustStorePassword();

    /**
     * May return null or blank; initDitServer then uses the cluster URL instead.
     */
    protected abstract String getLocalWizardBaseUrl();

    /**
     * Private, so unlike the protected getters these values cannot be overridden and always come
     * from optionalProperties.
     */
    private String clusterBaseUrl() {
        return (String) optionalProperties.get("CLUSTER_BASE_URL");
    }

    private String auaBaseUrl() {
        return (String) optionalProperties.get("AUA_BASE_URL");
    }


    private String auaClientId(){
        return ((String) optionalProperties.get("AUA_CLIENT_ID")).trim();
    }

    private String auaClientSecret(){
        return ((String) optionalProperties.get("AUA_CLIENT_SECRET")).trim();
    }

    private String assetEncryptionKey(){
        return (String) optionalProperties.get("ASSET_ENCRYPTION_KEY");
    }
    private String assetEncryptionIV(){
        return (String) optionalProperties.get("ASSET_ENCRYPTION_IV");
    }

    private boolean isSkipTokenVerification() {
        return Boolean.valueOf((String) optionalProperties.get("SKIP_TOKEN_VERIFICATION"));
    }

    private boolean isSkipLicenseVerification() {
        return Boolean.valueOf((String) optionalProperties.get("SKIP_LICENSE_VERIFICATION"));
    }
}
