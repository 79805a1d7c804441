/*
 * Checked exception for OAuth token failures, with or without a cause.
 */
package ch.miretec.ilp.oauth2.lms;

public class ILPOAuth2LmsException extends Exception {

	public ILPOAuth2LmsException(String msg) {
		super(msg);
	}
	
	public ILPOAuth2LmsException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
}
