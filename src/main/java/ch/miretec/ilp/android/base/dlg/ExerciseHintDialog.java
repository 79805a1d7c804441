/*
 * Shows an exercise hint as HTML in a web view inside an alert dialog, and routes links tapped in
 * that view either to the app's own URL handling or to a shared navigation handler that calls back
 * into this class. show() must run before anything else, because it creates the dialog and the
 * search-capable web view adapter that the request interceptor, the link checks and the callbacks
 * all use. Callbacks that send the user elsewhere first dismiss the dialog and then ask the view
 * mediator to navigate. Script requests run against the adapter later on the UI thread, and many
 * callbacks are left empty, so those requests do nothing here.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.net.MalformedURLException;
import java.util.List;

/**
 * Acts as the delegate of the navigation handler, so the handler reports link actions from the
 * hint back to this dialog.
 */
public class ExerciseHintDialog implements ILPWebViewNavigationHandler.WebViewNavigationHandler {
    private static ILogger logger = ILPLogManager.getLogger(ExerciseHintDialog.class);

    /**
     * May be null; in that case the navigation handler is never asked, and every link that is not
     * about: or the app scheme is blocked (see handleOverrideUrlLoading).
     */
    private ILPExercise exercise;
    private String title;
    private String html;
    private Activity activity;
    private AlertDialog dialog;
    /**
     * Set only in show(); until then the interceptor and script callbacks have no adapter to work
     * with.
     */
    private UIWebViewSearchWeb webViewAdapter;
    /**
     * Stays null unless the activity implements EventBrokerInterface, and in that case null is
     * what the web view adapter receives.
     */
    protected EventBroker eventBroker;

    public ExerciseHintDialog(ILPExercise exercise, String title, String html, Activity activity) {
        this.exercise = exercise;
        this.title = title;
        this.html = html;
        this.activity = activity;
    }

    /**
     * Builds the dialog in a fixed order: event broker, web view, adapter, content, link listener,
     * button, then create and show.
     */
    public void show() {
        if (this.activity instanceof EventBrokerInterface) {
            this.eventBroker = ((EventBrokerInterface)this.activity).getEventBroker();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Beook_Dialog_Alert);
        builder.setTitle(title);

        ExtendedWebView webView = new ExtendedWebView(activity, null);
        builder.setView(webView);


        // The adapter wraps the web view and is kept in a field, because later requests and
        // scripts go through it rather than through the view directly.
        this.webViewAdapter = new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(webView, activity, this.eventBroker));

        // The hint HTML is handed to the adapter rather than loaded straight into the web view.
        this.webViewAdapter.setText(html);
        addLocationListener(webView);
        // The listener is empty on purpose: an AlertDialog button already dismisses the dialog
        // when tapped, so OK only closes it.
        builder.setNeutralButton(LocalizedString.getInstance().lookup("label.ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog = builder.create();

        dialog.show();
        // Runs after dialog.show() so the dialog's view hierarchy exists and the platform divider
        // can be looked up.
        this.changeColorOfTitleDivider(this.dialog);

    }

    /**
     * Purely cosmetic: any failure is logged and leaves the default divider color.
     */
    private void changeColorOfTitleDivider(Dialog dialog) {
        try {
            // Looks up the platform's own divider id by name; if there is no such id or view, the
            // null check below skips the color change.
            int dividerId = this.activity.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = dialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(this.activity.getResources().getColor(R.color.generic_bg));
            }
        } catch (Exception e) {
            logger.error("Could not change title divider color for alertDialog", e);
        }

    }

    /**
     * Replaces any existing client on the view and forwards each event to the protected hooks
     * below, so subclasses can change the behaviour without rebuilding the client.
     */
    public void addLocationListener(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return handleShouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleOverrideUrlLoading(view, url);
            }

