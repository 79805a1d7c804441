/*
 * Puts an Android WebView behind the UIWebViewImpl contract, so shared code can navigate, run or
 * evaluate JavaScript, load HTML or a POST response, manage cookies and read the view size. The
 * constructor sets up the WebView once. It configures cookies, encoding, JavaScript, text zoom and
 * file access, then attaches an alert dialog client, a JavaScript bridge, the text-selection hooks
 * and a download handler. Evaluation with a result goes through SynchronousJavascriptInterface,
 * while execute only fires script through a javascript: URL. The webView field also acts as the
 * disposed flag: dispose clears it together with jsInterface, and isDisposed reports exactly that
 * state.
 */
package ch.miretec.ilp.android.base.extensions;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.UIWebViewImpl;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class AndroidWebViewAdapter extends UIWebViewImpl {

    private static ILogger logger = ILPLogManager.getLogger(AndroidWebViewAdapter.class);

    /**
     * Needed by the download handler, which uses it both to obtain DownloadManager and to open the
     * downloads screen, so it must be set whenever a download can start.
     */
    private Activity activity;
    private WebView webView;

    /**
     * CookieManager.getInstance returns the process-wide cookie store, so cookies set here are
     * shared with every WebView in the app.
     */
    private CookieManager cookieManager;
    private SynchronousJavascriptInterface jsInterface;

    /**
     * The view must be an ExtendedWebView, because the constructor casts it to attach the
     * selection callback and listener. The same broker is handed to the bridge and to both
     * selection handlers.
     */
    public AndroidWebViewAdapter(WebView view, Activity context, EventBroker broker) {
        this.webView = view;
        setActivity(context);

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        WebSettings settings = webView.getSettings();

        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);

        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        webView.setWebChromeClient(new ILPWebChromeClient(context));

        jsInterface = new SynchronousJavascriptInterface(this, broker);
        // Page scripts reach the bridge under the name it reports itself; dispose removes it under
        // that same name.
        webView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());

        SelectActionModeCallback actionModeCallback = new SelectActionModeCallback(this, context, broker);
        SelectActionModeListener selectActionModeListener = new SelectActionModeListener(this, context, broker);
        ((ExtendedWebView) webView).setActionModeCallback(actionModeCallback);
        ((ExtendedWebView) webView).setActionModeListener(selectActionModeListener);

        setDownloadListener();

    }

    protected void setDownloadListener() {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                String fileName = StringUtils.substringAfterLast(url,
                        "/");

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);

                // show the system downloads list
                Intent i = new Intent();
                // The downloads list opens right after enqueueing, while the file may still be
                // transferring.
                i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                activity.startActivity(i);

            }
        });
    }

    /**
     * Returns null once disposed, because dispose clears jsInterface.
     */
    protected String evalJs(String js) {
        return jsInterface!=null ? jsInterface.getJSValue(webView, js) : null;
    }

    /**
     * Returns true whether or not there is history, so callers ask isBackEnabled first.
     */
    public boolean back() {
        webView.goBack();
        return true;
    }

    @Override
    public boolean execute(String js) {
        try {
            if(webView!=null) {
                // Wrapping the script in a function keeps its variables out of page globals and
                // allows return statements. For example, "x=1;" becomes "javascript:(function () {
                // x=1;})()". No result comes back; use evaluate for that.
                webView.loadUrl("javascript:(function () { " + js + "})()");
                return true;
            }
            // Reached only after dispose has cleared the view.
            logger.warn("Could execute script: WebView is null");
        } catch (Exception ex) {
            logger.warn("Could execute script: " + js, ex);
        }
        return false;
    }

    @Override
    public Object evaluate(String js) {
        return evalJs(js);
    }

    @Override
    public boolean forward() {
        webView.goForward();
        return true;
    }

    @Override
    public boolean isBackEnabled() {
        return webView.canGoBack();
    }

    @Override
    public boolean isForwardEnabled() {
        return webView.canGoForward();
    }

    @Override
    public void refresh() {
        if( webView != null )
            webView.reload();
    }

    @Override
    public void stop() {
        webView.stopLoading();
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public boolean setText(final String html) {
        return setText( html, false );
    }

    @Override
    public boolean setText(final String html, boolean asFilePath) {
        try {
            // The load is posted to the view's thread, so true only means it was queued. Errors
            // during the load itself are logged and never reach the caller.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The asset base URL makes relative links and resources in the HTML
                        // resolve against the app's bundled assets.
                        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=UTF-8", "UTF-8", null);
                    } catch( Exception ex ) {
                        logger.error("Could not load html, reason: " + ex);
                    }
                }
            });
        } catch( Exception ex ) {
            logger.error("Could not set text: " + ex.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean setUrl(String url) {
        try {
            webView.loadUrl(url);
        } catch( Exception ex ) {
            logger.error("Could not set url: " + ex.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean setUrl(String url, final String[] headers) {
        // Headers are passed to the WebView for this GET only and are not kept for later
        // navigation.
        Map<String, String> map = getHeaderMap( headers );
        try {
            webView.loadUrl(url, map );
        } catch( Exception ex ) {
            logger.error("Could not set url: " + ex.getMessage());
            return false;
        }
        return true;
    }

    // splits "name:value" entries into a header map
    private Map<String, String> getHeaderMap( final String[] headers ) {
        Map<String, String> map = new HashMap<>();
        for( String s : headers ) {
            // The name is the text before ":" and the value the text after it, as StringHelper
            // extracts them. A repeated name overwrites the earlier entry in the map.
            map.put( StringHelper.extractStringFrom_until(s, ":"), StringHelper.extractString_after(s, ":"));
        }
        return map;
    }

    @Override
    public boolean setUrl(String url, String body, final String[] headers) {
        Request request;
        try {
            // build headers ...
            Map<String, String> map = getHeaderMap( headers );
            Headers.Builder hb = new Headers.Builder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                hb.add(entry.getKey(), entry.getValue());
            }
            Headers h = hb.build();
            // build body ...
            RequestBody formBody = RequestBody.create((MediaType.parse("application/x-www-form-urlencoded")), body);
            request = new Request.Builder()
                    .url(url)
                    .headers(h)
                    .post(formBody)
                    .build();
        } catch( Exception ex) {
            logger.error("Could not build a HTTP request. Reason: ", ex);
            return false;
        }
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request).execute();
            if( response != null ) {
                String responseBodyString = response.body().string();
                // An empty body counts as failure and nothing is loaded. The status code is not
                // looked at, so any non-empty body is rendered.
                if( StringUtils.isEmpty(responseBodyString)) {
                    logger.warn("HTTPResponse from url: " + url + "is empty.");
                    return false;
                }

                // A malformed url throws here and is caught below as a failed request; the HTML
                // load itself only happens later on the UI thread.
                this.loadHTMLString_baseURL(responseBodyString, new URL( url ));

            } else {
                logger.warn("No response received from request: " + request);
                return false;
            }
        } catch( Exception ex) {
            logger.error("Could not execute post request on url: " + url + " with header: " + headers + " and post data: " + body, ex );
            return false;
        }
        return true;
    }

    @Override
    public boolean loadHTMLString_baseURL(final String html, URL baseURL) {

        if( webView != null ) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With a base URL, relative links in the HTML resolve against it; without
                        // one, loadData is used and the charset travels in the MIME type.
                        if( baseURL != null )
                            webView.loadDataWithBaseURL(baseURL.toExternalForm(), html, "text/html", "UTF-8", null);
                        else
                            webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
                    } catch (Exception ex) {
                        logger.error("Could not load html, reason: " + ex);
                    }
                }
            });
        }
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        // INVISIBLE hides the view but keeps its space in the layout.
        webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean isVisible() {
        return webView!=null && webView.getVisibility()==View.VISIBLE;
    }

    public WebView getBrowser() {
        return webView;
    }

    @Override
    public boolean setCookie(String cookie, String url) {
        // The result is true if any cookie exists for the url afterwards, not necessarily the one
        // just set.
        cookieManager.setCookie(url, cookie);
        return cookieManager.getCookie(url) != null;
    }

    @Override
    public String getCookie(String key, String url) {
        // The cookie string has the form "a=1; b=2", so key "b" returns the whole pair "b=2", a
        // null key returns the whole string, and no match gives null.
        String cookies = cookieManager.getCookie(url);
        if( cookies == null || key == null )
            return cookies;
        for( String part : cookies.split(";") ) {
            String c = part.trim();
            if( c.startsWith(key + "=") )
                return c;
        }
        return null;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public CGSize getSize() {
        if( webView!=null ) {
            // Converts pixels to density-independent units: for example, 1080 px wide at density
            // 2.75 gives 392.7, which rounds to 393.
            float scale = webView.getResources().getDisplayMetrics().density;
            float w = webView.getWidth();
            float h = webView.getHeight();
            return new CGSize(Math.round(w / scale), Math.round(h / scale));
        }
        // A disposed adapter reports a zero size instead of failing.
        return new CGSize(0,0);
    }

    @Override
    public boolean isActivated() {
        // The disposed check runs first, so getBrowser is only read while the view still exists.
        return !isDisposed() && getBrowser().isActivated();
    }

    @Override
    public boolean isDisposed() {
        return webView==null;
    }

    @Override
    public void dispose() {
        if(webView!=null) {
            logger.info("Dispose webview");
            // The bridge name is read from jsInterface before that field is cleared, so this step
            // must stay ahead of the two assignments below.
            webView.removeJavascriptInterface(jsInterface.getInterfaceName());
            webView.destroy();
            webView = null;
            jsInterface = null;
        }
    }

    @Override
    public WebView getNativeBrowser() {
            return webView;
    }
}
