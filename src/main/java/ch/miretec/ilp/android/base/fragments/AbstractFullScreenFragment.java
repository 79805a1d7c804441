/*
 * A browser fragment that adds only its own logger and inherits all web view behavior.
 */
package ch.miretec.ilp.android.base.fragments;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

public abstract class AbstractFullScreenFragment extends AbstractBrowserViewFragment {
	
	private static ILogger logger = ILPLogManager.getLogger(AbstractFullScreenFragment.class);

}
