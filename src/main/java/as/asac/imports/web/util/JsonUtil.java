/*
 * Lookup helpers for Liferay JSON objects and arrays: one finds whether an array holds an object
 * with a given key and value, and another finds the first object whose numeric field equals an id.
 * The typed getters accept a key in its given case or in upper case, with the upper-case key
 * winning when both exist. Each getter falls back to 0, "", false or null when neither key is
 * present.
 */
package as.asac.imports.web.util;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

public class JsonUtil {

	private static Log _log = LogFactoryUtil.getLog(JsonUtil.class);

	public static boolean hasObjectWithKeyValue(JSONArray jsonArray, String key, Object value) {
		if (jsonArray == null || key == null || value == null) {
			return false;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			final JSONObject jsonObject = jsonArray.getJSONObject(i);
			if (jsonObject != null) {
				// The comparison uses equals, which checks the type as well as the value, so for
				// example a Long 5 does not match an Integer 5.
				if (value.equals(jsonObject.opt(key))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first object whose field equals fieldId, or null if none matches.
	 */
	public static JSONObject searchId(JSONArray jsonArray, String field, long fieldId) {
		JSONObject result = null;
		for(int i=0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			long id = jsonObject.getLong(field);
			if(Objects.equals(id, fieldId) ) {
				result = jsonObject;
				break;
			}
		}
		
		_log.trace(result);
		return result;
		
	}

	public static long getLong(JSONObject jsonObject, String key) {

		long value = 0;
		if(jsonObject.has(key)) {
			value = jsonObject.getLong(key);
		}
		// Checked after the given key, so with both "id" and "ID" present the upper-case value is
		// returned.
		if(jsonObject.has(StringUtil.toUpperCase(key))) {
			value = jsonObject.getLong(StringUtil.toUpperCase(key));
		}
		return value;

	}

	public static String getString(JSONObject jsonObject, String key) {

		String value = "";
		if(jsonObject.has(key)) {
			value = jsonObject.getString(key);
		}
		if(jsonObject.has(StringUtil.toUpperCase(key))) {
			value = jsonObject.getString(StringUtil.toUpperCase(key));
		}
		return value;

	}

	public static int getInt(JSONObject jsonObject, String key) {

		int value = 0;
		if(jsonObject.has(key)) {
			value = jsonObject.getInt(key);
		}
		if(jsonObject.has(StringUtil.toUpperCase(key))) {
			value = jsonObject.getInt(StringUtil.toUpperCase(key));
		}
		return value;

	}

	public static boolean getBoolean(JSONObject jsonObject, String key) {

		boolean value = false;
		
		if(jsonObject.has(key)) {
			// Only an integer value of exactly 1 counts as true; 0, 2 or any other number gives
			// false.
			value = Objects.equals(jsonObject.getInt(key), 1) ;
		}
		if(jsonObject.has(StringUtil.toUpperCase(key))) {
			value = Objects.equals(jsonObject.getInt(StringUtil.toUpperCase(key)), 1);
		}
		return value;

	}

	/**
	 * Parses the date text with dateFormat; a parse failure is logged and leaves the value set so
	 * far, which is null unless the lower-case key had already parsed.
	 */
	public static Date getDate(JSONObject jsonObject, String key, DateFormat dateFormat) {

		Date value =  null;
		try {
			if(jsonObject.has(key)) {
				value = dateFormat.parse(jsonObject.getString(key)) ;
			}
			if(jsonObject.has(StringUtil.toUpperCase(key))) {
				value = dateFormat.parse(jsonObject.getString(StringUtil.toUpperCase(key))) ;
			}
		} catch (ParseException e) {
			_log.error(e);
		}

		return value;

	}

}
