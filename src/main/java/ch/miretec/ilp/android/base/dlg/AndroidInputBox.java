/*
 * Builds a one-field AlertDialog whose title and password masking come from setters that must be
 * called before the dialog is created. The OK listener only stores the typed text in input. The
 * result is delivered from onDismiss, which runs however the box closes, so cancel and back leave
 * input null.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.LocalizedString;

/**
 * Asks for one line of text (or a password). The listener hears once, when the box closes: the
 * text after OK, null after cancel or back.
 */
public class AndroidInputBox extends DialogFragment {

	public interface OnInputBoxDismissListener {
		void onInputBoxDismiss(String input);
	}

	private String titleText;
	private boolean isPassword;
	private OnInputBoxDismissListener onDismissListener;
	private String input;

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public void setIsPassword(boolean isPassword) {
		this.isPassword = isPassword;
	}

	public void setOnDismissListener(OnInputBoxDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText field = new EditText(getActivity());
		// A variation of 0 leaves plain, visible text; the password variation masks the input.
		field.setInputType(InputType.TYPE_CLASS_TEXT | (isPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		return new AlertDialog.Builder(getActivity(), R.style.Theme_Beook_Dialog_Alert)
				.setTitle(titleText)
				.setView(field)
				.setPositiveButton(LocalizedString.getInstance().lookup("label.ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The button listener runs before the dialog dismisses itself, so
						// onDismiss already sees this text.
						input = field.getText().toString();
					}
				})
				.setNegativeButton(LocalizedString.getInstance().lookup("label.cancel"), null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (onDismissListener != null) {
			// The field is cleared before the call, so the listener hears at most once even if
			// onDismiss runs again.
			OnInputBoxDismissListener listener = onDismissListener;
			onDismissListener = null;
			listener.onInputBoxDismiss(input);
		}
	}
}
