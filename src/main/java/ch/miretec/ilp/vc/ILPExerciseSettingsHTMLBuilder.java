/*
 * Builds the HTML of the exercise filter settings panel by loading templates and filling their
 * placeholders. The page is assembled in a fixed sequence: structure, navigation tabs, a close
 * button in the header, the content grid, and finally the grid items. The grid items are block
 * templates whose number and kind depend on the page navigation. SEARCH yields search, section,
 * progress, difficulty, rated and classification blocks. BOOKMARKS yields section and
 * annotation-color blocks. Any other value yields only the section block. Each block's checked or
 * selected state is read from the aggregator's exercise settings filter.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter.ShowExerciseProcessed;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter.ShowExerciseRating;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter.ShowExerciseShared;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.vc.ILPAbstractSettingsViewController.PageNavigation;

import java.util.ArrayList;
import java.util.List;

public class ILPExerciseSettingsHTMLBuilder extends ILPAbstractSettingsHTMLBuilder {
	
	public ILPExerciseSettingsHTMLBuilder(ILPAbstractSettingsViewController controller) {
		super(controller);
	}

	/**
	 * Each step works on the string returned by the previous one. The assembled page then passes
	 * through finalizeHtml before it is returned.
	 */
	public String getExerciseSettingsFilter(ILPSearchItemAggregator aggregator, PageNavigation pageNavigation, List<String> topicsSearch, ILPIssueDef issue) {
		String tmpHtml = getStructureHtml();
		tmpHtml = fillNavigation(tmpHtml, pageNavigation);
		tmpHtml = fillHeaderAsideWithResetButton(tmpHtml);
		tmpHtml = fillContentGrid(tmpHtml);
		tmpHtml = fillBlockTemplate(tmpHtml, aggregator, pageNavigation, topicsSearch, issue);
		return finalizeHtml(tmpHtml);
	}

	private String fillNavigation(String tmpHtml, PageNavigation pageNavigation) {
		String tmpNavigation = loadTemplateWithName("templates/board/boardNavigationSearchBookmarksTemplate.html");
		// navigation
		tmpNavigation = rao("${label.search}", nls("filter.exercise.search"), tmpNavigation);
		tmpNavigation = raol("dashboard.label.bookmarks", tmpNavigation);
		// Marks the active tab. For example, SEARCH gives cssSearch "selected" and cssBookmarks
		// "unselected". A navigation value other than SEARCH or BOOKMARKS leaves both tabs
		// unselected.
		tmpNavigation = rfo("${cssSearch}", (pageNavigation == PageNavigation.SEARCH) ? "selected" : "unselected", tmpNavigation);
		tmpNavigation = rfo("${cssBookmarks}", ((pageNavigation == PageNavigation.BOOKMARKS) ? "selected" : "unselected"), tmpNavigation);
		tmpHtml = replaceOrReturn(tmpHtml, "${titleOrNavigation}", tmpNavigation);
		return tmpHtml;
	}
	
	private String fillHeaderAsideWithResetButton(String tmpHtml) {
		// The header holds a single button, labelled with the close text and bound to the
		// "deactivateFilter" action.
		String tmpHeaderAside = getButton(nls("label.close"), "deactivateFilter", true);
		tmpHtml = replaceOrReturn(tmpHtml, "${headerAside}", tmpHeaderAside);
		return tmpHtml;
	}

	private String fillContentGrid(String tmpHtml) {
		return replaceOrReturn(tmpHtml, "${content}", loadTemplateWithName("templates/board/boardContentGridTemplate.html"));
	}

	private String fillBlockTemplate(String tmpHtml, ILPSearchItemAggregator aggregator, PageNavigation pageNavigation, List<String> topicsSearch, ILPIssueDef issue) {
		// Blocks are appended in display order. The initial capacity of 500 only sizes the buffer,
		// which grows as needed.
		StringBuffer strbContent = new StringBuffer(500);
		// The same block template string serves every block. Java strings are immutable, so each
		// rfo result is a new string and tmpBlockTemplate stays unfilled for the next block.
		String tmpBlockTemplate = loadTemplateWithName("templates/board/boardBlockTemplate.html");
		String tmpBlock = null;
		String tmpBlockItem = null;
		// block search
		if (pageNavigation == PageNavigation.SEARCH) {				
			tmpBlock = rfo("${blockTitle}", nls("filter.topic.searchtext"), tmpBlockTemplate);
			tmpBlockItem = fillBlockFilterSearch("", aggregator, topicsSearch);
			tmpBlock = rfo("${blockContent}", tmpBlockItem, tmpBlock);
			strbContent.append(tmpBlock);
		}

		// block section
		tmpBlock = rfo("${blockTitle}", nls("filter.topic.filterSection"), tmpBlockTemplate);
		tmpBlockItem = fillBlockFilterSection("", aggregator);
		tmpBlock = rfo("${blockContent}", tmpBlockItem, tmpBlock);
		strbContent.append(tmpBlock);

		if (pageNavigation == PageNavigation.SEARCH) {		
			// block progress
			tmpBlock = rfo("${blockTitle}", nls("filter.topic.progress"), tmpBlockTemplate);
			tmpBlockItem = fillBlockProgress("", aggregator);
			tmpBlock = rfo("${blockContent}", tmpBlockItem, tmpBlock);
			strbContent.append(tmpBlock);
							
			// block difficulty
			List<ILPExercise> ratedExercises = ILPCourseManager.instance().fetchAllExercieseOfCourseWhereDifficultyNotBlank(ILPBookRegistry.instance().getCurrentCourse(), true);
			if (!ratedExercises.isEmpty()) {
				tmpBlock = rfo("${blockTitle}", nls("label.exercisesFilter.difficulty.title"), tmpBlockTemplate);
				tmpBlockItem = fillBlockDifficulty("", aggregator);
				tmpBlock = rfo("${blockContent}", tmpBlockItem, tmpBlock);
				strbContent.append(tmpBlock);
			}
			
			// block rated
			tmpBlock = rfo("${blockTitle}", nls("label.exercisesFilter.rated.title"), tmpBlockTemplate);
			tmpBlockItem = fillBlockRated("", aggregator);
			tmpBlock = rfo("${blockContent}", tmpBlockItem, tmpBlock);
			strbContent.append(tmpBlock);

			// block classification
			if (aggregator.hasCourseExerciseClassifications(issue.getCourse())) {
				tmpBlock = rfo("${blockTitle}", nls("label.exercisesFilter.categories"), tmpBlockTemplate);
				tmpBlockItem = fillBlockClassification("", aggregator, issue);
				tmpBlock = rfo("${blockContent}", tmpBlockItem, tmpBlock);
				strbContent.append(tmpBlock);
			}
		} else if (pageNavigation == PageNavigation.BOOKMARKS) {
			// block annotation colors
			tmpBlock = rfo("${blockTitle}", nls("board.annotation.settings.colors"), tmpBlockTemplate);
			tmpBlockItem = fillBlockColorSection("", aggregator);
			tmpBlock = rfo("${blockContent}", tmpBlockItem, tmpBlock);
			strbContent.append(tmpBlock);
		}
		
		String tmpGridItems = strbContent.toString();
		tmpHtml = replaceOrReturn(tmpHtml, "${gridItems}", tmpGridItems);
		return tmpHtml;
	}

	/**
	 * Always hides the own row. It checks at most one radio button, chosen by the filter's share
	 * mode, and hides the my-sharings row when the registry says the user may not share. The rows
	 * are then inserted into tmpHtml at ${blockUserTopic}.
	 */
	private String fillBlockSharing(String tmpHtml, ILPExerciseSettingsFilter exerciseSettingsFilter) {
		String tmpRows = loadTemplateWithName("templates/board/boardBlockTopicUserTopicTemplate.html");

		tmpRows = raol("filter.topic.userTopicShared.all", tmpRows);
		tmpRows = raol("filter.topic.userTopicShared.own", tmpRows);
		tmpRows = raol("filter.topic.userTopicShared.received", tmpRows);
		tmpRows = raol("filter.topic.userTopicShared.sent", tmpRows);

		// set checks
		tmpRows = rfo("${hideOwnRow}", "pHidden", tmpRows);
		if (exerciseSettingsFilter.getShowExerciseShared() == ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL)
			tmpRows = rfo("${checkedAll}", "checked", tmpRows);
		else if (exerciseSettingsFilter.getShowExerciseShared() == ShowExerciseShared.SHOW_EXERCISE_SHARED_RECEIVED)
			tmpRows = rfo("${checkedReceived}", "checked", tmpRows);
		else if (exerciseSettingsFilter.getShowExerciseShared() == ShowExerciseShared.SHOW_EXERCISE_SHARED_SENT)
			tmpRows = rfo("${checkedSent}", "checked", tmpRows);

		if (!ILPBookRegistry.instance().isAllowedToShare()) {
			tmpRows = rfo("${hideMySharingsRow}", "pHidden", tmpRows);
		}
		tmpRows = replaceOrReturn(tmpHtml, "${blockUserTopic}", tmpRows);
		return tmpRows;
	}

	/**
	 * Each of the four annotation colors is selected independently when the filter's color set
	 * contains it. For example, a set of {COLOR_1, COLOR_3} gives selected, unselected, selected,
	 * unselected.
	 */
	private String fillBlockColorSection(String html, ILPSearchItemAggregator aggregator) {
		String block = loadTemplateWithName("templates/board/boardBlockBookmarkColorTemplate.html");

		String color1 = "unselected";
		String color2 = "unselected";
		String color3 = "unselected";
		String color4 = "unselected";
		
		if (aggregator.getExerciseSettingsFilter().getShowColors().contains(AnnotationColor.ANNOTATION_COLOR_1)) {
			color1 = "selected";
		}

		if (aggregator.getExerciseSettingsFilter().getShowColors().contains(AnnotationColor.ANNOTATION_COLOR_2)) {
			color2 = "selected";
		}

		if (aggregator.getExerciseSettingsFilter().getShowColors().contains(AnnotationColor.ANNOTATION_COLOR_3)) {
			color3 = "selected";
		}

		if (aggregator.getExerciseSettingsFilter().getShowColors().contains(AnnotationColor.ANNOTATION_COLOR_4)) {
			color4 = "selected";
		}

		block = rfo("${cssColor1State}", color1, block);
		block = rfo("${cssColor2State}", color2, block);
		block = rfo("${cssColor3State}", color3, block);
		block = rfo("${cssColor4State}", color4, block);

		return replaceOrReturn(html, "${blockAnnotationColors}", block);
	}
	
	private String fillBlockFilterSearch(String html, ILPSearchItemAggregator aggregator, List<String> topicsSearch) {
		String tmpBlock = loadTemplateWithName("templates/board/boardBlockSearchTemplate.html");
		String searchText = aggregator.getExerciseSettingsFilter().getSearchText();
		String tmpBlockSearch = null;
		// Non-blank filter text goes into the search field. Otherwise the localized search-text
		// label is filled in instead. Null is checked explicitly before the blank test.
		if (searchText != null && StringHelper.isNotBlank(searchText)) {
			tmpBlockSearch = rfo("${searchtext}", searchText, tmpBlock);
		} else {
			tmpBlockSearch = raol("filter.topic.searchtext", tmpBlock);
		}

		String selectedWord = aggregator.getExerciseSettingsFilter().getSelectedWord();
		// A blank selected word becomes the empty string before the match list of topicsSearch is
		// filled.
		tmpBlockSearch = fillMatchList(tmpBlockSearch, topicsSearch, StringHelper.isNotBlank(selectedWord) ? selectedWord : "");
		return replaceOrReturn(html, "${blockSearch}", tmpBlockSearch);
	}

	private String fillBlockProgress(String html, ILPSearchItemAggregator aggregator) {
		String tmpBlock = loadTemplateWithName("templates/board/boardBlockExerciseProgressTemplate.html");

		tmpBlock = raol("label.exercisesFilter.solved.all", tmpBlock);
		tmpBlock = raol("label.exercisesFilter.solved.solved", tmpBlock);
		tmpBlock = raol("label.exercisesFilter.solved.unsolved", tmpBlock);

		// set checks
		if (aggregator.getExerciseSettingsFilter().getProcessed() == ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL)
			tmpBlock = rfo("${checkedAll}", "checked", tmpBlock);
		else if (aggregator.getExerciseSettingsFilter().getProcessed() == ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED)
			tmpBlock = rfo("${checkedSolved}", "checked", tmpBlock);
		else if (aggregator.getExerciseSettingsFilter().getProcessed() == ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED)
			tmpBlock = rfo("${checkedUnsolved}", "checked", tmpBlock);

		return replaceOrReturn(html, "${blockProgress}", tmpBlock);
	}

	private String fillBlockDifficulty(String html, ILPSearchItemAggregator aggregator) {
		String tmpBlock = loadTemplateWithName("templates/board/boardBlockExerciseDifficultyTemplate.html");

		tmpBlock = raol("label.exercisesFilter.difficulty.easy", tmpBlock);
		tmpBlock = raol("label.exercisesFilter.difficulty.moderate", tmpBlock);
		tmpBlock = raol("label.exercisesFilter.difficulty.difficult", tmpBlock);

		// set checks
		String easy = nls("label.exercisesFilter.difficulty.easy");
		String moderate = nls("label.exercisesFilter.difficulty.moderate");
		String difficult = nls("label.exercisesFilter.difficulty.difficult");
		
		if(StringHelper.isBlank(easy)) {
			tmpBlock = rfo("${checkedEasy}", "", tmpBlock);
			tmpBlock = rfo("${hideRowEasy}", "gHidden", tmpBlock);			
		}
		if(StringHelper.isBlank(moderate)) {
			tmpBlock = rfo("${checkedModerate}", "", tmpBlock);
			tmpBlock = rfo("${hideRowModerate}", "gHidden", tmpBlock);
		}
		if(StringHelper.isBlank(difficult)) {
			tmpBlock = rfo("${checkedDifficult}", "", tmpBlock);
			tmpBlock = rfo("${hideRowDifficult}", "gHidden", tmpBlock);
		}

		// Difficulties are independent checkboxes, so several can be checked. The "difficult" row
		// corresponds to EXERCISE_DIFFICULTY_HEAVY.
		if (aggregator.getExerciseSettingsFilter().getExerciseDifficulty().contains(ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY))
			tmpBlock = rfo("${checkedEasy}", "checked", tmpBlock);

		if (aggregator.getExerciseSettingsFilter().getExerciseDifficulty().contains(ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE))
			tmpBlock = rfo("${checkedModerate}", "checked", tmpBlock);

		if (aggregator.getExerciseSettingsFilter().getExerciseDifficulty().contains(ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY))
			tmpBlock = rfo("${checkedDifficult}", "checked", tmpBlock);

		return replaceOrReturn(html, "${blockDifficulty}", tmpBlock);
	}

	private String fillBlockRated(String html, ILPSearchItemAggregator aggregator) {
		String tmpBlock = loadTemplateWithName("templates/board/boardBlockExerciseRatedTemplate.html");

		tmpBlock = raol("label.exercisesFilter.rating.all", tmpBlock);
		tmpBlock = raol("label.exercisesFilter.rating.wrong", tmpBlock);
		tmpBlock = raol("label.exercisesFilter.rating.almost", tmpBlock);
		tmpBlock = raol("label.exercisesFilter.rating.correct", tmpBlock);

		// set checks
		if (aggregator.getExerciseSettingsFilter().getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_ALL)
			tmpBlock = rfo("${checkedAll}", "checked", tmpBlock);
		else if (aggregator.getExerciseSettingsFilter().getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG)
			tmpBlock = rfo("${checkedWrong}", "checked", tmpBlock);
		else if (aggregator.getExerciseSettingsFilter().getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST)
			tmpBlock = rfo("${checkedAlmost}", "checked", tmpBlock);
		else if (aggregator.getExerciseSettingsFilter().getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT)
			tmpBlock = rfo("${checkedCorrect}", "checked", tmpBlock);

		return replaceOrReturn(html, "${blockDifficulty}", tmpBlock);
	}

	private String fillBlockClassification(String html, ILPSearchItemAggregator aggregator, ILPIssueDef issue) {
		String tmpBlock = loadTemplateWithName("templates/board/boardBlockExerciseClassificationTemplate.html");

		tmpBlock = raol("label.exercisesFilter.allCategories", tmpBlock);
		// The classification search field is hidden for small sets. For example, 19
		// classifications hide it, while 20 or more show it.
		int amountOfCategories = aggregator.getAmountOfExercsieClassifications(issue);
		if(amountOfCategories < 20) {
			tmpBlock = rfo("${hideClassificationSearch}", "gHidden", tmpBlock);
		}
		
		String searchText = aggregator.getExerciseSettingsFilter().getClassificationSearchText();
		if(searchText != null && StringHelper.isNotBlank(searchText)) {
			tmpBlock = rfo("${searchtext}", searchText, tmpBlock);
		} else {
			tmpBlock = raol("filter.topic.searchtext", tmpBlock);
		}

		// The multi-selection match list is filled with two new empty lists.
		tmpBlock = fillMatchListMultiSelection(tmpBlock, new ArrayList<String>(), new ArrayList<String>());

		return replaceOrReturn(html, "${blockSearch}", tmpBlock);
	}

	private String fillBlockFilterSection(String html, ILPSearchItemAggregator aggregator) {
		String tmpBlock = loadTemplateWithName("templates/board/boardBlockScopeTemplate.html");

		// The all-issues option is labelled with the all-exercises-of-group text. The two options
		// are checked independently, so both can appear checked.
		tmpBlock = rao("${label.all.issues}", nls("label.all.exercises.of.group"), tmpBlock);
		tmpBlock = raol("label.toolitem.bookmarks", tmpBlock);
		// set initial selection
		if (aggregator.getExerciseSettingsFilter().isShowAllIssues()) {
			tmpBlock = rfo("${checkedAllIssues}", "checked", tmpBlock);
		}
		if (aggregator.getExerciseSettingsFilter().isBookmarkedSelected()) {
			tmpBlock = rfo("${checkedBookmark}", "checked", tmpBlock);
		}

		return replaceOrReturn(html, "${blockSection}", tmpBlock);
	}

	/**
	 * Supplies the board structure template that getExerciseSettingsFilter starts from.
	 */
	@Override
	protected String getStructureHtml() {
		return loadTemplateWithName("templates/board/boardStructureTemplate.html");
	}
}
