/*
 * Process-wide view state: windows open for topics and exercises, which of them was used last,
 * notes and courses flagged busy or in a quiz, extra controllers per course, and a short-lived
 * table-of-contents lockout per course. Adding a busy topic or exercise window also records it as
 * the last accessed external window and turns on the external-focus flag. Removing it clears that
 * record only when the same object is removed. The TOC methods send events through the view
 * mediator, so setViewMediator must run before disableMasterToc, enableMasterToc or an expiring
 * isTocDisabled check. The fields are shared through instance() and have no locking.
 */
package ch.miretec.ilp.co;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.PrintHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.vc.ILPAdditionalDetailViewController;
import ch.miretec.ilp.vc.ILPAdditionalViewController;
import ch.miretec.ilp.view.ILPViewMediator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class ILPViewRegistry {

    private static ILogger logger = ILPLogManager.getLogger(ILPViewRegistry.class);
    private Map<String, ILPAdditionalDetailViewController> additionalDetailControllerMap = new HashMap<>();
    private Map<String, ILPAdditionalViewController> additionalControllerMap = new HashMap<>();
    private ILPViewMediator viewMediator;
    private PrintHelper printHelper;
    private ILPViewControllerFactory viewControllerFactory = new ILPViewControllerFactory();
    private String activePerspectiveId;
    private boolean didShowUpdateMessage;
    private Set<ILPNote> busyNotes = new HashSet<>();
    /**
     * Insertion order is kept, so getBusyTopicWindows iterates topics in the order they were first
     * added. The value is whatever window object the caller passed, and it may be null.
     */
    private LinkedHashMap<ILPTopic, Object> busyTopicWindows = new LinkedHashMap<>();
    private LinkedHashMap<ILPExercise, Object> busyExerciseWindows = new LinkedHashMap<>();
    private Set<ILPCourseDef> quizzingCourses = new HashSet<>();
    private Object lastAccessedExternalWindow;
    private boolean focusOnExternalWindow;
    private AbstractPerspectiveHelper perspectiveHelper;
    private Map<String, String> htmlContent = new HashMap<>();
    /**
     * Starts as an empty string, not null, so the getter returns "" rather than the home directory
     * until someone sets null.
     */
    private String lastAccessedFilePickerDirectory = "";
    /**
     * Keyed by course, not by issue, so every issue of one course shares a lockout. A null value
     * means the TOC is enabled.
     */
    private Map<ILPCourseDef, DateTime> tocDisabled = new HashMap<>();

//<editor-fold desc="Busy exercise and topic list">
    public void addBusyTopic(ILPTopic topic, Object busyWindow) {

        // A null topic is ignored. Adding a topic again replaces its window and marks the new
        // window as last accessed.
        if (topic != null) {
            busyTopicWindows.put(topic, busyWindow);
            setLastAccessedExternalWindow(busyWindow);
        }

    }

    public void removeBusyTopic(ILPTopic topic) {

        final Object busyTopic = busyTopicWindows.remove(topic);

        // Compares by identity. Removing a topic that is not in the map yields null, which clears
        // the record only if it was already null.
        if (busyTopic == lastAccessedExternalWindow) {
            lastAccessedExternalWindow = null;
        }
    }

    public boolean isTopicBusy(ILPTopic topic) {

        return busyTopicWindows.containsKey(topic);
    }

    public Object busyTopicWindow(ILPTopic topic) {

        return busyTopicWindows.get(topic);
    }

    public LinkedHashMap<ILPTopic, Object> getBusyTopicWindows() {

        return busyTopicWindows;
    }

    public void addBusyExercise(ILPExercise exercise, Object busyWindow) {

        if (exercise != null) {
            busyExerciseWindows.put(exercise, busyWindow);
            setLastAccessedExternalWindow(busyWindow);
        }
    }

    public void removeBusyExercise(ILPExercise exercise) {

        final Object busyExercise = busyExerciseWindows.remove(exercise);

        if (busyExercise == lastAccessedExternalWindow) {
            lastAccessedExternalWindow = null;
        }
    }

    public boolean isExerciseBusy(ILPExercise exercise) {

        return busyExerciseWindows.containsKey(exercise);
    }

    public Object busyExerciseWindow(ILPExercise exercises) {

        return busyExerciseWindows.get(exercises);
    }

    public LinkedHashMap<ILPExercise, Object> getBusyExerciseWindows() {

        return busyExerciseWindows;
    }

    /**
     * Empties both maps but leaves lastAccessedExternalWindow and focusOnExternalWindow as they
     * were.
     */
    public void clearBusyExerciseAndTopicList() {

        busyTopicWindows.clear();
        busyExerciseWindows.clear();
    }

    public Object getLastAccessedExternalWindow() {

        return lastAccessedExternalWindow;
    }

    public void setLastAccessedExternalWindow(Object lastAccessedExternalWindow) {

        this.lastAccessedExternalWindow = lastAccessedExternalWindow;

        // Passing null clears the window but does not reset the focus flag. Only
        // setFocusOnExternalWindow(false) turns it off.
        if (lastAccessedExternalWindow != null) {
            setFocusOnExternalWindow(true);
        }

    }

    public boolean isFocusOnExternalWindow() {

        return focusOnExternalWindow;
    }

    public void setFocusOnExternalWindow(boolean focusOnExternalWindow) {

        this.focusOnExternalWindow = focusOnExternalWindow;
    }


//</editor-fold>

//<editor-fold desc="Busy notes">
    public void addBusyNote(ILPNote note) {

        busyNotes.add(note);
    }

    /**
     * Takes a SharingModel while add takes an ILPNote, so membership depends on that type's equals
     * and hashCode.
     */
    public void removeBusyNote(SharingModel note) {

        busyNotes.remove(note);
    }

    public boolean isNoteBusy(SharingModel note) {

        return busyNotes.contains(note);
    }


//</editor-fold>

//<editor-fold desc="Quiz marked">
    public void addQuizzingCourse(ILPCourseDef course) {

        quizzingCourses.add(course);
    }

    public void removeQuizzingCourse(ILPCourseDef course) {

        quizzingCourses.remove(course);
    }

    public boolean isCourseQuizzing(ILPCourseDef course) {

        return quizzingCourses.contains(course);
    }


//</editor-fold>

    private static ILPViewRegistry sharedInstance = new ILPViewRegistry();

    /**
     * The instance is created eagerly when the class loads, and every caller shares it.
     */
    public static ILPViewRegistry instance() {

        return sharedInstance;
    }

    public ILPViewMediator getViewMediator() {

        return viewMediator;
    }

    public void setViewMediator(ILPViewMediator viewMediator) {

        this.viewMediator = viewMediator;
    }

    public PrintHelper getPrintHelper() {

        return printHelper;
    }

    public void setPrintHelper(PrintHelper printHelper) {

        this.printHelper = printHelper;
    }

    public ILPViewControllerFactory getViewControllerFactory() {

        return viewControllerFactory;
    }

    public void setViewControllerFactory(ILPViewControllerFactory viewControllerFactory) {

        this.viewControllerFactory = viewControllerFactory;
    }

    public String getActivePerspectiveId() {

        return activePerspectiveId;
    }

    public void setActivePerspectiveId(String activePerspectiveId) {

        this.activePerspectiveId = activePerspectiveId;
    }

    public boolean didShowUpdateMessage() {

        return didShowUpdateMessage;
    }

    public void setDidShowUpdateMessage(boolean didShowUpdateMessage) {

        this.didShowUpdateMessage = didShowUpdateMessage;
    }

    public void setAdditionalDetailController_forCourse(ILPAdditionalDetailViewController controller,
            ILPCourseDef course) {

        // Null arguments are silently ignored. A second controller with the same course and
        // controller name replaces the first.
        if (course == null || controller == null) return;

        additionalDetailControllerMap.put(this.formatAdditionalControllerKey(course, controller.getControllerName
                ()), controller);
    }

    public ILPAdditionalDetailViewController getAdditionalDetailController_forCourse_withControllerName(
            ILPCourseDef course, String viewNameKey) {

        // A null or empty name yields null, as does a name that was never registered for this
        // course.
        if (course == null || StringHelper.isEmpty(viewNameKey)) return null;

        return additionalDetailControllerMap.get(this.formatAdditionalControllerKey(course, viewNameKey));

    }

    public void setAdditionalController_forCourse(ILPAdditionalViewController controller,
            ILPCourseDef course) {

        if (course == null || controller == null) return;

        additionalControllerMap.put(this.formatAdditionalControllerKey(course, controller.getControllerName()), controller);
    }

    public ILPAdditionalViewController getAdditionalController_forCourse_withControllerName(
            ILPCourseDef course, String viewNameKey) {

        if (course == null || StringHelper.isEmpty(viewNameKey)) return null;

        return additionalControllerMap.get(this.formatAdditionalControllerKey(course, viewNameKey));

    }

    /**
     * Returns the style to switch to for currentIssue, or null when it matches the current issue's
     * style. A null issue yields the tab-bar master-detail default.
     */
    public ILPViewTypes.PresentationStyle detectPresentationStyleChangeForIssue(ILPIssueDef currentIssue) {

        if (currentIssue == null) {
            return ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL;
        }

        // The comparison baseline is the book registry's current issue, not any state held here.
        final ILPIssueDef issueInHierarchy = ILPBookRegistry.instance().getCurrentIssue();
        final String issuePresentationStyle;

        // eTest courses are forced to fullscreen whatever their presentationStyle property says.
        if (currentIssue.getCourse().isETest()) {
            issuePresentationStyle = ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_FULLSCREEN.getCode();
        } else {
            issuePresentationStyle = currentIssue.propertyStringWithName_defaultValue(
                    "presentationStyle",
                    ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL.getCode());
        }

        // With no current issue there is nothing to compare, so the candidate style is always
        // returned.
        if (issueInHierarchy != null) {

            // A current eTest issue returns fullscreen before any comparison, even if the new
            // issue's style would differ.
            if (issueInHierarchy.getCourse().isETest()) {
                return ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_FULLSCREEN;
            }

            final String issueInHierarchyPresentationStyle = issueInHierarchy.propertyStringWithName_defaultValue(
                    "presentationStyle",
                    ILPViewTypes.PresentationStyle
                            .PRESENTATION_STYLE_TABBAR_MASTER_DETAIL.getCode());

            // Style already matches.
            if (issueInHierarchyPresentationStyle.equals(issuePresentationStyle)) {
                // Example: both issues lack the property, so both resolve to the master-detail
                // code, they are equal, and null tells the caller no change is needed.
                return null;
            }

        }

        return ILPViewTypes.PresentationStyle.get(issuePresentationStyle);
    }


    /**
     * Builds keys of the form "<course reference>#<controller name>" from courseIdReference, the
     * same key for storing and looking up. A controller named "notes" is therefore found only
     * under that course's reference plus "#notes".
     */
    private String formatAdditionalControllerKey(ILPCourseDef course, String viewNameKey) {
        return AbstractPerspectiveHelper
                .courseIdReference(course) + "#" + viewNameKey;
    }

    public AbstractPerspectiveHelper getPerspectiveHelper() {
        return perspectiveHelper;
    }

    public void setPerspectiveHelper(AbstractPerspectiveHelper perspectiveHelper) {
        this.perspectiveHelper = perspectiveHelper;
    }

    public Map<String, String> getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(Map<String, String> htmlContent) {
        this.htmlContent = htmlContent;
    }

//<editor-fold desc="File picker dialog">
    public String getLastAccessedFilePickerDirectory() {
        // Falls back to the user's home directory only when the field has been set to null.
        return lastAccessedFilePickerDirectory == null ? SystemHelper.userHomeDirectory() : lastAccessedFilePickerDirectory;
    }

    public void setLastAccessedFilePickerDirectory(String lastAccessedFilePickerDirectory) {
        this.lastAccessedFilePickerDirectory = lastAccessedFilePickerDirectory;
    }
//</editor-fold>

//<editor-fold desc="TOC (MasterToc) disabled for course">
    public DateTime getTocDisabled(ILPIssueDef issue) {

        if (issue == null) return null;

        // A course stored with a null time and a course never stored both yield null.
        if (tocDisabled.containsKey(issue.getCourse()))
            return tocDisabled.get(issue.getCourse());

        return null;

    }

    public void setTocDisabled(ILPIssueDef issue, DateTime lastTime) {

        if (issue == null) return;

        tocDisabled.put(issue.getCourse(), lastTime);

    }

    public boolean isTocDisabled(ILPIssueDef issue) {

        if (issue == null) return false;

        final DateTime tocDisabledDate = getTocDisabled(issue);

        if (tocDisabledDate == null) return false;

        // Makes the lockout expire on its own. If the TOC was disabled at 10:00:00, a check at
        // 10:00:01 returns true. A check at 10:00:03 finds the time before 10:00:01, re-enables
        // the TOC and returns false.
        if (tocDisabledDate.isBefore(DateTime.now().minusSeconds(2))) {
            // Disabled for more than 2 seconds, enable the master toc.
            logger.warn("Toc is longer blocked than 2 seconds. Enable toc.");
            // Sends the enableToc event and stores null, so later checks return false without
            // logging again.
            enableMasterToc(issue);
            return false;
        }

        return true;
    }

    public void disableMasterToc(ILPIssueDef issue) {
        // The issue is passed to listeners under the key "issue". enableMasterToc uses the same
        // key.
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("issue", issue);

        // Fails with a NullPointerException if no view mediator has been set. The event goes out
        // before the timestamp is stored.
        instance().getViewMediator().sendEvent("disableToc", userInfo);
        // Records the disable time that isTocDisabled measures the two-second expiry from. A null
        // issue sends the event but stores nothing.
        setTocDisabled(issue, DateTime.now());
    }

    public void enableMasterToc(ILPIssueDef issue) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("issue", issue);

        instance().getViewMediator().sendEvent("enableToc", userInfo);
        // Stores null rather than removing the course, which getTocDisabled treats the same as
        // never disabled.
        setTocDisabled(issue, null);
    }
//</editor-fold>

}
