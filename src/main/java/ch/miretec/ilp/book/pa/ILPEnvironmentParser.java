/*
 * Reads an environment XML document and writes its contents into the persisted course model: the
 * environment record, its order systems with their identity providers, its properties, configs,
 * asset, exercise, topic and permission type definitions, and destination definitions.
 * handleDocument is the only entry point. It looks up or creates the environment by its file
 * reference, then runs the private parse steps only when the document's config version is newer
 * than the stored one. Each step looks up entities by identifier through ILPCourseManager,
 * overwrites their fields from the XML, and creates or updates them through ILPPersistenceManager
 * DAOs. A failing element is logged and skipped, and the steps after it still run.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.gdata.AbstractXMLDOMParser;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.book.mo.ILPAssetTypeDefinition;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPExerciseTypeDefinition;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPImageZipDescriptor;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPTopicTypeDefinition;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Overrides handleDocument of AbstractXMLDOMParser; every other method here is a private helper
 * reached from it.
 */
public class ILPEnvironmentParser extends AbstractXMLDOMParser {

	/**
	 * XML attribute names read from the environment document; the public ones can also be
	 * referenced from outside this class.
	 */
	public static final String ATTRIBUTE_APP_STORAGE								= "appStorage";
	
	private static final String ATTRIBUTE_ASSET_TYPE_DEFINITION_IDENTIFIER			= "assetTypeDefinitionIdentifier";
	
	private static final String ATTRIBUTE_CONFIG_VERSION							= "environmentConfigVersion";
	
	public static final String ATTRIBUTE_DESCRIPTION								= "ZDESCRIPTION";
	
	public static final String ATTRIBUTE_ENCRYPTION_TYPE							= "encryptionType";
	
	private static final String ATTRIBUTE_EXERCISE_TYPE_DEFINITION_IDENTIFIER		= "exerciseTypeDefinitionIdentifier";	
	
	private static final String ATTRIBUTE_FILE_PATH									= "filePath";
	private static final String ATTRIBUTE_FILE_REFERENCE							= "fileReference";
	
	public static final String ATTRIBUTE_FORMAT										= "format";	
	
	private static final String ATTRIBUTE_IDENTIFIER								= "identifier";
	
	public static final String ATTRIBUTE_KIND										= "kind";
	
	public static final String ATTRIBUTE_LOCAL_DIR									= "localDir";
	
	private static final String ATTRIBUTE_NAME										= "name";
	
	public static final String ATTRIBUTE_PERMISSION_KEY								= "permissionKey";
	private static final String ATTRIBUTE_PERMISSION_TYPE_DEFINITION_IDENTIFIER 	= "permissionTypeDefinitionIdentifier";
	
	public static final String ATTRIBUTE_PRELOAD									= "preload";
	
	private static final String ATTRIBUTE_PROPERTIES_VERSION						= "propertiesVersion";
	
	private static final String ATTRIBUTE_SCHEMA_VERSION							= "schemaVersion";
	
	private static final String ATTRIBUTE_TOPIC_TYPE_DEFINITION_IDENTIFIER			= "topicTypeDefinitionIdentifier";
	
	public static final String ATTRIBUTE_UNZIP										= "unzip";
	
	/**
	 * One logger shared by all instances; failures anywhere in the parse are reported through it
	 * rather than thrown.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPEnvironmentParser.class);
	
	/**
	 * Builds the parser through the base class's no-argument constructor.
	 */
	public ILPEnvironmentParser() {
		
	}
	
	/**
	 * Hands the given DESEncrypter to AbstractXMLDOMParser; nothing in this class uses it
	 * directly.
	 */
	public ILPEnvironmentParser(DESEncrypter aEncrypter) {
		super(aEncrypter);
	}

