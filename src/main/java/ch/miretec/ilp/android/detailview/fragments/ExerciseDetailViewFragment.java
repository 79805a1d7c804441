/*
 * Shows one course exercise at a time in a web view and hands rendering, answer storage and link
 * handling to an exercise controller and a filter/settings controller that share that web view.
 * Loads go through loadExercise: it checks the course, stores the old exercise's user answers,
 * refreshes its TOC row, fixes the answer display mode against permissions, then initializes the
 * controller with the web view and mode and renders. A toolbar built in updateToolbar offers hint,
 * answer popup, solution, corrected and bookmark buttons. configureAuthorizationInView enables or
 * hides them for the current exercise and may reset the mode to user answers. One broker handler
 * routes many topics, and apart from statistics and navigation it drops events for another course
 * id or reference. currentExercise, answerDisplayMode and the filter-displayed flag are the state
 * these paths share.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.miretec.ilp.android.base.dlg.AnswerDialog;
import ch.miretec.ilp.android.base.dlg.BrowserPopupDialog;
import ch.miretec.ilp.android.base.dlg.ExerciseHintDialog;
import ch.miretec.ilp.android.base.dlg.TopicPopupDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.co.ILPResourceHtmlEmbedder;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.ILPExerciseSettingsViewController;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExerciseDetailViewFragment extends AbstractDetailViewFragment 
    implements ILPExerciseDetailViewController.ExerciseDetailViewControllerDelegate {


	/**
	 * Class-wide logger; the catch blocks below log failures here instead of rethrowing them.
	 */
	public static ILogger logger = ILPLogManager.getLogger(ExerciseDetailViewFragment.class);
    
    /* Internal properties */
    protected ILPExercise currentExercise;
    /**
     * Question reference given with the last picture or camera request; kept until the activity
     * result arrives so createImageLinkFromActivityResult can attach the image to that question.
     */
    private String currentQuestionReference;
    /**
     * Main controller that renders the exercise into the web view and stores answers; created in
     * initControllers and set to null in onDestroyView.
     */
    protected ILPExerciseDetailViewController exerciseVC;
    /**
     * Controller for the exercise filter and settings page, which is shown in the same web view as
     * the exercises; it only sees requests that the exercise controller let through, and finished
     * loads while the filter is displayed.
     */
    protected ILPExerciseSettingsViewController exerciseSettingsVC;
    /**
     * Which answers the page shows: the user's own, the solution, or the corrected view. Starts at
     * user answers, is switched by the toggles and permission checks, and is passed to the
     * controller on each initialization.
     */
    protected ExerciseAnswerDisplayMode answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
	/**
	 * Set once the fragment has been un-hidden; until then hiding it does not store or clear the
	 * exercise.
	 */
	private boolean fragmentHasBeenShown = false;
	/**
	 * Exercise group from the last exerciseGroupChanged event; used to pick a fallback exercise
	 * for statistics and returned by getCurrentExerciseGroup.
	 */
	private ExerciseGroup currentExerciseGroup = null;

    /* Constants */
    static String kHintText = "${hintText}";
    static String kHintTitle = "${hintTitle}";
    /**
     * Both header constants hold the same placeholder; showHint substitutes it through
     * kAdditionsHeader with a stylesheet link to the issue's additional exercise CSS.
     */
    static String kBookAdditionsCss = "${ILPAdditionalHeader}";
    static String kAdditionsHeader = "${ILPAdditionalHeader}";    
    
    
    
    // ==================================================================
    // Life cycle methods
    // ==================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, since the fragment manager adds the
        // returned view itself; subclasses can change the layout by overriding
        // getLayoutResourceId.
        view = inflater.inflate(getLayoutResourceId(), container, false);
        
        // Points the shared view helper at this layout's notice area, so notices and warnings
        // raised later, for example by configureAuthorizationInView or showHint, appear inside
        // this fragment.
        ILPBaseRegistry.instance().getViewHelper().setParentView(view.findViewById(R.id.notice_view));
               
        return view;
	}
    

    /**
     * Layout inflated by onCreateView, which looks up its notice_view child.
     */
    protected int getLayoutResourceId() {
        return R.layout.exercise_detail_view_fragm;
    }
    
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    
    
	/**
	 * On hide, the shown exercise is stored through the controller if the web view is still alive
	 * and the field is then cleared; configureAuthorizationInView reads it back from the
	 * controller on the next show, which also marks the fragment as shown.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		if (hidden) {
		    if (exerciseVC != null && fragmentHasBeenShown) {
                // The store call is skipped once the web view is gone or disposed, but
                // currentExercise is cleared either way.
                if (getWebView() != null && !getWebView().isDisposed()) {
                    exerciseVC.storeCurrentExercise(true);
                }
                currentExercise = null;
            }
		} else {
            configureAuthorizationInView();
            fragmentHasBeenShown = true;
		}
	}
    
    
    
    
    // ==================================================================
    // Controller stuff
    // ==================================================================
    @Override
    protected ILPIssueDef currentIssue() {
        // Prefers the issue of the shown exercise and falls back to the registry's current issue
        // when none is loaded, for example right after the fragment was hidden.
        if (currentExercise != null)
            return currentExercise.getIssue();
        return ILPBookRegistry.instance().getCurrentIssue();
    }
    
    
    /**
     * Creates both controllers after the base controllers: the settings controller gets this
     * fragment, the exercise controller comes from the view registry's factory, and its additional
     * controller is activated at once and deactivated again on the removeController event.
     */
    @Override
    protected void initControllers() {
        super.initControllers();
        
        exerciseSettingsVC = new ILPExerciseSettingsViewController(this);
        exerciseVC = ILPViewRegistry.instance().getViewControllerFactory().createExerciseDetailViewController();
        exerciseVC.getAdditionalViewController().activated();
    }
    
    
    
    
    
    // ==================================================================
    // Toolbar
    // ==================================================================
    private ImageView hintPopupViewItem;
    /**
     * Toolbar icons are null until updateToolbar runs, and the optional ones stay null when their
     * feature or setting is off, which is why the configure and enable methods test each for null.
     */
    private ImageView answerPopupViewItem;
    private ImageView solutionModeViewItem;
    private ImageView correctedModeViewItem;
    private ImageView bookmarkViewItem;
    /**
     * Limits the prevent-answer-toggle notice to one display per fragment instance, however often
     * configureAuthorizationInView runs.
     */
    private boolean preventAnswerToggleMessageShown;

    
    // toolbar items 
    public void updateToolbar(ViewGroup toolbarContainer, LinearLayout.LayoutParams toolbarItemLayoutParams, int screenWidth, int screenHeight, Activity mActivity) {
        
        // Without an issue there are no settings or permissions to base the buttons on, and
        // without an activity no views can be created, so nothing is added.
        if (currentIssue() == null || mActivity == null) {
            return;
        }
        
        // When isIssueETest is true for the issue, the annotation buttons and the bookmark button
        // are left out below.
        boolean isETest = ILPBookSettingsHelper.instance().isIssueETest(currentIssue());
        
        // Add to Navigation Bar
        this.mActivity = mActivity;
        this.toolbarContainer = toolbarContainer;
        LinearLayout toolbarItems = new LinearLayout(this.mActivity);
        // Full-size row aligned right, so the icons gather at the right edge of the container in
        // the order they are added.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        toolbarItems.setGravity(Gravity.RIGHT);
        toolbarItems.setLayoutParams(layoutParams);
        
        // Appearance settings
        initAppearanceButton(toolbarItemLayoutParams, toolbarItems);
        
        // Annotation buttons need both a non-e-test issue and the config flag, which counts as
        // false when unset.
        if (!isETest && ApplicationConfig.instance().getBoolean("ILPView.show.exercises.annotation", false)) {
            // Marker settings
            initMarkerButton(toolbarItemLayoutParams, toolbarItems, currentIssue());
            
            // Postit settings
            initPostitButton(toolbarItemLayoutParams, toolbarItems, currentIssue());
            
            // silent action settings
            initSilentViewButton(toolbarItemLayoutParams, toolbarItems);
            // The silent icon is set from the controller's current mode; the check covers a
            // toolbar built before the controllers exist.
            if (exerciseVC != null)
                configureSilentModeToolItem(exerciseVC.isSilentModus());
        }
        
        // hint
        hintPopupViewItem = new ImageView(this.mActivity);
        // The hint button is always added; configureAuthorizationInView later hides it when the
        // exercise has no suitable hint or explanation text.
        hintPopupViewItem.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/exercises/hint_off.png").getObject());
        hintPopupViewItem.setLayoutParams(toolbarItemLayoutParams);
        hintPopupViewItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHint();
            }
        });
        toolbarItems.addView(hintPopupViewItem);
        
        // popup
        if (ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_POPUP)) {
            answerPopupViewItem = new ImageView(this.mActivity);
            answerPopupViewItem.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/exercises/answer_off.png").getObject());
            answerPopupViewItem.setLayoutParams(toolbarItemLayoutParams);
            answerPopupViewItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while disabled, because enableToolbarIcons and the
                    // authorization checks disable items without removing their listeners.
                    if (answerPopupViewItem.isEnabled()) {
                        showAnswerInPopup();
                    }
                }
            });
            toolbarItems.addView(answerPopupViewItem);
        }
        
        // solution
        if (ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE)) {
            solutionModeViewItem = new ImageView(this.mActivity);
            // The icon depends on answerDisplayMode, so it already shows pressed when solution
            // mode is active while the toolbar is rebuilt.
            configureAnswerDisplayModeSolutionImage();
            solutionModeViewItem.setLayoutParams(toolbarItemLayoutParams);
            solutionModeViewItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (solutionModeViewItem.isEnabled()) {
                        toggleSolutionMode();
                    }
                    
                }
            });
            toolbarItems.addView(solutionModeViewItem);
        }
        
        // corrected
        if (ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)) {
            correctedModeViewItem = new ImageView(this.mActivity);
            configureAnswerDisplayModeCorrectedImage();
            correctedModeViewItem.setLayoutParams(toolbarItemLayoutParams);
            correctedModeViewItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (correctedModeViewItem.isEnabled()) {
                        toggleCorrectedMode();
                    }
                    
                }
            });
            toolbarItems.addView(correctedModeViewItem);
        }
        
      
        // bookmark
        if (!isETest && ILPSettingsHelper.instance().isShowExerciseFilterSettingsEnabled()) {
	        bookmarkViewItem = new ImageView(this.mActivity);
	        bookmarkViewItem.setLayoutParams(toolbarItemLayoutParams);
	        bookmarkViewItem.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
                    if (bookmarkViewItem.isEnabled()) {
                        onBookmarkAction();
                    }
	                
	            }
	        });
	        toolbarItems.addView(bookmarkViewItem);
        }
        
        // add to navigation
        this.toolbarContainer.addView(toolbarItems);
        // Applies the current exercise's permissions to the new icons right away, since they were
        // created without looking at the exercise.
        configureAuthorizationInView();
    }
    
    
    
    /**
     * action when bookmark tool item is tapped
     */
    public void onBookmarkAction() {
        // will select/deselect the current exercise for bookmarks
        boolean isBookmarked = !currentExercise.isBookmarked();
        // Flips the bookmark flag of the current exercise and persists it; a persistence failure
        // is only logged, and the TOC row and icon are still refreshed afterwards.
        try {
            ILPCourseManager.instance().markExercise_bookmarked(currentExercise, isBookmarked);
        } catch (PersistenceException ex) {
            logger.warn("Could not bookmark current exercise: " + currentExercise.getTitle() + ". Reason: " + ex);
        }

        // then update the cell and the toolbar
        refreshExerciseInTOC(currentExercise);
        // The icon follows getBookmarkColorIndex rather than the flag computed above, so it shows
        // what the exercise holds after the course manager call.
        configureBookmarkToolItem();
    }

    /**
     * Enables or disables the hint, answer popup, solution and corrected icons together, dimming
     * them with the inherited alpha values; the bookmark icon is not touched.
     */
    public void enableToolbarIcons(boolean enable) {
        float alpha = enable ? alphaForEnabled : alphaForDisabled;
        if (hintPopupViewItem != null) {
            hintPopupViewItem.setEnabled(enable);
            hintPopupViewItem.setAlpha(alpha);
        }
        
        if (answerPopupViewItem != null) {
            answerPopupViewItem.setEnabled(enable);
            answerPopupViewItem.setAlpha(alpha);
        }
        
        if (solutionModeViewItem != null) {
            solutionModeViewItem.setEnabled(enable);
            solutionModeViewItem.setAlpha(alpha);
        }
        
        if (correctedModeViewItem != null) {
            correctedModeViewItem.setEnabled(enable);
            correctedModeViewItem.setAlpha(alpha);
        }
    }
    
    
    
    
    
    /**
     * Shows the solution icon pressed exactly when answerDisplayMode is solution; each toggle
     * method calls both icon methods because a switch can release the other button.
     */
    private void configureAnswerDisplayModeSolutionImage() {
        if (solutionModeViewItem != null) {
            Bitmap pressed = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/exercises/solution_on.png").getObject();
            Bitmap unpressed = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/exercises/solution_off.png").getObject();
            
            Bitmap image = answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION ? pressed : unpressed;
            solutionModeViewItem.setImageBitmap(image);
        }
    }

    /**
     * Same scheme for the corrected icon: pressed only in corrected mode, unpressed in user and
     * solution mode.
     */
    private void configureAnswerDisplayModeCorrectedImage() {
        if (correctedModeViewItem != null) {
            Bitmap pressed = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/exercises/corrected_on.png").getObject();
            Bitmap unpressed = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/exercises/corrected_off.png").getObject();
            
            Bitmap image = answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED ? pressed : unpressed;
            correctedModeViewItem.setImageBitmap(image);
        }
    }
    
    
    /**
     * configures the mark bookmark tool item
     */
    @Override
    public void configureBookmarkToolItem() {
        // Pressed when the exercise has any bookmark color index; nothing happens before
        // updateToolbar created the item or while no exercise is shown, and a failure setting the
        // bitmap is only logged.
        if (currentExercise != null && bookmarkViewItem != null) {
            Bitmap pressed = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/bookmark_on.png").getObject();
            Bitmap unpressed = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/bookmark_off.png").getObject();
            Bitmap image = currentExercise.getBookmarkColorIndex() == null ? unpressed : pressed;
            try {
                bookmarkViewItem.setImageBitmap(image);
            } catch (Exception ex) {
                logger.warn("Could not configure bookmark tool item: " + ex);
            }
        }
    }
    
    
    
    // ==================================================================
    // Popup
    // ==================================================================
    @Override
    public void showHint() {
    	// Chooses hint or explanation: in user mode, or whenever the explanation is blank, the
    	// hint is shown; otherwise the explanation. Example: corrected mode with an empty
    	// explanation and a set hint shows the hint under the hint title.
    	boolean isHint = answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER || StringUtils.isBlank(currentExercise.getExplanationText());
    	String text = isHint ? currentExercise.getHintText() : currentExercise.getExplanationText();
        
        // Nothing opens when the chosen text is null or empty.
        if (text != null && text.length() > 0) {
            try {
                String identifier = ApplicationConfig.instance().stringForKey("ILPView.exercises.hint.url");
                // The template name comes from application config; its ${...} placeholders are
                // filled in one by one below.
                String html = ILPSettingsHelper.instance().loadTemplateWithName(identifier);

                String hintTile = isHint ? LocalizedString.getInstance().lookup("label.showHint.title") : LocalizedString.getInstance().lookup("label.explanation.title");
                html = html.replace(kHintText, text);
                html = html.replace("${app.code}", ApplicationConfig.instance().getString("ILPView.app.code"));
                ILPResourceHtmlEmbedder resourceEmbedder = new ILPResourceHtmlEmbedder();
                // Inherited course property, false when unset, that lets a course skip embedding
                // resources into the popup HTML.
                boolean disableResourceEmbedder = ILPBookHelper.hasPropertyInherited_forCourse("disableResourceEmbedder", currentIssue().getCourse(), false);
                
                html = html.replace(kAdditionsHeader, "<link type='text/css' href='"+ILPBookHelper.getAdditionalExerciseCSS(currentIssue())+"' rel='stylesheet'/>");
                html = html.replace("${language.code}", currentExercise.getIssue().getCourse().getLanguageCode().toLowerCase());
                if (!disableResourceEmbedder) {
                    html = resourceEmbedder.embeddResourcesInHtml(html, exerciseVC.getCurrentExercise().getIssue());
                }
                // Removes any placeholder still left after the replacements, such as a title or
                // unknown key, so none appear literally in the popup.
                html = html.replaceAll("\\$\\{[\\w\\d\\.-]*\\}", "");
                // Rewrites bundle URLs for local resource loading; this runs after embedding, so
                // embedded resources are rewritten as well.
                html = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(html);
                
                BrowserPopupDialog dlg = new BrowserPopupDialog();
                dlg.setShowCopyToClipboard(false);
                Bundle args = new Bundle();
                args.putString("html", html);
                args.putString("storeFilename", "");
                dlg.setArguments(args);
                
                // The hint dialog gets the finished HTML and the title chosen by the same
                // hint-or-explanation decision.
                ExerciseHintDialog popupDialog = new ExerciseHintDialog(currentExercise, hintTile, html, getActivity());
                popupDialog.show();
                
            } catch (Exception ex) {
                // Any failure while building the page is logged and reported as the generic
                // internal error warning.
                logger.error("Could not show statistics: " + ex.getLocalizedMessage(), ex);
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
            }
        }
    }
    
    
    /**
     * Lists the controller's correct answers for the loaded exercise in a dialog;
     * configureAuthorizationInView hides this button when that list is empty.
     */
    public void showAnswerInPopup() {
        AnswerDialog answerDialog = new AnswerDialog(exerciseVC.correctAnswers());
        answerDialog.show(getFragmentManager(), "answer_dialog");
    }
    

    
    
    
    
    // ==================================================================
    // ToolBar Toggle
    // ==================================================================
    
    /**
     * Activates the solution mode by triggering toggle, if needed
     * If the solution mode is already activated, then reload current exercise
     * (e.g. to show shared answers of a transaction)
     */
    public void activateSolutionMode() {
        // Either way the page ends up reloaded, because toggleSolutionMode reloads as well.
        if (answerDisplayMode != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
            toggleSolutionMode();
        } else {
            reloadCurrentExercise();
        }
    }
    
    
    /**
     * Scroll position and, when leaving user mode, the user's answers are stored first so the
     * reload does not lose them. Solution goes back to user; user and corrected both go to
     * solution, so corrected switches straight to solution.
     */
    @Override
    public void toggleSolutionMode() {
        exerciseVC.storeScrollPosition();
        if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
            exerciseVC.storeAllAnswersOfExercise(currentExercise, false);
        }
        
        if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
            answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
        } else {
            answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION;
        }
        
        configureAnswerDisplayModeSolutionImage();
        configureAnswerDisplayModeCorrectedImage();
        reloadCurrentExercise();
    }
    
    
    /**
     * Mirror of toggleSolutionMode for the corrected view: corrected returns to user, and user or
     * solution both become corrected.
     */
    @Override
    public void toggleCorrectedMode() {
        exerciseVC.storeScrollPosition();
        if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
            exerciseVC.storeAllAnswersOfExercise(currentExercise, false);
        }
        
        if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
            answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
        } else {
            answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED;
        }
        
        configureAnswerDisplayModeSolutionImage();
        configureAnswerDisplayModeCorrectedImage();
        reloadCurrentExercise();
    }
    

    /**
     * Forces corrected mode without storing answers or scroll position and without a permission
     * check; triggered by the toggleCorrectedMode event.
     */
    public void toggleCorrectedModeForETesting() {
        answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED;
        configureAnswerDisplayModeSolutionImage();
        configureAnswerDisplayModeCorrectedImage();
        reloadCurrentExercise();
    }

    
    
    
    
    
    
    
    
    
    
    // ==================================================================
    // Event
    // ==================================================================
    
    /**
     * Subscribe to the events handled by this view
     */
    @Override
    protected void hookToEvents() {
        // Keeps the base subscriptions and adds one handler that routes every exercise topic
        // listed below by comparing the event topic.
        super.hookToEvents();
        EventHandler handler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                
                // Statistics requests are answered before any course filtering, so this fragment
                // reacts whichever course sent them.
                if (event.getTopic().equals("exerciseToggleStatistics")) {
                    showStatisticsInPopup();
                    return;
                }
                
                // Fills gaps from what the event carries: the exercise or else the first of an
                // exercise list, the issue from the event or the exercise, course id and reference
                // from the event or the issue's course. Example: an event with only exercises [e1,
                // e2] resolves to e1, e1's issue and that course.
                ILPExercise exercise = (ILPExercise) event.getProperty("exercise");
                if (exercise == null) {
                    List<ILPExercise> exercises = (List<ILPExercise>) event.getProperty("exercises");
                    if (exercises != null && exercises.size() > 0) {
                        exercise = exercises.get(0);
                    }
                }
                ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
                if (issue == null && exercise != null) {
                    issue = exercise.getIssue();
                }
                String courseId_ = (String) event.getProperty("courseId");
                String courseReference_ = (String) event.getProperty("courseReference");
            
                if (courseId_ == null && issue != null) {
                    courseId_ = issue.getCourse().getCourseId();
                }
                
                if (courseReference_ == null && issue != null) {
                    courseReference_ = issue.getCourse().getReference();
                }
                
                
                // Navigation is handled before the course check; navigateExercise matches none of
                // the later topics, so the rest of the handler has no further effect for it.
                if (event.getTopic().equals("navigateExercise")) {
                    String url = (String) event.getProperty("exerciseUrl");
                    ILPExercise exercise_ = exerciseVC.getExerciseFromUrl(url);
                    loadExerciseAndSynchToc(exercise_);
                }

                
                // From here on only this fragment's course id and reference are handled; an event
                // without these values and without an issue or exercise to derive them from is
                // dropped too.
                if (!courseId.equals(courseId_) || !courseReference.equals(courseReference_)) {
                    return;
                }
                
                if ("tabActivated".equals(event.getTopic())) {
                    exerciseVC.activated();
                    
                } else if (event.getTopic().equals("tabDeactivating")) {
                    viewWillDisappear();
                    
                } else if (event.getTopic().equals("reloadExercise")) {
                    reloadCurrentExercise();
                    
                } else if (event.getTopic().equals("storeCurrentExercise") && currentExercise != null) {
                	// if not hidden, store current exercise
                    if (!isHidden() && !isFilterDisplayed()) {
                    	// Skipped while the fragment is hidden or while the web view shows the
                    	// filter page instead of the exercise.
                    	exerciseVC.storeCurrentExercise(false);
                    }
                    
                } else if (event.getTopic().equals("clearDetailView") && issue != null) {
                	// if exercisesID is the current issue, then this is a clear signal
                	if (currentIssue() != null && issue.equals(currentIssue())) {
                        // Clears only when the event names the issue being shown: icons are
                        // disabled, the exercise is forgotten, and the web view is emptied through
                        // runOnUiThread.
                        enableToolbarIcons(false);
                        currentExercise = null;
                        getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
	                			getWebView().clear();
							}
						});
                	}

                } else if (event.getTopic().equals("toggleCorrectedMode")) {
                    toggleCorrectedModeForETesting();

                } else if (event.getTopic().equals("removeController")) {
                    exerciseVC.getAdditionalViewController().deactivate();
                    
                } else if ("exerciseGroupChanged".equals(event.getTopic())) {
                	
                	// Remembers the group and hands it to the filter, so later filter pages and
                	// the statistics fallback use it.
                	ExerciseGroup exerciseGroup = (ExerciseGroup) event.getProperty("exerciseGroup");
                	currentExerciseGroup = exerciseGroup;
                    exerciseSettingsVC.getExerciseSettingsFilter().setExerciseGroup(exerciseGroup);
                	
                } else if ("showExerciseFilter".equals(event.getTopic())) {
                	String filterString = (String) event.getProperty("searchWord");
                    showExerciseFilter(filterString);
                    
                } else if ("exerciseFilterReset".equals(event.getTopic())) {
                    // A fresh aggregator replaces the filter's previous search results.
                    exerciseSettingsVC.setSearchItemAggreagator(new ILPSearchItemAggregator());

                } else if ("exerciseShareAllAnswers".equals(event.getTopic())) {
                    ExerciseGroup exerciseGroup = (ExerciseGroup) event.getProperty("exerciseGroup");
                    Boolean onlyEmpty = (Boolean) event.getProperty("onlyEmpty");
                    // Copies solutions from the event's issue into the given group; the event must
                    // carry onlyEmpty, as it is unboxed directly.
                    exerciseVC.copySolutionsFromIssue(issue, exerciseGroup, onlyEmpty.booleanValue());
                    
                } else if ("exerciseChanged".equals(event.getTopic())) {
                    
                    // When corrected mode is active, can be switched (a corrected icon exists or
                    // the UI is simple) and the permission holds, the new exercise starts in user
                    // mode. didResetCorrectedMode then tells loadExercise not to store, since the
                    // page on screen showed corrected answers, not the user's.
                    boolean didResetCorrectedMode = false;
                    if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED && (correctedModeViewItem != null || ILPSettingsHelper.instance().isSimpleUI())) {
                        if (ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(currentExercise)) {
                            answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                            configureAnswerDisplayModeCorrectedImage();
                            didResetCorrectedMode = true;
                        }
                    }
                    
                    // maybe a transaction has been passed.
                    final ILPSharingTransaction transaction = (ILPSharingTransaction) event.getProperty("transaction");
                    // With a sharing transaction, after 200 ms on the UI thread the controller
                    // gets the transaction and solution mode is activated, which reloads the page
                    // with the shared answers; the normal load below runs first.
                    if (transaction != null) {
                        // set it to exercise to show the published data, after a short delay
                        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                            @Override
                            public void run() {
                                exerciseVC.setAnswerTransaction(transaction);
                                activateSolutionMode();
                            }
                        }, 200);
                        
                    }
                    
                    // force is false when absent; true reloads even if the same exercise is
                    // already shown.
                    boolean force = event.getProperty("force") != null ? (Boolean) event.getProperty("force") : false;
                    loadExercise(exercise, didResetCorrectedMode, force, null);
    
                } else if (event.getTopic().equals("loadExerciseAndSynchToc")) {
                    loadExerciseAndSynchToc(exercise);
                    
                } else if (event.getTopic().equals("resetCurrentExercise")) {
                    // Deletes user answers through the controller with a null question reference,
                    // then reloads so the page reflects what remains stored.
                    exerciseVC.deleteUserAnswerWithQuestionReference(null);
                    reloadCurrentExercise();
                    
                } else if (event.getTopic().equals("printCurrentExercise")) {
                    printCurrentExercise();
                }
            }
            
        };
        
        // Without a broker nothing is subscribed, yet the handler is still recorded in
        // eventHandlers below.
        if (eventBroker != null) {
            eventBroker.subscribe("tabActivated", handler);
            eventBroker.subscribe("tabDeactivating", handler);
            eventBroker.subscribe("exerciseChanged", handler);
            eventBroker.subscribe("reloadExercise", handler);
            eventBroker.subscribe("navigateExercise", handler);
            eventBroker.subscribe("storeCurrentExercise", handler);
            eventBroker.subscribe("clearDetailView", handler);
            eventBroker.subscribe("removeController", handler);
            eventBroker.subscribe("toggleCorrectedMode", handler);
            eventBroker.subscribe("exerciseToggleStatistics", handler);
            eventBroker.subscribe("loadExerciseAndSynchToc", handler);
            eventBroker.subscribe("exerciseGroupChanged", handler);  
            eventBroker.subscribe("showExerciseFilter", handler);
            eventBroker.subscribe("exerciseFilterReset", handler);
            eventBroker.subscribe("exerciseShareAllAnswers", handler);
            eventBroker.subscribe("resetCurrentExercise", handler);
            eventBroker.subscribe("printCurrentExercise", handler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        // keep for unsubscribe
        eventHandlers.add(handler);
    }
    

    /**
     * Replaces the exercise in the shared web view with the filter page. Order matters: answers
     * are stored while the exercise is still current and only if the filter is not already up, the
     * controller's exercise is then cleared, and the flag is set before the settings controller is
     * bound to the web view.
     */
    private void showExerciseFilter(final String searchTerm) {
    	
    	// make sure, hint is not showed
    	this.willStartLoadingPage();
    	// disable popup access
        disableAllToolbarItems();
        
        // store answers of current exercise
        // but not when it is already showing the filter
    	if (!isFilterDisplayed()) {
    		exerciseVC.storeCurrentExercise(false);
    	}
    	exerciseVC.setCurrentExercise(null);
    	
    	setFilterDisplayed(true);
        exerciseSettingsVC.initializeViewController(getWebView());
        
        // A null searchTerm opens the filter without a preset word; otherwise the word is set
        // before showExerciseSettings and searched and selected after it.
        if (searchTerm != null)
            exerciseSettingsVC.setSearchWord(searchTerm);
        
        exerciseSettingsVC.showExerciseSettings(currentIssue());
        
        if (searchTerm != null)
            exerciseSettingsVC.searchAndSelectSearchWord(searchTerm);
	}




	@Override
    public Object getViewController() {
        return exerciseVC;
    }



    /**
     * The TOC is asked to select the exercise through send before it is loaded here without
     * skipping stores, forcing or a search item.
     */
    @Override
    public void loadExerciseAndSynchToc(ILPExercise exercise) {
        // first sync the TOC and then load
        synchToc(exercise);
        loadExercise(exercise, false, false, null);
    }
    
    
    
    /**
     * Load the given exercise into this view
     */
    public void loadExercise(ILPExercise newExercise, boolean skipStoreAnswers, boolean force, ILPSearchItem searchItem) {
    	// A null exercise is ignored.
    	if (newExercise == null) {
    		return;
    	}
    	
    	// Check if its the correct course. A filter already been applied
    	if (!newExercise.getIssue().getCourse().getCourseId().equals(courseId) || !newExercise.getIssue().getCourse().getReference().equals(courseReference)) {
    		// An exercise of another course id or reference is rejected, so this fragment only
    		// loads exercises of its own course.
    		logger.warn("Got an exercise not belonging to this view. Ignoring");
    		return;
    	}
    	
    	// if its the same exercise and no reload is forced, don't reload
        if (currentExercise == newExercise && !force && !isFilterDisplayed()) {
       		// The same instance is not reloaded unless forced or the filter page is shown, in
       		// which case the exercise has to replace the filter.
       		return;
        }
    	
    	hideToolbarContainer(false);
        
        ILPExercise oldExercise = currentExercise;

        // but before we load, store the answers if required
        if (isVisible() && answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER && !skipStoreAnswers && !isFilterDisplayed()) {
        	// Answers are stored only when the fragment is visible, in user mode, not told to
        	// skip, and not on the filter page; in solution or corrected mode the page does not
        	// show the user's own answers.
        	exerciseVC.storeAllAnswersOfExercise(oldExercise, false);
        }

    	// deselect the old exercise row
        refreshExerciseInTOC(oldExercise);

        
        // set the filter displayed to false
        setFilterDisplayed(false);
        
        // check the permissions for simple ui
        checkPermissionsForSimpleUI(newExercise);
        
        
	    // The simple-UI permission check ran just before, so the mode handed to the controller
	    // below is already allowed for the new exercise.
	    currentExercise = newExercise;
	    
	    // initialize the exercise controller
	    exerciseVC.initializeViewController(getWebView(), currentExercise, answerDisplayMode, this);
	    
	    if (searchItem != null) {
	    	exerciseVC.setCurrentSearchItem(searchItem);
	    }
	    
	    
	    configureAuthorizationInView();
	    // The toolbar is configured for the new exercise and its issue becomes the profile's
	    // current issue before the controller renders it.
	    ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(currentExercise.getIssue());
	    exerciseVC.loadExercise(newExercise);
	    
        
    }
    
    
    /**
     * This method checks for the permissions in the simple UI.
     * Modes without permission are reset to the user answers.
     */
    private void checkPermissionsForSimpleUI(ILPExercise exercise) {
        // Only applies in the simple UI. Example: corrected mode without correction permission
        // becomes user mode, and the solution check then sees user mode and leaves it.
        if (ILPSettingsHelper.instance().isSimpleUI()) {
            if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
                if (!ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(exercise)) {
                    answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                }
            }

            if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
                if (!ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(exercise)) {
                    answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                }
            }
        }
    }
    
    
    /**
     * Reload the exercises html page
     */
    public void reloadCurrentExercise() {
        // Leaves the filter and re-initializes the controller with the current mode before
        // loading, so a changed mode takes effect; currentExercise is used as it is.
        setFilterDisplayed(false);
        willStartLoadingPage();
        
        hideToolbarContainer(false);
        exerciseVC.initializeViewController(getWebView(), currentExercise, answerDisplayMode, this);
        exerciseVC.loadExercise(currentExercise);
    }
    
    
    /**
     * Sends selectExercise with the exercise and its issue so the TOC selects it; a null exercise
     * sends nothing.
     */
    private void synchToc(ILPExercise exercise) {
    	if (exercise == null)
    		return;
    	
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("exercise", exercise);
        properties.put("issue", exercise.getIssue());
        
        eventBroker.send("selectExercise", properties);
    }
    
    
    /**
     * Posts refreshExerciseInTOC so that exercise's row is redrawn, for example after deselection
     * or a bookmark change; a null exercise posts nothing.
     */
    private void refreshExerciseInTOC(ILPExercise exercise) {
    	if (exercise == null)
    		return;

    	Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("exercise", exercise);
        properties.put("issue", exercise.getIssue());
        
        eventBroker.post("refreshExerciseInTOC", properties);
    }
    
    
    

    /**
     * Makes sure the current exercise is known before the url is handled
     */
	 @Override
	 protected boolean handleOverrideUrlLoading(WebView webView, String url) {
        if (currentExercise == null && exerciseVC != null) {
            currentExercise = exerciseVC.getCurrentExercise();
        }
        return super.handleOverrideUrlLoading(webView, url); 
	 }
    
    
    
	 /**
	  * The exercise controller handles the request first (pictures, resources
	  * and links); if it allows loading, the settings controller is asked as well
	  */
    @Override
    protected boolean doShouldStartLoadWithRequest(NSURLRequest request) {
        
        // The navigation type is computed once and given to both controllers, so both judge the
        // same request the same way.
        WebHelper.UIWebViewNavigationType navigationType = getWebView().detectNavigationTypeUsingRequest(request);

        // set the exerciseViewController (this one, since this is not the popup)
        exerciseVC.initializeViewController(getWebView(), currentExercise, answerDisplayMode, this);
        // When the exercise controller returns false the load stops and the settings controller is
        // not asked.
        boolean doLoad = exerciseVC.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, navigationType);
        
        // next check the other controller for further actions
        if (doLoad) {
       	 	doLoad = doLoad && exerciseSettingsVC.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, navigationType);
        }
        
        return doLoad;
    }




	/**
	 * Shows the topic in a dialog on this fragment's fragment manager.
	 */
	@Override
	public void openPopupWithTopic(ILPTopic topic) {
		TopicPopupDialog dialog = new TopicPopupDialog();
		dialog.setCurrentTopic(topic);
		dialog.show(getFragmentManager(), "TopicPopupDialog");
	}




    /**
     * Finished loads go to the exercise controller and, while the filter page is up, also to the
     * settings controller; nothing happens without a web view.
     */
    @Override
    protected void webViewDidFinishLoad() throws SystemException {
        if (getWebView() != null)  {
            exerciseVC.webViewDidFinishLoad(getWebView());
            
            if (isFilterDisplayed()) {
            	exerciseSettingsVC.webViewDidFinishLoad();
            }
        }
    }
    
    
    
    /**
     * Derives toolbar state from the current exercise and may downgrade answerDisplayMode to user
     * answers. allowed comes from isAllowedToggleAnswersForExercise, and when it is false the mode
     * is reset immediately. With no exercise, even after asking the controller, the answer-related
     * icons are disabled.
     */
    protected void configureAuthorizationInView() {
        
        if (currentExercise == null && exerciseVC != null) {
            currentExercise = exerciseVC.getCurrentExercise();
        }
        
        if (currentExercise == null) {
            enableToolbarIcons(false);
        } else {
        
            // and configure icons
            boolean allowed = ILPBookHelper.isAllowedToggleAnswersForExercise(currentExercise);
            
            if (!allowed) {
                answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                
                
                // likely since the user has not completed the exercise yet. Fetch the msg
                boolean hasNotToggleInfo = ILPBookRegistry.instance().authorizationManager().
                        hasFeatureAccessOrCatalogProperty_forExercise(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_BEFORE_COMPLETED, currentExercise, false);
                // Shown once per instance and only when the exercise or catalog has the
                // prevent-toggle feature, which counts as false when unset.
                if (hasNotToggleInfo && !preventAnswerToggleMessageShown) {
                    ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.prevent.answer.toggle.info");
                    preventAnswerToggleMessageShown = true;
                }
                
            }
           
            
            if (hintPopupViewItem != null) {
                // In user mode the hint button needs hint text, in solution or corrected mode
                // explanation text; a disabled hint button is also dimmed and removed from the
                // layout with GONE.
                boolean isHint = answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                hintPopupViewItem.setEnabled(isHint ? StringUtils.isNotBlank(currentExercise.getHintText()) : StringUtils.isNotBlank(currentExercise.getExplanationText()));

                if (!hintPopupViewItem.isEnabled()) {
                    hintPopupViewItem.setAlpha(alphaForDisabled);
                    hintPopupViewItem.setVisibility(View.GONE);
                } else {
                    hintPopupViewItem.setAlpha(alphaForEnabled);
                    hintPopupViewItem.setVisibility(View.VISIBLE);
                }
            }
            
            // Answer popup: no button, nothing to do; hidden when the exercise lacks popup feature
            // access or popup support; otherwise visible only when toggling is allowed and the
            // controller reports at least one correct answer.
            if (answerPopupViewItem == null) {
                
            } else if (!ILPBookHelper.hasFeatureAccess_forExercise(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_POPUP, currentExercise) || !currentExercise.isAnswerPopupSupported()) {
                answerPopupViewItem.setAlpha(alphaForDisabled);
                answerPopupViewItem.setVisibility(View.GONE);
            } else {
                boolean hasCorrectAnswers = allowed && exerciseVC.correctAnswers().size() > 0;
                if (hasCorrectAnswers) {
                    answerPopupViewItem.setAlpha(alphaForEnabled);
                    answerPopupViewItem.setVisibility(View.VISIBLE);
                } else {
                    answerPopupViewItem.setAlpha(alphaForDisabled);
                    answerPopupViewItem.setVisibility(View.GONE);
                }
            }
            
            if (solutionModeViewItem != null) {
                // without toggle permission, the solution is only available for shared answers
                boolean checkAuthorization = true; 
                // With solution toggle permission the button follows allowed; without it, it stays
                // enabled only if the exercise has shared answers. Example: no permission, shared
                // answers and allowed false still gives an enabled button. A disabled button also
                // drops solution mode back to user.
                if (ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(currentExercise)) {
                    checkAuthorization = allowed;
                } else if (!currentExercise.hasSharedAnswers()) {
                    checkAuthorization = false;
                }
                
                if (checkAuthorization) {
                    solutionModeViewItem.setEnabled(true);
                    solutionModeViewItem.setAlpha(alphaForEnabled);
                } else {
                    solutionModeViewItem.setEnabled(false);
                    solutionModeViewItem.setAlpha(alphaForDisabled);
                    
                    if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
                        answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                    }
                }
                
            }

            if (correctedModeViewItem != null) {
                boolean checkAuthorization = true;
                // Without correction permission the button is disabled; with it, it follows
                // allowed. Both disabled cases drop corrected mode back to user.
                if (!ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(currentExercise)) {        
                    correctedModeViewItem.setEnabled(false);
                    correctedModeViewItem.setAlpha(alphaForDisabled);
                    
                    // reset to user answers
                    if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
                        answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                    }
                } else if (checkAuthorization) {
                    if (allowed) {
                        correctedModeViewItem.setEnabled(true);
                        correctedModeViewItem.setAlpha(alphaForEnabled);
                    } else {
                        correctedModeViewItem.setEnabled(false);
                        correctedModeViewItem.setAlpha(alphaForDisabled);
                        
                        if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
                            answerDisplayMode = ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
                        }
                    }
                }
            }
            
            // configure the bookmark icon
            configureBookmarkToolItem();
        }
    }

    
    /**
     * Posts selectExercise with offset -1 so the TOC picks the previous exercise relative to the
     * current one; a current exercise is required.
     */
    @Override
    protected void loadPreviousModel() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("exercise", currentExercise);
        properties.put("issue", currentExercise.getIssue());
        properties.put("offset", -1);
        eventBroker.post("selectExercise", properties);
    }
    
    /**
     * Same as loadPreviousModel with offset +1 for the next exercise.
     */
    @Override
    protected void loadNextModel() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("exercise", currentExercise);
        properties.put("issue", currentExercise.getIssue());
        properties.put("offset", 1);
        eventBroker.post("selectExercise", properties);
    }

    /**
     * The reference is kept for the result and the answers are stored before the image picker
     * opens, so the page state is saved before leaving the view.
     */
    @Override
    public void pickPictureUsingCallback(ILPAbstractDetailViewController controller,
            String userReference) {
        // store reference for picture link generation
        currentQuestionReference = userReference;
        // store current state of the exercise, then move on
        exerciseVC.storeAllAnswersOfExercise(currentExercise, false);
        resourceHelper.presentImagePicker(this);
    }
    

	/**
	 * No-op in this fragment; pickPictureUsingCallback and takePicture are the picture entry
	 * points used here.
	 */
	@Override
	public void populatePicture(ILPAbstractDetailViewController controller, String userReferences, File newFile, boolean deleteAfterwards) {}

	@Override
	public void pickPictureAndPopulate(ILPAbstractDetailViewController controller, String userReferences) {}


    /**
     * Same flow as pickPictureUsingCallback, but opens the camera.
     */
    @Override
    public void takePicture(String userReference) {
        // store reference for picture link generation
        currentQuestionReference = userReference;
        // store current state of the exercise, then move on
        exerciseVC.storeAllAnswersOfExercise(currentExercise, false);
        resourceHelper.presentCamera(this);
    }

    
    /**
     * Prints the native web view behind the detail controller; any failure, including a failed
     * cast, is only logged.
     */
    private void printCurrentExercise() {
        try {
            WebView webView = (WebView) getDetailViewController().getWebView().getNativeBrowser();
            printCurrentPage(webView);
        } catch (Exception ex) {
            logger.error("Could not print current exercise", ex);
        }
    }

	/**
	 * Links the image at imagePath to the question reference stored by the last picker or camera
	 * request.
	 */
	@Override
	protected void createImageLinkFromActivityResult(String imagePath) {
		exerciseVC.createImageLink(imagePath, currentQuestionReference);
	}

	
	/**
	 * Same controller as getViewController, typed as the detail controller base.
	 */
	@Override
	public ILPAbstractDetailViewController getDetailViewController() {
		return exerciseVC;
	}
	
	
	
    /**
     * Appends course id and reference, which tell fragments of different courses apart in logs.
     */
    @Override
	public String toString() {
		return super.toString() + "("+courseId+"_"+courseReference+ ")";
	}

	
	/**
	 * Stores the answers in any display mode unless there is no exercise, the web view is
	 * disposed, the fragment is hidden, or the filter page is shown.
	 */
	@Override
    public void viewWillDisappear() {
		super.viewWillDisappear();
		logger.info("viewWillDisappear");
		
		// store the answers of the current exercise
        if (currentExercise != null && !getWebView().isDisposed() && !this.isHidden() && !isFilterDisplayed()) {
            exerciseVC.storeAllAnswersOfExercise(currentExercise, false);   
        }
    }
   

	/**
	 * Always reports false.
	 */
	@Override
    public boolean close() {
		return false;
	}
	
	

	/**
	 * Releases the exercise controller together with the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		exerciseVC = null;
	}
	

	/**
	 * Narrows the inherited web view to UIWebViewSearchWeb, whose isDisposed and clear calls this
	 * fragment uses.
	 */
	@Override
	public UIWebViewSearchWeb getWebView() {
		return (UIWebViewSearchWeb) super.getWebView();
	}
	
	

	/* Delegate */
	@Override
	public void changeDelegateSize() {
	}



	/**
	 * No browser id is provided by this fragment.
	 */
	@Override
	public String getBrowserId() {
		return null;
	}




    /**
     * Answers and scroll position are stored before the silent mode flips, so the reload that
     * follows starts from saved state; the icon then follows the new mode.
     */
    @Override
    public void onSilentAction() {
        // store current state before toggling the silent mode
        exerciseVC.storeCurrentExercise(false);
        exerciseVC.storeScrollPosition();
        exerciseVC.setSilentModus(!exerciseVC.isSilentModus());
        configureSilentModeToolItem(exerciseVC.isSilentModus());
        
        reloadCurrentExercise();
    }

    @Override
    public void callJSFunction(String function, String argString) {
    }
	
    /**
     * Exposes the shown exercise as the current model to the base class; null while none is
     * loaded.
     */
    @Override
	protected AbstractCoreDataModel currentModel() {
    	return currentExercise;
    }


	/**
	 * Nothing to configure per model here; exercises are set up through loadExercise.
	 */
	@Override
	protected void configureForCurrentModel() {
	}

    
    /**
     * Statistics popup for the exercises of the current issue and group. Without a current
     * exercise, the selected or first exercise of the remembered group is fetched and kept as
     * current, and its group and pk are used below.
     */
    protected void showStatisticsInPopup() {
        try {
            if (currentExercise == null) {
                currentExercise = ILPCourseManager.instance().fetchSelectedOrFirstExerciseFromIssue_exerciseGroup(currentIssue(), currentExerciseGroup);
            }
            // Exercises of the group are fetched in the sort order defined for the issue and
            // group, with a null level, and formatted as statistics HTML.
            String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(currentIssue(), currentExercise.getExerciseGroup());
            List<ILPExercise> fetchedExercises = ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(currentIssue(), currentExercise.getExerciseGroup(), null, sortField);
            String html = ILPAbstractExerciseStrategy.formatStatisticsForIssue_exercises(currentIssue(), fetchedExercises);

            html = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(html);
            BrowserPopupDialog dlg = new BrowserPopupDialog();
            dlg.setShowCopyToClipboard(true);
            
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float density = getResources().getDisplayMetrics().density;
            
            // Size in density-independent units, capped at 800 by 600 and at the screen size.
            // Example: a 1080 by 1920 px screen at density 3 is 360 by 640, giving width 360 and
            // height 600.
            int width = 800;
            if (width > (metrics.widthPixels / density)) {
                width = (int)(metrics.widthPixels / density);
            }
            int height = 600;
            if (height > (metrics.heightPixels / density)) {
                height = (int)(metrics.heightPixels / density);
            }
           
            if (currentExercise == null) {
                currentExercise = ILPCourseManager.instance().fetchSelectedOrFirstExerciseFromIssue_exerciseGroup(currentIssue(), currentExerciseGroup);
            }
            
            Bundle args = new Bundle();
            args.putString("html", html);
            args.putString("storeFilename", "");
            args.putInt("width", width);
            args.putInt("height", height);
            args.putInt("exercise.pk", currentExercise.getPk());
            dlg.setArguments(args);
            
            dlg.show(getFragmentManager(), "BrowserPopupDialog");
            
        } catch (Exception ex) {
            logger.error("Could not show statistics: " + ex.getLocalizedMessage(), ex);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
        }
    }




    @Override
    protected void showDashboard(String target) {
        if (!target.equals("exercise")) 
            // only show a special dashboard if in exercise mode
            return;
        
        // Answers are stored and toolbar items disabled before the controller shows the dashboard
        // for the registry's current issue.
        exerciseVC.storeCurrentExercise(false);
        disableAllToolbarItems();
        getDetailViewController().showDashboard(ILPBookRegistry.instance().getCurrentIssue());
    }


	/**
	 * Left empty; toolbar state is handled by enableToolbarIcons and configureAuthorizationInView.
	 */
	@Override
	public void disableToolbar() {
	}

	@Override
	public void enableToolbar() {
	}


	/**
	 * Group from the latest exerciseGroupChanged event, or null before any.
	 */
	public ExerciseGroup getCurrentExerciseGroup() {
		return currentExerciseGroup;
	}
}
