/*
 * Imports expando custom fields from backup content in two stages. buildCustomAttributes reads a
 * JSON backup keyed by class name, makes sure each class has a CUSTOM_FIELDS table, and adds every
 * column that does not exist yet, with its default and type settings. loadCustomAttributes reads
 * JSON that maps old primary keys to attribute values, finds each entity in the group through
 * RegistryEntryUtil, and writes the values through its expando bridge. Content that is not JSON is
 * read instead as a "|"-separated layout table. setExpandoValue is shared by both value paths, and
 * the JSON path only writes attributes the bridge already has, so columns must be built before
 * values are loaded.
 */
package as.asac.imports.web.util;

import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.expando.kernel.exception.DuplicateColumnNameException;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.model.ExpandoColumn;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.service.ExpandoColumnLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

public class ExpandoUtil {

	private static Log _log = LogFactoryUtil.getLog(ExpandoUtil.class);

	
	/**
	 * The whole file is decoded with the platform default charset before parsing. If the file
	 * cannot be read, the IOException ends the call with no table or column created and nothing
	 * logged.
	 */
	public static void buildCustomAttributes(long companyId, long groupId, String backup, boolean enabledLocalizedExpandos) {
		
		try {
			// El fichero de backup contiene los campos en JSON
			String jsonContent = new String(FileUtil.getBytes(new File(backup)));
			buildCustomAttributes(companyId, jsonContent, enabledLocalizedExpandos);
		} catch (IOException e) {
		}
	}
	

	/**
	 * Each top-level key is taken as a backup class name and handled on its own, so a failure in
	 * one class does not stop the others. If the text is not valid JSON, the error is logged and
	 * nothing is built.
	 */
	private static void buildCustomAttributes(long companyId, String customFields, boolean enabledLocalizedExpandos) {
		
		try {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(customFields);
			String[] classNames = ArrayUtil.toStringArray(jsonObject.keySet().toArray());
			for (String className : classNames) {
				buildCustomAttributesJSON(companyId, jsonObject, className, enabledLocalizedExpandos);
			}
		} catch (JSONException e) {
			_log.error(e);
		}
	}



