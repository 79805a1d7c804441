/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException,
 * so throwing methods need not declare it.
 */
package ch.miretec.ilp.base.ex;

/**
 * SystemConfigurationException, subclass of RuntimeException
 * 
 */
public class SystemConfigurationException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public SystemConfigurationException() {
    super();
  }

  public SystemConfigurationException(String message) {
    super(message);
  }

  public SystemConfigurationException(Throwable eCause) {
    super(eCause);
  }

  public SystemConfigurationException(String message, Throwable eCause) {
    super(message, eCause);
  }
}
