/*
 * Base fragment for the phone segmented tab menus. It gives subclasses a way to resolve the
 * current issue and to reach the perspective fragment of the current ebook holder.
 */
package ch.miretec.ilp.android.config.phone.segmentedControl;

import android.app.Fragment;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPViewRegistry;

public abstract class AbstractSegmentedTabMenuFragment extends Fragment {
    private static ILogger logger = ILPLogManager.getLogger(AbstractSegmentedTabMenuFragment.class);

    /**
     * Holds the last issue resolved by getCurrentIssue, which overwrites it on every call.
     */
    private ILPIssueDef currentIssue;

    /**
     * Prefers the book registry's current issue and falls back to the one stored in the current
     * profile's settings. A PersistenceException there is only logged, so the result can still be
     * null.
     */
    protected ILPIssueDef getCurrentIssue() {
        currentIssue = ILPBookRegistry.instance().getCurrentIssue();
        if (currentIssue == null) {
            try {
                currentIssue = ILPProfileManager.instance().getCurrentProfile().currentIssueFromSettings();
            } catch (PersistenceException pe) {
                logger.warn("Could not set current issue on Master Options Menu, reason: " + pe);
            }
        }
        return currentIssue;
    }

    protected Fragment getCurrentVisibleHolderFragment() {
        // The cast assumes the view mediator's current ebook holder is an AndroidTabBarHolder; any
        // other type throws ClassCastException.
        AndroidTabBarHolder currentHolder = (AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().currentEbookHolder();
        return currentHolder.getPerspectiveFragment();
    }
}
