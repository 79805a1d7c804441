package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPInstallationManager;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPEProduct.TABLE_NAME)
public class ILPEProduct extends AbstractCoreDataModel implements Comparable<ILPEProduct> {

	public static final String TABLE_FIELD_NAME = "ZEPRODUCT";
	public static final String TABLE_NAME = "ZILPEPRODUCT";

	public static final String ACTIVE_FIELD_NAME = "ZACTIVE";
	public static final String TITLE_FIELD_NAME = "ZTITLE";
	public static final String PRODUCT_TYPE_FIELD_NAME = "ZPRODUCTTYPE";
	public static final String PRODUCT_REFERENCE_FIELD_NAME = "ZPRODUCTREFERENCE";
	public static final String RELEASE_DATE_FIELD_NAME = "ZRELEASEDATE";
	public static final String AVAILABLE_FOR_FREE_FIELD_NAME = "ZAVAILABLEFORFREE";
	public static final String LICENSE_FK_FIELD_NAME = "ZLICENSE";
	public static final String LANGUAGECODE_FIELD_NAME = "ZLANGUAGECODE";
	public static final String MANDANT_CONFIG_FK_FIELD_NAME = "ZMANDANTCONFIG";
	public static final String CONTENT_STATE_FIELD_NAME = "ZCONTENTSTATE";
	public static final String MD5_FIELD_NAME = "ZMD5";

	public enum ProductType {

		/**
		 * The numbers are persisted in ZPRODUCTTYPE and also set the order used by compareTo
		 * between types, so existing numbers must never be reused or renumbered. The codes appear
		 * in toString and shortInfo.
		 */
		PRODUCT_TYPE_COURSE_PRODUCT(0, "courseProduct"), PRODUCT_TYPE_ISSUE_PRODUCT(1, "issueProduct"), PRODUCT_TYPE_TOPIC_PRODUCT(
						2, "topicProduct"), PRODUCT_TYPE_EXERCISE_PRODUCT(3, "exerciseProduct"), PRODUCT_TYPE_ASSET_PRODUCT(
						4, "assetProduct"), PRODUCT_TYPE_PERMISSION_PRODUCT(5, "permissionProduct");

		private final int type;
		private final String code;

		/**
		 * Maps a stored type number to its constant. Numbers must be unique, because a later put
		 * would replace an earlier one. get returns null for any number not listed here.
		 */
		private static final Map<Integer, ProductType> lookup = new HashMap<Integer, ProductType>();

		static {
			for (ProductType t : EnumSet.allOf(ProductType.class)) {
				lookup.put(t.getType(), t);
			}
		}

		private ProductType(int type, String code) {
			this.type = type;
			this.code = code;
		}

		public static ProductType get(int type) {
			return lookup.get(type);
		}

		public int getType() {
			return type;
		}

		public String getCode() {
			return code;
		}
	}

	private static ILogger logger = ILPLogManager.getLogger(ILPEProduct.class);

	@DatabaseField(columnName = TITLE_FIELD_NAME)
	private String title;
	@DatabaseField(canBeNull = false, columnName = PRODUCT_TYPE_FIELD_NAME, index = true)
	private Integer productType;
	/**
	 * The reference must be unique. It also drives equals, hashCode and the md5.
	 */
	@DatabaseField(canBeNull = false, columnName = PRODUCT_REFERENCE_FIELD_NAME, index = true, unique = true)
	private String productReference;
	@DatabaseField(canBeNull = false, columnName = ACTIVE_FIELD_NAME, index = true)
	private Boolean active = true;
	@DatabaseField(columnName = LANGUAGECODE_FIELD_NAME, index = true)
	private String languageCode;
	@DatabaseField(columnName = RELEASE_DATE_FIELD_NAME)
	private DateTime releaseDate;
	@DatabaseField(columnName = AVAILABLE_FOR_FREE_FIELD_NAME, index = true)
	private Boolean availableForFree;
	@DatabaseField(canBeNull = true, columnName = CONTENT_STATE_FIELD_NAME, index = true)
	private Integer contentState = ILPBookTypes.ContentState.CONTENT_STATE_UNDEFINED.getType();
	@DatabaseField(columnName = MD5_FIELD_NAME, canBeNull = true)
	private String md5;

