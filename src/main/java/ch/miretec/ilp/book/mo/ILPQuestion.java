/*
 * Persistent question record mapped to the ZILPQUESTION table through ORMLite annotations. It
 * holds a numeric correction type, an answer format stored as bit flags, and a free-form
 * presentation properties string. CorrectionType turns the stored code into a correction strategy
 * class, which createCorrectionStrategy instantiates, configures and validates, with fallbacks.
 * Answers are loaded through ILPCourseManager by answer type. The correct answers are cached and,
 * depending on the owning exercise's type and randomization flag, shuffled once. Presentation
 * properties are read by key through StringHelper and converted to boolean, float, int or string,
 * with caller-supplied defaults.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.exs.corr.ILPAbstractCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPAccuracyCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPExactCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPIgnoreCaseCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPIgnorePunctuationCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPMatchAllCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPMatchOneCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPMatchRegexCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPSimilarityCorrectionStrategy;
import ch.miretec.ilp.book.exs.corr.ILPUndefinedCorrectionStrategy;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A question of an exercise.
 */
@DatabaseTable(tableName = ILPQuestion.TABLE_NAME)
public class ILPQuestion extends AbstractCoreDataModel {
	
	/**
	 * Shared by all instances; it logs failed answer fetches, failed strategy creation and missing
	 * presentation properties.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPQuestion.class);
			
	/**
	 * Each constant ties the integer code kept in the correction type column (0 to 8) to an entry
	 * string and a correction strategy class.
	 */
	public enum CorrectionType {
		QUESTION_CORRECTION_UNDEFINED(0, "Undefined", ILPUndefinedCorrectionStrategy.class),
		QUESTION_CORRECTION_EXACT(1, "Exact", ILPExactCorrectionStrategy.class),
		QUESTION_CORRECTION_IGNORE_CASE(2, "IgnoreCase", ILPIgnoreCaseCorrectionStrategy.class),
		QUESTION_CORRECTION_ACCURACY(3, "Accuracy", ILPAccuracyCorrectionStrategy.class),
		QUESTION_CORRECTION_SIMILARITY(4, "Similarity", ILPSimilarityCorrectionStrategy.class),
		QUESTION_CORRECTION_IGNORE_PUNCTUATION(5, "IgnorePunctuation", ILPIgnorePunctuationCorrectionStrategy.class),
		QUESTION_CORRECTION_MATCH_ONE(6, "MatchOne", ILPMatchOneCorrectionStrategy.class),
		QUESTION_CORRECTION_MATCH_ALL(7, "MatchAll", ILPMatchAllCorrectionStrategy.class),
		QUESTION_CORRECTION_MATCH_REGEX(8, "MatchRegex", ILPMatchRegexCorrectionStrategy.class);

		/**
		 * Filled by the static block below, which runs after all constants are constructed, so
		 * every constant is in all three maps.
		 */
		private static final Map<Integer, CorrectionType> lookup = new HashMap<Integer, CorrectionType>();
		private static final Map<String, CorrectionType> stringLookup = new HashMap<String, CorrectionType>();

		private int code;
		private String entryString;
		private Class<ILPAbstractCorrectionStrategy> strategy;
		private static final Map<CorrectionType, Class<ILPAbstractCorrectionStrategy>> strategyLookup = new HashMap<CorrectionType, Class<ILPAbstractCorrectionStrategy>>();

		static {
			// Every shown code and entry string is distinct, so no map entry overwrites another.
			for (CorrectionType s : EnumSet.allOf(CorrectionType.class)) {
				lookup.put(s.getCode(), s);
				stringLookup.put(s.getEntryString(), s);
				strategyLookup.put(s, s.getStrategy());
			}
		}

		private CorrectionType(int code, String aEntryString, Class<?> pCorrectionStrategy) {
			this.code = code;
			this.entryString = aEntryString;
			this.strategy = (Class<ILPAbstractCorrectionStrategy>) pCorrectionStrategy;
		}

