/*
 * Shows one e-book topic at a time in a web view and ties the detail and topic-settings view
 * controllers to toolbar buttons and broker events. A single handler registered in hookToEvents
 * receives events from elsewhere in the app, drops those for another course, and then loads,
 * reloads, filters, prints or stores topics. Topic loads started here go through loadTopic, which
 * records the topic in currentTopic, hands it to detailVC and refreshes the associate button;
 * bookmarks, issue lookups, paging and toolbar icons all read currentTopic. The topic filter and
 * the dashboard overlay the topic page, and the filter-displayed flag decides whether a finished
 * page load goes to both controllers or only to the settings one. Button fields stay null until
 * updateToolbar builds the toolbar with an activity.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.miretec.ilp.android.base.dlg.TopicPopupDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.ILPFilePickerContext;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPAbstractSettingsViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;
import ch.miretec.ilp.vc.ILPTopicSettingsViewController;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class EBookDetailViewFragment extends AbstractDetailViewFragment implements ILPEBookDetailViewController.EBookDetailViewControllerDelegate {

	private static ILogger logger = ILPLogManager.getLogger(EBookDetailViewFragment.class);

	/**
	 * Created by the view-controller factory in initControllers and set to null in onDestroyView.
	 */
	protected ILPEBookDetailViewController detailVC;
	/**
	 * Drives the filter and search page shown over the topic, and is also consulted for each
	 * web-view navigation and page-load finish.
	 */
	private ILPTopicSettingsViewController topicSettingsVC;

	/**
	 * The four button fields stay null until updateToolbar builds the toolbar; the two history
	 * buttons are created only when the page-history option is on.
	 */
	private ImageView previousTopicButton;
	private ImageView nextTopicButton;
	private ImageView bookmarkViewButton;
	private ImageView associateViewButton;

	/**
	 * Topic shown in the web view; loadTopic sets it before the controller loads it, and the
	 * bookmark, associate, issue and paging logic read it.
	 */
	protected ILPTopic currentTopic;

	@Override
	protected ILPIssueDef currentIssue() {
		// Null while no topic has been loaded, so the toolbar builders then pass a null issue.
		return currentTopic != null ? currentTopic.getIssue() : null;
	}

	@Override
	protected void initControllers() {
		super.initControllers();

		topicSettingsVC = new ILPTopicSettingsViewController(this);
		detailVC = ILPViewRegistry.instance().getViewControllerFactory().createEBookDetailViewController();
		// Activated here and deactivated when a removeController event arrives.
		detailVC.getAdditionalViewController().activated();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.e_book_detail_view_fragm, container, false /* attachToRoot */);
		// The inflated root is kept in the inherited view field, and notices from the shared view
		// helper are placed into its notice_view child.
		ILPBaseRegistry.instance().getViewHelper().setParentView(view.findViewById(R.id.notice_view));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Zoom support is set up after the base class has finished its own view setup.
		setSupportZoom();
	}

	/* ---------- tool bar -------- */

	public void updateToolbar(ViewGroup toolbarContainer, LinearLayout.LayoutParams defaultLayout, int screenWidth,
			int screenHeight, Activity mActivity) {
		// Without an activity nothing can be built, and the toolbar and activity fields keep their
		// old values.
		if (mActivity == null) {
			return;
		}
		// Both fields must be set before the create methods run, because those methods build every
		// view with mActivity.
		this.toolbarContainer = toolbarContainer;
		this.mActivity = mActivity;
		
		// page navigation
		if (ApplicationConfig.instance().getBoolean("ILPView.show.page.history", false)) {
			// Defaults to off when the configuration key is missing; the history group is added
			// before the controls, so it comes first in the container.
			toolbarContainer.addView(createPageNavigationToolbar(defaultLayout, screenWidth, screenHeight));
		}

		// controls
		LinearLayout controlsGroup = createControlsToolbar(defaultLayout, screenWidth, screenHeight);
		toolbarContainer.addView(controlsGroup);
	}

	/**
	 * Builds back and forward buttons over the accessed-topic history kept by detailVC. Both start
	 * disabled at half alpha, and configurePageHistoryToolItems later enables them from the page
	 * navigation controller.
	 */
	protected LinearLayout createPageNavigationToolbar(final LinearLayout.LayoutParams defaultLayout, int screenWidth, int screenHeight) {
		LinearLayout buttonLayout = new LinearLayout(mActivity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT;
		buttonLayout.setLayoutParams(params);

		previousTopicButton = new ImageView(mActivity);
		previousTopicButton.setLayoutParams(defaultLayout);
        previousTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailVC.navigatePreviousAccessedTopic();
            }
        });

        // Icons come from the application config as objects that are cast to Bitmap.
        previousTopicButton.setImageBitmap((Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/edit/navigate_undo.png").getObject());
		previousTopicButton.setEnabled(false);
		previousTopicButton.setAlpha(0.5F);
		buttonLayout.addView(previousTopicButton);

		nextTopicButton = new ImageView(mActivity);
		nextTopicButton.setLayoutParams(defaultLayout);
		nextTopicButton.setImageBitmap((Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/edit/navigate_redo.png").getObject());
		nextTopicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailVC.navigateNextAccessedTopic();
			}
		});
		nextTopicButton.setEnabled(false);
		nextTopicButton.setAlpha(0.5F);
		buttonLayout.addView(nextTopicButton);

		return buttonLayout;
	}

	/**
	 * Nests a right-aligned, wrap-content button row inside a right-aligned RelativeLayout, so the
	 * buttons gather at the right edge of the full-width group. Buttons come in the order
	 * appearance, marker, post-it, silent mode, bookmark, associate; the inherited init methods
	 * receive the row for the first four.
	 */
	protected LinearLayout createControlsToolbar(final LinearLayout.LayoutParams defaultLayout, int screenWidth, int screenHeight) {
		LinearLayout controlsGroup = new LinearLayout(mActivity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.RIGHT;
		controlsGroup.setLayoutParams(params);

		RelativeLayout relativeLayout = new RelativeLayout(mActivity);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.setGravity(Gravity.RIGHT);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeLayout.setLayoutParams(rParams);
		LinearLayout buttonLayout = new LinearLayout(mActivity);
		LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		bParams.gravity = Gravity.RIGHT;
		buttonLayout.setLayoutParams(bParams);
		relativeLayout.addView(buttonLayout);
		controlsGroup.addView(relativeLayout);

		initAppearanceButton(defaultLayout, buttonLayout);
		initMarkerButton(defaultLayout, buttonLayout, currentIssue());
		initPostitButton(defaultLayout, buttonLayout, currentIssue());
		initSilentViewButton(defaultLayout, buttonLayout);
		// detailVC is null after onDestroyView; in that case the silent-mode button keeps whatever
		// state its init method gave it.
		if (detailVC != null) {
			configureSilentModeToolItem(detailVC.isSilentModus());
		}

		bookmarkViewButton = new ImageView(mActivity);
		bookmarkViewButton.setImageBitmap((Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/edit/bookmark_off.png").getObject());
		bookmarkViewButton.setLayoutParams(defaultLayout);
		bookmarkViewButton.setScaleType(ImageView.ScaleType.FIT_XY);
		// Does nothing while no topic is loaded, which leaves the off icon set just above.
		configureBookmarkToolItem();
		bookmarkViewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EBookDetailViewFragment.this.onBookmarkAction();
			}
		});
		buttonLayout.addView(bookmarkViewButton);

		associateViewButton = new ImageView(mActivity);
		associateViewButton.setImageBitmap((Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/exercises/solution_off.png").getObject());
		associateViewButton.setLayoutParams(defaultLayout);
		// Returns early while no topic is loaded, so the button keeps the off icon until the next
		// loadTopic reconfigures it.
		configureAssociateToolItem();
		associateViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailVC.toggleAssociate();
			}
		});
		buttonLayout.addView(associateViewButton);

		return controlsGroup;
	}

	/* ---------- util functions -------- */

	public void onBookmarkAction() {
		// Toggles from the topic's current flag: a bookmarked topic is unmarked and an unmarked
		// one is bookmarked.
		boolean marked = !currentTopic.isBookmarked();

		try {
			ILPCourseManager.instance().markTopic_bookmarked(currentTopic, marked);
		}
		catch (PersistenceException e) {
			logger.warn("Could not bookmark current topic: " + currentTopic.getTitle() + ". Reason: " + e);
		}
		reloadTocAndFocusOn(currentTopic);
		configureBookmarkToolItem();
	}

	@Override
	public void onSilentAction() {
		// Content and scroll position are stored before the mode flips; the topic is then reloaded
		// with force so it renders in the new mode.
		detailVC.storeCurrentModel();
		detailVC.storeScrollPosition();
		detailVC.setSilentModus(!detailVC.isSilentModus());
		configureSilentModeToolItem(detailVC.isSilentModus());
		loadCurrentTopic(true);
	}

	@Override
	protected boolean doShouldStartLoadWithRequest(NSURLRequest request) {
		// The navigation type is derived from the request before the controller is reinitialised
		// with the current web view and topic.
		WebHelper.UIWebViewNavigationType navigationType = getWebView().detectNavigationTypeUsingRequest(request);
		detailVC.initializeViewController(getWebView(), currentTopic, this);
		boolean shouldStart = detailVC.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, navigationType);
		if (shouldStart) {
			// The topic-settings controller is asked only when detailVC allows the load, so either
			// controller can stop it.
			shouldStart = topicSettingsVC.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, navigationType);
		}
		return shouldStart;
	}

	@Override
	protected void webViewDidFinishLoad() throws SystemException {
		// While the filter overlays the topic, only the settings controller is told. Otherwise
		// detailVC finishes the topic page and updates the marker colour first.
		if (!isFilterDisplayed()) {
			detailVC.webViewDidFinishLoad(getWebView(), currentTopic);
			detailVC.updateMarkerColor();
			topicSettingsVC.webViewDidFinishLoad();

			// scroll the freshly loaded topic back to the top
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The browser may be gone by the time the 200 ms delay has passed, hence the
					// null check.
					if (getBrowser() != null) {
						getBrowser().scrollTo(0, 0);
					}
				}
			}, 200);
		} else {
			topicSettingsVC.webViewDidFinishLoad();
		}
	}

	/* ---------- notifications and events -------- */

	@Override
	protected void hookToEvents() {
		// Base subscriptions come first; this method then adds one shared handler for the fifteen
		// topics subscribed below.
		super.hookToEvents();

		final EventHandler handler = new EventHandler() {
			@Override
			public void handleEvent(Event event) {
                String searchWord = (String) event.getProperty("text");
                ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
                ILPTopic topic = (ILPTopic) event.getProperty("topic");
				// The issue falls back to the topic's issue, so events that carry only a topic are
				// still matched by course.
				issue = issue != null ? issue : topic != null ? topic.getIssue() : null;

				String courseId = (String) event.getProperty("courseId");
				String courseReference = (String) event.getProperty("courseReference");
				// Course id and reference fall back to the issue's course when the event does not
				// carry them.
				courseId = courseId != null ? courseId : issue != null ? issue.getCourse().getCourseId() : null;
				courseReference = courseReference != null ? courseReference : issue != null ? issue.getCourse().getReference() : null;

				// Events for an issue whose course differs from the current topic's course are
				// ignored.
				if (issue != null && currentTopic != null && !currentTopic.getIssue().getCourse().equals(issue.getCourse())) {
					return;
				}

				// The event is ignored only when both the id and the reference differ. Example: an
				// event with id B and reference r1 while the current course has id A and reference
				// r1 passes, because the references match.
				if (currentIssue() != null && courseId != null && !currentIssue().getCourse().getCourseId().equals(courseId)
						&& courseReference != null && !currentIssue().getCourse().getReference().equals(courseReference)) {
					return;
				}

				if ("tabActivated".equals(event.getTopic())) {
					detailVC.activated();
				} else if (event.getTopic().equals("tabDeactivating")) {
					viewWillDisappear();
				} else if (event.getTopic().equals("reloadCurrentTopic")) {
					// force is false when the property is absent.
					boolean withDelay = event.getProperty("force") != null ? (Boolean) event.getProperty("force") : false;
					loadCurrentTopic(withDelay);
				} else if (event.getTopic().equals("menuGlossar")) {
					menuGlossaryAction();
				} else if (event.getTopic().equals("menuSearchGoogle")) {
					ILPViewRegistry.instance().getViewMediator().searchWithGoogle(searchWord);
				} else if (event.getTopic().equals("menuSearchWiki")) {
					ILPViewRegistry.instance().getViewMediator().searchWithWiki(searchWord);
				} else if (event.getTopic().equals("menuSearchLexikon")) {
					ILPViewRegistry.instance().getViewMediator().searchWithLexikon(searchWord);
				} else if (event.getTopic().equals("showIssueInfo")) {
					loadIssueInfo(issue);
				} else if (event.getTopic().equals("storeCurrentTopic") && currentTopic != null) {
					// Storing runs on the UI thread and is skipped when no topic is loaded. In
					// that case the event falls through to the branch below, which needs a topic
					// from this course.
					ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
						@Override
						public void run() {
							detailVC.storeUserTopic();
						}
					});
				} else if (event.getTopic().equals("showTopicFilter")) {
					showTopicFilter((String)event.getProperty("searchWord"));
				} else if (event.getTopic().equals("topicFilterReset")) {
					// A fresh aggregator replaces the previous search results.
					topicSettingsVC.setSearchItemAggreagator(new ILPSearchItemAggregator());
				} else if (topic != null && topic.getIssue().getCourse().getCourseId().equals(EBookDetailViewFragment.this.courseId)
						&& topic.getIssue().getCourse().getReference().equals(EBookDetailViewFragment.this.courseReference)) {
					// the topic belongs to the course shown in this fragment
					ILPSearchItem searchItem = (ILPSearchItem) event.getProperty("searchItem");
					// Anchor, scroll position and the heading-scroll flag are set on detailVC
					// before loadTopic, so the load uses them; an empty anchor is ignored.
					String anchor = (String) event.getProperty("anchor");
					Integer scrollPosition = (Integer) event.getProperty("scrollPosition");
					// force defaults to false here as well.
					Boolean force = event.getProperty("force") != null ? (Boolean) event.getProperty("force") : false;
					if (event.getProperty("disableScrollToHeading") != null) {
						detailVC.setDisableScrollToHeading((Boolean) event.getProperty("disableScrollToHeading"));
					}
					if (StringUtils.isNotEmpty(anchor)) {
						detailVC.setAnchor(anchor);
					}
					if (scrollPosition != null) {
						detailVC.setScrollPosition(scrollPosition);
					}
					loadTopic(topic, force, searchItem);
				}
				// These three checks stand apart from the chain above, so they run after whichever
				// branch matched.
				if (event.getTopic().equals("loadTopicAndSynchToc")) {
					loadTopicAndSynchToc(topic);
				}
				if (event.getTopic().equals("printCurrentTopic")) {
					printCurrentTopic();
				}
				if (event.getTopic().equals("removeController")) {
					// Counterpart of the activation done in initControllers.
					detailVC.getAdditionalViewController().deactivate();
				}
			}
		};

		// Without a broker no events arrive, but the handler is still recorded in eventHandlers
		// below.
		if (eventBroker != null) {
			eventBroker.subscribe("loadTopicAndSynchToc", handler);
			eventBroker.subscribe("topicChanged", handler);
			eventBroker.subscribe("reloadCurrentTopic", handler);
			eventBroker.subscribe("storeCurrentTopic", handler);
			eventBroker.subscribe("menuGlossar", handler);
			eventBroker.subscribe("menuSearchGoogle", handler);
			eventBroker.subscribe("menuSearchWiki", handler);
			eventBroker.subscribe("menuSearchLexikon", handler);
			eventBroker.subscribe("showIssueInfo", handler);
			eventBroker.subscribe("removeController", handler);
			eventBroker.subscribe("tabActivated", handler);
			eventBroker.subscribe("tabDeactivating", handler);
			eventBroker.subscribe("showTopicFilter", handler);
			eventBroker.subscribe("topicFilterReset", handler);
			eventBroker.subscribe("printCurrentTopic", handler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		eventHandlers.add(handler);
	}

	private void showTopicFilter(String searchWord) {
		// Toolbar items are disabled and the toolbar hidden while the filter page replaces the
		// topic in the same web view.
		willStartLoadingPage();
		disableAllToolbarItems();
		if (!isFilterDisplayed()) {
			// store current topic if we activate it at the first time
			detailVC.storeCurrentModel();
		}
		// Set before the settings page loads, so webViewDidFinishLoad sends the finish only to the
		// settings controller.
		setFilterDisplayed(true);
		hideToolbarContainer(true);
		topicSettingsVC.initializeViewController(getWebView());
		// The search word is set before the page is built and searched for after it; both steps
		// run only when a word is given.
		if (searchWord != null) {
			topicSettingsVC.setSearchWord(searchWord);
		}
		topicSettingsVC.showTopicSettings(ILPAbstractSettingsViewController.PageNavigation.SEARCH, currentIssue());
		if (searchWord != null) {
			topicSettingsVC.searchAndSelectSearchWord(searchWord);
		}
	}

	@Override
	public Object getViewController() {
		// Null after onDestroyView.
		return this.detailVC;
	}

	/* ---- topic loading -------- */

	public void loadTopic(ILPTopic topic, boolean force, ILPSearchItem searchItem) {
		// A null topic is ignored, which lets loadCurrentTopic run safely before any topic has
		// been loaded.
		if (topic == null) {
			return;
		}
		// topic equality triggers should always reload the topic
		if (isFilterDisplayed() && currentTopic == topic) {
			// Example: the filter is shown over topic T and T is requested again with force false;
			// force becomes true, so T is loaded again in place of the filter.
			force = true;
		}
		// Shows the toolbar again, undoing hideToolbarContainer(true) from showTopicFilter.
		hideToolbarContainer(false);
		// The controller is initialised with the previously shown topic, because currentTopic is
		// replaced only inside the try below.
		detailVC.initializeViewController(this.getWebView(), currentTopic, this);
		if (searchItem != null) {
			detailVC.setCurrentSearchItem(searchItem);
		}
		try {
			// Assigned before the load, so the field holds the new topic even when loading throws.
			currentTopic = topic;
			detailVC.loadTopic(topic, force);
		} catch (Throwable e) {
			// Any throwable is caught: a localized warning is shown, the error is logged, and the
			// steps below still run.
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.topic.load.error");
			logger.error("Could not load topic: " + topic, e);
		}
		// The filter flag is cleared whether or not the load succeeded.
		setFilterDisplayed(false);
		configureAuthorizationView();
	}

	private void configureAuthorizationView() {
		// The associate button exists only after updateToolbar.
		if (associateViewButton != null) {
			configureAssociateToolItem();
		}
	}

	public void loadIssueInfo(ILPIssueDef issue) {
		if (issue == null) {
			return;
		}

		detailVC.loadInfoPage(issue);
	}

	/* ---------- helper functions -------- */

	@Override
	public void loadTopicAndSynchToc(ILPTopic topic) {
		// Loads without forcing, then asks the TOC to select the same topic.
		loadTopic(topic, false /* force */, null);
		synchToc(topic);
	}

	@Override
	public void openPopupWithTopic(ILPTopic currentTopic) {
		// The parameter shadows the field, so the popup shows the topic passed in, which need not
		// be the displayed one.
		TopicPopupDialog popup = new TopicPopupDialog();
		popup.setCurrentTopic(currentTopic);
		popup.show(getFragmentManager(), "TopicPopupDialog");
	}

	/* ---------- context menu and helper functions -------- */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public void menuGlossaryAction() {
		detailVC.menuGlossaryAction();
	}

	/* ---------- configure tool items -------- */

	protected void configureAssociateToolItem() {
		if (currentTopic == null) {
			return;
		}
		// The button is offered when the course or the issue has an associated counterpart; with
		// neither, it is hidden and disabled.
		boolean courseAssociated = ILPBookHelper.associateCourseForCourse(currentTopic.getIssue().getCourse()) != null;
		boolean issueAssociated = ILPBookHelper.associateIssueForIssue(currentTopic.getIssue()) != null;
		if (!courseAssociated && !issueAssociated) {
			associateViewButton.setVisibility(View.GONE);
			associateViewButton.setEnabled(false);
			associateViewButton.setAlpha(alphaForDisabled);
		} else {
			associateViewButton.setVisibility(View.VISIBLE);
			String icon = "icons/exercises/solution_off.png";
			// The course association takes precedence over the issue one. Only a course whose
			// contentType property is Workbook-Solution gets the on icon; every other case uses
			// the off icon.
			if (courseAssociated) {
				if ("Workbook-Solution".equals(currentTopic.getIssue().getCourse().propertyStringWithName_defaultValue("contentType", null))) {
					icon = "icons/exercises/solution_on.png";
				}
				associateViewButton.setImageBitmap((Bitmap)ApplicationConfig.instance().getUIImageForKey(icon).getObject());
				associateViewButton.setEnabled(true);
				associateViewButton.setAlpha(alphaForEnabled);
			} else if (issueAssociated) {
				associateViewButton.setImageBitmap((Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/exercises/solution_off.png").getObject());
				associateViewButton.setEnabled(true);
				associateViewButton.setAlpha(alphaForEnabled);
			}
		}
	}

	@Override
	public void configureBookmarkToolItem() {
		// Either can be null: no topic loaded yet, or the toolbar not built.
		if (currentTopic == null || bookmarkViewButton == null) {
			return;
		}
		String icon = currentTopic.isBookmarked() ? "icons/edit/bookmark_on.png" : "icons/edit/bookmark_off.png";
		bookmarkViewButton.setImageBitmap((Bitmap)ApplicationConfig.instance().getUIImageForKey(icon).getObject());
	}

	@Override
	public void configurePageHistoryToolItems() {
		// Runs on the UI thread, so callers on any thread may use it; alpha 1.0 or 0.5 matches the
		// disabled look the buttons get at creation.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (previousTopicButton != null) {
					boolean enabled = detailVC.getPageNavigationController().mayNavigatePrevious();
					previousTopicButton.setEnabled(enabled);
					previousTopicButton.setAlpha(enabled ? 1.0F : 0.5F);
				}
				if (nextTopicButton != null) {
					boolean enabled = detailVC.getPageNavigationController().mayNavigateNext();
					nextTopicButton.setEnabled(enabled);
					nextTopicButton.setAlpha(enabled ? 1.0F : 0.5F);
				}
			}
		});
	}

	@Override
	public void synchToc(ILPTopic topic) {
		// Sends the topic to synchToc subscribers through the broker, with markPreviousAsProcessed
		// always true from here.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("topic", topic);
		properties.put("markPreviousAsProcessed", true);
		eventBroker.post("synchToc", properties);
	}

	@Override
	public void loadCurrentTopic(boolean force) {
		// Reloads the current topic; does nothing when none is loaded.
		loadTopic(currentTopic, force, null);
	}

	private void reloadTocAndFocusOn(ILPTopic topic) {
		// Subscribers of reloadTopics receive the topic to focus on after the reload.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("topic", topic);
		eventBroker.post("reloadTopics", properties);
	}

	@Override
	protected void loadPreviousModel() {
		ILPTopic topic = null;
		try {
			// Asks for the neighbouring topic in descending order; when there is none or the fetch
			// fails, nothing is loaded.
			topic = ILPCourseManager.instance().fetchSuccessorOfTopic_ascending(currentTopic, false /* ascending */);
		}
		catch (PersistenceException e) {
			logger.error(String.format(Locale.ENGLISH, "Can't fetchTopicWithOrder. Exception: %s", e.getMessage()));
		}
		if (topic != null) {
			loadTopicAndSynchToc(topic);
		}
	}

	@Override
	protected void loadNextModel() {
		try {
			// Neighbour in ascending order; when there is none, the user may be offered the next
			// issue instead.
			ILPTopic topic = ILPCourseManager.instance().fetchSuccessorOfTopic_ascending(currentTopic, true /* ascending */);
			if (topic == null) {
				// now check if we have next issue.
				final ILPIssueDef nextIssue = ILPCourseManager.instance().fetchNextIssue(currentTopic.getIssue());
				if (nextIssue != null) {
					// The prompt names the next issue; choosing no or cancel does nothing.
					String text = LocalizedString.getInstance().lookup("message.navigate.nextIssue", nextIssue.getTitle());
					ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback(text, new ViewHelper.OnResultCallback() {
						@Override
						public void onCancel() {
						}
						@Override
						public void onNo() {
						}
						@Override
						public void onYes() {
							try {
								// navigate to next issue
								ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(nextIssue, currentTopic.getIssue());
								// After switching issues, the first topic of the new issue is
								// loaded and synced to the TOC; failures are logged as warnings.
								ILPTopic topic = ILPCourseManager.instance().fetchFirstTopicInIssue(nextIssue);
								if (topic != null) {
									loadTopicAndSynchToc(topic);
								}
							} catch (Exception e) {
								logger.warn("Could not detect next topic, reason: " + e);
							}
						}
					});
				}
			}
			// Null here when no successor was found; that case is covered by the prompt above.
			if (topic != null) {
				loadTopicAndSynchToc(topic);
			}
		}
		catch (Exception e) {
			logger.error(String.format(Locale.ENGLISH, "Can't fetchTopicWithOrder. Exception: %s", e.getMessage()));
		}
	}
	


	/* ---------- unused delegate methods ------ */

	@Override
	public void changeDelegateSize() {
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public void callJSFunction(String function, String localizedLabel) {
	}

	@Override
	protected void configureForCurrentModel() {
	}

	@Override
	public void disableToolbar() {
	}

	/**
	 * Casts the browser to ExtendedWebView to switch its text-selection menu on or off.
	 */
	@Override
	public void enableContextMenu(boolean enable) {
		((ExtendedWebView)getBrowser()).enableTextSelectionMenu(enable);
	}

	@Override
	public void enableToolbar() {
	}

	@Override
	public String getBrowserId() {
		return null;
	}

	@Override
	public void pickPictureUsingCallback(final ILPAbstractDetailViewController detailViewController, final String reference) {
		detailVC.storeUserTopic();
		resourceHelper.presentImagePicker(this);
	}

	@Override
	public void populatePicture(ILPAbstractDetailViewController detailViewController, String reference, File file, boolean flag) {
	}

	@Override
	public void updatePlacementCursor() {
	}

	@Override
	public void pickPictureAndPopulate(final ILPAbstractDetailViewController detailViewController, final String reference) {
		// The picked file arrives through this callback; a failure is ignored.
		ILPFilePickerContext filePickerContext = new ILPFilePickerContext();
		filePickerContext.setCallback(new ILPFilePickerContext.ILPFilePickerCallback() {
			@Override
			public void onSuccess(String fname) {
				ILPLink link = detailViewController.createImageLink(fname, reference, false, false);
				// The link HTML is written into a buffer and passed, JavaScript-escaped, to
				// imageAddedAsLink in the page, so quotes in the HTML cannot end the string
				// literal.
				if (link != null && link.getFullUrl() != null) {
					StringBuffer sb = new StringBuffer();
					detailViewController.addToolbarViewOrDeleteLink_htmlText_readOnly(link, sb, false /* highlighted */);
					getDetailViewController().getWebView().execute(String.format("imageAddedAsLink('%s');", StringEscapeUtils.escapeJavaScript(sb.toString())));
				}
			}

			@Override
			public void onFailure() {
			}
		});
		ILPBaseRegistry.instance().getResourceHelper().pickFileWithFilePickerContext(filePickerContext);
	}

	@Override
	public void takePicture(String path) {
		// Without camera permission, the user gets an asynchronous notice and no camera is opened.
		if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			logger.error("Could not copy file to external storage, missing permission for CAMERA");
			ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("label.camera.notGranted");
			return;
		}
		detailVC.storeUserTopic();
		resourceHelper.presentCamera(this);
	}

	private void printCurrentTopic() {
		try {
			// The wrapper's native browser is cast to WebView for printing; any failure, including
			// a failed cast, is only logged.
			WebView webView = (WebView)getDetailViewController().getWebView().getNativeBrowser();
			printCurrentPage(webView);
		}
		catch (Exception e) {
			logger.error("Could not print current topic", e);
		}
	}

	@Override
	protected void createImageLinkFromActivityResult(String filePath) {
		// Uses this fragment's course reference for the new link.
		detailVC.createImageLink(filePath, courseReference);
	}

	@Override
	public ILPAbstractDetailViewController getDetailViewController() {
		return detailVC;
	}

	@Override
	public void windowResized() {
		super.windowResized();
		// detailVC is null after onDestroyView.
		if (detailVC != null) {
			detailVC.windowResized();
		}
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		// Editable fields are stored on the UI thread; the user-topic store below runs on the
		// calling thread and only for user topics.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				detailVC.storeAllEditableFields();
			}
		});
		if (currentTopic != null && currentTopic.isUserTopic()) {
			detailVC.storeUserTopic();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		detailVC = null;
	}

	@Override
	public UIWebViewSearchWeb getWebView() {
		// Narrows the base web view type; any other type would throw ClassCastException.
		return (UIWebViewSearchWeb)super.getWebView();
	}

	@Override
	protected AbstractCoreDataModel currentModel() {
		return currentTopic;
	}

	@Override
	protected void showDashboard(String identifier) {
		// Only the topic dashboard is handled; other identifiers are ignored.
		if (!identifier.equals("topic")) {
			return;
		}
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				// On the UI thread, the current topic is stored and toolbar items are disabled
				// before the dashboard is shown for the registry's current issue.
				detailVC.storeCurrentModel();
				disableAllToolbarItems();
				detailVC.showDashboard(ILPBookRegistry.instance().getCurrentIssue());
				// The dashboard overlays the topic like the filter, so loading the same topic again reloads it.
				// Its HTML is posted to the web view while a topic loads at once (as a phone's new contents list
				// does with its recent row), so the flag is posted behind it and holds once the dashboard is shown.
				getBrowser().post(() -> setFilterDisplayed(true));
			}
		});
	}
}
