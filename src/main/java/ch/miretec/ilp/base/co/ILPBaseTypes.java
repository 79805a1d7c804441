package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.SystemHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang3.SystemUtils;

/**
 * Base enums (asset stage, cluster, encryption, app storage, target), the local URLs the web views
 * use and the layout of the workspace on disk.
 *
 * URLs: pages link their commands as "http://&lt;area&gt;/&lt;command&gt;" or below
 * localhostUrlString() ("http://localhost/&lt;area&gt;/..."); bundle files are "http://bundle/..."
 * in templates and "http://localhost/bundle/..." once encoded. pruneURLString maps both command
 * forms to "http://&lt;area&gt;/...".
 *
 * Workspace: the working directory holds the global properties and logs and one folder per
 * cluster (.workspace.json, .workspace.properties, profiles/&lt;id&gt;). A profile folder holds
 * everything of that profile: .profile.json, .profile.properties, the database (data), the
 * downloaded configs and files, and the cloud root (user: UserData, sharedData, synch).
 */
public class ILPBaseTypes {

	private static ILogger logger = ILPLogManager.getLogger(ILPBaseTypes.class);

	/**
	 * Base URL of the HTML text the web views load; relative links of such a page start with it.
	 */
	public static final String FILE_SUBSTITUTION_PATH = "file:///android_asset/";

	private static final String INITIAL_PROFILE_ID = "0";

	/**
	 * Looks an enum constant up by its name, with or without the prefix, ignoring case, e.g.
	 * "DES64Content" or "ENCRYPTION_TYPE_DES64Content"; null when none matches.
	 */
	private static <E extends Enum<E>> E byName(Class<E> type, String prefix, String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		for (E e : type.getEnumConstants()) {
			if (e.name().equalsIgnoreCase(name.trim()) || e.name().equalsIgnoreCase(prefix + name.trim())) {
				return e;
			}
		}
		return null;
	}

	public enum AssetStageType {
		ASSET_STAGE_ALL(0, "all"), ASSET_STAGE_PROD(1, "prod"), ASSET_STAGE_QS(2, "qs"), ASSET_STAGE_DEV(3, "dev");

		private final int code;
		private final String shortName;

		private AssetStageType(int code, String shortName) {
			this.code = code;
			this.shortName = shortName;
		}

		public int getCode() {
			return code;
		}

		public String getShortName() {
			return shortName;
		}

		public String localizedName() {
			return LocalizedString.getInstance().lookup("label.assetStage." + shortName);
		}

		/**
		 * An unknown code gives ASSET_STAGE_PROD.
		 */
		public static AssetStageType get(int code) {
			for (AssetStageType t : values()) {
				if (t.code == code) {
					return t;
				}
			}
			return ASSET_STAGE_PROD;
		}

		/**
		 * By constant name ("ASSET_STAGE_DEV", "DEV") or short name ("dev"); null when blank or unknown.
		 */
		public static AssetStageType getByName(String name) {
			AssetStageType t = byName(AssetStageType.class, "ASSET_STAGE_", name);
			if (t == null && name != null) {
				for (AssetStageType s : values()) {
					if (s.shortName.equalsIgnoreCase(name.trim())) {
						return s;
					}
				}
			}
			return t;
		}

		public boolean appliesWithCurrentSystem() {
			return this == ASSET_STAGE_ALL || this == ILPBaseSettingsHelper.instance().currentAssetStageType();
		}

		/**
		 * Every stage is more specific than ASSET_STAGE_ALL.
		 */
		public boolean isMoreSpecificOrEqual(AssetStageType other) {
			return other == null || this != ASSET_STAGE_ALL || other == ASSET_STAGE_ALL;
		}
	}

	public enum ClusterType {
		CLUSTER_TYPE_RELEASE, CLUSTER_TYPE_TEST, CLUSTER_TYPE_INTEGRATION;

		/**
		 * "release", "test" or "integration".
		 */
		public String getShortName() {
			return name().substring("CLUSTER_TYPE_".length()).toLowerCase(Locale.ENGLISH);
		}
	}

	public enum EncryptionType {
		ENCRYPTION_TYPE_NONE(0), ENCRYPTION_TYPE_DES64(1), ENCRYPTION_TYPE_DES64Content(2);

		private final int code;

		private EncryptionType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Null or an unknown code gives ENCRYPTION_TYPE_NONE.
		 */
		public static EncryptionType get(Integer code) {
			for (EncryptionType t : values()) {
				if (code != null && t.code == code) {
					return t;
				}
			}
			return ENCRYPTION_TYPE_NONE;
		}

		/**
		 * By name ("DES64Content" or "ENCRYPTION_TYPE_DES64Content"); blank or unknown gives
		 * ENCRYPTION_TYPE_NONE.
		 */
		public static EncryptionType getByString(String name) {
			EncryptionType t = byName(EncryptionType.class, "ENCRYPTION_TYPE_", name);
			return t != null ? t : ENCRYPTION_TYPE_NONE;
		}
	}

	public enum AppStorageType {
		APP_STORAGE_TYPE_NONE(0), APP_STORAGE_TYPE_LOCAL(1), APP_STORAGE_TYPE_CLOUD(2);

