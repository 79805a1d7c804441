/*
 * Abstract base for the HTTP clients in this package: the constructor calls
 * initializeDefaultClient, where a subclass builds its OkHttpClient and can pass it to
 * initializeProxy. initializeProxy reads the shared settings and routes the client through an HTTP
 * or SOCKS proxy, with optional proxy credentials. The remaining helpers supply per-request values
 * from the registry and settings singletons: the ID token, subject, correlation id and device
 * identifier.
 */
package ch.miretec.ilp.book.ia;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ProxyConfigurator;
import ch.miretec.ilp.book.co.ILPBookRegistry;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

public abstract class IAAbstractClient {

  public static final  String AUTHORIZATION_HEADER = "AuthorizationHeader";
  private static ILogger logger = ILPLogManager.getLogger(IAAbstractClient.class);

  /**
   * 30 * 1000, so 30000 milliseconds. The field is not final, so any code can change it for every
   * subclass.
   */
  protected static int DEFAULT_READ_TIMEOUT = 30 * 1000;

  /**
   * initializeDefaultClient runs inside this constructor, before a subclass's own field
   * initializers and constructor body have run.
   */
  public IAAbstractClient() {
    this.initializeDefaultClient();
  }

  protected abstract void initializeDefaultClient();

  protected void initializeProxy(OkHttpClient client) {
    // HTTP is checked first, so it wins when both flags are set. With neither flag set, the client
    // keeps whatever proxy it already has.
    if (ILPBaseSettingsHelper.instance().isUseHttpProxy()) {
      this.configureProxyHTTP(client);
    } else if (ILPBaseSettingsHelper.instance().isUseSOCKSProxy()) {
      this.configureProxySOCKS(client);
    }
  }

  private void configureProxyHTTP(OkHttpClient client) {
    ProxyConfigurator configurator = new ProxyConfigurator();
    String proxyHost = ILPBaseSettingsHelper.instance().getProxyHttpHost();
    // Integer.parseInt throws NumberFormatException when the configured port is empty or not
    // numeric, and the proxy is then not set.
    int proxyPort = Integer.parseInt(ILPBaseSettingsHelper.instance().getProxyHttpPort());
    final String username = configurator.getProxyHttpUsername();
    final String password = configurator.getProxyHttpPassword();

    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    if (ILPBaseSettingsHelper.instance().isUseHttpAuth()) {
      // Proxy challenges resend the failed request with a Basic Proxy-Authorization header built
      // from the captured credentials; origin server challenges are not answered.
      Authenticator authenticator = new Authenticator() {

        @Override
        public Request authenticate(Proxy proxy, Response response) throws IOException {
          return null;
        }

        @Override
        public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
          String credential = Credentials.basic(username, password);
          // header() replaces any Proxy-Authorization already on the failed request rather than
          // adding a second one.
          return response.request().newBuilder().header("Proxy-Authorization", credential).build();
        }
      };
      client.setAuthenticator(authenticator);
    }

    client.setProxy(proxy);
  }

  private void configureProxySOCKS(OkHttpClient client) {
    ProxyConfigurator configurator = new ProxyConfigurator();
    String proxyHost = ILPBaseSettingsHelper.instance().getProxySocksHost();
    int proxyPort = Integer.parseInt(ILPBaseSettingsHelper.instance().getProxySocksPort());
    final String username = configurator.getProxySocksUsername();
    final String password = configurator.getProxySocksPassword();
    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort));
    if (ILPBaseSettingsHelper.instance().isUseSocksAuth()) {
      // The SOCKS handshake of the client's socket takes its credentials from the default
      // authenticator, not from an HTTP header.
      java.net.Authenticator.setDefault(configurator.new ProxyAuth(username, password));
    }

    client.setProxy(proxy);
  }

  /**
   * Retrieves the ID token from the authentication helper.
   *
   * @return token as a <code>String</code>
   */
  protected String getIdToken() {
    IAAuthenticationService authHelper = this.getAuthHelper();

    // No registered authentication service is treated like a logged-out user: an empty token,
    // never null.
    if (authHelper == null) {
      return "";
    }

    // A false result logs at info level and also yields an empty string, so callers can test for
    // emptiness instead of null.
    if (!authHelper.ensureAuthentication()) {
      logger.info("User is not logged in");
      return "";
    }

    // Retrieves the ID token
    return authHelper.getIdToken() != null ? authHelper.getIdToken() : "";
  }

  protected String getSubject() {
    return ILPBookRegistry.instance().getAuthenticationService().getSubject();
  }

  private IAAuthenticationService getAuthHelper() {
    return ILPBookRegistry.instance().getAuthenticationService();
  }

  protected String generateCorrelationId() {
    return IACommunicationHelper.generateCorrelationId();
  }

  protected String getDeviceIdentifier() {
    return ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash();
  }
}
