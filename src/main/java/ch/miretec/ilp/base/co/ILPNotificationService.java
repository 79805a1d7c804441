package ch.miretec.ilp.base.co;

/**
 * Service that receives notifications about pending issues.
 */
public abstract class ILPNotificationService {
	
	/**
	 * Notify that an issue exists for the given application version.
	 * 
	 * @param applicationIdentifier of the affected application
	 * @param versionString of the given application identifier
	 * @param releaseNotesURL the release notes for the given version, if known
	 * @param message of the issue
	 */
    public abstract void reloadIssue(String applicationIdentifier,String versionString,String releaseNotesURL, String message);

    
}
