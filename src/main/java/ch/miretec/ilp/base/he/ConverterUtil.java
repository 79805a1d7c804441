package ch.miretec.ilp.base.he;

import org.apache.tika.mime.MimeTypes;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Converts between strings, numbers, booleans and dates, and between file names and mime types.
 * Dates are shown in the Swiss form (dd.MM.yyyy) and stored in ISO form (yyyy-MM-dd...).
 */
public class ConverterUtil {

	private static final String[] BLOCKED_EXTENSIONS = { "exe", "com", "bat", "cmd", "msi", "scr", "pif", "cpl", "vbs", "vbe", "js", "jse",
			"wsf", "wsh", "ps1", "jar", "apk", "sh", "dll", "app", "reg", "lnk", "hta" };
	private static final String[] ANY_TIMESTAMP_FORMATS = { "yyyy-MM-dd HH:mm:ss zzz", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "EEE MMM dd HH:mm:ss zzz yyyy" };

	// ================================================================
	// Numbers and booleans
	// ================================================================

	/** @return the value as int (a number, or a string holding an integer); defaultValue otherwise */
	public static Integer convertToInteger_defaultValue(Object value, Integer defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** @return true for true/yes/1, false for false/no/0 (any case), defaultValue for anything else */
	public static boolean convertToBoolean_defaultValue(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String s = value == null ? "" : value.toString().trim().toLowerCase(Locale.ENGLISH);
		if (s.equals("true") || s.equals("yes") || s.equals("1")) {
			return true;
		}
		if (s.equals("false") || s.equals("no") || s.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	/** An unset flag (null) gives "false". */
	public static String convertBooleanToString(Boolean value) {
		return value != null && value ? "true" : "false";
	}

	private static Double parseDecimal(String string) {
		try {
			return Double.valueOf(string.trim().replace(',', '.'));
		} catch (Exception e) {
			return null;
		}
	}

	/** @return the decimal number in the string ("," or "." as decimal mark); defaultValue if there is none */
	public static float convertDecimalStringToFloat_defaultValue(String string, float defaultValue) {
		Double d = parseDecimal(string);
		return d != null && !d.isNaN() ? d.floatValue() : defaultValue;
	}

	/** @return the decimal number in the string, its fraction cut off; defaultValue if there is none */
	public static Integer convertDecimalStringToInteger_defaultValue(String string, Integer defaultValue) {
		Double d = parseDecimal(string);
		return d != null && !d.isNaN() ? Integer.valueOf(d.intValue()) : defaultValue;
	}

	/** @return the decimal number in the string, its fraction cut off; defaultValue if there is none */
	public static Long convertDecimalStringToLong_defaultValue(String string, Long defaultValue) {
		try {
			return Long.parseLong(string.trim());
		} catch (Exception e) {
			Double d = parseDecimal(string);
			return d != null && !d.isNaN() ? d.longValue() : defaultValue;
		}
	}

	/** @return the number with at most maxDigits fraction digits and without trailing zeros, e.g. "12.5" or "3" */
	public static String convertFloatToTrimmedFraction_maxDigits(float value, int maxDigits) {
		StringBuilder pattern = new StringBuilder("0");
		for (int i = 0; i < maxDigits; i++) {
			pattern.append(i == 0 ? ".#" : "#");
		}
		return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
	}

	public static String convertNumberToString_defaultValue(Number number, String defaultValue) {
		return number != null ? number.toString() : defaultValue;
	}

	/** @return value rounded to a multiple of precision, e.g. 12.34 with 0.1 gives 12.3 */
	public static float roundFloatWithPrecision(float value, float precision) {
		return Math.round(value / precision) * precision;
	}

	/** @return the elements of the (e.g. ORMLite foreign) collection as a new list; empty for null */
	public static <T> List<T> convertForeignCollectionToList(Collection<T> collection) {
		return collection == null ? new ArrayList<T>() : new ArrayList<T>(collection);
	}

	/**
	 * @return the "key: value; key: value" pairs of the string (with the given separators) as
	 *         properties, keys and values trimmed, keys lower-cased if asked to
	 */
	public static ExtendedProperties convertStringToProperties(String string, String pairSeparator, String keyValueSeparator,
			boolean lowerCaseKeys) {
		ExtendedProperties properties = new ExtendedProperties();
		if (string == null) {
			return properties;
		}
		for (String pair : string.split(java.util.regex.Pattern.quote(pairSeparator))) {
			int index = pair.indexOf(keyValueSeparator);
			if (index > 0) {
				String key = pair.substring(0, index).trim();
				properties.setProperty(lowerCaseKeys ? key.toLowerCase(Locale.ENGLISH) : key, pair.substring(index + keyValueSeparator.length()).trim());
			}
		}
		return properties;
	}

	/** @return e.g. "0", "512 B", "1.5 KB", "12.3 MB" */
	public static String formatBytesNicely(long bytes) {
		if (bytes == 0) {
			return "0";
		}
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format(Locale.ENGLISH, "%.1f %s", size, units[unit]);
	}

	public static String readableFileSize(long size) {
		return formatBytesNicely(size);
	}

	// ================================================================
	// Times and dates
	// ================================================================

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.GERMAN).format(date);
	}

	private static Date parse(String pattern, String string) throws ParseException {
		if (string == null) {
			throw new ParseException("No date to parse", 0);
		}
		return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(string.trim());
	}

	/** @return the minutes as whole seconds (fraction of a second cut off) */
	public static int formatMinutesFloat2SecondsInteger(float minutes) {
		return (int) (minutes * 60.0f);
	}

	/** @return "m:ss" below an hour, "h:mm:ss" above, e.g. "35:00" */
	public static String formatSeconds2CalmTimeString(int seconds) {
		int s = Math.max(seconds, 0);
		return s >= 3600 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
				: String.format(Locale.ENGLISH, "%d:%02d", s / 60, s % 60);
	}

	/** @return "HH:mm:ss", e.g. "00:35:00" */
	public static String formatSeconds2TimeString(int seconds) {
		int s = Math.max(seconds, 0);
		return String.format(Locale.ENGLISH, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** @return the time passed since started, e.g. "1.234 s" */
	public static String formatElapsedTimeSince(Date started) {
		return String.format(Locale.ENGLISH, "%.3f s", (System.currentTimeMillis() - started.getTime()) / 1000.0);
	}

	public static int dayOfYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_YEAR);
	}

	/** @return e.g. "31.01.2000" */
	public static String formatDateDDMMYYYY(Date date) {
		return format("dd.MM.yyyy", date);
	}

	public static String dateNowAsDDMMYYYYString() {
		return formatDateDDMMYYYY(new Date());
	}

	/** @return only the year for a date on the 1st of January (where only the year is known), else dd.MM.yyyy */
	public static String formatDateYearOrDDMMYYYY(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		boolean yearOnly = calendar.get(Calendar.DAY_OF_YEAR) == 1;
		return yearOnly ? format("yyyy", date) : formatDateDDMMYYYY(date);
	}

	/** @return e.g. "31.01.00" */
	public static String formatShortDate(Date date) {
		return format("dd.MM.yy", date);
	}

	/** @return e.g. "31.01.2000 14:05:09" */
	public static String formatTimestamp(Date date) {
		return format("dd.MM.yyyy HH:mm:ss", date);
	}

	/** @return e.g. "31.01.2000 14:05" */
	public static String formatTimestampNicely(Date date) {
		return format("dd.MM.yyyy HH:mm", date);
	}

	/** @return e.g. "20000131_140509", usable as (and sorting like) a file name */
	public static String formatDateAsFileBasename(Date date) {
		return format("yyyyMMdd_HHmmss", date);
	}

	/** @return the current time as file name, with milliseconds, e.g. "20000131_140509_123" */
	public static String formatCurrentTimestampAsFileBasename() {
		return format("yyyyMMdd_HHmmss_SSS", new Date());
	}

	/** @return e.g. "2000-01-31" */
	public static String formatDateISODateString(Date date) {
		return format("yyyy-MM-dd", date);
	}

	/** @return e.g. "2000-01-31 14:05:09" */
	public static String formatDateISODateHHmmssString(Date date) {
		return format("yyyy-MM-dd HH:mm:ss", date);
	}

	/** @return ISO 8601 with milliseconds and zone offset, e.g. "2000-01-31T14:05:09.000+01:00" */
	public static String formatISOTimestamp(Date date) {
		return ISODateTimeFormat.dateTime().print(new DateTime(date));
	}

	public static String formatISOTimestamp(DateTime date) {
		return ISODateTimeFormat.dateTime().print(date);
	}

	/** Parses "yyyy-MM-dd". */
	public static Date parseDateISO(String string) throws ParseException {
		return parse("yyyy-MM-dd", string);
	}

	/** Parses "yyyy-MM-dd HH:mm:ss". */
	public static Date parseDateISO_timeHHMMSS(String string) throws ParseException {
		return parse("yyyy-MM-dd HH:mm:ss", string);
	}

	/** Parses "yyyy-MM-dd HH:mm:ss zzz", e.g. "2000-01-31 14:05:09 CET". */
	public static Date parseDateISO_timeHHMMSS_zzz(String string) throws ParseException {
		return parse("yyyy-MM-dd HH:mm:ss zzz", string);
	}

	/** Parses an ISO 8601 timestamp as written by formatISOTimestamp. */
	public static Date parseDateISOTimestamp(String string) throws ParseException {
		try {
			return ISODateTimeFormat.dateTimeParser().parseDateTime(string.trim()).toDate();
		} catch (Exception e) {
			throw new ParseException("Not an ISO timestamp: " + string, 0);
		}
	}

	/**
	 * Parses an ISO 8601 timestamp, one of the other timestamp forms used here, or milliseconds
	 * since 1970.
	 * 
	 * @return the date, or null if the string holds none of them
	 */
	public static Date parseTimestampFromAnyFormat(String string) {
		if (StringHelper.isBlank(string)) {
			return null;
		}
		try {
			return parseDateISOTimestamp(string);
		} catch (ParseException e) {
			// next format
		}
		for (String pattern : ANY_TIMESTAMP_FORMATS) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
				format.setLenient(false);
				return format.parse(string.trim());
			} catch (ParseException e) {
				// next format
			}
		}
		return StringHelper.isNumericString(string.trim()) ? new Date(Long.parseLong(string.trim())) : null;
	}

	/** @return the date of parseTimestampFromAnyFormat as DateTime, or null */
	public static DateTime parseDateTimeFromAnyFormat(String string) {
		Date date = parseTimestampFromAnyFormat(string);
		return date != null ? new DateTime(date) : null;
	}

	// ================================================================
	// Mime types
	// ================================================================

	/** @return the mime type for the file name's extension (a URL's query ignored), e.g. "image/png"; "" if unknown */
	public static String mimeTypeForFilename(String filename) {
		if (filename == null) {
			return "";
		}
		String name = StringHelper.lastPathComponent(StringHelper.removeURLParams(filename)).toLowerCase(Locale.ENGLISH);
		try {
			String mimeType = MimeTypes.getDefaultMimeTypes().getMimeType(name).toString();
			return MimeTypes.OCTET_STREAM.equals(mimeType) ? "" : mimeType;
		} catch (Exception e) {
			return "";
		}
	}

	/** @return the mime type for the extension (without dot), or null if unknown */
	public static String getMimeTypeForFileExtension(String extension) {
		String mimeType = mimeTypeForFilename("file." + extension);
		return mimeType.length() > 0 ? mimeType : null;
	}

	/** @return the usual extension (without dot) for the mime type, e.g. "jpg" for "image/jpeg"; null if unknown */
	public static String getFileExtensionForMimeType(String mimeType) {
		if (StringHelper.isBlank(mimeType)) {
			return null;
		}
		try {
			String extension = MimeTypes.getDefaultMimeTypes().getRegisteredMimeType(mimeType.split(";")[0].trim()).getExtension();
			return extension.length() > 1 ? extension.substring(1) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** @return true if the file has an extension of a program or script, which may not be exchanged */
	public static boolean containsBlockedExtensions(String path) {
		return Arrays.asList(BLOCKED_EXTENSIONS).contains(StringHelper.pathExtension(path).toLowerCase(Locale.ENGLISH));
	}
}
