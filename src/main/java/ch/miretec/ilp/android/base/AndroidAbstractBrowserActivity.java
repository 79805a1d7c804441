package ch.miretec.ilp.android.base;

import android.app.Activity;
import android.webkit.WebView;

/**abstract class for activities which use a embedded webview in their layout*/
public abstract class AndroidAbstractBrowserActivity extends Activity {
	
	/**
	 * Timers are paused only when a browser exists and is activated; the superclass call always
	 * follows.
	 */
	protected WebView browser;

	protected void onResume() {
		browser.resumeTimers();
		super.onResume();
	}

	protected void onPause() {
		if(browser != null) {
			if(browser.isActivated()) {
				browser.pauseTimers();
			}
		}

		super.onPause();
	}
}
