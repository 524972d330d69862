/*
 * Parses a legacy XSD structure definition and builds a DDMForm in one pass. deserialize sets the
 * form's locales from the root element, then builds one field per top-level dynamic-element
 * through _getDDMFormField. That method recurses into non-option children as nested fields and
 * collects option children into the field's options. _readMetadata fills localized property values
 * or option labels, depending on which of its two target arguments is non-null.
 */
package as.asac.imports.web.util;

import com.liferay.dynamic.data.mapping.exception.StructureDefinitionException;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMFormFieldOptions;
import com.liferay.dynamic.data.mapping.model.LocalizedValue;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads a legacy structure definition (the XSD of Liferay 6.x, as XMLUtil.convertXSD leaves it)
 * into a DDMForm: the root's available-locales and default-locale, one field per
 * dynamic-element with its attributes as field properties, the meta-data entries (label,
 * predefinedValue, style, tip) per locale, option children as the field's options and the other
 * children as nested fields.
 */
public class DDMFormXSDDeserializerImpl {

	private static Log _log = LogFactoryUtil.getLog(DDMFormXSDDeserializerImpl.class);

	public DDMForm deserialize(String xsd) throws PortalException {
		Document document;

		try {
			document = SAXReaderUtil.read(xsd);
		} catch (DocumentException de) {
			// A parse error is rethrown as a portal StructureDefinitionException, with the
			// parser's exception kept as the cause.
			throw new StructureDefinitionException("Unable to read the structure definition", de);
		}

		Element rootElement = document.getRootElement();

		// A missing or blank default-locale falls back to the site default locale.
		Locale defaultLocale = _getLocale(rootElement.attributeValue("default-locale"), LocaleUtil.getSiteDefault());

		Set<Locale> availableLocales = new LinkedHashSet<>();

		// The default locale is added first, so it stays first in the insertion-ordered set.
		// Repeats in available-locales are ignored. For example, default es_ES with "en_US,es_ES"
		// gives [es_ES, en_US].
		availableLocales.add(defaultLocale);

		for (String languageId : StringUtil.split(rootElement.attributeValue("available-locales"))) {
			availableLocales.add(_getLocale(languageId, defaultLocale));
		}

		DDMForm ddmForm = new DDMForm();

		ddmForm.setAvailableLocales(availableLocales);
		ddmForm.setDefaultLocale(defaultLocale);

		// Only direct children of the root are top-level fields; deeper elements are reached by
		// recursion.
		for (Element element : rootElement.elements("dynamic-element")) {
			ddmForm.addDDMFormField(_getDDMFormField(element, defaultLocale));
		}

		if (_log.isTraceEnabled()) {
			_log.trace("fields: " + ddmForm.getDDMFormFieldsMap(true).keySet());
		}

		return ddmForm;
	}

	private DDMFormField _getDDMFormField(Element element, Locale defaultLocale) {
		// The field's name and type come from the element's name and type attributes.
		DDMFormField ddmFormField = new DDMFormField(element.attributeValue("name"), element.attributeValue("type"));

		// Legacy fields are localizable unless the definition says otherwise.
		ddmFormField.setLocalizable(true);

		for (Attribute attribute : element.attributes()) {
			// Only index-type is renamed, to indexType; every other attribute keeps its XML name
			// as the property name.
			String name = attribute.getName().equals("index-type") ? "indexType" : attribute.getName();
			String value = attribute.getValue();

			// Only the exact strings "true" and "false" become Booleans. For example,
			// repeatable="true" becomes Boolean.TRUE, while "True" stays a string.
			ddmFormField.setProperty(
				name, (value.equals("true") || value.equals("false")) ? (Object)Boolean.valueOf(value) : value);
		}

		// The default locale is set on the four localized properties before _readMetadata adds
		// strings to them.
		for (String name : new String[] {"label", "predefinedValue", "style", "tip"}) {
			((LocalizedValue)ddmFormField.getProperty(name)).setDefaultLocale(defaultLocale);
		}

		// Passing null for the options makes _readMetadata fill the field's own properties.
		_readMetadata(element, defaultLocale, ddmFormField, null);

		DDMFormFieldOptions ddmFormFieldOptions = ddmFormField.getDDMFormFieldOptions();

		ddmFormFieldOptions.setDefaultLocale(defaultLocale);

		for (Element childElement : element.elements("dynamic-element")) {
			if ("option".equals(childElement.attributeValue("type"))) {
				// The option's value attribute keys both the option and its label; its name
				// attribute becomes the option reference.
				String value = childElement.attributeValue("value");

				ddmFormFieldOptions.addOption(value);
				ddmFormFieldOptions.addOptionReference(value, childElement.attributeValue("name"));

				// Passing a null field makes _readMetadata add only label entries, and it adds
				// them as option labels.
				_readMetadata(childElement, defaultLocale, null, ddmFormFieldOptions);
			}
			else {
				// Any child that is not of type option becomes a nested field, built by the same
				// recursion.
				ddmFormField.addNestedDDMFormField(_getDDMFormField(childElement, defaultLocale));
			}
		}

		return ddmFormField;
	}

	private static Locale _getLocale(String languageId, Locale defaultLocale) {
		// A null or blank languageId yields the given fallback. Otherwise the id is converted
		// without being validated.
		return Validator.isNull(languageId) ? defaultLocale : LocaleUtil.fromLanguageId(languageId, false);
	}

	/**
	 * Adds each meta-data entry to the field's localized property of the same name, or, for an
	 * option, its label to the options.
	 */
	private void _readMetadata(
		Element element, Locale defaultLocale, DDMFormField ddmFormField, DDMFormFieldOptions ddmFormFieldOptions) {

		for (Element metadataElement : element.elements("meta-data")) {
			// A meta-data element without a locale attribute applies to the default locale.
			Locale locale = _getLocale(metadataElement.attributeValue("locale"), defaultLocale);

			for (Element entryElement : metadataElement.elements("entry")) {
				String name = entryElement.attributeValue("name");

				if (ddmFormFieldOptions != null) {
					// For options, only label entries are used; other entry names are skipped.
					if ("label".equals(name)) {
						// The label is stored under the option's value, the same key addOption
						// used.
						ddmFormFieldOptions.addOptionLabel(element.attributeValue("value"), locale, entryElement.getText());
					}
				}
				else if (ddmFormField.getProperty(name) instanceof LocalizedValue) {
					((LocalizedValue)ddmFormField.getProperty(name)).addString(locale, entryElement.getText());
				}
			}
		}
	}

}
