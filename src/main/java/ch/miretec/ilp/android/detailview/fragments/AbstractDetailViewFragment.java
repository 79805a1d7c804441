/*
 * Base fragment for a course detail view. It wraps the browser web view in a searchable adapter,
 * builds annotation toolbar buttons and routes broker events to the subclass's detail view
 * controller. onCreate captures display density and the current profile's course id and reference,
 * and onViewCreated optionally installs swipe navigation on the web view. hookToEvents subscribes
 * one handler to nine topics, and onDestroyView unregisters the inherited handler list. Post-it
 * placement swaps the web view's touch listener: the post-it button arms a one-shot listener that
 * turns the next touch into page coordinates and then reinstalls swipe handling.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.base.dlg.AnnotationDialog;
import ch.miretec.ilp.android.base.dlg.AppearanceDialog;
import ch.miretec.ilp.android.base.dlg.MarkerDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGPoint;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.annotation.ILPAnnotationViewController;

public abstract class AbstractDetailViewFragment extends AbstractBrowserViewFragment implements ILPAbstractDetailViewController.ILPAbstractDetailViewControllerDelegate {

		private static ILogger	logger	= ILPLogManager.getLogger(AbstractDetailViewFragment.class);

		/**
		 * Taken from the current profile in onCreate; the event handler uses its own locals of the
		 * same names, taken from each event.
		 */
		protected String		courseId;

		protected String		courseReference;

		protected Activity		mActivity;

		protected ImageView		silentViewButton;

		private ImageView		markerViewButton;

		protected ImageView		appearanceViewButton;

		protected ImageView		postitViewButton;

		protected ImageView		bookmarkViewButton;

		protected ViewGroup		toolbarContainer;

		/**
		 * Stays 0 if no activity was attached in onCreate; post-it placement in reflowable layouts
		 * divides touch pixels by it.
		 */
		protected float			density;

		protected float			alphaForDisabled	= 0;
		protected float			alphaForEnabled		= 1;

		@Override
		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				if (getActivity() != null) {
						final DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
						density = displayMetrics.density;
				}
				courseId = ILPProfileManager.instance().getCurrentProfile().currentCourseId();
				courseReference = ILPProfileManager.instance().getCurrentProfile().currentCourseReference();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				
				// Swipe navigation is installed here only when the user setting enables it.
				if (ILPSettingsHelper.instance().isEbookNavigateSwipe()) {
						
						View webView = view.findViewById(R.id.webViewContent);
						installSwipeNavigationTouchListener(webView);
				}
		}

		// ---------------------------------------------------------------------------------------------
		// UI
		// ---------------------------------------------------------------------------------------------

		@Override
		protected UIWebView createWebViewAdapter(WebView webView, Activity activity, EventBroker eventBroker) {
				// showAppearanceDialog casts getWebView() to UIWebViewSearchWeb, which relies on
				// the adapter created here being this search-capable type.
				return new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(webView, activity, eventBroker));
		}

		@Override
		public UIWebView getWebView() {
				return super.getWebView();
		}

		/**
		 * Implementations may return null; the event handler checks for that before dispatching,
		 * but the toolbar actions call it directly.
		 */
		public abstract ILPAbstractDetailViewController getDetailViewController();


		// ---------------------------------------------------------------------------------------------
		// EVENT HANDLING
		// ---------------------------------------------------------------------------------------------

		@Override
		protected void hookToEvents() {

				// One handler serves every subscribed topic. handleCommand is processed first and
				// returns. For all other topics the handler resolves the issue and course from the
				// event, drops events for another course or an unsuitable layout, then dispatches
				// by topic name.
				final EventHandler eventHandler = new EventHandler() {

						@Override
						public void handleEvent(Event event) {

								if (event.getTopic() == null) return;

								if (event.getTopic().equals("handleCommand")) {
										final String commandString = (String) event.getProperty("command");
										try {
												// The command string is parsed as a URL request;
												// parse and dispatch errors are logged and swallowed
												// so one bad command does not break the handler.
												final NSURLRequest command = new NSURLRequest(commandString);
												ILPAbstractDetailViewController dvc = getDetailViewController();
												if (dvc != null) {
														final ILPIssueDef issue = dvc.currentIssue();
														// Commands run only when the controller has a
														// current issue and this fragment is visible, so
														// hidden detail views ignore them.
														if (issue != null && isVisible()) {
																dvc.getAdditionalViewController().handleRequest_inWebView_navigationType_withDetailViewController(command, getWebView(), null, dvc);
														}
												}
										}
										catch (Exception e) {
												logger.warn("Could not handle command: " + commandString, e);
										}
										return;
								}

								// Retrieve the courseId out of the event
								ILPTopic topic = (ILPTopic) event.getProperty("topic");
								ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
								// The issue falls back to the topic's issue and then the
								// exercise's, so an event carrying only a topic still yields a
								// course.
								if (issue == null && topic != null) {
										issue = topic.getIssue();
								}
								ILPExercise exercise = (ILPExercise) event.getProperty("exercise");
								if (issue == null && exercise != null) {
										issue = exercise.getIssue();
								}
								String courseId = (String) event.getProperty("courseId");
								String courseReference = (String) event.getProperty("courseReference");

								// Course id and reference come from the event when present and
								// otherwise from the resolved issue's course.
								if (courseId == null && issue != null) {
										courseId = issue.getCourse().getCourseId();
								}
								if (courseReference == null && issue != null) {
										courseReference = issue.getCourse().getReference();
								}

								// Because the non-short-circuit & evaluates both sides, an event
								// is dropped only when both id and reference differ from the
								// current course. For example, a matching id with a different
								// reference still passes. An event with no course data at all
								// compares against null and is dropped whenever a current issue
								// exists.
								if (currentIssue() != null && !currentIssue().getCourse().getCourseId().equals(courseId) & !currentIssue().getCourse().getReference().equals(courseReference)) {
										return; // different course - nothing to do for us
								}

								if (getDetailViewController() == null) {
										return;
								}

								final ILPNote note = (ILPNote) event.getProperty("note");

								// A note tied to an exercise is ignored unless the controller
								// shows an exercise layout, and a topic note is ignored unless it
								// shows a topic layout.
								if (note != null && note.getExercise() != null && !getDetailViewController().isExerciseLayout()) {
										return;
								}
								if (note != null && note.getTopic() != null && !getDetailViewController().isTopicLayout()) {
										return;
								}

								// Marker colour updates apply whether or not this fragment is
								// visible.
								if (event.getTopic().equals("updateMarkerColor")) {
										getDetailViewController().updateMarkerColor();
										return;
								}

								if (note != null && event.getTopic().equals("updateImageAnnotation")) {
										getDetailViewController().updateImageAnnotation(note);
										return;
								}

								// Marker selection and deletion only apply to the visible detail view
								if (isVisible()) {
										if (event.getTopic().equals("updateMarkedSelection")) {
												final Boolean additive = (Boolean) event.getProperty("additive");
												getDetailViewController().updateMarkedSelection(additive);
												return;
										}
										if (event.getTopic().equals("deleteAllMarkers")) {
												getDetailViewController().deleteAllMarkers();
												return;
										}
										if (event.getTopic().equals("deleteSelectedMarker")) {
												getDetailViewController().deleteSelectedMarker();
												return;
										}
								}

								if (note != null && event.getTopic().equals("noteSelected")) {
										final Boolean openPostit = (Boolean) event.getProperty("openPostit");
										getDetailViewController().positionAtNote(note, openPostit);
										return;
								}
								// There is no return here, but the remaining check requires the
								// noteUpdated topic, so nothing else runs.
								if (event.getTopic().equals("showDashboard")) {
										final String target = (String) event.getProperty("target");
										showDashboard(target);
								}

								if (note != null && event.getTopic().equals("noteUpdated")) {
										getDetailViewController().updateNotePresentation(note);
								}

						}
				};

				// Subscription happens only if the inherited broker exists; each topic string here
				// must match one compared in the handler.
				if (eventBroker != null) {
						eventBroker.subscribe("handleCommand", eventHandler);
						eventBroker.subscribe("showDashboard", eventHandler);
						eventBroker.subscribe("updateMarkedSelection", eventHandler);
						eventBroker.subscribe("updateImageAnnotation", eventHandler);
						eventBroker.subscribe("noteSelected", eventHandler);
						eventBroker.subscribe("noteUpdated", eventHandler);
						eventBroker.subscribe("deleteAllMarkers", eventHandler);
						eventBroker.subscribe("deleteSelectedMarker", eventHandler);
						eventBroker.subscribe("updateMarkerColor", eventHandler);
				}
		}

		// ---------------------------------------------------------------------------------------------
		// TOOLPANE COMMANDS
		// ---------------------------------------------------------------------------------------------

		public void onAppearanceAction(boolean isFixedLayout) {
				showAppearanceDialog(isFixedLayout);
		}

		protected void showAppearanceDialog(boolean isFixedLayout) {

				// Create and show the dialog.
				FragmentManager fm = getFragmentManager();

				// The dialog receives the current issue and the search-capable web view; the
				// layout flag comes from the caller.
				final AppearanceDialog appearanceDialog = new AppearanceDialog(currentIssue(), (UIWebViewSearchWeb) getWebView(), isFixedLayout);

				appearanceDialog.show(fm, "dialog_container");
		}

		public void windowResized() {

		}

		public void viewWillDisappear() {

		}

		@SuppressLint("ClickableViewAccessibility")
    protected void installSwipeNavigationTouchListener(View view) {
				// Uses the system display density rather than the field, so thresholds scale even
				// when onCreate had no activity.
				final float density = Resources.getSystem().getDisplayMetrics().density;

				final GestureDetector gesture = new GestureDetector(getActivity(),
						new GestureDetector.SimpleOnGestureListener() {

								@Override
								public boolean onDown(MotionEvent e) {
										// Returning true on down lets the detector keep tracking
										// the gesture so onFling can fire.
										return true;
								}

								@Override
								public boolean onFling(MotionEvent e1, MotionEvent e2,
								                       float velocityX, float velocityY) {

										try {
												// Thresholds scale with density. At density 2 a
												// fling must travel more than 400 px horizontally,
												// stay within 600 px vertically and exceed 200 px/s
												// horizontal velocity.
												final int SWIPE_MIN_DISTANCE = (int) (200 * density);
												final int SWIPE_MAX_OFF_PATH = (int) (300 * density);
												final int SWIPE_THRESHOLD_VELOCITY = 200;

												if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
														return false;
												}

												// right to left swipe
												if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
														&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

														// Each issue can turn swiping off through this book
														// property; any exception here, including a null
														// current issue, is swallowed below.
														if (!currentIssue().bookPropertyBooleanForKey_defaultValue("ILPView.swipe.deactivate", false)) {
																loadNextModel();
														}
												} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
														&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

														if (!currentIssue().bookPropertyBooleanForKey_defaultValue("ILPView.swipe.deactivate", false)) {
																loadPreviousModel();
														}
												}

										}
										catch (Exception e) {
												/*
												 * don't want to crash here, app works without swipe functionality...
												 */
										}
										// The superclass result is returned whether or not a model
										// was loaded.
										return super.onFling(e1, e2, velocityX, velocityY);
								}
						});

				view.setOnTouchListener(new View.OnTouchListener() {

						@SuppressWarnings("deprecation")
						public boolean onTouch(View v, MotionEvent event) {

								if (event.getAction() == android.view.MotionEvent.ACTION_UP && !v.hasFocus()) {
										v.requestFocus();
								}

								// The web view handles every event itself first; the gesture
								// detector's answer becomes the listener's return value.
								v.onTouchEvent(event);
								return gesture.onTouchEvent(event);
						}
				});
		}

		protected abstract void loadPreviousModel();

		protected abstract void loadNextModel();

		protected abstract ILPIssueDef currentIssue();

		protected abstract AbstractCoreDataModel currentModel();

		// ---------------------------------------------------------------------------------------------

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				// Any activity result clears the temporary synchronize block, even a cancelled
				// one, so the background worker can save again.
				ILPBaseRegistry.instance().setTemporaryDisableSynchronize(false);
				if (resultCode != Activity.RESULT_OK) {
						return;
				}

				// A successful result still yields no link when the inherited resource helper
				// finds no image path.
				String imagePath = resourceHelper.getImagePathFromActivityResult(requestCode, resultCode, data);
				if (imagePath == null) {
						return;
				}

				createImageLinkFromActivityResult(imagePath);
		}

		protected abstract void createImageLinkFromActivityResult(String imagePath);

		@Override
		public void onDestroyView() {
				super.onDestroyView();
				if (eventBroker != null) {
						// Unregisters the inherited handler list once the view is torn down, so
						// broker events stop reaching a fragment without a view.
						eventBroker.unregisterAll(eventHandlers);
				}
		}

		// ---------------------------------------------------------------------------------------------
		// Annotation Toolbar
		// ---------------------------------------------------------------------------------------------

		@Override
		public void configurePostitToolItem() {
				// Null until initPostitButton has built the button; the icon mirrors the
				// controller's placement mode.
				if (postitViewButton != null) {
						String path = getDetailViewController().isPostitPlacementMode() ? "icons/edit/postit_on.png" : "icons/edit/postit_off.png";
						final Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey(path).getObject();
						postitViewButton.setImageBitmap(bitmap);
				}
		}

		protected void initMarkerButton(LinearLayout.LayoutParams lp, LinearLayout layout, final ILPIssueDef issue) {
				// mActivity must be set before any init method runs, because each one builds its
				// ImageView from it.
				markerViewButton = new ImageView(mActivity);

				Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/text_marking_off.png").getObject();
				markerViewButton.setImageBitmap(bitmap);

				markerViewButton.setLayoutParams(lp);
				markerViewButton.setScaleType(ImageView.ScaleType.FIT_XY);
				markerViewButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								onMarkerAction();
						}
				});

				// The button is always created and stored, but it is added only when the issue is
				// null or does not set toolbarShowMarkerSettings to false.
				if (issue == null || issue.propertyBooleanWithName_defaultValue("toolbarShowMarkerSettings", true)) {
						layout.addView(markerViewButton);
				}
		}

		protected void initAppearanceButton(LinearLayout.LayoutParams lp, LinearLayout layout) {
				appearanceViewButton = new ImageView(mActivity);

				Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/font_size_off.png").getObject();
				appearanceViewButton.setImageBitmap(bitmap);

				appearanceViewButton.setLayoutParams(lp);
				appearanceViewButton.setScaleType(ImageView.ScaleType.FIT_XY);
				appearanceViewButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								onAppearanceAction(getDetailViewController().isFixedLayout());
						}
				});

				// Unlike the marker and post-it buttons, this button is always added to the
				// layout.
				layout.addView(appearanceViewButton);

		}

		protected void initPostitButton(LinearLayout.LayoutParams lp, LinearLayout layout, final ILPIssueDef issue) {
				postitViewButton = new ImageView(mActivity);

				Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/postit_off.png").getObject();
				postitViewButton.setImageBitmap(bitmap);

				postitViewButton.setLayoutParams(lp);
				postitViewButton.setScaleType(ImageView.ScaleType.FIT_XY);
				postitViewButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								onPostitAction();
						}
				});

				// The same rule as the marker button applies, using the toolbarShowAddNotes
				// property.
				if (issue == null || issue.propertyBooleanWithName_defaultValue("toolbarShowAddNotes", true)) {
						layout.addView(postitViewButton);
				}
		}

		protected void configureSilentModeToolItem(boolean silentModeOn) {
				if (silentViewButton != null) {
						String path = silentModeOn ? "icons/edit/silent_on.png" : "icons/edit/silent_off.png";
						final Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey(path).getObject();

						silentViewButton.setImageBitmap(bitmap);
				}
		}

		protected void initSilentViewButton(LinearLayout.LayoutParams lp, LinearLayout layout) {
				silentViewButton = new ImageView(mActivity);

				Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/edit/silent_off.png").getObject();
				silentViewButton.setImageBitmap(bitmap);

				silentViewButton.setLayoutParams(lp);
				silentViewButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
								onSilentAction();
						}
				});

				layout.addView(silentViewButton);
		}

		protected abstract void showDashboard(String target);

		public abstract void onSilentAction();

		public void onMarkerAction() {
				showMarkerDialog();
		}

		public void onPostitAction() {
				// Arms the one-shot listener before toggling the mode. Pressing twice turns
				// placement off while the listener stays armed; the next touch then only restores
				// swipe handling and is not consumed.
				addMouseListener(getBrowser());
				getDetailViewController().setPostitPlacementMode(!getDetailViewController().isPostitPlacementMode());
				configurePostitToolItem();
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.note.tapToAdd");
		}

		protected void showMarkerDialog() {
				// Create and show the dialog.
				FragmentManager fm = getFragmentManager();
				MarkerDialog markerDialog = new MarkerDialog();
				markerDialog.show(fm, "marker_color");
		}

		@Override
		public void displayAnnotationPopoverViewForNote(ILPNote note, boolean openPostit) {

				if (note == null) return;

				// Busy notes and link notes that the annotation controller opens itself never
				// reach the dialog.
				if (ILPAnnotationViewController.isNoteBusy(note)) {
						return;
				}

				if (ILPAnnotationViewController.handleOpenLinkNote(note)) {
						return;
				}

				// Create and show the dialog.
				FragmentManager fm = getActivity().getFragmentManager();
				AnnotationDialog annotationDialog = AnnotationDialog.newInstance(note);
				annotationDialog.show(fm, "note_dialog");

		}

		@Override
		@SuppressWarnings("deprecation")
		@SuppressLint("ClickableViewAccessibility")
		protected void addMouseListener(WebView browser) {
				browser.setOnTouchListener(new View.OnTouchListener() {

						public boolean onTouch(View v, MotionEvent event) {
								// The first event of any kind restores the swipe listener, so only
								// that first touch can place a note.
								removeMouseListener(browser);

								CGPoint pageXY;

								if (event.getAction() == MotionEvent.ACTION_UP) {
										// An up event arriving first is consumed without placing
										// anything.
										return true;
								}
								else if (event.getAction() == MotionEvent.ACTION_DOWN && getDetailViewController().isPostitPlacementMode()) {
										getDetailViewController().setPostitPlacementMode(false);
										final float x = event.getX();
										final float y = event.getY();
										// In fixed layouts the touch point is scaled by page size
										// over view size. For example, x=540 on a 1080 px wide
										// view with innerWidth 540 gives pageX 270.
										if (isFixedLayout()) {
												final int width = getWebView().innerWidth();
												final int height = getWebView().innerHeight();
												final int right = v.getWidth();
												final int bottom = v.getHeight();
												float pageX = x * (width / (float) right);
												float pageY = y * (height / (float) bottom);
												pageXY = new CGPoint(pageX, pageY);
										}
										else {
												// In reflowable layouts pixels are divided by
												// density; for example, x=300 at density 2 gives
												// pageX 150.
												float pageX = x / density;
												float pageY = y / density;
												pageXY = new CGPoint(pageX, pageY);
										}
										// Placement mode is switched off before the note is
										// created, and the button icon is refreshed afterwards.
										annotateWebViewWithNoteAtTouchPoint(pageXY);
										configurePostitToolItem();
										return true;
								}
								else {
										return false;
								}
						}
				});

		}

		public void annotateWebViewWithNoteAtTouchPoint(CGPoint pt) {
				getDetailViewController().annotateWebViewWithNoteAtTouchPoint(pt);
		}

		protected void removeMouseListener(WebView browser) {

				browser.setOnTouchListener(null);
				installSwipeNavigationTouchListener(browser);
		}

		protected boolean isFixedLayout() {
				ILPIssueDef issue = currentIssue();
				// Falls back to the registry's current issue and returns false when neither issue
				// exists.
				if (issue == null) issue = ILPBookRegistry.instance().getCurrentIssue();
				if (issue != null) return issue.getCourse().isFixedLayout();
				return false;
		}

		public void hideToolbarContainer(boolean hide) {
				if (toolbarContainer == null) return;
				// INVISIBLE keeps the container's space in the layout, whereas
				// disableAllToolbarItems uses GONE and collapses it.
				if (hide) toolbarContainer.setVisibility(View.INVISIBLE);
				else {
						toolbarContainer.setVisibility(View.VISIBLE);
				}
		}

		private boolean	isFilterDisplayed;

		@Override
		public boolean isFilterDisplayed() {
				return isFilterDisplayed;
		}

		protected void setFilterDisplayed(boolean isFilterDisplayed) {
				this.isFilterDisplayed = isFilterDisplayed;
		}

		protected void disableAllToolbarItems() {
				if (toolbarContainer != null) {
						toolbarContainer.setVisibility(View.GONE);
				}
		}

		/**
		 * These delegate callbacks do nothing at this level.
		 */
		@Override
		public void addAdditionalCommandToolItem(String identifier, UIImage image, String label, String command,
		                                         String enablerId) {

		}

		@Override
		public void removeAdditionalCommandToolItem(String identifier) {

		}

		@Override
		public void enableContextMenu(boolean flag) {

		}

		@Override
		public void updatePlacementCursor() {

		}

		protected void printCurrentPage(WebView webView) {
				// Get a PrintManager instance
				PrintManager printManager = (PrintManager) getActivity()
						.getSystemService(Context.PRINT_SERVICE);
				// The job name is the app name followed by " Document", printed with default
				// attributes.
				String jobName = getString(R.string.app_name) + " Document";
				printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
		}

}
