/*
 * ILPExercise maps one row of the ZILPEXERCISE table through ORMLite. It holds the exercise's
 * scalar columns, foreign links to a definition, resource, topic, issue and parent exercise, and
 * foreign collections of child exercises, questions, notes, local store items and scenario
 * elements; each collection is attached on first access when ORMLite has not injected it. The
 * exercise body lives in the linked ILPResource, and both the body and the explanation text pass
 * through ILPBookSettingsHelper encrypt calls on write and decrypt calls on read. Classification,
 * referenced-resource and sharing queries are delegated to ILPCourseManager, and their persistence
 * failures are logged and turned into null, false or partial results. Nested ExerciseType,
 * ExerciseGroup, ExerciseSubGroup and ExerciseDifficultyType turn the integer codes stored in
 * type, group, subGroup and difficulty into objects and back.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * The Class ILPExercise.
 */
@DatabaseTable(tableName = ILPExercise.TABLE_NAME)
public class ILPExercise extends AbstractCoreDataModel {

	/**
	 * Column names used by the DatabaseField annotations below. sqlFieldForName also returns them,
	 * so they must stay identical to the real column names.
	 */
	public static final String	TITLE_FIELD_NAME			= "ZTITLE";
	public static final String	REFERENCE_FIELD_NAME		= "ZREFERENCE";
	public static final String	SORTKEY_FIELD_NAME			= "ZSORTKEY";
	public static final String	RANDOMID_FIELD_NAME			= "ZRANDOMID";
	public static final String	ORDER_FIELD_NAME			= "ZORDER";
	public static final String	LEVEL_FIELD_NAME			= "ZLEVEL";
	public static final String	LASTACCESS_FIELD_NAME		= "ZLASTACCESS";
	public static final String	PROCESSED_FIELD_NAME		= "ZPROCESSED";
	public static final String	PROCESSEDDATE_FIELD_NAME	= "ZPROCESSEDDATE";
	public static final String	GROUP_FIELD_NAME			= "ZGROUP";
	public static final String	SUBGROUP_FIELD_NAME			= "ZSUBGROUP";	
	public static final String	RATING_FIELD_NAME			= "ZRATING";
	public static final String	RANDOMIZED_FIELD_NAME		= "ZRANDOMIZED";
	public static final String	DIFFICULTY_FIELD_NAME		= "ZDIFFICULTY";
	public static final String	HINTTEXT_FIELD_NAME			= "ZHINTTEXT";
	public static final String	DUEDATE_FIELD_NAME			= "ZDUEDATE";
	public static final String	TAG_FIELD_NAME				= "ZTAG";
	public static final String	TYPE_FIELD_NAME				= "ZTYPE";
	public static final String	EXERCISEID_FIELD_NAME		= "ZEXERCISEID";
	public static final String	ISSUE_FK_FIELD_NAME			= "ZISSUE";
	public static final String	PARENT_FK_FIELD_NAME		= "ZPARENT";
	public static final String	EXERCISE_DEFINITION_FK_FIELD_NAME = "ZTOPICDEFINITION";
	public static final String	RESOURCE_FK_FIELD_NAME		= "ZRESOURCE";
	public static final String	NODEID_FIELD_NAME			= "ZNODEID";
	public static final String	TOPIC_ID_FIELD_NAME			= "ZTOPIC";
	public static final String	TOPIC_REFERENCE_FIELD_NAME	= "ZTOPICREFERENCE";
	public static final String	BOOKMARK_COLOR_INDEX_FIELD_NAME = "ZBOOKMARKCOLORINDEX";	
	public static final String	SELECTED_FIELD_NAME			= "ZSELECTED";
	public static final String	PRESENTATIONPROPERTIES_FIELD_NAME	= "ZPRESENTATIONPROPERTIES";
	public static final String	EXPLANATION_TEXT			= "ZEXPLANATIONTEXT";
	public static final String	MAX_POINTS					= "ZMAXPOINTS";
	
	/**
	 * Keys looked up in the presentationProperties string through propertyFor and the typed
	 * property readers further down.
	 */
	public static final String PRESENTATION_PROPERTY_FIXED_LAYOUT		= "fixedLayout";
	public static final String PRESENTATION_PROPERTY_CROSSWORD_WIDTH	= "CrosswordWidth";
	public static final String PRESENTATION_PROPERTY_CROSSWORD_HEIGHT	= "CrosswordHeight";
	
	/**
	 * Static logger shared by the outer class and the static methods of the nested ExerciseGroup.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPExercise.class);

	/** The Constant TABLE_NAME. */
	public static final String TABLE_NAME = "ZILPEXERCISE";

	/** The linked topic_definition. */
	@DatabaseField(columnName = EXERCISE_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, canBeNull = true, index = true, maxForeignAutoRefreshLevel = 3)
	private ILPExerciseDefinition	exerciseDefinition;

	/** The exercise id. */
	@DatabaseField(columnName = EXERCISEID_FIELD_NAME, canBeNull = false, index = true)
	private String exerciseId;

	/** The group number. */
	@DatabaseField(columnName = GROUP_FIELD_NAME, canBeNull = true, index = true)
	private Integer group;

	/**
	 * Sort position among siblings. The same column orders the children collection, and it is the
	 * fallback column of sqlFieldForName and the default sort field of
	 * sortFieldForIssue_exerciseGroup.
	 */
	@DatabaseField(columnName = ORDER_FIELD_NAME, canBeNull = true, index = true)
	private Integer order;

	/** The level */
	@DatabaseField(columnName = LEVEL_FIELD_NAME, canBeNull = true, index = true)
	private Integer level;

	/** The processed flag. */
	@DatabaseField(columnName = PROCESSED_FIELD_NAME, canBeNull = true, index = true)
	private Boolean processed;

	/**
	 * This is not a database column. It is a per-instance cache filled by
	 * getQuestionsPossiblyRandomized and cleared by setQuestions, so a shuffled order stays the
	 * same for as long as this object lives.
	 */
	private List<ILPQuestion>		questionsPossiblyRandomized;

	/** The processed date. */
	@DatabaseField(columnName = PROCESSEDDATE_FIELD_NAME, canBeNull = true)
	private DateTime				processedDate;

	/** The reference. */
	@DatabaseField(columnName = REFERENCE_FIELD_NAME, canBeNull = true, index = true)
	private String					reference;

	/** Whether this exercise is selected */
	@DatabaseField(columnName = SELECTED_FIELD_NAME, canBeNull = true, index = true)
	private Boolean					selected;

	/** The title. */
	@DatabaseField(columnName = TITLE_FIELD_NAME, canBeNull = true, index = true)
	private String					title;

