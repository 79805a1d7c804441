/*
 * Phone variant of the portal web view fragment: uses the phone layout, adds the settings fragment
 * into the settings frame when it is not yet added, and builds no toolbar.
 */
package ch.miretec.ilp.android.portal.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import ch.miretec.ilp.android.detailview.R;

public class PortalV2WebViewPhoneFragment extends PortalV2WebViewFragment {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.portalv2_phone;
    }

    @Override
    protected void addSettingsFragment() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager != null) {
            if (settingFragment == null || !settingFragment.isAdded()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.settings_frame, settingFragment);
                fragmentTransaction.commit();
                // Applies the add right away instead of on a later pass of the main loop.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    protected void createToolbar() {
    }
}
