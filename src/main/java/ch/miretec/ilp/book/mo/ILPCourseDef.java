/*
 * Maps one row of the course definition table through ORMLite and fronts the course product it
 * points to. Most descriptive getters (title, authors, print code, publish date, mandant id) and
 * every typed property lookup go through getCourseProduct or getEProduct, so each such call first
 * asks the persistence manager to refresh the product. The issue and scenario specification
 * collections are filled lazily through the course definition DAO when ORMLite has not injected
 * them. An access policy is built from product properties and cached on the instance. equals and
 * hashCode combine the inherited state with courseId and reference.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.au.ILPRestrictedAccessAllTopicsPolicy;
import ch.miretec.ilp.book.au.ILPRestrictedNumberPolicy;
import ch.miretec.ilp.book.au.ILPUnrestrictedAccessPolicy;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPInstallationManager;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * The public column name constants are the ones the field annotations below use, so the mapping
 * and any code that names these columns share one spelling.
 */
@DatabaseTable(tableName = ILPCourseDef.TABLE_NAME)
public class ILPCourseDef extends AbstractCoreDataModel {

    public static final String TABLE_NAME = "ZILPCOURSEDEF";

    public static final String COURSEID_FIELD_NAME = "ZCOURSEID";
    public static final String REFERENCE_FIELD_NAME = "ZREFERENCE";
    public static final String LANGUAGECODE_FIELD_NAME = "ZLANGUAGECODE";
    public static final String TABORDER_FIELD_NAME = "ZTABORDER";
    public static final String TITLE_FIELD_NAME = "ZTITLE";
    public static final String EDITION_FIELD_NAME = "ZEDITION";
    public static final String COURSE_PRODUCT_FK_FIELD_NAME = "ZILPCOURSEPRODUCT";

    private static ILogger logger = ILPLogManager.getLogger(ILPCourseDef.class);

    /**
     * Has no database annotation, so it is never stored; it caches the policy built by
     * createAuthorizationPolicyFromPropertiesOfCourse and starts as null on every new or reloaded
     * instance.
     */
    private ILPAuthorizationManager.AuthorizationAccessPolicy authorizationAccessPolicy = null;

    @DatabaseField(canBeNull = false, columnName = COURSEID_FIELD_NAME, index = true)
    private String courseId;

    @DatabaseField(canBeNull = false, columnName = REFERENCE_FIELD_NAME, index = true)
    private String reference;

    /**
     * Required foreign key; ORMLite loads the product row together with this object and follows
     * further foreign references at most three levels deep.
     */
    @DatabaseField(canBeNull = false, columnName = COURSE_PRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true, maxForeignAutoRefreshLevel = 3)
    private ILPCourseProduct courseProduct;

    @DatabaseField(canBeNull = true, columnName = TABORDER_FIELD_NAME)
    private Integer tabOrder;

    /**
     * Edition of course (e.g. '1'). <br/>
     * A <code>null</code> edition is reported as 0. <br/>
     */
    @DatabaseField(canBeNull = true, columnName = EDITION_FIELD_NAME, index = true)
    private Integer edition;

    /**
     * Eager, so ORMLite fills it when the course is read, ordered by the issue table's ZORDER
     * column; on objects made by the constructors it stays null until getIssues assigns one.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "ZORDER")
    private ForeignCollection<ILPIssueDef> issues;

    /**
     * Lazy collection ordered by ZCOURSEDEF; null until ORMLite injects it or
     * getScenarioSpecifications assigns one.
     */
    @ForeignCollectionField(orderColumnName = "ZCOURSEDEF")
    private ForeignCollection<ILPScenarioSpecification> scenarioSpecifications;

    @DatabaseField(canBeNull = true, columnName = LANGUAGECODE_FIELD_NAME, index = true)
    private String languageCode;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows.
     */
    public ILPCourseDef() {

    }

    public ILPCourseDef(String courseId, String reference) {
        super();
        this.courseId = courseId;
        this.reference = reference;
    }

    public ILPCourseDef(String courseId, String reference, ILPCourseProduct courseProduct) {
        super();
        this.courseId = courseId;
        this.reference = reference;
        this.courseProduct = courseProduct;
    }