		private final int code;

		private AppStorageType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * By name ("LOCAL" or "APP_STORAGE_TYPE_LOCAL"); blank or unknown gives APP_STORAGE_TYPE_NONE.
		 */
		public static AppStorageType getByString(String name) {
			AppStorageType t = byName(AppStorageType.class, "APP_STORAGE_TYPE_", name);
			return t != null ? t : APP_STORAGE_TYPE_NONE;
		}
	}

	public enum TargetType {
		TARGET_TYPE_UNKNOWN(-1), TARGET_TYPE_ALL(0), TARGET_TYPE_WIN(1), TARGET_TYPE_MAC(2), TARGET_TYPE_IOS(3), TARGET_TYPE_ANDROID(4);

		private final int code;

		private TargetType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * An unknown code gives TARGET_TYPE_UNKNOWN.
		 */
		public static TargetType get(int code) {
			for (TargetType t : values()) {
				if (t.code == code) {
					return t;
				}
			}
			return TARGET_TYPE_UNKNOWN;
		}

		public static TargetType targetTypeForCurrentSystem() {
			if (SystemHelper.isAndroidSystem()) {
				return TARGET_TYPE_ANDROID;
			}
			return SystemUtils.IS_OS_WINDOWS ? TARGET_TYPE_WIN : TARGET_TYPE_MAC;
		}

		/**
		 * TARGET_TYPE_ALL applies everywhere, TARGET_TYPE_UNKNOWN nowhere.
		 */
		public boolean appliesWithCurrentSystem() {
			return this == TARGET_TYPE_ALL || this == targetTypeForCurrentSystem();
		}

		/**
		 * Every target is more specific than TARGET_TYPE_ALL.
		 */
		public boolean isMoreSpecificOrEqual(TargetType other) {
			return other == null || this != TARGET_TYPE_ALL || other == TARGET_TYPE_ALL;
		}
	}

	/**
	 * Blank gives TARGET_TYPE_ALL, a name no target has gives TARGET_TYPE_UNKNOWN.
	 */
	public static TargetType targetTypeForName(String name) {
		if (name == null || name.trim().isEmpty()) {
			return TargetType.TARGET_TYPE_ALL;
		}
		TargetType t = byName(TargetType.class, "TARGET_TYPE_", name);
		if (t == null) {
			logger.warn("Unknown target type: " + name);
			return TargetType.TARGET_TYPE_UNKNOWN;
		}
		return t;
	}

	// ------------ URLs ------------

	public static String localhostUrlString() {
		return "http://localhost/";
	}

	public static String bundleLocalhostUrlString() {
		return localhostUrlString() + "bundle/";
	}

	/**
	 * Prefix of an absolute file path that makes it a URL.
	 */
	public static String localResourceUrlString() {
		return "file://";
	}

	public static String noteUrlString() {
		return "http://note/";
	}

