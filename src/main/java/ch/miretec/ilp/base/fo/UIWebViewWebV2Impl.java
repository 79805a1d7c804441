/*
 * Turns each UIWebViewV2 operation into one ILP_ JavaScript call string and hands it to the
 * inherited execute or evaluate. HTML arguments are escaped with StringHelper before being placed
 * between single quotes. Keys, selectors, descriptions and criteria are inserted as given. Boolean
 * flags are sent as 1 or 0, and floats are formatted with Locale.ENGLISH. Each script call sits
 * inside a try whose catch only logs, so a failing script never reaches the caller. Overloads
 * without a flag delegate with false, which keeps the formatting in one place.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import java.util.Locale;

/**
 * Holds the UIWebViewV2 method bodies that UIWebViewSharingImpl inherits; it keeps no state
 * besides the static logger.
 */
public class UIWebViewWebV2Impl extends UIWebViewBaseImpl {

    private static ILogger logger = ILPLogManager.getLogger(UIWebViewWebV2Impl.class);

    public UIWebViewWebV2Impl(UIWebView topLevelUIWebView) {
        super(topLevelUIWebView);
    }

    public void injectHtmlReplace(String htmlInjection, String cssSelector) {
        try {
            // The two escaping passes run in this order: apostrophes in text nodes first, then
            // general preparation of the whole string for a single-quoted JavaScript literal.
            htmlInjection = StringHelper.replaceAposInTextNodesOfHtml(htmlInjection);
            htmlInjection = StringHelper.prepareStringForJavaScriptExecution(htmlInjection);
            // cssSelector is not escaped, so it must not contain a single quote or it would end
            // the JavaScript string early.
            String js = String.format(Locale.ENGLISH, "ILP_InjectHtmlReplace('%s','%s')", htmlInjection, cssSelector);
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "JS Exception in injectHtml:%s with replace cssSelector: %s", htmlInjection, cssSelector), e);
        }
    }

    public void setAndShowDetail(String htmlInjection) {
        try {
            htmlInjection = StringHelper.replaceAposInTextNodesOfHtml(htmlInjection);
            htmlInjection = StringHelper.prepareStringForJavaScriptExecution(htmlInjection);
            // The content is stored first and only then shown, so ILP_ShowDetail displays the new
            // HTML rather than the previous detail; the evaluate result is not used.
            String js = String.format(Locale.ENGLISH, "return ILP_SetDetail('%s')", htmlInjection);
            evaluate(js);
            js = "ILP_ShowDetail()";
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in setAndShowDetail with htmlInjection: %s", htmlInjection), e);
        }
    }

    public void prepareUIForDownload() {
        String js = "ILP_PrepareUIForDownload()";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in prepareUIForDownload");
        }
    }

    public void finalizeUIAfterDownload() {
        String js = "ILP_FinalizeUIAfterDownload()";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in finalizeUIAfterDownload");
        }
    }

    public void showOverlayProcessing(String htmlInjection) {
        try {
            // Unlike injectHtmlReplace and setAndShowDetail, only the general JavaScript
            // preparation is applied here; replaceAposInTextNodesOfHtml is not called.
            htmlInjection = StringHelper.prepareStringForJavaScriptExecution(htmlInjection);
            String js = String.format(Locale.ENGLISH, "ILP_ShowOverlayProcessing('%s')", htmlInjection);
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in showOverlayProcessing");
        }
    }

    public void hideOverlayProcessing() {
        String js = "ILP_HideOverlayProcessing()";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in hideOverlayProcessing");
        }
    }

    public void showOverlayFreeze(String htmlInjection) {
        try {
            // Same escaping as showOverlayProcessing; the text is shown by ILP_ShowOverlayFreeze
            // and removed again by hideOverlayFreeze.
            htmlInjection = StringHelper.prepareStringForJavaScriptExecution(htmlInjection);
            String js = String.format(Locale.ENGLISH, "ILP_ShowOverlayFreeze('%s')", htmlInjection);
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in showOverlayFreeze");
        }
    }

    public void hideOverlayFreeze() {
        String js = "ILP_HideOverlayFreeze()";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in hideOverlayFreeze");
        }
    }

    public void hideDetail() {
        String js = "ILP_HideDetail()";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in hideDetail");
        }
    }

    public void showProgressIndicatorWithKey(String key) {
        // The key goes between single quotes unescaped, so a key containing an apostrophe breaks
        // the call; the same key must be used for the matching hide, set and scroll calls.
        String js = String.format(Locale.ENGLISH, "ILP_ShowProgressIndicator('%s')", key);
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in showProgressIndicator with key: %s", key), e);
        }
    }

    public void hideProgressIndicatorWithKey(String key) {
        String js = String.format(Locale.ENGLISH, "ILP_HideProgressIndicator('%s')", key);
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in hideProgressIndicator with key: %s", key), e);
        }
    }

    public void setProgressForProgressIndicatorWithKey(float progress, String key) {
        // Delegates with half set to false, which the script receives as 0.
        boolean half = false;
        setProgressForProgressIndicatorWithKey(progress, key, half);
    }

    public void setProgressForProgressIndicatorWithKey(float progress, String key, boolean half) {
        // %f under Locale.ENGLISH always uses a dot and six decimals, e.g. progress 0.25, key
        // "dl", half true gives ILP_SetProgressForProgressIndicatorWithKey(0.250000, 'dl', 1); a
        // comma-decimal locale would split the number into two arguments.
        String js = String.format(Locale.ENGLISH, "ILP_SetProgressForProgressIndicatorWithKey(%f, '%s', %d)", progress, key, (half ? 1 : 0));
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in setProgressForProgressIndicatorWithKey: %s", key), e);
        }
    }

    public void setActivityForProgressIndicatorWithKey(String progressIndicatorDescription, String key) {
        // Delegates with animateProgressBar set to false, sent as 0.
        boolean animateProgressBar = false;
        setActivityForProgressIndicatorWithKey(progressIndicatorDescription, key, animateProgressBar);
    }

    public void setActivityForProgressIndicatorWithKey(String progressIndicatorDescription, String key, boolean animateProgressBar) {
        // The description is inserted unescaped, unlike the HTML injections, so it must not
        // contain a single quote or a line break.
        String js = String.format(Locale.ENGLISH, "ILP_SetActivityForProgressIndicatorWithKey('%s', '%s', %d)", progressIndicatorDescription, key, animateProgressBar ? 1 : 0);
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in setActivityForKey with text: %s, key: %s", progressIndicatorDescription, key), e);
        }
    }

    public void scrollUIToProgressIndicatorWithKey(String key) {
        String js = String.format(Locale.ENGLISH, "ILP_ScrollUIToProgressIndicator('%s')", key);
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in scrollUIToProgressIndicator with key: %s", key), e);
        }
    }

    public void injectListItems(String htmlInjection, String listId) {
        try {
            htmlInjection = StringHelper.prepareStringForJavaScriptExecution(htmlInjection);
            // listId is passed as a quoted string without escaping.
            String js = String.format(Locale.ENGLISH, "ILP_InjectListItems('%s','%s')", htmlInjection, listId);
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in injectListItems with htmlInjection: %s and listId: %s", htmlInjection, listId), e);
        }
    }

    public void injectMessageBox(String htmlInjection, String afterElementId) {
        try {
            htmlInjection = StringHelper.prepareStringForJavaScriptExecution(htmlInjection);
            // The message box is placed after the element whose id is afterElementId;
            // removeAllMessageBoxes clears every box injected this way.
            String js = String.format(Locale.ENGLISH, "ILP_InjectMessageBox('%s','%s')", htmlInjection, afterElementId);
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in injectMessageBox with htmlInjection: %s and target: %s", htmlInjection, afterElementId), e);
        }
    }

    public void redrawView() {
        String js = "ILP_RedrawView();";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in redrawView", e);
        }
    }

    public void toggleTarget(String element) {
        String js = String.format(Locale.ENGLISH, "ILP_ToggleTarget('%s');", element);
        try {
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in toggleTarget", e);
        }
    }

    public void removeAllMessageBoxes() {
        String js = "ILP_RemoveAllMessageBoxes()";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error("Exception in removeAllMessageBoxes", e);
        }
    }

    public void setActivityToAllProgressIndicators(String progressIndicatorDescription) {
        // Delegates with animateProgressBar set to false.
        boolean animateProgressBar = false;
        setActivityToAllProgressIndicators(progressIndicatorDescription, animateProgressBar);
    }

    public void setActivityToAllProgressIndicators(String progressIndicatorDescription, boolean animateProgressBar) {
        // One call updates every indicator the script tracks, so no key is needed; the flag is
        // sent as 1 or 0.
        String js = String.format(Locale.ENGLISH, "ILP_SetActivityToAllProgressIndicators('%s', %d)", progressIndicatorDescription, animateProgressBar ? 1 : 0);
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in setActivityToAllProgressIndicators with text: %s", progressIndicatorDescription), e);
        }
    }

    public void sortItems(String sortCriteria, String target) {
        // Both arguments are inserted as quoted strings without escaping.
        String js = String.format(Locale.ENGLISH, "ILP_SortItems('%s','%s')", sortCriteria, target);
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in sortItems with criteria: %s and order: %s", sortCriteria, target), e);
        }
    }

    public void injectCoverItems(String htmlInjection, String coverItemsCount) {
        try {
            htmlInjection = StringHelper.prepareStringForJavaScriptExecution(htmlInjection);
            // coverItemsCount is sent as a quoted string, not a number, so the script receives
            // text even for a count such as "12".
            String js = String.format(Locale.ENGLISH, "ILP_InjectCoverItems('%s','%s')", htmlInjection, coverItemsCount);
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in injectCoverItems with htmlInjection: %s and listId: %s", htmlInjection, coverItemsCount), e);
        }
    }

    public void injectOverlayPopup(String htmlInjection) {
        try {
            htmlInjection = StringHelper.prepareStringForJavaScriptExecution(htmlInjection);
            // The popup HTML is prepared for JavaScript first; removeOverlayPopup takes it out
            // again.
            String js = String.format(Locale.ENGLISH, "ILP_InjectOverlayPopup('%s')", htmlInjection);
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in injectOverlayPopup with htmlInjection: %s", htmlInjection), e);
        }
    }

    public void removeOverlayPopup() {
        String js = "ILP_RemoveOverlayPopup()";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in removeOverlayPopup"), e);
        }
    }

    public void resetItemSelection() {
        String js = "ILP_ResetItemSelection()";
        try {
            execute(js);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Exception in resetItemSelection"), e);
        }
    }

    public void enableLogger(boolean enabled) {
        try {
            // The flag becomes 1 or 0, e.g. true gives ILP_EnableLogger(1); a failure leaves the
            // script logger in its previous state and is only logged.
            String js = String.format(Locale.ENGLISH, "ILP_EnableLogger(%d)", enabled ? 1 : 0);
            execute(js);
        } catch (Exception e) {
            logger.error("Could not enable JavaScript Logger", e);
        }
    }

}
