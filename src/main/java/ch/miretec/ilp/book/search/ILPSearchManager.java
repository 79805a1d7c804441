/*
 * Runs a text search over e-book topics as a background operation and hands each hit to the
 * superclass through addResult as an ILPSearchItem. Each searchWithText_* method first stops the
 * previous run and clears the results. It then stores the scope, either one issue or a list of
 * courses, and schedules searchInEbook, which walks courses, issues and topics in order. For each
 * topic it builds plain text or title text, scans it case-insensitively for the search text or its
 * words, and turns every hit into an excerpt through fillMatchingSentence_plainText_position.
 * Cancellation, the maxResults cap and the fields set by the setters steer the walk, and observers
 * are notified in blocks of results and when the run ends.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSScanner;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDataType;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDisplayType;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchSelectionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT;
import static ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TITLE;
import static ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT;
import static ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchSelectionType.GLOBAL_SEARCH_SELECTION_TYPE_AND;
import static ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchSelectionType.GLOBAL_SEARCH_SELECTION_TYPE_EQUAL;

/**
 * Handles all search operation in in the e-book
 */
public class ILPSearchManager extends AbstractBackgroundOperationManager<ILPSearchItem> {

    public static String EBOOK_SEARCH = "EBOOK_SEARCH";

    /**
     * Handed to the superclass constructor by the no-argument constructor below.
     */
    private static final int MAX_POOL_SIZE = 1;

    private static ILogger logger = ILPLogManager.getLogger(ILPSearchManager.class);

    /**
     * Text of the current search; searchInEbook reads it once at the start, so changing it during
     * a run only affects its log messages.
     */
    private String searchText;
    /**
     * When non-null, searchInEbook searches just this issue in a single pass and never reads
     * courses.
     */
    private ILPIssueDef issue;
    /**
     * Courses walked in list order when issue is null; searchWithText_issue sets it to null.
     */
    private List<ILPCourseDef> courses = new ArrayList<>();
    /**
     * When true, at most one item is produced per topic, because the scan loop stops after the
     * first hit.
     */
    private boolean limitToSingleTopic;
    /** number of chars for matching sentence */
    private int numCharsForMatchingSentence = 90;
    /**
     * Checked before each topic with a strict greater-than, so a run can end with more items than
     * this value.
     */
    private int maxResults = 200;
    /**
     * When set, topics without this classification, or without any classification at all, are
     * skipped.
     */
    private ILPClassification filterByTopicClassification;
    /**
     * When true, a space no longer ends the backward walk in
     * fillMatchingSentence_plainText_position, so excerpts start after punctuation rather than at
     * the preceding word.
     */
    private boolean breakMatchingSentenceAtStartOfSentence;
    private String matchingSentenceInPlainText;
    /**
     * TEXT scans the resource's plain data, with the title in front unless the application config
     * says the text already holds it; TITLE scans only the topic title.
     */
    private GlobalSearchDataType searchDataType = GLOBAL_SEARCH_DATA_TYPE_TEXT;
    /**
     * EQUAL looks for the whole search text; any other value searches the single space-separated
     * words, and AND also requires every word to be found.
     */
    private GlobalSearchSelectionType searchSelectionType = GLOBAL_SEARCH_SELECTION_TYPE_EQUAL;
    private GlobalSearchDisplayType searchDisplayType = GLOBAL_SEARCH_DISPLAY_TYPE_TEXT;

    /**
     * Passed to the course manager on each issue's topic fetch, so it decides the order in which
     * topics are scanned and results appear.
     */
    private String sortKey;

    public ILPSearchManager() {
        super(MAX_POOL_SIZE);
    }

    /**
     * Start a Background-Serach
     *
     * @param searchText the text to search for
     * @param issue the issue to search in
     */
    public void searchWithText_issue(String searchText, ILPIssueDef issue) {
        // A running search is asked to stop before the results and scope fields are replaced,
        // since searchInEbook keeps reading those fields while it walks.
        abortOperation();

        /*
        * Clear all old results
        */
        clearResults();

        this.searchText = searchText;
        this.issue = issue;
        // Null courses marks issue mode; searchInEbook only reads courses when issue is null.
        this.courses = null;

        doBackgroundSearch();
    }

