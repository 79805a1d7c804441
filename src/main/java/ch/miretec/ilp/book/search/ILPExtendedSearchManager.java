/*
 * Runs a full-text search over course content on a background worker and collects each hit as an
 * ILPSearchItem holding a context snippet and the matched word. The public search methods abort
 * any running operation, clear the results, store the search text and either one issue or a list
 * of courses, and queue searchInEbook. That method walks every issue in scope and, for each target
 * in searchTargetList, calls the topic, exercise or note search, which turns content into plain
 * text and hands it to scanPlainText. scanPlainText finds hits with a case-insensitive NSScanner,
 * builds the snippet and word, adds results and sends updates in blocks. The configuration fields
 * are read by the worker thread, so set them before starting a search.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSScanner;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem.SearchResultLocation;
import ch.miretec.ilp.book.search.ILPSearchItem.SearchTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The configuration fields below are written by callers through setters and the search methods,
 * and read during the background run, so changing them while a search runs affects the search
 * already in progress.
 */
public class ILPExtendedSearchManager extends AbstractBackgroundOperationManager<ILPSearchItem>
{
    /**
     * Passed to the base class as its pool size.
     */
    private static final int MAX_POOL_SIZE = 1;
    private static ILogger logger = ILPLogManager.getLogger(ILPExtendedSearchManager.class);

    public static String EBOOK_SEARCH = "EBOOK_SEARCH";
    private String searchText;
    private ILPIssueDef issue;
    private List<ILPCourseDef> courses;
    private boolean limitToSingleTopic;
    /**
     * Width of the context snippet in characters: half is taken before the hit and half after it,
     * then the snippet is widened to the nearest delimiter.
     */
    private int numCharsForMatchingSentence;
    /**
     * Checked by shouldAbort, so the search cancels itself only once the result count goes past
     * this value; the default of Integer.MAX_VALUE never triggers.
     */
    private int maxResults;
    private String sortKey;
    private ILPClassification filterByClassification;
    private String matchingSentenceInPlainText;
    /**
     * When true, space is left out of the delimiters that fillMatchingSentence_plainText_position
     * looks for when walking back, so the snippet may start earlier than the word of the hit.
     */
    private boolean breakMatchingSentenceAtStartOfSentence;
    /**
     * Used only in the warning logged when an issue cannot be searched; the targets actually
     * searched come from searchTargetList.
     */
    private ILPSearchItem.SearchTarget searchTarget;
    private ILPGlobalSearchQuery.GlobalSearchDataType          searchDataType      = ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT;
    private ILPGlobalSearchQuery.GlobalSearchSelectionType     searchSelectionType = ILPGlobalSearchQuery.GlobalSearchSelectionType.GLOBAL_SEARCH_SELECTION_TYPE_EQUAL;
    private ILPGlobalSearchQuery.GlobalSearchDisplayType       searchDisplayType   = ILPGlobalSearchQuery.GlobalSearchDisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT;
    /**
     * Supplies the topic and exercise settings filters; searchInTopics dereferences it without a
     * null check, so it must be set before a topic search.
     */
    private ILPSearchItemAggregator searchItemAggregator;
    /**
     * Targets are searched in list order for every issue, and a duplicate entry searches that
     * target twice.
     */
    private List<ILPSearchItem.SearchTarget> searchTargetList;

    public ILPExtendedSearchManager()
    {
        super(MAX_POOL_SIZE);

        // With 90, a hit gets up to 45 characters of context on each side before the snippet is
        // widened to a delimiter.
        this.numCharsForMatchingSentence = 90;
        this.maxResults = Integer.MAX_VALUE;
        this.courses = new ArrayList<>();
        this.searchTargetList = new ArrayList<>();
    }


    /**
     * Searches a single issue. Setting courses to null is what puts searchInEbook into
     * single-issue mode.
     */
    public void searchWithText_issue(String searchText, ILPIssueDef issue)
    {
        abortOperation();
        clearResults();

        this.searchText = searchText;
        this.issue      = issue;
        this.courses    = null;
        doBackgroundSearch();
    }

    /**
     * Wraps the course in a new one-element list and runs the multi-course search.
     */
    public void searchWithText_course(String searchText, ILPCourseDef course)
    {
        List<ILPCourseDef> courses = new ArrayList<>();
        courses.add(course);
        searchWithText_courses(searchText, courses);
    }

