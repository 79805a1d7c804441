/*
 * Builds a two-pane screen: a master pane that holds one of several list fragments beside a detail
 * pane, split by a SplitPaneLayout, with a row of image tabs that picks both panes. onCreateView
 * creates the fragments, builds the tab buttons, adds the fragments to their containers and
 * subscribes to broker events, then selects the topic tab. Every later change passes through
 * updateSplitview, driven by tab clicks or by "masterViewChanged" and "issueChanged" events. The
 * tab buttons' selected flag is the shared record of which view is active, and clicking the active
 * tab collapses the master pane so the detail fills the width. Other broker events add, update and
 * remove command tool items in the activity's command tool area, tracked by item id.
 */
package ch.miretec.ilp.android.config;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.detailview.fragments.DetailViewFragmentHolder;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.ExerciseDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.NoteDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.ResourceDetailViewFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.AbstractMasterContentFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.CourseBookmarksFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.CourseNoteV2Fragment;
import ch.miretec.ilp.android.masterview.fragments.toc.CourseSearchFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.ExerciseTocFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.ResourceTocFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.TopicTocFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import com.mobidevelop.widget.SplitPaneLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds on the holder that supplies the detail fragments, fragment manager, event broker, handler
 * and handler list used below, and acts as the click listener for its own tab buttons.
 */
public class SplitViewFragment extends DetailViewFragmentHolder implements View.OnClickListener {

	private static ILogger logger = ILPLogManager.getLogger(SplitViewFragment.class);

	// fragments
	private TopicTocFragment courseTocFragment;
	/**
	 * All master fragments but resourcesTocFragment are always created in onCreateView; that one
	 * stays null unless hasShowResources() is true, so code touching it checks for null first.
	 */
	private CourseBookmarksFragment courseBookmarksFragment;
	private CourseNoteV2Fragment courseNoteFragment;
	private CourseSearchFragment courseSearchFragment;
	private ExerciseTocFragment exerciseTocFragment;
	private ResourceTocFragment resourcesTocFragment;

	// ui
	private View view;
	/**
	 * Hidden in loadDetail when the detail pane takes the full width, and shown again when the
	 * master pane is restored.
	 */
	private LinearLayout masterViewLayout;
	private SplitPaneLayout splitPaneLayout;
	/**
	 * tocViewButton and noteViewButton are always created in initializeTabbars; the bookmarks,
	 * search, resources and exercise buttons are created only when their has-show check passes,
	 * otherwise they stay null.
	 */
	private ImageView tocViewButton;
	private ImageView bookmarksViewButton;
	private ImageView noteViewButton;
	private ImageView searchViewButton;
	private ImageView resourcesTocViewButton;
	private ImageView exerciseTocViewButton;
	/**
	 * The rows are built in code and placed inside the holders from the layout; updateSplitview
	 * empties both rows on every call and refills them.
	 */
	private LinearLayout masterViewTabsRow;
	private LinearLayout detailViewTabsRow;
	private LinearLayout masterViewTabsHolder;
	private LinearLayout detailViewTabsHolder;

	/**
	 * Flips when the already selected tab is clicked and resets to false when another tab is
	 * clicked; it is passed to updateSplitview as the hide flag.
	 */
	private boolean hideMasterViewFragment;
	/**
	 * Splitter fraction saved just before the master pane collapses and restored when it reopens;
	 * until the first collapse it holds the default.
	 */
	private float splitterPosition = DEFAULT_SPLIT_POSITION;
	/**
	 * One instance shared by every tab button and also handed to the detail fragments when they
	 * build their toolbar items, so all get the same square size and side margins.
	 */
	private LinearLayout.LayoutParams toolbarButtonLayoutParams;
	private int toolbarButtonPadVertical;
	private int toolbarButtonPadSide;

	/**
	 * Keyed by the "itemId" event property; lets a repeated add event update the existing view
	 * instead of creating a second one, and lets the remove event find the view to detach.
	 */
	protected Map<String, View> commandToolItemMap = new HashMap<String, View>();

	/**
	 * Fraction of the split pane given to the master side, as passed to
	 * setSplitterPositionPercent.
	 */
	private static final float DEFAULT_SPLIT_POSITION = 0.3f;