    public void searchWithText_course(String searchText, ILPCourseDef course) {
        abortOperation();
        // A fresh list, so the single course is never appended to a list kept from an earlier
        // search.
        this.courses = new ArrayList<>();

        /*
        * Clear all old results
        */
        clearResults();

        this.searchText = searchText;
        this.courses.add(course);
        this.issue = null;

        doBackgroundSearch();
    }

    public void searchWithText_courses(String searchText, List<ILPCourseDef> courses) {
        abortOperation();

        /*
        * Clear all old results
        */
        clearResults();

        this.searchText = searchText;
        // The caller's list is kept by reference and read while the background search runs.
        this.courses = courses;
        this.issue = null;

        doBackgroundSearch();
    }


    /**
     * Wraps searchInEbook in a Runnable for invokeOperationWithObject; any exception it throws is
     * logged here and not passed on.
     */
    protected void doBackgroundSearch() {
        invokeOperationWithObject(new Runnable() {

            @Override
            public void run() {
                try {
                    searchInEbook();
                } catch (Exception e) {
                    logger.error("Could not do BackgroundSearch", e);
                }
            }
        });
    }

    /**
     * Walks the scope in order: the single issue once, or each course's issues in turn, then each
     * topic of an issue in the order given by sortKey. Every hit becomes an excerpt plus an item
     * holding the hit location, the number of occurrences in the excerpt, the running offset and
     * the topic key. A failure in one topic is logged and the walk goes on with the next topic.
     */
    public void searchInEbook() throws PersistenceException {

        ILPCourseManager courseManager = ILPCourseManager.instance();

        // Local copy: in AND/OR mode it is replaced by the word that gave the latest hit, so
        // counts and items name that word while the field keeps the full text for logging.
        String searchText = this.searchText;

        // Words for AND/OR mode, split at single spaces.
        String[] searchTextArray = searchText.split(" ");

        List<ILPTopic> topics;
        Collection<ILPIssueDef> issues;

        // Number of items added in this whole run, across all topics; drives the block-wise update
        // notifications.
        int jsresultIdx = 0;

        // Returning here skips notifyDidFinish, unlike leaving through the loop below.
        if (isCanceled() || Thread.currentThread().isInterrupted()) {
            return;
        }

        int courseIndex = 0;
        while (!isCanceled()) {
            /*
            * Fetch all issues in current course
            */
            if (this.issue != null) {
                issues = new ArrayList<>();
                issues.add(this.issue);
            } else {
                // Course mode ends once every course has been taken; courseIndex advances only
                // here.
                if (this.courses.size() == courseIndex) {
                    break;
                }
                issues = this.courses.get(courseIndex).getIssues();
                courseIndex++;
            }

            for (ILPIssueDef theIssue : issues) {
                /*
                * Fetch all topics using preferred sort order
                */
                topics = courseManager.fetchTopicsFromIssue_sortKey(theIssue, getSortKey(), 0L);

                // An issue without topics is skipped, and the search goes on with the next issue.
                if (topics == null) {
                    logger.warn("No topics found in searchInEbook using issue: " + theIssue);
                    continue;
                }

                for (ILPTopic topic : topics) {

                    // scanOffset is the running total of occurrences already counted in this
                    // topic; it restarts at zero for each topic.
                    int scanOffset;
                    StringBuffer parsedData;
                    NSScanner scanner;

                    try {
                        /*
                        * Skip alias topics
                        */
                        if (topic.isAliasTopic()) {
                            continue;
                        }

                        // The topic is refreshed from persistence before its classifications and
                        // resource are read.
                        ILPPersistenceManager.instance().refreshTopic(topic);

                        // Example with maxResults 200: at 200 items the next topic is still
                        // scanned, and at 201 the flag is set. The break leaves only this topic
                        // loop; later issues stop at their first non-alias topic, and the while
                        // loop ends on the canceled flag.
                        if (isCanceled() || numberOfResults() > this.maxResults || Thread.currentThread().isInterrupted()) {
                            setCanceled(true);
                            break;
                        }

                        if (this.filterByTopicClassification != null) {
                            if (CollectionUtils.isEmpty(topic.getClassifications())) {
                                continue;
                            }
                            if (!topic.hasClassification(this.filterByTopicClassification)) {
                                continue;
                            }
                        }

                        ILPResource resource = topic.getResource();
                        if (resource == null) {
                        /*
                        * Did not find the resource without refreshing...
                        */
                            ILPPersistenceManager.instance().refreshTopic(topic);
                            resource = topic.getResource();
                            if (resource == null) {
                                continue;
                            }
                        }

                    /*
                    * Get the data out of the resource
                    */
                        if (searchDataType == GLOBAL_SEARCH_DATA_TYPE_TEXT) {

                            // When text resources do not contain the title, the title plus a space
                            // is put in front of the text so hits in the title are found.
                            if (!ApplicationConfig.instance().getBoolean(ILPBookTypes.kApplicationConfigTextResourcesContainTitle, false)) {
                                // Capacity is sized for the plain data plus the title and its
                                // separator.
                                parsedData = new StringBuffer((resource.getPlainData() != null ? resource.getPlainData().length : 0) + topic.getTitle().length() + 2);
                                parsedData.append(topic.getTitle()).append(" ");
                            } else {
                                parsedData = new StringBuffer(resource.getPlainData() != null ? resource.getPlainData().length : 100);
                            }

                            parsedData.append(resource.getPlainDataString());

                        } else if (searchDataType == GLOBAL_SEARCH_DATA_TYPE_TITLE) {
                            // Title mode scans only the topic title, so excerpts come from the
                            // title.
                            parsedData = new StringBuffer(topic.getTitle());
                        } else {
                            parsedData = null;
                        }

                        scanner = new NSScanner(parsedData.toString());
                        // Matching ignores case, and the occurrence count below lowercases both
                        // sides to agree with it.
                        scanner.setCaseSensitive(false);

                    /*
                    * Scan as long as there are some results
                    */
                        scanOffset = 0;
                        // Each pass finds one hit, turns it into an excerpt and continues after
                        // that excerpt; the loop ends at the end of the text, on cancel, when no
                        // hit is left, or after one hit when limitToSingleTopic is set.
                        while (!scanner.isAtEnd() && !isCanceled()) {

                            boolean matches;

                            // With an empty search text every pass counts as a hit at the current
                            // location, so the text is cut into consecutive excerpts.
                            if (!StringUtils.isEmpty(searchText)) {
                                if (searchSelectionType == GLOBAL_SEARCH_SELECTION_TYPE_EQUAL) {
                                    // EQUAL mode first tries a match right at the current
                                    // location, otherwise scans up to the next occurrence and then
                                    // matches it; matches stays false when none is left.
                                    matches = scanner.scanString_intoString(searchText, null);
                                    if (!matches) {
                                        matches = scanner.scanUpToString_intoString(searchText, null);
                                        if (matches) {
                                            matches = scanner.scanString_intoString(searchText, null);
                                        }
                                    }
                                } else { // GLOBAL_SEARCH_SELECTION_TYPE_OR / GLOBAL_SEARCH_SELECTION_TYPE_AND
                                /*
                                * we are searching for the word hit with the smallest index
                                * the index is reset to the old one after every search
                                */
                                    int startLocation = scanner.scanLocation();
                                    // Each word is searched from startLocation and the scanner is
                                    // put back afterwards; the smallest location reached after a
                                    // match wins, so the next excerpt is built around the earliest
                                    // hit.
                                    int minLocation = Integer.MAX_VALUE;
                                    matches = false;
                                    String minLocationWord = null;
                                    for (String str : searchTextArray) {
                                        matches = scanner.scanString_intoString(str, null);
                                        if (!matches) {
                                            matches = scanner.scanUpToString_intoString(str, null);
                                            if (matches) {
                                                matches = scanner.scanString_intoString(str, null);
                                            } else {
                                                matches = false;
                                            }
                                        }
                                        // In AND mode a word with no further occurrence ends the
                                        // search in this topic: minLocationWord is cleared and
                                        // matches stays false. In OR mode missing words are simply
                                        // passed over.
                                        if (matches || searchSelectionType != GLOBAL_SEARCH_SELECTION_TYPE_AND) {
                                            if (matches && scanner.scanLocation() < minLocation) {
                                                minLocation = scanner.scanLocation();
                                                minLocationWord = str;
                                            }
                                            scanner.setScanLocation(startLocation);
                                        } else {
                                            minLocationWord = null;
                                            break;
                                        }
                                    }
                                    // Moves to the winning hit and adopts its word for counting
                                    // and for the item.
                                    if (minLocationWord != null) {
                                        scanner.setScanLocation(minLocation);
                                        searchText = minLocationWord;
                                        matches = true;
                                    }
                                }
                            } else {
                                matches = true;
                            }

                            if (matches) {
                                // Location after the match;
                                // fillMatchingSentence_plainText_position takes the character
                                // before it as the centre of the excerpt.
                                int scanLocation = scanner.scanLocation();

                                // The scan resumes at the end of the excerpt, so later hits inside
                                // it are counted but not reported as items. Count example: excerpt
                                // 'Tax rules and tax rates...' with 'tax' lowercases and splits
                                // into '', ' rules and ', ' rates...', giving 3 - 1 = 2. The
                                // appended '...' keeps a hit at the excerpt's end from being lost
                                // as a trailing empty piece.
                                SearchResult searchresult = this.fillMatchingSentence_plainText_position(parsedData, scanLocation);
                                /*
                                * Continue scanning after the matching sentence
                                */
                                scanner.setScanLocation(searchresult.getPosition());

                                /*
                                * Get number of hits in description
                                */
                                int count = searchresult.getMatchingSentenceInPlainText().toLowerCase().split(Pattern.quote(searchText.toLowerCase())).length - 1;

                                /*
                                * Store the result
                                */
                                ILPSearchItem item = new ILPSearchItem(searchText, scanLocation, searchresult.getMatchingSentenceInPlainText(), scanOffset, count, topic.getPk(), null, null);

                                /*
                                * Update scan offset
                                */
                                scanOffset += count;

                                /*
                                * Add result
                                */
                                if (!isCanceled()) {
                                    // Items carry scanOffset as the number of occurrences counted
                                    // earlier in the same topic, e.g. counts 2 then 1 give offsets
                                    // 0 then 2; nothing is added once the run is canceled.
                                    addResult(item);

                                    jsresultIdx++;
                                }

                                /*
                                * Update observer
                                */
                                if (!isCanceled()) {
                                    // Observers are told about new items every getUpdateBlockSize
                                    // additions, e.g. after items 10, 20 and 30 with a block size
                                    // of 10.
                                    if ((jsresultIdx % getUpdateBlockSize() == 0)) {
                                        notifyDidUpdate();
                                    }
                                }

                                /*
                                * Results contain only one match per topic
                                * -> jump to next topic if parameter is set
                                */
                                if (this.limitToSingleTopic) {
                                    // Leaves the scan loop after the first hit of this topic.
                                    break;
                                }
                            } else {
                                // no further match in this topic
                                break;
                            }
                        }

                        /*
                        * Update observer
                        */
                        if (jsresultIdx > 0) {
                            // Repeats the block check after each topic whose scan loop was
                            // reached.
                            if (jsresultIdx % getUpdateBlockSize() == 0) {
                                notifyDidUpdate();
                            }
                        }
                    } catch (Exception ex) {
                        // A failure in one topic is logged with the full search text, and the
                        // search continues with the next topic.
                        logger.error("Could not search \"" + this.searchText + "\" in topic " + topic + ", reason: " + ex);
                    }
                }
            }

            if (this.issue != null) {
                // Issue mode needs just one pass of the while loop.
                break;
            }
        }

        logger.debug("SearchManager found " + getResults().size() + " items with searchTest: " + this.searchText);

        // Also sent after cancellation or after reaching maxResults, so observers learn the end of
        // every run that passed the first check.
        notifyDidFinish();
    }

