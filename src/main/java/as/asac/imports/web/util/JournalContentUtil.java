/*
 * Builds the XML content of web content articles from imported string values, following the field
 * tree of a DDM structure. getContent walks the structure's root fields and writes a root element
 * with locale attributes. Under it goes one dynamic-element per value. Each element then goes to
 * an updateContentDynamicElement overload, which converts the raw string by field type before
 * writing it as CDATA. Fieldsets become wrapper elements whose bracketed values are spread over
 * their nested fields by position. A second group of methods builds Fields objects whose
 * comma-separated _fieldsDisplay entries of the form name_INSTANCE_id are read by
 * getFieldInstanceId to fill instance-id attributes, and formats per-locale Field values into
 * dynamic-content.
 */
package as.asac.imports.web.util;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.storage.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.storage.DDMFormValues;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.dynamic.data.mapping.util.DDMFieldsCounter;
import com.liferay.dynamic.data.mapping.util.DDMUtil;
import com.liferay.journal.exception.ArticleContentException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utilidades para generar el contenido XML de los artículos web.
 */
public class JournalContentUtil {

	private static Log _log = LogFactoryUtil.getLog(JournalContentUtil.class);

	/**
	 * Lookup from the structure's field type names to the type attribute written on each
	 * dynamic-element; it is filled once in the constructor and returns null for any type not
	 * listed.
	 */
	private Map<String, String> _ddmTypesToJournalTypes;

	public static String SEPARATOR = "|";

	/**
	 * Fills the type map; several source names share one target (both "image" and "ddm-image" give
	 * "image", and both library names give "document_library"), so either naming in a structure
	 * yields the same written type.
	 */
	public JournalContentUtil() {
		_ddmTypesToJournalTypes = new HashMap<String, String>();

		_ddmTypesToJournalTypes.put("checkbox", "checkbox");
		
		_ddmTypesToJournalTypes.put("ddm-documentlibrary", "document_library");
		
		_ddmTypesToJournalTypes.put("ddm-image", "image");
		_ddmTypesToJournalTypes.put("ddm-link-to-page", "link_to_layout");
		_ddmTypesToJournalTypes.put("ddm-separator", "selection_break");
		_ddmTypesToJournalTypes.put("ddm-text-html", "text_area");
		_ddmTypesToJournalTypes.put("select", "list");
		_ddmTypesToJournalTypes.put("text", "text");
		_ddmTypesToJournalTypes.put("textarea", "text_box");
		// Folder fields have no type of their own in the output and are written as plain text.
		_ddmTypesToJournalTypes.put("ddm-folder", "text");
		
		_ddmTypesToJournalTypes.put("fieldset", "fieldset");
		_ddmTypesToJournalTypes.put("numeric", "numeric");
		_ddmTypesToJournalTypes.put("image", "image");
		
		_ddmTypesToJournalTypes.put("document-library", "document_library");

	}

