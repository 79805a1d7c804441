/*
 * Shows a login dialog with no title bar and localized labels. OK saves the typed username and
 * password through the base settings helper and closes the dialog; Cancel only closes it. Both
 * paths end in the overridden dismiss, which runs the caller's callback after the window is gone,
 * so the callback gets no result and must read the stored values itself.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.LocalizedString;

public class AuthDialog extends Dialog {
    /**
     * Called with no arguments after the dialog closes, whether OK or Cancel was pressed, so the
     * receiver can only tell the two apart by what the settings now hold.
     */
    public interface InternalAuthCallback {
        void authCallback();
    }

    /**
     * May be null, in which case dismissing only closes the dialog.
     */
    private InternalAuthCallback callback;

    private EditText username;
    private EditText password;
    private TextView usernameLabel;
    private TextView passwordLabel;
    private Button cancelButton;
    private Button okButton;

    public AuthDialog(Context context, InternalAuthCallback callback, String message) {
        super(context);
        this.callback = callback;
        // Window features have to be requested before any content is set, so this runs in the
        // constructor, ahead of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_dialog);
        // Replacing the default dialog background with transparency leaves only what the layout
        // itself draws visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        username = (EditText) findViewById(R.id.usernameEditText);
        password = (EditText) findViewById(R.id.passwordEditText);

        usernameLabel = (TextView) findViewById(R.id.usernameLabel);
        passwordLabel = (TextView) findViewById(R.id.passwordLabel);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        okButton = (Button) findViewById(R.id.okButton);

        // Label and button texts are looked up once, when the dialog is created, so a language
        // change shows the next time a dialog is built.
        usernameLabel.setText(LocalizedString.getInstance().lookup("label.login.username.intern"));
        passwordLabel.setText(LocalizedString.getInstance().lookup("label.login.password"));

        okButton.setText(LocalizedString.getInstance().lookup("label.ok"));
        cancelButton.setText(LocalizedString.getInstance().lookup("label.cancel"));

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String user = username.getText().toString();
                String pass = password.getText().toString();

                // Stored before the callback fires, so the callback already sees the new values.
                // OK dismisses the dialog, and the dismissal fires the callback.
                ILPBaseSettingsHelper.instance().storeInternPreferencesUsername_password_forApp(user, pass);

                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Closing first means the callback runs with this dialog already gone from the screen.
        super.dismiss();

        if (callback != null) {
            callback.authCallback();
        }
    }
}
