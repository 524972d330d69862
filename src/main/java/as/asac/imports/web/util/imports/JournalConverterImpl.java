/*
 * Converts between article content XML and DDM Fields, keeping the order of elements through a
 * private "_fieldsDisplay" field. getDDMFields walks every dynamic-element in document order and
 * stores each value under its field name and locale, at the index of that repetition. getDocument
 * reverses this: it writes elements in _fieldsDisplay order, or in structure order when that field
 * is absent, and nests each one under its parent's latest element. Each element gets one
 * dynamic-content per locale that has a value for that repetition. getContent is getDocument
 * serialised. The class keeps no state between calls.
 */
package as.asac.imports.web.util.imports;

import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.journal.exception.ArticleContentException;
import com.liferay.journal.util.JournalConverter;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Converts article content XML (root / dynamic-element / dynamic-content, as JournalContentUtil
 * writes it) to DDM Fields and back. Values are kept as the strings found in the content, one list
 * per locale and one entry per repetition; the private field "_fieldsDisplay" lists
 * "name_INSTANCE_instanceId" in document order, so repetitions, instance ids and nesting survive
 * the round trip.
 */
public class JournalConverterImpl implements JournalConverter {

	private static Log _log = LogFactoryUtil.getLog(JournalConverterImpl.class);

	private static final String _FIELDS_DISPLAY = "_fieldsDisplay";

	private static final String _INSTANCE = "_INSTANCE_";

	@Override
	public String getContent(DDMStructure ddmStructure, Fields ddmFields, long groupId) throws Exception {
		// Serialises the document built by getDocument, so both methods produce the same
		// structure.
		return getDocument(ddmStructure, ddmFields, groupId).asXML();
	}

	@Override
	public Fields getDDMFields(DDMStructure ddmStructure, String content) throws PortalException {
		Document document;

		try {
			document = SAXReaderUtil.read(content);
		} catch (DocumentException de) {
			// A parse failure is wrapped so that callers see a journal content exception.
			throw new ArticleContentException("Unable to read content with an XML parser", de);
		}

		Element rootElement = document.getRootElement();

		// A missing default-locale attribute falls back to the site default locale.
		Locale defaultLocale = _getLocale(rootElement.attributeValue("default-locale"), LocaleUtil.getSiteDefault());

		Fields ddmFields = new Fields();
		List<String> fieldsDisplay = new ArrayList<>();
		Map<String, Integer> counters = new HashMap<>();

		// Document order: a fieldset comes before its children, repetitions in their order.
		for (Node node : rootElement.selectNodes("//dynamic-element")) {
			Element element = (Element)node;

			String name = element.attributeValue("name");
			String instanceId = element.attributeValue("instance-id");

			// A missing instance id gets a random 8-character one, so every entry keeps the
			// name_INSTANCE_id form that getDocument splits.
			fieldsDisplay.add(name + _INSTANCE + (Validator.isNull(instanceId) ? StringUtil.randomString(8) : instanceId));

			// Counts the earlier elements with this name, so the third "Text" element gets index
			// 2.
			int index = counters.merge(name, 1, Integer::sum) - 1;

			List<Element> dynamicContentElements = element.elements("dynamic-content");

			// Fieldsets and separators hold no value of their own.
			if (dynamicContentElements.isEmpty()) {
				// The element is still listed in fieldsDisplay and counted, so getDocument writes
				// it again to hold its children.
				continue;
			}

			// All repetitions of a name share one Field, with one list of values per locale.
			Field ddmField = ddmFields.get(name);

			if (ddmField == null) {
				ddmField = _createField(ddmStructure.getStructureId(), name, defaultLocale);

				ddmFields.put(ddmField);
			}

			for (Element dynamicContentElement : dynamicContentElements) {
				Locale locale = _getLocale(dynamicContentElement.attributeValue("language-id"), defaultLocale);

				List<Serializable> values = ddmField.getValuesMap().get(locale);

				// Pads with nulls so the value lands at its repetition index even when earlier
				// repetitions had no content in this locale. Example: at index 2 with an empty
				// es_ES list, two nulls are added and the value goes to position 2.
				for (int i = (values == null) ? 0 : values.size(); i < index; i++) {
					ddmField.addValue(locale, null);
				}

				ddmField.addValue(locale, _getValue(dynamicContentElement));
			}
		}

		// No structure id: Field.getValue() then answers without looking the name up in the structure.
		Field fieldsDisplayField = _createField(0, _FIELDS_DISPLAY, defaultLocale);

		// The entries are joined with commas into one value. _getFieldsDisplay splits them again.
		fieldsDisplayField.setValue(defaultLocale, StringUtil.merge(fieldsDisplay));

		ddmFields.put(fieldsDisplayField);

		if (_log.isTraceEnabled()) {
			_log.trace("fields: " + ddmFields.getNames() + ", _fieldsDisplay: " + fieldsDisplay);
		}

		return ddmFields;
	}

