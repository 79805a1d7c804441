package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGPoint;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebViewDummy;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Class for exporting exercises and topics as pdf. The exporter first writes all html files of the exercises and topics
 * to be exported to local disk, and then converts these html files to pdfs with wkhtmltopdf, which is a third party
 * tool. This program has to be installed on the machine on which the export is done. The path to this program is taken
 * from the environment variable 'BEOOK_PDF_EXPORT_TOOL_PATH', otherwise a default path is used. All pdf files are
 * written to the provided export dir.
 */
public class ILPPdfExporter implements ILPEBookDetailViewController.EBookDetailViewControllerDelegate {

    static ILogger logger = ILPLogManager.getLogger(ILPPdfExporter.class);

    /**
     * Read once by retrievePathToTool; its value overrides the default tool path.
     */
    private static final String ENVIRONMENT_KEY_BEOOK_PDF_EXPORT_TOOL = "BEOOK_PDF_EXPORT_TOOL_PATH";

    /**
     * Name of the root of the intermediate HTML tree, created as a sibling of the PDF destination
     * directory and searched for again by retrieveParentDirUntilDirWithName.
     */
    private static final String HTML_BASE_DIR_NAME = "htmlFiles";

    /**
     * Appended to an exercise group directory name for solution views; checkIfPathOfExerciseHTML
     * also detects solution files by this postfix in their path.
     */
    private static final String POSTFIX_EXERCISE_GROUP_DIR_NAME_SOLUTIONS = "_Lsg";
    /**
     * Subdirectory that holds topic HTML files in the beookAuthor layout; checkIfPathOfTopic
     * recognises topics by this name in the path.
     */
    private static final String DIR_NAME_TOPICS = "Abschnitte";

    /**
     * When the directoryStructure argument equals this value, the beookAuthor directory and file
     * naming is used throughout; any other value, including null or blank, selects the default
     * layout.
     */
    static final String DIRECTORY_STRUCTURE_VALUE_BEOOK_AUTHOR = "beookAuthor";

    /**
     * Fallback classification for beookAuthor exercise paths when neither the exercise nor its
     * direct parent has a classification of type 4.
     */
    private static final String DEFAULT_CLASSIFICATION_VALUE = "99.99.99-no_classification";

    /**
     * Export modes, each identified by the command name passed to the constructor.
     */
    public enum CommandType {

        COMMAND_TYPE_EXPORT_EXERCISES("exportExercisesAsPdf"), COMMAND_TYPE_EXPORT_TOPICS("exportTopicsAsPdf"), COMMAND_TYPE_EXPORT_ALL("exportAllAsPdf");

        private String commandName;

        private CommandType(String commandName) {
            setCommandName(commandName);
        }

        public String getCommandName() {
            return commandName;
        }

        public void setCommandName(String commandName) {
            this.commandName = commandName;
        }

    }

    /**
     * Set once from the constructor and read by exportAndWriteHtmlFilesOfCourseToDir to choose
     * what is written.
     */
    private CommandType commandType;

    private boolean exportExercises;
    /**
     * Set at the start of each exportPdfTo run and read by writeHTMLFilesToPdf to decide whether a
     * converted HTML file is deleted.
     */
    private boolean deleteHTML;

    /**
     * Cached tool path; blank until the first retrievePathToTool call fills it.
     */
    private String pathToHTMLToPDFTool;

    public ILPPdfExporter(String commandTypeName) {
        setCommandType(commandTypeForName(commandTypeName));
    }

    /**
     * Matches the command name exactly against each constant's current command name; for example
     * "exportTopicsAsPdf" yields COMMAND_TYPE_EXPORT_TOPICS, while an unknown name such as
     * "exportPdf" logs a warning and falls back to COMMAND_TYPE_EXPORT_ALL.
     */
    private CommandType commandTypeForName(String commandName) {
        if (commandName.equals(CommandType.COMMAND_TYPE_EXPORT_ALL.getCommandName())) {
            return CommandType.COMMAND_TYPE_EXPORT_ALL;
        } else if (commandName.equals(CommandType.COMMAND_TYPE_EXPORT_TOPICS.getCommandName())) {
            return CommandType.COMMAND_TYPE_EXPORT_TOPICS;
        } else if (commandName.equals(CommandType.COMMAND_TYPE_EXPORT_EXERCISES.getCommandName())) {
            return CommandType.COMMAND_TYPE_EXPORT_EXERCISES;
        } else {
            logger.warn("Could not detect command type, type unknown: " + commandName + ". Taking default: " + CommandType.COMMAND_TYPE_EXPORT_ALL);
            return CommandType.COMMAND_TYPE_EXPORT_ALL;
        }
    }

