/*
 * Collects the shared string and number constants for the viewer UI: CSS class names, "${...}"
 * template placeholders, session quiz attribute keys, relative icon resource paths, String.format
 * templates that build icon file names, and dotted configuration keys. Two nested enums turn
 * external codes into layout styles and dashboard widget types. Each enum fills a HashMap in a
 * static initializer and returns a default constant for unknown input, so lookups never yield
 * null. The class holds no instance state and needs no call order. Several public static fields
 * are not final, so any caller can reassign them, and every later reader sees the new value.
 */
package ch.miretec.ilp.co;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants are grouped by prefix: kHtml and Css values are class or attribute text, kSession
 * values are attribute keys, and kApplicationImage values are relative icon paths.
 * kApplicationConfig values are mostly dotted keys, but some (kApplicationConfigPlaceholder, the
 * Appeareance exercise images) are icon paths. Check the value, not the prefix, before using one.
 */
public class ILPViewTypes {
	
   /**
   * Various constants
   */
    public static final String kHiddenCss = "gHidden";
    /**
     * These are bare class tokens with no leading dot. A CSS selector needs the dot added in
     * front, for example ".pjsBackTo"; the class attribute takes the token as it stands.
     */
    public static final String kBackToPjsCss = "pjsBackTo";
    public static final String kCommandPjsCss = "pjsCommand";
    /**
     * Plain class tokens for button markup. Nothing here keeps them apart, so a button given both
     * ends up with class="active disabled".
     */
    public static final String kHtmlActiveButtonCss = "active";
    public static final String kHtmlDisabledButtonCss = "disabled";    
    /**
     * Under HTML's boolean attribute rule, writing this word into an input tag marks a checkbox or
     * radio input as checked.
     */
    public static final String kHtmlChecked = "checked";
    public static final String kHtmlNotChecked = "";
    /**
     * These target names are plain lower-case strings. String.equals is case-sensitive, so "Topic"
     * or "EXERCISE" would not match them.
     */
    public static final String kDashboardTargetTopic = "topic";
    public static final String kDashboardTargetExercise = "exercise";
	

    /**
    * Stub for the additional mode CSS.
    */
    public static final String kAdditionalCss = "${mode.css}";
    
    /**
    * Stub for the answer block of an exercise
    */
    public static final String kAnswerBlock = "${answerBlock}";

    /**
    * Stub that will be replaced by current exercise answer text.
    */
    public static final String kAnswerText = "${answer.text}";

    /**
    * Stub for the border style
    */
    public static final String kBorderStyle = "${borderStyle}";

    /**
    * Stub for the exercise id.
    */
    public static final String kExerciseId = "${exercise.exerciseId}";

    /**
    * Stub for the exercise title.
    */
    public static final String kExerciseTitle = "${exercise.title}";

    /**
    * Stub for the exercise breadcrumb.
    */
    public static final String kExerciseBreadcrumb = "${exercise.breadcrumb}";

    /**
    * Stub for the exercise formatted title.
    */
    public static final String kExerciseFormattedTitle = "${exercise.formattedTitle}";

    /**
    * Stub for the exercise reference.
    */
    public static final String kExerciseReference = "${exercise.reference}";

    /**
    * Stub for text of questions and answers.
    */
    public static final String kText = "${text}";
    
    /**
    * Stub for question reference
    */
    public static final String kQuestionReference = "${question.reference}";
    
    /**
    * Stub for group
    */
    public static final String kExerciseGroup = "${exercise.group}";
    
    /**
     * Stub for image URL
     */
    public static final String kExerciseImageUrl = "${exercise.image.url}";
    
    /**
     * Stub for issue pointer 
     */
    public static final String kExerciseIssuePointer = "${exercise.issue.pointer}";
    
    /**
     * Stub for max points
     */
    public static final String kExerciseMaxPoints = "${exercise.maxPoints}";
    
    /**
     * Session quiz key constants
     */
    public static final String kSessionQuizMode = "session.quiz.mode";
    /**
     * This key and the ones below share the "session.quiz." prefix with kSessionQuizMode. Only the
     * key names live here; nothing in this class fixes what type of value is stored under each
     * key.
     */
    public static final String kSessionQuizTotalExercises = "session.quiz.total.exercises";
    public static final String kSessionQuizCompletedExercises = "session.quiz.completed.exercises";
    public static final String kSessionQuizPercentCorrect = "session.quiz.percent.correct";
    public static final String kSessionQuizPercentUnsure = "session.quiz.percent.unsure";
    public static final String kSessionQuizPercentFailed = "session.quiz.percent.failed";
    public static final String kSessionQuizExerciseSeriesPks = "session.quiz.exercise.seriesPks";
    
    /**
    * Search attributes
    */
    public static int SEARCH_UPDATE_BLOCK_SIZE = 25;
    /**
     * This value and the two search values beside it are not final, so any class may reassign them
     * at runtime. With the current numbers, 500 results fill exactly 20 update blocks of 25.
     */
    public static int SEARCH_MAX_RESULTS = 500;
    public static int SEARCH_NUM_CHARS_FOR_MATCHING_SENTENCE = 70;

    /**
    * Button images and resource file names.
    */
    public static final String kApplicationConfigImageAppearanceFontBig = "icons/popups/font_size_big.png";
    public static final String kApplicationConfigImageAppearanceFontSmall = "icons/popups/font_size_small.png";
    public static final String kApplicationConfigImageAppearanceFontReset = "icons/popups/font_size_reset.png";

    /**
     * The name suggests an image, but the value is a dotted ILPView key, not an icons/ path like
     * its neighbours, so it cannot stand in for a file path.
     */
    public static final String kApplicationConfigImageAnnotation = "ILPView.image.annotation";

    /**
     * Same file string as kApplicationImagePostitDelete. Editing one constant does not change the
     * other.
     */
    public static final String kApplicationConfigImageMarkerSettingsDelete = "icons/postit/garbage_gray_off.png";

    /**
     * Both this constant and kApplicationImageApp hold icons/app/appIcon.png. They are separate
     * strings, so keep them in step when the file moves.
     */
    public static final String kApplicationGeneralWindow = "icons/app/appIcon.png";
    public static final String kApplicationImageApp = "icons/app/appIcon.png";
    public static final String kApplicationImageAppSymbolLabuOff = "icons/books/symbol_LABU_off.png";
    public static final String kApplicationAssociateOff = "icons/edit/toolbar_pendant_off.png";

