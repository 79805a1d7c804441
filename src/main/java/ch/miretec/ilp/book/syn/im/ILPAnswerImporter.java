/*
 * Imports a learner's answers and per-exercise local store items for one issue from an encrypted
 * XML document into the local database, mapping them onto the issue and exercises of a target
 * course. The entry method loads the document and checks its header, then walks the answer
 * elements and exercise elements inside one database transaction, handing each to its own create
 * method. Those methods find the source exercise from the element's attributes, map it to a target
 * exercise through the migration manager, and create or update the matching rows. The target
 * course set at the start is shared state read by every per-element method, and the issue's sync
 * date is stored only after the transaction succeeds.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ILPAnswerImporter extends ILPAbstractModelImporter {
	private static ILogger logger = ILPLogManager.getLogger(ILPAnswerImporter.class);
	
	/**
	 * Returns without importing when the document cannot be loaded or its header does not parse.
	 * Otherwise it imports only when processFile is true or the issue is judged to need a sync.
	 * The target course is set first because the target issue lookup and every per-element call
	 * read it. A failure in a single element is logged and skipped, while any other failure rolls
	 * back the transaction and is rethrown as DataException.
	 */
	public void importAnswersOfIssue_exerciseGroup_fromFilePath_updateSyncDate_targetCourse_processFile(final ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup, String filePath, boolean updateSyncDate, final ILPCourseDef targetCourse, final boolean processFile) throws DataException {
		setTargetCourse(targetCourse);
		final GDataXMLDocument doc = this.loadDocumentFromPath(filePath, ILPBookSettingsHelper.instance().cloudDESEncrypter());
		if (doc == null) {
			return;
		}
		if (this.parseHeaderFromDocument(doc) == false) {
			return;
		}
		if (processFile || this.isSyncRequiredForIssue(issue)) {
			logger.info(String.format(Locale.ENGLISH, "Importing %s for issue: %s", contentType, issue.getIssueId()));
			ILPCourseProduct targetCourseProduct = this.getTargetCourse() == null ? null : this.getTargetCourse().getCourseProduct();
			// Answers of the source issue are written to the issue that the migration manager
			// picks for the target course's product; with no target course the product passed is
			// null.
			final ILPIssueDef targetIssue = ILPMigrationManager.instance().determineIssueForImportIntoCourse(targetCourseProduct, issue);
			try {
				// Locking on the shared connection source keeps other code that locks the same
				// object from using it while this transaction runs.
				synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
					TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
						public Void call() throws Exception {
							try {
								List<GDataXMLElement> answerElements = fetchAnswersFromElement_forIssue(doc.getRootElement(), issue);
								if (answerElements != null) {
									int count = 0;
									Iterator<GDataXMLElement> iterator = answerElements.iterator();
									while (iterator.hasNext()) {
										GDataXMLElement answerElement = iterator.next();
										// Each answer is guarded on its own, so one bad element is
										// logged and skipped without aborting the transaction.
										// Only non-null results are counted, so skipped orphans do
										// not raise the count.
										try {
											ILPAnswer answer = createAndStoreAnswerFromAnswerElement(answerElement, issue, targetIssue);
											if (answer != null) {
												count++;
											}
										}
										catch (Exception exc) {
											logger.error("Could not import answerElement: " + answerElement, exc);
										}
									}
									logger.info(String.format(Locale.ENGLISH, "Imported %d answers of issue: %s / %s into %s / %s", count, issue.getIssueId(), issue.getReference(), targetIssue.getIssueId(), targetIssue.getReference()));
								}
								// Local store items are imported after the answers, from the
								// exercise children of the exercisesLocalStoreItems group, and
								// each element is guarded on its own here as well.
								List<GDataXMLElement> exerciseElements = fetchGroup_childElements_fromElement_forIssue("exercisesLocalStoreItems", "exercise", doc.getRootElement(), issue);
								if (exerciseElements != null && exerciseElements.size() > 0) {
									for (GDataXMLElement exerciseElement : exerciseElements) {
										try {
											createLocalStoreItemFromExerciseElement(exerciseElement, issue, targetIssue);
										}
										catch (Exception exc) {
											logger.error("Could not create localStoreItem from exerciseElement: " + exerciseElement, exc);
										}
									}
								}
							}
							catch (Exception exc) {
								// Rethrowing makes callInTransaction roll back every row written
								// above, so a failure at this level leaves no partial import.
								logger.error("Could not import answers of issue: " + issue, exc);
								throw new DataException("Error parsing answers", exc);
							}
							return null;
						}	
					});
				}
			}
			catch (Exception exc) {
				String message = ExceptionFormatter.formatMultiLine("Could not parse answers of issue " + issue.getIssueId() + ": " + exc.getMessage(), exc);
				logger.error(message, exc);
				throw new DataException("Error parsing answers", exc);
			}
			// Reached only when the transaction committed; the sync date is recorded on the target
			// issue, not on the source issue.
			this.storeIssue_updateSyncDate(targetIssue, updateSyncDate);
		}
	}

	/**
	 * Resolves the exercise and question for one answer element and finds or creates the answer by
	 * type, number and question. It copies the element's attributes onto the answer, its exercise
	 * and its question only when the element's lastUpdate requires a sync. Returns null, writing
	 * nothing, when no target exercise or question can be found.
	 */
	public ILPAnswer createAndStoreAnswerFromAnswerElement(GDataXMLElement answerElement, ILPIssueDef issue, ILPIssueDef targetIssue) throws PersistenceException, SQLException, IOException {
		ILPExercise exercise = this.determineExerciseUsingElement(answerElement, issue, targetIssue);
		ILPCourseProduct targetCourseProduct = this.getTargetCourse() == null ? null : this.getTargetCourse().getCourseProduct();
		ILPExercise targetExercise = ILPMigrationManager.instance().determineExerciseForImportIntoCourse(targetCourseProduct, exercise);
		if (targetExercise == null) {
			logger.warn("Could not find a mapping for exercise: " + exercise);
			return null;
		}
		ILPQuestion question = this.fetchQuestionUsingAnswerElement_exercise(answerElement, targetExercise);
		if (question == null) {
			// Migrated exercise: look up the question in the source exercise and map it by number
			if (exercise.equals(targetExercise) == false) {
				ILPQuestion oldQuestion = this.fetchQuestionUsingAnswerElement_exercise(answerElement, exercise);
				if (oldQuestion != null) {
					// Example: the element's questionReference is unknown in the target exercise,
					// but in the source exercise it names question 3, so question 3 of the target
					// exercise is used.
					question = ILPCourseManager.instance().fetchQuestionWithNumber_exercise(oldQuestion.getNumber(), targetExercise);
				}
			}
			if (question == null) {
				logger.warn("Skipping orphaned answerElement: " + answerElement);
				return null;
			}
		}
		// A missing answerType attribute means a user answer and a missing number means 0, so an
		// element with neither matches the user answer numbered 0 of the question.
		ILPAnswer.AnswerType answerType = ILPAnswer.AnswerType.get(answerElement.attributeIntForName_defaultValue("answerType", ILPAnswer.AnswerType.ANSWER_TYPE_USER.getCode()));
		Integer answerNumber = answerElement.attributeIntegerNumberForName_defaultValue("number", 0);
		ILPAnswer answer = ILPCourseManager.instance().fetchAnswerWithType_number_question(answerType, answerNumber, question);
		// A new answer is created at once so that it has a stored row that its links and the later
		// update can refer to.
		if (answer == null) {
			answer = new ILPAnswer();
			answer.setQuestion(question);
			answer.setAnswerType(answerType);
			answer.setNumber(answerNumber);
			ILPPersistenceManager.instance().getAnswerDao().create(answer);
		}
		Date lastUpdate = answerElement.attributeDateForName_defaultValue("lastUpdate", null);
		// Exercise and question fields are also overwritten from this answer element. When several
		// answers belong to one exercise, the last synced element decides the exercise's processed
		// flag, rating, dates and bookmark.
		if (this.isSyncRequiredForAnswer(answer, lastUpdate)) {
			answer.setReference(answerElement.attributeForName_defaultValue("reference", null));
			answer.setCorrect(answerElement.attributeBooleanNumberForName_defaultValue("correct", null));
			answer.setText(answerElement.attributeForName_defaultValue("text", null));
			answer.setFeedbackText(answerElement.attributeForName_defaultValue("feedbackText", null));
			answer.setLastUpdate(lastUpdate);
			answer.setScore(answerElement.attributeFloatNumberForName_defaultValue("score", null));
			answer.setEasyness(answerElement.attributeFloatNumberForName_defaultValue("easyness", null));
			answer.setAnswerTimeSecs(answerElement.attributeFloatNumberForName_defaultValue("answerTimeSecs", null));
			answer.setRepetitionInDays(answerElement.attributeFloatNumberForName_defaultValue("repetitionInDays", null));
			answer.setAnswerDeleted(answerElement.attributeBooleanNumberForName_defaultValue("deleted", null));
			targetExercise.setProcessed(answerElement.attributeBooleanNumberForName_defaultValue("exerciseProcessed", null));
			targetExercise.setRating(answerElement.attributeFloatNumberForName_defaultValue("exerciseRating", null));
			targetExercise.setSubGroupCode(answerElement.attributeIntegerNumberForName_defaultValue("exerciseSubGroup", 0));
			targetExercise.setProcessedDate(answerElement.attributeDateForName_defaultValue("exerciseProcessedDate", null));
			targetExercise.setDueDate(answerElement.attributeDateForName_defaultValue("exerciseDueDate", null));
			targetExercise.setLastAccess(answerElement.attributeDateForName_defaultValue("exerciseLastAccess", null));
			targetExercise.setBookmarkColorIndex(answerElement.attributeIntegerNumberForName_defaultValue("bookmarkColorIndex", null));
			question.setAnswered(answerElement.attributeBooleanNumberForName_defaultValue("questionAnswered", null));
			List<GDataXMLElement> linkNodes = this.fetchLinksFromAnswerElement(answerElement);
			// All stored links of the answer are removed before the element's links are created,
			// so the result mirrors the element's link list instead of adding to it. The closeable
			// iterator is closed in finally to release the underlying query results.
			if (answer.getLinks() != null) {
				CloseableIterator<ILPLink> iter = answer.getLinks().closeableIterator();
				try {
					while (iter.hasNext()) {
						answer.removeLinksObject(iter.next());
						ILPPersistenceManager.instance().getAnswerDao().update(answer);
					}
				}
				finally {
					iter.close();
				}
			}
			// Missing link attributes fall back to an empty name and url and to the local image
			// type.
			for (GDataXMLElement element : linkNodes) {
				ILPLink link = new ILPLink();
				link.setName(element.attributeForName_defaultValue("name", ""));
				link.setLinkType(ILPLink.LinkType.get(element.attributeIntForName_defaultValue("type", ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL.getCode())));
				link.setUrl(element.attributeForName_defaultValue("url", ""));
				link.setCreationDate(element.attributeDateForName_defaultValue("creationDate", null));
				link.setAnswer(answer);
				ILPPersistenceManager.instance().getLinkDao().create(link);
			}
		}
		// These updates run whether or not a sync was required, so a freshly created answer is
		// written back even when its fields were left unchanged.
		ILPPersistenceManager.instance().getAnswerDao().update(answer);
		ILPPersistenceManager.instance().getExerciseDao().update(targetExercise);
		ILPPersistenceManager.instance().getQuestionDao().update(question);
		logger.debug(String.format(Locale.ENGLISH, "Updated answer %d for exercise: %s", answerNumber, targetExercise.getExerciseId()));
		// The in-memory collections are cleared only after all three updates have been issued.
		question.setAnswers(null);
		targetExercise.setQuestions(null);
		return answer;
	}
	
	/**
	 * Writes each localStoreItem child of the exercise element as a segment, key and value row on
	 * the mapped target exercise. The row is updated when it already exists and created otherwise,
	 * and missing attributes become empty strings. Returns without writing when the exercise has
	 * no mapping.
	 */
	public void createLocalStoreItemFromExerciseElement(GDataXMLElement exerciseElement, ILPIssueDef issue, ILPIssueDef targetIssue) throws PersistenceException, SQLException, IOException {
		ILPExercise exercise = this.determineExerciseUsingElement(exerciseElement, issue, targetIssue);
		ILPCourseProduct targetCourseProduct = this.getTargetCourse() == null ? null : this.getTargetCourse().getCourseProduct();
		ILPExercise targetExercise = ILPMigrationManager.instance().determineExerciseForImportIntoCourse(targetCourseProduct, exercise);
		if (targetExercise == null) {
			logger.warn("Could not find a mapping for exercise: " + exercise);
			return;
		}
		List<GDataXMLElement> itemElements = exerciseElement.nodesForXPath("localStoreItems/localStoreItem");
		if (itemElements.size() > 0) {
			for (GDataXMLElement itemElement : itemElements) {
				String segment = itemElement.attributeForName_defaultValue("segment", "");
				String key = itemElement.attributeForName_defaultValue("key", "");
				String value = itemElement.attributeForName_defaultValue("value", "");
				ILPLocalStoreItem item = ILPCourseManager.instance().fetchOrCreateLocalStoreItem(targetExercise, segment, key);
				item.setValue(value);
				if (item.isInDatabase()) {
					ILPPersistenceManager.instance().getLocalStoreItemDao().update(item);
				}
				else {
					ILPPersistenceManager.instance().getLocalStoreItemDao().create(item);
				}
			}
		}
	}
	
	/**
	 * Looks up the exercise the element refers to within the source issue and logs the element
	 * when none is found; a null result is passed on to the caller.
	 */
	protected ILPExercise determineExerciseUsingElement(GDataXMLElement element, ILPIssueDef issue, ILPIssueDef targetIssue) throws PersistenceException, SQLException {
		ILPExercise exercise = this.fetchExerciseUsingAnswerOrExerciseElement_issue(element, issue);
		if (exercise == null) {
			logger.warn("Skipping orphaned answerElement: " + element);
		}
		return exercise;
	}

	/**
	 * A non-blank exerciseReference is searched first in the issue and then across the issue's
	 * whole course, which finds exercises moved to another issue. If that finds nothing, or no
	 * reference is given, exerciseId within the issue is used. A missing exerciseGroup attribute
	 * is read as code 0.
	 */
	public ILPExercise fetchExerciseUsingAnswerOrExerciseElement_issue(GDataXMLElement element, ILPIssueDef issue) throws PersistenceException {
		ILPCourseManager manager = ILPCourseManager.instance();
		ILPExercise exercise = null;
		String ref = element.attributeForName_defaultValue("exerciseReference", null);
		String exeId = element.attributeForName_defaultValue("exerciseId", null);
		ILPExercise.ExerciseGroup eg = ILPExercise.ExerciseGroup.get(element.attributeIntForName_defaultValue("exerciseGroup", 0));
		if (StringUtils.isNotBlank(ref)) {
			exercise = manager.fetchExerciseWithReference_issue_exerciseGroup(ref, issue, eg);
			if (exercise == null) {
				exercise = manager.fetchExerciseWithReference_course_exerciseGroup(ref, issue.getCourse(), eg);
				if (exercise != null) {
					logger.warn("Exercise has been moved to other issue: " + exercise);
				}
			}
		}
		if (exercise == null) {
			exercise = manager.fetchExerciseWithId_issue_exerciseGroup(exeId, issue, eg);
		}
		return exercise;
	}

	/**
	 * Looks up the question by questionReference and falls back to questionNumber only when that
	 * lookup fails and the number attribute is present; returns null when both fail.
	 */
	public ILPQuestion fetchQuestionUsingAnswerElement_exercise(GDataXMLElement element, ILPExercise exercise) throws PersistenceException {
		ILPCourseManager manager = ILPCourseManager.instance();
		String ref = element.attributeForName_defaultValue("questionReference", null);
		ILPQuestion question = manager.fetchQuestionWithReference_exercise(ref, exercise);
		if (question == null) {
			Integer number = element.attributeIntegerNumberForName_defaultValue("questionNumber", null);
			if (number != null) {
				question = manager.fetchQuestionWithNumber_exercise(number, exercise);
			}
		}
		return question;
	}

}
