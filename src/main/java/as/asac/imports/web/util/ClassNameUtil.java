/*
 * Translates class names and class name ids from an older portal export into those of the running
 * portal. Legacy fully qualified names are rewritten through a fixed table, and any other name is
 * kept only if the portal already has a ClassName for it. importClassNames stores each old id to
 * new id pair as a registry entry of the given group. convertClassNameId and convertClassNamesIds
 * read those entries back, so they return mapped ids only for pairs importClassNames has already
 * stored for that group.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.Map;

/**
 * Utilitario de conversión de classnames
 * 
 */
public class ClassNameUtil {

	private static Log _log = LogFactoryUtil.getLog(ClassNameUtil.class);
	
	/**
	 * Current-portal class names of the entity types the import handles.
	 */
	public static String JOURNAL_ARTICLE = "com.liferay.journal.model.JournalArticle";
	public static String LAYOUT = "com.liferay.portal.kernel.model.Layout";
	public static String CALENDAR_BOOKING = "com.liferay.calendar.model.CalendarBooking";
	public static String DLFILEENTRY= "com.liferay.document.library.kernel.model.DLFileEntry";
	public static String ORGANIZATION = "com.liferay.portal.kernel.model.Organization";
	public static String GROUP = "com.liferay.portal.kernel.model.Group";
	public static String BLOGENTRY = "com.liferay.blogs.model.BlogsEntry";
	public static String USER = "com.liferay.portal.kernel.model.User";
	/**
	 * Maps legacy class name to current class name. CalEvent maps to CalendarBooking, and Calendar
	 * maps to itself.
	 */
	private static Map<String, String> _classNames = new HashMap<String, String>();
	
	
	static {
		_classNames.put("com.liferay.portlet.journal.model.JournalArticle", "com.liferay.journal.model.JournalArticle");
		_classNames.put("com.liferay.portlet.documentlibrary.model.DLFileEntry", "com.liferay.document.library.kernel.model.DLFileEntry");		
		_classNames.put("com.liferay.portlet.documentlibrary.model.DLFolder", "com.liferay.document.library.kernel.model.DLFolder");	
		_classNames.put("com.liferay.portlet.blogs.model.BlogsEntry", "com.liferay.blogs.model.BlogsEntry");
		_classNames.put("com.liferay.portal.model.Layout", "com.liferay.portal.kernel.model.Layout");
		_classNames.put("com.liferay.portlet.calendar.model.CalEvent", "com.liferay.calendar.model.CalendarBooking");
		_classNames.put("com.liferay.portal.model.Organization", "com.liferay.portal.kernel.model.Organization");
		_classNames.put("com.liferay.portal.model.User", "com.liferay.portal.kernel.model.User");
		_classNames.put("com.liferay.portal.model.Group", "com.liferay.portal.kernel.model.Group");
		_classNames.put("com.liferay.calendar.model.Calendar", "com.liferay.calendar.model.Calendar");
		_classNames.put("com.liferay.portlet.asset.model.AssetEntry", "com.liferay.asset.kernel.model.AssetEntry");
		 
	}
	