	/**
	 * The logo shows only when the config flag is true and the orientation is neither portrait nor
	 * square; orientation is read from the activity's resources because onResume gets no
	 * configuration argument.
	 */
	@Override
	public void onResume() {
		super.onResume();

		boolean showLogoInToolbar = ApplicationConfig.instance().getBoolean("ILPView.image.toolbar.mandant.logo", false);
		ImageView logoBarImageView = (ImageView) view.findViewById(R.id.logoBar);

		if (showLogoInToolbar) {
			// hide mandant logo on portrait mode. we dont have enough space here
			switch (getActivity().getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_SQUARE:
				logoBarImageView.setVisibility(View.GONE);
				break;

			default:
				logoBarImageView.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			logoBarImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the split layout and wires the screen together; the order matters because
	 * updateSplitview at the end needs the tab rows and buttons from initializeTabbars, the
	 * fragments already added, and the subscriptions in place.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.split_view, container, false);

		fragmentManager = getFragmentManager();

		masterViewLayout = (LinearLayout) view.findViewById(R.id.masterView);
		splitPaneLayout = (SplitPaneLayout) view.findViewById(R.id.splitPaneLayout);

		// The detail fragments are inherited fields; they are recreated on each view creation so
		// the transactions below add fresh instances.
		eBookDetailViewFragment = new EBookDetailViewFragment();
		exerciseDetailViewFragment = new ExerciseDetailViewFragment();
		noteDetailViewFragment = new NoteDetailViewFragment();

		courseTocFragment = new TopicTocFragment();
		courseBookmarksFragment = new CourseBookmarksFragment();
		courseNoteFragment = new CourseNoteV2Fragment();
		courseSearchFragment = new CourseSearchFragment();
		exerciseTocFragment = new ExerciseTocFragment();

		// Resource fragments exist only when resources are enabled; later null checks on them skip
		// every resource step otherwise.
		if (hasShowResources()) {
			resourceDetailViewFragment = new ResourceDetailViewFragment();
			resourcesTocFragment = new ResourceTocFragment();
		}

		initializeTabbars();
		changeAgentLogo();
		addDetailViewFragments();
		addMasterViewFragments();
		hookToEvents();

		// On a fresh instance hideMasterViewFragment is false, so the topic tab starts selected
		// with the master pane open.
		updateSplitview(tocViewButton, hideMasterViewFragment);

		return view;
	}

	/**
	 * Creates one handler for four broker topics, subscribes it, and keeps it in the inherited
	 * handler list.
	 */
	protected void hookToEvents() {
		eventHandler = new EventHandler() {
			public void handleEvent(final Event event) {
				// Work is posted to the UI thread because it changes views. Passing null makes
				// updateSplitview reuse the selected tab, and it does nothing if no tab is
				// selected, as when the master pane is collapsed.
				if (event.getTopic().equals("issueChanged")) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ILPIssueDef issue = ((ILPIssueDef) event.getProperty("issue"));
							updateSplitview(null, false);
							toggleExerciseButton(issue);
						}
					});
				} else if (event.getTopic().equals("masterViewChanged")) {
					// Maps a master view id to its tab button. An unknown id, or one whose button
					// was never created, leaves null, so updateSplitview falls back to the
					// currently selected tab.
					String targetView = (String) event.getProperty("view");

					ImageView newSelectedView = null;
					if (targetView.equals("MASTER_VIEW_TOC_ID")) {
						newSelectedView = tocViewButton;
					} else if (targetView.equals("MASTER_VIEW_BOOKMARKS_ID")) {
						newSelectedView = bookmarksViewButton;
					} else if (targetView.equals("MASTER_VIEW_NOTES_ID")) {
						newSelectedView = noteViewButton;
					} else if (targetView.equals("MASTER_VIEW_SEARCH_ID")) {
						newSelectedView = searchViewButton;
					} else if (targetView.equals("MASTER_VIEW_EXERCISES_ID")) {
						newSelectedView = exerciseTocViewButton;
					} else if (targetView.equals("MASTER_VIEW_RESOURCES_ID")) {
						newSelectedView = resourcesTocViewButton;
					}

					updateSplitview(newSelectedView, false);
				} else if (event.getTopic().equals("addCommandToolItem")) {
					addCommandToolItem(event.getProperties());
				} else if (event.getTopic().equals("removeCommandToolItem")) {
					String itemId = (String) event.getProperty("itemId");
					removeCommandToolItem(itemId);
				}
			}
		};
		// If the inherited broker is not set yet, it is taken from the activity when the activity
		// offers one.
		if (eventBroker == null && this.getActivity() instanceof EventBrokerInterface) {
			EventBrokerInterface eventBrokerInterface = (EventBrokerInterface) this.getActivity();
			eventBroker = eventBrokerInterface.getEventBroker();

			logger.info("Trying to fix null eventBroker on SplitViewFragment: " + (eventBroker != null ? "fixed" : "could not fix"));
		}

		if (eventBroker != null) {
			eventBroker.subscribe("masterViewChanged", eventHandler);
			eventBroker.subscribe("addCommandToolItem", eventHandler);
			eventBroker.subscribe("removeCommandToolItem", eventHandler);
			eventBroker.subscribe("issueChanged", eventHandler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}

		// The handler is recorded even when subscribing failed.
		eventHandlers.add(eventHandler);
	}

	/**
	 * With an issue that has no exercises, the exercise tab is disabled and drawn at half opacity.
	 * Any other issue restores it. A null issue or a missing exercise button only logs.
	 */
	private void toggleExerciseButton(ILPIssueDef issue) {
		if (issue != null && exerciseTocViewButton != null) {
			if (issue.getExercises().isEmpty()) {
				exerciseTocViewButton.setEnabled(false);
				exerciseTocViewButton.setAlpha(0.5f);

				// leave the exercise view, there is nothing to show for this issue
				if (getCurrentVisibleFragment() instanceof ExerciseDetailViewFragment) {
					logger.info("_Send event EVENT_CHANGED_MASTERVIEW");

					// Asks for the topic list through the broker; the handler in hookToEvents maps
					// "MASTER_VIEW_TOC_ID" to tocViewButton and rebuilds the split view, leaving
					// the empty exercise detail.
					Map<String, Object> properties = new HashMap<String, Object>();
					properties.put("view", "MASTER_VIEW_TOC_ID");
					eventBroker.post("masterViewChanged", properties);
				}
			} else {
				exerciseTocViewButton.setEnabled(true);
				exerciseTocViewButton.setAlpha(1f);
			}
		} else {
			logger.info("_No issue or exerciseTocVieButton found. issue: " + issue + ". viewBtn: " + exerciseTocViewButton);
		}
	}

	protected void changeAgentLogo() {
		ImageView logoBarImageView = (ImageView) view.findViewById(R.id.logoBar);
		boolean showLogoInToolbar = ApplicationConfig.instance().getBoolean("ILPView.image.toolbar.mandant.logo", false);
	}

	@SuppressWarnings("deprecation")
	private void initializeTabbars() {
		// Sizes are given in dp and turned into pixels by the density. For example, at density 2.0
		// the tab padding becomes 20 px vertical and 14 px side, the row margin 30 px, and the
		// splitter grows by 2 px.
		float d = getResources().getDisplayMetrics().density;

		toolbarButtonPadVertical = (int) (10 * d);
		toolbarButtonPadSide = (int) (7 * d);
		int margin = ((int) (15 * d));

		splitPaneLayout.setSplitterSize(splitPaneLayout.getSplitterSize() + ((int) (1 * d)));

		// One params object serves both rows: full width and height, inset by the side margin.
		LinearLayout.LayoutParams horizontallyScrollableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		horizontallyScrollableLayoutParams.leftMargin = margin;
		horizontallyScrollableLayoutParams.rightMargin = margin;

		// Tab buttons are square, with the side length taken from the tabBar_size dimension
		// resource.
		int buttonSideSquared = getResources().getDimensionPixelOffset(R.dimen.tabBar_size);
		toolbarButtonLayoutParams = new LinearLayout.LayoutParams(buttonSideSquared, buttonSideSquared);
		toolbarButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		toolbarButtonLayoutParams.leftMargin = toolbarButtonPadSide;
		toolbarButtonLayoutParams.rightMargin = toolbarButtonPadSide;

		masterViewTabsHolder = (LinearLayout) view.findViewById(R.id.masterViewTabs);
		detailViewTabsHolder = (LinearLayout) view.findViewById(R.id.detailViewTabs);

		// Both rows are created in code, so updateSplitview can clear and refill them without
		// touching the holders from the layout.
		masterViewTabsRow = new LinearLayout(view.getContext());
		masterViewTabsRow.setBackgroundColor(getResources().getColor(R.color.splitview_tab_bar));
		masterViewTabsRow.setTag("MasterViewToolbar");
		masterViewTabsRow.setLayoutParams(horizontallyScrollableLayoutParams);
		masterViewTabsRow.setGravity(Gravity.CENTER_VERTICAL);

		detailViewTabsRow = new LinearLayout(view.getContext());
		detailViewTabsRow.setBackgroundColor(getResources().getColor(R.color.splitview_tab_bar));
		detailViewTabsRow.setTag("DetailViewToolbar");
		detailViewTabsRow.setLayoutParams(horizontallyScrollableLayoutParams);
		detailViewTabsRow.setGravity(Gravity.CENTER_VERTICAL);

		masterViewTabsHolder.addView(masterViewTabsRow);
		detailViewTabsHolder.addView(detailViewTabsRow);

		// Each button starts with its "off" icon; the configure...ToolItem methods swap in the
		// "on" icon once the button is selected.
		tocViewButton = new ImageView(view.getContext());
		Bitmap tocViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/content_off.png").getObject();
		tocViewButton.setImageBitmap(tocViewImage);
		tocViewButton.setLayoutParams(toolbarButtonLayoutParams);
		tocViewButton.setOnClickListener(this);
		tocViewButton.setScaleType(ImageView.ScaleType.FIT_XY);

		if (hasShowBookmarks()) {
			bookmarksViewButton = new ImageView(view.getContext());
			Bitmap bookmarksViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/collection_bookmarks_off.png").getObject();
			bookmarksViewButton.setImageBitmap(bookmarksViewImage);
			bookmarksViewButton.setLayoutParams(toolbarButtonLayoutParams);
			bookmarksViewButton.setOnClickListener(this);
			bookmarksViewButton.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		noteViewButton = new ImageView(view.getContext());
		Bitmap notesViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/postit_collection_off.png").getObject();
		noteViewButton.setImageBitmap(notesViewImage);
		noteViewButton.setLayoutParams(toolbarButtonLayoutParams);
		noteViewButton.setOnClickListener(this);
		noteViewButton.setScaleType(ImageView.ScaleType.FIT_XY);

		if (hasShowSearch()) {
			searchViewButton = new ImageView(view.getContext());
			Bitmap searchViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/search_off.png").getObject();
			searchViewButton.setImageBitmap(searchViewImage);
			searchViewButton.setLayoutParams(toolbarButtonLayoutParams);
			searchViewButton.setOnClickListener(this);
			searchViewButton.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		if (hasShowResources()) {
			resourcesTocViewButton = new ImageView(view.getContext());
			Bitmap resourcesTocViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/media_off.png").getObject();
			resourcesTocViewButton.setImageBitmap(resourcesTocViewImage);
			resourcesTocViewButton.setLayoutParams(toolbarButtonLayoutParams);
			resourcesTocViewButton.setOnClickListener(this);
			resourcesTocViewButton.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		if (hasShowExercises()) {
			exerciseTocViewButton = new ImageView(view.getContext());
			Bitmap exerciseTocViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/understood_off.png").getObject();
			exerciseTocViewButton.setImageBitmap(exerciseTocViewImage);
			exerciseTocViewButton.setLayoutParams(toolbarButtonLayoutParams);
			exerciseTocViewButton.setOnClickListener(this);
			exerciseTocViewButton.setScaleType(ImageView.ScaleType.FIT_XY);

			// Sets the exercise tab's initial enabled state from the issue current at view
			// creation.
			toggleExerciseButton(getCurrentIssue());
		}
	}

	/**
	 * Rebuilds both panes for a tab. It loads the matching detail fragment, shows the matching
	 * master fragment unless hiding, moves the selection to that tab, refreshes the tab icons, and
	 * puts the tab buttons into the master row or the full-screen tab row. hide=true means the
	 * detail takes the full width.
	 */
	private void updateSplitview(View currentSelectedView, boolean hide) {
		if (currentSelectedView == null) {
			currentSelectedView = getSelectedButton();
		}

		if (currentSelectedView == null) {
			return;
		}

		// Both rows are emptied first so the shared tab buttons and the detail tool items have no
		// parent before they are added again; an Android View can belong to only one parent.
		detailViewTabsRow.removeAllViews();
		masterViewTabsRow.removeAllViews();

		// Exercise, resources and notes tabs have their own detail fragments; topics, bookmarks,
		// search and any other view use the eBook detail.
		if (currentSelectedView == exerciseTocViewButton) {
			loadExerciseDetail(hide);
		} else if (resourcesTocViewButton != null && currentSelectedView == resourcesTocViewButton) {
			loadResourcesDetail(hide);
		} else if (noteViewButton != null && currentSelectedView == noteViewButton) {
			loadAnnotationDetail(hide);
		} else {
			loadEBookDetail(hide);
		}

		AbstractMasterContentFragment contentFragment = null;

		// show master view?
		if (hide == false) {
			if (currentSelectedView == tocViewButton) {
				contentFragment = courseTocFragment;
			} else if (currentSelectedView == bookmarksViewButton) {
				contentFragment = courseBookmarksFragment;
			} else if (currentSelectedView == noteViewButton) {
				contentFragment = courseNoteFragment;
			} else if (currentSelectedView == searchViewButton) {
				contentFragment = courseSearchFragment;
			} else if (resourcesTocViewButton != null && currentSelectedView == resourcesTocViewButton) {
				contentFragment = resourcesTocFragment;
			} else if (exerciseTocViewButton != null && currentSelectedView == exerciseTocViewButton) {
				contentFragment = exerciseTocFragment;
			} else {
				contentFragment = courseTocFragment;
			}

			showMasterView(contentFragment);
		}

		// The tab ends up selected only when the master pane is visible. After a collapse no tab
		// is selected, and getSelectedButton then returns null.
		deselectButtons();

		if (currentSelectedView != null) {
			currentSelectedView.setSelected(!hide);
		}

		configureTocViewToolItem();
		configureBookmarksViewToolItem();
		configureNoteViewToolItem();
		configureSearchViewToolItem();
		configureExerciseTocViewToolItem();
		configureResourcesViewToolItem();

		// The note detail controller is released whenever another tab takes over.
		if (currentSelectedView != noteViewButton && noteDetailViewFragment != null) {
			noteDetailViewFragment.disposeDetailViewController();
		}

		LinearLayout fullscreenTabs = (LinearLayout) view.findViewById(R.id.masterViewFullscreenTabs);

		// When the master pane is hidden, the tabs move to the full-screen tab row. Otherwise that
		// row is emptied first so the buttons can go back into the master row.
		if (hide) {
			updateMasterTableMenu(fullscreenTabs);
		} else {
			fullscreenTabs.removeAllViews();
			updateMasterTableMenu(masterViewTabsRow);
		}
	}

	/**
	 * Background shown behind the selected tab button.
	 */
	private int getBackgroundColor() {
		return Color.parseColor("#F5F5F5");
	}

	/**
	 * Like the other configure...ToolItem methods, derives the look from the button's selected
	 * flag: selected gets the light background and the "on" icon, unselected gets a transparent
	 * background and the "off" icon. A null button is skipped.
	 */
	private void configureTocViewToolItem() {
		if (tocViewButton != null) {
			String imagePath = null;

			if (tocViewButton.isSelected()) {
				tocViewButton.setBackgroundColor(getBackgroundColor());
				imagePath = "icons/content/content_on.png";
			} else {
				tocViewButton.setBackgroundColor(Color.TRANSPARENT);
				imagePath = "icons/content/content_off.png";
			}

			Bitmap tocViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imagePath).getObject();
			tocViewButton.setImageBitmap(tocViewImage);
		}
	}

	private void configureBookmarksViewToolItem() {
		if (bookmarksViewButton != null) {
			String imagePath = null;

			if (bookmarksViewButton.isSelected()) {
				bookmarksViewButton.setBackgroundColor(getBackgroundColor());
				imagePath = "icons/content/collection_bookmarks_on.png";
			} else {
				bookmarksViewButton.setBackgroundColor(Color.TRANSPARENT);
				imagePath = "icons/content/collection_bookmarks_off.png";
			}

			Bitmap bookmarksViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imagePath).getObject();
			bookmarksViewButton.setImageBitmap(bookmarksViewImage);
		}
	}

	private void configureNoteViewToolItem() {
		if (noteViewButton != null) {
			String imagePath = null;

			if (noteViewButton.isSelected()) {
				noteViewButton.setBackgroundColor(getBackgroundColor());
				imagePath = "icons/content/postit_collection_on.png";
			} else {
				noteViewButton.setBackgroundColor(Color.TRANSPARENT);
				imagePath = "icons/content/postit_collection_off.png";
			}

			Bitmap notesViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imagePath).getObject();
			noteViewButton.setImageBitmap(notesViewImage);
		}
	}

	private void configureSearchViewToolItem() {
		if (searchViewButton != null) {
			String imagePath = null;

			if (searchViewButton.isSelected()) {
				searchViewButton.setBackgroundColor(getBackgroundColor());
				imagePath = "icons/content/search_on.png";
			} else {
				searchViewButton.setBackgroundColor(Color.TRANSPARENT);
				imagePath = "icons/content/search_off.png";
			}

			Bitmap searchViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imagePath).getObject();
			searchViewButton.setImageBitmap(searchViewImage);
		}
	}

	private void configureResourcesViewToolItem() {
		if (resourcesTocViewButton != null) {
			String imagePath = null;

			if (resourcesTocViewButton.isSelected()) {
				resourcesTocViewButton.setBackgroundColor(getBackgroundColor());
				imagePath = "icons/content/media_on.png";
			} else {
				resourcesTocViewButton.setBackgroundColor(Color.TRANSPARENT);
				imagePath = "icons/content/media_off.png";
			}

			Bitmap resourcesTocViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imagePath).getObject();
			resourcesTocViewButton.setImageBitmap(resourcesTocViewImage);
		}
	}

	private void configureExerciseTocViewToolItem() {
		if (exerciseTocViewButton != null) {
			String imagePath = null;

			if (exerciseTocViewButton.isSelected()) {
				exerciseTocViewButton.setBackgroundColor(getBackgroundColor());
				imagePath = "icons/content/understood_on.png";
			} else {
				exerciseTocViewButton.setBackgroundColor(Color.TRANSPARENT);
				imagePath = "icons/content/understood_off.png";
			}

			Bitmap exerciseTocViewImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imagePath).getObject();
			exerciseTocViewButton.setImageBitmap(exerciseTocViewImage);
		}
	}

	/**
	 * All detail fragments go into the same container. commitAllowingStateLoss lets the commit go
	 * ahead even after the activity has saved its state, without throwing.
	 */
	private void addDetailViewFragments() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.add(R.id.detailViewContent, eBookDetailViewFragment);
		fragmentTransaction.add(R.id.detailViewContent, exerciseDetailViewFragment);

		if (resourceDetailViewFragment != null) {
			fragmentTransaction.add(R.id.detailViewContent, resourceDetailViewFragment);
		}

		if (noteDetailViewFragment != null) {
			fragmentTransaction.add(R.id.detailViewContent, noteDetailViewFragment);
		}

		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Hides every master fragment in its own transaction and commits it at once.
	 */
	private void hideAllMasterViewFragments() {
		FragmentTransaction tx = fragmentManager.beginTransaction();

		tx.hide(courseTocFragment);
		tx.hide(courseBookmarksFragment);
		tx.hide(courseNoteFragment);
		tx.hide(courseSearchFragment);
		tx.hide(exerciseTocFragment);

		if (resourcesTocFragment != null) {
			tx.hide(resourcesTocFragment);
		}

		tx.commitAllowingStateLoss();
	}

	/**
	 * Every master fragment goes into the same container; hideAllMasterViewFragments is then used
	 * so that none shows until updateSplitview picks one.
	 */
	private void addMasterViewFragments() {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.add(R.id.masterViewContent, courseTocFragment);
		fragmentTransaction.add(R.id.masterViewContent, courseBookmarksFragment);
		fragmentTransaction.add(R.id.masterViewContent, courseNoteFragment);
		fragmentTransaction.add(R.id.masterViewContent, courseSearchFragment);
		fragmentTransaction.add(R.id.masterViewContent, exerciseTocFragment);

		if (resourcesTocFragment != null) {
			fragmentTransaction.add(R.id.masterViewContent, resourcesTocFragment);
		}

		hideAllMasterViewFragments();
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Done in two transactions: one commits the hiding of all master fragments, then a second
	 * shows the chosen one.
	 */
	private void showMasterView(Fragment showFragment) {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		hideAllMasterViewFragments();
		fragmentTransaction.show(showFragment);

		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * The splitter is visible only when the master pane is. The eBook detail then rebuilds its
	 * tool items into the detail row that updateSplitview just emptied, using the shared button
	 * params and paddings.
	 */
	@Override
	protected void loadEBookDetail(boolean showDetailView) {
		super.loadEBookDetail(showDetailView);

		splitPaneLayout.setSplitterVisibility(!showDetailView);
		eBookDetailViewFragment.updateToolbar(detailViewTabsRow, toolbarButtonLayoutParams, toolbarButtonPadVertical, toolbarButtonPadSide, getActivity());
	}

	@Override
	protected void loadExerciseDetail(boolean showDetailView) {
		super.loadExerciseDetail(showDetailView);

		splitPaneLayout.setSplitterVisibility(!showDetailView);
		exerciseDetailViewFragment.updateToolbar(detailViewTabsRow, toolbarButtonLayoutParams, toolbarButtonPadVertical, toolbarButtonPadSide, getActivity());
	}

	/**
	 * No toolbar update happens here, so the detail tab row stays empty while the resources detail
	 * is shown.
	 */
	@Override
	protected void loadResourcesDetail(boolean showDetailView) {
		super.loadResourcesDetail(showDetailView);

		splitPaneLayout.setSplitterVisibility(!showDetailView);
	}

	/**
	 * Collapsing saves the splitter fraction before moving it to zero; reopening restores it. For
	 * example, if the user dragged to 0.45, collapsing stores 0.45 and reopening returns there.
	 * Before any collapse, reopening uses the default 0.3.
	 */
	@Override
	protected void loadDetail(Fragment targetFragment, boolean showDetailView) {
		if (showDetailView) {
			// remember position
			splitterPosition = splitPaneLayout.getSplitterPositionPercent();

			// move splitter to zero = hide master view
			splitPaneLayout.setSplitterPositionPercent(0f, this);
			masterViewLayout.setVisibility(LinearLayout.GONE);

			// just in case
			splitPaneLayout.setSplitterVisibility(false);
		} else {
			// restore the remembered position
			splitPaneLayout.setSplitterPositionPercent(splitterPosition, this);
			masterViewLayout.setVisibility(LinearLayout.VISIBLE);
			splitPaneLayout.setSplitterVisibility(true);
		}

		super.loadDetail(targetFragment, showDetailView);
	}

	/**
	 * Refills the given row with the tabs the current issue allows. Each hide flag comes from an
	 * issue property, with a default.
	 */
	private void updateMasterTableMenu(ViewGroup parent) {
		boolean hideContent = false;
		boolean hideBookmarks = false;
		boolean hideNotes = false;
		boolean hideSearch = false;
		boolean hideResources = false;
		boolean hideExercises = false;

		parent.removeAllViews();

		ILPIssueDef issue = getCurrentIssue();
		// With no current issue every flag stays false, so every created tab is shown.
		if (issue != null) {
			hideContent = !issue.propertyBooleanWithName_defaultValue("tocShowContent", true);
			hideBookmarks = !issue.propertyBooleanWithName_defaultValue("tocShowBookmark", true);
			hideNotes = !issue.propertyBooleanWithName_defaultValue("tocShowNotes", true);
			hideSearch = !issue.propertyBooleanWithName_defaultValue("tocShowSearch", true);
			// Unlike the other tabs, exercises are hidden unless the issue property turns them on,
			// and resources need a feature access grant (default false).
			hideResources = !ILPBookHelper.hasFeatureAccess_forIssue(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOC_SHOW_RESOURCES, issue, false);
			hideExercises = !issue.propertyBooleanWithName_defaultValue("tocShowExercises", false);
		}

		// Tabs are added in a fixed order: topics, bookmarks, notes, search, resources, exercises.
		// The bookmarks, search, resources and exercise tabs also need their button to exist.
		if (hideContent == false) {
			parent.addView(tocViewButton);
		}
		if (hideBookmarks == false && hasShowBookmarks()) {
			parent.addView(bookmarksViewButton);
		}
		if (hideNotes == false) {
			parent.addView(noteViewButton);
		}
		if (hideSearch == false && hasShowSearch()) {
			parent.addView(searchViewButton);
		}
		if (hideResources == false && resourcesTocViewButton != null) {
			parent.addView(resourcesTocViewButton);
		}
		if (hideExercises == false && exerciseTocViewButton != null) {
			parent.addView(exerciseTocViewButton);
		}
	}

	/**
	 * First click on another tab opens it with the master pane shown. A click on the selected tab
	 * sets hide to true and collapses the master, which also deselects that tab. The next click
	 * then finds it unselected, resets hide to false and reopens the master.
	 */
	@Override
	public void onClick(View button) {
		// clicking the selected tab again toggles the master view
		if (button.isSelected()) {
			hideMasterViewFragment = !hideMasterViewFragment;
		} else {
			hideMasterViewFragment = false;
		}

		updateSplitview(button, hideMasterViewFragment);
	}

	/**
	 * The topic and note buttons are always created, so they are cleared without a null check.
	 */
	private void deselectButtons() {
		tocViewButton.setSelected(false);

		if (bookmarksViewButton != null) {
			bookmarksViewButton.setSelected(false);
		}

		noteViewButton.setSelected(false);

		if (searchViewButton != null) {
			searchViewButton.setSelected(false);
		}

		if (resourcesTocViewButton != null) {
			resourcesTocViewButton.setSelected(false);
		}

		if (exerciseTocViewButton != null) {
			exerciseTocViewButton.setSelected(false);
		}
	}

	/**
	 * Checks the tabs in fixed order and returns the first selected one, or null when none is
	 * selected.
	 */
	private ImageView getSelectedButton() {
		if (tocViewButton.isSelected()) {
			return tocViewButton;
		} else if (bookmarksViewButton != null && bookmarksViewButton.isSelected()) {
			return bookmarksViewButton;
		} else if (noteViewButton.isSelected()) {
			return noteViewButton;
		} else if (searchViewButton != null && searchViewButton.isSelected()) {
			return searchViewButton;
		} else if (resourcesTocViewButton != null && resourcesTocViewButton.isSelected()) {
			return resourcesTocViewButton;
		} else if (exerciseTocViewButton != null && exerciseTocViewButton.isSelected()) {
			return exerciseTocViewButton;
		}

		return null;
	}

	/**
	 * Reads the item from event properties. "image" wins over "label". "replace" is parsed as a
	 * boolean, default false. "command" becomes the click action.
	 */
	private void addCommandToolItem(Map<String, Object> properties) {
		String itemId = (String) properties.get("itemId");
		String label = (String) properties.get("label");
		String tooltip = (String) properties.get("tooltip");
		String imageKey = (String) properties.get("image");
		boolean replaceImage = ConverterUtil.convertToBoolean_defaultValue((String) properties.get("replace"), false);
		String commandUrl = (String) properties.get("command");

		View newToolItemLabel = null;

		if (imageKey != null) {
			Bitmap imageRef = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imageKey).getObject();
			newToolItemLabel = createCommandToolImageItem(itemId, imageRef, replaceImage);
		} else {
			newToolItemLabel = createCommandToolLabelItem(itemId, label);
		}

		// The item is placed only while a detail fragment is visible. Otherwise it is still
		// created and kept in the map, but not shown.
		Fragment currentVisibleFragment = getCurrentVisibleFragment();

		if (currentVisibleFragment != null) {
			// An empty command leaves the item with no click listener, which also clears one set
			// by an earlier event for the same id.
			if (StringHelper.isEmpty(commandUrl)) {
				newToolItemLabel.setOnClickListener(null);
			} else {
				newToolItemLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each click posts "handleCommand" with the current course's id and
						// reference plus the command string; the current issue is looked up at
						// click time.
						Map<String, Object> properties = new HashMap<String, Object>();
						properties.put("courseId", getCurrentIssue().getCourse().getCourseId());
						properties.put("courseReference", getCurrentIssue().getCourse().getReference());
						properties.put("command", commandUrl);

						eventBroker.post("handleCommand", properties);
					}
				});
			}

			newToolItemLabel.setContentDescription(LocalizedString.getInstance().lookup(tooltip));

			LinearLayout commandToolsLayout = (LinearLayout) getActivity().findViewById(R.id.commandTools);
			// An item already in a layout, as when an event reuses an existing id, is not added a
			// second time.
			if (commandToolsLayout != null && newToolItemLabel.getParent() == null) {
				commandToolsLayout.addView(newToolItemLabel);
			}
		} else {
			logger.warn("Could not add command tool item, current visibile fragment is null");
		}
	}

	/**
	 * Reuses the view stored for this id or creates a 20 sp, centred text view and stores it. The
	 * text is set through runOnUiThread, which runs at once when already on the UI thread.
	 */
	private View createCommandToolLabelItem(String itemId, String label) {
		TextView newToolItemLabel = null;

		if (commandToolItemMap.containsKey(itemId)) {
			newToolItemLabel = (TextView) commandToolItemMap.get(itemId);
		} else {
			newToolItemLabel = new TextView(getActivity());
			newToolItemLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			newToolItemLabel.setTextColor(getResources().getColor(R.color.font_light_bg));
			newToolItemLabel.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// Right margin of 20 raw pixels, not scaled by density.
			textViewParams.setMargins(0, 0, 20, 0);
			newToolItemLabel.setLayoutParams(textViewParams);
			commandToolItemMap.put(itemId, newToolItemLabel);
		}

		if (newToolItemLabel != null) {
			final TextView labelItem = newToolItemLabel;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					labelItem.setText(label);
				}
			});
		}

		return newToolItemLabel;
	}

	/**
	 * An existing view for the id gets the new bitmap only when replaceImage is true; a new view
	 * always gets it, with the same margins as label items.
	 */
	private View createCommandToolImageItem(String itemId, Bitmap image, boolean replaceImage) {
		ImageView newToolItemLabel = null;

		if (commandToolItemMap.containsKey(itemId)) {
			newToolItemLabel = (ImageView) commandToolItemMap.get(itemId);
			if (replaceImage) {
				newToolItemLabel.setImageBitmap(image);
			}
		} else {
			newToolItemLabel = new ImageView(getActivity());
			commandToolItemMap.put(itemId, newToolItemLabel);

			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			textViewParams.setMargins(0, 0, 20, 0);
			newToolItemLabel.setLayoutParams(textViewParams);

			newToolItemLabel.setImageBitmap(image);
		}

		return newToolItemLabel;
	}

	/**
	 * Unknown ids are ignored. The map entry is dropped only when the command tool layout is
	 * found, so a failed removal can be retried with the same id.
	 */
	private void removeCommandToolItem(String itemId) {
		if (commandToolItemMap.containsKey(itemId)) {
			View removedToolItem = commandToolItemMap.get(itemId);

			LinearLayout commandToolsLayout = (LinearLayout) getActivity().findViewById(R.id.commandTools);
			if (commandToolsLayout != null) {
				commandToolsLayout.removeView(removedToolItem);
				commandToolItemMap.remove(itemId);
			} else {
				logger.warn("Could not remove command tool item from fragment");
			}
		}
	}

	/**
	 * Applies the same logo rule as onResume, but reads the orientation from the new
	 * configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ImageView logoBarImageView = (ImageView) view.findViewById(R.id.logoBar);
		boolean showLogoInToolbar = ApplicationConfig.instance().getBoolean("ILPView.image.toolbar.mandant.logo", false);

		if (showLogoInToolbar && logoBarImageView != null) {
			// hide mandant logo on portrait mode. we dont have enough space here
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_SQUARE:
				logoBarImageView.setVisibility(View.GONE);
				break;

			default:
				logoBarImageView.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			logoBarImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Forwards size changes to the eBook, exercise and, when present, resource detail fragments.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		eBookDetailViewFragment.windowResized();
		exerciseDetailViewFragment.windowResized();

		if (resourceDetailViewFragment != null) {
			resourceDetailViewFragment.windowResized();
		}
	}
}
