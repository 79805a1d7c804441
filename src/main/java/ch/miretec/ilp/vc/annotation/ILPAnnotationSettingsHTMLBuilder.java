/*
 * Builds the HTML of the annotation settings board from template files and the state of one
 * ILPAnnotationSettingsFilter. getAnnotationSettings nests the work: the structure template takes
 * a content grid, and the grid takes a sequence of blocks. Each block is the shared block template
 * given a title and a content string built by its own fill method. The blocks are colors, types,
 * search, scope and, when sharing is configured, sharings. The fill methods read the filter, the
 * current profile, course and issue, and application config, and pick state strings such as
 * selected, unselected, checked or a hidden class for the template placeholders. The filter is
 * only read, never changed, so the output reflects its state when the builder is called.
 */
package ch.miretec.ilp.vc.annotation;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.search.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;

import java.util.ArrayList;
import java.util.List;

public class ILPAnnotationSettingsHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {
	
	private static final ILogger logger = ILPLogManager.getLogger(ILPAnnotationSettingsHTMLBuilder.class);
	/**
	 * Source of every selection state shown on the board. It is set once in the constructor and
	 * only read afterwards.
	 */
	private ILPAnnotationSettingsFilter annotationFilter;
	
	public ILPAnnotationSettingsHTMLBuilder(ILPAbstractWebV2ViewController viewController, ILPAnnotationSettingsFilter annotationFilter) {
		super(viewController);
		this.annotationFilter = annotationFilter;
	}
	
	/**
	 * Looked up in the registry on every call, so the scope block performs this lookup several
	 * times while building.
	 */
	private ILPIssueDef currentIssue() {
		return ILPBookRegistry.instance().getCurrentIssue();		
	}
	
	/**
	 * Casts the base view controller, so this builder must be created with an
	 * ILPAnnotationSettingsViewController; any other controller throws ClassCastException here.
	 */
	@Override
	public ILPAnnotationSettingsViewController getViewController() {
		return (ILPAnnotationSettingsViewController) super.getViewController();
	}

	@Override
	protected String getStructureHtml() {
		return loadTemplateWithName("templates/board/boardStructureTemplate.html");
	}
	
	/**
	 * Finalizes the bare structure template without a content grid or any blocks.
	 */
	public String getEmptyOverview() {
		return finalizeHtml(getStructureHtml());
	}
	
	/**
	 * The blocks target ${gridItems} in the result of fillContentGrid, so the grid step has to run
	 * before the block step.
	 */
	public String getAnnotationSettings() {
		return finalizeHtml(fillBlockTemplate(fillContentGrid(getStructureHtml())));
	}
		
	/**
	 * Gives the content grid template the settings title and places it at the ${content}
	 * placeholder of the structure HTML.
	 */
	private String fillContentGrid(final String html) {
		String contentTemplate = loadTemplateWithName("templates/board/boardContentGridTemplate.html");
		
		String str = replaceOrReturn(html, 
				"${content}", 
				rfo("${title}", 
						nls("board.annotation.settings.title"), 
						contentTemplate));
		
		return str;
	}
	
	private String fillBlockTemplate(final String htmlContainer) {
		// Each block reuses the same template with its own title and content, and the blocks are
		// appended in display order: colors, types, search, scope, sharings.
		StringBuffer blockHtml = new StringBuffer();
		String blockTemplate = loadTemplateWithName("templates/board/boardBlockTemplate.html");

		// colors
		{
			String templateCopy = rfo("${blockTitle}", nls("board.annotation.settings.colors"), blockTemplate);
			String str = rfo("${blockContent}", fillBlockAnnotationColors(""), templateCopy);
			blockHtml.append(str);
		}

		// types
		{
			String templateCopy = rfo("${blockTitle}", nls("board.annotation.settings.types"), blockTemplate);
			String str =  rfo("${blockContent}", fillBlockAnnotationTypes(""), templateCopy);
			blockHtml.append(str);
		}

		// search
		{
			String templateCopy = rfo("${blockTitle}", nls("board.annotation.settings.search"), blockTemplate);
			String str = rfo("${blockContent}", fillBlockAnnotationSearch( ""), templateCopy);
			blockHtml.append(str);
		}

		// scope
		{
			String templateCopy = rfo("${blockTitle}", nls("board.annotation.settings.filter"), blockTemplate);
			String str = rfo("${blockContent}", fillBlockAnnotationScope( ""), templateCopy);
			blockHtml.append(str);
		}

		// sharings
		if (ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", false)) {
			String templateCopy = rfo("${blockTitle}", nls("board.annotation.settings.sharings"), blockTemplate);
			String str = rfo("${blockContent}", fillBlockAnnotationSharings( ""), templateCopy);
			blockHtml.append(str);
		}
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${gridItems}", 
				blockHtml.toString());
		
