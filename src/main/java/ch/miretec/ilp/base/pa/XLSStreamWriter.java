/*
 * Writes .xlsx files through POI's streaming SXSSFWorkbook, either new or wrapping an existing
 * file. The expected order is initializeForOutputFile, which builds the workbook and selects sheet
 * 0, then optionally goToFirstEmptyRow, then repeated appendRowFromList calls, and finally
 * writeAndClose. writeAndClose saves to the same file and disposes the workbook. The row cursor
 * starts at 0, and each append writes to the row after it. So without positioning, the first row
 * written is index 1.
 */
package ch.miretec.ilp.base.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Use this class to write streaming excel files.
 */
public class XLSStreamWriter {

	private static ILogger logger = ILPLogManager.getLogger(XLSStreamWriter.class);
	private File xlsFile;
	/**
	 * Stays null until createWorkbookForFile succeeds; close and writeAndClose both depend on it.
	 */
	private SXSSFWorkbook workbook;
	/**
	 * Holds the last row written, or the blank row found by goToFirstEmptyRow; appends always
	 * target this index plus one.
	 */
	private int currentRowIndex;
	private Row currentRow;
	private Sheet currentSheet;

	public XLSStreamWriter() {
	}

	/**
	 * Errors are logged, not thrown; on any failure currentSheet stays unset and later appends
	 * have no sheet to write to.
	 */
	public void initializeForOutputFile(File outputFile) {
		setXlsFile(outputFile);
		if (outputFile == null) {
			logger.error("Could not initialize xls writer for output file. Output file is null.");
			return;
		}
		try {
			createWorkbookForFile(outputFile);
		} catch (IOException e) {
			logger.error("Could not initialize workbook for output file: " + outputFile, e);
			return;
		}
		// Sheet 0 exists because new workbooks get a sheet in createWorkbookForFile and existing
		// files are read with their sheets.
		this.currentSheet = this.workbook.getSheetAt(0);
	}

	public void createWorkbookForFile(File outputFile) throws IOException {
		if (outputFile == null) {
			logger.warn("Output file is null. Returning.");
			return;
		}
		// The extension is compared case-insensitively below, so "Data.XLSX" is accepted.
		String extension = FilenameUtils.getExtension(outputFile.getName());

		boolean fileExists = outputFile.exists();
		try {
			if (extension.equalsIgnoreCase("xlsx")) {
				if (fileExists) {
					// An existing file is read fully into an XSSFWorkbook, and the streaming
					// wrapper then adds new rows on top of its content.
					InputStream is = new FileInputStream(outputFile);
					try {
						this.workbook = new SXSSFWorkbook(new XSSFWorkbook(is));
					} finally {
						try {
							is.close();
						} catch (Exception e) {
							logger.error("Could not close input stream.");
						}
					}
				} else {
					this.workbook = new SXSSFWorkbook();
					// A fresh streaming workbook has no sheets, so one is created for
					// getSheetAt(0).
					this.workbook.createSheet();
				}
			} else {
				String message = "Invalid file type: " + extension;
				logger.error(message);
				throw new IOException(message);
			}
		} catch (Exception e) {
			String message = "Could not create workbook for file " + outputFile;
			logger.error(message);
			throw new IOException(message, e);
		}
	}

	/**
	 * Creates the row at index + 1 and then advances the cursor, so rows are made in ascending
	 * order as SXSSF's row window requires; after a cursor of 3, the row goes to 4 and the cursor
	 * becomes 4. Strings fill columns from 0 in list order.
	 */
	public void appendRowFromList(List<String> stringList) {
		Row row = this.getCurrentSheet().createRow(getCurrentRowIndex() + 1);
		incrementCurrentRowIndex();
		for (int i = 0; i < stringList.size(); i++) {
			Cell cell = row.createCell(i);
			String s = stringList.get(i);
			cell.setCellValue(s);
		}
	}

	private void incrementCurrentRowIndex() {
		setCurrentRowIndex(getCurrentRowIndex() + 1);
	}

	/**
	 * Only rows 0 to 9 are checked; the first blank or missing one sets the cursor, and if all ten
	 * hold data the cursor keeps its value.
	 */
	public void goToFirstEmptyRow() {
		for (int i = 0; i < 10; i++) {
			Row row = this.getCurrentSheet().getRow(i);
			if (this.isBlankRow(row)) {
				setCurrentRow(row);
				setCurrentRowIndex(i);
				break;
			}
		}
	}

	/**
	 * A missing row counts as blank; with RETURN_BLANK_AS_NULL, cells of blank type count as
	 * empty, so any other cell makes the row non-blank.
	 */
	private boolean isBlankRow(final Row row) {
		if (row == null) {
			return true;
		}
		// getLastCellNum() is -1 for a row without cells, so the loop is skipped and the row
		// counts as blank.
		final short lastCellNum = row.getLastCellNum();
		for (int i = 0; i < lastCellNum; ++i) {
			final Cell cell = row.getCell(i, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
			if (cell != null) {
				return false;
			}
		}
		return true;
	}

	public void writeAndClose() {
		FileOutputStream outputStream = null;
		try {
			logger.info("Writing data to file: " + getXlsFile());
			// The stream replaces the file's content with the whole workbook, including any rows
			// read from an existing file.
			outputStream = new FileOutputStream(getXlsFile());
			this.workbook.write(outputStream);
			logger.info("Finished writing data.");
		} catch (Exception e) {
			logger.error("Could not write to file: " + getXlsFile(), e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					logger.error("Could not close output stream of file: " + getXlsFile(), e);
				}
			}
			logger.info("Closing xls writer.");
			// Runs in the finally block, so the workbook is closed and disposed even after a
			// failed write and cannot be reused.
			this.close();
		}
	}

	/**
	 * This should be called when the workbook is not used anymore.
	 */
	public void close() {
		// With no workbook there is nothing to release; dispose removes the temporary files SXSSF
		// uses for rows flushed from memory.
		if (this.workbook != null) {
			try {
				this.workbook.close();
				this.workbook.dispose();
			} catch (Exception e) {
				logger.error("Could not close and/or dispose workbook", e);
			}

		}
	}

	public SXSSFWorkbook getWorkbook() {
		return workbook;
	}

	public void setWorkbook(SXSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	public File getXlsFile() {
		return xlsFile;
	}

	public void setXlsFile(File xlsFile) {
		this.xlsFile = xlsFile;
	}

	public Sheet getCurrentSheet() {
		return currentSheet;
	}

	public void setCurrentSheet(Sheet currentSheet) {
		this.currentSheet = currentSheet;
	}

	public Row getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(Row currentRow) {
		this.currentRow = currentRow;
	}

	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public void setCurrentRowIndex(int currentRowIndex) {
		this.currentRowIndex = currentRowIndex;
	}
}
