package ch.miretec.ilp.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPMigrationFileGenerator;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.vc.exs.ILPPdfExporter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles ilp debug url calls.
 */
public class ILPDebugHandler {

    /**
     * One of two accepted prefixes, together with debugLocalHostUrlString(); both are stripped
     * from the decoded url before the command is read.
     */
    public static final String DEBUG_URL_SCHEME = "debug://";

    private static ILogger logger = ILPLogManager.getLogger(ILPDebugHandler.class);

    /**
     * Handles a debug url and displays the response in the given view.<br/>
     * Supported commands are migrate, exportExercisesAsPdf, exportTopicsAsPdf and exportAllAsPdf.<br/>
     * The migrate command can either generate a template of the migration file or a migration file from a source to a destination course.<br/>
     * All parameters of the url must be percent escaped.<br/><br/>
     * Template file:<br/>
     * debug/migrate/sourceCourseId/1/sourceCourseReference/ref1/createTemplate/true/destinationDir=/Desktop/templateMigration.txt<br/>
     * <br/><br/>
     * Generate Migration File:<br/>
     * debug/migrate/sourceCourseId/1/sourceCourseReference/ref1/targetCourseId/2/targetCourseReference/ref2/destinationDir=/Desktop/migration.txt<br/>
     *
     * @param url  - the debug url
     * @param view - the view where the response would be displayed
     */
    public void handleUrlUsingWebView(String url, UIWebView view) {

        // Falls back to the raw url if decoding fails, so an undecodable url is still checked
        // against the prefixes.
        String usedUrl = url;
        String debugLocalHostUrl = debugLocalHostUrlString();

        try {
            // The whole url is decoded once here; course references extracted later go through a
            // further percent-decoding step of their own.
            usedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("Could not decode url string \"" + url + "\", reason: " + e);
        }

        // Only urls beginning with one of the two prefixes are handled; any other url returns
        // without output or log.
        if (usedUrl != null && (usedUrl.startsWith(DEBUG_URL_SCHEME) || usedUrl.startsWith(debugLocalHostUrl))) {

            // String.replace removes every occurrence of the prefix text, not only the leading
            // one.
            usedUrl = usedUrl.replace(DEBUG_URL_SCHEME, "");
            usedUrl = usedUrl.replace(debugLocalHostUrl, "");

            String debugCommand = StringHelper.extractStringFrom_after_until(usedUrl, "/", "/");

            // params holds the remainder of the url after the command, and every parameter marker
            // below is searched within it.
            String params = StringHelper.extractString_after(usedUrl, debugCommand);

            if (debugCommand.equals("migrate")) {
                try {
                    String sourceCourseId = StringHelper.extractStringFrom_after_until(params, "sourceCourseId/", "/");
                    String encodedSourceCourseReference = StringHelper.extractStringFrom_after_until(params, "sourceCourseReference/", "/");
                    String sourceCourseReference = StringHelper.decodeFromPercentEscapeString(encodedSourceCourseReference);
                    ILPCourseDef sourceCourseDef = ILPCourseManager.instance().fetchCourseWithId_reference(sourceCourseId,
                            sourceCourseReference);
                    // No terminator is used, so the destination path must be the last part of the
                    // url; slashes inside the path are kept.
                    String destDirAsString = StringHelper.extractStringFrom_after(params, "destinationDir=");
                    File destinationDir = new File(destDirAsString);

                    String createTemplateAsString = StringHelper.extractStringFrom_after_until(params, "createTemplate/", "/");
                    // A missing or unparsable createTemplate value yields false, so the full
                    // source-to-target migration branch runs.
                    Boolean createTemplate = ConverterUtil.convertToBoolean_defaultValue(createTemplateAsString, false);

                    ILPMigrationFileGenerator migrationFileGenerator = new ILPMigrationFileGenerator();

                    if (createTemplate) {
                        migrationFileGenerator.generateTemplateMappingFile(sourceCourseDef, destinationDir);
                    } else {
                        String targetCourseId = StringHelper.extractStringFrom_after_until(params, "targetCourseId/", "/");
                        String encodedTargetCourseReference = StringHelper.extractStringFrom_after_until(params, "targetCourseReference/", "/");
                        String targetCourseReference = StringHelper.decodeFromPercentEscapeString(encodedTargetCourseReference);
                        ILPCourseDef targetCourseDef = ILPCourseManager.instance().fetchCourseWithId_reference(targetCourseId,
                                targetCourseReference);

                        // The differentOrderIsRelevant value is passed on as a string, not
                        // converted to a boolean here.
                        String differentOrderIsRelevantStr = StringHelper.extractStringFrom_after_until(params,
                                "differentOrderIsRelevant/", "/");
                        differentOrderIsRelevantStr = StringHelper.decodeFromPercentEscapeString(differentOrderIsRelevantStr);

                        migrationFileGenerator.generateMigrationFileForCourses(sourceCourseDef, targetCourseDef, destinationDir,
                                differentOrderIsRelevantStr);
                    }

                    // The response is shown only after generation succeeds; an exception skips
                    // this and is only logged.
                    view.setText(migrationFileGenerator.getHtmlResponse());

                } catch (Exception e) {
                    logger.error("Could not generate migration mapping file with url: " + usedUrl, e);
                }

            } else if (debugCommand.equals("exportExercisesAsPdf") || debugCommand.equals("exportTopicsAsPdf") || debugCommand.equals("exportAllAsPdf")) {

                try {
                    String courseId = StringHelper.extractStringFrom_after_until(params, "courseId/", "/");
                    String courseReference = StringHelper.extractStringFrom_after_until(params, "courseReference/", "/");
                    String issueId = StringHelper.extractStringFrom_after_until(params, "issueId/", "/");
                    String exerciseGroup = StringHelper.extractStringFrom_after_until(params, "exerciseGroup/", "/");
                    String isDirStructureAsString = StringHelper.extractStringFrom_after_until(params, "dirStructure/", "/");
                    String isInclSolutionsAsString = StringHelper.extractStringFrom_after_until(params, "inclSolutions/", "/");
                    String deleteHTMLAsString = StringHelper.extractStringFrom_after_until(params, "deleteHTML/", "/");
                    String languageCode = StringHelper.extractStringFrom_after_until(params, "languageCode/", "/");
                    String zoomFactorStr = StringHelper.extractStringFrom_after_until(params, "zoomFactor/", "/");

                    // Null when zoomFactor is absent or not decimal, and the exporter then
                    // receives null.
                    Float zoomFactor = floatFromStringDefaultValue(zoomFactorStr, null);

                    // Like destinationDir, the PDF destination is everything after its marker, so
                    // it must come last; surrounding whitespace is trimmed.
                    String destDirAsString = StringHelper.extractStringFrom_after(params, "destinationPdfDir=");
                    destDirAsString = StringHelper.trimAll(destDirAsString);

                    logger.info("Executing debug command '" + debugCommand + "' for courseId: '" + courseId + "', courseReference: '" + courseReference +
                            "', exerciseGroup: '" + exerciseGroup + "', destinationDir: '" + destDirAsString + "'");

                    File destinationPdfFile = new File(destDirAsString);

                    List<ILPCourseDef> courses = new ArrayList<>();
                    // A comma-separated list such as "3,7" fetches courses for id 3 and then id 7,
                    // using the same reference and language code, concatenated in that order.
                    if (courseId.contains(",")) {
                        String[] courseIds = courseId.split(",");
                        for (String aCourseId : courseIds) {
                            courses.addAll(fetchCourses(aCourseId, courseReference, languageCode));
                        }
                    } else {
                        courses = fetchCourses(courseId, courseReference, languageCode);
                    }

                    // Null comes from a single blank courseId; an empty list means no course
                    // matched or the lookup failed. A notice is shown and nothing is exported.
                    if (courses == null || courses.isEmpty()) {
                        logger.error("No courses found.");
                        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("sharing.text.messageBox.create.group.failed.missingCourse");
                        return;
                    }

                    StringBuilder htmlResponse = new StringBuilder();

                    for (ILPCourseDef course : courses) {
                        try {
                            // Export needs both the current profile's PDF permission and a granted
                            // course license; the non-short-circuit & evaluates both checks.
                            boolean hasAccess = ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().
                                    isAllowedToExportPdfForCourse(course);
                            hasAccess = hasAccess & ILPBookHelper.hasCourseBeenLicensed(course);

                            if (hasAccess) {
                                // A fresh exporter is built for each course, constructed with the
                                // command name.
                                ILPPdfExporter pdfExporter = new ILPPdfExporter(debugCommand);
                                pdfExporter.exportPdfTo(course, exerciseGroup, issueId, isDirStructureAsString,
                                        isInclSolutionsAsString, destinationPdfFile, deleteHTMLAsString, zoomFactor);
                                // Logs the responses gathered from earlier courses, before this
                                // course's response is appended.
                                logger.info(htmlResponse.toString());

                                htmlResponse.append(pdfExporter.getHtmlResponse());
                                // The view is refreshed after each course and shows the
                                // concatenated responses of all successful exports so far.
                                view.setText(htmlResponse.toString());
                            } else {
                                logger.error("User has no access to export pdf of course: " + course + ". Add permission to user properties and grant license");
                                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.access.denied");
                            }
                        } catch (Exception ex) {
                            // A failing course is logged and the loop moves on to the next course.
                            logger.error("Could not export content as pdf for course: " + course + "; url:" + usedUrl + ". Continuing with next.", ex);
                        }
                    }

                } catch (Exception e) {
                    logger.error("Could not export content as pdf with url: " + usedUrl, e);
                }
            }
        }
    }

