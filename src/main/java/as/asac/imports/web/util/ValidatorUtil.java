/*
 * Checks an import backup folder and gathers error messages or message keys into a list instead of
 * throwing. validateImport checks the global and contents JSON files for structures whose XSD
 * repeats a field name, then checks each document file against the document library size limit for
 * its group and MIME type. Errors pile up in the caller's list in that order, and an empty list
 * means the backup passed. A file or XSD that fails to parse adds "import-backup-error", and
 * checking goes on with the next one.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Contains Validator functions utilities
 * 
 *
 */
public class ValidatorUtil {

	private static Log _log = LogFactoryUtil.getLog(ValidatorUtil.class);

	/**
	 * Validates validate fs import backup
	 * 
	 * @param backup a directory to check for errors
	 * @param groupId working group id
	 * @return List&lt;String&gt;
	 */
	public static List<String> validateImport(String backup, long groupId) {
		List<String> errors = new ArrayList<>();

		_log.trace("backup: " + backup);

		// Any other exception from the three checks adds the generic key. Messages added before
		// the failure stay in the list.
		try {
			validateContents(backup + ImportsWebPortletKeys.IMPORT_GLOBAL, errors);
			validateContents(backup + ImportsWebPortletKeys.IMPORT_CONTENTS, errors);
			validateDocumentsSizes(backup + ImportsWebPortletKeys.IMPORT_DOCUMENTS_FOLDER, errors, groupId);

			if (_log.isTraceEnabled()) {
				for (String error : errors) {
					_log.trace("error: " + error);
				}
			}
		} catch (Exception e) {
			errors.add("import-backup-error");
		}

		return errors;
	}
	
	/**
	 * Check for file sizes
	 * @param path file path
	 * @param errors working errors list
	 * @param groupId working group id
	 */
	public static void validateDocumentsSizes(String path, List<String> errors, long groupId) {
		
		File dir = new File(path);

		// A missing folder or a plain file adds no error.
		if (Validator.isNotNull(dir) && dir.isDirectory()) {
			File[] dirs = dir.listFiles();
			for (File d : dirs) {
				if(d.isDirectory()) {
					//Reading files into each folder
					File[] files = d.listFiles();
					for (File file : files) {
						if(file.isFile()) {
							// The limit depends on the group and on the MIME type derived from the
							// file extension.
							String mimetype = MimeTypeUtil.getMimeType(FileUtil.getExtension(file.getName()));
							long maxAllowableSize = DLValidatorUtil.getMaxAllowableSize(groupId, mimetype);
							
							long size = FileUtils.sizeOf(file);
							String name = file.getName();
							// The check is strictly greater, so a file exactly at the limit
							// passes. For example, with a limit of 1000, a 1001-byte file produces
							// a message. The message contains HTML markup for display.
							if(size > maxAllowableSize) {
								errors.add("El fichero <strong class=\"lead\">"+name+"</strong> ocupa <strong class=\"lead\">"+size+"</strong> bytes (maximo permitido: "+maxAllowableSize+" bytes)");
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Validates a file import from a backup
	 * 
	 * @param fileJson the file
	 * @param errors working errors list
	 */
	public static void validateContents(String fileJson, List<String> errors) {

		try {
			// The bytes are decoded with the platform default charset.
			String json = new String(FileUtil.getBytes(new File(fileJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);

			validateStructures(jsonObject, errors);

		} catch (IOException | JSONException e) {
			// An unreadable file or bad JSON is logged and reported with the generic backup error
			// key.
			_log.error(e);
			errors.add("import-backup-error");
		}
	}

	/**
	 * For each entry in the "structures" array, its XSD is parsed and every dynamic-element name
	 * is collected across the whole tree, nested ones included. A missing array adds nothing. Each
	 * repeat of a name adds one message, even under different parents. For example, the names a,
	 * b, a, a produce two messages for a.
	 */
	public static void validateStructures(JSONObject jsonObject, List<String> errors) {
		
			JSONArray structures = jsonObject.getJSONArray("structures");
			if(Validator.isNotNull(structures)) {
				for(int i = 0; i < structures.length(); i++) {
					JSONObject structureObj = structures.getJSONObject(i);
					String xsd = structureObj.getString("xsd");
					String name = structureObj.getString("nameCurrentValue");
					
					Document doc;
					try {
						// A malformed XSD adds the generic key and skips to the next structure.
						doc = SAXReaderUtil.read(xsd);
					} catch (DocumentException e) {
						_log.error(e);
						errors.add("import-backup-error");
						continue;
					}
					Element root = doc.getRootElement();
	
					// This array is reset for each structure, so the same field name in two
					// different structures is not an error.
					String[] fieldNames = {};
					for (Node node : root.selectNodes("//dynamic-element")) {
						Element element = (Element) node;
	
						Attribute nameAttribute = element.attribute("name");
	
						String fieldName = nameAttribute.getValue();
						if(!ArrayUtil.contains(fieldNames, fieldName)) {
							fieldNames = ArrayUtil.append(fieldNames, fieldName);
						} else {
							errors.add("La estructura <strong class=\"lead\">"+name+"</strong> repite el campo <strong class=\"lead\">"+fieldName+"</strong>");
						}
					}					
				}
			}
	}

}
