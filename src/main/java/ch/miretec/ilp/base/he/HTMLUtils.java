/*
 * Converts between HTML, plain text, escaped text and RTF using a small scanner-driven parser. The
 * two plain-text converters share one loop: copy text up to the next "<" or whitespace, drop the
 * tag, and collapse whitespace runs to one space. stringByConvertingHTMLToPlainText then decodes
 * entities and trims; prettyPrintHTMLToPlainText instead adds line breaks, list dashes and table
 * bars and keeps the result untrimmed. htmlContainsTextOrObjects builds on the first converter.
 * Tag removal by name, newline-to-break conversion and RTF-to-HTML conversion through the org.rtf
 * reader and formatter stand apart from that loop.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSCharacterSet;
import ch.miretec.ilp.base.fo.NSScanner;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.rtf.RtfHtml;
import org.rtf.RtfParseException;
import org.rtf.RtfReader;

public class HTMLUtils {

    /**
     * Shared logger, used only by rtfToHtml to report RTF parse failures.
     */
    private static ILogger logger = ILPLogManager.getLogger(HTMLUtils.class); 
    /**
     * Platform line separator, so prettyPrintHTMLToPlainText emits "\r\n" on Windows and "\n"
     * elsewhere, while stringByConvertingHTMLToPlainText always uses a literal "\n".
     */
    private static final String CRLF = System.getProperty("line.separator");

    /**
     * Returns true if the specified html contains any text or objects
     *
     * @param html
     * @return Returns true if the specified html contains any text or objects
     */
    public static boolean htmlContainsTextOrObjects(String html)
    {
        // Null yields false here, although stringByConvertingHTMLToPlainText would return null for
        // it.
        if (html == null)
            return false;
        
        // Checked on the raw markup before conversion, because links and images may carry no text
        // and would vanish from the plain-text result. The test is a case-sensitive substring
        // match.
        if (html.contains("<a") || html.contains("<img"))
            return true;
        
        // Tags, comments and whitespace are stripped and the result is trimmed, so only visible
        // characters or decoded entities survive.
        String htmlSkeleton = HTMLUtils.stringByConvertingHTMLToPlainText(html);

        // Empty means the markup held only tags, comments or whitespace, e.g. "<p> </p>" gives ""
        // and so false.
        return htmlSkeleton.length() > 0;
    }
	
    /**
     * converts html to plain text, it removes all html tags and converts all html entities.
     * This method does not try to intelligently add spaces or newlines. If you want it to look like the original html
     * check prettyPrintHTMLToPlainText.
     *
     * @param html
     * @return converted html String
     */
    public static String stringByConvertingHTMLToPlainText(String html) {
        // Null input is passed back as null, unlike prettyPrintHTMLToPlainText, which returns "".
        if (html == null) return null;
        
        // Text scanning stops at "<" or at any of these whitespace characters, so each whitespace
        // run is handled by the collapsing branch at the bottom of the loop.
        NSCharacterSet htmlBreakSet   = NSCharacterSet.characterSetWithCharactersInString(String.format(Locale.ENGLISH, "< \t\n\r%C%C%C%C", (char)0x00000085, (char)0x0000000C, (char)0x00002028, (char)0x00002029));
        // The same whitespace characters as htmlBreakSet without "<"; runs made of them collapse
        // to a single space.
        NSCharacterSet whitespaceSet  = NSCharacterSet.characterSetWithCharactersInString(String.format(Locale.ENGLISH, " \t\n\r%C%C%C%C", (char)0x00000085, (char)0x0000000C, (char)0x00002028, (char)0x00002029));
        // ASCII letters only, so a closing tag name stops at the first digit or other character,
        // e.g. "</h1>" scans as "h".
        NSCharacterSet letterSet      = NSCharacterSet.characterSetWithCharactersInString("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        
        char[] htmlChars = html.toCharArray();
        // Sized to the input length because the output can only be shorter, apart from the few
        // inserted spaces and line breaks.
        StringBuffer resultBuffer = new StringBuffer(htmlChars.length);
        
        NSScanner scanner  = new NSScanner(html);
        // With nothing skipped automatically, every whitespace character stays visible to the
        // scanning calls below.
        scanner.setCharactersToBeSkipped(null);
        scanner.setCaseSensitive(true);
        
        NSScanner.StringWrapper tagWrapper = new NSScanner.StringWrapper();
        NSScanner.StringWrapper textWrapper = new NSScanner.StringWrapper();
        
        // True right after a collapsed space has been written; it stops a second space while
        // whitespace runs follow each other with no text or tag between them.
        boolean lastWhiteSpace = false;
        
        do {

            /*
             * Scan all non tag characters and append them to the output
             */
            if (scanner.scanUpToCharactersFromSet_intoString(htmlBreakSet, textWrapper)) {
                
            	// Text between tags is copied verbatim, entities included; they are decoded only
            	// at the end.
            	resultBuffer.append(textWrapper.stringValue);
                // Cleared so a later failed scan cannot append this same text a second time.
                textWrapper.stringValue = null;
                lastWhiteSpace = false;
            }
            
            /*
             * Scan the tags and remove the tags themselves.
             */
            
            if (scanner.scanString_intoString("<", null)) {
                
                // A comment is dropped up to and including "-->"; when the terminator is missing,
                // the rest of the input is consumed as comment.
                if (scanner.scanString_intoString("!--", null)) {
                    
                    // Scan comment
                    scanner.scanUpToString_intoString("-->", null);
                    scanner.scanString_intoString("-->", null);
                    
                } else {
                    
                    // Closing tags get special treatment: a separating space and, for some names,
                    // a line break.
                    if (scanner.scanString_intoString("/", null)) { // Scan tag character
                        
                        // Scan name of the tag
                        
                        tagWrapper.stringValue = "";
                        // Only the letters of the name are scanned here, so for "</td >" the name
                        // is "td" and the rest is consumed at the ">" scan below.
                        if (scanner.scanCharactersFromSet_intoString(letterSet, tagWrapper)) {
                            
                            // Lowercased so "</SPAN>" and "</span>" match the same inline list.
                            String scannedTag = tagWrapper.stringValue.toLowerCase();
                            
                            // Closing inline elements add no space, so "<b>Hi</b>there" stays
                            // "Hithere", while a block end such as "</p>" separates:
                            // "<p>Hello</p><p>World</p>" becomes "Hello World " before the final
                            // trim.
                            if (!(    scannedTag.equals("a")                         
                                    || scannedTag.equals("b")
                                    || scannedTag.equals("i")
                                    || scannedTag.equals("q")
                                    || scannedTag.equals("span")
                                    || scannedTag.equals("em")
                                    || scannedTag.equals("strong")
                                    || scannedTag.equals("cite")
                                    || scannedTag.equals("abbr")
                                    || scannedTag.equals("acronym")
                                    || scannedTag.equals("label")
                                )) {
                             // Place space before removing end tag
                             
                               if (resultBuffer.length() > 0 && scanner.isAtEnd() == false ) {
                                    // Never at the very start of the output, and not when the
                                    // scanner has reached the end of the input.
                                    resultBuffer.append(" ");
                                }
                            }
                            
                        } else {
                        
                            // Place space before removing end tag
                            
                           if (resultBuffer.length() > 0 && scanner.isAtEnd() == false ) {
                                // Reached for closing tags whose name does not start with an ASCII
                                // letter, e.g. "</>"; they are treated like block ends.
                                resultBuffer.append(" ");
                            }
                            
                        }	
                        
                        // "</br>" gives a space followed by a newline.
                        if (tagWrapper.stringValue.equalsIgnoreCase("br")) {
                            // The newline is added as a literal "\n", not through the platform
                            // CRLF constant.
                            resultBuffer.append("\n");
                        }
                        // Line break after a closing list
                        if (tagWrapper.stringValue.equalsIgnoreCase("ol") || tagWrapper.stringValue.equalsIgnoreCase("ul")) {
                            // A closing list gets a trailing newline so following text does not
                            // run onto the last item line.
                            resultBuffer.append("\n");
                        }
                        // Reset so the checks after the ">" scan do not see the closing name again
                        // and add a second newline for "</br>".
                        tagWrapper.stringValue = "";
                    }
                    
                    // Scan name of the tag and attributes
                    scanner.scanUpToString_intoString(">", tagWrapper);
                    
                    // The ">" is consumed, but a missing ">" is tolerated and scanning simply
                    // continues.
                    scanner.scanString_intoString(">", null);
                    
                    // Only an exact "<br>" (in any case) produces a newline here.
                    if (tagWrapper.stringValue.equalsIgnoreCase("br")) {
                        resultBuffer.append("\n");
                    }
                    
                    if (tagWrapper.stringValue.equalsIgnoreCase("li")) {
                        // Each list item starts on a new line with a dash, e.g. "<li>A" gives "\n-
                        // A".
                        resultBuffer.append("\n- ");
                    }
                }
                
                // After any tag a following whitespace run may write one space again.
                lastWhiteSpace = false;
                
            } else {
                // Only reached when no "<" follows, which means the text scan stopped at
                // whitespace. Leading whitespace is dropped because the buffer is still empty, and
                // trailing whitespace because the scanner is then at the end.
                if (scanner.scanCharactersFromSet_intoString(whitespaceSet, null)) {
                    if (resultBuffer.length() > 0 && scanner.isAtEnd() == false) {
                        if (lastWhiteSpace == false) {
                        	resultBuffer.append(" ");
                            lastWhiteSpace = true;
                        }
                    }
                }
            }
            
        } while (scanner.isAtEnd() == false);
        
        
        // Entities are decoded only after tags are removed, so "&lt;b&gt;" ends up as the literal
        // text "<b>" instead of being stripped.
        String finalResult = HTMLUtils.stringByDecodingHTMLEntities(resultBuffer.toString());
        // Trimming happens after entity decoding, so spaces produced by decoding are trimmed as
        // well.
        finalResult = StringHelper.trimAll(finalResult);
        return finalResult;
    }
	
    /**
     * Same scanning loop as stringByConvertingHTMLToPlainText, but it lays out headings, list
     * items, table rows and cells and horizontal rules with platform line breaks. Null gives "".
     * The result is decoded but never trimmed, so leading or trailing breaks remain.
     */
    public static String prettyPrintHTMLToPlainText(String html)
    {
        if (html == null)
            return "";
        
        NSCharacterSet htmlBreakSet = NSCharacterSet.characterSetWithCharactersInString(String.format(Locale.ENGLISH,"< \t\n\r%C%C%C%C", (char)0x00000085, (char)0x0000000C, (char)0x00002028, (char)0x00002029));
        // Uses the scanner library's own whitespace-and-newline set rather than the explicit list
        // in htmlBreakSet.
        NSCharacterSet whitespaceSet = NSCharacterSet.whitespaceAndNewlineCharacterSet();
        NSCharacterSet letterSet = NSCharacterSet.characterSetWithCharactersInString("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        
        char[] htmlChars = html.toCharArray();
        StringBuffer resultBuffer = new StringBuffer(htmlChars.length);
        
        NSScanner scanner  = new NSScanner(html);
        scanner.setCharactersToBeSkipped(null);
        scanner.setCaseSensitive(true);
        
        NSScanner.StringWrapper tagWrapper = new NSScanner.StringWrapper();
        NSScanner.StringWrapper textWrapper = new NSScanner.StringWrapper(); 
        // Set once a collapsed space has been written, and cleared again by text or by any tag.
        boolean lastWhiteSpace = false;
        do {
            
            /*
             * Scan all non tag characters and append them to the output
             */
            if (scanner.scanUpToCharactersFromSet_intoString(htmlBreakSet, textWrapper))
            {
                resultBuffer.append(textWrapper.stringValue);
                textWrapper.stringValue = null;
                
                lastWhiteSpace = false;
            }
            
            /*
             * Scan the tags and remove the tags themselves.
             */
            
            if (scanner.scanString_intoString("<", null))
            {
                // Comment bodies are dropped; an unterminated comment consumes the rest of the
                // input.
                if (scanner.scanString_intoString("!--", null))
                {
                    // Scan comment
                    scanner.scanUpToString_intoString("-->", null);
                    scanner.scanString_intoString("-->", null);
            
                }
                else
                {
                    if (scanner.scanString_intoString("/", null)) // Scan tag character
                    {
                        // Scan name of the tag
                        
                        tagWrapper.stringValue = "";
                        // The name stops at the first non-letter, which lets the "h" check below
                        // match any numbered heading close such as "</h2>".
                        if (scanner.scanCharactersFromSet_intoString(letterSet, tagWrapper))
                        {
                            String scannedTag = tagWrapper.stringValue.toLowerCase();
                            // Inline closing tags add no space, matching the list used in
                            // stringByConvertingHTMLToPlainText.
                            if (!(    scannedTag.equals("a")                         
                                    || scannedTag.equals("b")
                                    || scannedTag.equals("i")
                                    || scannedTag.equals("q")
                                    || scannedTag.equals("span")
                                    || scannedTag.equals("em")
                                    || scannedTag.equals("strong")
                                    || scannedTag.equals("cite")
                                    || scannedTag.equals("abbr")
                                    || scannedTag.equals("acronym")
                                    || scannedTag.equals("label")
                                ))
                            {
                                // Place space before removing end tag
                                if (resultBuffer.length() > 0 && scanner.isAtEnd() == false )
                                    resultBuffer.append(" ");
                            }
                            
                        }
                        else
                        {
                        // Place space before removing end tag
                            if (resultBuffer.length() > 0 && scanner.isAtEnd() == false )
                                resultBuffer.append(" ");
                        
                        }
                    
                        // Only this check ignores case; "</h3>" scans as "h" and gives a space
                        // plus two line breaks, an empty line after the heading.
                        if (tagWrapper.stringValue.equalsIgnoreCase("h"))
                            resultBuffer.append(CRLF + CRLF);
                        // The checks from here on use case-sensitive startsWith on the
                        // letters-only name, so "</li>" matches but "</LI>" does not.
                        if  (tagWrapper.stringValue.startsWith("li"))
                            resultBuffer.append(CRLF);
                        if  (tagWrapper.stringValue.startsWith("tr"))
                            resultBuffer.append(CRLF);
                        // Closing a cell writes a bar separator. "<tr><td>A</td><td>B</td></tr>"
                        // becomes a line break, "|A  | B  | ", a space and another line break.
                        if  (tagWrapper.stringValue.startsWith("td"))
                            resultBuffer.append(" | ");
                        if (tagWrapper.stringValue.startsWith("br"))
                            resultBuffer.append(CRLF);
                        if (tagWrapper.stringValue.startsWith("ol") || tagWrapper.stringValue.startsWith("ul"))
                            resultBuffer.append(CRLF);
                        // Cleared so the opening-tag checks below do not react to this closing
                        // name again.
                        tagWrapper.stringValue = "";
                    }
                
                    // Scan name of the tag and attributes
                    scanner.scanUpToString_intoString(">", tagWrapper);
                
                    scanner.scanString_intoString(">", null);
                    
                    // Case-insensitive exact match, so only a bare "<h>" matches; numbered
                    // openings such as "<h2>" do not.
                    if (tagWrapper.stringValue.equalsIgnoreCase("h"))
                        resultBuffer.append(CRLF);
                    
                    if (tagWrapper.stringValue.startsWith("br"))
                        resultBuffer.append(CRLF);
                    
                    // "<ul><li>A</li><li>B</li></ul>" puts each item on its own line prefixed " -
                    // ", with an empty line between items, because each "</li>" also adds a break.
                    if (tagWrapper.stringValue.startsWith("li"))
                        resultBuffer.append(CRLF + " - ");
                    
                    // A new row starts on a fresh line with a leading bar; cells then append " | "
                    // as they close.
                    if (tagWrapper.stringValue.startsWith("tr"))
                        resultBuffer.append(CRLF + "|");
                
                    // A horizontal rule becomes a line of 25 dashes with a line break on each
                    // side.
                    if (tagWrapper.stringValue.startsWith("hr"))
                        resultBuffer.append(CRLF + "-------------------------" + CRLF);
                     
                    
                }
            
                // Any tag ends the current whitespace run, so whitespace after it may write a
                // space again.
                lastWhiteSpace = false;
            
            }
            else if (scanner.scanCharactersFromSet_intoString(whitespaceSet, null))
            {
                // Leading whitespace and whitespace at the very end of the input are not written.
                if (resultBuffer.length() > 0 && scanner.isAtEnd() == false)
                {
                    if (lastWhiteSpace == false )
                    {
                        resultBuffer.append(" ");
                        lastWhiteSpace = true;
                    }
                }
            }
            
            
        } while (scanner.isAtEnd() == false);
        
        // Entities are decoded after tags are removed, so encoded markup such as "&lt;b&gt;" comes
        // out as literal text. There is no trimming here.
        String finalResult = stringByDecodingHTMLEntities(resultBuffer.toString());
        
        return finalResult;
    }
    
    /**
     * Converts all the HTML entities to their corresponding characters
     *
     * @param text
     * @return Returns the converted version of the String
     */
    public static String stringByDecodingHTMLEntities(String text) {
        // Decoding is one pass, so "&amp;lt;" becomes "&lt;" and not "<".
        return StringEscapeUtils.unescapeHtml4(text);
    }
	
    /**
     * Converts special characters to their corresponding HTML entities
     *
     * @param text
     * @return Returns the converted version of the String
     */
    public static String stringByEncodingHTMLEntities(String text) {
        // Escapes markup-significant and non-ASCII characters, e.g. "a < b & c" becomes "a &lt; b
        // &amp; c".
        return StringEscapeUtils.escapeHtml4(text);
    }
    
    /**
     * Returns a converted version of the string where all newlines are replaced with <br />.
     *
     * @param string
     * @return Returns a converted version of string
     */
    public static String stringWithNewLinesAsBRs(String string) {
     
        // Splits the input on newline characters and writes one "<br />" per break, keeping the
        // text between them.
        NSScanner scanner = new NSScanner(string);
        // No automatic skipping, so spaces and the newline characters reach the explicit scans.
        scanner.setCharactersToBeSkipped(null);
        
        StringBuffer buffer = new StringBuffer();
        NSScanner.StringWrapper wrapper = new NSScanner.StringWrapper();
        // Each character in this set counts as one line break, except that "\r\n" is handled as a
        // pair below.
        NSCharacterSet newlines = NSCharacterSet.characterSetWithCharactersInString(String.format(Locale.ENGLISH, "\n\r%c%c%c%c", (char)0x000000085, (char)0x0000000C, (char)0x00002028, (char)0x0002029));
        do {
            
            // Cleared each round so that, when no text precedes the next break, nothing stale is
            // appended.
            wrapper.stringValue = null;
            
            // Copies text up to the next newline character, or to the end when none follows.
            scanner.scanUpToCharactersFromSet_intoString(newlines, wrapper);
            
            if (wrapper.stringValue != null) buffer.append(wrapper.stringValue);
            
            // Cleared so the newline scan below counts only newline characters.
            wrapper.stringValue = null;
            
            // "\r\n" counts as one break: "a\r\nb" gives "a<br />b".
            if (scanner.scanString_intoString("\r\n", null)) {
                buffer.append("<br />");
            } else {
                // Other runs give one break per character: "b\n\nc" gives "b<br /><br />c".
                if (scanner.scanCharactersFromSet_intoString(newlines, wrapper)) {
                    if (wrapper.stringValue != null) {
                        for (int i=0;i<wrapper.stringValue.length();i++) {
                            buffer.append("<br />");
                        }
                    }
                }
            }
        } while (!scanner.isAtEnd());
        
        // An empty input runs the loop once, finds nothing and returns "".
        return buffer.toString();
    }

    /**
     * Removes all occurrences of the specified tags
     *
     * @param htmlString HTML string
     * @param tags String array of tags to remove
     * @return HTML with the specified tags removed
     */
    public static String stringByRemovingTags(String htmlString, String[] tags) {

        // Tags are removed one after another, each pass rescanning the whole output of the
        // previous pass; the array itself must not be null.
        for (int i = 0; i < tags.length; i++) {
            htmlString = HTMLUtils.stringByRemovingTag(htmlString, tags[i]);
        }

        return htmlString;

    }

    /**
     * Removes all occurrences of the specified tag.
     *
     * @param htmlString HTML string
     * @param tag Tag name
     * @return HTML with the specified tag removed
     */
    public static String stringByRemovingTag(String htmlString, String tag) {

        // Removes each element whose start matches "<" plus the tag name, ignoring case, together
        // with its content up to whichever ends first, a "/>" or the matching closing tag.
        StringBuffer buffer = new StringBuffer(htmlString.length());

        String opener = "<" + tag;
        String closer = "</" + tag + ">";

        NSScanner scanner = NSScanner.scannerWithString(htmlString);
        // Case-insensitive, so removing "b" also removes "<B>...</B>".
        scanner.setCaseSensitive(false);

        while (scanner.isAtEnd() == false) {

            NSScanner.StringWrapper tagWrapper = new NSScanner.StringWrapper();

            // Scan up to the beginning of the tag

            if (scanner.scanUpToString_intoString(opener, tagWrapper) || scanner.isAtEnd() == false) {

                // Fails only when the opener was not found, i.e. the preceding scan ran to the end
                // of the input.
                if (scanner.scanString_intoString(opener, null)) {

                    String contentBeforeTag = tagWrapper.stringValue;

                    if (contentBeforeTag != null) {
                        buffer.append(contentBeforeTag);
                    }

                    // An opener at the very end, as in "text<b", keeps "text" and drops the
                    // opener.
                    if (scanner.isAtEnd()) {
                        break;
                    }

                    // Both endings are searched from just after the opener, so the scan position
                    // is saved and restored between the two searches.
                    int startLocation = scanner.scanLocation();
                    // Both ends default to the input length; when neither "/>" nor the closer
                    // follows, everything from the opener to the end is dropped.
                    int openerEnd = htmlString.length();
                    int closerEnd = htmlString.length();

                    // First try if it is an opening tag only
                    scanner.scanUpToString_intoString("/>", null);
                    // A self-closing form: "a<br/>b" with tag "br" ends here and gives "ab".
                    if (scanner.scanString_intoString("/>", null)) {
                        openerEnd = scanner.scanLocation();
                    }

                    // Then also try to skip to the closing tag

                    scanner.setScanLocation(startLocation);

                    // A paired form: "x<b>y</b>z" with tag "b" finds no "/>", ends after "</b>",
                    // and gives "xz", so the enclosed text goes too.
                    if (scanner.scanUpToString_intoString(closer, null)) {
                        if (scanner.scanString_intoString(closer, null)) {
                            closerEnd = scanner.scanLocation();
                        }
                    }

                    // The nearer ending wins, so a self-closing element inside the content ends
                    // the removal early.
                    if (openerEnd < closerEnd) {
                        scanner.setScanLocation(openerEnd);
                    } else {
                        scanner.setScanLocation(closerEnd);
                    }

                } else {
                    // No further opener exists; the wrapper holds the remaining text, which is
                    // kept as it is.
                    buffer.append(tagWrapper.stringValue);
                }

            } else {
                // Kept for the case where nothing was scanned; the wrapper may then still be null.
                buffer.append(tagWrapper.stringValue);
            }

        }

        return buffer.toString();

    }
    
    /**
     * Converts the specified RTF encoded string to HTML. 
     * 
     * @param rtf Rtf string
     * @param asFragment Returns only the title between html and body tags
     * @return Returns the converted string
     */
    public static String rtfToHtml(String rtf, boolean asFragment) {
        
        // Parses the RTF into a tree, then formats that tree's root as HTML; with asFragment the
        // formatter is asked for the fragment form only.
        try {
            RtfReader rtfReader = new RtfReader();
            
            rtfReader.parse(rtf);
            
            RtfHtml formatter = new RtfHtml();
            
            return formatter.format(rtfReader.root, asFragment);
            
        } catch (RtfParseException e) {
            // Parse failures are logged with the whole input and turned into a null result; other
            // runtime exceptions propagate.
            logger.error("Could not parse rtf to html: " + rtf, e);
        }
        
        return null;
    }
}
