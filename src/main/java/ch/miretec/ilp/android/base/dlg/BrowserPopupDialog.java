/*
 * Shows HTML or a URL in a web view inside a frameless dialog fragment anchored near the top of
 * the screen. Fragment arguments supply the HTML, an optional size in dp, a fullscreen flag and
 * primary keys of an exercise, topic and issue, which onCreateView loads from persistence; onStart
 * then builds the web view adapter, and a URL set before that replaces the HTML. Link clicks pass
 * through handleOverrideUrlLoading to a navigation handler chosen by whichever context object was
 * loaded. That handler calls back into the delegate methods here, which close the popup and pass
 * the request to the view mediator, run scripts in the web view, or ignore it.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.application.handlers.SendProblemReportHandler;
import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.List;

/**
 * Acts as its own navigation delegate and as the problem-report listener; the fields below carry
 * arguments and context from onCreateView and onStart to the link handlers.
 */
public class BrowserPopupDialog extends DialogFragment implements ILPWebViewNavigationHandler.WebViewNavigationHandler,
        SendProblemReportHandler.OnProblemReportSendHandler {

    private static ILogger logger = ILPLogManager.getLogger(BrowserPopupDialog.class);

    /**
     * Inflated in onCreateView and searched for the web view in onStart, so onStart depends on
     * onCreateView having run.
     */
    protected View view;
    /**
     * Stays null when the hosting activity does not implement EventBrokerInterface, and is then
     * handed to the web view adapter as null.
     */
    protected EventBroker eventBroker;

    /**
     * Null until onStart and rebuilt on every start; getBrowser and the script methods rely on it
     * being set.
     */
    private UIWebViewSearchWeb webViewAdapter;

    private boolean showSaveAs;
    private boolean showCopyToClipboard = true;

    private String storeFilename;
    /**
     * Only set through setUrlString; when it is not blank at onStart it is loaded instead of html.
     */
    private String urlString;

    private String html;

    private boolean modeless = true;

    /**
     * Filled from the bundle's primary keys; the first non-null of topic, exercise and issue
     * decides which navigation handler method links go to.
     */
    private ILPExercise currentExercise;
    private ILPIssueDef currentIssue;
    private ILPTopic currentTopic;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EventBrokerInterface) {
            EventBrokerInterface eventBrokerInterface = (EventBrokerInterface) activity;
            eventBroker = eventBrokerInterface.getEventBroker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the fragment creates its dialog, for it to take
        // effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ILPDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.browser_popup_dialog, container, false);
        ILPBaseRegistry.instance().getViewHelper().setParentView(view);

        // Density converts dp to pixels for both the window offsets and the optional size below.
        float scale = getResources().getDisplayMetrics().density;
        Bundle bundle = getArguments();
        int width = 0;
        int height = 0;
        boolean fullscreen = false;
        // Without arguments the window uses wrap-content size and no context objects are loaded.
        if (bundle != null) {
            html = bundle.getString("html");
            width = bundle.getInt("width");
            height = bundle.getInt("height");

            fullscreen = bundle.getBoolean("fullscreen", false);

            storeFilename = bundle.getString("storeFilename");

            // getInt yields 0 for a missing key, which passes the pk >= 0 test and triggers a
            // lookup of id 0; a caller skips a lookup only by passing a negative pk. A failed
            // query is logged and leaves the field null.
            int pk = bundle.getInt("exercise.pk");
            if (pk >= 0) {
                try {
                    currentExercise = ILPPersistenceManager.instance().getExerciseDao().queryForId(pk);
                } catch (SQLException e) {
                    logger.warn("Could not fetch exercise with pk: " + pk);
                }
            }
            pk = bundle.getInt("topic.pk");
            if (pk >= 0) {
                try {
                    currentTopic = ILPPersistenceManager.instance().getTopicDao().queryForId(pk);
                } catch (SQLException e) {
                    logger.warn("Could not fetch topic with pk: " + pk);
                }
            }
            pk = bundle.getInt("issue.pk");
            if (pk >= 0) {
                try {
                    currentIssue = ILPPersistenceManager.instance().getIssueDefDao().queryForId(pk);
                } catch (SQLException e) {
                    logger.warn("Could not fetch issue with pk: " + pk);
                }
            }
        }

        // Get the dialog box and set its position to the top of the screen
        Dialog dlg = getDialog();
        // This relies on the fragment being shown as a dialog, so getDialog is already set here;
        // the window is configured before onStart shows it.
        Window window = dlg.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams wlp = window.getAttributes();
        // Asks for the soft keyboard to be shown whenever this window gets input focus.
        wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // the full density is applied before the result is truncated to whole pixels
        wlp.x = (int) (scale * 200);
        // Example: density 2.75 gives x = 550 and y = 220 pixels. At density 1.5 it gives 300
        // and 120.
        wlp.y = (int) (scale * 80);
        if (width != 0) {
            // Width and height arrive in dp and use the same factor. Example: width 300
            // at density 2.0 gives 600 pixels. A value of 0 means none was given, so fullscreen or
            // wrap-content applies.
            wlp.width = (int) (width * scale);
        } else if (fullscreen) {
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        if (height != 0) {
            wlp.height = (int) (scale * height);
        } else if (fullscreen) {
            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        // Assigning rather than OR-ing replaces any flags already on the window with just
        // dim-behind, which dimAmount needs in order to have an effect.
        wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        wlp.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;

        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Top gravity makes the y offset count down from the top edge of the screen.
        window.setGravity(Gravity.TOP);
        // The changed attributes reach the window through this call.
        window.setAttributes(wlp);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Content WebView
        WebView webView = (WebView) view.findViewById(R.id.webViewContent);
        // The adapter and its content are rebuilt each time the fragment starts, so returning to
        // the popup reloads the URL or HTML.
        if (webView != null) {
            webViewAdapter = new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(webView, getActivity(), eventBroker));
            // A URL set through setUrlString before start takes precedence; otherwise the html
            // argument, possibly null, is shown.
            if (StringHelper.isNotBlank(urlString)) {
                webViewAdapter.setUrl(urlString);
            } else {
                webViewAdapter.setText(html);
            }
        }

        // Installs the client that routes page loads, resource requests and SSL errors through
        // this dialog.
        addLocationListener(webView);
    }

    public boolean isShowSaveAs() {
        return showSaveAs;
    }

    public void setShowSaveAs(boolean showSaveAs) {
        this.showSaveAs = showSaveAs;
    }

    public boolean isShowCopyToClipboard() {
        return showCopyToClipboard;
    }

    public void setShowCopyToClipboard(boolean showCopyToClipboard) {
        this.showCopyToClipboard = showCopyToClipboard;
    }

    public boolean isModeless() {
        return modeless;
    }

    public void setModeless(boolean modeless) {
        this.modeless = modeless;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    /**
     * Valid only after onStart has created the adapter.
     */
    public WebView getBrowser() {
        return (WebView) (webViewAdapter.getNativeBrowser());
    }

    /**
     * Depends on the fragment having a dialog, like onCreateView.
     */
    public Window getWindow() {
        Dialog dlg = getDialog();
        return dlg.getWindow();
    }

    public void addLocationListener(WebView webView) {
        // URL loads and resource requests are forwarded to protected methods, which subclasses can
        // override; SSL errors go to the shared view helper, which must be the Android
        // implementation for the cast to succeed.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return handleShouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper())
                        .handleOnReceivedSslError(view, handler, error);
            }

        });
    }

    protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {
        // A new interceptor wraps the current adapter for each request; a null result from it lets
        // the WebView fetch the request itself.
        return new AndroidWebResourceInterceptor(webViewAdapter).shouldInterceptRequest(url);
    }

    /**
     * Returns true to stop the WebView from loading url. about: links and application-scheme links
     * always stop; other URLs load only when the context's handler returns true, and the result is
     * negated because WebViewClient expects true for a blocked load.
     */
    protected boolean handleOverrideUrlLoading(WebView view, String url) {
        ILPWebViewNavigationHandler handler = ILPViewRegistry.instance().getViewControllerFactory()
                .navigationHandlerWithDelegate(this);

        // Stays false when no context object is set or an exception is thrown, and the load is
        // then blocked. Example: a plain https link in a popup with no topic, exercise or issue
        // returns true and is not loaded.
        boolean handled = false;

        try {
            // DoNothing Link
            if (url != null && url.startsWith("about:")) {
                return true;
            }

            // Application URL
            if (url.startsWith(ILPBookSettingsHelper.instance().applicationUrlSchemeComplete())) {
                // Application links are handed to the view mediator and never loaded in the
                // WebView.
                ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(url, true);
                return true;
            }

            NSURLRequest request = new NSURLRequest(url);
            WebHelper.UIWebViewNavigationType navigationType = webViewAdapter.detectNavigationTypeUsingRequest(request);
            // Topic wins over exercise, and exercise over issue, when more than one was loaded.
            if (currentTopic != null) {
                handled = handler.webView_shouldStartLoadWithRequest_navigationType_currentTopic(webViewAdapter,
                        request, navigationType, currentTopic);
            } else if (currentExercise != null) {
                handled = handler.webView_shouldStartLoadWithRequest_navigationType_currentExercise(webViewAdapter,
                        request, navigationType, currentExercise);
            } else if (currentIssue != null) {
                handled = handler.webView_shouldStartLoadWithRequest_navigationType_currentIssue(webViewAdapter,
                        request, navigationType, currentIssue);
            }
        } catch (MalformedURLException e) {
            logger.error("Invalid URL to change location", e);
        } catch (Exception e) {
            logger.error("Could not retrieve resource", e);
        }

        return !handled;
    }

    @Override
    public void webViewNavigationHandler_requestedLoadTopic_aname_searchItem(ILPWebViewNavigationHandler handler,
            final ILPTopic topic, final String aname, final ILPSearchItem searchItem) {
        // The popup closes first, and the topic navigation is queued on the UI thread for 200 ms
        // later instead of running during the dismissal.
        dismiss();
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, aname, 0, searchItem, null);
            }
        }, 200);
    }

    @Override
    public void webViewNavigationHandler_requestedLoadResource(ILPWebViewNavigationHandler handler,
            final ILPResource resource) {
        // Resources, searches and web requests are passed on right after dismiss, without the
        // delay used for topics and exercises.
        dismiss();
        ILPViewRegistry.instance().getViewMediator().openResource(resource, false);
    }

    @Override
    public void webViewNavigationHandler_requestedSearchTopicsWithTitle_ebook(String searchText, boolean openEbook) {
        dismiss();
        ILPViewRegistry.instance().getViewMediator().searchWithSearchView(searchText, openEbook);
    }

    @Override
    public void webViewNavigationHandler_requestedLoadExercises(ILPWebViewNavigationHandler handler,
            final List<ILPExercise> exercises) {
        dismiss();
        // Same 200 ms deferral as topic loading.
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercises(exercises, null);
            }
        }, 200);
    }

    @Override
    public void webViewNavigationHandler_requestedLoadWebURLRequest(ILPWebViewNavigationHandler handler,
            NSURLRequest request) {
        dismiss();
        ILPViewRegistry.instance().getViewMediator().navigateToDynamicWebView(request);
    }

    /**
     * Closes the popup once a problem report has been sent.
     */
    @Override
    public void onReportSendSuccessful() {
        dismiss();
    }

    @Override
    public void webViewNavigationHandler_requestedEvaluateScriptInWebView_callback(
            final ILPWebViewNavigationHandler handler, final String script,
            final ILPWebViewNavigationHandler.WebViewNavigationHandlerCallback callback) {
        // The script runs on the UI thread after 200 ms and the popup stays open. Evaluation
        // errors are logged and reported through onFailure; because onSuccess sits inside the same
        // try, an exception thrown by it also leads to onFailure.
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    Object answer = webViewAdapter.evaluate(script);
                    callback.onSuccess(answer);
                } catch (Exception e) {
                    logger.error("Could not evaluate script on webView: " + script, e);
                    callback.onFailure();
                }
            }
        }, 200);
    }

    @Override
    public void webViewNavigationHandler_requestedExecuteScriptInWebView(ILPWebViewNavigationHandler handler,
            final String jsCommand) {
        // Fire-and-forget variant with no result and no error handling, run after the same 200 ms
        // delay.
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
                webViewAdapter.execute(jsCommand);
            }
        }, 200);
    }

    /**
     * This and all following navigation requests are ignored, so these link types do nothing
     * inside the popup.
     */
    @Override
    public void webViewNavigationHandler_requestedClickCallback(ILPWebViewNavigationHandler handler, int x, int y,
            int width, int height) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedLoadTopic_disableScrollToHeading(ILPWebViewNavigationHandler handler,
            ILPTopic topic, boolean disableScrollToHeading) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedMarkEncodedRange(ILPWebViewNavigationHandler handler,
            String encodedRange) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedOpenPopupWithTopic(ILPWebViewNavigationHandler handler,
            ILPTopic topic) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedOpenInPopup(ILPWebViewNavigationHandler handler, String string) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestExecuteScriptWS(String functionName, String parameter) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedLoadNote(ILPWebViewNavigationHandler handler, ILPNote note) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedLoadImage(ILPWebViewNavigationHandler handler, UIImage image,
            String resourceRef, Boolean openExternally, String imagePath) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedStoreCurrentModel(ILPWebViewNavigationHandler handler) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedConfigure_command(ILPWebViewNavigationHandler handler,
            String configureId) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedShowResources(ILPWebViewNavigationHandler handler, ILPIssueDef issue,
            ILPResource.ResourceGroup type, ILPResource.ResourceReference[] resources, boolean playAudio) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedAddUserTopicAfter_title_parameterMap(ILPTopic topic, String title,
            ExtendedHashMap<String, String> parameterMap) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedUpdateNotePinnedPresentation(ILPWebViewNavigationHandler handler,
            String noteId, int paneIndex, int itemCount) {
        // NOP
    }

    @Override
    public void webViewNavigationHandler_requestedUpdateNoteWithId_accessPath(ILPWebViewNavigationHandler handler,
            String noteId, String accessPath) {
        // NOP
    }

}