		return substitutedTemplate;
	}

	private String fillBlockAnnotationColors(final String htmlContainer) {
		String template = loadTemplateWithName("templates/board/boardBlockAnnotationColorTemplate.html");

		// Each of the four colors is marked selected if the filter shows it and unselected
		// otherwise. For example, a filter showing only colors 1 and 3 yields selected,
		// unselected, selected, unselected.
		String cssColor1State = annotationFilter.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_1) ? "selected" : "unselected";
		String cssColor2State = annotationFilter.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_2) ? "selected" : "unselected";
		String cssColor3State = annotationFilter.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_3) ? "selected" : "unselected";
		String cssColor4State = annotationFilter.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_4) ? "selected" : "unselected";
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${blockAnnotationColors}",
				rfo("${cssColor4State}",
						cssColor4State,
						rfo("${cssColor3State}",
								cssColor3State,
								rfo("${cssColor2State}",
										cssColor2State,
										rfo("${cssColor1State}",
												cssColor1State,
												template)))));
		
		return substitutedTemplate;
	}
	
	private String fillBlockAnnotationTypes(final String htmlContainer) {
		String template = loadTemplateWithName("templates/board/boardBlockAnnotationTypeTemplate.html");
		
		ILPCourseDef course = ILPProfileManager.instance().getCurrentProfile().getCurrentCourse();
		boolean showEditableFields = (course != null) ? course.hasEditableFields() : false;
		boolean useImageAnnotations = ApplicationConfig.instance().getBoolean("ILPView.image.annotation", false);
		
		String templateCopy = rfol("label.noteEditableFields",
				rfol("label.noteImages",
						rfol("label.noteMarkers",
								rfol("label.done",
										rfol("label.course.toc.title",
												rfol("label.noteSidenotes", template))))));
		
		// note types
		if (annotationFilter.getShowNoteTypes().contains(ILPNote.NoteType.NOTE_TYPE_SIDENOTE)) {
			templateCopy = rfo("${cssSidenoteState}", "selected", templateCopy);
		}
		if (annotationFilter.getShowNoteTypes().contains(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT)) {
			templateCopy = rfo("${cssMarkerState}", "selected", templateCopy);
		}
		if (annotationFilter.getShowNoteTypes().contains(ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE)) {
			templateCopy = rfo("${cssImageAnnotationState}", "selected", templateCopy);
		}
		if (annotationFilter.getShowNoteTypes().contains(ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD)) {
			templateCopy = rfo("${cssEditableFieldState}", "selected", templateCopy);
		}
		
		// hide rows that are not available
		if (!useImageAnnotations) {
			templateCopy = rfo("${cssRowImageAnnotation}", "gHidden", templateCopy);
		}
		if (!showEditableFields) {
			templateCopy = rfo("${cssRowEditableField}", "gHidden", templateCopy);
		}
		
		// content types
		if (annotationFilter.getShowContentTypes().contains(ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT)) {
			templateCopy = rfo("${cssPlainState}", "selected", templateCopy);
		}
		if (annotationFilter.getShowContentTypes().contains(ILPNote.ContentType.CONTENT_TYPE_RICH_TEXT)) {
			templateCopy = rfo("${cssRichTextState}", "selected", templateCopy);
		}
		if (annotationFilter.getShowContentTypes().contains(ILPNote.ContentType.CONTENT_TYPE_DRAWING_TEXT)) {
			templateCopy = rfo("${cssDrawingState}", "selected", templateCopy);
		}
		if (annotationFilter.getShowContentTypes().contains(ILPNote.ContentType.CONTENT_TYPE_LINK)) {
			templateCopy = rfo("${cssFilePickState}", "selected", templateCopy);
		}
		if (annotationFilter.getShowContentTypes().contains(ILPNote.ContentType.CONTENT_TYPE_EXTERNAL_LINK)) {
			templateCopy = rfo("${cssExternalLinkState}", "selected", templateCopy);
		}
		
		// tick
		if (annotationFilter.isShowUnchecked()) {
			templateCopy = rfo("${cssUntickedState}", "selected", templateCopy);
		}
		if (annotationFilter.isShowChecked()) {
			templateCopy = rfo("${cssTickState}", "selected", templateCopy);
		}
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${annotationTypes}",
				templateCopy);
		
		return substitutedTemplate;
	}
	
	private String fillBlockAnnotationSearch(final String htmlContainer) {
		String template = loadTemplateWithName("templates/board/boardBlockSearchTemplate.html");
		
		String searchText = annotationFilter.getSearchText();
		// Non-blank search text is filled into ${searchtext}; blank or missing text leaves that
		// placeholder unfilled and passes the template to raol with the filter.topic.searchtext
		// key instead.
		String templateCopy = StringHelper.isNotBlank(searchText)
				? rfo("${searchtext}", searchText, template)
				: raol("filter.topic.searchtext", template);
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${blockSearch}",
				fillMatchList(templateCopy, new ArrayList<String>()));
		
		return substitutedTemplate;
	}
	
	public String fillMatchList(final String htmlContainer, List<String> matches) {
		String template = loadTemplateWithName("templates/board/boardBlockSearchMatchListTemplate.html");
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${matchList}",
				fillMatchListItems(template, matches));
		
		return substitutedTemplate;
	}
	
	private String fillMatchListItems(final String htmlContainer, List<String> matches) {
		String template = loadTemplateWithName("templates/board/boardBlockSearchMatchListItemTemplate.html");
		
		StringBuilder itemsHtml = new StringBuilder(200);
		// Appends one item template per match, in list order, so an empty list gives an empty
		// string for ${matchListItems}.
		for (String match : matches) {
			itemsHtml.append(rao("${matchValue}", match, template));
		}
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${matchListItems}",
				itemsHtml.toString());
		
		return substitutedTemplate;
	}
	
	private String fillBlockAnnotationScope(final String htmlContainer) {
		String template = loadTemplateWithName("templates/board/boardBlockAnnotationScopeTemplate.html");
		
		// Topics are offered only when the tocShowContent course property (default true) holds and
		// topics are loaded. Exercises need tocShowExercises (default false) and loaded exercises.
		boolean tocShowContent = currentIssue().getCourse().propertyBooleanWithName_defaultValue("tocShowContent", true);
		ILPCourseDef course = currentIssue().getCourse();
		boolean tocShowExercises = course.propertyBooleanWithName_defaultValue("tocShowExercises", false);
		boolean showTopics = tocShowContent && ILPBookHelper.hasCourseTopicsLoaded(currentIssue().getCourse());
		boolean showExercises = tocShowExercises && ILPBookHelper.hasCourseExercisesLoaded(currentIssue().getCourse());
		
		String templateCopy = raol("label.all.issues",
				rfol("label.course.toc.title",
						rfol("label.course.exercises",
								raol("board.label.showCompleteToc", template))));
		
		if (annotationFilter.isShowAllIssues()) {
			templateCopy = rfo("${checkedAllIssues}", "checked", templateCopy);
		}
		
		// topics and exercises tabs
		if (showTopics && showExercises) {
			if (annotationFilter.isShowTopics()) {
				templateCopy = rfo("${cssTopicsState}", "selected", templateCopy);
				templateCopy = rfo("${cssExercisesState}", "unselected", templateCopy);
				templateCopy = rfo("${isExerciseSelected}", "display: none;", templateCopy);
			} else {
				templateCopy = rfo("${cssExercisesState}", "selected", templateCopy);
				templateCopy = rfo("${cssTopicsState}", "unselected", templateCopy);
				templateCopy = rfo("${isExerciseSelected}", "display: block;", templateCopy);
			}
		} else if (showTopics) {
			templateCopy = rfo("${cssTopicsState}", "single selected", templateCopy);
			templateCopy = rfo("${cssExercisesState}", "gHidden", templateCopy);
			templateCopy = rfo("${isExerciseSelected}", "display: none;", templateCopy);
		} else if (showExercises) {
			templateCopy = rfo("${cssExercisesState}", "single selected", templateCopy);
			templateCopy = rfo("${cssTopicsState}", "gHidden", templateCopy);
			templateCopy = rfo("${isExerciseSelected}", "display: block;", templateCopy);
		}
		
		// The group selector is added only when more than one exercise group is available; with
		// one or none, ${exerciseSelector} is not filled here.
		if (annotationFilter.getAvailableExerciseGroups().size() > 1) {
			templateCopy = rfo("${exerciseSelector}", fillBlockAnnotationScopeExerciseSelector(""), templateCopy);
		}
		
		if (annotationFilter.isShowFullToc()) {
			templateCopy = rfo("${checkedShowCompleteToc}", "checked", templateCopy);
		}
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${annotationScope}",
				templateCopy);
		
		return substitutedTemplate;
	}
	
	/**
	 * Builds one entry per available exercise group, numbered from 0 in iteration order, with the
	 * group code as its value and the group's localized plural name as its label. The entry
	 * template is loaded again on each pass.
	 */
	private String fillBlockAnnotationScopeExerciseSelector(final String htmlContainer) {
		StringBuffer selectorHtml = new StringBuffer();
		int nr = 0;
		for (ILPExercise.ExerciseGroup group : annotationFilter.getAvailableExerciseGroups()) {
			String template = loadTemplateWithName("templates/board/boardBlockAnnotationScopeExerciseSelectorTemplate.html");
			int code = group.getCode();
			String templateCopy = rao("${nr}", String.valueOf(nr), template);
			templateCopy = rfo("${value}", "" + code, templateCopy);
			
			// the selected group is checked, the first one is checked by default
			if (annotationFilter.getSelectedExerciseGroup() != null && annotationFilter.getSelectedExerciseGroup().equals(group)) {
				templateCopy = rfo("${checkedselector}", "checked", templateCopy);
			} else if (nr == 0 && !annotationFilter.getAvailableExerciseGroups().contains(annotationFilter.getSelectedExerciseGroup())) {
				templateCopy = rfo("${checkedselector}", "checked", templateCopy);
			} else {
				templateCopy = rfo("${checkedselector}", "", templateCopy);
			}
			
			selectorHtml.append(rao("${board.label.selectorlabel}", group.localizedPluralName(), templateCopy));
			nr++;
		}
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${annotationScopeExerciseSelector}",
				selectorHtml.toString());
		
		return substitutedTemplate;
	}
	
	private String fillBlockAnnotationSharings(final String htmlContainer) {
		String template = loadTemplateWithName("templates/board/boardBlockAnnotationSharingTemplate.html");
		
		String templateCopy = raol("board.label.receivedSharings",
				raol("board.label.mySharings",
						raol("board.label.allAnnotations", template)));
		
		// Exactly one option is checked: my sharings only for a group admin whose filter shows
		// shared notes, otherwise received sharings if the filter shows them, otherwise all
		// annotations. A non-admin with showShared set therefore falls through to received or all.
		if (ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isGroupAdmin() && annotationFilter.isShowShared()) {
			templateCopy = rfo("${checkedMySharings}", "checked", templateCopy);
		} else if (annotationFilter.isShowReceived()) {
			templateCopy = rfo("${checkedReceivedSharings}", "checked", templateCopy);
		} else {
			templateCopy = rfo("${checkedAllAnnotations}", "checked", templateCopy);
		}
		
		// When sharing is not allowed, the my-sharings row gets pHidden, whichever option was
		// checked above.
		if (!ILPBookRegistry.instance().isAllowedToShare()) {
			templateCopy = rfo("${hideMySharingsRow}", "pHidden", templateCopy);
		}
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${annotationSharings}",
				templateCopy);
		
		return substitutedTemplate;
	}
	
	/**
	 * Fills ${annotationExternalResults} with the external results template after passing it to
	 * raol with the label.display key.
	 */
	private String fillBlockAnnotationExternalResults(final String htmlContainer) {
		String template = loadTemplateWithName("templates/board/boardBlockAnnotationResultsExternTemplate.html");
		
		String substitutedTemplate = replaceOrReturn(htmlContainer,
				"${annotationExternalResults}",
				raol("label.display", template));
		
		return substitutedTemplate;
	}
}
