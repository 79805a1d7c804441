/*
 * Hosts the learning-management-system (LMS) site in a WebView with back and forward buttons, a
 * fixed title and a logo. onCreateView wires everything in one pass: it shows the configured
 * client logo, loads the LMS URL or the profile's website URL, and hands downloads to the system
 * DownloadManager. Its WebViewClient passes SSL errors to the shared view helper and reports every
 * requested URL to an ILPLmsController. A pending initial URL is then routed through loadRequest,
 * and the agent logo replaces the client logo when one exists. When the fragment is shown again it
 * reloads the login or website URL through the adapter.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSHTTPCookieStorage;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.vc.ILPLmsController;

import java.net.HttpCookie;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LMSWebViewFragment extends Fragment implements ViewHelper.AsyncViewCallback {

    private static ILogger logger = ILPLogManager.getLogger(LMSWebViewFragment.class);
    /**
     * The raw WebView. webViewAdapter wraps this same instance, and the buttons, listeners and
     * loadRequest each navigate through one or the other.
     */
    private WebView browser;
    private Activity activity;
    private EventBroker eventBroker;
    private View view;
    private ILPLmsController lmsController;
    private Button btn_goBack, btn_goForward;
    private TextView title;
    private String initialURLString = null;
    private AndroidWebViewAdapter webViewAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // eventBroker and activity stay null when the host does not implement
        // EventBrokerInterface. The adapter then gets a null broker, and the download listener's
        // calls on activity end in its catch block.
        if (activity instanceof EventBrokerInterface) {
            this.eventBroker = ((EventBrokerInterface) activity).getEventBroker();
            this.activity = activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {

        this.view = inflater.inflate(R.layout.lms_web_view, container, false);
        this.browser = (WebView) view.findViewById(R.id.webViewContent);
        this.webViewAdapter = new AndroidWebViewAdapter(this.browser, this.getActivity(), this.eventBroker);
        this.lmsController = new ILPLmsController();

        ImageView logoView = (ImageView) this.view.findViewById(R.id.logoWebView);
        // The client logo from the application configuration is set first. changeAgentLogo at the
        // end of this method overwrites it whenever an agent logo is available, so this one only
        // acts as a fallback.
        String logoPath = ApplicationConfig.instance().getString("ILPView.image.mandant.logo");
        Bitmap logo = (Bitmap) ApplicationConfig.instance().getUIImageForPath(logoPath).getObject();
        if (logoView != null && logo != null) {
            logoView.setImageBitmap(logo);
        }

        browser.getSettings().setJavaScriptEnabled(true);

        URL lmsUrl = ILPBookSettingsHelper.instance().urlForLms();
        // When book settings give no LMS URL, the current profile environment's APP_WEBSITE_URL is
        // loaded instead.
        String url = lmsUrl != null ? lmsUrl.toString() : ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("APP_WEBSITE_URL");

        browser.loadUrl(url);
        browser.setWebChromeClient(new WebChromeClient());

        browser.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

                // The file name is built from the URL's last path segment without its query
                // string. If the MIME type maps to an extension, the segment's last extension is
                // replaced by it. For example, ".../files/report.bin?x=1" whose type maps to pdf
                // gives "report" and then "report.pdf". A segment without a dot keeps its whole
                // name before the new extension is appended.
                String fileName = StringUtils.substringAfterLast(url, "/");
                fileName = StringUtils.substringBeforeLast(fileName, "?");
                String fileExt = ConverterUtil.getFileExtensionForMimeType(mimeType);
                if (fileExt != null) {
                    fileName = StringUtils.substringBeforeLast(fileName, ".");
                    fileName = fileName + "." + fileExt;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The saved file is indexed by the media scanner, and the notification stays after
                // completion so the user can open it.
                request.allowScanningByMediaScanner();
                request.setMimeType(mimeType);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                try {
                    // DownloadManager fetches the file outside the WebView, so the session has to
                    // be forwarded explicitly. Only the value of the first cookie stored for the
                    // LMS URL is sent, and the header is empty when no cookie is stored.
                    List<HttpCookie> cookies = NSHTTPCookieStorage.sharedHTTPCookieStorage().getCookiesForURL(ILPBookSettingsHelper.instance().urlForLms());
                    request.addRequestHeader("Cookie", cookies.isEmpty() ? "" : cookies.get(0).getValue());
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    manager.enqueue(request);
                    //Show the list of downloads
                    Intent intent = new Intent();
                    intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    // The system downloads list opens right after enqueuing. Any exception in this
                    // block is only logged; if it occurs before enqueue, nothing is downloaded.
                    activity.startActivity(intent);
                } catch(Exception ex) {
                    logger.error("Could not download file from lms, reason: " + ex);
                }
            }
        });

        browser.setWebViewClient(new WebViewClient() {
           // The proceed-or-cancel decision for SSL errors is left to the registry's view helper.
           // The cast requires that helper to be an AndroidViewHelper.
           @Override
           public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
               ((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler, error);
           }

           // WebView calls this for every resource request, not only for page navigations, and on
           // a background thread. lmsController therefore sees each URL, and it must not touch
           // views from here.
           @Override
           public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
               //the return value of this method is always null, meaning, no interception
               // to modify the webview content.

               lmsController.webView_shouldStartLoadWithRequest_navigationType(url);
               return super.shouldInterceptRequest(view, url);
           }
        });

        this.btn_goBack = (Button) this.view.findViewById(R.id.goBack);
        this.btn_goForward = (Button) this.view.findViewById(R.id.goForward);

        btn_goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when there is no history in that direction.
                if (browser.canGoBack()) {
                    browser.goBack();
                }
            }
        });
        btn_goForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (browser.canGoForward()) {
                    browser.goForward();
                }
            }
        });
        this.title = (TextView) this.view.findViewById(R.id.title);
        this.title.setText("LMS");

        if (initialURLString != null) {
            try {
                URL initialURL = null;
                if (!initialURLString.startsWith("http://") && !initialURLString.startsWith("https://")) {
                    initialURL = FileHelper.urlForBundleResource(initialURLString);
                    initialURLString = initialURL.toExternalForm();
                } else {
                    initialURL = new URL(initialURLString);
                }
                loadRequest(new NSURLRequest(initialURL));
            } catch (Exception e) {
                // Query parameters are stripped before the failed URL is logged.
                logger.warn("Could not navigate to initalURLString: " + StringHelper.removeURLParams(initialURLString));
            }
        }
        changeAgentLogo();

        return this.view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
       super.onHiddenChanged(hidden);
       if (!hidden) {
           // Each time the fragment becomes visible again, the page is reset to the controller's
           // login URL if it knows an LMS URL, otherwise to the app website URL. Wherever the user
           // had navigated is discarded.
           String url = lmsController.hasLMSUrl() ? lmsController.getLoginUrl() : ILPBookSettingsHelper.instance().appWebsiteUrl();
           webViewAdapter.setUrl(url);
       }
    }

    /**
     * The async view callback is accepted and ignored.
     */
    @Override
    public void handleResult(int result) {

    }

    private void loadRequest(NSURLRequest request) {
        // Cleared first, so a pending initial URL is dropped even when loading below fails.
        this.initialURLString = null;
        try {
            // Bundle and file URLs are read from disk. Their bundle references are rewritten so
            // local resources resolve, and the page is injected as HTML text instead of being
            // navigated to.
            if (request.getUrl().toString().startsWith("http://bundle/") || request.getUrl().toString().startsWith("file:/") ) {

                String webPage = FileHelper.contentsOfFile(request.getFile());
                webPage = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(webPage);

                this.webViewAdapter.setText(webPage, true);
            } else if (request.getUrl().toString().startsWith("platform:/")) {
                String webPage = FileHelper.contentsOfFile(request.getUrl());
                webPage = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(webPage);
                this.webViewAdapter.setText(webPage, true);
            }  else {
                // Any other scheme is loaded as a normal remote URL.
                this.webViewAdapter.setUrl(request.getUrl().toString());
            }
        } catch (Exception e) {
            logger.error("Could not load urlRequest: " + request);
        }
    }

    /**
     * Shows the agent logo from book settings when both the image and its bitmap exist. Any
     * failure is logged and leaves the logo currently shown.
     */
    private void changeAgentLogo() {
        try {
            ImageView logoView = (ImageView) this.view.findViewById(R.id.logoWebView);
            UIImage image = ILPBookSettingsHelper.instance().logoImage();
            if (image != null) {
                Bitmap logo = (Bitmap) image.getObject();
                if (logoView != null && logo != null) {
                    logoView.setImageBitmap(logo);
                }
            }

        } catch (Exception e) {
            logger.error("Could not change agent logo", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ImageView logoView = (ImageView)this.view.findViewById(R.id.logoWebView);
        // Only logo views that have a background drawable are toggled; otherwise visibility is
        // left unchanged.
        if (logoView.getBackground() != null) {
            int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            // The rotation is relative to the display's natural orientation. On a device that is
            // naturally portrait, 90 and 270 mean landscape, which hides the logo.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                logoView.setVisibility(ImageView.GONE);
            } else {
                logoView.setVisibility(ImageView.VISIBLE);
            }
        }

    }
}
