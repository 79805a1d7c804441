/*
 * Builds the activity's tab bar from the course catalog. It tears down the current sidebar views
 * and the view mediator's holder list, then creates tabs in a fixed order: portal, then one per
 * course with content, then web page, optional global search, LMS, optional scenario, sharing and
 * the debug button. Each tab gets a fresh fragment from a caller-supplied class and is wrapped in
 * an AndroidTabBarHolder. Most holders are appended to the mediator's shared holder list, while
 * course holders are inserted right after the portal and the earlier courses. In simple UI mode
 * the holders are still built and registered, but sidebar icons, separators and toolbar items are
 * skipped. Later calls re-sort course icons, show or hide the scenario tab, and swap the sharing
 * icons when the cloud state changes.
 */
package ch.miretec.ilp.android.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.dlg.TabBarOrderDialog;
import ch.miretec.ilp.android.base.helper.AndroidPerspectiveHelper;
import ch.miretec.ilp.android.detailview.fragments.DetailViewFragmentHolder;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.cl.ILPCloudHelper;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.he.CatalogPerspectiveBuilder;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPTabBarHolder;

import java.util.Collection;
import java.util.List;

/**
 * Implements the book layer's CatalogPerspectiveBuilder for Android. The sidebar layouts come from
 * the registry's perspective helper, and the holder list comes from the view mediator, so one
 * instance works on state it shares with the rest of the view layer.
 */
public class AndroidCatalogPerspectiveBuilder implements CatalogPerspectiveBuilder
{

	/**
	 * These tags act both as holder names and as perspective ids. processCloudStateEvent looks up
	 * the sharing holder by PERSPECTIVE_SHARING_TAG and compares it with the active perspective
	 * id, so that value must stay identical to the id given at creation.
	 */
	public static final String PERSPECTIVE_PORTAL_TAG			= "Portal";
	public static final String PERSPECTIVE_WEB_PAGE_TAG		    = "WebPage";
	public static final String PERSPECTIVE_MEDIA_TAG			= "Media";
	public static final String PERSPECTIVE_NOTES_TAG			= "Notes";
	public static final String PERSPECTIVE_SETTINGS_TAG		    = "Settings";
	public static final String PERSPECTIVE_GLOBAL_SEARCH_TAG    = "GlobalSearch";
	public static final String PERSPECTIVE_SHARING_TAG			= "sharing";
	public static final String PERSPECTIVE_LMS_TAG              = "LMS";
	public static final String PERSPECTIVE_SCENARIO_TAG         = "Scenario";
	
	/**
	 * Set only by configurePerspectiveForScenarioView. It stays null when the scenario tab is
	 * disabled; updateScenarioTabVisibility then fails inside its try block and only logs the
	 * error.
	 */
	private static ILogger logger = ILPLogManager.getLogger(AndroidCatalogPerspectiveBuilder.class);
	private AndroidTabBarHolder scenarioHolder;

	/**
	 * Used for display density, dimension lookup, runOnUiThread, the fragment manager and dialogs.
	 * buildPerspectiveFromCatalog replaces it, so later clicks use the activity from the most
	 * recent build.
	 */
	private Activity activity;

    public AndroidCatalogPerspectiveBuilder(Activity activity)
    {
    	super();
    	this.activity = activity;
    }
    
    private AndroidPerspectiveHelper getPerspectiveHelper()
    {
    	// The cast throws ClassCastException if the registry holds a helper of another type. This
    	// builder depends on the Android-specific sidebar accessors.
    	return (AndroidPerspectiveHelper) ILPViewRegistry.instance().getPerspectiveHelper();
    }

