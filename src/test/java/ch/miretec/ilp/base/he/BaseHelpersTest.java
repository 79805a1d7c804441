/*
 * Calls each base-layer helper directly with fixed input and asserts its exact output, with no
 * Android runtime involved.
 */
package ch.miretec.ilp.base.he;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

import ch.miretec.ilp.base.co.ILPBaseTypes;

/** The rules the jobs rest on in the base layer: command URLs, conversions, settings file, catalog encryption and proxy credentials. */
public class BaseHelpersTest {

	@Test
	public void commandUrlSplitsIntoCommandAndDecodedParameters() {
		String url = ILPBaseTypes.pruneURLString("http://portalV2/install?reference=BEO%2001&tab=2&flag");
		// The command is the path segment right after the prefix, up to the next slash or query,
		// as the "login/finalizeLogin" case below shows.
		assertEquals("install", StringHelper.extractCommandFromUrl_after(url, "http://portalV2/"));
		ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(url);
		// Values are percent-decoded: %20 is a space, so "BEO%2001" reads "BEO 01".
		assertEquals("BEO 01", parameters.get("reference"));
		assertEquals("2", parameters.get("tab"));
		// A key with no "=" maps to the empty string, not to null.
		assertEquals("", parameters.get("flag"));
		assertEquals("none", parameters.get("missing", "none"));
		assertEquals("login", StringHelper.extractCommandFromUrl_after("http://portalV2/login/finalizeLogin?x=1", "http://portalV2/"));
		// A URL without a query gives an empty map rather than null.
		assertTrue(StringHelper.extractURLParametersFromURL("http://portalV2/openCourse").isEmpty());
	}

	@Test
	public void conversionsFallBackToTheDefault() {
		assertEquals(Integer.valueOf(42), ConverterUtil.convertToInteger_defaultValue("42", 7));
		// A string that does not parse as a whole gives the default, not a partial number.
		assertEquals(Integer.valueOf(7), ConverterUtil.convertToInteger_defaultValue("x42", 7));
		assertNull(ConverterUtil.convertToInteger_defaultValue(null, null));
		assertTrue(ConverterUtil.convertToBoolean_defaultValue("true", false));
		assertFalse(ConverterUtil.convertToBoolean_defaultValue("false", true));
		assertTrue(ConverterUtil.convertToBoolean_defaultValue(null, true));
	}

	@Test
	public void settingsFileIsReadBackAsWritten() {
		HashMap<Object, Object> settings = new HashMap<>();
		settings.put("CLUSTER_BASE_URL", "http://127.0.0.1:18080");
		// The stored form is the map's Java serialization read as a two's-complement BigInteger
		// and shifted left three bits, i.e. multiplied by 8; loadFromStream has to reverse that to
		// return an equal map.
		byte[] stored = new BigInteger(SerializationUtils.serialize(settings)).shiftLeft(3).toByteArray();
		Map<Object, Object> read = new PropertyHelper().loadFromStream(new ByteArrayInputStream(stored));
		assertEquals(settings, read);
		// Bytes that do not decode to a map give null instead of an exception.
		assertNull(new PropertyHelper().loadFromStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
	}

	@Test
	public void catalogEncryptionRoundTripsThroughTheDecryptingStream() throws Exception {
		String xml = "<environment name=\"beook\"/>";
		DESEncrypter encrypter = new DESEncrypter("catalogKey1");
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		encrypter.encrypt(new ByteArrayInputStream(xml.getBytes("UTF-8")), encrypted);
		// ISO-8859-1 maps each byte to one char, so this checks that the plain word appears
		// nowhere in the ciphertext.
		assertFalse(new String(encrypted.toByteArray(), "ISO-8859-1").contains("environment"));
		// A second encrypter built from the same key string decrypts, so the key follows from that
		// string alone and not from the instance.
		InputStream decrypted = new DESEncrypter("catalogKey1").wrapInputStreamDecrypt(new ByteArrayInputStream(encrypted.toByteArray()));
		assertEquals(xml, IOUtils.toString(decrypted, "UTF-8"));
	}

	@Test
	public void proxyCredentialsGoToTheProxyAlone() throws Exception {
		// ProxyAuth is an inner class, so its constructor's first parameter is the enclosing
		// ProxyConfigurator; setAccessible lets the test call it whatever its access.
		Constructor<ProxyConfigurator.ProxyAuth> constructor = ProxyConfigurator.ProxyAuth.class.getDeclaredConstructor(ProxyConfigurator.class, String.class, String.class);
		constructor.setAccessible(true);
		Authenticator auth = constructor.newInstance(new ProxyConfigurator(), "proxyUser", "proxyPassword");
		URL url = new URL("https://example.org/");
		assertEquals("proxyUser", auth.requestPasswordAuthenticationInstance("proxy", null, 3128, "https", "", "basic", url, RequestorType.PROXY).getUserName());
		// A target server asking for credentials gets null, so the proxy login is not handed to
		// the host itself.
		assertNull(auth.requestPasswordAuthenticationInstance("example.org", null, 443, "https", "", "basic", url, RequestorType.SERVER));
		// a SOCKS proxy asks as a server does, naming its protocol
		assertEquals("proxyUser", auth.requestPasswordAuthenticationInstance("socks", null, 1080, "SOCKS5", "SOCKS authentication", null, null, RequestorType.SERVER).getUserName());
	}
}