	/**
	 * Genera el contenido XML del artículo a partir de los valores de los campos.
	 */
	public String getContent(long scopeGroupId, Locale locale, DDMStructure ddmStructure,
			Map<String, List<String>> contentFieldsMap, long[] dlFolderIds, String dateFormat,
			String importContentsVirtualHost, String importContentsGeolocationFormat,
			String importContentsGeolocationUTMZone) throws Exception {

		DDMForm ddmForm = ddmStructure.getDDMForm();

		DDMFormValues ddmFormValues = new DDMFormValues(ddmForm);

		// The Fields built here come from form values with no entries, so they serve only as the
		// source for instance ids; the written values come from contentFieldsMap.
		Fields ddmFields = DDMUtil.getFields(ddmStructure.getStructureId(), ddmFormValues);

		// The root's default-locale is the site default, not the locale passed in, which only ends
		// up in available-locales and in each dynamic-content language-id.
		Locale defaultLocale = LocaleUtil.getSiteDefault();

		String availableLocales = getAvailableLocales(ddmForm);

		// getAvailableLocales returns a comma-joined list, so splitting here gives one entry per
		// locale, e.g. "es_ES,en_US" becomes two entries.
		String[] availableLocalesArray = StringUtil.split(availableLocales);

		// Appends the import locale only when it is missing, so a form offering es_ES imported
		// with en_US produces available-locales "es_ES,en_US" and no duplicate when they match.
		if (Validator.isNotNull(locale) && !ArrayUtil.contains(availableLocalesArray, locale.toString())) {
			availableLocalesArray = ArrayUtil.append(availableLocalesArray, locale.toString());
		}

		Document document = SAXReaderUtil.createDocument();

		Element rootElement = document.addElement("root");

		rootElement.addAttribute("available-locales", StringUtil.merge(availableLocalesArray));
		rootElement.addAttribute("default-locale", LocaleUtil.toLanguageId(defaultLocale));
		rootElement.addAttribute("version", "1.0");

		if (_log.isTraceEnabled()) {
			_log.trace("defaultLocale: " + defaultLocale);
			_log.trace("availableLocales: " + ListUtil.fromArray(availableLocalesArray));
			_log.trace("ddmForm.getDefaultLocale(): " + ddmForm.getDefaultLocale());
			_log.trace("ddmFields.getDefaultLocale(): " + ddmFields.getDefaultLocale());
			
			_log.trace("LocaleUtil.toLanguageId(defaultLocale): " + LocaleUtil.toLanguageId(null));
			
			_log.trace("availableLocales: " + availableLocales);
			
			ToolsUtil.printMapContents(contentFieldsMap);
		}

		DDMFieldsCounter ddmFieldsCounter = new DDMFieldsCounter();

		// Only root fields are walked; nested fields are reached solely through the fieldset
		// branch below.
		for (String fieldName : ddmStructure.getRootFieldNames()) {

			DDMFormField ddmFormField = ddmStructure.getDDMFormField(fieldName);
			
			String fieldReference = ddmFormField.getFieldReference();

			String fieldType = ddmStructure.getFieldType(fieldName);

			// Repetitions are counted by field reference, because contentFieldsMap is keyed by
			// reference rather than by the generated field name; an absent reference gives zero
			// and no element is written for a plain field.
			int repetitions = (contentFieldsMap.containsKey(fieldReference)) ? contentFieldsMap.get(fieldReference).size()
					: 0;

			if (_log.isTraceEnabled()) {
				_log.trace("Field {"
						+ "fieldName: " + fieldName 
						+ ", fieldReference: " + fieldReference
						+ ", fieldType: " + fieldType 
						+ ", repetitions: " + repetitions + "}");
			}

			// Elements go under the root unless the fieldset branch below replaces this with a
			// wrapper element to nest into.
			Element fieldsetElement = rootElement;
			

			// FIELDSET FIELD:

			if (Objects.equals(fieldType, "fieldset")) {
				//rootElement (<root) de nivel superior para fieldsets sin repetibles
				
				if (repetitions == 0) { // Hemos metido el fieldset pero no tiene repetibles.
					
					//CODIGO PARA EXTRAER PARA SACAR LOS HIJOS DE UN FIELDSET
					Element dynamicElementElementParent = fieldsetElement.addElement("dynamic-element");
					
					dynamicElementElementParent.addAttribute("field-reference", fieldReference);
					// Fieldset wrappers get an empty index-type while their leaf children get
					// "keyword", matching the layout of sampleContent.
					dynamicElementElementParent.addAttribute("index-type", ""); 
					dynamicElementElementParent.addAttribute("instance-id", getFieldInstanceId(ddmFields, fieldName, 0));
					dynamicElementElementParent.addAttribute("name", fieldName);
					dynamicElementElementParent.addAttribute("type", _ddmTypesToJournalTypes.get(fieldType));
					
					// From here on, repetition wrappers are added inside this outer fieldset
					// element instead of directly under the root.
					fieldsetElement = dynamicElementElementParent; //El fieldsetElement se mete dentro del siguiente el nuevo "dynamic-element".
					
					//CODIGO PARA EXTRAER EL NODO HIJO FIELDSET_TYPE CUANDO FUERON PUESTOS 2.
					
					List<DDMFormField> childDDMFormFields = ddmFormField.getNestedDDMFormFields();
					
					// Descends one level only when the fieldset has exactly one nested field and
					// that field is itself a fieldset; with any other children the repetitions
					// stay zero and the outer wrapper is left with no children.
					if (childDDMFormFields.size() == 1 &&
						Objects.equals(childDDMFormFields.get(0).getType(), "fieldset")
						) {
						//grabando al hijo y si es el hijo fieldset es porque venia definido así.
						DDMFormField childDDMFormField = childDDMFormFields.get(0);
						String childFieldReference = childDDMFormField.getFieldReference();
						String childFieldName = childDDMFormField.getName();
						String childFieldType = ddmStructure.getFieldType(childFieldName);
						// Intentamos Cargar el repeat del hijo.
						repetitions = (contentFieldsMap.containsKey(childFieldReference)) ? contentFieldsMap.get(childFieldReference).size()
								: 0;

						// Replacing the loop variables makes the repetition loop below work on the
						// inner fieldset: its reference, name, type and nested fields.
						ddmFormField = childDDMFormField;
						fieldReference = childFieldReference;
						fieldName = childFieldName;
						fieldType = childFieldType;

						if (_log.isTraceEnabled()) {
							_log.trace("Field {"
									+ "fieldName: " + fieldName 
									+ ", fieldReference: " + fieldReference
									+ ", fieldType: " + fieldType 
									+ ", repetitions: " + repetitions + "}");
						}
					}
				}
				
				//Una vez tenemos el nodo hijo fieldset, pasamos a mirar repetibles de este.
				if (repetitions > 0) {
					// Each repetition writes one wrapper element holding one child element per
					// nested field.
					for (int i = 0; i < repetitions; i++) {

						String value = contentFieldsMap.get(fieldReference).get(i);
						
						// Los valores de los campos hijos vienen entre corchetes.
						String[] values;
						// A value such as "[a][b]" is split into {"a","b"}; a value without
						// brackets is a single child value; with unmatched brackets
						// substringsBetween yields null and every child later receives a blank
						// value.
						if (StringUtils.indexOfAny(value, new String[] { "[", "]" }) > -1) {
							values = StringUtils.substringsBetween(value, "[", "]");
						} else {
							values = new String[] { value };
						}
						
						//-------------------------------
						//------ Fieldset field-reference
						//-------------------------------
						
						Element dynamicElementElementParent = fieldsetElement.addElement("dynamic-element");
						
						dynamicElementElementParent.addAttribute("field-reference", fieldReference);
						dynamicElementElementParent.addAttribute("index-type", ""); 
						// Every repetition asks for instance index 0, so repeated fieldset
						// wrappers share an instance-id when _fieldsDisplay lists one.
						dynamicElementElementParent.addAttribute("instance-id", getFieldInstanceId(ddmFields, fieldName, 0));
						dynamicElementElementParent.addAttribute("name", fieldName);
						dynamicElementElementParent.addAttribute("type", _ddmTypesToJournalTypes.get(fieldType));
						
						
						List<DDMFormField> childDDMFormFields = ddmFormField.getNestedDDMFormFields();
						
						int childDDMFormFieldsTotal = childDDMFormFields.size();
						
						// Values map to nested fields by position: with values {"a","b"} and three
						// nested fields, the first gets "a", the second "b" and the third a blank.
						int index = 0; 
						for (DDMFormField childDDMFormField : childDDMFormFields) {
							String fieldNameChild = childDDMFormField.getName();
							String childFieldReference = childDDMFormField.getFieldReference();
							String fieldTypeChild = ddmStructure.getFieldType(fieldNameChild);				
							
							String val;
							// isArrayIndexValid also handles a null values array, so missing
							// values never throw here.
							if (ArrayUtils.isArrayIndexValid(values, index)) {
								val = values[index];
							} else {
								val = StringPool.BLANK;
							}
							
							if (_log.isTraceEnabled()) {
								_log.trace("NestedField {fieldName: " + fieldNameChild 
										+ ", childFieldReference: " + childFieldReference 
										+ ", fieldTypeChild: " + fieldTypeChild 
										+ ", childDDMFormFieldsTotal: " + childDDMFormFieldsTotal			
										+ ", value: " + val
										+ "}");
							}
							
							Element dynamicElementElementChild = dynamicElementElementParent.addElement("dynamic-element");
							
							dynamicElementElementChild.addAttribute("field-reference", childFieldReference);
							dynamicElementElementChild.addAttribute("index-type", "keyword");
							// Here index is the child's position inside the fieldset, so a given
							// child asks for the same instance number in every repetition.
							dynamicElementElementChild.addAttribute("instance-id", 
									getFieldInstanceId(ddmFields, fieldNameChild, index));
							dynamicElementElementChild.addAttribute("name", fieldNameChild);
							dynamicElementElementChild.addAttribute("type", _ddmTypesToJournalTypes.get(fieldTypeChild));
							
							// Uses the overload that takes a single string value, because the
							// child value was already cut out of the bracketed repetition value.
							updateContentDynamicElement(scopeGroupId, locale, dynamicElementElementChild, ddmStructure, ddmFields,
									ddmFieldsCounter, val, dlFolderIds, dateFormat, importContentsVirtualHost, index,
									importContentsGeolocationFormat, importContentsGeolocationUTMZone);
							
							index++;
						}
						
						
					}
				}
				// Fieldsets never fall through to the plain-field loop, whether or not they had
				// repetitions.
				continue;
			}


			// FIELD:

			for (int i = 0; i < repetitions; i++) {
				_log.trace("repetition: " + i);

				// Plain fields are always added directly under the root, one element per value in
				// list order.
				Element dynamicElementElement = rootElement.addElement("dynamic-element");
				
				dynamicElementElement.addAttribute("field-reference", fieldReference);
				dynamicElementElement.addAttribute("index-type", "keyword");
				dynamicElementElement.addAttribute("instance-id", getFieldInstanceId(ddmFields, fieldName, i));
				dynamicElementElement.addAttribute("name", fieldName);
				dynamicElementElement.addAttribute("type", _ddmTypesToJournalTypes.get(fieldType));
				
				
				// Uses the map overload, which picks value number i of this field's reference
				// list, so i must stay below that list's size, as the loop bound ensures.
				updateContentDynamicElement(scopeGroupId, locale, dynamicElementElement, ddmStructure, ddmFields,
						ddmFieldsCounter, contentFieldsMap, dlFolderIds, dateFormat, importContentsVirtualHost, i,
						importContentsGeolocationFormat, importContentsGeolocationUTMZone);

			}

		}

		try {

			if (_log.isTraceEnabled()) {
				_log.trace(document.asXML());
			}

			// Serialization is wrapped so that any failure while producing the XML text surfaces
			// as an ArticleContentException carrying the cause.
			return document.asXML();
		} catch (Exception e) {
			throw new ArticleContentException("Unable to read content with an XML parser", e);
		}

		}

