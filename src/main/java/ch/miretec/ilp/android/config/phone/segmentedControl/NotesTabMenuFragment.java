/*
 * Shows the notes segmented menu with three segments and forwards tab picks to the navigation
 * delegate. onCreateView only inflates the layout. onViewCreated sets the tab icons and then
 * registers a selection listener. tabSelected turns a tab position into the delegate's sidenote,
 * highlight or image annotation callback, fetching the delegate from PhoneNavigationRegistry on
 * each call.
 */
package ch.miretec.ilp.android.config.phone.segmentedControl;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.config.phone.navigation.controller.PhoneNavigationRegistry;
import ch.miretec.ilp.android.config.phone.navigation.controller.delegates.PhoneNavigationDelegate;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.google.android.material.tabs.TabLayout;

public class NotesTabMenuFragment extends AbstractSegmentedTabMenuFragment {

    private static ILogger logger = ILPLogManager.getLogger(NotesTabMenuFragment.class);

    private View tabView;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the media menu, no issue lookup or filter setup happens while the view is
        // created.
        tabView = inflater.inflate(R.layout.notes_tab_menu, container, false);
        return tabView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tabLayout = view.findViewById(R.id.segmentedTabLayout);

        String packageName = this.getActivity().getApplicationContext().getPackageName();
        Resources resources = this.getActivity().getApplicationContext().getResources();
        // Despite the variable names, these resolve the drawables view_notes_phone,
        // view_markings_phone and view_media_phone, used for tabs 0, 1 and 2. getIdentifier yields
        // 0 for any name it cannot find.
        int videoResBigScreen = resources.getIdentifier("view_notes_phone", "drawable", packageName);
        int audioResBigScreen = resources.getIdentifier("view_markings_phone", "drawable", packageName);
        int documentResBigScreen = resources.getIdentifier("view_media_phone", "drawable", packageName);

        // getTabAt returns null for a tab the layout does not define, so the layout needs at least
        // three tabs or setIcon throws.
        tabLayout.getTabAt(0).setIcon(videoResBigScreen);
        tabLayout.getTabAt(1).setIcon(audioResBigScreen);
        tabLayout.getTabAt(2).setIcon(documentResBigScreen);

        initTabClickListener();

        super.onViewCreated(view, savedInstanceState);
    }

    private void initTabClickListener() {
        if (tabLayout != null) {
            // Only onTabSelected forwards anything, so reselecting the current segment sends no
            // callback.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    tabSelected(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    return;
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    return;
                }
            });
        }
    }

    private void tabSelected(int which) {
        // The delegate comes from the registry at the moment of selection rather than being cached
        // on the fragment.
        PhoneNavigationDelegate navigationDelegate = PhoneNavigationRegistry.instance().getNavigationDelegate();

        // Position 0 calls sidenoteSegmentSelected, 1 calls highlightSegmentSelected and 2 calls
        // imageAnnotationSelected; selecting the third tab, for example, gives position 2 and
        // triggers the image annotation callback.
        switch (which) {
            case 0:
                navigationDelegate.sidenoteSegmentSelected();
                break;
            case 1:
                navigationDelegate.highlightSegmentSelected();
                break;
            case 2:
                navigationDelegate.imageAnnotationSelected();
                break;
            default:
                // Positions beyond the three handled above are only logged.
                logger.error("Could not handle tab item from NotesTabMenu. position: " + which);
        }
    }
}
