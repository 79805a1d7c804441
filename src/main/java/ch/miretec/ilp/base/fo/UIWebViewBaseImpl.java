/*
 * Forwards each UIWebView call to a wrapped view given at construction, so subclasses can override
 * single methods and leave the rest as passthrough. The wrapped view may be null. In that case
 * each method does nothing and returns a neutral value: null for objects, false for booleans and 0
 * for ints. The one exception is isDisposed, which reports true. No state is kept besides the
 * final reference, so the wrapper's answers follow the delegate's exactly.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.he.WebHelper;

import java.net.URL;

/**
 * Not abstract, so it works as a plain passthrough as well as a base class.
 */
public class UIWebViewBaseImpl implements UIWebView {

    /**
     * Receives every call. It is final, so the delegate is fixed for the wrapper's whole life, and
     * protected, so subclasses can reach it directly.
     */
    protected final UIWebView webView;

    /**
     * Stores the given view without a null check. Passing null gives a wrapper whose methods all
     * fall back to their default results.
     */
    public UIWebViewBaseImpl(UIWebView webView) {
        this.webView = webView;
    }

    /**
     * Any SystemException comes only from the delegate. With no view the result is null, the same
     * as a null result from the delegate, so callers can't tell those two cases apart.
     */
    @Override
    public Object evaluate(String expression) throws SystemException {
        if (webView != null) {
            return webView.evaluate(expression);
        }
        return null;
    }

    @Override
    public boolean execute(String script) {
        if (webView != null) {
            return webView.execute(script);
        }
        return false;
    }

    /**
     * Same null fallback as evaluate; the script string passes through unchanged.
     */
    @Override
    public String stringByEvaluatingJavaScriptFromString(String script) throws SystemException {
        if (webView != null) {
            return webView.stringByEvaluatingJavaScriptFromString(script);
        }
        return null;
    }

    @Override
    public boolean forward() {
        if (webView != null) {
            return webView.forward();
        }
        return false;
    }

    @Override
    public String getUrl() {
        if (webView != null) {
            return webView.getUrl();
        }
        return null;
    }

    @Override
    public boolean isBackEnabled() {
        if (webView != null) {
            return webView.isBackEnabled();
        }
        return false;
    }

    @Override
    public boolean isForwardEnabled() {
        if (webView != null) {
            return webView.isForwardEnabled();
        }
        return false;
    }

    /**
     * Void operations like this one just skip the call when there is no view, with no error and no
     * log.
     */
    @Override
    public void refresh() {
        if (webView != null) {
            webView.refresh();
        }
    }

    @Override
    public boolean setText(String text) {
        if (webView != null) {
            return webView.setText(text);
        }
        return false;
    }

    @Override
    public boolean setText(String text, boolean clearHistory) {
        if (webView != null) {
            return webView.setText(text, clearHistory);
        }
        return false;
    }

    @Override
    public boolean setUrl(String url) {
        if (webView != null) {
            return webView.setUrl(url);
        }
        return false;
    }

    /**
     * The query array is handed over as the same reference; this wrapper neither copies nor checks
     * it.
     */
    @Override
    public boolean setUrl(String url, final String[] query) {
        if (webView != null) {
            return webView.setUrl(url, query);
        }
        return false;
    }

    @Override
    public boolean setUrl(String url, String path, final String[] query) {
        if (webView != null) {
            return webView.setUrl(url, path, query);
        }
        return false;
    }

    @Override
    public void stop() {
        if (webView != null) {
            webView.stop();
        }
    }

    /**
     * Returns false without a view, so a caller sees the load as not accepted.
     */
    @Override
    public boolean loadHTMLString_baseURL(String htmlString, URL baseURL) {
        if (webView != null) {
            return webView.loadHTMLString_baseURL(htmlString, baseURL);
        }
        return false;
    }

    @Override
    public boolean loadRequest(NSURLRequest request) {
        if (webView != null) {
            return webView.loadRequest(request);
        }
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
        if (webView != null) {
            webView.setVisible(visible);
        }
    }

    @Override
    public boolean isVisible() {
        if (webView != null) {
            return webView.isVisible();
        }
        return false;
    }