		public int getCode() {
			return this.code;
		}

		public String getEntryString() {
			return this.entryString;
		}

		public Class<ILPAbstractCorrectionStrategy> getStrategy() {
			return this.strategy;
		}

		/**
		 * Unknown codes and null both fall back to UNDEFINED, because HashMap.containsKey(null) is
		 * false here. For example, get(3) gives ACCURACY and get(42) gives UNDEFINED.
		 * getCorrectionTypeEnum relies on this when the column is null.
		 */
		public static CorrectionType get(Integer code) {
			if (lookup.containsKey(code)) {
				return lookup.get(code);
			} else {
				return QUESTION_CORRECTION_UNDEFINED;
			}
		}

		/**
		 * Unlike get(Integer), this returns null for a well-formed but unknown number such as
		 * "42". A non-numeric string makes Integer.parseInt throw NumberFormatException.
		 */
		public static CorrectionType get(String code) {
			Integer key = Integer.parseInt(code);
			return lookup.get(key);
		}

		/**
		 * Case-sensitive match on the entry string: "IgnoreCase" gives
		 * QUESTION_CORRECTION_IGNORE_CASE, while "ignorecase" gives QUESTION_CORRECTION_UNDEFINED.
		 */
		public static CorrectionType getByEntry(String entry) {
			if (stringLookup.containsKey(entry)) {
				return stringLookup.get(entry);
			} else {
				return QUESTION_CORRECTION_UNDEFINED;
			}
		}

		/**
		 * A null argument is not a key, so it yields the class of the UNDEFINED constant rather
		 * than null.
		 */
		public static Class<ILPAbstractCorrectionStrategy> getStrategy(CorrectionType correctionType) {
			if (strategyLookup.containsKey(correctionType)) {
				return strategyLookup.get(correctionType);
			} else {
				return strategyLookup.get(QUESTION_CORRECTION_UNDEFINED);
			}
		}

	}
	

	/**
	 * Each constant carries only an integer code; no lookup from code back to constant exists
	 * here.
	 */
	public enum ElementInsertionAlignment {
		ELEMENT_INSERTION_ALIGNMENT_UNDEFINED(0),
		ELEMENT_INSERTION_ALIGNMENT_LEFT(1),
		ELEMENT_INSERTION_ALIGNMENT_RIGHT(2),
		ELEMENT_INSERTION_ALIGNMENT_CENTER_PADDING(3),
		ELEMENT_INSERTION_ALIGNMENT_CENTER(4),
		ELEMENT_INSERTION_ALIGNMENT_CLICK_POSITION(5);
		private int code;
		private ElementInsertionAlignment(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

	}


	/// Database

	public static final String TABLE_NAME = "ZILPQUESTION";

	// columns questions
	public static final String EXERCISE_FK_FIELD_NAME = "ZEXERCISE";
	public static final String REFERENCE_FIELD_NAME = "ZREFERENCE";
	public static final String TYPE_FIELD_NAME = "ZTYPE";
	public static final String TEXT_FIELD_NAME = "ZTEXT";
	public static final String NUMBER_FIELD_NAME = "ZNUMBER";
	public static final String CORRECTION_TYPE_FIELD_NAME = "ZCORRECTIONTYPE";
	public static final String CORRECTION_ARGUMENT_FIELD_NAME = "ZCORRECTIONARGUMENT";
	public static final String ANSWERED_FIELD_NAME = "ZANSWERED";
	public static final String ANSWERFORMAT_FIELD_NAME = "ZANSWERFORMAT";
	public static final String PRESENTATIONPROPERTIES_FIELD_NAME = "ZPRESENTATIONPROPERTIES";

