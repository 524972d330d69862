/*
 * Imports legacy web content into journal articles and their Documents and Media images, and
 * flattens an existing article's metadata into strings. getJournalArticleFieldMap rewrites a
 * legacy structured-content XML field by field: it renames fields, converts types, relabels
 * languages and remaps references through registry lookups. It also gathers a title, description,
 * small image URL and category ids, whose parts match the parameters that addArticle and
 * updateArticle take. updateArticle can merge a single translation into a stored article, and it
 * recomputes friendly URLs through _checkFriendlyURLMap and _getURLTitleMap before calling the
 * journal service. Image files are read from a backup folder by image id and stored in a shared
 * images folder that is looked up or created when the folder id passed in is 0.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.JournalArticleFieldMap;
import as.asac.imports.web.util.imports.JournalConverterImpl;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.friendly.url.model.FriendlyURLEntry;
import com.liferay.friendly.url.service.FriendlyURLEntryLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ImageLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HashMapBuilder;
import com.liferay.portal.kernel.util.HtmlParserUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers; the logger is the only shared state, and every method gets its group,
 * user, locale and ServiceContext as arguments.
 */
public class JournalUtil {

	private static Log _log = LogFactoryUtil.getLog(JournalUtil.class);

	/**
	 * Returns the DLFileEntry for a backed-up journal image, reusing an entry whose title equals
	 * the image id in the images folder or creating one from the file backupImagesFolder/imgId. An
	 * imgId of 0 counts as absent, because Validator treats a zero long as null, so null is
	 * returned at once; null also comes back when the file is missing or when a PortalException or
	 * IOException is caught and logged. A non-zero journalImagesFolderId is used as given.
	 */
	public static DLFileEntry buildJournalImageToDLFileEntry(long groupId, long imgId, String backupImagesFolder, long journalImagesFolderId, ServiceContext serviceContext) {

		if (_log.isTraceEnabled()) {
			_log.trace("buildJournalImageToDLFileEntryURL");
			_log.trace("groupId: " + groupId);
			_log.trace("imgId: " + imgId);
			_log.trace("backupImagesFolder: " + backupImagesFolder);
			_log.trace("journalImagesFolderId: " + journalImagesFolderId);
		}

		DLFileEntry dlFileEntry = null;

		if (Validator.isNotNull(imgId)) {

			try {

				// Folder

				if (Validator.isNull(journalImagesFolderId)) {

					// A zero folder id means the images folder is found by its localized name at
					// the root (parent 0) of the group's repository, or created there when absent;
					// name and description come from language keys resolved against the request
					// held by serviceContext.
					String dlFolderName = LanguageUtil.get(serviceContext.getRequest(), "import-journal-dlfolder-images-folder-name");
					String dlFolderDescription = LanguageUtil.get(serviceContext.getRequest(), "import-journal-dlfolder-images-folder-description");

					long repositoryId = groupId;
					long parentFolderId = 0;

					DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId, dlFolderName);

					if (Validator.isNull(dlFolder)) {
						_log.trace("DLFolder [CREATE] {name: " + dlFolderName + "}");
						// These setters change the caller's serviceContext, so group and guest
						// permissions stay switched on for anything the caller does with that
						// context afterwards.
						serviceContext.setAddGroupPermissions(true);
						serviceContext.setAddGuestPermissions(true);
						Folder folder = DLAppServiceUtil.addFolder("", repositoryId, parentFolderId, dlFolderName, dlFolderDescription, serviceContext);
						// Only the local parameter is updated; the caller still holds 0, so the
						// next call repeats the lookup and then finds the folder created here.
						journalImagesFolderId = folder.getFolderId();
					} else {
						journalImagesFolderId = dlFolder.getFolderId();
					}

				}

				if (Validator.isNotNull(journalImagesFolderId)) {

					// The backup file is named by the bare image id, e.g. folder /backup/images
					// and imgId 42 give /backup/images/42 when SEPARATOR is a slash.
					String filePath = backupImagesFolder + ImportsWebPortletKeys.SEPARATOR + imgId;
					_log.trace("filePath: " + filePath);

					File file = new File(filePath);

					// The path must name a regular file; a directory or a missing path skips the
					// import and the method returns null.
					if (Validator.isNotNull(file) && file.isFile()) {

						String sourceFileName = file.getName();
						byte[] bytes = FileUtil.getBytes(file);
						String contentType = MimeTypesUtil.getContentType(file);
						Set<String> extensions = MimeTypesUtil.getExtensions(contentType);
						// The first extension known for the detected MIME type is used; the file
						// name's own extension is the fallback only when that set is null or empty.
						String extension = Validator.isNotNull(extensions) && !extensions.isEmpty() ? ListUtil.fromCollection(extensions).get(0) : FileUtil.getExtension(file.getName());
						// The entry name joins the id to the chosen extension, while the title is
						// the bare id; both this method and the image case of
						// getJournalArticleFieldMap look entries up by that title, so the title
						// format ties the two import paths together.
						String dlFileEntryName = imgId + extension;
						String dlFileEntryTitle = String.valueOf(imgId);
						String dlFileEntryDescription = StringPool.BLANK;
						String mimeType = MimeTypeUtil.getMimeType(extension);
						long repositoryId = groupId;
						String changeLog = StringPool.BLANK;

						if (_log.isTraceEnabled()) {
							_log.trace("icon: " + bytes);
							_log.trace("journalImagesFolderId: " + journalImagesFolderId);
							_log.trace("sourceFileName: " + sourceFileName);
							_log.trace("mimeType: " + mimeType);
							_log.trace("dlFileEntryName: " + dlFileEntryName);
							_log.trace("dlFileEntryTitle: " + dlFileEntryTitle);
							_log.trace("dlFileEntryDescription: " + dlFileEntryDescription);
							_log.trace("contentType: " + contentType);
							_log.trace("extensions: " + extensions.toString());
							_log.trace("extension: " + extension);
						}

						// Matching by title within the folder means an image id imported before is
						// reused rather than uploaded again.
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, journalImagesFolderId, dlFileEntryTitle);

						if (Validator.isNull(dlFileEntry)) {

							// A separate context carries only user, company and scope group plus
							// group and guest permissions; other settings of the caller's context,
							// such as asset categories or tags, are not copied into it.
							ServiceContext dlFileEntryServiceContext = new ServiceContext();
							dlFileEntryServiceContext.setAddGuestPermissions(true);
							dlFileEntryServiceContext.setAddGroupPermissions(true);
							dlFileEntryServiceContext.setUserId(serviceContext.getUserId());
							dlFileEntryServiceContext.setCompanyId(serviceContext.getCompanyId());
							dlFileEntryServiceContext.setScopeGroupId(serviceContext.getScopeGroupId());

							FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(serviceContext.getUserId(), repositoryId, journalImagesFolderId, dlFileEntryName, mimeType, dlFileEntryName, dlFileEntryTitle, dlFileEntryDescription, changeLog, file, dlFileEntryServiceContext);

							if (Validator.isNotNull(fileEntry)) {
								// The created FileEntry is re-read as a DLFileEntry by id, so
								// callers get the same type whether the entry was created or
								// found.
								dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());
							}

						}

					}

				}

			} catch (PortalException | IOException e) {
				_log.error(e);
			}

		}

		return dlFileEntry;

	}

	/**
	 * Flattens an article's metadata into string values under fixed keys such as Uuid, Title,
	 * Priority and Tags. Title and Description are the localized maps as XML, and dates use the
	 * pattern yyyy-MM-dd HH:mm:ss in the given time zone.
	 */
	public static Map<String, String> getArticleAgreements(JournalArticle journalArticle, Locale locale, TimeZone timeZone) {

		_log.trace("START getArticleAgreements");

		// The format is built per call and set to the caller's zone, so the same instant renders
		// as different clock times for different zones.
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(timeZone);
		Map<String, String> fields = new HashMap<>();

		// The asset entry may be missing; Priority then falls back to 0 instead of failing.
		AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

		fields.put("Uuid", journalArticle.getUuid());
		fields.put("ArticleId", journalArticle.getArticleId());
		fields.put("Title", journalArticle.getTitleMapAsXML());
		fields.put("Description", journalArticle.getDescriptionMapAsXML());
		fields.put("UrlTitle", journalArticle.getUrlTitle());
		// Image stays blank unless the article is flagged as having a small image.
		fields.put("Image", journalArticle.isSmallImage() ? journalArticle.getSmallImageURL() : StringPool.BLANK);
		fields.put("Priority", Validator.isNotNull(assetEntry) ? String.valueOf(assetEntry.getPriority()) : String.valueOf(0));
		fields.put("ScreenName", journalArticle.getUserName());
		// Create, modified and display dates are formatted without a null check, so the article
		// must have them; only ExpirationDate is optional and becomes blank.
		fields.put("CreateDate", dateFormat.format(journalArticle.getCreateDate()));
		fields.put("ModifiedDate", dateFormat.format(journalArticle.getModifiedDate()));
		fields.put("DisplayDate", dateFormat.format(journalArticle.getDisplayDate()));
		fields.put("ExpirationDate", Validator.isNotNull(journalArticle.getExpirationDate()) ? dateFormat.format(journalArticle.getExpirationDate()) : StringPool.BLANK);
		// Both helpers fetch the asset entry again and return a blank string when it is missing.
		fields.put("Tags", getTagsNames(journalArticle));
		fields.put("Categories", getCategoriesNames(journalArticle));

		_log.trace("END getArticleAgreements");

		return fields;
	}

	/**
	 * Joins the article's asset tag names with StringUtil.merge, which uses a comma, e.g. tags
	 * news and sport give news,sport; blank when there is no asset entry or when a SystemException
	 * is logged.
	 */
	private static String getTagsNames(JournalArticle journalArticle) {

		String names = StringPool.BLANK;

		try {
			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
			if (assetEntry != null) {
				String[] tagNames = assetEntry.getTagNames();
				names = StringUtil.merge(tagNames);
			}
		} catch (SystemException e) {
			_log.error(e);
		}

		return names;
	}

	/**
	 * Builds one string from the name property of each asset category via ListUtil.toString; blank
	 * when there is no asset entry or when a SystemException is logged.
	 */
	private static String getCategoriesNames(JournalArticle journalArticle) {

		String names = StringPool.BLANK;

		try {
			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
			List<AssetCategory> assetCategories = new ArrayList<>();
			if (assetEntry != null) {
				assetCategories = assetEntry.getCategories();
				names = ListUtil.toString(assetCategories, "name");
			}
		} catch (SystemException e) {
			_log.error(e);
		}

		return names;
	}

	/**
	 * Creates an article through the journal service with an automatic article id, version 1.0,
	 * folder 0 and review disabled, then overrides its create and modified dates, status and
	 * custom fields, saves and reindexes it. A null displayDate means now; a null expirationDate
	 * means it never expires. Dates are split into calendar fields in timeZone, so the same Date
	 * yields different fields in different zones.
	 */
	public static JournalArticle addArticle(long userId, long groupId, TimeZone timeZone, Locale locale, ServiceContext serviceContext, long ddmStructureId, String ddmTemplateKey, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, Date displayDate,
			Date expirationDate, Date createDate, Date modifiedDate, String layoutUuid, String articleURL, String smallImageURL, File smallImageFile, long smallImageId, Map<String, String> expandos, boolean approved) throws PortalException {

		long folderId = 0L;
		long classNameId = 0L;
		long classPK = 0L;
		double version = 1.0;
		String articleId = StringPool.BLANK;
		boolean autoArticleId = true;
		boolean neverExpire = Validator.isNull(expirationDate);
		boolean neverReview = true;

		boolean indexable = true;
		// Any one of URL, file or id switches the small image on; a smallImageId of 0 counts as
		// absent.
		boolean smallImage = Validator.isNotNull(smallImageURL) || Validator.isNotNull(smallImageFile) || Validator.isNotNull(smallImageId);
		Map<String, byte[]> images = new HashMap<>();

		Calendar currentCalendar = Calendar.getInstance(timeZone, locale);
		Date currentDate = currentCalendar.getTime();

		// Without a displayDate the calendar keeps the current time, so the article is displayed
		// from the moment of import.
		Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
		if (Validator.isNotNull(displayDate)) {
			displayCalendar.setTime(displayDate);
		}
		// Calendar.MONTH is zero-based, e.g. a display date in March gives displayDateMonth 2, and
		// these values are passed to the service unchanged.
		int displayDateMonth = displayCalendar.get(Calendar.MONTH);
		int displayDateDay = displayCalendar.get(Calendar.DAY_OF_MONTH);
		int displayDateYear = displayCalendar.get(Calendar.YEAR);
		int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
		int displayDateMinute = displayCalendar.get(Calendar.MINUTE);

		Calendar expirationCalendar = null;
		if (Validator.isNotNull(expirationDate)) {
			expirationCalendar = Calendar.getInstance(timeZone, locale);
			expirationCalendar.setTime(expirationDate);
		}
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

		if (_log.isTraceEnabled()) {
			_log.trace("userId: " + userId);
			_log.trace("groupId: " + groupId);
			_log.trace("folderId: " + folderId);
			_log.trace("titleMap: " + titleMap.get(locale));
			_log.trace("descriptionMap: " + descriptionMap);
			_log.trace("friendlyURLMap: " + friendlyURLMap);
			_log.trace("articleURL: " + articleURL);
			_log.trace("ddmStructureId: " + ddmStructureId);
			_log.trace("ddmTemplateKey: " + ddmTemplateKey);
			_log.trace("displayDateMonth: " + displayDateMonth);
			_log.trace("displayDateDay: " + displayDateDay);
			_log.trace("displayDateYear: " + displayDateYear);
			_log.trace("displayDateHour: " + displayDateHour);
			_log.trace("displayDateMinute: " + displayDateMinute);
			_log.trace("expirationDateMonth: " + expirationDateMonth);
			_log.trace("expirationDateDay: " + expirationDateDay);
			_log.trace("expirationDateYear: " + expirationDateYear);
			_log.trace("expirationDateHour: " + expirationDateHour);
			_log.trace("expirationDateMinute: " + expirationDateMinute);
			_log.trace("neverExpire: " + neverExpire);
			_log.trace("reviewDateMonth: " + reviewDateMonth);
			_log.trace("reviewDateDay: " + reviewDateDay);
			_log.trace("reviewDateYear: " + reviewDateYear);
			_log.trace("reviewDateHour: " + reviewDateHour);
			_log.trace("reviewDateMinute: " + reviewDateMinute);
			_log.trace("neverReview: " + neverReview);
			_log.trace("content: " + content);
		}

		// The source code is chosen by precedence, each later test overriding earlier ones: 1 to
		// start, 3 for a URL, 4 when smallImageId names an existing Image, 2 when it names an
		// existing DLFileEntry. A URL plus an id found in both tables ends at 2; a smallImageFile
		// alone leaves 1 here, unlike updateArticle.
		int smallImageSource = 1;
		if (Validator.isNotNull(smallImageURL)) {
			smallImageSource = 3;
		}

		if (Validator.isNotNull(smallImageId) && Validator.isNotNull(ImageLocalServiceUtil.fetchImage(smallImageId))) {
			smallImageSource = 4;
		}

		if (Validator.isNotNull(smallImageId) && Validator.isNotNull(DLFileEntryLocalServiceUtil.fetchDLFileEntry(smallImageId))) {
			smallImageSource = 2;
		}

		// The service receives the calendar fields computed above rather than the Date objects, so
		// the time zone has already been applied to every date it stores.
		JournalArticle journalArticle = JournalArticleLocalServiceUtil.addArticle(StringPool.BLANK, userId, groupId, folderId, classNameId, classPK, articleId, autoArticleId, version, titleMap, descriptionMap, friendlyURLMap, content, ddmStructureId, ddmTemplateKey, layoutUuid, displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute, expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute, neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute, neverReview, indexable, smallImage, smallImageId, smallImageSource, smallImageURL, smallImageFile, images,
				articleURL, serviceContext);

		_log.trace("journalArticle added: " + journalArticle + ", defaultLanguage: " + journalArticle.getDefaultLanguageId() + " descriptionMap:" + journalArticle.getDescriptionMap() + ", friendlyURLMap: " + journalArticle.getFriendlyURLMap());

		// Dates from the source system replace those the service assigned; they change only the
		// in-memory model until updateJournalArticle below persists them.
		if (Validator.isNotNull(createDate)) {
			journalArticle.setCreateDate(createDate);
		}

		if (Validator.isNotNull(modifiedDate)) {
			journalArticle.setModifiedDate(modifiedDate);
		}

		// The expiration date is compared with currentDate, taken when the method started; any
		// earlier expiration marks the new article expired at once.
		if (!neverExpire) {
			journalArticle.setExpirationDate(expirationDate);
			if (DateUtil.compareTo(expirationDate, currentDate) < 0) {
				journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
			}
		}

		// Runs after the expiry check, so an unapproved article ends as draft even when its
		// expiration date has passed.
		if (!approved) {
			journalArticle.setStatus(WorkflowConstants.STATUS_DRAFT);
		}

		// Only keys that already exist as custom attributes on the article are written, each with
		// its string value through ExpandoUtil; unknown keys are skipped silently.
		if (Validator.isNotNull(expandos) && Validator.isNotNull(journalArticle)) {

			_log.trace("Expandos:" + StringUtil.merge(expandos.entrySet()));

			ExpandoBridge expandoBridge = journalArticle.getExpandoBridge();

			for (Entry<String, String> entry : expandos.entrySet()) {
				String expando = entry.getKey();
				String value = entry.getValue();

				_log.trace("Expando {name: " + expando + ", value: " + value + "}");

				if (expandoBridge.hasAttribute(expando)) {
					ExpandoUtil.setExpandoValue(expandoBridge, value, expando);
				}
			}

			journalArticle.setExpandoBridgeAttributes(expandoBridge);

		}

		// Saving and then reindexing makes both the stored record and the search index carry the
		// overridden dates, status and custom fields rather than the values from the add call.
		JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
		Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
		indexer.reindex(journalArticle);

		return journalArticle;
	}

	/**
	 * Updates a stored article, either replacing its maps and content or, when importLocale is
	 * set, merging only that translation into them. It also recomputes friendly URLs, resolves
	 * status from expiration and approval, may hand authorship to a user found through the
	 * registry, writes custom fields and asset data and saves. Dates follow the same rules as in
	 * addArticle, but the small image source precedence differs.
	 */
	public static JournalArticle updateArticle(long userId, long groupId, long scopeUserId, TimeZone timeZone, Locale locale, Locale importLocale, ServiceContext serviceContext, JournalArticle journalArticle, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, Date displayDate, Date expirationDate, String layoutUuid,
			String articleURL, String smallImageURL, File smallImageFile, long smallImageId, Map<String, String> expandos, boolean approved) throws PortalException {

		boolean neverExpire = Validator.isNull(expirationDate);
		boolean neverReview = true;
		boolean indexable = true;
		boolean smallImage = Validator.isNotNull(smallImageURL) || Validator.isNotNull(smallImageFile) || Validator.isNotNull(smallImageId);

		// Precedence here checks only presence: 1 by default, 3 for a URL, 4 for a file, 2 for any
		// non-zero smallImageId; each later test overrides, so an id beats a file and a file beats
		// a URL.
		int smallImageSource = 1;

		if (Validator.isNotNull(smallImageURL)) {
			smallImageSource = 3;
		}

		if (Validator.isNotNull(smallImageFile)) {
			smallImageSource = 4;
		}

		if (Validator.isNotNull(smallImageId)) {
			smallImageSource = 2;
		}

		Map<String, byte[]> images = new HashMap<>();

		Calendar currentCalendar = Calendar.getInstance(timeZone, locale);
		Date currentDate = currentCalendar.getTime();

		Calendar displayCalendar = Calendar.getInstance(timeZone, locale);
		if (Validator.isNotNull(displayDate)) {
			displayCalendar.setTime(displayDate);
		}

		int displayDateMonth = displayCalendar.get(Calendar.MONTH);
		int displayDateDay = displayCalendar.get(Calendar.DAY_OF_MONTH);
		int displayDateYear = displayCalendar.get(Calendar.YEAR);
		int displayDateHour = displayCalendar.get(Calendar.HOUR_OF_DAY);
		int displayDateMinute = displayCalendar.get(Calendar.MINUTE);

		Calendar expirationCalendar = null;
		if (Validator.isNotNull(expirationDate)) {
			expirationCalendar = Calendar.getInstance(timeZone, locale);
			expirationCalendar.setTime(expirationDate);
		}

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

		if (_log.isTraceEnabled()) {
			_log.trace("titleMap: " + titleMap);
			_log.trace("descriptionMap: " + descriptionMap);
			_log.trace("friendlyURLMap: " + friendlyURLMap);
			_log.trace("displayDateMonth: " + displayDateMonth);
			_log.trace("displayDateDay: " + displayDateDay);
			_log.trace("displayDateYear: " + displayDateYear);
			_log.trace("displayDateHour: " + displayDateHour);
			_log.trace("displayDateMinute: " + displayDateMinute);
			_log.trace("expirationDateMonth: " + expirationDateMonth);
			_log.trace("expirationDateDay: " + expirationDateDay);
			_log.trace("expirationDateYear: " + expirationDateYear);
			_log.trace("expirationDateHour: " + expirationDateHour);
			_log.trace("expirationDateMinute: " + expirationDateMinute);
			_log.trace("neverExpire: " + neverExpire);
			_log.trace("reviewDateMonth: " + reviewDateMonth);
			_log.trace("reviewDateDay: " + reviewDateDay);
			_log.trace("reviewDateYear: " + reviewDateYear);
			_log.trace("reviewDateHour: " + reviewDateHour);
			_log.trace("reviewDateMinute: " + reviewDateMinute);
			_log.trace("neverReview: " + neverReview);
			_log.trace("importLocale: " + importLocale);
			_log.trace("locale: " + locale);
			_log.trace("!Objects.equals(locale, importLocale): " + !Objects.equals(locale, importLocale));
		}

		// With importLocale set, the incoming maps and content count as a translation: only their
		// importLocale entries are laid over the article's current values, so the other languages
		// keep what is stored.
		if (Validator.isNotNull(importLocale)) {

			_log.trace("UPDATE TRANSLATION: locale: " + locale + ", importLocale: " + importLocale);

			JournalConverterImpl journalConverterImpl = new JournalConverterImpl();

			try {

				// Example: stored titles {en_US: News}, importLocale es_ES and incoming {es_ES:
				// Noticias} give {en_US: News, es_ES: Noticias}. If the incoming map lacks
				// importLocale, null is put for that locale.
				Map<Locale, String> defaultTitleMap = journalArticle.getTitleMap();
				defaultTitleMap.put(importLocale, titleMap.get(importLocale));
				titleMap = defaultTitleMap;

				Map<Locale, String> defaultDescriptionMap = journalArticle.getDescriptionMap();
				defaultDescriptionMap.put(importLocale, descriptionMap.get(importLocale));
				descriptionMap = defaultDescriptionMap;

				Map<Locale, String> currentFriendlyURLMap = journalArticle.getFriendlyURLMap();
				currentFriendlyURLMap.put(importLocale, friendlyURLMap.get(importLocale));
				friendlyURLMap = currentFriendlyURLMap;

				String defaultContent = journalArticle.getContent();
				// Both contents are parsed against the article's structure. For each stored field,
				// the importLocale values come from the same-named field of the new content, or
				// from the stored field itself when the new content lacks it, and the stored
				// fields are then serialized back as the content to save.
				Fields fieldsPRE = journalConverterImpl.getDDMFields(journalArticle.getDDMStructure(), defaultContent);
				Fields fieldsPOS = journalConverterImpl.getDDMFields(journalArticle.getDDMStructure(), content);
				Field fieldLocalized;
				for (Iterator<Field> it = fieldsPRE.iterator(); it.hasNext();) {
					Field fieldDefault = it.next();
					fieldLocalized = fieldsPOS.contains(fieldDefault.getName()) ? fieldsPOS.get(fieldDefault.getName()) : fieldsPRE.get(fieldDefault.getName());
					fieldDefault.setValues(importLocale, fieldLocalized.getValues(importLocale));
				}
				content = journalConverterImpl.getContent(journalArticle.getDDMStructure(), fieldsPRE, groupId);

			} catch (Exception e) {
				// Any failure in the merge, including parsing either content, is logged and
				// rethrown as PortalException before anything is saved.
				_log.error(e);
				throw new PortalException(e);
			}

		}

		if (_log.isTraceEnabled()) {

			_log.trace("titleMap: " + titleMap);
			_log.trace("descriptionMap: " + descriptionMap);
			_log.trace("friendlyURLMap: " + friendlyURLMap);

		}

		// When no friendly URL value is set, the map is replaced by one holding only the title in
		// locale, so the URL is then derived from that title.
		friendlyURLMap = _checkFriendlyURLMap(locale, friendlyURLMap, titleMap);

		_log.trace("check friendlyURLMap: " + friendlyURLMap);

		_log.trace("articleURL: " + articleURL);

		// Turns the friendly URLs into unique url titles per language id for this article's
		// resource key; blank values stay as blank markers.
		Map<String, String> urlTitleMap = _getURLTitleMap(groupId, journalArticle.getResourcePrimKey(), friendlyURLMap, titleMap);

		_log.trace("urlTitleMap: " + urlTitleMap);

		// Reads the article's stored friendly URL entries together with the computed map; see
		// updateFriendlyURLs.
		updateFriendlyURLs(journalArticle, urlTitleMap, serviceContext);

		// Folder, article id, version and template key come from the stored article, so they stay
		// as they were; the returned article replaces the local reference for every later step.
		journalArticle = JournalArticleLocalServiceUtil.updateArticle(userId, groupId, journalArticle.getFolderId(), journalArticle.getArticleId(), journalArticle.getVersion(), titleMap, descriptionMap, friendlyURLMap, content, journalArticle.getDDMTemplateKey(), layoutUuid, displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute, expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute,
				neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute, neverReview, indexable, smallImage, smallImageId, smallImageSource, smallImageURL, smallImageFile, images, articleURL, serviceContext);

		// With an expiration date, a past date sets expired status in the model and through
		// updateStatus, and a future date sets approved; without one, the status left by the
		// service update stands.
		if (!neverExpire) {
			journalArticle.setExpirationDate(expirationDate);
			if (DateUtil.compareTo(expirationDate, currentDate) < 0) {
				journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
				JournalArticleLocalServiceUtil.updateStatus(userId, journalArticle, WorkflowConstants.STATUS_EXPIRED, null, serviceContext, null);
			} else {
				journalArticle.setStatus(WorkflowConstants.STATUS_APPROVED);
			}
		}

		// Applied last among the status changes, so an unapproved import becomes draft even after
		// being marked approved or expired above.
		if (!approved) {
			journalArticle.setStatus(WorkflowConstants.STATUS_DRAFT);
		}

		// Se o autor atual da noticia é diferente do criador (userDefaultId) e o
		// autor original é diferente usuário atual (scopeUserId)

		if (!Objects.equals(journalArticle.getUserId(), userId) && !Objects.equals(userId, scopeUserId)) {

			// userId is used as the new id of a registry entry for a User in this group; when such
			// a user is found, it becomes the article's author by id, uuid and screen name.
			User user = (User) RegistryEntryUtil.getEntityByRegistryEntryNewId(new long[] { groupId }, String.valueOf(userId), User.class.getName());

			if (Validator.isNotNull(user)) {
				journalArticle.setUserId(user.getUserId());
				journalArticle.setUserUuid(user.getUserUuid());
				journalArticle.setUserName(user.getScreenName());
			}

		}

		// Same custom field rule as in addArticle: only attributes already defined on the article
		// are written.
		if (Validator.isNotNull(expandos) && Validator.isNotNull(journalArticle)) {

			_log.trace("Expandos:" + StringUtil.merge(expandos.entrySet()));

			ExpandoBridge expandoBridge = journalArticle.getExpandoBridge();

			for (Entry<String, String> entry : expandos.entrySet()) {
				String expando = entry.getKey();
				String value = entry.getValue();

				_log.trace("Expando {name: " + expando + ", value: " + value + "}");

				if (expandoBridge.hasAttribute(expando)) {
					ExpandoUtil.setExpandoValue(expandoBridge, value, expando);
				}
			}

			journalArticle.setExpandoBridgeAttributes(expandoBridge);

		}

		// Categories, tags, related entries and priority are all read from serviceContext, so the
		// caller must put the asset data there, such as category ids gathered by
		// getJournalArticleFieldMap.
		JournalArticleLocalServiceUtil.updateAsset(userId, journalArticle, serviceContext.getAssetCategoryIds(), serviceContext.getAssetTagNames(), serviceContext.getAssetLinkEntryIds(), serviceContext.getAssetPriority());

		// A failure while saving is logged and not thrown, so the article model is returned either
		// way.
		try {
			JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
		} catch (Exception e) {
			_log.error(e);
		}

		_log.trace("journalArticle UPDATED: " + journalArticle + ", friendlyURLMap:" + journalArticle.getFriendlyURLMap());

		return journalArticle;

	}

	/**
	 * Converts static-content XML into structured form. It adds one dynamic-element named content
	 * of type text_area to the root, and for each locale in the root's available-locales attribute
	 * it moves that locale's static-content text into a dynamic-content child with the same
	 * language-id, after passing the text through ToolsUtil.updatePathFilesCleanLiferayImport with
	 * jsonDocuments.
	 */
	public static String getStaticContent(long groupId, String content, String languageId, String jsonDocuments, String info) throws DocumentException {

		try {

			if (_log.isTraceEnabled()) {
				_log.trace(content);
			}

			Document doc = SAXReaderUtil.read(content);
			Element root = doc.getRootElement();

			String availableLocales = root.attributeValue("available-locales");

			_log.trace("availableLocales: " + availableLocales);

			Element dynamicElement = root.addElement("dynamic-element");
			dynamicElement.addAttribute("name", "content");
			dynamicElement.addAttribute("type", "text_area");
			dynamicElement.addAttribute("instance-id", "1234");

			// Example: available-locales en_US,es_ES produce two dynamic-content children and
			// remove both static-content elements; empty items, such as one after a trailing
			// comma, are skipped.
			for (String availableLocale : StringUtil.split(availableLocales)) {

				if (Validator.isNull(availableLocale)) {
					continue;
				}

				// The XPath matches by exact language-id; every listed locale must have a
				// static-content element, or the catch below turns the failure into a
				// DocumentException.
				Element staticContent = (Element) root.selectSingleNode("//static-content[@language-id=\"" + availableLocale + "\"]");

				Element dynamicContent = dynamicElement.addElement("dynamic-content");
				dynamicContent.addAttribute("language-id", staticContent.attributeValue("language-id"));

				String text = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, staticContent.getText(), jsonDocuments, info);

				if (_log.isTraceEnabled()) {
					_log.trace("text: " + staticContent.getText());
					_log.trace("text: " + text);
				}

				// The text goes in as CDATA so that markup inside it stays literal in the XML.
				dynamicContent.addCDATA(text);

				// Removing the static element leaves the text only in the new dynamic element.
				root.remove(staticContent);

			}

			if (_log.isTraceEnabled()) {
				_log.trace("POS");
				_log.trace(doc.asXML());
			}

			content = doc.asXML();

		} catch (Exception e) {
			// Any failure logs the original input and throws a new DocumentException, so the
			// caller gets no converted content.
			_log.error(content);
			throw new DocumentException();
		}

		return content;

	}

	/**
	 * Rewrites one article's legacy structured-content XML field by field and gathers article
	 * metadata from it. Each dynamic-content may get a new field name from checkStructure, a
	 * converted type, a language id and a rewritten value, with references to assets, articles,
	 * folders, layouts and documents remapped and image files imported. Alongside, it gathers the
	 * small image URL, titles and descriptions per locale and matching category ids. On an XML, IO
	 * or portal error it logs and returns an empty JournalArticleFieldMap.
	 */
	public static JournalArticleFieldMap getJournalArticleFieldMap(long userId, long groupId, String content, String languageId, String fieldDefaultImage, String[] fieldDefaultTitles, String fieldDefaultDescription, String fieldDefaultCategories, Map<String, String> checkStructure, DDMStructure ddmStructure, String journalArticleDLFolderFields, String jsonDocuments, String jsonLayouts,
			String backupImagesFolder, long journalImagesFolderId, String info, Locale locale, ServiceContext serviceContext) {

		_log.trace("getJournalArticleFieldMap START");

		JournalArticleFieldMap journalArticleFieldMap = new JournalArticleFieldMap();

		String smallImageURL = StringPool.BLANK;
		Map<String, String> titles = new HashMap<>();
		Map<String, List<Locale>> titlesLocales = new HashMap<>();
		Map<Locale, String> titleMap = new HashMap<>();
		Map<Locale, String> descriptionMap = new HashMap<>();
		long[] assetCategoryIds = new long[0];
		// fieldDefaultCategories holds one mapping per line in the form field|vocabularyId, e.g.
		// topic|123 maps field topic to vocabulary 123.
		String[] fieldsCategoriesMap = StringUtil.split(fieldDefaultCategories, "\n");

		if (_log.isTraceEnabled()) {
			ToolsUtil.printMap(checkStructure);
			_log.trace("fieldDefaultTitles: " + StringUtil.merge(fieldDefaultTitles));
			_log.trace("fieldDefaultDescription: " + fieldDefaultDescription);
			_log.trace("journalArticleDLFolderFields: " + journalArticleDLFolderFields);
			_log.trace("fieldDefaultCategories: " + fieldDefaultCategories);
		}

		Map<String, Long> fieldsCategories = new HashMap<>();

		for (String fieldsCategoriesMapEntry : fieldsCategoriesMap) {

			_log.trace("fieldsCategoriesMapEntry: " + fieldsCategoriesMapEntry);

			// A line without a pipe throws on entry[1] and is dropped silently; a non-numeric id
			// becomes 0 through GetterUtil.
			String[] entry = StringUtil.split(fieldsCategoriesMapEntry, "|");
			try {

				String field = entry[0];
				long vocabularyId = GetterUtil.getLong(entry[1]);

				_log.trace("field: " + field + ", vocabularyId" + vocabularyId);

				fieldsCategories.put(field, vocabularyId);
			} catch (Exception e) {

			}
		}

		try {
			Document doc = SAXReaderUtil.read(content);
			Element root = doc.getRootElement();

			// The root gets languageId as its default-locale, so the rewritten content declares
			// the import language as its default.
			root.addAttribute("default-locale", languageId);

			if (_log.isTraceEnabled()) {
				_log.trace("PRE content: ");
				_log.trace(doc.asXML());
			}
			int count = 1;
			String namePrev = StringPool.BLANK;
			Map<String, String> map = new HashMap<>();

			// The query reaches every dynamic-element at any depth, so nested fields are handled
			// the same way as top-level ones.
			for (Iterator<Node> itNodes = root.selectNodes("//dynamic-element").iterator(); itNodes.hasNext();) {

				Element element = (Element) itNodes.next();

				Attribute indexTypeAttribute = element.attribute("index-type");
				Attribute nameAttribute = element.attribute("name");
				Attribute typeAttribute = element.attribute("type");

				String name = element.attributeValue("name");
				String type = element.attributeValue("type");
				// Each element's unique path is recorded with its name before its contents are
				// handled; XMLUtil.getFullPathXSDMap uses this map to build the key under which
				// checkStructure is looked up.
				String uniquePath = element.getUniquePath();
				map.put(uniquePath, name);

				List<Node> elementContents = element.selectNodes("dynamic-content");
				for (Iterator<Node> itElementContents = elementContents.iterator(); itElementContents.hasNext();) {
					Element elementContent = (Element) itElementContents.next();

					String key = XMLUtil.getFullPathXSDMap(elementContent, StringPool.BLANK, map);

					_log.trace("field {name: " + name + ", type: " + type + ", key: " + key + ", value : " + (Validator.isNotNull(checkStructure) && checkStructure.containsKey(key) ? checkStructure.get(key) : StringPool.BLANK) + "}");

					if (Validator.isNotNull(indexTypeAttribute)) {
						indexTypeAttribute.setValue("text");
					}

					// A non-blank checkStructure value renames the field both in the XML and for
					// the rest of this pass, so the title, description, image and category checks
					// below all use the new name.
					if (Validator.isNotNull(checkStructure) && checkStructure.containsKey(key) && Validator.isNotNull(checkStructure.get(key))) {
						nameAttribute.setValue(checkStructure.get(key));
						name = checkStructure.get(key);
					}

					// image_gallery fields become document_library fields, so the document_library
					// case below rewrites their value.
					if (Objects.equals(type, "image_gallery")) {
						type = "document_library";
						typeAttribute.setValue("document_library");
					}

					// A text or date field becomes ddm-date only when the target structure
					// declares that (possibly renamed) field as ddm-date.
					if ((Objects.equals(type, "text") || Objects.equals(type, "date")) && Validator.isNotNull(ddmStructure) && Objects.equals(ddmStructure.getFieldType(name), "ddm-date")) {
						type = "ddm-date";
						typeAttribute.setValue("ddm-date");
					}

					if (Validator.isNotNull(elementContent)) {

						// A lone dynamic-content is always relabelled with languageId, replacing
						// any language-id it had; when there are several, only those without one
						// get it. Example: a single content tagged es_ES, with languageId en_US,
						// ends as en_US.
						if (elementContents.size() == 1 || Validator.isNull(elementContent.attribute("language-id"))) {
							elementContent.addAttribute("language-id", languageId);
						}

						String elementContentLanguageId = Validator.isNotNull(elementContent.attribute("language-id")) ? elementContent.attributeValue("language-id") : languageId;
						String text = elementContent.getText();

						_log.trace("info {name: " + name + ",type: " + type + ", text: " + text + ", elementContentLanguageId: " + elementContentLanguageId + "}");

						// Each case clears the element's text before adding CDATA, so the
						// rewritten value replaces the original instead of sitting beside it;
						// types with no case keep their text.
						switch (type) {
							// Asset references are JSON holding assetentryid and assetclassname;
							// the old entry id is looked up in the registry under the converted
							// class name. A found entry becomes JSON with the journal article
							// class as className, its classPK, its title in locale and its
							// titleMap; a missing one leaves the value empty and marks the element
							// data-error asset-not-found. The field becomes type text.
							case "ddm-assetentry": {

								type = "text";
								typeAttribute.setValue("text");
								elementContent.setText(StringPool.BLANK);
								if (Validator.isNotNull(text)) {
									try {
										String json = text;
										JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
										String assetentryid = jsonObject.getString("assetentryid");
										long assetentryclasspk = jsonObject.getLong("assetentryclasspk");
										String assetclassname = jsonObject.getString("assetclassname");
										_log.trace("ddm-assetentry {assetentryid: " + assetentryid + ", assetclassname: " + assetclassname + "}");
										String registryEntryClassName = ClassNameUtil.convertClassName(assetclassname);
										AssetEntry assetEntry = RegistryEntryUtil.getAssetEntryByTypeSettingKey(new long[] { groupId }, "entryId", assetentryid, registryEntryClassName);
										if (Validator.isNotNull(assetEntry)) {
											JSONObject jsonObjectNew = JSONFactoryUtil.createJSONObject();
											jsonObjectNew.put("className", JournalArticle.class.getName());
											jsonObjectNew.put("classPK", assetEntry.getClassPK());
											jsonObjectNew.put("title", assetEntry.getTitle(locale));
											jsonObjectNew.put("titleMap", assetEntry.getTitleMap());
											elementContent.addCDATA(jsonObjectNew.toJSONString());
										} else {
											element.addAttribute("data-error", "asset-not-found");
										}
									} catch (JSONException e) {
										_log.error(e);
									}
								}

								break;
							}

							// A referenced article found by its old entry id yields JSON with its
							// resource key as classPK and its titles; a missing one leaves a
							// placeholder in the content, e.g. {ddm-article[12345]} for entry id
							// 12345.
							case "ddm-journal": {

								type = "ddm-journal-article";
								typeAttribute.setValue("ddm-journal-article");
								elementContent.setText(StringPool.BLANK);

								if (Validator.isNotNull(text)) {
									try {
										String json = text;
										JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
										String assetentryid = jsonObject.getString("assetentryid");
										long assetentryclasspk = jsonObject.getLong("assetentryclasspk");
										String assetclassname = jsonObject.getString("assetclassname");
										_log.trace("assetentryid: " + assetentryid);
										JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] { groupId }, "entryId", assetentryid, JournalArticle.class.getName());
										if (Validator.isNotNull(journalArticle)) {
											JSONObject jsonObjectNew = JSONFactoryUtil.createJSONObject();
											jsonObjectNew.put("className", JournalArticle.class.getName());
											jsonObjectNew.put("classPK", journalArticle.getResourcePrimKey());
											jsonObjectNew.put("title", journalArticle.getTitle(locale));
											jsonObjectNew.put("titleMap", journalArticle.getTitleMap());
											elementContent.addCDATA(jsonObjectNew.toJSONString());
										} else {
											String replace = "{ddm-article[" + assetentryid + "]}";
											elementContent.addCDATA(replace);
										}
									} catch (JSONException e) {
										_log.error(e);
									}
								}

								break;

							}
							// folderid in the JSON is the old folder id; when the registry maps it
							// to a DLFolder, the value becomes JSON with the new folderId and the
							// original name, otherwise it stays empty. Invalid or empty JSON is
							// logged.
							case "ddm-folder": {

								type = "text";
								typeAttribute.setValue("text");
								elementContent.setText(StringPool.BLANK);
								try {
									String json = text;
									JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
									long folderId = jsonObject.getLong("folderid");
									String folderName = jsonObject.getString("name");
									_log.trace("{folderId: " + folderId + ", groupId: " + groupId + "}");
									DLFolder dlFolder = (DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, String.valueOf(folderId), DLFolder.class.getName());
									if (Validator.isNotNull(dlFolder)) {
										JSONObject jsonObjectNew = JSONFactoryUtil.createJSONObject();
										jsonObjectNew.put("folderId", dlFolder.getFolderId());
										jsonObjectNew.put("name", folderName);
										elementContent.addCDATA(jsonObjectNew.toJSONString());
									}
								} catch (JSONException e) {
									_log.error(e);
								}

								break;

							}
							// A text such as 40.4,-3.7 becomes JSON with lat 40.4 and lng -3.7 as
							// strings; text with fewer than two comma-separated parts leaves the
							// value empty.
							case "ddm-geolocation": {

								elementContent.setText(StringPool.BLANK);
								try {

									String latLng = text;

									if (Validator.isNotNull(latLng)) {
										String[] latLngArray = StringUtil.split(latLng, ",");
										_log.trace("latLngArray: " + StringUtil.merge(latLngArray));
										if (Validator.isNotNull(latLngArray) && latLngArray.length > 1) {
											JSONObject jsonObjectNew = JSONFactoryUtil.createJSONObject();
											jsonObjectNew.put("lat", latLngArray[0]);
											jsonObjectNew.put("lng", latLngArray[1]);
											elementContent.addCDATA(jsonObjectNew.toJSONString());
										}
									}

								} catch (Exception e) {
									_log.error(e);
								}

								break;

							}
							// Dates are tried as epoch milliseconds, then as yyyyMMdd, then as
							// dd/MM/yyyy, and always written as yyyy-MM-dd; e.g. 31/01/2020, once
							// neither earlier parse accepts it, becomes 2020-01-31. If all three
							// fail the value stays empty. Every branch ends in break, so control
							// never reaches text_box.
							case "ddm-date": {

								try {
									elementContent.setText(StringPool.BLANK);
									String pattern = "yyyyMMdd";
									if (_log.isTraceEnabled()) {
										_log.trace("DATE: ");
										_log.trace("value PRE: " + text);
										_log.trace("pattern: " + pattern);
										_log.trace("locale: " + locale);
									}
									Date date = new Date(Long.parseLong(text));

									SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
									text = simpleDateFormat.format(date);
									elementContent.addCDATA(text);
									break;
								} catch (Exception e) {
									try {
										elementContent.setText(StringPool.BLANK);
										String pattern = "yyyyMMdd";
										if (_log.isTraceEnabled()) {
											_log.trace("DATE: ");
											_log.trace("value PRE: " + text);
											_log.trace("pattern: " + pattern);
											_log.trace("locale: " + locale);
										}
										DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat(pattern, locale);
										Date date = dateFormat.parse(text);
										SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
										text = simpleDateFormat.format(date);
										elementContent.addCDATA(text);
										break;
									} catch (Exception e1) {
										try {
											elementContent.setText(StringPool.BLANK);
											String pattern = "dd/MM/yyyy";
											if (_log.isTraceEnabled()) {
												_log.trace("DATE: ");
												_log.trace("value PRE: " + text);
												_log.trace("pattern: " + pattern);
												_log.trace("locale: " + locale);
											}
											DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat(pattern, locale);
											Date date = dateFormat.parse(text);
											SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
											text = simpleDateFormat.format(date);
											elementContent.addCDATA(text);
											break;
										} catch (Exception e2) {
											break;
										}
									}
								}
							}
							case "text_box": {

								elementContent.setText(StringPool.BLANK);

								// The info text gets the field name and type appended so that
								// messages from ToolsUtil can name the field being rewritten.
								text = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, text, jsonDocuments, info + " [field] {name: " + name + ", type: text_box}");
								elementContent.addCDATA(text);

								break;
							}
							case "text_area": {

								elementContent.setText(StringPool.BLANK);

								text = ToolsUtil.updatePathFilesCleanLiferayImport(groupId, text, jsonDocuments, info + " [field] {name: " + name + ", type: text_area}");
								elementContent.addCDATA(text);

								break;
							}
							// Double quotes become single quotes. A numeric value of a field
							// listed in journalArticleDLFolderFields is read as an old folder id
							// and replaced by the new id when the registry knows it; otherwise the
							// number is kept.
							case "text": {

								text = StringUtil.replace(text, "\"", "'");

								elementContent.setText(StringPool.BLANK);

								if (Validator.isNumber(text) && ArrayUtil.contains(StringUtil.split(journalArticleDLFolderFields), name)) {

									DLFolder dlFolder = (DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, text, DLFolder.class.getName());

									if (Validator.isNotNull(dlFolder)) {
										text = String.valueOf(dlFolder.getFolderId());
									}
								}
								elementContent.addCDATA(text);
								break;

							}
							// The layout link is rewritten from the jsonLayouts data by
							// LayoutUtil.getLayoutJSONByDynamicContent.
							case "link_to_layout": {

								elementContent.setText(StringPool.BLANK);
								String help = info + " [field] {name: " + name + ", type: link_to_layout}";
								String value = LayoutUtil.getLayoutJSONByDynamicContent(groupId, text, jsonLayouts, help);
								elementContent.addCDATA(value);
								break;
							}

							// The document reference is rewritten as JSON from the jsonDocuments
							// data by DLFileEntryUtil.getDLFileEntryPath.
							case "document_library": {

								elementContent.setText(StringPool.BLANK);
								elementContent.addCDATA(DLFileEntryUtil.getDLFileEntryPath(groupId, text, "json", jsonDocuments, info + " [field] {name: " + name + ", type: document_library}"));
								break;
							}
							// Image fields become document_library fields whose value is JSON for
							// a file entry imported from the backup folder; blank text, a missing
							// file or a failed import leaves the value empty.
							case "image": {
								type = "document_library";
								typeAttribute.setValue("document_library");
								elementContent.setText(StringPool.BLANK);
								if (Validator.isNotNull(text)) {

									// The folder is resolved as in buildJournalImageToDLFileEntry;
									// since the parameter is reassigned, later image fields in the
									// same call reuse that id without another lookup.
									if (Validator.isNull(journalImagesFolderId)) {

										String dlFolderName = LanguageUtil.get(serviceContext.getRequest(), "import-journal-dlfolder-images-folder-name");
										String dlFolderDescription = LanguageUtil.get(serviceContext.getRequest(), "import-journal-dlfolder-images-folder-description");

										long repositoryId = groupId;
										long parentFolderId = 0;

										DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId, dlFolderName);

										if (Validator.isNull(dlFolder)) {
											_log.debug("DLFolder [CREATE] {name: " + dlFolderName + "}");
											serviceContext.setAddGroupPermissions(true);
											serviceContext.setAddGuestPermissions(true);
											Folder folder = DLAppServiceUtil.addFolder("", repositoryId, parentFolderId, dlFolderName, dlFolderDescription, serviceContext);
											journalImagesFolderId = folder.getFolderId();
										} else {
											journalImagesFolderId = dlFolder.getFolderId();
										}

									}

									if (Validator.isNotNull(journalImagesFolderId)) {

										// The image id is the text between img_id= and &t=, e.g.
										// /image/journal/article?img_id=123&t=456 gives 123;
										// without both markers it is null, and the file path then
										// ends in null.
										String imgId = StringUtils.substringBetween(text, "img_id=", "&t=");

										_log.trace("path: " + text + ", imgId: " + imgId);

										String filePath = backupImagesFolder + ImportsWebPortletKeys.SEPARATOR + imgId;
										_log.trace("filePath: " + filePath);

										File file = new File(filePath);

										// _isInFolder requires the canonical path to lie under the
										// backup folder, so an id holding .. or separators cannot
										// name a file outside it.
										if (Validator.isNotNull(file) && file.isFile() && _isInFolder(backupImagesFolder, file)) {

											String sourceFileName = file.getName();
											byte[] bytes = FileUtil.getBytes(file);
											String contentType = MimeTypesUtil.getContentType(file);
											Set<String> extensions = MimeTypesUtil.getExtensions(contentType);
											String extension = Validator.isNotNull(extensions) && !extensions.isEmpty() ? ListUtil.fromCollection(extensions).get(0) : FileUtil.getExtension(file.getName());
											String dlFileEntryName = imgId + extension;
											String dlFileEntryTitle = imgId;
											String dlFileEntryDescription = StringPool.BLANK;
											String mimeType = MimeTypeUtil.getMimeType(extension);
											long repositoryId = groupId;
											String changeLog = StringPool.BLANK;

											if (_log.isTraceEnabled()) {
												_log.trace("icon: " + bytes);
												_log.trace("sourceFileName: " + sourceFileName);
												_log.trace("dlFileEntryName: " + dlFileEntryName);
												_log.trace("dlFileEntryTitle: " + dlFileEntryTitle);
												_log.trace("dlFileEntryDescription: " + dlFileEntryDescription);
												_log.trace("contentType: " + contentType);
												_log.trace("extensions: " + extensions.toString());
												_log.trace("extension: " + extension);
											}

											// Same title-based reuse as
											// buildJournalImageToDLFileEntry, with the id string
											// taken from the URL as the title.
											DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, journalImagesFolderId, dlFileEntryTitle);

											if (Validator.isNull(dlFileEntry)) {

												// Unlike buildJournalImageToDLFileEntry, this
												// context gets no user id; the userId argument goes
												// to createDLFileEntry directly.
												ServiceContext dlFileEntryServiceContext = new ServiceContext();
												dlFileEntryServiceContext.setAddGroupPermissions(true);
												dlFileEntryServiceContext.setAddGuestPermissions(true);
												dlFileEntryServiceContext.setCompanyId(serviceContext.getCompanyId());
												dlFileEntryServiceContext.setScopeGroupId(serviceContext.getScopeGroupId());

												FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(userId, repositoryId, journalImagesFolderId, dlFileEntryName, mimeType, dlFileEntryName, dlFileEntryTitle, dlFileEntryDescription, changeLog, file, dlFileEntryServiceContext);

												if (Validator.isNotNull(fileEntry)) {
													dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());
												}

											}

											// The stored value is JSON with the file entry's id as
											// classPK, its groupId, title and uuid, and type
											// document.
											if (Validator.isNotNull(dlFileEntry)) {
												JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
												jsonObject.put("classPK", dlFileEntry.getFileEntryId());
												jsonObject.put("groupId", dlFileEntry.getGroupId());
												jsonObject.put("title", dlFileEntry.getTitle());
												jsonObject.put("type", "document");
												jsonObject.put("uuid", dlFileEntry.getUuid());
												elementContent.addCDATA(jsonObject.toJSONString());
											}

										}

									}

								}

								break;
							}
							default:
								break;
						}

						if (_log.isTraceEnabled()) {
							_log.trace("type: " + type);
							_log.trace("name: " + name);
							_log.trace("value: " + elementContent.getText());
							_log.trace("value Data: " + elementContent.getData().toString());
							_log.trace("fieldDefaultImage: " + fieldDefaultImage);
							_log.trace("fieldDefaultDescription: " + fieldDefaultDescription);
							_log.trace("fieldDefaultCategories: " + fieldDefaultCategories);
						}

						// Only the first non-empty value of the fieldDefaultImage field in the
						// default language sets the small image URL; it runs after the switch
						// because convertJsonToURL expects the rewritten JSON value.
						if (Validator.isNull(smallImageURL) && Objects.equals(name, fieldDefaultImage) && Validator.isNotNull(elementContent.getText()) && Objects.equals(elementContentLanguageId, languageId)) {
							smallImageURL = DLFileEntryUtil.convertJsonToURL(elementContent.getText());
						}

						// Title values are kept per field and locale under keys like
						// headline_en_US, and each field records the locales seen, so titles can
						// be assembled once all fields are read.
						if (Validator.isNotNull(fieldDefaultTitles) && fieldDefaultTitles.length > 0 && ArrayUtil.contains(fieldDefaultTitles, name) && Validator.isNotNull(elementContent.getText())) {
							String nameLocale = name + "_" + LocaleUtil.fromLanguageId(elementContentLanguageId);
							titles.put(nameLocale, elementContent.getText());

							if (titlesLocales.containsKey(name)) {
								List<Locale> locales = titlesLocales.get(name);
								locales.add(LocaleUtil.fromLanguageId(elementContentLanguageId));
								titlesLocales.put(name, locales);
							} else {
								List<Locale> locales = new ArrayList<>();
								locales.add(LocaleUtil.fromLanguageId(elementContentLanguageId));
								titlesLocales.put(name, locales);
							}

						}

						// The description is the text with markup stripped, shortened to 150
						// characters; a later value for the same locale replaces an earlier one.
						if (Objects.equals(name, fieldDefaultDescription) && Validator.isNotNull(elementContent.getText())) {
							descriptionMap.put(LocaleUtil.fromLanguageId(elementContentLanguageId), StringUtil.shorten(HtmlParserUtil.extractText(elementContent.getText()), 150));
						}

						// Only default-language values are matched. The upper-cased value is
						// compared with each category of the mapped vocabulary by name, title in
						// locale or code custom attribute, so sports matches a category titled
						// Sports. Blank and dash values match nothing, and every matching category
						// id is appended.
						if (fieldsCategories.containsKey(name) && Objects.equals(elementContentLanguageId, languageId)) {

							long vocabularyId = fieldsCategories.get(name);

							AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);

							if (Validator.isNotNull(assetVocabulary)) {

								String value = StringUtil.toUpperCase(elementContent.getText());

								List<AssetCategory> assetVocabularyCategories = assetVocabulary.getCategories();

								for (AssetCategory assetVocabularyCategory : assetVocabularyCategories) {

									String assetVocabularyCategoryName = StringUtil.toUpperCase(assetVocabularyCategory.getName());
									String assetVocabularyCategoryTitle = StringUtil.toUpperCase(assetVocabularyCategory.getTitle(locale));
									String assetVocabularyCategoryCode = assetVocabularyCategory.getExpandoBridge().hasAttribute("code") ? StringUtil.toUpperCase((String) assetVocabularyCategory.getExpandoBridge().getAttribute("code")) : StringPool.BLANK;

									_log.trace("assetVocabularyCategory: {name: " + assetVocabularyCategoryName + ", title: " + assetVocabularyCategoryTitle + ", code: " + assetVocabularyCategoryCode + "}");

									if (Validator.isNotNull(value) && !Objects.equals(value, StringPool.DASH) && (Objects.equals(assetVocabularyCategoryName, value) || Objects.equals(assetVocabularyCategoryTitle, value) || Objects.equals(assetVocabularyCategoryCode, value))) {
										assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetVocabularyCategory.getCategoryId());
									}

								}

							}
						}

					}

				}

				count++;
			}

			// Title fields are joined per locale in fieldDefaultTitles order with a space:
			// headline A and subtitle B in en_US give A B, while a locale where only subtitle has
			// a value gets just B.
			if (Validator.isNotNull(titles) && !titles.isEmpty()) {

				for (String fieldDefaultTitle : fieldDefaultTitles) {

					if (titlesLocales.containsKey(fieldDefaultTitle)) {
						List<Locale> titleLocales = titlesLocales.get(fieldDefaultTitle);
						for (Locale titleLocale : titleLocales) {
							String title = titleMap.get(titleLocale);
							if (Validator.isNull(title)) {
								title = titles.get(fieldDefaultTitle + "_" + titleLocale);
							} else {
								title = title + " " + titles.get(fieldDefaultTitle + "_" + titleLocale);
							}
							titleMap.put(titleLocale, title);
						}
					}
				}
			}

			if (_log.isTraceEnabled()) {
				_log.trace("POST content: ");
				_log.trace(doc.asXML());
			}

			// The rewritten XML, with its new names, types, language ids and CDATA values, becomes
			// the returned content.
			content = doc.asXML();

			journalArticleFieldMap = new JournalArticleFieldMap(smallImageURL, titleMap, descriptionMap, content, assetCategoryIds);

			_log.trace("getJournalArticleFieldMap END");

		} catch (DocumentException | IOException e) {
			// These errors leave the empty JournalArticleFieldMap made at the start; runtime
			// exceptions raised in the loop are not caught here.
			_log.error(e);
		} catch (PortalException e) {
			_log.error(e);
		}

		return journalArticleFieldMap;

	}

	/**
	 * Reads the friendly URL entries stored for the article's resource key under the journal
	 * article class and, for each language whose url title is blank, traces each entry id with
	 * that language id.
	 */
	protected static void updateFriendlyURLs(JournalArticle article, Map<String, String> urlTitleMap, ServiceContext serviceContext) throws PortalException {

		List<FriendlyURLEntry> friendlyURLEntries = FriendlyURLEntryLocalServiceUtil.getFriendlyURLEntries(article.getGroupId(), ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class), article.getResourcePrimKey());

		_log.trace("friendlyURLEntries: " + friendlyURLEntries);
		_log.trace("addFriendlyURLEntry: " + urlTitleMap);

		for (Entry<String, String> entry : urlTitleMap.entrySet()) {

			_log.trace("entry.key: " + entry.getKey() + " : " + entry.getValue());
			if (Validator.isNull(entry.getValue())) {
				for (FriendlyURLEntry friendlyURLEntry : friendlyURLEntries) {
					_log.trace("deleteFriendlyURLLocalizationEntry: " + friendlyURLEntry.getFriendlyURLEntryId() + " : " + entry.getKey());
				}
			}

		}

	}

	/**
	 * Builds a map from language id to unique url title. Locales come from titleMap and are kept
	 * only when friendlyURLMap has an entry; a blank URL maps to blank. Leading slashes are
	 * stripped and runs of slashes collapsed, e.g. //news//today becomes news/today, before the
	 * friendly URL service makes it unique for this resource key and language.
	 */
	private static Map<String, String> _getURLTitleMap(long groupId, long resourcePrimKey, Map<Locale, String> friendlyURLMap, Map<Locale, String> titleMap) {

		Map<String, String> urlTitleMap = new HashMap<>();

		for (Map.Entry<Locale, String> entry : titleMap.entrySet()) {

			String friendlyURL = friendlyURLMap.get(entry.getKey());

			if (friendlyURL == null) {
				continue;
			}

			if (Validator.isNull(friendlyURL)) {
				urlTitleMap.put(LanguageUtil.getLanguageId(entry.getKey()), StringPool.BLANK);

				continue;
			}

			String languageId = LanguageUtil.getLanguageId(entry.getKey());

			if (friendlyURL.startsWith(StringPool.SLASH)) {
				friendlyURL = friendlyURL.replaceAll("^/+", StringPool.BLANK);
			}

			if (friendlyURL.contains(StringPool.SLASH)) {
				friendlyURL = friendlyURL.replaceAll("/+", StringPool.SLASH);
			}

			String urlTitle = FriendlyURLEntryLocalServiceUtil.getUniqueUrlTitle(groupId, ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class), resourcePrimKey, friendlyURL, languageId);

			urlTitleMap.put(languageId, urlTitle);
		}

		// Locales with a friendly URL but no title are added in a second pass, so their URL is
		// kept even though titleMap lacks them; blank values are skipped here.
		for (Map.Entry<Locale, String> entry : friendlyURLMap.entrySet()) {
			String languageId = LocaleUtil.toLanguageId(entry.getKey());
			String value = entry.getValue();

			if (!urlTitleMap.containsKey(languageId) && Validator.isNotNull(value)) {
				String urlTitle = FriendlyURLEntryLocalServiceUtil.getUniqueUrlTitle(groupId, ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class), resourcePrimKey, value, languageId);

				urlTitleMap.put(languageId, urlTitle);
			}
		}

		return urlTitleMap;
	}

	/**
	 * Tells whether the file lies inside the folder by comparing canonical paths, which resolve ..
	 * and symbolic links. The trailing separator keeps a sibling such as /backup/images2/x from
	 * matching /backup/images.
	 */
	private static boolean _isInFolder(String folder, File file) throws IOException {
		String folderPath = new File(folder + ImportsWebPortletKeys.SEPARATOR).getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Returns friendlyURLMap unchanged if any value is non-blank; otherwise a new map holding only
	 * defaultLocale and its title, e.g. all-blank URLs with titles {en_US: News} and defaultLocale
	 * en_US give {en_US: News}.
	 */
	private static Map<Locale, String> _checkFriendlyURLMap(Locale defaultLocale, Map<Locale, String> friendlyURLMap, Map<Locale, String> titleMap) {
		for (Map.Entry<Locale, String> friendlyURL : friendlyURLMap.entrySet()) {
			if (Validator.isNotNull(friendlyURL.getValue())) {
				return friendlyURLMap;
			}
		}

		return HashMapBuilder.put(defaultLocale, titleMap.get(defaultLocale)).build();
	}
}
