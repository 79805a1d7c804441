/*
 * Shows the bookmarks as a sub-menu: it inflates the sub_phone_menu layout, makes the back button
 * remove this menu, puts a BookmarkTocPhoneFragment into its own child container and titles itself
 * from a localized label. The option and right-button hooks are left empty because the child
 * fragment supplies the content.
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
import ch.miretec.ilp.android.masterview.fragments.toc.phone.BookmarkTocPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;

public class ILPBookmarkPhoneMenu extends ILPAbstractPhoneMenu
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.sub_phone_menu, null);
        leftMenuButton = (ImageButton) this.view.findViewById(R.id.nav_back);
        rightMenuButton = (ImageButton) this.view.findViewById(R.id.menu_options);

        initLeftMenuButton();
        initRightMenuButton();

        // add TOC
        BookmarkTocPhoneFragment tocFragment = new BookmarkTocPhoneFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        // After re-creation the child manager may already hold a fragment in this container.
        // Checking first keeps a second bookmark list from being stacked on it.
        if (fragmentManager.findFragmentById(R.id.sub_fragment_container) == null)
        {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The list is added once to this menu's own child manager. commit only schedules it
            // to run after this method returns.
            fragmentTransaction.add(R.id.sub_fragment_container, tocFragment);
            fragmentTransaction.commit();
        }

        TextView menuTitle = (TextView) view.findViewById(R.id.menu_title);
        menuTitle.setText(getTitle());
        return view;
    }

    @Override
    protected void initOptionsHolder()
    {
    }

    @Override
    protected void initLeftMenuButton()
    {
        // The image comes from the application's UI image store under the navPrev_phone.png key,
        // and its object is cast to Bitmap.
        Bitmap leftMenuButtonImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
        leftMenuButton.setImageBitmap(leftMenuButtonImage);
        leftMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Back removes this menu itself rather than a child.
                removeSubMenu(ILPBookmarkPhoneMenu.this);
            }
        });
    }

    @Override
    protected void initRightMenuButton()
    {
        // do nothing
    }

    @Override
    protected void drawOptions()
    {

    }

    @Override
    protected String getTitle()
    {
        // The title is read from the localization table under label.toolitem.bookmarks.
        return LocalizedString.getInstance().lookup("label.toolitem.bookmarks");
    }
}
