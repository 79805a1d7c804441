/*
 * Checked exception whose four constructors pass message and cause straight to Exception, so
 * callers must catch or declare it.
 */
package ch.miretec.ilp.base.ex;

/**
 * ConnectionException, subclass of Exception
 * 
 */
public class ConnectionException extends Exception {
  private static final long serialVersionUID = 1L;

  public ConnectionException() {
    super();
  }

  public ConnectionException(String message) {
    super(message);
  }

  public ConnectionException(Throwable eCause) {
    super(eCause);
  }

  public ConnectionException(String message, Throwable eCause) {
    super(message, eCause);
  }
}
