/*
 * Builds the phone menu of exercise actions. The menu has a header, toggles for solutions,
 * corrections and statistics (each added only when its feature-access check passes), a reset for
 * the current exercise, and, when the issue has more than one exercise group and the course allows
 * it, a category header with one entry per group. initOptionsHolder creates the fixed holders, and
 * drawOptions rebuilds optionsList from them on each call, so it relies on initOptionsHolder
 * having run first. Most actions post a named event whose args carry the current issue. Full reset
 * instead asks for confirmation and then marks user answers deleted. After drawing, the entry for
 * the profile's current exercise group is checked on the UI thread.
 */
package ch.miretec.ilp.android.config.phone;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILPExerciseActionsPhoneMenu extends ILPAbstractPhoneMenu {
    private static ILogger logger = ILPLogManager.getLogger(ILPExerciseActionsPhoneMenu.class);
    /**
     * Position of the item the click listener last left checked, or -1 when none is checked; it
     * lets a second click on the same item uncheck it.
     */
    private int previousSelectedIdx = -1;
    /**
     * The fixed option holders are created once in initOptionsHolder and added again by every
     * drawOptions call; they stay null until then.
     */
    private AndroidOptionMenuHolder solutionOptionHolder;
    private AndroidOptionMenuHolder correctionOptionHolder;
    private AndroidOptionMenuHolder statisticOptionHolder;
    private AndroidOptionMenuHolder resetCurrentOptionHolder;
    private AndroidOptionMenuHolder resetOptionHolder;

    @Override
    protected void initOptionListView() {
        super.initOptionListView();
        // Single choice mode makes the ListView track one checked position, which the listener
        // compares with previousSelectedIdx.
        optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes optionsList directly, so the list view must show
                // optionsList in the same order; a null entry is ignored.
                AndroidOptionMenuHolder holder = optionsList.get(position);
                if (holder != null) {
                    // The action runs before the check state is inspected, so it fires on every
                    // click, including the one that unchecks the item.
                    holder.onOptionClick();
                    // Example: a click on item 3 checks it and stores 3. A second click on item 3
                    // finds checked position 3 equal to the stored 3, so it clears the choice,
                    // redraws and resets to -1. A third click checks it again.
                    if (optionsListView.getCheckedItemPosition() == previousSelectedIdx) {
                        optionsListView.clearChoices(); // clear the selected
                        optionsAdapter.notifyDataSetChanged(); // redraw ListView
                        previousSelectedIdx = -1;
                    } else {
                        previousSelectedIdx = position;
                    }
                }
            }
        };
        optionsListView.setOnItemClickListener(listener);
    }

    @Override
    protected void initOptionsHolder() {
        // Each toggle posts an event whose args hold only the current issue. currentIssue is read
        // when the click happens, not when the holder is built, so the toggle follows issue
        // changes.
        solutionOptionHolder =
                new AndroidOptionMenuHolder("label.tooltip.showSolution", "icons/phone/solution_off_phone.png",
                        false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                    public void onClick() {
                        Map<String, Object> args = new HashMap<>();
                        args.put("issue", currentIssue);
                        eventBroker.post("exerciseToggleSolutions", args);
                    }
                });
        correctionOptionHolder =
                new AndroidOptionMenuHolder("label.tooltip.showCorrection", "icons/phone/correction_off_phone.png",
                        false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                    public void onClick() {
                        Map<String, Object> args = new HashMap<>();
                        args.put("issue", currentIssue);
                        eventBroker.post("exerciseToggleCorrections", args);
                    }
                });

        statisticOptionHolder =
                new AndroidOptionMenuHolder("label.tooltip.showStatistics", "icons/phone/statistics_off_phone.png",
                        false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                    public void onClick() {
                        Map<String, Object> args = new HashMap<>();
                        args.put("issue", currentIssue);
                        eventBroker.post("exerciseToggleStatistics", args);
                    }
                });

        // Unlike the toggles, this posts through the view mediator of ILPViewRegistry rather than
        // through eventBroker.
        resetCurrentOptionHolder =
                new AndroidOptionMenuHolder("label.exercises.reset", "icons/phone/resetExercises_phone.png", false,
                        new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                            public void onClick() {
                                Map<String, Object> args = new HashMap<String, Object>();
                                args.put("issue", currentIssue);
                                ILPViewRegistry.instance().getViewMediator().postEvent (
                                        "resetCurrentExercise", args);
                            }
                        });


        resetOptionHolder =
                new AndroidOptionMenuHolder("label.tooltip.resetExercises", "icons/phone/resetExercises_phone.png",
                        false, new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                    public void onClick() {
                        // The confirmation dialog is asynchronous, so the reset happens later in
                        // handleResult. Only result code 0 resets; any other code leaves the
                        // answers untouched.
                        ILPBaseRegistry.instance().getViewHelper().askOptionCodeAsync(new ViewHelper.AsyncViewCallback() {
                            public void handleResult(int code) {
                                if (code == 0) {
                                    // User answers are marked deleted across every exercise group
                                    // of the issue, and then the issue is touched. If touching
                                    // fails, the error is only logged, and the answers stay marked
                                    // deleted.
                                    ILPCourseManager.instance().markAllAnswersDeletedOfIssue_answerType_exerciseGroup
                                            (currentIssue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
                                    try {
                                        ILPCourseManager.instance().touchIssue(currentIssue);
                                    } catch (PersistenceException e) {
                                        logger.error("Could not touch issue " + currentIssue, e);
                                    }
                                }
                            }
                        }, "message.confirm.reset.answers", "title.confirmation", "label.ok", "label.cancel");

                    }
                });
    }

    @Override
    protected void drawOptions() {
        // The list is cleared first, so repeated draws do not duplicate entries.
        optionsList.clear();
        // A holder built from a label alone serves as a header entry with no action.
        optionsList.add(new AndroidOptionMenuHolder("label.phone.ebook.menu.overview"));
        if (ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE)) {
            optionsList.add(solutionOptionHolder);
        }
        if (ILPBookHelper.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)) {
            optionsList.add(correctionOptionHolder);
        }
        // Unlike the two application-wide checks above, statistics access depends on the current
        // issue and exercise group.
        if (ILPBookHelper.hasFeatureAccessToShowStatisticsPopup(currentIssue, currentExerciseGroup)) {
            optionsList.add(statisticOptionHolder);
        }

        optionsList.add(resetCurrentOptionHolder);
        int size;
        try {
            List<ILPExercise.ExerciseGroup> groups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(currentIssue);

            size = groups.size();
            // When the course lacks the property "toolbarExerciseGroupChange", it counts as true,
            // so group switching is offered unless the course turns it off.
            boolean exerciseCategoryAccess = currentIssue.getCourse().propertyBooleanWithName_defaultValue
                    ("toolbarExerciseGroupChange", true);
            // Example: an issue with two groups and no property gets the category header plus two
            // group entries. An issue with one group gets none of them.
            if (size > 1 && exerciseCategoryAccess) {
                optionsList.add(new AndroidOptionMenuHolder("label.category"));
                for (final ILPExercise.ExerciseGroup eg : groups) {
                    final AndroidOptionMenuHolder h = new AndroidOptionMenuHolder(eg.localizedPluralName(), false,
                            new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                                public void onClick() {
                                    // Switching only acts while the exercise detail view
                                    // controller is current; anywhere else the click does nothing.
                                    if (!(getCurrentViewController() instanceof ILPExerciseDetailViewController))
                                        return;
                                    List<ILPExercise> exercises;
                                    try {
                                        exercises = ILPCourseManager.instance().fetchExercisesFromIssue_exerciseGroup
                                                (currentIssue, eg);
                                    } catch (PersistenceException e) {
                                        // If fetching fails, nothing is posted and the stored
                                        // group in the profile stays unchanged.
                                        logger.warn("Could not fetch exercise for issue " + currentIssue + " and " + eg + ", reason: " + e);
                                        return;
                                    }
                                    Map<String, Object> args = new HashMap<>();
                                    args.put("issue", currentIssue);
                                    args.put("courseId", currentIssue.getCourse().getCourseId());
                                    args.put("courseReference", currentIssue.getCourse().getReference());
                                    args.put("exercises", exercises);
                                    args.put("exerciseGroup", eg);
                                    ILPCourseDef course = currentIssue.getCourse();
                                    // The group code is stored per course id; this is the value
                                    // drawOptions reads back to decide which entry to check.
                                    ILPProfileManager.instance().getCurrentProfile().setCurrentExerciseGroupReference_forCourseId
                                            (eg.getCode(), course.getCourseId());

                                    // The same args map serves both events. "exercise" is added
                                    // only after the first post, and it names the first exercise
                                    // of the group.
                                    eventBroker.post("loadExerciseDetailview", args);
                                    args.put("exercise", exercises.get(0));
                                    eventBroker.post("loadExercises", args);
                                }
                            });
                    optionsList.add(h);
                }
            }
        } catch (Exception e) {
            // Any exception from the group fetch or the course property lookup is caught here, so
            // the fixed entries added above still appear.
            logger.error("Could not fetch available exercise groups for exercise, reason: " + e);
        }
        // The adapter is told about the rebuilt list and the views are invalidated, so the rows
        // redraw with the new entries.
        optionsAdapter.notifyDataSetChanged();
        optionsListView.invalidateViews();

        // When the profile stores no group code for the course, currentGroup is null and nothing
        // gets checked.
        Integer groupCode = ILPProfileManager.instance().getCurrentProfile().currentExerciseGroup(currentIssue.getCourse().getCourseId());
        final ILPExercise.ExerciseGroup currentGroup = (groupCode != null ? ILPExercise.ExerciseGroup.get(groupCode) : null);
        // check the selected value
        if (currentGroup != null) {
            for (AndroidOptionMenuHolder holder : optionsList) {
                // Entries match by display name against the group's localized plural name, so a
                // different entry with the same label would match too.
                if (holder.getDisplayName().equals(currentGroup.localizedPluralName())) {

                    final int idx = optionsList.indexOf(holder);
                    // Selection and check state are applied through runOnUiThread, because
                    // ListView changes must run on the UI thread.
                    this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            optionsListView.setSelection(idx);
                            optionsListView.setItemChecked(idx, true);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void initLeftMenuButton() {
        // The back arrow comes from the application config as an object that is cast to a Bitmap.
        Bitmap deviceImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
        leftMenuButton.setImageBitmap(deviceImage);

        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back removes only this submenu through removeSubMenu.
                removeSubMenu(ILPExerciseActionsPhoneMenu.this);
            }
        });
    }

    @Override
    protected void initRightMenuButton() {
        // INVISIBLE hides the button but keeps its space in the title bar.
        rightMenuButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        return LocalizedString.getInstance().lookup("label.course.exercises");
    }
}
