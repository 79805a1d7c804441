/*
 * Builds the HTML of the topic filter panel by filling placeholders in board templates.
 * getTopicSettingsFilter starts from the structure template and fills, in order, the navigation
 * tabs, a close button, the content grid and the grid of filter blocks, then finalizes the page.
 * Which blocks appear depends on the page navigation mode, a sharing config flag and whether the
 * course has topic classifications. Each block's checked, selected or search-text state is read
 * from the aggregator's topic settings filter.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.search.ILPBaseSettingsFilter;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.book.search.ILPTopicSettingsFilter;
import ch.miretec.ilp.vc.ILPAbstractSettingsViewController.PageNavigation;

import java.util.ArrayList;

public class ILPTopicSettingsHTMLBuilder extends ILPAbstractSettingsHTMLBuilder {
	

	public ILPTopicSettingsHTMLBuilder(ILPAbstractSettingsViewController controller) {
		super(controller);
	}

	/**
	 * The content grid is inserted into ${content} before fillBlockTemplate fills ${gridItems}. A
	 * ${gridItems} that comes from the grid template therefore exists only after that step, so the
	 * call order must be kept.
	 */
	public String getTopicSettingsFilter(ILPSearchItemAggregator aggregator, PageNavigation pageNavigation, ILPIssueDef issue) {
		
		String result = getStructureHtml();

		result = fillNavigation(result, pageNavigation);
		result = fillHeaderAsideWithResetButton(result);
		result = fillContentGrid(result);
		result = fillBlockTemplate(result, aggregator, pageNavigation, issue);

		result = finalizeHtml(result);
		
		return result;
	}

	/**
	 * The tab matching pageNavigation gets the "selected" class. Any other mode, such as one that
	 * is neither SEARCH nor BOOKMARKS, leaves both tabs "unselected".
	 */
	private String fillNavigation(String html, PageNavigation pageNavigation) {
		String t = loadTemplateWithName("templates/board/boardNavigationSearchBookmarksTemplate.html");
		t = rao("${label.search}", nls("filter.topic.search"), t);
		t = raol("dashboard.label.bookmarks", t);
		t = rfo("${cssSearch}", pageNavigation == PageNavigation.SEARCH ? "selected" : "unselected", t);
		t = rfo("${cssBookmarks}", pageNavigation == PageNavigation.BOOKMARKS ? "selected" : "unselected", t);
		return replaceOrReturn(html, "${titleOrNavigation}", t);
	}

	private String fillHeaderAsideWithResetButton(String html) {
		// The close button is bound to the "deactivateFilter" action name, which the page hands
		// back to the controller side.
		String t = getButton(nls("label.close"), "deactivateFilter", true);
		return replaceOrReturn(html, "${headerAside}", t);
	}

	private String fillContentGrid(String html) {
		String t = loadTemplateWithName("templates/board/boardContentGridTemplate.html");
		return replaceOrReturn(html, "${content}", t);
	}

	/**
	 * Blocks are appended in a fixed order. SEARCH gives search text, scope, progress, sharing if
	 * enabled, then classifications if present. BOOKMARKS gives scope, classifications if present,
	 * then colors. Any other mode gives scope plus classifications.
	 */
	private String fillBlockTemplate(String html, ILPSearchItemAggregator aggregator, PageNavigation pageNavigation, ILPIssueDef issue) {
		StringBuffer result = new StringBuffer();
		String blockTemplate = loadTemplateWithName("templates/board/boardBlockTemplate.html");
		
		ILPTopicSettingsFilter filterData = aggregator.getTopicSettingsFilter();

		if (pageNavigation == PageNavigation.SEARCH) {
			// Each block starts from the same unmodified blockTemplate string; Java strings are
			// immutable, so one loaded copy serves every block.
			String t = rfo("${blockTitle}", nls("filter.topic.searchtext"), blockTemplate);
			t = rfo("${blockContent}", fillBlockFilterSearch("", filterData), t);
			result.append(t);
		}

		String t = rfo("${blockTitle}", nls("filter.topic.filterSection"), blockTemplate);
		t = rfo("${blockContent}", fillBlockFilterSection("", filterData), t);
		result.append(t);

		// add progress and sharing
		if (pageNavigation == PageNavigation.SEARCH) {
			t = rfo("${blockTitle}", nls("filter.topic.progress"), blockTemplate);
			t = rfo("${blockContent}", fillBlockProgress("", filterData), t);
			result.append(t);
			
			// The sharing block is off when the config key is absent, because the default is
			// false.
			if (ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", false)) {
				t = rfo("${blockTitle}", nls("filter.topic.userTopicShared"), blockTemplate);
				t = rfo("${blockContent}", fillBlockUserTopic("", filterData), t);
				result.append(t);
			}
		}

		// add classifications
		if (aggregator.hasCourseTopicClassifications(issue.getCourse())) {
			t = rfo("${blockTitle}", nls("label.exercisesFilter.categories"), blockTemplate);
			t = rfo("${blockContent}", fillBlockClassification("", aggregator, issue), t);
			result.append(t);
		}

		if (pageNavigation == PageNavigation.BOOKMARKS) {
			t = rfo("${blockTitle}", nls("board.annotation.settings.colors"), blockTemplate);
			t = rfo("${blockContent}", fillBlockColorSection("", filterData), t);
			result.append(t);
		}

		return replaceOrReturn(html, "${gridItems}", result.toString());
	}

	private String fillBlockColorSection(String html, ILPTopicSettingsFilter filterData) {
		String t = loadTemplateWithName("templates/board/boardBlockBookmarkColorTemplate.html");

		// Each of the four colors is marked independently. A filter showing colors 1 and 3 yields
		// selected, unselected, selected, unselected.
		String color1 = filterData.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_1) ? "selected" : "unselected";
		String color2 = filterData.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_2) ? "selected" : "unselected";
		String color3 = filterData.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_3) ? "selected" : "unselected";
		String color4 = filterData.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_4) ? "selected" : "unselected";
		
		t = rfo("${cssColor1State}", color1, t);
		t = rfo("${cssColor2State}", color2, t);
		t = rfo("${cssColor3State}", color3, t);
		t = rfo("${cssColor4State}", color4, t);

		return replaceOrReturn(html, "${blockAnnotationColors}", t);
	}

	private String fillBlockFilterSection(String html, ILPBaseSettingsFilter filterData) {
		String t = loadTemplateWithName("templates/board/boardBlockScopeTemplate.html");
		
		t = raol("label.all.issues", t);
		t = raol("label.toolitem.bookmarks", t);

		// Only the checked case is substituted here; an unchecked box gets no value from this
		// method.
		if (filterData.isShowAllIssues()) {
			t = rfo("${checkedAllIssues}", "checked", t);
		}

		if (filterData.isBookmarkedSelected()) {
			t = rfo("${checkedBookmark}", "checked", t);
		}
		
		return replaceOrReturn(html, "${blockSection}", t);
	}

	private String fillBlockProgress(String html, ILPTopicSettingsFilter filterData) {
		String t = loadTemplateWithName("templates/board/boardBlockTopicProgressTemplate.html");
		
		t = raol("filter.topic.progress.all", t);
		t = raol("filter.topic.progress.read", t);
		t = raol("filter.topic.progress.unread", t);

		// At most one of the three radio placeholders is set. A processed value outside these
		// three leaves all three unset.
		if (filterData.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL) {
			t = rfo("${checkedAll}", "checked", t);
		}
		else if (filterData.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ) {
			t = rfo("${checkedRead}", "checked", t);
		}
		else if (filterData.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD) {
			t = rfo("${checkedUnread}", "checked", t);
		}
		
		return replaceOrReturn(html, "${blockProgress}", t);
	}

	private String fillBlockUserTopic(String html, ILPTopicSettingsFilter filterData) {
		String t = loadTemplateWithName("templates/board/boardBlockTopicUserTopicTemplate.html");

		t = raol("filter.topic.userTopicShared.all", t);
		t = raol("filter.topic.userTopicShared.own", t);
		t = raol("filter.topic.userTopicShared.received", t);
		t = raol("filter.topic.userTopicShared.sent", t);

		if (filterData.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL) {
			t = rfo("${checkedAll}", "checked", t);
		} else if (filterData.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN) {
			t = rfo("${checkedOwn}", "checked", t);
		} else if (filterData.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED) {
			t = rfo("${checkedReceived}", "checked", t);
		} else if (filterData.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT) {
			t = rfo("${checkedSent}", "checked", t);
		}

		String result;
		// When sharing isn't allowed, the row gets the "pHidden" class, but the radio states above
		// are still filled.
		if (!ILPBookRegistry.instance().isAllowedToShare()) {
			//-- hide row
			result = rfo("${hideMySharingsRow}", "pHidden", t);
		}
		else {
			result = t;
		}
		
		return replaceOrReturn(html, "${blockUserTopic}", result);
	}

	private String fillBlockFilterSearch(String html, ILPBaseSettingsFilter filterData) {
		String t = loadTemplateWithName("templates/board/boardBlockSearchTemplate.html");

		String searchText = filterData.getSearchText();

		// A blank search text shows the localized hint label instead. The match list is filled
		// from an empty list, so the block starts with no matches.
		if (StringHelper.isNotBlank(searchText)) {
			t = rfo("${searchtext}", searchText, t);
		} else {
			t = raol("filter.topic.searchtext", t);
		}
		
		return replaceOrReturn(html, "${blockSearch}", fillMatchList(t, new ArrayList<>(), ""));
	}

	private String fillBlockClassification(String html, ILPSearchItemAggregator aggregator, ILPIssueDef issue) {
		String t = loadTemplateWithName("templates/board/boardBlockTopicClassificationTemplate.html");

		// hide the classification search if there are only few categories
		if (aggregator.getAmountOfTopicClassifications(issue) < 20) {
			t = rfo("${hideClassificationSearch}", "gHidden", t);
		} 
		t = raol("label.exercisesFilter.allCategories", t);

		String classificationSearchText = aggregator.getTopicSettingsFilter().getClassificationSearchText();

		// A null or blank classification search text falls back to the localized hint label.
		if ((classificationSearchText != null) && StringHelper.isNotBlank(classificationSearchText)) {
			t = rfo("${searchtext}", classificationSearchText, t);
		} else {
			t = raol("filter.topic.searchtext", t);
		}
		
		// Both lists are empty, so the multi-selection list starts with no entries and nothing
		// selected.
		t = fillMatchListMultiSelection(t, new ArrayList<>(), new ArrayList<>());
		
		return replaceOrReturn(html, "${blockSearch}", t);
	}

	/**
	 * The board structure template is the starting HTML that getTopicSettingsFilter fills step by
	 * step.
	 */
	@Override
	protected String getStructureHtml() {
		return loadTemplateWithName("templates/board/boardStructureTemplate.html");
	}


}
