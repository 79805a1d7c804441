/*
 * Adds to the master panel its own ILPMasterViewController, a show-progress flag and a
 * progress-label hook. It also makes the two-argument filter setter turn the dashboard button off
 * when the state becomes DISPLAYED.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import ch.miretec.ilp.vc.ILPMasterViewController;

public abstract class AbstractTocFragment extends AbstractMasterContentFragment {

	protected ILPMasterViewController masterViewController = new ILPMasterViewController();
	protected boolean showProgress;

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * Calls that pass a search word now also turn the dashboard button off.
	 */
	@Override
	public void setContentFilterStateAndReloadSettingsFilter(ContentFilterState contentFilterState, String searchWord) {
		setContentFilterState(contentFilterState);
		reloadSettingsFilterByFilterState(searchWord);
		if(contentFilterState == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			toggleShowDashboardButton(false);
		}
	}
	
	protected abstract void updateProgressLabel();
}
