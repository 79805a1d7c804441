/*
 * Reads a course configuration XML document and writes its contents to the database: the course
 * definition and course product, their issue, topic, exercise and asset products, the e-product
 * behind each of them, and their file definitions, properties, SKU mappings, classifications and
 * destination definitions. handleDocument walks the tree from the course product down. At each
 * level the product row is created or updated first, then its e-product, then its child
 * definitions, and finally the link to its parent is saved. The fields mandantConfig and
 * languageCode are stamped onto every e-product built, so languageCode must be set before any
 * child is parsed. Entries no longer listed in the config are removed from the stored data.
 * Failures in a single element are mostly logged and skipped. The public overloads also let
 * callers parse permission products and destination definitions for environment or mandant
 * configs.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.gdata.AbstractXMLDOMParser;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.book.co.ILPInstallationManager;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPDestinationDefinition;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPExerciseTypeDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPSkuMapping;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.msg.ILPDestination;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.syn.ILPDummyProgressIndicator;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ILPCourseConfigParser extends AbstractXMLDOMParser {
	
	/**
	 * One logger is shared by all instances. Per-element failures are written here instead of
	 * being thrown, so callers only see exceptions that escape the local try blocks.
	 */
	private final static ILogger logger = ILPLogManager.getLogger(ILPCourseConfigParser.class);
	/**
	 * Set only by the two constructors that take it and null otherwise. Every e-product parsed
	 * here receives this value through setMandantConfig, so a parser built without it writes null.
	 */
	private ILPMandantConfig mandantConfig;
	/**
	 * Copied onto every e-product and used as the product's language. handleDocument overwrites it
	 * from the courseProduct element, so a value given to the constructor only matters when the
	 * public parse methods are called directly.
	 */
	private String languageCode;
	
	/**
	 * Read only in parseAndCreateIssueProductsFromElement. With the course config scope, issue
	 * products missing from the config are always removed. With the mandant config scope they are
	 * removed only when the course product is issue based.
	 */
	public enum CourseConfigParserScope {
		COURSE_CONFIG_PARSER_SCOPE_COURSE_CONFIG,
		COURSE_CONFIG_PARSER_SCOPE_MANDANT_CONFIG
	}
	
	/**
	 * The encrypter is handed to the base parser. mandantConfig and languageCode stay null until
	 * set elsewhere.
	 */
	public ILPCourseConfigParser(DESEncrypter deser) {
		super(deser);
	}
	
	public ILPCourseConfigParser() {
		super();
	}

	/**
	 * Use this constructor when the parsed e-products must belong to a mandant config.
	 * languageCode stays null until handleDocument reads it.
	 */
	public ILPCourseConfigParser(ILPMandantConfig mandantConfig) {
		super();
		this.mandantConfig = mandantConfig;
	}
	
	public ILPCourseConfigParser(ILPMandantConfig mandantConfig, String languageCode) {
		super();
		this.mandantConfig = mandantConfig;
		this.languageCode = languageCode;
	}
	
	/**
	 * Entry point for a parsed document. Every exception thrown inside the try block is caught and
	 * logged with the file path and is not rethrown, so a broken config leaves whatever was
	 * already written in place and skips the version update at the end.
	 */
	@Override
	public void handleDocument(GDataXMLDocument doc) throws DataException{
		
		ILPCourseManager courseManager = ILPCourseManager.instance();
		
		GDataXMLElement rootElement = doc.getRootElement();
		
		// Null when the attribute is missing, and that null is what gets stored as the config
		// version further down.
		Integer version = rootElement.attributeIntegerNumberForName_defaultValue("courseConfigVersion", null);
		String filePath = rootElement.attributeForName_defaultValue("filePath", "");
		
		try {
			// Only the first courseProduct element is used. If none exists, get(0) fails and the
			// catch block ends processing of the whole document.
			GDataXMLElement courseProductElement = rootElement.nodesForXPath("courseProduct").get(0);
			
			/* Load course product from database */
			String courseCourseId = courseProductElement.attributeForName("courseId").stringValue();
			String courseCourseReference = courseProductElement.attributeForName("courseReference").stringValue();
			Integer edition = courseProductElement.attributeIntegerNumberForName_defaultValue("edition", 0);
			// Must be assigned before any child parser runs, because every e-product parser reads
			// this field. A missing attribute gives "DE".
			this.languageCode = courseProductElement.attributeForName_defaultValue("languageCode", "DE");
			
			// The course product is only looked up here, never created, and its subtitle is
			// replaced by the first subtitle CDATA, or null if there is none.
			ILPCourseProduct courseProduct = courseManager.fetchCourseProductByCourseIdReference(courseCourseId, courseCourseReference);
			courseProduct.setSubTitle(getCdataStringFromXPathNode(courseProductElement, "subtitle"));
			
			/* load course */
			ILPCourseDef courseDef = courseManager.fetchCourseWithId_reference(courseCourseId, courseCourseReference);
			// A missing course definition is built in memory and filled below. It is only inserted
			// once all of its key values are set.
			if (courseDef == null) {
				courseDef = new ILPCourseDef();
			}
			courseDef.setCourseId(courseCourseId);
			courseDef.setReference(courseCourseReference);
			courseDef.setEdition(edition);
			courseDef.setCourseProduct(courseProduct);
			courseDef.setLanguageCode(this.languageCode);
			
			// The course definition is inserted before it is assigned to the course product, so
			// the reference saved with the product points at a stored row.
			if (courseDef.notInDatabase()) {
				ILPPersistenceManager.instance().getCourseDefDao().create(courseDef);
			}
			courseProduct.setCourse(courseDef);
			
			/* create or update Issue Products */
			this.parseAndCreateIssueProductsFromElement(rootElement, courseProduct, "courseProduct/issueProducts/issueProduct", CourseConfigParserScope.COURSE_CONFIG_PARSER_SCOPE_COURSE_CONFIG);
			this.parseAndCreateExerciseProductElement(rootElement, courseProduct, "courseProduct/exerciseProducts/exerciseProduct");
			this.parseAndCreateAssetProductsFromElement(rootElement, courseProduct, "courseProduct/assetProducts/assetProduct");
			this.parseClassificationsFromElement(rootElement, courseProduct.getEProduct(), "courseProduct/classifications/classification");
			
			// Properties and SKU mappings attach to the course product's e-product, the same
			// object that receives the classifications above.
			parseProperties(courseProductElement, courseProduct.getEProduct());
			parseSkuMappings(courseProductElement, courseProduct.getEProduct());
			
			/* store destinationDefinitions */
			this.parseAndCreateDestinationDefinitionsFromElement(courseProductElement, courseProduct, "destinationDefinitions/destinationDefinition");
			
			// The version is written only after all child parsing has succeeded. An exception
			// earlier in the block skips this and both updates below.
			courseProduct.setConfigCurrentVersion(version);
			// These updates persist the in-memory changes made above: the subtitle, the course
			// link and the version on the product, and the edition, language and product link on
			// the course definition.
			ILPPersistenceManager.instance().getCourseProductDao().update(courseProduct);
			ILPPersistenceManager.instance().getCourseDefDao().update(courseDef);
		} catch (Exception e) {
			logger.error("Could not parse course config: " + filePath, e);
		}
		
	}

	/**
	 * Builds or refreshes one exercise product from its element. The product row and the e-product
	 * row are each created first when new, so both have ids before the e-product is linked and
	 * both are updated.
	 */
	private ILPExerciseProduct parseAndCreateExerciseProductElement(GDataXMLElement element) throws SQLException {

		ILPExerciseProduct exerciseProduct = this.parseExerciseProduct(element);
		if (exerciseProduct.notInDatabase()) {
			ILPPersistenceManager.instance().getExerciseProductDao().create(exerciseProduct);
		}
		
		ILPEProduct eProduct = this.parseEProductFromExerciseProductElement(element);
		if (eProduct.notInDatabase()) {
			ILPPersistenceManager.instance().getEProductDao().create(eProduct);
		}
		exerciseProduct.setEProduct(eProduct);
		ILPPersistenceManager.instance().getEProductDao().update(eProduct);
		ILPPersistenceManager.instance().getExerciseProductDao().update(exerciseProduct);
		
		// Definitions whose type cannot be resolved are left out of this list. Example: the config
		// lists A and B, B's type identifier is unknown, and A and B are both stored; the list is
		// then [A], so B is removed by the loop below.
		List<ILPExerciseDefinition> exerciseDefinitions = this.parseExerciseDefinitions(element);
		for (ILPExerciseDefinition definition : exerciseDefinitions) {
			// New definitions are added through the foreign collection, which for an ORMLite
			// collection also inserts them with the product link set. Already stored definitions
			// are updated directly instead.
			if (definition.notInDatabase()) {	
				exerciseProduct.getExerciseDefinitions().add(definition);
			} else {
				ILPPersistenceManager.instance().getExerciseDefinitionDao().update(definition);
			}
		}
		
		/* Remove deleted Exercises */
		for (ILPExerciseDefinition d: exerciseProduct.getExerciseDefinitions()) {
			if (exerciseDefinitions.contains(d) == false) {
				try {
					exerciseProduct.getExerciseDefinitions().remove(d);
				 }catch (Exception e) {
					logger.error("Could not remove obsolete exerciseDefinition: " + d,e);
				}
			}
		}
		
		// SKU mappings and classifications are handled last, once the e-product is stored and
		// linked.
		this.parseSkuMappings(element, exerciseProduct.getEProduct());
		this.parseClassificationsFromElement(element, eProduct, "classifications/classification");
		
		return exerciseProduct;
	}
	
	/**
	 * productReference and exerciseReference are read without a default, unlike group, which
	 * becomes null, and excerpt, which becomes false. The returned product is not saved here; the
	 * caller decides between create and update.
	 */
	private ILPExerciseProduct parseExerciseProduct(GDataXMLElement element) throws SQLException {
		String productReference = element.attributeForName("productReference").stringValue();
		String exerciseReference = element.attributeForName("exerciseReference").stringValue();
		
		Integer group = element.attributeIntegerNumberForName_defaultValue("group", null);
		Boolean excerpt = element.attributeBooleanNumberForName_defaultValue("excerpt", false);
		
		ILPExerciseProduct exerciseProduct = ILPCourseManager.instance().fetchOrCreateExerciseProductByProductReference(productReference);
		exerciseProduct.setGroup(group);
		exerciseProduct.setExcerpt(excerpt);
		exerciseProduct.setExerciseReference(exerciseReference);
		
		return exerciseProduct;
	}
	
	/**
	 * Prepares the exercise product's e-product keyed by the same productReference. It sets the
	 * title from the first title CDATA, the exercise product type, and the current mandantConfig
	 * and languageCode. It returns the e-product unsaved.
	 */
	private ILPEProduct parseEProductFromExerciseProductElement(GDataXMLElement element) throws SQLException {
		
		String productReference = element.attributeForName("productReference").stringValue();
		
		String title = this.getCdataStringFromXPathNode(element, "title");
		
		ILPEProduct eProduct = ILPCourseManager.instance().fetchOrCreateEProductByProductReference(productReference);
		eProduct.setTitle(title);
		eProduct.setProductType(ILPEProduct.ProductType.PRODUCT_TYPE_EXERCISE_PRODUCT.getType());
		eProduct.setMandantConfig(mandantConfig);
		eProduct.setLanguageCode(this.languageCode);
		
		return eProduct;
		
	}
	
	/**
	 * Turns each exerciseDefinition element into a definition fetched or created by fileReference.
	 * Only definitions with a resolvable exercise type are returned, in document order.
	 */
	private List<ILPExerciseDefinition> parseExerciseDefinitions(GDataXMLElement element) { 
		
		List<GDataXMLElement> nodeList = element.nodesForXPath("exerciseDefinitions/exerciseDefinition");
		List<ILPExerciseDefinition> exercises = new ArrayList<>();
		
		// A null or empty match gives an empty list, which makes the caller drop every stored
		// definition of the product.
		if (nodeList != null && nodeList.isEmpty() == false) {
			for (GDataXMLElement exerciseElement : nodeList) {
				String fileReference = exerciseElement.attributeForName("fileReference").stringValue();
				// A missing version becomes 0 and a missing fileSize becomes null. Both values
				// overwrite what was stored.
				Integer latestVersion = exerciseElement.attributeIntegerNumberForName_defaultValue("version", 0);
				String relativeFilePath = exerciseElement.attributeForName("filePath").stringValue();
				String exerciseTypeIdentifier = exerciseElement.attributeForName("exerciseTypeDefinitionIdentifier").stringValue();
				String label = this.getCdataStringFromXPathNode(exerciseElement, "label");
				Long fileSize = exerciseElement.attributeLongNumberForName_defaultValue("fileSize", null);
				// A missing timestamp leaves the stored file date untouched, because setFileDate
				// is only called when a date was read.
				Date fileDate = exerciseElement.attributeDateForName_defaultValue("fileTimestamp", null);
				
				ILPExerciseDefinition exercise = ILPCourseManager.instance().fetchOrCreateExerciseDefinitionByFileReference(fileReference);
				exercise.setLatestVersion(latestVersion);
				exercise.setFileReference(fileReference);
				exercise.setFileSizeBytes(fileSize);
				if (fileDate != null) {
					// The Date is an instant; it is only wrapped in a UTC DateTime, so the moment
					// in time does not change.
					exercise.setFileDate(new DateTime(fileDate, DateTimeZone.UTC));
				}
				exercise.setRelativeFilePath(relativeFilePath);
				exercise.setLabel(label);
				// Reset on every parse, so a definition listed again in the config is no longer
				// marked deprecated.
				exercise.setDeprecated(false);
				ILPExerciseTypeDefinition exerciseTypeDef = ILPCourseManager.instance().fetchExerciseTypeDefinitonByIdentifier(exerciseTypeIdentifier);
				
				// The definition object was already changed above, but it is not returned. The
				// caller therefore never updates it, and a stored copy is removed from the
				// product.
				if (exerciseTypeDef == null) {
					logger.error("No exerciseTypeDefinition found for identifier: " + exerciseTypeIdentifier + ". Might not yet be published. Skipping exercises");
					continue;
				}
				exercise.setExerciseTypeDefinition(exerciseTypeDef);
				
				exercises.add(exercise);
			}
		}
		
		return exercises;
	}
	
	
	
	
	/**
	 * Builds or refreshes one asset product with the same order as the exercise variant: product
	 * row, e-product row, link and update, then asset definitions, then SKU mappings and
	 * classifications.
	 */
	private ILPAssetProduct parseAndCreateAssetProductFromElement(GDataXMLElement element) throws SQLException {
		ILPAssetProduct assetProduct = this.parseAssetProduct(element);
		
		if (assetProduct.notInDatabase()) {
			ILPPersistenceManager.instance().getAssetProductDao().create(assetProduct);
		}
		
		ILPEProduct eProduct = this.parseEProductFromAssetProductElement(element);
		
		if (eProduct.notInDatabase()) {
			ILPPersistenceManager.instance().getEProductDao().create(eProduct);
		}
		
		assetProduct.seteProduct(eProduct);
		ILPPersistenceManager.instance().getEProductDao().update(eProduct);
		ILPPersistenceManager.instance().getAssetProductDao().update(assetProduct);
		
		// Unlike exercise definitions, asset definitions are never filtered by type, so every
		// listed element comes back and none is removed for an unknown type.
		List<ILPAssetDefinition> assetDefinitions = this.parseAssetDefinitions(element);
		for (ILPAssetDefinition definition: assetDefinitions) {
			// New definitions are inserted through the collection add. Stored ones are updated
			// directly.
			if (definition.notInDatabase()) {
				assetProduct.getAssetDefinitions().add(definition);
			} else {
				ILPPersistenceManager.instance().getAssetDefinitionDao().update(definition);
			}
		}
		
		// Stored definitions absent from the parsed list are removed from the product's
		// collection. Each failure is logged and the loop continues.
		for (ILPAssetDefinition d: assetProduct.getAssetDefinitions()) {
			if (assetDefinitions.contains(d) == false) {
				try {
				assetProduct.getAssetDefinitions().remove(d);
				} catch (Exception e) {
					logger.error("Could not remove obsolete assetDefinition: " + d,e);
				}
			}
		}
		
		this.parseSkuMappings(element, assetProduct.getEProduct());
		
		this.parseClassificationsFromElement(element, eProduct, "classifications/classification");
		
		return assetProduct;
	}
	
	/**
	 * The excerpt flag defaults to false. The product is fetched or created by productReference
	 * and returned unsaved.
	 */
	private ILPAssetProduct parseAssetProduct(GDataXMLElement element) {
		String productReference = element.attributeForName("productReference").stringValue();
		String assetReference = element.attributeForName("assetReference").stringValue();
		Boolean excerpt = element.attributeBooleanNumberForName_defaultValue("excerpt", false);
		
		ILPAssetProduct assetProduct = ILPCourseManager.instance().fetchOrCreateAssetProductByProductReference(productReference);
		assetProduct.setExcerpt(excerpt);
		assetProduct.setAssetReference(assetReference);
		
		return assetProduct;
	}
	
	/**
	 * Same as the exercise e-product, but the product type is set to the asset product type.
	 */
	private ILPEProduct parseEProductFromAssetProductElement(GDataXMLElement element) throws SQLException {
		String productReference = element.attributeForName("productReference").stringValue();
		String title = this.getCdataStringFromXPathNode(element, "title");
		
		ILPEProduct eProduct = ILPCourseManager.instance().fetchOrCreateEProductByProductReference(productReference);
		eProduct.setTitle(title);
		eProduct.setProductType(ILPEProduct.ProductType.PRODUCT_TYPE_ASSET_PRODUCT.getType());
		eProduct.setMandantConfig(mandantConfig);
		eProduct.setLanguageCode(this.languageCode);
		
		return eProduct;
	}
	
	/**
	 * Reads each assetDefinition element into a definition fetched or created by fileReference. No
	 * deprecated flag and no file date are written here.
	 */
	private List<ILPAssetDefinition> parseAssetDefinitions(GDataXMLElement element) {
		List<GDataXMLElement> nodeList = element.nodesForXPath("assetDefinitions/assetDefinition");
		List<ILPAssetDefinition> assets = new ArrayList<>();
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			for (GDataXMLElement assetElement: nodeList) {
				
				String fileReference = assetElement.attributeForName("fileReference").stringValue();
				Integer latestVersion = assetElement.attributeIntegerNumberForName_defaultValue("version", 0);
				Long fileSize = assetElement.attributeLongNumberForName_defaultValue("fileSize", null);
				String relativeFilePath = assetElement.attributeForName("filePath").stringValue();
				String assetTypeIdentifier = assetElement.attributeForName("assetTypeDefinitionIdentifier").stringValue();
				String identifier = assetElement.attributeForName("identification").stringValue();
				String label = this.getCdataStringFromXPathNode(assetElement, "label");
				// The label falls back to the title. Example: with no label but title "Intro", the
				// label becomes "Intro"; with neither, it becomes null, because
				// getCdataStringFromXPathNode returns null when nothing matches.
				if (StringUtils.isEmpty(label)) {
					label = this.getCdataStringFromXPathNode(assetElement, "title");
				}
				// The media type is derived from the file name in filePath, so renaming a file's
				// extension changes the stored type.
				String mimeType = ConverterUtil.mimeTypeForFilename(assetElement.attributeForName("filePath").stringValue());
				
				
				ILPAssetDefinition asset = ILPCourseManager.instance().fetchOrCreateAssetDefinitionByFileReference(fileReference);
				asset.setFileReference(fileReference);
				asset.setLatestVersion(latestVersion);
				asset.setFileSizeBytes(fileSize);
				asset.setRelativeFilePath(relativeFilePath);
				asset.setLabel(label);
				asset.setIdentifier(identifier);
				asset.setMediaType(mimeType);
				// The asset type is set to whatever the identifier lookup returns, with no skip as
				// in the exercise and permission parsers.
				asset.setAssetTypeDefinition(ILPCourseManager.instance().fetchAssetTypeDefinitonByIdentifier(assetTypeIdentifier));
				
				assets.add(asset);
			}
		}
		
		return assets;
	}
	
	/**
	 * Permission definitions are not matched against stored ones. Stored definitions with sharing
	 * type none are deleted, and every parsed definition is added as a new row.
	 */
	private ILPPermissionProduct parseAndCreatePermissionProductFromElement(GDataXMLElement element) throws SQLException {
		
		ILPPermissionProduct permissionProduct = this.parsePermissionProduct(element);
		
		this.deleteAllPermissonDefinitionsFromProduct(permissionProduct);
		
		List<ILPPermissionDefinition> permissionDefinitions = this.parsePermissionDefinitions(element);
		// addAll on the ORMLite foreign collection inserts each new definition with the product
		// link. Stored definitions with other sharing types remain alongside them.
		permissionProduct.getPermissionsDefinitions().addAll(permissionDefinitions);
		
		return permissionProduct;
	}
	
	/**
	 * Only a new product gets the permission reference, a fresh e-product of the permission type
	 * and the product reference. An existing product keeps all three, while its title and SKU
	 * mappings are refreshed on every call.
	 */
	private ILPPermissionProduct parsePermissionProduct(GDataXMLElement element) throws SQLException {
		String productReference = element.attributeForName("productReference").stringValue();
		// Unlike the other product kinds, the title is read from an attribute, not from a CDATA
		// child.
		String title = element.attributeForName("title").stringValue();
		String permissionReference = element.attributeForName("permissionReference").stringValue();
		
		ILPPermissionProduct permissionProduct = ILPCourseManager.instance().fetchOrCreatePermissionProductByProductReference(productReference);
		if (permissionProduct.notInDatabase()) {
			permissionProduct.setPermissionReference(permissionReference);
			// The product is inserted before its e-product exists. The update at the end of this
			// method then writes the link to the e-product created just below.
			ILPPersistenceManager.instance().getPermissionProductDao().create(permissionProduct);
			
			ILPEProduct eProduct = new ILPEProduct();
			eProduct.setProductTypeEnum(ILPEProduct.ProductType.PRODUCT_TYPE_PERMISSION_PRODUCT);
			permissionProduct.setEProduct(eProduct);
			permissionProduct.setProductReference(productReference);
			ILPPersistenceManager.instance().getEProductDao().create(eProduct);
		}
		
		permissionProduct.setTitle(title);
		this.parseSkuMappings(element, permissionProduct.getEProduct());
		ILPPersistenceManager.instance().getPermissionProductDao().update(permissionProduct);
		ILPPersistenceManager.instance().getEProductDao().update(permissionProduct.getEProduct());
		
		return permissionProduct;
	}
	
	/**
	 * Makes the e-product's properties match the config by key. Stored keys that no element names
	 * are deleted. Elements sharing a key are grouped, and each group becomes one property through
	 * ILPConfigHelper.
	 */
	private void parseProperties(GDataXMLElement element, ILPEProduct eProduct) throws PersistenceException, SQLException {
		List<GDataXMLElement> propertyNodeList = element.nodesForXPath("properties/property");
		
		// Add mutliple occurring values to a list
		Map<String, List<GDataXMLElement>> propertiesMap = new HashMap<>();
		List<String> propertyKeysToDelete = new ArrayList<>();
		// The delete list starts with every stored key. Keys met in the config are taken off it in
		// the next loop.
		for (ILPProperty stored_property : eProduct.getProperties()) {
			propertyKeysToDelete.add(stored_property.getKey());
		}
		for (GDataXMLElement node : propertyNodeList) {
			// The key comes from "key", then from "property_type_definition_identifier", then "".
			// Example: an element with only property_type_definition_identifier="x" is stored
			// under key "x".
			String key = node.attributeForName_defaultValue("key", node.attributeForName_defaultValue("property_type_definition_identifier", ""));
			propertyKeysToDelete.remove(key);
			// Repeated keys are collected in document order into one list, so one property can be
			// built from several elements.
			if (propertiesMap.containsKey(key)) {
				propertiesMap.get(key).add(node);
			} else {
				List<GDataXMLElement> list = new ArrayList<>();
				list.add(node);
				propertiesMap.put(key, list);
			}
		}
		
		// delete
		if (propertyKeysToDelete.isEmpty()==false) {
			// Each leftover key is fetched again and deleted. A failure for one key is logged and
			// does not stop the others or the create/update pass below.
			for (String deletePropertyKey : propertyKeysToDelete) {
				try {
					ILPProperty deleteProperty = ILPCourseManager.instance().fetchPropertyByEProductAndPropertyKey(eProduct, deletePropertyKey);
					if (deleteProperty!=null)
						ILPPersistenceManager.instance().getPropertyDao().delete(deleteProperty);
					
				} catch (Exception e) {
					logger.error("Could not delete property of eProduct: " + eProduct + " and key: " + deletePropertyKey, e);
				}
			}
		}
		
		// update/create
		for (Map.Entry<String, List<GDataXMLElement>> entry : propertiesMap.entrySet()) {
			String key = entry.getKey();
			
			List<GDataXMLElement> propertyElements = propertiesMap.get(key);
			// The stored property, if any, is passed to the helper together with all elements for
			// this key. The helper's result decides between create and update below.
			ILPProperty property = ILPCourseManager.instance().fetchPropertyByEProductAndPropertyKey(eProduct, key);
			
			property = ILPConfigHelper.updateProperty_elements(property, propertyElements);
			
			// A new property gets its e-product and key only here, then it is inserted and the
			// update is skipped.
			if (property.notInDatabase()) {
				property.setEProduct(eProduct);
				property.setKey(key);
				ILPPersistenceManager.instance().getPropertyDao().create(property);
				continue;
			}
			ILPPersistenceManager.instance().getPropertyDao().update(property);
		}
	}
	
	/**
	 * Package-visible so other parsers can reuse it. Each mapping is keyed by e-product, order
	 * system and external SKU. Mappings whose order system identifier cannot be resolved are
	 * logged and skipped.
	 */
	void parseSkuMappings(GDataXMLElement element, ILPEProduct eProduct) throws SQLException {
		List<GDataXMLElement> skuMappingElements = element.nodesForXPath("skuMappings/skuMapping");
		// A null match list means nothing is done. Stored mappings not named in the config are
		// never removed here.
		if (skuMappingElements != null) {
			for (GDataXMLElement skuMappingElement : skuMappingElements) {
			
				ILPBaseTypes.TargetType targetType = ILPBaseTypes.targetTypeForName(skuMappingElement.attributeForName_defaultValue("target", null));
				String orderSystemIdentifier = skuMappingElement.attributeForName_defaultValue("orderSystemIdentifier", null);
				String externalSku = skuMappingElement.attributeForName_defaultValue("externalSku", null);
				String vendorUrl = skuMappingElement.attributeForName_defaultValue("vendorUrl", null);
				
				ILPOrderSystem orderSystem = ILPCourseManager.instance().fetchOrderSystemByIdentifier(orderSystemIdentifier);
				if (orderSystem == null) {
					logger.error("No OrderSystem with identifier: " + orderSystemIdentifier + " found! Not able to create the SKU Mapping.");
					continue;
				}
				
				ILPSkuMapping skuMapping = ILPCourseManager.instance().fetchSkuMappingByEProduct_orderSystem_externalSKu(eProduct, orderSystem, externalSku);
				// A new mapping takes every value from the element, including the target type and
				// vendor URL.
				if (skuMapping == null) {
					skuMapping = new ILPSkuMapping();
					skuMapping.setTargetType(targetType);
					skuMapping.setExternalSku(externalSku);
					skuMapping.setUrl(vendorUrl);
					skuMapping.setOrderSystem(orderSystem);
					skuMapping.setEProduct(eProduct);
				} else if (targetType.isMoreSpecificOrEqual(skuMapping.getTargetType())) {
					skuMapping.setExternalSku(externalSku);
					skuMapping.setUrl(vendorUrl);
					skuMapping.setTargetType(targetType);
				}
				
				// Either insert or update is called for every mapping reached here, whether or not
				// anything changed.
				if (skuMapping.notInDatabase()) {
					ILPPersistenceManager.instance().getSkuMappingDao().create(skuMapping);
				} else {
					ILPPersistenceManager.instance().getSkuMappingDao().update(skuMapping);
				}
			}
		}
	}
	
	/**
	 * Despite the name, only definitions with sharing type none are deleted, through the DAO. A
	 * null or empty collection returns at once.
	 */
	private void deleteAllPermissonDefinitionsFromProduct(ILPPermissionProduct product) throws SQLException {
		ForeignCollection<ILPPermissionDefinition> pDefs = product.getPermissionsDefinitions();
		if (pDefs == null || pDefs.isEmpty() == true) {
			return;
		}
		for (ILPPermissionDefinition pd: pDefs) {
			if (pd.getSharingTypeEnum() == SharingModel.SharingType.SHARING_TYPE_NONE) {
				ILPPersistenceManager.instance().getPermissionDefinitionDao().delete(pd);
			}
		}
		return;
	}
	
	/**
	 * Always builds new definition objects, never looks up stored ones. The scope value defaults
	 * to "" and a missing type identifier to null.
	 */
	private List<ILPPermissionDefinition> parsePermissionDefinitions(GDataXMLElement element) {
		
		List<GDataXMLElement> nodeList = element.nodesForXPath("permissionDefinitions/permissionDefinition");
		List<ILPPermissionDefinition> permissions = new ArrayList<>();
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			for (GDataXMLElement pElement : nodeList) {
				// Create new permission object
				ILPPermissionDefinition permission = new ILPPermissionDefinition();
				
				// Read values from element
				String permissionValue = pElement.attributeForName("permissionValue").stringValue();
				String permissionScopeValue = pElement.attributeForName_defaultValue("scopeValue", "");
				String permissionTypeDefIdentifier = pElement.attributeForName_defaultValue("permissionTypeDefinitionIdentifier", null);
				
				// Set permission values
				permission.setPermissionValue(permissionValue);
				permission.setPermissionScopeValue(permissionScopeValue);
				
				ILPPermissionTypeDefinition permissionTypeDef = ILPCourseManager.instance().fetchPermissionTypeDefinitonByIdentifier(permissionTypeDefIdentifier);
				// A definition whose type cannot be resolved is logged and skipped, so it is
				// neither returned nor stored.
				if (permissionTypeDef == null) {
					logger.error("No permissionTypeDefinition found for: " + permissionTypeDefIdentifier 
							+ ". Ignoring permissionDefinition: " + pElement);
					continue;
				}
				
				permission.setPermissionTypeDefinition(permissionTypeDef);
				
				permissions.add(permission);
			}
		}
		return permissions;
	}
	
	/**
	 * Builds or refreshes one issue product, stores it and its e-product, then parses its topic,
	 * exercise and asset products, properties, SKU mappings and classifications, all attached to
	 * this issue.
	 */
	private ILPIssueProduct parseAndCreateIssueProductFromElement(GDataXMLElement element) throws SQLException {
		
		ILPIssueProduct issueProduct = this.parseIssueProduct(element);
		if (issueProduct.notInDatabase()) {
			ILPPersistenceManager.instance().getIssueProductDao().create(issueProduct);
		}
		
		ILPEProduct eProduct = this.parseEProductFromIssueProductElement(element);
		if (eProduct.notInDatabase()) {
			ILPPersistenceManager.instance().getEProductDao().create(eProduct);
		}
		issueProduct.setEProduct(eProduct);
		ILPPersistenceManager.instance().getIssueProductDao().update(issueProduct);
		ILPPersistenceManager.instance().getEProductDao().update(eProduct);
		
		// Child paths are relative to the issueProduct element, so each issue owns only the
		// children nested under it.
		this.parseAndCreateTopicProductsFromElement(element, issueProduct, "topicProducts/topicProduct");
		this.parseAndCreateExerciseProductFromElement(element, issueProduct, "exerciseProducts/exerciseProduct");
		this.parseAndCreateAssetProductsFromElement(element, issueProduct, "assetProducts/assetProduct");
		
		// Only PersistenceException from property parsing is caught here. A SQLException still
		// propagates to the caller, which is handleDocument's catch during a course config parse.
		try {
			this.parseProperties(element, issueProduct.getEProduct());
		} catch (PersistenceException e) {
			logger.error("Could not parse properties, reason: ", e);
		}
		this.parseSkuMappings(element, issueProduct.getEProduct());
		
		this.parseClassificationsFromElement(element, eProduct, "classifications/classification");
		
		return issueProduct;
	}
	
	/**
	 * Reads the issue attributes and copies them onto the product fetched or created by
	 * productReference, which is returned unsaved.
	 */
	private ILPIssueProduct parseIssueProduct(GDataXMLElement element) {
		String issueIdentifier = element.attributeForName("issueId").stringValue();
		String issueReference = element.attributeForName("issueReference").stringValue();
		String productReference = element.attributeForName("productReference").stringValue();
		
		// Shared false default for both defaultIssue and excerpt, while active defaults to true
		// and edition to 0.
		Boolean defaultExcerpt = false;
		
		Boolean	defaultIssue = element.attributeBooleanNumberForName_defaultValue("defaultIssue", defaultExcerpt);
		// Both spellings are accepted. Example: an element with only print_code="A1" gives "A1";
		// with both attributes, printCode wins. publishDate and publish_date behave the same way.
		String printCode = element.attributeForName_defaultValue("printCode", element.attributeForName_defaultValue("print_code", null));
		Date publishDate = element.attributeDateForName_defaultValue("publishDate", element.attributeDateForName_defaultValue("publish_date", null));
		Integer edition = element.attributeIntegerNumberForName_defaultValue("edition", 0);
		Boolean excerpt = element.attributeBooleanNumberForName_defaultValue("excerpt", defaultExcerpt);
		Boolean	active = element.attributeBooleanNumberForName_defaultValue("active", true);
		
		ILPIssueProduct issueProduct = ILPCourseManager.instance().fetchOrCreateIssueProductByProductReference(productReference);
		issueProduct.setIssueIdentifier(issueIdentifier);
		issueProduct.setIssueReference(issueReference);
		issueProduct.setDefaultIssue(defaultIssue);
		issueProduct.setPrintCode(printCode);
		// The authors come from the first author CDATA and become null when there is none.
		issueProduct.setAuthors(getCdataStringFromXPathNode(element, "author"));
		issueProduct.setExcerpt(excerpt);
		issueProduct.setActive(active);
		// A missing publish date leaves the stored one unchanged.
		if (publishDate != null) {
			issueProduct.setPublishDate(new DateTime(publishDate, DateTimeZone.UTC));
		}
		issueProduct.setEdition(edition);
		
		return issueProduct;
	}
	
	/**
	 * Like the other e-product builders, and the only one that also sets availableForFree, which
	 * defaults to false.
	 */
	private ILPEProduct parseEProductFromIssueProductElement(GDataXMLElement element) throws SQLException {
		String productReference = element.attributeForName("productReference").stringValue();
		boolean isAvailableForFree = element.attributeBooleanNumberForName_defaultValue("availableForFree", false);
		String title = getCdataStringFromXPathNode(element, "title");
		
		ILPEProduct eProduct = ILPCourseManager.instance().fetchOrCreateEProductByProductReference(productReference);
		eProduct.setAvailableForFree(isAvailableForFree);
		eProduct.setTitle(title);
		eProduct.setProductType(ILPEProduct.ProductType.PRODUCT_TYPE_ISSUE_PRODUCT.getType());
		eProduct.setMandantConfig(mandantConfig);
		eProduct.setLanguageCode(this.languageCode);
		
		return eProduct;
	}
	
	/**
	 * Builds or refreshes one topic product with the same create, link, update and definition sync
	 * order as the exercise and asset products.
	 */
	private ILPTopicProduct parseAndCreateTopicProductFromElement(GDataXMLElement element) throws SQLException {
		ILPTopicProduct topicProduct = this.parseTopicProduct(element);
		if (topicProduct.notInDatabase()) {
			ILPPersistenceManager.instance().getTopicProductDao().create(topicProduct);
		}
		
		ILPEProduct eProduct = this.parseEProductFromTopicProductElement(element);
		if (eProduct.notInDatabase()) {
			ILPPersistenceManager.instance().getEProductDao().create(eProduct);
		}
		topicProduct.setEProduct(eProduct);
		ILPPersistenceManager.instance().getTopicProductDao().update(topicProduct);
		ILPPersistenceManager.instance().getEProductDao().update(eProduct);
		
		// Topic definitions are never filtered by type, so every listed element is kept. New ones
		// are inserted through the collection add and stored ones are updated.
		List<ILPTopicDefinition> topicDefinitions = this.parseTopicDefinitions(element);
		for (ILPTopicDefinition definition : topicDefinitions) {
			if (definition.notInDatabase()) {
				topicProduct.getTopicDefinitions().add(definition);
			} else {
				ILPPersistenceManager.instance().getTopicDefinitionDao().update(definition);
			}
		}
		
		// Stored topic definitions missing from the parsed list are removed. Each failure is
		// logged and the loop goes on.
		for (ILPTopicDefinition d: topicProduct.getTopicDefinitions()) {
			if (topicDefinitions.contains(d) == false) {
				try {
					topicProduct.getTopicDefinitions().remove(d);
				} catch (Exception e) {
					logger.error("Could not remove obsolete topicDefinition: " + d,e);
				}
			}
		}
		
		this.parseSkuMappings(element, topicProduct.getEProduct());
		this.parseClassificationsFromElement(element, eProduct, "classifications/classification");
		
		return topicProduct;
	}
	
	/**
	 * The topic reference and the excerpt flag, which defaults to false, are copied onto the
	 * product fetched or created by productReference.
	 */
	private ILPTopicProduct parseTopicProduct(GDataXMLElement element) {
		String productReference = element.attributeForName("productReference").stringValue();
		String topicReference = element.attributeForName("topicReference").stringValue();
		Boolean excerpt = element.attributeBooleanNumberForName_defaultValue("excerpt", false);
		
		ILPTopicProduct topicProduct = ILPCourseManager.instance().fetchorCreateTopicProductByProductReference(productReference);
		topicProduct.setTopicReference(topicReference);
		topicProduct.setExcerpt(excerpt);
		
		return topicProduct;
	}
	
	/**
	 * Same as the other e-product builders, with the topic product type.
	 */
	private ILPEProduct parseEProductFromTopicProductElement(GDataXMLElement element) throws SQLException {
		String productReference = element.attributeForName("productReference").stringValue();
		
		String title = this.getCdataStringFromXPathNode(element, "title");
		
		ILPEProduct eProduct = ILPCourseManager.instance().fetchOrCreateEProductByProductReference(productReference);
		eProduct.setTitle(title);
		eProduct.setProductType(ILPEProduct.ProductType.PRODUCT_TYPE_TOPIC_PRODUCT.getType());
		eProduct.setMandantConfig(mandantConfig);
		eProduct.setLanguageCode(this.languageCode);
		
		return eProduct;
	}
	
	/**
	 * Each topicDefinition element gives a definition fetched or created by fileReference. It has
	 * no label, gets its deprecated flag cleared, and keeps its stored file date when no timestamp
	 * is given.
	 */
	private List<ILPTopicDefinition> parseTopicDefinitions(GDataXMLElement element) {
		
		List<GDataXMLElement> nodeList = element.nodesForXPath("topicDefinitions/topicDefinition");
		List<ILPTopicDefinition> topics = new ArrayList<>();
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			for(GDataXMLElement tElement : nodeList) {
				String fileReference = tElement.attributeForName("fileReference").stringValue();
				Integer latestVersion = tElement.attributeIntegerNumberForName_defaultValue("version", 0);
				String relativeFilePath = tElement.attributeForName("filePath").stringValue();
				Long fileSize = tElement.attributeLongNumberForName_defaultValue("fileSize", null);
				Date fileDate = tElement.attributeDateForName_defaultValue("fileTimestamp", null);
				String topicTypeDefIdentifier = tElement.attributeForName("topicTypeDefinitionIdentifier").stringValue();
				
				ILPTopicDefinition topic = ILPCourseManager.instance().fetchOrCreateTopicDefinitionByFileReference(fileReference);
				topic.setFileReference(fileReference);
				topic.setLatestVersion(latestVersion);
				topic.setFileSizeBytes(fileSize);
				if (fileDate != null) {
					topic.setFileDate(new DateTime(fileDate, DateTimeZone.UTC));
				}
				topic.setRelativeFilePath(relativeFilePath);
				
				topic.setDeprecated(false);
				
				// The topic type is set to whatever the lookup returns, and the definition is
				// returned whatever that result is.
				topic.setTopicTypeDefinition(ILPCourseManager.instance().fetchTopicTypeDefinitonByIdentifier(topicTypeDefIdentifier));
				topics.add(topic);
			}
		}
		
		return topics;
		
	}
	
	/**
	 * Returns the text of the first node matching the path, or null when nothing matches. Titles,
	 * labels, subtitles and authors all rely on this null for a missing child.
	 */
	private String getCdataStringFromXPathNode(GDataXMLElement baseElement, String xPath) {
		List<GDataXMLElement> nodes = baseElement.nodesForXPath(xPath);
		if (nodes != null && nodes.isEmpty() == false) {
			GDataXMLElement node = nodes.get(0);
			return node.retrieveTextOfElement();
		}
		return null;
	}
	
	//------------------------ General Element parsers ----------------------------------
	
	private void parseAndCreateAssetProductsFromElement(GDataXMLElement element, ILPCourseProduct courseProduct, 
			ILPIssueProduct issueProduct, String xPathString) throws SQLException {
		// Each matched element becomes an asset product. It is linked to the issue product when
		// one is given, otherwise to the course product. The issue is checked first here, while
		// the exercise variant checks the course first.
		List<GDataXMLElement> nodeList = element.nodesForXPath(xPathString);
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			for (GDataXMLElement assetProductElement : nodeList) {
				ILPAssetProduct assetProduct = this.parseAndCreateAssetProductFromElement(assetProductElement);
				if (issueProduct != null) {
					assetProduct.setIssueProduct(issueProduct);
				} else if (courseProduct != null) {
					assetProduct.setCourseProduct(courseProduct);
				}
				// This update is what persists the parent link set just above.
				ILPPersistenceManager.instance().getAssetProductDao().update(assetProduct);
			}
		}
	}
	
	/**
	 * Builds every exercise product matching the path and links it to the course product when
	 * given, otherwise to the issue product, then saves the link.
	 */
	private void parseAndCreateExerciseProductElement(GDataXMLElement element, ILPCourseProduct courseProduct, 
			ILPIssueProduct issueProduct, String xPathString) throws SQLException {
		List<GDataXMLElement> nodeList = element.nodesForXPath(xPathString);
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			
			for (GDataXMLElement exerciseProductElement : nodeList) {
				
				ILPExerciseProduct exerciseProduct = this.parseAndCreateExerciseProductElement(exerciseProductElement);
				
				if (courseProduct != null) {
					exerciseProduct.setCourseProduct(courseProduct);
				} else if (issueProduct != null) {
					exerciseProduct.setIssueProduct(issueProduct);
				}
				ILPPersistenceManager.instance().getExerciseProductDao().update(exerciseProduct);
			}
		}
	}
	
	/**
	 * Each element is handled in its own try, so one failing permission product is logged without
	 * stopping the rest. The environment config takes precedence over the mandant config when both
	 * are given.
	 */
	private void parseAndCreatePermissionProductsFromElement(GDataXMLElement element, ILPEnvironmentConfig eConfig, 
			ILPMandantConfig mConfig, String xPathString) throws SQLException {
		List<GDataXMLElement> nodeList = element.nodesForXPath(xPathString);
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			for (GDataXMLElement permissionProductElement : nodeList) {
				try {
					ILPPermissionProduct permissionProduct = this.parseAndCreatePermissionProductFromElement(permissionProductElement);
					if (eConfig != null) {
						permissionProduct.setEnvironmentConfig(eConfig);
					} else if (mConfig != null) {
						permissionProduct.setMandantConfig(mConfig);
					}
					ILPPersistenceManager.instance().getPermissionProductDao().update(permissionProduct);
				}catch (Exception e) {
					logger.error("Could not create/update permissionProduct with element: " + permissionProductElement,e);
				}
			}
		}
	}
	
	/**
	 * Exactly one owner is expected, checked in the order environment, mandant, course product.
	 * The owner is assigned only to new definitions, so existing rows keep the owner they already
	 * have.
	 */
	private void parseAndCreateDestinationDefinitionsFromElement(GDataXMLElement element, 
			ILPEnvironment environment, ILPMandant mandant, ILPCourseProduct product, String xpathString) {
		
		List<GDataXMLElement> nodeList = element.nodesForXPath(xpathString);
		List<String> keepDestinationDefinitions = new ArrayList<>();
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			
			for (GDataXMLElement destinationDefinitionElement: nodeList) {
				
				try {
					// Create new DestinationDefinition
					ILPDestinationDefinition destinationDefinition = this.parseDestinationDefinition(destinationDefinitionElement);
					// The owner branch only runs for new rows. An existing definition is saved
					// even when no owner was passed.
					if (destinationDefinition.notInDatabase()) {
						
						// Add destinationDefinition to environment and persist it
						if (environment != null) {
							destinationDefinition.setEnvironment(environment);
						} else if (mandant != null) {
							destinationDefinition.setMandant(mandant);
						} else if (product != null) {
							destinationDefinition.setCourseProduct(product);
						} else {
							// Only a new definition without any owner is skipped. Its identifier
							// is then not added to the keep list.
							logger.error("Could not persist destinationDefinition. either enviroment, mandant or courseProduct need to be defined");
							continue;
						}
					}
					
					// ORMLite's createOrUpdate inserts or updates by id, and the id is the
					// element's identifier attribute.
					ILPPersistenceManager.instance().getDestinationDefDao().createOrUpdate(destinationDefinition);
					// The id is recorded only after a successful save. Ids of failed or skipped
					// elements are therefore absent from the keep list passed on below.
					keepDestinationDefinitions.add(destinationDefinition.getId());
					
				} catch (Exception e) {
					logger.error("Could not parse destinationDefinition Element from environment config. element: " + destinationDefinitionElement,e);
				}
			}
		}
		
		// Delete all Destination definitions that are not in the config file anymore
		deleteUnusedDestinationDefinitions(keepDestinationDefinitions, environment, mandant, product);
	}
	
	/**
	 * Dispatches to the course manager for the owner, with the same precedence as above. Without
	 * any owner, nothing is deleted and the count stays 0.
	 */
	private void deleteUnusedDestinationDefinitions(List<String> keepIdentifiers, ILPEnvironment environment, 
			ILPMandant mandant, ILPCourseProduct product) {
		
		int deletedCount = 0;
		if (environment != null) {
			deletedCount = ILPCourseManager.instance().deleteUnusedDestinationDefinitionsForEnvironment(keepIdentifiers, environment);
		} else if (mandant != null) {
			deletedCount = ILPCourseManager.instance().deleteUnusedDestinationDefinitionsForMandant(keepIdentifiers, mandant);
		} else if (product != null) {
			deletedCount = ILPCourseManager.instance().deleteUnusedDestinationDefinitionsForCourseProduct(keepIdentifiers, product);
		}
		
		// The count is logged at info level only when something was deleted.
		if (deletedCount > 0) {
			logger.info("Deleted " + deletedCount + " unused destinationDefinitions");
		}
	}
	
	/**
	 * Reads a destinationDefinition element into the stored definition with the same identifier,
	 * or into a new one. Every field is overwritten, so a missing attribute clears the stored
	 * value to null.
	 */
	private ILPDestinationDefinition parseDestinationDefinition(GDataXMLElement element) {
		
		/* Read values from destinationDefinition element */
		String identifier = element.attributeForName_defaultValue("identifier", null);
		Integer initialPollingInterval = element.attributeIntForName_defaultValue("initialPollingInterval", null);
		Integer minimumPollingInterval = element.attributeIntForName_defaultValue("minPollingInterval", null);
		Integer maximumPollingInterval = element.attributeIntForName_defaultValue("maxPollingInterval", null);
		String permissionName = element.attributeForName_defaultValue("permission", null);
		// Each enum field starts at its undefined value and is resolved by name only when the
		// attribute is present and non-empty. The same pattern is used for the join policy,
		// destination type and content type.
		ILPDestinationDefinition.ILPDestinationPermission permission = ILPDestinationDefinition.ILPDestinationPermission.PERMISSION_UNDEFINED;
		if (permissionName != null && permissionName.isEmpty() == false) {
			permission = ILPDestinationDefinition.ILPDestinationPermission.getByName(permissionName);
		}
		String joinPolicyName = element.attributeForName_defaultValue("joinPolicy", null);
		ILPDestination.ILPDestinationJoinPolicy joinPolicy = ILPDestination.ILPDestinationJoinPolicy.JOIN_POLICY_UNDEFINED;
		if (joinPolicyName != null && joinPolicyName.isEmpty() == false) {
			joinPolicy = ILPDestination.ILPDestinationJoinPolicy.getByName(joinPolicyName);
		}
		String destinationTypeName = element.attributeForName_defaultValue("destinationType", null);
		ILPDestination.ILPDestinationType destinationType = ILPDestination.ILPDestinationType.DESTINATION_TYPE_UNDEFINED;
		if (destinationTypeName != null && destinationTypeName.isEmpty() == false) {
			destinationType = ILPDestination.ILPDestinationType.getByName(destinationTypeName);
		}
		String selector = element.attributeForName_defaultValue("selector", null);
		Boolean consumeMessages = element.attributeBooleanNumberForName_defaultValue("consumeMessages", null);
		String contentTypeName = element.attributeForName_defaultValue("contentType", null);
		ILPMessageContentType contentType = ILPMessageContentType.CONTENT_TYPE_UNDEFINED;
		if (contentTypeName != null && contentTypeName.isEmpty() == false) {
			contentType = ILPMessageContentType.getByName(contentTypeName);
		}
		Integer sleepInterval = element.attributeIntForName_defaultValue("sleepInterval", null);
		String destTitle = element.attributeForName_defaultValue("destTitle", null);
		String destDescription = element.attributeForName_defaultValue("destDescription", null);
		String destOwner = element.attributeForName_defaultValue("destOwner", null);
		String destUuid = element.attributeForName_defaultValue("destUuid", null);
		String destName = element.attributeForName_defaultValue("destName", null);
		String destAlias = element.attributeForName_defaultValue("destAlias", null);
		String destDomain = element.attributeForName_defaultValue("destDomain", null);
		Integer destSendInterval = element.attributeIntForName_defaultValue("destSendInterval", null);
		Integer destReceiveInterval = element.attributeIntForName_defaultValue("destReceiveInterval", null);
		Boolean ownDestination = element.attributeBooleanNumberForName_defaultValue("ownDestination", null);
		
		/* Create the destinationDefinition object */
		ILPDestinationDefinition destinationDefinition = ILPCourseManager.instance().fetchDestinationDefinitionWithIdentifier(identifier);
		if (destinationDefinition == null) {
			destinationDefinition = new ILPDestinationDefinition();
		}
			
		/* Update values from element */
		destinationDefinition.setId(identifier);
		destinationDefinition.setIniPollingIntervalSec(initialPollingInterval);
		destinationDefinition.setMinPollingIntervalSec(minimumPollingInterval);
		destinationDefinition.setMaxPollingIntervalSec(maximumPollingInterval);
		destinationDefinition.setPermission(permission);
		destinationDefinition.setJoinPolicy(joinPolicy);
		destinationDefinition.setDestinationType(destinationType);
		destinationDefinition.setSelector(selector);
		destinationDefinition.setConsumeMessages(consumeMessages);
		destinationDefinition.setMessageContentType(contentType);
		destinationDefinition.setSleepIntervalSec(sleepInterval);
		destinationDefinition.setDestinationTitle(destTitle);
		destinationDefinition.setDestinationDescription(destDescription);
		destinationDefinition.setDestinationOwner(destOwner);
		destinationDefinition.setDestinationUid(destUuid);
		destinationDefinition.setDestinationName(destName);
		destinationDefinition.setDestinationAlias(destAlias);
		destinationDefinition.setDestinationDomain(destDomain);
		destinationDefinition.setDestinationSendIntervalSec(destSendInterval);
		destinationDefinition.setDestinationReceiveIntervalSec(destReceiveInterval);
		
		/* Update data from destinationDefinition status */
		
		if (ownDestination != null) {
			if (ownDestination) {
				destinationDefinition.setStatus(ILPDestinationDefinition.ILPDestinationDefinitionStatus.DESTINATION_DEFINITION_STATUS_CREATE_WAITING);
			} else {
				destinationDefinition.setStatus(ILPDestinationDefinition.ILPDestinationDefinitionStatus.DESTINATION_DEFINITION_STATUS_JOIN_WAITING);
			}
		}
		
		return destinationDefinition;
	}
	
	/**
	 * Saves the listed definitions for an environment and deletes its unlisted ones.
	 */
	public void parseAndCreateDestinationDefinitionsFromElement(GDataXMLElement element, ILPEnvironment environment, String xpathString) throws SQLException {
		parseAndCreateDestinationDefinitionsFromElement(element, environment, null, null, xpathString);
	}
	
	/**
	 * Saves the listed definitions for a mandant and deletes its unlisted ones.
	 */
	public void parseAndCreateDestinationDefinitionsFromElement(GDataXMLElement element, ILPMandant mandant, String xpathString) throws SQLException {
		parseAndCreateDestinationDefinitionsFromElement(element, null, mandant, null, xpathString);
	}
	
	/**
	 * Saves the listed definitions for a course product and deletes its unlisted ones.
	 * handleDocument uses this overload.
	 */
	public void parseAndCreateDestinationDefinitionsFromElement(GDataXMLElement element, ILPCourseProduct product, String xpathString) throws SQLException {
		parseAndCreateDestinationDefinitionsFromElement(element, null, null, product, xpathString);
	}
	
	//----------------- specific parsers -----------------------------------------------
	
	
	public void parseAndCreatePermissionProductsFromElement(GDataXMLElement element, 
			ILPEnvironmentConfig eConfig, String xPathString) throws SQLException {
		// Links each parsed permission product to an environment config.
		parseAndCreatePermissionProductsFromElement(element, eConfig, null, xPathString);
	}
	
	public void parseAndCreatePermissionProductsFromElement(GDataXMLElement element,
			ILPMandantConfig mConfig, String xPathString) throws SQLException {
		// Links each parsed permission product to a mandant config.
		parseAndCreatePermissionProductsFromElement(element, null, mConfig, xPathString);
	}
	
	/**
	 * Links the parsed exercise products to the course product.
	 */
	public void parseAndCreateExerciseProductElement(GDataXMLElement element, ILPCourseProduct courseProduct, String xPath) throws SQLException {
		this.parseAndCreateExerciseProductElement(element, courseProduct, null, xPath);
	}
	
	/**
	 * Links the parsed exercise products to the issue product.
	 */
	public void parseAndCreateExerciseProductFromElement(GDataXMLElement element, ILPIssueProduct issueProduct, String xPath) throws SQLException {
		this.parseAndCreateExerciseProductElement(element, null, issueProduct, xPath);
	}
	
	/**
	 * Links the parsed asset products to the course product.
	 */
	public void parseAndCreateAssetProductsFromElement(GDataXMLElement element, ILPCourseProduct courseProduct, String xPath) throws SQLException {
		this.parseAndCreateAssetProductsFromElement(element, courseProduct, null, xPath);
	}
	
	/**
	 * Links the parsed asset products to the issue product.
	 */
	public void parseAndCreateAssetProductsFromElement(GDataXMLElement element, ILPIssueProduct issueProduct, String xPath) throws SQLException {
		this.parseAndCreateAssetProductsFromElement(element, null, issueProduct, xPath);
	}
	
	/**
	 * Parses every issue product under the path, links it to the course product and pairs it with
	 * an issue definition. It then removes stored issue products that the config no longer lists.
	 * A SQLException while parsing an issue product escapes to the caller, before the removal step
	 * runs.
	 */
	public void parseAndCreateIssueProductsFromElement(GDataXMLElement baseElement, ILPCourseProduct courseProduct, String xPath, CourseConfigParserScope scope) throws SQLException {
		List<GDataXMLElement> nodeList = baseElement.nodesForXPath(xPath);
		List<ILPIssueProduct> keepIssueProducts = new ArrayList<>();
		int counter = 0;
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			for (GDataXMLElement issueProductElement : nodeList) {
				ILPIssueProduct issueProduct = this.parseAndCreateIssueProductFromElement(issueProductElement);
				// The product is kept before its issue definition is handled, so a failure below
				// does not make the removal step delete it.
				keepIssueProducts.add(issueProduct);
				issueProduct.setCourseProduct(courseProduct);
				
				try {
					ILPIssueDef issue = ILPCourseManager.instance().fetchOrCreateIssueWithId_issueReference_courseId_courseReference(
							issueProduct.getIssueIdentifier(), issueProduct.getIssueReference(), courseProduct);
					issueProduct.setIssue(issue);
					issue.setIssueProduct(issueProduct);
					// The order follows document order from 0 and is only consumed after the issue
					// lookup succeeds. Example: with elements A, B and C, where B's lookup fails,
					// A gets 0 and C gets 1.
					issue.setOrder(counter++);
					// The issue definition takes its title and default flag from the issue product
					// just parsed.
					issue.setTitle(issueProduct.getTitle());
					issue.setDefaultIssue(issueProduct.getDefaultIssue());
					ILPPersistenceManager.instance().getIssueDefDao().update(issue);
				} catch (PersistenceException e) {
					logger.error("PersistenceException while fetchOrCreating issue of product: "+issueProduct,e);
				}
				
				ILPPersistenceManager.instance().getIssueProductDao().update(issueProduct);
			}
		}
		
		/* Remove issueProducts that are no longer contained in the config */
		try {
			if (courseProduct.getCourse()!=null) {
				// The course's issue collection is reloaded so it reflects the rows written above
				// before the removal check.
				courseProduct.getCourse().refreshIssuesCollection();
			}
			
			if (scope == CourseConfigParserScope.COURSE_CONFIG_PARSER_SCOPE_COURSE_CONFIG || courseProduct.isIssueBased()) {
				ForeignCollection<ILPIssueProduct> issueProducts = courseProduct.getIssueProducts();
				if (issueProducts != null) {
					// The ORMLite closeable iterator holds an open result set, so it is closed in
					// the finally block even when the loop throws.
					CloseableIterator<ILPIssueProduct> iterator = issueProducts.closeableIterator();
					try {
						while (iterator.hasNext()) {
							ILPIssueProduct issueProduct = iterator.next();
							if (keepIssueProducts.contains(issueProduct) == false) {
								
								// Uninstall issueProduct
								ILPSynchronizer.instance().synchronizeIssue(issueProduct.getIssue(), true, false);
								ILPInstallationManager manager = new ILPInstallationManager();
								manager.uninstallIssueProducts(Arrays.asList(issueProduct), false, false, new ILPDummyProgressIndicator());
								logger.info("CourseConfig does not contain issueProduct: "+issueProduct);
								// Finally delete Issue Product
								ILPPersistenceManager.instance().getIssueProductDao().delete(issueProduct);
							}
						}
					} finally {
						iterator.closeQuietly();
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not check for deleted issueProducts: ", e);
		}
	}
	
	/**
	 * Every matched element becomes a topic product linked to the given issue product. Exceptions
	 * propagate to the caller.
	 */
	public void parseAndCreateTopicProductsFromElement(GDataXMLElement element, ILPIssueProduct issueProduct, String xPath) throws SQLException {
		List<GDataXMLElement> nodeList = element.nodesForXPath(xPath);
		
		if (nodeList != null && nodeList.isEmpty() == false) {
			for (GDataXMLElement topicProductElement: nodeList) {
				ILPTopicProduct topicProduct = this.parseAndCreateTopicProductFromElement(topicProductElement);
				
				topicProduct.setIssueProduct(issueProduct);
				ILPPersistenceManager.instance().getTopicProductDao().update(topicProduct);
			}
		}
	}
	
	/**
	 * Syncs the classifications named in the config onto the e-product. Classifications the config
	 * does not mention are left untouched. An element with delete set removes a matching
	 * classification, and each failing element is logged and skipped.
	 */
	public void parseClassificationsFromElement(GDataXMLElement element, ILPEProduct eProduct, String xPath) {
		List<GDataXMLElement> nodeList = element.nodesForXPath(xPath);
		for (GDataXMLElement n : nodeList) {
			try {
				//Read values
				ILPClassification.ClassificationType classificationType = ILPClassification.ClassificationType.get(n.attributeIntForName_defaultValue("type", 0));
				String name = n.attributeForName_defaultValue("name", null);
				boolean delete = n.attributeBooleanNumberForName_defaultValue("delete", false);
				
				ILPClassification classification = eProduct.classificationForType_name(classificationType, name);
				
				if (classification != null) {
					//Fix classification which was previously stored without a mandantId
					if (StringUtils.isBlank(classification.getMandantId())) {
						classification.setMandantId(eProduct.getMandantId());
						ILPPersistenceManager.instance().getClassificationDao().update(classification);
					}
					//Fix classification which was previously stored without a language code by using the language code of the product
					if (StringUtils.isBlank(classification.getLanguageCode())) {
						classification.setLanguageCode(eProduct.getLanguageCode());
						ILPPersistenceManager.instance().getClassificationDao().update(classification);
					}
					if (delete) {
						// Classification is deleted
						eProduct.removeClassificationsObject(classification);
						ILPPersistenceManager.instance().getEProductDao().update(eProduct);
					}
					// A classification already on the e-product is never added again.
					continue;
				}
				
				// A delete request for a classification the e-product does not have does nothing.
				// Otherwise an existing classification with the same type, name and mandant is
				// reused.
				if (classification == null && delete == false) {
					// Classification does not exist on any eProduct. Is there one for the same mandant?
					classification = ILPCourseManager.instance().fetchClassificationOfType_name_mandantId(classificationType, name, eProduct.getMandantId());
				}
				
				if (classification == null && delete == false) {
					// No classification for this mandant
					ILPClassification newClassification = new ILPClassification();
					newClassification.setClassificationType(classificationType);
					newClassification.setName(name);
					newClassification.setMandantId(eProduct.getMandantId());
					newClassification.setLanguageCode(eProduct.getLanguageCode());
					// A new classification is inserted before it is attached, so the e-product
					// references a stored row.
					ILPPersistenceManager.instance().getClassificationDao().create(newClassification);
					
					eProduct.addClassificationObject(newClassification);
				} else if (classification != null && delete == false) {
					eProduct.addClassificationObject(classification);
				}
			} catch (Exception e) {
				// Only the element is logged here, not the exception itself.
				logger.error("Could not add classification to courseProduct: " + n);
			}
		}
	}
}
