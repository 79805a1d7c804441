/*
 * A frameless DialogFragment anchored at the top right that hosts a MarkerView, a marker list with
 * a delete-all action. Pressing delete-all asks for confirmation through the registry's view
 * helper. Only a yes answer tells the view mediator to delete all markers and dismisses the
 * dialog. close() runs an optional stored operation before dismissing.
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
import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.op.NSInvocationOperation;
import ch.miretec.ilp.co.ILPViewRegistry;

public class MarkerDialog extends DialogFragment {

    private ILogger logger = ILPLogManager.getLogger(MarkerDialog.class);
    /**
     * Optional; run by close() just before dismissing. When it is null, close only dismisses.
     */
    private NSInvocationOperation didCloseOperation;
    /**
     * Set in onCreateView from the display metrics and used to turn the fixed width from dp into
     * pixels.
     */
    private float density;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the no-frame ILPDialog style is in place before the dialog and its
        // window are created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ILPDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_container, container, false);
        Window window = getDialog().getWindow();
        density = this.getResources().getDisplayMetrics().density;
        View.OnClickListener deleteAllClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only onYes acts. No and cancel leave the dialog open with the markers untouched.
                ViewHelper.OnResultCallback resultCallback = new ViewHelper.OnResultCallback() {
                    @Override
                    public void onYes() {
                        ILPViewRegistry.instance().getViewMediator().notifyDeleteAllMarkers();
                        getDialog().dismiss();
                    }

                    @Override
                    public void onNo() {

                    }

                    @Override
                    public void onCancel() {

                    }
                };
                ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback(LocalizedString.getInstance().lookup("label.dialog.deleteAllMarkers"), resultCallback);
            }
        };
        // Content View erzeugen
        MarkerView markerView= new MarkerView(this.getActivity(), deleteAllClickListener);

        FrameLayout dialogContainer = (FrameLayout) view.findViewById(R.id.container);
        // Inserted at index 0, so the marker view sits below any other children the container
        // layout already has.
        dialogContainer.addView(markerView.getView(), 0);
        WindowManager.LayoutParams windowAttribs = window.getAttributes();
        windowAttribs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // Vertical offset from the top edge, taken from a dimension resource and used together
        // with the top-right gravity set below.
        windowAttribs.y = (int)getResources().getDimension(R.dimen.dialog_y);

        // A fraction of the screen width: 0.1 keeps 10% as horizontal margin.
        windowAttribs.horizontalMargin = 0.1f;
        // 250 dp in pixels. For example, at density 2.0 the window is 500 px wide.
        windowAttribs.width = (int)(250 * density);
        windowAttribs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Assigning flags replaces all existing window flags. FLAG_DIM_BEHIND is what
        // dimAmount needs in order to take effect.
        windowAttribs.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowAttribs.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setAttributes(windowAttribs);

        return view;
    }

    public boolean close() {
        if (didCloseOperation != null) {
            didCloseOperation.run();
        }
        dismiss();
        // Always returns true, whether or not a close operation was set.
        return true;
    }

    public NSInvocationOperation getDidCloseOperation() {
        return didCloseOperation;
    }

    public void setDidCloseOperation(NSInvocationOperation didCloseHandler) {
        this.didCloseOperation = didCloseHandler;
    }
}
