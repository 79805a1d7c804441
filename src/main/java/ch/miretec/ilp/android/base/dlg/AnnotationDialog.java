/*
 * Shows one note in a web view inside a popup dialog and hands that web view to an annotation view
 * controller, which drives its content. newInstance stores only the note's key; onStart loads the
 * note by that key, creates the controller once, wraps the browser in an adapter, calls init, and
 * then sizes the window for the controller's dialog type. The WebViewClient that
 * addLocationListener installs sends resource requests through an interceptor built on the shared
 * adapter and sends navigation decisions to the controller. When a page finishes loading, it calls
 * finalizeAnnotationPresentation. onStop saves and disposes the controller, and picture or camera
 * results come back through onActivityResult.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewAnnotation;
import ch.miretec.ilp.base.fo.UIWebViewAnnotationImpl;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.annotation.ILPAnnotationViewController;

import java.net.MalformedURLException;
import java.util.HashMap;

public class AnnotationDialog extends BrowserPopupDialog implements ILPAbstractDetailViewController.BrowserViewControllerDelegate, ILPAnnotationViewController.PickPictureDelegate {
    /**
     * Stays null until initAnnotationDialogWithNote has a key and a note it can fetch. While it is
     * null, setDialogSize returns early and onStop skips saving.
     */
    private ILPAnnotationViewController annotationViewController;

    /**
     * Lets the owner react when the dialog goes away. onDismiss calls it before the superclass
     * handles the dismissal.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    public static ILogger logger = ILPLogManager.getLogger(AnnotationDialog.class);
    /**
     * Set together with webViewAdapter in createWebViewAdapter. The same instance is given to the
     * controller and passed back to it on every navigation check.
     */
    private UIWebViewAnnotation uiWebViewAnnotation;
    private AndroidResourceHelper resourceHelper;
    private OnDismissListener listener;
    /**
     * Shared by every request interceptor. It is null until createWebViewAdapter has run.
     */
    private AndroidWebViewAdapter webViewAdapter;
    /**
     * Set in onCreateView and read again by setDialogSize, so sizing depends on onCreateView
     * having run first.
     */
    private float density;

    /**
     * Only the note's key goes into the arguments, so the note itself is fetched again from
     * ILPCourseManager each time the dialog starts.
     */
    public static AnnotationDialog newInstance(ILPNote note) {
        AnnotationDialog dialog = new AnnotationDialog();
        Bundle args = new Bundle();
        args.putString("key", note.getKey());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.annotation_dialog, container, false);
        density = this.getResources().getDisplayMetrics().density;

        // Registers the freshly inflated layout as the parent view for the shared view helper.
        ILPBaseRegistry.instance().getViewHelper().setParentView(view);
        resourceHelper = new AndroidResourceHelper(ILPBaseRegistry.instance().getApplicationId(), this.getActivity());

        // Sets a first placement near the top of the screen. setDialogSize replaces the size,
        // position and gravity in onStart once a controller exists.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // The multiply comes before the cast, so a density of 2.75 gives 2.75 * 200 = 550 px.
        params.x = (int) (density * 200);
        params.y = (int) (density * 80);
        params.width = (int) (density * 400);
        params.height = (int) (density * 500);
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;
        // The title feature is requested here, before the view is returned and attached to the
        // dialog window.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.TOP);
        window.setAttributes(params);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. The controller is kept once created, but a new adapter is built and
        // init is called again each time.
        this.initAnnotationDialogWithNote(this.getArguments());
        // Sizing comes after init because it switches on the controller's dialog type.
        this.setDialogSize();
    }

    @Override
    public void onStop() {
        // Saves the note before disposing the controller, so edits reach persistence while the
        // controller is still usable.
        super.onStop();
        if (annotationViewController != null) {
            annotationViewController.saveNote();
            annotationViewController.dispose();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) listener.onDismiss();
        super.onDismiss(dialog);
    }

    /**
     * Picks window and web view sizes from the controller's dialog type and centers the window.
     * Any other type keeps the current width and height but still gets the centering and offset
     * reset below.
     */
    private void setDialogSize() {
        if (annotationViewController == null) return;
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        WebView webView = view.findViewById(R.id.webViewContent);
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        switch (annotationViewController.getDialogType()) {
            case ANNOTATION_DIALOG_TYPE_SELECTION:
                // Sizes are given in dp and multiplied by density. At density 2, for example, 330
                // by 140 becomes 660 by 280 px.
                params.width = (int) (330 * density);
                params.height = (int) (140 * density);
                layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
                webView.setBackgroundResource(R.drawable.browser_popup_dialog);
                // This padding is in raw pixels, not dp.
                view.setPadding(10, 10, 10, 10);
                break;
            case ANNOTATION_DIALOG_TYPE_EDITOR:
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                webView.setBackgroundResource(android.R.color.white);
                view.setPadding(0, 0, 0, 0);
                break;
            case ANNOTATION_DIALOG_TYPE_SIMPLE:
                // Caps the 500 by 500 dp default to the screen size in dp. A 1080 px wide screen
                // at density 3 is 360 dp wide, so the width becomes 360 dp, which is 1080 px.
                DisplayMetrics metrics = new DisplayMetrics();
                this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int defaultWidth = 500;
                int defaultHeight = 500;
                if (defaultWidth > metrics.widthPixels / density) {
                    defaultWidth = (int) (metrics.widthPixels / density);
                }
                if (defaultHeight > metrics.heightPixels / density) {
                    defaultHeight = (int) (metrics.heightPixels / density);
                }
                params.width = (int) (defaultWidth * density);
                params.height = (int) (defaultHeight * density);
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                webView.setBackgroundResource(R.drawable.browser_popup_dialog);
                view.setPadding(10, 10, 10, 10);
                break;
        }
        // Clears the offsets set in onCreateView, since the window is now centered.
        params.x = 0;
        params.y = 0;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;
        WebView wv = view.findViewById(R.id.webViewContent);
        wv.setLayoutParams(layoutParams);
        window.setAttributes(params);
    }

    /**
     * Builds the adapter from the inherited event broker and keeps both it and its annotation
     * wrapper in fields, which the interceptor and navigation handling use later.
     */
    protected UIWebViewAnnotation createWebViewAdapter(WebView webView) {
        webViewAdapter = new AndroidWebViewAdapter(webView, getActivity(), eventBroker);
        uiWebViewAnnotation = new UIWebViewAnnotationImpl(webViewAdapter);
        return (uiWebViewAnnotation);
    }

    /**
     * Returns without building anything when the arguments are missing, the fetch throws (the
     * error is logged), or no note matches the key.
     */
    private void initAnnotationDialogWithNote(Bundle args) {
        if (args == null) return;
        String primaryKey = args.getString("key");
        ILPNote note = null;
        try {
            note = ILPCourseManager.instance().fetchNoteWithKey(primaryKey);
        } catch (PersistenceException e) {
            logger.error("Could not fetch note with pk " + primaryKey + ", reason: " + e);
            return;
        }
        if (note == null) return;
        if (annotationViewController == null) {
            annotationViewController = ILPViewRegistry.instance().getViewControllerFactory().createAnnotationViewController(null, this, this, note);
        }
        createWebViewAdapter(this.getBrowser());
        annotationViewController.setWebView(uiWebViewAnnotation);
        annotationViewController.init();
    }

    /**
     * This delegate method and the following ones up to getBrowserId have no effect in this
     * dialog: they do nothing or return null or false.
     */
    @Override
    public Object changeBrowserType(String browserType) {
        return null;
    }

    /**
     * Lets the controller ask for a resize after its dialog type changes; it simply reruns
     * setDialogSize.
     */
    @Override
    public void changeDelegateSize() {
        this.setDialogSize();
    }

    /**
     * Posts a reloadCurrentNote event with an empty parameter map before dismissing, so listeners
     * can refresh the note. It always reports true.
     */
    @Override
    public boolean close() {
        ILPViewRegistry.instance().getViewMediator().postEvent("reloadCurrentNote", new HashMap<String, Object>());
        this.dismiss();
        return (true);
    }

    @Override
    public void disableToolbar() {
    }

    @Override
    public void enableToolbar() {
    }

    @Override
    public void displayAnnotationPopoverViewForNote(ILPNote note, boolean notEditable) {
    }

    @Override
    public boolean isSocketConnectionOpen() {
        return false;
    }

    @Override
    public void callJSFunction(String functionName, String parameter) {
    }

    @Override
    public void willStartLoadingPage() {
    }

    @Override
    public String getBrowserId() {
        return null;
    }

    @Override
    public void addLocationListener(WebView view) {
        view.setWebChromeClient(new WebChromeClient());
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return handleShouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page load, not only the first one.
                annotationViewController.finalizeAnnotationPresentation();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((AndroidViewHelper)ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler, error);
            }
        });
    }

    /**
     * Builds a new interceptor for each request on top of the shared adapter.
     */
    @Override
    protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {
        AndroidWebResourceInterceptor interceptor = new AndroidWebResourceInterceptor(webViewAdapter);
        return (interceptor.shouldInterceptRequest(url));
    }

    @Override
    protected boolean handleOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        // about: URLs return false, so the WebView loads them itself without asking the
        // controller.
        if (url != null && url.startsWith("about:")) {
            return false;
        }
        String scheme = ApplicationConfig.instance().stringForKey("ILPBase.application.url.scheme");
        // Map the app's own URL scheme onto the local server
        if (url != null && url.startsWith(scheme + "://")) {
            url = url.replace(scheme + "://", ILPBaseTypes.localhostUrlString());
        }
        NSURLRequest request = null;
        try {
            request = new NSURLRequest(url);
            handled = annotationViewController.webView_shouldStartLoadWithRequest_navigationType(uiWebViewAnnotation, request, null);
        }
        catch (MalformedURLException e) {
            logger.error("URLString was not a proper nsurl request: " + url, e);
        }
        // The controller's answer is inverted. A true from the controller lets the WebView load
        // the URL; a false, or a malformed URL that leaves handled false, makes this return true
        // and stops the load.
        return (!handled);
    }

    @Override
    public boolean pickPictureUsingCallback() {
        // Always reports true. The chosen image arrives later in onActivityResult.
        resourceHelper.presentImagePicker(this);
        return true;
    }

    @Override
    public boolean takePhotoUsingCallback() {
        resourceHelper.presentCamera(this);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled picker, deletes the note and closes
        // the dialog.
        if (resultCode != Activity.RESULT_OK) {
            annotationViewController.deleteNote();
            this.dismiss();
            return;
        }
        // On success, the file path is extracted and given to the controller. Then the dialog is
        // resized for the new content and the annotation is shown.
        String filePath = resourceHelper.getImagePathFromActivityResult(requestCode, resultCode, data);
        annotationViewController.handlePictureFilePath(filePath);
        annotationViewController.getBrowserDelegate().changeDelegateSize();
        annotationViewController.showAnnotation();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public ILPAnnotationViewController getViewController() {
        return annotationViewController;
    }
}
