/*
 * Assembles the dashboard and search pages as HTML strings by loading templates by name and
 * filling their ${...} placeholders with data from the current issue and its course. getDashboard
 * starts from the dashboard structure template, inserts a content grid, and appends one widget per
 * requested type. Each widget has its own fill method, which loads a widget template, adds labels
 * and item rows, and returns the text for ${widgetContent}. search builds a page with back
 * navigation and a search block, while getMatchList and getLinkList render the fragments for
 * matched words and for search hits grouped by issue. Every public entry point passes its result
 * through finalizeHtml last.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPBaseSettingsFilter;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewTypes;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPDashboardHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

    //****************************************************************************************************************
    // VARIABLES

    private static ILogger logger = ILPLogManager.getLogger(ILPDashboardHTMLBuilder.class);

    /**
     * Same controller object that is handed to the superclass constructor.
     */
    private ILPBaseWebViewNavigationHandler detailViewController;
    /**
     * Supplies the issue pk, course, title and boolean properties that nearly every fill method
     * reads; it is dereferenced without null checks, so it must be non-null.
     */
    private ILPIssueDef currentIssue;


    //****************************************************************************************************************
    // INITIALIZATION

    public ILPDashboardHTMLBuilder(ILPAbstractDetailViewController detailViewController, ILPIssueDef currentIssue) {
        super(null, detailViewController);
        this.detailViewController = detailViewController;
        this.currentIssue = currentIssue;
    }


    //****************************************************************************************************************
    // IMPLEMENTATION

    /**
     * Provides the Dashboard HTML.
     *
     * @param dashboardWidgets          to show on the Dashboard View.
     * @param isCurrentIssueMoreParted  if true the dashboard title is shown, otherwise it is hidden.
     */
    public String getDashboard(List<ILPViewTypes.DashboardWidget> dashboardWidgets,
                               boolean isCurrentIssueMoreParted) {
        // Same structure template that search() starts from, taken from getStructureHtml.
        String html = getStructureHtml();
        // Only the structure template's ${issuePk} is filled here, before the widgets are
        // inserted; widget rows that need an issue pk, such as TOC and exercise group items, fill
        // their own.
        html = fillDashboardContentGrid(rfo("${issuePk}", "" + currentIssue.getPk(), html),
                dashboardWidgets, isCurrentIssueMoreParted);
        return finalizeHtml(html);
    }

    private String fillDashboardContentGrid(String html, List<ILPViewTypes.DashboardWidget> dashboardWidgets, boolean isCurrentIssueMoreParted) {
        String dashboardContentGridHtml = loadTemplateWithName("templates/dashboard/dashboardContentGridTemplate.html");
        // Exactly one of the two placeholders is set per call: a more-parted issue gets the
        // dashboard label in ${title}, any other gets the gHidden class in ${hideDashboardTitle}.
        if (isCurrentIssueMoreParted) {
            dashboardContentGridHtml = rfo("${title}", nls("label.dashboard"), dashboardContentGridHtml);
        } else {
            dashboardContentGridHtml = rfo("${hideDashboardTitle}", "gHidden", dashboardContentGridHtml);
        }
        // The widgets are built into the grid template first, and the finished grid then replaces
        // ${content} in the page.
        return replaceOrReturn(html, "${content}", fillDashboardWidgets(dashboardContentGridHtml, dashboardWidgets));
    }

    /**
     * Renders the widgets in list order into the grid's ${gridItems}; a null list throws before
     * the loop body runs, and an empty one yields an empty ${gridItems}.
     */
    private String fillDashboardWidgets(String dashboardContentGridHtml, List<ILPViewTypes.DashboardWidget> dashboardWidgets) {
        StringBuilder widgetsHtmlBuilder = new StringBuilder(1000);
        // The widget frame is loaded once and reused for every widget, since each fill call
        // returns a new string and leaves this one untouched.
        String dashboardWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetTemplate.html");
        for (ILPViewTypes.DashboardWidget dashboardWidget : dashboardWidgets) {
            // The try wraps one widget, so an exception from any fill method drops only that
            // widget and the loop goes on with the next; an example is the goto widget when no
            // goto property is set.
            try {
                String invokedDashboardWidgetHtml;

                String dashboardWidgetTitle;
                String dashboardWidgetCssName;
                switch (dashboardWidget) {
                    case DASHBOARD_WIDGET_BOOKMARKS:
                        invokedDashboardWidgetHtml = fillWidgetBookmarks(dashboardWidgetHtml);
                        dashboardWidgetTitle = nls("dashboard.label.bookmarks");
                        dashboardWidgetCssName = ILPViewTypes.DashboardWidget.DASHBOARD_WIDGET_BOOKMARKS.getName();
                        break;
                    case  DASHBOARD_WIDGET_TOC:
                        invokedDashboardWidgetHtml = fillWidgetToc(dashboardWidgetHtml);
                        dashboardWidgetTitle = nls("dashboard.label.toc");
                        dashboardWidgetCssName = ILPViewTypes.DashboardWidget.DASHBOARD_WIDGET_TOC.getName();
                        break;
                    case DASHBOARD_WIDGET_EXERCISE_GROUPS:
                        invokedDashboardWidgetHtml = fillWidgetExerciseGroups(dashboardWidgetHtml);
                        dashboardWidgetTitle = nls("dashboard.label.exerciseGroups");
                        dashboardWidgetCssName = ILPViewTypes.DashboardWidget.DASHBOARD_WIDGET_EXERCISE_GROUPS.getName();
                        break;
                    case DASHBOARD_WIDGET_SEARCH:
                        invokedDashboardWidgetHtml = fillWidgetSearch(dashboardWidgetHtml);
                        dashboardWidgetTitle = nls("dashboard.label.search");
                        dashboardWidgetCssName = ILPViewTypes.DashboardWidget.DASHBOARD_WIDGET_SEARCH.getName();
                        break;
                    case DASHBOARD_WIDGET_GOTO:
                        invokedDashboardWidgetHtml = fillWidgetGoto(dashboardWidgetHtml);
                        // The goto widget is the only one given an empty title.
                        dashboardWidgetTitle = "";
                        dashboardWidgetCssName = ILPViewTypes.DashboardWidget.DASHBOARD_WIDGET_GOTO.getName();
                        break;
                    case DASHBOARD_WIDGET_QUIZ:
                        // skip Quiz Dashboard if not needed for the current Course
                        if(ILPQuizHelper.getExerciseGroupsForQuizOfCourse(currentIssue.getCourse()).size() < 1){
                            continue;
                        }
                        invokedDashboardWidgetHtml = fillWidgetQuiz(dashboardWidgetHtml);
                        dashboardWidgetTitle = nls("label.quiz");
                        dashboardWidgetCssName = ILPViewTypes.DashboardWidget.DASHBOARD_WIDGET_QUIZ.getName();
                        break;
                    // Widget types without a case here are omitted silently, with no log entry.
                    default:
                        // skip this case
                        continue;
                }

                // The inner call fills ${widgetTitle} and the outer call fills ${widgetTypeCss};
                // for example, the bookmarks widget gets DASHBOARD_WIDGET_BOOKMARKS.getName() as
                // its CSS name.
                invokedDashboardWidgetHtml = rfo("${widgetTypeCss}", dashboardWidgetCssName, rfo("${widgetTitle}",
                        dashboardWidgetTitle, invokedDashboardWidgetHtml));
                widgetsHtmlBuilder.append(invokedDashboardWidgetHtml);
            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace, and nothing is
                // appended for this widget.
                logger.warn("Skipped widgetItem, reason: " + e.getMessage());
            }
        }
        return replaceOrReturn(dashboardContentGridHtml, "${gridItems}", widgetsHtmlBuilder.toString());
    }

    private String fillWidgetToc(String html) {
        String tocWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetTocTemplate.html");
        // The label keys are applied before the item rows are inserted, so issue titles never pass
        // through this label step.
        tocWidgetHtml = raol("dashboard.label.toc.gotoLastTopic", tocWidgetHtml);
        tocWidgetHtml = raol("dashboard.label.toc.allIssues", tocWidgetHtml);
        String content = fillWidgetTocItems(tocWidgetHtml);
        return replaceOrReturn(html, "${widgetContent}", content);
    }

    private String fillWidgetTocItems(String html) {
        String tocItemWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetTocItemTemplate.html");
        StringBuilder widgetTocItemsHtmlBuilder = new StringBuilder(200);
        // One row per issue of the course, in the order getIssues returns them, each with its own
        // title and pk; issues with pks 3 and 8 give two rows carrying 3 and 8.
        for (ILPIssueDef issue : currentIssue.getCourse().getIssues()) {
            String invokedWidgetTocItemHtml = rfo("${title}", issue.getTitle(), tocItemWidgetHtml);
            invokedWidgetTocItemHtml = rfo("${issuePk}", "" + issue.getPk(), invokedWidgetTocItemHtml);
            widgetTocItemsHtmlBuilder.append(invokedWidgetTocItemHtml);
        }
        return replaceOrReturn(html, "${widgetTocItems}", widgetTocItemsHtmlBuilder.toString());
    }

    private String fillWidgetExerciseGroups(String html) {
        String exerciseGroupsWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetExerciseGroupTemplate.html");
        exerciseGroupsWidgetHtml = fillWidgetExerciseGroupItems(exerciseGroupsWidgetHtml);
        return replaceOrReturn(html, "${widgetContent}", exerciseGroupsWidgetHtml);
    }

    /**
     * One row per exercise group of the course, with its plural label and group code.
     */
    private String fillWidgetExerciseGroupItems(String html) {
        String exerciseGroupItemWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetExerciseGroupItemTemplate.html");

        List<ILPExercise.ExerciseGroup> exerciseGroups = new ArrayList<>();
        StringBuilder widgetExerciseGroupItemsHtmlBuilder = new StringBuilder(200);
        try {
            // A PersistenceException from this fetch is swallowed and the list stays empty, so the
            // widget shows no rows instead of failing.
            exerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfCourse(currentIssue.getCourse());
        } catch (PersistenceException e) { }
        for (ILPExercise.ExerciseGroup group : exerciseGroups) {
            String invokedWidgetExerciseGroupItemHtml = rfo("${label}", group.localizedPluralName(), exerciseGroupItemWidgetHtml);
            invokedWidgetExerciseGroupItemHtml = rfo("${exerciseGroupCode}", "" + group.getCode(), invokedWidgetExerciseGroupItemHtml);
            // Every row carries the current issue's pk, whichever group it shows.
            invokedWidgetExerciseGroupItemHtml = rfo("${issuePk}", "" + currentIssue.getPk(), invokedWidgetExerciseGroupItemHtml);
            widgetExerciseGroupItemsHtmlBuilder.append(invokedWidgetExerciseGroupItemHtml);
        }
        return replaceOrReturn(html, "${exerciseGroupItems}", widgetExerciseGroupItemsHtmlBuilder.toString());
    }

    private String fillWidgetSearch(String html) {
        String searchWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetSearchTemplate.html");
        // The search widget needs only its placeholder label.
        String content = raol("dashboard.label.placeholder.search", searchWidgetHtml);
        return replaceOrReturn(html, "${widgetContent}", content);
    }

    /**
     * Reuses the search widget template and rewrites its command and label placeholder into a goto
     * variant. The issue properties are checked in the order node id, page, tag, and the first one
     * set to true wins. With none set it throws, and fillDashboardWidgets then logs a warning and
     * omits the widget.
     */
    private String fillWidgetGoto(String html) throws Exception {
        String gotoWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetSearchTemplate.html");
        String content;
        if(currentIssue.propertyBooleanWithName_defaultValue("toolbarGotoNodeId", false)){
            // The data-command attribute changes from search to gotoNode, so the field triggers a
            // different command.
            content = rfo("data-command=\"search\"", "data-command=\"gotoNode\"", gotoWidgetHtml);
            // Only the placeholder name changes here; this method fills neither the old label nor
            // the new one.
            content = rfo("${dashboard.label.search}", "${label.toolitem.goto.node}", content);
        } else if (currentIssue.propertyBooleanWithName_defaultValue("toolbarGotoPage", false)){
            content = rfo("data-command=\"search\"", "data-command=\"gotoPage\"", gotoWidgetHtml);
            content = rfo("${dashboard.label.search}", "${label.toolitem.goto.pageNumber}", content);
        } else if (currentIssue.propertyBooleanWithName_defaultValue("toolbarGotoTag", false)){
            content = rfo("data-command=\"search\"", "data-command=\"gotoTag\"", gotoWidgetHtml);
            content = rfo("${dashboard.label.search}", "${label.toolitem.goto.tag}", content);
        } else {
            throw new Exception("Display goto widget requested but not allowed to do so");
        }
        return replaceOrReturn(html, "${widgetContent}", content);
    }

    /**
     * In simple UI mode the widget lists all topic and exercise bookmarks of the registry's
     * current course. Otherwise it shows a label and at most five topic bookmarks of the current
     * issue's course.
     */
    private String fillWidgetBookmarks(String html) {
        String bookmarksWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetBookmarksTemplate.html");
        if (ILPSettingsHelper.instance().isSimpleUI()){
            String content = fillWidgetBookmarkItems(bookmarksWidgetHtml);
            return replaceOrReturn(html, "${widgetContent}", content);
        }
        String content = raol("dashboard.label.actualBookmarks", bookmarksWidgetHtml);
        content = fillWidgetRecentBookmarkItems(content);
        return replaceOrReturn(html, "${widgetContent}", content);
    }

    /**
     * Returns up to two copies of the bookmarks template, topics first and exercises second, each
     * with its own heading and rows, joined by <br> when both exist. With no bookmarks of either
     * kind it returns an empty string, so the widget content is empty.
     */
    private String fillWidgetBookmarkItems(String html) {
        String bookmarkItemWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetBookmarkItemTemplate.html");
        StringBuilder widgetBookmarkItemsHtmlBuilder = new StringBuilder();
        String topicBookmarks = "";
        List<ILPTopic> topicBookmarkList = new ArrayList<>();
        try {
            // Any exception from the fetch is ignored and handled like an empty list.
            topicBookmarkList = ILPCourseManager.instance().prepareFetchedResultsControllerWithTopicBookmarksOfCourse(ILPBookRegistry.instance().getCurrentCourse());
        } catch (Exception ignored) {
        }
        if( CollectionUtils.isNotEmpty(topicBookmarkList) ){
            // The topic section starts as a fresh copy of the template passed in.
            topicBookmarks = html;
            // The heading joins the bookmarks title and the TOC title with the %s: %s format,
            // giving "<bookmarks title>: <toc title>".
            topicBookmarks = rfo("${dashboard.label.actualBookmarks}", String.format("%s: %s", nls("label.course.bookmarks.title"),
                    nls("label.course.toc.title")), topicBookmarks);
            String invokedWidgetBookmarkItemHtml;
            for (ILPTopic bookmarkedTopic : topicBookmarkList) {
                try {
                    // Each topic row uses the dashboardTopic model with the topic title as label;
                    // if one topic fails, it is logged and only its row is left out.
                    invokedWidgetBookmarkItemHtml = rfo("${model}", "dashboardTopic", rfo("${label}",bookmarkedTopic.getTitle(), bookmarkItemWidgetHtml));
                    widgetBookmarkItemsHtmlBuilder.append(rfo("${pk}", String.valueOf(bookmarkedTopic.getPk()), invokedWidgetBookmarkItemHtml));
                } catch (Exception e) {
                    logger.error("Could not create bookmarked topic item. topic: " + bookmarkedTopic, e);
                }
            }
            topicBookmarks = rfo("${bookmarkItems}", widgetBookmarkItemsHtmlBuilder.toString(), topicBookmarks);
        }

        // A fresh builder keeps the topic rows out of the exercise section.
        widgetBookmarkItemsHtmlBuilder = new StringBuilder();
        List<ILPExercise> exerciseBookmarkList = new ArrayList<>();
        try {
            exerciseBookmarkList = ILPCourseManager.instance().prepareFetchedResultsControllerWithExerciseBookmarksOfCourse(ILPBookRegistry.instance().getCurrentCourse());
        } catch (Exception ignored) {
        }
        if (CollectionUtils.isNotEmpty(exerciseBookmarkList)) {
            // The <br> separator is added only when a topic section was built.
            if (StringUtils.isNotBlank(topicBookmarks)) {
                topicBookmarks += "<br>";
            }
            topicBookmarks += html;
            // The topic section's heading and ${bookmarkItems} are already filled, so these
            // replacements on the combined string reach the exercise section just appended.
            topicBookmarks = rfo("${dashboard.label.actualBookmarks}", String.format("%s: %s", nls("label.course.bookmarks.title"),
                    nls("label.course.exercises")), topicBookmarks);
            String invokedWidgetBookmarkItemHtml;
            for (ILPExercise bookmarkedExercise : exerciseBookmarkList) {
                try {
                    // Exercise rows use the dashboardExercise model.
                    invokedWidgetBookmarkItemHtml = rfo("${model}", "dashboardExercise", rfo("${label}",bookmarkedExercise.getTitle(), bookmarkItemWidgetHtml));
                    widgetBookmarkItemsHtmlBuilder.append(rfo("${pk}", String.valueOf(bookmarkedExercise.getPk()), invokedWidgetBookmarkItemHtml));
                } catch (Exception e) {
                    logger.error("Could not create bookmarked exercise item. exercise: " + bookmarkedExercise, e);
                }
            }
            topicBookmarks = rfo("${bookmarkItems}", widgetBookmarkItemsHtmlBuilder.toString(), topicBookmarks);
        }

        return topicBookmarks;
    }

    /**
     * Takes the topic bookmarks of the current issue's course, ordered by ZLASTACCESS, keeps the
     * first five and renders each as a dashboardTopic row.
     */
    private String fillWidgetRecentBookmarkItems(String html) {
        String bookmarkItemWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetBookmarkItemTemplate.html");
        StringBuilder widgetBookmarkItemsHtmlBuilder = new StringBuilder(200);
        List<ILPTopic> bookmarks = new ArrayList<>();
        try {
            // A PersistenceException leaves the list empty, which gives an empty ${bookmarkItems}.
            bookmarks = ILPCourseManager.instance().prepareFetchedResultsControllerWithTopicBookmarksOfCourseOrderBy(currentIssue.getCourse(), "ZLASTACCESS", false);
        } catch (PersistenceException e) { }

        // get a sublist
        if (!bookmarks.isEmpty()) {
            // Caps the count at five: 8 bookmarks give 5 rows and 3 give 3.
            int extracting = bookmarks.size() <= 5 ? bookmarks.size() : 5;
            bookmarks = bookmarks.subList(0, extracting);
        }

        String invokedWidgetBookmarkItemHtml = "";
        for (ILPTopic bookmarkedTopic : bookmarks) {
            invokedWidgetBookmarkItemHtml = rfo("${model}", "dashboardTopic", rfo("${label}",bookmarkedTopic.getTitle(), bookmarkItemWidgetHtml));
            widgetBookmarkItemsHtmlBuilder.append(rfo("${pk}", String.valueOf(bookmarkedTopic.getPk()), invokedWidgetBookmarkItemHtml));
        }
        return replaceOrReturn(html, "${bookmarkItems}", widgetBookmarkItemsHtmlBuilder.toString());
    }

    /**
     * Builds the quiz widget with its labels, a preselected issue scope, the pks for both scope
     * choices, and an exercise group section.
     */
    private String fillWidgetQuiz(String html) {
        String quizWidgetHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetQuizTemplate.html");
        // Create a comma separated list of all issue pks
        StringBuilder issuePks = new StringBuilder(200);
        // Collects every course issue pk followed by a comma; pks 4, 7, 9 give "4,7,9,", and the
        // next step strips the trailing comma to "4,7,9".
        for (ILPIssueDef issue : currentIssue.getCourse().getIssues()) {
            issuePks.append(issue.getPk()).append(",");
        }
        // With no issues the builder is empty and the substring end is -1, which throws;
        // fillDashboardWidgets then drops the quiz widget.
        issuePks = new StringBuilder(issuePks.toString().substring(0, issuePks.length() - 1));

        String radioButtonHtmlContent = raol("dashboard.label.startQuiz", quizWidgetHtml);
        radioButtonHtmlContent = raol("label.settings", radioButtonHtmlContent);
        radioButtonHtmlContent = raol("label.chapter", radioButtonHtmlContent);
        radioButtonHtmlContent = raol("label.all", radioButtonHtmlContent);

        String fittingIssueName = "";
        String fittingIssuePk = "";
        String fittingIssueTitle = "";
        List<ILPExercise.ExerciseGroup> exerciseGroupsToShow = ILPQuizHelper.getExerciseGroupsForQuizOfCourse(currentIssue.getCourse());
        // Preselection order: the current issue if it has an exercise in a quiz group, otherwise
        // the last touched issue that has one, otherwise "all issues" is checked and the
        // fitting-issue row is hidden.
        if(ILPQuizHelper.issueHasExerciseOfGroup(currentIssue, exerciseGroupsToShow)){
            fittingIssueName = LocalizedString.nls("label.currentIssue");
            fittingIssueTitle = currentIssue.getTitle();
            fittingIssuePk = "" + currentIssue.getPk();
            radioButtonHtmlContent = rfo("${checkedFittingIssue}", "checked", radioButtonHtmlContent);
        } else {
            ILPIssueDef fittingIssue = ILPQuizHelper.getLastTouchedIssueWithExerciseOfGroup(currentIssue.getCourse(), exerciseGroupsToShow);
            if(fittingIssue != null){
                fittingIssueName = LocalizedString.nls("quiz.label.lastTouchedIssueWithExercise");
                fittingIssueTitle = fittingIssue.getTitle();
                fittingIssuePk = "" + fittingIssue.getPk();
                radioButtonHtmlContent = rfo("${checkedFittingIssue}", "checked", radioButtonHtmlContent);
            } else {
                // With no fitting issue, the name, title and pk filled below stay empty strings.
                radioButtonHtmlContent = rfo("${checkedAllIssues}", "checked", radioButtonHtmlContent);
                radioButtonHtmlContent = rfo("${hideRowFittingIssue}", "gHidden", radioButtonHtmlContent);
            }
        }

        // These four placeholders are filled in every branch, with empty values where no fitting
        // issue exists, and they use rao rather than rfo.
        radioButtonHtmlContent = rao("${fittingIssue}", fittingIssueName, radioButtonHtmlContent);
        radioButtonHtmlContent = rao("${fittingIssueTitle}", fittingIssueTitle, radioButtonHtmlContent);
        radioButtonHtmlContent = rao("${fittingIssuePk}", fittingIssuePk, radioButtonHtmlContent);
        radioButtonHtmlContent = rao("${allIssuePks}", issuePks.toString(), radioButtonHtmlContent);

        // sections
        quizWidgetHtml = fillWidgetQuizDefinedSeriesSection(radioButtonHtmlContent);
        quizWidgetHtml = fillWidgetQuizExerciseGroupSection(quizWidgetHtml);
        return replaceOrReturn(html, "${widgetContent}", quizWidgetHtml);
    }

    /**
     * Returns html exactly as given.
     */
    private String fillWidgetQuizDefinedSeriesSection(String html) {
        String quizSectionHtml = html;

        return quizSectionHtml;
    }

    private String fillWidgetQuizExerciseGroupSection(String html) {
        // The section template gets its label and then its group rows before it replaces
        // ${exerciseGroupSection} in the quiz HTML.
        String quizSectionHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetQuizExerciseGroupSectionTemplate.html");
        quizSectionHtml = raol("dashboard.label.exerciseGroups", quizSectionHtml);
        quizSectionHtml = fillWidgetQuizExerciseGroupItems(quizSectionHtml);
        return replaceOrReturn(html, "${exerciseGroupSection}", quizSectionHtml);
    }

    /**
     * Builds one row per quiz exercise group of the course, with the first group preselected.
     */
    private String fillWidgetQuizExerciseGroupItems(String html) {
        String quizExerciseGroupItemHtml = loadTemplateWithName("templates/dashboard/dashboardWidgetQuizExerciseGroupItemTemplate.html");

        List<ILPExercise.ExerciseGroup> exerciseGroupsToShow = new ArrayList<>();
        StringBuilder quizExerciseGroupItemsHtmlBuilder = new StringBuilder(200);
        exerciseGroupsToShow = ILPQuizHelper.getExerciseGroupsForQuizOfCourse(currentIssue.getCourse());
        for (ILPExercise.ExerciseGroup group : exerciseGroupsToShow) {
            // A row is checked only when its group equals the list's first element, so for groups
            // A, B, C only A's row is checked; an empty list gives no rows, and get(0) is never
            // reached.
            String invokedQuizExerciseGroupItemHtml = rfo("${checked}", (exerciseGroupsToShow.get(0).equals(group)) ? "checked" : "" , quizExerciseGroupItemHtml);
            invokedQuizExerciseGroupItemHtml = rao("${label}", group.localizedPluralName(), invokedQuizExerciseGroupItemHtml);
            invokedQuizExerciseGroupItemHtml = rao("${exerciseGroupCode}", "" + group.getCode(), invokedQuizExerciseGroupItemHtml);

            quizExerciseGroupItemsHtmlBuilder.append(invokedQuizExerciseGroupItemHtml);
        }
        return replaceOrReturn(html, "${exerciseGroupItems}", quizExerciseGroupItemsHtmlBuilder.toString());
    }

    /**
     * Loads the structure template, then inserts a board content grid with back navigation, then
     * puts the search block into the grid's ${gridItems}. The order matters because ${gridItems}
     * exists only after fillContentGrid has inserted the board grid.
     */
    public String search() {
        String html = getStructureHtml();
        html = fillContentGrid(html);
        html = fillBlockTemplate(html);
        return finalizeHtml(html);
    }

    private String fillContentGrid(String html) {
        String boardContentGridHtml = loadTemplateWithName("templates/board/boardContentGridTemplate.html");
        // Adds an empty container with the same pjsLinkList class that getLinkList wraps its
        // results in.
        boardContentGridHtml += "<div class='pjsLinkList'></div>";
        // The back navigation is titled with the search label and uses the class pjsCommand and
        // the command back; it replaces the grid's ${title}.
        boardContentGridHtml = fillNavigationBackTo(boardContentGridHtml, nls("label.search"), "pjsCommand", "back");
        return replaceOrReturn(html, "${content}", boardContentGridHtml);
    }

    /**
     * Fills the simple UI back navigation template with labels, the back class, the command and
     * the title. For a null or empty html it returns the navigation alone; otherwise the
     * navigation goes into html's ${title}.
     */
    private String fillNavigationBackTo(String html, String title, String tagPjsBackTo, String tagCommandBackTo) {
        String boardNavigationBackToTemplateHtml = loadTemplateWithName("templates/board/boardNavigationBackToSimpleUI.html");

        String boardNavigationBackToHtml = rfol("portalV2.label.tabs",
                boardNavigationBackToTemplateHtml);
        boardNavigationBackToHtml = rfol("portalV2.aria.backTo",
                boardNavigationBackToHtml);
        boardNavigationBackToHtml = rfo("${pjsBackTo}", tagPjsBackTo, boardNavigationBackToHtml);
        boardNavigationBackToHtml = rfo("${commandBackTo}", tagCommandBackTo, boardNavigationBackToHtml);
        boardNavigationBackToHtml = rfol("portalV2.label.back",
                boardNavigationBackToHtml);
        boardNavigationBackToHtml = rfo("${title}", title,
                boardNavigationBackToHtml);
        if(html == null || html.isEmpty()) {
            return boardNavigationBackToHtml;
        }
        // The navigation's own ${title} was filled above, so this step targets only the host
        // template's ${title}.
        return rfo("${title}", boardNavigationBackToHtml, html);
    }

    /**
     * The block is titled with the filter.topic.searchtext label and holds an empty search form.
     */
    private String fillBlockTemplate(String html) {
        String boardBlockTemplateHtml = loadTemplateWithName("templates/board/boardBlockTemplate.html");
        boardBlockTemplateHtml = rfo("${blockTitle}", nls("filter.topic.searchtext"), boardBlockTemplateHtml);
        // With a null filter the search text is empty, so fillBlockFilterSearch takes its label
        // path.
        boardBlockTemplateHtml = rfo("${blockContent}", fillBlockFilterSearch("", null), boardBlockTemplateHtml);
        return replaceOrReturn(html, "${gridItems}", "" + boardBlockTemplateHtml );
    }

    /**
     * Builds the search form. A non-blank filter search text goes into ${searchtext}, otherwise
     * the filter.topic.searchtext label is applied, and an empty match list is then inserted.
     */
    private String fillBlockFilterSearch(String html, ILPBaseSettingsFilter filter) {
        String boardBlockSearchHtml = loadTemplateWithName("templates/board/boardBlockSearchTemplate.html");
        String searchText = "";
        if(filter != null) {
            searchText = filter.getSearchText();
        }
        if(!StringUtils.isBlank(searchText)) {
            boardBlockSearchHtml = rfo("${searchtext}", searchText, boardBlockSearchHtml);
        } else {
            boardBlockSearchHtml = rfol("filter.topic.searchtext", boardBlockSearchHtml);
        }

        // The form starts with an empty match list, while getMatchList renders filled lists
        // separately.
        boardBlockSearchHtml = fillMatchList(boardBlockSearchHtml, new ArrayList<>(), "");

        return replaceOrReturn(html, "${blockSearch}", boardBlockSearchHtml);
    }

    /**
     * Renders only the match list fragment for the given words, starting from an empty string.
     */
    public String getMatchList(List<String> matches, String selectedWord) {
        String html = "";
        html = fillMatchList(html, matches, selectedWord);
        return finalizeHtml(html);
    }

    private String fillMatchList(String html, List<String> matches, String selectedWord) {
        String boardBlockSearchMatchListTemplateHtml = loadTemplateWithName("templates/board/boardBlockSearchMatchListTemplate.html");
        boardBlockSearchMatchListTemplateHtml = fillMatchListItems(boardBlockSearchMatchListTemplateHtml, matches, selectedWord);
        return replaceOrReturn(html, "${matchList}", boardBlockSearchMatchListTemplateHtml);
    }

    private String fillMatchListItems(String html, List<String> matches, String selectedWord) {
        String boardBlockSearchMatchListItemTemplateHtml = loadTemplateWithName("templates/board/boardBlockSearchMatchListItemTemplate.html");
        StringBuilder matchListItemsBuilder =  new StringBuilder();
        for (String word : matches) {
            String highlightWord = "";
            // The comparison is exact and case-sensitive: a selectedWord of "Net" highlights "Net"
            // but not "net", and a blank selectedWord highlights nothing.
            if(StringUtils.isNotBlank(selectedWord) && selectedWord.equals(word)){
                highlightWord = "highlight";
            }
            String item = rao("${cssSelectedWord}", highlightWord, boardBlockSearchMatchListItemTemplateHtml);
            item = rao("${matchValue}", word, item);
            matchListItemsBuilder.append(item);
        }

        return replaceOrReturn(html, "${matchListItems}", matchListItemsBuilder.toString());
    }

    /**
     * Wraps the grouped results in a pjsLinkList div; for a null or empty map, ${content} reaches
     * finalizeHtml unfilled.
     */
    public String getLinkList(LinkedHashMap<ILPIssueDef, LinkedList<ILPSearchItem>> searchResults) {
        String html = "<div class='pjsLinkList'>${content}</div>";
        if(searchResults != null && !searchResults.isEmpty()) {
            html = fillLinkListHtml(html, searchResults);
        }
        return finalizeHtml(html);
    }

    private String fillLinkListHtml(String html, LinkedHashMap<ILPIssueDef, LinkedList<ILPSearchItem>> searchResults) {
        StringBuilder entriesListHtmlBuilder = new StringBuilder();
        entriesListHtmlBuilder.append("<div width='100%' style='display: flex; flex-wrap: nowrap; flex-direction: column'>");
        // Follows the map's insertion order and writes one h2 header with the issue title per
        // issue, skipping issues whose result list is null or empty.
        for (Map.Entry<ILPIssueDef, LinkedList<ILPSearchItem>> entry : searchResults.entrySet()) {
            ILPIssueDef issueHeader = entry.getKey();
            LinkedList<ILPSearchItem> result = entry.getValue();

            if(CollectionUtils.isEmpty(result)) {
                continue;
            }

            String header = String.format("<h2>%s</h2>", issueHeader.getTitle());
            entriesListHtmlBuilder.append(header);
            entriesListHtmlBuilder.append(listEntryWithSearchItem(result));
        }
        entriesListHtmlBuilder.append("</div>");
        return replaceOrReturn(html, "${content}", entriesListHtmlBuilder.toString());
    }

    /**
     * Builds one clickable cell per topic or exercise and lists each search item's detail text
     * beneath it. A new cell starts only when the item's topic or exercise differs from the model
     * of the previous item, so consecutive hits on one model share a cell.
     */
    private String listEntryWithSearchItem(LinkedList<ILPSearchItem>searchResultItems){
        // Cells are concatenated into html, and each cell's ${itemDetails} is filled once its run
        // of same-model items ends.
        String html = "";
        StringBuilder modelEntryBuilder = new StringBuilder();

        // At most one of these is non-null and records the model of the last topic or exercise
        // item; an item of the other kind resets it, so T1, E1, T1 opens three cells.
        ILPTopic lastTopic = null;
        ILPExercise lastExercise = null;
        for (ILPSearchItem searchResult: searchResultItems) {
            String cellValue;
            String model= "";
            String cellValueDetailTextHtml;
            boolean modelEntryCellIsCompleted;
            if(searchResult.getResultType() == ILPSearchItem.SearchTarget.SearchTargetTopic) {
                cellValue = searchResult.getTopic().getTitle();
                // True when the item has the same topic as the previous one, so its detail joins
                // the open cell.
                modelEntryCellIsCompleted = searchResult.getTopic().equals(lastTopic);
                lastTopic = searchResult.getTopic();
                lastExercise = null;
                model = "dashboardTopic";
            } else if(searchResult.getResultType() == ILPSearchItem.SearchTarget.SearchTargetExercise) {
                cellValue = searchResult.getExercise().getTitle();
                modelEntryCellIsCompleted = searchResult.getExercise().equals(lastExercise);
                lastExercise = searchResult.getExercise();
                lastTopic = null;
                model = "dashboardExercise";
            } else {
                // Items of any other type are skipped without resetting lastTopic or lastExercise,
                // so a run continues across them.
                logger.warn("Sipped searchItem due to searchTaget missmatch. searchItem: " + searchResult);
                continue;
            }

            if(!modelEntryCellIsCompleted) {
                // write out the collected details of the previous model
                if(modelEntryBuilder.length() != 0) {
                    // Each processed item appends a detail row, so after the first item html holds
                    // exactly one unfilled ${itemDetails}, that of the previous cell, and it
                    // receives its rows here.
                    html = rfo("${itemDetails}", modelEntryBuilder.toString(), html);
                    modelEntryBuilder = new StringBuilder();
                }

                // The matching word and pk come from the item that opens the run; later items of
                // the run add only detail rows.
                String cell = rfo("${modelTitle}", cellValue, "<div class='pjsCommand' data-command='navigateToModel?model=${model}&pk=${pk}&matchingWord=${matchingWord}'><div style='display: flex;justify-content: space-between;align-items: center;'><div>${modelTitle}</div><div style='font-size: 2em;'><span>&#8250;</span></div></div>${itemDetails}</div>");
                cell = rfo("${matchingWord}", searchResult.getMatchingWord(), cell);
                if(searchResult.getResultType() == ILPSearchItem.SearchTarget.SearchTargetTopic) {
                    cell = rfo("${model}", model, cell);
                    cell = rfo("${pk}", String.valueOf(searchResult.getTopic().getPk()), cell);
                } else if (searchResult.getResultType() == ILPSearchItem.SearchTarget.SearchTargetExercise) {
                    cell = rfo("${model}", model, cell);
                    cell = rfo("${pk}", String.valueOf(searchResult.getExercise().getPk()), cell);
                }
                html += cell;
            }
            // Each item, including the one that opened the cell, adds a detail row with its
            // formatTextDetailAsHtml text.
            cellValueDetailTextHtml = searchResult.formatTextDetailAsHtml();
            modelEntryBuilder.append(rfo("${itemDetail}", cellValueDetailTextHtml, "<div style='border-bottom: 1px solid gainsboro; padding-left: 1.5em;'>${itemDetail}</div>"));
        }

        // Flushes the final run: T1, T1, E1 gives a T1 cell with two detail rows and an E1 cell
        // with one.
        if(modelEntryBuilder.length() != 0) {
            html = rfo("${itemDetails}", modelEntryBuilder.toString(), html);
        }

        return html;
    }

    /**
     * The dashboard structure template is the page frame for both getDashboard and search.
     */
    @Override
    protected String getStructureHtml() {
        return loadTemplateWithName("templates/dashboard/dashboardStructureTemplate.html");
    }
}