    public static final String kApplicationImageAnnotationTocMarker = "icons/annotation/toc_marker.png";
    public static final String kApplicationImageAnnotationTocEditableFieldOff = "icons/annotation/toc_editable_field.png";
    /**
     * Format template with %s then %d. String.format(template, "a", 2) gives
     * icons/annotation/toc_sidenote_a_2.png. Passing a String for %d throws
     * IllegalFormatConversionException, and passing fewer than two arguments throws
     * MissingFormatArgumentException.
     */
    public static final String kApplicationImageAnnotationTocSidenoteTemplate = "icons/annotation/toc_sidenote_%s_%d.png";
    public static final String kApplicationImageAnnotationTocImage = "icons/annotation/toc_image_annotation.png";

    public static final String kApplicationImageAddUserTopicOff = "icons/content/new_page.png";

    public static final String kApplicationImageActionOff = "icons/webpage/action_off.png";
    public static final String kApplicationImageActionMenuOff = "icons/common/action.png";

    /**
     * Each On/Off pair names the two images of one toggle. Showing a state change means swapping
     * to the other constant of the pair, since no single constant covers both states.
     */
    public static final String kApplicationImageAnswerDisplayModeSolutionOn = "icons/exercises/solution_on.png";
    public static final String kApplicationImageAnswerDisplayModeSolutionOff = "icons/exercises/solution_off.png";

    public static final String kApplicationImageAnswerDisplayModeCorrectedOn = "icons/exercises/corrected_on.png";
    public static final String kApplicationImageAnswerDisplayModeCorrectedOff = "icons/exercises/corrected_off.png";

    public static final String kApplicationImageBack = "icons/webpage/arrow_backwards_off.png";
    public static final String kApplicationImageBookmarksOn = "icons/content/collection_bookmarks_on.png";
    public static final String kApplicationImageBookmarksOff = "icons/content/collection_bookmarks_off.png";
    public static final String kApplicationImageBookmarkOff = "icons/edit/bookmark_off.png";
    public static final String kApplicationImageBookmarkOn = "icons/edit/bookmark_on.png";
    public static final String kApplicationImageBookmark = "icons/content/checked_bookmark.png";
    /**
     * Same file as kApplicationImagePhoneBookmarkDelete further down. Both constants must change
     * together if the file is renamed.
     */
    public static final String kApplicationImageBookmarkDelete = "icons/phone/deleteBookmark_phone.png";
    public static final String kApplicationImageBooklet = "icons/content/booklet_choose.png";
    /**
     * A dotted key, not a path. The similarly named kApplicationImageMarkerGreyOff below holds an
     * icons/edit path, so the two cannot be swapped.
     */
    public static final String kApplicationImageMarkersGreyOff = "ILPView.image.markers.grey.off";

    public static final String kApplicationImageDashboardOff = "icons/content/dashboard_off.png";
    public static final String kApplicationImageDashboardOn = "icons/content/dashboard_on.png";

    public static final String kApplicationImageDeleteUserTopicOff = "icons/common/delete.png";

    public static final String kApplicationImageEditor = "icons/exercises/text_editor@2x.png";
    public static final String kApplicationImageAppearanceOff = "icons/edit/font_size_off.png";

    public static final String kApplicationImageExercisesOn = "icons/content/understood_on.png";
    public static final String kApplicationImageExercisesOff = "icons/content/understood_off.png";
    public static final String kApplicationImageExercisesStatisticsPopupOff = "icons/exercises/statistics_off.png";
    public static final String kApplicationImageExercisesFullscreen = "icons/exercises/statistics_on.png";

    /**
     * Filter settings have three images (Off, On and Active), not the usual two. Code that chooses
     * one must handle the third case.
     */
    public static final String kApplicationImageFilter = "icons/content/filter.png";
    public static final String kApplicationImageFilterSettingsOff = "icons/content/filter_settings_off.png";
    public static final String kApplicationImageFilterSettingsOn = "icons/content/filter_settings_on.png";
    public static final String kApplicationImageFilterSettingsActive = "icons/content/filter_settings_active.png";

    public static final String kApplicationImageForward = "icons/webpage/arrow_forwards_off.png";
    public static final String kApplicationImageGoogle = "icons/content/google.png";
    public static final String kApplicationImageWikipedia = "icons/content/wikipedia.png";
    public static final String kApplicationImageEmptyPlaceholder = "icons/content/empty_placeholder.png";

    public static final String kApplicationImageCheckmark = "icons/content/checked.png";
    public static final String kApplicationImageProcessed = "icons/content/cell_selected_on.png";
    public static final String kApplicationImageUnprocessed = "icons/content/cell_selected_off.png";

    /**
     * A dotted key, while the two constants after it are paths that both point to
     * icons/content/info.png.
     */
    public static final String kApplicationImageIssueInfo = "ILPView.image.issueInfo";
    public static final String kApplicationImageIssueInfoRCP = "icons/content/info.png";
    public static final String kApplicationImageIssueInfoItem = "icons/content/info.png";

    public static final String kApplicationImageMarkerPath = "icons/marker";
    /**
     * One %s slot: String.format(template, "x") gives icons/markers/marker_x.png. The value is
     * character for character the same as kApplicationConfigMarkerHtmlImageFileTemplate further
     * down.
     */
    public static final String kApplicationImageMarkerButtonTemplate = "icons/markers/marker_%s.png";
    public static final String kApplicationImageMarkerDarkGray = "icons/markers/marker_darkgray.png";
    public static final String kApplicationImageMarkerLightGray = "icons/markers/marker_lightgray.png";
    public static final String kApplicationImageMarkerOff = "icons/edit/text_marking_off.png";
    /**
     * Not final, unlike its Off partner on the line above. Any code can reassign this path, and
     * every later read returns the reassigned value.
     */
    public static String kApplicationImageMarkerOn = "icons/edit/text_marking_on.png";
    public static final String kApplicationImageMarkerGreyOff = "icons/edit/text_marking_grey_off.png";
    public static final String kApplicationImageMarkerContinuousMarkingOff = "icons/markers/continuous_marking_off.png";
    public static final String kApplicationImageMarkerContinuousMarkingOn = "icons/markers/continuous_marking_on.png";
    public static final String kApplicationImageMarkersOff = "icons/content/postit_collection_off.png";
    public static final String kApplicationImageMarkersOn = "icons/content/postit_collection_on.png";

    public static final String kApplicationImageNavigateUndo = "icons/edit/navigate_undo.png";
    public static final String kApplicationImageNavigateRedo = "icons/edit/navigate_redo.png";

