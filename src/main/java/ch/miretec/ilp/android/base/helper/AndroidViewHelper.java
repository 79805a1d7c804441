/*
 * Adapts the shared view-helper contract to Android. Notices become colored Snackbars handed to
 * SnackbarQueue, and questions become custom or AlertDialog dialogs whose texts are looked up in
 * LocalizedString. Blocking questions post their dialog to the UI thread through the held Activity
 * and then wait. They either poll the volatile numberResult or run a nested Looper.loop() that
 * ends when exitLoop sends a message whose handler throws. Async variants report the pressed
 * button index through a callback instead. initializeHelper must run before any dialog so that
 * myHandler exists, and releaseHelper drops the Activity and Context.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.dlg.AndroidInputBox;
import ch.miretec.ilp.android.base.dlg.OverlayLoadingDialog;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ViewHelper;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

public class AndroidViewHelper extends ViewHelper {
	/**
	 * Used for runOnUiThread, content-root lookup, themed dialogs and resources; set by
	 * initializeHelper and cleared by releaseHelper.
	 */
	private Activity activity;
	/**
	 * Application context taken from the activity; createButtonView builds its buttons and reads
	 * their drawables and colors from it.
	 */
	private Context context;
	private QuickAction notice;
	/**
	 * Index of the pressed button, shared by every dialog path. displayDialog sets it to -1 to
	 * mean no answer yet and polls until a click writes 0 or more. It is volatile so the polling
	 * thread sees the write made on the UI thread.
	 */
	private volatile int numberResult;
	/**
	 * Answer handed from the input box dismiss listener to the askText call that is waiting on the
	 * nested loop.
	 */
	private String textResult;
	/**
	 * Optional override for parentView(); when null, the activity's content root is returned
	 * instead.
	 */
	private View parentView;
	/**
	 * Handler whose message ends a nested Looper.loop(); exitLoop relies on it being set.
	 */
	private MyHandler myHandler;

	/**
	 * Created on the first showNativeLoadingOverlay call and reused afterwards.
	 */
	private OverlayLoadingDialog loadingDialog = null;

	public AndroidViewHelper(Activity activity) {
		super();
		initializeHelper(activity);
	}

	/**
	 * Stores both the Activity and its application context. The handler is created through
	 * runOnUiThread so it binds to the main looper. When called off the UI thread that creation is
	 * only posted, so myHandler may still be null right after this returns.
	 */
	public void initializeHelper(final Activity activity) {
		this.context = activity.getApplicationContext();
		this.activity = activity;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Has to run on UI thread
				myHandler = new MyHandler(AndroidViewHelper.this);
			}
		});

	}

	/**
	 * Only the Activity and Context are cleared; myHandler and loadingDialog stay, so
	 * initializeHelper must run again before the helper is reused.
	 */
	public void releaseHelper() {
		activity = null;
		context = null;
	}

	@Override
	public Object parentView() {
		// The content root is looked up again on every call rather than cached.
		if (parentView == null) {
			return activity.findViewById(android.R.id.content);
		}
		return parentView;
	}

	@Override
	public void setParentView(Object view) {
		this.parentView = (View) view;
	}

	/**
	 * The warning flag is ignored. The alert is the non-blocking AlertDialog variant with a single
	 * localized OK button whose result is discarded.
	 */
	@Override
	public void showAlertView_titleCode(String messageCode, String titleCode, boolean warning) {
		askOptionCodeDialogAsync(new AsyncViewCallback() {
			@Override
			public void handleResult(int result) {
				// nothing to do here
			}
		}, messageCode, titleCode, "label.ok");
	}

	/**
	 * The view and delaySecs are not used; the notice is shown on the activity content root with
	 * the Snackbar's long duration.
	 */
	@Override
	public void displayNotice_onView_delaySecs(String message, Object view, double delaySecs) {
		if (!shouldShowMessagePossiblyAgain(message)) {
			return;
		}
		this.displayNotice(message, SnackbarQueue.DisplayType.DISPLAY_NOTICE);
	}

	@Override
	public void displayNotice(String message) {
		this.displayNotice(message, SnackbarQueue.DisplayType.DISPLAY_NOTICE);
	}

	@Override
	public boolean askTitleCode(String titleCode, String messageCode, Object... args) {
		// Blocks until a button is pressed. The first button ("label.yes") yields index 0, which
		// gives true.
		return displayDialog(formatMessage(messageCode, args), titleCode, false, "label.yes", "label.no") == 0;
	}

	@Override
	public int askOptionCode(String optionCode, String nameCode, String... labelCodes) {
		// The arguments swap roles here: nameCode becomes the dialog message and optionCode the
		// title.
		return displayDialog(nameCode, optionCode, false, labelCodes);
	}

	@Override
	public int askOption(String titleKey, String optionKey, String... buttonArgs) {
		return displayDialog(optionKey, titleKey, false, buttonArgs);
	}

	@Override
	public boolean confirmCode(String messageCode, Object... args) {
		// The empty title makes createDialog hide the title view, so only the formatted message
		// and the two buttons show.
		return displayDialog(formatMessage(messageCode, args), "", false, "label.yes", "label.cancel") == 0;
	}

	/**
	 * Non-blocking counterpart of confirmCode. The button listeners dismiss the dialog first and
	 * then call onYes or onNo on the UI thread.
	 */
	@Override
	public void askCodeWithResultCallback(final String message, final OnResultCallback callback) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passing exactly two labels makes createDialog use dialog_simple, which is what
				// guarantees btn0 and btn1 exist below.
				final Dialog dialog = createDialog(message, "", false, "label.yes", "label.cancel");
				final Button btn0 = (Button) dialog.findViewById(R.id.btn0);
				final Button btn1 = (Button) dialog.findViewById(R.id.btn1);
				btn0.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						logger.info("Asking for: " + message + ", response: " + btn0.getText().toString());
						dialog.dismiss();
						callback.onYes();
					}
				});
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						logger.info("Asking for: " + message + ", response: " + btn1.getText().toString());
						dialog.dismiss();
						callback.onNo();
					}
				});
				dialog.show();
				// The size is set after show() because the dialog window only takes wrap-content
				// sizing once it has been created.
				dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		});
	}

	@Override
	public void displayNoticeCode(String messageCode, Object... args) {
		// The duplicate check below runs on the formatted text, so the same code with different
		// arguments counts as a different message.
		String message = formatMessage(messageCode, args);
		if (shouldShowMessagePossiblyAgain(message)) {
			displayOnUIThread(message, SnackbarQueue.DisplayType.DISPLAY_NOTICE, null);
		}
	}

	/**
	 * Shared by the notice overloads. The message is dropped when shouldShowMessagePossiblyAgain
	 * rejects it.
	 */
	private void displayNotice(String message, SnackbarQueue.DisplayType displayType) {
		if (shouldShowMessagePossiblyAgain(message)) {
			displayOnUIThread(message, displayType, null);
		}
	}

	@Override
	public void displayWarningCode(String messageCode, Object... args) {
		String message = formatMessage(messageCode, args);
		if (shouldShowMessagePossiblyAgain(message)) {
			displayOnUIThread(message, SnackbarQueue.DisplayType.DISPLAY_WARNING, null);
		}
	}

	@Override
	public void displayWarning(String message) {
		if (shouldShowMessagePossiblyAgain(message)) {
			displayOnUIThread(message, SnackbarQueue.DisplayType.DISPLAY_WARNING, null);
		}
	}

	/**
	 * Like displayWarning(String), but anchors the Snackbar to the given view instead of the
	 * content root.
	 */
	public void displayWarning(String message, View view) {
		if (shouldShowMessagePossiblyAgain(message)) {
			displayOnUIThread(message, SnackbarQueue.DisplayType.DISPLAY_WARNING, view);
		}
	}

	@Override
	public void undisplayNotice(Object notice) {
		// nothing to do here
	}

	/**
	 * The Snackbar is built on the calling thread, and SnackbarQueue is left to show it on the UI
	 * thread. Any exception is logged and swallowed, for example when the activity window is no
	 * longer valid, so callers never see a failure.
	 */
	private void displayOnUIThread(final String message, final SnackbarQueue.DisplayType displayType, final View view) {
		try {
			logger.info("Displaying notice: " + message);
			SnackbarQueue.getInstance().showMessageOnUIThread(createSnackbar(message, displayType, view));
		} catch (Exception badTokenException) {//bad token exception
			logger.warn("Could not display notice, reason: Bad Token Exception", badTokenException);
		}
	}

	/**
	 * A null view falls back to the content root. Notice and warning types get their own
	 * background color, and any other type keeps the Snackbar default. The text is allowed to wrap
	 * to four lines.
	 */
	private Snackbar createSnackbar(final String message, SnackbarQueue.DisplayType displayType, View view) {
		Snackbar snackbar = Snackbar.make(view != null ? view : activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
		View snackbarView = snackbar.getView();
		if (displayType == SnackbarQueue.DisplayType.DISPLAY_NOTICE) {
			snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.snackbar_notice));
		} else if (displayType == SnackbarQueue.DisplayType.DISPLAY_WARNING) {
			snackbarView.setBackgroundColor(ContextCompat.getColor(activity, R.color.snackbar_warning));
		}
		TextView textView = snackbarView.findViewById(R.id.snackbar_text);
		textView.setMaxLines(4);
		return snackbar;
	}

	/**
	 * Blocking question that returns the pressed button's index. numberResult is reset to -1
	 * before posting so an earlier answer cannot end the wait at once. The caller then sleeps in
	 * 100 ms steps until a click stores 0 or more. On the UI thread, runOnUiThread runs the dialog
	 * inline, so the nested loop has produced the answer before polling starts. An interrupt is
	 * only logged and the wait continues.
	 */
	@Deprecated
	private int displayDialog(final String messageCode, final String titleCode, final boolean warning, final String... buttonArgs) {
		numberResult = -1;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				numberResult = displayDialogOnUIThread(messageCode, titleCode, warning, buttonArgs);
			}
		});

		while (numberResult < 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				logger.error("Could not sleep thread");
			}
		}

		return numberResult;
	}

	private int displayDialogOnUIThread(String messageCode, String titleCode, boolean warning, String... buttonArgs) {

		final Dialog alertView = createDialog(messageCode, titleCode, warning, buttonArgs);

		// Only the two-button layout is wired here; for other counts createButtonView has already
		// attached listeners that set numberResult and call exitLoop.
		if (buttonArgs.length == 2) {

			Button button1 = (Button) alertView.findViewById(R.id.btn0);
			Button button2 = (Button) alertView.findViewById(R.id.btn1);

			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// exitLoop only queues a message, which is handled after this click returns,
					// so dismiss() below still runs. Example: pressing the second button stores 1,
					// the queued message throws inside Looper.loop(), the catch below ends the
					// loop, and 1 is returned.
					numberResult = 0;
					exitLoop();
					alertView.dismiss();
				}
			});

			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					numberResult = 1;
					exitLoop();
					alertView.dismiss();
				}
			});
		}

		alertView.show();
		alertView.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		try {
			// Runs the looper again inside this call, so the UI keeps handling input while the
			// method waits. It returns only through the RuntimeException thrown by MyHandler.
			Looper.loop();
		} catch (final RuntimeException ex) {
			logger.debug("End dialog show");
		}
		return numberResult;
	}

	/**
	 * Title and message codes are replaced by their localized text when a lookup finds one, and
	 * are otherwise shown as given. Button labels are overwritten in the caller's array with the
	 * raw lookup result. That result has no fallback to the code.
	 */
	private Dialog createDialog(String messageCode, String titleCode, boolean warning, String... buttonArgs) {

		String title = LocalizedString.getInstance().lookup(titleCode);
		if (title != null) titleCode = title;

		String message = LocalizedString.getInstance().lookup(messageCode);
		if (message != null) messageCode = message;

		if (warning) {
			logger.warn(messageCode);
		} else {
			logger.info(messageCode);
		}

		for (int i = 0; i < buttonArgs.length; i++) {
			buttonArgs[i] = LocalizedString.getInstance().lookup(buttonArgs[i]);
		}

		// The window title is turned off because the layouts supply their own dialog_title view.
		final Dialog alertView = new Dialog(activity, R.style.ILPDialogForce);
		alertView.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Exactly two labels use the fixed two-button layout, and any other count gets one
		// generated button per label in btnContainer.
		if (buttonArgs.length == 2) {

			alertView.setContentView(R.layout.dialog_simple);

			Button button1 = (Button) alertView.findViewById(R.id.btn0);
			Button button2 = (Button) alertView.findViewById(R.id.btn1);
			button1.setText(buttonArgs[0]);
			button2.setText(buttonArgs[1]);
		} else {
			alertView.setContentView(R.layout.dialog_multiple);
			LinearLayout btnContainer = (LinearLayout) alertView.findViewById(R.id.btnContainer);
			createButtonView(alertView, btnContainer, buttonArgs);
		}

		TextView viewContent = (TextView) alertView.findViewById(R.id.dialog_content);
		TextView viewTitle = (TextView) alertView.findViewById(R.id.dialog_title);
		// An empty title hides the title view entirely instead of leaving a blank line.
		if (titleCode.isEmpty()) {
			viewTitle.setVisibility(TextView.GONE);
		} else {
			viewTitle.setVisibility(TextView.VISIBLE);
			viewTitle.setText(titleCode);
		}
		viewContent.setText(messageCode);

		// A transparent window background lets the layout's own background define the dialog's
		// shape.
		alertView.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Back presses and outside taps cannot close it, so the dialog ends only through a button.
		// That is the only way the blocking callers receive an answer.
		alertView.setCancelable(false);
		alertView.setCanceledOnTouchOutside(false);
		return alertView;
	}

	/**
	 * Sends an empty message to myHandler. Its handleMessage throws on the main looper, which
	 * unwinds the innermost Looper.loop() started by displayDialogOnUIThread or askText.
	 */
	private void exitLoop() {
		Message m = myHandler.obtainMessage();
		myHandler.sendMessage(m);
	}

	@Override
	public String askText(String question, String defaultValue) {

		return askText(question, defaultValue, false);
	}

	@Override
	public String askPassword(String question, String defaultValue) {

		return askText(question, defaultValue, true);
	}

	/**
	 * Blocking text prompt; defaultValue is not passed to the input box. The input box's dismiss
	 * listener is handled on the main looper. Because of that, the nested loop here is ended only
	 * when this method runs on the UI thread.
	 */
	public String askText(final String question, final String defaultValue, final boolean password) {

		activity.runOnUiThread(new Runnable() {
			public void run() {

				AndroidInputBox inputBox = new AndroidInputBox();
				inputBox.setTitleText(question);
				inputBox.setIsPassword(password);
				inputBox.setOnDismissListener(new AndroidInputBox.OnInputBoxDismissListener() {
					@Override
					public void onInputBoxDismiss(String input) {
						textResult = input;
						exitLoop();
					}
				});
				inputBox.show(activity.getFragmentManager(), "inputBox");
			}
		});

		try {
			Looper.loop();
		} catch (final RuntimeException ex) {
			logger.debug("End dialog show");
		}
		// The field is cleared after reading so a later prompt cannot return this answer.
		String result = textResult;
		textResult = null;
		return result;
	}

	@Override
	public void askTextAsync(final String question, final String defaultValue, final String hint, final InputResultCallback callback) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Beook_Dialog_Alert);
				builder.setTitle(question);

				final EditText input = new EditText(activity);
				input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				if (hint != null && !hint.isEmpty()) {
					input.setHint(hint + "...");
				}
				builder.setView(input);

				builder.setPositiveButton(LocalizedString.getInstance().lookup("label.ok"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.handleResult(input.getText().toString());
					}
				});
				builder.setNegativeButton(LocalizedString.getInstance().lookup("label.cancel"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
				// The divider is recolored after show() because the dialog's views only exist once
				// it has been shown.
				changeColorOfTitleDivider(dialog);
				input.requestFocus();
			}
		});
	}

	@Override
	public void closeAllExternalShells() {
		// nothing to do
	}

	@Override
	@Deprecated
	public void askOptionCodeAsync(final AsyncViewCallback asyncCallback, final String messageCode, final String titleCode, final String... buttonArgs) {
		activity.runOnUiThread(new Runnable() {
			public void run() {

				String title = LocalizedString.getInstance().lookup(titleCode, new Object[] { titleCode });
				final String message = LocalizedString.getInstance().lookup(messageCode);

				for (int i = 0; i < buttonArgs.length; i++) {
					buttonArgs[i] = LocalizedString.getInstance().lookup(buttonArgs[i]);
				}

				final Dialog alertView = new Dialog(activity, R.style.ILPDialogForce);
				alertView.requestWindowFeature(Window.FEATURE_NO_TITLE);

				alertView.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

				// Two labels use dialog_simple with indices 0 and 1. Any other count builds one
				// borderless button per label through createButtonViewForAsync.
				if (buttonArgs.length == 2) {

					alertView.setContentView(R.layout.dialog_simple);

					final Button button1 = (Button) alertView.findViewById(R.id.btn0);
					final Button button2 = (Button) alertView.findViewById(R.id.btn1);

					button1.setText(buttonArgs[0]);
					button2.setText(buttonArgs[1]);

					button1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							numberResult = 0;

							logger.info("Asking for " + message + " response: " + numberResult);
							asyncCallback.handleResult(numberResult);
							alertView.dismiss();
						}
					});

					button2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							numberResult = 1;

							logger.info("Asking for " + message + " response: " + numberResult);
							asyncCallback.handleResult(numberResult);
							alertView.dismiss();
						}
					});
				} else {
					alertView.setContentView(R.layout.dialog_multiple);
					LinearLayout btnContainer = (LinearLayout) alertView.findViewById(R.id.btnContainer);
					createButtonViewForAsync(alertView, asyncCallback, btnContainer, buttonArgs);
				}

				TextView viewContent = (TextView) alertView.findViewById(R.id.dialog_content);
				TextView viewTitle = (TextView) alertView.findViewById(R.id.dialog_title);
				// The title view is only made visible when the title is non-empty; otherwise it
				// keeps its visibility from the layout.
				if (!title.isEmpty()) {
					viewTitle.setVisibility(TextView.VISIBLE);
					viewTitle.setText(title);
				}
				viewContent.setText(message);

				// A color of 0 is fully transparent, so only the layout's own background is
				// visible.
				alertView.getWindow().setBackgroundDrawable(new ColorDrawable(0));

				alertView.setCancelable(false);
				alertView.setCanceledOnTouchOutside(false);

				alertView.show();
				alertView.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				// The values -2 equal WRAP_CONTENT, so the window is set to wrap its content once
				// more through its attributes after show().
				WindowManager.LayoutParams params = alertView.getWindow().getAttributes();
				params.height = -2;
				params.width = -2;
				alertView.getWindow().setAttributes(params);
			}
		});
	}

	@Override
	public void askOptionCodeDialogAsync(final AsyncViewCallback asyncCallback, final String messageCode, final String titleCode, final String... buttonArgs) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Beook_Dialog_Alert);

				final String title = LocalizedString.getInstance().lookup(titleCode, new Object[] { titleCode });
				final String message = LocalizedString.getInstance().lookup(messageCode);
				builder.setTitle(title);
				builder.setMessage(message);

				for (int i = 0; i < buttonArgs.length; i++) {
					buttonArgs[i] = LocalizedString.getInstance().lookup(buttonArgs[i]);
				}

				if (buttonArgs.length >= 1) {
					builder.setPositiveButton(buttonArgs[0], new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							numberResult = 0;

							logger.info("Asking for " + message + " response: " + numberResult);
							asyncCallback.handleResult(numberResult);
						}
					});
				}

				if (buttonArgs.length >= 2) {
					builder.setNegativeButton(buttonArgs[1], new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							numberResult = 1;

							logger.info("Asking for " + message + " response: " + numberResult);
							asyncCallback.handleResult(numberResult);
						}
					});
				}

				if (buttonArgs.length == 3) {
					builder.setNeutralButton(buttonArgs[2], new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							numberResult = 2;

							logger.info("Asking for " + message + " response: " + numberResult);
							asyncCallback.handleResult(numberResult);
						}
					});
				}

				final AlertDialog dialog = builder.create();

				// The no-title feature is requested before show() because window features can only
				// be requested before the dialog's content is created.
				if ((title == null) || title.isEmpty()) {
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				}
				dialog.show();
				changeColorOfTitleDivider(dialog);
			}
		});
	}

	/**
	 * Looks up the framework's "titleDivider" view by name. A missing id or view leaves the dialog
	 * unchanged, and any exception is logged instead of propagated.
	 */
	private void changeColorOfTitleDivider(Dialog alertDialog) {
		try {
			int titleDividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
			View titleDivider = alertDialog.findViewById(titleDividerId);
			if (titleDivider != null) {
				titleDivider.setBackgroundColor(
						activity.getResources().getColor(R.color.generic_bg));
			}
		} catch (Exception ex) {
			logger.error("Could not change title divider color for alertDialog", ex);
		}
	}

	@Override
	public void alertNoticeAsync(String alertNoticeCode, String titleCode) {
		// Fire-and-forget alert: one OK button, with the result ignored.
		askOptionCodeDialogAsync(new AsyncViewCallback() {
			@Override
			public void handleResult(int result) {
				// nothing to do here
			}
		}, alertNoticeCode, titleCode, "label.ok");
	}

	/**
	 * lHeight and lWidth are passed unchanged as the params' height and width. The params are
	 * mutated and then set again so that the view requests a new layout. Parents whose params type
	 * is none of those checked get an error log and keep their size.
	 */
	public void setWebViewSize(WebView webView, int lHeight, int lWidth) {
		ViewGroup.LayoutParams lParams = webView.getLayoutParams();
		if (lParams instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) lParams;
			relParams.height = lHeight;
			relParams.width = lWidth;
			webView.setLayoutParams(relParams);
			return;
		} else if (lParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams linParams = (LinearLayout.LayoutParams) lParams;
			linParams.height = lHeight;
			linParams.width = lWidth;
			webView.setLayoutParams(linParams);
			return;
		} else if (lParams instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) lParams;
			frameParams.height = lHeight;
			frameParams.width = lWidth;
			webView.setLayoutParams(frameParams);
			return;
		} else if (lParams instanceof TableLayout.LayoutParams) {
			TableLayout.LayoutParams tableParams = (TableLayout.LayoutParams) lParams;
			tableParams.height = lHeight;
			tableParams.width = lWidth;
			webView.setLayoutParams(tableParams);
			return;
		} else if (lParams instanceof GridLayout.LayoutParams) {
			GridLayout.LayoutParams gridParams = (GridLayout.LayoutParams) lParams;
			gridParams.height = lHeight;
			gridParams.width = lWidth;
			webView.setLayoutParams(gridParams);
			return;
		}
		logger.error("Could not set size of webview, reason: unsupported web view layout: " + lParams.getClass().getName());
	}

	/**
	 * Builds one full-width button per label for the blocking dialog. Each click stores that
	 * button's index in numberResult, calls exitLoop and dismisses. With three labels, indices 0
	 * to 2 are used and only button 2 gets the bottom selector drawable.
	 */
	private void createButtonView(final Dialog alertView, LinearLayout parent, String... buttonArgs) {

		for (int i = 0; i < buttonArgs.length; i++) {

			Button button = new Button(context);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			// The loop counter is copied into a final local so each listener keeps its own index.
			final int index = i;
			button.setText(buttonArgs[index]);

			if (i == buttonArgs.length - 1) {
				button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_option_selector_bottom));
			} else {
				button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_item_selector));
			}

			button.setTextColor(context.getResources().getColor(R.color.dialog_font_options));
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					numberResult = index;
					exitLoop();
					alertView.dismiss();
				}
			});
			parent.addView(button);
		}
	}

	/**
	 * Builds one wrap-content, borderless button per label for the async dialog; each click passes
	 * its index to asyncCallback and dismisses. Sizes are converted from dp with the display
	 * metrics. At a density of 2.0 the 64 dp minimum width becomes 128 px and the 16 dp left
	 * padding 32 px.
	 */
	private void createButtonViewForAsync(final Dialog alertView, final AsyncViewCallback asyncCallback, LinearLayout parent, String... buttonArgs) {

		for (int i = 0; i < buttonArgs.length; i++) {

			Button button = new Button(context, null, 0, R.style.Base_Widget_AppCompat_Button_Borderless_Colored);
			final int index = i;
			button.setText(buttonArgs[index]);
			button.setTextColor(activity.getResources().getColor(R.color.generic_bg));
			button.setMinWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, activity.getResources().getDisplayMetrics()));
			button.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics()), 0, 0, 0);
			button.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			button.setAllCaps(true);

			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					numberResult = index;
					asyncCallback.handleResult(numberResult);
					alertView.dismiss();
				}
			});
			parent.addView(button);
		}
	}

	/**
	 * Asks whether to continue past a WebView certificate error and calls proceed() only when the
	 * first button ("label.continue") is chosen. Pressing the second button calls cancel(). The
	 * question goes through the registry's view helper with its blocking askOption, so the WebView
	 * stays waiting until the user answers.
	 */
	public void handleOnReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		final String TITLE = LocalizedString.getInstance().lookup("label.ssl.error.title");
		String errorMessage;
		switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID:
				errorMessage = LocalizedString.getInstance().lookup("message.ssl.error.certificateNotYetValid");
				break;
			case SslError.SSL_EXPIRED:
				errorMessage = LocalizedString.getInstance().lookup("message.ssl.error.certificateExpired");
				break;
			// Means the hostname of the certificate doesn't match the host.
			case SslError.SSL_IDMISMATCH:
				errorMessage = LocalizedString.getInstance().lookup("message.ssl.error.certificateHostnameMismatch");
				break;
			case SslError.SSL_UNTRUSTED:
				errorMessage = LocalizedString.getInstance().lookup("message.ssl.error.certificateAuthorityNotTrusted");
				break;
			// An unrecognized error kind leaves the specific text empty, so only the continue
			// question follows the leading space.
			default:
				errorMessage = "";
				break;
		}
		errorMessage += " " + LocalizedString.getInstance().lookup("message.ssl.error.continue");
		logger.warn("Got an ssl error. Presenting: " + errorMessage + ". " + error);
		int result = ILPBaseRegistry.instance().getViewHelper().askOption(TITLE, errorMessage, LocalizedString.getInstance().lookup("label.continue"), LocalizedString.getInstance().lookup("label.cancel"));
		if (result == 0) {
			logger.info("User decided to proceed");
			handler.proceed();
		} else {
			logger.info("User decided to cancel");
			handler.cancel();
		}
	}

	@Override
	public void showNotificationBadge(final int count) {
		// nothing for now
	}

	/**
	 * Handler used only to break out of nested Looper.loop() calls. It holds the helper weakly so
	 * queued messages do not keep the helper alive.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<AndroidViewHelper> mActivity;

		public MyHandler(AndroidViewHelper android) {
			mActivity = new WeakReference<>(android);
		}

		@Override
		public void handleMessage(Message msg) {
			// The throw happens only while the helper still exists. Once the helper has been
			// collected, the message is dropped and no loop is ended.
			AndroidViewHelper activity = mActivity.get();
			if (activity != null) {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * The overlay is created once with the activity held at that time and reused for later calls,
	 * each of which shows the new message.
	 */
	@Override
	public void showNativeLoadingOverlay(String message) {
		if (loadingDialog == null) {
			loadingDialog = new OverlayLoadingDialog(activity);
		}

		loadingDialog.show(message);
	}

	@Override
	public void hideNativeLoadingOverlay() {
		// Does nothing if the overlay was never shown.
		if (loadingDialog != null) {
			loadingDialog.hide();
		}
	}

}
