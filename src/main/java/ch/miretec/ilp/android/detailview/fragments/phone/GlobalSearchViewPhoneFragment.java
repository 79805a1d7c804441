package ch.miretec.ilp.android.detailview.fragments.phone;

import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.android.detailview.fragments.GlobalSearchViewFragment;

/**
 * Phone variant that uses the shared general_phone_view layout and builds no toolbar.
 */
public class GlobalSearchViewPhoneFragment extends GlobalSearchViewFragment {

	@Override
	protected int getLayoutResourceId() {
		return R.layout.general_phone_view;
	}

	@Override
	protected void createToolbar() {
		/**
		 * Intentionally left blank. Toolbar does not exist for phone view.
		 */
	}

}
