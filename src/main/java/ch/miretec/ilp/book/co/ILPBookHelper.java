/*
 * Answers access, licensing, loading and configuration questions about courses, issues and
 * exercises by combining the registry's authorization manager, the course manager's persisted
 * counts and the current profile's license permissions. Most checks treat a null argument, a
 * missing manager or a persistence error as "no", logging the error rather than throwing. Feature
 * checks go from the exercise to its issue and exercise group, and inherited boolean properties
 * are resolved from environment through mandant and course down to issue. The class also builds
 * citation text, resource URLs, user-data paths and node ids, decides whether cloud use is
 * allowed, and compares the local clock with network time.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.au.ILPAuthorizationManager.FeatureAccess;
import ch.miretec.ilp.book.cl.ILPCloudTypes.CloudServiceType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ILPBookHelper {

    /**
     * Largest difference, in whole seconds, allowed between local and network time before
     * isLocalTimeCorresponding reports a mismatch.
     */
    private static final long NETWORK_TIME_TOLLERANCE_SECS = 60;

    private static ILogger logger = ILPLogManager.getLogger(ILPBookHelper.class);
    /**
     * Shared object for the instance methods (the glossary lookups); every other method is static
     * and needs no instance.
     */
    private static ILPBookHelper sharedInstance = new ILPBookHelper();

    public static ILPBookHelper instance() {
        return sharedInstance;
    }

    /**
     * authorizationManager related helper methods
     */

    public static boolean hasCourseBeenGranted(ILPCourseDef course) {

        // Asks the registry's authorization manager whether the course itself or any of its issues
        // is granted; a null course or a missing manager gives false, and the missing manager is
        // also logged as a warning.
        ILPAuthorizationManager authManager = ILPBookRegistry.instance().authorizationManager();
        boolean hasCourseBeenGranted = false;

        if (course == null) {
            return false;
        }

        if (authManager == null) {
            logger.warn("Not authorizationManager defined, refusing course: " + course);
            return false;
        }

        hasCourseBeenGranted = (authManager != null) ? authManager.hasAccessGrantedForCourseOrAnyIssues(course) : false;
        return hasCourseBeenGranted;
    }

    public static boolean hasCourseBeenLicensed(ILPCourseDef course) {

        // Same shape as hasCourseBeenGranted but asks whether the course or any issue has been
        // licensed.
        ILPAuthorizationManager authManager = ILPBookRegistry.instance().authorizationManager();
        boolean hasCourseBeenLicensed = false;

        if (course == null) {
            return false;
        }

        if (authManager == null) {
            logger.warn("Not authorizationManager defined, refusing course: " + course);
            return false;
        }

        hasCourseBeenLicensed = (authManager != null) ? authManager.hasBeenLicensedForCourseOrAnyIssues(course) : false;
        return hasCourseBeenLicensed;
    }

    public static boolean hasCourseLicenseInfo(ILPCourseDef course) {

        // Asks whether the authorization manager holds license information for the course; null
        // course or missing manager gives false.
        ILPAuthorizationManager authorizationManager = ILPBookRegistry.instance().authorizationManager();
        boolean hasCourseLicenseInfo = false;

        if (course == null) {
            return false;
        }

        if (authorizationManager == null) {
            logger.warn("Not authorizationManager defined, refusing course: " + course);
            return false;
        }

        hasCourseLicenseInfo = (authorizationManager != null) ? authorizationManager.hasLicenseInfoForCourse(course) : false;
        return hasCourseLicenseInfo;
    }

    /**
     * Reads the grant flag from the issue's product; a null issue gives false.
     */
    public static boolean hasIssueBeenGranted(ILPIssueDef issue) {

        if (issue == null) {
            return false;
        }
        return issue.getIssueProduct().hasAccessGranted();
    }

    /**
     * Transient issue definitions are refused before the excerpt test, so a transient excerpt
     * still gives false; non-transient excerpts pass without a grant check.
     */
    public static boolean hasIssueBeenGrantedOrExcerpt(ILPIssueDef issue) {

        if (issue == null || issue instanceof ILPTransientIssueDef) {
            return false;
        }

        if (issue.getIssueProduct().isExcerpt()) {
            return true;
        }

        return hasIssueBeenGranted(issue);
    }

    /**
     * Stops at the first granted issue; a course with no issues gives false.
     */
    public static boolean hasAnyIssueOfCourseBeenGranted(ILPCourseDef course) {

        if (course == null) {
            return false;
        }

        for (ILPIssueDef issue : course.getIssues()) {
            if (hasIssueBeenGranted(issue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans all stored courses through firstGrantedCourse, so its cost grows with the number of
     * courses.
     */
    public static boolean hasBeenGrantedForAnything() {
        return ILPBookHelper.firstGrantedCourse() != null;
    }

    public static boolean hasBeenLicensedForAnything() {
        return ILPBookHelper.firstLicensedCourse() != null;
    }

    /**
     * Returns the first course, in fetch order, for which hasCourseBeenGranted is true; a
     * persistence failure is logged and yields null, the same as finding none.
     */
    public static ILPCourseDef firstGrantedCourse() {

        try {
            List<ILPCourseDef> list = ILPCourseManager.instance().fetchAllCourses();
            for (ILPCourseDef course : list) {
                if (hasCourseBeenGranted(course)) {
                    return course;
                }
            }
        } catch (PersistenceException e) {
            String message = String.format(Locale.ENGLISH, "Could not fetch courses. Exception: %s", e.getMessage());
            logger.error(message);
        }

        return null;
    }


    public static ILPCourseDef firstLicensedCourse() {

        // fetch a course licensed or loaded
        List<ILPCourseDef> courses = ILPCourseManager.instance().fetchAllCoursesLicensedOrLoaded();
        // Takes the first entry of the course manager's licensed-or-loaded list in the order it is
        // returned; a null or empty list gives null.
        return (courses != null && courses.size() > 0) ? courses.get(0) : null;
    }

    public static ILPCourseDef firstLoadedCourse() {

        // Only courses from the loaded list that also have topics, counted through
        // hasCourseTopicsLoaded, qualify; a course with only exercises is skipped.
        List<ILPCourseDef> list = ILPCourseManager.instance().fetchAllCoursesLoaded();
        for (ILPCourseDef course : list) {
            if (hasCourseTopicsLoaded(course)) {
                return course;
            }
        }
        return null;
    }

    public static boolean hasCourseUnrestrictedAccess(ILPCourseDef course) {

        // No null check is made on the authorization manager here, unlike the grant and license
        // checks above.
        ILPAuthorizationManager authManager = ILPBookRegistry.instance().authorizationManager();
        return authManager.hasUnrestrictedAccess(course);

    }

    public static boolean hasCourseLoadedUnrestrictedAccess(ILPCourseDef course) {

        // Returns true when the manager reports unrestricted access; otherwise true only if no
        // non-excerpt issue has topics or exercises loaded. Example: issues A (excerpt, loaded)
        // and B (not loaded) give true; if B were loaded, false.
        ILPAuthorizationManager authManager = ILPBookRegistry.instance().authorizationManager();
        boolean hasLoadedUnrestrictedAccess = authManager.hasUnrestrictedAccess(course);

        if (hasLoadedUnrestrictedAccess) {
            return true;
        }

        hasLoadedUnrestrictedAccess = true;

        // Excerpt issues are skipped so their loaded content never affects the result.
        for (ILPIssueDef issue : course.getIssues()) {

            if (issue.isExcerpt()) {
                continue;
            }

            if (hasIssueTopicsOrExercisesLoaded(issue)) {
                hasLoadedUnrestrictedAccess = false;
                break;
            }
        }
        return hasLoadedUnrestrictedAccess;
    }

    public static boolean hasIssueLoadedUnrestrictedAccess(ILPIssueDef issue) {

        // Unrestricted access on the issue's course wins; otherwise only excerpt issues count as
        // unrestricted.
        ILPAuthorizationManager authManager = ILPBookRegistry.instance().authorizationManager();
        if (authManager.hasUnrestrictedAccess(issue.getCourse())) {
            return true;
        }

        return issue.isExcerpt();
    }

    /**
     *  Topics/Exercises related helper methods
     */

    public static boolean hasCourseTopicsLoaded(ILPCourseDef course) {

        // Checks the first issue's topic count first and only falls back to counting topics across
        // the whole course when that is zero; any exception is logged and the result stays false
        // unless the first check already succeeded.
        if (course == null) {
            return false;
        }

        boolean hasTopics = false;

        try {
            hasTopics = hasIssueTopicsLoaded(course.firstIssue());
            if (hasTopics) return hasTopics;

            hasTopics = (ILPCourseManager.instance().countTopicsOfCourse(course) > 0);
        } catch (Exception e) {

            String message = String.format(Locale.ENGLISH, "Can't countNonUserTopicsOfCourse. Exception: %s", e.getMessage());
            logger.error(message);
        }

        return hasTopics;
    }

    public static boolean hasCourseTopicsOrExercisesLoaded(ILPCourseDef course) {

        if (course == null) {
            return false;
        }

        // Topics are checked first, so exercises are counted only when the course has no topics.
        return (hasCourseTopicsLoaded(course)) ? true : hasCourseExercisesLoaded(course);
    }

    public static boolean hasCourseExercisesLoaded(ILPCourseDef course) {

        if (course == null) {
            return false;
        }

        // Counts exercises across the whole course; a null course gives false without querying.
        return (ILPCourseManager.instance().countExercisesOfCourse(course) > 0) ? true : false;
    }

    public static boolean hasCourseDashboard(ILPCourseDef course) {
        // A course has a dashboard when its dashboardWidgets property is non-blank; the default of
        // "" makes a missing property count as no dashboard.
        String dashBoardWidgets = course.propertyStringWithName_defaultValue("dashboardWidgets", "");
        return !(StringHelper.isBlank(dashBoardWidgets));
    }

    public static boolean hasIssueTopicsLoaded(ILPIssueDef issue) {

        // Counts topics for the issue; a persistence error is logged with the issue reference and
        // gives false.
        if (issue == null) {
            return false;
        }

        boolean hasTopics = false;

        try {
            hasTopics = (ILPCourseManager.instance().countTopicsOfIssue(issue) > 0);
        } catch (PersistenceException e) {
            logger.error("Could not determine if issue has topics loaded: " + issue.getReference(), e);
        }

        return hasTopics;
    }

    /**
     * Same as hasIssueTopicsLoaded but counts only non-user topics.
     */
    public static boolean hasIssueNonUserTopicsLoaded(ILPIssueDef issue) {

        if (issue == null) {
            return false;
        }

        boolean hasTopics = false;

        try {
            hasTopics = (ILPCourseManager.instance().countNonUserTopicsOfIssue(issue) > 0);
        } catch (PersistenceException e) {
            logger.error("Could not determine if issue has topics loaded: " + issue.getReference(), e);
        }

        return hasTopics;
    }

    public static boolean hasAnyExercises() {
        // Counts exercises across all stored courses.
        return ILPCourseManager.instance().countExercises() > 0;
    }

    /**
     * Uses EXERCISE_GROUP_ANY so exercises of every group are counted; errors are logged and give
     * false.
     */
    public static boolean hasIssueExercisesLoaded(ILPIssueDef issue) {

        if (issue == null) {
            return false;
        }

        boolean hasExercises = false;

        try {
            hasExercises = (ILPCourseManager.instance().countExercisesOfIssue_exerciseGroup(issue, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY) > 0);
        } catch (PersistenceException e) {
            logger.error("Could not determine if issue has exercises loaded: " + issue.getReference(), e);
        }

        return hasExercises;
    }

    public static boolean hasIssueTopicsOrExercisesLoaded(ILPIssueDef issue) {
        // Exercises are counted only when no topics are found; a null issue gives false through
        // both calls.
        return (hasIssueTopicsLoaded(issue)) ? true : hasIssueExercisesLoaded(issue);
    }

    public static boolean isFullyLoadedCourse(ILPCourseDef course) {

        // A null course or one with no issues gives false; otherwise the result is the OR of
        // isFullyLoadedIssue over all issues, so one qualifying issue is enough.
        if (course == null) {
            return false;
        }

        boolean isFullyLoaded = false;

        if (course.getIssues().size() == 0) {
            return false;
        }

        try {
            for (ILPIssueDef issue : course.getIssues()) {
                // An exception partway through the loop is logged and the value gathered from the
                // earlier issues is returned.
                isFullyLoaded |= isFullyLoadedIssue(issue);
            }
        } catch (Exception e) {
            String message = String.format(Locale.ENGLISH, "Could not get if course %s %s is fully loaded.", course.getCourseId(), course.getReference());
            logger.error(message,e);
        }

        return isFullyLoaded;
    }

    public static boolean isFullyLoadedIssue(ILPIssueDef issue) {

        // Gives true only when the issue is available for download and the course manager counts
        // zero topics and zero exercises for it; the exercise count is made with a null group, and
        // a persistence error gives false.
        boolean isFullyLoaded = false;

        try {
            if (issue.isAvailableForDownload()) {

                if (ILPCourseManager.instance().countTopicsOfIssue(issue) == 0) {

                    if (ILPCourseManager.instance().countExercisesOfIssue_exerciseGroup(issue, null) == 0) {
                        isFullyLoaded = true;
                    }
                }
            }
        } catch (PersistenceException e) {
            logger.error("Could not detect issue fully loaded", e);
        }

        return isFullyLoaded;
    }


    /**
     * Counts issues with any topics or exercises loaded; a null course gives 0.
     */
    public static int countLoadedIssuesOfCourse(ILPCourseDef course) {

        if (course == null) {
            return 0;
        }

        int count = 0;
        for (ILPIssueDef issue : course.getIssues()) {
            if (hasIssueTopicsOrExercisesLoaded(issue)) {
                ++count;
            }
        }
        return count;
    }

    public static List<ILPIssueDef> getLicensedButUnloadedIssuesOfCourse(ILPCourseDef course) {

        // Collects, in the course's issue order, issues with no topics or exercises loaded; for
        // issue-based courses an issue must also be granted to be listed. A null course is not
        // handled here.
        List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
        boolean isIssueBased = course.isIssueBased();
        for (ILPIssueDef issue : course.getIssues()) {

            if (hasIssueTopicsOrExercisesLoaded(issue)) {
                continue; // already loaded
            }

            // if issueBased, we need to check whether access to the issue has been granted
            if (isIssueBased) {
                if (!hasIssueBeenGranted(issue)) continue;
            }

            issues.add(issue);
        }
        return issues;
    }

    public static boolean hasApplicationFeatureAccess(FeatureAccess access) {

        ILPAuthorizationManager authManager = ILPBookRegistry.instance().authorizationManager();
        // Application-wide feature check; a missing authorization manager gives false.
        return (authManager != null) ? authManager.hasApplicationFeatureAccess(access) : false;
    }

    public static boolean hasFeatureAccess_forCourse(FeatureAccess access, ILPCourseDef course, boolean defaultValue) {

        // A null course returns the caller's default without consulting the authorization manager,
        // which otherwise falls back to catalog properties and then the default.
        if (course == null) {
            return defaultValue;
        }
        return ILPBookRegistry.instance().authorizationManager().hasFeatureAccessOrCatalogProperty_forCourse(access, course, defaultValue);
    }


    public static boolean hasFeatureAccess_forIssue(FeatureAccess access, ILPIssueDef issue, boolean defaultValue) {

        // Issue-level counterpart of hasFeatureAccess_forCourse with the same null rule.
        if (issue == null) {
            return defaultValue;
        }
        return ILPBookRegistry.instance().authorizationManager().hasFeatureAccessOrCatalogProperty_forIssue(access, issue, defaultValue);
    }

    public static boolean hasFeatureAccess_forIssue_exerciseGroup(FeatureAccess access, ILPIssueDef issue, ExerciseGroup exerciseGroup, boolean defaultValue) {

        // Narrows the feature check to one exercise group of the issue; null issue returns the
        // default.
        if (issue == null) {
            return defaultValue;
        }
        return ILPBookRegistry.instance().authorizationManager().hasFeatureAccessOrCatalogProperty_forIssue_exerciseGroup(access, issue, exerciseGroup, defaultValue);
    }

    public static boolean hasFeatureAccess_forExercise(FeatureAccess access, ILPExercise exercise) {

        if (exercise == null) {
            return false;
        }

        // Resolves the exercise to its issue and group and uses false as default, so an
        // unconfigured feature is denied.
        return hasFeatureAccess_forIssue_exerciseGroup(access, exercise.getIssue(), exercise.getExerciseGroup(), false);
    }

    public static boolean hasPropertyInherited_forCourse(String propertyName, ILPCourseDef course, boolean defaultValue) {

        // Resolves a boolean in the order environment, mandant, course: the environment value (or
        // the caller's default) is the mandant's default, and the mandant value is the course's
        // default. Example: environment true, mandant unset, course false gives false; course
        // unset gives true.
        if (course == null) {
            return defaultValue;
        }

        ILPMandant mandant = course.getEProduct().getMandantConfig().getMandant();
        // The mandant result is turned into "true" or "false" and parsed back, so the string step
        // does not change the boolean.
        String propertyValue = mandant.propertyBooleanById_defaultValue(propertyName,
                mandant.getEnvironmentConfig().getEnvironment().propertyBooleanById_defaultValue(propertyName, defaultValue) ? true : false) ? "true" : "false";

        boolean hasBoolean = course.propertyBooleanWithName_defaultValue(propertyName, Boolean.parseBoolean(propertyValue));
        return hasBoolean;
    }

    public static boolean hasPropertyInherited_forIssue(String propertyName, ILPIssueDef issue, boolean defaultValue) {

        // Extends the course lookup one level: environment, then mandant, then course, then the
        // issue's own property, each level using the one above as its default.
        if (issue == null) {
            return defaultValue;
        }

        ILPCourseDef course = issue.getCourse();
        ILPMandant mandant = course.getEProduct().getMandantConfig().getMandant();

        String propertyValue = mandant.propertyBooleanById_defaultValue(propertyName,
                mandant.getEnvironmentConfig().getEnvironment().propertyBooleanById_defaultValue(propertyName, defaultValue)) ? "true" : "false";

        // The course value becomes the issue's default, so an issue without the property inherits
        // the course's result.
        String courseValue = Boolean.toString(course.propertyBooleanWithName_defaultValue(propertyName, Boolean.parseBoolean(propertyValue)));

        boolean hasBoolean = issue.propertyBooleanWithName_defaultValue(propertyName, Boolean.parseBoolean(courseValue));

        return hasBoolean;
    }

    public static boolean hasBeenGrantedAndFeatureAccess_forExercise(FeatureAccess access, ILPExercise exercise) {

        // Both the issue grant and the feature access for the exercise's group must hold; a null
        // exercise gives false.
        if (exercise == null) {
            return false;
        }

        if (!hasIssueBeenGranted(exercise.getIssue())) {
            return false;
        }

        return hasFeatureAccess_forExercise(access, exercise);
    }

    public static boolean hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(ILPExercise e) {

        // The current profile's exercise-level license permission is checked first; only when it
        // refuses does the check fall back to the issue and group.
        if (e == null) {
            return false;
        }

        if (ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isAllowedToToggleExerciseSolutionForExercise(e)) {
            return true;
        }

        return ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(e.getIssue(), e.getExerciseGroup());

    }

    public static boolean hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(ILPIssueDef issue, ExerciseGroup exerciseGroup) {

        // Feature access for the solution toggle on the issue and group wins; otherwise the
        // profile's license permission under the key "permission.toggle.exercise.answer.solution"
        // decides.
        boolean hasAccess = ILPBookHelper.hasFeatureAccess_forIssue_exerciseGroup(FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE, issue, exerciseGroup, false);
        if (hasAccess) return true;

        return ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isAllowedToToggleExerciseForIssue_exerciseGroup("permission.toggle.exercise.answer.solution",
                issue, exerciseGroup);

    }


    public static boolean hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(ILPExercise e) {

        // Correction counterpart of the solution toggle: exercise-level license permission first,
        // then issue and group.
        if (e == null) {
            return false;
        }

        if (ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isAllowedToToggleExerciseCorrectionForExercise(e)) {
            return true;
        }

        return ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(e.getIssue(), e.getExerciseGroup());
    }

    public static boolean hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(
        ILPIssueDef issue, ExerciseGroup exerciseGroup) {

        // Feature access for the correction toggle first, then the profile permission under
        // "permission.toggle.exercise.answer.correction".
        boolean hasAccess = ILPBookHelper.hasFeatureAccess_forIssue_exerciseGroup(FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE, issue, exerciseGroup, false);
        if (hasAccess) return true;

        return ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isAllowedToToggleExerciseForIssue_exerciseGroup("permission.toggle.exercise.answer.correction",
                issue, exerciseGroup);
    }

    public static boolean hasLicensePermissionToSendExerciseCorrectionPermission(ILPExercise e) {

        // Delegates entirely to the current profile's license permission manager, with no null
        // handling here.
        return ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isAllowedToSendExercisePermission(e);
    }

    public static boolean hasFeatureAccessToShowStatisticsPopup(ILPIssueDef issue, ExerciseGroup exerciseGroup) {

        // Statistics popup access for the issue and group, defaulting to false when nothing is
        // configured.
        return hasFeatureAccess_forIssue_exerciseGroup(FeatureAccess.FEATURE_ACCESS_EXERCISE_STATISTICS_POPUP, issue, exerciseGroup, false);
    }

    public static boolean isAllowedToggleAnswersForExercise(ILPExercise exercise) {

        // Starts from allowed; each enabled prevent feature may revoke it. With neither feature
        // enabled, or a null exercise (both checks then give false), the result is true.
        boolean isAllowed = true;

        boolean preventTopicToggleCheck = hasFeatureAccess_forExercise(FeatureAccess.FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_BEFORE_COMPLETED, exercise);
        boolean preventGrantedCheck = hasFeatureAccess_forExercise(FeatureAccess.FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_NOT_GRANTED, exercise);
        long countExercises = 0, countProcessedExercises = 0;

        // When enabled, every exercise of the issue's group must be processed. Example: 8
        // processed of 10 gives false; 10 of 10 continues to the grant check.
        if (preventTopicToggleCheck) {

            try {
                countProcessedExercises = ILPCourseManager.instance().countProcessedExercisesOfIssue_exerciseGroup(exercise.getIssue(), exercise.getExerciseGroup());
                countExercises = ILPCourseManager.instance().countExercisesOfIssue_exerciseGroup(exercise.getIssue(), exercise.getExerciseGroup());
            } catch (Exception e) {
                logger.error("Could not count exercises", e);
                // A counting failure denies toggling rather than allowing it.
                return false;
            }

            if (countProcessedExercises != countExercises) {
                isAllowed = false;
            }
        }

        if (!isAllowed) {
            return false;
        }

        // When enabled, the result becomes the issue's grant state.
        if (preventGrantedCheck) {
            isAllowed = ILPBookHelper.hasIssueBeenGranted(exercise.getIssue()) ? true : false;
        }

        return isAllowed;
    }

    public static boolean evaluateFeatureValueWithExerciseGroup(String value, ExerciseGroup exerciseGroup) {

        // Interprets a feature value: null gives false, "true" or "false" in any case gives that
        // boolean, anything else is treated as a comma-separated list of exercise group codes.
        if (value == null) {
            return false;
        }

        if (value.equalsIgnoreCase("true")) {
            return true;
        }

        if (value.equalsIgnoreCase("false")) {
            return false;
        }

        // evaluate value to an exerciseGroup
        boolean isEnabled = false;

        // A list value cannot match a missing group or the ANY group, so both give false.
        if (exerciseGroup == null || exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
            return false;
        }

        try {
            // Each entry is trimmed and compared as text with the group's code. Example: value "1,
            // 3" and a group whose code is 3 gives true; a group with code 2 gives false.
            String[] stringArray = value.split(",");
            for (String exerciseGroupCode : stringArray) {
                if (exerciseGroupCode.trim().equals("" + exerciseGroup.getCode())) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Could not evaluateFeatureValue: " + value + " for exerciseGroup: " + exerciseGroup);
        }

        return isEnabled;
    }

    public static ILPCourseDef associateCourseForCourse(ILPCourseDef course) {

        // Both associateCourseId and associateCourseReference must be non-blank before a fetch is
        // attempted; otherwise, or on a persistence error, the result is null.
        String associateCourseId = course.propertyStringWithName_defaultValue("associateCourseId", null);
        String associateCourseReference = course.propertyStringWithName_defaultValue("associateCourseReference", null);

        if (StringUtils.isNotBlank(associateCourseId) && StringUtils.isNotBlank(associateCourseReference)) {

            // fetch the course...

            try {
                return ILPCourseManager.instance().fetchCourseWithId_reference(associateCourseId, associateCourseReference);
            } catch (PersistenceException e) {
                logger.error("Could not fetch an associated course with courseId: " + associateCourseId + ", courseReference: " + associateCourseReference, e);
                return null;
            }
        }
        return null;
    }

    public static ILPIssueDef associateIssueForIssue(ILPIssueDef issue) {

        // An associate issue is looked up only when the property is non-blank and differs from the
        // issue's own id, so an issue cannot resolve to itself; the lookup stays within the same
        // course.
        String associateIssueId = issue.propertyStringWithName_defaultValue("associateIssueId", null);
        if (StringUtils.isNotBlank(associateIssueId) && (!associateIssueId.equals(issue.getIssueId()))) {

            // fetch the issue...

            try {
                return ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(associateIssueId, issue.getCourse().getCourseId(), issue.getCourse().getReference());
            } catch (PersistenceException e) {
                logger.error("Could not fetch an associated issue with associatedIssueId: " + associateIssueId, e);
                return null;
            }
        }

        return null;
    }


    public static String getAdditionalExerciseCSS(ILPIssueDef issue) {

        // if xassets/ILPExerciseAdditions.css resource is available, we use ILPExerciseAdditions.css, otherwise we use ILPBookAdditions.css.
        if (ILPBookHelper.hasExerciseAdditionsCSS(issue)) {
            // Prefers the xassets CSS when the resource can be found for this issue, otherwise the
            // assets file; both pass through getEmbeddedUrlIfEnabled.
            return getEmbeddedUrlIfEnabled("http://localhost/xassets/ILPExerciseAdditions.css", issue);
        }
        return getEmbeddedUrlIfEnabled("http://localhost/assets/ILPBookAdditions.css", issue);
    }

    public static String getAdditionalExerciseJS(ILPIssueDef issue) {

        // if xassets/ILPExerciseAdditions.js resource is available, we use ILPExerciseAdditions.js, otherwise we use ILPBookAdditions.js.
        if (ILPBookHelper.hasExerciseAdditionsJS(issue)) {
            // Same choice as getAdditionalExerciseCSS, for the JavaScript file.
            return getEmbeddedUrlIfEnabled("http://localhost/xassets/ILPExerciseAdditions.js", issue);
        }
        return getEmbeddedUrlIfEnabled("http://localhost/assets/ILPBookAdditions.js", issue);
    }


    public static String getEmbeddedUrlIfEnabled(String url, ILPIssueDef issue) {

        ILPResourceHtmlEmbedder resourceHtmlEmbedder = new ILPResourceHtmlEmbedder();
        // When the inherited disableResourceEmbedder property is true, the plain URL is returned;
        // otherwise the embedder fetches the resource for the issue and returns its encoded
        // resource URL.
        String embeddedUrl = (hasPropertyInherited_forCourse("disableResourceEmbedder", issue.getCourse(), false)) ? url : resourceHtmlEmbedder.fetchAndEncodeToResourcePkUrl(url, false, issue);

        return embeddedUrl;
    }

    public static boolean hasExerciseAdditionsJS(ILPIssueDef issue) {

        // check if xassets/ILPExerciseAdditions.js resource is available
        ILPResourceHtmlEmbedder resourceHtmlEmbedder = new ILPResourceHtmlEmbedder();
        // A fresh embedder is created per call; the script counts as present when the lookup
        // returns a non-null resource.
        return (resourceHtmlEmbedder.fetchResourceByIdentifierOrHref("http://localhost/xassets/ILPExerciseAdditions.js", false, issue) != null) ? true : false;
    }

    public static boolean hasExerciseAdditionsCSS(ILPIssueDef issue) {

        // check if xassets/ILPExerciseAdditions.css resource is available
        ILPResourceHtmlEmbedder resourceHtmlEmbedder = new ILPResourceHtmlEmbedder();
        // Same presence test as hasExerciseAdditionsJS, for the CSS file.
        return (resourceHtmlEmbedder.fetchResourceByIdentifierOrHref("http://localhost/xassets/ILPExerciseAdditions.css", false, issue) != null) ? true : false;
    }

    public static void createCitationWithSelectedText(String selectedText) {

        // Empty selections do nothing; otherwise the text gets a dashed separator, then "authors,
        // title (print code), mandant name, ISBN or reference", a closing separator, is copied to
        // the clipboard and a notice is shown. Uses the registry's current issue, which must be
        // set.
        if (selectedText.length() > 0) {

            ILPCourseProduct courseProduct = ILPBookRegistry.instance().getCurrentIssue().getCourse().getCourseProduct();
            selectedText += "\n--------------\n";
            selectedText += courseProduct.getAuthorsAsText() + ", ";
            selectedText += courseProduct.getTitle() + " (";
            selectedText += courseProduct.getPrintCode() + "), ";
            selectedText += courseProduct.getEProduct().getMandantConfig().getMandant().getName() + ", ";
            selectedText += courseProduct.getIsbnOrReference();
            selectedText += "\n--------------\n";
            ILPBaseRegistry.instance().getResourceHelper().copyToClipboard(selectedText);
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.citation.clipboard");
        }
    }

    /**
     * GLOSSARY related methods. The glossary is an issue of the course, referenced by the course property glossaryIssueId.
     *
     * Currently only capable for ILPCourseDef
     *
     */
    public boolean glossaryAvailableInCourse(ILPCourseDef course) {

        // A course has a glossary when it carries a glossaryIssueId property; only the property's
        // presence is tested, not whether the issue exists.
        ILPProperty property = course.propertyWithName_defaultProperty("glossaryIssueId", null);
        return (property != null);
    }

    public ILPTopic glossaryTopicForName_course(String name, ILPCourseDef course) {

        // evaluate the glossary issue Id
        ILPIssueDef glossaryIssue = null;
        ILPProperty property = course.propertyWithName_defaultProperty("glossaryIssueId", null);

        // Names that are null or longer than 100 characters, and courses without glossaryIssueId,
        // give null before any query is made.
        if (name == null || name.length() > 100) return null;
        if (property == null) return null;

        String glossaryIssueId = property.getValue();

        // first find the issueId
        ILPCourseManager courseManager = ILPCourseManager.instance();
        try {
            // A fetch failure is logged and leaves glossaryIssue null, which then returns null
            // below.
            glossaryIssue = courseManager.fetchIssueWithId_courseId_courseReference(glossaryIssueId, course.getCourseId(), course.getReference());
        } catch (PersistenceException e) {
            String message = String.format(Locale.ENGLISH, "Can't fetchIssueWithId. IssueId: %s, courseId: %s, courseReference: %s, Exception: %s",
                    glossaryIssueId, course.getCourseId(), course.getReference(), e.getMessage());
            logger.error(message);
        }

        if (glossaryIssue == null) return null;

        // Sets the minLength passed to the title search from the name length: up to 3 characters
        // gives 0, 4 gives -1, 5 gives -2, and longer names give -3. Example: "matrix" (6) gives
        // -3.
        int minLength = 0;
        if (name.length() <= 3) minLength=0; else
        if (name.length() == 4) minLength=-1; else
        if (name.length() == 5) minLength=-2; else
            minLength = -3;

        try {

            // Searches the glossary issue with like-matching and takes the first topic when
            // several match; any exception is logged and null returned.
            ILPTopic topic = courseManager.fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(name, minLength, true, true, glossaryIssue, course);
            return topic;

        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Error fetching topic with similar title: %s, minLength: %d, Reason: %s", name, minLength, e.getMessage()));
        }
        return null;
    }


    /**
     * Various
     *
     */

    public static String pathFragmentForUserDataInIssue(ILPIssueDef issue) {
        // Builds "UserData/courseId/courseReference/issueId/issueReference/", with a trailing
        // slash. Example: course C1/R1 and issue I1/R2 give "UserData/C1/R1/I1/R2/".
        String fragment = String.format("UserData/%s/", courseToIssueFragment(issue));
        return fragment;
    }

    private static String courseToIssueFragment(ILPIssueDef issue) {

        // Joins the four identifiers with slashes in this fixed order; the values are inserted as
        // they are.
        String userFolderForIssue = String.format("%s/%s/%s/%s", issue.getCourse().getCourseId(), issue.getCourse().getReference(),
                issue.getIssueId(), issue.getReference());
        return userFolderForIssue;
    }


    public static boolean isCloudAllowedForReason(CloudServiceType cloudServiceType, List<String> reasons) {

        // Network availability is read once, before the service type is examined.
        UIDevice uiDevice = UIDevice.currentDevice();
        boolean networkAvailable = uiDevice.networkAvailable(false);
        boolean hasUserFlagForCloud = false;
        boolean allowedToUseCloud = false;
        boolean loggedIn = false;

        switch (cloudServiceType) {

            case CLOUD_SERVICE_AMAZONS3 :

                // An exception while reading the settings leaves the affected flags false, so it
                // counts as a refusal.
                try {
                    loggedIn = ILPBookSettingsHelper.instance().isLoggedIn();
                    hasUserFlagForCloud = ILPBookSettingsHelper.instance().isSlaAccepted();
                    allowedToUseCloud = ILPBookRegistry.instance().isAllowedToUseCloud();
                } catch (Exception e) {
                    logger.warn("Could not fetch courses for authorization state registered.");
                }

                // Each failed condition is checked separately, so the caller's list receives every
                // applicable localized reason, not only the first; the list must be non-null and
                // modifiable for this service type.
                if (!networkAvailable) {
                    reasons.add(LocalizedString.getInstance().lookup("message.epub.notConnectedError"));
                    logger.warn("Cloud is not allowed, reason: Device has no network connection.");
                }

                if (!loggedIn) {
                    logger.warn("Cloud is not allowed, reason: User is not logged in.");
                    reasons.add(LocalizedString.getInstance().lookup("message.cloud.connection.refuse.not.logged.in"));
                }

                if (!hasUserFlagForCloud) {
                    reasons.add(LocalizedString.getInstance().lookup("message.cloud.connection.refuse.slaNotAccepted"));
                    logger.warn("Cloud is not allowed, reason: User has not accepted SLA.");
                }

                if (!allowedToUseCloud) {
                    reasons.add(LocalizedString.getInstance().lookup("message.cloud.user.notAllowed"));
                    logger.warn("Cloud is not allowed, reason: User has not allowed to use cloud, quota -1.");
                }

                // Allowed only when all four conditions hold.
                return (networkAvailable && loggedIn && hasUserFlagForCloud && allowedToUseCloud);

            case CLOUD_SERVICE_OTHER :
                // For other cloud services only network availability is required and no reasons
                // are added.
                return networkAvailable;

            default : return false;
        }
    }

    public static void checkClockTime() {

        // Does nothing when no cloud service is configured or the device has no network; otherwise
        // compares clocks and alerts the user on a mismatch.
        CloudServiceType cloudServiceType = ILPBookSettingsHelper.instance().getCloudServiceType();
        if (cloudServiceType.equals(CloudServiceType.CLOUD_SERVICE_NONE)) {
            return;
        }

        UIDevice uiDevice = UIDevice.currentDevice();
        if (!uiDevice.networkAvailable(false)) {
            return;
        }

        boolean showAlert = true;
        isLocalTimeCorresponding(showAlert);
    }

    public static boolean isLocalTimeCorresponding(boolean informUser) {

        // A null network time counts as matching, so the check passes when the network time cannot
        // be obtained.
        Date networkDate = SystemHelper.currentNetworkTime();
        Date localDate = new Date();
        long diffSeconds = 0;

        if (networkDate != null) {

            // The absolute difference is truncated to whole seconds. Example: 61.5 seconds apart
            // gives 61, which is over the 60-second tolerance; 60.9 seconds gives 60, which
            // passes.
            diffSeconds = Math.abs((localDate.getTime()) - (networkDate.getTime())) / (1000);
            if (diffSeconds > ILPBookHelper.NETWORK_TIME_TOLLERANCE_SECS) {

                // inform user
                logger.error("Users local time is shifted by: " + diffSeconds + " seconds. Inform him with an alert.");
                if (informUser) {
                    // The alert is shown only when the caller asks for it; the mismatch is logged
                    // and false returned either way.
                    ILPBaseRegistry.instance().getViewHelper().showAlertView_titleCode(LocalizedString.nls("message.network.time.difference", diffSeconds), "title.warning", false);
                }

                return false;
            }
        }

        return true;
    }

    public static String formatNodeId(String prefix, int chNumber, String nodeId) {

        // Null or empty ids give null. Example with prefix "ch" and chapter 2: "5a" becomes
        // "ch-2-5a" when startsNumeric accepts it.
        if (StringUtils.isEmpty(nodeId)) return null;

        // nodeId starts numeric: prefix it with prefix and chapter number
        if (StringHelper.startsNumeric(nodeId)) {

            // prefix it..
            nodeId = prefix + "-" + chNumber + "-" + nodeId;
        }
        // at most one dash: keep the part after the dash and prefix it
        else if (nodeId.indexOf("-") == nodeId.lastIndexOf("-")) {

            // prefix it..
            nodeId = prefix + "-" + chNumber + "-" + nodeId.substring(nodeId.lastIndexOf("-")+1);
        }

        return nodeId;
    }

    /**
     * Each constant carries an integer code, and the lookup map turns a code back into its
     * constant.
     */
    public enum SynchronizedDataStrategy {

        SYNCHRONIZED_DATA_IMPORT(1), SYNCHRONIZED_DATA_DELETE(2), SYNCHRONIZED_DATA_ASK(3);
        private int code;

        private SynchronizedDataStrategy(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Filled once in the static block; unknown codes map to nothing.
         */
        private static final Map<Integer,SynchronizedDataStrategy> lookup = new HashMap<Integer,SynchronizedDataStrategy>();

        static {
            for (SynchronizedDataStrategy s : EnumSet.allOf(SynchronizedDataStrategy.class))
                lookup.put(s.getCode(), s);
        }

        public static SynchronizedDataStrategy get(int code) {
            // Returns null for a code with no constant, for example 4.
            return lookup.get(code);
        }

        public static SynchronizedDataStrategy get(String code) {
            // Integer.parseInt throws NumberFormatException for non-numeric text such as "ask";
            // numeric text with no constant gives null.
            int n = Integer.parseInt(code);
            return lookup.get(n);
        }
    }
}
