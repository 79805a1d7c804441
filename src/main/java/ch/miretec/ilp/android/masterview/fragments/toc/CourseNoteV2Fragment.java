/*
 * Table of contents for notes. It builds a list of aggregated notes for the current issue through
 * ILPAnnotationAggregator, filtered by an ILPAnnotationSettingsFilter. The toolbar has a mail
 * button that hands the aggregator to the view controller, and a filter button that opens the
 * annotation filter. Tapping an aggregated note sends 'annotationChosen'. The event handler
 * reloads on issue changes and note updates, and re-queries when a new filter arrives. The
 * fragment also acts as the controller's delegate for sending notes by mail.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.helper.AndroidMailHelper;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.CourseNoteTocAdapter;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.book.search.ILPAnnotationAggregator;
import ch.miretec.ilp.book.search.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPNoteV2TocViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * TOC for the notes.
 * 
 */
public class CourseNoteV2Fragment extends AbstractMasterContentFragment
		implements ILPNoteV2TocViewController.ILPNoteTocViewControllerDelegate{
	
	protected ILPNoteV2TocViewController noteTocVC;
	protected CourseNoteTocAdapter adapter;
	protected ListView listView;
	private ImageView sendNotesButton;
	private ImageView noteFilterButton;
	
	/**
	 * Holds the queried notes for the current issue; its filter is set before each query through
	 * setAnnotationFilterSettings.
	 */
	private ILPAnnotationAggregator annotationAggregator = new ILPAnnotationAggregator();
	/**
	 * Backing list handed to the adapter; refreshData clears and refills this same object on the
	 * UI thread.
	 */
	private List<AbstractCoreDataModel> noteTree = new ArrayList<AbstractCoreDataModel>();
	private ILPAnnotationSettingsFilter annotationFilter = new ILPAnnotationSettingsFilter();
	
	private static ILogger logger = ILPLogManager.getLogger(CourseNoteV2Fragment.class);
	@Override
	public void onAttach (Activity activity){
		super.onAttach(activity);
	}

	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before the filter is applied, because that runs refreshData, which calls
		// noteTocVC when an issue is already set; listView is still null then, so only the query
		// runs.
		noteTocVC = new ILPNoteV2TocViewController(this);
		setAnnotationFilterSettings(annotationFilter);
		return super.onCreateView(inflater, container, savedInstanceState); 
	}

	@Override
	protected void createToolbar(View toolbar) {
		LayoutInflater inflater = getActivity().getLayoutInflater();			
			
		View innerView = inflater.inflate(R.layout.master_options_notes, rightOptionContainer, true);
			
		TextView title = (TextView)toolbar.findViewById(R.id.content_menu);
		// Hides the shared content title for this TOC.
		title.setVisibility(View.INVISIBLE);
		
	    
		sendNotesButton = ((ImageView)innerView.findViewById(R.id.show_note_actions));
		sendNotesButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/common/action.png").getObject());
		sendNotesButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Passes the aggregator, which holds the notes matching the current filter.
				noteTocVC.mailNotes(annotationAggregator);
			}
		});	
		
		
	    
		noteFilterButton = ((ImageView)innerView.findViewById(R.id.show_note_dashboard));
		noteFilterButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/filter_settings_off.png").getObject());
		// Starts selected, so the icon shows the 'on' state.
		setDashboardButtonSelected(true);
		noteFilterButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				eventBroker.send("annotationShowFilter");
				// The selected state flips on each click; choosing a note in the list clears it
				// again.
				toggleDashboardButton();
			}
		});
	}
	
	private void toggleDashboardButton(){
		setDashboardButtonSelected(!noteFilterButton.isSelected());
	}
	
	private void setDashboardButtonSelected(boolean selected){
		noteFilterButton.setSelected(selected);
		// The icon is chosen from the state just set.
		String imagePath = noteFilterButton.isSelected() ?"icons/content/filter_settings_on.png" : "icons/content/filter_settings_off.png";
		noteFilterButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey(imagePath).getObject());
	}

	
	@Override
	protected void createContentViewer(View masterView) {
		
		adapter = new CourseNoteTocAdapter(getActivity(), noteTree);
		
		listView = (ListView) masterView.findViewById(R.id.masterViewList);
		
		Drawable divider =  getActivity().getResources().getDrawable( android.R.drawable.divider_horizontal_bright);
		
		listView.setDivider(divider);
		
		listView.setAdapter(adapter); 
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object selectedElement = parent.getItemAtPosition(position);
				// Rows of any other type are ignored.
				if(selectedElement instanceof ILPTransientAggregatedNote){
					ILPTransientAggregatedNote angg = (ILPTransientAggregatedNote)selectedElement;
					Map<String, Object> props = new HashMap<String, Object>();
					setDashboardButtonSelected(false);
					props.put("aggregatedNote", angg);
					eventBroker.send("annotationChosen",props);
				}
			}
			
		});
		
		// Fills the list now that listView exists; earlier calls skipped the UI update.
		refreshData();
	}
	
	@Override
	protected void reloadCurrentModel() {
	}

	@Override
	protected void reloadSettingsFilterByFilterState(String filterState) {
	}

	@Override
	protected void selectRecentRow() {
	}
	
	@Override
	public void refreshData(){
		super.refreshData();
		// Without an issue the list keeps its old rows; the superclass refresh still ran.
		if(currentIssue == null) return;
		noteTocVC.setCurrentIssue(currentIssue);
		// The query runs on the calling thread; only the list update goes to the UI thread.
		annotationAggregator.queryForNotes(currentIssue);
		
		if(listView != null){
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					noteTree.clear();
					noteTree.addAll(annotationAggregator.getTransientNotes());
					listView.invalidateViews();
					// The adapter is reset and then notified with a copy of the refilled list.
					listView.setAdapter(adapter);
  
					adapter.notifyDataSetChanged(new ArrayList<Object>(noteTree));
				}
				
			});

		} 
		
	}

	@Override
	protected void hookToEvents() {
		super.hookToEvents();
		
		EventHandler handler = new EventHandler(){

			@Override
			public void handleEvent(Event event) {
				ILPIssueDef eventIssue = (ILPIssueDef)event.getProperty("issue");
				
				// Course filtering applies only when both issues are known, and requires id and
				// reference to match.
				if(eventIssue != null && currentIssue != null && (!currentIssue.getCourse().getCourseId().equals(eventIssue.getCourse().getCourseId()) || !currentIssue.getCourse().getReference().equals(eventIssue.getCourse().getReference()))){
					return;
				}
				
				// No return follows this branch, but the later checks test other topics, so none
				// of them match.
				if("issueChanged".equals(event.getTopic())){
					
					if(eventIssue != null && !eventIssue.equals(currentIssue)){
						getActivity().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								changeIssue(eventIssue);
								configureAndReload();
							}
							
						});
					} 
				} 
					if("reloadIssue".equals(event.getTopic())){
						// Reloads only when the event names the issue already shown.
						if(eventIssue != null && currentIssue.equals(eventIssue)){
							getActivity().runOnUiThread(new Runnable(){

								@Override
								public void run() {
									configureAndReload();
								}
								
							});
						} 
						return;
					}

					
					// Unlike 'issueChanged', this reloads even if the issue is unchanged.
					if("loadIssue".equals(event.getTopic())){
						if(eventIssue != null){
							getActivity().runOnUiThread(new Runnable(){

								@Override
								public void run() {
									changeIssue(eventIssue);
									configureAndReload();
								}
								
							});
						} 
						return;
					}
					
				if("annotationFilterChanged".equals(event.getTopic())){
					// The instanceof test also rejects a missing filter property.
					if(event.getProperty("annotationFilter") instanceof ILPAnnotationSettingsFilter){
						ILPAnnotationSettingsFilter filter = (ILPAnnotationSettingsFilter)event.getProperty("annotationFilter");
						setAnnotationFilterSettings(filter);
					}
				}
				
				// Any note update rebuilds the whole view, whatever the note.
				if("noteUpdated".equals(event.getTopic())){
					CourseNoteV2Fragment.this.configureAndReload();
				}
				
			}
			
		};
		
		if(eventBroker != null){
			eventBroker.subscribe("issueChanged", handler);
			eventBroker.subscribe("reloadIssue", handler);
			eventBroker.subscribe("loadIssue", handler);
			eventBroker.subscribe("noteUpdated", handler);
			eventBroker.subscribe("annotationFilterChanged", handler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		
		eventHandlers.add(handler);
	}
	
	/**
	 * Applying the filter re-queries through refreshData; any failure is logged and the old list
	 * stays.
	 */
	private void setAnnotationFilterSettings(ILPAnnotationSettingsFilter filter){
		try {
			this.annotationAggregator.setAnnotationFilter(filter);
			refreshData();
		} catch (Exception e) {
			logger.error("Could not set note filter settings for aggregation, reason: "+e);
		}
	}
	
	protected void modelSelected(ILPNote note, boolean openPostit) {
		if(note == null) return;
		
		// Compared against the controller's issue. A note from another issue first switches the
		// view to that issue, and then 'noteSelected' is posted.
		if(note.getIssue() != null && !note.getIssue().equals(noteTocVC.getCurrentIssue())){
				
			ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(note.getIssue(), currentIssue);

		} 
		
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("note", note);
		props.put("topic", note.getTopic());
		props.put("exercise", note.getExercise());
		props.put("issue", note.getIssue());
		props.put("openPostit", openPostit);
		eventBroker.post("noteSelected", props);
		
	}
	
	@Override
	public void sendNotesByMailto(final String subject, final String recipient){
				// A SendMailException is shown to the user as a warning and not rethrown.
				AndroidMailHelper mailer = new AndroidMailHelper(getActivity());
		try {
			mailer.sendMail_subject(recipient, subject);
		} catch (SendMailException e) {
			ILPBaseRegistry.instance().getViewHelper().displayWarning(e.getLocalizedMessage());
		}
	}
	
	@Override
	public void sendNotesAsHtml(final String subject, final String recipient){
				// Uses the same mail call as sendNotesByMailto, with recipient and subject only.
				AndroidMailHelper mailer = new AndroidMailHelper(getActivity());
		try {
			mailer.sendMail_subject(recipient, subject);
		} catch (SendMailException e) {
			ILPBaseRegistry.instance().getViewHelper().displayWarning(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Keeps the controller's issue in step with the fragment's.
	 */
	protected void changeIssue(ILPIssueDef issue) {
		currentIssue = issue;
		noteTocVC.setCurrentIssue(this.currentIssue);
	}
	
}
