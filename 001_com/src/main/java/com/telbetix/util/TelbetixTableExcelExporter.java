/*
 * Turns one or more tables into a legacy .xls workbook (HSSF), with one sheet per table, and
 * returns it as an in-memory stream or as a file in a temporary folder. Both toStream and toPath
 * go through toExcel, which calls createSheet for each table. createSheet writes a header row at
 * index 0 from the visible columns, writes the body rows from index 1 through createRows and
 * createRow, and then auto-sizes the columns. Button columns are skipped in the header and in
 * every body row, so cell indexes stay aligned down each column. Sheet names are set only when
 * more than one table is exported.
 */
package com.telbetix.util;

import it.zenviro.transformer.smeupobj.TelbetixObject;
import it.zenviro.transformer.table.Column;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.webapp.telbetix.model.TelbetixObjectFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class TelbetixTableExcelExporter {

    /**
     * Retrieve the file name of the excel file starting from a smeuptable
     * instance.
     * 
     * @param t
     * @return table name
     */
    public static String getFilename(TelbetixTable t) {
	// Titolo2 is checked second, so when it is non-blank it wins over Titolo1; for example,
	// Titolo1 "Sales" with Titolo2 "Q1/Q2" gives "Q1_Q2". When neither title has text, the name
	// falls back to "telbetixTable".
	String filename = null;
	if (t.getService() != null) {
	    if (t.getService().getTitolo1() != null && !t.getService().getTitolo1().trim().isEmpty()) {
		filename = sanitizeFilename(t.getService().getTitolo1());
	    }
	    if (t.getService().getTitolo2() != null && !t.getService().getTitolo2().trim().isEmpty()) {
		filename = sanitizeFilename(t.getService().getTitolo2());
	    }
	}
	return (filename == null || filename.trim().isEmpty()) ? "telbetixTable" : filename;
    }

    public static String getSheetname(TelbetixTable t) {
	// We lookup the workbook name for now
	return getFilename(t);
    }

    private static String sanitizeFilename(String s) {
	// Each character that is not an ASCII letter, digit, dot, hyphen or whitespace becomes one
	// underscore, so accented letters are replaced as well.
	return s.replaceAll("[^a-zA-Z0-9\\.\\-\\s]", "_");
    }

    public static boolean isValidColumn(Column c) {
	// The header and the body rows both use this test, which keeps their cell positions matched.
	return !c.isButton();
    }

    public static InputStream toStream(TelbetixTable table, TelbetixObjectFormatter formatter) {
	List<TelbetixTable> tables = new ArrayList<>();
	tables.add(table);
	return toStream(tables, formatter);
    }

    /**
     * On an IOException the stack trace is printed and null is returned, so callers receive a null
     * stream rather than an exception.
     */
    public static InputStream toStream(List<TelbetixTable> tables, TelbetixObjectFormatter formatter) {
	ByteArrayInputStream byteArrayInputStream = null;
	try (Workbook wb = toExcel(tables, formatter)) {
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    wb.write(byteArrayOutputStream);
	    byteArrayOutputStream.flush();
	    byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return byteArrayInputStream;
    }

    /**
     * Convert the smeuptable data expected to be equal to that displayed on the client.
     * 
     * @param telbetixTables
     * @param formatter
     * @return workbook
     */
    private static Workbook toExcel(List<TelbetixTable> telbetixTables, TelbetixObjectFormatter formatter) {
	Workbook workbook = new HSSFWorkbook();
	// With a single table, the sheet keeps the default name that the workbook assigns.
	boolean customizeSheetNames = telbetixTables.size() > 1;
	for (TelbetixTable telbetixTable : telbetixTables) {
	    createSheet(workbook, formatter, telbetixTable, customizeSheetNames);
	}
	return workbook;
    }

    private static void createSheet(Workbook wb, TelbetixObjectFormatter formatter, TelbetixTable telbetixTable, boolean customizeSheetNames) {
	Sheet sheet = wb.createSheet();
	if (customizeSheetNames) {
	    // at most 31 characters, and unique: a name the workbook already has gets the sheet's number
	    String name = StringUtils.left(getSheetname(telbetixTable), 31);
	    // The 25-character cut leaves room for the suffix within the 31-character limit; for
	    // example, a third sheet whose name is already taken becomes "Orders (3)".
	    if (wb.getSheetIndex(name) >= 0) {
		name = StringUtils.left(name, 25) + " (" + (wb.getSheetIndex(sheet) + 1) + ")";
	    }
	    wb.setSheetName(wb.getSheetIndex(sheet), name);
	}
	int rowNumber = 0;
	// The header always occupies row 0, and that is why the body starts at row 1.
	createHeader(sheet, rowNumber, telbetixTable.getVisibleColumns());
	rowNumber = 1;
	createRows(wb, sheet, rowNumber, telbetixTable.getVisibleColumns(), telbetixTable.getRows(), formatter);
	// Set column width dinamically
	if (sheet.getLastRowNum() >= 0) {
	    // The header row has a cell for every exported column, and getLastCellNum is one past the
	    // last index, so this loop auto-sizes every exported column.
	    for (int i = 0; i < sheet.getRow(0).getLastCellNum(); i++) {
		sheet.autoSizeColumn(i);
	    }
	}
    }

    /**
     * Converts the smeuptable to excel and stores it in a temporary folder. Returns a Path object
     * pointing to the excel file.
     * 
     * @param telbetixTable
     * @param formatter
     * @return path of the excel file, or null on I/O errors
     */
    public static Path toPath(TelbetixTable telbetixTable, TelbetixObjectFormatter formatter) {

	// Each call writes to tmpdir/webup/EXC_<random>/<filename>.xls, so two exports with the same
	// title land in separate directories and do not overwrite each other.
	final Path rootDirPath = Paths.get(System.getProperty("java.io.tmpdir"), "webup");
	try {
	    if (!Files.exists(rootDirPath)) {
		Files.createDirectory(rootDirPath);
	    }
	    Path filePath = Files.createTempDirectory(rootDirPath, "EXC_").resolve(getFilename(telbetixTable) + ".xls");
	    Files.createFile(filePath);
	    // REPLACE_EXISTING is required here because createFile has just made an empty file at the
	    // same path.
	    Files.copy(toStream(telbetixTable, formatter), filePath, StandardCopyOption.REPLACE_EXISTING);
	    return filePath;
	} catch (IOException e) {
	    e.printStackTrace();
	}
	// Null signals any I/O failure; the exception itself is only printed.
	return null;
    }

    /**
     * Create body rows.
     * 
     * @param wb
     * @param sheet
     * @param initialRowNumber
     * @param columns
     * 
     * @param rows
     */
    private static void createRows(Workbook wb, Sheet sheet, int initialRowNumber, List<Column> columns, List<it.zenviro.transformer.table.Row> rows,
	    TelbetixObjectFormatter formatter) {
	int rowNumber = initialRowNumber;
	// defining a specific date format to be applied to each date cell
	final DataFormat dataFormat = wb.createDataFormat();
	// The date style and the group-row style are created once per sheet and shared by every cell
	// that needs them, rather than created per cell.
	final CellStyle dateCellStyle = wb.createCellStyle();
	// The pattern shows day/month/year with no leading zeros on day or month.
	dateCellStyle.setDataFormat(dataFormat.getFormat("d/m/yyyy"));

	CellStyle headerStyle = wb.createCellStyle();
	headerStyle.setFillForegroundColor(IndexedColors.AQUA.getIndex());
	headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

	// create all rows
	for (it.zenviro.transformer.table.Row row : rows) {
	    createRow(wb, sheet, dateCellStyle, headerStyle, rowNumber, columns, row, formatter);
	    rowNumber++;
	}
    }

    private static void createRow(Workbook wb, Sheet sheet, CellStyle dateCellStyle, CellStyle headerStyle, int rowNumber, List<Column> columns,
	    it.zenviro.transformer.table.Row telbetixTableRow, TelbetixObjectFormatter formatter) {
	org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowNumber);
	it.zenviro.transformer.smeupobj.TelbetixObject groupCode = telbetixTableRow.get("groupingRowColumnCode");
	// A row whose grouping object has class "JG;HEADER" is written as a group header: every
	// exported column gets the aqua fill, and only the first cell holds the group code.
	if (groupCode != null && "JG;HEADER".equals(groupCode.getTelbetixClass().getCanonicalForm())) {
	    // questo è un gruppo
	    int i = 0;
	    for (int j = 0; j < columns.size(); j++) {
		Column c = columns.get(j);
		if (isValidColumn(c)) {
		    Cell cell = row.createCell(i);
		    cell.setCellStyle(headerStyle);
		    if (i == 0) {
			cell.setCellValue(telbetixTableRow.get("groupingRowColumnCode").getCodice());
		    }
		    i++;
		}
	    }
	} else {
	    int i = 0;
	    for (Column column : columns) {
		if (!isValidColumn(column)) {
		    continue;
		}
		Cell cell = row.createCell(i++);
		it.zenviro.transformer.smeupobj.TelbetixObject telbetixObject = telbetixTableRow.get(column.getCode());
		// A cell is still created when the value is null, so later columns keep their positions;
		// it is simply left blank.
		if (null != telbetixObject) {
		    // Numbers go through double, so BigDecimal digits beyond double precision are lost.
		    // Dates get the shared date style. Any other value becomes text, formatted with the
		    // formatter's own locale.
		    if (telbetixObject.isNumber()) {
			BigDecimal n = telbetixObject.asNumber();
			if (n != null) {
			    cell.setCellValue(n.doubleValue());
			}
		    } else if (telbetixObject.isDate()) {
			Date d = telbetixObject.asDate();
			if (d != null) {
			    cell.setCellValue(d);
			    cell.setCellStyle(dateCellStyle);
			}
		    } else {
			cell.setCellValue(formatter.format(telbetixObject, formatter.getLocale()));
		    }
		}
	    }
	}
    }

    private static void createHeader(Sheet sheet, int rowNumber, List<Column> columns) {
	org.apache.poi.ss.usermodel.Row rowHeader = sheet.createRow(rowNumber);
	int i = 0;
	for (Column column : columns) {
	    if (!isValidColumn(column)) {
		continue;
	    }
	    Cell cell = rowHeader.createCell(i++);
	    String text = column.getText();
	    // A "|" in a column title becomes a line break inside the header cell.
	    cell.setCellValue(text.replace("|", "\n"));
	}
    }

}