	/**
	 * Upserts the environment, then, if the root's environmentConfigVersion is newer than the
	 * stored current version, runs every section parser and stores the new version. Any exception
	 * inside the try is logged with the file path and not rethrown, so a caller sees no error even
	 * when the environment was not updated.
	 */
	@Override
	public void handleDocument(GDataXMLDocument aDocument) throws DataException {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		
		// Declared before the try so the catch block can log it; it stays empty if reading fails
		// before the filePath attribute is read.
		String filePath = "";
		
		try {
			GDataXMLElement rootElement = aDocument.getRootElement();
			
			String fileReference = rootElement.attributeForName(ATTRIBUTE_FILE_REFERENCE).stringValue();
			
			// Integer.valueOf throws NumberFormatException for a non-numeric version, which the
			// outer catch logs, ending the whole parse.
			Integer latestVersion = Integer.valueOf(rootElement.attributeForName(ATTRIBUTE_CONFIG_VERSION).stringValue());
			
			String name = rootElement.attributeForName(ATTRIBUTE_NAME).stringValue();
			
			filePath = rootElement.attributeForName(ATTRIBUTE_FILE_PATH).stringValue();
			
			// An existing environment with the same file reference is reused, so reimporting the
			// same file updates one record instead of adding another.
			ILPEnvironment environment = courseManager.fetchEnvironmentByFileReference(fileReference);
			
			if (environment == null) {
				environment = new ILPEnvironment();
			}
			
			// Changes made here are written only by the create call below or by the update at the
			// end of the version branch.
			environment.setFileReference(fileReference);
			environment.setFilePath(filePath);
			environment.setName(name);
			
			// A new environment is created before any child parsing, so it is already persisted
			// when the child entities below are linked to it.
			if (environment.notInDatabase()) {
				ILPPersistenceManager.instance().getEnvironmentDao().create(environment);
			}
			
			// A null stored version always triggers an update. Example: stored 3 and document 5
			// gives 3 < 5, so it updates; stored 5 and document 5 falls to the up-to-date branch.
			if ((environment.getCurrentVersion() == null) || (environment.getCurrentVersion().intValue() < latestVersion.intValue())) {
				logger.info("Start updating environment: " + name + ", current version: " + environment.getCurrentVersion() + ", new version: " + latestVersion);
				
				// Order systems are matched by their own identifier and are not linked to this
				// environment here.
				parseOrderSystemByElement(rootElement);
				
				// Only the first properties element supplies propertiesVersion; newVersion stays
				// null if there is none.
				List<GDataXMLElement> propertiesElements = rootElement.nodesForXPath("properties");
				Integer currentVersion = environment.getPropertiesVersion();
				
				Integer newVersion = null;
				
				if ((propertiesElements != null) && !propertiesElements.isEmpty()) {
					GDataXMLElement propertiesElement = propertiesElements.get(0);
					newVersion = Integer.valueOf(propertiesElement.attributeForName(ATTRIBUTE_PROPERTIES_VERSION).stringValue());
				}
				
				// Objects.equals treats two nulls as equal. Example: stored 2 and no properties
				// element gives 2 against null, so parseProperties runs and the stored version
				// becomes null; stored null and no element skips it.
				if (!Objects.equals(currentVersion, newVersion)) {
					parseProperties(rootElement, environment);
					
					environment.setPropertiesVersion(newVersion);
				}
				
				// Each of these parsers catches errors per element, so one bad definition does not
				// stop the rest or the version bump below.
				parseEnvironmentConfigElements(rootElement, environment);
				parseAssetTypeDefinitionElements(rootElement, environment);
				parseExerciseTypeDefinitonElements(rootElement, environment);
				parseTopicTypeDefinitionElements(rootElement, environment);
				parsePermissionTypeDefinitionElements(rootElement, environment);
				
				// Destination definitions are handled by ILPCourseConfigParser under the same root
				// and environment.
				ILPCourseConfigParser courseConfigParser = new ILPCourseConfigParser();
				courseConfigParser.parseAndCreateDestinationDefinitionsFromElement(rootElement, environment, "destinationDefinitions/destinationDefinition");
				
				// The version is raised only after every section has run; if an exception reaches
				// the outer catch first, the old version stays stored and the next run tries
				// again.
				environment.setCurrentVersion(latestVersion);
				ILPPersistenceManager.instance().getEnvironmentDao().update(environment);
				
				logger.info("Environment: " + name + " successfully updated.");
			} else {
				logger.info("Environment is up to date: " + name + ", version: " + latestVersion);
			}
		} catch (Exception ex) {
			// Failures are logged here and not passed on, including parse and persistence errors.
			logger.error("Could not parse environment: " + filePath, ex);
		}		
	}

