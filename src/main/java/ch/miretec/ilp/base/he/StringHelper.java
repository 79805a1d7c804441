package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers named after the Objective-C selectors of the iOS version: in {@code a_b_c} the
 * parts name the arguments in order. The extract methods return "" when the marker they look for
 * is missing (unless said otherwise), never null for a non-null input.
 */
public class StringHelper {
	private static ILogger logger = ILPLogManager.getLogger(StringHelper.class);

	private static final String HEX = "0123456789abcdef";
	private static final Pattern UUID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
	private static final Pattern CIID_PATTERN = Pattern.compile("([a-z]{2}(?:-[a-z]+)+-\\d+):(" + UUID_PATTERN.pattern() + ")");
	private static final Pattern PREFIX_NUMBER = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)");
	private static final Pattern PREFIX_NUMBER_WITH_LETTER = Pattern.compile("^\\s*(\\d+[a-zA-Z]?(?:\\.(?:\\d+[a-zA-Z]?|[a-zA-Z]))*)");
	private static final Pattern PREFIX_FLOAT = Pattern.compile("^\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))");

	// ================================================================
	// Tests
	// ================================================================

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	public static boolean isBlank(String string) {
		return StringUtils.isBlank(string);
	}

	public static boolean isNotBlank(String string) {
		return StringUtils.isNotBlank(string);
	}

	public static boolean isEquals(String string, String other) {
		return string == null ? other == null : string.equals(other);
	}

	public static boolean isEqualIgnoreCaseAndWhitespace_with(String string, String other) {
		if (string == null || other == null) {
			return string == other;
		}
		return removeAllWhitespaceAndNewlines(string).equalsIgnoreCase(removeAllWhitespaceAndNewlines(other));
	}

	/** @return true for a non-empty string of digits only */
	public static boolean isNumericString(String string) {
		return !isEmpty(string) && StringUtils.isNumeric(string);
	}

	/** @return true for a decimal number such as "3", "-0.5" or ".25" */
	public static boolean isDecimalString(String string) {
		return string != null && string.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
	}

	public static boolean startsNumeric(String string) {
		return !isEmpty(string) && Character.isDigit(string.charAt(0));
	}

	/** @return true if the string starts with a lower-case letter */
	public static boolean isLowercase(String string) {
		return !isEmpty(string) && Character.isLowerCase(string.charAt(0));
	}

	/** @return true for an ISBN-10 or ISBN-13 with a valid check digit; hyphens and spaces are ignored */
	public static boolean isValidIsbn(String string) {
		if (string == null) {
			return false;
		}
		String isbn = string.replaceAll("[\\s-]", "").toUpperCase(Locale.ENGLISH);
		int sum = 0;
		if (isbn.matches("\\d{9}[\\dX]")) {
			for (int i = 0; i < 10; i++) {
				sum += (10 - i) * (isbn.charAt(i) == 'X' ? 10 : isbn.charAt(i) - '0');
			}
			return sum % 11 == 0;
		}
		if (isbn.matches("\\d{13}")) {
			for (int i = 0; i < 13; i++) {
				sum += (i % 2 == 0 ? 1 : 3) * (isbn.charAt(i) - '0');
			}
			return sum % 10 == 0;
		}
		return false;
	}

	public static boolean isValidUrl(String string) {
		try {
			new URL(string).toURI();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return true for a URL whose scheme belongs to another application (e.g. onenote:, mailto:),
	 *         false for web, file and the app's own data URLs and for strings without a scheme
	 */
	public static boolean isAnyApplicationUrlScheme(String urlString) {
		if (urlString == null) {
			return false;
		}
		// two letters at least, so that Windows drive letters are no scheme
		Matcher m = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]+):").matcher(urlString.trim());
		return m.find() && !Arrays.asList("http", "https", "file", "userdata", "shareddata").contains(m.group(1).toLowerCase(Locale.ENGLISH));
	}

	public static boolean isBase64Encoded(String string) {
		return string != null && string.length() > 0 && string.length() % 4 == 0 && string.matches("[A-Za-z0-9+/]+={0,2}");
	}

	/** @return true if the whole string matches the regular expression; an invalid expression matches nothing */
	public static boolean matchesPattern(String string, String pattern) {
		try {
			return string != null && pattern != null && Pattern.compile(pattern).matcher(string).matches();
		} catch (Exception e) {
			logger.warn("Invalid pattern: " + pattern + ", " + e);
			return false;
		}
	}

	/** @return true if the string matches the pattern, where * stands for any text and ? for one character */
	public static boolean like(String string, String pattern) {
		if (string == null || pattern == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("((?<=[*?])|(?=[*?]))")) {
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		}
		return string.matches(regex.toString());
	}

	/**
	 * @return the index of the first character from position start on that is one of chars,
	 *         counted from start; -1 if there is none
	 */
	public static int indexOfAny(String text, int start, String chars, boolean ignoreCase) {
		if (text == null || chars == null) {
			return -1;
		}
		String set = ignoreCase ? chars.toLowerCase() + chars.toUpperCase() : chars;
		for (int i = Math.max(start, 0); i < text.length(); i++) {
			if (set.indexOf(text.charAt(i)) >= 0) {
				return i - start;
			}
		}
		return -1;
	}

	// ================================================================
	// Extracting
	// ================================================================

	/** @return the text after the first occurrence of after; "" if it is missing */
	public static String extractStringFrom_after(String string, String after) {
		return extractString_after_ifNotFound(string, after, "");
	}

	/** @return the text after the first occurrence of after; "" if it is missing */
	public static String extractString_after(String string, String after) {
		return extractString_after_ifNotFound(string, after, "");
	}

	/** @return the text after the first occurrence of after; notFound if it is missing */
	public static String extractString_after_ifNotFound(String string, String after, String notFound) {
		int index = string == null ? -1 : string.indexOf(after);
		return index < 0 ? notFound : string.substring(index + after.length());
	}

	/** @return the text before the first occurrence of until; the whole string if it is missing */
	public static String extractStringFrom_until(String string, String until) {
		if (string == null) {
			return "";
		}
		int index = string.indexOf(until);
		return index < 0 ? string : string.substring(0, index);
	}

	/** @return the text before the last occurrence of until; the whole string if it is missing */
	public static String extractStringFrom_untilLast(String string, String until) {
		if (string == null) {
			return "";
		}
		int index = string.lastIndexOf(until);
		return index < 0 ? string : string.substring(0, index);
	}

	/**
	 * @return the text between the first occurrence of after and the next occurrence of until (or
	 *         the end); "" if after is missing. E.g. ("http://x/login/select?a=1", "/login/", "?") gives "select".
	 */
	public static String extractStringFrom_after_until(String string, String after, String until) {
		return extractStringFrom_until(extractStringFrom_after(string, after), until);
	}

	/**
	 * @return the text between the first occurrence of after and the next of any of the characters
	 *         in untilChars (or the end); "" if after is missing
	 */
	public static String extractStringFrom_after_untilAny(String string, String after, String untilChars) {
		String rest = extractStringFrom_after(string, after);
		int index = StringUtils.indexOfAny(rest, untilChars);
		return index < 0 ? rest : rest.substring(0, index);
	}

	/**
	 * @return the command of a command URL: the path segment right after the prefix, e.g.
	 *         ("http://portalV2/install?reference=x", "http://portalV2/") gives "install" and
	 *         ("http://portalV2/filter/language?x=1", "http://portalV2/") gives "filter"
	 */
	public static String extractCommandFromUrl_after(String urlString, String prefix) {
		return extractStringFrom_after_untilAny(urlString, prefix, "/?#&");
	}

	/**
	 * @return the query parameters of the URL with their values percent-decoded; a name without
	 *         value maps to ""
	 */
	public static ExtendedHashMap<String, String> extractURLParametersFromURL(String urlString) {
		ExtendedHashMap<String, String> parameters = new ExtendedHashMap<String, String>();
		int index = urlString == null ? -1 : urlString.indexOf('?');
		if (index < 0) {
			return parameters;
		}
		String query = urlString.substring(index + 1);
		if (query.indexOf('#') >= 0) {
			query = query.substring(0, query.indexOf('#'));
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			parameters.put(decodeFromPercentEscapeString(name), decodeFromPercentEscapeString(value));
		}
		return parameters;
	}

	/** @return the text before the last occurrence of marker; the whole string if it is missing */
	public static String extractLeadingString_beforeLast(String string, String marker) {
		return extractStringFrom_untilLast(string, marker);
	}

	/** @return the text after the last occurrence of marker; the whole string if it is missing */
	public static String extractTrailingString_after(String string, String marker) {
		if (string == null) {
			return "";
		}
		int index = string.lastIndexOf(marker);
		return index < 0 ? string : string.substring(index + marker.length());
	}

	/** @return the text after the last occurrence of marker; "" if it is missing */
	public static String extractPostfixAfter(String string, String marker) {
		int index = string == null ? -1 : string.lastIndexOf(marker);
		return index < 0 ? "" : string.substring(index + marker.length());
	}

	/** @return the text after the first occurrence of marker; "" if it is missing */
	public static String extractPostfixAfterFirstOccurrence(String string, String marker) {
		return extractString_after(string, marker);
	}

	/** @return the text before the first occurrence of marker; the whole string if it is missing */
	public static String removePostfixAfter(String string, String marker) {
		return extractStringFrom_until(string, marker);
	}

	/** @return the digits at the end of the string, e.g. "12" for "Test 12"; "" if there are none */
	public static String extractPostfixNumber(String string) {
		if (string == null) {
			return "";
		}
		int index = string.length();
		while (index > 0 && Character.isDigit(string.charAt(index - 1))) {
			index--;
		}
		return string.substring(index);
	}

	/** @return the digits at the end of the string, e.g. "123" for "http://pk/topic/123" */
	public static String trailingInteger(String string) {
		return extractPostfixNumber(string);
	}

	/** @return the digits at the start of the string; "" if there are none */
	public static String extractPrefixInteger(String string) {
		Matcher m = Pattern.compile("^\\d+").matcher(string == null ? "" : string);
		return m.find() ? m.group() : "";
	}

	/** @return the leading number with its dots, e.g. "2.3" for "2.3 Verbs"; "" if there is none */
	public static String extractPrefixNumber(String string) {
		Matcher m = PREFIX_NUMBER.matcher(string == null ? "" : string);
		return m.find() ? m.group(1) : "";
	}

	/** @return the leading decimal number, e.g. 12 for "12px Arial"; defaultValue if there is none */
	public static float extractPrefixNumber(String string, float defaultValue) {
		Matcher m = PREFIX_FLOAT.matcher(string == null ? "" : string);
		return m.find() ? Float.parseFloat(m.group(1)) : defaultValue;
	}

	/** @return the leading id, numbers and single letters joined by dots, e.g. "1.a" for "1.a Name" */
	public static String extractPrefixNumberWithLetter(String string) {
		Matcher m = PREFIX_NUMBER_WITH_LETTER.matcher(string == null ? "" : string);
		return m.find() ? m.group(1) : "";
	}

	/** @return the string without its leading number (see extractPrefixNumber) and the spaces after it */
	public static String removePrefixNumber(String string) {
		if (string == null) {
			return null;
		}
		Matcher m = PREFIX_NUMBER.matcher(string);
		return (m.find() ? string.substring(m.end()) : string).trim();
	}

	/** @return group 1 (or the whole match if the pattern has no group) of the first match; null if none */
	public static String firstMatchingString(String string, String pattern) {
		if (string == null) {
			return null;
		}
		Matcher m = Pattern.compile(pattern).matcher(string);
		return m.find() ? m.group(m.groupCount() > 0 ? 1 : 0) : null;
	}

	/**
	 * @return the value of the named property in a list of "name=value" (or "name:value") entries
	 *         separated by ";" or line breaks; separators inside [...] belong to the value
	 */
	public static String extractProperty_For_defaultProperty(String properties, String name, String defaultValue, boolean ignoreCase) {
		if (properties == null || name == null) {
			return defaultValue;
		}
		for (String entry : splitOutsideBrackets(properties, ";\n\r")) {
			int index = StringUtils.indexOfAny(entry, "=:");
			if (index > 0) {
				String key = entry.substring(0, index).trim();
				if (ignoreCase ? key.equalsIgnoreCase(name) : key.equals(name)) {
					return entry.substring(index + 1).trim();
				}
			}
		}
		return defaultValue;
	}

	private static List<String> splitOutsideBrackets(String string, String separators) {
		List<String> parts = new ArrayList<String>();
		int depth = 0, start = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']' && depth > 0) {
				depth--;
			} else if (depth == 0 && separators.indexOf(c) >= 0) {
				parts.add(string.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(string.substring(start));
		return parts;
	}

	/** @return the text without the enclosing brackets, e.g. ",.;" for "[,.;]"; "" for null */
	public static String normalizeBracketString(String string) {
		String s = string == null ? "" : string.trim();
		if (s.startsWith("[")) {
			s = s.substring(1);
		}
		if (s.endsWith("]")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** @return the text without one pair of enclosing quotes (' or "), e.g. Arial for "Arial" */
	public static String normalizeQuotedString(String string) {
		if (string == null) {
			return null;
		}
		String s = string.trim();
		if (s.startsWith("\"") || s.startsWith("'")) {
			s = s.substring(1);
		}
		if (s.endsWith("\"") || s.endsWith("'")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** @return the phone number with only the digits and a leading +, for a tel: link; "(0)" is dropped */
	public static String extractPhoneNumberForHref(String phone) {
		return phone == null ? "" : phone.replace("(0)", "").replaceAll("[^+0-9]", "");
	}

	/**
	 * @return the access path that follows previousAccessPath for a topic on the given level, e.g.
	 *         after "1.2": level 2 gives "1.3", level 3 "1.2.1", level 1 "2"; "" if none can be derived
	 */
	public static String followingAccessPath(String previousAccessPath, int level, String separator) {
		if (isBlank(previousAccessPath) || level < 1) {
			return "";
		}
		List<String> parts = new ArrayList<String>(Arrays.asList(StringUtils.splitByWholeSeparator(previousAccessPath.trim(), separator)));
		if (level <= parts.size()) {
			parts = parts.subList(0, level);
			String last = parts.get(level - 1);
			if (!isNumericString(last)) {
				return "";
			}
			parts.set(level - 1, String.valueOf(Integer.parseInt(last) + 1));
		} else {
			while (parts.size() < level) {
				parts.add("1");
			}
		}
		return StringUtils.join(parts, separator);
	}

	/**
	 * @return the access paths that may follow the given one (separated by "."), e.g. for "1.2":
	 *         "1.2.1", "1.3" and "2"; empty if the path is not made of numbers
	 */
	public static List<String> possibleFollowingAccessPaths(String accessPath) {
		List<String> paths = new ArrayList<String>();
		if (accessPath == null || !accessPath.trim().matches("\\d+(\\.\\d+)*")) {
			return paths;
		}
		for (int level = accessPath.split("\\.").length + 1; level > 0; level--) {
			paths.add(followingAccessPath(accessPath, level, "."));
		}
		return paths;
	}

	/** @return the page number before the given one, e.g. "11" for "12"; null if there is none */
	public static String previousPageNumber(String pageNumber) {
		if (!isNumericString(pageNumber)) {
			return null;
		}
		long number = Long.parseLong(pageNumber);
		return number > 1 ? String.valueOf(number - 1) : null;
	}

	// ================================================================
	// Paths and URLs
	// ================================================================

	/** @return the part after the last "/" (a trailing "/" ignored); null for null */
	public static String lastPathComponent(String path) {
		if (path == null) {
			return null;
		}
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** @return the extension of the last path component without dot; "" if it has none */
	public static String pathExtension(String path) {
		return path == null ? "" : FilenameUtils.getExtension(lastPathComponent(path));
	}

	public static String stringByDeletingPathExtension(String path) {
		if (path == null) {
			return null;
		}
		String extension = pathExtension(path);
		return extension.length() > 0 ? path.substring(0, path.lastIndexOf('.')) : path;
	}

	public static String stringByDeletingLastPathComponent(String path) {
		if (path == null) {
			return null;
		}
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		int index = p.lastIndexOf('/');
		return index < 0 ? "" : index == 0 ? "/" : p.substring(0, index);
	}

	/** @return path and component joined by exactly one "/" */
	public static String stringByAppendingPathComponent(String path, String component) {
		if (isEmpty(path)) {
			return component;
		}
		if (isEmpty(component)) {
			return path;
		}
		return StringUtils.removeEnd(path, "/") + "/" + StringUtils.removeStart(component, "/");
	}

	/** @return the relative path appended to the directory, with "." and ".." segments resolved */
	public static String stringByAppendingRelativePathComponent(String directory, String relativePath) {
		String joined = stringByAppendingPathComponent(directory, relativePath);
		String normalized = FilenameUtils.normalize(joined, true);
		return normalized != null ? normalized : joined;
	}

	/** @return the path without its leading "./", "../" and "/" segments, e.g. "img/a.png" for "../../img/a.png" */
	public static String pruneRelativePath(String path) {
		if (path == null) {
			return null;
		}
		String p = path;
		while (p.startsWith("../") || p.startsWith("./") || p.startsWith("/")) {
			p = p.substring(p.indexOf('/') + 1);
		}
		return p;
	}

	/** @return the path with "/" as separator */
	public static String normalizeForFilePath(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/** @return the string with every character that has a meaning in a jQuery selector replaced by "_" */
	public static String normalizeForJQuery(String string) {
		return string == null ? null : string.replaceAll("[\\s!\"#$%&'()*+,./:;<=>?@\\[\\\\\\]^`{|}~]", "_");
	}

	/** @return the name with the characters not allowed in file names replaced by "_" */
	public static String makeFileSystemFriendlyFilename(String name) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/** @return the string with German umlauts and ß written out (ä becomes ae) */
	public static String fixUmlautCharacters(String string) {
		return StringUtils.replaceEach(string, new String[] { "ä", "ö", "ü", "Ä", "Ö", "Ü", "ß" },
				new String[] { "ae", "oe", "ue", "Ae", "Oe", "Ue", "ss" });
	}

	/** @return the URL without its query (from the first "?" or "&" on); null for null */
	public static String removeURLParams(String urlString) {
		if (urlString == null) {
			return null;
		}
		int index = StringUtils.indexOfAny(urlString, "?&");
		return index < 0 ? urlString : urlString.substring(0, index);
	}

	/** @return the URL as string without its query */
	public static String removeURLParams(URL url) {
		return url == null ? null : removeURLParams(url.toExternalForm());
	}

	/** @return the URL with name=value added to its query; the value is added as given */
	public static String addURLParameterToString(String urlString, String name, String value) {
		return urlString + (urlString.indexOf('?') >= 0 ? "&" : "?") + name + "=" + value;
	}

	/** @return "?name=value&..." with the values percent-encoded; "" for no options */
	public static String createQueryString(Map<String, ?> options) {
		if (options == null || options.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : options.entrySet()) {
			sb.append(sb.length() == 0 ? "?" : "&").append(encodeToPercentEscapeString(entry.getKey())).append('=')
					.append(encodeToPercentEscapeString(String.valueOf(entry.getValue())));
		}
		return sb.toString();
	}

	/** @return the string with every character except A-Z a-z 0-9 - _ . ! ~ * ' ( ) percent-encoded as UTF-8 */
	public static String encodeToPercentEscapeString(String string) {
		return string == null ? null : percentEncode(string, "-_.!~*'()");
	}

	/**
	 * @return the URL string with the characters that may not appear in a URL percent-encoded; the
	 *         URL's own delimiters and existing escapes are kept
	 */
	public static String stringByAddingPercentEscapesUsingEncoding(String urlString) {
		return urlString == null ? null : percentEncode(urlString, "-_.!~*'();/?:@&=+$,#[]%");
	}

	private static String percentEncode(String string, String keep) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean escapeOfPercent = b == '%' && !(i + 2 < bytes.length && HEX.indexOf(Character.toLowerCase(bytes[i + 1])) >= 0
					&& HEX.indexOf(Character.toLowerCase(bytes[i + 2])) >= 0);
			if (b < 128 && (Character.isLetterOrDigit(b) || keep.indexOf(b) >= 0) && !escapeOfPercent) {
				sb.append((char) b);
			} else {
				sb.append('%').append(Character.toUpperCase(HEX.charAt(b >> 4))).append(Character.toUpperCase(HEX.charAt(b & 15)));
			}
		}
		return sb.toString();
	}

	/** @return the string with its %XX escapes decoded as UTF-8 ("+" stays); malformed escapes stay as they are */
	public static String decodeFromPercentEscapeString(String string) {
		if (string == null || string.indexOf('%') < 0) {
			return string;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == '%' && i + 2 < string.length() && isHex(string.charAt(i + 1)) && isHex(string.charAt(i + 2))) {
				out.write(Integer.parseInt(string.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				if (Character.isHighSurrogate(c) && i + 1 < string.length()) {
					bytes = string.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
					i++;
				}
				out.write(bytes, 0, bytes.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return HEX.indexOf(Character.toLowerCase(c)) >= 0;
	}

	/**
	 * @return the URI of the URL string, its illegal characters encoded; a string without scheme is
	 *         taken as a file path. null (logged) if it cannot be converted.
	 */
	public static URI encodeURLStringToURI(String urlString) {
		try {
			if (urlString == null) {
				return null;
			}
			if (!urlString.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
				return new java.io.File(urlString).toURI();
			}
			return new URI(stringByAddingPercentEscapesUsingEncoding(urlString));
		} catch (Exception e) {
			logger.warn("Could not convert to URI: " + removeURLParams(urlString) + ", " + e);
			return null;
		}
	}

	// ================================================================
	// Transforming
	// ================================================================

	public static String trim(String string) {
		return string == null ? null : string.trim();
	}

	/** @return the string with every run of whitespace (line breaks and non-breaking spaces included) made one space, trimmed */
	public static String trimAll(String string) {
		return string == null ? null : string.replaceAll("[\\s\\u00A0\\u2007\\u202F\\u2028\\u2029]+", " ").trim();
	}

	public static String stringByRemovingNewLinesAndWhitespace(String string) {
		return trimAll(string);
	}

	public static String removeAllNewlines(String string) {
		return string == null ? null : string.replaceAll("[\\r\\n]", "");
	}

	public static String removeAllWhitespaceAndNewlines(String string) {
		return string == null ? null : string.replaceAll("[\\s\\u00A0\\u2007\\u202F\\u2028\\u2029]", "");
	}

	/** @return the string without control and invisible format characters; other whitespace becomes a space */
	public static String pruneSpecialCharacters(String string) {
		return string == null ? null : string.replaceAll("[\\t\\n\\r\\f\\u000B\\p{Zs}\\u2028\\u2029]", " ").replaceAll("[\\p{Cc}\\p{Cf}]", "");
	}

	/** @return the string with every character but ASCII letters and digits replaced by the replacement */
	public static String pruneAllExceptNumbersAndLetters(String string, String replacement) {
		return string == null ? null : string.replaceAll("[^A-Za-z0-9]", replacement);
	}

	public static String stringByRemovingSubString(String string, String subString) {
		return string == null || isEmpty(subString) ? string : string.replace(subString, "");
	}

	/** @return the string without the tags of the given name, e.g. all img tags for "img" */
	public static String removeSimilarPattern_fromString(String tagName, String string) {
		if (string == null) {
			return null;
		}
		String name = Pattern.quote(tagName);
		return string.replaceAll("(?is)<\\s*" + name + "\\b[^>]*>", "").replaceAll("(?is)<\\s*/\\s*" + name + "\\s*>", "");
	}

	public static String replaceFirstOccurrenceOfString_withString_inString(String search, String replacement, String string) {
		return StringUtils.replaceOnce(string, search, replacement);
	}

	/** @return the characters from start (inclusive) to end (exclusive) */
	public static String substringWithRange(String string, int start, int end) {
		return string.substring(start, end);
	}

	/** @return the string with the characters from start (inclusive) to end (exclusive) replaced */
	public static String stringByReplacingCharactersInRange_withString(String string, int start, int end, String replacement) {
		return string.substring(0, start) + replacement + string.substring(end);
	}

	/** @return the string escaped to be placed inside a single- or double-quoted JavaScript string literal */
	public static String prepareStringForJavaScriptExecution(String string) {
		if (string == null) {
			return "";
		}
		return string.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	/** @return the string with each ' replaced by its HTML character reference &#39; */
	public static String replaceAposWithAlphaNumValue(String string) {
		return string == null ? null : string.replace("'", "&#39;");
	}

	/** @return the string with each ' escaped as \' for a single-quoted JavaScript string */
	public static String replaceAposWithEscapedApos(String string) {
		return string == null ? null : string.replace("'", "\\'");
	}

	/** @return the string with the HTML references of ' (&#39; &#039; &apos;) turned back into ' */
	public static String replaceHtmlEncodedAposWithSingleQuote(String string) {
		return string == null ? null : string.replace("&#39;", "'").replace("&#039;", "'").replace("&apos;", "'");
	}

	/** @return the HTML with each ' outside of tags replaced by &#39;, so attribute quotes stay intact */
	public static String replaceAposInTextNodesOfHtml(String html) {
		if (html == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(html.length());
		boolean inTag = false;
		for (char c : html.toCharArray()) {
			if (c == '<') {
				inTag = true;
			} else if (c == '>') {
				inTag = false;
			}
			sb.append(c == '\'' && !inTag ? "&#39;" : String.valueOf(c));
		}
		return sb.toString();
	}

	/** @return the string with & < > " ' written as XML entities */
	public static String stringByEncodingXMLEntitites(String string) {
		return StringUtils.replaceEach(string, new String[] { "&", "<", ">", "\"", "'" }, new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" });
	}

	public static String capitalizeFirstLetter(String string) {
		return StringUtils.capitalize(string);
	}

	public static String leftPad_length(String string, int length) {
		return StringUtils.leftPad(string, length);
	}

	public static String rightPad_length(String string, int length) {
		return StringUtils.rightPad(string, length);
	}

	/** @return at most the first length characters of the string */
	public static String truncate_toLength(String string, int length) {
		return string == null || string.length() <= length ? string : string.substring(0, length);
	}

	/**
	 * @return the string if it is not longer than length; else its start with the hex hash code of
	 *         the whole string appended, length characters in all, so that different long strings stay different
	 */
	public static String trimUnique_toLength(String string, int length) {
		if (string == null || string.length() <= length) {
			return string;
		}
		String suffix = "_" + Integer.toHexString(string.hashCode());
		return string.substring(0, Math.max(0, length - suffix.length())) + suffix;
	}

	/** @return the first afterLength characters followed by a * for each further one */
	public static String obfuscate_afterLength(String string, int afterLength) {
		if (string == null || string.length() <= afterLength) {
			return string;
		}
		return string.substring(0, afterLength) + StringUtils.repeat('*', string.length() - afterLength);
	}

	/** @return the string with each UUID cut to its first 8 characters, e.g. for logs */
	public static String truncateUUIDsFromString(String string) {
		if (string == null) {
			return null;
		}
		Matcher m = UUID_PATTERN.matcher(string);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, m.group().substring(0, 8) + "...");
		}
		return m.appendTail(sb).toString();
	}

	/** @return the string with each Cognito identity id (region:uuid) cut to its region and the first 8 characters of its uuid */
	public static String truncateCIIDsFromString(String string) {
		if (string == null) {
			return null;
		}
		Matcher m = CIID_PATTERN.matcher(string);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, m.group(1) + ":" + m.group(2).substring(0, 8) + "...");
		}
		return m.appendTail(sb).toString();
	}

	// ================================================================
	// Converting
	// ================================================================

	/** @return the number at the start of the string (after spaces), or 0 if there is none */
	public static int parseInt(String string) {
		try {
			Matcher m = Pattern.compile("^[-+]?\\d+").matcher(string.trim());
			return m.find() ? Integer.parseInt(m.group()) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String convertArrayToSeparatedString_separator(Object[] array, String separator) {
		return array == null ? "" : StringUtils.join(array, separator);
	}

	public static String convertArrayToSeparatedString_separator(Collection<?> list, String separator) {
		return list == null ? "" : StringUtils.join(list, separator);
	}

	/** @return the parts between the separators (taken literally), empty parts included */
	public static List<String> convertSeparatedStringToArray_separator(String string, String separator) {
		if (string == null) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(StringUtils.splitByWholeSeparatorPreserveAllTokens(string, separator)));
	}

	/** @return the strings joined by ", " */
	public static String printStringArray(String[] array) {
		return convertArrayToSeparatedString_separator(array, ", ");
	}

	/** @return the lower-case hex form of the string's UTF-8 bytes */
	public static String toHex(String string) {
		return string == null ? null : toHex(string.getBytes(StandardCharsets.UTF_8));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX.charAt((b >> 4) & 15)).append(HEX.charAt(b & 15));
		}
		return sb.toString();
	}

	/** @return the string whose UTF-8 bytes the hex form gives (see toHex); "" if it is no hex */
	public static String fromHex(String hex) {
		byte[] bytes = convertHexToBytes(hex);
		return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
	}

	/** @return the bytes of a hex string such as "001A2B"; null if it is no hex */
	public static byte[] convertHexToBytes(String hex) {
		if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** @return the lower-case hex MD5 hash of the string's UTF-8 bytes */
	public static String md5hash(String string) {
		if (string == null) {
			return null;
		}
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("MD5 not available", e);
		}
	}
}
