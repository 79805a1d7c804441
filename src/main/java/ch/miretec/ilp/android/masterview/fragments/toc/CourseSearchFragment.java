/*
 * Runs a full-text search over the topics and exercises of the current issue, or of its whole
 * course, and shows the results in a list whose entries open the matching topic or exercise.
 * initControllers configures an ILPExtendedSearchManager with this fragment as its delegate.
 * createToolbar builds the search box, clear button and web-search icons, and createContentViewer
 * then wires the list and a text watcher to them; it needs searchBox, so toolbar creation has to
 * come first. A search shows the progress bar and starts the manager, and
 * backgroundOperationManagerDidFinish later pushes the results into the adapter and hides the bar.
 * Broker events about issue changes, reloads and external search requests re-run the current
 * query.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.CourseSearchAdapter;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.ILPExtendedSearchManager;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItem.SearchTarget;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.co.ILPViewTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CourseSearchFragment extends AbstractMasterContentFragment
        implements AbstractBackgroundOperationManager.BackgroundOperationManager {

    private static ILogger logger = ILPLogManager.getLogger( CourseSearchFragment.class );

    /**
     * Holds the view passed to the first createContentViewer call; later calls keep the first one.
     */
    private View view;

    protected EditText searchBox;

    protected ImageView clearSearch;

    private ListView listView;

    private CourseSearchAdapter courseSearchAdapter;
    protected ProgressBar bar;
    /**
     * Position of the last clicked result, used by positionListSelectedSearchTopic to scroll back
     * to it.
     */
    protected int currentSearchPos;
    protected boolean showProgress;
    private ILPExtendedSearchManager extSearchManager;
    /**
     * True searches the whole course of the current issue, false only the current issue; flipped
     * by the all-issues button and overwritten by the ebook flag of a "search" event.
     */
    private boolean searchAllIssues = true;

    @Override
    public void onHiddenChanged(boolean paramBoolean) {
        super.onHiddenChanged(paramBoolean);
    }

    @Override
    protected void initControllers() {
        super.initControllers();
        // A new manager is built on every call, so results from an earlier manager are dropped.
        extSearchManager = new ILPExtendedSearchManager();
        extSearchManager.setSortKey("ZORDER");
        extSearchManager.setNumCharsForMatchingSentence(ILPViewTypes.SEARCH_NUM_CHARS_FOR_MATCHING_SENTENCE);
        extSearchManager.setMaxResults(ILPViewTypes.SEARCH_MAX_RESULTS);
        extSearchManager.setUpdateBlockSize(ILPViewTypes.SEARCH_UPDATE_BLOCK_SIZE);

        // if set to 'true' the displayed matching sentence starts at the
        // beginning of the sentence, otherwise the match is in the middle.
        extSearchManager.setBreakMatchingSentenceAtStartOfSentence(true);
        extSearchManager.setSearchDataType(ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT);
        extSearchManager.setSearchSelectionType(ILPGlobalSearchQuery.GlobalSearchSelectionType.GLOBAL_SEARCH_SELECTION_TYPE_OR);
        extSearchManager.setSearchDisplayType(ILPGlobalSearchQuery.GlobalSearchDisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT);
        extSearchManager.setFilterByClassification(null);
        // Only topics and exercises are searched, which are exactly the two result types
        // modelSelected can open.
        extSearchManager.setSearchTargetList(Arrays.asList(SearchTarget.SearchTargetTopic, SearchTarget.SearchTargetExercise));
        ILPSearchItemAggregator aggregator = new ILPSearchItemAggregator();
        extSearchManager.setSearchItemAggregator(aggregator);

        // Registers this fragment so the manager reports progress and completion through the
        // BackgroundOperationManager callbacks below.
        extSearchManager.setDelegate(this);
    }

    @Override
    protected void createToolbar(View view) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // With attachToRoot true, inflate returns rightOptionContainer itself, so the lookups on
        // sub_options search the whole container including the new icons.
        View sub_options = inflater.inflate(R.layout.master_options_search, rightOptionContainer, true);
        final TextView contentmenu = (TextView) view.findViewById(R.id.content_menu);
        contentmenu.setVisibility(View.INVISIBLE);
        // Inflated without a parent; it is attached to master_view_sub_options only at the end of
        // this method.
        LinearLayout searchlayout = (LinearLayout) inflater.inflate(R.layout.course_search_view, null);

        bar = (ProgressBar) searchlayout.findViewById(R.id.progress_bar);
        final TextView textTop = (TextView) view.findViewById(R.id.currIssue);
        // currentIssue must already be set here; only the title view is optional in the layout.
        String curIssueTitle = currentIssue.getTitle();
        if (textTop != null) {
            textTop.setText(curIssueTitle);
        }

        ImageView googleImage = (ImageView) sub_options.findViewById(R.id.search_google);
        googleImage.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/google.png")
                .getObject());
        OnClickListener searchGoogle = new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInGoogle();
            }
        };
        googleImage.setOnClickListener(searchGoogle);
        ImageView wikiImage = (ImageView) sub_options.findViewById(R.id.search_wikipedia);
        wikiImage.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/wikipedia.png")
                .getObject());
        OnClickListener searchWiki = new OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInWiki();
            }
        };
        wikiImage.setOnClickListener(searchWiki);
        allIssuesButton = (ImageView) sub_options.findViewById(R.id.all_issues_search);
        initAllIssuesButton();

        searchBox = (EditText) searchlayout.findViewById(R.id.search_box);
        searchBox.setHint(LocalizedString.getInstance().lookup("label.search"));
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Hides the soft keyboard as soon as the search box loses focus.
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasfocus) {
                if (!hasfocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        clearSearch = (ImageView) searchlayout.findViewById(R.id.clear_search);
        clearSearch.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/common/close_on.png")
                .getObject());
        clearSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the text watcher first; when the old text was longer than two
                // characters, it already calls clearSearch, so the explicit call repeats the
                // refresh and the reload event.
                searchBox.setText("");
                clearSearch();
            }
        });

        LinearLayout subview = (LinearLayout) view.findViewById(R.id.master_view_sub_options);
        subview.addView(searchlayout);
    }

    @Override
    protected void toggleAllIssuesButton() {
        super.toggleAllIssuesButton();
        // Flips the scope before searchAgain, so the repeated query runs with the new scope.
        this.searchAllIssues = !this.searchAllIssues;
        searchAgain();
    }

    @Override
    protected void createContentViewer(View view) {
        if (this.view == null) {
            this.view = view;
        }
        if (listView == null) {
            listView = (ListView) view.findViewById(R.id.masterViewList);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        configureListView();

        // A new watcher is added on each call of this method, and every one of them reacts to
        // edits.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = searchBox.getText().toString();
                // The check is on the untrimmed text, so "  a " passes here but is rejected by
                // search after trimming.
                if (searchText.length() > 2) {
                    search(searchText);
                }
                // Clears only when more than two characters vanish in one edit, as with select-all
                // delete or setText(""); deleting "abc" one key at a time ends with before = 1 and
                // leaves the old results shown.
                if ((before > 2) && searchText.equals("")) {
                    clearSearch();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        view.refreshDrawableState();
    }

    /**
     * Each call replaces the adapter with a new, empty one; results appear only after the next
     * doRefreshTableView.
     */
    private void configureListView() {
        courseSearchAdapter = new CourseSearchAdapter(getActivity(), new ArrayList<ILPSearchItem>());
        listView.setAdapter(courseSearchAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                ILPSearchItem item = (ILPSearchItem) parent.getItemAtPosition(position);
                // Null items are ignored, so the selection and position stay unchanged.
                if (item != null) {
                    itemView.setSelected(true);
                    currentSearchPos = position;
                    modelSelected(item);
                }

            }
        });
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // After the base refresh, the list is reloaded from the manager's current results.
        doRefreshTableView();
    }

    /**
     * Re-runs the query in the search box; a blank box returns without clearing existing results.
     */
    public void searchAgain() {
        String searchText = searchBox.getText().toString();
        if (StringUtils.isBlank(searchText)) {
            return;
        }
        search(searchText);

    }

    public void search(String searchText) {

        String trimmedSearchText = StringHelper.trim(searchText);

        // StringHelper.trim may yield null, which is checked; at least three characters after
        // trimming are needed to start a search.
        if ((trimmedSearchText != null) && (trimmedSearchText.length() > 2)) {
            // The bar stays visible until backgroundOperationManagerDidFinish hides it.
            showProgressBar();
            searchInBook(trimmedSearchText);
        }
    }

    /**
     * Results are not returned here; they arrive through the delegate callbacks. currentIssue must
     * be non-null.
     */
    public void searchInBook(String searchText) {
        ILPIssueDef issue = this.currentIssue;

        if (searchAllIssues) {
            extSearchManager.searchWithText_course(searchText, issue.getCourse());
        } else {
            extSearchManager.searchWithText_issue(searchText, issue);
        }
    }

    /**
     * Hands the raw, untrimmed text to the view mediator; three or more characters are required,
     * otherwise a "too short" notice is shown.
     */
    public void searchInWiki() {

        String searchText = searchBox.getText().toString();

        if (searchText.length() > 2) {
            viewMediator().searchWithWiki(searchText);
        } else {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.searchText.tooShort");
        }

    }

    protected void searchInLexikon() {
        String searchText = searchBox.getText().toString();

        if (searchText.length() > 2) {
            viewMediator().searchWithLexikon(searchText);
        } else {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.searchText.tooShort");
        }
    }

    public void searchInGoogle() {
        String searchText = searchBox.getText().toString();

        if (searchText.length() > 2) {
            viewMediator().searchWithGoogle(searchText);
        } else {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.searchText.tooShort");
        }
    }

    /**
     * Empties the manager's results, pushes the empty list to the adapter and asks listeners to
     * reload the current topic.
     */
    public void clearSearch() {
        extSearchManager.clearResults();
        doRefreshTableView();
        eventBroker.post("reloadCurrentTopic", new HashMap<String, Object>());
    }

    /**
     * Both doRefreshTableView and hideProgressBar post their view changes to the UI thread, so
     * this callback can run on any thread.
     */
    @Override
    public <ILPSearchItem> void backgroundOperationManagerDidFinish(
            AbstractBackgroundOperationManager<ILPSearchItem> manager) {

        if (extSearchManager.getResults().size() == 0) {
            modelSelected(null);
        }

        doRefreshTableView();

        hideProgressBar();

    }

    /**
     * The results list is read on the calling thread and handed to the adapter on the UI thread.
     * Nothing happens before createContentViewer has set listView.
     */
    protected void doRefreshTableView() {
        final List<ILPSearchItem> searchItems = extSearchManager.getResults();
        if (listView != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    courseSearchAdapter.updateSearchItems(searchItems);
                    courseSearchAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Intermediate block updates are ignored; the list changes only when the whole search has
     * finished.
     */
    @Override
    public <T> void backgroundOperationManagerDidUpdate(AbstractBackgroundOperationManager<T> manager) {

    }

    @Override
    protected void hookToEvents() {
        super.hookToEvents();
        // One handler serves all four subscribed topics and tells them apart by the event topic.
        final EventHandler changedHandler = new EventHandler() {
            // handles issue changes, issue reloads and search requests
            @Override
            public void handleEvent(Event event) {
                final ILPIssueDef newIssue = (ILPIssueDef) event.getProperty("issue");
                final String topic = event.getTopic();
                if ("issueChanged".equals(topic)) {
                    // do not react on a changed issue in another course
                    if ((newIssue != null)
                            && (!newIssue.getCourse().getCourseId().equals(courseId) || !newIssue.getCourse().getReference()
                            .equals(courseReference))) {
                        return;
                    }
                    if ((newIssue != null) && !newIssue.equals(currentIssue)) {
                        // The issue swap and the re-run search happen together on the UI thread,
                        // because they touch views. The final selectRecentRow is empty in this
                        // class.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentIssue = newIssue;
                                searchAgain();
                                configureViewForCurrentIssue();
                                refreshData();
                                selectRecentRow();
                            }
                        });
                    }

                } else if ("search".equals(topic)) {
                    final String searchText = (String) event.getProperty("searchText");
                    final String courseId = (String) event.getProperty("courseId");
                    final String courseRef = (String) event.getProperty("courseReference");
                    final Boolean ebook = (Boolean) event.getProperty("ebook");

                    // Only requests for the course of the current issue are handled.
                    if (CourseSearchFragment.this.currentIssue.getCourse().getCourseId().equals(courseId)
                            && CourseSearchFragment.this.currentIssue.getCourse().getReference().equals(courseRef)) {
                        // setText already triggers a search through the text watcher, but with the
                        // old scope; the explicit search after updating searchAllIssues runs with
                        // the requested scope.
                        searchBox.setText(searchText);
                        searchAllIssues = ebook;
                        search(searchText);
                    }
                } else if ("reloadIssue".equals(topic)) {
                    // A reload re-runs the search only when the reloaded issue is the one being
                    // shown.
                    if ((null != newIssue) && CourseSearchFragment.this.currentIssue.equals(newIssue)) {
                        searchAgain();
                    }
                } else if ("loadIssue".equals(topic)) {
                    searchAgain();
                }
            }
        };

        if (eventBroker != null) {
            eventBroker.subscribe("issueChanged", changedHandler);
            eventBroker.subscribe("reloadIssue", changedHandler);
            eventBroker.subscribe("loadIssue", changedHandler);
            eventBroker.subscribe("search", changedHandler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        // The handler is recorded in the base class list even when subscribing failed.
        eventHandlers.add(changedHandler);

    }

    /**
     * A null item returns at once, so the empty-result call in backgroundOperationManagerDidFinish
     * changes nothing.
     */
    protected void modelSelected(ILPSearchItem item) {
        if (item == null) {
            return;
        }
        ILPTopic topic = null;
        ILPExercise exercise = null;
        // Opening a result also switches currentIssue to the issue that owns the topic or
        // exercise.
        if (item.getResultType() == SearchTarget.SearchTargetTopic) {
            currentIssue = item.getTopic().getIssue();
            topic = item.getTopic();
        } else if (item.getResultType() == SearchTarget.SearchTargetExercise) {
            currentIssue = item.getExercise().getIssue();
            exercise = item.getExercise();
        } else {
            logger.warn("No Search Target defined");
        }

        // A failure while storing the issue in the profile or reconfiguring the view is only
        // logged, so navigation still goes ahead.
        try {
            ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(currentIssue);
            configureViewForCurrentIssue();
        } catch (Exception e) {
            logger.warn("Could not select item: " + item, e);
        }

        // Navigation and the "closeRightMenu" post are both skipped when there is no event broker,
        // although only the post uses it.
        if (eventBroker != null) {
            if (topic != null) {
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, item);
            } else if (exercise != null) {
                ILPViewRegistry.instance().getViewMediator()
                        .navigateAndLoadExercises(Arrays.asList(exercise), null, item, null);
            }
            eventBroker.post("closeRightMenu", new HashMap<String, Object>());
        } else {
            logger.warn("Event broker null. Could not post event topicChanged. Maybe a dangling object.");
        }
        positionListSelectedSearchTopic();

    }

    public void positionListSelectedSearchTopic() {
        if ((listView != null) && (getView() != null)) {
            // The offset is taken from the fragment and list heights; for example, a fragment top
            // of 0, a fragment height of 800 and a list height of 600 give 0 - 300 + 400 = 100
            // pixels from the top.
            listView.smoothScrollToPositionFromTop(currentSearchPos,
                    getView().getTop() - listView.getHeight() / 2 + getView().getHeight() / 2);
        }
    }

    /**
     * Posted to the UI thread so search() can be called from event handlers on other threads; bar
     * comes from createToolbar.
     */
    public void showProgressBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(android.view.View.VISIBLE);
            }
        });

    }

    public void hideProgressBar() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(android.view.View.GONE);
            }
        });

    }

    @Override
    protected boolean isShowAllIssues() {
        // The all-issues state comes from the configuration key and defaults to true when the key
        // is missing.
        return ApplicationConfig.instance().getBoolean("ILPView.toc.allIssues.selected", true);
    }

    @Override
    protected void reloadCurrentModel() {

    }

    @Override
    protected void reloadSettingsFilterByFilterState(String searchText) {

    }

    @Override
    protected void selectRecentRow() {

    }
}