	/**
	 * Upserts each permission type definition by its identifier. New definitions are linked to the
	 * environment and added to its permission collection, with no DAO create call in this method;
	 * existing ones are saved through the permission DAO update. SQLException is declared, but
	 * each element's exceptions are caught inside the loop.
	 */
	private void parsePermissionTypeDefinitionElements(GDataXMLElement aRootElement, ILPEnvironment aEnvironment) throws SQLException {
		List<GDataXMLElement> permissionTypeDefinitionElements = aRootElement.nodesForXPath("typeDefinitions/permissionTypeDefinitions/permissionTypeDefinition");
		
		if ((permissionTypeDefinitionElements != null) && !permissionTypeDefinitionElements.isEmpty()) {
			for (GDataXMLElement permissionTypeDefinitionElement : permissionTypeDefinitionElements) {
				try {
					String permissionTypeDefinitionIdentifier = permissionTypeDefinitionElement.attributeForName(ATTRIBUTE_PERMISSION_TYPE_DEFINITION_IDENTIFIER).stringValue();
					String kind = permissionTypeDefinitionElement.attributeForName(ATTRIBUTE_KIND).stringValue();
					String permissionKey = permissionTypeDefinitionElement.attributeForName(ATTRIBUTE_PERMISSION_KEY).stringValue();		
					
					// Missing name or description child elements give null, not an empty string.
					String name = getCdataStringFromXPathNode(permissionTypeDefinitionElement, "name");
					String description = getCdataStringFromXPathNode(permissionTypeDefinitionElement, "description");
					
					// scopeType is optional and becomes null when the attribute is absent.
					String scopeType = permissionTypeDefinitionElement.attributeForName_defaultValue("scopeType", null);
					ILPPermissionTypeDefinition permissionTypeDefinition = ILPCourseManager.instance().fetchPermissionTypeDefinitonByIdentifier(permissionTypeDefinitionIdentifier);
					
					// A definition not found by identifier starts as a new object, which the
					// notInDatabase check below routes to the collection.
					if (permissionTypeDefinition == null) {
						permissionTypeDefinition = new ILPPermissionTypeDefinition();
					}

					permissionTypeDefinition.setPermissionTypeDefinitionIdentifier(permissionTypeDefinitionIdentifier);
					permissionTypeDefinition.setKind(kind);
					permissionTypeDefinition.setName(name);
					permissionTypeDefinition.setPermissionKey(permissionKey);
					permissionTypeDefinition.setDescription(description);
					permissionTypeDefinition.setScopeType(scopeType);
					
					if (permissionTypeDefinition.notInDatabase()) {
						permissionTypeDefinition.setEnvironment(aEnvironment);
						aEnvironment.getPermissionTypeDefinitions().add(permissionTypeDefinition);
					} else {
						ILPPersistenceManager.instance().getPermissionTypeDefinitionDao().update(permissionTypeDefinition);
					}
					
				} catch (Exception ex) {
					// Logs and moves on, so the remaining permission definitions are still
					// processed.
					logger.error("Could not parse permissionTypeDefinitionElement: " + permissionTypeDefinitionElement + 
							" from environment: " + aEnvironment, ex);
				}				
			}
		}		
	}

	/**
	 * Upserts each topic type definition by its identifier, copying its format, unzip flag,
	 * encryption and storage codes, and name. New definitions are linked to the environment and
	 * created; existing ones are updated.
	 */
	private void parseTopicTypeDefinitionElements(GDataXMLElement aRootElement, ILPEnvironment aEnvironment) throws SQLException {
		List<GDataXMLElement> topicTypeDefinitionElements = aRootElement.nodesForXPath("typeDefinitions/topicTypeDefinitions/topicTypeDefinition");
		
		if ((topicTypeDefinitionElements != null) && !topicTypeDefinitionElements.isEmpty()) {
			for (GDataXMLElement topicTypeDefinitionElement : topicTypeDefinitionElements) {
				try {
					String topicTypeDefinitionIdentifier = topicTypeDefinitionElement.attributeForName(ATTRIBUTE_TOPIC_TYPE_DEFINITION_IDENTIFIER).stringValue();
					String format = topicTypeDefinitionElement.attributeForName(ATTRIBUTE_FORMAT).stringValue();
					// Boolean.valueOf returns true only for "true" ignoring case. Example: "TRUE"
					// gives true, while "yes" or "1" gives false.
					Boolean unzip = Boolean.valueOf(topicTypeDefinitionElement.attributeForName(ATTRIBUTE_UNZIP).stringValue().toLowerCase());
					
					// Only getCode() of these enum values is stored on the entity below.
					ILPBaseTypes.EncryptionType encryptionType = ILPBaseTypes.EncryptionType.getByString(topicTypeDefinitionElement.attributeForName(ATTRIBUTE_ENCRYPTION_TYPE).stringValue());						
					ILPBaseTypes.AppStorageType appStorageType = ILPBaseTypes.AppStorageType.getByString(topicTypeDefinitionElement.attributeForName(ATTRIBUTE_APP_STORAGE).stringValue());
					
					// Reads the name child element (ATTRIBUTE_NAME is reused as an XPath); the
					// name stays empty when there is none, and only the first match counts.
					List<GDataXMLElement> nameElements = topicTypeDefinitionElement.nodesForXPath(ATTRIBUTE_NAME);
					
					String name = "";
					
					if ((nameElements != null) && !nameElements.isEmpty()) {
						name = nameElements.get(0).retrieveTextOfElement();
					}
					
					// Lookup uses only the identifier, not the environment passed in.
					ILPTopicTypeDefinition topicTypeDefinition = ILPCourseManager.instance().fetchTopicTypeDefinitonByIdentifier(topicTypeDefinitionIdentifier);
					
					if (topicTypeDefinition == null) {
						topicTypeDefinition = new ILPTopicTypeDefinition();
					}
					
					topicTypeDefinition.setTopicTypeDefinitionIdentifier(topicTypeDefinitionIdentifier);
					topicTypeDefinition.setFormat(format);
					topicTypeDefinition.setUnzip(unzip);
					topicTypeDefinition.setEncryptionType(encryptionType.getCode());
					topicTypeDefinition.setAppStorage(appStorageType.getCode());
					topicTypeDefinition.setName(name);
					
					// The environment is set only on a new definition; an existing one keeps the
					// environment it already has.
					if (topicTypeDefinition.notInDatabase()) {
						topicTypeDefinition.setEnvironment(aEnvironment);
						
						ILPPersistenceManager.instance().getTopicTypeDefinitionDao().create(topicTypeDefinition);
					} else {
						ILPPersistenceManager.instance().getTopicTypeDefinitionDao().update(topicTypeDefinition);
					}
				} catch (Exception ex) {
					// Logs and continues with the next topic type element.
					logger.error("Could not parse topicTypeElement: " + topicTypeDefinitionElement + " from environment: " + aEnvironment, ex);
				}
			}
		}
	}

