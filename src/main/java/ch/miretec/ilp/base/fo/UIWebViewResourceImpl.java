/*
 * Updates resource elements in a V2 web view page by formatting calls to page functions and
 * passing them to the inherited execute. Every exception is caught and logged, so callers are not
 * interrupted. Status text goes through the local escaper, while injected media HTML goes through
 * StringHelper.prepareStringForJavaScriptExecution instead.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import java.util.Locale;

public class UIWebViewResourceImpl extends UIWebViewWebV2Impl implements UIWebViewResource {
    static ILogger logger = ILPLogManager.getLogger(UIWebViewResourceImpl.class);

    public UIWebViewResourceImpl(UIWebView webView) {
        super(webView);
    }

    @Override
    public void setResourceState(int resourceId, String cssClass, String label) {
        try
        {
            // The escaped label replaces the parameter, so a failure log shows the escaped form;
            // cssClass is escaped inline and logged as passed.
            label = escapeJavaScriptString(label);
            // The page function called is ILP_SetResourceStatus, and the id is written with %d
            // without quotes.
            execute(String.format(Locale.ENGLISH, "ILP_SetResourceStatus(%d, '%s', '%s')", resourceId, escapeJavaScriptString(cssClass), label));
        }
        catch (Exception e)
        {
            logger.error(String.format(Locale.ENGLISH, "Exception in setResourceStatus for resource %d, with cssClass %s and label %s", resourceId, cssClass, label), e);
        }
    }

    @Override
    public void injectVideo(int resourceId, String html) {
        try
        {
            // html is overwritten with the prepared form before formatting, so a failure log
            // contains the prepared HTML, not the input.
            html = StringHelper.prepareStringForJavaScriptExecution(html);
            execute(String.format(Locale.ENGLISH, "ILP_InjectVideo(%d, '%s')", resourceId, html));
        }
        catch (Exception e)
        {
            logger.error(String.format(Locale.ENGLISH, "Exception in injectVideo for resource %d and htmlInjection %s", resourceId, html), e);
        }

    }

    @Override
    public void injectAudio(int resourceId, String html) {
        try
        {
            // Uses the same preparation and quoting as injectVideo, but targets the audio
            // injection function.
            html = StringHelper.prepareStringForJavaScriptExecution(html);
            execute(String.format(Locale.ENGLISH, "ILP_InjectAudio(%d, '%s')", resourceId, html));
        }
        catch (Exception e)
        {
            logger.error(String.format(Locale.ENGLISH, "Exception in injectAudio for resource %d and htmlInjection %s", resourceId, html), e);
        }
    }

    @Override
    public void removeCheckboxOfResource(int resourceId) {
        try
        {
            // Only an integer id is sent, so nothing needs escaping.
            execute(String.format(Locale.ENGLISH, "ILP_RemoveResourceCheckbox(%d)", resourceId));
        }
        catch (Exception e)
        {
            logger.error(String.format(Locale.ENGLISH, "Exception in removeCheckboxOfResource for resource %d", resourceId), e);
        }
    }

    /**
     * Escapes single quotes, double quotes, backslashes, CR, LF and the two Unicode line
     * separators; null is returned unchanged.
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
