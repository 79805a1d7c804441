package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * One configuration belonging to an environment via ZENVIRONMENT. Mandants reference it through
 * their own foreign key.
 */
@DatabaseTable(tableName = "ZILPENVIRONMENTCONFIG")
public class ILPEnvironmentConfig extends AbstractCoreDataModel {
	public static final String NAME_FIELD_NAME = "ZNAME";
	public static final String FILE_PATH_FIELD_NAME = "ZFILEPATH";
	public static final String FILE_REFERENCE_FIELD_NAME = "ZFILEREFERENCE";
	public static final String ENVIRONMENT_FK_FIELD_NAME = "ZENVIRONMENT";
	public static final String CURRENT_VERSION_FIELD_NAME = "ZCURRENTVERSION";
	public static final String LATEST_VERSION_FIELD_NAME = "ZLATESTVERSION";

	private static ILogger logger = ILPLogManager.getLogger(ILPEnvironmentConfig.class);

	@DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = false)
	private String name;

	/**
	 * Indexed for lookups by file reference.
	 */
	@DatabaseField(columnName = FILE_REFERENCE_FIELD_NAME, canBeNull = false, index = true)
	private String fileReference;

	@DatabaseField(columnName = FILE_PATH_FIELD_NAME, canBeNull = false)
	private String filePath;

	/**
	 * Loading a config also loads its environment. Auto-refresh follows foreign fields at most 3
	 * levels deep, which stops cyclic references such as environment to configs to environment
	 * from recursing without end.
	 */
	@DatabaseField(columnName = ENVIRONMENT_FK_FIELD_NAME, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPEnvironment environment;

	@DatabaseField(columnName = CURRENT_VERSION_FIELD_NAME)
	private Integer currentVersion;

	@DatabaseField(columnName = LATEST_VERSION_FIELD_NAME)
	private Integer latestVersion;

	@ForeignCollectionField
	private ForeignCollection<ILPMandant> mandants;

	/**
	 * Get the value of fileReference
	 * 
	 * @return the fileReference
	 */
	public String getFileReference() {
		return fileReference;
	}

	/**
	 * Set the value of fileReference
	 * 
	 * @param fileReference
	 *            the fileReference to set
	 */
	public void setFileReference(String fileReference) {
		this.fileReference = fileReference;
	}

	/**
	 * Get the value of filePath
	 * 
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Set the value of filePath
	 * 
	 * @param filePath
	 *            the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Get the value of name
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the value of name
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the value of currentVersion
	 * 
	 * @return the currentVersion
	 */
	public Integer getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * Set the value of currentVersion
	 * 
	 * @param currentVersion
	 *            the currentVersion to set
	 */
	public void setCurrentVersion(Integer currentVersion) {
		this.currentVersion = currentVersion;
	}

	/**
	 * Get the value of latestVersion
	 * 
	 * @return the latestVersion
	 */
	public Integer getLatestVersion() {
		return latestVersion;
	}

	/**
	 * Set the value of latestVersion
	 * 
	 * @param latestVersion
	 *            the latestVersion to set
	 */
	public void setLatestVersion(Integer latestVersion) {
		this.latestVersion = latestVersion;
	}

	/**
	 * Get the value of mandants
	 * 
	 * @return the mandants
	 */
	public ForeignCollection<ILPMandant> getMandants() {
		if (mandants == null) {
			try {
				// The string must equal the field name, because ORMLite sets the field
				// reflectively. On failure the error is logged, a notice is shown and null is
				// returned.
				ILPPersistenceManager.instance().getEnvironmentConfigDao().assignEmptyForeignCollection(this, "mandants");
				mandants.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for environmentConfig.mandants", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return mandants;
	}

	/**
	 * Set the value of mandants
	 * 
	 * @param mandants
	 *            the mandants to set
	 */
	public void setMandants(ForeignCollection<ILPMandant> mandants) {
		this.mandants = mandants;
	}

	/**
	 * Get the value of environment
	 * 
	 * @return the environment
	 */
	public ILPEnvironment getEnvironment() {
		// Refreshed on every call even though auto-refresh already loaded it at query time. This
		// picks up changes made after the config was read.
		ILPPersistenceManager.instance().refreshEnvironment(environment);
		return environment;
	}

	/**
	 * Set the value of environment
	 * 
	 * @param environment
	 *            the environment to set
	 */
	public void setEnvironment(ILPEnvironment environment) {
		this.environment = environment;
	}
}
