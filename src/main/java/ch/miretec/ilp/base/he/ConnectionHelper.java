/*
 * Configures HTTPS URL connections: one method gives a connection an SSL socket factory built from
 * the platform's default trust store, and the other gives it a host name check that works from a
 * fixed list of allowed host suffixes. Both return at once for connections that are not HTTPS. If
 * setup fails, they only log the error, after passing the URL and message through
 * StringHelper.removeURLParams, and leave the connection as it was. The two methods share no state
 * and may be called in either order before the connection is opened.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class ConnectionHelper {

	private static ILogger logger = ILPLogManager.getLogger(ConnectionHelper.class);

  /**
   * A new SSL context and socket factory are built on every call, and nothing is cached between
   * connections.
   */
  public static void installAllTrustManager(URLConnection urlConnection) {
    if (!(urlConnection instanceof HttpsURLConnection)) {
              logger.info("Connection is not Https");	     
      return;
    }
    try {

      // validates server certificates against the platform's default trust store
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init((KeyStore) null);

      SSLContext sc = SSLContext.getInstance("SSL");
      // No key managers are passed, so the connection presents no client certificate; only the
      // server's certificate chain is checked.
      sc.init(null, tmf.getTrustManagers(), new SecureRandom());
      SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

      ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);

    } catch (Exception e) {
      logger.error("Could not install TrustManager for connection: "+StringHelper.removeURLParams(urlConnection.getURL())+": "+StringHelper.removeURLParams(e.getLocalizedMessage()));
    }
  }

  public static void installHostnameVerifier(URLConnection urlConnection) {
    if (!(urlConnection instanceof HttpsURLConnection)) {
      return;
    }

    HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;

    try {
      httpsConnection.setHostnameVerifier(createCustomHostnameVerifier());
    } catch (Exception e) {
      logger.error("Could not install Hostname verifier for connection: "+StringHelper.removeURLParams(urlConnection.getURL())+": "+StringHelper.removeURLParams(e.getLocalizedMessage()));
    }
  }

  /**
   * Accepts a host if it equals the first certificate CN or ends with one of the allowed suffixes
   * and matches the certificate names.
   */
  protected static X509HostnameVerifier createCustomHostnameVerifier() {
    return new AbstractVerifier() {

      @Override
      public final void verify(final String host, final String[] cns, final String[] subjectAlts)
          throws SSLException {
        // Each entry is tested with endsWith, so an entry with a leading dot matches only
        // sub-domains, while an entry without one also matches the bare name.
        if (!accept(host, cns, subjectAlts, new String[] {
            ".accessportal.example",".bookreader.example", ".bookreader-work.example", ".bookreader-name.example", 
            ".studyhub.example", "studyhub.example", ".studyhub-work.example",
            ".industryapp.example", "industryapp-name.example", "industryapp-work.example",
            "training.university.example" , "docs.google.com", ".s3.eu-central-1.amazonaws.com"
        })) {
          // When the verifier is used through the HostnameVerifier interface, the library turns
          // this exception into a rejection of the host, and the connection fails.
          throw new SSLException(
              "Hostname " + host + " does not match certificate, check ConnectionHelper");
        }
      }

      boolean accept(final String host, final String[] cns, final String[] subjectAlts,
          final String[] allowedRestricts) {

        // A host equal to the first certificate CN is accepted at once, without checking the
        // suffix list or the alternative names.
        if (host.equals(cns[0])) {
          return true;
        }

        // The first suffix the host ends with decides the result: the library's own name check,
        // with non-strict sub-domain wildcards, must still pass against the CNs or subject
        // alternative names, so a listed host can still be rejected.
        for (String allowedRestrict : allowedRestricts) {
          if (host.endsWith(allowedRestrict)) {
            try {
              verify(host, cns, subjectAlts, false);
              return true;
            } catch (SSLException e) {
              return false;
            }
          }
        }

        return false;
      }
    };
  }

}