    /**
     * The list is stored by reference and read by the background thread, so it must not be changed
     * until the search finishes. Clearing issue selects course mode in searchInEbook.
     */
    public void searchWithText_courses(String searchText, List<ILPCourseDef> courses)
    {

        abortOperation();
        clearResults();

        this.searchText = searchText;
        this.courses    = courses;
        this.issue      = null;
        doBackgroundSearch();
    }

    /**
     * Queues searchInEbook on the base class's worker, so the public search methods return before
     * any result exists.
     */
    protected void doBackgroundSearch()
    {
        invokeOperationWithObject(new Runnable() {

            public void run() {
                try
                {
                    // Any exception escaping here, including a PersistenceException while fetching
                    // a course's issues, is logged and ends the operation.
                    searchInEbook();
                }
                catch (Exception e)
                {
                    logger.error("Could not do BackgroundSearch", e);
                }
            }
        });
    }

    /**
     * Runs on the worker thread. Exactly one of issue and courses is expected to be set: with
     * issue null, courses must be non-null. It ends by calling notifyDidFinish, even after a
     * cancellation.
     */
    public void searchInEbook() throws PersistenceException
    {
        // Both the copy and the split words are taken once, so every text in this run is scanned
        // for the same terms.
        String searchTextCopy = searchText;
        // Splits on single spaces only; "red  fox" gives the words "red", "", "fox".
        String[] searchTextWords = searchText.split(" ");

        // Returns without calling notifyDidFinish when the search was cancelled or interrupted
        // before it started.
        if (isCanceled() || Thread.currentThread().isInterrupted())
            return;

        int courseIndex = 0;

        // Each pass handles one course, or the single issue. The loop ends when every course is
        // done, when the issue pass is done, or when shouldAbort has set the canceled flag.
        while(!isCanceled()) {

            // Go through all Issues of all Courses or the one Issue
            Collection<ILPIssueDef> allIssuesOfCourses = new ArrayList<ILPIssueDef>();

            if(issue != null) 
                allIssuesOfCourses.add(issue);
            else {
                // courseIndex counts courses already handled, so reaching the list size means
                // every course has been searched.
                if(courses.size() == courseIndex)
                    break;

                // Fetches every issue of the course by its id and reference.
                Collection<ILPIssueDef> allIssuesOfCourse = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(courses.get(courseIndex).getCourseId(), courses.get(courseIndex).getReference());
                allIssuesOfCourses = allIssuesOfCourse;
                courseIndex++;
            }

            // Iterate through all Issues
            for (ILPIssueDef anIssue : allIssuesOfCourses) {
                try {
                    // Each search method returns true only when shouldAbort stopped it, and this
                    // variable keeps only the value from the last target in the list.
                    boolean results = false;

                    // Each search starts its count at 0, so the update-block arithmetic in
                    // scanPlainText counts results per target and per issue, not across the whole
                    // search.
                    for (SearchTarget item: searchTargetList) {
                        if(item == SearchTarget.SearchTargetTopic) {
                            results = searchInTopics(anIssue, searchTextCopy, searchTextWords, 0);
                        }

                        else if(item == SearchTarget.SearchTargetExercise) {
                            results =  searchInExercises(anIssue, searchTextCopy, searchTextWords, 0);
                        }

                        else if(item == SearchTarget.SearchTargetNote) {
                            results = searchInNotes(anIssue, searchTextCopy, searchTextWords, 0);
                        }
                    }
                    // Stops going through this course's issues once a search reported an abort;
                    // the canceled flag then ends the outer loop as well.
                    if (results)
                        break;
                } catch (Exception e) {
                    // A failure in one issue is logged and the search moves on to the next issue.
                    logger.warn("Could not search in issue: " + anIssue + " with target: " + searchTarget, e);
                }
            }

            // If looking in only one issue than this is done
            if(issue != null)
                break;
        }

        logger.debug("SearchManager found " + getResults().size() + " items with searchTest: " + searchText);
        // Called once, after the last course or issue, or after a cancellation.
        notifyDidFinish();
    }
    