    public static final String kApplicationImagePostitOff = "icons/edit/postit_off.png";
    public static final String kApplicationImagePostitOn = "icons/edit/postit_on.png";
    public static final String kApplicationImagePostitGreyOff = "icons/edit/postit_grey_off.png";
    /**
     * One %s slot, so String.format(template, "a") gives icons/postit/postit_checked_a.png. A
     * missing argument throws MissingFormatArgumentException.
     */
    public static final String kApplicationImagePostitCheckedTemplate = "icons/postit/postit_checked_%s.png";

    public static final String kApplicationImageTocOff = "icons/content/content_off.png";
    public static final String kApplicationImageTocOn = "icons/content/content_on.png";

    public static final String kApplicationImageReloadOn = "icons/common/reload_on.png";
    public static final String kApplicationImageReloadOff = "icons/common/reload_off.png";

    public static final String kApplicationImageResourcesOn = "icons/content/media_on.png";
    public static final String kApplicationImageResourcesOff = "icons/content/media_off.png";
    public static final String kApplicationImageResourcesAllIssuesOff = "icons/content/all_issues_off.png";
    public static final String kApplicationImageResourcesAllIssuesOn = "icons/content/all_issues_on.png";

    /**
     * Five resource kinds, each with an On/Off pair. The phone resource constants further down
     * have a single image per kind.
     */
    public static final String kApplicationImageResourcesVideoOn = "icons/content/resource_video_on.png";
    public static final String kApplicationImageResourcesVideoOff = "icons/content/resource_video_off.png";
    public static final String kApplicationImageResourcesDocumentOn = "icons/content/resource_document_on.png";
    public static final String kApplicationImageResourcesDocumentOff = "icons/content/resource_document_off.png";
    public static final String kApplicationImageResourcesAudioOn = "icons/content/resource_audio_on.png";
    public static final String kApplicationImageResourcesAudioOff = "icons/content/resource_audio_off.png";
    public static final String kApplicationImageResourcesTopicOn = "icons/content/resource_topic_on.png";
    public static final String kApplicationImageResourcesTopicOff = "icons/content/resource_topic_off.png";
    public static final String kApplicationImageResourcesExerciseOn = "icons/content/resource_exercise_on.png";
    public static final String kApplicationImageResourcesExerciseOff = "icons/content/resource_exercise_off.png";

    public static final String kApplicationImageSave = "icons/exercises/save.png";

    public static final String kApplicationImageSearchOn = "icons/content/search_on.png";
    public static final String kApplicationImageSearchOff = "icons/content/search_off.png";

    public static final String kApplicationImageShowAnswerOff = "icons/exercises/answer_off.png";
    public static final String kApplicationImageShowHintOff = "icons/exercises/hint_off.png";

    public static final String kApplicationImageStop = "icons/webpage/stop_off.png";

    public static final String kApplicationImageToolItemExit = "icons/common/exit.png";
    public static final String kApplicationImageToolbarIconDisabled = "icons/common/toolbar_disabled.png";
    /**
     * The file icons/phone/home_debug_phone.png also backs kApplicationImagePhonePortalQSOn and
     * QSOff, so replacing that one file changes the image for all four constants.
     */
    public static final String kApplicationImagePhonePortalDevOn = "icons/phone/home_debug_phone.png";
    public static final String kApplicationImagePhonePortalDevOff = "icons/phone/home_debug_phone.png";

