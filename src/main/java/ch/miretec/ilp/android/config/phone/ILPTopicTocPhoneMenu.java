/*
 * Shows the course table of contents inside the navigation drawer, using the toc sub-menu layout
 * and a TopicTocPhoneFragment. Arguments given to this menu are forwarded to the fragment, so the
 * fragment sees the same Bundle. The back button passes this menu to removeSubMenu and the right
 * button calls closeLeftNavigationDrawer. No option entries are built.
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

public class ILPTopicTocPhoneMenu extends ILPAbstractTocPhoneMenu {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sub_toc_phone_menu, null);
        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_toc_back);
        // Both buttons must exist before initLeftMenuButton and initRightMenuButton use them.
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_toc_options);

        initLeftMenuButton();
        initRightMenuButton();

        TopicTocPhoneFragment topicTocPhoneFragment = new TopicTocPhoneFragment();
        // Without arguments, the fragment is left with none rather than an empty Bundle.
        if (getArguments() != null) {
            topicTocPhoneFragment.setArguments(getArguments());
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.sub_fragment_container, topicTocPhoneFragment);
        // commit schedules the add, so the fragment attaches after onCreateView returns this view.
        fragmentTransaction.commit();

        TextView titleView = (TextView) view.findViewById(R.id.menu_toc_title);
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
                removeSubMenu(ILPTopicTocPhoneMenu.this);
            }
        });
    }

    protected void initRightMenuButton() {
        Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/mainContent_phone.png").getObject();
        rightMenuButton.setImageBitmap(bitmap);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLeftNavigationDrawer();
            }
        });
        // Visibility is set explicitly, so the button shows whatever the layout declares.
        rightMenuButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getTitle() {
        // Uses the same title key as ILPTopicPhoneMenu.
        return LocalizedString.getInstance().lookup("label.course.toc.title");
    }
}
