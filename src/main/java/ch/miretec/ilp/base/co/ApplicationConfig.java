package ch.miretec.ilp.base.co;

/**
 * Utility class providing access to configuration settings of the application. Use as base class to access application configuration.
 *
 */
public class ApplicationConfig extends AbstractConfig {

    private static ApplicationConfig instance;

    /**
     * return singleton object of ApplicationConfig
     * @return ApplicationConfig
     */
    public static ApplicationConfig instance() {
        // Created on first call without locking, so the first call must come from a single thread
        // to get one shared instance.
        if (instance == null)
            instance = new ApplicationConfig();
        return instance;
    }

    /**
     * private constructor applying singleton pattern.
     */
    private ApplicationConfig() {
    }
    
}
