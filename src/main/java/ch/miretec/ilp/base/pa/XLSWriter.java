/*
 * Builds and saves spreadsheet files on the workbook, row cursor and property helpers inherited
 * from the handler base class. initializeForOutputFile creates or loads the workbook and selects
 * its first sheet, keeping it in currentSheet. The fill methods place strings either at the row
 * cursor, at the next blank row or at given row indices. Methods named write save the whole
 * workbook to the file on each call, while append and insert methods change only memory until
 * write runs. close releases the workbook without saving.
 */
package ch.miretec.ilp.base.pa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class XLSWriter extends XLSHandler {

    /**
     * Rows are created and read on this sheet, while the row cursor itself lives in the base
     * class.
     */
    private Sheet currentSheet;

    public XLSWriter() {
    }

    /**
     * Walks from the cursor until the first blank row; each row whose first cell starts with the
     * identifier sets the property string and column map, so with several matches the last one
     * wins. With rows 0 and 1 filled, row 1 matching and row 2 blank, the properties come from row
     * 1 and the cursor ends on row 2. Every non-blank row must give at least one string for
     * get(0).
     */
    public static XLSWriter initializeXLSWriterFromFileAndPropertyRowIdentifier(File outputFile, String propertyRowIdentifier) {
        XLSWriter xlsWriter = new XLSWriter();
        xlsWriter.initializeForOutputFile(outputFile);
        // find property row and read its property column map, moving on to the first blank row
        while (!(xlsWriter.currentRowIsBlankRow())) {
            String firstCellContent = xlsWriter.currentRowAsStrings().get(0);
            if (firstCellContent.startsWith(propertyRowIdentifier)) {
                xlsWriter.setPropertyString(xlsWriter.currentRowAsStrings());
                xlsWriter.setPropertyColumnMap(propertyColumnMapFromString(xlsWriter.getPropertyString()));
            }
            xlsWriter.nextRow();
        }
        return xlsWriter;
    }

    /**
     * A workbook failure is only logged, and the first sheet is still looked up; a null file
     * returns before any sheet is chosen.
     */
    public void initializeForOutputFile(File excelFile) {
        setXlsFile(excelFile);
        if (excelFile == null) {
            logger.error("Could not initialize xls writer for output file. Output file is null.");
            return;
        }
        try {
            createWorkbookForFile(excelFile);
        } catch (IOException e) {
            logger.error("Could not initialize workbook for output file: " + excelFile, e);
        }
        this.setCurrentSheet(getFirstOrCreateSheet());
    }

    /**
     * Guarantees a sheet for the row methods even when the workbook has none.
     */
    private Sheet getFirstOrCreateSheet() {
        Sheet s;
        if (getWorkbook().getNumberOfSheets() < 1) {
            s = getWorkbook().createSheet();
            logger.info("create sheet");
        } else s = getWorkbook().getSheetAt(0);

        return s;
    }

    /**
     * Advances the cursor first and then saves the whole file, so each call writes one new row
     * after the current one and overwrites the file.
     */
    public void appendAndWriteRowFromList(List<String> stringList) throws FileNotFoundException {
        this.nextRow();
        this.createRowFromListAppendAndWrite(stringList, this.getCurrentRowIndex());
    }

    public void writeIntoNextEmptyLine(List<String> line) throws FileNotFoundException {
        this.appendToNextEmptyLine(line);
        this.write();
    }

    /**
     * Seeks forward from the cursor to the first blank row and fills it from column 0 without
     * advancing. The next call moves past it only when the filled row is no longer blank, so an
     * empty list leaves the same row to be reused.
     */
    public void appendToNextEmptyLine(List<String> line) {
        while (!(rowIsBlankRow(this.getCurrentRow()))) {
            this.nextRow();
        }
        Row row = this.getCurrentSheet().createRow(this.getCurrentRowIndex());
        for (int i = 0; i < line.size(); i++) {
            insertStringInRowAndCellIndex(line.get(i), row, i);
        }
    }

    public void writeIntoRowWithIndex(List<String> line, int i) throws FileNotFoundException {
        this.appendToRowWithIndex(line, i);
        this.write();
    }

    /**
     * Writes into the row returned for the moved cursor without calling createRow, so cells beyond
     * the list's size keep their values.
     */
    public void appendToRowWithIndex(List<String> line, int rowIndex) {
        this.setCurrentRowIndex(rowIndex);
        Row row = this.getCurrentRow();
        for (int i = 0; i < line.size(); i++) {
            insertStringInRowAndCellIndex(line.get(i), row, i);
        }
    }

    /**
     * Passes a null alignment, so the cell keeps its current style.
     */
    public void appendToNextEmptyLine(String content) throws FileNotFoundException {
        this.appendToNextEmptyLine(content, null);
    }

    /**
     * Writes the content into the first cell of the next empty row, optionally aligned.
     */
    public void appendToNextEmptyLine(String content, CellAlignment alignment) throws FileNotFoundException {

        while (!(rowIsBlankRow(this.getCurrentRow()))) {
            this.nextRow();
        }
        Row row = this.getCurrentSheet().createRow(this.getCurrentRowIndex());
        // The row was just created, so it has no cell 0 yet and the cell is created below.
        Cell cell = row.getCell(0);

        if (cell == null) cell = row.createCell(0);

        if (alignment != null) {
            // A new cell uses the workbook's default style, so the cell gets its own copy of that
            // style before the alignment is changed.
            if (cell != null) {
                CellStyle cellStyle = getWorkbook().createCellStyle();
                cellStyle.cloneStyleFrom(cell.getCellStyle());
                cell.setCellStyle(cellStyle);
                // Alignment is changed on the cell's own cloned style, so other cells sharing the
                // old style are not affected.
                switch (alignment) {
                    case LEFT:
                        cell.getCellStyle().setAlignment(HorizontalAlignment.LEFT);
                        break;
                    case CENTERED:
                        cell.getCellStyle().setAlignment(HorizontalAlignment.CENTER);
                        break;
                    case RIGHT:
                        cell.getCellStyle().setAlignment(HorizontalAlignment.RIGHT);
                        break;
                }
            }
        }

        // The value is set after styling; setting a cell value does not change its style.
        insertStringInRowAndCellIndex(content, row, 0);

    }

    /**
     * Saves after each row, so a failure in write leaves earlier rows already on disk.
     */
    private void createRowFromListAppendAndWrite(List<String> stringList, int rowNo) throws FileNotFoundException {
        Row currentRow = this.getCurrentSheet().createRow(rowNo);
        for (int i = 0; i < stringList.size(); i++) {
            insertStringInRowAndCellIndex(stringList.get(i), currentRow, i);
        }
        this.write();
    }

    /**
     * Uses the cursor without moving it, so two calls replace the same row with a freshly created
     * one.
     */
    public void writeCurrentRowFromList(List<String> stringList) throws FileNotFoundException {
        Row row = getCurrentSheet().createRow(this.getCurrentRowIndex());
        this.writeRowFromList(stringList, row);
    }

    /**
     * Same placement as writeCurrentRowFromList but without saving.
     */
    public void appendCurrentRowFromList(List<String> stringList) throws FileNotFoundException {
        Row row = getCurrentSheet().createRow(this.getCurrentRowIndex());
        appendRowFromList(stringList, row);
    }

    public Row createRow(int currentRowIndex) {
        return getCurrentSheet().createRow(currentRowIndex);
    }

    public void writeRowFromList(List<String> stringList, Row row) throws FileNotFoundException {
        this.appendRowFromList(stringList, row);
        this.write();
    }

    /**
     * Strings fill columns from 0 in list order; a counter is kept because the loop iterates
     * values, not indices.
     */
    private void appendRowFromList(List<String> stringList, Row row) {
        int i = 0;
        for (String str : stringList) {
            insertStringInRowAndCellIndex(str, row, i);
            i++;
        }
    }

    /**
     * Saves the whole workbook after changing a single cell.
     */
    public void writeStringToCellWithRowAndCellIndex(String s, Row row, int cellNo) throws FileNotFoundException {
        this.insertStringInRowAndCellIndex(s, row, cellNo);
        this.write();
    }

    // Take care of flush and write
    public void insertStringInRowAndCellIndex(String string, Row row, int cellNo) {
        // Reuses an existing cell or creates one, then forces string type so text such as "007"
        // stays text.
        Cell cell = row.getCell(cellNo);
        if (cell == null) cell = row.createCell(cellNo);
        cell.setCellType(CellType.STRING);
        cell.setCellValue(string);
    }

    /**
     * Create new row with row index and create cell with cell index and set string value
     */
    public void createRowAndSetCellStringValueInCell(int rowIndex, int cellIndex, String stringValue) {
        // createRow starts a fresh row at the index, so earlier cells in that row are gone.
        Row row = this.currentSheet.createRow(rowIndex);
        insertStringInRowAndCellIndex(stringValue, row, cellIndex);
    }

    public void setCellStringValueInCell(int rowIndex, int cellIndex, String stringValue) {
        // The row must already exist on the current sheet, since getRow returns null for a missing
        // row.
        Row row = this.currentSheet.getRow(rowIndex);
        insertStringInRowAndCellIndex(stringValue, row, cellIndex);
    }

    public void deleteRow(Integer rowNo) {
        Row row = this.getRow(rowNo);
        // POI's removeRow leaves the other rows' indices unchanged, so a gap remains.
        this.getCurrentSheet().removeRow(row);
    }

    public void write() throws FileNotFoundException {
        // The stream is opened outside the try, so a missing path throws FileNotFoundException to
        // the caller, while errors during writing are only logged.
        OutputStream outputStream = new FileOutputStream(this.getXlsFile());
        try {
            this.getWorkbook().write(outputStream);
        } catch (IOException e) {
            logger.error("Could not write to file:" + this.getXlsFile(), e);
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                logger.error("Could not close FileOutputStream.", e);
            }

        }
    }

    public void close() throws IOException {
        // Only closes the workbook; changes made since the last write are not saved.
        if (this.getWorkbook() != null) this.getWorkbook().close();
    }

    public void setCurrentSheet(Sheet currentSheet) {
        this.currentSheet = currentSheet;
    }

}