	/** The resource. */
	@DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, foreign = true, index = true)
	private ILPResource				resource;

	/** The tag **/
	@DatabaseField(columnName = TAG_FIELD_NAME, canBeNull = true, index = true)
	private String					tag;

	/** The node id **/
	@DatabaseField(columnName = NODEID_FIELD_NAME, canBeNull = true, index = true)
	private String					nodeId;
	
	/**
	 * Topic reference kept as a plain indexed string, separate from the topic foreign key declared
	 * further down.
	 */
	@DatabaseField(columnName = TOPIC_REFERENCE_FIELD_NAME, canBeNull = true, index = true)
	private String					topicReference;

	/** The sort key **/
	@DatabaseField(columnName = SORTKEY_FIELD_NAME, canBeNull = true, index = true)
	private String					sortKey;

	/** The exercise type **/
	@DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false, index = true)
	private Integer					type;
	
	/** The subgroup */
	@DatabaseField(columnName = SUBGROUP_FIELD_NAME, canBeNull = true, index = true)
	private Integer					subGroup;

	/**
	 * Due date, set directly or through the java.util.Date overload, which maps null to null.
	 */
	@DatabaseField(columnName = DUEDATE_FIELD_NAME, canBeNull = true)
	private DateTime				dueDate;
	
	/**
	 * Stored exactly as given. buildPlainText converts it from HTML to plain text when it builds
	 * the search text.
	 */
	@DatabaseField(columnName = HINTTEXT_FIELD_NAME, canBeNull = true)
	private String					hintText;

	/**
	 * Integer code read back through getExerciseDifficultyType. Only the codes 0, 1, 5, 10 and 15
	 * have ExerciseDifficultyType entries; any other value maps to null there.
	 */
	@DatabaseField(columnName = DIFFICULTY_FIELD_NAME, canBeNull = true, index = true)
	private Integer					difficulty;
	
	/**
	 * A non-null value means the exercise is bookmarked (see isBookmarked). setBookmarked(true)
	 * writes 1 and setBookmarked(false) writes null.
	 */
	@DatabaseField(columnName = BOOKMARK_COLOR_INDEX_FIELD_NAME, canBeNull = true, index = true)
	private Integer					bookmarkColorIndex;

	/** The exercise rating (0.0 - 1.0) */
	@DatabaseField(columnName = RATING_FIELD_NAME, canBeNull = true, index = true)
	private Float					rating;

	/** The answers have been randomized */
	@DatabaseField(columnName = RANDOMIZED_FIELD_NAME, canBeNull = true)
	private Boolean					randomized;

	/** The random history id */
	@DatabaseField(columnName = RANDOMID_FIELD_NAME, canBeNull = true, index = true)
	private Integer					randomId;

	/** The last access. */
	@DatabaseField(columnName = LASTACCESS_FIELD_NAME, canBeNull = true)
	private DateTime				lastAccess;

	/** The linked topic. */
	@DatabaseField(columnName = TOPIC_ID_FIELD_NAME, foreign = true, index = true)
	private ILPTopic				topic;

	/** The Issue */
	@DatabaseField(columnName = ISSUE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true, maxForeignAutoRefreshLevel = 3)
	private ILPIssueDef				issue;

	/** The parent exercise */
	@DatabaseField(columnName = PARENT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
	private ILPExercise				parent;

	/** The child exercises */
	@ForeignCollectionField(orderColumnName = ORDER_FIELD_NAME)
	private ForeignCollection<ILPExercise>		children;

	/** The questions of this exercise */
	@ForeignCollectionField(orderColumnName = "ZNUMBER")
	private ForeignCollection<ILPQuestion>		questions;

	/** The notes of this exercise */
	@ForeignCollectionField(orderColumnName = "ZNODEINDEX")
	private ForeignCollection<ILPNote>			notes;

	/** The local store items */
	@ForeignCollectionField(orderColumnName = "ZEXERCISE")
	private ForeignCollection<ILPLocalStoreItem> localStoreItems;

	/**
	 * Scenario elements. Like the other foreign collections, this one is attached on first access
	 * in getScenarioElements when it is still null.
	 */
	@ForeignCollectionField(orderColumnName = "ZEXERCISE")
	private ForeignCollection<ILPScenarioElement> scenarioElements;

	/**
	 * Raw properties string parsed by StringHelper.extractProperty_For_defaultProperty in
	 * propertyFor_defaultProperty. It may be null.
	 */
	@DatabaseField(columnName = PRESENTATIONPROPERTIES_FIELD_NAME, canBeNull=true)
	private String				presentationProperties;

	/**
	 * Holds whatever the encrypt call in setExplanationText returned, not the readable text. Read
	 * it through getExplanationText, which decrypts it.
	 */
	@DatabaseField(columnName = EXPLANATION_TEXT, canBeNull=true)
	private String				explanationText;

	/**
	 * A null value counts as 1.0 in getReachedPoints and formatMaxPointsWithMaxDigits.
	 */
	@DatabaseField(columnName = MAX_POINTS, canBeNull=true)
	private Float				maxPoints;

	/**
	 * Instantiates a new ILP exercise.
	 */
	public ILPExercise() {
		// ORMLite needs a no-argument constructor so it can create instances when it loads rows.
		super();
	}

	/**
	 * Gets the exercise definition.
	 * 
	 * @return the exercise definition
	 */
	public ILPExerciseDefinition getExerciseDefinition() {
		// Refreshes the linked definition through ILPPersistenceManager on every call before
		// returning it, in addition to the foreignAutoRefresh set on the field.
		ILPPersistenceManager.instance().refreshExerciseDefinition(exerciseDefinition);
		return exerciseDefinition;
	}

	/**
	 * Sets the exercise definition.
	 * 
	 * @param exerciseDefinition
	 *            the new exercise definition
	 */
	public void setExerciseDefinition(ILPExerciseDefinition exerciseDefinition) {
		// Only replaces the reference in memory. Nothing is written until the row is saved
		// elsewhere.
		this.exerciseDefinition = exerciseDefinition;
	}

	/**
	 * Gets the exercise id.
	 * 
	 * @return the exercise id
	 */
	public String getExerciseId() {
		return exerciseId;
	}

	/**
	 * Sets the exercise id.
	 * 
	 * @param exerciseId
	 *            the new exercise id
	 */
	public void setExerciseId(String exerciseId) {
		this.exerciseId = exerciseId;
	}

	/**
	 * Gets the group.
	 * 
	 * @return the group
	 */
	public Integer getGroup() {
		return group;
	}

	/**
	 * Sets the group.
	 * 
	 * @param group
	 *            the new group
	 */
	public void setGroup(Integer group) {
		this.group = group;
	}

	/**
	 * Gets the exercise group.
	 * 
	 * @return the exercise group, or null if no group is set
	 */
	public ExerciseGroup getExerciseGroup() {
		// Without this null check, the Integer would be unboxed for ExerciseGroup.get(int) and
		// throw a NullPointerException.
		if (group == null) {
			return null;
		}
		// ExerciseGroup.get builds a new instance on each call. Compare the result with equals,
		// which looks only at the code, and not with ==.
		return ExerciseGroup.get(group);
	}

	/**
	 * Sets the group.
	 * 
	 * @param group
	 *            the new group
	 */
	public void setExerciseGroup(ExerciseGroup group) {
		// Keeps only the numeric code. Passing null throws a NullPointerException.
		this.group = group.getCode();
	}

	/**
	 * Gets the order.
	 * 
	 * @return the order
	 */
	public Integer getOrder() {
		return order;
	}

	/**
	 * Sets the order.
	 * 
	 * @param order
	 *            the new order
	 */
	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * Gets the level.
	 * 
	 * @return the level
	 */
	public Integer getLevel() {
		return level;
	}

	/**
	 * Sets the level.
	 * 
	 * @param level
	 *            the new level
	 */
	public void setLevel(Integer level) {
		this.level = level;
	}

	/**
	 * Query, whether the exercise is processed.
	 * 
	 * @return true, if is processed
	 */
	public Boolean isProcessed() {
		// Null-tolerant version of getProcessed: a null column counts as false, so this method
		// returns true or false but never null.
		return processed != null && processed == true;
	}

	/**
	 * Gets the processed flag.
	 * 
	 * @return the processed
	 */
	public Boolean getProcessed() {
		return processed;
	}

	/**
	 * Sets the processed.
	 * 
	 * @param processed
	 *            the new processed
	 */
	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}

	/**
	 * Gets the processed date.
	 * 
	 * @return the processed date
	 */
	public DateTime getProcessedDate() {
		return processedDate;
	}

	/**
	 * Sets the processed date.
	 * 
	 * @param processedDate
	 *            the new processed date
	 */
	public void setProcessedDate(DateTime processedDate) {
		this.processedDate = processedDate;

	}

	/**
	 * Sets the processed date.
	 * 
	 * @param date
	 *            the new processed date
	 */
	public void setProcessedDate(Date date) {
		// A null Date clears the field instead of being wrapped, which would give the current
		// time.
		this.processedDate = date != null ? new DateTime(date) : null;
	}

	/**
	 * Gets the client reference.
	 * 
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * Sets the reference.
	 * 
	 * @param reference
	 *            the new reference
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	/**
	 * Unlike setReference, runs the value through StringHelper.normalizeForJQuery before storing
	 * it.
	 */
	public void setReferenceNormalized(String reference) {
		this.reference = StringHelper.normalizeForJQuery(reference);
	}

	/**
	 * Query, whether the exercise is selected
	 * 
	 * @return
	 */
	public Boolean isSelected() {
		// Same rule as isProcessed: a null column counts as not selected.
		return selected != null && selected == true;
	}

	/**
	 * Gets the selected flag
	 * 
	 * @return
	 */
	public Boolean getSelected() {
		return selected;
	}

	/**
	 * Sets the selected flag
	 * 
	 * @param selected
	 */
	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	/**
	 * Gets the exercise title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the exercise title.
	 * 
	 * @param title
	 *            the new exercise title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets the exercise resource.
	 * 
	 * @return the resource
	 */
	public ILPResource getResource() {
		// Refreshes the resource before returning it. getText, getPlainText, buildPlainText and
		// hasValidContent all reach the resource through this method.
		ILPPersistenceManager.instance().refreshResource(resource);
		return resource;
	}

	/**
	 * Sets the resource.
	 * 
	 * @param resource
	 *            the new exercise resource
	 */
	public void setResource(ILPResource resource) {
		this.resource = resource;
	}

	/**
	 * Prefixes the exercise id and a space when the id is set. For example, id "3.1" with title
	 * "Verbs" gives "3.1 Verbs", and id "3.1" with a null title gives "3.1 null" through
	 * String.format. With a null id the title is returned as is, possibly null.
	 */
	public String getFullTitle() {
		String outputTitle = title;
		if (exerciseId != null) {
			outputTitle = String.format("%s %s", exerciseId, outputTitle);
		}
		return outputTitle;
	}

	/**
	 * Gets the tag.
	 * 
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Sets the tag.
	 * 
	 * @param tag
	 *            the tag
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	/**
	 * Walks up the parent chain and returns the first non-null tag, or null at the root. The
	 * equals test stops the walk when a parent equals this exercise under equals, that is, the
	 * same exerciseId and issue.
	 */
	public String getTagRecursively() {
		if (getTag() != null) {
			return getTag();
		}
		
		if (getParent() != null && !getParent().equals(this)) {
			return getParent().getTagRecursively();
		}
		
		return null;
	}

	/**
	 * Gets the node id.
	 * 
	 * @return the nodeId
	 */
	public String getNodeId() {
		// Plain accessor. The node id is also printed by toString for log output.
		return nodeId;
	}

	/**
	 * Sets the node id.
	 * 
	 * @param nodeId
	 *            the nodeId to set
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @return the topicReference
	 */
	public String getTopicReference() {
		return topicReference;
	}

	/**
	 * @param topicReference the topicReference to set
	 */
	public void setTopicReference(String topicReference) {
		this.topicReference = topicReference;
	}

	/**
	 * Gets the sort key.
	 * 
	 * @return the sort key
	 */
	public String getSortKey() {
		return sortKey;
	}

	/**
	 * Sets the sort key.
	 * 
	 * @param sortKey
	 *            the sort key
	 */
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText() {
		// Decrypts the resource's data string through ILPBookSettingsHelper, which also receives
		// this exercise. getResource() must return a resource.
		return ILPBookSettingsHelper.instance().decryptExerciseText_forExercise(getResource().getDataString(), this);
	}

	/**
	 * Sets the text.
	 * 
	 * @param text
	 *            the new text
	 */
	public void setText(String text) {
		// Refreshes the resource first so that setData writes into a loaded object. The encrypted
		// string is turned into bytes with the platform default charset (String.getBytes()). Only
		// the in-memory resource changes here; nothing is saved.
		ILPPersistenceManager.instance().refreshResource(resource);
		if (text != null) {
			String encryptedText = ILPBookSettingsHelper.instance().encryptExerciseText_forExercise(text, this);
			// A non-null text is encrypted before it is stored. A null text clears the data
			// through the byte[] overload, and the cast picks that overload.
			resource.setData(encryptedText.getBytes());
		} else {
			resource.setData((byte[]) null);
		}
	}
	
	/**
	 * Gets the plain text.
	 * 
	 * @return the plain text
	 */
	public String getPlainText() {
		// Same decrypt path as getText, but it reads the resource's plain data string, which
		// buildPlainText fills.
		return ILPBookSettingsHelper.instance().decryptExerciseText_forExercise(getResource().getPlainDataString(), this);
	}

	/**
	 * Sets the plain text.
	 * 
	 * @param text
	 *            the new plain text
	 */
	public void setPlainText(String text) {
		// Unlike setText, this method does not refresh the resource first, and the resource field
		// must already be set.
		if (text != null) {
			String encryptedText = ILPBookSettingsHelper.instance().encryptExerciseText_forExercise(text, this);
			resource.setPlainDataString(encryptedText);
		} else {
			resource.setPlainData(null);
		}
	}

	/**
	 * Build any text from questions and write it into "plain data" of resource.
	 */
	public void buildPlainText() {
		// Everything sits in one try block. Any exception, such as a failed decrypt or a question
		// that cannot be read, is logged, and the plain data is cleared instead of the exception
		// reaching the caller.
		try {
			// Decides whether the explanation text and the correct answers below are added to the
			// plain text.
			boolean showAnswers = ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(this);

			// The pieces are appended in order: title, then " [name] " per classification,
			// description, hint, explanation, and for each question its text and then its correct
			// answers, each separated by a space.
			StringBuffer sb = new StringBuffer(100);

			if (getTitle() != null) {
				sb.append(getTitle());
			}
			
			// getClassifications returns null on a persistence error, so this check skips
			// classifications in that case instead of failing.
			List<ILPClassification> classifications = getClassifications();
			if (classifications != null) {
				for (ILPClassification classification : classifications) {
					sb.append(" [" + classification.localizedName() + "] ");
				}
			}

			// getText decrypts the body. HTML is converted to plain text before it is appended.
			String description = getText();
			if (description != null) {
				sb.append(" ");
				sb.append(HTMLUtils.prettyPrintHTMLToPlainText(description));
			}

			if (getHintText() != null) {
				sb.append(" ");
				sb.append(HTMLUtils.prettyPrintHTMLToPlainText(getHintText()));
			}
			
			if (showAnswers && getExplanationText() != null) {
				sb.append(" ");
				sb.append(HTMLUtils.prettyPrintHTMLToPlainText(getExplanationText()));
			}

			// Iterates the persisted question order (ZNUMBER), not the possibly shuffled cached
			// list.
			for (ILPQuestion question : getQuestions()) {
				if (question.getText() != null) {
					// Strips numeric placeholders, then named ones, then the literal "|    |". For
					// example, "Go {1} home ${x}" first becomes "Go  home ${x}" and then "Go  home
					// ". The variable named sql only holds this cleaned text.
					String sql = HTMLUtils.prettyPrintHTMLToPlainText(question.getText()).
							//Exclude placeholder markers from search
							replaceAll("\\{[0-9]*\\}", "").
							replaceAll("\\$\\{[a-zA-Z0-9_]*\\}", "").
							//Faulty placeholder link
							replace("|    |", "");
					sb.append(" ");
					sb.append(sql);
				}

				// Correct answers
				if (showAnswers) {
					// Only runs when showAnswers is true. An answer that starts with a number and
					// contains "=" is reduced to what StringHelper.extractStringFrom_after returns
					// after the "=".
					for (ILPAnswer answer : question.getCorrectAnswers()) {
						sb.append(" ");
						String answerText = answer.getText();
						if (StringHelper.startsNumeric(answerText) && answerText.contains("=")) {
							answerText = StringHelper.extractStringFrom_after(answerText, "=");
						}

						sb.append(HTMLUtils.prettyPrintHTMLToPlainText(answerText));
					}
				}
			}

			// Writes the finished string into the resource's plain data. Saving the resource is
			// left to the code that called this method.
			getResource().setPlainDataString(sb.toString());
		} catch (Exception e) {
			// On failure the plain data is set to null, so an outdated search text does not stay
			// on the resource.
			logger.error("Could not build plain text of exercise: " + this, e);
			getResource().setPlainData(null);
		}
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Gets the last access.
	 * 
	 * @return the last access
	 */
	public DateTime getLastAccess() {
		return lastAccess;
	}

	/**
	 * Sets the last access.
	 * 
	 * @param lastAccess
	 *            the new last access
	 */
	public void setLastAccess(DateTime lastAccess) {
		this.lastAccess = lastAccess;
	}

	/**
	 * Sets the lastAccess. If not null, date will be re-applied as datetime.
	 * 
	 * @param date
	 *            the new last access
	 */
	public void setLastAccess(Date date) {
		this.lastAccess = date != null ? new DateTime(date) : null;
	}

	/**
	 * Gets the ExerciseType.
	 * 
	 * @return the ExerciseType
	 */
	public ExerciseType getExerciseType() {
		// Returns null when type is null or when its code has no ExerciseType entry.
		return type != null ? ExerciseType.get(type) : null;
	}

	/**
	 * Sets the ExerciseType
	 * 
	 * @param type
	 */
	public void setExerciseType(ExerciseType type) {
		// Stores only the code. A null argument throws a NullPointerException.
		this.type = type.getCode();
	}
	
	/**
	 * Gets the subGroup element.
	 * 
	 * @return the subGroup
	 */
	public ExerciseSubGroup getSubGroup() {
		// Returns null for a null column and for any code outside 0 to 5.
		return subGroup != null ? ExerciseSubGroup.get(subGroup) : null;
	}

	/**
	 * Sets the subGroup element
	 * 
	 * @param subGroup
	 */
	public void setSubGroup(ExerciseSubGroup subGroup) {
		// A null argument throws a NullPointerException. Use setSubGroupCode to write a raw code.
		this.subGroup = subGroup.getCode();
	}
	
	/**
	 * Sets the subGroup code element. For Resetting subgroup code
	 * 
	 * @param code
	 */
	public void setSubGroupCode(int code) {
		// Accepts any int, including codes with no ExerciseSubGroup entry; getSubGroup then maps
		// those to null.
		this.subGroup = code;
	}

	public DateTime getDueDate() {
		return dueDate;
	}

	/**
	 * Sets the due date.
	 * 
	 * @param dueDate
	 *            the new due date
	 */
	public void setDueDate(DateTime dueDate) {
		this.dueDate = dueDate;
	}

	/**
	 * Sets the due date. If not null, date will be re-applied as datetime.
	 * 
	 * @param date
	 *            the new due date
	 */
	public void setDueDate(Date date) {
		// A null Date clears the due date instead of being wrapped.
		this.dueDate = date != null ? new DateTime(date) : null;
	}

	/**
	 * The scoring/hint text
	 * 
	 * @return
	 */
	public String getHintText() {
		return hintText;
	}

	/**
	 * The scoring/hint text
	 * 
	 * @param text
	 */
	public void setHintText(String text) {
		this.hintText = text;
	}

	/**
	 * Gets the exercise difficulty
	 * 
	 * @return the difficulty
	 */
	public Integer getDifficulty() {
		return difficulty;
	}

	/**
	 * The exercise difficulty
	 * 
	 * @param difficulty
	 */
	public void setDifficulty(Integer difficulty) {
		this.difficulty = difficulty;
	}
	
	/**
	 * Gets the ExerciseDifficultyType.
	 * 
	 * @return the ExerciseDifficultyType
	 */
	public ExerciseDifficultyType getExerciseDifficultyType() {
		// Returns null for a null column and for codes other than 0, 1, 5, 10 and 15.
		return difficulty != null ? ExerciseDifficultyType.get(difficulty) : null;
	}

	/**
	 * Sets the ExerciseDifficultyType
	 * 
	 * @param type
	 */
	public void setDifficultyType(ExerciseDifficultyType type) {
		// Stores the enum's code. A null argument throws a NullPointerException.
		this.difficulty = type.getCode();
	}

	/**
	 * The exercise rating. null value means 0.
	 * 
	 * @return
	 */
	public Float getRating() {
		// The value may be null. getReachedPoints treats null as zero points and otherwise
		// multiplies it by maxPoints.
		return rating;
	}

	/**
	 * The exercise rating.
	 * 
	 * @param rating
	 *            A value between 0.0 and 1.0
	 */
	public void setRating(Float rating) {
		this.rating = rating;
	}

	/**
	 * Get Rating Type of exercise
	 */
	public ILPExerciseAnswerRating.ExerciseRatingType getRatingType() {
		// Reads the issue property "exerciseRatingType" and falls back to the name of
		// kExerciseRatingTypeDefault. valueOf throws IllegalArgumentException when the stored name
		// matches no constant, and a null issue throws a NullPointerException.
		return ILPExerciseAnswerRating.ExerciseRatingType.valueOf(getIssue().propertyStringWithName_defaultValue("exerciseRatingType", ILPExerciseAnswerRating.ExerciseRatingType.kExerciseRatingTypeDefault.name()));
	}

	/**
	 * Are the questions/answers displayed in a randomized order?
	 * 
	 * @return randomized flag
	 */
	public Boolean getRandomized() {
		return randomized;
	}

	/**
	 * Are the questions/answers displayed in a randomized order?
	 * 
	 * @return randomized flag
	 */
	public Boolean isRandomized() {
		// Null-tolerant version of getRandomized: null counts as not randomized.
		// getQuestionsPossiblyRandomized uses this flag.
		return randomized != null && randomized == true;
	}

	/**
	 * Are the questions/answers displayed in a randomized order?
	 * 
	 * @param randomized
	 */
	public void setRandomized(Boolean randomized) {
		this.randomized = randomized;
	}

	/**
	 * Get the random history id
	 * 
	 * @return
	 */
	public Integer getRandomId() {
		return randomId;
	}

	/**
	 * Set the random history id
	 * 
	 * @param randomId
	 */
	public void setRandomId(Integer randomId) {
		this.randomId = randomId;
	}

	/**
	 * Gets the linked topic and refreshes it if necessary.
	 * 
	 * @return the topic
	 */
	public ILPTopic getTopic() {
		// Refreshes the linked topic on every call before returning it.
		ILPPersistenceManager.instance().refreshTopic(topic);
		return topic;
	}

	/**
	 * Sets the linked topic.
	 * 
	 * @param topic
	 *            the new topic
	 */
	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	/**
	 * Gets the issue.
	 * 
	 * @return the issue
	 */
	public ILPIssueDef getIssue() {
		// Returned without an explicit refresh, unlike topic and resource; the field's annotation
		// has foreignAutoRefresh set to load it with the row.
		return issue;
	}

	/**
	 * Sets the issue.
	 * 
	 * @param issue
	 *            the issue
	 */
	public void setIssue(ILPIssueDef issue) {
		this.issue = issue;
	}

	/**
	 * Gets the parent exercise.
	 * 
	 * @return the parent
	 */
	public ILPExercise getParent() {
		return parent;
	}

	/**
	 * Sets the parent exercise
	 * 
	 * @param parent
	 *            the parent
	 */
	public void setParent(ILPExercise parent) {
		this.parent = parent;
	}

	/**
	 * Gets the children.
	 * 
	 * @return the children
	 */
	public ForeignCollection<ILPExercise> getChildren() {
		// When ORMLite has not injected the collection, for example on an object created with new,
		// assignEmptyForeignCollection attaches one through the exercise DAO and refreshCollection
		// loads it. On SQLException the error is logged, an internal-error notice is shown, and
		// the returned value may still be null.
		if (children == null) {
			try {
				ILPPersistenceManager.instance().getExerciseDao().assignEmptyForeignCollection(this, "children");
				children.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exercise.children", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return children;
	}

	/**
	 * Sets the children.
	 * 
	 * @param children
	 *            the children
	 */
	public void setChildren(ForeignCollection<ILPExercise> children) {
		this.children = children;
	}

	/**
	 * Gets the questions of the exercise.
	 * 
	 * @return the questions
	 */
	public ForeignCollection<ILPQuestion> getQuestions() {
		// Same lazy attachment as getChildren. The questions come back ordered by the ZNUMBER
		// column of the question table.
		if (questions == null) {
			try {
				ILPPersistenceManager.instance().getExerciseDao().assignEmptyForeignCollection(this, "questions");
				questions.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exercise.questions", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return questions;
	}

	/**
	 * Sets the questions.
	 * 
	 * @param questions
	 *            the questions
	 */
	public void setQuestions(ForeignCollection<ILPQuestion> questions) {
		// Replaces the collection and clears the randomized cache, so the next
		// getQuestionsPossiblyRandomized call rebuilds its list from the new questions.
		this.questions = questions;
		this.questionsPossiblyRandomized = null;
	}

	/**
	 * Gets the questions, shuffled for randomized choice exercises. The result is computed once and cached.
	 * 
	 * @return the questions in possibly randomized order
	 */
	public List<ILPQuestion> getQuestionsPossiblyRandomized() {
		// Builds the list only once. It copies the questions into an ArrayList and shuffles them
		// only for multi-choice and single-choice exercises. The shuffle needs the randomized flag
		// set and a first question in the question-with-answer or fill-placeholder format.
		if (questionsPossiblyRandomized == null) {
			List<ILPQuestion> questions = new ArrayList<ILPQuestion>();
			for (ILPQuestion q : getQuestions()) {
				questions.add(q);
			}
			// An exercise without questions gets an empty cached list, and the type switch is
			// skipped.
			if (questions.size() > 0) {
				// The answer format of the first question alone decides whether the whole list is
				// shuffled.
				ILPQuestion firstQuestion = questions.get(0);
				// Every other exercise type falls through the switch and keeps the persisted
				// order.
				switch (getExerciseType()) {
					case EXERCISE_TYPE_MULTICHOICE:
					case EXERCISE_TYPE_SINGLECHOICE:
						if (isRandomized() == true 
								&& 
							(firstQuestion.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER) || firstQuestion.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER))
						) {
							Collections.shuffle(questions);
						}
						break;
				}
			}
			// The list is cached even when it was not shuffled. Later changes to the questions
			// collection are not seen until setQuestions clears the cache.
			questionsPossiblyRandomized = questions;
		}
		return questionsPossiblyRandomized;
	}

	/**
	 * Sets the questions in possibly randomized order
	 * 
	 * @param questions
	 *            the questions in possibly randomized order
	 */
	public void setQuestionsPossiblyRandomized(List<ILPQuestion> questions) {
		// Lets a caller impose its own order. That order then replaces the cached one until
		// setQuestions runs.
		this.questionsPossiblyRandomized = questions;
	}

	/**
	 * Gets the first question of exercise
	 * 
	 * @return the first question
	 */
	public ILPQuestion getFirstQuestion() {
		ILPQuestion question = null;

		// Opens an iterator that holds an SQL statement, takes the first element and breaks out. A
		// question list with no entries leaves the result null.
		CloseableIterator<ILPQuestion> iterator = getQuestions().closeableIterator();
		try {
			while (iterator.hasNext()) {
				question = iterator.next();
				break;
			}
		} finally {
			// The finally block closes the iterator even when the read fails. An IOException
			// during close is swallowed, so the result is still returned.
			if (iterator != null) {
				try {
					// close it at the end to close underlying SQL statement
					iterator.close();
				} catch (IOException e) {
				}
			}
		}

		return question;
	}
	
	/**
	 * Gets the last question of exercise
	 * 
	 * @return the last question
	 */
	public ILPQuestion getLastQuestion() {
		ILPQuestion question = null;

		// Walks the whole collection and keeps the last element, so the cost grows with the number
		// of questions. It returns null when there are none.
		CloseableIterator<ILPQuestion> iterator = getQuestions().closeableIterator();
		try {
			while (iterator.hasNext()) {
				question = iterator.next();
			}
		} finally {
			if (iterator != null) {
				try {
					// close it at the end to close underlying SQL statement
					iterator.close();
				} catch (IOException e) {					
				}
			}
		}

		return question;
	}

	/**
	 * Gets all the notes of the exercise
	 * 
	 * @return the notes (may not be initialized yet)
	 */
	public ForeignCollection<ILPNote> getNotes() {
		// Lazily attaches the notes collection, ordered by ZNODEINDEX. On SQLException it logs,
		// shows a notice, and may return null.
		if (notes == null) {
			try {
				ILPPersistenceManager.instance().getExerciseDao().assignEmptyForeignCollection(this, "notes");
				notes.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exercise.notes", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return notes;
	}

	/**
	 * Sets the notes.
	 * 
	 * @param notes
	 *            the notes
	 */
	public void setNotes(ForeignCollection<ILPNote> notes) {
		this.notes = notes;
	}
	
	/**
	 * Gets all the local store items of the exercise
	 * 
	 * @return the local store items (may not be initialized yet)
	 */
	public ForeignCollection<ILPLocalStoreItem> getLocalStoreItems() {
		// Same lazy attachment for the local store items, ordered by their ZEXERCISE column.
		if (localStoreItems == null) {
			try {
				ILPPersistenceManager.instance().getExerciseDao().assignEmptyForeignCollection(this, "localStoreItems");
				localStoreItems.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exercise.localStoreItems", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return localStoreItems;
	}
	
	public void setLocalStoreItems(ForeignCollection<ILPLocalStoreItem> localStoreItems) {
		this.localStoreItems = localStoreItems;
	}
	
	/**
	 * Gets all the scenario elements of the exercise
	 * 
	 * @return the scenario elements (may not be initialized yet)
	 */
	public ForeignCollection<ILPScenarioElement> getScenarioElements() {
		// Same lazy attachment for the scenario elements, ordered by their ZEXERCISE column.
		if (scenarioElements == null) {
			try {
				ILPPersistenceManager.instance().getExerciseDao().assignEmptyForeignCollection(this, "scenarioElements");
				scenarioElements.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for exercise.scenarioElements", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return scenarioElements;
	}
	
	/**
	 * Despite its name, this method sets the scenarioElements field.
	 */
	public void setScenarioItems(ForeignCollection<ILPScenarioElement> scenarioElements) {
		this.scenarioElements = scenarioElements;
	}

	/**
	 * Raw presentation properties string. Use propertyFor and the typed readers to get single
	 * values out of it.
	 */
	public String getPresentationProperties() {
		return presentationProperties;
	}

	public void setPresentationProperties(String presentationProperties) {
		this.presentationProperties = presentationProperties;
	}
	
	public Float getMaxPoints() {
		return maxPoints;
	}
	
	public void setMaxPoints(Float maxPoints) {
		this.maxPoints = maxPoints;
	}
	
	/**
	 * Returns whether the exercise supports autorating
	 * @return
	 */
	public boolean isSupportAutoRating() {
		// Returns false when the type is null or its code is unknown, because getExerciseType
		// returns null in both cases.
		if (getExerciseType() != null) {
			return getExerciseType().isSupportsAutoRating();
		}
		return false;
	}
	
	/**
	 * Computed amount of user-defined max points on exercise
	 * @return
	 */
	public float getReachedPoints() {
		// Returns rating times maxPoints, with a null maxPoints counting as 1.0. For example,
		// rating 0.75 gives 0.75 points with no maxPoints and 6.0 points with maxPoints 8. A null
		// rating gives 0.
		Float rating = getRating();
		if (rating == null) {
			return 0.0f;
		}
		Float maxPoints = getMaxPoints() != null ? getMaxPoints() : 1.0f;
		return maxPoints * rating;
	}
	
	/**
	 * Computed amount of user-defined max points on exercise with desired returned precision
	 * @return
	 */
	public float getReachedPointsWithPrecision(float precisionMultiplier) {
		// Takes the unrounded getReachedPoints value and leaves the rounding to
		// ConverterUtil.roundFloatWithPrecision.
		return ConverterUtil.roundFloatWithPrecision(getReachedPoints(), precisionMultiplier);
	}
	
	/**
	 * Formats the amount of reached points with trailing zeros of the fraction trimmed
	 * @return
	 */
	public String formatReachedPointsWithMaxDigits(int maxDigits) {
		// Exercise types without auto-rating get an empty string, whatever their rating.
		if (isSupportAutoRating() == true) {
			return ConverterUtil.convertFloatToTrimmedFraction_maxDigits(getReachedPoints(), maxDigits);
		}
		return "";
	}
	
	/**
	 * Formats the max points with trailing zeros of the fraction trimmed
	 * @return
	 */
	public String formatMaxPointsWithMaxDigits(int maxDigits) {
		if (isSupportAutoRating() == true) {
			// Uses the same default of 1.0 for a missing maxPoints as getReachedPoints, so the two
			// formatted values stay consistent.
			Float maxPoints = getMaxPoints() != null ? getMaxPoints() : 1.0f;
			return ConverterUtil.convertFloatToTrimmedFraction_maxDigits(maxPoints, maxDigits);
		}
		return "";
	}
	
	/**
	 * Gets the explanationtext
	 * 
	 * @return the explanationText
	 */
	public String getExplanationText() {
		// Decrypts on each read, and the helper receives this exercise. buildPlainText reads the
		// explanation through this method.
		return ILPBookSettingsHelper.instance().decryptExerciseExplanationText_forExercise(explanationText, this);
	}
	
	/**
	 * Sets the explanationtext
	 * 
	 * @param explanationText the explanationText to set
	 */
	public void setExplanationText(String explanationText) {
		// Stores the encrypted result, so the field never holds the readable text after this call.
		this.explanationText = ILPBookSettingsHelper.instance().encryptExerciseExplanationText_forExercise(explanationText, this);
	}
	
	/**
	 * @return Returns whether the exercise supports popup view of additional answer details
	 */
	public boolean isAnswerPopupSupported() {
		// True only for the eight listed types. A null or unknown type gives false.
		return 	getExerciseType() == ExerciseType.EXERCISE_TYPE_CHANGE_CASE || 
				getExerciseType() == ExerciseType.EXERCISE_TYPE_ESSAY ||
				getExerciseType() == ExerciseType.EXERCISE_TYPE_INSERT_ELEMENT ||
				getExerciseType() == ExerciseType.EXERCISE_TYPE_MARK ||
				getExerciseType() == ExerciseType.EXERCISE_TYPE_PLAINANSWER ||
				getExerciseType() == ExerciseType.EXERCISE_TYPE_SHORTANSWER ||
				getExerciseType() == ExerciseType.EXERCISE_TYPE_SKETCHPAD ||
				getExerciseType() == ExerciseType.EXERCISE_TYPE_SVG_EDIT;

	}

	/**
	 * Inserts a join row at once through the classification DAO and throws SQLException on
	 * failure. Duplicates are not checked here; linkWithClassificationType_name does that check
	 * first.
	 */
	public void addClassificatioObject(ILPClassification classification) throws SQLException {
		ILPExercise_Classification classificationObject = new ILPExercise_Classification(this, classification);
		ILPPersistenceManager.instance().getExerciseClassificationDao().create(classificationObject);
	}
	
	/**
	 * Does nothing when the exercise already has a classification with this type and name.
	 * Otherwise it looks up the classification by type, name and the issue's course mandant id,
	 * creates it with that course's language code if it is missing, and then links it. Any
	 * exception, including a missing issue or course, is only logged as a warning.
	 */
	public void linkWithClassificationType_name(ILPClassification.ClassificationType classificationType, String classificationName) {
		try {
			if (ILPCourseManager.instance().fetchClassificationForType_name_exercise(classificationType, classificationName, this) == null) {
				ILPClassification classification = ILPCourseManager.instance().fetchClassificationOfType_name_mandantId(classificationType, classificationName, getIssue().getCourse().getMandantId());
				if (classification == null) {
					classification = new ILPClassification();
					classification.setType(classificationType.getCode());
					classification.setName(classificationName);
					classification.setMandantId(getIssue().getCourse().getMandantId());
					classification.setLanguageCode(getIssue().getCourse().getLanguageCode());
					ILPPersistenceManager.instance().getClassificationDao().create(classification);						
				}
				
				addClassificatioObject(classification);
			}			
		} catch (Exception e) {
			logger.warn("Could not link topic with classification: " + classificationName, e);
		}
	}
	
	/**
	 * Returns null, not an empty list, when the fetch fails. buildPlainText checks for that null.
	 */
	public List<ILPClassification>  getClassifications() {
		try {
			return ILPCourseManager.instance().fetchClassificationsOfExercise(this);
		} catch (PersistenceException e) {
			logger.error("Could not get classifications of exercise: " + this, e);
			return null;
		}
	}
	
	/**
	 * Matches by classification type and name, not by object identity.
	 */
	public boolean hasClassification(ILPClassification classification) {
		return hasClassificationWithType_name(classification.getClassificationType(), classification.getName());
	}
	
	/**
	 * Returns false both when the classification is absent and when the lookup fails.
	 */
	public boolean hasClassificationWithType_name(ILPClassification.ClassificationType type, String name) {
		try {
			return ILPCourseManager.instance().fetchClassificationForType_name_exercise(type, name, this) != null;
		} catch (PersistenceException e) {
			logger.error("Could not get classifications of exercise: " + this, e);
			return false;
		}
	}
	
	/**
	 * True when at least one classification of the given type is linked. A persistence error gives
	 * false.
	 */
	public boolean hasClassificationType(ILPClassification.ClassificationType type) {
		try {
			return ILPCourseManager.instance().fetchClassificationForType_exercise(type,	this) != null;
		} catch (PersistenceException e) {
			logger.error("Could not get classifications of exercise: " + this, e);
			return false;
		}
	}
	
	/**
	 * Inserts the exercise-resource join row immediately and throws SQLException on failure.
	 */
	public void addReferencedResourceObject(ILPResource resource) throws SQLException {
		ILPExercise_Resource exerciseResourceObject = new ILPExercise_Resource(this, resource);
		ILPPersistenceManager.instance().getExerciseResourceDao().create(exerciseResourceObject);
	}
	
	/**
	 * Relies on List.contains, so the match uses ILPResource.equals. A persistence error gives
	 * false.
	 */
	public boolean hasReferencedResource(ILPResource resource, ILPResource.ResourceReference... referenceTypes) {
		try {
			return ILPCourseManager.instance().fetchReferencedResourcesOfExercise(this, referenceTypes).contains(resource);
		} catch (PersistenceException e) {
			logger.error("Could not get referenced resources of exercise");
			return false;
		}
	}
	
	/**
	 * Returns null on a persistence error. An empty result and a failure therefore look different
	 * to the caller.
	 */
	public List<ILPResource> getReferencedResources(ILPResource.ResourceReference[] referenceTypes) {
		try {
			return ILPCourseManager.instance().fetchReferencedResourcesOfExercise(this, referenceTypes);
		} catch (PersistenceException e) {
			logger.error("Could not get referenced resources of exercise");
			return null;
		}
	}
	
	/**
	 * Builds the chain from this exercise up to the root. For example, C with parent B with parent
	 * A gives [C, B, A]. The loop ends at the first null parent.
	 */
	public List<ILPExercise> getAncestorsAndSelf() {
		ILPExercise current = this;
		List<ILPExercise> exercises = new ArrayList<ILPExercise>();
		exercises.add(current);
		
		while ((current = current.getParent()) != null) {
			exercises.add(current);
		}
		
		return exercises;
	}
	
	/**
	 * Looks up one named value in presentationProperties through StringHelper and passes
	 * defaultProperty on unchanged.
	 */
	private String propertyFor_defaultProperty(String propertyName, String defaultProperty) {
		String result = StringHelper.extractProperty_For_defaultProperty(presentationProperties, propertyName, defaultProperty, true);
		return result;
	}
	
	/**
	 * Logs an error when the property is missing or blank, but still returns that null or blank
	 * value.
	 */
	public String propertyFor(String propertyName) {
		String result = propertyFor_defaultProperty(propertyName, null);
		if (StringUtils.isBlank(result)) {
			logger.error(String.format(Locale.ENGLISH, "No property defined for exercise: %s, named: %s", this.exerciseId, propertyName));			
		}
		return result;
	}
	
	/**
	 * The typed readers pass null as the default and apply their own default only when the value
	 * is blank. Boolean.parseBoolean gives true only for "true", ignoring case; for example, "yes"
	 * reads as false.
	 */
	public boolean propertyBoolean_defaultValue(String propertyName, boolean defaultProperty) {
		String result = propertyFor_defaultProperty(propertyName, null);
		if (StringUtils.isNotBlank(result)) {
			return Boolean.parseBoolean(result);
		}
		return defaultProperty;
	}
	
	/**
	 * Float.parseFloat throws NumberFormatException for non-numeric text. Only a blank value falls
	 * back to the default.
	 */
	public float propertyFloat_defaultValue(String propertyName, float defaultProperty) {
		String result = propertyFor_defaultProperty(propertyName, null);
		if (StringUtils.isNotBlank(result)) {
			return Float.parseFloat(result);			
		}
		return defaultProperty;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for non-integer text such as "2.5". Only a
	 * blank value falls back to the default.
	 */
	public int propertyInt_defaultValue(String propertyName, int defaultProperty) {
		String result = propertyFor_defaultProperty(propertyName, null);
		if (StringUtils.isNotBlank(result)) {
			return Integer.parseInt(result);			
		}
		return defaultProperty;
	}
	
	/**
	 * Returns the trimmed-or-raw value from StringHelper as it comes, or the default when it is
	 * blank.
	 */
	public String propertyString_defaultValue(String propertyName, String defaultProperty) {
		String result = propertyFor_defaultProperty(propertyName, null);
		if (StringUtils.isNotBlank(result)) {
			return result;
		}
		return defaultProperty;
	}

	/**
	 * Reads the issue property "exerciseSortField", defaulting to "order". The value is a list of
	 * ";"-separated entries, each either a bare field, which is the general default, or
	 * "groupCode=field". Later matching entries override earlier ones. For example,
	 * "title;2=sortKey" gives "sortKey" for group 2 and "title" for group 3.
	 */
	public static String sortFieldForIssue_exerciseGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup) {
		String defaultSortField = "order";
		String sortField = issue.propertyStringWithName_defaultValue("exerciseSortField", defaultSortField);
		// With a null group the string is not split, so a value that contains ";" falls through to
		// the final check and becomes "order".
		if (exerciseGroup != null) {
			String[] sortFields = sortField.split(";");
			for (String sortFieldString : sortFields) {
				String[] components = sortFieldString.split("=");
				if (components.length == 1) {
					sortField = components[0];	// Default case
				} 
				else if (components.length == 2 && components[0].trim().equals("" + exerciseGroup.getCode())) {
					sortField = components[1];	// Group specific case
				}
			}
		}
		// When no entry matched, sortField still holds the whole property string. That string is
		// returned only if it is non-blank and contains no ";"; otherwise the result is "order".
		return !StringUtils.isBlank(sortField) && !sortField.contains(";") ? sortField : defaultSortField;
	}
	
	/**
	 * Turns a bean-style name into a column name for queries. A null name logs an error, while an
	 * unknown name quietly maps to ZORDER.
	 */
	public static String sqlFieldForName(String name) {
		if (name == null) {
			logger.error("Undefined field specified in sqlFieldForName. Defaulting to ORDER");
			return ILPExercise.ORDER_FIELD_NAME;
		}
		
		if (name.equals("title")) {
			return ILPExercise.TITLE_FIELD_NAME;
		} else if (name.equals("order")) {
			return ILPExercise.ORDER_FIELD_NAME;
		} else if (name.equals("tag")) {
			return ILPExercise.TAG_FIELD_NAME;
		} else if (name.equals("exerciseId")) {
			return ILPExercise.EXERCISEID_FIELD_NAME;
		} else if (name.equals("reference")) {
			return ILPExercise.REFERENCE_FIELD_NAME;
		} else if (name.equals("sortKey")) {
			return ILPExercise.SORTKEY_FIELD_NAME;
		} else if (name.equals("randomId")) {
			return ILPExercise.RANDOMID_FIELD_NAME;
		} else {
			return ILPExercise.ORDER_FIELD_NAME;
		}
	}
	
	/**
	 * The list is sorted by ascending creation date, so the last element is the most recent
	 * transaction. With no transactions the result is null.
	 */
	public ILPSharingTransaction getDefaultTransaction() {
		List<ILPSharingTransaction> transactionsWithAnswersForExercise = getTransactionWithAnswersForExercise();
		if (!transactionsWithAnswersForExercise.isEmpty()) {
			return transactionsWithAnswersForExercise.get(transactionsWithAnswersForExercise.size() - 1);
		} else {
			return null;
		}
	}
	
	/**
	 * Runs the full fetch, deduplication and sort just to test for emptiness.
	 */
	public boolean hasSharedAnswers() {
		return getTransactionWithAnswersForExercise().size() > 0;
	}
	
	/**
	 * Returns true at the first non-empty item: the title, then the resource's data string, then
	 * any question text. An empty string counts as no content, and a linked resource is required
	 * once the title is empty.
	 */
	public boolean hasValidContent() {
		if (title != null && !title.equals("")) {
			return true;
		}
		if (this.getResource().getDataString() != null && !this.getResource().getDataString().equals("")) {
			return true;
		}
		for (ILPQuestion question : this.getQuestions()) { 
			if (question.getText() != null && !question.getText().equals("")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gathers the transactions of every sharing attached to this exercise's shared answers. The
	 * HashSet drops duplicates as ILPSharingTransaction.equals and hashCode define them.
	 */
	public List<ILPSharingTransaction> getTransactionWithAnswersForExercise() {
		Set<ILPSharingTransaction> transactions = new HashSet<ILPSharingTransaction>();
		try {
			for (ILPAnswer answer : ILPCourseManager.instance().fetchAnswersWithType_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_SHARED, this)) {
				for (ILPSharing sharing : answer.getSharings()) {
					if (sharing.getSharingTransaction() != null) {
						transactions.add(sharing.getSharingTransaction());
					}
				}
			}
		} catch (PersistenceException e) {
			// On a persistence error only a warning is logged. Whatever was collected so far,
			// possibly nothing, is still sorted and returned.
			logger.warn("Could not fetch sharing transactions for exercise " + this + ", reason: " + e);
		}
		List<ILPSharingTransaction> transactionList = new ArrayList<ILPSharingTransaction>(transactions);
		// Sorts in place by ascending creation date, which getDefaultTransaction relies on to pick
		// the last element.
		Collections.sort(transactionList, new Comparator<ILPSharingTransaction>() {
			@Override
			public int compare(ILPSharingTransaction tx1, ILPSharingTransaction tx2) {
				return tx1.getCreationDate().compareTo(tx2.getCreationDate());
			}
		});
		
		return transactionList;
	}
	
	/**
	 * @return the bookmarkColorIndex
	 */
	public Integer getBookmarkColorIndex() {
		return bookmarkColorIndex;
	}

	/**
	 * @param bookmarkColorIndex the bookmarkColorIndex to set
	 */
	public void setBookmarkColorIndex(Integer bookmarkColorIndex) {
		this.bookmarkColorIndex = bookmarkColorIndex;
	}
		
	/**
	 * The colour index doubles as the bookmark flag, so any non-null index counts as bookmarked.
	 */
	public boolean isBookmarked() {
		return bookmarkColorIndex != null;
	}
	
	/**
	 * Bookmarking writes index 1 and un-bookmarking writes null, so an existing colour choice is
	 * replaced either way.
	 */
	public void setBookmarked(boolean bookmarked) {
		if (bookmarked) {
			setBookmarkColorIndex(1);
		} else {
			setBookmarkColorIndex(null);
		}
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with exerciseId and issue, the same fields equals compares,
		// so equal exercises hash the same.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((exerciseId == null) ? 0 : exerciseId.hashCode());
		result = prime * result + ((issue == null) ? 0 : issue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only when super.equals accepts obj and both objects have the same class, the same
		// exerciseId and the same issue. A null field matches only another null. Other columns
		// such as title do not take part.
		if (this == obj)
			return true;
		if (super.equals(obj) == false)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPExercise other = (ILPExercise) obj;
		if (exerciseId == null) {
			if (other.exerciseId != null)
				return false;
		} else if (!exerciseId.equals(other.exerciseId))
			return false;
		if (issue == null) {
			if (other.issue != null)
				return false;
		} else if (!issue.equals(other.issue))
			return false;
		return true;
	}

	public String toString() {
    	// Prints a fixed subset of fields plus the superclass pk. The logger calls in this class
    	// put it into their messages.
    	StringBuffer sb = new StringBuffer(200);
    	sb.append("ILPExercise [exerciseId=");
    	sb.append(exerciseId);
    	sb.append(", processed=");
    	sb.append(processed);
      	sb.append(", processedDate=");
    	sb.append(processedDate);      
    	sb.append(", reference=");
    	sb.append(reference);
    	sb.append(", title=");
    	sb.append(title);
    	sb.append(", nodeId=");
    	sb.append(nodeId);
    	sb.append(", type=");
    	sb.append(type);
    	sb.append(", pk=");
    	sb.append(pk);
    	sb.append("]");
    	return sb.toString();
    }
	
	/**
	 * Each constant carries its stored code, written to ZTYPE by setExerciseType, and a flag that
	 * isSupportAutoRating reads. The codes 0 to 29 each appear once. Changing a code changes how
	 * existing rows are read, while reordering constants does not.
	 */
	public enum ExerciseType {
		EXERCISE_TYPE_UNDEFINED(0,false), 
        EXERCISE_TYPE_ESSAY(1,false), 
        EXERCISE_TYPE_SHORTANSWER(2,true), 
        EXERCISE_TYPE_MULTIANSWER(3,false), 
        EXERCISE_TYPE_MULTICHOICE(4,true), 
        EXERCISE_TYPE_SINGLECHOICE(5,true),
        EXERCISE_TYPE_MARK(6,false), 
        EXERCISE_TYPE_WEBPAGE(7,false), 
        EXERCISE_TYPE_LEARNINGAPPS(8,false), 
        EXERCISE_TYPE_LMS(9,false), 
        EXERCISE_TYPE_HTML(10,false), 
        EXERCISE_TYPE_FLASHCARD(11,false), 
        EXERCISE_TYPE_SVG_EDIT(12,false), 
        EXERCISE_TYPE_MATCH_SINGLE_USE(13,true), 
        EXERCISE_TYPE_MATCH_REUSE(14,true), 
        EXERCISE_TYPE_MATCH_KEYBOARD(15,true), 
        EXERCISE_TYPE_MATCH_POSITION(16,true), 
        EXERCISE_TYPE_EXTERNAL_WEBPAGE(17,false), 
        EXERCISE_TYPE_IMAGEMAP_SINGLE(18,true), 
        EXERCISE_TYPE_IMAGEMAP_MULTI(19,true), 
        EXERCISE_TYPE_CROSSWORD(20,true), 
        EXERCISE_TYPE_SVG_EDIT_FULLSCREEN(21,false), 
        EXERCISE_TYPE_CHANGE_CASE(22,false), 
        EXERCISE_TYPE_INSERT_ELEMENT(23,false), 
        EXERCISE_TYPE_PLAINANSWER(24,true), 
        EXERCISE_TYPE_SKETCHPAD(25,false),
        EXERCISE_TYPE_SKETCHPAD_FULLSCREEN(26,false), 
        EXERCISE_TYPE_COMMENT_SINGLECHOICE(27,false), 
        EXERCISE_TYPE_COMMENT_MULTICHOICE(28,false), 
        EXERCISE_TYPE_INTRODUCTION(29,false);

		private int code;
		private boolean supportsAutoRating;

		ExerciseType(int code, boolean supportsAutoRating) {
			this.code = code;
			this.supportsAutoRating = supportsAutoRating;
		}

		public int getCode() {
			return this.code;
		}

		/**
		 * Filled by the static block from every constant. Duplicate codes would silently keep only
		 * the last constant.
		 */
		private static final Map<Integer, ExerciseType> lookup = new HashMap<Integer, ExerciseType>();

		static {
			for (ExerciseType e : EnumSet.allOf(ExerciseType.class))
				lookup.put(e.getCode(), e);
		}

		/**
		 * Returns null for a code without a constant instead of throwing.
		 */
		public static ExerciseType get(int code) {
			return lookup.get(code);
		}
		
		/**
		 * Integer.parseInt throws NumberFormatException for non-numeric input. A numeric code with
		 * no constant gives null.
		 */
		public static ExerciseType get(String code) {
			int codeInt = Integer.parseInt(code);
			return lookup.get(codeInt);
		}
		
		/**
		 * Compares constant names without regard to case. For example, "exercise_type_essay"
		 * returns EXERCISE_TYPE_ESSAY, and unknown names give null. name must not be null.
		 */
		public static ExerciseType getByName(String name) {
			for (ExerciseType type : ExerciseType.values()) {
				if (type.name().toLowerCase().equals(name.toLowerCase())) {
					return type;
				}
			}
			return null;
		}
		
		public boolean isSupportsAutoRating() {
			return supportsAutoRating;
		}
	}
	
	/**
	 * Unlike the enums, any int can become a group. Instances compare and hash by code alone, so
	 * new ExerciseGroup objects for code 1 equal EXERCISE_GROUP_COMPREHENSION.
	 */
	public static class ExerciseGroup {
		/**
		 * Content types for codes 1 to 4. valueOf accepts them as names, and the one-argument
		 * constructor picks them.
		 */
		public static String CONTENT_TYPE_EXERCISE_COMPREHENSION = "exercise_comprehension";
		public static String CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE = "exercise_knowledge_use";
		public static String CONTENT_TYPE_EXERCISE_INTERACTIVE = "exercise_interactive";
		public static String CONTENT_TYPE_EXERCISE_FLASHCARDS = "exercise_flashcards";
		/**
		 * Prefix for groups without their own content type. It is also the form that name()
		 * produces and valueOf parses back.
		 */
		public static String CONTENT_TYPE_EXERCISE_OTHER_PREFIX = "exercise_group_";

		/**
		 * Constant-style names that valueOf also accepts for codes 1 to 4.
		 */
		protected static String EXERCISE_GROUP_COMPREHENSION_STRING = "EXERCISE_GROUP_COMPREHENSION";
		protected static String EXERCISE_GROUP_KNOWLEDGE_USE_STRING = "EXERCISE_GROUP_KNOWLEDGE_USE";
		protected static String EXERCISE_GROUP_INTERACTIVE_STRING = "EXERCISE_GROUP_INTERACTIVE";
		protected static String EXERCISE_GROUP_FLASHCARDS_STRING = "EXERCISE_GROUP_FLASHCARDS";

		private int code;
		private String contentType;

		/**
		 * Picks the content type from the code. Codes 1 to 4 get their named types, and any other
		 * code gets the prefix plus the number; for example, 7 gives "exercise_group_7".
		 */
		private ExerciseGroup(int code) {
			this.code = code;
			if (code == 1) {
				this.contentType = ExerciseGroup.CONTENT_TYPE_EXERCISE_COMPREHENSION;
			} else if (code == 2) {
				this.contentType = ExerciseGroup.CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE;
			} else if (code == 3) {
				this.contentType = ExerciseGroup.CONTENT_TYPE_EXERCISE_INTERACTIVE;
			} else if (code == 4) {
				this.contentType = ExerciseGroup.CONTENT_TYPE_EXERCISE_FLASHCARDS;
			} else {
				this.contentType = String.format(ExerciseGroup.CONTENT_TYPE_EXERCISE_OTHER_PREFIX + "%d", code);
			}
		}
		
		/**
		 * Sets an explicit content type. Only the static constants below use this constructor.
		 */
		private ExerciseGroup(int code, String contentType) {
			this.code = code;
			this.contentType = contentType;
		}

		public int getCode() {
			return this.code;
		}
		
		public String getContentType() {
			return contentType;
		}

		/**
		 * These constants read the CONTENT_TYPE strings, which are initialised first only because
		 * they are declared above. Moving these lines up would hand null content types to the
		 * constants. Code 0 stands for any group, and the localized names are empty for it.
		 */
		public static final ExerciseGroup EXERCISE_GROUP_ANY = new ExerciseGroup(0, ExerciseGroup.CONTENT_TYPE_EXERCISE_OTHER_PREFIX + "0");
		public static final ExerciseGroup EXERCISE_GROUP_COMPREHENSION = new ExerciseGroup(1, ExerciseGroup.CONTENT_TYPE_EXERCISE_COMPREHENSION);
		public static final ExerciseGroup EXERCISE_GROUP_KNOWLEDGE_USE = new ExerciseGroup(2, ExerciseGroup.CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE);
		public static final ExerciseGroup EXERCISE_GROUP_INTERACTIVE = new ExerciseGroup(3, ExerciseGroup.CONTENT_TYPE_EXERCISE_INTERACTIVE);
		public static final ExerciseGroup EXERCISE_GROUP_FLASHCARDS = new ExerciseGroup(4, ExerciseGroup.CONTENT_TYPE_EXERCISE_FLASHCARDS);

		/**
		 * Creates an exercise group for the given code
		 * 
		 * @return
		 */
		public static ExerciseGroup get(int code) {
			// Returns a new instance on each call, never one of the static constants, but equals
			// still matches them by code.
			return new ExerciseGroup(code);
		}
		
		/**
		 * Delegates to valueOf, including its fallback to EXERCISE_GROUP_COMPREHENSION for names
		 * it cannot parse.
		 */
		public static ExerciseGroup get(String name) {
			return ExerciseGroup.valueOf(name);
		}

		/**
		 * Hashes only the code, in line with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + code;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExerciseGroup other = (ExerciseGroup) obj;
			if (code != other.code)
				return false;
			return true;
		}

		/**
		 * Always gives the prefix form, never the constant-style name. For example, code 1 gives
		 * "exercise_group_1", which valueOf turns back into code 1 through the prefix branch.
		 */
		public String name() {
			return String.format(ExerciseGroup.CONTENT_TYPE_EXERCISE_OTHER_PREFIX + "%d", code);
		}

		/**
		 * Checks the four constant-style names first, then the four content types. Anything else
		 * has the prefix removed when present and is parsed as a number: "exercise_group_7" and
		 * "7" both give group 7.
		 */
		public static ExerciseGroup valueOf(String name) {
			if (EXERCISE_GROUP_COMPREHENSION_STRING.equals(name)) {
				return ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
			} else if (EXERCISE_GROUP_KNOWLEDGE_USE_STRING.equals(name)) {
				return ExerciseGroup.EXERCISE_GROUP_KNOWLEDGE_USE;
			} else if (EXERCISE_GROUP_INTERACTIVE_STRING.equals(name)) {
				return ExerciseGroup.EXERCISE_GROUP_INTERACTIVE;
			} else if (EXERCISE_GROUP_FLASHCARDS_STRING.equals(name)) {
				return ExerciseGroup.EXERCISE_GROUP_FLASHCARDS;
			} else if (CONTENT_TYPE_EXERCISE_COMPREHENSION.equals(name)) {
				return ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
			} else if (CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE.equals(name)) {
				return ExerciseGroup.EXERCISE_GROUP_KNOWLEDGE_USE;
			} else if (CONTENT_TYPE_EXERCISE_INTERACTIVE.equals(name)) {
				return ExerciseGroup.EXERCISE_GROUP_INTERACTIVE;
			} else if (CONTENT_TYPE_EXERCISE_FLASHCARDS.equals(name)) {
				return ExerciseGroup.EXERCISE_GROUP_FLASHCARDS;
			} else {
				String groupString = name.startsWith(CONTENT_TYPE_EXERCISE_OTHER_PREFIX) ? StringHelper.extractString_after(name, CONTENT_TYPE_EXERCISE_OTHER_PREFIX) : name;
				// Any parse failure, such as "abc", is caught. The method logs an error and
				// returns EXERCISE_GROUP_COMPREHENSION instead of throwing.
				try {
					return ExerciseGroup.get(Integer.parseInt(groupString));
				} catch (Exception e) {
					// Do not throw an exception here: default to EXERCISE_GROUP_COMPREHENSION and report an error
					ExerciseGroup defaultGroup = ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
					logger.error("Could not get value of ExerciseGroup: " + name + ". Returning " + defaultGroup.name());
					return defaultGroup;
				}				
			}
		}
		
		/**
		 * Looks up "label.exerciseGroup." plus the code. A result that still starts with that key
		 * prefix, or is empty, is treated as missing; the method then logs a warning and uses the
		 * label for code 1.
		 */
		public String localizedPluralName() {
			if (this.equals(EXERCISE_GROUP_ANY)) {
				return "";
			}
			String localizedPluralName = ILPBaseSettingsHelper.localizedStringForKey_appendedKey("label.exerciseGroup.", getCode() + "");
			if (localizedPluralName.startsWith("label.exerciseGroup.") || StringUtils.isEmpty(localizedPluralName)) {
				logger.warn(String.format("No localized name for label.exerciseGroup.%d found in ILPBookAdditions.strings. Taking default", getCode()));
				localizedPluralName = LocalizedString.getInstance().lookup("label.exerciseGroup." + ExerciseGroup.EXERCISE_GROUP_COMPREHENSION.getCode());
			}
			return localizedPluralName;
		}
		
		/**
		 * Looks up "label.exerciseGroup.label." plus the code. A result that still starts with
		 * that key is treated as missing and gives an empty string, with no fallback group.
		 */
		public String localizedSingularName() {
			if (this.equals(EXERCISE_GROUP_ANY)) {
				return "";
			}
			String localizedSingularName = ILPBaseSettingsHelper.localizedStringForKey_appendedKey("label.exerciseGroup.label.", getCode() + "");
			if (localizedSingularName.startsWith("label.exerciseGroup.label")) {
				localizedSingularName = "";
			}
			return localizedSingularName;
		}
		
		@Override
		public String toString() {
			// Goes through localizedPluralName, so putting a group into a log message triggers a
			// string lookup and possibly that method's warning.
			return "ExerciseGroup: " + this.localizedPluralName();
		}
	}
	
	/**
	 * Codes 0 to 5 are the values stored in ZSUBGROUP. getSubGroup maps them back through the
	 * lookup table.
	 */
	public enum ExerciseSubGroup {
		EXERCISE_SUBGROUP_ANY(0), EXERCISE_SUBGROUP_QUIZ_DONE(1), EXERCISE_SUBGROUP_QUIZ_BOX0(2), EXERCISE_SUBGROUP_QUIZ_BOX1(3), EXERCISE_SUBGROUP_QUIZ_BOX2(4), EXERCISE_SUBGROUP_QUIZ_BOX3(5);
		
		private int code;
		
		ExerciseSubGroup(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return this.code;
		}
		
		/**
		 * Built from every constant in the static block below. get(int) reads it.
		 */
		private static final Map<Integer, ExerciseSubGroup> lookup = new HashMap<Integer, ExerciseSubGroup>();
		
		static {
			for (ExerciseSubGroup e : EnumSet.allOf(ExerciseSubGroup.class))
				lookup.put(e.getCode(), e);
		}
		
		/**
		 * Returns null for codes without a constant.
		 */
		public static ExerciseSubGroup get(int code) {
			return lookup.get(code);
		}
		
		/**
		 * Throws NumberFormatException for non-numeric text. A numeric code with no constant gives
		 * null.
		 */
		public static ExerciseSubGroup get(String code) {
			int codeInt = Integer.parseInt(code);
			return lookup.get(codeInt);
		}
	}
	
	/**
	 * The codes are not consecutive: 0, 1, 5, 10, 15. A code such as 3 therefore has no constant,
	 * and get(3) returns null.
	 */
	public enum ExerciseDifficultyType {
		EXERCISE_DIFFICULTY_UNDEFINED(0), EXERCISE_DIFFICULTY_EASY(1), EXERCISE_DIFFICULTY_MODERATE(5), EXERCISE_DIFFICULTY_HEAVY(10), EXERCISE_DIFFICULTY_ALL(15);

		private int code;

		ExerciseDifficultyType(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		private static final Map<Integer, ExerciseDifficultyType> lookup = new HashMap<Integer, ExerciseDifficultyType>();

		static {
			for (ExerciseDifficultyType e : EnumSet.allOf(ExerciseDifficultyType.class))
				lookup.put(e.getCode(), e);
		}

		/**
		 * Map lookup. It returns null for any code not listed in the constants.
		 */
		public static ExerciseDifficultyType get(int code) {
			return lookup.get(code);
		}
		
		/**
		 * Parses the text first, so non-numeric input throws NumberFormatException before the
		 * lookup.
		 */
		public static ExerciseDifficultyType get(String code) {
			int codeInt = Integer.parseInt(code);
			return lookup.get(codeInt);
		}

		/**
		 * Matches the German labels without regard to case: "leicht" or "einfach" give easy,
		 * "mittel" moderate, "schwer" heavy and "alle" all. Any other input, including null, gives
		 * EXERCISE_DIFFICULTY_UNDEFINED, because equalsIgnoreCase(null) returns false.
		 */
		public static ExerciseDifficultyType parseGermanString(String name) {
			if("leicht".equalsIgnoreCase(name) || "einfach".equalsIgnoreCase(name)) {
				return EXERCISE_DIFFICULTY_EASY;				
			} else if ("mittel".equalsIgnoreCase(name)) {
				return EXERCISE_DIFFICULTY_MODERATE;
			} else if ("schwer".equalsIgnoreCase(name)) {
				return EXERCISE_DIFFICULTY_HEAVY;
			} else if ("alle".equalsIgnoreCase(name)) {
				return EXERCISE_DIFFICULTY_ALL;
			} else {
				return EXERCISE_DIFFICULTY_UNDEFINED;
			}
		}
	}
}
