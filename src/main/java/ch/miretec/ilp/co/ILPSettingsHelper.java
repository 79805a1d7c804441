/*
 * Keeps the reader app's user settings. Most methods read or write one key in the profile, global
 * or workspace UserDefaults store, usually synchronizing after a write, and use SystemHelper and
 * the Commons SystemUtils flags to pick per-platform defaults. A shared instance is created lazily
 * by instance(). It caches fonts, font size, luminosity, marker, browser and Moodle values in
 * fields that load on first read and are updated by the setters, and reset() discards all of them.
 * Zoom and font methods combine course properties with user values and range-check them before
 * applying them to a UIWebViewSearchWeb. The image helpers turn course, mandant and agent
 * descriptors into file paths or bundle URLs.
 */
package ch.miretec.ilp.co;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.InstallationConfig;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.fo.UIFont;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.Keychain;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.vc.ILPQuizInitializer;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController;
import ch.miretec.ilp.view.ILPBrowsingSize;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.WordUtils;

public class ILPSettingsHelper {
	
	/**
	 * Widget names are stored per course under a key built from both course id and reference, so
	 * two courses that share an id but differ in reference keep separate lists. The string is
	 * stored as given, and the getter returns it unchanged, or an empty string when nothing was
	 * saved.
	 */
	public void setDashboardWidgetsForCourse(ILPCourseDef course, String widgetNames) {
		UserDefaults.profileDefaults().setObject(String.format("dashboard.widgets.course.%s.reference.%s", course.getCourseId(), course.getReference()), widgetNames);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	public String getDashboardWidgetsForCourse(ILPCourseDef course) {
		String names = UserDefaults.profileDefaults().stringForKey(String.format("dashboard.widgets.course.%s.reference.%s", course.getCourseId(), course.getReference()), "");
		return names;
	}
	
	/**
	 * Stores the id/reference string that ILPBookSettingsHelper builds for the whole list under
	 * one key, replacing any earlier selection; getQuizCourseIdRefs reads it back split on commas.
	 */
	public void setQuizCourses(List<ILPCourseDef> courses) {
		String courseIdRef_string = ILPBookSettingsHelper.instance().getCoursesIdRefString(courses);
		UserDefaults.profileDefaults().setObject("quiz.courses", courseIdRef_string);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Returns a zero-length array rather than null when nothing is stored or the stored text is
	 * empty, so callers can iterate without a null check; otherwise each comma-separated part is
	 * one entry, e.g. "a,b" gives two.
	 */
	public String[] getQuizCourseIdRefs() {
		String courseIdRefs = UserDefaults.profileDefaults().stringForKey("quiz.courses", "");
		if (StringHelper.isEmpty(courseIdRefs)) {
			return new String[0];
		}
		return courseIdRefs.split(",");
	}
	
	/**
	 * Issue ids are stored per course, keyed like the dashboard widgets by course id and
	 * reference; the joined string comes from ILPBookSettingsHelper and is read back by
	 * getQuizIssueIdsForCourse.
	 */
	public void setQuizIssuesForCourse(List<ILPIssueDef> issues, ILPCourseDef course) {
        String string = ILPBookSettingsHelper.instance().getIssuesIdString(issues);
        UserDefaults.profileDefaults().setObject(String.format("quiz.course.%s.reference.%s.issues", course.getCourseId(), course.getReference()), string);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
	
	/**
	 * Same empty-array rule as getQuizCourseIdRefs: no stored string yields a zero-length array,
	 * otherwise the comma-split ids.
	 */
	public String [] getQuizIssueIdsForCourse(ILPCourseDef course) {
    	String ids = UserDefaults.profileDefaults().stringForKey(String.format("quiz.course.%s.reference.%s.issues", course.getCourseId(), course.getReference()), "");
    	if (StringHelper.isEmpty(ids)) {
    		return new String[0];
    	}
    	
    	return ids.split(",");
    }
	
	/**
	 * The mode is stored by its code, and getQuizRepetitionMode maps that code back to the enum.
	 */
	public void setQuizRepetitionMode(ILPQuizInitializer.QuizRepetitionModeType mode) {
	    UserDefaults.profileDefaults().setObject("quiz.repetition.mode.type", mode.getCode());
	    UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	public ILPQuizInitializer.QuizRepetitionModeType getQuizRepetitionMode() {
	    // Defaults to the learning-box code when the key is absent, and an UNDEFINED result is
	    // also replaced by learning box, so this method never returns UNDEFINED.
	    ILPQuizInitializer.QuizRepetitionModeType type = ILPQuizInitializer.QuizRepetitionModeType.get(UserDefaults.profileDefaults().integerForKey("quiz.repetition.mode.type", ILPQuizInitializer.QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX.getCode()));
	    if (type == ILPQuizInitializer.QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_UNDEFINED) {
	        type = ILPQuizInitializer.QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX;  // fallback for an undefined mode
	    }
	    return type;
	}
	
	public void setQuizUserRepetitionModeExerciseSubGroup(ILPExercise.ExerciseSubGroup type) {
        UserDefaults.profileDefaults().setInteger("quiz.user.repetition.mode.exercise.sub.group", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPExercise.ExerciseSubGroup getQuizUserRepetitionModeExerciseSubGroup() {
        // Falls back to the ANY sub-group code when nothing is stored; whatever
        // ExerciseSubGroup.get returns for a stored code is passed through unchanged.
        ILPExercise.ExerciseSubGroup group = ILPExercise.ExerciseSubGroup.get(UserDefaults.profileDefaults().integerForKey("quiz.user.repetition.mode.exercise.sub.group", ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY.getCode()));
        return group;
    }
    
    public void setQuizLearningBoxPreviousFinishedExerciseSubGroup(ILPExercise.ExerciseSubGroup type) {
        UserDefaults.profileDefaults().setInteger("quiz.learningBox.previousFinished.exercise.sub.group", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPExercise.ExerciseSubGroup getQuizLearningBoxPreviousFinishedExerciseSubGroup() {
        // -1 marks an absent value: only codes of zero or more are mapped back to a sub-group and
        // the absent case returns ANY, so a stored code of 0 is still honoured.
        int key = UserDefaults.profileDefaults().integerForKey("quiz.learningBox.previousFinished.exercise.sub.group", -1);
        if (key >= 0) {
            return ILPExercise.ExerciseSubGroup.get(key);
        }
        return ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY;
    }
    
    public void setQuizExerciseOrder(ILPQuizInitializer.QuizExerciseOrderType type) {
        UserDefaults.profileDefaults().setObject("quiz.exercise.order.type", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPQuizInitializer.QuizExerciseOrderType getQuizExerciseOrder() {
        // Random order is the default when no order type has been stored.
        ILPQuizInitializer.QuizExerciseOrderType type = ILPQuizInitializer.QuizExerciseOrderType.get(UserDefaults.profileDefaults().integerForKey("quiz.exercise.order.type", ILPQuizInitializer.QuizExerciseOrderType.QUIZ_EXERCISE_ORDER_TYPE_RANDOM.getCode()));
        return type;
    }
    
    /**
     * Read, add one, write back: the current value (0 when absent) comes through the getter and is
     * incremented, e.g. a stored 4 becomes 5.
     */
    public void incrementQuizTotalCorrectExercises() {
        int correctExercises = getQuizTotalCorrectExercises();
        correctExercises = correctExercises + 1;
        UserDefaults.profileDefaults().setInteger("quiz.total.correct.exercises", correctExercises);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public int getQuizTotalCorrectExercises() {
        int correctExercises = UserDefaults.profileDefaults().integerForKey("quiz.total.correct.exercises", 0);
        return correctExercises;
    }
    
    /**
     * Same read, add one and write sequence as the correct counter, on its own key.
     */
    public void incrementQuizTotalFailedExercises() {
        int failedExercises = getQuizTotalFailedExercises();
        failedExercises = failedExercises + 1;
        UserDefaults.profileDefaults().setInteger("quiz.total.failed.exercises", failedExercises);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public int getQuizTotalFailedExercises() {
        int failedExercises = UserDefaults.profileDefaults().integerForKey("quiz.total.failed.exercises", 0);
        return failedExercises;
    }
    
    /**
     * Same increment pattern for the unsure counter, which getQuizTotalAnsweredExercises also
     * sums.
     */
    public void incrementQuizTotalUnsureExercises() {
        int unsureExercises = getQuizTotalUnsureExercises();
        unsureExercises = unsureExercises + 1;
        UserDefaults.profileDefaults().setInteger("quiz.total.unsure.exercises", unsureExercises);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public int getQuizTotalUnsureExercises() {
        int unsureExercises = UserDefaults.profileDefaults().integerForKey("quiz.total.unsure.exercises", 0);
        return unsureExercises;
    }
    
    /**
     * Derived on each call from the three stored counters, e.g. 5 correct + 2 unsure + 3 failed
     * gives 10 answered; no separate total is stored.
     */
    public int getQuizTotalAnsweredExercises() {
        int correctExercises = getQuizTotalCorrectExercises();
        int unsureExercises = getQuizTotalUnsureExercises();
        int failedExercises = getQuizTotalFailedExercises();
        int totalAnsweredExercises = correctExercises + unsureExercises + failedExercises;
        return totalAnsweredExercises;
    }
    
    /**
     * Plain overwrite: nothing here compares the new value with the previous longest series, so
     * the caller decides whether it is a record.
     */
    public void setQuizLongestExerciseSeriesCompleted(int value) {
        UserDefaults.profileDefaults().setInteger("quiz.longest.exercise.series.completed", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public int getQuizLongestExerciseSeriesCompleted() {
        int longestExerciseSeries = UserDefaults.profileDefaults().integerForKey("quiz.longest.exercise.series.completed", 0);
        return longestExerciseSeries;
    }
    
    /**
     * Also an overwrite without comparison; the getter returns 0 until a value has been stored.
     */
    public void setQuizHighestNumberSuccessiveCorrectAnswers(int value) {
        UserDefaults.profileDefaults().setInteger("quiz.highest.number.successive.correct.answers", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public int getQuizHighestNumberSuccessiveCorrectAnswers() {
        int highestNumberSuccessiveCorrectAnswers = UserDefaults.profileDefaults().integerForKey("quiz.highest.number.successive.correct.answers", 0);
        return highestNumberSuccessiveCorrectAnswers;
    }
    
    public void setQuizAverageScoreOfLastSeries(float value) {
        UserDefaults.profileDefaults().setFloat("quiz.average.score.last.series", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * -1 is returned when no average for the last series has been stored.
     */
    public float getQuizAverageScoreOfLastSeries() {
        float averageScoreOfLastSeries = UserDefaults.profileDefaults().floatForKey("quiz.average.score.last.series", -1f);
        return averageScoreOfLastSeries;
    }
    
    public void setQuizAverageScoreOfCurrentSeries(float value) {
        UserDefaults.profileDefaults().setFloat("quiz.average.score.current.series", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Same -1 result as the last-series getter when no current average has been stored.
     */
    public float getQuizAverageScoreOfCurrentSeries() {
        float averageScoreOfCurrentSeries = UserDefaults.profileDefaults().floatForKey("quiz.average.score.current.series", -1f);
        return averageScoreOfCurrentSeries;
    }
    
    /**
     * Quiz text size in em, kept apart from the reader's web font size; the getter defaults to
     * WEBVIEW_FONT_SIZE_EM_DEFAULT (0.9) and does not apply the 0.3 lower bound that
     * webFontSizeEm() enforces.
     */
    public void setQuizFontSize(float fontSizeEm) {
        UserDefaults.profileDefaults().setFloat("quiz.font.size", fontSizeEm);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public float getQuizFontSize() {
        float fontSizeEm = UserDefaults.profileDefaults().floatForKey("quiz.font.size", ILPSettingsHelper.WEBVIEW_FONT_SIZE_EM_DEFAULT);
        return fontSizeEm;
    }
    
    /**
     * Clears the twelve per-user quiz keys (mode, sub-groups, order, counters, records, averages
     * and font size) so each getter falls back to its default; the course and issue selections and
     * the dashboard widget keys stay in place.
     */
    public void removeQuizUserSettings() {
        UserDefaults.profileDefaults().removeObjectForKey("quiz.repetition.mode.type");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.user.repetition.mode.exercise.sub.group");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.learningBox.previousFinished.exercise.sub.group");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.exercise.order.type");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.total.correct.exercises");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.total.unsure.exercises");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.total.failed.exercises");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.longest.exercise.series.completed");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.highest.number.successive.correct.answers");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.average.score.last.series");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.average.score.current.series");
        UserDefaults.profileDefaults().removeObjectForKey("quiz.font.size");
        
        logger.info("Removed quiz user settings");
    }
    
    /**
     * Sort criteria and order for the "my" and "all" lists are four independent keys, each holding
     * a PortalV2SortType code; the getters default to mandant/descending for "my" and
     * title/descending for "all".
     */
    public void setPortalV2MyEBooksSortCriteria(ILPAbstractPortalV2ViewController.PortalV2SortType type) {
        UserDefaults.profileDefaults().setObject("portalV2.my.sort.criteria", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPAbstractPortalV2ViewController.PortalV2SortType getPortalV2MyEBooksSortCriteria() {
        return ILPAbstractPortalV2ViewController.PortalV2SortType.get(UserDefaults.profileDefaults().stringForKey("portalV2.my.sort.criteria", ILPAbstractPortalV2ViewController.PortalV2SortType.PORTAL_SORT_CRITERIA_MANDANT.getCode()));
    }
    
    public void setPortalV2MyEBooksSortOrder(ILPAbstractPortalV2ViewController.PortalV2SortType type) {
        UserDefaults.profileDefaults().setObject("portalV2.my.sort.order", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPAbstractPortalV2ViewController.PortalV2SortType getPortalV2MyEBooksSortOrder() {
        return ILPAbstractPortalV2ViewController.PortalV2SortType.get(UserDefaults.profileDefaults().stringForKey("portalV2.my.sort.order", ILPAbstractPortalV2ViewController.PortalV2SortType.PORTAL_SORT_ORDER_DESC.getCode()));
    }
    
    public void setPortalV2AllEBooksSortCriteria(ILPAbstractPortalV2ViewController.PortalV2SortType type) {
        UserDefaults.profileDefaults().setObject("portalV2.all.sort.criteria", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPAbstractPortalV2ViewController.PortalV2SortType getPortalV2AllEBooksSortCriteria() {
        return ILPAbstractPortalV2ViewController.PortalV2SortType.get(UserDefaults.profileDefaults().stringForKey("portalV2.all.sort.criteria", ILPAbstractPortalV2ViewController.PortalV2SortType.PORTAL_SORT_CRITERIA_TITLE.getCode()));
    }
    
    public void setPortalV2AllEBooksSortOrder(ILPAbstractPortalV2ViewController.PortalV2SortType type) {
        UserDefaults.profileDefaults().setObject("portalV2.all.sort.order", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPAbstractPortalV2ViewController.PortalV2SortType getPortalV2AllEBooksSortOrder() {
        return ILPAbstractPortalV2ViewController.PortalV2SortType.get(UserDefaults.profileDefaults().stringForKey("portalV2.all.sort.order", ILPAbstractPortalV2ViewController.PortalV2SortType.PORTAL_SORT_ORDER_DESC.getCode()));
    }
    
    public ILPAbstractPortalV2ViewController.PortalV2PresentationType getPortalV2EBooksPresentationType() {
        // A stored value counts only when it is not blank; isAllBlank treats null, empty and
        // whitespace-only values alike.
        String presentationType = UserDefaults.profileDefaults().stringForKey("portalV2.presentationType");
        if (!StringUtils.isAllBlank(presentationType)) {
            return ILPAbstractPortalV2ViewController.PortalV2PresentationType.get(presentationType);
        }
        // With nothing stored, the application config default is parsed and written to the
        // profile, so later calls take the stored branch and the config value is copied only once;
        // without that default, cover view is returned and nothing is stored.
        String defaultPresentationType = ApplicationConfig.instance().stringForKey_defaultValue("ILPView.default.portal.presentation", null);
        if (StringUtils.isNotBlank(defaultPresentationType)) {
            ILPAbstractPortalV2ViewController.PortalV2PresentationType type = ILPAbstractPortalV2ViewController.PortalV2PresentationType.get(defaultPresentationType);
            setPortalV2EBooksPresentationType(type);
            return type;
        }
        return ILPAbstractPortalV2ViewController.PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW;
    }
    
    public void setPortalV2EBooksPresentationType(ILPAbstractPortalV2ViewController.PortalV2PresentationType type) {
        UserDefaults.profileDefaults().setObject("portalV2.presentationType", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPAbstractPortalV2ViewController.PortalV2NavigationType getPortalV2NavigationType() {
        // My-eBooks navigation is the default when no type has been stored.
        return ILPAbstractPortalV2ViewController.PortalV2NavigationType.get(UserDefaults.profileDefaults().stringForKey("portalV2.navigationType", ILPAbstractPortalV2ViewController.PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS.getCode()));
    }
    
    public void setPortalV2NavigationType(ILPAbstractPortalV2ViewController.PortalV2NavigationType type) {
        UserDefaults.profileDefaults().setObject("portalV2.navigationType", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Image resources default to cover view, while the video/audio/document list below defaults to
     * list view; the two keys are independent.
     */
    public ILPAbstractPortalV2ViewController.PortalV2PresentationType getResourceDetailImagesPresentationType() {
        return ILPAbstractPortalV2ViewController.PortalV2PresentationType.get(UserDefaults.profileDefaults().stringForKey("resourceDetail.images.presentationType", ILPAbstractPortalV2ViewController.PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW.getCode()));
    }
    
    public void setResourceDetailImagesPresentationType(ILPAbstractPortalV2ViewController.PortalV2PresentationType type) {
        UserDefaults.profileDefaults().setObject("resourceDetail.images.presentationType", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public ILPAbstractPortalV2ViewController.PortalV2PresentationType getResourceDetailVideoAudioDocPresentationType() {
        return ILPAbstractPortalV2ViewController.PortalV2PresentationType.get(UserDefaults.profileDefaults().stringForKey("resourceDetail.videoAudioDoc.presentationType", ILPAbstractPortalV2ViewController.PortalV2PresentationType.PORTAL_PRESENTATION_LIST_VIEW.getCode()));
    }
    
    public void setResourceDetailVideoAudioDocPresentationType(ILPAbstractPortalV2ViewController.PortalV2PresentationType type) {
        UserDefaults.profileDefaults().setObject("resourceDetail.videoAudioDoc.presentationType", type.getCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * All five acknowledged.explanation.* flags share the prefix that
     * resetAcknowledgedExplanations() removes, so that call returns each of these getters to
     * false.
     */
    public boolean isAcknowledgedExplanationForAnnotationSettings() {
        return UserDefaults.profileDefaults().booleanForKey("acknowledged.explanation.annotationSettings", Boolean.FALSE);
    }
    
    public void setAcknowledgedExplanationForAnnotationSettings(boolean value) {
        UserDefaults.profileDefaults().setObject("acknowledged.explanation.annotationSettings", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public boolean isAcknowledgedExplanationForResourceSettings() {
        return UserDefaults.profileDefaults().booleanForKey("acknowledged.explanation.resourceSettings", Boolean.FALSE);
    }
    
    public void setAcknowledgedExplanationForResourceSettings(boolean value) {
        UserDefaults.profileDefaults().setObject("acknowledged.explanation.resourceSettings", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public boolean isAcknowledgedExplanationForDashboard() {
        return UserDefaults.profileDefaults().booleanForKey("acknowledged.explanation.dashboard", Boolean.FALSE);
    }
    
    public void setAcknowledgedExplanationForDashboard(boolean value) {
        UserDefaults.profileDefaults().setObject("acknowledged.explanation.dashboard", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public boolean isAcknowledgedModusExplanationForScenario() {
        return UserDefaults.profileDefaults().booleanForKey("acknowledged.explanation.scenario.modus", Boolean.FALSE);
    }
    
    public void setAcknowledgedModusExplanationForScenario(boolean value) {
        UserDefaults.profileDefaults().setObject("acknowledged.explanation.scenario.modus", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public boolean isAcknowledgedExplanationForScenario() {
        return UserDefaults.profileDefaults().booleanForKey("acknowledged.explanation.scenario.explanation", Boolean.FALSE);
    }
    
    public void setAcknowledgedExplanationForScenario(boolean value) {
        UserDefaults.profileDefaults().setObject("acknowledged.explanation.scenario.explanation", value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Dashboard-shown state lives only in the in-memory list below, not in UserDefaults, so it is
     * lost when reset() discards the shared instance; a null course is logged and reported as not
     * shown.
     */
    public boolean hasDashboardAlreadyBeShownForCourse(ILPCourseDef course) {
    	if (course == null) {
    		logger.warn("Could not check if dashboard already was shown for course, given course is null.");
    		return false;
    	}
    	return dashboardShownCourses.contains(course);
    }
    
    /**
     * Appends without checking for an existing entry, so repeated calls add duplicates; the
     * contains() check above gives the same answer either way.
     */
    public void setDashboardBeShownForCourse(ILPCourseDef course) {
    	if (course == null) {
    		logger.warn("Could not set dashboard be shown for course, given course is null.");
    		return;
    	}
    	dashboardShownCourses.add(course);
    }
    
    /**
     * Course membership is decided by ILPCourseDef.equals through List.contains.
     */
    private List<ILPCourseDef> dashboardShownCourses = new ArrayList<ILPCourseDef>();

	/**
	 * Prefixes are joined with caller keys or matched by resetSettingsWithPrefix. The user and
	 * explanation prefixes are cleared by the reset methods, while keys under the app prefix are
	 * written and read but no method here removes them.
	 */
	private static final String kApplicationConfigAcknowledgedUserPrefix = "acknowledged.user.";
	private static final String kApplicationConfigAcknowledgedExplanationPrefix = "acknowledged.explanation.";
	
	
	/**
	 * Public key names are shared with other code that reads or writes the same settings; renaming
	 * one leaves settings already stored under the old name unread.
	 */
	public static final String kApplicationConfigShowPageNumber = "pagenumbers.show";
	
	private static final String kApplicationConfigAcknowledgedAppPrefix = "acknowledged.app.";
	
	private static final String kApplicationConfigEbookHighlightSwipe = "ebook.highlight.swipe";
	private static final String kApplicationConfigEbookNavigateSwipe = "ebook.navigate.swipe";
	public static final String kApplicationConfigEBookTopicProcessed = "ebook.topic.processed";

	/**
	 * Read and written in the global defaults rather than the profile, see isCrashAppeared.
	 */
	private static final String kApplicationConfigCrashAppeared = "crash.occured";
	
	public static final String kApplicationConfigCheckForUpdates = "updates.check";
	public static final String kApplicationConfigWorkingDirectory = "working.directory";
	public static final String kApplicationConfigDirectImageAnnotation = "ebook.direct.image.annotation";
	public static final String kApplicationConfigExerciseDrawEditor = "ebook.exercise.draw.editor";
	public static final String kApplicationConfigChromiumDebugEnabled = "chromium.debug";
	public static final String kApplicationConfigChromiumDebugConsoleEnabled = "chromium.debug.console";
	public static final String kApplicationConfigOpenResourcesExternally = "open.resources.externally";
	public static final String kApplicationConfigCopyMediaToCloud = "cloud.copy.automatically";
	public static final String kApplicationConfigEbookDownloadMedia = "ebook.download.media";
	public static final String kApplicationConfigSimpleUi = "system.simple.ui";
	public static final String kApplicationConfigMoodleUsername = "login.moodle.username";
	public static final String kApplicationConfigMoodlePassword = "login.moodle.password";

	public static final String kApplicationConfigOpenEMailClient = "email.using.client";
	public static final String kApplicationConfigEmailExercises = "email.exercises";
	public static final String kApplicationConfigDrawEditorExecutablePath = "draweditor.executable.path";
	

	public static final String kApplicationConfigExportToDirectory = "export.to.directory";
	public static final String kApplicationConfigExportCloudData = "export.cloud.data";
	public static final String kApplicationConfigExportLogFiles = "export.log.files";
	public static final String kApplicationConfigImportFromDirectory = "import.from.directory";
	public static final String kApplicationConfigImportCloudData = "import.cloud.data";

	/**
	 * Values stored under kApplicationConfigEBookTopicProcessed; getMarkTopic defaults to the
	 * navigate-next-topic value.
	 */
	public static final String EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC = "EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC";
	public static final String EBOOK_PROCESSED_OPEN_TOPIC = "EBOOK_PROCESSED_OPEN_TOPIC";
	public static final String EBOOK_PROCESSED_MANUALLY_ONLY = "EBOOK_PROCESSED_MANUALLY_ONLY";
	
	/**
	 * Values stored under kApplicationConfigExerciseDrawEditor and compared by the
	 * isExerciseDrawEditor* methods; getExerciseDrawEditor defaults to sketchpad.
	 */
	public static final String EBOOK_EXERCISE_DRAW_EDITOR_STANDARD = "EBOOK_EXERCISE_DRAW_EDITOR_STANDARD";
	public static final String EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD = "EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD";
	public static final String EBOOK_EXERCISE_DRAW_EDITOR_SVG = "EBOOK_EXERCISE_DRAW_EDITOR_SVG";
	public static final String EBOOK_EXERCISE_DRAW_EDITOR_SVG_STYLUS = "EBOOK_EXERCISE_DRAW_EDITOR_SVG_STYLUS";
	public static final String EBOOK_EXERCISE_DRAW_EDITOR_EXTERNAL_APP = "EBOOK_EXERCISE_DRAW_EDITOR_EXTERNAL_APP";
	public static final String EBOOK_EXERCISE_DRAW_EDITOR_EXTERNAL_FILE = "EBOOK_EXERCISE_DRAW_EDITOR_EXTERNAL_FILE";
	
	/**
	 * Returned by getDefaultBrowser for macOS and Windows; other systems get an empty string.
	 */
	private static final String DEFAULT_BROWSER_MAC = "safari";
	private static final String DEFAULT_BROWSER_WINDOWS = "chromium";
	
	/**
	 * Font-size bounds in em: setAndApplyNewFontSize accepts values from 0.3 to 4.0 inclusive, and
	 * webFontSizeEm() replaces a stored value below 0.3 with the 0.9 default.
	 */
	public static float WEBVIEW_FONT_SIZE_EM_MIN = 0.3f;
	private static float WEBVIEW_FONT_SIZE_EM_DEFAULT = 0.9f;
	public static float WEBVIEW_FONT_SIZE_EM_MAX = 4.0f;
	public static float WEBVIEW_FONT_SIZE_EM_STEP = 0.05f;
	
	/**
	 * Shared instance created lazily by instance() and cleared by reset(); the cached per-instance
	 * fields live only as long as it does.
	 */
	private static ILPSettingsHelper sharedInstance = null;
	private static ILogger logger = ILPLogManager.getLogger(ILPSettingsHelper.class);
	
	/**
	 * Creates the instance on first call and builds the four TOC fonts from the platform-specific
	 * names and sizes; the font getters depend on this step, since those fields are assigned
	 * nowhere else.
	 */
	public static ILPSettingsHelper instance() {
        if (sharedInstance == null) {
            sharedInstance = new ILPSettingsHelper();
            
            sharedInstance.boldFont = UIFont.fontWithName_size(sharedInstance.tocBoldFontName(), sharedInstance.tocBoldFontSize());
            sharedInstance.boldItalicsFont = UIFont.fontWithName_size(sharedInstance.tocBoldItalicsFontName(), sharedInstance.tocBoldItalicsFontSize());
            sharedInstance.italicsFont = UIFont.fontWithName_size(sharedInstance.tocItalicsFontName(), sharedInstance.tocItalicsFontSize());
            sharedInstance.normalFont = UIFont.fontWithName_size(sharedInstance.tocFontName(), sharedInstance.tocFontSize());
        }
        return sharedInstance;
    }
	
	/**
	 * Drops the shared instance so the next instance() call builds a fresh one. That rebuilds the
	 * fonts and reloads every cached value (font size, luminosity, marker, browser, Moodle user)
	 * from the stores, and discards the in-memory dashboard list and continuous-marking flag.
	 */
	public static void reset() {
        sharedInstance = null;
    }
	
	/**
	 * 0 in the field means the value is not loaded yet: the stored value (default 0.9) is read
	 * once and cached, and anything below 0.3 is replaced by 0.9, e.g. a stored 0.2 yields 0.9.
	 */
	public float webFontSizeEm() {
        if (webFontSizeEm == 0) {
            webFontSizeEm = UserDefaults.profileDefaults().floatForKey("web.fontSize.em", WEBVIEW_FONT_SIZE_EM_DEFAULT);
            
            if (webFontSizeEm < WEBVIEW_FONT_SIZE_EM_MIN) { // don't allow to drop smaller than that 
                webFontSizeEm = WEBVIEW_FONT_SIZE_EM_DEFAULT;
            }
        }
        return webFontSizeEm;
    }
    
    /**
     * Updates the cache and the store together so webFontSizeEm() keeps returning the new value;
     * no range check happens here, since setAndApplyNewFontSize does that before calling.
     */
    public void setWebFontSizeEm(float webFontSizeEm) {
        this.webFontSizeEm = webFontSizeEm;
        UserDefaults.profileDefaults().setFloat_forKey(webFontSizeEm, "web.fontSize.em"); 
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Per-course zoom range is 0.2 to 5 times the platform-adjusted default, e.g. zoomScale 1.0 on
     * desktop gives default 1.3, min 0.26 and max 6.5.
     */
    public float minZoomLevelForCourse(ILPCourseDef course) { 
        float minZoomLevel = defaultZoomLevel(course) * 0.2f;
        return minZoomLevel;
    }
    
    public float maxZoomLevelForCourse(ILPCourseDef course) {
        float maxZoomLevel = defaultZoomLevel(course) * 5.0f; 
        return maxZoomLevel;
    }
    
    /**
     * Same 5x and 0.2x factors as the course variants, applied to a default the caller supplies.
     */
    public float maxZoomLevelForDefault(float defaultZoomLevel) {
        return defaultZoomLevel * 5.0f;
    }
    
    public float minZoomLevelForDefault(float defaultZoomLevel) {
        return defaultZoomLevel * 0.2f;
    }
    
    /**
     * Splits the range into 160 equal steps, e.g. min 0.26 and max 6.5 give a step of 0.039.
     */
    public float zoomStepForMinLevel_maxLevel(float minZoomLevel, float maxZoomLevel) {
        return (maxZoomLevel - minZoomLevel)/160.0f;
    }
    
    /**
     * Starts from the course property zoomScale (1.0 when absent) and scales it by 0.9 on Android
     * and by 1.3 elsewhere, e.g. zoomScale 1.2 gives 1.08 on Android and 1.56 on desktop.
     */
    public float defaultZoomLevel(ILPCourseDef course) {
        float defaultZoomLevel = course.propertyFloatWithName_defaultValue("zoomScale", 1.0f);
        if (SystemHelper.isAndroidSystem()) {
            defaultZoomLevel = (float) (defaultZoomLevel * 0.9);
        } else {
            defaultZoomLevel = (float) (defaultZoomLevel * 1.3);
        }
        return defaultZoomLevel;
    }
    
    /**
     * A stored 0 doubles as "not set", so the zoom falls back to the course default;
     * isUserZoomLevelSet uses the same key and the same test.
     */
    public float zoomLevel(ILPCourseDef course) {
        String key = String.format("web.zoomLevel.course.%s.reference.%s", course.getCourseId(), course.getReference());
        float zoomLevel = UserDefaults.profileDefaults().floatForKey(key, 0);
        if (zoomLevel == 0) {
            zoomLevel = defaultZoomLevel(course);
        }
        return zoomLevel;
    }
    
    /**
     * Rescales the zoom by the ratio of the new to the last recorded device width, e.g. zoom 1.3
     * saved at width 800 and now shown at 1000 becomes 1.625, then clamps it to the course range.
     * The new width is recorded only when positive and different; the rescaled zoom itself is not
     * stored.
     */
    public float zoomLevel(ILPCourseDef course, int deviceWidth) {
        int lastDeviceWidth = lastDeviceWidthForCourseIdReference(course.getCourseId(), course.getReference());
        float zoomLevel = zoomLevel(course);
        // Either width being 0 or less skips scaling; this is the case on the first call for a
        // course, when no width has been stored yet.
        if ((lastDeviceWidth > 0) && (deviceWidth > 0)) {
            zoomLevel = zoomLevel * ((float)deviceWidth/(float)lastDeviceWidth);
        }
        if ((deviceWidth > 0) && (lastDeviceWidth != deviceWidth)) {
            setLastDeviceWidth_forCourseId_reference(course.getCourseId(), course.getReference(), deviceWidth);
        }
        zoomLevel = fixZoomLevel(zoomLevel, course);
        return zoomLevel;
    }
    
    /**
     * Falls back to the stored or default course zoom, without writing anything, when the browsing
     * size lacks values.
     */
    public float optimalZoomLevel(ILPCourseDef course, ILPBrowsingSize browsingSize) {
        if (!browsingSize.areValuesComplete(true)) {
            logger.warn("Could not get optimal zoom level: missing necessary input. Returning course zoom level");
            return zoomLevel(course);
        } else {
            return optimalZoomLevel(course, browsingSize.getWindowWidth(), browsingSize.getScrollWidth(), browsingSize.getBodyWidth(), browsingSize.getPageWidth());
        }
    }
    
    /**
     * Chooses the zoom from how the content width compares with the window. A narrower window
     * scales the current zoom by window/scroll, equal widths use window/page and a wider window
     * uses scroll/page, each then reduced to 96%. When pageWidth is not positive in the last two
     * cases, the platform default is used instead.
     */
    public float optimalZoomLevel(ILPCourseDef course, int windowWidth, int scrollWidth, int bodyWidth, int pageWidth) {
        float zoomLevel = zoomLevel(course);
        if (SystemHelper.isAndroidSystem()) {
            // On Android the window width is raised by one before the comparisons, so a window
            // exactly one pixel narrower than the scroll width counts as equal.
            windowWidth++;
        }
        // Example: zoom 1.3, window 800 and scroll 1000 give 1.3 * 0.8 * 0.96 = 0.9984.
        if (windowWidth < scrollWidth) {
            zoomLevel = zoomLevel * ((float)windowWidth/(float)scrollWidth);
            zoomLevel *= 0.96f;
        } else if ((windowWidth == scrollWidth) && pageWidth > 0) {
            // Example: window and scroll 800 with page 700 give 800 / 700 * 0.96 ≈ 1.097, whatever
            // the current zoom.
            zoomLevel = (float)windowWidth/(float)pageWidth;
            zoomLevel *= 0.96f;
        } else if ((windowWidth > scrollWidth) && pageWidth > 0) {
            zoomLevel = (float)scrollWidth/(float)pageWidth;
            zoomLevel *= 0.96f;
        } else {
            zoomLevel = defaultZoomLevel(course);
        }
        // The unclamped result is stored; only the returned value is clamped to the course range.
        setZoomLevel(zoomLevel, course);
        zoomLevel = fixZoomLevel(zoomLevel, course);
        return zoomLevel;
    }
    
    public boolean isUserZoomLevelSet(ILPCourseDef course) {
        String key = String.format("web.zoomLevel.course.%s.reference.%s", course.getCourseId(), course.getReference());
        float zoomLevel = UserDefaults.profileDefaults().floatForKey(key, 0);
        return zoomLevel > 0;
    }
    
    /**
     * Keyed by course id and reference, the same key that zoomLevel and isUserZoomLevelSet read.
     */
    public void setZoomLevel(float zoomLevel, ILPCourseDef course) {
        String key = String.format("web.zoomLevel.course.%s.reference.%s", course.getCourseId(), course.getReference());
        UserDefaults.profileDefaults().setFloat_forKey(zoomLevel, key);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * 0 when no width has been recorded for this id and reference.
     */
    public int lastDeviceWidthForCourseIdReference(String courseId, String reference) {
        String key = String.format("deviceWidth.course.%s.reference.%s", courseId, reference);
        int deviceWidth = UserDefaults.profileDefaults().integerForKey(key, 0);
        return deviceWidth;
    }
    
    public void setLastDeviceWidth_forCourseId_reference(String courseId, String reference, int deviceWidth) {
        String key = String.format("deviceWidth.course.%s.reference.%s", courseId, reference);
        UserDefaults.profileDefaults().setInteger(key, deviceWidth);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Multiplies the user em size by the course webFontScale (default 1.0), e.g. 0.9 * 1.2 = 1.08.
     * The issue whose id equals the course glossaryIssueId keeps the plain user size of 0.9.
     */
    public float adjustedFontSize(ILPIssueDef issue) {
        float adjustedFontSize;
        ILPCourseDef course = issue.getCourse();
        float fontSize = course.propertyFloatWithName_defaultValue("webFontScale", 1.0f);
        float userFontSize = webFontSizeEm();
        if (!issue.getIssueId().equals(issue.getCourse().propertyStringWithName_defaultValue("glossaryIssueId", ""))) { // do not adjust font-size for glossary
            adjustedFontSize = userFontSize * fontSize;
        } else {
            adjustedFontSize = userFontSize;
        }
        return adjustedFontSize;
    }
    
    /**
     * Sets the adjusted size on the view, then asks it to refresh annotation element sizes,
     * passing the course fixed-layout flag.
     */
    private void applyFontSize(ILPIssueDef issue, UIWebViewSearchWeb webView) {
        webView.setFontSizeEm(adjustedFontSize(issue));
        webView.refreshAllAnnotationElementSizes(issue.getCourse().isFixedLayout());
    }
    
    /**
     * Values outside 0.3..4.0 are ignored silently: nothing is stored and the view is left as it
     * was.
     */
    public void setAndApplyNewFontSize(float fontSize_em, ILPIssueDef issue,  UIWebViewSearchWeb webView) {
        if ((fontSize_em >= WEBVIEW_FONT_SIZE_EM_MIN) && fontSize_em <= WEBVIEW_FONT_SIZE_EM_MAX) { // don't allow to drop smaller than that 
            setWebFontSizeEm(fontSize_em);
            applyFontSize(issue, webView);
        }
    }
    
    /**
     * Clamps to the per-course range, e.g. with min 0.26 and max 6.5, 0.1 becomes 0.26 and 8
     * becomes 6.5.
     */
    private float fixZoomLevel(float zoomLevel, ILPCourseDef course) {
        float minZoomLevel = minZoomLevelForCourse(course);
        float maxZoomLevel = maxZoomLevelForCourse(course);
        if (zoomLevel < minZoomLevel) {
            zoomLevel = minZoomLevel;
        }
        if (zoomLevel > maxZoomLevel) {
            zoomLevel = maxZoomLevel;
        }
        return zoomLevel;
    }
    
    /**
     * Out-of-range requests are dropped rather than clamped: only a level within the course range
     * is stored, set on the view and followed by an annotation size refresh.
     */
    public void setAndApplyNewZoomLevel(float zoomLevel, ILPIssueDef issue, UIWebViewSearchWeb webView) {
        float minZoomLevel = minZoomLevelForCourse(issue.getCourse());
        float maxZoomLevel = maxZoomLevelForCourse(issue.getCourse());
        if ((zoomLevel >= minZoomLevel) && zoomLevel <= maxZoomLevel) { // don't allow to drop smaller than that 
            setZoomLevel(zoomLevel, issue.getCourse());
            webView.setZoom(zoomLevel);
            webView.refreshAllAnnotationElementSizes(issue.getCourse().isFixedLayout());
        }
    }
    
    /**
     * Android is checked before the Windows flag, so the sans-serif family wins there, Windows
     * uses Tahoma and every other system Lucida Grande; the style variants below append -Bold,
     * -Italics or -BoldItalics to the same base names.
     */
    private String tocFontName() {
        if (SystemHelper.isAndroidSystem()) {
            return "sans-serif";
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return "Tahoma";
        } 
        return "Lucida Grande";
    }
    
    private String tocBoldFontName() {
        if (SystemHelper.isAndroidSystem()) {
            return "sans-serif-Bold";
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return "Tahoma-Bold";
        } 
        return "Lucida Grande-Bold";
    }
    
    private String tocItalicsFontName() {
        if (SystemHelper.isAndroidSystem()) {
            return "sans-serif-Italics";
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return "Tahoma-Italics";
        } 
        return "Lucida Grande-Italics";
    }
    
    private String tocBoldItalicsFontName() {
        if (SystemHelper.isAndroidSystem()) {
            return "sans-serif-BoldItalics";
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return "Tahoma-BoldItalics";
        } 
        return "Lucida Grande-BoldItalics";
    }
    
    /**
     * All four size methods return the same values, 16 on Android, 11 on Windows and 12 elsewhere,
     * and are passed to UIFont.fontWithName_size only when instance() builds the fonts.
     */
    private float tocFontSize() {
        if (SystemHelper.isAndroidSystem()) {
            return 16;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return 11;
        } 
        return 12;
    }
    
    private float tocBoldFontSize() {
        if (SystemHelper.isAndroidSystem()) {
            return 16;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return 11;
        } 
        return 12;
    }
    
    private float tocItalicsFontSize() {
        if (SystemHelper.isAndroidSystem()) {
            return 16;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return 11;
        } 
        return 12;
    }
    
    private float tocBoldItalicsFontSize() {
        if (SystemHelper.isAndroidSystem()) {
            return 16;
        } 
        if (SystemUtils.IS_OS_WINDOWS) {
            return 11;
        } 
        return 12;
    }
    
    /**
     * Maps the topic level to one of four issue property names: null and 1 give level 1, 2 and 3
     * get their own name, and any other value, including 0 or negatives, gives the level-4 name.
     */
    public String tocPropertyNameForTopic(ILPTopic topic) {
        if (topic.getLevel() == null) {
            return "tocFormatLevel1";
        }
        switch(topic.getLevel()) {
            case 1:
                return "tocFormatLevel1";
            case 2:
                return "tocFormatLevel2";
            case 3:
                return "tocFormatLevel3";
            default:
                return "tocFormatLevel4";
        }
    }
    
    /**
     * Same level mapping as for topics, using the exercise property names.
     */
    public String tocPropertyNameForExercise(ILPExercise exercise) {
        if (exercise.getLevel() == null) {
            return "tocExerciseFormatLevel1";
        }
        switch(exercise.getLevel()) {
            case 1:
                return "tocExerciseFormatLevel1";
            case 2:
                return "tocExerciseFormatLevel2";
            case 3:
                return "tocExerciseFormatLevel3";
            default:
                return "tocExerciseFormatLevel4";
        }
    }
    
    /**
     * Applies a CSS-like text-transform from the issue property. For example, "text-transform:
     * uppercase;" becomes "text-transform= uppercase;" once every colon is replaced. The value
     * between the marker and the semicolon is then trimmed, and the text is upper-cased.
     */
    public String transformedTextFromProperty_issue_text(String propertyName, ILPIssueDef issue, String text) {
        String textFromProperty = text;
        String propertyValues = issue.propertyStringWithName_defaultValue(propertyName, null);
        // No property for this name leaves the text untouched.
        if (propertyValues == null) {
            return textFromProperty;
        }
        propertyValues = propertyValues.replace(":", "=");
        
        String textTransformProperty = StringHelper.extractStringFrom_after_until(propertyValues, "text-transform=", ";");
        textTransformProperty = StringHelper.trim(textTransformProperty);
        
        // capitalize lower-cases first so only word starts end up upper-case, e.g. "hELLO wORLD"
        // gives "Hello World"; none and any unknown value return the text unchanged.
        if (textTransformProperty.equals("lowercase")){
            textFromProperty = text.toLowerCase();
        } else if (textTransformProperty.equals("uppercase")){
            textFromProperty = text.toUpperCase();
        } else if (textTransformProperty.equals("capitalize")){
            textFromProperty = WordUtils.capitalize(text.toLowerCase());
        } else if (textTransformProperty.equals("none")){
            
        }

        return textFromProperty;
    }
    
    /**
     * Parses font-weight, font-style and font-size from the issue property and picks one of the
     * cached TOC fonts or a resized copy. Only the colon-plus-space sequence is rewritten to "=",
     * so values must be written as "name: value;" to be found.
     */
    private UIFont fontFromProperty_issue_defaultFont(String propertyName, ILPIssueDef issue, UIFont defaultFont) {
        String propertyValues = issue.propertyStringWithName_defaultValue(propertyName, null);
        if (propertyValues == null) {
            return defaultFont;
        }
        propertyValues = propertyValues.replace(": ", "=");
        
        UIFont font = null;
        try {
            String fontWeightProperty = StringHelper.extractStringFrom_after_until(propertyValues, "font-weight=", ";");
            fontWeightProperty = fontWeightProperty.trim();
            
            String fontStyleProperty = StringHelper.extractStringFrom_after_until(propertyValues, "font-style=", ";");
            fontStyleProperty = fontStyleProperty.trim();
            
            String fontSizeProperty = StringHelper.extractStringFrom_after_until(propertyValues, "font-size=", ";");
            fontSizeProperty = fontSizeProperty.trim();
            
            // 0 stands for "no size given"; with the <= 1 tests below it selects the cached font
            // at its own size.
            float propertySize = 0;
            // Float.parseFloat accepts only a bare number, so a value such as "12px" throws and
            // the catch below returns the default font.
            if (StringUtils.isNotBlank(fontSizeProperty)) {
                propertySize = Float.parseFloat(fontSizeProperty);
            }
            // Style oblique or italics chooses the italics family, with bold weight picking the
            // bold-italics font. A size equal to the cached font's point size, or of 1 or less,
            // reuses the cached font; any other size builds a new font of the same name, e.g. size
            // 14 gives a 14-point italics font.
            if (fontStyleProperty.equals("oblique") || fontStyleProperty.equals("italics")) {
                if (fontWeightProperty.equals("bold")) {
                    if ((propertySize == getBoldItalicsFont().getPointSize()) || (propertySize <= 1)) {
                        font = getBoldItalicsFont();
                    } else {
                        font = UIFont.fontWithName_size(getBoldItalicsFont().getFontName(), propertySize);
                    }
                } else {
                    if ((propertySize == getItalicsFont().getPointSize()) || (propertySize <= 1)) {
                        font = getItalicsFont();
                    } else {
                        font = UIFont.fontWithName_size(getItalicsFont().getFontName(), propertySize);
                    }
                }
            } else { // normal
                if (fontWeightProperty.equals("bold")) {
                    if ((propertySize == getBoldFont().getPointSize()) || (propertySize <= 1)) {
                        font = getBoldFont();
                    } else {
                        font = UIFont.fontWithName_size(getBoldFont().getFontName(), propertySize);
                    }
                } else {
                    // Only an explicit normal weight picks the normal font; an absent or other
                    // weight keeps the caller's default font, still resized when a size is given.
                    if (fontWeightProperty.equals("normal")) {
                    if ((propertySize == getNormalFont().getPointSize()) || (propertySize <= 1)) {
                            font = getNormalFont();
                        } else {
                            font = UIFont.fontWithName_size(getNormalFont().getFontName(), propertySize);
                        }
                    } else {
                        if ((propertySize == defaultFont.getPointSize()) || (propertySize <= 1)) {
                            font = defaultFont;
                        } else {
                            font = UIFont.fontWithName_size(defaultFont.getFontName(), propertySize);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception thrown while parsing is logged together with the raw property text,
            // and the default font is returned.
            Helper.logActionText_withException(String.format(Locale.ENGLISH, "Could not detect font from propertyValues: %s for property: %s", propertyValues, propertyName), ex);
            return defaultFont;
        }
        return font;
    }
    
    /**
     * Topics pass the bold font as default, which tocFontForPropertyName_issue_level keeps only
     * for levels 0 and 1.
     */
    public UIFont tocFontForTopic(ILPTopic topic) { 
        String propertyName = tocPropertyNameForTopic(topic);
       
        ILPCourseDef course = topic.getIssue().getCourse();
        
        Integer level = topic.getLevel();
        UIFont font = tocFontForPropertyName_issue_level(propertyName, topic.getIssue(), level, getBoldFont());
        return font;
    }
    
    /**
     * Exercises pass the normal font as default, which only levels 0 and 1 use.
     */
    public UIFont tocFontForExercise(ILPExercise exercise) {
        String propertyName = tocPropertyNameForExercise(exercise);
        
        Integer level = exercise.getLevel();
        UIFont font = tocFontForPropertyName_issue_level(propertyName, exercise.getIssue(), level, getNormalFont());
        return font;
    }
    
    /**
     * Classifications always use the level-0 exercise property, with the bold font as default.
     */
    public UIFont tocFontForClassification(ILPClassification classification, ILPIssueDef issue) {
        String propertyName = "tocExerciseFormatLevel0";
        
        Integer level = 0;
        return tocFontForPropertyName_issue_level(propertyName, issue, level, getBoldFont());
    }
    
    /**
     * Chooses the fallback font by level before parsing the property: null counts as 1, levels 0
     * and 1 keep the given default, 2 and 3 use normal, 4 uses italics and any other level normal.
     * For example, a level-4 topic falls back to the italics font when its property gives nothing
     * usable.
     */
    protected UIFont tocFontForPropertyName_issue_level(String propertyName, ILPIssueDef issue, Integer level, UIFont defaultFont) {
        if (level == null) {
            level = 1;
        }
        if (level == 0) {
            return fontFromProperty_issue_defaultFont(propertyName, issue, defaultFont);
        } else if (level == 1) {
            return fontFromProperty_issue_defaultFont(propertyName, issue, defaultFont);
        } else if (level == 2) {
            return fontFromProperty_issue_defaultFont(propertyName, issue, getNormalFont());
        } else if (level == 3) {
            return fontFromProperty_issue_defaultFont(propertyName, issue, getNormalFont());
        } else if (level == 4) {
            return fontFromProperty_issue_defaultFont(propertyName, issue, getItalicsFont());
        } else {
            return fontFromProperty_issue_defaultFont(propertyName, issue, getNormalFont());
        }
    }
    
    /**
     * Reads the value between "color=" and ";" and parses it as hex; an empty value, a null parse
     * result or an exception all yield the default color.
     */
    public UIColor textColorFromProperty_issue_defaultColor(String propertyName, ILPIssueDef issue, UIColor defaultColor) {
        String propertyValues = issue.propertyStringWithName_defaultValue(propertyName, null);
        if (propertyValues == null) {
            return defaultColor;
        }
        propertyValues = propertyValues.replace(": ", "=");
        
        try {
            String colorProperty = StringHelper.trim(StringHelper.extractStringFrom_after_until(propertyValues, "color=", ";"));
            if (colorProperty.length() > 0) {
                UIColor color = UIColor.colorWithHexString(colorProperty);
                if (color != null) {
                    return color;
                }
            }
        } catch (Exception ex) {
            Helper.logActionText_withException(String.format(Locale.ENGLISH, "Could not detect color from propertyValues: %s for property: %s", propertyValues, propertyName), ex);
        }
        return defaultColor;
    }
    
    /**
     * Starts from the default color and replaces it with a parsed background-color when one is
     * given. If opacity is present, the current color is then rebuilt with that alpha, e.g.
     * "background-color: #FF0000; opacity: 0.5;" gives red at half alpha. On an exception, the
     * color reached so far is returned and the property text is logged.
     */
    public UIColor backgroundColorFromProperty_issue_defaultColor(String propertyName, ILPIssueDef issue, UIColor defaultColor) {
        String propertyValues = issue.propertyStringWithName_defaultValue(propertyName, null);
        if (propertyValues == null) {
            return defaultColor;
        }
        propertyValues = propertyValues.replace(": ", "=");
        
        UIColor color = defaultColor;
        try {
            String backgroundColorProperty = StringHelper.trim(StringHelper.extractStringFrom_after_until(propertyValues, "background-color=", ";"));
            if (backgroundColorProperty.length() > 0) {
                color = UIColor.colorWithHexString(backgroundColorProperty);
            }
            String opacityProperty = StringHelper.trim(StringHelper.extractStringFrom_after_until(propertyValues, "opacity=", ";"));
            if (opacityProperty.length() > 0) {
                float opacity = Float.parseFloat(opacityProperty);
                color = UIColor.colorWithRed_green_blue_alpha(color.red(), color.green(), color.blue(), opacity);
            }
        } catch (Exception ex) {
            Helper.logActionText_withException(String.format(Locale.ENGLISH, "Could not detect color from propertyValues: %s for property: %s", propertyValues, propertyName), ex);
        }
        return color;
    }

    /**
     * Name of the bundled page shown when there is no connection; noConnectionURL resolves it and
     * returns null if the URL is malformed.
     */
    public String noConnectionFilename() {
		return "noConnection.html";
	}
	
	public URL noConnectionURL() {
		try {
			return FileHelper.urlForBundleResource(noConnectionFilename());
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	/**
	 * Delegates to the base settings helper.
	 */
	public String loadTemplateWithName(String fileName) {
		return ILPBaseSettingsHelper.instance().loadTemplateWithName(fileName);
	}
	
	/**
	 * Kept in the global defaults, not the profile, and false when nothing is stored.
	 */
	public boolean isCrashAppeared() {
		return UserDefaults.globalDefaults().booleanForKey(kApplicationConfigCrashAppeared, false);
	}
	
	public void setCrashAppeared(boolean isCrashAppeared) {
		UserDefaults.globalDefaults().setObject(kApplicationConfigCrashAppeared, isCrashAppeared);
		UserDefaults.globalDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Page numbers are shown by default when nothing is stored.
	 */
	public boolean isShowPageNumber() {
        return isShowPageNumber(true);
    }
	
	public boolean isShowPageNumber(boolean defaultValue) {
		return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigShowPageNumber, defaultValue);
	}
	
	
	public void setShowPageNumber(boolean showPageNumber) {
		UserDefaults.profileDefaults().setObject(kApplicationConfigShowPageNumber, showPageNumber);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
    
    /**
     * Writes the value only when no setting exists yet (the lookup with a null default returns
     * null), so an earlier stored choice, even false, is never overwritten.
     */
    public void setShowPageNumberDefault(boolean val) {
    	if (UserDefaults.profileDefaults().booleanForKey(kApplicationConfigShowPageNumber, null) == null) {
    		UserDefaults.profileDefaults().setObject(kApplicationConfigShowPageNumber, val);
    		UserDefaults.profileDefaults().synchronizeUserDefaults();
    	}
    }
	
    
    /**
     * First entry of the configured note color names.
     */
    private String noteColorDefaultHtmlName() {
		return noteColorHtmlNames()[0];
	}
	
	private String[] noteColorHtmlNames() {
		return ApplicationConfig.instance().stringsForKey("ILPBook.note.html.colorNames");
	}
	
	private String noteHtmlImageTemplate() {
		return ApplicationConfig.instance().stringForKey("icons/postit/postit_%s_50x50_%d.png"); 
	}
	
	/**
	 * Builds the post-it icon name from the note color and checked state. A color without an HTML
	 * name is mapped by its AnnotationColor code: 1 gold, 2 dodgerblue, 3 limegreen, 4 plum,
	 * anything else gold. The template then gets that name plus 1 for a checked note or 0
	 * otherwise, and a note without any color is logged and yields null.
	 */
	private String imageNameForNote(ILPNote ilpNote) {
		UIColor color = ilpNote.uiColor();
		if (null == color) {
			logger.warn("No color found for note: " + ilpNote);
			return null;
		}
		String colorName = color.htmlName();
		if (null == colorName || colorName.length() == 0) {
			switch (ILPNote.AnnotationColor.get(color).getCode()) {
			case 1:
				colorName = "gold";
				break;
			case 2:
				colorName = "dodgerblue";
				break;
			case 3:
				colorName = "limegreen";
				break;
			case 4:
				colorName = "plum";
				break;
			default:
				colorName = "gold";
			}
		}
		if (null == colorName || colorName.length() == 0) colorName = noteColorDefaultHtmlName();
		//icons/postit/postit_dodgerblue_50x50_0.png
		return String.format(Locale.ENGLISH, noteHtmlImageTemplate(), colorName, ilpNote.isChecked()?1:0);
	}
	
	/**
	 * Joins the bundle localhost prefix, the configured note image directory and the icon name,
	 * separated by a slash.
	 */
	public String imagePathForNote(ILPNote ilpNote) {
		String imageName = imageNameForNote(ilpNote);
		String absoluteImagePath = ILPBaseTypes.bundleLocalhostUrlString() + ApplicationConfig.instance().getString("ILPView.note.html.image.path", "ILPView.note.html.image.path") + "/" + imageName;
		return absoluteImagePath;
	}
	
	
	/**
	 * Side notes get an icon for each content-type short name and color index, e.g. short name
	 * "text" and color 2 give icons/annotation/toc_sidenote_text_2.png; highlights, annotated
	 * images and editable fields each have one fixed icon.
	 */
	public UIImage tocImageForNote(ILPTransientAggregatedNote aggregatedNote) {
		String imagePath = "";
		ILPNote.NoteType type = aggregatedNote.getType();
		ILPNote.ContentType contentType = aggregatedNote.getContentType();
		if (type == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
			String template = "icons/annotation/toc_sidenote_%s_%d.png";
			imagePath = String.format(template, contentType.getShortName(), aggregatedNote.getColorIndex());
		} else if (type == ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT) {
			imagePath = "icons/annotation/toc_marker.png";
		} else if (type == ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE) { 
			imagePath = "icons/annotation/toc_image_annotation.png";
		} else if (type == ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD) { 
			imagePath = "icons/annotation/toc_editable_field.png";
		}
		return ApplicationConfig.instance().getUIImageForPath(imagePath);
	}
	
 
	/**
	 * Both cached lazily: a luminosity of 0 and a null tint mean the value is not loaded yet.
	 */
	private float luminosity;
	private UIColor luminosityTint;
	
	/**
	 * Loads once with default 1.0, and a stored 0 is also turned into 1.0, so this getter never
	 * returns 0.
	 */
	public float luminosity() {
		if (luminosity == 0.0f) {
			luminosity = UserDefaults.profileDefaults().floatForKey("device.screen.luminosity", 1.0f);
			if (luminosity == 0.0f) {
				luminosity = 1.0f;
			}
		}
		return luminosity;
	}
	/**
	 * Caches and stores the value as given, without a range check.
	 */
	public void setLuminosity(float luminosity) {
		this.luminosity = luminosity;
		
		UserDefaults.profileDefaults().setFloat_forKey(luminosity, "device.screen.luminosity");
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	/**
	 * Parses the stored color string, or uses black when none is stored, and caches the result.
	 */
	public UIColor luminosityTint() {
		if (luminosityTint == null) {
			String colorString = UserDefaults.profileDefaults().stringForKey("device.screen.luminosity.tint", null);
			luminosityTint = colorString != null ? UIColor.colorWithString(colorString) : UIColor.blackColor();
		}
		return luminosityTint;  
	}
	/**
	 * Writes only when a different object is passed; the comparison is by reference, so an equal
	 * color in a new instance is still stored.
	 */
	public void setLuminosityTint(UIColor luminosityTint) {
		if (this.luminosityTint != luminosityTint) {
			this.luminosityTint = luminosityTint;
			UserDefaults.profileDefaults().setObject_forKey(luminosityTint.stringFromColor(), "device.screen.luminosity.tint");
			UserDefaults.profileDefaults().synchronizeUserDefaults();
		}
	}
	

	/**
	 * Marker state cached from the profile: a null color, 0 luminosity and 0 index mean not
	 * loaded, while the continuous-marking flag is kept only in memory.
	 */
	private UIColor markerColor;
	private float markerLuminosity;
	private int markerColorIndex;
	
	private boolean markerContinuousMarking;
	
	
	/**
	 * Without a stored color, the configured first annotation color is used with its alpha set to
	 * markerLuminosity(), e.g. 0.5 when no luminosity is stored, giving a half-transparent marker.
	 */
	public UIColor markerColor() {
		if (markerColor == null) {
			String colorString = UserDefaults.profileDefaults().stringForKey("web.color.marker.current", null);
			markerColor = colorString != null ? UIColor.colorWithString(colorString) : UIColor.colorWithHexString(ApplicationConfig.instance().getString("ILPBook.annotation.color.1.hex")).colorWithAlphaComponent(markerLuminosity()); 
		}
		return markerColor; 
	}
	public String markerColorHex() {
		return markerColor().htmlHexString();
		
	}
	public String markerColorRGBA() {
		return markerColor().asRGBAString();
	}
	/**
	 * Indexes the configured name array with the markerColorIndex field as it stands, which stays
	 * 0 until markerColorIndex() or setMarkerColorIndex assigns it; the index must lie within that
	 * array.
	 */
	public String markerColorHtmlName() {
		String[] colorNames = ApplicationConfig.instance().getStringArray("ILPBook.marker.html.colorNames");
		return colorNames[markerColorIndex];
	}
	/**
	 * Ignores null and any color equal to the cached one, so an unchanged selection causes no
	 * write.
	 */
	public void setMarkerColor(UIColor markerColor) {
		if (markerColor != null && !markerColor.equals(this.markerColor)) {
			this.markerColor = markerColor;
			
			UserDefaults.profileDefaults().setObject_forKey(markerColor.stringFromColor(), "web.color.marker.current");
			UserDefaults.profileDefaults().synchronizeUserDefaults();
		}
	}
	/**
	 * Index 0 is both the default and the not-loaded marker, so a stored 0 is reread on every
	 * call, with the same result.
	 */
	public int markerColorIndex() {
		if (markerColorIndex == 0) {
			markerColorIndex = UserDefaults.profileDefaults().integerForKey("web.index.marker.current", 0);
		}
		return markerColorIndex;
	}
	public void setMarkerColorIndex(int markerColorIndex) {
		this.markerColorIndex = markerColorIndex;
		
		UserDefaults.profileDefaults().setInteger("web.index.marker.current", markerColorIndex);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	/**
	 * Loads with default 0.5, and a stored 0 becomes 0.1, so this getter never returns 0.
	 */
	public float markerLuminosity() {
		if (markerLuminosity == 0.0f) {
			markerLuminosity = UserDefaults.profileDefaults().floatForKey("web.luminosity.marker.current", 0.5f);
			if (markerLuminosity == 0.0f) {
				markerLuminosity = 0.1f;
			}
		}
		return markerLuminosity;
	}
	/**
	 * Any value above 1 or below 0 is logged and replaced by 1.0, e.g. 1.4 and -0.2 both become
	 * 1.0; values inside the range are stored unchanged.
	 */
	public void setMarkerLuminosity(float markerLuminosity) {
		if (markerLuminosity > 1f || markerLuminosity < 0f) {
			logger.warn("Luminosity not in range 0.0..1.0, truncating: " + markerLuminosity);
			markerLuminosity = 1.0f;
		}
		this.markerLuminosity = markerLuminosity;
		
		UserDefaults.profileDefaults().setFloat_forKey(markerLuminosity, "web.luminosity.marker.current");
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Continuous marking is kept only in memory and starts false on each new instance.
	 */
	public boolean isContinuousMarking() {
		return markerContinuousMarking;
	}
	public void toggleContinuousMarking() {
		setContinuousMarking(!isContinuousMarking());
	}
	public void setContinuousMarking(boolean markerContinuousMarking) {
		this.markerContinuousMarking = markerContinuousMarking;
	}
	
	public String emailAddressForExercises() {
		return UserDefaults.profileDefaults().stringForKey(kApplicationConfigEmailExercises);
	}
	public void setEmailAddressForExercises(String value) {
		UserDefaults.profileDefaults().setObject(kApplicationConfigEmailExercises, value);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Opening the mail client is the default when nothing is stored.
	 */
	public boolean emailUsingClient() {
		return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigOpenEMailClient, true);
	}
	public void setEmailUsingClient(boolean value) {
		UserDefaults.profileDefaults().setObject(kApplicationConfigOpenEMailClient, value);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Both checks compare the stored mode. With nothing stored, getMarkTopic returns the
	 * navigate-next-topic value, so navigation marking is on by default, and
	 * EBOOK_PROCESSED_MANUALLY_ONLY makes both checks false.
	 */
	public boolean isMarkTopicNavigationAsProcessed() {
		return EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC.equals(getMarkTopic());
	}
	public boolean isMarkTopicOpenAsProcessed() {
		return EBOOK_PROCESSED_OPEN_TOPIC.equals(getMarkTopic());
	}
	public void setMarkTopic(String nextTopic) {
		UserDefaults.profileDefaults().setObject_forKey(nextTopic, kApplicationConfigEBookTopicProcessed);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	public String getMarkTopic() {
		return UserDefaults.profileDefaults().stringForKey(kApplicationConfigEBookTopicProcessed, EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC);
	}
	
	public boolean catalogShowAllEditions() {
		return UserDefaults.profileDefaults().booleanForKey("catalog.showAllEditions");
	}
	public void setCatalogShowAllEditions(boolean value) {
		UserDefaults.profileDefaults().setBoolean_forKey(value, "catalog.showAllEditions");
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	public boolean catalogRestrictToOwnCourses() {
		return UserDefaults.profileDefaults().booleanForKey("catalog.restrictToOwnCourses");
	}
	public void setCatalogRestrictToOwnCourses(boolean value) {
		UserDefaults.profileDefaults().setBoolean_forKey(value, "catalog.restrictToOwnCourses");
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	public void setExerciseDrawEditor(String editor) {
		UserDefaults.profileDefaults().setObject(kApplicationConfigExerciseDrawEditor, editor);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}

	/**
	 * Sketchpad is the default editor; the isExerciseDrawEditor* checks compare against this
	 * value.
	 */
	public String getExerciseDrawEditor() {
		return UserDefaults.profileDefaults().stringForKey(kApplicationConfigExerciseDrawEditor, EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD);
	}

	/**
	 * Cached browser type; empty or null means it is resolved again on the next getBrowserType
	 * call.
	 */
	private String browserType;
	
	/**
	 * Resolution order is the installation config browserType, then the global defaults value,
	 * then the platform default; the fallback expression is evaluated before the installation
	 * lookup each time. On a system other than macOS or Windows with neither store set, the empty
	 * result leaves the cache unset.
	 */
	public String getBrowserType() {
	    if (StringUtils.isEmpty(browserType)) {
	        browserType = InstallationConfig.instance().getString("browserType", UserDefaults.globalDefaults().stringForKey("ILPView.browserType", getDefaultBrowser()));
	    }
	    return browserType;
	}
	
	/**
	 * Sets the cache as well as the global defaults, so the new type applies at once even when the
	 * installation config holds a different value; after reset() the installation value takes
	 * precedence again.
	 */
	public void setBrowserType(String browserType) {
	    this.browserType = browserType;

	    UserDefaults.globalDefaults().setObject("ILPView.browserType", browserType);
	    UserDefaults.globalDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Outside macOS this always chooses "ie", which isInternetExplorer() recognises only on
	 * Windows.
	 */
	public void setStandardBrowser() {
	    if (SystemUtils.IS_OS_MAC) {
	        setBrowserType("safari");
	    } else {
	        setBrowserType("ie");
	    }
	}
	
	public void setChromiumBrowser() {
        setBrowserType("chromium");
    }
	
	/**
	 * macOS gives safari, Windows chromium, and any other system an empty string with a warning.
	 */
	public String getDefaultBrowser() {
	    if (SystemUtils.IS_OS_MAC) {
            return DEFAULT_BROWSER_MAC;
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            return DEFAULT_BROWSER_WINDOWS;
        }
        logger.warn("No default browser known for android");
        return "";
	}
	
	/**
	 * Reports the engine in effect rather than the configured string. On Windows, ie, mozilla
	 * (reported as XulRunner) and chromium are checked in that order, and on macOS chromium then
	 * safari. Anything unmatched, or any other OS, falls back to the platform default.
	 */
	public String getCurrentBrowser() {
	    String browser = null;
	    if (SystemUtils.IS_OS_WINDOWS) {
            if (isInternetExplorer()) {
                browser = "ie";
            } else if (isXulRunner()) {
                browser = "XulRunner";
            } else if (isChromium()) {
                browser = "chromium";
            }
        } else if (SystemUtils.IS_OS_MAC) {
            if (isChromium()) {
                browser = "chromium";
            } else if (isSafari()) {
                browser = "safari";
            }
        }
	    if (browser == null) {
	        browser = getDefaultBrowser();
	    }
	    return browser;
	}
	
	/**
	 * These checks compare the configured type case-insensitively; all of them except isChromium
	 * also require the matching operating system.
	 */
	public boolean isInternetExplorer() {
	    return SystemUtils.IS_OS_WINDOWS && getBrowserType().equalsIgnoreCase("ie");
	}
	
	public boolean isXulRunner() {
	    return SystemUtils.IS_OS_WINDOWS && getBrowserType().equalsIgnoreCase("mozilla");
	}
    
	public boolean isChromium() {
	    return getBrowserType().equalsIgnoreCase("chromium");
	}
	
	public boolean isSafari() {
        return SystemUtils.IS_OS_MAC && getBrowserType().equalsIgnoreCase("safari");
    }
	
	/**
	 * Debug activation needs both the Chromium engine and access to the development asset stage
	 * for the current user.
	 */
	public boolean isChromiumDebugActivationAllowed() {
	    return isChromium() && IAUserManager.hasCurrentUserAccessToAssetStageDev();
	}
	
	/**
	 * A true chromium.debug.console system property (Boolean.valueOf, case-insensitive) enables
	 * debugging regardless of the profile; otherwise the profile flag under chromium.debug
	 * decides, defaulting to false.
	 */
	public boolean isChromiumDebugEnabled() {
	    String systemProperty = System.getProperty(kApplicationConfigChromiumDebugConsoleEnabled);
	    if (StringHelper.isNotBlank(systemProperty) && Boolean.valueOf(systemProperty)) {
	        return true;
	    }
	    return UserDefaults.profileDefaults().booleanForKey(ILPSettingsHelper.kApplicationConfigChromiumDebugEnabled, Boolean.FALSE);
	}
	
	public void setChromiumDebugEnabled(boolean value) {
	    UserDefaults.profileDefaults().setObject(kApplicationConfigChromiumDebugEnabled, value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Stored in the global defaults as the string "true" or "false".
	 */
	public void setDisableBrowserCache(boolean value) {
	    UserDefaults.globalDefaults().setObject("disable.browser.cache", String.valueOf(value));
	    UserDefaults.globalDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Internet Explorer always reports the cache as disabled, whatever was stored.
	 */
	public boolean isDisableBrowserCache() {
	    if (isInternetExplorer()) { 
	        return true;
	    }
	    return UserDefaults.globalDefaults().booleanForKey("disable.browser.cache", Boolean.FALSE);
	}
	
	/**
	 * Applies only when Chromium is the configured engine; null content never needs it, and
	 * otherwise the length is compared with the threshold of 699050 characters.
	 */
	public boolean needsWorkaroundForChromium(String content) {
	    if (!isChromium()) {
	        return false;
	    }
	    // only very large contents need the workaround
	    return content != null && content.length() >= 699050;
	}
	
    /****************************************************************************/
    // Exercise Draw editor
    /****************************************************************************/
	
    public boolean isExerciseDrawEditorSketchpad() {
        // Each check compares the stored editor string exactly, so with nothing stored only the
        // sketchpad check is true.
        return EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD.equals(getExerciseDrawEditor());
    }

    public boolean isExerciseDrawEditorSVG() {
        return EBOOK_EXERCISE_DRAW_EDITOR_SVG.equals(getExerciseDrawEditor());
    }

    @Deprecated
    public boolean isExerciseDrawEditorSVGStylus() {
        return EBOOK_EXERCISE_DRAW_EDITOR_SVG_STYLUS.equals(getExerciseDrawEditor());
    }

    public boolean isExerciseDrawEditorExternalApp() {
        return EBOOK_EXERCISE_DRAW_EDITOR_EXTERNAL_APP.equals(getExerciseDrawEditor());
    }
    
    public boolean isExerciseDrawEditorExternalFile() {
        return EBOOK_EXERCISE_DRAW_EDITOR_EXTERNAL_FILE.equals(getExerciseDrawEditor());
    }
    
    public void setDirectImageAnnotation(boolean value) {
	    UserDefaults.profileDefaults().setObject(kApplicationConfigDirectImageAnnotation, value);
	    UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	/**
	 * Direct image annotation is off by default.
	 */
	public boolean isDirectImageAnnotation() {
	    return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigDirectImageAnnotation, false);
	}
	
	public void setCheckForUpdates(String value) {
        UserDefaults.globalDefaults().setObject(kApplicationConfigCheckForUpdates, value);
        UserDefaults.globalDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Update checks are read from the global defaults and are on by default.
     */
    public boolean isCheckForUpdates() {
        return UserDefaults.globalDefaults().booleanForKey(kApplicationConfigCheckForUpdates, true);
    }
	
    public void setOpenResourcesExternally(boolean value) {
    	UserDefaults.profileDefaults().setObject(kApplicationConfigOpenResourcesExternally, value);
    	UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * The profile value wins; without one, the application config value under the same key is
     * used, and false when that is absent too.
     */
    public boolean isOpenResourcesExternally() {
    	return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigOpenResourcesExternally, ApplicationConfig.instance().getBoolean(kApplicationConfigOpenResourcesExternally, false));
    }

    public void setCopyMediaToCloud(boolean value) {
        UserDefaults.profileDefaults().setObject(kApplicationConfigCopyMediaToCloud, value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
  }

  /**
   * Copying media to the cloud is on by default.
   */
  public boolean isCopyMediaToCloud() {
        return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigCopyMediaToCloud, true);
  }

  public void setEbookNavigateSwipe(boolean value) {
        UserDefaults.profileDefaults().setObject(kApplicationConfigEbookNavigateSwipe, value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Swipe navigation defaults to the application config value ILPView.swipe.default, itself
     * defaulting to true; highlight swipe below defaults to false.
     */
    public boolean isEbookNavigateSwipe() {
        boolean swipeDefault = ApplicationConfig.instance().getBoolean("ILPView.swipe.default", true);
        return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigEbookNavigateSwipe, swipeDefault);
    }
	
    public void setEbookHighlightSwipe(boolean value) {
        UserDefaults.profileDefaults().setObject(kApplicationConfigEbookHighlightSwipe, value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    public boolean isEbookHighlightSwipe() {
        return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigEbookHighlightSwipe, false);
    }
	
    public void setDownloadMedia(boolean value) {
        UserDefaults.profileDefaults().setObject(kApplicationConfigEbookDownloadMedia, value);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Same lookup as isOpenResourcesExternally: the profile first, then the application config
     * under the same key, then false.
     */
    public boolean isDownloadMedia() {
   		return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigEbookDownloadMedia, ApplicationConfig.instance().getBoolean(kApplicationConfigEbookDownloadMedia, false));
    }

    /**
     * Assigned only in instance(); the getters below return these cached fonts, which the property
     * parsers reuse when no different size is requested.
     */
    private UIFont normalFont;
	private UIFont italicsFont;
	private UIFont boldItalicsFont;
	private UIFont boldFont;
	private float webFontSizeEm;
     
	public UIFont getBoldFont() {
		return boldFont;
	}
	public UIFont getItalicsFont() {
		return italicsFont;
	}
	public UIFont getBoldItalicsFont() {
		return boldItalicsFont;
	}
	public UIFont getNormalFont() {
		return normalFont;
	}
	
	
	/**
	 * Username cached from the profile; the password field is set only by
	 * storeMoodleUsername_password_forApp and is never read from any store.
	 */
	private String moodleUsername;
    private String moodlePassword;
    
    /**
     * Reloads from the profile while the cache is blank, and maps a missing name to an empty
     * string so it never returns null.
     */
    public String getMoodleUsername() {
        String username;
        
        if (StringUtils.isBlank(this.moodleUsername)) {
            this.moodleUsername = UserDefaults.profileDefaults().stringForKey(kApplicationConfigMoodleUsername);
        }
        username = this.moodleUsername;
        if (username == null) {
            username = "";
        }
        return username;
    }
    
   /**
    * Stores the username in the profile only; the keychain entry is not touched here.
    */
   public void setMoodleUsername(String moodleUsername) {
        this.moodleUsername = moodleUsername; 
        
        UserDefaults.profileDefaults().setObject_forKey(moodleUsername, kApplicationConfigMoodleUsername);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
   
   /**
    * True only when a non-empty username is available and storeMoodleUsername_password_forApp has
    * set a non-empty password in this instance, since the password is not loaded from the
    * keychain.
    */
   public boolean hasMoodleLoginProvided() {
       return getMoodleUsername().length() > 0 && moodlePassword != null && moodlePassword.length() > 0;
   }
   
   /**
    * Looks up the keychain entry under the current username and the given app prefix.
    */
   public String moodlePasswordForApp(String appKeyPrefix) {
       String pw;
       
       String moodleUsername = getMoodleUsername();
       pw = ILPBookRegistry.instance().getProfileKeychain().getPassword(moodleUsername, appKeyPrefix);
       return pw;
   }
   
   /**
    * A null username or prefix aborts without changes. Otherwise a null password removes the
    * keychain entry for that username and prefix, and any other password adds it. The keychain is
    * then stored, with an IOException only logged, and the cached username and password are
    * updated either way; the profile username is not written here.
    */
   public void storeMoodleUsername_password_forApp(String moodleUsername, String moodlePassword, String appKeyPrefix) {
       if (moodleUsername == null) {
           logger.warn("Empty username to store in keychain, ignoring");
           return;
       }
       if (appKeyPrefix == null) {
           logger.error("Empty keychainAppKey to store in keychain, ignoring");
           return;
       }
       Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
       if (moodlePassword != null) {
           profileKeychain.addPassword(moodleUsername, appKeyPrefix, moodlePassword.toCharArray());
       } else {
           profileKeychain.removePassword(moodleUsername, appKeyPrefix);
       }
       try {
           profileKeychain.store();
       } catch (IOException e) {
           logger.error("Could not store moodle credentials in keychain", e);
       }
       
       this.moodleUsername = moodleUsername;
       this.moodlePassword = moodlePassword;
   }
	
	/**
	 * The tag is the stored key itself: non-negative values are stored and synchronized, a
	 * negative value removes the key, and an empty tag is ignored.
	 */
	public void setETestPastTime(String tag, int value) {
        if (! StringHelper.isEmpty(tag) && (value >= 0)) {
            UserDefaults.profileDefaults().setInteger(tag, value);
            UserDefaults.profileDefaults().synchronizeUserDefaults();
        } else if (! StringHelper.isEmpty(tag) && (value < 0)) {
            UserDefaults.profileDefaults().removeObjectForKey(tag);
        }
    }
    
    /**
     * 0 for an empty tag or an absent key.
     */
    public int getETestPastTimeInSecForKey(String tag) {
        int value = 0;
        if (! StringHelper.isEmpty(tag)) {
            value = UserDefaults.profileDefaults().integerForKey(tag, 0);
        }
        return value;
    }
	
	/**
	 * Writes the username and the state code under their own caller-supplied keys, one after the
	 * other.
	 */
	public void setETestUsernameWithStateCode(String usernameTag, String username, String stateCodeTag, int stateCode) {
	    setETestUsername(usernameTag, username);
	    setETestingStateCodeForKey(stateCodeTag, stateCode);
	}
	
	/**
	 * An empty username removes the stored key instead of writing it; an empty tag does nothing.
	 */
	private void setETestUsername(String tag, String username) {
		if (! StringHelper.isEmpty(tag) && ! StringHelper.isEmpty(username)) {
			UserDefaults.profileDefaults().setObject(tag, username);
			UserDefaults.profileDefaults().synchronizeUserDefaults();
		} else if (! StringHelper.isEmpty(tag)) {
			UserDefaults.profileDefaults().removeObjectForKey(tag);
		}
	}
	
	/**
	 * Never null: an empty tag or an absent value gives an empty string.
	 */
	public String getETestUsernameForKey(String tag) {
		String value = "";
		if (! StringHelper.isEmpty(tag)) {
			String username = UserDefaults.profileDefaults().stringForKey(tag);
			value = username != null ? username : "";
		}
		return value;
	}
	
	private void setETestingStateCodeForKey(String tag, int state) {
	    if (! StringHelper.isEmpty(tag)) {
	        UserDefaults.profileDefaults().setObject(tag, state);
	        UserDefaults.profileDefaults().synchronizeUserDefaults();
	    } 
	}
	
	/**
	 * An empty tag gives 0, while an absent key gives -1, so callers can tell the two apart.
	 */
	public int getETestingStateCodeForKey(String tag) {
	    int value = 0;
        if (! StringHelper.isEmpty(tag)) {
            value = UserDefaults.profileDefaults().integerForKey(tag, -1);
        }
        return value;
	}
	
	
	/**
	 * Both resets remove every key with the given prefix from the profile and workspace defaults,
	 * e.g. resetAcknowledgedExplanations clears acknowledged.explanation.dashboard and the other
	 * explanation flags; keys under acknowledged.app. are not affected.
	 */
	public void resetAcknowledgedUserMessages() {
		resetSettingsWithPrefix(kApplicationConfigAcknowledgedUserPrefix);
	}
	
	public void resetAcknowledgedExplanations() {
		resetSettingsWithPrefix(kApplicationConfigAcknowledgedExplanationPrefix);
	}
	
	/**
	 * Works in two passes for each store: matching keys are collected first and removed
	 * afterwards, so nothing is removed while the key set is being iterated.
	 */
	private void resetSettingsWithPrefix(String prefix) {
		List<String> keys = new ArrayList<String>();
		for (Object k:UserDefaults.profileDefaults().getProperties().keySet()) {
			try {
				// A non-String key makes the cast throw; the exception is swallowed and that key
				// skipped.
				final String key = (String) k;
				if (key.startsWith(prefix)) { 
					keys.add(key);
				}
			} catch (Exception e) {
			}
		}
		for (String k: keys) {
			UserDefaults.profileDefaults().removeObjectForKey(k);
		}
		UserDefaults.profileDefaults().synchronizeUserDefaults();
		// check workspace keys
		keys.clear();
		// The same collection and removal is repeated for the workspace defaults after the profile
		// has been synchronized.
		for (Object k:UserDefaults.workspaceDefaults().getProperties().keySet()) {
			try {
				final String key = (String) k;
				if (key.startsWith(prefix)) { 
					keys.add(key);
				}
			} catch (Exception e) {
			}
		}
		for (String k: keys) {
			UserDefaults.workspaceDefaults().removeObjectForKey(k);
		}
		UserDefaults.workspaceDefaults().synchronizeUserDefaults();
	}
	
	
	/**
	 * Keys are namespaced under acknowledged.app.; the setter ignores a blank key.
	 */
	public void setAppMessageWithKeyAcknowledged(String key, boolean acknowledged) {
		if (StringHelper.isNotBlank(key)) {
			UserDefaults.profileDefaults().setBoolean_forKey(acknowledged, kApplicationConfigAcknowledgedAppPrefix + key);
			UserDefaults.profileDefaults().synchronizeUserDefaults();
		}
	}
	/**
	 * Returns true when the message was acknowledged, and false when the flag is absent or the key
	 * is blank.
	 */
	public boolean isAppMessageWithKeyAcknowledged(String key) {
		if (StringHelper.isNotBlank(key)) {
			final String settingsKey = kApplicationConfigAcknowledgedAppPrefix + key;
			final boolean keyNotAcknowledged = UserDefaults.profileDefaults().booleanForKey(settingsKey, Boolean.FALSE);
			return keyNotAcknowledged;
		}
		return false;
	}
	/**
	 * Same pattern under acknowledged.user., the prefix that resetAcknowledgedUserMessages clears.
	 */
	public void setUserMessageWithKeyAcknowledged(String key, boolean acknowledged) {
		if (StringHelper.isNotBlank(key)) {
			UserDefaults.profileDefaults().setBoolean_forKey(acknowledged, kApplicationConfigAcknowledgedUserPrefix + key);
			UserDefaults.profileDefaults().synchronizeUserDefaults();
		}
	}
	public boolean isUserMessageWithKeyAcknowledged(String key) {
		if (StringHelper.isNotBlank(key)) {
			final String settingsKey = kApplicationConfigAcknowledgedUserPrefix + key;
			final boolean keyNotAcknowledged = UserDefaults.profileDefaults().booleanForKey(settingsKey, Boolean.FALSE);
			return keyNotAcknowledged;
		}
		return false;
	}
	
	
	public void setDrawEditorExecutablePath(String value) {
		UserDefaults.profileDefaults().setObject(kApplicationConfigDrawEditorExecutablePath, value);
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	public String getDrawEditorExecutablePath() {
		return UserDefaults.profileDefaults().stringForKey(kApplicationConfigDrawEditorExecutablePath, "");
	}
	
	/**
	 * True only when the stored path contains a non-whitespace character.
	 */
	public boolean hasDrawEditorExecutablePath() {
		return StringUtils.isNotBlank(UserDefaults.profileDefaults().stringForKey(kApplicationConfigDrawEditorExecutablePath, ""));
	}
	
	/**
	 * Simple UI is stored in the workspace defaults, not the profile.
	 */
	public void setSimpleUI(boolean value) {
		UserDefaults.workspaceDefaults().setBoolean_forKey(value, kApplicationConfigSimpleUi);
		UserDefaults.workspaceDefaults().synchronizeUserDefaults();
	}

    public void removeSimpleUISettings() {
        UserDefaults.workspaceDefaults().removeObjectForKey(kApplicationConfigSimpleUi);
        UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }
	
    /**
     * Only Android honours the stored flag; every other platform reports false.
     */
    public boolean isSimpleUI() {
        if (SystemHelper.isAndroidSystem()) {
            return UserDefaults.workspaceDefaults().booleanForKey(kApplicationConfigSimpleUi, false);
        }
        return false;
    }
	
    /**
     * Tells whether any value was stored, using a null default so that a stored false still counts
     * as set.
     */
    public boolean isSimpleUISet() {
        Boolean value = UserDefaults.workspaceDefaults().booleanForKey(kApplicationConfigSimpleUi, null);
        return value != null;
    }
	
	/**
	 * Filter settings follow the application config flag, but simple UI always hides them.
	 */
	public boolean isShowTopicFilterSettingsEnabled() {
		boolean defaultValue = ApplicationConfig.instance().getBoolean("ILPView.show.topic.settings", false);
		return isSimpleUI() ? false : defaultValue;
	}
	
	public boolean isShowExerciseFilterSettingsEnabled() {
		boolean defaultValue = ApplicationConfig.instance().getBoolean("ILPView.show.exercise.settings", false);
		return isSimpleUI() ? false : defaultValue;
	}
	
    public UIImage thumbImageForCourse(ILPCourseDef courseDef) {
        String imageZipFileName = courseDef.getCourseProduct().getThumbFileName();
        imageZipFileName = imageZipFileName.replaceAll("@2x", "");
        String imageZipFileReference = courseDef.getCourseProduct().getImageZipDescriptor().getImageZipFileReference();
        File imageZipPath = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(imageZipFileReference), imageZipFileName);
        UIImage im = UIImage.imageFromPath(imageZipPath.getPath());
        return im;
    }
    
    /**
     * Builds a path relative to "fileSynch" from the archive reference and cover file name, rather
     * than going through getWorkspaceFileSynchFolder as the thumbnail lookup does.
     */
    public UIImage coverImageForCourse(ILPCourseDef course) {
		String imageZipFileName = course.getCourseProduct().getCoverFileName();
		String imageZipFileReference = course.getCourseProduct().getImageZipDescriptor().getImageZipFileReference();
		File coverPath = new File("fileSynch", imageZipFileReference + "/" + imageZipFileName);
		UIImage im = UIImage.imageFromPath(coverPath.getPath());
		return im;
    }
    
    /**
     * Returns an absolute file path, not a URL, to the on or off symbol file in the course image
     * folder.
     */
    public String symbolImageUrlForCourse_selected(ILPCourseDef course, boolean isSelected) {
        if (isSelected) {
            File path = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(course.getCourseProduct().getImageZipDescriptor().getImageZipFileReference()), course.getCourseProduct().getSymbolFileNameOn());
            return path.getAbsolutePath();
        } else {
            File path = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(course.getCourseProduct().getImageZipDescriptor().getImageZipFileReference()), course.getCourseProduct().getSymbolFileNameOff());
            return path.getAbsolutePath();
        }
        
    }
    
    /**
     * Uses the off (not selected) symbol.
     */
    public String symbolImageUrlForCourse(ILPCourseDef course) {
        return symbolImageUrlForCourse_selected(course, false);
    }
    
    public UIImage symbolImageForCourse_selected(ILPCourseDef course, boolean isSelected) {
        return UIImage.imageFromPath(symbolImageUrlForCourse_selected(course, isSelected));
    }
	
	/**
	 * Converts the cover file in the mandant image folder to a file URL, logging the error and
	 * returning null if the conversion fails.
	 */
	private URL mandantCoverImageURLForMandant(ILPMandant mandant) {
		String filename = mandant.getCoverFilename();
		String dirname = mandant.getImageZipDescriptor().getImageZipFileReference(); 
		File imageFilePathName = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(dirname), filename);
		try {
			return imageFilePathName.toURI().toURL();
		} catch (MalformedURLException e) {
			logger.error("Could not create url from mandant cover: " + mandant, e);
			return null;
		}
	}
	
	/**
	 * Audio and video groups get their own cover icons, and every other group gets the document
	 * cover; each path is read from the application config.
	 */
	private URL resourceCoverImageURLForResourceGroupWithSuffix(ILPResource.ResourceGroup resgroup, String suffix) {
		return UIImage.imageUrlFromPath(resgroup.equals(ILPResource.ResourceGroup.RESOURCE_GROUP_AUDIO) ? ApplicationConfig.instance().getString("icons/portalV2/audio_cover.png")
		 : resgroup.equals(ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO) ? ApplicationConfig.instance().getString("icons/portalV2/video_cover.png")
				 : resgroup.equals(ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT) ? ApplicationConfig.instance().getString("icons/portalV2/document_cover.png")
						 : ApplicationConfig.instance().getString("icons/portalV2/document_cover.png"));
	}
	
	public String resourceCoverImageBundleUrlForResourceGroup(ILPResource.ResourceGroup resgroup) {
		return resourceCoverImageBundleUrlForResourceGroupWithSuffix(resgroup, "");
	}
	
	/**
	 * Prefixes the URL's external form with the bundle localhost string, or uses the document
	 * cover path when no URL was found.
	 */
	private String resourceCoverImageBundleUrlForResourceGroupWithSuffix(ILPResource.ResourceGroup resgroup, String suffix) {
		URL url = resourceCoverImageURLForResourceGroupWithSuffix(resgroup, suffix);
		String res = url != null ? ILPBaseTypes.bundleLocalhostUrlString() + url.toExternalForm() : ILPBaseTypes.bundleLocalhostUrlString() + "icons/portalV2/document_cover.png";
		return res;
	}
	
	/**
	 * Returns the order system's on-image file name, or an empty string with an error logged when
	 * no order system is given.
	 */
	public String resourceImageBundleUrlForOrderSystem(ILPOrderSystem orderSystem) {
		String bundleUrl = "";
		if (orderSystem == null) {
			logger.error("Could not get resourceImageBundleUrl for order system. No order system given.");
			return bundleUrl;
		}
		
		logger.warn("Incomplete order system image bundle url method.");
		bundleUrl = orderSystem.getImageFileNameOn();
		
		return bundleUrl;
	}
	
	
	/**
	 * Looks for the agent logo in a logos folder below the mandant identifier, e.g. identifier M1
	 * gives the folder M1 joined with logos; a missing cover file name yields null.
	 */
	private URL logoImageURLForAgent(ILPAgent agent) {
		String filename = agent.getCoverFilename();
		if (null == filename) return null;
		String dirname = "logos";
		String mandantIdentifier = agent.getMandant().getMandantIdentifier();
		dirname = StringHelper.stringByAppendingPathComponent(mandantIdentifier, dirname);
		return findImageURL(filename, dirname);
	}
	
	/**
	 * Falls back to the bundled agent_logo.png when no logo URL is found.
	 */
	public String logoImageBundleUrlForAgent(ILPAgent agent) {
		URL url = logoImageURLForAgent(agent);
		String res = url != null ? ILPBaseTypes.bundleLocalhostUrlString() + url.toExternalForm() : ILPBaseTypes.bundleLocalhostUrlString() + "icons/portalV2/agent_logo.png";
		return res;
	}
	
	
	private URL findImageURL(String filename, String dirname) {
		URL imageUrl = null;
		if (filename == null) return imageUrl;
		String imageFileName = new File(dirname, filename).toString();
		if (!imageFileName.endsWith("@2x.png")) {
			String image2xFileName = imageFileName.replace(".png", "@2x.png");
			imageUrl = FileHelper.urlForImageCacheResource(image2xFileName);
		}
		if (null == imageUrl) {
			imageUrl = FileHelper.urlForImageCacheResource(imageFileName);
		}
		if (null == imageUrl) {
			if (!imageFileName.endsWith("@2x.png")) {
			String simpleFileName = filename.replace(".png", "@2x.png");
			imageUrl = FileHelper.urlForImageCacheResource(simpleFileName);
			}
		}
		if (null == imageUrl) {
			imageUrl = FileHelper.urlForImageCacheResource(filename);
		}
		if (null == imageUrl) {
			String booksFolder = ApplicationConfig.instance().getString("icons/books", "icons/books");
			imageFileName = new File(booksFolder, dirname).toString();
			String fullFileName = new File(imageFileName, filename).toString();
			if (!fullFileName.endsWith("@2x.png")) {
				String image2xFileName = fullFileName.replace(".png", "@2x.png");
				imageUrl = FileHelper.urlForImageCacheResource(image2xFileName);
			}
			if (imageUrl == null) {
				imageUrl = UIImage.imageUrlFromPath(fullFileName);
			}
		}
		return imageUrl;
	}
	
	/**
	 * Example: dirname abc and filename cover.png give the bundle localhost prefix followed by
	 * fileSynch/abc/cover.png.
	 */
	public String getBundleUrl(String dirname, String filename) {
		String absoluteBundleUrl = ILPBaseTypes.bundleLocalhostUrlString() + "fileSynch/" + dirname + "/" + filename;
		return absoluteBundleUrl;
	}
	
	/**
	 * These bundle URL helpers all join an image archive reference and a file name through
	 * getBundleUrl, differing only in which descriptor file they pick.
	 */
	public String mandantCoverImageBundleUrlForMandant(ILPMandant mandant) {
		return getBundleUrl(mandant.getImageZipDescriptor().getImageZipFileReference(), mandant.getCoverFilename());
	}
	
	public String courseCoverImageBundleUrl(ILPCourseProduct course) {
		return getBundleUrl(course.getImageZipDescriptor().getImageZipFileReference(), course.getCoverFileName());
	}
	
	public String orderSystemImageBundleUrl(ILPOrderSystem provider) {
		return getBundleUrl(provider.getImageZipDescriptor().getImageZipFileReference(), provider.getImageFileNameOff());
	}
	
	/**
	 * The on and off states pick different image files in the same provider folder.
	 */
	public String identityProviderImageBundleUrl(ILPIdentityProvider provider, boolean isOn) {
		if (isOn) {
			return getBundleUrl(provider.getImageZipDescriptor().getImageZipFileReference(), provider.getImageFileNameOn());
		}
		return getBundleUrl(provider.getImageZipDescriptor().getImageZipFileReference(), provider.getImageFileNameOff());
	}
	
	/**
	 * Product kinds are checked in the order issue, topic, exercise, asset, each with a fixed
	 * bundled icon; any other product shows its course symbol in the on state.
	 */
	public String getImageForEProduct(ILPEProduct eproduct) {
		if (eproduct.isIssueProduct()) {
			return ILPBaseTypes.bundleLocalhostUrlString() + "icons/portalV2/issueProduct@2x.png";
		} else if (eproduct.isTopicProduct()) {
			return ILPBaseTypes.bundleLocalhostUrlString() + "icons/portalV2/topicProduct@2x.png";
		} else if (eproduct.isExerciseProduct()) {
			return ILPBaseTypes.bundleLocalhostUrlString() + "icons/portalV2/exerciseProduct@2x.png";
		} else if (eproduct.isAssetProduct()) {
			return ILPBaseTypes.bundleLocalhostUrlString() + "icons/portalV2/assetProduct@2x.png";
		} else {
			ILPCourseProduct courseProduct = eproduct.getCourseProduct();
			return courseSymbolImageBundleUrl(courseProduct, true);
		}
	}
	
	public String courseSymbolImageBundleUrl(ILPCourseProduct course, boolean isOn) {
		if (isOn) {
			return getBundleUrl(course.getImageZipDescriptor().getImageZipFileReference(), course.getSymbolFileNameOn());
		}
		return getBundleUrl(course.getImageZipDescriptor().getImageZipFileReference(), course.getSymbolFileNameOff());
	}
	
	public String courseThumbImageBundleUrl(ILPCourseProduct course) {
		return getBundleUrl(course.getImageZipDescriptor().getImageZipFileReference(), course.getThumbFileName());
	}
	
	/**
	 * Looks in the books folder below the classification's mandant id for
	 * category_<name>_<on|off>_<LANG>.png, then the same name without the language, then
	 * category_empty_off.png. For example, name Law, state on and language de try
	 * category_law_on_DE.png and then category_law_on.png. If all three lookups return null, null
	 * is returned.
	 */
	public UIImage categoryImageForClassification(ILPClassification classification, boolean isOn) {
		String booksFolder = ApplicationConfig.instance().stringForKey_defaultValue("icons/books", "icons/books");
		String lang = ILPBaseSettingsHelper.instance().appLanguageCode().toUpperCase();
		String dirName = new File(booksFolder, classification.getMandantId()).toString(); 
		String fileName = classification.getName().toLowerCase();
		final String switchState = isOn?"on":"off";
		UIImage im = UIImage.cachedImage(String.format("category_%s_%s_%s.png", fileName, switchState, lang), dirName);
		if (im == null) { // fallback w/o language suffix
			im = UIImage.cachedImage(String.format("category_%s_%s.png", classification.getName().toLowerCase(), switchState), dirName);
		}
		if (im == null) {
			im = UIImage.cachedImage("category_empty_off.png", dirName);
			
		}
		return im;
	}
}
