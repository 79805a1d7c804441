/*
 * Applies proxy settings from ILPBaseSettingsHelper to JVM-wide system properties and the default
 * Authenticator, then to a URLConnection or an Apache DefaultHttpClient. Both setProxy methods
 * call configureSystemProperties first, so every use re-reads the settings and overwrites state
 * that the whole process shares. When system proxies are off, HTTP and SOCKS are configured
 * separately, and a disabled kind has its properties set to empty strings.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

public class ProxyConfigurator {
	private static ILogger logger = ILPLogManager.getLogger(ProxyConfigurator.class);
	
	public String getProxyHttpUsername() {
		return ILPBaseSettingsHelper.instance().getProxyHttpUsername();
	}
	public String getProxyHttpPassword() {
		return ILPBaseSettingsHelper.instance().getProxyHttpPassword();
	}
	
	public String getProxySocksUsername() {
		return ILPBaseSettingsHelper.instance().getProxySocksUsername();
	}
	public String getProxySocksPassword() {
		return ILPBaseSettingsHelper.instance().getProxySocksPassword();
	}
	
	public ProxySelector getProxySelector() {
		return ProxySelector.getDefault();
	}
	
	public void configureSystemProperties() {
		// With system proxies on, only this flag changes; any HTTP or SOCKS properties set earlier
		// stay as they were.
		if (ILPBaseSettingsHelper.instance().isProxyUseSystem()) {
			System.setProperty("java.net.useSystemProxies", "true");
		} else {
			System.setProperty("java.net.useSystemProxies", "false");
			System.getProperties().put("proxySet", "false");
			if (ILPBaseSettingsHelper.instance().isUseHttpProxy()) {
	
				// display some useful log
				try {
					// Logs only when the configured host or port differs from the current
					// property, so repeated calls with unchanged settings stay quiet; errors
					// during the check are swallowed so that they cannot stop configuration.
					if (((ILPBaseSettingsHelper.instance().getProxyHttpHost() != null) && !ILPBaseSettingsHelper.instance().getProxyHttpHost().equals(System.getProperty("http.proxyHost")))
							|| ((ILPBaseSettingsHelper.instance().getProxyHttpPort() != null)
									&& !ILPBaseSettingsHelper.instance().getProxyHttpPort().equals(System.getProperty("http.proxyPort")))) {
						logger.info("Setting proxyHost: " + ILPBaseSettingsHelper.instance().getProxyHttpHost() + ", proxyPort: " + ILPBaseSettingsHelper.instance().getProxyHttpPort()
								+ ", proxyUsername: " + ILPBaseSettingsHelper.instance().getProxyHttpUsername());
					}
				} catch (Exception e) {
					// do nothing
				}
	
				// Proxy Settings
				System.getProperties().put("proxySet", "true");
				// An empty list re-enables Basic authentication for HTTPS tunnels through the
				// proxy, which the JDK otherwise disables.
				System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
				// Host and port must be non-null here, because System.setProperty rejects null
				// values.
				System.setProperty("http.proxyHost", ILPBaseSettingsHelper.instance().getProxyHttpHost());
				System.setProperty("http.proxyPort", ILPBaseSettingsHelper.instance().getProxyHttpPort());
				System.setProperty("https.proxyHost", ILPBaseSettingsHelper.instance().getProxyHttpHost());
				System.setProperty("https.proxyPort", ILPBaseSettingsHelper.instance().getProxyHttpPort());
				// The default Authenticator is global; if SOCKS authentication is also on, the one
				// set below replaces this one.
				if (ILPBaseSettingsHelper.instance().isUseHttpAuth()) {
					Authenticator.setDefault(new ProxyAuth(ILPBaseSettingsHelper.instance().getProxyHttpUsername(), ILPBaseSettingsHelper.instance().getProxyHttpPassword()));
				}
			} else {
				// no http proxy -> disabled			
				System.setProperty("http.proxyHost", "");
				System.setProperty("http.proxyPort", "");
				System.setProperty("https.proxyHost", "");
				System.setProperty("https.proxyPort", "");
			}
			if (ILPBaseSettingsHelper.instance().isUseSOCKSProxy()) {
				logger.info("Setting socksProxyHost: " + ILPBaseSettingsHelper.instance().getProxySocksHost() + ", socksProxyPort: " + ILPBaseSettingsHelper.instance().getProxySocksPort());
				System.getProperties().put("proxySet", "true");
				System.setProperty("socksProxyHost", ILPBaseSettingsHelper.instance().getProxySocksHost());
				System.setProperty("socksProxyPort", ILPBaseSettingsHelper.instance().getProxySocksPort());
				if (ILPBaseSettingsHelper.instance().isUseSocksAuth()) {
					// These properties are read by the JDK's SOCKS support, and the Authenticator
					// below covers the same credentials.
					System.setProperty("java.net.socks.username", ILPBaseSettingsHelper.instance().getProxySocksUsername());
					System.setProperty("java.net.socks.password", ILPBaseSettingsHelper.instance().getProxySocksPassword());
					Authenticator.setDefault(new ProxyAuth(ILPBaseSettingsHelper.instance().getProxySocksUsername(), ILPBaseSettingsHelper.instance().getProxySocksPassword()));
				}
			} else {
				// no SOCKS proxy -> disabled
				System.setProperty("socksProxyHost", "");
				System.setProperty("socksProxyPort", "");
				System.setProperty("java.net.socks.username", "");
				System.setProperty("java.net.socks.password", "");			
			}
		}
	}
	
	/**
	 * Set java connection local properties
	 * 
	 * @param conn may be null, then only the system properties are configured
	 */
	public void setProxy(URLConnection conn) {
		configureSystemProperties();
		// Also sends the HTTP proxy credentials preemptively as a Basic Proxy-Authorization
		// header, encoded from US-ASCII "user:password".
		if (ILPBaseSettingsHelper.instance().isUseHttpProxy() && ILPBaseSettingsHelper.instance().isUseHttpAuth()) {
			String authStringEnc = Base64Util.encodeBase64(
					ILPBaseSettingsHelper.instance().getProxyHttpUsername() + ":" + ILPBaseSettingsHelper.instance().getProxyHttpPassword(), Charset.forName("US-ASCII"));
			if (conn != null) {
				conn.setRequestProperty("Proxy-Authorization", "Basic " + authStringEnc);
			}
		}
	}

	/**
	 * Set java connection local properties
	 * 
	 * @param httpClient
	 */
	public void setProxy(DefaultHttpClient httpClient) {
		configureSystemProperties();
		// The route planner asks the default ProxySelector, so the client follows the properties
		// set above; with no proxy enabled, the client's planner is left as it was.
		if (ILPBaseSettingsHelper.instance().isUseHttpProxy() || ILPBaseSettingsHelper.instance().isUseSOCKSProxy()) {
			httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		}
	}
	
	/**
	 * Holds fixed credentials from construction; a null password becomes an empty char array.
	 */
	public class ProxyAuth extends Authenticator {
		private PasswordAuthentication auth;

		public ProxyAuth(String user, String password) {
			auth = new PasswordAuthentication(user, password == null ? new char[] {} : password.toCharArray());
		}

		/**
		 * Returns null for server challenges, so these proxy credentials are never offered to a
		 * target site.
		 */
		protected PasswordAuthentication getPasswordAuthentication() {
			// a SOCKS proxy asks with the requestor type of a server
			return getRequestorType() == RequestorType.PROXY || "SOCKS5".equals(getRequestingProtocol()) ? auth : null;
		}
	}
}
