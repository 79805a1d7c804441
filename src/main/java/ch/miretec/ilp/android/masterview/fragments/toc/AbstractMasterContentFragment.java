/*
 * Builds the shared master panel for a course's table of contents. onCreateView inflates the
 * layout, loads the current course and issue from the book and profile registries, lets subclasses
 * build their toolbar and content viewer, subscribes to broker events and fills the issue header.
 * The toolbar state lives in the dashboard and filter buttons and in the contentFilterState field,
 * and the toggle methods swap the icons to match. Issue changes and dashboard or filter requests
 * go out as events through the EventBroker taken from the hosting activity. The handlers
 * registered here are unregistered in onDestroy.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.dlg.IssueDialog;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPViewMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMasterContentFragment extends Fragment {

	private static ILogger logger = ILPLogManager.getLogger(AbstractMasterContentFragment.class);

	/**
	 * Every handler created in hookToEvents is kept here, so onDestroy can unregister them all in
	 * one call.
	 */
	protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();

	/**
	 * The three display states of the content filter button; setImageFilterToolItem maps each one
	 * to its own icon.
	 */
	public enum ContentFilterState {
		CONTENT_FILTER_STATE_ACTIVE, CONTENT_FILTER_STATE_OFF, CONTENT_FILTER_STATE_DISPLAYED
	};

	/**
	 * Starts as OFF and is assigned only in setContentFilterState, which also swaps the filter
	 * icon.
	 */
	private ContentFilterState contentFilterState = ContentFilterState.CONTENT_FILTER_STATE_OFF;

	/**
	 * Set by configureControls. It keeps its previous value, null on a fresh fragment, when no
	 * course is found or the profile lookup fails. configureViewForCurrentIssue and showDetailView
	 * stop or log when it is null.
	 */
	protected ILPIssueDef currentIssue;
	/**
	 * Together with courseId, this identifies the course for the issue dialog and for matching
	 * tabActivated events. configureControls fills it, and setCourseReference can overwrite it.
	 */
	protected String courseReference;
	protected String courseId;
	protected View masterView;
	/**
	 * Set in onAttach only when the activity implements EventBrokerInterface, so it can be null.
	 * onDestroy clears it.
	 */
	protected EventBroker eventBroker;

	protected TextView contentMenuLabel;
	protected LinearLayout rightOptionContainer;
	protected ImageView allIssuesButton;
	protected ImageView dashboardButton;

	protected ImageView contentFilterButton;

	protected TextView courseTitleLabel;
	protected TextView issueTitleLabel;
	protected TextView courseEditionLabel;

	/**
	 * A subclass that calls setDoSelectRecentRow(false) before the view is built skips the
	 * selectRecentRow call in onCreateView.
	 */
	private boolean doSelectRecentRow = true;

	@Override
	public void onAttach(Activity arg0) {
		super.onAttach(arg0);
		if(arg0 instanceof EventBrokerInterface) {
			eventBroker = ((EventBrokerInterface)arg0).getEventBroker();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * Reads the mediator from the registry on each call instead of keeping a reference.
	 */
	protected ILPViewMediator viewMediator() {
		return ILPViewRegistry.instance().getViewMediator();
	}

	/**
	 * Order matters. The layout is inflated first because every later step looks its views up in
	 * masterView. configureControls must run before configureViewForCurrentIssue and
	 * configureIssueChanger so that currentIssue, courseId and courseReference are loaded when
	 * they read them.
	 */
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		masterView = inflater.inflate(R.layout.master_view_fragm, container, false);
		rightOptionContainer = (LinearLayout) masterView.findViewById(R.id.right_option_container);
		contentMenuLabel = (TextView) masterView.findViewById(R.id.content_menu);
		initControllers();
		configureControls();
		createToolbar(masterView);
		createContentViewer(masterView);
		hookToEvents();
		configureViewForCurrentIssue();
		// Skipped when a subclass has cleared the flag with setDoSelectRecentRow(false).
		if (isSelectRecentRow()) {
			selectRecentRow();
		}
		configureIssueChanger();
		return masterView;
	}

	/**
	 * Makes the course section open the issue dialog unless the course property toolbarIssueChange
	 * is false; the default is true. Any exception, for example one raised when currentIssue is
	 * null, is logged and leaves the section without a click listener.
	 */
	protected void configureIssueChanger() {
		try {

			boolean changerEnabled = currentIssue.getCourse().propertyBooleanWithName_defaultValue("toolbarIssueChange", true);

			RelativeLayout courseChangerLayout = (RelativeLayout) masterView.findViewById(R.id.courseSection);

			if (changerEnabled) {
				courseChangerLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showIssuePopupMenu(v);
					}
				});
			}

		} catch (Exception e) {
			logger.error("Could not configure IssueChanger for issue: " + currentIssue, e);
		}
	}

	/**
	 * Reads the current course from the book registry, then asks the current profile for the issue
	 * stored for that course, with null as the default issue id. If the registry throws or returns
	 * no course, it returns early, and courseId, courseReference and currentIssue keep their
	 * previous values. A PersistenceException is only logged, and currentIssue stays unchanged.
	 */
	protected void configureControls() {
		ILPCourseDef course = null;
		try {
			course = ILPBookRegistry.instance().getCurrentCourse();
		} catch (Exception e) {
			logger.error("Could not get currentCourse from BookRegistry", e);
		}

		if (course == null) {
			logger.warn("No currentCourse found in BookRegistry");
			return;
		}

		courseId = course.getCourseId();
		courseReference = course.getReference();

		try {
			currentIssue = ILPProfileManager.instance().getCurrentProfile().currentIssueFromSettingsForCourseId_courseReference_defaultIssueId(courseId, courseReference, null);
			if (currentIssue == null) {
				logger.error("No first issue in course with courseId: " + courseId + ", courseReference = " + courseReference);
			}
		} catch (PersistenceException e) {
			logger.error("Could not retrieve currentIssueFromSetings: " + e.getMessage());
		}
	}

	/**
	 * Asks the view mediator to show the e-book detail for currentIssue. When the mediator or the
	 * issue is missing, it only logs.
	 */
	protected void showDetailView() {
		if (ILPViewRegistry.instance().getViewMediator() != null && currentIssue != null) {
			ILPViewRegistry.instance().getViewMediator().showDetailViewEBook(currentIssue);
		} else {
			logger.error("ViewMediator or currentIssue is null while calling showDetailView");
		}

	}

	protected abstract void createToolbar(final View masterView);

	protected abstract void createContentViewer(View masterView);

	/**
	 * Called from onCreateView when isSelectRecentRow() is true, and on every configureAndReload.
	 */
	protected abstract void selectRecentRow();

	protected abstract void reloadCurrentModel();

	/**
	 * Receives the search word, which may be null, after
	 * setContentFilterStateAndReloadSettingsFilter has stored the new state.
	 */
	protected abstract void reloadSettingsFilterByFilterState(String searchWord);

	/**
	 * Empty hook that runs first in onCreateView, before the course and issue are loaded.
	 */
	protected void initControllers() {
	}

	/**
	 * Posts the header update to the UI thread: cover image, optional course title, issue title
	 * and edition label. getActivity() must return the attached activity when this is called.
	 */
	protected void configureViewForCurrentIssue() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The check runs inside the runnable, so a null issue leaves the header untouched
				// when the runnable executes.
				if (currentIssue == null) {
					return;
				}
				ImageView imgView = (ImageView) masterView.findViewById(R.id.courseCoverImage);
				if (imgView != null) {
					Bitmap bitmap = AndroidApplicationConfig.instance().getAndroidViewBuilder().getCourseImg(currentIssue.getCourse());
					if (bitmap != null && imgView != null) {
						imgView.setImageBitmap(bitmap);
						// The cover image becomes a second way into the issue dialog, under the
						// same toolbarIssueChange rule as configureIssueChanger. A cover without a
						// bitmap gets no click listener.
						if (currentIssue.getCourse().propertyBooleanWithName_defaultValue("toolbarIssueChange", true)) {
							imgView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									showIssuePopupMenu(v);
								}
							});
						}
					} else {
						logger.error("Could not find image for course: " + currentIssue.getCourse().getCourseId());
					}
				}

				// show the course title if showCourseTitle is true
				boolean showCourseTitle = ApplicationConfig.instance().getBoolean("ILPView.ILPAbstractMasterContentViewController.appeareanceShowCourseTitle", false);
				// The config value defaults to false; when it is false, the course title keeps the
				// visibility set in the layout.
				if (showCourseTitle) {
					courseTitleLabel = (TextView) masterView.findViewById(R.id.currCourse);
					courseTitleLabel.setText(currentIssue.getCourse().getTitle());
					courseTitleLabel.setVisibility(View.VISIBLE);
				}

				// set the Issue Title
				issueTitleLabel = (TextView) masterView.findViewById(R.id.currIssue);
				if (issueTitleLabel != null) {
					issueTitleLabel.setText(currentIssue.getTitle());
				}

				// set the Course Edition Title
				courseEditionLabel = (TextView) masterView.findViewById(R.id.currEdition);
				if (courseEditionLabel != null && currentIssue != null) {
					// The edition label prefers the issue product's print code. If that is blank,
					// it falls back to the course print code, and to an empty string when the
					// course code is null. For example, a product code of "  " and a course code
					// of "B2" shows "B2".
					if (StringUtils.isNotBlank(currentIssue.getIssueProduct().getPrintCode())) {
						courseEditionLabel.setText(currentIssue.getIssueProduct().getPrintCode());
					} else {
						courseEditionLabel.setText(currentIssue.getCourse().getPrintCode()!=null ? currentIssue.getCourse().getPrintCode() : "");
					}
					
				}

			}
		});
	}

	/**
	 * Runs the header update, then refreshData, then row selection, in that order. refreshData is
	 * empty here, so a subclass that overrides it reloads its data before selectRecentRow runs.
	 */
	protected void configureAndReload() {
		configureViewForCurrentIssue();
		refreshData();
		selectRecentRow();
	}

	protected void showActionPopupMenu(View field) {

	}

	/**
	 * Opens IssueDialog with courseId, courseReference and the tapped view's screen position as
	 * floats under the keys x and y. For example, a view at screen position (120, 340) passes
	 * x=120.0 and y=340.0.
	 */
	protected void showIssuePopupMenu(View field) {
		final IssueDialog newFragment = new IssueDialog();
		Bundle bundle = new Bundle();
		bundle.putString("courseId", courseId);
		bundle.putString("courseReference", courseReference);

		final int[] location = new int[2];
		field.getLocationOnScreen(location);

		bundle.putFloat("x", location[0]);
		bundle.putFloat("y", location[1]);

		newFragment.setArguments(bundle);
		newFragment.show(getFragmentManager(), "issueDialog");

	}

	/**
	 * Sends storeCurrentTopic and then storeCurrentExercise, both with the issue under the key
	 * "issue". It uses send, while the other methods here use post.
	 */
	protected void storeCurrentModel(ILPIssueDef issue) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("issue", issue);
		eventBroker.send("storeCurrentTopic", properties);
		eventBroker.send("storeCurrentExercise", properties);

	}

	/**
	 * Posts issueChanged with the issue. If the broker is null, because the activity does not
	 * implement EventBrokerInterface or onDestroy has run, it only logs.
	 */
	protected void issueSelected(ILPIssueDef issue) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("issue", issue);
		if (eventBroker != null) {
			eventBroker.post("issueChanged", properties);
		} else {
			logger.warn("Event broker null. Could not post event issueChanged. Maybe a dangling object.");
		}

	}

	protected void selectTopicInTOC(ILPTopic topic) {

	}

	/**
	 * One handler serves both topics and branches on event.getTopic(). For tabActivated, it
	 * compares the event's courseId and courseReference with this fragment's values using
	 * StringUtils.equals, so two nulls count as equal. showDashboard lights the dashboard button,
	 * which also resets the content filter state to OFF.
	 */
	protected void hookToEvents() {
		EventHandler eventHandler;

		eventHandler = new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				if ("tabActivated".equals(event.getTopic())) {
					String courseIdProp = (String) event.getProperty("courseId");
					String courseReferenceProp = (String) event.getProperty("courseReference");
					if (StringUtils.equals(courseId, courseIdProp) && StringUtils.equals(courseReference, courseReferenceProp)) {
					}
				} else if ("showDashboard".equals(event.getTopic())) {
					toggleShowDashboardButton(true);
				}
			}
		};

		if (eventBroker != null) {
			eventBroker.subscribe("tabActivated", eventHandler);
			eventBroker.subscribe("showDashboard", eventHandler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		// The handler is recorded even when the broker is null; onDestroy then has no broker to
		// unregister it from.
		eventHandlers.add(eventHandler);

	}

	/**
	 * True only for CourseBookmarksFragment and its subclasses.
	 */
	protected boolean isBookmarkToc() {
		return (this instanceof CourseBookmarksFragment);
	}

	/**
	 * Flips the button's selected state and shows the matching on or off icon.
	 */
	protected void toggleAllIssuesButton() {
		allIssuesButton.setSelected(!allIssuesButton.isSelected());
		if (allIssuesButton != null) {
			if (allIssuesButton.isSelected()) {
				allIssuesButton.setImageBitmap((Bitmap) (ApplicationConfig.instance()
						.getUIImageForKey("icons/content/all_issues_on.png")).getObject());
			} else {
				allIssuesButton.setImageBitmap((Bitmap) (ApplicationConfig.instance()
						.getUIImageForKey("icons/content/all_issues_off.png")).getObject());
			}

		}
	}

	/**
	 * Sets the button's selection and icon from the config value ILPView.toc.allIssues.selected,
	 * which defaults to false. Each click then flips the button and calls refreshData. A subclass
	 * must assign allIssuesButton before calling this.
	 */
	protected void initAllIssuesButton() {

		allIssuesButton.setImageBitmap((Bitmap) (ApplicationConfig.instance()
				.getUIImageForKey("icons/content/all_issues_off.png")).getObject());
		if (isShowAllIssues()) {
			allIssuesButton.setImageBitmap((Bitmap) (ApplicationConfig.instance()
					.getUIImageForKey("icons/content/all_issues_on.png")).getObject());
			allIssuesButton.setSelected(true);
		} else {
			allIssuesButton.setImageBitmap((Bitmap) (ApplicationConfig.instance()
					.getUIImageForKey("icons/content/all_issues_off.png")).getObject());
			allIssuesButton.setSelected(false);
		}
		allIssuesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAllIssuesButton();
				refreshData();
			}
		});
	}

	/**
	 * Shows the dashboard button only when there is a current issue whose course has a dashboard;
	 * otherwise it hides the button with GONE. A click while the button is selected posts
	 * reloadCurrentTopic and unselects it. Any other click calls showDashboard with the given
	 * target text.
	 */
	protected void initializeDashboardButton(final String text) {
		if (currentIssue != null && ILPBookHelper.hasCourseDashboard(currentIssue.getCourse())) {
			Bitmap bitmap = (Bitmap) (ApplicationConfig.instance()
					.getUIImageForKey("icons/content/dashboard_off.png").getObject());
			dashboardButton.setImageBitmap(bitmap);

			dashboardButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dashboardButton.isSelected()) {
						eventBroker.post("reloadCurrentTopic");
						toggleShowDashboardButton(false);
					} else {
						showDashboard(text);
					}
				}
			});
		} else {
			dashboardButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts showDashboard through the view mediator with the issue and target text, then sets the
	 * filter button icon and selection to off.
	 */
	protected void showDashboard(final String text) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("issue", currentIssue);
		properties.put("target", text);
		viewMediator().postEvent("showDashboard", properties);
		toggleShowContentFilterButton(false);
	}



	/**
	 * Posts showTopicFilter with the issue, then turns the filter button on and the dashboard
	 * button off, so only one of the two shows as on.
	 */
	protected void openTopicSettingsFilter() {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("issue", currentIssue);
		eventBroker.post("showTopicFilter", properties);
		toggleShowContentFilterButton(true);
		toggleShowDashboardButton(false);
	}

	/**
	 * Switches the dashboard icon and selection. Turning it on also sets the filter state to OFF,
	 * which swaps the filter icon as well. Does nothing until a subclass assigns dashboardButton.
	 */
	protected void toggleShowDashboardButton(boolean toggle) {
		if (dashboardButton != null) {
			String key = "icons/content/dashboard_off.png";
			if (toggle) {
				key = "icons/content/dashboard_on.png";
			}
			Bitmap bitmap = (Bitmap) (ApplicationConfig.instance()
					.getUIImageForKey(key).getObject());
			dashboardButton.setImageBitmap(bitmap);
			dashboardButton.setSelected(toggle);
			if(toggle) {
				setContentFilterState(ContentFilterState.CONTENT_FILTER_STATE_OFF);
			}
		}
	}

	/**
	 * Changes only the icon and the selected flag, not contentFilterState, so the button can show
	 * a different state than getContentFilterState returns.
	 */
	protected void toggleShowContentFilterButton(boolean toggle) {
		if (contentFilterButton != null) {
			String key = "icons/content/filter_settings_off.png";
			if (toggle) {
				key = "icons/content/filter_settings_on.png";
			}
			Bitmap bitmap = (Bitmap) (ApplicationConfig.instance()
					.getUIImageForKey(key).getObject());
			contentFilterButton.setImageBitmap(bitmap);
			contentFilterButton.setSelected(toggle);
		}
	}

	/**
	 * Only the icon changes here; the button's selected flag is left as it is.
	 */
	protected void setImageFilterToolItem(ContentFilterState contentFilterState) {
		if (contentFilterButton != null) {
			if (contentFilterState == ContentFilterState.CONTENT_FILTER_STATE_ACTIVE) {
				contentFilterButton.setImageBitmap((Bitmap) (ApplicationConfig.instance()
						.getUIImageForKey("icons/content/filter_settings_active.png")).getObject());
			} else if (contentFilterState == ContentFilterState.CONTENT_FILTER_STATE_OFF) {
				contentFilterButton.setImageBitmap((Bitmap) (ApplicationConfig.instance()
						.getUIImageForKey("icons/content/filter_settings_off.png")).getObject());

			} else if (contentFilterState == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
				contentFilterButton.setImageBitmap((Bitmap) (ApplicationConfig.instance()
						.getUIImageForKey("icons/content/filter_settings_on.png")).getObject());

			}
		}

	}

	/**
	 * Click cycle of the filter button. From ACTIVE or OFF, it moves to DISPLAYED and reloads with
	 * no search word. From DISPLAYED, it only asks the mediator to reset the topic and exercise
	 * filters for the registry's current issue and keeps the state. The icon is then redrawn from
	 * the resulting state, so OFF turns into filter_settings_on.
	 */
	protected void toggleAndConfigureSettingsFilterToolItem() {
		if (contentFilterState == ContentFilterState.CONTENT_FILTER_STATE_ACTIVE) {
			setContentFilterStateAndReloadSettingsFilter(ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED);
		} else if (contentFilterState == ContentFilterState.CONTENT_FILTER_STATE_OFF) {
			setContentFilterStateAndReloadSettingsFilter(ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED);
		} else if (contentFilterState == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			ILPViewRegistry.instance().getViewMediator()
					.resetTopicSettingsFilter(ILPBookRegistry.instance().getCurrentIssue());
			ILPViewRegistry.instance().getViewMediator()
				.resetExerciseSettingsFilter(ILPBookRegistry.instance().getCurrentIssue());
		}
		setImageFilterToolItem(contentFilterState);
	}

	/**
	 * Reloads with a null search word. Entering DISPLAYED also turns the dashboard button off.
	 */
	protected void setContentFilterStateAndReloadSettingsFilter(ContentFilterState contentFilterState) {
		setContentFilterStateAndReloadSettingsFilter(contentFilterState, null);
		if(contentFilterState == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			toggleShowDashboardButton(false);

		}
	}

	/**
	 * The state is stored before the reload, so reloadSettingsFilterByFilterState sees the new
	 * value.
	 */
	protected void setContentFilterStateAndReloadSettingsFilter(ContentFilterState contentFilterState,
			String searchWord) {
		setContentFilterState(contentFilterState);
		reloadSettingsFilterByFilterState(searchWord);

	}

	/**
	 * Updates the stored state and the icon but does not reload the filter.
	 */
	public void setContentFilterState(ContentFilterState contentFilterState) {
		this.contentFilterState = contentFilterState;
		setImageFilterToolItem(contentFilterState);
	}

	/**
	 * Posts the given event type with the issue. The searchWord key is present only when
	 * searchWord is not null.
	 */
	protected void openSettingsFilter(String eventType, String searchWord) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("issue", currentIssue);
		if(searchWord != null) {
			properties.put("searchWord", searchWord);
		}
		eventBroker.post(eventType, properties);
	}

	/**
	 * Empty here. It is called from configureAndReload and after each all-issues click, and
	 * subclasses may override it.
	 */
	public void refreshData() {
	}

	public ContentFilterState getContentFilterState() {
		return contentFilterState;
	}

	protected boolean isShowAllIssues() {
		return ApplicationConfig.instance().getBoolean("ILPView.toc.allIssues.selected", false);
	}

	public String getCourseReference() {
		return courseReference;
	}

	public void setCourseReference(String courseReference) {
		this.courseReference = courseReference;
	}

	/**
	 * Replaces the click listeners of the issue and exercise-group sections with empty ones, so
	 * taps on them do nothing. Sections missing from the layout are skipped.
	 */
	protected void resetEventListener() {
		RelativeLayout sectionIssue = (RelativeLayout) masterView.findViewById(R.id.section_issue);
		RelativeLayout resultActiveCount = (RelativeLayout) masterView.findViewById(R.id.section_exerciseGroup);
		if (sectionIssue != null) {
			sectionIssue.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View field) {
				}
			});
		}
		if (resultActiveCount != null) {
			resultActiveCount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View field) {
				}
			});
		}
	}

	protected boolean isSelectRecentRow() {
		return doSelectRecentRow;
	}

	protected void setDoSelectRecentRow(boolean selectRecentRow) {
		doSelectRecentRow = selectRecentRow;
	}

	/**
	 * Unregisters every handler recorded in eventHandlers and drops the broker; after that,
	 * issueSelected only logs.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (eventBroker != null) {
			eventBroker.unregisterAll(eventHandlers);
			eventBroker = null;
		} else {
			logger.warn("Event broker null. Could not unregister. Maybe a dangling object.");
		}
	}
}
