package ch.miretec.ilp.base.fo;

import java.net.URL;
import java.util.List;

/**
 * enhanced version with additional context menu commands
 */
public interface UIWebViewSearchWeb extends UIWebViewV2 {

    // JavaScript

    void activateSlideSelection();

    /**
     * @return true if new postit was added
     */
    boolean addPostitAfterElementWithPosition(CGPoint position, URL relativeScrollTarget, String postitNoteId, String postitTitle, String postitNoteText,
                                              String postitDate, String postitAuthor, String postitColor, boolean postitNoteEnabled, String elementXPath);

    /**
     * @return true if new postit was added
     */
    boolean addPostitAtPoint(CGPoint cgPoint, float clientWidth, URL relativeScrollTarget, String postitNoteId,
                             String postitTitle, String postitNoteText, String postitDate, String postitAuthor,
                             String postitColor, boolean postitNoteEnabled, float bottomRatio,
                             float leftRatio, String style);

    /**
     * @return true if new postit was added
     */
    boolean addPostitAtXPath(String xPath, URL relativeScrollTarget, String postitNoteId, String postitTitle, String postitNoteText,
                             String postitDate, String postitAuthor, String postitColor, boolean postitNoteEnabled, String style);

    /**
     * Checks for the search web script and loads it if needed; scriptVersion reports the version
     * of that script.
     */
    void assureSearchWebScriptLoaded();

    /**
     * Clears the current text selection in the page; marks set by the mark methods are kept apart
     * from it by their keys.
     */
    void clearSelection();

    /**
     * @param className using prefix "."
     * @return joined text of selected elements
     */
    String contentOfElementsWithClass(String className);

    /**
     * Disables all postit fields inline editing for annotation/note elements and inline code
     */
    void disableEditableFields();

    /**
     * @return elementName of last touched point
     */
    String elementNameAtPoint(CGPoint point);

    /**
     * @param point
     * @return array of elements
     */
    List<String> elementTagsAtPoint(CGPoint point);

    /**
     * @return text of last touched point
     */
    String elementTextAtPoint(CGPoint point);

    /**
     * @return xPath of last touched point
     */
    String elementXPathAtPoint(CGPoint point);

    /**
     * for debugging
     *
     * @param enabled true if logger should be enabled
     */
    @Override
    void enableLogger(boolean enabled);

    /**
     * Returns an encoded range string; the methods taking an encoded range
     * (markEncodedRangeHavingText, textFromEncodedRange, removeMarkedTextWithRange_key) expect
     * that kind of string.
     */
    String encodeRangeOfSearchText(String rangeInfo);

    /**
     * Fill in the values as strings into specific fields using css selectors.
     * Remaining fields of same kind will be set to default string content.
     * null can be used for no change of specific fields
     *
     * @param contentsAsJson
     */
    void fillEditableFieldsWithJson(String contentsAsJson);

    /**
     * @return the width
     */
    @Override
    int getBodyWidth();

    /**
     * @return last clicked event in ILP context
     */
    String getCachedClickEvent();

    /**
     * Helper method for hybrid approach.
     *
     * @param cssSelector
     * @return outerhtml-content of targeted element
     */
    String getContent(String cssSelector);

    /**
     * @return width defined by viewport meta tag
     */
    @Override
    int getFixedLayoutPageWidth();

    /**
     * @return image id
     */
    String getQuestionReferenceForImageExerciseAtClickpoint(int x, int y);

    /**
     * @return scroll width of the document
     */
    @Override
    int getScrollWidth();

    /**
     * Query-Override (hybrid approach)
     */
    String getSrcAndAccessPathOfImageAtClickpoint(int x, int y);

    /**
     * Takes no arguments; the fields affected are the same editable fields that
     * disableEditableFields and fillEditableFieldsWithJson work on.
     */
    void hideAndShowTheEditableFields();

    /**
     * Simply highlights search-results.
     *
     * @param term
     */
    int highlightAllOccurencesOfString_style(String term, String style);

    /**
     * Prepares annotation handling in the loaded page; the postit and image annotation methods
     * below work on those annotations.
     */
    void initAnnotations();

    /**
     * @param content
     * @param cssSelector
     */
    void injectHtmlIntoElement(String content, String cssSelector);

    /**
     * Installs the handler for context menu commands on the document body;
     * suppressStandardContextMenu decides whether the standard menu still appears.
     */
    void installContextMenuHandlerOnBody();

    /**
     * Register click event in order to catch image clicks
     *
     * @param enableTappingImages
     * @param keepLandscapeContents
     */
    void installDoubleClickEventOnImages(boolean enableTappingImages, boolean keepLandscapeContents);