	/**
	 * For one backup class, the old class name is converted to its current name, the CUSTOM_FIELDS
	 * table is fetched or created, and then each column in the class's array is added if it is
	 * missing. Existing columns are never changed, so running the import twice adds nothing new. A
	 * PortalException stops the remaining columns of this class only.
	 */
	private static void buildCustomAttributesJSON(long companyId, JSONObject jsonObject, String backupClassName, boolean enabledLocalizedExpandos)  {
		_log.trace("buildCustomAttributesJSON");
		String currentClassName = RegistryEntryUtil.convertClassName61To71(backupClassName);
		// Tipo String (15) -> tipo String localizado (20)
		Map<Integer, Integer> expandoColumnsLocalizedMap = new HashMap<Integer, Integer>();
		// The mapping is used only for new columns and only when enabledLocalizedExpandos is true.
		// With the flag on, type 15 becomes 20, so the switch below takes its default branch;
		// every other type passes through unchanged.
		expandoColumnsLocalizedMap.put(15, 20);

		try {
			if (jsonObject.has(backupClassName)) {
				long currentClassNameId = PortalUtil.getClassNameId(currentClassName);
				if (_log.isTraceEnabled()) {
					_log.trace("backupClassName: " + backupClassName);						
					_log.trace("currentClassName: " + currentClassName);
					_log.trace("currentClassNameId: " + currentClassNameId);
				}
				// Each class has a single table under this fixed name. The load path reads values
				// through the entity's expando bridge, so a column added here becomes an attribute
				// that hasAttribute reports there.
				ExpandoTable expandoTable = ExpandoTableLocalServiceUtil.fetchTable(companyId, currentClassNameId, "CUSTOM_FIELDS");
				if (Validator.isNull(expandoTable)) {
					expandoTable = ExpandoTableLocalServiceUtil.addTable(companyId, currentClassNameId, "CUSTOM_FIELDS");
				}
				if (Validator.isNotNull(expandoTable)) {
					long tableId = expandoTable.getTableId();
					String tableName = expandoTable.getName();

					// Each element is expected to carry "name", "type", "typeSettings" and
					// "defaultData"; the first three are read before the column lookup.
					JSONArray expandosJsonArray = jsonObject.getJSONArray(backupClassName);
					for (int i = 0; i < expandosJsonArray.length(); i++) {
						JSONObject expandoJsonObject = expandosJsonArray.getJSONObject(i);
						String name = expandoJsonObject.getString("name");
						int type    = expandoJsonObject.getInt("type");
						String typeSettings = expandoJsonObject.getString("typeSettings");
						Object defaultData = expandoJsonObject.get("defaultData");
						try {
							_log.trace("companyId: " + companyId + ", currentClassNameId:" + currentClassNameId + ", tableName: " + tableName + ", name:" + name);
							// Columns are matched by name within the company, class and table; the
							// type stored in the backup is not compared.
							ExpandoColumn expandoColumn = ExpandoColumnLocalServiceUtil.fetchColumn(companyId, currentClassNameId, tableName, name);
							if (Validator.isNull(expandoColumn)) {
								// The type is converted before the switch, so the localized type
								// decides which addColumn overload is called and how the default
								// is read.
								if (enabledLocalizedExpandos && expandoColumnsLocalizedMap.containsKey(type)) {
									type = expandoColumnsLocalizedMap.get(type);
								}
								_log.debug("Importando expando [NEW]: {name: " + name + ", type: " + type + ", defaultData: " + defaultData + "}");
								
								// When the backup gives no default, the else branch creates the
								// column without one.
								if (Validator.isNotNull(defaultData)) {
									
									String[] defaultDataS = {};
									Map<Locale, String[]> defaultDataMap = new HashMap<Locale, String[]>();
									switch (type) {
										// Each case reads defaultData again with the getter that
										// matches the column type (boolean, int, int array,
										// double, split string array, or locale map), so the
										// stored value has that Java type.
										case 1:
											boolean defaultDataB = expandoJsonObject.getBoolean("defaultData");
											expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(tableId, name, type, defaultDataB);
											break;
										case 9:
											int defaultDataI = expandoJsonObject.getInt("defaultData");
											expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(tableId, name, type, defaultDataI);
											break;
										case 10:
											// The single integer default is turned into an int
											// array through GetterUtil rather than read as a JSON
											// array.
											int[] defaultDataIArray = GetterUtil.getIntegerValues(expandoJsonObject.getInt("defaultData"));
											expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(tableId, name, type, defaultDataIArray);
											break;
										case 5:
											double defaultDataD = expandoJsonObject.getDouble("defaultData");
											expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(tableId, name, type, defaultDataD);
											break;
										case 16:
											// StringUtil.split with no delimiter splits on commas,
											// so a default of "a,b" becomes {"a", "b"}.
											defaultDataS = StringUtil.split(expandoJsonObject.getString("defaultData"));
											expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(tableId, name, type, defaultDataS);
											break;
										case 19:
											defaultDataS = StringUtil.split(expandoJsonObject.getString("defaultData"));
											// Only the portal's default locale gets the split
											// values; other locales stay empty.
											defaultDataMap.put(LocaleUtil.getDefault(), defaultDataS);
											expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(tableId, name, type, defaultDataMap);
											break;
										default:
											// Any other type, including 15 and the converted 20,
											// gets the raw JSON value unchanged.
											expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(tableId, name, type, defaultData);
											break;
									}
									
								} else {
									_log.debug("Importando expando [NEW]: {name: " + name + ", type: " + type + "}");
									expandoColumn = ExpandoColumnLocalServiceUtil.addColumn(expandoTable.getTableId(), name, type);
								}	
								// Type settings are applied to every newly created column,
								// whichever branch created it, in a separate update after the
								// column exists.
								ExpandoColumnLocalServiceUtil.updateTypeSettings(expandoColumn.getColumnId(), typeSettings);
							} else {
								_log.debug("Importando expando [-]: {name: " + name + ", type: " + type + "}");
							}
						} catch (DuplicateColumnNameException e) {							
							// A duplicate name skips only this column; the loop moves on to the
							// next element.
							_log.debug("Importando expando [duplicate]: {name: " + name + ", type: " + type + "}");
						}

					}
				}
			}
		} catch (PortalException e) {
			_log.error(e);
		}
	}


	/**
	 * Reads a backup file of expando values.
	 */
	public static void loadCustomAttributes(long groupId, String backup) {
		try {
			// El fichero de backup contiene los campos en JSON
			loadCustomAttributesContent(groupId, new String(FileUtil.getBytes(new File(backup))));
		} catch (IOException e) {
			_log.error(e);
		}
	}

