/*
 * Copies a user's annotations from every other topic or exercise that shares a nodeId into one
 * target course. The copied data is notes, bookmark and processing state, user answers, and
 * user-created topics with their local store items. The public entry method stores the target
 * course and the two overwrite flags in fields. It then imports per issue, each issue in its own
 * transaction, and finally imports user topics in a separate transaction. The issue pass records
 * each source course in importedCourses, and the user-topic pass walks only that list, so the
 * order of the two passes matters. Counters and importedCourses accumulate over the whole run, and
 * formatResultString reports them afterwards.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.DateHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ILPAnnotationImporter {
	private static ILogger logger = ILPLogManager.getLogger(ILPAnnotationImporter.class);

	/**
	 * Target course set by the entry method; importUserTopics and
	 * detectIssueWithAnyNodeInOtherIssue look up matching topics and issues in it.
	 */
	private ILPCourseDef course;
	/**
	 * When false, a note already present under the same key in the target is left untouched;
	 * answers and user topics do not consult this flag.
	 */
	private boolean overwriteExisting;
	/**
	 * When true, a target item whose lastUpdate is newer than the source's is overwritten as well;
	 * for notes this only matters when overwriteExisting is also true.
	 */
	private boolean overwriteNewerAlso;

	/**
	 * Raised once per note or answer written; user topics raise only the not-existing or
	 * overwritten counters, never this one.
	 */
	private int numImportedAnnotations = 0;
	private int numNotExistingAnnotations = 0;
	private int numOverwrittenOlderAnnotations = 0;
	private int numOverwrittenNewerAnnotations = 0;
	/**
	 * Only note and answer imports count here; a failing user topic is logged but not counted.
	 */
	private int numFailedAnnotations = 0;
	/**
	 * Source courses in discovery order, each held once because addToImportedCourse checks
	 * contains, which relies on equals.
	 */
	private List<ILPCourseDef> importedCourses = new ArrayList<>();
	
	/**
	 * A failure in one issue is logged and shown as a warning, and the loop goes on with the next
	 * issue, so earlier issues stay imported.
	 */
	public void takeoverAnnotationsFromAnyNodesIntoCourse(ILPCourseDef course, boolean overwriteExisting, boolean overwriteNewerAlso) {
		logger.info("Importing annotations with same nodeId into course: " + course);
		this.course = course;
		this.overwriteExisting = overwriteExisting;
		this.overwriteNewerAlso = overwriteNewerAlso;
		
		// Each issue gets its own transaction, so a thrown exception rolls back only that issue's
		// writes.
		for (ILPIssueDef issue : course.getIssues()) {
			logger.info("Searching annotations that match into issue: " + issue);
			try {
				importAnnotationsIntoIssue(issue);
			} catch (Exception e) {
				logger.error("Could not import annotations into issue: " + issue, e);
				ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
			}
		}
		
		// Must run after the issue loop, because importedCourses is empty until the issue imports
		// have found sources.
		try {
			importUserTopics();
		} catch (SQLException e) {
			logger.error("Could not import annotations into course: " + course, e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
		}
		logger.info("Finished importing annotations");
	}
	
	private void importAnnotationsIntoIssue(final ILPIssueDef issue) throws SQLException {
		// The lock on the shared connection source serialises this work with any other code that
		// locks the same object. callInTransaction commits when call returns normally and rolls
		// back when it throws.
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (ILPTopic topic : issue.getTopics()) {
						// Without a nodeId there is nothing to match against topics in other
						// courses.
						if (StringUtils.isEmpty(topic.getNodeId())) {
							logger.warn("Topic has no nodeId and can therefore not be updated with annotations: " + topic);
							continue;
						}
						importAnnotationsIntoTopic(topic);
					}
					for (ILPExercise exercise : issue.getExercises()) {
						if (StringUtils.isEmpty(exercise.getNodeId())) {
							logger.warn("Exercise has no nodeId and can therefore not be updated with annotations: " + exercise);
							continue;
						}
						importAnnotationsIntoExercise(exercise);
					}
					// Answers are handled in a second pass over the exercises, so their processed
					// state is set after the first pass has copied the exercise fields, and the
					// answer values are the ones that remain.
					for (ILPExercise exercise : issue.getExercises()) {
						if (StringUtils.isEmpty(exercise.getNodeId())) {
							logger.warn("Exercise has no nodeId and can therefore not be updated with annotations: " + exercise);
							continue;
						}
						importAnswersIntoExercise(exercise);
					}
					return null;
				}
			});
		}
	}

	private void importAnnotationsIntoTopic(ILPTopic topic) {
		// Every topic with the same nodeId is a source, whatever course it belongs to; the target
		// itself may be among the results and is skipped by equals. With several sources, notes
		// merge by key, and the state fields end up holding the last source's values.
		for (ILPTopic existingTopic : ILPCourseManager.instance().fetchTopicsWithNodeId(topic.getNodeId())) {
			if (existingTopic.equals(topic)) {
				continue;
			}
			addToImportedCourse(existingTopic.getIssue().getCourse());
			for (ILPNote note : existingTopic.getNotes()) {
				importNoteIntoTopic(note, topic);
			}
			// These state fields are copied unconditionally, with no overwrite flag or date check.
			topic.setBookmarked(existingTopic.getBookmarked());
			topic.setBookmarkColorIndex(existingTopic.getBookmarkColorIndex());
			topic.setLastAccess(existingTopic.getLastAccess());
			topic.setLastUpdate(existingTopic.getLastUpdate());
			topic.setProcessed(existingTopic.getProcessed());
			topic.setSelected(existingTopic.getSelected());
			// A failed update is only logged; notes already written for this topic remain in the
			// transaction.
			try {
				ILPPersistenceManager.instance().getTopicDao().update(topic);
			} catch (SQLException e) {
				logger.warn("Could not update topic: " + topic, e);
			}
		}
	}
	
	private void importNoteIntoTopic(ILPNote note, ILPTopic topic) {
		try {
			// The target note is matched by key. Example: overwriteExisting is true and
			// overwriteNewerAlso is false, and DateHelper.isNewer reports the existing note as
			// newer than the source. The note is then skipped and no counter changes.
			ILPNote existingNote = ILPCourseManager.instance().fetchNoteFromTopic_key(topic, note.getKey());
			if (existingNote != null) {
				if (!overwriteExisting) {
					return;
				}
				if (DateHelper.isNewer(existingNote.getLastUpdate(), note.getLastUpdate())) {
					if (!overwriteNewerAlso) {
						return;
					} else {
						numOverwrittenNewerAnnotations++;
					}
				} else {
					numOverwrittenOlderAnnotations++;
				}
			} else {
				existingNote = new ILPNote();
				existingNote.setTopic(topic);
				// A note with no match under this key is created fresh, attached to the target
				// topic.
				numNotExistingAnnotations++;
			}
			note.copyInto(existingNote);
			// isInDatabase decides between update and create, so the same path serves overwritten
			// and newly made notes.
			if (existingNote.isInDatabase()) {
				ILPPersistenceManager.instance().getNoteDao().update(existingNote);
			} else {
				ILPPersistenceManager.instance().getNoteDao().create(existingNote);
			}
			numImportedAnnotations++;
		} catch (Exception e) {
			logger.warn("Could not import note: " + note + " into topic: " + topic, e);
			// Any exception for this single note is caught, so the loop over the other notes and
			// the surrounding transaction carry on.
			numFailedAnnotations = getNumFailedAnnotations() + 1;
		}
	}

	/**
	 * Works like importAnnotationsIntoTopic. Unlike topics, the bookmarked flag and lastUpdate are
	 * not copied here, but processedDate and rating are.
	 */
	private void importAnnotationsIntoExercise(ILPExercise exercise) {
		for (ILPExercise existingExercise : ILPCourseManager.instance().fetchExercisesWithNodeId(exercise.getNodeId())) {
			if (existingExercise.equals(exercise)) {
				continue;
			}
			addToImportedCourse(existingExercise.getIssue().getCourse());
			for (ILPNote note : existingExercise.getNotes()) {
				importNoteIntoExercise(note, exercise);
			}
			exercise.setBookmarkColorIndex(existingExercise.getBookmarkColorIndex());
			exercise.setLastAccess(existingExercise.getLastAccess());
			exercise.setProcessed(existingExercise.getProcessed());
			exercise.setProcessedDate(existingExercise.getProcessedDate());
			exercise.setRating(existingExercise.getRating());
			exercise.setSelected(existingExercise.getSelected());
			try {
				ILPPersistenceManager.instance().getExerciseDao().update(exercise);
			} catch (SQLException e) {
				logger.warn("Could not update exercise: " + exercise, e);
			}
		}
	}
	
	private void importNoteIntoExercise(ILPNote note, ILPExercise exercise) {
		try {
			// The decision rules and counters are the same as in importNoteIntoTopic, with the
			// note looked up on the exercise instead.
			ILPNote existingNote = ILPCourseManager.instance().fetchNoteFromExercise_key(exercise, note.getKey());
			if (existingNote != null) {
				if (!overwriteExisting) {
					return;
				}
				if (DateHelper.isNewer(existingNote.getLastUpdate(), note.getLastUpdate())) {
					if (!overwriteNewerAlso) {
						return;
					} else {
						numOverwrittenNewerAnnotations++;
					}
				} else {
					numOverwrittenOlderAnnotations++;
				}
			} else {
				existingNote = new ILPNote();
				existingNote.setExercise(exercise);
				numNotExistingAnnotations++;
			}
			note.copyInto(existingNote);
			if (existingNote.isInDatabase()) {
				ILPPersistenceManager.instance().getNoteDao().update(existingNote);
			} else {
				ILPPersistenceManager.instance().getNoteDao().create(existingNote);
			}
			numImportedAnnotations++;
		} catch (Exception e) {
			logger.warn("Could not import note: " + note + " into exercise: " + exercise, e);
			numFailedAnnotations = getNumFailedAnnotations() + 1;
		}
	}

	/**
	 * Only answers of type ANSWER_TYPE_USER from each other exercise sharing the nodeId are
	 * imported. A PersistenceException thrown here aborts and rolls back the whole issue
	 * transaction.
	 */
	private void importAnswersIntoExercise(ILPExercise exercise) throws PersistenceException {
		for (ILPExercise existingExercise : ILPCourseManager.instance().fetchExercisesWithNodeId(exercise.getNodeId())) {
			if (existingExercise.equals(exercise)) {
				continue;
			}
			addToImportedCourse(existingExercise.getIssue().getCourse());
			for (ILPAnswer answer : ILPCourseManager.instance().fetchAnswersWithType_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, existingExercise)) {
				importAnswerIntoExercise(answer, exercise);
			}
		}
	}
	
	private void importAnswerIntoExercise(ILPAnswer answer, ILPExercise exercise) {
		try {
			// Answers whose source question is not marked answered are ignored.
			if (!answer.getQuestion().isAnswered()) {
				return;
			}
			// The question is matched by number inside the target exercise; if the numbering
			// differs, the answer cannot be placed and is skipped.
			ILPQuestion question = ILPCourseManager.instance().fetchQuestionWithNumber_exercise(answer.getQuestion().getNumber(), exercise);
			if (question == null) {
				logger.warn("Question of answer: " + answer + " does not match in targetExercise");
				return;
			}
			// The existing answer is matched by type, number and question. overwriteExisting is
			// not checked. An existing answer is replaced unless it is newer and
			// overwriteNewerAlso is false.
			ILPAnswer existingAnswer = ILPCourseManager.instance().fetchAnswerWithType_number_question(answer.getAnswerType(), answer.getNumber(), question);
			if (existingAnswer != null) {
				if (DateHelper.isNewer(existingAnswer.getLastUpdate(), answer.getLastUpdate())) {
					if (!overwriteNewerAlso) {
						return;
					} else {
						numOverwrittenNewerAnnotations++;
					}
				} else {
					numOverwrittenOlderAnnotations++;
				}
			} else {
				existingAnswer = new ILPAnswer();
				existingAnswer.setQuestion(question);
				numNotExistingAnnotations++;
			}
			answer.copyInto(existingAnswer);
			// The answered flag and the exercise's processed state follow the source answer's
			// question and exercise. Several answers therefore leave the values of the last one
			// imported.
			question.setAnswered(answer.getQuestion().getAnswered());
			exercise.setProcessed(answer.getQuestion().getExercise().getProcessed());
			exercise.setProcessedDate(answer.getQuestion().getExercise().getProcessedDate());
			if (existingAnswer.isInDatabase()) {
				ILPPersistenceManager.instance().getAnswerDao().update(existingAnswer);
			} else {
				ILPPersistenceManager.instance().getAnswerDao().create(existingAnswer);
			}
			// The question and exercise are written after the answer so that the flags set just
			// above are persisted.
			ILPPersistenceManager.instance().getQuestionDao().update(question);
			ILPPersistenceManager.instance().getExerciseDao().update(exercise);
			numImportedAnnotations++;
		} catch (Exception e) {
			logger.warn("Could not import note: " + answer + " into exercise: " + exercise, e);
			numFailedAnnotations = getNumFailedAnnotations() + 1;
		}
	}
	
	/**
	 * For each issue of each source course, every user topic returned for it is placed into the
	 * target course. The target issue is found by parent match, then by issue id, then by node
	 * detection. Writes happen in one transaction for all source courses.
	 */
	private void importUserTopics() throws SQLException {
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (ILPCourseDef existingCourse : importedCourses) {
						for (ILPIssueDef issue : existingCourse.getIssues()) {
							try {
								for (ILPTopic userTopic : ILPCourseManager.instance().prepareFetchedResultsControllerWithOwnUserTopicsOfIssue(issue)) {
									ILPTopic targetParent = null;
									ILPIssueDef targetIssue = null;
									ILPTopic parent = userTopic.getParent();
									// The first choice is the issue of the target-course topic
									// that shares the parent's nodeId; targetParent then also
									// becomes the new topic's parent.
									if (parent != null) {
										targetParent = ILPCourseManager.instance().fetchTopicWithNodeId(parent.getNodeId(), course);
										if (targetParent != null) {
											targetIssue = targetParent.getIssue();
										}
									}
									if (targetIssue == null) {
										// The second choice is the issue with the same issueId in
										// the target course, identified by its courseId and
										// reference.
										targetIssue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issue.getIssueId(), course.getCourseId(), 
												course.getReference());
										if (targetIssue == null) {
											// The last choice is the issue holding any topic whose
											// nodeId also exists in the target course; if none is
											// found, this user topic is skipped.
											targetIssue = detectIssueWithAnyNodeInOtherIssue(userTopic.getIssue());
											if (targetIssue == null) {
												logger.warn("Cannot takeover userTopic: " + userTopic + " due to no matching issue found");
												continue;
											}
										}
									}
									
									ILPTopic targetTopic;
									// A user topic with a reference is matched by reference;
									// otherwise it is matched by title, access path and tag,
									// limited to user topics in the target issue.
									if (StringUtils.isNotEmpty(userTopic.getReference())) {
										targetTopic = ILPCourseManager.instance().fetchTopicWithReference_issue(userTopic.getReference(), targetIssue);
									} else {
										targetTopic = ILPCourseManager.instance().fetchTopicWithTitle_accessPath_tag_userTopic_issue(userTopic.getTitle(), 
												userTopic.getAccessPath(), userTopic.getTag(), true, targetIssue);
									}
									if (targetTopic != null) {
										// The dates compared are those of the topics' resources,
										// not of the topics themselves.
										if (DateHelper.isNewer(targetTopic.getResource().getLastUpdate(), userTopic.getResource().getLastUpdate())) {
											if (!overwriteNewerAlso) {
												continue;
											} else {
												numOverwrittenNewerAnnotations++;
											}
										} else {
											numOverwrittenOlderAnnotations++;
										}
									} else {
										targetTopic = new ILPTopic();
										targetTopic.setIssue(targetIssue);
										// targetParent stays null when the user topic has no
										// parent or when the parent's nodeId is not found in the
										// target course.
										targetTopic.setParent(targetParent);
										numNotExistingAnnotations++;
									}
									
									userTopic.copyIntoUserTopic(targetTopic);
									if (targetTopic.isInDatabase()) {
										ILPPersistenceManager.instance().getTopicDao().update(targetTopic);
									} else {
										ILPPersistenceManager.instance().getTopicDao().create(targetTopic);
									}
									// Local store items are copied only after the topic is saved,
									// so a new target topic is stored before its items are looked
									// up or created by segment and key.
									for (ILPLocalStoreItem localStoreItem : userTopic.getLocalStoreItems()) {
										ILPLocalStoreItem targetLocalStoreItem = ILPCourseManager.instance().fetchOrCreateLocalStoreItem(targetTopic, localStoreItem.getSegment(), localStoreItem.getKey());
										targetLocalStoreItem.setValue(localStoreItem.getValue());
										if (targetLocalStoreItem.isInDatabase()) {
											ILPPersistenceManager.instance().getLocalStoreItemDao().update(targetLocalStoreItem);
										} else {
											ILPPersistenceManager.instance().getLocalStoreItemDao().create(targetLocalStoreItem);
										}
									}
								}
							} catch (Exception e) {
								logger.error("Could not fetch userTopics on issue: " + issue, e);
							}
						}
					}
					return null;
				}
			});
		}
	}
	
	/**
	 * Returns the target-course issue of the first topic in the given issue whose nodeId exists in
	 * the target course, or null when none matches. Only null nodeIds are skipped; an empty one is
	 * still looked up.
	 */
	private ILPIssueDef detectIssueWithAnyNodeInOtherIssue(ILPIssueDef issue) {
		// A closeable iterator is used so the finally block can release the underlying database
		// iteration even when returning early from the loop.
		CloseableIterator<ILPTopic> topics = issue.getTopics().closeableIterator();
		try {
			while (topics.hasNext()) {
				ILPTopic topic = topics.next();
				if (topic.getNodeId() == null) {
					continue;
				}
				ILPTopic targetTopic = ILPCourseManager.instance().fetchTopicWithNodeId(topic.getNodeId(), course);
				if (targetTopic != null) {
					return targetTopic.getIssue();
				}
			}
		} finally {
			if (topics != null) {
				try {
					topics.close();
				} catch (IOException e) {
					logger.warn("Could not close topics: " + e.getMessage());
				}
			}
		}
		return null;
	}
	
	/**
	 * Deduplicates with a linear contains, which relies on the course's equals.
	 */
	private void addToImportedCourse(ILPCourseDef course) {
		if (!importedCourses.contains(course)) {
			importedCourses.add(course);
		}
	}
	
	public String formatResultString() {
		// Joins each source as title and print code or edition, separated by slashes. Example:
		// course A with edition 1 and course B with edition 2 give "A, 1 / B, 2".
		StringBuffer sources = new StringBuffer();
		Iterator<ILPCourseDef> iterator = importedCourses.iterator();
		while (iterator.hasNext()) {
			ILPCourseDef course = iterator.next();
			sources.append(course.getTitle() + ", " + course.getPrintCodeOrEdition());
			if (iterator.hasNext()) {
				sources.append(" / ");
			}
		}
		// The argument order must match the placeholders of the message key: imported, sources,
		// not existing, overwritten older, overwritten newer, failed.
		return LocalizedString.nls("portalV2.message.takeoverAnnotationsFromSameNodes.result", getNumImportedAnnotations(), sources, getNumNotExistingAnnotations(),
				getNumOverwrittenOlderAnnotations(), getNumOverwrittenNewerAnnotations(), getNumFailedAnnotations());
	}
	
	public int getNumImportedAnnotations() {
		return numImportedAnnotations;
	}

	public int getNumNotExistingAnnotations() {
		return numNotExistingAnnotations;
	}

	public int getNumOverwrittenOlderAnnotations() {
		return numOverwrittenOlderAnnotations;
	}

	public int getNumOverwrittenNewerAnnotations() {
		return numOverwrittenNewerAnnotations;
	}

	public int getNumFailedAnnotations() {
		return numFailedAnnotations;
	}

}