	/**
	 * Example of the XML shape this class produces: a root with locale attributes, one
	 * dynamic-element per value, a fieldset wrapper with empty index-type that nests children and
	 * another fieldset, and a repeatable field written as three siblings sharing field-reference
	 * and name but each with its own instance-id.
	 */
	String sampleContent = "<?xml version=\"1.0\"?>\n" + 
			"<root available-locales=\"es_ES\" default-locale=\"es_ES\" version=\"1.0\">\n" + 
			"\t<dynamic-element field-reference=\"NombreExpediente\" index-type=\"keyword\" instance-id=\"bbwSTjcr\" name=\"NombreExpediente47898389\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[A]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"NumeroExpediente\" index-type=\"keyword\" instance-id=\"XQHA7oyA\" name=\"NumeroExpediente32696690\" type=\"numeric\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[22]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"TipoDeContrato\" index-type=\"keyword\" instance-id=\"9dbvEiFW\" name=\"TipoDeContrato95817152\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[AA]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"OrganoDeContratacion\" index-type=\"keyword\" instance-id=\"8WB6W8mz\" name=\"OrganoDeContratacion21050028\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[AAA]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"Adjudicatario\" index-type=\"keyword\" instance-id=\"61FfJVnD\" name=\"Adjudicatario46875771\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[AAAAA]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"DuracionPlazoEjecucion\" index-type=\"keyword\" instance-id=\"ZpitKyzY\" name=\"DuracionPlazoEjecucion34890154\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[AAAAAA]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"FechaAdjudicacion\" index-type=\"keyword\" instance-id=\"xQ2LmmCP\" name=\"FechaAdjudicacion40377452\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[AAAAAAAA]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"CriteriosAdjudicacion\" index-type=\"keyword\" instance-id=\"VEekulqp\" name=\"CriteriosAdjudicacion31082275\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[AAAAAAAAA]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"ProcedimientoDeAdjudicacion\" index-type=\"keyword\" instance-id=\"vpn4tNlu\" name=\"ProcedimientoDeAdjudicacion29959291\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[AAAAAAAAAAA]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"ImporteLicitacionEuros\" index-type=\"keyword\" instance-id=\"NaYeluF0\" name=\"ImporteLicitacionEuros51598910\" type=\"numeric\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[100.5]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"ImporteLicitacionEurosIvaIncluido\" index-type=\"keyword\" instance-id=\"rSZflPw4\" name=\"ImporteLicitacionEurosIvaIncluido43758759\" type=\"numeric\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[200.5]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"ImporteAdjudicacionEuros\" index-type=\"keyword\" instance-id=\"sQpNBvod\" name=\"ImporteAdjudicacionEuros81224941\" type=\"numeric\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[300.5]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"ImporteAdjudicacionEurosIvaIncluido\" index-type=\"keyword\" instance-id=\"Ec3nEGzJ\" name=\"ImporteAdjudicacionEurosIvaIncluido85940641\" type=\"numeric\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[400.5]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"NumeroLicitadoresParticipantes\" index-type=\"keyword\" instance-id=\"VNKPM5p7\" name=\"NumeroLicitadoresParticipantes38415639\" type=\"numeric\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[10]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"Fieldset80601938\" index-type=\"\" instance-id=\"G5TLXCfZ\" name=\"Fieldset80601938\" type=\"fieldset\">\n" + 
			"\t\t<dynamic-element field-reference=\"Booleano\" index-type=\"keyword\" instance-id=\"GNpkyNUi\" name=\"Checkbox58781021\" type=\"checkbox\">\n" + 
			"\t\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[true]]></dynamic-content>\n" + 
			"\t\t</dynamic-element>\n" + 
			"\t\t<dynamic-element field-reference=\"Fieldset24756978\" index-type=\"\" instance-id=\"Hq8m0EBv\" name=\"Fieldset24756978\" type=\"fieldset\">\n" + 
			"\t\t\t<dynamic-element field-reference=\"seleccionUnica\" index-type=\"keyword\" instance-id=\"etYgtNod\" name=\"Radio36466182\" type=\"radio\">\n" + 
			"\t\t\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[Opci\u00c3\u00b3n24853516]]></dynamic-content>\n" + 
			"\t\t\t</dynamic-element>\n" + 
			"\t\t\t<dynamic-element field-reference=\"imagen\" index-type=\"text\" instance-id=\"OcU7lVb4\" name=\"Image30637826\" type=\"image\">\n" + 
			"\t\t\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[{\"groupId\":\"103645\",\"alt\":\"\",\"name\":\"descarga.png\",\"width\":\"898\",\"description\":\"\",\"title\":\"descarga\",\"type\":\"document\",\"uuid\":\"8992f2bd-27f9-6aa9-9ea3-a24db667c123\",\"fileEntryId\":\"104169\",\"resourcePrimKey\":\"104482\",\"url\":\"/documents/d/mare/descarga\",\"height\":\"757\"}]]></dynamic-content>\n" + 
			"\t\t\t</dynamic-element>\n" + 
			"\t\t</dynamic-element>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"Repetible\" index-type=\"keyword\" instance-id=\"qHKIKnCf\" name=\"Text62374480\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[uno]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"Repetible\" index-type=\"keyword\" instance-id=\"em11ikqt\" name=\"Text62374480\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[dos]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"\t<dynamic-element field-reference=\"Repetible\" index-type=\"keyword\" instance-id=\"v9o7ches\" name=\"Text62374480\" type=\"text\">\n" + 
			"\t\t<dynamic-content language-id=\"es_ES\"><![CDATA[tres]]></dynamic-content>\n" + 
			"\t</dynamic-element>\n" + 
			"</root>";
	
