/*
 * Central access point for application settings. One lazily created shared instance reads and
 * writes values in the global, profile and workspace UserDefaults scopes, keeps proxy, device-id
 * and internal-preference passwords in the global Keychain, and reads installation and application
 * configuration. Many getters load a value once and cache it in a field, so each persisting setter
 * updates both the field and the store, and reset() is the way to drop every cached value. The
 * instance also hands out internal HTTP server ports from a configured range, resolves the UI
 * language and writes it into the launcher ini file, and maintains a stable device identifier.
 * Localization and template lookups delegate to LocalizedString and the resource bundles.
 */
package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.co.ILPBaseTypes.AssetStageType;
import ch.miretec.ilp.base.co.ILPBaseTypes.ClusterType;
import ch.miretec.ilp.base.ex.SystemConfigurationException;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.Keychain;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;

/**
 * 
 * Singleton helper class to provide commonly used methods for interaction with
 * the application's configuration.
 * 
 */
public class ILPBaseSettingsHelper {

    private static ILogger logger = ILPLogManager.getLogger(ILPBaseSettingsHelper.class);

    /**
     * Key names for stored settings. The string value is the key actually written to the store, so
     * changing a value makes previously stored settings unreachable.
     */
    public static final String kApplicationConfigResourceEmbedderDone = "resource.embedder.done";
    public static final String kApplicationConfigLocalizationBundleKey = "ILPBase.application.localizedBundle";
    public static final String kApplicationConfigCardsApp = "ILPBase.application.cardsApp";
    public static final String kApplicationConfigLicenseManagerAuthenticationUrlParam = "ILPBase.license.urlParam";
    /**
     * Query parameter name appended by encodeUrlStringWithWebBrowserToken. isWebBrowserUrlSecure
     * searches for the same name written out literally, so the two must change together.
     */
    public static final String kApplicationConfigWebBrowserTokenKey = "secToken";

    public static final String kApplicationConfigAutoRegisterLicenses = "license.autoregister";

    public static final String kApplicationConfigInternPreferencesUsername = "intern.preferences.username";
    public static final String kApplicationConfigInternPreferencesPassword = "intern.preferences.password";

    public static String kApplicationConfigAppLanguageCode = "app.language";

    /**
     * Keychain entries are addressed by an account name plus a service name. Both proxy passwords
     * share the Proxy service and differ only by account name.
     */
    public static final String KEYCHAIN_LICENSE_PERMISSION_IDENTIFIER = "LicensePermission";

    public static final String KEYCHAIN_PROXY_SERVICE = "Proxy";
    public static final String KEYCHAIN_PROXY_SERVICE_HTTP_PASSWORD = "HttpProxyPassword";
    public static final String KEYCHAIN_PROXY_SERVICE_SOCKS_PASSWORD = "SocksProxyPassword";

    public static final String kApplicationConfigProxyUseSystem = "proxy.use.system";

    public static final String kApplicationConfigProxyHttpHost = "proxy.http.host";
    public static final String kApplicationConfigProxyHttpPort = "proxy.http.port";
    public static final String kApplicationConfigProxyHttpUsername = "proxy.http.username";
    public static final String kApplicationConfigProxyHttpPassword = "proxy.http.password";
    public static final String kApplicationConfigProxyUseHttpAuth = "proxy.http.auth";

    public static final String kApplicationConfigProxySocksHost = "proxy.socks.host";
    public static final String kApplicationConfigProxySocksPort = "proxy.socks.port";
    public static final String kApplicationConfigProxySocksUsername = "proxy.socks.userna me";
    public static final String kApplicationConfigProxySocksPassword = "proxy.socks.password";
    public static final String kApplicationConfigProxyUseSocksAuth = "proxy.socks.auth";

    public static final String kApplicationExportScenarioSpecifiationByGroup = "export.scenario.specification.by.group";
    public static final String kApplicationExportScenarioSpecifiationByGroupPrologName = "export.scenario.specification.by.group.prolog.topic.name";

    /**
     * Holds the ClusterType constant name, which currentClusterType reads back with valueOf.
     */
    public static final String kApplicationConfigClusterType = "cluster.type";
    public static final String kApplicationConfigAssetStageType = "asset.stage.type";

    public static final String kApplicationConfigExamMode = "exam.mode";
    
    public static final String KEYCHAIN_DEVICE_SERVICE = "Device";
    /**
     * Key for the DESEncrypter that derives the expected internal-preferences password from a
     * username. Changing it changes the password derived for every username.
     */
    private static final String INTERNAL_PASSWORD_ENCRYPTER_KEY = "UserSettings.resetValues()";

    public static final String KEYCHAIN_DEVICE_SERVICE_UNIQUE_DEVICE_ID = "UniqueDeviceId";
    public static final String KEYCHAIN_DEVICE_SERVICE_UNIQUE_GLOBAL_DEVICE_ID = "UniqueGlobalDeviceId";

    /**
     * Service name for the internal-preferences keychain entry. The account name is the username
     * itself.
     */
    public static final String KEYCHAIN_INTERN_PREFERENCES_SERVICE_KEY = "intern.preferences";

    /**
     * Tuning values for calculateDownloadTimeoutSecsForFileSize. Zero-length files get the
     * default; other files get the minimum plus one second per EMPIRIC_BYTES_PER_SECS bytes.
     */
    private static int DEFAULT_DOWNLOAD_TIMEOUT_SECS = 60;
    private static long EMPIRIC_BYTES_PER_SECS = 200000;
    private static long EMPIRIC_MIN_TIMEOUT_SECS = 30;

    // singleton pattern
    static ILPBaseSettingsHelper sharedInstance = null;

    /**
     * Creates the shared instance on first use. Every caller afterwards shares the same cached
     * fields below.
     */
    public static ILPBaseSettingsHelper instance() {
        if (sharedInstance == null) {
            sharedInstance = new ILPBaseSettingsHelper();
        }
        return sharedInstance;
    }

    /**
     * Drops the shared instance so the next instance() call builds a new one with empty caches.
     * Code still holding the old reference keeps its cached values.
     */
    public static void reset() {
        sharedInstance = null;
    }
    
    
    /**
     * Values loaded lazily from workspace defaults or the keychain on the first get. Null means
     * not loaded yet.
     */
    private String proxyHttpHost;
    private String proxyHttpPort;
    private String proxyHttpUsername;
    private String proxyHttpPassword;
    private Boolean proxyUseSystem;

    private String proxySocksHost;
    private String proxySocksPort;
    private String proxySocksUsername;
    private String proxySocksPassword;

