package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.search.ILPExtendedSearchManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.co.ILPViewTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used as a controller for the exercise settings search.
 */
public class ILPExerciseSettingsViewController extends ILPAbstractSettingsViewController {
	private static ILogger logger = ILPLogManager.getLogger(ILPExerciseSettingsViewController.class);

	/**
	 * Snapshot of the filter as it stood after the last search or filter-changed event; the
	 * "filter" command compares the live filter against it to skip unchanged requests and to
	 * detect a switch between issue and course scope. It starts as a fresh filter, so the first
	 * comparison is against that filter's defaults.
	 */
	private ILPExerciseSettingsFilter lastSearchFilter;

	public ILPExerciseSettingsViewController(ILPAbstractDetailViewController.BrowserViewControllerDelegate withDelegate) {
		super(withDelegate);
		this.lastSearchFilter = new ILPExerciseSettingsFilter();
		initSearchManager();
	}

	@Override
	protected void initSearchManager() {
		// Results are sorted by "ZORDER" and limited to exercises; this controller is the
		// delegate, so background search results come back here.
		searchManager = new ILPExtendedSearchManager();
		searchManager.setSortKey("ZORDER");
		searchManager.setNumCharsForMatchingSentence(ILPViewTypes.SEARCH_NUM_CHARS_FOR_MATCHING_SENTENCE);
		searchManager.setMaxResults(ILPViewTypes.SEARCH_MAX_RESULTS);
		searchManager.setUpdateBlockSize(ILPViewTypes.SEARCH_UPDATE_BLOCK_SIZE);
		searchManager.setBreakMatchingSentenceAtStartOfSentence(true);
		searchManager.setDelegate(this);
		searchManager.setSearchItemAggregator(searchItemAggreagator);
		searchManager.addSearchTarget(ILPSearchItem.SearchTarget.SearchTargetExercise);
	}

	/**
	 * The background search is started with the filter's current text before the page HTML is
	 * built and set on the web view; the cast relies on instantiateHtmlBuilder creating an
	 * exercise settings builder.
	 */
	public void showExerciseSettings(ILPIssueDef withIssue) {
		currentIssue = withIssue;
		doBackgroundSearch(this, searchItemAggreagator.getExerciseSettingsFilter().getSearchText());
		String html = ((ILPExerciseSettingsHTMLBuilder) htmlBuilder).getExerciseSettingsFilter(
				searchItemAggreagator, pageNavigation, searchItemAggreagator.searchWords(), currentIssue());
		webView.setText(html);
	}

	private ILPIssueDef currentIssue() {
		// An explicitly set issue wins; otherwise the registry's current issue is used on every
		// call, so the scope follows the registry until showExerciseSettings sets one.
		return currentIssue != null ? currentIssue : ILPBookRegistry.instance().getCurrentIssue();
	}

	//
	// Delegate
	//

