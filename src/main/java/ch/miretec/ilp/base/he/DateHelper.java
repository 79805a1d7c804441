/*
 * Small date utilities: intervals measured from a fixed reference date or from now, a modification
 * check on whole seconds, and newer-than comparisons with fixed results for null and equal dates.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.io.File;
import java.util.Date;

import org.joda.time.DateTime;

public class DateHelper {

	private static ILogger logger =  ILPLogManager.getLogger(DateHelper.class);

  /**
   * Milliseconds between now and 1 January 2001 in the default time zone, multiplied by 1000, so
   * the result is in microseconds.
   */
  public static long timeIntervalSinceReferenceDate() {
    // 1 January 2001 (year is counted from 1900)
    Date reference = new Date(101, 0, 1);
    return (new Date().getTime() - reference.getTime()) * 1000;
  }

  /**
   * Both times are cut to whole seconds first, so a change in the same second counts: 1500 ms and
   * 1999 ms both become 1, which gives true. A missing file reports lastModified 0.
   */
  public static boolean wasModifiedAfter(File file, Date compareDate) {
    if (file == null || compareDate == null) {
      return false;
    }
    long lastModified = file.lastModified();
    lastModified = lastModified / 1000;
    long compareTo = compareDate.getTime() / 1000;
    return lastModified >= compareTo;
  }

  /**
   * Equal dates count as newer. A null source is never newer, and a non-null source always beats a
   * null target.
   */
  public static boolean isNewer(Date sourceDate, Date targetDate) {
    if (sourceDate != null && targetDate == null) {
      return true;
    }
    if (sourceDate != null && targetDate != null) {
      return !sourceDate.before(targetDate);
    }

    return false;
  }

  public static boolean isNewer(DateTime sourceDate, DateTime targetDate) {
    if (sourceDate != null && targetDate == null) {
      return true;
    }
    if (sourceDate != null && targetDate != null) {
      return !sourceDate.isBefore(targetDate);
    }

    return false;
  }
  
  /**
   * Seconds from now until then; the result is negative for a past date.
   */
  public static double timeIntervalSinceNow(Date then){
    double now = new Date().getTime() / 1000.0;
    double thenTime = (then.getTime() / 1000.0); 
    return thenTime-now;
  }
  
  public static Date addTimeIntervalToNow(long seconds){
    return new Date(new Date().getTime()+(seconds*1000));
  }
  
  public static Date distantPast(){
    return new Date(0);
  }

}