    public static final String kApplicationImagePhoneSolutionOn = "icons/phone/solution_on_phone.png";
    public static final String kApplicationImagePhoneSolutionOff = "icons/phone/solution_off_phone.png";
    public static final String kApplicationImagePhoneCorrectionOn = "icons/phone/correction_on_phone.png";
    public static final String kApplicationImagePhoneCorrectionOff = "icons/phone/correction_off_phone.png";
    public static final String kApplicationImagePhoneBookmark = "icons/phone/editBookmark_phone.png";
    public static final String kApplicationImagePhoneBookmarkAdd = "icons/phone/addBookmark_phone.png";
    public static final String kApplicationImagePhoneBookmarkDelete = "icons/phone/deleteBookmark_phone.png";
    public static final String kApplicationImagePhoneNote = "icons/phone/editNote_phone.png";
    public static final String kApplicationImagePhoneMarker = "icons/phone/editMark_phone.png";
    public static final String kApplicationImagePhoneFontSize = "icons/phone/editFontsize_phone.png";
    public static final String kApplicationImagePhoneGoToPage = "icons/phone/goToPage_phone.png";
    public static final String kApplicationImagePhoneGlobalSearch = "icons/phone/globalSearch_phone.png";
    public static final String kApplicationImagePhoneCloud = "icons/phone/cloud_phone.png";
    public static final String kApplicationImagePhoneEditOwnTopic = "icons/phone/editOwnTopic_phone.png";
    public static final String kApplicationImagePhoneDeleteOwnTopic = "icons/phone/deleteOwnTopic_phone.png";
    public static final String kApplicationImagePhoneStatistics = "icons/phone/statistics_off_phone.png";
    public static final String kApplicationImagePhoneReset = "icons/phone/resetExercises_phone.png";
    public static final String kApplicationImagePhoneAbout = "icons/phone/impressum_phone.png";
    public static final String kApplicationImagePhoneHelp = "icons/phone/help_phone.png";
    public static final String kApplicationImagePhoneAccount = "icons/phone/account_phone.png";
    public static final String kApplicationImagePhoneProviders = "icons/phone/Providers_phone.png";
    public static final String kApplicationImagePhoneRecovery = "icons/phone/recovery_phone.png";
    public static final String kApplicationImagePhoneSettings = "icons/phone/settings_phone.png";
    public static final String kApplicationImagePhoneSupport = "icons/phone/support_phone.png";
    /**
     * This phone constant points into the portalV2 folder, to the same file as
     * kApplicationImagePortalNotificationsOff.
     */
    public static final String kApplicationImagePhoneNotifications = "icons/portalV2/portal_notifcations_off.png";
    public static final String kApplicationImagePostitDelete = "icons/postit/garbage_gray_off.png";
    public static final String kApplicationImageWebIconOn = "icons/sidebar/web_on.png";
    public static final String kApplicationImageWebIconOff = "icons/sidebar/web_off.png";
    /**
     * The same two files are held again by kApplicationImageSidebarCloudSyncIconConnectedOn and
     * Off, so a rename must update both pairs.
     */
    public static final String kApplicationImageSharingWebIconOn = "icons/sidebar/sharing_connected_on.png";
    public static final String kApplicationImageSharingWebIconOff = "icons/sidebar/sharing_connected_off.png";
    public static final String kApplicationImageGlobalSearchWebIconOn = "icons/sidebar/global_search_on.png";
    public static final String kApplicationImageGlobalSearchWebIconOff = "icons/sidebar/global_search_off.png";
    public static final String kApplicationImageScenarioWebIconOn = "icons/sidebar/scenario_on.png";
    public static final String kApplicationImageScenarioWebIconOff = "icons/sidebar/scenario_off.png";
    /**
     * The home icon comes in three variants (prod, qs and dev, as spelled in the file names), each
     * with a message version and an On/Off state: twelve constants here, with the LMS pair between
     * them. Choosing one means fixing variant, message flag and state.
     */
    public static final String kApplicationImageHomeIconOn = "icons/sidebar/home_prod_on.png";
    public static final String kApplicationImageHomeIconOff = "icons/sidebar/home_prod_off.png";
    public static final String kApplicationImageHomeQSIconOn = "icons/sidebar/home_qs_on.png";
    public static final String kApplicationImageHomeQSIconOff = "icons/sidebar/home_qs_off.png";
    public static final String kApplicationImageHomeDevIconOn = "icons/sidebar/home_dev_on.png";
    public static final String kApplicationImageHomeDevIconOff = "icons/sidebar/home_dev_off.png";
    public static final String kApplicationImageLMSOn = "icons/sidebar/LMS_on.png";
    public static final String kApplicationImageLMSOff = "icons/sidebar/LMS_off.png";
    public static final String kApplicationImageHomeMsgIconOn = "icons/sidebar/home_prod_message_on.png";
    public static final String kApplicationImageHomeMsgIconOff = "icons/sidebar/home_prod_message_off.png";
    public static final String kApplicationImageHomeQSMsgIconOn = "icons/sidebar/home_qs_message_on.png";
    public static final String kApplicationImageHomeQSMsgIconOff = "icons/sidebar/home_qs_message_off.png";
    public static final String kApplicationImageHomeDevMsgIconOn = "icons/sidebar/home_dev_message_on.png";
    public static final String kApplicationImageHomeDevMsgIconOff = "icons/sidebar/home_dev_message_off.png";
    public static final String kApplicationImageSettingsIconOn = "icons/sidebar/settings_on.png";
    public static final String kApplicationImageSettingsIconOff = "icons/sidebar/settings_off.png";
    public static final String kApplicationImageInfoWebIconOn = "icons/sidebar/help_on.png";
    public static final String kApplicationImageInfoWebIconOff = "icons/sidebar/help_off.png";
    public static final String kApplicationImageScenarioToolItemExit = "icons/scenario/scenario_exit_off.png";
    public static final String kApplicationImageScenarioToolItemExitPhone = "icons/scenario/scenario_exit_off_phone.png";
    /**
     * A folder path with no trailing slash. The postit templates below spell out this same folder
     * followed by "/", and they do not build on this constant.
     */
    public static final String kApplicationImagePostitPath = "icons/postit";
    /**
     * Both slots are %s, so the second accepts any value. String.format(template, "gold", 0) gives
     * icons/postit/postit_gold_50x50_0.png, the exact value of kApplicationImagePostitCursor
     * below. kApplicationConfigNoteHtmlImageFileTemplate has the same shape but needs an integer
     * for its second slot.
     */
    public static final String kApplicationImagePostitTemplate = "icons/postit/postit_%s_50x50_%s.png";
    public static final String kApplicationImagePostitCursor = "icons/postit/postit_gold_50x50_0.png";
    /**
     * Off constants map to the _inactive files and On constants to the _active files, for four
     * sharing features.
     */
    public static final String kApplicationImageSharingCloudOff = "icons/sharing/cloud_inactive.png";
    public static final String kApplicationImageSharingGroupMemberOff = "icons/sharing/group_member_inactive.png";
    public static final String kApplicationImageSharingGroupAdminOff = "icons/sharing/group_admin_inactive.png";
    public static final String kApplicationImageSharingTransactionsOff = "icons/sharing/transactions_inactive.png";
    public static final String kApplicationImageSharingGroupMemberOn = "icons/sharing/group_member_active.png";
    public static final String kApplicationImageSharingGroupAdminOn = "icons/sharing/group_admin_active.png";
    public static final String kApplicationImageSharingCloudOn = "icons/sharing/cloud_active.png";
    public static final String kApplicationImageSharingTransactionsOn = "icons/sharing/transactions_active.png";
    
    /**
     * Three connection states (connected, disconnected, none), each with an On/Off image: six
     * constants in all.
     */
    public static final String kApplicationImageSidebarCloudSyncIconConnectedOn = "icons/sidebar/sharing_connected_on.png";
    public static final String kApplicationImageSidebarCloudSyncIconConnectedOff = "icons/sidebar/sharing_connected_off.png";
    public static final String kApplicationImageSidebarCloudSyncIconDisconnectedOn = "icons/sidebar/sharing_disconnected_on.png";
    public static final String kApplicationImageSidebarCloudSyncIconDisconnectedOff = "icons/sidebar/sharing_disconnected_off.png";
    public static final String kApplicationImageSidebarCloudSyncIconNoneOn = "icons/sidebar/sharing_none_on.png";
    public static final String kApplicationImageSidebarCloudSyncIconNoneOff = "icons/sidebar/sharing_none_off.png";

    public static final String kApplicationImagePhonePortalOn = "icons/phone/home_phone_on.png";
    public static final String kApplicationImagePhonePortalOff = "icons/phone/home_phone.png";
    public static final String kApplicationImagePhonePortalQSOn = "icons/phone/home_debug_phone.png";
    public static final String kApplicationImagePhonePortalQSOff = "icons/phone/home_debug_phone.png";

    public static final String kApplicationImageSilentOn = "icons/edit/silent_on.png";
    public static final String kApplicationImageSilentOff = "icons/edit/silent_off.png";

    /**
     * These five card images are not final, unlike kApplicationImageNavPrev below. They can be
     * reassigned at runtime, and every later read sees the change.
     */
    public static String kApplicationImageThumbUp = "icons/cards/thumb-up-neg.png";
    public static String kApplicationImageThumbMiddle = "icons/cards/thumb-sideways-neg.png";
    public static String kApplicationImageThumbDown = "icons/cards/thumb-down-neg.png";
    public static String kApplicationImageArrowGo = "icons/cards/arrow_go.png";
    public static String kApplicationImageArrowMenu = "icons/cards/arrow_menu.png";
    public static final String kApplicationImageNavPrev = "icons/cards/arrow_menu_back.png";