	public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebViewSearchWeb webView, NSURLRequest request,
			WebHelper.UIWebViewNavigationType navigationType) {
		// A URL identical to the previous one is dropped without acting, so submitting exactly the
		// same filter URL twice in a row triggers nothing; returning false also stops the web view
		// from loading it.
		if (lastURL.equals(request.getUrl().toString()))
			return false;
		lastURL = request.getUrl().toString();

		String urlString = pruneURLString(request.getUrl().toExternalForm());
		if (urlString.startsWith("http://board/")) {
			String command = StringHelper.extractCommandFromUrl_after(urlString, "http://board/");
			Map<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);

			if (command.equals("loaded")) {
				// Sent once the page has loaded: the word list, classification list and master
				// table of contents are filled into the fresh page.
				injectWordList();
				createClassificationlist();
				enableMasterToc();
				return false;
			}

			if (command.equals("filter")) {
				// All parameters are written into the live filter first, so every following
				// comparison is between the new state and the snapshot.
				updateSettingsFilter(parameters);

				// Nothing changed when the filter equals the snapshot and the classification
				// expansion state matches the "displayAllClassifications" parameter.
				if (this.getExerciseSettingsFilter().equals(lastSearchFilter)
						&& classificationsExpanded == this.getBooleanValue(parameters.get("displayAllClassifications"))) {
					return false;
				}

				// Switching between issue and course scope clears the selected classifications,
				// because the available classification set changes with the scope.
				if (this.getExerciseSettingsFilter().isShowAllIssues() != lastSearchFilter.isShowAllIssues()) {
					this.getExerciseSettingsFilter().setSelectedClassifications(new ArrayList<ILPClassification>());
				}

				// Here we need to reload the classification
				createClassificationlist();

				// limit by words
				if (this.getExerciseSettingsFilter().hasFilterText()) {
					// With search text, a word search runs and only the snapshot is updated; no
					// filter-changed event is sent from this path.
					doBackgroundSearch(this, searchItemAggreagator.getExerciseSettingsFilter().getSearchText());
					updateLastSearchFilter();
					return false;
				}

				// clean up the word list
				emptyWordList();
				// Without search text the word list is emptied and no word stays selected.
				this.getExerciseSettingsFilter().setSelectedWord(null);

				// When only a non-empty classification name prefix differs from the snapshot, the
				// list refreshed above is all that is needed, so the snapshot is updated without
				// sending an event; an empty prefix falls through to the event.
				if (this.getExerciseSettingsFilter().hasClassificationSearchText()
						&& !this.getExerciseSettingsFilter().getClassificationSearchText()
								.equals(lastSearchFilter.getClassificationSearchText())) {
					updateLastSearchFilter();
					return false;
				}

				// send event
				sendFilterChangedEvent();
				return false;
			}

			if (command.equals("navigation")) {
				// The target is the text after "/"; values other than "search" and "bookmarks"
				// keep the current navigation, but the page is still re-rendered.
				String target = StringHelper.extractPostfixAfter(urlString, "/");
				if (target.equals("search")) {
					pageNavigation = PageNavigation.SEARCH;
				} else if (target.equals("bookmarks")) {
					pageNavigation = PageNavigation.BOOKMARKS;
				}
				// reload HTML page to display the page navigation
				showExerciseSettings(currentIssue());
				return false;
			}

			if (command.equals("classificationSelected")) {
				String value = parameters.get("value");
				if (StringUtils.isNotEmpty(value)) {
					// An empty value stores null as the selection, which createClassificationlist
					// treats as nothing selected; search text and selected word are then cleared
					// so the classification choice alone drives the event.
					this.getBaseSettingsFilter().setSelectedClassifications(getSelectedClassifications(value));
				} else {
					this.getBaseSettingsFilter().setSelectedClassifications(null);
				}
				// reset search word
				this.getExerciseSettingsFilter().setSearchText("");
				this.getExerciseSettingsFilter().setSelectedWord("");
				searchItemAggreagator.resetWordList();
				sendFilterChangedEvent();
				return false;
			}

			if (command.equals("match")) {
				// The master view is maximized before searching by the word found after "value="
				// in the URL.
				ILPViewRegistry.instance().getViewMediator().maximizeCurrentMasterView();
				String value = StringHelper.extractPostfixAfter(urlString, "value=");
				executeSearchAndSearchByWord(value);
				return false;
			}

			// close the filter bar
			if (command.equals("deactivateFilter")) {
				sendFilterResetEvent();
				return false;
			}
		}

		// close the filter bar
		if (urlString.startsWith("http://exercises")) {
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.close.filter");
			return false;
		}

		return true;
	}

	/**
	 * Builds the classification choices for the current scope, refreshing each from persistence. A
	 * classification stays if its name starts with the classification search text, ignoring case;
	 * otherwise it stays only if selected. Example: text "alg", names "Algebra" and "Geometry",
	 * nothing selected gives ["Algebra"]. On any exception only a log entry is written and the
	 * previous matched list is neither replaced nor injected.
	 */
	private void createClassificationlist() {
		try {
			List<ILPClassification> matchedClassifications = new ArrayList<ILPClassification>();
			if (getExerciseSettingsFilter().isShowAllIssues()) {
				matchedClassifications
						.addAll(searchItemAggreagator.getExerciseClassificationsOfCourse(currentIssue().getCourse()));
			} else {
				matchedClassifications
						.addAll(searchItemAggreagator.getExerciseClassificationsOfIssue(currentIssue()));
			}
			Iterator<ILPClassification> classIterator = matchedClassifications.iterator();
			while (classIterator.hasNext()) {
				ILPClassification classification = classIterator.next();
				ILPPersistenceManager.instance().refreshClassification(classification);
				// A null search text becomes "", and every name starts with "", so with no prefix
				// no classification is removed.
				if (classification.getName().toLowerCase().startsWith(
						StringUtils.defaultString(searchItemAggreagator.getExerciseSettingsFilter().getClassificationSearchText()).toLowerCase())) {
					continue;
				}
				// A null selection removes every classification that failed the prefix test.
				if (getExerciseSettingsFilter().getSelectedClassifications() == null) {
					classIterator.remove();
				} else if (!getExerciseSettingsFilter().getSelectedClassifications().contains(classification)) {
					classIterator.remove();
				}
			}
			getExerciseSettingsFilter().setMatchedClassifications(matchedClassifications);
			injectClassificationListExerciseSettings();
		} catch (Exception e) {
			if (searchItemAggreagator.getExerciseSettingsFilter().isShowAllIssues()) {
				logger.error("Could not fetch categories from course or course: " + currentIssue().getCourse());
			} else {
				logger.error("Could not fetch categories from issue or course: " + currentIssue());
			}
		}
	}

	@Override
	protected void doBackgroundSearch(AbstractBackgroundOperationManager.BackgroundOperationManager withDelegate,
			String text) {
		// Delegate and aggregator are set again on each call, so a replacement aggregator from
		// setSearchItemAggreagator is used by the next search.
		searchManager.setDelegate(withDelegate);
		searchManager.setSearchItemAggregator(searchItemAggreagator);
		if (searchItemAggreagator.getExerciseSettingsFilter().isShowAllIssues()) {
			searchManager.searchWithText_course(text, currentIssue().getCourse());
		} else {
			searchManager.searchWithText_issue(text, currentIssue());
		}
	}

	public void setSearchWord(String searchWord) {
		// Only stores the text; no search starts until doBackgroundSearch or showExerciseSettings
		// runs.
		searchItemAggreagator.getExerciseSettingsFilter().setSearchText(searchWord);
	}

	@Override
	public void searchAndSelectSearchWord(String selectedWord) {
		// The selected word is set before the search so the results reflect it; the existing
		// search text is reused.
		searchItemAggreagator.getExerciseSettingsFilter().setSelectedWord(selectedWord);
		doBackgroundSearch(this, searchItemAggreagator.getExerciseSettingsFilter().getSearchText());
	}

	private void updateSettingsFilter(Map<String, String> parameters) {
		// The selected word is cleared first, so a filter submit never keeps a previously chosen
		// word.
		searchItemAggreagator.getExerciseSettingsFilter().setSelectedWord(null);

		// filter all issues
		boolean showAllIssues = getBooleanValue(parameters.get("allIssues"));
		searchItemAggreagator.getExerciseSettingsFilter().setShowAllIssues(showAllIssues);

		// filter by processed
		ILPExerciseSettingsFilter.ShowExerciseProcessed processed = getProgressValue(parameters.get("progress"));
		searchItemAggreagator.getExerciseSettingsFilter().setProcessed(processed);

		// filter by exercise difficulty
		List<ILPExercise.ExerciseDifficultyType> exerciseDifficulty = getDifficultyValue(
				parameters.get("difficultyEasy"), parameters.get("difficultyModerate"),
				parameters.get("difficultyDifficult"));
		searchItemAggreagator.getExerciseSettingsFilter().setExerciseDifficulty(exerciseDifficulty);

		// filter by user solution rating
		ILPExerciseSettingsFilter.ShowExerciseRating showExerciseRating = getRatingValue(parameters.get("rating"));
		searchItemAggreagator.getExerciseSettingsFilter().setExerciseRating(showExerciseRating);

		// filter by word (in search box)
		String searchText = parameters.get("searchText").trim();
		searchItemAggreagator.getExerciseSettingsFilter().setSearchText(searchText);
		if (StringUtils.isEmpty(searchText)) {
			// An empty search text also resets the aggregator's word list.
			searchItemAggreagator.resetWordList();
		}

		// filter by classification (in search box)
		String classificationSearchText = parameters.get("classificationSearchText");
		if (classificationSearchText != null) {
			classificationSearchText = classificationSearchText.trim();
		}
		searchItemAggreagator.getExerciseSettingsFilter().setClassificationSearchText(classificationSearchText);

		// filter by users shared
		ILPExerciseSettingsFilter.ShowExerciseShared execiseSharedValue = getExeciseSharedValue(
				parameters.get("userTopicShared"));
		searchItemAggreagator.getExerciseSettingsFilter().setShowExerciseShared(execiseSharedValue);

		// filter by bookmarked
		boolean bookmarked = this.getBooleanValue(parameters.get("bookmarked"));
		searchItemAggreagator.getExerciseSettingsFilter().setBookmarked(bookmarked);
	}

	private ILPExerciseSettingsFilter.ShowExerciseShared getExeciseSharedValue(String execiseShared) {
		// Blank, "all" and any unrecognized value all map to showing every exercise regardless of
		// sharing.
		if (StringHelper.isBlank(execiseShared)) {
			return ILPExerciseSettingsFilter.ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL;
		}
		if (execiseShared.equals("all")) {
			return ILPExerciseSettingsFilter.ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL;
		} else if (execiseShared.equals("received")) {
			return ILPExerciseSettingsFilter.ShowExerciseShared.SHOW_EXERCISE_SHARED_RECEIVED;
		} else if (execiseShared.equals("sent")) {
			return ILPExerciseSettingsFilter.ShowExerciseShared.SHOW_EXERCISE_SHARED_SENT;
		}
		return ILPExerciseSettingsFilter.ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL;
	}

	/**
	 * Return an exercise processed settings
	 */
	private ILPExerciseSettingsFilter.ShowExerciseProcessed getProgressValue(String processedValue) {
		// Blank and "all" mean no progress filter; a value other than "solved" or "unsolved"
		// yields null.
		if (StringHelper.isBlank(processedValue) || processedValue.equals("all")) {
			return ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL;
		} else if (processedValue.equals("solved")) {
			return ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED;
		} else if (processedValue.equals("unsolved")) {
			return ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED;
		}
		return null;
	}

	/**
	 * Get the selected difficulty type
	 */
	private List<ILPExercise.ExerciseDifficultyType> getDifficultyValue(String easy, String moderate,
			String difficult) {
		// Boolean.valueOf is true only for "true" in any case, so missing parameters count as
		// unchecked; e.g. easy "true", moderate null, difficult "TRUE" gives [EASY, HEAVY], and
		// none checked gives an empty list.
		List<ILPExercise.ExerciseDifficultyType> exerciseDifficulty = new ArrayList<ILPExercise.ExerciseDifficultyType>();
		boolean filterByEasy = Boolean.valueOf(easy);
		boolean filterByModerate = Boolean.valueOf(moderate);
		boolean filterByHeavy = Boolean.valueOf(difficult);

		if (filterByEasy) {
			exerciseDifficulty.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY);
		}
		if (filterByModerate) {
			exerciseDifficulty.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE);
		}
		if (filterByHeavy) {
			exerciseDifficulty.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY);
		}
		return exerciseDifficulty;
	}

	/**
	 * Get the rating corresponding to the given value
	 */
	private ILPExerciseSettingsFilter.ShowExerciseRating getRatingValue(String ratingValue) {
		// Blank and "all" mean no rating filter; a value other than "wrong", "almost" or "correct"
		// yields null.
		if (StringHelper.isBlank(ratingValue) || ratingValue.equals("all")) {
			return ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALL;
		} else if (ratingValue.equals("wrong")) {
			return ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG;
		} else if (ratingValue.equals("almost")) {
			return ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST;
		} else if (ratingValue.equals("correct")) {
			return ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT;
		}
		return null;
	}

	public void injectClassificationListExerciseSettings() {
		// Nothing is injected until createClassificationlist has stored a matched list.
		if (searchItemAggreagator.getExerciseSettingsFilter().getMatchedClassifications() == null) {
			return;
		}
		List<ILPClassification> matchedClassifications = searchItemAggreagator.getBaseSettingsFilter()
				.getMatchedClassifications();
		List<ILPClassification> selectedClassifications = searchItemAggreagator.getBaseSettingsFilter()
				.getSelectedClassifications();
		List<String> classificationNames = new ArrayList<String>();
		for (ILPClassification classification : matchedClassifications) {
			classificationNames.add(classification.getName());
		}
		List<String> selectedClassificationNames = new ArrayList<String>();
		if (selectedClassifications != null && !selectedClassifications.isEmpty()) {
			for (ILPClassification classification : selectedClassifications) {
				selectedClassificationNames.add(classification.getName());
			}
		}

		String html = null;
		// with many classifications only the selected ones are shown unless filtered or expanded
		if (searchItemAggreagator.getAmountOfExercsieClassifications(currentIssue()) >= 20
				&& !getExerciseSettingsFilter().hasClassificationSearchText()) {
			if (!classificationsExpanded) {
				html = htmlBuilder.getMultiSelectionMatchList(selectedClassificationNames,
						selectedClassificationNames);
			} else {
				html = htmlBuilder.getMultiSelectionMatchList(classificationNames, selectedClassificationNames);
			}
		} else {
			html = htmlBuilder.getMultiSelectionMatchList(classificationNames, selectedClassificationNames);
		}

		// Final copies let the anonymous Runnable capture the web view and HTML; the list markup
		// replaces the page element matching ".pjsInjectListItemsMultiSelection" on the UI thread.
		final UIWebViewSearchWeb webView = this.webView;
		final String finalHtml = html;
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {

			@Override
			public void run() {
				webView.injectHtmlReplace(finalHtml, ".pjsInjectListItemsMultiSelection");
			}
		});
	}

	/**
	 * The live filter belongs to the aggregator, so replacing the aggregator also replaces this
	 * filter.
	 */
	public ILPExerciseSettingsFilter getExerciseSettingsFilter() {
		return searchItemAggreagator.getExerciseSettingsFilter();
	}

	@Override
	public void setSearchItemAggreagator(ILPSearchItemAggregator searchItemAggrement) {
		this.searchItemAggreagator = searchItemAggrement;
	}

	/**
	 * Remembers the current filter as the last search filter
	 */
	private void updateLastSearchFilter() {
		// Copies each filter field into the snapshot, so the next equals check in the "filter"
		// command compares against the state at this call.
		lastSearchFilter.setClassificationSearchText(this.getExerciseSettingsFilter().getClassificationSearchText());
		lastSearchFilter.setExerciseDifficulty(this.getExerciseSettingsFilter().getExerciseDifficulty());
		lastSearchFilter.setExerciseGroup(this.getExerciseSettingsFilter().getExerciseGroup());
		lastSearchFilter.setExerciseRating(this.getExerciseSettingsFilter().getExerciseRating());
		lastSearchFilter.setMatchedClassifications(this.getExerciseSettingsFilter().getMatchedClassifications());
		lastSearchFilter.setProcessed(this.getExerciseSettingsFilter().getProcessed());
		lastSearchFilter.setSearchText(this.getExerciseSettingsFilter().getSearchText());
		lastSearchFilter.setSelectedClassifications(this.getExerciseSettingsFilter().getSelectedClassifications());
		lastSearchFilter.setSelectedWord(this.getExerciseSettingsFilter().getSelectedWord());
		lastSearchFilter.setShowAllIssues(this.getExerciseSettingsFilter().isShowAllIssues());
		lastSearchFilter.setShowColors(this.getExerciseSettingsFilter().getShowColors());
		lastSearchFilter.setShowFullToc(this.getExerciseSettingsFilter().isShowFullToc());
		lastSearchFilter.setBookmarked(this.getExerciseSettingsFilter().isBookmarkedSelected());
	}

	@Override
	protected void sendFilterChangedEvent() {
		// The snapshot is updated before notifying the mediator, so a repeated identical submit is
		// later treated as unchanged.
		this.updateLastSearchFilter();
		ILPViewRegistry.instance().getViewMediator().exerciseSettingsFilterChanged(currentIssue(),
				searchItemAggreagator);
	}

	@Override
	protected void sendFilterResetEvent() {
		// A fresh aggregator returns the filter to its defaults; lastSearchFilter is left as it
		// was.
		this.setSearchItemAggreagator(new ILPSearchItemAggregator());
		ILPViewRegistry.instance().getViewMediator().resetExerciseSettingsFilter(currentIssue());
	}

	@Override
	protected List<ILPClassification> getSelectedClassificationsByName(List<String> classificationsType) {
		try {
			// Names are resolved against the course or the single issue according to the scope,
			// using the filter's exercise group; a persistence failure yields an empty list.
			if (getExerciseSettingsFilter().isShowAllIssues()) {
				return ILPCourseManager.instance()
						.fetchExerciseClassificationForType_name_course(supportedClassificationType,
								classificationsType, currentIssue().getCourse(), getExerciseSettingsFilter().getExerciseGroup());

			} else {
				return ILPCourseManager.instance().fetchExerciseClassificationForType_name_issue(
						supportedClassificationType, classificationsType, currentIssue(), searchItemAggreagator.getExerciseSettingsFilter().getExerciseGroup());
			}
		} catch (PersistenceException e) {
			return new ArrayList<ILPClassification>();
		}
	}

	@Override
	protected void instantiateHtmlBuilder() {
		// showExerciseSettings casts htmlBuilder to this builder type.
		htmlBuilder = new ILPExerciseSettingsHTMLBuilder(this);
	}
}
