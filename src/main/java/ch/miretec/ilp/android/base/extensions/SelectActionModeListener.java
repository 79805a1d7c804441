/*
 * Handles clicks on selection menu items attached one by one as click listeners, without an action
 * mode. Each click reads the selected text from the web view by script and looks up the current
 * issue. Depending on the item id, it then posts a named event with "text" and "issue" on the
 * EventBroker, runs a course search, copies to the clipboard or creates a citation. Every click
 * ends by clearing the page selection and is reported as handled. The course for the non-simple-UI
 * search must be supplied through setCurrentCourse beforehand.
 */
package ch.miretec.ilp.android.base.extensions;

import android.app.Activity;
import android.view.MenuItem;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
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

public class SelectActionModeListener implements MenuItem.OnMenuItemClickListener {
	private static ILogger logger = ILPLogManager.getLogger(SelectActionModeListener.class);
	private UIWebView webView = null;
	private Activity activity = null;
	/**
	 * Stays null until setCurrentCourse is called; unlike the action-mode callback, there is no
	 * registry fallback.
	 */
	private ILPCourseDef currentCourse = null;
	/**
	 * Must be non-null for every event branch; copy, citation and the course search do not use it.
	 */
	private EventBroker eventBroker = null;
	
	public SelectActionModeListener(UIWebView webView, Activity activity, EventBroker eventBroker) {
		super();
		this.webView = webView;
		this.activity = activity; 
		this.eventBroker = eventBroker;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// Read before dispatch, so even an unrecognized id costs one script call. A failed read
		// gives an empty string, which every branch skips.
		String selectedText = selectedText();
        ILPIssueDef currentIssue = ILPBookRegistry.instance().getCurrentIssue();

		// Search without simple UI reads currentCourse, which only setCurrentCourse assigns, and is
		// skipped while it is null.
		if( item.getItemId() == R.id.item_suche )
		{
            if (StringUtils.isNotBlank( selectedText))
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
		}
		else if( item.getItemId() == R.id.item_glossar )
		{
            if (StringUtils.isNotBlank( selectedText))
            {
            	Map<String, Object> dictionary = new HashMap<String, Object>();
                dictionary.put("text", selectedText);
                dictionary.put("issue", currentIssue);
                        
                eventBroker.post("menuGlossar", dictionary );
            }
		}
		else if( item.getItemId() == R.id.item_google )
		{
            if (StringUtils.isNotBlank( selectedText))
            {
            	Map<String, Object> dictionary = new HashMap<String, Object>();
                dictionary.put("text", selectedText);
                dictionary.put("issue", currentIssue);
                        
                eventBroker.post("menuSearchGoogle", dictionary );
            }
		}
		else if( item.getItemId() == R.id.item_wiki )
		{
            if (StringUtils.isNotBlank( selectedText))
            {
            	Map<String, Object> dictionary = new HashMap<String, Object>();
                dictionary.put("text", selectedText);
                dictionary.put("issue", currentIssue);
                        
                eventBroker.post("menuSearchWiki", dictionary );
            }
		}
		else if( item.getItemId() == R.id.item_markieren )
		{
			if (StringUtils.isNotBlank(selectedText))
            {
            	Map<String, Object> dictionary = new HashMap<String, Object>();
                dictionary.put("text", selectedText);
                dictionary.put("issue", currentIssue);
                // Only the marker event carries additive, and it is always true.
                dictionary.put("additive", true);
                        
                eventBroker.post("updateMarkedSelection", dictionary );
            }
            
            
		}
		else if( item.getItemId() == R.id.item_loschen )
		{
			if (StringUtils.isNotBlank(selectedText))
            {
            	Map<String, Object> dictionary = new HashMap<String, Object>();
                dictionary.put("text", selectedText);
                dictionary.put("issue", currentIssue);
                        
                eventBroker.post("deleteSelectedMarker", dictionary );
            }
		}
		else if( item.getItemId() == R.id.item_kopieren )
		{
			if (StringUtils.isNotBlank(selectedText))
            {
                // Copy and citation act directly and post no event.
                ILPBaseRegistry.instance().getResourceHelper().copyToClipboard( selectedText );
            }
		}
		else if( item.getItemId() == R.id.item_lexikon )
		{
			if (StringUtils.isNotBlank(selectedText))
            {
            	Map<String, Object> dictionary = new HashMap<String, Object>();
                dictionary.put("text", selectedText);
                dictionary.put("issue", currentIssue);
                        
                eventBroker.post("menuSearchLexikon", dictionary );
            }
		}
		else if( item.getItemId() == R.id.item_zitieren )
		{
			if (StringUtils.isNotBlank(selectedText))
            {
                ILPBookHelper.createCitationWithSelectedText( selectedText );
            }
		}
		
		//trigger deselection
		deselectText();
		
		// Every click is consumed, including unrecognized ids, unlike the action-mode callback,
		// which returns false for those.
		return true;
	}
	
    /**
     * On SystemException it logs a warning and returns an empty string; other results are cast and
     * returned unchanged.
     */
    public String selectedText()
    {
    	String value = "";
    	try {
    		value = (String) webView.evaluate("return ILP_GetTextSelection()");
    	} catch (SystemException e) {
    		logger.warn("Could not get selected text from web view, reason: ", e);
    	}
        return value;
    }
    
    /**
     * A SystemException from the script is only logged, so a failed deselect does not stop
     * onMenuItemClick from returning true.
     */
    private void deselectText()
    {
        try {
            webView.evaluate("return ILP_DeselectSelection()");
        } catch (SystemException e) {
            logger.warn("Could not deselect text from web view, reason: ", e);
        }
    }


	/**
	 * Must be called before search clicks for the non-simple-UI search to run; passing null turns
	 * that search off again.
	 */
	public void setCurrentCourse(ILPCourseDef currentCourse) {
		this.currentCourse = currentCourse;
	}

}
