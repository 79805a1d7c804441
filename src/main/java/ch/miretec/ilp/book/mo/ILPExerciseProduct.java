/*
 * Maps an exercise that belongs to an issue product, a course product or an e-product to the
 * ZILPEXERCISEPRODUCT table, with a reference string, an optional group number and an excerpt
 * flag. Its exercise definitions form a reverse collection that is created empty on first access
 * if none was loaded. getEProduct asks the persistence manager to refresh this product and then
 * its e-product. The parent comes from the course product when one is set, otherwise from the
 * issue product. The update check scans the definitions, and the three license lookups all search
 * in the same order: own license, course product, issue product, then the issue product's course.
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

/**
 * An exercise product represents an exercise assigned to an issue product or a course product.
 */
@DatabaseTable(tableName = ILPExerciseProduct.TABLE_NAME)
public class ILPExerciseProduct extends ILPAbstractProduct {
	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "ZILPEXERCISEPRODUCT";
	public static final String EXERCISE_REFERENCE_FIELD_NAME = "ZEXERCISEREFERENCE";
	public static final String ISSUE_PRODUCT_FK_FIELD_NAME = "ZISSUEPRODUCT";
	public static final String COURSE_PRODUCT_FK_FIELD_NAME = "ZCOURSEPRODUCT";
	public static final String EPRODUCT_FK_FIELD_NAME = "ZEPRODUCT";
	public static final String GROUP_FIELD_NAME = "ZGROUP";
	public static final String EXCERPT_FIELD_NAME = "ZEXCERPT";
	
	private static ILogger logger=ILPLogManager.getLogger(ILPExerciseProduct.class);

	@DatabaseField(columnName = EXERCISE_REFERENCE_FIELD_NAME, canBeNull = false, index=true)
	private String exerciseReference;

	/**
	 * Raw group number; getExerciseGroup converts it to ILPExercise.ExerciseGroup.
	 */
	@DatabaseField(columnName = GROUP_FIELD_NAME, index=true)
	private Integer group;
	
	@DatabaseField(columnName = EXCERPT_FIELD_NAME)
	private Boolean excerpt;
	
	/**
	 * The issue, course and e-product links are all nullable, and which ones are set decides
	 * getParent and the license search order.
	 */
	@DatabaseField(columnName = ISSUE_PRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index=true)
	private ILPIssueProduct issueProduct;

	@DatabaseField(columnName = COURSE_PRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index=true)
	private ILPCourseProduct courseProduct;

	@DatabaseField(columnName = EPRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index=true)
	private ILPEProduct eProduct;
	
	/**
	 * Reverse collection of definitions whose product key points here; it may be null until
	 * ORMLite assigns it or getExerciseDefinitions creates it.
	 */
	@ForeignCollectionField()
	private ForeignCollection<ILPExerciseDefinition> exerciseDefinitions;