            // SSL errors are handed to the app-wide view helper, which is cast to its Android
            // type.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((AndroidViewHelper)ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler, error);
            }
        });
    }

    /**
     * Builds a new interceptor for each request, tied to the current adapter; a null response lets
     * the WebView load the URL itself.
     */
    protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {
        AndroidWebResourceInterceptor interceptor = new AndroidWebResourceInterceptor(this.webViewAdapter);
        WebResourceResponse response = interceptor.shouldInterceptRequest(url);

        return response;
    }

    /**
     * Returns true to stop the WebView loading the URL. Example: the handler answers true (allow)
     * -> result true -> returns false, so the view loads it. If an exception is thrown, result
     * stays false and the load is blocked.
     */
    protected boolean handleOverrideUrlLoading(WebView view, String url) {
        ILPWebViewNavigationHandler handler = ILPViewRegistry.instance().getViewControllerFactory().navigationHandlerWithDelegate(this);

        boolean result = false;

        try {
            // about: URLs are swallowed without loading or navigating.
            if(url != null && url.startsWith("about:")) {
                return true;
            }

            String urlScheme = ILPBookSettingsHelper.instance().applicationUrlSchemeComplete();
            // App-scheme links go to the view mediator and are never loaded in the hint. A null
            // url gets past the check above and fails here; the general catch logs it, so the load
            // is still blocked.
            if(url.startsWith(urlScheme)) {
                ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(url, true);
                return true;
            }

            NSURLRequest request = new NSURLRequest(url);
            // The adapter works out what kind of navigation this is from the request, and the
            // handler needs that to decide.
            WebHelper.UIWebViewNavigationType navigationType = this.webViewAdapter.detectNavigationTypeUsingRequest(request);
            if(this.exercise != null) {
                // The handler may call one of the callbacks below on this dialog, for example to
                // load a topic or run a script.
                result = handler.webView_shouldStartLoadWithRequest_navigationType_currentExercise(this.webViewAdapter, request, navigationType, this.exercise);
            }
        } catch (MalformedURLException malformedURLException) {
            logger.error("Invalid URL to change location", malformedURLException);
        } catch (Exception e) {
            logger.error("Could not retrieve resource", e);
        }

        return !result;
    }



    /**
     * Left empty: popup, note, image, configure and similar requests from the hint are ignored.
     */
    @Override
    public void webViewNavigationHandler_requestedOpenPopupWithTopic(ILPWebViewNavigationHandler webViewNavigationHandler, ILPTopic topic) {

    }

    @Override
    public void webViewNavigationHandler_requestedStoreCurrentModel(ILPWebViewNavigationHandler webViewNavigationHandler) {

    }

    @Override
    public void webViewNavigationHandler_requestedLoadTopic_disableScrollToHeading(ILPWebViewNavigationHandler webViewNavigationHandler, ILPTopic topic, boolean disableScrollToHeading) {

    }

    @Override
    public void webViewNavigationHandler_requestedLoadTopic_aname_searchItem(ILPWebViewNavigationHandler webViewNavigationHandler, final ILPTopic topic, final String aname, final ILPSearchItem searchItem) {
        // The dialog closes first, and the topic load waits a delay of 200 on the UI thread before
        // it starts.
        this.dialog.dismiss();

        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            public void run() {
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, aname, 0, searchItem, null);
            }
        }, 200);
    }

    @Override
    public void webViewNavigationHandler_requestedLoadWebURLRequest(ILPWebViewNavigationHandler webViewNavigationHandler, NSURLRequest url) {
        // Unlike topic and exercise loads, the web view is opened right away, with no delay.
        this.dialog.dismiss();
        ILPViewRegistry.instance().getViewMediator().navigateToDynamicWebView(url);
    }

    @Override
    public void webViewNavigationHandler_requestedLoadExercises(ILPWebViewNavigationHandler webViewNavigationHandler, final List<ILPExercise> exercises) {
        // Same pattern as topic loading: dismiss now, then load the exercises after the delay.
        this.dialog.dismiss();

        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            public void run() {
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercises(exercises, null);
            }
        }, 200);
    }

    @Override
    public void webViewNavigationHandler_requestedLoadResource(ILPWebViewNavigationHandler webViewNavigationHandler, ILPResource resource) {
        // The resource opens at once, after the dialog has been dismissed.
        this.dialog.dismiss();
        ILPViewRegistry.instance().getViewMediator().openResource(resource, false);
    }

    @Override
    public void webViewNavigationHandler_requestedEvaluateScriptInWebView_callback(ILPWebViewNavigationHandler webViewNavigationHandler, final String script, final ILPWebViewNavigationHandler.WebViewNavigationHandlerCallback callback) {
        // The script runs after the delay, and the callback is always told the outcome: onSuccess
        // with the evaluation result, or onFailure after the error is logged.
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            public void run() {
                try {
                    Object evaluateResult = webViewAdapter.evaluate(script);
                    callback.onSuccess(evaluateResult);
                } catch (Exception e) {
                    logger.error("Could not evaluate script on webView: " + script, e);
                    callback.onFailure();
                }
            }
        }, 200);
    }

    @Override
    public void webViewNavigationHandler_requestedAddUserTopicAfter_title_parameterMap(ILPTopic currentTopic, String currentTitle, ExtendedHashMap<String, String> parameterMap) {

    }

    @Override
    public void webViewNavigationHandler_requestedUpdateNoteWithId_accessPath(ILPWebViewNavigationHandler window, String noteId, String value) {

    }

    @Override
    public void webViewNavigationHandler_requestedUpdateNotePinnedPresentation(ILPWebViewNavigationHandler window, String noteId, int pinned, int presentation) {

    }

    @Override
    public void webViewNavigationHandler_requestedLoadNote(ILPWebViewNavigationHandler window, ILPNote note) {

    }

    @Override
    public void webViewNavigationHandler_requestExecuteScriptWS(String script, String scriptWS) {

    }

    @Override
    public void webViewNavigationHandler_requestedMarkEncodedRange(ILPWebViewNavigationHandler webView, String encodedRange) {

    }

    @Override
    public void webViewNavigationHandler_requestedOpenInPopup(ILPWebViewNavigationHandler window, String url) {

    }

    @Override
    public void webViewNavigationHandler_requestedClickCallback(ILPWebViewNavigationHandler window, int width, int height, int offsetX, int offsetY) {

    }

    @Override
    public void webViewNavigationHandler_requestedExecuteScriptInWebView(ILPWebViewNavigationHandler window, final String script) {
        // Fire-and-forget: the script runs through the adapter after the delay, nobody gets a
        // result, and the dialog stays open.
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            public void run() {
                webViewAdapter.execute(script);
            }
        }, 200);
    }

    @Override
    public void webViewNavigationHandler_requestedLoadImage(ILPWebViewNavigationHandler window, UIImage image, String imageTitle, Boolean exercise, String forceExternalHref) {

    }

    @Override
    public void webViewNavigationHandler_requestedConfigure_command(ILPWebViewNavigationHandler window, String command) {

    }

    @Override
    public void webViewNavigationHandler_requestedShowResources(ILPWebViewNavigationHandler window, ILPIssueDef issueDef, ILPResource.ResourceGroup resourceGroup, ILPResource.ResourceReference[] resources, boolean fullSize) {
    }

    @Override
    public void webViewNavigationHandler_requestedSearchTopicsWithTitle_ebook(final String searchTitle, final boolean ebook) {
        // The dialog is dismissed before the search view is shown with the requested title and
        // ebook flag.
        this.dialog.dismiss();
        ILPViewRegistry.instance().getViewMediator().searchWithSearchView(searchTitle, ebook);
    }
}
