/*
 * Imports journal articles of one structure from an uploaded JSON, XLSX or CSV file. The matching
 * parser first turns the file into a list of row maps from field name to values. Optionally, every
 * article of the structure in the group is then passed to the registry deletion. Each row is read
 * through ToolsUtil.getValueFromMap into title, dates, content, tags, categories, image and
 * expando values, which go into the service context and localized maps. An existing article is
 * found by the row's master column and updated; otherwise a new one is added and recorded in the
 * registry under that value.
 */
package as.asac.imports.web.util.imports;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.JournalContentUtil;
import as.asac.imports.web.util.JournalUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.csv.CsvUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

public class ImportContentUtil {
	
	private static Log _log = LogFactoryUtil.getLog(ImportContentUtil.class);
	
	/**
	 * A failure while reading or parsing the file is thrown before any article is touched. A
	 * failure on a single row is logged, and the next row is tried. The return value is true
	 * whenever the loop finishes.
	 */
	public static boolean importContentsFromFile(
			long userId, long companyId, long scopeGroupId,
			Locale locale, TimeZone timeZone,
			File file, DDMStructure ddmStructure, Locale importLocale, 
			long[] assetCategoryIds, String assetTagNames,
			String searchInVocabularyIds,
			String searchInCategoryIds,
			boolean importContentsGenerateVocabularies,
			boolean deletePreviousContent,
			long[] dlFolderIds,
			String dateFormat,
			String fieldImage,
			String importContentsVirtualHost,
			String importContentsGeolocationFormat,
			String importContentsGeolocationUTMZone,
			
			ServiceContext serviceContext
			) throws Exception {

		List<Map<String, List<String>>> contentsFieldsMap = new ArrayList<>();
		
		// The bytes are decoded with the platform's default charset; only the JSON branch uses
		// this text.
		String fileContent = new String(FileUtil.getBytes(file));
		
		// New articles use the structure's first template, so the structure needs at least one.
		DDMTemplate ddmTemplate = ddmStructure.getTemplates().get(0);
		
		JournalContentUtil journalContentUtil = new JournalContentUtil();
		
		// These two values go to ToolsUtil.filterCategories together with the row's categories.
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
		long classTypePK = ddmStructure.getStructureId();
		
		// Procesando el fichero, generamos el mapa de Headers -> Values
		String extension = FileUtil.getExtension(file.getName());

		// Upper-casing makes the match ignore case, so "data.xlsx" and "DATA.XLSX" both take the
		// XLSX branch. Any other extension leaves the list empty, so no article is written.
		switch (StringUtil.upperCase(extension)) {
			case "JSON":
				
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(fileContent);
				
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, List<String>> contentFieldsMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
					
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					
					Iterator<String> keys = jsonObject.keys();

					while (keys.hasNext()) {
						String key = keys.next();
						
						String value = jsonObject.getString(key);
						
						// Each JSON value is read as a string and split on the journal separator,
						// so every field ends up as a list, just like the spreadsheet columns.
						String[] values = StringUtil.split(value, JournalContentUtil.SEPARATOR);
						
						contentFieldsMap.put(key, ListUtil.fromArray(values));
					}
					
					_log.trace(contentFieldsMap.toString());
					
					contentsFieldsMap.add(contentFieldsMap);
				}
				
			break;
			case "XLSX":

				contentsFieldsMap = WorkbookUtil.buildMap(file, fieldImage);
				
				// Only the first data row is checked, and because the map ignores case, a "TITLE"
				// header passes. A workbook without data rows fails here in get(0).
				Map<String, List<String>> masterRow = contentsFieldsMap.get(0);
				
				if (!masterRow.containsKey("Title")) {
					throw new Exception("Por favor, incluya una columna 'TITLE' en el fichero Excel");
				}
				
				break;
			case "CSV":
				
				// CSV cells are split on a pipe rather than the journal separator.
				contentsFieldsMap = CsvUtil.buildMap(file, "|");
				
				break;
			default :
			
				break;
		}
		
