/*
 * Process-wide application object reached through sharedApplication, holding a network-activity
 * flag that callers set and read; the idle-timer call accepts its argument and has an empty body.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

@SuppressWarnings("unused")
public class UIApplication {

    /**
     * Created eagerly when the class loads; the public constructor still allows other, separate
     * instances.
     */
    private static UIApplication instance = new UIApplication();

    private boolean networkActivityIndicatorVisible = false;

    private ILogger logger = ILPLogManager.getLogger(UIApplication.class);

    /**
     * Constructor.
     */
    public UIApplication() {
    }

    /**
     * @return the singleton instance.
     */
    public static UIApplication sharedApplication() {
        return instance;
    }

    /**
     * @return the networkActivityIndicatorVisible.
     */
    public boolean isNetworkActivityIndicatorVisible() {
        return this.networkActivityIndicatorVisible;
    }

    /**
     * @param networkActivityIndicatorVisible the networkActivityIndicatorVisible to set.
     */
    public void setNetworkActivityIndicatorVisible(final boolean networkActivityIndicatorVisible) {
        // Only stores the flag; nothing in this class reacts to the change.
        this.networkActivityIndicatorVisible = networkActivityIndicatorVisible;
    }

    public void idleTimerDisabled(final boolean disabled) {
    }
}
