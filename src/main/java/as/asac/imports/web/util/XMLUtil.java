package as.asac.imports.web.util;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

public class XMLUtil {

	private static Log _log = LogFactoryUtil.getLog(XMLUtil.class);

	/**
	 * Mapa inicial de tipos de datos a tipos de campos
	 */
	public static Map<String, String> typeMap = new HashMap<>();
	static {
		typeMap.put("text", "text");
		typeMap.put("text_box", "textarea");
		typeMap.put("text_area", "rich_text");
		typeMap.put("boolean", "checkbox");
		typeMap.put("selection_break", "ddm-separator");
		typeMap.put("number", "numeric");
		typeMap.put("date", "date");
		typeMap.put("date_time", "date");
		typeMap.put("image", "document_library");
		typeMap.put("link_to_layout", "link_to_layout");
		typeMap.put("list", "select");
		typeMap.put("multi-list", "select");
		typeMap.put("image_gallery", "document_library");
		typeMap.put("wcm-image", "document_library");
		typeMap.put("ddm-folder", "Folder");
		typeMap.put("ddm-journal", "journal_article");
		typeMap.put("ddm-assetentry", "text");
		// No hay separador standard se mete un separador vacio
		typeMap.put("ddm-separator", "separator");

	}

	/**
	 * Mapa inicial de tipos de datos a tipos base
	 */
	public static Map<String, String> dataTypeMap = new HashMap<>();
	static {
		dataTypeMap.put("text", "string");
		dataTypeMap.put("text_box", "string");
		dataTypeMap.put("text_area", "html");
		dataTypeMap.put("boolean", "boolean");
		dataTypeMap.put("number", "number");
		dataTypeMap.put("date", "date");
		dataTypeMap.put("date_time", "date");
		dataTypeMap.put("image", "document-library");
		dataTypeMap.put("link_to_layout", "link-to-page");

		dataTypeMap.put("document_library", "document-library");

		dataTypeMap.put("list", "string");
		dataTypeMap.put("multi-list", "string");
		dataTypeMap.put("image_gallery", "document-library");
		dataTypeMap.put("wcm-image", "document-library");

		dataTypeMap.put("ddm-folder", "string");
		dataTypeMap.put("ddm-journal", "journal-article");
		dataTypeMap.put("ddm-assetentry", "string");
		dataTypeMap.put("ddm-separator", "");

	}

	/**
	 * Mapa inicial de indexaciones
	 */
	public static Map<String, String> indexMap = new HashMap<>();
	static {
		indexMap.put("", "");
		indexMap.put("keyword", "keyword");
		indexMap.put("text", "text");

	}

	/**
	 * Mapa inicial de indexaciones
	 */
	public static Map<String, String> indexFromDataTypeMap = new HashMap<>();
	static {
		indexFromDataTypeMap.put("", "");
		indexFromDataTypeMap.put("date", "keyword");
		indexFromDataTypeMap.put("date-time", "keyword");
		indexFromDataTypeMap.put("boolean", "keyword");
		indexFromDataTypeMap.put("string", "keyword");
		indexFromDataTypeMap.put("html", "text");

		indexFromDataTypeMap.put("document-library", "keyword");
		indexFromDataTypeMap.put("image", "text");
	}

