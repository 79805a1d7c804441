/*
 * Shows the resources of a course issue in a web view and drives a resource detail view controller
 * from broker events. onCreateView inflates the layout, builds the browser, then creates the
 * controller around the resulting web view. The handler from hookToEvents first works out the
 * target issue and course from the event's properties. It drops events that belong to another
 * course, and it ignores the tab topics. For the remaining topics it hands the web view back to
 * the controller before asking it to position, filter or load resources.
 * loadResourcesWithTypeFromIssue offers the same loading by media type to direct callers.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewResource;
import ch.miretec.ilp.base.fo.UIWebViewResourceImpl;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPResourceDetailViewController;
import ch.miretec.ilp.view.ILPResourceFilter;

public class ResourceDetailViewFragment extends AbstractBrowserViewFragment {
	
	private static final ILogger logger = ILPLogManager.getLogger(ResourceDetailViewFragment.class);
	/**
	 * Resource whose issue sets the course this fragment accepts events for; while it is null,
	 * currentIssue returns null and both course checks in the handler are skipped.
	 */
	private ILPResource currentResource;
	/**
	 * Built in initControllers; every handler branch and loadResourcesWithTypeFromIssue use it, so
	 * it must exist before events or direct calls arrive.
	 */
	private ILPResourceDetailViewController detailVC;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(getLayoutResourceId(), container, false);		
		ILPBaseRegistry.instance().getViewHelper().setParentView(view.findViewById(R.id.notice_view));
		// The browser is created before initControllers so that the controller receives an
		// existing web view.
		createBrowser((WebView)view.findViewById(R.id.webViewContent));
		initControllers();
		configureForCurrentModel();
		return view;
	}

	protected ILPIssueDef currentIssue() {
		return currentResource != null ? currentResource.getIssue() : null;
	}

	@Override
	protected UIWebView createWebViewAdapter(WebView webView, Activity activity, EventBroker eventBroker) {
		// Wraps the Android WebView twice, the outer layer being a UIWebViewResourceImpl, which
		// the cast in initControllers relies on.
		return new UIWebViewResourceImpl(new AndroidWebViewAdapter(webView, activity, eventBroker));
	}

	@Override
	public UIWebView getWebView() {
		return super.getWebView();
	}

	@Override
	protected void initControllers() {
		super.initControllers();
		detailVC = ILPViewRegistry.instance().getViewControllerFactory().createResourceDetailViewController((UIWebViewResource)getWebView(), this);
	}

	@Override
	protected void hookToEvents() {
		
		class MyEventHandler implements EventHandler {
			
			public void handleEvent(Event event) {
				
				if (event.getTopic() == null) {
					return;
				}
				
				// Issue resolution order is an explicit issue, then the issue of the topic,
				// exercise or resource; an event carrying only a resource takes that resource's
				// issue.
				ILPIssueDef targetIssue = (ILPIssueDef) event.getProperty("issue");
				ILPTopic targetTopic = (ILPTopic) event.getProperty("topic");
				if (targetIssue == null && targetTopic != null) targetIssue = targetTopic.getIssue();
				ILPExercise targetExercise = event.getProperty("exercise") != null ? (ILPExercise)event.getProperty("exercise") : null;				
				if (targetIssue == null && targetExercise != null) targetIssue = targetExercise.getIssue();
				ILPResource targetResource = (ILPResource) event.getProperty("resource");
				if (targetIssue == null && targetResource != null) targetIssue = targetResource.getIssue();
				
				// Course id and reference fall back to the resolved issue's course only when the
				// event omits them.
				String targetCourseId = (String) event.getProperty("courseId");
				String targetCourseRef = (String) event.getProperty("courseReference"); 
				if (targetCourseId == null && targetIssue != null) targetCourseId = targetIssue.getCourse().getCourseId();
				if (targetCourseRef == null && targetIssue != null) targetCourseRef = targetIssue.getCourse().getReference();
				
				// Events whose resolved issue belongs to a different course than the current
				// resource are ignored.
				if (targetIssue != null && currentResource != null && !currentResource.getIssue().getCourse().equals(targetIssue.getCourse())) {
					return;
				}
				
				// Drops the event only when both the id and the reference differ. A matching id
				// with another reference passes, while an event with no course data and no
				// resolvable issue compares against null on both sides and is dropped.
				if (currentIssue() != null && !currentIssue().getCourse().getCourseId().equals(targetCourseId) & !currentIssue().getCourse().getReference().equals(targetCourseRef)) {
					return;
				}
				
				// Tab topics are subscribed but end here without action.
				if ("tabActivated".equals(event.getTopic())) {
					return;
				}
				
				if (event.getTopic().equals("tabDeactivating")) {
					return;
				}
				
				// A final copy is needed because the anonymous Runnable below captures it.
				final ILPIssueDef thisIssue = targetIssue;

				// Both arrays are optional and stay null when the event lacks them.
				ILPResource.ResourceGroup[] resourceGroups = event.getProperty("resourceGroups") != null ? (ILPResource.ResourceGroup[]) event.getProperty("resourceGroups") : null;
				ILPResource.ResourceReference[] resourceReferences = event.getProperty("resourceReferences") != null ? (ILPResource.ResourceReference[]) event.getProperty("resourceReferences") : null;
				if (event.getTopic().equals("selectResourceFilter")) {
					detailVC.setWebView((UIWebViewV2)getWebView());
					detailVC.loadResourceFilter(thisIssue);
				}
				else if (event.getTopic().equals("selectResourceInDetailview")) {
					// we have to set the right webview
					detailVC.setWebView((UIWebViewV2)getWebView());
					// An event may carry both a topic and an exercise; positioning at the topic
					// runs first, then at the exercise.
					if (targetTopic != null) {
						detailVC.positionAtResourcesOfTopic(targetTopic, resourceGroups);
					}
					if (targetExercise != null) {
						detailVC.positionAtResourcesOfExercise(targetExercise, resourceGroups, resourceReferences);
					}
				} else if (event.getTopic().equals("issueChanged")) {
					// A missing force flag counts as false.
					final boolean force = event.getProperty("force") != null ? (Boolean)event.getProperty("force") : false;
					// The web view is set on a separate thread, and the load itself is posted back
					// to the UI thread through the view mediator.
					Thread loadThread = new Thread(new Runnable() {						
						@Override
						public void run() {
							detailVC.setWebView((UIWebViewV2)getWebView());
							ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {								
								@Override
								public void run() {
									detailVC.loadResourcesOfIssue(thisIssue, force);
								}
							});							
						}
					});
					loadThread.start();
				} else if ("filterResources".equals(event.getTopic()) && thisIssue != null) {
					boolean isAllIssues = (Boolean) event.getProperty("allIssues");
					detailVC.setLastSettingsPage(false);
					detailVC.setWebView((UIWebViewV2) getWebView());
					detailVC.loadResourcesOfIssue(thisIssue, resourceGroups, null, true, isAllIssues);
				}
			}
			
		}
			
		EventHandler handler = new MyEventHandler();
			
		// Without a broker nothing is subscribed, yet the handler is still recorded below.
		if (eventBroker != null) {
			eventBroker.subscribe("selectResourceInDetailview", handler);
			eventBroker.subscribe("filterResources", handler);
			eventBroker.subscribe("issueChanged", handler);
			eventBroker.subscribe("tabActivated", handler);
			eventBroker.subscribe("tabDeactivating", handler);
			eventBroker.subscribe("selectResourceFilter", handler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		eventHandlers.add(handler);
	}

	@Override
	public Object getViewController() {
		return detailVC;
	}

	/**
	 * Builds a filter for the issue and looks up the group reference for the media type. If one
	 * exists, its groups and references are loaded; otherwise basicLoadResources(null) runs. Any
	 * exception is logged rather than thrown.
	 */
	public void loadResourcesWithTypeFromIssue(ILPResource.MediaType type, ILPIssueDef issue, boolean isAllIssues) {
		try {
			ILPResourceFilter filter = new ILPResourceFilter();
			filter.setCurrentIssue(issue);
			filter.initAvailableResourceGroups(issue);
			filter.configureResourceGroups();
	
			ILPResourceFilter.ResourceGroupReference grRef = filter.getResourceGroupReferenceForType(type);
	
			ILPResourceDetailViewController viewController = (ILPResourceDetailViewController) getViewController();
			if (grRef != null) {
				viewController.setWebView((UIWebViewV2)getWebView());
				viewController.loadResourcesOfIssue(issue, grRef.getResourceGroups(), grRef.getResourceReferences(), true, isAllIssues);
			} else {
				viewController.basicLoadResources(null);
			}
		} catch (Exception e) {
			logger.error("Could not load Resource from issue with type: " + type, e);
		}
	}

	@Override
	protected boolean doShouldStartLoadWithRequest(NSURLRequest request) {
		String url = request.getUrl().toExternalForm();
		// URLs starting with "about:" are refused; all others go to the controller with a null
		// navigation type.
		if ( url !=null && url.startsWith("about:")) {
			return false;
		}
		url.replace("ilp://", "http://");
		return detailVC.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, null);
	}

	protected AbstractCoreDataModel currentModel() {
		return currentResource;
	}

	protected int getLayoutResourceId() {
		return R.layout.e_book_detail_view_fragm;
	}

	/**
	 * These view hooks do nothing here, and close always reports false.
	 */
	public void changeDelegateSize() {
	}

	public void disableToolbar() {
	}

	protected void configureForCurrentModel() {
	}

	public void displayAnnotationPopoverViewForNote(ILPNote annotation, boolean scrollToNote) {
	}

	public boolean close() {
		return false;
	}

	public void enableToolbar() {
	}

	public void windowResized() {
	}

}
