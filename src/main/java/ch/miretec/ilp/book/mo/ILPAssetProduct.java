/*
 * Maps one asset product row in ZILPASSETPRODUCT through ORMLite. The row links by foreign key to
 * an issue product, a course product and an e-product, and it owns a collection of asset
 * definitions. The license lookups walk a fixed chain and return the first hit: this product's own
 * license, then the linked course product, then the issue product, then the issue product's course
 * product. The update check asks each asset definition in turn. An asset product is a leaf, so
 * both of its child lists are always new and empty.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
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

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

@DatabaseTable(tableName = ILPAssetProduct.TABLE_NAME)
public class ILPAssetProduct extends ILPAbstractProduct {

	public final static String TABLE_NAME = "ZILPASSETPRODUCT";
	public final static String ASSET_REFERENCE_FIELD_NAME = "ZASSETREFERENCE";
	public final static String EXCERPT_FIELD_NAME = "ZEXCERPT";
	public final static String EPRODUCT_FK_FIELD_NAME = "ZEPRODUCT";
	public final static String ISSUE_PRODUCT_FK_FIELD_NAME = "ZISSUEPRODUCT";
	public final static String COURSE_PRODUCT_FK_FIELD_NAME = "ZCOURSEPRODUCT";

	/**
	 * The asset reference is required and indexed, so queries that filter on this column can use
	 * the index.
	 */
	@DatabaseField(canBeNull = false, columnName = ASSET_REFERENCE_FIELD_NAME, index = true)
	private String assetReference;

	@DatabaseField(columnName = EXCERPT_FIELD_NAME)
	private Boolean excerpt;

	/**
	 * When this row is loaded, ORMLite auto-refreshes this foreign link and the other two, up to
	 * three nested levels. Chains such as issue product, then course product, then license are
	 * therefore filled in without further queries.
	 */
	@DatabaseField(columnName = ISSUE_PRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPIssueProduct issueProduct;

	@DatabaseField(columnName = COURSE_PRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPCourseProduct courseProduct;

	@DatabaseField(columnName = EPRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPEProduct eProduct;

	/**
	 * Holds the asset definitions whose foreign key points at this row. It stays null on objects
	 * that were built in code rather than read through a DAO, and getAssetDefinitions handles that
	 * case.
	 */
	@ForeignCollectionField
	private ForeignCollection<ILPAssetDefinition> assetDefinitions;

	private static ILogger logger = ILPLogManager.getLogger(ILPAssetProduct.class);

	public String getAssetReference() {
		return assetReference;
	}

	public void setAssetReference(String assetReference) {
		this.assetReference = assetReference;
	}

	public Boolean getExcerpt() {
		return excerpt;
	}

	public void setExcerpt(Boolean excerpt) {
		this.excerpt = excerpt;
	}

	public ILPIssueProduct getIssueProduct() {
		return issueProduct;
	}

	public void setIssueProduct(ILPIssueProduct issueProduct) {
		this.issueProduct = issueProduct;
	}

	public ILPCourseProduct getCourseProduct() {
		return courseProduct;
	}

	public void setCourseProduct(ILPCourseProduct courseProduct) {
		this.courseProduct = courseProduct;
	}

	public void seteProduct(ILPEProduct eProduct) {
		this.eProduct = eProduct;
	}

	public ForeignCollection<ILPAssetDefinition> getAssetDefinitions() {
		// Asks the asset product DAO to bind an empty collection to this object. The string
		// "assetDefinitions" must match this field's name. refreshCollection then loads it. On
		// SQLException the error is logged, a notice is shown and null is returned.
		if (assetDefinitions == null) {
			try {
				ILPPersistenceManager.instance().getAssetProductDao().assignEmptyForeignCollection(this, "assetDefinitions");
				assetDefinitions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for assetProduct.assetDefinitions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return assetDefinitions;
	}

	public void setAssetDefinitions(ForeignCollection<ILPAssetDefinition> assetDefinitions) {
		this.assetDefinitions = assetDefinitions;
	}

	/**
	 * Prefers the course product's e-product. It falls back to the issue product's only when no
	 * course product is set, so at least one of the two must be non-null.
	 */
	@Override
	public ILPEProduct getParent() {
		if (getCourseProduct() != null) {
			return getCourseProduct().getEProduct();
		} else {
			return getIssueProduct().getEProduct();
		}
	}

	@Override
	public ILPEProduct getEProduct() {
		// The row is refreshed first so the eProduct foreign key is current. Then the referenced
		// e-product itself is refreshed so that more than its id is loaded.
		ILPPersistenceManager.instance().refreshAssetProduct(this);
		ILPPersistenceManager.instance().refreshEProduct(eProduct);
		return eProduct;
	}

	/**
	 * Returns a fresh list on each call, so callers can change it without any effect on this
	 * object.
	 */
	@Override
	public List<ILPEProduct> getLicensedChildren() {
		return new ArrayList<ILPEProduct>();
	}

	@Override
	public List<ILPEProduct> getInstalledChildren() {
		return new ArrayList<ILPEProduct>();
	}

	@Override
	public boolean isUpdateAvailable() {
		// The closeable iterator is closed in finally on every path: normal end, the early break
		// and an exception. An IOException from close is ignored.
		CloseableIterator<ILPAssetDefinition> iterator = getAssetDefinitions().closeableIterator();
		boolean updateAvailable = false;
		try {
			while (iterator.hasNext()) {
				if (iterator.next().isUpdateAvailable()) {
					updateAvailable = true;
					break;
				}
			}
		} catch (Exception e) {
			// a failing asset definition counts as no update
			logger.error("Could not check asset definitions of assetProduct for updates", e);
		} finally {
			try {
				iterator.close();
			} catch (IOException e) {
			}
		}
		return updateAvailable;
	}

	@Override
	public String toString() {
		return "ILPAssetProduct [assetReference=" + assetReference + ", excerpt=" + excerpt + "]";
	}

	@Override
	public ILPLicense determineLicense() {
		// Returns the first license found in this order: own, course product, issue product, then
		// the issue product's course product. For example, with no own license, no course product
		// and license L on the issue product, the result is L.
		if (getLicense() != null) {
			return getLicense();
		} else if (getCourseProduct() != null && getCourseProduct().getLicense() != null) {
			return getCourseProduct().getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().getLicense() != null) {
			return getIssueProduct().getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().getCourseProduct().getLicense() != null) {
			return getIssueProduct().getCourseProduct().getLicense();
		}
		return null;
	}

	@Override
	public ILPLicense determineLicenseWithValidUsage() {
		// Uses the same order as determineLicense, but each step tests isLicenseUsageGranted on
		// the product rather than whether its license is non-null. It then returns that product's
		// license.
		if (isLicenseUsageGranted()) {
			return getLicense();
		} else if (getCourseProduct() != null && getCourseProduct().isLicenseUsageGranted()) {
			return getCourseProduct().getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().isLicenseUsageGranted()) {
			return getIssueProduct().getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().getCourseProduct().isLicenseUsageGranted()) {
			return getIssueProduct().getCourseProduct().getLicense();
		}
		return null;
	}

	@Override
	public ILPLicense determineLicenseWithPolicyGrantedAndUsageGranted() {
		// This chain skips the course product linked directly to this asset. It checks only this
		// product's license, the issue product's license and the issue product's course product's
		// license, each of which must pass isLicensePolicyGrantedAndUsageGranted.
		if (getLicense() != null && getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().getLicense() != null && getIssueProduct().getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getIssueProduct().getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().getCourseProduct().getLicense() != null
				&& getIssueProduct().getCourseProduct().getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getIssueProduct().getCourseProduct().getLicense();
		}
		return null;
	}

	@Override
	public List<ILPEProduct> getChildrenWithExcerpt() {
		throw new NotImplementedException();
	}
}
