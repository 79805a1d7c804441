/*
 * Runs a dashboard page inside an embedded web view. It intercepts the page's navigation requests,
 * whose URLs carry commands, and handles them on the UI thread after a short delay. The commands
 * navigate to topics, exercises, issues, pages, tags or node ids, start a quiz, or drive a text
 * search. Searches run in the background through a search manager that has this controller as its
 * delegate. When a search finishes, the controller turns the results into a word list and an
 * issue-grouped link list and injects both into regions of the page. The filter state is shared
 * between the UI-thread handlers and that completion callback, and both lock on the controller to
 * guard it. The static helpers decide which widgets a course's dashboard shows.
 */
package ch.miretec.ilp.vc;

import static ch.miretec.ilp.book.search.ILPSearchItem.SearchTarget.SearchTargetExercise;
import static ch.miretec.ilp.book.search.ILPSearchItem.SearchTarget.SearchTargetTopic;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper.UIWebViewNavigationType;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager.BackgroundOperationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPBaseSettingsFilter;
import ch.miretec.ilp.book.search.ILPExtendedSearchManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItem.SearchResultLocation;
import ch.miretec.ilp.book.search.ILPSearchItem.SearchTarget;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.co.ILPViewTypes;
import ch.miretec.ilp.co.ILPViewTypes.DashboardWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements BackgroundOperationManager so the search manager can report back through
 * backgroundOperationManagerDidFinish when a search completes.
 */
public class ILPDashboardViewController implements BackgroundOperationManager {

    /**
     * Value of the "model" URL parameter that makes gotoModel and navigateToModel requests look up
     * a topic by its pk.
     */
    protected static final String DASHBOARD_TOPIC_MARKER = "dashboardTopic";

    /**
     * Value of the "model" URL parameter that makes gotoModel and navigateToModel requests look up
     * an exercise by its pk.
     */
    protected static final String DASHBOARD_EXERCISE_MARKER = "dashboardExercise";

    private static ILogger logger = ILPLogManager.getLogger(ILPDashboardViewController.class);

    /**
     * Holds the dashboard settings filter (search text, selected word, all-issues flag) and the
     * word list built from results; read it through getSearchItemAggregator so it is created
     * before use.
     */
    private ILPSearchItemAggregator searchItemAggregator;

    /**
     * Created and configured on the first getSearchManager call; its results stay available after
     * a search, so later injections reuse them.
     */
    private ILPExtendedSearchManager searchManager;

    /**
     * The inject methods and showDashboard skip their UI write when this is null.
     */
    private UIWebViewSearchWeb webView;

    /**
     * Snapshot of the search text and selected word after the last filter request; the filter
     * handler compares against it to skip repeating an identical search.
     */
    private ILPBaseSettingsFilter lastSearchFilter = new ILPBaseSettingsFilter();

    private String searchText = "";

    public ILPDashboardViewController(UIWebViewSearchWeb webView) {
        this.webView = webView;
    }

    /**
     * Lazily creates one aggregator that is then shared by every handler and by the background
     * callback for the controller's lifetime.
     */
    private ILPSearchItemAggregator getSearchItemAggregator() {
        if (searchItemAggregator == null) {
            this.searchItemAggregator = new ILPSearchItemAggregator();
        }
        return searchItemAggregator;
    }

    private ILPExtendedSearchManager getSearchManager() {
        if (searchManager == null) {
            initSearchManager();
        }
        return searchManager;
    }

    /**
     * Sets results to be sorted by the "ZORDER" key, takes the result cap, block size and sentence
     * length from ILPViewTypes, searches topics and exercises, and registers this controller as
     * delegate, so backgroundOperationManagerDidFinish runs when a search completes.
     */
    private void initSearchManager() {
        searchManager = new ILPExtendedSearchManager();
        searchManager.setSortKey("ZORDER");
        searchManager.setNumCharsForMatchingSentence(ILPViewTypes.SEARCH_NUM_CHARS_FOR_MATCHING_SENTENCE);
        searchManager.setMaxResults(ILPViewTypes.SEARCH_MAX_RESULTS);
        searchManager.setUpdateBlockSize(ILPViewTypes.SEARCH_UPDATE_BLOCK_SIZE);
        searchManager.setBreakMatchingSentenceAtStartOfSentence(true);
        searchManager.setDelegate(this);
        searchManager.setSearchItemAggregator(searchItemAggregator);
        List<SearchTarget> searchTargets = new ArrayList<SearchTarget>();
        searchTargets.add(SearchTargetTopic);
        searchTargets.add(SearchTargetExercise);
        searchManager.setSearchTargetList(searchTargets);
    }

