/*
 * Prepares the card HTML, wraps it in a call to the page's ILP_InjectCard function and runs it
 * through the inherited execute. Failures are logged, not thrown.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import java.util.Locale;

// ILP_InjectCard
public class UIWebViewCardsImpl extends UIWebViewPortalV2Impl implements UIWebViewCards {

    private static ILogger logger = ILPLogManager.getLogger(UIWebViewCardsImpl.class);

    public UIWebViewCardsImpl(UIWebView webView) {
        super(webView);
    }

    @Override
    public void injectCard(String theInjectionHtml) {
        try {
            theInjectionHtml = StringHelper.prepareStringForJavaScriptExecution(theInjectionHtml);
            // The HTML goes in as a single-quoted JavaScript string argument; the boolean result
            // of execute is not checked.
            String executionString = String.format(Locale.ENGLISH, "ILP_InjectCard('%s')", theInjectionHtml);
            execute(executionString);
        }
        catch (Exception e) {
            // Logs the parameter as it stands after the reassignment above, so it shows the
            // prepared form once that step has succeeded.
            logger.error(String.format(Locale.ENGLISH, "Exception in injectCard with htmlInjection: %s", theInjectionHtml),
                    e);
        }
    }
}
