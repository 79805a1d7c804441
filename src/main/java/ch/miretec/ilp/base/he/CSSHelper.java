/*
 * Resolves CSS property values for XHTML elements and edits stylesheets and the class and style
 * attributes of elements. Lookups start from the `<link>` elements found by getCssFiles. A file is
 * chosen by a text search, and the rule is then read line by line through
 * cssAttributesAsPropertiesForSelector and cssDeclarationsForSelectorLineAsString. Value
 * resolution always tries the inline style first, then the id, then the classes, and in the
 * file-based overload finally the element name. The stylesheet rewriting methods read the whole
 * file, apply a regex or per-line rewrite, and write the result back to the same file.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CSSHelper {

    private static ILogger logger = ILPLogManager.getLogger(CSSHelper.class);

    /**
     * Only `<link>` elements inside the XHTML-namespaced head whose href ends in ".css" are
     * collected, in document order. Each href is resolved against the directory containing
     * htmlFile. A link without href yields that directory itself.
     */
    public static List<File> getCssFiles(GDataXMLElement htmlElement, File htmlFile) {
        /* Initialize the namespace map */
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("_def_ns", "http://www.w3.org/1999/xhtml");
        map.put("epub", "http://www.idpf.org/2007/ops");
        String xPath = "//_def_ns:head/_def_ns:link[ends-with(@href, '.css')]";
        List<GDataXMLElement> cssLinkList = htmlElement.nodesForXPath(xPath, map);
        List<File> files = new ArrayList<File>();
        for (GDataXMLElement link : cssLinkList) {
            String path = link.attributeForName_defaultValue("href", "");
            files.add(new File(htmlFile.getParentFile(), path));
        }
        return files;
    }

    /**
     * Every linked stylesheet is searched for "#name" or ".name" not followed by a word character
     * or hyphen, so "box" matches ".box {" but not ".boxed". The loop does not stop at a hit, so
     * the last matching file in link order is returned. It returns null if none match. Unreadable
     * files are logged and skipped.
     */
    public static File retrieveCssFileForRootAndClassNameOrId(String className, GDataXMLElement htmlRoot, File htmlFile) {
        File correctCssFile = null;
        for (File cssFile : getCssFiles(htmlRoot, htmlFile)) {
            try {
                if (Pattern.compile("[#.]" + Pattern.quote(className) + "(?![\\w-])").matcher(FileHelper.contentsOfFile(cssFile)).find()) {
                    correctCssFile = cssFile;
                }
            } catch (IOException e) {
                logger.warn("Could not read contents of file: " + cssFile, e);
            }
        }
        return correctCssFile;
    }

    /**
     * This is a plain substring test on the file text, so any stylesheet containing the element
     * name anywhere (in a selector, property or value) is included. Files keep link order.
     */
    public static List<File> retrieveCssFileForRootAndElementName(String elementName, GDataXMLElement htmlRoot, File htmlFile) {
        List<File> correctCssFiles = new ArrayList<File>();
        for (File cssFile : getCssFiles(htmlRoot, htmlFile)) {
            try {
                if (FileHelper.contentsOfFile(cssFile).contains(elementName)) {
                    correctCssFiles.add(cssFile);
                }
            } catch (IOException e) {
                logger.warn("Could not read contents of file: " + cssFile, e);
            }
        }
        return correctCssFiles;
    }

    /**
     * The cssFile argument is only passed on as the file whose parent directory resolves the link
     * hrefs. Precedence is inline style, then id rule, then class rules, then element-name rule.
     * The result is blank or null when nothing matches.
     */
    public static String getCssValueForKeyForElement(GDataXMLElement element, GDataXMLElement htmlTree, String key, File cssFile, String fileEncoding) {
        String cssValue = getInlineCssPropertyValueForKey(key, element);
        if (StringUtils.isNotBlank(cssValue)) {
            return cssValue;
        }

        if (StringUtils.isBlank(cssValue)) {
            String htmlElementId = element.attributeForName_defaultValue("id", "");
            if (StringUtils.isNotBlank(htmlElementId)) {
                // A null file from the search is accepted here, because
                // cssAttributesAsPropertiesForSelector returns null for it.
                File htmlCssFile = CSSHelper.retrieveCssFileForRootAndClassNameOrId(htmlElementId, htmlTree, cssFile);
                Properties cssProperties = cssAttributesAsPropertiesForId(htmlElementId, element.getName(), htmlCssFile, fileEncoding);
                if (cssProperties != null) {
                    cssValue = cssProperties.getProperty(key);
                }
            }
        }

        if (StringUtils.isBlank(cssValue)) {
            {
                String concatenatedClassValue = element.attributeForName_defaultValue("class", "");
                if (StringUtils.isNotBlank(concatenatedClassValue)) {
                    // Classes are tried in attribute order and the first non-blank value wins.
                    // Splitting on single spaces means repeated spaces produce empty class names.
                    String[] classValues = concatenatedClassValue.split(" ");
                    for (String classValue : classValues) {
                        File htmlCssFile = CSSHelper.retrieveCssFileForRootAndClassNameOrId(classValue, htmlTree, cssFile);
                        if (htmlCssFile != null) {
                            Properties cssProperties = cssAttributesAsPropertiesForClassname(classValue, element.getName(), htmlCssFile, fileEncoding);
                            if (cssProperties != null) {
                                cssValue = cssProperties.getProperty(key);
                                if (StringUtils.isNotBlank(cssValue)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (StringUtils.isBlank(cssValue)) {
            List<File> htmlCssFiles = CSSHelper.retrieveCssFileForRootAndElementName(element.getName(), htmlTree, cssFile);
            if (htmlCssFiles == null || htmlCssFiles.isEmpty()) {
                return cssValue;
            }
            // The last file containing the element name is used, which matches the last-wins
            // choice made for ids and classes.
            File htmlCssFile = htmlCssFiles.get(htmlCssFiles.size() - 1);
            Properties cssProperties = cssAttributesAsPropertiesForElementName(element.getName(), htmlCssFile, fileEncoding);
            if (cssProperties == null) {
                return cssValue;
            }
            cssValue = cssProperties.getProperty(key);
            if (StringUtils.isNotBlank(cssValue)) {
            }
        }
        return cssValue;
    }

    /**
     * Unlike the file-based overload, this one consults no element-name rules. It returns null
     * rather than a blank string when neither the inline style, the id nor the classes give a
     * value.
     */
    public static String getCssValueForKeyForElement(GDataXMLElement element, String key, CSSWrapper cssWrapper, String fileEncoding) {
        /* Inline style attributes take precedence */
        String cssValue = getInlineCssPropertyValueForKey(key, element);
        if (StringUtils.isNotBlank(cssValue)) {
            return cssValue;
        }

        /* Check Css, prefer Id over class */
        String htmlElementId = element.attributeForName_defaultValue("id", "");
        if (StringUtils.isNotBlank(htmlElementId)) {
            String valueForKey = cssWrapper.valueForIdAndKey(key, htmlElementId, element.getName());
            if (StringUtils.isNotBlank(valueForKey)) {
                return valueForKey;
            }
        }

        String concatenatedClassValue = element.attributeForName_defaultValue("class", "");
        if (StringUtils.isNotBlank(concatenatedClassValue)) {
            String valueForKey = cssWrapper.highestPrioValueForClassNamesAndKey(concatenatedClassValue.split(" "), element.getName(),
                    key);
            if (StringUtils.isNotBlank(valueForKey)) {
                return valueForKey;
            }
        }
        return null;
    }

    /**
     * Parses the style attribute as "name:value" pairs separated by ";". A missing style attribute
     * yields "", while a style without the key yields whatever getProperty returns for an absent
     * key.
     */
    private static String getInlineCssPropertyValueForKey(String key, GDataXMLElement element) {
        return element.attributeForName("style") != null ? ConverterUtil.convertStringToProperties(
                element.attributeForName("style").getValue(), ";", ":", false).getProperty(key) : "";
    }

    private static Properties cssAttributesAsPropertiesForElementName(String elementName, File htmlCssFile, String fileEncoding) {
        return cssAttributesAsPropertiesForSelector(elementName, elementName, htmlCssFile, fileEncoding);
    }

    public static Properties cssAttributesAsPropertiesForClassname(String className, String elementName, File htmlCssFile, String fileEncoding) {
        return cssAttributesAsPropertiesForSelector("." + className, elementName, htmlCssFile, fileEncoding);
    }

    public static Properties cssAttributesAsPropertiesForId(String idName, String elementName, File htmlCssFile, String fileEncoding) {
        return cssAttributesAsPropertiesForSelector("#" + idName, elementName, htmlCssFile, fileEncoding);
    }

    /**
     * Only lines that contain the selector text are inspected. The part before "{" is split on
     * commas, and each piece must equal the selector exactly or the element name prefixed to it,
     * e.g. ".note" or "p.note" for selector ".note" and element "p". The first such line wins. A
     * missing or unreadable file, or no exact match, returns null.
     */
    public static Properties cssAttributesAsPropertiesForSelector(String selector, String elementName, File htmlCssFile, String fileEncoding) {
        if (htmlCssFile == null) {
            return null;
        }
        String fileContent = null;
        try {
            fileContent = FileHelper.contentsOfFile(htmlCssFile, fileEncoding);
        } catch (Exception e) {
            logger.warn("Could not read file as string: '" + htmlCssFile + "'.", e);
            return null;
        }
        List<String> cssFileLines = new ArrayList<String>(Arrays.asList(fileContent.split("\n")));
        for (String cssFileLine : cssFileLines) {
            if (!cssFileLine.contains(selector)) {
                continue;
            } else {
                String[] selectorDefLines = StringHelper.extractStringFrom_until(cssFileLine, "{").split(",");
                for (String selectorDefLine : selectorDefLines) {
                    selectorDefLine = selectorDefLine.trim();
                    String elementNameRemovedSelectorDefLine = StringHelper.trimAll(selectorDefLine);
                    if (elementNameRemovedSelectorDefLine.equals(selector) || elementNameRemovedSelectorDefLine.equals(elementName + selector)) {
                        return ConverterUtil.convertStringToProperties(cssDeclarationsForSelectorLineAsString(cssFileLine, cssFileLines),
                                ";", ":", false);
                    } else {
                        /* Not an exact match */
                    }
                }
            }
        }
        logger.warn("Could not get css attributes as properties for selector '" + selector + "' and file '" + htmlCssFile + "'.");
        return null;
    }

    /**
     * The declaration block starts at the first line equal to cssFileLine, so identical selector
     * lines always resolve to the first one. Text after the first "{" is kept, and collection
     * stops at the first "}" once inside the block. Blank lines are skipped. Example: "p {",
     * "color: red;", "}" gives "color: red;", and the single line "p { color: red; }" gives "
     * color: red; ".
     */
    public static String cssDeclarationsForSelectorLineAsString(String cssFileLine, List<String> cssFileLines) {
        StringBuilder declarationsAsString = new StringBuilder();
        int startIndex = cssFileLines.indexOf(cssFileLine);
        boolean changeAtEnd = false;
        for (int i = startIndex; i < cssFileLines.size(); i++) {
            String processedLine = cssFileLines.get(i);
            if (StringUtils.isBlank(processedLine)) {
                continue;
            } else {
                if (processedLine.contains("{") && !changeAtEnd) {
                    changeAtEnd = true;
                    processedLine = StringHelper.extractPostfixAfter(processedLine, "{");
                }
                if (processedLine.contains("}") && changeAtEnd) {
                    declarationsAsString.append(StringHelper.extractStringFrom_until(processedLine, "}"));
                    break;
                } else {
                    declarationsAsString.append(processedLine);
                }
            }
        }
        return declarationsAsString.toString();
    }

    /**
     * Falls back exactly one level, to the direct parent, and not at all when that parent is body.
     */
    public static String getCssValueForKeyFromElementOrParent(GDataXMLElement element, GDataXMLElement htmlTree, String key,
            File cssFile, String fileEncoding) {
        String cssValue = getCssValueForKeyForElement(element, htmlTree, key, cssFile, fileEncoding);
        if (StringUtils.isBlank(cssValue)) {
            GDataXMLElement parent = element.parent();
            if (!parent.getName().equals("body") && StringUtils.isBlank(cssValue)) {
                cssValue = getCssValueForKeyForElement(parent, htmlTree, key, cssFile, fileEncoding);
            }
        }
        return cssValue;
    }

    /**
     * Only occurrences of "#oldId" followed by whitespace, a comma or "{" are replaced. The
     * captured delimiter is put back, so "#a {" becomes "#b {" while "#abc {" is left unchanged. A
     * read failure leaves the file untouched.
     */
    public static void replaceIdSelectorInStyleSheet(String oldId, String newId, GDataXMLElement htmlRoot, File stylesheet,
            String fileEncoding) {
        File htmlCssFile = retrieveCssFileForRootAndClassNameOrId(oldId, htmlRoot, stylesheet);
        if (htmlCssFile == null) {
            return;
        }

        String fileContent = null;
        try {
            fileContent = FileHelper.contentsOfFile(htmlCssFile, fileEncoding);
        } catch (Exception e) {
            logger.warn("Could not read file as string: '" + htmlCssFile + "'.");
        }
        if (fileContent != null) {
            String fileContentGroomed = fileContent.replaceAll("#" + oldId + "(\\s|,|\\{)", "#" + newId + "$1");
            try {
                FileHelper.writeFile(htmlCssFile, fileContentGroomed);
            } catch (IOException e) {
                logger.error("Could not write css file: " + htmlCssFile, e);
            }
        }
    }

    /**
     * The element's id attribute is removed and the value is appended to its class before the
     * stylesheet lookup. The element is therefore changed even when no stylesheet contains the id.
     */
    public static void replaceIdAddClassForExistingIdAndAddInStylesheet(String identifier, GDataXMLElement element,
            GDataXMLElement htmlRoot, File stylesheet, String fileEncoding) {
        String idName = element.attributeForName_defaultValue("id", "");
        if (StringUtils.isBlank(idName)) {
            return;
        }

        element.removeAttributeForName("id");
        addAttributeValueToAttributeWithName(element, "class", idName, false);
        File htmlCssFile = retrieveCssFileForRootAndClassNameOrId(idName, htmlRoot, stylesheet);
        if (htmlCssFile == null) {
            logger.debug("Did not find css file for class name or id '" + idName + "'.");
            return;
        }

        String fileContent = null;
        try {
            fileContent = FileHelper.contentsOfFile(htmlCssFile, fileEncoding);
        } catch (Exception e) {
            logger.warn("Could not read file as string: '" + htmlCssFile + "'.", e);
        }
        if (fileContent != null) {
            /* Match the whole ID name */
            String fileContentGroomed = fileContent.replaceAll("(#" + idName + ")(\\s|,|\\{)",
                    "$1, " + element.getName() + "#" + identifier + "." + idName + "$2");
            try {
                FileHelper.writeFile(htmlCssFile, fileContentGroomed);
            } catch (IOException e) {
                logger.error("Could not write css file: " + htmlCssFile, e);
            }
        }
    }

    /**
     * Attributes with the same name overwrite earlier ones, because setProperty replaces the
     * value.
     */
    public static Properties getAttributesAsProperties(List<GDataXMLAttribute> childAttributes) {
        Properties attributes = new Properties();
        for (GDataXMLAttribute attribute : childAttributes) {
            attributes.setProperty(attribute.getName(), attribute.getValue());
        }
        return attributes;
    }

    /**
     * A new attribute gets the value as given, plus a trailing ";" when append is true and it is
     * missing. An existing attribute is extended by addAttributeValue.
     */
    public static void addAttributeValueToAttributeWithName(GDataXMLElement element, String attribute, String value, Boolean append) {
        if (element.attributeForName(attribute) == null) {
            String newValue = value;
            if (!value.endsWith(";") && append) {
                newValue = value + ";";
            }
            element.addAttribute(new GDataXMLAttribute(attribute, newValue));
        } else {
            addAttributeValue(element.attributeForName(attribute), value, append);
        }
    }

    public static void addStyleAttributeValue(GDataXMLElement element, String value) {
        addAttributeValueToAttributeWithName(element, "style", value, true);
    }

    public static void addCSSClassName(GDataXMLElement element, String value) {
        addAttributeValueToAttributeWithName(element, "class", value, false);
    }

    /**
     * A non-empty value that does not already end in a space gets a space separator first, so
     * class "a" plus "b" becomes "a b". When append is true the added part is closed with ";", so
     * style "color:red;" plus "top:0" becomes "color:red; top:0;".
     */
    public static void addAttributeValue(GDataXMLAttribute attribute, String value, Boolean append) {
        if (attribute != null && !attribute.getValue().isEmpty() && !attribute.getValue().endsWith(" ")) {
            /* Add space to attribute to allow successive appends */
            attribute.setValue(attribute.getValue() + " ");
        }

        String toAppend = value;

        if (append) {
            if (!toAppend.endsWith(";")) {
                toAppend += ";";
            }
        }

        String newValue = attribute.getValue() + toAppend;
        attribute.setValue(newValue);
    }

    /**
     * Works line by line, so only selectors written on the same line as "{" are prefixed. Every
     * line, including the last, is written back ending in "\n".
     */
    public static void addAdditionalSelectorToAllDeclarationsInFile(File cssFile, String additionalSelector) {
        String fileContent = null;
        try {
            fileContent = FileHelper.contentsOfFile(cssFile);
        } catch (IOException e) {
            logger.error("Could not read file as string: '" + cssFile + "'. Not adding additional selector.", e);
            return;
        }

        List<String> cssFileLines = new ArrayList<String>(Arrays.asList(fileContent.split("\n")));
        StringBuilder updatedString = new StringBuilder();
        for (String line : cssFileLines) {
            if (line.contains("{")) {
                String selector = StringHelper.extractStringFrom_until(line, "{");
                String[] innerSelectors = selector.split(",");
                StringBuilder newInnerSelector = new StringBuilder();
                for (String innerSelector : innerSelectors) {
                    // Pieces are rejoined with a bare comma. With prefix ".scope", the selector
                    // text "h1,p" becomes ".scope h1,.scope p".
                    String newInner = additionalSelector + " " + innerSelector;
                    // Special case for at-rules like '@font-face' or '@media' and keyframe steps that can not be combined with other selectors
                    if (!selector.trim().startsWith("@") && !innerSelector.trim().matches("from|to|[\\d.]+%")) {
                        innerSelector = newInner;
                    }
                    if (newInnerSelector.length() > 0) {
                        newInnerSelector.append(",");
                    }
                    newInnerSelector.append(innerSelector);
                }
                // String.replace substitutes every occurrence of the selector text on the line,
                // not just the first.
                String newLine = line.replace(selector, newInnerSelector.toString());
                updatedString.append(newLine + "\n");
            } else {
                updatedString.append(line + "\n");
            }
        }

        try {
            FileHelper.writeFile(cssFile, updatedString.toString());
        } catch (IOException e) {
            logger.error("Could not write css File after adding additional selector. File: " + cssFile, e);
        }
    }
}
