/*
 * Holds one process-wide PhoneNavigationDelegate, so the bottom menu fragment can reach the
 * current navigation controller without a direct reference.
 */
package ch.miretec.ilp.android.config.phone.navigation.controller;

import ch.miretec.ilp.android.config.phone.navigation.controller.delegates.PhoneNavigationDelegate;

public class PhoneNavigationRegistry {

    private static PhoneNavigationRegistry instance;

    private PhoneNavigationDelegate navigationDelegate;

    public static PhoneNavigationRegistry instance() {
        if (instance == null)
            instance = new PhoneNavigationRegistry();

        return instance;
    }

    private PhoneNavigationRegistry() {
    }

    // Delegate
    public void setNavigationDelegate(PhoneNavigationDelegate navigationDelegate) {
        this.navigationDelegate = navigationDelegate;
    }

    /**
     * Null until a PhoneNavigationController has been constructed.
     */
    public PhoneNavigationDelegate getNavigationDelegate() {
        return this.navigationDelegate;
    }
}
