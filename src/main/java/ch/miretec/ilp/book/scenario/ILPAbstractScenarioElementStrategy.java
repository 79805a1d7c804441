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

import java.util.Map;

/**
 * Base for the per-type behaviour of one scenario element. It keeps the element it was built for,
 * and subclasses supply the view path, icon and titles. They also load, store and open the
 * referenced model through a ScenarioElementController.
 */
public abstract class ILPAbstractScenarioElementStrategy {

	private ILPScenarioElement scenarioElement;

	/**
	 * The element is stored as given, so getScenarioElement returns exactly what was passed in,
	 * null included.
	 */
	public ILPAbstractScenarioElementStrategy(ILPScenarioElement scenarioElement) {
		this.scenarioElement = scenarioElement;
	}

	public ILPScenarioElement getScenarioElement() {
		return scenarioElement;
	}

	/**
	 * @return model from the given scenario element as mapping
	 */
	public abstract Map<String, Object> getModelMapForEvent();

	/**
	 * path to the view in the base directory
	 *
	 * @return
	 */
	public abstract String getAccessPath();

	/**
	 * icon from this scenario element type
	 *
	 * @return
	 */
	public abstract String getTypeIcon();

	/**
	 * description of this scenario element type
	 *
	 * @return
	 */
	public abstract String getTypeDescriptionLocalized();

	/**
	 * handling of the calls from the javascript part to the java part, these methods must be implemented in the
	 * corresponding resource editor
	 * 
	 * @param controller
	 */
	public abstract void setupJS(ScenarioElementController controller) throws SystemException;

	/**
	 * loads the model from this the given scenario element
	 * 
	 * @param controller
	 */
	public abstract void loadModel(ScenarioElementController controller);

	/**
	 * stores model from the given scenario element
	 * 
	 * @param controller
	 */
	public abstract void storeModel(ScenarioElementController controller);

	/**
	 * returns the referenced model from this scenario element
	 * 
	 * @return
	 */
	public abstract AbstractCoreDataModel getModel();

	/**
	 * the title from the current course
	 * 
	 * @return
	 */
	public abstract String getCourseTitle();

	/**
	 * the title for the referenced model
	 * 
	 * @return
	 */
	public abstract String getTitleOfReferencedModel();

	/**
	 * the title from the current issue
	 * 
	 * @return
	 */
	public abstract String getIssueTitle();

	/**
	 * the current course product
	 * 
	 * @return
	 */
	public abstract ILPCourseProduct getCourseProduct();

	/**
	 * the current course definition
	 * 
	 * @return
	 */
	public abstract ILPCourseDef getCourse();

	/**
	 * the current issue definition
	 * 
	 * @return
	 */
	public abstract ILPIssueDef getIssue();

	/**
	 * true if the scenario element is allowed as pro and epilog
	 * 
	 * @return
	 */
	public abstract boolean isAllowedAsPrologEpilog();

	/**
	 * opens the content of this scenario element in a separated page without toolbar, menu, navigation
	 * 
	 * @param controller
	 */
	public abstract void openInSeparateWindow(ScenarioElementController controller);

	/**
	 * returns whether this element has a fixed layout
	 * 
	 * @return
	 */
	public abstract boolean isModelFixedLayout();

	/**
	 * Callbacks a strategy uses to hand its topic, exercise or resource model to the view, to
	 * store it, or to open it in a separate window.
	 */
	public interface ScenarioElementController {

		void storeTopic();

		void loadTopicModel(ILPTopic model);

		/**
		 * Alternative to the load*Model calls when the element has no usable reference to load.
		 */
		void loadNoValidReferencePage();

		void storeExercise();

		void loadExerciseModel(ILPExercise model);

		void storeResource();

		void loadResourceModel(ILPResource model);

		void openExerciseInSeparateWindow(ILPExercise model);

		void openTopicInSeparateWindow(ILPTopic model);

		void openResourceInSeparateWindow(ILPResource model);

		/**
		 * The did-finish-load callbacks may throw SystemException, so every caller must handle or
		 * declare it.
		 */
		void topicDidFinishLoad() throws SystemException;

		void exerciseDidFinishLoad() throws SystemException;

		void resourceDidFinishLoad() throws SystemException;

	}
}
