/*
 * Handles a scenario element that refers to a resource. Loading, storing, script setup and
 * separate-window display go through the controller, and the issue, course and course product come
 * from the resource's issue. A resource may lack a usable title or path of its own, so both are
 * borrowed from the first topic or exercise that references it, preferring one in the resource's
 * issue. Resources may not serve as prolog or epilog.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.HashMap;
import java.util.Map;

public class ILPScenarioElementResourceStrategy extends ILPAbstractScenarioElementStrategy {
	
	
	
	public ILPScenarioElementResourceStrategy(ILPScenarioElement element) {
		super(element);
	}

	@Override
	public void storeModel(ScenarioElementController controller)
	{
		controller.storeResource();
	}

	@Override
	public void setupJS(ScenarioElementController controller) throws SystemException {
		controller.resourceDidFinishLoad();
	}

	@Override
	public void loadModel(ScenarioElementController controller) {
		controller.loadResourceModel(getScenarioElement().getResource());
	}

	@Override
	public String getTitleOfReferencedModel() {
		return getResourceTitle(getScenarioElement().getResource());
	}

	@Override
	public String getTypeIcon() {
		return "content/resource_document_off@2x.png";
	}

	@Override
	public String getTypeDescriptionLocalized() {
		return "scenario.modelContent.label.resource";
	}

	@Override
	public String getCourseTitle() {
		return getCourseProduct().getTitle();
	}

	@Override
	public ILPCourseProduct getCourseProduct() {
		// Walks resource to issue to e-product, so each step must be non-null, and getCourseTitle
		// relies on it.
		return getScenarioElement().getResource().getIssue().getEProduct().determineCourseProduct();
	}
	
	
	/**
	 * Falls back when the title is null or the literal text "null": first to the referencing
	 * topic's full title, then to the referencing exercise's full title, then to the href. For
	 * example, an untitled resource used by no topic but by one exercise takes that exercise's
	 * full title. A result still null or "null" becomes an empty string.
	 */
	private String getResourceTitle(ILPResource resource) {
		String title = resource.getTitle();
		if (title==null ||title.equals("null")) {
			ILPTopic firstTopic = resource.getFirstReferencingTopicPreferringIssue(resource.getIssue());
			if (firstTopic!=null)
				title = firstTopic.getFullTitle();
			else {
				ILPExercise firstExercise = resource.getFirstReferencingExercisePreferringIssue(resource.getIssue());
				if (firstExercise!=null)
					title = firstExercise.getFullTitle();
				else
					title = resource.getHref();
			}
		}
		return (title==null || title.equals("null"))?"":title;
	}

	/**
	 * Uses the referencing topic's access path, else the referencing exercise's id, else an empty
	 * string. Unlike the title, it never looks at the resource's own data.
	 */
	@Override
	public String getAccessPath() {
		ILPResource resource = getScenarioElement().getResource();
		ILPTopic firstTopic = getScenarioElement().getResource().getFirstReferencingTopicPreferringIssue(resource.getIssue());
		if (firstTopic!=null) {
			return firstTopic.getAccessPath();
		}
		ILPExercise firstExercise = getScenarioElement().getResource().getFirstReferencingExercisePreferringIssue(resource.getIssue());
		if (firstExercise!=null) {
			return firstExercise.getExerciseId();
		}
		return "";
	}

	@Override
	public ILPIssueDef getIssue() {
		return getScenarioElement().getResource().getIssue();
	}

	@Override
	public String getIssueTitle() {
		return getIssue().getTitle();
	}

	@Override
	public ILPCourseDef getCourse() {
		return getScenarioElement().getResource().getIssue().getCourse();
	}

	@Override
	public Map<String, Object> getModelMapForEvent() {
		return new HashMap<>();
	}

	@Override
	public AbstractCoreDataModel getModel() {
		return getScenarioElement().getResource();
	}

	@Override
	public void openInSeparateWindow(ScenarioElementController controller) {
		controller.openResourceInSeparateWindow(getScenarioElement().getResource());
	}

	@Override
	public boolean isAllowedAsPrologEpilog() {
		return false;
	}

	@Override
	public boolean isModelFixedLayout() {
		return false;
	}
}
