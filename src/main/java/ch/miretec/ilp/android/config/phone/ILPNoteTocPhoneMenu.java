/*
 * Builds a phone sub-menu that hosts the notes issue table of contents. onCreateView inflates the
 * TOC layout and wires the back and main-content buttons. It then adds an
 * IssueTocNotePhoneFragment into the sub-fragment container, passing the notes all-issues flag
 * held by the navigation delegate. The back button hands this menu to removeSubMenu, and the right
 * button closes the left navigation drawer. The option hooks are empty, so no option list is built
 * here.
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
import ch.miretec.ilp.android.masterview.fragments.toc.phone.IssueTocNotePhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;

public class ILPNoteTocPhoneMenu extends ILPAbstractTocPhoneMenu {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Assigned before the lookups and init calls, which all act on views inside this inflated
    // layout.
    view = inflater.inflate(R.layout.sub_toc_phone_menu, null);
    leftMenuButton = view.findViewById(R.id.nav_toc_back);
    rightMenuButton = view.findViewById(R.id.menu_toc_options);

    initLeftMenuButton();
    initRightMenuButton();

    IssueTocNotePhoneFragment issueTocFragment = new IssueTocNotePhoneFragment();
    Bundle bundle = new Bundle();
    // The notes flag, not the media one, is read here, once at view creation, and reaches the
    // child fragment under the key toggleAllIssues.
    bundle.putBoolean("toggleAllIssues", PhoneNavigationRegistry.instance().getNavigationDelegate().isNotesAllIssuesSelected());
    issueTocFragment.setArguments(bundle);
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.add(R.id.sub_fragment_container, issueTocFragment);
    fragmentTransaction.commit();

    TextView menuTitle = view.findViewById(R.id.menu_toc_title);
    // getTitle is inherited here, so the shown title depends on the base class implementation.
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
        removeSubMenu(ILPNoteTocPhoneMenu.this);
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

    // Visibility is set explicitly instead of relying on the layout's default.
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