    /**
     * Collects the notes attached to the issue's exercises and topics and scans their titles and
     * texts. Returns true only when shouldAbort fires between notes.
     */
    private boolean searchInNotes(ILPIssueDef anIssue, String searchTextCopy, String[] searchTextWords, int resultIndex) throws Exception
    {
        int currentIndex = resultIndex;
        Collection<ILPExercise> exercises = anIssue.getExercises();
        Collection<ILPTopic> topics = anIssue.getTopics();

        // An issue without exercises or topics cannot hold notes, so it is skipped before any
        // fetch.
        if (exercises.isEmpty() && topics.isEmpty())
            return false;

        Collection<ILPNote> notes = new ArrayList<>();

        // Get notes from exercises
        for (Iterator<ILPExercise> k = exercises.iterator(); k.hasNext();) {
            ILPExercise anExercise = k.next();
            // Annotated-image notes are excluded from both the exercise and the topic fetches.
            notes.addAll(ILPCourseManager.instance().fetchAllNotesFromExercise_except_type(anExercise, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE));
        }

        // Get notes from topics
        for (Iterator<ILPTopic> k = topics.iterator(); k.hasNext();) {
            ILPTopic aTopic = k.next();
            notes.addAll(ILPCourseManager.instance().fetchAllNotesFromTopic_except_type(aTopic, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE));
        }

        if (notes.isEmpty())
            return false;

        // Iterate through all Notes
        for (ILPNote anNote : notes) {

            // Checked once per note, so a cancellation takes effect before the next note's title
            // is scanned.
            if (shouldAbort())
                return true;

            // Search in Note Title
            if ((searchDataType == ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT || searchDataType == ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TITLE) && anNote.getTitle() != null) {
                // Titles may contain HTML and are converted to plain text first, so hit positions
                // refer to the plain text.
                String title = HTMLUtils.prettyPrintHTMLToPlainText(anNote.getTitle());
                int foundItems = scanPlainText(anNote.getPk(), searchTextCopy, searchTextWords, currentIndex, title, SearchResultLocation.SearchResultLocationNoteTitle, SearchTarget.SearchTargetNote);
                // scanPlainText returns the updated result count, so a larger value means at least
                // one title hit.
                boolean titleHit = foundItems > currentIndex;
                currentIndex = foundItems;
                // A note matched in its title is not searched in its text, so it gives title
                // results only.
                if (titleHit) {
                    continue;
                }
            }

            // Search in Note Text
            if (searchDataType == ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT && anNote.getText() != null) {
                // Only the TEXT data type reaches here; a TITLE search looks at note titles only.
                String text = HTMLUtils.prettyPrintHTMLToPlainText(anNote.getText());
                int foundItems = scanPlainText(anNote.getPk(), searchTextCopy, searchTextWords, currentIndex, text, SearchResultLocation.SearchResultLocationNoteText, SearchTarget.SearchTargetNote);
                currentIndex = foundItems;
            }
        }

        return false;
    }