    /**
     * Blank input returns the default without a warning. Non-decimal input logs a warning and
     * returns the default, for example "abc" gives defaultValue while "1.5" gives 1.5f. A parse
     * failure after the decimal check also falls back to the default.
     */
    public Float floatFromStringDefaultValue(String floatString, Float defaultValue) {

        if (StringHelper.isBlank(floatString)) {
            return defaultValue;
        }

        if (!StringHelper.isDecimalString(floatString)) {
            logger.warn("Float String is not decimal: " + floatString + ", enter decimal value!");
            return defaultValue;
        }

        try {
            return Float.parseFloat(floatString);
        } catch (Exception ignore) {
            logger.error("Could not parse string as float: " + floatString + ". Returning default value: " + defaultValue);
        }

        return defaultValue;
    }

    /**
     * With a non-blank reference, returns a one-element list from the id-and-reference lookup.
     * Otherwise it returns all courses for the id, filtered by a case-insensitive language code
     * match when one is given, so "DE" matches "de". Returns null for a blank id.
     */
    private List<ILPCourseDef> fetchCourses(String courseId, String courseReference, String languageCode) {
        if (StringHelper.isBlank(courseId)) {
            logger.error("Could not fetch courses. CourseId must not be blank. Add in entered url!");
            return null;
        }

        List<ILPCourseDef> courses = new ArrayList<>();

        try {
            if (StringHelper.isNotBlank(courseReference)) {
                ILPCourseDef courseDef = ILPCourseManager.instance().fetchCourseWithId_reference(courseId, courseReference);
                courses.add(courseDef);
                return courses;
            }

            // If the lookup or the filtering throws, the exception is logged and the list built so
            // far is returned.
            List<ILPCourseDef> fetchCourses = ILPCourseManager.instance().fetchCoursesWithId(courseId);
            if (StringHelper.isBlank(languageCode)) {
                courses = fetchCourses;
            } else {
                for (ILPCourseDef course : fetchCourses) {
                    if (course.getLanguageCode().equalsIgnoreCase(languageCode)) {
                        courses.add(course);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Could not fetch courses for courseId: " + courseId + ", course reference: " + courseReference + "language code: " + languageCode, e);
        }

        return courses;
    }

    /**
     * The local host base url followed by "debug", accepted as the second debug prefix in
     * handleUrlUsingWebView.
     */
    public static String debugLocalHostUrlString() {
        return ILPBaseTypes.localhostUrlString() + "debug";
    }

}
