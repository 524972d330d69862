/*
 * Reads exported backup JSON files and reports what they hold before an import: structures with
 * their field names and linked templates, layout type settings, and structure fields whose names
 * repeat. Each reader loads a whole file into memory and parses it with the portal JSON factory.
 * For structures, it also parses the embedded XSD with the SAX reader to walk every
 * dynamic-element at any depth. Read and parse failures are logged and the data gathered up to
 * that point is returned, so callers get partial results rather than an exception.
 * checkStructuresScope also writes into the shared ImportsUtil.ddmStructuresMap as a side effect.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.DDMStructureBackup;
import as.asac.imports.web.model.DDMStructureMap;
import as.asac.imports.web.model.DDMTemplateBackup;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Utilitario de comprobación de estructuras y layouts del backup
 * 
 */
@SuppressWarnings("deprecation")
public class CheckUtil {

	
	private static Log _log = LogFactoryUtil.getLog(CheckUtil.class);

	
	
	/**
	 * Builds one DDMStructureBackup per entry of the backup's structures array, carrying every
	 * dynamic-element name from its XSD and the templates that point at it. groupIds holds the
	 * site group and then the company group, so a template's imported counterpart is searched in
	 * both scopes.
	 */
	public static List<DDMStructureBackup> getStructures(long groupId, long companyGroupId, String backup, String liferayVersion) {
		_log.trace("checkStructures");
		
		List<DDMStructureBackup> ddmStructureBackups = new ArrayList<>();  
		
		long groupIds[] = new long[] { groupId, companyGroupId };
		
		try {
		
			// Structures
			_log.trace("backup: " + backup);
			
			// The whole file is read into memory and decoded with the platform default charset
			// before JSON parsing.
			String jsonContent = new String(FileUtil.getBytes(new File(backup)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
			JSONArray structures = jsonObject.getJSONArray("structures");
			JSONArray templates  = jsonObject.getJSONArray("templates");
			// A backup without a structures array yields an empty list; the templates array may be
			// absent on its own.
			if(Validator.isNotNull(structures)) {
				for(int i = 0; i < structures.length(); i++) {
					JSONObject structureObj = structures.getJSONObject(i);
					
					String xsd = structureObj.getString("xsd");
					String name = structureObj.getString("nameCurrentValue");
					String structureId = structureObj.getString("structureId");
					DDMStructureBackup ddmStructureBackup = new DDMStructureBackup(structureId, name);
					
					Document doc = SAXReaderUtil.read(xsd);
					Element root = doc.getRootElement();
					
					List<String> fields = new ArrayList<String>();
					
					// The // XPath also matches nested dynamic-elements, so child fields are
					// listed alongside top-level ones, in document order and with repeated names
					// kept.
					for (Node node : root.selectNodes("//dynamic-element")) {
						Element element = (Element) node;
						Attribute nameAttribute = element.attribute("name");
						String fieldName = nameAttribute.getValue();
						fields.add(fieldName);						
					}
					
					// Every template is scanned for each structure. When the templates array
					// exists, a structure with no matching template still gets an empty list; when
					// the array is absent, setTemplates is not called at all.
					if(Validator.isNotNull(templates)) {
						
						List<DDMTemplateBackup> ddmTemplateBackups = new ArrayList<>();
						
						for(int j = 0; j < templates.length(); j++) {
							JSONObject templateObj = templates.getJSONObject(j);
							
							String templateStructureId = "";
							// The link from template to structure is read from classPK for
							// liferay62 exports and from structureId otherwise. The comparison is
							// on strings, so classPK "123" matches structureId "123".
							if(Objects.equals(liferayVersion, "liferay62")) {
								templateStructureId = templateObj.getString("classPK");
							} else {
								templateStructureId =  templateObj.getString("structureId");
							}
							if(Objects.equals(structureId, templateStructureId)) {
								
								String templateId = templateObj.getString("templateId");
								String templateName = templateObj.getString("nameCurrentValue");
								
								DDMTemplateBackup ddmTemplateBackup = new DDMTemplateBackup(templateId, templateName);
								
								// Looks up the already imported template by its old id in the site
								// or company group. When none is found, the backup entry is added
								// without a scope name or scope id.
								DDMTemplate ddmTemplate = (DDMTemplate) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, templateId, DDMTemplate.class.getName());
								if(Validator.isNotNull(ddmTemplate)) {
									ddmTemplateBackup.setScopeName(ddmTemplate.getName(LocaleUtil.getDefault()));
									ddmTemplateBackup.setScopeId(String.valueOf(ddmTemplate.getTemplateId()));
								}
								ddmTemplateBackups.add(ddmTemplateBackup);
							}
						}
						ddmStructureBackup.setTemplates(ddmTemplateBackups);
					}
					
					ddmStructureBackup.setFields(fields);
					ddmStructureBackups.add(ddmStructureBackup);
				}
			}
		} catch (DocumentException | IOException | JSONException e) {
			// A failure stops the whole scan, but the structures added before it are still
			// returned.
			_log.error(e);
		}
		
		return ddmStructureBackups;
	}
	
	
	
	/**
	 * Counts how many layouts use each layout-template-id value and logs the tally at trace level.
	 * Layouts without that setting are counted under a null key. For example, four layouts with
	 * templates A, A, B, A give A:3 and B:1.
	 */
	public static void checkLayoutsTemplatesCount(Map<String, Map<String, String>> map) {
		
		Map<String, Integer> layoutsTemplatesCount = new HashMap<>();
		for(Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
			
			String layoutTemplate = entry.getValue().get("layout-template-id");
			
			if(!layoutsTemplatesCount.containsKey(layoutTemplate)) {
				layoutsTemplatesCount.put(layoutTemplate, 1);	
			} else {
				layoutsTemplatesCount.put(layoutTemplate, layoutsTemplatesCount.get(layoutTemplate) + 1 );
			}			
		}
		
		_log.trace("Layout templates utilizados");
		
		for(Map.Entry<String, Integer> entry : layoutsTemplatesCount.entrySet()) {
			String layoutTemplate = entry.getKey();
			_log.trace(layoutTemplate + ":" + entry.getValue());
		}
		
	}
	
	/**
	 * Returns the typeSettings of each public layout in the backup's layouts file, keyed by layout
	 * id, and traces every setting.
	 */
	public static Map<String, Map<String, String>> checkLayouts(String backup) {
		
		Map<String, Map<String, String>> map = new HashMap<>();
		
		// Layouts
		map.putAll(checkLayoutsSettings(backup + ImportsWebPortletKeys.IMPORT_LAYOUTS));
		
		for(Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
			String structureId = entry.getKey();
			_log.trace(structureId);
			for(Map.Entry<String, String> entryField : entry.getValue().entrySet()) {
				String field = entryField.getKey();
				String fieldNew = entryField.getValue();
				_log.trace("- " + field + " - " + fieldNew);
			}
		}
		
		return map;
	}
	
	/**
	 * Each publicLayouts entry's typeSettings text is parsed into properties and copied into a
	 * plain map stored under the layout id as a decimal string. A repeated layoutId replaces the
	 * earlier entry. On an I/O or JSON failure, the layouts collected so far are returned.
	 */
	private static Map<String, Map<String, String>> checkLayoutsSettings(String fileJSON) {
		
		Map<String, Map<String, String>> map = new HashMap<>();
		try {
			
			_log.trace("file: " + fileJSON);
			
			String jsonContent = new String(FileUtil.getBytes(new File(fileJSON)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
			JSONArray publicLayouts = jsonObject.getJSONArray("publicLayouts");
			for(int i = 0; i < publicLayouts.length(); i++) {
				JSONObject layoutObj = publicLayouts.getJSONObject(i);
				
				long layoutId = layoutObj.getLong("layoutId");
				String friendlyURL = layoutObj.getString("friendlyURL");
				String name = layoutObj.getString("nameCurrentValue");
				String typeSettings = layoutObj.getString("typeSettings");

				UnicodeProperties unicodeProperties = new UnicodeProperties();
				unicodeProperties.fastLoad(typeSettings);
			
				Map<String, String> fields = new HashMap<>();
				for(Map.Entry<String, String> entry: unicodeProperties.entrySet()) {
					fields.put(entry.getKey(), entry.getValue());
				}
				
				map.put(String.valueOf(layoutId), fields);
			}
		} catch (IOException | JSONException e) {
			_log.error(e);
		}
		
		return map;
	}
	
	
	
	/**
	 * Merges the field renames found in the global backup file and the contents backup file, keyed
	 * by structureId. The contents file is merged second, so for an id present in both, its map
	 * replaces the global one.
	 */
	public static Map<String, Map<String, String>> checkStructures(String backup) {
		
		Map<String, Map<String, String>> map = new HashMap<>();
		
		map.putAll(checkStructuresScope(backup + ImportsWebPortletKeys.IMPORT_GLOBAL));
		map.putAll(checkStructuresScope(backup + ImportsWebPortletKeys.IMPORT_CONTENTS));
		
		if (_log.isTraceEnabled()) {
			
			_log.trace("checkStructures");
		
			for(Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
				String structureId = entry.getKey();
				_log.trace(structureId);
				for(Map.Entry<String, String> entryField : entry.getValue().entrySet()) {
					String field = entryField.getKey();
					String fieldNew = entryField.getValue();
					_log.trace("- " + field + " - " + fieldNew);
				}
			}
			
		}
		
		return map;
	}
	
	/**
	 * Finds, for one backup file, the field names that repeat inside a structure's XSD and gives
	 * each repeat a new name. The first occurrence of a name keeps it and is not recorded. Each
	 * later occurrence is keyed by its full path and renamed to its parent's name plus the field
	 * name, or to the field name plus its position when the parent has no name attribute.
	 * Structures without repeats are absent from the result, and a missing file gives an empty
	 * map.
	 */
	private static Map<String, Map<String, String>> checkStructuresScope(String fileJSON) {
		
		Map<String, Map<String, String>> map = new HashMap<>();
		
		try {
			
			_log.trace("file: " + fileJSON);
			
			if(FileUtil.exists(new File(fileJSON))) {
				String jsonContent = new String(FileUtil.getBytes(new File(fileJSON)));
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
				JSONArray structures = jsonObject.getJSONArray("structures");
				
				if(Validator.isNotNull(structures)) {
				
					for(int i = 0; i < structures.length(); i++) {
						JSONObject structureObj = structures.getJSONObject(i);
						
						String xsd = structureObj.getString("xsd");
						String name = structureObj.getString("nameCurrentValue");
						String structureId = structureObj.getString("structureId");
						
						List<DDMStructureMap> ddmStructureMaps = new ArrayList<>();
						
						Document doc = SAXReaderUtil.read(xsd);
						Element root = doc.getRootElement();
						
						String[] fieldNames = new String[] {};
						// count is the 1-based position of the element among all dynamic-elements
						// and rises for first occurrences too. For fields a, b, a under a parent
						// without a name, the third one becomes a3.
						int count = 1;
						Map<String, String> fields = new HashMap<>();
						
						for (Node node : root.selectNodes("//dynamic-element")) {
							Element element = (Element) node;
						
							Attribute nameAttribute = element.attribute("name");
							Attribute typeAttribute = element.attribute("type");
						
							String fieldName = nameAttribute.getValue();
							String type = typeAttribute.getValue();
						
							// fieldNames grows by one new array per distinct name and only serves
							// to tell first occurrences from repeats.
							if(!ArrayUtil.contains(fieldNames, fieldName)) {
								fieldNames = ArrayUtil.append(fieldNames, fieldName);
							} else {
							
								Element parent = element.getParent();
							
								String key = XMLUtil.getFullPath(element, "");

								String value = "";							
								if(Validator.isNotNull(parent) && Validator.isNotNull(parent.attribute("name"))) {
									// Names are joined with no separator: a repeated field title
									// inside a parent named section becomes sectiontitle.
									value = parent.attributeValue("name") + fieldName;
								} else {
									value = fieldName + String.valueOf(count);
								}


								// fields is the very map stored for this structure, so later puts
								// also update the stored entry. Only the first repeat per
								// structure adds a DDMStructureMap record.
								if(!map.containsKey(structureId)) {
								
									fields.put(key , value);
									map.put(structureId, fields);
								
									DDMStructureMap ddmStructureMap = new DDMStructureMap(parent.attributeValue("name"), fieldName, value);
									ddmStructureMaps.add(ddmStructureMap);
								
								} else {
								
									fields.put(key , value);
									map.replace(structureId, fields);
								}						
							}
							count++;
						}
					
						// Written for every structure, with an empty list when nothing repeats. It
						// overwrites whatever an earlier checked file stored for the same
						// structureId.
						ImportsUtil.ddmStructuresMap.put(structureId, ddmStructureMaps);
					
					}
				}
			}
		} catch (DocumentException | IOException | JSONException e) {
			// On failure the structures handled before the error stay in both the returned map and
			// the shared map.
			_log.error(e);
		}
		
		return map;
	}
	
	
}
