/*
 * Builds progress dialogs and turns language or category filter choices into broker events. Each
 * filter handler posts a one-entry map under a fixed event name, but only when the activity
 * implements EventBrokerInterface.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.app.ProgressDialog;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.book.mo.ILPClassification;

import java.util.HashMap;
import java.util.Map;

public class AndroidDialogHelper {
	
	public ProgressDialog getProgressDialog(Activity activity, String title, String message) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		// A null title becomes an empty string instead of being passed through to the dialog.
		if (title != null) {
			progressDialog.setTitle(title);
		} else {
			progressDialog.setTitle("");
		}
		progressDialog.setMessage(message);
		// Neither the back key nor a touch outside closes the dialog, so the caller must dismiss
		// it when the work ends.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		return progressDialog;
	}
	
	public void handleLangFilterSelected(Activity activity, String lang) {
        // Any other activity type is ignored silently: no event is posted and nothing is logged.
        if (activity instanceof EventBrokerInterface) {
        	EventBrokerInterface eventBrokerInterface = (EventBrokerInterface)activity;
        	EventBroker eventBroker = eventBrokerInterface.getEventBroker();
        	Map<String, Object> eventData = new HashMap<String, Object>();
        	eventData.put("lang", lang);
        	eventBroker.post("languageChanged", eventData);
        }
	}
	
	public void handleCategoryFilterSelected(Activity activity, ILPClassification classification) {
        if (activity instanceof EventBrokerInterface) {
        	EventBrokerInterface eventBrokerInterface = (EventBrokerInterface)activity;
        	EventBroker eventBroker = eventBrokerInterface.getEventBroker();
        	Map<String, Object> eventData = new HashMap<String, Object>();
        	// Listeners read the classification under the key "category"; a null classification is
        	// posted as a null value.
        	eventData.put("category", classification);
        	eventBroker.post("categoryChanged", eventData);
        }
	}
}