    /**
     * Held in memory only; it is not persisted and returns to false after reset().
     */
    private boolean h264CheckAlreadyDone = false;

    private Boolean exportScenarioSpecificationByGroup;
    private String exportScenarioSpecificationByGroupPrologName;

    private String uniqueDeviceId;

    private String internPreferencesUsername;
    private String languageCode;

    /**
     * Held in memory only. The getter substitutes a fixed built-in key when none was set.
     */
    private String catalogEncryptionKey;
    private String webBrowserToken;
    private String ilpSessionCookie;

    /**
     * Fallback port. It stays 0 until setDefaultJettyPort is called, and both jettyPort and the
     * port-range error path rely on it.
     */
    private int defaultJettyPort;

    /**
     * Pool of candidate ports, built once from configuration. getNextJettyPort removes each port
     * it hands out, so the pool only shrinks and is never refilled.
     */
    private List<Integer> portlist;

    /**
     * Parses the internalHttpServerPortRange entries into single ports. An entry containing a dash
     * is an inclusive range; any other entry is one port. Malformed entries are logged and skipped
     * without stopping the rest. Example: entries 7120-7122 and 7200 yield 7120, 7121, 7122, 7200.
     */
    private List<Integer> getPortList() {
	if (portlist != null) {
	    return portlist;
	}
	try {
	    // The result is cached in the field, so later calls see the pool as getNextJettyPort has
	    // left it.
	    portlist = new ArrayList<>();
	    String[] hostPorts = InstallationConfig
		    .instance()
		    .getStringArray("internalHttpServerPortRange");

	    for (String hostPort : hostPorts) {
		if (hostPort.contains("-")) {
		    String[] ports = hostPort.split("-");
		    // Each side of a range must be at least three characters long and numeric, so entries
		    // such as 80-90 or 7120- are rejected.
		    if (ports.length != 2 || ports[0].length() < 3
			    || ports[1].length() < 3
			    || !StringHelper.isNumericString(ports[0])
			    || !StringHelper.isNumericString(ports[1])) {
			logger.error("Could not load jetty server ports. Port must be between 100 and 65535. Format should be: ie. 7120-7150,7200,7250-7260");
		    } else {
			int firstPort = ConverterUtil
				.convertToInteger_defaultValue(ports[0], null);
			int lastPort = ConverterUtil.convertToInteger_defaultValue(
				ports[1], null);
			// A range whose start equals its end yields a single port. A reversed range such as
			// 7150-7120 adds nothing and is only logged.
			if (firstPort < lastPort || firstPort == lastPort) {
			    for (int i = firstPort; i <= lastPort; i++) {
				portlist.add(i);
			    }
			} else {
			    logger.error("Could not load jetty server ports. "
				    + firstPort + " must be bigger than "
				    + lastPort);
			}
		    }
		} else {
		    // Single ports follow the same length and numeric rule as range ends.
		    if (hostPort.length() < 3
			    || !StringHelper.isNumericString(hostPort)) {
			logger.error("Could not load jetty server ports. Port must be between 100 and 65535. Format should be: ie. 7120-7150,7200,7250-7260");
		    } else {
			portlist.add(ConverterUtil
				.convertToInteger_defaultValue(hostPort, null));
		    }
		}

	    }
	    return portlist;
	} catch (Throwable e) {
	    // never ever throw exception and block caller
	    logger.error(
		    "Could not load jetty server ports. Try to start the app with the default port: "
			    + getDefaultJettyPort(), e);
	    // Any Throwable from reading or parsing discards the partial pool. It is replaced by a
	    // one-element pool holding the default port, so startup can still try one port.
	    portlist = new ArrayList<>();
	    portlist.add(getDefaultJettyPort());
	    return portlist;
	}
    }

    /**
     * Hands out a random port from the pool and removes it, so this instance never returns the
     * same port twice. Returns null once the pool is empty, for example after every configured
     * port has been tried; callers must handle null.
     */
    public Integer getNextJettyPort() {
	if (portlist == null) {
	    portlist = getPortList();
	}

	Integer port;
	if (portlist.isEmpty()) {
	    return null;
	}
	// With one port left there is nothing to choose, so it is returned and the pool is emptied.
	if (portlist.size() == 1) {
	    port = portlist.get(0);
	    portlist.clear();
	} else {
	    // nextInt(0, size) excludes its upper bound, so any index from 0 to size-1 can be drawn.
	    // Example: pool [7120, 7121, 7122] with index 1 returns 7121 and leaves [7120, 7122].
	    Integer portPosition = ThreadLocalRandom.current()
		    .nextInt(0, portlist.size());
	    port = portlist.get(portPosition);
	    // The int cast selects remove(int index). Without it, remove(Object) would search for a
	    // port equal to the index value and usually remove nothing.
	    portlist.remove((int) portPosition);
	}
	return port;
    }

    public boolean hasPropertyInternalHttpServerPortRange() {
	return ch.miretec.ilp.base.co.InstallationConfig
		.instance()
		.hasProperty("internalHttpServerPortRange");
    }

    /**
     * Resolves the UI language in this order: the cached or stored value; then the JVM default
     * locale's language if it is in ILPBase.application.languages; then en if supported; otherwise
     * de. The result is cached in the field but only persisted by setAppLanguageCode.
     */
    public String appLanguageCode() {
	if (languageCode == null) {
	    languageCode = UserDefaults.globalDefaults().stringForKey(
		    kApplicationConfigAppLanguageCode);
	}
	// A stored non-blank value is returned as is, even when it is not in the supported list.
	if (StringUtils.isNotBlank(languageCode)) {
	    return languageCode;
	}

	// A whitespace-only value is blank but not empty. It therefore stays as it is, matches no
	// supported language and ends in the de/en fallback.
	if (StringUtils.isEmpty(languageCode)) {
	    languageCode = Locale.getDefault().getLanguage();
	}

	String[] supportedLanguages = getSupportedLanguages();
	boolean hasEn = false;
	// A null supported list skips matching, so the fallback is always de.
	if (supportedLanguages != null) {
	    for (String ln : supportedLanguages) {
		if (ln.equals("en")) {
		    hasEn = true;
		}
		if (ln.equals(languageCode)) {
		    // current language found in constant list
		    return languageCode;
		}
	    }
	}

	// default to "de", or "en" if supported
	languageCode = "de";
	// Example: system language fr with supported {de, en} gives en; with supported {de, it} it
	// gives de.
	if (hasEn) {
	    languageCode = "en";
	}
	return languageCode;
    }

