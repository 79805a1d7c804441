/*
 * Runs scenario playback inside one web view. onCreateView builds the toolbar, the browser, a
 * scenario controller and three detail controllers for e-book topics, exercises and resources,
 * then pairs each detail controller with a scenario companion controller, subscribes to broker
 * events and opens the overview. The scenario controller and ILPScenarioManager call back into the
 * load, store and section methods here. Each topic, exercise, prolog or epilog load sets
 * activeController, which then receives the marker, note, touch and load-finished callbacks. A
 * refresh recorded by registerRefreshEvent is armed by the "reloadElements" event and runs the
 * next time the fragment is unhidden.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ch.miretec.ilp.android.base.dlg.AnnotationDialog;
import ch.miretec.ilp.android.base.dlg.AppearanceDialog;
import ch.miretec.ilp.android.base.dlg.MarkerDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.CGPoint;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebViewScenario;
import ch.miretec.ilp.base.fo.UIWebViewScenarioImpl;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.scenario.ILPAbstractScenarioElementStrategy;
import ch.miretec.ilp.book.scenario.ILPScenarioException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;
import ch.miretec.ilp.vc.ILPEbookScenarioManagementStrategy;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.ILPResourceDetailViewController;
import ch.miretec.ilp.vc.annotation.ILPAnnotationViewController;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode;
import ch.miretec.ilp.vc.scenario.ILPExerciseScenarioLoadSaveAnswerStrategy;
import ch.miretec.ilp.vc.scenario.ILPExerciseScenarioManagementStrategy;
import ch.miretec.ilp.vc.scenario.ILPScenarioEbookViewController;
import ch.miretec.ilp.vc.scenario.ILPScenarioEpilogViewController;
import ch.miretec.ilp.vc.scenario.ILPScenarioExerciseViewController;
import ch.miretec.ilp.vc.scenario.ILPScenarioPrologViewController;
import ch.miretec.ilp.vc.scenario.ILPScenarioResourceViewController;
import ch.miretec.ilp.vc.scenario.ILPScenarioViewController;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that acts as the scenario controller's view delegate, as its additional-view delegate
 * and as the element controller that ILPScenarioManager loads and stores through.
 */
public class ScenarioViewFragment extends AbstractBrowserViewFragment implements ILPScenarioViewController.ScenarioViewDelegate, ILPScenarioViewController.ScenarioAdditionalViewDelegate, ILPAbstractScenarioElementStrategy.ScenarioElementController {

    private static ILogger logger = ILPLogManager.getLogger(ScenarioViewFragment.class);

    private ILPScenarioViewController scenarioViewController;
    private ILPResourceDetailViewController resourceViewController;
    private ILPEBookDetailViewController ebookViewController;
    private ILPExerciseDetailViewController exerciseViewController;
    /**
     * Detail controller of the element now on screen. Topic, exercise, prolog and epilog loads set
     * it, and exitScenarioPlayMode clears it. Resource loads leave it unchanged.
     */
    private ILPAbstractDetailViewController activeController;

    private ImageView appearanceViewButton;
    private ImageView markerViewButton;
    private ImageView postitViewButton;
    private ImageView scenarioExitButton;
    private TextView timerView;
    private ConstraintLayout overlay;

    /**
     * Display density read in onCreate. The touch listener divides touch pixels by it for pages
     * that are not fixed layout.
     */
    private float density;
    /**
     * Issue given by updateToolbarForTopicExercise. The appearance dialog opens only while it is
     * non-null, and exitScenarioPlayMode clears it.
     */
    private ILPIssueDef currentIssue;
    /**
     * Chooses how the touch listener maps view pixels into page coordinates when a note is placed.
     */
    private boolean isFixedLayout;


    // scenario related stuff
    private Integer registeredRefreshDefinitionPk;
    /**
     * Kind of refresh to run on the next unhide. It is set by registerRefreshEvent and returned to
     * SCENARIO_NO_REFRESH by resetRefreshEvent.
     */
    private ILPScenarioViewController.ScenarioRefresh refreshCommand = ILPScenarioViewController.ScenarioRefresh.SCENARIO_NO_REFRESH;
    /**
     * Pending-refresh flag. The event handler sets it, and onHiddenChanged clears it and performs
     * the refresh.
     */
    private boolean doRefresh = false;

    /**
     * Scenario companion controllers, created once and wrapping scenarioViewController. The e-book
     * one is reattached on every topic load because prolog and epilog loads replace it.
     */
    private ILPScenarioEbookViewController additionalEbookController;
    private ILPScenarioExerciseViewController additionalExerciseController;
    private ILPScenarioResourceViewController additionalResourceController;


