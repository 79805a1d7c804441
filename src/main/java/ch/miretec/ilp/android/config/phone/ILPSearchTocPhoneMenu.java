/*
 * Builds a search screen for the table of contents inside the phone navigation drawer.
 * onCreateView inflates the toc sub-menu layout, wires the two header buttons and adds an
 * IssueTocSearchPhoneFragment into its sub-fragment container. The back button passes this menu to
 * removeSubMenu, the right button calls closeLeftNavigationDrawer, and the header title comes from
 * the inherited getTitle.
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
import ch.miretec.ilp.android.masterview.fragments.toc.phone.IssueTocSearchPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;

public class ILPSearchTocPhoneMenu extends ILPAbstractTocPhoneMenu {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sub_toc_phone_menu, null);
        // Both buttons must be looked up before initLeftMenuButton and initRightMenuButton run,
        // because those methods set images and listeners on these fields.
        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_toc_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_toc_options);

        initLeftMenuButton();
        initRightMenuButton();

        IssueTocSearchPhoneFragment issueTocSearchPhoneFragment
                = new IssueTocSearchPhoneFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.sub_fragment_container, issueTocSearchPhoneFragment);
        // commit only schedules the transaction, so the search fragment is attached after
        // onCreateView returns the view that holds its container.
        fragmentTransaction.commit();

        TextView titleView = (TextView) view.findViewById(R.id.menu_toc_title);
        titleView.setText(getTitle());

        return view;
    }

    protected void initLeftMenuButton() {
        // The image object for the key is cast to Bitmap; any other object type throws
        // ClassCastException here.
        Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
        leftMenuButton.setImageBitmap(bitmap);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSubMenu(ILPSearchTocPhoneMenu.this);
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
        rightMenuButton.setVisibility(View.VISIBLE);
    }

    /**
     * No option list is built or drawn here; the search fragment is the whole content.
     */
    @Override
    protected void drawOptions() {

    }

    @Override
    protected void initOptionsHolder() {

    }

}
