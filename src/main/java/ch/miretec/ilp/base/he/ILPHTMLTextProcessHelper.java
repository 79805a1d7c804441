package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ILPHTMLTextProcessHelper {

	private static ILogger logger = ILPLogManager.getLogger(ILPHTMLTextProcessHelper.class);
	
	/**
	 * Makes sure there are no spaces between text and <sup>, <sub> tags and
	 * replaces occurances of <br></br> with <br/>
	 * 
	 * @param htmlStringToParse
	 * @return processed string
	 */
	public static String performGeneralRegexForHtml(String htmlStringToParse) {
		// Whitespace before <sup and <sub is removed, e.g. "x <sup>2</sup>" becomes
		// "x<sup>2</sup>", so no gap renders before the raised text.
		if (htmlStringToParse.contains("<sup")) {
			htmlStringToParse = htmlStringToParse.replaceAll("\\s+(<sup)", "$1");
		}
		
		if (htmlStringToParse.contains("<sub")) {
			htmlStringToParse = htmlStringToParse.replaceAll("\\s+(<sub)", "$1");
		}
		
		if (htmlStringToParse.contains("<br></br>")) {
			// Only the exact lowercase pair with nothing between the tags is collapsed.
			htmlStringToParse = htmlStringToParse.replaceAll("<br></br>", "<br/>");
		}
		
		return htmlStringToParse;
	}
	
	/**
	 * Loads the file, performs regexes and saves it back into the same file.
	 * 
	 * @param file
	 * @return true once the processed html has been written back
	 * @throws IOException
	 */
	public static boolean postprocessHTMLFileAfterXMLOutputToFile(File file) throws IOException {
		// The file is read and rewritten in place as UTF-8, whatever its original encoding.
		String htmlString = FileUtils.readFileToString(file, "UTF-8");
		
		htmlString = performGeneralRegexForHtml(htmlString);
		
		FileUtils.writeStringToFile(file, htmlString, "UTF-8");
		// True whenever no exception occurred; failures surface as IOException.
		return true;
	}
	
	/**
	 * Failures are logged and reported as false instead of being thrown.
	 */
	public static boolean tryPostprocessHTMLFileAfterXMLOutputToFile(File file) {
		boolean isProcessed = false;
		
		try {
			isProcessed = postprocessHTMLFileAfterXMLOutputToFile(file);
		} catch (Exception e) {
			logger.error("Could not postprocess html file: " + file, e);
		}
		
		return isProcessed;
	}
}
