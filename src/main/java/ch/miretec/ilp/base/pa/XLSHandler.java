package ch.miretec.ilp.base.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * XLS handler to read and write from and to excel/XLS(x) files.
 * 
 */
public class XLSHandler
{
	protected static final ILogger			 logger						= ILPLogManager.getLogger(XLSHandler.class.getName());

	

	private File							 xlsFile;
	private HashMap<String, Integer>		 propertyColumnMap;
	private List<String>					 propertyString;
	private int								 currentRowIndex;
	/**
	 * Index into the workbook's sheets. Every sheet switch in this class resets the row index to
	 * 0.
	 */
	protected int							 currentSheetIndex;
	private Workbook						 workbook;
	private OPCPackage	opcPackage;

	/**
	 * Protected so subclasses can pick another marker. Only a row's first cell is compared against
	 * it.
	 */
	protected char							 commentCharacter			= '#';
	private static final String				 DEFAULT_PREFIX_PROPERTY_COLUMN_MAP	= "#$";

	public enum CellAlignment {
		LEFT, RIGHT, CENTERED
	};

	
	/**
	 * Initializes workbook for {@link File}
	 * 
	 * @param fileToHandle
	 * @throws IOException
	 */
	public void initializeForFile(File fileToHandle) throws IOException
	{
		// The file is stored only after the workbook was created. A null file only logs a warning
		// and stores null.
		createWorkbookForFile(fileToHandle);
		setXlsFile(fileToHandle);
	}

	
	/**
	 * Creates workbook from file.
	 * 
	 * @param pathToInputFile
	 * @throws IOException
	 */
	public void workbookFromFile(String pathToInputFile) throws IOException
	{
		String extension = FilenameUtils.getExtension(pathToInputFile);
		workbookFromInputStream(new FileInputStream(pathToInputFile), extension);
	}

	
	/**
	 * Creates workbook from {@link InputStream}.
	 * 
	 * @param is
	 * @param fileExtension
	 * @throws IOException
	 */
	public void workbookFromInputStream(InputStream is, String fileExtension) throws IOException
	{
		try
		{
			// Anything but "xls" or "xlsx", in any case, is rejected. That IOException is caught
			// below and rewrapped, so callers always see "Could not create workbook." with the
			// cause attached.
			if (fileExtension.equalsIgnoreCase("xlsx"))
				workbook = new XSSFWorkbook(is);
			else if (fileExtension.equalsIgnoreCase("xls"))
				workbook = new HSSFWorkbook(is);
			else
			{
				String msg = "Invalid file type: " + fileExtension;
				logger.error(msg);
				throw new IOException(msg);
			}
		}
		catch (IOException e)
		{
			logger.error("Could not create workbook.");
			throw new IOException("Could not create workbook.", e);
		}
		finally
		{
			// The stream is always closed here, including streams opened by workbookFromFile.
			// Callers must not reuse it.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e2)
				{
				}
			}
		}

