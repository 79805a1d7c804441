/*
 * Handles a scenario element that refers to a topic. Loading, storing, script setup and
 * separate-window display go through the controller, and titles, access path, issue, course and
 * course product are read from the topic and its issue. User topics are never stored through the
 * controller and never count as fixed layout. Unlike the exercise and resource strategies, topics
 * may serve as prolog or epilog.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.HashMap;
import java.util.Map;

public class ILPScenarioElementTopicStrategy extends ILPAbstractScenarioElementStrategy {

	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioElementTopicStrategy.class);

	public ILPScenarioElementTopicStrategy(ILPScenarioElement element) {
		super(element);
	}

	@Override
	public void storeModel(ScenarioElementController controller) {
		// User topics return before storeTopic, so the controller never stores them here.
		if (getScenarioElement().getTopic().isUserTopic()) {
			return;
		}
		controller.storeTopic();
	}

	@Override
	public void setupJS(ScenarioElementController controller) throws SystemException {
		controller.topicDidFinishLoad();
	}

	@Override
	public void loadModel(ScenarioElementController controller) {
		controller.loadTopicModel(getScenarioElement().getTopic());
	}

	@Override
	public String getTitleOfReferencedModel() {
		return getScenarioElement().getTopic().getFullTitle();
	}

	@Override
	public String getTypeIcon() {
		return "content/resource_topic_off@2x.png";
	}

	@Override
	public String getTypeDescriptionLocalized() {
		return "scenario.modelContent.label.topic";
	}

	@Override
	public String getCourseTitle() {
		return getCourseProduct().getTitle();
	}

	@Override
	public ILPCourseProduct getCourseProduct() {
		// Walks topic to issue to e-product, so each step must be non-null, and getCourseTitle
		// relies on this.
		return getScenarioElement().getTopic().getIssue().getEProduct().determineCourseProduct();
	}

	@Override
	public String getAccessPath() {
		return getScenarioElement().getTopic().getAccessPath();
	}

	@Override
	public ILPIssueDef getIssue() {
		return getScenarioElement().getTopic().getIssue();
	}

	@Override
	public String getIssueTitle() {
		return getIssue().getTitle();
	}

	@Override
	public ILPCourseDef getCourse() {
		return getScenarioElement().getTopic().getIssue().getCourse();
	}

	@Override
	public Map<String, Object> getModelMapForEvent() {
		Map<String, Object> map = new HashMap<>();
		// Event handlers find the topic under the key "topic".
		map.put("topic", getScenarioElement().getTopic());
		return map;
	}

	@Override
	public AbstractCoreDataModel getModel() {
		return getScenarioElement().getTopic();
	}

	@Override
	public boolean isModelFixedLayout() {
		ILPTopic topic = getScenarioElement().getTopic();
		// Fixed layout comes from the topic's course rather than the topic itself. It needs a
		// topic with an issue and course, and user topics never count as fixed.
		return ((topic != null) && (topic.getIssue().getCourse().isFixedLayout()) && (!topic.isUserTopic()));
	}

	@Override
	public void openInSeparateWindow(ScenarioElementController controller) {
		controller.openTopicInSeparateWindow(getScenarioElement().getTopic());
	}

	@Override
	public boolean isAllowedAsPrologEpilog() {
		return true;
	}

}
