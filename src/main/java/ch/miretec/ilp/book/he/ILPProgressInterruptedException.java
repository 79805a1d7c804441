/*
 * An unchecked exception for an interrupted progress. downloadFile lets it pass through unwrapped,
 * after it deletes any partial file, so callers can tell a cancel from an I/O failure.
 */
package ch.miretec.ilp.book.he;

public class ILPProgressInterruptedException extends RuntimeException {

    public ILPProgressInterruptedException() {
    }

    public ILPProgressInterruptedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public ILPProgressInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ILPProgressInterruptedException(String message) {
        super(message);
    }

    public ILPProgressInterruptedException(Throwable cause) {
        super(cause);
    }
}