    /**
     * Search for a matching sentence.
     *
     * @param parsedData the whole parsed data to search in (allows to shift the position for the next search there)
     * @param scanLocation the location to scan from
     * @return the matching sentence or null
     */
    public SearchResult fillMatchingSentence_plainText_position(StringBuffer parsedData, int scanLocation) {
        // Builds an excerpt of about numCharsForMatchingSentence characters around scanLocation,
        // widened to word or sentence bounds, and returns it with its end index so the caller can
        // resume there. Example with the default 90, scanLocation 100, no delimiter between 55 and
        // 99 and a space at 150: the backward walk stops at 54, giving start 55, and the end moves
        // from 145 to 151, so text 55 to 151 plus '...' comes back with position 151.
        int midIndex = Math.max(0, scanLocation - 1);

        /*
        * Search for a sentence start
        */
        int startOfSentence = Math.max(-1, midIndex - this.numCharsForMatchingSentence / 2);
        String sentenceStartPattern;
        if (this.breakMatchingSentenceAtStartOfSentence) {
            sentenceStartPattern = ".:!;?)-";
        } else {
            sentenceStartPattern = ".:!;?)- ";
        }

        // i stops on the first delimiter found walking back from midIndex, or on the limit itself,
        // and the excerpt starts one character later.
        int i = midIndex;
        for (; i > startOfSentence; --i) {
            String currentCharacter = "" + parsedData.charAt(i);

            if (sentenceStartPattern.contains(currentCharacter)) {
                break;
            }
        }
        startOfSentence = i + 1;

        /*
        * Search for a sentence end
        */
        String sentenceEndPattern = " .,:!;?";
        int endOfSentence = Math.min(parsedData.length(), scanLocation + this.numCharsForMatchingSentence / 2);
        // The end is pushed forward by at most 20 characters to reach a delimiter; without one the
        // excerpt ends at maxIndex, and when the end already equals the text length the loop does
        // not run.
        int maxIndex = Math.min(endOfSentence + 20, parsedData.length());

        for (int j = endOfSentence; j < maxIndex; ++j) {
            String currentCharacter = "" + parsedData.charAt(j);
            endOfSentence = j + 1; // a found delimiter is included
            if (sentenceEndPattern.contains(currentCharacter)) {
                break;
            }
        }

        // Null when the start does not come before the end, e.g. a 10-character text with
        // scanLocation 10 and a period at index 9 gives start 10 and end 10.
        if (startOfSentence < endOfSentence) {

            String sentence = parsedData.substring(startOfSentence, endOfSentence);
            // The ellipsis is appended even when the excerpt reaches the end of the text.
            sentence = sentence + "...";

            return new SearchResult(sentence, endOfSentence);
        } else {
            logger.warn("invalid pos");
            return null;
        }
    }