	/**
	 * Single-bit flags that are combined with OR into answerFormat. For example, 0x2 | 0x4 stores
	 * 6, meaning answers-per-question plus fill-placeholder.
	 */
	public static final Integer ANSWER_FORMAT_QUESTION_WITH_ANSWER = 0x1;
	public static final Integer ANSWER_FORMAT_ANSWERS_PER_QUESTION = 0x2;
	public static final Integer ANSWER_FORMAT_FILL_PLACEHOLDER = 0x4;
	public static final Integer ANSWER_FORMAT_GENERATE_LIST = 0x8;


	@DatabaseField(canBeNull = true, columnName = NUMBER_FIELD_NAME, index = true)
	private Integer number;

	@DatabaseField(canBeNull = true, columnName = REFERENCE_FIELD_NAME, index = true)
	private String reference;

	@DatabaseField(canBeNull = true, columnName = TEXT_FIELD_NAME)
	private String text;

	@DatabaseField(canBeNull = true, columnName = TYPE_FIELD_NAME, index = true)
	private Integer type;

	@DatabaseField(canBeNull = true, columnName = CORRECTION_TYPE_FIELD_NAME)
	private Integer correctionType;

	@DatabaseField(canBeNull = true, columnName = CORRECTION_ARGUMENT_FIELD_NAME)
	private String correctionArgument;

	@DatabaseField(canBeNull = true, columnName = ANSWERED_FIELD_NAME)
	private Boolean answered;
	
	@DatabaseField(canBeNull = true, columnName = ANSWERFORMAT_FIELD_NAME)
	private Integer answerFormat;


	@DatabaseField(canBeNull = true, columnName = PRESENTATIONPROPERTIES_FIELD_NAME)
	String presentationProperties;

	/**
	 * Auto-refreshed up to three levels deep, so the exercise's fields are filled when the
	 * question is loaded. getCorrectAnswersPossiblyRandomized dereferences this without a null
	 * check.
	 */
	@DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, foreign = true, index = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPExercise exercise;

	/**
	 * Eager, so ORMLite loads the answers together with the question. getAnswers still handles the
	 * case where no collection was assigned.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<ILPAnswer> answers;

	/**
	 * Not a database column. It caches the result of getCorrectAnswersPossiblyRandomized so a
	 * shuffled order stays the same across calls until setAnswers clears it.
	 */
	private List<ILPAnswer> correctAnswersPossiblyRandomized;

	public ILPQuestion() {
		super();
	}

	
	public Integer getAnswerFormat() {
		return answerFormat;
	}
	
	public void setAnswerFormat(Integer aAnswerFormat) {
		answerFormat = aAnswerFormat;
	}
	
	/**
	 * True if any bit of the mask is set in answerFormat. For example, with answerFormat 6, a mask
	 * of 0x2 gives 6 & 2 = 2, which is true, and 0x1 gives 0, which is false. A null format is
	 * always false.
	 */
	public boolean hasAnswerFormat(int aAnswerFormat) {
		if (answerFormat == null) {
			return false;
		}
		return (aAnswerFormat & getAnswerFormat()) != 0;
	}


	/**
	 * Null counts as not answered, so the Boolean is never unboxed while null.
	 */
	public boolean isAnswered() {
		return answered != null && answered;
	}

	public Boolean getAnswered() {
		return answered;
	}

	public void setAnswered(Boolean answered) {
		this.answered = answered;
	}

	public void setCorrectionArgument(String correctionArgument) {
		this.correctionArgument = correctionArgument;
	}

	public String getCorrectionArgument() {
		return this.correctionArgument;
	}

	public void setCorrectionType(Integer correctionType) {
		this.correctionType = correctionType;
	}

	public Integer getCorrectionType() {
		return this.correctionType;
	}

	/**
	 * The argument must not be null; its code is dereferenced directly.
	 */
	public void setCorrectionTypeEnum(CorrectionType enumValue) {
		correctionType = enumValue.getCode();
	}

