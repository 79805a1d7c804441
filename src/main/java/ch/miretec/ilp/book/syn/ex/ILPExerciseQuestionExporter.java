/*
 * Turns exercises, with their questions and non-user answers, into XML and hands it to the
 * inherited export methods. One entry fetches an issue's exercises for a group and writes them as
 * an "exercises" element. Another writes several issues nested under a single "course" element.
 * Both routes build the body through addExercisesToElement. That method writes each exercise's
 * attributes, its classifications grouped by type, and its questions, each carrying its answers
 * except those of user type. The class keeps no instance state, so output order follows the
 * collections passed in.
 */
package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports ILP exercises including questions and their non-user answers to XML.
 * 
 */
public class ILPExerciseQuestionExporter extends ILPAbstractModelExporter {

	private static ILogger logger = ILPLogManager
			.getLogger(ILPExerciseQuestionExporter.class);

	// export
	// ----------------------------------------------------------------------

	/**
	 * Exports all exercises and questions of an issue with all their dependents as XML elements,
	 * depending on exercise group and contentType.
	 */
	public void exportExercisesQuestionsOfIssue_exerciseGroup_contentType_intoFilePath(ILPIssueDef issueDef, ILPExercise.ExerciseGroup exerciseGroup, String contentType, String intoFilePath)
	{
		// A null issue ends the export silently without writing a file.
		if (issueDef == null)
			return;

		// select data of issue into a fetchedResultsController
		ILPCourseManager coreDataManager = ILPCourseManager.instance();
		List<ILPExercise> exercises = null;
		try {
			// Level is passed as null, and the sort field is chosen by
			// ILPExercise.sortFieldForIssue_exerciseGroup from issue and group, so ordering can
			// differ per group.
			exercises = coreDataManager
					.prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(
							issueDef,
							exerciseGroup,
							null,
							ILPExercise.sortFieldForIssue_exerciseGroup(issueDef, exerciseGroup));
			// An issue without exercises in this group produces no file.
			if (exercises.isEmpty()) {
				return;
			}
		} catch (PersistenceException e) {
			// On a persistence failure the error is logged, a synchronize warning is shown, and
			// nothing is exported.
			logger.error("Could not select exercises of issue: "
					+ issueDef.getIssueId()
					+ " for exporting with exerciseGroup: "
					+ exerciseGroup, e);
			ILPBaseRegistry.instance().getViewHelper()
					.displayWarningCode("message.synchronize.error");
			return;
		}

		// export the selected exercises
		exportExercisesQuestionsOfIssue_exercises_filePath_contentType(issueDef, exercises, intoFilePath, contentType);
	}