	public ILPExerciseProduct() {
		super();
	}
	/**
	 * Sets only the e-product link, so the issue and course links stay null.
	 */
	public ILPExerciseProduct(ILPEProduct eProduct) {
		super();
		this.eProduct=eProduct;
	}
	public ForeignCollection<ILPExerciseDefinition> getExerciseDefinitions() {
		// Creates the collection lazily on first access. On SQLException the error is logged and a
		// notice is shown, and the field may still be null, so the method can return null.
		if (exerciseDefinitions==null) {
			try {
				// assign an empty foreign collection if none has been set yet
				ILPPersistenceManager.instance().getExerciseProductDao().assignEmptyForeignCollection(this, "exerciseDefinitions");
				// Loads the existing child rows from the database into the newly assigned
				// collection.
				exerciseDefinitions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exerciseProduct.exerciseDefinitions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return exerciseDefinitions;
	}
	public void setExerciseDefinitions(ForeignCollection<ILPExerciseDefinition> exerciseDefinitions) {
		this.exerciseDefinitions=exerciseDefinitions;
	}
	public String getExerciseReference() {
		return exerciseReference;
	}
	public void setExerciseReference(String exerciseReference) {
		this.exerciseReference=exerciseReference;
	}
	public Integer getGroup() {
		return group;
	}
	public void setGroup(Integer group) {
		this.group=group;
	}
	public ILPExercise.ExerciseGroup getExerciseGroup() {
		// A null group is returned as null rather than looked up.
		if (group==null) {
			return null;
		} else {
			return ILPExercise.ExerciseGroup.get(group);
		}
	}
	public Boolean getExcerpt() {
		return excerpt;
	}
	public void setExcerpt(Boolean excerpt) {
		this.excerpt=excerpt;
	}
	public ILPIssueProduct getIssueProduct() {
		return issueProduct;
	}
	public void setIssueProduct(ILPIssueProduct issueProduct) {
		this.issueProduct=issueProduct;
	}
	public ILPCourseProduct getCourseProduct() {
		return courseProduct;
	}
	public void setCourseProduct(ILPCourseProduct courseProduct) {
		this.courseProduct=courseProduct;
	}
	/** Sets the reference to EProduct */
	public void setEProduct(ILPEProduct eProduct) {
		this.eProduct=eProduct;
	}
	@Override
	public ILPEProduct getParent() {
		// The course product takes precedence; only when it is absent is the issue product's
		// e-product returned.
		if (getCourseProduct()!=null) {
			return getCourseProduct().getEProduct();
		} else {
			return getIssueProduct().getEProduct();
		}
	}
	/** Exercise products do not have any children */
	@Override
	public List<ILPEProduct> getLicensedChildren() {
		// Returns a fresh empty list on each call, and the two methods below do the same.
		return new ArrayList<ILPEProduct>();
	}
	/** Exercise products do not have any children */
	@Override
	public List<ILPEProduct> getInstalledChildren() {
		return new ArrayList<ILPEProduct>();
	}
	/** Exercise products do not have any children */
	@Override
	public List<ILPEProduct> getChildrenWithExcerpt() {
		return new ArrayList<ILPEProduct>();
	}
	/**
	 * Exercise product and EProduct are always refreshed before EProduct is returned
	 */
	@Override
	public ILPEProduct getEProduct() {
		// On every call this product is refreshed first and its e-product second, each through the
		// persistence manager.
		ILPPersistenceManager.instance().refreshExerciseProduct(this);
		ILPPersistenceManager.instance().refreshEProduct(eProduct);
		return eProduct;
	}
	/**
	 * An update is available if any of the exercise definitions has an update available
	 */
	@Override
	public boolean isUpdateAvailable() {
		// ORMLite's closeable iterator keeps a database cursor open, and the finally block closes
		// it on every exit, including the early return.
		CloseableIterator <ILPExerciseDefinition> it = getExerciseDefinitions().closeableIterator();
		try {
	    	while (it.hasNext()) {
	    		ILPExerciseDefinition exerciseDefinition = it.next();
				// as soon as an update is found, return true
	    		if (exerciseDefinition.isUpdateAvailable()) {
	    			return true;
	    		}
	    	}
		} catch (Exception e) {
			// Any error during iteration is treated as no update being available.
			return false;
		} finally {
			try {
	    		it.close();
	    	} catch (IOException e) {
	    		// ignore error
	    	}
	    }
		// no updates available
		return false;
	}
	/**
	 * Return first license found, search for any license that exists
	 */
	@Override
	public ILPLicense determineLicense() {
		// The first non-null license wins, in this order: own license, course product's, issue
		// product's, then the issue product's course. For example, if there is no own license and
		// the course product has one, the course license is returned even when the issue product
		// also has one.
		if (getLicense()!=null) {
			return getLicense();
		}
		if (getCourseProduct()!=null && getCourseProduct().getLicense()!=null) {
			return getCourseProduct().getLicense();
		}
		if (getIssueProduct()!=null && getIssueProduct().getLicense()!=null) {
			return getIssueProduct().getLicense();
		}
		
		// get license from the course
		if (getIssueProduct()!=null && getIssueProduct().getCourseProduct().getLicense()!=null) {
			return getIssueProduct().getCourseProduct().getLicense();
		}
		// Returns null when no level in the chain has a license.
		return null;
	}
	/**
	 * Return first license found which has a valid usage
	 */
	@Override
	public ILPLicense determineLicenseWithValidUsage() {
		// Uses the same order as determineLicense, but each step needs isLicenseUsageGranted on
		// that product, and the license returned is that product's getLicense.
		if (isLicenseUsageGranted()) {
			return getLicense();
		}
		if (getCourseProduct()!=null && getCourseProduct().isLicenseUsageGranted()) {
			return getCourseProduct().getLicense();
		}
		if (getIssueProduct()!=null && getIssueProduct().isLicenseUsageGranted()) {
			return getIssueProduct().getLicense();
		}

		// get license from the course
		if (getIssueProduct()!=null && getIssueProduct().getCourseProduct().isLicenseUsageGranted()) {
			return getIssueProduct().getCourseProduct().getLicense();
		}
		return null;
	}
	/**
	 * Return first license found which has a valid policy and valid usage
	 */
	@Override
	public ILPLicense determineLicenseWithPolicyGrantedAndUsageGranted() {
		// Uses the same order again, but a license counts only when it is non-null and
		// isLicensePolicyGrantedAndUsageGranted holds for it.
		if (getLicense()!=null && getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getLicense();
		}
		if (getCourseProduct()!=null && getCourseProduct().getLicense()!=null && getCourseProduct().getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getCourseProduct().getLicense();
		}
		if (getIssueProduct()!=null && getIssueProduct().getLicense()!=null && getIssueProduct().getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getIssueProduct().getLicense();
		}

		// get license from the course
		if (getIssueProduct()!=null && getIssueProduct().getCourseProduct().getLicense()!=null && getIssueProduct().getCourseProduct().getLicense().isLicensePolicyGrantedAndUsageGranted()) {
			return getIssueProduct().getCourseProduct().getLicense();
		}
		return null;
	}
	
	@Override
	public String toString() {
		return "ILPExerciseProduct [exerciseReference=" + exerciseReference + ", group=" + group + ", excerpt=" + excerpt + "]";
	}
}
