package ch.miretec.ilp.android.base.helper;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * The Snackbar displays TemporaryMessages. Those Messages are displayed subsequent. So if the snackbar will be shown at the
 * same time more than one time, then it will displayed however one after the other.
 */
public class SnackbarQueue {

	protected static ILogger logger = ILPLogManager.getLogger(SnackbarQueue.class);

	private Snackbar currentSnackbar;
	private Object showMessageLock;
	private List<Snackbar> snackbarList;
	private Snackbar.Callback callback;
	private static SnackbarQueue instance = null;

	public enum DisplayType{
		DISPLAY_NOTICE,		// notice
		DISPLAY_WARNING,	// warning
	}

	private SnackbarQueue()
	{
		this.snackbarList = new ArrayList<>();
		this.showMessageLock = new Object();
		initializeCallback();

	}

	private void initializeCallback()
	{
		callback = new Snackbar.Callback() {
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				// The lock is reentrant, so showing the next snackbar from here can take it again
				// without blocking.
				synchronized (showMessageLock)
				{
					super.onDismissed(snackbar, event);
					// Cleared before the next snackbar is picked, so showMessageOnUIThread shows
					// it instead of queueing it again.
					SnackbarQueue.this.currentSnackbar = null;
					// The first snackbar shown was never queued, so removing it leaves the list
					// unchanged.
					removeSnackbarFromQueue(snackbar);

					// The next snackbar stays in the list while it is shown; it is removed when
					// its own dismissal arrives.
					Snackbar nextSnackbar = getNextSnackbar();
					if(nextSnackbar != null)
					{
						showMessageOnUIThread(nextSnackbar);
					}
				}
			}
		};
	}

	public static SnackbarQueue getInstance()
	{
		if(instance == null)
		{
			instance = new SnackbarQueue();
		}
		return instance;
	}

	/**
	 * @param snackbar snackbar which must be shown
	 */
	public void showMessageOnUIThread(Snackbar snackbar)
	{
		synchronized (showMessageLock)
		{
			// Every snackbar gets the shared callback, which advances the queue on dismissal.
			snackbar.setCallback(this.callback);
			if (this.currentSnackbar == null)
			{
				this.currentSnackbar = snackbar;
				this.currentSnackbar.show();
			} else
			{
				addSnackbarToQueue(snackbar);
			}
		}
	}

	private void addSnackbarToQueue(Snackbar snackbar) {
		snackbarList.add(snackbar);
	}

	private void removeSnackbarFromQueue(Snackbar snackbar) {
		snackbarList.remove(snackbar);
	}

	private Snackbar getNextSnackbar() {
		if(snackbarList.isEmpty())
		{
			return null;
		}

		// Oldest queued snackbar first.
		return snackbarList.get(0);
	}
}
