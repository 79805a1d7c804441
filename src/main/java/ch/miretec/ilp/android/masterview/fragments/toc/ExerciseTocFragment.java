/*
 * Shows the exercises of the current issue and exercise group as a selectable list, with a toolbar
 * for actions, filtering and a progress percentage, and keeps it in step with other views through
 * the inherited event broker. createToolbar and createContentViewer build the widgets; the handler
 * registered in hookToEvents then reacts to broker topics by switching issue or group, swapping in
 * filter or search results, or moving the selection. Most reloads end in fillTableView,
 * reloadExercises or refreshData, which replace exerciseItems and hand it to the adapter. Index
 * lookups and currentExercisePos depend on that list. Selections, whether from a click or an
 * event, go through modelSelected, which stores the choice, may switch issue and posts
 * exerciseChanged. filterSelectionActive decides whether loadIssue events are obeyed.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.dlg.FilterDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.ILPItemTocAdapter;
import ch.miretec.ilp.android.masterview.fragments.toc.dlg.ExerciseActionDialog;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPFilterExercisesViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Passed as the delegate to ILPFilterExercisesViewController when the filter dialog is opened from
 * the toolbar.
 */
public class ExerciseTocFragment extends AbstractTocFragment implements ILPFilterExercisesViewController.FilterExercisesDelegate {

    private static ILogger logger = ILPLogManager.getLogger(ExerciseTocFragment.class);

    /**
     * May be null or EXERCISE_GROUP_ANY until currentExerciseGroup() resolves it. Some code reads
     * this field directly, including the filter dialog, configureFilterButton and
     * sendExerciseGroupChangedEvent, so those can see the unresolved value.
     */
    protected ExerciseGroup currentExerciseGroup = null;
    /**
     * Filled by configureExerciseGroupDropdownList; while it is empty, currentExerciseGroup()
     * falls back to EXERCISE_GROUP_ANY.
     */
    protected List<ExerciseGroup> availableExerciseGroups = new ArrayList<>();

    /**
     * Set by focusOnExercises; positionListSelectedExercise uses its first element when
     * currentExercisePos is negative.
     */
    private List<ILPExercise> focusedExercises = new ArrayList<>();
    /**
     * Row index of the checked exercise in exerciseItems; becomes -1 when selectExerciseInTOC
     * cannot find the exercise in the list.
     */
    private int currentExercisePos = 0;
    /**
     * Mixed rows: ILPExercise, ILPSearchItem, and classification headers inserted by prepareList.
     * Reloads replace the whole list and pass the new one to adapter.notifyDataSetChanged, so
     * indexes from an older list must not be reused.
     */
    protected List<Object> exerciseItems = new ArrayList<>();

    private ImageView sendExercisesButton;
    private ImageView filterButton;
    private TextView progressLabel;

    /**
     * Cleared by changeIssue and recomputed by reloadExercises; while true, the handler ignores
     * loadIssue.
     */
    private boolean filterSelectionActive;