	/**
	 * Returns the mapped name for a table entry, otherwise the input itself when a ClassName
	 * exists for it, and an empty string when neither holds. For example, the legacy portal Layout
	 * name becomes the kernel Layout name; importClassNames reads the empty string as not found.
	 */
	public static String convertClassName(String className) {
		
		String convertClassName = className;
		
		if(_classNames.containsKey(className)) {
			convertClassName = _classNames.get(className);
		} else {
			
			ClassName aux = ClassNameLocalServiceUtil.fetchClassName(className);
			if(Validator.isNull(aux)) {
				convertClassName = "";
			}
		}
		return convertClassName;
	}
		
	
	/**
	 * Walks a JSON array of value and classNameId pairs from the export. For each name that
	 * converts, it resolves the local ClassName and, unless the group already has a registry entry
	 * for the old id, adds one that maps the old id to the local classNameId and keeps the
	 * original value in its type settings. Existing entries are left untouched, so a rerun adds
	 * nothing for pairs already stored. A failure on one pair is logged and appended to
	 * ImportsUtil.importErrors, and the loop continues with the next pair.
	 */
	public static void importClassNames(long companyId, long groupId, JSONArray jsonArray, ThemeDisplay themeDisplay, ServiceContext serviceContext) {
		
		_log.trace("importClassNames");
			
		int count = 0;
		
		int countAll = jsonArray.length();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			
			String value = jsonObject.getString("value");
			String classNameId = jsonObject.getString("classNameId");
			
			try {			
				if(_log.isTraceEnabled()) {
					_log.trace("value: " + value);
					_log.trace("classNameId: " + classNameId);
				
					_log.trace(jsonObject);
				}
				
				String classNameConvert = convertClassName(value);
				
				_log.trace("classNameConvert: " + classNameConvert);
				
				if(Validator.isNotNull(classNameConvert)) {
				
					ClassName className = ClassNameLocalServiceUtil.getClassName(classNameConvert);
					
					_log.trace("className: " + className);
					
					if(Validator.isNotNull(className)) {
			
						// The lookup uses the group, the old id and the ClassName type, so the
						// same old id can be mapped separately in another group.
						RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, classNameId, ClassName.class.getName());			
						if(Validator.isNull(registryEntry)) {
				
							UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
							registryEntryTypeSettings.put("value", value);
					
							// The old id is stored as text, and the new classNameId is stored both
							// as the new id text and as the class primary key.
							RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(classNameId), String.valueOf(className.getClassNameId()), className.getPrimaryKey(), "", ClassName.class.getName(), registryEntryTypeSettings.toString(), serviceContext);
							    			
							_log.debug("Importando classname [NEW]: {value: " + value + ", classNameId: " + classNameId + "} ");
					
						} else {
							_log.debug("Importando classname [-]: {value: " + value + ", classNameId: " + classNameId + "} ");
						}
					}
				} else {
					_log.debug("Importando classname [NOT FOUND]: {value: " + value + ", classNameId: " + classNameId + "} ");
				}
			} catch (Exception e) {
			
				String message ="Importando classname [ERROR]: {value: " + value + ", classNameId: " + classNameId + "} ";
				ImportError importError = new ImportError(ImportError.ERROR, User.class.getName(), message, e.getMessage());
				ImportsUtil.importErrors.add(importError);
				_log.error(importError);
			}
			
		}
	}
	
	
	/**
	 * Returns the local classNameId recorded for an exported one, or 0 when there is no registry
	 * entry or the recorded id names no existing ClassName. For example, an entry mapping 10010 to
	 * 20020 returns 20020 only while ClassName 20020 exists.
	 */
	public static long convertClassNameId(long groupId, long classNameId) {
		
		long classNameId73 = 0;
	
		RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, String.valueOf(classNameId), ClassName.class.getName());			
		if(Validator.isNotNull(registryEntry)) {
			ClassName className = ClassNameLocalServiceUtil.fetchByClassNameId(GetterUtil.getLong(registryEntry.getRegistryEntryNewId()));
			if(Validator.isNotNull(className)) {
				classNameId73 = GetterUtil.getLong(registryEntry.getRegistryEntryNewId());
			}
		}
		_log.trace("classNameId73: " + classNameId73);
		return classNameId73;
	}
	
	
	/**
	 * Array form of convertClassNameId for string ids. Ids that are unmapped or no longer exist
	 * are dropped rather than turned into 0, so the result can be shorter and positions need not
	 * match. For input {"1", "2"} where only "2" maps to "5", the result is {"5"}.
	 */
	public static String[] convertClassNamesIds(long groupId, String[] classNameIds) {
		
		String[] classNameIds73 = new String[] {};
		
		for(String classNameId: classNameIds) {
			RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, classNameId, ClassName.class.getName());			
			if(Validator.isNotNull(registryEntry)) {
				ClassName className = ClassNameLocalServiceUtil.fetchByClassNameId(GetterUtil.getLong(registryEntry.getRegistryEntryNewId()));
				if(Validator.isNotNull(className)) {
					// Each append builds a new array, and input order is kept.
					classNameIds73  = ArrayUtil.append(classNameIds73, registryEntry.getRegistryEntryNewId());
				}
			}
		}
		
		return classNameIds73;
	}
}
