package as.asac.imports.web.util;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;

import java.util.Locale;

/**
 * Looks up DDM structures.
 */
public class DDMStructureUtil {

	/**
	 * Returns the first structure of the class whose name in the locale is the given one (case is
	 * ignored), searching the groups in order, or null.
	 */
	public static DDMStructure getDDMStructuresByName(long[] groupIds, String name, long classNameId, Locale locale) {
		for (long groupId : groupIds) {
			for (DDMStructure ddmStructure : DDMStructureLocalServiceUtil.getStructures(groupId, classNameId)) {
				// The name is the receiver, so a null name throws NullPointerException once any
				// structure is compared. A structure with no name in the locale never matches.
				if (name.equalsIgnoreCase(ddmStructure.getName(locale))) {
					return ddmStructure;
				}
			}
		}
		return null;
	}

}
