/*
 * Loads an XML document of exercises and, for each issue, creates or updates the issue's
 * exercises, their questions and their answers in the database. The course-level method loads one
 * document and feeds it to the document-level import for every issue that has been granted or is
 * an excerpt. The issue-level method loads its own document with the instance's encrypter. The
 * document-level import runs inside one ORMLite transaction and builds each exercise with
 * createExerciseFromExerciseElement. It then randomizes every exercise group it saw and stores the
 * issue. Existing rows are matched by reference, with fallbacks, so a repeated import updates
 * rather than duplicates.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceLocation;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.misc.TransactionManager;

import java.net.URL;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Imports exercises and questions from xml structure
 *
 */
public class ILPExerciseQuestionImporter extends ILPAbstractModelImporter {

    /**
     * Shared by all instances; used for progress, warnings and per-exercise failures.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPExerciseQuestionImporter.class);
    /**
     * Passed to loadDocumentFromURL only by the issue-level import; it stays null when the
     * no-argument constructor is used.
     */
    private DESEncrypter desEncrypter;

    public ILPExerciseQuestionImporter() {
        super();
    }

    public ILPExerciseQuestionImporter(DESEncrypter crypter) {
        desEncrypter = crypter;
    }

    /**
     * Loads the document once with a null encrypter and imports it for each qualifying issue.
     * Progress is reported before each issue as i / issueCount, so with 4 issues the delegate sees
     * 0, 0.25, 0.5 and 0.75, never 1. Issues that are skipped still advance the progress. An empty
     * issue list runs no loop body, so the division is never used.
     */
    public void importExercisesQuestionsOfCourse_exerciseGroup_from_delegate(final ILPExerciseDefinition exerciseDefinition, ILPCourseDef course, final ExerciseGroup exerciseGroup, final URL url, final ILPProgressIndicator delegate) throws DataException {
        logger.info(String.format(Locale.ENGLISH, "Importing questions for course: %s", course.getCourseId()));
        final GDataXMLDocument doc = loadDocumentFromURL(url, null);
        final int nodeCount = course.getIssues().size();
        int i = 0;
        for (final ILPIssueDef issue : course.getIssues()) {
            if (delegate != null) {
                delegate.setProgress(i * (1f / nodeCount));
                ++i;
            }
            if (ILPBookHelper.hasIssueBeenGrantedOrExcerpt(issue)) {
                importExercisesQuestionsOfDoc_issue_exerciseGroup_from(exerciseDefinition, doc, issue, exerciseGroup);
            }
        }
    }

    /**
     * Same as the course-level path for a single issue, except that this path hands the instance's
     * encrypter to the loader.
     */
    public void importExercisesQuestionsOfIssue_exerciseGroup_from(ILPExerciseDefinition definition, ILPIssueDef issue, ExerciseGroup exerciseGroup, URL url) throws DataException {
        final GDataXMLDocument doc = loadDocumentFromURL(url, desEncrypter);
        importExercisesQuestionsOfDoc_issue_exerciseGroup_from(definition, doc, issue, exerciseGroup);
    }

