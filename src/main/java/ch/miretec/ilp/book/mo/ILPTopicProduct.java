/*
 * Persists a topic product row and answers product-level questions about it: whether any of its
 * topic definitions has an update, which license applies, and which parent product it belongs to.
 * Its definitions come from an ORMLite foreign collection that is created empty on demand when the
 * field is null. The update check walks that collection with a closeable iterator that is closed
 * in every path. License lookups fall back from this product to its issue product, then to that
 * issue product's course product. The three child-list methods each return a new empty list.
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

@DatabaseTable(tableName = ILPTopicProduct.TABLE_NAME)
public class ILPTopicProduct extends ILPAbstractProduct {

	private static ILogger logger = ILPLogManager.getLogger(ILPTopicProduct.class);

	public static final String TABLE_NAME = "ZILPTOPICPRODUCT";

	public static final String EXCERPT_FIELD_NAME = "ZEXCERPT";
	public static final String TOPIC_REFERENCE_FIELD_NAME = "ZTOPICREFERENCE";

	public static final String ISSUE_PRODUCT_FK_FIELD_NAME = "ZISSUEPRODUCT";
	public static final String EPRODUCT_FK_FIELD_NAME = "ZEPRODUCT";

	@ForeignCollectionField
	private ForeignCollection<ILPTopicDefinition> topicDefinitions;

	@DatabaseField(columnName = EPRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPEProduct eProduct;

	@DatabaseField(columnName = ISSUE_PRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPIssueProduct issueProduct;

	@DatabaseField(columnName = TOPIC_REFERENCE_FIELD_NAME, index = true, canBeNull = false)
	private String topicReference;

	@DatabaseField(columnName = EXCERPT_FIELD_NAME)
	private Boolean excerpt;

	public ILPTopicProduct() {
		super();
	}

	public ForeignCollection<ILPTopicDefinition> getTopicDefinitions() {
		if (topicDefinitions == null) {
			try {

				// When the object was not read through its DAO the field is null;
				// assignEmptyForeignCollection puts an empty collection into the field named by
				// this string, which must match the Java field name, and refreshCollection then
				// loads the rows that point to this product.
				ILPPersistenceManager.instance().getTopicProductDao().assignEmptyForeignCollection(this, "topicDefinitions");

				topicDefinitions.refreshCollection();
			} catch (SQLException e) {
				// After the log entry and the user notice, the field is returned as is and may
				// still be null.
				logger.error("Could not create empty foreign collection for topicProduct.topicDefinitions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return topicDefinitions;
	}

	public void setTopicDefinitions(final ForeignCollection<ILPTopicDefinition> topicDefinitions) {
		this.topicDefinitions = topicDefinitions;
	}

	public String getTopicReference() {
		return topicReference;
	}

	public void setTopicReference(final String reference) {
		this.topicReference = reference;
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

	public void setEProduct(ILPEProduct eProduct) {
		this.eProduct = eProduct;
	}

	@Override
	public ILPEProduct getParent() {
		// Goes through the issue product rather than this row's own eProduct column, so getParent
		// and getEProduct can return different products.
		return getIssueProduct().getEProduct();
	}

	@Override
	public ILPEProduct getEProduct() {
		// This product is refreshed before its eProduct reference, so the second call works on
		// whatever reference the first leaves in the field.
		ILPPersistenceManager.instance().refreshTopicProduct(this);
		ILPPersistenceManager.instance().refreshEProduct(eProduct);
		return eProduct;
	}

	@Override
	public boolean isUpdateAvailable() {
		// An ORMLite closeable iterator keeps its database resources open until it is closed, so
		// close sits in finally and also runs on the early return.
		CloseableIterator<ILPTopicDefinition> topicDefIter = getTopicDefinitions().closeableIterator();
		try {
			while (topicDefIter.hasNext()) {
				ILPTopicDefinition topicDefinition = topicDefIter.next();

				// Stops at the first match: with definitions A without an update and B with one,
				// it returns true after B and never reads later ones; any exception ends the scan
				// with false.
				if (topicDefinition.isUpdateAvailable()) {
					return true;
				}
			}
		} catch (Exception e1) {
			logger.error("Could not check topic definitions for updates on product: " + this, e1);
		} finally {
			try {
				topicDefIter.close();
			} catch (IOException e) {
			}
		}
		return false;
	}

	@Override
	public List<ILPEProduct> getLicensedChildren() {
		return new ArrayList<ILPEProduct>();
	}

	@Override
	public List<ILPEProduct> getChildrenWithExcerpt() {
		return new ArrayList<ILPEProduct>();
	}

	@Override
	public List<ILPEProduct> getInstalledChildren() {
		return new ArrayList<ILPEProduct>();
	}

	@Override
	public ILPLicense determineLicense() {
		// With the first two levels null and the course product holding license L, L is returned.
		if (getLicense() != null) {
			return getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().getLicense() != null) {
			return getIssueProduct().getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().getCourseProduct().getLicense() != null) {
			return getIssueProduct().getCourseProduct().getLicense();
		}
		return null;
	}

	@Override
	public ILPLicense determineLicenseWithValidUsage() {
		// Unlike determineLicense, this tests whether usage is granted on each product and returns
		// that product's own license.
		if (isLicenseUsageGranted()) {
			return getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().isLicenseUsageGranted()) {
			return getIssueProduct().getLicense();
		} else if (getIssueProduct() != null && getIssueProduct().getCourseProduct().isLicenseUsageGranted()) {
			return getIssueProduct().getCourseProduct().getLicense();
		}
		logger.warn("Could not determine a valid license on product: " + this);
		return null;
	}

	@Override
	public ILPLicense determineLicenseWithPolicyGrantedAndUsageGranted() {
		// Here the license itself must pass isLicensePolicyGrantedAndUsageGranted; a level whose
		// license fails is skipped, not returned.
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
	public String toString() {
		return "ILPTopicProduct [topicReference=" + topicReference + ", issueProduct=" + issueProduct + "]";
	}

}