	/**
	 * Write exercisesQuestions of given issue into a file
	 * Document:
	 * <Course>
	 * 		<Issue>
	 * 			<Exercises>
	 * 				<Exercise/>
	 * 			</Exercises>
	 * 		</Issue>
	 * </Course>
	 */
	public void exportExercisesQuestionsOfIssues_filePath_contentType(Collection<ILPIssueDef> issueDefs, String filePath, String contentType) {
		// The course element is created lazily from the first issue's course, so only that
		// course's id and reference are written and every later issue nests under it; with an
		// empty collection the loop never runs and null is passed on to
		// exportCourseElement_contentType_filePath.
		GDataXMLElement course = null;
		for (ILPIssueDef issueDef : issueDefs)
		{
			GDataXMLElement issueElement = GDataXMLNode.elementWithName("issue");
			issueElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("issueId", issueDef.getIssueId()));
			issueElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("reference", issueDef.getReference()));
			// wrap exercise collection
			GDataXMLElement exercisesElement = GDataXMLNode.elementWithName("exercises");
			// Each issue's exercises element gets its own timestamp taken while it is built.
			exercisesElement.addAttribute(GDataXMLNode
					.attributeWithName_stringValue("timestamp",
							ConverterUtil.formatISOTimestamp(new Date())));
			// This path uses every exercise the issue holds, with no group filter and no sorting
			// applied here.
			addExercisesToElement(issueDef.getExercises(), exercisesElement);
			issueElement.addChild(exercisesElement);
			if (course == null) {
				course = GDataXMLNode
						.elementWithName("course");
				course.addAttribute(GDataXMLNode.attributeWithName_stringValue("courseId", issueDef.getCourse().getCourseId()));
				course.addAttribute(GDataXMLNode.attributeWithName_stringValue("reference", issueDef.getCourse().getReference()));
			}
			// Issues are appended in the iteration order of the given collection.
			course.addChild(issueElement);
		}
		exportCourseElement_contentType_filePath(course, contentType, filePath);
	}

	/**
	 * Write exercisesQuestions of given issue with given exercises into a file
	 * Document:
	 * <Exercises></Exercises>
	 */
	public void exportExercisesQuestionsOfIssue_exercises_filePath_contentType(ILPIssueDef issueDef, Collection<ILPExercise> exercises,
			String filePath, String contentType) {
		// wrap exercise collection
		GDataXMLElement exercisesElement = GDataXMLNode
				.elementWithName("exercises");
		// The timestamp records when the element is built, not when the exercises last changed.
		exercisesElement.addAttribute(GDataXMLNode
				.attributeWithName_stringValue("timestamp",
						ConverterUtil.formatISOTimestamp(new Date())));
		// Exercises are written in the order of the given collection, which the fetch path has
		// already sorted.
		addExercisesToElement(exercises, exercisesElement);

		exportIssue_element_contentType_filePath(issueDef, exercisesElement, contentType, filePath);
	}

	/**
	 * Appends one "exercise" child per exercise to the given element without clearing it, so
	 * calling it twice on one element duplicates entries.
	 */
	public void addExercisesToElement(Collection<ILPExercise> exercises,
			GDataXMLElement exercisesElement) {
		for (ILPExercise exercise : exercises)
		{
			GDataXMLElement exerciseElement = GDataXMLNode
					.elementWithName("exercise");
			exerciseElement.addAttribute(GDataXMLNode
					.attributeWithName_stringValue("exerciseId", exercise.getExerciseId()));
			exerciseElement.addAttribute(GDataXMLNode
					.attributeWithName_stringValue("reference", exercise.getReference()));
			// parentReference is written only for exercises that have a parent; top-level
			// exercises simply lack the attribute.
			if (exercise.getParent() != null)
				exerciseElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("parentReference", exercise.getParent().getReference()));
			if (exercise.getTag() != null) {
				exerciseElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("tag", exercise.getTag()));
			}
			if (exercise.getTopicReference() != null) {
				exerciseElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("topicReference", exercise.getTopicReference()));
			}
			if (exercise.getNodeId() != null) {
				exerciseElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("nodeId", exercise.getNodeId()));
			}
			exerciseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("group", ConverterUtil.convertNumberToString_defaultValue(exercise.getGroup(), "")));
			exerciseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("type", ConverterUtil.convertNumberToString_defaultValue(exercise.getType(), "")));
			if (exercise.getSubGroup() != null) {
				exerciseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("subGroup", ConverterUtil.convertNumberToString_defaultValue(exercise.getSubGroup().getCode(), "")));
			}
			exerciseElement.addAttribute(GDataXMLNode
					.attributeWithName_stringValue("title", exercise.getTitle()));
			exerciseElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("level", ConverterUtil.convertNumberToString_defaultValue(exercise.getLevel(), "")));
			exerciseElement.addAttribute(GDataXMLNode
					.attributeWithName_stringValue("order", ConverterUtil.convertNumberToString_defaultValue(exercise.getOrder(), "")));
			exerciseElement.addAttribute(GDataXMLNode
					.attributeWithName_stringValue("difficulty", ConverterUtil.convertNumberToString_defaultValue(exercise.getDifficulty(), "")));
			if (exercise.getHintText() != null) {
				exerciseElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("hintText", exercise.getHintText()));
			}
			if (exercise.getExplanationText() != null) {
				exerciseElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("explanationText",
								exercise.getExplanationText()));
			}
			exerciseElement.addAttribute(GDataXMLNode
					.attributeWithName_stringValue("text", exercise.getText()));
			if (exercise.isRandomized() != null) {
				exerciseElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("randomized", ConverterUtil.convertBooleanToString(exercise
								.isRandomized())));
			}
			if (exercise.getMaxPoints() != null) {
				exerciseElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("maxPoints", ConverterUtil.convertNumberToString_defaultValue(exercise.getMaxPoints(), "")));
			}
			// Unlike the optional attributes above, presentationProperties is always written, as
			// an empty string when null; correctionArgument on questions follows the same rule.
			exerciseElement.addAttribute(GDataXMLNode
					.attributeWithName_stringValue("presentationProperties", exercise.getPresentationProperties() != null ? exercise.getPresentationProperties() : ""));
			// Classification attributes are added after the plain exercise attributes and before
			// any question children.
			addClassificationsOfExercise_toElement(exercise, exerciseElement);

			for (ILPQuestion question : exercise.getQuestions())
			{
				GDataXMLElement questioElement = GDataXMLNode
						.elementWithName("question");
				questioElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("reference", question.getReference()));
				questioElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("answerFormat", ConverterUtil.convertNumberToString_defaultValue(question
						.getAnswerFormat(), "")));
				questioElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("type", ConverterUtil.convertNumberToString_defaultValue(question.getType(), "")));
				questioElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("number", ConverterUtil.convertNumberToString_defaultValue(question.getNumber(), "")));
				// Question text goes through StringHelper.pruneSpecialCharacters, while exercise
				// and answer texts are written as they are.
				questioElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("text", StringHelper.pruneSpecialCharacters(question.getText())));
				questioElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("presentationProperties", question.getPresentationProperties() != null ? question
								.getPresentationProperties() : ""));
				questioElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("correctionType", ConverterUtil.convertNumberToString_defaultValue(question
						.getCorrectionType(), "")));
				questioElement.addAttribute(GDataXMLNode
						.attributeWithName_stringValue("correctionArgument", question.getCorrectionArgument() != null ? question.getCorrectionArgument() : ""));

				// Answers are nested inside their question element, in the question's answer
				// order.
				for (ILPAnswer answer : question.getAnswers())
				{
					// User answers are skipped here; ILPAnswerExporter writes those from
					// question.getUserAnswers() instead.
					if (answer.getAnswerType() == ILPAnswer.AnswerType.ANSWER_TYPE_USER)
						continue;

					GDataXMLElement answersElement = GDataXMLNode
							.elementWithName("answer");
					answersElement.addAttribute(GDataXMLNode
							.attributeWithName_stringValue("reference", answer.getReference()));
					answersElement.addAttribute(GDataXMLNode
							.attributeWithName_stringValue("answerType", ConverterUtil.convertNumberToString_defaultValue(answer.getType(), "")));
					answersElement.addAttribute(GDataXMLNode
							.attributeWithName_stringValue("number", ConverterUtil.convertNumberToString_defaultValue(answer.getNumber(), "")));
					if (answer.getText() != null) {
						answersElement.addAttribute(GDataXMLNode
								.attributeWithName_stringValue("text", answer.getText()));
					}
					questioElement.addChild(answersElement);
				}
				exerciseElement.addChild(questioElement);
			}
			exercisesElement.addChild(exerciseElement);
		}
	}

	/**
	 * Collapses classifications into one attribute per classification type, named
	 * "classificationType_" plus the type code, with names joined by ";". For example, names "A"
	 * and "B" of type 3 give classificationType_3="A;B"; since a HashMap is used, the attributes
	 * are added in no fixed order.
	 */
	private void addClassificationsOfExercise_toElement(ILPExercise exercise, GDataXMLElement exerciseElement)
	{
		Map<String, String> attributes = new HashMap<String, String>();
		for (ILPClassification classification : exercise.getClassifications())
		{
			// Each classification type code yields one key; repeated codes append to the existing
			// value instead of adding another attribute.
			String key = "classificationType_" + classification.getClassificationType().getCode();
			attributes.put(key,
					(attributes.containsKey(key) ?
							attributes.get(key) + ";" : "")
							+ classification.getName());
		}
		for (Map.Entry<String, String> entry : attributes.entrySet())
		{
			exerciseElement.addAttribute(new GDataXMLAttribute(entry.getKey(), entry.getValue()));
		}

	}

}
