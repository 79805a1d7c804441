/*
 * Implements the whole search-web interface without any browser: nearly every method is empty or
 * returns null, false or 0. The only behaviour is in loadHTMLString_baseURL, which records the
 * HTML and base URL and reports success. The recorded HTML can then be read back through getHtml.
 * None of the interface getters read that stored state, so getUrl, isDocumentLoaded and the rest
 * keep their defaults after a load.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.he.WebHelper;

import java.net.URL;
import java.util.List;

/**
 * Implements UIWebViewSearchWeb directly rather than extending UIWebViewBaseImpl, so there is no
 * delegate and each method's result is fixed here.
 */
public class UIWebViewDummy implements UIWebViewSearchWeb {

    /**
     * Last HTML passed to loadHTMLString_baseURL or setHtml; null until one of them runs.
     */
    private String html;
    /**
     * Base URL from the last loadHTMLString_baseURL call; getUrl does not return it.
     */
    private URL url;

    /**
     * Selection, overlay, progress and injection commands such as this one have empty bodies and
     * leave no trace.
     */
    @Override
    public void activateSlideSelection() {

    }

    /**
     * The postit insertion methods all report false, so callers see the annotation as not added.
     */
    @Override
    public boolean addPostitAfterElementWithPosition(CGPoint thePosition, URL theFileUrl, String theClassName, String theKey, String theUserImageKey,
            String theElementAccessPath, String theLabelValue, String theStateValue, boolean theStateVisible, String theSignatureDisplayMode) {

        return false;
    }

    @Override
    public boolean addPostitAtPoint(CGPoint thePosition, float theOffsetY, URL theFileUrl, String theKey, String theUserImageKey, String theElementAccessPath,
            String theText, String theConnectorElement, String theConnectorPosition, boolean theHidden, float theBodyWidth, float theBodyHeight,
            String theSignatureDisplayMode) {

        return false;
    }

    @Override
    public boolean addPostitAtXPath(String theXPath, URL theFileUrl, String theQuestionUid, String theUserImageKey, String theElementAccessPath,
            String theText, String theKey, String theOptionUid, boolean theHidden, String theSignatureDisplayMode) {

        return false;
    }

    @Override
    public void assureSearchWebScriptLoaded() {

    }

    @Override
    public void clear() {

    }

    @Override
    public void clearSelection() {

    }

    /**
     * Element and content lookups return null. elementTagsAtPoint and markedSelectionKeys also
     * return null rather than an empty list, so callers iterating them must check for null.
     */
    @Override
    public String contentOfElementsWithClass(String classNameValue) {
        return null;
    }

    @Override
    public WebHelper.UIWebViewNavigationType detectNavigationTypeUsingRequest(NSURLRequest request) {
        return null;
    }

    @Override
    public void disableEditableFields() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public String elementNameAtPoint(CGPoint point) {
        return null;
    }

    @Override
    public List<String> elementTagsAtPoint(CGPoint point) {
        return null;
    }

    @Override
    public String elementTextAtPoint(CGPoint point) {
        return null;
    }

    @Override
    public String elementXPathAtPoint(CGPoint point) {
        return null;
    }

    @Override
    public void enableLogger(boolean flag) {

    }

    @Override
    public String encodeRangeOfSearchText(String rangeOfSearchText) {
        return null;
    }

    /**
     * Never throws the declared SystemException; it always returns null.
     */
    @Override
    public Object evaluate(String expression) throws SystemException {
        return null;
    }

    /**
     * Scripts are not run, and false is returned for any script.
     */
    @Override
    public boolean execute(String script) {
        return false;
    }

    @Override
    public void fillEditableFieldsWithJson(String encodedJson) {

    }

    @Override
    public void finalizeUIAfterDownload() {

    }

    @Override
    public boolean forward() {
        return false;
    }

    @Override
    public int getBodyWidth() {
        return 0;
    }

    @Override
    public String getCachedClickEvent() {
        return null;
    }

    @Override
    public String getContent(String key) {
        return null;
    }

    @Override
    public String getCookie(String name, String value) {
        return null;
    }

    @Override
    public int getFixedLayoutPageWidth() {
        return 0;
    }

    @Override
    public Object getNativeBrowser() {
        return null;
    }

    /**
     * The click-point queries take coordinates but return null for every position.
     */
    @Override
    public String getQuestionReferenceForImageExerciseAtClickpoint(int x, int y) {
        return null;
    }

    @Override
    public int getScrollWidth() {
        return 0;
    }

    @Override
    public CGSize getSize() {
        return null;
    }