    /**
     * Each Class argument needs an accessible no-arg constructor and must yield a
     * android.app.Fragment, because of newInstance and the casts. Any exception outside the inner
     * try blocks stops the build at that step. The tabs created up to that point stay in place,
     * and the error is only logged, never rethrown.
     */
    public void buildPerspectiveFromCatalog(Class<?> portalFragmentClass, Class<?> perspectiveFragmentClass, Class<?> webViewFragmentClass, Class<?> globalSearchFragmentClass, Class<?> sharingFragmentClass, Class<?> lmsFragmentClass, Class<?> scenarioFragmentClass, Activity activity)
    {
    	try
    	{
    		// Assigned before any tab is built, because addTabItemForPortal reads display density
    		// from this activity.
    		this.activity = activity;
    		// Clearing first keeps a rebuild from duplicating sidebar views and holders. Later
    		// insertion logic also expects the portal holder at position zero of the list.
    		clearToolbar();
    		
    		Fragment fragment = null;
    		
    		// The portal must be the first holder registered. configurePerspectiveForCourse starts
    		// its insertion search at index 1, on the assumption that the portal sits at index 0.
    		fragment = (Fragment) portalFragmentClass.newInstance();
    		configurePerspectiveForPortal(fragment);
    		
    		createSeparator();
            	
            // A course that has no loaded topics or exercises gets no tab and no fragment.
            Collection<ILPCourseDef> courseDefList = ILPCourseManager.instance().fetchCoursesSelectedOrderedByTab(); 
            for (ILPCourseDef course : courseDefList)
            {
            	if (ILPBookHelper.hasCourseTopicsOrExercisesLoaded(course))
            	{
            		fragment = (Fragment) perspectiveFragmentClass.newInstance();
            		configurePerspectiveForCourse(course, fragment, activity);
            		
            		try
            		{
            			// This runs even when configurePerspectiveForCourse added no holder, for
            			// example when the course already had a tab or its images were missing. In
            			// that case the fragment is configured but not attached to any holder.
            			if (fragment instanceof DetailViewFragmentHolder)
            				((DetailViewFragmentHolder)fragment).setCurrentCourse(course);
            			else
            				logger.warn("Could not set current course on fragment" + fragment.getClass() + ", reason: " + "Fragment is not an instance of SplitViewFragment");
            		}
            		catch (Exception e) { logger.error("Could not setCourse for split view fragment on: " + perspectiveFragmentClass + ". " + e); }
            	}
            }
            
            createSeparator();
		
            fragment = (Fragment) webViewFragmentClass.newInstance();
            configurePerspectiveForWebView(fragment);
            
            // global search
            if (ApplicationConfig.instance().getBoolean("ILPView.global.search", false))
            {
                // Guarded by the "ILPView.global.search" config flag, which defaults to false.
                fragment = (Fragment) globalSearchFragmentClass.newInstance();
                configurePerspectiveForGlobalSearchView(fragment);
            }

            // LMS
            try
            {
	            // Has its own try block, so a failure in the LMS settings lookup or the LMS
	            // fragment is logged without stopping the scenario, sharing and debug tabs that
	            // follow.
	            if (ILPBookSettingsHelper.instance().urlForLmsLogin() != null)
	            {
	                fragment = (Fragment) lmsFragmentClass.newInstance();
	                configurePerspectiveForLMS(fragment);
	            }
            }
            catch (Exception e)
            {
            	logger.error("Could not create perspective for LMS, reason: " + e);
            }

            // scenario
            if (ApplicationConfig.instance().getBoolean("ILPView.scenarios", false))
            {
                // Guarded by the "ILPView.scenarios" flag. Only when this tab is built does
                // scenarioHolder get a value.
                fragment = (Fragment) scenarioFragmentClass.newInstance();
                configurePerspectiveForScenarioView(fragment);
            }

            createSeparator();
            
            if (ILPCloudHelper.hasInternalCloud())
            {
            	fragment = (Fragment) sharingFragmentClass.newInstance();
                configurePerspectiveForSharingView(fragment);
            }
        
            // debug button
            if ((ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_INTEGRATION) ||
        		(ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_TEST))
            {
            	// addLogfileOutputButton returns a holder only in simple UI mode. In the other
            	// mode the button is a bare ImageView with no holder, so nothing is registered.
            	AndroidTabBarHolder tabHolder = addLogfileOutputButton();
            	
            	if (ILPSettingsHelper.instance().isSimpleUI() && (tabHolder != null))
            		ILPViewRegistry.instance().getViewMediator().getHolders().add(tabHolder);
            }
        }
    	catch (PersistenceException e)      { logger.error("Could not fetch courses to show", e); }
    	catch (InstantiationException e)    { logger.error("Could not instantiate fragment", e); }
    	catch (IllegalAccessException e)    { logger.error("Could not instantiate fragment", e); }
    	catch (Exception e) { logger.error("Could not build perspectives from catalog", e); }
    }
    
    /**
     * Does nothing in simple UI mode, and otherwise appends to the main sidebar. The first
     * separator of a build lands at sidebar position 0, before the course icons.
     */
    private void createSeparator() 
    {
    	if (!ILPSettingsHelper.instance().isSimpleUI())
            getPerspectiveHelper().getSidebar().addView(getPerspectiveHelper().createToolbarSeparator());
	}

	/**
	 * The null checks let this run on layouts that lack a top or bottom sidebar. Holders are told
	 * to remove themselves first, and only then is the list emptied, so none is dropped without
	 * its remove() call.
	 */
	protected void clearToolbar()
    {
        // clear toolbars
        if (!ILPSettingsHelper.instance().isSimpleUI())
        {
            LinearLayout layout = getPerspectiveHelper().getSidebarTop();
            if (layout != null)
                layout.removeAllViews();

            layout = getPerspectiveHelper().getSidebar();
            if (layout != null)
                layout.removeAllViews();

            layout = getPerspectiveHelper().getSidebarBottom();
            if (layout != null)
                layout.removeAllViews();
        }

        // clean holder list
        for (ILPTabBarHolder holder : ILPViewRegistry.instance().getViewMediator().getHolders())
            holder.remove();

        ILPViewRegistry.instance().getViewMediator().getHolders().clear();
    }

