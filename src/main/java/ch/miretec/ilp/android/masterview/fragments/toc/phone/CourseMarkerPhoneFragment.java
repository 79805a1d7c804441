/*
 * Lists the highlight notes of the current issue in phone layout. onCreateView inflates the phone
 * master view, builds the list with a CourseMarkerPhoneAdapter and hooks the inherited issue
 * events. It then sets the controller's note type to highlight and reloads. refreshData queries
 * the note controller for the current issue and type. Once the list exists, it hands the results
 * to the adapter on the UI thread. The base hooks for the toolbar, the recent row and reloading
 * the model and filter are left empty here.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.CourseMarkerPhoneAdapter;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPNote;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone list of the highlight notes of the current issue.
 */
public class CourseMarkerPhoneFragment extends AbstractNotePhoneFragment {

    private static ILogger logger = ILPLogManager.getLogger(CourseMarkerPhoneFragment.class);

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
		
		// The refreshData inside createContentViewer ran before this type was set, so
		// configureAndReload is needed to load the highlights.
		noteTocVC.setCurrentNoteType(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
		configureAndReload();
		return masterView;
	}


	@Override
	protected void createContentViewer(View masterView) {
		// Starts with an empty list instead of notes; rows appear only after refreshData passes
		// the queried notes to updateNotes.
		adapter = new CourseMarkerPhoneAdapter(getActivity(), noteTocVC, new ArrayList<ILPNote>());
		listView = (ListView) masterView.findViewById(R.id.masterViewList);
        Drawable divider = getActivity().getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
        listView.setDivider(divider);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			//TODO Mark selected row on click
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ILPNote model = (ILPNote) parent.getItemAtPosition(position);
				modelSelected(model,false);
			}
		});
		refreshData();
	}

	@Override
	protected BaseAdapter getAdapterForView() {
		return new CourseMarkerPhoneAdapter(getActivity(), noteTocVC, notes);
	}

	@Override
	protected void configureViewForCurrentIssue() {
	}

	@Override
	public void refreshData() {
		// The query runs on the calling thread; only the adapter update is posted to the UI
		// thread.
		noteTocVC.setCurrentIssue(currentIssue);
		noteTocVC.queryForCurrentNoteType();

		// Before createContentViewer assigns listView, only the query runs and no list update is
		// posted.
		if (listView != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					List<ILPNote> notes = noteTocVC.getNotes();
					// This cast works because createContentViewer always stores a
					// CourseMarkerPhoneAdapter in adapter.
					CourseMarkerPhoneAdapter cAdapter = (CourseMarkerPhoneAdapter) adapter;
					cAdapter.updateNotes(notes);
					adapter.notifyDataSetChanged();
					// invalidateViews redraws the visible rows in addition to the data change
					// notice.
					listView.invalidateViews();
				}
			});
		}

	}

	//Nothing done. Toolbar provided by parent activity
	@Override
	protected void createToolbar(View masterView) {
	}

	//Keep the recently selected row
	@Override
	protected void selectRecentRow() {
		return;
	}

	@Override
	protected void reloadCurrentModel() {
	}

	@Override
	protected void reloadSettingsFilterByFilterState(String state) {
		//This fragment has no additional controls
	}

}
