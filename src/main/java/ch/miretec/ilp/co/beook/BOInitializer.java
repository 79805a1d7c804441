package ch.miretec.ilp.co.beook;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

/**
 * Eagerly created singleton with no state of its own beyond a class-wide logger.
 */
public class BOInitializer {

    private static BOInitializer instance = new BOInitializer();
    private static ILogger logger = ILPLogManager.getLogger(BOInitializer.class);

    /**The singleton instance of the initializer.
     *
     * @return the singleton of boInitializer.
     */
    public static BOInitializer instance() {
        return BOInitializer.instance;
    }

}
