/*
 * Caps how many topics and exercises not opened before a reader may open in excerpt issues,
 * counting within the issue or across its course depending on countPerIssue. An item with a
 * last-access stamp stays open; otherwise the number of accessed items from ILPCourseManager must
 * be below numberOfAllowedAccesses. numTopicsLeft and numExercisesLeft report the remaining
 * allowance for the issue current in ILPBookRegistry. A failed count denies access and reports 0
 * left.
 */
package ch.miretec.ilp.book.au;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

public class ILPRestrictedNumberPolicy implements ILPAuthorizationManager.AuthorizationAccessPolicy
{

    //========================================================================================
    // CLASS CONSTANTS
    //========================================================================================
    private static ILogger logger = ILPLogManager.getLogger(ILPRestrictedNumberPolicy.class);
    /**
     * Upper bound on accessed items, compared strictly, so a value of 3 admits three items.
     */
    private int numberOfAllowedAccesses;
    /**
     * True counts within the item's issue; false counts across the whole course of that issue.
     */
    private boolean countPerIssue;

    //========================================================================================
    // CLASS METHODS
    //========================================================================================
    public static ILPRestrictedNumberPolicy policyWithNumberOfAllowedAccesses_countPerIssue(int numAccesses, boolean countPerIssue)
    {
        ILPRestrictedNumberPolicy policy = new ILPRestrictedNumberPolicy();
        policy.numberOfAllowedAccesses = numAccesses;
        policy.countPerIssue = countPerIssue;
        return policy;
    }
    public boolean canAccessTopic(ILPTopic topic)
    {
        if (hasUnlimitedAccess())
        {
            return true;
        }

        if (topic == null)
        {
            return false;
        }

        // Checked before the excerpt test, so a topic seen earlier stays visible even outside an
        // excerpt or after the limit is reached.
        if (topic.getLastAccess() != null)
        {
            // Already was access to topic -> always allowed to see it again
            return true;
        }

        if (!topic.getIssue().isExcerpt())
        {
            // If not in excerpt, not valid
            return false;
        }

        ILPCourseManager mgr = ILPCourseManager.instance();
        long cnt;
        try
        {
            if (countPerIssue)
                cnt = mgr.countAccessedTopicsOfIssue(topic.getIssue());
            else
                cnt = mgr.countAccessedTopicsOfCourse(topic.getIssue().getCourse());
        }
        catch (PersistenceException e)
        {
            logger.error("Cannot count accessed topics in issue: " + topic.getIssue().getIssueId(), e);
            return false;
        }
        // With 3 allowed and 2 already accessed, 2 < 3 admits the new topic; with 3 accessed it is
        // refused.
        return cnt < numberOfAllowedAccesses;
    }

    @Override
    public boolean canAccessDetailsOfTopic(ILPTopic topic)
    {
        // Topic details follow exactly the same limit and history rules as the topic itself.
        return canAccessTopic(topic);
    }

    public boolean canAccessExercise(ILPExercise exercise)
    {
        if (hasUnlimitedAccess())
        {
            return true;
        }

        if (exercise == null)
        {
            return false;
        }

        // Same rules as for topics, but exercises are counted separately from topics.
        if (exercise.getLastAccess() != null)
        {
            // Already was access to exercise, always allowed
            return true;
        }

        if (!exercise.getIssue().isExcerpt())
        {
            // If not in excerpt, not valid
            return false;
        }

        ILPCourseManager mgr = ILPCourseManager.instance();
        long cnt;
        try
        {
            if (countPerIssue)
                cnt = mgr.countAccessedExercisesOfIssue(exercise.getIssue());
            else
                cnt = mgr.countAccessedExercisesOfCourse(exercise.getIssue().getCourse());
        }
        catch (PersistenceException e)
        {
            logger.error("Cannot count accessed exercises in issue: " + exercise.getIssue().getIssueId(), e);
            return false;
        }
        return cnt < numberOfAllowedAccesses;
    }

    public boolean hasUnlimitedAccess()
    {
        return false;
    }

    public int numTopicsLeft()
    {
        // The count is taken for the registry's current issue, not for any particular item.
        ILPIssueDef issue = ILPBookRegistry.instance().getCurrentIssue();
        ILPCourseManager mgr = ILPCourseManager.instance();
        long cnt;
        try
        {
            if (countPerIssue)
                cnt = mgr.countAccessedTopicsOfIssue(issue);
            else
                cnt = mgr.countAccessedTopicsOfCourse(issue.getCourse());
        }
        catch (PersistenceException e)
        {
            // A failed count is logged and reported as no topics left, matching the denial in
            // canAccessTopic.
            logger.error("Cannot count number topics left in issue: " + issue.getIssueId(), e);
            return 0;
        }

        // Example: with 3 allowed, 1 accessed leaves 2, while 5 accessed gives -2, which is
        // clamped to 0 before narrowing to int.
        long availableTopics = numberOfAllowedAccesses - cnt;
        return (int) (availableTopics >= 0 ? availableTopics : 0);
    }

    public int numExercisesLeft()
    {
        ILPIssueDef issue = ILPBookRegistry.instance().getCurrentIssue();
        ILPCourseManager mgr = ILPCourseManager.instance();
        long cnt;
        try
        {
            if (countPerIssue)
                cnt = mgr.countAccessedExercisesOfIssue(issue);
            else
                cnt = mgr.countAccessedExercisesOfCourse(issue.getCourse());
        }
        catch (PersistenceException e)
        {
            logger.error("Cannot count number exercises left in issue: " + issue.getIssueId(), e);
            return 0;
        }

        // Same clamping as for topics, so the result is never negative.
        long availableExercises = numberOfAllowedAccesses - cnt;
        return (int) (availableExercises >= 0 ? availableExercises : 0);
    }

}
