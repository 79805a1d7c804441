/*
 * Lists the side notes of the current issue in phone layout. It follows the same setup order as
 * the highlight list: inflate, hide the issue info menu, build the controls, list and event hooks,
 * fill the toolbar, then set the note type and reload. The adapter comes from getAdapterForView,
 * which the inherited createContentViewer calls. refreshData queries the controller and pushes the
 * result into that adapter on the UI thread.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.CourseNotePhoneAdapter;
import ch.miretec.ilp.book.mo.ILPNote;

import java.util.List;

public class CourseNotePhoneFragment extends AbstractNotePhoneFragment {



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		masterView = inflater.inflate(R.layout.master_view_phone_fragm, container, false);

		//Hide next to issue menu
		View issueInfoMenu = masterView.findViewById(R.id.issue_info_phone_menu);
		issueInfoMenu.setVisibility(View.GONE);

		configureControls();
		initControllers();

		createContentViewer(masterView);

		hookToEvents();

		selectRecentRow();

		configurePhoneToolbar();

		if (savedInstanceState != null) {
			savedInstanceState.getString("type");
		} else {
			Bundle theBundle = getArguments();
			if (theBundle != null) {
				theBundle.getString("type");
			}
		}
		// Set before configureAndReload so that the reload queries side notes.
		noteTocVC.setCurrentNoteType(ILPNote.NoteType.NOTE_TYPE_SIDENOTE);
		configureAndReload();
		return masterView;
	}


	@Override
	protected BaseAdapter getAdapterForView() {
		return new CourseNotePhoneAdapter(getActivity(), noteTocVC, notes);
	}

	@Override
	public void refreshData() {
		noteTocVC.setCurrentIssue(currentIssue);
		// The query runs on the calling thread; the list update is posted to the UI thread only
		// once listView exists.
		noteTocVC.queryForCurrentNoteType();

		if (listView != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					List<ILPNote> notes = noteTocVC.getNotes();
					// This cast works because getAdapterForView returns a CourseNotePhoneAdapter,
					// which the inherited createContentViewer stores in adapter.
					CourseNotePhoneAdapter cAdapter = (CourseNotePhoneAdapter) adapter;
					cAdapter.updateNotes(notes);
					adapter.notifyDataSetChanged();
					listView.invalidateViews();
				}
			});
		}

	}

	@Override
	protected void configureViewForCurrentIssue() {
	}

	@Override
	protected void reloadCurrentModel() {
	}

	@Override
	protected void reloadSettingsFilterByFilterState(String state) {
		//This fragment has no additional controls
	}

}