	/**
	 * The groupId is not needed: values are written as they are held, without link or document
	 * conversion.
	 */
	@Override
	public Document getDocument(DDMStructure ddmStructure, Fields ddmFields, long groupId) throws Exception {
		DDMForm ddmForm = ddmStructure.getDDMForm();

		Map<String, DDMFormField> ddmFormFieldsMap = ddmForm.getDDMFormFieldsMap(true);

		Map<String, String> parentNames = new HashMap<>();

		for (DDMFormField ddmFormField : ddmFormFieldsMap.values()) {
			for (DDMFormField nestedDDMFormField : ddmFormField.getNestedDDMFormFields()) {
				// A nested field maps to the parent that encloses it. If a name appeared under two
				// parents, the last one seen here would be kept.
				parentNames.put(nestedDDMFormField.getName(), ddmFormField.getName());
			}
		}

		Locale defaultLocale = ddmFields.getDefaultLocale();

		if (defaultLocale == null) {
			defaultLocale = ddmForm.getDefaultLocale();
		}

		// Insertion order keeps the default locale first in available-locales, and the set drops
		// duplicates.
		Set<Locale> availableLocales = new LinkedHashSet<>();

		availableLocales.add(defaultLocale);
		availableLocales.addAll(ddmFields.getAvailableLocales());

		Document document = SAXReaderUtil.createDocument();

		Element rootElement = document.addElement("root");

		rootElement.addAttribute("available-locales", StringUtil.merge(LocaleUtil.toLanguageIds(availableLocales)));
		rootElement.addAttribute("default-locale", LocaleUtil.toLanguageId(defaultLocale));
		rootElement.addAttribute("version", "1.0");

		// Last element written per field name: a nested field goes under its parent's latest
		// repetition.
		Map<String, Element> elements = new HashMap<>();
		Map<String, Integer> counters = new HashMap<>();

		for (String fieldDisplay : _getFieldsDisplay(ddmFormFieldsMap, ddmFields)) {
			// lastIndexOf splits at the last marker, so "Text_INSTANCE_ab12cd34" gives the name
			// "Text" and the id "ab12cd34".
			int pos = fieldDisplay.lastIndexOf(_INSTANCE);

			String name = (pos < 0) ? fieldDisplay : fieldDisplay.substring(0, pos);

			DDMFormField ddmFormField = ddmFormFieldsMap.get(name);

			if (ddmFormField == null) {
				_log.warn("Field not in structure " + ddmStructure.getStructureId() + ": " + name);

				continue;
			}

			// Top-level fields, and children whose parent has not been written yet, go under root.
			Element parentElement = elements.getOrDefault(parentNames.get(name), rootElement);

			Element dynamicElementElement = parentElement.addElement("dynamic-element");

			dynamicElementElement.addAttribute("field-reference", ddmFormField.getFieldReference());
			dynamicElementElement.addAttribute("index-type", GetterUtil.getString(ddmFormField.getIndexType()));
			dynamicElementElement.addAttribute(
				"instance-id",
				(pos < 0) ? StringUtil.randomString(8) : fieldDisplay.substring(pos + _INSTANCE.length()));
			dynamicElementElement.addAttribute("name", name);
			dynamicElementElement.addAttribute("type", ddmFormField.getType());

			// Recorded after writing, so fields listed later attach to this repetition.
			elements.put(name, dynamicElementElement);

			// Only names found in the structure are counted, matching the indexes getDDMFields
			// gave their values.
			int index = counters.merge(name, 1, Integer::sum) - 1;

			Field ddmField = ddmFields.get(name);

			// The element is kept even without a Field, so fieldsets and fields without values
			// still appear.
			if (ddmField == null) {
				continue;
			}

			for (Locale locale : ddmField.getAvailableLocales()) {
				List<Serializable> values = ddmField.getValues(locale);

				// Locales with no value at this repetition get no dynamic-content. This includes
				// the nulls that getDDMFields added as padding.
				if ((values == null) || (index >= values.size()) || (values.get(index) == null)) {
					continue;
				}

				Element dynamicContentElement = dynamicElementElement.addElement("dynamic-content");

				dynamicContentElement.addAttribute("language-id", LocaleUtil.toLanguageId(locale));
				// The value goes in as text inside CDATA, with no link or document conversion.
				dynamicContentElement.addCDATA(String.valueOf(values.get(index)));
			}
		}

		return document;
	}