    /**
     * The image viewer paths are also not final. The delete icon here lives in icons/imageviewer,
     * a different folder from the garbage_gray_off.png used by the postit constants.
     */
    public static String kApplicationImageViewerAnnotate = "icons/imageviewer/annotate.png";
    public static String kApplicationImageViewerDeleteAnnotation = "icons/imageviewer/garbage_gray_off.png";
    public static String kApplicationImageViewerFullscreenView = "icons/imageviewer/fullscreen_view.png";
    public static String kApplicationImageViewerHideAnnotation = "icons/imageviewer/silent.png";
    public static String kApplicationImageViewerZoom100 = "icons/imageviewer/zoom_100.png";
    public static String kApplicationImageViewerZoomFit = "icons/imageviewer/zoom_fit.png";

    public static final String kApplicationImagePortalHelpOn = "icons/portalV2/portal_help_on.png";
    public static final String kApplicationImagePortalHelpOff = "icons/portalV2/portal_help_off.png";
    public static final String kApplicationImagePortalDownloadOn = "icons/portalV2/portal_download_on.png";
    public static final String kApplicationImagePortalDownloadOff = "icons/portalV2/portal_download_off.png";
    public static final String kApplicationImagePortalFeedbackOn = "icons/portalV2/portal_feedback_on.png";
    public static final String kApplicationImagePortalFeedbackOff = "icons/portalV2/portal_feedback_off.png";
    public static final String kApplicationImagePortalSettingsOn = "icons/portalV2/portal_settings_on.png";
    public static final String kApplicationImagePortalSettingsOff = "icons/portalV2/portal_settings_off.png";
    public static final String kApplicationImagePortalDiagnosticsOn = "icons/common/content_toggle_off.png";
    public static final String kApplicationImagePortalDiagnosticsOff = "icons/common/content_toggle_on.png";
    public static final String kApplicationImagePortalNotificationsOn = "icons/portalV2/portal_notifcations_on.png";
    public static final String kApplicationImagePortalNotificationsOff = "icons/portalV2/portal_notifcations_off.png";
    /**
     * The unread images form a second On/Off pair, so notifications have four images: plain or
     * unread, each in an On and an Off state.
     */
    public static final String kApplicationImagePortalNotificationsUnreadOn = "icons/portalV2/portal_notifcations_new_on.png";
    public static final String kApplicationImagePortalNotificationsUnreadOff = "icons/portalV2/portal_notifcations_new_off.png";
    public static final String kApplicationImagePortalAboutOn = "icons/portalV2/portal_about_on.png";
    public static final String kApplicationImagePortalAboutOff = "icons/portalV2/portal_about_off.png";

    public static final String kApplicationImagePhoneMyBooks = "icons/phone/mybooks_phone.png";
    public static final String kApplicationImagePhoneMainPortal = "icons/phone/mainPortal_phone.png";
    public static final String kApplicationImagePhoneMainContent = "icons/phone/mainContent_phone.png";
    public static final String kApplicationImagePhoneOptions = "icons/phone/options_phone.png";
    public static final String kApplicationImagePhoneNavNext = "icons/phone/navNext_phone.png";
    public static final String kApplicationImagePhoneNavPrev = "icons/phone/navPrev_phone.png";
    /**
     * Despite the Phone prefix, this path sits in icons/common, not icons/phone like its
     * neighbours.
     */
    public static final String kApplicationImagePhonePrintPage = "icons/common/print.png";

    public static final String kApplicationImagePhoneExerciseGroups = "icons/phone/exerciseGroups_phone.png";
    public static final String kApplicationImagePhoneViewContent = "icons/phone/viewContent_phone.png";
    public static final String kApplicationImagePhoneViewExercises = "icons/phone/viewExercises_phone.png";
    public static final String kApplicationImagePhoneViewSearch = "icons/phone/viewSearch_phone.png";
    public static final String kApplicationImagePhoneViewNotes = "icons/phone/viewNotes_phone.png";
    public static final String kApplicationImagePhoneViewBookmarks = "icons/phone/viewBookmarks_phone.png";
    public static final String kApplicationImagePhoneViewMedia = "icons/phone/viewMedia_phone.png";
    public static final String kApplicationImagePhoneViewMarkers = "icons/phone/viewMarkings_phone.png";

    public static final String kApplicationImagePhoneWeb = "icons/phone/web_phone.png";
    public static final String kApplicationImagePhoneOwnTopic = "icons/phone/ownTopic_phone.png";
    public static final String kApplicationImagePhoneSharingMain = "icons/phone/sharingMain_phone.png";
    public static final String kApplicationImagePhoneSharingDossier = "icons/phone/sharingDossier_phone.png";
    public static final String kApplicationImagePhoneSharingGroup = "icons/phone/sharingGroup_phone.png";
    public static final String kApplicationImagePhoneSharingAdmin = "icons/phone/sharingAdmin_phone.png";
    public static final String kApplicationImagePhoneSharingTransaction = "icons/phone/sharingTransaction_phone.png";

    public static final String kApplicationImagePhoneResourceImageTopic = "icons/phone/resource_topic_phone.png";
    public static final String kApplicationImagePhoneResourceImageExercise = "icons/phone/resource_exercise_phone.png";
    public static final String kApplicationImagePhoneResourceDocument = "icons/phone/resource_document_phone.png";
    public static final String kApplicationImagePhoneResourceVideo = "icons/phone/resource_video_phone.png";
    public static final String kApplicationImagePhoneResourceAudio = "icons/phone/resource_audio_phone.png";

    /**
     * kApplicationConfigAppearanceImageClose on the next line has no Off suffix, yet it names the
     * close_off file and pairs with this On image.
     */
    public static final String kApplicationConfigAppearanceImageCloseOn = "icons/common/close_on.png";
    public static final String kApplicationConfigAppearanceImageClose = "icons/common/close_off.png";

