/*
 * Builds the global search pages by loading HTML templates and replacing their ${...} placeholders
 * with localized labels from nls and with data from the view controller, its search manager and
 * the course, scenario and persistence managers. The two main-search entry points start from the
 * structure template and pass the string through a fixed chain of fill steps before finalizeHtml.
 * The course-selection side pop and the results page are built from their own templates. Most fill
 * helpers return their fragment alone when given an empty string, and otherwise substitute it into
 * one named placeholder. Wherever a selected-course count is shown, zero means all courses.
 */
package ch.miretec.ilp.vc.webv2;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioModelContent;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDataType;
import ch.miretec.ilp.book.search.ILPGlobalSearchQuery.GlobalSearchDisplayType;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItem.SearchTarget;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds HTML for global search using its template and the datas to place into it.
 * 
 */
public class ILPGlobalSearchHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

	/**
	 * Shared by every instance to log per-item rendering failures and classification lookup
	 * failures; neither kind of failure stops the page from being built.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPGlobalSearchHTMLBuilder.class);

	/**
	 * The controller goes to the superclass. getViewController later casts it back, so it must be
	 * an ILPGlobalSearchViewController.
	 */
	ILPGlobalSearchHTMLBuilder(ILPAbstractWebV2ViewController controller) {
		super(controller);
	}

	/**
	 * convenience getter which resolves to subclass ViewController
	 */
	@Override
	public ILPGlobalSearchViewController getViewController() {
		// Throws ClassCastException if this builder was constructed with any other controller
		// type.
		return (ILPGlobalSearchViewController) super.getViewController();
	}

	/**
	 * Each fill step replaces placeholders in the string returned by the step before it, so the
	 * structure template must be loaded first.
	 */
	String mainSearch() {

		// no search text preset
		String html = getStructureHtml();
		html = fillNavigation_withTitle(html, nls("label.globalSearch"));
		html = fillHeaderAsideEBookSelection(html);
		html = fillSubHeaderMainSpacer(html);
		// A null search text counts as blank in the filter helper, so the search field starts out
		// empty.
		html = fillSubHeaderViewFilterTextEntry(html, null);
		html = fillSubHeaderAsideSearchCriteria(html);

		return finalizeHtml(html);
	}

	/**
	 * search page with a preset searchText
	 * 
	 */
	String mainSearchWithText(String searchText) {

		String html = getStructureHtml();
		html = fillNavigation_withTitle(html, nls("label.globalSearch"));
		html = fillHeaderAsideEBookSelection(html);
		html = fillSubHeaderMainSpacer(html);
		// The preset text is HTML-escaped inside the helper, so raw user input can be passed here.
		html = fillSubHeaderViewFilterTextEntry(html, searchText);
		html = fillSubHeaderAsideSearchCriteria(html);

		return finalizeHtml(html);
	}

	/**
	 * side pop listing the courses to choose for the search
	 * 
	 */
	String sidePopCourseForSearchSelection() {

		String html = loadTemplateWithName("templates/globalSearch/globalSearchSidePopCourseSelectionTemplate.html");

		// Zero selected e-books means the search covers all of them, so the "select all" box
		// starts checked only in that case.
		Integer coursesSelectedCount = getViewController().numberOfSelectedEbooks();
		String allItemsChecked = (coursesSelectedCount.intValue() == 0) ? "checked" : "";

		html = html.replace("${portalV2.aria.sidePop.close}", nls("portalV2.aria.sidePop.close"));
		html = html.replace("${globalSearch.aria.sidePop.region.courseSelection}", nls("globalSearch.aria.sidePop.region.courseSelection"));
		html = html.replace("${globalSearch.label.chooseCoursesForSearch}", nls("globalSearch.label.chooseCoursesForSearch"));
		html = html.replace("${portalV2.aria.label.selectAllBooks}", nls("portalV2.aria.label.selectAllBooks"));
		html = html.replace("${portalV2.label.list.course}", nls("portalV2.label.list.course"));
		html = html.replace("${portalV2.label.list.mandant}", nls("portalV2.label.list.mandant"));
		html = html.replace("${portalV2.label.list.edition}", nls("portalV2.label.list.edition"));
		html = html.replace("${allItemsChecked}", allItemsChecked);

		html = fillCourseSelectionListItems(html);

		return finalizeHtml(html);
	}

	/**
	 * search results, shown in the title or the detail display type
	 * 
	 */
	String searchResults() {

		// Only the TITLE display type selects the title templates; every other display type
		// renders with the detail templates, for the page here and for its list items.
		GlobalSearchDisplayType displayType = getViewController().getSearchManager().getSearchDisplayType();

		String html = null;
		if (displayType == GlobalSearchDisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TITLE) {
			html = loadTemplateWithName("templates/globalSearch/globalSearchContentResultsTitleTemplate.html");
		} else {
			html = loadTemplateWithName("templates/globalSearch/globalSearchContentResultsDetailTemplate.html");
		}

		List<ILPSearchItem> searchResults = getViewController().getSearchManager().getResults();
		String searchResultsTitle = null;
		// Only exactly one result uses the singular label. Zero uses the plural key, e.g. 0
		// results gives the plural key with the argument "0", and 12 gives "12". Locale.ENGLISH
		// keeps the digits ASCII.
		if (searchResults.size() == 1) {
			searchResultsTitle = nls("globalSearch.label.searchResults.title.singular");
		} else {
			searchResultsTitle = ILPBaseSettingsHelper.localizedStringWithArgList(
					"globalSearch.label.searchResults.title.plural",
					String.format(Locale.ENGLISH, "%d", searchResults.size()));
		}

		// in title-box
		String searchResultsTargetInfo = null;
		// Same three-way choice as in the header aside: 0 gives the "all" text, 1 the "one" text,
		// and otherwise the count, e.g. 3 selected e-books gives the count key with argument "3".
		Integer coursesSelectedCount = getViewController().numberOfSelectedEbooks();
		if (coursesSelectedCount.intValue() == 0) {
			searchResultsTargetInfo = nls("globalSearch.label.searchResults.target.all");
		} else if (coursesSelectedCount.intValue() == 1) {
			searchResultsTargetInfo = nls("globalSearch.label.searchResults.target.one");
		} else {
			searchResultsTargetInfo = ILPBaseSettingsHelper.localizedStringWithArgList(
					"globalSearch.label.searchResults.target.count",
					String.format(Locale.ENGLISH, "%d", coursesSelectedCount));
		}
		// The Boolean is unboxed in the ternary below. It is true only for the full-text data
		// type.
		Boolean searchInText = getViewController().getSearchManager().getSearchDataType() == GlobalSearchDataType.GLOBAL_SEARCH_DATA_TYPE_TEXT;
		// The result has the shape " (<search-in label> <in label> <target text>) ", with a
		// leading and a trailing space so it can sit directly after the title text.
		searchResultsTargetInfo = String.format(" (%s %s %s) ",
				(searchInText ? nls("globalSearch.label.searchInFullText") : nls("globalSearch.label.searchInTitle")),
				nls("globalSearch.label.searchResults.in"), searchResultsTargetInfo);

		html = html.replace("${label.detail}", nls("label.detail"));
		html = html.replace("${portalV2.label.list.title}", nls("portalV2.label.list.title"));
		html = html.replace("${portalV2.label.list.issue}", nls("portalV2.label.list.issue"));
		html = html.replace("${label.ebook}", nls("label.ebook"));
		html = html.replace("${searchResultsTitle}", searchResultsTitle);
		html = html.replace("${searchResultsTargetInfo}", searchResultsTargetInfo);

		// scenario dropdown
		String scenarioBtn = fillScenarioDropdownList();
		// rfo receives the placeholder, the value and the html in that order, which differs from
		// String.replace. fillScenarioDropdownList yields an empty string when it fails.
		html = rfo("${scenarioDropdown}", scenarioBtn, html);

		// result list items from notes, exercises and topics
		html = fillResultsDetailListItems_results_display(html, searchResults, displayType);

		return finalizeHtml(html);
	}

	/**
	 * Renders one list item per usable search result and concatenates them. Notes, exercises and
	 * topics are handled; other result types, null models and items whose issue is null are
	 * skipped. itemIndex advances only after an item is appended, so the indices stay contiguous
	 * from 0. Any exception inside one item is logged and only that item is dropped.
	 */
	private String fillResultsDetailListItems_results_display(String html, List<ILPSearchItem> searchResults,
			GlobalSearchDisplayType displayType) {

		String htmlItem = null;
		if (displayType == GlobalSearchDisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TITLE) {
			htmlItem = loadTemplateWithName("templates/globalSearch/globalSearchContentResultsTitleListItemTemplate.html");
		} else {
			htmlItem = loadTemplateWithName("templates/globalSearch/globalSearchContentResultsDetailListItemTemplate.html");
		}

		// Initial capacity only; the buffer grows as items are appended.
		StringBuffer sb = new StringBuffer(300);
		int itemIndex = 0;
		for (ILPSearchItem searchItem : searchResults) {
			try {

				String itemTopic = "";
				String itemDetail = "";
				String srcIconImage = "";

				String itemEbookTitle = "";
				String itemIssueTitle = "";
				String itemEbookSubTitle = "";

				// detail text only for the full-text display
				String htmlItemFinal;
				// Note that this check compares against the TEXT display type, while the template
				// choice above compares against TITLE.
				if (displayType == GlobalSearchDisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT) {
					itemDetail = searchItem.formatTextDetailAsHtml();
				}

				ILPIssueDef itemIssue = null;
				// Note items only get ${hideScenarioCheckbox} set, to "gHidden". Exercise and
				// topic items instead get their pk and a model type string for ${modelPk} and
				// ${modelType}.
				if (searchItem.getResultType() == SearchTarget.SearchTargetNote) {
					ILPNote note = searchItem.getNote();
					// A note result whose note is null is skipped before anything is appended, so
					// the index does not move.
					if (note == null)
						continue;
					itemTopic = note.getTitle();
					itemIssue = note.getIssue();
					// notes get no scenario checkbox
					htmlItemFinal = rao("${hideScenarioCheckbox}", "gHidden", htmlItem);
				} else if (searchItem.getResultType() == SearchTarget.SearchTargetExercise) {
					ILPExercise exercise = searchItem.getExercise();
					if (exercise == null)
						continue;
					// Each branch derives htmlItemFinal from the untouched htmlItem template, so
					// no values leak from one result into the next.
					htmlItemFinal = rao("${modelPk}", String.valueOf(exercise.getPk()), htmlItem);
					htmlItemFinal = htmlItemFinal.replace("${modelType}", "exercise");
					itemTopic = exercise.getFullTitle();
					itemIssue = exercise.getIssue();
				} else if (searchItem.getResultType() == SearchTarget.SearchTargetTopic) {
					ILPTopic topic = searchItem.getTopic();
					if (topic == null)
						continue;
					htmlItemFinal = rao("${modelPk}", String.valueOf(topic.getPk()), htmlItem);
					htmlItemFinal = htmlItemFinal.replace("${modelType}", "topic");
					itemTopic = topic.getFullTitle();
					itemIssue = topic.getIssue();
				} else {
					// other result types are skipped, the html creation goes on
					continue;
				}

				// String.replace throws NullPointerException for a null replacement, so a missing
				// title becomes empty text instead of dropping the item through the catch below.
				if (itemTopic == null) {
					itemTopic = "";
				}

				// Results without an issue are never appended. Example: a note with an issue, a
				// topic without one and an exercise with one are rendered with indices 0 and 1.
				if (itemIssue != null) {
					ILPCourseDef itemCourse = itemIssue.getCourse();

					itemEbookTitle = itemCourse.getTitle();
					itemIssueTitle = itemIssue.getTitle();
					// A null subtitle leaves itemEbookSubTitle at "", again to keep String.replace
					// from receiving null.
					if (itemCourse.getCourseProduct().getSubTitle() != null) {
						itemEbookSubTitle = itemCourse.getCourseProduct().getSubTitle();
					}
					srcIconImage = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(
							itemCourse.getCourseProduct(), true);

					// Rendered text values such as titles and the detail HTML are inserted as they
					// are; only the index is formatted here.
					htmlItemFinal = htmlItemFinal.replace("${searchItemIndex}",
							String.format(Locale.ENGLISH, "%d", Integer.valueOf(itemIndex)));
					htmlItemFinal = htmlItemFinal.replace("${itemDetail}", itemDetail);
					htmlItemFinal = htmlItemFinal.replace("${itemTopic}", itemTopic);
					htmlItemFinal = htmlItemFinal.replace("${itemIssue}", itemIssueTitle);
					htmlItemFinal = htmlItemFinal.replace("${itemEbookTitle}", itemEbookTitle);
					htmlItemFinal = htmlItemFinal.replace("${itemEbookSubTitle}", itemEbookSubTitle);
					htmlItemFinal = htmlItemFinal.replace("${srcIconImage}", srcIconImage);

					sb.append(htmlItemFinal);
					itemIndex++;
				}
			} catch (Exception e) {
				// The exception is logged with the item, and the loop continues with the next
				// result.
				logger.error("Could not place ILPSearchItem in HTML view. searchItem: " + searchItem, e);
			}
		}
		// An empty html means the caller wants the bare list; otherwise the list fills
		// ${searchResultsDetailListItems}.
		if (html.length() == 0) {
			return sb.toString();
		} else {
			return html.replace("${searchResultsDetailListItems}", sb);
		}

	}

	/**
	 * fill into the content-box the 'mainTitle' html
	 */
	private String fillNavigation_withTitle(String html, String mainTitle) {

		// (content) MAIN-TITLE
		html = html.replace("${titleOrNavigation}",
				loadTemplateWithName("templates/globalSearch/globalSearchMainTitleTemplate.html")
						.replace("${mainTitle}", mainTitle));

		return html;
	}

	/**
	 * Package-private, so it can be called outside the main-search chain too. Given an empty
	 * string, it returns just the header-aside fragment.
	 */
	String fillHeaderAsideEBookSelection(String html) {

		String htmlHeaderAsideEBookSelection = loadTemplateWithName("templates/globalSearch/globalSearchHeaderAsideEBookSelectionTemplate.html");
		htmlHeaderAsideEBookSelection = htmlHeaderAsideEBookSelection.replace(
				"${globalSearch.label.ebookSelection}", nls("globalSearch.label.ebookSelection"));

		// info-box
		String infoValue = null;
		// Count wording as in searchResults: 0 gives the "all" text, 1 the "one" text, and e.g. 5
		// gives the count key with argument "5".
		Integer coursesSelectedCount = getViewController().numberOfSelectedEbooks();
		if (coursesSelectedCount.intValue() == 0) {
			infoValue = nls("globalSearch.label.ebooksSelectedInfo.all");
		} else if (coursesSelectedCount.intValue() == 1) {
			infoValue = nls("globalSearch.label.ebooksSelectedInfo.one");
		} else {
			infoValue = ILPBaseSettingsHelper.localizedStringWithArgList(
					"globalSearch.label.ebooksSelectedInfo.count",
					String.format(Locale.ENGLISH, "%d", coursesSelectedCount));
		}

		htmlHeaderAsideEBookSelection = htmlHeaderAsideEBookSelection.replace(
				"${globalSearch.label.ebooksSelectedInfo}", infoValue);

		if (html.length() == 0) {
			return htmlHeaderAsideEBookSelection;
		} else {
			return html.replace("${headerAside}", htmlHeaderAsideEBookSelection);
		}

	}

	/**
	 * by default: NO edit-content
	 */
	private String fillSubHeaderMainSpacer(String html) {

		// The spacer template has no placeholders filled here; it only occupies ${subHeaderMain}.
		String htmlSubHeaderMainSpacer = loadTemplateWithName("templates/globalSearch/globalSearchSubHeaderMainSpacerTemplate.html");
		if (html.length() == 0) {
			return htmlSubHeaderMainSpacer;
		} else {
			return html.replace("${subHeaderMain}", htmlSubHeaderMainSpacer);
		}

	}

	/**
	 * Unlike the other fill helpers there is no empty-input branch: an empty html stays empty,
	 * because "".replace returns "".
	 */
	private String fillSubHeaderViewFilterTextEntry(String html, String searchText) {

		String htmlSubHeaderMainToolBarAsideViewFilterTextEntry = loadTemplateWithName("templates/globalSearch/globalSearchSubHeaderViewFilterTextEntryTemplate.html");
		htmlSubHeaderMainToolBarAsideViewFilterTextEntry = htmlSubHeaderMainToolBarAsideViewFilterTextEntry.replace(
				"${globalSearch.label.searchTextPlaceholder}", nls("globalSearch.label.searchTextPlaceholder"));

		// preselect the search text
		if (StringUtils.isBlank(searchText)) {
			// isBlank covers null, "" and whitespace-only text, so "   " also gives an empty field
			// value.
			htmlSubHeaderMainToolBarAsideViewFilterTextEntry = htmlSubHeaderMainToolBarAsideViewFilterTextEntry
					.replace("${globalSearch.label.searchText}", "");
		} else {
			// escapeHtml4 turns characters such as <, > and " into entities, e.g. a<b becomes
			// a&lt;b, so the preset text cannot break the template markup.
			htmlSubHeaderMainToolBarAsideViewFilterTextEntry = htmlSubHeaderMainToolBarAsideViewFilterTextEntry
					.replace("${globalSearch.label.searchText}", StringEscapeUtils.escapeHtml4(searchText));
		}

		// i18n of the search cases and search_in labels
		htmlSubHeaderMainToolBarAsideViewFilterTextEntry = htmlSubHeaderMainToolBarAsideViewFilterTextEntry.replace(
				"${globalSearch.label.searchInTitle}", nls("globalSearch.label.searchInTitle"));
		htmlSubHeaderMainToolBarAsideViewFilterTextEntry = htmlSubHeaderMainToolBarAsideViewFilterTextEntry.replace(
				"${globalSearch.label.searchInFullText}", nls("globalSearch.label.searchInFullText"));
		htmlSubHeaderMainToolBarAsideViewFilterTextEntry = htmlSubHeaderMainToolBarAsideViewFilterTextEntry.replace(
				"${globalSearch.label.searchInBook}", nls("globalSearch.label.searchInBook"));
		htmlSubHeaderMainToolBarAsideViewFilterTextEntry = htmlSubHeaderMainToolBarAsideViewFilterTextEntry.replace(
				"${globalSearch.label.searchInExercise}", nls("globalSearch.label.searchInExercise"));
		htmlSubHeaderMainToolBarAsideViewFilterTextEntry = htmlSubHeaderMainToolBarAsideViewFilterTextEntry.replace(
				"${globalSearch.label.searchInNote}", nls("globalSearch.label.searchInNote"));

		// insert into final filter box
		return html.replace("${subHeaderViewFilter}", htmlSubHeaderMainToolBarAsideViewFilterTextEntry);

	}

	/**
	 * The dropdowns are filled first, into the criteria template's ${criteriaDropdowns}. The
	 * labels come next, and the finished fragment goes into ${subHeaderAside}.
	 */
	private String fillSubHeaderAsideSearchCriteria(String html) {
		String htmlContent = loadTemplateWithName("templates/globalSearch/globalSearchSubHeaderAsideSearchCriteriaTemplate.html");
		htmlContent = fillCriteriaDropdowns(htmlContent);

		htmlContent = htmlContent.replace("${globalSearch.label.contain}", nls("globalSearch.label.contain"));
		htmlContent = htmlContent.replace("${globalSearch.aria.label.selectionOr}",
				nls("globalSearch.aria.label.selectionOr"));
		htmlContent = htmlContent.replace("${globalSearch.label.selectionOr}",
				nls("globalSearch.label.selectionOr"));
		htmlContent = htmlContent.replace("${globalSearch.aria.label.selectionAnd}",
				nls("globalSearch.aria.label.selectionAnd"));
		htmlContent = htmlContent.replace("${globalSearch.label.selectionAnd}",
				nls("globalSearch.label.selectionAnd"));
		htmlContent = htmlContent.replace("${globalSearch.aria.label.selectionEqual}",
				nls("globalSearch.aria.label.selectionEqual"));
		htmlContent = htmlContent.replace("${globalSearch.label.selectionEqual}",
				nls("globalSearch.label.selectionEqual"));

		htmlContent = htmlContent.replace("${label.display}", nls("label.display"));
		htmlContent = htmlContent.replace("${globalSearch.aria.label.displayTitle}",
				nls("globalSearch.aria.label.displayTitle"));
		htmlContent = htmlContent
				.replace("${globalSearch.label.displayTitle}", nls("globalSearch.label.displayTitle"));
		htmlContent = htmlContent.replace("${globalSearch.aria.label.displayText}",
				nls("globalSearch.aria.label.displayText"));
		htmlContent = htmlContent.replace("${globalSearch.label.displayText}",
				nls("globalSearch.label.displayText"));

		return html.replace("${subHeaderAside}", htmlContent);
	}

	/**
	 * Builds the subject dropdown from aspect classifications. These come from the courses whose
	 * pks are in the controller's PK string, or from all aspect classifications when that gives no
	 * courses. If the lookup fails or finds nothing, the empty-dropdown template is used instead.
	 */
	String fillCriteriaDropdowns(String html) {

		StringBuffer sb = new StringBuffer(300);

		// subjects
		String dropdownTemplate = loadTemplateWithName("templates/globalSearch/globalSearchCriteriaDropdownTemplate.html");
		String emptyDropdownTemplate = loadTemplateWithName("templates/globalSearch/globalSearchCriteriaDropdownEmptyTemplate.html");

		List<ILPCourseDef> coursesToFetch_selected = ILPCourseManager.instance().coursesFromPKList(
				getViewController().getCoursesPKString());

		List<ILPClassification> subjects = null;
		try {
			// courses selected?
			if (coursesToFetch_selected.size() > 0) {
				// Aspects attached to both topics and exercises are merged here. Duplicates, as
				// defined by ILPClassification's equals and hashCode, are kept once.
				Set<ILPClassification> classificationsSet = new HashSet<ILPClassification>();
				// aspects on topics and on exercises

				classificationsSet.addAll(ILPCourseManager.instance().fetchClassificationsOnTopicsOfType_courses_languageCode(
						ClassificationType.CLASSIFICATION_TYPE_ASPECT, coursesToFetch_selected, null));
				// add the aspects on exercises too
				classificationsSet.addAll(ILPCourseManager
						.instance()
						.fetchClassificationsOnExercisesOfType_courses_exerciseGroup(
								ClassificationType.CLASSIFICATION_TYPE_ASPECT, coursesToFetch_selected, null));

				// The set is copied into a list so it can be sorted. Each entry is refreshed
				// before its name is read by the comparator.
				subjects = new ArrayList<ILPClassification>(classificationsSet);
				for (ILPClassification classificationItem : subjects) {
					ILPPersistenceManager.instance().refreshClassification(classificationItem);
				}
				// sort it, because of using sets above
				Collections.sort(subjects, new Comparator<ILPClassification>() {
					// Null classifications or names compare as equal to anything. Otherwise the
					// order is String.compareTo, which is case-sensitive, so "Zebra" sorts before
					// "apple".
					public int compare(ILPClassification classification1, ILPClassification classification2) {
						if (classification1 == null || classification1.getName() == null || classification2 == null
								|| classification2.getName() == null)
							return 0;
						else
							return classification1.getName().compareTo(classification2.getName());
					}
				});

			} else {
				// No sort is applied on this branch; the list keeps the order in which the course
				// manager returned it.
				subjects = ILPCourseManager.instance().fetchClassificationsOfType(ClassificationType.CLASSIFICATION_TYPE_ASPECT);
			}
		} catch (PersistenceException e) {
			// Only PersistenceException is caught. subjects then stays null, which leads to the
			// empty-dropdown template below.
			logger.warn("Could not fetchClassificationsOfType: " + ClassificationType.CLASSIFICATION_TYPE_ASPECT + ", cause: " + e);
		}
		// isNotEmpty is false for both null and an empty list.
		if (CollectionUtils.isNotEmpty(subjects)) {
			String mainLabel = nls("portalV2.label.section");
			// The section label serves as both the visible label and the reset value, and the
			// reset entry is labelled with the "all" text.
			String content = dropdownTemplate.replace("${dropdownDataName}", "classification");
			content = content.replace("${dropdownMainLabel}", mainLabel);
			content = content.replace("${dropdownResetValue}", mainLabel);
			content = content.replace("${dropdownResetLabel}", nls("label.all"));
			content = fillSimpleDropdownItems_classifications(content, subjects);

			sb.append(content);

		} else {
			sb.append(emptyDropdownTemplate);
		}

		if (html.length() == 0) {
			return sb.toString();
		} else {
			return html.replace("${criteriaDropdowns}", sb);
		}

	}

	/**
	 * Each classification becomes one item, with its pk as the value, its raw name as the short
	 * label and its localized name as the full label. Each one is refreshed again before being
	 * read.
	 */
	private String fillSimpleDropdownItems_classifications(String html, List<ILPClassification> classifications) {

		StringBuffer sb = new StringBuffer(300);

		String htmlItem = loadTemplateWithName("templates/globalSearch/globalSearchSimpleDropdownItemTemplate.html");

		for (ILPClassification classificationItem : classifications) {
			ILPPersistenceManager.instance().refreshClassification(classificationItem);

			String htmlItemFinal = htmlItem.replace("${dropdownValue}", String.valueOf(classificationItem.getPk()));

			String itemLabelShort = classificationItem.getName();
			String itemLabelFull = classificationItem.localizedName();

			htmlItemFinal = htmlItemFinal.replace("${labelShort}", itemLabelShort);
			htmlItemFinal = htmlItemFinal.replace("${labelFull}", itemLabelFull);

			sb.append(htmlItemFinal);
		}

		if (html.length() == 0) {
			return sb.toString();
		} else {
			return html.replace("${simpleDropdownItems}", sb);
		}

	}

	/**
	 * Lists the courses loaded and shown in the sidebar, one item each. An item is checked when
	 * nothing is selected, which means all, or when the course pk is one of the comma-separated
	 * tokens in the controller's PK string.
	 */
	private String fillCourseSelectionListItems(String html) {

		StringBuffer sb = new StringBuffer(300);

		String htmlItem = loadTemplateWithName("templates/globalSearch/globalSearchSidePopCourseSelectionListItemTemplate.html");

		List<ILPCourseDef> courses = ILPCourseManager.instance().fetchAllCoursesLoadedAndShownInSidebar();

		for (ILPCourseDef courseDef : courses) {

			// Despite the variable name, this holds the course's own pk, which fills ${coursePk}.
			// The ${eProductPk} placeholder gets the EProduct's pk instead.
			String eProductPk = String.valueOf(courseDef.getPk());
			String itemTitle = courseDef.getTitle();
			String itemSubTitle = (courseDef.getCourseProduct().getSubTitle() != null ? courseDef.getCourseProduct()
					.getSubTitle() : "");
			String srcIconImage = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(
					courseDef.getCourseProduct(), true);

			// The mandant name is resolved through the current profile's environment, using the
			// course's mandant id.
			String itemMandant = ILPProfileManager.instance().getCurrentProfile().getEnvironment().mandantWithId(courseDef.getMandantId())
					.getName();
			String itemEdition = String.format(Locale.ENGLISH, "%d", courseDef.getEdition());

			String itemEditionPrintCode = courseDef.getCourseProduct().getPrintCodeOrEdition();

			// checked if ALL or selectedItem
			String itemChecked = !(getViewController().numberOfSelectedEbooks() == 0 || ArrayUtils.contains(
					getViewController().getCoursesPKString().split(","), eProductPk)) ? "" : "checked";

			// Checked example: with the PK string "4,7", course pk 7 is checked and pk 17 is not,
			// because whole split tokens are compared; with no selection every item is checked.
			String htmlItemFinal = htmlItem.replace("${eProductPk}", "" + courseDef.getEProduct().getPk());

			htmlItemFinal = htmlItemFinal.replace("${coursePk}", eProductPk);
			htmlItemFinal = htmlItemFinal.replace("${courseId}", courseDef.getCourseId());
			htmlItemFinal = htmlItemFinal.replace("${courseRef}", courseDef.getReference());
			htmlItemFinal = htmlItemFinal.replace("${itemUniqueKey}", courseDef.getEProduct().getUniqueKey());

			htmlItemFinal = htmlItemFinal.replace("${itemChecked}", itemChecked);
			htmlItemFinal = htmlItemFinal.replace("${itemTitle}", itemTitle);
			htmlItemFinal = htmlItemFinal.replace("${itemSubTitle}", itemSubTitle);
			htmlItemFinal = htmlItemFinal.replace("${srcIconImage}", srcIconImage);
			htmlItemFinal = htmlItemFinal.replace("${itemMandant}", itemMandant);
			htmlItemFinal = htmlItemFinal.replace("${itemEdition}", itemEdition);
			htmlItemFinal = htmlItemFinal.replace("${itemEditionPrintCode}", itemEditionPrintCode);
			htmlItemFinal = htmlItemFinal.replace("${portalV2.aria.label.selectBook}",
					nls("portalV2.aria.label.selectBook"));

			sb.append(htmlItemFinal);

		}

		if (html.length() == 0) {
			return sb.toString();
		} else {
			return html.replace("${courseSelectionListItems}", sb);
		}

	}

	/**
	 * Any failure while building the scenario dropdown is logged and yields "", so the results
	 * page still renders without it.
	 */
	private String fillScenarioDropdownList() {
		try {
			String scenarioBtn = loadTemplateWithName("templates/globalSearch/globalSearchScenarioDropdown.html");

			// fill header
			String mainLabel = nls("scenario.label.definition.type.static");
			// The data name "scenario" and the static-definition label are set before the items
			// are inserted.
			scenarioBtn = rfo("${dropdownDataName}", "scenario", scenarioBtn);
			scenarioBtn = rfo("${defaultLabel}", mainLabel, scenarioBtn);

			// fill items
			scenarioBtn = rfo("${scenarioItems}", fillScenarioDropdownListItems(), scenarioBtn);

			return scenarioBtn;
		} catch (Exception e) {
			logger.error("Could not get scenario list for dropdown in globalSearch", e);
			return "";
		}
	}

	/**
	 * Lists the static scenario definitions whose model content is the resource type; a null or
	 * empty list yields "". It uses the same simple item template as the classification dropdown.
	 * abbreviate caps the short label at 20 characters, e.g. a 25-character name becomes its first
	 * 17 characters plus "...", while the full name stays in the full label. An item that fails is
	 * logged and left out.
	 */
	private String fillScenarioDropdownListItems() {

		String itemTemplate = loadTemplateWithName("templates/globalSearch/globalSearchSimpleDropdownItemTemplate.html");

		List<ILPScenarioDefinition> scenarioDefinitionList = ILPScenarioManager.getInstance()
				.getStaticDefinitionsWithModelContent(ScenarioModelContent.SCENARIO_MODELCONTENT_RESOURCE);

		if (CollectionUtils.isEmpty(scenarioDefinitionList)) {
			return "";
		}

		StringBuilder scenarioItems = new StringBuilder();
		for (ILPScenarioDefinition definition : scenarioDefinitionList) {
			try {

				String abbreviatedName = StringUtils.abbreviate(definition.getName(), 20);
				String finalItem = rfo("${dropdownValue}", String.valueOf(definition.getPk()), itemTemplate);
				finalItem = rfo("${labelShort}", abbreviatedName, finalItem);
				finalItem = rfo("${labelFull}", definition.getName(), finalItem);

				scenarioItems.append(finalItem);

			} catch (Exception e) {
				logger.error("Could not create scenarioDef item for list in globalSearch. definition: " + definition, e);
			}
		}
		return scenarioItems.toString();
	}

	/**
	 * Supplies the global search structure template as the page skeleton; mainSearch and
	 * mainSearchWithText fill its placeholders.
	 */
	@Override
	protected String getStructureHtml() {

		String html = loadTemplateWithName("templates/globalSearch/globalSearchStructureTemplate.html");

		return html;
	}

}