	/**
	 * Adds the dynamic-content with the given value to the dynamic-element.
	 * @param dynamicElementElement
	 * @param ddmStructure
	 * @param ddmFields
	 * @param ddmFieldsCounter
	 * @param value
	 * @param repetition
	 * @throws Exception
	 */
	private void updateContentDynamicElement(long scopeGroupId, Locale locale, 
			Element dynamicElementElement, 
			DDMStructure ddmStructure, Fields ddmFields,
			DDMFieldsCounter ddmFieldsCounter, 
			String value, long[] dlFolderIds, String pattern, 
			String importContentsVirtualHost,
			int repetition, String importContentsGeolocationFormat, String importContentsGeolocationUTMZone) throws Exception {

		// Converts one raw string value according to the structure's field type and writes it as
		// the element's single dynamic-content; the caller must have set the name and
		// field-reference attributes first, since both are read back from the element.
		_log.trace("\tupdateContentDynamicElement: ");

		String fieldName = dynamicElementElement.attributeValue("name");
		String fieldReference = dynamicElementElement.attributeValue("field-reference");
		// The type comes from the structure by name, so it uses the structure's own type names,
		// not the mapped names written in the type attribute.
		String fieldType = ddmStructure.getFieldType(fieldName);
		
		if (_log.isTraceEnabled()) {
			_log.trace("updateContentDynamicElement"
					+ " -> fieldName: " + fieldName
					+ ", fieldReference: " + fieldReference
					+ ", fieldType: " + fieldType
					+ ", repetition: " + repetition);
		
		}
		
		
		
		// Separators carry no value, so their element is left without any dynamic-content.
		if (Objects.equals(fieldType, "ddm-separator")) {
			return;
		}
		
		// The dynamic-content element is added before the value check, so an empty value still
		// leaves an empty dynamic-content with its language-id.
		Element elementDynamicContentElement = dynamicElementElement.addElement("dynamic-content");

		elementDynamicContentElement.addAttribute("language-id", locale.toString());
		
		if (Validator.isNotNull(value)) {
			
			// Keeps only the text before the first bracket, e.g. "abc[1]" becomes "abc"; a value
			// starting with "[" becomes empty and then skips every type conversion below.
			if (StringUtils.indexOf(value, "[") > -1) { // Algunos contienen arrays con [] cuando no son multiples.
				value = StringUtil.extractFirst(value, "[");
			}
			
			// Kept only to log the value before and after conversion.
			String preValue = value;
			
			//Si es de tipo html.

			if (Objects.equals(fieldType, "rich_text")
					&& Validator.isNotNull(value)) {

				// Rich text is passed through ToolsUtil.updatePathFilesClean with the group,
				// virtual host and folder ids before being stored.
				value = ToolsUtil.updatePathFilesClean(scopeGroupId, importContentsVirtualHost, dlFolderIds, value);

			}
				
			// Document values are resolved to the JSON of a library file entry: a numeric value is
			// first tried as an old registry id, and anything not resolved that way is searched by
			// file name in the given folders.
			if (Objects.equals(fieldType, "document_library")
					&& Validator.isNotNull(value)) {
				String searchImportDocument = StringPool.BLANK;
				
				//REGISTRYENTRY
				if (Validator.isNumber(value)) {
					//BUSQUEDA DE LA CLASE POR REGISTRYENTRY.
					DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							new long[] { scopeGroupId }, value, DLFileEntry.class.getName());
					
					if (Validator.isNotNull(dlFileEntry)) {
						searchImportDocument = DLFileEntryUtil.convertDLFileEntryToJson(
								dlFileEntry, "document");
					}
				}
				
				// Also reached when a numeric id matched nothing, in which case the number itself
				// is used as the file name to search.
				if (Validator.isNull(searchImportDocument)) {
					// FALBAK POR NOMBRE DE ARCHIVO.
					value = DLFileEntryUtil
							.searchDLFileEntryJsonByFileName(
									scopeGroupId, 
									value, 
									"document", 
									dlFolderIds);
				} else {
					value = searchImportDocument;
				}
			}
			
			// Same two-step lookup as for documents, but the JSON is built with the "image" kind.
			if (Objects.equals(fieldType, "image")
					&& Validator.isNotNull(value)) {
				
				String searchImportDocument = StringPool.BLANK;
				
				//REGISTRYENTRY
				if (Validator.isNumber(value)) {
					//BUSQUEDA DE LA CLASE POR REGISTRYENTRY.
					DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							new long[] { scopeGroupId }, value, DLFileEntry.class.getName()); 
					
					if (Validator.isNotNull(dlFileEntry)) {
						searchImportDocument = DLFileEntryUtil.convertDLFileEntryToJson(
								dlFileEntry, "image");
					}
				}
				
				if (Validator.isNull(searchImportDocument)) {
					// FALBAK POR NOMBRE DE ARCHIVO.
					value = DLFileEntryUtil.searchDLFileEntryJsonByFileName(
									scopeGroupId,
									value, 
									"image", 
									dlFolderIds); 
				} else {
					value = searchImportDocument;
				}
				
				
			}
				
			//Si el field es DDM_GEOLOCATION
			
			if (Objects.equals(fieldType, "geolocation") 
					&& Validator.isNotNull(value)) {
				// The import settings decide whether the raw text is treated as lat/long, as UTM,
				// or left as is.
				value = getGeolocationValue(fieldType, value, 
						importContentsGeolocationFormat, importContentsGeolocationUTMZone);
			}
			
			
			//Si el field es DDM_JOURNAL_ARTICLE
		
			
			if (Objects.equals(fieldType, "journal_article")
					&& Validator.isNotNull(value)) {
								
				// An article reference that cannot be resolved is kept as the original text.
				value = getJournalArticleValue(scopeGroupId, value);
			}
			
			
			//Si el field es DDM_DATE
			if (Objects.equals(fieldType, "date") 
					&& Validator.isNotNull(value) 
					&& Validator.isNotNull(pattern)) {
				
				// The three strict attempts run in order, compact yyyyMMdd, then yyyy-MM-dd, then
				// the configured pattern, and the first that parses wins; every success is
				// rewritten as yyyy-MM-dd, e.g. eight digits gain dashes after the year and the
				// month.
				boolean format = false;
				
				if (!format) {
					try {
						
						if (_log.isTraceEnabled()) {
							_log.trace("DATE: ");
							_log.trace("value PRE: " + value);
							_log.trace("pattern: " + pattern);
							_log.trace("locale: " + locale);
						}

						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", locale);
						
						// Non-lenient parsing rejects out-of-range parts such as month 13 instead
						// of rolling them into the next year, so the next attempt gets its turn.
						dateFormat.setLenient(false);
						
						Date date = dateFormat.parse(value);
						
						_log.trace("date: " + date);
						
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);

						value = simpleDateFormat.format(date);
						
						format = true;
						
						_log.trace("value POS: " + value);
					} catch (ParseException e) {
						_log.trace(e);
					}
				}
		