    /**
     * A dotted key, like kApplicationConfigDefaultTransparentMandantLogoIcon below. The other
     * entries in this group are file names or paths.
     */
    public static final String kApplicationConfigThumbTemplateImage = "ILPView.image.template.thumb";
    /**
     * A bare file name with no folder, as are the thumb and symbol defaults below.
     * kApplicationConfigDefaultMandantCoverImage beside it is a full icons/ path, so the two kinds
     * cannot be used the same way. Prefixing kApplicationConfigDefaultCoverImagePath would give
     * icons/books/cover_empty.png.
     */
    public static final String kApplicationConfigDefaultCoverImage = "cover_empty.png";
    public static final String kApplicationConfigDefaultMandantCoverImage = "icons/books/mandantCover_empty.png";
    public static final String kApplicationConfigDefaultTransparentMandantLogoIcon = "ILPView.image.mandant.logo";
    public static final String kApplicationConfigDefaultThumbImage = "thumb_empty.png"; 
    public static final String kApplicationConfigDefaultSymbolOnImage = "symbol_empty_on.png";
    public static final String kApplicationConfigDefaultSymbolOffImage = "symbol_empty_off.png";
    /**
     * Ends with "/", so a file name can be appended directly: adding "a.png" gives
     * icons/books/preloaded/a.png.
     */
    public static final String kApplicationConfigDefaultPreloadedCoverImagePath = "icons/books/preloaded/";

    public static final String kApplicationConfigDefaultResourceAudioCoverImage = "icons/portalV2/audio_cover.png";
    public static final String kApplicationConfigDefaultResourceDocumentCoverImage = "icons/portalV2/document_cover.png";
    public static final String kApplicationConfigDefaultResourceVideoCoverImage = "icons/portalV2/video_cover.png";

    /**
     * Icon paths despite the kApplicationConfig prefix that most dotted keys here carry.
     */
    public static final String kApplicationConfigPlaceholder = "icons/common/placeholder.png";
    public static final String kApplicationConfigPlaceholderDebug = "icons/common/placeholder_debug.png";

    /**
     * These constants hold dotted key names, not URLs. Where a URL exists, it is the value stored
     * under the key elsewhere, not this string.
     */
    public static final String kApplicationConfigHelpUrl = "ILPView.help.url";
    public static final String kApplicationConfigAboutUrl = "ILPView.about.url";
    public static final String kApplicationConfigFeedbackUrl = "ILPView.feedback.url";
    public static final String kApplicationConfigIssueInfoUrl = "ILPView.issue.info.url";
    public static final String kApplicationConfigTabBarItemManagerUrl = "ILPView.tabBar.itemManager.url";
    public static final String kApplicationConfigNoEnvironmentConfigTextUrl = "ILPView.no.environmentConfig.text.url";
    public static final String kApplicationConfigNoNetworkAvailableTextUrl = "ILPView.noNetworkAvailable.text.url";
    public static final String kApplicationConfigUnauthorizedTextUrl = "ILPView.unauthorized.text.url";
    public static final String kApplicationConfigChapterNoExercisesTextUrl = "ILPView.chapter.no.exercises.text.url";
    public static final String kApplicationConfigExerciseFilterSelectedColor = "ILPView.exercises.filter.selected.color";

    public static final String kApplicationConfigExercisesEditCSS = "ILPView.exercises.edit.css";

    public static final String kApplicationConfigExercisesStatisticsUrl = "ILPView.exercises.statistics.url";
    public static final String kApplicationConfigExercisesStatisticsTableContentUrl = "ILPView.exercises.statistics.tableContent.url";
    public static final String kApplicationConfigExercisesHintUrl = "ILPView.exercises.hint.url";
    /**
     * These keys embed a controller class name as one dotted segment. Renaming that class does not
     * change the strings, so lookups keep using the old segment.
     */
    public static final String kApplicationConfigCssStyleHighlightSearchResultPositioned = "ILPView.ILPEBookDetailViewController.cssStyleHighlightSearchResultPositioned";
    public static final String kApplicationConfigCssStyleHighlightSearchResultUnpositioned = "ILPView.ILPEBookDetailViewController.cssStyleHighlightSearchResultUnpositioned";
    public static final String kApplicationConfigCssClassBody = "ILPView.ILPEBookDetailViewController.cssClassBody";

    public static final String kApplicationConfigSupportWizardActive = "ILPView.wizard.support.assistant";
    public static final String kApplicationConfigOnboardingWizardActive = "ILPView.wizard.onboarding";
    
    /**
     * Unlike its neighbours, this key has no "ILPView." prefix. A search or filter by that prefix
     * would miss it.
     */
    public static final String kApplicationConfigDisableBrowserCache = "disable.browser.cache";
    
    public static final String kApplicationConfigTreeSelectedCellBackgroundColor = "ILPView.master.view.tree.selected.bg.color";
    public static final String kApplicationConfigMainToolbarBackgroundColor = "ILPView.main.toolbar.bg.color";
    public static final String kApplicationConfigPortalToolbarBackgroundColor = "ILPView.main.portal.toolbar.bg.color";
    public static final String kApplicationConfigMasterViewBackgroundColor = "ILPView.master.view.bg.color";
    public static final String kApplicationConfigMasterViewFocusedExercisesBackgroundColor = "ILPView.master.view.focused.exercises.bg.color";
    public static final String kApplicationConfigMasterViewToolbarBackgroundColor = "ILPView.master.view.toolbar.bg.color";
    public static final String kApplicationConfigMasterViewToolbarForegroundColor = "ILPView.master.view.toolbar.fg.color";
    public static final String kApplicationConfigMasterViewToolbarSeparatorColor = "ILPView.master.view.toolbar.separator.color";
    public static final String kApplicationConfigAppeareanceColorSectionIssue = "ILPView.color.sectionIssue";
    
    /**
     * Icon paths under the kApplicationConfig prefix: the three exercise rating images, unrated,
     * correct and wrong.
     */
    public static final String kApplicationConfigAppeareanceImageExerciseUnrated = "icons/exercises/exercise_unrated.png";
    public static final String kApplicationConfigAppeareanceImageExerciseCorrect = "icons/exercises/exercise_correct.png";
    public static final String kApplicationConfigAppeareanceImageExerciseWrong = "icons/exercises/exercise_wrong.png";

    public static final String kApplicationShowAllEbooks = "ILPView.config.show.all.ebooks";
    /**
     * This value and kApplicationImageMandantLogo on the next line are not final, so they can be
     * reassigned while the program runs. The constants after them are final.
     */
    public static String kApplicationImageMandantIcon = "icons/cards/mandant_icon.png";
    public static String kApplicationImageMandantLogo = "icons/cards/veledes_logo_neg.png";
    /**
     * A dotted key, as is kApplicationImageSidebarLogoIcon two lines down.
     * kApplicationImageTransparent between them is a file path.
     */
    public static final String kApplicationImageToolbarMandantLogo = "ILPView.image.toolbar.mandant.logo";
    public static final String kApplicationImageTransparent = "icons/backgrounds/transparent.png";
    public static final String kApplicationImageSidebarLogoIcon = "ILPView.image.sidebar.logo.icon";
    