	/**
	 * Loads a backup's content, or the same text typed in the site's configuration. If the
	 * content is not JSON, it is parsed as "|"-separated text for layouts, so the JSON parse must
	 * stay first.
	 */
	public static void loadCustomAttributesContent(long groupId, String jsonContent) {
		try {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
			
			// Only these backup class names are read, in this order; any other key in the JSON is
			// ignored.
			String [] classNames = {
				"com.liferay.portlet.journal.model.JournalArticle",
				"com.liferay.portal.model.Layout",
				"com.liferay.portlet.calendar.model.CalEvent",
				"com.liferay.calendar.model.CalendarBooking",
				"com.liferay.portlet.documentlibrary.model.DLFileEntry",
				"com.liferay.portal.model.Organization",
				"com.liferay.portlet.blogs.model.BlogsEntry",
				"com.liferay.portal.model.User"
			};

			for (String className : classNames) {
				_log.debug("Importando expando: {className: " + className + "}");
				loadCustomAttributesJSON(groupId, jsonObject, className);
			}

		} catch (JSONException e) {
			// Si no es JSON se trata como texto separado por "|"
			loadCustomAttributesParse(groupId, jsonContent);
		}
	}

	/**
	 * The model object maps each old primary key to an object of attribute names and values, next
	 * to an "expandoColumns" entry.
	 */
	private static void loadCustomAttributesJSON(long groupId, JSONObject jsonObject, String className) {
		_log.trace("buildCustomAttributesJSON");
		if (jsonObject.has(className)) {
			JSONObject modelJSONObject = jsonObject.getJSONObject(className);
			Iterator<String> it = modelJSONObject.keys(); 
			modelJSONObject.getString("expandoColumns");
			while(it.hasNext() ) {
				String classPK = it.next();
				// "expandoColumns" is not a primary key, so it is never treated as an entity.
				if(!Objects.equals(classPK, "expandoColumns")) {
					JSONObject entryJsonObject = modelJSONObject.getJSONObject(classPK);
					loadCustomAttributesEntity(groupId, classPK, entryJsonObject, className);
				}
			}
		}
	}


	/**
	 * The backup class name is mapped to a registry class name through DDMTemplateUtil._models,
	 * and each block below runs only when that name equals its constant. An entity that cannot be
	 * found in the group is skipped without logging, and all writes go through the entity's
	 * expando bridge.
	 */
	private static void loadCustomAttributesEntity(long groupId, String classPK, JSONObject jsonObject, String className) {
		String registryEntryClassName = DDMTemplateUtil._models.get(className);		
		if (_log.isTraceEnabled()) {
			_log.trace("buildCustomAttributesEntity");
			_log.trace("groupId: " + groupId);						
			_log.trace("classPK: " + classPK);						
			_log.trace("className: " + className);						
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		// Only attributes the user's bridge already has are written; other keys are dropped. The
		// user is then saved as a whole through updateUser.
		if (Objects.equals(registryEntryClassName, ClassNameUtil.USER)) {
			User user = (User) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, classPK, registryEntryClassName);
			if (Validator.isNotNull(user)) {
				_log.debug("Importanto expando[User][UPDATE]" + user.getScreenName());
				ExpandoBridge expandoBridge = user.getExpandoBridge();
				Iterator<String> it = jsonObject.keys(); 
				while (it.hasNext()) {
					String attribute  = it.next(); 
					String value = jsonObject.getString(attribute);
					_log.trace("attribute:" + attribute + ", value: " + value);
					if (expandoBridge.hasAttribute(attribute)) {
						setExpandoValue(expandoBridge, value, attribute);		
					}
				}
				user.setExpandoBridgeAttributes(expandoBridge);
				UserLocalServiceUtil.updateUser(user);
			}
		}
		
		// Same pattern as for users: known attributes are set on the bridge, then the article is
		// saved with updateJournalArticle.
		if (Objects.equals(registryEntryClassName, ClassNameUtil.JOURNAL_ARTICLE)) {
			JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, classPK, registryEntryClassName);
			if (Validator.isNotNull(journalArticle)) {
				_log.debug("Importanto expando[JournalArticle][UPDATE]" + journalArticle.getUrlTitle());
				ExpandoBridge expandoBridge = journalArticle.getExpandoBridge();
				Iterator<String> it = jsonObject.keys(); 
				while (it.hasNext()) {
					String attribute  = it.next(); 
					String value = jsonObject.getString(attribute);
					if (expandoBridge.hasAttribute(attribute)) {
						setExpandoValue(expandoBridge, value, attribute);
					} 
				}
				journalArticle.setExpandoBridgeAttributes(expandoBridge);
				JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
			}
		}
		
