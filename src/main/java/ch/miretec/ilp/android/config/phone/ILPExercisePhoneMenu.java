/*
 * Shows the exercise table of contents as a phone submenu. onCreateView inflates the shared
 * submenu layout, wires the back and options buttons, and embeds a new ExerciseTocPhoneFragment in
 * the sub fragment container. The options button opens ILPExerciseActionsPhoneMenu as a further
 * submenu. The option-list hooks stay empty, since the embedded fragment supplies the content.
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

public class ILPExercisePhoneMenu extends ILPAbstractPhoneMenu {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // load the layout for this page
        view = inflater.inflate(R.layout.sub_phone_menu, null);

        // The buttons must be looked up before initLeftMenuButton and initRightMenuButton run,
        // because both use these fields.
        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);

        initLeftMenuButton();
        initRightMenuButton();
        // Each created view gets a new fragment without arguments, unlike ILPExerciseTocPhoneMenu,
        // which passes its own arguments on.
        ExerciseTocPhoneFragment tocFragment = new ExerciseTocPhoneFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.sub_fragment_container, tocFragment);
        ft.commit();

        // set menu title
        TextView menuTitle = (TextView) view.findViewById(R.id.menu_title);
        String title = getTitle();
        menuTitle.setText(title);
        return view;
    }

    /**
     * Empty because this menu has no option list; the embedded fragment draws everything.
     */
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
                removeSubMenu(ILPExercisePhoneMenu.this);
            }
        });
    }

    @Override
    protected void initRightMenuButton() {
        // set the content of the right menu button
        Bitmap deviceImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/options_phone.png").getObject();
        // Made visible explicitly, because the actions submenu hides its own right button.
        rightMenuButton.setVisibility(View.VISIBLE);

        rightMenuButton.setImageBitmap(deviceImage);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a new actions menu, so its options are drawn fresh for the
                // current issue.
                ILPExerciseActionsPhoneMenu submenu = new ILPExerciseActionsPhoneMenu();
                addSubMenu(submenu);
            }
        });
    }

    @Override
    protected String getTitle() {
        return LocalizedString.getInstance().lookup("label.course.exercises");
    }
}
