/*
 * Adds portal page updates to the V2 web view it extends. Each method builds a call to a page
 * function with Locale.ENGLISH, escapes every text argument with its own escapeJavaScriptString
 * and sends the script through the inherited execute. Exceptions are caught and logged rather than
 * thrown to callers.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import java.util.Locale;

public class UIWebViewPortalV2Impl extends UIWebViewWebV2Impl implements UIWebViewPortalV2 {
    /**
     * Package-private static logger that hides the public one in UIWebViewImpl, so messages from
     * this class are tagged with its own name.
     */
    static ILogger logger = ILPLogManager.getLogger(UIWebViewPortalV2Impl.class);

    public UIWebViewPortalV2Impl(UIWebView webView) {
        // The wrapped web view is handed to UIWebViewWebV2Impl; this class declares no instance
        // state of its own.
        super(webView);
    }

    @Override
    public void setEProductStatus(int trainingId, String cssClass, String label) {
        try
        {
            // The escaped label replaces the parameter, so a failure log shows the escaped text
            // while cssClass is logged as given; the training id is written with %d, so it needs
            // no quoting.
            label = escapeJavaScriptString(label);
            execute(String.format(Locale.ENGLISH, "ILP_SetEProductStatus(%d, '%s', '%s')", trainingId, escapeJavaScriptString(cssClass), label));
        }
        catch (Exception e)
        {
            logger.error(String.format(Locale.ENGLISH, "Exception in setEProductStatus for eProduct with pk %s with cssClass %s and label %s", trainingId, cssClass, label), e);
        }
    }

    @Override
    public void updateCourseActionButtonStates(String notStartedSubscribedFootNoteLabels,
                                               String inProgressSubscribedFootNoteLabels,
                                               String enrolledSubscribedFootNoteLabels,
                                               String attendedSubscribedFootNoteLabels,
                                               String completionPendingSubscribedFootNoteLabels,
                                               String completedSubscribedFootNoteLabels,
                                               String notStartedUnsubscribeFootNoteLabels,
                                               String inProgressUnsubscribeFootNoteLabels,
                                               String enrolledUnsubscribeFootNoteLabels,
                                               String attendedUnsubscribeFootNoteLabels,
                                               String completionPendingUnsubscribeFootNoteLabels) {
        try
        {
            // Eleven %s placeholders match the eleven escaped arguments in order: six subscribed
            // labels ending with completed, then five unsubscribe labels ending with completion
            // pending. Adding or reordering a parameter means changing both the format string and
            // the argument list.
            execute(String.format(Locale.ENGLISH, "ILP_UpdateCourseActionButtonStates('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s');",
                    escapeJavaScriptString(notStartedSubscribedFootNoteLabels),
                    escapeJavaScriptString(inProgressSubscribedFootNoteLabels),
                    escapeJavaScriptString(enrolledSubscribedFootNoteLabels),
                    escapeJavaScriptString(attendedSubscribedFootNoteLabels),
                    escapeJavaScriptString(completionPendingSubscribedFootNoteLabels),
                    escapeJavaScriptString(completedSubscribedFootNoteLabels),
                    escapeJavaScriptString(notStartedUnsubscribeFootNoteLabels),
                    escapeJavaScriptString(inProgressUnsubscribeFootNoteLabels),
                    escapeJavaScriptString(enrolledUnsubscribeFootNoteLabels),
                    escapeJavaScriptString(attendedUnsubscribeFootNoteLabels),
                    escapeJavaScriptString(completionPendingUnsubscribeFootNoteLabels)));
        }
        catch (Exception e)
        {
            logger.error("Exception in updateCourseActionButtonStates", e);
        }
    }

    /**
     * Escapes the same characters as the escaper in UIWebViewImpl, so a line break becomes \n;
     * null is returned as null.
     */
    private static String escapeJavaScriptString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
