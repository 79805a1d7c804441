/*
 * Renders image-map exercises as HTML and turns the page's submitted area selections back into
 * stored, rated user answers. For display, each question's text gets an image, a canvas and an
 * invisible image bound to its map. Every area whose id is a braced placeholder is rewritten with
 * a unique reference, a click handler and, depending on display mode, a fill color. User answers
 * are matched to areas by position, so the order of areas in the question text and the order of
 * submitted items must agree. On submission, the text is parsed into one user answer per item,
 * each marked correct by the single- or multiple-selection rule and counted in the rating.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

// implementation of ImageMap exercises strategy:
public class ILPImageMapExerciseStrategy extends ILPAbstractExerciseStrategy {

	// private class variables:
	static private ILogger logger = ILPLogManager
			.getLogger(ILPImageMapExerciseStrategy.class);

	// static private class constants:
	static private String htmlTemplateFilename = "exerciseImageMapTemplate.html"; // =always
																					// the
																					// same
																					// HTML
																					// template

	// Farben fuer Loesung und Korrektur:
	static private String kRightColor = "#A5F300";
	/**
	 * Fill color for areas judged wrong in corrected display mode.
	 */
	static private String kWrongColor = "#B40431";

	static String kDefaultSelectedColor = "#00ff64";

	// private instance variables:
	private boolean multiple;

	// init:
	ILPImageMapExerciseStrategy(boolean multiple) {
		super();
		// Selects the multi- or single-selection CSS class for display and the scoring rules used
		// when updating and rating answers.
		this.multiple = multiple;
	}

	/**
	 * Builds one div per question inside a shared buffer and hands that buffer to the base class,
	 * which fills the template and loads it.
	 */
	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise,
			ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode exerciseAnswerDisplayMode)
			throws PersistenceException {

		// # -> load html template file and substitute the relevant sections with
		// the exercise specific data

		// iterate over exercise questions and substitute relevant placeholders
		// in template into buffer:

		String elementClass = this.multiple ? "clickablePicture-multi"
				: "clickablePicture-single";

		// Collects the HTML for all questions, preceded by the exercise text when there is any.
		StringBuffer htmlAnswerGroupsBuffer = new StringBuffer(400);

		// (format exercise text and insert (if applicable) into questions
		// block):
		if ((exercise.getText() != null) && (exercise.getText().length() > 0)) {

			htmlAnswerGroupsBuffer
					.append(String
							.format(Locale.ENGLISH,
									"<div class='frage'><p>%s</p></div>",
									exercise.getText()));
		}

		// loop through questions:
		for (ILPQuestion question : exercise.getQuestions()) {

			// correct answers have the form "{placeholderId}=<correctness key>"

			List<ILPAnswer> answersCorrect = exerciseDetailViewController
					.fetchAnswersWithType_question(
							ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
							question);
			List<ILPAnswer> answersUser = exerciseDetailViewController
					.fetchAnswersWithType_question(
							ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);

			// In silent mode no user selections are shown. With an empty list no area finds a user
			// answer, so user and corrected modes leave every area unfilled, while solution mode
			// still colors expected areas.
			if (isSilentModus()) {
				answersUser = new ArrayList<ILPAnswer>();
			}

			// (open surrounding div for this question:)
			htmlAnswerGroupsBuffer
					.append(String.format(Locale.ENGLISH,
							"<div class='%s' id='%s'>", "uebung bildmarkierung",
							question.getReference()));

			// (format question)
			StringBuffer htmlAnswerGroupBuffer = new StringBuffer();
			formatQuestion_withCorrectAnswers_userAnswers_answerGroupCssClass_intoQuestionBuffer_answerDisplayMode(
					question, answersCorrect, answersUser, elementClass,
					htmlAnswerGroupBuffer, exerciseAnswerDisplayMode);
			htmlAnswerGroupsBuffer.append(htmlAnswerGroupBuffer);

			// (close surrounding div)
			htmlAnswerGroupsBuffer.append("</div>"); // </div id='...'>

			// (substitute question reference):
			String htmlAnswerGroupsString = htmlAnswerGroupsBuffer.toString();
			// The replace runs over the whole accumulated buffer, but earlier questions' tokens
			// were already replaced in their own passes. Only this question's tokens remain, so
			// each ${question.reference} ends up with the reference of the question it was emitted
			// for.
			htmlAnswerGroupsString = htmlAnswerGroupsString.replace(
					"${question.reference}", question.getReference());
			htmlAnswerGroupsBuffer.setLength(0);
			htmlAnswerGroupsBuffer.append(htmlAnswerGroupsString);

		}

		// (substitute placeholders in template html and load it):
		fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(
				exercise, // exercise providing answers
				htmlTemplateFilename, // template
				htmlAnswerGroupsBuffer,
				exerciseAnswerDisplayMode);

	}

	/**
	 * Appends the question text, then replaces every '<map' with a header div holding the visible
	 * image, the canvas and the invisible image that uses the map. The header ends in a new map
	 * opening tag without its '>', so the original tag's remaining attributes and '>' complete it;
	 * every '</map>' gets the div closed after it.
	 */
	private void formatImageHeaderForQuestion_answerGroupCssClass_intoQuestionBuffer(
			ILPQuestion question, String answerGroupCssClass,
			StringBuffer htmlAnswerGroupBuffer) {
		// format image part of ImageMap exercise header (image + canvas)
		// and insert it in front of the question's <map> tag:
		String imageName = question.propertyString_defaultValue("ImageName",
				"");
		// Missing size properties fall back to "0", and a missing image name to an empty string.
		String imageWidthPx = question.propertyString_defaultValue(
				"ImageWidthPx", "0");
		String imageHeightPx = question.propertyString_defaultValue(
				"ImageHeightPx", "0");

		String imageUrl = String.format("http://localhost/%s", imageName);
		String imageHeaderHtml = new StringBuffer(300)
				.append(String.format(Locale.ENGLISH,
						"<div class='%s'>", answerGroupCssClass))
				.append(String
						.format(Locale.ENGLISH,
								"<img id='${question.reference}-image' src='%s' width='%s' height='%s' />",
								imageUrl, imageWidthPx, imageHeightPx))
				.append(String
						.format(Locale.ENGLISH,
								"<canvas id='${question.reference}-canvas'></canvas>"))
				.append(String
						.format(Locale.ENGLISH,
								"<img class='invisible' src='%s' usemap='#${question.reference}-map' width='%s' height='%s' />",
								imageUrl, imageWidthPx, imageHeightPx))
				.toString()
				.concat("<map id='${question.reference}-map' class='map' name='${question.reference}-map'");

		// Without '<map' in the question text, no image header is inserted.
		htmlAnswerGroupBuffer.append(question.getText());

		String htmlQuestionString = htmlAnswerGroupBuffer.toString()
				.replace("<map", imageHeaderHtml)
				.replace("</map>", "</map></div>");
		htmlAnswerGroupBuffer.setLength(0);
		htmlAnswerGroupBuffer.append(htmlQuestionString);

	}

	// format block of a singular answer group:
	// (called from method above)
	private void formatQuestion_withCorrectAnswers_userAnswers_answerGroupCssClass_intoQuestionBuffer_answerDisplayMode(
			ILPQuestion question, List<ILPAnswer> answersCorrect,
			List<ILPAnswer> answersUser, String answerGroupCssClass,
			StringBuffer htmlAnswerGroupBuffer,
			ExerciseAnswerDisplayMode answerDisplayMode) {

		// format image part of ImageMap exercise header (image + canvas):
		this.formatImageHeaderForQuestion_answerGroupCssClass_intoQuestionBuffer(
				question, answerGroupCssClass, htmlAnswerGroupBuffer);

		// matches <area id="{...}" ...> tags; group 1 is the placeholder id,
		// group 2 the remaining attributes (e.g. shape and coords):
		Pattern areaIdentificationPattern = Pattern.compile(String.format("<area\\s*id=\"(\\{[^\"]*?\\})\"([^>]*?)>"));

		// Counts areas in document order. It is the position used to pick the user answer and the
		// last part of the area reference.
		int listIndex = 0;
		Matcher areaMatcher = areaIdentificationPattern
				.matcher(htmlAnswerGroupBuffer);
		// Each rewritten area gets an id without braces, so it no longer matches. Rebuilding the
		// matcher after each replacement therefore finds the next untouched area, and the loop
		// ends once none is left.
		for (; areaMatcher.find(); listIndex += 1) {

			// get reference from data pattern:
			int startIndexPlaceholderId = areaMatcher.start(1 /* capture group */);
			int endIndexPlaceholderId = areaMatcher.end(1 /* capture group */);
			String placeholderId = StringHelper
					.substringWithRange(htmlAnswerGroupBuffer.toString(),
							startIndexPlaceholderId, endIndexPlaceholderId);
			int startIndexRestOfAttributes = areaMatcher.start(2 /* capture group */);
			int endIndexRestOfAttributes = areaMatcher.end(2 /* capture group */);
			String restOfAttributes = StringHelper
					.substringWithRange(htmlAnswerGroupBuffer.toString(),
							startIndexRestOfAttributes, endIndexRestOfAttributes);

			// find correct answer for area:
			String placeholderKey = StringHelper.extractStringFrom_after_until(placeholderId, "{", "}");
			ILPAnswer answerCorrectForArea = this
					.answerFrom_havingPlaceholderId(answersCorrect,
							placeholderKey);
			// The answer's number becomes part of the area reference built below, e.g. question
			// "q1", number 3, key "a2" and position 0 give "q1#3#a2#0". The submission parser
			// reads this number back to find the correct answer.
			int answerNumber = answerCorrectForArea.getNumber();

			// get expected state of area:
			final String[] answerContentComponents = answerCorrectForArea
					.getText().split("=");

			// A correct answer without '=' counts as not expected to be selected. For example
			// "a2=richtig" gives the key "richtig" and expected state true.
			final String areaExpectedStateKey = answerContentComponents.length > 1 ? answerContentComponents[1]
					: "false";
			final boolean areaExpectedState = detectCorrectAnswerFrom(areaExpectedStateKey);

			// format reference:
			String imageRegionReference = String.format("%s#%d#%s#%d", question
					.getReference(), answerNumber, placeholderKey, listIndex);

			ILPAnswer answerUser = null;

			// User answers are taken by position, not by key; an area beyond the stored list stays
			// without a user answer.
			if (answersUser.size() > listIndex) {

				answerUser = answersUser.get(listIndex);
			}

			// define fill color of area depending on display mode
			// (none: area is not marked as selected):
			UIColor regionFillColor = null;

			// User mode repaints the user's stored color, solution mode fills only areas expected
			// to be selected, and corrected mode judges only areas whose user answer has text.
			if (answerDisplayMode == ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {

				if ((answerUser != null)
						&& StringUtils.isNotEmpty(answerUser.getText())) {

					// Stored user text has the form "<area number>=<hex color>", so the color is
					// the part after '='.
					String[] _auc = answerUser.getText().split("=");
					String areaClickedColorKey = _auc.length > 1 ? _auc[1] : "";

					UIColor areaClickedColor = UIColor
							.colorWithHexString(areaClickedColorKey);

					if (areaClickedColor != null) {

						regionFillColor = areaClickedColor;
					}
				}
			} else if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {

				if (areaExpectedState == true) { // right color

					regionFillColor = UIColor
							.colorWithHexString(ILPImageMapExerciseStrategy.kRightColor);

				}
			} else if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {

				if ((answerUser != null)
						&& StringUtils.isNotEmpty(answerUser.getText())) {

					String[] _auc = answerUser.getText().split("=");
					String areaClickedColorKey = _auc.length > 1 ? _auc[1] : "";

					UIColor areaClickedColor = UIColor
							.colorWithHexString(areaClickedColorKey);

					// A parsable color means the area was clicked: it gets the right color if
					// expected, the wrong color otherwise. A text without a usable color on an
					// expected area is also marked wrong.
					if (areaClickedColor != null) {

						regionFillColor = UIColor
								.colorWithHexString((areaClickedColor != null ? areaClickedColor
										.asString()
										: "").length() > 0
										&& areaExpectedState == true ? ILPImageMapExerciseStrategy.kRightColor
										: ILPImageMapExerciseStrategy.kWrongColor);
					} else {
						// user did not click on area

						if (areaExpectedState == true) {

							regionFillColor = UIColor
									.colorWithHexString(ILPImageMapExerciseStrategy.kWrongColor);
						}
					}
				}
			}

			// calculate appropriate html attributes:

			String imageRegionFillCssClass = regionFillColor != null ? "selected-area"
					: "";
			// Filled areas get the "selected-area" class and their color as a data-colorrgb
			// attribute; unfilled ones get an empty class and no data attribute.
			String imageRegionFillStyleImportantHtmlSnippet = regionFillColor != null ? String
					.format("data-colorrgb='%s'", regionFillColor.asDataRgbString())
					: "";

			// Every area calls selectArea(this) on click, whatever the display mode.
			String imageRegionStateOnclickHtmlSnippet = "onclick='selectArea ";
			imageRegionStateOnclickHtmlSnippet += "(this) ;'";

			// The area's original attributes are kept, placed after the generated ones.
			String common_attributes_string_placeholder = String
					.format(
							"class='%s' %s %s %s",
							imageRegionFillCssClass,
							imageRegionStateOnclickHtmlSnippet,
							imageRegionFillStyleImportantHtmlSnippet,
							restOfAttributes);

			// substitute attributes first, then the placeholder id (which
			// lies in front of the attributes):
			String tmpString = StringHelper
					.stringByReplacingCharactersInRange_withString(
							StringHelper
									.stringByReplacingCharactersInRange_withString(
											htmlAnswerGroupBuffer.toString(),
											startIndexRestOfAttributes,
											endIndexRestOfAttributes,
											common_attributes_string_placeholder),
							startIndexPlaceholderId, endIndexPlaceholderId,
							imageRegionReference);

			// The attribute range was substituted before the id range because it lies later in the
			// text, so the id offsets taken from the match stayed valid.
			htmlAnswerGroupBuffer.setLength(0);
			htmlAnswerGroupBuffer.append(tmpString);

			// reset matcher:
			areaMatcher = areaIdentificationPattern.matcher(htmlAnswerGroupBuffer);

		}

	}

	/**
	 * Returns the first answer whose text up to '=' equals the key exactly, or null when none
	 * matches.
	 */
	private ILPAnswer answerFrom_havingPlaceholderId(List<ILPAnswer> answers,
			String placeholderId) {
		for (ILPAnswer answer : answers) {

			if (StringHelper.extractStringFrom_until(answer.getText(),
					"=").equals(placeholderId)) {

				return answer;
			}
		}
		return null;
	}

	/**
	 * Treats "true" or "richtig" in any letter case as correct; null, empty or any other word
	 * counts as false.
	 */
	private boolean detectCorrectAnswerFrom(final String isCorrectKey) {
		if (StringUtils.isEmpty(isCorrectKey))
			return false;
		if (isCorrectKey.equalsIgnoreCase("true"))
			return true;
		if (isCorrectKey.equalsIgnoreCase("richtig"))
			return true;
		return false;
	}

	/**
	 * Parses a submission of the form "<question reference>:<item>&<item>...", optionally ending
	 * in ';'. It replaces all user answers of the question with one per item, then updates the
	 * rating and the processed state. A reference mismatch is logged and rejected with
	 * DataException before any answer is removed.
	 */
	@Override
	public List<ILPAnswer> updateAnswersWithAnswerText_question_rating_selfEvaluation(
			String answerText,
			ILPQuestion question,
			ILPExerciseAnswerRating rating,
			float selfEvaluation)
			throws NumberFormatException, PersistenceException, DataException {

		List<ILPAnswer> answersUpdated = new ArrayList<ILPAnswer>();

		String matchingQuestionReference = StringHelper.extractStringFrom_until(answerText,
				":");
		if (!question.getReference().equals(matchingQuestionReference)) {

			logger.error(String
					.format(
							Locale.ENGLISH,
							"ImageMap: answerText: %s does not match questionReference: %s",
							answerText, question.getReference()));
			throw new DataException(
					"Could not update imageMap answers for question: "
							+ question + " with answerText: " + answerText);
		}

		// remove previous user answers:
		this.removeAnswersWithType_questionReference_exercise(
				ILPAnswer.AnswerType.ANSWER_TYPE_USER, question.getReference(),
				question.getExercise());

		// get valueList Str:
		String valueList_KeyImageRangeName_Value_Color = StringHelper
				.extractStringFrom_after(answerText, ":");

		// A trailing ';' is dropped so the last item splits cleanly.
		if (valueList_KeyImageRangeName_Value_Color.endsWith(";")) {

			valueList_KeyImageRangeName_Value_Color = valueList_KeyImageRangeName_Value_Color
					.substring(
							0,
							valueList_KeyImageRangeName_Value_Color.length() - 1);
		}

		// split valueList string into array [loop below]:
		String valueList_KeyImageRangeName_Value_Color_Array[] = valueList_KeyImageRangeName_Value_Color
				.split("&");

		boolean questionAnswered = false;

		int answerIndex = 0;

		for (String valueList_KeyImageRangeName_Value_Color_Array_Item : valueList_KeyImageRangeName_Value_Color_Array) {

			// The part before '=' is split on '#' after its first segment. For an area id built by
			// the formatter, such as "q1#3#a2#0", this yields "3", "a2" and "0", and the first is
			// the correct answer's number.
			String valueList_KeyImageRangeName_Value_Color_Array_Item_Components[] = StringHelper
					.extractStringFrom_after(
							StringHelper
									.extractStringFrom_until(
											valueList_KeyImageRangeName_Value_Color_Array_Item,
											"="), "#").split("#");

			String areaIdentifier = valueList_KeyImageRangeName_Value_Color_Array_Item_Components[0];
			String imageRegionName_equal_id = valueList_KeyImageRangeName_Value_Color_Array_Item_Components[1];
			String question_equal_parentReferenceId = valueList_KeyImageRangeName_Value_Color_Array_Item_Components[2];

			// value after equal sign: "<value>#<color>", color might not be present

			String value_color_string = StringHelper
					.extractStringFrom_after(
							valueList_KeyImageRangeName_Value_Color_Array_Item,
							"=");

			StringHelper.extractStringFrom_until(value_color_string, "#");

			String color_string = StringHelper.extractStringFrom_after(
					value_color_string, "#");

			// if color present create color instance
			UIColor value_color = null;
			// An empty color string means the area was not selected and leaves value_color null.
			if (color_string.length() > 0) {

				value_color = UIColor.colorFromDataRgbString(color_string);
			}

			// The expected state comes from the correct answer numbered by the area identifier. A
			// non-numeric identifier makes parseInt throw NumberFormatException, which the method
			// declares.
			final boolean expectedAreaStatefulState = detectCorrectAnswerFrom(this
					.fetchAnswerWithType_number_questionReference_exercise(
							ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
							new Integer(Integer.parseInt(areaIdentifier)),
							question.getReference(), question.getExercise())
					.getText().split("=")[1]);

			// User answers are numbered by item position, matching the position the formatter uses
			// to look them up.
			ILPAnswer answerUser = this
					.fetchOrCreateAnswerWithType_number_questionReference_exercise(
							ILPAnswer.AnswerType.ANSWER_TYPE_USER,
							new Integer(answerIndex),
							question.getReference(), question.getExercise());
			// Until the final text is set below, the answer holds the raw color string, which is
			// what rateAnswer tests for emptiness in single mode.
			answerUser
					.setText(color_string);

			answersUpdated.add(answerUser);

			String value_color_as_string = value_color != null ? value_color
					.asString() : "";

			// In multiple mode an area is correct when the selection matches the expectation both
			// ways, e.g. an unexpected area left unselected is correct. In single mode only a
			// selected, expected area is correct.
			answerUser.setCorrect(this.multiple ?

			((!expectedAreaStatefulState && value_color == null) || (expectedAreaStatefulState && (value_color_as_string
					.length() > 0)))
					:

					(expectedAreaStatefulState && (value_color_as_string.length() > 0)));

			// rate answer:
			this.rateAnswer(answerUser, rating);

			String color_hex_string = value_color != null ? value_color
					.hexString() : "";

			if (areaIdentifier == null) {

				areaIdentifier = "";
			}

			// store as "<area number>=<hex color>":
			answerUser.setText(String
					.format("%s=%s", areaIdentifier, color_hex_string));

			// One selected area is enough to mark the question answered.
			if (value_color != null) {

				questionAnswered = true;
			}

			answerIndex++;

		}

		// mark exercise as processed if it already was or an area was selected:
		boolean exerciseProcessed = question.getExercise().isProcessed() || questionAnswered;
		// The processed date is reset to now on every submission that leaves the exercise
		// processed, and cleared otherwise.
		question.getExercise().setProcessed(exerciseProcessed);
		question.getExercise().setProcessedDate(
				exerciseProcessed ? DateTime.now() : null);
		question.setAnswered(questionAnswered);

		// Single mode adds one to the total per question, while rateAnswer adds correct or wrong
		// counts only for selected areas. Multiple mode instead counts every area in rateAnswer.
		if ( this.multiple == false ) {

			rating.incrementNumTotalAnswers (); // single mode counts one total answer per question

		}

		return answersUpdated;
	}

	/**
	 * Does nothing when correctness is null. In single mode an empty text here means the area was
	 * submitted without a color, so it is left out of the counts.
	 */
	@Override
	protected void rateAnswer(ILPAnswer answer, ILPExerciseAnswerRating rating) {

		Boolean answerIsCorrect = this.isAnswerCorrect(answer);

		String answerUserText = answer.getText();

		if (answerIsCorrect != null) {

			if (this.multiple == true) {

				rating.incrementNumTotalAnswers(); // accumulate all answers in this mode

				if (answerIsCorrect) {

					rating.incrementNumCorrectAnswers();
				} else {

					rating.incrementNumWrongAnswers();
				}
			} else {

				// single mode: rate only answers having a text
				if (StringUtils.isNotEmpty(answerUserText)) {

					if (answerIsCorrect) {

						rating.incrementNumCorrectAnswers();
					} else {

						rating.incrementNumWrongAnswers();
					}
				}
			}

		}
	}

	/**
	 * Returns the correctness stored on the answer when it was updated.
	 */
	@Override
	protected Boolean isAnswerCorrect(ILPAnswer answer) {

		return answer.isCorrect();

	}

	/**
	 * Instead of listing questions, shows only the exercise's solved or unsolved label from the
	 * localized strings.
	 */
	@Override
	protected void formatHTMLExerciseQuestions_intoBuffer(ILPExercise exercise,
			StringBuffer htmlBuffer) {

		htmlBuffer.append("<div class='answerBlock'>");
		htmlBuffer
				.append(exercise.isProcessed() ? LocalizedString.getInstance()
						.lookup("label.exercisesFilter.solved.solved")
						: LocalizedString.getInstance().lookup(
								"label.exercisesFilter.solved.unsolved"));
		htmlBuffer.append("</div>");

	}

}
