/*
 * Imports web content articles from an uploaded JSON or Excel file into the current site, then
 * links imported articles to existing pages. importJoomlaArticles reads the upload, form fields
 * and portlet preferences. It can also find or create a vocabulary named after the chosen
 * structure. It then hands everything to importContentsFromFile, which turns each record into a
 * field map, rewrites image paths through fixFilePathJoomla, and adds or updates one article per
 * record, tracked by a registry entry keyed on its MasterColumn value. importJoomlaRelationships
 * reads a second workbook that pairs menu aliases with article aliases and, for each pair it
 * finds, sets the page's SEO image, description and portlet preferences.
 */
package as.asac.imports.web.util.joomla;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.JournalContentUtil;
import as.asac.imports.web.util.JournalUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;

import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.layout.seo.model.LayoutSEOEntry;
import com.liferay.layout.seo.service.LayoutSEOEntryLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlParserUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.SetUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.util.PropsValues;

import java.io.File;
import java.net.URI;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

/**
 * Holds only static actions; the sole shared member is the logger declared at the end.
 */
public class JoomlaUtil {

	/**
	 * Action entry point for the article import. Failures inside the try block, including a
	 * missing or empty file, are caught and their message is stored in SessionErrors instead of
	 * being thrown, so the caller sees no exception for them.
	 */
	public static void importJoomlaArticles(ActionRequest actionRequest,
			ActionResponse actionResponse) throws PortalException {

		// The service context is built from the request, so the asset categories chosen in the
		// form arrive through it rather than through a request parameter.
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		_log.info("serviceContext getAssetCategoryIds: "+ListUtil.fromArray(serviceContext.getAssetCategoryIds()));
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(
				WebKeys.THEME_DISPLAY);
				
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		long templateId = ParamUtil.getLong(uploadRequest, "templateId");
		File file = uploadRequest.getFile("file");
		long[] assetCategoryIds = serviceContext.getAssetCategoryIds();
		String assetTagNames = ParamUtil.getString(uploadRequest, "assetTagNames");
		// Several selected vocabulary ids are merged into one comma-separated string, the form in
		// which they travel to ToolsUtil; the value may be replaced below when vocabularies are
		// generated.
		String searchInVocabularyIds = StringUtil.merge(ParamUtil.getStringValues(uploadRequest, "searchInVocabularyIds"));
		String searchInCategoryIds = ParamUtil.getString(uploadRequest, "searchInCategoryIds");
		boolean deletePreviousContent = ParamUtil.getBoolean(uploadRequest, "deletePreviousContent");
		
		long[] dlFolderIds = ParamUtil.getLongValues(uploadRequest, "dlFolderIds");
		String localeCode = ParamUtil.getString(uploadRequest, "localeCode");
		
		
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		// Each preference falls back to a default when unset: dates parse with yyyy-MM-dd
		// HH:mm:ss, the image column is Imagen, the geolocation format is latlng and the
		// vocabulary scope is Current.
		String importContentsDateFormat = portletPreferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");
		
		String importContentsFieldImage = portletPreferences.getValue("importContentsFieldImage", "Imagen");
		String importContentsVirtualHost = portletPreferences.getValue("importContentsVirtualHost", "");
		boolean importContentsGenerateVocabularies = GetterUtil.getBoolean(portletPreferences.getValue("importContentsGenerateVocabularies", "false"));
		String importContentsGenerateVocabulariesScope = portletPreferences.getValue("importContentsGenerateVocabulariesScope", "Current");
		
		String importContentsGeolocationFormat = portletPreferences.getValue("importContentsGeolocationFormat", "latlng"); 
		String importContentsGeolocationUTMZone = portletPreferences.getValue("importContentsGeolocationUTMZone", ""); 
		
		// Get data
		
		DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(templateId);
		// The structure is found through the template's classPK, so the template chosen in the
		// form decides which structure every imported article uses.
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(ddmTemplate.getClassPK());
		String extension = Validator.isNotNull(file) ? FileUtil.getExtension(file.getName()) : StringPool.BLANK;
		// The selected document folders are expanded with their subfolders; this expanded list is
		// what both header image lookups and rewritten content paths search.
		dlFolderIds = DLUtil.getSubFoldersIds(scopeGroupId, dlFolderIds);
		
		if(_log.isDebugEnabled()) {
			_log.debug("templateId: "+templateId);
			_log.debug("file: "+file);
			_log.debug("searchInVocabularyIds: "+searchInVocabularyIds);
			_log.debug("searchInCategoryIds: "+searchInCategoryIds);
			_log.debug("assetCategoryIds: "+ListUtil.fromArray(assetCategoryIds));
			_log.debug("assetTagNames: "+assetTagNames);
			_log.debug("localeCode: "+localeCode);
			_log.debug("deletePreviousContent: "+deletePreviousContent);
			_log.debug("extension: "+extension);
			_log.debug("ddmStructure: "+(Validator.isNotNull(ddmStructure) ? ddmStructure.getName(locale) : "NULL"));
			_log.debug("ddmTemplate: "+(Validator.isNotNull(ddmTemplate) ? ddmTemplate.getName(locale) : "NULL"));
			_log.debug("importContentsGenerateVocabularies: "+importContentsGenerateVocabularies);
			_log.debug("importContentsGenerateVocabulariesScope: "+importContentsGenerateVocabulariesScope);
			_log.debug("dlFolderIds: "+StringUtil.merge(dlFolderIds));
			_log.debug("timeZone: "+timeZone);
			_log.debug("siteDefaultLocale: "+siteDefaultLocale);
			_log.debug("locale: "+locale);
		}
		
		// A missing or zero-length upload is turned into an exception here, so it reaches
		// SessionErrors like any other failure.
		try {
			
			// Files imported: json, xlsx
			if(Validator.isNull(file) || file.length() <= 0)
				throw new PortalException("Seleccione un fichero");
			
			// Group and guest permissions are switched on for everything created from this
			// context; importContentsFromFile later overrides the guest flag per record with its
			// Visible value.
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			// When vocabularies are generated, the vocabulary takes the structure's name in the
			// user's locale, and its id replaces whatever vocabularies were selected in the form.
			// Categories are then both created in and matched against that single vocabulary.
			if(importContentsGenerateVocabularies) {
				
				String name = ddmStructure.getName(locale);
				// Only the exact value Global puts the vocabulary in the company group; any other
				// value, including the default Current, uses the current site.
				long groupId = Objects.equals(importContentsGenerateVocabulariesScope, "Global") ? companyGroupId : scopeGroupId;
				
				_log.trace("name: "+name);
				_log.trace("groupId: "+groupId);
				
				AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(groupId, name);
				
				// Create new vocabulary if is neccessary
				if(Validator.isNull(assetVocabulary)) {
				
					assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, groupId, name, serviceContext);
					searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
					
				} else {
					searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
				}
				
				_log.trace("searchInVocabularyIds: "+searchInVocabularyIds);
				
			}
			
			// The import locale comes from the localeCode form field, while dates use the user's
			// time zone and localization falls back to the site default locale.
			importContentsFromFile(
				userId,
				companyId, 
				scopeGroupId, 
				siteDefaultLocale, 
				timeZone, 
				file, 
				ddmStructure, 
				LocaleUtil.fromLanguageId(localeCode),
				assetCategoryIds, 
				assetTagNames, 
				searchInVocabularyIds, 
				searchInCategoryIds, 
				importContentsGenerateVocabularies, 
				deletePreviousContent,
				dlFolderIds, 
				importContentsDateFormat,
				importContentsFieldImage,
				importContentsVirtualHost,
				importContentsGeolocationFormat,
				importContentsGeolocationUTMZone,
				serviceContext
			);
			
		} catch (Exception e) {
			// Only the message is kept for the user; the stack trace is not logged here.
			SessionErrors.add(actionRequest, e.getMessage());
		}

	}

	/**
	 * Rewrites src and href values that point into an images/ path so they reference matching
	 * Documents and Media entries, and strips empty paragraph and line-break markup. A path is
	 * matched by file name within folders found under the given root folders; an unmatched path
	 * keeps its text and is logged.
	 */
	private static String fixFilePathJoomla(long groupId, long[] joomlaROOTFolderIds, String content) {
		
		// Used as the fixed middle segment of every adaptive media URL built below.
		String imageThumbnail = "3";
		
		// Matches src or href, in any case, at the start of the text or after whitespace, and
		// captures the value up to the next single or double quote. Example: in <img
		// src="images/news/a.jpg">, group 1 is src and group 2 is images/news/a.jpg.
		Pattern patternImages = Pattern.compile("(?i)(?<=\\s|^)(src|href)=[\"'](.*?)[\"']");
		Matcher matcherImages = patternImages.matcher(content);
		// Replacement map keyed by old text. It starts with markup cleanups and gains one entry
		// per resolved path. Because it is applied only inside the match loop, the cleanups take
		// effect only once at least one images/ path is processed without error.
		Map<String, String> replaces = new HashMap<>();
		
		_log.debug("Limpiar contenido importado de joomla");
		replaces.put("<br>", "");
		replaces.put("<br/>", "");
		replaces.put("<br />", "");
		replaces.put("<p>&nbsp;</p>", "");
		replaces.put("<p> </p>", "");
		replaces.put("<p>ï¿½ </p>", "");
		replaces.put("<p> </p>", "");
		
		// The matcher keeps scanning the original string, so replacing content inside the loop
		// does not shift or hide later matches.
		while(matcherImages.find()) {
			
			_log.debug("Encontrado patron");
			
			String attr = matcherImages.group(1);
			String path = matcherImages.group(2);
			
			_log.debug("Encontrado attr:"+attr+", path: "+path);
			
			// Only values containing images/ are rewritten; other links pass through unchanged.
			if(path.indexOf("/images/") > -1 || path.indexOf("images/") > -1) {
				_log.debug("Encontrado path: "+path);

				try {
					
					// A value that is not a valid URI, such as one containing spaces, throws here;
					// the catch logs it and that path keeps its old text.
					URI uri = new URI(path);
					String uriPath = uri.normalize().getPath();
					// The segments are used as folder names to walk down the folder tree; a
					// leading slash yields an empty first segment.
					String[] arrayPath = uriPath.split("/");
					
					// fileName is the last segment, or the whole path when it has no slash.
					int idx = uriPath.lastIndexOf("/");
					String fileName = uriPath;
					if (idx >= 0) {
						fileName = uriPath.substring(idx + 1, uriPath.length());
					}
					
					_log.debug("Filename: " + fileName);
					
					// Remove image sizes '-693x923.jpg'
					String imageSizeRegex = "-\\d+x\\d+";
					Pattern pattern = Pattern.compile(imageSizeRegex);
					Matcher matcher = pattern.matcher(fileName);
					// Every size suffix is removed, for example photo-693x923.jpg becomes
					// photo.jpg, and the lookup uses the result.
					fileName = matcher.replaceAll("");
					
					_log.debug("Filename cleaned: " + fileName);
					
					// A copy of the root ids grows with folders found along the path. The enhanced
					// for loop walks only the array it captured when it started, so appended
					// folders never become new roots.
					long[] dlFolderIds = ArrayUtil.clone(joomlaROOTFolderIds);
					
					for(long dlFolderId : dlFolderIds) {
						
						long parentFolderId = dlFolderId;
						
						// Each segment is looked up under the last folder found. A segment with no
						// matching folder leaves the parent unchanged, so later segments are still
						// tried at that level. Example: with root R, path images/news/x.jpg, R
						// holding images (A) and A holding news (B), the list becomes [R, A, B].
						for(String folderName : arrayPath) {
							DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId, folderName);
							if(Validator.isNotNull(dlFolder) && !ArrayUtil.contains(dlFolderIds, dlFolder.getFolderId())) {
								dlFolderIds = ArrayUtil.append(dlFolderIds, dlFolder.getFolderId());
								parentFolderId = dlFolder.getFolderId();
							}
						}
					}
					
					// Reversed so the deepest folder found comes first; the example gives [B, A,
					// R].
					ArrayUtil.reverse(dlFolderIds);
					
					_log.debug("FolderIds: " + ListUtil.fromArray(dlFolderIds));
					
					DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(groupId, fileName, dlFolderIds);

					if(Validator.isNotNull(dlFileEntry)) {

						_log.debug("Encontrado FileEntry: " + dlFileEntry);

						long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
						FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);
						
						String newPath = "";
					
						// Si se trata de una imagen, usamos el adaptativo para crear la ruta
						if(SetUtil.fromArray(PropsValues.MIME_TYPES_WEB_IMAGES).contains(dlFileEntry.getMimeType())) {
							newPath = "/o/adaptive-media/image/" + dlFileEntry.getFileEntryId() + "/" + imageThumbnail + "/" + dlFileEntry.getUuid() + "?t=" + fileVersion.getModifiedDate().getTime();
						}else {
							newPath = "/documents/" + dlFileEntry.getGroupId() + "/" + dlFileEntry.getFolderId() + "/" + dlFileEntry.getTitle();
						}
						
						// Replacement is plain text, so the same path anywhere else in the content
						// is replaced too.
						replaces.put(path, newPath);
						
					} else {
						_log.info("No se ha encontrado "+fileName+" en carpetas: "+ListUtil.fromArray(dlFolderIds));
					}
					
					// Every entry collected so far is applied on each match, so earlier
					// replacements run again over the updated content.
					for (Map.Entry<String, String> entry : replaces.entrySet()) {
						String oldpath = entry.getKey();
						String newPath = entry.getValue();
						
						_log.debug("Change " + oldpath + " to " + newPath);
						
						content = StringUtil.replace(content, oldpath, newPath);
						
						_log.debug("new content "+ content);
					}

				} catch (Exception e) {
					_log.error(e);
				}
			}
		}
		
		return content;
	}
	
	/**
	 * Parses the file into one field map per record, optionally deletes the structure's existing
	 * articles, then adds or updates one article per record. Parse errors, a missing Title column
	 * and delete failures propagate to the caller; an error within a record is logged and the next
	 * record is processed. It returns true whenever it finishes.
	 */
	private static boolean importContentsFromFile(
			
		long userId,
		long companyId, 
		long scopeGroupId,
		Locale siteDefaultLocale,
		TimeZone timeZone,
		File file,
		DDMStructure ddmStructure, 
		Locale importLocale,
		long[] assetCategoryIds, 
		String assetTagNames, 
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
		
		// The bytes are decoded with the platform default charset.
		String fileContent = new String(FileUtil.getBytes(file));
		// The structure's first template is used for every article added.
		DDMTemplate ddmTemplate = ddmStructure.getTemplates().get(0);
		
		JournalContentUtil journalContentUtil = new JournalContentUtil();
		long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
		long classTypePK = ddmStructure.getStructureId();
		String extension = FileUtil.getExtension(file.getName());
		
		// Extensions other than json and xlsx leave the list empty, so nothing is imported and
		// true is still returned.
		switch(extension) {
		
			// BUILD CONTENTS MAP
	
			case "json":
					
					// The file must hold a JSON array of objects; each object is one record.
					JSONArray jsonArray = JSONFactoryUtil.createJSONArray(fileContent);
					
					for(int i=0; i<jsonArray.length(); i++) {
						
						// Keys compare ignoring case, so Title and TITLE address the same field.
						// Each value string is split on JournalContentUtil.SEPARATOR into that
						// field's list of values.
						Map<String, List<String>> contentFieldsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						@SuppressWarnings("unchecked")
						Iterator<String> keys = jsonObject.keys();
						
						while(keys.hasNext()) {
							String key = keys.next();
							String value = jsonObject.getString(key);
							String[] values = StringUtil.split(value, JournalContentUtil.SEPARATOR);
							contentFieldsMap.put(key, ListUtil.fromArray(values));
						}
						
						_log.trace(contentFieldsMap.toString());
						
						contentsFieldsMap.add(contentFieldsMap);
					
					}					
					
				break;
				
			case "csv":
				
				//not implemented
				break;
				
			case "xlsx":
				
				// WorkbookUtil builds the records, with fieldImage naming the image column; only
				// the first record is checked for a Title key.
				contentsFieldsMap = WorkbookUtil.buildMap(file, fieldImage);
				
				Map<String, List<String>> masterRow = contentsFieldsMap.get(0);
				if(!masterRow.containsKey("Title")) {
					throw new Exception("Por favor, incluya una columna 'TITLE' en el fichero Excel");
				}
				break;
		}
		
		// Every article of this structure in the site is removed through its registry entry before
		// importing; the -1 bounds request the whole result range.
		if(deletePreviousContent) {
			List<JournalArticle> deleteJournalArticles = JournalArticleLocalServiceUtil.getArticlesByStructureId(
					scopeGroupId,
					ddmStructure.getStructureId(),
					-1,
					-1,
					null);
			
			for(JournalArticle journalArticle : deleteJournalArticles) {
				RegistryEntryUtil.deleteRegister(journalArticle.getGroupId(), JournalArticle.class.getName(), String.valueOf(journalArticle.getArticleId()), true);
			}
		}

		// count is the position shown in log lines. It advances only when a record completes, so
		// after a failure the next record reuses the same number.
		int total = contentsFieldsMap.size();
		int count = 1;
		
		for(Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
			
			try {		
				
				// The importing user owns the article unless EmailAddress matches a user of the
				// company.
				long userOwnerId = userId;
				
				// Each getValueFromMap call reads a named column converted to the given type, or
				// returns the given default. MasterColumn identifies the record across repeated
				// imports.
				String masterColumn = (String)ToolsUtil.getValueFromMap("MasterColumn", "String", "", importLocale, timeZone, dateFormat, contentFieldsMap);
				String title = (String)ToolsUtil.getValueFromMap("Title", "String", "", importLocale, timeZone, dateFormat, contentFieldsMap);
				String description = (String)ToolsUtil.getValueFromMap("Description", "String", "", importLocale, timeZone, dateFormat, contentFieldsMap);
				Date displayDate = (Date)ToolsUtil.getValueFromMap("DisplayDate", "Date", null, importLocale, timeZone, dateFormat, contentFieldsMap);
				Date expirationDate = (Date)ToolsUtil.getValueFromMap("ExpirationDate", "Date", null, importLocale, timeZone, dateFormat, contentFieldsMap);
				Date createDate = (Date)ToolsUtil.getValueFromMap("CreateDate", "Date", null, importLocale, timeZone, dateFormat, contentFieldsMap);
				Date modifiedDate = (Date)ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, importLocale, timeZone, dateFormat, contentFieldsMap);
				// getContent builds the structure content from the record and always runs, because
				// it is a default argument; a ContentXML column replaces its result. Either way
				// the content then passes through fixFilePathJoomla.
				String content = (String)ToolsUtil.getValueFromMap("ContentXML", "String", journalContentUtil.getContent(
						scopeGroupId,
						importLocale, 
						ddmStructure, 
						contentFieldsMap, 
						dlFolderIds, 
						dateFormat,
						importContentsVirtualHost,
						importContentsGeolocationFormat,
						importContentsGeolocationUTMZone), importLocale, timeZone, dateFormat, contentFieldsMap);
				
				content = fixFilePathJoomla(scopeGroupId, dlFolderIds, content);
				
				String urlTitle = (String)ToolsUtil.getValueFromMap("UrlTitle", "String", "", importLocale, timeZone, dateFormat, contentFieldsMap);
				String friendlyURL = (String)ToolsUtil.getValueFromMap("FriendlyURL", "String", "", importLocale, timeZone, dateFormat, contentFieldsMap);
				// Priority, Visible and approved default to 0.0, true and true; the casts rely on
				// getValueFromMap returning the boxed type it is asked for.
				double assetPriority = (Double)ToolsUtil.getValueFromMap("Priority", "Double", 0.0, importLocale, timeZone, dateFormat, contentFieldsMap);
				boolean visible = (Boolean)ToolsUtil.getValueFromMap("Visible", "Boolean", true, importLocale, timeZone, dateFormat, contentFieldsMap);
				// Multi-valued Categories and Tags are joined with | and split again on | below,
				// so a value that itself contains | becomes several values.
				String categories = contentFieldsMap.containsKey("Categories") ? StringUtil.merge(contentFieldsMap.get("Categories"), "|") : "";
				String tags = contentFieldsMap.containsKey("Tags") ? StringUtil.merge(contentFieldsMap.get("Tags"), "|") : "";
				String image = (String)ToolsUtil.getValueFromMap("Image", "String", "", importLocale, timeZone, dateFormat, contentFieldsMap);
				boolean approved = (Boolean)ToolsUtil.getValueFromMap("approved", "Boolean", true, importLocale, timeZone, dateFormat, contentFieldsMap);
				String emailAddress = (String)ToolsUtil.getValueFromMap("EmailAddress", "String", "", importLocale, timeZone, dateFormat, contentFieldsMap);
				
				_log.info("content:" +content);
				
				if(_log.isDebugEnabled()) {
					_log.debug("displayDate:" +displayDate +", expirationDate:" +expirationDate +", createDate:" + createDate +", modifiedDate:" + modifiedDate);
				}
				
				// check if user owner exists
				if(Validator.isNotNull(emailAddress)) {
					User userOwner = UserLocalServiceUtil.fetchUserByEmailAddress(companyId, emailAddress);
					if(Validator.isNotNull(userOwner)) {
						userOwnerId = userOwner.getUserId();
					}
				}


				// Columns whose name starts with Expando become custom field values keyed by the
				// rest of the name, so ExpandoColor gives Color. They are read with the site
				// default locale rather than the import locale.
				Set<String> fieldNames = contentFieldsMap.keySet();
				Map<String, String> expandosMap = new HashMap<>();
				
				for(String fieldName : fieldNames) {
					
					if(StringUtil.startsWith(fieldName, "Expando")) {
						String name = StringUtil.extractLast(fieldName, "Expando");
						String value = (String)ToolsUtil.getValueFromMap(fieldName, "String", "", siteDefaultLocale, timeZone, dateFormat, contentFieldsMap);
						expandosMap.put(name, value);
					}
				}
				
				_log.info("friendlyURL: "+friendlyURL);
				_log.info("visible: "+visible);
				_log.info("categories: "+categories);
				_log.info("tags: "+tags);
				_log.info("image: "+image);
				_log.info("importContentsGenerateVocabularies: "+importContentsGenerateVocabularies);
				_log.info("expandos: "+StringUtil.merge(expandosMap.entrySet()));
				
				// Tags
				
				String[] contentAssetTagNames = Validator.isNotNull(assetTagNames) ? StringUtil.split(assetTagNames) : new String[0];
				// The form's tags, split on commas, are extended with the record's tags;
				// ToolsUtil.generateTags then returns the final tag names.
				contentAssetTagNames = Validator.isNotNull(tags) ? ArrayUtil.append(contentAssetTagNames, StringUtil.split(tags, "|")) : contentAssetTagNames;
				contentAssetTagNames = ToolsUtil.generateTags(userId, scopeGroupId, contentAssetTagNames, serviceContext);
				
				// Header image
				_log.info("Image: "+image+" - isUrl: "+Validator.isUrl(image, true));
				
				// An image value containing "/" is cut to its last segment, so a URL or a relative
				// path is matched by file name only. A /documents path is kept whole, as
				// searchDLFileEntryByName resolves it by its folder and name; a value without "/"
				// is used as it is.
				if(!StringUtil.startsWith(image, "/documents") && image.indexOf("/") > -1) {
					image = StringUtil.extractLast(image, "/");
					_log.info("Image: "+image);
				}
				
				// Categories
				if(importContentsGenerateVocabularies && Validator.isNotNull(categories)) {
					// With vocabulary generation on, the record's categories are created under
					// searchInVocabularyIds before filterCategories runs over the same names.
					ToolsUtil.buildVocabularyCategories(companyId, userId, StringUtil.split(categories, "|"), searchInVocabularyIds, serviceContext);
				}
				
				// The form's categories come first, followed by those that filterCategories
				// resolves from the record.
				long[] contentAssetCategoryIds = Validator.isNotNull(assetCategoryIds) ? assetCategoryIds : new long[0];
				contentAssetCategoryIds = 
					ArrayUtil.append(
						contentAssetCategoryIds, 
						ToolsUtil.filterCategories(companyId, scopeGroupId, StringUtil.split(categories,"|"), searchInVocabularyIds, searchInCategoryIds, classNameId, classTypePK, importLocale));
				
				// The same ServiceContext serves every record, so these four setters must run
				// before each add or update. Without them a record would inherit the previous
				// record's categories, tags, priority and guest permission.
				serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
				serviceContext.setAssetTagNames(contentAssetTagNames);
				serviceContext.setAssetPriority(assetPriority);
				serviceContext.setAddGuestPermissions(visible);

				String layoutUuid = StringPool.BLANK;
				
				// The header image is looked up by name in the expanded folders. When it is found,
				// both its URL and its file entry id are passed on, and no image file is uploaded.
				DLFileEntry imageFileEntry = Validator.isNotNull(image) ? DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, image, dlFolderIds): null;
				String smallImageURL = Validator.isNotNull(imageFileEntry) ? DLFileEntryUtil.convertDLFileEntryToURL(imageFileEntry) : StringPool.BLANK;
				File smallImageFile = null;
				long smallImageId = Validator.isNotNull(imageFileEntry) ? imageFileEntry.getFileEntryId() : 0L;
				
				_log.info("imageFileEntry: "+imageFileEntry);
				_log.info("smallImageURL: "+smallImageURL);
				
				_log.info("description: "+description);
				
				// A title written as localization XML becomes a per-locale map. A plain title is
				// also stored under the import locale when that differs from the site default.
				Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
				
				if (Validator.isNotNull(importLocale) && !Objects.equals(siteDefaultLocale, importLocale) && !Validator.isXml(title)) {
					titleMap.put(importLocale, title);
				}
				
				Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
				
				// Unlike the title, the description is added under the import locale even when it
				// is localization XML.
				if (Validator.isNotNull(importLocale) && !Objects.equals(siteDefaultLocale, importLocale)) {
					descriptionMap.put(importLocale, description);
				}
				
				// A friendly URL is set only for the import locale, and only when the record gives
				// one.
				Map<Locale, String> friendlyURLMap =  new HashMap<Locale, String>();
				if(Validator.isNotNull(friendlyURL)) {
					friendlyURLMap.put(importLocale, friendlyURL);
				}
				
				// ADD ARTICLE
				
				JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, masterColumn, JournalArticle.class.getName());

				// The registry, keyed by MasterColumn, is checked first; failing that,
				// MasterColumn is tried as an article id in the site. A rerun of the same file
				// therefore updates articles instead of adding new ones.
				_log.debug("journalArticle by registry: " + journalArticle);
				
				if(Validator.isNull(journalArticle)) {
					journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, masterColumn);
					_log.debug("journalArticle by masterColumn: " + journalArticle);
				}
				
				if(Validator.isNotNull(journalArticle)) {
					_log.info("journalArticle: "+journalArticle.getUrlTitle()+", FriendlyURLMap:"+journalArticle.getFriendlyURLMap());
				}
				
				if(Validator.isNull(journalArticle)) {
					
					_log.info("Importando articulo [NEW]: {masterColumn: "+masterColumn+", title: "+title+", categories: "+categories+", tags: "+tags+", articleURL:"+friendlyURL+", friendlyURLMap:"+friendlyURLMap+"} ("+count+" de "+total+")");
					
					// New articles receive the record's create and modified dates; the update
					// branch below does not pass those two dates.
					journalArticle = JournalUtil.addArticle(
							userOwnerId, 
							scopeGroupId, 
							timeZone,
							siteDefaultLocale,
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
							urlTitle,
							smallImageURL,
							smallImageFile,
							smallImageId,
							expandosMap,
							approved);
					
					UnicodeProperties typeSettings = new UnicodeProperties();
					typeSettings.put("import-type", "contents");
					typeSettings.put("ddmstructureKey", ddmStructure.getStructureKey());
					typeSettings.put("articleId", journalArticle.getArticleId());
					// The registry entry links MasterColumn to the new article id, primary key and
					// uuid. Its type settings record the import kind and the structure key, and it
					// is what the lookup above finds on the next run.
					typeSettings.put("id", String.valueOf(journalArticle.getId()));
					
					// REGISTRY ENTRY
					RegistryEntryLocalServiceUtil.addRegistryEntry(
						scopeGroupId, 
						masterColumn, 
						journalArticle.getArticleId(), 
						journalArticle.getId(),
						journalArticle.getUuid(),
						JournalArticle.class.getName(), 
						typeSettings.toString(), 
						serviceContext);
				
				// UPDATE ARTICLE
				
				} else {
					
					// The filled-in friendlyURL appears only in the log line. The URL map sent to
					// updateArticle falls back to the article's existing map when the record gives
					// none.
					if(Validator.isNull(friendlyURL)) {
						friendlyURL = journalArticle.getUrlTitle();
					}
					
					if(Validator.isNull(friendlyURLMap) || friendlyURLMap.isEmpty()) {
						friendlyURLMap = journalArticle.getFriendlyURLMap();
					}
					
					_log.info("Importando articulo [UPDATE]: {masterColumn: "+masterColumn+", title: "+title+", categories: "+categories+", tags: "+tags+", articleURL:"+friendlyURL+", friendlyURLMap:"+friendlyURLMap+"} ("+count+" de "+total+")");
					
					journalArticle = JournalUtil.updateArticle(
							userOwnerId, 
							scopeGroupId, 
							userOwnerId, 
							timeZone, 
							siteDefaultLocale, 
							importLocale, 
							serviceContext,
							journalArticle,
							titleMap,
							descriptionMap,
							friendlyURLMap,
							content, 
							displayDate, 
							expirationDate, 
							layoutUuid, 
							urlTitle, 
							smallImageURL, 
							smallImageFile, 
							smallImageId, 
							expandosMap, 
							approved);
				
				}					
				
				count++;
				
			} catch (Exception e) {
				_log.error(e);
			}

		}
		
		return true;
		
	}
	
	/**
	 * Links pages to imported articles using a workbook with menu_alias and article_alias columns.
	 * Each record is handled in its own try block, so a failing row is logged and the rest
	 * continue. Exceptions before the loop, such as a failure reading the workbook, are thrown to
	 * the caller.
	 */
	public static void importJoomlaRelationships(ActionRequest actionRequest,
			ActionResponse actionResponse) throws Exception {

		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
				
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();
		Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(scopeGroupId);
		
		// Get data
		
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		// Only the date format preference is read here, for use by getValueFromMap.
		String dateFormat = portletPreferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");
		
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		File file = uploadRequest.getFile("file");
		String extension = FileUtil.getExtension(file.getName());
		
		List<Map<String, List<String>>> contentsFieldsMap = new ArrayList<>();
		// Built without an image column name, unlike the article import.
		contentsFieldsMap = WorkbookUtil.buildMap(file);

		
		Map<String, List<String>> masterRow = contentsFieldsMap.get(0);

		
		// Here count advances after every record, whether it failed or not.
		int total = contentsFieldsMap.size();
		int count = 1;
		
		for(Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
			
			try {		
							
				String masterColumn = (String)ToolsUtil.getValueFromMap("MasterColumn", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
				String menu_alias = (String)ToolsUtil.getValueFromMap("menu_alias", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
				String menu_title = (String)ToolsUtil.getValueFromMap("menu_title", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
				String article_title = (String)ToolsUtil.getValueFromMap("article_title", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
				String article_alias = (String)ToolsUtil.getValueFromMap("article_alias", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
				
				// An alias gains a leading slash to form a page friendly URL; about-us becomes
				// /about-us, while /about-us is kept.
				String friendlyURL = menu_alias;
				if(!menu_alias.startsWith("/"))
					friendlyURL = "/" + menu_alias;
			
				_log.info("Relacionando articulo [UPDATE]: {masterColumn: "+masterColumn+", menu_title: "+menu_title+", menu_alias: "+menu_alias+", friendlyURL:"+friendlyURL+", article_title: "+article_title+", article_alias:"+article_alias+"} ("+count+" de "+total+")");
				
				// Only public pages of the site are searched, and the article must have
				// article_alias as its URL title. If either is missing, the row is skipped without
				// a log entry.
				Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(scopeGroupId, false, friendlyURL);
				JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticleByUrlTitle(scopeGroupId, article_alias);
					
				if(Validator.isNotNull(layout) && Validator.isNotNull(journalArticle)) {
					
					_log.info("Encontrado [UPDATE]: {layout: "+layout.getPlid()+", journalArticle: "+journalArticle.getArticleId()+"}");
					
					int smallImageSource = journalArticle.getSmallImageSource();
					// A missing SEO entry is created for the page with a counter-generated id, the
					// request's uuid and the current time as both dates. It is marked as a public
					// layout, matching the public page lookup above.
					LayoutSEOEntry layoutSEOEntry = LayoutSEOEntryLocalServiceUtil.fetchLayoutSEOEntry(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId());
					if(Validator.isNull(layoutSEOEntry)) {
						
						layoutSEOEntry = 
							LayoutSEOEntryLocalServiceUtil.createLayoutSEOEntry(CounterLocalServiceUtil.increment());
						
						layoutSEOEntry.setUuid(serviceContext.getUuid());
						layoutSEOEntry.setGroupId(scopeGroupId);
						layoutSEOEntry.setCompanyId(companyId);
						layoutSEOEntry.setUserId(userId);
						
						Date date = DateUtil.newDate();
						
						layoutSEOEntry.setCreateDate(date);
						layoutSEOEntry.setModifiedDate(date);
						layoutSEOEntry.setPrivateLayout(false);
						layoutSEOEntry.setLayoutId(layout.getLayoutId());
						
						layoutSEOEntry = LayoutSEOEntryLocalServiceUtil.addLayoutSEOEntry(layoutSEOEntry);
						
					}

					_log.info("layoutSEOEntry: "+layoutSEOEntry+", smallImageSource:"+smallImageSource);
					
					// The article's small image becomes the page's Open Graph image, with its
					// title as alt text in the user's locale. This happens only when
					// getSmallImageSource returns 2 and the file entry still exists.
					if(Validator.isNotNull(layoutSEOEntry) && smallImageSource == 2) {
						
						DLFileEntry dlFileEntryImage = DLFileEntryLocalServiceUtil.fetchDLFileEntry(journalArticle.getSmallImageId());
						if(Validator.isNotNull(dlFileEntryImage)) {
							
							_log.info("UPDATE OpenGraphImageFileEntryId");
							layoutSEOEntry.setOpenGraphImageFileEntryId(dlFileEntryImage.getFileEntryId());
							layoutSEOEntry.setOpenGraphImageAlt(dlFileEntryImage.getTitle(), locale);
							
							LayoutSEOEntryLocalServiceUtil.updateLayoutSEOEntry(layoutSEOEntry);
						
						}
						
					}
					
					// Each localized article description is copied to the page with HTML tags
					// stripped, and the page is saved once afterwards.
					for (Map.Entry<Locale, String> entry : journalArticle.getDescriptionMap().entrySet()) {
						layout.setDescription(HtmlParserUtil.extractText(entry.getValue()), entry.getKey());
					}
					
					LayoutLocalServiceUtil.updateLayout(layout);
					
					UnicodeProperties unicodeProperties = layout.getTypeSettingsProperties();
					
					String journalContentPortletId = StringPool.BLANK;
					String siteNavigationMenuPortletId = StringPool.BLANK;
					
					// Every type settings value is split on commas and scanned for portlet
					// instance ids; when several instances of either portlet appear, the last one
					// scanned wins.
					for (String key : unicodeProperties.keySet()) {
						String value = unicodeProperties.get(key);
						String[] valueArray = value.split(",");
						for(String v : valueArray) {
							if(v.startsWith("com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_")) {
								journalContentPortletId = v;
							} if(v.startsWith("com_liferay_site_navigation_menu_web_portlet_SiteNavigationMenuPortlet_INSTANCE_")) {
								siteNavigationMenuPortletId = v;
							}
						}
					}
					
					if(Validator.isNotNull(journalContentPortletId)) {
						// Points the page's journal content portlet at the article and its
						// template in this site, turns view counting off and clears asset add-ons.
						// Preferences are fetched and stored with owner id 0 and the layout owner
						// type for this page.
						javax.portlet.PortletPreferences journalContentPortletPreferences = PortletPreferencesLocalServiceUtil.fetchPreferences(
								companyId, 0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), journalContentPortletId);
						journalContentPortletPreferences.setValue("articleId", journalArticle.getArticleId());
						journalContentPortletPreferences.setValue("ddmTemplateKey", journalArticle.getDDMTemplateKey());
						journalContentPortletPreferences.setValue("groupId", String.valueOf(scopeGroupId));
						journalContentPortletPreferences.setValue("enableViewCountIncrement", "false");
						journalContentPortletPreferences.setValue("contentMetadataAssetAddonEntryKeys", StringPool.BLANK);
						
						PortletPreferencesLocalServiceUtil.updatePreferences(0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), journalContentPortletId, journalContentPortletPreferences);
					}
					

					// Sets the navigation menu portlet to a list menu rooted at this page, which
					// is identified by its uuid, with every option written as a string.
					if(Validator.isNotNull(siteNavigationMenuPortletId)) {
						
						javax.portlet.PortletPreferences  siteNavigationMenuPortletPreferences= PortletPreferencesLocalServiceUtil.fetchPreferences(
								companyId, 0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), siteNavigationMenuPortletId);
						siteNavigationMenuPortletPreferences.setValue("displayStyle", "ddmTemplate_LIST-MENU-FTL");
						siteNavigationMenuPortletPreferences.setValue("siteNavigationMenuId", "0");
						siteNavigationMenuPortletPreferences.setValue("displayDepth", "0");
						siteNavigationMenuPortletPreferences.setValue("rootMenuItemType", "select");
						siteNavigationMenuPortletPreferences.setValue("rootMenuItemId", layout.getUuid());
						siteNavigationMenuPortletPreferences.setValue("siteNavigationMenuType", "-1");
						siteNavigationMenuPortletPreferences.setValue("expandedLevels", "auto");
						siteNavigationMenuPortletPreferences.setValue("rootMenuItemLevel", "0");
						siteNavigationMenuPortletPreferences.setValue("displayStyleGroupId", String.valueOf(scopeGroupId));
						PortletPreferencesLocalServiceUtil.updatePreferences(0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), siteNavigationMenuPortletId, siteNavigationMenuPortletPreferences);
					}
					
				} // if layout & JournalArticle
				
			} catch (Exception e) {
				_log.error(e);
			}
			
			count++;
			
		}

	}
	
	/**
	 * Drops the text from the last dot on. A dot at position 0 is not treated as an extension, so
	 * .htaccess stays as it is, and a.b.c gives a.b.
	 */
	public static String removeExtension(String fileName) {
	    int dot = fileName.lastIndexOf('.');
	    return (dot > 0) ? fileName.substring(0, dot) : fileName;
	}

	
	/**
	 * Shared logger. Most progress goes to info, including the full content of every imported
	 * article.
	 */
	private static final Log _log = LogFactoryUtil.getLog(
			JoomlaUtil.class);
	
}
