/*
 * Builds the page for an introduction exercise. The exercise text, if any, comes first, followed
 * by each question's text in its own div. No answers are fetched and no form is written, and the
 * result is loaded into the introduction template.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ILPIntroductionExerciseStrategy extends ILPAbstractExerciseStrategy
{
	private static final String	htmlTemplateFilename = "exerciseIntroductionTemplate.html";
	private static 	ILogger logger = ILPLogManager.getLogger(ILPEssayExerciseStrategy.class);
	
	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode mode) throws PersistenceException
	{
		StringBuffer	htmlBuffer = new StringBuffer(400);
		StringBuffer	questionsBuffer = new StringBuffer(400);
		String			text;
		List<ILPQuestion>	questions;
		
		text = exercise.getText();
		if (text != null && text.length() > 0)
			htmlBuffer.append(String.format(Locale.ENGLISH, "<br/><div class='frage exerciseText'>%s</div>", text));
	
		// The loop walks a copy of the exercise's question list.
		questions = new ArrayList<ILPQuestion>(exercise.getQuestions());
		for (ILPQuestion question : questions)
		{
			if (question.getText() != null)
				questionsBuffer.append(String.format(Locale.ENGLISH, "<div class='questionText'>%s</div>", question.getText()));

			// ${question.reference} is replaced across the whole buffer after each question is
			// added. Earlier questions are already substituted, so each text gets its own
			// reference.
			String	answerHtml = questionsBuffer.toString();
			
			answerHtml = answerHtml.replace("${question.reference}", question.getReference());
			
			questionsBuffer.setLength(0);
			questionsBuffer.append(answerHtml);
		} 
		
		htmlBuffer.append(questionsBuffer);
		fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, htmlTemplateFilename, htmlBuffer, mode);
	}
}
