package ch.miretec.ilp.base.fo;

/**
 * New js functions for ILPv2
 */
public interface UIWebViewV2 extends UIWebView {

    /**
     * Enables the JavaScript logger
     *
     * @param enable true if logger should be enabled
     */
    void enableLogger(boolean enable);

    /**
     * Pairs with prepareUIForDownload: call it once the download is over to bring the UI back from
     * the state that call set.
     */
    void finalizeUIAfterDownload();

    /**
     * Hiding previous details in Webview
     */
    void hideDetail();

    /**
     * Takes no key, so one call removes the freeze overlay whatever text showOverlayFreeze
     * displayed.
     */
    void hideOverlayFreeze();

    /**
     * Removes the overlay set by showOverlayProcessing; takes no key, so one call ends it whatever
     * HTML was shown.
     */
    void hideOverlayProcessing();

    /**
     * Hiding progress indicator
     *
     * @param progressIndicatorKey identifier for progress indicator in order to track messages for hide-command
     */
    void hideProgressIndicatorWithKey(String progressIndicatorKey);

    /**
     * Replacing the content with or without cover-items
     *
     * @param htmlInjection   passed complete html in order to inject (e.g. message, button)
     * @param coverItemsCount
     */
    void injectCoverItems(String htmlInjection, String coverItemsCount);

    /**
     * Replacing the content
     *
     * @param htmlInjection passed complete html in order to inject (e.g. message, button)
     */
    void injectHtmlReplace(String htmlInjection, String replaceCssId);

    /**
     * Replacing the content with or without list-items
     *
     * @param htmlInjection  passed complete html in order to inject (e.g. message, button)
     * @param listItemsCount
     */
    void injectListItems(String htmlInjection, String listItemsCount);

    /**
     * Injecting a message box after a specific element with given id in order to emphasize message
     *
     * @param htmlInjection passed complete html in order to inject (e.g. message, button)
     * @param afterElementId append messagebox directly after specific element
     */
    void injectMessageBox(String htmlInjection, String afterElementId);

    /**
     * Setting overlay in WebView when not full screen available (optional e.g. pageTransformation or popup ...)
     *
     * @param htmlInjection passed complete html in order to inject (e.g. message, button)
     */
    void injectOverlayPopup(String htmlInjection);

    /**
     * Call before a download starts, and always follow with finalizeUIAfterDownload; the two calls
     * bracket the download.
     */
    void prepareUIForDownload();

    /**
     * Takes no arguments; the implementation only logs a script error and does not pass it on, so
     * callers get no signal if the redraw failed.
     */
    void redrawView();

    /**
     * Removes all injected message boxes
     */
    void removeAllMessageBoxes();

    /**
     * Remove overlay popup in WebView
     */
    void removeOverlayPopup();

    /**
     * Resets the selected item
     */
    void resetItemSelection();

    /**
     * Scrolling UI to progress indicator
     *
     * @param progressIndicatorKey identifier for progress indicator as target for scrolling ui
     */
    void scrollUIToProgressIndicatorWithKey(String progressIndicatorKey);

    /**
     * Setting activity indicator
     *
     * @param text                 progress indicator description
     * @param progressIndicatorKey identifier for progress indicator in order to track messages for hide-command
     */
    void setActivityForProgressIndicatorWithKey(String text, String progressIndicatorKey);

    /**
     * Setting activity indicator
     *
     * @param text                   progress indicator description
     * @param progressIndicatorKey   identifier for progress indicator in order to track messages for hide-command
     * @param animateProgressBar
     */
    void setActivityForProgressIndicatorWithKey(String text, String progressIndicatorKey, boolean animateProgressBar);

    /**
     * Setting activity indicator within progress indicators registered for default state.
     *
     * @param text progress indicator description
     */
    void setActivityToAllProgressIndicators(String text);

    /**
     * Setting activity indicator within progress indicators registered for default state.
     *
     * @param text progress indicator description
     */
    void setActivityToAllProgressIndicators(String text, boolean animateProgressBar);

    /**
     * Updating details in Webview
     *
     * @param htmlInjection passed complete html in order to inject (e.g. message, button)
     */
    void setAndShowDetail(String htmlInjection);

    /**
     * Sets the progress of the progress indicator with the given key
     *
     * @param progress
     * @param progressIndicatorKey progress indicator key
     */
    void setProgressForProgressIndicatorWithKey(float progress, String progressIndicatorKey);

    /**
     * Sets the progress of the progress indicator with the given key
     *
     * @param progress
     * @param progressIndicatorKey
     * @param half
     */
    void setProgressForProgressIndicatorWithKey(float progress, String progressIndicatorKey, boolean half);

    /**
     * @param text overlay in WebView when not full screen available (optional e.g. pageTransformation or popup ...)
     */
    void showOverlayFreeze(String text);

    /**
     * Setting overlay in WebView when not full screen available (optional e.g. pageTransformation ...)
     *
     * @param progressIndicatorHtmlInjection passed complete html in order to inject (e.g. message, button)
     */
    void showOverlayProcessing(String progressIndicatorHtmlInjection);

    /**
     * Setting progress indicator
     *
     * @param key    register progress indicator in order to track its state. Indicators without key shall not be tracked (e.g. popup indicators)
     */
    void showProgressIndicatorWithKey(String key);

    /**
     * Sorting items
     *
     * @param sortCriteria enum ITEM_ORDER with position, textlength or textcontent
     * @param target of container holding items
     */
    void sortItems(String sortCriteria, String target);

    /**
     * Modify layout by simple js functions
     *
     * @param target of query
     */
    void toggleTarget(String target);

}