	/**
	 * When a product is loaded, ORMLite also loads the related row, following nested foreign
	 * fields at most three levels deep.
	 */
	@DatabaseField(columnName = MANDANT_CONFIG_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true,
					maxForeignAutoRefreshLevel = 3, index = true)
	private ILPMandantConfig mandantConfig;

	@DatabaseField(columnName = LICENSE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true,
					maxForeignAutoRefreshLevel = 3, index = true)
	private ILPLicense license;

	/**
	 * ORMLite fills these collections only for rows loaded through a DAO. This is why the getters
	 * create them on demand.
	 */
	@ForeignCollectionField
	private ForeignCollection<ILPProperty> properties;

	@ForeignCollectionField
	private ForeignCollection<ILPSkuMapping> skuMappings;

	public ILPEProduct() {
		super();
	}

	/**
	 * title, languageCode, releaseDate and the foreign fields stay null until set.
	 */
	public ILPEProduct(String productReference, Boolean active, Integer productType, Integer contentState)
					throws SQLException {
		super();
		this.productReference = productReference;
		this.active = active;
		this.productType = productType;
		this.contentState = contentState;
		buildMd5();
	}

	public String getProductReference() {
		return productReference;
	}

	public void setProductReference(String productReference) {
		this.productReference = productReference;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getProductType() {
		return productType;
	}

	public ProductType getProductTypeEnum() {
		return ProductType.get(productType);
	}

	public void setProductType(Integer productType) {
		this.productType = productType;
	}

	public void setProductTypeEnum(ProductType productTypeEnum) {
		this.productType = productTypeEnum.getType();
	}

	public DateTime getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(DateTime releaseDate) {
		this.releaseDate = releaseDate;
	}

	public Boolean getAvailableForFree() {
		return availableForFree;
	}

	public void setAvailableForFree(Boolean availableForFree) {
		this.availableForFree = availableForFree;
	}

	/**
	 * Objects built with a constructor rather than loaded by ORMLite have no collection. In that
	 * case an empty one is assigned through the DAO and refreshed. The string must match the field
	 * name. On SQLException this logs, shows an internal-error notice and returns null.
	 */
	public ForeignCollection<ILPSkuMapping> getSkuMappings() {
		if (skuMappings == null) {
			try {
				ILPPersistenceManager.instance().getEProductDao().assignEmptyForeignCollection(this, "skuMappings");
				skuMappings.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for eProduct.skuMappings", e);
				ILPBaseRegistry.instance().getViewHelper()
								.displayNoticeCode("message.internalError");
			}
		}
		return skuMappings;
	}

	public void setSkuMappings(ForeignCollection<ILPSkuMapping> skuMappings) {
		this.skuMappings = skuMappings;
	}

	/**
	 * Returns all skuMappings with a non empty vendor URL for the given orderSystem or for all orderSystems.
	 *
	 * @param orderSystem The target orderSystem or null for all.
	 * @return List of skuMappings
	 */
	public List<ILPSkuMapping> getSkuMappingsWithVendorUrl(ILPOrderSystem orderSystem) {

		List<ILPSkuMapping> mappings = new ArrayList<ILPSkuMapping>();

		for (ILPSkuMapping mapping : getSkuMappings()) {
			if (StringUtils.isNotEmpty(mapping.getUrl())) {
				if ((orderSystem != null && mapping.getOrderSystem().equals(orderSystem)) || orderSystem == null) {
					mappings.add(mapping);
				}
			}
		}

		return mappings;
	}

	public ILPCourseProduct getCourseProduct() {
		return ILPCourseManager.instance().fetchCourseProductWithEProduct(this);
	}

	/**
	 * Walks up to the course. An issue reaches it directly, and a topic goes through its issue.
	 * Exercise and asset products use their own course when one is set and otherwise go through
	 * their issue. Permission products reach the default branch. A null or unknown type, or a
	 * missing link in the chain, throws inside the try, and the catch logs it and returns null.
	 */
	public ILPCourseProduct determineCourseProduct() {
		try {
			switch (ProductType.get(getProductType())) {
				case PRODUCT_TYPE_COURSE_PRODUCT:
					return getCourseProduct();
				case PRODUCT_TYPE_ISSUE_PRODUCT:
					return getIssueProduct().getCourseProduct();
				case PRODUCT_TYPE_TOPIC_PRODUCT:
					return getTopicProduct().getIssueProduct().getCourseProduct();
				case PRODUCT_TYPE_EXERCISE_PRODUCT:
					if (this.getExerciseProduct().getCourseProduct() != null) {
						return this.getExerciseProduct().getCourseProduct();
					} else {
						return this.getExerciseProduct().getIssueProduct().getCourseProduct();
					}
				case PRODUCT_TYPE_ASSET_PRODUCT:
					if (this.getAssetProduct().getCourseProduct() != null) {
						return this.getAssetProduct().getCourseProduct();
					} else {
						return this.getAssetProduct().getIssueProduct().getCourseProduct();
					}
				default:
					logger.error("No product type defined in eproduct: " + this);
					break;
			}
		} catch (Exception e) {
			logger.error("Could not determine courseProduct from eProduct: " + this, e);
		}
		return null;
	}

	public ILPIssueProduct getIssueProduct() {
		return ILPCourseManager.instance().fetchIssueProductWithEProduct(this);
	}

	public ILPTopicProduct getTopicProduct() {
		return ILPCourseManager.instance().fetchTopicProductWithEProduct(this);
	}

	public ILPExerciseProduct getExerciseProduct() {
		return ILPCourseManager.instance().fetchExerciseProductWithEProduct(this);
	}

	public ILPAssetProduct getAssetProduct() {
		return ILPCourseManager.instance().fetchAssetProductWithEProduct(this);
	}

	public ILPPermissionProduct getPermissionProduct() {
		return ILPCourseManager.instance().fetchPermissionProductWithEProduct(this);
	}

	/**
	 * Use this one to acquire the locally stored ILPLicense.
	 *
	 * @return the license.
	 */
	public ILPLicense getLicense() {
		ILPPersistenceManager.instance().refreshLicense(this.license);
		return this.license;
	}

	public void setLicense(ILPLicense license) {
		this.license = license;
	}

	/**
	 * This helper method checks for the existance of a license on this eProduct. If no license exists it does not
	 * mean that the user has no permissions to access this eproduct, as a license may be determined from the
	 * concrete product.
	 *
	 * @return true if the case. false else.
	 */
	public boolean hasLicence() {
		return license != null;
	}

	/**
	 * Returns the license determined by the concrete product implementation.
	 *
	 * @return the license or null if there is no concrete product.
	 */
	public ILPLicense determineLicense() {
		if (getProductImpl() != null) {
			return getProductImpl().determineLicense();
		}
		return null;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	/**
	 * Same lazy assignment as getSkuMappings. Here the string must match the "properties" field
	 * name, and null is returned on failure.
	 */
	public ForeignCollection<ILPProperty> getProperties() {
		if (properties == null) {
			try {
				ILPPersistenceManager.instance().getEProductDao().assignEmptyForeignCollection(this, "properties");
				properties.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for eproduct.properties", e);
				ILPBaseRegistry.instance().getViewHelper()
								.displayNoticeCode("message.internalError");
			}
		}
		return properties;
	}

	public void setProperties(ForeignCollection<ILPProperty> properties) {
		this.properties = properties;
	}

	/**
	 * Only properties with this key whose target type is not TARGET_TYPE_ALL are deleted.
	 * TARGET_TYPE_ALL entries are kept. A delete failure is logged and not rethrown.
	 */
	public void pruneSpecificTargetPropertiesNamed(String key) {
		List<ILPProperty> pruneItems = new ArrayList<ILPProperty>();
		if (getProperties() == null) {
			return;
		}
		for (ILPProperty property : getProperties()) {
			if (!property.getTargetType().equals(ILPBaseTypes.TargetType.TARGET_TYPE_ALL) && property.getKey().equals(key)) {
				pruneItems.add(property);
			}
		}

		// Perform a full deletion of the found items.
		try {
			ILPPersistenceManager.instance().getPropertyDao().delete(pruneItems);
		} catch (SQLException e) {
			logger.error("Could not delete properties to be pruned having name: " + key, e);
		}
	}

	/**
	 * Fetch a property matching exactly the given parameters
	 *
	 * @param targetType The type of target to search for
	 * @param name       The name to restrict against
	 * @return The first mached property or null
	 * @throws PersistenceException
	 */
	public ILPProperty propertyForExactTarget_name(ILPBaseTypes.TargetType targetType, String name) throws PersistenceException {
		// The lookup is by name only. The target type just filters that one result, so a name
		// match with a different target gives null.
		ILPProperty p = this.propertyWithName_defaultProperty(name, null);
		return p != null && p.getTargetType().equals(targetType) ? p : null;
	}

	/**
	 * Returns a property by given name or default value.
	 *
	 * @param name    Name of property to search for
	 * @param defProp Default property
	 * @return The property matching the given search criteria or the default
	 */
	public ILPProperty propertyWithName_defaultProperty(String name, ILPProperty defProp) {
		// Any lookup exception is logged and turned into the default. Callers never see it.
		try {
			ILPProperty prop = ILPCourseManager.instance().fetchPropertyByEProductAndPropertyKey(this, name);
			return prop != null ? prop : defProp;
		} catch (Exception e) {
			logger.error("Could not fetch properties with name: " + name + " on EProduct: " + this, e);
		}
		return defProp;
	}

	/*************************************************
	 * HELPER METHODS FOR SIMPLE PROPERTY ACCESS
	 *************************************************/

	/**
	 * Returns defaultValue if the property is missing, blank or cannot be parsed
	 *
	 * @param name         Name of property to locate
	 * @param defaultValue Default value in case of error
	 * @return Property's value
	 */
	public boolean propertyBooleanWithName_defaultValue(String name, boolean defaultValue) {

		ILPProperty property = propertyWithName_defaultProperty(name, null);

		// isNotBlank treats a whitespace-only value such as " " as missing, so the default is
		// returned.
		if (property != null && StringUtils.isNotBlank(property.getValue())) {
			try {
				return property.boolValue();
			} catch (Exception e) {
				logger.error("Could not parse property: " + name + ". Returning default: " + defaultValue, e);
			}
		}

		return defaultValue;
	}

	/**
	 * Returns defaultValue if the property is missing, blank or cannot be parsed
	 *
	 * @param name         Name of property to locate
	 * @param defaultValue Default value in case of error
	 * @return Property's value
	 */
	public float propertyFloatWithName_defaultValue(String name, float defaultValue) {

		ILPProperty property = propertyWithName_defaultProperty(name, null);

		if (property != null && StringUtils.isNotBlank(property.getValue())) {
			try {
				return property.floatValue();
			} catch (Exception e) {
				logger.error("Could not parse property: " + name + ". Returning default: " + defaultValue, e);
			}
		}

		return defaultValue;
	}

	/**
	 * Returns defaultValue if the property is missing, blank or cannot be parsed
	 *
	 * @param name         Name of property to locate
	 * @param defaultValue Default value in case of error
	 * @return Property's value
	 */
	public int propertyIntWithName_defaultValue(String name, int defaultValue) {

		ILPProperty property = propertyWithName_defaultProperty(name, null);

		if (property != null && StringUtils.isNotBlank(property.getValue())) {
			try {
				return property.intValue();
			} catch (Exception e) {
				logger.error("Could not parse property: " + name + ". Returning default: " + defaultValue, e);
			}
		}

		return defaultValue;
	}

	/**
	 * Returns defaultValue if the property is missing or blank
	 *
	 * @param name         Name of property to locate
	 * @param defaultValue Default value in case of error
	 * @return Property's value
	 */
	public String propertyStringWithName_defaultValue(String name, String defaultValue) {
		ILPProperty property = propertyWithName_defaultProperty(name, null);

		if (property != null && StringUtils.isNotBlank(property.getValue())) {
			return property.stringValue();
		}

		return defaultValue;
	}

	/*************************************************
	 * HELPER METHODS FOR PROPERTY ACCESS
	 *************************************************/

	/**
	 * Checks whether the property with the given name has the given value.
	 *
	 * @param propertyName  Name of property to search for
	 * @param propertyValue The value to match against
	 * @return true if the property exists and has the given value, false else
	 */
	public boolean hasPropertyWithName_value(String propertyName, String propertyValue) {

		ILPProperty property = propertyWithName_defaultProperty(propertyName, null);

		// A missing property is always false. A null expected value matches only an existing
		// property whose value is null.
		if (property == null) {
			return false;
		} else if (propertyValue == null) {
			return property.getValue() == null;
		} else {
			return propertyValue.equals(property.getValue());
		}
	}

	/**
	 * Checks whether a property with the given name exists. The target type is not evaluated.
	 *
	 * @param targetType Type of target to search for
	 * @param name       Name to restrict against
	 * @return true if such a property exists
	 */
	public boolean hasPropertyForTarget_name(ILPBaseTypes.TargetType targetType, String name) {
		ILPProperty p = this.propertyWithName_defaultProperty(name, null);
		return (p != null);
	}

	// END OF PROPERTY METHODS

	public ILPMandantConfig getMandantConfig() {

		// With no stored config nothing is refreshed, and a non-course product consults its
		// course product.
		if (this.mandantConfig != null) {
			ILPPersistenceManager.instance().refreshMandantConfig(this.mandantConfig);
		}
		if (!isCourseProduct() && this.mandantConfig == null) {
			ILPCourseProduct courseProduct = determineCourseProduct();
			return courseProduct != null ? courseProduct.getEProduct().getMandantConfig() : null;
		} else {
			return this.mandantConfig;
		}

	}

	public void setMandantConfig(ILPMandantConfig mandantConfig) {
		this.mandantConfig = mandantConfig;
	}

	/**
	 * Each getMandantConfig call refreshes from persistence, so this can refresh up to three
	 * times.
	 */
	public String getMandantId() {
		if (getMandantConfig() != null && getMandantConfig().getMandant() != null) {
			return getMandantConfig().getMandant().getMandantIdentifier();
		} else {
			return null;
		}
	}

	public Integer getContentState() {
		return contentState;
	}

	public ILPBookTypes.ContentState getContentStateEnum() {
		if (contentState == null) {
			return ILPBookTypes.ContentState.CONTENT_STATE_UNDEFINED;
		}
		return ILPBookTypes.ContentState.get(contentState);
	}

	public void setContentState(Integer contentState) {
		this.contentState = contentState;
	}

	public void setContentState(ILPBookTypes.ContentState contentStateEnum) {
		this.contentState = contentStateEnum.getType();
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * Build the md5 hash for this eproduct from its reference, its type and its access policy properties.
	 *
	 * @return md5 hash
	 */
	public String buildMd5() {

		StringBuffer sb = new StringBuffer("_:s\u00f6SN\u2211");
		sb.append(this.getProductReference());
		// Locale.ENGLISH keeps the digits ASCII whatever the default locale is, so the same type
		// always hashes the same. For example, type 2 appends "nc;2", and a null type appends
		// "nc;null".
		sb.append(String.format(Locale.ENGLISH, "nc;%d", productType));
		sb.append(this.propertyStringWithName_defaultValue("AuthorizationAccessPolicy", ""));
		sb.append(this.propertyStringWithName_defaultValue("AuthorizationAccessPolicy.numberOfAllowedAccesses", ""));
		sb.append(this.propertyStringWithName_defaultValue("AuthorizationAccessPolicy.restrictedTag", ""));
		sb.append("^dfW0#UDKhaK0l");
		// The hash input is a fixed prefix, the product reference, the type as "nc;<type>", the
		// three AuthorizationAccessPolicy property values (empty when missing or blank), then a
		// fixed suffix. Changing either fixed string, the order of the parts or a property key
		// changes every hash, and verifyMd5 then fails for all stored products.
		return StringHelper.md5hash(sb.toString());
	}

	/**
	 * Recompute the MD5 for the current eproduct.
	 */
	public void updateMd5() {
		this.md5 = buildMd5();
	}

	/**
	 * Verify the md5 hash of this eProduct object by comparing its generated MD5 with the stored one.
	 *
	 * @return true if everything is hunky dory, false else.
	 */
	public boolean verifyMd5() {

		// A missing stored hash counts as a failure and is not logged. The hash is rebuilt from
		// the current properties, so changing the reference, the type or a policy property after
		// updateMd5 makes this fail until updateMd5 runs again.
		if (this.md5 == null) {
			return false;
		}

		String expExpectedMd5 = this.buildMd5();
		boolean expOK = this.md5.equals(expExpectedMd5);
		if (!expOK) {
			logger.warn(String.format("Verification failed on EProduct: %s", this.getProductReference()));
		}
		return expOK;
	}

	/**
	 * Responds with true if the concrete product reports an available update.
	 *
	 * @return true if so, false else.
	 */
	public boolean isUpdateAvailable() {
		return this.getProductImpl().isUpdateAvailable();
	}

	/**
	 * Obtains the concrete product implementation according to the product type.
	 *
	 * @return The implementing concrete product.
	 */
	public ILPAbstractProduct getProductImpl() {
		ILPEProduct.ProductType type = getProductTypeEnum();
		if (type == ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT) {
			return getCourseProduct();
		} else if (type == ILPEProduct.ProductType.PRODUCT_TYPE_ISSUE_PRODUCT) {
			return getIssueProduct();
		} else if (type == ILPEProduct.ProductType.PRODUCT_TYPE_ASSET_PRODUCT) {
			return getAssetProduct();
		} else if (type == ILPEProduct.ProductType.PRODUCT_TYPE_EXERCISE_PRODUCT) {
			return getExerciseProduct();
		} else if (type == ILPEProduct.ProductType.PRODUCT_TYPE_TOPIC_PRODUCT) {
			return getTopicProduct();
		} else if (type == ILPEProduct.ProductType.PRODUCT_TYPE_PERMISSION_PRODUCT) {
			return getPermissionProduct();
		}
		logger.error("Undefinded productType: " + type);
		return null;
	}

	/**
	 * These checks need a known product type. An unknown number makes getProductTypeEnum return
	 * null, and equals then throws.
	 */
	public boolean isCourseProduct() {
		return getProductTypeEnum().equals(ProductType.PRODUCT_TYPE_COURSE_PRODUCT);
	}

	public boolean isIssueProduct() {
		return getProductTypeEnum().equals(ProductType.PRODUCT_TYPE_ISSUE_PRODUCT);
	}

	public boolean isAssetProduct() {
		return getProductTypeEnum().equals(ProductType.PRODUCT_TYPE_ASSET_PRODUCT);
	}

	public boolean isExerciseProduct() {
		return getProductTypeEnum().equals(ProductType.PRODUCT_TYPE_EXERCISE_PRODUCT);
	}

	public boolean isTopicProduct() {
		return getProductTypeEnum().equals(ProductType.PRODUCT_TYPE_TOPIC_PRODUCT);
	}

	public boolean isPermissionProduct() {
		return getProductTypeEnum().equals(ProductType.PRODUCT_TYPE_PERMISSION_PRODUCT);
	}

	public boolean hasExcerpt() {
		// Course and issue products compute hasExcerpt. The other types read a stored excerpt
		// flag, and permission products are always false.
		if (isCourseProduct()) {
			return getCourseProduct().hasExcerpt();
		} else if (isIssueProduct()) {
			return getIssueProduct().hasExcerpt();
		} else if (isExerciseProduct()) {
			return getExerciseProduct().getExcerpt();
		} else if (isTopicProduct()) {
			return getTopicProduct().getExcerpt();
		} else if (isAssetProduct()) {
			return getAssetProduct().getExcerpt();
		} else {
			return false;
		}
	}

	/**
	 * Defines the publisher specific access rights. Always false here.
	 */
	public boolean hasAccessGranted() {
		return false;
	}

	public boolean areAllLicensedSubProductsInstalled() {
		// Only course products check their licensed issue products. Every other type reports true.
		if (isCourseProduct()) {
			return getCourseProduct().areAllLicensedIssueProdcutsInstalled();
		}
		return true;
	}

	public boolean isLicenseAuthorized() {
		// getLicense refreshes on each call, so this refreshes up to twice.
		return getLicense() != null && getLicense().isLicenseAuthorized();
	}

	/**
	 * Defines if there are sub licenses with permission products. Always false here.
	 */
	public boolean hasSublicensedChildren() {
		return false;
	}

	public void addClassificationObject(ILPClassification classification) throws SQLException {
		// Creates a join row with no duplicate check. SQLException reaches the caller.
		ILPEProduct_Classification mapping = new ILPEProduct_Classification(this, classification);
		ILPPersistenceManager.instance().geteProductClassificationDao().create(mapping);
	}

	public void removeClassificationsObject(ILPClassification classification) {
		ILPCourseManager.instance().deleteClassification_fromEProduct(classification, this);
	}

	/**
	 * Returns the first classification of given type and name
	 *
	 * @return Classification
	 * @throws PersistenceException
	 */
	public ILPClassification classificationForType_name(ILPClassification.ClassificationType type, String name)
					throws PersistenceException {
		return ILPCourseManager.instance().fetchClassificationForType_name_eProduct(type, name, this);
	}

	/**
	 * Returns a list of classifications of the given type for this eproduct
	 *
	 * @param type The type
	 * @return A list of classifications found
	 */
	public List<ILPClassification> classificationsForType(ILPClassification.ClassificationType type) {
		try {
			return ILPCourseManager.instance().fetchClassificationOfType_eProduct(type, this);
		} catch (PersistenceException e) {
			logger.error("Could fetch classifications of course: " + this, e);
		}
		return new ArrayList<ILPClassification>();
	}

	/**
	 * Check if this eproduct has a specific classification given.
	 *
	 * @param classification The classification to match
	 * @return true if the case, false else
	 */
	public boolean hasClassification(ILPClassification classification) {
		// Equal only to the first classification of the same type and name on this product. A
		// PersistenceException gives false.
		try {
			return classification.equals(classificationForType_name(classification.getClassificationType(),
							classification.getName()));
		} catch (PersistenceException e) {
			logger.error("Could not check for classification: " + classification + " on course: " + this, e);
		}
		return false;
	}

	/**
	 * Defines if the course has been fully loaded.
	 */
	public boolean isFullyLoaded() {
		return this.getContentStateEnum().equals(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED);
	}

	/**
	 * Obtain the local folder for this course. Not supported here.
	 *
	 * @return a File pointing to the desired dir.
	 */
	public File getLocalFolder() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Installs the course config if needed and then this eproduct.
	 */
	public void install(ILPProgressIndicator observer) {
		ILPInstallationManager ilpPubManager = new ILPInstallationManager();

		// The course config is installed before the product itself.
		installCourseConfig(observer);
		ilpPubManager.installEProduct(this, observer);
	}

	public void installCourseConfig(ILPProgressIndicator observer) {
		// When no course product can be determined, isCourseConfigInstalled reports true, so this
		// only logs.
		if (!isCourseConfigInstalled()) {
			new ILPConfigurationManager().downloadAndInstallCourseConfig(determineCourseProduct(), observer);
		} else {
			logger.info("Course config already installed: " + determineCourseProduct());
		}
	}

	/**
	 * Update this course.
	 *
	 * @param availableLicense
	 */
	public void update(boolean availableLicense, ILPProgressIndicator observer) {
		new ILPInstallationManager().updateEProduct(this, availableLicense, observer);
	}

	/**
	 * Removes this course from disc.
	 */
	public void uninstall(boolean ifLicenseAvailable, ILPProgressIndicator observer) {
		new ILPInstallationManager().uninstallEProduct(this, ifLicenseAvailable, observer);
	}

	/**
	 * Verifies if the courseconfig is installed.
	 *
	 * @return true if a config version is set on the course product or no
	 * course product can be determined.
	 */
	public boolean isCourseConfigInstalled() {
		ILPCourseProduct co = determineCourseProduct();

		boolean res = true;
		if (co != null) {
			try {
				// The refresh reloads the config version from the database. If the refresh fails,
				// the exception is ignored and the in-memory value is used.
				ILPPersistenceManager.instance().getCourseProductDao().refresh(co);
			} catch (SQLException e) {
			}
			if (co.getConfigCurrentVersion() == null) {
				res = false;
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return "ILPEProduct [pk=" + pk + ", productType=" + getProductTypeEnum().getCode() + ", productReference="
						+ productReference + ", title=" + title + ", languageCode=" + languageCode
						+ ", releaseDate=" + releaseDate + ", contentState=" + getContentStateEnum() + "]";
	}

	public String shortInfo() {
		return "ILPEProduct [productType=" + getProductTypeEnum().getCode() + ", productReference="
						+ productReference + ", title=" + title + ", releaseDate=" + releaseDate + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the superclass hash with productReference, matching the fields compared in
		// equals.
		int result = super.hashCode();
		result = prime * result + ((productReference == null) ? 0 : productReference.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Instances are equal only when the superclass considers them equal and they have the same
		// productReference. Two null references count as equal.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ILPEProduct other = (ILPEProduct) obj;
		if (productReference == null) {
			if (other.productReference != null) {
				return false;
			}
		} else if (!productReference.equals(other.productReference)) {
			return false;
		}
		return true;
	}

	/**
	 * Orders by product type, then by title, or by issue identifier for issue products.
	 *
	 * @param eProduct eProduct to compare to
	 * @return the comparison result
	 */
	@Override
	public int compareTo(ILPEProduct eProduct) {
		// Products of the same type order by lowercased title, and issue products by lowercased
		// issue identifier. Titles must be non-null, and issue products need a concrete issue
		// product.
		if (this.getProductTypeEnum() == eProduct.getProductTypeEnum()) {
			if (this.getProductTypeEnum() != ProductType.PRODUCT_TYPE_ISSUE_PRODUCT) {
				return this.getTitle().toLowerCase().compareTo(eProduct.getTitle().toLowerCase());
			} else {
				return this.getIssueProduct().getIssueIdentifier().toLowerCase()
								.compareTo(eProduct.getIssueProduct().getIssueIdentifier().toLowerCase());
			}

		} else {
			// Different types order by type number, lower first, and never compare as 0. For
			// example, type 1 against type 3 gives -1.
			return this.getProductType() > eProduct.getProductType() ? 1 : -1;
		}

	}

}