				// Reached only when the compact form failed; a value already in yyyy-MM-dd passes
				// through unchanged apart from validation.
				if (!format) {		
					try {
						if (_log.isTraceEnabled()) {
							_log.trace("DATE: ");
							_log.trace("value PRE: " + value);
							_log.trace("pattern: " + pattern);
							_log.trace("locale: " + locale);
						}
						DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat(
								"yyyy-MM-dd", locale);
						
						dateFormat.setLenient(false);
						
						Date date = dateFormat.parse(value);
						
						_log.trace("date: " + date);
						
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);

						value = simpleDateFormat.format(date);
						
						format = true;
						
						_log.trace("value POS: " + value);
					} catch (ParseException e) {
						_log.trace(e);
					}
				}
				
				// Last attempt with the configured pattern; if it also fails the value stays as it
				// was and is stored unformatted.
				if (!format) {		
					try {
						if (_log.isTraceEnabled()) {
							_log.trace("DATE: ");
							_log.trace("value PRE: " + value);
							_log.trace("pattern: " + pattern);
							_log.trace("locale: " + locale);
						}
						DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat(pattern, locale);
						
						dateFormat.setLenient(false);
						
						Date date = dateFormat.parse(value);
						
						_log.trace("date: " + date);
						
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);

						value = simpleDateFormat.format(date);
						
						format = true;
						
						_log.trace("value POS: " + value);
					} catch (ParseException e) {
						_log.trace(e);
					}
				}				
				
			}

			// Whatever the conversions produced, or the original text if none applied, is written
			// as the element's CDATA.
			elementDynamicContentElement.addCDATA(value);

			_log.trace("fieldName: " + fieldName + "fieldReference: " + fieldReference
					+ ", value PRE: " + preValue 
					+ ", value POST: " + value
					+ ", dlFolderIds: " + StringUtil.merge(dlFolderIds));
		}
	}

	/**
	 * Adds the dynamic-content with the value of the repetition to the dynamic-element.
	 * @param dynamicElementElement
	 * @param ddmStructure
	 * @param ddmFields
	 * @param ddmFieldsCounter
	 * @param contentFieldsMap
	 * @param repetition
	 * @throws Exception
	 */
	private void updateContentDynamicElement(long scopeGroupId, Locale locale, 
			Element dynamicElementElement, 
			DDMStructure ddmStructure, Fields ddmFields,
			DDMFieldsCounter ddmFieldsCounter, 
			Map<String, List<String>> contentFieldsMap, long[] dlFolderIds, String pattern, 
			String importContentsVirtualHost,
			int repetition, String importContentsGeolocationFormat, String importContentsGeolocationUTMZone) throws Exception {

		// Same conversion as the single-value overload, except the value is taken from
		// contentFieldsMap by the element's field-reference and the given repetition index.
		_log.trace("\tupdateContentDynamicElement: ");

		String fieldName = dynamicElementElement.attributeValue("name");
		String fieldReference = dynamicElementElement.attributeValue("field-reference");
		String fieldType = ddmStructure.getFieldType(fieldName);
		
		if (_log.isTraceEnabled()) {
			_log.trace("updateContentDynamicElement"
					+ " -> fieldName: " + fieldName
					+ ", fieldReference: " + fieldReference
					+ ", fieldType: " + fieldType
					+ ", repetition: " + repetition);
		
		}
		
		
		
		if (Objects.equals(fieldType, "ddm-separator")) {
			return;
		}
		
		Element elementDynamicContentElement = dynamicElementElement.addElement("dynamic-content");

		elementDynamicContentElement.addAttribute("language-id", locale.toString());
		
		// Without a non-empty list for this reference the dynamic-content stays empty; with one,
		// repetition must be a valid index into it.
		if (Validator.isNotNull(contentFieldsMap) &&
			contentFieldsMap.containsKey(fieldReference) &&
			contentFieldsMap.get(fieldReference).size() > 0) {
			
			// List order is repetition order, so the element written in loop pass i receives the
			// i-th imported value.
			String value = contentFieldsMap.get(fieldReference).get(repetition);
			
			// StringUtils.indexOf returns -1 for a null value, so a null entry skips the bracket
			// cut.
			if (StringUtils.indexOf(value, "[") > -1) { // Algunos contienen arrays con [] cuando no son multiples.
				value = StringUtil.extractFirst(value, "[");
			}
			
			String preValue = value;
			
			//Si es de tipo html.

			if (Objects.equals(fieldType, "rich_text")
					&& Validator.isNotNull(value)) {

				value = ToolsUtil.updatePathFilesClean(scopeGroupId, importContentsVirtualHost, dlFolderIds, value);

			}
				
			if (Objects.equals(fieldType, "document_library")
					&& Validator.isNotNull(value)) {
				String searchImportDocument = StringPool.BLANK;
				
				//REGISTRYENTRY
				if (Validator.isNumber(value)) {
					//BUSQUEDA DE LA CLASE POR REGISTRYENTRY.
					DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							new long[] { scopeGroupId }, value, DLFileEntry.class.getName());
					
					if (Validator.isNotNull(dlFileEntry)) {
						searchImportDocument = DLFileEntryUtil.convertDLFileEntryToJson(
								dlFileEntry, "document");
					}
				}
				
				if (Validator.isNull(searchImportDocument)) {
					// FALBAK POR NOMBRE DE ARCHIVO.
					value = DLFileEntryUtil
							.searchDLFileEntryJsonByFileName(
									scopeGroupId, 
									value, 
									"document", 
									dlFolderIds);
				} else {
					value = searchImportDocument;
				}
			}
			
			if (Objects.equals(fieldType, "image")
					&& Validator.isNotNull(value)) {
				
				String searchImportDocument = StringPool.BLANK;
				
				//REGISTRYENTRY
				if (Validator.isNumber(value)) {
					//BUSQUEDA DE LA CLASE POR REGISTRYENTRY.
					DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							new long[] { scopeGroupId }, value, DLFileEntry.class.getName()); 
					
					if (Validator.isNotNull(dlFileEntry)) {
						searchImportDocument = DLFileEntryUtil.convertDLFileEntryToJson(
								dlFileEntry, "image");
					}
				}
				
				if (Validator.isNull(searchImportDocument)) {
					// FALBAK POR NOMBRE DE ARCHIVO.
					value = DLFileEntryUtil.searchDLFileEntryJsonByFileName(
									scopeGroupId,
									value, 
									"image", 
									dlFolderIds); 
				} else {
					value = searchImportDocument;
				}
				
				
			}
				
			//Si el field es DDM_GEOLOCATION
			
			if (Objects.equals(fieldType, "geolocation") 
					&& Validator.isNotNull(value)) {
				value = getGeolocationValue(fieldType, value, 
						importContentsGeolocationFormat, importContentsGeolocationUTMZone);
			}
			
			
			//Si el field es DDM_JOURNAL_ARTICLE
		
			
			if (Objects.equals(fieldType, "journal_article")
					&& Validator.isNotNull(value)) {
								
				value = getJournalArticleValue(scopeGroupId, value);
			}
			
			
			//Si el field es DDM_DATE
			if (Objects.equals(fieldType, "date") 
					&& Validator.isNotNull(value) 
					&& Validator.isNotNull(pattern)) {
				
				boolean format = false;
				
				if (!format) {
					try {
						
						if (_log.isTraceEnabled()) {
							_log.trace("DATE: ");
							_log.trace("value PRE: " + value);
							_log.trace("pattern: " + pattern);
							_log.trace("locale: " + locale);
						}

						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", locale);
						
						dateFormat.setLenient(false);
						
						Date date = dateFormat.parse(value);
						
						_log.trace("date: " + date);
						
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);

						value = simpleDateFormat.format(date);
						
						format = true;
						
						_log.trace("value POS: " + value);
					} catch (ParseException e) {
						_log.trace(e);
					}
				}
		
				if (!format) {		
					try {
						if (_log.isTraceEnabled()) {
							_log.trace("DATE: ");
							_log.trace("value PRE: " + value);
							_log.trace("pattern: " + pattern);
							_log.trace("locale: " + locale);
						}
						DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat(
								"yyyy-MM-dd", locale);
						
						dateFormat.setLenient(false);
						
						Date date = dateFormat.parse(value);
						
						_log.trace("date: " + date);
						
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);

						value = simpleDateFormat.format(date);
						
						format = true;
						
						_log.trace("value POS: " + value);
					} catch (ParseException e) {
						_log.trace(e);
					}
				}
				
				if (!format) {		
					try {
						if (_log.isTraceEnabled()) {
							_log.trace("DATE: ");
							_log.trace("value PRE: " + value);
							_log.trace("pattern: " + pattern);
							_log.trace("locale: " + locale);
						}
						DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat(pattern, locale);
						
						dateFormat.setLenient(false);
						
						Date date = dateFormat.parse(value);
						
						_log.trace("date: " + date);
						
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);

						value = simpleDateFormat.format(date);
						
						format = true;
						
						_log.trace("value POS: " + value);
					} catch (ParseException e) {
						_log.trace(e);
					}
				}				
				
			}

			elementDynamicContentElement.addCDATA(value);

			_log.trace("fieldName: " + fieldName + "fieldReference: " + fieldReference
					+ ", value PRE: " + preValue 
					+ ", value POST: " + value
					+ ", dlFolderIds: " + StringUtil.merge(dlFolderIds));
		}
	}
	
	
	/**
	 * Returns the instance id of the index-th occurrence of fieldName in the _fieldsDisplay list,
	 * falling back to a new random id when there are not that many occurrences.
	 */
	private String getFieldInstanceId(Fields ddmFields, String fieldName, int index) {
		// This assumes _fieldsDisplay is present in ddmFields.
		// getFieldsFromFullHierarchyDDMFormFieldsMap always adds it, but the Fields built in
		// getContent from empty DDMFormValues list no instances, so a new id is made below.
		Field fieldsDisplayField = ddmFields.get("_fieldsDisplay");

		// Matching on "name_INSTANCE_" rather than just the name keeps a field such as "Text" from
		// matching entries of "TextArea".
		String prefix = fieldName.concat("_INSTANCE_");

		String[] fieldsDisplayValues = StringUtil.split(
			(String)fieldsDisplayField.getValue());

		// Devuelve el instanceId de la aparición número index del campo.
		for (String fieldsDisplayValue : fieldsDisplayValues) {
			// The counter is decremented on each match and returns when it drops below zero: for
			// "a_INSTANCE_x,a_INSTANCE_y" and index 1, the first match leaves 0, the second gives
			// -1 and returns "y".
			if (fieldsDisplayValue.startsWith(prefix) && (--index < 0)) {
				return StringUtil.extractLast(
					fieldsDisplayValue, "_INSTANCE_");
			}
		}

		// Reached when the list has fewer occurrences than index+1, including an empty list, so
		// each such call yields a fresh id.
		return StringUtil.randomString();
	}
	
	/**
	 * Writes type, index-type and instance-id on the element, then one dynamic-content per
	 * available locale of the matching Field, using the counter to pick which repetition of that
	 * field is written.
	 */
	protected void updateContentDynamicElement(
		long scopeGroupId, Element dynamicElementElement,
		DDMStructure ddmStructure, Fields ddmFields, String fieldName, String fieldReference,
		DDMFieldsCounter ddmFieldsCounter, String importContentsGeolocationFormat, 
		String importContentsGeolocationUTMZone, String dateFormat, Locale locale)
		throws Exception {

		String fieldType = ddmStructure.getFieldType(fieldName);
		String indexType = ddmStructure.getFieldProperty(fieldName, "indexType");
		boolean multiple = GetterUtil.getBoolean(ddmStructure.getFieldProperty(fieldName, "multiple"));
		// Unmapped types fall back to the structure's own type name, so the type attribute is
		// never left empty for a known field type.
		String type = _ddmTypesToJournalTypes.get(fieldType);
		
		if (type == null) {
			type = fieldType;
		}

		dynamicElementElement.addAttribute("type", type);
		dynamicElementElement.addAttribute("index-type", indexType);
		
		// The counter value is the number of earlier calls for this name, so it selects both the
		// instance id and the value index for this repetition.
		int count = ddmFieldsCounter.get(fieldName);
		String instanceId = getFieldInstanceId(ddmFields, fieldName, count);
		
		dynamicElementElement.addAttribute("instance-id", instanceId);
		
		Field ddmField = ddmFields.get(fieldName);
		
		if (ddmField != null) {
			_log.trace("ddmField: " + ddmField.getName() + " => value:" + ddmField.getValue() );
		}

		// Transient fields and names absent from ddmFields get attributes but no dynamic-content.
		if (!ddmStructure.isFieldTransient(fieldName) && (ddmField != null)) {
			for (Locale l : ddmField.getAvailableLocales()) {
				_log.trace("locale: " + l);

				
				Element dynamicContentElement =
					dynamicElementElement.addElement("dynamic-content");

				dynamicContentElement.addAttribute(
					"language-id", LocaleUtil.toLanguageId(l));

				// Reads the value for this locale at the current repetition; trimming below drops
				// surrounding spaces before type handling.
				Serializable fieldValue = ddmField.getValue(l, count);
				// A null value becomes blank here, so empty content is written.
				String valueString = (fieldValue == null) ? StringPool.BLANK : String.valueOf(fieldValue);

				updateDynamicContentValue(
					scopeGroupId, dynamicContentElement, fieldType, multiple, valueString.trim(),
					importContentsGeolocationFormat, importContentsGeolocationUTMZone, dateFormat, locale);
			}
		}

		// Incremented after writing, even when no content was written, so the next call for the
		// same field name moves to the next repetition.
		ddmFieldsCounter.incrementKey(fieldName);
	}
	
	/**
	 * Formats a single per-locale value by the structure's field type and writes it as CDATA; some
	 * branches write nothing, leaving the dynamic-content element empty.
	 */
	protected void updateDynamicContentValue(
			long scopeGroupId, Element dynamicContentElement, String fieldType, boolean multiple, String fieldValue,
			String importContentsGeolocationFormat,	String importContentsGeolocationUTMZone,
			String dateFormat, Locale locale)
			throws Exception {
		
		if (_log.isTraceEnabled()) {
			_log.trace("fieldType: " + fieldType);
			_log.trace("fieldValue: " + fieldValue);
		}
		
		// Cases match the structure's "ddm-" style type names; any other type is written unchanged
		// by the default branch.
		switch (fieldType) {
			case "ddm-date" :
				// With an empty value or no configured date format, no CDATA is written at all for
				// a date.
				if (Validator.isNotNull(fieldValue) 
						&& Validator.isNotNull(dateFormat)) {
					
					try {
						_log.debug("DATE: ");
						_log.debug("fieldValue PRE: " + fieldValue);
						_log.debug("dateFormat: " + dateFormat);
						
						
						// Parses with the configured format and rewrites as yyyy-MM-dd; a parse
						// failure is logged and nothing is written.
						Date date = DateUtil.parseDate(dateFormat, fieldValue, locale);
												
						_log.debug("date: " + date);
						
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
						
						fieldValue = simpleDateFormat.format(date);
						
						_log.debug("value POS: " + fieldValue);						
						
						dynamicContentElement.addCDATA(fieldValue);
					} catch (ParseException e) {
						_log.error(e);
					}
				}
				break;
			case "checkbox":
				// Only the exact text "false" is blanked; any other text, including "true", is
				// stored as is.
				if (fieldValue.equals(Boolean.FALSE.toString())) {
					fieldValue = StringPool.BLANK;
				}
				dynamicContentElement.addCDATA(fieldValue);			
				break;
			case "ddm-link-to-page" :
				if (Validator.isNotNull(fieldValue))  {
					// Turns the JSON link into "layoutId@visibility@groupId":
					// {"groupId":20,"layoutId":5,"privateLayout":false} becomes "5@public@20", and
					// with groupId 0 the group part is dropped, giving "5@public".
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject(fieldValue);

					long groupId = jsonObject.getLong("groupId");
					long layoutId = jsonObject.getLong("layoutId");
					boolean privateLayout = jsonObject.getBoolean("privateLayout");

					// Capacity 5 covers layoutId, @, visibility, @, groupId; without a group only
					// the first three parts are appended.
					StringBundler sb = new StringBundler(groupId > 0 ? 5 : 3);

					sb.append(layoutId);
					sb.append(StringPool.AT);

					if (privateLayout) {
						// For private links the visibility depends on the group: "private-user"
						// for a user group, "private-group" otherwise, and plain "private" when no
						// group exists for that id.
						Group group = GroupLocalServiceUtil.fetchGroup(groupId);

						if (group == null) {
							sb.append("private");
						}
						else if (group.isUser()) {
							sb.append("private-user");
						}
						else {
							sb.append("private-group");
						}
					}
					else {
						sb.append("public");
					}

					if (groupId > 0) {
						sb.append(StringPool.AT);

						sb.append(groupId);
					}

					dynamicContentElement.addCDATA(sb.toString());
				} else {
					dynamicContentElement.addCDATA(fieldValue);
				}
				break;
				
				
			case "select":
				if (Validator.isNotNull(fieldValue)) {
					//Hay que tratarlo por jsonArray -> Osea sino es -> SELECT -> multiple
					
					JSONArray jsonArray = null;

					// Select values must be a JSON array such as ["a","b"]; text that does not
					// parse returns early and leaves the dynamic-content empty.
					try {
						jsonArray = JSONFactoryUtil.createJSONArray(fieldValue);
					} catch (JSONException jsone) {
						if (_log.isTraceEnabled()) {
							_log.trace("Unable to parse object", jsone);
						}

						return;
					}
					// Multi-select writes one option child per entry, e.g. ["a","b"] gives two
					// options; a single select stores only the first entry, "a".
					if (multiple) { 
						
						for (int i = 0; i < jsonArray.length(); i++) {
							
							Element optionElement = dynamicContentElement.addElement("option");
							
							optionElement.addCDATA(jsonArray.getString(i));
						}
					} else {
						dynamicContentElement.addCDATA(jsonArray.getString(0));
					}
					
				} else {
					dynamicContentElement.addCDATA(fieldValue);
				}
				break;
			case "ddm-geolocation":
				_log.trace("Geolocation");
				_log.trace("fieldValue: " + fieldValue);
				_log.trace("fieldType: " + fieldType);
				if (Validator.isNotNull(fieldValue)) {
					
					// Converted with the import's geolocation settings; an empty value is stored
					// as is.
					dynamicContentElement.addCDATA(getGeolocationValue(fieldType, fieldValue, 
							importContentsGeolocationFormat, importContentsGeolocationUTMZone));
					
					break;
				} else {
					dynamicContentElement.addCDATA(fieldValue);
					break;
				}
				
			case "ddm-journal-article":
				_log.trace("JOURNAL_ARTICLE");
				_log.trace("fieldValue: " + fieldValue);
				_log.trace("fieldType: " + fieldType);
				if (Validator.isNotNull(fieldValue)) {
					
					// Resolves the old registry id to article JSON; unresolved ids are stored
					// unchanged.
					dynamicContentElement.addCDATA(getJournalArticleValue(scopeGroupId, fieldValue));
					
					break;
				} else {
					dynamicContentElement.addCDATA(fieldValue);		
					break;
				}
				
			default:
				dynamicContentElement.addCDATA(fieldValue);
		}

		

	}
	
	/**
	 * Joins the form's locales with commas, giving e.g. "es_ES,en_US" for getContent to split.
	 */
	private String getAvailableLocales(DDMForm ddmForm) {
		Set<Locale> availableLocales = ddmForm.getAvailableLocales();

		return StringUtil.merge(availableLocales);
	}
	
	/**
	 * Converts an old registry id into the JSON reference stored for an article field; when no
	 * article matches, the input text is returned unchanged.
	 */
	private String getJournalArticleValue(long groupId, String fieldValue) {
				String value = fieldValue;
				
				if (_log.isTraceEnabled()) {
					_log.trace("getJournalArticleValue");
					_log.trace("fieldValue: " + fieldValue);
				}
				
				// The lookup is restricted to the given group.
				JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(
						new long[] { groupId }, fieldValue, JournalArticle.class.getName()); 
				
				if (Validator.isNotNull(journalArticle)) {
					
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

					jsonObject.put("className", JournalArticle.class.getName());
					jsonObject.put("classPK", journalArticle.getResourcePrimKey());
					// The title is taken in the portal default locale while titleMap carries all
					// translations as XML.
					jsonObject.put("title", journalArticle.getTitle(LocaleUtil.getDefault()));
					jsonObject.put("titleMap", journalArticle.getTitleMapAsXML());

					value = jsonObject.toJSONString();
				}
				
				return value;
	}
	
	
	
	/**
	 * Converts imported coordinates according to the configured format; the field type is only
	 * logged, and any unrecognized format returns the value untouched.
	 */
	private String getGeolocationValue(String fieldType, String fieldValue,
			String importContentsGeolocationFormat, String importContentsGeolocationUTMZone) {
		
		if (_log.isTraceEnabled()) {
			_log.trace("fieldType: " + fieldType);
			_log.trace("fieldValue: " + fieldValue);
			_log.trace("importContentsGeolocationFormat: " + importContentsGeolocationFormat);
			_log.trace("importContentsGeolocationUTMZone: " + importContentsGeolocationUTMZone);
		}
		
		switch (importContentsGeolocationFormat) {
		case "latlng":
			// A value GeoUtil cannot parse yields a null object, and the original text is kept.
			JSONObject jsonObject = GeoUtil.latLngToJsonObject(fieldValue);
			if (Validator.isNotNull(jsonObject)) {
				fieldValue = jsonObject.toJSONString();
			}
			break;
		case "utm":
			// UTM input is space-separated: three tokens carry zone, easting and northing, two
			// carry only easting and northing, and fewer than two leave the value unchanged.
			String[] data = StringUtil.split(fieldValue, StringPool.SPACE);
			_log.trace("data: " + StringUtil.merge(data));
			if (Validator.isNotNull(data) &&
					 data.length > 1) {
				String latLng;
				
				// The same hemisphere string is passed in both UTM branches.
				String hemisphere = "gov.nasa.worldwind.avkey.North";
				
				if (data.length == 3) { // Viene completo, con la zona.
					// Only the digits of the first token are kept as the zone, so "30T 500000
					// 4649776" gives zone 30, easting 500000 and northing 4649776.
					int zone = GetterUtil.getInteger(StringUtil.extractDigits(data[0]));
					double easting = GetterUtil.getDouble(data[1]);
					double northing = GetterUtil.getDouble(data[2]);
					latLng = GeoUtil.utmToLatLng(easting, northing, zone, hemisphere);
					JSONObject jsonObjectUTM = GeoUtil.latLngToJsonObject(latLng);
					if (Validator.isNotNull(jsonObjectUTM)) {
						fieldValue = jsonObjectUTM.toJSONString();
					}
				} else {// solo vienen los dos datos y no el tercero
					
					// With two tokens the zone comes from the import setting, again reduced to its
					// digits; tokens that are not numbers convert to 0.
					int zone = GetterUtil.getInteger(StringUtil.extractDigits(importContentsGeolocationUTMZone));
					double easting = GetterUtil.getDouble(data[0]);
					double northing = GetterUtil.getDouble(data[1]);
					latLng = GeoUtil.utmToLatLng(easting, northing, zone, hemisphere);
					JSONObject jsonObjectUTM = GeoUtil.latLngToJsonObject(latLng);
					if (Validator.isNotNull(jsonObjectUTM)) {
						fieldValue = jsonObjectUTM.toJSONString();
					}
				}
			}
			break;
		default:
			//Sin conversion
			break;
		}
		return fieldValue;
	}
	
	
	/**
	 * Builds Fields from the given form values, then adds the fields found inside each matching
	 * value of a fieldset or repeatable field, so nested values sit beside the top-level ones.
	 */
	public Fields getAllFieldsIncludingNested(
		    DDMStructure ddmStructure, DDMFormValues ddmFormValues)
		throws PortalException {
		

	    ddmStructure.getDDMForm();

	    Fields fields = DDMUtil.getFields(ddmStructure.getStructureId(), ddmFormValues);
	    
	    ddmStructure.getFullHierarchyDDMFormFieldsMap(true);
	    
	    for (Map.Entry<String, DDMFormField> entry : ddmStructure.getFullHierarchyDDMFormFieldsMap(false).entrySet()) {
	    	_log.debug("key:" + entry.getKey() +  ", value:" + entry.getValue().getFieldReference());
	    	
	    	DDMFormField ddmFormField = entry.getValue();
	    	
	    	// Only fieldset and repeatable entries contribute extra fields; other types are
	    	// already covered by the first getFields call.
	    	if (Validator.isNotNull(ddmFormField.getType()) && 
	    			(ddmFormField.getType().equals("fieldset") 
	    					|| ddmFormField.getType().equals("repeatable")
	    					)) {
	    		_log.debug("fieldset o repeatable");
	    	  	// Matches are looked up among the top-level values by field name, one entry per
	    	  	// repetition of the group.
	    	  	List<DDMFormFieldValue> nestedFieldValues = getNestedFieldValues(ddmFormField.getName(), ddmFormValues);
	    	  	for (DDMFormFieldValue nestedFieldValue : nestedFieldValues) {
	    	  		_log.debug("nestedFieldValue: " + nestedFieldValue.getName());
	    	  		// Each repetition's nested values are converted on their own and then merged
	    	  		// into the overall Fields.
	    	  		Fields nestedFields = DDMUtil.getFields(ddmStructure.getStructureId(), nestedFieldValue.getDDMFormValues());
	    	  		_log.debug("nestedFields: " + nestedFields);
	    	  		
	    	  		
	    	  		for (Field nestedField : nestedFields) {
	    	  			_log.debug("nestedField: " + nestedField.getName());
	    	  			fields.put(nestedField);
	    	  		}
	    	  	}
	        }
	    }

	    return fields;
	  }

	/**
	 * Collects the top-level form values whose name equals fieldName, keeping their order; no
	 * match gives an empty list.
	 */
	private List<DDMFormFieldValue> getNestedFieldValues(String fieldName, DDMFormValues ddmFormValues) {
	    List<DDMFormFieldValue> nestedFieldValues = new ArrayList<>();

	    for (DDMFormFieldValue ddmFormFieldValue : ddmFormValues.getDDMFormFieldValues()) {
	      if (ddmFormFieldValue.getName().equals(fieldName)) {
	        nestedFieldValues.add(ddmFormFieldValue);
	      }
	    }
	    return nestedFieldValues;
	  }
		
	  /**
	   * Builds Fields directly from imported values: one Field per structure field that has a data
	   * type and at least one value, plus a _fieldsDisplay list with one entry per stored field.
	   */
	  public Fields getFieldsFromFullHierarchyDDMFormFieldsMap(
		      DDMStructure ddmStructure, String languageId, 
		      Map<String, List<String>> contentFieldsMap)
		      throws PortalException {
		    Fields ddmFields = new Fields();

		    // _fieldsDisplay starts blank so _updateFieldsDisplay can append entries;
		    // getFieldInstanceId depends on it being present.
		    ddmFields.put(new Field(ddmStructure.getStructureId(), "_fieldsDisplay", StringPool.BLANK));

		    for (Map.Entry<String, DDMFormField> entry : ddmStructure.getFullHierarchyDDMFormFieldsMap(true).entrySet()) {
		      _log.debug(entry.getKey()+" ->"+entry.getValue().getDataType());
		      DDMFormField ddmFormField = entry.getValue();
		      
		      //Si existe
		      if (Validator.isNotNull(entry.getValue().getDataType())) {// Discartando el _FIELDSDISPLAY (no necesario)
			    		  
			      
			      _log.debug("key:" + entry.getKey() +  ", value:" + entry.getValue().getFieldReference() 
			    		  + ", namespace:" + ddmFormField.getFieldNamespace());
			      
			      
		
			      // Every Field here is created for the portal default locale, whatever locale the
			      // import uses.
			      Field field = _getField(ddmStructure, ddmFormField.getName(), 
			    		  new String[]{LocaleUtil.getDefault().toString()}, LocaleUtil.getDefault().toString());
			      
			      // Values are found by field reference; fields with no list or an empty list are
			      // skipped and get no _fieldsDisplay entry.
			      List<String> valueList = contentFieldsMap.get(ddmFormField.getFieldReference());
			      if (Validator.isNotNull(valueList) && !valueList.isEmpty()) {
				      // Several values are stored as a string array and one value as a plain
				      // string, e.g. ["uno","dos"] becomes a two-element array while ["uno"]
				      // becomes "uno".
				      if (valueList.size() > 1) {
				    	  _log.debug("Elementos repetibles: " + new ArrayList<String>(valueList));
				    	  field.setValue(ArrayUtil.toStringArray(valueList));
				      } else {
				    	  _log.debug("unico elemento " + valueList.get(0));
				    	  field.setValue(valueList.get(0));
				      }
				      ddmFields.put(field);
				      
				      // One entry is added per field even when it holds several values, so
				      // getFieldInstanceId finds an id only for index 0 and makes random ids for
				      // later indexes.
				      _updateFieldsDisplay(ddmFields, ddmFormField.getName(), StringUtil.randomString());
			    	  

			      }
		      }
		    }

		    return ddmFields;
		  }
	  
	  /**
	   * Appends "fieldName_INSTANCE_instanceId" to the comma-separated _fieldsDisplay value, e.g.
	   * an empty list plus field A gives "A_INSTANCE_x", and then field B gives
	   * "A_INSTANCE_x,B_INSTANCE_y".
	   */
	  private void _updateFieldsDisplay(
			    Fields ddmFields, String fieldName, String instanceId) {

			    // A blank id is replaced by a random one so every entry has a non-empty instance
			    // id.
			    if (Validator.isNull(instanceId)) {
			      instanceId = StringUtil.randomString();
			    }

			    String fieldsDisplayValue = StringBundler.concat(fieldName, "_INSTANCE_", instanceId);

			    Field fieldsDisplayField = ddmFields.get("_fieldsDisplay");

			    // Splitting a blank value yields an empty array, so the first appended entry has
			    // no leading comma.
			    String[] fieldsDisplayValues = StringUtil.split((String)fieldsDisplayField.getValue());

			    fieldsDisplayValues = ArrayUtil.append(
			      fieldsDisplayValues, fieldsDisplayValue);

			    fieldsDisplayField.setValue(StringUtil.merge(fieldsDisplayValues));
			  }

			  
	  
	  /**
	   * Creates an empty Field for the structure with its name and default locale set; the caller
	   * sets the value.
	   */
	  private Field _getField(
			    DDMStructure ddmStructure, String name, String[] availableLanguageIds, String defaultLanguageId)
			    throws PortalException {

			    Field ddmField = new Field();

			    ddmField.setDDMStructureId(
			      ddmStructure.getStructureId());

			    Locale defaultLocale = null;

			    // A null language id falls back to the site default locale.
			    if (defaultLanguageId == null) {
			      defaultLocale = LocaleUtil.getSiteDefault();
			    } else {
			      defaultLocale = LocaleUtil.fromLanguageId(defaultLanguageId);
			    }

			    ddmField.setDefaultLocale(defaultLocale);

			    // Non-localizable fields drop the passed language ids.
			    if (!GetterUtil.getBoolean(ddmStructure.getFieldProperty(name, "localizable"))) {
			      availableLanguageIds = StringPool.EMPTY_ARRAY;
			    }

			    ddmField.setName(name);
			    
			    ddmStructure.getDDMFormField(name);

			    return ddmField;
			  }

		

}