	/**
	 * Without "_fieldsDisplay" every structure field is written in structure order: a field with
	 * values once per value, a field without data type (fieldset) once.
	 */
	private List<String> _getFieldsDisplay(Map<String, DDMFormField> ddmFormFieldsMap, Fields ddmFields) {
		Field fieldsDisplayField = ddmFields.get(_FIELDS_DISPLAY);

		List<String> fieldsDisplay = new ArrayList<>();

		if (fieldsDisplayField != null) {
			// Read in the field's default locale. Each stored value is split on commas into
			// entries.
			for (Serializable value : fieldsDisplayField.getValues(fieldsDisplayField.getDefaultLocale())) {
				for (String fieldDisplay : StringUtil.split(String.valueOf(value))) {
					fieldsDisplay.add(fieldDisplay);
				}
			}

			return fieldsDisplay;
		}

		for (DDMFormField ddmFormField : ddmFormFieldsMap.values()) {
			Field ddmField = ddmFields.get(ddmFormField.getName());

			// A field with a data type but no values gets 0 entries and is left out. A fieldset
			// gets 1 so its children have a parent.
			int count = Validator.isNull(ddmFormField.getDataType()) ? 1 : 0;

			if (ddmField != null) {
				for (List<Serializable> values : ddmField.getValuesMap().values()) {
					// The longest locale list sets the number of repetitions. With 2 en_US values
					// and 3 es_ES values, 3 entries are written.
					count = Math.max(count, values.size());
				}
			}

			for (int i = 0; i < count; i++) {
				fieldsDisplay.add(ddmFormField.getName() + _INSTANCE + StringUtil.randomString(8));
			}
		}

		return fieldsDisplay;
	}

	private static Field _createField(long ddmStructureId, String name, Locale defaultLocale) {
		Field ddmField = new Field();

		// The structure id lets the Field resolve its definition. _fieldsDisplay is created with 0
		// instead.
		ddmField.setDDMStructureId(ddmStructureId);
		ddmField.setDefaultLocale(defaultLocale);
		ddmField.setName(name);

		return ddmField;
	}

	private static Locale _getLocale(String languageId, Locale defaultLocale) {
		return Validator.isNull(languageId) ? defaultLocale : LocaleUtil.fromLanguageId(languageId, false);
	}

	/**
	 * A multiple selection written as option elements becomes a JSON array of the option values.
	 */
	private static String _getValue(Element dynamicContentElement) {
		List<Element> optionElements = dynamicContentElement.elements("option");

		if (optionElements.isEmpty()) {
			// Plain content is returned as its text.
			return dynamicContentElement.getText();
		}

		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

		for (Element optionElement : optionElements) {
			jsonArray.put(optionElement.getText());
		}

		// Two options, "a" and "b", become the string ["a","b"].
		return jsonArray.toString();
	}

}
