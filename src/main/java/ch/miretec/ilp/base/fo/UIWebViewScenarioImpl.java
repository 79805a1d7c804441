/*
 * Presents one web view as a scenario page that is at once a V2 view, a search-web view and a
 * resource view. It inherits the V2 behaviour and holds a UIWebViewResourceImpl and a
 * UIWebViewSearchWebImpl built on the same wrapped web view. It forwards every resource and
 * search-web method unchanged to the matching helper and returns the helper's result as is. Only
 * the three scenario methods build scripts here; they run them through the inherited execute and
 * log any exception instead of throwing it.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.net.URL;
import java.util.List;
import java.util.Locale;

public class UIWebViewScenarioImpl extends UIWebViewWebV2Impl implements UIWebViewScenario {
    /**
     * Private static logger used only by the scenario methods; the forwarded calls rely on
     * whatever logging the helpers do.
     */
    private static ILogger logger = ILPLogManager.getLogger(UIWebViewScenarioImpl.class);
    /**
     * Helper for the resource calls, built on the same web view reference that is passed to the
     * constructor.
     */
    private UIWebViewResourceImpl resource;
    /**
     * Helper for all search-web calls: highlighting, selection, markers, post-its, image
     * annotations, layout and click handling.
     */
    private UIWebViewSearchWebImpl searchWeb;

    public UIWebViewScenarioImpl(UIWebView webView) {
        // The same webView reference goes to the superclass and to both helpers. The helpers must
        // be created here because every forwarded method dereferences them.
        super(webView);
        resource = new UIWebViewResourceImpl(webView);
        searchWeb = new UIWebViewSearchWebImpl(webView);
    }

    @Override
    public void injectNumberOfResults(int numberOfResults) {
        try
        {
            // The count is formatted with %d but wrapped in single quotes, so the page function
            // receives a string such as '12' rather than a number.
            execute(String.format(Locale.ENGLISH, "showNumberOfResultsFound ('%d') ", numberOfResults));
        }
        catch (Exception e)
        {
            logger.error("Could not inject numberOfResults: " + numberOfResults, e);
        }
    }

    @Override
    public void injectScenarioStartData(String json) {
        try
        {
            // The JSON text is escaped and passed as a quoted string, so the page function
            // receives a string and must parse it itself; a null json becomes the string 'null'.
            execute(String.format(Locale.ENGLISH, "ILP_InjectScenarioStartData('%s')", escapeJavaScriptString(json)));
        }
        catch (Exception e)
        {
            logger.error("Could not inject scenario start JSON data", e);
        }

    }

    @Override
    public void injectScenarioEndData(String json) {
        try
        {
            // Mirrors injectScenarioStartData for the end-of-scenario data, with its own log
            // message.
            execute(String.format(Locale.ENGLISH, "ILP_InjectScenarioEndData('%s')", escapeJavaScriptString(json)));
        }
        catch (Exception e)
        {
            logger.error("Could not inject scenario end JSON data", e);
        }
    }

    /**
     * Follows the same escaping rules as the other escapers: it's becomes it\'s, a CR becomes \r,
     * and null stays null.
     */
    private static String escapeJavaScriptString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void setResourceState(int resourceId, String cssClass, String label) {
        // Resource calls go to the resource helper, which escapes the label and calls the page
        // status function itself.
        resource.setResourceState(resourceId, cssClass, label);
    }

    @Override
    public void injectVideo(int resourceId, String html) {
        // The HTML is prepared inside the resource helper, so this class adds no escaping of its
        // own.
        resource.injectVideo(resourceId, html);
    }

    @Override
    public void injectAudio(int resourceId, String html) {
        resource.injectAudio(resourceId, html);
    }

    @Override
    public void assureSearchWebScriptLoaded() {
        // From here on, calls without a resource id go to the search-web helper; this class adds
        // no checks or logging around them.
        searchWeb.assureSearchWebScriptLoaded();
    }

    @Override
    public String scriptVersion() {
        return searchWeb.scriptVersion();
    }

    @Override
    public int highlightAllOccurencesOfString_style(String keyWord, String style) {
        // Return values from the helper, such as this highlight count, are passed back unchanged.
        return searchWeb.highlightAllOccurencesOfString_style(keyWord, style);
    }

    @Override
    public void removeAllHighlights() {
        searchWeb.removeAllHighlights();
    }

    @Override
    public void positionHighlight_style(int count, String style) {
        searchWeb.positionHighlight_style(count, style);
    }

    @Override
    public void positionToAnchor(String anchor) {
        searchWeb.positionToAnchor(anchor);
    }

    @Override
    public String elementTextAtPoint(CGPoint point) {
        // The point-based lookups forward the CGPoint object as given.
        return searchWeb.elementTextAtPoint(point);
    }

    @Override
    public String elementNameAtPoint(CGPoint point) {
        return searchWeb.elementNameAtPoint(point);
    }

    @Override
    public List<String> elementTagsAtPoint(CGPoint point) {
        return searchWeb.elementTagsAtPoint(point);
    }

    @Override
    public String elementXPathAtPoint(CGPoint point) {
        return searchWeb.elementXPathAtPoint(point);
    }

    @Override
    public int nodeIndexForXPath(String xPath) {
        return searchWeb.nodeIndexForXPath(xPath);
    }

    @Override
    public String selectedText() {
        return searchWeb.selectedText();
    }

    @Override
    public void clearSelection() {
        searchWeb.clearSelection();
    }

    @Override
    public void updateMarkerColor(String color, boolean isHighlighted) {
        searchWeb.updateMarkerColor(color, isHighlighted);
    }

    @Override
    public void activateSlideSelection() {
        searchWeb.activateSlideSelection();
    }

    @Override
    public void setContinuousMarking(boolean enabled) {
        searchWeb.setContinuousMarking(enabled);
    }

    @Override
    public void selectMarkedElementsWithKey(String key) {
        searchWeb.selectMarkedElementsWithKey(key);
    }

    @Override
    public String markSelectedTextWithColor_uniqueId(UIColor color, String uniqueId, boolean isUserImage) {
        // Marking calls hand back the helper's result directly, whether a string or a boolean.
        return searchWeb.markSelectedTextWithColor_uniqueId(color, uniqueId, isUserImage);
    }

    @Override
    public boolean markEncodedRange_color_uniqueId(String encodedRange, UIColor color, String uniqueId, boolean isUserMarked) {
        return searchWeb.markEncodedRange_color_uniqueId(encodedRange, color, uniqueId, isUserMarked);
    }

    @Override
    public String markEncodedRangeHavingText(String encodedRange, String text, UIColor color, String uniqueId, boolean isUserMarked) {
        return searchWeb.markEncodedRangeHavingText(encodedRange, text, color, uniqueId, isUserMarked);
    }

    @Override
    public String encodeRangeOfSearchText(String searchText) {
        return searchWeb.encodeRangeOfSearchText(searchText);
    }

    @Override
    public String textFromEncodedRange(String serializedRange) {
        return searchWeb.textFromEncodedRange(serializedRange);
    }

    @Override
    public List<String> markedSelectionKeys() {
        return searchWeb.markedSelectionKeys();
    }

    @Override
    public void removeMarkedTextWithRange_key(String serializedRange, String annotationKey) {
        searchWeb.removeMarkedTextWithRange_key(serializedRange, annotationKey);
    }

    @Override
    public boolean addPostitAfterElementWithPosition(CGPoint elementPosition, URL authorImagePath,
                                                     String annotationKey, String title, String text, String position, String authorFullName, String timeSlot, boolean withTrainerHint, String elementXPath) {
        // Argument order must match the helper's signature exactly; several parameters share the
        // String type, so swapping title and text would still compile.
        return searchWeb.addPostitAfterElementWithPosition(elementPosition, authorImagePath, annotationKey, title, text, position,
                authorFullName, timeSlot, withTrainerHint, elementXPath);
    }

    @Override
    public boolean addPostitAtPoint(CGPoint elementPosition, float objectWidth, URL authorImagePath, String annotationKey,
                                    String title, String text, String cssClass, String authorFullName, String timeSlot,
                                    boolean withTrainerHint, float leftOffset, float topOffset, String accessPath) {
        // The object width and the two float offsets are forwarded as given, with no conversion of
        // units here.
        return searchWeb.addPostitAtPoint(elementPosition, objectWidth, authorImagePath, annotationKey, title, text, cssClass,
                authorFullName, timeSlot, withTrainerHint, leftOffset, topOffset, accessPath);
    }

    @Override
    public void positionAtMarkerWithKey(String markerKey) {
        searchWeb.positionAtMarkerWithKey(markerKey);
    }

    @Override
    public void positionAtElementWithClass(String cssClass) {
        searchWeb.positionAtElementWithClass(cssClass);
    }

    @Override
    public boolean addPostitAtXPath(String elementXPath, URL authorImagePath, String annotationKey, String title, String text, String position, String authorFullName, String timeSlot, boolean withTrainerHint, String elementSelector) {
        return searchWeb.addPostitAtXPath(elementXPath, authorImagePath, annotationKey, title, text, position,
                authorFullName, timeSlot, withTrainerHint, elementSelector);
    }

    @Override
    public boolean updatePostitPresentation(boolean selected, String annotationKey, String title, String text, String position, String authorFullName, String timeSlot, boolean isTrainerHint, float top, float left, String annotationId) {
        // All eleven arguments pass through in declaration order, with top and left as floats
        // before annotationId.
        return searchWeb.updatePostitPresentation(selected, annotationKey, title, text, position, authorFullName, timeSlot, isTrainerHint, top, left, annotationId);
    }

    @Override
    public boolean refreshAllAnnotationElementSizes(boolean enableEditableFieldsAutoSize) {
        return searchWeb.refreshAllAnnotationElementSizes(enableEditableFieldsAutoSize);
    }

    @Override
    public void disableEditableFields() {
        searchWeb.disableEditableFields();
    }

    @Override
    public String updateImageAnnotationAtAccessPath_key_text_fixedLayout(String accessPath, String cssClass, String text, boolean universalJS) {
        return searchWeb.updateImageAnnotationAtAccessPath_key_text_fixedLayout(accessPath, cssClass, text, universalJS);
    }

    @Override
    public boolean removeImageAnnotationWithKey(String annotationKey) {
        return searchWeb.removeImageAnnotationWithKey(annotationKey);
    }

    @Override
    public void hideAndShowTheEditableFields() {
        searchWeb.hideAndShowTheEditableFields();
    }

    @Override
    public String contentOfElementsWithClass(String cssClass) {
        return searchWeb.contentOfElementsWithClass(cssClass);
    }

    @Override
    public String getContent(String selector) {
        return searchWeb.getContent(selector);
    }

    @Override
    public void installPostitDragAndDrop(boolean isFixedLayout) {
        // Installation calls such as this one, and the double-click and context-menu handlers
        // below, are forwarded each time they are called; no record of earlier installations is
        // kept here.
        searchWeb.installPostitDragAndDrop(isFixedLayout);
    }

    @Override
    public void initAnnotations() {
        searchWeb.initAnnotations();
    }

    @Override
    public void installDoubleClickEventOnImages(boolean isFixedLayout, boolean isTrainer) {
        searchWeb.installDoubleClickEventOnImages(isFixedLayout, isTrainer);
    }

    @Override
    public void installContextMenuHandlerOnBody() {
        searchWeb.installContextMenuHandlerOnBody();
    }

    @Override
    public String getSrcAndAccessPathOfImageAtClickpoint(int x, int y) {
        // Click coordinates are forwarded as plain ints, unlike the CGPoint lookups above.
        return searchWeb.getSrcAndAccessPathOfImageAtClickpoint(x, y);
    }

    @Override
    public String getQuestionReferenceForImageExerciseAtClickpoint(int x, int y) {
        return searchWeb.getQuestionReferenceForImageExerciseAtClickpoint(x, y);
    }

    @Override
    public void replaceImage_atPostitWithKey(String newImagePath, String elementKey) {
        searchWeb.replaceImage_atPostitWithKey(newImagePath, elementKey);
    }

    @Override
    public void removeElement(String elementName) {
        searchWeb.removeElement(elementName);
    }

    @Override
    public void setFontSizeEm(float fontSizeEm) {
        // Display settings such as font size, zoom and background colour go straight to the helper
        // with unchanged values.
        searchWeb.setFontSizeEm(fontSizeEm);
    }

    @Override
    public void setZoom(float zoom) {
        searchWeb.setZoom(zoom);
    }

    @Override
    public void setBackgroundColorHex(String hexString) {
        searchWeb.setBackgroundColorHex(hexString);
    }

    @Override
    public void suppressStandardContextMenu() {
        searchWeb.suppressStandardContextMenu();
    }

    @Override
    public void setJavaScriptClickCallback(boolean isTablet) {
        searchWeb.setJavaScriptClickCallback(isTablet);
    }

    @Override
    public String getCachedClickEvent() {
        return searchWeb.getCachedClickEvent();
    }

    @Override
    public void replaceSrcInteractiveContent(String elementKey, String newContentPath) {
        searchWeb.replaceSrcInteractiveContent(elementKey, newContentPath);
    }

    @Override
    public void injectHtmlIntoElement(String elementId, String html) {
        searchWeb.injectHtmlIntoElement(elementId, html);
    }

    @Override
    public void scrollToImg(String selector) {
        searchWeb.scrollToImg(selector);
    }

    @Override
    public void removeCheckboxOfResource(int resourceId) {
        // removeCheckboxOfResource belongs to the resource interface, so it goes to the resource
        // helper rather than searchWeb, even though it sits among the search-web forwards.
        resource.removeCheckboxOfResource(resourceId);
    }

    @Override
    public void fillEditableFieldsWithJson(String jsonString) {
        // The JSON string is forwarded as given; unlike the scenario JSON methods above, this
        // class does not escape it.
        searchWeb.fillEditableFieldsWithJson(jsonString);
    }

}