	/**
	 * Upserts exercise type definitions with the same field mapping and create-or-update rule as
	 * topic type definitions, reading exercise-specific element paths and identifier attributes.
	 */
	private void parseExerciseTypeDefinitonElements(GDataXMLElement aRootElement, ILPEnvironment aEnvironment) throws SQLException {
		List<GDataXMLElement> exerciseTypeDefinitions = aRootElement.nodesForXPath("typeDefinitions/exerciseTypeDefinitions/exerciseTypeDefinition");
		
		if ((exerciseTypeDefinitions != null) && !exerciseTypeDefinitions.isEmpty()) {
			for (GDataXMLElement exerciseTypeDefinitionElement : exerciseTypeDefinitions) {
				try {
					String exerciseTypeDefinitionIdentifier = exerciseTypeDefinitionElement.attributeForName(ATTRIBUTE_EXERCISE_TYPE_DEFINITION_IDENTIFIER).stringValue();
					String format = exerciseTypeDefinitionElement.attributeForName(ATTRIBUTE_FORMAT).stringValue();
					// Any value other than "true" in any case becomes false.
					Boolean unzip = Boolean.valueOf(exerciseTypeDefinitionElement.attributeForName(ATTRIBUTE_UNZIP).stringValue().toLowerCase());
					
					ILPBaseTypes.EncryptionType encryptionType = ILPBaseTypes.EncryptionType.getByString(exerciseTypeDefinitionElement.attributeForName(ATTRIBUTE_ENCRYPTION_TYPE).stringValue());						
					ILPBaseTypes.AppStorageType appStorageType = ILPBaseTypes.AppStorageType.getByString(exerciseTypeDefinitionElement.attributeForName(ATTRIBUTE_APP_STORAGE).stringValue());
					
					List<GDataXMLElement> nameElements = exerciseTypeDefinitionElement.nodesForXPath(ATTRIBUTE_NAME);
					
					String name = "";
					
					if ((nameElements != null) && !nameElements.isEmpty()) {
						name = nameElements.get(0).retrieveTextOfElement();
					}				
					
					// A null result means a new definition, created below with this environment.
					ILPExerciseTypeDefinition exerciseTypeDefinition = ILPCourseManager.instance().fetchExerciseTypeDefinitonByIdentifier(exerciseTypeDefinitionIdentifier);
					
					if (exerciseTypeDefinition == null) {
						exerciseTypeDefinition = new ILPExerciseTypeDefinition();
					}
					
					exerciseTypeDefinition.setExerciseTypeDefinitionIdentifier(exerciseTypeDefinitionIdentifier);
					exerciseTypeDefinition.setFormat(format);
					exerciseTypeDefinition.setUnzip(unzip);
					exerciseTypeDefinition.setEncryptionType(encryptionType.getCode());
					exerciseTypeDefinition.setAppStorage(appStorageType.getCode());
					exerciseTypeDefinition.setName(name);
					
					if (exerciseTypeDefinition.notInDatabase()) {
						exerciseTypeDefinition.setEnvironment(aEnvironment);
						
						ILPPersistenceManager.instance().getExerciseTypeDefinitionDao().create(exerciseTypeDefinition);
					} else {
						ILPPersistenceManager.instance().getExerciseTypeDefinitionDao().update(exerciseTypeDefinition);
					}
				} catch (Exception ex) {
					// Logs and continues with the next exercise type element.
					logger.error("Could not parse exerciseTypeDefinitionElement: " + exerciseTypeDefinitionElement + " from envirnment" + aEnvironment, ex);
				}
			}
		}
	}

