package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILPTimer;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewScenario;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.ILPFilePickerContext;
import ch.miretec.ilp.base.he.ILPFilePickerContext.ILPFilePickerCallback;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.etesting.ILPETestingClient;
import ch.miretec.ilp.book.etesting.ILPETestingCredentials;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenario.ScenarioStatus;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioDefinitionStatus;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioOwner;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioPlayMode;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioType;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification.ILPScenarioRequirement;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPScenarioContext;
import ch.miretec.ilp.book.scenario.ILPScenarioException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.scenario.ILPScenarioReviewAllConfiguration;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter.ShowExerciseProcessed;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter.ShowExerciseRating;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.book.syn.ILPSynchronizer;
import ch.miretec.ilp.book.syn.ex.ILPScenarioExporter;
import ch.miretec.ilp.book.syn.im.ILPScenarioImporter;
import ch.miretec.ilp.book.syn.im.ILPScenarioImporter.ILPScenarioImportException;
import ch.miretec.ilp.book.syn.im.ILPScenarioImporter.ILPScenarioImportRequirementsException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.ILPResourceDetailViewController;
import ch.miretec.ilp.vc.etest.ILPETestTypes;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageState;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageTarget;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessageCommand;
import ch.miretec.ilp.view.ILPViewMediator;

import com.j256.ormlite.dao.CloseableIterator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The timer created in the constructor reports back through the ILPTimerDelegate methods
 * handleTimerEvent, handleCountdownEvent and handleClockEvent, so this controller both starts the
 * timer and reacts to it.
 */
public class ILPScenarioViewController extends ILPAbstractWebV2ViewController implements ILPTimer.ILPTimerDelegate {
	public static final String SCENARIO_BASE_URL = "scenario/";
	/**
	 * handleScenarioCommand tests this prefix only after the three more specific
	 * context/redirect/topic, course and exercise prefixes. A command reaches
	 * handleRequestRedirectWithContext only when none of those matched first.
	 */
	public static final String JS_INJECT_COMMAND_BACK = "context/redirect";
	/**
	 * handleScenarioCommand tests this prefix after start/static, start/dynamic and start/repeat.
	 * It maps to navigateToStartCurrentScenario, which starts a scenario that was created earlier,
	 * for example one held back for its prolog page.
	 */
	public static final String JS_INJECT_COMMAND_START = "start/current";
	
	/**
	 * Used to determine which action caused a refresh of the scenario section <it>after</it> saving a ScenarioDefinition 
	 */
	public static enum ScenarioRefresh {
		/**
		 * no refresh pending
		 */
		SCENARIO_NO_REFRESH,
		/**
		 * signals the webviewDelegate that the edit view of a scenario has to be refreshed
		 */
		SCENARIO_REFRESH_EDIT_VIEW,
		/**
		 * signals the webviewDelegate that the scenario overview has to be refreshed
		 */
		SCENARIO_REFRESH_OVERVIEW,
		/**
		 * signals the webviewDelegate that the view must navigate back to the import section
		 */
		SCENARIO_REFRESH_IMPORT,
	}
	
	/**
	 * Delegate methods that handle the scenario overview and scenario navigation, as well as initial loading of scenarios. Links to the webviewDelegate
	 */
	public static interface ScenarioViewDelegate{
		
		
		/**
		 * Set the toolbar state when a regular Topic or Exercise / course is displayed
		 * @param targetExercise
		 * @param disableGoBack disables the goBack button explicitely
		 */
		public void updateToolbarForTopicExercise(ILPIssueDef targetExercise, boolean disableGoBack);
		
		/**
		 * Set the toolbar state when a Resource is displayed. Disables goBack and hide nex and previous buttons
		 */
		public void updateToolbarForResource();
		
		/**
		 * Sets the tooblar state when there is currently no refernced page ie. on resources or imports. Disables goBack as well as solution- and correctedMode toggles
		 * */
		public void updateToolbarForNoReferencePage();
			
		/**
		 * Registers an internal refresh event with the delegate. The refresh can be detected and handled later
		 * @param referencedPk the pk of the definition, can be null
		 * @param refreshType the type of refresh that occurred
		 * @see {@link ScenarioRefresh}
		 */
		public void registerRefreshEvent(Integer referencedPk, ScenarioRefresh refreshType);
		
		/**
		 * Disables internal refresh events.
		 */
		public void resetRefreshEvent();
		
		/**
		 * Sets the webviewDelegate to a section of the scenario menu when an prepared element is about to be loaded. 
		 * Used in conjunction with {@link #loadModel()}
		 */
		public void willStartLoadingPage();
		
		/**
		 * Store the current state of the model.
		 */
		public void storeCurrentModel();
		
		/**
		 * Load the model to display. Prepare the detail view, ie. exercisePage and set the initial toggle states before web content is loaded
		 * @throws ILPScenarioException
		 */
		public void loadModel() throws ILPScenarioException;

		/**
		 * Determines whether further processing is needed before the delegate can perform a navigation to the next scenarioElement result
		 */
		public boolean furtherProcessingNeededBeforeNavigate();
		
		/**
		 * Sets the state to scenarioSection main, create and edit, ie. when navigating to any of these subsections
		 */
		public void enterAdministrationSection();
		
		/**
		 * Sets the state to scenarioSection overview, ie. when navigating to an overview page
		 */
		public void enterOverviewSection();
		
		/**
		 * Sets the state to scenarioSection ReviewAll, ie. when navigating to the review of a scenario
		 */
		public void enterScenarioReviewSection();
		
		/**
		 * Sets the state to scenarioReview, ie. when a scenario is about to start and the webviizDelegate should prepare the details view accordingly.
		 */
		public void enterScenarioTestSection();
		
		/**
		 * Sets the state to scenarioReview, ie. when a scenario is about to start and the webviizDelegate should prepare the details view accordingly. Set the scenario timer to the given deadline.
		 */
		public void enterScenarioTestSection(int timeLeft);
		
		/**
		 * Leaves the scenario play mode
		 */
		public void exitScenarioPlayMode();
		
		/**
		 * Hides any active overlay
		 */
		public void hideOverlay();
		
		/**
		 * Shows an overlay with the given message
		 * @param message
		 */
		public void showOverlay(String message);
		
		/**
		 * Ask the webviewDelegate to load and show the prologPage for the given topic
		 * @param topicProlog
		 */
		public void loadProlog(ILPTopic topicProlog);
		
		/**
		 * Ask the webviewDelegate to load and show the epilogPage for the given topic
		 * @param topicEpilog
		 */
		public void loadEpilog(ILPTopic topicEpilog);
		
		/**
		 * Saves states and answers directly on the elements
		 */
		public void saveLoadAnswersOnExercises();
		
		/**
		 * Saves states and answers only on the scenario
		 */
		public void saveLoadAnswersOnScenario();
	
		/**
		 * Toggle correction mode when user presses button. 
		 */
		public void toggleCorrectedMode();
		
		/**
		 * Toggle solution mode when user presses button.
		 */
		public void toggleSolutionMode();
		
		/**
		 * Set the timer clock to given timeLeftInSeconds
		 *
		 */
		public void updateTimerText(int timeInSec);
		
		/**
		 * Opens a running model in an external window.
		 * @param scenarioElement
		 */
		public void requestOpenModelInExtWindow(ILPScenarioElement scenarioElement);
		
		/**
		 * Get the current {@link ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode} of the strategy
		 */
		public ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode getCurrentAnswerDisplayMode();
	
	};
	