    /**
     * Export the pdf files. This results in one pdf file for every exported html file of the course with the given issue and exercise group.
     * @param issueId Filter the issue id. If blank or nil, all are taken, otherwise the pdfs of all exercises of the issue of the given id are exported
     * @param exerciseGroupCode Filter the exercise group code. If blank or nil, all are taken, otherwise the pdfs of all exercises of the exercise group of the given code are exported
     */
    public void exportPdfTo(ILPCourseDef courseDef, String exerciseGroupCode, String issueId, String directoryStructure, String exportSolutionsString, File destinationDirPdf, String deleteString, Float zoom) {
        // Every failure inside the run, including a failed forceMkdir, is caught below, logged and
        // reported in htmlResponse, so the method itself never throws.
        try {
            // Keep text to output anyhow
            addToHTMLResponseAsPElem("Pdf Export beendet:");
            // Construct request and destination information
            String requestCourseId = "courseId: " + courseDef.getCourseId();
            String requestCourseReference = "courseReference: " + courseDef.getReference();
            String requestIssueId = "issueId: " + issueId;
            String requestDestText = "destination pdf dir: " + destinationDirPdf;
            // The request summary is written to the response before any work, so it appears even
            // when the export later fails.
            addToHTMLResponseAsList(new String[] { requestCourseId, requestCourseReference, requestIssueId, requestDestText });
            String requestText = requestCourseId + " " + requestCourseReference + " " + requestIssueId + " " + requestDestText;
            // Log what will happen
            logger.info("Starting export to pdf: " + requestText);
            // Create destination directory if it doesn't exist yet
            FileUtils.forceMkdir(destinationDirPdf);
            // First pre-check input dirs
            boolean validInput = validateInput(destinationDirPdf);
            // Runs after forceMkdir, so this only reports a destination that still does not exist
            // at this point.
            if (!validInput) {
                logger.error("Could not export pdf: " + requestText);
                addToHTMLResponseAsPElem("Pdf konnte nicht exportiert werden. " + requestText);
            } else {
                // Both flags go through ConverterUtil with true as the default, so HTML is deleted
                // and solutions exported unless the strings say otherwise.
                deleteHTML = ConverterUtil.convertToBoolean_defaultValue(deleteString, true);
                // The HTML base dir is derived from the parent of destinationDirPdf, e.g.
                // destination /x/pdf gives /x/htmlFiles/<courseId>_<reference>, plus
                // /<courseNumber> in the beookAuthor layout.
                File htmlBaseDir = createHTMLBaseDir(courseDef, directoryStructure, destinationDirPdf);
                boolean exportSolutions = ConverterUtil.convertToBoolean_defaultValue(exportSolutionsString, true);
                // Profile settings for the course are updated once before the issue loop, and for
                // each issue before that issue's HTML is rendered.
                ILPProfileManager.instance().getCurrentProfile().updateSettingsForCurrentCourse(courseDef);
                // Then export exercises
                List<ILPIssueDef> targetIssues = makeTargetIssuesList(issueId, courseDef);
                for (ILPIssueDef issueDef : targetIssues) {
                    // Null when exerciseGroupCode is blank or unknown for this issue; the group is
                    // only used in exercises mode.
                    ILPExercise.ExerciseGroup exerciseGroup = determineExerciseGroup(issueDef, exerciseGroupCode);
                    ILPProfileManager.instance().getCurrentProfile().updateSettingsForCurrentIssue(issueDef);
                    File issueDir = createIssueDir(directoryStructure, htmlBaseDir, issueDef);
                    List<File> htmlFilesToPdfs = exportAndWriteHtmlFilesOfCourseToDir(issueDir, issueDef, courseDef, exerciseGroup, directoryStructure, exportSolutions, htmlBaseDir, destinationDirPdf);
                    // HTML files of one issue are converted right after they are written, with the
                    // htmlFiles root as the base for mirroring paths into the PDF destination.
                    writeHTMLFilesToPdf(htmlFilesToPdfs, retrieveParentDirUntilDirWithName(htmlBaseDir, HTML_BASE_DIR_NAME), destinationDirPdf, exerciseGroup, zoom);
                }
            }
        } catch (Exception e) {
            logger.error("Could not export exercises to pdf.", e);
            addToHTMLResponseAsPElem("Pdf konnte nicht exportiert werden: " + e.getMessage());
        } finally {
            logger.info("Export to pdf finished.");
        }
    }

