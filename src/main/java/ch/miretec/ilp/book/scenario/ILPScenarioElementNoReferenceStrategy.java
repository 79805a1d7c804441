/*
 * Stands in for a scenario element with no valid reference. Loading shows the controller's
 * no-valid-reference page, while storing, script setup and separate-window display do nothing.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPScenarioElement;

import java.util.HashMap;
import java.util.Map;

public class ILPScenarioElementNoReferenceStrategy extends ILPAbstractScenarioElementStrategy {

	public ILPScenarioElementNoReferenceStrategy(ILPScenarioElement element) {
		super(element);
	}

	@Override
	public void storeModel(ScenarioElementController controller) {
	}

	@Override
	public void setupJS(ScenarioElementController controller) throws SystemException {
	}

	@Override
	public void loadModel(ScenarioElementController controller) {
		controller.loadNoValidReferencePage();
	}

	/**
	 * Titles return empty strings, but icon, description, course title, course product, access
	 * path, issue, course and model all return null, so callers must check those.
	 */
	@Override
	public String getTitleOfReferencedModel() {
		return "";
	}

	@Override
	public String getTypeIcon() {
		return null;
	}

	@Override
	public String getTypeDescriptionLocalized() {
		return null;
	}

	@Override
	public String getCourseTitle() {
		return null;
	}

	@Override
	public ILPCourseProduct getCourseProduct() {
		return null;
	}

	@Override
	public String getAccessPath() {
		return null;
	}

	@Override
	public ILPIssueDef getIssue() {
		return null;
	}

	@Override
	public String getIssueTitle() {
		return "";
	}

	@Override
	public ILPCourseDef getCourse() {
		return null;
	}

	@Override
	public Map<String, Object> getModelMapForEvent() {
		// A fresh empty map is returned, so events carry no model entry.
		return new HashMap<>();
	}

	@Override
	public AbstractCoreDataModel getModel() {
		return null;
	}
	
	/**
	 * Without a model there is no fixed layout, and the element may not serve as prolog or epilog.
	 */
	@Override
	public boolean isModelFixedLayout() {
		return false;
	}
	
	@Override
	public void openInSeparateWindow(ScenarioElementController controller) {
	}

	@Override
	public boolean isAllowedAsPrologEpilog() {
		return false;
	}

}
