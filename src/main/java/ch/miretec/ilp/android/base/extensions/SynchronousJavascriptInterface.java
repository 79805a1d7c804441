package ch.miretec.ilp.android.base.extensions;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Javascript interface that allows synchronous communication with JS code
 * executed on the WebView -- that is, the Java caller blocks until the
 * Javascript result has been delivered or the timeout has passed.
 */
public class SynchronousJavascriptInterface 
{
        private static final String TAG = "SynchronousJavascriptInterface";

        private static ILogger logger = ILPLogManager.getLogger(SynchronousJavascriptInterface.class);
        
        /** Longest amount of time in seconds to wait before giving up. */
        private static final long WAIT_TIMEOUT_SECS = 2;

        /** What we will name the javascript object in the browser */
        public static final String interfaceName = "SynchJS";

        private CountDownLatch latch = null;
        private String returnValue;
        private long callId = 0;
        private AndroidWebViewAdapter webViewAdapter;
        private EventBroker eventBroker;

        public SynchronousJavascriptInterface( AndroidWebViewAdapter myWebViewAdapter, EventBroker eventBroker ) 
        {
                this.webViewAdapter = myWebViewAdapter;
                this.setEventBroker(eventBroker);
        }

        /**
         * Not reentrant: each call replaces the shared latch and result that setValue fills, so
         * only one call may be pending at a time.
         */
        public String getJSValue(WebView view, String script) 
        {
        	final long thisCall;
        	synchronized (this) {
        		returnValue = null;
                latch = new CountDownLatch(1);
                thisCall = ++callId;
        	}

                /* Strip a leading return, the wrapper below adds its own. otherwise undefined will be the result */
                if (script.startsWith("return"))
                {
                        script = StringHelper.extractString_after(script, "return");
                }
                
                // The wrapper appends +"" so any JS value arrives as a string. For example,
                // "return ILP_GetTextSelection()" becomes "return  ILP_GetTextSelection()+\"\"". A
                // thrown JS error is reported through setErrorMessage and delivers null.
                view.loadUrl("javascript:window."+interfaceName+".setValue((function(){try{"+
    		"return "+script+"+\"\";}catch(js_eval_err){ window."+interfaceName+".setErrorMessage(js_eval_err.message); return null;}})(),"+thisCall+");");
                try {
                        
                		// The await result is ignored; a null returnValue afterwards means either
                		// a timeout or a script error. The log text hardcodes 2 seconds to match
                		// WAIT_TIMEOUT_SECS.
                		latch.await(WAIT_TIMEOUT_SECS, TimeUnit.SECONDS);
                		// And if the latch was not successful, we just return null.
                		if( returnValue == null )
                		{
                			logger.warn("Waiting 2 second without any result from javascript: " + StringHelper.truncate_toLength(script, 500));
                		}
                } catch (InterruptedException e) {
                        logger.error("Interrupted", e);
                }
                
                return returnValue;
        }

        /**
         * Not for public use.
         *
         * @param returnValue Return value from the javascript we just ran
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setValue(String returnValue) {

                this.returnValue = returnValue;
                try {
                        // If no getJSValue has run yet, latch is null; the exception is swallowed
                        // so the JS call still returns.
                        latch.countDown();
                } catch (Exception e) {
                }
        }

        /**
         * Not for public use. Replies for a call other than the one now pending are dropped.
         *
         * @param returnValue Return value from the javascript we just ran
         * @param forCall id of the getJSValue call the script was started by
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public synchronized void setValue(String returnValue, long forCall) {
                if (callId == forCall) {
                        setValue(returnValue);
                }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setErrorMessage(String message)
        {
               logger.error(message);
        }
        
        /*
         * Loads the url on the web view after a short delay.
         * @param url requested action
         */
        @JavascriptInterface
        public void executeUrlOnWebView( final String url) 
        {
                // Methods annotated @JavascriptInterface are called off the UI thread, so the load
                // is posted to it. A malformed URL is logged and dropped.
                ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay( new Runnable() {
                        @Override
                        public void run() {
                                try {
                                        webViewAdapter.loadRequest( NSURLRequest.requestWithURL( new URL(url) ) );
                                } catch (MalformedURLException e) {
                                        logger.error("Could not excuteUrlOnWebView: " + url, e);
                                }
                        }
                }, 200);
                
        }

        /*
         * Post the specified event with the specified key and value in the event map
         */
        @JavascriptInterface
        public void postEvent( final String eventName, final String key, final String value) 
        {
        	ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay( new Runnable() {
                public void run() {
                	// A null or empty key, or a null value, leaves the map empty; the event is
                	// still posted.
                	Map<String, Object> eventMap = new HashMap<String, Object>();
                	if( key != null && key.length() > 0 && value != null)
                		eventMap.put(key, value);
                	
                	// The broker is read when the runnable runs, not when JS calls, so a later
                	// setEventBroker still takes effect.
                	if( getEventBroker()!= null  )
                		getEventBroker().post( eventName, eventMap );
                	else
                		logger.error("Cannot post event: " + eventName + " due to null eventBroker.");
                }
            }, 500);
        	
        }
        public static String encodeJSFunctionCall(String methodNameWithParams)
        {
        	// For example, "setValue('x')" becomes "javascript:window.SynchJS.setValue('x');".
        	return "javascript:window."+interfaceName+"."+methodNameWithParams+";";
        }
        
	public String getInterfaceName() {
		return interfaceName;
	}

	public EventBroker getEventBroker() {
		return eventBroker;
	}

	public void setEventBroker(EventBroker eventBroker) {
		this.eventBroker = eventBroker;
	}


}