	/**
	 * Upserts asset type definitions by identifier. Unlike the topic and exercise cases it also
	 * reads a preload flag and an optional localDir, and it has no format attribute.
	 */
	private void parseAssetTypeDefinitionElements(GDataXMLElement aRootElement, ILPEnvironment aEnvironment) throws SQLException {
		List<GDataXMLElement> assetTypeDefinitionElements = aRootElement.nodesForXPath("typeDefinitions/assetTypeDefinitions/assetTypeDefinition");
		
		if ((assetTypeDefinitionElements != null) && !assetTypeDefinitionElements.isEmpty()) {
			for (GDataXMLElement assetTypeDefinitionElement : assetTypeDefinitionElements) {
				try {
					String assetTypeDefinitionIdentifier = assetTypeDefinitionElement.attributeForName(ATTRIBUTE_ASSET_TYPE_DEFINITION_IDENTIFIER).stringValue();
					
					// Both flags follow Boolean.valueOf: only "true" in any case gives true.
					Boolean preload		= Boolean.valueOf(assetTypeDefinitionElement.attributeForName(ATTRIBUTE_PRELOAD).stringValue().toLowerCase());
					Boolean unzip		= Boolean.valueOf(assetTypeDefinitionElement.attributeForName(ATTRIBUTE_UNZIP).stringValue().toLowerCase());
						
					ILPBaseTypes.EncryptionType		encryptionType	= ILPBaseTypes.EncryptionType.getByString(assetTypeDefinitionElement.attributeForName(ATTRIBUTE_ENCRYPTION_TYPE).stringValue());						
					ILPBaseTypes.AppStorageType		appStorageType	= ILPBaseTypes.AppStorageType.getByString(assetTypeDefinitionElement.attributeForName(ATTRIBUTE_APP_STORAGE).stringValue());
					
					// localDir is optional and becomes null when the attribute is absent.
					String localDir = assetTypeDefinitionElement.attributeForName_defaultValue(ATTRIBUTE_LOCAL_DIR, null);
					
					List<GDataXMLElement> nameElements = assetTypeDefinitionElement.nodesForXPath(ATTRIBUTE_NAME);
					
					String name = "";
					
					if ((nameElements != null) && !nameElements.isEmpty()) {
						name = nameElements.get(0).retrieveTextOfElement();
					}				
					
					// A null result means a new definition, created below with this environment.
					ILPAssetTypeDefinition assetTypeDefinition = ILPCourseManager.instance().fetchAssetTypeDefinitonByIdentifier(assetTypeDefinitionIdentifier);
					
					if (assetTypeDefinition == null) {
						assetTypeDefinition = new ILPAssetTypeDefinition();
					}
					
					assetTypeDefinition.setAssetTypeDefinitionIdentifier(assetTypeDefinitionIdentifier);
					assetTypeDefinition.setPreload(preload);
					assetTypeDefinition.setUnzip(unzip);
					assetTypeDefinition.setEncryptionType(encryptionType.getCode());
					assetTypeDefinition.setAppStorage(appStorageType.getCode());
					assetTypeDefinition.setLocalDir(localDir);
					assetTypeDefinition.setName(name);
					
					// The environment is set only on a new definition; an existing one keeps its
					// current environment.
					if (assetTypeDefinition.notInDatabase()) {
						assetTypeDefinition.setEnvironment(aEnvironment);
						
						ILPPersistenceManager.instance().getAssetTypeDefinitionDao().create(assetTypeDefinition);
					} else {
						ILPPersistenceManager.instance().getAssetTypeDefinitionDao().update(assetTypeDefinition);
					}
				} catch (Exception ex) {
					// Logs and continues with the next asset type element.
					logger.error("Could not parse assetTypeDefinitionElement: " + assetTypeDefinitionElement + " from environment: " + aEnvironment, ex);
				}
			}
		}
	}

