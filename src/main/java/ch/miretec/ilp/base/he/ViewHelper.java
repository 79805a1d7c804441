/*
 * Abstract base for the application's dialogs and notices. Concrete methods turn a message code
 * and its arguments into display text through LocalizedString and formatMessage, then pass it to
 * abstract methods that a platform subclass implements to show alerts, questions, input prompts,
 * option choices and loading overlays. Asynchronous variants report the user's answer through the
 * nested callback interfaces instead of a return value. shouldShowMessagePossiblyAgain keeps
 * per-instance state that subclasses can use to suppress a message repeated in quick succession.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@SuppressWarnings("deprecation")
public abstract class ViewHelper {
  
  /**
   * Static and protected, so one logger is shared by every subclass; initLogger replaces it with a
   * fresh one from the log manager.
   */
  protected static ILogger logger = ILPLogManager.getLogger(ViewHelper.class);
  
  /*
   *  we cache the last message, so we don't display the same
   *  message over and over again.
   */
  private String lastShownMessage = "";
  private DateTime lastShownMessageTime = DateTime.now();
  
  
  public static void initLogger() {
	  logger = ILPLogManager.getLogger(ViewHelper.class);
  }
  
  /**
   * Returns false for null, and for a message equal to the last shown one while less than 2000 ms
   * have passed since it was shown; otherwise it records the message and returns true. Suppressed
   * calls leave the timestamp untouched, so a message shown at 0 s and repeated at 1.5 s is
   * blocked, while a repeat at 2.5 s passes and restarts the window.
   */
  protected boolean shouldShowMessagePossiblyAgain(String msg) {
    if (msg == null) { return false; }
    if (msg.equals(lastShownMessage) && lastShownMessageTime.plus(2000).isAfterNow()) {
      // show the same message again only after two seconds
      return false;
    }
    lastShownMessage = msg;
    lastShownMessageTime = DateTime.now();
    return true;
  }
  
  public abstract void showNotificationBadge(int count);
  
  public void alertWarning(String formatCode, Object... params) {
    // Titles are passed as lookup codes, not text; of the alert methods here, only this one and
    // alertWarningCode set isError to true.
    showAlertView_titleCode(formatMessage(formatCode, params), "title.warning", true);
  }
  
  public void alertNotice(String formatCode, Object... params) {
    showAlertView_titleCode(formatMessage(formatCode, params), "title.notice", false);
  }
  
  public void alertWarningCode(String formatCode, Object... params) {
    showAlertView_titleCode(formatMessage(formatCode, params), "title.warning", true);
  }
  
  public void alertNoticeCode(String formatCode, Object... params) {
    showAlertView_titleCode(formatMessage(formatCode, params), "title.notice", false);
  }
  
  public void say(String formatCode, Object... params) {
    // say and sayCode pass an empty title code.
    showAlertView_titleCode(formatMessage(formatCode, params), "", false);
  }
  
  public void sayCode(String formatCode, Object... params) {
    showAlertView_titleCode(formatMessage(formatCode, params), "", false);
  }
  public abstract void showAlertView_titleCode(String msg, String title, boolean isError);
    
  public boolean ask(String formatCode, Object... params) {
    // A null title goes to askTitle, which forwards its first argument unchanged as the first
    // argument of askTitleCode.
    return askTitle(null, formatCode, params);
  }
  
  @Deprecated
  public boolean askCode(String formatCode, Object... params) {
    return askTitleCode(null, formatCode, params);
  }
  
  public boolean askTitle(String formatCode, String textCode, Object... params) {
    return askTitleCode(formatCode, textCode, params);
  }

  
  public abstract boolean askTitleCode(String formatCode, String textCode, Object... params);
  
  public String askTextCode(String formatCode, String textCode) {
    // Both codes are looked up before askText is called, so askText receives localized text rather
    // than codes.
    return askText(LocalizedString.getInstance().lookup(formatCode), LocalizedString.getInstance().lookup(textCode));
  }
  
  public void askTextCodeAsync(String formatCode, String textCode, String placeholderCode, InputResultCallback callback) {
    askTextAsync(LocalizedString.getInstance().lookup(formatCode), LocalizedString.getInstance().lookup(textCode), LocalizedString.getInstance().lookup(placeholderCode), callback);
  }
  
  public abstract String askText(String formatString, String title);
  
  public abstract void askTextAsync(String formatString, String title, String placeholder, InputResultCallback callback);
  
  public String askPasswordCode(String formatCode, String textCode) {
    return askPassword(LocalizedString.getInstance().lookup(formatCode), LocalizedString.getInstance().lookup(textCode));
  }
  
  public abstract String askPassword(String formatString, String title);
  
  public Integer askNumberCode(String formatCode, String textCode) {
    return askNumber(LocalizedString.getInstance().lookup(formatCode), LocalizedString.getInstance().lookup(textCode));
  }
  
  /**
   * Returns null for blank or non-digit input, e.g. "-5" or "3.5". A digit string beyond the int
   * range, such as "99999999999", passes the check, but parseInt rejects it and null is
   * returned.
   */
  public Integer askNumber(String formatString, String title) {
    String v = askText(formatString, title);
    if (!StringUtils.isBlank(v) && StringUtils.isNumeric(v)) {
      try {
        return Integer.parseInt(v);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }
  
  @Deprecated
  public boolean confirm(String formatCode, Object... params) {
    return confirmCode(formatCode, params);
  }
  
  /**
   * Asks the user to choose one of the options; the index of the chosen option
   * is passed to the callback.
   */
  public abstract void askOptionCodeAsync(AsyncViewCallback callbackOwnerObject, String formatCode, String title, String... options);
  
  public abstract void askOptionCodeDialogAsync(AsyncViewCallback callbackOwnerObject, String formatCode, String title, String... options);
  
  public abstract int askOptionCode(String formatCode, String title, String... options);
  
  public abstract int askOption(String formatString, String title, String... options);
  
  public abstract void askCodeWithResultCallback(String askFormatCode, OnResultCallback callbackOwnerObject);

  public abstract void displayNoticeCode(String formatCode, Object... params);
  
  public abstract void displayNotice(String formatString);
  
  public abstract void displayNotice_onView_delaySecs(String formatString, Object ownerViewObjectId, double delaySecs);
  
  public abstract void undisplayNotice(Object token);

  public abstract void displayWarningCode(String formatCode, Object... params);
  
  public abstract void displayWarning(String formatString);
  
  public abstract void setParentView(Object viewOwner);
  
  public abstract Object parentView();
  
  public abstract void closeAllExternalShells();
  
  @Deprecated
  public abstract boolean confirmCode(String formatCode, Object... params);
    
  /**
   * Looks format up as a message code with the arguments. When the lookup yields null, the format
   * string itself is returned unchanged, so callers may pass literal text as well as codes. A null
   * format logs an error and yields the placeholder "<Unknown>".
   */
  public String formatMessage(String format, Object... arguments) {
    if (format == null) {
      logger.error("Empty formatstring, returning <Unknown>");
      return "<Unknown>";
    }
    String msg = LocalizedString.getInstance().lookup(format, arguments);
    if (msg != null) {
      return msg;
    } else {
      return format;
    }
  }

  public void alertNoticeCodeAsync(String msg) {
    // With two String arguments Java prefers the (String, String) overload over the varargs one,
    // so msg is treated as a message code and title.notice as a title code. The same holds for any
    // caller passing a single String parameter: it becomes the title code, not a format argument.
    alertNoticeCodeAsync(msg, "title.notice");
  }
  
  public void alertNoticeAsync(String msg) {
    alertNoticeAsync(msg, "title.notice");
  }

  public void alertNoticeCodeAsync(String formatCode, Object ... params) {
    // Unlike the one-argument form, the code is formatted with its arguments by formatMessage
    // before the async alert is shown.
    alertNoticeAsync(formatMessage(formatCode, params), "title.notice");
  }
  
  public void alertNoticeCodeAsync(String formatCode, String titleCode) {
    alertNoticeAsync(LocalizedString.getInstance().lookup(formatCode), titleCode);
  }
  
  public abstract void alertNoticeAsync(String msg, String title);
  
  public interface AsyncViewCallback {
    public void handleResult(int option);
  }
  
 
  /**
   * Receives the outcome of a yes/no/cancel question from askCodeWithResultCallback, with one
   * method per answer.
   */
  public interface OnResultCallback {
    public void onYes();
    public void onNo();
    public void onCancel();
  }
  
  /**
   * Receives the text entered through askTextAsync.
   */
  public interface InputResultCallback {
    public void handleResult(String text);
  }
  
  public abstract void showNativeLoadingOverlay(String text);
  
  public abstract void hideNativeLoadingOverlay();
  
}
