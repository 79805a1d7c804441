/*
 * Shows a phone sub-menu listing course side notes. onCreateView inflates the plain sub-menu
 * layout, wires only the back button, and adds a CourseNotePhoneFragment. Its type argument
 * carries the side-note type code. The back button passes this menu to removeSubMenu. The right
 * button and option hooks are left empty, so apart from the note list only the localized title is
 * set.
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
import ch.miretec.ilp.android.masterview.fragments.toc.phone.CourseNotePhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPNote;

public class ILPNotePhoneMenu extends ILPAbstractPhoneMenu {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Both button lookups and the title lookup below read from this view, so it must be assigned
    // first.
    view = inflater.inflate(R.layout.sub_phone_menu, null);
    leftMenuButton = view.findViewById(R.id.nav_back);
    rightMenuButton = view.findViewById(R.id.menu_options);

    initLeftMenuButton();
    initRightMenuButton();

    CourseNotePhoneFragment courseNoteFragment = new CourseNotePhoneFragment();
    Bundle bundle = new Bundle();
    // The fragment gets the side-note type as its string code under the key type, not as the enum
    // value.
    bundle.putString("type", ILPNote.NoteType.NOTE_TYPE_SIDENOTE.getCode());
    courseNoteFragment.setArguments(bundle);
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    fragmentTransaction.add(R.id.sub_fragment_container, courseNoteFragment);
    fragmentTransaction.commit();
    TextView menuTitle = view.findViewById(R.id.menu_title);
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
        removeSubMenu(ILPNotePhoneMenu.this);
      }
    });
  }

  /**
   * Empty, so the right button keeps whatever icon, listener and visibility the sub_phone_menu
   * layout gives it.
   */
  @Override
  protected void initRightMenuButton() {
  }

  @Override
  protected void initOptionsHolder() {
  }

  @Override
  protected void drawOptions() {
  }

  @Override
  protected String getTitle() {
    // Looked up on each call, so onCreateView shows the label.noteSidenotes text for the current
    // localization.
    return LocalizedString.getInstance().lookup("label.noteSidenotes");
  }
}
