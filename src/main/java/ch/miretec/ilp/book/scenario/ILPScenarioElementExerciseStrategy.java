/*
 * Handles a scenario element that refers to an exercise. Loading, storing, script setup and
 * separate-window display are delegated to the controller's exercise methods, and titles, issue,
 * course and course product are read from the exercise and its issue. The icon and description are
 * a fixed image path and message key. Exercises may not serve as prolog or epilog.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPScenarioElement;

import java.util.HashMap;
import java.util.Map;

public class ILPScenarioElementExerciseStrategy extends ILPAbstractScenarioElementStrategy {
	
	
	
	public ILPScenarioElementExerciseStrategy(ILPScenarioElement element) {
		super(element);
	}

	@Override
	public void storeModel(ScenarioElementController controller) {
		controller.storeExercise();
	}

	@Override
	public void loadModel(ScenarioElementController controller) {
		controller.loadExerciseModel(getScenarioElement().getExercise());
	}

	@Override
	public void setupJS(ScenarioElementController controller) throws SystemException {
		controller.exerciseDidFinishLoad();
	}

	@Override
	public String getTitleOfReferencedModel() {
		return getScenarioElement().getExercise().getTitle();
	}

	@Override
	public String getTypeIcon() {
		return "content/resource_exercise_off@2x.png";
	}

	@Override
	public String getTypeDescriptionLocalized() {
		return "scenario.modelContent.label.exercise";
	}

	@Override
	public String getCourseTitle() {
		return getCourseProduct().getTitle();
	}

	@Override
	public ILPCourseProduct getCourseProduct() {
		// Walks exercise to issue to e-product, so each step must be non-null, and getCourseTitle
		// relies on this result.
		return getScenarioElement().getExercise().getIssue().getEProduct().determineCourseProduct();
	}

	@Override
	public String getAccessPath() {
		// The exercise id serves as the access path.
		return getScenarioElement().getExercise().getExerciseId();
	}

	@Override
	public ILPIssueDef getIssue() {
		return getScenarioElement().getExercise().getIssue();
	}

	@Override
	public String getIssueTitle() {
		return getIssue().getTitle();
	}

	@Override
	public ILPCourseDef getCourse() {
		return getScenarioElement().getExercise().getIssue().getCourse();
	}

	@Override
	public Map<String, Object> getModelMapForEvent() {
		Map<String, Object> map = new HashMap<>();
		// Event handlers find the exercise under the key "exercise".
		map.put("exercise", getScenarioElement().getExercise());
		return map;
	}

	@Override
	public AbstractCoreDataModel getModel() {
		return getScenarioElement().getExercise();
	}
	
	@Override
	public boolean isModelFixedLayout() {
		ILPExercise exercise = getScenarioElement().getExercise();
		// Unlike topics, layout comes from the exercise's own "fixedLayout" property, read with
		// false as its default. A missing exercise also gives false.
		return (exercise != null) && (exercise.propertyBoolean_defaultValue("fixedLayout", false));
	}
	
	@Override
	public void openInSeparateWindow(ScenarioElementController controller) {
		controller.openExerciseInSeparateWindow(getScenarioElement().getExercise());
	}
	
	@Override
	public boolean isAllowedAsPrologEpilog() {
		return false;
	}

}
