/*
 * Turns the first sheet of an XLSX workbook into a list of row maps for the import. The first row
 * the sheet's iterator returns is read as the header, which fills the column names and picks the
 * master column. Each later row becomes a map, keyed by header without regard to case, from column
 * name to the cell's values, split on a separator except in free-text columns. The two shorter
 * overloads fill in a blank image field and the journal content separator.
 */
package as.asac.imports.web.util.excel;

import as.asac.imports.web.util.JournalContentUtil;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorkbookUtil {

	private static Log _log = LogFactoryUtil.getLog(WorkbookUtil.class);

	public static List<Map<String, List<String>>> buildMap(File file) throws EncryptedDocumentException, InvalidFormatException, IOException{
		return buildMap(file,StringPool.BLANK);
	}

	public static List<Map<String, List<String>>> buildMap(File file, String fieldImage) throws EncryptedDocumentException, InvalidFormatException, IOException{
		return buildMap(file, fieldImage, JournalContentUtil.SEPARATOR);
	}

	/**
	 * Each data row map also gets a "MasterColumn" entry holding the master cell's text, and an
	 * "Image" entry when fieldImage names a column. Rows whose first cell is blank are left out.
	 */
	public static List<Map<String, List<String>>> buildMap(
			File file, String fieldImage, String separator
			) throws EncryptedDocumentException, InvalidFormatException, IOException {

		List<Map<String, List<String>>> contentsFieldsMap = new ArrayList<Map<String, List<String>>>();

		FileInputStream fis = new FileInputStream(file);   

		Workbook workbook = new XSSFWorkbook(fis);

		// The stream can be closed this early because the XSSFWorkbook constructor reads the whole
		// package from it.
		fis.close();

		Sheet sheet = workbook.getSheetAt(0);

		DataFormatter dataFormatter = new DataFormatter();

		// A formula cell gives the value saved with the workbook, not the formula's text.
		dataFormatter.setUseCachedValuesForFormulaCells(true);

		// Obtain a list of columns
		String[] cols = new String[0];

		int rowIndex = 0;
		// This stays 0, the first column, unless the header holds a "MasterColumn" or "ArticleId"
		// cell.
		int masterColumnIndex = 0;

		for (Iterator<Row> rowIterator = sheet.rowIterator(); rowIterator.hasNext();) {
			Row row = rowIterator.next();

			Map<String, List<String>> contentFieldsMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			int colIndex = 0;

			if (rowIndex != 0) {
				// Only as many cells as there are headers are read, so cells to the right of the
				// last header are ignored. A missing cell reads as blank.
				for (int cellnum = 0; cellnum < cols.length; cellnum++) {
					Cell cell = row.getCell(cellnum);
					String cellValue = Validator.isNotNull(cell) ? dataFormatter.formatCellValue(cell) : StringPool.BLANK;

					// A blank first cell marks the row as empty: the map is set to null, so the
					// check after the loop drops the whole row.
					if (Objects.equals(cellnum, 0) && Validator.isNull(cellValue)) {
						contentFieldsMap = null;
						break;
					}

					if (Objects.equals(cellnum, masterColumnIndex)) {
						contentFieldsMap.put("MasterColumn", ListUtil.fromArray(new String[] {cellValue}));
					}

					String colName = cols[colIndex];
					String value = cellValue;

					_log.trace("colName: " + colName + ", colIndex: " + colIndex + ", value: " + value);

					String[] values = new String[0];
					
					// Summary, Description and Content keep their text whole, since it may contain
					// the separator. Other cells are split, and a blank separator also leaves the
					// cell whole.
					if (Validator.isNotNull(separator) && (!"Summary".equalsIgnoreCase(colName) && !"Description".equalsIgnoreCase(colName) && !"Content".equalsIgnoreCase(colName))) {
						values = StringUtil.split(value, separator);
					}
					else {
						values = new String[] {value};
					}

					contentFieldsMap.put(colName, ListUtil.fromArray(values));

					// Only the first value of the image column is used, cut at the first "[":
					// "photo.jpg[1]" gives "photo.jpg".
					if (Objects.equals(colName, fieldImage) && !contentFieldsMap.containsKey("Image") && Validator.isNotNull(values) && values.length > 0) {
						String imageName = StringUtil.extractFirst(values[0], "[");
						List<String> imageNameList = new ArrayList<String>();
						imageNameList.add(imageName);
						contentFieldsMap.put("Image", imageNameList);
					}

					colIndex++;
				}

				if (Validator.isNotNull(contentFieldsMap)) {
					contentsFieldsMap.add(contentFieldsMap);
				}
			}
			else {
				for (int cellnum = 0; cellnum < row.getLastCellNum(); cellnum++) {
					Cell cell = row.getCell(cellnum);
					String cellValue = dataFormatter.formatCellValue(cell);

					cols = ArrayUtil.append(cols, cellValue);

					// If both a MasterColumn and an ArticleId header appear, the one further right
					// wins, because the loop runs left to right.
					if (Objects.equals(cellValue, "MasterColumn")) {
						masterColumnIndex = colIndex;
					}

					if (Objects.equals(cellValue, "ArticleId")) {
						masterColumnIndex = colIndex;
					}

					colIndex++;
				}
			}

			rowIndex++;		    
		}

		workbook.close();

		if (_log.isTraceEnabled()) {
			printParser(cols, contentsFieldsMap);
		}

		return contentsFieldsMap;
	}

	private static void printParser(String[] cols, List<Map<String, List<String>>> contentsFieldsMap) {

		int colIndex = 0;

		_log.trace("COLS");

		for (String col : cols) {
			_log.trace((colIndex++) + " -> " + col);
		}

		_log.trace("VALUES");

		for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
			_log.trace("-----------------");

			for (Map.Entry<String, List<String>> entry : contentFieldsMap.entrySet()) {
				_log.trace(entry.getKey() + " {" + entry.getValue() + "}");
			}

			_log.trace("-----------------");
		}
	}	
}
