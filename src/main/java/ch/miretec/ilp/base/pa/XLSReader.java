/*
 * Reads a spreadsheet workbook through Apache POI, using the sheet index and row cursor kept in
 * the inherited handler state. The constructor loads the workbook from a file that must already
 * exist. Callers then step through rows with hasNextRow and the inherited row advance, reading the
 * current row, single cells or every row of the current sheet. Errors during construction are
 * logged and not thrown, so the constructor returns normally even when the file or workbook could
 * not be set.
 */
package ch.miretec.ilp.base.pa;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class XLSReader extends XLSHandler {


    public XLSReader() {
    }

    /**
     * The missing-file exception is thrown only to reach the shared catch block, where it is
     * logged with any other load failure; callers never see it.
     */
    public XLSReader(File xlsFile) {
        logger.info("Initializing xls reader for file: " + xlsFile);
        try {
            if (xlsFile.exists()) {
                setXlsFile(xlsFile);
                workbookFromFile(xlsFile.getAbsolutePath());
            } else throw new FileNotFoundException("Could not find file '" + xlsFile + "'.");
        } catch (Exception e) {
            logger.error("Could not inintialize xls reader for file: '" + xlsFile + "'. Reason:" + e.getMessage(), e);
        }
    }

    /**
     * Compares the sheet index with the sheet count, e.g. with 3 sheets indices 0 to 2 give true
     * and 3 gives false.
     */
    public boolean hasNextSheet() {
        return this.currentSheetIndex < getNumberOfSheets();
    }

    public boolean hasNextRow() {
        // getLastRowNum() is the zero-based index of the last row, so rows after gaps are still
        // reached.
        return getCurrentRowIndex() <= getCurrentSheet().getLastRowNum();
    }

    public int getNumberOfSheets() {
        return getWorkbook().getNumberOfSheets();
    }

    /**
     * Counts only rows that actually exist, so with gaps it is smaller than getLastRowNum() + 1.
     */
    public int getPhysicalNumberOfRows() {
        return getCurrentSheet().getPhysicalNumberOfRows();
    }

    /**
     * True as soon as one cell string has non-whitespace content; a null row list, an empty list
     * or whitespace-only cells give false.
     */
    public boolean hasNonEmptyValues() {
        List<String> row = currentRowAsStringsInclEmptyCells();
        if (row == null) return false;

        for (String s : row) {
            if ((s != null) && (s.trim().length() > 0)) return true;
        }

        return false;
    }

    /**
     * Looks the sheet up by index on every call; POI returns null for a row index that was never
     * created.
     */
    public Row getCurrentRow() {
        return getWorkbook().getSheetAt(currentSheetIndex).getRow(getCurrentRowIndex());
    }

    /**
     * Adds one entry per index from 0 to the last row, including null entries for gaps, so a list
     * position equals the sheet row index; rows at 0 and 3 give four entries with nulls at 1 and
     * 2.
     */
    public List<Row> getAllRowsOfCurrentSheet() {
        List<Row> result = new ArrayList<>();
        Sheet sheet = getWorkbook().getSheetAt(currentSheetIndex);
        int length = sheet.getLastRowNum();

        // getLastRowNum() is the zero-based index of the last row
        for (int i=0; i <= length; i++) {
            result.add(sheet.getRow(i));
        }
        return result;
    }

    /**
     * The width comes from the current row's string list including empty cells.
     */
    public int columnCount() {
        return currentRowAsStringsInclEmptyCells().size();
    }

    public char getCommentCharacter() {
        return commentCharacter;
    }

    public void setCommentCharacter(char commentCharacter) {
        this.commentCharacter = commentCharacter;
    }

    /**
     * Converts the zero-based cursor to Excel's one-based numbering, e.g. index 0 is row 1.
     */
    public int getRowNumberExcel() {
        return getCurrentRowIndex() + 1;
    }

    /**
     * Ignores the cursor; rowIndex must name an existing row, because a missing row gives null
     * before the cell lookup.
     */
    public Cell cellInColumnAndRow(int columnIndex, int rowIndex) {
        Row row = getWorkbook().getSheetAt(currentSheetIndex).getRow(rowIndex);
        return row.getCell(columnIndex);
    }

    /**
     * Moves the cursor forward and leaves it on the first blank row; if the current row is already
     * blank, its index is returned unchanged.
     */
    public int indexOfFirstEmptyRow() {
        while (!(rowIsBlankRow(getCurrentRow())))
            nextRow();
        return getCurrentRowIndex();
    }

}