    /**
     * Does nothing, not even storing the issue, when the document is null or its header fails to
     * parse. After the header has parsed, the inherited fields authorId and contentType are read.
     */
    public void importExercisesQuestionsOfDoc_issue_exerciseGroup_from(final ILPExerciseDefinition exerciseDefinition, final GDataXMLDocument doc, final ILPIssueDef issue, final ExerciseGroup groupParam) throws DataException {
        if (doc != null && parseHeaderFromDocument(doc)) {
            final Set<ExerciseGroup> exerciseGroups = new HashSet<>();
            logger.debug(String.format(Locale.ENGLISH, "Importing %s for issue: %s", contentType, issue.getIssueId()));

            // Import all exercises of the issue within one transaction.
            try {
                // Locks the shared connection source so that threads in this JVM which synchronize
                // on the same object cannot interleave their imports. callInTransaction commits
                // when call returns and rolls back when it throws.
                synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                    TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            try {
                                exerciseDefinition.setAuthorId(authorId);
                                // Only an exception outside the per-exercise try, such as one from
                                // fetching the elements or from randomizing, reaches the outer
                                // catch. It is rethrown as a DataException, which rolls the
                                // transaction back.
                                final List<GDataXMLElement> exerciseElements = fetchExercisesFromElement_forIssue(doc.getRootElement(), issue);
                                if (exerciseElements.size() == 0) {
                                    logger.warn("ExerciseDefinition has no exercises: " + exerciseDefinition);
                                }
                                // Counts only exercises that imported without throwing. A failing
                                // exercise is logged and skipped and does not abort the
                                // transaction.
                                int i = 0;
                                for (GDataXMLElement exerciseElement : exerciseElements) {
                                    try {
                                        createExerciseFromExerciseElement(exerciseElement, exerciseDefinition, issue, exerciseGroups);
                                        ++i;
                                    } catch (Exception e) {
                                        logger.error("Could not import exercise: " + exerciseElement, e);
                                    }
                                }
                                // Randomization runs only after every exercise of the issue is
                                // stored. It runs once per distinct group, collected by
                                // createExerciseFromExerciseElement.
                                for (ExerciseGroup group : exerciseGroups) {
                                    ILPInitializer.instance().randomizeExercisesIfDefinedOfIssue_exerciseGroup(issue, group);
                                }
                                logger.info(String.format(Locale.ENGLISH, "Imported %d exercises for issue: %s", i, issue.getIssueId()));
                            } catch (Exception e) {
                                logger.error("Could not parse exercises and questions of issue " + issue.getIssueId(), e);
                                throw new DataException("Error parsing exercises and questions", e);
                            }
                            return null;
                        }
                    });
                }
            } catch (Exception e) {
                // Failures are logged, not rethrown, so the course's other issues are still
                // imported. The call below stores no sync date.
                logger.error("Could not import exercise answers of: " + exerciseDefinition, e);
            }
            // Runs on success and after a caught failure, but not when the document or header
            // check failed.
            storeIssue_updateSyncDate(issue, false);
        }
    }

    /**
     * Looks for one attribute per classification type, named "classificationType_" followed by the
     * type's code. Missing or empty attributes are skipped.
     */
    private void importExerciseClassifications(ILPExercise exercise, GDataXMLElement exerciseElement) {

        for (ClassificationType classificationType : ILPClassification.ClassificationType.values()) {
            String value = exerciseElement.attributeForName_defaultValue("classificationType_" + classificationType.getCode(), null);
            if (StringUtils.isNotEmpty(value)) {
                linkExerciseWithClassificationType(exercise, classificationType, value);
            }
        }
    }

    /**
     * Splits a semicolon list, trims each name and ignores blanks. For example, "Algebra;
     * Geometry;" links "Algebra" and "Geometry". With the category type, the first name becomes
     * the tag only while the exercise has no tag yet.
     */
    private void linkExerciseWithClassificationType(ILPExercise exercise, ClassificationType classificationType, String value) {
        String[] classificationNames = value.split(";");
        for (String className : classificationNames) {
            className = className.trim();
            if (className.length() > 0) {
                exercise.linkWithClassificationType_name(classificationType, className);
                if (StringUtils.isEmpty(exercise.getTag()) && classificationType == ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY) {
                    exercise.setTag(className);
                }
            }
        }
    }

    /**
     * Builds a key from the exerciseId's parts. Each part's number prefix is left-padded with
     * zeros to 3 digits and followed by the rest of the part, or "0" if nothing is left. Every
     * part ends with a dot, and the tag is prefixed when non-empty. For example, if the prefixes
     * of "3" and "12b" are "3" and "12", the id "3.12b" with tag "A" gives "A-0030.012b.". A null
     * id returns null. On any exception the raw id is returned without the tag.
     */
    protected String formatSortKeyFromExerciseId_tag(String exerciseId, String tag) {
        if (exerciseId == null) {
            return exerciseId;
        }
        
        // The capacity is only a size hint; the buffer grows as needed.
        StringBuffer sortKey = new StringBuffer(exerciseId.length() * 4);
        try {
            // Any of '.', '-', ':' or '_' separates parts, and adjacent separators yield no empty
            // parts.
            for (String part : StringUtils.split(exerciseId, ".-:_")) {
                String numberPart = StringHelper.extractPrefixNumber(part);
                String stringPart = part.substring(numberPart.length());
                if (stringPart.length() == 0) {
                    stringPart = "0";
                }
                sortKey.append(StringHelper.leftPad_length(numberPart, 3).replace(" ", "0") + stringPart);
                sortKey.append(".");
            }
        } catch (Exception ex) {
            logger.error("Could not format sortkey using exerciseId: " + exerciseId, ex);
            return exerciseId;
        }
        String key = sortKey.toString();

        return StringUtils.isNotEmpty(tag) ? tag + "-" + key : key;
    }

    /**
     * Looks up by the "reference" attribute first. It falls back to "exerciseId" unless the issue
     * property exerciseReferenceStrict is true. A missing "group" attribute selects group 0.
     */
    protected ILPExercise fetchExerciseUsingExerciseElement_issue(GDataXMLElement exerciseElement, ILPIssueDef issue) throws PersistenceException {
        ILPCourseManager courseManager = ILPCourseManager.instance();

        String exerciseReference = exerciseElement.attributeForName_defaultValue("reference", null);
        String exerciseId = exerciseElement.attributeForName_defaultValue("exerciseId", null);
        ExerciseGroup exerciseGroup = ExerciseGroup.get(exerciseElement.attributeIntegerNumberForName_defaultValue("group", 0));
        ILPExercise exercise = courseManager.fetchExerciseWithReference_issue_exerciseGroup(exerciseReference, issue, exerciseGroup);

        boolean strictExerciseReferences = issue.propertyBooleanWithName_defaultValue("exerciseReferenceStrict", false);
        if (exercise == null && !strictExerciseReferences) {
            exercise = courseManager.fetchExerciseWithId_issue_exerciseGroup(exerciseId, issue, exerciseGroup);
        }
        return exercise;
    }

    /**
     * An exact reference match wins. Otherwise the likewise-reference lookup is tried, and null
     * means a new question will be created.
     */
    protected ILPQuestion fetchQuestionUsingQuestionElement_exercise_issue(GDataXMLElement questionElement, ILPExercise exercise, ILPIssueDef issue) throws PersistenceException {

        ILPCourseManager courseManager = ILPCourseManager.instance();
        String questionReference = questionElement.attributeForName_defaultValue("reference", null);
        ILPQuestion question = courseManager.fetchQuestionWithReference_exercise(questionReference, exercise);
        if (question == null) {
            question = courseManager.fetchQuestionWithLikewiseReference_exercise(questionReference, exercise);
        }
        return question;
    }

    /**
     * Creates or updates one exercise and everything under it. It must run inside the caller's
     * transaction, because the caller collects exerciseGroups for randomization.
     */
    public void createExerciseFromExerciseElement(GDataXMLElement exerciseElement, ILPExerciseDefinition exerciseDefinition, ILPIssueDef issue, Set<ExerciseGroup> exerciseGroups) throws PersistenceException, SQLException {
        ILPExercise exercise = fetchExerciseUsingExerciseElement_issue(exerciseElement, issue);
        // Remembered before the exercise may be created, so that the order rule below can tell new
        // exercises from existing ones.
        boolean exerciseExists = (exercise != null);

        // Stays null when the attribute is absent.
        Integer exerciseType = exerciseElement.attributeIntegerNumberForName_defaultValue("type", null);

        String exerciseId = exerciseElement.attributeForName_defaultValue("exerciseId", null);
        if (exerciseId == null) {
            logger.warn("Exercise has no exerciseId. Defaulting to 0. " + exerciseElement);
            exerciseId = "0";
        }

        Integer exerciseGroup = exerciseElement.attributeIntegerNumberForName_defaultValue("group", null);

        if (exercise == null) {
            exercise = new ILPExercise();
            exercise.setExerciseId(exerciseId);
            exercise.setIssue(issue);
            exercise.setExerciseDefinition(exerciseDefinition);
            exercise.setType(exerciseType);
            exercise.setGroup(exerciseGroup);

            // A new exercise gets a fresh database resource, created first so that the exercise
            // row can refer to it. The resource is updated again at the end.
            ILPResource resource = new ILPResource(ResourceLocation.RESOURCE_LOCATION_DATABASE);
            ILPPersistenceManager.instance().getResourceDao().create(resource);
            exercise.setResource(resource);

            ILPPersistenceManager.instance().getExerciseDao().create(exercise);
        } else {
            // Keep questions and answers only if user answers exist and the type is unchanged or stays an essay/short answer variant.
            List<ILPAnswer> userAnswers = ILPCourseManager.instance().fetchAnswersWithType_exercise(AnswerType.ANSWER_TYPE_USER, exercise);
            boolean deleteQuestionAnswers = true;

            boolean sameTypeVariant = false;
            if ((exercise.getExerciseType() == ExerciseType.EXERCISE_TYPE_ESSAY || exercise.getExerciseType() == ExerciseType.EXERCISE_TYPE_SHORTANSWER)) {
                if (exerciseType == ExerciseType.EXERCISE_TYPE_ESSAY.getCode() || exerciseType == ExerciseType.EXERCISE_TYPE_SHORTANSWER.getCode()) {
                    sameTypeVariant = true;
                }
            }

            if ((sameTypeVariant || exercise.getType() == exerciseType) && !userAnswers.isEmpty()) {
                deleteQuestionAnswers = false;
            }

            // When the data is kept, questions and answers below are matched and updated in place
            // instead of being recreated.
            if (deleteQuestionAnswers) {
                ILPCourseManager.instance().deleteQuestionsAnswersOfExercise(exercise);
            }

        }

        // Applied to both new and existing exercises, so values from the document replace stored
        // ones.
        exercise.setExerciseId(exerciseId);
        exercise.setReferenceNormalized(exerciseElement.attributeForName_defaultValue("reference", null));
        exercise.setType(exerciseType);
        exercise.setGroup(exerciseGroup);

        // Only exercises with a group take part in the randomization step.
        if (exercise.getGroup() != null) {
            exerciseGroups.add(exercise.getExerciseGroup());
        }

        exercise.setTitle(exerciseElement.attributeForName_defaultValue("title", null));
        // An existing exercise keeps its stored order and takes the document's order only when
        // none is stored.
        if (!exerciseExists || exercise.getOrder() == null) {
            exercise.setOrder(exerciseElement.attributeIntegerNumberForName_defaultValue("order", null));
        }
        String parentExerciseReference = exerciseElement.attributeForName_defaultValue("parentReference", null);
        // The parent is looked up by reference in the same issue and group as this exercise.
        if (parentExerciseReference != null) {
            exercise.setParent(ILPCourseManager.instance().fetchExerciseWithReference_issue_exerciseGroup(parentExerciseReference, issue, exercise.getExerciseGroup()));
        }
        // Defaults apply when the attribute is absent: level 1 and empty text.
        exercise.setLevel(exerciseElement.attributeIntegerNumberForName_defaultValue("level", 1));
        exercise.setText(exerciseElement.attributeForName_defaultValue("text", ""));
        exercise.setHintText(exerciseElement.attributeForName_defaultValue("hintText", null));
        exercise.setExplanationText(exerciseElement.attributeForName_defaultValue("explanationText", null));
        exercise.setDifficulty(exerciseElement.attributeIntegerNumberForName_defaultValue("difficulty", null));
        exercise.setMaxPoints(exerciseElement.attributeFloatNumberForName_defaultValue("maxPoints", null));
        exercise.setTopicReference(exerciseElement.attributeForName_defaultValue("topicReference", null));
        exercise.setRandomized(exerciseElement.attributeBooleanNumberForName_defaultValue("randomized", null));
        exercise.setPresentationProperties(exerciseElement.attributeForName_defaultValue("presentationProperties", null));
        // This runs before the tag handling, so a category name may already have set the tag. In
        // that case the "tag" attribute below does not replace it.
        importExerciseClassifications(exercise, exerciseElement); // Import all classification types assigned to this exercise.

        // The local tag comes from the attribute or the exercise's getTagRecursively. This value,
        // not necessarily the stored tag, goes into the sort key.
        String tag = exerciseElement.attributeForName_defaultValue("tag", null);
        if (tag == null) {
            tag = exercise.getTagRecursively();
        }
        if (exercise.getTag() == null) {
            exercise.setTag(tag);
        }

        // A nodeId that cannot be formatted is logged and the exercise is still imported without
        // it.
        String nodeId = exerciseElement.attributeForName_defaultValue("nodeId", null);
        if (nodeId != null) {
            try {
                exercise.setNodeId(ILPBookHelper.formatNodeId(issue.getCourse().getMandantId(), exerciseDefinition.getAuthorId(), nodeId));
            } catch (Exception e) {
                logger.error("Could not set formatted nodeId on exercise: " + exercise, e);
            }
        }

        // Computed after the id is final; see formatSortKeyFromExerciseId_tag for the key's
        // layout.
        exercise.setSortKey(formatSortKeyFromExerciseId_tag(exercise.getExerciseId(), tag));

        // Import questions
        final List<GDataXMLElement> questionElements = exerciseElement.elementsForName("question");
        for (GDataXMLElement questionElement : questionElements) {
            ILPQuestion question = fetchQuestionUsingQuestionElement_exercise_issue(questionElement, exercise, issue);
            Integer number = questionElement.attributeIntegerNumberForName_defaultValue("number", null);

            // A new question is created before its other fields are set, so that the update below
            // always has a stored row.
            if (question == null) {
                question = new ILPQuestion();
                question.setExercise(exercise);
                question.setNumber(number);
                question.setReferenceNormalized(questionElement.attributeForName_defaultValue("reference", null));
                ILPPersistenceManager.instance().getQuestionDao().create(question);
            }

            // Set again for matched questions, so renumbering in the document takes effect.
            question.setNumber(number);
            question.setText(questionElement.attributeForName_defaultValue("text", null));
            question.setAnswerFormat(questionElement.attributeIntegerNumberForName_defaultValue("answerFormat", null));
            question.setPresentationProperties(questionElement.attributeForName_defaultValue("presentationProperties", null));
            question.setCorrectionArgument(questionElement.attributeForName_defaultValue("correctionArgument", null));
            question.setCorrectionType(questionElement.attributeIntegerNumberForName_defaultValue("correctionType", 0));
            question.setType(questionElement.attributeIntegerNumberForName_defaultValue("type", 0));
            ILPPersistenceManager.instance().getQuestionDao().update(question);

            // Import answers
            final List<GDataXMLElement> answerElements = questionElement.elementsForName("answer");
            for (GDataXMLElement answerElement : answerElements) {
                // An answer without an "answerType" attribute is treated as a template answer.
                // Answers are matched by type, number and question, so user answers and template
                // answers with the same number stay apart.
                AnswerType answerType = AnswerType.get(answerElement.attributeIntForName_defaultValue("answerType", AnswerType.ANSWER_TYPE_TEMPLATE.getCode()));
                number = answerElement.attributeIntegerNumberForName_defaultValue("number", null);

                ILPAnswer answer = ILPCourseManager.instance().fetchAnswerWithType_number_question(answerType, number, question);

                if (answer == null) {
                    answer = new ILPAnswer();
                    answer.setQuestion(question);
                    answer.setNumber(number);
                    answer.setAnswerType(answerType);
                    ILPPersistenceManager.instance().getAnswerDao().create(answer);
                }

                answer.setReference(answerElement.attributeForName_defaultValue("reference", null));
                answer.setText(answerElement.attributeForName_defaultValue("text", null));
                ILPPersistenceManager.instance().getAnswerDao().update(answer);
            }
            question.setAnswers(null);
        }
        // Builds the derived plain text before the update, so that the stored row includes it.
        exercise.buildPlainText();
        ILPPersistenceManager.instance().getExerciseDao().update(exercise);
        // Stores the resource that was created with a new exercise or loaded with an existing one.
        ILPPersistenceManager.instance().getResourceDao().update(exercise.getResource());
        exercise.setQuestions(null);
    }
}