    public String getSortKey() {
        return sortKey;
    }

    /**
     * Read on each issue's topic fetch, so a change during a run takes effect from the next issue
     * fetched.
     */
    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Only stores the text; a search starts through the searchWithText_* methods or
     * doBackgroundSearch.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public ILPIssueDef getIssue() {
        return issue;
    }

    /**
     * A non-null issue makes searchInEbook search only that issue; a null issue makes it walk
     * courses.
     */
    public void setIssue(ILPIssueDef issue) {
        this.issue = issue;
    }

    public List<ILPCourseDef> getCourses() {
        return courses;
    }

    public void setCourses(List<ILPCourseDef> courses) {
        this.courses = courses;
    }

    public boolean isLimitToSingleTopic() {
        return limitToSingleTopic;
    }

    public void setLimitToSingleTopic(boolean limitToSingleTopic) {
        this.limitToSingleTopic = limitToSingleTopic;
    }

    public int getNumCharsForMatchingSentence() {
        return numCharsForMatchingSentence;
    }

    public void setNumCharsForMatchingSentence(int numCharsForMatchingSentence) {
        // Half of the value is used on each side of the hit with integer division, so both 90 and
        // 91 give 45.
        this.numCharsForMatchingSentence = numCharsForMatchingSentence;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        // The cap is compared before each topic, not before each item.
        this.maxResults = maxResults;
    }

