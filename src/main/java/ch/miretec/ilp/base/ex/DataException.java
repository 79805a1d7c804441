package ch.miretec.ilp.base.ex;

/**
 * Invalid or unreadable data while parsing, importing or storing; checked.
 */
public class DataException extends Exception {
  private static final long serialVersionUID = 1L;

  public DataException() {
    super();
  }

  public DataException(String message) {
    super(message);
  }

  public DataException(Throwable eCause) {
    super(eCause);
  }

  public DataException(String message, Throwable eCause) {
    super(message, eCause);
  }
}
