/*
 * Stores one run of a scenario definition as an ORMLite row in ZILPSCENARIO: its dates, optional
 * duration limit, play mode and status (both kept as integer codes), and links to its definition,
 * its prolog and epilog elements and its ordered element results. Progress, success, time and
 * iteration figures are not stored but computed on each call by querying the element-result and
 * scenario tables for this row's pk. Rates are clamped to 0..1, and a failed query is logged and
 * turned into a neutral fallback such as 0, 1, false or an empty string. The JSON builders combine
 * these figures with ILPExercisesStatisticsManager statistics to produce strings for the views.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPAbstractScenarioPlayModeStrategy;
import ch.miretec.ilp.book.scenario.ILPETestConfiguration;
import ch.miretec.ilp.book.scenario.ILPExercisesStatisticsManager;
import ch.miretec.ilp.book.scenario.ILPScenarioException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

@DatabaseTable(tableName = ILPScenario.TABLE_NAME)
public class ILPScenario extends AbstractCoreDataModel {
	
	/**
	 * Lifecycle states of a scenario run. Each carries its persisted integer code, a localization
	 * key (empty for UNDEFINED and INTERRUPTED) and whether a scenario in that state may be
	 * started; only CREATED, RUNNING and INTERRUPTED are startable.
	 */
	public enum ScenarioStatus {
		SCENARIO_STATUS_UNDEFINED(0, "", false),
		SCENARIO_STATUS_CREATED(1, "scenario.label.status.ready", true),
		SCENARIO_STATUS_RUNNING(2, "scenario.label.status.running", true),
		SCENARIO_STATUS_INTERRUPTED(3, "", true),
		SCENARIO_STATUS_FINISHED(4, "scenario.label.status.finished", false),
		SCENARIO_STATUS_DURATION_REACHED(5, "scenario.label.status.duration.reached", false);
		
		private int code;
		private String localizable;
		private boolean startable;
		
		public int getCode() {
			return code;
		}

		public String getLocalizable() {
			return localizable;
		}
		
		public boolean isStartable() { return startable; }

		private ScenarioStatus(int code, String localizable, boolean startable) {
			this.code = code;
			this.localizable = localizable;
			this.startable = startable;
		}

		/**
		 * Reverse index from persisted code to constant. It is filled once in the static block
		 * below from every constant, so codes must stay unique or a later constant would replace
		 * an earlier one.
		 */
		private static final Map<Integer, ScenarioStatus> lookup = new HashMap<Integer, ScenarioStatus>();

		static {
			for (ScenarioStatus status : EnumSet.allOf(ScenarioStatus.class)) {
				lookup.put(status.getCode(), status);
			}
		}

		/**
		 * Resolves a stored integer status code through the lookup map, e.g. 4 gives
		 * SCENARIO_STATUS_FINISHED.
		 */
		public static ScenarioStatus get(int code) {
			ScenarioStatus e;
			try {
				e = lookup.get(code);
			} catch (Exception ex) {
				e = SCENARIO_STATUS_UNDEFINED;
				logger.error("Undefined ScenarioStatus code: " + code + ", defaulting to " + SCENARIO_STATUS_UNDEFINED.name());
			}
			return e;
		}

		/**
		 * String variant for codes that arrive as text. A non-numeric or null string makes
		 * parseInt throw, which is caught, logged and mapped to UNDEFINED; "2", for example,
		 * resolves to RUNNING.
		 */
		public static ScenarioStatus get(String codeStr) {
			ScenarioStatus e;
			try {
				int code = Integer.parseInt(codeStr);
				e = lookup.get(code);
			} catch (Exception ex) {
				e = SCENARIO_STATUS_UNDEFINED;
				logger.error("Undefined ScenarioStatus code: " + codeStr + ", defaulting to " + SCENARIO_STATUS_UNDEFINED.name());
			}
			return e;
		}
	}

	/**
	 * Shared by the outer class and by the static lookups of ScenarioStatus.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPScenario.class);

	public static final String TABLE_NAME = "ZILPSCENARIO";

	public static final String ID_FIELD_NAME = "ZID";

	public static final String NAME_FIELD_NAME = "ZNAME";

	public static final String CREATION_DATE_FIELD_NAME = "ZCREATIONDATE";

	public static final String START_DATE_FIELD_NAME = "ZSTARTDATE";

	public static final String COMPLETION_DATE_FIELD_NAME = "ZCOMPLETIONDATE";

	public static final String DURATION_FIELD_NAME = "ZDURATION";

	public static final String CURRENT_FIELD_NAME = "ZCURRENT";

	public static final String PLAY_MODE_FIELD_NAME = "ZPLAYMODE";

	public static final String STATUS_FIELD_NAME = "ZSTATUS";

	public static final String SCENARIO_DEFINITION_FK_FIELD_NAME = "ZSCENARIODEFINITION";

	public static final String LOADSAVEANSWERS_FIELD_NAME = "ZLOADSAVEANSWERS";

	public static final String PROLOG_TOPIC_FK_FIELD_NAME = "ZPROLOG";

	public static final String EPILOG_TOPIC_FK_FIELD_NAME = "ZEPILOG";

	/**
	 * Configuration keys, not column names; they are not used as columns in this class.
	 */
	public static final String POINTS_PRECISION = "ILPETest.pointsPrecision";

	public static final String RATING_PRECISION = "ILPETest.ratingPrecision";

	@DatabaseField(columnName = ILPScenario.ID_FIELD_NAME, index = true, canBeNull = false)
	private String id;

	@DatabaseField(columnName = ILPScenario.NAME_FIELD_NAME, index = true, canBeNull = false)
	private String name;

	@DatabaseField(columnName = ILPScenario.CREATION_DATE_FIELD_NAME, index = true, canBeNull = false)
	private Date creationDate;

	@DatabaseField(columnName = ILPScenario.START_DATE_FIELD_NAME, index = true)
	private Date startDate;

	@DatabaseField(columnName = ILPScenario.COMPLETION_DATE_FIELD_NAME, index = true)
	private Date completionDate;

	@DatabaseField(columnName = ILPScenario.DURATION_FIELD_NAME)
	private Float duration;

	@DatabaseField(columnName = ILPScenario.CURRENT_FIELD_NAME, index = true)
	private boolean current;

	@DatabaseField(columnName = ILPScenario.PLAY_MODE_FIELD_NAME, canBeNull = false)
	private Integer playMode;

	@DatabaseField(columnName = ILPScenario.STATUS_FIELD_NAME, canBeNull = false)
	private Integer status;

	@DatabaseField(columnName = ILPScenario.LOADSAVEANSWERS_FIELD_NAME)
	private Boolean loadSaveAnswersOnScenario;

	/**
	 * Loaded automatically with the scenario, but only one level deep, so the definition's own
	 * foreign objects are not auto-loaded beyond that.
	 */
	@DatabaseField(columnName = ILPScenario.SCENARIO_DEFINITION_FK_FIELD_NAME,
															foreign = true,
															foreignAutoRefresh = true,
															index = true,
															maxForeignAutoRefreshLevel = 1,
															canBeNull = false)
	private ILPScenarioDefinition scenarioDefinition;

	/**
	 * Optional intro element, auto-loaded up to three foreign levels; null means there is no
	 * prolog page.
	 */
	@DatabaseField(columnName = ILPScenario.PROLOG_TOPIC_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPScenarioElement prolog;

	@DatabaseField(columnName = ILPScenario.EPILOG_TOPIC_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPScenarioElement epilog;

	/**
	 * Element results for this scenario, returned by ORMLite in ZORDER order. The field may be
	 * null on a new object; getScenarioElementResults creates it on demand.
	 */
	@ForeignCollectionField(orderColumnName = "ZORDER")
	private ForeignCollection<ILPScenarioElementResult> scenarioElementResults;

	private static final String JSON_KEY_EXERCISES_TOTAL = "exercisesTotal";
	private static final String JSON_KEY_EXERCISES_CORRECT = "exercisesCorrect";
	private static final String JSON_KEY_DURATION = "duration";
	private static final String JSON_KEY_STARTABLE = "startable";
	private static final String JSON_KEY_PLAYMODE = "playMode";
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_PK = "pk";
	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_ELEMENTS_TOTAL = "elementsTotal";
	private static final String JSON_KEY_ELEMENTS_PROCESSED = "elementsProcessed";
	private static final String JSON_KEY_COMMAND_START = "commandStart";
	private static final String JSON_KEY_COMMAND_BACK = "commandBack";

	/**
	 * Object Life Cycle
	 *
	 */

	public ILPScenario() {
		// ORMLite creates objects through this no-arg constructor and then overwrites id with the
		// stored value, so the random UUID only sticks for newly created scenarios.
		this.id = UUID.randomUUID().toString();
	}

	public ILPScenario(String pId) {
		this.id = pId;
	}

	/**
	 * Getter / Setter
	 * 
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public Float getDuration() {
		return duration;
	}

	public void setDuration(Float duration) {
		this.duration = duration;
	}

	/**
	 * False means no time limit; several duration methods below rely on this check.
	 */
	public boolean hasDuration() {
		return this.duration != null;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public ILPScenarioDefinition.ScenarioPlayMode getPlayMode() {
		if (playMode != null) {
			return ILPScenarioDefinition.ScenarioPlayMode.get(playMode.intValue());
		} else {
			return ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED;
		}
	}

	public void setPlayMode(ILPScenarioDefinition.ScenarioPlayMode playMode) {
		this.playMode = playMode.getCode();
	}

	public ScenarioStatus getStatusEnum() {
		if (status != null) {
			return ScenarioStatus.get(status.intValue());
		} else {
			return ScenarioStatus.SCENARIO_STATUS_UNDEFINED;
		}
	}
	
	public Integer getStatus() {
		return this.status;
	}

	public void setStatus(ScenarioStatus status) {
		this.status = status.getCode();
	}

	public ILPScenarioDefinition getScenarioDefinition() {
		return scenarioDefinition;
	}

	public void setScenarioDefinition(ILPScenarioDefinition scenarioDefinition) {
		this.scenarioDefinition = scenarioDefinition;
	}

	/**
	 * Lazily attaches an empty ORMLite foreign collection bound to this scenario and refreshes it,
	 * so it reflects the stored results. If the DAO call fails, the error is logged, an
	 * internal-error notice is shown and the field may still be null, so callers must handle null.
	 */
	public ForeignCollection<ILPScenarioElementResult> getScenarioElementResults() {

		if (scenarioElementResults == null) {
			try {
				ILPPersistenceManager.instance().getScenarioDao()
						.assignEmptyForeignCollection(this, "scenarioElementResults");
				scenarioElementResults.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for scenario.scenarioElementResults", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}

		return scenarioElementResults;
	}

	public void setScenarioElementResults(ForeignCollection<ILPScenarioElementResult> scenarioElementResults) {
		this.scenarioElementResults = scenarioElementResults;
	}

	/**
	 * Functionality
	 * 
	 */
	public boolean isFinished() {
		// Counts this scenario's element results that are still unprocessed; zero means finished.
		// A scenario with no element results therefore also counts as finished, while a database
		// error reports false.
		Where<ILPScenarioElementResult, Integer> w = ILPPersistenceManager.instance().getScenarioElementResultDao()
				.queryBuilder().where();
		try {
			long count = w.eq("ZSCENARIO", getPk()).and()
					.eq("ZPROCESSED", false).countOf();

			return count == 0;
		} catch (SQLException e) {
			logger.error("Failed to count the processed elements for scenario: " + getPk());
			return false;
		}
	}

	/**
	 * Clamps a rate into 0..1, e.g. 1.2 becomes 1 and -0.1 becomes 0.
	 */
	private float getSafeRate(float rate) {
		return Math.max(Math.min(rate, 1), 0);
	}

	/**
	 * Divides the processed count from the database by the size of the foreign collection.
	 * Example: 3 processed out of 4 results gives 0.75. An empty or unavailable collection gives 0
	 * instead of dividing by zero.
	 */
	public float getProgressRate() {
		ForeignCollection<ILPScenarioElementResult> elementResults = getScenarioElementResults();
		float count = elementResults != null ? elementResults.size() : 0;

		return count > 0 ? getSafeRate((float) getProcessedElementCount() / count) : 0.0f;
	}

	/**
	 * Counts element results for this pk flagged ZPROCESSED; on a database error it logs and
	 * returns 0, so progress reads as zero.
	 */
	public long getProcessedElementCount() {
		Where<ILPScenarioElementResult, Integer> w = ILPPersistenceManager.instance().getScenarioElementResultDao()
				.queryBuilder().where();

		try {
			w.eq("ZPROCESSED", true);
			long count = w.and().eq("ZSCENARIO", getPk()).countOf();
			return count;
		} catch (SQLException e) {
			logger.error("Failed to calculate the progress rate of scenario: " + getPk());
			return 0;
		}
	}

	/**
	 * Truncates rather than rounds, so a rate of 0.999 gives 99.
	 */
	public int getProgressPercentage() {
		return (int) (getProgressRate() * 100);
	}

	/**
	 * Both counts are delegated to ILPCourseManager, which decides which element results count as
	 * exercises and which count as correct.
	 */
	public long getNumberOfExercises() {
		return ILPCourseManager.instance().getNumberOfElementResultsFromScenarioWithRelatedExercises(this);
	}

	public long getNumberOfCorrectExercises() {
		return ILPCourseManager.instance().getNumberOfCorrectElementResultsFromScenario(this);
	}

	/**
	 * Ratio of correct exercises to exercises, clamped to 0..1. Example: 7 correct out of 10 gives
	 * 0.7. Zero in either count returns 0 directly, which also avoids division by zero.
	 */
	public float getSuccessRate() {
		long correctExercises = getNumberOfCorrectExercises();
		long exercises = getNumberOfExercises();

		if (correctExercises == 0 || exercises == 0) {
			return 0.0f;
		} else {
			float rate = (float) correctExercises / exercises;

			rate = getSafeRate(rate);

			return rate;
		}
	}

	public int getSuccessPercentage() {
		return (int) (getSuccessRate() * 100);
	}

	/**
	 * Maps the success rate onto a 1..6 scale (0 gives 1, 1 gives 6) and rounds it with a
	 * precision of 0.5. Example: a rate of 0.7 gives 4.5 before rounding. The converter is passed
	 * an empty string as its fallback text.
	 */
	public String getRate() {
		float rateUncorrected = getSuccessRate() * 5 + 1;
		float rate = ConverterUtil.roundFloatWithPrecision(rateUncorrected, 0.5f);
		return ConverterUtil.convertNumberToString_defaultValue(rate, "");

	}

	/**
	 * Sums the non-null ZDURATION values of this scenario's element results with raw SQL. The
	 * format uses positional arguments, so %4$s (the column) appears twice, and Locale.ENGLISH
	 * keeps the pk digits locale-neutral. SUM over no rows yields SQL NULL, which is returned as
	 * 0.
	 */
	public float getTotalDurationFromElementResults() {

		Dao<ILPScenarioElementResult, Integer> dao = ILPPersistenceManager.instance().getScenarioElementResultDao();
		String sql = String.format(Locale.ENGLISH,
				"SELECT SUM(%4$s) FROM %1$s WHERE %2$s = %3$s AND %4$s IS NOT NULL;",
				"ZILPSCENARIOELEMENTRESULT", "ZSCENARIO", getPk(),
				"ZDURATION");

		try {
			GenericRawResults<String[]> grr = dao.queryRaw(sql);
			String[] firstResult = grr.getFirstResult();
			String resultStr = firstResult[0];
			return resultStr != null ? Float.parseFloat(resultStr) : 0.0f;
		} catch (SQLException e) {
			logger.error("Failed to retrieve the used time of the scenario: " + getPk());
			return 0.0f;
		}
	}
	
	/**
	 * Remaining seconds, or null when there is no limit. The result is not clamped and can go
	 * negative, e.g. a limit of 600 with 650 used gives -50.
	 */
	public Float getTimeLeftSeconds() {
		if (!this.hasDuration()) {
			return null;
		}
		float totalDurationFromElementResults = getTotalDurationFromElementResults();
		return this.getDuration() - totalDurationFromElementResults;
	}
	
	/**
	 * The false/true flags passed to ILPScenarioManager distinguish used time from the configured
	 * maximum; how they change the output is decided there.
	 */
	public String getDurationHumanReadable() {
		return ILPScenarioManager.getInstance().getDurationForUserOutput(getTotalDurationFromElementResults(), false);
	}
	
	public String getMaxDurationHumanReadable() {
		return ILPScenarioManager.getInstance().getDurationForUserOutput(this.getDuration(), true);
	}

	/**
	 * Share of the time limit already used, clamped to 0..1. Example: 300 seconds used of 600
	 * gives 0.5 and a percentage of 50.0. This method reads getDuration, so check hasDuration
	 * before calling it.
	 */
	public float getDurationRate() {
		float rate = getTotalDurationFromElementResults() / this.getDuration();

		rate = getSafeRate(rate);

		return rate;
	}

	public float getDurationPercentage() {
		return getDurationRate() * 100;
	}

	/**
	 * One-based attempt number among the runs of the same definition: the count of runs created
	 * strictly earlier, plus one. The first run gives 1, and runs with identical creation dates
	 * share a number. A database error also yields 1.
	 */
	public long getIterationNumber() {

		Where<ILPScenario, Integer> w = ILPPersistenceManager.instance().getScenarioDao().queryBuilder().where();
		try {
			long countOf = w.eq(ILPScenario.SCENARIO_DEFINITION_FK_FIELD_NAME, getScenarioDefinition().getPk()).and()
					.lt(ILPScenario.CREATION_DATE_FIELD_NAME, getCreationDate()).countOf();
			return countOf + 1;
		} catch (SQLException e) {
			logger.error("Failed to count the scenarios which were created before this scenario: " + getPk());
			return 1;
		}
	}

	public Boolean isLoadSaveAnswersOnScenario() {
		return loadSaveAnswersOnScenario;
	}

	public void setLoadSaveAnswersOnScenario(Boolean loadSaveAnswersOnScenario) {
		this.loadSaveAnswersOnScenario = loadSaveAnswersOnScenario;
	}

	/**
	 * Are there exercises attached to elementResults?
	 * 
	 * @return true if there are exercises for this scenario
	 */
	public boolean hasExercises() {

		// Joins this scenario's element results to their elements and keeps only elements with a
		// non-null ZEXERCISE; any match means the scenario has exercises. A database error is
		// logged and reported as false.
		QueryBuilder<ILPScenarioElementResult, Integer> scenarioElementResultQb = ILPPersistenceManager.instance()
				.getScenarioElementResultDao().queryBuilder();
		QueryBuilder<ILPScenarioElement, Integer> scenarioElementQb = ILPPersistenceManager.instance()
				.getScenarioElementDao().queryBuilder();

		try {
			scenarioElementQb.where().isNotNull("ZEXERCISE");
			scenarioElementResultQb.where().eq("ZSCENARIO", this.getPk());

			return scenarioElementResultQb.join(scenarioElementQb).countOf() > 0;
		} catch (SQLException e) {
			logger.error("Failed to test if scenario has exercises attached: " + this, e);
		}
		return false;
	}

	/**
	 * Compares the raw stored code, which relies on playMode being set, as the non-null column
	 * constraint requires for stored rows.
	 */
	public boolean isETest() {
		return ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode() == playMode.intValue();
	}

	public boolean hasPrologPage() {
		return prolog != null;
	}

	public ILPScenarioElement getProlog() {
		return prolog;
	}

	public void setProlog(ILPScenarioElement prolog) {
		this.prolog = prolog;
	}

	public boolean hasEpilogPage() {
		return epilog != null;
	}

	public ILPScenarioElement getEpilog() {
		return epilog;
	}

	public void setEpilog(ILPScenarioElement epilog) {
		this.epilog = epilog;
	}

	public ILPAbstractScenarioPlayModeStrategy getPlayConfiguration() throws ILPScenarioException
	{
		return ILPScenarioManager.getInstance().getPlayConfiguration(this);
	}
	
	/**
	 * Falls back to a fresh ILPETestConfiguration on any exception, so callers always get a
	 * strategy, and that strategy is the e-test configuration.
	 */
	public ILPAbstractScenarioPlayModeStrategy getPlayConfigurationOrDefault() {
		ILPAbstractScenarioPlayModeStrategy pc;
		try {
			pc = this.getPlayConfiguration();
		} catch (Exception e) {
			logger.error("Could not get PlayConfiguration from scenario: " + this, e);
			pc = new ILPETestConfiguration();
		}
		return pc;
	}

	/**
	 * Builds statistics with 0.95 as both the correct and incorrect rating thresholds and the
	 * points precision taken from the definition's specification. Any failure, including a missing
	 * definition or specification, is logged and rethrown as ILPScenarioException.
	 */
	public ILPExercisesStatisticsManager getETestResults() throws ILPScenarioException {
		try {
			ILPExercisesStatisticsManager rating = new ILPExercisesStatisticsManager(this);
			rating.calculateStatisticsUsingRatingCorrectThreshold_ratingIncorrectThreshold_precision(0.95f, 0.95f,
					this.getScenarioDefinition().getScenarioSpecification().getPointsPrecision());
			return rating;
		} catch (Exception e) {
			logger.error("Could not create test rating: ",e);
			throw new ILPScenarioException("Could not create test rating.", e);
		}
	}

	/**
	 * Builds a JSON array with one entry per element result: title, points reached at the
	 * definition's points precision, maximum points, the two caller-supplied labels, and a local
	 * review URL that jumps to that result's pk. An empty or null result list returns an empty
	 * string, not "[]". An element that fails is logged and left out while the others are still
	 * added.
	 */
	public String getElementResultsJSON(String pointsLoc, String ofLoc) {
		
		List<ILPScenarioElementResult> elementResults = ILPCourseManager.instance()
				.fetchAllElementResultsFromScenario(this);

		if (CollectionUtils.isEmpty(elementResults)) {
			return "";
		}

		float pointsPrecision = this.getScenarioDefinition().getScenarioSpecification().getPointsPrecision();

		JSONArray results = new JSONArray();
		for (ILPScenarioElementResult elementResult : elementResults) {
			try {
				JSONObject elementResultJSON = new JSONObject();
				String title = elementResult.getScenarioElement().getElementStrategy().getTitleOfReferencedModel();
				// Escapes double quotes in the title before it is put into the JSON object.
				title = title.replace("\"", "\\\"");
				elementResultJSON.put("title", title);
				elementResultJSON.put("reachedPoints", elementResult.getReachedPointsWithPrecision(pointsPrecision));
				elementResultJSON.put("maxPoints", elementResult.getMaxPoints());
				elementResultJSON.put("pointsLoc", pointsLoc);
				elementResultJSON.put("ofLoc", ofLoc);
				elementResultJSON.put("navigateTo", ILPBaseTypes.localhostUrlString() + "scenario/scenario/jumpTo"
						+ "?" + "isReviewElementCall" + "=true"
						+ "&pk=" + elementResult.getPk());
				results.put(elementResultJSON);
			} catch (Exception e) {
				logger.error("Could not get result data for json for scenarioElementResult: " + elementResult, e);
			}
		}
		return results.toString();
	}
	
	/**
	 * Serializes this run's summary for display: identifiers, the caller's username, point and
	 * exercise totals, used time, a grade rounded with a precision of 0.5, network state, program
	 * version and the two transmission flags. Any failure, such as the e-test statistics not being
	 * available, is logged and returns an empty string instead of throwing.
	 */
	public String toJSON(String username, boolean showSuccessTransmissionMessage, boolean showFailTransmissionMessage) {
		
		try {
			ILPExercisesStatisticsManager results = this.getETestResults();
			
			/* Create the JSON object */
			JSONObject scenarioJSON = new JSONObject();
			scenarioJSON.put("pk", this.pk);
			scenarioJSON.put("id", this.id);
			scenarioJSON.put("name", this.name.replace("\"", "\\\""));
			scenarioJSON.put("username", username);
			scenarioJSON.put("pointsReached", results.getTotalReachedPoints());
			scenarioJSON.put("pointsTotal", results.getTotalMaxPoints());
			scenarioJSON.put("exercisesCorrect", results.getTotalSolved());
			scenarioJSON.put("exercisesUnsolved", results.getTotalUnsolved());
			scenarioJSON.put("durationSpend", this.getDurationHumanReadable());
			scenarioJSON.put("grade", results.getSwissLinearScaleMarkWithPrecision(0.5f));
			scenarioJSON.put("networkActive", UIDevice.currentDevice().networkAvailable(false));
			scenarioJSON.put("serverConnActive", UIDevice.currentDevice().networkAvailable(false));
			scenarioJSON.put("appVersion", SystemHelper.programVersion());
			scenarioJSON.put("appVersion", SystemHelper.programVersion());
			scenarioJSON.put("showTransmissionSuccess", showSuccessTransmissionMessage);
			scenarioJSON.put("showTransmissionFail", showFailTransmissionMessage);
			
			return scenarioJSON.toString();
			
		} catch (Exception e) {
			logger.error("Could not generate JSON for from scenario: " + this, e);
		}
		
		return "";
	}

	/**
	 * Other methods
	 * 
	 */
	@Override
	public String toString() {
		// Leaves out id, status and the element results, so printing a scenario triggers no
		// collection loading or extra queries.
		return "ILPScenario [name=" + name + ", creationDate=" + creationDate + ", startDate=" + startDate
				+ ", completionDate=" + completionDate + ", duration=" + duration + ", current=" + current
				+ ", playMode=" + playMode + ", scenarioDefinition=" + scenarioDefinition + "]";
	}
	
	

}
