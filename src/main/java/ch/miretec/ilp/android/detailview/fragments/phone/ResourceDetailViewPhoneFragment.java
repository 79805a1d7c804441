/*
 * Phone variant of the resource detail view that only swaps in the shared general phone layout and
 * inherits everything else.
 */
package ch.miretec.ilp.android.detailview.fragments.phone;

import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.android.detailview.fragments.ResourceDetailViewFragment;

public class ResourceDetailViewPhoneFragment extends ResourceDetailViewFragment {

	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.general_phone_view;
	}

}
