/*
 * Imports blog entries from exported JSON into a Liferay site. Each entry becomes either a native
 * blog entry or, when the portlet preferences name a structure id, a web content article built on
 * that structure. The public entry point reads the preferences and hands the entry to one of two
 * private importers. Each importer looks up the old entry's registry record across the site group
 * and the company group. It creates the item when no record exists, updates it only when
 * updateAssets is set, and otherwise leaves it unchanged. New items get a registry record that
 * links the old entry id to the new key, so a later run finds them, and then receive custom
 * attribute values and an optional asset priority. Exceptions caught around the create or update
 * step are logged and added to the shared ImportsUtil.importErrors list.
 */
package as.asac.imports.web.util;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.AssetEntryBackup;
import as.asac.imports.web.model.ImportError;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.servlet.taglib.ui.ImageSelector;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.PortletPreferences;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers. Apart from the logger it keeps no state of its own, but it appends to
 * the error list in ImportsUtil.
 */
public class BlogsEntryUtil {
	
	private static Log _log = LogFactoryUtil.getLog(BlogsEntryUtil.class);
		
	/**
	 * Routes one exported blog entry. GetterUtil.getLong turns a missing or non-numeric preference
	 * into 0, which Validator.isNotNull treats as absent, so the entry goes to the native blog
	 * importer. Any nonzero id, such as 12345, sends it to the web content importer instead. The
	 * URL prefix and content field preferences are only passed on to that importer.
	 */
	public static void importBlogsEntryJSON(long companyId, long groupId, long companyGroupId, long userId, TimeZone timeZone, Locale locale, String languageId, JSONArray assetentries, JSONObject blogsEntryObj, JSONObject blogsEntryExpandoObj, int count, int total, String jsonDocuments, boolean updateAssets, PortletPreferences portletPreferences, ServiceContext serviceContext) {
		
		// Portlet Preferences
		long blogsStructureId = GetterUtil.getLong(portletPreferences.getValue("blogsStructureId", ""));
		String blogsPrefixFriendlyURL = portletPreferences.getValue("blogsPrefixFriendlyURL", "");
		String blogsFieldContent = portletPreferences.getValue("blogsFieldContent", "");
		
		if (_log.isTraceEnabled()) {
			_log.trace("blogsStructureId: " + blogsStructureId);
			_log.trace("blogsPrefixFriendlyURL: " + blogsPrefixFriendlyURL);
			_log.trace("blogsFieldContent: " + blogsFieldContent);
		}
		
		//
		// Se não tiver ID da blogsStructureId então vamos salvar o BlogsEntry
		// na estrutura blog. Caso contrário, vamos salvar o conteúdo como
		// JournalArticle
		//		
		if (Validator.isNotNull(blogsStructureId)) {
			importBlogsEntryJournalArticle(companyId, groupId, companyGroupId, userId, timeZone, locale, languageId, assetentries, blogsEntryObj, blogsEntryExpandoObj, count, total, jsonDocuments, blogsStructureId, blogsPrefixFriendlyURL, blogsFieldContent, updateAssets, serviceContext);
		} else {
			importBlogsEntry(companyId, groupId, companyGroupId, userId, timeZone, locale, languageId, assetentries, blogsEntryObj, blogsEntryExpandoObj, count, total, jsonDocuments, updateAssets, serviceContext);
		}
		
	}
	
