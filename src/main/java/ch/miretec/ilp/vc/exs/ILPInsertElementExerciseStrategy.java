/*
 * Builds the web page for an insert-element exercise and checks the answers typed into it.
 * loadExercise_answerDisplayMode picks an answer for each question. It writes the question text, a
 * toolbar of insertion and alignment radio buttons in user mode, and a form holding an editable
 * div, then fills that question's placeholders. After the page is loaded, finalizeLoadExercise
 * calls the page's setupEditor script once per question reference.
 * updateAnswer_withAnswerText_rating stores edited text unless it is an untouched template, then
 * sets correctness through isAnswerCorrect and rates the answer. formatHTMLExercise_intoBuffer
 * renders a separate summary of question texts and user answers.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPInsertElementExerciseStrategy extends ILPAbstractExerciseStrategy
{
	private static ILogger logger = ILPLogManager.getLogger(ILPInsertElementExerciseStrategy.class);
	private static String htmlTemplateFilename = "exerciseInsertElementTemplate.html";
	
	private String element;
	private String punctutationElement;
	private ILPQuestion.ElementInsertionAlignment elementInsertionAlignment;
	private boolean deleteElement;
	
	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode exerciseAnswerDisplayMode)
	{
		StringBuffer	htmlBuffer = new StringBuffer(400);
		StringBuffer	questionsBuffer = new StringBuffer(400);
		
		if (!StringUtils.isBlank(exercise.getText()))
			htmlBuffer.append(String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", exercise.getText()));
	
		for (ILPQuestion question : exercise.getQuestions())
		{
			ILPAnswer		answer = null;

			// User mode shows the user's own answer and falls back to the template answer. Every
			// other mode shows the correct answer.
			if (exerciseAnswerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER)
			{
				try {
					answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
				} catch (PersistenceException e) {
					logger.error("Could not fetch answer from question: " + question);
					answer = null;
				}
				// In silent mode the user's answer is dropped, so the template answer is always
				// shown.
				if (isSilentModus()) 
					answer = null;
				
				// && binds tighter than ||, so the template is fetched when there is no answer, or
				// when the text is empty and there are no links. An answer with empty text and one
				// link is kept.
				if (answer == null || StringUtils.isEmpty(answer.getText()) && answer.getLinks().isEmpty())
				{
					try {
						answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, question);
					} catch (PersistenceException e) {
						logger.error("Could not fetch answer from question: " + question);
					}
				}
			}
			else
			{
				try {
					answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
				} catch (PersistenceException e) {
					logger.error("Could not fetch answer from question: " + question);
				}
			}
			
			if (question.getText() != null)
				questionsBuffer.append(String.format(Locale.ENGLISH, "<p class='questionText'>%s</p>", question.getText()));
			
			StringBuffer	questionToolBarBuffer = new StringBuffer();

			// "<br/>" stands in for missing text, so the div still gets content.
			String			answerString = answer != null && StringUtils.isNotEmpty(answer.getText()) ? answer.getText() : "<br/>";

			// Silent mode gets neither the toolbar nor the 30px spacer.
			if (!isSilentModus())
			{
				if (exerciseAnswerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER)
				{
					questionToolBarBuffer.append(String.format(Locale.ENGLISH, "<div class='toolbar selectUiToolbar ui-widget-header ui-corner-all' id='toolbar-%s'>", question.getNumber()));
					addToolbarWithInsertionElementsForQuestion_into(question, questionToolBarBuffer);
					questionToolBarBuffer.append("&nbsp;&nbsp;");
					addToolbarInsertionLocationForQuestionReference_into(question.getReference(), questionToolBarBuffer);
					questionToolBarBuffer.append("</div>");
				}
				else
				{
					questionToolBarBuffer.append("<div style='height: 30px;'></div>");
				}
			}
			
			// The "grammatic-zone ihave" classes are set on the content div only in user mode.
			String noHelp = (exerciseAnswerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) ? "grammatic-zone ihave" : "";
			
			// The appended form still holds the ${question.reference} and ${answer.text}
			// placeholders. contenteditable is true only when the question property
			// ContentEditable is true and the strategy is not in silent mode. The & here gives the
			// same result as && because both operands are booleans.
			fillAnswerBlock_answerHtml(questionsBuffer, questionToolBarBuffer.append(String.format(Locale.ENGLISH, "<form id='form-${question.reference}' class='exercise' method='post' action=''  >" +
	    			"<div id='content-${question.reference}' contenteditable='%s' class='%s textEntry'  >${answer.text}</div><br/></form>", 
	    			ConverterUtil.convertBooleanToString(question.propertyBoolean_defaultValue("ContentEditable", false) & !isSilentModus()), noHelp)).toString());

			// Placeholders are replaced across the whole accumulated buffer. Earlier questions
			// were already substituted, so only this question's placeholders remain.
			String answerHtml = questionsBuffer.toString();
			
			answerHtml = answerHtml.replace("${question.reference}", question.getReference());
			// The answer text is substituted after the reference, so a "${question.reference}"
			// inside the answer text stays literal.
			answerHtml = answerHtml.replace("${answer.text}", answerString);
			
			// The buffer is replaced by the substituted HTML so that the next question appends to
			// finished markup.
			questionsBuffer.setLength(0);
			questionsBuffer.append(answerHtml);
		} 
		
		// All question blocks go after the exercise text, and the combined HTML is handed to the
		// template loader.
		fillAnswerBlock_answerHtml(htmlBuffer, questionsBuffer.toString());
		fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, htmlTemplateFilename, htmlBuffer, exerciseAnswerDisplayMode);
	}

	/**
	 * Punctuations win over InsertionElements. Each character of the normalized punctuation string
	 * becomes its own button. Otherwise the insertion string is split on "|", so "a|bc" gives the
	 * buttons "a" and "bc". If both are empty, an error is logged and only the erase button is
	 * written.
	 */
	private void addToolbarWithInsertionElementsForQuestion_into(ILPQuestion question, StringBuffer buffer)
	{
		String	punctuations = question.propertyString_defaultValue("Punctuations", "");
		String	insertionElements = question.propertyString_defaultValue("InsertionElements", "");
		String	normalizedPunctuations = StringHelper.normalizeBracketString(punctuations);
		String	normalizedInsertions = StringHelper.normalizeBracketString(insertionElements);
		List	<String>	elements = new ArrayList<String>();
		
		if (normalizedPunctuations.length() > 0)
		{
			for (int i = 0; i < normalizedPunctuations.length(); i++)
			{
				char	c = normalizedPunctuations.charAt(i);

				elements.add(String.format("%c", c));
			}
		}
		else if (normalizedInsertions.length() > 0)
		{
			String[]	stringArray = normalizedInsertions.split("\\|");
			
			// Arrays.asList gives a fixed-size list. The list is only read after this point.
			elements = Arrays.asList(stringArray);
		}
		else
			logger.error("No insertionElement defined to add for InsertionElementExerciseStrategy");
		
		buffer.append(String.format(Locale.ENGLISH, "<span id='insertion-%s'>", question.getReference()));

		int	index = 0;
		for (index = 0; index < elements.size(); index++)
		{
			String	element = elements.get(index);
			
			// Each element is escaped for JavaScript and then for HTML, because it sits in a
			// single-quoted script string inside a double-quoted attribute. The label shows the
			// element unescaped. Button ids are insert-<question number>-<index>.
			buffer.append(String.format(Locale.ENGLISH, "<input type='radio' id='insert-%d-%d' name='insert' %s onclick=\"javascript:ILP_SetElementSign('%s') \">" +
					"<label for='insert-%d-%d'>%s</label>", question.getNumber(), index, "", StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(element)),
					question.getNumber(), index, element));
		}

		// The erase button shares the name 'insert' with the element buttons, so choosing it
		// clears the element choice, and it calls ILP_SetElementSignDelete.
		buffer.append(String.format(Locale.ENGLISH, "<input type='radio' id='erase-%d' name='insert' onclick=\"javascript:ILP_SetElementSignDelete() \">" +
				"<label for='erase-%d' class='button-icon'><img src='http://bundle/exercises/images/erase@2x.png'/></label>", question.getNumber(), question.getNumber()));

		buffer.append( "</span>");
	}
	
	/**
	 * Writes four radio buttons that share the name 'aligmnent'. The left, right, center-pad and
	 * click buttons pass 1, 2, 4 and 5 to ILP_SetElementSignAlignment.
	 */
	private void addToolbarInsertionLocationForQuestionReference_into(String reference, StringBuffer buffer)
	{
		buffer.append(String.format(Locale.ENGLISH, "<span id='alignment-%s'>", reference));

		buffer.append(String.format(Locale.ENGLISH, "<input type='radio' id='alignment-left-%s' name='aligmnent' onclick=\"javascript: ILP_SetElementSignAlignment (1) \">" +
				"<label for='alignment-left-%s' class='button-icon'><img src='http://bundle/exercises/images/align-left@2x.png'/></label>", reference, reference));

		buffer.append(String.format(Locale.ENGLISH, "<input type='radio' id='alignment-right-%s' name='aligmnent' onclick=\"javascript: ILP_SetElementSignAlignment (2) \">" +
				"<label for='alignment-right-%s' class='button-icon'><img src='http://bundle/exercises/images/align-right@2x.png'/></label>", reference, reference));

		buffer.append(String.format(Locale.ENGLISH, "<input type='radio' id='alignment-center-pad-%s' name='aligmnent' onclick=\"javascript: ILP_SetElementSignAlignment (4) \">" +
				"<label for='alignment-center-pad-%s' class='button-icon'><img src='http://bundle/exercises/images/align-center@2x.png'/></label>", reference, reference));

		buffer.append(String.format(Locale.ENGLISH, "<input type='radio' id='alignment-click-%s' name='aligmnent' onclick=\"javascript: ILP_SetElementSignAlignment (5) \">" +
				"<label for='alignment-click-%s' class='button-icon'><img src='http://bundle/exercises/images/align-block@2x.png'/></label>", reference, reference));
		
		buffer.append("</span>");
	}

	/**
	 * Runs setupEditor with each question's reference, the same reference used in the
	 * form-<reference> and content-<reference> ids written during load.
	 */
	@Override
	public void finalizeLoadExercise(ILPExercise exercise)
	{
		for (ILPQuestion question : exercise.getQuestions())
		{
			String	editScript;

			editScript = String.format("setupEditor ('%s') ;", question.getReference());
			webView.execute(editScript);
		}
	}

	@Override
	public boolean updateAnswer_withAnswerText_rating(ILPAnswer answer, String answerText, ILPExerciseAnswerRating rating)
	{
		// Empty text leaves the stored text untouched, but correctness and rating are still
		// recomputed below.
		int		newLength = answerText.length();
		boolean	changedAnswer = false;
		
		if (newLength > 0)
		{
			String	oldText = answer.getText();
			
			if (!answerText.equals(oldText))
			{
				// Only an answer that has no stored text yet is compared with the template answer.
				if (oldText == null)
				{
					try {
						ILPAnswer templateAnswer = fetchAnswerWithType_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion().getReference(), answer.getQuestion().getExercise());
						
						// an unchanged template answer is not stored and not rated
						if (templateAnswer != null && answerText.equals(templateAnswer.getText()))
							return false;
							
					} catch (Exception e) {
						// A failed template lookup is logged and the text is saved anyway.
						logger.error(String.format(Locale.ENGLISH, "Could not get templateAnswer for answer: %s", e));
					}
				}
				answer.setText(answerText);
				changedAnswer = true;
			}
		}	
		
		answer.setCorrect(isAnswerCorrect(answer));
		rateAnswer(answer, rating);
		
		// True only when new non-empty text differs from the stored text and was saved.
		return changedAnswer;
	}
	
	/**
	 * Compares the answer with the correct answer that has the same number. Both texts are trimmed
	 * and converted from HTML to plain text before an exact equals. The result is null rather than
	 * false when no solution exists or the fetch fails.
	 */
	@Override
	public Boolean isAnswerCorrect(ILPAnswer answer)
	{
		ILPCourseManager	courseManager = ILPCourseManager.instance();
		ILPQuestion			question = answer.getQuestion();
		ILPAnswer			solutionAnswer;
		Integer				answerNumber = answer.getNumber();

		try {
			solutionAnswer = courseManager.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, answerNumber, question);
		} catch (PersistenceException e) {
			logger.error("Could not fetch solution answer from question: " + question);
			solutionAnswer = null;
		}
		
		Boolean	isCorrect;
		
		if (solutionAnswer != null)
		{
			String	answerText = StringHelper.trim(answer.getText());
			String	solutionText = StringHelper.trim(solutionAnswer.getText());

			isCorrect = HTMLUtils.stringByConvertingHTMLToPlainText(answerText).equals(HTMLUtils.stringByConvertingHTMLToPlainText(solutionText));
		}
		else
			isCorrect = null;

		return isCorrect ;
	}
	
	/**
	 * Appends a summary: a heading built from the exercise id and title, then per question the
	 * text, the user answers and a rule line.
	 */
	public void formatHTMLExercise_intoBuffer(ILPExercise exercise, StringBuffer buffer)
	{
		buffer.append(String.format(Locale.ENGLISH, "<div><br/><h3>%s %s</h3>", exercise.getExerciseId(), exercise.getTitle()));

		for (ILPQuestion question : exercise.getQuestions())
		{
			String	questionText = question.getText();
			List		<ILPAnswer>	answers;
			
			if (questionText != null && questionText.length() > 0)
			{
				// Image patterns and the ${answerBlock} placeholder are removed. The text is
				// written only if something remains as plain text, so a question made only of
				// images adds no text block.
				String tmp = StringHelper.removeSimilarPattern_fromString("img", questionText);

				tmp = tmp.replace("${answerBlock}", "");
				if (HTMLUtils.prettyPrintHTMLToPlainText(tmp).length() > 0)
					buffer.append(String.format(Locale.ENGLISH, "<div class='questionText'>%s</div><br/>", tmp));
			}

			try {
				answers = ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
			} catch (PersistenceException e) {
				logger.error("Could not fetch answer from question: " + question);
				// A failed fetch leaves the answer block as an empty div.
				answers = null;
			}

			StringBuffer answerBlockBuffer = new StringBuffer();
			
			answerBlockBuffer.append("<div class='answerBlock'>");
			if (answers != null)
				for (ILPAnswer userAnswer : answers)
					try {
						// Each user answer is rendered by formatHTMLAnswer in its own paragraph.
						// An answer that fails to format is logged and skipped.
						answerBlockBuffer.append(String.format(Locale.ENGLISH, "<p>%s</p>", formatHTMLAnswer(userAnswer)));
					} catch (PersistenceException e) {
						logger.error("Could not format answer: " + userAnswer);
					}
			answerBlockBuffer.append("</div>");

			buffer.append(String.format(Locale.ENGLISH, "%s<hr/>", answerBlockBuffer));
		} 

		buffer.append("</div>");
	}
}
