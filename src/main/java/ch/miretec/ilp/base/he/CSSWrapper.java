/*
 * Loads one or more stylesheets into an in-memory map from selector text to declarations, and
 * answers property lookups for ids and classes. Every line containing "{" becomes an entry per
 * comma-separated selector. When a selector repeats, the later rule or file replaces the earlier
 * one, and declarations are not merged. Lookups try the element-qualified selector first, e.g.
 * "p.note", then the bare one, e.g. ".note".
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class CSSWrapper {

    private static ILogger logger = ILPLogManager.getLogger(CSSWrapper.class);

    private List<File> cssFiles;
    /**
     * Keys are trimmed selectors, such as "#id", ".cls" or "p.cls". Values map property names to
     * values. Selectors declared together share one inner map.
     */
    private LinkedHashMap<String, HashMap<String, String>> cssMap;

    /**
     * Lines are read as UTF-8. If reading fails, the map is empty and cssFiles is left null.
     */
    public CSSWrapper(File cssFile) {
        List<String> cssFileLines = new ArrayList<String>();
        try {
            cssFileLines = FileUtils.readLines(cssFile, "UTF-8");
        } catch (IOException e) {
            logger.warn("Could not read lines of file: " + cssFile, e);
            setCssMap(new LinkedHashMap<String, HashMap<String, String>>());
            return;
        }
        this.setCssFiles(new ArrayList<File>());
        getCssFiles().add(cssFile);
        setCssMap(fileAsLinesToCssMap(cssFileLines));
    }

    /**
     * Each file is recorded in cssFiles even if it cannot be read. Unreadable files are skipped
     * with a warning, and the rest are merged in list order.
     */
    public CSSWrapper(List<File> cssFiles) {
        this.setCssFiles(new ArrayList<File>());
        setCssMap(new LinkedHashMap<String, HashMap<String, String>>());
        for (File cssFile : cssFiles) {
            getCssFiles().add(cssFile);
            List<String> cssFileLines = new ArrayList<String>();
            try {
                cssFileLines = FileUtils.readLines(cssFile, "UTF-8");
            } catch (IOException e) {
                logger.warn("Could not read lines of file: " + cssFile, e);
                continue;
            }
            if (getCssMap() == null) {
                setCssMap(fileAsLinesToCssMap(cssFileLines));
            } else {
                addLinesToCssMap(cssFileLines, getCssMap());
            }
        }
    }

    private LinkedHashMap<String, HashMap<String, String>> fileAsLinesToCssMap(List<String> cssFileLines) {
        LinkedHashMap<String, HashMap<String, String>> cssMap = new LinkedHashMap<String, HashMap<String, String>>();
        addLinesToCssMap(cssFileLines, cssMap);
        return cssMap;
    }

    private void addLinesToCssMap(List<String> cssFileLines, LinkedHashMap<String, HashMap<String, String>> cssMap) {
        for (String cssFileLine : cssFileLines) {
            if (isSelectorLine(cssFileLine)) {
                String[] selectorLines = StringHelper.extractStringFrom_until(cssFileLine, "{").split(",");
                // Declarations come from the block that starts at this line, split on ";". Each
                // part is split at ":" into a name and a value, each trimmed.
                String[] declarationLines = CSSHelper.cssDeclarationsForSelectorLineAsString(cssFileLine, cssFileLines).split(";");
                HashMap<String, String> declarations = new HashMap<String, String>();
                for (String declarationLine : declarationLines) {
                    String declaration = StringHelper.trimAll(StringHelper.extractStringFrom_until(declarationLine, ":"));
                    String declarationValue = StringHelper.trimAll(StringHelper.extractString_after(declarationLine, ":"));
                    declarations.put(declaration, declarationValue);
                }
                for (String selector : selectorLines) {
                    selector = StringHelper.trimAll(selector);
                    // put replaces any earlier entry for the same selector, so the last rule in a
                    // file, or in the file list, wins.
                    cssMap.put(selector, declarations);
                }
            } else {
                // Not an important line
            }
        }
    }

    private boolean isSelectorLine(String cssFileLine) {
        if (cssFileLine.contains("{")) {
            return true;
        } else {
            return false;
        }
    }

    public String valueForIdAndKey(String key, String idValue, String elementName) {
        return cssValueForSelectorAndKey(key, "#" + idValue, elementName);
    }

    public String valueForClassNameAndKey(String key, String className, String elementName) {
        return cssValueForSelectorAndKey(key, "." + className, elementName);
    }

    /**
     * An entry that exists but has no declarations counts as missing and falls back to the bare
     * selector. The method returns null when neither entry exists.
     */
    private String cssValueForSelectorAndKey(String key, String theSelector, String elementName) {
        /* Prefer the most specific selector */
        HashMap<String, String> attributes = getCssMap().get(elementName + theSelector);
        if (attributes == null || attributes.isEmpty()) {
            attributes = getCssMap().get(theSelector);
        }
        if (attributes == null || attributes.isEmpty()) {
            return null;
        }
        return attributes.get(key);
    }

    /**
     * Class names are tried in the order returned by orderClassNamesAccordingToPrio. The first
     * non-blank value is returned, or null if every class misses.
     */
    public String highestPrioValueForClassNamesAndKey(String[] classNameValues, String elementName, String key) {
        List<String> orderedClassNames = orderClassNamesAccordingToPrio(classNameValues, elementName);
        for (String className : orderedClassNames) {
            String value = valueForClassNameAndKey(key, className, elementName);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private List<String> orderClassNamesAccordingToPrio(String[] classNameValues, String elementName) {
        /* Keeps the order in which the class names are given */
        return Arrays.asList(classNameValues);
    }

    public LinkedHashMap<String, HashMap<String, String>> getCssMap() {
        return cssMap;
    }

    public void setCssMap(LinkedHashMap<String, HashMap<String, String>> cssMap) {
        this.cssMap = cssMap;
    }

    public List<File> getCssFiles() {
        return cssFiles;
    }

    public void setCssFiles(List<File> cssFiles) {
        this.cssFiles = cssFiles;
    }

}