	/**
	 * Upserts each environmentConfig entry by file reference, storing its path, latest version and
	 * a name taken from the path. New configs are linked to this environment and created; existing
	 * ones are updated.
	 */
	private void parseEnvironmentConfigElements(GDataXMLElement aRootElement, ILPEnvironment aEnvironment) throws SQLException {
		List<GDataXMLElement> environmentConfigElements = aRootElement.nodesForXPath("environmentConfigs/environmentConfig");
		
		if ((environmentConfigElements != null) && !environmentConfigElements.isEmpty()) {
			for (GDataXMLElement environmentConfigElement : environmentConfigElements) {
				try {
					String fileReference 	= environmentConfigElement.attributeForName(ATTRIBUTE_FILE_REFERENCE).stringValue();
					String filePath 		= environmentConfigElement.attributeForName(ATTRIBUTE_FILE_PATH).stringValue();
					// Kept as text and parsed at setLatestVersion; a non-numeric value throws
					// there and only this element is skipped.
					String latestVersion	= environmentConfigElement.attributeForName("version").stringValue();
					
					ILPEnvironmentConfig environmentConfig = ILPCourseManager.instance().fetchEnvironmentConfigByFileReference(fileReference);
					
					if (environmentConfig == null) {
						environmentConfig = new ILPEnvironmentConfig();
					}

					environmentConfig.setFileReference(fileReference);
					environmentConfig.setFilePath(filePath);
					environmentConfig.setLatestVersion(Integer.valueOf(latestVersion));
					
					// The name is the last path segment. Example: "configs/main/app.xml" gives
					// "app.xml"; a path without "/" gives an empty string.
					environmentConfig.setName(StringUtils.substringAfterLast(filePath, "/"));
					
					// The environment link is set only when the config is new.
					if (environmentConfig.notInDatabase()) {
						environmentConfig.setEnvironment(aEnvironment);
						
						ILPPersistenceManager.instance().getEnvironmentConfigDao().create(environmentConfig);
					} else {
						ILPPersistenceManager.instance().getEnvironmentConfigDao().update(environmentConfig);
					}
				} catch (Exception ex) {
					logger.error("Could not parse environmentConfigElement: " + environmentConfigElement + " from environment: " + aEnvironment, ex);
				}
			}
		}
	}

	
	/**
	 * Upserts each orderSystems/orderSystem element by its identifier, including its optional
	 * image zip descriptor and symbol file names, then parses its identity providers. An absent or
	 * empty list only logs a warning.
	 */
	private void parseOrderSystemByElement(GDataXMLElement aRootElement) {
		List<GDataXMLElement> orderSystemElements = aRootElement.nodesForXPath("orderSystems/orderSystem");
		
		if ((orderSystemElements != null) && !orderSystemElements.isEmpty()) {
			ILPCourseManager courseManager = ILPCourseManager.instance();
			
			for (GDataXMLElement orderSystemElement : orderSystemElements) {
				Boolean validIoneCode	= Boolean.valueOf(false);
				Boolean checked			= Boolean.valueOf(false);
				
				// Declared outside the try so the catch block can name the failing order system.
				String orderSystemIdentifier = "";
				String name = "";
				
				try {
					orderSystemIdentifier = orderSystemElement.attributeForName("orderSystemIdentifier").stringValue();
					
					name = orderSystemElement.attributeForName("name").stringValue();
					
					// local and manageCoupons are read with false passed as the default value.
					Boolean local = orderSystemElement.attributeBooleanNumberForName_defaultValue("local", false);
					Boolean manageCoupons = orderSystemElement.attributeBooleanNumberForName_defaultValue("manageCoupons", false);
					
					
					ILPOrderSystem orderSystem = courseManager.fetchOrderSystemByIdentifier(orderSystemIdentifier);
					
					if (orderSystem == null) {
						orderSystem = new ILPOrderSystem();
					}
					
					orderSystem.setOrderSystemIdentifier(orderSystemIdentifier);
					orderSystem.setName(name);
					orderSystem.setLocal(local);
					
					orderSystem.setManageCoupons(manageCoupons);
					
					// Only the first image element is used; without one, the existing image
					// descriptor is left unchanged.
					List<GDataXMLElement> imageElements = orderSystemElement.nodesForXPath("image");

					if ((imageElements != null) && !imageElements.isEmpty()) {
						ILPImageZipDescriptor imageZipDescriptor = orderSystem.getImageZipDescriptor();
						
						// A missing descriptor is created in the database before it is attached,
						// so it is already persisted when the order system is saved below.
						if (imageZipDescriptor == null) {
							imageZipDescriptor = new ILPImageZipDescriptor();
							ILPPersistenceManager.instance().getImageZipDescriptorDao().create(imageZipDescriptor);
							
							orderSystem.setImageZipDescriptor(imageZipDescriptor);
						}
						
						GDataXMLElement imageElement = imageElements.get(0);
						
						// A non-numeric imagesZipVersion throws at Integer.valueOf, which skips
						// this order system and its identity providers.
						String fileReference 	= imageElement.attributeForName("imagesZipFileReference").stringValue();
						String latestVersion 	= imageElement.attributeForName("imagesZipVersion").stringValue();
						String filePath 		= imageElement.attributeForName("filePath").stringValue();
						
						imageZipDescriptor.setImageZipFileReference(fileReference);
						imageZipDescriptor.setImagesZipLatestVersion(Integer.valueOf(latestVersion));
						imageZipDescriptor.setImageZipFilePath(filePath);
						
						List<GDataXMLElement> symbolElements = imageElement.nodesForXPath("symbol");
						
						// Symbol file names change only when a symbol element exists; otherwise
						// the previous names stay.
						if ((symbolElements != null) && !symbolElements.isEmpty()) {
							GDataXMLElement symbolElement = symbolElements.get(0);
							
							String symbolFileNameOn		= symbolElement.attributeForName("fileNameLowResOn").stringValue();						
							String symbolFileNameOff	= symbolElement.attributeForName("fileNameLowResOff").stringValue();
							
							orderSystem.setImageFileNameOn(symbolFileNameOn);
							orderSystem.setImageFileNameOff(symbolFileNameOff);					
						}					
						
						// Saves the descriptor fields set above, because the create call ran
						// before they were filled in.
						ILPPersistenceManager.instance().getImageZipDescriptorDao().update(imageZipDescriptor);
					}
					
					// The order system is saved before its identity providers are parsed, so the
					// object passed on below has already gone through create or update.
					if (orderSystem.notInDatabase()) {
						ILPPersistenceManager.instance().getOrderSystemDao().create(orderSystem);
					} else {
						ILPPersistenceManager.instance().getOrderSystemDao().update(orderSystem);
					}
					
					// Runs inside the same try, so an identity provider call that throws out of
					// here is logged as an order system failure.
					parseIdentityProviderElements(orderSystemElement, orderSystem);
				} catch (Exception ex) {
					logger.error("Could not parse order system from envrionment; orderSystemIdentifier: " + orderSystemIdentifier +
							", name: " + name, ex);
				}
			}
		} else {
			// Only a warning; the environment update continues without order systems.
			logger.warn("No order system defined in environment file!");
		}
	}
	
