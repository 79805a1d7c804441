/*
 * Hosts a full-screen web view in which the user edits one answer to a question, then either saves
 * it or discards it. onCreate wires the close and cancel buttons and calls loadAnswer. loadAnswer
 * resolves the question from the intent extras and gets the answer from the course store or, in
 * scenario mode, from the scenario JSON. It then builds a matching exercise strategy that renders
 * the answer into the web view. When the page finishes loading, the strategy finalizes the
 * exercise. On close, storeAnswer has the strategy copy the edited state back into the answer,
 * saves it or writes it as scenario JSON, and posts refresh events.
 */
package ch.miretec.ilp.android.config;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ch.miretec.ilp.android.base.AndroidAbstractBrowserActivity;
import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTransientAnswer;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.ionesoft.JSONObject;

public class AnswerEditorDialog extends AndroidAbstractBrowserActivity {

    private static ILogger logger = ILPLogManager.getLogger(AnswerEditorDialog.class);

    /**
     * Taken from the view mediator in onCreate; it is shared with the web view adapter and used by
     * storeAnswer to post refresh events.
     */
    protected EventBroker eventBroker;
    private AndroidWebViewAdapter webViewAdapter;
    private ILPAbstractExerciseStrategy exerciseStrategy;
    private ILPAnswer answer;
    /**
     * Read from the intent extras; it decides between the persisted course answer and the scenario
     * JSON, both when loading and when storing.
     */
    private boolean isInScenarioMode = false;

