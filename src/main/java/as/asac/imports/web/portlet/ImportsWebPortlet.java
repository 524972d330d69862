package as.asac.imports.web.portlet;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.AssetLinkLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryTypeLocalService;
import com.liferay.dynamic.data.mapping.form.values.factory.DDMFormValuesFactory;
import com.liferay.dynamic.data.mapping.util.DDMBeanTranslator;
import com.liferay.item.selector.ItemSelector;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.configuration.module.configuration.ConfigurationProvider;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

@Component(
		configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration",
		immediate = true,
		property = {

				"com.liferay.portlet.add-default-resource=true",
				"com.liferay.portlet.display-category=category.hidden",
				"com.liferay.portlet.header-portlet-css=/css/main.css",
				"com.liferay.portlet.instanceable=false",
				"com.liferay.portlet.preferences-owned-by-group=true",
				"com.liferay.portlet.preferences-unique-per-layout=false",
				"javax.portlet.display-name=ImportsWeb",
				"javax.portlet.init-param.template-path=/",
				"javax.portlet.init-param.view-template=/view.jsp",
				"javax.portlet.init-param.config-template=/config.jsp",
				"javax.portlet.name=as_asac_imports_web_ImportsWebPortlet",
				"javax.portlet.resource-bundle=content.Language",
				"javax.portlet.security-role-ref=power-user,user"
		},
		service = Portlet.class
		)
public class ImportsWebPortlet extends MVCPortlet {

	@Activate
	@Modified
	protected void activate(
			Map<String, Object> properties) {

		_log.debug("Activate");
	}

