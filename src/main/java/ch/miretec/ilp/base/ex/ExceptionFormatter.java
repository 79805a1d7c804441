/*
 * Turns a throwable and its cause chain into one readable string, using ". " between parts on one
 * line or a newline and tab in multi-line form. It also searches cause chains for exception names,
 * to tell network failures apart.
 */
package ch.miretec.ilp.base.ex;

import ch.miretec.ilp.base.he.StringHelper;

/**
 * Exception formatter for special purposes
 * 
 */
public class ExceptionFormatter {
  public static String formatOneLine(Throwable e) {
    return format(null, e, ". ");
  }

  public static String formatOneLine(String message, Throwable e) {
    return format(message, e, ". ");
  }

  public static String formatMultiLine(Throwable e) {
    return format(null, e, "\n\t");
  }

  public static String formatMultiLine(String message, Throwable e) {
    return format(message, e, "\n\t");
  }

  /**
   * Starts with the simple class name, then the optional message and the exception's own message,
   * then appends each cause as long as its message differs from the previous one. For example, an
   * IOException "x" caused by a RuntimeException "x" prints no cause.
   */
  protected static String format(String message, Throwable e, String separator) {
    StringBuffer errorMessage = new StringBuffer();

    errorMessage.append(e.getClass().getSimpleName()).append(": ");
    if (message != null) {
      errorMessage.append(StringHelper.removeURLParams(message));
      errorMessage.append(separator);
    }

    String lastMessage = e.getMessage();
    errorMessage.append(StringHelper.removeURLParams(lastMessage));

    Throwable t = e.getCause();
    // Stops at the end of the chain, at a cause repeating the previous message, or when both
    // messages are null.
    while (t != null
        && (lastMessage != null && !lastMessage.equals(t.getMessage()) || lastMessage == null && t.getMessage() != null)) {

      lastMessage = t.getMessage();
      if (lastMessage == null) {
        // A cause without a message is shown by its class name, and that name becomes the value
        // the next cause is compared with.
        lastMessage = t.getClass().getSimpleName();
      }
      errorMessage.append(separator);
      errorMessage.append("Cause: " + t.getClass().getName() + " ");
      errorMessage.append(StringHelper.removeURLParams(lastMessage));

      t = t.getCause();
    }
    return errorMessage.toString();
  }

  /**
   * Checks only the causes, never e itself, matching case-insensitively against toString, which
   * includes the class name. Any exception during the walk gives false.
   */
  public static boolean hasCause(Throwable e, String exceptionText) {
    try {
      if (e != null && e.getCause() != null) {
        while (e.getCause() != null) {
          e = e.getCause();
          if (e.toString().toLowerCase().contains(exceptionText.toLowerCase())) {
            return true;
          }
        }
      }
    } catch (Exception e3) {
    }
    return false;
  }

  /**
   * True when any cause mentions UnknownHostException, SocketException or SocketTimeoutException.
   */
  public static boolean causedByTimeout(Throwable e) {
    if (hasCause(e, "UnknownHostException")) {
      return true;
    } else if (hasCause(e, "SocketException")) {
      return true;
    } else if (hasCause(e, "SocketTimeoutException")) {
      return true;
    }

    return false;
  }
}