    public boolean webView_shouldStartLoadWithRequest_navigationType_currentIssue(UIWebView webView, final NSURLRequest request,
            final UIWebViewNavigationType navigationType, ILPIssueDef currentIssue) {

        final String url = request.getUrl().toExternalForm();
        final String prunedUrl = ILPBaseTypes.pruneURLString(url);
        // about:blank is tested on the raw URL; every other prefix is tested on the pruned form.
        if (url.startsWith("about:blank")) {
            return false;
        } else if (prunedUrl.startsWith("http://undefined")) {
            return false;
        } else if (prunedUrl.startsWith("http://dashboard")) {
            // The command is handled later on the UI thread after a delay of 200, while this
            // method returns false at once; the handler's return value therefore never affects
            // loading.
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {

                @Override
                public void run() {
                    String command = StringHelper.extractCommandFromUrl_after(prunedUrl, "http://dashboard/");
                    // The page's load notice has its own empty branch, so it does nothing and is
                    // not logged as an unhandled URL.
                    if (command.equals("loaded")) {
                    } else if (command.equals("search")) {
                        handleRequestSearch(prunedUrl);
                    } else if (command.equals("gotoTopic")) {
                        handleRequestGotoTopic(prunedUrl);
                    } else if (command.equals("gotoModel")) {
                        handleRequestGotoModel(prunedUrl);
                    } else if (command.equals("gotoNode")) {
                        handleRequestGotoNode();
                    } else if (command.equals("gotoPage")) {
                        handleRequestGotoPage();
                    } else if (command.equals("gotoTag")) {
                        handleRequestGotoTag();
                    } else if (command.equals("gotoLastTopic")) {
                        handleRequestGotoLastTopic(prunedUrl);
                    } else if (command.equals("gotoIssue")) {
                        handleRequestGotoIssue(prunedUrl);
                    } else if (command.equals("gotoExerciseGroup")) {
                        handleRequestGotoExerciseGroup(prunedUrl);
                    } else if (command.equals("startQuiz")) {
                        handleRequestStartQuiz(prunedUrl);
                    } else if (command.equals("acknowledgedExplanation")
                            && StringHelper.extractStringFrom_after_until(prunedUrl, "/acknowledgedExplanation/", "?").equals("dashboard")) {
                        ILPSettingsHelper.instance().setAcknowledgedExplanationForDashboard(true);
                    } else if (command.equals("back")) {
                        showDashboard();
                    } else if (command.equals("filter")) {
                        // Locks the same monitor as backgroundOperationManagerDidFinish, so the
                        // filter cannot change while finished results are being turned into words.
                        synchronized (ILPDashboardViewController.this) {
                            ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrl);
                            updateDashboardSettingsFilter(params);
                            // Example: two filter requests with the same searchText leave the
                            // filter equal to the snapshot on the second, so it returns before
                            // starting another search.
                            if (getSearchItemAggregator().getDashboardSettingsFilter().equals(lastSearchFilter)) {
                                return;
                            }
                            if (getSearchItemAggregator().getDashboardSettingsFilter().hasFilterText()) {
                                doBackgroundSearch();
                            } else {
                                // With no search text there is no search: the page's word list
                                // items are cleared and the selected word is dropped.
                                emptyWordList();
                                getSearchItemAggregator().getDashboardSettingsFilter().setSelectedWord(null);
                            }
                            // Recorded after either branch, so the next identical request is
                            // skipped.
                            updateLastSearchFilter();
                        }
                    } else if (command.equals("match")) {
                        synchronized (ILPDashboardViewController.this) {
                            String matchKey = "value=";
                            // Everything after "value=" in the pruned URL becomes both the
                            // selected word and the search text; when the search finishes, the
                            // callback sees the selected word and also rebuilds the link list for
                            // it.
                            String word = StringHelper.extractPostfixAfter(prunedUrl, matchKey);
                            getSearchItemAggregator().getDashboardSettingsFilter().setSelectedWord(word);
                            getSearchItemAggregator().getDashboardSettingsFilter().setSearchText(word);
                            doBackgroundSearch();
                        }
                    } else if (command.startsWith("navigateToModel")) {
                        // Parameters are read from the whole pruned URL and handled exactly like a
                        // top-level navigateToModel URL.
                        ExtendedHashMap<String,String> params = StringHelper.extractURLParametersFromURL(prunedUrl);
                        handleRequestNavigateToModel(params);
                    } else {
                        // Logs the raw URL rather than the pruned one.
                        logger.error("DashboardHandler did not handle url: " + url + ". Check implementation.");
                    }
                }
            }, 200);
            return false;
        } else if (prunedUrl.startsWith("http://navigateToModel")) {
            // Handled the same way as the dashboard navigateToModel command: deferred to the UI
            // thread, and the load is refused.
            ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                
                @Override
                public void run() {
                    ExtendedHashMap<String,String> params = StringHelper.extractURLParametersFromURL(prunedUrl);
                    handleRequestNavigateToModel(params);                    
                }
            }, 200);
            return false;
        }

        return true;
    }
    
    /**
     * Opens a search hit. It posts "loadTopicWithSearchItem" or "loadExerciseWithSearchItem" with
     * a map keyed "topic" or "exercise" plus "searchItem". The search item carries the matching
     * word, a fixed match count of 20 and a location of topic text or exercise text.
     */
    private void handleRequestNavigateToModel(ExtendedHashMap<String,String> params) {
        String pk = params.get("pk");
        String modelType = params.get("model");
        String matchingWord = params.get("matchingWord");
        
        ILPSearchItem searchItem = new ILPSearchItem();
        searchItem.setMatchingWord(matchingWord);
        searchItem.setNumberOfMatches(20);
        if (DASHBOARD_TOPIC_MARKER.equals(modelType)) {
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric pk; this
            // branch has no handler, while the exercise branch logs any exception.
            ILPTopic topic = ILPCourseManager.instance().fetchTopicWithPk(Integer.valueOf(pk));
            SearchResultLocation location = ILPSearchItem.SearchResultLocation.SearchResultLocationTopicText;
            searchItem.setResultLocation(location);
            Map<String,Object> params2 = new HashMap<String,Object>();
            params2.put("topic", topic);
            params2.put("searchItem", searchItem);
            ILPViewRegistry.instance().getViewMediator().postEvent("loadTopicWithSearchItem", params2);
        } else if (DASHBOARD_EXERCISE_MARKER.equals(modelType)) {
            try {
                ILPExercise exercise = ILPCourseManager.instance().fetchExerciseWithPk(Integer.valueOf(pk));

                SearchResultLocation location = ILPSearchItem.SearchResultLocation.SearchResultLocationExerciseText;
                searchItem.setResultLocation(location);
                Map<String,Object> params2 = new HashMap<String,Object>();
                params2.put("exercise", exercise);
                params2.put("searchItem", searchItem);
                ILPViewRegistry.instance().getViewMediator().postEvent("loadExerciseWithSearchItem", params2);
            } catch (Exception e) {
                logger.error("Could not fetch and load exercise",e);
            }
        } else {
            logger.error("Could not handle request navigateToModel. unknown modeltype: " + modelType);
        }
        
    }

    /**
     * Re-filters the existing results by one word without a new search: it sets the word, rebuilds
     * the aggregator's results by pk and injects the link list.
     */
    private void executeSearchByWord(String word) {
        getSearchItemAggregator().getDashboardSettingsFilter().setSelectedWord(word);
        getSearchItemAggregator().buildSearchResultsByPk();
        injectSearchResults();
    }

    /**
     * Replaces the whole page with the dashboard for the current issue, using the fixed tab widget
     * list rather than the course's widget configuration.
     */
    public void showDashboard() {
        ILPIssueDef issue = currentIssue();
        String html = new ILPDashboardHTMLBuilder(null, issue).getDashboard(getDashboardWidgetsForTabView(), false);
        if (webView != null) {
            webView.setText(html);
        }
    }

    /**
     * Clears the selected word and forces showAllIssues to false, so a search started from a
     * filter request always covers only the current issue. The text is trimmed, and empty text
     * also resets the aggregator's word list.
     */
    private void updateDashboardSettingsFilter(ExtendedHashMap<String, String> params) {
        getSearchItemAggregator().getDashboardSettingsFilter().setSelectedWord(null);
        boolean showAllIssues = false;
        getSearchItemAggregator().getDashboardSettingsFilter().setShowAllIssues(showAllIssues);
        String searchText = params.get("searchText").trim();
        getSearchItemAggregator().getDashboardSettingsFilter().setSearchText(searchText);
        if (StringUtils.isEmpty(searchText)) {
            getSearchItemAggregator().resetWordList();
        }
    }

    /**
     * Starts an asynchronous search and returns; its results are read in
     * backgroundOperationManagerDidFinish. The search covers the whole course when showAllIssues
     * is set and the current issue otherwise, and the aggregator is attached through the getter
     * after the search call.
     */
    private void doBackgroundSearch() {
        if (getSearchItemAggregator().getDashboardSettingsFilter().isShowAllIssues()) {
            ILPCourseDef course = ILPBookRegistry.instance().getCurrentCourse();
            getSearchManager().searchWithText_course(getSearchItemAggregator().getDashboardSettingsFilter().getSearchText(), course);
            getSearchManager().setSearchItemAggregator(getSearchItemAggregator());
        } else {
            ILPIssueDef issue = ILPBookRegistry.instance().getCurrentIssue();
            getSearchManager().searchWithText_issue(getSearchItemAggregator().getDashboardSettingsFilter().getSearchText(), issue);
            getSearchManager().setSearchItemAggregator(getSearchItemAggregator());
        }
    }

    /**
     * Does nothing without an "issue" parameter. An unknown issue pk is logged and ignored.
     * Otherwise the group is resolved by name and the nearest issue holding exercises of that
     * group is opened.
     */
    private void handleRequestGotoExerciseGroup(String prunedUrl) {
        ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrl);
        String strExerciseGroup = params.get("exerciseGroup", "");
        String strIssue = params.get("issue", "");
        if (!StringHelper.isEmpty(strIssue)) {
            ILPExercise.ExerciseGroup group = ILPExercise.ExerciseGroup.get(strExerciseGroup);
            ILPIssueDef issue;
            try {
                issue = ILPCourseManager.instance().fetchIssueWithPk(StringHelper.parseInt(strIssue));
            } catch (PersistenceException e) {
                logger.warn("No issue found for goto issue with pk " + strIssue);
                return;
            }
            ILPIssueDef optimalIssue = findOptimalIssueWithExerciseGroup(issue, group);
            ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercisesOfGroup(optimalIssue, group);
        }
    }

    /**
     * Scans the course's issues from the base issue to the end and then wraps from the first issue
     * up to just before the base, returning the first issue with at least one exercise of the
     * group. Example: issues [A,B,C,D] with base C are checked in the order C, D, A, B. It returns
     * null when no issue matches, when the base is null or when a PersistenceException is caught.
     */
    private ILPIssueDef findOptimalIssueWithExerciseGroup(ILPIssueDef baseIssue, ExerciseGroup group) {
        if (baseIssue == null) {
            logger.error("No base issue received to find optimal issue with exercise group");
            return null;
        }
        try {
            List<ILPIssueDef> issues = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(baseIssue.getCourse().getCourseId(),
                    baseIssue.getCourse().getReference());
            // The base issue's position, found with indexOf, anchors both passes, so the base
            // issue is expected to be in the fetched list.
            int idx = issues.indexOf(baseIssue);
            int current = idx;
            for (; current < issues.size(); current++) {
                ILPIssueDef issue = issues.get(current);
                long exerciseCount = ILPCourseManager.instance().countExercisesOfIssue_exerciseGroup(issue, group);
                if (exerciseCount > 0) {
                    return issue;
                }
            }
            for (int idxLower = 0; idxLower < idx; idxLower++) {
                ILPIssueDef issue = issues.get(idxLower);
                long exerciseCount = ILPCourseManager.instance().countExercisesOfIssue_exerciseGroup(issue, group);
                if (exerciseCount > 0) {
                    return issue;
                }
            }
        } catch (PersistenceException e) {
            logger.error("Could not find optimal issue with exercise group", e);
        }
        return null;
    }

    /**
     * An empty or missing "topic" parameter leaves the view unchanged.
     */
    private void handleRequestGotoTopic(String prunedUrl) {
        ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrl);
        String strTopic = params.get("topic", "");
        if (!StringHelper.isEmpty(strTopic)) {
            ILPTopic topic = ILPCourseManager.instance().fetchTopicWithPk(StringHelper.parseInt(strTopic));
            ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null);
        }
    }

    /**
     * Resolves the model the same way as handleRequestNavigateToModel but navigates directly,
     * without a search item; only the exercise branch catches exceptions.
     */
    private void handleRequestGotoModel(String prunedUrl) {
        ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrl);
        String pk = params.get("pk");
        String modelType = params.get("model");
        if (DASHBOARD_TOPIC_MARKER.equals(modelType)) {
            ILPTopic topic = ILPCourseManager.instance().fetchTopicWithPk(Integer.valueOf(pk));
            ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null);
        } else if (DASHBOARD_EXERCISE_MARKER.equals(modelType)) {
            try {
                ILPExercise exercise = ILPCourseManager.instance().fetchExerciseWithPk(Integer.valueOf(pk));
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercise(exercise, null);
            } catch (Exception e) {
                logger.error("Could not fetch and load exercise",e);
            }

        } else {
            logger.error("Could not handle request gotoModel. unknown modeltype: " + modelType);
        }
    }

    /**
     * Opens an asynchronous text prompt. A null answer means the prompt was cancelled and nothing
     * happens. currentIssue() is read when the answer arrives, so an issue changed while the
     * dialog was open is the one used.
     */
    private void handleRequestGotoNode() {
        try {
            ViewHelper.InputResultCallback callback = new ViewHelper.InputResultCallback() {

                @Override
                public void handleResult(String userInput) {
                    if (userInput != null) {
                        processGotoNodeEntry(userInput, currentIssue());
                    }
                }
            };
            ILPBaseRegistry.instance().getViewHelper().askTextCodeAsync("label.toolitem.goto.node", "",
                    "label.toolitem.node", callback);
        } catch (Exception e) {
            logger.error("Could not create askTextCodeAsync Dialog for askGotoNode", e);
        }
    }

    /**
     * Builds the node id from the course's mandant id, the issue's author id and the typed text.
     * Topics are tried before exercises, each first within the current course and then anywhere.
     * The issue is switched before the load event is sent. Example: a node that exists only as an
     * exercise in another course misses both topic lookups and the course exercise lookup, is
     * found by fetchAnyExerciseWithNodeId, and produces loadExerciseNodeId.
     */
    private void processGotoNodeEntry(String userInput, ILPIssueDef currentIssue) {
        try {
            String nodeId = ILPBookHelper.formatNodeId(currentIssue.getCourse().getMandantId(), currentIssue.detectAuthorId(), userInput);
            ILPTopic topic = ILPCourseManager.instance().fetchTopicWithNodeId(
                    nodeId,
                    currentIssue.getCourse());
            if (topic == null) {
                topic = ILPCourseManager.instance().fetchAnyTopicWithNodeId(nodeId);
            }
            if (topic != null) {
                ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(topic.getIssue(), currentIssue);
                Map<String,Object> params = new HashMap<>();
                params.put("topic", topic);
                ILPViewRegistry.instance().getViewMediator().sendEvent("loadTopicNodeId", params);
            } else {
                ILPExercise exercise = ILPCourseManager.instance().fetchExerciseWithNodeId(nodeId, currentIssue.getCourse());
                if (exercise == null) {
                    exercise = ILPCourseManager.instance().fetchAnyExerciseWithNodeId(nodeId);
                }
                if (exercise != null) {
                    ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(exercise.getIssue(), currentIssue);
                    Map<String,Object> params = new HashMap<>();
                    params.put("exercise", exercise);
                    ILPViewRegistry.instance().getViewMediator().sendEvent("loadExerciseNodeId", params);                    
                } else {
                    ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.node.found");
                }
            }
        } catch (Exception e) {
            logger.error("Could not ask and navigate to topic/exercise with nodeId", e);
        }
    }

    /**
     * Same prompt-and-callback pattern as the node prompt, reading the current issue when the
     * answer arrives; the prompt has no field label.
     */
    public void handleRequestGotoPage() {
        try {
            ViewHelper.InputResultCallback callback = new ViewHelper.InputResultCallback() {

                @Override
                public void handleResult(String userInput) {
                    if (userInput != null) {
                        processGotoPage(userInput, currentIssue());
                    }
                }
            };
            ILPBaseRegistry.instance().getViewHelper()
                    .askTextCodeAsync("label.toolitem.goto.pageNumber", "", "", callback);
        } catch (Exception e) {
            logger.error("Could not create askTextCodeAsync Dialog for askGotoPage", e);
        }
    }

    /**
     * The page number is passed on as typed text and resolved within the given issue only. A hit
     * switches to the topic's issue before loading it; a miss shows a notice and any exception is
     * logged.
     */
    private void processGotoPage(String pageNumber, ILPIssueDef issue) {
        try {
            ILPTopic topic = ILPCourseManager.instance().detectReferencedTopicFromIssue_pageNumber(issue, pageNumber);
            if (topic != null) {
                ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(topic.getIssue(), issue);
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null, 0, null, null);
            } else {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.topic.found");
            }
        } catch (Exception e) {
            logger.error("Could not process goto pageNumber: " + pageNumber, e);
        }
    }

    /**
     * Same prompt-and-callback pattern, here for a tag.
     */
    public void handleRequestGotoTag() {
        try {
            ViewHelper.InputResultCallback callback = new ViewHelper.InputResultCallback() {

                @Override
                public void handleResult(String userInput) {
                    if (userInput != null) {
                        processGotoTag(userInput, currentIssue());
                    }
                }
            };
            ILPBaseRegistry.instance().getViewHelper()
                    .askTextCodeAsync("label.toolitem.goto.tag", "", "label.toolitem.tag", callback);
        } catch (Exception e) {
            logger.error("Could not create askTextCodeAsync Dialog for askGotoPage", e);
        }
    }

    /**
     * Looks for a topic carrying the tag in the current issue first, then across its whole course.
     */
    private void processGotoTag(String tag, ILPIssueDef currentIssue) {
        try {
            ILPTopic topic = ILPCourseManager.instance().fetchTopicMatchingAnyTag_issue(tag, currentIssue);
            if (topic == null) {
                topic = ILPCourseManager.instance().fetchTopicMatchingAnyTag_course(tag, currentIssue.getCourse());
            }
            if (topic != null) {
                ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(topic.getIssue(), currentIssue);
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null, 0, null, null);
            } else {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.topic.found");
            }
        } catch (Exception e) {
            logger.error("Could not process goto tag: " + tag, e);
        }
    }

    /**
     * Opens the topic saved in the current profile for the course taken from the settings; without
     * such a course nothing happens.
     */
    private void handleRequestGotoLastTopic(String prunedUrl) {
        ILPCourseDef currentCourse = ILPProfileManager.instance().getCurrentProfile().currentCourseFromSettings();
        if (currentCourse != null) {
            ILPTopic topic = ILPProfileManager.instance().getCurrentProfile()
                    .currentTopicForCourseId_courseReference(currentCourse.getCourseId(), currentCourse.getReference(), false);
            ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null);
        }
    }

    /**
     * Switches the view to the issue with the given pk; an empty parameter or an unknown pk leaves
     * the view unchanged, and an unknown pk is logged.
     */
    private void handleRequestGotoIssue(String prunedUrl) {
        ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrl);
        String strIssue = params.get("issue", "");
        if (!StringHelper.isEmpty(strIssue)) {
            ILPIssueDef issue;
            try {
                issue = ILPCourseManager.instance().fetchIssueWithPk(StringHelper.parseInt(strIssue));
            } catch (PersistenceException e) {
                logger.warn("No issue found for goto issue with pk " + strIssue);
                return;
            }
            ILPViewRegistry.instance().getViewMediator().changeIssue(issue);
        }
    }

    /**
     * Replaces the page with the search page, then injects the link list from the search manager's
     * current results, which come from whatever search ran last.
     */
    private void handleRequestSearch(String url) {
        ILPIssueDef issue = currentIssue();
        String html = new ILPDashboardHTMLBuilder(null, issue).search();
        this.webView.setText(html);
        injectSearchResults();
    }

    /**
     * Groups results by issue in first-seen order, which LinkedHashMap keeps. Example: results T1
     * (issue A), E1 (issue B), T2 (issue A) give {A:[T1,T2], B:[E1]}, with A listed first.
     */
    private void injectSearchResults() {
        try {
            List<ILPSearchItem> results = getSearchManager().getResults();
            // group search items by issue
            LinkedHashMap<ILPIssueDef, LinkedList<ILPSearchItem>> issueToSearchItemListMap = new LinkedHashMap<>();
            for (ILPSearchItem searchItem : results) {
                if (searchItem == null) {
                    continue;
                }
                try {
                    ILPIssueDef issue = null;
                    // Only topic and exercise results are grouped; other result types, null items
                    // and items without an issue are skipped.
                    if (searchItem.getResultType() == SearchTargetTopic) {
                        issue = searchItem.getTopic().getIssue();
                    } else if (searchItem.getResultType() == SearchTargetExercise) {
                        issue = searchItem.getExercise().getIssue();
                    } else {
                        continue;
                    }
                    if (issue == null) {
                        logger.warn("SeachItem ignored, no issue found. searchItem: " + searchItem);
                        continue;
                    } else if (issueToSearchItemListMap.containsKey(issue)) {
                        LinkedList<ILPSearchItem> llist = issueToSearchItemListMap.get(issue);
                        if (llist != null) {
                            llist.add(searchItem);
                            issueToSearchItemListMap.put(issue, llist);                            
                        }
                    } else {
                        LinkedList<ILPSearchItem> searchItems = new LinkedList<>();
                        searchItems.add(searchItem);
                        issueToSearchItemListMap.put(issue, searchItems);
                    }
                } catch (Exception e) {
                    logger.error("Could not order searchItem: " + searchItem, e);
                }
            }
            // The HTML is built on the calling thread; only the injection into the ".pjsLinkList"
            // element is posted to the UI thread, using a local copy of the web view field.
            String html = new ILPDashboardHTMLBuilder(null, currentIssue()).getLinkList(issueToSearchItemListMap);
            final UIWebViewSearchWeb webView = this.webView;
            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {

                @Override
                public void run() {
                    if (webView != null) {
                        webView.injectHtmlReplace(html, ".pjsLinkList");
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Could not inject result list", e);
        }
    }

    /**
     * Builds the match list from the aggregator's words together with the selected word, and
     * injects it into ".pjsMatchList" on the UI thread after a delay of 200.
     */
    private void injectWordList() {
        String html = new ILPDashboardHTMLBuilder(null, currentIssue()).getMatchList(getSearchItemAggregator().searchWords(),
                getSearchItemAggregator().getDashboardSettingsFilter().getSelectedWord());
        final UIWebViewSearchWeb webView = this.webView;
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                if (webView != null) {
                    webView.injectHtmlReplace(html, ".pjsMatchList");
                }
            }
        };
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(runner, 200);
    }

    /**
     * Clears the ".pjsMatchListItem" elements right away on the UI thread, with no delay, unlike
     * the word list injection.
     */
    private void emptyWordList() {
        final UIWebViewSearchWeb webView = this.webView;
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {

            @Override
            public void run() {
                if (webView != null) {
                    webView.injectHtmlReplace("", ".pjsMatchListItem");
                }
            }
        });
    }

    /**
     * Routes a query by the issue's toolbar properties, both false by default. A numeric query
     * with toolbarGotoPage opens that page. A numeric query with toolbarGotoTag, and without the
     * page property, opens a tagged topic. Anything else opens the full search view for the
     * issue's course.
     */
    private void executeSearch(String searchString, ILPIssueDef issue, boolean searchAllIssues) {
        boolean allowGotoPage = issue.propertyBooleanWithName_defaultValue("toolbarGotoPage", false);
        boolean allowGotoTag = issue.propertyBooleanWithName_defaultValue("toolbarGotoTag", false);
        // Both branches require a numeric string, so when both properties are set the page branch
        // wins; example: "42" with both enabled opens page 42.
        if (allowGotoPage && StringHelper.isNumericString(searchString)) {
            ILPViewRegistry.instance().getViewMediator().navigateToTopicOnPageNumber(issue, searchString);
        } else if (allowGotoTag && StringHelper.isNumericString(searchString)) {
            try {
                ILPTopic topic = ILPCourseManager.instance().fetchTopicMatchingAnyTag_issue(searchString, issue);
                if (topic == null) {
                    topic = ILPCourseManager.instance().fetchTopicMatchingAnyTag_course(searchString, issue.getCourse());
                }
                if (topic != null) {
                    ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(topic.getIssue(), issue);
                    // Example: query "42" gives the anchor "topicTag-42", which is passed when
                    // loading the topic.
                    StringBuffer tag = new StringBuffer("topicTag-");
                    tag.append(searchString);
                    ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, tag.toString(), 0, null, null);
                } else {
                    ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.topic.found");
                }
            } catch (Exception e) {
                logger.error("Could not navigate to tag with value " + searchString, e);
            }
        } else {
            ILPViewRegistry.instance().getViewMediator()
                    .searchWithSearchView_courseId_courseReference(searchString, true, issue.getCourse().getCourseId(), issue.getCourse().getReference());
        }
    }

    /**
     * Starts a quiz over one exercise group for a set of issues taken from the URL, provided the
     * issues' course is not already quizzing.
     */
    private void handleRequestStartQuiz(String prunedUrl) {
        ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrl);
        String strIssues = params.get("issues", "");
        String strIssueIds = params.get("issueIds", "");
        String strExerciseGroup = params.get("exerciseGroup", "");
        // A missing or non-numeric exerciseGroup becomes -1 before ExerciseGroup.get resolves it.
        int exerciseGroupValue = ConverterUtil.convertToInteger_defaultValue(strExerciseGroup, Integer.valueOf(-1)).intValue();
        ExerciseGroup exerciseGroup = ExerciseGroup.get(exerciseGroupValue);

        List<ILPIssueDef> issues = new ArrayList<>();
        // The "issues" pk list takes precedence over "issueIds". The ids are split on commas and
        // resolved within the current profile's course, and a failed fetch is logged and leaves
        // the list empty.
        if (StringUtils.isNotEmpty(strIssues)) {
            issues = ILPCourseManager.instance().issuesFromPKList(strIssues);
        } else if (StringUtils.isNotEmpty(strIssueIds)) {
            ILPCourseDef course = ILPProfileManager.instance().getCurrentProfile().getCurrentCourse();
            if (course != null) {
                try {
                    issues = ILPCourseManager.instance().fetchIssuesWithIds_courseId_courseReference(Arrays.asList(strIssueIds.split(",")),
                            course.getCourseId(),
                            course.getReference());
                } catch (Exception e) {
                    logger.error("Could not fetch issues with ids: " + strIssueIds, e);
                }
            }
        }
        if (issues.isEmpty()) {
            logger.warn("Could not start quiz, no issues found for given pks: " + strIssues);
            return;
        }

        // The first issue's course identifies the quiz; when that course is already quizzing, a
        // notice is shown and no second quiz opens.
        ILPCourseDef course = issues.get(0).getCourse();
        if (ILPViewRegistry.instance().isCourseQuizzing(course)) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("quiz.label.alreadyRunning");
            return;
        }

        List<ExerciseGroup> groupList = new ArrayList<>();
        groupList.add(exerciseGroup);
        // Collects exercise pks for the single requested group across all the chosen issues.
        List<Integer> exercisePks = ILPQuizHelper.getExercisePksForIssues_exerciseGroup(issues, groupList);
        if (issues.size() > 0) {
            float fontsize = ILPSettingsHelper.instance().adjustedFontSize(issues.get(0));
            ILPSettingsHelper.instance().setQuizFontSize(fontsize);
        }
        // The course is registered as quizzing before the view opens, so a repeated startQuiz for
        // it hits the notice above.
        ILPViewRegistry.instance().addQuizzingCourse(course);
        ILPViewRegistry.instance().getViewMediator().openQuizView(exercisePks, course);
    }

    /**
     * True only when the course has a dashboard and its widget list is non-empty and holds no
     * DASHBOARD_WIDGET_EMPTY marker.
     */
    public static boolean shallShowDashboardForCourse(ILPCourseDef course) {
        if (ILPBookHelper.hasCourseDashboard(course)) {
            List<DashboardWidget> widgetList = getDashboardWidgetListForCourse(course);
            return widgetList.size() > 0 && !widgetList.contains(DashboardWidget.DASHBOARD_WIDGET_EMPTY);
        }
        return false;
    }

    /**
     * The user's saved widget setting for the course overrides the course's "dashboardWidgets"
     * property. The TOC widget needs tocShowContent (default true), and the exercise-group and
     * quiz widgets need tocShowExercises (default false). Example: a list naming the TOC, quiz and
     * search widgets, with both properties at their defaults, keeps TOC and search and drops quiz.
     */
    public static List<DashboardWidget> getDashboardWidgetListForCourse(ILPCourseDef course) {
        String strWidgets = "";
        String strUserWidgets = ILPSettingsHelper.instance().getDashboardWidgetsForCourse(course);
        if (!StringHelper.isEmpty(strUserWidgets)) {
            strWidgets = strUserWidgets;
        } else {
            strWidgets = course.propertyStringWithName_defaultValue("dashboardWidgets", "");
        }
        boolean showContent = course.propertyBooleanWithName_defaultValue("tocShowContent", true);
        boolean showExercises = course.propertyBooleanWithName_defaultValue("tocShowExercises", false);
        List<DashboardWidget> widgets = new ArrayList<>();
        // Names are split on commas without trimming, so a name with surrounding spaces fails the
        // equality tests and falls through to the last branch.
        String[] widgetIds = strWidgets.split(",");
        for (String widgetName : widgetIds) {
            if (DashboardWidget.DASHBOARD_WIDGET_TOC.getName().equals(widgetName)) {
                if (showContent) {
                    widgets.add(DashboardWidget.get(widgetName));
                }
            } else if (DashboardWidget.DASHBOARD_WIDGET_EXERCISE_GROUPS.getName().equals(widgetName)
                    || DashboardWidget.DASHBOARD_WIDGET_QUIZ.getName().equals(widgetName)) {
                if (showExercises) {
                    widgets.add(DashboardWidget.get(widgetName));
                }
            }
            else {
                // Every other name is passed to DashboardWidget.get as it stands, without any
                // gate.
                widgets.add(DashboardWidget.get(widgetName));
            }
        }
        // outside the simple UI, the search widget can be switched off in the application config
        if (!SystemHelper.isUseSimpleUI()) {
            if (!ApplicationConfig.instance().getBoolean("ILPView.toc.show.search", true)) {
                // List.remove(Object) drops only the first occurrence of the search widget.
                widgets.remove(DashboardWidget.DASHBOARD_WIDGET_SEARCH);
            }
        }
        return widgets;
    }

    /**
     * Fixed widget order for the tab view: goto, search, bookmarks; showDashboard uses it for
     * every course.
     */
    public static List<DashboardWidget> getDashboardWidgetsForTabView() {
        List<DashboardWidget> widgetList = new ArrayList<DashboardWidget>();
        widgetList.add(DashboardWidget.DASHBOARD_WIDGET_GOTO);
        widgetList.add(DashboardWidget.DASHBOARD_WIDGET_SEARCH);
        widgetList.add(DashboardWidget.DASHBOARD_WIDGET_BOOKMARKS);
        return widgetList;
    }

    /**
     * Read fresh from the book registry on each call, so callbacks see the issue current at the
     * time they run.
     */
    private ILPIssueDef currentIssue() {
        return ILPBookRegistry.instance().getCurrentIssue();
    }

    /**
     * Copies only the search text and selected word into the snapshot; its other fields keep their
     * earlier values during the equality check.
     */
    private void updateLastSearchFilter() {
        lastSearchFilter.setSearchText(getSearchItemAggregator().getDashboardSettingsFilter().getSearchText());
        lastSearchFilter.setSelectedWord(getSearchItemAggregator().getDashboardSettingsFilter().getSelectedWord());
    }

    /**
     * Called by the search manager when a search completes, under the same lock as the filter and
     * match handlers. It builds the words from the results and injects the match list, and when a
     * word is selected it also re-filters and injects the link list. Example: after a match
     * request for word w, both the search text and the selected word are w, so the links shown are
     * filtered by w.
     */
    @Override
    public <T> void backgroundOperationManagerDidFinish(AbstractBackgroundOperationManager<T> manager) {
        synchronized (this) {
            getSearchItemAggregator().buildSearchWords(getSearchManager().getResults());
            injectWordList();
            String selectedWord = getSearchItemAggregator().getDashboardSettingsFilter().getSelectedWord();
            if (StringUtils.isNotEmpty(selectedWord)) {
                executeSearchByWord(selectedWord);
            }
        }
    }

    /**
     * Intermediate block updates are ignored; the page changes only when the search finishes.
     */
    @Override
    public <T> void backgroundOperationManagerDidUpdate(AbstractBackgroundOperationManager<T> manager) {
    }

}
