/*
 * Shows a modal loading overlay with a localized message and removes it on request. Both show and
 * hide post their work to the UI thread, so they may be called from any thread, and the dialog
 * field is only read and written there. At most one overlay is kept: show dismisses a visible
 * previous one before building the next.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;

public class OverlayLoadingDialog {
    private static ILogger logger = ILPLogManager.getLogger(OverlayLoadingDialog.class);
    private Activity activity;

    private AlertDialog dialog;

    public OverlayLoadingDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * messageTextCode is a localization key that is looked up when the overlay is built.
     */
    public void show(final String messageTextCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                View view = activity.getLayoutInflater().inflate(R.layout.loading_dialog, null);
                TextView loadingTextView = (TextView) view.findViewById(R.id.loading_text);
                loadingTextView.setText(LocalizedString.getInstance().lookup(messageTextCode));
                dialogBuilder.setView(view);
                // Not cancelable, so the overlay stays until hide is called or show replaces it.
                dialogBuilder.setCancelable(false);
                dialog = dialogBuilder.create();

                dialog.show();
            }
        });
    }

    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calling hide with no overlay showing does nothing; clearing the field lets the
                // next show start fresh.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
}
