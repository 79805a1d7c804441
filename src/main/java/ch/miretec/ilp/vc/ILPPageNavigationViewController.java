package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.view.ILPNavigationManager;

import java.sql.SQLException;

/**
 * Handles page navigation for a course detail view controller. It handles the navigation stacks for
 * a course detail view controller.
 *
 */
public class ILPPageNavigationViewController {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPPageNavigationViewController.class);
   
	/** Manager that handles the navigation objects. Knows when navigation is allowed. */
	private ILPNavigationManager navigationManager;
   
    /** CourseDetailController that this ViewController works with. */
	private ILPAbstractDetailViewController courseDetailViewController;
	
	/** Boolean that indicates if the user navigated back. */
	private boolean didNavigatedBack;
	
	/**
	 * Generates a ILPPageNavigationViewController with the given CourseDetailViewController and the
	 * maximum size of the page navigation history.
	 * 
	 * @param historySize the maximum size of the navigation history.
	 * @param courseDetailViewController the CourseDetailViewController that this controller works with.
	 * @return the new page navigation view controller
	 */
	static ILPPageNavigationViewController navigationViewControllerWithHistorySize_courseDetailViewController( 
                   int historySize, 
		ILPAbstractDetailViewController courseDetailViewController) {
		
		ILPPageNavigationViewController pageNavigationViewController = 
				new ILPPageNavigationViewController(courseDetailViewController);
		// The history limit lives in the navigation manager, so it is set there after
		// construction.
		pageNavigationViewController.navigationManager.setMaxSize(historySize);
		return pageNavigationViewController;
	}
	
	/**
	 * Private constructor.
	 * 
	 * @param courseDetailViewController the ILPCourseDetailViewController that this 
	 *                                              ViewController works with.
	 */
	private ILPPageNavigationViewController(
			ILPAbstractDetailViewController courseDetailViewController) {
		
		this.navigationManager = new ILPNavigationManager();
		this.courseDetailViewController = courseDetailViewController;
	}
	
	/**
	 * Generates a ILPNavigationObject and adds it to the history stack of the navigation 
	 * manager. Additionally clears the navigation next stack if necessary.
	 * 
	 * @param topic the next ILPTopic that was navigated to.
	 * @param scrollPosition the visual scroll position of the topic view.
	 */
	void addToHistory_scrollPosition(ILPTopic topic, Integer scrollPosition) {
		ILPPageNavigationObject navigationObject =
				ILPPageNavigationObject.navigationObjectWithObjectID_scrollPosition(topic
						.getPk(), scrollPosition);
        
		// Clears next stack if the next objectId is not the same anymore and did navigated back
		// was invoked.
		if (!navigationObject.equals(this.navigationManager.peekNext()) 
					&& this.didNavigatedBack) {
			this.navigationManager.clearNavigationNextHistory();
			// Reset so later additions do not clear the next stack again until the user goes back
			// once more.
			this.didNavigatedBack = false;
		}
		
		// Push the navigation object on the history stack.
		this.navigationManager.addToHistory(navigationObject);
		
		// Buttons are refreshed after every addition, since it may change both stacks.
		this.configureNavigationButtons();
	}
	
	/**
	 * Navigates to the next page.
	 */
	void navigateNextTopic() {
		//Handle the topic
		this.handleNavigationObject((ILPPageNavigationObject)this.navigationManager.navigateNext());
		
		// Current navigation topic is the same as the new topic so let's take it out again.
		this.navigationManager.popPrevious();
	}
	
	/**
	 * Navigates to the previous page.
	 */
	void navigatePreviousTopic() {
		//Handle the topic
		this.handleNavigationObject((ILPPageNavigationObject)this.navigationManager.navigatePrevious());
		// Set even when there was nothing to navigate to or the topic failed to load.
		this.didNavigatedBack = true;
	}
	
	/**
	 * Loads the topic of the given navigation object and restores its scroll position.
	 * 
	 * @param navigationObject the navigation object of type ILPPageNavigationObject
	 */
	private void handleNavigationObject(ILPPageNavigationObject navigationObject) {
		// object not available -> so nothing to handle
		if (navigationObject == null) {
			// Returns without touching the scroll position, the topic or the buttons.
			return;
		}
		
		// The view delegate must implement EBookDetailViewControllerDelegate; the casts here and
		// in configureNavigationButtons fail otherwise.
		ILPTopic topic;
		// Get the topic
		try {
			topic = ILPPersistenceManager.instance().getTopicDao()
					.queryForId(navigationObject.getObjectId());
		} 
		catch (SQLException e) {
			// Log an error and return
			logger.error("Could not get topic with pk: " + navigationObject.getObjectId(), e);
			// On a query error, neither the scroll position nor the topic is applied.
			return;
		}
		
		// Set the scrollPosition
		courseDetailViewController.setScrollPosition(navigationObject.getScrollPosition());
		((ILPEBookDetailViewController.EBookDetailViewControllerDelegate)courseDetailViewController.getViewDelegate()).loadTopicAndSynchToc(topic);
	}
	
	/**
	 * Configures the navigation buttons after a navigation event.
	 */
	private void configureNavigationButtons() {
		((ILPEBookDetailViewController.EBookDetailViewControllerDelegate)courseDetailViewController.getViewDelegate()).configurePageHistoryToolItems();
	}
	
	/**
	 * Clears the navigation history information of the navigation manager.
	 */
    public void clearNavigationHistory() {
	   this.navigationManager.clearNavigationHistory();
	}
    
    /**
     * Returns if the navigation manager allows a previous kind of navigation.
     * 
     * @return boolean if previous navigation is possible
     */
    public boolean mayNavigatePrevious() {
        return this.navigationManager.mayNavigatePrevious();
    }
    
    /**
     * Returns if the navigation manager allows a next kind of navigation.
     * 
     * @return boolean if next navigation is possible
     */
    public boolean mayNavigateNext() {
        return this.navigationManager.mayNavigateNext();
    }
    
    /**
     * Sets the didNavigatedBack flag to false.
     */
    void clearNavigateBackFlag() {
    	this.didNavigatedBack = false;
    }

}
