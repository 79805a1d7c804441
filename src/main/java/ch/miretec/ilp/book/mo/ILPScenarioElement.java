/*
 * Persists one step of a scenario definition as a row of ZILPSCENARIOELEMENT through ORMLite,
 * holding its position, an integer type code, a configuration string, a required parent definition
 * and optional links to a topic, exercise or resource. The linked model decides most behaviour:
 * getModel, getIssue, getCourseOfModel and createElementStrategy all test topic first, then
 * exercise, then resource, so when several links are set the topic wins. getElementStrategy builds
 * a strategy object on first use and keeps it in a field that is never persisted or reset, so
 * links must be in place before that first call.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.scenario.ILPAbstractScenarioElementStrategy;
import ch.miretec.ilp.book.scenario.ILPScenarioElementExerciseStrategy;
import ch.miretec.ilp.book.scenario.ILPScenarioElementNoReferenceStrategy;
import ch.miretec.ilp.book.scenario.ILPScenarioElementResourceStrategy;
import ch.miretec.ilp.book.scenario.ILPScenarioElementTopicStrategy;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = ILPScenarioElement.TABLE_NAME)
public class ILPScenarioElement extends AbstractCoreDataModel {

	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioElement.class);

	/**
	 * Translates between the integer stored in the type column and an enum constant; the codes
	 * here differ from ScenarioItemType's, where 2 means decision rather than template.
	 */
	public static enum ScenarioElementType {

		SCENARIO_ELEMENT_TYPE_UNDEFINED(0),
		SCENARIO_ELEMENT_TYPE_MODEL(1),
		SCENARIO_ELEMENT_TYPE_TEMPLATE(2),
		SCENARIO_ELEMENT_TYPE_DECISION(3),
		SCENARIO_ELEMENT_TYPE_INPUT(4),
		SCENARIO_ELEMENT_TYPE_PROLOG(5),
		SCENARIO_ELEMENT_TYPE_EPILOG(6);

		private int code;

		private ScenarioElementType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Filled once by the static block from every constant's code; two constants with the same
		 * code would leave only the later one reachable.
		 */
		private static final Map<Integer, ScenarioElementType> lookup = new HashMap<Integer, ScenarioElementType>();

		static {
			for (ScenarioElementType t : ScenarioElementType.values()) {
				lookup.put(t.getCode(), t);
			}
		}

		/**
		 * Never returns null: a code absent from the table, for example 9, logs an error and
		 * yields SCENARIO_ELEMENT_TYPE_UNDEFINED.
		 */
		public static ScenarioElementType get(int code) {
			try {
				ScenarioElementType t = lookup.get(code);
				if (t != null) {
					return t;
				}
			} catch (Exception e) {
				// unknown codes fall back to the default below
			}
			ScenarioElementType e_t = ScenarioElementType.SCENARIO_ELEMENT_TYPE_UNDEFINED;
			logger.error("Undefined ScenarioElementType code: " + code + ", defaulting to " + e_t.name());
			return e_t;
		}

		/**
		 * Behaves unlike get(int): a numeric code not in the table returns null without logging,
		 * and a non-numeric string makes Integer.parseInt throw NumberFormatException to the
		 * caller.
		 */
		public static ScenarioElementType get(String codeValue) {
			ScenarioElementType t = null;
			int code;

			code = Integer.parseInt(codeValue);
			t = lookup.get(code);

			return t;
		}

	}

	public static final String TABLE_NAME = "ZILPSCENARIOELEMENT";
	public static final String ID_FIELD_NAME = "ZID";
	public static final String SCENARIO_DEFINITION_FK_FIELD_NAME = "ZSCENARIODEFINITION";
	public static final String ORDER_FIELD_NAME = "ZORDER";
	public static final String TYPE_FIELD_NAME = "ZTYPE";
	public static final String CONFIGURATION_FIELD_NAME = "ZCONFIGURATION";
	public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";
	public static final String EXERCISE_FK_FIELD_NAME = "ZEXERCISE";
	public static final String RESOURCE_FK_FIELD_NAME = "ZRESOURCE";
	public static final String DELETED_FIELD_NAME = "ZDELETED";

	/**
	 * Required and indexed; the no-argument constructor fills it with a random UUID string.
	 */
	@DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, index = true)
	private String id;

	@DatabaseField(columnName = ORDER_FIELD_NAME, canBeNull = false, index = true)
	private Integer order;

	/**
	 * Holds ScenarioElementType.getCode(), not the enum itself; use getType and setType to
	 * convert.
	 */
	@DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false)
	private Integer type;

	@DatabaseField(columnName = CONFIGURATION_FIELD_NAME, canBeNull = false)
	private String configuration;

	// foreign fields
	@DatabaseField(columnName = SCENARIO_DEFINITION_FK_FIELD_NAME, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPScenarioDefinition scenarioDefinition;

	// foreign fields (for the model)
	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPTopic topic;

	@DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPExercise exercise;

	@DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPResource resource;

	// other
	@DatabaseField(columnName = DELETED_FIELD_NAME, canBeNull = true)
	private Boolean deleted = false;

	// not persisted
	private ILPAbstractScenarioElementStrategy elementStrategy = null;

	public ILPScenarioElement() {
		super();
		this.id = UUID.randomUUID().toString();
	}

	/**
	 * Takes the id as given, with no check, for callers that already know the row's identity.
	 */
	public ILPScenarioElement(String id) {
		super();
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * A null column gives UNDEFINED silently, while an unknown stored code gives UNDEFINED through
	 * ScenarioElementType.get, which also logs an error.
	 */
	public ScenarioElementType getType() {
		if (this.type != null) {
			return ScenarioElementType.get(this.type);
		} else {
			return ScenarioElementType.SCENARIO_ELEMENT_TYPE_UNDEFINED;
		}
	}

	/**
	 * The argument must not be null, because its code is read directly.
	 */
	public void setType(ScenarioElementType type) {
		this.type = type.getCode();
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public ILPScenarioDefinition getScenarioDefinition() {
		return scenarioDefinition;
	}

	public void setScenarioDefinition(ILPScenarioDefinition scenarioDefinition) {
		this.scenarioDefinition = scenarioDefinition;
	}

	/**
	 * Creates the strategy on the first call only; later setTopic, setExercise or setResource
	 * calls do not replace a strategy already cached.
	 */
	public ILPAbstractScenarioElementStrategy getElementStrategy() {
		if (this.elementStrategy == null) {
			this.elementStrategy = createElementStrategy();
		}
		return elementStrategy;
	}

	/**
	 * Topics and exercises reach the course through their issue, while a resource supplies its
	 * course directly; null when no model is linked.
	 */
	public ILPCourseDef getCourseOfModel() {

		if (hasTopic()) {
			return getTopic().getIssue().getCourse();
		} else if (hasExercise()) {
			return getExercise().getIssue().getCourse();
		} else if (hasResource()) {
			return getResource().getCourse();
		} else {
			return null;
		}

	}

	/**
	 * Access checks apply only to topics and exercises, through the registry's authorization
	 * manager. A missing manager or a denied check does not fall through to the other links. For
	 * example, a topic the user cannot access yields the no-reference strategy even if an exercise
	 * is also linked. Resources get their strategy without any check.
	 */
	private ILPAbstractScenarioElementStrategy createElementStrategy() {
		ILPAbstractScenarioElementStrategy elementStrategy = null;

		if (hasTopic()) {
			ILPAuthorizationManager manager = ILPBookRegistry.instance().authorizationManager();
			if (manager != null && manager.canAccessTopic(topic)) {
				elementStrategy = new ILPScenarioElementTopicStrategy(this);
			}
		} else if (hasExercise()) {
			ILPAuthorizationManager manager = ILPBookRegistry.instance().authorizationManager();
			if (manager != null && manager.canAccessExercise(exercise)) {
				elementStrategy = new ILPScenarioElementExerciseStrategy(this);
			}
		} else if (hasResource()) {
			elementStrategy = new ILPScenarioElementResourceStrategy(this);
		}

		// Guarantees a non-null result for elements with no link or with denied access.
		if (elementStrategy == null) {
			elementStrategy = new ILPScenarioElementNoReferenceStrategy(this);
		}
		return elementStrategy;
	}

	/**
	 * Resolves the issue from whichever link is checked first, or returns null when no model is
	 * linked.
	 */
	public ILPIssueDef getIssue() {
		if (hasTopic()) {
			return topic.getIssue();
		} else if (hasExercise()) {
			return exercise.getIssue();
		} else if (hasResource()) {
			return resource.getIssue();
		} else {
			return null;
		}
	}

	/**
	 * Returns the first non-null link in the order topic, exercise, resource, so callers must test
	 * its type with instanceof.
	 */
	public Object getModel() {
		if (hasTopic()) {
			return getTopic();
		} else if (hasExercise()) {
			return getExercise();
		} else if (hasResource()) {
			return getResource();
		} else {
			return null;
		}
	}

	/**
	 * Sets only the field that matches the object's class and leaves the other links untouched; a
	 * null argument fails every instanceof test and throws IllegalArgumentException.
	 */
	public void setModel(Object model) {
		if (model instanceof ILPTopic) {
			setTopic((ILPTopic) model);
		} else if (model instanceof ILPExercise) {
			setExercise((ILPExercise) model);
		} else if (model instanceof ILPResource) {
			setResource((ILPResource) model);
		} else {
			throw new IllegalArgumentException("Could not map model object: " + model
					+ " to ILPTopic/ILPExercise/ILPResource");
		}
	}

	public boolean hasTopic() {
		return topic != null;
	}

	public ILPTopic getTopic() {
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	public boolean hasExercise() {
		return exercise != null;
	}

	public ILPExercise getExercise() {
		return exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	public boolean hasResource() {
		return resource != null;
	}

	public ILPResource getResource() {
		return resource;
	}

	public void setResource(ILPResource resource) {
		this.resource = resource;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public String toString() {
		return "ILPScenarioElement [order=" + order + ", type=" + type + ", configuration=" + configuration
				+ ", scenarioDefinition=" + scenarioDefinition + ", topic=" + topic + ", exercise=" + exercise
				+ ", resource=" + resource + "]";
	}

}
