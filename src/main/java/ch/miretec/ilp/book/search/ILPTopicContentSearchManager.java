package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;

import java.io.IOException;
import java.util.regex.Pattern;

public class ILPTopicContentSearchManager {

    private static ILogger logger = ILPLogManager.getLogger(ILPTopicContentSearchManager.class);

    /**
     * Search for the first topic in a course, where the topic data contains a regex pattern
     *
     * @param regexPattern the regex Pattern to find
     * @param course the course to search in
     * @return the first matching topic or null
     */
    public ILPTopic searchTopicByPattern_course(String regexPattern, ILPCourseDef course) {

        ILPTopic topic = null;
        // The ORMLite iterator holds a database cursor, so it is closed in finally even when the
        // search fails.
        CloseableIterator<ILPIssueDef> iterator = course.getIssues().closeableIterator();
        try {

            // searches for first issue where the search pattern is found in resource data
            while (iterator.hasNext()) {
                ILPIssueDef issue = iterator.next();
                // The first issue in iteration order that has a matching topic decides the result.
                topic = searchTopicByPattern_issue(regexPattern, issue);
                if (topic!=null) break;
            }

        } catch (Exception e) {
            logger.error("Could not fetch first issue in course: " + course.getCourseId(), e);
            // Any failure returns null, the same as no match, including an invalid regex thrown
            // from searchTopicByPattern_issue.
            topic = null;

        } finally {
            if (iterator != null) {
                try { iterator.close(); } catch (IOException e) { logger.warn("Could not close issues: " + e.getMessage()); }
            }
        }


        return topic;
    }

    /**
     * Search for the first topic in a issue, where the topic data contains a regex pattern
     *
     * @param regexPattern the regex Pattern to find
     * @param issue the issue to search in
     * @return the first matching topic or null
     */
    public ILPTopic searchTopicByPattern_issue(String regexPattern, ILPIssueDef issue) {

        ILPTopic topic = null;
        ILPResource resource;
        // Compiled outside the try, so an invalid regex throws PatternSyntaxException to the
        // caller instead of returning null.
        Pattern pattern = Pattern.compile(regexPattern);

        CloseableIterator<ILPTopic> iterator = issue.getTopics().closeableIterator();
        try {

            // searches for first topic where the search pattern is found in resource data
            while (iterator.hasNext()) {
                ILPTopic nextTopic = iterator.next();
                resource = nextTopic.getResource();
                // Topics without a resource cannot match and are skipped.
                if (resource == null) continue;
                String dataString = resource.getDataString();
                // find() accepts a match anywhere in the data, not only across the whole string.
                if (pattern.matcher(dataString).find()) {
                    topic = nextTopic;
                }
                if (topic!=null) break;
            }

        } catch (Exception e) {
            logger.error("Could not fetch first topic in issue: " + issue.getIssueId(), e);
            topic = null;

        } finally {
            if (iterator != null) {
                try {
                    iterator.close();
                } catch (IOException e) {
                    logger.warn("Could not close topics: " + e.getMessage());
                }
            }
        }


        return topic;
    }

}
