package ch.miretec.ilp.base.fo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The Class NSURL.
 */
public class NSURL {
    
    /**
     * File url with path.
     * 
     * @param path
     *            the path
     * @return the uRL
     * @throws MalformedURLException the malformed url exception
     */
    public static URL fileURLWithPath(final String path) throws MalformedURLException {
        return new URL("file", null, path);
    }

}
