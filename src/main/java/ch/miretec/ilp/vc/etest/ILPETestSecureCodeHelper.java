/*
 * Checks a user-entered code against a table held in the issue's book property
 * "ILPETest.secureCodes", parsed as a JSON array of rows. The row and column are both computed
 * from the current day of the year, so the expected code changes from day to day.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONArray;

public class ILPETestSecureCodeHelper {

    private static ILogger logger = ILPLogManager.getLogger(ILPETestSecureCodeHelper.class);
    /**
     * Table size and multipliers; the row and column indices are each the day number times a
     * multiplier, modulo the count.
     */
    private static int COL_COUNT = 3;
    private static int DISGUISE_FACTOR_COL = 35;
    private static int ROW_COUNT = 20;
    private static int DISGUISE_FACTOR_ROW = 17;

    private static int getRowIndexForNow() {
        return getRowIndexForDate(new Date());
    }

    /**
     * Example: if dayOfYear returns 10, the row is (10 * 17) % 20 = 10 and the column is (10 * 35)
     * % 3 = 2.
     */
    private static int getRowIndexForDate(Date date) {
        return (ConverterUtil.dayOfYear(date) * DISGUISE_FACTOR_ROW) % ROW_COUNT;
    }

    private static int getColumnIndexForNow() {
        return getColumnIndexForDate(new Date());
    }

    private static int getColumnIndexForDate(Date date) {
        return (ConverterUtil.dayOfYear(date) * DISGUISE_FACTOR_COL) % COL_COUNT;
    }

    /**
     * Empty input or a null issue returns false at once. An Integer cell is compared as its
     * decimal string and a String cell as-is. Any other cell type leaves the expected code empty,
     * so the result is false. Parse or index errors are logged and also give false. The match is
     * exact and case-sensitive.
     */
    public static boolean isValidSecureCodeForIssue(String secureCodeUserAnswer, ILPIssueDef issue) {
        if (StringUtils.isEmpty(secureCodeUserAnswer) || issue == null)
            return false;

        String secureCode = "";
        String secureCodesFromIssue = issue.bookPropertyStringForKey_defaultValue("ILPETest.secureCodes", "");

        try {
            JSONArray ja = new JSONArray(secureCodesFromIssue);
            ja = ja.getJSONArray(getRowIndexForNow());
            Object secCodeObject = ja.get(getColumnIndexForNow());
            if(secCodeObject instanceof Integer)
            {
                int secCodeInt = (Integer)secCodeObject;
                secureCode = new String(secCodeInt+"");
            }
            else if(secCodeObject instanceof String)
            {
                secureCode = (String)ja.get(getColumnIndexForNow());
            }

            if (StringUtils.isNotEmpty(secureCode) && secureCode.equals(secureCodeUserAnswer))
                return true;
        } catch (Exception e) {
            logger.error("Getting secure Code from JSON array failed.", e);
        }
        return false;
    }

}