	/**
	 * Declares no methods of its own. It combines the delegates of the eBook, exercise and
	 * resource detail controllers into one type, so a single object can serve all three detail
	 * views of a scenario.
	 */
	public static interface ScenarioAdditionalViewDelegate extends ILPEBookDetailViewController.EBookDetailViewControllerDelegate, ILPExerciseDetailViewController.ExerciseDetailViewControllerDelegate, ILPResourceDetailViewController.ResourceDetailViewControllerDelegate{

	};
	
	
	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioViewController.class);
	/**
	 * Holds the criteria for dynamic scenarios: issues, classifications, order, progress, rating
	 * and difficulty. Its allowed courses are recomputed on every getExerciseSettingsFilter call,
	 * not only here at construction.
	 */
	protected ILPExerciseSettingsFilter exerciseSettingsFilter;
	/**
	 * Kept with its concrete UIWebViewScenario type, next to the inherited webView, so
	 * searchAndGetNumberOfResults can call injectNumberOfResults on it.
	 */
	private UIWebViewScenario scenarioWebView; // the scenarioView is the part of the scenarioOverview that will handle the scenario navigation
	/**
	 * Reset before the first element of a run is loaded and again in invokeFinishScenario. Its
	 * stopwatch time is read and restarted on every element change, and it is passed to the
	 * manager when the run finishes.
	 */
	private ILPScenarioTimer timeManager;
	private ScenarioViewDelegate scenarioDelegate;
	
	/**
	 * Set to true only when the import view is rendered. It is consumed by the next loaded
	 * command, which clears it and starts one background install of missing mandant
	 * configurations.
	 */
	private boolean importMandantConfigs;
	
	/**
	 * These four overview filters start as UNDEFINED values. handleRequestSetFilter changes one at
	 * a time, and getFilteredScenarioSpecifications passes all four to the course manager on every
	 * overview render.
	 */
	private ScenarioOwner filterOwner = ScenarioOwner.SCENARIO_OWNER_UNDEFINED;
	private ScenarioType filterType = ScenarioType.SCENARIO_TYPE_UNDEFINED;
	private ScenarioPlayMode filterMode = ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED;
	private ScenarioDefinitionStatus filterStatus = ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_UNDEFINED;
	
	/**
	 * Lock for the background threads started by injectOverlayData. A second showOverlay request
	 * waits here instead of building statistics at the same time as the first.
	 */
	private Object overlayMutex = new Object();
	/**
	 * Guards next, previous and jumpTo requests. It is set under synchronized(this) in the web
	 * view callback and cleared once the command has run, so requests that arrive in between are
	 * dropped.
	 */
	private boolean busyNavigation = false;
	/**
	 * True between scenarioIsStarting in loadFirstElementAndPrepareTimer and the first
	 * scenarioElementLoaded. While it is true, a finished page load starts the timer and stopwatch
	 * exactly once.
	 */
	private boolean scenarioStarting;
	
	/**
	 * The scenario web view is kept under two types: the superclass receives it as the generic
	 * webView, and it is also stored as scenarioWebView. The delegate must be non-null, because
	 * nearly every navigation method calls it without a check.
	 */
	public ILPScenarioViewController(UIWebViewScenario webViewScenario, ILPAbstractDetailViewController.BrowserViewControllerDelegate browserDelegate, ScenarioViewDelegate scenarioDelegate) {
		super(webViewScenario,browserDelegate);
		this.setScenarioWebView(webViewScenario);
		this.scenarioDelegate = scenarioDelegate;
		
		// Installs the builder that getHtmlBuilder later casts to ILPScenarioHTMLBuilder. The
		// builder receives this controller, so it can read controller state such as the exercise
		// filter.
		this.setHtmlBuilder(new ILPScenarioHTMLBuilder(this));
		
		this.exerciseSettingsFilter = new ILPExerciseSettingsFilter();
		// Gets null when no loaded course is excluded, and otherwise the reduced course list, as
		// described at checkRestrictionsAndGetAllowedCourses.
		this.exerciseSettingsFilter.setAllowedCourses(checkRestrictionsAndGetAllowedCourses());
		this.timeManager = new ILPScenarioTimer(this);
		this.scenarioStarting = false;
		this.importMandantConfigs = false;
	}
	
	/**
	 * The cast holds as long as setHtmlBuilder is only given ILPScenarioHTMLBuilder instances,
	 * which is what the constructor installs.
	 */
	@Override
	public ILPScenarioHTMLBuilder getHtmlBuilder() {
		return (ILPScenarioHTMLBuilder) super.getHtmlBuilder();
	}
	
	public void createToolbar(ILPIssueDef targetIssue, boolean disableGoBack) {
		scenarioDelegate.updateToolbarForTopicExercise(targetIssue, disableGoBack);
	}
	
	public void updateToolbarResource() {
		scenarioDelegate.updateToolbarForResource();
	}
	
	/**
	 * Provide the user with the complete list of all his scenarios. ie when navigating back from creation or edit view
	 */
	public void navigateToOverview() {
		// The section state and the refresh event are set before the page is replaced, so a later
		// refresh reopens the overview. Prepared box messages are injected after setText, so
		// messages queued by a save, import or delete show on the freshly rendered overview.
		try {
			scenarioDelegate.enterOverviewSection();
			// The null pk means the overview refresh is not tied to any one definition, unlike the
			// edit view refresh registered in navigateToEdit.
			scenarioDelegate.registerRefreshEvent(null, ScenarioRefresh.SCENARIO_REFRESH_OVERVIEW);
			String html = getHtmlBuilder().getOverview(getFilteredScenarioSpecifications());
			webView.setText(html);
			injectAllPreparedBoxMessages();
			
		}catch (Exception e) {
			logger.error("Could not navigate to scenario overview", e);
		}
	}
	/**
	 * Goes through redirectAfterUpdate, which renders the overview and opens the definition's
	 * detail view 400 ms later. A missing pk only fails inside that delayed runnable.
	 */
	public void navigateToOverviewAndShowDef(ExtendedHashMap<String, String> params) {
		try {
			String scenarioDefPk = params.get("pk");
			redirectAfterUpdate(scenarioDefPk);
		}catch (Exception e) {
			logger.error("Could not navigate to overview and show definition. params: "+ArrayUtils.toString(params),e);
		}
	}
	
	/**
	 * Provide the user with the import guide, to import scenario files
	 */
	public void navigateToImport() {
		// importMandantConfigs is raised before setText. The loaded command that the new page
		// sends back then starts handleRequestInstallMandantConfigs once for the listed import
		// specifications.
		try {
			scenarioDelegate.enterAdministrationSection();
			scenarioDelegate.registerRefreshEvent(null, ScenarioRefresh.SCENARIO_REFRESH_IMPORT);
			List<ILPScenarioSpecification> importSpecifications = ILPCourseManager.instance().fetchAllSpecificationsToImport();
			String html = getHtmlBuilder().getImportView(importSpecifications);
			importMandantConfigs = true;
			webView.setText(html);
			injectAllPreparedBoxMessages();
			
		}catch (Exception e) {
			logger.error("Could not navigate to scenario importView", e);
		}
	}
	
	/**
	 * Registers an import refresh, not an overview refresh, so a refresh after viewing a
	 * specification returns to the import section. A missing or non-numeric pk makes
	 * Integer.valueOf throw, and the error is only logged.
	 */
	public void navigateToViewSpecification(ExtendedHashMap<String, String> params) {
		try {
			scenarioDelegate.enterAdministrationSection();
			scenarioDelegate.registerRefreshEvent(null, ScenarioRefresh.SCENARIO_REFRESH_IMPORT);
			String scenarioSpecificationPk = params.get("pk");
			
			ILPScenarioSpecification specification = ILPCourseManager.instance().fetchScenarioSpecificationByPk(Integer.valueOf(scenarioSpecificationPk));
			
			// Unlike the full page renders, the specification is placed into the detail area
			// through setAndShowDetail, and the surrounding page stays as it is.
			String detailHtml = getHtmlBuilder().injectSpecificationView(specification);
			setAndShowDetail(detailHtml);
			
		}catch (Exception e) {
			logger.error("Could not navigate to view specification. params: "+ArrayUtils.toString(params), e);
		}
	}
	/**
	 * Provide the user with the create options for a scenario, ie choose the type of the scenario
	 */
	public void navigateToCreate() {
		try {
			scenarioDelegate.enterAdministrationSection();
			webView.setText(getHtmlBuilder().getCreateView());
			
		}catch (Exception e) {
			logger.error("Could not navigate to create scenario view", e);
		}
	}
	
	/**
	 * Provide the user with the view to create a static structure of a scenario
	 */
	public void navigateToCreateStatic() {
		try {
			scenarioDelegate.enterAdministrationSection();
			String html = getHtmlBuilder().getCreateStatic();
			webView.setText(html);
			
		}catch (Exception e) {
			logger.error("Could not navigate to create static scenario view", e);
		}
	}
	
	/**
	 * Provide the user with the view to create a dynamic structure of a scenario
	 */
	public void navigateToCreateDynamic() {
		// The filter is reset before the dynamic create form renders, so issue, classification,
		// order and difficulty choices from an earlier edit or start do not preselect the new
		// form. willStartLoadingPage then switches the delegate to the section it prepares for
		// loading.
		try {
			scenarioDelegate.enterAdministrationSection();
			resetExerciseSettingsFilter();
			scenarioDelegate.willStartLoadingPage();
			String html = getHtmlBuilder().getCreateDynamic();
			webView.setText(html);
			
		}catch (Exception e) {
			logger.error("Could not navigate to create dynamic scenario view", e);
		}
	}
	
	/**
	 * Shows a read-only view of an existing definition.
	 */
	public void navigateToViewDefinition(ExtendedHashMap<String, String> params) {
		// Parses the pk and delegates to the int overload. A bad pk is logged here, and unlike the
		// int overload it does not fall back to the overview.
		try {
			String scenarioDefPk = params.get("pk");
			navigateToViewDefinition(Integer.valueOf(scenarioDefPk).intValue());
		}	catch (Exception e) {
			logger.error("Could not navigate to scenario definition view", e);
		}
	}
	
	/**
	 * Only static definitions have a fullscreen view. Any other type, or a missing definition,
	 * throws inside the try and ends in navigateToOverview. Unlike navigateToViewDefinition(int),
	 * no refresh event is registered here.
	 */
	public void navigateToViewDefinitionFullscreen(int scenarioDefPk) {

		try {
			scenarioDelegate.enterOverviewSection();
			ILPScenarioDefinition scenarioDef = ILPCourseManager.instance().fetchScenarioDefByPK(scenarioDefPk);
			if(scenarioDef==null) {
				throw new ILPScenarioException("Could not navigate to view scenario definition. scenarioDef is null");
			}
			String html = "";
			//show View depending on Scenario-Type
			switch (scenarioDef.getType()) {
			case SCENARIO_TYPE_STATIC:
				html = getHtmlBuilder().navigateToViewScenarioDefinitionStatic(scenarioDef);
				webView.setText(html);
				injectAllPreparedBoxMessages();
				break;
			default:
				throw new ILPScenarioException("Could not navigate to view scenario definition. scenarioDef Type not supported: "+scenarioDef.getType());
			
			}
			
		}catch (Exception e) {
			logger.error("Could not navigate to scenario definition view", e);
			navigateToOverview();
		}
	}
	
	/**
	 * Shows a read-only view of an existing definition.
	 */
	public void navigateToViewDefinition(int scenarioDefPk) {

		// Static and dynamic definitions each get their own builder method. A null definition or
		// another type throws, and the catch shows the overview instead of leaving the page
		// unchanged.
		try {
			scenarioDelegate.enterOverviewSection();
			scenarioDelegate.registerRefreshEvent(null, ScenarioRefresh.SCENARIO_REFRESH_OVERVIEW);
			ILPScenarioDefinition scenarioDef = ILPCourseManager.instance().fetchScenarioDefByPK(scenarioDefPk);
			if(scenarioDef==null) {
				throw new ILPScenarioException("Could not navigate to view scenario definition. scenarioDef is null");
			}
			String html = "";
			//show View depending on Scenario-Type
			switch (scenarioDef.getType()) {
			case SCENARIO_TYPE_STATIC:
				html = getHtmlBuilder().injectViewScenarioDefinitionStatic(scenarioDef);
				break;
			case SCENARIO_TYPE_DYNAMIC:
				html = getHtmlBuilder().injectViewScenarioDefinitionDynamic(scenarioDef);
				break;
			default:
				throw new ILPScenarioException("Could not navigate to view scenario definition. scenarioDef Type not supported: "+scenarioDef.getType());
			
			}
			// The HTML passes through both StringHelper helpers, first replacing apostrophes in
			// text nodes and then preparing it for JavaScript, before it reaches setAndShowDetail.
			// The other detail views in this class pass builder output on directly.
			setAndShowDetail(StringHelper.prepareStringForJavaScriptExecution(StringHelper.replaceAposInTextNodesOfHtml(html)));
			
			injectAllPreparedBoxMessages();
		}catch (Exception e) {
			logger.error("Could not navigate to scenario definition view", e);
			navigateToOverview();
		}
	}
	
	/**
	 * Reads the key scenarioPk, not pk, so callers must use that name. A scenario that cannot be
	 * loaded or rendered leads back to the overview.
	 */
	public void navigateToViewScenario(ExtendedHashMap<String, String> params) {
		try {
			scenarioDelegate.enterOverviewSection();
			scenarioDelegate.registerRefreshEvent(null, ScenarioRefresh.SCENARIO_REFRESH_OVERVIEW);
			String scenarioPk = params.get("scenarioPk");
			ILPScenario scenario = ILPCourseManager.instance().fetchScenarioByPK(Integer.valueOf(scenarioPk));
			
			String detailHtml = getHtmlBuilder().injectViewScenario(scenario);
			
			setAndShowDetail(detailHtml);
			injectAllPreparedBoxMessages();
		}catch (Exception e) {
			logger.error("Could not navigate to scenario view", e);
			navigateToOverview();
		}
	}
	
	/**
	 * Same as navigateToViewScenario, but it uses the closeable builder variant and registers no
	 * refresh event, so a later refresh does not return to it.
	 */
	public void navigateToViewScenarioCloseable(ExtendedHashMap<String, String> params) {
		try {
			scenarioDelegate.enterOverviewSection();
			String scenarioPk = params.get("scenarioPk");
			ILPScenario scenario = ILPCourseManager.instance().fetchScenarioByPK(Integer.valueOf(scenarioPk));
			String detailHtml = getHtmlBuilder().injectViewScenarioCloseable(scenario);
			setAndShowDetail(detailHtml);
			injectAllPreparedBoxMessages();
		}catch (Exception e) {
			logger.error("Could not navigate to scenario view fullscreen", e);
			navigateToOverview();
		}
	}
	
	/**
	 * Calls {@link #navigateToEdit(int)} with the pk of the definition fetched from the params
	 * @param params
	 */
	public void navigateToEdit(ExtendedHashMap<String, String> params) {
		// Both a non-numeric pk here and any failure in the int overload end in the same edit
		// error notice.
		try {
			String scenarioDefPk = params.get("pk");
			navigateToEdit(Integer.valueOf(scenarioDefPk).intValue());
		}catch (Exception e) {
			logger.error("Could not navigate to edit view for scenario definition with params: "+ArrayUtils.toString(params),e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.edit.error");
		}
	}
	
	/**
	 * Provide the user with an edit view depending on the ScenarioType
	 * @param scenarioDefPk
	 */
	public void navigateToEdit(int scenarioDefPk) {

		// The refresh event carries this pk, so refreshElementsInEditView can rebuild this edit
		// view later. A pk without a stored definition makes getType throw, and the user sees the
		// edit error notice.
		try {
			scenarioDelegate.enterAdministrationSection();
			scenarioDelegate.registerRefreshEvent(scenarioDefPk, ScenarioRefresh.SCENARIO_REFRESH_EDIT_VIEW);
			ILPScenarioDefinition scenarioDef = ILPCourseManager.instance().fetchScenarioDefByPK(scenarioDefPk);
			String html = "";
			//show view depending on Scenario-Type
			switch (scenarioDef.getType()) {
			case SCENARIO_TYPE_STATIC:
				html = getHtmlBuilder().getEditStatic(scenarioDef);
				break;
			case SCENARIO_TYPE_DYNAMIC:
				resetExerciseSettingsFilter();
				// The dynamic filter is reset and then loaded from the rule JSON stored on the
				// definition. The edit form then shows the saved criteria, and the next save
				// writes them back through toJSON.
				getExerciseSettingsFilter().loadSettingsFromJSON(scenarioDef.getRule());
				html = getHtmlBuilder().getEditDynamic(scenarioDef);
				break;
			default:
				logger.info("Unknown type of ILPScenarioDefinition with PK: "+scenarioDef.getPk());
				break;
			}
			webView.setText(html);
			
		}catch (Exception e ) {
			logger.error("Could not navigate to edit view for scenario definition with pk: "+scenarioDefPk,e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.edit.error");
		}
	}
	
	/**
	 * navigates to the overview page of a running scenario. A landing page can be configured by providing a resource file with the href "assets/scenarioLandingPage.html"
	 */
	public void navigateToLandingScenario() {
		// Uses whichever scenario the manager holds as current. If there is none, the overload's
		// scenario access throws and the error is only logged.
		try {
			navigateToLandingScenario(ILPScenarioManager.getInstance().getCurrentScenario());
		}catch (Exception e) {
			logger.error("Could not naviate to scenario landing page for scenario",e);
		}
	}
	public void navigateToLandingScenario(int pk) {
		try {
			navigateToLandingScenario(ILPCourseManager.instance().fetchScenarioByPK(pk));
		}catch (Exception e) {
			logger.error("Could not naviate to scenario landing page for scenario", e);
		}
	}
	
	/**
	 * For an eTest the rating submission runs before the page is built, and it blocks this call
	 * until the client returns. The landing page can therefore reflect the updated submit state
	 * held in the scenario context.
	 */
	public void navigateToLandingScenario(ILPScenario scenario) {
		try {
			scenarioDelegate.enterOverviewSection();
			if(scenario.isETest()) {
				handleSubmitEtestRating(scenario);
			}
			
			String landingPage=null;
			// A course resource at assets/scenarioLandingPage.html replaces the standard landing
			// page. Its content is handed to the builder as a template together with the scenario.
			String customLandingPage = getCustomLandingPage();
			if(customLandingPage==null) {
				landingPage = getHtmlBuilder().getLandingScenario(scenario);
			}else {
				landingPage = getHtmlBuilder().getCustomLandingScenario(scenario, customLandingPage);
			}
			
			// On Android the text is set from a UI-thread runnable 400 ms later. The method has
			// already returned by then, and the captured copy of the page is the one shown.
			if(SystemHelper.isAndroidSystem()) {
				//force a delay. ANDROID-workaround
				final String finalLandingPage = landingPage;
				ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
					@Override
					public void run() {
						webView.setText(finalLandingPage);						
					}
				}, 400);
				
			}else {
				webView.setText(landingPage);
			}
			
			
		}catch (Exception e) {
			logger.error("Could not naviate to scenario landing page for scenario",e);
		}
	}
	
	/**
	 * Returns null in four cases: no scenario context, no matching resource in the context course,
	 * a lookup error, or a resource with null data. Each of these selects the standard landing
	 * page.
	 */
	private String getCustomLandingPage() {
		try {
			ILPScenarioContext ctx = ILPBookRegistry.instance().getScenarioContext();
			if(ctx==null)return null;
			ILPCourseDef courseDef= ctx.getContextCourse();
			ILPResource resource = ILPCourseManager.instance().fetchResourceWithHRef_course("assets/scenarioLandingPage.html",courseDef );
			if(resource!=null) {
				return resource.getDataString();
			}else {
				return null;
			}
			
		} catch (Exception e) {
			logger.error("Could not get resource for custom scenario landing page",e);
			return null;
		}
		
	}

	// Scenario Control
	
	/**
	 * Navigates to start a static scenario definition. Calls {@link #navigateToStartStatic(String, String, boolean)} with the params
	 * @param params
	 */
	public void navigateToStartStatic(ExtendedHashMap<String, String> params) {
		// launch_mode may be absent. The overload then falls back to play mode 0, and forceNew is
		// false for requests from the page.
		try {
			navigateToStartStatic(params.get("pk"), params.get("launch_mode"), false);
		}catch (Exception e) {
			logger.error("Could not create and start scenario from definition with params: "+ArrayUtils.toString(params),e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.start.error");
		}
	}
	/**
	 * Creates a scenario from the static definition and starts it, or shows its prolog page first
	 * @param scenarioDefPkAsString
	 * @param launchModeString
	 * @param forceNew
	 */
	public void navigateToStartStatic(String scenarioDefPkAsString, String launchModeString, boolean forceNew) {
		// Flow: load the definition, refuse it when no element is referenced, resolve the play
		// mode, and create the scenario as current. Then show its prolog page, or start it and
		// load its first element.
		try {
			int scenarioDefPk = Integer.valueOf(scenarioDefPkAsString);
			ILPScenarioDefinition scenarioDef = ILPCourseManager.instance().fetchScenarioDefByPK(scenarioDefPk);
			
			// A null or empty definition stops here with a notice, before any scenario row is
			// created.
			if(!ILPScenarioManager.getInstance().hasScenarioDefReferencedElements(scenarioDef)) {
				logger.warn("Could not start scenario definition. definition has no elements");
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.empty.elements.error");
				return;
			}
			// Example: a launch_mode of "" or null gives ScenarioPlayMode.get(0), while "2" is
			// looked up by its string form.
			ScenarioPlayMode launchMode = StringUtils.isBlank(launchModeString) ? ScenarioPlayMode.get(0) : ScenarioPlayMode.get(launchModeString);
			
			ILPScenarioManager.getInstance().createScenarioFromDefinition(scenarioDef,launchMode,forceNew);
			// When a prolog page exists, the created scenario is not started here.
			// navigateToStartCurrentScenario, reached through the start/current command, starts
			// the current scenario later.
			if(ILPScenarioManager.getInstance().getCurrentScenario().hasPrologPage()) {
				ILPScenario scenario = ILPScenarioManager.getInstance().getCurrentScenario();
				scenarioDelegate.loadProlog(scenario.getProlog().getTopic());
			}else {
				ILPScenarioManager.getInstance().startCurrentScenario();
				loadFirstElementAndPrepareTimer();	
			}
			
			
		}catch (Exception e) {
			logger.error("Could not create and start scenario from definition",e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.start.error");
		}
	}
	
	/**
	 * special service for context-scenarios so it is possible to continue scneario-rungs. begins from latest scenario created with pk 
	 * @param pk
	 * @param launchMode
	 * @param forceNew
	 */
	public void navigateToStartStaticFromExternal(String pk, String launchMode, boolean forceNew) {
		// Single-execution definitions start at most one run through this path. With no earlier
		// run, or only a CREATED one, a new start is made with the caller's forceNew. A RUNNING
		// run is continued, and any other status shows that run's landing page. Other definitions
		// start fresh with forceNew false.
		try {
			ILPScenarioDefinition scenarioDef= ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(pk));
			if(scenarioDef.getPlayConfiguration().isSingleExecution()) {
				//single execution: continue a running scenario or show the landing page of the latest one
				ILPScenario scenario = ILPCourseManager.instance().fetchLatestScenarioOfDefinitionByPk(Integer.valueOf(pk));
				if(scenario==null||scenario.getStatusEnum()==ScenarioStatus.SCENARIO_STATUS_CREATED) {
					navigateToStartStatic(pk, launchMode, forceNew);
				}else {
					if(scenario.getStatusEnum()==ScenarioStatus.SCENARIO_STATUS_RUNNING) {
						navigateToStartContinue(scenario);
					}else {
						navigateToLandingScenario(scenario);
					}
				}
			}else {
				//not single execution: start new
				navigateToStartStatic(pk, launchMode, false);
			}
		}catch (Exception e) {
			logger.error("Could not navigateToStartStatic from external call", e);
		}
	}

	
	/**
	 * Treats the duration as seconds. The end is start + (int)(duration + 1) * 1000 ms, and the
	 * present is pushed forward by the seconds already recorded on the element results. Example:
	 * start 10:00:00 and duration 1800 give an end of 10:30:01. At 10:20:00 with 300 s recorded,
	 * the projected 10:25:00 is earlier, so the result is true. Runs without a duration always
	 * have time left.
	 */
	private boolean isTimeLeftForETest(ILPScenario scenario) {
		if (!scenario.hasDuration()) {
			return true;
		}
	
		Date endDate = scenario.getStartDate();
		// The cast binds to (duration + 1.0f) before the multiplication, so a duration of 59.5
		// becomes 60 and then 60000 ms.
		int intDur = (int) (scenario.getDuration() + 1.0f) * 1000;
		endDate.setTime(endDate.getTime() + intDur);
	
		Date currentDateWithDurationSpend = new Date();
		int durationSpend = (int) scenario.getTotalDurationFromElementResults() * 1000;
		currentDateWithDurationSpend.setTime(currentDateWithDurationSpend.getTime() + durationSpend);
	
		logger.info("Projected End date for scenario: " + endDate + " currentDateWithDurationSpend: " + currentDateWithDurationSpend);
	
		return currentDateWithDurationSpend.compareTo(endDate) < 0;
	}
	
	/**
	 * Failures are logged and not rethrown. navigateToStartContinue therefore shows the landing
	 * page even when the DURATION_REACHED status could not be stored.
	 */
	private void updateScenarioStatus(ILPScenario scenario, ScenarioStatus newStatus) {
		try {
			scenario.setStatus(newStatus);
			ILPPersistenceManager.instance().getScenarioDao().update(scenario);
		} catch (Exception e) {
			logger.error("Could not update scenario: " + scenario + " to status: " + newStatus, e);
		}
	}
	
	public void navigateToStartCurrentScenario() {
		try {
			ILPScenarioManager.getInstance().startCurrentScenario();
			loadFirstElementAndPrepareTimer();
			
		}catch (Exception e ) {
			logger.error("Could not start scenario", e);
		}
	}
	/**
	 * Creates and starts a new dynamic definition and a running scenario
	 */
	public void navigateToStartDynamic(final ExtendedHashMap<String, String> params) {
		// Reached on a background thread started by handleScenarioCommand. The exercise list is
		// fetched, the definition is created or updated from the current filter, and the scenario
		// is created here. Starting it and loading its first element are posted to the UI thread.
		try {
			removeAllMessageBoxes();
			final ILPScenarioManager scenarioManager = ILPScenarioManager.getInstance();
			
			List<ILPExercise> exerciseList= ILPCourseManager.instance().fetchAllExercises_exerciseSettingsFilter_issueDefList(getExerciseSettingsFilter());
			if(CollectionUtils.isEmpty(exerciseList)) {
				logger.warn("Could not start dynamic definition. no exercises found");
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.empty.elements.error");
				return;
			}
			
			// Above 200 matching exercises a processing overlay is shown. Every later exit hides
			// it, through the failure branches or through the load that follows.
			if(exerciseList.size()>200) {
				showOverlayProcessing(LocalizedString.getInstance().lookup("scenario.label.overlay.start"));
			}
			
			// The shuffled order is what createUpdateDynamicDefinition stores, so a randomized
			// definition keeps the order drawn at this moment.
			if(!getExerciseSettingsFilter().isResultsOrdered()) {
				//shuffle list when random order is set
				Collections.shuffle(exerciseList);
			}
			
			// A false result means validation or saving failed, and a box message has already been
			// queued. It is injected here because nothing else renders a new page.
			if(!createUpdateDynamicDefinition(params, exerciseList)) {
				//inject error messages and return
				injectAllPreparedBoxMessages();
				hideOverlayProcessing();
				return;
			}
			// Checks the definition the manager now holds as editing. If no exercise reached it,
			// the method returns quietly without a notice.
			if(!scenarioManager.hasScenarioDefReferencedElements(ILPScenarioManager.getInstance().getCurrentEditingScenarioDef())) {
				//check if scenarioDef stored the exercisesesList correctly
				hideOverlayProcessing();
				return;
			}
			// A null play mode is passed, so the mode comes from the definition's own stored mode
			// argument rather than from the request.
			scenarioManager.createScenarioFromDefinition(ILPScenarioManager.getInstance().getCurrentEditingScenarioDef(), null,false);
			
			// The start and the first load run inside this runnable, so their failures are caught
			// and reported here. The outer catch only sees errors from the fetching and creating
			// above.
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						scenarioManager.startCurrentScenario();
						loadFirstElementAndPrepareTimer();
						
					} catch (Exception e) {
						logger.error("Could not start dynamic scenarioDef. params "+ArrayUtils.toString(params), e);
						ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.start.error");
						
						hideOverlayProcessing();
					}
					
				}
			});
			
		}catch (Exception e) {
			logger.error("Could not start dynamic scenarioDef. params "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.start.error");
			
			hideOverlayProcessing();
		}
	}
	
	/**
	 * Creates and starts a new scenario from a prepared dynamic definition
	 * @param params
	 */
	protected void navigateToStartDynamicPrepared(ExtendedHashMap<String, String> params) {
		try {
			navigateToStartDynamicPrepared(params.get("pk"));
		}catch (Exception e) {
			logger.error("Could not start prepared dynamic scenarioDef. params "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.start.error");
			
			hideOverlayProcessing();
		}
		
	}
	/**
	 * Creates and starts a scenario of a prepared dynamic definition
	 * @param scenarioDefPkString
	 */
	public void navigateToStartDynamicPrepared(String scenarioDefPkString) {
		// The exercise list is rebuilt from the definition's stored rule on every start. Exercises
		// added to the courses since the definition was saved are therefore included, and the
		// stored elements are replaced through updateDynamicScenarioExercises before the scenario
		// is created.
		try {
			removeAllMessageBoxes();
			
			// The filter is reset before the stored rule is loaded into it, so it starts from the
			// defaults set in resetExerciseSettingsFilter, not from the last form state.
			resetExerciseSettingsFilter();
			ILPScenarioDefinition scenarioDef = ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(scenarioDefPkString));
			if(scenarioDef==null) throw new ILPScenarioException("Could not start prepared dynamic scenario. definition is null");
				
			getExerciseSettingsFilter().loadSettingsFromJSON(scenarioDef.getRule());
			List<ILPExercise> exercisesList= ILPCourseManager.instance().fetchAllExercises_exerciseSettingsFilter_issueDefList(getExerciseSettingsFilter());
			if(CollectionUtils.isEmpty(exercisesList)) {
				logger.warn("Could not start prepared dynamic definition. no exercises found");
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.empty.elements.error");
				return;
			}
			if(exercisesList.size()>200) {
				showOverlayProcessing(LocalizedString.getInstance().lookup("scenario.label.overlay.start"));
			}
			
			if(!getExerciseSettingsFilter().isResultsOrdered()) {
				//shuffle list when random order is set
				Collections.shuffle(exercisesList);
			}
			ILPScenarioManager scenarioManager = ILPScenarioManager.getInstance();
			scenarioManager.updateDynamicScenarioExercises(scenarioDef,exercisesList);
			// Marks the definition as editing, because the element check and
			// createScenarioFromDefinition below both read getCurrentEditingScenarioDef.
			scenarioManager.setScenarioDefAsEditing(scenarioDef);
			if(!scenarioManager.hasScenarioDefReferencedElements(ILPScenarioManager.getInstance().getCurrentEditingScenarioDef())) {
				//check if scenarioDef stored the exercisesesList correctly
				hideOverlayProcessing();
				return;
			}
			scenarioManager.createScenarioFromDefinition(ILPScenarioManager.getInstance().getCurrentEditingScenarioDef(), null,false);
			
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						scenarioManager.startCurrentScenario();
						loadFirstElementAndPrepareTimer();
						
					} catch (Exception e) {
						logger.error("Could not start dynamic scenarioDef", e);
						ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.start.error");
						
						hideOverlayProcessing();
					}
					
				}
			});
			
		}catch (Exception e) {
			logger.error("Could not start prepared dynamic scenarioDef", e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.start.error");
			hideOverlayProcessing();
		}
	}
	/**
	 * Repeat a previously completed scenario with the given rules<br>
	 * Creates a copy of the given scenario with the identified element results and starts a test
	 * @param params
	 */
	public void navigateToStartRepeat(ExtendedHashMap<String, String> params) {
		// Each rule counts as set only when its parameter equals true, ignoring case. Missing
		// parameters count as false, and with no rule set the user gets a notice and nothing is
		// copied.
		try {
			String valueTrue = "true";
			boolean repeatWrong = params.get("repeatWrong", "false").equalsIgnoreCase(valueTrue);
			boolean repeatCorrect = params.get("repeatCorrect", "false").equalsIgnoreCase(valueTrue);
			boolean repeatUnanswered = params.get("repeatUnanswered", "false").equalsIgnoreCase(valueTrue);
			
			if(!repeatWrong&&!repeatCorrect&&!repeatUnanswered) {
				logger.warn("Could not repeat scenario. No rules selected");
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.repeat.rules.noSelection");
				return;
			}
			String scenarioPkAsString = params.get("pk");
			ILPScenario scenario = ILPCourseManager.instance().fetchScenarioByPK(Integer.valueOf(scenarioPkAsString));
			// Combines the three result groups in the order wrong, correct, unanswered. An empty
			// combination means no element of the old run matches the chosen rules.
			List<ILPScenarioElementResult> elementResultsList = getElementResultsFromScenarioByRules(repeatWrong, repeatCorrect, repeatUnanswered, scenario); 
			if(elementResultsList==null||elementResultsList.isEmpty()) {
				logger.warn("Could not repeat scenario. no matching elementResults found with rules: wrong: "+repeatWrong+". correct: "+repeatCorrect+". unanswered: "+repeatUnanswered);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.repeat.rules.noResult");
				return;
			}
			
			
			// launch_mode defaults to the string 0. It is passed on to copyScenario, which makes
			// the copy the current scenario before it is started.
			String launchModeString = params.get("launch_mode", "0");
			ScenarioPlayMode launchMode = ScenarioPlayMode.get(launchModeString);
			
			ILPScenarioManager.getInstance().copyScenario(scenario, launchMode, elementResultsList);
			ILPScenarioManager.getInstance().startCurrentScenario();
			
			loadFirstElementAndPrepareTimer();
			
		}catch (Exception e) {
			logger.error("Could not copy and repeat scenario with params: "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.repeat.error");
		}
	}
	/**
	 * Copy & repeat the given scenario. Creates a scenario runn with all elements of the reference
	 * @param params
	 */
	public void navigateToStartRepeatAll(ExtendedHashMap<String, String> params) {
		// Copies every element of the referenced run through copyFullScenario, with launch_mode
		// defaulting to 0, and then starts the copy like any new run.
		try {
			String scenarioPkAsString = params.get("pk");
			String launchModeString = params.get("launch_mode", "0");
			ILPScenario scenario = ILPCourseManager.instance().fetchScenarioByPK(Integer.valueOf(scenarioPkAsString));
			ScenarioPlayMode launchMode= ScenarioPlayMode.get(launchModeString);
			
			ILPScenarioManager.getInstance().copyFullScenario(scenario, launchMode);
			ILPScenarioManager.getInstance().startCurrentScenario();
			loadFirstElementAndPrepareTimer();
			
		}catch (Exception e) {
			logger.error("Could not copy full scenario. params: "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.repeat.error");
		}
	}
	/**
	 * Continue a scenario from the latest Element. This scenario is still running!
	 * @param params
	 */
	public void navigateToStartContinue(ExtendedHashMap<String, String> params) {
		try {
			String scenarioPkAsString = params.get("pk");
			ILPScenario scenario = ILPCourseManager.instance().fetchScenarioByPK(Integer.valueOf(scenarioPkAsString).intValue());	
			
			navigateToStartContinue(scenario);
			
		}catch (Exception e ) {
			logger.error("Could not continue/resume scenario with params: "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.continue.error");
		}
	}
	/**
	 * An eTest whose time has run out, by isTimeLeftForETest, is not resumed. It is marked
	 * DURATION_REACHED and its landing page is shown. Any other running scenario is made current
	 * again and restarted from its latest element.
	 */
	private void navigateToStartContinue(ILPScenario scenario) {
		try {
			if(scenario.isETest()) {
				boolean timeLeft = isTimeLeftForETest(scenario);
				if(!timeLeft) {
					
					//mark the scenario as ended by its duration
					updateScenarioStatus(scenario, ScenarioStatus.SCENARIO_STATUS_DURATION_REACHED);
					
					navigateToLandingScenario(scenario);
					
					return;
				}
			}
			
			ILPScenarioManager.getInstance().continueScenario(scenario);
			ILPScenarioManager.getInstance().startCurrentScenario();
			
			loadFirstElementAndPrepareTimer();
			
		} catch (Exception e) {
			logger.error("Could not continue/resume scenario: "+scenario, e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.continue.error");
		}
	}
	/**
	 * If reviewIncorrectFromScenario leaves no active element result, there is nothing to review.
	 * Only the section is switched back to the overview, and no page is rendered here.
	 */
	public void navigateToReviewIncorrect(ExtendedHashMap<String, String> params) {
		try {
			String scenarioPkAsString = params.get("pk");
			ILPScenario scenario = ILPCourseManager.instance().fetchScenarioByPK(Integer.valueOf(scenarioPkAsString));
			ILPScenarioManager.getInstance().reviewIncorrectFromScenario(scenario);
			scenarioDelegate.enterScenarioReviewSection();
			
			if(ILPScenarioManager.getInstance().getActiveElementResult()==null) {
				//nothing to review
				scenarioDelegate.enterOverviewSection();
			}else {
				// The answer storage strategy is set before the element is shown, so the delegate
				// loads stored answers from the scenario or from the exercises as configured.
				setExerciseManagementStrategyFromScenario(scenario);
				showScenarioElementResult(ILPScenarioManager.getInstance().getActiveElementResult());
				
			}
		}catch (Exception e) {
			logger.error("Could not review incorrect answers from scenario with params: "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.review.incorrect.error");
		}
	}
	/**
	 * Start a review mode scenario from the given scenario
	 * @param params
	 */
	public void navigateToReviewAll(ExtendedHashMap<String, String> params) {
		try {
			String scenarioPkAsString = params.get("pk");
			navigateToReviewAll(ILPCourseManager.instance().fetchScenarioByPK(Integer.valueOf(scenarioPkAsString).intValue()));
			
		}catch (Exception e) {
			logger.error("Could not review all answers from scenario with pk: "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.review.all.error");
		}
	}
	/**
	 * Used after a run has finished, when the scenario to review is still the manager's current
	 * one.
	 */
	public void navigateToCurrentScenarioReviewAll() {
		try {
			navigateToReviewAll(ILPScenarioManager.getInstance().getCurrentScenario());
						
		} catch (Exception e) {
			logger.error("Could not review all answers from current scenario: "+ILPScenarioManager.getInstance().getCurrentScenario(), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.review.all.error");
		}
	}
	
	/**
	 * Exceptions are left to the public callers, so each can show its own review error notice.
	 */
	private void navigateToReviewAll(ILPScenario scenario) throws ILPScenarioException {
		ILPScenarioManager.getInstance().reviewAllFromScenario(scenario);
		scenarioDelegate.enterScenarioReviewSection();
		setExerciseManagementStrategyFromScenario(scenario);
		showScenarioElementResult(ILPScenarioManager.getInstance().getActiveElementResult());
	}
	
	/**
	 * The shown element's model is stored before moving. The stopwatch is read and restarted, and
	 * the elapsed time is handed to the manager with the move. With no previous element nothing
	 * changes, and that time is not restored.
	 */
	private void navigateToPreviousElement() {
		try {
			scenarioDelegate.storeCurrentModel();
			//ScenarioElement
			ILPScenarioElementResult previousElementResult = ILPScenarioManager.getInstance().getPreviousElementResult(getTimeManager().getTimeFromStopwatchAndRestart());
			if(previousElementResult==null) {
				//no previous element
				return;
			}

			showScenarioElementResult(previousElementResult);
			
		}catch (Exception e) {
			logger.error("Could not navigate to previous element", e);
		}
	}
	private void navigateToNextElement() {
		try {
			scenarioDelegate.storeCurrentModel();
			// Checked after the model is stored but before the stopwatch is read. When the
			// delegate needs more processing, the stopwatch keeps running and the element stays
			// shown.
			if(scenarioDelegate.furtherProcessingNeededBeforeNavigate()) return;

			//ScenarioElement
			ILPScenarioElementResult nextElementResult = ILPScenarioManager.getInstance().getNextElementResult(getTimeManager().getTimeFromStopwatchAndRestart());
			if(nextElementResult==null) {
				//no next element
				return;
			}
			showScenarioElementResult(nextElementResult);
			
			
		}catch (Exception e) {
			logger.error("Could not navigate to next element", e);
		}
	}
	/**
	 * The no-reference content is wrapped in the element navigation frame, so the scenario
	 * controls stay visible while no exercise page is shown.
	 */
	public void navigateToNoReferencePage() {
		try {
			scenarioDelegate.updateToolbarForNoReferencePage();
			scenarioDelegate.willStartLoadingPage();
			
			String noReferencePageDetailHtml = getHtmlBuilder().getNoReferencePage();
			String scenarioOverviewPage = getHtmlBuilder().getScenarioElementNavigation(noReferencePageDetailHtml);
			webView.setText(scenarioOverviewPage);
			
		}catch (Exception e) {
			logger.error("Could not navigate to NoReference page", e);
		}
	}
	
	/**
	 * loads the first element of a running scenario and initializes the scenario timer.
	 * @throws ILPScenarioException
	 */
	private void loadFirstElementAndPrepareTimer() throws ILPScenarioException {
		
		try {
			getTimeManager().reset();
			ILPScenario currentScenario = ILPScenarioManager.getInstance().getCurrentScenario();
			// A countdown is set up only for a positive duration. The delegate gets the remaining
			// seconds as stop minus start, for example 1800 for a 30-minute run, and runs without
			// a duration enter the test section without a countdown.
			if(currentScenario.hasDuration() && currentScenario.getDuration()>0.0f) {
				getTimeManager().calculateTimerInterval(currentScenario);	
				scenarioDelegate.enterScenarioTestSection(getTimeManager().getStopSec()-getTimeManager().getStartSec());
			}else {
				scenarioDelegate.enterScenarioTestSection();
			}
			
			setExerciseManagementStrategyFromScenario(currentScenario);
			
			// eTests run with the sidebar disabled. It is enabled again by the context command,
			// and handleRequestInjectScenarioFinishData disables it once more.
			if(currentScenario.getScenarioDefinition().isETest()) ILPViewRegistry.instance().getPerspectiveHelper().disableSidebar(false);
			
			scenarioIsStarting();
				showScenarioElementResult(ILPScenarioManager.getInstance().getActiveElementResult());
			
		}catch (Exception e) {
			// On any failure the starting flag is cleared, so a later unrelated page load does not
			// start the timer. The administration section is restored before the wrapped exception
			// goes to the caller.
			scenarioDelegate.enterAdministrationSection();
			//if loading failed, reset scenario states
			scenarioHasStarted();
			
			throw new ILPScenarioException("Could not load first element and prepare timers", e);
		}
		
	}
	
	/**
	 * Asks the scenario delegate to load the model of the given element result. Does nothing for null.
	 * @param scenarioElementResult
	 * @throws ILPScenarioException
	 */
	protected void showScenarioElementResult(ILPScenarioElementResult scenarioElementResult) throws ILPScenarioException {
		if(scenarioElementResult==null) return;
		
		scenarioDelegate.loadModel();
	}
	/**
	 * Sets the strategy for javascript UIVC strategy management from the scenario configuration. Answers are stored on the scenario unless configured otherwise
	 * @param currentScenario
	 */
	private void setExerciseManagementStrategyFromScenario(ILPScenario currentScenario) {
		// A null setting counts as true, so scenarios without this configuration keep their
		// answers on the scenario, not on the exercises.
		if(currentScenario.isLoadSaveAnswersOnScenario()!=null?currentScenario.isLoadSaveAnswersOnScenario():true) {
			scenarioDelegate.saveLoadAnswersOnScenario();
		}else {
			scenarioDelegate.saveLoadAnswersOnExercises();
		}
	}

	/**
	 * When the manager asks for an exit dialog, finishing waits for the user's answer, and this
	 * call returns at once. A time-up finish (DURATION_REACHED) skips the dialog, so a countdown
	 * that runs out cannot be held open by the dialog.
	 */
	public synchronized void handleRequestFinishScenario(final ScenarioStatus forcedStatus) {
		try {
			
			// Captured now, so the dialog callback finishes the scenario that was current when the
			// request came in.
			final ILPScenario scenario = ILPScenarioManager.getInstance().getCurrentScenario();
			if(ILPScenarioManager.getInstance().showExitDialog() && forcedStatus!=ScenarioStatus.SCENARIO_STATUS_DURATION_REACHED) {
				ILPBaseRegistry.instance().getViewHelper().askOptionCodeDialogAsync(new ViewHelper.AsyncViewCallback() {
					
					@Override
					public void handleResult(int option) {
						// Only option 0 finishes. Any other choice, including dismissing the
						// dialog, leaves the scenario running and the page unchanged.
						if (option == 0) {
							try {
								finishScenarioRequest(scenario, forcedStatus);
							} catch (Exception e) {
								
								logger.error("Could not handle request finish scenario", e);
								navigateToOverview();
							}
						}
					}
				}, "message.etesting.exit.testing", "eTesting", "label.yes", "label.no");
				
			}else {
			
				finishScenarioRequest(scenario, forcedStatus);
			}
		}catch (Exception e) {
			logger.error("Could not handle request finish scenario", e);
			navigateToOverview();
		}
		
	}



	/**
	 * The scenario is finished first and then shown. A scenario with an epilog page shows that
	 * page while the section switches to the overview, and one without goes to its landing page,
	 * which also submits eTest ratings.
	 */
	private synchronized void finishScenarioRequest(final ILPScenario scenario, ScenarioStatus forcedStatus) throws ILPScenarioException {
		
		invokeFinishScenario(scenario, forcedStatus);
		
		if(scenario.hasEpilogPage()) {
			scenarioDelegate.loadEpilog(scenario.getEpilog().getTopic());
			
			scenarioDelegate.enterOverviewSection();
			
		}else {
			//go to current scenario
			navigateToLandingScenario(scenario);
		}
	}
	


	/**
	 * Leaves play mode and finishes with the stopwatch time. The timer is reset in finally, so it
	 * stops even when finishing fails. Any failure is reported as a single ILPScenarioException.
	 */
	public synchronized void invokeFinishScenario(ILPScenario scenario, ScenarioStatus forcedStatus) throws ILPScenarioException {
		try {
			if(scenario==null) throw new ILPScenarioException("Could not finish scenario. scenario is null");
			
			scenarioDelegate.exitScenarioPlayMode();

			// eTests always end as FINISHED. Other scenarios take the forced status:
			// DURATION_REACHED when the timer ran out, and null for a finish the user asked for,
			// leaving the status to the manager.
			ScenarioStatus resultingScenarioStatus = scenario.isETest() ? ScenarioStatus.SCENARIO_STATUS_FINISHED : forcedStatus;
			
			ILPScenarioManager.getInstance().finishCurrentScenario(getTimeManager().getTimeFromStopwatch(),resultingScenarioStatus);
			
		}catch (Exception e) {
			throw new ILPScenarioException("Could not finish current scenario");
		}finally {
			
			getTimeManager().reset();
		}
	}
	
	/**
	 * Creates or updates a static scenario definition and show a success message if create. Calls {@link #handleRequestPostSave(String, boolean, ScenarioType)}
	 * @param params
	 */
	protected void handleRequestSaveStatic(ExtendedHashMap<String, String> params) {
		// An empty pk means create and a present pk means update. handleRequestPostSave uses the
		// same pk to choose between the overview and the detail view of the saved definition.
		try {
			removeAllMessageBoxes();
			String scenarioDefPk = params.get("pk");
			boolean createSuccess = createUpdateStaticDefinition(params);
			handleRequestPostSave(scenarioDefPk, createSuccess, ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_STATIC);
			
		}catch (Exception e) {
			logger.error("Could not save static scenarioDef. params: "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.save.error");
		}
	}
	/**
	 * Creates or updates a dynamic scenario and show a success message if create. Calls {@link #handleRequestPostSave(String, boolean, ScenarioType)}
	 * @param params
	 */
	protected void handleRequestSaveDynamic(final ExtendedHashMap<String, String> params) {
		// Runs on a background thread started by handleScenarioCommand. The exercise list for the
		// current filter is fetched and saved into the definition, and the redirect that follows
		// is posted to the UI thread.
		try {
			removeAllMessageBoxes();
			String scenarioDefPk = params.get("pk");

			List<ILPExercise> exercisesList = null;
			exercisesList= ILPCourseManager.instance().fetchAllExercises_exerciseSettingsFilter_issueDefList(getExerciseSettingsFilter());
			// The overlay for more than 200 exercises is hidden by the failure path in
			// handleRequestPostSave, or on failure here. A successful redirect renders a new page
			// in its place.
			if(!CollectionUtils.isEmpty(exercisesList) && exercisesList.size()>200) {
				showOverlayProcessing(LocalizedString.getInstance().lookup("scenario.label.overlay.update"));
			}
			boolean createSucces = createUpdateDynamicDefinition(params,exercisesList);
			
			handleRequestPostSave(scenarioDefPk, createSucces, ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_DYNAMIC);
			
		}catch (Exception e) {
			logger.error("Could not save dynamic scenarioDef. params: "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.save.error");
			
			hideOverlayProcessing();
		}
	}
	
	/**
	 * Handles the redirection after {@link #handleRequestSaveStatic(ExtendedHashMap)} or {@link #handleRequestSaveDynamic(ExtendedHashMap)}
	 * @param scenarioDefPk
	 * @param createSucces
	 * @param type
	 */
	private void handleRequestPostSave(final String scenarioDefPk, boolean createSucces, ScenarioType type) {
		// The definition type only selects the success message codes. Example: saving a dynamic
		// definition without a pk queues message.scenario.dynamic.create.success and shows the
		// overview. With pk 12 it queues the update message and then opens definition 12.
		String createSuccessWiCode="";
		String updateSuccessWiCode="";
		if(type==ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_STATIC) {
			createSuccessWiCode = "message.scenario.static.create.success";
			updateSuccessWiCode = "message.scenario.static.update.success";
		}else if(type==ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_DYNAMIC) {
			createSuccessWiCode = "message.scenario.dynamic.create.success";
			updateSuccessWiCode = "message.scenario.dynamic.update.success";
		}else {
			// For an unsupported type no success message is added. Only messages queued earlier
			// are injected, on the current thread.
			logger.warn("Could not handleRequest postSave. ScenarioType not supported: "+type);
			//does not change the box-messages!
			injectAllPreparedBoxMessages();
			
			return;
		}
		
		if(createSucces) {
			// An empty pk marks a newly created definition. Its pk is not known here, so the
			// redirect can only go to the overview.
			if(StringUtils.isEmpty(scenarioDefPk)) {
				//navigate to "overview" and show new def
				addPreparedBoxMessage(LocalizedString.getInstance().lookup(createSuccessWiCode),"",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
				ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							redirectAfterCreate();
						} catch (Exception e) {
							logger.error("Could not redirect after create dynamic scenario", e);
							hideOverlayProcessing();							
						}
						
					}
				});
				
			}else {
				addPreparedBoxMessage(LocalizedString.getInstance().lookup(updateSuccessWiCode),"",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
				ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							redirectAfterUpdate(scenarioDefPk);
						} catch (Exception e) {
							logger.error("Could not redirect after create dynamic scenario", e);
							hideOverlayProcessing();							
						}
						
					}
				});
			}
		}else {
			// On failure the page is not replaced. The validation or save error queued by the
			// create method is injected into the current form, and the overlay is removed.
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				
				@Override
				public void run() {
					injectAllPreparedBoxMessages();
					hideOverlayProcessing();
				}
			});
			
		}
	}
	
	/**
	 * After creating a new definition, navigate to the overview with a success message
	 */
	protected void redirectAfterCreate() {
		// Subclasses may override where a new definition leads. Here it is the overview, which
		// injects the queued success message.
		navigateToOverview();
	}
	/**
	 * After updating a new definition, navigate to the detailed view of the updated scenario with a success message
	 * @param scenarioDefPkAsString
	 */
	protected void redirectAfterUpdate(String scenarioDefPkAsString) {
		// The overview is rendered first, so the list is refreshed and the success message
		// injected. 400 ms later the updated definition opens in the detail area. A non-numeric pk
		// only fails inside that delayed runnable.
		navigateToOverview();
		ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
			
			@Override
			public void run() {
				navigateToViewDefinition(Integer.valueOf(scenarioDefPkAsString).intValue());
				
			}
		}, 400);
	}
	
	/**
	 * Sends the rating only when a scenario context has remotely logged-in credentials and no
	 * earlier submission succeeded. The result is stored in the context, so later landing pages
	 * skip the request once it went through. False means nothing was sent, or the send failed.
	 */
	private boolean handleSubmitEtestRating(ILPScenario scenario) {
		try {
			ILPScenarioContext ctx = ILPBookRegistry.instance().getScenarioContext();
			if(ctx==null) return false;
			
			if(ctx.getCredentials()!=null&&ctx.getCredentials().isRemoteLoggedIn()&&!ctx.isRatingSubmitSuccessful()) {
				//remote credentials available and rating not yet submitted
				logger.info("Submit rating for scenario: "+scenario);
				ILPETestingCredentials credentials = ctx.getCredentials();
				
				// The mark is the eTest result on the Swiss linear scale with 0.5 passed as
				// precision, sent as its String form.
				String mark = String.valueOf(scenario.getETestResults().getSwissLinearScaleMarkWithPrecision(0.5f));
				// The specification is exported as XML without a second argument and with false
				// for the last one, and then Base64 encoded from the platform's default byte
				// encoding before it goes to the client.
				String scenarioSpecificationAsXML = new ILPScenarioExporter().buildScenarioSpecificationXMLDocument(scenario.getScenarioDefinition().getScenarioSpecification(), null,false).asXMLText();
				// The client's base URL comes from the course property eTestBaseUrl of the
				// specification's course. When the property is missing, an empty base URL is used.
				String baseUrl = scenario.getScenarioDefinition().getScenarioSpecification().getCourseDef().propertyStringWithName_defaultValue("eTestBaseUrl", "");
				ILPETestingClient etestingClient = new ILPETestingClient(baseUrl);
				
				String scenarioSpecificationAsBase64 = ILPBaseRegistry.instance().getResourceHelper().base64EncodeAsString(scenarioSpecificationAsXML.getBytes());
				boolean success = etestingClient.sendRating(credentials.getAuthorizationItem().getItemReferene(), credentials.getUsername(), credentials.getPassword(), mark, scenarioSpecificationAsBase64, credentials.getTokenWithPrefix());
				
				ctx.setRatingSubmitSuccessful(success);
				return success;
			}else {
				return false;
			}
			
		}catch (Exception e) {
			logger.error("Could not submit eTest rating for scenario: "+scenario, e);
			return false;
		}
	}

	/**
	 * Repeats the same preconditions before doing any work, so an already successful submission is
	 * not sent again. The page learns the new outcome through ILP_UpdateSendStatus(true) or
	 * ILP_UpdateSendStatus(false).
	 */
	private void handleResubmitEtestRating() {
		try {
			ILPScenarioContext ctx = ILPBookRegistry.instance().getScenarioContext();
			if(ctx==null||ctx.getCredentials()==null||!ctx.getCredentials().isRemoteLoggedIn()||ctx.isRatingSubmitSuccessful()) {
				return;
			}
			
			ILPScenario scenario = ILPScenarioManager.getInstance().getCurrentScenario();
			
			boolean success = handleSubmitEtestRating(scenario);
			String javascriptCommand = String.format(Locale.ENGLISH, "ILP_UpdateSendStatus(%b)", success);
			getWebView().execute(javascriptCommand);
			
		}catch (Exception e) {
			logger.error("Could not resubmit eTest rating for scenario: "+ILPScenarioManager.getInstance().getCurrentScenario(), e);
		}
	}
	/**
	 * Delete a scenario definition with relations
	 * @param params
	 */
	protected void handleRequestDeleteScenarioDef(ExtendedHashMap<String, String> params) {
		// A blank pk is refused before anything is fetched. The definition is deleted only after
		// its specification was exported, and the overview is rendered before the success notice
		// is shown.
		try {
			String scenarioDefPkAsString = params.get("pk");
			if(StringUtils.isBlank(scenarioDefPkAsString)) {
				throw new ILPScenarioException("Could not delete scenarioDef. pk is null in params: "+ArrayUtils.toString(params));
			}
			ILPScenarioDefinition scenarioDef = ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(scenarioDefPkAsString));
			//export the specification, so a deleted definition can be imported again
			ILPSynchronizer.instance().exportScenarioSpecification(scenarioDef.getScenarioSpecification(), true);
			
			// The false flag is passed unchanged to the manager's delete. What it selects is
			// decided there.
			ILPScenarioManager.getInstance().deleteScenarioDefinitionWithReferences(scenarioDef,false);
			
			navigateToOverview();
			
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.delete.success");
			
		}catch (Exception e) {
			logger.error("Could not delete scenario. params: "+ArrayUtils.toString(params), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.delete.error");
		}
	}
	
	/**
	 * Jump to a scenarioElementResult on a custom location
	 * @param params
	 */
	private void handleRequestJumpToElement(ExtendedHashMap<String, String> params) {
		
		try {
			
			String elementResultPkAsString = params.get("pk");
			ILPScenarioElementResult elementResult = ILPCourseManager.instance().fetchScenarioElementResultByPk(Integer.valueOf(elementResultPkAsString));
			if(elementResult==null) {
				logger.warn("Could not jump to scenario element result with pk: "+elementResultPkAsString+". Not found in db");
				return;
			}
			
			boolean isReviewElementCall = Boolean.valueOf(params.get("isReviewElementCall", "false"));
			// A jump requested from a review switches the manager to a review-all play
			// configuration and the delegate to the review section before the model is stored. The
			// exit dialog and toolbar then follow review rules.
			if(isReviewElementCall) {
				//set playmode reviewAll for exitScenarioDailog
				ILPScenarioManager.getInstance().setPlayConfiguration(new ILPScenarioReviewAllConfiguration(true));
				scenarioDelegate.enterScenarioReviewSection();
			}
			
			scenarioDelegate.storeCurrentModel();
			
			// As with next and previous, the stopwatch time is read and restarted and handed to
			// the manager with the move.
			ILPScenarioElementResult jumpTo = ILPScenarioManager.getInstance().navigateToElementResult(elementResult, getTimeManager().getTimeFromStopwatchAndRestart());
			showScenarioElementResult(jumpTo);
			
		}catch (Exception e) {
			logger.error("Could not jump to element. params: "+ArrayUtils.toString(params), e);
		}
	}
	/**
	 * Provide the ability to import all selected scenario specifications in one step.
	 * @param params
	 */
	private void handleRequestImportSpecification(ExtendedHashMap<String, String> params) {
		
		try {
			removeAllMessageBoxes();
			String[] pksAsStrings = params.get("specificationPk[]","").split(",");
			// "".split(",") yields one empty string, so ArrayUtils.isEmpty alone would not stop an
			// empty selection. The isBlank test on the raw value is what returns early.
			if(ArrayUtils.isEmpty(pksAsStrings)||StringUtils.isBlank(params.get("specificationPk[]",""))) return;
			
			int editSuccess =0;
			int editFail = 0;
			ILPScenarioSpecification specification = null;
			for(String pkAsString : pksAsStrings) {
				try {
					specification = ILPCourseManager.instance().fetchScenarioSpecificationByPk(Integer.valueOf(pkAsString));
					boolean success = specification.importScenarioSpecification();	
					if(success) {
						editSuccess++;
					}else {
						editFail++;
					}
				}catch (Exception e) {
					logger.error("Could not import specification with pk: "+pkAsString,e);
					editFail++;
				}				
			}
			
			if(editSuccess>0) {
				String title ="";
				if(editSuccess==1) {
					//singular
					title = LocalizedString.getInstance().lookup("message.scenario.import.success.single");
				}else {
					// Example: three successful imports choose the plural code and pass 3 as its
					// argument, while exactly one chooses the singular code without a count.
					title = LocalizedString.getInstance().lookup("message.scenario.import.success",editSuccess);
				}
				addPreparedBoxMessage(title,"",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
				
			}
			if(editFail>0) {
				String title ="";
				if(editFail==1) {
					title = LocalizedString.getInstance().lookup("message.scenario.import.error.single");
				}else {
					title = LocalizedString.getInstance().lookup("message.scenario.import.error",editFail);
				}
				addPreparedBoxMessage(title,"",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
			}
			
			//call overview refresh
			navigateToOverview();
			
		}catch (Exception e) {
			logger.error("Could not import specifications with params: "+ArrayUtils.toString(params),e);
		}
	}
	/**
	 * Prepares a sharing of the definition's single specification and then switches the app to its
	 * prepare-transaction view. Failures are logged without the exception.
	 */
	private void handleRequestShare(ExtendedHashMap<String, String> params) {
		try {
			String pk = params.get("pk");
			if(StringUtils.isEmpty(pk)) {
				throw new ILPScenarioException("Could not get definition pk from params");
			}
			ILPScenarioDefinition definition = ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(pk));
			ILPScenarioSpecification specification = ILPCourseManager.instance().fetchScenarioSpecificationByDefinition(definition);
			
			logger.info("Share scenario specification: "+specification);
			ILPSharingManagerV2.instance().prepareScenarioSharings(Arrays.asList(specification));
			ILPViewRegistry.instance().getViewMediator().navigateAndRefreshToPrepareTransaction();
			
		}catch (Exception e) {
			logger.error("Could not share definition with params: "+ArrayUtils.toString(params));
		}
		
	}
	/**
	 * Only asks for a target folder here. The zip is written later in the picker callback,
	 * unencrypted because setSkipEncryption is set, and both success and failure are reported as
	 * box messages.
	 */
	private void handleRequestExport(ExtendedHashMap<String, String> params) {
		try {
			logger.info("Start exporting scenario: ");
			String pk = params.get("pk");
			if(StringHelper.isBlank(pk)) return;
			
			final ILPScenarioDefinition definition = ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(pk));
			if(definition==null) return;
			
			ILPFilePickerContext context = new ILPFilePickerContext();
			ILPFilePickerCallback callback = new ILPFilePickerCallback() {
				
				@Override
				public void onSuccess(String absoluteFilePath) {
					
					ILPScenarioExporter exporter = new ILPScenarioExporter();
					exporter.setSkipEncryption(true);
					
					try {
						exporter.exportScenarioZipFile(new File(absoluteFilePath), definition);
						
						addPreparedBoxMessageTitleCode_textCode_state("message.scenario.import.successfully","",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
						injectAllPreparedBoxMessages();
						
					}catch (Exception e) {
						addPreparedBoxMessageTitleCode_textCode_state("message.scenario.export.failed.title", "message.scenario.export.failed", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
						injectAllPreparedBoxMessages();
					}
				}
				
				@Override
				public void onFailure() {
					addPreparedBoxMessageTitleCode_textCode_state("message.scenario.export.failed.title", "message.scenario.export.failed", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
					injectAllPreparedBoxMessages();
					logger.error("Could not export selected scenario. ");
				}
			};
			context.setCallback(callback );
			
			ILPBaseRegistry.instance().getResourceHelper().pickFolderWithFilePickerContext(context);
			
		} catch (Exception e) {
			addPreparedBoxMessageTitleCode_textCode_state("message.scenario.export.failed.title", "message.scenario.export.failed", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
			injectAllPreparedBoxMessages();
			logger.error("Could not export selected scenario. ", e);
		}
	
	}
	/**
	 * Offers only .dat files. The chosen file is imported without decryption, and success renders
	 * the overview with a success message.
	 */
	private void handleRequestImport() {
		try {
			logger.info("Start importing scenario. ");
						
			String[] filteredFileTyes = new String[] {"*.dat"};
			
			ILPFilePickerContext context = new ILPFilePickerContext();
			ILPFilePickerCallback callback = new ILPFilePickerCallback() {
				
				@Override
				public void onSuccess(String absoluteFilePath) {
					ILPScenarioImporter importer = new ILPScenarioImporter();
					importer.setSkipDecryption(true);
					
					try {
						importer.importScenarioZipFile(new File(absoluteFilePath));
						logger.info("Scenario successfully installed from path: "+absoluteFilePath);
						
						addPreparedBoxMessageTitleCode_textCode_state("message.scenario.import.successfully","",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
						navigateToOverview();
						
					} catch (ILPScenarioImportRequirementsException e) {
						//missing eBooks!
						List<ILPScenarioRequirement> missingEbooksList = e.getRequiredEbooks();
						// An import that fails for missing requirements but lists none returns
						// without any message.
						if(missingEbooksList==null||missingEbooksList.isEmpty())return;
						

						// Collects the course titles of the missing requirements in their listed
						// order for the warning text.
						String[] missingEbooksTitles = new String[missingEbooksList.size()];
						int n=0;
						for(ILPScenarioRequirement req : missingEbooksList) {
							missingEbooksTitles[n] = req.getCourseTitle();
							n++;
						}
						
						String text = LocalizedString.getInstance().lookup("message.scenario.import.missing.requirements")+" "+ StringHelper.printStringArray(missingEbooksTitles);
						addPreparedBoxMessageTitleCode_textCode_state("message.scenario.import.failed",text,WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
						injectAllPreparedBoxMessages();
						
					} catch (ILPScenarioImportException e) {
						logger.error("Could not import self-contained scenario zip file: ", e);
						addPreparedBoxMessageTitleCode_textCode_state("message.scenario.import.failed.title","message.scenario.import.failed.title",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
						injectAllPreparedBoxMessages();
					}
					
				}
				
				@Override
				public void onFailure() {
					addPreparedBoxMessageTitleCode_textCode_state("message.scenario.import.failed.title","message.scenario.import.failed.title",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
					injectAllPreparedBoxMessages();
					
				}
			};
			context.setCallback(callback);
			
			ILPBaseRegistry.instance().getResourceHelper().pickFileWithFilePickerContext(filteredFileTyes, context );	
			
			
		}catch (Exception e) {
			addPreparedBoxMessageTitleCode_textCode_state("message.scenario.import.failed.title","message.scenario.import.failed.title",WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
			injectAllPreparedBoxMessages();
			
			logger.error("Could not import selected scenario: "+null, e);
		}
		
	}
	
	/**
	 * Expects a command such as overview/filter/type?value=1. The text between /filter/ and ?
	 * names the filter, and value is resolved through that enum's get. Here filterType becomes
	 * ScenarioType.get("1"). An unknown name is logged, and the list is still re-injected with the
	 * filters unchanged.
	 */
	private void handleRequestSetFilter(final String url) {// Method Creator,Status,Mode,Service(Type)
		
		//refresh the overview
		scenarioDelegate.registerRefreshEvent(null, ScenarioRefresh.SCENARIO_REFRESH_OVERVIEW);
		
		Map<String,String> params  = StringHelper.extractURLParametersFromURL(url);
		String filter =StringHelper.extractStringFrom_after_until(url,"/filter/","?");
		String value = params.get("value");
		String valueFilter = value;
		
		if(filter.equals("creator")){
			filterOwner = ILPScenarioDefinition.ScenarioOwner.get(valueFilter);
			
		}else if(filter.equals("type")){
			filterType = ILPScenarioDefinition.ScenarioType.get(valueFilter);
			
		}else if(filter.equals("mode")){
			filterMode = ILPScenarioDefinition.ScenarioPlayMode.get(valueFilter);
			
		}else if(filter.equals("status")){
			filterStatus = ILPScenarioDefinition.ScenarioDefinitionStatus.get(valueFilter);
		}else{
			logger.warn("Could not handle filter url: "+url);
		}

		injectFilteredDefinitionsList();
	}
	
	/**
	 * Each request sets all four criteria from its parameters. Missing progress or rating
	 * parameters fall back to ALL, while unknown values give null.
	 */
	protected void handleRequestUpdateDynamicScenarioFilter(ExtendedHashMap<String, String> param) {
		try {
			ILPExerciseSettingsFilter settingsFilter = getExerciseSettingsFilter();
			
			//sort
			String random = param.get("randomizeQuestions","false");
			// Example: randomizeQuestions=TRUE makes sortOrdered false. Any other value, or none,
			// keeps results ordered.
			boolean sortOrdered = !random.equalsIgnoreCase("true");
			settingsFilter.setResultsOrdered(sortOrdered);
			//processed
			String processedFilterString = param.get("progress");
			settingsFilter.setProcessed(getProgressValue(processedFilterString));
			//rating
			String exerciseRatingFilterString = param.get("rating");
			settingsFilter.setExerciseRating(getRatingFilterFromParam(exerciseRatingFilterString));
			//difficulty
			String showAll = param.get("difficultyAll");
			String showEasy = param.get("difficultyEasy");
			String showModerate = param.get("difficultyModerate");
			String showDifficult = param.get("difficultyDifficult");
			settingsFilter.setExerciseDifficulty(getDifficultyFilter(showAll, showEasy, showModerate, showDifficult));
			
		}catch (Exception e ) {
			logger.error("Could update scenario exercise filter settings with params: "+ArrayUtils.toString(param), e);
		}
	}
	
	
	/**
	 * The list of selected issues is replaced, not merged: it is cleared first and then rebuilt
	 * from issuePks[]. Pks that fail to parse or load are skipped, and the classification choices
	 * are re-injected so they match the new issue set.
	 */
	protected void handleRequestUpdateDynamicScenarioIssuesFilter(ExtendedHashMap<String, String> param) {
		try {
			getExerciseSettingsFilter().setSpecifiedIssues(new ArrayList<ILPIssueDef>());
			final String param_issuePks = "issuePks[]";
			String issuePksAsString = param.getOrDefault(param_issuePks, "");
			//if issuePk is EMTPTY! --> sets that nothing is selected!
			if(StringUtils.isBlank(issuePksAsString)) {
				//empty string, no selection
				getExerciseSettingsFilter().setSpecifiedIssues(new ArrayList<ILPIssueDef>());
				// With no issue selected, the re-injected list contains every aspect
				// classification, so the classification choices open up again.
				injectClassificationFromSelectedIssues();
				
				return;
			}
			
			List<String> issuePksAsStringList = new ArrayList<>();
			try {
				CollectionUtils.addAll(issuePksAsStringList, issuePksAsString.split(","));
			} catch (Exception e) {
				logger.error("Could not convert issuePk string to list: "+issuePksAsString, e);
			}
			ILPIssueDef issue = null;
			
			for(String issue_pkAsString : issuePksAsStringList) {
				try {
					issue = ILPCourseManager.instance().fetchIssueWithPk(Integer.valueOf(issue_pkAsString));
					getExerciseSettingsFilter().addSpecifiedIssueToList(issue);
				}catch (Exception e) {
					logger.error("Could not get issueDef from db with pk: "+issue_pkAsString, e);
				}
			}
			//inject new classfication-selection
			injectClassificationFromSelectedIssues();
			
		}catch (Exception e) {
			logger.error("Could not update filter for selected issue. params: "+ArrayUtils.toString(param), e);
		}
		
	}
	/**
	 * filters and injects the classifications based on all selected issues
	 */
	protected void injectClassificationFromSelectedIssues() {
		try {
			Set<ILPClassification> fetchedClassifications =  fetchClassificationsWithSelectedIssues();
			
			//only selected classifications that are contained in the new set are kept
			filterExcludedSelectedClassifications(fetchedClassifications);
			
			injectReplaceClassifications(fetchedClassifications);
				
		}catch (Exception e) {
			logger.error("Could not inject classifications based on selected issues", e);
		}
		
	}

	/**
	 * removes already selected classifications, which are not mentioned in the inject set 
	 * @param updatedFetchedClassifications the updated classificationList which has to be injected later
	 */
	protected void filterExcludedSelectedClassifications(Collection<ILPClassification> updatedFetchedClassifications) {
		try {
			
			if(!getExerciseSettingsFilter().hasSelectedAspectClassifications()||CollectionUtils.isEmpty(getExerciseSettingsFilter().getSpecifiedIssues()))return;
			
			if(CollectionUtils.isEmpty(updatedFetchedClassifications)) {
				getExerciseSettingsFilter().setSelectedClassifications(new ArrayList<ILPClassification>());
				return;
			}
			Iterator<ILPClassification> itSelectedClassifications = getExerciseSettingsFilter().getSelectedClassifications().iterator();
			while (itSelectedClassifications.hasNext()) {
				ILPClassification cl = itSelectedClassifications.next();
				if(!updatedFetchedClassifications.contains(cl)) {
					//remove when this classification not contained in the newly fetched list
					itSelectedClassifications.remove();
				}
			}
			
			
		} catch (Exception e) {
			logger.error("Could not filter excluded classifications", e);
		}
	}

	/**
	 * collects the aspect classifications for each selected issue. If no issue is selected, get all aspect classifications
	 * @return the collection of the collected classifications
	 */
	protected Set<ILPClassification> fetchClassificationsWithSelectedIssues(){
		List<ILPIssueDef> selectedIssuesList = getExerciseSettingsFilter().getSpecifiedIssues();
		List<ILPClassification> classificationsList = new ArrayList<>();
		
		try {

			if(CollectionUtils.isEmpty(selectedIssuesList)) {
				//get all classifications
				try {
					classificationsList= ILPCourseManager.instance().fetchClassificationsOfType(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT);
				}catch (Exception e) {
					logger.error("Could not fetch classifications with type ASPECT", e);
				}
				
			}else {
				for(ILPIssueDef issue : selectedIssuesList) {
					try {
						classificationsList.addAll(ILPCourseManager.instance().fetchClassificationsOnExercisesOfType_issue_exerciseGroup(ClassificationType.CLASSIFICATION_TYPE_ASPECT, issue, null));
					}catch (Exception e) {
						logger.error("Could not fetch classifications with issue: "+issue, e);
					}
				}
			}
			
			if(CollectionUtils.isNotEmpty(classificationsList)) {
				return new LinkedHashSet<>(classificationsList);
			}
			
		}catch (Exception e) {
			logger.error("Could not fetch Classifications based on selected issue",e);	
		}
		
		return new HashSet<>();
		
	}
	
	/**
	 * The list markup is replaced before initClassificationMultiselect runs, so the script
	 * initializes the new elements.
	 */
	private void injectReplaceClassifications(Collection<ILPClassification> classifications) {
		String multiSelect = getHtmlBuilder().fillClassificationMultiSelectToInject(classifications, getExerciseSettingsFilter().getSelectedClassifications());
		webView.injectHtmlReplace(multiSelect, ".pClassificationList");
		webView.execute("initClassificationMultiselect();");
	}
	
	/**
	 * value[] carries a comma-separated list of classification pks. A blank value or any
	 * unexpected failure sets the selection to null, while pks that do not resolve are left out.
	 */
	protected void handleRequestUpdateDynamicScenarioClassificationFilter(Map<String,String> params) {
		try {
			ILPExerciseSettingsFilter exerciseSettingsFilter = getExerciseSettingsFilter();
			
			final String param_value_array = "value[]";
			String classificationsPkAsStringList = params.get(param_value_array);
			if(StringUtils.isBlank(classificationsPkAsStringList)) {
				//empty string, no selection
				exerciseSettingsFilter.setSelectedClassifications(null);
				return;
			}
			String[] classificationsPkAsStringArray = classificationsPkAsStringList.split(",");
			List<ILPClassification> selectedClassifications = new ArrayList<>();
			for(String classificationPkAsString : classificationsPkAsStringArray) {
				try {
					
					// The pk is passed on as a String, so no number parsing happens here.
					ILPClassification clf = ILPCourseManager.instance().fetchClassicifactionWithPk(classificationPkAsString);
					if(clf!=null) {
						selectedClassifications.add(clf);
					}
					
				}catch (Exception e) {
					logger.error("Could not fetch ILPClassification by pk: "+classificationPkAsString, e);
				}
			}
			
			exerciseSettingsFilter.setSelectedClassifications(selectedClassifications);
			
			
			
		}catch (Exception e ) {
			logger.error("Could not update classification filter with params: "+params, e);
			getExerciseSettingsFilter().setSelectedClassifications(null);
		}
	}
	
	/**
	 * Displays a ScenarioElementResult in an external window (within a new dialog)
	 * @param params
	 */
	private void handleRequestDisplayElementInWindow(ExtendedHashMap<String, String> params) {
		// A missing or non-numeric pk fails in Integer.valueOf, and the error is only logged.
		try {
			Integer scenarioElementPk = Integer.valueOf(params.get("pk"));
			ILPScenarioElement scenarioElement = ILPCourseManager.instance().fetchScenarioElementByPK(scenarioElementPk);
			
			scenarioDelegate.requestOpenModelInExtWindow(scenarioElement);
			
		}catch (Exception e) {
			logger.error("Could not open related model of scenario element in external window. params: "+ArrayUtils.toString(params),e);
		}
	}
	
	/**
	 * Runs on a new thread so downloads do not block the loaded callback. Specifications are
	 * processed one after another, each showing and hiding its own processing overlay.
	 */
	private void handleRequestInstallMandantConfigs() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				List<ILPScenarioSpecification> importSpecifications = ILPCourseManager.instance().fetchAllSpecificationsToImport();
				for(ILPScenarioSpecification specification : importSpecifications) {
					installMissingMandandConfigs(specification);
				}
				
			}
		}).start();
		
	}
	
	private void handleRequestInjectScenarioFinishData() {
		try {
			boolean isEtest = ILPScenarioManager.getInstance().getCurrentScenario().getScenarioDefinition().isETest();
			boolean successfullySend= false;
			if (isEtest) {
				ILPViewRegistry.instance().getPerspectiveHelper().disableSidebar(false);
			}
			String username = "";
			ILPScenarioContext ctx = ILPBookRegistry.instance().getScenarioContext();
			
			boolean ratingSubmitTodo = false;
			if(ctx!=null&&ctx.hasCredentials()) {//only used in external scenario Context
				//get username from context
				username = ctx.getCredentials().getUsername();
				ratingSubmitTodo = true;
				//check for submit rating
				if(ctx.getCredentials().isRemoteLoggedIn()) {
					ratingSubmitTodo= !ctx.isRatingSubmitSuccessful();
					successfullySend = !ratingSubmitTodo;
				}
			}
			
			ILPScenario scenario = ILPScenarioManager.getInstance().getCurrentScenario();
			String finalScoreLabel = ILPETestTypes.vLabelResultETestPoints;
			String finalMaxScoreLabel = ILPETestTypes.vLabelResultETestOf;
			String scenarioJson = scenario.toJSON(username, successfullySend,ratingSubmitTodo);
			String elementResultsJson = scenario.getElementResultsJSON(finalScoreLabel, finalMaxScoreLabel);
			//escape apostrophe variants before handing the json strings to javascript
			String params = scenarioJson.replaceAll("['`\u00b4\u02b9\u2018\u2019\u201b\u275b\u275c\u2032\u02ca\u02cb]", "\\\\\'");
			String elementParams = elementResultsJson.replaceAll("['`\u00b4\u02b9\u2018\u2019\u201b\u275b\u275c\u2032\u02ca\u02cb]", "\\\\\'");
			
			logger.info("Injecting scenario finish data from context: "+ctx);
			String jsInjection = String.format(Locale.ENGLISH,"ILP_InjectFinishData('%s', '%s')", params, elementParams);
			getWebView().execute(jsInjection);
			
		}catch (Exception e ) {
			logger.error("Could not inject eTests",e);
		}
	}
	
	/**
	 * Redirect back to current course / topic /exercise
	 */
	private void handleRequestRedirectWithContext() {
		ILPViewMediator mediator = ILPViewRegistry.instance().getViewMediator();
		
		ILPScenarioContext context = ILPBookRegistry.instance().getScenarioContext();
		if(context==null) return;
		
		if(context.hasContextCourse()) {
			mediator.navigateToHolderWithCourse(context.getContextCourse());
			if(context.getContextIssue()!=null) {
				mediator.reloadCurrentTopic(context.getContextIssue(), true);
			}
			
		}else if(context.hasContextTopic()) {
			mediator.navigateAndLoadTopic(context.getContextTopic(),null);
			
		}else if(context.hasContextExercise()) {
			mediator.navigateAndLoadExercise(context.getContextExercise(),null);
			
		}else {
			logger.error("Could not redirect with context. Not course / topic / exercise defined");
			return;
		}
	}
	
	/**
	 * Creates or updates the structure of a static scenario.
	 * @param params
	 */
	private boolean createUpdateStaticDefinition(ExtendedHashMap<String, String> params) {
		
		try {
			removeAllMessageBoxes();
			
			String pkAsString = params.get("pk");
			final String param_title = "name";
			final String param_description = "description";
			final String param_annotatable = "annotatable";
			final String param_duration = "duration";
			final String param_mode = "mode";
			
			final String param_prolog = "prolog";
			final String param_epilog = "epilog";
			
			final String param_elements = "elementOrder[]";
			final String param_loadSaveAnswersOnScenario = "loadSaveAnswersOnScenario";
			
			String title = params.get(param_title);
			String description = params.get(param_description);
			boolean annotatable = params.get(param_annotatable,"false").equalsIgnoreCase("true");
			boolean allowFreeChoice = false;
			String durationAsString = params.get(param_duration);
			// The mode defaults to 0. Free choice is allowed only when the mode resolves to
			// SCENARIO_PLAYMODE_FREE_CHOICE.
			String scenarioModeAsString = params.get(param_mode,"0");
			ScenarioPlayMode scenarioPlayMode = ScenarioPlayMode.get(scenarioModeAsString);
			if(scenarioPlayMode==ScenarioPlayMode.SCENARIO_PLAYMODE_FREE_CHOICE) allowFreeChoice=true;			
			
			String prologPk = params.get(param_prolog);
			String epilogPk = params.get(param_epilog);
			
			String elementOrderAsString = params.get(param_elements,"");
			String[] elementOrderPkStringArray = elementOrderAsString.split(",");
			boolean loadSaveAnswersOnScenario = params.get(param_loadSaveAnswersOnScenario,"false").equalsIgnoreCase("true");
			
			
			//validate input
			if(StringUtils.isAnyEmpty(title)||!(StringUtils.isEmpty(durationAsString)||NumberUtils.isParsable(durationAsString))) {
				showErrorCreateUpdateScenario(false);
				return false;
			}

			if(!StringUtils.isEmpty(pkAsString)) {
				int pk = Integer.parseInt(pkAsString);
				ILPScenarioDefinition updateScenarioDefinition = ILPCourseManager.instance().fetchScenarioDefByPK(pk);
				ILPScenarioManager.getInstance().updateDefinitionAndElements(
						updateScenarioDefinition
						,title
						,description
						,allowFreeChoice
						,durationAsString
						,scenarioModeAsString
						,annotatable
						,elementOrderPkStringArray
						,prologPk
						,epilogPk
						,null
						,loadSaveAnswersOnScenario);
				
			}else {
				ILPScenarioManager.getInstance().createStaticDefinition(title, description, allowFreeChoice, durationAsString, scenarioModeAsString, annotatable,loadSaveAnswersOnScenario);
			}
			
			return true;
			
		}catch (Exception e ) {
			logger.error("Could not save/update static scenario with received params: "+ArrayUtils.toString(params),e);
			
			showErrorCreateUpdateScenario(true);
			return false;
		}
		
	}
	
	/**
	 * Creates a new scenario-definition with ScenarioElements based on the filter and rule selection and updates a previously edited scenario-definiton when pk is provided.
	 * @param params
	 * @throws SQLException
	 * @throws ILPScenarioException
	 */
	protected boolean createUpdateDynamicDefinition(ExtendedHashMap<String, String> params, List<ILPExercise> exercisesList) throws SQLException, ILPScenarioException {
		try {
			final String param_pk = "pk";
			final String param_title = "name";
			final String param_description = "description";
			final String param_annotatable = "annotatable";
			final String param_duration = "duration";
			final String param_mode = "mode";
			final String param_randomizeQuestions = "randomizeQuestions";
			
			String title = params.get(param_title);
			String description = params.get(param_description);
			boolean annotatable =  params.get(param_annotatable,"false").equalsIgnoreCase("true");
			boolean allowFreeChoice = false;
			String durationAsString = params.get(param_duration);
			String scenarioModeAsString = params.get(param_mode);
			String pkAsString = params.get(param_pk);
			
			
			//validate input
			if(StringUtils.isAnyEmpty(title)||!(StringUtils.isEmpty(durationAsString)||NumberUtils.isParsable(durationAsString))) {
				showErrorCreateUpdateScenario(false);
				return false;
			}
			boolean randomizeQuestionOrder = params.get(param_randomizeQuestions,"false").equalsIgnoreCase("true");
			// Set before toJSON, so the stored rule records the order choice. Example:
			// randomizeQuestions=true stores resultsOrdered false, and a later prepared start then
			// shuffles again.
			getExerciseSettingsFilter().setResultsOrdered(!randomizeQuestionOrder);//will be inverted
			
			if(StringUtils.isEmpty(pkAsString)) {
				//create
				ILPScenarioManager.getInstance().createDynamicDefinition(title, description, allowFreeChoice, durationAsString, scenarioModeAsString, annotatable, exercisesList, getExerciseSettingsFilter().toJSON());
				
			}else {
				ILPScenarioDefinition existingDef = ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(pkAsString));
				ILPScenarioManager.getInstance().updateDynamicScenario(existingDef, title, description, allowFreeChoice, durationAsString, scenarioModeAsString, annotatable, exercisesList, getExerciseSettingsFilter().toJSON());
				ILPScenarioManager.getInstance().setScenarioDefAsEditing(existingDef);
			}
			
			return true;
			
		} catch (Exception e) {
			logger.error("Could not save/update dynamic scenario with received params: "+ArrayUtils.toString(params), e);
			
			showErrorCreateUpdateScenario(true);
			return false;
		}
		
	}

	/**
	 * shows an error Message when creating or updating a scenario either failes of validating the input fails
	 * @param isSaveFailed true when the scenario could not be saved, false when the input is invalid
	 */
	private void showErrorCreateUpdateScenario(boolean isSaveFailed) {
		final String actionCode = "${scenario.label.cancel}";
		ILPWebV2BoxMessageCommand command = new ILPWebV2BoxMessageCommand("overview", actionCode);
		
		if(!isSaveFailed) {
			ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
					LocalizedString.getInstance().lookup("message.scenario.update.error")
					, LocalizedString.getInstance().lookup("message.scenario.update.error.fields")
					, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN
					, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
					, true);
			message.addCommand(command);
			addPreparedBoxMessage(message);
			
		}else {
			ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(
					LocalizedString.getInstance().lookup("message.scenario.update.error")
					, LocalizedString.getInstance().lookup("message.scenario.update.error.save")
					, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN
					, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
					, true);
			message.addCommand(command);
			addPreparedBoxMessage(message);
		}
		
	}

	/**
	 * Helper method which aggregates the elementResults based on the rules given<br>
	 * returns the combination of wrong elements, correct elements and unanswered elements.
	 */
	private List<ILPScenarioElementResult> getElementResultsFromScenarioByRules(boolean includeWrong, boolean includeCorrect, boolean includeUnanswered, ILPScenario scenario){
		List<ILPScenarioElementResult> elementResultsList = new ArrayList<>();
		if(includeWrong) elementResultsList.addAll(ILPCourseManager.instance().fetchAllIncorrectElementResultsFromScenario(scenario));
		if(includeCorrect) elementResultsList.addAll(ILPCourseManager.instance().fetchAllCorrectElementResultsFromScenario(scenario));
		if(includeUnanswered) {
			elementResultsList.addAll(ILPCourseManager.instance().fetchAllUnansweredElementResultsFromScenario(scenario));
		}
		
		return elementResultsList;
		
	}
	
	/**
	 * Collects the distinct mandant identifiers of the requirements, then downloads and installs
	 * each mandant's configurations that are not yet installed. Errors for one mandant are logged,
	 * and the loop continues with the next.
	 */
	private void installMissingMandandConfigs(ILPScenarioSpecification specification) {
		
		try {
			//nothing to install when all requirements are installed
			if(specification.hasRequirementsInstalled()) return;
			
			List<ILPScenarioRequirement> requirementsList= specification.getRequirements();
			//set of mandant needed for install
			Set<String> mandantIdentifiers = new HashSet<>();
			for(ILPScenarioRequirement req : requirementsList) {
				if(req==null)continue;
				
				try {
					String ident= req.getMandantIdentifier();
					mandantIdentifiers.add(ident);
					
				} catch (Exception e) {
					logger.error("Could not get mandantIdentifier from scenarioRequirement: "+req,e);
				}
			}
			
			for(String identifier :mandantIdentifiers) {
				
				try {
					
					ILPMandant mandant =ILPCourseManager.instance().fetchMandantByIdentifier(identifier);
					if(mandant==null)continue;
					
					//collect all configurations which are not installed
					List<ILPMandantConfig> missingMandantConfigs = new ArrayList<>();
					CloseableIterator<ILPMandantConfig> it = null;
					try {
						// The closeable iterator is closed in finally, also when reading a
						// configuration fails, and any error from close is ignored.
						it = mandant.getMandantConfigs().closeableIterator();
						while(it.hasNext()) {
							ILPMandantConfig config= it.next();
							if(!config.isInstalled())missingMandantConfigs.add(config);
						}
					}finally {
						if(it!=null) {
							try {
								it.close();
							}catch (Exception e) {
								//closing errors are ignored
							}
						}
					}
					
					if(!missingMandantConfigs.isEmpty()) {
						//if missingConfigs exist, inject download loader
						showOverlayProcessing(LocalizedString.getInstance().lookup("scenario.label.import.mandantConfig.processing"));
						ILPConfigurationManager configurationManager = new ILPConfigurationManager();
						configurationManager.downloadAndInstallMandantConfigs(missingMandantConfigs, false,false);
						
					}
					
				}catch (Exception e) {
					logger.error("Could not get mandant and install config. identifier: "+identifier,e);
					//continue with other requirements!
				}finally {
					// Runs for every identifier, including mandants that are unknown or have
					// nothing missing, so an overlay from an earlier step does not stay up.
					hideOverlayProcessing();
				}
			}
			
		}catch (Exception e) {
			logger.error("Could not install missing mandantConfig for scenarioSpecification: "+specification,e);
		}
		
	}

	
	//WEBVIEW injection
	
	/**
	 * Inject overview with filtered list
	 */
	public void injectFilteredDefinitionsList(){
		String html = getHtmlBuilder().getCompleteDefinitionList(getFilteredScenarioSpecifications());
		webView.injectHtmlReplace(html, ".pOverviewListItems");
		webView.execute("doSearch()");
		webView.execute("reinitializeOverview();");
			
	}
	/**
	 * Injects the element statistic of the current scenario as overlay data
	 */
	private void injectOverlayData() {	
		try {
			//run the injection in a background thread
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						synchronized (overlayMutex) {
							ILPScenario scenario = ILPScenarioManager.getInstance().getCurrentScenario();
							List<ILPScenarioElementResult> elementResultList = ILPCourseManager.instance().fetchAllElementResultsFromScenario(scenario);
							if(elementResultList==null||elementResultList.isEmpty()) return;
							
							if(elementResultList.size()>100) {
								showOverlayProcessing(LocalizedString.getInstance().lookup("scenario.overlay.creating"));
							}
							
							String statisticHtml = getHtmlBuilder().fillElementStatistic(elementResultList);
							// The statistic HTML is escaped the same way as the dynamic definition
							// view, because it is embedded inside a single-quoted JavaScript
							// string.
							statisticHtml = StringHelper.prepareStringForJavaScriptExecution(StringHelper.replaceAposInTextNodesOfHtml(statisticHtml));
							final String constCall = "ILP_injectOverlayData('%s')";
							String call = String.format(Locale.ENGLISH, constCall,statisticHtml);
							
							final String p = call;
							ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
								
								@Override
								public void run() {
									webView.execute(p);
									
								}
							});
						}
						
					}catch (Exception e) {
						logger.error("Could not inject scenario overlay data", e);
					}finally {
						hideOverlayProcessing();
					}
					
				}
			}).start();

		}catch (Exception e) {
			logger.error("Could not inject scenario overlay data",e);
		}
	}

	
	/*** WebView Delegate - Handling JavaScript Injection ***/
	public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView view, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType, boolean focused) {
		String fromUrl = request.getUrl().toExternalForm();
		
		final String urlString = ILPBaseTypes.pruneURLString(fromUrl);
		//ignore anchor references
		if(urlString.startsWith("http://#")||urlString.startsWith("http://bundle/#")||urlString.startsWith("http://bundle/webResources/#"))return false;

		//Log calls from JS
		if(urlString.startsWith("http://logger")) {
			handleJSLogger(fromUrl);
			return false;
		}
		//blocked requests are checked before the scenario commands
		if(ILPScenarioManager.getInstance().blockExternalLinks()) {
			//test block requests of course, issue, exercise, topic. inject message (no navigation otherwise)
			boolean blockInbox = checkForBlockedNaviationRequests(urlString);
			if(blockInbox) return false;
		}
		
		// Next, previous and jumpTo go through the busyNavigation guard, so a double tap does not
		// move two elements. A second request that arrives before the first has run, including
		// during the 200 ms delay, is dropped.
		if(urlString.startsWith("http://scenario/scenario/next")||urlString.startsWith("http://scenario/scenario/previous")||urlString.startsWith("http://scenario/scenario/jumpTo")) {
			synchronized (this) {
				//skip navigation requests while another one is processed
				if(busyNavigation) {
					logger.info("Skipped navigation request");
					return false;	
				}else {
					busyNavigation=true;
				}	
			}
			
			// With focus the command runs 200 ms later on the UI thread, and busyNavigation stays
			// set until then.
			if(focused) {
				//delay the command when the web view has the focus
				ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
					
					@Override
					public void run() {
						handleScenarioCommand(urlString,"http://scenario/");
						busyNavigation = false;
					}
				}, 200);
			}else {
				handleScenarioCommand(urlString, "http://scenario/");
				busyNavigation = false;
			}
			
			return false;
		}else if(urlString.startsWith("http://scenario/")) {
			if(focused) {
				//delay the command when the web view has the focus
				ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
					
					@Override
					public void run() {
						handleScenarioCommand(urlString,"http://scenario/");
					}
				}, 200);
			}else {
				handleScenarioCommand(urlString,"http://scenario/");
			}
			return false;
				
		}else if(urlString.equals("http://bundle/")) {
			// The bundle root is the page's own base URL and is allowed to load.
			return true;
		}else {
			logger.debug("Completely unhandled request: "+urlString);
		}
		
		return true;
	}
	
	protected void handleScenarioCommand(String urlString, String prefix) {
		handleScenarioCommand(StringHelper.extractStringFrom_after(urlString, prefix));
		
	}
	/**
	 * Routes on command prefixes, so more specific prefixes must be tested before shorter ones
	 * that contain them: create/static before create, start/dynamic/prepared before start/dynamic,
	 * start/repeatAll before start/repeat, and view/closeable before view. Any failure is logged,
	 * and the processing overlay is hidden.
	 */
	public void handleScenarioCommand(final String command) {
		try {
			// loaded and navigateToPortal are handled before resetRefreshEvent. Neither clears the
			// refresh event registered by the page that is loading.
			if(command.startsWith("loaded")) {
				pageLoaded = true;
				if(importMandantConfigs) {
					importMandantConfigs=false;
					
					handleRequestInstallMandantConfigs();
				}
			}else if(command.startsWith("navigateToPortal")){
				handleRequestNavigateToCourse(StringHelper.extractURLParametersFromURL(command));
				
			}else {
				// Every other command clears the pending refresh event first. The handlers that
				// render a page register a new one themselves.
				scenarioDelegate.resetRefreshEvent();
				if(command.startsWith("overview")) {//http://scenario/overview
					if(command.startsWith("overview/filter")) {//http://scenario/overview/filter/
						handleRequestSetFilter(command);
					}else {
						// viewDef schedules the definition view 400 ms later, and the
						// navigateToOverview below still runs at once. The overview is therefore
						// rendered twice before the definition opens.
						if(command.startsWith("overview/viewDef")) {
							navigateToOverviewAndShowDef(StringHelper.extractURLParametersFromURL(command));
						}
						if(command.startsWith("overview/finishCurrentSzenario")) {
							// The hook runs before the overview is rendered, so a subclass can
							// update the aborted run's status first.
							updateStatusOfAbortedSzenario();
						}
						navigateToOverview();	
						
					}
				}else if(command.startsWith("import")) {//http://scenario/import
					navigateToImport();
				}else if(command.startsWith("create/static")) { //http://scenario/create/static
					navigateToCreateStatic();
				}else if(command.startsWith("create/dynamic")) { //http://scenario/create/dynamic
					navigateToCreateDynamic();
				}else if(command.startsWith("create/import")) {
					handleRequestImport();
				}else if(command.startsWith("create")) { //http://scenario/create
					navigateToCreate();
				}else if(command.startsWith("definition/view")) { //http://scenario/definition/view
					navigateToViewDefinition(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("view")) { //http://scenario/view/
					if(command.startsWith("view/closeable")) {
						navigateToViewScenarioCloseable(StringHelper.extractURLParametersFromURL(command));
						
					}else {
						navigateToViewScenario(StringHelper.extractURLParametersFromURL(command));
					}
				}else if(command.startsWith("start/static")) { //http://scenario/start/static
					navigateToStartStatic(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("start/dynamic/prepared")) { //http://scenario/start/dynamic/prepared
					// Both dynamic starts run on new threads, since they fetch and store exercise
					// lists. Their UI work is posted back to the UI thread inside the start
					// methods.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							navigateToStartDynamicPrepared(StringHelper.extractURLParametersFromURL(command));
							
						}
					}).start();
				}else if(command.startsWith("start/dynamic")) { //http://scenario/start/dynamic
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							navigateToStartDynamic(StringHelper.extractURLParametersFromURL(command));
							
						}
					}).start();
				}else if(command.startsWith("start/repeatAll")) { //http://scenario/start/repeatAll
					navigateToStartRepeatAll(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("start/repeat")) { //http://scenario/start/repeat
					navigateToStartRepeat(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith(JS_INJECT_COMMAND_START)) { //http://scenario/start/current
					navigateToStartCurrentScenario();
				}else if(command.startsWith("continue")) { //http://scenario/continue
					navigateToStartContinue(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("save/static")) { //http://scenario/save/static
					handleRequestSaveStatic(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("save/dynamic")) { //http://scenario/save/dynamic
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							handleRequestSaveDynamic(StringHelper.extractURLParametersFromURL(command));
						}
					}).start();
				}else if(command.startsWith("edit")) { //http://scenario/edit
					navigateToEdit(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("delete")) { //http://scenario/delete
					handleRequestDeleteScenarioDef(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("scenario/next")) { //http://scenario/scenario/next
					navigateToNextElement();
				}else if(command.startsWith("scenario/previous")) { //http://scenario/scenario/previous
					navigateToPreviousElement();
				}else if(command.startsWith("element/view")) { //http://scenario/element/view
					handleRequestDisplayElementInWindow(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("scenario/finish")) { //http://scenario/scenario/finish
					// Null leaves the final status to invokeFinishScenario: FINISHED for eTests,
					// and null passed on for other scenarios.
					handleRequestFinishScenario(null);//no forcedStatus, status depends on isETest()!
				}else if(command.startsWith("check/incorrect")) { //http://scenario/check/incorrect
					navigateToReviewIncorrect(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("check/all")) { //http://scenario/check/all
					navigateToReviewAll(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("scenario/correction")) { //http://scenario/scenario/correction
					scenarioDelegate.toggleCorrectedMode();
				}else if(command.startsWith("scenario/solution")) { //http://scenario/scenario/solution
					scenarioDelegate.toggleSolutionMode();
				}else if(command.startsWith("scenario/statistics")) { //http://scenario/scenario/statistics
				}else if(command.startsWith("acknowledgedExplanation/modus")) { //http://scenario/acknowledgedExplanation/modus
					ILPSettingsHelper.instance().setAcknowledgedModusExplanationForScenario(true);
				}else if(command.startsWith("acknowledgedExplanation/scenario")) { //http://scenario/acknowledgedExplanation/scenario
					ILPSettingsHelper.instance().setAcknowledgedExplanationForScenario(true);
				}else if(command.startsWith("scenario/jumpTo")) { //http://scenario/scenario/jumpTo#
					handleRequestJumpToElement(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("dynamic/filter")) { //http://scenario/dynamic/filter
					handleRequestUpdateDynamicScenarioFilter(StringHelper.extractURLParametersFromURL(command));
					searchAndGetNumberOfResults();
				}else if(command.startsWith("classificationSelected")) { //http://scenario/classificationSelected#
					handleRequestUpdateDynamicScenarioClassificationFilter(StringHelper.extractURLParametersFromURL(command));
					searchAndGetNumberOfResults();
				}else if(command.startsWith("issuesSelected")) { //http://scenario/issuesSelected#
					handleRequestUpdateDynamicScenarioIssuesFilter(StringHelper.extractURLParametersFromURL(command));
					searchAndGetNumberOfResults();
				}else if(command.startsWith("specification/import")) { //http://scenario/specification/import#
					handleRequestImportSpecification(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("specification/view")) { //http://scenario/specification/view#
					navigateToViewSpecification(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("share")) { //http://scenario/share#
					handleRequestShare(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("export")) { //http://scenario/export#
					handleRequestExport(StringHelper.extractURLParametersFromURL(command));
				}else if(command.startsWith("currentScenario")) { //http://scenario/currentScenario
					if(command.startsWith("currentScenario/landing")) { //http://scenario/currentScenario/landing
						navigateToLandingScenario();
					}else if(command.startsWith("currentScenario/getFinishData")) { //http://scenario/currentScenario/getFinishData
						handleRequestInjectScenarioFinishData();
					}else if(command.startsWith("currentScenario/reviewAll")) { //http://scenario/currentScenario/reviewAll
						navigateToCurrentScenarioReviewAll();
					}else if(command.startsWith("currentScenario/submitRating")) { //http://scenario/currentScenario/submitRating
						handleResubmitEtestRating();
					}
				}else if(command.startsWith("context")) { //http://scenario/context
					// The sidebar disabled for an eTest is enabled again here. The topic, course
					// and exercise redirects do nothing, and only the plain context/redirect uses
					// the stored context. Every context command then renders the overview.
					if(ILPScenarioManager.getInstance().getCurrentScenario().getScenarioDefinition().isETest()) ILPViewRegistry.instance().getPerspectiveHelper().enableSidebar();
					
					if(command.startsWith("context/redirect/topic")) { //http://scenario/context/redirect/topic
						
					}else if(command.startsWith("context/redirect/course")) { //http://scenario/context/redirect/course
						
					}else if(command.startsWith("context/redirect/exercise")) { //http://scenario/context/redirect/exercise
					}else if(command.startsWith(JS_INJECT_COMMAND_BACK)) { //http://scenario/context/redirect
						handleRequestRedirectWithContext();
					}
					navigateToOverview();
				}else if (command.startsWith("loadTopic")) {
					//http://scenario/loadTopic#
					ExtendedHashMap<String,String> params  = StringHelper.extractURLParametersFromURL(command);
					// Missing parameters fall back to the current profile's course and issue. A
					// topic that cannot be resolved is passed on as null.
					ILPTopic targetTopic= getTopicFromParameter(params);
					navigateToTopic(targetTopic);
				}else if(command.startsWith("showOverlay")) {
					//http://scenario/showOverlay
					logger.info("Inject scenario overlay data");
					injectOverlayData();
				}
				else {
					logger.warn(String.format(Locale.ENGLISH,"Unable to handle %s",command));
					return;
				}
			}
			
		}catch (Exception e) {
			// Hiding the overlay here removes a processing overlay that a failed command had
			// already shown.
			logger.error("Could not handle url: "+command, e);
			hideOverlayProcessing();
		}
	}

	/**
	 * Does nothing here. Subclasses can update the status of a run aborted through
	 * overview/finishCurrentSzenario.
	 */
	protected void updateStatusOfAbortedSzenario() {
		// hook for subclasses
		
	}

	/**
	 * courseId, courseReference and issueId default to the current profile's values, while topicId
	 * has no default. A persistence failure, or a topic that does not resolve, yields null and is
	 * logged.
	 */
	private ILPTopic getTopicFromParameter(ExtendedHashMap<String, String> params) {
		ILPTopic topic=null;
		try {
			String courseId = params.get("courseId", ILPProfileManager.instance().getCurrentProfile().currentCourseId());
			String courseReference = params.get("courseReference", ILPProfileManager.instance().getCurrentProfile().currentCourseReference());
			String issueId = params.get("issueId",ILPProfileManager.instance().getCurrentProfile().currentIssueIdForCourseId_courseReference(courseId, courseReference));
			ILPIssueDef issue= ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issueId, courseId, courseReference);
			String topAccessPath= params.get("topicId");
			topic = ILPCourseManager.instance().fetchTopicWithAccessPath_issue(topAccessPath, issue);
			
		} catch (PersistenceException e) {
			logger.warn("Could not fetch issue, reason: "+e);
		}
		if(topic==null) {
			logger.error("Could not extract topic from ILPBookSettingsHelper and parameters: "+params.toString());
			
		}
		return topic;
	}
	
	private void navigateToTopic(ILPTopic topic) {
		ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic,null);
	}

	/**
	 * Blocks links to issues, exercises, topics and copySolution with a notice. Other links are checked by {@link #silentCheckForBlockedNaviationRequests(String)}
	 */
	private boolean checkForBlockedNaviationRequests(String destinationURLString) {
		if(destinationURLString.startsWith("http://issue")||
				destinationURLString.startsWith("http://exercise")||
				destinationURLString.startsWith("http://topic")||
				destinationURLString.startsWith("http://copySolution")
				) {
			//block, but without the additional popup from Webview
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.exam.links.blocked");
			return true;
		}
		
		//check for other blocking rules ie courseBlock
		return silentCheckForBlockedNaviationRequests(destinationURLString);
	}
	
	/**
	 * Only course links are blocked here, and no notice is shown.
	 */
	private boolean silentCheckForBlockedNaviationRequests(String destinationURLString) {
		if(destinationURLString.startsWith("http://course")) {
			//course links are blocked without a notice
			return true;
			
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the edit form from the stored definition, so elements changed elsewhere appear in
	 * the form.
	 */
	public void refreshElementsInEditView(int pk) {
		try {
			navigateToEdit(pk);
			
		}catch (Exception e ) {
			logger.error("Could not refresh edit view of active scenario definition",e);
		}
		
	}
	
	/**
	 * Returns false only for a null definition or for uninstalled requirements. In the second case
	 * a warning is queued and shown at the next injection. A missing specification or a lookup
	 * error counts as startable.
	 */
	public boolean checkIfScenarioIsStartable(ILPScenarioDefinition definition) {
		if(definition==null)return false;
		
		try {
			ILPScenarioSpecification specification = ILPCourseManager.instance().fetchScenarioSpecificationByDefinition(definition);
			if(specification==null) {
				logger.warn("Could not check if scenario is startable. No specification found for definition: "+definition);
				return true;
			}
			boolean hasRequirements = specification.hasRequirementsInstalled();
			if(!hasRequirements) {	
				addPreparedBoxMessage(LocalizedString.getInstance().lookup("message.scenario.ebooks.missing.title")
						,LocalizedString.getInstance().lookup("message.scenario.ebooks.missing.text")
						,WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,true);
				
				return false;
			}
			return true;
			
		}catch (Exception e) {
			logger.error("Could not check if scenario is startable. definition: "+definition, e);
			return true;
		}
		
	}
	
	
	public void webViewDidFinishLoad() {
		scenarioElementLoaded();
	}
	/**
	 * Only the first load after a start starts the timer and stopwatch, because the flag is
	 * cleared right after. Later element loads keep the running clocks.
	 */
	public void scenarioElementLoaded() {
		if(isScenarioStarting()) {
			getTimeManager().startTimer();
			getTimeManager().startStopwatch();
			scenarioHasStarted();
		}
		
	}
	
	
	/**
	 * When the time limit is reached, a notice shows the human-readable maximum duration, if there
	 * is one. If the manager aborts at that point, an eTest shows an overlay first. After 3000 ms
	 * the run is finished as DURATION_REACHED, which skips the exit dialog, and the overlay is
	 * hidden.
	 */
	@Override
	public void handleTimerEvent(String taskName, Map<String,Object> callbackMap) {

		try {
			
			//Creates Notice popup and navigate either to currentScenario overview or scenario landing page
			ILPScenario scenario = ILPScenarioManager.getInstance().getCurrentScenario();
			
			String actualMaxDuration="";
			if(scenario!=null) {
				actualMaxDuration= scenario.getMaxDurationHumanReadable();	
				if(StringUtils.isNotEmpty(actualMaxDuration)) {
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.reached.maxDuration", actualMaxDuration);
				}
			}
			
			//Flexible timer for abort-strategy
			if(ILPScenarioManager.getInstance().abortScenarioWhenMaxDurationReached()) {
				//set overlay whe necessary
				if(scenario.isETest()) {
					String overlayMessage = "";
					if(StringUtils.isNotEmpty(actualMaxDuration))overlayMessage = LocalizedString.getInstance().lookup("message.scenario.reached.maxDuration.eTest",actualMaxDuration);
					scenarioDelegate.showOverlay(overlayMessage);	
				}
				ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
					
					@Override
					public void run() {
						handleRequestFinishScenario(ScenarioStatus.SCENARIO_STATUS_DURATION_REACHED);
						
						scenarioDelegate.hideOverlay();
					}
				}, 3000);
				
			}
			
		}catch (Exception e) {
			logger.error("Could not handle timerEvent. taskName: "+taskName+". callbackMap: "+ArrayUtils.toString(callbackMap), e);
		}
	
	}
	
	@Override
	public void handleClockEvent(Map<String, Object> callbackMap) {
	
	}
	
	/**
	 * Reads countdownTimeLeftInSec and clockTimePassedInSec from the callback map. For eTests the
	 * passed time is written to the profile on each event. The clock text is updated on the UI
	 * thread only when a remaining time is present.
	 */
	@Override
	public void handleCountdownEvent(Map<String, Object> callbackMap) {
		try {
			
			Integer timeLeftInSeconds = (Integer) callbackMap.get("countdownTimeLeftInSec");
			Integer timePassedInSeconds = (Integer) callbackMap.get("clockTimePassedInSec");
			
			//store the passed time of an eTest in the profile
			ILPScenario scenario = ILPScenarioManager.getInstance().getCurrentScenario();
			if(scenario.isETest()) ILPProfileManager.instance().getCurrentProfile().setCurrentETestingTime(timePassedInSeconds,scenario);
			
			if(timeLeftInSeconds != null) {
				ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
					
					@Override
					public void run() {
						scenarioDelegate.updateTimerText(timeLeftInSeconds);
						
					}
				});
			}
			
		}catch (Exception e) {
			logger.error("Could not handle clock event. callbackMap: "+ArrayUtils.toString(callbackMap), e);
		}
		
	}
	
	public ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode getCurrentAnswerDisplayMode() {
		return scenarioDelegate.getCurrentAnswerDisplayMode();
	}
	
	//ViewHelper methods
	
	private ILPIssueDef getIssueDefFromFilter(String issuePk) {
		try {
			if(NumberUtils.isParsable(issuePk)) {
				return ILPCourseManager.instance().fetchIssueWithPk(Integer.valueOf(issuePk));
			}	
		} catch (Exception e) {
			logger.error("Could not set issue def with pk: "+issuePk,e);
		}
		return null;
	}
	/**
	 * Blank or all gives ALL, solved and unsolved map directly, and any other value gives null.
	 */
	private ShowExerciseProcessed getProgressValue(String filterString) {
		if(StringHelper.isBlank(filterString)||filterString.equals("all")) {
			return ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL;
		}else if(filterString.equals("solved")) {
			return ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED;
		}else if(filterString.equals("unsolved")) {
			return ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED;
		}else {
			return null;
		}
	}
	
	/**
	 * Blank or all gives ALL, wrong and correct map directly, and anything else gives null.
	 */
	protected ShowExerciseRating getRatingFilterFromParam(String filterString) {
		
		if(StringHelper.isBlank(filterString)||filterString.equals("all")) {
			return ShowExerciseRating.SHOW_EXERCISE_RATING_ALL;
		}else if(filterString.equals("wrong")) {
			return ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG;
		}else if(filterString.equals("correct")) {
			return ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT;
		}else{
			return null;
		}
	}
	
	/**
	 * Boolean.valueOf treats only true, in any case, as set, so null counts as false. A set all
	 * flag returns just ALL. Example: easy=true and difficult=true give [EASY, HEAVY], and no
	 * flags give an empty list.
	 */
	protected List<ExerciseDifficultyType> getDifficultyFilter(String all, String easy, String moderate, String difficult) {
		List<ExerciseDifficultyType> difficultyTypeList = new ArrayList<>();
		boolean showAll = Boolean.valueOf(all);
		boolean showEasy = Boolean.valueOf(easy);
		boolean showModerate = Boolean.valueOf(moderate);
		boolean showHeavy = Boolean.valueOf(difficult);
		if(showAll) {
			difficultyTypeList.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL);
		}else {
			if(showEasy)difficultyTypeList.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY);
			if(showModerate)difficultyTypeList.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE);
			if(showHeavy)difficultyTypeList.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY);
		}
		return difficultyTypeList;
	}
	
	/**
	 * Keeps only courses whose tocShowExercises property is true and that are not eTests. Null
	 * means nothing was removed, so no restriction applies. Example: of 5 loaded courses, 2 kept
	 * gives a list of 2, and all 5 kept gives null. If none qualify, the result is an empty list,
	 * not null.
	 */
	public List<ILPCourseDef> checkRestrictionsAndGetAllowedCourses(){
		List<ILPCourseDef> allCourses = ILPCourseManager.instance().fetchAllCoursesLoaded();
		int totalSize = allCourses.size();
		//keeps only courses that are no eTest and have the entry tocShowExercises - true in their course_def.properties
		Iterator<ILPCourseDef> itCourses = allCourses.iterator();
		while (itCourses.hasNext()) {
			ILPCourseDef courseDef = itCourses.next();
			if(!(courseDef.propertyBooleanWithName_defaultValue("tocShowExercises", false)&&!courseDef.isETest())) {
				itCourses.remove();
			}
		}
		if(totalSize==allCourses.size())return null;
		
		return allCourses;
	}

	/**
	 * Counts the exercises the current filter would select and shows the number in the page, using
	 * 0 for a null or empty result.
	 */
	protected void searchAndGetNumberOfResults() {
		try {
			
			List<ILPExercise> exercisesList= ILPCourseManager.instance().fetchAllExercises_exerciseSettingsFilter_issueDefList(getExerciseSettingsFilter());
			int returnCount = 0;
			//inject the number label of exercises when necessary
			if(exercisesList!=null&&!exercisesList.isEmpty()) {
				returnCount = exercisesList.size();
				
			}
			
			getScenarioWebView().injectNumberOfResults(returnCount);
		}catch (Exception e) {
			logger.error("Could not get number of search results with exerciseSettingsFilter"+getExerciseSettingsFilter(), e);
		}
	}

	public void loadInitialPage() {
		navigateToOverview();
		
	}
	
	//Getter & Setter
	public ILPExerciseSettingsFilter getExerciseSettingsFilter() {
		this.exerciseSettingsFilter.setAllowedCourses(checkRestrictionsAndGetAllowedCourses());
		return exerciseSettingsFilter;
	}
	/**
	 * Restores the defaults: no issues, no single issue, no classifications, ordered results, all
	 * progress, all ratings and all difficulties. The difficulty list comes from Arrays.asList and
	 * is fixed-size.
	 */
	protected void resetExerciseSettingsFilter() {
		this.exerciseSettingsFilter.setSpecifiedIssues(null);
		this.exerciseSettingsFilter.setSpecifiedIssue(null);
		this.exerciseSettingsFilter.setSelectedClassifications(null);
		this.exerciseSettingsFilter.setResultsOrdered(true);
		this.exerciseSettingsFilter.setProcessed(ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL);
		this.exerciseSettingsFilter.setExerciseRating(ShowExerciseRating.SHOW_EXERCISE_RATING_ALL);
		this.exerciseSettingsFilter.setExerciseDifficulty(Arrays.asList(ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL));
	}
	private void scenarioIsStarting() {
		scenarioStarting = true;
		
	}
	private void scenarioHasStarted() {
		scenarioStarting = false;
		
	}
	protected boolean isScenarioStarting() {
		return scenarioStarting;
	}

	protected UIWebViewScenario getScenarioWebView() {
		return scenarioWebView;
	}
	private void setScenarioWebView(UIWebViewScenario scenarioWebView) {
		this.scenarioWebView = scenarioWebView;
	}
	public ScenarioViewDelegate getScenarioDelegate() {
		return scenarioDelegate;
	}
	private List<ILPScenarioSpecification> getScenarioSpecifications(){
		return ILPCourseManager.instance().fetchAllScenarioSpecifications();
	}
	/**
	 * Uses the four overview filter fields. If the filtered query fails, every specification is
	 * returned, so the overview still shows content.
	 */
	private List<ILPScenarioSpecification> getFilteredScenarioSpecifications(){
		List<ILPScenarioSpecification> filteredScenarios = new ArrayList<>();
		
		try {
			
			filteredScenarios = ILPCourseManager.instance().fetchScenarioSpecificationsByOwnerTypeModeStatus(filterOwner,filterType,filterMode,filterStatus);
			
		}catch (Exception e ){
			logger.error("Could not fetch scenarioSpecifications by given filter: ",e);
			logger.warn("Return all ScenarioSpecifications");
			filteredScenarios =getScenarioSpecifications();
		}
		
		return filteredScenarios;
	}
	
	public void setTimeManager(ILPScenarioTimer timeManager) {
		this.timeManager = timeManager;
	}
	public ILPScenarioTimer getTimeManager() {
		return timeManager;
	}
	public ScenarioOwner getFilterOwner() {
		return filterOwner;
	}
	public void setFilterOwner(ScenarioOwner filterOwner) {
		this.filterOwner = filterOwner;
	}
	public ScenarioType getFilterType() {
		return filterType;
	}
	public void setFilterType(ScenarioType filterType) {
		this.filterType = filterType;
	}
	public ScenarioPlayMode getFilterMode() {
		return filterMode;
	}
	public void setFilterMode(ScenarioPlayMode filterMode) {
		this.filterMode = filterMode;
	}
	public ScenarioDefinitionStatus getFilterStatus() {
		return filterStatus;
	}
	public void setFilterStatus(ScenarioDefinitionStatus filterStatus) {
		this.filterStatus = filterStatus;
	}
}
