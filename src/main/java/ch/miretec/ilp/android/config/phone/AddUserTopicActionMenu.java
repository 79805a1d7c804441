/*
 * Phone sub-menu that shows a form for adding a user topic under the topic open in the fullscreen
 * detail view. onCreate looks up the current issue from the fragment arguments. onCreateView
 * inflates the shared menu container and sets up the buttons. Only when the visible holder is a
 * PhoneFullscreenFragment does it build an AddUserTopicView wired to an
 * ILPAddUserTopicViewController for that topic. Back, OK and cancel all remove this sub-menu, and
 * OK and cancel also post closeRightMenu.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.base.dlg.AddUserTopicView;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.vc.ILPAddUserTopicViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;

public class AddUserTopicActionMenu extends ILPAbstractPhoneMenu {

    private static ILogger logger = ILPLogManager.getLogger(AddUserTopicActionMenu.class);
    private AddUserTopicView addUserTopicView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments no issue is looked up and currentIssue keeps its prior value. A failed
        // lookup is only logged.
        if (arguments != null){
            String issueId = arguments.getString("issueId");
            String courseId = arguments.getString("courseId");
            String courseRef = arguments.getString("courseRef");

            try {
                this.currentIssue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issueId, courseId, courseRef);
            } catch (PersistenceException pe) {
                logger.error("Could not fetch issue with issueId "+issueId+", courseId "+courseId+" and courseRef "+courseRef+", reason: "+pe);
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.container_menu, null);

        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);

        // The buttons are set up before the fullscreen check, so the back button works even when
        // the form is not added.
        initLeftMenuButton();
        initRightMenuButton();

        Fragment fragment = getCurrentVisibleHolderFragment();
        // Outside a fullscreen holder there is no detail controller to take the topic from, so
        // only the menu frame is returned, without a form or title.
        if(!(fragment instanceof PhoneFullscreenFragment)) {
            return view;
        }

        // The cast assumes the fullscreen holder's current controller is an e-book detail
        // controller, which supplies the parent topic.
        ILPEBookDetailViewController viewController = (ILPEBookDetailViewController) getCurrentViewController();

        ILPTopic topic = viewController.currentTopic();

        // OK and cancel both close the right menu and remove this form; this class does no saving itself.
        AddUserTopicView.OnButtonPressedCallback listener = new AddUserTopicView.OnButtonPressedCallback() {
            @Override
            public void onOkPressed() {
                eventBroker.post("closeRightMenu");
                removeSubMenu(AddUserTopicActionMenu.this);
            }

            @Override
            public void onCancelPressed() {
                eventBroker.post("closeRightMenu");
                removeSubMenu(AddUserTopicActionMenu.this);
            }
        };

        // Built for the same topic; it also supplies the template file names that the form offers.
        ILPAddUserTopicViewController addTopicViewCtrl = new ILPAddUserTopicViewController(topic);

        // The fragment arguments and the broker are passed on to the form unchanged.
        addUserTopicView = new AddUserTopicView(getActivity(), getArguments(), listener, eventBroker);
        addUserTopicView.setCurrentTopic(topic);
        addUserTopicView.setTemplateFilenames(addTopicViewCtrl.getTemplateFilenames());

        addUserTopicView.setAddUserTopicViewController(addTopicViewCtrl);

        ((FrameLayout)view.findViewById(R.id.container)).addView(addUserTopicView.getAddUserTopicView(), 0);

        ((TextView)view.findViewById(R.id.menu_title)).setText(getTitle());

        return view;
    }

    @Override
    protected void initLeftMenuButton() {

        Bitmap b = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();

        leftMenuButton.setImageBitmap(b);

        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSubMenu(AddUserTopicActionMenu.this);
            }
        });

    }

    /**
     * This menu has no option rows; the form fills the container instead.
     */
    @Override
    protected void initOptionsHolder() {

    }

    @Override
    protected void initRightMenuButton() {
        // INVISIBLE keeps the button's layout space while it cannot be seen or tapped.
        rightMenuButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        // The header text is left empty for this form.
        return "";
    }

    @Override
    public void drawOptions() {

    }
}