    @Override
    public String getSrcAndAccessPathOfImageAtClickpoint(int x, int y) {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public void hideAndShowTheEditableFields() {

    }

    @Override
    public void hideDetail() {

    }

    @Override
    public void hideOverlayFreeze() {

    }

    @Override
    public void hideOverlayProcessing() {

    }

    @Override
    public void hideProgressIndicatorWithKey(String key) {

    }

    /**
     * Reports zero matches for any search text and style.
     */
    @Override
    public int highlightAllOccurencesOfString_style(String searchText, String style) {
        return 0;
    }

    @Override
    public void initAnnotations() {

    }

    @Override
    public void injectCoverItems(String json, String editor) {

    }

    @Override
    public void injectHtmlIntoElement(String elementId, String html) {

    }

    @Override
    public void injectHtmlReplace(String elementId, String html) {

    }

    @Override
    public void injectListItems(String json, String editable) {

    }

    @Override
    public void injectMessageBox(String classNameValue, String messageValue) {

    }

    @Override
    public void injectOverlayPopup(String contents) {

    }

    @Override
    public int innerHeight() {
        return 0;
    }

    @Override
    public int innerWidth() {
        return 0;
    }

    @Override
    public void installContextMenuHandlerOnBody() {

    }

    @Override
    public void installDoubleClickEventOnImages(boolean theInstall, boolean theClearAll) {

    }

    @Override
    public void installPostitDragAndDrop(boolean reInit) {

    }

    @Override
    public boolean isActivated() {
        return false;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    /**
     * Answers false, unlike UIWebViewBaseImpl without a view, which answers true. Code that checks
     * isDisposed will therefore go on calling this object.
     */
    @Override
    public boolean isDisposed() {
        return false;
    }

    /**
     * Stays false even after loadHTMLString_baseURL has stored HTML, because no field is
     * consulted.
     */
    @Override
    public boolean isDocumentLoaded() {
        return false;
    }

    @Override
    public boolean isForwardEnabled() {
        return false;
    }

    @Override
    public boolean isScreenPositionAtBottom() {
        return false;
    }

    @Override
    public boolean isScreenPositionOnTop() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * The only interface method with an effect. It stores the HTML through setHtml and the base
     * URL in the field, replacing any earlier values, and returns true for any input, null
     * included.
     */
    @Override
    public boolean loadHTMLString_baseURL(String htmlString, URL baseURL) {
        setHtml(htmlString);
        this.url = baseURL;
        return true;
    }

    /**
     * Requests are refused, so only loadHTMLString_baseURL reports a successful load.
     */
    @Override
    public boolean loadRequest(NSURLRequest request) {
        return false;
    }

    /**
     * The marking methods return null or false and store nothing, so markedSelectionKeys stays
     * null afterwards.
     */
    @Override
    public String markEncodedRangeHavingText(String theEncodedRangeOfText, String theClassName, UIColor theColor, String theColorHex,
            boolean theDelaySave) {
        return null;
    }

    @Override
    public boolean markEncodedRange_color_uniqueId(String rangeOfText, UIColor color, String uniqueId, boolean delaySave) {
        return false;
    }

    @Override
    public String markSelectedTextWithColor_uniqueId(UIColor color, String uniqueId, boolean delaySave) {
        return null;
    }

    @Override
    public List<String> markedSelectionKeys() {
        return null;
    }

    /**
     * Returns 0 for any XPath, including one that matches nothing.
     */
    @Override
    public int nodeIndexForXPath(String theXPath) {
        return 0;
    }

    @Override
    public void positionAtElementWithClass(String classValue) {

    }

    @Override
    public void positionAtElementWithId(String posAnchor) {

    }

    @Override
    public void positionAtMarkerWithKey(String uniqueId) {

    }

    @Override
    public void positionHighlight_style(int indexPosition, String style) {

    }

    @Override
    public void positionToAnchor(String anchor) {

    }

    @Override
    public void prepareUIForDownload() {

    }

    @Override
    public void redrawView() {

    }

    @Override
    public void refresh() {

    }

    /**
     * Reports false whatever the delay flag is.
     */
    @Override
    public boolean refreshAllAnnotationElementSizes(boolean needDelay) {
        return false;
    }

    @Override
    public void removeAllHighlights() {

    }

    @Override
    public void removeAllMessageBoxes() {

    }

    @Override
    public void removeElement(String accessPath) {

    }

    @Override
    public boolean removeImageAnnotationWithKey(String uniqueId) {
        return false;
    }

    @Override
    public void removeMarkedTextWithRange_key(String textToRemove, String key) {

    }

    @Override
    public void removeOverlayPopup() {

    }

    @Override
    public void replaceImage_atPostitWithKey(String imageTagSource, String postitKey) {

    }

    @Override
    public void replaceSrcInteractiveContent(String theSearchSrcAre, String theReplacementKey) {

    }

    @Override
    public void resetItemSelection() {

    }

    /**
     * No script version is known, so null is returned.
     */
    @Override
    public String scriptVersion() {
        return null;
    }

    @Override
    public void scrollPage(int pageCount) {

    }

    /**
     * The scroll position getters return 0 and setScrollPosition discards its value, so a set
     * followed by a get still gives 0.
     */
    @Override
    public int scrollPosition() {
        return 0;
    }

    @Override
    public int scrollPositionX() {
        return 0;
    }

    @Override
    public int scrollPositionY() {
        return 0;
    }

    @Override
    public void scrollToImg(String theImageElementId) {

    }

    @Override
    public void scrollUIToProgressIndicatorWithKey(String progressKey) {

    }

    @Override
    public void selectMarkedElementsWithKey(String key) {

    }

    /**
     * No selection exists, so this is always null.
     */
    @Override
    public String selectedText() {
        return null;
    }

    @Override
    public void setActivityForProgressIndicatorWithKey(String progressKey, String text) {

    }

    @Override
    public void setActivityForProgressIndicatorWithKey(String progressKey, String text, boolean textAbove) {

    }

    @Override
    public void setActivityToAllProgressIndicators(String html) {

    }

    @Override
    public void setActivityToAllProgressIndicators(String html, boolean htmlAbove) {

    }

    @Override
    public void setAndShowDetail(String content) {

    }

    @Override
    public void setBackgroundColorHex(String backgroundColorHex) {

    }

    @Override
    public void setContinuousMarking(boolean continuousMarking) {

    }

    /**
     * Cookies are neither stored nor read back: setCookie reports false and getCookie returns
     * null.
     */
    @Override
    public boolean setCookie(String name, String value) {
        return false;
    }

    @Override
    public void setFontSizeEm(float sizeEm) {

    }

    @Override
    public void setJavaScriptClickCallback(boolean isEnabled) {

    }

    @Override
    public void setLocalhostUrl(String theLocalhostUrl) {

    }

    @Override
    public void setProgressForProgressIndicatorWithKey(float progress, String progressKey) {

    }

    @Override
    public void setProgressForProgressIndicatorWithKey(float progress, String progressKey, boolean progressAbove) {

    }

    @Override
    public void setScrollPosition(int scrollPosition) {

    }

    /**
     * Text and URL loading through setText and setUrl all report false; only
     * loadHTMLString_baseURL accepts content.
     */
    @Override
    public boolean setText(String text) {
        return false;
    }

    @Override
    public boolean setText(String text, boolean important) {
        return false;
    }

    @Override
    public boolean setUrl(String url) {
        return false;
    }

    @Override
    public boolean setUrl(String url, String path, String[] keysAndValues) {
        return false;
    }

    @Override
    public boolean setUrl(String url, String[] keysAndValues) {
        return false;
    }

    @Override
    public void setVisible(boolean visible) {

    }

    /**
     * Zoom and font size settings are dropped, and no getter reflects them.
     */
    @Override
    public void setZoom(float theZoom) {

    }

    @Override
    public void showOverlayFreeze(String message) {

    }

    @Override
    public void showOverlayProcessing(String javaLangString) {

    }

    @Override
    public void showProgressIndicatorWithKey(String key) {

    }

    @Override
    public void sortItems(String json, String editableIds) {

    }

    @Override
    public void stop() {

    }

    /**
     * Like evaluate, this returns null and never throws.
     */
    @Override
    public String stringByEvaluatingJavaScriptFromString(String script) throws SystemException {
        return null;
    }

    @Override
    public void suppressStandardContextMenu() {

    }

    @Override
    public String textFromEncodedRange(String textFromEncodedRange) {
        return null;
    }

    @Override
    public void toggleTarget(String id) {

    }

    /**
     * Annotation updates return null or false without touching any page.
     */
    @Override
    public String updateImageAnnotationAtAccessPath_key_text_fixedLayout(String theAccesspath, String theUuid, String theNotificationText,
            boolean theFromBinary) {
        return null;
    }

    @Override
    public void updateMarkerColor(String uniqueId, boolean delaySave) {

    }

    @Override
    public boolean updatePostitPresentation(boolean theHidden, String theUuid, String theUserImageKey, String theElementVoicebookName,
            String theConnectorElement, String theConnectorPosition, String theSignatureDisplayMode, boolean theForceSizeSync, float theAvailableWidth,
            float theAvailableHeight, String theSizeSetReferenceImageKey) {

        return false;
    }

    /**
     * Gives back what loadHTMLString_baseURL or setHtml last stored, so callers can inspect
     * content loaded into this object.
     */
    public String getHtml() {
        return html;
    }

    /**
     * A public setter outside the interface. loadHTMLString_baseURL calls it, so overriding it
     * changes what that method stores.
     */
    public void setHtml(String html) {
        this.html = html;
    }

}
