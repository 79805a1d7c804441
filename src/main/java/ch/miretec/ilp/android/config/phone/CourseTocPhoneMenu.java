/*
 * Each time the options menu is prepared, replaces the item with id 1 with a "Portal" item whose
 * icon is loaded from the configured mandant logo path.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.view.Menu;

import ch.miretec.ilp.base.co.ApplicationConfig;

public class CourseTocPhoneMenu extends Fragment {
    private Activity activity;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(1);
        menu.add(0, 1, 0, "Portal").setIcon(
                Drawable.createFromPath(ApplicationConfig.instance().getString("ILPView.image.mandant.logo")));
        super.onPrepareOptionsMenu(menu);
    }
}
