package ch.miretec.ilp.base.he;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 for header values such as HTTP basic authentication.
 */
public class Base64Util {

	/** @return the Base64 form of the string's bytes in the given charset */
	public static String encodeBase64(String string, Charset charset) {
		return Base64.getEncoder().encodeToString(string.getBytes(charset));
	}
}
