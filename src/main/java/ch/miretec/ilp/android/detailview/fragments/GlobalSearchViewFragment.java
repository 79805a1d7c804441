/*
 * Hosts the global search page in a web view with one toolbar button. onCreateView inflates the
 * layout, wires the button, turns the web view into a browser, builds the search view controller
 * and installs a WebViewClient that sends URL loading, request interception and SSL errors to
 * shared handlers. onViewCreated then opens the main search page. After that, two broker topics
 * drive the view: a reset returns to the main search, and a phone menu search opens the main
 * search with the given text.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewGlobalSearch;
import ch.miretec.ilp.base.fo.UIWebViewGlobalSearchImpl;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.webv2.ILPGlobalSearchViewController;

public class GlobalSearchViewFragment extends AbstractBrowserViewFragment {

    private static ILogger logger = ILPLogManager.getLogger(GlobalSearchViewFragment.class);

    private ILPGlobalSearchViewController globalSearchViewController;
    private ImageButton ebookSearchButton;

    public GlobalSearchViewFragment() {
        super();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutResourceId(), container, false);

        // Reads the button from the inflated view, so it must come after inflate. The click
        // handler uses globalSearchViewController, which is assigned below, but it only runs on a
        // later click.
        createToolbar();

        WebView webView = (WebView) view.findViewById(R.id.webViewContent);

        createBrowser(webView);
        // Unlike the dashboard, the controller receives this fragment as well as the wrapped web
        // view.
        globalSearchViewController = ILPViewRegistry.instance().getViewControllerFactory().createGlobalSearchViewController(getWebView(), this);

        addLocationListener(webView);
        hookToEvents();
        addContextMenu(view, webView);
        configureForCurrentModel();
        // Only clears the content. The main search page is loaded in onViewCreated, after this
        // method has returned.
        getWebView().setText("", true);

        return view;
    }

    protected int getLayoutResourceId() {
        return R.layout.global_search_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has returned, so the controller already exists here.
        globalSearchViewController.navigateToMainSearch();
    }

    @Override
    protected void hookToEvents() {
        EventHandler handler = new EventHandler() {

            @Override
            public void handleEvent(Event event) {
                // Events without a topic are ignored. Topics are compared with equals, so only the
                // exact strings match.
                if (event.getTopic() == null) {
                    return;
                }

                if (event.getTopic().equals("globalSearchResetViewContent")) {
                    resetViewContent();
                } else if (event.getTopic().equals("menuPhoneSearch")) {
                    // A missing text property arrives as null and is passed on as it is.
                    String searchText = (String) event.getProperty("text");
                    if (globalSearchViewController != null) {
                        globalSearchViewController.navigateToMainSearchWithSearchText(searchText);
                    }
                }
            }
        };

        // One handler serves both topics. Without a broker neither subscription is made and only a
        // warning is logged.
        if (eventBroker != null) {
            eventBroker.subscribe("globalSearchResetViewContent", handler);
            eventBroker.subscribe("menuPhoneSearch", handler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
    }

	@Override
	protected boolean shouldConfirmHandleApplicationUrl() {
		return false;
	}
	
    @Override
    public void changeDelegateSize() {

    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public void displayAnnotationPopoverViewForNote(ILPNote note, boolean animated) {

    }

    @Override
    public void disableToolbar() {

    }

    @Override
    public void enableToolbar() {

    }

    @Override
    protected void configureForCurrentModel() {

    }


    @Override
    public Object getViewController() {
        // Null until onCreateView has run.
        return globalSearchViewController;
    }

    protected void createToolbar() {
        ebookSearchButton = (ImageButton) view.findViewById(R.id.ebookSearchBtn);
        // The button starts with the search_on image.
        configureEbookSearchButtonImage(true);

        ebookSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deselectItems sets the disabled image, and the next line puts search_on back.
                // The button therefore ends on search_on before the main search reloads.
                deselectItems();
                configureEbookSearchButtonImage(true);
                globalSearchViewController.navigateToMainSearch();
            }
        });
    }

    private void configureEbookSearchButtonImage(boolean enabled) {
        if (ebookSearchButton != null) {
            // Both bitmaps are fetched from ApplicationConfig on every call. true picks search_on
            // and false picks toolbar_disabled.
            Bitmap bSearch = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/search_on.png").getObject();
            Bitmap bSearch2 = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/common/toolbar_disabled.png").getObject();
            Bitmap bRs = enabled ? bSearch : bSearch2;
            ebookSearchButton.setImageBitmap(bRs);
        }
    }

    private void deselectItems() {
        configureEbookSearchButtonImage(false);
    }

    private void resetViewContent() {
        logger.info("GlobalSearch reset view content");
        // Returns to the main search page, the same target as the toolbar button.
        globalSearchViewController.navigateToMainSearch();
    }

    @Override
    public UIWebViewGlobalSearch getWebView() {
        // The cast holds only if the base class web view is a UIWebViewGlobalSearch; otherwise it
        // throws ClassCastException.
        return (UIWebViewGlobalSearch) super.getWebView();
    }

    @Override
    protected void webViewDidFinishLoad() throws SystemException {
        super.webViewDidFinishLoad();
    }

    @Override
    protected UIWebViewGlobalSearch createWebViewAdapter(WebView webView, Activity activity, EventBroker eventBroker) {
        // The adapter takes its activity from getActivity(), not from the activity parameter, and
        // UIWebViewGlobalSearchImpl wraps it.
        return new UIWebViewGlobalSearchImpl(new AndroidWebViewAdapter(webView, getActivity(), eventBroker));
    }

    @Override
    protected void addLocationListener(WebView webView) {
        // Replaces any WebViewClient already on this web view, so these three callbacks are the
        // only ones it sets.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The inherited handler decides whether the URL is loaded by the app instead of
                // the web view.
                return handleOverrideUrlLoading(view, url);
            }

            @Override
             public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A null response from the handler lets the web view load the resource normally.
                return handleShouldInterceptRequest(view, url);
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The registry's view helper must be an AndroidViewHelper, or the cast throws. The
                // SSL decision is made entirely by that helper.
                AndroidViewHelper androidViewHelper = (AndroidViewHelper)ILPBaseRegistry.instance().getViewHelper();
                androidViewHelper.handleOnReceivedSslError(view, handler, error);             
            }
        });
    }

    @Override
    protected boolean doShouldStartLoadWithRequest(NSURLRequest request) {
        // Unlike the dashboard, no navigation type is derived, and null is passed in its place.
        return globalSearchViewController.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, null);
    }
}
