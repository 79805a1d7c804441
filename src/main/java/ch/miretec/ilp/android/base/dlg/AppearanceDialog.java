/*
 * Dialog fragment that shows the appearance controls for an issue's text, placed at the top right
 * of the screen over a dimmed background. The constructor builds AppearanceSettings from the
 * issue, the web view and the collapse flag. onCreateView sizes the window and places an
 * AppearanceView inside the container layout. close runs an optional operation set by the caller
 * before dismissing.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.base.helper.AppearanceSettings;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.op.NSInvocationOperation;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPIssueDef;

public class AppearanceDialog extends DialogFragment {
    private static ILogger logger = ILPLogManager.getLogger(AppearanceDialog.class);
    private AppearanceSettings appearanceSettings;
    private NSInvocationOperation didCloseOperation;
    protected EventBroker eventBroker;

    /**
     * A null issue is logged and replaced with the registry's current issue, so the settings
     * always receive whatever the registry holds.
     */
    public AppearanceDialog(ILPIssueDef issue, UIWebViewSearchWeb webView, boolean collapseStrings) {
        if (issue == null) {
            logger.warn("CurrentIssue is null, getting from registry");
            issue = ILPBookRegistry.instance().getCurrentIssue();
        }
        appearanceSettings = new AppearanceSettings(collapseStrings, issue, webView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EventBrokerInterface)
        {
            // eventBroker stays null when the activity does not implement EventBrokerInterface.
            eventBroker = ((EventBrokerInterface) activity).getEventBroker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ILPDialog);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_container, container);
        float density = this.getResources().getDisplayMetrics().density;
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // The dimension resource is already in pixels, so it is not multiplied by density like the
        // width and height.
        params.y = (int) getResources().getDimension(R.dimen.dialog_y);
        // With right gravity, this keeps the dialog a tenth of the screen width away from the
        // right edge.
        params.horizontalMargin = (float) 0.1;
        params.width = (int) (400 * density);
        params.height = (int) (150 * density);
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setAttributes(params);
        AppearanceView appearanceView = new AppearanceView(appearanceSettings, this.getActivity());
        FrameLayout dialogContainer = view.findViewById(R.id.container);
        // Index 0 places the appearance view below any children the container layout already has.
        dialogContainer.addView(appearanceView.getView(), 0);
        return view;
    }

    /**
     * Runs the caller's close operation, if one is set, before dismissing, and always reports
     * true.
     */
    public boolean close() {
        if (didCloseOperation != null) didCloseOperation.run();
        dismiss();
        return true;
    }

    public NSInvocationOperation getDidCloseOperation() {
        return (didCloseOperation);
    }

    public void setDidCloseOperation(NSInvocationOperation didCloseOperation) {
        this.didCloseOperation = didCloseOperation;
    }
}
