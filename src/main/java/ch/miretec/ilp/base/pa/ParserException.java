package ch.miretec.ilp.base.pa;

/**
 * Failure while reading or parsing a spreadsheet; checked.
 */
public class ParserException extends Exception {
  private static final long serialVersionUID = 1L;

  public ParserException(String message) {
    super(message);
  }

  public ParserException(Throwable eCause) {
    super(eCause);
  }

  public ParserException(String message, Throwable eCause) {
    super(message, eCause);
  }
}
