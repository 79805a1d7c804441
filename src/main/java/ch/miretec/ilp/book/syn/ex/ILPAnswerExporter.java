/*
 * Exports the user answers of one issue's exercises, plus the exercises' local store items, into a
 * file through the inherited issue export. The public entry fetches the issue's exercises for a
 * group, sorted by "order". It collects every question's user answers and turns them into an
 * "answers" element with one child per answer that converts without error. It then builds an
 * "exercisesLocalStoreItems" element, writes both, logs a count and stamps the issue's sync date.
 * numExports is instance state: answersElementForAnswers_forGroup_withTransaction resets and fills
 * it, and the log line reads it afterwards, so concurrent calls on one instance overwrite each
 * other's count.
 */
package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.sh.ILPSharingFileWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Utility class to export student answers on exercises to XML file.
 * 
 */
public class ILPAnswerExporter extends ILPAbstractModelExporter {

	private static ILogger logger = ILPLogManager
			.getLogger(ILPAnswerExporter.class);

	/**
	 * Number of answer elements added by the most recent
	 * answersElementForAnswers_forGroup_withTransaction call; it is reset to 0 at the start of
	 * each such call and is only read for logging.
	 */
	private int numExports;

	// export
	// ----------------------------------------------------------------------

	/**
	 * Exports the user answers of an issue as XML elements, together with the local store items of the exercises,
	 * depending on exercise group and contentType.
	 * 
	 * @param changedCount
	 *        Number of changed entities, used for logging
	 */
	public void exportAnswersOfIssue_exerciseGroup_contentType_intoFilePath(ILPIssueDef issueDef, ILPExercise.ExerciseGroup exerciseGroup, String contentType, String intoFilePath, long changedCount)
	{
		// A null issue ends the export silently: no file is written and the sync date stays
		// unchanged.
		if (issueDef == null)
			return;

		// select data of issue into a fetchedResultsController
		ILPCourseManager coreDataManager = ILPCourseManager.instance();
		List<ILPExercise> exercises = null;
		try {
			// The level filter is passed as null and the sort field is fixed to "order", so
			// exercises, and therefore their answers, come out in exercise order.
			exercises = coreDataManager
					.prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(
							issueDef, exerciseGroup, null,
							"order");
			// An issue without exercises in this group produces no file and keeps its old sync
			// date.
			if (exercises.isEmpty()) {
				return;
			}
		} catch (PersistenceException e) {
			// On a persistence failure the error is logged with issue id and group, a synchronize
			// warning is shown to the user, and the method returns before any export or sync-date
			// update.
			logger.error("Could not select answers of issue: "
					+ issueDef.getIssueId()
					+ " for exporting with exerciseGroup: "
					+ exerciseGroup, e);
			ILPBaseRegistry.instance().getViewHelper()
					.displayWarningCode("message.synchronize.error");
			return;
		}

		// collect the user answers of all questions
		List<ILPAnswer> answers = new ArrayList<ILPAnswer>();
		// Answers are gathered exercise by exercise and question by question, so their order in
		// the XML follows the fetched exercise order, then each exercise's question order.
		for (ILPExercise exercise : exercises)
		{
			for (ILPQuestion question : exercise.getQuestions())
			{
				answers.addAll(question.getUserAnswers());
			}
		}
		// With null group and null transaction, no sharingId attribute is added and no link
		// rewriting happens; this call also sets numExports.
		GDataXMLElement answersElement = answersElementForAnswers_forGroup_withTransaction(answers, null, null);
		GDataXMLElement localStoreItemsElement = createExerciseLocalStoreItems(answersElement, exercises);
		List<GDataXMLElement> allElements = new ArrayList<GDataXMLElement>();
		allElements.add(answersElement);
		allElements.add(localStoreItemsElement);
		// Both elements are handed over as a list, answers first, then local store items.
		exportIssue_element_contentType_filePath(issueDef, allElements, contentType, intoFilePath);
		// numExports counts only answers that converted. For example, with 10 collected answers of
		// which one throws during conversion, the message reads "Exported 9 (...)", while
		// changedCount is whatever the caller passed.
		logger.info(String.format(Locale.ENGLISH, "Exported %d (%d changed) answers %s of issue: %s", numExports, changedCount, contentType, issueDef.getIssueId()));

		// The sync date is set to the current time only after the export call has returned; every
		// early return above skips this step.
		storeIssue_updateSyncDate(issueDef, new DateTime());
	}

