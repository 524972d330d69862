/*
 * Parses a semicolon-delimited CSV file whose first record names the columns into one map per data
 * record, keyed by header without regard to case, in which each cell becomes a list of strings.
 * The one-argument overload passes a blank separator, so no cell is split. The two-argument form
 * splits each cell on the separator it is given.
 */
package as.asac.imports.web.util.csv;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CsvUtil {
	
	private static Log _log = LogFactoryUtil.getLog(CsvUtil.class);

	public static List<Map<String, List<String>>> buildMap(File file) {
		return buildMap(file, StringPool.BLANK);
	}
	
	public static List<Map<String, List<String>>> buildMap(File file, String separator) {
		
		List<Map<String, List<String>>> contentsFieldsMap = new ArrayList<Map<String, List<String>>>();
		
		try (Reader reader = new FileReader(file)) {
			
			// The header is read from the first record and then skipped, so the loop below sees
			// only data records.
			CSVFormat format = CSVFormat.DEFAULT.builder()
					.setDelimiter(';')
					.setQuote('"')
					.setHeader()
					.setSkipHeaderRecord(true)
					.build();
			
			try (CSVParser parser = CSVParser.parse(reader, format);) {
				
				for (CSVRecord record : parser) {
					
					Map<String, List<String>> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					
					for (String header : parser.getHeaderMap().keySet()) {
						// A record shorter than the header row gives blank cells, as missing cells
						// do in WorkbookUtil.
						String value = record.isSet(header) ? record.get(header) : StringPool.BLANK;
						
						// With separator "|" the cell "a|b" becomes [a, b]; with a blank separator
						// it stays the one-element list [a|b].
						if (Validator.isNotNull(separator)) {
							row.put(header, ListUtil.fromString(value, separator));
						} else {
							row.put(header, new ArrayList<String>(Arrays.asList(value)));
						}
					}
					
					contentsFieldsMap.add(row);
				}
			}
		} catch (Exception e) {
			// Any read or parse failure is logged and propagated, so the caller never gets
			// partial rows.
			_log.error("Error procesando CSV", e);
			throw new IllegalStateException("Error procesando CSV", e);
		}
		
		return contentsFieldsMap;
	}
}
