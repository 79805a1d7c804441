/*
 * Forwards progress, activity text and show, hide and scroll commands for one progress indicator,
 * identified by key, to a web view. Each of these is posted to the UI thread. Progress is
 * throttled to about one update per 300 ms, except at completion (1.0). The three finish callbacks
 * do nothing.
 */
package ch.miretec.ilp.vc.webv2;

import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.List;

public class ILPKeyProgressIndicator implements ILPProgressIndicator {

	private String key;
	private long lastProgressUpdate = 0;
	private UIWebViewV2 webView;

	public ILPKeyProgressIndicator(String key, UIWebViewV2 webView) {
		this.key = key;
		this.webView = webView;
	}

	@Override
	public void setProgress(final float progress) {
		// With the last update at 1000 ms, a 0.5 arriving at 1200 ms is dropped, but 1.0 always
		// passes. The timestamp is set when the posted runnable runs, not when it is posted.
		if (System.currentTimeMillis() - lastProgressUpdate > 300 || progress == 1.0f) {
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				@Override
				public void run() {
					webView.setProgressForProgressIndicatorWithKey(progress, key);
					lastProgressUpdate = System.currentTimeMillis();
				}
			});
		}
	}

	@Override
	public void setActivity(final String activity) {
		// A null activity is ignored and leaves the shown activity text unchanged.
		if(activity == null) {
			return;
		}
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				webView.setActivityForProgressIndicatorWithKey(activity, key);
			}
		});
	}

	@Override
	public void showProgressBar() {
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				webView.showProgressIndicatorWithKey(key);
			}
		});
	}

	@Override
	public void hideProgressBar() {
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				webView.hideProgressIndicatorWithKey(key);
			}
		});
	}
	
	@Override
	public void scrollTo() {
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				webView.scrollUIToProgressIndicatorWithKey(key);
			}
		});
	}

	@Override
	public void finishWithFailure(IAAbstractResult result) {

	}

	@Override
	public void finishWithSuccess() {

	}

	@Override
	public void finishWithWarning(List<IADetailResult> results) {

	}

	public String getKey() {
		return key;
	}

}