	public static URL baseUrl() {
		try {
			return new URL(localhostUrlString());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets the page load its bundle files ("http://bundle/...") through the local resource loader
	 * ("http://localhost/bundle/...").
	 */
	public static String encodePageWithBundleUrl2LocalResourceLoadingPage(String html) {
		return html != null ? html.replace("http://bundle/", bundleLocalhostUrlString()) : null;
	}

	/**
	 * "file:///android_asset/portalV2/x" gives "http://portalV2/x", and so does the form
	 * "file:/android_asset/portalV2/x" that URL.toExternalForm makes of it; other URLs stay.
	 */
	public static String pruneURLStringFromFileSubstitutionPath(String urlString) {
		if (urlString != null && urlString.startsWith("file:/android_asset/")) {
			urlString = "file:///" + urlString.substring("file:/".length());
		}
		if (urlString != null && urlString.startsWith(FILE_SUBSTITUTION_PATH)) {
			return "http://" + urlString.substring(FILE_SUBSTITUTION_PATH.length());
		}
		return urlString;
	}

	/**
	 * Also maps commands below localhost ("http://localhost/etesting/x", with or without port) to
	 * "http://etesting/x".
	 */
	public static String pruneURLString(String urlString) {
		urlString = pruneURLStringFromFileSubstitutionPath(urlString);
		return urlString != null ? urlString.replaceFirst("^http://localhost(:[0-9]+)?/", "http://") : null;
	}

	/**
	 * An http(s) URL to a host on the net (with a domain), not one of the app's command or local
	 * URLs.
	 */
	public static boolean isExternalUrl(String urlString) {
		try {
			URI uri = new URI(urlString);
			String host = uri.getHost();
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && host != null && host.contains(".")
					&& !host.equals("127.0.0.1");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Bundle of the configuration of this app, e.g. "ch.miretec.ilp.config.bo" for app code "bo".
	 */
	public static String bundleNameForConfigAppCode() {
		String appCode = ApplicationConfig.instance().getString("ILPView.app.code");
		return appCode == null || appCode.trim().isEmpty() ? "ch.miretec.ilp.config" : "ch.miretec.ilp.config." + appCode.trim();
	}

	public static DESEncrypter createAssetEncrypter() {
		String key = ILPBaseRegistry.instance().getAssetEncryptionKey();
		String iv = ILPBaseRegistry.instance().getAssetEncryptionIV();
		try {
			return iv != null ? new DESEncrypter(key, iv) : new DESEncrypter(key);
		} catch (Exception e) {
			logger.error("Could not create asset encrypter", e);
			return null;
		}
	}

	// ------------ Workspace ------------

	public static File getWorkingDirectory() {
		return new File(ILPBaseRegistry.instance().getWorkingDirectory());
	}

	public static File getGlobalPropertiesFile() {
		return new File(getWorkingDirectory(), ".global.properties");
	}

	public static File getGlobalLogsFolder() {
		return new File(getWorkingDirectory(), "logs");
	}

	public static File getGlobalLogFile() {
		return new File(getGlobalLogsFolder(), "ilp.log");
	}

	public static File getWorkspaceDumpFolder() {
		return new File(getWorkingDirectory(), "dump");
	}

	/**
	 * One per cluster type, e.g. "release".
	 */
	public static File getWorkspaceClusterFolder() {
		return new File(getWorkingDirectory(), ILPBaseSettingsHelper.instance().currentClusterType().getShortName());
	}

	public static File getWorkspaceJson() {
		return new File(getWorkspaceClusterFolder(), ".workspace.json");
	}

	public static File getWorkspacePropertiesFile() {
		return new File(getWorkspaceClusterFolder(), ".workspace.properties");
	}

	public static File getWorkspaceProfileFolder(String profileId) {
		return new File(new File(getWorkspaceClusterFolder(), "profiles"), profileId);
	}

	public static File getProfileJson(String profileId) {
		return new File(getWorkspaceProfileFolder(profileId), ".profile.json");
	}

	/**
	 * The folder of the current profile, of the initial profile "0" before one is set.
	 */
	public static File getWorkspaceCurrentProfileFolder() {
		String id = ILPBaseRegistry.instance().getCurrentProfileId();
		return getWorkspaceProfileFolder(id != null ? id : INITIAL_PROFILE_ID);
	}

	public static File getWorkspaceCurrentProfilePropertiesFile() {
		return new File(getWorkspaceCurrentProfileFolder(), ".profile.properties");
	}

	private static File currentProfileSubFolder(String name) {
		return new File(getWorkspaceCurrentProfileFolder(), name);
	}

	public static File getWorkspaceDataFolder() {
		return currentProfileSubFolder("data");
	}

	public static File getWorkspaceEnvironmentFolder() {
		return currentProfileSubFolder("environment");
	}

	public static File getWorkspaceCatalogFolder() {
		return currentProfileSubFolder("catalog");
	}

	public static File getWorkspaceFileSynchFolder() {
		return currentProfileSubFolder("fileSynch");
	}

	/**
	 * The folder of a downloaded file within the file synch folder.
	 */
	public static File getWorkspaceFileSynchFolder(String fileReference) {
		return new File(getWorkspaceFileSynchFolder(), fileReference);
	}

	public static File getWorkspaceResourceSynchFolder() {
		return currentProfileSubFolder("resourceSynch");
	}

	public static File getWorkspaceImageResourcesFolder() {
		return currentProfileSubFolder("imageResources");
	}

	public static File getWorkspaceAssetsFolder() {
		return currentProfileSubFolder("assets");
	}

	public static File getWorkspaceAssetExchangeFolder() {
		return new File(getWorkspaceUserFolder(), "assetExchange");
	}

	public static File getWorkspaceMediaEdit() {
		return new File(getWorkspaceUserFolder(), "mediaEdit");
	}

	public static File getWorkspaceProfileTmpFolder() {
		return currentProfileSubFolder("tmp");
	}

	public static File getWorkspaceProfileSharingFolder() {
		return currentProfileSubFolder("sharing");
	}

	public static File getWorkspaceScenarioExportFolder() {
		return currentProfileSubFolder("export");
	}

	public static File getWorkspaceSynchBackupFolder() {
		return currentProfileSubFolder("synchBackup");
	}

	/**
	 * The local root of the cloud: UserData, sharedData and synch.
	 */
	public static File getWorkspaceUserFolder() {
		return currentProfileSubFolder("user");
	}

	public static File getWorkspaceUserDataFolder() {
		return new File(getWorkspaceUserFolder(), "UserData");
	}

	/**
	 * The user data that goes to the cloud.
	 */
	public static File getWorkspaceCloudDataFolder() {
		return getWorkspaceUserDataFolder();
	}

	public static File getWorkspaceSharedDataFolder() {
		return new File(getWorkspaceUserFolder(), "sharedData");
	}

	public static File getWorkspaceSynchFolder() {
		return new File(getWorkspaceUserFolder(), "synch");
	}

	public static File getWorkspaceScenarioSynchFolder() {
		return new File(getWorkspaceSynchFolder(), "scenarios");
	}

	public static File getWorkspaceMessageSynchFolder() {
		return new File(getWorkspaceSynchFolder(), "messages");
	}
}
