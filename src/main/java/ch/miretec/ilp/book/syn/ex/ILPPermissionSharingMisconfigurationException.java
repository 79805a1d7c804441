/*
 * Checked exception thrown when a permission product cannot be exported for sharing; its
 * constructors pass their arguments straight to Exception.
 */
package ch.miretec.ilp.book.syn.ex;

/**
 * <p>
 * Exception class for exporter.
 * </p>
 */
public class ILPPermissionSharingMisconfigurationException extends Exception {

    /**
     * Default constructor.
     */
    public ILPPermissionSharingMisconfigurationException() {
        super();
    }

    /**
     * Forwards the suppression and writable-stack-trace flags unchanged to Exception.
     */
    public ILPPermissionSharingMisconfigurationException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ILPPermissionSharingMisconfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ILPPermissionSharingMisconfigurationException(String message) {
        super(message);
    }

    public ILPPermissionSharingMisconfigurationException(Throwable cause) {
        super(cause);
    }

}
