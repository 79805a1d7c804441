/*
 * Bridges Java calls to a JavaScript search, marking and annotation library that runs in a web
 * view. Most methods build one script call to an ILP_ function or to plain DOM code, run it
 * through the inherited execute or evaluate, and turn the outcome into a Java value. Text
 * arguments are placed inside quoted JavaScript literals after escapeJs, or in a few places after
 * StringHelper preparation. Booleans are mostly sent as 1 or 0, and numbers are formatted with
 * Locale.ENGLISH. Many methods call assureSearchWebScriptLoaded first, and two marking methods
 * call clearSelection afterwards; both have empty bodies in this class. Exceptions from the script
 * calls are caught and logged, and several methods map results that start with ERROR or ERR to a
 * neutral value such as an empty string, 0, false, null or the caller's own input.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class UIWebViewSearchWebImpl extends UIWebViewWebV2Impl implements UIWebViewSearchWeb {
    /**
     * One logger is shared by all instances. Each handler's message names the method that failed,
     * so a log line can be traced back to the method.
     */
    private static ILogger logger = ILPLogManager.getLogger(UIWebViewSearchWebImpl.class);

    /**
     * Passes the web view to the UIWebViewWebV2Impl constructor. This class keeps no instance
     * state of its own.
     */
    public UIWebViewSearchWebImpl(UIWebView UIWebView) {
        super(UIWebView);
    }

    /**
     * Returns the version string reported by the page script. Any exception gives an empty string,
     * including a ClassCastException when the result is not a String.
     */
    @Override
    public String scriptVersion() {
        try {
            assureSearchWebScriptLoaded();

            final String evaluateScript = "return ILP_SearchWeb_ScriptVersion()";
            return (String) evaluate(evaluateScript);
        } catch (Exception e) {
            logger.error("Exception in scriptVersion", e);
            return "";
        }
    }

    @Override
    public void enableLogger(boolean onOff) {
        // Booleans become 1 or 0 in the call, so enableLogger(true) runs ILP_EnableLogger(1). This
        // method does not call assureSearchWebScriptLoaded first.
        String script = String.format(Locale.ENGLISH, "ILP_EnableLogger(%d)", onOff ? 1 : 0);

        try {
            execute(script);
        } catch (Exception e) {
            logger.error("Could not enable JavaScript Logger", e);
        }
    }

    /**
     * Returns the number of matches, or 0 when either argument is null or anything fails.
     * Highlighting and counting are two separate script runs: execute marks the matches, and only
     * after that is the global ILP_SearchResultCount read. Reading the count before execute has
     * finished would report a stale value.
     */
    @Override
    public int highlightAllOccurencesOfString_style(String string, String style) {
        if (string != null && style != null) {
            try {
                assureSearchWebScriptLoaded();

                // Both arguments are escaped for a single-quoted literal, so searching for it's
                // sends 'it\'s'.
                final String newBrowserScript = String.format(Locale.ENGLISH, "ILP_HighlightAllOccurencesOfString ('%s', '%s') ", escapeJs(string), escapeJs(style));
                execute(newBrowserScript);
                final String occurencesScript = "return ILP_SearchResultCount";
                // Prefixing with an empty string turns any result into text before conversion,
                // including null, which becomes the text null. The 0 passed to the converter is
                // the fallback value.
                String evaluateScript = "" + evaluate(occurencesScript);
                return ConverterUtil.convertToInteger_defaultValue(evaluateScript, 0);
            } catch (Exception e) {
                logger.error("Exception in highlightAllOccurencesOfString_style", e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Runs ILP_RemoveAllHighlights without calling assureSearchWebScriptLoaded first. Any failure
     * is only logged.
     */
    @Override
    public void removeAllHighlights() {
        try {
            final String newBrowserScript = "ILP_RemoveAllHighlights()";
            execute(newBrowserScript);
        } catch (Exception e) {
            logger.error("Exception in removeAllHighlights", e);
        }
    }

    @Override
    public void positionHighlight_style(int number, String style) {
        try {
            // number is sent as a bare integer and style as an escaped string. For example, (3,
            // "hl") produces ILP_JumpToAndHighlightPosition (3, 'hl') .
            final String newBrowserScript = String.format(Locale.ENGLISH, "ILP_JumpToAndHighlightPosition (%d, '%s') ", number, escapeJs(style));
            execute(newBrowserScript);
        } catch (Exception e) {
            // This handler logs a one-line formatted message instead of handing the exception
            // object to the logger, as most other handlers do.
            logger.error(ExceptionFormatter.formatOneLine("Error executing positionHighlight_style",e));
        }
    }

    @Override
    public void positionToAnchor(String anchorName) {
        try {
            assureSearchWebScriptLoaded();

            // The anchor name is escaped, so a quote inside it stays part of the literal.
            final String newBrowserScript = String.format(Locale.ENGLISH, "ILP_JumpToAnchor ('%s') ", escapeJs(anchorName));
            execute(newBrowserScript);
        } catch (Exception e) {
            logger.error("Exception in positionToAnchor", e);
        }
    }

    /**
     * Returns the text the script reports at the point, or an empty string on any exception. A
     * null script result is cast and returned as null.
     */
    @Override
    public String elementTextAtPoint(CGPoint point) {
        try {
            assureSearchWebScriptLoaded();

            // The int cast truncates toward zero, so the point (12.7, 40.2) is sent as (12, 40).
            final String evaluateScript = String.format(Locale.ENGLISH, "return ILP_GetElementTextFromPoint (%d, %d) ", (int) point.x, (int) point.y);
            return (String) evaluate(evaluateScript);
        } catch (Exception e) {
            logger.error("Exception in elementTextAtPoint", e);
            return "";
        }
    }

    /**
     * Follows the same pattern as elementTextAtPoint: the point is truncated to ints, and
     * exceptions become an empty string.
     */
    @Override
    public String elementNameAtPoint(CGPoint point) {
        try {
            assureSearchWebScriptLoaded();

            final String evaluateScript = String.format(Locale.ENGLISH, "return ILP_GetElementNameFromPoint (%d, %d) ", (int) point.x, (int) point.y);
            return (String) evaluate(evaluateScript);
        } catch (Exception e) {
            logger.error("Exception in elementNameAtPoint", e);
            return "";
        }
    }

    /**
     * Returns the tag names from a comma-separated script result in lower case, so DIV,P becomes
     * [div, p]. The list from Arrays.asList is fixed-size, while the failure fallback is a mutable
     * empty ArrayList. A null result throws inside the try and also ends in that fallback.
     */
    @Override
    public List<String> elementTagsAtPoint(CGPoint point) {
        try {
            assureSearchWebScriptLoaded();

            final String evaluateScript = String.format(Locale.ENGLISH, "return ILP_GetElementTagsAtPoint (%d, %d) ", (int) point.x, (int) point.y);
            return Arrays.asList(((String) evaluate(evaluateScript)).toLowerCase().split(","));
        } catch (Exception e) {
            logger.error("Exception in elementTagsAtPoint", e);
            return new ArrayList<>();
        }
    }

    @Override
    public String elementXPathAtPoint(CGPoint point) {
        try {
            assureSearchWebScriptLoaded();

            final String evaluateScript = String.format(Locale.ENGLISH, "return ILP_GetElementXPathFromPoint (%d, %d) ", (int) point.x, (int) point.y);
            String result = (String) evaluate(evaluateScript);
            // A null result, or one starting with ERROR, is logged and mapped to an empty string.
            // Callers therefore receive either a path or an empty string, never null.
            if (result == null || result.startsWith("ERROR")) {
                logger.error(String.format(Locale.ENGLISH, "return elementXPathAtPoint: %s", result));
                return "";
            }

            return result;
        } catch (Exception e) {
            logger.error("Exception in elementXPathAtPoint", e);
            return "";
        }
    }

    /**
     * Returns the node index reported for the XPath, or 0 for ERROR results and exceptions. Unlike
     * most lookups here, it skips assureSearchWebScriptLoaded.
     */
    @Override
    public int nodeIndexForXPath(String xPath) {
        try {
            final String nodeIndexScript = String.format(Locale.ENGLISH, "return ILP_NodeIndex ('%s') ", escapeJs(xPath));
            Object executionResultObject = evaluate(nodeIndexScript);
            String executionResultString = null;
            // Only String results are checked for the ERROR prefix. Any other type, such as a
            // number, skips the check and goes straight to conversion.
            if (executionResultObject instanceof String) {
                executionResultString = (String) executionResultObject;
                // An error occured, log it and return 0 without ability to parse
                if (executionResultString != null && executionResultString.startsWith("ERROR")) {
                    logger.error(String.format(Locale.ENGLISH, "Could not detect the node index for xpath: %s. Result is: %s", xPath, executionResultString));
                    return 0;
                }
            }
            // An Integer result of 4 becomes the text 4 here and converts to 4. Text that does not
            // convert falls back to 0.
            return ConverterUtil.convertToInteger_defaultValue("" + executionResultObject, 0);
        } catch (Exception e) {
            logger.error("Exception in nodeIndexForXPath", e);
            return 0;
        }
    }

    /**
     * Has three outcomes: null when the script returns null, the selection text with soft hyphens
     * stripped, or an empty string after an exception. Callers must handle both null and empty.
     */
    @Override
    public String selectedText() {
        try {
            assureSearchWebScriptLoaded();

            final String evaluateScript = "return ILP_GetTextSelection()";
            Object elementTextObject = evaluate(evaluateScript);
            if (elementTextObject == null) {
                return null;
            }

            // Remove all soft hyphens from the selection
            return ("" + elementTextObject).replace("\u00ad", "");
        } catch (Exception e) {
            logger.error("Exception in selectedText", e);
            return "";
        }
    }

    @Override
    public void updateMarkerColor(String markerClass, boolean isOn) {
        // markerClass is escaped and isOn becomes 1 or 0, so ("note", true) runs
        // ILP_SetMarkerColor('note',1) .
        final String onOffScript = String.format(Locale.ENGLISH, ("ILP_SetMarkerColor('%s',%d) "), escapeJs(markerClass), isOn ? 1 : 0);
        try {
            execute(onOffScript);
        } catch (Exception e) {
            logger.error("Exception in updateMarkerColor", e);
        }
    }

    @Override
    public void activateSlideSelection() {
        // Runs without the loading step. Failures are only logged.
        try {
            final String activateScript = "ILP_ActivateSlideSelection();";
            execute(activateScript);
        } catch (Exception e) {
            logger.error("Exception in activateSlideSelection", e);
        }
    }

    @Override
    public void setContinuousMarking(boolean onOff) {
        final String onOffScript = String.format(Locale.ENGLISH, "ILP_SetContinuousMarking(%d) ", onOff ? 1 : 0);
        try {
            // execute reports completion as a boolean. A false result is logged as a warning but
            // is not passed on to the caller.
            boolean completed = execute(onOffScript);
            if (!completed) {
                logger.warn("Could not execute setContinuousMarking(" + onOff + ")");
            }
        } catch (Exception e) {
            logger.error("Exception in setContinuousMarking", e);
        }
    }

    @Override
    public void setLocalhostUrl(String url) {
        // The URL is escaped like any other text, so quotes or backslashes in it stay inside the
        // single-quoted literal.
        final String urlScript = String.format(Locale.ENGLISH, "ILP_SetLocalhostUrl('%s') ", escapeJs(url));
        try {
            execute(urlScript);
        } catch (Exception e) {
            logger.error("Exception in setLocalhostUrl", e);
        }
    }

    @Override
    public void selectMarkedElementsWithKey(String key) {
        try {
            assureSearchWebScriptLoaded();

            final String selectMarkerKeyRangeScript = String.format(Locale.ENGLISH, "ILP_SelectMarkedElementsWithKey ('%s') ", escapeJs(key));
            // An incomplete run is logged with the raw key rather than the escaped one.
            boolean completed = execute(selectMarkerKeyRangeScript);
            if (!completed) {
                logger.error(String.format(Locale.ENGLISH, "Could not select range over key: %s.", key));
            }
        } catch (Exception e) {
            logger.error("Exception in selectMarkedElementsWithKey", e);
        }
    }

    /**
     * Returns the script's result for marking the current selection, the literal ERROR when color
     * is null, or an empty string on exception. The color string from rgbColorFrom(true) is
     * inserted without escaping, groupId is escaped, and canBeOrphaned becomes 1 or 0.
     */
    @Override
    public String markSelectedTextWithColor_uniqueId(UIColor color, String groupId, boolean canBeOrphaned) {
        try {
            assureSearchWebScriptLoaded();

            // The null check comes after assureSearchWebScriptLoaded, so the loading step still
            // runs for a null color.
            if (color == null) {
                logger.warn("Could not mark selected text with color null");
                return "ERROR";
            }
            final String markScript = String.format(Locale.ENGLISH,
                    "return ILP_MarkSelectedTextWithColor ('%s', '%s', %d) ",
                    color.rgbColorFrom(true), escapeJs(groupId), canBeOrphaned ? 1 : 0);

            String result = (String) evaluate(markScript);

            // Clear the selection after marking
            clearSelection();

            return result;
        } catch (Exception e) {
            logger.error("Exception in markSelectedTextWithColor_uniqueId", e);
            return "";
        }
    }

    /**
     * Returns true only when the script ran to completion; a null color, an incomplete run and an
     * exception all give false. The flag passed to rgbColorFrom is the negation of underline, so
     * underline=true sends rgbColorFrom(false) together with a trailing 1.
     */
    @Override
    public boolean markEncodedRange_color_uniqueId(String aRange, UIColor aColor, String aKey, boolean underline) {
        try {
            assureSearchWebScriptLoaded();

            if (aColor == null) {
                logger.warn("Could not mark encoced range with color null");
                return false;
            }

            final String markScript = String.format(Locale.ENGLISH,
                    "ILP_MarkEncodedRangeWithColor('%s','%s','%s', %d)", escapeJs(aRange),
                    aColor.rgbColorFrom(!underline), escapeJs(aKey), underline ? 1 : 0);
            boolean success = execute(markScript);
            if (!success) {
                // success is always false at this point, so the message records the word false
                // rather than a reason.
                logger.error(String.format(Locale.ENGLISH, "Could not mark encoded range: %s", success));
                return false;
            }
        } catch (Exception e) {
            logger.error("Exception in markEncodedRange_color_uniqueId", e);
            return false;
        }
        return true;
    }

    /**
     * Returns the encoded range to use from now on. The caller's aRange comes back unchanged for a
     * null color, a null script result, an ERROR: result or an exception. An empty result returns
     * an empty string, which the warning describes as the note becoming orphaned.
     */
    @Override
    public String markEncodedRangeHavingText(String aRange, String aText, UIColor aColor, String aKey, boolean underline) {
        try {
            assureSearchWebScriptLoaded();

            if (aColor == null) {
                logger.warn("Could not mark encoced range with color null");
                return aRange;
            }
            // The text is compared against page text after HTML entities are decoded and all
            // whitespace and double quotes are removed. For example "a &amp; b" becomes "a&b".
            aText = StringHelper.removeAllWhitespaceAndNewlines(StringEscapeUtils.unescapeHtml4(aText)).replace("\"", "");
            // Unlike most calls here, the arguments sit in double-quoted literals.
            // escapeEcmaScript escapes both quote kinds, so the escaped values fit this form as
            // well.
            final String markScript = String.format(Locale.ENGLISH, "return ILP_MarkEncodedRangeHavingText(\"%s\",\"%s\",\"%s\",\"%s\", %d)",
                    escapeJs(aRange), escapeJs(aText), aColor.rgbColorFrom(true), escapeJs(aKey), underline ? 1 : 0);
            String newRange = (String) evaluate(markScript);

            if (newRange == null) {
                return aRange;
            }
            // Order matters here: null is ruled out before startsWith is called, and error results
            // are separated out before the empty-result case handled next.
            if (newRange.startsWith("ERROR:")) {
                logger.error(newRange);
                return aRange;
            }

            if (StringHelper.isEmpty(newRange)) {
                logger.warn(String.format(Locale.ENGLISH, "Could not mark encoded range with text: %s; Note with key: %s will be set orphaned.", aText, aKey));
                return "";
            }
            return newRange;
        } catch (Exception e) {
            logger.error("Exception in markEncodedRangeHavingText. Returning given encodedRange.", e);
            return aRange;
        }
    }

    /**
     * Returns the evaluated range exactly as the script gives it, with no ERROR filtering. An
     * exception gives an empty string.
     */
    @Override
    public String encodeRangeOfSearchText(String aSearchText) {
        try {
            assureSearchWebScriptLoaded();

            final String rangeScript = String.format(Locale.ENGLISH, "return ILP_EncodedRangeOfSearchText('%s')", escapeJs(aSearchText));
            return (String) evaluate(rangeScript);
        } catch (Exception e) {
            logger.error("Exception in encodeRangeOfSearchText", e);
            return "";
        }
    }

    @Override
    public String textFromEncodedRange(String encodedRange) {
        try {
            assureSearchWebScriptLoaded();

            final String textScript = String.format(Locale.ENGLISH, "return ILP_TextFromEncodedRange('%s')", escapeJs(encodedRange));
            String result = (String) evaluate(textScript);
            // ERROR results become an empty string, while a null result passes through as null.
            if (result != null && result.startsWith("ERROR")) {
                logger.error(String.format(Locale.ENGLISH, "Could not get text of encoded range: %s", result));
                return "";
            }
            return result;
        } catch (Exception e) {
            logger.error("Exception in textFromEncodedRange", e);
            return "";
        }
    }

    /**
     * Returns null when the script gives null or an ERROR result, and an empty mutable list for an
     * empty result. Otherwise it returns a fixed-size list of keys. An exception returns an empty
     * list, not null.
     */
    @Override
    public List<String> markedSelectionKeys() {
        try {
            assureSearchWebScriptLoaded();

            final String selectionKeysScript = "return ILP_MarkedSelectionKeys()";
            String commaSeparatedKeys = (String) evaluate(selectionKeysScript);
            List<String> keyList;

            if (commaSeparatedKeys == null) {
                keyList = null;
            } else if (commaSeparatedKeys.startsWith("ERROR")) {
                logger.error(String.format(Locale.ENGLISH, "Could not detect key (s) of selection: %s", commaSeparatedKeys));
                keyList = null;
            } else if (commaSeparatedKeys.length() > 0) {
                keyList = Arrays.asList(commaSeparatedKeys.split(","));
            } else {
                keyList = new ArrayList<>();
            }

            return keyList;
        } catch (Exception e) {
            logger.error("Exception in markedSelectionKeys", e);
            return new ArrayList<>();
        }
    }

    @Override
    public void removeMarkedTextWithRange_key(String range, String groupName) {
        try {
            assureSearchWebScriptLoaded();

            final String removeMarkScript = String
                    .format(Locale.ENGLISH, "ILP_RemoveMarkedText ('%s', '%s') ", escapeJs(range), escapeJs(groupName));
            execute(removeMarkScript);
            // clearSelection runs only after the removal script, and not when execute throws.
            clearSelection();
        } catch (Exception e) {
            logger.error("Exception in removeMarkedTextWithRange_key", e);
        }

    }

    /**
     * Returns true only when the script completes. The point is truncated to ints and the URL is
     * sent in its external form. postitText has its apostrophes replaced by StringHelper and is
     * then escaped. A null postitPoint or postitURL throws inside the try and yields false.
     */
    @Override
    public boolean addPostitAfterElementWithPosition(CGPoint postitPoint, URL postitURL, String postitKey,
                                                     String imageName, String postitSecName, String author, String date, String glueAccessPath, boolean visible, String postitText) {
        try {
            assureSearchWebScriptLoaded();

            String replacedText = StringHelper.replaceAposWithAlphaNumValue(postitText);
            final String postitScript = String.format(Locale.ENGLISH,
                    "ILP_AddPostitAfterElementWithPosition (%d, %d, '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s') ",
                    (int) postitPoint.x, (int) postitPoint.y, escapeJs(postitURL.toExternalForm()), escapeJs(postitKey), escapeJs(imageName),
                    escapeJs(postitSecName), escapeJs(author), escapeJs(date), escapeJs(glueAccessPath), visible ? 1 : 0, escapeJs(replacedText));
            boolean success = execute(postitScript);
            if (!success) {
                // success is false whenever this line is reached, so the message ends with the
                // word false.
                logger.warn(String.format(Locale.ENGLISH, "Could not add Postit at postition %d,%d. Error is: %s",
                        (int) postitPoint.x, (int) postitPoint.y, success));
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("Exception in addPostitAfterElementWithPosition_link_key_image", e);
            return false;
        }
    }

    /**
     * Returns true only when the script completes. leftOffset and topOffset are formatted with %f
     * under Locale.ENGLISH, so 1.5f is sent as 1.500000 with a dot whatever the default locale.
     * The point is truncated to ints as in the other postit methods.
     */
    @Override
    public boolean addPostitAtPoint(CGPoint postitPoint, float maxDifference, URL postitURL, String postitKey,
                                    String imageName, String content, String author, String date, String glueAccessPath,
                                    boolean visible, float leftOffset, float topOffset, String postitText) {
        try {
            assureSearchWebScriptLoaded();

            String replacedText = StringHelper.replaceAposWithAlphaNumValue(postitText);
            // content goes through the StringHelper preparation instead of escapeJs and is
            // inserted as returned. postitText is inserted after the apostrophe replacement and escapeJs.
            String prepared = StringHelper.prepareStringForJavaScriptExecution(content);
            final String postitScript = String.format(Locale.ENGLISH,
                    "ILP_AddPostitAtPoint(%d, %d, '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', %f, %f)",
                    (int) postitPoint.x, (int) postitPoint.y, escapeJs(postitURL.toExternalForm()), escapeJs(postitKey), escapeJs(imageName),
                    prepared, escapeJs(author), escapeJs(date), escapeJs(glueAccessPath), visible ? 1 : 0, escapeJs(replacedText), leftOffset, topOffset);
            boolean success = execute(postitScript);
            if (!success) {
                logger.warn(String.format(Locale.ENGLISH, "Could not position at Postit with postition %d,%d. Error is: %s",
                        (int) postitPoint.x, (int) postitPoint.y, success));
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.error("Exception in addPostitAtPoint", e);
            return false;
        }
    }

    /**
     * Positions at the marked element for the key. An incomplete run is logged as an error with
     * the unescaped key, and nothing is returned to the caller.
     */
    @Override
    public void positionAtMarkerWithKey(String key) {
        try {
            assureSearchWebScriptLoaded();

            final String positionNoteScript = String.format(Locale.ENGLISH, "ILP_PositionAtMarkerWithKey ('%s') ", escapeJs(key));
            boolean completed = execute(positionNoteScript);
            if (!completed) {
                logger.error(String.format(Locale.ENGLISH, "Could not position at element with key: %s", key));
            }
        } catch (Exception e) {
            logger.error("Exception in positionAtElementWithKey", e);
        }
    }

    @Override
    public void positionAtElementWithClass(String elementClass) {
        try {
            assureSearchWebScriptLoaded();
            // The class name is escaped and sent in a single-quoted literal. An incomplete run is
            // only logged.
            final String positionScript = String.format(Locale.ENGLISH, "ILP_PositionAtElementWithClass ('%s') ", escapeJs(elementClass));
            boolean completed = execute(positionScript);
            if (!completed) {
                logger.error(String.format(Locale.ENGLISH, "Could not position at element with className: %s", elementClass));
            }
        } catch (Exception e) {
            logger.error("Exception in positionAtElementWithClass", e);
        }
    }

    /**
     * Returns true only when the script completes. postitType fills the last quoted slot after
     * apostrophe replacement only, without escapeJs, and postitText goes through
     * prepareStringForJavaScriptExecution. All other strings are escaped.
     */
    @Override
    public boolean addPostitAtXPath(String path, URL postitURL, String postitKey, String postitName, String postitText,
                                    String authorStr, String dateText, String glueAccessPath, boolean visibility, String postitType) {
        try {
            assureSearchWebScriptLoaded();
            String replacedText = StringHelper.replaceAposWithAlphaNumValue(postitType);
            String prepared = StringHelper.prepareStringForJavaScriptExecution(postitText);

            // A null postitURL throws here, inside the try, so the method logs the path and
            // returns false.
            String urlName = postitURL.toExternalForm();

            final String postitScript = String.format(Locale.ENGLISH,
                    "ILP_AddPostitAtXPath('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s')", escapeJs(path), escapeJs(urlName), escapeJs(postitKey),
                    escapeJs(postitName), prepared, escapeJs(authorStr), escapeJs(dateText), escapeJs(glueAccessPath), visibility ? 1 : 0, replacedText);
            boolean success = execute(postitScript);
            if (!success) {
                logger.warn(
                        String.format(Locale.ENGLISH, "Could not add Postit at xpath %s. Error is: %s", path, success));
                return false;
            }
        } catch (Exception e) {
            logger.error("Exception in addPostitAtXPath: " + path, e);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the script completes. text is prepared by StringHelper instead of
     * escapeJs, and left and top are written with %f, so 12.5f becomes 12.500000.
     */
    @Override
    public boolean updatePostitPresentation(boolean visible, String postitKey, String imageName, String text,
                                            String author, String date, String glueAccessPath, boolean isFixed, float left, float top, String secName) {

        try {
            assureSearchWebScriptLoaded();

            String prepared = StringHelper.prepareStringForJavaScriptExecution(text);
            String script = String.format(Locale.ENGLISH,
                    "ILP_UpdatePostitPresentation(%d, '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', %f, %f)",
                    visible ? 1 : 0, escapeJs(postitKey), escapeJs(imageName), prepared, escapeJs(author), escapeJs(date), escapeJs(glueAccessPath), isFixed ? 1 : 0,
                    escapeJs(secName), left, top);
            boolean success = execute(script);
            if (!success) {
                logger.warn(
                        "Could not update postit presentation with function: " + StringUtils.substring(script, 0, 50));
                return false;
            }
        } catch (Exception e) {
            logger.error("Exception in updatePostitPresentation().");
            return false;
        }
        return true;
    }

    /**
     * drawOrDelete is sent as 1 or 0. The method returns true only when the script completes.
     */
    @Override
    public boolean refreshAllAnnotationElementSizes(boolean drawOrDelete) {
        try {
            assureSearchWebScriptLoaded();

            String script = String.format(Locale.ENGLISH, "ILP_RefreshAllAnnotationElementSizes(%d)", drawOrDelete ? 1 : 0);
            boolean success = execute(script);
            if (!success) {
                logger.warn("Could not refresh image annotation svg sizes: " + script);
                return false;
            }
        } catch (Exception e) {
            logger.error("Exception in refreshAllAnnotationElementSizes().");
            return false;
        }
        return true;
    }

    @Override
    public void disableEditableFields() {
        try {
            // Formatting a string that has no placeholders returns it unchanged. This method also
            // skips the loading step.
            String script = String.format(Locale.ENGLISH, "ILP_DisableEditableFields()");
            boolean success = execute(script);
            if (!success) {
                logger.warn("Could not disable editableFields: " + script);
            }
        } catch (Exception e) {
            logger.error("Exception in ILP_DisableEditableFields().");
        }

    }


    /**
     * Returns the percent-decoded script result, or an empty string for ERROR results and
     * exceptions. Before sending, the localhost prefix in glueAccessPath is replaced with
     * ILPBaseTypes.localhostUrlString(), and a null path is sent as an empty string.
     */
    @Override
    public String updateImageAnnotationAtAccessPath_key_text_fixedLayout(String glueAccessPath, String name,
                                                                         String content, boolean isFixed) {
        try {
            assureSearchWebScriptLoaded();

            if (glueAccessPath != null) {
                // String.replace swaps every occurrence of the prefix, not only a leading one.
                glueAccessPath = glueAccessPath.replace("http://localhost/", ILPBaseTypes.localhostUrlString());
            } else {
                glueAccessPath = "";
            }

            // content is reassigned here and inserted without escapeJs. As a result, the exception
            // log below prints the prepared form, not the caller's original text.
            content = StringHelper.prepareStringForJavaScriptExecution(content);
            String export = String.format(Locale.ENGLISH, "return ILP_UpdateImageAnnotation('%s', '%s', '%s', %d)",
                    escapeJs(glueAccessPath), escapeJs(name), content, isFixed ? 1 : 0);
            String annotationValue = (String) evaluate(export);

            if (annotationValue != null && annotationValue.startsWith("ERROR")) {
                logger.warn("Could not update image annotation: " + export);
                return "";
            }

            return StringHelper.decodeFromPercentEscapeString(annotationValue);
        } catch (Exception e) {
            logger.error("Exception in updateImageAnnotationAtAccessPath_key_text: " + glueAccessPath + " " + name + " "
                    + content);
            return "";
        }
    }

    /**
     * Returns true only when the removal script completes. A false result and an exception both
     * give false.
     */
    @Override
    public boolean removeImageAnnotationWithKey(String dataName) {
        try {
            assureSearchWebScriptLoaded();

            String deleteAnnotation = String.format(Locale.ENGLISH, "ILP_RemoveImageAnnotation('%s')", escapeJs(dataName));
            boolean success = execute(deleteAnnotation);
            if (!success) {
                logger.warn("Could not remove image annotation: " + deleteAnnotation);
                return false;
            }
        } catch (Exception e) {
            logger.error("Exception in removeImageAnnotationWithKey: " + dataName);
            return false;
        }
        return true;
    }

    @Override
    public void fillEditableFieldsWithJson(String json) {
        try {
            assureSearchWebScriptLoaded();
            // Escape the JSON for the JavaScript string literal
            json = escapeJs(json);
            final String evaluateScript = String.format(Locale.ENGLISH, "ILP_FillEditableFieldsWithJSON('%s')", json);
            boolean completed = execute(evaluateScript);
            if (!completed) {
                logger.warn(String.format(Locale.ENGLISH, "Could not add editable text with json: %s.", json));
            }
        } catch (Exception e) {
            logger.error("Exception in fillEditableFieldWithKey_text: " + json, e);
        }
    }

    @Override
    public void hideAndShowTheEditableFields() {
        try {
            assureSearchWebScriptLoaded();
            // Calls the page function hideAndShowEditableFields, which has no ILP_ prefix, and
            // ignores the completion result.
            execute("hideAndShowEditableFields()");
        } catch (Exception e) {
            logger.error("Could not hide and show the editable fields.");
        }
    }

    /**
     * Returns the script's content string, or null for ERROR results and exceptions. A null script
     * result also comes back as null, so callers must check for null.
     */
    @Override
    public String contentOfElementsWithClass(String elementClass) {
        try {
            assureSearchWebScriptLoaded();
            String script = String.format(Locale.ENGLISH, "return ILP_ContentOfElementsWithClass('%s')", escapeJs(elementClass));
            String result = (String) evaluate(script);
            if (result != null && result.startsWith("ERROR")) {
                logger.warn(String.format(Locale.ENGLISH, "Could not get content of elements with class: %s. Error is: %s", elementClass, result));
                return null;
            }
            return result;
        } catch (Exception e) {
            logger.error("Exception in contentOfElementsWithClass: " + elementClass, e);
            return null;
        }
    }

    /**
     * Calls the page function getContent, not an ILP_ one, and skips assureSearchWebScriptLoaded.
     * An exception gives an empty string, including a non-String result that fails the cast, while
     * a null result stays null.
     */
    @Override
    public String getContent(String elementId) {
        String script = String.format(Locale.ENGLISH, "return getContent ('%s') ;", escapeJs(elementId));
        String evaluateContent;
        try {
            evaluateContent = (String) evaluate(script);
        } catch (Exception e) {
            evaluateContent = "";
            logger.error("Could not getContent: " + script);
        }
        return evaluateContent;
    }


    @Override
    public void installPostitDragAndDrop(boolean android) {
        try {
            assureSearchWebScriptLoaded();

            // The boolean is concatenated as the JavaScript literal true or false rather than 1 or
            // 0, producing for example ILP_ActivateDragAndDropPostit(true).
            execute("ILP_ActivateDragAndDropPostit(" + android + ")");
        } catch (Exception e) {
            logger.error("Exception in installPostitDragAndDrop", e);
        }
    }

    @Override
    public void initAnnotations() {
        try {
            assureSearchWebScriptLoaded();
            // Initialises annotations after the loading step. Failures are only logged.
            execute("ILP_InitAnnotations()");
        } catch (Exception e) {
            logger.error("Exception in initAnnotations", e);
        }
    }

    @Override
    public void installDoubleClickEventOnImages(boolean onBody, boolean stopPropagation) {
        try {
            assureSearchWebScriptLoaded();

            // The platform flag comes from SystemHelper, not from the caller.
            boolean android = SystemHelper.isAndroidSystem();
            // onBody selects which of the two functions runs, and both booleans are written as
            // true or false. On a non-Android system with onBody and stopPropagation set, this
            // sends ILP_InstallDoubleClickHandlerOnBody(false, true) .
            boolean success = execute(
                    onBody ? "ILP_InstallDoubleClickHandlerOnBody(" + android + ", " + stopPropagation + ") "
                            : "ILP_InstallDoubleClickEventOnImages(" + android + ", " + stopPropagation + ") ");
            if (!success) {
                logger.warn("Could not install doubleClickeEventOnImages");
            }
        } catch (Exception e) {
            logger.error("Exception in installDoubleClickEventOnImages", e);
        }
    }

    @Override
    public void installContextMenuHandlerOnBody() {
        try {
            assureSearchWebScriptLoaded();

            // The handler is installed only on non-Android systems. On Android, the loading step
            // is the only thing that runs.
            if (!SystemHelper.isAndroidSystem()) {
                boolean success = execute("ILP_InstallContextMenuHandlerOnBody()");
                if (!success) {
                    logger.warn("Could not install contextMenuHandler");
                }
            }

        } catch (Exception e) {
            logger.error("Exception in installContextMenuHandlerOnBody", e);
        }
    }

    /**
     * Empty results are returned as they are and logged only at debug level. A result starting
     * with ERR, which also covers ERROR, becomes an empty string, and so does an exception.
     */
    @Override
    public String getSrcAndAccessPathOfImageAtClickpoint(int x, int y) {
        String result = "";
        try {
            assureSearchWebScriptLoaded();
            String script = String.format(Locale.ENGLISH, "return ILP_GetSrcAndAccessPathOfImageAtClickpoint(%d, %d);", x, y);
            result = (String) evaluate(script);
            if(StringHelper.isEmpty(result)){
                logger.debug(String.format(Locale.ENGLISH, "Could not get src and accesspath of image at x: %d y: %d .", x, y) );
            }else if(result.startsWith("ERR")){
                logger.error(String.format(Locale.ENGLISH, "Could not get src and accesspath of image at x: %d y: %d . Reason: %s", x, y, result) );
                result = "";
            }
        } catch (Exception e) {
            logger.error("Exception in getSrcAndAccessPathOfImageAtClickpoint", e);
            result = "";
        }
        return result;
    }

    @Override
    public String getQuestionReferenceForImageExerciseAtClickpoint(int x, int y) {
        String result = "";
        try {
            assureSearchWebScriptLoaded();
            String script = String.format(Locale.ENGLISH, "return ILP_GetQuestionReferenceForImageExerciseAtClickpoint(%d, %d);", x, y);
            result = (String) evaluate(script);
            // Works like getSrcAndAccessPathOfImageAtClickpoint, except that empty results are not
            // logged at all.
            if(!StringHelper.isEmpty(result) && result.startsWith("ERR")){
                logger.error(String.format(Locale.ENGLISH, "Could not get question reference of image exercise at x: %d y: %d . Reason: %s", x, y, result) );
                result = "";
            }
        } catch (Exception e) {
            logger.error("Exception in getQuestionReferenceForImageExerciseAtClickpoint", e);
            result = "";
        }
        return result;
    }

    @Override
    public void replaceImage_atPostitWithKey(String imageSrc, String key) {
        try {
            assureSearchWebScriptLoaded();

            // Both the image source and the key are escaped. An incomplete run logs the unescaped
            // image source as a warning.
            final String replaceImageScript = String.format(Locale.ENGLISH, "ILP_ReplaceImageAtPostitWithKey ('%s', '%s') ", escapeJs(imageSrc), escapeJs(key));
            boolean completed = execute(replaceImageScript);
            if (!completed) {
                logger.warn(String.format(Locale.ENGLISH, "Could not change Postit image to %s.", imageSrc));
            }
        } catch (Exception e) {
            logger.error("Exception in replaceImage_atPostitWithKey", e);
        }
    }

    @Override
    public void removeElement(String id) {
        try {
            assureSearchWebScriptLoaded();

            // When the string runs as script, the leading javascript: text parses as a statement
            // label. The if guard turns a missing id into a no-op instead of a script error.
            final String script = String.format(Locale.ENGLISH,
                    "javascript:var element = document.getElementById('%s');if (element) { element.parentNode.removeChild(element); }",
                    escapeJs(id));

            execute(script);
        } catch (Exception e) {
            logger.error("Exception in removeElement", e);
        }
    }

    @Override
    public void setFontSizeEm(float fontSizeEm) {
        try {
            // %f under Locale.ENGLISH writes 1.2f as 1.200000, giving the style value 1.200000em.
            // This method skips the loading step.
            boolean completed = execute(String.format(Locale.ENGLISH, "document.body.style.fontSize = %f + 'em';", fontSizeEm));
            if (!completed) {
                logger.warn("Could not set fontsize: " + fontSizeEm);
            }
        } catch (Exception e) {
            logger.error("Exception in setFontSizeEm");
        }
    }

    @Override
    public void setZoom(float fontSizeEm) {
        try {
            // The value is passed to ILP_SetZoom, so 1.25 produces ILP_SetZoom(1.250000);. An
            // incomplete run is logged as a warning.
            boolean completed = execute(String.format(Locale.ENGLISH, "ILP_SetZoom(%f);", fontSizeEm));
            if (!completed) {
                logger.warn("Could not set zoomLevel: " + fontSizeEm);
            }
        } catch (Exception e) {
            logger.error("Exception in setZoom");
        }
    }

    @Override
    public void setBackgroundColorHex(String backgroundColor) {
        try {
            // The color text is escaped and assigned as the body's CSS background. This method
            // does not check its format.
            execute(String.format(Locale.ENGLISH, "document.body.style.background = '%s';", escapeJs(backgroundColor)));
        } catch (Exception e) {
            logger.error("Exception in setBackgroundColorHex", e);
        }
    }

    @Override
    public void suppressStandardContextMenu() {
        try {
            // Sets webkitTouchCallout to none on the body. Failures are only logged.
            execute("document.body.style.webkitTouchCallout='none';");
        } catch (Exception e) {
            logger.error("Exception in suppressStandardContextMenu", e);
        }
    }

    @Override
    public void setJavaScriptClickCallback(boolean activate) {
        try {
            // activate becomes 1 or 0, and an incomplete run is logged as an error rather than a
            // warning.
            boolean success = execute(String.format(Locale.ENGLISH, "ILP_SetJavaScriptClickCallback(%d);", activate ? 1 : 0));
            if (!success) {
                logger.error("Failure in setJavaScriptClickCallback");
            }
        } catch (Exception e) {
            logger.error("Exception in setJavaScriptClickCallback", e);
        }
    }

    /**
     * Returns the evaluated string unless it starts with ERR, in which case it returns an empty
     * string. Empty or null results pass through after a debug log. If evaluate or the cast
     * throws, errorString keeps its initial empty value, so an empty string is returned.
     */
    @Override
    public String getCachedClickEvent() {
        String result = "";
        String errorString = "";
        try {
            errorString = (String) evaluate(String.format(Locale.ENGLISH, "return ILP_GetCachedClickEvent();"));
            if(StringHelper.isEmpty(errorString)){
                logger.debug(String.format(Locale.ENGLISH, "Could not get cached click event. Result is empty."));
            }else if(errorString.startsWith("ERR")){
                logger.error(String.format(Locale.ENGLISH, "Could not get cached click event. Reason: %s", errorString) );
                return result;
            }
        } catch (Exception e) {
            logger.error("Exception in getCachedClickEvent", e);
        }
        result = errorString;
        return result;
    }

    @Override
    public void replaceSrcInteractiveContent(String oldSrc, String newSrc) {
        try {
            // Both the old and the new source are escaped and sent to ILP_ReplaceSrc. No loading
            // step runs first.
            execute(String.format(Locale.ENGLISH, "ILP_ReplaceSrc('%s','%s');", escapeJs(oldSrc), escapeJs(newSrc)));
        } catch (Exception e) {
            logger.error("Exception in replaceSrcInteractiveContent", e);
        }
    }

    @Override
    public void injectHtmlIntoElement(String elementId, String html) {
        try {
            // elementId is prepared by StringHelper instead of escapeJs, while the html argument
            // is escaped for its single-quoted literal.
            elementId = StringHelper.prepareStringForJavaScriptExecution(elementId);

            execute(String.format(Locale.ENGLISH, "ILP_InjectHtmlIntoElement('%s','%s');", elementId, escapeJs(html)));
        } catch (Exception e) {
            logger.error("Exception in replaceSrcInteractiveContent", e);
        }
    }

    @Override
    public void scrollToImg(String imgAccessPath) {
        try {
            assureSearchWebScriptLoaded();

            // The image access path is escaped and sent to ILP_JumpToImg after the loading step.
            final String positionImgOverlayScript = String.format(Locale.ENGLISH, "ILP_JumpToImg ('%s') ", escapeJs(imgAccessPath));
            execute(positionImgOverlayScript);
        } catch (Exception e) {
            logger.error("Exception in scrollToImg", e);
        }
    }

    /**
     * Escapes text for an ECMAScript string literal using Commons Lang, covering single and double
     * quotes, backslashes, slashes and control characters, so a'b becomes a\'b. A null input comes
     * back as null, which String.format writes as the word null.
     */
    private static String escapeJs(String value) {
        return StringEscapeUtils.escapeEcmaScript(value);
    }

    /**
     * Has an empty body in this class, so every call to it from the methods above returns
     * immediately unless a subclass overrides it.
     */
    @Override
    public void assureSearchWebScriptLoaded() {
    }

    /**
     * Has an empty body here. It is called after marking selected text and after removing a mark.
     */
    @Override
    public void clearSelection() {
    }
}