	/**
	 * Create localStoreItems element for exercises.
	 */
	private GDataXMLElement createExerciseLocalStoreItems(GDataXMLElement answersElement, List<ILPExercise> exercises)
	{
		// The wrapper is returned even when no exercise has store items, giving an empty element.
		GDataXMLElement localStoreItemsElement = GDataXMLNode.elementWithName("exercisesLocalStoreItems");
		for (ILPExercise exercise : exercises)
		{
			// Exercises without local store items are left out entirely rather than written as
			// empty entries.
			if (!exercise.getLocalStoreItems().isEmpty()){
				GDataXMLElement exerciseElement = new GDataXMLElement("exercise");
				exerciseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseId", exercise.getExerciseId()));
				exerciseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseReference", exercise.getReference()));
				exerciseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseGroup", ConverterUtil.convertNumberToString_defaultValue(exercise
						.getGroup(), "")));
				exerciseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseType", ConverterUtil.convertNumberToString_defaultValue(exercise
						.getType(), "")));

				// Each exercise gets one "localStoreItems" child holding one "localStoreItem" per
				// item, each with segment, key and value attributes.
				GDataXMLElement storeItemsElement = new GDataXMLElement("localStoreItems");
				for (ILPLocalStoreItem localStoreItem : exercise.getLocalStoreItems()) {
					GDataXMLElement storeElement = new GDataXMLElement("localStoreItem");
					storeElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("segment", localStoreItem.getSegment()));
					storeElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("key", localStoreItem.getKey()));
					storeElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("value", localStoreItem.getValue()));

					storeItemsElement.addChild(storeElement);
				}
				exerciseElement.addChild(storeItemsElement);
				localStoreItemsElement.addChild(exerciseElement);
			}
		}
		return localStoreItemsElement;
	}

	/**
	 * Create an 'answers' element with all dependents.
	 * If a transaction is given, the sharing id and the links of the given group/transaction are applied.
	 */
	public GDataXMLElement answersElementForAnswers_forGroup_withTransaction(
			List<ILPAnswer> answers,
			ILPGroup group,
			ILPSharingTransaction sharingTransaction) {
		// The timestamp is the time this element is built, not any answer's last update.
		GDataXMLElement answersElement = GDataXMLNode
				.elementWithName("answers");
		answersElement.addAttribute(GDataXMLNode
				.attributeWithName_stringValue("timestamp",
						ConverterUtil.formatISOTimestamp(new Date())));
		// Resetting here makes the count reflect only the answers of this call.
		numExports = 0;
		for (ILPAnswer answer : answers)
		{
			GDataXMLElement answerElement = answerElementForAnswer_forGroup_withTransaction(answer, group, sharingTransaction);
			// A null element means the conversion failed and was already logged; such answers are
			// skipped and not counted.
			if (answerElement != null)
			{
				answersElement.addChild(answerElement);
				numExports = numExports + 1;
			}
		}
		return answersElement;
	}

	/**
	 * Creates an XML element for a given exercise question answer.
	 */
	protected GDataXMLElement answerElementForAnswer_forGroup_withTransaction(ILPAnswer answer, ILPGroup group, ILPSharingTransaction transaction) {
		// A null question would make the next line throw outside the try block, so that failure is
		// not caught here and reaches the caller.
		ILPQuestion question = answer.getQuestion();
		ILPExercise exercise = question.getExercise();

		GDataXMLElement answerElement = GDataXMLNode
				.elementWithName("answer");
		// Any exception while building attributes abandons this answer: it is logged below and
		// null is returned instead of a partial element.
		try
		{
			// Exercise-level state (ids, group, type, processing flag, rating, bookmark colour,
			// dates) is repeated on every answer element, so each answer carries its exercise
			// context.
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseId", exercise.getExerciseId()));
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseReference", exercise.getReference()));
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseGroup", ConverterUtil.convertNumberToString_defaultValue(exercise.getGroup(), "")));
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseType", ConverterUtil.convertNumberToString_defaultValue(exercise.getType(), "")));
			// Optional values are written only when non-null, so a missing attribute in the XML
			// stands for a null value.
			if (exercise.getSubGroup() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseSubGroup", ConverterUtil.convertNumberToString_defaultValue(exercise.getSubGroup().getCode(), "")));
			}
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseProcessed", ConverterUtil.convertBooleanToString(exercise.isProcessed())));
			if (exercise.getRating() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseRating", ConverterUtil.convertNumberToString_defaultValue(exercise.getRating(), "")));
			}
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("bookmarkColorIndex", ConverterUtil.convertNumberToString_defaultValue(exercise.getBookmarkColorIndex(), "")));
			if (exercise.getProcessedDate() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseProcessedDate", ConverterUtil.formatISOTimestamp(exercise.getProcessedDate())));
			}
			if (exercise.getDueDate() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseDueDate", ConverterUtil.formatISOTimestamp(exercise.getDueDate())));
			}
			if (exercise.getLastAccess() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseLastAccess", ConverterUtil.formatISOTimestamp(exercise.getLastAccess())));
			}

			// Question attributes follow the exercise attributes, then the answer's own
			// attributes, all flattened onto the one element.
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("questionReference", question.getReference()));
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("questionAnswered", ConverterUtil.convertBooleanToString(question.isAnswered())));
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("questionNumber", ConverterUtil.convertNumberToString_defaultValue(question.getNumber(), "")));

			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("reference", answer.getReference()));
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("correct", ConverterUtil.convertBooleanToString(answer.isCorrect())));
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("answerType", ConverterUtil.convertNumberToString_defaultValue(answer.getType(), "")));
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("number", ConverterUtil.convertNumberToString_defaultValue(answer.getNumber(), "")));
			if (answer.getEasyness() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("easyness", ConverterUtil.convertNumberToString_defaultValue(answer.getEasyness(), "")));
			}
			if (answer.getScore() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("score", ConverterUtil.convertNumberToString_defaultValue(answer.getScore(), "")));
			}
			if (answer.getAnswerTimeSecs() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("answerTimeSecs", ConverterUtil.convertNumberToString_defaultValue(answer.getAnswerTimeSecs(), "")));
			}
			if (answer.getRepetitionInDays() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("repetitionInDays", ConverterUtil.convertNumberToString_defaultValue(answer.getRepetitionInDays(), "")));
			}
			if (answer.getAnswerDeleted() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("deleted", ConverterUtil.convertBooleanToString(answer.getAnswerDeleted())));
			}
			answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("lastUpdate", ConverterUtil.formatISOTimestamp(answer.getLastUpdate())));
			if (answer.getText() != null) {
				// Only the answer text is filtered. \p{Cntrl} matches ASCII control characters, so
				// a text "a\tb" is written as "ab"; feedbackText below is written unchanged.
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("text", answer.getText().replaceAll("\\p{Cntrl}", "")));
			}
			if (answer.getFeedbackText() != null) {
				answerElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("feedbackText", answer.getFeedbackText()));
			}

			// Each link becomes a child element; a failure on one link is logged and only that
			// link is dropped, while the answer itself is still exported.
			for (ILPLink link : answer.getLinks())
			{
				try
				{
					GDataXMLElement linkElement = GDataXMLNode.elementWithName("link");
					if (link.getName() != null)
						linkElement.addAttribute(GDataXMLNode
								.attributeWithName_stringValue("name", link.getName()));
					if (link.getUrl() != null)
						linkElement.addAttribute(GDataXMLNode
								.attributeWithName_stringValue("url", link.getUrl()));
					linkElement.addAttribute(GDataXMLNode
							.attributeWithName_stringValue("type", ConverterUtil.convertNumberToString_defaultValue(link.getTypeCode(), "")));
					linkElement.addAttribute(GDataXMLNode
							.attributeWithName_stringValue("creationDate", ConverterUtil.formatISOTimestamp(link.getCreationDate())));

					answerElement.addChild(linkElement);
				} catch (Exception e)
				{
					logger.warn("Clould not export link for answer" + answer.getText());
				}
			}
			// Only when a transaction is given are the sharing id and link rewriting applied; the
			// group is passed through as given and may be null.
			if (transaction != null)
			{
				// When the answer has no sharing in this transaction, a warning is logged but the
				// element is still returned without a sharingId.
				ILPSharing answerSharing = answer.sharingInTransaction(transaction);
				if (answerSharing != null) {
					answerElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("sharingId", answerSharing.getSharingID()));
				} else {
					logger.warn("Could not find any sharings for answer "
							+ answer);
				}
				// modify links in the element according to the sharings of the given group and transaction
				ILPSharingFileWriter.modifyLinksInElement_forGroup_inTransaction(answerElement, group, transaction);
			}
			return answerElement;
		} catch (Exception e)
		{
			// The answer is logged through its string form together with the exception, and the
			// method falls through to return null.
			logger.warn("Could not export answer: " + answer, e);
		}
		return null;
	}
}
