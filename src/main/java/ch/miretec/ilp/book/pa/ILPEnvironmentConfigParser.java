/*
 * Imports an environment configuration XML document into the persisted model: the root names an
 * existing environment config by file reference, and each mandant element beneath it is created or
 * updated together with its image zip descriptor, properties, mandant configs, agents and
 * destination definitions. Permission products are then read from the root, and only after all of
 * that succeeds is the config's current version set to the document's version and saved. Mandant
 * and agent properties are reconciled per key: stored keys absent from the XML are deleted, and
 * for each key present the best fitting element is chosen by ILPConfigHelper. Any exception stops
 * the rest of the import and is only logged.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.AbstractXMLDOMParser;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPImageZipDescriptor;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ILPEnvironmentConfigParser extends AbstractXMLDOMParser {

	private static ILogger logger = ILPLogManager.getLogger(ILPEnvironmentConfigParser.class);
	
	private static final String ATTRIBUTE_FILE_REFERENCE = "fileReference";
	
	private static final String ATTRIBUTE_FILE_PATH = "filePath";
	
	private static final String ATTRIBUTE_ENVIRONMENT_CONFIG_VERSION = "environmentConfigVersion";
	
	private static final String ATTRIBUTE_VERSION = "version";
	
	private static final String ATTRIBUTE_IDENTIFIER = "identifier";
	
	private static final String ATTRIBUTE_NAME = "name";
	
	private static final String ATTRIBUTE_INCOGNITO = "incognito";
	
	private static final String ATTRIBUTE_STREET = "street";
	
	private static final String ATTRIBUTE_WEBSITE = "website";
	
	private static final String ATTRIBUTE_ZIP_CODE = "zipCode";
	
	private static final String ATTRIBUTE_MAIL = "mail";
	
	private static final String ATTRIBUTE_PRELOADED = "preload";
	
	private static final String ATTRIBUTE_FILE_NAME_LOW_RES = "fileNameLowRes";
	
	private static final String ATTRIBUTE_ZIP_FILE_PATH = "zipFilePath";
	
	private static final String ATTRIBUTE_CITY = "city";
	
	private static final String ATTRIBUTE_COUNTRY = "country";
	
	private static final String ATTRIBUTE_DEFAULT = "default";
	
	private static final String ATTRIBUTE_PHONE = "phone";
	
	private static final String ATTRIBUTE_ADDRESS_NAME = "addressName";
	
	private static final String ELEMENT_SUPPORT = "support";
	
	private static final String ELEMENT_IMAGES = "images";
	
	private static final String ELEMENT_COVER = "cover";
	
	private static final String ELEMENT_ADDRESS = "address";
	
	public ILPEnvironmentConfigParser(){
		super();
	}

	public ILPEnvironmentConfigParser(DESEncrypter desEncrypter) {
		super(desEncrypter);
	}
	
	/**
	 * The whole body runs inside one try, so any exception, such as a non-numeric version, ends
	 * the import and is logged with whatever file path and reference were read before it.
	 */
	@Override
	public void handleDocument(GDataXMLDocument documentor) {

		GDataXMLElement node = documentor.getRootElement();
		
		// These are declared outside the try so the catch block can log them; they stay null if
		// reading them failed.
		String fileReference = null;
		String filePath = null;
		String fileName = null;
		ILPCourseManager courseManager = ILPCourseManager.instance();
		try {
			fileReference = node.attributeForName(ATTRIBUTE_FILE_REFERENCE).stringValue();
			filePath = node.attributeForName(ATTRIBUTE_FILE_PATH).stringValue();
			// Used only for logging: for a path such as dir/sub/env.xml this yields env.xml, and
			// it yields an empty string when the path has no slash.
			fileName = StringUtils.substringAfterLast(filePath, "/");
		
			// Integer.valueOf throws NumberFormatException for a non-numeric version, which ends
			// the import in the catch below before anything is written.
			Integer newEnvironmentConfigVersion = Integer.valueOf(node.attributeForName(ATTRIBUTE_ENVIRONMENT_CONFIG_VERSION).stringValue());
		
		
			ILPEnvironmentConfig environmentConfig = courseManager.fetchEnvironmentConfigByFileReference(fileReference);
			
			// Documents are applied only to configs that already exist; an unknown reference is
			// logged and nothing is imported.
			if (environmentConfig == null) {
				logger.error("Wrong fileReference: " + fileReference +". Skip import of: " + filePath);
				return;
			}
			
			logger.info("Start parsing environmentConfig: " + fileName + " with fileReference: " + fileReference + ", current version: "+ environmentConfig.getCurrentVersion() + ", new version: " + newEnvironmentConfigVersion);
			
			List<GDataXMLElement> mandantList = node.nodesForXPath("mandants/mandant");
			
			if (mandantList != null && !mandantList.isEmpty()) {
				
				for (GDataXMLElement mandantElem : mandantList) {
			
					String mandantIdentifier = mandantElem.attributeForName(ATTRIBUTE_IDENTIFIER).stringValue();
					String mandantName = mandantElem.attributeForName(ATTRIBUTE_NAME).stringValue();
					Boolean incognito = Boolean.valueOf( mandantElem.attributeForName(ATTRIBUTE_INCOGNITO).stringValue().toLowerCase());
					
					// Mandants are matched across imports by identifier, so importing the same
					// document again updates them rather than adding new ones.
					ILPMandant mandant = courseManager.fetchMandantByIdentifier(mandantIdentifier);
					
					if (mandant == null) {
						mandant = new ILPMandant();
					}

					mandant.setMandantIdentifier(mandantIdentifier);
					mandant.setName(mandantName);
					mandant.setIncognito(incognito);
					
					List<GDataXMLElement> imagesList = mandantElem.nodesForXPath(ELEMENT_IMAGES);
					
					if (imagesList != null && !imagesList.isEmpty()) {
						// only the first images element is used
						GDataXMLElement imagesElement = imagesList.get(0);
						
						String imagesZipFilePath = imagesElement.attributeForName(ATTRIBUTE_ZIP_FILE_PATH).stringValue();
						String imagesZipFileReference = imagesElement.attributeForName(ATTRIBUTE_FILE_REFERENCE).stringValue();
						Integer imagesZipVersion = Integer.valueOf(imagesElement.attributeForName(ATTRIBUTE_VERSION).stringValue());
						
						// Stays null when the images element has no cover child.
						String coverFilename = null;

						// cover 
						List<GDataXMLElement> coverList = imagesElement.nodesForXPath(ELEMENT_COVER);
						if (coverList != null && !coverList.isEmpty()) {
							GDataXMLElement coverElement = coverList.get(0);
							coverFilename = coverElement.attributeForName(ATTRIBUTE_FILE_NAME_LOW_RES).stringValue();		
						}
					
						// create descriptor if missing
						ILPImageZipDescriptor imageZipDescriptor = mandant.getImageZipDescriptor();
						// The descriptor is created through its DAO before it is attached, so the
						// update below works on a created descriptor.
						if (imageZipDescriptor == null) {
							imageZipDescriptor = new ILPImageZipDescriptor();
							ILPPersistenceManager.instance().getImageZipDescriptorDao().create(imageZipDescriptor);
							mandant.setImageZipDescriptor(imageZipDescriptor);
						}
					
						//compare current version with latest version and update if necessary
						if (imageZipDescriptor.getImagesZipCurrentVersion() != imagesZipVersion) {
							// Only the latest version is set here, together with path, reference
							// and cover; the descriptor's current version is not changed by this
							// parser.
							mandant.setCoverFilename(coverFilename);
							imageZipDescriptor.setImagesZipLatestVersion(imagesZipVersion);
							imageZipDescriptor.setImageZipFilePath(imagesZipFilePath);
							imageZipDescriptor.setImageZipFileReference(imagesZipFileReference);
						}
					
						// The descriptor is updated even when the versions matched and nothing
						// changed.
						ILPPersistenceManager.instance().getImageZipDescriptorDao().update(imageZipDescriptor);
					}
					
					//Create or update
					if (mandant.notInDatabase()) {
						mandant.setEnvironmentConfig(environmentConfig);
						environmentConfig.getMandants().add(mandant);
					} else {
						ILPPersistenceManager.instance().getMandantDao().update(mandant);
					}
					
					// parse properties, once a new mandant is stored, so that they are stored with it
					parseMandantProperties(mandantElem, mandant);
					
					// parse mandant configs
					List<GDataXMLElement> mandantConfigElementsList = mandantElem.nodesForXPath("mandantConfigs/mandantConfig");
					
					if (mandantConfigElementsList != null && !mandantConfigElementsList.isEmpty()) {
						for (GDataXMLElement specElement : mandantConfigElementsList) {
						
							String filePathSpec = specElement.attributeForName(ATTRIBUTE_FILE_PATH).stringValue();
							String fileReferenceSpec = specElement.attributeForName(ATTRIBUTE_FILE_REFERENCE).stringValue();
							Integer latestVersion = Integer.valueOf(specElement.attributeForName(ATTRIBUTE_VERSION).stringValue());
							Boolean isPreloadedString = Boolean.valueOf( specElement.attributeForName(ATTRIBUTE_PRELOADED).stringValue().toLowerCase());
						

							// Mandant configs are matched by file reference alone, not by mandant.
							ILPMandantConfig mandantConfig = courseManager.fetchMandantConfigByFileReference(fileReferenceSpec);
						
							if (mandantConfig == null) {
								mandantConfig = new ILPMandantConfig();
							}
						
							//Update with latest version
							mandantConfig.setFilePath(filePathSpec);
							mandantConfig.setFileReference(fileReferenceSpec);
							mandantConfig.setLatestVersion(latestVersion);
							mandantConfig.setPreload(isPreloadedString);
						
							//Create or update
							if (mandantConfig.notInDatabase()) {
								mandantConfig.setMandant(mandant);
								mandant.getMandantConfigs().add(mandantConfig);
								ILPPersistenceManager.instance().getMandantDao().update(mandant);
							} else {
								ILPPersistenceManager.instance().getMandantConfigDao().update(mandantConfig);
							}
						}
					}
					
					//agent
					parseAgentNode(mandant, mandantElem);
					
					// destinationDefinitions
					ILPCourseConfigParser courseConfigParser = new ILPCourseConfigParser();
					courseConfigParser.parseAndCreateDestinationDefinitionsFromElement(mandantElem, mandant, "destinationDefinitions/destinationDefinition");					
				}
			}
			
			// products
			ILPCourseConfigParser courseConfigParser = new ILPCourseConfigParser();
			// Permission products are read from the root element once per document, after all
			// mandants have been processed.
			courseConfigParser.parseAndCreatePermissionProductsFromElement(node, environmentConfig, "permissionProducts/permissionProduct");
			
			// Reached only if every step above succeeded, so a failed import leaves the stored
			// current version as it was.
			environmentConfig.setCurrentVersion(newEnvironmentConfigVersion);

			ILPPersistenceManager.instance().getEnvironmentConfigDao().update(environmentConfig);
			logger.info("Environment Config: "+fileName+" successfully updated to version: "+newEnvironmentConfigVersion);
		} catch (Exception e) {
			logger.error("Could not parse environmentConfig: "+filePath+" with fileReference: "+fileReference, e);
		} 	
	}
	
	/**
	 * Creates or updates every agents/agent child of the mandant element, matched by identifier. A
	 * missing identifier or name becomes null, and a missing default flag becomes false.
	 */
	private void parseAgentNode(ILPMandant mandant, GDataXMLElement mandantElem) throws SQLException {
		List<GDataXMLElement> agentList = mandantElem.nodesForXPath("agents/agent");
		
		if (agentList != null && !agentList.isEmpty()) {
			for (GDataXMLElement agentElement : agentList) {			
			
				String agentIdentifier = agentElement.attributeForName_defaultValue(ATTRIBUTE_IDENTIFIER, null);
				String name = agentElement.attributeForName_defaultValue(ATTRIBUTE_NAME, null);
				
				Boolean defaultAgent = agentElement.attributeBooleanNumberForName_defaultValue(ATTRIBUTE_DEFAULT, false);
												
				// Address fields come from the first address child and are null when that child or
				// the attribute is missing; the support fields below default to an empty string
				// instead.
				String addressName = parseAttributeOfNode(agentElement, ATTRIBUTE_ADDRESS_NAME, ELEMENT_ADDRESS);
				String street = parseAttributeOfNode(agentElement, ATTRIBUTE_STREET, ELEMENT_ADDRESS);
				String zipCode = parseAttributeOfNode(agentElement, ATTRIBUTE_ZIP_CODE, ELEMENT_ADDRESS);
				String city = parseAttributeOfNode(agentElement, ATTRIBUTE_CITY, ELEMENT_ADDRESS);
				String country = parseAttributeOfNode(agentElement, ATTRIBUTE_COUNTRY, ELEMENT_ADDRESS);
				
				String mail = parseAttributeOfNode_defaultvalue(agentElement, ATTRIBUTE_MAIL, ELEMENT_SUPPORT, "");
				String phone = parseAttributeOfNode_defaultvalue(agentElement, ATTRIBUTE_PHONE, ELEMENT_SUPPORT, "");
				String website = parseAttributeOfNode_defaultvalue(agentElement, ATTRIBUTE_WEBSITE, ELEMENT_SUPPORT, "");
				
				ILPAgent agent = ILPCourseManager.instance().fetchAgentByIdentifier(agentIdentifier);
				
				if (agent == null) {
					agent = new ILPAgent();
				}
				agent.setAgentIdentifier(agentIdentifier);
				agent.setName(name);
				agent.setDefaultAgent(defaultAgent);
				
				agent.setAddressName(addressName);
				agent.setStreet(street);
				agent.setZipCode(zipCode);
				agent.setCity(city);
				agent.setCountry(country);
				
				agent.setSupportMail(mail);
				agent.setSupportPhone(phone);
				agent.setSupportWebsite(website);
		
				// A new agent is stored first, so that its properties below are stored with it.
				if (agent.notInDatabase()) {
					ILPPersistenceManager.instance().getAgentDao().create(agent);
				}
				// parse properties
				parseAgentProperties(agentElement, agent);
				
				// Agents get a descriptor even without an images element, created before it is
				// attached, as for mandants.
				ILPImageZipDescriptor imageZipDescriptor = agent.getImageZipDescriptor();
				if(imageZipDescriptor == null) {
					imageZipDescriptor = new ILPImageZipDescriptor();
					ILPPersistenceManager.instance().getImageZipDescriptorDao().create(imageZipDescriptor);
					agent.setImageZipDescriptor(imageZipDescriptor);
				}		
				
				List<GDataXMLElement> imagesNodeList = agentElement.nodesForXPath(ELEMENT_IMAGES);
				
				// Unlike the mandant branch, no version comparison is done: path, reference,
				// latest version and cover are overwritten on each import, and a missing attribute
				// writes null.
				if (imagesNodeList != null && !imagesNodeList.isEmpty()) {
					
					GDataXMLElement imagesNode = imagesNodeList.get(0);
							
					String zipFilePath = imagesNode.attributeForName_defaultValue(ATTRIBUTE_ZIP_FILE_PATH, null);
					String imagesZipFileReference = imagesNode.attributeForName_defaultValue(ATTRIBUTE_FILE_REFERENCE, null);
					Integer version = imagesNode.attributeIntegerNumberForName_defaultValue(ATTRIBUTE_VERSION, null);
					String coverFilename = parseAttributeOfNode(imagesNode, ATTRIBUTE_FILE_NAME_LOW_RES, ELEMENT_COVER);
					
					imageZipDescriptor.setImageZipFilePath(zipFilePath);
					imageZipDescriptor.setImageZipFileReference(imagesZipFileReference);
					imageZipDescriptor.setImagesZipLatestVersion(version);
					agent.setCoverFilename(coverFilename);
				}
				// Written on each import whether or not an images element was present.
				ILPPersistenceManager.instance().getImageZipDescriptorDao().update(imageZipDescriptor);
				// The mandant link is set only here, after the properties were parsed, and is then
				// saved with the create or update below.
				agent.setMandant(mandant);
				if(agent.notInDatabase()) {
					ILPPersistenceManager.instance().getAgentDao().create(agent);
				} else {
					ILPPersistenceManager.instance().getAgentDao().update(agent);
				}
			}
		}
	}
	
	/**
	 * Returns the named attribute of the first child matching nodeName, or null when there is no
	 * such child or no such attribute.
	 */
	private String parseAttributeOfNode(GDataXMLElement agentNode, String attributeName, String nodeName){
		List<GDataXMLElement> subNodeList = agentNode.nodesForXPath(nodeName);
		if (subNodeList != null && !subNodeList.isEmpty()) {
			GDataXMLElement firstNode = subNodeList.get(0);
			return firstNode.attributeForName_defaultValue(attributeName, null);
		}
		return null; 
	}
	
	/**
	 * Same lookup as parseAttributeOfNode, but defaultValue is returned both when the child is
	 * missing and when the attribute is missing.
	 */
	private String parseAttributeOfNode_defaultvalue(GDataXMLElement agentNode, String attributeName, String nodeName, String defaultValue){

		List<GDataXMLElement> subNodeList = agentNode.nodesForXPath(nodeName);
		if (subNodeList != null && !subNodeList.isEmpty()) {
			GDataXMLElement firstNode = subNodeList.get(0);
			return firstNode.attributeForName_defaultValue(attributeName, defaultValue);
		}
		return defaultValue; 
	}
	
	/**
	 * Reconciles the mandant's stored properties with its properties/property elements. Example:
	 * with stored keys a and b and XML keys a, a and c, b is deleted, a is updated from the better
	 * of its two elements and c is created. Elements without a key attribute are grouped under the
	 * empty key.
	 */
	private void parseMandantProperties(GDataXMLElement mandantElement, ILPMandant mandant) throws SQLException {
		List<GDataXMLElement> propertiesElements = mandantElement.nodesForXPath("properties/property");
		Map<String,List<GDataXMLElement>> propertyElementsToImport = new HashMap<String, List<GDataXMLElement>>();
		// Starts as every stored key; keys found in the XML are removed, and the keys that remain
		// are deleted below.
		List<String> deprecatedPropertiesKeys = new ArrayList<String>();
		
		for(ILPProperty currentProperty: mandant.getProperties()) {
			deprecatedPropertiesKeys.add(currentProperty.getKey());
		}
		
		// gather elements with according keys
		for (GDataXMLElement currentElement : propertiesElements) {
			String key = currentElement.attributeForName_defaultValue(ILPConfigHelper.ATTRIBUTE_KEY, "");
			// List.remove drops one occurrence, so if two stored properties share a key, one copy
			// of that key stays in the list.
			deprecatedPropertiesKeys.remove(key);
			if(propertyElementsToImport.containsKey(key)) {
				propertyElementsToImport.get(key).add(currentElement);
			} else {
				List<GDataXMLElement> newList = new ArrayList<GDataXMLElement>();
				newList.add(currentElement);
				propertyElementsToImport.put(key, newList);
			}
		}
		
		// delete deprecated properties;
		if(!deprecatedPropertiesKeys.isEmpty()) {
			for(String currentKey: deprecatedPropertiesKeys) {
				// Each delete is guarded separately, so a failure for one key is logged and the
				// remaining keys are still processed.
				try {
					ILPProperty deprecatedProperty = ILPCourseManager.instance().fetchPropertyByMandantAndPropertyKey(mandant, currentKey);
					if(deprecatedProperty != null) {
						ILPPersistenceManager.instance().getPropertyDao().delete(deprecatedProperty);
					}
				} catch (Exception e) {
					logger.error("Could not delete property of mandant: "+mandant+" and key: "+currentKey, e);
				}
			}
		}	
		
		// HashMap order is unspecified, so properties are written in no fixed key order.
		for(Map.Entry<String, List<GDataXMLElement>> currentEntry : propertyElementsToImport.entrySet()) {
			String key = currentEntry.getKey();
			List<GDataXMLElement> elements = propertyElementsToImport.get(key);
			
			ILPProperty property = ILPCourseManager.instance().fetchPropertyByMandantAndPropertyKey(mandant, key);
			// When the lookup finds nothing, updateProperty_elements builds a new property, which
			// is then created below. An existing property keeps its stored value if that fits the
			// running system better than every element.
			property = ILPConfigHelper.updateProperty_elements(property, elements);			
			
			// Mandant and key are set only on new properties; the mandant was already attached to
			// the config or updated before this method was called.
			if (property.notInDatabase()) {
				property.setMandant(mandant);
				property.setKey(key);
				ILPPersistenceManager.instance().getPropertyDao().create(property);
			} else {
				ILPPersistenceManager.instance().getPropertyDao().update(property);
			}
			
		}
	}
	
	/**
	 * Same reconciliation as parseMandantProperties, with lookups and ownership by agent. A new
	 * agent was created before this call, so its properties can reference it.
	 */
	private void parseAgentProperties(GDataXMLElement agentElement, ILPAgent agent) throws SQLException {
		List<GDataXMLElement> propertiesElements = agentElement.nodesForXPath("properties/property");
		Map<String,List<GDataXMLElement>> propertyElementsToImport = new HashMap<String, List<GDataXMLElement>>();
		List<String> deprecatedPropertiesKeys = new ArrayList<String>();
		
		for(ILPProperty currentProperty: agent.getProperties()) {
			deprecatedPropertiesKeys.add(currentProperty.getKey());
		}
		
		// gather elements with according keys
		for (GDataXMLElement currentElement : propertiesElements) {
			String key = currentElement.attributeForName_defaultValue(ILPConfigHelper.ATTRIBUTE_KEY, "");
			deprecatedPropertiesKeys.remove(key);
			if(propertyElementsToImport.containsKey(key)) {
				propertyElementsToImport.get(key).add(currentElement);
			} else {
				List<GDataXMLElement> newList = new ArrayList<GDataXMLElement>();
				newList.add(currentElement);
				propertyElementsToImport.put(key, newList);
			}
		}
		
		// delete deprecated properties;
		if(!deprecatedPropertiesKeys.isEmpty()) {
			for(String currentKey: deprecatedPropertiesKeys) {
				try {
					ILPProperty deprecatedProperty = ILPCourseManager.instance().fetchPropertyByAgentAndPropertyKey(agent, currentKey);
					if(deprecatedProperty != null) {
						ILPPersistenceManager.instance().getPropertyDao().delete(deprecatedProperty);
					}
				} catch (Exception e) {
					logger.error("Could not delete property of agent: "+agent+" and key: "+currentKey, e);
				}
			}
		}	
		
		for(Map.Entry<String, List<GDataXMLElement>> currentEntry : propertyElementsToImport.entrySet()) {
			String key = currentEntry.getKey();
			List<GDataXMLElement> elements = propertyElementsToImport.get(key);
			
			ILPProperty property = ILPCourseManager.instance().fetchPropertyByAgentAndPropertyKey(agent, key);
			property = ILPConfigHelper.updateProperty_elements(property, elements);			
			
			if (property.notInDatabase()) {
				property.setAgent(agent);
				property.setKey(key);
				ILPPersistenceManager.instance().getPropertyDao().create(property);
			} else {
				ILPPersistenceManager.instance().getPropertyDao().update(property);
			}
			
		}
	}
}