	/**
	 * Process a XSD conversion
	 * @param xsd storage xsd reference
	 * @param languageId working languageId
	 * @param checkStructure labelmapping names for regeneration labels uuid
	 * @param resourceBundle a resourceBundle object storage
	 * @return String
	 * @throws DocumentException
	 */
	public static String convertXSD(String xsd, String languageId, Map<String, String> checkStructure,
			ResourceBundle resourceBundle) throws DocumentException {

		if (_log.isTraceEnabled()) {
			_log.trace("PRE");
			_log.trace(xsd);
		}

		Document doc = SAXReaderUtil.read(xsd);

		// get the root element
		Element root = doc.getRootElement();

		// Both locale attributes are replaced with the one working language, so the converted
		// structure has a single available locale.
		root.addAttribute("available-locales", languageId);
		root.addAttribute("default-locale", languageId);

		int count = 1;
		
		
		String[] names = {};
		Map<String, String> map = new HashMap<>();


		for (Node node : root.selectNodes("//dynamic-element")) {
			Element element = (Element) node;
			Attribute indexTypeAttribute = element.attribute("index-type");

			Attribute nameAttribute = element.attribute("name");
			Attribute typeAttribute = element.attribute("type");

			String name = element.attributeValue("name");
			String type = element.attributeValue("type");
			String indexType = element.attributeValue("index-type");
			String repeatable = element.attributeValue("repeatable");
			
			String uniquePath = element.getUniquePath();
			
			// Original names are recorded by unique path before any renaming, so the key lookup
			// below uses names from the source XSD even after ancestors have been renamed.
			map.put(uniquePath, name);
			
			// The key is the slash-joined chain of original ancestor names, for example
			// "/parent/child", and selects the new name from checkStructure.
			String key = getFullPathXSDMap(element, "", map);

			_log.trace("element {name: " + name + ", type: " + type + ", dataType: " + dataTypeMap.get(type) + ", indexType: "
					+ indexType + ", key: "+key+", value : "+(Validator.isNotNull(checkStructure) && checkStructure.containsKey(key) ? checkStructure.get(key) : "") + "}");

			// Types not in the map get no dataType, and such elements also get no derived index
			// type later.
			if (dataTypeMap.containsKey(type)) {
				element.addAttribute("dataType", dataTypeMap.get(type));
			}

			if (Objects.equals(element.attributeValue("type"), "list")
					|| Objects.equals(element.attributeValue("type"), "multi-list")) {
				element.addAttribute("multiple",
						String.valueOf(Objects.equals(element.attributeValue("type"), "multi-list")));
			}

			// cambio tipo
			// mapping element types
			String typeValue = type;
			if (typeMap.containsKey(type)) {
				typeValue = typeMap.get(type);
			}

			// Unknown types keep their original value.
			typeAttribute.setValue(typeValue);

			// MAPEO DE NOMBRES

			if (Validator.isNotNull(checkStructure) && checkStructure.containsKey(key)) {
				nameAttribute.setValue(checkStructure.get(key));
			}

			// add Index Type
			if (Validator.isNotNull(indexTypeAttribute)) {
				// The hyphenated "index-type" is replaced by "indexType"; "not-searchable" becomes
				// an empty value.
				element.remove(indexTypeAttribute);

				if (Objects.equals(indexType, "not-searchable")) {
					indexType = "";
				}
				element.addAttribute("indexType", indexType);
			} else {

				String dataType = element.attributeValue("dataType");
				if (indexFromDataTypeMap.containsKey(dataType)) {
					indexType = indexFromDataTypeMap.get(dataType);

					element.addAttribute("indexType", indexType);

				}

			}

			// An existing meta-data block is rebuilt: its label, predefined value and instructions
			// are read, the old node is removed and a new one is written, with instructions
			// carried into the tip entry and the style left empty.
			Element meta = element.element("meta-data");
			if (Validator.isNull(meta)) {
				createMeta(element, languageId, name, resourceBundle);
			} else {
				String predefinedValue = Validator.isNotNull(meta.selectSingleNode("entry[@name=\"predefinedValue\"]"))
						? ((Element) meta.selectSingleNode("entry[@name=\"predefinedValue\"]")).getText() : "";
				String instructions = Validator.isNotNull(meta.selectSingleNode("entry[@name=\"instructions\"]"))
						? ((Element) meta.selectSingleNode("entry[@name=\"instructions\"]")).getText() : "";
				// A missing or empty label falls back to the field name.
				String label = Validator.isNotNull(meta.selectSingleNode("entry[@name=\"label\"]"))
						&& Validator.isNotNull(((Element) meta.selectSingleNode("entry[@name=\"label\"]")).getText())
								? ((Element) meta.selectSingleNode("entry[@name=\"label\"]")).getText() : name;
				String required = Validator.isNotNull(meta.selectSingleNode("entry[@name=\"required\"]"))
						? ((Element) meta.selectSingleNode("entry[@name=\"required\"]")).getText() : "";
				
				if (_log.isTraceEnabled()) {
					_log.trace("predefinedValue: " + predefinedValue);
					_log.trace("instructions: " + instructions);
					_log.trace("label: " + label);
					_log.trace("required: " + required);
				}
				if(Validator.isNotNull(required)) {
					element.addAttribute("required", required);
				}
				element.remove(meta);
				createMeta(element, languageId, label, predefinedValue, "", instructions, resourceBundle);
			}

			count++;
		}

		for (Node node : root.selectNodes("//dynamic-element")) {
			Element element = (Element) node;

			String uniquePath = element.getUniquePath();
			
			String mappedName = map.get(uniquePath);
		}
		

		String xml = doc.asXML();
		if (_log.isTraceEnabled()) {
			_log.trace("POS");
			_log.trace(xml);
		}

		return xml;
	}