		// Row and sheet positions are reset only after a workbook was built.
		setCurrentRowIndex(0);
		currentSheetIndex = 0;
	}

	
	/**
	 * Creates or opens a workbook for given file.
	 * 
	 * @param fileToHandle
	 * @throws IOException
	 */
	public void createWorkbookForFile(File fileToHandle) throws IOException
	{
		if (fileToHandle == null)
		{
			logger.warn("Output file is null. Returning.");
			return;
		}

		String extension = FilenameUtils.getExtension(fileToHandle.getName());
		// A file that does not exist yields a new empty workbook in memory. Nothing is written to
		// disk here.
		boolean isExisting = fileToHandle.exists();
		try
		{
			if (extension.equalsIgnoreCase("xlsx"))
			{
				if (isExisting)
				{
					FileInputStream fis = new FileInputStream(fileToHandle);
					try
					{
						workbook = new XSSFWorkbook(fis);
					}
					finally
					{
					try
					{
						fis.close();
					}
					catch (Exception e)
					{
						logger.error("Could not close input stream.");
					}
					}

				}
				else
					workbook = new XSSFWorkbook();
			}
			else if (extension.equalsIgnoreCase("xls"))
			{
				if (isExisting)
				{
					FileInputStream fis = new FileInputStream(fileToHandle);
					try
					{
						workbook = new HSSFWorkbook(fis);
					}
					finally
					{
					try
					{
						fis.close();
					}
					catch (Exception e)
					{
						logger.error("Could not close input stream.");
					}
					}
				}
				else
					workbook = new HSSFWorkbook();
			}
			else
			{
				String msg = "Invalid file type: " + extension;
				logger.error(msg);
				throw new IOException(msg);
			}
		}
		catch (Exception e)
		{
			String msg = "Could not create workbook for file " + fileToHandle;
			logger.error(msg);
			throw new IOException(msg, e);
		}
	}

	
	/**
	 * Checks if list contains only empty strings.
	 * 
	 * @param stringsToCheck
	 * @return true if list contains only empty strings.
	 */
	protected boolean containsOnlyEmptyStrings(final List<String> stringsToCheck)
	{
		// trimAll runs first, so cells holding only whitespace count as empty. An empty list
		// counts as all empty.
		for (String string : stringsToCheck)
			if (!StringHelper.trimAll(string).isEmpty())
				return false;
		return true;
	}

	
	/**
	 * Tries to find row, that starts with identifier and initializes the property column map from this row. If no row can be found, the property column map will be null.<br />
	 * The identifier must equal or start the first entry of the row to be used as the property column map. If identifier is null, the default identifier is used.
	 * 
	 * @param identifier
	 */
	public void initializePropertyColumnMap(final String identifier)
	{
		// The default prefix "#$" starts with the comment character '#', so a default header row
		// also counts as a comment row.
		propertyColumnMap = createPropertyColumnMapForIdentifier(identifier == null ? DEFAULT_PREFIX_PROPERTY_COLUMN_MAP : identifier);
	}

	
	/**
	 * Tries to find row, that starts with identifier (by using the default identifier) and initializes the property column map from this row.
	 * 
	 * @see {@link #initializePropertyColumnMap(String)}
	 */
	public void initializePropertyColumnMap()
	{
		initializePropertyColumnMap(null);
	}

	
	/**
	 * Tries to find row, that starts with identifier and initializes the property column map from this row. If no row can be found, the default mapping will be used.
	 * 
	 * @param defaultPropertyColumnMap
	 * @see #initializePropertyColumnMap()
	 */
	public void initializePropertyColumnMapDefaultMap(HashMap<String, Integer> defaultPropertyColumnMap)
	{
		initializePropertyColumnMap();
		// A sheet without a header row falls back to the given map. That map is used as passed.
		if (propertyColumnMap == null || propertyColumnMap.isEmpty())
			propertyColumnMap = defaultPropertyColumnMap;
	}

	
	/**
	 * Gets the value of the {@link Cell} as {@link String}. Numeric and boolean cells get converted to a {@link String}, formula cells return their string result and string cells return an html formatted {@link String}. Blank cells return an empty {@link String}. If an error occurs or the cell type is unknown, the defaultValue will be returned.
	 * 
	 * @param cell
	 *            Cell to get {@link String} value from.
	 * @param defaultValue
	 *            Default return value, if an error occurs.
	 * @return String value of cell.
	 */
	public static String getStringFromCellDefaultValue(Cell cell, String defaultValue)
	{
		
		if (cell == null)
		{
			logger.error("Could not get cell value as String, cell is null. Returning default value: " + defaultValue);
			return defaultValue;
		}
		CellType cellType = cell.getCellType();

		switch (cellType)
		{
			case BLANK:// 3
				try
				{
					return "";
				}
				catch (Exception e)
				{
					break;
				}
			case STRING:// 1
				try
				{
					return getHtmlStringFromCellDefaultValue(cell, defaultValue);
				}
				catch (Exception e)
				{
					break;
				}
			case BOOLEAN:// 4
				try
				{
					// setCellType changes the cell in the workbook itself, so a boolean cell stays
					// a string cell from here on.
					cell.setCellType(CellType.STRING);
					return cell.getStringCellValue();
				}
				catch (Exception e)
				{
					break;
				}
			case ERROR:// 5
				logger.warn("Could not get cell value as String. Cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + " is of type " + "ERROR. Error cell value: " + +cell.getErrorCellValue() + "."
						+ " Returning default value: '" + defaultValue + "'.");
				return defaultValue;
			case FORMULA:// 2
				try
				{
					// For a formula whose cached result is numeric this throws. The switch then
					// breaks and the default value is returned at the end.
					return cell.getStringCellValue();
				}
				catch (Exception e)
				{
					break;
				}
			case NUMERIC:// 0
				try
				{
					// A plain number comes out in Java double form, e.g. 42 gives "42.0".
					String value = cell.toString();
					return value;
				}
				catch (Exception e)
				{
					break;
				}
			default:
				logger.warn("Unknown cell type of cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + " Cell type: " + cellType + "."
						+ " Returning default value: '" + defaultValue + "'.");
				return defaultValue;
		}

		// Reached only when one of the cases above broke out after an exception.
		logger.error("Could not get cell value as String from cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + "." + " Returning default value: '" + defaultValue + "'.");
		return defaultValue;
	}

	
	/**
	 * Tries so create a new propertyColumnMap from the identifier. Sets propertyColumnMap.
	 * 
	 * @param identifier
	 */
	public void createAndSetPropertyColumnMapForIdentifier(final String identifier)
	{
		setPropertyColumnMap(createPropertyColumnMapForIdentifier(identifier));
	}

	
	public void createNewSheet(String sheetName)
	{
		workbook.createSheet(sheetName);
	}

	
	/**
	 * Tries to find row, that starts with identifier and creates the property column map from this row. If no row can be found, null will be returned.
	 * 
	 * @param identifier
	 * @return
	 */
	public HashMap<String, Integer> createPropertyColumnMapForIdentifier(final String identifier)
	{
		List<String> rowAsStrings;
		
		for (Row row : getRows())
		{
			rowAsStrings = rowAsStringsInclEmptyCells(row);
			// Only the first cell is tested. It must be non-blank and start with the identifier,
			// e.g. "#$name" with the default "#$". The first matching row wins.
			if (rowAsStrings != null && !rowAsStrings.isEmpty() && StringHelper.isNotBlank(rowAsStrings.get(0)) && rowAsStrings.get(0).startsWith(identifier))
				return propertyColumnMapFromRow(row, identifier);
		}
		return null;
	}

	
	/**
	 * Tries to find row, that starts with identifier and returns the row index of this row.
	 * 
	 * @param identifier
	 * @return row index of row starting with identifier. -1 If given identifier not found.
	 */
	public Integer getRowIndexOfPropertyColumn(final String identifier)
	{
		List<String> rowAsStrings;
		
		for (int rowIndex = 0; rowIndex <= getCurrentSheet().getLastRowNum(); rowIndex++)
		{
			// getRow yields null for undefined rows, and rowAsStringsInclEmptyCells turns that
			// into null, which fails the check.
			rowAsStrings = rowAsStringsInclEmptyCells(getCurrentSheet().getRow(rowIndex));
			if (rowAsStrings != null && !rowAsStrings.isEmpty() && StringHelper.isNotBlank(rowAsStrings.get(0)) && rowAsStrings.get(0).startsWith(identifier))
				return rowIndex;
		}

		return -1;
	}

	
	/**
	 * Gets the current row as strings and calls {@link #propertyColumnMapFromStringList(String, List)} with the returned string list.
	 * 
	 * @param identifier
	 * @return property column map from the current row.
	 */
	public HashMap<String, Integer> propertyColumnMapFromCurrentRow(final String identifier) {
		return propertyColumnMapFromStringList(identifier, currentRowAsStringsInclEmptyCells());
	}

	
	/**
	 * Gets the row as strings and calls {@link #propertyColumnMapFromStringList(String, List)} with the returned string list.
	 * 
	 * @param row
	 * @param identifier
	 * @return
	 */
	public HashMap<String, Integer> propertyColumnMapFromRow(Row row, String identifier) {
		return propertyColumnMapFromStringList(identifier, rowAsStringsInclEmptyCells(row));
	}


	
	/**
	 * Creates a property column map (see {@link #initializePropertyColumnMap(String)}) from the string list. Each trimmed string is mapped to its index in the list; the identifier is removed from the first string.
	 * 
	 * @param identifier
	 *            is removed from the prefix of the first string.
	 * @param cells
	 *            cell values as strings.
	 */
	private HashMap<String, Integer> propertyColumnMapFromStringList(String identifier, final List<String> cells) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		// A null or empty list gives null instead of an empty map. Callers fall back on that null.
		if (cells == null || cells.isEmpty())
		{
			String msg = "Could not create propertyColumnMap. PorpertyString is blank: '" + cells + "'.";
			logger.error(msg, new Exception(msg));
			return null;
		}
		for (String value : cells)
		{
			// indexOf returns the first position of an equal string, so a repeated header maps to
			// its first column. For headers "a","b","a", both "a" entries give 0. Any later cell
			// equal to the first cell also gets index 0 and has the identifier removed.
			int index = cells.indexOf(value);
			if (index == 0)
				value = removePropertyColumnMapIdentifier(value, identifier);

			map.put(value.trim(), index);
		}

		return map;
	}

	
	/**
	 * Returns the postfix of the value after the identifier. Can be overridden by subclasses.
	 * 
	 * @param value
	 * @param identifier
	 * @return
	 */
	public String removePropertyColumnMapIdentifier(String value, String identifier) {
		return StringHelper.extractPostfixAfter(value, identifier);
	}

	
	/**
	 * Returns true, if current row index is 0.
	 * 
	 * @return
	 */
	public boolean isFirstLineOfSheet()
	{
		return getCurrentRowIndex() == 0;
	}

	
	public void nextRow()
	{
		setCurrentRowIndex(getCurrentRowIndex() + 1);
	}

	
	public Row getCurrentRow()
	{
		return getCurrentSheet().getRow(getCurrentRowIndex());
	}

	
	public Sheet getCurrentSheet()
	{
		try
		{
			// An index outside the workbook's sheets gives null instead of an exception.
			return workbook.getSheetAt(currentSheetIndex);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	
	public String getCurrentSheetName()
	{
		return workbook.getSheetName(currentSheetIndex);
	}

	
	public int getCurrentRowIndex()
	{
		return currentRowIndex;
	}

	
	public void setCurrentRowIndex(int currentRowIndex)
	{
		this.currentRowIndex = currentRowIndex;
	}

	
	/**
	 * Checks if the current row is a comment row or not.
	 * 
	 * @return
	 */
	public boolean currentRowIsCommentRow()
	{
		return isCommentRowStrings(currentRowAsStringsInclEmptyCells());
	}

	
	/**
	 * Checks if the row is a comment row or not.
	 * 
	 * @param row
	 * @return
	 */
	public boolean rowIsCommentRow(Row row) {
		return isCommentRowStrings(rowAsStringsInclEmptyCells(row));
	}

	
	private boolean isCommentRowStrings(List<String> strings) {
		// Only the first cell decides. An empty first cell never marks a comment row.
		return strings != null && !strings.isEmpty() && strings.size() > 0 && strings.get(0).startsWith(commentCharacter + "");
	}

	
	/**
	 * Checks if the current row is a blank row or not.
	 * 
	 * @return
	 */
	public boolean currentRowIsBlankRow()
	{
		return isBlankRowStrings(currentRowAsStringsInclEmptyCells());
	}

	
	/**
	 * Checks if this row is a blank row or not.
	 * 
	 * @param row
	 * @return
	 */
	public boolean rowIsBlankRow(Row row) {
		return isBlankRowStrings(rowAsStringsInclEmptyCells(row));
	}

	
	private boolean isBlankRowStrings(List<String> strings) {
		return strings == null || strings.isEmpty() || strings.size() <= 0 || containsOnlyEmptyStrings(strings);
	}

	
	public List<String> currentRowAsStrings()
	{
		return rowAsStrings(getCurrentRow());
	}
	
	public static List<String> rowAsStrings(Row row)
	{
		List<String> list = new ArrayList<String>();
		if (row == null)
			return list;
		
		// getLastCellNum is one past the last cell index, so with <= the list ends with one extra
		// "". Cells A to C give four entries. Every existing cell is turned into a string cell in
		// the workbook.
		for (int colIndex = 0; colIndex <= row.getLastCellNum(); colIndex++)
		{
			Cell cell = row.getCell(colIndex);
			if (cell != null)
			{
				cell.setCellType(CellType.STRING);
				list.add(cell.getStringCellValue());
			}
			else
				list.add("");
		}
		return list;
	}

	/**
	 * First element of the string list will be the string from the cell of column 0 and so on. Missing cells are treated as blank, {@link #getStringFromCellDefaultValue(Cell, String)} will be used to get the string from each cell with "" default value.
	 * 
	 * @return
	 */
	public List<String> currentRowAsStringsInclEmptyCells()
	{
		return rowAsStringsInclEmptyCells(getCurrentRow());
	}

	protected static List<String> rowAsStringsInclEmptyCells(Row row) {
		List<String> list = new ArrayList<String>();
		// A missing row gives null here, not an empty list. The blank check counts null as blank,
		// and the comment check counts it as not a comment.
		if (row == null)
			return null;
		for (int i = 0; i < row.getLastCellNum(); i++)
			list.add(getStringFromCellDefaultValue(row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK), ""));

		return list;
	}
	
	/**
	 * Gets the value of the {@link Cell} as {@link String}. Tries to preserve formatting (bold, underline, italic, color).<br />
	 * If the cell is not of type string, this method behaves like {@link #getStringFromCellDefaultValue(Cell, String)}.<br />
	 * If an error occurs, the defaultValue will be returned.
	 * 
	 * @param cell
	 *            Cell to get {@link String} value from.
	 * @param defaultValue
	 *            Default return value, if an error occurs.
	 * @return String value of cell.
	 */
	private static String getHtmlStringFromCellDefaultValue(Cell cell, String defaultValue)
	{
		
		if (cell == null)
		{
			logger.error("Could not get cell value as String, cell is null. Returning default value: " + defaultValue);
			return defaultValue;
		}
		if (cell.getCellType() != CellType.STRING)
		{
			logger.warn("Could not get html string from cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + ", because cell is not of type string. "
					+ "Returning default implementation to get string from cell.");
			return getStringFromCellDefaultValue(cell, defaultValue);
		}

		try
		{
			// The two HTML readers hand off to each other by rich string type. HSSF strings go to
			// the old-format reader, and everything else is cast to XSSF.
			if (cell.getRichStringCellValue() instanceof HSSFRichTextString)
			{
				return getHtmlStringFromCellForOldXLSDefaultValue(cell, defaultValue);
			}

			XSSFRichTextString richString = (XSSFRichTextString) cell.getRichStringCellValue();
			int runs = richString.numFormattingRuns();
			// A string without formatting runs, or a blank one, is returned as plain text without
			// tags.
			if (runs == 0 || StringHelper.isBlank(cell.getStringCellValue()))
				return cell.getStringCellValue();

			String retStringWithFormat = "";
			for (int i = 0; i < runs; i++)
			{
				int idx = richString.getIndexOfFormattingRun(i);
				richString.getLengthOfFormattingRun(i);
				XSSFFont font = richString.getFontOfFormattingRun(i);

				if (font == null)
				{
					retStringWithFormat += richString.getString().substring(idx, idx + richString.getLengthOfFormattingRun(i));
				}
				else
				{
					int length = 0;
					// Counts how many consecutive characters from idx share this run's font. That
					// count decides the substring that gets wrapped.
					for (int j = idx; j < richString.length(); j++)
					{
						if (richString.getFontAtIndex(j).equals(font))
							length++;
						else
							break;
					}

					String substring = richString.getString().substring(idx, idx + length);

					if (!StringHelper.isBlank(substring))
					{
						try
						{
							substring = formatStringWithHtmlTags(font, substring, null);
						}
						catch (Exception e)
						{
							logger.warn("Could not format substring with html tags. Continue with unformatted substring: '" + substring + "'", e);
							continue;
						}
					}

					retStringWithFormat += substring;
				}
			}

			return retStringWithFormat;
		}
		catch (Exception e)
		{
			logger.error("Could not get cell value as formatted html string from cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + "." + " Returning default value: '"
					+ defaultValue + "'.");
			return defaultValue;
		}
	}


	private static String formatStringWithHtmlTags(Font font, String stringToFormat, Workbook workbook)
	{
		if (font == null)
		{
			throw new IllegalArgumentException("font is null, cannot format string: " + stringToFormat);
		}
		if (StringHelper.isBlank(stringToFormat))
		{
			logger.debug("stringToFormat is blank, nothing to format.");
			return "";
		}

		// Tags nest in the order tested, with bold innermost. Bold italic "x" becomes
		// "<i><b>x</b></i>", and a colour span, when added, is outermost.
		String retStringWithFormat = stringToFormat;
		if (font.getBold())
			retStringWithFormat = "<b>".concat(retStringWithFormat).concat("</b>");
		if (font.getItalic())
			retStringWithFormat = "<i>".concat(retStringWithFormat).concat("</i>");
		if (font.getUnderline() != Font.U_NONE)
			retStringWithFormat = "<u>".concat(retStringWithFormat).concat("</u>");
		if (font.getStrikeout())
			retStringWithFormat = "<s>".concat(retStringWithFormat).concat("</s>");
		if (font.getTypeOffset() == Font.SS_SUPER)
			retStringWithFormat = "<sup>".concat(retStringWithFormat).concat("</sup>");
		if (font.getTypeOffset() == Font.SS_SUB)
			retStringWithFormat = "<sub>".concat(retStringWithFormat).concat("</sub>");

		// A red font gets this span and may then get a second, outer colour span from the check
		// below.
		if (font.getColor() == Font.COLOR_RED)
			retStringWithFormat = "<span style=\"color:red\";>".concat(retStringWithFormat).concat("</span>");
		if (font.getColor() != Font.COLOR_NORMAL)
		{
			try
			{
				if (font instanceof XSSFFont)
				{
					XSSFFont xssfFont = (XSSFFont) font;
					// getARGBHex gives eight hex digits with alpha first. Dropping two leaves RGB,
					// so "FF1F497D" becomes "1F497D".
					String colorHexString = xssfFont.getXSSFColor().getARGBHex().substring(2);

					// Black is left out so default-coloured text gets no span.
					if (!StringHelper.isBlank(colorHexString) && !colorHexString.equals("000000"))
					{
						retStringWithFormat = "<span style=\"color:#".concat(colorHexString).concat("\";>").concat(retStringWithFormat).concat("</span>");
					}
				}
				else if (font instanceof HSSFFont)
				{
					HSSFFont hssfFont = (HSSFFont) font;
					hssfFont.getColor();
					// HSSF colours are resolved through the workbook's palette, so this branch
					// needs the HSSF workbook. The XSSF caller passes null, but only ever with an
					// XSSFFont.
					short[] colorCode = hssfFont.getHSSFColor((HSSFWorkbook) workbook).getTriplet();
					String rgbString = "rgb(" + colorCode[0] + ", " + colorCode[1] + ", " + colorCode[2] + ")";
					// Black is skipped here for the same reason as the XSSF hex check.
					if (!rgbString.equals("rgb(0, 0, 0)"))
					{
						retStringWithFormat = "<span style=\"color:".concat(rgbString).concat("\";>").concat(retStringWithFormat).concat("</span>");
					}

				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		return retStringWithFormat;

	}

	/**
	 * Gets the value of the {@link Cell} as {@link String}. Tries to preserve formatting (bold, underline, italic).<br />
	 * If the cell is not of type string, this method behaves like {@link #getStringFromCellDefaultValue(Cell, String)}.<br />
	 * If an error occurs, the defaultValue will be returned.
	 * 
	 * @param cell
	 *            Cell to get {@link String} value from.
	 * @param defaultValue
	 *            Default return value, if an error occurs.
	 * @return String value of cell.
	 */
	private static String getHtmlStringFromCellForOldXLSDefaultValue(Cell cell, String defaultValue)
	{
		
		if (cell == null)
		{
			logger.error("Could not get cell value as String, cell is null. Returning default value: " + defaultValue);
			return defaultValue;
		}
		if (cell.getCellType() != CellType.STRING)
		{
			logger.warn("Could not get html string from cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + ", because cell is not of type string. "
					+ "Returning default implementation to get string from cell.");
			return getStringFromCellDefaultValue(cell, defaultValue);
		}

		RichTextString richString = null;
		try
		{
			richString = cell.getRichStringCellValue();
			Workbook workbook = cell.getSheet().getWorkbook();

			if (richString instanceof XSSFRichTextString)
			{
				return getHtmlStringFromCellDefaultValue(cell, defaultValue);
			}

			HSSFRichTextString hssfRichString = (HSSFRichTextString) cell.getRichStringCellValue();
			int runs = hssfRichString.numFormattingRuns();
			if (runs == 0 || StringHelper.isBlank(cell.getStringCellValue()))
			{
				return cell.getStringCellValue();
			}

			String retStringWithFormat = "";

			int i = 0;
			int runningIndex = 0;
			while (i < hssfRichString.length())
			{
				// Cells whose font index is 0 or has no font are copied one character per pass. A
				// stretch of consecutive characters sharing one font is wrapped in tags once and
				// then skipped as a whole.
				short fontIndex = hssfRichString.getFontAtIndex(runningIndex);
				Font font = workbook.getFontAt(fontIndex);
				int nextIndex;

				format:
				{
					// Font index 0 is treated as unformatted text, so no tags are added for it.
					if (fontIndex == 0L || font == null)
					{
						retStringWithFormat += hssfRichString.getString().charAt(runningIndex);
						nextIndex = runningIndex + 1;
					}
					else
					{
						int length = 0;
						for (int j = runningIndex; j < hssfRichString.length(); j++)
						{
							if (workbook.getFontAt(hssfRichString.getFontAtIndex(j)).equals(font))
							{
								length++;
							}
							else
							{
								break;
							}
						}

						nextIndex = length + runningIndex;
						String substring = hssfRichString.getString().substring(runningIndex, nextIndex);

						if (!StringHelper.isBlank(substring))
						{
							try
							{
								substring = formatStringWithHtmlTags(font, substring, workbook);

							}
							catch (Exception e)
							{
								logger.warn("Could not format substring with html tags. Continue with unformatted substring: '" + substring + "'", e);
								nextIndex = runningIndex;
								break format;
							}

						}

						retStringWithFormat += substring;
					}
				}

				// The loop condition tests i, which trails runningIndex by one, while runningIndex
				// jumps to the end of the stretch just handled.
				i = runningIndex + 1;
				runningIndex = nextIndex;
			}

			return retStringWithFormat;
		}
		catch (Exception e)
		{
			logger.error("Could not get cell value as formatted html string from cell in row " + cell.getRowIndex() + " and column " + cell.getColumnIndex() + "." + " Returning default value: '"
					+ defaultValue + "'.");
			return defaultValue;
		}
	}

	public void setTopLeftCellAsActiveCell()
	{
		// Row 0 and its first cell must exist in the current sheet.
		getCurrentSheet().getRow(0).getCell(0).setAsActiveCell();
	}

	public void close() throws IOException
	{
		// The workbook is closed before the package.
		if (workbook != null)
			workbook.close();
		if (opcPackage != null)
			opcPackage.close();
	}

	/**
	 * Creates a property column map from a string list. The entries in list will be map keys and mapped to the entries index in the list: {"entry1"-><0>, "entry2"-><1>, ...}.
	 * 
	 * @param propertyString
	 * @return
	 */
	public static HashMap<String, Integer> propertyColumnMapFromString(List<String> propertyString)
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		if (propertyString == null || propertyString.isEmpty())
		{
			String msg = "Could not create propertyColumnMap. PorpertyString is blank: '" + propertyString + "'.";
			logger.error(msg, new Exception(msg));
			return null;
		}
		for (String value : propertyString)
		{
			// Indices come from indexOf on the untrimmed value, while keys are trimAll'ed.
			// Repeated values keep the index of their first occurrence.
			map.put(StringHelper.trimAll(value), propertyString.indexOf(value));
		}

		return map;
	}

	public File getXlsFile()
	{
		return xlsFile;
	}

	public void setXlsFile(File xlsFile)
	{
		this.xlsFile = xlsFile;
	}

	public HashMap<String, Integer> getPropertyColumnMap()
	{
		return propertyColumnMap;
	}

	public void setPropertyColumnMap(HashMap<String, Integer> propertyColumnMap)
	{
		this.propertyColumnMap = propertyColumnMap;
	}

	public List<String> getPropertyString()
	{
		return propertyString;
	}

	public void setPropertyString(List<String> propertyString)
	{
		this.propertyString = propertyString;
	}

	
	public List<Row> getRows() {
		List<Row> rows = new ArrayList<Row>();
		// Undefined rows are added as null, so the list position always equals the row index.
		// getLastRowNum is inclusive.
		for (int rowIndex = 0; rowIndex <= getCurrentSheet().getLastRowNum(); rowIndex++)
			rows.add(getCurrentSheet().getRow(rowIndex));

		return rows;
	}
	
	public Row getRow(int rowIndex) {
		return getCurrentSheet().getRow(rowIndex);
	}


	public void setCurrentSheetWithNameDefaultSheetIndex(String sheetName, int def)
	{
		// A null name selects def. A name equal to the current sheet changes nothing and keeps the
		// row index. Any other name selects that sheet, or def if no sheet has that name.
		if (sheetName == null || getCurrentSheetName().equals(sheetName))
		{
			if (sheetName != null && getCurrentSheetName().equals(sheetName))
				return;

			currentSheetIndex = def;
			setCurrentRowIndex(0);
		}
		else
		{
			Sheet sheet = workbook.getSheet(sheetName);
			if (sheet == null)
			{
				currentSheetIndex = def;
				setCurrentRowIndex(0);
			}
			else
			{
				currentSheetIndex = workbook.getSheetIndex(sheet);
				setCurrentRowIndex(0);
			}

		}
	}

	public void nextSheet()
	{
		// There is no bounds check. Past the last sheet, getCurrentSheet returns null.
		currentSheetIndex++;
		setCurrentRowIndex(0);
	}

	public static String getStringAtIndexEmptyIfOutOfBounds(List<String> dataList, Integer index)
	{
		try
		{
			// Out-of-range or null indices give "", and values are trimAll'ed. For a list of size
			// 3, index 3 gives "".
			if (index != null && dataList != null && dataList.size() >= index + 1 && index >= 0)
				return StringHelper.trimAll(dataList.get(index));
		}
		catch (Error e)
		{
			logger.error("Could not get string from row " + index + ", reason: " + e);
		}
		return "";
	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	public void setWorkbook(Workbook workbook)
	{
		this.workbook = workbook;
	}

}
