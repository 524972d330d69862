/*
 * Imports journal articles from an XML export into a Liferay site and converts document references
 * between site URLs and portable placeholder tokens. contentsImportsArticles reads the file and,
 * for each article element, resolves every "[documentEntry:{...}]" token through
 * landingImportFilePath; it then hands the cleaned content to landingImportArticle.
 * landingImportArticle resolves categories with filterCategories and creates an article only when
 * no registry entry maps the old id yet, then records that mapping. In the other direction,
 * articleReplaceImportPath and articleReplacesImportsPaths turn document URLs into those tokens
 * and add the referenced files to a caller-supplied list. The remaining helpers convert string
 * values to typed objects, create tags and categories, and rewrite href/src paths in HTML;
 * getValueFromString also appends failures to the static ImportsUtil.importErrors list.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;

import com.liferay.asset.kernel.exception.AssetTagException;
import com.liferay.asset.kernel.exception.DuplicateTagException;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and holds no per-call state; the logger below is the only field.
 */
public class ToolsUtil {
	
	private static Log _log = LogFactoryUtil.getLog(ToolsUtil.class);
	
	/**
	 * Imports contents structure
	 * 
	 * @param companyId
	 * @param groupId
	 * @param userId
	 * @param file
	 * @param structureId
	 * @param searchInVocabularyIds
	 * @param dlJournalArticlesFolderId
	 * @param timeZone
	 * @param locale
	 * @param serviceContext
	 */
	public static void contentsImportsArticles(
			long companyId, long groupId,
			long userId,
			File file,
			long structureId, String searchInVocabularyIds,
			long dlJournalArticlesFolderId,
			TimeZone timeZone, Locale locale,
			ServiceContext serviceContext) {
		
		try {
			DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);

			// The whole file is parsed up front; if it is not well-formed XML, the outer catch
			// logs the error and no article is imported.
			Document document = SAXReaderUtil.read(file);
			Element rootElement = document.getRootElement();
			_log.trace(document.asXML());
			
			// The XPath "//article" matches article elements at any depth, not only children of
			// the root, so nested article elements are imported too.
			List<Node> nodes = rootElement.selectNodes("//article");
			
			// index is passed post-incremented, so the first article is reported as 0; an article
			// that fails re-parsing below never reaches the call and does not advance it. Both
			// index and total only feed the progress log in landingImportArticle.
			int index = 0;
			int total = nodes.size();
						
			_log.trace("N\u00c3\u00bamero de articulos a importar: " + total);
			
			for (Node node : nodes) {
				try {
					// A new map is built for each article, so token resolutions from one article
					// never leak into the next.
					Map<String, String> replaces = new HashMap<String, String>();
					
					Element element = (Element) node;
					
					Attribute attrRegistryEntryOldId = element.attribute("RegistryEntryOldId");
					// RegistryEntryOldId is optional; when it is absent this stays empty, and the
					// ArticleId attribute becomes the registry key passed to landingImportArticle.
					String registryEntryOldId = Validator.isNotNull(attrRegistryEntryOldId) ? HtmlUtil.unescape(element.attributeValue("RegistryEntryOldId")) : "";

					Attribute attrUuid = element.attribute("Uuid");
					String uuid = HtmlUtil.unescape(element.attributeValue("Uuid"));
					
					Attribute attrArticleId = element.attribute("ArticleId");
					String articleId = HtmlUtil.unescape(element.attributeValue("ArticleId"));
					
					Attribute attrTitle = element.attribute("Title");
					String title = HtmlUtil.unescape(element.attributeValue("Title"));
					
					Attribute attrUrlTitle = element.attribute("UrlTitle");
					String urlTitle = HtmlUtil.unescape(element.attributeValue("UrlTitle"));
					
					Attribute attrDescription = element.attribute("Description");
					String description = HtmlUtil.unescape(element.attributeValue("Description"));
					
					if (Validator.isNotNull(description)) {
						// substringsBetween returns null when no token exists, which the null
						// check skips. Each token body ends at the first "]", so the JSON inside
						// must not contain that character. For example "x
						// [documentEntry:{'uuid':'u1','type':'path'}] y" yields the body
						// {'uuid':'u1','type':'path'}.
						String[] paths = StringUtils.substringsBetween(description, "[documentEntry:", "]");
						
						if (Validator.isNotNull(paths)) {
							for (String path : paths) {
								String value = landingImportFilePath(groupId, path, dlJournalArticlesFolderId);
								
								if (_log.isTraceEnabled()) {
									_log.trace("path: " + path);
									_log.trace("value: " + value);
								}
								
								// The whole token, brackets included, is swapped for the resolved
								// value; an unresolved file gives "", so the token simply
								// disappears from the description.
								description = StringUtil.replace(description, "[documentEntry:" + path + "]", value);
							}
							
						}
						
					}
					
					
					Attribute attrImage = element.attribute("Image");
					String image = HtmlUtil.unescape(element.attributeValue("Image"));
					
					if(Validator.isNotNull(image)) {
						// Only the first token in Image is used. If Image holds no token,
						// substringBetween returns null and landingImportFilePath returns "", so
						// the image is cleared.
						image = landingImportFilePath(groupId, StringUtils.substringBetween(image, "[documentEntry:", "]"), dlJournalArticlesFolderId);
					}
					
					Attribute attrCategories = element.attribute("Categories");
					String categories = HtmlUtil.unescape(element.attributeValue("Categories"));
					
					Attribute attrDisplayDate = element.attribute("DisplayDate");
					String displayDate = HtmlUtil.unescape(element.attributeValue("DisplayDate"));
					
					Attribute attrExpirationDate = element.attribute("ExpirationDate");
					String expirationDate = HtmlUtil.unescape(element.attributeValue("ExpirationDate"));
					
					Attribute attrCreateDate = element.attribute("CreateDate");
					String createDate = HtmlUtil.unescape(element.attributeValue("CreateDate"));
					
					Attribute attrModifiedDate = element.attribute("ModifiedDate");
					String modifiedDate = HtmlUtil.unescape(element.attributeValue("ModifiedDate"));
					
					//content
					element.remove(attrUuid);
					// Metadata attributes are stripped so that the serialized element carries only
					// the structured content fields that become the article body.
					element.remove(attrUrlTitle);

					// Unlike the other attributes, this one is removed only when it was present.
					if (Validator.isNotNull(attrRegistryEntryOldId)) {
						element.remove(attrRegistryEntryOldId);
					}
					element.remove(attrArticleId);
					element.remove(attrTitle);
					element.remove(attrDescription);
					element.remove(attrImage);
					element.remove(attrCategories);
					element.remove(attrDisplayDate);
					element.remove(attrExpirationDate);
					element.remove(attrCreateDate);
					element.remove(attrModifiedDate);
					
					// Renaming the element to root makes its serialized form usable directly as
					// the article content document.
					element.setName("root");
					
					String xmlContent = element.asXML();
					
					if (_log.isTraceEnabled()) {
						_log.trace("registryEntryOldId: " + registryEntryOldId);
						_log.trace("articleId: " + articleId);
						_log.trace("title: " + title);
						_log.trace("description: " + description);
						_log.trace("image: " + image);
						_log.trace("xmlContent: " + xmlContent);
					}
					
					// Tokens in the body are collected first and replaced afterwards. The map key
					// is the full token, so a token repeated in the content is stored once, though
					// it is resolved once per occurrence.
					String[] paths = StringUtils.substringsBetween(xmlContent, "[documentEntry:", "]");
					
					if (Validator.isNotNull(paths)) {
						for (String path : paths) {
							String value = landingImportFilePath(groupId, path, dlJournalArticlesFolderId);
							
							if (_log.isTraceEnabled()) {
								_log.trace("path: " + path);
								_log.trace("value: " + value);
							}
							
							replaces.put("[documentEntry:" + path + "]", value);
						}
						
					} else {
						_log.trace("Importando JournalArticle [NO CHANGES]: {urlTitle: " + urlTitle + "}");
					}
					
					if (!replaces.isEmpty()) {
						
						for (Map.Entry<String, String> entry : replaces.entrySet()) {
							String path = entry.getKey();
							String newPath = entry.getValue();
							
							// StringUtil.replace swaps every occurrence of the token, not just the
							// first.
							xmlContent = StringUtil.replace(xmlContent, path, newPath);
						}
						
					}
					
			        // Re-parsing checks that the content is still well-formed after the
			        // substitutions. A replacement value that breaks the XML throws
			        // DocumentException, which the inner catch handles by logging and skipping
			        // only this article.
			        Document doc = SAXReaderUtil.read(xmlContent);
			        String content = doc.getRootElement().asXML();
		        
			        // The registry key is RegistryEntryOldId when present, otherwise ArticleId;
			        // landingImportArticle uses it to decide whether the article was already
			        // imported.
			        landingImportArticle(
			        		companyId, groupId, userId,
			        		uuid,
			        		Validator.isNotNull(registryEntryOldId) ? registryEntryOldId : articleId, title, urlTitle,
			        		description, image,
			        		categories,
			        		displayDate, expirationDate,
			        		createDate, modifiedDate,
			        		content,
			        		structureId,
			        		searchInVocabularyIds,
			        		timeZone, locale,
			        		serviceContext,
			        		index++, total);
				} catch(DocumentException e) {
					// Errors are logged per article, so one bad article does not stop the loop.
					_log.error(e);
				}
				
			}
						
		} catch (DocumentException e) {
			_log.error(e);
		}
		
	}
	
	/**
	 * Import article 
	 * 
	 * @param companyId
	 * @param groupId
	 * @param userId
	 * @param uuid
	 * @param id
	 * @param title
	 * @param urlTitle
	 * @param description
	 * @param smallImageURL
	 * @param categories
	 * @param displayDateS
	 * @param expirationDateS
	 * @param createDateS
	 * @param modifiedDateS
	 * @param content
	 * @param structureId
	 * @param vocabularyIds
	 * @param timeZone
	 * @param locale
	 * @param serviceContext
	 * @param index
	 * @param total
	 */
	public static void landingImportArticle(
			long companyId, long groupId, long userId,
			String uuid,
			String id, String title, String urlTitle, String description,
			String smallImageURL, String categories,
			String displayDateS, String expirationDateS,
			String createDateS, String modifiedDateS,
			String content,
			long structureId,
			String vocabularyIds,
			TimeZone timeZone, Locale locale,
			ServiceContext serviceContext,
			int index, int total) {
		
		
		// These fixed values are passed unchanged to addArticle: folder 0, version 1.0, an empty
		// article id with autoArticleId set, and both neverExpire and neverReview true.
		long folderId = 0;
		long classPK = 0;
		double version = 1.0;
		String articleId = "";
		boolean autoArticleId = true;
		boolean neverExpire = true;
		boolean neverReview = true;
		boolean indexable = true;
		String layoutUuid = "";
		
		File smallImageFile = null;
		Map<String, byte[]> images = new HashMap<String, byte[]>();
		
		long[] groupIds = new long[] {groupId};
		new DefaultJournalContentUtil("", null);
		
		// The pattern carries no zone, so parsed dates use the JVM default time zone, while the
		// display and expiration calendars below use the timeZone argument. Source values must
		// look like "yyyy-MM-dd HH:mm:ss"; any other shape throws ParseException and the article
		// is skipped.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
		// The structure id doubles as the class type, so filterCategories can drop vocabularies
		// limited to other structures.
		long classTypePK = structureId;
		
		// StringUtil.split without a delimiter splits on commas. Category ids are set on the
		// shared serviceContext only when at least one name matched; otherwise whatever ids it
		// already holds are passed to addArticle unchanged.
		if (Validator.isNotNull(categories)) {
			String[] assetCategoryNames = StringUtil.split(categories);
			
			long[] assetCategoryIds = filterCategories(companyId, groupId, assetCategoryNames, vocabularyIds, "", classNameId, classTypePK, locale);
			
			if (!ArrayUtil.isEmpty(assetCategoryIds)) {
				serviceContext.setAssetCategoryIds(assetCategoryIds);
			}
			
		}
		
		String articleURL = urlTitle;

		// Title, description and URL title are turned into per-locale maps, as addArticle expects.
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		Map<Locale, String> friendlyURLMap = LocalizationUtil.getLocalizationMap(urlTitle);

		// This lookup runs outside the try below. A missing structure or one with no templates
		// throws here, out of this method and out of contentsImportsArticles, whose catches handle
		// only DocumentException.
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
		
		long ddmStructureId = ddmStructure.getStructureId();
		
		String ddmTemplateKey = ddmStructure.getTemplates().get(0).getTemplateKey();
		
		boolean smallImage = Validator.isNotNull(smallImageURL);
		
		// Empty content means nothing is created and no registry entry is written.
		if(Validator.isNotNull(content)) {
			try {
				Date displayDate = Validator.isNotNull(displayDateS) ? simpleDateFormat.parse(displayDateS) : null;
				Date expirationDate = Validator.isNotNull(expirationDateS) ? simpleDateFormat.parse(expirationDateS) : null;
				Date createDate = Validator.isNotNull(createDateS) ? simpleDateFormat.parse(createDateS) : null;
				Date modifiedDate = Validator.isNotNull(modifiedDateS) ? simpleDateFormat.parse(modifiedDateS) : null;
				
				// When no display date is given, the calendar keeps the current time in timeZone,
				// so the article is displayed from now.
				Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
				
				if (Validator.isNotNull(displayDate)) {
					displayCalendar.setTime(displayDate);
				}
				
				// Calendar.MONTH is zero-based (January is 0) and is passed to addArticle in that
				// form.
				int displayDateMonth = displayCalendar.get(Calendar.MONTH);
				int displayDateDay = displayCalendar.get(Calendar.DATE);
				int displayDateYear = displayCalendar.get(Calendar.YEAR);
				int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
				int displayDateMinute = displayCalendar.get(Calendar.MINUTE);
				
				Calendar expirationCalendar = Calendar.getInstance(timeZone, locale);
				
				if (Validator.isNotNull(expirationDate)) {
					expirationCalendar.setTime(expirationDate);
				}
				
				// Calendar.getInstance never returns null, so these always read the calendar;
				// without an expiration date they carry the current time, while neverExpire is
				// passed as true in every case.
				int expirationDateMonth = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MONTH);
				int expirationDateDay = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.DATE);
				int expirationDateYear = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.YEAR);
				int expirationDateHour = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.HOUR_OF_DAY);
				int expirationDateMinute = Validator.isNull(expirationCalendar) ? 0 : expirationCalendar.get(Calendar.MINUTE);

				// Review fields are left at zero because neverReview is passed as true.
				int reviewDateMonth = 0;
				int reviewDateDay = 0;
				int reviewDateYear = 0;
				int reviewDateHour = 0;
				int reviewDateMinute = 0;
				
				// The registry is searched by the old id within this group only. If an entity is
				// found, nothing else happens: existing articles are not updated, which makes a
				// repeated import skip articles it already created.
				JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds,
						id, JournalArticle.class.getName());
				
				//Si es nuevo
				if (Validator.isNull(journalArticle)) {
					
					_log.debug("Importando JournalArticle [NEW]: {urlTitle: " + urlTitle + "} (" + index + " de " + total + ")");
					
					journalArticle = JournalArticleLocalServiceUtil.addArticle(
							"", userId, groupId, folderId, 0, classPK, articleId, autoArticleId, version, titleMap, descriptionMap,
							friendlyURLMap, content, ddmStructureId, ddmTemplateKey,
							layoutUuid, displayDateMonth, displayDateDay, displayDateYear,
							displayDateHour, displayDateMinute, expirationDateMonth,
							expirationDateDay, expirationDateYear, expirationDateHour,
							expirationDateMinute, neverExpire, reviewDateMonth, reviewDateDay,
							reviewDateYear, reviewDateHour, reviewDateMinute, neverReview,
							indexable, smallImage, 0, 0, smallImageURL,
							smallImageFile, images, articleURL, serviceContext);
					
					// The typeSettings record where the entry came from. The articleId property is
					// the local variable, which is always empty here; the generated id is stored
					// separately through journalArticle.getArticleId().
					UnicodeProperties typeSettings = new UnicodeProperties();
					typeSettings.setProperty("import", "contents-structure");
					typeSettings.setProperty("uuid", uuid);
					typeSettings.setProperty("articleId", articleId);
					typeSettings.setProperty("urlTitle", urlTitle);
					// The registry entry maps the old id to the new article id, primary key and
					// uuid; this is the record that the lookup above finds on a later run.
					RegistryEntryLocalServiceUtil.addRegistryEntry(
							groupId, id, journalArticle.getArticleId(),
							journalArticle.getId(),
							journalArticle.getUuid(),
							JournalArticle.class.getName(),
							typeSettings.toString(), serviceContext);
					
					// Source dates, the small image URL and the URL title overwrite the values
					// stored at creation, and updateJournalArticle saves them in a second write.
					if (Validator.isNotNull(displayDate)) {
						journalArticle.setDisplayDate(displayDate);
					}
					
					if (Validator.isNotNull(createDate)) {
						journalArticle.setCreateDate(createDate);
					}
					
					if (Validator.isNotNull(modifiedDate)) {
						journalArticle.setModifiedDate(modifiedDate);
					}
					
					if (Validator.isNotNull(smallImageURL)) {
						journalArticle.setSmallImage(true);
						journalArticle.setSmallImageURL(smallImageURL);
					}
					
					if (Validator.isNotNull(urlTitle)) {
						journalArticle.setUrlTitle(urlTitle);
					}
					
					journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
					
					// Reindexing after the second write lets search reflect the overwritten dates
					// and URL title.
					Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
					indexer.reindex(journalArticle);
				}
				
			} catch (Exception e) {
				// Any failure abandons this article only. A failure after addRegistryEntry leaves
				// the article registered, so a later run will not retry it.
				_log.error(e);
			}
			
		}
		
	}
	
	/**
	 * Import article link
	 * 
	 * @param groupId
	 * @param path
	 * @param dlJournalArticlesFolderId
	 * @return
	 */
	public static String landingImportFilePath(long groupId, String path, long dlJournalArticlesFolderId) {
		// The result stays "" when the path is empty, the JSON cannot be parsed, no file is found,
		// or the type is neither "path" nor "json".
		String value = "";
		
		if(Validator.isNotNull(path)) {
			try {
				// The path is a token body as written by articleReplaceImportPath or
				// articleReplacesImportsPaths, with keys such as registryEntryOldId, uuid,
				// fileEntryId, fileName, extension and type.
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(path);

				String registryEntryOldId = jsonObject.getString("registryEntryOldId");
				String uuid = jsonObject.getString("uuid");
				long fileEntryId = jsonObject.getLong("fileEntryId");
				String fileName = jsonObject.getString("fileName");
				String extension = jsonObject.getString("extension");
				String type = jsonObject.getString("type");
				
				if (_log.isTraceEnabled()) {
					_log.trace("registryEntryOldId: " + registryEntryOldId);
					_log.trace("uuid: " + uuid);
					_log.trace("fileEntryId: " + fileEntryId);
					_log.trace("fileName: " + fileName);
					_log.trace("extension: " + extension);
				}
				
				// Resolution order: registry entry by old id, then registry entry keyed by the
				// uuid, then a file in the articles folder titled "<fileEntryId>.<extension>". For
				// example, fileEntryId 1234 with extension pdf looks for the title "1234.pdf".
				DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, registryEntryOldId, DLFileEntry.class.getName());
				
				if (Validator.isNull(dlFileEntry)) {
					dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, uuid, DLFileEntry.class.getName());
				}
				
				if (Validator.isNull(dlFileEntry)) {
					_log.trace("FILE NOT IN RegisterBackup");
					String title = fileEntryId + "." + extension;
					dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, dlJournalArticlesFolderId, title);
				} else {
					_log.trace("File IN RegisterBackup");
				}
				
				if (Validator.isNotNull(dlFileEntry)) {
				
					// "path" yields a document URL for links and src attributes; "json" yields the
					// JSON form used by structured document fields.
					switch(type) {
						case "path":
							value = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);
							
							break;
						case "json":
							value = DLFileEntryUtil.convertDLFileEntryToJson(dlFileEntry, "document-library");
							
							break;
					}
					
				}
				
				
			} catch (JSONException e) {
				_log.error(e);
			}
		
		}
		
		return value;
	}

	/**
	 * Looks up a registry entry whose new id is the JSON's uuid and, if found, replaces the whole
	 * JSON with a "[registryEntry:{...,'type':'json'}]" token carrying the old id. The input is
	 * returned unchanged when it cannot be parsed or no entry exists.
	 */
	public static String landingReplaceImportJson(long groupId, String json) {
		String newPath = json;
		
		try {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
			
			String uuid = jsonObject.getString("uuid");
			
			RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, uuid, DLFileEntry.class.getName());
			
			_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
			
			if (Validator.isNotNull(registryEntry)) {
				newPath = "[registryEntry:{'registryEntryOldId':'" + registryEntry.getRegistryEntryOldId() + "', 'type':'json'}]";
			}
			
		} catch(JSONException e) {
			
		}
				
		return newPath;
	}
	
	/**
	 * Returns true only when the string parses as a JSON object; any JSONException means false.
	 */
	public static boolean isJsonObject(String json) {
		boolean isJsonObject = false;
		
		try {
			JSONFactoryUtil.createJSONObject(json);
			
			isJsonObject = true;
		}catch(JSONException e) {
			
		}
		
		return isJsonObject;
	}
	
	/**
	 * Converts one field value, either a URL containing "/documents" or a document JSON with
	 * groupId and uuid, into a documentEntry token of type 'path' or 'json'. Both checks run in
	 * order, so a value matching both ends with the JSON result. The found file is always added to
	 * dlFileEntries when it has no registry entry, but only with includeAllDocuments when it does;
	 * contains() keeps the list free of duplicates.
	 */
	public static String articleReplaceImportPath(
			long groupId, String value, 
			List<DLFileEntry> dlFileEntries, boolean includeAllDocuments) {
		String newPath = value;
		
		try {
			if (StringUtils.contains(value, "/documents")) {
				_log.trace("Href: " + value);
				
				DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, value);
				
				_log.trace("dlFileEntry: " + Validator.isNotNull(dlFileEntry));
				
				if (Validator.isNotNull(dlFileEntry)) {
					RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());
					
					_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
					
					if (Validator.isNotNull(registryEntry)) {
						// The token includes registryEntryOldId only when the file itself came
						// from an import, so landingImportFilePath can resolve it by old id first
						// and fall back to uuid or title otherwise.
						newPath = "[documentEntry:{'registryEntryOldId':'"+ registryEntry.getRegistryEntryOldId() +"', 'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'path'}]";
						if (includeAllDocuments && !dlFileEntries.contains(dlFileEntry)) {
							dlFileEntries.add(dlFileEntry);
						}
					} else {
						newPath = "[documentEntry:{'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'path'}]";
						if (!dlFileEntries.contains(dlFileEntry)) {
							dlFileEntries.add(dlFileEntry);
						}					
					}
					
				}
				
			}
			
			if (isJsonObject(value)) {
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(value);
				jsonObject.getLong("classPK");
				long jsonGroupId = jsonObject.getLong("groupId");
				String jsonUuid = jsonObject.getString("uuid");
				
				// The JSON is rebuilt as a document path so that the same URL lookup applies;
				// groupId 20121 with uuid abc gives "/documents/20121/abc".
				String path = "/documents/" + jsonGroupId + "/" + jsonUuid;
				
				DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, path);
				
				if (Validator.isNotNull(dlFileEntry)) {
					RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

					_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
					
					if (Validator.isNotNull(registryEntry)) {
						// Type 'json' tells landingImportFilePath to restore a JSON value rather
						// than a URL.
						newPath = "[documentEntry:{'registryEntryOldId':'"+ registryEntry.getRegistryEntryOldId() +"', 'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'json'}]";
						if (includeAllDocuments && !dlFileEntries.contains(dlFileEntry)) {
							dlFileEntries.add(dlFileEntry);
						}
					} else {
						newPath = "[documentEntry:{'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'json'}]";
						if (!dlFileEntries.contains(dlFileEntry)) {
							dlFileEntries.add(dlFileEntry);
						}					
					}
					
				}
				
			}
			
		} catch(Exception e) {
			// On any error the value is returned as computed so far, usually the unchanged input.
			_log.error(e);
		}
		
		
		return newPath;
	}
	
	/**
	 * Scans href, src and data-track attribute values in three passes and maps each value
	 * containing "/documents" to a documentEntry token of type 'path'. The caller applies the
	 * returned map to the content. Files are added to dlFileEntries under the same rule as in
	 * articleReplaceImportPath. A path seen twice maps to the same token, so the map holds one
	 * entry for it.
	 */
	public static Map<String, String> articleReplacesImportsPaths(
			long groupId, String xmlContent,
			List<DLFileEntry> dlFileEntries,
			boolean includeAllDocuments) {
		
		Map<String, String> replaces = new HashMap<String, String>();
		
		// The lazy group stops at the next double quote, so only double-quoted attributes are
		// matched; single-quoted or unquoted values are left alone.
		Pattern patternLinks = Pattern.compile("href=\"(.*?)\"");
        Matcher matcherLinks = patternLinks.matcher(xmlContent);
        
        _log.trace("Hrefs: ");
        
        while (matcherLinks.find()) {
        	try {
	        	String path = matcherLinks.group(1);
	        	if (StringUtils.contains(path, "/documents")) {
	        		_log.trace("Href: " + path);
	        		
	        		DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, path);
	        		
	        		_log.trace("dlFileEntry: " + Validator.isNotNull(dlFileEntry));
	        		
	        		if (Validator.isNotNull(dlFileEntry)) {
	        			RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

	    				_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
	    				
	    				if (Validator.isNotNull(registryEntry)) {
	    					replaces.put(path, "[documentEntry:{'registryEntryOldId':'"+ registryEntry.getRegistryEntryOldId() +"', 'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'path'}]");
	        				if (includeAllDocuments && !dlFileEntries.contains(dlFileEntry)) {
	        					dlFileEntries.add(dlFileEntry);
	        				}
	    				} else {
	    					replaces.put(path, "[documentEntry:{'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'path'}]");
	    					if (!dlFileEntries.contains(dlFileEntry)) {
	        					dlFileEntries.add(dlFileEntry);
	        				}
	    				}
	    				
	        		}
	        		
	        	}
        	} catch(Exception e) {
        		// Errors are caught per matched value, so one unresolvable link does not stop the
        		// scan.
        		_log.error(e);
        	}
        }

        Pattern patternImages = Pattern.compile("src=\"(.*?)\"");
        Matcher matcherImages = patternImages.matcher(xmlContent);
        
        _log.trace("Srcs: ");
        
        while (matcherImages.find()) {
        	try {
	        	String path = matcherImages.group(1);
	        	if (StringUtils.contains(path, "/documents")) {
	        		_log.trace("src: " + path);
	        		
	        		DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, path);
	        		
	        		_log.trace("dlFileEntry: " + Validator.isNotNull(dlFileEntry));
	        		
	        		if (Validator.isNotNull(dlFileEntry)) {
	        			RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

	    				_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
	    				
	    				if (Validator.isNotNull(registryEntry)) {
	    					replaces.put(path, "[documentEntry:{'registryEntryOldId':'"+ registryEntry.getRegistryEntryOldId() +"', 'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'path'}]");
	    					if (includeAllDocuments && !dlFileEntries.contains(dlFileEntry)) {
	        					dlFileEntries.add(dlFileEntry);
	        				}
	    				} else {
	    					replaces.put(path, "[documentEntry:{'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'path'}]");
	        				if (!dlFileEntries.contains(dlFileEntry)) {
	        					dlFileEntries.add(dlFileEntry);
	        				}
	    				}
	    				
	        		}
	        		
	        	}
        	} catch(Exception e) {
        		_log.error(e);
        	}
        }
        
        // data-track values get the same treatment as links and images.
        Pattern patternDataTracks = Pattern.compile("data-track=\"(.*?)\"");
        Matcher matcherDataTracks = patternDataTracks.matcher(xmlContent);
        
        _log.trace("DataTracks: ");
        
        while (matcherDataTracks.find()) {
        	try {
	        	String path = matcherDataTracks.group(1);
	        	if (StringUtils.contains(path, "/documents")) {
	        		_log.trace("Href: " + path);
	        		
	        		DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryCurrentScope(groupId, path);
	        		
	        		_log.trace("dlFileEntry: " + Validator.isNotNull(dlFileEntry));
	        		
	        		if (Validator.isNotNull(dlFileEntry)) {
	        			RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(dlFileEntry.getUuid()), DLFileEntry.class.getName());

	    				_log.trace("registryEntry: " + Validator.isNotNull(registryEntry));
	    				
	    				if (Validator.isNotNull(registryEntry)) {
	    					replaces.put(path, "[documentEntry:{'registryEntryOldId':'"+ registryEntry.getRegistryEntryOldId() +"', 'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'path'}]");
	    					if (includeAllDocuments && !dlFileEntries.contains(dlFileEntry)) {
	        					dlFileEntries.add(dlFileEntry);
	        				}
	    				} else {
	    					replaces.put(path, "[documentEntry:{'uuid':'"+ dlFileEntry.getUuid() +"', 'fileEntryId':'"+ dlFileEntry.getFileEntryId() +"', 'fileName':'"+ dlFileEntry.getFileName() +"', 'extension':'"+ dlFileEntry.getExtension() +"', 'type':'path'}]");
	        				if (!dlFileEntries.contains(dlFileEntry)) {
	        					dlFileEntries.add(dlFileEntry);
	        				}
	    				}
	    				
	        		}
	        		
	        	}
        	}catch(Exception e) {
        		_log.error(e);
        	}
        }
        
		
        return replaces;
	}
	
	public static Object getValueFromMap(
			String key, String type,
			Object defaultValue,
			Locale locale, TimeZone timeZone,
			String dateFormat, Map<String, List<String>> map) {
		
		// Only the first list value is used. A missing key returns defaultValue without
		// conversion, and an empty list gives "", which getValueFromString also maps to
		// defaultValue.
		return map.containsKey(key)
				? getValueFromString("", type, defaultValue, locale, timeZone, dateFormat, getFirstValueFromList(map.get(key)))
				: defaultValue;
				
	}
	
	public static Object getValueFromMap(
			String id, 
			String key, String type,
			Object defaultValue,
			Locale locale, TimeZone timeZone,
			String dateFormat, Map<String, List<String>> map) {
		
		// Same as the overload above, but passes the caller's id through to getValueFromString.
		return map.containsKey(key)
				? getValueFromString(id, type, defaultValue, locale, timeZone, dateFormat, getFirstValueFromList(map.get(key)))
				: defaultValue;
				
	}
	
	public static Object getValueFromString(
			String type, Object defaultValue,
			Locale locale, TimeZone timeZone,
			String dateFormat, String value) {
		// Delegates with an empty id.
		return getValueFromString("", type, defaultValue, locale, timeZone, dateFormat, value);
	}

	public static Object getValueFromString(
			String id,
			String type, Object defaultValue,
			Locale locale, TimeZone timeZone,
			String dateFormat, String value) {
		// The date format is built from dateFormat, locale and timeZone on every call, even when
		// type is not "Date", so dateFormat must be a valid pattern for every call.
		DateFormat df = DateFormatFactoryUtil.getSimpleDateFormat(dateFormat, locale, timeZone);
		
	    Object valueObj = null;
	    
	    try {
	        // A null or empty value returns defaultValue for every type. A date or JSON parse
	        // error is logged and null is returned instead of defaultValue, so callers must handle
	        // null.
	        switch (type) {
	            case "String":
	                valueObj = Validator.isNotNull(value) ? value : defaultValue;
	                break;
	            case "Date":
	                valueObj = Validator.isNotNull(value) ? df.parse(value) : defaultValue;
	                break;
	            case "Double":
	                // GetterUtil turns non-numeric text into 0 rather than throwing; "abc" with
	                // type Long gives 0L, not defaultValue.
	                valueObj = Validator.isNotNull(value) ? Double.valueOf(GetterUtil.getDouble(value)) : defaultValue;
	                break;
	            case "Long":
	                valueObj = Validator.isNotNull(value) ? Long.valueOf(GetterUtil.getLong(value)) : defaultValue;
	                break;
	            case "Integer":
	                valueObj = Validator.isNotNull(value) ? Integer.valueOf(GetterUtil.getInteger(value)) : defaultValue;
	                break; 
	            case "UnicodeProperties":
	                if (Validator.isNotNull(value)) {
	                	// The middle dot serves as a line separator in the source; "a=1·b=2"
	                	// becomes "a=1\nb=2". Zero-width characters and the byte order mark are
	                	// stripped, line endings are normalized, and a trailing newline is removed
	                	// before loading.
	                	value = StringUtil.replace(value, "·", "\n");
	                    value = value.replaceAll("[\\u200B\\u200C\\u200D\\u200E\\u200F\\uFEFF]", "");
	                    value = value.replace("\r\n", "\n").replace("\r", "\n");
	                    value = StringUtils.removeEnd(value, "\n");
	                    
	                    try {	                    
	                        UnicodeProperties unicodeProperties = new UnicodeProperties();
	                        unicodeProperties.load(value);
	            		
	                        valueObj = unicodeProperties;
	           
	                    } catch (Exception e) {
	                        String message = "Error UnicodeProperties";
	                        // A load failure is recorded in the shared static
	                        // ImportsUtil.importErrors list, tagged with the CalendarBooking class
	                        // name, and the default value is returned.
	                        ImportError importError = new ImportError(ImportError.ERROR, CalendarBooking.class.getName(), message);
					    	
					    	ImportsUtil.importErrors.add(importError);
							
							valueObj = defaultValue;
	                    }
	                } else {
	                    valueObj = defaultValue;
	                }
	                
	                break;
	            case "JSONObject":
	                if (Validator.isNotNull(value)) {
	                    String json = value;
	                    
	                    JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
	                           
	                    valueObj = jsonObject;
	                } else {
	                    valueObj = defaultValue;
	                }
	                
	                break;
	            case "Boolean":
	                valueObj = defaultValue;
	                
	                if (Validator.isNotNull(value)) {
	                	// "yes" and "no" are replaced anywhere in the string before GetterUtil
	                	// parses it, so "yes" gives true; any text GetterUtil does not recognize
	                	// gives false.
	                	value = StringUtil.replace(value, new String[] {"yes", "no"}, new String[] {"true", "false"});
	                    valueObj = GetterUtil.getBoolean(value);
	                } 
	                
	                break;
	            case "Array":
	                // "a|b|c" becomes a three-element array.
	                valueObj = Validator.isNotNull(value) ? StringUtil.split(value, "|") : defaultValue;
	                break;
	            default:
	                // An unknown type behaves like "String".
	                valueObj = Validator.isNotNull(value) ? value : defaultValue; 
	                break;
	        } 
	        
	        _log.trace("getValueFromString{type: " + type +", dateFormat: "+dateFormat+", value: " + value + "}");
	    } catch (ParseException e) {
	    	_log.error("dateFormat: " + dateFormat);
	        _log.error(e);
	    } catch (JSONException e) {
	    	_log.error(e);
	    }
	    
	    return valueObj;
	}
	
	/**
	 * Returns "" for a null or empty list, which callers treat as no value.
	 */
	private static String getFirstValueFromList(List<String> list) {
		String value = "";
		
		if(Validator.isNotNull(list) && list.size() > 0)
			value = list.get(0);
		
		return value;
	}
	
	/**
	 * Each string must be a plain number: Long.parseLong throws NumberFormatException on anything
	 * else. The output has the same length and order as the input.
	 */
	public static long[] getLongValues(String[] input) {
	   long[] values = new long[input.length];

	   for (int i = 0; i < input.length; i++) {
		   values[i] = Long.parseLong(input[i]);
	   }

	   return values;
	}
	
	/**
	 * Returns an 8-character random alphanumeric string.
	 */
	public static String getStringRandom(int longitud) {
		
		return  RandomStringUtils.randomAlphanumeric(8); 
	}
	
	
	public static List<String> printMatches(String text, String regex) {
		
		// Create a Pattern object
		Pattern pattern = Pattern.compile(regex);
		
		// Create a Matcher object
		Matcher matcher = pattern.matcher(text);
		
		// Collect every match
		List<String> anchors = new ArrayList<String>();
		
		// group() with no index returns the whole match, not a capture group; with no matches the
		// list is empty.
		while (matcher.find()) {
			anchors.add(matcher.group());
		}
		
		return anchors;
	}
	
	public static String printMatchesHref(String text, String regex) {
		
		// Create a Pattern object
		Pattern pattern = Pattern.compile(regex);
		
		// Create a Matcher object
		Matcher matcher = pattern.matcher(text);
		
		// Return the first match, or an empty string
		String anchor = "";
		
		// Only the first whole match is returned; "" when the text has none.
		if (matcher.find()) {
			return matcher.group();
		}
		
		return anchor;
	}
	
	/**
	 * Logs every entry at info level; a null map logs only the header line.
	 */
	public static void printMap(Map<String, String> map) {	
		_log.info("printMap");

		if (Validator.isNotNull(map)) {
			for(Map.Entry<String, String> entry : map.entrySet()) {
				_log.info("key: " + entry.getKey() + ", value: " + entry.getValue());
			}

		}
		
	}

	/**
	 * Logs each key with the size and contents of its list at info level.
	 */
	public static void printMapContents(Map<String, List<String>> map) {
		_log.info("printMapContents");

		if (Validator.isNotNull(map)) {
			for(Map.Entry<String, List<String>> entry : map.entrySet()) {
				_log.info("key: " + entry.getKey() + ", size: " + entry.getValue().size() + ", values: " + entry.getValue());
			}

		}
		
	}
	
	public static String cleanWordChars(String text) {
		String source = text;
	    // Each match is exactly one typographic character from the set: dashes, curly quotes,
	    // bullet and ellipsis.
	    Pattern p = Pattern.compile("([–—‘’“”•…]){1,1}", Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(source);
	    StringBuffer sb = new StringBuffer();
	    while (m.find()) {
	        String g = m.group(1);
	        if (g.equals("–") || g.equals("—")) {
	            // appendReplacement copies the text before the match and appends the replacement;
	            // none of the replacement strings contain "$" or "\", which it would treat
	            // specially. For example, an ellipsis after "Hi" becomes "Hi...".
	            m.appendReplacement(sb, "-");
	        } else if (g.equals("‘") || g.equals("’")) {
	            m.appendReplacement(sb, "'");
	        } else if (g.equals("“") || g.equals("”")) {
	            m.appendReplacement(sb, "\"");
	        } else if (g.equals("•")) {
	            m.appendReplacement(sb, "*");
	        } else if (g.equals("…")) {
	            m.appendReplacement(sb, "...");
	        }
	    }
	    // appendTail copies the text after the last match; without it the end of the string would
	    // be lost.
	    m.appendTail(sb);
	    return sb.toString();
	}

	public static String stripNonValidXMLCharacters(String in) {
	    // Returns null, not "", for both null and empty input.
	    if (in == null || ("".equals(in))) return null; // vacancy test.
	    
	    StringBuffer out = new StringBuffer(in); // Used to hold the output.
	    
	    char current; // Used to reference the current character.
	    
	    for (int i = 0; i < out.length(); i++) {
	        current = out.charAt(i);

	        if (current == 0x1)
				out.setCharAt(i, '-');

		    if (current == 0x2)
				out.setCharAt(i, '-');
		    
		    if (current == 0x3)
				out.setCharAt(i, '-');

		    if (current == 0x4)
				out.setCharAt(i, '-');

		    if (current == 0x5)
				out.setCharAt(i, '-');

		    if (current == 0x6)
				out.setCharAt(i, '-');

		    if (current == 0x7)
		        out.setCharAt(i, '-');

		    if (current == 0x8)
		        out.setCharAt(i, '-');
	    }
	    
	    return out.toString();
	}
	
	public static String[] generateTags(long userId, long groupId, String[] tags, ServiceContext serviceContext) {
		String[] listTags = tags;
		String[] tagNames = new String[0];
	
		try {
			if (Validator.isNotNull(listTags) && listTags.length > 0) {
				// This sets guest permissions on the caller's serviceContext, and it stays set
				// after the method returns.
				serviceContext.setAddGuestPermissions(true);
				
				for (String tag : listTags) {
					_log.debug("tag: " + tag);
					
					String tagToInsert = tag;
	
					try {
						// A duplicate tag is ignored and its name is still returned. An invalid
						// name (AssetTagException) is normalized and retried, and the normalized
						// name is the one returned.
						AssetTagLocalServiceUtil.addTag(userId, groupId, tagToInsert, serviceContext);
					 } catch (DuplicateTagException e) {
						 _log.debug(e);
					 } catch(AssetTagException e) {
						tagToInsert = FriendlyURLNormalizerUtil.normalizeWithPeriodsAndSlashes(tagToInsert);
						
						_log.debug("tagNormalize: " + tagToInsert);
						
						try {
							// A PortalException or SystemException from this retry, other than a
							// duplicate, leaves the loop through the outer catches, so the
							// remaining tags are skipped and only the names collected so far are
							// returned.
							AssetTagLocalServiceUtil.addTag(userId, groupId, tagToInsert, serviceContext);
						 } catch (DuplicateTagException ex) {
							_log.debug(e);
						 }
						
					} catch(Exception e) {
		                // Other failures are logged, and the name is still added to the result.
		                _log.error(e);
	
		            }
					
		            // The result keeps first-seen order without duplicates; null or empty input
		            // gives an empty array.
		            if (!ArrayUtil.contains(tagNames, tagToInsert)) {	
		            	tagNames = ArrayUtil.append(tagNames, tagToInsert);
		            }
				}    
				
			}
	
		} catch (PortalException e) {
			_log.error(e);
		} catch (SystemException e) {
			_log.error(e);
		}
		
		return tagNames;
	}
	
	/**
	 * For each vocabulary id in the comma-separated list, ensures that every name exists as a
	 * top-level category in that vocabulary and creates the missing ones. The list must not be
	 * null. Ids that are not numeric turn into 0 and match no vocabulary, so they are skipped.
	 */
	public static void buildVocabularyCategories(
			long companyId, long userId,
			String[] assetCategoryNames,
			String vocabulariesIds,
			ServiceContext serviceContext) 
			throws NumberFormatException, SystemException {
		
		_log.trace("buildVocabularyCategories");
		_log.trace("assetCategoryNames: " + StringUtil.merge(assetCategoryNames));
		_log.trace("vocabulariesIds: " + vocabulariesIds);
		
		String[] vocabularies = vocabulariesIds.split(",");

		for (String vocabulary : vocabularies) {
			long vocabularyId = GetterUtil.getLong(vocabulary);
			
			AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(GetterUtil.getLong(vocabularyId));
			
			if (Validator.isNotNull(assetVocabulary)) {
				
				for (String assetCategoryName : assetCategoryNames) {
					try {
						// Parent id 0 restricts the lookup to top-level categories of the
						// vocabulary's own group, so a name used only for a child category still
						// gets a new top-level one.
						AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchCategory(assetVocabulary.getGroupId(), 0, assetCategoryName, vocabularyId);
						
						if (Validator.isNull(assetCategory)) {
							assetCategory = AssetCategoryLocalServiceUtil.addCategory(userId, assetVocabulary.getGroupId(), assetCategoryName, vocabularyId, serviceContext);
						}
						
					} catch (Exception e) {
						// Errors are caught per name, so one failed category does not stop the
						// others.
						_log.error(e);
					}
					
				}			
				
			}
            
		}
        
	}
	
	/**
	 * Filter categories from assetVocabularies
	 * 
	 * @param companyId
	 * @param groupId
	 * @param assetCategoryNames
	 * @param vocabulariesIds
	 * @param importInlineCategories
	 * @return
	 * @throws NumberFormatException
	 * @throws SystemException
	 */
	public static long[] filterCategories(
			long companyId, long groupId,
			String[] assetCategoryNames,
			String vocabulariesIds,
			String importInlineCategories,
			long classNameId, long classTypeId,
			Locale locale) throws NumberFormatException, SystemException {
		if (_log.isTraceEnabled()) {
			_log.trace("filterCategories");
			_log.trace("assetCategoryNames: " + StringUtil.merge(assetCategoryNames));
			_log.trace("vocabulariesIds: " + vocabulariesIds);
			_log.trace("importInlineCategories: " + importInlineCategories);
			_log.trace("classNameId: " + classNameId);
			_log.trace("classTypeId: " + classTypeId);
			_log.trace("locale: " + locale);
		}
		
		// Candidates come from one source only, chosen in this order: the listed vocabularies,
		// else the children of the listed parent categories, else every vocabulary of the group.
		// Returned ids are not deduplicated, so a vocabulary listed twice or a repeated name can
		// add the same id more than once.
		long[] assetCategoryIds = new long[0];
		
		List<AssetCategory> assetCategories = new ArrayList<AssetCategory>();
		
		if (Validator.isNotNull(vocabulariesIds)) {
			// Empty entries such as the middle of "12,,34" are skipped, but any non-numeric entry
			// throws NumberFormatException out of the method.
			String[] vocabularies = vocabulariesIds.split(",");
			
			for (String vocabularyId : vocabularies) {
				if(Validator.isNotNull(vocabularyId)) {
					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(Long.parseLong(vocabularyId));
					
					if (Validator.isNotNull(assetVocabulary)) {
						// The -1 bounds request all of the vocabulary's categories without paging.
						List<AssetCategory> vocabularyCategories = AssetCategoryLocalServiceUtil.getVocabularyCategories(Long.parseLong(vocabularyId), -1, -1, null);
			
						assetCategories.addAll(vocabularyCategories);
					}
				}
			}
			
		} else if (Validator.isNotNull(importInlineCategories)) {
			// Unlike the vocabulary list, empty entries here are not skipped and reach
			// Long.parseLong.
			String[] parentCategoryIds = importInlineCategories.split(",");
			
            for (String parentCategoryId : parentCategoryIds) {                       
            	assetCategories.addAll(AssetCategoryLocalServiceUtil.getChildCategories(Long.parseLong(parentCategoryId)));
            }
            
        } else {
			List<AssetVocabulary> assetVocabularies = AssetVocabularyLocalServiceUtil.getGroupsVocabularies(new long[] {groupId});
			
			for (AssetVocabulary assetVocabulary : assetVocabularies) {
				assetCategories.addAll(assetVocabulary.getCategories());
			}
		}
		
		for (AssetCategory assetCategory : assetCategories) {
			AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(assetCategory.getVocabularyId());
			
			long[] requiredClassNameIds = assetVocabulary.getRequiredClassNameIds();
			long[] selectedClassNameIds = assetVocabulary.getSelectedClassNameIds();
			long[] selectedClassTypePKs = assetVocabulary.getSelectedClassTypePKs();
			
			if(_log.isTraceEnabled()) {
				_log.trace("assetVocabulary: " + assetVocabulary.getName());
				_log.trace("requiredClassNameIds: " + StringUtil.merge(requiredClassNameIds));
				_log.trace("selectedClassNameIds: " + StringUtil.merge(selectedClassNameIds));
				_log.trace("selectedClassTypePKs: " + StringUtil.merge(selectedClassTypePKs));
			}
			
			// A category is skipped when its vocabulary restricts asset types and this type is not
			// among them: required class names must include 0 or classNameId, selected class names must
			// include -1, 0 or classNameId, and selected type PKs must include -1 or classTypeId
			// (checked only when classTypeId is non-zero).
			if (!ArrayUtil.isEmpty(requiredClassNameIds) && !ArrayUtil.contains(requiredClassNameIds, 0L) && !ArrayUtil.contains(requiredClassNameIds, classNameId) 
					|| (!ArrayUtil.isEmpty(selectedClassNameIds) && !ArrayUtil.contains(selectedClassNameIds, -1) && !ArrayUtil.contains(selectedClassNameIds, 0L) && !ArrayUtil.contains(selectedClassNameIds, classNameId))
					|| (!ArrayUtil.isEmpty(selectedClassTypePKs) && !ArrayUtil.contains(selectedClassTypePKs, -1) && Validator.isNotNull(classTypeId) && !ArrayUtil.contains(selectedClassTypePKs, classTypeId))) {
				
				continue;
				
			}
			
			for (String assetCategoryName : assetCategoryNames) {
				_log.trace("assetCategoryName: {value: " + assetCategoryName + ", isXML: " + Validator.isXml(assetCategoryName) + "}");
				
				// A name that is an XML document is read as a localized name. The text of its Name
				// or name element for this locale replaces it, only for this comparison.
				if (Validator.isXml(assetCategoryName) && StringUtil.startsWith(assetCategoryName, "<?xml")) {
					try {
						Document doc = SAXReaderUtil.read(assetCategoryName);
				        Element root = doc.getRootElement();
				        Node nameNode = getSingleElement(root, "Name", locale);
				        
				        if (Validator.isNull(nameNode)) {
				        	nameNode = getSingleElement(root, "name", locale);
				        }
				        
				        Element nameElement = (Element) nameNode;
				        
				        _log.trace("nameElement: " + nameElement);
				        
				        if (Validator.isNotNull(nameElement) && Validator.isNotNull(nameElement.getText())) {
					        assetCategoryName = nameElement.getText();
				        }

					} catch (Exception e) {
						_log.error(e);
					}
				}
				
				_log.trace("compare: {assetCategoryName:" + assetCategoryName + ", assetCategory.getTitle(locale):" + assetCategory.getTitle(locale));
				
				// Matching is exact and case-sensitive against the category title in this locale.
				if (Objects.equals(assetCategoryName, assetCategory.getTitle(locale))) {
					assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
				}
				
			}
			
		}
		
		return assetCategoryIds;
	}
	
	public static String updatePathFiles(long groupId, long folderIdImg, String value) {
		String modifyText = value;
		
		List<String> allMatches = new ArrayList<String>();
		
		// Every self-closing img tag on a single line is removed before paths are rewritten, so
		// images referenced that way are dropped rather than relinked.
		Pattern pattern = Pattern.compile("\\<img.*?\\/\\>");
        Matcher matcher = pattern.matcher(modifyText);
        
        while (matcher.find()) {
        	String extractedName = matcher.group();
            allMatches.add(extractedName);
        }
        
        for (String s : allMatches) {
        	modifyText = modifyText.replace(s, "");
        }

        value = modifyText;
        FileEntry archivo=null;
        String buffer = "";
        String modifyTextChangeSrc = value;
        // A value matches when it contains a "/" and ends with three word characters, optionally
        // followed by spaces. Group 2 is the text before the first "/", and group 3 is everything
        // after it.
        Pattern patternChangeSrc = Pattern.compile("(src|href)=\"(.*?)/(.*?.\\w{3}\\s*)\"");
        Matcher matcherChangeSrc = patternChangeSrc.matcher(modifyTextChangeSrc);
        
        while (matcherChangeSrc.find()) {
        	String extractedName = matcherChangeSrc.group(3);
        	String onlyName = "";
			try {
						
				// Group 3 is URL-decoded and its last segment is used as the file title;
				// "docs/My%20File.pdf" gives "My File.pdf", which is looked up in folderIdImg.
				onlyName = URLDecoder.decode(extractedName, "UTF-8");
				onlyName = onlyName.trim();
				
		        String splittedName[] = onlyName.split("/");	        	
	            
	            if(splittedName != null && splittedName.length > 0){
					
					_log.trace("Nombre de archivo final: "+splittedName[splittedName.length -1]);
	
					String fileName = splittedName[splittedName.length -1];
					
					archivo = DLAppLocalServiceUtil.getFileEntry(groupId, folderIdImg, fileName);
					 
					
					buffer = "/documents/" + archivo.getGroupId()+"/"+archivo.getFolderId()+"/"+archivo.getTitle();
					
					// String.replace swaps every occurrence of the original path for
					// "/documents/<groupId>/<folderId>/<title>"; when the file is not found, the
					// catches leave the text unchanged.
					value = value.replace(matcherChangeSrc.group(2) + "/" +matcherChangeSrc.group(3), buffer);
				
	            }
			} catch (NoSuchFileEntryException e) {
				
			} catch (PortalException e) {
				
			} catch (SystemException e) {
				
			} catch (UnsupportedEncodingException e) {
				
			} catch (Exception e) {
				
			}
        
        }
        
		return value;
	}
	
	/**
	 * Rewrites href and src values to document library paths found by file name in dlFolderIds.
	 * When virtualHost is set, values whose domain differs from it are skipped. Values whose last
	 * segment has no extension are also skipped. Per-value errors are ignored silently.
	 */
	public static String updatePathFilesClean(long groupId, String virtualHost, long[] dlFolderIds, String value) {
		_log.trace("updatePathFilesClean: " + StringUtil.shorten(value));
		
		String data = value;
		
		Map<String, String> replaces = new HashMap<String, String>();
		
		Pattern patternLinks = Pattern.compile("href=\"(.*?)\"");
        Matcher matcherLinks = patternLinks.matcher(data);
        
        _log.trace("Links: ");
        
        while (matcherLinks.find()) {
        	String path = matcherLinks.group(1);
        	_log.trace("path: " + path);
        	
        	try {
        		// A value such as "/web/site/files/report.pdf" splits into segments whose last
        		// one, "report.pdf", carries the extension and becomes the search key.
        		String splittedName[] = path.split("/");        		
        		
        		if (Validator.isNotNull(virtualHost) && path.indexOf("/") > -1) {
	        		String domain = HttpComponentsUtil.getDomain(path);
	        		
	        		_log.trace("domain: " + domain);
	        		
	        		if (Validator.isNotNull(domain) && !Objects.equals(domain, virtualHost)) {
	        			continue;
	        		}
        		}
            	
	            _log.trace("splittedName: " + StringUtil.merge(splittedName));
	            
	            if(splittedName != null && splittedName.length > 0){
	               String fileName = splittedName[splittedName.length - 1];
	               
	               String extension = FileUtil.getExtension(fileName);
	               
	               if (Validator.isNull(extension)) continue;
	                
	               String newPath = DLFileEntryUtil.searchDLFileEntryPathByFileName(groupId, fileName, dlFolderIds);
	                
	               _log.trace("fileName: " + fileName);
	               _log.trace("newPath: " + newPath);
	               
	               if (Validator.isNotNull(newPath)) {
	            	   replaces.put(path, newPath);
	               }
	            }
        	} catch (Exception e) {
				
			}
        }
        
        Pattern patternImages = Pattern.compile("src=\"(.*?)\"");
        Matcher matcherImages = patternImages.matcher(data);
        
        _log.trace("Images: ");
        
        while (matcherImages.find()) {
        	String path = matcherImages.group(1);
        	_log.trace("path: " + path);
        	
        	try {
        		if (Validator.isNotNull(virtualHost) && path.indexOf("/") > -1) {
	        		String domain = HttpComponentsUtil.getDomain(path);
	        		
	        		_log.trace("domain: " + domain);
	        		
	        		if (Validator.isNotNull(domain) && !Objects.equals(domain, virtualHost)) {
	        			continue;
	        		}
        		}
        		
        		// For src values under "/documents" the whole path is tried first; only when that
        		// finds nothing does the file-name lookup below run.
        		if (StringUtil.startsWith(path, "/documents")) {
        			String newPath = DLFileEntryUtil.searchDLFileEntryPathByFileName(groupId, path, dlFolderIds);
	                
	               _log.trace("newPath: " + newPath);
	               
	               if (Validator.isNotNull(newPath)) {
	            	   replaces.put(path, newPath);
	            	   continue;
	               }
        		}
        		
        		String splittedName[] = path.split("/");        		
            	
	            _log.trace("splittedName: " + StringUtil.merge(splittedName));
	            
	            if(splittedName != null && splittedName.length > 0){
	               String fileName = splittedName[splittedName.length - 1];
	                
	               String extension = FileUtil.getExtension(fileName);
	               
	               if (Validator.isNull(extension)) continue;
	               
	               String newPath = DLFileEntryUtil.searchDLFileEntryPathByFileName(groupId, fileName, dlFolderIds);
	                
	               _log.trace("fileName: " + fileName);
	               _log.trace("newPath: " + newPath);
	               
	               if (Validator.isNotNull(newPath)) {
	            	   replaces.put(path, newPath);
	               }
	            }
        	} catch (Exception e) {
				
			}
        }
        
        // Replacements run after both scans and swap every occurrence of each original value
        // anywhere in the text, not only inside attributes.
        for (Map.Entry<String, String> entry : replaces.entrySet()) {
			String path = entry.getKey();
			String newPath = entry.getValue();
			
			data = StringUtil.replace(data, path, newPath);
		}

		return data;
	}
	
	/**
	 * Handles only bare file names such as href="report.pdf": values that have no "/" and contain
	 * a ".". Each is replaced with the path found in dlFolderIds.
	 */
	public static String updatePathFilesClean(long groupId, long[] dlFolderIds, String value) {
		_log.trace("updatePathFilesClean: " + StringUtil.shorten(value));
		
		String data = value;
		
		Map<String, String> replaces = new HashMap<String, String>();
		
		Pattern patternLinks = Pattern.compile("href=\"(.*?)\"");
        Matcher matcherLinks = patternLinks.matcher(data);
        
        _log.trace("Links: ");
        
        while (matcherLinks.find()) {
        	String path = matcherLinks.group(1);
        	
        	// Values with a slash are left to the other overload; only plain names reach the
        	// lookup.
        	if(!StringUtils.contains(path, "/") && StringUtils.contains(path, ".")) {
	        	_log.trace("path: " + path);
	        	
	        	try {	        		
	            	String fileName = path;
	               
	               	String extension = FileUtil.getExtension(fileName);
	               
	               	if (Validator.isNull(extension)) continue;
	                
	               	String newPath = DLFileEntryUtil.searchDLFileEntryPathByFileName(groupId, fileName, dlFolderIds);
	                
	               	_log.trace("fileName: " + fileName);
	               	_log.trace("newPath: " + newPath);
	               
	               	if (Validator.isNotNull(newPath)) {
	            	   replaces.put(path, newPath);
	               	}
	            
	        	} catch (Exception e) {
					
				}
        	}
        }
        
        Pattern patternImages = Pattern.compile("src=\"(.*?)\"");
        Matcher matcherImages = patternImages.matcher(data);
        
        _log.trace("Images: ");
        
        while (matcherImages.find()) {
        	String path = matcherImages.group(1);
        	
        	if(!StringUtils.contains(path, "/") && StringUtils.contains(path, ".")) {
	        	_log.trace("path: " + path);
	        	
	        	try {        		
	            	String fileName = path;
	            	
	               String extension = FileUtil.getExtension(fileName);
	               
	               if (Validator.isNull(extension)) continue;
	               
	               String newPath = DLFileEntryUtil.searchDLFileEntryPathByFileName(groupId, fileName, dlFolderIds);
	                
	               _log.trace("fileName: " + fileName);
	               _log.trace("newPath: " + newPath);
	               
	               if (Validator.isNotNull(newPath)) {
	            	   replaces.put(path, newPath);
	               }
	            
	        	} catch (Exception e) {
					
				}
        	}
        }
        
        for (Map.Entry<String, String> entry : replaces.entrySet()) {
			String path = entry.getKey();
			String newPath = entry.getValue();
			
			data = StringUtil.replace(data, path, newPath);
		}

		return data;
	}
	
	public static String updatePathFilesCleanLiferayImport(long groupId, String data, String jsonDocuments, String info) {
		// Null or empty input gives "" rather than null.
		if (Validator.isNull(data)) {
			return "";
		}
		
		//Convierte los href
        Pattern patternLinks = Pattern.compile("href=\"(.*?)\"");
        Matcher matcherLinks = patternLinks.matcher(data);
        
        Map<String, String> replaces = new HashMap<String, String>();
        
        while (matcherLinks.find()) {
        	String path = matcherLinks.group(1);
        	
        	try {
        		_log.trace("path: " + path);
        		
	        	// The four checks are independent, so a value matching several keeps the mapping
	        	// from the last one. Everything after the last "/documents/" is kept, so
	        	// "x/documents/1/2/a.pdf" gives "/documents/1/2/a.pdf" before resolution.
	        	if(Validator.isNotNull(path) && path.indexOf("/documents/") > -1) {
	        		String documentPath = "/documents/" + StringUtil.extractLast(path, "/documents/");
	        		
	        		_log.trace("documentPath: " + documentPath);
	        		
	        		// The "url" mode, jsonDocuments and info string are passed on to
	        		// getDLFileEntryPath; info tags the context for its diagnostics.
	        		String newPath = DLFileEntryUtil.getDLFileEntryPath(groupId, documentPath, "url", jsonDocuments, info + " [href] IN content {path: " + documentPath + "}");
	        		
	        		replaces.put(path, newPath);
	        		
	        		_log.trace("newPath: " + newPath);
	        	} 
	        	
	        	if(Validator.isNotNull(path) && path.indexOf("/c/document_library/") > -1) {
	        		String documentPath = "/c/document_library/" + StringUtil.extractLast(path, "/c/document_library/");
	        		
	        		_log.trace("documentPath: " + documentPath);
	        		
	        		String newPath = DLFileEntryUtil.getDLFileEntryPath(groupId, documentPath, "url", jsonDocuments, info + " [href] IN content {path: " + documentPath + "}");
	        		
	        		replaces.put(path, newPath);
	        		
	        		_log.trace("newPath: " + newPath);
	        	}
	        	
	        	if(Validator.isNotNull(path) && path.indexOf("/image/image_gallery") > -1) {
	        		// The path is decoded first, and the uuid is taken between "?uuid=" and
	        		// "&groupId=". The file is then found through a registry entry whose
	        		// typeSettings key "uuid" holds that value.
	        		String documentUuid = StringUtils.substringBetween(HttpComponentsUtil.decodePath(path), "/image/image_gallery?uuid=", "&groupId=");
	        		
	        		_log.trace("documentUuid: " + documentUuid);
	        		
	        		if(Validator.isNotNull(documentUuid)) {
	        			DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {groupId}, "uuid", documentUuid, DLFileEntry.class.getName());
	        			
	        			if (Validator.isNotNull(dlFileEntry)) {
	        				String newPath = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);
	        				
	        				replaces.put(path, newPath);
	        				
	        				_log.trace("newPath: " + path);
	        			} else {
	        				_log.trace("dlFileEntry [NOT FOUND]");
	        			}
	        			
	        		}
	        	}
	        	
	        	// The last segment is taken as the instance id. "/s/publicador/my-article/xyz1"
	        	// becomes "/s/asset_publisher/xyz1/content/my-article/xyz1", and replaceLast then
	        	// drops the trailing "/xyz1".
	        	if (path.indexOf("/publicador/") > -1) {
	        		String instanceId = StringUtil.extractLast(path, "/");
	        		
	        		String newPath = StringUtil.replace(path, "/publicador/", "/asset_publisher/"+instanceId+"/content/");
	        		
	        		newPath = StringUtil.replaceLast(newPath, "/" + instanceId, "");
	        		
	        		replaces.put(path, newPath);
	        	}
        	} catch (Exception e) {
				_log.error(e);
			}
        }
        
        //Convierte las imagenes
        Pattern patternImages = Pattern.compile("src=\"(.*?)\"");
        Matcher matcherImages = patternImages.matcher(data);
        
        while (matcherImages.find()) {
        	String path = matcherImages.group(1);
        	
        	try {
	        	_log.trace("SRC: " + path);
	        	
	        	if(Validator.isNotNull(path) && path.indexOf("/documents/") > -1) {
	        		String documentPath = "/documents/" + StringUtil.extractLast(path, "/documents/");
	        		
	        		_log.trace("documentPath: " + documentPath);
	        		
	        		String newPath = DLFileEntryUtil.getDLFileEntryPath(groupId, documentPath, "url", jsonDocuments, info + " [src] IN content {path: " + documentPath + "}");
	        		
	        		replaces.put(path, newPath);
	        		
	        		_log.trace("newPath: " + newPath);
	        	}
	        	
	        	if(Validator.isNotNull(path) && path.indexOf("/c/document_library/") > -1) {
	        		String documentPath = "/c/document_library/" + StringUtil.extractLast(path, "/c/document_library/");
	        		
	        		_log.trace("documentPath: " + documentPath);
	        		
	        		String newPath = DLFileEntryUtil.getDLFileEntryPath(groupId, documentPath, "url", jsonDocuments, info + " [href] IN content {path: " + documentPath + "}");
	        		
	        		replaces.put(path, newPath);
	        		
	        		_log.trace("newPath: " + newPath);
	        	}
	        	
	        	if(Validator.isNotNull(path) && path.indexOf("/image/image_gallery") > -1) {
	        		// Unlike the href pass, the src value is not decoded, and the uuid ends at the
	        		// first "&".
	        		String documentUuid = StringUtils.substringBetween(path, "/image/image_gallery?uuid=", "&");
	        		
	        		_log.trace("documentUuid: " + documentUuid);
	        		
	        		DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {groupId}, "uuid", documentUuid, DLFileEntry.class.getName());
	        		
	        		if (Validator.isNotNull(dlFileEntry)) {
	        			String newPath = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);
	        			
	        			_log.trace("newPath: " + newPath);
	        			
	        			replaces.put(path, newPath);
	        		} else {
	        			_log.trace("dlFileEntry [NOT FOUND]");
	        		}
	        		
	        	}
        	} catch (Exception e) {
				_log.error(e);
			}
        	
        }
        
        for (Map.Entry<String, String> entry : replaces.entrySet()) {
			String pathReplace = entry.getKey();
			String newPath = entry.getValue();
			
			// Mappings with an empty result are not applied, so links that could not be resolved
			// keep their original value.
			if (Validator.isNotNull(newPath)) {
				data = StringUtil.replace(data, pathReplace, newPath);
			}
			
		}
		
		return data;
	}
	
	private static Node getSingleElement(Element root, String name, Locale locale) {
		
		Node nameNode = null;
		
		try {
			nameNode = root.selectSingleNode("//*/" + name + "[@language-id='" + locale + "']");
	        
		} catch(Exception e) {
			_log.warn(e);
		}
		
		return nameNode;
	}
	
}