    @Override
    public boolean setCookie(String name, String value) {
        if (webView != null) {
            return webView.setCookie(name, value);
        }
        return false;
    }

    @Override
    public String getCookie(String name, String value) {
        if (webView != null) {
            return webView.getCookie(name, value);
        }
        return null;
    }

    /**
     * Null without a view, so callers reading width or height from the result must check for null
     * first.
     */
    @Override
    public CGSize getSize() {
        if (webView != null) {
            return webView.getSize();
        }
        return null;
    }

    /**
     * The one fallback that answers true. With no view the wrapper counts as disposed, so code
     * that checks isDisposed before calling other members treats an empty wrapper like a released
     * one.
     */
    @Override
    public boolean isDisposed() {
        if (webView != null) {
            return webView.isDisposed();
        }
        else {
            return true;
        }
    }

    /**
     * Disposal is delegated, but the reference here stays set. Afterwards isDisposed answers
     * whatever the delegate reports.
     */
    @Override
    public void dispose() {
        if (webView != null) {
            webView.dispose();
        }
    }

    @Override
    public boolean isActivated() {
        if (webView != null) {
            return webView.isActivated();
        }
        return false;
    }

    @Override
    public void clear() {
        if (webView != null) {
            webView.clear();
        }
    }

    /**
     * All int getters in this class return 0 without a view, so arithmetic on them in callers sees
     * a zero-sized, unscrolled view.
     */
    @Override
    public int innerWidth() {
        if (webView != null) {
            return webView.innerWidth();
        }
        return 0;
    }

    @Override
    public int innerHeight() {
        if (webView != null) {
            return webView.innerHeight();
        }
        return 0;
    }

    @Override
    public boolean isDocumentLoaded() {
        if (webView != null) {
            return webView.isDocumentLoaded();
        }
        return false;
    }

    /**
     * Typed as Object, so callers must cast the result; they get null without a view.
     */
    @Override
    public Object getNativeBrowser() {
        if (webView != null) {
            return webView.getNativeBrowser();
        }
        return null;
    }

    @Override
    public void setLocalhostUrl(String theLocalhostUrl) {
        if (webView != null) {
            webView.setLocalhostUrl(theLocalhostUrl);
        }
    }

    /**
     * Null without a view, so callers that switch on the navigation type must handle null before
     * the switch, or Java throws a NullPointerException.
     */
    @Override
    public WebHelper.UIWebViewNavigationType detectNavigationTypeUsingRequest(NSURLRequest request) {
        if (webView != null) {
            return webView.detectNavigationTypeUsingRequest(request);
        }
        return null;
    }

    @Override
    public void positionAtElementWithId(String id) {
        if (webView != null) {
            webView.positionAtElementWithId(id);
        }
    }

    /**
     * The page count is passed on as given; no range check happens here.
     */
    @Override
    public void scrollPage(int pageCount) {
        if (webView != null) {
            webView.scrollPage(pageCount);
        }

    }

    @Override
    public int scrollPosition() {
        if (webView != null) {
            return webView.scrollPosition();
        }
        return 0;
    }

    @Override
    public int scrollPositionY() {
        if (webView != null) {
            return webView.scrollPositionY();
        }
        return 0;
    }

    @Override
    public int scrollPositionX() {
        if (webView != null) {
            return webView.scrollPositionX();
        }
        return 0;
    }

    @Override
    public void setScrollPosition(int position) {
        if (webView != null) {
            webView.setScrollPosition(position);
        }
    }

    @Override
    public boolean isScreenPositionOnTop() {
        if (webView != null) {
            return webView.isScreenPositionOnTop();
        }
        return false;
    }

    @Override
    public boolean isScreenPositionAtBottom() {
        if (webView != null) {
            return webView.isScreenPositionAtBottom();
        }
        return false;
    }

    @Override
    public int getFixedLayoutPageWidth() {
        if (webView != null) {
            return webView.getFixedLayoutPageWidth();
        }
        return 0;
    }

    @Override
    public int getScrollWidth() {
        if (webView != null) {
            return webView.getScrollWidth();
        }
        return 0;
    }

    @Override
    public int getBodyWidth() {
        if (webView != null) {
            return webView.getBodyWidth();
        }
        return 0;
    }

}
