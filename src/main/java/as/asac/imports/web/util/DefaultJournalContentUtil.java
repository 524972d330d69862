package as.asac.imports.web.util;

import as.asac.imports.web.util.imports.JournalConverterImpl;

import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.journal.exception.ArticleContentException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.Validator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the content XML of a web content for a structure from one value per field. A field is
 * looked up by its field reference, then by its name; a field without a value gets the
 * structure's predefined value. Every field of the structure is written once, in the language
 * given (blank: the site default).
 */
public class DefaultJournalContentUtil {

	private static Log _log = LogFactoryUtil.getLog(DefaultJournalContentUtil.class);

	private final String _languageId;

	private final DateFormat _dateFormat;

	/**
	 * @param languageId language of the values (blank: site default)
	 * @param dateFormat format of the date values, converted to yyyy-MM-dd (null: already so)
	 */
	public DefaultJournalContentUtil(String languageId, DateFormat dateFormat) {
		_languageId = languageId;
		_dateFormat = dateFormat;
	}

	public String getContent(DDMStructure ddmStructure, Map<String, String> fields) throws PortalException {
		// A blank language id falls back to the site default locale. All values, including
		// predefined ones, are read and written in this one locale.
		Locale locale = Validator.isNull(_languageId) ? LocaleUtil.getSiteDefault() :
			LocaleUtil.fromLanguageId(_languageId, false);

		Fields ddmFields = new Fields();

		// Passing true includes nested fields, so fields inside fieldsets get values too.
		for (DDMFormField ddmFormField : ddmStructure.getDDMForm().getDDMFormFieldsMap(true).values()) {
			// Fieldsets and separators hold no value.
			if (Validator.isNull(ddmFormField.getDataType())) {
				continue;
			}

			String value = fields.get(ddmFormField.getFieldReference());

			if (value == null) {
				value = fields.get(ddmFormField.getName());
			}

			// Only a missing key takes the predefined value. A value present but empty is kept as
			// empty.
			if (value == null) {
				value = GetterUtil.getString(ddmFormField.getPredefinedValue().getString(locale));
			}
			else if ((_dateFormat != null) && "date".equals(ddmFormField.getDataType()) && Validator.isNotNull(value)) {
				try {
					value = new SimpleDateFormat("yyyy-MM-dd").format(_dateFormat.parse(value));
				} catch (ParseException pe) {
					// An unparsable date is logged and written unconverted.
					_log.warn("Unable to parse date " + value + " of field " + ddmFormField.getName());
				}
			}

			Field ddmField = new Field();

			ddmField.setDDMStructureId(ddmStructure.getStructureId());
			ddmField.setDefaultLocale(locale);
			ddmField.setName(ddmFormField.getName());
			ddmField.setValue(locale, value);

			ddmFields.put(ddmField);
		}

		// Non-portal exceptions are wrapped, so callers only ever see PortalException.
		try {
			return new JournalConverterImpl().getContent(ddmStructure, ddmFields, ddmStructure.getGroupId());
		} catch (PortalException pe) {
			throw pe;
		} catch (Exception e) {
			throw new ArticleContentException(e);
		}
	}

}
