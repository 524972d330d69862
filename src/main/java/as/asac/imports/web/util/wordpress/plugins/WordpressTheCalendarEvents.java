/*
 * Converts a PHP-serialized recurrence setting into an iCalendar-style recurrence string, using
 * regular expressions instead of a full deserializer. The public method reads a type and checks
 * for a one-off "Date" type. For any other type it assembles FREQ, INTERVAL and UNTIL parts from
 * separately matched keys. Each helper scans the whole input and returns its first match or null.
 */
package as.asac.imports.web.util.wordpress.plugins;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordpressTheCalendarEvents {
	private static Log _log = LogFactoryUtil.getLog(WordpressTheCalendarEvents.class);
	
	public static String convertEventRecurrenceToRRULE(String phpSerialized) {
		_log.debug("convertEventRecurrenceToRRULE");
        if (phpSerialized == null || phpSerialized.isEmpty()) {
            return "";
        }

        try {
            String type = extractSimpleValue(phpSerialized, "type");

            // For "custom" structures
            String customType = extractCustomTypeValue(phpSerialized);
            // A type found inside a "custom" array overrides the first top-level "type" match.
            if (customType != null) type = customType;

            // Si es "Date", devolver SINGLE o SINGLE:{fecha}
            if ("Date".equalsIgnoreCase(type)) {
                String date = extractNestedDate(phpSerialized);
                // A nested date of "2025-04-21" gives "SINGLE:2025-04-21". Without that date the
                // result is just "SINGLE".
                return date != null ? "SINGLE:" + date : "SINGLE";
            }

            String interval = extractSimpleValue(phpSerialized, "interval");
            String endType = extractSimpleValue(phpSerialized, "end-type");
            String end = extractSimpleValue(phpSerialized, "end");

            String freq = null;
            if ("Daily".equalsIgnoreCase(type)) {
                freq = "DAILY";
            } else if ("Weekly".equalsIgnoreCase(type)) {
                freq = "WEEKLY";
            } else if ("Monthly".equalsIgnoreCase(type)) {
                freq = "MONTHLY";
            } else if ("Yearly".equalsIgnoreCase(type)) {
                freq = "YEARLY";
            }

            // Finalización
            String until = null;
            // UNTIL is set only when end-type is "On" and end is exactly yyyy-mm-dd. For example,
            // "2025-06-30" becomes "20250630T235959Z".
            if ("On".equalsIgnoreCase(endType) && end != null && end.matches("\\d{4}-\\d{2}-\\d{2}")) {
                until = end.replace("-", "") + "T235959Z"; // UTC fin día
            }

            List<String> parts = new ArrayList<>();
            if (freq != null) parts.add("FREQ=" + freq);
            if (interval != null) parts.add("INTERVAL=" + interval);
            if (until != null) parts.add("UNTIL=" + until);

            // Type "Weekly" with interval 2 gives "RRULE:FREQ=WEEKLY;INTERVAL=2". An unrecognised
            // type still keeps a matched INTERVAL or UNTIL.
            return parts.isEmpty() ? "" : "RRULE:" + String.join(";", parts);

        } catch (Exception e) {
        	// Any exception is reported as an empty string, the same result as empty input.
        	_log.error("Error convirtiendo _EventRecurrence: " + e.getMessage());
            return "";
        }
    }

    // Extrae una fecha de la estructura "Date" (como "2025-04-21")
    private static String extractNestedDate(String serialized) {
        Pattern p = Pattern.compile("s:4:\"date\";a:\\d+:\\{s:4:\"date\";s:\\d+:\"(\\d{4}-\\d{2}-\\d{2})\"");
        Matcher m = p.matcher(serialized);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
    
    private static String extractCustomTypeValue(String serialized) {
        // Patrón para capturar el valor "type" dentro de "custom"
        String pattern = "s:6:\"custom\";a:\\d+:\\{.*?s:4:\"type\";s:\\d+:\"([^\"]+)\";";
        // DOTALL lets the lazy .*? cross line breaks. The match takes the first "type" key after
        // "custom", even if that key lies beyond the custom array.
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher m = p.matcher(serialized);

        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    // Extrae valores simples tipo s:4:"type";s:6:"Weekly";
    private static String extractSimpleValue(String serialized, String key) {
        // The value may be a string, an integer or N; (null). A null value matches but fills
        // neither group, so the method returns null.
        String pattern = "s:\\d+:\"" + Pattern.quote(key) + "\";(?:s:\\d+:\"([^\"]+)\"|i:(\\d+)|N;)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(serialized);

        if (m.find()) {
            if (m.group(1) != null) return m.group(1); // s:..."valor"
            if (m.group(2) != null) return m.group(2); // i:valor
        }
        return null;
    }
}
