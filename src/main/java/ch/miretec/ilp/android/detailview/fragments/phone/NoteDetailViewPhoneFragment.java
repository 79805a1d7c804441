package ch.miretec.ilp.android.detailview.fragments.phone;

import android.os.Bundle;
import android.view.View;

import ch.miretec.ilp.android.detailview.fragments.NoteDetailViewFragment;

public class NoteDetailViewPhoneFragment extends NoteDetailViewFragment{

	
	/**
	 * Overrides without calling super, so none of the parent's view setup runs on phone.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		/*
		 * Intentionally left blank. Elements on the parent view are not visible for phone view
		 */
	}
	
	
}
