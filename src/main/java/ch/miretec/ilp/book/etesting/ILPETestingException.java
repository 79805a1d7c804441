/*
 * Checked exception both eTesting clients throw, with a message and an optional cause.
 */
package ch.miretec.ilp.book.etesting;

public class ILPETestingException extends Exception
{
  public ILPETestingException(String message)
  {
    super(message);
  }

  public ILPETestingException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
