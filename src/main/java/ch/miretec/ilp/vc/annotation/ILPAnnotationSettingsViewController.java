/*
 * Renders annotation settings, note details and per-issue note overviews into one web view, and
 * reacts to the URLs that page requests. A single ILPAnnotationSettingsFilter is the shared state.
 * It is updated from "board/filter" requests, and after each update, and on every settings load,
 * it is posted with the current issue as an "annotationFilterChanged" event.
 * webView_shouldStartLoadWithRequest_navigationType dispatches on the URL prefix to logging,
 * filter updates, explanation acknowledgement, the detail controller or topic and exercise
 * navigation. At most one detail controller is held at a time, and it is disposed before it is
 * replaced or when the settings page is reloaded.
 */
package ch.miretec.ilp.vc.annotation;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessageCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPAnnotationSettingsViewController extends ILPAbstractWebV2ViewController {
	protected static final String EXERCISE_NOTE_MARKER = "exercise";
	protected static final String TOPIC_NOTE_MARKER = "topic";
	private static ILogger logger = ILPLogManager.getLogger(ILPAnnotationViewController.class);
	/**
	 * Current note detail controller. It is null until a note is shown or an annotation URL
	 * arrives, and it is set back to null by loadAnnotationFilter.
	 */
	private ILPAnnotationDetailViewController annotationVC;
	/**
	 * First note of the list last passed to showNoteDetail; reloadCurrentNote rebuilds the detail
	 * view from it.
	 */
	private ILPNote note;
	private ILPAnnotationViewController.PickPictureDelegate pickPictureDelegate;
	private ILPAnnotationSettingsHTMLBuilder annotationSettingsHTMLBuilder;
	/**
	 * Created by the field initializer, so it already exists when the constructor body fills its
	 * exercise groups. The same instance goes to the HTML builder and into every posted event.
	 */
	protected ILPAnnotationSettingsFilter annotationFilter = new ILPAnnotationSettingsFilter();


	/**
	 * The builder is cast to ILPAnnotationSettingsHTMLBuilder, so any other builder type fails
	 * with ClassCastException; a null builder stays null here.
	 */
	public ILPAnnotationSettingsViewController(
			UIWebViewV2 webView,
			ILPAbstractDetailViewController.BrowserViewControllerDelegate browserDelegate,
			ILPAbstractWebV2HTMLBuilder htmlBuilder,
			ILPAnnotationViewController.PickPictureDelegate pickPictureDelegate) {
		super(webView, browserDelegate, htmlBuilder);
		this.pickPictureDelegate = pickPictureDelegate;
		setAvailableExerciseGroupsToAnnotationFilter();
		this.annotationSettingsHTMLBuilder = (ILPAnnotationSettingsHTMLBuilder) htmlBuilder;
	}

	private ILPIssueDef currentIssue() {
		return ILPBookRegistry.instance().getCurrentIssue();
	}


	/**
	 * Passes a null builder to the main constructor, then builds a settings builder bound to this
	 * controller and the shared filter.
	 */
	public ILPAnnotationSettingsViewController(UIWebViewV2 webViewV2,
											   ILPAbstractDetailViewController.BrowserViewControllerDelegate browserDelegate, ILPAnnotationViewController.PickPictureDelegate pickPictureDelegate) {
		this(webViewV2, browserDelegate, null, pickPictureDelegate);
		this.pickPictureDelegate = pickPictureDelegate;
		this.annotationSettingsHTMLBuilder = new ILPAnnotationSettingsHTMLBuilder(this, annotationFilter);
	}

	/**
	 * Drops any open detail controller so the settings page replaces it. The explanation box is
	 * added until the user acknowledges it. Then the default scope is chosen, exercise groups are
	 * refreshed and the event is posted, all before the HTML is built from the updated filter.
	 */
	public void loadAnnotationFilter() {
		if (annotationVC != null) {
			annotationVC.dispose();
			annotationVC = null;
        }

		if (!ILPSettingsHelper.instance().isAcknowledgedExplanationForAnnotationSettings()) {
			ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(
					LocalizedString.nls("board.annotation.settings.explanation.title"),
                    LocalizedString.nls("board.annotation.settings.explanation.text"),
					ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
					true);
			// This command path is answered by the "acknowledgedExplanation" board branch, which
			// stores the acknowledgement so the box is not added on later loads.
			boxMessage.addCommand(new ILPWebV2BoxMessageCommand(
					"acknowledgedExplanation/annotationSettings",
					LocalizedString.nls("label.doNotShow")));
			addPreparedBoxMessage(boxMessage);
		}

		// set scope only on diff values -> inital load then has priority to show topics if available
		boolean existTopicNotes = ILPCourseManager.instance().countAllNotesFromCourse(currentIssue().getCourse()
				, null, true, false) > 0;
		boolean existExercisesNotes = ILPCourseManager.instance().countAllNotesFromCourse(currentIssue().getCourse()
				, null, false, true) > 0;
		// Example: 0 topic notes and 3 exercise notes switch the scope to exercises. Any other
		// combination leaves the current scope untouched, and this never forces it back to topics.
		if (existExercisesNotes && !existTopicNotes) annotationFilter.setShowTopics(false);
		// Refetched on every load because the current issue is read from the registry each time
		// and may differ from the one seen at construction.
		setAvailableExerciseGroupsToAnnotationFilter();

		sendAnnotationChangedEvent();
		String annotationHTML = annotationSettingsHTMLBuilder.getAnnotationSettings();
		getWebView().setText(annotationHTML);
	}

	/**
	 * On a PersistenceException only a warning is logged, and the groups previously set on the
	 * filter stay in place.
	 */
	private void setAvailableExerciseGroupsToAnnotationFilter() {
		try {
			annotationFilter.setAvailableExerciseGroups(ILPCourseManager.instance().fetchExerciseGroupsOfIssue(currentIssue()));
		} catch (PersistenceException e) {
			logger.warn("Could not load available exercise groups from isse: " + currentIssue());
		}
	}

	/**
	 * Needs a non-empty list, since get(0) throws on an empty one. The detail controller is
	 * replaced even when the first note is null; in that case nothing is rendered.
	 */
	public void showNoteDetail(List<ILPNote> notes) {
		if (annotationVC != null) annotationVC.dispose();
		annotationVC = new ILPAnnotationDetailViewController(this.webView, this.browserDelegate,
                this.pickPictureDelegate, notes);
		this.note = notes.get(0);
		if (note != null) {
			String annotationHTML = annotationVC.getAnnotationHtml();
			if (this.getWebView() != null) {
				this.getWebView().setText(annotationHTML);
			}
		}
	}

	/**
	 * Rebuilds the detail view from a one-element list, so a detail that showed several notes
	 * comes back with only its first note.
	 */
	public void reloadCurrentNote() {
		if (note != null) {
			List<ILPNote> notes = new ArrayList<>();
			notes.add(note);
			showNoteDetail(notes);
		}
	}

	/**
	 * Uses only the given issue when it is non-null and showAllIssues is false. Otherwise it uses
	 * every issue of the current course, sorted ascending by ZORDER. Notes are collected per issue
	 * from non-alias topics first, then from exercises. A failing fetch is logged and skips only
	 * that issue, topic or exercise.
	 */
	public void loadOverviewForIssue(ILPIssueDef issue, ILPNote.NoteType filterByNoteType, boolean showAllIssues) {
		List<ILPIssueDef> issues = new ArrayList<>();
		if (issue != null && !showAllIssues) {
			issues.add(issue);
		} else {
			issues.addAll(
					ILPCourseManager.instance().fetchIssuesOfCourse_sortBy_sortAscending(
							ILPBookRegistry.instance().getCurrentCourse(), "ZORDER", true, null
                    ));
		}

		// LinkedHashMap keeps the issues in the order above, and that is the order the builder
		// receives.
		LinkedHashMap<ILPIssueDef, LinkedList<ILPNote>> map = new LinkedHashMap<>();

		for (ILPIssueDef iss : issues) {
			List<ILPTopic> topics = new ArrayList<>();
			try {
				topics.addAll(ILPCourseManager.instance().fetchTopicsFromIssue_sortKey(
						iss, "ZORDER", 0L
                ));
			} catch (Exception e) {
				logger.error("Could not fetch all topics of issue: " + iss, e);
			}

			if (CollectionUtils.isNotEmpty(topics)) {
				for (ILPTopic topic : topics) {
					try {
						// Alias topics are skipped, so their notes are never collected through
						// them.
						if (!topic.isAliasTopic()) {
                            addNotesFromIssueToMap(
									map, iss,
									ILPCourseManager.instance().fetchAllNotesFromTopic_type(topic, filterByNoteType)
							);
                        }
					} catch (Exception e) {
						logger.error("Could fetch all notes from topic: " + topic, e);
					}
				}
			}

			List<ILPExercise> exercises = new ArrayList<>();
			try {
				exercises.addAll(
						ILPCourseManager.instance().fetchExercisesFromIssue(iss)
				);
			} catch (Exception e) {
				logger.error("Could not fetch all exercises from issue: " + iss, e);
			}

			if (CollectionUtils.isNotEmpty(exercises)) {
				for (ILPExercise exercise : exercises) {
					try {
						addNotesFromIssueToMap(
								map, iss,
								ILPCourseManager.instance().fetchAllNotesFromExercise_type(exercise, filterByNoteType)
						);
					} catch (Exception e) {
						logger.error("Could not fetch all notes from exercise: " + exercise, e);
					}
				}
			}
		}

		ILPAnnotationHTMLBuilder annotationHTMLBuilder = new ILPAnnotationHTMLBuilder(this);
		String annotationHTML = annotationHTMLBuilder.getAnnotationLinkListWithNotes(map, filterByNoteType);
		this.getWebView().setText(annotationHTML);
	}

	/**
	 * Appends the notes to the issue's list, creating the entry on first use. A non-null empty
	 * list still creates an entry, while null notes for a new issue create none.
	 */
	private void addNotesFromIssueToMap(LinkedHashMap<ILPIssueDef, LinkedList<ILPNote>> map, ILPIssueDef iss,
			List<ILPNote> notes) {
		if (map.containsKey(iss)) {
			LinkedList<ILPNote> issueNotes = map.get(iss);
			if (issueNotes != null) {
				issueNotes.addAll(notes);
				map.put(iss, issueNotes);
			}
		} else if (notes != null) {
			LinkedList<ILPNote> issNotes = new LinkedList<>();
			issNotes.addAll(notes);
			map.put(iss, issNotes);
		}

	}

	/**
	 * Returning false means the request is handled here and the web view does not load it; only
	 * URLs matching no branch return true. The about:blank test uses the raw URL, and all other
	 * tests use the pruned form.
	 */
	@Override
	public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request,
			WebHelper.UIWebViewNavigationType navigationType) {
		String urlStr = request.getUrl().toExternalForm();
		String prunedUrlStr = pruneURLString(urlStr);
		if (urlStr.startsWith("about:blank")) {
			return false;
		} else if (prunedUrlStr.startsWith("http://#") || prunedUrlStr.startsWith("http://bundle/#")
				|| prunedUrlStr.startsWith("http://bundle/webResources/#")) {
			return false;
		} else if (prunedUrlStr.startsWith("http://logger")) {
			String logType = StringHelper.extractStringFrom_after_until(urlStr, "logger/", "?");
			String message = StringHelper
					.removeURLParams(StringHelper.extractStringFrom_after(urlStr, "message="));
			if (logType.equals("info")) {
				logger.info(String.format(Locale.ENGLISH, "JS: %s", message));
			} else if (logType.equals("warn")) {
				logger.warn(String.format(Locale.ENGLISH, "JS: %s", message));
			} else if (logType.equals("error")) {
				logger.error(String.format(Locale.ENGLISH, "JS: %s", message));
			} else {
				logger.debug("JS: " + message);
			}
			return false;
		} else if (prunedUrlStr.startsWith("http://board/")) { // board/command?query
			String command = StringHelper.extractCommandFromUrl_after(prunedUrlStr, "http://board/");
			if (command.equals("loaded")) {
				return false;
			} else if (command.equals("filter")) {
				ExtendedHashMap<String, String> urlParams = StringHelper.extractURLParametersFromURL(prunedUrlStr);
				try {
					// Errors from parsing filter values, for example a non-numeric color, are
					// logged, and the filter may be left partly updated.
					sendAnnotationFilterChangedEvent(urlParams);
				} catch (Exception e) {
					logger.error("Could not send annotation filter changed event, reason: " + e);
				}
				return false;
			} else if (command.equals("acknowledgedExplanation")) {
				String acknowKey = "/acknowledgedExplanation/"; 
				// Only "annotationSettings" is recognized; any other type is logged and falls
				// through to the final false.
				String acknowledgedType = StringHelper.extractStringFrom_after_until(prunedUrlStr, acknowKey, "?");
				if (acknowledgedType.equals("annotationSettings")) {
					ILPSettingsHelper.instance().setAcknowledgedExplanationForAnnotationSettings(true);
					return false;
				} 
				logger.warn("Could not handle board URL: " + urlStr);
			} else if (command.equals("annotation")) {
				return false;
			} else {
				logger.warn("Could not handle board URL: " + urlStr);
			}
			
			return false;
		} else if (prunedUrlStr.startsWith("http://annotation/")) {
			// A fresh detail controller with an empty note list replaces the current one and
			// decides whether this request loads.
			if (annotationVC != null) annotationVC.dispose();

			annotationVC = new ILPAnnotationDetailViewController(this.webView, this.browserDelegate, this.pickPictureDelegate,
					new ArrayList<>());
			return annotationVC.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);

		} else if (prunedUrlStr.startsWith("http://bundle/navigateToModel")) {
			ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlStr);
			handleRequestNavigateToModel(params);
			return false;	
		}
		return true;

	}

	/**
	 * The model must be "topic" or "exercise". A missing or non-numeric pk throws
	 * NumberFormatException from Integer.valueOf. Only the exercise path catches
	 * PersistenceException.
	 */
	private void handleRequestNavigateToModel(ExtendedHashMap<String, String> params) {
		String pk = params.get("pk");
		String model = params.get("model");

		ILPTopic topic = null;
		ILPExercise exercise = null;

		if (TOPIC_NOTE_MARKER.equals(model)) {
			topic = ILPCourseManager.instance().fetchTopicWithPk(Integer.valueOf(pk));
			ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null);
		} else if (EXERCISE_NOTE_MARKER.equals(model)) {
			try {
				exercise = ILPCourseManager.instance().fetchExerciseWithPk(Integer.valueOf(pk));
				ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercise(exercise, null);
			} catch (PersistenceException e) {
				logger.error("Could not fetch and load exercise", e);
			}
		} else {
			logger.error("Could not handle request navigateToModel. unknown modeltype: " + model);
		}
	}

	/**
	 * The event carries the live filter instance, not a snapshot.
	 */
	private void sendAnnotationChangedEvent() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("issue", currentIssue());
        paramMap.put("annotationFilter", annotationFilter);
        ILPViewRegistry.instance().getViewMediator().postEvent("annotationFilterChanged", paramMap);
    }


	/**
	 * Each value may be absent. When it is, sharings stay unchanged, colors and content types are
	 * cleared, the scope becomes topics, allIssues and the full table of contents become false,
	 * the first available exercise group is chosen and the search text is set to null.
	 */
	private void sendAnnotationFilterChangedEvent(Map<String, String> params) {
		insertSharingsParameter(params.get("sharings"));
		insertAnnotationColors(params.get("filterColors"));
		insertAnnotationTypes(params.get("noteTypes"));
		insertAnnotationScope(params.get("scope"));
		insertAllIssues(params.get("allIssues"));
		insertShowFullToc(params.get("showCompleteToc"));
		insertSelectedExerciseGroup(params.get("exerciseGroups"));
		insertSearchText(params.get("searchText"));

		sendAnnotationChangedEvent();
	}

	/**
	 * A blank id falls back to the first available group, and the selection is left unchanged when
	 * none are available. A parsed id is applied only if it equals one of the available groups;
	 * otherwise the previous selection stays.
	 */
	private void insertSelectedExerciseGroup(String selectedExerciseGroupId) {
		ILPExercise.ExerciseGroup selectedGroup;

		if (StringUtils.isNotBlank(selectedExerciseGroupId)) {
			selectedGroup = ILPExercise.ExerciseGroup.get(Integer.parseInt(selectedExerciseGroupId));
		} else {
			if (annotationFilter.getAvailableExerciseGroups().size() > 0) {
				selectedGroup = annotationFilter.getAvailableExerciseGroups().get(0); // default value
			} else {
				return;
			}
		}

		for (ILPExercise.ExerciseGroup exerciseGroup : annotationFilter.getAvailableExerciseGroups()) {
			if (selectedGroup.equals(exerciseGroup)) {
				annotationFilter.setSelectedExerciseGroup(exerciseGroup);
				break;
			}
		}
	}

	private void insertAllIssues(String allIssues) {
		annotationFilter.setShowAllIssues(ConverterUtil.convertToBoolean_defaultValue(allIssues, false));
	}

	/**
	 * Exactly one of sent, received or all ends up true; unknown or blank values leave all three
	 * flags as they were.
	 */
	private void insertSharingsParameter(String sharings) {
		if (StringUtils.isNotBlank(sharings)) {
			if (sharings.equals("sent")) {
				annotationFilter.setShowShared(true);
				annotationFilter.setShowReceived(false);
				annotationFilter.setShowSharingAll(false);
			} else if (sharings.equals("received")) {
				annotationFilter.setShowReceived(true);
				annotationFilter.setShowShared(false);
				annotationFilter.setShowSharingAll(false);
			} else if (sharings.equals("all")) {
				annotationFilter.setShowSharingAll(true);
				annotationFilter.setShowReceived(false);
				annotationFilter.setShowShared(false);
			} else {
				logger.warn("Filter sharings parameter contains uncaptured value: " + sharings);
			}
		}
	}

	/**
	 * Values are comma-separated integer codes, for example "1,3" giving [get(1), get(3)]. A
	 * non-numeric code throws NumberFormatException to the caller.
	 */
	private void insertAnnotationColors(String filterColors) {
		if (StringUtils.isNotBlank(filterColors)) {
			String[] filterColorsSplitted;
			if (filterColors.contains(",")) {
				filterColorsSplitted = filterColors.split(",");
			} else {
				filterColorsSplitted = new String[] { filterColors };
			}
			
			ILPNote.AnnotationColor[] annotationColors = new ILPNote.AnnotationColor[filterColorsSplitted.length];
			int i = 0;
			for (String filterColor : filterColorsSplitted) {
				annotationColors[i] = ILPNote.AnnotationColor.get(Integer.valueOf(filterColor));
				i++;
			}
			annotationFilter.setShowColors(Arrays.asList(annotationColors));
		} else {
			annotationFilter.setShowColors(new ArrayList<>());
		}
	}
	
	/**
	 * Each token is read as follows: a numeric token is a content type code, "checked" or
	 * "unchecked" (any case) sets that flag, and any other token is looked up as a note type name.
	 * For example, "2,checked,x" gives content types [get(2)], checked true, unchecked false and
	 * note types [get("x")]. A blank value clears only the content types.
	 */
	private void insertAnnotationTypes(String noteTypes) {
		if (StringUtils.isNotBlank(noteTypes)) {
			String[] noteTypesSplitted;
			if (noteTypes.contains(",")) {
				noteTypesSplitted = noteTypes.split(",");
			} else {
				noteTypesSplitted = new String[] { noteTypes };
			}

			List<ILPNote.NoteType> noteTypesList = new ArrayList<>();
			List<ILPNote.ContentType> contentTypesList = new ArrayList<>();
			boolean checked = false, unchecked = false;
			for (int i = 0; i < noteTypesSplitted.length; i++) {
				if (StringUtils.isNumeric(noteTypesSplitted[i])) {
					contentTypesList.add(ILPNote.ContentType.get(Integer.valueOf(noteTypesSplitted[i])));
				} else if (noteTypesSplitted[i].equalsIgnoreCase("checked")) {
					checked = true;
				} else if (noteTypesSplitted[i].equalsIgnoreCase("unchecked")) {
					unchecked = true;
				} else {
					noteTypesList.add(ILPNote.NoteType.get(noteTypesSplitted[i]));
				}
			}

			annotationFilter.setShowNoteTypes(noteTypesList);
			annotationFilter.setShowContentTypes(contentTypesList);
			annotationFilter.setShowChecked(checked);
			annotationFilter.setShowUnchecked(unchecked);

			// Must come after setShowContentTypes, which would otherwise overwrite the added
			// editable text entry type.
			if (noteTypesList.contains(ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD)) {
				annotationFilter.addContentType(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_TEXT_ENTRY);
			}
		} else {
			annotationFilter.setShowContentTypes(new ArrayList<>());
		}

	}
	
	/**
	 * Only "topics" or "exercises" are expected; null or any other value logs a warning and
	 * selects topics.
	 */
	private void insertAnnotationScope(String scope) {
		if ("topics".equals(scope)) {
			annotationFilter.setShowTopics(true);
		} else if ("exercises".equals(scope)) {
			annotationFilter.setShowTopics(false);
		} else {
			logger.warn(String.format("Undefinde scope: %s. Defaulting to topics", scope));
			annotationFilter.setShowTopics(true);
		}
	}
	
	/**
	 * False is passed as the default for a missing or unconvertible value.
	 */
	private void insertShowFullToc(String showFullToc) {
		annotationFilter.setShowFullToc(ConverterUtil.convertToBoolean_defaultValue(showFullToc, false));
	}
	
	private void insertSearchText(String searchText) {
		annotationFilter.setSearchText(searchText);
	}

	/**
	 * Throws NullPointerException unless a detail controller currently exists.
	 */
	public boolean handlePictureFilePath(String filePath) {
		return annotationVC.handlePictureFilePath(filePath);
	}

	/**
	 * Null while no detail controller exists.
	 */
	public ILPAnnotationDetailViewController getAnnotationVC() {
		return annotationVC;
	}
}