    /*
     * Protected methods (changes, if a perspective of the catalog has changed):
     * 		Methods to create the tab item elements, e.g. images for perspectives and course tab images and text labels
     */
    protected void configurePerspectiveForPortal(Fragment fragment)
    {
        // Goes into the top sidebar, not the main one, so the main sidebar begins with the
        // separator added next. The portal holder is kept alive and flagged as the portal.
        LinearLayout sidebarTop = getPerspectiveHelper().getSidebarTop();
        AndroidTabBarHolder tabItem = addTabItemForPortal(sidebarTop, PERSPECTIVE_PORTAL_TAG);
        tabItem.setKeepFragmentAlive(true);
        tabItem.setPortalHolder(true);
        tabItem.setPerspectiveFragment(fragment);
        ILPViewRegistry.instance().getViewMediator().getHolders().add(tabItem);
    }

    private void configurePerspectiveForWebView(Fragment fragment)
    {
        // In exam mode the web tab is skipped completely. The fragment created by the caller is
        // simply discarded.
        if (ILPBaseSettingsHelper.instance().isExamMode())
        {
            logger.warn("Navigation to web page is disabled in exam mode");
            return;
        }

        LinearLayout sidebar = getPerspectiveHelper().getSidebar();
        AndroidTabBarHolder tabItem = addTabItemForWebPage(sidebar, PERSPECTIVE_WEB_PAGE_TAG);
        tabItem.setKeepFragmentAlive(true);
        tabItem.setPerspectiveFragment(fragment);
        ILPViewRegistry.instance().getViewMediator().getHolders().add(tabItem);
    }

	private void configurePerspectiveForGlobalSearchView(Fragment fragment)
    {
	    LinearLayout sidebar = getPerspectiveHelper().getSidebar();
	    AndroidTabBarHolder tabItem = addTabItemForGlobalSearch(sidebar, PERSPECTIVE_GLOBAL_SEARCH_TAG);
	    tabItem.setKeepFragmentAlive(true);
	    tabItem.setPerspectiveFragment(fragment);
	    ILPViewRegistry.instance().getViewMediator().getHolders().add(tabItem);
    }

    public void configurePerspectiveForScenarioView(Fragment fragment)
    {
        LinearLayout sidebar = getPerspectiveHelper().getSidebar();
        AndroidTabBarHolder tabItem = addTabItemForScenario(sidebar, PERSPECTIVE_SCENARIO_TAG);
        tabItem.setKeepFragmentAlive(true);
        tabItem.setPerspectiveFragment(fragment);
        // When "ILPView.scenarios.exercises" is on and no course has exercises, the icon is hidden
        // and the holder deactivated. The holder stays registered, so updateScenarioTabVisibility
        // can show it again later.
        if (ApplicationConfig.instance().getBoolean("ILPView.scenarios.exercises", false) && !ILPBookHelper.hasAnyExercises())
        {
            tabItem.getImageView().setVisibility(View.GONE);
            tabItem.setActive(false);
        }
        scenarioHolder = tabItem;
        ILPViewRegistry.instance().getViewMediator().getHolders().add(tabItem);
    }

    public void updateScenarioTabVisibility()
    {

        try
        {
            // Evaluates the same condition as configurePerspectiveForScenarioView, but switches
            // both ways. Calling it after exercises load or vanish brings the tab into line with
            // the current data.
            if (ApplicationConfig.instance().getBoolean("ILPView.scenarios.exercises", false) && !ILPBookHelper.hasAnyExercises())
            {
                scenarioHolder.getImageView().setVisibility(View.GONE);
                scenarioHolder.setActive(false);
            }
            else
            {
               scenarioHolder.getImageView().setVisibility(View.VISIBLE);
               scenarioHolder.setActive(true);
            }
        }
        catch (Exception e) { logger.error("Could not update scenarioTab visibility", e); }
    }
    