    /**
     * Returns en_GB for English and the bare code for any other language. getUserLocale, by
     * contrast, maps codes to full locale strings.
     */
    public String getLocaleForLanguageCode() {
	String lcode = appLanguageCode();
	if (lcode.equals("en"))
	    return "en_GB";
	return lcode;
    }

    /**
     * Lower-cases the code, caches it and persists it in global defaults right away. A null
     * argument throws NullPointerException.
     */
    public void setAppLanguageCode(String newLangCode) {
	languageCode = newLangCode.toLowerCase();
	UserDefaults.globalDefaults().setObject_forKey(languageCode,
		kApplicationConfigAppLanguageCode);
	UserDefaults.globalDefaults().synchronizeUserDefaults();
    }

    /**
     * Looks up the display name under language.<code>, for example language.de.
     */
    public String languageLocalized() {
	LocalizedString lstring = LocalizedString.getInstance();
	return lstring.lookup("language." + appLanguageCode());
    }

    public String[] getSupportedLanguages() {
	return ch.miretec.ilp.base.co.ApplicationConfig.instance()
		.getStringArray("ILPBase.application.languages");
    }

    /**
     * Maps the resolved language to a full locale string. Any code outside the four listed,
     * including en, becomes en_UK.
     */
    public String getUserLocale() {
        String ln = appLanguageCode();
        switch (ln) {
        case "de":
            return "de_DE";
        case "fr":
            return "fr_FR";
        case "it":
            return "it_IT";
        case "es":
            return "es_ES";
        default:
            return "en_UK";
        }
    }
    
    public boolean hasUserHomeProperty() {
        return StringHelper.isNotBlank(ch.miretec.ilp.base.co.InstallationConfig.instance().getString("userHome"));
    }
    
    public String getUserHomeProperty() {
        return ch.miretec.ilp.base.co.InstallationConfig.instance().getString("userHome");
    }
    
    /**
     * Rewrites the launcher ini so that the line after a line exactly equal to -nl holds the
     * current user locale. On Windows the file sits in the application directory; on other systems
     * it sits in an Eclipse folder beside it. A missing file is logged and reported to the user;
     * an IOException is logged and shows the no-permission warning.
     */
    public void writeLanguageCodeToIniFile() {

	File folder = new File(ILPBaseRegistry.instance()
		.getApplicationDirectory());

	String nl = getUserLocale();

	String basename = ApplicationConfig.instance().getString(
		"ILPView.app.basename");
	// The file name comes from ILPView.app.basename; for example, basename X gives X.ini.
	String filename = basename + ".ini";

	File file;
	if (SystemUtils.IS_OS_WINDOWS) {
	    file = new File(folder, filename);
	} else {
	    // getParent yields the application directory's parent, so the ini file is looked up in a
	    // sibling folder named Eclipse.
	    folder = new File(folder.getParent() + "/Eclipse");
	    file = new File(folder, filename);
	}

	if (file.exists()) {
	    logger.info("Writing language code to ini file: "
		    + file.getAbsolutePath());
	    try {
		// open input stream reader
		BufferedReader reader = new BufferedReader(new FileReader(
			file));

		// read file line by line
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		boolean isNextLang = false;

		try {
		    line = reader.readLine();
		    while (line != null) {

			// The line after -nl is replaced, not copied. Example with locale fr_FR: the lines -nl
			// and de_DE become -nl and fr_FR. If -nl is the last line nothing is added, and every
			// line is written back ending in a newline character whatever separator the file used
			// before.
			if (isNextLang) {
			    stringBuilder.append(nl);
			    isNextLang = false;
			} else {
			    stringBuilder.append(line);
			}
			stringBuilder.append("\n");

			if (line.equals("-nl")) {
			    isNextLang = true;
			}
			line = reader.readLine();
		    }

		} finally {
		    // The whole file is read and the reader closed before FileHelper.writeFile overwrites
		    // it. The finally block also closes the reader when readLine fails.
		    reader.close();
		}
		FileHelper.writeFile(file, stringBuilder.toString());

	    } catch (IOException e) {
		logger.error(
			"Could not write language code to file: "
				+ file.getAbsolutePath(), e);
		ILPBaseRegistry
			.instance()
			.getViewHelper()
			.displayWarningCode("message.file.noPermission");
	    }
	} else {
	    logger.error("Cannot write language code to file: "
		    + file.getAbsolutePath() + ". File is missing.");
	    // alert user
	    ILPBaseRegistry.instance().getViewHelper()
		    .alertWarning("Missing file: " + file);
	}
    }

    /**
     * First-use flag stored per profile. Like the other first-use setters, its setter synchronizes
     * right after writing so the change is persisted at once.
     */
    public boolean wikiUsed() {
	return UserDefaults.profileDefaults().booleanForKey("wiki.usedFirstTime");
    }

