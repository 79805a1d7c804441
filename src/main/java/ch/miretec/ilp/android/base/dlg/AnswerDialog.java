/*
 * Popup that steps through a list of answers in a web view, one answer at a time, chosen with a
 * seek bar. The constructor builds the popup controller from the list. onCreateView wires a web
 * view adapter into the controller and sets the seek bar range from 0 to the answer count minus
 * one. Each progress change moves the controller to that answer and refreshes the title. Any
 * navigation inside the web view is posted as a urlString event with the current answer's issue,
 * and then the dialog closes. The event broker comes from the host activity when that activity
 * implements EventBrokerInterface.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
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
import android.widget.SeekBar;
import android.widget.TextView;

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
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.vc.ILPAnswerPopupController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnswerDialog extends DialogFragment {
    private ILPAnswerPopupController answerPopupController;
    private static ILogger logger = ILPLogManager.getLogger(AnswerDialog.class);
    /**
     * Stays null when the host activity does not implement EventBrokerInterface. It is used both
     * for the adapter and for posting link events.
     */
    protected EventBroker eventBroker;
    private UIWebViewSearchWeb webViewAdapter;

    private TextView titleLabel;
    private SeekBar seekBar;
    private View view;

    /**
     * The controller is built here, so the answer list is already available when onCreateView sets
     * up the seek bar.
     */
    public AnswerDialog(List<ILPAnswer> answers) {
        super();
        answerPopupController = new ILPAnswerPopupController(answers);
        init();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EventBrokerInterface) {
            eventBroker = ((EventBrokerInterface) activity).getEventBroker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the default frame and applies the ILPDialog style; this must happen in onCreate,
        // before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ILPDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.answer_popup_dialog, container, false);
        ILPBaseRegistry.instance().getViewHelper().setParentView(view);
        float density = this.getResources().getDisplayMetrics().density;
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // Density is multiplied before the cast to int, so 1.5 gives 1.5 * 200 = 300 px.
        params.x = (int) (density * 200);
        params.y = (int) (density * 50);
        params.width = (int) (density * 500);
        params.height = (int) (density * 300);
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;
        window.setGravity(Gravity.TOP);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setAttributes(params);
        titleLabel = view.findViewById(R.id.title);
        WebView webView = view.findViewById(R.id.webViewContent);
        // The adapter receives the event broker set in onAttach, which the fragment lifecycle runs
        // before onCreateView.
        UIWebViewSearchWebImpl webViewImpl = new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(webView, this.getActivity(), eventBroker));
        webViewAdapter = webViewImpl;
        answerPopupController.setWebView(webViewImpl);
        seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setKeyProgressIncrement(1);
        // With three answers the bar runs from 0 to 2, so each step is one answer index.
        seekBar.setMax(answerPopupController.getAnswers().size() -1);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        // Fires for drags and for programmatic progress changes alike. Each call
                        // repositions the controller and refreshes the title.
                        positionAtAnswerIndex(progressValue);
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        this.addLocationListener(webView);
        configureView();
        // Shows the first answer; positionAtAnswerIndex also calls configureView again.
        positionAtAnswerIndex(0);
        return view;
    }

    public void positionAtAnswer(ILPAnswer answer) {
        answerPopupController.positionAtAnswer(answer);
    }

    public void positionAtAnswerIndex(int index) {
        // Ignores the call when there is no list or the index is past its end.
        if (answerPopupController.getAnswers() == null || index >= answerPopupController.getAnswers().size()) return;
        this.positionAtAnswer(answerPopupController.getAnswers().get(index));
        configureView();
    }

    /**
     * For more than one answer, shows the seek bar and fills the localized title with the 1-based
     * position and the total. Progress 1 of 3 answers gives the arguments 2 and 3. A single answer
     * hides the bar and clears the title; an empty or missing list changes nothing.
     */
    public void configureView() {
        if (answerPopupController.getAnswers() == null || answerPopupController.getAnswers().size() == 0) return;
        if (answerPopupController.getAnswers().size() > 1) {
            seekBar.setVisibility(View.VISIBLE);
            String title = String.format(LocalizedString.getInstance().lookup("label.question.part"), seekBar.getProgress() + 1, answerPopupController.getAnswers().size());
            titleLabel.setText(title);
        } else
        {
            seekBar.setVisibility(View.GONE);
            titleLabel.setText("");
        }
    }

    private WebView getBrowser() {
        return (WebView) webViewAdapter.getNativeBrowser();
    }

    protected void addLocationListener(WebView view) {
        view.setWebViewClient(new WebViewClient() {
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
                ((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler, error);
            }
        });
    }

    /**
     * Creates a new interceptor for each request on top of the search web view adapter.
     */
    protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {
        AndroidWebResourceInterceptor interceptor = new AndroidWebResourceInterceptor(webViewAdapter);
        return (interceptor.shouldInterceptRequest(url));
    }

    /**
     * Every link is handed off instead of loaded. The URL and the current answer's issue are
     * posted as a urlString event, the dialog closes, and returning true keeps the WebView from
     * navigating.
     */
    protected boolean handleOverrideUrlLoading(WebView view, String url)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", answerPopupController.getCurrentAnswer().getQuestion().getExercise().getIssue());
        params.put("urlString", url);
        eventBroker.post("urlString", params);
        super.dismiss();
        return (true);
    }

    private void init() {
    }
}