    private TextView exitBtn;
    private TextView cancelBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.answer_editor);

        // The broker must exist before the adapter is built, because the adapter receives it. The
        // cast assumes the registered mediator is an AndroidViewMediator.
        this.eventBroker = ((AndroidViewMediator)ILPViewRegistry.instance().getViewMediator()).getEventBroker();
        this.browser = findViewById(R.id.answer_web_view);
        this.webViewAdapter = new AndroidWebViewAdapter(this.browser, this, this.eventBroker);

        // The clients are installed before loadAnswer, so the request-interception and
        // page-finished callbacks are in place when the strategy starts loading.
        this.addLocationListener(this.browser);

        this.exitBtn = findViewById(R.id.exitBtn);
        this.exitBtn.setText(LocalizedString.getInstance().lookup("label.close"));
        this.exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is set before finish so the caller receives RESULT_OK. storeAnswer
                // runs before finish, while the strategy and web view still hold the edited state.
                AnswerEditorDialog.this.setResult(RESULT_OK);
                AnswerEditorDialog.this.storeAnswer();
                AnswerEditorDialog.this.finish();
            }
        });

        this.cancelBtn = findViewById(R.id.cancelBtn);
        this.cancelBtn.setText(LocalizedString.getInstance().lookup("label.cancel"));
        this.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel finishes without calling storeAnswer, so edits are dropped and no result
                // is set here.
                AnswerEditorDialog.this.finish();
            }
        });

        this.loadAnswer();
    }


    /**
     * Any failure, including a missing question or an exception from the strategy, is caught at
     * the end. It is logged and reported with the load error notice, and the dialog stays open.
     */
    private void loadAnswer() {

        Bundle extras = getIntent().getExtras();
        try {
            if (extras != null) {

                String questionId = extras.getString("questionUrl");

                try {
                    // Defaults to false when the key is absent. The inner catch keeps a failed
                    // read from aborting the load, which leaves course mode in effect.
                    this.isInScenarioMode = extras.getBoolean("isInScenarioMode", false);
                } catch (Exception e) {
                    logger.error("Could not get isInScenarioMode from extras", e);
                }

                try {
                    ILPQuestion question = (ILPQuestion) ILPPersistenceManager.instance().managedObjectFromUrlString(
                            questionId);

                    // In course mode the user-type answer for the question is fetched or created
                    // through the course manager.
                    if(!this.isInScenarioMode) {
                        this.answer = ILPCourseManager.instance().fetchOrCreateAnswerWithType_question(
                                ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
                    } else {
                        this.answer = ILPScenarioManager.getInstance().getSingleAnswerFromJSON(question);

                        // In scenario mode with no stored answer, a transient answer numbered 0
                        // and typed as a user answer is built with the question's reference, so
                        // storeAnswer has something to serialize.
                        if(this.answer == null) {
                            this.answer = new ILPTransientAnswer();
                            this.answer.setNumber(0);
                            this.answer.setQuestion(question);
                            this.answer.setType(ILPAnswer.AnswerType.ANSWER_TYPE_USER.getCode());
                            this.answer.setReference(question.getReference());
                        }
                    }
                } catch (Exception e) {
                    logger.error("Could not fetch question or answer with questionId: " + questionId);
                    // Rethrown so the outer catch shows the load error notice.
                    throw e;
                }

            }

            // When there were no extras, no answer was set, so this lookup throws into the outer
            // catch.
            ILPExercise.ExerciseType exerciseType = this.answer.getQuestion().getExercise().getExerciseType();

            // Drawing exercises are always shown in their fullscreen variant: SVG edit becomes SVG
            // edit fullscreen and sketchpad becomes sketchpad fullscreen. Other types pass through
            // unchanged.
            if(exerciseType == ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT) {
                exerciseType = ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN;
            }

            if(exerciseType == ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD) {
                exerciseType = ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN;
            }

            // No detail view controller is passed; the strategy works only through the web view
            // adapter.
            this.exerciseStrategy = ILPAbstractExerciseStrategy.createExerciseStrategy_withWebView_exerciseDetailViewController(
                    exerciseType, this.webViewAdapter, null);

            this.exerciseStrategy.loadAnswer(this.answer);

        } catch (Exception e) {
            logger.error("Could not load answer", e);
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.exercise.load.error");
        }

    }

    /**
     * Installs a default chrome client and a web view client. The client routes resource requests
     * through handleShouldInterceptRequest, finalizes the exercise when a page finishes, and hands
     * SSL errors to the shared view helper.
     */
    protected void addLocationListener(WebView browser) {

        browser.setWebChromeClient(new WebChromeClient());

        browser.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logger.debug("WebView start to load");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return AnswerEditorDialog.this.handleShouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {

                logger.debug("WebView did finish load");

                // Exceptions from finalizing are only logged as warnings, so a failed finalize
                // leaves the page shown without breaking the callback.
                try {
                    AnswerEditorDialog.this.webViewDidFinishLoad();
                } catch (Exception e) {
                    AnswerEditorDialog.logger.warn("Could not finish loading webView: " + e.toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ((AndroidViewHelper)(ILPBaseRegistry.instance().getViewHelper())).handleOnReceivedSslError(view, handler, error);
            }

        });

    }

    /**
     * A new interceptor is built for each request. A null result is logged and returned, which
     * lets the web view load the URL itself.
     */
    protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {

        WebResourceResponse response = null;

        response = new AndroidWebResourceInterceptor(this.webViewAdapter).shouldInterceptRequest(url);

        if (response == null) {
            logger.warn("No response for url: " + url);
        }

        return response;
    }

    /**
     * Relies on loadAnswer having set both the strategy and the answer. If loading failed, the
     * exception raised here is caught by the onPageFinished caller.
     */
    protected void webViewDidFinishLoad() throws SystemException {
        this.exerciseStrategy.finalizeLoadExercise(this.answer.getQuestion().getExercise());

    }

    @Override
    public void onBackPressed() {
        // With back disabled, the dialog can only be left through the close or cancel buttons.
        return; // Do nothing, we disable the back key!
    }

    /**
     * Returns early when loading never produced a strategy or an answer.
     */
    protected void storeAnswer() {

        if (this.exerciseStrategy == null || this.answer == null) {
            return;
        }

        // The strategy copies the web view state into the answer and reports whether anything
        // changed.
        boolean updateAnswer = this.exerciseStrategy.updateAnswer(this.answer);

        if (!this.isInScenarioMode) {
            // Only a changed answer is persisted. The answer's timestamp and the exercise's
            // processed flag and date are set, both objects are updated, and the issue is touched.
            // Persistence errors are logged, not rethrown.
            if (updateAnswer) {
                this.answer.setLastUpdate(new Date());
                this.answer.getQuestion().getExercise().setProcessed(true);
                this.answer.getQuestion().getExercise().setProcessedDate(DateTime.now());
                try {
                    ILPPersistenceManager.instance().getAnswerDao().update(this.answer);
                    ILPPersistenceManager.instance().getExerciseDao().update(this.answer.getQuestion().getExercise());
                    ILPCourseManager.instance().touchIssue(this.answer.getQuestion().getExercise().getIssue());
                } catch (Exception e) {
                    logger.error("Could not update answer: " + this.answer.getQuestion().getReference(), e);
                }
            }
        } else {
            // In scenario mode the answer is written to the active scenario element whatever the
            // update flag says. It is formatted as a one-element list into a single JSON object.
            JSONObject answerAsJSONObject = new JSONObject();

            try {
                ILPScenarioManager.getInstance().formatExerciseAnswersToJSON(Arrays.asList(this.answer),
                        this.answer.getQuestion(), answerAsJSONObject);

                ILPScenarioManager.getInstance().storeResultOnActiveElementResult(answerAsJSONObject.toString(), true);

            } catch (Exception e) {
                logger.error("Could not store drawinganswer as JSON for Scenario. answer: " + this.answer, e);
            }
        }

        // These events are posted in both modes, even when nothing changed or saving failed, so
        // listeners reload the exercise and its table-of-contents entry.
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("issue", this.answer.getQuestion().getExercise().getIssue());
        eventData.put("exercise", this.answer.getQuestion().getExercise());
        eventBroker.post("reloadExercise", eventData);
        eventBroker.post("refreshExerciseInTOC", eventData);
    }

    @Override
    protected void onDestroy() {
        logger.debug("Answer Editor destroyed");
        super.onDestroy();
    }

}