    @Override
    public void onCreate(Bundle savedValues) {
        super.onCreate(savedValues);

        if (getActivity() != null) {
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            density = displayMetrics.density;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden && doRefresh) {
            doRefresh = false;

            // special refresh handling
            switch (refreshCommand) {
                case SCENARIO_REFRESH_OVERVIEW:
                    scenarioViewController.navigateToOverview();
                    break;
                case SCENARIO_REFRESH_IMPORT:
                    scenarioViewController.navigateToImport();
                    break;
                case SCENARIO_REFRESH_EDIT_VIEW:
                    if (registeredRefreshDefinitionPk == null) {
                        break;
                    }
                    scenarioViewController.refreshElementsInEditView(registeredRefreshDefinitionPk);
                    break;
                case SCENARIO_NO_REFRESH:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        view = inflater.inflate(getLayoutResourceId(), container, false);
        ExtendedWebView webView = view.findViewById(R.id.webViewContent);
        overlay = view.findViewById(R.id.webview_overlay);
        createToolbar();

        createBrowser(webView);
        scenarioViewController = ILPViewRegistry.instance().getViewControllerFactory().createScenarioViewController(getWebView(), this, this);
        ebookViewController = ILPViewRegistry.instance().getViewControllerFactory().createEBookDetailViewController();
        // Exercises and e-books start with their scenario management strategies.
        // saveLoadAnswersOnExercises and saveLoadAnswersOnScenario swap the exercise strategy
        // later.
        ebookViewController.setManagementStrategy(new ILPEbookScenarioManagementStrategy());

        exerciseViewController = ILPViewRegistry.instance().getViewControllerFactory().createExerciseDetailViewController();
        exerciseViewController.setManagementStrategy(new ILPExerciseScenarioManagementStrategy());

        resourceViewController = ILPViewRegistry.instance().getViewControllerFactory().createResourceDetailViewController(getWebView(), this);
        initializeAdditionalViewController();

        addLocationListener(webView);
        hookToEvents();
        addContextMenu(view, webView);

        configureForCurrentModel();

        // Empties the web view before the overview is requested.
        getWebView().setText("", true);
        scenarioViewController.navigateToOverview();

        return view;
    }

    /**
     * Links each detail controller to a companion that reports back to scenarioViewController. It
     * also switches off the e-book and exercise controllers' own page navigation.
     */
    private void initializeAdditionalViewController() {
        additionalEbookController = new ILPScenarioEbookViewController(scenarioViewController);
        ebookViewController.setAdditionalViewController(additionalEbookController);
        ebookViewController.setDisablePageNavigation(true);

        additionalExerciseController = new ILPScenarioExerciseViewController(scenarioViewController);
        exerciseViewController.setAdditionalViewController(additionalExerciseController);
        exerciseViewController.setDisablePageNavigation(true);

        additionalResourceController = new ILPScenarioResourceViewController(scenarioViewController);
        resourceViewController.setViewController(additionalResourceController);
    }

    /**
     * The font size, marker and note buttons exist only when the matching feature access is
     * granted. Otherwise their fields stay null, and every show, hide and enable helper skips
     * them. The exit button and the timer are always looked up. Everything starts hidden, and the
     * section methods later decide what shows.
     */
    protected void createToolbar() {

        if (ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_FONT_SIZE)) {
            appearanceViewButton = view.findViewById(R.id.appearanceView);
            appearanceViewButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/font_size_off.png").getObject());
            appearanceViewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The appearance dialog needs an issue, so a tap does nothing until
                    // updateToolbarForTopicExercise has stored one.
                    if (getCurrentIssue() != null) {
                        FragmentManager fragmentManager = getFragmentManager();
                        AppearanceDialog dialog = new AppearanceDialog(getCurrentIssue(), getWebView(), false);
                        dialog.show(fragmentManager, "dialog_container");
                    }
                }
            });
        }


        if (ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_MARKER_SETTINGS)) {
            markerViewButton = view.findViewById(R.id.markerView);
            markerViewButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/text_marking_off.png").getObject());
            markerViewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final FragmentManager fragmentManager = getFragmentManager();
                    final MarkerDialog dialog = new MarkerDialog();
                    dialog.show(fragmentManager, "marker_color");
                }
            });
        }


        if (ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_ADD_NOTES)) {
            postitViewButton = view.findViewById(R.id.postitView);
            postitViewButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/postit_off.png").getObject());
            postitViewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onPostitAction();
                }
            });
        }

        scenarioExitButton = view.findViewById(R.id.scenarioExit);
        scenarioExitButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/scenario/scenario_exit_off.png").getObject());
        scenarioExitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Hands the finish request to the scenario controller, which decides how the
                // scenario ends.
                scenarioViewController.handleRequestFinishScenario(null);
            }
        });


        timerView = view.findViewById(R.id.timer);
        timerView.setTextColor(Color.GRAY);

        hideAppearanceViewButton();
        hideMarkerViewButton();
        hidePostitViewButton();
        hideScenarioExitButton();
    }

    @Override
    public void updateToolbarForTopicExercise(ILPIssueDef currentIssue, boolean isFixedLayout) {
        try {
            setCurrentIssue(currentIssue);
            setFixedLayout(isFixedLayout);
            setAppearanceViewButtonEnabled(true);
            setMarkerViewButtonEnable(true);
            setPostitViewButtonEnabled(true);
        } catch (Exception e) {
            logger.error("Could not create additional toolbar for scenario", e);
        }
    }

    @Override
    public void updateToolbarForResource() {
        setAppearanceViewButtonEnabled(false);
        setMarkerViewButtonEnable(false);
        setPostitViewButtonEnabled(false);
    }

    @Override
    public void updateToolbarForNoReferencePage() {
        setAppearanceViewButtonEnabled(true);
        setMarkerViewButtonEnable(false);
        setPostitViewButtonEnabled(false);
    }

    @Override
    public void enterOverviewSection() {
        hideAppearanceViewButton();
        hideMarkerViewButton();
        hidePostitViewButton();
        hideScenarioExitButton();
        hideTimerView();
    }

    @Override
    public void enterAdministrationSection() {
        hideAppearanceViewButton();
        hideMarkerViewButton();
        hidePostitViewButton();
        hideScenarioExitButton();
        hideTimerView();
    }

    @Override
    public void enterScenarioTestSection() {
        hideTimerView();
        showBasicScenarioToolbar();
    }

    @Override
    public void enterScenarioTestSection(int timerInSeconds) {
        showTimerView();
        showBasicScenarioToolbar();
        updateTimerText(timerInSeconds - 1);
    }

    /**
     * The font size and exit buttons always show in a test. Markers and notes show only when
     * ILPScenarioManager allows them for the running scenario.
     */
    private void showBasicScenarioToolbar() {
        showAppearanceViewButton();
        showScenarioExitButton();

        if (ILPScenarioManager.getInstance().markersAndAnnotationsAllowed()) {
            showMarkerViewButton();
            showPostitViewButton();
        }
    }

    @Override
    public void enterScenarioReviewSection() {
        hideAppearanceViewButton();
        hideMarkerViewButton();
        showScenarioExitButton();
        hidePostitViewButton();
    }

    protected void showAppearanceViewButton() {
        if (appearanceViewButton != null) {
            appearanceViewButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideAppearanceViewButton() {
        if (appearanceViewButton != null) {
            appearanceViewButton.setVisibility(View.GONE);
        }
    }

    /**
     * isShown() requires the button and all its ancestors to be visible. Enabling or disabling a
     * hidden button is therefore ignored, so a section method must show it first. Disabled buttons
     * are drawn at half opacity.
     */
    protected void setAppearanceViewButtonEnabled(boolean isEnabled) {
        if (appearanceViewButton != null && appearanceViewButton.isShown()) {
            appearanceViewButton.setEnabled(isEnabled);
            appearanceViewButton.setClickable(isEnabled);
            appearanceViewButton.setAlpha(isEnabled ? 1.0f : 0.5f);
        }
    }


    protected void showMarkerViewButton() {
        if (markerViewButton != null) {
            markerViewButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideMarkerViewButton() {
        if (markerViewButton != null) {
            markerViewButton.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility rule as the appearance button: it acts only on a button that is currently
     * shown.
     */
    protected void setMarkerViewButtonEnable(boolean isEnabled) {
        if (markerViewButton != null && markerViewButton.isShown()) {
            markerViewButton.setEnabled(isEnabled);
            markerViewButton.setClickable(isEnabled);
            markerViewButton.setAlpha(isEnabled ? 1.0f : 0.5f);
        }
    }

    protected void showPostitViewButton() {
        if (postitViewButton != null) {
            postitViewButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hidePostitViewButton() {
        if (postitViewButton != null) {
            postitViewButton.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility rule: it acts only on a shown note button.
     */
    protected void setPostitViewButtonEnabled(boolean isEnabled) {
        if (postitViewButton != null && postitViewButton.isShown()) {
            postitViewButton.setEnabled(isEnabled);
            postitViewButton.setClickable(isEnabled);
            postitViewButton.setAlpha(isEnabled ? 1.0f : 0.5f);
        }
    }

    protected void showScenarioExitButton() {
        if (scenarioExitButton != null) {
            scenarioExitButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideScenarioExitButton() {
        if (scenarioExitButton != null) {
            scenarioExitButton.setVisibility(View.GONE);
        }
    }

    protected void showTimerView() {
        if (timerView != null) {
            timerView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideTimerView() {
        if (timerView != null) {
            timerView.setVisibility(View.GONE);
        }
    }





    /**
     * Arms a one-shot touch listener, flips the active controller's note placement mode and
     * switches the note icon to match. A second press turns placement mode off again. The listener
     * is still installed and the tap notice still appears.
     */
    private void onPostitAction() {
        if (activeController != null) {
            // wait for a tap on the browser to place the note
            addMouseListener(getBrowser());
            activeController.setPostitPlacementMode(!activeController.isPostitPlacementMode());
            configurePostitToolItem();
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.note.tapToAdd");
        }
    }

    @Override
    protected void addMouseListener(final WebView webView) {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // remove mouse listener because we do the touch anyway
                removeMouseListener(webView);

                // Consumed without action, so the lift of the finger does not reach the web view.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (activeController.isPostitPlacementMode()) {
                        activeController.setPostitPlacementMode(false);

                        float x = event.getX();
                        float y = event.getY();

                        if (isFixedLayout()) {
                            // Fixed layouts scale by the ratio of page size to view size. For
                            // example, an inner width of 1024 on a 2048-pixel-wide view gives a
                            // factor of 0.5, so a touch at x = 800 becomes 400.
                            float factorX = (float) getWebView().innerWidth() / v.getWidth();
                            float factorY = (float) getWebView().innerHeight() / v.getHeight();
                            x = x * factorX;
                            y = y * factorY;
                        } else {
                            // Reflowable pages use density-independent units. At density 2.0, a
                            // touch at x = 800 becomes 400.
                            x /= density;
                            y /= density;
                        }

                        CGPoint cgPoint = new CGPoint(x, y);
                        annotateWebViewWithNoteAtTouchPoint(cgPoint);
                        // Placement mode is now off, so the icon reverts to the "off" image.
                        configurePostitToolItem();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Drops the touch listener that addMouseListener installed.
     */
    protected void removeMouseListener(WebView webView) {
        webView.setOnTouchListener(null);
    }


    /**
     * Wraps the Android web view in the scenario-capable adapter that getWebView() casts back to.
     */
    protected UIWebViewScenario createWebViewAdapter(WebView webView, Activity owningActivity, EventBroker eventBroker) {
        AndroidWebViewAdapter androidWebViewAdapter = new AndroidWebViewAdapter(webView, getActivity(), eventBroker);
        return new UIWebViewScenarioImpl(androidWebViewAdapter);
    }

    protected int getLayoutResourceId() {
        return R.layout.scenario_view;
    }

    /**
     * The cast expects the adapter built by createWebViewAdapter.
     */
    public UIWebViewScenario getWebView() {
        return (UIWebViewScenario) super.getWebView();
    }


    public Object getViewController() {
        return scenarioViewController;
    }

    /**
     * One handler serves every subscribed topic, and the checks run in a fixed order. Scenario
     * control topics come first, then exercise reloads, then note and marker topics that need an
     * active controller, and finally navigation topics. Most branches return as soon as they
     * match. Without an event broker nothing is subscribed, and only a warning is logged.
     */
    protected void hookToEvents() {

        EventHandler eventHandler = new EventHandler() {
            public void handleEvent(Event event) {
                if (event.getTopic() == null) {
                    return;
                }

                if (event.getTopic().equals("scenarioResetViewContent")) {
                    resetViewContent();
                }

                // Nothing is reloaded here; the handler only arms the refresh that onHiddenChanged
                // later performs. Overview and import refreshes arm on any reload. An edit-view
                // refresh arms only when the event's definitionPk equals the registered key, and
                // an event without a key is ignored.
                if (event.getTopic().equals("reloadElements")) {
                    switch (refreshCommand) {
                        case SCENARIO_REFRESH_OVERVIEW:
                        case SCENARIO_REFRESH_IMPORT:
                            doRefresh = true;
                            break;
                        case SCENARIO_REFRESH_EDIT_VIEW:
                            Integer eventDefinitionPk = (Integer) event.getProperty("definitionPk");
                            if (eventDefinitionPk == null) {
                                return;
                            }

                            if (eventDefinitionPk.equals(registeredRefreshDefinitionPk)) {
                                doRefresh = true;
                            }
                            break;
                        case SCENARIO_NO_REFRESH:
                            break;
                    }
                    return;
                }

                // Goes to the overview and finishes any running scenario first. It then schedules
                // the requested one 400 ms later on the UI thread. The new start is scheduled even
                // if finishing the old scenario threw.
                if (event.getTopic().equals("startScenario")) {
                    final String defPk = (String) event.getProperty("scenarioDefPk");
                    // An absent randomElementOrder property means the elements keep their defined
                    // order.
                    boolean randomScenarioElementOrder = event.getProperty("randomElementOrder") != null ? (boolean) event.getProperty("randomElementOrder") : false;

                    enterOverviewSection();
                    if (ILPScenarioManager.getInstance().isScenarioRunning()) {
                        try {
                            scenarioViewController.invokeFinishScenario(ILPScenarioManager.getInstance().getCurrentScenario(), null);
                        } catch (Exception e) {
                            logger.error("Could not finish current scenario", e);
                            enterOverviewSection();
                        }
                    }

                    // start the requested scenario after a short delay
                    ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                        @Override
                        public void run() {
                            scenarioViewController.navigateToStartStaticFromExternal(defPk, null, randomScenarioElementOrder);
                        }
                    }, 400);

                    return;
                }

                if (event.getTopic().equals("finishScenario")) {
                    scenarioViewController.handleRequestFinishScenario(null);
                }

                // Reloads only when the event's exercise has the same pk as the exercise of the
                // active scenario element. loadModel hands the reload to ILPScenarioManager, which
                // loads through this fragment.
                ILPExercise exercise = (ILPExercise) event.getProperty("exercise");
                if (event.getTopic().equals("reloadExercise")) {
                    if (exercise != null && ILPScenarioManager.getInstance().activeElementHasExercise() && ILPScenarioManager.getInstance().getExerciseOfActiveElementResult().getPk() == exercise.getPk()) {
                        try {
                            loadModel();
                        } catch (ILPScenarioException e) {
                            logger.error("Could not load model after EVENT_RELOAD_EXERCISE received", e);
                        }
                    }
                    return;
                }

                // The remaining note and marker topics act on the element now shown, so they are
                // skipped while no detail controller is active.
                if (activeController != null) {
                    ILPNote note = (ILPNote) event.getProperty("note");

                    // Notes that do not belong to the shown kind of content are ignored. A note
                    // without an exercise is dropped in exercise layout, and a note without a
                    // topic is dropped in topic layout.
                    if (activeController.isExerciseLayout() && note != null && note.getExercise() == null) {
                        return;
                    }

                    if (activeController.isTopicLayout() && note != null && note.getTopic() == null) {
                        return;
                    }

                    if (event.getTopic().equals("updateMarkerColor")) {
                        activeController.updateMarkerColor();
                        return;
                    }

                    if (note != null && event.getTopic().equals("updateImageAnnotation")) {
                        activeController.updateImageAnnotation(note);
                        return;
                    }

                    // Selection and marker deletion, as well as the note action, apply only while
                    // this fragment is visible. The marker colour and image annotation updates
                    // above apply even while it is hidden.
                    if (isVisible()) {
                        if (event.getTopic().equals("updateMarkedSelection")) {
                            Boolean updateCss = (Boolean) event.getProperty("additive");
                            activeController.updateMarkedSelection(updateCss);
                            return;
                        }

                        if (event.getTopic().equals("deleteAllMarkers")) {
                            activeController.deleteAllMarkers();
                            return;
                        }

                        if (event.getTopic().equals("deleteSelectedMarker")) {
                            // Deleting a selected marker also requires a model for the active
                            // element.
                            if (ILPScenarioManager.getInstance().getModelOfActiveElementResult() != null) {
                                activeController.deleteSelectedMarker();
                            }
                            return;
                        }

                        // Only the "note" action of an e-book action event is handled, by entering
                        // note placement as the toolbar button does.
                        if (event.getTopic().equals("ebookaction") && ((String) event.getProperty("action")).equals("note")) {
                            onPostitAction();
                        }
                    }

                    // openPostit decides whether the note's dialog opens after the view is
                    // positioned at the note.
                    if (note != null && event.getTopic().equals("noteSelected")) {
                        Boolean openDialog = (Boolean) event.getProperty("openPostit");
                        activeController.positionAtNote(note, openDialog);
                        return;
                    }

                    if (note != null && event.getTopic().equals("noteUpdated")) {
                        activeController.updateNotePresentation(note);
                        return;
                    }
                }

                // These navigation topics work whether or not an element is active.
                if (event.getTopic().equals("myScenarios")) {
                    scenarioViewController.navigateToOverview();
                    return;
                }

                if (event.getTopic().equals("moreScenarios")) {
                    scenarioViewController.navigateToImport();
                    return;
                }

                if (event.getTopic().equals("createScenario")) {
                    scenarioViewController.navigateToCreate();
                    return;
                }
            }
        };

        // The handler sees only the topics subscribed here, so any new topic must be added both to
        // this list and to the handler.
        if (eventBroker != null) {
            eventBroker.subscribe("scenarioResetViewContent", eventHandler);
            eventBroker.subscribe("reloadElements", eventHandler);
            eventBroker.subscribe("reloadExercise", eventHandler);
            eventBroker.subscribe("updateMarkerColor", eventHandler);
            eventBroker.subscribe("updateImageAnnotation", eventHandler);
            eventBroker.subscribe("updateMarkedSelection", eventHandler);
            eventBroker.subscribe("deleteAllMarkers", eventHandler);
            eventBroker.subscribe("deleteSelectedMarker", eventHandler);
            eventBroker.subscribe("noteSelected", eventHandler);
            eventBroker.subscribe("noteUpdated", eventHandler);
            eventBroker.subscribe("ebookaction", eventHandler);
            eventBroker.subscribe("finishScenario", eventHandler);
            eventBroker.subscribe("myScenarios", eventHandler);
            eventBroker.subscribe("moreScenarios", eventHandler);
            eventBroker.subscribe("createScenario", eventHandler);
            eventBroker.subscribe("startScenario", eventHandler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
    }

    /**
     * Each controller in turn may veto the load, and a veto skips the later checks. The scenario
     * controller always decides first. The resource controller is consulted only when the active
     * element has a resource, and the active detail controller is consulted last.
     */
    protected boolean doShouldStartLoadWithRequest(NSURLRequest request) {
        boolean shouldStartLoad = true;
        WebHelper.UIWebViewNavigationType navigationType = getWebView().detectNavigationTypeUsingRequest(request);
        shouldStartLoad = scenarioViewController.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, navigationType, shouldStartLoad);
        if (shouldStartLoad && resourceViewController != null && ILPScenarioManager.getInstance().activeElementHasResource()) {
            shouldStartLoad = resourceViewController.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, navigationType);
        }
        if (shouldStartLoad && activeController != null) {
            shouldStartLoad = activeController.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, navigationType);
        }
        return shouldStartLoad;
    }

    /**
     * Null notes are ignored, as are notes the annotation controller reports as busy. Otherwise
     * the note's edit dialog opens in the activity's fragment manager.
     */
    public void displayAnnotationPopoverViewForNote(ILPNote note, boolean markerTriggered) {
        if (note == null) {
            return;
        }
        if (ILPAnnotationViewController.isNoteBusy(note)) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        AnnotationDialog noteEditDialog = AnnotationDialog.newInstance(note);
        noteEditDialog.show(fragmentManager, "note_dialog");
    }

    /**
     * ILPScenarioManager's store call ends here for topic elements, and the e-book controller
     * saves its current model.
     */
    public void storeTopic() {
        ebookViewController.storeCurrentModel();
    }

    public void storeExercise() {
        exerciseViewController.storeCurrentExercise(true);
    }

    /**
     * Resources have no user state to save, so storing only logs.
     */
    public void storeResource() {
        logger.info("_Store resouce -> nothing to store yet");
    }

    /**
     * Makes the e-book controller active and sets the profile's current issue to the topic's
     * issue. It then reattaches the standard scenario companion, because a prolog or epilog load
     * may have replaced it, and loads the topic.
     */
    public void loadTopicModel(ILPTopic topic) {
        activeController = ebookViewController;
        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(topic.getIssue());
        ebookViewController.setAdditionalViewController(additionalEbookController);
        ebookViewController.initializeViewController(getWebView(), topic, this);
        ebookViewController.loadTopic(topic, true);
    }

    public void loadExerciseModel(ILPExercise exercise) {
        activeController = exerciseViewController;
        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(exercise.getIssue());
        // ILPScenarioManager decides whether the exercise opens with the correction shown or with
        // the user's own answers.
        ExerciseAnswerDisplayMode answerDisplayMode = ILPScenarioManager.getInstance().loadExerciseWithCorrection() ? ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED : ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
        exerciseViewController.initializeViewController(getWebView(), exercise, answerDisplayMode, this);
        exerciseViewController.loadExercise(exercise);
    }

    /**
     * The element is reported as loaded right after the video load is started, not when the page
     * finishes loading. activeController keeps its previous value.
     */
    public void loadResourceModel(ILPResource resource) {
        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(resource.getIssue());
        willStartLoadingPage();
        resourceViewController.loadSingleResourceVideo(getWebView(), resource, false);
        scenarioViewController.scenarioElementLoaded();
    }

    /**
     * Shows the no-reference page and reports the element as loaded so the scenario can continue.
     */
    public void loadNoValidReferencePage() {
        scenarioViewController.navigateToNoReferencePage();
        scenarioViewController.scenarioElementLoaded();
    }

    /**
     * Sets the local base URL and slide selection before the e-book controller handles the
     * finished page.
     */
    public void topicDidFinishLoad() throws SystemException {
        setLocalhostUrl();
        activateSlideSelection();
        ebookViewController.webViewDidFinishLoad(getWebView(), ebookViewController.getCurrentTopic());
    }

    public void exerciseDidFinishLoad() throws SystemException {
        setLocalhostUrl();
        activateSlideSelection();
        exerciseViewController.webViewDidFinishLoad(getWebView());
    }

    public void resourceDidFinishLoad() throws SystemException {
        resourceViewController.webViewDidFinishLoad(getWebView());
    }

    /**
     * The base class runs first, then the scenario controller, then the active detail controller.
     * The e-book controller is called through its overload that also takes the current topic.
     */
    protected void webViewDidFinishLoad() throws SystemException {
        super.webViewDidFinishLoad();

        scenarioViewController.webViewDidFinishLoad();

        // call also webViewDidFinishLoad at active controller
        if (activeController != null) {
            if (activeController instanceof ILPEBookDetailViewController) {
                ebookViewController.webViewDidFinishLoad(getWebView(), ebookViewController.getCurrentTopic());
            } else {
                activeController.webViewDidFinishLoad(getWebView());
            }
        }
    }

    private void setLocalhostUrl() {
        getWebView().setLocalhostUrl(ILPBaseTypes.localhostUrlString());
    }

    private void activateSlideSelection() {
        getWebView().activateSlideSelection();
    }

    /**
     * ILPScenarioManager decides which store method of this fragment applies to the active
     * element.
     */
    public void storeCurrentModel() {
        ILPScenarioManager.getInstance().storeModelOfActiveElementResult(this);
    }

    /**
     * ILPScenarioManager chooses the matching load method of this fragment for the active
     * element's model.
     */
    public void loadModel() throws ILPScenarioException {
        ILPScenarioManager.getInstance().loadModelOfActiveElementResult(this);
    }


    /**
     * Without a prolog, the scenario starts at once. E-test scenarios also disable the sidebar.
     * The prolog companion replaces the e-book controller's additional controller until the next
     * topic load reattaches the standard one.
     */
    public void loadProlog(ILPTopic prolog) {
        if (prolog == null) {
            scenarioViewController.navigateToStartCurrentScenario();
            return;
        }

        boolean isETest = ILPScenarioManager.getInstance().getCurrentScenario().getScenarioDefinition().isETest();
        if (isETest) {
            ILPViewRegistry.instance().getPerspectiveHelper().disableSidebar(false);
        }

        ebookViewController.setAdditionalViewController(new ILPScenarioPrologViewController(scenarioViewController, isETest));
        loadPrologEpilogTopic(prolog);
    }

    /**
     * Same pattern as the prolog: a missing epilog navigates straight on, and the epilog companion
     * is installed before loading.
     */
    public void loadEpilog(ILPTopic epilog) {
        if (epilog == null) {
            scenarioViewController.navigateToStartCurrentScenario();
            return;
        }

        ebookViewController.setAdditionalViewController(new ILPScenarioEpilogViewController(scenarioViewController));
        loadPrologEpilogTopic(epilog);
    }

    /**
     * Shared loading path for prolog and epilog topics through the e-book controller.
     */
    private void loadPrologEpilogTopic(ILPTopic topic) {
        activeController = ebookViewController;
        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(topic.getIssue());
        ebookViewController.initializeViewController(getWebView(), topic, this);
        ebookViewController.loadTopic(topic, true);
    }


    /**
     * Acts only on exercise elements. The current answers are saved first so that the reload shows
     * them. CORRECTED switches to USER, and any other mode, including SOLUTION, switches to
     * CORRECTED. The scroll position is stored before the exercise is rebuilt in the new mode.
     */
    public void toggleCorrectedMode() {
        if (!ILPScenarioManager.getInstance().activeElementHasExercise()) {
            return;
        }

        storeCurrentModel();
        ILPExercise currentExercise = ILPScenarioManager.getInstance().getExerciseOfActiveElementResult();
        if (currentExercise == null) {
            logger.error("Could not toggle corrected mode. current exercise is null. active element result: " + ILPScenarioManager.getInstance().getActiveElementResult());
            return;
        }
        ExerciseAnswerDisplayMode displayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED;
        if (exerciseViewController.getAnswerDisplayMode() == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
            displayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
        }
        exerciseViewController.storeScrollPosition();
        willStartLoadingPage();
        exerciseViewController.initializeViewController(getWebView(), currentExercise, displayMode, this);
        exerciseViewController.loadExercise(currentExercise);
    }

    /**
     * Mirrors toggleCorrectedMode around SOLUTION. From SOLUTION it returns to USER, and from USER
     * or CORRECTED it goes to SOLUTION.
     */
    public void toggleSolutionMode() {

        if (!ILPScenarioManager.getInstance().activeElementHasExercise()) {
            return;
        }

        storeCurrentModel();
        ILPExercise currentExercise = ILPScenarioManager.getInstance().getExerciseOfActiveElementResult();
        if (currentExercise == null) {
            logger.error("Could not toggle solution mode. current exercise is null. active element result: " + ILPScenarioManager.getInstance().getActiveElementResult());
            return;
        }
        ExerciseAnswerDisplayMode displayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION;
        if (exerciseViewController.getAnswerDisplayMode() == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
            displayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
        }
        exerciseViewController.storeScrollPosition();
        willStartLoadingPage();
        exerciseViewController.initializeViewController(getWebView(), currentExercise, displayMode, this);
        exerciseViewController.loadExercise(currentExercise);
    }

    /**
     * Before onCreateView has created the exercise controller, it reports the plain user answer
     * mode.
     */
    public ExerciseAnswerDisplayMode getCurrentAnswerDisplayMode() {
        if (exerciseViewController == null) {
            return ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
        }
        return exerciseViewController.getAnswerDisplayMode();
    }

    /**
     * Records the kind of refresh and, for edit-view refreshes, the definition key that
     * "reloadElements" events must match.
     */
    public void registerRefreshEvent(Integer definitionPk, ILPScenarioViewController.ScenarioRefresh refreshCommand) {
        this.registeredRefreshDefinitionPk = definitionPk;
        this.refreshCommand = refreshCommand;
    }

    public void resetRefreshEvent() {
        this.registeredRefreshDefinitionPk = null;
        this.refreshCommand = ILPScenarioViewController.ScenarioRefresh.SCENARIO_NO_REFRESH;
    }

    /**
     * Clears the scenario timer before returning to the overview.
     */
    private void resetViewContent() {
        scenarioViewController.getTimeManager().reset();
        scenarioViewController.navigateToOverview();
    }

    /**
     * Saves the element's model while the controller is still set, then clears the active
     * controller and the issue.
     */
    public void exitScenarioPlayMode() {
        storeCurrentModel();
        activeController = null;
        setCurrentIssue(null);
    }

    /**
     * Returns true when it has just started switching the exercise to corrected mode, so the
     * caller should hold navigation. This only happens when ILPScenarioManager wants the solution
     * shown before moving on and the user view is still active. A second call finds CORRECTED and
     * returns false, so navigation proceeds.
     */
    public boolean furtherProcessingNeededBeforeNavigate() {

        if (!ILPScenarioManager.getInstance().activeElementHasExercise()) {
            return false;
        }

        boolean needsFurtherProcessing = false;
        if (ILPScenarioManager.getInstance().showSolutionPriorToNavigation() && getCurrentAnswerDisplayMode() == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
            additionalExerciseController.setHighlightCorrection(true);
            toggleCorrectedMode();
            needsFurtherProcessing = true;
        }
        return needsFurtherProcessing;
    }

    /**
     * Whole minutes are rounded up by adding one to the truncated quotient. For example, 59
     * seconds shows "1 min", 60 shows "2 min", and 0 shows "1 min".
     */
    public void updateTimerText(int timerInSeconds) {
        try {
            if (timerView != null) {
                int durationInMinutes = (timerInSeconds / 60) + 1;
                String timerText = durationInMinutes + " min";
                timerView.setText(timerText);
            }
        } catch (Exception e) {
            logger.error("Could not update timer text to seconds: " + timerInSeconds, e);
        }
    }

    /**
     * Restores the scenario exercise strategy that onCreateView installs.
     */
    public void saveLoadAnswersOnScenario() {
        try {
            exerciseViewController.setManagementStrategy(new ILPExerciseScenarioManagementStrategy());
        } catch (Exception e) {
            logger.error("Could not set ExerciseManagement Strategy on exerciseDetailViewController", e);
        }
    }

    /**
     * Switches the exercise controller to the load/save-answer strategy. Failures are logged and
     * the previous strategy stays.
     */
    public void saveLoadAnswersOnExercises() {
        try {
            exerciseViewController.setManagementStrategy(new ILPExerciseScenarioLoadSaveAnswerStrategy());
        } catch (Exception e) {
            logger.error("Could not set ExerciseManagement Strategy on exerciseDetailViewController", e);
        }
    }

    /**
     * Runs on the UI thread. The message view is looked up in the activity, and its text changes
     * only for a non-empty message, so an empty call keeps the previous text.
     */
    public void showOverlay(String msgText) {
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            public void run() {
                try {
                    if (overlay != null) {
                        overlay.setVisibility(View.VISIBLE);
                        TextView msgView = getActivity().findViewById(R.id.msg);

                        if (msgView != null) {
                            if (StringUtils.isNotEmpty(msgText)) {
                                msgView.setText(msgText);
                            }
                        }
                    }

                } catch (Exception e) {
                    logger.error("Could not show overlay", e);
                }

            }
        });
    }

    /**
     * Hides the overlay on the UI thread, and any failure is only logged.
     */
    public void hideOverlay() {
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            public void run() {
                try {
                    if (overlay != null) {
                        overlay.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    logger.error("Could not hide overlay", e);
                }
            }
        });
    }

    /**
     * Shows the "on" note icon while the active controller is in placement mode and the "off" icon
     * otherwise.
     */
    public void configurePostitToolItem() {

        if (postitViewButton != null) {
            String postitIconKey = "icons/edit/postit_off.png";
            if (activeController.isPostitPlacementMode()) {
                postitIconKey = "icons/edit/postit_on.png";
            }

            postitViewButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey(postitIconKey).getObject());
        }
    }

    /**
     * The point is in page coordinates, as mapped by the touch listener.
     */
    public void annotateWebViewWithNoteAtTouchPoint(CGPoint cgPoint) {
        activeController.annotateWebViewWithNoteAtTouchPoint(cgPoint);
    }

    public ILPIssueDef getCurrentIssue() {
        return currentIssue;
    }

    public void setCurrentIssue(ILPIssueDef currentIssue) {
        this.currentIssue = currentIssue;
    }

    public boolean isFixedLayout() {
        return isFixedLayout;
    }

    public void setFixedLayout(boolean fixedLayout) {
        isFixedLayout = fixedLayout;
    }







    /**
     * Toolbar enabling is handled through the button helpers above, so these delegate hooks do
     * nothing.
     */
    @Override
    public void disableToolbar() {

    }

    @Override
    public void enableToolbar() {

    }

    // delegate methods that the scenario view does not use
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void enableContextMenu(boolean newEnabled) {
    }

    @Override
    protected void configureForCurrentModel() {

    }


    @Override
    public void addAdditionalCommandToolItem(String uuid, UIImage image, String title, String subtitle, String tooltipText) {

    }

    @Override
    public void removeAdditionalCommandToolItem(String tag) {

    }

    @Override
    public void configureBookmarkToolItem() {
    }

    @Override
    public void configurePageHistoryToolItems() {

    }



    @Override
    public void loadTopicAndSynchToc(ILPTopic topic) {

    }

    @Override
    public void pickPictureUsingCallback(ILPAbstractDetailViewController detailViewController, String callBackFunctionName) {

    }

    @Override
    public void pickPictureAndPopulate(ILPAbstractDetailViewController detailViewController, String callBackFunctionName) {

    }

    @Override
    public void takePicture(String callBackFunctionName) {

    }

    @Override
    public void populatePicture(ILPAbstractDetailViewController detailViewController, String callBackFunctionName, File imageFile, boolean pickedFromWebView) {

    }

    @Override
    public void requestOpenModelInExtWindow(ILPScenarioElement scenarioElement) {

    }

    @Override
    public void changeDelegateSize() {

    }

    @Override
    public void showHint() {

    }

    @Override
    public void openTopicInSeparateWindow(ILPTopic topic) {

    }

    @Override
    public void openExerciseInSeparateWindow(ILPExercise exercise) {

    }

    @Override
    public void openResourceInSeparateWindow(ILPResource resource) {

    }

    /**
     * The scenario view never shows a filter.
     */
    @Override
    public boolean isFilterDisplayed() {
        return false;
    }

    @Override
    public void loadCurrentTopic(boolean postprocess) {

    }

    @Override
    public void loadCurrentResource() {

    }

    @Override

    public void openPopupWithTopic(ILPTopic topic) {

    }

    @Override
    public void loadExerciseAndSynchToc(ILPExercise exercise) {

    }

    @Override
    public void loadResourceAndSynchToc(ILPResource resource) {

    }

    @Override
    public void synchToc(ILPResource resource) {

    }

    @Override
    public void synchToc(ILPTopic topic) {

    }

    @Override
    public void updatePlacementCursor() {

    }

    /**
     * Returns false and closes nothing.
     */
    @Override
    public boolean close() {
        return false;
    }
}
