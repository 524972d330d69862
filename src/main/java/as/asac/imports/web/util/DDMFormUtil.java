/*
 * Helpers for dynamic data mapping form values during an import. getValue wraps a raw string as a
 * localized or plain value according to the structure's field definition, and traceDDFormValuesMap
 * dumps a map of form values to the trace log.
 */
package as.asac.imports.web.util;

import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.dynamic.data.mapping.kernel.DDMStructure;
import com.liferay.dynamic.data.mapping.kernel.LocalizedValue;
import com.liferay.dynamic.data.mapping.kernel.UnlocalizedValue;
import com.liferay.dynamic.data.mapping.kernel.Value;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * DDM Form values control
 * 
 */
@SuppressWarnings("deprecation")
public class DDMFormUtil {

	

	
	
	/**
	 * The value kind comes from the field's localizable property. Only the text true, in any
	 * letter case, gives a LocalizedValue that holds the string under importLocale and has
	 * defaultLocale as its default; any other value, or none, gives an UnlocalizedValue. For
	 * example, es_ES text for a localizable field with default en_US is stored only under es_ES. A
	 * PortalException from the property lookup propagates to the caller.
	 */
	public static Value getValue(String fieldName, String valueStr, Locale importLocale, Locale defaultLocale, DDMStructure ddmStructure) throws PortalException {
		// Configurando el valor apropiadamente, dependiendo de si es localizable o no.
		Value value = null;
		if("true".equalsIgnoreCase(ddmStructure.getFieldProperty(fieldName, "localizable"))){
			value = new LocalizedValue(importLocale);
			value.setDefaultLocale(defaultLocale);
			((LocalizedValue) value).addString(importLocale, valueStr);
		} else {
			value = new UnlocalizedValue(valueStr);
		}
		
		return value;
	}
	
	/**
	 * For each map entry, logs its key, available locales, form and flat list of field values,
	 * then the same values grouped by field name, all at trace level.
	 */
	public static void traceDDFormValuesMap(Map<String, DDMFormValues> ddmFormValuesMap) {
		//TRACE - imprimir para ver cosas
		_log.trace("-------TRACE----------");
		_log.trace("ddmFormValuesMap Size:" + ddmFormValuesMap.size());
		for (Map.Entry<String, DDMFormValues> entry : ddmFormValuesMap.entrySet()) {
		    _log.trace("> Key:" + entry.getKey());
		    DDMFormValues ddmFormValues = entry.getValue();
		    _log.trace("> Locales: " + ddmFormValues.getAvailableLocales());
		    _log.trace("> Form: " + ddmFormValues.getDDMForm());
		    List<DDMFormFieldValue> ddmFormFieldValues = ddmFormValues.getDDMFormFieldValues();
		    _log.trace("> DDMFormFieldValues size: " + ddmFormFieldValues.size());
		    for (DDMFormFieldValue ddmFormFieldValue :ddmFormFieldValues) {
		    	_log.trace("> > ddmFormFieldValue: " + ddmFormFieldValue.getName() + " values:" + ddmFormFieldValue.getValue().getValues());
		    }
		    // This is a grouped view of the same field values, so each value appears twice in the
		    // output.
		    Map<String, List<DDMFormFieldValue>> ddmFormFieldValuesMap = ddmFormValues.getDDMFormFieldValuesMap();
		    _log.trace("> DDMFormFieldValuesMap: " + ddmFormFieldValuesMap.size());
		    for (Map.Entry<String, List<DDMFormFieldValue>> ddmFormFieldValueEntry : ddmFormFieldValuesMap.entrySet()) {
		    	_log.trace("> > Key:" + ddmFormFieldValueEntry.getKey());
			    for (DDMFormFieldValue ddmFormFieldValue : ddmFormFieldValueEntry.getValue()) {
			    	_log.trace("> > value - name:" + ddmFormFieldValue.getName() + " values" + ddmFormFieldValue.getValue().getValues());
			    }
		    }
		}
		_log.trace("--------END---------");
	}
	
	
	/**
	 * Static, so it is set when the class loads and before either method can run, even though it
	 * is declared last.
	 */
	private final static Log _log = LogFactoryUtil.getLog(DDMFormUtil.class);
}
