package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.he.StringHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Scanner encapsulation class similar to the NSScanner class on iOS
 */
public class NSScanner {

    /** Whether case sensitive for scans. */
    private boolean caseSensitive = false;
    
    /** Scan Location. */
    private int scanLocation;
    
    /** The chars that should be ignore. */
    private NSCharacterSet charactersToBeSkipped;
    
    /** The text. */
    private String text;
    
    /**
     * INSTANTIATES A NEW NS SCANNER.
     * 
     * @param text
     *            the text
     */
    public NSScanner(final String text) {
        this.text = text;
    }

    /**
     * Scanner with string.
     * 
     * @param text
     *            the text
     * @return the NS scanner
     */
    public static NSScanner scannerWithString(final String text) {
        return new NSScanner(text);
    }

    /**
     * Checks if is case sensitive.
     * 
     * @return true, if is case sensitive
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Sets the case sensitive.
     * 
     * @param caseSensitive
     *            the new case sensitive
     */
    public void setCaseSensitive(final boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Checks if is at end.
     * 
     * @return true, if is at end
     */
    public boolean isAtEnd() {
        return (scanLocation >= text.length());
    }

    /**
     * Scans the next characters for a string. It sets the scan location accordingly.
     * 
     * @param s
     *            the string expected
     * @param res
     *            the result string wrapper object (may be null)
     * @return true, if successful
     */
    public boolean scanString_intoString(final String s, final StringWrapper res) {

        if (StringUtils.isBlank(s)) {
            return false;
        }

        boolean found;
        // Case sensitivity
        if (caseSensitive) {
            found = StringUtils.indexOf(text, s, scanLocation) == scanLocation;
        } else {
            found = StringUtils.indexOfIgnoreCase(text, s.toLowerCase(), scanLocation) == scanLocation;
        }

        if (found) {
            if (res != null) {
                res.stringValue = text.substring(scanLocation, scanLocation + s.length());
            }
            scanLocation = scanLocation + s.length();
        }
        return found;
    }

    /**
     * Scans the next characters for a set of characters.
     * 
     * @param chars
     *            the chars to be read
     * @param res
     *            he result string wrapper object
     * @return true, if successful
     */
    public boolean scanCharactersFromSet_intoString(final NSCharacterSet chars, final StringWrapper res) {

        boolean contained;
        int currentLoc = scanLocation;

        do {
            if (caseSensitive) {
                contained = StringHelper.indexOfAny(text, currentLoc, chars.toString(), false) == 0;
            } else {
                contained = StringHelper.indexOfAny(text, currentLoc, chars.toString(), true) == 0;
            }
            if (contained) {
                currentLoc++;
            }
        } while (contained);

        // No chars were scanned
        if (currentLoc == scanLocation) {
            return false;
        }

        if (res != null) {
            res.stringValue = text.substring(scanLocation, currentLoc);
        }
        scanLocation = currentLoc;
        return true;
    }

    /**
     * Scans the initial part of the String up to but not including the first occurrence of the specified string. If the string is not found it will simply return the complete remaining
     * string.
     * 
     * @param s
     *            the string up to which the receiver should scan
     * @param res
     *            string wrapper (may be null). Contains output string
     * @return true, if successful
     */
    public boolean scanUpToString_intoString(final String s, final StringWrapper res) {
        
        int idx;
        
        if (caseSensitive) {
            idx = StringUtils.indexOf(text, s, scanLocation);
        } else {
            idx = StringUtils.indexOfIgnoreCase(text, s, scanLocation);
        }

        if (StringUtils.isEmpty(s)) {
            idx = text.length();
        }

        boolean success = true;
        if (idx > scanLocation) {
            if (res != null) {
                res.stringValue = text.substring(scanLocation, idx);
            }
            scanLocation = idx;
        } else if (idx < 0 && scanLocation < text.length()) {
            if (res != null) {
                res.stringValue = text.substring(scanLocation);
            }
            scanLocation = text.length();
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Scans the initial part of the String up to but not including the first occurrence of the specified character from the given set of character.
     * 
     * @param chars
     *            character set to use
     * @param res
     *            string wrapper (may be null). Contains output string
     * @return true, if successful
     */
    public boolean scanUpToCharactersFromSet_intoString(final NSCharacterSet chars, final StringWrapper res) {
        int idx;
        if (caseSensitive) {
            idx = StringHelper.indexOfAny(text, scanLocation, chars.toString(), false);
        } else {
            idx = StringHelper.indexOfAny(text, scanLocation, chars.toString(), true);
        }
        if (idx + scanLocation >= scanLocation && idx > 0) {
            if (res != null) {
                res.stringValue = text.substring(scanLocation, scanLocation + idx);
            }
            scanLocation = scanLocation + idx;
        } else if (idx < 0 && scanLocation < text.length()) {
            if (res != null) {
                res.stringValue = text.substring(scanLocation);
            }
            scanLocation = text.length();
            return true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Scans a float made of digits, dots and whitespace.
     * 
     * @param value
     *            the value
     * @return true, if successful
     */
    public boolean scanFloat(final FloatWrapper value) {
        final int start = scanLocation;
        try {
            StringBuffer floatValue = new StringBuffer();
            while (scanLocation < text.length()) {
                char c = text.charAt(scanLocation);
                if (Character.isDigit(c) || c == '.' || Character.isWhitespace(c)) {
                    floatValue.append(c);
                    scanLocation++;
                } else {
                    break;
                }
            }
            value.value = Float.parseFloat(floatValue.toString().trim());
            return true;
        } catch (Exception e) {
            value.value = null;
            scanLocation = start;
            return false;
        }
    }

    /**
     * Returns the current scan location.
     * 
     * @return the int
     */
    public int scanLocation() {
        return scanLocation;
    }

    /**
     * Sets the scan location.
     * 
     * @param scanLocation
     *            the scanLocation to set
     */
    public void setScanLocation(final int scanLocation) {
        this.scanLocation = scanLocation;
    }

    /**
     * Returns the string that this scanner uses for scanning.
     * 
     * @return the string
     */
    public String string() {
        return text;
    }

    /**
     * Gets the characters to be skipped.
     * 
     * @return the charactersToBeSkipped
     */
    public NSCharacterSet getCharactersToBeSkipped() {
        return charactersToBeSkipped;
    }

    /**
     * Sets the characters to be skipped.
     * 
     * @param charactersToBeSkipped
     *            the charactersToBeSkipped to set
     */
    public void setCharactersToBeSkipped(final NSCharacterSet charactersToBeSkipped) {
        this.charactersToBeSkipped = charactersToBeSkipped;
    }

    /**
     * Returns the string value of this object.
     * 
     * @return the string object
     */
    @Override
    public String toString() {
        return new StringBuffer("NSScanner: position = " + scanLocation + " remainder = " + remainder()).toString();
    }

    /**
     * Gets the remainder of the string still to be scanned.
     * 
     * @return the string
     */
    public String remainder() {
        return text.substring(scanLocation);
    }

    /**
     * String wrapper similar to original Objective C functions to allow "output" string parameters in Java.
     */
    public static class StringWrapper {
        
        /** The string value. */
        public String stringValue = "";
    }

    /**
     * Float wrapper similar to original Objective C functions to allow "output" float parameters in Java.
     */
    public static class FloatWrapper {
        
        /** The value. */
        public Float value;
    }

    /**
     * Boolean wrapper similar to original Objective C functions to allow "output" boolean parameters in Java.
     */
    public static class BooleanWrapper {
        
        /** The boolean value. */
        public boolean booleanValue = false;
    }
}
