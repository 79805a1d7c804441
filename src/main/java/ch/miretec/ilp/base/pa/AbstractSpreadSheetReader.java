package ch.miretec.ilp.base.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.he.DESEncrypter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads a spreadsheet exported as CSV (comma separated, fields optionally in double quotes, which
 * may span lines) from a URL, decrypting it first when a DESEncrypter is set, and hands each row
 * to buildObject. Rows whose first cell starts with '#' (the header written as comment) and empty
 * rows are skipped. Columns are addressed by index (0..) or by spreadsheet letter ("A", "B", ...).
 */
public abstract class AbstractSpreadSheetReader {

	private static ILogger logger = ILPLogManager.getLogger(AbstractSpreadSheetReader.class);

	private CsvReader csvReader;
	private DESEncrypter desEncrypter;
	private int estimatedObjectsToParse;

	/**
	 * Builds (and stores) the object of the current row; null skips the row.
	 */
	public abstract Object buildObject() throws DataException;

	/**
	 * The string is a URL or else a local file path. Outdated objects are never deleted here; the
	 * callers pass false.
	 */
	public void grabWithUrlString_estimatedObjectsToParse_deleteOutdatedObjects(String urlString, int estimatedObjectsToParse,
			boolean deleteOutdatedObjects) throws ParserException {
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			try {
				url = new File(urlString).toURI().toURL();
			} catch (MalformedURLException e1) {
				throw new ParserException("Invalid spreadsheet location: " + urlString, e1);
			}
		}
		grabWithUrl_estimatedObjectsToParse_deleteOutdatedObjects(url, estimatedObjectsToParse, deleteOutdatedObjects);
	}

	public void grabWithUrl_estimatedObjectsToParse_deleteOutdatedObjects(URL url, int estimatedObjectsToParse, boolean deleteOutdatedObjects)
			throws ParserException {
		this.estimatedObjectsToParse = estimatedObjectsToParse;
		try (InputStream in = url.openStream()) {
			byte[] data = in.readAllBytes();
			if (desEncrypter != null) {
				data = desEncrypter.decryptBytes(data);
			}
			csvReader = new CsvReader(new String(data, StandardCharsets.UTF_8));
			doParse();
		} catch (IOException | DataException e) {
			throw new ParserException("Could not grab spreadsheet: " + url, e);
		}
	}

	/**
	 * Parses all rows, then finalizes.
	 */
	protected void doParse() throws DataException {
		int processed = parseSpreadSheet();
		finalizeParsing();
		logger.info(String.format(Locale.ENGLISH, "Processed %d objects", processed));
	}

	/**
	 * Calls buildObject for each row; returns the number of objects built.
	 */
	protected int parseSpreadSheet() throws DataException {
		int processed = 0;
		while (csvReader.readRecord()) {
			if (csvReader.getColumnCount() == 0 || (csvReader.getColumnCount() == 1 && csvReader.get(0).isEmpty())
					|| csvReader.get(0).startsWith("#")) {
				continue;
			}
			if (buildObject() != null) {
				processed++;
			}
		}
		logger.debug(String.format(Locale.ENGLISH, "Parsed %d of %d rows (about %d expected)", processed, csvReader.getLineNumber(),
				estimatedObjectsToParse));
		return processed;
	}

	/**
	 * Called after the last row.
	 */
	public void finalizeParsing() {
	}

	public CsvReader getCsvReader() {
		return csvReader;
	}

	/**
	 * Number (1..) of the current row.
	 */
	public int getLineNumber() {
		return csvReader != null ? csvReader.getLineNumber() : 0;
	}

	/**
	 * Value of the column of the current row; null when the row has no such column.
	 */
	public String parsedValue(int column) {
		return column < csvReader.getColumnCount() ? csvReader.get(column) : null;
	}

	/**
	 * Value of the column given by its letters, "A" is column 0, "AA" column 26.
	 */
	public String parsedValueAtColumn(String columnLetters) {
		int column = 0;
		for (char c : columnLetters.toUpperCase(Locale.ENGLISH).toCharArray()) {
			column = column * 26 + (c - 'A' + 1);
		}
		return parsedValue(column - 1);
	}

	/**
	 * Integer value of the column given by its letters; null when empty or not a number.
	 */
	public Integer parsedIntAtColumn(String columnLetters) {
		String value = parsedValueAtColumn(columnLetters);
		try {
			return value != null ? Integer.valueOf(value.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public DESEncrypter getDesEncrypter() {
		return desEncrypter;
	}

	public void setDesEncrypter(DESEncrypter desEncrypter) {
		this.desEncrypter = desEncrypter;
	}

	/**
	 * Splits CSV text into rows of fields and steps through them.
	 */
	public static class CsvReader {

		private final List<List<String>> records = new ArrayList<List<String>>();
		private int index = -1;

		public CsvReader(String text) {
			List<String> record = new ArrayList<String>();
			StringBuilder field = new StringBuilder();
			boolean quoted = false;
			int length = text.length();
			for (int i = 0; i < length; i++) {
				char c = text.charAt(i);
				if (quoted) {
					if (c == '"' && i + 1 < length && text.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else if (c == '"') {
						quoted = false;
					} else {
						field.append(c);
					}
				} else if (c == '"') {
					quoted = true;
				} else if (c == ',') {
					record.add(field.toString());
					field.setLength(0);
				} else if (c == '\n' || c == '\r') {
					if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
						i++;
					}
					record.add(field.toString());
					field.setLength(0);
					records.add(record);
					record = new ArrayList<String>();
				} else if (c != '\uFEFF' || i > 0) {
					field.append(c);
				}
			}
			if (field.length() > 0 || !record.isEmpty()) {
				record.add(field.toString());
				records.add(record);
			}
		}

		public boolean readRecord() {
			if (index + 1 >= records.size()) {
				return false;
			}
			index++;
			return true;
		}

		public int getColumnCount() {
			return index >= 0 && index < records.size() ? records.get(index).size() : 0;
		}

		public String get(int column) {
			return records.get(index).get(column);
		}

		/**
		 * Number (1..) of the current record.
		 */
		public int getLineNumber() {
			return index + 1;
		}
	}
}