    public ILPClassification getFilterByTopicClassification() {
        return filterByTopicClassification;
    }

    public void setFilterByTopicClassification(ILPClassification filterByTopicClassification) {
        this.filterByTopicClassification = filterByTopicClassification;
    }

    public boolean isBreakMatchingSentenceAtStartOfSentence() {
        return breakMatchingSentenceAtStartOfSentence;
    }

    public void setBreakMatchingSentenceAtStartOfSentence(boolean breakMatchingSentenceAtStartOfSentence) {
        this.breakMatchingSentenceAtStartOfSentence = breakMatchingSentenceAtStartOfSentence;
    }

    public void setSearchDataType(GlobalSearchDataType searchDataType) {
        this.searchDataType = searchDataType;
    }

    public void setSearchSelectionType(GlobalSearchSelectionType searchSelectionType) {
        this.searchSelectionType = searchSelectionType;
    }

    public void setSearchDisplayType(GlobalSearchDisplayType searchDisplayType) {
        this.searchDisplayType = searchDisplayType;
    }

    public GlobalSearchSelectionType getSearchSelectionType() {
        return searchSelectionType;
    }

    public GlobalSearchDisplayType getSearchDisplayType() {
        return searchDisplayType;
    }

    public GlobalSearchDataType getSearchDataType() {
        return searchDataType;
    }
}
