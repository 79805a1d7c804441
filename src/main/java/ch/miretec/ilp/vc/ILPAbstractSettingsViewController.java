/*
 * Shared base for a settings-page controller. It runs a search in the background, turns the
 * results into a word list, shows that list in a web view and filters the results by a chosen
 * word. Subclasses create htmlBuilder and supply the search manager, the classification lookup,
 * the filter events and the background search. When a search finishes, the aggregator rebuilds its
 * words from the searchManager results and the list is injected into the view after a delay; a
 * stored selected word is then searched again. The filter belongs to searchItemAggreagator, so
 * replacing the aggregator also replaces the filter.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.search.ILPBaseSettingsFilter;
import ch.miretec.ilp.book.search.ILPExtendedSearchManager;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class ILPAbstractSettingsViewController implements AbstractBackgroundOperationManager.BackgroundOperationManager {
    private static ILogger logger = ILPLogManager.getLogger(ILPAbstractSettingsViewController.class);

    public enum PageNavigation {
        SEARCH, BOOKMARKS
    };

    /**
     * Starts on SEARCH.
     */
    protected PageNavigation pageNavigation = PageNavigation.SEARCH;
    protected ILPIssueDef currentIssue;
    protected ILPClassification.ClassificationType supportedClassificationType = ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT;
    /**
     * Holds both the search words and the base settings filter that getBaseSettingsFilter returns.
     */
    protected ILPSearchItemAggregator searchItemAggreagator = new ILPSearchItemAggregator();
    protected boolean classificationsExpanded = true;
    protected UIWebViewSearchWeb webView;
    protected ILPAbstractDetailViewController.BrowserViewControllerDelegate browserDelegate;
    protected ILPAbstractSettingsHTMLBuilder htmlBuilder;
    protected ILPExtendedSearchManager searchManager;
    protected String lastURL = "";

    /**
     * The abstract instantiateHtmlBuilder is called while this constructor runs, before the
     * subclass's field initializers and constructor body, so an override must not rely on them.
     */
    public ILPAbstractSettingsViewController(ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
        super();
        this.setBrowserDelegate(delegate);
        instantiateHtmlBuilder();
    }

    protected abstract void instantiateHtmlBuilder();

    public void setSearchItemAggreagator(ILPSearchItemAggregator searchItemAggreagator) {
        this.searchItemAggreagator = searchItemAggreagator;
    }

    protected abstract void initSearchManager();

    /**
     * Sets the view that injectWordList and emptyWordList write to; until it is set,
     * injectWordList's UI step does nothing.
     */
    public void initializeViewController(UIWebViewSearchWeb webView) {
        this.webView = webView;
    }

    /**
     * Builds the HTML on the calling thread from the aggregator's current words and the filter's
     * selected word. It then replaces the content at .pjsInjectListItems on the UI thread after a
     * delay of 200. The view is copied into a local before scheduling, so a later
     * initializeViewController call does not redirect this injection.
     */
    public void injectWordList() {
        final String v = this.htmlBuilder.getMatchList(this.searchItemAggreagator.searchWords(), this.searchItemAggreagator.getBaseSettingsFilter().getSelectedWord());
        final UIWebViewSearchWeb webView = this.webView;
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override public void run() {
                if (webView != null) {
                    webView.injectHtmlReplace(v, ".pjsInjectListItems");
                }

            }
        }, 200);
    }

    /**
     * Clears the content matched by .pjsMatchListItem on the UI thread at once, with no delay,
     * using the view captured at call time.
     */
    public void emptyWordList() {
        final UIWebViewSearchWeb webView = this.webView;
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override public void run() {
                webView.injectHtmlReplace("", ".pjsMatchListItem");
            }
        });
    }

    /**
     * Only the exact lowercase string "true" gives true; blank input, "TRUE", "yes" and every
     * other value give false.
     */
    protected boolean getBooleanValue(String s) {
        if (StringHelper.isBlank(s)) {
            return false;
        }
        if (s.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * The file-substitution path is stripped first and the remainder is then percent-decoded, so
     * escaped characters are decoded only after pruning.
     */
    protected String pruneURLString(String urlString) {
        return StringHelper.decodeFromPercentEscapeString(ILPBaseTypes.pruneURLStringFromFileSubstitutionPath(urlString));
    }

    /**
     * Sends an enableToc event whose userInfo maps "issue" to currentIssue, which is null until a
     * subclass sets it.
     */
    protected void enableMasterToc() {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("issue", this.currentIssue);
        ILPViewRegistry.instance().getViewMediator().sendEvent("enableToc", userInfo);
    }

    /**
     * Splits on the "$#$" separator, drops blank parts and trims the rest before the subclass
     * lookup; for example, parts " A ", " " and "B" give the lookup ["A", "B"]. Null or empty
     * input returns a new empty list without calling the lookup.
     */
    protected List<ILPClassification> getSelectedClassifications(String classifications) {
        if (StringUtils.isEmpty(classifications)) {
            return new ArrayList<ILPClassification>();
        }
        List<String> classificationNameList = StringHelper.convertSeparatedStringToArray_separator(classifications, "$#$");
        List<String> trimmedClassificationsNameList = new ArrayList<>();
        for (String classificationName : classificationNameList) {
            if (StringUtils.isBlank(classificationName)) {
                continue;
            }
            trimmedClassificationsNameList.add(classificationName.trim());
        }
        List<ILPClassification> actualSearchClassificationNameList = getSelectedClassificationsByName(trimmedClassificationsNameList);
        return actualSearchClassificationNameList;
    }

    protected abstract List<ILPClassification> getSelectedClassificationsByName(List<String> classificationsNameList);

    protected abstract void sendFilterChangedEvent();

    protected abstract void sendFilterResetEvent();

    /**
     * Order matters: the word is stored in the filter before buildSearchResultsByPk runs, and the
     * filter-changed event is sent only after the rebuild.
     */
    protected void executeSearchByWord(String word) {
        getBaseSettingsFilter().setSelectedWord(word);
        searchItemAggreagator.buildSearchResultsByPk();
        sendFilterChangedEvent();
    }

    /**
     * Unlike this controller's own finish callback, this delegate rebuilds the words without
     * injecting the word list. It then calls executeSearchByWord with selectedWord even when that
     * word is empty.
     */
    protected void executeSearchAndSearchByWord(final String selectedWord) {
        doBackgroundSearch(new AbstractBackgroundOperationManager.BackgroundOperationManager() {
            @Override
            public <T> void backgroundOperationManagerDidFinish(AbstractBackgroundOperationManager<T> backgroundOperationManager) {
                searchItemAggreagator.buildSearchWords(searchManager.getResults());
                executeSearchByWord(selectedWord);
            }

            @Override
            public <T> void backgroundOperationManagerDidUpdate(AbstractBackgroundOperationManager<T> backgroundOperationManager) {

            }
        }, selectedWord);

    }

    protected abstract void doBackgroundSearch(AbstractBackgroundOperationManager.BackgroundOperationManager delegate, String selectedWord);

    /**
     * Empty hook that subclasses may override.
     */
    public void webViewDidFinishLoad() {
    }

    protected ILPBaseSettingsFilter getBaseSettingsFilter() {
        return searchItemAggreagator.getBaseSettingsFilter();
    }

    protected abstract void searchAndSelectSearchWord(String selectedWord);

    public ILPAbstractDetailViewController.BrowserViewControllerDelegate getBrowserDelegate() {
        return browserDelegate;
    }

    public void setBrowserDelegate(ILPAbstractDetailViewController.BrowserViewControllerDelegate browserDelegate) {
        this.browserDelegate = browserDelegate;
    }

    /**
     * Default finish callback. The word list is injected even when no word is selected, and a
     * search by word follows only for a non-empty selected word.
     */
    @Override
    public <T> void backgroundOperationManagerDidFinish(AbstractBackgroundOperationManager<T> backgroundOperationManager) {
        this.searchItemAggreagator.buildSearchWords(this.searchManager.getResults());
        this.injectWordList();
        String selectedWord = this.searchItemAggreagator.getBaseSettingsFilter().getSelectedWord();
        if (StringUtils.isNotEmpty(selectedWord)) {
            executeSearchByWord(selectedWord);
        }
    }

    /**
     * Progress updates are ignored; only completion triggers work.
     */
    @Override public <T> void backgroundOperationManagerDidUpdate(AbstractBackgroundOperationManager<T> backgroundOperationManager) {

    }
}
