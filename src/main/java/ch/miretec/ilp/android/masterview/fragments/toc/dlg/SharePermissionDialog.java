/*
 * Shows a themed alert dialog with four localized actions that grant or revoke correction or
 * solution permissions on one exercise, and hands the chosen action to the sharing manager.
 * showDialog builds the labels into the actionItems field. The click listener later reads that
 * field through handleSharePermission, which turns the tapped index back into an action. It does
 * this by comparing the label text with fresh lookups of the same localization keys. Errors thrown
 * by the action are logged, not shown to the user.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharePermissionDialog {
	private static ILogger logger = ILPLogManager.getLogger(SharePermissionDialog.class);

	private Activity activity;
	private ILPExercise currentExercise;
	/**
	 * Filled by showDialog and read by handleSharePermission, so it is only valid once showDialog
	 * has run.
	 */
	List<String> actionItems;

	public SharePermissionDialog(Activity pActivity, ILPExercise currentExercise) {
		super();
		this.activity = pActivity;
		this.currentExercise = currentExercise;
	}

	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Beook_Dialog_Alert);
		builder.setTitle(LocalizedString.getInstance().lookup("label.exercises.share.permission"));

		// A new list on each call, so showing the dialog again does not add the labels a second
		// time.
		actionItems = new ArrayList<String>();

		actionItems.add(LocalizedString.getInstance().lookup("label.exercises.share.permission.exercise.correction.add"));
		actionItems.add(LocalizedString.getInstance().lookup("label.exercises.share.permission.exercise.correction.remove"));
		actionItems.add(LocalizedString.getInstance().lookup("label.exercises.share.permission.exercise.solution.add"));
		actionItems.add(LocalizedString.getInstance().lookup("label.exercises.share.permission.exercise.solution.remove"));

		// The rows follow the list order, so the item index passed to onClick indexes actionItems
		// directly.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				ch.miretec.ilp.android.masterview.R.layout.dialog_custom_row, actionItems);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				try {
					// Any exception from the sharing call is caught here, so a failed permission
					// change is only logged and the tap does not fail.
					handleSharePermission(item);

				} catch (Exception e) {
					logger.error("Could not share Permission", e);
				}
			}
		});

		// The listener is empty because the dialog closes itself when this button is pressed.
		builder.setNegativeButton(LocalizedString.getInstance().lookup("label.cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// DoNothing
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

		// This runs after show() because the dialog's views are only available then. If the
		// platform has no "titleDivider" id, the lookup finds no view and the color is left
		// unchanged. A failure here is logged and the dialog stays open.
		try {
			// Change divider color for TitleBar
			View titleDividerId = alert.findViewById(activity.getResources().getIdentifier("titleDivider", "id", "android"));
			if (titleDividerId != null) {
				titleDividerId.setBackgroundColor(activity.getResources().getColor(R.color.generic_bg));
			}
		} catch (Exception e) {
			logger.error("Could not change title divider color for alertDialog", e);
		}
	}

	/**
	 * Does nothing beyond a warning when no exercise is set. Otherwise the tapped label selects
	 * the correction or solution toggle, with "true" to add and "false" to remove, on a
	 * one-element list holding the exercise. For example, index 2 is the solution-add label, so
	 * the solution toggle is called with "true".
	 */
	private void handleSharePermission(int item) {
		if (currentExercise == null) {
			logger.warn("Could not share permission, no exercise selected.");
			return;
		}

		String method = actionItems.get(item);
		if (method.equals(LocalizedString.getInstance().lookup("label.exercises.share.permission.exercise.correction.add"))) {
			ILPSharingManagerV2.instance().createSharingsPermissionDefinitionsToToggleExerciseCorrection(
					Arrays.asList(new ILPExercise[] { currentExercise }), "true");

		} else if (method.equals(LocalizedString.getInstance().lookup("label.exercises.share.permission.exercise.correction.remove"))) {
			ILPSharingManagerV2.instance().createSharingsPermissionDefinitionsToToggleExerciseCorrection(
					Arrays.asList(new ILPExercise[] { currentExercise }), "false");

		} else if (method.equals(LocalizedString.getInstance().lookup("label.exercises.share.permission.exercise.solution.add"))) {
			ILPSharingManagerV2.instance().createSharingsPermissionDefinitionsToToggleExerciseSolution(
					Arrays.asList(new ILPExercise[] { currentExercise }), "true");

		} else if (method.equals(LocalizedString.getInstance().lookup("label.exercises.share.permission.exercise.solution.remove"))) {
			ILPSharingManagerV2.instance().createSharingsPermissionDefinitionsToToggleExerciseSolution(
					Arrays.asList(new ILPExercise[] { currentExercise }), "false");
	
		} else {
			logger.warn("Could not share permission. Unknown selection from actionDialog");
		}
	}
}