	/**
	 * Creates or updates a JournalArticle that carries the blog's title, description, URL title
	 * and body, with the body mapped into one field of the configured structure. The only return
	 * statement returns null, so callers see the result only through the registry, the article and
	 * the error list.
	 */
	private static BlogsEntry importBlogsEntryJournalArticle(long companyId, long groupId, long companyGroupId, long scopeUserId, TimeZone timeZone, Locale locale, String languageId, JSONArray assetentries, JSONObject blogsEntryObj, JSONObject blogsEntryExpandoObj, int count, int total, String jsonDocuments, long blogsStructureId, String blogsPrefixFriendlyURL, String blogsFieldContent, boolean updateAssets,  ServiceContext serviceContext){
		// Fixed settings for every article: root folder, an automatically assigned article id,
		// version 1.0, no expiration or review, indexable, no layout, no uploaded small image file
		// and no embedded images.
		long folderId = 0L;
		long classPK = 0L;
		double version = 1.0;
		String articleId = "";
		boolean autoArticleId = true;
		boolean neverExpire = true;
		boolean neverReview = true;
		boolean indexable = true;
		String layoutUuid = "";
		File smallImageFile = null;
		Map<String, byte[]> images = new HashMap<>();
		// Registry lookups below search both the site group and the company group, so items
		// imported at company level are found too.
		long[] groupIds = new long[] {groupId, companyGroupId};
		
		// Renders the fields map into structure content. Only one field is added below, keyed by
		// the configured content field name.
		DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil("", null);
		Map <String, String> fields = new HashMap<String, String>();	

		// Holds the exported author id until it is replaced below by the matching local user id or
		// by scopeUserId.
		long userId = blogsEntryObj.getLong("userId");		
		String blogEntryId = blogsEntryObj.getString("entryId");
		String uuid = blogsEntryObj.getString("uuid");
		String title = blogsEntryObj.getString("title");
		String description = blogsEntryObj.getString("description");
		String urlTitle = blogsEntryObj.getString("urlTitle");
		String smallImageURL = blogsEntryObj.getString("smallImageURL");
		long smallImageId = blogsEntryObj.getLong("smallImageId");
		String content = blogsEntryObj.getString("content");
		String [] trackbacks = StringUtil.split(blogsEntryObj.getString("trackbacks"));
		
		// Values are epoch milliseconds. A 0 or missing key means no date, and the conversions
		// below turn that into null.
		long displayDateTime = blogsEntryObj.getLong("displayDate");
		long createDateTime = blogsEntryObj.getLong("createDate");
		long modifiedDateTime = blogsEntryObj.getLong("modifiedDate");
		
		boolean allowTrackbacks = blogsEntryObj.getBoolean("allowTrackbacks");
		boolean allowPingbacks = blogsEntryObj.getBoolean("allowPingbacks");
		boolean smallImage = blogsEntryObj.getBoolean("smallImage");
		int smallImageSource = blogsEntryObj.getInt("smallImageSource");
		int status = blogsEntryObj.getInt("status");
		
		if (_log.isTraceEnabled()) {
			_log.trace("userId: " + userId);
			_log.trace("blogEntryId: " + blogEntryId);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("urlTitle: " + urlTitle);
			_log.trace("smallImageURL: " + smallImageURL);
			_log.trace("smallImageId: " + smallImageId);
			_log.trace("smallImage: " + smallImage);
			_log.trace("content: " + content);
			_log.trace("trackbacks: " + trackbacks);
			_log.trace("allowTrackbacks: " + allowTrackbacks);
			_log.trace("allowPingbacks: " + allowPingbacks);
			_log.trace("smallImage: " + smallImage);			
		}
		
		//
		// Obter User
		//
		User user = (User) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(userId), User.class.getName());
		// The old author id is resolved through the registry. If no local user was imported for
		// it, the entry falls back to the importing user, scopeUserId.
		if (Validator.isNotNull(user)){
			userId = user.getUserId();				
		} else {
			userId = scopeUserId;
		}
		
