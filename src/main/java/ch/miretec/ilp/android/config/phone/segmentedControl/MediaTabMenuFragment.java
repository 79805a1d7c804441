/*
 * Shows the media segmented menu with video, audio and document segments and forwards tab picks to
 * the navigation delegate. onCreateView inflates the layout and primes a resource filter with the
 * current issue. onViewCreated then sets the three tab icons and registers a selection listener.
 * tabSelected maps the picked position to one of the delegate's media callbacks, fetching the
 * delegate from PhoneNavigationRegistry each time.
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
import ch.miretec.ilp.vc.ILPResourceDetailViewController;
import ch.miretec.ilp.view.ILPResourceFilter;

import com.google.android.material.tabs.TabLayout;

public class MediaTabMenuFragment extends AbstractSegmentedTabMenuFragment {

    private static ILogger logger = ILPLogManager.getLogger(MediaTabMenuFragment.class);

    private View tabView;
    private ILPResourceDetailViewController detailViewController;
    private ILPResourceFilter resourceFilter = new ILPResourceFilter();
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabView = inflater.inflate(R.layout.media_tab_menu, container, false);

        // getCurrentIssue runs twice here, and each call re-reads the registry and possibly the
        // profile. The filter is given the issue first, then its resource groups are built from
        // that issue and configured, in that order.
        resourceFilter.setCurrentIssue(getCurrentIssue());
        resourceFilter.initAvailableResourceGroups(getCurrentIssue());
        resourceFilter.configureResourceGroups();
        return tabView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tabLayout = view.findViewById(R.id.segmentedTabLayout);

        String packageName = this.getActivity().getApplicationContext().getPackageName();
        Resources resources = this.getActivity().getApplicationContext().getResources();
        // Icons are looked up by drawable name at runtime, and getIdentifier returns 0 when no
        // drawable has that name.
        int videoResBigScreen = resources.getIdentifier("file_media_phone", "drawable", packageName);
        int audioResBigScreen = resources.getIdentifier("audio_media_phone", "drawable", packageName);
        int documentResBigScreen = resources.getIdentifier("doc_media_phone", "drawable", packageName);

        // The layout must define at least three tabs, because getTabAt returns null for a missing
        // index and setIcon would then throw.
        tabLayout.getTabAt(0).setIcon(videoResBigScreen);
        tabLayout.getTabAt(1).setIcon(audioResBigScreen);
        tabLayout.getTabAt(2).setIcon(documentResBigScreen);

        // The listener is added only after the icons are set, so a tab selected before this point
        // produces no callback.
        initTabClickListener();

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only a fresh selection is forwarded. Unselect and reselect are ignored, so tapping the
     * segment already shown triggers nothing.
     */
    private void initTabClickListener() {
        if (tabLayout != null) {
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
        // The delegate is looked up on every selection, so whichever delegate the registry holds
        // at that moment receives the call.
        PhoneNavigationDelegate navigationDelegate = PhoneNavigationRegistry.instance().getNavigationDelegate();

        // Positions follow the icon order above: tapping the second tab gives position 1 and calls
        // mediaAudioSegmentSelected.
        switch (which) {
            case 0:
                navigationDelegate.mediaVideoSegmentSelected();
                break;
            case 1:
                navigationDelegate.mediaAudioSegmentSelected();
                break;
            case 2:
                navigationDelegate.mediaDocumentSegmentSelected();
                break;
            // Any other position is only logged and no delegate method is called.
            default:
                logger.error("Could not handle tab item from MediaTabMenu. position: " + which);
        }
    }
}
