/*
 * Writes error messages to the class logger with the failure details appended. A Throwable is
 * formatted as a multi-line message by ExceptionFormatter; an NSError is rendered as text and
 * passed through StringHelper to drop URL parameters and apply truncateCIIDsFromString before
 * logging. The exception variant only delegates to the Throwable overload.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.fo.NSError;

public class Helper {

    private static ILogger logger = ILPLogManager.getLogger(Helper.class);

    public static String userInfoWithoutParamsAndAWSdetails(String urlString) {
        // URL parameters are removed first, then the remaining text goes through
        // truncateCIIDsFromString.
        String userInfo = StringHelper.removeURLParams(urlString);
        userInfo = StringHelper.truncateCIIDsFromString(userInfo);
        return userInfo;
    }	
	
    public static void logActionText_withError(String actionText, Throwable error) {
        // With no error, only the action text is logged.
        if(error == null) {
        	logger.error(actionText);
        } else {
        	logger.error(ExceptionFormatter.formatMultiLine(actionText, error));
        }
    }
	
    public static void logActionText_withError(String actionText, NSError error) {
        if(error == null) {
        	logger.error(actionText);
        } else {
        	// The error's string form is cleaned before it reaches the log, so query parameters in
        	// URLs it contains are not written out.
        	logger.error(actionText + ", " + userInfoWithoutParamsAndAWSdetails(error.toString()));
        }
	}
    
    public static void logActionText_withException(String actionText, Throwable exception) {
    	logActionText_withError(actionText, exception);
    }
}
