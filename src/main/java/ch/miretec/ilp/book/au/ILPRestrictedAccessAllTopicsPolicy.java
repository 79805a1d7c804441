/*
 * Access policy for restricted readers: a topic opens only if its issue is an excerpt and its tag
 * differs from restrictedTag, while topic details and exercises are refused. hasUnlimitedAccess is
 * fixed to false, so its guard never grants, and both remaining-count methods report -1.
 */
package ch.miretec.ilp.book.au;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;

public class ILPRestrictedAccessAllTopicsPolicy implements ILPAuthorizationManager.AuthorizationAccessPolicy
{

    //========================================================================================
    // CLASS CONSTANTS
    //========================================================================================
    private static ILogger logger = ILPLogManager.getLogger(ILPRestrictedAccessAllTopicsPolicy.class);
    /**
     * Set once by policyWithRestrictedTag; compared with equals against each topic's tag.
     */
    private String restrictedTag;

    //========================================================================================
    // CLASS METHODS
    //========================================================================================
    public static ILPRestrictedAccessAllTopicsPolicy policyWithRestrictedTag(String restrictedTag)
    {
        ILPRestrictedAccessAllTopicsPolicy policy = new ILPRestrictedAccessAllTopicsPolicy();
        policy.restrictedTag = restrictedTag;
        return policy;
    }

    public boolean canAccessTopic(ILPTopic topic)
    {
        if (hasUnlimitedAccess())
        {
            return true;
        }

        // The issue check comes first, so a topic outside an excerpt is refused whatever its tag.
        if (!topic.getIssue().isExcerpt())
        {
            // Topics outside an excerpt may not be accessed
            return false;
        }
        else
        {
            // Only allows for topics with all tags but the restricted access tag
            return !topic.getTag().equals(restrictedTag);
        }
    }

    @Override
    public boolean canAccessDetailsOfTopic(ILPTopic topic)
    {
        if (hasUnlimitedAccess())
        {
            return true;
        }

        // For this policy, no topic details may be accessed
        return false;
    }

    public boolean canAccessExercise(ILPExercise exercise)
    {
        if (hasUnlimitedAccess())
        {
            return true;
        }

        // For this policy, no exercises may be accessed
        return false;
    }

    /**
     * Constant false; each access method still consults it first.
     */
    public boolean hasUnlimitedAccess()
    {
        return false;
    }

    public int numTopicsLeft()
    {
        return -1;
    }

    public int numExercisesLeft()
    {
        return -1;
    }
}
