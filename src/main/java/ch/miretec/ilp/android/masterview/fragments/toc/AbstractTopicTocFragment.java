/*
 * Keeps a topic table of contents in step with the current issue and topic, driven by events from
 * the shared event broker. On start, selectRecentRow restores the stored selected topic, or else
 * the first topic of the issue. hookToEvents registers one handler for eight event topics. That
 * handler drops events for other courses, moves the selection on 'synchToc' (switching issue and
 * writing processed/selected flags), and reloads or enables/disables the list for the rest. List
 * changes go to the UI thread through runOnUiThread or a view post. Subclasses supply the menu
 * update, adapter notification and model selection.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.widget.ListView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTopicTocFragment extends AbstractTocFragment {
	
	static ILogger logger = ILPLogManager.getLogger(AbstractTopicTocFragment.class);
	
	/**
	 * Rows shown in the list; refreshTopicInToc finds a topic's row by an equals lookup here, so
	 * indexes in this list must match list view positions.
	 */
	protected List<Object> tocItems = new ArrayList<Object>();
	protected ListView topicListView;
	protected ILPTopic currentTopic;
	/**
	 * Row index that positionListSelectedTopic scrolls to; it is updated only by refreshTopicInToc
	 * when the topic is found.
	 */
	protected int currentTopicPos = 0;
	
	@Override
	protected void selectRecentRow(){

		try {
			ILPTopic topic = ILPCourseManager.instance().fetchSelectedTopicFromIssue(currentIssue);
			
			if(topic == null){
				// Falls back to the first topic; if the issue has none either, nothing is selected
				// and modelSelected is not called.
				topic = ILPCourseManager.instance().fetchFirstTopicInIssue(currentIssue);
			} 
			
			if(topic != null){
				currentTopic = topic;
				selectTopicInTOC(currentTopic);
				modelSelected(currentTopic);
			}
			
		} catch (PersistenceException e) {
			logger.warn("Could not fetch selected topic: "+e.toString());
		}
		
	}

	/**
	 * Hook into the global EventBroker. Listen to the following events:
	 * 
	 * 'issueChanged', 'reloadIssue', 'loadIssue', 'synchToc', 'reloadTopics',
	 * 'updateProgress', 'disableToc' and 'enableToc'.
	 * Events belonging to another course are ignored.
	 */
	protected void hookToEvents() {
		super.hookToEvents();
				
		
		EventHandler handler = new EventHandler(){

			@Override
			public void handleEvent(Event event) {
				
				// Handled before the course checks, so the progress label refreshes for an event
				// of any course.
				if("updateProgress".equals(event.getTopic())){
					updateProgressLabel();
				} else {

					String courseId = (String)event.getProperty("courseId");
					String reference = (String)event.getProperty("courseReference");
					final ILPIssueDef eventIssue = (ILPIssueDef)event.getProperty("issue");
					final ILPTopic newTopic = (ILPTopic) event.getProperty("topic");
					
					// The issue carried by the event must match this fragment's course on both id
					// and reference.
					if(eventIssue != null && (!eventIssue.getCourse().getCourseId().equals(AbstractTopicTocFragment.this.courseId) || !eventIssue.getCourse().getReference().equals(courseReference))){
												 
						return;
					}
					
					if(newTopic != null && (!newTopic.getIssue().getCourse().getCourseId().equals(AbstractTopicTocFragment.this.courseId) || !newTopic.getIssue().getCourse().getReference().equals(courseReference))){
						return;
					}
					
					
					// The plain courseId/courseReference properties are checked only when both are
					// present.
					if(courseId != null && reference != null){
						if( !AbstractTopicTocFragment.this.courseId.equals(courseId) || !AbstractTopicTocFragment.this.courseReference.equals(reference)){
							return;
						}
					}
					
					
					if("synchToc".equals(event.getTopic())){
						// A bookmark TOC only records the topic; it does not reselect, scroll or
						// write to the database.
						if(isBookmarkToc()){
							currentTopic = newTopic;
							return;
						}
						
						if(newTopic != null && !newTopic.equals(currentTopic)){
							

							if(currentTopic != null){
								// A missing flag counts as false. The previous row is refreshed
								// whether or not it was marked.
								Boolean markPrevious = (Boolean)event.getProperty("markPreviousAsProcessed");
								if(markPrevious != null && markPrevious == true){
									try {
										ILPCourseManager.instance().markTopic_processed(currentTopic, true);
									} catch (PersistenceException e) {
										logger.warn("Could not mark Topic as processed");
									}
								}
								refreshTopicInToc(currentTopic);
							}
							
							currentTopic = newTopic;
							
							// Compares by reference, so a different instance of the same issue
							// also triggers the reload.
							if(newTopic.getIssue() != currentIssue){
								currentIssue = newTopic.getIssue();
								
								// Queued before the selection runnable below, so the list is
								// rebuilt for the new issue before the topic is selected in it.
								getActivity().runOnUiThread(new Runnable(){

									@Override
									public void run() {
										refreshData();
										configureViewForCurrentIssue();
									}
									
								});
								
							} 
							
							getActivity().runOnUiThread(new Runnable(){

								@Override
								public void run() {
										
									selectTopicInTOC(newTopic);
					
								}
								
							});
							
							
							// mark topic as selected in DB
							try {
								// This database write runs on the handler's thread, not on the UI
								// thread.
								ILPCourseManager.instance().markAsSelectedTopic(newTopic);
							} catch (PersistenceException e) {
								logger.warn("Could not mark topic as selected, reason: "+e);
							}
						}
					}
					
					
					if("issueChanged".equals(event.getTopic())){
						
						// An event carrying the already current issue is ignored here.
						if(eventIssue != null && !eventIssue.equals(currentIssue)){
						
							changeIssue(eventIssue);
							
							configureAndReload();
							
							updateMenuIssueChange(eventIssue);
						} 
						
						return;
					} 
					
					
					if("reloadIssue".equals(event.getTopic())){
						if(eventIssue != null && currentIssue.equals(eventIssue)){
							configureAndReload();
						} 
						return;
					}
					
					// Unlike 'issueChanged', this reloads even when the issue equals the current
					// one.
					if("loadIssue".equals(event.getTopic())){
						if(eventIssue != null){
							changeIssue(eventIssue);
							configureAndReload();
						} 
						return;
					}
				
					
					if("reloadTopics".equals(event.getTopic())){
						// These calls run on the thread that delivered the event; they are not
						// wrapped in runOnUiThread.
						refreshData();
						selectTopicInTOC(newTopic);
				
						return;
					}
				
					if(event.getTopic().equals("disableToc")){
						topicListView.setEnabled(false);
						return;
					}
					
					if(event.getTopic().equals("enableToc")){
						topicListView.setEnabled(true);
						return;
					}
				}
				
			}
			
		};
		
		if(eventBroker != null){
			eventBroker.subscribe("issueChanged", handler);
			eventBroker.subscribe("reloadIssue", handler);
			eventBroker.subscribe("loadIssue", handler);
			eventBroker.subscribe("synchToc", handler);
			eventBroker.subscribe("reloadTopics", handler);
			eventBroker.subscribe("updateProgress", handler);
			eventBroker.subscribe("disableToc", handler);
			eventBroker.subscribe("enableToc", handler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		
		// The handler is recorded even when no broker was available to subscribe it.
		eventHandlers.add(handler);
	}

	protected void changeIssue(ILPIssueDef currentIssue) {
		this.currentIssue = currentIssue;
	}

	public void positionListSelectedTopic() {
		if(this.topicListView != null && this.getView() != null){
			// Posted so the scroll runs on the UI thread after pending layout. Example: with rows
			// 3 to 10 visible, position 15 jumps via setSelection, while position 5 scrolls
			// smoothly.
			topicListView.post(new Runnable(){

				@Override
				public void run() {
					if(currentTopicPos > topicListView.getLastVisiblePosition() || currentTopicPos < topicListView.getFirstVisiblePosition()){
						topicListView.setSelection(currentTopicPos);
					} else {
						topicListView.smoothScrollToPosition(currentTopicPos);
					}
				}
				
			});
		}
	}
	
	/**
	 * Refresh the given topic in the toc
	 * @param topic
	 */
	protected void refreshTopicInToc(ILPTopic topic) {
		
		getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Returns -1 for a topic not in the list; then only the progress label is updated.
				int position = tocItems.indexOf(topic);
				
				if(position >= 0){
					topicListView.setItemChecked(position, true);
					currentTopicPos = position;
					positionListSelectedTopic();
			
					notifyDataSetChanged();
				} 
				
				updateProgressLabel();

			}
			
		});
	}
	
	/**
	 * Posts the 'reloadTopics' and 'topicChanged' events for the given topic
	 * @param topic
	 */
	protected void reloadTocAndFocusOn(ILPTopic topic) {
		// The same map goes with both events, so 'topicChanged' also receives force=true and the
		// topic's issue.
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("topic", topic);
		props.put("force", true);
		props.put("issue", topic.getIssue());
		if(eventBroker != null){
			eventBroker.post("reloadTopics", props);
			eventBroker.post("topicChanged", props);
		} else {
			logger.warn("Event broker null. Could not post event for reloadTocAndFocusOn. Maybe a dangling object.");
		}
	}

	protected abstract void updateMenuIssueChange(ILPIssueDef issue);

	protected abstract void notifyDataSetChanged();

	protected abstract void modelSelected(Object t);
	
}