	@Reference
	private volatile RegistryEntryLocalService _registryEntryLocalService;
	private static Log _log = LogFactoryUtil.getLog(
			ImportsWebPortlet.class);
	// These static counters are shared by every request and are not written in the code shown.
	public static int tasksPercentage = 0;
	public static int tasksCount = 0;
	public static int tasksTotal = 0;
	@Reference
	private ConfigurationProvider _configurationProvider;
	@Reference
	private DLFileEntryLocalService _dlFileEntryLocalService;
	@Reference
	private DLFileEntryTypeLocalService _dlFileEntryTypeLocalService;
	@Reference
	private DDMBeanTranslator _ddmBeanTranslator;
	@Reference
	private DDMFormValuesFactory _ddmFormValuesFactory;

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		ImportsSiteConfiguration importsSiteConfiguration = _getImportsSiteConfiguration(renderRequest);
		renderRequest.setAttribute(ImportsSiteConfiguration.class.getName(), importsSiteConfiguration);
		// Handed to the JSPs so they can query registry entries.
		renderRequest.setAttribute("registryEntryLocalService", getRegistryEntryLocalService());
		renderRequest.setAttribute("itemSelector", _itemSelector);
		super.render(renderRequest, renderResponse);
	}

	@Reference
	protected ItemSelector _itemSelector;

	@ProcessAction(name="updateArticlesField")
	public void updateArticlesModifiedDate(ActionRequest request, ActionResponse response) {
		_log.info("updateArticlesField START");
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(request);
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		String articleId = ParamUtil.getString(request, "articleId");
		String field = ParamUtil.getString(request, "field");
		File file = uploadRequest.getFile("file");
		long folderId = ParamUtil.getLong(request, "folderId");
		boolean update = ParamUtil.getBoolean(request, "update");
		_log.info("Locale: " + locale + ", Timezone:" + timeZone);

		// Files for the Image field are looked up in the chosen folder and all its subfolders.
		long[] dlFolderIds = DLUtil.getSubFoldersIds(groupId, new long[] {folderId});
		try {
			// Each map is one spreadsheet row, keyed by column header; the row count gives the
			// total in the progress log.
			List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(file);
			// The first row is read here but never used afterwards.
			Map<String, List<String>> masterRow = contentsFieldsMap.get(0);
			int total = contentsFieldsMap.size();
			int count = 1;
			for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
				try {
					String counter = " ("+(count++)+" de " + total + ")";
					String masterColumn = (String) ToolsUtil.getValueFromMap("MasterColumn", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
					String title = (String) ToolsUtil.getValueFromMap("Title", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
					String description = (String) ToolsUtil.getValueFromMap("Description", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
					Date displayDate = (Date) ToolsUtil.getValueFromMap("DisplayDate", "Date", null, locale, timeZone, dateFormat, contentFieldsMap);
					Date expirationDate = (Date) ToolsUtil.getValueFromMap("ExpirationDate", "Date", null, locale, timeZone, dateFormat, contentFieldsMap);
					Date createDate = (Date) ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone, dateFormat, contentFieldsMap);
					Date modifiedDate = (Date) ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, locale, timeZone, dateFormat, contentFieldsMap);
					String articleURL = (String) ToolsUtil.getValueFromMap("UrlTitle", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
					String image = (String) ToolsUtil.getValueFromMap("Image", "String", "", locale, timeZone, dateFormat, contentFieldsMap);
					double priority = (Double) ToolsUtil.getValueFromMap("Priority", "Double", 0d, locale, timeZone, dateFormat, contentFieldsMap);
					_log.info("masterColumn: " + masterColumn + ", title: " + title + ", displayDate:" + displayDate+ ", expirationDate: "+expirationDate+", createDate:"+createDate);
					// Rows are matched to articles through the registry entry holding MasterColumn
					// as the old id; rows with no match are only logged at debug level.
					RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, masterColumn, JournalArticle.class.getName());
					if (Validator.isNotNull(registryEntry)) {
						_log.debug("registryEntry [FOUND] {masterColumn:" + masterColumn + "}");
						JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityObject(registryEntry, JournalArticle.class.getName());
						// This line calls getArticleId before the null check below, so a missing
						// article ends up in the per-row catch.
						_log.debug("journalArticle [FOUND] {masterColumn:" + masterColumn + ", articleId: " + journalArticle.getArticleId() + "}");
						if (Validator.isNotNull(journalArticle)) {
							AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
							// When an articleId is given, every other article is skipped and only
							// that one is changed.
							if (Validator.isNotNull(articleId)) {
								if (!Objects.equals(journalArticle.getArticleId(), articleId)) {
									continue;
								}
							}
							// Any field other than ModifiedDate or Image leaves the row untouched.
							switch (field) {
							case "ModifiedDate":
								// Without update the new date is set only on the in-memory objects
								// and is never saved.
								journalArticle.setModifiedDate(modifiedDate);
								// A null ModifiedDate cell sets both dates to null.
								assetEntry.setModifiedDate(modifiedDate);
								if (update) {
									_log.info("journalArticle [UPDATE] {masterColumn:" + masterColumn + "}" + counter);
									JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
									AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
								} else {
									_log.info("journalArticle [-] {masterColumn:" + masterColumn + "}"+ counter);
								}
								break;
							case "Image":
								// Only the file name after the last "/" is searched for, so a URL
								// or path in the cell matches by name alone.
								image = StringUtil.extractLast(image, "/");
								String smallImageURL = DLFileEntryUtil.searchDLFileEntryPathByFileName(groupId, image, dlFolderIds);
								journalArticle.setSmallImageURL(smallImageURL);
								// The current modified date is saved first so it can be put back
								// after the update below.
								modifiedDate = journalArticle.getModifiedDate();
								if (update) {
									assetEntry.setModifiedDate(modifiedDate);
									_log.info("journalArticle [UPDATE] {masterColumn:" + masterColumn + ", image: "+image+", smallImageURL: "+smallImageURL+"}"+counter);
									journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
									// The first update resets the modified date; restore it and save again
									journalArticle.setModifiedDate(modifiedDate);
									assetEntry.setModifiedDate(modifiedDate);
									journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
									AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
								} else {
									_log.info("journalArticle [-] {masterColumn:" + masterColumn + ", image: "+image+", smallImageURL: "+smallImageURL+"}"+counter);
								}
								break;
							default:
								break;
							}
						} else {
							_log.debug("journalArticle [NOT FOUND] {masterColumn:" + masterColumn + "}"+counter);
						}
					} else {
						_log.debug("registryEntry [NOT FOUND] {masterColumn:" + masterColumn + "}"+counter);
					}
				} catch (Exception e) {
					_log.error(e);
				}
			}
		} catch (EncryptedDocumentException e) {
			_log.error(e);
		} catch (InvalidFormatException e) {
			_log.error(e);
		} catch (IOException e) {
			_log.error(e);
		}
		// Both actions return to the tools tab whatever the outcome.
		response.setRenderParameter("navigation", "tools");
	}

	@ProcessAction(name="addExpandosBlogEntryToJournalArticles")
	public void addExpandosBlogEntryToJournalArticles(ActionRequest request, ActionResponse response) {
		_log.info("addExpandosBlogEntryToJournalArticles START");
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		long entryId = ParamUtil.getLong(request, "entryId");
		boolean update = ParamUtil.getBoolean(request, "update");
		String backupFolderName = ParamUtil.getString(request, "backupFolderName");

		PortletPreferences portletPreferences = request.getPreferences();
		// Unless scopePreferences is set, importPath is read from company-wide preferences instead
		// of this portlet's.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		try {
			ServiceContext serviceContext = ServiceContextFactory.getInstance(request);
			String importPath = portletPreferences.getValue("importPath", "");
			String backupPath = importPath + backupFolderName + ImportsWebPortletKeys.IMPORT_EXPANDO;
			File fileExpandos = new File(backupPath);
			// The backup file is read only if it resolves inside importPath, so a backupFolderName
			// such as "../x" yields an empty JSON object instead of reading outside that folder.
			boolean inImportFolder = _isInFolder(new File(importPath), fileExpandos);
			// With an empty string the expando object has no entries, so every article gets an
			// empty summary and, when update is set, its description is written as empty.
			String jsonExpandoContent = inImportFolder && fileExpandos.exists()? new String(FileUtil.getBytes(fileExpandos)) : "";
			JSONObject jsonExpandoObject = JSONFactoryUtil.createJSONObject(jsonExpandoContent);
			// Expando data is keyed first by the blogs entry class name and then by the old blog
			// entry id stored in the registry entry's type settings; any missing level becomes an
			// empty object.
			JSONObject blogEntriesExpandoObj = jsonExpandoObject.has("com.liferay.portlet.blogs.model.BlogsEntry") ?
					jsonExpandoObject.getJSONObject("com.liferay.portlet.blogs.model.BlogsEntry") :
					JSONFactoryUtil.createJSONObject();

			String registryEntryClassName = JournalArticle.class.getName();
			List<RegistryEntry> registryEntries = new ArrayList<RegistryEntry>();

			// With an entryId only articles imported from that blog entry are processed; otherwise
			// all those marked import=blog.
			if (Validator.isNotNull(entryId)) {
				String search = "blogEntryId="+entryId;
				registryEntries = RegistryEntryUtil.search(groupId, search, registryEntryClassName, -1, -1);
			} else {
				String search = "import=blog";
				registryEntries = RegistryEntryUtil.search(groupId, search, registryEntryClassName, -1, -1);
			}

			int index = 1;
			int total = registryEntries.size();
			for (RegistryEntry registryEntry : registryEntries) {
				String counter = " ("+(index++)+" de " + total + ")";
				// Entries whose article no longer exists are skipped without logging.
				JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);
				if (Validator.isNotNull(journalArticle)) {
					try {
						UnicodeProperties typeUnicodeProperties = new UnicodeProperties();
						typeUnicodeProperties.load(registryEntry.getRegistryEntryTypeSettings());
						String journalArticleBlogEntryId = typeUnicodeProperties.get("blogEntryId");
						_log.debug("journalArticleBlogEntryId: " + journalArticleBlogEntryId);

						// A registry entry without a "blogEntryId" setting, or one absent from the
						// file, gets an empty object, so getString("summary") returns an empty
						// summary.
						JSONObject blogEntryExpandoObj = blogEntriesExpandoObj.has(journalArticleBlogEntryId) ?
								blogEntriesExpandoObj.getJSONObject(journalArticleBlogEntryId) :
								JSONFactoryUtil.createJSONObject();
						_log.debug("blogEntryExpandoObj: " + blogEntryExpandoObj.toJSONString());

						String summary = blogEntryExpandoObj.getString("summary");

						Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
						// Only the default locale is filled; the description passed to
						// updateArticle holds no other translations.
						descriptionMap.put(LocaleUtil.getDefault(), summary);

						AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
						if (update) {
							// Tags, categories and priority are copied from the existing asset
							// entry into the service context so the article update keeps them.
							serviceContext.setAssetTagNames(assetEntry.getTagNames());
							serviceContext.setAssetCategoryIds(assetEntry.getCategoryIds());
							serviceContext.setAssetPriority(assetEntry.getPriority());

							List<AssetLink> assetLinks = AssetLinkLocalServiceUtil.getDirectLinks(assetEntry.getEntryId(), false);
								ListUtil.toLongArray(assetLinks, AssetLink.ENTRY_ID2_ACCESSOR);

								Date displayDate = journalArticle.getDisplayDate();
								User user = themeDisplay.getUser();
								// When the display date is null every part stays 0, which
								// updateArticle receives as month 0, day 0, year 0.
								int displayDateMonth = 0, displayDateDay = 0, displayDateYear = 0, displayDateHour = 0, displayDateMinute = 0;
								if (displayDate != null) {
									// Date parts are taken in the current user's time zone, which
									// updateArticle is expected to use when rebuilding the dates,
									// so the stored instants stay the same.
									Calendar displayCal = CalendarFactoryUtil.getCalendar(user.getTimeZone());
									displayCal.setTime(displayDate);
									// Calendar.MONTH is zero based (January is 0) and is passed on
									// unchanged.
									displayDateMonth = displayCal.get(Calendar.MONTH);
									displayDateDay = displayCal.get(Calendar.DATE);
									displayDateYear = displayCal.get(Calendar.YEAR);
									// Calendar.HOUR is 0 to 11, so adding 12 for PM gives 0 to 23;
									// for example 3 PM reads HOUR 3 and becomes 15, and 12:30 PM
									// reads HOUR 0 and becomes 12.
									displayDateHour = displayCal.get(Calendar.HOUR);
									displayDateMinute = displayCal.get(Calendar.MINUTE);
									if (displayCal.get(Calendar.AM_PM) == Calendar.PM) {
										displayDateHour += 12;
									}
								}
								Date expirationDate = journalArticle.getExpirationDate();
								int expirationDateMonth = 0, expirationDateDay = 0, expirationDateYear = 0, expirationDateHour = 0, expirationDateMinute = 0;
								// neverExpire and neverReview stay true only when the article has
								// no such date, so an article without an expiration keeps none.
								boolean neverExpire = true;
								if (expirationDate != null) {
									Calendar expirationCal = CalendarFactoryUtil.getCalendar(user.getTimeZone());
									expirationCal.setTime(expirationDate);
									expirationDateMonth = expirationCal.get(Calendar.MONTH);
									expirationDateDay = expirationCal.get(Calendar.DATE);
									expirationDateYear = expirationCal.get(Calendar.YEAR);
									expirationDateHour = expirationCal.get(Calendar.HOUR);
									expirationDateMinute = expirationCal.get(Calendar.MINUTE);
									neverExpire = false;
									if (expirationCal.get(Calendar.AM_PM) == Calendar.PM) {
										expirationDateHour += 12;
									}
								}
								Date reviewDate = journalArticle.getReviewDate();
								int reviewDateMonth = 0, reviewDateDay = 0, reviewDateYear = 0, reviewDateHour = 0, reviewDateMinute = 0;
								boolean neverReview = true;
								if (reviewDate != null) {
									Calendar reviewCal = CalendarFactoryUtil.getCalendar(user.getTimeZone());
									reviewCal.setTime(reviewDate);
									reviewDateMonth = reviewCal.get(Calendar.MONTH);
									reviewDateDay = reviewCal.get(Calendar.DATE);
									reviewDateYear = reviewCal.get(Calendar.YEAR);
									reviewDateHour = reviewCal.get(Calendar.HOUR);
									reviewDateMinute = reviewCal.get(Calendar.MINUTE);
									neverReview = false;
									if (reviewCal.get(Calendar.AM_PM) == Calendar.PM) {
										reviewDateHour += 12;
									}
								}
								// Every other article field is passed back unchanged; only the
								// description changes to the summary.
								JournalArticleLocalServiceUtil.updateArticle(
									userId, journalArticle.getGroupId(), journalArticle.getFolderId(), journalArticle.getArticleId(),
									journalArticle.getVersion(), journalArticle.getTitleMap(), descriptionMap,
									journalArticle.getFriendlyURLMap(), journalArticle.getContent(), journalArticle.getDDMTemplateKey(),

									journalArticle.getLayoutUuid(), displayDateMonth, displayDateDay, displayDateYear, displayDateHour, displayDateMinute,
									expirationDateMonth, expirationDateDay, expirationDateYear, expirationDateHour, expirationDateMinute,
									neverExpire, reviewDateMonth, reviewDateDay, reviewDateYear, reviewDateHour, reviewDateMinute,
									neverReview, journalArticle.getIndexable(), journalArticle.getSmallImage(), 0l, 0,
									journalArticle.getSmallImageURL(), null, null, journalArticle.getUrlTitle(), serviceContext);
							_log.info("JournalArticle [UPDATE]: {articleId: " + journalArticle.getArticleId() + ", title: " + journalArticle.getUrlTitle() + ", summary: " + StringUtil.shorten(summary, 20) + "} " + counter);
						} else {
							_log.info("JournalArticle [-]: {articleId: " + journalArticle.getArticleId() + ", title: " + journalArticle.getUrlTitle() + ", summary: "+StringUtil.shorten(summary,20)+"} " + counter);
						}
					} catch (IOException e) {
						_log.info("JournalArticle [ERROR]: {articleId: " + journalArticle.getArticleId() + ", title: " + journalArticle.getUrlTitle() + "} ");
					}
				}
			}
		} catch (IOException | PortalException e) {
			_log.error(e);
		}
		_log.info("addExpandosBlogEntryToJournalArticles END");
		response.setRenderParameter("navigation", "tools");
	}

	private static boolean _isInFolder(File folder, File file) throws IOException {
		// True only when file resolves, after following links and "..", to a path at or below
		// folder; Path.startsWith compares whole name elements, so "/imp" does not contain
		// "/import2/x".
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

}
