package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPAbstractPropertyModel;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Top-level configuration entity. Property lookups fall back from mandant (or agent) to this
 * environment, and most mandant lookups go through mandantWithId, which may switch the current
 * profile to the default mandant.
 */
@DatabaseTable(tableName = "ZILPENVIRONMENT")
public class ILPEnvironment extends ILPAbstractPropertyModel {
	public static final String NAME_FILED_NAME = "ZNAME";
	public static final String FILE_PATH_FILED_NAME = "ZFILEPATH";
	public static final String FILE_REFERNCE_FILED_NAME = "ZFILEREFERENCE";
	public static final String VERSION_FILED_NAME = "ZVERSION";
	public static final String PROPERTIES_VERSION_FILED_NAME = "ZPROPERTIESVERSION";

	public static final String kEnvironmentPropertyIntegrationServerURL = "INTEGRATION_SERVER_URL";
	public static final String kEnvironmentPropertySupportWebsiteUrl = "SUPPORT_WEBSITE_URL";
	public static final String kEnvironmentPropertyAppWebsiteUrl = "APP_WEBSITE_URL";
	public static final String kEnvironmentPropertyReviewAppUrl = "REVIEW_APP_URL";
	public static final String kEnvironmentPropertyDownloadAppUrl = "DOWNLOAD_APP_URL";
	public static final String kEnvironmentPropertyAppAlertMessage = "APP_ALERT_MESSAGE";
	public static final String kEnvironmentPropertyLastSlaUpdate = "LAST_SLA_UPDATE";

	public static final String kEnvironmentPropertyAmazonCognitoRegion = "AMAZON_COGNITO_REGION";
	public static final String kEnvironmentPropertyAmazonIdentityPoolId = "AWS_COGNITO_IDENTITY_POOL_ID";
	public static final String kEnvironmentPropertyAmazonRole = "AMAZON_COGNITO_ROLE";
	public static final String kEnvironmentPropertyAmazonS3Region = "AMAZON_S3_REGION";
	public static final String kEnvironmentPropertyAmazonS3Bucket = "AMAZONS3_BUCKET_NAME";
	public static final String kEnvironmentPropertyCloudS3AccountId = "AMAZONS3_ACCOUNT_ID";
	public static final String kEnvironmentPropertyCloudS3DeveloperProvider = "AMAZONS3_DEVELOPER_PROVIDER";

	public static final String kEnvironmentPropertyCloudAvailableServices = "CLOUD_AVAILABLE_SERVICES";
	public static final String kEnvironmentPropertyRestrictToLicensedIssues = "RESTRICT_TO_LICENSED_ISSUES";

	private static ILogger logger = ILPLogManager.getLogger(ILPEnvironment.class);

	@DatabaseField(columnName = NAME_FILED_NAME, canBeNull = false)
	private String name;

	@DatabaseField(columnName = FILE_REFERNCE_FILED_NAME, canBeNull = false)
	private String fileReference;

	@DatabaseField(columnName = FILE_PATH_FILED_NAME, canBeNull = false)
	private String filePath;

	@DatabaseField(columnName = VERSION_FILED_NAME)
	private Integer currentVersion;

	@DatabaseField(columnName = PROPERTIES_VERSION_FILED_NAME)
	private Integer propertiesVersion;

	@ForeignCollectionField
	private ForeignCollection<ILPEnvironmentConfig> environmentConfigs;

	@ForeignCollectionField
	private ForeignCollection<ILPTopicTypeDefinition> topicTypeDefinitions;

	@ForeignCollectionField
	private ForeignCollection<ILPExerciseTypeDefinition> exerciseTypeDefinitions;

	@ForeignCollectionField
	private ForeignCollection<ILPAssetTypeDefinition> assetTypeDefinitions;

	@ForeignCollectionField
	private ForeignCollection<ILPPermissionTypeDefinition> permissionTypeDefinitions;

	@ForeignCollectionField
	private ForeignCollection<ILPDestinationDefinition> destinationDefinitions;

	@ForeignCollectionField
	private ForeignCollection<ILPProperty> properties;