    /**
     * The app update and book update notifications share one file, so they look the same.
     */
    public static final String kApplicationImageNotificationAppUpdate = "icons/messaging/messaging_system_update_on@2x.png";
    public static final String kApplicationImageNotificationBookUpdate = "icons/messaging/messaging_system_update_on@2x.png";
    public static final String kApplicationImageNotificationNewsletter = "icons/messaging/messaging_newsletter_on@2x.png";
    public static final String kApplicationImageNotificationMaintenance = "icons/messaging/messaging_alert_on@2x.png";
    public static final String kApplicationImageNotificationSupportResponse = "icons/messaging/messaging_feedback_on@2x.png";
    
    public static final String kApplicationImageConverterIconOn = "";
    public static final String kApplicationImageConverterIconOff = "";
    
    /**
     * Declared float but initialised from the int literal 150, which Java widens to 150.0f. It is
     * not final, so runtime code can change it.
     */
    public static float MIN_MASTER_COLUMN_WIDTH = 150;
    
    /**
     * Not final. 50 is the current value, and any class can change it.
     */
    public static int PAGE_NAVIGATION_HISTORY_MAX_SIZE = 50;
    
    public static final String kApplicationConfigDefaultPortalPresentation =  "ILPView.default.portal.presentation";
    /**
     * Like the ILPEBookDetailViewController keys above, this key carries a class name as a dotted
     * segment. The string stays fixed whatever happens to that class.
     */
    public static final String kApplicationConfigShowCourseTitle = "ILPView.ILPAbstractMasterContentViewController.appeareanceShowCourseTitle";
    public static final String kApplicationConfigExcerptTextUrl = "ILPView.excerpt.text.url";
    public static final String kApplicationConfigMasterviewDisabled = "ILPView.masterview.disabled";
    
    /**
     * Package-private, unlike most constants here, so only classes in ch.miretec.ilp.co can read
     * it.
     */
    static final String kApplicationConfigNoteImagePath = "ILPView.note.html.image.path";
    
    public static final String kApplicationImageTopicProduct = "icons/portalV2/topicProduct@2x.png";
    public static final String kApplicationImageExerciseProduct = "icons/portalV2/exerciseProduct@2x.png";
    public static final String kApplicationImageAssetProduct = "icons/portalV2/assetProduct@2x.png";
    public static final String kApplicationImageIssueProduct = "icons/portalV2/issueProduct@2x.png";
    
    public static final String kApplicationImageTopicReference = "icons/common/topic_reference@2x.png";
    
    /**
     * The exercises key extends the scenarios key by one dotted segment, so a prefix match on
     * "ILPView.scenarios" matches both keys.
     */
    public static final String kApplicationConfigScenarios = "ILPView.scenarios";
    public static final String kApplicationConfigScenariosExercises = "ILPView.scenarios.exercises";
    public static final String kApplicationConfigSwipeDefault = "ILPView.swipe.default";
    
    public static final String kApplicationConfigShowExerciseFilterSettings = "ILPView.show.exercise.settings";
    public static final String kApplicationConfigShowTopicFilterSettings = "ILPView.show.topic.settings";
    public static final String kApplicationConfigShowPageHistory = "ILPView.show.page.history";    
    public static final String kApplicationConfigShowLexikonSearch = "ILPView.show.lexikon.search";    
    
    /**
     * Key names only. This class holds no registration address or credential, just the names under
     * which they are stored, including the api.key entry below.
     */
    public static final String kApplicationConfigNewsletterRegisterGoogleDocsUrl = "ILPView.newsletter.register.google.url";
    
    public static final String kApplicationConfigNewsletterRegisterMailChimpUrl = "ILPView.newsletter.register.mailchimp.url";
    public static final String kApplicationConfigNewsletterRegisterMailChimpApiKey = "ILPView.newsletter.register.mailchimp.api.key";
    
    public static final String kApplicationConfigNotifications = "ILPView.portal.notification";
    
    public static final String kApplicationConfigDisableRightPhoneMenuInEbookDetailView = "ILPView.simpleui.right.menu.disabled";
    public static final String kApplicationConfigJumpToPortal = "ILPView.startup.jump.to.portal";
    public static final String kApplicationConfigShowExercisesAnnotation = "ILPView.show.exercises.annotation";
    /**
     * Key names for startup, login and browser choice. Each is a plain string, and nothing here
     * ties it to a value type.
     */
    public static final String kApplicationConfigBrowserType = "ILPView.browserType";
    
    public static final String kApplicationConfigLoginOnPortalview = "ILPView.login.on.portalview";
    
    public static final String kApplicationConfigTocShowSearch = "ILPView.toc.show.search";
    public static final String kApplicationConfigTocShowBookmark = "ILPView.toc.show.bookmark";
    public static final String kApplicationConfigTocAllIssuesSelected = "ILPView.toc.allIssues.selected";
    public static final String kApplicationConfigCourseTocShowInfoButton = "ILPView.ILPCourseToc.show.info.button";
    public static final String kApplicationConfigForceUseSimpleUI = "ILPView.force.use.simpleUi";
    public static final String kApplicationConfigGlobalSearch = "ILPView.global.search";
    
    /**
     * The three editor variants extend this base key. The svgedit and sketchpad keys add one
     * dotted segment, while the external key adds two (svg.external).
     */
    public static final String kApplicationConfigShowDrawEditor = "ILPView.settings.draw.editor";
    public static final String kApplicationConfigShowDrawEditorSVGEdit = "ILPView.settings.draw.editor.svgedit";
    public static final String kApplicationConfigShowDrawEditorSVGExternal = "ILPView.settings.draw.editor.svg.external";
    public static final String kApplicationConfigShowDrawEditorSketchpad = "ILPView.settings.draw.editor.sketchpad";
    
    public static final String kApplicationConfigExercisesPresentationCSS = "ILPView.exercises.presentation.css";
    
    /**
     * Each prefix ends with a dot, so a suffix is appended directly:
     * kApplicationConverterIconPrefixOn + "x" gives ILPConverter.icon.on.x. This plain prefix is
     * itself the start of the On and Off prefixes, so a startsWith test against it matches all
     * three.
     */
    public static final String kApplicationConverterIconPrefix = "ILPConverter.icon.";
    public static final String kApplicationConverterIconPrefixOff = "ILPConverter.icon.off.";
    public static final String kApplicationConverterIconPrefixOn = "ILPConverter.icon.on.";
    public static final String kApplicationConverterPartId = "ILPConverter.part.id.";
    
