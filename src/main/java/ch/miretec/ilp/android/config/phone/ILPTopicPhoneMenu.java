/*
 * Shows the course table of contents in a phone sub-menu. onCreateView inflates the plain sub-menu
 * layout, wires the header buttons and adds a TopicTocPhoneFragment into its sub-fragment
 * container. The back button passes this menu to removeSubMenu, while the right button pushes a
 * new ILPTopicActionsPhoneMenu so topic actions open on top of this list. No option entries are
 * built or drawn.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.masterview.fragments.toc.phone.TopicTocPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;

public class ILPTopicPhoneMenu extends ILPAbstractPhoneMenu {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sub_phone_menu, null);
        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
        // Buttons are looked up before the init methods, which set their images and listeners.
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);

        initLeftMenuButton();
        initRightMenuButton();

        // The fragment gets no arguments here, unlike in ILPTopicTocPhoneMenu, which forwards its
        // own.
        TopicTocPhoneFragment topicTocPhoneFragment = new TopicTocPhoneFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.sub_fragment_container, topicTocPhoneFragment);
        // commit schedules the transaction, so the fragment attaches after this view is returned.
        fragmentTransaction.commit();

        TextView titleView = (TextView) view.findViewById(R.id.menu_title);
        titleView.setText(getTitle());

        return view;
    }

    @Override
    protected void drawOptions() {

    }

    @Override
    protected void initOptionsHolder() {
    }

    protected void initLeftMenuButton(){
        Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
        leftMenuButton.setImageBitmap(bitmap);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSubMenu(ILPTopicPhoneMenu.this);
            }
        });
    }

    protected void initRightMenuButton() {
        Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/mainContent_phone.png").getObject();
        rightMenuButton.setImageBitmap(bitmap);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates and pushes a new actions menu, which reads the current view
                // controller when its view is created.
                ILPTopicActionsPhoneMenu actionsPopup = new ILPTopicActionsPhoneMenu();

                addSubMenu(actionsPopup);
            }
        });
        rightMenuButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getTitle() {
        // The title is the localized value of label.course.toc.title, the same key
        // ILPTopicTocPhoneMenu uses.
        return LocalizedString.getInstance().lookup("label.course.toc.title");
    }
}