    /**
     * Set only by modelSelected; stays null until an exercise is chosen, in which case
     * reloadSettingsFilterByFilterState falls back to the stored selection.
     */
    private ILPExercise currentExercise;
    protected ListView listView;
    protected ILPItemTocAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected void createToolbar(View view) {

        LayoutInflater _inflator = getActivity().getLayoutInflater();
        // With attachToRoot true, inflate returns rightOptionContainer itself, so the findViewById
        // calls below search the whole container.
        View _v = _inflator.inflate(R.layout.master_options_exercise, rightOptionContainer, true);
        // Must come before initProgressLabel, because updateProgressLabel writes a percentage only
        // while showing progress is enabled and otherwise empties the label.
        this.setShowProgress(true);
        initProgressLabel(_v);

        // An eTest issue gets no content filter button; see the check at the end of this method.
        boolean isETest = ILPBookSettingsHelper.instance().isIssueETest(this.currentIssue);

        //exercise actions
        sendExercisesButton = _v.findViewById(R.id.show_exercise_actions);
        Bitmap actionImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/common/action.png").getObject();
        sendExercisesButton.setImageBitmap(actionImage);
        sendExercisesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionPopupMenu(view);
            }
        });

        //show exercise filter dialog
        filterButton = _v.findViewById(R.id.show_exercise_filter);
        Bitmap filterImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/filter.png").getObject();
        filterButton.setImageBitmap(filterImage);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controller receives the raw currentExerciseGroup field, which may still be
                // null or EXERCISE_GROUP_ANY at this point.
                ILPFilterExercisesViewController filterExercisesViewController = new ILPFilterExercisesViewController(currentIssue, currentExerciseGroup, ExerciseTocFragment.this);
                FilterDialog editFilterDialog = new FilterDialog(filterExercisesViewController);
                editFilterDialog.setCancelable(true);
                editFilterDialog.show(ExerciseTocFragment.this.getFragmentManager(), "FilterDialog");
                // Set when the dialog opens. It blocks loadIssue events until changeIssue resets
                // it or the list is reloaded with exercises of the current issue only.
                ExerciseTocFragment.this.filterSelectionActive = true;
            }
        });

        //filter button only if the exercise settings are not shown
        if (!ApplicationConfig.instance().getBoolean("ILPView.show.exercise.settings", false)) {
            configureFilterButton();
        }

        //hide send actions button if disabled for this course
        if (!currentIssue.getCourse().propertyBooleanWithName_defaultValue("toolbarExerciseActionButton", true)) {
            sendExercisesButton.setVisibility(View.GONE);
        }

        //hide dashboard button
        this.dashboardButton = _v.findViewById(R.id.show_exercise_dashboard);
        this.dashboardButton.setVisibility(View.GONE);

        //only if NO eTest!
        if (!isETest) {
            initializeContentFilterButton(_v);
        }
    }

    /**
     * Starts the button unselected, with the off image. Each tap calls the inherited
     * toggleAndConfigureSettingsFilterToolItem.
     */
    private void initializeContentFilterButton(View _v) {
        if (ApplicationConfig.instance().getBoolean("ILPView.show.exercise.settings", false)) {
            Bitmap contentFilterImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/filter_settings_off.png").getObject();
            contentFilterButton = _v.findViewById(R.id.show_exercise_content_filter);
            contentFilterButton.setSelected(false);
            contentFilterButton.setImageBitmap(contentFilterImage);
            contentFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExerciseTocFragment.this.toggleAndConfigureSettingsFilterToolItem();
                }
            });
        }
    }

    /**
     * Carries the raw group field, which may be null, together with the current issue. It is
     * posted before the settings filter opens and after the dropdown resolves the group.
     */
    private void sendExerciseGroupChangedEvent() {
        Map<String, Object> hash = new HashMap<>();
        hash.put("exerciseGroup", currentExerciseGroup);
        hash.put("issue", currentIssue);
        eventBroker.post("exerciseGroupChanged", hash);
    }

    private void initProgressLabel(View rootView) {
        this.progressLabel = rootView.findViewById(R.id.exercise_progress);
        this.updateProgressLabel();
    }

    @Override
    protected void createContentViewer(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.masterViewList);
        // Single choice mode makes setItemChecked uncheck the previous row, so only one exercise
        // is shown as selected.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        //initialize list with objects in db for current issue
        this.exerciseItems = new ArrayList<>(currentIssue.getExercises());

        adapter = new ILPItemTocAdapter(getActivity(), exerciseItems, eventBroker);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Search result rows are unwrapped to their exercise. Classification headers match
                // neither type and are ignored.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof ILPSearchItem) {
                    item = ((ILPSearchItem) item).getExercise();
                }
                if (item != null && item instanceof ILPExercise) {
                    ILPExercise exercise = (ILPExercise) item;
                    // A click is dropped while the TOC is disabled for the exercise's issue, so
                    // nothing is marked or posted.
                    if (ILPViewRegistry.instance().isTocDisabled(exercise.getIssue())) {
                        return;
                    }
                    exercise.setSelected(true);
                    view.setSelected(true);
                    listView.setItemChecked(position, true);
                    // Remembered so positionListSelectedExercise can scroll back to this row after
                    // later refreshes.
                    currentExercisePos = position;
                    modelSelected(exercise);
                }
            }
        });

        refreshData();
    }

    @Override
    protected void hookToEvents() {
        super.hookToEvents();

        // One handler serves all the subscribed topics and branches on event.getTopic().
        EventHandler exerciseTocEventHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                // Handled before the course checks, so progress is refreshed for this topic
                // whatever course the event names.
                if ("updateExerciseProgress".equals(event.getTopic())) {
                    ExerciseTocFragment.this.updateProgressLabel();
                    return;
                } else {
                    String courseId = (String) event.getProperty("courseId");
                    String reference = (String) event.getProperty("courseReference");
                    ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
                    ILPExercise exercise = (ILPExercise) event.getProperty("exercise");

                    //relevant issue/course?
                    if (issue != null && issue.getCourse() != null) {
                        if (!issue.getCourse().getCourseId().equals(ExerciseTocFragment.this.courseId) || !issue.getCourse().getReference().equals(ExerciseTocFragment.this.courseReference)) {
                            //not for me
                            return;
                        }
                    }
                    //relevant issue/course specified by courseId and reference?
                    if (courseId != null && reference != null) {
                        if (!ExerciseTocFragment.this.currentIssue.getCourse().getCourseId().equals(courseId) || !ExerciseTocFragment.this.currentIssue.getCourse().getReference().equals(reference)) {
                            return;
                        }
                    }
                    if ("focusOnExercises".equals(event.getTopic())) {
                        List<ILPExercise> focusList = (List<ILPExercise>) event.getProperty("exercises");
                        ExerciseTocFragment.this.focusOnExercises(focusList);

                    } else if ("loadExercises".equals(event.getTopic())) {
                        // The exerciseGroup property is dereferenced, so a loadExercises event
                        // must carry one. The list reloads only when the group differs, but an
                        // exercise in the event is selected either way.
                        ExerciseGroup eg = (ExerciseGroup) event.getProperty("exerciseGroup");
                        if (!eg.equals(ExerciseTocFragment.this.currentExerciseGroup)) {
                            ExerciseTocFragment.this.currentExerciseGroup = eg;
                            configureAndReload();
                        }
                        if (exercise != null) {
                            selectExerciseInTOC(exercise);
                            modelSelected(exercise);
                        }

                    } else if ("refreshExerciseInTOC".equals(event.getTopic())) {
                        ExerciseTocFragment.this.refreshExerciseInTOC(exercise);

                    } else if ("selectExercise".equals(event.getTopic())) {
                        Integer theOffset = (Integer) event.getProperty("offset");
                        // A missing offset counts as 0, which selects the given exercise itself. A
                        // non-zero offset walks the list, for example 1 for the next exercise and
                        // -1 for the previous one.
                        if (theOffset == null) theOffset = 0;
                        if (theOffset != 0) {
                            exercise = detectExerciseWithOffset(exercise, theOffset);
                        }
                        selectExerciseInTOC(exercise);
                        modelSelected(exercise);

                    } else if ("issueChanged".equals(event.getTopic())) {
                        // Ignored when the issue is unchanged. changeIssue runs first, so the
                        // reload uses the new issue and loadIssue events are accepted again.
                        if (issue != null && !issue.equals(ExerciseTocFragment.this.currentIssue)) {
                            ExerciseTocFragment.this.changeIssue(issue);
                            configureAndReload();
                            ExerciseTocFragment.this.updateMenuIssueChange(issue);
                        }
                    } else if (!ExerciseTocFragment.this.filterSelectionActive && "loadIssue".equals(event.getTopic())) {
                        if (issue != null) {
                            ExerciseTocFragment.this.changeIssue(issue);
                            configureAndReload();
                        }
                    } else if ("reloadIssue".equals(event.getTopic())) {
                        // Reloads only when the event names the issue already shown.
                        if (issue != null && issue.equals(ExerciseTocFragment.this.currentIssue)) {
                            configureAndReload();
                        }
                    } else if (event.getTopic().equals("exerciseFilterChanged")) {
                        if (event.getProperty("searchItemAggregator") != null) {
                            ILPSearchItemAggregator searchItemAggregator = (ILPSearchItemAggregator) event.getProperty("searchItemAggregator");
                            // The result list is taken for this.currentIssue, not for the issue
                            // carried by the event.
                            configureTocForSearchItemAggregator(issue, searchItemAggregator);
                        }
                    } else if (event.getTopic().equals("exerciseFilterReset")) {
                        // After switching the content filter off, the previously selected exercise
                        // is checked again in the list.
                        ExerciseTocFragment.this.setContentFilterStateAndReloadSettingsFilter(ContentFilterState.CONTENT_FILTER_STATE_OFF);
                        if (ExerciseTocFragment.this.currentExercise != null) {
                            selectExerciseInTOC(ExerciseTocFragment.this.currentExercise);
                        }

                    } else if ("search".equals(event.getTopic()) && ILPSettingsHelper.instance().isShowExerciseFilterSettingsEnabled()) {

                        String searchTerm = (String) event.getProperty("searchText");
                        Boolean isSearchInEbook = (Boolean) event.getProperty("ebook");
                        if (isSearchInEbook == null) {
                            isSearchInEbook = false;
                        }
                        // Opens the content filter as displayed with the search text.
                        // modelSelected later makes it active when an exercise is picked.
                        ExerciseTocFragment.this.setContentFilterStateAndReloadSettingsFilter(ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED, searchTerm);
                    }
                    // These two checks stand outside the else-if chain above, so they run after it
                    // for any topic that passed the course checks.
                    if (event.getTopic().equals("disableToc")) {
                        listView.setEnabled(false);
                    }
                    if (event.getTopic().equals("enableToc")) {
                        listView.setEnabled(true);
                    }
                }
            }
        };
        // Without a broker no topic is subscribed, but the handler is still added to eventHandlers
        // below.
        if (eventBroker != null) {
            eventBroker.subscribe("issueChanged", exerciseTocEventHandler);
            eventBroker.subscribe("search", exerciseTocEventHandler);
            eventBroker.subscribe("reloadIssue", exerciseTocEventHandler);
            eventBroker.subscribe("loadIssue", exerciseTocEventHandler);
            eventBroker.subscribe("focusOnExercises", exerciseTocEventHandler);
            eventBroker.subscribe("loadExercises", exerciseTocEventHandler);
            eventBroker.subscribe("refreshExerciseInTOC", exerciseTocEventHandler);
            eventBroker.subscribe("selectExercise", exerciseTocEventHandler);
            eventBroker.subscribe("updateExerciseProgress", exerciseTocEventHandler);
            eventBroker.subscribe("exerciseFilterChanged", exerciseTocEventHandler);
            eventBroker.subscribe("exerciseFilterReset", exerciseTocEventHandler);
            eventBroker.subscribe("disableToc", exerciseTocEventHandler);
            eventBroker.subscribe("enableToc", exerciseTocEventHandler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        this.eventHandlers.add(exerciseTocEventHandler);
    }


    /**
     * Despite its name, this only reloads the group's exercises through refreshData.
     */
    private void resetFilterAndExpandLevel() {
        //reset and display all items
        refreshData();
    }

    /**
     * Chooses by content filter state. DISPLAYED opens the filter with the text; ACTIVE has the
     * view mediator load the current exercise and sync the TOC; OFF first reloads the full list
     * and then does the same load. currentExercise can still be null here if the stored selection
     * could not be fetched.
     */
    @Override
    protected void reloadSettingsFilterByFilterState(final String searchText) {
        //no exercise selected?
        if (currentExercise == null) {
            currentExercise = selectedExerciseFromDb();
        }
        if (getContentFilterState() == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
            openSettingsFilter(searchText);

        } else if (getContentFilterState() == ContentFilterState.CONTENT_FILTER_STATE_ACTIVE) {
            ILPViewRegistry.instance().getViewMediator().loadExerciseAndSynchToc(currentExercise);

        } else if (getContentFilterState() == ContentFilterState.CONTENT_FILTER_STATE_OFF) {
            this.resetFilterAndExpandLevel();
            ILPViewRegistry.instance().getViewMediator().loadExerciseAndSynchToc(currentExercise);
        }
    }

    /**
     * Returns null when the course manager throws PersistenceException; the failure is only
     * logged.
     */
    private ILPExercise selectedExerciseFromDb() {
        //no exercise selected? Find in db first
        ILPExercise selectedExercise = null;
        try {
            selectedExercise = ILPCourseManager.instance().fetchSelectedOrFirstExerciseFromIssue_exerciseGroup(currentIssue, currentExerciseGroup());
        } catch (PersistenceException e) {
            logger.warn("Could not fetch selected exercise", e);
        }
        return selectedExercise;
    }

    /**
     * The group event is posted first so receivers know the group before the filter named
     * showExerciseFilter opens.
     */
    protected void openSettingsFilter(final String searchTerm) {
        sendExerciseGroupChangedEvent();
        super.openSettingsFilter("showExerciseFilter", searchTerm);
    }

    @Override
    protected void reloadCurrentModel() {
        reloadCurrentExercise();
    }

    /**
     * Asks listeners to reload the exercise, passing only the current issue.
     */
    @Override
    public void reloadCurrentExercise() {
        Map<String, Object> hash = new HashMap<>();
        hash.put("issue", currentIssue);
        eventBroker.post("reloadExercise", hash);
    }

    /**
     * The aggregator is built before its exercise list is read. The new list replaces
     * exerciseItems and goes to the adapter in one step.
     */
    private void configureTocForSearchItemAggregator(final ILPIssueDef issue, ILPSearchItemAggregator searchItemAggregator) {
        searchItemAggregator.buildSearchResultsByPk();
        List<Object> newSearchItems = searchItemAggregator.getExerciseList(this.currentIssue);
        this.exerciseItems = newSearchItems;
        this.adapter.notifyDataSetChanged(newSearchItems);
    }

    /**
     * Clearing the flag makes the handler accept loadIssue events again for the new issue.
     */
    protected void changeIssue(ILPIssueDef issue) {
        this.currentIssue = issue;
        filterSelectionActive = false;
    }

    /**
     * Starts at index plus offset and moves one row at a time in the direction of the offset,
     * skipping non-exercise rows. For [H1, E1, E2, H2, E3], E2 with offset 1 checks H2 at index 3
     * and then returns E3. E1 with offset -1 checks H1 at index 0, then leaves the list and
     * returns E1. A reference not in the list is returned unchanged.
     */
    private ILPExercise detectExerciseWithOffset(ILPExercise referenceExercise, Integer offset) {
        ILPExercise targetExercise = referenceExercise;
        //move selected index
        int index = exerciseItems.indexOf(referenceExercise);
        if (index >= 0) {
            int step = offset > 0 ? 1 : -1;
            for (int i = index + offset; i >= 0 && i < exerciseItems.size(); i += step) {
                Object item = exerciseItems.get(i);
                if (item instanceof ILPSearchItem) {
                    item = ((ILPSearchItem) item).getExercise();
                }
                if (item instanceof ILPExercise) {
                    targetExercise = (ILPExercise) item;
                    break;
                }
            }
        }
        return targetExercise;
    }

    /**
     * Never returns null: when the fetch fails or yields nothing, the result is an empty list.
     */
    protected List<ILPExercise> fetchExercises() {
        List<ILPExercise> exercises = null;
        try {
            // currentExerciseGroup() is evaluated here, before the null check below, and writes
            // the resolved group back to the field.
            String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(currentIssue, currentExerciseGroup());
            if (currentExerciseGroup != null) {
                exercises = ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(currentIssue, currentExerciseGroup(), null, sortField);
            }
        } catch (PersistenceException e) {
            logger.error("Could not select exercises of issue: " + currentIssue.getIssueId(), e);
        }
        return exercises == null ? new ArrayList<ILPExercise>() : exercises;
    }

    @Override
    protected void configureViewForCurrentIssue() {
        super.configureViewForCurrentIssue();

        // Rebuilds the group dropdown, and through it the list, before the filter button is
        // re-evaluated for the issue.
        configureExerciseGroupDropdownList();
        configureFilterButton();
    }

    protected void configureExerciseGroupDropdownList() {
        // All of the work, including the database fetch and the list reload, runs inside this
        // UI-thread runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    availableExerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(currentIssue);
                    //any items?
                    int numberOfExerciseGroups = availableExerciseGroups.size();
                    boolean toolbarExerciseGroupChangeActive = currentIssue.getCourse().propertyBooleanWithName_defaultValue("toolbarExerciseGroupChange", true);
                    String exerciseGroupLabel = currentExerciseGroup().localizedPluralName();
                    // The dropdown sign is shown only when there is more than one group and the
                    // course allows changing groups. Otherwise the label shows just the group's
                    // plural name.
                    if (numberOfExerciseGroups > 1 && toolbarExerciseGroupChangeActive) {
                        contentMenuLabel.setText(
                                String.format(
                                        Locale.ENGLISH,
                                        "%s %s",
                                        LocalizedString.getInstance().lookup("label.dropdown.sign"),
                                        exerciseGroupLabel));
                    } else {
                        contentMenuLabel.setText(exerciseGroupLabel);
                    }
                    if (toolbarExerciseGroupChangeActive) {
                        contentMenuLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int numberOfExerciseGroups = availableExerciseGroups.size();
                                if (numberOfExerciseGroups > 0) {
                                    // Each tap moves to the next group and wraps around. With [A,
                                    // B, C] and current C, the index goes 2, 3, 0, giving A. A
                                    // group missing from the list gives -1, then 0, which is the
                                    // first group.
                                    int index = availableExerciseGroups.indexOf(currentExerciseGroup);
                                    index++;
                                    index = index % numberOfExerciseGroups;
                                    currentExerciseGroup = availableExerciseGroups.get(index);
                                }
                                contentMenuLabel.setText(
                                        String.format(
                                                Locale.ENGLISH,
                                                "%s %s",
                                                LocalizedString.getInstance().lookup("label.dropdown.sign"),
                                                currentExerciseGroup.localizedPluralName()));

                                configureAndReload();
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.error("Could not set list with exerciseGroups for issue: " + currentIssue.getIssueId() + ",  reason: " + e);
                }

                //reset for event
                currentExerciseGroup = currentExerciseGroup();
                sendExerciseGroupChangedEvent();
                fillTableView();

                //empty list but some exercises? Switch exercise group!
                for (ExerciseGroup eg : availableExerciseGroups) {
                    if (exerciseItems == null || exerciseItems.size() != 0) {
                        //items found
                        break;
                    }
                    //reload with check!
                    currentExerciseGroup = eg;
                    fillTableView();
                }
            }
        });
    }

    /**
     * Does nothing if the toolbar has not been built yet. Otherwise the button is shown only with
     * filter-dialog feature access for the issue and raw group, and only while exercise settings
     * are hidden.
     */
    protected void configureFilterButton() {
        boolean showExerciseSettings = ApplicationConfig.instance().getBoolean("ILPView.show.exercise.settings", false);

        if (filterButton != null) {
            if (ILPBookHelper.hasFeatureAccess_forIssue_exerciseGroup(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_FILTER_DIALOG, currentIssue, currentExerciseGroup, false) && !showExerciseSettings) {
                filterButton.setVisibility(View.VISIBLE);
            } else {
                filterButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshExerciseInTOC() {
        // Redraws every visible row without changing the data.
        listView.invalidateViews();
    }

    /**
     * Redraws only the row of the given exercise by handing the adapter the existing child view.
     * For index 12 with first visible row 10, child 2 is reused. getChildAt returns null for an
     * off-screen row, so the adapter then gets no view to reuse. The list is repositioned and the
     * progress label updated even when the exercise is null.
     */
    public void refreshExerciseInTOC(ILPExercise exercise) {
        if (exercise != null) {
            int index = 0;
            if (this.exerciseItems != null) {
                index = this.exerciseItems.indexOf(exercise);
            }
            int firstPos = listView.getFirstVisiblePosition();
            if (index >= 0) {
                View itemView = listView.getChildAt(index - firstPos);
                listView.getAdapter().getView(index, itemView, listView);
            } else {
                listView.refreshDrawableState();
            }
        }
        positionListSelectedExercise();
        updateProgressLabel();
    }

    @Override
    public void reloadExercises(final List<ILPExercise> modifiedItems) {

        // Empties the previous list object before it is replaced by the prepared list.
        this.exerciseItems.clear();
        List<Object> exercises = new ArrayList<>(prepareList(modifiedItems));
        this.exerciseItems = exercises;
        // loadIssue events stay blocked only while the list holds exercises of other issues,
        // whose selection changes the issue.
        filterSelectionActive = false;
        // The flag ends up true if any given exercise belongs to another issue; an empty input
        // leaves it false.
        for (ILPExercise exercise : modifiedItems) {
            filterSelectionActive |= !exercise.getIssue().equals(currentIssue);
        }

        // Before createContentViewer has run there is no list to notify, but the progress label is
        // still updated.
        if (listView != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged(exerciseItems);
                    listView.invalidateViews();
                }
            });
        }
        updateProgressLabel();
    }

    /**
     * Inserts each exercise's first classification once as a header, then the exercise, then its
     * descendants. E1 (C1, child E1a) and E2 (C1) become [C1, E1, E1a, E2]. Header de-duplication
     * uses equals through contains. Any exception stops the loop and returns the rows built so
     * far.
     */
    private List<AbstractCoreDataModel> prepareList(List<ILPExercise> modifiedItems) {
        List<AbstractCoreDataModel> data = new ArrayList<>();
        try {
            for (ILPExercise exercise : modifiedItems) {
                List<? extends AbstractCoreDataModel> classifiers = exercise.getClassifications();
                //classification header values
                if (!exercise.getClassifications().isEmpty() && !data.contains(classifiers.get(0))) {
                    data.add(classifiers.get(0));
                }
                data.add(exercise);
                addChildrenToList(exercise, data);
            }
        } catch (Exception e) {
            logger.error("Could not prepare exercise list for toc, reason: " + e);
        }
        return data;
    }

    /**
     * Pre-order walk: each child is followed at once by its own descendants.
     */
    private void addChildrenToList(ILPExercise parent, List<AbstractCoreDataModel> data) {
        for (ILPExercise child : parent.getChildren()) {
            data.add(child);
            addChildrenToList(child, data);
        }
    }

    /**
     * Unlike reloadExercises, this adds no classification headers or children and leaves
     * filterSelectionActive unchanged.
     */
    @Override
    public void refreshData() {
        super.refreshData();
        List<ILPExercise> exercises = new ArrayList<>(fetchExercises());
        this.exerciseItems = new ArrayList<>(exercises);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged(exerciseItems);
                listView.invalidateViews();
            }
        });
    }

    /**
     * Goes through reloadExercises, so headers and children are added and the filter flag is
     * recomputed for the current group.
     */
    public void fillTableView() {
        List<ILPExercise> exercises = this.fetchExercises();
        this.reloadExercises(exercises);
    }

    /**
     * Lazily resolves the group and stores the result. For example, with the field at ANY and
     * groups [B, C], it returns and stores B; with no groups it stores ANY.
     */
    public ExerciseGroup currentExerciseGroup() {
        if (currentExerciseGroup == null || currentExerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
            //use the first available exercise group rather than any
            if (availableExerciseGroups.size() > 0) {
                currentExerciseGroup = availableExerciseGroups.get(0);
            } else {
                currentExerciseGroup = ExerciseGroup.EXERCISE_GROUP_ANY;
            }
        }
        return currentExerciseGroup;
    }

    /**
     * Accepts an exercise or a search item; header rows and null are ignored. The selection is
     * stored first; a failure there is only logged, and the remaining steps still run.
     */
    protected void modelSelected(Object selectedModel) {
        ILPExercise exercise = null;
        ILPSearchItem searchItem = null;
        if (selectedModel instanceof ILPExercise) {
            exercise = (ILPExercise) selectedModel;
        } else if (selectedModel instanceof ILPSearchItem) {
            searchItem = (ILPSearchItem) selectedModel;
            exercise = searchItem.getExercise();
        }

        if (exercise == null) {
            return;
        }

        try {
            ILPCourseManager.instance().markAsSelectedExercise(exercise);
        } catch (PersistenceException e) {
            logger.error("Could not mark selected exercise: " + exercise);
        }

        // Exercises from other issues come from filter results; picking one makes the mediator
        // switch issue, given the new issue and then the old one.
        if (!exercise.getIssue().equals(this.currentIssue)) {
            //wechsel neuer Issue
            ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(exercise.getIssue(), this.currentIssue);
        }

        updateProgressLabel();

        Map<String, Object> hash = new HashMap<>();
        hash.put("exercise", exercise);
        hash.put("issue", exercise.getIssue());
        // For a search result, the item and force=true are added so receivers get the search
        // context.
        if (searchItem != null) {
            hash.put("searchItem", searchItem);
            hash.put("force", true);
        }
        if (this.eventBroker != null) {
            this.eventBroker.post("exerciseChanged", hash);
        } else {
            logger.warn("Event broker null. Could not post event exerciseChanged. Maybe a dangling object.");
        }
        this.currentExercise = exercise;
        //a displayed content filter becomes active once an exercise is selected
        if (this.getContentFilterState() == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
            this.setContentFilterState(ContentFilterState.CONTENT_FILTER_STATE_ACTIVE);
        }
    }

    /**
     * The label and action button are reset only when both views exist. The clearDetailView event
     * is still posted, naming the issue and the ILPExercise type.
     */
    protected void clearDetailView() {
        if (this.contentMenuLabel != null && this.sendExercisesButton != null) {
            this.contentMenuLabel.setText("");
            this.sendExercisesButton.setVisibility(View.GONE);
        }
        Map<String, Object> hash = new HashMap<>();
        hash.put("issue", this.currentIssue);
        hash.put("type", "ILPExercise");
        if (this.eventBroker != null) {
            this.eventBroker.post("clearDetailView", hash);
        } else {
            logger.warn("Event broker null. Could not post event clearDetailView. Maybe a dangling object.");
        }
    }

    /**
     * The group of the first exercise decides which group is shown; the list reloads only if that
     * group differs. An empty list only stores the focus and refreshes drawable state.
     */
    public void focusOnExercises(List<ILPExercise> exercises) {
        this.focusedExercises = exercises;

        listView.refreshDrawableState();

        if (exercises.size() > 0) {
            //set group to the group of the first exercise
            ILPExercise _exercise = exercises.get(0);
            if (currentExerciseGroup == null || !currentExerciseGroup.equals(_exercise.getExerciseGroup())) {
                currentExerciseGroup = _exercise.getExerciseGroup();
                configureAndReload();
            }
            this.modelSelected(_exercise);
            selectExerciseInTOC(_exercise);
        }
    }

    protected void selectExerciseInTOC(ILPExercise _exercise) {
        // indexOf uses equals on the mixed row list. It gives -1 for an exercise that is not
        // there, and positionListSelectedExercise then falls back to the first focused exercise.
        int index = this.exerciseItems.indexOf(_exercise);
        listView.setItemChecked(index, true);
        currentExercisePos = index;
        positionListSelectedExercise();
    }

    /**
     * Prefers the stored selected-or-first exercise of the issue and group, and otherwise the
     * first row. If the first row is a header, nothing is selected and the detail view is cleared.
     */
    @Override
    protected void selectRecentRow() {
        if (currentIssue == null) {
            return;
        }
        try {
            ILPExercise exerciseSel = ILPCourseManager.instance().fetchSelectedOrFirstExerciseFromIssue_exerciseGroup(currentIssue, currentExerciseGroup());
            if (exerciseSel == null && exerciseItems.size() > 0) {
                //select first row by default
                AbstractCoreDataModel model = (AbstractCoreDataModel) exerciseItems.get(0);
                if (model instanceof ILPExercise) {
                    exerciseSel = (ILPExercise) model;
                } else {
                    logger.error("Could not select row 0, model is not f type ILPExercise");
                }
            }
            final ILPExercise t_exerciseSelected = exerciseSel;
            if (t_exerciseSelected != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //show action button as soon as an exercise is selected
                        if (sendExercisesButton != null) {
                            if (currentIssue.getCourse().propertyBooleanWithName_defaultValue("toolbarExerciseActionButton", true)) {
                                sendExercisesButton.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the old choices before checking the new row, then selects through
                        // modelSelected so the selection is stored and exerciseChanged is posted.
                        listView.clearChoices();
                        currentExercisePos = exerciseItems.indexOf(t_exerciseSelected);
                        listView.setSelection(currentExercisePos);
                        listView.setItemChecked(currentExercisePos, true);
                        modelSelected(t_exerciseSelected);
                        positionListSelectedExercise();
                        updateProgressLabel();
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearDetailView();
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Could not select recent row for currentIssue: " + currentIssue.getTitle(), e);
        }
    }

    /**
     * Runs through listView.post so scrolling happens after pending layout. It is skipped once the
     * fragment has no view.
     */
    public void positionListSelectedExercise() {
        if (listView == null || getView() == null) {
            return;
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                //verify index
                if (currentExercisePos < 0 && focusedExercises != null && focusedExercises.size() > 0) {
                    currentExercisePos = exerciseItems.indexOf(focusedExercises.get(0));
                }
                // With rows 5 to 14 visible, position 9 scrolls smoothly and position 40 jumps
                // there with setSelection.
                if (currentExercisePos <= listView.getLastVisiblePosition() && (currentExercisePos >= listView.getFirstVisiblePosition())) {
                    listView.smoothScrollToPosition(currentExercisePos);
                } else {
                    listView.setSelection(currentExercisePos);
                }
            }
        });
    }

    @Override
    protected void showDetailView() {
        // Without a mediator or an issue nothing happens. Otherwise the exercise detail view is
        // shown first and the recent row is then selected in it.
        if (ILPViewRegistry.instance().getViewMediator() != null && this.currentIssue != null) {
            ILPViewRegistry.instance().getViewMediator().showDetailViewExercises(currentIssue);
            selectRecentRow();
        }
    }

    @Override
    protected void updateProgressLabel() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ExerciseTocFragment.this.isShowProgress()) {
                    try {
                        // The manager's fraction is scaled to percent and printed without
                        // decimals, for example 0.426 becomes "43%". On a PersistenceException the
                        // label keeps its previous text.
                        float processedPerc = ILPCourseManager.instance().percentProcessedExercisesOfIssue_exerciseGroup(currentIssue, currentExerciseGroup()) * 100.0F;
                        progressLabel.setText(String.format(Locale.ENGLISH, "%.0f%%", processedPerc));
                    } catch (PersistenceException e) {
                        logger.error("Could not fetch number of processed exercises in issue: " + currentIssue.getIssueId());
                    }
                } else {
                    progressLabel.setText("");
                }
            }
        });
    }

    /**
     * Passes the current exercise, which may be null, the resolved group code and the tapped
     * view's screen position to the dialog, which can then be anchored there.
     */
    @Override
    protected void showActionPopupMenu(View view) {
        ExerciseActionDialog newFragment = new ExerciseActionDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable("exercise", this.currentExercise);
        bundle.putInt("exercise_group", this.currentExerciseGroup().getCode());
        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        bundle.putFloat("x", locations[0]);
        bundle.putFloat("y", locations[1]);
        newFragment.setArguments(bundle);

        newFragment.setFragment(this);
        newFragment.setMasterViewController(this.masterViewController);
        newFragment.show(getFragmentManager(), "actionDialog");

    }

    /**
     * Empty hook called after an issueChanged event has reloaded the list; subclasses can override
     * it to update menus.
     */
    protected void updateMenuIssueChange(ILPIssueDef issue) {

    }
}
