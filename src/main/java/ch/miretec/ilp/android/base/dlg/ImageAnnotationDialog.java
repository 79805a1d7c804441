/*
 * An activity that shows one image in a WebView and lets the user view or edit an SVG annotation
 * on it through an ILPImageAnnotationViewController. onCreate inflates the layout, createView
 * wires the buttons and the WebView, and initAnnotationViewController reads the launching intent's
 * extras to resolve the issue, topic, exercise and image and to build the controller. Both run
 * before super.onCreate. The intent extras and the app settings then decide whether the dialog
 * opens in view mode or in direct edit mode. While the page loads, the WebView client routes every
 * resource request through the web resource interceptor and calls the controller's
 * finalizeLoadEditor when each page finishes.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import ch.miretec.ilp.android.base.AndroidAbstractBrowserActivity;
import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPImageAnnotationViewController;

public class ImageAnnotationDialog extends AndroidAbstractBrowserActivity {

	/**
	 * Stays null when no topic, exercise or image can be resolved, so the edit, clear and
	 * annotation click handlers check it before use.
	 */
	private ILPImageAnnotationViewController imageAnnotationViewController;

	/**
	 * Wraps the WebView for the controller (setWebView) and for the resource interceptor, so both
	 * act on the same browser.
	 */
	protected UIWebViewSearchWeb webViewAdapter;

	/**
	 * Built in createView on top of webViewAdapter and consulted for every URL the WebView
	 * requests.
	 */
	private AndroidWebResourceInterceptor webResourceInterceptor;
	private ImageView annotationBtn;
	private ImageView clearBtn;

	private ImageButton cancelBtn;
	private ImageButton closeBtn;
	private ImageButton editBtn;

	public static ILogger logger = ILPLogManager.getLogger(ImageAnnotationDialog.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.image_annotation_view);
		// Must run before initAnnotationViewController, which reads webViewAdapter and changes the
		// visibility of the buttons created here.
		createView();
		initAnnotationViewController();
		super.onCreate(savedInstanceState);
	}

	private void createView() {
		// Read once and captured by the save listener below. With the default false, pressing save
		// only closes the activity without storing anything.
		final boolean isImageAnnotationPermitted = ApplicationConfig.instance()
				.getBoolean("ILPView.image.annotation", false);
		this.cancelBtn = ((ImageButton) findViewById(R.id.cancel_btn));
		// The view with id save_btn is held as closeBtn, and its listener stores the annotation
		// before finishing.
		this.closeBtn = ((ImageButton) findViewById(R.id.save_btn));
		this.editBtn = ((ImageButton) findViewById(R.id.edit_btn));

		annotationBtn = ((ImageView) findViewById(R.id.annotationBtn));
		clearBtn = ((ImageView) findViewById(R.id.clearBtn));

		browser = (WebView) findViewById(R.id.webView);
		browser.getSettings().setBuiltInZoomControls(true);

		this.webViewAdapter = new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(this.browser, this, null));
		this.webResourceInterceptor = new AndroidWebResourceInterceptor(this.webViewAdapter);
		addLocationListener(this.browser);

		Bitmap bitmapCancelBtn = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/common/close_off.png").getObject();
		this.cancelBtn.setImageBitmap(bitmapCancelBtn);

		Bitmap bitmapSaveBtn = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/exercises/save.png").getObject();
		this.closeBtn.setImageBitmap(bitmapSaveBtn);

		Bitmap bitmapEditBtn = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/text_marking_grey_off.png")
				.getObject();
		this.editBtn.setImageBitmap(bitmapEditBtn);

		// Save starts hidden and is shown only when edit mode is entered, either through the edit
		// button or the direct-annotation setting.
		this.closeBtn.setVisibility(View.GONE);

		this.cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageAnnotationDialog.this.finish();
			}
		});

		// Switches from view mode to edit mode: cancel and save become visible, edit hides itself,
		// and the image is reloaded with loadImage(true), the same call direct mode makes.
		this.editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ImageAnnotationDialog.this.imageAnnotationViewController == null) {
					return;
				}
				ImageAnnotationDialog.this.cancelBtn.setVisibility(View.VISIBLE);
				ImageAnnotationDialog.this.editBtn.setVisibility(View.GONE);
				ImageAnnotationDialog.this.closeBtn.setVisibility(View.VISIBLE);
				ImageAnnotationDialog.this.imageAnnotationViewController.loadImage(true);
			}
		});

		this.closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing happens whether or not the flag allows the store, so the dialog always
				// closes on save.
				if (isImageAnnotationPermitted) {
					ImageAnnotationDialog.this.imageAnnotationViewController.storeAnnotation();
				}
				ImageAnnotationDialog.this.finish();
			}
		});

		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ImageAnnotationDialog.this.imageAnnotationViewController != null) {
					ImageAnnotationDialog.this.imageAnnotationViewController.deleteAnnotation();
				}
			}
		});

		annotationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ImageAnnotationDialog.this.imageAnnotationViewController != null) {
					ImageAnnotationDialog.this.imageAnnotationViewController.toggleVisibilityAnnotation();
				}
			}
		});
	}

	private void initAnnotationViewController() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Any string extra that was not supplied comes back as null, and later checks treat
			// null as absent.
			String imageResourceHref = bundle.getString("imageResourceHref");
			String issueReference = bundle.getString("issueReference");
			String issueId = bundle.getString("issueId");
			String courseId = bundle.getString("courseId");
			String courseReference = bundle.getString("courseReference");
			String xPath = bundle.getString("xPath");
			String imageAnnotationSvg = bundle.getString("imageAnnotationSvg");
			// -1 marks a missing key; only values of 0 or more are looked up in the DAOs.
			int topicPk = bundle.getInt("topic.pk", -1);
			int exercisePk = bundle.getInt("exercise.pk", -1);
			ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType imageAnnotationDirectType = (ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType) bundle.get("annotationDirectType");

			ILPCourseManager courseManager = ILPCourseManager.instance();

			UIImage image = null;
			ILPIssueDef issue = null;
			ILPTopic topic = null;
			ILPExercise exercise = null;
			// If one lookup throws, the objects fetched before it keep their values and the later
			// ones stay null. For example, if the topic query fails, exercise is never queried and
			// stays null.
			try {
				issue = courseManager.fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueReference, courseId, courseReference);
				if (topicPk >= 0) {
					topic = ILPPersistenceManager.instance().getTopicDao().queryForId(topicPk);
				}
				if (exercisePk >= 0) {
					exercise = ILPPersistenceManager.instance().getExerciseDao().queryForId(exercisePk);
				}
			} catch (Exception e) {
				logger.warn("Could not fetch issue, topic or exercise", e);
			}

			// The image is first resolved as a resource of the fetched issue. If that yields
			// nothing or throws a PersistenceException, the href is tried as a path.
			if ((imageResourceHref != null) && (!imageResourceHref.isEmpty())) {
				ILPResource imageResource;
				try {
					imageResource = courseManager.fetchResourceIncrementallyWithHRef_issue(imageResourceHref, issue);
					if (imageResource != null) {
						image = UIImage.imageWithData(imageResource.getData(), imageResource.getHref());
					}
				} catch (PersistenceException e) {
					logger.warn("Could not get resource with name: " + imageResourceHref + " for issue: " + (issue != null ? issue.getTitle() : null));
					image = null;
				}

				if (image == null) {
					image = UIImage.imageFromPath(imageResourceHref);
					if (image == null)
						logger.warn("Could not load image from path " + imageResourceHref);
				}
			} else {
				logger.warn("No image found with imageResourceHref: " + imageResourceHref);

			}

			// The first match wins: topic, then exercise, then a bare image. If both topic.pk and
			// exercise.pk are given, only the topic is used. A bare image gets no xPath or direct
			// type.
			if (topic != null) {
				this.imageAnnotationViewController = new ILPImageAnnotationViewController(topic, image, xPath, imageAnnotationDirectType);
			} else if (exercise != null) {
				this.imageAnnotationViewController = new ILPImageAnnotationViewController(exercise, image, xPath, imageAnnotationDirectType);
			} else if (image != null) {
				this.imageAnnotationViewController = new ILPImageAnnotationViewController(image, null);
			}
			if (this.imageAnnotationViewController == null) {
				logger.error("No image, topic or exercise defined");
				return;
			}
			this.imageAnnotationViewController.setWebView(this.webViewAdapter);
			// An href starting with "/" is flagged to the controller as a file-system image rather
			// than a course resource.
			if ((imageResourceHref != null) && (imageResourceHref.startsWith("/"))) {
				this.imageAnnotationViewController.isImageFromFileSystem(true);
			}
			// A non-blank SVG string from the extras is wrapped in a new note so the controller
			// starts with that annotation.
			if (!StringHelper.isBlank(imageAnnotationSvg)) {
				ILPNote note = new ILPNote();
				note.setText(imageAnnotationSvg);
				this.imageAnnotationViewController.setNote(note);
			}
			// The direct-annotation setting picks the start mode. When it is off, the image loads
			// with false and save stays hidden until edit is pressed.
			if (!ILPSettingsHelper.instance().isDirectImageAnnotation()) {
				// nur editieren möglich -> OK Button verstecken
				closeBtn.setVisibility(View.GONE);
				this.imageAnnotationViewController.loadImage(false);

			} else {
				// direkter Edit Modus -> OK Button anzeigen
				cancelBtn.setVisibility(View.VISIBLE);
				closeBtn.setVisibility(View.VISIBLE);
				editBtn.setVisibility(View.GONE);
				this.imageAnnotationViewController.loadImage(true);
			}
			// EditBtn Sichtbarkeit nur dann gegeben, wenn die Konstante auf "TRUE" gesetzt
			// ist und ein Topic oder eine Exercise mitgeliefert wird
			if (!ApplicationConfig.instance().getBoolean("ILPView.image.annotation", false)
					|| (this.imageAnnotationViewController.getTopic() == null
							&& this.imageAnnotationViewController.getExercise() == null)) {
				// The edit button is hidden unless annotation is enabled in the config and the
				// controller holds a topic or an exercise. In direct mode it is already hidden.
				editBtn.setVisibility(View.GONE);
			}
		} else {
			logger.error("Could not initialize Image Annotation View Controller, intent is null");
		}

	}

	protected void addLocationListener(WebView webview) {

		webview.setWebChromeClient(new WebChromeClient());
		// Only the page-started, request-intercept, page-finished and SSL-error callbacks are
		// overridden. All other WebViewClient behavior stays default.
		webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				ImageAnnotationDialog.logger.debug("Image annotation web view start to load");
				super.onPageStarted(view, url, favicon);
			}

			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Runs for every resource the page requests, including the page itself, so the
				// interceptor decides what content the editor receives.
				return handleShouldInterceptRequest(view, url);
			}

			public void onPageFinished(WebView view, String url) {
				// Runs after every finished page load, not only the first one.
				ImageAnnotationDialog.this.imageAnnotationViewController.finalizeLoadEditor();
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler, error);
			}
		});
	}

	protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {
		// A null response is returned as is. Under the WebViewClient contract, this lets the
		// WebView load the URL itself, and a warning is logged.
		WebResourceResponse response = this.webResourceInterceptor.shouldInterceptRequest(url);
		if (response == null) {
			logger.warn("No response for url: " + url);
		}
		return response;
	}

	/**
	 * Builds and shows an alert with up to three buttons mapped to callback results 0 (positive),
	 * 1 (negative) and 2 (neutral). The header falls back to its own key when no translation
	 * exists. The button strings are localized in place, which overwrites the caller's array. With
	 * four buttons, only the positive and negative buttons are added, because the neutral one
	 * requires a length of exactly 3.
	 */
	private void displayDialog(final ViewHelper.AsyncViewCallback callback, String message, String header, String... buttons) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Beook_Dialog_Alert);
		String headerStr = LocalizedString.getInstance().lookup(header, header);
		String messageStr = LocalizedString.getInstance().lookup(message);

		alertDialogBuilder.setTitle(headerStr);
		alertDialogBuilder.setMessage(messageStr);
		for (int n = 0; n < buttons.length; n++) {
			buttons[n] = LocalizedString.getInstance().lookup(buttons[n]);
		}
		if (buttons.length >= 1) {
			logger.info("1. Button: " + buttons[0]);

			alertDialogBuilder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					callback.handleResult(0);
				}
			});
		}
		if (buttons.length >= 2) {
			logger.info("2. Button: " + buttons[1]);
			alertDialogBuilder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					callback.handleResult(1);
				}
			});
		}
		if (buttons.length == 3) {
			logger.info("3. Button: " + buttons[2]);

			alertDialogBuilder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					callback.handleResult(2);
				}
			});
		}
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();

		// The divider is looked up by the platform's internal id name. If no such view exists, the
		// color is left unchanged, and any exception is logged rather than propagated.
		try {
			final String DIVIDER_CONTAINER_NAME = "titleDivider";
			int dividerId = getResources().getIdentifier(DIVIDER_CONTAINER_NAME, "id", "android");
			View divider = dialog.findViewById(dividerId);
			if (divider != null) {
				int dividerColor = getResources().getColor(R.color.generic_bg);
				divider.setBackgroundColor(dividerColor);
			}
		} catch (Exception e) {
			logger.error("Could not change title divider color for alertDialog", e);
		}
	}

	public void finish() {
		super.finish();
		((ViewGroup) getWindow().getDecorView()).removeAllViews();
		super.finish();
	}
}