    /**
     * Scans exercises that pass the settings filter and the optional classification filter.
     * Returns true only when shouldAbort fires between exercises.
     */
    private boolean searchInExercises(ILPIssueDef anIssue, String searchTextCopy, String[] searchTextWords, int resultIndex) throws Exception
    {
        int currentIndex = resultIndex;
        // The filter is null when no aggregator is set.
        Collection<ILPExercise> exercises = ILPCourseManager.instance().fetchAllExercisesFromIssue_exerciseSettingsFilter(anIssue, getExerciseSettingsFilter());

        if (exercises.isEmpty()) 
            return false;

        for (ILPExercise anExercise : exercises) {

            if (shouldAbort())
                return true;

            // With a classification filter, exercises that have no classifications or lack the
            // filter classification are skipped.
            if (filterByClassification != null) {
                Collection<ILPClassification> classifications = anExercise.getClassifications();
                if (CollectionUtils.isEmpty(classifications) || !anExercise.hasClassification(filterByClassification))
                    continue;
            }

            // search text
            if (searchDataType == ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT) {
                // The exercise's plain text is scanned as it is, without HTML conversion.
                String plainOriginalText = anExercise.getPlainText();
                if (plainOriginalText != null) {
                    int foundItems = scanPlainText(anExercise.getPk(), searchTextCopy, searchTextWords, currentIndex, plainOriginalText, ILPSearchItem.SearchResultLocation.SearchResultLocationExerciseText,  SearchTarget.SearchTargetExercise);
                    currentIndex = foundItems;
                }

                // Only essay, short-answer and keyboard-match exercises have their answers
                // searched as well.
                if (anExercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_ESSAY || anExercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_SHORTANSWER || anExercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_MATCH_KEYBOARD) {
                    // User answers and shared answers are converted from HTML and each hit records
                    // the answer's key, not the exercise's. Each kind gets its own result
                    // location.
                    for (ILPQuestion question : anExercise.getQuestions()) {
                        for (ILPAnswer answer : question.getUserAnswers()) {
                            String text = answer.getText();
                            if (text != null) {
                                String plainText = HTMLUtils.prettyPrintHTMLToPlainText(text);
                                int foundItems = scanPlainText(answer.getPk(), searchTextCopy, searchTextWords, currentIndex, plainText, ILPSearchItem.SearchResultLocation.SearchResultLocationAnswerUserText,  SearchTarget.SearchTargetExercise);
                                currentIndex = foundItems;
                            }

                        }

                        for (ILPAnswer answer : question.getSharedAnswers()) {
                            String text = answer.getText();
                            if (text != null) {
                                String plainText = HTMLUtils.prettyPrintHTMLToPlainText(text);
                                int foundItems = scanPlainText(answer.getPk(), searchTextCopy, searchTextWords, currentIndex, plainText, ILPSearchItem.SearchResultLocation.SearchResultLocationAnswerSharedText,  SearchTarget.SearchTargetExercise);
                                currentIndex = foundItems;
                            }
                        }
                    }
                }
            }

            else if (searchDataType == ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TITLE) {
                // A missing title becomes "", so scanPlainText gets a string. Title hits are
                // recorded with the exercise-text location.
                String title = anExercise.getTitle();
                if (title == null)
                    title = "";

                int foundItems = scanPlainText(anExercise.getPk(), searchTextCopy, searchTextWords, currentIndex, title, ILPSearchItem.SearchResultLocation.SearchResultLocationExerciseText,  SearchTarget.SearchTargetExercise);
                currentIndex = foundItems;
            }


        }

        return false;
    }
    /**
     * Scans each non-alias topic's title and text resource. Returns true only when shouldAbort
     * fires between topics.
     */
    private boolean searchInTopics(ILPIssueDef anIssue, String searchTextCopy, String[] searchTextWords, int resultIndex) throws Exception
    {
        int currentIndex = resultIndex;

        // Prefers the topic filter derived from the dashboard filter when the aggregator has one.
        ILPTopicSettingsFilter topicFilter = searchItemAggregator.hasDashboardSettingsFilter() ? searchItemAggregator.getTopicFilterFromDashboardFilter() : searchItemAggregator.getTopicSettingsFilter();
        List<ILPTopic> topics = ILPCourseManager.instance().fetchTopicsFromIssue_topicFilter(anIssue, topicFilter);

        if (topics == null) {
            logger.warn("No topics found in searchInEbook using issue: " + anIssue);
            return false;
        }

        for (ILPTopic aTopic : topics) {
            // Alias topics are skipped before any refresh or filter work.
            if (aTopic.isAliasTopic()) {
                continue;
            }
            // Reloads the topic from persistence before its classifications and resource are read.
            ILPPersistenceManager.instance().refreshTopic(aTopic);

            if (shouldAbort())
                return true; 

            // filter OK?
            if (filterByClassification != null) {
                Collection<ILPClassification> classifications = aTopic.getClassifications();
                if (CollectionUtils.isEmpty(classifications) || !aTopic.hasClassification(filterByClassification))
                    continue;
            }

            // A topic without a resource gets one more refresh; if it still has none, the topic is
            // skipped, even for a TITLE-only search.
            ILPResource aTextResource = aTopic.getResource();
            if (aTextResource == null) {
                ILPPersistenceManager.instance().refreshTopic(aTopic);
                aTextResource = aTopic.getResource();
                if (aTextResource == null)
                    continue;
            }

            String title = aTopic.getTitle();
            String text = "";
            if (title == null)
                title = "";

            StringBuffer stringBuffer = null;
            if (searchDataType == ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT) {
                // When resources already contain their title, prepending it again would match the
                // title twice; user topics still get the title prepended.
                boolean resourcesContainTitle = ApplicationConfig.instance().getBoolean(ILPBookTypes.kApplicationConfigTextResourcesContainTitle, false);

                String resourceText = aTextResource.getPlainDataString();
                if (resourceText != null)
                    text = resourceText;

                int textLength = text.length();
                // Example: title "Cells" with text "Plants grow" gives "Cells Plants grow" unless
                // the config flag is on and the topic is not a user topic. The +2 in the capacity
                // leaves room for the separating space.
                if (resourcesContainTitle && aTopic.isUserTopic() == false) {
                    stringBuffer = new StringBuffer(textLength);
                } else {
                    stringBuffer = new StringBuffer(textLength + title.length() + 2);
                    stringBuffer.append(title).append(" ");
                }

                stringBuffer.append(text);
            }
            else if (searchDataType == ILPGlobalSearchQuery.GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TITLE) {
                // stringBuffer is set only for the TEXT and TITLE data types.
                stringBuffer = new StringBuffer(title);
            }

            // Every topic hit is recorded at the topic-text location, whether it came from the
            // title or the text.
            int foundItems = scanPlainText(aTopic.getPk(), searchTextCopy, searchTextWords, currentIndex, stringBuffer.toString(), ILPSearchItem.SearchResultLocation.SearchResultLocationTopicText, SearchTarget.SearchTargetTopic);
            currentIndex = foundItems;
        }

        return false;
    }