    private void configurePerspectiveForSharingView(Fragment fragment)
    {
    	AndroidTabBarHolder tabItem = null;
    	// Chooses the bottom sidebar when the layout has one and the main sidebar otherwise. The
    	// chosen layout is passed to addTabItemForSharing.
    	LinearLayout layout = getPerspectiveHelper().getSidebarBottom();
    	if (layout != null)
        	tabItem = addTabItemForSharing(layout, PERSPECTIVE_SHARING_TAG);
    	else
    		tabItem = addTabItemForSharing(getPerspectiveHelper().getSidebar(), PERSPECTIVE_SHARING_TAG);
    	
    	tabItem.setKeepFragmentAlive(true);
    	tabItem.setPerspectiveFragment(fragment);
		ILPViewRegistry.instance().getViewMediator().getHolders().add(tabItem);

		// This must run after the holder is added to the list, because processCloudStateEvent
		// finds the holder through the mediator. If the service type is none, the tab shows the
		// no-cloud icons. Otherwise it shows connected or disconnected icons, depending on current
		// availability.
		if (ILPBookSettingsHelper.instance().getCloudServiceType() == ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE)
			processCloudStateEvent(ILPCloudTypes.CloudState.CLOUD_STATE_NOCLOUD);
		else if (ILPBookRegistry.instance().getCloudService().isCloudServiceAvailable())
			processCloudStateEvent(ILPCloudTypes.CloudState.CLOUD_STATE_CONNECTED);
		else
			processCloudStateEvent(ILPCloudTypes.CloudState.CLOUD_STATE_DISCONNECTED);
    }

    protected void configurePerspectiveForCourse(ILPCourseDef course, Fragment fragment, Activity activity)
	{
		// Skipped when a holder with the same course id and reference already exists, so repeated
		// calls do not create duplicate tabs.
		if (!tabItemExistsForCourse(course))
    	{
			LinearLayout layout = getPerspectiveHelper().getSidebar();
		
	    	// Count number of course holders and append new item directly after them.
			List<ILPTabBarHolder> holders = ILPViewRegistry.instance().getViewMediator().getHolders();
			// Gives the sidebar position for the new icon: 1 plus the number of holders that have
			// both a course id and a reference. During a build the separator sits at position 0.
			// With two course icons already present the index is 3, which places the new icon
			// right after them.
			int index = 1;
			for (int i=0; i < holders.size(); i++)
			{
				ILPTabBarHolder holder = holders.get(i);
				if ((holder.getCourseId() != null) && (holder.getCourseReference() != null))
					index++;
			}
			
			AndroidTabBarHolder tabItem = addTabItemForCourse(course, layout, activity, index);
			// A null result means the course images were missing. The course then gets no holder
			// and no sidebar icon.
			if (tabItem == null)
				return;
			
			tabItem.setPerspectiveFragment(fragment);
			tabItem.setCourseId(course.getCourseId());
			tabItem.setCourseReference(course.getReference());

			// Sets the holder-list position, which defaults to appending. The search starts at 1
			// to skip the portal and stops at the first holder without a course reference. For
			// example, with [portal, courseA, web, search] the new course is inserted at index 2,
			// ahead of web.
			index = ILPViewRegistry.instance().getViewMediator().getHolders().size();
			for (int i=1; i < ILPViewRegistry.instance().getViewMediator().getHolders().size(); i++)
			{
			    if (ILPViewRegistry.instance().getViewMediator().getHolders().get(i).getCourseReference() == null)
			    {
			    	index = i;
			    	break;
			    }
			}

			ILPViewRegistry.instance().getViewMediator().getHolders().add(index, tabItem);
    	}
	}

    public void configurePerspectiveForLMS(Fragment fragment)
    {
        LinearLayout sidebar = getPerspectiveHelper().getSidebar();
        AndroidTabBarHolder tabItem = addTabItemForLMS(sidebar, PERSPECTIVE_LMS_TAG);
        tabItem.setPerspectiveFragment(fragment);
        ILPViewRegistry.instance().getViewMediator().getHolders().add(tabItem);
    }


    protected boolean tabItemExistsForCourse(ILPCourseDef course)
    {
    	for (ILPTabBarHolder holder : ILPViewRegistry.instance().getViewMediator().getHolders())
    	{
    		// Both the course id and the reference must match. A course with a null id would throw
    		// here, because equals is called on it.
    		if (course.getCourseId().equals(holder.getCourseId()) && course.getReference().equals(holder.getCourseReference()))
    			return true;
    	}

    	return false;
    }

    @Override
    public void removeCourse(ILPCourseDef course, boolean isDelete) 
    {
    	// In the full UI the toolbar item is found by the combined id-and-reference key. The
    	// holder is found by the two values separately, and only a holder that is found is removed
    	// from the list and has its fragment released.
    	String pid = AndroidPerspectiveHelper.courseIdReference(course);
        if (!ILPSettingsHelper.instance().isSimpleUI())
        	getPerspectiveHelper().removeToolbarItem(pid);
        
		// remove view
        ILPTabBarHolder tbh = ILPViewRegistry.instance().getViewMediator().holderWithCourseId_reference(course.getCourseId(), course.getReference());
	    if (tbh != null)
	    {
            ILPViewRegistry.instance().getViewMediator().getHolders().remove(tbh);
            
            getPerspectiveHelper().removeFragmentForHolder((AndroidTabBarHolder)tbh);
	    }
   }
   