    /**
     * Walks upward starting at the parent of the given file, never the file itself, and returns
     * the first ancestor with the given name or null if the root is reached. Example:
     * /x/htmlFiles/PF_r/1 checks PF_r, then htmlFiles, and returns /x/htmlFiles.
     */
    private File retrieveParentDirUntilDirWithName(File file, String name) {
        while (file.getParentFile() != null) {
            file = file.getParentFile();
            if (file.getName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Returns false and adds two German response paragraphs when the destination directory is
     * missing; an existing path is accepted without further checks.
     */
    private boolean validateInput(File destinationDirPdf) {
        if (!destinationDirPdf.exists()) {
            addToHTMLResponseAsPElem("Pdf Verzeichnis existierte nicht: " + destinationDirPdf);
            addToHTMLResponseAsPElem("Bitte Verzeichnis angeben, das schon existiert");
            logger.warn("Pdf destination dir does not exist. " + destinationDirPdf);
            return false;
        }
        return true;
    }

    // Collects the html response describing the export
    protected StringBuilder htmlResponse = new StringBuilder();

    /**
     * Appends the text inside a styled paragraph without escaping, so any markup in the text is
     * kept as HTML.
     */
    private void addToHTMLResponseAsPElem(String elem) {
        htmlResponse.append("<p style=\"font-family:'Arial'; line-height:2; margin-top: 1em; padding: 0.5em 1em;\">" + elem + "</p>");
    }

    /**
     * Writes one unordered list with an item per array element; an empty array yields an empty
     * list element.
     */
    private void addToHTMLResponseAsList(String[] elems) {
        // Begin list
        htmlResponse.append("<ul>");
        // Add list elements
        for (String elem : elems) {
            htmlResponse.append("<li style=\"font-family:'Arial';\">" + elem + "</li>");
        }
        // End list
        htmlResponse.append("</ul>");
    }

    /**
     * Dispatches on the command type; exercises mode honours the chosen group and solutions flag,
     * topics mode ignores both, and export-all writes topics plus user and solution versions of
     * every group of the issue.
     */
    private List<File> exportAndWriteHtmlFilesOfCourseToDir(File issueDir, ILPIssueDef issueDef, ILPCourseDef courseDef, ILPExercise.ExerciseGroup exerciseGroup, String directoryStructure, boolean exportSolutions, File htmlBaseDir, File pdfDir) throws PersistenceException {
        // switch type and export exercises or topics or both for given issue
        switch (getCommandType()) {
            case COMMAND_TYPE_EXPORT_EXERCISES:
                return writeHTMLFilesForExercises(issueDef, directoryStructure, issueDir, exerciseGroup, exportSolutions, htmlBaseDir, pdfDir);
            case COMMAND_TYPE_EXPORT_TOPICS:
                return writeHTMLFilesForTopics(issueDef, directoryStructure, issueDir);
            case COMMAND_TYPE_EXPORT_ALL:
                return writeHTMLFileForTopicsAndExercises(issueDef, directoryStructure, issueDir, htmlBaseDir, pdfDir);
            default:
                logger.error("Could not export and write html files of course to dir. Unknonw command type: " + getCommandType());
                return null;
        }
    }

    /**
     * Topics come first in the returned list, then for each group its user files followed by its
     * solution files; any exception stops collecting but still returns the files gathered so far.
     */
    private List<File> writeHTMLFileForTopicsAndExercises(ILPIssueDef issueDef, String directoryStructure, File issueDir, File htmlBaseDir, File pdfDir) {
        List<File> htmlFiles = new ArrayList<>();
        try {
            htmlFiles.addAll(writeHTMLFilesForTopics(issueDef, directoryStructure, issueDir));
            // The group filter from the request is not applied here; every exercise group of the
            // issue is exported.
            List<ILPExercise.ExerciseGroup> exerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(issueDef);
            if (exerciseGroups == null || exerciseGroups.isEmpty()) {
                logger.info("No exercise groups found, not exporting exercises.");
            } else {
                for (ILPExercise.ExerciseGroup exerciseGroupForUser : exerciseGroups) {
                    // For every exercise group in given issue, create html files for user view and solution view
                    ILPExercise.ExerciseGroup exerciseGroupForSolution = exerciseGroupForUser;
                    // The same group object is rendered twice, first with solutions off and then
                    // on, so the two versions end up in a plain group dir and a group dir with the
                    // _Lsg postfix.
                    htmlFiles.addAll(writeHTMLFilesForExercises(issueDef, directoryStructure, issueDir, exerciseGroupForUser, false, htmlBaseDir, pdfDir));
                    htmlFiles.addAll(writeHTMLFilesForExercises(issueDef, directoryStructure, issueDir, exerciseGroupForSolution, true, htmlBaseDir, pdfDir));
                }
            }
        } catch (Exception e) {
            logger.error("Could not write html file for topics and exercises.", e);
        }
        return htmlFiles;
    }

    /**
     * Fetches the exercises of the issue for the given group and renders each to its own HTML
     * file; a fetch failure returns an empty list, and a failure on one exercise is logged and
     * reported while the loop continues.
     */
    public List<File> writeHTMLFilesForExercises(ILPIssueDef issueDef, String directoryStructure, File issueDir, ILPExercise.ExerciseGroup exerciseGroup, boolean exportSolutions, File htmlBaseDir, File pdfDir) throws PersistenceException {
        List<File> htmlFiles = new ArrayList<>();
        List<ILPExercise> exercises;
        try {
            exercises = ILPCourseManager.instance().fetchExercisesFromIssue_exerciseGroup(issueDef, exerciseGroup);
        } catch (Exception e) {
            logger.error("Could not export exercises to pdf. Could not fetch exercises for issue: '" + issueDef + "'. continuing with next issue.", e);
            return htmlFiles;
        }
        // One dummy web view is reused for all exercises of the call; each render replaces the
        // HTML read back from it.
        UIWebViewDummy webView = new UIWebViewDummy();
        for (ILPExercise exercise : exercises) {
            try {
                htmlFiles.add(writeExerciseHTMLToFile(exportSolutions, directoryStructure, issueDir, webView, exercise, htmlBaseDir, pdfDir));
            } catch (Exception e) {
                logger.error("Could not export exercise '" + exercise + "'. Continuing with next exercise.", e);
                addToHTMLResponseAsPElem("<p>Übung konnte nicht als HTML exporiert werden: " + exercise);
            }
        }
        return htmlFiles;
    }

    /**
     * Resolves a group code to a group of the issue; blank codes and codes with no matching group
     * both give null.
     */
    public ILPExercise.ExerciseGroup determineExerciseGroup(ILPIssueDef issueDef, String exerciseGroupCode) throws PersistenceException {
        // If there is no exercise group code, there is no exercise group
        if (StringHelper.isBlank(exerciseGroupCode)) {
            return null;
        }
        // At this point, the code is neither nil nor whitespace
        ILPExercise.ExerciseGroup exerciseGroup = retrieveExGroupForStringForIssue(exerciseGroupCode, issueDef);
        if (exerciseGroup == null) {
            logger.info("No exercise group found for code '" + exerciseGroupCode + "', and issue '" + issueDef + "'");
            return null;
        } else {
            return exerciseGroup;
        }
    }

    /**
     * Returns the fetched issues of the course narrowed to a single-element list when a non-blank
     * issueId matches; on a fetch failure it returns null.
     */
    private List<ILPIssueDef> makeTargetIssuesList(String issueId, ILPCourseDef courseDef) {
        List<ILPIssueDef> issues;
        try {
            issues = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(courseDef.getCourseId(), courseDef.getReference());
        } catch (PersistenceException e) {
            logger.error("Could not export exercises to pdf. Could not fetch issues for course.", e);
            return null;
        }
        if (StringHelper.isNotBlank(issueId)) {
            for (ILPIssueDef issueDef : issues) {
                // The first match replaces the whole list, and the loop stops at once because
                // issues no longer points at the list being iterated.
                if (issueDef.getIssueId().equals(issueId)) {
                    issues = new ArrayList<>();
                    issues.add(issueDef);
                    break;
                }
            }
        }
        return issues;
    }

    /**
     * Same pattern as the exercise export: a topic fetch failure returns an empty list, and one
     * failing topic is logged and skipped.
     */
    private List<File> writeHTMLFilesForTopics(ILPIssueDef issueDef, String directoryStructure, File issueDir) {
        List<File> htmlFiles = new ArrayList<>();
        List<ILPTopic> topics;
        try {
            topics = ILPCourseManager.instance().fetchAllTopicsOfIssue(issueDef);
        } catch (Exception e) {
            logger.error("Could not export topics to pdf. Could not fetch topics for issue: '" + issueDef + "'. continuing with next issue.", e);
            return htmlFiles;
        }
        UIWebViewDummy webView = new UIWebViewDummy();
        for (ILPTopic topic : topics) {
            try {
                htmlFiles.add(writeTopicHTMLToFile(directoryStructure, issueDir, webView, topic));
            } catch (Exception e) {
                logger.error("Could not export topic  '" + topic + "'. Continuing with next topic.", e);
                addToHTMLResponseAsPElem("<p>Seite konnte nicht als HTML exporiert werden: " + topic);
            }
        }
        return htmlFiles;
    }

    /**
     * Loads the topic into an eBook view controller with this exporter as delegate, reads the
     * rendered HTML from the dummy web view, rewrites it and saves it.
     */
    private File writeTopicHTMLToFile(String directoryStructure, File issueDir, UIWebViewDummy webView, ILPTopic topic) {
        logger.info("Extracting topic HTML for topic '" + topic + "'");
        ILPEBookDetailViewController dvc = new ILPEBookDetailViewController();
        dvc.initializeViewController(webView, null, this);
        // The HTML must be loaded into the web view before getHtml is read below, otherwise the
        // file gets the previous content.
        dvc.loadTopic(topic, true);
        // Write html to file
        File file = createExportHTMLFileForTopic(issueDir, topic, directoryStructure);
        String html = webView.getHtml();
        html = prepareTopicHTML(html);
        logger.info("Saving exercise HTML to file: '" + file + "'");
        writeHTMLToFile(html, file);
        return file;
    }

    /**
     * Expands self-closing div and anchor tags, e.g. <div class="x"/> becomes <div
     * class="x"></div>, then applies the general rewrites shared with exercises.
     */
    private String prepareTopicHTML(String html) {
        // Expand self-closing div and anchor tags
        html = html.replaceAll("(<div[^>]*?)/>", "$1></div>").replaceAll("(<a[^>]*?)/>", "$1></a>");
        return makeGeneralAdaptions(html);
    }

    /**
     * Renders one exercise in user or solution mode through an exercise strategy chosen by the
     * exercise type, then applies general, type specific and hint or explanation rewrites before
     * saving.
     */
    private File writeExerciseHTMLToFile(boolean exportSolutions, String directoryStructure, File issueDir, UIWebViewDummy webView, ILPExercise exercise, File htmlBaseDir, File pdfDir) throws PersistenceException {
        logger.info("Extracting exercise HTML for exercise '" + exercise + "'");
        ILPExerciseDetailViewController dvc = new ILPExerciseDetailViewController();
        ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode displayMode;
        if (exportSolutions) {
            displayMode = ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION;
        } else {
            displayMode = ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER;
        }
        // Initialize view controller and web view
        dvc.initializeViewController(webView, exercise, displayMode, null);
        // Load exercise in forward web view
        ILPAbstractExerciseStrategy exStrategy = ILPAbstractExerciseStrategy.createExerciseStrategy_withWebView_exerciseDetailViewController(exercise.getExerciseType(), webView, dvc);
        // Loading fills the dummy web view; the file path is computed with the same
        // exportSolutions flag, so solution renders land in the _Lsg group directory.
        exStrategy.loadExercise_answerDisplayMode(exercise, displayMode);
        // Write html to file
        File file = createExportHTMLFileForEx(issueDir, exercise, directoryStructure, exportSolutions);
        String html = webView.getHtml();
        // Order matters only in that all rewrites work on the rendered page; hint and explanation
        // blocks are appended last, just before the closing body tag.
        html = makeGeneralAdaptions(html);
        html = makeSpecificAdaptions(exercise, html);
        html = handleHintAndExplanation(exportSolutions, html, exercise);
        logger.info("Saving exercise HTML to file: '" + file + "'");
        writeHTMLToFile(html, file);
        return file;
    }

    /**
     * Removes a body.beook, body rule that holds exactly one font-size declaration, e.g.
     * "body.beook, body { font-size: 14px; }" is deleted, and gives every table whose class
     * contains dynamicTable style="width:100%;", e.g. <table class="a dynamicTable"> becomes
     * <table class="a dynamicTable" style="width:100%;">.
     */
    private String makeGeneralAdaptions(String html) {
        // Delete font sizes set on body (media type beook)
        html = html.replaceAll("body.beook,\\s*body\\s*\\{" +
                        "\\s*font-size:\\s*[^;]*?;" +
                        "\\s*\\}",
                "");
        // Fill dynamic table horizontally
        html = html.replaceAll("(<table[^>]*?class=\"[^\"]*?dynamicTable[^\"]*?\")", "$1 style=\"width:100%;\"");
        return html;
    }

    /**
     * Types not listed in the switch pass through unchanged.
     */
    private String makeSpecificAdaptions(ILPExercise exercise, String html) {
        switch (exercise.getExerciseType()) {
            case EXERCISE_TYPE_SVG_EDIT:
            case EXERCISE_TYPE_SVG_EDIT_FULLSCREEN:
            case EXERCISE_TYPE_SKETCHPAD:
            case EXERCISE_TYPE_SKETCHPAD_FULLSCREEN:
                // set background size to CONTAIN
                html = html.replaceAll("(<div\\s*class='svgPreview'\\s*style='[^']*?)(background-size\\s*:\\s*[^;]*?;)([^']*?')", "$1 background-size: contain;$3");
                // For the SVG and sketchpad types the existing background-size declaration in the
                // inline style of a div with class svgPreview is replaced by background-size:
                // contain; the other declarations of that style stay.
                break;
            case EXERCISE_TYPE_IMAGEMAP_SINGLE:
            case EXERCISE_TYPE_IMAGEMAP_MULTI:
                // Set width for canvas and do not break up div if size of height is to small for canvas acording to native pdf conversion app
                html = html.replaceAll("(<div\\s*class=\"?'?clickablePicture-)(multi|single)('?\"?>\\s*<img)([^>]*?>\\s*<canvas)([^>]*?>)","$1$2$3 style=\"width:100%; margin-top: 0; position:absolute;\" $4 style=\"width:100%;\" $5");
                // For image maps, the img and canvas after a clickablePicture-single or -multi div
                // each get an inline style, e.g. <div class="clickablePicture-single"><img
                // src="p.png"><canvas id="c"> gains style="width:100%; margin-top: 0;
                // position:absolute;" on the img and style="width:100%;" on the canvas.
                break;
        }
        return html;
    }

    /**
     * The hint block is added in both user and solution views whenever the hint text is not blank;
     * the explanation block only in solution views. String.replace targets every "</body>", and
     * since the hint goes in first the explanation block follows it.
     */
    private String handleHintAndExplanation(boolean exportSolutions, String html, ILPExercise exercise) {
        // Hint
        String hint = exercise.getHintText();
        if (StringHelper.isNotBlank(hint)) {
            hint = adjustImgPathHintAndExplation(hint);
            html = html.replace("</body>", "\n<div style='border-top: solid grey; margin-top: 3em;'>\n<p style='color:grey;'>" + getHintTitleForCurrentLanguage(exercise) + "</p>\n" + hint + "\n</div>\n</body>");
        }
        // Explanation
        String explanation = exercise.getExplanationText();
        if (exportSolutions && StringHelper.isNotBlank(explanation)) {
            explanation = adjustImgPathHintAndExplation(explanation);
            html = html.replace("</body>", "\n<div style='border-top: solid grey; margin-top: 3em;'>\n<p style='color:grey;'>" + getExplanationTitleForCurrentLanguage(exercise) + "</p>\n" + explanation + "\n</div>\n</body>");
        }
        return html;
    }

    /**
     * Maps the course language code to a hint heading; codes other than DE, EN, FR and IT log a
     * warning and get the German heading.
     */
    private String getHintTitleForCurrentLanguage(ILPExercise exercise) {
        String languageCode = exercise.getIssue().getCourse().getLanguageCode();
        switch (languageCode) {
            case "DE":
                return "Lösungshinweis";
            case "EN":
                return "Hint";
            case "FR":
                return "La piste pour";
            case "IT":
                return "Riferimento alla soluzione";
            default:
                logger.warn("Problem getting hint title for current langage. Unknown language code of current course: " + languageCode + ". Taking default language code: DE.");
                return "Lösungshinweis";
        }
    }

    /**
     * Same mapping as the hint heading, for explanation headings, with German as the fallback.
     */
    private String getExplanationTitleForCurrentLanguage(ILPExercise exercise) {
        String languageCode = exercise.getIssue().getCourse().getLanguageCode();
        switch (languageCode) {
            case "DE":
                return "Erklärung";
            case "EN":
                return "Explanation";
            case "FR":
                return "Explication";
            case "IT":
                return "Spiegazione";
            default:
                logger.warn("Problem getting explanation title for current langage. Unknown language code of current course: " + languageCode + ". Taking default language code: DE.");
                return "Erklärung";
        }
    }

    private String adjustImgPathHintAndExplation(String text) {
        if (!text.contains("<img")) {
            return text;
        }
        text = text.replaceAll("(<img[^>]*?src=)(\"|')(http://localhost)","$1$2$3:7112");
        return text;
    }

    /**
     * In the beookAuthor layout the file goes to issueDir/<prefix number of parent
     * title>/Abschnitte, using the topic's own title when it has no parent; otherwise directly
     * into issueDir. The file name turns dots and spaces of the full title into underscores and
     * adds _AB.html, e.g. "1.2 Intro" gives 1_2_Intro_AB.html before the filesystem-friendly pass.
     */
    private File createExportHTMLFileForTopic(File issueDir, ILPTopic topic, String directoryStructure) {
        String fileName;
        if (StringHelper.isNotBlank(directoryStructure) && directoryStructure.equals(DIRECTORY_STRUCTURE_VALUE_BEOOK_AUTHOR)) {
            // Determine parent directory
            ILPTopic parent = topic.getParent();
            String parentTopicFileName;
            if (parent != null) {
                parentTopicFileName = parent.getFullTitle();
            } else {
                parentTopicFileName = topic.getFullTitle();
            }
            // Parent directory name
            String parentDirName = StringHelper.makeFileSystemFriendlyFilename(StringHelper.extractPrefixNumber(parentTopicFileName).replace(".", "_"));
            // Parent directory, in which the topic individual topic files are stored
            File parentTopicDir = new File(issueDir, parentDirName);
            // Overwrite base directory
            issueDir = new File(parentTopicDir, DIR_NAME_TOPICS);
            // Determine file name
            String topicFileName = topic.getFullTitle();
            topicFileName = topicFileName.replace(".","_");
            topicFileName = topicFileName.replace(" ","_");
            topicFileName = topicFileName+"_AB.html";
            fileName = StringHelper.makeFileSystemFriendlyFilename(topicFileName);
         } else {
            // Standard structure with just file name
            fileName = StringHelper.makeFileSystemFriendlyFilename(topic.getFullTitle().replace(".", "_").replace(" ", "_") + "_AB.html");
        }
        // Only the path is built here; the directories are created when writeHTMLToFile writes the
        // file.
        File file = new File(issueDir, fileName);
        // File ready
        return file;
    }

    /**
     * Builds the HTML path of one exercise: beookAuthor places it under
     * issueDir/<chapter>/<classification path>/<group dir>, the default layout under
     * issueDir/<group dir> named exercise_<issueId>_<exerciseId>.html, e.g. issue i1 and exercise
     * e5 give exercise_i1_e5.html.
     */
    private File createExportHTMLFileForEx(File issueDir, ILPExercise exercise, String directoryStructure, boolean exportSolutions) {
        File groupDir;
        String fileName;
        if (StringHelper.isNotBlank(directoryStructure) && directoryStructure.equals(DIRECTORY_STRUCTURE_VALUE_BEOOK_AUTHOR)) {
            // There is classification folder, child of issue folder
            String classificationName = retrieveClassificationName(exercise);
            // Only the direct parent is consulted. The default classification is used when
            // neither the exercise nor its parent provides one.
            if (StringHelper.isBlank(classificationName)) {
                ILPExercise parent = exercise.getParent();
                if (parent != null) {
                    classificationName = retrieveClassificationName(parent);
                }
                if (StringHelper.isBlank(classificationName)) {
                    logger.warn("Could not create export html file for exercise with id '" + exercise.getExerciseId() + "'. Exercise itself and parent do not have a classification. Take " + DEFAULT_CLASSIFICATION_VALUE + " as default classification.");
                    classificationName = DEFAULT_CLASSIFICATION_VALUE;
                }
            }
            // The chapter directory is the prefix number of the classification with dots turned
            // into underscores.
            String chapterName = StringHelper.extractPrefixNumber(classificationName);
            chapterName = chapterName.replace(".", "_");
            // Create dir with chapter name
            File chapterDir = new File(issueDir, chapterName);
            // Create dirs within exercise structure for given classification
            File baseDir = createDirsForClassification(classificationName, chapterDir);
            // As last base structure dir, add group dir
            groupDir = buildGroupDir(exercise, baseDir, exportSolutions);
            // Build classification prefix
            classificationName = prepareClassificationForFilename(classificationName);
            // The beookAuthor file name is the shortened classification, the group abbreviation
            // and the exercise id joined by underscores, with dots, dashes and spaces then turned
            // into underscores and .html appended.
            String exerciseGroupAbbreviation = retrieveExerciseGroupAbbreviation(exercise.getExerciseGroup());
            fileName = exercise.getExerciseId();
            fileName = classificationName + exerciseGroupAbbreviation + "_" + fileName;
            fileName = prepareFilePath(fileName);
            fileName += ".html";
            fileName = StringHelper.makeFileSystemFriendlyFilename(fileName);
        } else {
            // Standard structure
            groupDir = buildGroupDir(exercise, issueDir, exportSolutions);
            // Build file name
            fileName = "exercise_" + exercise.getIssue().getIssueId() + "_" + exercise.getExerciseId() + ".html";
            fileName = StringHelper.makeFileSystemFriendlyFilename(fileName);
        }
        File file = new File(groupDir, fileName);
        return file;
    }

    /**
     * Keeps the text before the first dash and, when the text after it has a non-blank prefix
     * number, appends a dash and that number; otherwise only the part before the dash is returned.
     */
    private String prepareClassificationForFilename(String classification) {
        // Take the part before the first "-"
        String classBeforeDash = StringHelper.removePostfixAfter(classification, "-");
        // Take the part after the first "-"
        String classAfterDash = StringHelper.extractPostfixAfter(classification, "-");
        // Extract the prefix number
        String classAfterDashReduced = StringHelper.extractPrefixNumber(classAfterDash);
        classAfterDashReduced = classAfterDashReduced.trim();
        if (StringHelper.isBlank(classAfterDashReduced)) {
            // Not interested in text after dash, return text before dash as is
            return classBeforeDash;
        } else {
            // Append the prefix number after the first dash
            String classNameReduced = classBeforeDash + "-" + classAfterDashReduced;
            return classNameReduced;
        }
    }

    /**
     * Returns the group name with a leading underscore, or an empty string when the name is blank,
     * so the file name gets no doubled separator.
     */
    private String retrieveExerciseGroupAbbreviation(ILPExercise.ExerciseGroup exerciseGroup) {
        String groupName = retrieveGroupNamePruned(exerciseGroup);
        if (StringHelper.isNotBlank(groupName)) {
            return "_" + groupName.replace(" ", "_");
        } else {
            return "";
        }
    }

    private File buildGroupDir(ILPExercise exercise, File baseDir, boolean exportSolutions) {
        File groupDir = new File(baseDir, buildGroupDirName(exportSolutions, exercise.getExerciseGroup()));
        return groupDir;
    }

    /**
     * Directory name of an exercise group: its localized plural name with spaces as underscores,
     * plus _Lsg for solution views.
     */
    private String buildGroupDirName(boolean exportSolutions, ILPExercise.ExerciseGroup exerciseGroup) {
        String groupName = retrieveGroupNamePruned(exerciseGroup);
        if (exportSolutions) {
            groupName += POSTFIX_EXERCISE_GROUP_DIR_NAME_SOLUTIONS;
        }
        return groupName;
    }

    /**
     * Uses the group's localized plural name, so directory names follow the language of that name;
     * a null group is not handled.
     */
    private String retrieveGroupNamePruned(ILPExercise.ExerciseGroup exerciseGroup) {
        String groupName = exerciseGroup.localizedPluralName();
        groupName = groupName.replace(" ", "_");
        return groupName;
    }

    /**
     * Only builds the path under the chapter dir; nothing is created on disk here.
     */
    private File createDirsForClassification(String classification, File issueDir) {
        classification = prepareFilePath(classification);
        File dir = new File(issueDir, classification);
        return dir;
    }

    /**
     * Turns dots, dashes and spaces into underscores, e.g. "2.1-a b" becomes "2_1_a_b".
     */
    private String prepareFilePath(String classification) {
        classification = classification.replace(".", "_");
        classification = classification.replace("-", "_");
        classification = classification.replace(" ", "_");
        return classification;
    }

    /**
     * Returns the name of the first classification whose type is 4, or null when the list is null,
     * empty or has no such entry.
     */
    private String retrieveClassificationName(ILPExercise exercise) {
        List<ILPClassification> classifications = exercise.getClassifications();
        if (classifications != null && !classifications.isEmpty()) {
            // Take the name of the first classification of type 4
            for (ILPClassification classification : classifications) {
                if (classification.getType() == 4) {
                    return classification.getName();
                }
            }
        }
        return null;
    }

    private ILPExercise.ExerciseGroup retrieveExGroupForStringForIssue(String exerciseGroupCodeString, ILPIssueDef issueDef) throws PersistenceException {
        List<ILPExercise.ExerciseGroup> exerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(issueDef);
        for (ILPExercise.ExerciseGroup exerciseGroup : exerciseGroups) {
            // Concatenating with "" turns the code into a string, and the argument is trimmed, so
            // a request " 3 " matches a group whose code is 3.
            String exerciseGroupCode = "" + exerciseGroup.getCode();
            if (exerciseGroupCode.equals(exerciseGroupCodeString.trim())) {
                return exerciseGroup;
            }
        }
        return null;
    }

    /**
     * Converts each HTML file in order, one external process at a time; the PDF keeps the HTML
     * base name and goes into the mirrored subdirectory of the destination. A failure on one file
     * is logged and reported, and the loop goes on with the next file.
     */
    protected void writeHTMLFilesToPdf(List<File> htmlFiles, File htmlBaseDir, File destinationDirPdf, ILPExercise.ExerciseGroup exerciseGroup, Float zoom) {
        for (File htmlFile : htmlFiles) {
            Process process = null;
            try {
                // Determine directory in htmlFiles dir for pdf file
                File subDir = buildParentPdfDir(htmlFile, htmlBaseDir, destinationDirPdf);
                // pdf dir
                String pdfFileName = FilenameUtils.getBaseName(htmlFile.getName()) + ".pdf";
                // pdf file
                File pdfFile = new File(subDir, pdfFileName);
                // Pdf path
                String pdfPath = pdfFile.getAbsolutePath();
                logger.info("Writing html to pdf file: " + pdfPath);
                // Create command
                String command[] = createWkhtmltopdfCommandForFile(htmlFile, pdfPath, zoom);
                // Execute command in system process
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                // Read process output (stderr is merged into it)
                BufferedReader stdIn = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // "Output" process standard output
                String output;
                // Reading stdout until readLine returns null blocks until the tool closes the
                // stream, which is how each conversion is waited for before the HTML is deleted.
                // Stderr is merged into stdout, so neither pipe can fill up while reading.
                while ((output = stdIn.readLine()) != null) {
                    // Tool output, including its error output, is only logged at debug level; the
                    // exit code is not checked before the HTML is deleted.
                    logger.debug(output);
                }

                // TIDY up html file
                if (deleteHTML) {
                    // Delete html not needed anymore
                    boolean deleted = htmlFile.delete();
                    if (!deleted) {
                        logger.warn("Could not delete html file: " + htmlFile);
                    }
                }
                logger.info("Finished writing");
            } catch (Exception e) {
                logger.error("Could not run wkhtmltopdfcommand tool for file '" + htmlFile + "'", e);
                addToHTMLResponseAsPElem("<p>HTML file konnte nicht als pdf exporiert werden: " + htmlFile);
                // ProcessBuilder.start reports a missing executable with a "Cannot run program"
                // message, which adds a hint to check the configured tool path.
                if (e.getMessage().contains("Cannot run program")) {
                    addToHTMLResponseAsPElem("PDF Export Programm konnte nicht ausgeführt werden, bitte konfigurierter Pfad des Programms überprüfen!");
                }
            } finally {
                // Destroying the process in finally ends it even when reading or deleting failed;
                // after a normal end of output it has usually exited already.
                if (null != process) {
                    process.destroy();
                }
            }
        }
    }

    private boolean hasCorrectType(File htmlFile, ILPExercise.ExerciseGroup exerciseGroup, boolean exportSolutions) {
        String htmlPath = htmlFile.getAbsolutePath();
        switch (getCommandType()) {
            case COMMAND_TYPE_EXPORT_EXERCISES:
                return checkIfPathOfExerciseHTML(htmlPath, exerciseGroup, exportSolutions);
            case COMMAND_TYPE_EXPORT_TOPICS:
                return checkIfPathOfTopic(htmlPath);
            case COMMAND_TYPE_EXPORT_ALL:
                return true;
            default:
                logger.warn("Command type unknown: " + getCommandType() + ", not exporting.");
                return false;
        }
    }

    /**
     * True when the absolute path contains Abschnitte anywhere, which in the beookAuthor layout
     * marks topic files.
     */
    public boolean checkIfPathOfTopic(String htmlPath) {
        return htmlPath.contains(DIR_NAME_TOPICS);
    }

    /**
     * The path must contain _Lsg exactly when solutions are asked for, and it must contain the
     * plain group dir name. Example with group dir G: .../G_Lsg/x.html is accepted for solutions
     * and rejected for user views.
     */
    public boolean checkIfPathOfExerciseHTML(String htmlPath, ILPExercise.ExerciseGroup exerciseGroup, boolean exportSolutions) {
        if (exportSolutions && !htmlPath.contains(POSTFIX_EXERCISE_GROUP_DIR_NAME_SOLUTIONS) || (!exportSolutions && htmlPath.contains(POSTFIX_EXERCISE_GROUP_DIR_NAME_SOLUTIONS))) {
            return false;
        }
        return htmlPath.contains(buildGroupDirName(false, exerciseGroup));
    }

    /**
     * Mirrors the HTML path relative to the htmlFiles root into the PDF destination, e.g. root
     * /x/htmlFiles and file /x/htmlFiles/PF_r/i1/G/e.html give destination/PF_r/i1/G, which is
     * created if missing.
     */
    private File buildParentPdfDir(File htmlFile, File htmlBaseDir, File destinationDirPdf) {
        URI uriHtmlBaseDir = htmlBaseDir.toURI();
        URI uriHtmlFile = htmlFile.toURI();
        URI relativeUri = uriHtmlBaseDir.relativize(uriHtmlFile);
        // The relative URI path is decoded, so escaped characters such as %20 in directory names
        // come back as spaces.
        File subDir = new File(relativeUri.getPath());
        subDir = subDir.getParentFile();
        subDir = new File(destinationDirPdf, subDir.getPath());
        if (!subDir.exists()) {
            boolean created = subDir.mkdirs();
            if (!created) {
                logger.error("Could not create directory for pdf file for path: " + subDir);
            }
        }
        return subDir;
    }

    private File[] retrieveIssueDirForIssueId(String exportIssueId, ILPCourseDef courseDef, File htmlBaseDir, String directoryStructure) {
        File[] issueDirs = retrieveHTMLIssueDirs(htmlBaseDir, courseDef, directoryStructure);
        // In here, we know the course folder
        if (StringHelper.isNotBlank(exportIssueId)) {
            for (File issueDir : issueDirs) {
                if (exportIssueId.equals(issueDir.getName())) {
                    return new File[] { issueDir };
                }
            }
            return issueDirs;
        } else {
            return issueDirs;
        }
    }

    private File[] retrieveHTMLIssueDirs(File htmlBaseDir, ILPCourseDef courseDef, String directoryStructure) {
        File[] htmlIssueDirs = new File[0];
        File[] dirs = htmlBaseDir.listFiles();
        // In here, we know the base dir, now look for the html files folder for the course
        for (File dir : dirs) {
            if (dir.getName().equals(buildCourseDirName(courseDef, directoryStructure))) {
                // issue dirs found, create issue-target-dirs
                htmlIssueDirs = dir.listFiles();
                break;
            }
        }
        return htmlIssueDirs;
    }

    /**
     * Issue directory under the HTML base dir, named by issue id or, in beookAuthor, by course
     * number and issue number joined with an underscore; creation failure is only logged.
     */
    protected File createIssueDir(String directoryStructure, File htmlBaseDir, ILPIssueDef issueDef) {
        File issueDir = new File(htmlBaseDir, buildIssueIdDirName(issueDef, directoryStructure));
        // Create issue dirs if they don't exist yet
        if (!issueDir.exists()) {
            boolean created = issueDir.mkdirs();
            if (!created) {
                logger.warn("Could not create issue base dir: " + issueDir);
            }
        }
        return issueDir;
    }

    /**
     * Builds the tool arguments, e.g. zoom 1.5 gives [tool, --zoom, 1.5, --margin-top, 40mm,
     * --margin-left, 20mm, --margin-right, 20mm, --margin-bottom, 20mm, html, pdf]; a null or 0
     * zoom leaves out the zoom option.
     */
    private String[] createWkhtmltopdfCommandForFile(File htmlFile, String destinationPdfPath, Float zoom) {
        String command[] = null;
        List<String> commandList = new ArrayList<>();
        commandList.add(retrievePathToTool());
        if (zoom != null && zoom != 0.0f) {
            commandList.add("--zoom");
            commandList.add("" + zoom);
        }
        // Add page margins
        commandList.add("--margin-top");
        commandList.add("40mm");
        commandList.add("--margin-left");
        commandList.add("20mm");
        commandList.add("--margin-right");
        commandList.add("20mm");
        commandList.add("--margin-bottom");
        commandList.add("20mm");
        // Add source/destination
        commandList.add(htmlFile.getAbsolutePath());
        // The tool expects the input file before the output path, so these two stay last and in
        // this order.
        commandList.add(destinationPdfPath);
        command = commandList.toArray(new String[commandList.size()]);
        return command;
    }

    /**
     * Resolves the tool path on first use from BEOOK_PDF_EXPORT_TOOL_PATH, falling back to
     * /usr/local/bin/wkhtmltopdf when it is unset or blank, and caches it in the field for later
     * files.
     */
    private String retrievePathToTool() {
        if (StringHelper.isBlank(pathToHTMLToPDFTool)) { // retrieve only once
            String path;
            Map<String, String> env = System.getenv();
            if (env != null && !env.isEmpty()) {
                path = env.get(ENVIRONMENT_KEY_BEOOK_PDF_EXPORT_TOOL);
                if (!StringHelper.isBlank(path)) {
                    logger.info("Taking path from environment variable for key: " + ENVIRONMENT_KEY_BEOOK_PDF_EXPORT_TOOL + ". Path is: " + path);
                } else {
                    path = "/usr/local/bin/wkhtmltopdf";
                    logger.warn("No environment variable set for key '" + ENVIRONMENT_KEY_BEOOK_PDF_EXPORT_TOOL + "'. Please set variable for this key. Taking default path: " + path);
                }
            } else {
                path = "/usr/local/bin/wkhtmltopdf";
                logger.info("System environment is blank. Taking default path for wkhtmltopdf tool: " + path);
            }
            pathToHTMLToPDFTool = path;
        }
        return pathToHTMLToPDFTool;
    }

    private String[] createWkhtmltopdfCommandForFilesInDir(File dirWithHTMLFiles, File destinationPdfPath) {
        File[] files = dirWithHTMLFiles.listFiles();
        // Init command array
        String command[] = new String[files.length + 4];
        command[0] = "/usr/local/bin/wkhtmltopdf";
        command[1] = "--zoom";
        command[2] = "2";
        command[command.length - 1] = destinationPdfPath.getAbsolutePath();

        // Add html page files
        for (int i = 0; i < files.length; i++) {
            command[i + 3] = files[i].getAbsolutePath();
        }
        // All arguments in here
        return command;
    }

    /**
     * Writes UTF-8 text; commons-io creates missing parent directories, which is why topic and
     * group directories are never created explicitly. A write failure is logged only, and the
     * caller still returns and converts that path.
     */
    protected void writeHTMLToFile(String html, File file) {
        try {
            FileUtils.write(file, html, "UTF-8");
        } catch (IOException e) {
            logger.error("Could not write html to file: '" + file + "'", e);
        }
    }

    /**
     * beookAuthor uses only the mapped course number, other layouts courseId_reference;
     * createHTMLBaseDir builds its path from the same parts.
     */
    protected String buildCourseDirName(ILPCourseDef courseDef, String directoryStructure) {
        if (StringHelper.isNotBlank(directoryStructure) && directoryStructure.equals(DIRECTORY_STRUCTURE_VALUE_BEOOK_AUTHOR)) {
            // Only course number
            String courseNumber = determineCourseNumberForCourseId(courseDef.getCourseId());
            return courseNumber;
        } else {
            // Standard course dir name
            return courseDef.getCourseId() + "_" + courseDef.getReference();
        }
    }

    /**
     * Fixed lookup from course id to course number, e.g. "AV" gives "2"; ids without an entry are
     * returned unchanged.
     */
    private String determineCourseNumberForCourseId(String courseId) {
        switch (courseId) {
            case "PF":
                return "1";
            case "AV":
                return "2";
            case "UA":
                return "3";
            case "DS":
                return "4";
            case "TST":
                return "10";
            case "XOT":
                return "11";
            case "XMA":
                return "12";
            case "XFE":
                return "13";
            // In other cases, just return courseId
            default:
                return courseId;
        }
    }

    private String buildIssueIdDirName(ILPIssueDef issueDef, String directoryStructure) {
        if (StringHelper.isNotBlank(directoryStructure) && directoryStructure.equals(DIRECTORY_STRUCTURE_VALUE_BEOOK_AUTHOR)) {
            return buildCourseDirName(issueDef.getCourse(), directoryStructure) + "_" + issueDef.getIssueNumber();
        } else {
            // Standard is just issue id
            return issueDef.getIssueId();
        }
    }

    /**
     * Returns everything appended since this instance was created; nothing in this class clears
     * the buffer, so repeated exports on one instance accumulate.
     */
    public String getHtmlResponse() {
        return htmlResponse.toString();
    }

    /**
     * Deletes the directory recursively if present and recreates it empty; failures at either step
     * are only logged.
     */
    protected void cleanUpDir(File dir) {
        if (dir.exists()) {
            logger.info("Deleting existing dir: " + dir);
            try {
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                logger.error("Could not recursively delete directory: " + dir, e);
            }
        }
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                logger.warn("Could not create destination dir: " + dir);
            }
        }
    }

    protected File createHTMLBaseDir(ILPCourseDef courseDef, String directoryStructure, File pdfDir) {
        // The htmlFiles root sits next to the PDF destination, in the destination's parent
        // directory.
        File htmlBaseRootDir = new File(pdfDir.getParentFile(), HTML_BASE_DIR_NAME);
        File htmlBaseDir = new File(htmlBaseRootDir, courseDef.getCourseId() + "_" + courseDef.getReference());
        // beookAuthor adds the course number as one more level, e.g. htmlFiles/PF_r/1 for course
        // id PF.
        if (StringHelper.isNotBlank(directoryStructure) && directoryStructure.equals(DIRECTORY_STRUCTURE_VALUE_BEOOK_AUTHOR)) {
                htmlBaseDir = new File(htmlBaseDir, determineCourseNumberForCourseId(courseDef.getCourseId()));
        }
        if (!htmlBaseDir.exists()) {
            boolean created = htmlBaseDir.mkdirs();
            if (!created) {
                logger.warn("Could not create base dir for html files: " + htmlBaseDir);
            }
        }
        return htmlBaseDir;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    /**
     * The interface callbacks below do nothing and return null or false where a value is required;
     * the topic view controller receives this object as delegate in writeTopicHTMLToFile.
     */
    @Override
    public void addAdditionalCommandToolItem(String commandIdentifier, UIImage icon, String iconName, String selector, String tooltip) {

    }

    @Override
    public void annotateWebViewWithNoteAtTouchPoint(CGPoint point) {

    }

    @Override
    public void callJSFunction(String jsStatement, String uuid) {

    }

    @Override
    public Object changeBrowserType(String browserType) {
        return null;
    }

    @Override
    public void changeDelegateSize() {

    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void configureBookmarkToolItem() {

    }

    @Override
    public void configurePageHistoryToolItems() {

    }

    @Override
    public void configurePostitToolItem() {

    }

    @Override
    public void disableToolbar() {

    }

    @Override
    public void displayAnnotationPopoverViewForNote(ILPNote note, boolean createFlag) {

    }

    @Override
    public void enableContextMenu(boolean enable) {

    }

    @Override
    public void enableToolbar() {

    }

    @Override
    public String getBrowserId() {
        return null;
    }

    @Override
    public boolean isFilterDisplayed() {
        return false;
    }

    @Override
    public boolean isSocketConnectionOpen() {
        return false;
    }

    @Override
    public void loadCurrentTopic(boolean highlight) {

    }

    @Override
    public void loadTopicAndSynchToc(ILPTopic topic) {

    }

    @Override
    public void openPopupWithTopic(ILPTopic topic) {

    }

    @Override
    public void pickPictureAndPopulate(ILPAbstractDetailViewController dvc, String imageURL) {

    }

    @Override
    public void pickPictureUsingCallback(ILPAbstractDetailViewController dvc, String type) {

    }

    @Override
    public void populatePicture(ILPAbstractDetailViewController dvc, String imageURL, File imageFile, boolean pushSibling) {

    }

    @Override
    public void removeAdditionalCommandToolItem(String commandIdentifier) {

    }

    @Override
    public void synchToc(ILPTopic topic) {

    }

    @Override
    public void takePicture(String type) {

    }

    @Override
    public void updatePlacementCursor() {

    }

    @Override
    public void willStartLoadingPage() {

    }

}
