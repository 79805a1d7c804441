/*
 * Shows the course's highlight markers as a phone submenu. onCreateView inflates the shared
 * submenu layout, wires the back button, and embeds a CourseMarkerPhoneFragment. The fragment
 * receives the highlight note type code under the key "type". The right button is left as the
 * layout defines it, and the option-list hooks stay empty.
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
import ch.miretec.ilp.android.masterview.fragments.toc.phone.CourseMarkerPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPNote;

public class ILPMarkerPhoneMenu extends ILPAbstractPhoneMenu {

    public ILPMarkerPhoneMenu() {
        // nothing to do
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // load the layout for this page
        view = inflater.inflate(R.layout.sub_phone_menu, null);

        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);

        initLeftMenuButton();
        initRightMenuButton();

        // The fragment is told which note type to list through its arguments, which are set before
        // it is added.
        CourseMarkerPhoneFragment fragment = new CourseMarkerPhoneFragment();
        Bundle data = new Bundle();
        // The code of NOTE_TYPE_HIGHLIGHT, stored under "type", limits the list to highlights.
        data.putString("type", ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT.getCode());
        fragment.setArguments(data);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.sub_fragment_container, fragment);
        ft.commit();

        // set menu title
        TextView menuTitle = (TextView) view.findViewById(R.id.menu_title);
        menuTitle.setText(getTitle());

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
        // Back uses the same navigation icon as the other phone submenus.
        Bitmap deviceImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();

        leftMenuButton.setImageBitmap(deviceImage);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back removes only this submenu through removeSubMenu.
                removeSubMenu(ILPMarkerPhoneMenu.this);
            }
        });
    }

    /**
     * Nothing is set on the right button, so it keeps the icon and visibility of the inflated
     * layout.
     */
    @Override
    protected void initRightMenuButton() {
    }

    @Override
    protected String getTitle() {
        return LocalizedString.getInstance().lookup("label.noteType.H");
    }
}