	/**
	 * A null or unknown stored code resolves to QUESTION_CORRECTION_UNDEFINED instead of null.
	 */
	public CorrectionType getCorrectionTypeEnum() {
		return CorrectionType.get(correctionType);
	}

	public Integer getNumber() {
		return this.number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public String getReference() {
		return this.reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
	
	/**
	 * Stores the value after passing it through StringHelper.normalizeForJQuery, whereas
	 * setReference stores it unchanged.
	 */
	public void setReferenceNormalized(String aReference) {
		this.reference = StringHelper.normalizeForJQuery(aReference);
	}

	public String getText() {
		// The raw column value goes through the settings helper's decrypt call, together with this
		// question, before it is returned.
		String decrypted = ILPBookSettingsHelper.instance().decryptQuestionText_forQuestion(text, this);
		return decrypted;
	}

	public void setText(String _text) {
		// The column keeps the helper's output, not the given text. Read it back through getText,
		// not from the field.
		String encrypted = ILPBookSettingsHelper.instance().encryptQuestionText_forQuestion(_text, this);
		this.text = encrypted;
	}


	public Integer getType() {
		return this.type;
	}

	public void setType(Integer _type) {
		this.type = _type;
	}

	public ILPExercise getExercise() {
		return this.exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	/**
	 * If no collection has been assigned, the question DAO assigns an empty foreign collection
	 * named "answers" and refreshes it. On SQLException the error is logged, a notice is shown,
	 * and answers may still be null on return.
	 */
	public ForeignCollection<ILPAnswer> getAnswers() {
		if (answers == null) {
			try {
				ILPPersistenceManager.instance().getQuestionDao().assignEmptyForeignCollection(this, "answers");
				answers.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for issue.answers", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return answers;
	}

	public void setAnswers(ForeignCollection<ILPAnswer> _answers) {
		this.answers = _answers;
		// Clears the cache so the next call to getCorrectAnswersPossiblyRandomized fetches and
		// decides on shuffling again.
		this.correctAnswersPossiblyRandomized = null;
	}

	/**
	 * The first successful call fetches and possibly shuffles, then caches the list. A failed
	 * fetch returns a fresh empty list without caching it, so the next call tries again.
	 */
	public List<ILPAnswer> getCorrectAnswersPossiblyRandomized() {
		if (correctAnswersPossiblyRandomized == null) {
			// Populate the collection
			List<ILPAnswer> toReturn;
			try {
				toReturn = ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, this);
			} catch (PersistenceException e) {
				logger.error("Could not fetch correct answers for question: " + this, e);
				return new ArrayList<>();
			}
			
			boolean randomize = false;
			// Which exercise types may shuffle, and under which answer-format flags, is decided
			// here. Types not listed keep the fetched order.
			switch (exercise.getExerciseType()) {
				case EXERCISE_TYPE_SINGLECHOICE:
				case EXERCISE_TYPE_MULTICHOICE:
					// Choice exercises shuffle only when the exercise is randomized,
					// answers-per-question is set, and fill-placeholder is not set. For example,
					// answerFormat 0x2 shuffles, but 0x6 does not.
					randomize = exercise.isRandomized() && hasAnswerFormat(ANSWER_FORMAT_ANSWERS_PER_QUESTION) && !hasAnswerFormat(ANSWER_FORMAT_FILL_PLACEHOLDER);
					break;
				// Both match variants follow the exercise's randomized flag alone, whatever the
				// answer format is.
				case EXERCISE_TYPE_MATCH_REUSE:
				case EXERCISE_TYPE_MATCH_SINGLE_USE:
					randomize = exercise.isRandomized();
					break;
				case EXERCISE_TYPE_MATCH_POSITION:
					randomize = exercise.isRandomized();
					break;
				default:
					break;
			}
			if (randomize) {
				// Simple collection randomization
				Collections.shuffle(toReturn);
			}
			correctAnswersPossiblyRandomized = toReturn;
		}
		return correctAnswersPossiblyRandomized;
	}

	
	/**
	 * Fetches on every call with no cache or shuffle, so the result keeps the course manager's
	 * order. A failed fetch yields an empty list.
	 */
	public List<ILPAnswer> getCorrectAnswers() {
		List<ILPAnswer> toReturn;
		try {
			toReturn = ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, this);
		} catch (PersistenceException e) {
			logger.error("Could not fetch correct answers for question: " + this, e);
			toReturn = new ArrayList<>();
		}
		return toReturn;
	}
	
	
	/**
	 * Same pattern as getCorrectAnswers but for ANSWER_TYPE_USER; it is not cached, and a failed
	 * fetch yields an empty list.
	 */
	public List<ILPAnswer> getUserAnswers() {
		List<ILPAnswer> toReturn;
		try {
			toReturn = ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, this);
		} catch (PersistenceException e) {
			logger.error("Could not fetch user answers for question: " + this, e);
			toReturn = new ArrayList<>();
		}
		return toReturn;
	}
	
	
	/**
	 * Same pattern for ANSWER_TYPE_SHARED, also fetched on every call with an empty list on
	 * failure.
	 */
	public List<ILPAnswer> getSharedAnswers() {
		List<ILPAnswer> toReturn;
		try {
			toReturn = ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_SHARED, this);
		} catch (PersistenceException e) {
			logger.error("Could not fetch shared answers for question: " + this, e);
			toReturn = new ArrayList<>();
		}
		return toReturn;
	}
	
	
	/// Presentation Properties
	
	public static final String PRESENTATION_PROPERTY_IMAGE_WIDTH_PX = "ImageWidthPx";
	public static final String PRESENTATION_PROPERTY_IMAGE_HEIGHT_PX = "ImageHeightPx";
	public static final String PRESENTATION_PROPERTY_INSERTION_ALIGNMENT = "InsertionAlignment";
	public static final String PRESENTATION_PROPERTY_INSERTION_ELEMENTS = "InsertionElements";
	public static final String PRESENTATION_PROPERTY_INSERTION_ELEMENT_DELIMITER = "|";
	public static final String PRESENTATION_PROPERTY_ANSWER_COLUMNS = "AnswerColumns";
	public static final String PRESENTATION_PROPERTY_IMAGE_NAME = "ImageName";
	public static final String PRESENTATION_PROPERTY_PUNCTUATIONS = "Punctuations";
	public static final String PRESENTATION_PROPERTY_ORIENTATION = "Orientation";
	public static final String PRESENTATION_PROPERTY_ORIENTATION_HORIZONTAL = "Horizontal";
	public static final String PRESENTATION_PROPERTY_ORIENTATION_VERTICAL = "Vertical";
	public static final String PRESENTATION_PROPERTY_ARRANGEMENT_TABLE = "ArrangementTable";
	public static final String PRESENTATION_PROPERTY_COLORS = "Colors";
	public static final String PRESENTATION_PROPERTY_FIXED_LAYOUT = "fixedLayout";
	public static final String PRESENTATION_PROPERTY_CONTENT_EDITABLE = "ContentEditable";

	
	public String getPresentationProperties() {
		return presentationProperties;
	}

	public void setPresentationProperties(String presentationProperties) {
		this.presentationProperties = presentationProperties;
	}
	
	/**
	 * Every typed accessor below passes a null default here and applies its own default
	 * afterwards, based on a blank check.
	 */
	private String propertyFor_defaultProperty(String aName, String aDefault) {
		return StringHelper.extractProperty_For_defaultProperty(presentationProperties, aName, aDefault, true);
	}
	
	/**
	 * Returns the value as found, which may be null or blank, and logs an error in that case using
	 * the reference and the key.
	 */
	public String propertyFor(String aName) {
		String ret = propertyFor_defaultProperty(aName, null);
		if (StringUtils.isBlank(ret)) {
			logger.error(String.format(Locale.ENGLISH, "No property defined for question: %s, named: %s", reference, aName));
		}
		return ret;
	}

	/**
	 * A blank or missing value gives the default. Otherwise Boolean.parseBoolean applies, so only
	 * "true" in any case gives true, and a value like "yes" gives false.
	 */
	public boolean propertyBoolean_defaultValue(String aName, boolean aDefault) {
		String rc = propertyFor_defaultProperty(aName, null);
		if (StringUtils.isNotBlank(rc)) {
			return Boolean.parseBoolean(rc);
		} else {
			return aDefault;
		}
	}
	
	/**
	 * A non-blank value that is not a float, such as "wide", makes Float.parseFloat throw
	 * NumberFormatException instead of returning the default.
	 */
	public float propertyFloat_defaultValue(String aName, float aDefault) {
		String rc = propertyFor_defaultProperty(aName, null);
		if (StringUtils.isNotBlank(rc)) {
			return Float.parseFloat(rc);
		} else {
			return aDefault;
		}
	}
	
	/**
	 * "12" gives 12, while "12.5" or "abc" makes Integer.parseInt throw NumberFormatException.
	 */
	public int propertyInt_defaultValue(String aName, int aDefault) {
		String rc = propertyFor_defaultProperty(aName, null);
		if (StringUtils.isNotBlank(rc)) {
			return Integer.parseInt(rc);
		} else {
			return aDefault;
		}
	}
	
	public String propertyString_defaultValue(String aName, String aDefault) {
		String rc = propertyFor_defaultProperty(aName, null);
		if (StringUtils.isNotBlank(rc)) {
			return rc;
		} else {
			return aDefault;
		}
	}
	
	/**
	 * A missing value counts as vertical. The comparison is exact, so "vertical" or "Horizontal"
	 * gives false.
	 */
	public boolean isOrientationVertical() {
		String rc = propertyString_defaultValue("Orientation", "Vertical");
		return rc.equals("Vertical");
	}

	/**
	 * Always returns a configured strategy. It builds an instance of the class mapped from the
	 * correction type, falling back to the undefined strategy if instantiation fails. If the
	 * configured instance rejects its argument, it is replaced by an exact strategy configured
	 * with the same three inputs, and a notice is shown.
	 */
	public ILPAbstractCorrectionStrategy createCorrectionStrategy(String aPunctuationArgument, String aTrueAnswer, String aUserAnswer) {
		ILPAbstractCorrectionStrategy strategy;
		try {
			// Class.newInstance needs an accessible no-argument constructor; any exception it
			// throws, including a checked one, leads into the catch below.
			strategy = CorrectionType.getStrategy(getCorrectionTypeEnum()).newInstance();
		} catch (Exception e) {
			logger.error("Could not create correctionStrategy from " + this + " with correctionType: " + correctionType, e);
			strategy = new ILPUndefinedCorrectionStrategy();
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.exercise.correction.wrong.strategy");
		}
		
		// Validity is checked only after configuration, so the strategy judges the arguments it
		// was given.
		strategy.configure(aPunctuationArgument, aTrueAnswer, aUserAnswer);
		if (!strategy.hasValidArgument()) {
			logger.warn("Illegal correctionArgument for " + this + " with correctionStrategy: " + strategy);
			// The replacement is not validated again; an invalid argument of any strategy,
			// including the undefined fallback, ends here.
			strategy = new ILPExactCorrectionStrategy();
			strategy.configure(aPunctuationArgument, aTrueAnswer, aUserAnswer);

			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.exercise.correction.wrong.strategy");
		}
		return strategy;
	}
	
	
	/**
	 * Includes the exercise, so the exercise's own toString is part of the output. pk comes from
	 * the superclass.
	 */
	@Override
	public String toString() {
		return "ILPQuestion [reference=" + reference + ", type=" + type + ", exercise=" + exercise + ", pk=" + pk
				+ "]";
	}


}