		if (deletePreviousContent) {
			
			// The -1, -1 range asks for every matching article, and each one is handed to the
			// registry deletion before the new rows are imported.
			List<JournalArticle> deleteJournalArticles = JournalArticleLocalServiceUtil.getArticlesByStructureId(scopeGroupId, ddmStructure.getStructureId(), -1, -1, null);
			
			for (JournalArticle journalArticle : deleteJournalArticles) {
				RegistryEntryUtil.deleteRegister(journalArticle.getGroupId(), JournalArticle.class.getName(), String.valueOf(journalArticle.getArticleId()), true);
			}
		}
		
		int total = contentsFieldsMap.size();
		// count starts at 1 so that the progress log numbers rows from one up to total.
		int count = 1;
		
		for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
			
			try {
				long userOwnerId = userId;
				
				// The MasterColumn value is the key that links a row to an article from an earlier
				// import or to an existing article id.
				String masterColumn = (String)ToolsUtil.getValueFromMap("MasterColumn", "String", StringPool.BLANK, locale, timeZone, dateFormat, contentFieldsMap);
				
				String title = (String) ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, timeZone, dateFormat, contentFieldsMap);
				String description = (String) ToolsUtil.getValueFromMap("Description", "String", StringPool.BLANK, locale, timeZone, dateFormat,contentFieldsMap);
				
