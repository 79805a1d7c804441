/*
 * Maps one issue product row to the ZILPISSUEPRODUCT table through ORMLite and links it to a
 * course product, an issue definition, an e-product and three child collections of topic, exercise
 * and asset products. Getters for linked objects refresh them through ILPPersistenceManager before
 * returning, so they reflect the current database row. Collection getters create an empty
 * DAO-backed collection when the field is still null. Licence lookups fall back from this product
 * to its course product. Update and excerpt checks walk the child collections with closeable
 * iterators, while the licensed and installed children lists come from ILPCourseManager queries.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * ORMLite builds the table from the annotated fields below, using the column name constants as
 * column names.
 */
@DatabaseTable(tableName = ILPIssueProduct.TABLE_NAME)
public class ILPIssueProduct extends ILPAbstractProduct {

	/**
	 * Shared by all instances and used only to log failures when an empty foreign collection
	 * cannot be created.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPIssueProduct.class);

	// ...FK... means foreign key, ...FKID... means foreign key id
	public static final String TABLE_NAME = "ZILPISSUEPRODUCT";
	/**
	 * The FK columns store the id of the related row, and ORMLite loads that row into the matching
	 * foreign field.
	 */
	public static final String COURSE_PRODUCT_FK_FIELD_NAME = "ZCOURSEPRODUCT";
	public static final String EPRODUCT_FK_FIELD_NAME = "ZEPRODUCT";
	public static final String ISSUE_FK_FIELD_NAME = "ZISSUEPRODUCT";
	public static final String ISSUE_IDENTIFIER_FIELD_NAME = "ZISSUEIDENTIFIER";
	public static final String AUTHORS_FIELD_NAME = "ZAUTHORS";
	public static final String EDITION_FIELD_NAME = "ZEDITION";
	public static final String PRINT_CODE_FIELD_NAME = "ZPRINTCODE";
	public static final String ISSUE_REFERENCE_FIELD_NAME = "ZISSUEREFERENCE";
	public static final String PUBLISH_DATE_FIELD_NAME = "ZPUBLISHDATE";
	public static final String EXCERPT_FIELD_NAME = "ZEXCERPT";
	public static final String DEFAULT_ISSUE_FIELD_NAME = "ZDEFAULTISSUE";

	@DatabaseField(columnName = ISSUE_IDENTIFIER_FIELD_NAME, index = true)
	private String issueIdentifier;

	@DatabaseField(columnName = ISSUE_REFERENCE_FIELD_NAME, index = true)
	private String issueReference;

	@DatabaseField(columnName = AUTHORS_FIELD_NAME)
	private String authors;

	@DatabaseField(columnName = EDITION_FIELD_NAME, index = true)
	private Integer edition;

	@DatabaseField(columnName = PRINT_CODE_FIELD_NAME)
	private String printCode;

	@DatabaseField(columnName = PUBLISH_DATE_FIELD_NAME)
	private DateTime publishDate;

	@DatabaseField(columnName = EXCERPT_FIELD_NAME, index = true)
	private Boolean excerpt;

	/**
	 * Starts as false for new objects, while excerpt has no default, which is why isExcerpt must
	 * treat null as false.
	 */
	@DatabaseField(columnName = DEFAULT_ISSUE_FIELD_NAME, index = true)
	private Boolean defaultIssue = false;