    /**
     * Finds hits in text one after another and adds one result per hit. Takes the running count
     * numberOfResults and returns it raised by the number of results added.
     */
    private int scanPlainText(int pk, String completeWord, String[] words, int numberOfResults, String text, SearchResultLocation searchResultLocation, ILPSearchItem.SearchTarget searchTarget)
    {
        // Matching ignores case, so "Cell" finds "cell" and "CELL".
        NSScanner scanner = new NSScanner(text);
        scanner.setCaseSensitive(false);
        // In word mode searchTerm is replaced by the word that matched, so it can differ from
        // completeWord after the first hit.
        String searchTerm = completeWord;
        int resultCharInPlainText = 0;
        // running count of additional occurrences found in the matching sentences of this text
        int explodedWordsCountTotal = 0;
        // Each pass finds one hit and then moves the scanner to the end of that hit's snippet, so
        // later hits inside the same snippet are counted but get no result of their own.
        while(!scanner.isAtEnd() && !isCanceled()) {
            boolean found = false;

            if (shouldAbort()) {
                return numberOfResults;
            }

            // An empty search term counts as a hit at the current position, so the text is cut
            // into consecutive snippets that each become a result.
            if (!StringUtils.isEmpty(searchTerm)) {
                // Any selection type other than EQUAL searches the split words one at a time. Only
                // AND requires every word; the other types accept any word.
                if(searchSelectionType != ILPGlobalSearchQuery.GlobalSearchSelectionType.GLOBAL_SEARCH_SELECTION_TYPE_EQUAL) {
                    // Remembered so each word is tried from the same starting point.
                    int scanLocation = scanner.scanLocation();
                    int scanLocationNearest = Integer.MAX_VALUE;
                    String nearestWord = null;

                    // search for each word of the search text
                    for (String searchWord : words) {
                        // scan the word from the searchWord
                        if (scanner.scanString_intoString(searchWord, null) || (scanner.scanUpToString_intoString(searchWord, null) && scanner.scanString_intoString(searchWord, null)))
                            found = true;
                        else found = false;

                        // If one not found is required then avoid other check
                        if(found == false && searchSelectionType == ILPGlobalSearchQuery.GlobalSearchSelectionType.GLOBAL_SEARCH_SELECTION_TYPE_AND) {
                            // In AND mode one missing word ends the search of this text, because
                            // found stays false.
                            nearestWord = null;
                            break;
                        }

                        // Get scanlocation and match with word for getting best hit
                        if(found && scanner.scanLocation() < scanLocationNearest) {
                            // Keeps the word whose match ends first. Example: for "cat dog" in "a
                            // dog and a cat", "dog" ends at 5 and "cat" at 15, so "dog" is chosen.
                            scanLocationNearest = scanner.scanLocation();
                            nearestWord = searchWord;
                        }

                        // Rewinds so the next word is tried from the same start, not from after
                        // this word's match.
                        scanner.setScanLocation(scanLocation);
                    }

                    // scan for best hit in current sentence
                    if(nearestWord != null) {
                        // Moves to the end of the nearest hit and makes its word the term used for
                        // the snippet, the word and the occurrence count.
                        scanner.setScanLocation(scanLocationNearest);
                        searchTerm = nearestWord;
                        found = true;
                    }
                }
                else {
                    // Matches the whole search text as one phrase, either at the current position
                    // or after skipping up to it.
                    if(scanner.scanString_intoString(searchTerm, null) || (scanner.scanUpToString_intoString(searchTerm, null) && scanner.scanString_intoString(searchTerm, null)))
                        found = true;
                    else found = false;
                }
            }
            else
                found = true;

            // No further hit means this text is done.
            if (!found)
                break;

            // The scanner sits just after the matched term, so this position is the end of the
            // hit.
            resultCharInPlainText = scanner.scanLocation();
            SearchResult result = fillMatchingSentence_plainText_position(text, resultCharInPlainText);
            int pos = result.getPosition();
            // Continues scanning after the snippet, not after the hit.
            scanner.setScanLocation(pos);
            String matchingSentenceInPlainText = result.getMatchingSentenceInPlainText();
            // Counts the pieces of the snippet split on the term. Example: "a cat, one cat..."
            // split on "cat" gives 3 pieces, so explodedWordsCountLeft is 2.
            int explodedWordsCount = matchingSentenceInPlainText.toLowerCase().split(Pattern.quote(searchTerm.toLowerCase())).length;
            // Passes the number of space-separated words in the term, so a phrase hit extends back
            // over all of its words.
            String matchingWordInPlainText = fillMatchingWord_plainText_position(text, searchTerm, resultCharInPlainText, searchTerm.split(" ").length);
            int explodedWordsCountLeft = explodedWordsCount - 1;
            // Gets the total from earlier snippets of this text, before this snippet's count is
            // added.
            ILPSearchItem searchItem = new ILPSearchItem(searchTerm, resultCharInPlainText, matchingSentenceInPlainText, explodedWordsCountTotal, explodedWordsCountLeft, pk, searchResultLocation, matchingWordInPlainText);
            searchItem.setResultType(searchTarget);
            explodedWordsCountTotal += explodedWordsCountLeft;

            // Results found after a cancellation are dropped and not counted.
            if (!isCanceled()) {
                addResult(searchItem);
                numberOfResults++;
            }

            if (!isCanceled()) {
                // Sends an update each time the running count reaches a multiple of the block
                // size.
                if ( numberOfResults % getUpdateBlockSize()  == 0) {
                    notifyDidUpdate();
                }
            }

            // With limitToSingleTopic, at most one result comes from each scanned text.
            if (limitToSingleTopic)
                break;
        }

        // notify update
        if (numberOfResults > 0 ) {
            // Repeats the block check once the text is done, so an update is only sent here when
            // the final count is a multiple of the block size.
            if (numberOfResults % getUpdateBlockSize() == 0) {
                notifyDidUpdate();
            }
        }

        return numberOfResults;
    }

