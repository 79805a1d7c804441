/*
 * Implements the platform-neutral part of a web view by turning each query or command into a
 * JavaScript snippet and running it through the abstract evaluate and execute methods that
 * subclasses supply. Queries for sizes, scroll offsets and load state go through evaluate, then
 * convert the result to text or cast it. When the script fails, they log the exception and fall
 * back to 0 or false. Commands format their arguments into calls of page functions with
 * Locale.ENGLISH and pass text through escapeJavaScriptString first, so it stays inside a
 * single-quoted literal. loadRequest maps a request onto one of the two setUrl overloads, and
 * clear goes through setText.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.WebHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class UIWebViewImpl  implements UIWebView {
    /**
     * Public and static, so it is shared by every instance; subclasses that declare their own
     * logger field hide it rather than replace it.
     */
    public static ILogger logger = ILPLogManager.getLogger(UIWebViewImpl.class);

    @Override
    public abstract Object evaluate(String script) throws SystemException;

    @Override
    public abstract boolean execute(String script);

    @Override
    public abstract boolean setUrl(String url);

    @Override
    public abstract boolean setUrl(String url, String body, String[] headers);

    @Override
    public abstract boolean setUrl(String url, String[] headers);

    @Override
    public abstract boolean loadHTMLString_baseURL(String html, URL baseUrl);

    @Override
    public abstract boolean forward();

    @Override
    public abstract boolean isForwardEnabled();

    @Override
    public abstract boolean isBackEnabled();

    @Override
    public abstract String getUrl();

    @Override
    public abstract void refresh();

    @Override
    public abstract boolean isDisposed();

    @Override
    public abstract CGSize getSize();

    @Override
    public abstract void setVisible(boolean visible);

    @Override
    public abstract boolean setText(String text);

    @Override
    public abstract boolean setText(String csvString, boolean chkExternal);

    @Override
    public abstract void stop();

    @Override
    public abstract boolean isActivated();

    @Override
    public String stringByEvaluatingJavaScriptFromString(String js) throws SystemException {
        // Casts whatever evaluate returns, so a non-String result raises ClassCastException to the
        // caller, while a null result passes through as null.
        return (String) evaluate(js);
    }

    @Override
    public abstract String getCookie(String url, String name);

    @Override
    public abstract boolean setCookie(String cookie, String url);

    @Override
    public boolean loadRequest(NSURLRequest request){
        // Each header becomes one "name:value" entry with no space after the colon, so a map entry
        // Accept mapped to text/html yields "Accept:text/html"; the order follows the map's key
        // iteration.
        List<String> headerList = new ArrayList<>();
        // A null or empty header map leaves the list empty, which selects the single-argument
        // setUrl below.
        if(request.getHttpHeaderFields() != null && !request.getHttpHeaderFields().isEmpty()) {
            for (String key : request.getHttpHeaderFields().keySet()) {
                headerList.add(key + ":" + request.getHttpHeaderFields().get(key));
            }
        }

        // The headers overload is used only when at least one header was collected; both branches
        // pass the URL in its external string form and return setUrl's result unchanged.
        if (headerList.isEmpty()){
            return this.setUrl(request.getUrl().toExternalForm());
        }
        else {
            String[] headers = headerList.toArray(new String[0]);
            return this.setUrl(request.getUrl().toExternalForm(), headers);
        }
    }

    @Override
    public void clear() {
        // Clearing is routed through setText with an empty string, so whatever a subclass does in
        // setText also governs clearing.
        setText("");
    }

    @Override
    public int innerWidth() {
        try {
            // String concatenation turns any result, including null, into text before conversion,
            // with 0 as the fallback value; a thrown exception also yields 0 after logging.
            return ConverterUtil.convertToInteger_defaultValue("" + evaluate("return window.innerWidth"), 0);
        }
        catch (Exception e) {
            logger.error("Exception in window.innerWidth. Exception: " , e);
            return 0;
        }
    }

    @Override
    public int innerHeight() {
        try {
            return ConverterUtil.convertToInteger_defaultValue("" + evaluate("return window.innerHeight"), 0);
        }
        catch (Exception e) {
            logger.error("Exception in window.innerHeight. Exception: ", e);
            return 0;
        }
    }

    @Override
    public boolean isDocumentLoaded() {
        try {
            // Boolean.valueOf is true only for the text "true" in any letter case, so a null
            // result, which concatenates to "null", or any other value reads as false.
            return Boolean.valueOf("" + evaluate("return document.body != null"));
        }
        catch (Exception e) {
            logger.error("Exception in isDocumentLodaded: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void setLocalhostUrl(String localhostUrl) {
        try
        {
            // The URL is escaped before it goes between single quotes, and the boolean from
            // execute is ignored; only exceptions are logged.
            execute(String.format(Locale.ENGLISH, "ILP_SetLocalhostUrl('%s')", escapeJavaScriptString(localhostUrl)));
        }
        catch (Exception e)
        {
            logger.error("Exception in setLocalhostUrl: " + e.getMessage());
        }
    }

    @Override
    public void positionAtElementWithId(String elementId) {
        try
        {
            // Unlike setLocalhostUrl, a false return from execute is logged here, and the log
            // shows the unescaped element id.
            boolean jsResult = execute(String.format(Locale.ENGLISH, "ILP_PositionAtElementWithId ('%s') ", escapeJavaScriptString(elementId)));
            if (!jsResult) {
                logger.error(String.format(Locale.ENGLISH, "Could not position at element: %s", elementId));
            }
        }
        catch (Exception e)
        {
            logger.error("Exception in positionAtElementWithId", e);
        }
    }

    @Override
    public void scrollPage(int position) {
        try
        {
            // %d with Locale.ENGLISH keeps ASCII digits whatever the default locale, so the script
            // stays parseable; negative values are passed through unchanged.
            execute(String.format(Locale.ENGLISH, "scrollPage(%d)", position));
        }
        catch (Exception e)
        {
            logger.error("Exception in scrollPage. Exception: ", e);
        }
    }

    @Override
    public int scrollPosition() {
        // Reports the vertical offset only; the horizontal offset comes from scrollPositionX.
        return scrollPositionY();
    }

    @Override
    public int scrollPositionY() {
        try {
            return ConverterUtil.convertToInteger_defaultValue("" + evaluate("return window.pageYOffset"), 0);
        }
        catch (Exception e) {
            logger.error("Exception in scrollPosition. Exception: ", e);
            return 0;
        }
    }

    @Override
    public int scrollPositionX() {
        try {
            return ConverterUtil.convertToInteger_defaultValue("" + evaluate("return window.pageXOffset"), 0);
        }
        catch (Exception e) {
            logger.error("Exception in scrollPosition. Exception: ", e);
            return 0;
        }
    }

    @Override
    public void setScrollPosition(int yOffset) {
        // There is no try/catch here, so any exception from execute reaches the caller, unlike
        // scrollPage; the horizontal coordinate is always 0.
        execute(String.format(Locale.ENGLISH, "window.scrollTo(0, %d);", yOffset));
    }

    @Override
    public boolean isScreenPositionOnTop() {
        // Starts as false, so that a failed evaluation, a null result (NullPointerException on
        // unboxing) or a non-Boolean result (ClassCastException) all end in false after logging.
        boolean result = false;
        try
        {
            result = (boolean)evaluate(String.format(Locale.ENGLISH, "return isScreenPositionOnTop()"));
        }
        catch (Exception e)
        {
            logger.error("Could not parse result from isScreenPositionOnTop.", e);
        }
        return result;
    }

    @Override
    public boolean isScreenPositionAtBottom() {
        try
        {
            // Uses the same unboxing cast as isScreenPositionOnTop, but returns false from the
            // catch block instead of from a pre-set variable.
            return (boolean)evaluate(String.format(Locale.ENGLISH, "return isScreenPositionAtBottom()"));
        }
        catch (Exception e)
        {
            logger.error("Could not parse result from isScreenPositionAtBottom.", e);
            return false;
        }
    }

    @Override
    public WebHelper.UIWebViewNavigationType detectNavigationTypeUsingRequest(NSURLRequest request) {
        // Matching is a plain substring search over the whole URL string, so a fragment that
        // appears in a path or query also matches; letter case is not normalised.
        String url = request.getUrl().toString();
        if (url.contains("ad.doubleclick.net"))
            return WebHelper.UIWebViewNavigationType.UIWebViewNavigationTypeOther;

        // Embedded video and map URLs are classed as Other, the same as the ad host above.
        if (url.contains("youtube.com/embed") || url.contains("youtu.be") || url.contains("maps.google.") || url.contains("google.com/maps/embed"))
            return WebHelper.UIWebViewNavigationType.UIWebViewNavigationTypeOther;

        // Every URL not matched above counts as a clicked link.
        return WebHelper.UIWebViewNavigationType.UIWebViewNavigationTypeLinkClicked;
    }

    @Override
    public int getFixedLayoutPageWidth() {
        try {
            // Calls a page-defined function; if evaluating it fails, the catch block logs and
            // returns 0.
            return ConverterUtil.convertToInteger_defaultValue("" + evaluate("return ILP_GetFixedLayoutPageWidth();"), 0);
        }
        catch (Exception e) {
            logger.error("Exception in getFixedLayoutPageWidth. Exception: ", e);
            return 0;
        }
    }

    @Override
    public int getScrollWidth() {
        try {
            return ConverterUtil.convertToInteger_defaultValue("" + evaluate("return document.documentElement.scrollWidth"), 0);
        }
        catch (Exception e) {
            logger.error("Exception in getScrolWidth. Exception: ", e);
            return 0;
        }
    }

    @Override
    public int getBodyWidth() {
        try {
            // Relies on a $ function being defined in the page; any failure to evaluate is logged
            // and reported as a width of 0.
            return ConverterUtil.convertToInteger_defaultValue("" + evaluate("return $('body').width()"), 0);
        }
        catch (Exception e) {
            logger.error("Exception in getBodyWidth. Exception: ", e);
            return 0;
        }
    }

    /**
     * Makes a value fit inside a quoted JavaScript string literal by escaping backslash, both
     * quote kinds, CR, LF and the two Unicode line and paragraph separators, which JavaScript
     * treats as line ends. Each character is handled once, so added escapes are never escaped
     * again: it's becomes it\'s and a\b becomes a\\b. Other control characters, such as tab, pass
     * through unchanged.
     */
    private static String escapeJavaScriptString(String value) {
        // Returns null for null; String.format then renders it as the text null, so the script
        // receives 'null' as a string.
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