	/**
	 * foreignAutoRefresh loads the referenced course product when this row is read, and
	 * maxForeignAutoRefreshLevel 3 stops that chained loading three levels down so linked rows do
	 * not load each other without end.
	 */
	@DatabaseField(columnName = COURSE_PRODUCT_FK_FIELD_NAME,foreign = true, index = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPCourseProduct courseProduct;

	@DatabaseField(columnName = ISSUE_FK_FIELD_NAME,foreign = true, index = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPIssueDef issue;

	/**
	 * eager makes ORMLite load the topic products with this row; the field stays null on instances
	 * that were not read through the DAO.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<ILPTopicProduct> topicProducts;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<ILPExerciseProduct> exerciseProducts;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<ILPAssetProduct> assetProducts;

	@DatabaseField(columnName = EPRODUCT_FK_FIELD_NAME, foreign = true, index = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPEProduct eProduct;

	/**
	 * ORMLite also calls this no-arg constructor for rows it reads, and then overwrites the
	 * placeholder e-product from the stored column.
	 */
	public ILPIssueProduct() {
		super();
		
		// Gives new instances a non-null e-product so callers and equals have one to work with
		// before the row is saved.
		setEProduct(new ILPEProduct());
	}

	public String getIssueIdentifier() {
		return issueIdentifier;
	}

	public void setIssueIdentifier(String issueIdentifier) {
		this.issueIdentifier = issueIdentifier;
	}

	public String getIssueReference() {
		return issueReference;
	}

	public void setIssueReference(String issueReference) {
		this.issueReference = issueReference;
	}

	public String getAuthors() {
		return authors;
	}

	public void setAuthors(String authors) {
		this.authors = authors;
	}

	public Integer getEdition() {
		return edition;
	}

	public void setEdition(Integer edition) {
		this.edition = edition;
	}

	public String getPrintCode() {
		return printCode;
	}

	public void setPrintCode(String printCode) {
		this.printCode = printCode;
	}
	
	/**
	 * Prefers a non-blank print code, then a positive edition, else "". For example, print code "
	 * " with edition 2 gives "2", and a null print code with edition 0 gives "".
	 */
	public String getPrintCodeOrEdition() {
		String code = "";
		if (StringUtils.isNotBlank(getPrintCode())) {
			code = getPrintCode();
		} else if (this.edition != null && this.edition > 0) {
			code = getEdition() + "";
		}
		
		return code;
	}

	public DateTime getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(DateTime publishDate) {
		this.publishDate = publishDate;
	}

	public Boolean getExcerpt() {
		return excerpt;
	}
	
	/**
	 * Null-safe form of getExcerpt: null and false both give false.
	 */
	public boolean isExcerpt() {
		return this.excerpt != null && this.excerpt;
	}

	public void setExcerpt(Boolean excerpt) {
		this.excerpt = excerpt;
	}

	public Boolean getDefaultIssue() {
		return defaultIssue;
	}

	public void setDefaultIssue(Boolean defaultIssue) {
		this.defaultIssue = defaultIssue;
	}

	public ILPCourseProduct getCourseProduct() {
		// Refreshes the course product from the database on each call, so repeated calls in one
		// expression each hit the persistence layer.
		ILPPersistenceManager.instance().refreshCourseProduct(courseProduct);
		return courseProduct;
	}

	public void setCourseProduct(ILPCourseProduct courseProduct) {
		this.courseProduct = courseProduct;
	}

	public ILPIssueDef getIssue() {
		ILPPersistenceManager.instance().refreshIssue(issue);
		return issue;
	}

	public void setIssue(ILPIssueDef issue) {
		this.issue = issue;
	}

	/**
	 * An issue product that was not loaded by the DAO has a null collection. The DAO then assigns
	 * an empty collection to the field named by the string, and that string must match the field
	 * name. On SQLException the error is logged and a notice is shown, and null is returned if the
	 * assignment itself failed.
	 */
	public ForeignCollection<ILPTopicProduct> getTopicProducts() {
		if (this.topicProducts == null) {
			try {
				ILPPersistenceManager.instance().getIssueProductDao().assignEmptyForeignCollection(this, "topicProducts");
				this.topicProducts.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for issueProduct.topicProducts", e);
				ILPBaseRegistry.instance().getViewHelper()
						.displayNoticeCode("message.internalError");
			}
		}
		return this.topicProducts;
	}

	public void setTopicProducts(
			ForeignCollection<ILPTopicProduct> topicProducts) {
		this.topicProducts = topicProducts;
	}

	public ForeignCollection<ILPExerciseProduct> getExerciseProducts() {
		if (this.exerciseProducts == null) {
			try {
				ILPPersistenceManager.instance().getIssueProductDao().assignEmptyForeignCollection(this, "exerciseProducts");
				this.exerciseProducts.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for issueProduct.exerciseProducts", e);
				ILPBaseRegistry.instance().getViewHelper()
						.displayNoticeCode("message.internalError");
			}
		}
		return this.exerciseProducts;
	}

	public void setExerciseProducts(
			ForeignCollection<ILPExerciseProduct> exerciseProducts) {
		this.exerciseProducts = exerciseProducts;
	}

	public ForeignCollection<ILPAssetProduct> getAssetProducts() {
		if (this.assetProducts == null) {
			try {;
				// Same lazy set-up as for topic products, applied to the assetProducts field.
				ILPPersistenceManager.instance().getIssueProductDao().assignEmptyForeignCollection(this, "assetProducts");
				this.assetProducts.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for issueProduct.assetProducts", e);
				ILPBaseRegistry.instance().getViewHelper()
						.displayNoticeCode("message.internalError");
			}
		}
		return this.assetProducts;
	}

	public void setAssetProducts(
			ForeignCollection<ILPAssetProduct> assetProducts) {
		this.assetProducts = assetProducts;
	}

	public void setEProduct(ILPEProduct eProduct) {
		this.eProduct = eProduct;
	}

	/**
	 * The parent is the e-product of the owning course product, or null when this issue product
	 * has none.
	 */
	@Override
	public ILPEProduct getParent() {
		ILPCourseProduct cp = getCourseProduct();
		return cp != null ? cp.getEProduct() : null;
	}

	/**
	 * Collects the e-products of licensed topic, exercise and asset products in that order. A null
	 * or empty query result adds nothing, so the returned list is never null but may be empty.
	 */
	@Override
	public List<ILPEProduct> getLicensedChildren() {
		List<ILPEProduct> children = new ArrayList<ILPEProduct>();

		List<ILPTopicProduct> topicProducts = ILPCourseManager.instance().fetchAllLicensedTopicProductsOfIssueProduct(this);
		if (topicProducts != null && !topicProducts.isEmpty()) {
			for (ILPTopicProduct t : topicProducts) {
				children.add(t.getEProduct());
			}
		}

		List<ILPExerciseProduct> exProducts = ILPCourseManager.instance().fetchAllLicensedExerciseProductsOfIssueProduct(this);
		if (exProducts != null && !exProducts.isEmpty()) {
			for (ILPExerciseProduct e : exProducts) {
				children.add(e.getEProduct());
			}
		}

		List<ILPAssetProduct> assetProducts = ILPCourseManager.instance().fetchAllLicensedAssetProductsOfIssueProduct(this);
		if (assetProducts != null && !assetProducts.isEmpty()) {
			for (ILPAssetProduct a : assetProducts) {
				children.add(a.getEProduct());
			}
		}

		return children;
	}

	@Override
	public List<ILPEProduct> getChildrenWithExcerpt() {
		throw new NotImplementedException();
	}

	/**
	 * Built like getLicensedChildren but from the course manager's loaded or partially loaded
	 * queries; the asset query used is the loaded-only variant.
	 */
	@Override
	public List<ILPEProduct> getInstalledChildren() {
		List<ILPEProduct> children = new ArrayList<ILPEProduct>();

		List<ILPTopicProduct> topicProducts = ILPCourseManager.instance().fetchAllLoadedOrPartiallyLoadedTopicProductsOfIssueProduct(this);
		if (topicProducts != null && !topicProducts.isEmpty()) {
			for (ILPTopicProduct t : topicProducts) {
				children.add(t.getEProduct());
			}
		}

		List<ILPExerciseProduct> exProducts = ILPCourseManager.instance().fetchAllLoadedOrPartiallyLoadedExerciseProductsOfIssueProduct(this);
		if (exProducts != null && !exProducts.isEmpty()) {
			for (ILPExerciseProduct e : exProducts) {
				children.add(e.getEProduct());
			}
		}

		List<ILPAssetProduct> assetProducts = ILPCourseManager.instance().fetchAllLoadedAssetProductsOfIssueProduct(this);
		if (assetProducts != null && !assetProducts.isEmpty()) {
			for (ILPAssetProduct a : assetProducts) {
				children.add(a.getEProduct());
			}
		}

		return children;
	}

	/**
	 * Refreshes this issue product first and then its e-product, so the second refresh acts on
	 * whatever eProduct reference the first one leaves.
	 */
	@Override
	public ILPEProduct getEProduct() {
		ILPPersistenceManager.instance().refreshIssueProduct(this);
		ILPPersistenceManager.instance().refreshEProduct(eProduct);
		return eProduct;
	}

	/**
	 * Checks the course product's configuration versions first; for example current 3 and latest 5
	 * returns true without looking at any child. If either version is null, or current is not
	 * lower than latest, each child collection is scanned and the first child reporting an update
	 * returns true.
	 */
	@Override
	public boolean isUpdateAvailable() {
		if ((getCourseProduct().getConfigCurrentVersion() != null && getCourseProduct().getConfigLatestVersion() != null)
				&& (getCourseProduct().getConfigCurrentVersion() < getCourseProduct().getConfigLatestVersion())) {

			return true;
		}

		CloseableIterator<ILPTopicProduct> topicIterator = null;
		try {
			for (topicIterator = getTopicProducts().closeableIterator(); topicIterator.hasNext();) {
				ILPTopicProduct top = topicIterator.next();
				if (top.isUpdateAvailable()) {
					return true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (topicIterator != null) {
				try {
					topicIterator.close();
				} catch (IOException e) {
				}
			}
		}

		CloseableIterator<ILPExerciseProduct> exerciseIterator = null;
		try {
			for (exerciseIterator = getExerciseProducts().closeableIterator(); exerciseIterator.hasNext();) {
				ILPExerciseProduct ep = exerciseIterator.next();
				if (ep.isUpdateAvailable()) {
					return true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (exerciseIterator != null) {
				try {
					exerciseIterator.close();
				} catch (IOException e) {
				}
			}
		}

		CloseableIterator<ILPAssetProduct> assetIterator = null;
		try {
			for (assetIterator = getAssetProducts().closeableIterator(); assetIterator.hasNext();) {
				ILPAssetProduct ap = assetIterator.next();
				if (ap.isUpdateAvailable()) {
					return true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (assetIterator != null) {
				try {
					assetIterator.close();
				} catch (IOException e) {
				}
			}
		}

		return false;
	}
	
	/**
	 * Reads the "isbn" property from the refreshed e-product, returning null when it is absent.
	 */
	public String getIsbn() {
		return getEProduct().propertyStringWithName_defaultValue("isbn", null);
	}
	
	public String getIsbnOrReference() {
		// Falls back from a non-blank ISBN to the issue reference and then to "-". Only null
		// counts as a missing reference, so an empty reference string is returned as is.
		return StringUtils.isNotBlank(getIsbn()) ? getIsbn() : getIssueReference() != null ? getIssueReference() : "-";
	}

	/**
	 * True if this product is marked as an excerpt, or if the first topic, exercise or asset
	 * product is one.
	 */
	public boolean hasExcerpt() {
		if (isExcerpt()) {
			return true;
		}

		// only the first child of each collection is checked
		CloseableIterator<ILPTopicProduct> topicIterator = null;
		try {
			topicIterator = getTopicProducts().closeableIterator();
			if (topicIterator.hasNext()) {
				ILPTopicProduct topicProduct = topicIterator.next();
				if (topicProduct.getExcerpt()) {
					return true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (topicIterator != null) {
				try {
					topicIterator.close();
				} catch (IOException e) {
				}
			}
		}

		CloseableIterator<ILPExerciseProduct> exerciseIterator = null;
		try {
			exerciseIterator = getExerciseProducts().closeableIterator();
			if (exerciseIterator.hasNext()) {
				ILPExerciseProduct ep = exerciseIterator.next();
				if (ep.getExcerpt()) {
					return true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (exerciseIterator != null) {
				try {
					exerciseIterator.close();
				} catch (IOException e) {
				}
			}
		}

		CloseableIterator<ILPAssetProduct> assetIterator = null;
		try {
			assetIterator = getAssetProducts().closeableIterator();
			if (assetIterator.hasNext()) {
				ILPAssetProduct ap = assetIterator.next();
				if (ap.getExcerpt()) {
					return true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (assetIterator != null) {
				try {
					assetIterator.close();
				} catch (IOException e) {
				}
			}
		}

		return false;
	}

	// **********************************************************************************
	// * LICENSE HELPER
	// **********************************************************************************
	
	@Override
	public ILPLicense determineLicense() {
		// Own licence first, then the course product's licence, else null.
		if (getLicense() != null) {
			return getLicense();
		} else if (getCourseProduct() != null && getCourseProduct().getLicense() != null) {
			return getCourseProduct().getLicense();
		}
		
		return null;
	}

	@Override
	public ILPLicense determineLicenseWithValidUsage() {
		// Returns a licence only if its usage is granted, checking this product before the course
		// product.
		if (isLicenseUsageGranted()) {
			return getLicense();
		} else if (getCourseProduct() != null && getCourseProduct().isLicenseUsageGranted()) {
			return getCourseProduct().getLicense();
		}
		
		return null;
	}

	@Override
	public ILPLicense determineLicenseWithPolicyGrantedAndUsageGranted() {
		// Both the licence policy and its usage must be granted; this product's licence is checked
		// before the course product's.
		if (getLicense() != null && getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getLicense();
		} else if (getCourseProduct() != null && getCourseProduct().getLicense() != null && getCourseProduct().getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getCourseProduct().getLicense();
		}
		
		return null;
	}

	// **********************************************************************************
	// * equals, toString
	// **********************************************************************************

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals runs first, so the base-class fields must already match before the
		// issue-specific checks below are reached.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPIssueProduct other = (ILPIssueProduct) obj;

		// other.getEProduct() refreshes the other object from the database, while this side
		// compares its eProduct field without a refresh.
		ILPEProduct otherEProduct = other.getEProduct();

		// When both e-products exist they alone decide equality; otherwise the issue reference and
		// issue identifier must both match, with two nulls counting as equal.
		if (this.eProduct != null && otherEProduct != null) {
			return this.eProduct.equals(otherEProduct);
		}

		return StringUtils.equals(issueReference, other.issueReference)
				&& StringUtils.equals(issueIdentifier, other.issueIdentifier);
	}

	/**
	 * Leaves out the linked objects and collections, so building the string causes no refresh or
	 * database access.
	 */
	@Override
	public String toString() {
		return "ILPIssueProduct [issueIdentifier=" + issueIdentifier
				+ ", issueReference=" + issueReference + ", printCode="
				+ printCode + ", publishDate=" + publishDate + ", excerpt="
				+ excerpt + "]";
	}


}