	/**
	 * Upserts each identityProviders/identityProvider element under one order system, using the
	 * same image and symbol handling as order systems, then links the provider to that order
	 * system. The loop variables are named orderSystemElement(s) but hold identityProvider
	 * elements.
	 */
	private void parseIdentityProviderElements(GDataXMLElement aOrderSystemElement, ILPOrderSystem aOrderSystem) {
		List<GDataXMLElement> orderSystemElements = aOrderSystemElement.nodesForXPath("identityProviders/identityProvider");
		
		if ((orderSystemElements != null) && !orderSystemElements.isEmpty()) {
			ILPCourseManager courseManager = ILPCourseManager.instance();
			
			for (GDataXMLElement orderSystemElement : orderSystemElements) {
				String identityProviderIdentifier = "";
				
				try {
					identityProviderIdentifier = orderSystemElement.attributeForName("identityProviderIdentifier").stringValue();
					
					// The name falls back to the identifier when the name attribute is absent.
					String name = orderSystemElement.attributeForName_defaultValue("name", identityProviderIdentifier);
										
					// Lookup is by identifier alone, so one provider listed under several order
					// systems is reused for each.
					ILPIdentityProvider identityProvider = courseManager.fetchIdentityProviderByIdentifier(identityProviderIdentifier);
					
					if (identityProvider == null) {
						identityProvider = new ILPIdentityProvider();
					}
					
					identityProvider.setIdentityProviderIdentifier(identityProviderIdentifier);
					identityProvider.setName(name);
										
					List<GDataXMLElement> imageElements = orderSystemElement.nodesForXPath("image");

					if ((imageElements != null) && !imageElements.isEmpty()) {
						ILPImageZipDescriptor imageZipDescriptor = identityProvider.getImageZipDescriptor();
						
						// A missing descriptor is created before it is attached, so it is already
						// persisted when the provider is saved below.
						if (imageZipDescriptor == null) {
							imageZipDescriptor = new ILPImageZipDescriptor();
							ILPPersistenceManager.instance().getImageZipDescriptorDao().create(imageZipDescriptor);
							
							identityProvider.setImageZipDescriptor(imageZipDescriptor);
						}
						
						GDataXMLElement imageElement = imageElements.get(0);
						
						String fileReference 	= imageElement.attributeForName("imagesZipFileReference").stringValue();
						String latestVersion 	= imageElement.attributeForName("imagesZipVersion").stringValue();
						String filePath 		= imageElement.attributeForName("filePath").stringValue();
						
						imageZipDescriptor.setImageZipFileReference(fileReference);
						imageZipDescriptor.setImagesZipLatestVersion(Integer.valueOf(latestVersion));
						imageZipDescriptor.setImageZipFilePath(filePath);
						
						// Symbol file names change only when a symbol element is present.
						List<GDataXMLElement> symbolElements = imageElement.nodesForXPath("symbol");
						
						if ((symbolElements != null) && !symbolElements.isEmpty()) {
							GDataXMLElement symbolElement = symbolElements.get(0);
							
							String symbolFileNameOn		= symbolElement.attributeForName("fileNameLowResOn").stringValue();						
							String symbolFileNameOff	= symbolElement.attributeForName("fileNameLowResOff").stringValue();
							
							identityProvider.setImageFileNameOn(symbolFileNameOn);
							identityProvider.setImageFileNameOff(symbolFileNameOff);					
						}					
						
						// Saves the descriptor fields filled in after its create call.
						ILPPersistenceManager.instance().getImageZipDescriptorDao().update(imageZipDescriptor);
					}
					
					if (identityProvider.notInDatabase()) {
						ILPPersistenceManager.instance().getIdentityProviderDao().create(identityProvider);
					} else {
						ILPPersistenceManager.instance().getIdentityProviderDao().update(identityProvider);
					}
					
					// The order system link is added after the provider's create or update, on the
					// object in memory.
					identityProvider.addOrderSystemObject(aOrderSystem);
					
				} catch (Exception ex) {
					// Logs with the provider identifier, which is still empty if the failure
					// happened before the identifier was read.
					logger.error("Could not parse identityProvider: " + identityProviderIdentifier +
							 " from orderSystem: " + aOrderSystem, ex);
				}
			}
		}
	}
	