    /**
     * @param enabled disable for backstage
     */
    void installPostitDragAndDrop(boolean enabled);

    /**
     * @param range
     * @param markedText
     * @param color
     * @param uniqueKey
     * @param postitNoteEnabled
     * @return range of marked text
     */
    String markEncodedRangeHavingText(String range, String markedText, UIColor color, String uniqueKey, boolean postitNoteEnabled);

    /**
     * @param rangeAsJson
     * @param color       with specified name
     * @param key         key of mark
     * @return true on success
     */
    boolean markEncodedRange_color_uniqueId(String rangeAsJson, UIColor color, String key, boolean postitNoteEnabled);

    /**
     * @param color       with specified name
     * @param key         key of mark
     * @return range of marked text
     */
    String markSelectedTextWithColor_uniqueId(UIColor color, String key, boolean postitNoteEnabled);

    /**
     * @return array of keys
     */
    List<String> markedSelectionKeys();

    /**
     * @return node index
     */
    int nodeIndexForXPath(String xPath);

    /**
     * @param cssSelector
     */
    void positionAtElementWithClass(String cssSelector);

    /**
     * @param key
     */
    void positionAtMarkerWithKey(String key);

    /**
     * Prepare highlights for bookmark
     */
    void positionHighlight_style(int highlightNumber, String style);

    /**
     * Scrolls to the given anchor
     */
    void positionToAnchor(String anchor);

    /**
     * Hybrid Approach
     *
     * @return true after completion of synchronous execution has succeeded
     */
    boolean refreshAllAnnotationElementSizes(boolean locked);

    /**
     * Takes no arguments and clears every highlight at once; highlightAllOccurencesOfString_style
     * returns a count, and positionHighlight_style addresses single highlights by number.
     */
    void removeAllHighlights();

    /**
     * @param cssSelector
     */
    void removeElement(String cssSelector);

    /**
     * @param postitNoteId - key in root-element of inline-note-container
     * @return Success
     */
    boolean removeImageAnnotationWithKey(String postitNoteId);

    /**
     * @param range
     * @param key
     */
    void removeMarkedTextWithRange_key(String range, String key);

    /**
     * @param url hybrid approach - use src - not pic path
     * @param key key of postit
     */
    void replaceImage_atPostitWithKey(String url, String key);

    /**
     * @param oldUrl hybrid approach - use src - not pic path in order to replace interactive content
     * @param newUrl in order to replace interactive content
     */
    void replaceSrcInteractiveContent(String oldUrl, String newUrl);

    /**
     * @return version
     */
    String scriptVersion();

    /**
     * Hybrid Approach
     *
     * @param src
     */
    void scrollToImg(String src);

    /**
     * @param key
     */
    void selectMarkedElementsWithKey(String key);

    /**
     * @return text of selection
     */
    String selectedText();

    /**
     * Setter for background-color of document body
     *
     * @param backgroundColor using hex code
     */
    void setBackgroundColorHex(String backgroundColor);

    /**
     * Optional
     *
     * @param enableContinuousMarking
     */
    void setContinuousMarking(boolean enableContinuousMarking);

    /**
     * @param fontSizeEm
     */
    void setFontSizeEm(float fontSizeEm);

    /**
     * true lets page clicks be reported back through the JavaScript callback; getCachedClickEvent
     * returns the last click caught.
     */
    void setJavaScriptClickCallback(boolean jsClickCallback);

    /**
     * The zoom factor is passed as a float; setFontSizeEm separately changes the font size in em.
     */
    void setZoom(float zoom);

    /**
     * Flag for suppressing standard context-menu
     */
    void suppressStandardContextMenu();

    /**
     * @param range
     */
    String textFromEncodedRange(String range);

    /**
     * Storing annotation (whether enclosed with image or not)
     *
     * @param accessPath
     * @param postitNoteId
     * @param textFragment
     */
    String updateImageAnnotationAtAccessPath_key_text_fixedLayout(String accessPath, String postitNoteId, String textFragment, boolean isPostitEnabled);

    /**
     * key names a mark set by one of the mark methods. Unlike addPostitAtPoint,
     * updatePostitPresentation below takes leftRatio before bottomRatio, so arguments must not be
     * swapped between the two.
     */
    void updateMarkerColor(String key, boolean white);

    /**
     * Updating specific position of postit
     *
     * @param postitColor will be passed as parameter to override given class of postit html code
     * @param bottomRatio float between 0 and 1
     * @param leftRatio float between 0 and 1
     * @return true on success
     */
    boolean updatePostitPresentation(boolean visible, String postitNoteId, String postitTitle, String postitNoteText, String postitDate, String postitAuthor, String postitColor, boolean displayAsIcon, float leftRatio, float bottomRatio, String style);
}
