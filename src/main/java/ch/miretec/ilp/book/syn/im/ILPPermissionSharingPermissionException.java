/*
 * Checked exception that ILPPermissionProductImporter throws when the product's sharing-receive
 * permission is not true or its license is not authorized. Each constructor passes its arguments
 * to the matching Exception constructor.
 */
package ch.miretec.ilp.book.syn.im;

public class ILPPermissionSharingPermissionException extends Exception {
	public ILPPermissionSharingPermissionException() {
		super();
	}
	public ILPPermissionSharingPermissionException(String message,
			Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	public ILPPermissionSharingPermissionException(String message,
			Throwable cause) {
		super(message, cause);
	}
	public ILPPermissionSharingPermissionException(String detailMessage) {
		super(detailMessage);
	}
	public ILPPermissionSharingPermissionException(Throwable cause) {
		super(cause);
	}
}
