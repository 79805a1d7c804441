/*
 * Shows notes and annotations in a WebView managed by AbstractBrowserViewFragment, driven by an
 * ILPAnnotationSettingsViewController. createWebViewAdapter wraps the Android adapter in an
 * annotation-capable adapter, and getWebView casts back to that type. onCreateView builds the
 * browser, then the resource interceptor, then the controllers, and each step uses the web view of
 * the step before. Broker events and loads that reach doShouldStartLoadWithRequest are forwarded
 * to the controller. Image picking goes through resourceHelper, and the result comes back through
 * onActivityResult into the annotation view controller.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.dlg.AnnotationDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewAnnotation;
import ch.miretec.ilp.base.fo.UIWebViewAnnotationImpl;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.annotation.ILPAnnotationSettingsViewController;
import ch.miretec.ilp.vc.annotation.ILPAnnotationViewController;

public class NoteDetailViewFragment extends AbstractBrowserViewFragment implements ILPAnnotationViewController.PickPictureDelegate {

    private static ILogger logger = ILPLogManager.getLogger(NoteDetailViewFragment.class);

    //Controller
    private ILPAnnotationSettingsViewController annotationFilterViewController;
    /**
     * Created from getWebView() in onCreateView, so it exists only after the browser is built.
     */
    private AndroidWebResourceInterceptor webResourceInterceptor;

    /**
     * The annotation wrapper lets getWebView return a UIWebViewAnnotation.
     */
    @Override
    protected UIWebViewAnnotationImpl createWebViewAdapter(WebView webView, Activity activity, EventBroker broker) {
        return new UIWebViewAnnotationImpl(new AndroidWebViewAdapter(webView, activity, broker));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.e_book_detail_view_fragm, container, false);
        // The view helper gets the notice area of this layout as its parent view.
        ILPBaseRegistry.instance().getViewHelper().setParentView(view.findViewById(R.id.notice_view));
        createBrowser((WebView) view.findViewById(R.id.webViewContent));

        // Must follow createBrowser, because it wraps the web view that createBrowser set up.
        this.webResourceInterceptor = new AndroidWebResourceInterceptor(this.getWebView());

        // Controllers are created after the browser, since the factory receives getWebView().
        initControllers();
        configureForCurrentModel();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The filter is loaded only after the view hierarchy exists.
        annotationFilterViewController.loadAnnotationFilter();
    }

    @Override
    protected void configureForCurrentModel() {
    }

    @Override
    public void changeDelegateSize() {

    }

    @Override
    protected void hookToEvents() {

        // A single handler serves all three topics. Events without a topic are ignored.
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                if (event.getTopic() == null) {
                    return;
                }

                // The controller is rebound to the current web view before every event is handled.
                NoteDetailViewFragment.this.annotationFilterViewController.setWebView(NoteDetailViewFragment.this.getWebView());
                ILPTransientAggregatedNote annotaionContext = null;
                if (event.getProperty("aggregatedNote") != null) {
                    Object property = event.getProperty("aggregatedNote");
                    annotaionContext = (ILPTransientAggregatedNote) property;
                }

                if (event.getTopic().equals("annotationChosen")) {
                    // This relies on the event carrying an aggregatedNote property; the context
                    // stays null when the property is absent.
                    NoteDetailViewFragment.this.annotationFilterViewController.showNoteDetail(annotaionContext.loadNotes());
                }
                if (event.getTopic().equals("annotationShowFilter")) {
                    NoteDetailViewFragment.this.annotationFilterViewController.loadAnnotationFilter();
                }

                if ("reloadCurrentNote".equals(event.getTopic())) {
                    if(NoteDetailViewFragment.this.annotationFilterViewController != null) {
                        NoteDetailViewFragment.this.annotationFilterViewController.reloadCurrentNote();
                    }
                }
            }
        };

        // Without a broker, nothing is subscribed and the handler never runs.
        if (eventBroker != null) {
            this.eventBroker.subscribe("annotationChosen", eventHandler);
            this.eventBroker.subscribe("annotationShowFilter", eventHandler);
            this.eventBroker.subscribe("reloadCurrentNote", eventHandler);

        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
    }

    protected void initControllers() {
        super.initControllers();
        // The fragment acts as both delegate arguments, including as the picture picker used by
        // pickPictureUsingCallback and takePhotoUsingCallback.
        this.annotationFilterViewController = ILPViewRegistry.instance().getViewControllerFactory().createAnnotationSettingsViewController(this.getWebView(), this, this);
    }

    @Override
    public Object getViewController() {
        return this.annotationFilterViewController;
    }

    @Override
    protected boolean doShouldStartLoadWithRequest(NSURLRequest request) {
        String url = request.getUrl().toExternalForm();
        // about: pages such as about:blank are refused before the controller is consulted.
        if (url != null && url.startsWith("about:")) {
            return false;
        }
        return annotationFilterViewController.webView_shouldStartLoadWithRequest_navigationType(this.getWebView(),
                request, null);
    }

    @Override
    public boolean close() {
        // Reports that this fragment did not close.
        return false;
    }

    @Override
    public void displayAnnotationPopoverViewForNote(ILPNote note, boolean flag) {
        // A null note is ignored.
        if (note == null) {
            return;
        }
        // The current annotation view is disposed before the busy check, so it is gone even when
        // no dialog follows.
        this.annotationFilterViewController.getAnnotationVC().dispose();
        if (ILPAnnotationViewController.isNoteBusy(note)) {
            return;
        }

        FragmentManager fm = getActivity().getFragmentManager();
        AnnotationDialog annotationDialog = AnnotationDialog.newInstance(note);
        // When the dialog is dismissed, the annotation view is refreshed so edits made in the
        // dialog become visible.
        annotationDialog.setOnDismissListener(new AnnotationDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                annotationFilterViewController.getAnnotationVC().refreshAnnotation();
            }
        });

        annotationDialog.show(fm, "note_dialog");
    }

    /**
     * Failures are logged with the note type and issue and are not passed to the caller.
     */
    public void loadOverviewWithNoteType(ILPIssueDef issueDef, ILPNote.NoteType noteType, boolean forceReload) {
        try {
            annotationFilterViewController.loadOverviewForIssue(issueDef, noteType, forceReload);
        } catch(Exception ex) {
            logger.error("Could not load overview with noteType: " + noteType + ", for issue: " + issueDef, ex);
        }
    }

    /**
     * The cast requires the base class's web view to be a UIWebViewAnnotation; otherwise a
     * ClassCastException is thrown.
     */
    public UIWebViewAnnotation getWebView() {
        return (UIWebViewAnnotation)super.getWebView();
    }

    @Override
    public void enableToolbar() {
    }

    @Override
    public void disableToolbar() {
    }

    /**
     * Returns true right after the picker is opened. The chosen image arrives later in
     * onActivityResult.
     */
    @Override
    public boolean pickPictureUsingCallback() {
        this.resourceHelper.presentImagePicker(this);
        return true;
    }

    @Override
    public boolean takePhotoUsingCallback() {

        this.resourceHelper.presentCamera(this);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pick and capture results are ignored after the base class has seen
        // them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The resolved file path goes to the annotation view controller, which then shows the
        // annotation again.
        String imagePath = this.resourceHelper.getImagePathFromActivityResult(requestCode, resultCode, data);
        ILPAnnotationViewController anViewController = this.annotationFilterViewController.getAnnotationVC();
        anViewController.handlePictureFilePath(imagePath);
        anViewController.showAnnotation();

    }

    public void disposeDetailViewController() {
        // getViewController is null before initControllers has run, so nothing is disposed then.
        Object viewController = getViewController();
        if (viewController != null) {
            ILPAnnotationSettingsViewController controller = (ILPAnnotationSettingsViewController)viewController;
            ILPAnnotationViewController anViewVontroller = controller.getAnnotationVC();
            if (anViewVontroller != null) {
                anViewVontroller.dispose();
            }
        }
    }
}
