/*
 * Maps one row of the ZILPISSUEDEF table through ORMLite, linking an issue to its course and its
 * issue product, and exposes the topics, resources and exercises that point back to it as lazily
 * created foreign collections. Getters for the course and the issue product refresh them through
 * the persistence manager before returning them. Title, ISBN, authors and e-product fall back to
 * or come from that product. Named properties are looked up in the issue's e-product first, then
 * the course's e-product, then the caller's default. A separate in-memory Properties object,
 * filled by reloadBookProperties, serves the bookProperty lookups.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPInstallationManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPIssueDef.TABLE_NAME)
public class ILPIssueDef extends AbstractCoreDataModel {

	private static ILogger logger = ILPLogManager.getLogger(ILPIssueDef.class);

	public static final String TABLE_NAME = "ZILPISSUEDEF";

	public static final String ISSUEID_FIELD_NAME                   = "ZISSUEID";
	public static final String ISSUE_REFERENCE_FIELD_NAME           = "ZREFERENCE";
	public static final String TITLE_FIELD_NAME                     = "ZTITLE";
	public static final String ORDER_FIELD_NAME                     = "ZORDER";
	public static final String AVAILABLEFORDOWNLOAD_FIELD_NAME      = "ZAVAILABLEFORDOWNLOAD";
	public static final String LASTUPDATE_FIELD_NAME                = "ZLASTUPDATE";
	public static final String TOUCHDATE_FIELD_NAME                 = "ZTOUCHDATE";
	public static final String LASTSYNC_FIELD_NAME                  = "ZLASTSYNC";
	public static final String DEFERRED_SYNC_FIELD_NAME             = "ZDEFERREDSYNC";
	public static final String COURSE_FK_FIELD_NAME                 = "ZCOURSE";
	public static final String TAG_FIELD_NAME                       = "ZTAG";
	public static final String DEFAULTISSUE_FIELD_NAME              = "ZDEFAULTISSUE";
	public static final String ISSUE_PRODUCT_FK_FIELD_NAME          = "ZISSUEPRODUCT";
	public static final String ABSTRACT_FK_FIELD_NAME          		= "ZABSTRACT";
	public static final String AUTHOR_FIELD_NAME          			= "ZAUTHORS";

	/**
	 * Required identifier; getIssueNumber and issuePostifx derive their results from the part of
	 * it that StringHelper extracts after the course id.
	 */
	@DatabaseField(columnName = ISSUEID_FIELD_NAME, index=true, canBeNull=false)
	private String issueId;

	@DatabaseField(columnName = ISSUE_REFERENCE_FIELD_NAME, index=true, canBeNull=true)
	private String reference;

	@DatabaseField(columnName = TAG_FIELD_NAME, index=true, canBeNull=true)
	private String tag;

	@DatabaseField(columnName = DEFAULTISSUE_FIELD_NAME, index=true, canBeNull=true)
	private Boolean defaultIssue;

	@DatabaseField(columnName = TITLE_FIELD_NAME, index=true, canBeNull=true)
	private String title;
	
	@DatabaseField(columnName = ORDER_FIELD_NAME, index=true, canBeNull=true)
	private Integer order;

	@DatabaseField(columnName = AVAILABLEFORDOWNLOAD_FIELD_NAME, canBeNull=true)
	private Boolean availableForDownload;

	@DatabaseField(columnName = LASTUPDATE_FIELD_NAME, canBeNull=true)
	@Deprecated
	private DateTime lastUpdate;

	@DatabaseField(columnName = TOUCHDATE_FIELD_NAME, index=true, canBeNull=true)
	private DateTime touchDate;
		
	@DatabaseField(columnName = LASTSYNC_FIELD_NAME, canBeNull=true)
	private DateTime lastSync;

	@DatabaseField(columnName = DEFERRED_SYNC_FIELD_NAME, index=true, canBeNull=true)
	private Boolean deferredSync;
	
	/**
	 * With foreignAutoRefresh set, ORMLite loads the course when this row is read, following
	 * nested foreign objects at most three levels deep.
	 */
	@DatabaseField(columnName = COURSE_FK_FIELD_NAME, foreign=true, index=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=3)
	private ILPCourseDef course;

	@DatabaseField(columnName = ISSUE_PRODUCT_FK_FIELD_NAME, canBeNull=true, foreign=true, index=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=3)
	private ILPIssueProduct issueProduct;

	// Dont set explicitely
	@ForeignCollectionField
	private ForeignCollection<ILPResource> resources;

	// Dont set explicitely
	@ForeignCollectionField(orderColumnName=ORDER_FIELD_NAME)
	private ForeignCollection<ILPTopic> topics;

	// Dont set explicitely
	@ForeignCollectionField(orderColumnName=ORDER_FIELD_NAME)
	private ForeignCollection<ILPExercise> exercises;

	/**
	 * Not persisted. Holds the properties loaded from the book resources.
	 */
	private Properties bookProperties;

	/**
	 * No-argument constructor that ORMLite uses to build instances when reading rows.
	 */
	public ILPIssueDef() {
	}

	public ILPIssueDef(String issueId) {
		this.issueId = issueId;
	}

	public ILPIssueDef(String issueId, String reference) {
		this.issueId = issueId;
		this.reference = reference;
	}

	/**
	 * Returns null when no issue product is linked; each getIssueProduct call here refreshes the
	 * product again.
	 */
	public ILPEProduct getEProduct() {
		if (getIssueProduct() != null) {
			return getIssueProduct().getEProduct();
		}
		return null;
	}

	/**
	 * Parses the extracted suffix as an int. Any failure (no course, no suffix, non-numeric text)
	 * is logged and yields 0, so 0 means "unknown". For example, a suffix of "3" gives 3, but "3a"
	 * throws NumberFormatException and gives 0.
	 */
	public int getIssueNumber() {
		try {
			String courseId = getCourse().getCourseId();
			return Integer.parseInt(StringHelper.extractString_after(getIssueId(), courseId));
		} catch (Exception e) {
			logger.error("Could not extract issueNumber from: "+getIssueId());
			return 0;
		}
	}

	/**
	 * Only the extraction is inside the try; the course is fetched before it. If extraction fails,
	 * the whole issueId is returned instead of a suffix.
	 */
	public String issuePostifx() {
		String issueId = getIssueId();
		String courseId = getCourse().getCourseId();
		try {
			return StringHelper.extractString_after(issueId, courseId);
		} catch (Exception e) {
			logger.error("Could not extract issuePostfix from: "+getIssueId());
			return issueId;
		}
	}


	/*
	 * Setter / Getter
	 */

	public ILPIssueProduct getIssueProduct() {
		// Refreshes the foreign issue product through the persistence manager on every call, so
		// callers see its loaded fields and not just its id.
		ILPPersistenceManager.instance().refreshIssueProduct(issueProduct);
		return issueProduct;
	}

	public void setIssueProduct(ILPIssueProduct issueProduct) {
		this.issueProduct = issueProduct;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * Null parts are concatenated as the text "null", so issueId "A" with no reference gives
	 * "A_null".
	 */
	public String getIssueId_reference() {
		return issueId+"_"+reference;
	}

	/**
	 * A stored title wins, even an empty one; only a null title falls back to the issue product's
	 * title, and the result is null if there is no product either.
	 */
	public String getTitle() {
		String t = title;
		if (t == null) {
			if (getIssueProduct() != null) {
				t = getIssueProduct().getTitle();
			}
		}
		return t;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * Assumes an issue product is linked; the same holds for the other getters that delegate to
	 * getIssueProduct() without a null check.
	 */
	public String getIsbn() {
		return getIssueProduct().getIsbn();
	}

	public String getIsbnOrReference() {
		return getIssueProduct().getIsbnOrReference();
	}

	/**
	 * A null column value counts as false, so this never returns null.
	 */
	public Boolean isAvailableForDownload() {
		return availableForDownload != null && availableForDownload;
	}

	public void setAvailableForDownload(Boolean availableForDownload) {
		this.availableForDownload = availableForDownload;
	}

	@Deprecated
	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	@Deprecated
	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	@Deprecated
	public void setLastUpdate(Date date) {
		if (date != null) {
			lastUpdate = new DateTime(date);
		} else {
			lastUpdate = null;
		}
	}
	
	public DateTime getTouchDate() {
		return touchDate;
	}

	public void setTouchDate(DateTime touchDate) {
		this.touchDate = touchDate;
	}

	/**
	 * A null Date clears the touch date rather than setting it.
	 */
	public void setTouchDate(Date date) {
		if (date != null) {
			touchDate = new DateTime(date);
		} else {
			touchDate = null;
		}
	}

	/**
	 * An unset touch date never counts as touched. The comparison is strict, so an equal instant
	 * gives false. Joda reads a null date as the current time.
	 */
	public boolean isTouchedAfter(Date date) {
		if (touchDate == null) {
			return false;
		}		
		return touchDate.isAfter(new DateTime(date));
	}
	
	public DateTime getLastSync() {
		return lastSync;
	}

	public void setLastSync(DateTime lastSync) {
		this.lastSync = lastSync;
	}

	public void setLastSync(Date date) {
		if (date != null) {
			lastSync = new DateTime(date);
		} else {
			lastSync = null;
		}
	}

	/**
	 * Sync is offered only while no last-sync time has been recorded.
	 */
	public boolean isSynchAvailable() {
		return lastSync == null;
	}

	public Boolean getDeferredSync() {
		return deferredSync;
	}

	/**
	 * Null means false here, while getDeferredSync returns the raw, possibly null, value.
	 */
	public boolean isDeferredSync() {
		return deferredSync != null ? deferredSync : false;
	}
	
	public void setDeferredSync(Boolean deferredSync) {
		this.deferredSync = deferredSync;
	}
	
	public ILPCourseDef getCourse() {
		ILPPersistenceManager.instance().refreshCourse(course);
		return course;
	}

	public void setCourse(ILPCourseDef course) {
		this.course = course;
	}

	/**
	 * On first access, the DAO assigns an empty foreign collection to the field named "resources",
	 * and refreshCollection then loads its rows. That name must match the field. On SQLException
	 * the error is logged, an internal-error notice is shown, and the field may still be null when
	 * returned.
	 */
	public ForeignCollection<ILPResource> getResources() {
		if (resources == null) {
			try {
				ILPPersistenceManager.instance().getIssueDefDao().assignEmptyForeignCollection(this, "resources");
				resources.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for issue.resources", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return resources;
	}

	public void setResources(ForeignCollection<ILPResource> resources) {
		this.resources = resources;
	}

	public ForeignCollection<ILPTopic> getTopics() {
		if (topics == null) {
			try {
				ILPPersistenceManager.instance().getIssueDefDao().assignEmptyForeignCollection(this, "topics");
				topics.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for issue.topics", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return topics;
	}

	public void setTopics(ForeignCollection<ILPTopic> topics) {
		this.topics = topics;
	}

	public ForeignCollection<ILPExercise> getExercises() {
		// Unlike the other two collections, this one is created only when the issue DAO exists;
		// otherwise null is returned.
		if (exercises == null && ILPPersistenceManager.instance().getIssueDefDao() != null) {
			try {
				ILPPersistenceManager.instance().getIssueDefDao().assignEmptyForeignCollection(this, "exercises");
				exercises.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for issue.exercises", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return exercises;
	}

	public void setExercises(ForeignCollection<ILPExercise> exercises) {
		this.exercises = exercises;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns the first topic in ORDER column order, or null if there is none. The iterator is
	 * closed in finally so its database cursor is released on every path; errors on close are
	 * ignored.
	 */
	public ILPTopic getFirstTopic() {
		CloseableIterator<ILPTopic> it = getTopics().closeableIterator();
		try {
			if (it.hasNext()) {
				ILPTopic topic = it.next();
				return topic;
			}
			return null;
		}
		finally {
			if (it != null) { 
				try {
					it.close();
				} 
				catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Same pattern as getFirstTopic, over exercises ordered by the ORDER column.
	 */
	public ILPExercise getFirstExercise() {
		CloseableIterator<ILPExercise> it = getExercises().closeableIterator();
		try {
			if (it.hasNext()) {
				ILPExercise exercise = it.next();
				return exercise;
			}
			return null;
		}
		finally {
			if (it != null) { 
				try {
					it.close();
				} 
				catch (IOException e) {

				}
			}
		}
	}

	/**
	 * May return null, because the column is nullable and not defaulted.
	 */
	public Boolean isDefaultIssue() {
		return defaultIssue;
	}

	public void setDefaultIssue(Boolean defaultIssue) {
		this.defaultIssue = defaultIssue;
	}

	/**
	 * True only when the course e-product defines "forceLoadIssueId" and it equals this issueId
	 * exactly.
	 */
	public boolean isForceLoad() {
		String forceLoadId = getCourse().getEProduct().propertyStringWithName_defaultValue("forceLoadIssueId", null);
		if (forceLoadId != null) {
			return issueId.equals(forceLoadId);
		}
		return false;
	}

	public String getAuthors() {
		return getIssueProduct().getAuthors();
	}

	/**
	 * Null authors become "". Newlines are turned into <br/> tags, the text is trimmed, and
	 * leading <br/> tags are cut off one at a time. For example, "\nA\nB" becomes "<br/>A<br/>B"
	 * and then "A<br/>B".
	 */
	public String getAuthorsAsHtml() {
		String ret = getAuthors() != null ? getAuthors(): "";
		ret = ret.replace("\n", "<br/>");
		ret = StringHelper.trim(ret);
		while (ret.trim().startsWith("<br/>")) {
			ret = StringHelper.extractStringFrom_after(ret, "<br/>");
		}
		return ret;
	}

	/**
	 * The course e-product's value, with the caller's default as its fallback, becomes the
	 * fallback for the issue e-product. So the issue overrides the course, and the course
	 * overrides the default. The same layering is used by the float, int and string variants
	 * below.
	 */
	public boolean propertyBooleanWithName_defaultValue(String name, boolean defaultValue) {
		return getEProduct().propertyBooleanWithName_defaultValue(name, getCourse().getEProduct().propertyBooleanWithName_defaultValue(name, defaultValue));
	}

	public float propertyFloatWithName_defaultValue(String name, float defaultValue) {
		return getEProduct().propertyFloatWithName_defaultValue(name, getCourse().getEProduct().propertyFloatWithName_defaultValue(name, defaultValue));
	}

	public int propertyIntWithName_defaultValue(String name, int defaultValue) {
		return getEProduct().propertyIntWithName_defaultValue(name, getCourse().getEProduct().propertyIntWithName_defaultValue(name, defaultValue));
	}

	public String propertyStringWithName_defaultValue(String name, String defaultValue) {
		return getEProduct().propertyStringWithName_defaultValue(name, getCourse().getEProduct().propertyStringWithName_defaultValue(name, defaultValue));
	}

	/**
	 * Returns the default when no book properties are loaded or the key has no value.
	 */
	public Object bookPropertyForKey_defaultValue(String key, Object defaultValue) {
		if (bookProperties == null) {
			return defaultValue;
		}
		Object ret = bookProperties.get(key);
		return ret != null ? ret : defaultValue;
	}

	/**
	 * Only non-blank String values are parsed; anything other than "true" (case-insensitive)
	 * yields false. Missing, blank or non-string values give the default.
	 */
	public boolean bookPropertyBooleanForKey_defaultValue(String key, boolean defaultValue) {
		Object value = bookPropertyForKey_defaultValue(key, null);
		if (value != null && value instanceof String) {
			String s = (String)value;
			if (StringUtils.isNotBlank(s)) {
				return Boolean.parseBoolean(s);
			}
		}
		return defaultValue;
	}

	/**
	 * Non-numeric text makes Float.parseFloat throw NumberFormatException, which is not caught
	 * here.
	 */
	public float bookPropertyFloatForKey_defaultValue(String key, float defaultValue) {
		Object value = bookPropertyForKey_defaultValue(key, null);
		if (value != null && value instanceof String) {
			String s = (String)value;
			if (StringUtils.isNotBlank(s)) {
				return Float.parseFloat(s);
			}
		}
		return defaultValue;
	}

	/**
	 * Non-integer text makes Integer.parseInt throw NumberFormatException to the caller.
	 */
	public int bookPropertyIntForKey_defaultValue(String key, int defaultValue) {
		Object value = bookPropertyForKey_defaultValue(key, null);
		if (value != null && value instanceof String) {
			String s = (String)value;
			if (StringUtils.isNotBlank(s)) {
				return Integer.parseInt(s);
			}
		}
		return defaultValue;
	}

	/**
	 * A String value is returned as is, blank included; any other type falls back to the default.
	 */
	public String bookPropertyStringForKey_defaultValue(String key, String defaultValue) {
		Object value = bookPropertyForKey_defaultValue(key, null);
		if (value != null && value instanceof String) {
			return (String)value;
		}
		return defaultValue;
	}
	
	/**
	 * Uses the layered issue-then-course lookup, so this is null when neither e-product defines
	 * "edition".
	 */
	public String getEdition() {
		return propertyStringWithName_defaultValue("edition", null);
	}

	/**
	 * Licensing is per issue exactly when the course is not course-based.
	 */
	public boolean isIssueBasedLicensed() {
		return !getCourse().isCourseBased();
	}
	
	public boolean isExcerpt() {
		return getIssueProduct().isExcerpt();
	}

	public String getProductReference() {
		return getIssueProduct().getProductReference();
	}

	/**
	 * Exercises are shuffled only when the configured sort field for this group is "randomId".
	 */
	public boolean shouldRandomizeExercises(ILPExercise.ExerciseGroup exerciseGroup) {
		String sortStr = ILPExercise.sortFieldForIssue_exerciseGroup(this, exerciseGroup);
		if ("randomId".equals(sortStr)) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean isUpdateAvailable() {
		return getIssueProduct().isUpdateAvailable();
	}

	public Properties getBookProperties() {
		return bookProperties;
	}

	public void setBookProperties(Properties bookProperties) {
		this.bookProperties = bookProperties;
	}

	/**
	 * Properties are cleared first so values from an earlier load cannot survive. The book
	 * additions are then loaded before the exercise additions. On PersistenceException the failure
	 * is only logged, so the properties may be null or only partly loaded.
	 */
	public void reloadBookProperties() {
		try {
			setBookProperties(null);
			ILPInitializer.instance().configureBookPropertiesForResourceNamed_issue(ILPInitializer.ILPBOOKADDITIONS_PROPERTIES, this);
			ILPInitializer.instance().configureBookPropertiesForResourceNamed_issue(ILPInitializer.ILPEXERCISEADDITIONS_PROPERTIES, this);
		} catch (PersistenceException e) {
			logger.error("Could not reload book properties for issue: "+this, e);
		}
	}
	
	/**
	 * Builds a new installation manager on each call and rebuilds content states for the whole
	 * e-product of this issue.
	 */
	public void updateContentState() {
		ILPInstallationManager iManager = new ILPInstallationManager();
		iManager.rebuildContentStates(getEProduct());
	}
	
	/**
	 * The author comes from the first topic's definition; if that gives none, it comes from the
	 * first exercise's definition. A result of 0 counts as missing. For example, a topic author of
	 * null and an exercise author of 5 give 5, and if both are missing the result is 1. Any
	 * exception also yields 1.
	 */
	public int detectAuthorId() {
		int defaultRet = 1;
		int ret = 0;
		try {
			ILPTopic firstTopic = getFirstTopic();
			if (firstTopic != null 
					&& firstTopic.getTopicDefinition() != null 
					&& firstTopic.getTopicDefinition().getAuthorId() != null) {
				ret = firstTopic.getTopicDefinition().getAuthorId();
			}
			ILPExercise  firstExercise = getFirstExercise();
			if (ret == 0 
					&& firstExercise != null 
					&& firstExercise.getExerciseDefinition() != null 
					&& firstExercise.getExerciseDefinition().getAuthorId() != null) {
				ret = firstExercise.getExerciseDefinition().getAuthorId();
			}
		} 
		catch (Exception e) {
			logger.warn("Could not detect authorId on issue, taking default "+defaultRet, e);
			return defaultRet;
		}
		return ret != 0 ? ret : defaultRet;
	}

	/**
	 * Hashes the superclass value plus the same three fields that equals compares, keeping the two
	 * consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((course == null) ? 0 : course.hashCode());
		result = prime * result + ((issueId == null) ? 0 : issueId.hashCode());
		result = prime * result + ((reference == null) ? 0 : reference.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPIssueDef other = (ILPIssueDef) obj;
		if (course == null) {
			if (other.course != null)
				return false;
		} else if (!course.equals(other.course))
			return false;
		if (issueId == null) {
			if (other.issueId != null)
				return false;
		} else if (!issueId.equals(other.issueId))
			return false;
		if (reference == null) {
			if (other.reference != null)
				return false;
		} else if (!reference.equals(other.reference))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Includes pk, which is inherited from the superclass.
		return "ILPIssueDef [issueId=" + issueId + ", reference=" + reference + ", pk=" + pk + "]";
	}

	
}
