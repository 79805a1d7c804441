/*
 * Records one outcome of a scenario element inside a scenario as a row of
 * ZILPSCENARIOELEMENTRESULT: its order, current and processed flags, a result string, a rating, an
 * entry time and a duration that can be accumulated. Points are derived rather than stored. The
 * point methods read the linked element's model, score only elements whose model is an exercise,
 * and multiply the rating by the exercise's maximum points, which defaults to 1 when unset.
 * getReachedPointsWithPrecision then rounds that product through ConverterUtil.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = ILPScenarioElementResult.TABLE_NAME)
public class ILPScenarioElementResult extends AbstractCoreDataModel {

	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioElementResult.class);

	public static final String TABLE_NAME = "ZILPSCENARIOELEMENTRESULT";
	public static final String ID_FIELD_NAME = "ZID";
	public static final String SCENARIO_FK_FIELD_NAME = "ZSCENARIO";
	public static final String SCENARIO_ELEMENT_FK_FIELD_NAME = "ZSCENARIOELEMENT";
	public static final String ORDER_FIELD_NAME = "ZORDER";
	public static final String CURRENT_FIELD_NAME = "ZCURRENT";
	public static final String PROCESSED_FIELD_NAME = "ZPROCESSED";
	public static final String RESULT_FIELD_NAME = "ZRESULT";
	public static final String RATING_FIELD_NAME = "ZRATING";
	public static final String ENTRY_TIME_FIELD_NAME = "ZENTRYTIME";
	public static final String DURATION_FIELD_NAME = "ZDURATION";

	@DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, index = true)
	private String id;

	@DatabaseField(columnName = ORDER_FIELD_NAME, canBeNull = false, index = true)
	private Integer order;

	/**
	 * Primitive booleans, unlike the Boolean fields in ILPScenarioItem, so these flags read false
	 * on a new object and can never be null.
	 */
	@DatabaseField(columnName = CURRENT_FIELD_NAME, index = true)
	private boolean current;

	@DatabaseField(columnName = PROCESSED_FIELD_NAME, index = true)
	private boolean processed;

	@DatabaseField(columnName = RESULT_FIELD_NAME)
	private String result;

	/**
	 * Used as a multiplier of the exercise's maximum points; for example, a rating of 0.75 on an
	 * exercise worth 4 gives 3 reached points.
	 */
	@DatabaseField(columnName = RATING_FIELD_NAME)
	private Float rating;

	@DatabaseField(columnName = ENTRY_TIME_FIELD_NAME, index = true)
	private Date entryTime;

	@DatabaseField(columnName = DURATION_FIELD_NAME)
	private Float duration;

	// foreign fields
	@DatabaseField(columnName = SCENARIO_FK_FIELD_NAME, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPScenario scenario;

	/**
	 * Required link to the scenario element; the point methods dereference it without a null
	 * check.
	 */
	@DatabaseField(columnName = SCENARIO_ELEMENT_FK_FIELD_NAME, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPScenarioElement scenarioElement;

	public ILPScenarioElementResult() {
		super();
		this.id = UUID.randomUUID().toString();
	}

	public ILPScenarioElementResult(String id) {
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

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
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

	public Float getDuration() {
		return duration;
	}

	public void setDuration(Float duration) {
		this.duration = duration;
	}

	/**
	 * A null argument changes nothing. A stored null or 0 is replaced by the argument; otherwise
	 * the argument is added, so 12.5 plus 3 gives 15.5.
	 */
	public void increaseDuration(Float duration) {
		if (duration == null) {
			return;
		}

		try {
			// The null test must come first, because adding to a null Float would throw when it is
			// unboxed.
			if (this.duration == null || this.duration == 0f) {
				this.setDuration(duration);
			} else {
				this.setDuration(this.duration + duration);
			}
		} catch (Exception e) {
			logger.error("Could not increase duration in scenario element result by " + duration, e);
		}
	}

	public ILPScenario getScenario() {
		return scenario;
	}

	public void setScenario(ILPScenario scenario) {
		this.scenario = scenario;
	}

	public ILPScenarioElement getScenarioElement() {
		return scenarioElement;
	}

	public void setScenarioElement(ILPScenarioElement scenarioElement) {
		this.scenarioElement = scenarioElement;
	}

	/**
	 * Returns 0 for a model that is not an exercise and for an unrated result; otherwise it
	 * returns the rating times the exercise's maximum points.
	 */
	private float getReachedPoints() {
		Object model = getScenarioElement().getModel();

		if ((model instanceof ILPExercise) == false) {
			return 0f;
		}

		ILPExercise exercise = (ILPExercise) model;
		if (getRating() == null) {
			return 0f;
		}

		// An exercise without maximum points counts as worth 1, so the rating itself becomes the
		// points; for example, a rating of 0.5 gives 0.5.
		float maxPoints = exercise.getMaxPoints() != null ? exercise.getMaxPoints() : 1;

		return getRating() * maxPoints;
	}

	/**
	 * Uses the same default of 1 as getReachedPoints, so the reached and maximum points stay on
	 * one scale; non-exercise models give 0.
	 */
	public float getMaxPoints() {
		Object model = getScenarioElement().getModel();

		if ((model instanceof ILPExercise) == false) {
			return 0f;
		}

		ILPExercise exercise = (ILPExercise) model;
		return exercise.getMaxPoints() != null ? exercise.getMaxPoints() : 1;
	}

	/**
	 * Rounds the raw product through ConverterUtil.roundFloatWithPrecision, using the precision
	 * the caller passes in.
	 */
	public float getReachedPointsWithPrecision(float pointsPrecision) {

		float reachedPoints = getReachedPoints();

		reachedPoints = ConverterUtil.roundFloatWithPrecision(reachedPoints, pointsPrecision);

		return reachedPoints;
	}

	@Override
	public String toString() {
		return "ILPScenarioElementResult [order=" + order + ", current=" + current + ", processed=" + processed
				+ ", result=" + result + ", rating=" + rating + ", entryTime=" + entryTime + ", duration=" + duration
				+ ", scenarioElement=" + scenarioElement + "]";
	}

}
