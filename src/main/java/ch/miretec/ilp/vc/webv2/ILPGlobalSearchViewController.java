package ch.miretec.ilp.vc.webv2;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewGlobalSearch;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.search.ILPExtendedSearchManager;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDataType;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDisplayType;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchSelectionType;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItem.SearchTarget;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.co.ILPViewTypes;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageState;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageTarget;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPGlobalSearchViewController extends ILPAbstractWebV2ViewController  implements AbstractBackgroundOperationManager.BackgroundOperationManager {

	private static ILogger logger = ILPLogManager.getLogger(ILPGlobalSearchViewController.class);
	
	/**
	 * Comma-separated pks of the courses chosen for searching, taken from the "courses" parameter;
	 * parseGlobalSearchQuery passes it into every query and numberOfSelectedEbooks counts its
	 * entries.
	 */
	private String coursesPKString;
	/**
	 * Null until the first search that passes the length check creates it; after that it is
	 * reused, and its results feed both the rendered list and the index lookups of
	 * handleRequestJumpToSearchItem.
	 */
	private ILPExtendedSearchManager searchManager;
	
	public ILPGlobalSearchViewController(UIWebViewGlobalSearch webViewGlobalSearch, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
		super(webViewGlobalSearch, delegate);
		// Setting this builder is what lets getHtmlBuilder below cast the inherited builder to
		// ILPGlobalSearchHTMLBuilder.
		super.setHtmlBuilder(new ILPGlobalSearchHTMLBuilder(this));
	}
	
	@Override
	public ILPGlobalSearchHTMLBuilder getHtmlBuilder() {
		return (ILPGlobalSearchHTMLBuilder)super.getHtmlBuilder();
	}
	@Override
	public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {
		String url = request.getUrl().toExternalForm();
		final String prunedUrlString = ILPBaseTypes.pruneURLString(url);

		/*
		 * In-page anchor requests are ignored.
		 */
		if(prunedUrlString.startsWith("http://#") || prunedUrlString.startsWith("http://bundle/#") || prunedUrlString.startsWith("http://bundle/webResources/#")) {
			return false;
		}
		/*
		 * JavaScript logger messages
		 */
		else if(prunedUrlString.startsWith("http://logger")) {
			handleJSLogger(url);
			return false;
		}
		/*  
		 * http://globalSearch/
		 */
		else if (prunedUrlString.startsWith("http://globalSearch/")) {
			final String command = StringHelper.extractCommandFromUrl_after(prunedUrlString, "http://globalSearch/");

			try {
				if (command.equals("loaded")) {
					pageLoaded = true;
					return false;
				}
				else if (command.equals("search")) {
					// The overlay shown here is hidden by the too-short branch or the catch of
					// handleRequestGlobalSearch, or by backgroundOperationManagerDidFinish.
					showOverlayProcessing(ILPBaseSettingsHelper.localizedStringForKey("globalSearch.label.processing.search"));
					handleRequestGlobalSearch(prunedUrlString);
					return false;
				} 
				else if(command.equals("detail") && StringHelper.extractStringFrom_after_until(prunedUrlString, "/detail/", "?").equals("courseForSearchSelection")) {
					handleRequestDetailCourseForSearchSelection();
					return false;
				} 
				else if (command.equals("selectCoursesForSearch")) {
					handleRequestSelectCoursesForSearch(prunedUrlString); 
					return false;
				} 
				else if (command.equals("jumpToSearchItem")) {
					/*
					 * Handled on a separate thread.
					 */
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							handleRequestJumpToSearchItem(prunedUrlString);
						}
					});
					thread.start();
					return false;
				} 
				else if (command.equals("addToScenario")) {
					/*
					 * Handled on a separate thread.
					 */
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							handleRequestAddToScenario(prunedUrlString);
						}
					});
					thread.start();
					return false;
				} 
				else {
					logger.warn(String.format(Locale.ENGLISH, "Unable to handle %s", prunedUrlString));
					return false;
				}
			}

			catch (Exception e) {
				// URL parameters are stripped before the URL is logged.
				Helper.logActionText_withException(
						String.format(Locale.ENGLISH, "Could not handle url: %s", StringHelper.removeURLParams(prunedUrlString)), e);
				return false;
			}
		}
		else {
			// The bare bundle URL is loaded without a debug line; any other unmatched URL is
			// logged and still loaded.
			if (!prunedUrlString.equals("http://bundle/")) {
				logger.debug("Completely unhandled request: " + prunedUrlString);
			}

			return true;
		}
	}
	/**
	 * Adds the topics and exercises named by the comma-separated "topicPk[]" and "exercisePk[]"
	 * parameters to the scenario definition given by "scenarioDefPk". A missing definition pk only
	 * shows an info box. A pk that fails to parse or fetch is logged and skipped, so the remaining
	 * pks are still tried. When nothing resolves, an info box naming the definition is shown
	 * instead. Any other failure is logged and shown as a warning code.
	 */
	private void handleRequestAddToScenario(String prunedUrlString) {
		try {
			ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);
			String definitionPkParam = params.get("scenarioDefPk");
			if (StringUtils.isEmpty(definitionPkParam)) {
				injectMessageBox(null,
						LocalizedString.getInstance().lookup("scenario.add.elements.missing.definition.message"),
						ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
						ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
				);
				return;
			}
			List<Object> insertModels = new ArrayList<>();

			// The set drops duplicates, so "3,3,5" fetches topic 3 once and topic 5 once.
			Set<String> allTopics = convertPkStringToSet(params.getOrDefault("topicPk[]", ""));
			for (String onePk : allTopics) {
				try {
					ILPTopic topic = ILPCourseManager.instance().fetchTopicWithPk(Integer.valueOf(onePk));
					if (topic != null) {
						insertModels.add(topic);
					}
				}  catch (Exception ex) {
					logger.error("Could not get topic to add to scenario", ex);
				}
			}
			Set<String> allExercises = convertPkStringToSet(params.getOrDefault("exercisePk[]", ""));
			for (String onePk : allExercises) {
				try {
					ILPExercise exercise = ILPCourseManager.instance().fetchExerciseWithPk(Integer.valueOf(onePk));
					if (exercise != null) {
						insertModels.add(exercise);
					}
				}  catch (Exception ex) {
					logger.error("Could not get exercise to add to scenario", ex);
				}
			}
			if (CollectionUtils.isNotEmpty(insertModels)) {
				// The scenario view is refreshed only when models were actually added.
				ILPScenarioManager.getInstance().addModelsArrayToScenarioDef(Integer.valueOf(definitionPkParam), insertModels.toArray());
				ILPViewRegistry.instance().getViewMediator().refreshScenarioView();
			} else {
				ILPScenarioDefinition scenarioDefinition = ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(definitionPkParam));
				injectMessageBox(null,
					LocalizedString.getInstance().lookup("scenario.add.elements.missing.selection.message", scenarioDefinition.getName()),
						ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
						ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT
				);
			}
		} catch (Exception e) {
			logger.error("Could not add search results to scenario", e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.addModels.error");
		}
	}
	/**
	 * Splits on commas into a set, so "4,7,4" gives {"4","7"}; blank input gives an empty set.
	 * Entries are not trimmed: "4, 7" yields " 7", which fails Integer.valueOf in the caller and
	 * is logged and skipped there.
	 */
	private Set<String> convertPkStringToSet(String pkString) {
		if (StringUtils.isBlank(pkString)) {
			return new HashSet<String>();
		}
		Set<String> allPks = new HashSet<>();
		try {
			CollectionUtils.addAll(allPks, pkString.split(","));
		} catch (Exception ex) {
			logger.error("Could not convert pk string to set: " + pkString, ex);
		}
		return allPks;
	}
	private void handleRequestDetailCourseForSearchSelection() {
		injectSidePopCourseForSearchSelection();
	}

	/**
	 * Stores the selection for later searches, then rebuilds the criteria dropdown and the e-book
	 * selection group so that the page shows the new selection. Nothing is searched here.
	 */
	private void handleRequestSelectCoursesForSearch(String prunedUrlString) {
		ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);
		setCoursesPKString(params.get("courses"));

		String overallCritieriaHTML = this.getHtmlBuilder().fillCriteriaDropdowns("");
		this.webView.injectHtmlReplace(overallCritieriaHTML, ".pjsDropdownCriteria");

		String ebookDropdownHTML = this.getHtmlBuilder().fillHeaderAsideEBookSelection("");
		this.webView.injectHtmlReplace(ebookDropdownHTML, ".pjsEbookSelectionGroup");
	}
	/**
	 * Old message boxes are removed first. A search runs only with a classification filter or a
	 * search text of at least three characters. For example, "ab" without a classification clears
	 * the previous results, hides the overlay and shows the too-short warning.
	 */
	private void handleRequestGlobalSearch(String prunedUrlString) {
		removeAllMessageBoxes();
		try {
			ILPGlobalSearchQuery query = parseGlobalSearchQuery(prunedUrlString);
			/*
			 * A search needs a classification filter or a search text of at
			 * least three characters.
			 */
			if (query.getFilterByClassification() != null || query.getSearchText().length() >= 3) {
				searchInEBooks(query);
			} else {
				if(searchManager != null) {
					searchManager.clearResults();
				}
				hideOverlayProcessing();
				this.injectMessageBoxTitleCode_textCode_state_target(null, "message.searchText.tooShort", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
			}
		} catch (Exception e) {
			// Exceptions here are logged and the processing overlay is hidden.
			Helper.logActionText_withException("Could not handleRequestGlobalSearch", e);
			hideOverlayProcessing();
		}
	}
	/**
	 * Takes the "searchItemIndex" parameter as an index into the current result list and opens
	 * that item's note, exercise or topic on the UI thread through the view mediator. The item's
	 * course is checked first. A tab order of -1 means the course is hidden from the tab bar, so a
	 * warning naming it is shown and no navigation happens. If the check itself fails, navigation
	 * still goes ahead.
	 */
	private void handleRequestJumpToSearchItem(String prunedUrlString) {
		ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);

		int itemIndex = Integer.parseInt(params.get("searchItemIndex"));
		final ILPSearchItem item = searchManager.getResults().get(itemIndex);
		if (item == null) {
			return;
		}

		removeAllMessageBoxes();

		/*
		 * Does the user see the result?
		 */
		try {
			ILPCourseDef course = item.getCourse();
			if(course != null) {
				// The tab order is read from the course as it is stored now, not from the copy
				// held by the search item.
				ILPCourseDef refetchedCourse = ILPPersistenceManager.instance().getCourseDefDao().queryForId(course.getPk());
				if(refetchedCourse.getTabOrder() == -1) {
					logger.info("Search result found in an course that is not visible in the tabbar. Inform user. Course: " + refetchedCourse);
					/*
					 * User is not able to see the result
					 */
					addPreparedBoxMessage(
						new ILPWebV2BoxMessage(LocalizedString.getInstance().lookup("globalSearch.message.tabbar.hidden.title"), LocalizedString.getInstance().lookup("globalSearch.message.tabbar.hidden.message", refetchedCourse.getTitle()), WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, false)
					);
					injectAllPreparedBoxMessages();
					return;
				}
			}
		}catch (Exception e) {
			logger.error("Could not check if course is visible in sidebar. Try to open the the ebook. ", e);
		}

		/*
		 * Navigate to the matching note, exercise or topic.
		 */
		try {
			// A result type other than note, exercise or topic does nothing, and so does a
			// matching type whose model is null.
			switch (item.getResultType()) {
			case SearchTargetNote: {
				final ILPNote note = item.getNote();
				if (note != null) { 
					ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() { 
						@Override
						public void run() {
							ILPViewRegistry.instance().getViewMediator().navigateToNote(note, true);
						}
					});
				}
				break;
			}
			case SearchTargetExercise:{
				final ILPExercise exercise = item.getExercise();
				if (exercise != null) {
					ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
						@Override
						public void run() {
							List<ILPExercise> exercises = new ArrayList<ILPExercise>();
							exercises.add(exercise);
							// The search item is passed on so the loaded exercise can be tied to
							// this search result; the topic load below does the same.
							ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercises(exercises, null, item, null);
						}
					});
				}
				break;
			}
			case SearchTargetTopic: {
				final ILPTopic topic = item.getTopic();
				if (topic != null) {
					ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() { 
						@Override
						public void run() {
							ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, item);
						}
					});
				}
				break;
			}
			default:
				break;
			}
		}catch (Exception e) {
			logger.error("Could not navigate to searchItem", e);
		}
	}


	public void navigateToMainSearch() {
		showMainSearch();
	}

	/**
	 * Replaces the whole page with the main search page prefilled with the given text.
	 */
	public void navigateToMainSearchWithSearchText(String searchText) {
		String html = this.getHtmlBuilder().mainSearchWithText(searchText);
		this.webView.setText(html);
	}
	private void showMainSearch() {
		String html = this.getHtmlBuilder().mainSearch();
		this.webView.setText(html);
	}
	private void injectSidePopCourseForSearchSelection() {
		String html = this.getHtmlBuilder().sidePopCourseForSearchSelection();
		setAndShowDetail(html);
	}

	/**
	 * Builds the query from the URL parameters, the current time and the stored course pk string.
	 * A missing searchText becomes "". searchInBooks, searchInExercises and searchInNotes default
	 * to false and add topic, exercise and note targets in that order; for example,
	 * searchInBooks=true&searchInNotes=true gives [Topic, Note]. Empty selection, display and
	 * data-type strings fall back to OR, TEXT and TEXT, and a blank classification leaves the
	 * filter null.
	 */
	private ILPGlobalSearchQuery parseGlobalSearchQuery(String url) {

		ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(url);

		String timestamp = ConverterUtil.formatTimestampNicely(new Date());
		String coursesPKString = this.getCoursesPKString();

		String queryString = params.get("searchText");
		if (queryString == null)
			queryString = "";
		String selectionTypeString = params.get("selection");
		String displayTypeString = params.get("display");
		String filterByClassification = params.get("classification");
		String dataTypeString = params.get("searchDataType");
		boolean searchInTopics = Boolean.valueOf(params.get("searchInBooks", "false"));
		boolean searchInExercises = Boolean.valueOf(params.get("searchInExercises", "false"));
		boolean searchInNotes = Boolean.valueOf(params.get("searchInNotes", "false"));
		List<SearchTarget> searchTargetList = new ArrayList<>();
		if (searchInTopics) {
			searchTargetList.add(SearchTarget.SearchTargetTopic);
		}
		if (searchInExercises) {
			searchTargetList.add(SearchTarget.SearchTargetExercise);
		}
		if (searchInNotes) {
			searchTargetList.add(SearchTarget.SearchTargetNote);
		}

		/*
		 * Set defaults. Some propertes could be empty.
		 */
		GlobalSearchSelectionType selectionType;
		if (selectionTypeString.length() > 0) {
			selectionType = GlobalSearchSelectionType.get(selectionTypeString);
		} else {
			selectionType = GlobalSearchSelectionType.GLOBAL_SEARCH_SELECTION_TYPE_OR;
		}
		/*
		 * Set defaults. Some propertes could be empty.
		 */
		GlobalSearchDisplayType displayType;
		if (displayTypeString.length() > 0) {
			displayType = GlobalSearchDisplayType.get(displayTypeString);
		} else {
			displayType = GlobalSearchDisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT;
		}
		/*
		 * Set defaults. Some propertes could be empty.
		 */
		GlobalSearchDataType dataType;
		if (dataTypeString.length() > 0) {
			dataType = GlobalSearchDataType.get(dataTypeString);
		} else {
			dataType = GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT;
		}

		ILPClassification classification = null;
		if(StringUtils.isNotBlank(filterByClassification)) {
			classification = ILPCourseManager.instance().fetchClassicifactionWithPk(filterByClassification);
		}
		ILPGlobalSearchQuery query = new ILPGlobalSearchQuery(timestamp, coursesPKString, queryString, classification,
				selectionType, dataType, displayType);
		query.setSearchTargetList(searchTargetList);
		return query;
	}

	public ILPExtendedSearchManager getSearchManager() {
		return this.searchManager;
	}

	public void setSearchManager(ILPExtendedSearchManager searchManager) {
		this.searchManager = searchManager;
	}

	/**
	 * A running search is aborted and its results cleared before the manager is reused; otherwise
	 * a new manager is created. Sorting, sentence length, result limit and update block size are
	 * set again on every search. Empty search text, which only gets here with a classification
	 * filter, forces title display. Results arrive through the delegate callbacks below.
	 */
	private void searchInEBooks(ILPGlobalSearchQuery query) {
		if(this.searchManager != null) {
			//cancel last search
			this.searchManager.abortOperation();
			this.searchManager.clearResults();
		}else {
			setSearchManager(new ILPExtendedSearchManager());
		}
		
		this.searchManager.setSortKey("ZORDER");
		this.searchManager
				.setNumCharsForMatchingSentence(ILPViewTypes.SEARCH_NUM_CHARS_FOR_MATCHING_SENTENCE);
		this.searchManager
				.setMaxResults(ILPViewTypes.SEARCH_MAX_RESULTS);
		this.searchManager
				.setUpdateBlockSize(ILPViewTypes.SEARCH_UPDATE_BLOCK_SIZE);
		this.searchManager.setBreakMatchingSentenceAtStartOfSentence(true);
		if (StringUtils.isEmpty(query.getSearchText())) {
			/*
			 * Without search text only titles are displayed.
			 */
			query.setDisplayType(GlobalSearchDisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TITLE);
		}
		this.searchManager.setSearchDataType(query.getDataType());
		this.searchManager.setSearchSelectionType(query.getSelectionType());
		this.searchManager.setSearchDisplayType(query.getDisplayType());
		this.searchManager.setFilterByClassification(query.getFilterByClassification());

		this.searchManager.setSearchTargetList(query.getSearchTargetList());
		this.searchManager.setSearchItemAggregator(new ILPSearchItemAggregator());

		this.searchManager.setDelegate(this);
		List<ILPCourseDef> courses = query.getCourses(); 
		this.searchManager.searchWithText_courses(query.getSearchText(), courses);
	}

	@Override
	public <T> void backgroundOperationManagerDidUpdate(AbstractBackgroundOperationManager<T> sender) {
		/*
		 * Progress updates are ignored.
		 */
	}

	@Override
	public <T> void backgroundOperationManagerDidFinish(AbstractBackgroundOperationManager<T> sender) {
		
		logger.info(String.format(Locale.ENGLISH, "Search finished with %d results", searchManager.getResults().size()));
		
		int numOfResults = searchManager.getResults().size();
		if (numOfResults == 0) {
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				@Override
				public void run() {
					injectMessageBoxTitleCode_textCode_state_target("", "globalSearch.message.nothing.found", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
					getWebView().injectListItems("", "searchResults");
				}
			});
		} else {
			if (numOfResults >= this.searchManager.getMaxResults()) {
				injectMessageBoxTitleCode_textCode_state_target("", "globalSearch.message.tooMany.found", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
			}
			buildSearchResults();
		}
		hideOverlayProcessing();
	}

	/**
	 * The list HTML is built and injected on the UI thread, replacing the previous contents of
	 * "searchResults".
	 */
	private void buildSearchResults() {
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				String listItemsHTML = getHtmlBuilder().searchResults();
				getWebView().injectListItems(listItemsHTML, "searchResults");
			}
		});
	}

	/***
	 * Helpers
	 ***/
	int numberOfSelectedEbooks() {
		// Counts the comma-separated entries of the course selection: "12,15,20" gives 3, and null
		// or empty gives 0.
		if (coursesPKString == null || coursesPKString.length() == 0)
			return 0;
		return coursesPKString.split(",").length;
	}

	public String getCoursesPKString() {
		return coursesPKString;
	}

	public void setCoursesPKString(String coursesPKString) {
		this.coursesPKString = coursesPKString;
	}
}
