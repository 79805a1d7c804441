/*
 * Provides the base for frameless, dimmed popup dialogs placed at a chosen point from the top-left
 * of the screen. onCreate applies the no-frame style, and onCreateView asks the subclass for its
 * content through getInflatedView. It then sets the window's position, width, dim and keyboard
 * mode, using the optional "x" and "y" arguments. The inflated content is kept in the protected
 * view field so subclasses can reach it. addSelectionToCurrentScenario adds one object to the
 * scenario now being edited and posts a reloadElements event for the given issue.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.dlg;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDialog extends DialogFragment {
    protected View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame style has to be set here, in onCreate, because DialogFragment reads it when it
        // builds the dialog, and that happens before onCreateView.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ILPDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = getInflatedView(inflater, container);
        // Density converts dp to pixels. With density 2.0, the default x of 40dp becomes 80px and
        // the 400dp width becomes 800px.
        float scale = getResources().getDisplayMetrics().density;
        Bundle args = getArguments();
        float x = scale * 40;
        float y = getResources().getDimension(R.dimen.dialog_y);
        // Arguments replace the defaults only for the keys they contain, because getFloat falls
        // back to the value already held.
        if (args != null) {
            x = args.getFloat("x", x);
            y = args.getFloat("y", y);
        }
        Window window = getDialog().getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        params.x = (int) x;
        params.y = (int) y;
        params.width = (int) (scale * 400);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Assigning the field replaces every existing window flag, so dim-behind is the only flag
        // left set.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;
        // With TOP|LEFT gravity, params.x and params.y are offsets measured from the screen's
        // top-left corner.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setAttributes(params);
        return view;
    }

    protected abstract View getInflatedView(LayoutInflater inflater, ViewGroup container);

    /**
     * The selection is wrapped in a one-element array because the scenario manager takes an array
     * of models. The event map carries the issue under the key "issue".
     */
    protected void addSelectionToCurrentScenario(Object selection, ILPIssueDef issue) {
        Object[] models = new Object[]{selection};
        ILPScenarioManager.getInstance().addModelsArrayToScenarioDef(ILPScenarioManager.getInstance().getCurrentEditingScenarioDef(), models);
        Map<String, Object> args = new HashMap<>();
        args.put("issue", issue);
        ILPViewRegistry.instance().getViewMediator().postEvent("reloadElements", args);
    }

}
