/*
 * Shows a table of contents for an issue's resources as a list of either its visible topics or its
 * exercises, with the choice made by a resource filter. Taps on rows are reported to a detail view
 * through the event broker. A first tap on an item posts a "selectResourceInDetailview" event
 * carrying the issue, the item and the filter's selected groups and references; a second tap on
 * the same item navigates to it through the view mediator. Subscribed "synchToc", "issueChanged"
 * and "reloadIssue" events keep the list, the current issue and the filter in step with other
 * views.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.app.Activity;
import android.graphics.Bitmap;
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
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.ResourceTocAdapter;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPResourceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceTocFragment extends AbstractTocFragment {

	private static ILogger logger = ILPLogManager.getLogger(ResourceTocFragment.class);
	private ImageView filterButton;
	private ResourceTocAdapter adapter;
	/**
	 * Holds either ILPTopic or ILPExercise objects, depending on the filter, which is why the
	 * element type is Object.
	 */
	private List<Object> resourceItems;

	/**
	 * Shared by list building, the adapter and every selection event; its resource groups are
	 * reinitialised whenever the issue is configured.
	 */
	private ILPResourceFilter resourceFilter = new ILPResourceFilter();

	/** Position of the currently selected resource. */
	private int currentResourcePos = 0;

	protected ILPTopic currentTopic;

	protected ILPExercise currentExercise;

	/**
	 * The item tapped most recently; the next tap is compared with it to tell a first tap from a
	 * second one.
	 */
	private Object currentModel;
	
	private ListView listView;

	public ResourceTocFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	protected void updateProgressLabel() {
	}

	@Override
	protected void createToolbar(View rootView) {
		setShowProgress(false);
		resourceFilter.initAvailableResourceGroups(currentIssue);
		contentMenuLabel = (TextView) rootView.findViewById(R.id.content_menu);
		// INVISIBLE rather than GONE keeps the label's space in the toolbar layout.
		contentMenuLabel.setVisibility(View.INVISIBLE);
		createButtons();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Each new view immediately posts a filter selection request, so the filter is offered
		// first and the button shows its active icon.
		showResourceFilter();
		return rootView;
	}

	/** Create and add buttons to the bar. */
	private void createButtons() {
		// Inflating with attachToRoot true adds the options layout into rightOptionContainer, so
		// the filter button is looked up in that container.
		getActivity().getLayoutInflater().inflate(R.layout.master_options_resource, rightOptionContainer, true);

		filterButton = (ImageView) rightOptionContainer.findViewById(R.id.show_resource_filter);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showResourceFilter();
			}
		});
		// The config returns a wrapper whose payload is cast to Bitmap; the button starts with the
		// inactive icon.
		Bitmap image = (Bitmap) ApplicationConfig.instance().getUIImageForPath("icons/content/filter_settings_off.png")
				.getObject();
		filterButton.setImageBitmap(image);
	}

	/**
	 * Toggles the icon for filter.
	 * 
	 * @param filterActive
	 */
	protected void toggleShowFilterButton(boolean filterActive) {
		// filterButton is null until createButtons has run, so calls made before the toolbar
		// exists change nothing.
		if (filterButton != null) {
			String fileName = filterActive ? "icons/content/filter_settings_on.png"
					: "icons/content/filter_settings_off.png";
			Bitmap image = (Bitmap) ApplicationConfig.instance().getUIImageForPath(fileName).getObject();
			filterButton.setImageBitmap(image);
		}
	}

	@Override
	protected void reloadCurrentModel() {
	}

	public void showResourceFilter() {
		Map<String, Object> eventProps = new HashMap<String, Object>();
		eventProps.put("issue", currentIssue);
		eventBroker.post("selectResourceFilter", eventProps);
		// The button stays on the active icon until a "synchToc" event carrying resource groups
		// switches it back.
		toggleShowFilterButton(true);
	}

	@Override
	protected void initControllers() {
		super.initControllers();

		// Falls back to the registry's current issue when none was set before the filter is
		// initialised.
		if (currentIssue == null) {
			currentIssue = ILPBookRegistry.instance().getCurrentIssue();
		}
		resourceFilter.initAvailableResourceGroups(currentIssue);
		resourceFilter.configureResourceGroups();
	}

	@Override
	protected void createContentViewer(View rootView) {
		listView = (ListView) rootView.findViewById(R.id.masterViewList);
		resourceItems = new ArrayList<Object>();

		// If fetching fails, resourceItems stays the empty list created above, so the adapter gets
		// an empty list rather than null.
		if (resourceFilter.isShowInTopicToc()) {
			try {
				resourceItems = new ArrayList<Object>(ILPCourseManager.instance().fetchAllVisibleTopicsOfIssue(currentIssue));
			} catch (PersistenceException e) {
				logger.error("Could not fetch all visible topics, reason: " + e);
			}
		} else {
			resourceItems = new ArrayList<Object>(currentIssue.getExercises());
		}
		
		// The adapter receives the filter's group reference object as it is at this moment.
		adapter = new ResourceTocAdapter(getActivity(), resourceItems, eventBroker, resourceFilter
				.getSelectedResourceGroupReference());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
				view.setSelected(true);
				listView.setItemChecked(position, true);
				// Stored so positionListSelectedResource can scroll back to this row later.
				currentResourcePos = position;

				// Get the model from the adapter.
				final Object model = parent.getItemAtPosition(position);
				modelSelected(model);
			}
		});

		// Fetches the items again with the same topic-or-exercise choice and hands them to the
		// adapter.
		refreshData();
	}

	@Override
	protected void configureViewForCurrentIssue() {
		super.configureViewForCurrentIssue();
		
		resourceFilter.initAvailableResourceGroups(currentIssue);
		resourceFilter.configureResourceGroups();
	}

	protected void modelSelected(Object model) {
		
		if (model == null) {
			return;
		}
		
		// model selected twice, navigate to detail view
		if (model.equals(currentModel)) {
			// Only topics and exercises navigate on a second tap; any other item does nothing.
			if (model instanceof ILPTopic) {
				currentTopic = (ILPTopic) model;
				ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(currentTopic, null, 0, null, null);
			} else if (model instanceof ILPExercise) {
				currentExercise = (ILPExercise) model;
				ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercise(currentExercise, null);
			}
		} else {
			// Set before the early returns below, so a later tap on the same item always counts as
			// a second tap even when no event was posted.
			currentModel = model;

			Map<String, Object> eventProps = new HashMap<String, Object>();
			// create event and propagate new topic/exercise
			if (model instanceof ILPTopic) {
				ILPTopic topic = (ILPTopic) model;
				// Identity check against currentTopic, which is set only by navigation or sync.
				// Example: tap A posts an event; tap A again navigates and sets currentTopic to A;
				// tap B posts; tap A now posts nothing because currentTopic is still A.
				if (currentTopic == topic) {
					return;
				}
				eventProps.put("issue", topic.getIssue());
				eventProps.put("topic", topic);
			}
			if (model instanceof ILPExercise) {
				ILPExercise exercise = (ILPExercise) model;
				if (currentExercise == exercise) {
					return;
				}
				eventProps.put("issue", exercise.getIssue());
				eventProps.put("exercise", exercise);
			}
			// Every selection event carries the filter's current groups and references so the
			// detail view can show the same subset.
			ILPResourceFilter.ResourceGroupReference groupRefs = resourceFilter.getSelectedResourceGroupReference();
			eventProps.put("resourceGroups", groupRefs.getResourceGroups());
			eventProps.put("resourceReferences", groupRefs.getResourceReferences());

			eventBroker.post("selectResourceInDetailview", eventProps);
		}
	}
	
	@Override
	protected void hookToEvents() {
		super.hookToEvents();

		EventHandler eventHandler = new EventHandler() {
			@Override
			public void handleEvent(Event event) {

				// Properties missing from an event read as null, and the checks below treat null
				// as "not given".
				String eventCourseId = (String) event.getProperty("courseId");
				String eventCourseReference = (String) event.getProperty("courseReference");
				ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
				ILPTopic topic = (ILPTopic) event.getProperty("topic");
				ILPExercise exercise = (ILPExercise) event.getProperty("exercise");
				ILPResource.ResourceGroup[] resourceGroups = (ILPResource.ResourceGroup[]) event.getProperty("resourceGroups");
				ILPResource.MediaType selectedMediaType = (ILPResource.MediaType) event.getProperty("selectedMediaType");

				// Events about an issue of another course, compared with this fragment's courseId
				// and courseReference, are dropped.
				if (issue != null && issue.getCourse() != null) {
					if (!issue.getCourse().getCourseId().equals(courseId)
							|| !issue.getCourse().getReference().equals(courseReference)) {
						return;
					}
				}
				// This check applies only when both course id and reference are present, and
				// compares them with the current issue's course.
				if (eventCourseId != null && eventCourseReference != null) {
					if (!currentIssue.getCourse().getCourseId().equals(eventCourseId)
							|| !currentIssue.getCourse().getReference().equals(eventCourseReference)) {
						return;
					}
				}

				if ("synchToc".equals(event.getTopic())) {
					// Topic sync wins over exercise sync, which wins over filter sync. When the
					// item belongs to another issue, the issue is switched and the list rebuilt
					// before the row is selected.
					if (topic != null && !topic.equals(currentTopic)) {
						currentTopic = topic;
						if (topic.getIssue() != currentIssue) {
							changeIssue(topic.getIssue());
							refreshData();
							configureViewForCurrentIssue();
						}
						// For selection a hidden topic is replaced by its parent, while
						// currentTopic keeps the hidden topic itself.
						if (topic.isHidden()) {
							topic = topic.getParent();
						}
						selectAndScrollToItem(topic);
						currentModel = topic;
					} else if (exercise != null && !exercise.equals(currentExercise)) {
						currentExercise = exercise;
						if (exercise.getIssue() != currentIssue) {
							changeIssue(exercise.getIssue());
							refreshData();
							configureViewForCurrentIssue();
						}
						selectAndScrollToItem(exercise);
						currentModel = exercise;
					} else if (resourceGroups != null && exercise == null && issue == null) {
						resourceFilter.setResourceGroupsToShow(resourceGroups);
						resourceFilter.setSelectedMediaType(selectedMediaType);
						resourceFilter.configureResourceGroups();
						toggleShowFilterButton(false);
					}
				}

				if ("issueChanged".equals(event.getTopic())) {
					// Only a different issue triggers a switch and reload.
					if (issue != null && !issue.equals(currentIssue)) {
						changeIssue(issue);
						configureAndReload();	
					}
				}
				if ("reloadIssue".equals(event.getTopic())) {
					// Only a reload for the issue already shown is honoured.
					if (issue != null && currentIssue.equals(issue)) {
						configureAndReload();
					}
				}
			}
		};

		if (eventBroker != null) {
			eventBroker.subscribe("issueChanged", eventHandler);
			eventBroker.subscribe("reloadIssue", eventHandler);
			eventBroker.subscribe("synchToc", eventHandler);
		} else {
			// The handler is still added to eventHandlers below even when nothing was subscribed.
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		eventHandlers.add(eventHandler);
	}

	/**
	 * Keeps the fragment's issue and the filter's issue identical; callers refresh the list
	 * themselves.
	 */
	protected void changeIssue(ILPIssueDef issue) {
		currentIssue = issue;
		resourceFilter.setCurrentIssue(currentIssue);
	}

	@Override
	public void refreshData() {
		// adapter is created in createContentViewer, so this must run after it. Unlike there, a
		// failed fetch here keeps the previous items.
		if (resourceFilter.isShowInTopicToc()) {
			try {
				resourceItems = new ArrayList<Object>(ILPCourseManager.instance().fetchAllVisibleTopicsOfIssue(currentIssue));
			} catch (PersistenceException e) {
				logger.error("Could not fetch all visible topics, reason: " + e);
			}
		} else {
			resourceItems = new ArrayList<Object>(currentIssue.getExercises());
		}
		adapter.notifyDataSetChanged(resourceItems);
	}

	public void positionListSelectedResource() {
		if (listView != null && getView() != null) {

			// positon the selected resource in the toc
			listView.post(new Runnable() {
				@Override
				public void run() {
					// is position of selected modelelement in toc visible
					if (currentResourcePos <= listView.getLastVisiblePosition()
							&& currentResourcePos >= listView.getFirstVisiblePosition()) {
						listView.smoothScrollToPosition(currentResourcePos);
					} else {
						listView.setSelection(currentResourcePos);
					}
				}
			});
		}
	}

	@Override
	protected void showDetailView() {
		// Nothing is shown without a mediator or an issue.
		if (ILPViewRegistry.instance().getViewMediator() == null) {
			return;
		}
		if (currentIssue == null) {
			return;
		}
		ILPViewRegistry.instance().getViewMediator().showDetailViewResources(currentIssue);
		selectRecentRow();
	}

	private void selectAndScrollToItem(Object modelElement) {
		int position = 0;
		// Linear search by equals over the adapter's rows; if nothing matches, position stays 0
		// and the first row is checked.
		for (int i = 0; i < listView.getCount(); i++) {
			Object listModelElement = listView.getItemAtPosition(i);
			if (listModelElement.equals(modelElement)) {
				position = i;
				break;
			}
		}
		listView.setItemChecked(position, true);
		listView.smoothScrollToPosition(position);
	}

	@Override
	protected void reloadSettingsFilterByFilterState(String ilpStatusInProgress) {
	}

	@Override
	protected void selectRecentRow() {
	}
}