	/**
	 * Create a meta data child node and his properties to some element node
	 * @param element working element node
	 * @param languageId working languageId
	 * @param label label text for the meta node
	 * @param resourceBundle a resourceBundle object storage
	 * @return Element
	 */
	private static Element createMeta(Element element, String languageId, String label, ResourceBundle resourceBundle) {

		return createMeta(element, languageId, label, "", "", "", resourceBundle);
	}

	/**
	 * Create a meta data child node and his properties to some element node with all the properties
	 * @param element working element node
	 * @param languageId working languageId
	 * @param label label text for the meta node
	 * @param predefinedValue predefined value for the field
	 * @param style style for the field
	 * @param tip additional information about the field
	 * @param resourceBundle a resourceBundle object storage
	 * @return Element
	 */
	private static Element createMeta(Element element, String languageId, String label, String predefinedValue, String style,
			String tip, ResourceBundle resourceBundle) {

		Element meta = element.addElement("meta-data");
		meta.addAttribute("locale", languageId);

		// Text needs to be a localize
		Element entry = meta.addElement("entry");
		entry.addAttribute("name", "label");
		entry.addCDATA(LanguageUtil.get(resourceBundle, label));

		// Option elements get only a label entry.
		if (!Objects.equals(element.attributeValue("type"), "option")) {

			entry = meta.addElement("entry");
			entry.addAttribute("name", "predefinedValue");
			entry.addCDATA(LanguageUtil.get(resourceBundle, predefinedValue));

			entry = meta.addElement("entry");
			entry.addAttribute("name", "style");
			entry.addCDATA(style);

			// opcional
			entry = meta.addElement("entry");
			entry.addAttribute("name", "tip");
			entry.addCDATA(LanguageUtil.get(resourceBundle, tip));
		}

		return meta;
	}

	/**
	 * Utility to get full path of an xsd node field
	 * @param element working element node
	 * @param path initial path to start the rebuild
	 * @return String
	 */
	public static String getFullPath(Element element, String path) {

		if (Validator.isNotNull(element.getParent())) {
			String name = element.attributeValue("name");
			// Recursion runs up to the document root, which has no parent and contributes nothing;
			// elements without a name add no segment.
			path += getFullPath(element.getParent(), path) + (Validator.isNotNull(name) ? "/"+name : "");
		}
		
		return path;

	}
	
	/**
	 * Utility to get full path of an xsd node field
	 * @param element working element node
	 * @param path initial path to start the rebuild
	 * @param map mapping
	 * @return String
	 */
	public static String getFullPathXSDMap(Element element, String path, Map<String, String> map) {

		// Only names present in the map are used, so ancestors not yet visited, or the root, add
		// no segment.
		if (Validator.isNotNull(element) && Validator.isNotNull(element.getParent())) {
			String uniquePath = element.getUniquePath();
			String name = map.get(uniquePath);
			
			path += getFullPathXSDMap(element.getParent(), path, map) + (Validator.isNotNull(name) ? "/"+name : "");
		}
		
		
		return path;

	}

}
