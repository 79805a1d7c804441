/*
 * Supplies layout helpers that run functions of the ILPWebAdditions.min.js script in the page
 * through evaluate. Each helper first calls assureWebAdditionsScriptLoaded, which probes the
 * script's version function. If the probe yields nothing, it reads the script from the bundle
 * resources, executes it and probes again, so the library is injected on first use and skipped
 * once the version answers. Failures are logged and swallowed, so a caller gets no signal that a
 * layout call did nothing.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.util.Locale;

/**
 * Simple specification for accessing procedures
 */
public abstract class UIWebViewWebAdditions extends UIWebViewImpl {

    private static ILogger logger = ILPLogManager.getLogger(UIWebViewWebAdditions.class);


    // JavaScript

    /**
     * Tries to load ILPWebAdditions-Script If version function does not return a valid version result in order to load the library first
     */
    public void assureWebAdditionsScriptLoaded() {
        String scriptVersionCheck = "return ILP_WebAdditions_ScriptVersion()";
        try {
            String version = "";
            // Any exception from the probe counts as "not loaded", including a ClassCastException
            // for a non-String result, and leaves version empty so the load below runs.
            try {
                version = (String) evaluate(scriptVersionCheck);
            } catch (Exception e) {
                // script not loaded yet
            }
            // Null and empty both mean the version function gave no answer.
            if (version == null || version.length() == 0) {
                ILPBaseRegistry ilpRegistry = ILPBaseRegistry.instance();
                String ilpWebAdditionsScript = ilpRegistry.getResourceHelper().contentOfBundleResource("ILPWebAdditions.min.js");
                Boolean result = execute(ilpWebAdditionsScript);
                // The version is probed again because the execute result is only logged; an
                // exception here skips the inner check and lands in the outer catch.
                version = (String) evaluate(scriptVersionCheck);
                if (version == null || version.length() == 0) {
                    logger.error(String.format(Locale.ENGLISH, "Could not load ILPWebAdditions.min.js. Result: %s", result));
                }
            }
        } catch (Exception e) {
            logger.error("Path for ILPWebAdditions.min.js not found", e);
        }
    }

    public void makeContainerPositionAbsolute() {
        try {
            // Loading first means the ILP_ function exists before the call, even on a fresh page.
            assureWebAdditionsScriptLoaded();
            String js = "return ILP_MakeContainerPositionAbsolute()";
            evaluate(js);
        } catch (Exception e) {
            logger.error("Exception in makeContainerPositionAbsolute", e);
        }
    }

    /**
     * @param width for column content block
     */
    public void setClientWidth(int width) {
        try {
            assureWebAdditionsScriptLoaded();
            // %d under Locale.ENGLISH writes plain ASCII digits, e.g. width 768 gives "return
            // ILP_SetClientWidth(768)".
            String js = String.format(Locale.ENGLISH, "return ILP_SetClientWidth(%d)", width);
            evaluate(js);
        } catch (Exception e) {
            logger.error("Exception in setClientWidth", e);
        }
    }

    /**
     * Sets viewport of document
     *
     * @param defaultDocumentWidth
     */
    public void setViewPortWidth(int defaultDocumentWidth) {
        try {
            assureWebAdditionsScriptLoaded();
            String js = String.format(Locale.ENGLISH, "return ILP_SetViewPortWidth(%d)", defaultDocumentWidth);
            // The cast requires a numeric result; anything else throws a ClassCastException, which
            // the catch below logs.
            Double result = (Double) evaluate(js);
        } catch (Exception e) {
            logger.error("Exception in setViewPortWidth", e);
        }
    }
}