   /*
    * Protected methods (changes, if a perspective of the catalog has changed)
    */
    protected AndroidTabBarHolder addTabItemForCourse(ILPCourseDef course, LinearLayout layout, Activity activity, int index)
    {
    	// Returns null for a null course or when either course symbol image is missing. Callers
    	// must check for this before using the holder.
    	AndroidTabBarHolder tabItem = null;

        if (course == null)
        	return tabItem;
    	
        String pid = AndroidPerspectiveHelper.courseIdReference(course);
        String imageName = course.getTitle();
        UIImage uiImageCourseSelected = ILPSettingsHelper.instance().symbolImageForCourse_selected(course, true);
        UIImage uiImageCourseNotSelected = ILPSettingsHelper.instance().symbolImageForCourse_selected(course, false);
        
        if ((uiImageCourseSelected == null) || (uiImageCourseNotSelected == null))
            return tabItem;

        Bitmap imageOn = (Bitmap)uiImageCourseSelected.getObject();
        Bitmap imageOff = (Bitmap)uiImageCourseNotSelected.getObject();
        
        // The combined course key becomes the holder's pid, while the title serves as both image
        // name and display title.
        tabItem = getPerspectiveHelper().createTabBarHolder(pid, imageName, imageOn, imageOff, AndroidPerspectiveHelper.perspectiveIdForCourse(course), course.getTitle());
        
        final AndroidTabBarHolder tabBarHolder = tabItem;

        tabItem.getImageView().setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
            	// Clicking the tab that is already selected does nothing, which avoids navigating
            	// to the same holder again.
            	if (!tabBarHolder.getImageView().isSelected())
            	{
            		ILPViewRegistry.instance().getViewMediator().navigateToHolder(tabBarHolder);
            	}
            }
        });

        // A long click opens TabBarOrderDialog, the dialog for changing the course order.
        tabItem.getImageView().setOnLongClickListener(new View.OnLongClickListener() 
        {
            public boolean onLongClick(View view) 
            {
            	logger.info("Showing menu for reordering courses.");
                showTabBarHolderPopupMenu(activity);
                return true;
            }
        });
        
        // The sidebar insertion is posted to the UI thread, so the icon may appear only after this
        // method has returned. The id and reference below are set without waiting for it.
        activity.runOnUiThread(new Runnable()
        {
        	@Override
            public void run()
            {
        		// addView accepts positions 0 through childCount. Any index outside that range, or
        		// a missing layout, falls back to appending at the end.
        		if ((index >= 0) && (layout != null) && (layout.getChildCount() >= index))
        			addTabHolderToSidebar(tabBarHolder, index);
        		else
        			addTabHolderToSidebar(tabBarHolder);
            }
        });	
        
        tabItem.setCourseId(course.getCourseId());
        tabItem.setCourseReference(course.getReference());
        
        return tabItem;
    }

    protected void showTabBarHolderPopupMenu(Activity activity)
    {
    	TabBarOrderDialog dlg = new TabBarOrderDialog();
    	dlg.show(activity.getFragmentManager(), "tabOrderDialog");
    }

    protected AndroidTabBarHolder addTabItemForPortal(LinearLayout layout, String perspectiveIdForModule)
    {
        Bitmap imageOn;
        Bitmap imageOff;

        switch (ILPBaseSettingsHelper.instance().currentAssetStageType()) 
        {
	        case ASSET_STAGE_QS:
	        {
	            // In simple UI mode both states use the same phone icon. In the full UI the on and
	            // off sidebar icons differ, and the QS, DEV and other asset stages each have their
	            // own set.
	            String strImageOff = ILPSettingsHelper.instance().isSimpleUI() ? "icons/phone/home_debug_phone.png" : "icons/sidebar/home_qs_off.png";
	            String strImageOn = !ILPSettingsHelper.instance().isSimpleUI() ? "icons/sidebar/home_qs_on.png" : "icons/phone/home_debug_phone.png";
	            imageOn = (Bitmap)ApplicationConfig.instance().getUIImageForKey(strImageOn).getObject();
	            imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey(strImageOff).getObject();
	        }
	        break;
        
	        case ASSET_STAGE_DEV:
	        {
	            String strImageOff = ILPSettingsHelper.instance().isSimpleUI() ? "icons/phone/home_debug_phone.png" : "icons/sidebar/home_dev_off.png";
	            String strImageOn = !ILPSettingsHelper.instance().isSimpleUI() ? "icons/sidebar/home_dev_on.png" : "icons/phone/home_debug_phone.png";
	            imageOn = (Bitmap)ApplicationConfig.instance().getUIImageForKey(strImageOn).getObject();
	            imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey(strImageOff).getObject();
	        }
	        break;

	        default:
	        {
	            String strImageOff = ILPSettingsHelper.instance().isSimpleUI() ? "icons/phone/home_phone.png" : "icons/sidebar/home_prod_off.png";
	            String strImageOn = !ILPSettingsHelper.instance().isSimpleUI() ? "icons/sidebar/home_prod_on.png" : "icons/phone/home_phone.png";
	            imageOn = (Bitmap)ApplicationConfig.instance().getUIImageForKey(strImageOn).getObject();
	            imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey(strImageOff).getObject();
	        }
	        break;
        }
        
        String perspectiveImageTitle = LocalizedString.getInstance().lookup("label.portal");

        AndroidTabBarHolder tabItem = getPerspectiveHelper().createTabBarHolder(perspectiveIdForModule, PERSPECTIVE_PORTAL_TAG, imageOn, imageOff, perspectiveIdForModule, perspectiveImageTitle);
        
        tabItem.getImageView().setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) 
            {
        		// Synchronization is suspended temporarily before navigating to the portal.
        		ILPBaseRegistry.instance().setTemporaryDisableSynchronize(true);
                ILPViewRegistry.instance().getViewMediator().navigateToPortal();
            }
        });
        
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabItem.getImageView().getLayoutParams();
        // The 8 dp top margin is converted to pixels; at density 2.0 it becomes 16 px. The cast
        // assumes the holder's ImageView already carries LinearLayout layout params.
        int padding = (int)(8 * activity.getResources().getDisplayMetrics().density);
        params.setMargins(0, padding, 0, 0);
    
        // Unlike the other tabs, the portal icon goes straight into the given layout, with no
        // check for simple UI mode. Only a null layout prevents it.
        if (layout != null)
        	layout.addView(tabItem.getImageView());

        return tabItem;
    }
    
    protected AndroidTabBarHolder addTabItemForWebPage(LinearLayout layout, String perspectiveIdForModule)
    {
        Bitmap imageOn  = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/web_on.png").getObject();
        Bitmap imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/web_off.png").getObject();

        String perspectiveImageTitle = LocalizedString.getInstance().lookup("label.web.browser");

        // The holder's display name is "Web" rather than the tag, but the perspective id passed in
        // is the web page tag.
        AndroidTabBarHolder tabItem = getPerspectiveHelper().createTabBarHolder(perspectiveIdForModule, "Web", imageOn, imageOff, perspectiveIdForModule, perspectiveImageTitle);
        
        tabItem.getImageView().setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) 
            {
                ILPViewRegistry.instance().getViewMediator().navigateToHolder(tabItem);
            }
        });

        // A long click on the web tab opens the same course-order dialog as a long click on a
        // course tab.
        tabItem.getImageView().setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View view)
            {
                logger.info("Showing menu for reordering courses.");
                showTabBarHolderPopupMenu(activity);
                return true;
            }
        });

        // Where the icon goes depends on addTabHolderToSidebar, which uses the main sidebar and
        // does nothing in simple UI mode.
        addTabHolderToSidebar(tabItem);

        return tabItem;
    }

    protected AndroidTabBarHolder addTabItemForGlobalSearch(LinearLayout layout, String perspectiveIdForModule)
    {
        Bitmap imageOn  = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/global_search_on.png").getObject();
        Bitmap imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/global_search_off.png").getObject();

        String perspectiveImageTitle = LocalizedString.getInstance().lookup("label.globalSearch");

        AndroidTabBarHolder tabItem = getPerspectiveHelper().createTabBarHolder(perspectiveIdForModule, "Search", imageOn, imageOff, perspectiveIdForModule, perspectiveImageTitle);

        tabItem.getImageView().setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ILPViewRegistry.instance().getViewMediator().navigateToHolder(tabItem);
            }
        });
        
        addTabHolderToSidebar(tabItem);

        return tabItem;
    }

    protected AndroidTabBarHolder addTabItemForScenario(LinearLayout layout, String perspectiveIdForModule)
    {
        Bitmap imageOn  = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/scenario_on.png").getObject();
        Bitmap imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/scenario_off.png").getObject();

        String perspectiveImageTitle = LocalizedString.getInstance().lookup("label.scenario");

        AndroidTabBarHolder tabItem = getPerspectiveHelper().createTabBarHolder(perspectiveIdForModule, PERSPECTIVE_SCENARIO_TAG, imageOn, imageOff, perspectiveIdForModule, perspectiveImageTitle);

        tabItem.getImageView().setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
            {
                ILPViewRegistry.instance().getViewMediator().navigateToHolder(tabItem);
            }
        });

        addTabHolderToSidebar(tabItem);

        return tabItem;
    }

    protected AndroidTabBarHolder addTabItemForSharing(LinearLayout layout, String perspectiveIdForModule)
    {
        Bitmap imageOn  = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_connected_on.png").getObject();
        Bitmap imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_connected_off.png").getObject();
        
        String perspectiveImageTitle = LocalizedString.getInstance().lookup("sharing.label");
        
        AndroidTabBarHolder tabItem = getPerspectiveHelper().createTabBarHolder(perspectiveIdForModule, PERSPECTIVE_SHARING_TAG, imageOn, imageOff, perspectiveIdForModule, perspectiveImageTitle);
        tabItem.getImageView().setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Navigates through the mediator's sharing entry point, not through
                // navigateToHolder like the other tabs.
                ILPViewRegistry.instance().getViewMediator().navigateToSharing();
            }
        });
        addTabHolderToSidebar(tabItem);
        
        return tabItem;
    }

    protected AndroidTabBarHolder addTabItemForLMS(LinearLayout layout, String perspectiveIdForModule)
    {
        Bitmap imageOn  = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/LMS_on.png").getObject();
        Bitmap imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/LMS_off.png").getObject();

        String perspectiveImageTitle = LocalizedString.getInstance().lookup("portalV2.label.lms");

        AndroidTabBarHolder tabItem = getPerspectiveHelper().createTabBarHolder(perspectiveIdForModule, PERSPECTIVE_LMS_TAG, imageOn, imageOff, perspectiveIdForModule, perspectiveImageTitle);

        tabItem.getImageView().setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ILPViewRegistry.instance().getViewMediator().navigateToHolder(tabItem);
            }
        });

        addTabHolderToSidebar(tabItem);

        return tabItem;
    }

    // tab displaying logfile (debug button)
 	protected AndroidTabBarHolder addLogfileOutputButton()
 	{
 		// Stays null in the full UI, where the button is a plain ImageView with a click handler.
 		// Only simple UI mode gets a holder, which the caller then registers.
 		AndroidTabBarHolder tabBarHolder = null;
 		
 		LinearLayout layout = getPerspectiveHelper().getSidebar();
 	
 		ImageView buttonLogfile = new ImageView(activity);
 		// The size comes from the tabBar_size dimension, so the button matches the other tab
 		// icons. The 10-pixel margins are raw pixels, not converted from dp.
 		int size = activity.getResources().getDimensionPixelOffset(R.dimen.tabBar_size);
 		
 		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,10,0,10);
        params.height = size;
        params.width = size;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLogfile.setLayoutParams(params);
        
 		Bitmap image = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/common/action.png").getObject();
 		buttonLogfile.setImageBitmap(image);

        if (!ILPSettingsHelper.instance().isSimpleUI())
        {
        	layout.addView(buttonLogfile);

	 		buttonLogfile.setOnClickListener(new View.OnClickListener() 
	 		{
				@Override
				public void onClick(View v) 
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

	 	            // The current log file is formatted as HTML by SystemHelper and rendered with
	 	            // Html.fromHtml.
	 	            dialog.setMessage(Html.fromHtml(SystemHelper.formatCurrentLogfileAsHtml()));

	 	            dialog.setTitle("Log");
	 	            final Dialog d = dialog.create();
	 	            d.show();

	 	            // The message TextView is looked up after show(), because the dialog creates
	 	            // its content views only then. The small text and full-window size make room
	 	            // for long log output.
	 	            TextView textView = (TextView) d.findViewById(android.R.id.message);
	 	            textView.setTextSize(10);
	 	            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	 	            
	 	            // The dialog is already shown, so the scroll is posted right away and runs after layout.
	 	            new Handler().post(new Runnable() 
	 	            {
	 	                @Override
	 	                public void run() 
	 	                {
	 	                	// Scrolls to the end of the text once layout has given the TextView
	 	                	// its final bottom position.
	 	                	textView.scrollTo(0,textView.getBottom());
	 	                }
	 	            });

				}
	 		});
        }
        else
        {
        	// In simple UI mode addTabHolderToSidebar adds no view, so this holder only takes
        	// effect after the caller puts it in the holder list.
        	tabBarHolder = getPerspectiveHelper().createTabBarHolder("Debug", "Debug", image, image, "Debug", "Debug");
        	addTabHolderToSidebar(tabBarHolder);
        }
        
        return tabBarHolder;
 	}

    public void reOrderSidebar()
    {
        // Assumes the full UI. In simple UI mode the sidebar may lack course icons, and a null
        // layout would throw here, before the try block.
        LinearLayout layout = getPerspectiveHelper().getSidebar();

        // remove courses first
        List<ILPTabBarHolder> holderList = ILPViewRegistry.instance().getViewMediator().getHolders();
        // First detaches every course icon, meaning holders with both a course id and a reference.
        // The views are then added back one by one in the catalog's tab order.
        for (int i = 0; i < holderList.size(); i++)
        {
        	ILPTabBarHolder item = holderList.get(i);
            if ((item.getCourseId() != null) && (item.getCourseReference() != null))
                layout.removeView(((AndroidTabBarHolder)item).getImageView());
        }

        try
        {
        	// then add them again, this time in the desired order
        	Collection<ILPCourseDef> courseDefList = ILPCourseManager.instance().fetchCoursesHavingTopicsOrExercisesOrderedByTab();
	    	// Insertion starts at position 1, after the separator at position 0. For example,
	    	// courses with tab orders 0, 2 and -1 go back at positions 1 and 2, and the third is
	    	// not re-added at all.
	    	int i=1;
			for (ILPCourseDef course : courseDefList)
			{
				if ((course.getTabOrder() != null) && (course.getTabOrder() >= 0))
				{	
					ILPTabBarHolder holder = ILPViewRegistry.instance().getViewMediator().holderForCourse(course);
					// A course without a holder is logged and skipped, and the position counter
					// does not advance, so the remaining icons stay contiguous.
					if (holder != null)
					{
				        layout.addView(((AndroidTabBarHolder)holder).getImageView(), i);
						i++;
					}
					else
					{
						logger.warn("Inconsistent tab holder found for course " + course);
					}
				}
			}
        }
        catch (Exception e)
        {
        	logger.warn("Could not reorder tab holders, reason: " + e);
        }
    }
    
    private void addTabHolderToSidebar(AndroidTabBarHolder tabItem)
    {
    	// An index of -1 means "append at the end".
    	addTabHolderToSidebar(tabItem, -1);
    }
    
    private void addTabHolderToSidebar(AndroidTabBarHolder tabItem, int index)
    {
    	if (!ILPSettingsHelper.instance().isSimpleUI())
        {
            LinearLayout layout = getPerspectiveHelper().getSidebar();
            // A negative index appends, and any other index is handed straight to addView. The
            // caller must keep that index within 0 through childCount.
            if (index < 0)
            	layout.addView(tabItem.getImageView());
            else
            	layout.addView(tabItem.getImageView(), index);
        }
    }

    public void processCloudStateEvent(ILPCloudTypes.CloudState cloudState)
    {
		// Does nothing when no sharing holder is registered, such as when no internal cloud is
		// present.
		AndroidTabBarHolder tabBarHolderSharing = (AndroidTabBarHolder)ILPViewRegistry.instance().getViewMediator().holderForPerspectiveId(PERSPECTIVE_SHARING_TAG);
		if (tabBarHolderSharing != null)
		{
			Bitmap imageOn, imageOff;
			
			// Counts as connected only when the service is also linked. A connected but unlinked
			// state matches no branch and ends in the final else, which shows the no-cloud icons.
			if ((cloudState == ILPCloudTypes.CloudState.CLOUD_STATE_CONNECTED) && (ILPBookRegistry.instance().getCloudService().isCloudServiceLinked()))
			{
				imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_connected_off.png").getObject();
				imageOn = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_connected_on.png").getObject();
			}
			else if (cloudState == ILPCloudTypes.CloudState.CLOUD_STATE_NOCLOUD)
			{
				imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_none_off.png").getObject();
				imageOn = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_none_on.png").getObject();
			}
			else if (cloudState == ILPCloudTypes.CloudState.CLOUD_STATE_DISCONNECTED)
			{
				imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_disconnected_off.png").getObject();
				imageOn = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_disconnected_on.png").getObject();
			}
			else
			{
				imageOff = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_none_off.png").getObject();
				imageOn = (Bitmap)ApplicationConfig.instance().getUIImageForKey("icons/sidebar/sharing_none_on.png").getObject();
			}
			
			// Both images are stored so that later selection changes use the icons for the new
			// state. The image shown right now depends on whether sharing is the active
			// perspective.
			tabBarHolderSharing.setImageOff(imageOff);
			tabBarHolderSharing.setImageOn(imageOn);
			
			if (PERSPECTIVE_SHARING_TAG.equals(ILPViewRegistry.instance().getActivePerspectiveId()))
				tabBarHolderSharing.getImageView().setImageBitmap(imageOn);
			else
				tabBarHolderSharing.getImageView().setImageBitmap(imageOff);
		}
    }
}
