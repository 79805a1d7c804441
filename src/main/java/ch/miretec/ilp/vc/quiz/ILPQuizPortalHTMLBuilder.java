/*
 * Builds the quiz portal's HTML pages by loading a shared cards structure template and filling its
 * ${content} placeholder with a page-specific template. Each public getter follows the same order:
 * load the structure, run one private fill method, optionally post-process, and call finalizeHtml
 * last. The fill methods read quiz state from ILPQuizHelper, the settings helpers and the course
 * manager. They insert localized labels through nls and the rfo, rfol and raol helpers. The two
 * statistics cards share one template and a fillFacts step that renders an ordered label/value map
 * as repeated fact rows.
 */
package ch.miretec.ilp.vc.quiz;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.ILPQuizHelper;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ILPQuizPortalHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

    private static final ILogger logger = ILPLogManager.getLogger(ILPQuizPortalHTMLBuilder.class);

    public ILPQuizPortalHTMLBuilder(ILPQuizPortalViewController viewController) {
        super(viewController);
    }

    public ILPQuizPortalHTMLBuilder(
            ILPQuizPortalViewController viewController,
            ILPWebV2BoxMessage.WebV2BoxMessageHandler boxMessageHandler) {
        super(viewController, boxMessageHandler);
    }

    @Override
    public ILPQuizPortalViewController getViewController() {
        // The cast holds because both constructors accept only an ILPQuizPortalViewController and
        // hand it to super.
        return (ILPQuizPortalViewController) super.getViewController();
    }


    // ************************************************************************
    // public
    // ************************************************************************


    public String getWelcomeScreen() {
        String html = getStructureHtml();
        // String.replace swaps every occurrence of the wrapper-class placeholder, and it runs
        // before the content is inserted. So it only affects the structure template, not text that
        // comes from the welcome template.
        html = html.replace("${additionalGlobalContentWrapperClasses}", "cGlobalWelcomeContainer");
        return finalizeHtml(fillWelcomeContent(html));
    }

    public String getGlobalCardStatistics() {
        String s = getStructureHtml();
        s = s.replace("${additionalGlobalContentWrapperClasses}", "cGlobalInfoContainer");
        return finalizeHtml(fillGlobalCardStatistics(s));
    }

    public String getSeriesCardStatistics(List<ILPExercise> doneRepetitionExercises, boolean showRepeatSeriesButton) {
        String s = getStructureHtml();
        // The close button is always requested here, so callers choose only whether the repeat
        // button may appear.
        s = fillSeriesCardStatistics(s, doneRepetitionExercises, showRepeatSeriesButton, true);
        return finalizeHtml(s);
    }

    public String getLoginPage() {
        String s = getStructureHtml();
        s = fillLoginContent(s);
        return finalizeHtml(s);
    }

    public String getRegisterPage() {
        String s = getStructureHtml();
        s = fillRegisterContent(s);
        return finalizeHtml(s);
    }

    public String getActivationCodePage() {
        String s = getStructureHtml();
        s = fillActivationCodeContent(s);
        return finalizeHtml(s);
    }

    public String getAboutPage() {
        String s = getStructureHtml();
        s = fillAboutContent(s);
        return finalizeHtml(s);
    }

    public String getHelpPage() {
        String s = getStructureHtml();
        s = fillHelpContent(s);
        return finalizeHtml(s);
    }


    public String getReadyPage(final String indication) {
        String s = getStructureHtml();
        s = fillReadyContent(s, indication);
        return finalizeHtml(s);
    }

    public String getResetWarning() {
        String s = getStructureHtml();
        s = fillResetWarningContent(s);
        // The message boxes must be switched to their inline form after the content is filled and
        // before finalizeHtml. Otherwise boxes coming from the reset template would be left
        // unconverted.
        s = replaceMessageBoxToInlineMessageBox(s);
        return finalizeHtml(s);
    }

    public String getUserRepetitionModeSelection() {
        String s = getStructureHtml();
        s = fillUserRepetitionModeSelection(s);
        return finalizeHtml(s);
    }

    // ************************************************************************
    // load templates
    // ************************************************************************

    @Override
    protected String getStructureHtml() {
        return loadTemplateWithName("templates/cards/cardsStructureTemplate.html");
    }


    // ************************************************************************
    // private fill
    // ************************************************************************


    private String fillWelcomeContent(String structure) {
        String html = loadTemplateWithName("templates/cards/cardsContentWelcomeTemplate.html");
        html = rfo("${lang}", ILPBaseSettingsHelper.instance().appLanguageCode(), html);
        // The launch button is enabled only when the current quiz setting has at least one
        // exercise available.
        html = rfo("${launchButton}", getButton(nls("quiz.label.launchNow"), "launchQuiz", ILPQuizHelper.isExerciseAvailableForCurrentSetting()), html);
        html = rfo("${indication}", getWelcomeIndication().toString(), html);
        // ${otherButtons} gets the update button only when a licence-registered course has an
        // update available.
        if (ILPCourseManager.instance().hasAnyLicenceRegisteredCourseUpdateAvailable()) {
            html = rfo("${otherButtons}", addSpacerBelowElement(getButton(nls("portalV2.label.update"), "updateCourses", true), "small"), html);
        }
        return replaceOrReturn(structure, "${content}", html);
    }


    /**
     * Builds the plain-HTML summary shown on the welcome card: course line, issue line, then the
     * mode text, separated by <br />.
     */
    private String getWelcomeIndication() {
        StringBuilder info = new StringBuilder(200);

        // course
        String course = "-";
        // Course text is "-" for no quiz courses, the course title for exactly one, and the
        // multiple-selection label for two or more.
        List<ILPCourseDef> quizCourses = ILPQuizHelper.getQuizCourses();
        if (!quizCourses.isEmpty()) {
            if (quizCourses.size() == 1) {
                course = quizCourses.get(0).getTitle();
            } else {
                course = nls("quiz.label.multipleSelection");
            }
        }

        // issue
        String issue = "-";
        // Issues are collected across all quiz courses before counting. For example, one course
        // with three quiz issues shows that course's title but the multiple-selection label for
        // the issue.
        List<ILPIssueDef> quizIssues = new ArrayList<>();
        for (ILPCourseDef quizCourse : quizCourses) {
            quizIssues.addAll(ILPQuizHelper.getQuizIssuesForCourse(quizCourse));
        }
        if (!quizIssues.isEmpty()) {
            if (quizIssues.size() == 1) {
                issue = quizIssues.get(0).getTitle();
            } else {
                issue = nls("quiz.label.multipleSelection");
            }
        }

        // compile
        info.append(nls("quiz.label.course")).append(": " + course).append("<br />");
        info.append(nls("quiz.label.issue")).append(": " + issue).append("<br />");
        // The mode information is appended with no trailing <br />, so it ends the indication
        // text.
        info.append(ILPQuizHelper.getModeIndicationInformation(true));
        return info.toString();
    }


    private String fillLoginContent(String structure) {
        String html = rfol("portalV2.label.loginWithYourPlatformLogin", loadTemplateWithName("templates/cards/cardsContentLoginTemplate.html"));
        return replaceOrReturn(structure, "${content}", html);
    }

    private String fillRegisterContent(String structure) {
        logger.warn("Needs implementation of register process. Register  not part of beook app anymore.");
        String html = "";
        html = raol("portalV2.label.createAccount", html);
        html = raol("portalV2.email", html);
        html = raol("portalV2.password", html);
        html = raol("portalV2.aria.couponCode", html);
        html = raol("portalV2.label.placeholder.couponCode", html);
        html = raol("portalV2.aria.label.acceptTermsOfUse", html);
        html = raol("portalV2.label.iAcceptTermsOfUse", html);
        return replaceOrReturn(structure, "${content}", html);
    }


    /**
     * When nobody is logged in, none of the coupon labels are filled. Instead a warning box
     * message is queued on the view controller, and the template is inserted as loaded.
     */
    private String fillActivationCodeContent(String structure) {
        String html = loadTemplateWithName("templates/cards/cardsContentActivationCodeTemplate.html");
        if (ILPBookSettingsHelper.instance().isLoggedIn()) {
            html = raol("portalV2.label.insertCouponCode", html);
            html = rfol("portalV2.aria.couponCode", html);
            html = rfol("portalV2.label.placeholder.couponCode", html);
            html = raol("portalV2.label.activateCoupon", html);
            html = raol("portalV2.label.additionalCoupon", html);
        } else {
            getViewController().addPreparedBoxMessageTitleCode_textCode_state("portalV2.message.providerNeededForCodeActivation.title",
                    "portalV2.message.providerNeededForCodeActivation", ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
        }
        return replaceOrReturn(structure, "${content}", html);
    }


    private String fillGlobalCardStatistics(String structure) {
        String html = loadTemplateWithName("templates/cards/cardsSeriesStatisticsTemplate.html");
        // Percentages come from the lifetime totals in the settings. They are returned in the
        // order correct, unsure, failed, which the next three replacements rely on.
        List<Integer> values = ILPQuizHelper.getPercentCorrectUnsureFailed(
                ILPSettingsHelper.instance().getQuizTotalCorrectExercises(),
                ILPSettingsHelper.instance().getQuizTotalUnsureExercises(),
                ILPSettingsHelper.instance().getQuizTotalFailedExercises()
        );
        html = rfo("${titleStat}", nls("quiz.label.statistics.global"), html);
        html = rfo("${valueSuccess}", values.get(0) + "%", html);
        html = rfo("${valueUnsure}", values.get(1) + "%", html);
        html = rfo("${valueFail}", values.get(2) + "%", html);
        // LinkedHashMap keeps insertion order, so the answered-total fact renders before the
        // longest-streak fact.
        Map<String, String> map = new LinkedHashMap<>(3);
        map.put(nls("quiz.label.totalAnsweredExercises"), ILPSettingsHelper.instance().getQuizTotalAnsweredExercises() + "");
        map.put(nls("quiz.label.longestCorrectExercisesSeries"), ILPSettingsHelper.instance().getQuizHighestNumberSuccessiveCorrectAnswers() + "");
        return replaceOrReturn(structure, "${content}", fillFacts(html, map));
    }

    private String fillSeriesCardStatistics(String structure, List<ILPExercise> doneRepetitionExercises, boolean showRepeatSeriesButton, boolean showCloseButton) {
        String html = loadTemplateWithName("templates/cards/cardsSeriesStatisticsTemplate.html");
        // Unlike the global card, these percentages are computed only from the exercises done in
        // the finished series.
        List<Integer> values = ILPQuizHelper.getPercentCorrectUnsureFailedFromExercises(doneRepetitionExercises);
        html = rfo("${titleStat}", nls("quiz.label.statistics.finishedSeries"), html);
        html = rfo("${valueSuccess}", values.get(0) + "%", html);
        html = rfo("${valueUnsure}", values.get(1) + "%", html);
        html = rfo("${valueFail}", values.get(2) + "%", html);

        Map<String, String> map = new LinkedHashMap<>(2);
        // The quickest time is formatted with two decimals in the default locale. For example,
        // 3.456 becomes "3.46" followed by the localized seconds label.
        map.put(nls("quiz.label.quickestResponse"), String.format("%.2f %s", ILPQuizHelper.getQuickestAnswerTime(doneRepetitionExercises), nls("quiz.label.seconds")));

        // A negative stored average means no earlier series exists. The comparison fact is added
        // only when an earlier average exists and the current series has at least one non-zero
        // percentage.
        boolean alreadyHasData = ILPSettingsHelper.instance().getQuizAverageScoreOfLastSeries() >= 0.0f;
        boolean noData = values.get(0) == 0 && values.get(1) == 0 && values.get(2) == 0;
        if (alreadyHasData && !noData) {
            map.put(nls("quiz.label.comparedToPreviousRun"), getComparedToPreviousRunPerformance());
        }

        html = fillFacts(html, map);
        // The relaunch button additionally needs exercises to be available for the current
        // setting, whatever the caller asked for.
        if (showRepeatSeriesButton && ILPQuizHelper.isExerciseAvailableForCurrentSetting()) {
            html = rfo("${launchButton}", getButton(nls("quiz.label.launchAgain"), "launchQuiz", true), html);
        }
        if (showCloseButton) {
            html = rfo("${closeButton}", getButton(nls("quiz.label.exit"), "closeQuiz", true), html);
        }
        return replaceOrReturn(structure, "${content}", html);
    }

    /**
     * Maps the gap between the previous and current series averages to one of five localized
     * labels; it returns an empty string when no previous average is stored.
     */
    private String getComparedToPreviousRunPerformance() {
        float avgOfPrevSeries = ILPSettingsHelper.instance().getQuizAverageScoreOfLastSeries();
        if (avgOfPrevSeries < 0.0f) {
            return "";
        }

        float currentScore = ILPSettingsHelper.instance().getQuizAverageScoreOfCurrentSeries();
        // diff is previous minus current, so a negative value means the current average is higher.
        // For example, previous 2.0 and current 2.3 give -0.3, which is at most -0.1 and not below
        // -0.5, so the result is "better".
        float diff = avgOfPrevSeries - currentScore;
        // Bands: below -0.5 is much better, -0.5 to -0.1 is better, above -0.1 up to 0.1 is equal,
        // above 0.1 and below 0.5 is worse, and 0.5 or more is much worse. The checks must stay in
        // this ascending order for the bands to hold.
        if (diff < -0.5f) {
            return nls("quiz.label.performance.muchBetter");
        }
        if (diff <= -0.1f) {
            return nls("quiz.label.performance.better");
        }
        if (diff <= 0.1f) {
            return nls("quiz.label.performance.equal");
        }
        if (diff < 0.5f) {
            return nls("quiz.label.performance.worse");
        }
        return nls("quiz.label.performance.muchWorse");
    }

    /**
     * Loads the fact row template once and fills a fresh copy for each map entry, appending the
     * rows in the map's iteration order. An empty map puts an empty string into ${facts}.
     */
    private String fillFacts(String html, Map<String, String> keyValueLabels) {
        String template = loadTemplateWithName("templates/cards/cardsFactTemplate.html");
        StringBuffer combinedFacts = new StringBuffer(200);
        Set<Map.Entry<String, String>> entries = keyValueLabels.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            // The value is placed before the label, and each copy starts again from the untouched
            // template string.
            String current = rfo("${factValue}", entry.getValue(), template);
            current = rfo("${factLabel}", entry.getKey(), current);
            combinedFacts.append(current);
        }
        return replaceOrReturn(html, "${facts}", combinedFacts.toString());
    }

    private String fillAboutContent(String structure) {
        // The page body comes from getInternalPage, keyed by the about URL setting name; the help
        // page below works the same way with its own key.
        String html = getInternalPage("ILPView.about.url");
        return replaceOrReturn(structure, "${content}", html);
    }


    private String fillHelpContent(String structure) {
        String html = getInternalPage("ILPView.help.url");
        return replaceOrReturn(structure, "${content}", html);
    }

    @SuppressWarnings("SameParameterValue")
    private String fillReadyContent(String structure, String indication) {
        String html = loadTemplateWithName("templates/cards/cardsContentReadyTemplate.html");
        // An empty indication falls back to the localized start label. Otherwise the caller's text
        // goes into the ${portalV2.label.startNow} placeholder instead.
        if (StringHelper.isEmpty(indication)) {
            html = rfol("portalV2.label.startNow", html);
        } else {
            html = rfo("${portalV2.label.startNow}", indication, html);
        }
        return replaceOrReturn(structure, "${content}", html);
    }

    private String fillResetWarningContent(String structure) {
        String html = loadTemplateWithName("templates/cards/cardsContentResetWarningTemplate.html");
        html = rfol("portalV2.label.startNow", html);
        html = rfol("label.cancel", html);

        // The cancel button gets the gHidden class on every system except Android, where the class
        // snippet is empty and the button stays visible.
        final String cssSnippetForCancelButton = SystemHelper.isAndroidSystem() ? "" : "gHidden";
        html = rfo("${hideCancel}", cssSnippetForCancelButton, html);
        return replaceOrReturn(structure, "${content}", html);
    }

    /**
     * Builds one launch button per exercise subgroup (any, and boxes 0 to 3). Each label shows the
     * subgroup name with its exercise count for the current quiz issues.
     */
    private String fillUserRepetitionModeSelection(String structure) {
        String template = loadTemplateWithName("templates/cards/cardsContentMultiuseTemplate.html");
        StringBuilder buttons = new StringBuilder(300);
        String titleAnyLabel = ILPQuizHelper.getExerciseSubGroupLabel(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY);
        String titleBox0Label = ILPQuizHelper.getExerciseSubGroupLabel(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0);
        String titleBox1Label = ILPQuizHelper.getExerciseSubGroupLabel(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1);
        String titleBox2Label = ILPQuizHelper.getExerciseSubGroupLabel(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2);
        String titleBox3Label = ILPQuizHelper.getExerciseSubGroupLabel(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3);

        // The full exercise lists are fetched, but only their sizes are used: for the labels and
        // to enable the buttons.
        List<ILPExercise> anyExercises = ILPQuizHelper.getExercisesForCurrentQuizIssuesWithExerciseSubGroup(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY);
        List<ILPExercise> box0Exercises = ILPQuizHelper.getExercisesForCurrentQuizIssuesWithExerciseSubGroup(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0);
        List<ILPExercise> box1Exercises = ILPQuizHelper.getExercisesForCurrentQuizIssuesWithExerciseSubGroup(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1);
        List<ILPExercise> box2Exercises = ILPQuizHelper.getExercisesForCurrentQuizIssuesWithExerciseSubGroup(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2);
        List<ILPExercise> box3Exercises = ILPQuizHelper.getExercisesForCurrentQuizIssuesWithExerciseSubGroup(ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3);

        // Locale.ENGLISH fixes the number format of the count. For example, box 1 with 7 exercises
        // yields its label followed by " (7)".
        final String anyButtonLabel = String.format(Locale.ENGLISH, "%s (%d)", titleAnyLabel, anyExercises.size());
        final String box0ButtonLabel = String.format(Locale.ENGLISH, "%s (%d)", titleBox0Label, box0Exercises.size());
        final String box1ButtonLabel = String.format(Locale.ENGLISH, "%s (%d)", titleBox1Label, box1Exercises.size());
        final String box2ButtonLabel = String.format(Locale.ENGLISH, "%s (%d)", titleBox2Label, box2Exercises.size());
        final String box3ButtonLabel = String.format(Locale.ENGLISH, "%s (%d)", titleBox3Label, box3Exercises.size());

        // Each button is enabled only when its subgroup has at least one exercise. The query
        // values are 0 for any and 2 to 5 for boxes 0 to 3, so they do not follow the box numbers.
        buttons.append(getButton(anyButtonLabel, "launchQuiz?exerciseSubGroup=0", anyExercises.size() > 0))
                .append(getButton(box0ButtonLabel, "launchQuiz?exerciseSubGroup=2", box0Exercises.size() > 0))
                .append(getButton(box1ButtonLabel, "launchQuiz?exerciseSubGroup=3", box1Exercises.size() > 0))
                .append(getButton(box2ButtonLabel, "launchQuiz?exerciseSubGroup=4", box2Exercises.size() > 0))
                .append(getButton(box3ButtonLabel, "launchQuiz?exerciseSubGroup=5", box3Exercises.size() > 0));

        // The multiuse template receives the repetition title and the concatenated buttons before
        // going into the structure's content placeholder.
        String html = rfo("${title}", nls("quiz.label.toRepeat"), template);
        html = rfo("${buttons}", buttons.toString(), html);
        return replaceOrReturn(structure, "${content}", html);
    }
}