    /**
     * Returns the whole word, or the phrase of matchingWordNumber words, that contains the hit
     * ending at resultCharInPlainText, bounded by the delimiter characters.
     */
    private String fillMatchingWord_plainText_position(String text, String searchWord, int resultCharInPlainText, int matchingWordNumber)
    {
        // An empty term has no word to return.
        if(searchWord.length() == 0)
            return "";

        int count = 0;
        // Characters that separate words; each one counts as a word boundary when walking back.
        String token = " .,:;!?\\()\"/-{}[]=•«»";

        // if digit find on other tokens
        if(Character.isDigit(searchWord.charAt(0)))
            token = " ,:;!?\\()\"/{}[]=•«»";


        // Starts on the last character of the hit.
        int charPosition = resultCharInPlainText - 1;
        int startPosOfKeyword = 0;
        int endPosOfKeyword = 0;

        try {
            // count items to get start pos
            while (true) {
                // Example: in "the big cat" with "cat" ending at 11, the walk back goes through
                // 10, 9 and 8 and reaches the space at 7, making the count 1.
                if (token.contains("" + text.charAt(charPosition)))
                    count++;

                // At index 0 the walk stops without stepping forward, so a delimiter at index 0
                // stays in the word until trim.
                if (charPosition == 0)
                    break;
                
                // Steps forward past the delimiter that completed the count, so in the example
                // above the word starts at 8.
                if(count == matchingWordNumber) {
                    charPosition++;
                    break;
                }

                charPosition--;
            }

            // Then scans forward from the end of the hit to the next delimiter, so a partial hit
            // such as "ca" still returns "cat".
            startPosOfKeyword = charPosition;
            charPosition = resultCharInPlainText;

            // count items to get end pos
            while (charPosition < text.length()) {
                if (token.contains("" + text.charAt(charPosition)))
                    break;

                charPosition++;
            }

            endPosOfKeyword = charPosition;
            // Trimming removes a leading space kept when the walk stopped at index 0.
            return text.subSequence(startPosOfKeyword, endPosOfKeyword).toString().trim();
        }

        catch(Exception e) {
            // Any out-of-range index, as when the hit ends at position 0, is logged and yields an
            // empty word.
            logger.error("Could not get plaintext word from search result.");
        }

        return "";
    }

