/*
 * Builds the phone options menu for the e-book reader. initOptionsHolder creates one holder per
 * action, each with a click callback, and drawOptions rebuilds optionsList from the current view
 * controller, feature-access flags and issue properties, then refreshes the adapter. Callbacks
 * post events on the shared eventBroker, push a submenu through addSubMenu or open a dialog.
 * currentIssue is shared state: drawOptions refreshes it from the current topic and several
 * callbacks read it. disposeEvents unregisters the handlers and nulls eventBroker; after that,
 * reloadTocAndFocusOn only logs a warning.
 */
package ch.miretec.ilp.android.config.phone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import ch.miretec.ilp.android.detailview.fragments.phone.ResourceDetailViewPhoneFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.dlg.ScenarioActionDialog;
import ch.miretec.ilp.android.masterview.fragments.toc.dlg.SharePermissionDialog;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPScenarioException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAddUserTopicViewController;
import ch.miretec.ilp.vc.ILPBaseWebViewNavigationHandler;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.ILPMasterViewController;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

public class ILPEbookPhoneMenu extends ILPAbstractPhoneMenu {
	private static ILogger logger = ILPLogManager.getLogger(ILPEbookPhoneMenu.class);

	/**
	 * Holders are built once in initOptionsHolder and reused: each drawOptions call adds a subset
	 * of these same instances to optionsList again.
	 */
	private AndroidOptionMenuHolder addBookmarkOption;
	private AndroidOptionMenuHolder removeBookmarkOption;
	private AndroidOptionMenuHolder appearanceOption;
	private AndroidOptionMenuHolder markerColorOption;
	private AndroidOptionMenuHolder addNoteOption;
	private AndroidOptionMenuHolder addUserTopicOptionHolder;
	private AndroidOptionMenuHolder deleteUserTopicOptionHolder;
	private AndroidOptionMenuHolder editUserTopicOptionHolder;
	private AndroidOptionMenuHolder solutionOptionHolder;
	private AndroidOptionMenuHolder correctionOptionHolder;
	private AndroidOptionMenuHolder resetCurrentOptionHolder;
	private AndroidOptionMenuHolder sharePermissionOptionHolder;
	private AndroidOptionMenuHolder addToScenarioOptionHolder;
	private AndroidOptionMenuHolder printOptionHolder;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void initOptionsHolder() {
		// Add and remove post the identical "bookmark" action. drawOptions picks which of the two
		// holders to show from isBookmarked, and the redraw after the post lets the menu
		// re-evaluate that choice.
		addBookmarkOption = new AndroidOptionMenuHolder("label.tooltip.bookmark", "icons/phone/addBookmark_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				Map<String, Object> params = new HashMap<>();
				params.put("action", "bookmark");
				eventBroker.post("ebookaction", params);
				drawOptions();
			}
		});

		removeBookmarkOption = new AndroidOptionMenuHolder("label.tooltip.bookmark.remove", "icons/phone/deleteBookmark_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				Map<String, Object> params = new HashMap<>();
				params.put("action", "bookmark");
				eventBroker.post("ebookaction", params);
				drawOptions();
			}
		});

		// Reads course and issue ids from currentIssue, so this relies on currentIssue being set,
		// which drawOptions does when an e-book topic with an issue is shown.
		AndroidOptionMenuHolder.OnActionOptionsHolderAction appearanceAction = new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				AppearanceActionMenu appearanceActionMenu = new AppearanceActionMenu();
				Bundle args = new Bundle();
				args.putString("courseRef", currentIssue.getCourse().getReference());
				args.putString("courseId", currentIssue.getCourse().getCourseId());
				args.putString("issueId", currentIssue.getIssueId());
				appearanceActionMenu.setArguments(args);
				ILPEbookPhoneMenu.this.addSubMenu(appearanceActionMenu);
			}
		};
		// The boolean argument is true only here and for the marker-color option; every other
		// holder passes false.
		appearanceOption = new AndroidOptionMenuHolder("label.appearance.setup", "icons/phone/editFontsize_phone.png", true, appearanceAction);

		// After requesting a note, the callback also posts closeRightMenu so the menu does not
		// stay open over the note editor.
		AndroidOptionMenuHolder.OnActionOptionsHolderAction addNoteAction = new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				Map<String, Object> params = new HashMap<>();
				params.put("action", "note");
				eventBroker.post("ebookaction", params);
				eventBroker.post("closeRightMenu");

			}
		};
		addNoteOption = new AndroidOptionMenuHolder("label.tooltip.postit", "icons/phone/viewNotes_phone.png", false, addNoteAction);

		// Unlike the appearance submenu, the marker submenu is opened without any arguments.
		AndroidOptionMenuHolder.OnActionOptionsHolderAction markerColorAction = new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				MarkerActionMenu markerActionMenu = new MarkerActionMenu();
				ILPEbookPhoneMenu.this.addSubMenu(markerActionMenu);
			}
		};
		markerColorOption = new AndroidOptionMenuHolder("label.phone.ebook.menu.markerColors", "icons/phone/editMark_phone.png", true, markerColorAction);

		// Passing false always produces create mode, even when the current topic is a user topic.
		addUserTopicOptionHolder = new AndroidOptionMenuHolder("label.tooltip.add.page", "icons/content/new_page.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				createUserTopic(false);

			}
		});

		// The redraw runs even when deleteUserTopic returns early, for example after the
		// confirmation is declined.
		deleteUserTopicOptionHolder = new AndroidOptionMenuHolder("label.tooltip.delete.page", "icons/phone/deleteOwnTopic_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				deleteUserTopic();
				drawOptions();
			}
		});

		// Shares createUserTopic with the add option, which always asks for a new page; this one
		// edits the current topic if it is a user topic.
		editUserTopicOptionHolder = new AndroidOptionMenuHolder("label.tooltip.edit.page", "icons/phone/editOwnTopic_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				createUserTopic(true);
			}
		});

		// Solution and correction toggles post their event on eventBroker with currentIssue as the
		// only parameter.
		solutionOptionHolder = new AndroidOptionMenuHolder("label.tooltip.showSolution", "icons/phone/solution_off_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				Map<String, Object> params = new HashMap<>();
				params.put("issue", currentIssue);
				eventBroker.post("exerciseToggleSolutions",params);
			}
		});

		correctionOptionHolder = new AndroidOptionMenuHolder("label.tooltip.showCorrection", "icons/phone/correction_off_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				Map<String, Object> params = new HashMap<>();
				params.put("issue", currentIssue);
				eventBroker.post("exerciseToggleCorrections",params);
			}
		});
		// Reset goes through the view mediator from ILPViewRegistry instead of this menu's
		// eventBroker.
		resetCurrentOptionHolder = new AndroidOptionMenuHolder("label.exercises.reset", "icons/phone/resetExercises_phone.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {

			@Override
			public void onClick() {
				Map<String, Object> params = new HashMap<>();
				params.put("issue", currentIssue);
				ILPViewRegistry.instance().getViewMediator().postEvent("resetCurrentExercise", params);
			}
		});
		addToScenarioOptionHolder = new AndroidOptionMenuHolder("label.toolitem.addto.scenario.submenu", "icons/sidebar/scenario_off.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				openAddToScenarioDialog();
			}
		});
		sharePermissionOptionHolder = new AndroidOptionMenuHolder("label.exercises.share.permission", "icons/sidebar/sharing_connected_off.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				ILPEbookPhoneMenu.this.openSharePermissionDialog();
			}
		});
		// One master view controller is created per initOptionsHolder call and captured by the
		// print callback, so every print uses that same instance.
		final ILPMasterViewController masterViewController = new ILPMasterViewController();
		printOptionHolder = new AndroidOptionMenuHolder("label.toolitem.printPage", "icons/common/print.png", false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
			@Override
			public void onClick() {
				// The target is chosen by controller type: the current topic for the e-book view,
				// the current exercise for the exercise view. Any other controller only logs a
				// warning.
				ILPBaseWebViewNavigationHandler currentConroller = getCurrentViewController();
				if (currentConroller instanceof ILPEBookDetailViewController) {
					final ILPTopic topic = ((ILPEBookDetailViewController) currentConroller).currentTopic();
					masterViewController.printPage(topic);
				} else if (currentConroller instanceof ILPExerciseDetailViewController) {
					final ILPExercise exercise = ((ILPExerciseDetailViewController) currentConroller).getCurrentExercise();
					masterViewController.printPage(exercise);
				} else {
					logger.warn("Could not printPage, no topic or exercise found");
				}
			}
		});
	}

	@Override
	protected void drawOptions() {
		// Clearing first keeps items from piling up across redraws. Every exit path ends with
		// notifyDataSetChanged so the adapter matches the list.
		optionsList.clear();
		boolean isMasterViewDisabled = ApplicationConfig.instance().getBoolean("ILPView.masterview.disabled", false);

		boolean hasAccessToNotes = ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_ADD_NOTES);
		boolean hasAccessToAppearance = ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_FONT_SIZE);
		boolean hasAccessToBookmark = ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_BOOKMARK);
		boolean hasAccessToMarkerColor = ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_MARKER_SETTINGS);

		
		// Example: master view disabled and all four toolbar features denied gives an empty menu,
		// even when an exercise is open.
		if (isMasterViewDisabled && !(hasAccessToNotes || hasAccessToAppearance || hasAccessToBookmark || hasAccessToMarkerColor)) {
			optionsAdapter.notifyDataSetChanged();
			return;
		}
		ILPTopic topic = null;
		// While a resource detail fragment is visible, topic stays null, so bookmark, user-page
		// and topic print items are skipped. currentIssue changes only when a topic with a
		// non-null issue is found.
		if (!(getCurrentVisibleFragment() instanceof ResourceDetailViewPhoneFragment)) {
			ILPBaseWebViewNavigationHandler currentConroller = getCurrentViewController();
			if (currentConroller instanceof ILPEBookDetailViewController) {
				topic = ((ILPEBookDetailViewController) currentConroller).currentTopic();
				if (topic != null && topic.getIssue() != null) {
					currentIssue = topic.getIssue();
				}
			}
		}
		ILPExercise exercise = null;
		// A failure here drops only the reset and share items. If the exception comes after the
		// exercise was fetched, exercise stays set and its later items are still added.
		try {
			final ILPBaseWebViewNavigationHandler viewController = getCurrentViewController();
			if (viewController instanceof ILPExerciseDetailViewController) {
				exercise = ((ILPExerciseDetailViewController) viewController).getCurrentExercise();
				if(exercise!=null) {
					optionsList.add(resetCurrentOptionHolder);
					// Sharing needs all three: sharing allowed in the registry, the cloud service
					// in use, and license permission for this exercise.
					if (ILPBookRegistry.instance().isAllowedToShare() && ILPBookRegistry.instance().getCloudService().isUseCloud() && ILPBookHelper.hasLicensePermissionToSendExerciseCorrectionPermission(exercise)) {
						optionsList.add(sharePermissionOptionHolder);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not create share exercise items for actionmenu", e);
		}

		// The order of the add calls is the display order: exercise reset and share, then
		// appearance, marker, notes, topic items, exercise items and finally the scenario item.
		if (hasAccessToAppearance) {
			optionsList.add(appearanceOption);
		}
		if (hasAccessToMarkerColor) {
			optionsList.add(markerColorOption);
		}
		if (hasAccessToNotes) {
			optionsList.add(addNoteOption);
		}

		if (topic != null) {
			if (hasAccessToBookmark) {
				if (topic.isBookmarked()) {
					optionsList.add(removeBookmarkOption);
				} else {
					optionsList.add(addBookmarkOption);
				}
			}
			// Adding a page is offered for any topic. Delete and edit appear only for user topics,
			// matching the checks in deleteUserTopic and createUserTopic.
			optionsList.add(addUserTopicOptionHolder);
			if (topic.isUserTopic()) {
				optionsList.add(deleteUserTopicOptionHolder);
				optionsList.add(editUserTopicOptionHolder);
			}
			// printing if enabled for the issue, for user topics or for topics classified as printable
			if (currentIssue.propertyBooleanWithName_defaultValue("toolbarPrintPage", false) || topic.isUserTopic() ||
					topic.hasClassificationWithType_name(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_FEATURE, ILPClassification.CLASSIFICATION_FEATURE_PRINT_PAGE)) {
				optionsList.add(printOptionHolder);
			}
		}

		// Exercise bookmarks reuse the same add and remove holders as topics, chosen by the
		// exercise's own isBookmarked.
		if (exercise != null) {
			if (hasAccessToBookmark) {
				if (exercise.isBookmarked()) {
					optionsList.add(removeBookmarkOption);
				} else {
					optionsList.add(addBookmarkOption);
				}
			}
			// printing if enabled for the issue or for exercises classified as printable
			if (currentIssue.propertyBooleanWithName_defaultValue("toolbarPrintPage", false) ||
					exercise.hasClassificationWithType_name(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_FEATURE, ILPClassification.CLASSIFICATION_FEATURE_PRINT_PAGE)) {
				optionsList.add(printOptionHolder);
			}
		}

		// The scenario item appears only if a static scenario definition exists for the content
		// type matching the controller, topic or exercise. A failure here is only logged, and
		// items added above are kept.
		try {
			final ILPBaseWebViewNavigationHandler viewController = getCurrentViewController();
			if (viewController instanceof ILPEBookDetailViewController && ILPScenarioManager.getInstance().staticScenarioDefWithModelContentExists(ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_TOPIC)) {
				optionsList.add(addToScenarioOptionHolder);
			} else if (viewController instanceof ILPExerciseDetailViewController && ILPScenarioManager.getInstance().staticScenarioDefWithModelContentExists(ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_EXERCISE)) {
				optionsList.add(addToScenarioOptionHolder);
			}
		} catch (Exception e) {
			logger.error("Could not create scenarioAdd item for actionmenu", e);
		}

		optionsAdapter.notifyDataSetChanged();
	}

	/**
	 * Works only with the e-book detail controller; any other controller logs an error and opens
	 * nothing. The resulting submenu carries course and issue ids taken from currentIssue.
	 */
	private void createUserTopic(boolean edit) {

		if (!(getCurrentViewController() instanceof ILPEBookDetailViewController)) {
			logger.error("Could not add user topic. current detailViewController is not ebookDetailViewController");
			return;
		}
		ILPTopic currentTopic = ((ILPEBookDetailViewController) getCurrentViewController()).currentTopic();
		// Edit is honoured only for user topics. Example: edit=true on a regular topic gives
		// action "create" and isEditMode false, with no title or url; edit=true on a user topic
		// titled "Notes" gives title "Notes - ", action "EditOwnPageDialog" and isEditMode true.
		boolean editMode = edit && currentTopic.isUserTopic();
		AddUserTopicActionMenu addUserTopicActionMenu = new AddUserTopicActionMenu();
		Bundle args = new Bundle();
		args.putString("issueId", currentIssue.getIssueId());
		args.putString("courseId", currentIssue.getCourse().getCourseId());
		args.putString("courseRef", currentIssue.getCourse().getReference());

		String action = "create";
		if (editMode) {
			args.putString("title", currentTopic.getTitle() + " - ");
			// isUrl is true only for link topics. The url argument is set only when the topic has
			// a resource.
			args.putBoolean("isUrl", currentTopic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK);
			if (currentTopic.getResource() != null) {
				args.putString("url", currentTopic.getResource().getDataString());
			}
			action = "EditOwnPageDialog";
		}
		args.putString("action", action);
		args.putBoolean("isEditMode", editMode);
		addUserTopicActionMenu.setArguments(args);
		ILPEbookPhoneMenu.this.addSubMenu(addUserTopicActionMenu);
	}

	/**
	 * Only a user topic is deleted, and only after the user confirms the dialog showing its title.
	 */
	private void deleteUserTopic() {
		if (!(getCurrentViewController() instanceof ILPEBookDetailViewController)) {
			logger.error("Could not delete user topic. current detailViewController is not ebookDetailViewController");
			return;
		}

		ILPTopic currentTopic = ((ILPEBookDetailViewController) getCurrentViewController()).currentTopic();

		if (currentTopic != null && currentTopic.isUserTopic()) {
			boolean ok = ILPBaseRegistry.instance().getViewHelper().askCode("message.deleteUserTopicWithTitle", currentTopic.getTitle());
			if (!ok) {
				return;
			}
			ILPTopic topicToFocus;
			int topicOrder = currentTopic.getOrder();
			// Picks the order of the topic to focus after deletion. Example: order 5 with no
			// sub-order fetches order 4; order 5 with a sub-order fetches order 5. The
			// pre-decrement changes topicOrder itself, but only topicOrderToFetch is used
			// afterwards.
			int topicOrderToFetch = currentTopic.getSubOrder() == null ? --topicOrder : topicOrder;
			ILPTopic firstSubTopic = null;
			try {
				// The fetch runs before deletePage, so a PersistenceException here leaves the
				// topic undeleted and the table of contents untouched.
				firstSubTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(new Integer(topicOrderToFetch), currentTopic.getIssue());
				ILPAddUserTopicViewController ilpAddUserTopicViewController = new ILPAddUserTopicViewController(currentTopic);
				ilpAddUserTopicViewController.deletePage(currentTopic);
				topicToFocus = firstSubTopic;
				// The fetched topic becomes the focus target after the page is removed.
				reloadTocAndFocusOn(topicToFocus);
			} catch (PersistenceException e) {
				logger.warn("Could not fetch topic: " + currentTopic.getIssue() + e.toString());
			}
		}
	}

	@Override
	protected void initLeftMenuButton() {
		// The icon is taken from the application config by path. Tapping this button closes the
		// right navigation drawer.
		final Bitmap icon = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/options_phone.png").getObject();
		leftMenuButton.setImageBitmap(icon);
		leftMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				closeRightNavigationDrawer();
			}
		});
	}

	@Override
	protected void initRightMenuButton() {
		// INVISIBLE hides the right button but keeps its layout space.
		rightMenuButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy() {
		// Unregisters the handlers before the superclass teardown. This also nulls eventBroker, so
		// a later reloadTocAndFocusOn call only logs.
		disposeEvents();
		super.onDestroy();
	}

	/**
	 * Pushes a search submenu seeded with searchText, then posts masterViewChanged with the search
	 * view id so the master view switches to search as well.
	 */
	public void openSearchSubMenu(String searchText) {

		ILPSearchPhoneMenu searchPhoneMenu = new ILPSearchPhoneMenu();
		Bundle args = new Bundle();
		args.putString("searchText", searchText);

		searchPhoneMenu.setArguments(args);
		ILPEbookPhoneMenu.this.addSubMenu(searchPhoneMenu);

		Map<String, Object> paramsSearch = new HashedMap();
		paramsSearch.put("view", "MASTER_VIEW_SEARCH_ID");
		eventBroker.post("masterViewChanged", paramsSearch);
	}

	private void openAddToScenarioDialog() {
		try {
			// The model type starts undefined and is set from the controller type. Any other
			// controller throws, and the shared catch logs at info level and shows the warning
			// message "message.scenario.addModels.error".
			ILPScenarioDefinition.ScenarioModelContent model = ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_UNDEFINED;
			ILPBaseWebViewNavigationHandler viewController = getCurrentViewController();
			AbstractCoreDataModel cdm = null;
			if (viewController instanceof ILPEBookDetailViewController) {
				cdm = ((ILPEBookDetailViewController) viewController).currentTopic();
				model = ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_TOPIC;
			} else if (viewController instanceof ILPExerciseDetailViewController) {
				cdm = ((ILPExerciseDetailViewController) viewController).getCurrentExercise();
				model = ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_EXERCISE;
			} else {
				throw new ILPScenarioException("Could not add model to scenario. model type not supported");
			}
			ScenarioActionDialog scenarioActionDialog = new ScenarioActionDialog(getActivity(), cdm, model);
			scenarioActionDialog.showDialog();
		} catch (Exception e) {
			logger.info("Could not add model to scenario", e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.addModels.error");
		}

	}

	/**
	 * Opens a dialog only for the exercise controller; for other controllers nothing happens.
	 * Errors are logged without any message to the user.
	 */
	private void openSharePermissionDialog() {
		try {
			final ILPBaseWebViewNavigationHandler viewController = getCurrentViewController();
			if (viewController instanceof ILPExerciseDetailViewController) {
				final ILPExercise exercise = ((ILPExerciseDetailViewController) viewController).getCurrentExercise();
				SharePermissionDialog sharePermissionDialog = new SharePermissionDialog(getActivity(), exercise);
				sharePermissionDialog.showDialog();
			}
		} catch (Exception e) {
			logger.error("Could not open share permission dialog", e);
		}
	}

	/**
	 * Posts reloadTopics and then topicChanged with the same map: the topic, force=true and the
	 * topic's issue. The reload comes first so the table of contents is rebuilt before focusing.
	 */
	protected void reloadTocAndFocusOn(ILPTopic topic) {
		final Map<String, Object> params = new HashMap<>();

		params.put("topic", topic);
		params.put("force", true);
		params.put("issue", topic.getIssue());
		if (eventBroker != null) {
			eventBroker.post("reloadTopics", params);
			eventBroker.post("topicChanged", params);
		} else {
			logger.warn("Event broker null. Could not post event for reloadTocAndFocusOn. Maybe a dangling object.");
		}
	}

	/**
	 * Unregisters every handler in eventHandlers and nulls the broker, so a second call does
	 * nothing.
	 */
	@Override
	public void disposeEvents() {
		if (eventBroker != null) {
			eventBroker.unregisterAll(eventHandlers);
			eventBroker = null;
		}
	}
}
