/*
 * Builds an AlertDialog that lists the static scenario definitions for one kind of model content,
 * and adds the given model to whichever definition the user taps. showDialog has to run first,
 * because it fills definitionList, which addModelToScenario indexes by the tapped row. After
 * adding, a reloadElements event is posted with the chosen definition's key.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.scenario.ILPScenarioException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ScenarioActionDialog {
    private static ILogger logger = ILPLogManager.getLogger(ScenarioActionDialog.class);

    private Activity activity;
    private Object modelToAdd;
    private ILPScenarioDefinition.ScenarioModelContent modelContent;
    private List<ILPScenarioDefinition> definitionList;

    public ScenarioActionDialog(Activity activeActivity, Object modelObj, ILPScenarioDefinition.ScenarioModelContent modelContent) {
        this.activity = activeActivity;
        this.modelToAdd = modelObj;
        this.modelContent = modelContent;
    }

    public void showDialog() throws ILPScenarioException {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Beook_Dialog_Alert);
        builder.setTitle(LocalizedString.getInstance().lookup("scenario.dialog.addToScenario.title"));
        definitionList = ILPScenarioManager.getInstance().getStaticDefinitionsWithModelContent(modelContent);
        // An empty or null list throws ILPScenarioException instead of showing an empty dialog.
        // ExerciseActionDialog catches this and shows a warning.
        if (CollectionUtils.isEmpty(definitionList)) {
            throw new ILPScenarioException("Could not show addToScenario dialog. definitionList is empty");
        }

        List<String> items = new ArrayList<>();
        List<ILPScenarioDefinition> shownDefinitions = new ArrayList<>();
        // Null definitions are skipped, and definitionList is replaced by the filtered list so
        // that row indexes line up. For example, [A, null, B] shows A and B, and tapping row 1
        // selects B.
        for (ILPScenarioDefinition definition : definitionList) {
            if (definition == null) {
                continue;
            }
            items.add(definition.getName());
            shownDefinitions.add(definition);
        }
        definitionList = shownDefinitions;

        ArrayAdapter<String> customDialogListAdapter = new ArrayAdapter<String>(activity, ch.miretec.ilp.android.masterview.R.layout.dialog_custom_row, items);
        builder.setAdapter(customDialogListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    addModelToScenario(which);
                } catch (Exception e) {
                    logger.error("Could not add model to scenario", e);
                    ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.addModels.error");
                }
            }
        });

        // Cancel has no action of its own beyond the dialog closing.
        builder.setNegativeButton(LocalizedString.getInstance().lookup("label.cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        try {
            // The platform title divider is looked up by name after show(), because it only exists
            // once the dialog is built. It may be missing, so null is checked and any error is
            // only logged.
            int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
            View divider = alertDialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(activity.getResources().getColor(R.color.generic_bg));
            }
        } catch (Exception e) {
            logger.error("Could not change title divider color for alertDialog", e);
        }
    }

    /**
     * The index comes from the filtered list, so selectedDef matches the tapped row. The event
     * carries the definition's primary key under "definitionPk".
     */
    private void addModelToScenario(int selectedPosition) throws ILPScenarioException {
        ILPScenarioDefinition selectedDef = definitionList.get(selectedPosition);
        Object[] toAdd = {modelToAdd};
        ILPScenarioManager.getInstance().addModelsArrayToScenarioDef(selectedDef, toAdd);
        Map<String, Object> notificationMap = new HashMap<>();
        if (selectedDef != null) {
            notificationMap.put("definitionPk", selectedDef.getPk());
        }
        ILPViewRegistry.instance().getViewMediator().postEvent("reloadElements", notificationMap);
    }
}