    /**
     * Shared cancellation check for all search loops. Once it fires, the canceled flag stays set,
     * so the remaining loops and the isCanceled checks also stop.
     */
    private boolean shouldAbort()
    {
        // numberOfResults() comes from the base class and is compared strictly, so the search
        // stops only after the count has gone past maxResults.
        if (isCanceled() == true || numberOfResults() > maxResults || Thread.currentThread().isInterrupted()) 
        {
            setCanceled(true);
            return true;
        }
        
        return false;
    }

    /**
     * Cuts a snippet around the hit ending at resultCharInPlainText and returns it with "..."
     * added, plus the snippet end index at which scanning resumes.
     */
    private SearchResult fillMatchingSentence_plainText_position(String searchText, int resultCharInPlainText)
    {
        // Starts on the last character of the hit. The max keeps it at 0 or above when the hit
        // ends at position 0.
        int internPos = Math.max(0, resultCharInPlainText - 1);
        // Lower bound for the backward walk. Example: with the default 90 and a hit ending at 100,
        // internPos is 99 and the bound is 54.
        int start = Math.max(0, internPos - numCharsForMatchingSentence / 2);

        // Without the flag, space is a stop character, so the snippet starts at the word holding
        // the end of the hit. With it, the walk goes back to punctuation or to the bound.
        String singleSentenceEnd = breakMatchingSentenceAtStartOfSentence ? ".:!;?)-" : ".:!;?)- ";
        
        // find start of sentence
        while (internPos >= start && singleSentenceEnd.contains("" + searchText.charAt(internPos)) == false) {
            // The loop condition stops the walk at -1 at the latest, so charAt never gets a
            // negative index.
            internPos--;
        }
        // Skips the stop character, or stays at the bound when none was found.
        start = internPos + 1;

        // now find end of sentence
        int end = Math.min(searchText.length(), resultCharInPlainText + numCharsForMatchingSentence / 2);
        // The end may move at most 20 characters past the half-width point. Example: a hit ending
        // at 100 starts at 145 and looks no further than 165.
        int max = Math.min(end + 20, searchText.length());  // the longest part we will search
        String sentenceEnd = " .,:!;?";
        
        while (end < max) {
            // The post-increment keeps the delimiter that was found inside the snippet.
            if (sentenceEnd.contains("" + searchText.charAt(end++)) == true) {
                break;
            }
        }   
        
        // If no snippet can be cut, a warning is logged and null is returned.
        if (start <= end) {
            String matchingString = searchText.substring(start, end);            
            return new SearchResult(matchingString + "...", end);
        }
        else {
            logger.warn("invalid pos");
        }
        
        return null;  
    }

    
    public String getSortKey()
    {
        return sortKey;
    }

    public void setSortKey(String sortKey)
    {
        this.sortKey = sortKey;
    }

    public String getSearchText()
    {
        return searchText;
    }

    public void setSearchText(String searchText)
    {
        this.searchText = searchText;
    }

    public ILPIssueDef getIssue()
    {
        return issue;
    }

    public void setIssue(ILPIssueDef issue)
    {
        this.issue = issue;
    }

