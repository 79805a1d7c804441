/*
 * Maps the shared version-tracking columns of a definition entity through ORMLite field
 * annotations and derives from them whether an update is available. The label getter hides null
 * behind an empty string, and isUpdateAvailable combines the deprecated flag with the current and
 * latest version numbers.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;

/**
 * Abstract entity which stores the common attributes of versioned content definitions.
 */
public class ILPAbstractDefinition extends AbstractCoreDataModel {

	private static ILogger logger = ILPLogManager.getLogger(ILPAbstractDefinition.class);
	
	public static final String LABEL_FIELD_NAME = "ZLABEL";
	public static final String CURRENT_VERSION_FIELD_NAME = "ZCURRENTVERSION";
	public static final String LATEST_VERSION_FIELD_NAME = "ZLATESTVERSION";
	public static final String VERSION_INFO_FIELD_NAME = "ZVERSIONINFO";
	public static final String PUBLISHDATE_FIELD_NAME = "ZPUBLISHDATE";
	public static final String DEPRECATED_FIELD_NAME = "ZDEPRECATED";

	@DatabaseField(columnName = LABEL_FIELD_NAME)
	private String label;

	@DatabaseField(columnName = CURRENT_VERSION_FIELD_NAME)
	private Integer currentVersion;
	@DatabaseField(columnName = LATEST_VERSION_FIELD_NAME)
	private Integer latestVersion;
	
	@DatabaseField(columnName = VERSION_INFO_FIELD_NAME )
	private String versionInfo;
	
	@DatabaseField(columnName = PUBLISHDATE_FIELD_NAME)
	private DateTime publishDate;
	
	/**
	 * Starts as false and the column is non-null, so a new instance can be stored without calling
	 * setDeprecated.
	 */
	@DatabaseField(columnName = DEPRECATED_FIELD_NAME, canBeNull = false)
	private Boolean deprecated = false;

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Getter/Setter
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	public String getLabel() {
		// A null label comes back as an empty string so callers need no null check, although
		// setLabel still stores null as given.
		if (label == null) {
			return "";
		}
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(Integer currentVersion) {
		this.currentVersion = currentVersion;
	}

	public Integer getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(Integer latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	public DateTime getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(DateTime publishDate) {
		this.publishDate = publishDate;
	}
	
	public Boolean getDeprecated() {
		return deprecated;
	}
	
	/**
	 * Treats a null flag as not deprecated; the null test runs first so the Boolean is never
	 * unboxed when null.
	 */
	public boolean isDeprecated() {
		return deprecated != null && deprecated == true;
	}

	public void setDeprecated(Boolean deprecated) {
		this.deprecated = deprecated;
	}

	/**
	 * Deprecated or no latest version always gives false; otherwise an update exists when the
	 * numbers differ or no current version is set. Example: current 3, latest 5 gives true;
	 * current 5, latest 5 gives false; current null, latest 2 gives true.
	 */
	public boolean isUpdateAvailable() {
		if (isDeprecated()) {
			return false;
		}
		if (getLatestVersion() == null) {
			return false;
		}
		// The first condition short-circuits when the current version is null, so equals is only
		// called on a non-null value.
		return (getCurrentVersion() == null && getLatestVersion() != null)
				|| !getCurrentVersion().equals(getLatestVersion());
	}
}
