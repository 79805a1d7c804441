/*
 * Drives the contextual action bar shown for text selected in a UIWebView. When the mode is
 * created it inflates the contextual menu, gives every item a localized title and hides items
 * based on configuration, the simple-UI setting and the current course. On a click it reads the
 * selection from the page by script and pairs it with the current issue. It then posts a named
 * event on the EventBroker, runs a view-mediator search, copies to the clipboard or creates a
 * citation, and finishes the mode. When the mode is destroyed it clears the page selection by
 * script.
 */
package ch.miretec.ilp.android.base.extensions;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance can serve several action modes in turn, and only currentCourse carries state from
 * one mode to the next.
 */
public class SelectActionModeCallback implements ActionMode.Callback{

	private static ILogger logger = ILPLogManager.getLogger(SelectActionModeCallback.class);
	/**
	 * Source of every selection read and target of the deselect script run when the mode is
	 * destroyed.
	 */
	private UIWebView webView = null;
	private Activity activity = null;
	/**
	 * Receives every event-based action, each posted with a map holding at least the "text" and
	 * "issue" keys; it must be non-null for those branches.
	 */
	private EventBroker eventBroker = null;
	/**
	 * Filled lazily in onCreateActionMode and never reassigned once non-null, so a later course
	 * change does not reach this instance; while null, the glossary item stays hidden and the
	 * non-simple-UI course search is skipped.
	 */
	private ILPCourseDef currentCourse = null;
	
	
	public SelectActionModeCallback(UIWebView webView, Activity activity, EventBroker eventBroker ) {
		super();
		this.webView = webView;
		this.activity = activity; 
		this.eventBroker = eventBroker;

	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflation must come before createMenu, which looks up each item by id in the inflated
		// menu.
		mode.getMenuInflater().inflate( R.menu.contextual_menu, menu );
		// Only a creation with no cached course queries the registry; a course found once is
		// reused by every later mode of this instance.
		if( currentCourse == null )
		{
			currentCourse = ILPBookRegistry.instance().getCurrentCourse();
		}
		createMenu(menu);
		// Returning true lets the action mode start with the prepared menu.
		return true;		
	}