    public List<ILPCourseDef> getCourses()
    {
        return courses;
    }

    public void setCourses(List<ILPCourseDef> courses)
    {
        this.courses = courses;
    }

    public boolean isLimitToSingleTopic()
    {
        return limitToSingleTopic;
    }

    /**
     * Read on each hit in scanPlainText; when true, scanning of each text stops after its first
     * result.
     */
    public void setLimitToSingleTopic(boolean limitToSingleTopic)
    {
        this.limitToSingleTopic = limitToSingleTopic;
    }

    public int getNumCharsForMatchingSentence()
    {
        return numCharsForMatchingSentence;
    }

    /**
     * Half of this value is used on each side of a hit; see
     * fillMatchingSentence_plainText_position.
     */
    public void setNumCharsForMatchingSentence(int numCharsForMatchingSentence)
    {
        this.numCharsForMatchingSentence = numCharsForMatchingSentence;
    }

    public int getMaxResults()
    {
        return maxResults;
    }

    /**
     * Compared strictly in shouldAbort, so the result count must go past this value before the
     * search cancels itself.
     */
    public void setMaxResults(int maxResults)
    {
        this.maxResults = maxResults;
    }

    public ILPClassification getFilterByClassification()
    {
        return filterByClassification;
    }

    public void setFilterByClassification(ILPClassification filterByClassification)
    {
        this.filterByClassification = filterByClassification;
    }

    public boolean isBreakMatchingSentenceAtStartOfSentence()
    {
        return breakMatchingSentenceAtStartOfSentence;
    }

    /**
     * Only changes the target named in the warning log; searches use searchTargetList.
     */
    @Deprecated
    public void setSearchTarget(ILPSearchItem.SearchTarget searchTarget)
    {
        this.searchTarget = searchTarget;
    }

    public void setBreakMatchingSentenceAtStartOfSentence(boolean breakMatchingSentenceAtStartOfSentence)
    {
        this.breakMatchingSentenceAtStartOfSentence = breakMatchingSentenceAtStartOfSentence;
    }

    /**
     * searchInTopics fills its text only for the TEXT and TITLE data types.
     */
    public void setSearchDataType(ILPGlobalSearchQuery.GlobalSearchDataType dataType) {
        searchDataType = dataType;
    }

    public void setSearchSelectionType(ILPGlobalSearchQuery.GlobalSearchSelectionType selectionType) {
        searchSelectionType = selectionType;
    }

    public void setSearchDisplayType(ILPGlobalSearchQuery.GlobalSearchDisplayType displayType) {
        searchDisplayType  = displayType;
    }

    public ILPGlobalSearchQuery.GlobalSearchSelectionType getSearchSelectionType() {
        return searchSelectionType;
    }

    public ILPGlobalSearchQuery.GlobalSearchDisplayType getSearchDisplayType() {
        return searchDisplayType;
    }

    public ILPGlobalSearchQuery.GlobalSearchDataType getSearchDataType() {
        return searchDataType ;
    }

    public void setSearchItemAggregator(ILPSearchItemAggregator searchItemAggregator) {
        this.searchItemAggregator = searchItemAggregator;
    }

    /**
     * Returns null when no aggregator is set, and prefers the dashboard-derived filter when the
     * aggregator has one.
     */
    public ILPExerciseSettingsFilter getExerciseSettingsFilter() {
        ILPExerciseSettingsFilter exerciseSettingsFilter = null;

        if(searchItemAggregator != null) {
            if(searchItemAggregator.hasDashboardSettingsFilter())
                exerciseSettingsFilter = searchItemAggregator.getExerciseFilterFromDashboardFilter();
            else
                exerciseSettingsFilter = searchItemAggregator.getExerciseSettingsFilter();
        }

        return  exerciseSettingsFilter;
    }

    /**
     * Replaces the list by reference, so later addSearchTarget calls add to the caller's list.
     */
    public void setSearchTargetList(List<ILPSearchItem.SearchTarget> searchTargetList) {
        this.searchTargetList = searchTargetList;
    }

    /**
     * Does nothing when the list was set to null.
     */
    public void addSearchTarget(ILPSearchItem.SearchTarget target) {
        if(searchTargetList != null)
            this.searchTargetList.add(target);
    }
}
