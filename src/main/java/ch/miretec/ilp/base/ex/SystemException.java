package ch.miretec.ilp.base.ex;

/**
 * Technical failure of the system (I/O, scripting, tokens); checked.
 */
public class SystemException extends Exception {
  private static final long serialVersionUID = 1L;

  public SystemException() {
    super();
  }

  public SystemException(String message) {
    super(message);
  }

  public SystemException(Throwable eCause) {
    super(eCause);
  }

  public SystemException(String message, Throwable eCause) {
    super(message, eCause);
  }
}
