package ch.miretec.ilp.book.au;

import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;

/**
 * Access policy of courses configured with "ILPUnrestrictedAccessPolicy": every topic, topic detail
 * and exercise of an excerpt may be accessed, without counting.
 */
public class ILPUnrestrictedAccessPolicy implements ILPAuthorizationManager.AuthorizationAccessPolicy
{
    public static ILPUnrestrictedAccessPolicy policy()
    {
        return new ILPUnrestrictedAccessPolicy();
    }

    public int numTopicsLeft()
    {
        return -1;
    }

    public int numExercisesLeft()
    {
        return -1;
    }

    public boolean hasUnlimitedAccess()
    {
        return true;
    }

    public boolean canAccessTopic(ILPTopic topic)
    {
        return true;
    }

    public boolean canAccessExercise(ILPExercise exercise)
    {
        return true;
    }

    public boolean canAccessDetailsOfTopic(ILPTopic topic)
    {
        return true;
    }
}
