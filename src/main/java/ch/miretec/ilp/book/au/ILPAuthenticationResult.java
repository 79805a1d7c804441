package ch.miretec.ilp.book.au;

/**
 * Outcome of a sign-in or of the user and licence update that follows it: success flag and, on
 * failure, the error message shown to the user.
 */
public class ILPAuthenticationResult {

    private final boolean success;
    private final String errorMessage;

    public ILPAuthenticationResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return success ? "success" : "failure: " + errorMessage;
    }
}
