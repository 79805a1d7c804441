/*
 * Android notification service that handles an issue reload request. It fetches the issue through
 * ILPCourseManager using the issue and course ids with their references, then passes it to the
 * registered view mediator.
 */
package ch.miretec.ilp.android.config;

import android.app.Activity;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILPNotificationService;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPViewRegistry;

public class AndroidNotificationService extends ILPNotificationService {

	private static final ILogger logger = ILPLogManager.getLogger(AndroidNotificationService.class);

	private Activity activity;

	public AndroidNotificationService(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void reloadIssue(String courseId, String courseReference, String issueId, String issueReference) {
		// Failures from either the fetch or the mediator are caught and logged with only the
		// exception's text, not its stack trace. Callers never see them.
		try {
			// fetch the issue
			final ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueReference, courseId, courseReference);

			// reload the issue
			ILPViewRegistry.instance().getViewMediator().reloadIssue(issue);
		} catch (Exception e) {
			logger.error("Could not send issue reload event, reason: " + e);
		}
	}

}