		//
		// Obter AssetEntry
		//
		AssetEntryBackup assetEntryBackup = ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(blogEntryId), groupId, companyGroupId, serviceContext);		
		
		// articleURL keeps the unprefixed URL title. The prefix added below changes only the
		// stored URL title, and only for new articles.
		String articleURL = urlTitle;		
		
		// Context label handed to the file and content helpers along with this entry.
		String info = "BlogEntry {blogEntryId: " + blogEntryId + ", urlTitle: " + urlTitle + " }";
		
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);	    
	    Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		Map<Locale, String> friendlyURLMap = LocalizationUtil.getLocalizationMap(urlTitle);
		
		try {
		// StructureFinder
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(blogsStructureId);
		long ddmStructureId = ddmStructure.getStructureId();
		String structureKey = ddmStructure.getStructureKey();
		// The structure's first template becomes the article template. The structure must have at
		// least one template, otherwise get(0) throws and the entry ends in the catch block.
		String ddmTemplateKey = ddmStructure.getTemplates().get(0).getTemplateKey();
		
		//
		// Obter displayDate
		//
		Date displayDate = Validator.isNotNull(displayDateTime) ? DateUtil.newDate(displayDateTime) : null;
				
		//
		// Obter createDateTime
		//
		Date createDate = Validator.isNotNull(createDateTime) ? DateUtil.newDate(createDateTime) : null;
		
		//
		// Obter modifiedDateTime
		//
		Date modifiedDate = Validator.isNotNull(modifiedDateTime) ? DateUtil.newDate(modifiedDateTime) : null;
		
		//
		// Campo do conteúdo
		//
		if (Validator.isNotNull(blogsFieldContent)) {
			// Without a configured field name the fields map stays empty, and the rendered content
			// holds none of the blog body.
			fields.put(blogsFieldContent, content);
		}
		
			// The calendar starts at the current time in the given zone and is moved only when a
			// display date exists. An entry exported with displayDate 0 is therefore dated now.
			Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
			
			if (Validator.isNotNull(displayDate)) {
				displayCalendar.setTime(displayDate);
			}
    		
			// Calendar.MONTH is zero-based, so January is 0, and the value is passed on unchanged.
			int displayDateMonth = displayCalendar.get(Calendar.MONTH);
            int displayDateDay = displayCalendar.get(Calendar.DAY_OF_MONTH);
            int displayDateYear = displayCalendar.get(Calendar.YEAR);
            int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
            int displayDateMinute = displayCalendar.get(Calendar.MINUTE);
			
            // expirationCalendar is always null here, so every expiration part below is 0, which
            // matches neverExpire being true.
            Calendar expirationCalendar = null;
            
            int expirationDateMonth = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MONTH);
            int expirationDateDay = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.DAY_OF_MONTH);
            int expirationDateYear = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.YEAR);
            int expirationDateHour = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.HOUR_OF_DAY);
            int expirationDateMinute = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MINUTE);
            
            int reviewDateMonth = 0;
            int reviewDateDay = 0;
            int reviewDateYear = 0;
            int reviewDateHour = 0;
            int reviewDateMinute = 0;
            
        	// Resolves the exported small image URL to the path of an imported document library
        	// file. With no URL the value stays null and the article keeps the small image
        	// settings passed to the service.
        	String journalImage = Validator.isNotNull(smallImageURL) ? DLFileEntryUtil.getDLFileEntryPath(groupId, smallImageURL, "url", jsonDocuments, info) : null;				
			
			// Field Content
			content = journalContentUtil.getContent(ddmStructure, fields);
						
			// Clean
			content = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, content, jsonDocuments, info);
			        
			// A non-null result means this blog entry was already imported as an article and was
			// found through the registry record written below.
			JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, blogEntryId, JournalArticle.class.getName());
			
			if (Validator.isNull(journalArticle)) {
				// count is a local copy, so ++count only numbers this log line. With count 4 and
				// total 10 it prints "(5 de 10)".
				_log.debug("Importando blog [NEW]: {urlTitle: " + urlTitle + ", blogEntryId: " + blogEntryId + "} (" + (++count) + " de " + total + ")");
				
				// The article is first created with the service's own dates. The exported dates,
				// image path and prefixed URL title are then set on the returned model and saved
				// by a single updateJournalArticle call.
				journalArticle = JournalArticleLocalServiceUtil.addArticle("", userId, groupId, folderId, 0, classPK, articleId, autoArticleId, version, titleMap, descriptionMap, friendlyURLMap, content, ddmStructureId, ddmTemplateKey, layoutUuid, displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute, expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute, neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute, neverReview, indexable, smallImage, smallImageId, smallImageSource, smallImageURL, smallImageFile, images, articleURL, serviceContext);
				
				if (Validator.isNotNull(displayDate)) {
					journalArticle.setDisplayDate(displayDate);
				}
				
				if (Validator.isNotNull(createDate)) {
					journalArticle.setCreateDate(createDate);
				}
				
				if (Validator.isNotNull(modifiedDate)) {
					journalArticle.setModifiedDate(modifiedDate);
				}				
				
				// An imported image path overrides the small image flag and URL that were passed
				// to addArticle.
				if (Validator.isNotNull(journalImage)) {					
					journalArticle.setSmallImage(true);
					journalArticle.setSmallImageURL(journalImage);
				}						
				
				// URL Friendly
				if (Validator.isNotNull(blogsPrefixFriendlyURL)) {
					// Ensures exactly one separator before the title. Prefix "blog" and URL title
					// "my-post" give "blog/my-post", and prefix "blog/" gives the same result.
					if (!StringUtils.endsWith(blogsPrefixFriendlyURL,  "/")) {
						blogsPrefixFriendlyURL +=  "/";
					}
					urlTitle = blogsPrefixFriendlyURL + urlTitle;
					journalArticle.setUrlTitle(urlTitle);
				}
								
				// Persists the model changes made after addArticle; without this call the exported
				// dates, image and URL title would not be stored.
				journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
				
				//
				// Reindex
				//
				Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
				// Reindexes the article so search reflects the values written by the direct
				// update.
				indexer.reindex(journalArticle);
				
				//
				// Save Registry
				//
				UnicodeProperties typeSettings = new UnicodeProperties();
				// These properties are stored with the registry record. Unlike the native blog
				// path, this path also tags the record with import=blog.
				typeSettings.setProperty("uuid", uuid);
				typeSettings.setProperty("blogEntryId", blogEntryId);
				typeSettings.setProperty("import", "blog");
				
				// The old asset entry id and class uuid are recorded only when an asset backup was
				// found for this entry.
				if (Validator.isNotNull(assetEntryBackup)) {
					typeSettings.setProperty("entryId", String.valueOf(assetEntryBackup.getEntryId()));
					typeSettings.setProperty("classUuid", String.valueOf(assetEntryBackup.getClassUuid()));
				}
								
				// Maps the old blog entry id to the new article id, primary key and uuid under the
				// JournalArticle class name. This is the record the lookup above finds on the next
				// run.
				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, blogEntryId, journalArticle.getArticleId(), journalArticle.getId(), journalArticle.getUuid(), JournalArticle.class.getName(), typeSettings.toString(), serviceContext);
				
				//
				// Expando
				//
				blogsEntryExpando(groupId, journalArticle, blogsEntryExpandoObj);
			} else if (updateAssets) {
				_log.debug("Importando blog [UPDATE]: {urlTitle: " + urlTitle + ", blogEntryId: " + blogEntryId + "} (" + (++count) + " de " + total + ")");

				// Updates the existing article and keeps its folder, article id, version and
				// template key.
				journalArticle = JournalArticleLocalServiceUtil.updateArticle(userId, groupId, journalArticle.getFolderId(), journalArticle.getArticleId(), journalArticle.getVersion(), titleMap, descriptionMap, friendlyURLMap, content, journalArticle.getDDMTemplateKey(), layoutUuid, displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute, expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute, neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute, neverReview, indexable, smallImage, smallImageId, smallImageSource, smallImageURL, smallImageFile, images, articleURL, serviceContext);
				
				if (Validator.isNotNull(displayDate)) {
					journalArticle.setDisplayDate(displayDate);
				}
				
				if (Validator.isNotNull(createDate)) {
					journalArticle.setCreateDate(createDate);
				}
				
				if (Validator.isNotNull(modifiedDate)) {
					journalArticle.setModifiedDate(modifiedDate);
				}				
				
				if (Validator.isNotNull(journalImage)) {					
					journalArticle.setSmallImage(true);
					journalArticle.setSmallImageURL(journalImage);
				}												
				
				//
				// Replace UserId
				//
				if (!Objects.equals(journalArticle.getUserId(), userId) && !Objects.equals(userId, scopeUserId) && Validator.isNotNull(user)) {
					// The author is replaced only when three conditions hold: the article's
					// current user differs, the resolved id is not the fallback scopeUserId, and a
					// local user was actually found. This keeps the importing user from
					// overwriting an owner set earlier.
					journalArticle.setUserId(user.getUserId());
					journalArticle.setUserUuid(user.getUserUuid());
					journalArticle.setUserName(user.getScreenName());
				}				
				// Saves the dates, image and author set directly on the model after updateArticle.
				journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
				
			} else {
				// The article exists and updateAssets is false, so nothing changes and only the
				// progress line is logged.
				_log.debug("Importando blog [-]: {urlTitle: " + urlTitle + ", blogEntryId: " + blogEntryId + "} (" + (++count) + " de " + total + ")");						
			}
			
		} catch (Exception e) {
			
			String message = "{title: " + title + "}";
				
			// The failure is kept in the shared error list with the entry title and the exception
			// message, and the method then returns normally.
			ImportError importError = new ImportError(ImportError.ERROR, CalendarBooking.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);					
		}		
		
		return null;
	}
	
	/**
	 * Creates or updates a native BlogsEntry. Unlike the article path, userId is used as given and
	 * the exported author is not mapped. Returns the new, updated or unchanged entry, or null when
	 * a PortalException is caught in the save step.
	 */
	private static BlogsEntry importBlogsEntry(long companyId, long groupId, long companyGroupId, long userId, TimeZone timeZone, Locale locale, String languageId, JSONArray assetentries, JSONObject blogsEntryObj, JSONObject blogsEntryExpandoObj, int count, int total, String jsonDocuments, boolean updateAssets, ServiceContext serviceContext) {
		long[] groupIds = new long[] {groupId, companyGroupId};
		
		String blogEntryId = blogsEntryObj.getString("entryId");
		String uuid = blogsEntryObj.getString("uuid");
		String title = blogsEntryObj.getString("title");
		String description = blogsEntryObj.getString("description");
		String urlTitle = blogsEntryObj.getString("urlTitle");
		String smallImageURL = blogsEntryObj.getString("smallImageURL");
		long smallImageId = blogsEntryObj.getLong("smallImageId");
		String content = blogsEntryObj.getString("content");
		String [] trackbacks = StringUtil.split(blogsEntryObj.getString("trackbacks"));
		
		long displayDateTime = blogsEntryObj.getLong("displayDate");
		long createDateTime = blogsEntryObj.getLong("createDate");
		long modifiedDateTime = blogsEntryObj.getLong("modifiedDate");
		
		boolean allowTrackbacks = blogsEntryObj.getBoolean("allowTrackbacks");
		boolean allowPingbacks = blogsEntryObj.getBoolean("allowPingbacks");
		boolean smallImage = blogsEntryObj.getBoolean("smallImage");
		int status = blogsEntryObj.getInt("status");
		
		if (_log.isTraceEnabled()) {
			_log.trace("blogEntryId: " + blogEntryId);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("urlTitle: " + urlTitle);
			_log.trace("smallImageURL: " + smallImageURL);
			_log.trace("smallImageId: " + smallImageId);
			_log.trace("smallImage: " + smallImage);
			_log.trace("content: " + content);
			_log.trace("trackbacks: " + trackbacks);
			_log.trace("allowTrackbacks: " + allowTrackbacks);
			_log.trace("allowPingbacks: " + allowPingbacks);
			_log.trace("smallImage: " + smallImage);			
		}
		
		//
		// Obter AssetEntry
		//
		AssetEntryBackup assetEntryBackup = ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(blogEntryId), groupId, companyGroupId, serviceContext);
						
		String info = "BlogEntry {blogEntryId: " + blogEntryId + ", urlTitle: " + urlTitle + " }";
        
		// The export carries no subtitle or cover caption, so both are always empty.
		String subtitle = "";
		String coverImageCaption = "";
		
		// Both selectors stay null unless the small image file is found and read.
		ImageSelector coverImageImageSelector = null;
		ImageSelector smallImageImageSelector = null;
		
		//
		// Obter displayDate
		//
		Date displayDate = Validator.isNotNull(displayDateTime) ? DateUtil.newDate(displayDateTime) : null;
		
		try {
			_log.trace("smallImageURL: " + smallImageURL);
			
			// Looks up the imported document library file that matches the exported small image
			// URL.
			DLFileEntry dlFileEntry = Validator.isNotNull(smallImageURL) ? DLFileEntryUtil.getDLFileEntry(groupId, smallImageURL, jsonDocuments, info) : null;				
			
			if (Validator.isNotNull(dlFileEntry)) {
				smallImage = true;
				
				try {
					String fileAbsolutePath = dlFileEntry.getTitle();
					
					String imageType = dlFileEntry.getMimeType();
										
					String imageCropRegion = "";					
					
					// The file's bytes are read once, and the same array backs both the cover
					// image and the small image. Each selector uses the file title as its name and
					// no crop region.
					byte[] images = FileUtil.getBytes(dlFileEntry.getContentStream());
					
					coverImageImageSelector = new ImageSelector(images, fileAbsolutePath, imageType, imageCropRegion);
					smallImageImageSelector = new ImageSelector(images, fileAbsolutePath, imageType, imageCropRegion);
					
				} catch (IOException e) {
					// A read failure is logged, and both selectors stay null.
					_log.error(e);
				}
				
			}		
			
			_log.info("smallImageURL2: " + smallImageURL);
						
		} catch (FileNotFoundException e1) {
			// A missing file or a failed lookup is logged, and the entry is still imported without
			// images.
			_log.error(e1);
		} catch (PortalException e1) {
			_log.error(e1);
		}
		
		try {
			// Clean
			content = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, content, jsonDocuments, info);
			
			//
			// Save BlogEntry
			//
			BlogsEntry blogsEntry = (BlogsEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, blogEntryId, BlogsEntry.class.getName());
		
			// No registry record for the old id means this is the first import of the entry.
			if (Validator.isNull(blogsEntry)) {
				_log.debug("Importando blog [NEW]: {urlTitle: " + urlTitle + ", blogEntryId: " + blogEntryId + "} (" + (++count) + " de " + total + ")");
				
				// The exported display date is passed directly, and is null when the export had 0.
				blogsEntry = BlogsEntryLocalServiceUtil.addEntry("", userId, title, subtitle, urlTitle, description, content, displayDate, allowPingbacks, allowTrackbacks, trackbacks, coverImageCaption, coverImageImageSelector, smallImageImageSelector, serviceContext);				
				
				//
				// Save Registry
				//						
				UnicodeProperties typeSettings = new UnicodeProperties();
				typeSettings.setProperty("uuid", uuid);
				typeSettings.setProperty("blogEntryId", blogEntryId);
				
				if (Validator.isNotNull(assetEntryBackup)) {
					typeSettings.setProperty("entryId", String.valueOf(assetEntryBackup.getEntryId()));
					typeSettings.setProperty("classUuid", String.valueOf(assetEntryBackup.getClassUuid()));
				}
				
				// Records the old id against the new entry id, stored both as text and as a
				// number, and against its uuid, so later runs find this entry.
				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, blogEntryId, String.valueOf(blogsEntry.getEntryId()), blogsEntry.getEntryId(), blogsEntry.getUuid(), BlogsEntry.class.getName(), typeSettings.toString(), serviceContext);
				
				//
				// Expando
				//
				blogsEntryExpando(groupId, blogsEntry, blogsEntryExpandoObj);
				
			} else if (updateAssets) {
				
				// An existing entry with updateAssets set gets its fields and images refreshed.
				// The registry record and the custom attributes from the first import are left as
				// they are.
				blogsEntry = BlogsEntryLocalServiceUtil.updateEntry(userId, blogsEntry.getEntryId(), title, subtitle, urlTitle, description, content, displayDate, allowPingbacks, allowTrackbacks, trackbacks, coverImageCaption, coverImageImageSelector, smallImageImageSelector, serviceContext);
				
				_log.debug("Importando blog [UPDATE]: {urlTitle: " + urlTitle + ", blogEntryId: " + blogEntryId + "} (" + (++count) + " de " + total + ")");
				
			} else {
				
				_log.debug("Importando blog [-]: {urlTitle: " + urlTitle + ", blogEntryId: " + blogEntryId + "} (" + (++count) + " de " + total + ")");
								
			}	
			
			return blogsEntry;
			
		} catch (PortalException e) {
			
			String message = "{title: " + title + "}";
				
			ImportError importError = new ImportError(ImportError.ERROR, CalendarBooking.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);						
		}
		
		return null;
	}
	
	/**
	 * Copies exported custom attribute values onto a blog entry and saves it. Keys that the
	 * entry's expando bridge does not define are not set. The "priority" key is also handled
	 * separately, whether or not it is defined as an attribute.
	 */
	private static void blogsEntryExpando(long groupId, BlogsEntry blogsEntry, JSONObject blogsEntryExpandoObj){				
		if (Validator.isNotNull(blogsEntryExpandoObj)) {
			ExpandoBridge expandoBridge = blogsEntry.getExpandoBridge();
			for (Iterator<String> it = blogsEntryExpandoObj.keys(); it.hasNext();) {
				String attribute = it.next();
				String value = blogsEntryExpandoObj.getString(attribute);
				
				_log.trace("attribute: " + attribute + ", value: " + value);
				
				if (expandoBridge.hasAttribute(attribute)) {
					ExpandoUtil.setExpandoValue(expandoBridge, value, attribute);
				}
				
				// A priority such as "2.5" becomes 2.5 and is written to the entry's asset entry.
				// A value that does not parse becomes 0 and, like 0 or a negative number, is
				// ignored.
				if (Objects.equals(attribute, "priority")) {
					double priority = GetterUtil.getDouble(value); 
					if (priority > 0) {
						AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(BlogsEntry.class.getName(), blogsEntry.getEntryId());
						if (Validator.isNotNull(assetEntry)) {
							assetEntry.setPriority(priority);
							AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
						}
					}
				}
				
			}
			// Attaches the filled bridge to the model and saves the entry. A failure here is
			// logged, and the entry keeps the rest of its imported data.
			try {
				blogsEntry.setExpandoBridgeAttributes(expandoBridge);				
				BlogsEntryLocalServiceUtil.updateBlogsEntry(blogsEntry);				
			} catch (Exception e) {
				_log.error(e);
			}
		}
	}
	
	/**
	 * Applies the same attribute copying to a web content article. Its asset entry is looked up by
	 * the article's resource primary key rather than by its own id, because assets refer to the
	 * resource shared by all versions of an article.
	 */
	private static void blogsEntryExpando(long groupId, JournalArticle journalArticle, JSONObject blogsEntryExpandoObj){				
		if (Validator.isNotNull(blogsEntryExpandoObj)) {
			ExpandoBridge expandoBridge = journalArticle.getExpandoBridge();
			for (Iterator<String> it = blogsEntryExpandoObj.keys(); it.hasNext();) {
				String attribute = it.next();
				String value = blogsEntryExpandoObj.getString(attribute);
				
				_log.trace("attribute: " + attribute + ", value: " + value);
				
				if (expandoBridge.hasAttribute(attribute)) {
					ExpandoUtil.setExpandoValue(expandoBridge, value, attribute);
				}
				
				if (Objects.equals(attribute, "priority")) {
					double priority = GetterUtil.getDouble(value); 
					if (priority > 0) {
						AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
						if (Validator.isNotNull(assetEntry)) {
							assetEntry.setPriority(priority);
							AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
						}
					}
				}
				
			}
			// A failure while attaching the bridge is logged and otherwise ignored.
			try {
				journalArticle.setExpandoBridgeAttributes(expandoBridge);				
			} catch (Exception e) {
				_log.error(e);
			}
		}
	}	
 }
