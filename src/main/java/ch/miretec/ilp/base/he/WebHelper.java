/*
 * Builds NSURLRequest objects for a web search or an encyclopedia search in a given two-letter
 * language. When the search URL cannot be built, it falls back to the site's home page.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class WebHelper {
  
  private static ILogger logger = ILPLogManager.getLogger(WebHelper.class);
  
  public enum UIWebViewNavigationType {
    UIWebViewNavigationTypeLinkClicked,
    UIWebViewNavigationTypeFormSubmitted,
    UIWebViewNavigationTypeBackForward,
    UIWebViewNavigationTypeReload,
    UIWebViewNavigationTypeFormResubmitted,
    UIWebViewNavigationTypeOther
  }

  
  public static NSURLRequest buildGoogleURLRequestForSearchText_language(String searchText, String language) {
    NSURLRequest req = null;
    try {
      // Any value that is not exactly two characters long falls back to "de", for example null or
      // "deu".
      if (language == null || language.length() != 2) {
        language = "de";
      }
      // URLEncoder applies form encoding, so "zip file" becomes "zip+file"; a null searchText
      // throws here and lands in the fallback below.
      String urlString = String.format(Locale.ENGLISH, "https://www.google.com/search?hl=%s&q=%s", language, URLEncoder.encode(searchText, "utf-8"));
      URL url = new URL(urlString);
      req = new NSURLRequest(url);
    } catch (Exception e) {
      logger.error("Could not build google url: " + searchText, e);
      try {
        // On any failure the plain home page is returned instead of a search, and null only if
        // even that URL cannot be parsed.
        req = new NSURLRequest(new URL("http://google.com"));
      } catch (MalformedURLException e1) {
        req = null;
      }
    }
    return req;
  }
  
  public static NSURLRequest buildWikipediaURLRequestForSearchText_language(String searchText, String language) {
    NSURLRequest req = null;
    try {
      if (language == null || language.length() != 2) {
        language = "de";
      }
      String urlString = String.format(Locale.ENGLISH, "https://%s.wikipedia.org/w/index.php?search=%s", language, URLEncoder.encode(searchText, "utf-8"));
      URL url = new URL(urlString);
      req = new NSURLRequest(url);
    } catch (Exception e) {
      logger.error("Could not build wikipedia url: " + searchText, e);
      try {
        req = new NSURLRequest(new URL("http://wikipedia.org"));
      } catch (MalformedURLException e1) {
        req = null;
      }
    }
    return req;
  }

}