				Date displayDate = (Date) ToolsUtil.getValueFromMap("DisplayDate", "Date", null, locale, timeZone, dateFormat, contentFieldsMap);
				Date expirationDate = (Date) ToolsUtil.getValueFromMap("ExpirationDate", "Date", null, locale, timeZone, dateFormat, contentFieldsMap);
				Date createDate = (Date) ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone, dateFormat,contentFieldsMap);
				Date modifiedDate = (Date) ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, locale, timeZone, dateFormat,contentFieldsMap);
				
				// The generated content is only the default that getValueFromMap falls back to
				// when there is no ContentXML column. It is computed even when that column exists.
				String content = (String) ToolsUtil.getValueFromMap("ContentXML", "String", journalContentUtil.getContent(scopeGroupId, importLocale, ddmStructure, contentFieldsMap, dlFolderIds, dateFormat, importContentsVirtualHost, importContentsGeolocationFormat, importContentsGeolocationUTMZone), locale, timeZone, dateFormat, contentFieldsMap);
				
				String articleURL = (String) ToolsUtil.getValueFromMap("UrlTitle", "String", StringPool.BLANK, locale, timeZone, dateFormat, contentFieldsMap);
				
				// The defaults are boxed Double and Boolean values, so the casts unbox whatever
				// getValueFromMap returns.
				double assetPriority = (double) ToolsUtil.getValueFromMap("Priority", "Double", 0.0d, locale, timeZone, dateFormat,contentFieldsMap);
				
				boolean visible = (boolean) ToolsUtil.getValueFromMap("Visible", "Boolean", true, locale, timeZone, dateFormat,contentFieldsMap);
				
				// The Categories and Tags lists are joined back with "|" so they can be split
				// again for tag and category handling.
				String categories = contentFieldsMap.containsKey("Categories")? StringUtil.merge(contentFieldsMap.get("Categories"), "|") : StringPool.BLANK;
				String tags = contentFieldsMap.containsKey("Tags")? StringUtil.merge(contentFieldsMap.get("Tags"), "|") : StringPool.BLANK;
				
				String image = (String) ToolsUtil.getValueFromMap("Image", "String", StringPool.BLANK, locale, timeZone, dateFormat,contentFieldsMap);
				
				boolean approved = (boolean) ToolsUtil.getValueFromMap("approved", "Boolean", true, locale, timeZone, dateFormat,contentFieldsMap);
				
				String emailAddress = (String) ToolsUtil.getValueFromMap("EmailAddress", "String", StringPool.BLANK, locale, timeZone, dateFormat,contentFieldsMap);
				
				if (_log.isDebugEnabled()) {
					_log.debug("displayDate:" + displayDate +
							", expirationDate:" + expirationDate +
							", createDate:" + createDate +
							", modifiedDate:" + modifiedDate);
				}
				
				// An EmailAddress that matches a user of the company makes that user the owner;
				// otherwise the importing user stays the owner.
				if (Validator.isNotNull(emailAddress)) {
					User userOwner = UserLocalServiceUtil.fetchUserByEmailAddress(companyId, emailAddress);
					
					if (Validator.isNotNull(userOwner)) {
						userOwnerId = userOwner.getUserId();
					}
				}
				
				// Buscar campos Expando				
				Set<String> fieldNames = contentFieldsMap.keySet();
				
				Map<String, String> expandosMap = new HashMap<String, String>();
				
				for (String fieldName : fieldNames) {
					if (StringUtil.startsWith(fieldName, "Expando")) {
						// The prefix is cut off, so a column "ExpandoColor" stores its value under
						// "Color".
						String name = StringUtil.extractLast(fieldName, "Expando");
						
						String value = (String) ToolsUtil.getValueFromMap(fieldName, "String", StringPool.BLANK, locale, timeZone, dateFormat,contentFieldsMap);
			    		
			    		expandosMap.put(name, value);
					}
				}
				
				if (_log.isTraceEnabled()) {
					_log.trace("articleURL: " + articleURL);
					_log.trace("visible: " + visible);
					_log.trace("categories: " + categories);
					_log.trace("tags: " + tags);
					_log.trace("image: " + image);
					_log.trace("importContentsGenerateVocabularies: " + importContentsGenerateVocabularies);
					_log.trace("expandos: " + StringUtil.merge(expandosMap.entrySet()));
				}
				
				// Build asset tags names
				String[] contentAssetTagNames = Validator.isNotNull(assetTagNames) ? StringUtil.split(assetTagNames) : new String[]{};
				// Tags from the form come first and the row's tags are appended;
				// ToolsUtil.generateTags then gets the combined list.
				contentAssetTagNames = Validator.isNotNull(tags) ? ArrayUtil.append(contentAssetTagNames, StringUtil.split(tags, "|")) : contentAssetTagNames;
				contentAssetTagNames = ToolsUtil.generateTags(userId, scopeGroupId, contentAssetTagNames, serviceContext);
				
				// An image given as a URL is reduced to its last path segment so it can be looked
				// up by file name, except for paths under /documents.
				if (Validator.isUrl(image) && !StringUtil.startsWith(image, "/documents")) {
					image = StringUtil.extractLast(image, "/");
				}

				// New vocabularies and categories are created only when the option is on and the
				// row names categories.
				if (importContentsGenerateVocabularies && Validator.isNotNull(categories)) {
					ToolsUtil.buildVocabularyCategories(companyId, userId, StringUtil.split(categories, "|"), searchInVocabularyIds, serviceContext);
				}
				
				// Categorías seleccionadas más las del fichero filtradas por vocabularios, categorías y tipo de contenido
				long[] contentAssetCategoryIds = Validator.isNotNull(assetCategoryIds) ? assetCategoryIds : new long[] {};
				// The form's categories come first, followed by those of the row that
				// ToolsUtil.filterCategories returns.
				contentAssetCategoryIds = ArrayUtil.append(contentAssetCategoryIds, ToolsUtil.filterCategories(companyId, scopeGroupId, StringUtil.split(categories, "|"), searchInVocabularyIds, searchInCategoryIds, classNameId, classTypePK, importLocale));
				
				serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
				serviceContext.setAssetTagNames(contentAssetTagNames);
				serviceContext.setAssetPriority(assetPriority);

				// The Visible column decides whether guests get permissions on the article.
				serviceContext.setAddGuestPermissions(visible);
				
				String layoutUuid = StringPool.BLANK;
				
				// OBTENER IMAGEN
				DLFileEntry imageFileEntry = Validator.isNotNull(image) ? DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, image, dlFolderIds) : null;

				String smallImageURL = Validator.isNotNull(imageFileEntry) ? DLFileEntryUtil.convertDLFileEntryToURL(imageFileEntry) : StringPool.BLANK;
				
				// The image is passed only by URL; no file or image id is given.
				File smallImageFile = null;
				long smallImageId = 0l;
				
				if (_log.isTraceEnabled()) {
					_log.trace("imageFileEntry: " + imageFileEntry);
					_log.trace("smallImageURL: " + smallImageURL);
				}
				
				// The title may be localization XML, from which getLocalizationMap builds one
				// entry per locale. A plain title is also stored under importLocale when that
				// differs from the user's locale.
				Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
				
				if (Validator.isNotNull(importLocale) && !Objects.equals(locale,importLocale) && !Validator.isXml(title)) {
					titleMap.put(importLocale, title);
				}
				
				Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
				
				// Unlike the title, the description is added under importLocale even when it is
				// localization XML.
				if (Validator.isNotNull(importLocale) && !Objects.equals(locale,importLocale)) {
					descriptionMap.put(importLocale, description);
				}
				
				Map<Locale, String> friendlyURLMap = new HashMap<Locale,String>();
				
				// The friendly URL is set for importLocale only. On update, an empty map falls
				// back to the article's own friendly URLs.
				if (Validator.isNotNull(articleURL)) {
					friendlyURLMap.put(importLocale, articleURL);
				} 
				
				JournalArticle journalArticle = null;
				
				// The registry, filled when earlier imports added articles, is searched first by
				// the master column value. Only if that finds nothing is the value tried as an
				// article id in this group.
				journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(
						new long[] {scopeGroupId},
						masterColumn,
						JournalArticle.class.getName()
						);
				
				if (Validator.isNull(journalArticle)) {
					journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, masterColumn);
				}
				
				if (Validator.isNotNull(journalArticle)) {
					_log.info("journalArticle: " + journalArticle.getUrlTitle() + ", FriendlyURLMap:" + journalArticle.getFriendlyURLMap());
				}
				
				if (Validator.isNull(journalArticle)) {
					_log.info("Importando articulo [NEW]: {masterColumn: " + masterColumn + ", " + "title: " + title  + ", " + "categories: " + categories  + ", " + "tags: " + tags + ", " + "articleURL:" + articleURL  + ", " + "friendlyURLMap:" + friendlyURLMap + "}" + " (" + count + " de " + total +")");
					
					journalArticle = JournalUtil.addArticle(userOwnerId, scopeGroupId,
							timeZone, 
							locale, 
							serviceContext,
							ddmStructure.getStructureId(), 
							ddmTemplate.getTemplateKey(),
							titleMap, 
							descriptionMap,
							friendlyURLMap,
							content,
							displayDate, 
							expirationDate,
							createDate, 
							modifiedDate, 
							layoutUuid, 
							articleURL, 
							smallImageURL,
							smallImageFile, 
							smallImageId,
							expandosMap,
							approved);
					
					UnicodeProperties typeSettings = new UnicodeProperties();
					
					typeSettings.put("import-type", "contents");
					typeSettings.put("ddmstructureKey", ddmStructure.getStructureKey());
					typeSettings.put("articleId", journalArticle.getArticleId());
					typeSettings.put("id", String.valueOf(journalArticle.getId()));
					
					// The registry entry records the master column value with the new article's
					// ids, so importing the same row again finds the article above and updates it.
					RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId,
							masterColumn,
							journalArticle.getArticleId(), 
							journalArticle.getId(), 
							journalArticle.getUuid(), 
							JournalArticle.class.getName(), 
							typeSettings.toString(),
							serviceContext);
				}
				else {
					
					// A row without UrlTitle keeps the article's current URL title instead of
					// changing it.
					if (Validator.isNull(articleURL)) {
						articleURL = journalArticle.getUrlTitle();
					}
					
					if (Validator.isNull(friendlyURLMap) || friendlyURLMap.isEmpty()) {
						friendlyURLMap = journalArticle.getFriendlyURLMap();
					}
					
					_log.info("Importando articulo [UPDATE]: {masterColumn: " + masterColumn + ", " + "title: " + title  + ", " + "categories: " + categories  + ", " + "tags: " + tags + ", " + "articleURL:" + articleURL  + ", " + "friendlyURLMap:" + friendlyURLMap + "}" + " (" + count + " de " + total +")");
					
					// userOwnerId fills both user arguments of JournalUtil.updateArticle.
					journalArticle = JournalUtil.updateArticle(userOwnerId, scopeGroupId, userOwnerId, timeZone, locale, importLocale, serviceContext, journalArticle, titleMap, descriptionMap, friendlyURLMap, content, displayDate, expirationDate, layoutUuid, articleURL, smallImageURL, smallImageFile, smallImageId, expandosMap, approved);
				}
				
				count++;
				
			} catch (Exception e) {
				_log.error(e);
			}
		}
		
		return true;
	}
}