    public ILPEProduct getEProduct() {
        return getCourseProduct().getEProduct();
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Joins the two identifying fields with an underscore, e.g. courseId "C1" and reference "R2"
     * give "C1_R2"; a null part prints as "null".
     */
    public String getCourseId_reference() {
        return courseId + "_" + reference;
    }

    public String getAuthors() {
        return getCourseProduct().getAuthors();
    }

    /**
     * Null authors become "" and newlines become <br/>, so "\nA\nB" turns into "<br/>A<br/>B" and
     * the loop below then cuts away the leading break.
     */
    public String getAuthorsAsHtml() {
        String authors = getAuthors() != null ? getAuthors() : "";
        authors = authors.replace("\n", "<br/>");

        authors = StringHelper.trim(authors);

        // Remove leading line breaks
        while (authors.trim().startsWith("<br/>")) {
            authors = StringHelper.extractStringFrom_after(authors, "<br/>");
        }

        return authors;
    }

    public DateTime getPublishDate() {
        return getCourseProduct().getPublishDate();
    }

    public String getPrintCode() {
        return getCourseProduct().getPrintCode();
    }

    public String getTitle() {
        return getCourseProduct().getTitle();
    }

    public Integer getTabOrder() {
        return tabOrder;
    }

    public void setTabOrder(Integer tabOrder) {
        this.tabOrder = tabOrder;
    }

    public Integer getEdition() {
        if (edition == null) {
            return 0;
        }
        return edition;
    }

    public void setEdition(Integer edition) {
        this.edition = edition;
    }

    /**
     * Each call refreshes the product before returning it, so the delegating getters each trigger
     * that refresh, and methods like isFullyLoaded trigger it several times.
     */
    public ILPCourseProduct getCourseProduct() {
        ILPPersistenceManager.instance().refreshCourseProduct(courseProduct);
        return courseProduct;
    }

    public void setCourseProduct(ILPCourseProduct courseProduct) {
        this.courseProduct = courseProduct;
    }

    /**
     * A blank print code falls back to the edition as text, e.g. print code "  " with a null
     * edition gives "0".
     */
    public String getPrintCodeOrEdition() {
        return StringUtils.isNotBlank(getPrintCode()) ? getPrintCode() : "" + getEdition();
    }

    /**
     * When no collection is present, an empty one is assigned through the DAO, then reloaded from
     * the database and each element refreshed. On SQLException the error is only logged and the
     * result may be null, so callers must check it as hasSyncData does.
     */
    public ForeignCollection<ILPIssueDef> getIssues() {
        if (issues == null) {
            try {
                ILPPersistenceManager.instance().getCourseDefDao().assignEmptyForeignCollection(this, "issues");
                issues.refreshCollection();
                issues.refreshAll();
            } catch (SQLException e) {
                logger.error("Could not create empty foreign collection for course.issues", e);
            }
        }
        return issues;
    }

    public void setIssues(ForeignCollection<ILPIssueDef> issues) {
        this.issues = issues;
    }

    /**
     * Same lazy assignment as getIssues, but elements are not refreshed one by one; may also
     * return null after a logged SQLException.
     */
    public ForeignCollection<ILPScenarioSpecification> getScenarioSpecifications() {
        if (scenarioSpecifications == null) {
            try {
                ILPPersistenceManager.instance().getCourseDefDao().assignEmptyForeignCollection(this, "scenarioSpecifications");
                scenarioSpecifications.refreshCollection();
            } catch (SQLException e) {
                logger.error("Could not create empty foreign collection for course.scenarioSpecifications", e);
            }
        }
        return scenarioSpecifications;
    }

    public void setScenarioSpecifications(ForeignCollection<ILPScenarioSpecification> scenarioSpecifications) {
        this.scenarioSpecifications = scenarioSpecifications;
    }

    /**
     * Clearing the field makes the next getIssues call rebuild the collection from the database.
     */
    public void refreshIssuesCollection() {
        this.issues = null;
    }

    /**
     * Returns null both when the course manager finds nothing it returns and when it throws, the
     * latter after logging.
     */
    public ILPIssueDef firstIssue() {
        try {
            ILPIssueDef issueDef = ILPCourseManager.instance().fetchFirstIssueInCourse(this);
            return issueDef;
        } catch (PersistenceException e) {
            logger.error("Could not fetch first issue of course: " + this, e);
        }
        return null;
    }

    /**
     * Only runs a lookup when the product has a forceLoadIssueId property; the issue is searched
     * within this course's id and reference, and null comes back when the property is missing or
     * the lookup throws.
     */
    public ILPIssueDef getForceLoadIssue() {
        String forceLoadIssueId = getEProduct().propertyStringWithName_defaultValue("forceLoadIssueId", null);
        if (forceLoadIssueId != null) {
            try {
                ILPIssueDef issueDef = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(forceLoadIssueId, getCourseId(), getReference());
                return issueDef;
            } catch (PersistenceException e) {
                logger.error("Could not fetch forceLoad issue with issueId: " + forceLoadIssueId + " for coruse: " + this, e);
            }
        }
        return null;
    }

    /**
     * Decided by the product's course series; isIssueBased is its exact negation, so a series
     * whose flag is null counts as issue based.
     */
    public boolean isCourseBased() {
        return getCourseProduct().getCourseSeries().isCourseBased();
    }

    public boolean isIssueBased() {
        return !isCourseBased();
    }

    /**
     * True when any of the three split properties has a non-null value on the product, whatever
     * that value is.
     */
    public boolean hasSplittedIssues() {
        return getEProduct().propertyStringWithName_defaultValue("issueAutoSplit", null) != null
                || getEProduct().propertyStringWithName_defaultValue("issueSplitExpression", null) != null
                || getEProduct().propertyStringWithName_defaultValue("issueSplitLevel", null) != null;
    }

    public ForeignCollection<ILPProperty> getProperties() {
        return courseProduct.getProperties();
    }

    /**
     * Stores a join row linking this course to the group; a DAO failure surfaces as SQLException
     * to the caller.
     */
    public void addGrantedGroupObject(ILPGroup grantedGroup) throws SQLException {
        ILPCourseDef_Group info = new ILPCourseDef_Group(this, grantedGroup);
        ILPPersistenceManager.instance().getCourseDefGroupDao().create(info);
    }

    public void removeGrantedGroupObject(ILPGroup grantedGroup) {
        ILPCourseManager.instance().deleteGroup_fromCourse(grantedGroup, this);
    }

    public String getMandantId() {
        return getCourseProduct().getMandantId();
    }

    /**
     * A null or blank stored code reads as "DE"; the setter stores whatever it is given.
     */
    public String getLanguageCode() {
        return StringUtils.isNotBlank(this.languageCode) ? this.languageCode : "DE";
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getIsbnOrReference() {
        return getCourseProduct().getIsbnOrReference();
    }

    public String getProductReference() {
        return getCourseProduct().getProductReference();
    }

    /**
     * Creates a new installation manager for each call and rebuilds the content states of this
     * course's e-product.
     */
    public void updateContentState() {
        new ILPInstallationManager().rebuildContentStates(getEProduct());
    }

    public boolean hasExcerpt() {
        return getCourseProduct().hasExcerpt();
    }

    /**
     * These typed lookups all answer from the e-product's properties, so a course carries no
     * properties of its own here.
     */
    public ILPProperty propertyWithName_defaultProperty(String propertyName, ILPProperty defaultProperty) {
        return getEProduct().propertyWithName_defaultProperty(propertyName, defaultProperty);
    }

    public boolean propertyBooleanWithName_defaultValue(String propertyName, boolean defaultValue) {
        return getEProduct().propertyBooleanWithName_defaultValue(propertyName, defaultValue);
    }

    public float propertyFloatWithName_defaultValue(String propertyName, float defaultValue) {
        return getEProduct().propertyFloatWithName_defaultValue(propertyName, defaultValue);
    }

    public int propertyIntWithName_defaultValue(String propertyName, int defaultValue) {
        return getEProduct().propertyIntWithName_defaultValue(propertyName, defaultValue);
    }

    public String propertyStringWithName_defaultValue(String propertyName, String defaultValue) {
        return getEProduct().propertyStringWithName_defaultValue(propertyName, defaultValue);
    }

    /**
     * A null result from the factory is not cached, so with an unknown policy name every call
     * re-reads the properties and logs the error again.
     */
    public ILPAuthorizationManager.AuthorizationAccessPolicy getAuthorizationAccessPolicy() {
        if (this.authorizationAccessPolicy == null) {
            this.authorizationAccessPolicy = createAuthorizationPolicyFromPropertiesOfCourse();
        }
        return this.authorizationAccessPolicy;
    }

    public void setAuthorizationAccessPolicy(ILPAuthorizationManager.AuthorizationAccessPolicy authorizationAccessPolicy) {
        this.authorizationAccessPolicy = authorizationAccessPolicy;
    }

    /**
     * Reads all four properties up front, then picks by exact, case-sensitive name. With no
     * properties set it returns a restricted-number policy allowing 10 accesses with countPerIssue
     * false; restrictedTag is used only by the all-topics policy and may be null. Any other name
     * is logged and yields null.
     */
    public ILPAuthorizationManager.AuthorizationAccessPolicy createAuthorizationPolicyFromPropertiesOfCourse() {
        String accessPolicy = getEProduct().propertyStringWithName_defaultValue("AuthorizationAccessPolicy", "ILPRestrictedNumberPolicy");
        int numberOfAllowedAccesses = getEProduct().propertyIntWithName_defaultValue("AuthorizationAccessPolicy.numberOfAllowedAccesses", 10);
        boolean countPerIssue = getEProduct().propertyBooleanWithName_defaultValue("AuthorizationAccessPolicy.countPerIssue", false);
        String restrictedTag = getEProduct().propertyStringWithName_defaultValue("AuthorizationAccessPolicy.restrictedTag", null);
        if (accessPolicy.equals("ILPRestrictedNumberPolicy")) {
            return ILPRestrictedNumberPolicy.policyWithNumberOfAllowedAccesses_countPerIssue(numberOfAllowedAccesses, countPerIssue);
        } else if (accessPolicy.equals("ILPRestrictedAccessAllTopicsPolicy")) {
            return ILPRestrictedAccessAllTopicsPolicy.policyWithRestrictedTag(restrictedTag);
        } else if (accessPolicy.equals("ILPUnrestrictedAccessPolicy")) {
            return ILPUnrestrictedAccessPolicy.policy();
        } else {
            logger.error(String.format(Locale.ENGLISH, "Undefined authorizationAccessPolicy: %s", accessPolicy));
        }
        return null;
    }

    /**
     * Stores a join row linking the scenario definition to this course; DAO failures surface as
     * SQLException.
     */
    public void addScenarioDefinitionObject(ILPScenarioDefinition scenarioDefinition) throws SQLException {
        ILPScenarioDefinition_CourseDef relation = new ILPScenarioDefinition_CourseDef(scenarioDefinition, this);
        ILPPersistenceManager.instance().getScenarioDefCourseDao().create(relation);
    }

    public boolean isFixedLayout() {
        return getCourseProduct().isFixedLayout();
    }

    public boolean hasEditableFields() {
        return getCourseProduct().hasEditableFields();
    }

    public boolean hasSyncData() {
    	// True as soon as one issue has a last sync time; no issues, or issues that could not be
    	// loaded (already logged by getIssues), gives false.
    	ForeignCollection<ILPIssueDef> issueDefs = getIssues();
    	if (issueDefs == null) {
    		return false;
    	}
    	for (ILPIssueDef issueDef : issueDefs) {
			if (issueDef.getLastSync() != null) {
				return true;
			}
		}
        return false;
    }

    // ====================
    // equals and hashCode
    // ====================

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes the inherited hash with courseId and reference using the usual 31 multiplier, null
        // parts counting as 0, so any two objects equal by equals share a hash.
        int result = super.hashCode();
        result = prime * result + ((courseId == null) ? 0 : courseId.hashCode());
        result = prime * result + ((reference == null) ? 0 : reference.hashCode());
        return result;
    }

    /**
     * Equal only when the inherited equality holds, the runtime classes match exactly (so a
     * subclass instance never equals this class), and courseId and reference match, with null
     * matching null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ILPCourseDef other = (ILPCourseDef) obj;
        if (courseId == null) {
            if (other.courseId != null) {
                return false;
            }
        } else if (!courseId.equals(other.courseId)) {
            return false;
        }
        if (reference == null) {
            if (other.reference != null) {
                return false;
            }
        } else if (!reference.equals(other.reference)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // getProductReference goes through getCourseProduct, so building this string, as the log
        // messages above do, also refreshes the product.
        return "ILPCourseDef [courseId=" + courseId + ", reference=" + reference + ", productReference=" + getProductReference() + ", pk=" + pk + "]";
    }

	/**
	 * A missing product or e-product gives false; otherwise the e-product's own loaded state
	 * decides.
	 */
	public boolean isFullyLoaded() {
		if (getCourseProduct() == null) {
			return false;
		} else 	if (getCourseProduct().getEProduct() == null) {
			return false;
		}
		
		return getCourseProduct().getEProduct().isFullyLoaded();
	}
	
	/**
	 * Also false when the product or e-product is missing, so such a course counts as neither
	 * fully loaded nor not loaded; true only for the NOT_LOADED and UNDEFINED content states.
	 */
	public boolean isNotLoaded() {
		
		if(getCourseProduct() == null) {
			return false;
		} else if(getCourseProduct().getEProduct() == null) {
			return false;
		}
		ILPBookTypes.ContentState contentStateEnum = getCourseProduct().getEProduct().getContentStateEnum();
		return ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED.equals(contentStateEnum) || ILPBookTypes.ContentState.CONTENT_STATE_UNDEFINED.equals(contentStateEnum);
	}
	
	/**
	 * Read from the e-product's eTest property, false when it is not set.
	 */
	public boolean isETest() {
        return propertyBooleanWithName_defaultValue("eTest", false);
	}
}