		// Calendar bookings hand the raw attribute object to CalendarBookingUtil instead of
		// setting values here.
		if (Objects.equals(registryEntryClassName, ClassNameUtil.CALENDAR_BOOKING)) {
			CalendarBooking calendarBooking = (CalendarBooking) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, classPK, registryEntryClassName);
			if (Validator.isNotNull(calendarBooking)) {
				CalendarBookingUtil.calendarBookingExpando(groupId, calendarBooking, jsonObject);
			}
		}
		
		if (Objects.equals(registryEntryClassName, ClassNameUtil.BLOGENTRY)) {
			// Blog entries are looked up by the "blogEntryId" type-setting key rather than by old
			// id, and are saved with updateBlogsEntry.
			BlogsEntry blogsEntry = (BlogsEntry) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {groupId}, "blogEntryId", classPK, registryEntryClassName);
			if (Validator.isNotNull(blogsEntry)) {
				_log.debug("Importanto expando[BlogsEntry][UPDATE]" + blogsEntry.getUrlTitle());
				ExpandoBridge expandoBridge = blogsEntry.getExpandoBridge();
				Iterator<String> it = jsonObject.keys(); 
				while (it.hasNext()) {
					String attribute  = it.next(); 
					String value = jsonObject.getString(attribute);
					if (expandoBridge.hasAttribute(attribute)) {
						setExpandoValue(expandoBridge, value, attribute);
					} 
				}
				blogsEntry.setExpandoBridgeAttributes(expandoBridge);
				BlogsEntryLocalServiceUtil.updateBlogsEntry(blogsEntry);
			}
		}
		
		if (Objects.equals(registryEntryClassName, ClassNameUtil.LAYOUT)) {
			// Layouts are looked up by the "plid" type-setting key. Besides expando values, they
			// can also receive a type setting.
			Layout layout = (Layout) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {groupId}, "plid", classPK, registryEntryClassName);
			if (Validator.isNotNull(layout)) {
				_log.debug("Importanto expando[Layout][UPDATE]" + layout.getFriendlyURL());
				UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();
				ExpandoBridge expandoBridge = layout.getExpandoBridge();
				boolean updateExpando = false;
				boolean updateSettings = false;
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {
					String attribute  = it.next();
					String value = jsonObject.getString(attribute);
					// A value starting with "/documents" is rewritten by DLFileEntryUtil into a
					// document path in this group. If that lookup fails, the original value is
					// kept.
					if (StringUtil.startsWith(value, "/documents")){
						try {
							value = DLFileEntryUtil.getDLFileEntryPath(groupId, value, "url", "", "buildCustomAttributesEntity");
						} catch (FileNotFoundException | PortalException e) {
						}
					}
					_log.trace("attribute: " + attribute + ", value: " + value);
					if(expandoBridge.hasAttribute(attribute)) {
						_log.trace("Has expando");
			            setExpandoValue(expandoBridge, value, attribute);
						updateExpando = true;
					} else {
						// An attribute that is not an expando column is ignored, except
						// "background_image", which is stored as the layout's "background" type
						// setting.
						switch (attribute) {
						case "background_image":
							typeSettingsProperties.put("background", value);
							updateSettings = true;
							break;
						default:
							break;
						}
					}
				}
				// The two flags decide which parts are copied back onto the layout; updateLayout
				// is called for every layout that is found, even when neither flag is set.
				if( updateExpando ) {
					layout.setExpandoBridgeAttributes(expandoBridge);
				}
				if( updateSettings ) {
					layout.setTypeSettingsProperties(typeSettingsProperties);
				}
				LayoutLocalServiceUtil.updateLayout(layout);
			}
		}

		// Document library entries follow the same pattern as users and are saved with
		// updateDLFileEntry.
		if (Objects.equals(registryEntryClassName, ClassNameUtil.DLFILEENTRY)) {
			DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, classPK, registryEntryClassName);
			if (Validator.isNotNull(dlFileEntry)) {
				_log.debug("Importanto expando[DLFileEntry][UPDATE]" + dlFileEntry.getTitle());
				ExpandoBridge expandoBridge = dlFileEntry.getExpandoBridge();
				Iterator<String> it = jsonObject.keys(); 
				while (it.hasNext()) {
					String attribute  = it.next(); 
					String value = jsonObject.getString(attribute);
					if (expandoBridge.hasAttribute(attribute)) {
						setExpandoValue(expandoBridge, value, attribute);
					} 
				}
				dlFileEntry.setExpandoBridgeAttributes(expandoBridge);
				DLFileEntryLocalServiceUtil.updateDLFileEntry(dlFileEntry);
			}
		}
	}
	


	/**
	 * The first line is a header: column 0 holds the layout id and every later column names an
	 * attribute. For example, header "layoutId|color|image" with row "12|red|-" sets color to
	 * "red" on the layout whose old id is 12, and leaves image alone because "-" marks a blank
	 * value. Each value is written straight through the layout's expando bridge without a
	 * hasAttribute check.
	 */
	private static void loadCustomAttributesParse(long groupId, String layoutCustomFields) {

		_log.trace("buildCustomAttributes: ");
		
		int count;
		String [] fields;
		String  layoutId;
		String  attribute;
		String  value;
		String line;
		String separator = "|";
		String blank = "-";
		Scanner scanner = new Scanner(layoutCustomFields);
		// Empty content gives an empty header and therefore no attributes, so the rows that follow
		// change nothing.
		String header = scanner.hasNextLine() ? scanner.nextLine() : "";
		String[] headers = StringUtil.split(header, separator);
		String[] customAttributes = {};
		int cols = headers.length;
		// La primera columna es el layoutId, el resto son los atributos
		for(int i = 0; i < cols; i++) {
			if(i!=0) {
				// Attribute i maps to field i + 1, because field 0 is the layout id.
				customAttributes = ArrayUtil.append(customAttributes, headers[i]);
			}
		}

		if (_log.isTraceEnabled()) {
			for (int i = 0; i < customAttributes.length; i++) {
				_log.trace("customAttributes: " + customAttributes[i]);
			}
		}

		while (scanner.hasNextLine()) {
			line = scanner.nextLine();
			count = 0;
			fields = StringUtil.split(line, separator);
			if (fields.length == 0) {
				continue;
			}
			// fields[0] exists for any non-blank line, but a short line throws on the values read
			// below. That exception is caught per attribute and logged, so the rest of the file
			// still loads.
			layoutId = fields[count++]; 

			// The count field, reset for each row, walks the fields in order: it moves past the
			// layout id and then advances once per attribute.
			_log.trace("line: " + line + ", length: " + fields.length + ", layoutId: " + layoutId);

			for(int i = 0; i < customAttributes.length; i++) {
				try {
					attribute = customAttributes[i];
					value = fields[count++];
					// The layout is looked up by old id and the Layout class name for each
					// attribute, not once per row.
					Layout layout = (Layout) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, layoutId, Layout.class.getName());
					if (Validator.isNotNull(layout)) {
						_log.debug("Importanto expando[Layout][UPDATE]" + layout.getFriendlyURL());
						if (StringUtil.startsWith(value, "/documents")) {
							String info = "Layout[customAttribute] {friendlyURL: " + layout.getFriendlyURL() + "}";
							// If the document path cannot be resolved, the exception reaches the
							// catch below, and this attribute is logged and not written.
							String fileEntryPath = DLFileEntryUtil.getDLFileEntryPath(groupId, value, "url", "", info);
							_log.info("Asociando campos personalizado [UPDATE] : {friendlyURL: " + layout.getFriendlyURL() + ", attribute: " + attribute + ", value: " + value + ", fileEntryPath: " + fileEntryPath + "}");
							value = fileEntryPath;
						} else {
							_log.info("Asociando campos personalizado [UPDATE] : {friendlyURL: " + layout.getFriendlyURL() + ", attribute: " + attribute + ", value: " + value + "}");
						}
						// A null value or the "-" marker leaves the layout's current value
						// untouched.
						if (Validator.isNotNull(value) && !Objects.equals(value, blank)) {
							setExpandoValue(layout.getExpandoBridge(), value, attribute);
						}
					} else {
						_log.trace("Asociando campos personalziado [ERROR] : {layoutId: " + layoutId + ", attribute: " + attribute + ", value: " + value + "}");
					}
				} catch (Exception e) {
					_log.error(e);
				}
			}

		}		
		// The scanner reads from a String, so closing it releases no file handle.
		scanner.close();

	}

	
/**
 * The column's type is read from the bridge to choose the form of the value. A localized string
 * column gets a map from the default locale to the text, so "Hola" becomes {default locale:
 * "Hola"}. Any other type receives the string unchanged. The object that was written is returned.
 */
public static Object setExpandoValue(ExpandoBridge expandoBridge, String defaultValue, String attribute) {
		
		Object value = "";
		
		int type = expandoBridge.getAttributeType(attribute);
		switch (type) {
			case 20: //ExpandoColumnConstants.STRING_LOCALIZED
				Hashtable<Locale, String> valueMap = new Hashtable<Locale, String>();
				// Only the default locale is filled in; values in other locales are not part of
				// the map that is passed.
				valueMap.put(LocaleUtil.getDefault(), defaultValue);
				expandoBridge.setAttribute(attribute, valueMap);		
				value = valueMap;
				break;
				default:
					expandoBridge.setAttribute(attribute, defaultValue);
					value = defaultValue;
					break;
		}
		return value;
	}
}