    /**
     * Names built as a dotted "HttpAuthenticationFacade." prefix plus a target name. Matching is
     * on the whole string.
     */
    public static final String HTTP_AUTHENTICATION_FACADE_LMS = "HttpAuthenticationFacade.Lms";
    public static final String HTTP_AUTHENTICATION_FACADE_LEARNING_APPS = "HttpAuthenticationFacade.Learningapps.org";
    
    /**
     * Package-private, so only classes in ch.miretec.ilp.co can read this key and the template
     * below.
     */
    static final String kApplicationConfigMarkerImagePath = "ILPView.marker.image.path";
    /**
     * Identical to kApplicationImageMarkerButtonTemplate. String.format(template, "x") gives
     * icons/markers/marker_x.png.
     */
    static final String kApplicationConfigMarkerHtmlImageFileTemplate = "icons/markers/marker_%s.png";

    /**
     * No trailing slash, unlike kApplicationConfigDefaultCoverImagePath for the same folder, so
     * appending a file name needs a "/" in between. Package-private, so only classes in
     * ch.miretec.ilp.co can read it.
     */
    static final String kApplicationBookImagePath = "icons/books";
    /**
     * Appending a file name works directly because of the trailing slash: adding "cover_empty.png"
     * gives icons/books/cover_empty.png.
     */
    public static final String kApplicationConfigDefaultCoverImagePath = "icons/books/";
    /**
     * The second slot is %d, so it needs an integer: String.format(template, "a", 3) gives
     * icons/postit/postit_a_50x50_3.png. Passing the String "3" instead throws
     * IllegalFormatConversionException.
     */
    static final String kApplicationConfigNoteHtmlImageFileTemplate = "icons/postit/postit_%s_50x50_%d.png";

    /**
     * A bare class token with no leading dot, used the same way as the Css constants at the top.
     */
    public static final String EDITABLE_FIELD_CSS_CLASS = "editableField";
    
    /**
     * Maps layout codes to constants. The five codes are distinct, so the lookup map ends up with
     * exactly five entries.
     */
    public enum PresentationStyle {
        PRESENTATION_STYLE_TABBAR_MASTER_DETAIL("tabbarMasterDetail"),
        PRESENTATION_STYLE_MASTER_DETAIL("masterDetail"),
        PRESENTATION_STYLE_DETAIL("detail"),
        PRESENTATION_STYLE_FULLSCREEN("fullscreen"),
        PRESENTATION_STYLE_POPUP("popup");

        /**
         * Set only by the constructor, and each constant keeps the code it was declared with.
         */
        private String code;

        PresentationStyle(String code) {
            this.code = code;
        }

        /**
         * Filled in the static block below, not in the constructor. Enum constants are built
         * before this field is initialised, so the constructor would see it as null.
         */
        private static final Map<String, PresentationStyle> lookup = new HashMap<>();

        static {
            // EnumSet.allOf walks the constants in declaration order. A duplicate code would
            // overwrite the earlier entry, leaving the earlier constant unreachable through get.
            for (PresentationStyle s : EnumSet.allOf(PresentationStyle.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        public String getCode() {
            return code;
        }

        /**
         * Exact, case-sensitive match. Null or an unknown code such as "MasterDetail" or "grid"
         * falls back to PRESENTATION_STYLE_TABBAR_MASTER_DETAIL, so callers never receive null and
         * cannot tell a bad code from "tabbarMasterDetail".
         */
        public static PresentationStyle get(String code) {
            PresentationStyle s = lookup.get(code);
            if (s == null) {
                // Default
                s = PRESENTATION_STYLE_TABBAR_MASTER_DETAIL;
            }
            return s;
        }
    }
    
    /**
     * For content dashboard widgets
     */
    public enum DashboardWidget {
        /**
         * The explicit codes run 0 to 7 in declaration order, so today each equals ordinal().
         * Inserting a constant in the middle would shift ordinal() but not these codes, which the
         * int lookup uses.
         */
        DASHBOARD_WIDGET_UNDEFINED(0, "undefined"),
        DASHBOARD_WIDGET_EMPTY(1, "empty"),
        DASHBOARD_WIDGET_TOC(2, "toc"),
        DASHBOARD_WIDGET_EXERCISE_GROUPS(3, "exerciseGroups"),
        DASHBOARD_WIDGET_SEARCH(4, "search"),
        DASHBOARD_WIDGET_BOOKMARKS(5, "bookmarks"),
        DASHBOARD_WIDGET_QUIZ(6, "quiz"),
        DASHBOARD_WIDGET_GOTO(7, "node");

        private int code;
        /**
         * getName() returns this field, for example "toc", while the enum's built-in name()
         * returns the identifier "DASHBOARD_WIDGET_TOC". The two differ for every constant.
         */
        private String name;

        DashboardWidget(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * Two maps allow lookup by code and by name. Both are filled in the same loop, so they
         * always hold the same eight constants.
         */
        private static final Map<Integer, DashboardWidget> lookup = new HashMap<>();
        private static final Map<String, DashboardWidget> lookupName = new HashMap<>();

        static {
            // Each constant goes into both maps at once. The codes 0 to 7 and the eight names are
            // all distinct, so no put replaces another.
            for (DashboardWidget w : EnumSet.allOf(DashboardWidget.class)) {
                lookup.put(w.getCode(), w);
                lookupName.put(w.getName(), w);
            }
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /**
         * The int is autoboxed to Integer for the lookup. Codes outside 0 to 7, such as 8 or -1,
         * return DASHBOARD_WIDGET_UNDEFINED, the same constant as code 0.
         */
        public static DashboardWidget get(int code) {
            DashboardWidget w = lookup.get(code);
            if (w == null) {
                w = DASHBOARD_WIDGET_UNDEFINED;
            }
            return w;
        }

        /**
         * Case-sensitive match on the stored name. "node" returns DASHBOARD_WIDGET_GOTO because
         * that is its name, while "goto", "Toc" or null return DASHBOARD_WIDGET_UNDEFINED.
         */
        public static DashboardWidget get(String name) {
            DashboardWidget w = lookupName.get(name);
            if (w == null) {
                w = DASHBOARD_WIDGET_UNDEFINED;
            }
            return w;
        }
    }

    /**
     * Mixed case, unlike the lower-case class tokens at the top. Class matching in standards-mode
     * HTML is case-sensitive, so markup must use exactly "ToolbarBackground".
     */
    public static final String kCSSStyleToolbarBackground = "ToolbarBackground";
}
