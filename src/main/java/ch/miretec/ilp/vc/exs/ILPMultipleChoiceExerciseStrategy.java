/*
 * Renders single- or multiple-choice exercises as HTML and scores the answers users submit.
 * loadExercise_answerDisplayMode first sets each question's answer-format flags and saves them if
 * needed. It makes sure the question has at least one correct answer, then hands it to one of
 * three formatters: editable, solution or corrected. Each formatter emits inputs either as a list
 * of labels or by substituting braced placeholders inside the question text. Stored answer text
 * holds a flag before "=" ("1" means checked) and a label after it. Submitted answers go through
 * updateAnswersWithAnswerText_question_rating_selfEvaluation, rateAnswer and isAnswerCorrect, and
 * the field multiple selects checkbox or radio inputs and the counting scheme.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPMultipleChoiceExerciseStrategy extends ILPAbstractExerciseStrategy {

	private static ILogger logger = ILPLogManager.getLogger(ILPMultipleChoiceExerciseStrategy.class);
	/**
	 * Template handed to the base class at the end of loadExercise_answerDisplayMode to wrap the
	 * generated HTML.
	 */
	private static String htmlTemplateFilename = "exerciseMultipleChoiceTemplate.html";
	private boolean multiple;
	
	/**
	 * With multiple true, inputs are checkboxes and every rated answer adds to the rating total.
	 * With false, inputs are radios and the total grows once per submitted question.
	 */
	ILPMultipleChoiceExerciseStrategy(boolean multiple) {
		super();
		this.multiple = multiple;
		this.autoEvaluating = true;
	}

	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode displayMode) throws PersistenceException {
		
		String inputType = this.multiple ? "checkbox" : "radio";
		ILPCourseManager.instance();

		// stringBuffer holds the outer exercise markup. answerBlock collects the HTML of every
		// question and is merged into stringBuffer only after the loop.
		StringBuffer stringBuffer = new StringBuffer(400);
		StringBuffer answerBlock = new StringBuffer(400);
		if (exercise.getText() != null && exercise.getText().length() > 0) {
			stringBuffer.append(String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", exercise.getText()));
		}
		stringBuffer.append(String.format(Locale.ENGLISH, "<div class='checkbox'>"));

		List<ILPQuestion> questions = exercise.getQuestionsPossiblyRandomized();
		
		// True when any user answer of any question has text exactly "1". It is computed over all
		// questions before rendering starts, so every question is formatted with the same value.
		boolean exerciseProcessed = false;
		for (ILPQuestion question : questions) {
			List<ILPAnswer> answers = this.exerciseDetailViewController.fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
			for (ILPAnswer answer : answers) {
				exerciseProcessed |= answer.getText() != null && answer.getText().equals("1");
			}
		}

		for(ILPQuestion question : questions) {

			// A null or zero format defaults to a generated list with the question text shown per
			// question. The change is saved, and a failed save is only logged, so this render
			// still uses the new in-memory flags.
			if (question.getAnswerFormat() == null || question.getAnswerFormat().intValue() == 0) {
				question.setAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST | ILPQuestion.ANSWER_FORMAT_ANSWERS_PER_QUESTION);
				try {
					ILPPersistenceManager.instance().getQuestionDao().update(question);
				} catch (SQLException e) {
					logger.warn("Could not update answerFormat on question", e);
				}
			}
			// Adds the list flag when neither the list nor the placeholder flag is set, so each
			// question then has at least one of the two layouts the formatters handle.
			if (!question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST) && !question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
				question.setAnswerFormat(question.getAnswerFormat() | ILPQuestion.ANSWER_FORMAT_GENERATE_LIST);
				try {
					ILPPersistenceManager.instance().getQuestionDao().update(question);
				} catch (SQLException e) {
					logger.warn("Could not update answerFormat on question", e);
				}
			}

			if (question.getText() != null && question.getText().length() > 0) {
				// In placeholder mode the question text is skipped here, because the formatter
				// writes it itself with the inputs substituted into it.
				if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_ANSWERS_PER_QUESTION) && !question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
					answerBlock.append(question.getText());
				}
			}
			if (exercise.getIssue() != null && exercise.getIssue().propertyBooleanWithName_defaultValue("showNumberOfCorrectAnswers", false)) {
				answerBlock.append(formatNumberOfAnswersCorrectText(question));
			}

			StringBuffer htmlString = new StringBuffer();

			// The wrapper div is written only outside placeholder mode and is matched by the
			// conditional closing div after formatting.
			if (!question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
				htmlString.append("<div class='checkboxes noAnnotationInside'>");
			}

			// The same CSS class is passed to the formatters both as the label class and as the
			// input class.
			String cssClass = question.isOrientationVertical() ? "checkboxItemVertical" : "checkboxItemHorizontal" ;
			
			// get correct answers
			List<ILPAnswer> correctAnswers = question.getCorrectAnswersPossiblyRandomized();
			// With no correct answer stored, one is created with number 0 and text "0=" plus the
			// question text, so one unchecked option is shown. The question's answer list is then
			// set to null. If the insert fails, correctAnswers stays empty and the question
			// renders no inputs.
			if (correctAnswers.isEmpty()) {
				ILPAnswer answer = new ILPAnswer();
				answer.setQuestion(question);
				answer.setNumber(0);
				answer.setText(String.format("0=%s", question.getText()));
				answer.setType(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT.getCode());
				try {
					ILPPersistenceManager.instance().getAnswerDao().create(answer);
					correctAnswers.add(answer);
					question.setAnswers(null);
				} catch (SQLException e) {
					logger.error("Could not create correctAnswer: " + answer, e);
				}
			}

			// USER gives editable inputs and SOLUTION gives the stored solution. Every other
			// display mode falls through to the corrected view.
			if (displayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
				formatEditableQuestion_withCorrectAnswers_answerHtml_cssClass_inputType_inputClass(question, correctAnswers, htmlString, cssClass, inputType, cssClass);
			} else if (displayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
				formatSolutionQuestion_withCorrectAnswers_answerHtml_cssClass_inputType_inputClass(question, correctAnswers, htmlString, cssClass, inputType, cssClass);
			} else {
				formatCorrectedQuestion_withCorrectAnswers_answerHtml_cssClass_inputType_inputClass_exerciseIsProcessed(question, correctAnswers, htmlString, cssClass, inputType, cssClass, exerciseProcessed);
			}
			
			if (!question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
				htmlString.append("</div>");
			}

			// Formatters may emit the literal ${question.reference}, and it is replaced with the
			// question's reference before the HTML is merged.
			String htmlStr = htmlString.toString().replace("${question.reference}", question.getReference());

			htmlString.setLength(0);
			htmlString.append(htmlStr);
			// Passes this question's finished HTML to fillAnswerBlock_answerHtml together with
			// answerBlock.
			fillAnswerBlock_answerHtml(answerBlock, htmlString.toString());
		}
		
		// The accumulated question blocks are merged into the outer buffer only after every
		// question has been rendered.
		fillAnswerBlock_answerHtml(stringBuffer, answerBlock.toString());

		// Fertig
		stringBuffer.append("</div>");
		
		fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, htmlTemplateFilename, stringBuffer, displayMode);
	}

	/**
	 * For each correct answer, the user answer with the same number is fetched, from the view
	 * controller when one is set and otherwise from the course manager. The input is checked when
	 * the user text's flag is "1", but never in silent mode, where inputs are also disabled. For
	 * example, answer number 2 with text "1=Paris" on question "q7" gives id and value "q7#2",
	 * name "q7" and label "Paris". The label falls back to the question text under
	 * QUESTION_WITH_ANSWER or when it is empty.
	 */
	private void formatEditableQuestion_withCorrectAnswers_answerHtml_cssClass_inputType_inputClass(ILPQuestion question, List<ILPAnswer> correctAnswers, StringBuffer htmlString, String cssClass, String inputType, String inputClass) throws PersistenceException {

		ILPCourseManager.instance();
		String answerString;
		String questionString = question.getText();

		// In placeholder mode the input gets no class, because it sits inside the question text
		// rather than in a styled list item.
		inputClass = question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER.intValue()) ? "" : inputClass;

		for (ILPAnswer correctAnswer : correctAnswers) {
			ILPAnswer userAnswer;
			if (this.exerciseDetailViewController != null) {
				userAnswer = this.exerciseDetailViewController.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, correctAnswer.getNumber(), question);
			} else {
				userAnswer = ILPCourseManager.instance().fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, correctAnswer.getNumber(), question);
			}

			answerString = StringHelper.extractStringFrom_after(correctAnswer.getText(), "=");
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER) || answerString == null || answerString.isEmpty()) {
				answerString = question.getText();
			}
			boolean checked = false;
			if (userAnswer != null) {
				String str = StringHelper.extractStringFrom_until(userAnswer.getText(), "=");
				if (str != null) {
					checked = str.equals("1");
				}
			}

			String checkedString = (!isSilentModus() & checked) ? "checked='checked'" : "";

			String disableString = isSilentModus() ? "disabled='disabled'" : "";
			String check = String.format("<input class='%s' type='%s' id='%s' name='%s' value='%s' %s  %s />", inputClass, inputType, String.format("%s#%d", question.getReference(), correctAnswer.getNumber()), question.getReference(), String.format("%s#%d", question.getReference(), correctAnswer.getNumber()), checkedString, disableString);

			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST)) {
				htmlString.append(String.format(Locale.ENGLISH, "<label class='%s'>%s %s</label>", cssClass, check, answerString));
			} else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
				// Each correct answer replaces its own braced placeholder in the working copy of
				// the question text, so all substitutions add up before the text is appended once
				// after the loop.
				questionString = questionString.replace(String.format("{%s}",  StringHelper.extractStringFrom_until(answerString, "=")), check);
			}
		}
		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
			htmlString.append(questionString);
		}
	}

	/**
	 * Shows the stored solution only, with no user answers fetched. Each option is checked and
	 * classed "correct" or "uncorrect" from the correct answer's own flag, and every input is
	 * disabled.
	 */
	private void formatSolutionQuestion_withCorrectAnswers_answerHtml_cssClass_inputType_inputClass(ILPQuestion question, List<ILPAnswer> correctAnswers, StringBuffer htmlString, String cssClass, String inputType, String inputClass) {

		String answerString;
		String questionString = question.getText();
		String solutionColor;

		inputClass = question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER) ? "" : inputClass;

		for (ILPAnswer answer : correctAnswers) {
			boolean checked = StringHelper.extractStringFrom_until(answer.getText(), "=").equals("1");

			answerString = StringHelper.extractStringFrom_after(answer.getText(), "=");
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER) || answerString == null || answerString.isEmpty()) {
				answerString = question.getText();
			}
			String checkedString = checked ? "checked='checked'" : "";
			solutionColor = (checked ? "correct " : "uncorrect ") + cssClass;

			String disableString = "disabled='disabled'";

			String check = String.format("<input class='%s' type='%s' id='%s' name='%s' value='%s' %s  %s />", inputClass, inputType, String.format("%s#%d", question.getReference(), answer.getNumber()), question.getReference(), String.format("%s#%d", question.getReference(), answer.getNumber()), checkedString, disableString);

			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST)) {
				htmlString.append(String.format(Locale.ENGLISH, "<label class='%s'>%s %s</label>", solutionColor, check, answerString));
			} else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
				questionString = questionString.replace(String.format("{%s}",  StringHelper.extractStringFrom_until(answerString, "=")), check);
			}

		}
		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
			htmlString.append(questionString);
		}
	}

	/**
	 * Shows the user's selections against the solution, with all inputs disabled. The label class
	 * comes from the solution flag, and a status icon is added per option: green when the user
	 * checked a correct option, red when the user's choice and the solution differ, and neutral
	 * when both are unchecked. For example, a correct option the user left unchecked gets class
	 * "correct …", the checkbox-solution span and the red icon.
	 */
	private void formatCorrectedQuestion_withCorrectAnswers_answerHtml_cssClass_inputType_inputClass_exerciseIsProcessed(ILPQuestion question, List<ILPAnswer> correctAnswers, StringBuffer htmlString, String cssClass, String inputType, String inputClass, boolean exerciseProcessed) throws PersistenceException {
		ILPAnswer userAnswer;
		ILPCourseManager.instance();
		String answerString;
		String questionString = question.getText();
		String solutionColor;

		inputClass = question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER) ? "" : inputClass;

		// Icon paths are looked up in ApplicationConfig, where each key doubles as its default
		// value, and then prefixed with the bundle URL scheme.
		String ansGreenPath = "http://bundle/" + ApplicationConfig.instance().stringForKey_defaultValue("icons/exercises/exercise_correct.png", "icons/exercises/exercise_correct.png");
		String ansRedPath = "http://bundle/" + ApplicationConfig.instance().stringForKey_defaultValue("icons/exercises/exercise_wrong.png", "icons/exercises/exercise_wrong.png");
		String ansWhitePath = "http://bundle/" + ApplicationConfig.instance().stringForKey_defaultValue("icons/exercises/exercise_unrated.png", "icons/exercises/exercise_unrated.png");

		for (ILPAnswer answer : correctAnswers) {

			// The user answer is matched to the solution option by answer number.
			userAnswer = exerciseDetailViewController.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, answer.getNumber(), question);

			boolean checkedUser = false;
			String str;
			if (userAnswer != null) {
				str = StringHelper.extractStringFrom_until(userAnswer.getText(), "=");
				if (str != null) {
					checkedUser = str.equals("1");
				}
			}
			boolean rightAnswer = StringHelper.extractStringFrom_until(answer.getText(), "=").equals("1");

			answerString = StringHelper.extractStringFrom_after(answer.getText(), "=");
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER) || answerString == null || answerString.isEmpty()) {
				answerString = question.getText();
			}
			String checkedString = checkedUser ? "checked='checked'" : "";
			solutionColor = (rightAnswer ? "correct " : "uncorrect ") + cssClass;

			boolean rightAvailable = checkedUser && rightAnswer;
			// True exactly when the user's choice and the solution flag disagree in either
			// direction, so at most one of the two icon flags holds.
			boolean wrongAvailable = (rightAnswer && !checkedUser) || (checkedUser && !rightAnswer);

			String disableString = "disabled='disabled'";

			String answer_id = String.format("%s#%d", question.getReference(), answer.getNumber());
			String html_answerSymbol = "";
			if (rightAvailable) {
				html_answerSymbol = String.format("&nbsp;&nbsp;<img src='%s' height='20px'/>", ansGreenPath);
			} else if (wrongAvailable) {
				html_answerSymbol = String.format("&nbsp;&nbsp;<img src='%s' height='16px'/>", ansRedPath);
			} else {
				html_answerSymbol = String.format("&nbsp;&nbsp;<img src='%s' height='16px'/>", ansWhitePath);
			}

			String check = String.format("<input class='%s' type='%s' id='%s' name='%s' value='%s' %s  %s />", inputClass, inputType, answer_id, question.getReference(), answer_id, checkedString, disableString);

			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST)) {
				if (rightAnswer) {
					htmlString.append(String.format(Locale.ENGLISH, "<label class='%s' for='%s'><span class='checkbox-solution'>%s %s</span>%s</label>", solutionColor, question.getReference(), check, answerString, html_answerSymbol));
				} else {
					htmlString.append(String.format(Locale.ENGLISH, "<label class='%s' for='%s'>%s %s %s</label>", solutionColor, question.getReference(), check, answerString, html_answerSymbol));
				}
			} else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
				questionString = questionString.replace(String.format("{%s}",  StringHelper.extractStringFrom_until(answerString, "=")), check + html_answerSymbol);
			}
		}
		if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
			htmlString.append(questionString);
		}

	}

	/**
	 * Each "&"-separated entry has the form reference=reference#number!flag. For example,
	 * "q7=q7#2!1" yields question "q7", number 2 and flag "1". Only entries whose reference
	 * matches this question are stored as user answers, then scored and rated. An entry that fails
	 * is logged and skipped, so the other entries are still processed.
	 */
	@Override
	public List<ILPAnswer> updateAnswersWithAnswerText_question_rating_selfEvaluation(
			String answerText,
			ILPQuestion question,
			ILPExerciseAnswerRating rating,
			float selfEvaluation) {
		
		List<ILPAnswer> answers = new ArrayList<ILPAnswer>();
		
		String nText = answerText;
		String[] answerStrings = nText.split("&");
		boolean exerciseProcessed = false;
		boolean questionAnswered = false;
		for (String string : answerStrings) {
			String questionId = StringHelper.extractStringFrom_until(string,"=");
			String numberString = StringHelper.extractStringFrom_after(StringHelper.extractStringFrom_after_until(string, "=", "!"), "#");
			String answerId = StringHelper.extractStringFrom_after(string, "!");

			ILPAnswer answer = null;
			try {
				if (question.getReference().equals(questionId)) {
					answer = this.fetchOrCreateAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, StringHelper.parseInt(numberString), question.getReference(), question.getExercise());
					answer.setText(answerId);
					// The question counts as answered as soon as any of its entries has the flag
					// "1".
					if (answerId.equals("1")) {
						questionAnswered = true;
					}
					answer.setCorrect(isAnswerCorrect(answer));
					rateAnswer(answer, rating);
					answers.add(answer);
				}
			} catch (Exception e) {
				logger.error("Could not fetch or create answer with number: " + numberString, e);
			}
		}

		// Once processed, an exercise stays processed. Its processed date is set to now on every
		// call while it is processed and cleared otherwise.
		exerciseProcessed = question.getExercise().isProcessed() || questionAnswered ? true : false;
		question.getExercise().setProcessed(exerciseProcessed);
		question.getExercise().setProcessedDate(exerciseProcessed ? DateTime.now() : null);
		question.setAnswered(questionAnswered);

		// exercise rating
		if (!this.multiple) { // single-choice
			rating.incrementNumTotalAnswers();
		}
		
		return answers;
	}

	@Override
	protected void rateAnswer(ILPAnswer answer, ILPExerciseAnswerRating rating) {
		Boolean correct = isAnswerCorrect(answer);
		String text = answer.getText();
		if (correct != null) {
			if (this.multiple) { // multiple-choice
				rating.incrementNumTotalAnswers();
				if (correct) {
					rating.incrementNumCorrectAnswers();
				} else {
					rating.incrementNumWrongAnswers();
				}
			} else { // single-choice
				if (text.equals("1")) {
					if (correct) {
						rating.incrementNumCorrectAnswers();
					} else {
						rating.incrementNumWrongAnswers();
					}
				}
			}
		}

	}

	@Override
	protected Boolean isAnswerCorrect(ILPAnswer answer) {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		boolean userChecked;
		boolean solutionChecked;
		ILPAnswer correctAnswer = null;
		ILPQuestion question = answer.getQuestion();
		try {
			correctAnswer = courseManager.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, answer.getNumber(), question);
		} catch (PersistenceException e) {
			logger.error("Could not fetch solution answer from question: " + question);
		}

		if (correctAnswer != null) {
			if (StringUtils.isNotBlank(answer.getText())) {
				userChecked = answer.getText().equals("1");
				solutionChecked = isCorrectAnswerChecked(correctAnswer);
				return userChecked == solutionChecked;
			}
		}
		return null;
	}

	/*!
	 * @brief Returns whether the correct answer is checked.
	 * @param answer Correct answer
	 */
	private boolean isCorrectAnswerChecked(ILPAnswer answer) {
		// A null prefix before "=" is treated as unchecked.
		String string = StringHelper.extractStringFrom_until(answer.getText(), "=");
		if (string != null) {
			return string.equals("1");
		} else {
			return false;
		}
	}

	@Override
	protected void formatHTMLExerciseQuestions_intoBuffer(ILPExercise exercise, StringBuffer stringBuffer) {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		
		for (ILPQuestion question : exercise.getQuestionsPossiblyRandomized()) {
			String questionText = question.getText();
			
			if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_QUESTION_WITH_ANSWER)) {
				stringBuffer.append("<div class='answerBlock'>");
				if (questionText != null && questionText.trim().length() > 0) {
					// Image tags and the ${answerBlock} marker are removed, and the paragraph is
					// written only when some plain text is left after that.
					String s = HTMLUtils.stringByRemovingTags(question.getText(), new String[] { "img" }).replace("${answerBlock}", "");
					
					if (HTMLUtils.stringByConvertingHTMLToPlainText(s).length() > 0) {
						stringBuffer.append(String.format(Locale.ENGLISH, "<p>%s</p>", formatHTMLQuestionAnswerText(question)));
					}
				}
				stringBuffer.append("</div>");
			} else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_GENERATE_LIST)) {
				if (questionText != null && questionText.trim().length() > 0) {
					String s = HTMLUtils.stringByRemovingTags(question.getText(), new String[] { "img" }).replace("${answerBlock}", "");
					if (HTMLUtils.stringByConvertingHTMLToPlainText(s).length() > 0) {
						stringBuffer.append(String.format(Locale.ENGLISH, "%s<br/><br/>", s ));
					}
				}
				StringBuffer answersBuffer = new StringBuffer();
				// If fetching fails, the warning is logged and whatever answersBuffer already
				// holds is still appended, followed by the rule.
				try {
					List<ILPAnswer> userAnswers = null;
					answersBuffer.append("<div class='answerBlock'>");
					if (this.exerciseDetailViewController != null) {
						userAnswers = this.exerciseDetailViewController.fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
					} else {
						userAnswers = courseManager.fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);				
					}
					for (ILPAnswer answer : userAnswers) {
						if (answer != null) {
							answersBuffer.append(String.format("<p>%s</p>", formatHTMLAnswer(answer)));
						}
					}
					answersBuffer.append("</div>");
				} catch (Exception e) {
					logger.warn("Could not fetch answers for question: " + question.getText(), e);
				}
				stringBuffer.append(String.format(Locale.ENGLISH, " %s<hr/>", answersBuffer.toString()));
			} else if (question.hasAnswerFormat(ILPQuestion.ANSWER_FORMAT_FILL_PLACEHOLDER)) {
				List<ILPAnswer> correctAnswers = null;
				// Placeholder questions reuse the editable formatter with an empty label class, so
				// silent mode still decides whether inputs are checked and disabled.
				String inputClass = this.multiple ? "checkbox" : "radio";
				String inputType = this.multiple ? "checkbox" : "radio";
				try {
					correctAnswers = courseManager.fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
					formatEditableQuestion_withCorrectAnswers_answerHtml_cssClass_inputType_inputClass(question, correctAnswers, stringBuffer, "", inputType, inputClass);
				} catch (PersistenceException e) {
					logger.warn("Could not fetch answers for question: " + question.getText(), e);
				}
			}
		}
		stringBuffer.append("</div>");
	}

	@Override
	public String formatHTMLAnswer(ILPAnswer answer) {
		try {
			ILPAnswer ilpAnswer = fetchOrCreateAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, answer.getNumber(), answer.getQuestion().getReference(), answer.getQuestion().getExercise());
			String answerString = StringHelper.extractStringFrom_after(ilpAnswer.getText(), "=");
			if ("1".equals(answer.getText())) {
				return String.format("<u>%s</u>", answerString);
			} else if ("0".equals(answer.getText())) {
				return String.format("%s", answerString);
			}
			return answerString;
		} catch (PersistenceException e) {
			logger.error("Could not format html answer: " + answer, e);
		}
		return "";
	}

	/**
	 * Reads the user answers through the view controller when one is set, else through the course
	 * manager. If the fetch fails it returns an empty string.
	 */
	private String formatHTMLQuestionAnswerText(ILPQuestion question) {
		List<ILPAnswer> answers = null;
		try {
			if (this.exerciseDetailViewController != null) {
				answers = this.exerciseDetailViewController.fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
			} else {
				answers = ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
			}
		} catch (PersistenceException e) {
			logger.error("Could not get answers for question: " + question.getText());
		}
		if (answers != null) {
			// only the first non-null answer is considered
			for (ILPAnswer answer : answers) {
				if (answer != null) {
					// A flag of "1" underlines the whole question text, "0" returns it plain, and
					// any other value gives an empty string.
					String s = StringHelper.extractStringFrom_until(answer.getText(), "=");
					if (s.equals("1")) {
						return String.format("<u>%s</u>", question.getText());
					} else if (s.equals("0")) {
						return String.format("%s", question.getText());
					}
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * @brief Adds the number of correct answers to the answers html block.
	 * @param question Given question.
	 */
	private String formatNumberOfAnswersCorrectText(ILPQuestion question) {
		try {
			List<ILPAnswer> answers = question.getCorrectAnswers();
			if (CollectionUtils.isEmpty(answers)) return "";

			// Counts options whose flag is "1". For example, "1=A", "0=B" and "1=C" give 2 for the
			// localized label, and a count of zero yields an empty string. Any exception is logged
			// and also gives an empty string.
			int numberOfCorrectAnswers = 0;
			for (ILPAnswer answer : answers) {
				if (answer != null) {
					if (isCorrectAnswerChecked(answer)) {
						numberOfCorrectAnswers++;
					}
				}
			}
			if (numberOfCorrectAnswers > 0) {
				return "<span class='number-correct-answers'>"
				+ LocalizedString.getInstance().lookup("label.exercise.number.correctAnswers", Integer.valueOf(numberOfCorrectAnswers)) + "</span>";
			}
		} catch (Exception e) {
			logger.error("Could not calculate and show number of correct answers for question: " + question, e);
		}
		return "";
	}

	@Override
	protected String decodeAnswerText(String text) {
		return StringHelper.decodeFromPercentEscapeString(text);
	}

}
