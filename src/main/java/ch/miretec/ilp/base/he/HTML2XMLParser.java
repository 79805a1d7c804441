/*
 * Converts HTML, read from a file or given as a string, into XML text and optionally into a
 * GDataXMLDocument parsed with the local entity resolver. Every public path ends in
 * convertHtmlStringToXmlString, which parses with jsoup and writes XML syntax with XHTML escaping
 * and optional pretty printing.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.gdata.LocalEntityResolver;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

public class HTML2XMLParser {

  public static GDataXMLDocument convertHtmlToXml(File inputFile)
      throws GDataXMLException, IOException {
    return convertHtmlToXml(inputFile, false);
  }

  public static GDataXMLDocument convertHtmlToXml(File inputFile, boolean prettyPrint)
      throws GDataXMLException, IOException {

    // Reads the file with the platform default charset.
    String htmlContent = FileUtils.readFileToString(inputFile);    
    return convertHtmlToXml(htmlContent, prettyPrint);
  }

  public static GDataXMLDocument convertHtmlToXml(String htmlString, boolean prettyPrint)
      throws GDataXMLException {
    String content = convertHtmlStringToXmlString(htmlString, prettyPrint);
    GDataXMLDocument doc = new GDataXMLDocument(content, LocalEntityResolver.getInstance());
    return doc;
  }

  public static String convertHtmlStringToXmlString(String htmlString, boolean prettyPrint) {

    Document doc;
    // Input containing an html tag is parsed as a whole document; anything else is parsed as a
    // body fragment.
    boolean htmlExists = htmlString.contains("<html");
    if (htmlExists) {
      doc = Jsoup.parse(htmlString, "UTF-8");
    } else {
      doc = Jsoup.parseBodyFragment(htmlString, "UTF-8");
    }
    doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml).prettyPrint(prettyPrint);
    String content = null;
    if (htmlExists) {
      content = doc.html();
    } else {
      // A fragment with exactly one child element and no loose text is returned without the body
      // wrapper; otherwise the body element is kept as the single root that XML needs. So
      // "<p>a</p>" gives "<p>a</p>", while "<p>a</p><p>b</p>" gives
      // "<body><p>a</p><p>b</p></body>".
      if (doc.body().children().size() == 1 && doc.body().ownText().trim().isEmpty()) {
        content = doc.body().html();
      } else {
        content = doc.body().outerHtml();
      }
      if (content.contains("<html")) {
        System.err.println("**** html tag too much? TODO fix.");
      }
    }
    return content;
  }
  
  public static GDataXMLDocument convertHtmlToXmlFromString(String htmlString)
      throws GDataXMLException {
    return convertHtmlToXml(htmlString,false);
  }

}
