/*
 * Persists a scenario step as a row of ZILPSCENARIOITEM. A single row carries both the step's
 * setup (order, type code, configuration) and its outcome (current and processed flags, result,
 * rating, entry and exit times). A step may link to a scenario and to a topic, an exercise or a
 * resource, all optional. Unlike ILPScenarioElement, it exposes its type as a raw Integer, assigns
 * no id, has no model or strategy logic, and lets ORMLite refresh its foreign links only one level
 * deep.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = ILPScenarioItem.TABLE_NAME)
public class ILPScenarioItem extends AbstractCoreDataModel {

	private static final long serialVersionUID = 1L;

	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioItem.class);

	/**
	 * Its codes do not match ScenarioElementType's; for example, 2 is DECISION here but TEMPLATE
	 * there, so codes cannot be copied between the two columns.
	 */
	public static enum ScenarioItemType {
		SCENARIO_ITEM_TYPE_UNDEFINED(0),
		SCENARIO_ITEM_TYPE_MODEL(1),
		SCENARIO_ITEM_TYPE_DECISION(2),
		SCENARIO_ITEM_TYPE_INPUT(3);

		private int code;

		private ScenarioItemType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Built once from every constant; codes must stay unique, or a later constant hides an
		 * earlier one.
		 */
		private static final Map<Integer, ScenarioItemType> lookup = new HashMap<Integer, ScenarioItemType>();

		static {
			for (ScenarioItemType t : ScenarioItemType.values()) {
				lookup.put(t.getCode(), t);
			}
		}

		/**
		 * Never returns null: an unknown code maps to SCENARIO_ITEM_TYPE_UNDEFINED, and unlike
		 * ScenarioElementType.get(int) it logs nothing.
		 */
		public static ScenarioItemType get(int code) {
			ScenarioItemType t = lookup.get(code);
			return t != null ? t : SCENARIO_ITEM_TYPE_UNDEFINED;
		}

		/**
		 * Returns null for an unknown numeric code, and a non-numeric string throws
		 * NumberFormatException from Integer.parseInt.
		 */
		public static ScenarioItemType get(String codeValue) {
			ScenarioItemType t = null;
			int code;

			code = Integer.parseInt(codeValue);
			t = lookup.get(code);

			return t;
		}

	}

	public static final String TABLE_NAME = "ZILPSCENARIOITEM";
	public static final String ORDER_FIELD_NAME = "ZORDER";
	public static final String TYPE_FIELD_NAME = "ZTYPE";
	public static final String CURRENT_FIELD_NAME = "ZCURRENT";
	public static final String CONFIGURATION_FIELD_NAME = "ZCONFIGURATION";
	public static final String PROCESSED_FIELD_NAME = "ZPROCESSED";
	public static final String RESULT_FIELD_NAME = "ZRESULT";
	public static final String RATING_FIELD_NAME = "ZRATING";
	public static final String ENTRY_TIME_FIELD_NAME = "ZENTRYTIME";
	public static final String EXIT_TIME_FIELD_NAME = "ZEXITTIME";
	public static final String SCENARIO_FK_FIELD_NAME = "ZSCENARIO";
	public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";
	public static final String EXERCISE_FK_FIELD_NAME = "ZEXERCISE";
	public static final String RESOURCE_FK_FIELD_NAME = "ZRESOURCE";

	@DatabaseField(columnName = ORDER_FIELD_NAME, canBeNull = false, index = true)
	private Integer order;

	/**
	 * Stored and returned as a raw code; decode it with ScenarioItemType.get(int), because getType
	 * and setType do no conversion.
	 */
	@DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false, index = true)
	private Integer type;

	/**
	 * These Boolean columns may be null, so callers unboxing getCurrent or getProcessed must check
	 * for null first.
	 */
	@DatabaseField(columnName = CURRENT_FIELD_NAME, canBeNull = true, index = true)
	private Boolean current;

	@DatabaseField(columnName = CONFIGURATION_FIELD_NAME, canBeNull = true)
	private String configuration;

	@DatabaseField(columnName = PROCESSED_FIELD_NAME, canBeNull = true)
	private Boolean processed;

	@DatabaseField(columnName = RESULT_FIELD_NAME, canBeNull = true)
	private String result;

	@DatabaseField(columnName = RATING_FIELD_NAME, canBeNull = true)
	private Float rating;

	@DatabaseField(columnName = ENTRY_TIME_FIELD_NAME, canBeNull = true)
	private Date entryTime;

	/**
	 * Paired with entryTime; the class itself derives no duration from the two.
	 */
	@DatabaseField(columnName = EXIT_TIME_FIELD_NAME, canBeNull = true)
	private Date exitTime;

	// foreign fields
	@DatabaseField(columnName = SCENARIO_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
	private ILPScenario scenario;

	/**
	 * A refresh level of 1 loads the linked row's own columns but not the rows it links to, unlike
	 * the level of 3 used in ILPScenarioElement.
	 */
	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
	private ILPTopic topic;

	@DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
	private ILPExercise exercise;

	@DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
	private ILPResource resource;

	/**
	 * Sets no fields, so order and type stay null until set, although their columns are declared
	 * not null.
	 */
	public ILPScenarioItem() {
		super();
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public Boolean getCurrent() {
		return current;
	}

	public void setCurrent(Boolean current) {
		this.current = current;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public Boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Float getRating() {
		return rating;
	}

	public void setRating(Float rating) {
		this.rating = rating;
	}

	public Date getEntryTime() {
		return entryTime;
	}

	public void setEntryTime(Date entryTime) {
		this.entryTime = entryTime;
	}

	public Date getExitTime() {
		return exitTime;
	}

	public void setExitTime(Date exitTime) {
		this.exitTime = exitTime;
	}

	public ILPScenario getScenario() {
		return scenario;
	}

	public void setScenario(ILPScenario scenario) {
		this.scenario = scenario;
	}

	public ILPTopic getTopic() {
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	public ILPExercise getExercise() {
		return exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	public ILPResource getResource() {
		return resource;
	}

	public void setResource(ILPResource resource) {
		this.resource = resource;
	}

	@Override
	public String toString() {
		// Prints only order, type code, rating and scenario, leaving out the links, times and
		// result.
		return "ILPScenarioItem [order=" + order + ", type=" + type + ", rating=" + rating + ", scenario=" + scenario
				+ "]";
	}

}