    public void setWikiUsed(boolean b) {
	UserDefaults.profileDefaults().setBoolean_forKey(b,
		"wiki.usedFirstTime");
	UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public boolean exerciseLearningAppsUsed() {
	return UserDefaults.profileDefaults().booleanForKey(
		"exerciseLearningApps.usedFirstTime");
    }

    public void setExerciseLearningAppsUsed(boolean b) {
	UserDefaults.profileDefaults().setBoolean_forKey(b,
		"exerciseLearningApps.usedFirstTime");
	UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Returns null when nothing is stored or the stored text does not parse. Values are written by
     * setLastSyncNotifications with formatDateISODateHHmmssString, so the writer's format and this
     * parser must stay compatible.
     */
    public DateTime getLastSyncNotifications() {
	String s = UserDefaults.profileDefaults().stringForKey(
		"notifications.iamessage.last.sync");
	if (StringUtils.isNotEmpty(s)) {
	    try {
		Date d = ConverterUtil.parseDateISO_timeHHMMSS(s);
		return new DateTime(d);
	    } catch (ParseException e) {
		logger.warn(
			"Could not parse time from notifications last sync date",
			e);
	    }
	}
	return null;
    }

    /**
     * A null argument throws NullPointerException at toDate().
     */
    public void setLastSyncNotifications(DateTime lastSyncDate) {
	UserDefaults.profileDefaults().setObject_forKey(
		ConverterUtil.formatDateISODateHHmmssString(lastSyncDate
			.toDate()), "notifications.iamessage.last.sync");
	UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Same format and null handling as the sync timestamp, stored under a separate key.
     */
    public DateTime getLastTouchNotifications() {
        String s = UserDefaults.profileDefaults().stringForKey(
                "notifications.iamessage.last.touch");
        if (StringUtils.isNotEmpty(s)) {
            try {
                Date d = ConverterUtil.parseDateISO_timeHHMMSS(s);
                return new DateTime(d);
            } catch (ParseException e) {
                logger.warn(
                        "Could not parse time from notifications last touch date",
                        e);
            }
        }
        return null;
    }

    public void setLastTouchNotifications(DateTime lastSyncDate) {
        UserDefaults.profileDefaults().setObject_forKey(
                ConverterUtil.formatDateISODateHHmmssString(lastSyncDate
                        .toDate()), "notifications.iamessage.last.touch");
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    // cloud stuff
    public Date lastFullCloudSync() {
	// Unlike the notification getters, there is no emptiness check, so a missing entry is passed
	// straight to the parser. Only ParseException is caught and turned into null.
	String s = UserDefaults.profileDefaults().stringForKey(
		"cloud.synchDate.full");
	try {
	    return ConverterUtil.parseDateISO_timeHHMMSS(s);
	} catch (ParseException e) {
	    logger.warn("Could not parse time from last full cloud-sync date",
		    e);
	}
	return null;

    }

    /**
     * Returns the stored text as is, without parsing.
     */
    public String lastFullCloudSyncTimestamp() {
	return UserDefaults.profileDefaults()
		.stringForKey("cloud.synchDate.full");
    }

    /**
     * Writes with the same formatter whose output lastFullCloudSync parses.
     */
    public void setlastFullCloudSync(Date lastFullSyncDate) {
	UserDefaults.profileDefaults().setObject_forKey(
		ConverterUtil
			.formatDateISODateHHmmssString(lastFullSyncDate),
		"cloud.synchDate.full");
	UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Same parsing and null-on-ParseException behaviour as lastFullCloudSync, for the partial sync
     * key.
     */
    public Date lastPartialCloudSync() {
	String s = UserDefaults.profileDefaults().stringForKey(
		"cloud.synchDate.partial");
	try {
	    return ConverterUtil.parseDateISO_timeHHMMSS(s);
	} catch (ParseException e) {
	    logger.warn(
		    "Could not parse time from last partial cloud-sync date",
		    e);
	}
	return null;
    }

    public String lastPartialCloudSyncTimestamp() {
	return UserDefaults.profileDefaults().stringForKey(
		"cloud.synchDate.partial");
    }

    public void setlastPartialCloudSync(Date lastPartialSyncDate) {
	UserDefaults
		.profileDefaults()
		.setObject_forKey(
			ConverterUtil
				.formatDateISODateHHmmssString(lastPartialSyncDate),
			"cloud.synchDate.partial");
	UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public boolean exerciseWebPageUsed() {
	return UserDefaults.profileDefaults().booleanForKey(
		"exerciseWebPage.usedFirstTime");
    }

    public void setExerciseWebPageUsed(boolean b) {
	UserDefaults.profileDefaults().setBoolean_forKey(b,
		"exerciseWebPage.usedFirstTime");
	UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Logs the transition and persists the flag immediately in profile defaults.
     */
    public void setExamMode(boolean examMode) {
	if (examMode) {
	    logger.info("#### Entering examMode");
	} else {
	    logger.info("#### Leaving examMode");
	}
	UserDefaults.profileDefaults().setBoolean(kApplicationConfigExamMode,
		examMode);
	UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Reads false when the flag was never stored.
     */
    public boolean isExamMode() {
	return UserDefaults.profileDefaults().booleanForKey(
		kApplicationConfigExamMode, false);
    }

    /**
     * Reads the workspace-level port; 0 means unset. In that case the default port is stored and
     * returned, so later calls keep it even if the default changes. If setDefaultJettyPort was
     * never called the default is 0, and the port stays unset.
     */
    public int jettyPort() {
	int port = UserDefaults.workspaceDefaults().integerForKey(
		"ILPBase.jetty.port", 0);
	if (port == 0) {
	    port = getDefaultJettyPort();
	    setJettyPort(port);
	}
	return port;
    }

    public void setJettyPort(int port) {
	UserDefaults.workspaceDefaults().setInteger(
		"ILPBase.jetty.port", port);
	UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }

    public int getDefaultJettyPort() {
	return defaultJettyPort;
    }

    public void setDefaultJettyPort(int defaultJettyPort) {
	this.defaultJettyPort = defaultJettyPort;
    }

    // proxy
    public Boolean isProxyUseSystem() {
	// Loaded once from workspace defaults, false when absent. setProxyUseSystem changes only this
	// cached value and writes nothing to the defaults.
	if (proxyUseSystem == null) {
	    proxyUseSystem = UserDefaults.workspaceDefaults()
		    .booleanForKey(kApplicationConfigProxyUseSystem, false);
	}
	return proxyUseSystem;
    }

    public void setProxyUseSystem(boolean b) {
	proxyUseSystem = b;
    }

    /**
     * An HTTP proxy counts as configured only when both host and port are non-blank; a host
     * without a port is ignored.
     */
    public boolean isUseHttpProxy() {
	return (StringUtils.isNotBlank(getProxyHttpHost()) && StringUtils
		.isNotBlank(getProxyHttpPort()));
    }

    public String getProxyHttpHost() {
	// The empty-string default means an absent entry is cached as "" and not looked up again.
	if (proxyHttpHost == null) {
	    proxyHttpHost = UserDefaults.workspaceDefaults().stringForKey(
		    kApplicationConfigProxyHttpHost, "");
	}
	return proxyHttpHost;
    }

    /**
     * Updates the cache and the workspace defaults together, so the next get does not return an
     * outdated cached value.
     */
    public void setProxyHttpHost(String host) {
	proxyHttpHost = host;
	UserDefaults.workspaceDefaults().setObject_forKey(host,
		kApplicationConfigProxyHttpHost);
	UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }

    public String getProxyHttpPort() {
	if (proxyHttpPort == null) {
	    proxyHttpPort = UserDefaults.workspaceDefaults().stringForKey(
		    kApplicationConfigProxyHttpPort, "");
	}
	return proxyHttpPort;
    }

    public void setProxyHttpPort(String port) {
	proxyHttpPort = port;
	UserDefaults.workspaceDefaults().setObject_forKey(port,
		kApplicationConfigProxyHttpPort);
	UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }

    public String getProxyHttpUsername() {
	if (proxyHttpUsername == null) {
	    proxyHttpUsername = UserDefaults.workspaceDefaults().stringForKey(
		    kApplicationConfigProxyHttpUsername, "");
	}
	return proxyHttpUsername;
    }

    public void setProxyHttpUsername(String username) {
	proxyHttpUsername = username;
	UserDefaults.workspaceDefaults().setObject_forKey(username,
		kApplicationConfigProxyHttpUsername);
	UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }

    /**
     * The password comes from the global keychain, not from defaults. A missing entry is cached as
     * "", so the keychain is queried only once per instance.
     */
    public String getProxyHttpPassword() {
	if (proxyHttpPassword == null) {
	    proxyHttpPassword = ILPBaseRegistry.instance().getGlobalKeychain()
		    .getPassword(KEYCHAIN_PROXY_SERVICE_HTTP_PASSWORD,
			    KEYCHAIN_PROXY_SERVICE);
	    if (proxyHttpPassword == null) {
		proxyHttpPassword = "";
	    }
	}
	return proxyHttpPassword;
    }

    /**
     * Replaces the keychain entry: remove first, then add only a non-blank value, so a blank
     * password deletes the entry. The cached field keeps the new value even when storing fails;
     * the IOException is only logged.
     */
    public void setProxyHttpPassword(String pwd) {
	proxyHttpPassword = pwd;
	try {
	    Keychain kc = ILPBaseRegistry.instance().getGlobalKeychain();
	    kc.removePassword(KEYCHAIN_PROXY_SERVICE_HTTP_PASSWORD,
		    KEYCHAIN_PROXY_SERVICE);
	    if (StringUtils.isNotBlank(pwd)) {
		kc.addPassword(KEYCHAIN_PROXY_SERVICE_HTTP_PASSWORD,
			KEYCHAIN_PROXY_SERVICE, pwd.toCharArray());
	    }
	    kc.store();
	} catch (IOException e) {
	    logger.error("Could not store http proxy password in keychain", e);
	}
    }

    /**
     * Proxy authentication applies only when both username and password are non-blank.
     */
    public boolean isUseHttpAuth() {
	return (StringUtils.isNotBlank(getProxyHttpUsername()) && StringUtils
		.isNotBlank(getProxyHttpPassword()));

    }

    /**
     * Same host-and-port rule as isUseHttpProxy, for the SOCKS settings.
     */
    public boolean isUseSOCKSProxy() {
	return (StringUtils.isNotBlank(getProxySocksHost()) && StringUtils
		.isNotBlank(getProxySocksPort()));
    }

    public String getProxySocksHost() {
	if (proxySocksHost == null) {
	    proxySocksHost = UserDefaults.workspaceDefaults().stringForKey(
		    kApplicationConfigProxySocksHost, "");
	}
	return proxySocksHost;
    }

    public void setProxySocksHost(String host) {
	proxySocksHost = host;
	UserDefaults.workspaceDefaults().setObject_forKey(host,
		kApplicationConfigProxySocksHost);
	UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }

    public String getProxySocksPort() {
	if (proxySocksPort == null) {
	    proxySocksPort = UserDefaults.workspaceDefaults().stringForKey(
		    kApplicationConfigProxySocksPort, "");
	}
	return proxySocksPort;
    }

    public void setProxySocksPort(String port) {
	proxySocksPort = port;
	UserDefaults.workspaceDefaults().setObject_forKey(port,
		kApplicationConfigProxySocksPort);
	UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }

    public String getProxySocksUsername() {
	if (proxySocksUsername == null) {
	    proxySocksUsername = UserDefaults.workspaceDefaults()
		    .stringForKey(kApplicationConfigProxySocksUsername, "");
	}
	return proxySocksUsername;
    }

    public void setProxySocksUsername(String username) {
	proxySocksUsername = username;
	UserDefaults.workspaceDefaults().setObject_forKey(username,
		kApplicationConfigProxySocksUsername);
	UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }

    public String getProxySocksPassword() {
	if (proxySocksPassword == null) {
	    proxySocksPassword = ILPBaseRegistry.instance().getGlobalKeychain()
		    .getPassword(KEYCHAIN_PROXY_SERVICE_SOCKS_PASSWORD,
			    KEYCHAIN_PROXY_SERVICE);
	    if (proxySocksPassword == null) {
		proxySocksPassword = "";
	    }
	}
	return proxySocksPassword;
    }

    /**
     * Same remove-then-add-if-non-blank flow as setProxyHttpPassword, under the SOCKS account
     * name.
     */
    public void setProxySocksPassword(String pwd) {
	proxySocksPassword = pwd;
	try {
	    Keychain kc = ILPBaseRegistry.instance().getGlobalKeychain();
	    kc.removePassword(KEYCHAIN_PROXY_SERVICE_SOCKS_PASSWORD,
		    KEYCHAIN_PROXY_SERVICE);
	    if (StringUtils.isNotBlank(pwd)) {
		kc.addPassword(KEYCHAIN_PROXY_SERVICE_SOCKS_PASSWORD,
			KEYCHAIN_PROXY_SERVICE, pwd.toCharArray());
	    } else {
		kc.removePassword(KEYCHAIN_PROXY_SERVICE_SOCKS_PASSWORD,
			KEYCHAIN_PROXY_SERVICE);
	    }
	    kc.store();
	} catch (IOException e) {
	    logger.error("Could not store socks proxy password in keychain", e);
	}
    }

    public boolean isUseSocksAuth() {
	return (StringUtils.isNotBlank(getProxySocksUsername()) && StringUtils
		.isNotBlank(getProxySocksPassword()));

    }

    /**
     * Loaded once from workspace defaults, false when absent. Nothing in this class writes it.
     */
    public boolean getExportScenarioSpecificationByGroup() {
	if (exportScenarioSpecificationByGroup == null) {
	    exportScenarioSpecificationByGroup = UserDefaults
		    .workspaceDefaults().booleanForKey(
			    kApplicationExportScenarioSpecifiationByGroup,
			    false);
	}
	return exportScenarioSpecificationByGroup;
    }

    public String getExportScenarioSpecificationByGroupPrologName() {
	if (exportScenarioSpecificationByGroupPrologName == null) {
	    exportScenarioSpecificationByGroupPrologName = UserDefaults
		    .workspaceDefaults().stringForKey(
			    kApplicationExportScenarioSpecifiationByGroupPrologName,
			    "");
	}
	return exportScenarioSpecificationByGroupPrologName;
    }

    /**
     * Builds the absolute workspace path from a relative folder name. A non-empty workspaceDir in
     * the installation config replaces the argument entirely, after environment placeholders are
     * substituted. Otherwise macOS uses Application Support, and other systems use the app-data
     * directory, or the home directory when app-data is empty. Example: argument ws gives
     * <appdata>/miretec/ws/.
     */
    public String determineWorkspaceDirectory(String workspaceDirectory) {

	// check if property is set in installation config
	String cfgValue = InstallationConfig.instance()
		.getString("workspaceDir", "")
		.trim();
	if (cfgValue.length() > 0) {
	    workspaceDirectory = SystemHelper
		    .replaceEnvironmentPlaceholders(cfgValue);
	    logger.info("Configured workspaceDir: " + workspaceDirectory);
	} else {
	    if (SystemUtils.IS_OS_MAC) {
		workspaceDirectory = SystemHelper.userHomeDirectory()
			+ "/Library/Application Support/miretec/"
			+ workspaceDirectory;
	    } else {
		if (!StringUtils.isEmpty(SystemHelper.appDataDirectory())) {
		    workspaceDirectory = SystemHelper.appDataDirectory()
			    + "/miretec/" + workspaceDirectory;
		} else {
		    workspaceDirectory = SystemHelper.userHomeDirectory()
			    + "/miretec/" + workspaceDirectory;
		}
	    }
	}
	// ensure slash at end
	if (!workspaceDirectory.endsWith("/")) {
	    // The result always ends in a slash, so callers can append file names directly.
	    workspaceDirectory = workspaceDirectory + "/";
	}
	return workspaceDirectory;
    }

    /**
     * Returns the key set through setCatalogEncryptionKey. When none was set, a fixed built-in key
     * is cached and a warning is logged, so encryption still works with that default key.
     */
    public String getCatalogEncryptionKey() {
	if (catalogEncryptionKey == null) {
	    logger.warn("Default key set");
	    catalogEncryptionKey = "setCatalogEncryptionKey(String)";
	}
	return catalogEncryptionKey;
    }

    public void setCatalogEncryptionKey(String catalogEncryptionKey) {
	this.catalogEncryptionKey = catalogEncryptionKey;
    }

    /**
     * Reads the stored enum name from global defaults; null or empty means release. An unknown
     * name makes valueOf throw IllegalArgumentException, so only names written by setClusterType
     * are expected here.
     */
    public ClusterType currentClusterType() {
	String cls = UserDefaults.globalDefaults().stringForKey(
		kApplicationConfigClusterType);
	if (cls == null || cls.length() == 0) {
	    return ClusterType.CLUSTER_TYPE_RELEASE;
	}
	return ClusterType.valueOf(cls);
    }

    public void setClusterType(ClusterType newClusterType) {
	UserDefaults.globalDefaults().setObject(kApplicationConfigClusterType,
		newClusterType.name());
	UserDefaults.globalDefaults().synchronizeUserDefaults();
    }

    /**
     * Asks the registry for the current stage and falls back to production when none is set.
     * Nothing is read from defaults here.
     */
    public AssetStageType currentAssetStageType() {
	return ILPBaseRegistry.instance().getCurrentAssetStage() != null ? ILPBaseRegistry
		.instance().getCurrentAssetStage() : AssetStageType.ASSET_STAGE_PROD;
    }

    /**
     * Accepts an enum constant name. Anything valueOf rejects, including null, is logged and
     * stored as release instead.
     */
    public void setClusterTypeString(String clustertypeString) {
	try {
	    ClusterType ct = ClusterType.valueOf(clustertypeString);
	    setClusterType(ct);
	} catch (Exception e) {
	    logger.error("Invalid environmentType: " + clustertypeString
		    + ". Setting to RELEASE");
	    setClusterType(ClusterType.CLUSTER_TYPE_RELEASE);
	}
    }

    public void setAssetStageTypeString(String stageTypeString) {
        logger.warn("SHOULD NOT BE CALLED ANYMORE, DELETED IMPLEMENTATION");
    }

    public void setH264CheckAlreadyDone(boolean done) {
	h264CheckAlreadyDone = done;
    }

    public boolean isH264CheckAlreadyDone() {
	return h264CheckAlreadyDone;
    }

    /**
     * Grants access only when the stored username and the keychain password are both non-empty and
     * the password equals the value derived from the username. Any error during derivation counts
     * as no access.
     */
    public boolean hasAccessToInternPreferences() {
	String username = getInternPreferencesUsername();
	String pwd = getInternPreferencesPassword();
	if (StringUtils.isEmpty(username) || StringUtils.isEmpty(pwd)) {
	    return false;
	}
	try {
	    String toCheck = determineInternalPreferencesPassword(username);
	    return toCheck.equals(pwd);
	} catch (Exception e) {
	    logger.error(
		    "Could not verify access to internal password: " + e);
	}
	return false;
    }

    /**
     * Derives the expected password by DES-encrypting the username with a fixed key and taking
     * five characters of the result. substring(len-6, len-1) drops the last character; for
     * example, a 24-character result yields the characters at indexes 18 to 22. A result shorter
     * than six characters makes substring throw, which hasAccessToInternPreferences treats as no
     * access.
     */
    public String determineInternalPreferencesPassword(String username)
	    throws Exception {
	DESEncrypter de = new DESEncrypter(INTERNAL_PASSWORD_ENCRYPTER_KEY);
	String encrypted = de.encryptString(username);
	return encrypted.substring(encrypted.length() - 6,
		encrypted.length() - 1);
    }

    /**
     * Reloads from global defaults while the cached value is blank, so an empty stored name is
     * looked up again on every call. Never returns null.
     */
    public String getInternPreferencesUsername() {
	if (StringUtils.isBlank(internPreferencesUsername)) {
	    internPreferencesUsername = UserDefaults.globalDefaults()
		    .stringForKey(kApplicationConfigInternPreferencesUsername);
	}
	return internPreferencesUsername == null ? "" : internPreferencesUsername;
    }

    public void setInternPreferencesUsername(String username) {
	internPreferencesUsername = username;
	UserDefaults.globalDefaults().setObject_forKey(username,
		kApplicationConfigInternPreferencesUsername);
	UserDefaults.globalDefaults().synchronizeUserDefaults();
    }

    /**
     * Reads the keychain entry whose account is the current username. Returns "" when there is no
     * keychain or no entry.
     */
    public String getInternPreferencesPassword() {
	String username = getInternPreferencesUsername();
	String pwd = "";
	Keychain kc = ILPBaseRegistry.instance().getGlobalKeychain();
	if (kc != null) {
	    pwd = kc.getPassword(username, KEYCHAIN_INTERN_PREFERENCES_SERVICE_KEY);
	}
	return pwd != null ? pwd : "";
    }
    
    /**
     * A null username is ignored. A null password removes the entry, while any other value,
     * including an empty one, is added. The username is persisted in global defaults even when
     * storing the keychain fails.
     */
    public void storeInternPreferencesUsername_password_forApp(String username, String pwd) {
	if (username == null) {
	    logger.warn("Empty username to store in keychain, ignoring");
	    return;
	}
	Keychain kc = ILPBaseRegistry.instance().getGlobalKeychain();
	if (pwd == null) {
	    logger.info("Removing keychain entry for "+username+" and "+KEYCHAIN_INTERN_PREFERENCES_SERVICE_KEY);
	    kc.removePassword(username,
		    KEYCHAIN_INTERN_PREFERENCES_SERVICE_KEY);
	} else  {
	    kc.addPassword(username,
		    KEYCHAIN_INTERN_PREFERENCES_SERVICE_KEY, pwd.toCharArray());
	}
	try {
	    kc.store();
	} catch (IOException e) {
	    logger.error(
		    "Could not store internal preferences credentials in keychain",
		    e);
	}
	setInternPreferencesUsername(username);
    }

    // web browser token

    public String getWebBrowserToken() {
	// Held in memory only. While it is null, URLs are not tagged and every URL passes the check.
	return webBrowserToken;
    }

    public void setWebBrowserToken(String newWebBrowserToken) {
	this.webBrowserToken = newWebBrowserToken;
    }

    /**
     * Joins the token with &, so the URL must already contain a query. Example: page?id=3 with
     * token abc gives page?id=3&secToken=abc.
     */
    public String encodeUrlStringWithWebBrowserToken(String urlWithoutSecureToken) {
	return webBrowserToken != null ? urlWithoutSecureToken + "&"
		+ kApplicationConfigWebBrowserTokenKey + "="
		+ webBrowserToken : urlWithoutSecureToken;
    }

    /**
     * Returns true whenever the URL or the token is null. Otherwise the value StringHelper
     * extracts after secToken= (until the next &) must equal the stored token exactly.
     */
    public boolean isWebBrowserUrlSecure(String url) {
	if (url == null || webBrowserToken == null) {
	    return true;
	} else {
	    String secTokenInUrl = StringHelper.extractStringFrom_after_until(url,
		    "secToken=", "&");
	    return webBrowserToken.equals(secTokenInUrl);
	}
    }

    /**
     * FileUtils.cleanDirectory removes the folder's contents but keeps the folder itself. An
     * IOException is logged and not rethrown.
     */
    public void deleteAllCatalogFiles() {
	File dir = ch.miretec.ilp.base.co.ILPBaseTypes
		.getWorkspaceCatalogFolder();
	try {
	    logger.info("Deleting local catalog files");
	    FileUtils.cleanDirectory(dir);
	} catch (IOException e) {
	    logger.error("Could not clean directory: " + dir, e);
	}
    }

    /**
     * Same clearing as deleteAllCatalogFiles, applied to the image resources folder.
     */
    public void deleteAllImageResources() {
	File dir = ch.miretec.ilp.base.co.ILPBaseTypes
		.getWorkspaceImageResourcesFolder();
	try {
	    logger.info("Deleting imageCache files");
	    FileUtils.cleanDirectory(dir);
	} catch (IOException e) {
	    logger.error("Could not clean directory: " + dir
		    + " : " + e);
	}
    }

    /**
     * The cookie value is generated once per instance from the current time in milliseconds and
     * then reused. Example: at 123456 ms the result is ILPSession=ILP-123456P20S.
     */
    public String getInternalBrowserSessionCookie() {
	if (ilpSessionCookie == null) {
	    ilpSessionCookie = "ILP-"
		    + new java.util.Date().getTime() + "P20S";
	}
	return "ILPSession" + "=" + ilpSessionCookie;
    }

    /**
     * Uses the shared instance's key rather than this object's; the two differ only after reset().
     * Returns null when DESEncrypter rejects the key.
     */
    public DESEncrypter createCatalogEncrypter() {
	String k = ILPBaseSettingsHelper.instance()
		.getCatalogEncryptionKey();
	try {
	    return new DESEncrypter(k);
	} catch (Exception e) {
	    logger.error("Could not create catalogEncrypter", e);
	}
	return null;
    }

    public static String localizedStringForKey(String key) {
	return localizedStringForKey_appendedKey(key, null);
    }

    public static String localizedAndEscapedStringForKey(String key) {
	String value = localizedStringForKey(key);
	value = StringHelper.stringByEncodingXMLEntitites(value);
	return value;
    }

    /**
     * Concatenates key and appendedKey without a separator; for example, language. plus de looks
     * up language.de. A null appendedKey looks up the key alone.
     */
    public static String localizedStringForKey_appendedKey(String key,
	    String appendedKey) {

	String lookupKey = appendedKey != null ? key + appendedKey : key;
	LocalizedString ls = LocalizedString.getInstance();
	String locstr = ls.lookup(lookupKey);
	return locstr;
    }

    /**
     * Formats with Locale.ENGLISH, so numbers use a dot as decimal separator whatever the UI
     * language; for example, %.1f with 2.5 gives 2.5. A missing translation returns the key
     * itself, unformatted.
     */
    public static String localizedStringWithArgList(String key, Object... args) {
	LocalizedString ls = LocalizedString.getInstance();
	String str = ls.lookup(key);
	if (str != null) {
	    return String.format(Locale.ENGLISH, str, args);
	} else {
	    return key;
	}
    }

    /**
     * Looks in three places and the first non-null result wins. First templates/<app code>_<name>
     * in the app config bundle, then the plain name there, then the templates folder of the
     * ch.miretec.ilp.config bundle. In that last step a load exception becomes a
     * SystemConfigurationException.
     */
    public String loadTemplateWithName(String templateName) {
	String appcode = ch.miretec.ilp.base.co.ApplicationConfig
		.instance().getString("ILPView.app.code");
	String template = ch.miretec.ilp.base.he.FileHelper
		.contentsOfAppConfigBundleResource("templates/" + appcode + "_"
			+ templateName);
	if (template == null) {
	    template = ch.miretec.ilp.base.he.FileHelper
		    .contentsOfAppConfigBundleResource(templateName);
	}

	if (template == null) {
	    template = loadMainBundleContentWithName(templateName, "templates/");
	}
	return template;
    }

    public String loadMainBundleContentWithName(String name, String folder) {
	try {
	    // Joins folder and name with exactly one slash: templates plus a.html and templates/ plus
	    // a.html both give templates/a.html.
	    String filepath = folder + (folder.endsWith("/") ? "" : "/") + name;
	    String content = ILPBaseRegistry.instance().getResourceHelper()
		    .contentOfBundleResource(filepath,
			    "ch.miretec.ilp.config");
	    return content;
	} catch (Exception e) {
	    String msg = "Could not load file content from file: " + name
		    + " in folder: " + folder + " of bundle: "
		    + "ch.miretec.ilp.config";
	    logger.error(msg, e);
	    // Any failure is logged and rethrown as an unchecked configuration error, so callers
	    // cannot continue with missing content.
	    throw new SystemConfigurationException(msg, e);
	}
    }

    /**
     * Creates a new identifier for the current device and replaces the keychain entry. If no
     * identifier can be created, the stored one is left untouched and null is returned. If the
     * keychain store fails, the cached id is cleared but the new identifier is still returned.
     * With no keychain, the identifier is returned without being cached here.
     */
    public String updateUniqueDeviceIdentifier() {
	String uniqueIdentifier = UIDevice.currentDevice()
		.createUniqueDeviceIdentifier();
	if (uniqueIdentifier == null) {
	    // do not overwrite the stored id if none could be created
	    logger.warn("Could not create uniqueDeviceId");
	    return null;
	}
	logger.info("Updating device id");

	Keychain kc = ILPBaseRegistry.instance().getGlobalKeychain();
	if (kc != null) {
	    kc.removePassword(KEYCHAIN_DEVICE_SERVICE_UNIQUE_DEVICE_ID,
		    KEYCHAIN_DEVICE_SERVICE);
	    setUniqueDeviceId(uniqueIdentifier);
	    // An empty identifier is not added back, so the entry stays removed.
	    if (uniqueIdentifier != null && uniqueIdentifier.length() > 0) {
		kc.addPassword(KEYCHAIN_DEVICE_SERVICE_UNIQUE_DEVICE_ID,
			KEYCHAIN_DEVICE_SERVICE,
			uniqueIdentifier.toCharArray());
	    }
	    try {
		kc.store();
	    } catch (Exception e) {
		logger.error("Could not store uniqueDeviceId in keychain", e);
		setUniqueDeviceId(null);
	    }
	} else {
	    logger.warn("Cannot store uniqueDeviceId due to keychain null");
	}
	return uniqueIdentifier;
    }

    /**
     * Compares the stored identifier, which is created if missing, with the current device through
     * UIDevice. On a mismatch only its MD5 hash is logged, not the raw identifier.
     */
    public boolean verifyUniqueDeviceIdWithCurrentDevice() {
	String suid = instance().uniqueDeviceIdentifier();
	boolean valid = UIDevice.currentDevice().verifyUniqueDeviceIdentifier(
		suid);
	if (!valid) {
	    logger.warn("Current uniqueDeviceId with hash: "
		    + instance().uniqueDeviceIdentifierMd5Hash()
		    + " does not match the stored entry.");
	}
	return valid;
    }

    public void resetUniqueDeviceIdentifier() {
	updateUniqueDeviceIdentifier();
    }

    public boolean verifyAndResetUniqueDeviceIdWithCurrentDevice() {
	// The old hash is read before verification and reset, so the log line can show both the
	// previous and the new hash. A false result means the identifier has just been replaced.
	String suid = uniqueDeviceIdentifierMd5Hash();
	boolean valid = verifyUniqueDeviceIdWithCurrentDevice();
	if (!valid) {
	    resetUniqueDeviceIdentifier();
	    logger.warn("Device changed, previous deviceId: " + suid
		    + ", new deviceId: "
		    + uniqueDeviceIdentifierMd5Hash());
	}
	return valid;
    }

    /**
     * Resolution order: the cached field, then the keychain, then a newly created identifier. A
     * newly created identifier is cached even when storing it in the keychain failed.
     */
    public String uniqueDeviceIdentifier() {
	if (uniqueDeviceId == null) {
	    Keychain kc = ILPBaseRegistry.instance().getGlobalKeychain();
	    if (kc != null) {
		String id = kc.getPassword(
			KEYCHAIN_DEVICE_SERVICE_UNIQUE_DEVICE_ID,
			KEYCHAIN_DEVICE_SERVICE);
		setUniqueDeviceId(id);
	    } else {
		logger.info("No keychain found to get uniqueDeviceId");
	    }

	    if (uniqueDeviceId == null || uniqueDeviceId.length() == 0) {
		logger.info("No deviceId stored, creating");
		setUniqueDeviceId(updateUniqueDeviceIdentifier());
	    }
	}
	return uniqueDeviceId;
    }

    /**
     * Hash of the resolved identifier, used in log messages instead of the identifier itself.
     */
    public String uniqueDeviceIdentifierMd5Hash() {
	return StringHelper.md5hash(uniqueDeviceIdentifier());
    }

    public void setUniqueDeviceId(String uniqueDeviceId) {
	this.uniqueDeviceId = uniqueDeviceId;
    }

    /**
     * Places the key between fixed text before and after it, so the same key always yields the
     * same password.
     */
    public String keychainMasterPassword(String key) {
	return new StringBuffer("Tronko").append("Xbalu").append(key)
		.append("8080").toString();
    }

    /**
     * Uses DEFAULT_DOWNLOAD_TIMEOUT_SECS (60) for zero-length files.
     */
    public int calculateDownloadTimeoutSecsForFileSize(long fileLength) {
	return calculateDownloadTimeoutSecsForFileSize(fileLength,
		DEFAULT_DOWNLOAD_TIMEOUT_SECS);
    }

    /**
     * Estimates a download timeout. Zero bytes returns defaultTimeoutSecs; any other size gives
     * the minimum plus one second per 200000 bytes, using integer division.
     */
    public int calculateDownloadTimeoutSecsForFileSize(long fileLength,
	    int defaultTimeoutSecs) {
	// calculate timeout in secs based on empiric measurement
	if (fileLength == 0) {
	    return defaultTimeoutSecs;
	}
	// Example: 1,000,000 bytes gives 30 + 5 = 35, and 399,999 bytes gives 30 + 1 = 31. The default
	// is not a floor, so a 1-byte file gets 30 even when the default is 60.
	return (int) (EMPIRIC_MIN_TIMEOUT_SECS + (fileLength / EMPIRIC_BYTES_PER_SECS));
    }

    public int getMaxCloudFileSize() {
	// 7 * 1024 * 1024 = 7,340,032 bytes.
	return 7 * 1024 * 1024;
    }

}