	/**
	 * Syncs the environment's properties with the properties/property elements: keys no longer
	 * present are deleted, and each remaining key is created or updated from all its elements
	 * together. Example: stored keys a, b, c and XML keys a, c, c delete b, and update a with one
	 * element and c with two.
	 */
	private void parseProperties(GDataXMLElement aRootElement, ILPEnvironment aEnvironment) throws PersistenceException, SQLException {
		List<GDataXMLElement> propertyElements = aRootElement.nodesForXPath("properties/property");
		
		Map<String, List<GDataXMLElement>> propertyElementsByKey = new HashMap<>();
		
		// Starts with every stored key; each key seen in the XML is removed, so only stale keys
		// remain.
		List<String> oldPropertyKeyList = new ArrayList<>();
		
		for(ILPProperty property : aEnvironment.getProperties()) {
			oldPropertyKeyList.add(property.getKey());
		}
		
		for (GDataXMLElement propertyElement : propertyElements) {
			// A property element without a key attribute is grouped under the empty string.
			String key = propertyElement.attributeForName_defaultValue("key", "");
			
			// List.remove drops one matching entry per XML element, and does nothing when the key
			// is not stored.
			oldPropertyKeyList.remove(key);

			// Elements with a repeated key are collected into one list, so ILPConfigHelper
			// receives them together.
			if (propertyElementsByKey.containsKey(key)) {
				propertyElementsByKey.get(key).add(propertyElement);
			} else {
				List<GDataXMLElement> elementList = new ArrayList<>();
				elementList.add(propertyElement);
				
				propertyElementsByKey.put(key, elementList);
			}
		}

		// Each delete is fetched by environment and key and wrapped in its own try, so one failed
		// delete does not stop the others or the upserts below.
		if (!oldPropertyKeyList.isEmpty()) {
			for(String key : oldPropertyKeyList) {
				try {
					ILPProperty oldProperty = ILPCourseManager.instance().fetchPropertyByEnvironmentAndPropertyKey(aEnvironment, key);
					
					if (oldProperty != null) {
						ILPPersistenceManager.instance().getPropertyDao().delete(oldProperty);
					}
				} catch (Exception ex) {
					logger.error("Could not delete property of environment: " + aEnvironment +
							" and key: " + key, ex);
				}
			}
		}
		
		for (Map.Entry<String, List<GDataXMLElement>> entry : propertyElementsByKey.entrySet()) {
			try {
				String key = entry.getKey();
				
				// Same list as entry.getValue().
				List<GDataXMLElement> elements = propertyElementsByKey.get(key);
				
				ILPProperty property = ILPCourseManager.instance().fetchPropertyByEnvironmentAndPropertyKey(aEnvironment, key);
						
				// The fetched property may be null for a new key; the result of
				// updateProperty_elements replaces it before the notInDatabase check.
				property = ILPConfigHelper.updateProperty_elements(property, elements);
						
				// Environment and key are set only on a new property; an existing one keeps its
				// own.
				if (property.notInDatabase()) {
					property.setEnvironment(aEnvironment);
					property.setKey(key);
					
					ILPPersistenceManager.instance().getPropertyDao().create(property);
				} else {
					ILPPersistenceManager.instance().getPropertyDao().update(property);
				}
			} catch (Exception ex) {
				// Logs the whole map entry and continues with the next key.
				logger.error("Could not update property element: " + entry, ex);
			}
		}
	}

	/**
	 * Returns the text of the first node matching the XPath under the given element, or null when
	 * nothing matches.
	 */
	private String getCdataStringFromXPathNode(GDataXMLElement aGDataXMLElement, String aXPathExpression) {
		List<GDataXMLElement> nodeElements = aGDataXMLElement.nodesForXPath(aXPathExpression);
		
		String str = null;
		
		if ((nodeElements != null) && !nodeElements.isEmpty()) {
			GDataXMLElement nodeElement = nodeElements.get(0);
			
			str = nodeElement.retrieveTextOfElement();
		}
		
		return str;
	}
}
