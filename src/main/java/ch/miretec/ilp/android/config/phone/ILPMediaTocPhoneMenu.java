/*
 * Builds a phone sub-menu that hosts the media issue table of contents. onCreateView inflates the
 * TOC layout, looks up the back and main-content buttons, and initialises both. It then adds an
 * IssueTocMediaPhoneFragment into the sub-fragment container, passing the media all-issues flag
 * held by the navigation delegate. The back button hands this menu to removeSubMenu, and the right
 * button closes the left navigation drawer. Both option hooks are empty, so this menu builds no
 * option list of its own.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.config.phone.navigation.controller.PhoneNavigationRegistry;
import ch.miretec.ilp.android.masterview.fragments.toc.phone.IssueTocMediaPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;

public class ILPMediaTocPhoneMenu extends ILPAbstractTocPhoneMenu {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The button lookups and both init calls below depend on this assignment, because the init
    // methods set icons and listeners on views found inside this inflated layout.
    view = inflater.inflate(R.layout.sub_toc_phone_menu, null);
    leftMenuButton = view.findViewById(R.id.nav_toc_back);
    rightMenuButton = view.findViewById(R.id.menu_toc_options);

    initLeftMenuButton();
    initRightMenuButton();

    IssueTocMediaPhoneFragment issueTocFragment = new IssueTocMediaPhoneFragment();
    Bundle bundle = new Bundle();
    // The flag is read once, when the view is created, and reaches the child fragment under the
    // key toggleAllIssues.
    bundle.putBoolean("toggleAllIssues", PhoneNavigationRegistry.instance().getNavigationDelegate().isMediaAllIssuesSelected());
    issueTocFragment.setArguments(bundle);
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.add(R.id.sub_fragment_container, issueTocFragment);
    fragmentTransaction.commit();

    TextView menuTitle = view.findViewById(R.id.menu_toc_title);
    // getTitle is not overridden in this class, so the title text comes from the inherited
    // implementation.
    menuTitle.setText(getTitle());

    return view;
  }

  @Override
  protected void initLeftMenuButton() {
    Bitmap icon = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
    leftMenuButton.setImageBitmap(icon);
    leftMenuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Passing this instance tells the base class which sub-menu to remove.
        removeSubMenu(ILPMediaTocPhoneMenu.this);
      }
    });
  }

  @Override
  protected void initRightMenuButton() {
    Bitmap icon = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/mainContent_phone.png").getObject();
    rightMenuButton.setImageBitmap(icon);

    rightMenuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        closeLeftNavigationDrawer();
      }
    });

    // Visibility is set explicitly here rather than left to the layout's default.
    rightMenuButton.setVisibility(View.VISIBLE);
  }

  /**
   * Empty, so this menu contributes no option entries.
   */
  @Override
  protected void initOptionsHolder() {
  }

  @Override
  protected void drawOptions() {
  }
}
