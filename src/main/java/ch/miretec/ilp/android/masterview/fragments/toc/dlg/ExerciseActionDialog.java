/*
 * Shows a popup menu of actions for one exercise. onCreateView reads the exercise, its group and
 * the position from the arguments. It then builds a list of localized labels, and which labels
 * appear depends on issue properties, feature access, license rights and the sharing and cloud
 * settings. A tapped row dismisses the popup and is routed by handleActionMenu, which compares the
 * row's label against freshly looked-up labels. The actions call the master view controller or
 * course manager, open further dialogs, or post events through the view mediator.
 * setMasterViewController and setFragment must be called before the actions that use those
 * objects, because they are used without null checks.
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
import ch.miretec.ilp.android.masterview.fragments.toc.ExerciseTocFragment;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPMasterViewController;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

public class ExerciseActionDialog extends AbstractDialog {
    private static ILogger logger = ILPLogManager.getLogger(ExerciseActionDialog.class);

    private ILPExercise.ExerciseGroup currentExerciseGroup;
    private ILPExercise currentExercise;
    private ILPIssueDef currentIssue;
    /**
     * Holds the labels in the order they are shown. handleActionMenu turns a clicked position back
     * into its label, so this list is the only link between a row and its action.
     */
    private List<String> actionItems;
    private ExerciseTocFragment fragment;
    private ILPMasterViewController masterViewController;
    private float positionX;
    private float positionY;

    @Override
    protected View getInflatedView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.action_dialog, container);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates action_dialog through getInflatedView and places the window, so
        // this view is already positioned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When arguments exist, "exercise" must hold a non-null ILPExercise, because the issue is
        // read from it straight away. The group is stored as an int code and turned back into an
        // enum by ExerciseGroup.get.
        if (getArguments() != null) {
            Bundle args = getArguments();
            currentExercise = (ILPExercise) args.getSerializable("exercise");
            currentExerciseGroup = ILPExercise.ExerciseGroup.get(args.getInt("exercise_group"));
            currentIssue = currentExercise.getIssue();
            // Bundle.getFloat with no default returns 0 for a missing key. Window placement has
            // already been done by the superclass from these same keys.
            positionX = args.getFloat("x");
            positionY = args.getFloat("y");
        }
        ListView actionList = (ListView) view.findViewById(R.id.action_list);
        actionItems = new ArrayList<>();
        // The order of the add calls below is the order of the rows. Entries guarded by a
        // condition shift the positions of everything after them.
        if (currentIssue.propertyBooleanWithName_defaultValue("toolbarGotoNodeId", false)) {
            actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.goto.node"));
        }
        if (ILPBookHelper.hasFeatureAccessToShowStatisticsPopup(currentIssue, currentExerciseGroup)) {
            actionItems.add(LocalizedString.getInstance().lookup("label.tooltip.showStatistics"));
        }
        // Sending by mail is always offered, unlike the conditional entries around it.
        actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.send"));
        // Deleting is offered only for an exercise whose content is not valid.
        if (currentExercise != null && !currentExercise.hasValidContent()) {
            actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.deleteExercise"));
        }
        // Printing is offered when the issue enables toolbarPrintPage or the exercise carries the
        // print-page feature classification.
        if (currentExercise != null && (currentIssue.propertyBooleanWithName_defaultValue("toolbarPrintPage", false) || currentExercise.hasClassificationWithType_name(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_FEATURE, ILPClassification.CLASSIFICATION_FEATURE_PRINT_PAGE))) {
            actionItems.add(LocalizedString.getInstance().lookup("label.print"));
        }
        actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.copy.exercise.application.url"));
        actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.copy.exercise.application.url.formatted"));
        actionItems.add(LocalizedString.getInstance().lookup("label.exercises.reset"));
        actionItems.add(LocalizedString.getInstance().lookup("label.exercisesFilter.reset"));
        if (ILPBookRegistry.instance().isAllowedToShare()) {
            // This label includes the group's plural name, so handleActionMenu has to look it up
            // with the same argument for the text to match.
            actionItems.add(LocalizedString.getInstance().lookup("label.exercises.share.answers.issue", currentExerciseGroup.localizedPluralName()));
        }
        // Copying answers needs both feature or license access for this issue and group, and the
        // application-wide feature access for toggling answers.
        boolean showCopyButtons = ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(currentIssue, currentExerciseGroup)
                && ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE);
        if (showCopyButtons) {
            actionItems.add(LocalizedString.getInstance().lookup("label.exercises.copy.answers.issue", currentExerciseGroup.localizedPluralName()));
        }
        // Sharing the correction permission needs an exercise, sharing allowed, cloud use turned
        // on and the matching license permission.
        if (currentExercise != null && ILPBookRegistry.instance().isAllowedToShare() && ILPBookRegistry.instance().getCloudService().isUseCloud() && ILPBookHelper.hasLicensePermissionToSendExerciseCorrectionPermission(currentExercise)) {
            actionItems.add(LocalizedString.getInstance().lookup("label.exercises.share.permission"));
        }
        // If checking for scenario definitions fails, the error is logged and only the
        // add-to-scenario row is left out, so the menu still opens.
        try {
            if (ILPScenarioManager.getInstance().staticScenarioDefWithModelContentExists(ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_EXERCISE)) {
                actionItems.add(LocalizedString.getInstance().lookup("label.toolitem.addto.scenario.submenu"));
            }
        } catch (Exception e) {
            logger.error("Could not create scenarioAdd item for actionmenu", e);
        }
        ArrayAdapter<String> customDialogListAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.dialog_custom_row, actionItems);
        actionList.setAdapter(customDialogListAdapter);
        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The popup is dismissed before the action runs, so any dialog the action opens
                // appears on its own.
                dismiss();
                handleActionMenu(position);
            }
        });
        return view;
    }

    /**
     * Actions are chosen by label text, not by position, because the row set changes. For example,
     * with neither goto nor statistics shown, position 0 is the send label. If two keys ever
     * produced the same text, the earlier branch would win.
     */
    protected void handleActionMenu(int selPos) {
        String selectedItem = actionItems.get(selPos);
        if (selectedItem.equals(LocalizedString.getInstance().lookup("label.toolitem.copy.exercise.application.url"))) {
            masterViewController.copyApplicationUrl(currentExercise);
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.toolitem.copy.exercise.application.url.formatted"))) {
            masterViewController.copyApplicationUrlFormatted(currentExercise);
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.toolitem.send"))) {
            sendTopicByMail();
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.toolitem.deleteExercise"))) {
            // After deleting, the owning fragment reloads its list, so setFragment must have been
            // called.
            ILPCourseManager.instance().deleteExercise(currentExercise);
            fragment.refreshData();
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.toolitem.goto.node"))) {
            masterViewController.askGotoNode(currentIssue);
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.exercises.reset"))) {
            resetCurrentExercise();
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.exercisesFilter.reset"))) {
            resetSolvedExercises();
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.exercises.copy.answers.issue", currentExerciseGroup.localizedPluralName()))) {
            copyAnswersOfExerciseInGroup();
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.exercises.share.answers.issue", currentExerciseGroup.localizedPluralName()))) {
            shareAnswersOfExercisesInGroup();
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.tooltip.showStatistics"))) {
            ILPViewRegistry.instance().getViewMediator().postEvent("exerciseToggleStatistics", new HashMap<>());
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.print"))) {
            masterViewController.printPage(currentExercise);
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.toolitem.addto.scenario.submenu"))) {
            openAddToScenarioDialog();
        } else if (selectedItem.equals(LocalizedString.getInstance().lookup("label.exercises.share.permission"))) {
            openSharePermissionDialog();
        } else {
            // Reached only when the label matches none of the branches. The position is logged and
            // nothing else happens.
            logger.error("Undefined case in handleActionMenu: " + selPos);
        }
    }

    /**
     * showDialog throws when no static definitions exist. That exception, like any other here,
     * ends in a warning to the user.
     */
    private void openAddToScenarioDialog() {
        try {
            new ScenarioActionDialog(getActivity(), currentExercise, ILPScenarioDefinition.ScenarioModelContent.SCENARIO_MODELCONTENT_EXERCISE).showDialog();
        } catch (Exception e) {
            logger.info("Could not add model to scenario. model: " + currentExercise, e);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.addModels.error");
        }
    }

    /**
     * Failures opening the permission dialog are only logged, and the user sees no message.
     */
    private void openSharePermissionDialog() {
        try {
            new SharePermissionDialog(getActivity(), currentExercise).showDialog();
        } catch (Exception e) {
            logger.info("Could not open share permission dialog", e);
        }
    }

    /**
     * Fetches every exercise of the current issue in this group and hands them to the sharing
     * manager. A persistence failure is logged and nothing is shared.
     */
    private void shareAnswersOfExercisesInGroup() {
        logger.info("Share solutions from all supported exercise types in current exercise group");
        try {
            List<ILPExercise> exercises = ILPCourseManager.instance().fetchExercisesFromIssue_exerciseGroup(currentIssue, currentExerciseGroup);
            ILPSharingManagerV2.instance().prepareAnswersSharingsForExercises(exercises);
        } catch (PersistenceException e) {
            logger.error("Could not fetch exercises for issue and group, reason: ", e);
        }
    }

    /**
     * The storeCurrentExercise event is sent before the user is asked, so the exercise now shown
     * is stored before any answers are copied.
     */
    private void copyAnswersOfExerciseInGroup() {
        logger.info("Copy solutions from all supported exercise types in current exercise group");
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("issue", currentIssue);
        ILPViewRegistry.instance().getViewMediator().sendEvent("storeCurrentExercise", eventMap);

        final Map params = new HashMap();
        params.put("issue", currentIssue);
        params.put("exerciseGroup", currentExerciseGroup);

        // Choice 0 overrides all answers (onlyEmpty false), and choice 1 fills only empty ones
        // (onlyEmpty true). Any other value, such as cancel, posts nothing. The params map is
        // built outside the callback and finished inside it.
        ILPBaseRegistry.instance().getViewHelper().askOptionCodeDialogAsync(new ViewHelper.AsyncViewCallback() {
            @Override
            public void handleResult(int value) {
                switch (value) {
                    case 0:
                        params.put("onlyEmpty", false);
                        ILPViewRegistry.instance().getViewMediator().postEvent("exerciseShareAllAnswers", params);
                        break;
                    case 1:
                        params.put("onlyEmpty", true);
                        ILPViewRegistry.instance().getViewMediator().postEvent("exerciseShareAllAnswers", params);
                        break;
                }
            }
        }, "message.confirm.copy.answers", "title.confirmation", "label.override.all", "label.override.empty", "label.cancel");
    }

    /**
     * Runs only after the user confirms with option 0. It resets the shown exercise, marks the
     * issue's user answers as deleted for every group, and re-randomizes only the current group.
     * It then touches the issue and posts reloadExercise.
     */
    public void resetSolvedExercises() {
        ILPBaseRegistry.instance().getViewHelper().askOptionCodeAsync(new ViewHelper.AsyncViewCallback() {
                                                                          @Override
                                                                          public void handleResult(int value) {
                                                                              switch (value) {
                                                                                  case 0:
                                                                                      Map eventMap = new HashMap();
                                                                                      eventMap.put("issue", currentIssue);
                                                                                      ILPViewRegistry.instance().getViewMediator().postEvent("resetCurrentExercise", eventMap);
                                                                                      // mark old user answers as deleted and not current
                                                                                      ILPCourseManager.instance().markAllAnswersDeletedOfIssue_answerType_exerciseGroup(currentIssue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
                                                                                      // randomization of numbers if defined
                                                                                      ILPInitializer.instance().randomizeExercisesIfDefinedOfIssue_exerciseGroup(currentIssue, currentExerciseGroup);
                                                                                      // A failure to touch the issue is logged and does
                                                                                      // not stop the reload that follows.
                                                                                      try {
                                                                                          ILPCourseManager.instance().touchIssue(currentIssue);
                                                                                      } catch (PersistenceException e) {
                                                                                          logger.error("Could not touch issue " + currentIssue, e);
                                                                                      }
                                                                                      reloadCurrentExercise();
                                                                                      break;
                                                                              }
                                                                          }
                                                                      }, "message.confirm.reset.answers", "title.confirmation",
                "label.ok", "label.cancel");
    }

    /**
     * Unlike resetSolvedExercises, this asks for no confirmation and only posts the reset event
     * for the current issue.
     */
    public void resetCurrentExercise() {
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("issue", currentIssue);
        ILPViewRegistry.instance().getViewMediator().postEvent("resetCurrentExercise", eventMap);
    }

    private void reloadCurrentExercise() {
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("issue", currentIssue);
        ILPViewRegistry.instance().getViewMediator().postEvent("reloadExercise", eventMap);
    }

    /**
     * Mails the user's answers for the processed exercises of this issue and group. When no
     * exercise has been processed, it shows a notice and sends nothing. The subject joins the
     * group's plural name and the issue title, for example "Exercises Chapter 1".
     */
    private void sendTopicByMail() {
        List<ILPExercise> l;
        try {
            l = ILPCourseManager.instance().fetchAllProcessedExercisesFromIssue_exerciseGroup(currentIssue, currentExerciseGroup);
        } catch (PersistenceException e) {
            logger.error("Could not fetch processed exercises", e);
            return;
        }
        if (l.size() == 0) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.select.exercises");
            return;
        }
        // Get concatenated exercise description to subject
        String subject = String.format(Locale.ENGLISH, "%s %s", currentExerciseGroup.localizedPluralName(), currentIssue.getTitle());
        String email = ILPSettingsHelper.instance().emailAddressForExercises();
        String message = ILPAbstractExerciseStrategy.formatUserAnswersAsHtml(l, currentExerciseGroup, currentIssue);
        try {
            // When the HTML contains a body tag, the text is taken after "<body" and then after
            // the next ">", which leaves only the body content for conversion to plain text.
            if (message.contains("<body")) {
                message = StringHelper.extractString_after(StringHelper.extractString_after(message, "<body"), ">");
            }
            message = HTMLUtils.prettyPrintHTMLToPlainText(message);
            // Line separators become "%0d", the percent-encoded carriage return, so line breaks
            // survive in the mail body text.
            message = message.replace(SystemUtils.LINE_SEPARATOR, "%0d");
            ILPViewRegistry.instance().getViewMediator().mailHelper().sendMail_subject_toRecipient(message, subject, email);
            logger.info("Sending user topic mail");
        } catch (SendMailException e) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.email.failed");
        }
    }

    /**
     * Must be set before the copy URL, goto, print and formatted copy actions run, because they
     * call this controller directly.
     */
    public void setMasterViewController(ILPMasterViewController masterViewController) {
        this.masterViewController = masterViewController;
    }

    public void setFragment(ExerciseTocFragment fragment) {
        this.fragment = fragment;

    }
}
