/*
 * Dialog fragment that shows a context menu of actions for one table-of-contents topic.
 * onCreateView reads the topic and tap coordinates from the arguments. It then builds the list of
 * localized labels from the issue's toolbar properties, the user-topic flag, the sharing settings
 * and whether a topic scenario exists, and binds that list to a ListView. A tap dismisses the
 * fragment, and handleActionMenu matches the label to an action. The action goes to the master
 * view controller, the sharing manager, a scenario dialog, or the local mail and delete routines.
 * The controller comes only from setMasterViewController, which the goto, copy and print actions
 * depend on.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.cl.ILPCloudHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAddUserTopicViewController;
import ch.miretec.ilp.vc.ILPMasterViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

public class TopicActionDialog extends AbstractDialog {
	private static ILogger logger = ILPLogManager.getLogger(TopicActionDialog.class);

	private ILPTopic currentTopic;
	private ILPIssueDef currentIssue;
	private List<String> actionItems;
	private float positionX;
	private float positionY;

	/**
	 * Set only through setMasterViewController and used by the goto, copy-URL and print actions.
	 */
	private ILPMasterViewController masterViewController;

	/**
	 * provides the layout for the dialog
	 */
	@Override
	protected View getInflatedView(LayoutInflater pInflater, ViewGroup pRoot) {
		return pInflater.inflate(R.layout.action_dialog, pRoot);
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pRoot, Bundle pSavedInstanceState) {
		View view = super.onCreateView(pInflater, pRoot, pSavedInstanceState);

		// Parse arguments
		if (getArguments() != null) {
			Bundle args = getArguments();
			// The "topic" argument must hold a serializable ILPTopic. Its issue supplies the
			// toolbar properties checked below and is the target of the goto actions.
			currentTopic = (ILPTopic) args.getSerializable("topic");
			currentIssue = currentTopic.getIssue();
			positionX = args.getFloat("x");
			positionY = args.getFloat("y");
		}

		ListView listview = (ListView) view.findViewById(R.id.action_list);

		// The labels are added in display order. Because actions are matched by label text rather
		// than position, changing this order does not change which action a row runs.
		actionItems = new ArrayList<String>();

		if (currentIssue.propertyBooleanWithName_defaultValue("toolbarGotoPage", false)) {
			actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.goto.pageNumber"));
		}
		if (currentIssue.propertyBooleanWithName_defaultValue("toolbarGotoNodeId", false)) {
			actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.goto.node"));
		}

		if (currentIssue.propertyBooleanWithName_defaultValue("toolbarGotoTag", false)) {
			actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.goto.tag"));
		}

		// User topics always get send and delete entries. Sharing is added only when the registry
		// allows sharing and an internal cloud exists.
		if (currentTopic != null && currentTopic.isUserTopic()) {

			boolean sharingEnabled = ILPBookRegistry.instance().isAllowedToShare();
			boolean hasInternalCloud = ILPCloudHelper.hasInternalCloud();
			if (sharingEnabled && hasInternalCloud) {
				actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.share.topic"));
			}
			actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.send"));
			actionItems.add(LocalizedString.getInstance().lookup("label.tooltip.delete.page"));
		}

		// Print is offered when any of three conditions holds: the issue enables toolbarPrintPage,
		// the topic is a user topic, or the topic has the print-page feature classification.
		if (currentTopic != null
				&& (currentIssue.propertyBooleanWithName_defaultValue("toolbarPrintPage", false) || currentTopic.isUserTopic() || currentTopic
						.hasClassificationWithType_name(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_FEATURE,
								ILPClassification.CLASSIFICATION_FEATURE_PRINT_PAGE))) {
			actionItems.add(LocalizedString.getInstance().lookup("label.print"));
		}

		// Both copy-URL entries appear for every topic.
		actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.copy.topic.application.url"));
		actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.copy.topic.application.url.formatted"));

		// If the scenario check fails, only that entry is left out and the error is logged; the
		// menu still opens.
		try {
			if (ILPScenarioManager.getInstance().staticScenarioDefWithModelContentExists(
					ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_TOPIC)) {
				actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.addto.scenario.submenu"));
			}
		} catch (Exception e) {
			logger.error("Could not create scenarioAdd item for actionmenu", e);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_custom_row, actionItems);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				// The menu closes before the action runs, so any prompt the action opens is not
				// covered by this list.
				dismiss();
				handleActionMenu(position);
			}

		});

		return view;

	}

	/**
	 * Looks each label up again and compares it as a string. The first branch whose label matches
	 * wins, and a label that matches no branch is logged with its position.
	 */
	protected void handleActionMenu(int position) {
		String action = actionItems.get(position);

		if (action.equals(LocalizedString.getInstance().lookup("label.toolitem.goto.pageNumber"))) {
			masterViewController.askGotoPageNumber(currentIssue);
		} else if (action.equals(LocalizedString.getInstance().lookup("label.toolitem.goto.tag"))) {
			masterViewController.askGotoTag(currentIssue);
		} else if (action.equals(LocalizedString.getInstance().lookup("label.toolitem.goto.node"))) {
			masterViewController.askGotoNode(currentIssue);

		} else if (action.equals(LocalizedString.getInstance().lookup("label.toolitem.copy.topic.application.url"))) {
			masterViewController.copyApplicationUrl(currentTopic);
		} else if (action.equals(LocalizedString.getInstance().lookup("label.toolitem.copy.topic.application.url.formatted"))) {
			masterViewController.copyApplicationUrlFormatted(currentTopic);
		} else if (action.equals(LocalizedString.getInstance().lookup("label.toolitem.send"))) {
			sendTopicByMail();
		} else if (action.equals(LocalizedString.getInstance().lookup("label.toolitem.share.topic"))) {
			ILPSharingManagerV2.instance().prepareTopicsSharing(Arrays.asList(new ILPTopic[] { currentTopic }), false);
		} else if (action.equals(LocalizedString.getInstance().lookup("label.tooltip.delete.page"))) {
			deleteUserTopic();
		} else if (action.equals(LocalizedString.getInstance().lookup("label.print"))) {
			masterViewController.printPage(currentTopic);
		} else if (action.equals(LocalizedString.getInstance().lookup("label.toolitem.addto.scenario.submenu"))) {
			openAddToScenarioDialog();
		} else {
			logger.error("Undefined case in handleActionMenu: " + position);
		}

	}

	/**
	 * Failures while building or showing the scenario dialog are logged and shown to the user as a
	 * localized warning.
	 */
	private void openAddToScenarioDialog() {
		try {
			ScenarioActionDialog dlg = new ScenarioActionDialog(getActivity(), currentTopic,
					ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_TOPIC);
			dlg.showDialog();
		} catch (Exception e) {
			logger.info("Could not add model to scenario. model: " + currentTopic, e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.addModels.error");
		}
	}

	/**
	 * send selected topic (must be UserTopic) via email
	 **/
	private void sendTopicByMail() {
		String subject;
		String message;
		String emailAddress;

		// For user topics, the store events are posted with the issue before the resource data is
		// read for the mail body.
		if (currentTopic.isUserTopic()) {
			// store actual user topic
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("issue", currentIssue);
			ILPViewRegistry.instance().getViewMediator().postEvent("storeCurrentTopic", param);
			ILPViewRegistry.instance().getViewMediator().postEvent("storeCurrentExercise", param);
		}

		subject = currentTopic.getFullTitle();

		message = currentTopic.getResource().getDataString();
		emailAddress = ILPSettingsHelper.instance().emailAddressForExercises();

		// process html
		if (message.contains("<body")) {
			message = StringHelper.extractString_after(message, "<body");
			message = StringHelper.extractString_after(message, ">");
		}

		try {
			message = HTMLUtils.prettyPrintHTMLToPlainText(message);
			// Line separators become "%0d", the percent-encoded carriage return. A
			// SendMailException only shows a localized warning.
			message = message.replace(SystemUtils.LINE_SEPARATOR, "%0d");
			ILPViewRegistry.instance().getViewMediator().mailHelper().sendMail_subject_toRecipient(message, subject, emailAddress);
			logger.info("Sending user topic mail");
		} catch (SendMailException e) {
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.email.failed");
		}

	}

	/**
	 * requires currentTopic to be deletable userTopic
	 **/
	protected void deleteUserTopic() {
		// Returns without action unless the topic is a user topic and the user confirms. The focus
		// target is the first topic with the deleted topic's order, or order minus one when its
		// subOrder is null. For example, order 5 with a null subOrder fetches order 4, while
		// subOrder 2 fetches order 5. The fetch runs before deletePage, so if it throws
		// PersistenceException, nothing is deleted and only a warning is logged.
		ILPTopic lastOneBeforeTopic;
		int deletedTopicOrder;
		Integer deletedTopicSubOrder;

		if ((currentTopic == null) || !currentTopic.isUserTopic()) {
			return;
		}

		if (!ILPBaseRegistry.instance().getViewHelper().askCode("message.deleteUserTopicWithTitle", currentTopic.getTitle())) {
			return;
		}

		deletedTopicOrder = currentTopic.getOrder();
		deletedTopicSubOrder = currentTopic.getSubOrder();
		// always select lastOneBefore to focus on after topic deleted
		// unless this was the last one before the only user topic
		if (deletedTopicSubOrder == null) {
			// user topic was last one before the only user topic
			deletedTopicOrder--;
		}

		try {
			lastOneBeforeTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(new Integer(deletedTopicOrder), currentTopic.getIssue());

			new ILPAddUserTopicViewController(currentTopic).deletePage(currentTopic);
			reloadTocAndFocusOn(lastOneBeforeTopic);
		} catch (PersistenceException e) {
			logger.warn("Could not fetch topic: " + currentTopic.getIssue() + e.toString());
		}
	}

	/**
	 * Sends reloadTopics and then topicChanged, both with the same map of the topic, force=true
	 * and the topic's issue. pTopic must not be null because its issue is read.
	 */
	protected void reloadTocAndFocusOn(ILPTopic pTopic) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("topic", pTopic);
		param.put("force", true);
		param.put("issue", pTopic.getIssue());
		ILPViewRegistry.instance().getViewMediator().sendEvent("reloadTopics", param);
		ILPViewRegistry.instance().getViewMediator().sendEvent("topicChanged", param);
	}

	/**
	 * Must be called before any controller-backed menu action is tapped.
	 */
	public void setMasterViewController(ILPMasterViewController masterViewController) {
		this.masterViewController = masterViewController;
	}
}
