/*
 * Unchecked exception that carries only a message, through its single constructor.
 */
package ch.miretec.ilp.base.ex;

public class IgnoringRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public IgnoringRuntimeException(String message) {
    super(message);
  }
}
