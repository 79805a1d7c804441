package ch.miretec.ilp.base.ex;

/**
 * Failure of the application logic, e.g. while starting the application; checked.
 */
public class ApplicationException extends Exception {
  private static final long serialVersionUID = 1L;

  public ApplicationException() {
    super();
  }

  public ApplicationException(String message) {
    super(message);
  }

  public ApplicationException(Throwable eCause) {
    super(eCause);
  }

  public ApplicationException(String message, Throwable eCause) {
    super(message, eCause);
  }
}
