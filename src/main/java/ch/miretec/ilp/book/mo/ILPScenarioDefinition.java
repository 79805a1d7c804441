/*
 * Maps one scenario definition row to its ORMLite table and derives views of it from related data:
 * its name, description and creation date come from a separate specification, and its status from
 * its non-deleted elements and latest scenario. The modelContent column packs a set of content
 * kinds into one integer as a product of distinct primes, with 0 meaning undefined. The setters,
 * adders and checks below encode and decode that product, and they share this one field. The
 * nested enums map stored integer codes to constants plus localization keys.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPAbstractScenarioPlayModeStrategy;
import ch.miretec.ilp.book.scenario.ILPScenarioException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;

/**
 * Inherits its primary key from the parent class; getPk() is what the queries and lookups below
 * match against.
 */
@DatabaseTable(tableName = ILPScenarioDefinition.TABLE_NAME)
public class ILPScenarioDefinition extends AbstractCoreDataModel{
		
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so the nested static enums below can log through it as well.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioDefinition.class);
	
	public static final String TABLE_NAME = "ZILPSCENARIODEFINITION";	

	/**
	 * Column name constants are shared by the field annotations and by code that builds queries
	 * against this table.
	 */
	public static final String TYPE_FIELD_NAME = "ZTYPE";
	public static final String ACTIVE_FIELD_NAME = "ZACTIVE";
	public static final String MODEL_CONTENT_FIELD_NAME = "ZMODELCONTENT";
	public static final String PLAY_MODE_FIELD_NAME = "ZPLAYMODE";
	public static final String PLAY_MODE_CHANGEABLE_FIELD_NAME = "ZPLAYMODECHANGEABLE";
	public static final String RULE_FIELD_NAME = "ZRULE";
	public static final String EDITING_FIELD_NAME = "ZEDITING";
	public static final String ANNOTATABLE_FIELD_NAME = "ZANNOTATABLE";
	public static final String LOADSAVEANSWERS_FIELD_NAME = "ZLOADSAVEANSWERS";
	public static final String MAX_DURATION_FIELD_NAME = "ZMAXDURATION";
	public static final String CREATION_DATE_FIELD_NAME= "ZCREATIONDATE";
	
    @DatabaseField(columnName = ACTIVE_FIELD_NAME, index = false, canBeNull = true)
    private boolean active;

    /**
     * Not stored here: each call fetches the specification again through the course manager, so
     * name and description always reflect the specification row.
     */
    public String getName(){
		return getScenarioSpecification().getName();
	}
    
    public String getDescription(){
		return getScenarioSpecification().getDescription();
	}
    
	public boolean isActive(){
		return active;
	}

	public void setActive(boolean active){
		this.active = active;
	}
	
	/*
	 * status of this definition, derived from its elements and its latest scenario
	 */
	public ScenarioDefinitionStatus getScenarioStatus(){
		
		// if no scenario elements exist return that status
        if (CollectionUtils.isEmpty(getScenarioElementsNotDeleted())) {
   		 	// The element check runs before the scenario lookup, so a definition whose elements
   		 	// are all deleted reports NO_ELEMENTS even while an older scenario of it is still
   		 	// running.
   		 	return ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_NO_ELEMENTS;       
        }
        
		// fetch latest created scenario of this definition
        ILPScenario latestScenarioWithDefinitionPK = ILPScenarioManager.getInstance().getLatestScenarioWithDefinitionPK(this.getPk());

        // no scenario, or latest scenario finished or its duration reached: ready
        // otherwise the latest scenario is still in progress
		if (latestScenarioWithDefinitionPK == null || 
			latestScenarioWithDefinitionPK.isFinished() ||
			latestScenarioWithDefinitionPK.getStatusEnum() == ILPScenario.ScenarioStatus.SCENARIO_STATUS_DURATION_REACHED){
    		// Example: if the latest scenario is not finished but has status DURATION_REACHED, the
    		// definition still counts as READY and can be played again; only a running, unfinished
    		// scenario gives IN_PROGRESS.
    		return ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_READY;    	
        } else {
        	return ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_IN_PROGRESS;
        }        
	}

    public boolean hasExercises(){
		// Counts element rows that point to this definition's primary key and have a non-null
		// exercise column, so no element objects are loaded.
		Where<ILPScenarioElement, Integer> whereCondition = ILPPersistenceManager.instance().getScenarioElementDao().queryBuilder().where();
 		try {
	 		return whereCondition.isNotNull("ZEXERCISE").and().
	 			   eq("ZSCENARIODEFINITION", this.getPk()).countOf() > 0;
		} catch (SQLException e) {
			// A query failure is only logged, and the method then answers false, the same as for a
			// definition without exercises.
			logger.error("Failed to test if the definition contains exercises: "+this, e);
		}
		return false;
    }
    
	
	/**
	 * Stored as its integer code in the ZTYPE column, so the codes must stay stable once rows
	 * exist.
	 */
	public static enum ScenarioType {
        SCENARIO_TYPE_UNDEFINED(0, "scenario.label.type"),
        SCENARIO_TYPE_STATIC(1, "scenario.label.definition.type.static"),
        SCENARIO_TYPE_DYNAMIC(2, "scenario.label.definition.type.dynamic");

        private int code;
        
        private String localizable;

        /**
         * Filled once in the static block below from every constant, so lookups by stored code
         * need no scan.
         */
        private static final Map<Integer, ScenarioType> lookup = new HashMap<Integer, ScenarioType>();

        static {
            for (ScenarioType s : EnumSet.allOf(ScenarioType.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        ScenarioType(int code, String localizable) {
            this.code = code;
            this.localizable = localizable;
        }

        public int getCode() {return code; }
        
        public String getLocalizable() { return localizable; }

        /**
         * The lookup is a plain map read keyed by the stored code.
         */
        public static ScenarioType get(int code) {
            try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioType code: " + code+", defaulting to "+SCENARIO_TYPE_UNDEFINED.name());
			}
			return SCENARIO_TYPE_UNDEFINED; 
        }
        
        /**
         * Text that is not a number makes parseInt throw; the catch logs it and returns UNDEFINED.
         */
        public static ScenarioType get(String code) {
            try {
				return lookup.get(Integer.parseInt(code));
			} catch (Exception e) {
				logger.error("Undefined ScenarioType code: " + code+", defaulting to "+SCENARIO_TYPE_UNDEFINED.name());
			}
			return SCENARIO_TYPE_UNDEFINED; 
        }
	}
    /**
     * Holds the enum code, not the enum itself; setType writes getCode() and getType translates it
     * back.
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false)
	private Integer type;

    
    /**
     * An object whose type was never set has a null field, which is reported as UNDEFINED instead
     * of being unboxed.
     */
    public ScenarioType getType(){
		return type != null ? ScenarioType.get(type) : ScenarioType.SCENARIO_TYPE_UNDEFINED;
	}
	
	public void setType(ScenarioType type){
		this.type = type.getCode();
	}
    

    /**
     * Only an explicit 0 counts as undefined; a null field, as left by resetModelContent, gives
     * false.
     */
    public boolean isModelContentUndefined(){
		return modelContent != null && modelContent == 0;
	}
    
	/**
	 * Fetches all exercises by considering the related exerciseSettingsFilter
	 * @return list containing all related exercises
	 */
	public List<ILPExercise> fetchExerciseByRule(){
		// The rule string is JSON settings loaded into a fresh filter, and the course manager then
		// runs the filter to select exercises.
		ILPExerciseSettingsFilter filter = new ILPExerciseSettingsFilter();
		filter.loadSettingsFromJSON(getRule());
		return ILPCourseManager.instance().fetchAllExercises_exerciseSettingsFilter_issueDefList(filter);
	}
    
	/**
	 * checks if the definition has the given {ScenarioModelContent}
	 * @param checkModelContent
	 * 			the {ScenarioModelContent} to check if present
	 * @return true: the {ScenarioModelContent} is present, the ILPScenarioElement can be added to the definition
	 * 			false: the {ScenarioModelContent} is not present, the ILPScenarioElement cannot be added to the definition
	 */
	public boolean hasModelContent(ScenarioModelContent checkModelContent) {
		// Works by divisibility. Example: content 6 (2×3) holds TOPIC because 6 % 2 == 0 and
		// EXERCISE because 6 % 3 == 0, but not RESOURCE because 6 % 5 != 0. UNDEFINED (0) matches
		// only when the content itself is 0, because the helper treats a zero factor as not
		// contained.
		try {
			if(modelContent == null) return false;
			if(this.modelContent == 0 && checkModelContent.getValue() == 0){
				return true;
			}
			return isModelContentDividableByPrimeFactor(this.modelContent, checkModelContent.getValue());
		} catch (Exception e) {
			logger.error("Could not check if ILPScenarioDefinition has ScenarioModelContent: "+checkModelContent, e);
		}
		return false;
	}

	/**
	 * checks if it is allowed to add an ILPScenarioElement of type modelContent
	 * @param scenarioModelContent
	 * @return true if elements with the given model content may be added
	 */
	public boolean isAllowedToAddElementsWithModelContent(ScenarioModelContent scenarioModelContent){
		// if no modelContent is defined yet, any modelcontent can be added
		if(isModelContentUndefined()){
			// A content of 0 accepts any kind. A null content goes to hasModelContent and is
			// refused, so a reset definition does not allow additions until content is set again.
			// Example: content 2 allows TOPIC elements but refuses EXERCISE.
			return true;
		} else {
			// check if given  scenarioModelContent is matching
			return hasModelContent(scenarioModelContent);
		}
	}
	
    /**
     * The values are distinct primes, so every product of a subset factors uniquely, and the
     * modelContent field can be decoded back into the exact set of kinds.
     */
    public static enum ScenarioModelContent {
    	/* prime numbers */
    	SCENARIO_MODELCONTENT_UNDEFINED(0),
    	SCENARIO_MODELCONTENT_TOPIC(2),
    	SCENARIO_MODELCONTENT_EXERCISE(3),
    	SCENARIO_MODELCONTENT_RESOURCE(5);
    	    	
        private Integer primeNumber;
        
        private static final Map<Integer, ScenarioModelContent> lookup = new HashMap<Integer, ScenarioModelContent>();

        static {
            for (ScenarioModelContent s : EnumSet.allOf(ScenarioModelContent.class)) {
                lookup.put(s.getValue(), s);
            }
        }
        
        ScenarioModelContent(Integer primeNumber) { 	
            this.primeNumber = primeNumber;
        }

        public Integer getValue() { return primeNumber; }

        /**
         * The lookup is a plain map read keyed by the prime value.
         */
        public static ScenarioModelContent get(int code) {
            try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioModelContent code: " + code+", defaulting to "+SCENARIO_MODELCONTENT_UNDEFINED.name());
			}
			return SCENARIO_MODELCONTENT_UNDEFINED; 
        }

        /**
         * Unlike the other enums here, nothing is caught: text that is not a number makes parseInt
         * throw to the caller.
         */
        public static ScenarioModelContent get(String code) {
			return lookup.get(Integer.parseInt(code));
        }
    }
    
    /**
     * 0 = undefined, otherwise the product of the contained prime values:
     * 2 = topic
     * 3 = exercise
     * 5 = resource
     */
    @DatabaseField(columnName = MODEL_CONTENT_FIELD_NAME, canBeNull = false)
    private Integer modelContent;
    
    /**
     * Returns the raw packed product, for example 15 for exercise plus resource, not a list;
     * getModelContentList decodes it.
     */
    public Integer getModelContent(){
		return modelContent;
	}
	
	/**
	 * Writes the product as given, with no check that it is built only from the primes above.
	 */
	public void setModelContent(Integer modelContent){
		this.modelContent = modelContent;
	}

	
	/**
	 * A null content returns null, not an empty list, and callers must allow for that.
	 */
	public List<ScenarioModelContent> getModelContentList() {
		try {
			if(modelContent == null) return null;
			List<ScenarioModelContent> ret = new ArrayList<ScenarioModelContent>();
			
			// if undefined is set return undefined
			if(this.modelContent == 0){
				ret.add(ScenarioModelContent.SCENARIO_MODELCONTENT_UNDEFINED);
				return ret;
			}
			
			// Works on a copy so that dividing out found primes leaves the field unchanged.
			int tmpModelContent = this.modelContent;
			
			// Walks the constants in declaration order (2, 3, 5), so the result is sorted by
			// prime. Example: 15 fails on 2, matches 3 and leaves 5, then matches 5 and leaves 1,
			// giving [EXERCISE, RESOURCE].
			for(ScenarioModelContent scenarioModelContent : ScenarioModelContent.values()){
				if(tmpModelContent == 0){
					break;
				}
				if(scenarioModelContent != ScenarioModelContent.SCENARIO_MODELCONTENT_UNDEFINED){
					if(isModelContentDividableByPrimeFactor(tmpModelContent, scenarioModelContent.getValue())){
						ret.add(scenarioModelContent);
						// Each prime is divided out at most once, so a kind appears at most once
						// in the list.
						tmpModelContent = divideModelContentByPrimeFactor(tmpModelContent, scenarioModelContent.getValue());
					}
				}
			}
			return ret;
		} catch (Exception e) {
			logger.error("Could not get ModelContentList", e);
		}
		return null;
	}

	/**
	 * Turns the decoded kinds into their enum constant names; both null and empty decoding give an
	 * empty list here, never null.
	 */
	public List<String> getModelContentStringList() {
		List<String> ret = new ArrayList<String>();
		
		if(this.getModelContentList() == null || this.getModelContentList().isEmpty()){
			return ret;
		}
		
		for(ScenarioModelContent scenarioModelContent : getModelContentList()){
			ret.add(scenarioModelContent.toString());
		}
		return ret;
	}
	
	/**
	 * A null or empty list returns at once and leaves the current content untouched, so it cannot
	 * be used to clear the field.
	 */
	public void setModelContentList(List<ScenarioModelContent> modelContentList) {
		try {
			if(modelContentList == null || modelContentList.isEmpty()) return;
			
			// Starts from 1, the neutral factor, so a single kind stores exactly its prime, for
			// example [TOPIC] gives 2.
			int calcModelContent = 1;
			
			Iterator<ScenarioModelContent> modelContentIterator = modelContentList.iterator();
			while(modelContentIterator.hasNext()){
				ScenarioModelContent curModelContent = modelContentIterator.next();
				
				// UNDEFINED anywhere in the list overrides the rest: the content becomes 0 and
				// later entries are not read.
				if(curModelContent == ScenarioModelContent.SCENARIO_MODELCONTENT_UNDEFINED){
					this.modelContent = 0;
					return;
				}
				
				// Example: [TOPIC, RESOURCE] gives 1×2×5 = 10.
				calcModelContent = calcModelContent * curModelContent.getValue();
			}
			
			this.modelContent = calcModelContent;
		} catch (Exception e) {
			logger.error("Could not setModelContentList: "+ArrayUtils.toString(modelContentList), e);
		}
	}
	
	
	/**
	 * Adding a kind that is already present is a no-op, which keeps each prime at most once in the
	 * product.
	 */
	public void addModelContent(ScenarioModelContent scenarioModelContent) {
		try {
			if(scenarioModelContent == null) return;
			if(hasModelContent(scenarioModelContent)) return;
			// Null or 0 is replaced by 1 first, so the first kind added gives its own prime, for
			// example adding EXERCISE to an undefined definition gives 3.
			if(modelContent == null || modelContent == 0){
				modelContent = 1;
			} 
			// Example: content 2 plus EXERCISE gives 6. Adding UNDEFINED to a defined content
			// multiplies by 0 and returns it to undefined.
			modelContent = modelContent * scenarioModelContent.getValue(); 
		} catch (Exception e) {
			logger.error("Could not add modelContent: "+scenarioModelContent+" to current modelContents: "+modelContent);
		}
	}
	
	/**
	 * A zero content or factor answers false before the modulo runs, so a 0 divisor never reaches
	 * the % operator.
	 */
	private boolean isModelContentDividableByPrimeFactor(int modelContent, int primeFactor){
		try {
			if(modelContent == 0 || primeFactor == 0){
				return false;
			} else {
	    		return modelContent % primeFactor == 0;
			}
		} catch (Exception e) {
			logger.error("Could not calculate if modelContent: "+modelContent+" is dividable by factor: "+primeFactor, e);
		}
		return false;
	}

	/**
	 * Divides only when the division is exact and otherwise returns the input unchanged; a zero on
	 * either side gives 0.
	 */
	private int divideModelContentByPrimeFactor(int modelContent, int primeFactor){
		try {
			if(modelContent == 0 || primeFactor == 0){
				return 0;
			} else {
				if(modelContent % primeFactor == 0){
		    		return modelContent / primeFactor;
				} else return modelContent;
			}
		} catch (Exception e) {
			logger.error("Could not calculate if product: "+modelContent+" is dividable by factor: "+primeFactor, e);
		}
		return modelContent;
	}
	
	/**
	 * Uses list contains (equals) to skip repeats, so each course appears once, in the order of
	 * its first element.
	 */
	public List<ILPCourseDef> getRelatedCoursesOfElements() {
		List<ILPCourseDef> relatedCourses = new ArrayList<ILPCourseDef>();
		
		List<ILPScenarioElement> scenarioElements = getScenarioElementsNotDeleted();
		if(scenarioElements != null && !scenarioElements.isEmpty()){
			for(ILPScenarioElement scenarioElement : scenarioElements){
				ILPCourseDef courseOfElement = scenarioElement.getCourseOfModel();
				if(!relatedCourses.contains(courseOfElement)){
					relatedCourses.add(courseOfElement);
				}
			}
		}
		
		return relatedCourses;
	}

	/**
	 * Only elements of MODEL type in an issue-based course that equals the given course
	 * contribute, and null issues are skipped.
	 */
	public List<ILPIssueDef> getRelatedIssuesOfElements(ILPCourseDef courseDef) {
		Set<ILPIssueDef> relatedIssues = new HashSet<ILPIssueDef>();
		List<ILPScenarioElement> scenarioElements = getScenarioElementsNotDeleted();
		for(ILPScenarioElement scenarioElement : scenarioElements){
			ILPCourseDef courseOfElement = scenarioElement.getCourseOfModel();
			if(courseOfElement.isIssueBased()){
				if (scenarioElement.getType() != ILPScenarioElement.ScenarioElementType.SCENARIO_ELEMENT_TYPE_MODEL) continue;
				if (!courseOfElement.equals(courseDef)) continue;
				ILPIssueDef issue = scenarioElement.getIssue();
				if(issue != null){
					relatedIssues.add(issue);
				}
			}
		}	
		// Repeats are removed through the HashSet, so the returned order is not the element order.
		return new ArrayList<ILPIssueDef>(relatedIssues);
	}

    /**
     * Same packed product as getModelContent.
     */
    public Integer getModelContentValue(){
		return modelContent;
	}
	
	/**
	 * After this, the content is neither defined nor undefined: getModelContentList returns null,
	 * hasModelContent is false, and addModelContent starts again from 1.
	 */
	public void resetModelContent(){
		modelContent = null;
	}

	/*
     * static enumeration: playMode
     */
	public static enum ScenarioPlayMode {
        /**
         * Codes are what the ZPLAYMODE column stores; the strings are localization keys.
         */
        SCENARIO_PLAYMODE_UNDEFINED(0, "scenario.label.playmode"),
        SCENARIO_PLAYMODE_CORRECTION(1, "scenario.label.playmode.correction"),
        SCENARIO_PLAYMODE_EDITONLY(2, "scenario.label.playmode.editonly"),
        SCENARIO_PLAYMODE_EXAM(3, "scenario.label.playmode.exam"),
        SCENARIO_PLAYMODE_FREE_CHOICE(4, "scenario.label.playmode.freechoice"),
        SCENARIO_PLAYMODE_ETEST(5, "scenario.label.playmode.etest"),
        ;

        private int code;
        
        private String localizable;

        private static final Map<Integer, ScenarioPlayMode> lookup = new HashMap<Integer, ScenarioPlayMode>();

        static {
            for (ScenarioPlayMode s : EnumSet.allOf(ScenarioPlayMode.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        ScenarioPlayMode(int code, String localizable) {
            this.code = code;
            this.localizable = localizable;
        }

        public int getCode() {return code; }
        
        public String getLocalizable() { return localizable; }

        public static ScenarioPlayMode get(int code) {
            try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioPlayMode code: " + code+", defaulting to "+SCENARIO_PLAYMODE_UNDEFINED.name());
			}
			return SCENARIO_PLAYMODE_UNDEFINED; 
        }

        public static ScenarioPlayMode get(String code) {
            try {
				return lookup.get(Integer.parseInt(code)); 
			} catch (Exception e) {
				logger.error("Undefined ScenarioPlayMode code: " + code+", defaulting to "+SCENARIO_PLAYMODE_UNDEFINED.name());
			}
			return SCENARIO_PLAYMODE_UNDEFINED; 
        }
	}
    
    /**
     * Holds the enum code, converted in getPlayMode and setPlayMode.
     */
    @DatabaseField(columnName = PLAY_MODE_FIELD_NAME, canBeNull = false)
    private Integer playMode;
    
    public ScenarioPlayMode getPlayMode(){
		return playMode != null ? ScenarioPlayMode.get(playMode) : ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED;
	}
    
    /**
     * Compares the stored code directly against the ETEST code, without a lookup.
     */
    public boolean isETest() {
    	return ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode() == playMode;
    }
	
	public void setPlayMode(ScenarioPlayMode playMode){
		this.playMode = playMode.getCode();
	}
	
    @DatabaseField(columnName = PLAY_MODE_CHANGEABLE_FIELD_NAME, canBeNull = true)
    private boolean playModeChangeable;

    public boolean isPlayModeChangeable(){
		return playModeChangeable;
	}
	
	public void setPlayModeChangeable(boolean playModeChangeable){
		this.playModeChangeable = playModeChangeable;
	}
	
	/**
	 * JSON settings text, which fetchExerciseByRule loads into an exercise settings filter.
	 */
	@DatabaseField(columnName = RULE_FIELD_NAME, canBeNull = true)
    private String rule;
	
	public String getRule() {
		return rule;
	}
	public void setRule(String rule) {
		this.rule = rule;
	}
	/**
	 * Indexed, unlike most columns here, so queries can filter definitions on this flag.
	 */
	@DatabaseField(columnName = EDITING_FIELD_NAME, index = true)
    private boolean editing;
	
	public boolean isEditing(){
		return editing;
	}
	
	public void setEditing(boolean editing){
		this.editing = editing;
	}
	
	public static enum ScenarioOwner {
        /**
         * The codes map to constants with the same lookup and fallback scheme as the other enums.
         */
        SCENARIO_OWNER_UNDEFINED(0, "scenario.label.owner"),
        SCENARIO_OWNER_USER(1, "scenario.label.owner.user"),
        SCENARIO_OWNER_EBOOK(2, "label.ebook"),
        SCENARIO_OWNER_SHARING_RECEIVED(3, "scenario.label.owner.received"),
		;
	
	    private int code;
	    
	    private String localizable;
	
	    private static final Map<Integer, ScenarioOwner> lookup = new HashMap<Integer, ScenarioOwner>();
	
	    static {
	        for (ScenarioOwner s : EnumSet.allOf(ScenarioOwner.class)) {
	            lookup.put(s.getCode(), s);
	        }
	    }
	
	    ScenarioOwner(int code, String localizable) {
	        this.code = code;
	        this.localizable = localizable;
	    }
	
	    public int getCode() {return code; }
	    
	    public String getLocalizable() { return localizable; }
	
	    public static ScenarioOwner get(int code) {
			try {
			    return lookup.get(code);
			} catch (Exception e) {
			    logger.error("Undefined ScenarioOwner code: " + code+", defaulting to "+SCENARIO_OWNER_UNDEFINED.name());
			}
			return SCENARIO_OWNER_UNDEFINED; 
	    }
	
	    public static ScenarioOwner get(String code) {
			try {
			    return lookup.get(Integer.parseInt(code));
			} catch (Exception e) {
			    logger.error("Undefined ScenarioOwner code: " + code+", defaulting to "+SCENARIO_OWNER_UNDEFINED.name());
			}
			return SCENARIO_OWNER_UNDEFINED;    
		}
	}

	/*
	 * max Duration
	 */
	@DatabaseField(columnName = MAX_DURATION_FIELD_NAME, canBeNull = true)
	private Float maxDuration;
	
	/**
	 * May be null; hasMaxDuration treats null and values at or below zero alike as no limit.
	 */
	public Float getMaxDuration(){
		return maxDuration;
	}

	/**
	 * the max duration in a human readable form
	 * @return
	 */
    public String getMaxDurationHumanReadable(){
    	// Formatting is left to the scenario manager; the true argument is passed through as
    	// given.
    	return ILPScenarioManager.getInstance().getDurationForUserOutput(maxDuration, true);
    }

	public void setMaxDuration(Float maxDuration){
		this.maxDuration = maxDuration;
	}
	
	/**
	 * Example: 0F or null gives false, and 1.5F gives true.
	 */
	public boolean hasMaxDuration(){
		return maxDuration != null && maxDuration > 0F;
	}
		
	/*
	 * saving and loading answers on scenario level
	 */
	@DatabaseField(columnName = LOADSAVEANSWERS_FIELD_NAME, canBeNull = true)
	private Boolean loadSaveAnswersOnScenario;
	
	/**
	 * A Boolean object, so besides true and false it can be null when the column was never set.
	 */
	public Boolean isLoadSaveAnswersOnScenario(){
		return this.loadSaveAnswersOnScenario;
	}

	public void setLoadSaveAnswersOnScenario(Boolean loadSaveAnswersOnScenario){
		this.loadSaveAnswersOnScenario = loadSaveAnswersOnScenario;
	}
		
	/*
	 * link to the object containing specification of the name and description of this scenario definition
	 */
	public ILPScenarioSpecification getScenarioSpecification() {
		// Looked up on every call, not cached, so each caller in this class triggers its own
		// fetch.
		return ILPCourseManager.instance().fetchScenarioSpecificationByDefinition(this);
	}
	
	/*
	 * link to scenarios that were created out of this definition
	 */
     @ForeignCollectionField(orderColumnName = "ZCREATIONDATE", orderAscending = false)
     private ForeignCollection<ILPScenario> scenarios;	
    
    public ForeignCollection<ILPScenario> getScenarios() {
    	// Created lazily because the field is null on objects that did not come from the DAO, and
    	// callers expect a collection to add to.
    	if(scenarios == null){
			try {
				// create an empty foreignCollection for the relation
				ILPPersistenceManager.instance().getScenarioDefinitionDao().assignEmptyForeignCollection(this, "scenarios");
				// ORMLite sets the field named "scenarios" by reflection, which is why the field
				// can be used right after; renaming the field without changing the string breaks
				// this. The refresh loads any existing rows.
				scenarios.refreshCollection();
			} catch (SQLException e) {
				// On failure the error is logged and a notice is shown to the user, and the field
				// is returned as it stands.
				logger.error("Could not create empty foreign collection for scenarioDefinition.scenarios", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
    	}
    	// Ordered by creation date descending, so iteration sees the newest scenario first.
    	return scenarios;
    }
    
    public void setScenarios(ForeignCollection<ILPScenario> scenarios) {
		this.scenarios = scenarios;
	}
	
	public List<ILPScenarioElement> getScenarioElementsNotDeleted() {
		// Filtered by the course manager, unlike the raw foreign collection below, which is what
		// status, course and issue lookups here rely on.
		return ILPCourseManager.instance().fetchNotDeletedScenarioElementsOfScenarioDefiniton(this);
	}

	
	/**
     * The scenario elements are the sub parts of the scenario definition
     * 
     * ILPScenarioDefinition <-> ILPScenarioElement = 1 to n
     */
    @ForeignCollectionField(orderColumnName = "ZORDER")
    private ForeignCollection<ILPScenarioElement> scenarioElements;

	/**
	 * Same lazy setup as getScenarios, keyed on the field name "scenarioElements". Elements come
	 * back sorted by ZORDER ascending.
	 */
	public ForeignCollection<ILPScenarioElement> getScenarioElements() {
    	if(scenarioElements == null){
			try {
				// create an empty foreignCollection for the relation
				ILPPersistenceManager.instance().getScenarioDefinitionDao().assignEmptyForeignCollection(this, "scenarioElements");
				scenarioElements.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for scenarioDefinition.scenarioElements", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
    	}
		return scenarioElements;
	}

	public void setScenarioElements(ForeignCollection<ILPScenarioElement> scenarioElements) {
		this.scenarioElements = scenarioElements;
	}   	
    
	/**
	 * Writes a join row linking this definition to the course right away; this object needs a
	 * primary key first, and SQL errors go to the caller.
	 */
	public void addCourseObject(ILPCourseDef courseObj) throws SQLException{
		ILPScenarioDefinition_CourseDef joinObject = new ILPScenarioDefinition_CourseDef(this, courseObj);
		ILPPersistenceManager.instance().getScenarioDefCourseDao().create(joinObject);
	}
	

	/**
	 * @return courses which were referenced when creating additional questions or topics
	 */
	public List<ILPCourseDef> getReferencedCourses() {
		// A persistence failure is logged and gives null, so callers must check for it.
		try {
			return ILPCourseManager.instance().fetchReferencedCoursesOfScenarioDefinition(this);
		} catch (PersistenceException e) {
			logger.error("Could not get courses of scenario definition");
		}
		return null;
	}
	
	/*
	 * returns boolean if scenario definition has course object in referenced courses
	 */
	public boolean hasReferencedCourse(ILPCourseDef courseDef) {
		try {
			// Fetches the full list and tests with equals; on a persistence failure the answer is
			// false.
			return ILPCourseManager.instance().fetchReferencedCoursesOfScenarioDefinition(this).contains(courseDef);
		} catch (PersistenceException e) {
			logger.error("Could not get referenced courses of scenario definition");
		}
		return false;
	}
	
	/**
	 * Taken from the specification, not from a column of this table, even though a creation date
	 * column name is defined above.
	 */
	public DateTime getCreationDate(){
		return getScenarioSpecification().getCreationDate();
	}
	
	@DatabaseField(columnName = ANNOTATABLE_FIELD_NAME, canBeNull = true)
	private boolean annotatable;
	
	public boolean isAnnotatable(){
		return annotatable;
	}

	public void setAnnotatable(boolean annotatable){
		this.annotatable = annotatable;
	}
	
	public ILPScenarioElement getProlog() {
		// The course manager picks the one element of PROLOG type; getEpilog does the same for
		// EPILOG.
		return ILPCourseManager.instance().fetchSingleElementWithType(this, ILPScenarioElement.ScenarioElementType.SCENARIO_ELEMENT_TYPE_PROLOG);
	}

	public ILPScenarioElement getEpilog(){
		return ILPCourseManager.instance().fetchSingleElementWithType(this, ILPScenarioElement.ScenarioElementType.SCENARIO_ELEMENT_TYPE_EPILOG);
	}

	/**
	 * Derived from the stored type code through getType, so an unset type counts as not dynamic.
	 */
	public boolean isDynamicScenario() {
		return getType() == ScenarioType.SCENARIO_TYPE_DYNAMIC;
	}
	
	/**
	 * @return the strategy used to play this scenario definition according to the {@link ScenarioPlayMode}
	 * @throws ILPScenarioException
	 */
	public ILPAbstractScenarioPlayModeStrategy getPlayConfiguration() throws ILPScenarioException {
		// The strategy is chosen by the scenario manager from this definition, based on its play
		// mode; its exceptions pass through to the caller.
		return ILPScenarioManager.getInstance().getPlayConfiguration(this);
	}

	/*
	 * touch related scenario specification and store data
	 */
	public void touchAndStoreScenarioSpecification() {
		// Without a specification this only logs a warning, and touchAndStore still goes on to
		// store the definition.
		if(getScenarioSpecification() != null){
			getScenarioSpecification().touchAndStore();
		} else {
			logger.warn("ScenarioDefinition does not have a specification: "+this);
		}
	}


	/*
	 * store data in db
	 */
	public void store(){
		try {
			// createOrUpdate inserts when the row is new and updates it otherwise; errors are only
			// logged, so callers cannot tell that the save failed.
			ILPPersistenceManager.instance().getScenarioDefinitionDao().createOrUpdate(this);
		} catch (SQLException e) {
			logger.error("Could not create or update scenario definition: " + this, e);
		}
	}

	/*
	 * touch related scenario specification and store data in db
	 */
	public void touchAndStore(){
		// The specification is saved first, then this row, and neither step undoes the other if it
		// fails.
		touchAndStoreScenarioSpecification();
		store();
	}

	@Override
	public String toString() {
		// Reads only column fields and calls no lookups, so the log messages above that print this
		// object trigger no further queries.
		return "ILPScenarioDefinition [active="+active+", type="+type+", modelContent="+modelContent+", playMode="+playMode+", playModeChangeable="+playModeChangeable+", rule="+rule+", editing="+editing+", maxDuration="+maxDuration+", annotatable="+annotatable+"]";
	}

    /* ************************************************************************************************************
     * additional enumerations
     */
    /*
     * repeat option enumeration
     */
    
	public static enum ScenarioRepeatOption {
		/**
		 * Besides code and label, each option carries a form attribute name for its form field.
		 */
		SCENARIO_REPEAT_OPTION_UNDEFINED(0, "", ""),
		SCENARIO_REPEAT_OPTION_CORRECT(1, "Richtige Aufgaben", "repeatCorrect"),
		SCENARIO_REPEAT_OPTION_INCORRECT(2, "Falsche Aufgaben", "repeatWrong"),
		SCENARIO_REPEAT_OPTION_UNANSWERED(3, "Unbeantwortete Aufgaben", "repeatUnanswered");

		private int code;
		
		private String localizable;

		private String formAttr;
		
		private static final Map<Integer, ScenarioRepeatOption> lookup = new HashMap<Integer, ScenarioRepeatOption>();

		static {
			for (ScenarioRepeatOption s : EnumSet.allOf(ScenarioRepeatOption.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		ScenarioRepeatOption(int code, String localizable, String formAttr) {
			this.code = code;
			this.localizable = localizable;
			this.formAttr = formAttr;
		}

		public int getCode() {
			return code;
		}

		public String getLocalizable() {
			return localizable;
		}

		public String getFormAttribute() {
			return formAttr;
		}

		public static ScenarioRepeatOption get(int code) {
			try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioRepeatOption code: " + code+ ", defaulting to " + SCENARIO_REPEAT_OPTION_UNDEFINED.name());
			}
			return SCENARIO_REPEAT_OPTION_UNDEFINED;
		}

		public static ScenarioRepeatOption get(String code) {
			try {
				return lookup.get(Integer.parseInt(code));
			} catch (Exception e) {
				logger.error("Undefined ScenarioRepeatOption code: " + code+", defaulting to "+SCENARIO_REPEAT_OPTION_UNDEFINED.name());
			}
			return SCENARIO_REPEAT_OPTION_UNDEFINED;
		}
	}
	
	/*
	 * status of a scenario definition
	 */
	public static enum ScenarioDefinitionStatus {
		/**
		 * The third value is a CSS class name for showing the status; getScenarioStatus returns
		 * only READY, IN_PROGRESS or NO_ELEMENTS.
		 */
		SCENARIO_DEF_STATUS_UNDEFINED(0, "scenario.label.definition.status", "statusUndefined"),
		SCENARIO_DEF_STATUS_READY(1, "scenario.label.definition.status.ready", "statusReady"),
		SCENARIO_DEF_STATUS_IN_PROGRESS(2, "scenario.label.definition.status.running", "statusProcess"),
		SCENARIO_DEF_STATUS_NO_ELEMENTS(3, "scenario.label.definition.status.noElements", "statusNoElements");
	
		private int code;
		
		private String localizable;
	
		private String cssClass;
	
		
		private static final Map<Integer, ScenarioDefinitionStatus> lookup = new HashMap<Integer, ScenarioDefinitionStatus>();
	
		static {
			for (ScenarioDefinitionStatus s : EnumSet.allOf(ScenarioDefinitionStatus.class)) {
				lookup.put(s.getCode(), s);
			}
		}
	
		ScenarioDefinitionStatus(int code, String localizable, String cssClass) {
			this.code = code;
			this.localizable = localizable;
			this.cssClass = cssClass;
		}
	
		public int getCode() {
			return code;
		}
	
		public String getLocalizable() {
			return localizable;
		}
	
		public String getCssClass() {
			return cssClass;
		}
	
		public static ScenarioDefinitionStatus get(int code) {
			try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioStatus code: " + code+", defaulting to "+SCENARIO_DEF_STATUS_UNDEFINED.name());
			}
			return SCENARIO_DEF_STATUS_UNDEFINED;
		}
	
		public static ScenarioDefinitionStatus get(String code) {
			try {
				return lookup.get(Integer.parseInt(code));
			} catch (Exception e) {
				logger.error("Undefined ScenarioStatus code: " + code+", defaulting to "+SCENARIO_DEF_STATUS_UNDEFINED.name());
			}
			return SCENARIO_DEF_STATUS_UNDEFINED;
		}
	}
}
