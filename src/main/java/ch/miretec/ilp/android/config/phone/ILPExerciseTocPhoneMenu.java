/*
 * Shows the exercise table of contents as a phone submenu. It is based on ILPAbstractTocPhoneMenu
 * and uses the TOC variant of the layout with its own ids. onCreateView looks up the buttons,
 * wires them, embeds an ExerciseTocPhoneFragment that receives this menu's arguments, and sets the
 * localized title. Back removes this submenu, and the right button closes the left navigation
 * drawer. The option-list hooks stay empty.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.masterview.fragments.toc.phone.ExerciseTocPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;

public class ILPExerciseTocPhoneMenu extends ILPAbstractTocPhoneMenu {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // load the layout for this page
        view = inflater.inflate(R.layout.sub_toc_phone_menu, null);

        // These ids belong to the TOC layout; the plain submenu ids of sub_phone_menu would not be
        // found here.
        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_toc_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_toc_options);

        initLeftMenuButton();
        initRightMenuButton();

        ExerciseTocPhoneFragment tocFragment = new ExerciseTocPhoneFragment();

        // Arguments are forwarded only when present; without them the fragment gets none.
        if (getArguments() != null) {
            tocFragment.setArguments(getArguments());
        }

        // The fragment goes into the container inside the inflated view, so the layout must be
        // inflated first.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.sub_fragment_container, tocFragment);
        ft.commit();

        // set menu title
        TextView menuTitle = (TextView) view.findViewById(R.id.menu_toc_title);
        String title = getTitle();
        menuTitle.setText(title);
        return view;
    }

    @Override
    protected void drawOptions() {
    }

    @Override
    protected void initOptionsHolder() {

    }

    @Override
    protected void initLeftMenuButton() {
        Bitmap deviceImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
        leftMenuButton.setImageBitmap(deviceImage);

        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSubMenu(ILPExerciseTocPhoneMenu.this);
            }
        });
    }

    @Override
    protected void initRightMenuButton() {
        // set the content of the right menu button
        Bitmap deviceImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/mainContent_phone.png").getObject();

        // Unlike ILPExercisePhoneMenu, the right button here shows the main-content icon rather
        // than an options menu.
        rightMenuButton.setImageBitmap(deviceImage);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click closes the left navigation drawer and leaves this submenu in place.
                closeLeftNavigationDrawer();
            }
        });
        // Visibility is set explicitly after the icon and listener, so the button shows whatever
        // the layout default is.
        rightMenuButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getTitle() {
        return LocalizedString.getInstance().lookup("label.course.exercises");
    }
}