	/**
	 * Sets every title through LocalizedString, then applies the visibility rules in order. The
	 * only setVisible(true) is the glossary one, and glossary is never hidden afterwards, so the
	 * hides simply add up. Every id looked up must exist in contextual_menu, because findItem
	 * returns null for an absent id and the chained calls would throw. Example: with the master
	 * view disabled and simple UI off, search, marker, delete marker, lexikon and citation are
	 * hidden, while glossary (if the course has one), Google, Wikipedia and copy remain.
	 */
	private void createMenu(Menu menu)
	{
	        // leave out suche if simple ui is enabled
	        MenuItem item;
	        // Read once per menu build, with false passed as the fallback value.
	        boolean masterViewDisabled = ApplicationConfig.instance().getBoolean( "ILPView.masterview.disabled", false);
	        item = menu.findItem(R.id.item_suche);
	        item.setTitle(LocalizedString.getInstance().lookup("label.search"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.search"));
	        
	        item = menu.findItem(R.id.item_glossar);
	        item.setTitle(LocalizedString.getInstance().lookup("label.glossary"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.glossary"));
	        
	        // only available if present
	        if( currentCourse != null && ILPBookHelper.instance().glossaryAvailableInCourse(currentCourse) )
	        {
	                item.setVisible(true);
	        }
	        else
	        {
	                item.setVisible(false);
	        }
	
	        item = menu.findItem(R.id.item_google);
	        item.setTitle(LocalizedString.getInstance().lookup("label.google"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.google"));
	        
	        item = menu.findItem(R.id.item_wiki);
	        item.setTitle(LocalizedString.getInstance().lookup("label.wikipedia"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.wikipedia"));
	        
	        item = menu.findItem(R.id.item_markieren);
	        item.setTitle(LocalizedString.getInstance().lookup("label.marker"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.marker"));
	
	        item = menu.findItem(R.id.item_loschen);
	        item.setTitle(LocalizedString.getInstance().lookup("label.marker.delete"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.marker.delete"));
	        
	        item = menu.findItem(R.id.item_zitieren);
	        item.setTitle(LocalizedString.getInstance().lookup("label.citation"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.citation"));
	        
	        item = menu.findItem(R.id.item_kopieren);
	        item.setTitle(LocalizedString.getInstance().lookup("label.copy"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.copy"));
	        
	        item = menu.findItem(R.id.item_lexikon);
	        item.setTitle(LocalizedString.getInstance().lookup("label.lexikon"));
	        item.setTitleCondensed(LocalizedString.getInstance().lookup("label.lexikon"));
	        
	        // A disabled master view hides marker, delete marker, lexikon and citation regardless
	        // of the later rules.
	        if (masterViewDisabled)
	        {
	        	menu.findItem(R.id.item_markieren).setVisible(false);
	        	menu.findItem(R.id.item_loschen).setVisible(false);
	        	menu.findItem(R.id.item_lexikon).setVisible(false);
	        	menu.findItem(R.id.item_zitieren).setVisible(false);
	        }
	
	        boolean simpleUiEnabled = ILPSettingsHelper.instance().isSimpleUI();
	        
	        // Search is hidden when either flag is set.
	        if ((masterViewDisabled) || (simpleUiEnabled))
	        {
	                item = menu.findItem(R.id.item_suche);
	                item.setVisible(false);
	        }
	
	        // Lexikon is hidden unless this key is true, in addition to the master-view rule
	        // above.
	        if (!ApplicationConfig.instance().booleanForKey("ILPView.show.lexikon.search"))
	        {
	        	menu.findItem(R.id.item_lexikon).setVisible(false);
	        }
		
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false reports that the menu was not changed, since all setup already happened
		// in onCreateActionMode.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// The selection is read on every click, before the id is checked. A failed script read
		// yields an empty string, and each branch treats a blank or null selection as nothing to
		// act on.
		String selectedText = selectedText();
        // Attached as "issue" to every posted event; it is not checked for null here.
        ILPIssueDef currentIssue = ILPBookRegistry.instance().getCurrentIssue();
		// Each recognized item finishes the mode and returns true even when the selection is
		// blank; only an unrecognized id falls through to return false.
		if (item.getItemId() == R.id.item_suche)
		{
                    // Simple UI navigates to the global search view first and then posts the text.
                    // Otherwise the course search uses the cached currentCourse's id and
                    // reference, and is skipped when currentCourse is null.
                    if (StringUtils.isNotBlank(selectedText))
                    {
                    		// if simple ui is enabled 
                    		if( ILPSettingsHelper.instance().isSimpleUI() )
                    		{
                    			/* Will switch to native search view */
                    			ILPViewRegistry.instance().getViewMediator().navigateToGlobalSearch();
                    			
                    			Map<String, Object> dictionary = new HashMap<String, Object>();
                    			dictionary.put("text", selectedText);
                    			dictionary.put("issue", currentIssue);
                    			eventBroker.post("menuPhoneSearch", dictionary);
                    		}
                    		else if( this.currentCourse != null )
                    			ILPViewRegistry.instance().getViewMediator().searchWithSearchView_courseId_courseReference( selectedText, true, this.currentCourse.getCourseId(), this.currentCourse.getReference());
                    }
                    
                    mode.finish();
                    return true;
		}
		else if( item.getItemId() == R.id.item_glossar)
		{
                    if (StringUtils.isNotBlank(selectedText))
                    {
                            Map<String, Object> dictionary = new HashMap<String, Object>();
                            dictionary.put("text", selectedText);
                            dictionary.put("issue", currentIssue);
                            eventBroker.post("menuGlossar", dictionary);
                    }
                    
                    mode.finish();
                    return true;
		}
		else if( item.getItemId() == R.id.item_google)
		{
                    if (StringUtils.isNotBlank( selectedText))
                    {
                            Map<String, Object> dictionary = new HashMap<String, Object>();
                            dictionary.put("text", selectedText);
                            dictionary.put("issue", currentIssue);
                            eventBroker.post("menuSearchGoogle", dictionary);
                    }
                    
                    mode.finish();
                    return true;
		}
		else if( item.getItemId() == R.id.item_wiki)
		{
			
                    if (StringUtils.isNotBlank( selectedText ))
                    {
                            Map<String, Object> dictionary = new HashMap<String, Object>();
                            dictionary.put("text", selectedText);
                            dictionary.put("issue", currentIssue);
                            eventBroker.post("menuSearchWiki", dictionary);
                    }
                    
                    mode.finish();
                    return true;
		}
		else if( item.getItemId() == R.id.item_markieren)
		{
                    if (StringUtils.isNotBlank(selectedText))
                    {
                            Map<String, Object> dictionary = new HashMap<String, Object>();
                            dictionary.put("text", selectedText);
                            dictionary.put("issue", currentIssue);
                            // Only the marker event carries the additive flag, and it is always
                            // true.
                            dictionary.put("additive", true);
                            
                            eventBroker.post("updateMarkedSelection", dictionary);
                    }
                    
                    mode.finish();
                    return true;
		}
		else if( item.getItemId() == R.id.item_loschen)
		{
			if (StringUtils.isNotBlank(selectedText))
	        {
	        	Map<String, Object> dictionary = new HashMap<String, Object>();
	            dictionary.put("text", selectedText);
	            dictionary.put("issue", currentIssue);
	                
	            eventBroker.post("deleteSelectedMarker", dictionary );
	        }
	        
	        mode.finish();
	        return true;
		}
		else if( item.getItemId() == R.id.item_kopieren )
		{
                    if (StringUtils.isNotBlank(selectedText))
                    {
                            // Copy and citation act directly and post no event.
                            ILPBaseRegistry.instance().getResourceHelper().copyToClipboard( selectedText );
                    }
                    
                    mode.finish();
                    return true;
		}
		else if( item.getItemId() == R.id.item_lexikon )
		{
                    if (StringUtils.isNotBlank(selectedText))
                    {
                    	Map<String, Object> dictionary = new HashMap<String, Object>();
                        dictionary.put("text", selectedText);
                        dictionary.put("issue", currentIssue);
                                
                        eventBroker.post("menuSearchLexikon", dictionary);
                    }
                    
                    mode.finish();
                    return true;
		}
		else if( item.getItemId() == R.id.item_zitieren)
		{
			if (StringUtils.isNotBlank(selectedText))
	        {
	            ILPBookHelper.createCitationWithSelectedText( selectedText );
	        }
	        
	        mode.finish();
	        return true; 
		}
		
		// An unrecognized item is left unhandled by this callback.
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		mode.finish();
		// Clears the page selection through getWebView, so a view replaced by setWebView is the
		// one that gets cleared.
		getWebView().execute("ILP_DeselectSelection()");
	}
	
	/**
	 * Logs a warning and returns the empty string when the script call throws SystemException; any
	 * other result is cast and returned as is.
	 */
	private String selectedText()
    {
    	String value = "";
    	try {
    		value = (String) webView.evaluate("return ILP_GetTextSelection()");
    	} catch (SystemException e) {
    		logger.warn("Could not get selected text from web view, reason: ", e);
    	}
    	
        return value;
    }

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public UIWebView getWebView() {
		return webView;
	}

	/**
	 * Replacing the view redirects both later selection reads and the deselect on destroy.
	 */
	public void setWebView(UIWebView webView) {
		this.webView = webView;
	}


}
