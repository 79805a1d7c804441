package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.misc.TransactionManager;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ILPResourceHtmlEmbedder {

    /**
     * Group 1 is everything inside url( ), including any quotes.
     */
    private static final String CSS_REFERENCE_REGEX = "url[\\s]*\\(([^\\)]*)\\)";
    /**
     * Group 1 runs up to the next ";", "}" or line break, and allows at most one whitespace after
     * the colon.
     */
    private static final String FONT_REFERENCE_REGEX = "font-family:\\s?([^;}\\n]*)";
    /**
     * Group 1 is the tag, group 2 the attribute name and group 3 the value between the quotes. The
     * lazy [^>]*? keeps each match within one tag.
     */
    private static final String HTML_REFERENCE_REGEX = "<(image|link|img|source|a|script|track|embed|object)[^>]*?(xlink:href|href|src|data)=['\"]([^>]*?)['\"]";

    private static final ILogger logger = ILPLogManager.getLogger(ILPResourceHtmlEmbedder.class);

    public void embedResourcesOfCourse(ILPCourseDef course, ILPProgressIndicator progressIndicator) {

        logger.info("Starting to embedd resource references of course: " + course.getCourseId() + ", " + course.getReference());

        // The count is a float so the division gives a fraction; with 3 issues the progress goes
        // 1/3, 2/3, 1.0. Each value is set before its issue is processed.
        float progressCount = course.getIssues().size();
        try {
            int count = 1;
            for (ILPIssueDef issue : course.getIssues()) {
                if (progressIndicator != null) {
                    progressIndicator.setProgress(count / progressCount);
                    count++;
                }
                embeddResourcesOfIssue(issue);
            }

            logger.info("Finished embeding referenced resources of course: " + course.getCourseId());
        } catch (Exception ex) {
            logger.error("Could not embed referenced resources of course: " + course, ex);
        }
    }

    public void embeddResourcesOfIssue(final ILPIssueDef issue) {
        // The issue is refreshed first, so the topics and exercises below reflect the stored
        // state.
        ILPPersistenceManager.instance().refreshIssue(issue);

        //process topics
        try {
            // Every transaction in this class locks on the shared connection source, so these
            // transactions never overlap with others that use the same lock.
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        for (ILPTopic topic : issue.getTopics()) {
                            try {
                                embedTopic_regex_issue(topic, HTML_REFERENCE_REGEX, issue);
                            } catch (Throwable e) {
                                logger.warn("Could not embed referenced resources of topic: " + topic, e);
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Error embedding reference of topics in issue: " + issue, e);
        }

        //process exercises, questions and answers
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        for (ILPExercise exercise : issue.getExercises()) {

                            //exercise
                            try {
                                embedExercicse_regex_issue(exercise, HTML_REFERENCE_REGEX, issue);
                            } catch (Throwable e) {
                                logger.warn("Could not embed referenced resources of exercise: " + exercise, e);
                            }

                            for (ILPQuestion question : exercise.getQuestions()) {

                                //question
                                try {
                                    embedQuestion_regex_issue(question, HTML_REFERENCE_REGEX, issue);
                                } catch (Throwable e) {
                                    logger.warn("Could not embed referenced resources of question: " + question, e);
                                }

                                //answers
                                for (ILPAnswer answer : question.getAnswers()) {
                                    try {
                                        // Template answers are not rewritten when a whole issue is
                                        // processed.
                                        if (answer.getAnswerType() != ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE) {
                                            embedAnswer_regex_issue_resourceGroups(answer, HTML_REFERENCE_REGEX, issue);
                                        }
                                    } catch (Throwable e) {
                                        logger.warn("Could not embed referenced resources of answer: " + answer, e);
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Error embedding references in exercises in issue: " + issue, e);
        }

        // CSS resources are handled after the HTML texts, in their own transaction.
        embedResourcesInCssOfIssue(issue);
    }

    public void embeddResourcesOfTopics(final List<ILPTopic> topics) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // One try wraps the whole loop, so the first failing topic stops the
                        // remaining ones. Updates already made are still committed, because the
                        // error does not leave the callable.
                        try {
                            for (ILPTopic topic : topics) {
                                // Each topic is refreshed before its resource is read.
                                ILPPersistenceManager.instance().refreshTopic(topic);
                                embedTopic_regex_issue(topic, HTML_REFERENCE_REGEX, topic.getIssue());
                            }
                        } catch (Throwable e) {
                            logger.warn("Could not embed referenced resources of topic: " + topics, e);
                        }

                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Error embedding reference of topic: " + topics, e);
        }
        // Only the CSS of the first topic's issue is processed.
        if (topics != null && !topics.isEmpty()) {
            embedResourcesInCssOfIssue(topics.get(0).getIssue());
        }
    }

    public void embeddResourcesOfExercises(final List<ILPExercise> exercises) {

        if (exercises == null || exercises.isEmpty()) {
            return;
        }

        // The issue of the first exercise is used for the lookups and the CSS pass of all the
        // exercises.
        final ILPIssueDef issue = exercises.get(0).getIssue();

        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        for (ILPExercise exercise : exercises) {

                            //exercises
                            try {
                                embedExercicse_regex_issue(exercise, HTML_REFERENCE_REGEX, issue);
                            } catch (Throwable e) {
                                logger.warn("Could not embed referenced resources of exercise: " + exercise, e);
                            }

                            for (ILPQuestion question : exercise.getQuestions()) {

                                //question
                                try {
                                    embedQuestion_regex_issue(question, HTML_REFERENCE_REGEX, issue);
                                } catch (Throwable e) {
                                    logger.warn("Could not link referenced resources of question: " + question, e);
                                }

                                //answers
                                for (ILPAnswer answer : question.getAnswers()) {
                                    try {
                                        embedAnswer_regex_issue_resourceGroups(answer, HTML_REFERENCE_REGEX, issue);
                                    } catch (Throwable e) {
                                        logger.warn("Could not link referenced resources of answer: " + answer, e);
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Error embedding references in exercises in issue: " + issue, e);
        }

        embedResourcesInCssOfIssue(issue);
    }

    private void embedResourcesInCssOfIssue(final ILPIssueDef issue) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        for (ILPResource cssResource : ILPCourseManager.instance().fetchResourcesOfIssue_resourceGroups_sortBy(issue, new ILPResource.ResourceGroup[]{ILPResource.ResourceGroup.RESOURCE_GROUP_CSS}, null)) {
                            embeddResourcesInCss(cssResource);
                        }

                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Error embedding referenced resources of css's in issue: " + issue, e);
        }
    }

    /***************************************************/
    /*** PROTECTED HELPERS
    /***************************************************/

    /**
     * Embedd references of resources in the resource associated with the topic. The regex parameter is not
     * used; references are looked up with the html reference pattern.
     *
     * @param topic
     * @param regex
     * @param issue
     */
    protected void embedTopic_regex_issue(ILPTopic topic, String regex, ILPIssueDef issue) {

        // TODO - possible clean up of old (unused) resource files, alwayes keeping max 3 version of changed resource (with dates like in topic tile body?)
        ILPResource resource = topic.getResource();
        // Topics without a resource are skipped.
        if (resource == null) {
            return;
        }

        embedResourcesInResource(resource, issue);
    }

    /**
     * Embedd references of resources in the exercise text. The regex parameter is not used; references are
     * looked up with the html reference pattern.
     *
     * @param exercise
     * @param regex
     * @param issue
     */
    protected void embedExercicse_regex_issue(ILPExercise exercise, String regex, ILPIssueDef issue) {

        // TODO - possible clean up of old (unused) resource files, always keeping max 3 version of changed resource (with dates like in topic tile body?)
        String text = exercise.getText();
        // Empty texts are neither rewritten nor saved.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        try {
            exercise.setText(embeddResourcesInHtml(text, issue));

            //TODO: replace persistence manager usage with impl
            ILPPersistenceManager.instance().getExerciseDao().update(exercise);
        } catch (Exception e) {
            logger.error("Could not embed resources in exercise: " + exercise, e);
        }
    }

    /**
     * Embedd references of resources in the question text. The regex parameter is not used; references are
     * looked up with the html reference pattern.
     *
     * @param question
     * @param regex
     * @param issue
     */
    protected void embedQuestion_regex_issue(ILPQuestion question, String regex, ILPIssueDef issue) {

        // TODO - possible clean up of old (unused) resource files, always keeping max 3 version of changed resource (with dates like in topic tile body?)
        String text = question.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        try {
            question.setText(embeddResourcesInHtml(text, issue));

            //TODO: replace persistence manager usage with impl
            ILPPersistenceManager.instance().getQuestionDao().update(question);
        } catch (Exception e) {
            logger.error("Could not embed resources in question: " + question, e);
        }
    }

    /**
     * Embedd references of resources in the answer text. The regex parameter is not used; references are
     * looked up with the html reference pattern.
     *
     * @param answer
     * @param regex
     * @param issue
     */
    protected void embedAnswer_regex_issue_resourceGroups(ILPAnswer answer, String regex, ILPIssueDef issue) {

        // TODO - possible clean up of old (unused) resource files, always keeping max 3 version of changed resource (with dates like in topic tile body?)
        String text = answer.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        try {
            answer.setText(embeddResourcesInHtml(text, issue));

            //TODO: replace persistence manager usage with impl
            ILPPersistenceManager.instance().getAnswerDao().update(answer);
        } catch (Exception e) {
            logger.error("Could not embed resources in answer: " + answer, e);
        }
    }

    private void embedResourcesInResource(ILPResource resource, ILPIssueDef issue) {

        if (resource == null) {
            return;
        }

        // The data string may be null; embeddResourcesInHtml then returns null and that null is
        // saved.
        String text = resource.getDataString();

        try {
            resource.setDataString(embeddResourcesInHtml(text, issue));

            //update resource
            ILPPersistenceManager.instance().getResourceDao().update(resource);
        } catch (Exception e) {

            logger.error("Could not embed resources in resource: " + resource, e);
        }
    }

    /*** HTML ***/

    public String embeddResourcesInHtml(String html, final ILPIssueDef issue) {
        if (html == null) {
            return null;
        }

        // The pattern is compiled on every call and matches case-insensitively, so tags such as
        // <IMG SRC=...> are found too.
        Pattern pattern = Pattern.compile(HTML_REFERENCE_REGEX, Pattern.CASE_INSENSITIVE);

        Matcher m = pattern.matcher(html);
        StringBuffer newBody = new StringBuffer(html.length());
        String value;
        String href;
        int start = 0;

        while (m.find()) {
            String tag = StringHelper.substringWithRange(html, m.start(1), m.end(1));
            String key = StringHelper.substringWithRange(html, m.start(2), m.end(2));
            href = StringHelper.substringWithRange(html, m.start(3), m.end(3));
            // The character just before the match end is the closing quote, so the rewritten
            // attribute and the added data-original attribute reuse whichever quote style the
            // source used.
            String quot = Character.toString(html.charAt(m.end() - 1));

            // The href is decoded before the skip checks, the lookup and the data-original
            // attribute.
            href = StringHelper.decodeFromPercentEscapeString(href);
            // Skip html files
            if (href.endsWith(".html")) {
                continue;
            }

            // skip empty value fields
            if (StringUtils.isEmpty(href)) {
                continue;
            }

            // skip data image files
            if (href.startsWith("data:image/")) {
                continue;
            }

            //correct hrefs
            boolean isAssetResource = false;
            boolean isOldResource = false;
            boolean isExternal = false;
            // Only href and src values have their localhost prefixes stripped. xlink:href and data
            // values are looked up as they are.
            if ("href".equalsIgnoreCase(key) || "src".equalsIgnoreCase(key)) {
                if (href.startsWith("http://localhost/asset/")) {
                    value = StringHelper.extractString_after(href, "http://localhost/asset/");
                    isAssetResource = true;
                } else {
                    value = null;
                }
                // The prefixes are tried in order: asset, old resource, external, then any other
                // localhost path. Each later test only runs while value is still null.
                if (value == null && href.startsWith("http://localhost/resource/")) {
                    value = StringHelper.extractString_after(href, "http://localhost/resource/");
                    isOldResource = true;
                }

                if (value == null && href.startsWith("http") && !href.startsWith("http://localhost")) {
                    value = href;
                    isExternal = true;
                }
                if (value == null && href.startsWith("http://localhost/")) {
                    value = StringHelper.extractString_after(href, "http://localhost/");
                }
            } else {
                value = null;
            }

            if (value == null) {
                value = href;
            }

            // Normalize path delimiters
            value = value.replace("\\", "/");

            // external links are left as they are
            if (isExternal) {
                // External links are skipped only after the value has been resolved, so no lookup
                // is made for them.
                continue;
            }

            //check if parsed value refers to a resource
            ILPResource embeddedResource = fetchResourceByIdentifierOrHref(value, isAssetResource, issue);

            // replace the reference with the pk url of the resource - TODO: check if handling for fonts is correct
            if (embeddedResource != null && !isOldResource) {
                newBody.append(html.substring(start, m.start(3)));
                newBody.append(formatResourcePkUrl(embeddedResource) + quot);
                // data-original holds the percent-decoded href, not the text as it appeared in the
                // source.
                newBody.append(" data-original=" + quot + href);
                start = m.end(3);
            } else {

                // The trimmed href is used only for the warning check; the text itself is not
                // changed.
                href = href.trim();
                //TODO: check what is allowed format of placing www.resource URLs (for example if no http allowed?)
                //TODO: check what is allowed format of placing www.resource URLs (download => what happens if user gives preference to show a download link?)
                String urlScheme = ApplicationConfig.instance().stringForKey("ILPBase.application.url.scheme");
                if (!(href.contains(".html") || href.contains(".xhtml") || href.startsWith("http://localhost") ||
                        href.startsWith("data:image/") || href.startsWith("“") || href.startsWith("mailto:") ||
                        href.startsWith(ILPBookSettingsHelper.instance().applicationUrlSchemeComplete()) ||
                        href.startsWith("www.") || href.startsWith("http://") || href.startsWith("https://") ||
                        href.startsWith("#") || href.startsWith(urlScheme + "://"))) {
                    // This is only a warning for references that look like local files. The text
                    // keeps its original reference, and pages, anchors, mail links, external links
                    // and app-scheme links are not reported.
                    logger.warn("No resource found for link: " + href + " in issue: " + issue);
                }
            }
        }
        newBody.append(html.substring(start, html.length()));

        // keep the source html if nothing was written
        if (newBody.length() > 0) {
            html = newBody.toString();
        }

        return html;
    }

    // TODO - if current placeholder text of webview is shown, the 9 font is embedded (default?)
    // TODO - group 1 is also in pattern of 2 and other?
    // TODO - new font format (src: url(Lato-Regular.ttf)) was parsed as 2 matches in 1 reference (font-family replacement yielded invalid html)
    // [TODO - global] - Optimize css/fonts - if it make sense SYNC (start of application) by service call inserted (and updated) in db

    /*** CSS ***/
    public void embeddResourcesInCss(ILPResource resource) {
        try {
            // URL references are replaced before font names, so the font pass works on the text
            // that already has the pk URLs.
            String css = embeddCssUrlReferencesByPk(resource);
            css = embeddCssFontNamesByPk(css);

            resource.setDataString(css);

            ILPPersistenceManager.instance().getResourceDao().update(resource);
        } catch (Exception e1) {
            logger.error("Could not update resource with embedded css values: " + resource, e1);
        }
    }

    private String embeddCssUrlReferencesByPk(ILPResource resource) {
        String resourceData = resource.getDataString();
        Pattern pattern = Pattern.compile(CSS_REFERENCE_REGEX, Pattern.CASE_INSENSITIVE);

        Matcher m = pattern.matcher(resourceData);
        StringBuffer newBody = new StringBuffer(resourceData.length());
        String value;
        int start = 0;

        while (m.find()) {
            value = StringHelper.substringWithRange(resourceData, m.start(1), m.end(1));
            value = StringHelper.normalizeQuotedString(value).trim();

            // Absolute URLs and inline data images do not point to stored resources, so they are
            // skipped.
            if (value.toLowerCase().startsWith("https://") || value.toLowerCase().startsWith("http://") || value.toLowerCase().startsWith("www") || value.contains("data:image/")) {
                continue;
            }

            ILPResource embeddedResource = fetchResourceByIdentifierOrHref(value, false, resource.getIssue());
            if (embeddedResource != null) {
                // Group 1 includes any quotes inside the parentheses, so they are dropped as well.
                // For example, url('fonts/a.woff') becomes url(42).
                newBody.append(resourceData.substring(start, m.start(1)));
                newBody.append(embeddedResource.getPk());
                start = m.end(1);
            } else {
                // Numeric values are left alone without a warning. A url(42) already rewritten by
                // an earlier run is not found as an href, so running this again does not log noise
                // for it.
                if (!StringHelper.isNumericString(value)) {
                    logger.warn("No resource found to link with value: " + value);
                }
            }
        }
        // Unlike the HTML pass, the rest of the text is appended only when at least one reference
        // was replaced. Otherwise the source is returned as it was.
        if (newBody.length() > 0) {
            newBody.append(resourceData.substring(start, resourceData.length()));
            return newBody.toString();
        }

        return resourceData;
    }

    // TODO - if current placeHolder text of webview is shown, if the font is replaced, it does not load any font? (or default 9?)
    // TODO - handle data:image in css font-family (for font check static file)
    public String embeddCssFontNamesByPk(String resourceData) {
        Pattern pattern = Pattern.compile(FONT_REFERENCE_REGEX, Pattern.CASE_INSENSITIVE);

        Matcher m = pattern.matcher(resourceData);
        StringBuffer newBody = new StringBuffer(resourceData.length());
        int start = 0;

        while (m.find()) {
            String fontFamiliesString = m.group(1);

            List<String> fontFamilies = StringHelper.convertSeparatedStringToArray_separator(fontFamiliesString, ",");
            List<String> fontFamiliesReplaced = new ArrayList<String>();

            for (String fontName : fontFamilies) {
                fontName = StringUtils.trim(fontName);

                // Quoted names are unquoted before matching, so "Arial" and 'Arial' are treated
                // like Arial.
                if (fontName.startsWith("\"") || fontName.startsWith("'")) {
                    fontName = StringHelper.normalizeQuotedString(fontName);
                }

                // String.matches needs the whole name to match, and the match is case sensitive.
                // Known web fonts are kept by name and re-quoted with single quotes.
                if (fontName.matches("Helvetica|Times New Roman|Arial Black|Comic Sans MS|" +
                        "Lucida Sans Unicode|Trebuchet MS|Courier New|Lucida Console|" + // MS common/PC safe fonts
                        "Georgia|Arial|Impact|Verdana|Palatino Linotype|Tahoma" // some other common fonts
                )
                        ) {
                    fontFamiliesReplaced.add("'" + fontName + "'");
                } else if (fontName.matches("sans-serif|sans|serif|cursive|fantasy|monospace|inherit|initial")) {
                    fontFamiliesReplaced.add(fontName);
                } else {
                    // replace any other font name with its hash code
                    fontFamiliesReplaced.add("'" + String.valueOf(fontName.hashCode()) + "'");
                }
            }

            // Other names become the quoted String.hashCode of the name, which may be negative.
            // The list is rejoined with "," and no spaces. For example, "Lato", Arial, sans-serif
            // becomes '<hash>','Arial',sans-serif.
            String newFontFamilies = StringHelper.convertArrayToSeparatedString_separator(fontFamiliesReplaced, ",");
            newBody.append(resourceData.substring(start, m.start(1)));
            newBody.append(newFontFamilies);
            start = m.end(1);
        }
        if (newBody.length() > 0) {
            newBody.append(resourceData.substring(start, resourceData.length()));
            return newBody.toString();
        }

        return resourceData;
    }

    /*** COMMON URL RESOURCE REFERENCE HANDLING ***/

    public ILPResource fetchResourceByIdentifierOrHref(String hrefOrPk, boolean lookupByPk, ILPIssueDef issue) {
        ILPResource embeddedResource = null;

        String value = hrefOrPk;
        try {
            if (value.startsWith("http://localhost/")) {
                value = StringHelper.extractString_after(value, "http://localhost/");
            }

            // NOTE - no decoding of href assumes the href in db is encoded, also with authoring (new pages)

            embeddedResource = lookupByPk ?
                    ILPCourseManager.instance().fetchResourceWithIdentifier_issue(value, issue) :
                    ILPCourseManager.instance().fetchResourceWithHRef_issue(value, issue);

            // In a course that is not issue based, a resource not found in this issue is looked
            // for in the first issue too.
            if (embeddedResource == null) {
                ILPIssueDef firstIssue = issue.getCourse().firstIssue();
                if (!issue.getCourse().isIssueBased() && !firstIssue.equals(issue)) {
                    // TODO - does it make sense to search site based course for resources in first page?
                    embeddedResource = lookupByPk ?
                            ILPCourseManager.instance().fetchResourceWithIdentifier_issue(value, firstIssue) :
                            ILPCourseManager.instance().fetchResourceWithHRef_issue(value, firstIssue);
                }
            }

            // The assets/ and xassets/ retries always look up by href against the given issue,
            // even when lookupByPk is set.
            if (embeddedResource == null) {
                // Retry: Try at lookup string with prepended `assets/`
                embeddedResource = ILPCourseManager.instance()
                        .fetchResourceWithHRef_issue("assets/" + value, issue);
            }

            if (embeddedResource == null) {
                // Retry: Try at lookup string with prepended `xassets/` (old asset folder name)
                //        could be situation because of old (imported) href or personal assets folder
                embeddedResource = ILPCourseManager.instance()
                        .fetchResourceWithHRef_issue("xassets/" + value, issue);
            }

            // Last retry. Only the final path segment is URL-encoded; the directories stay as they
            // are. URLEncoder turns a space into "+", so "img/my file.png" becomes
            // "img/my+file.png".
            if (embeddedResource == null) {
                // TTBD - move url encoding to resource creation? and resource loading but should work now?


                // TODO - always translate url to encoded values or only if exception thrown ?
                // Retry: Because in some book (urls with special chars like " ")
                String[] pathParts = value.split("/");
                String filename = pathParts[pathParts.length - 1];
                filename = URLEncoder.encode(filename, "UTF-8");
                pathParts[pathParts.length - 1] = filename;
                value = "";
                for (int i = 0; i < pathParts.length; i++) {
                    if (i < pathParts.length - 1) {
                        value += pathParts[i] + "/";
                    } else {
                        value += pathParts[i];
                    }
                }

                embeddedResource = ILPCourseManager.instance().fetchResourceWithHRef_issue(value, issue);
            }
        } catch (Exception e) {
            logger.error("Could not fetch resource to modify link: " + value, e);
        }

        // The relative-path retries see the value as changed by the prefix stripping and encoding
        // above. Each retry runs the whole lookup chain again on the pruned path.
        if (embeddedResource == null && value.startsWith("./")) {
            String newHref = StringHelper.pruneRelativePath(value);
            embeddedResource = fetchResourceByIdentifierOrHref(newHref, lookupByPk, issue);
        }
        if (embeddedResource == null && value.startsWith("../")) {
            String newHref = StringHelper.pruneRelativePath(value);
            embeddedResource = fetchResourceByIdentifierOrHref(newHref, lookupByPk, issue);
        }
        return embeddedResource;
    }

    // TODO - [TTBD] Does it make sense to use this method to share href conversion generation logic between markdown html conversion and generation

    public String fetchAndEncodeToResourcePkUrl(String hrefOrPk, boolean lookupByPk, ILPIssueDef issue) {
        ILPResource embeddedResource = fetchResourceByIdentifierOrHref(hrefOrPk, lookupByPk, issue);
        return formatResourcePkUrl(embeddedResource);
    }

    // Format a pk url for a given resource
    public static String formatResourcePkUrl(ILPResource embeddedResource) {
        if (embeddedResource != null) {
            return "http://localhost/database/resource/pk/" + embeddedResource.getPk();
        } else {
            // When no resource is given, an empty string is returned instead of a URL.
            return "";
        }
    }

    public String fetchAndDecodeFromResourcePkUrl(String pkUrl) {
        String url = null;
        try {
            ILPResource resource = fetchResourceByPkUrl(pkUrl);
            url = formatResourceHrefUrl(resource);
        } catch (PersistenceException e) {
            logger.error("Could not retrieve resource by its pk: " + pkUrl, e);
        }
        // Returns null when the lookup fails, and "" when no resource has that pk.
        return url;
    }

    public ILPResource fetchResourceByPkUrl(String pkUrl) throws PersistenceException {
        Integer pk = getPkByPkUrl(pkUrl);

        if (pk != null) {
            ILPResource embeddedResource = ILPCourseManager.instance().fetchResourceWithPk(pk);
            return embeddedResource;
        }

        return null;
    }

    // Format a href url for a given resource
    private String formatResourceHrefUrl(ILPResource embeddedResource) {
        if (embeddedResource != null) {
            return ILPBaseTypes.localhostUrlString() + embeddedResource.getHref();
        }

        return "";
    }

    public boolean isEmbeddedPkUrl(String url) {
        // The last path segment must be numeric. For example, ".../database/resource/pk/42" gives
        // "42".
        if (url.contains("database/resource/pk") && StringHelper.isNumericString(url.substring(url.lastIndexOf("/") + 1))) {
            return true;
        }

        return false;
    }

    public Integer getPkByPkUrl(String url) {
        if (isEmbeddedPkUrl(url)) {
            // A segment that cannot be converted gives null rather than an exception.
            return ConverterUtil.convertDecimalStringToInteger_defaultValue(url.substring(url.lastIndexOf("/") + 1), null);
        }

        return null;
    }


}
