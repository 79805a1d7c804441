package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPExtendedSearchManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.book.search.ILPTopicSettingsFilter;
import ch.miretec.ilp.book.search.ILPTopicSettingsFilter.ShowTopicProcessed;
import ch.miretec.ilp.book.search.ILPTopicSettingsFilter.ShowUserTopicShared;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.co.ILPViewTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ILPTopicSettingsViewController extends ILPAbstractSettingsViewController {

    private static ILogger logger = ILPLogManager.getLogger(ILPTopicSettingsViewController.class);

    /**
     * Snapshot of the filter as last applied. It is compared with the live filter on each filter
     * command and refreshed setting by setting in updateLastSearchFilter, so it stays a separate
     * object from the live filter that requests overwrite.
     */
    private ILPTopicSettingsFilter lastSearchFilter = new ILPTopicSettingsFilter();

    public ILPTopicSettingsViewController(ILPAbstractDetailViewController.BrowserViewControllerDelegate settingsDelegate) {
        super(settingsDelegate);
        // Sets up the search manager once the base class is constructed, registering this
        // controller as delegate and the current aggregator.
        initSearchManager();
    }

    @Override
    protected void initSearchManager() {
        this.searchManager = new ILPExtendedSearchManager();
        // settings
        this.searchManager.setSortKey("ZORDER");
        this.searchManager.setNumCharsForMatchingSentence(ILPViewTypes.SEARCH_NUM_CHARS_FOR_MATCHING_SENTENCE);
        this.searchManager.setMaxResults(ILPViewTypes.SEARCH_MAX_RESULTS);
        this.searchManager.setUpdateBlockSize(ILPViewTypes.SEARCH_UPDATE_BLOCK_SIZE);
        this.searchManager.setBreakMatchingSentenceAtStartOfSentence(true);
        // Delegate and aggregator set here are set again on every doBackgroundSearch call, which
        // passes its own delegate.
        this.searchManager.setDelegate(this);
        this.searchManager.setSearchItemAggregator(searchItemAggreagator);
        // Searches run against topics only.
        this.searchManager.addSearchTarget(ILPSearchItem.SearchTarget.SearchTargetTopic);
    }

    /**
     * Starts a search with the filter's current text, then renders the filter page. The page uses
     * the aggregator, this controller's pageNavigation field and the given issue, and replaces the
     * whole web view content.
     */
    public void showTopicSettings(PageNavigation pageNavigation, ILPIssueDef issue) {
        this.currentIssue = issue;
        doBackgroundSearch(this, searchItemAggreagator.getTopicSettingsFilter().getSearchText());
        // The cast holds because instantiateHtmlBuilder creates an ILPTopicSettingsHTMLBuilder;
        // any other builder type would throw ClassCastException here.
        String html = ((ILPTopicSettingsHTMLBuilder) this.htmlBuilder).getTopicSettingsFilter(this.searchItemAggreagator, this.pageNavigation, this.currentIssue);
        this.webView.setText(html);
    }

    // javascript to java
    public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebViewSearchWeb theWebView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {
        // Returns false for each board command it handles, so the web view does not navigate. Any
        // other URL returns true and loads normally.
        String url = request.getUrl().toExternalForm();
        // A request whose URL equals the previous one is dropped, so the same command fired twice
        // in a row is handled once; lastURL must be non-null for this comparison.
        if (lastURL.equals(request.getUrl().toString())) {
            return false;
        } else {
            lastURL = request.getUrl().toString();
        }
        url = pruneURLString(url);
        if (url.startsWith("http://board/")) {
            String command = StringHelper.extractCommandFromUrl_after(url, "http://board/");
            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(url);
            if (command.equals("loaded")) {
                // Runs when the page reports it has loaded, so the word list, classification list
                // and master table of contents are filled into a page that exists.
                injectWordList();
                createClassificationlist();
                enableMasterToc();
                return false;
            } else if (command.equals("filter")) {
                // The request parameters are written into the live filter before it is compared
                // with the snapshot.
                updateTopicSettingsFilter(parameters);
                // Skips the request when the live filter equals the snapshot and the list's
                // expanded flag matches the request's displayAllClassifications value.
                if (this.getTopicSettingsFilter().equals(this.lastSearchFilter)
                        && classificationsExpanded == getBooleanValue(parameters.get("displayAllClassifications"))) {
                    // nothing to do
                    return false;
                } else {
                    // The filter has no field-wise equals, so the other settings are compared one by one.
                    boolean onlyClassificationSearchTextChanged = this.getTopicSettingsFilter().isShowAllIssues() == this.lastSearchFilter.isShowAllIssues()
                            && this.getTopicSettingsFilter().isShowFullToc() == this.lastSearchFilter.isShowFullToc()
                            && this.getTopicSettingsFilter().getProcessed() == this.lastSearchFilter.getProcessed()
                            && this.getTopicSettingsFilter().getUserTopicShared() == this.lastSearchFilter.getUserTopicShared()
                            && this.getTopicSettingsFilter().isBookmarkedSelected() == this.lastSearchFilter.isBookmarkedSelected()
                            && StringUtils.equals(this.getTopicSettingsFilter().getSearchText(), this.lastSearchFilter.getSearchText())
                            && this.getTopicSettingsFilter().getShowColors().equals(this.lastSearchFilter.getShowColors());
                    // This runs before createClassificationlist, so the rebuilt list is checked
                    // against an empty, non-null selection and drops every name not matching the
                    // classification search text.
                    if (this.getTopicSettingsFilter().isShowAllIssues() != lastSearchFilter.isShowAllIssues()) {
                        // reset the selected classifications when switching between issue and course
                        this.getTopicSettingsFilter().setSelectedClassifications(new ArrayList<ILPClassification>());
                    }
                    createClassificationlist();
                    // With filter text, the snapshot is refreshed before the background search
                    // starts. Without it, the word list is emptied and no word stays selected.
                    if (this.searchItemAggreagator.getTopicSettingsFilter().hasFilterText()) {
                        updateLastSearchFilter();
                        this.doBackgroundSearch(this, this.searchItemAggreagator.getTopicSettingsFilter().getSearchText());
                    } else {
                        emptyWordList();
                        getTopicSettingsFilter().setSelectedWord(null);
                    }
                    // Example: the classification search text goes from "ge" to "geo" with every
                    // other setting equal, so the snapshot is refreshed and no event is sent. If
                    // hasClassificationSearchText is false, or any other setting changed, the
                    // event is sent.
                    if (onlyClassificationSearchTextChanged && this.getTopicSettingsFilter().hasClassificationSearchText() && !this.getTopicSettingsFilter().getClassificationSearchText().equals(this.lastSearchFilter.getClassificationSearchText())) {
                        // only the classification search text changed: update the last search filter without a filter event
                        updateLastSearchFilter();
                    } else {
                        // sendFilterChangedEvent refreshes the snapshot too, so both branches
                        // leave the snapshot matching the live filter.
                        sendFilterChangedEvent();
                    }
                }
                return false;
            } else if (command.equals("navigation")) {
                // A target other than search or bookmarks keeps the current page navigation and
                // just re-renders the page.
                String target = StringHelper.extractPostfixAfter(url, "/");
                if (target.equals("search")) {
                    this.pageNavigation = PageNavigation.SEARCH;
                } else if (target.equals("bookmarks")) {
                    this.pageNavigation = PageNavigation.BOOKMARKS;
                }
                // currentIssue() falls back to the registry's issue when none has been set yet.
                showTopicSettings(this.pageNavigation, this.currentIssue());
                return false;
            } else if (command.equals("classificationSelected")) {
                // An empty or missing value sets the selection to null. createClassificationlist
                // then drops every classification whose name does not start with the
                // classification search text.
                String classification = parameters.get("value");
                if (StringUtils.isNotEmpty(classification)) {
                    // gets the selected classifications
                    this.getBaseSettingsFilter().setSelectedClassifications(this.getSelectedClassifications(classification));
                } else {
                    this.getBaseSettingsFilter().setSelectedClassifications(null);
                }
                // reset a previously selected word
                this.getBaseSettingsFilter().setSearchText("");
                // Search text and selected word are both cleared and the word list reset, so a new
                // classification choice carries no earlier word constraint.
                getBaseSettingsFilter().setSelectedWord("");
                searchItemAggreagator.resetWordList();
                sendFilterChangedEvent();
                return false;
            } else if (command.equals("match")) {
                // maximize the current view
                ILPViewRegistry.instance().getViewMediator().maximizeCurrentMasterView();
                // Everything after value= in the URL is used as the word to search for and select.
                executeSearchAndSearchByWord(StringHelper.extractPostfixAfter(url, "value="));
                return false;
            } else if (command.equals("deactivateFilter")) {
                // A fresh aggregator discards the whole filter. The search manager keeps the old
                // aggregator until the next doBackgroundSearch sets it again.
                this.searchItemAggreagator = new ILPSearchItemAggregator();
                this.sendFilterResetEvent();
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers the issue given to showTopicSettings and falls back to the registry's current issue
     * while that field is still null.
     */
    private ILPIssueDef currentIssue() {
        if (currentIssue != null) {
            return currentIssue;
        } else {
            return ILPBookRegistry.instance().getCurrentIssue();
        }
    }

    /**
     * Only stores the text; no search is started until the next doBackgroundSearch.
     */
    public void setSearchWord(String word) {
        searchItemAggreagator.getTopicSettingsFilter().setSearchText(word);
    }

    @Override
    public void searchAndSelectSearchWord(String word) {
        // Marks the word as selected, then searches with the filter's existing text rather than
        // with the word itself.
        searchItemAggreagator.getTopicSettingsFilter().setSelectedWord(word);
        doBackgroundSearch(this, searchItemAggreagator.getTopicSettingsFilter().getSearchText());
    }

    @Override
    protected void doBackgroundSearch(AbstractBackgroundOperationManager.BackgroundOperationManager backgroundOperationManager, String searchText) {
        // Delegate and aggregator are reset on every call, so results reach the caller's manager
        // and the aggregator held now, even if deactivateFilter replaced it.
        searchManager.setDelegate(backgroundOperationManager);
        searchManager.setSearchItemAggregator(searchItemAggreagator);
        // With showAllIssues set, the whole current course is searched, otherwise the current
        // issue; both come from the registry, not from the currentIssue field.
        if (searchItemAggreagator.getTopicSettingsFilter().isShowAllIssues()) {
            searchManager.searchWithText_course(searchText, ILPBookRegistry.instance().getCurrentCourse());
        } else {
            searchManager.searchWithText_issue(searchText, ILPBookRegistry.instance().getCurrentIssue());
        }
    }

    /**
     * Builds the classifications of the current scope and keeps one if its name starts with the
     * classification search text (case-insensitive) or if it is selected. Example: search text
     * "ge", names Geology and Art, selection [Art] keeps both, while selection null keeps only
     * Geology. A null search text becomes "", so every name is kept.
     */
    private void createClassificationlist() {
        try {
            List<ILPClassification> classifiationList = new ArrayList<ILPClassification>();
            if (getBaseSettingsFilter().isShowAllIssues()) {
                classifiationList.addAll(searchItemAggreagator.getTopicClassificationsOfCourse(currentIssue().getCourse()));
            } else {
                classifiationList.addAll(searchItemAggreagator.getTopicClassificationsOfIssue(currentIssue()));
            }
            // filter the classifications by startswith
            Iterator<ILPClassification> it = classifiationList.iterator();
            while (it.hasNext()) {
                ILPClassification classification = it.next();
                // Each classification is refreshed from persistence before its name is read.
                ILPPersistenceManager.instance().refreshClassification(classification);
                if (!(classification.getName().toLowerCase().startsWith(StringUtils.defaultString(getBaseSettingsFilter().getClassificationSearchText()).toLowerCase()))) {
                    if (getBaseSettingsFilter().getSelectedClassifications() == null) {
                        it.remove();
                    } else if (!(getBaseSettingsFilter().getSelectedClassifications().contains(classification))) {
                        it.remove();
                    }
                }
            }
            // The result becomes the filter's matched list, which injectClassifications reads
            // next.
            getBaseSettingsFilter().setMatchedClassifications(classifiationList);
            this.injectClassifications();
        } catch (Exception e) {
            if (getBaseSettingsFilter().isShowAllIssues()) {
                logger.error("Could not fetch categories from course or course: " + currentIssue().getCourse());
            } else {
                logger.error("Could not fetch categories from issue or course: " + currentIssue());
            }
        }
    }

    public void injectClassifications() {

        // Nothing is injected while no matched list has been stored.
        List<ILPClassification> classifications = getBaseSettingsFilter().getMatchedClassifications();
        List<ILPClassification> selectedClassifications = getBaseSettingsFilter().getSelectedClassifications();

        if (classifications == null) {
            return;
        }

        List<String> classificationNames = new ArrayList<String>();
        for (ILPClassification c : classifications) {
            classificationNames.add(c.getName());
        }
        List<String> selectedClassificationNames = new ArrayList<String>();
        if (selectedClassifications != null) {
            if (!selectedClassifications.isEmpty()) {
                for (ILPClassification c : selectedClassifications) {
                    selectedClassificationNames.add(c.getName());
                }
            }
        }

        String innerHtml;
        // The full matched list is shown when the scope has fewer than 20 topic classifications, a
        // classification search text is set, or the list is expanded. Example: 35 classifications,
        // no search text, not expanded renders only the selected names, each marked selected.
        if (this.searchItemAggreagator.getAmountOfTopicClassifications(this.currentIssue()) < 20 || this.searchItemAggreagator.getTopicSettingsFilter().hasClassificationSearchText() || this.classificationsExpanded) {
            innerHtml = htmlBuilder.getMultiSelectionMatchList(classificationNames, selectedClassificationNames);
        } else {
            // only display the selected classifications unless there is a search string or fewer than 20 classifications altogether or the list of classifications has been expanded
            innerHtml = htmlBuilder.getMultiSelectionMatchList(selectedClassificationNames, selectedClassificationNames);
        }

        // Final copies let the anonymous Runnable use them. The HTML is handed to the
        // .pjsInjectListItemsMultiSelection element on the UI thread.
        final UIWebViewSearchWeb webView = this.webView;
        final String finalHtml = innerHtml;
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                webView.injectHtmlReplace(finalHtml, ".pjsInjectListItemsMultiSelection");
            }
        });
    }

    /**
     * Overwrites every filter setting from the request map. searchText must be present, since it
     * is trimmed without a null check and a missing value throws NullPointerException.
     */
    private void updateTopicSettingsFilter(Map<String, String> parameters) {

        // Clearing the selected word first means no filter change keeps a word chosen in an
        // earlier search.
        this.getTopicSettingsFilter().setSelectedWord(null);

        boolean showAll = getBooleanValue(parameters.get("allIssues"));
        this.searchItemAggreagator.getTopicSettingsFilter().setShowAllIssues(showAll);

        boolean showFullToC = getBooleanValue(parameters.get("fullToc"));
        this.searchItemAggreagator.getTopicSettingsFilter().setShowFullToc(showFullToC);

        ShowTopicProcessed processed = getProgressValue(parameters.get("progress"));
        this.searchItemAggreagator.getTopicSettingsFilter().setProcessed(processed);

        ShowUserTopicShared userTopicShared = getUserTopicSharedValue(parameters.get("userTopicShared"));
        this.searchItemAggreagator.getTopicSettingsFilter().setUserTopicShared(userTopicShared);

        String searchText = parameters.get("searchText").trim();
        this.searchItemAggreagator.getTopicSettingsFilter().setSearchText(searchText);
        // Empty search text also clears the aggregator's word list.
        if (StringUtils.isEmpty(searchText)) {
            this.searchItemAggreagator.resetWordList();
        }

        String classificationSearchText = parameters.get("classificationSearchText");
        // classificationSearchText may be absent and is then stored as null, which
        // createClassificationlist treats as matching every name.
        if (classificationSearchText != null) {
            classificationSearchText = classificationSearchText.trim();
        }
        this.searchItemAggreagator.getTopicSettingsFilter().setClassificationSearchText(classificationSearchText);

        List<AnnotationColor> colors = getColors(parameters.get("filterColors"));
        this.searchItemAggreagator.getTopicSettingsFilter().setShowColors(colors);

        boolean bookmarked = getBooleanValue(parameters.get("bookmarked"));
        this.searchItemAggreagator.getTopicSettingsFilter().setBookmarked(bookmarked);
    }

    /**
     * Maps "read" and "unread". Any other or blank value gives SHOW_TOPIC_PROCESSED_ALL.
     */
    private ShowTopicProcessed getProgressValue(String progress) {
        if (StringHelper.isBlank(progress)) {
            return ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL;
        }
        if (progress.equals("read")) {
            return ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ;
        } else if (progress.equals("unread")) {
            return ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD;
        } else {
            return ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL;
        }
    }

    /**
     * Maps "own", "received" and "sent". "all", blank or unknown values give
     * SHOW_USER_TOPIC_SHARED_ALL.
     */
    private ShowUserTopicShared getUserTopicSharedValue(String userTopicSharedString) {
        if (StringHelper.isBlank(userTopicSharedString)) {
            return ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL;
        }
        if (userTopicSharedString.equals("all")) {
            return ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL;
        } else if (userTopicSharedString.equals("own")) {
            return ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN;
        } else if (userTopicSharedString.equals("received")) {
            return ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED;
        } else if (userTopicSharedString.equals("sent")) {
            return ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT;
        } else {
            return ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL;
        }
    }

    /**
     * Parses comma-separated integer codes. Example: "1,3" gives [AnnotationColor.get(1),
     * AnnotationColor.get(3)], and "2" gives a one-element list. Blank input gives an empty list.
     * Parts are not trimmed, so "1, 3" or a non-number throws NumberFormatException.
     */
    private List<AnnotationColor> getColors(String colorString) {
        if (StringUtils.isNotBlank(colorString)) {
            String[] splittedString;
            if (colorString.contains(",")) {
                splittedString = colorString.split(",");
            } else {
                splittedString = new String[1];
                splittedString[0] = colorString;
            }
            AnnotationColor[] colors = new AnnotationColor[splittedString.length];
            for (int i = 0; i < splittedString.length; i++) {
                String string = splittedString[i];
                colors[i] = AnnotationColor.get(Integer.valueOf(string));
            }
            // Copied into an ArrayList so the filter holds a resizable list rather than the
            // fixed-size Arrays.asList view.
            return new ArrayList<AnnotationColor>(Arrays.asList(colors));
        } else {
            return new ArrayList<AnnotationColor>();
        }
    }

    public ILPTopicSettingsFilter getTopicSettingsFilter() {
        return this.searchItemAggreagator.getTopicSettingsFilter();
    }

    /**
     * Copies eleven settings one by one into the snapshot, which is then compared against the next
     * filter request.
     */
    private void updateLastSearchFilter() {
        this.lastSearchFilter.setClassificationSearchText(this.getTopicSettingsFilter().getClassificationSearchText());
        this.lastSearchFilter.setMatchedClassifications(this.getTopicSettingsFilter().getMatchedClassifications());
        this.lastSearchFilter.setProcessed(this.getTopicSettingsFilter().getProcessed());
        this.lastSearchFilter.setSearchText(this.getTopicSettingsFilter().getSearchText());
        this.lastSearchFilter.setSelectedClassifications(this.getTopicSettingsFilter().getSelectedClassifications());
        this.lastSearchFilter.setSelectedWord(this.getTopicSettingsFilter().getSelectedWord());
        this.lastSearchFilter.setShowAllIssues(this.getTopicSettingsFilter().isShowAllIssues());
        this.lastSearchFilter.setShowColors(this.getTopicSettingsFilter().getShowColors());
        this.lastSearchFilter.setShowFullToc(this.getTopicSettingsFilter().isShowFullToc());
        this.lastSearchFilter.setBookmarked(this.getTopicSettingsFilter().isBookmarkedSelected());
        this.lastSearchFilter.setUserTopicShared(this.getTopicSettingsFilter().getUserTopicShared());
    }

    @Override
    protected void sendFilterChangedEvent() {
        // wenn der Filter geändert wird
        this.updateLastSearchFilter();
        Map<String, Object> parameters = new HashMap<String, Object>();
        // The event carries the registry's current issue and the aggregator that holds the live
        // filter.
        parameters.put("issue", ILPBookRegistry.instance().getCurrentIssue());
        parameters.put("searchItemAggregator", this.searchItemAggreagator);
        ILPViewRegistry.instance().getViewMediator().postEvent("topicFilterChanged", parameters);
    }

    @Override
    protected void sendFilterResetEvent() {
        // The reset is sent with the current issue, then a reloadCurrentTopic event is posted with
        // an empty parameter map.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("issue", ILPBookRegistry.instance().getCurrentIssue());
        ILPViewRegistry.instance().getViewMediator().sendEvent("topicFilterReset", parameters);
        ILPViewRegistry.instance().getViewMediator().postEvent("reloadCurrentTopic", new HashMap<String, Object>());
    }

    @Override
    protected List<ILPClassification> getSelectedClassificationsByName(List<String> names) {
        // Looks up classifications by name in the course or issue scope chosen by showAllIssues,
        // using the currentIssue field directly rather than the registry fallback. A persistence
        // failure yields an empty list.
        try {
            if (searchItemAggreagator.getBaseSettingsFilter().isShowAllIssues()) {
                return ILPCourseManager.instance().fetchTopicClassificationForType_name_course(supportedClassificationType, names, currentIssue.getCourse());
            } else {
                return ILPCourseManager.instance().fetchTopicClassificationForType_name_issue(supportedClassificationType, names, currentIssue);
            }
        } catch (PersistenceException e1) {
            return new ArrayList<ILPClassification>();
        }
    }

    @Override
    protected void instantiateHtmlBuilder() {
        // Must create an ILPTopicSettingsHTMLBuilder, because showTopicSettings casts htmlBuilder
        // to that type.
        htmlBuilder = new ILPTopicSettingsHTMLBuilder(this);
    }
}