	private Map<String, ILPMandant> mandants = new LinkedHashMap<String, ILPMandant>();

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
	 * Get the value of environmentConfigs
	 * 
	 * @return the environmentConfigs
	 */
	public ForeignCollection<ILPEnvironmentConfig> getEnvironmentConfigs() {
		// ORMLite assigns the field named in the string reflectively. The name must match the
		// field exactly, so renaming the field breaks this call. If it fails, the error is logged,
		// a notice is shown and null is returned, so callers must handle null.
		if (environmentConfigs == null) {
			try {
				ILPPersistenceManager.instance().getEnvironmentDao().assignEmptyForeignCollection(this, "environmentConfigs");
				environmentConfigs.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for environment.environmentConfigs", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return environmentConfigs;
	}

	/**
	 * Set the value of environmentConfigs
	 * 
	 * @param environmentConfigs
	 *            the environmentConfigs to set
	 */
	public void setEnvironmentConfigs(ForeignCollection<ILPEnvironmentConfig> environmentConfigs) {
		this.environmentConfigs = environmentConfigs;
	}

	/**
	 * Get the value of topicTypeDefinitions
	 * 
	 * @return the topicTypeDefinitions
	 */
	public ForeignCollection<ILPTopicTypeDefinition> getTopicTypeDefinitions() {
		if (topicTypeDefinitions == null) {
			try {
				ILPPersistenceManager.instance().getEnvironmentDao().assignEmptyForeignCollection(this, "topicTypeDefinitions");
				topicTypeDefinitions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for environment.topicTypeDefinitions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return topicTypeDefinitions;
	}

	/**
	 * Set the value of topicTypeDefinitions
	 * 
	 * @param topicTypeDefinitions
	 *            the topicTypeDefinitions to set
	 */
	public void setTopicTypeDefinitions(ForeignCollection<ILPTopicTypeDefinition> topicTypeDefinitions) {
		this.topicTypeDefinitions = topicTypeDefinitions;
	}

	/**
	 * Get the value of exerciseTypeDefinitions
	 * 
	 * @return the exerciseTypeDefinitions
	 */
	public ForeignCollection<ILPExerciseTypeDefinition> getExerciseTypeDefinitions() {
		if (exerciseTypeDefinitions == null) {
			try {
				ILPPersistenceManager.instance().getEnvironmentDao().assignEmptyForeignCollection(this, "exerciseTypeDefinitions");
				exerciseTypeDefinitions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for environment.exerciseTypeDefinitions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return exerciseTypeDefinitions;
	}

	/**
	 * Set the value of exerciseTypeDefinitions
	 * 
	 * @param exerciseTypeDefinitions
	 *            the exerciseTypeDefinitions to set
	 */
	public void setExerciseTypeDefinitions(ForeignCollection<ILPExerciseTypeDefinition> exerciseTypeDefinitions) {
		this.exerciseTypeDefinitions = exerciseTypeDefinitions;
	}

	/**
	 * Get the value of assetTypeDefinitions
	 * 
	 * @return the assetTypeDefinitions
	 */
	public ForeignCollection<ILPAssetTypeDefinition> getAssetTypeDefinitions() {
		if (assetTypeDefinitions == null) {
			try {
				ILPPersistenceManager.instance().getEnvironmentDao().assignEmptyForeignCollection(this, "assetTypeDefinitions");
				assetTypeDefinitions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for environment.assetTypeDefinitions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return assetTypeDefinitions;
	}

	/**
	 * Set the value of assetTypeDefinitions
	 * 
	 * @param assetTypeDefinitions
	 *            the assetTypeDefinitions to set
	 */
	public void setAssetTypeDefinitions(ForeignCollection<ILPAssetTypeDefinition> assetTypeDefinitions) {
		this.assetTypeDefinitions = assetTypeDefinitions;
	}

	/**
	 * Get the value of permissionTypeDefinitions
	 * 
	 * @return the permissionTypeDefinitions
	 */
	public ForeignCollection<ILPPermissionTypeDefinition> getPermissionTypeDefinitions() {
		if (permissionTypeDefinitions == null) {
			try {
				ILPPersistenceManager.instance().getEnvironmentDao().assignEmptyForeignCollection(this, "permissionTypeDefinitions");
				permissionTypeDefinitions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for environment.permissionTypeDefinitions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return permissionTypeDefinitions;
	}

	/**
	 * Set the value of permissionTypeDefinitions
	 * 
	 * @param permissionTypeDefinitions
	 *            the permissionTypeDefinitions to set
	 */
	public void setPermissionTypeDefinitions(ForeignCollection<ILPPermissionTypeDefinition> permissionTypeDefinitions) {
		this.permissionTypeDefinitions = permissionTypeDefinitions;
	}

	/**
	 * Get the value of destinationDefinitions
	 * 
	 * @return the destinationDefinitions
	 */
	public ForeignCollection<ILPDestinationDefinition> getDestinationDefinitions() {
		if (destinationDefinitions == null) {
			try {
				ILPPersistenceManager.instance().getEnvironmentDao().assignEmptyForeignCollection(this, "destinationDefinitions");
				destinationDefinitions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for environment.destinationDefinitions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return destinationDefinitions;
	}

	/**
	 * Set the value of destinationDefinitions
	 * 
	 * @param destinationDefinitions
	 *            the destinationDefinitions to set
	 */
	public void setDestinationDefinitions(ForeignCollection<ILPDestinationDefinition> destinationDefinitions) {
		this.destinationDefinitions = destinationDefinitions;
	}
	
	/**
	 * The list comes from the course manager, not from this environment or the unused map field.
	 * It is never null; an empty list is returned when the fetch yields null.
	 */
	public List<ILPMandant> getMandants() {
		List<ILPMandant> list = ILPCourseManager.instance().fetchAllMandants();
		return list == null ? new ArrayList<ILPMandant>() : list;
	}

	/**
	 * getter method for default mandant.
	 * 
	 * @return default mandant
	 */
	public ILPMandant defaultMandant() {
		return ILPCourseManager.instance().fetchDefaultMandant();
	}

	/**
	 * Getter method for a mandant with a given Id. if the mandant is not found
	 * return the defaultmandant
	 * 
	 * @param identifier
	 *            mandantIdentifier
	 * @return mandant or defaultmandant if mandant is not found
	 */
	public ILPMandant mandantWithId(String identifier) {
		// On a miss this has a side effect: the current profile's mandant id is switched to the
		// default mandant. Each defaultMandant() call is a separate fetch. The result is null only
		// when neither the requested mandant nor a default exists.
		ILPMandant mandant = ILPCourseManager.instance().fetchMandantByIdentifier(identifier);
		if (mandant == null) {
			logger.debug("No mandant config found with identifier: " + identifier);
			if (defaultMandant() != null) {
				logger.warn("Changed to default: " + defaultMandant());
				ILPProfileManager.instance().getCurrentProfile().setCurrentMandantId(defaultMandant().getMandantIdentifier());
			}
			mandant = defaultMandant();
		}
		return mandant;
	}

	/**
	 * Find the "most" specific value of a property. First looks in the actual
	 * Agent and then iterates to the parents
	 */
	public String currentAgentMandantEnvironmentPropertyStringById(String propertyId) {
		// Lookup order is current agent, then current mandant, then the profile's environment, not
		// this one. The first non-null value wins. A missing agent is skipped, but the current
		// mandant is dereferenced without a check.
		String value = null;

		ILPAgent agent = ILPProfileManager.instance().getCurrentProfile().currentAgent();
		if (agent != null) {
			value = agent.propertyStringById(propertyId);
		}

		if (value == null) {
			value = ILPProfileManager.instance().getCurrentProfile().currentMandant().propertyStringById(propertyId);
			if (value == null) {
				value = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById(propertyId);
			}
		}
		return value;
	}

	/**
	 * A missing current agent is skipped. Agent and mandant are asked
	 * with a null default, so defaultValue is applied only at the environment level and cannot
	 * hide a value set further down.
	 */
	public String currentAgentMandantClusterPropertyStringById_mandantId_defaultValue(String propertyKey, String mandantId, String defaultValue) {
		String value = null;
		ILPAgent agent = ILPProfileManager.instance().getCurrentProfile().currentAgent();
		if (agent != null) {
			value = agent.propertyStringById_defaultValue(propertyKey, null);
		}
		if (value == null) {
			value = ILPProfileManager.instance().getCurrentProfile().currentMandant().propertyStringById_defaultValue(propertyKey, null);
			if (value == null) {
				value = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById_defaultValue(propertyKey, defaultValue);
			}
		}
		return value;
	}

	/**
	 * Return the String value of the property for a given key
	 */
	@Override
	public String propertyStringById_defaultValue(String propertyKey, String defaultValue) {

		// defaultValue is returned only when no property row exists. An existing row with a null
		// value yields null.
		ILPProperty property = ILPCourseManager.instance().fetchPropertyByEnvironmentAndPropertyKey(this, propertyKey);
		if (property != null) {
			return property.getValue();
		}

		return defaultValue;
	}

	/**
	 * Get the value of properties
	 * 
	 * @return the properties
	 */
	public ForeignCollection<ILPProperty> getProperties() {
		if (properties == null) {
			try {
				ILPPersistenceManager.instance().getEnvironmentDao().assignEmptyForeignCollection(this, "properties");
				properties.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for environment.properties", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return properties;
	}

	/**
	 * Set the value of properties
	 * 
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(ForeignCollection<ILPProperty> properties) {
		this.properties = properties;
	}

	/**
	 * Get the value of propertiesVersion
	 * 
	 * @return the propertiesVersion
	 */
	public Integer getPropertiesVersion() {
		return propertiesVersion;
	}

	/**
	 * Set the value of propertiesVersion
	 * 
	 * @param propertiesVersion
	 *            the propertiesVersion to set
	 */
	public void setPropertiesVersion(Integer propertiesVersion) {
		this.propertiesVersion = propertiesVersion;
	}

	/**
	 * Delete all specific properties belonging to this entity which match a
	 * given name.
	 * 
	 * @param name
	 */
	public void pruneSpecificTargetPropertiesNamed(String name) {
		List<ILPProperty> list = new ArrayList<ILPProperty>();

		// getProperties() returns null when the foreign collection could not be created.
		if (getProperties() == null) {
			// The properties of this environment could not be loaded, so
			// there's nothing to prune...
			return;
		}

		for (ILPProperty sp : getProperties()) {
			// Properties targeting TARGET_TYPE_ALL are kept. Only targeted ones whose key equals
			// name exactly are collected for deletion.
			if ((!sp.getTargetType().equals(ILPBaseTypes.TargetType.TARGET_TYPE_ALL)) && (sp.getKey().equals(name))) {
				list.add(sp);
			}
		}

		// All matches are deleted in one call. If no property matched, the list is empty.
		try {
			ILPPersistenceManager.instance().getPropertyDao().delete(list);
		} catch (SQLException e) {
			logger.error("Could not delete properties to be pruned having name: " + name, e);
		}
	}

	/**
	 * If a specific TargetType is given, then find a target for this specific
	 * type rather than any type.
	 * 
	 * @param targetType
	 *            Exact Target type to look for
	 * @param name
	 * @return
	 * @throws PersistenceException
	 */
	public ILPProperty propertyForExactTarget_name(ILPBaseTypes.TargetType targetType, String name) throws PersistenceException {
		return ILPCourseManager.instance().fetchPropertyWithKey_environment_targetType(name, this, targetType);
	}

	/**
	 * Return the String value of the property for a given Key. It does not have
	 * a defaultValue passed in, so it will use null as the default in case the
	 * key cannot be found.
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @return String value of the property or null if not found
	 */
	public String propertyStringById_mandantId(String propertyKey, String mandantId) {
		return propertyStringById_mandantId_defaultValue(propertyKey, mandantId, null);
	}

	/**
	 * Return the String value of the property for a given Key. It will assume a
	 * default mandant configuration if mandant config is not found.
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @param defaultValue
	 *            Used when the key is not found
	 * @return String value of the property or defaultValue if not found
	 */
	public String propertyStringById_mandantId_defaultValue(String propertyKey, String mandantId, String defaultValue) {
		// mandantWithId already falls back to the default mandant, so null here means no default
		// exists either. In that case null is returned, not defaultValue.
		ILPMandant config = mandantWithId(mandantId);
		if (config == null) {
			logger.error("No mandantConfig found for mandantId: " + mandantId);
			return null;
		}

		String value = config.propertyStringById_defaultValue(propertyKey, null);
		// If we didn't find a property matching the mandant config we'll fall
		// back to the environment's property...
		if (StringUtils.isBlank(value)) {
			value = propertyStringById_defaultValue(propertyKey, defaultValue);
		}

		return value;
	}

	/**
	 * Return the Integer value of the property for a given Key. It does not
	 * have a defaultValue passed in, so it will use 0 as the default in case
	 * the key cannot be found.
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @return int value of the property or 0 if not found
	 */
	public int propertyIntById_mandantId(String propertyKey, String mandantId) {
		Integer value = propertyIntById_mandantId_defaultValue(propertyKey, mandantId, 0);
		return value == null ? 0 : value;
	}

	/**
	 * Return the int value of the property for a given Key. It will assume a
	 * default mandant configuration if mandant config is not found.
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @param defaultValue
	 *            Used when the key is not found
	 * @return int value of the property or defaultValue if not found
	 */
	public Integer propertyIntById_mandantId_defaultValue(String propertyKey, String mandantId, Integer defaultValue) {
		ILPMandant config = mandantWithId(mandantId);
		// Unlike the boolean variant, this returns null rather than defaultValue when no mandant
		// is found.
		if (config == null) {
			return null;
		}

		Integer value = config.propertyIntById_defaultValue(propertyKey, null);
		// If we didn't find a property matching the mandant config we'll fall
		// back to the environment's property...
		if (value == null) {
			value = propertyIntById_defaultValue(propertyKey, defaultValue);
		}

		return value;
	}

	/**
	 * Return the Float value of the property for a given Key. It does not have
	 * a defaultValue passed in, so it will use 0 as the default in case the
	 * key cannot be found.
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @return float value of the property or 0 if not found
	 */
	public float propertyFloatById_mandantId(String propertyKey, String mandantId) {
		Float value = propertyFloatById_mandantId_defaultValue(propertyKey, mandantId, 0f);
		return value == null ? 0f : value;
	}

	/**
	 * Return the float value of the property for a given Key. It will assume a
	 * default mandant configuration if mandant config is not found.
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @param defaultValue
	 *            Used when the key is not found
	 * @return float value of the property or defaultValue if not found
	 */
	public Float propertyFloatById_mandantId_defaultValue(String propertyKey, String mandantId, Float defaultValue) {
		ILPMandant config = mandantWithId(mandantId);
		// Returns null rather than defaultValue when no mandant is found, as in the int variant.
		if (config == null) {
			return null;
		}

		Float value = config.propertyFloatById_defaultValue(propertyKey, null);
		// If we didn't find a property matching the mandant config we'll fall
		// back to the environment's property...
		if (value == null) {
			value = propertyFloatById_defaultValue(propertyKey, defaultValue);
		}

		return value;
	}

	/**
	 * Return the Boolean value of the property for a given Key. It does not
	 * have a defaultValue passed in, so it will use false as the default in
	 * case the key cannot be found.
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @return boolean value of the property or false if not found
	 */
	public boolean propertyBooleanById_mandantId(String propertyKey, String mandantId) {
		return propertyBooleanById_mandantId_defaultValue(propertyKey, mandantId, false);
	}

	/**
	 * Return the boolean value of the property for a given Key. It will assume
	 * a default mandant configuration if mandant config is not found.
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @param defaultValue
	 *            Used when the key is not found
	 * @return boolean value of the property or defaultValue if not found
	 */
	public Boolean propertyBooleanById_mandantId_defaultValue(String propertyKey, String mandantId, boolean defaultValue) {
		ILPMandant config = mandantWithId(mandantId);
		if (config == null) {
			// Returns defaultValue when no mandant is found, unlike the int and float variants.
			return defaultValue;
		}

		Boolean value = config.propertyBooleanById_defaultValue(propertyKey, null);
		// If we didn't find a property matching the mandant config we'll fall
		// back to the environment's property...
		if (value == null) {
			value = propertyBooleanById_defaultValue(propertyKey, defaultValue);
		}

		return value;
	}

	/**
	 * Returns true if a mandant has a property for a given key
	 * 
	 * @param propertyKey
	 * @param mandantId
	 * @return True if the property exists, false if not
	 */
	public boolean hasPropertyById_mandantId(String propertyKey, String mandantId) {
		// Checks only the mandant's own properties, with no fallback to this environment. It
		// returns false when mandantWithId finds no mandant.
		ILPMandant mandant = mandantWithId(mandantId);
		return mandant != null && mandant.hasPropertyById(propertyKey);
	}

	@Override
	public String toString() {
		return "ILPEnvironment [name=" + name + ", fileReference=" + fileReference + ", filePath=" + filePath + ", currentVersion=" + currentVersion + "]";
	}
}
