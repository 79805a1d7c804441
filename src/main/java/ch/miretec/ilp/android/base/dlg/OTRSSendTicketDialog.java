/*
 * Provides a dialog in which the user reports a problem by giving a problem type, a mandant, a
 * name, an email and a description, and then sends it through SendProblemReportHandler.
 * OTRSSendTicketViewController supplies the initial email, the mandant list and the check for an
 * edited description, and it receives the final input in saveInput. onCreateView builds and fills
 * the whole view, onStart sizes the window, and the OK button validates the input, copies it into
 * the controller and starts sending. The handler calls back onReportSendSuccessful, which closes
 * the dialog.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miretec.ilp.android.application.handlers.SendProblemReportHandler;
import ch.miretec.ilp.android.base.AndroidSystemHelper;
import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.he.OTRSTicket;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.vc.OTRSSendTicketViewController;

public class OTRSSendTicketDialog extends DialogFragment implements SendProblemReportHandler.OnProblemReportSendHandler {

    private static ILogger logger = ILPLogManager.getLogger(OTRSSendTicketDialog.class);
    /**
     * Created anew in every onCreateView, and used to keep the form input between validation and
     * sending.
     */
    private OTRSSendTicketViewController ticketVC;
    private Spinner problemTypeSpinner;
    private EditText descriptionText;
    private EditText nameText;
    private EditText emailText;
    private Activity activity;
    /**
     * The main view.
     */
    private View view;
    private Spinner mandantSpinner;

    /**
     * Keeps the activity so okPressed can pass it to the send handler.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ILPDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the dialog exists. Phones get a full-screen dialog, while larger screens get
        // full width and only as much height as the content needs.
        if (AndroidSystemHelper.isPhoneScreenSize(getActivity()))
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        else
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.send_problem_report_dialog, container, false);
        ticketVC = new OTRSSendTicketViewController();
        ILPUser user = ILPBookRegistry.instance().getCurrentUser();

        // Makes this view the parent used by the shared view helper, which setWarningMessage
        // relies on to show warnings inside the dialog.
        ILPBaseRegistry.instance().getViewHelper().setParentView(view);

        setTitle(LocalizedString.getInstance().lookup("label.ticket.send"));
        setTitleDescription(LocalizedString.getInstance().lookup("label.ticket.details"));

        // Name label

        TextView t = (TextView) view.findViewById(R.id.nameLabel);
        if (t != null) {
            t.setText(LocalizedString.getInstance().lookup("label.ticket.name"));
        }

        // Name
        String name = "";
        // With no current user the name field starts empty, and validation then asks for a name.
        if (user != null)
            name = user.getFullname();
        nameText = (EditText) view.findViewById(R.id.name);
        nameText.setText(name);

        // Email label
        t = (TextView) view.findViewById(R.id.emaiLabel);
        if (t != null) {
            t.setText(LocalizedString.getInstance().lookup("label.ticket.email"));
        }
        // Email
        emailText = (EditText) view.findViewById(R.id.email);
        // The description below is prefilled with the help text for the "none" type.
        // hasDescriptionTextBeenModified later tells this text apart from real user input.
        emailText.setText(ticketVC.getEmail());
        t = (TextView) view.findViewById(R.id.problemLabel);
        if (t != null) {
            t.setText(LocalizedString.getInstance().lookup("label.ticket.description"));
        }

        // Problem
        String message = LocalizedString.getInstance().lookup(
                "ticket.problemType" + "." + OTRSTicket.ProblemType.none.name() + ".helptext");
        descriptionText = (EditText) view.findViewById(R.id.problem);
        descriptionText.setText(message);

        // Spinner
        problemTypeSpinner = (Spinner) view.findViewById(R.id.typeSpinner);
        problemTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                OTRSTicket.ProblemType selectedProblemType = null;
                // Maps the selected localized label back to its ProblemType by localizing each
                // type and comparing the strings.
                for (OTRSTicket.ProblemType problemType : OTRSTicket.ProblemType.problemTypes()) {
                    String problemStr = ILPBaseSettingsHelper.localizedStringForKey_appendedKey(
                            "ticket.problemType.", problemType.name());

                    // Types without a localization cannot match a label and are skipped.
                    if (problemStr == null)
                        continue;
                    if (problemStr.equals(problemTypeSpinner.getSelectedItem())) {
                        selectedProblemType = problemType;
                        break;
                    }
                }

                boolean textModified = ticketVC.hasDescriptionTextBeenModified(descriptionText.getText().toString());
                // The help text is replaced only while the user has not edited the description, so
                // typed text is never overwritten by a change of type.
                if (!textModified && selectedProblemType != null) {
                    descriptionText.setText(LocalizedString.getInstance().lookup(
                            "ticket.problemType" + "." + selectedProblemType.name() + ".helptext"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the description is cleared.
                descriptionText.setText("");
            }
        });
        mandantSpinner = (Spinner) view.findViewById(R.id.mandantSpinner);

        // OK button
        createOkButton(LocalizedString.getInstance().lookup("label.send"));

        // Cancel button
        createCancelButton(LocalizedString.getInstance().lookup("label.cancel"));

        // The views must be visible and filled before they are returned, and initOTRSView needs
        // both spinners already looked up.
        showOTRSView();
        initOTRSView();

        Window window = getDialog().getWindow();
        // get rid of border
        window.setBackgroundDrawableResource(android.R.color.transparent);

        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams wlmp = window.getAttributes();

        wlmp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        // Replaces all window flags with dim-behind alone, using the dim amount set in the
        // application config.
        wlmp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlmp.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;

        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.setAttributes(wlmp);
        // Back and outside taps do not close the dialog, so only Cancel or a successful send
        // dismisses it.
        setCancelable(false);

        return view;
    }

    private void showOTRSView() {
        view.findViewById(R.id.mandantLabel).setVisibility(View.VISIBLE);
        view.findViewById(R.id.mandantSpinner).setVisibility(View.VISIBLE);
        view.findViewById(R.id.typeLabel).setVisibility(View.VISIBLE);
        view.findViewById(R.id.typeSpinner).setVisibility(View.VISIBLE);
    }

    private void initOTRSView() {
        // Type spinner
        String[] localizedQueuesArray = OTRSTicket.ProblemType.problemTypesLocalizedAsArray();
        ArrayAdapter<String> problemListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                localizedQueuesArray);
        problemTypeSpinner.setAdapter(problemListAdapter);

        // mandants
        String[] mandantNames = ticketVC.availableMandantNames();
        // The spinner is used only when there are at least two mandants, and it preselects the
        // controller's stored index.
        if (mandantNames.length > 1) {
            ArrayAdapter<String> mandantListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                    mandantNames);
            mandantSpinner.setAdapter(mandantListAdapter);
            mandantSpinner.setSelection(ticketVC.getSelectedMandantIndex());
        } else {
            TextView mandantLabel = (TextView) view.findViewById(R.id.singelMandantlabel);
            mandantLabel.setVisibility(View.VISIBLE);
            mandantSpinner.setVisibility(View.GONE);
            // With exactly one mandant its name is shown as fixed text; with none the label stays
            // empty and getSelectedMandantPosition returns -1.
            mandantLabel.setText(mandantNames.length == 1 ? mandantNames[0] : "");
        }

        TextView label = (TextView) view.findViewById(R.id.mandantLabel);
        label.setText(LocalizedString.getInstance().lookup("label.portal.mandant"));
    }

    public void setTitle(String text) {
        TextView title = (TextView) view.findViewById(R.id.title);

        if (title == null) {
            return;
        }

        title.setText(text == null ? "" : text);
    }

    public void setTitleDescription(String text) {
        TextView titleDescription = (TextView) view.findViewById(R.id.content);

        if (titleDescription == null) {
            return;
        }

        titleDescription.setText(text == null ? "" : text);
    }

    public void setWarningMessage(String text) {
        // The cast assumes the registered view helper is the Android one.
        AndroidViewHelper viewHelper = (AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper();
        viewHelper.displayWarning(text, view);
    }

    protected void createOkButton(String buttonTitle) {
        Button okButton = (Button) view.findViewById(R.id.okBtn);
        okButton.setText(buttonTitle);

        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // okPressed checks the input again, so the validation runs twice per click.
                if (!isValidInput()) {
                    return;
                }

                okPressed();
            }
        });
    }

    protected void createCancelButton(String buttonTitle) {
        Button cancelButton = (Button) view.findViewById(R.id.cancelBtn);
        cancelButton.setText(buttonTitle);

        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The checks run in a fixed order and only the first failing one shows its warning. Any
     * exception thrown while checking is logged, and the input then counts as valid.
     */
    private boolean isValidInput() {
        try {
            boolean hasTextBeenModified = ticketVC.hasDescriptionTextBeenModified(descriptionText.getText().toString());

            // Position 0 of the type spinner counts as no type chosen.
            if (problemTypeSpinner.getSelectedItemPosition() == 0) {

                setWarningMessage(LocalizedString.getInstance().lookup("message.ticket.noType"));
                return false;
            } else if (nameText.getText().length() == 0) {

                setWarningMessage(LocalizedString.getInstance().lookup("message.ticket.noName"));
                return false;
            } else if (!hasTextBeenModified) {
                setWarningMessage(LocalizedString.getInstance().lookup("message.ticket.noGoodDescription.title"));
                return false;
            } else if (descriptionText.getText().length() == 0) {
                setWarningMessage(LocalizedString.getInstance().lookup("message.ticket.noGoodDescription.title"));
                return false;
            } else if (this.getSelectedMandantPosition() < 0 && ILPProfileManager.instance().hasProfileWithEnvironment()) {
                setWarningMessage(LocalizedString.getInstance().lookup("message.ticket.noMandant"));
                return false;
            }

        } catch (Exception e) {
            logger.error(e);
        }

        return true;
    }

    protected void okPressed() {
        if (!isValidInput()) {
            return;
        }

        // The input must be copied into the controller before sending, because the handler gets
        // the controller, not the views.
        saveInput();

        // This dialog is the callback target, so a successful send reaches onReportSendSuccessful.
        SendProblemReportHandler handler = new SendProblemReportHandler(this);
        handler.sendProblemReportOTRS(ticketVC, activity);
    }

    private void saveInput() {
        ticketVC.setName(nameText.getText().toString());
        ticketVC.setEmail(emailText.getText().toString());
        ticketVC.setDescription(descriptionText.getText().toString());
        ticketVC.setSelectedProblemTypeIndex(problemTypeSpinner.getSelectedItemPosition());
        ticketVC.setSelectedMandantIndex(getSelectedMandantPosition());
    }

    /**
     * Matches the layout chosen in initOTRSView: -1 for no mandants, 0 for one, otherwise the
     * spinner position.
     */
    public int getSelectedMandantPosition() {
        String[] mandantNames = ticketVC.availableMandantNames();
        if (mandantNames.length < 1) {
            return -1;
        } else if (mandantNames.length == 1) {
            return 0;
        } else {
            return mandantSpinner.getSelectedItemPosition();
        }
    }

    @Override
    public void onReportSendSuccessful() {
        dismiss();
    }
}
