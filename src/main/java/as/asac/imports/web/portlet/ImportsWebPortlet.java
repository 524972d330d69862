/*
 * Serves a site import and migration portlet. Each @ProcessAction handler reads an uploaded
 * spreadsheet, CSV, JSON or zip, or a backup folder under the configured importPath, and creates
 * or repairs site entities. The link between old and new identity is kept in RegistryEntry rows
 * (old id, new id, class name, uuid, type settings), which later tools look up to translate ids.
 * Many tools take an update flag; without it they only log the planned change with a "[-]" tag.
 * Preferences come from the portlet when scopePreferences is true, otherwise from company portal
 * preferences. serveResource streams exports, downloads and the tasksPercentage progress value.
 */
package as.asac.imports.web.portlet;
import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.Backup;
import as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration;
import as.asac.imports.web.util.CalendarBookingUtil;
import as.asac.imports.web.util.CalendarUtil;
import as.asac.imports.web.util.DDMFormUtil;
import as.asac.imports.web.util.DDMStructureUtil;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.DefaultContentUtil;
import as.asac.imports.web.util.ExpandoUtil;
import as.asac.imports.web.util.GroupUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.JournalUtil;
import as.asac.imports.web.util.LayoutUtil;
import as.asac.imports.web.util.MimeTypeUtil;
import as.asac.imports.web.util.PortletPreferencesUtil;
import as.asac.imports.web.util.PreferencesUtil;
import as.asac.imports.web.util.RecordsUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.RoleUtil;
import as.asac.imports.web.util.SiteUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.UsersUtil;
import as.asac.imports.web.util.csv.CsvUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;
import as.asac.imports.web.util.imports.ImportContentUtil;
import as.asac.imports.web.util.joomla.JoomlaUtil;
import as.asac.imports.web.util.portlets.StreetMapUtil;
import as.asac.imports.web.util.wordpress.WordpressUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.AssetLinkLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileEntryType;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryMetadataLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryTypeLocalService;
import com.liferay.document.library.kernel.service.DLFileVersionLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.dynamic.data.mapping.form.values.factory.DDMFormValuesFactory;
import com.liferay.dynamic.data.mapping.kernel.DDMForm;
import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.dynamic.data.mapping.kernel.Value;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.dynamic.data.mapping.util.DDMBeanTranslator;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.item.selector.ItemSelector;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.configuration.module.configuration.ConfigurationProvider;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.json.JSONSerializer;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutConstants;
import com.liferay.portal.kernel.model.LayoutPrototype;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.configuration.ConfigurationException;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutPrototypeLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.servlet.DynamicServletRequest;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.portlet.ReadOnlyException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ValidatorException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static com.liferay.portal.kernel.util.Validator.isNotNull;

/**
 * Registers the class as an OSGi Portlet service named as_asac_imports_web_ImportsWebPortlet. With
 * preferences-owned-by-group=true and preferences-unique-per-layout=false,
 * actionRequest.getPreferences() returns one preference set per site. That is the "scope" set the
 * handlers below fall back from when scopePreferences is false. configurationPid binds the
 * component to ImportsSiteConfiguration, which _getImportsSiteConfiguration reads on every render.
 * view.jsp and config.jsp are the view and configuration templates.
 */
@Component(
		configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration",
		immediate = true,
		property = {

				// General settings.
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

				// Security.
				"javax.portlet.security-role-ref=power-user,user"
		},
		service = Portlet.class
		)
public class ImportsWebPortlet extends MVCPortlet {

	// Runs on activation and again on every configuration change because of @Modified. It only
	// logs; nothing from properties is cached, so site configuration values are fetched fresh in
	// render each time.
	@Activate
	@Modified
	protected void activate(
			Map<String, Object> properties) {

		_log.debug("Activate");
	}

	// Injected registry service, handed to the JSPs through the registryEntryLocalService request
	// attribute in render; the action handlers themselves go through the static
	// RegistryEntryLocalServiceUtil instead.
	@Reference
	private volatile RegistryEntryLocalService _registryEntryLocalService;
	private static Log _log = LogFactoryUtil.getLog(
			ImportsWebPortlet.class);
	// Progress counters shared by every request and thread of this component, because they are
	// static. importSite, importSites and importStructuresBackups reset tasksPercentage and
	// tasksCount to zero and set tasksTotal before running. The progress resource in serveResource
	// prints tasksPercentage for the page to poll.
	public static int tasksPercentage = 0;
	public static int tasksCount = 0;
	// Total number of import tasks for the current run: ImportsUtil.countTasks(actionRequest)
	// multiplied by the number of backups. For example, 7 tasks per backup and 3 backups give 21.
	public static int tasksTotal = 0;
	// Used only by _getImportsSiteConfiguration to load the group-scoped ImportsSiteConfiguration.
	@Reference
	private ConfigurationProvider _configurationProvider;
	// Injected document services. importFilesData uses them to save changed dates and to read the
	// chosen file entry type; _setUpDDMFormValues also reads the type through
	// _dlFileEntryTypeLocalService.
	@Reference
	private DLFileEntryLocalService _dlFileEntryLocalService;
	@Reference
	private DLFileEntryTypeLocalService _dlFileEntryTypeLocalService;
	// Both are used only by _setUpDDMFormValues. The factory builds storage form values from
	// request parameters, and the translator converts between the kernel and storage DDM types in
	// both directions.
	@Reference
	private DDMBeanTranslator _ddmBeanTranslator;
	@Reference
	private DDMFormValuesFactory _ddmFormValuesFactory;

	// Before MVCPortlet dispatches to the view template, three request attributes are set for the
	// JSPs: the site configuration keyed by the configuration class name, the registry service,
	// and the item selector. If the configuration cannot be loaded, _getImportsSiteConfiguration
	// throws PortletException and nothing is rendered.
	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		ImportsSiteConfiguration importsSiteConfiguration = _getImportsSiteConfiguration(renderRequest);
		renderRequest.setAttribute(ImportsSiteConfiguration.class.getName(), importsSiteConfiguration);
		renderRequest.setAttribute("registryEntryLocalService", getRegistryEntryLocalService());
		renderRequest.setAttribute("itemSelector", _itemSelector);
		super.render(renderRequest, renderResponse);
	}

	// Item selector passed to the JSPs as the itemSelector request attribute.
	@Reference
	protected ItemSelector _itemSelector;

	// Bound to the action name updateArticlesField. Each spreadsheet row names an article by its
	// old id in MasterColumn, and the registry maps it to the imported article. The field
	// parameter picks what is copied: ModifiedDate copies the row's date onto the article and its
	// asset entry, while Image looks up a document by file name and sets it as the small image
	// URL. An articleId parameter restricts the run to that one article, and update=false only
	// logs.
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
		// Pattern used by ToolsUtil.getValueFromMap to parse the Date columns when a cell holds
		// text in the form year-month-day hour:minute:second.
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		String articleId = ParamUtil.getString(request, "articleId");
		String field = ParamUtil.getString(request, "field");
		// The spreadsheet arrives in the multipart upload, so it is read from the upload request
		// and not from the plain action request.
		File file = uploadRequest.getFile("file");
		long folderId = ParamUtil.getLong(request, "folderId");
		// update defaults to false when the parameter is missing, which runs the whole scan and
		// only logs what would change.
		boolean update = ParamUtil.getBoolean(request, "update");
		_log.info("Locale: " + locale + ", Timezone:" + timeZone);

		// Expands the chosen folder into itself plus all of its subfolders, so the Image case
		// searches the whole folder tree.
		long[] dlFolderIds = DLUtil.getSubFoldersIds(groupId, new long[] {folderId});
		try {
			// Returns one map per spreadsheet row, keyed by column header, each value a list of
			// the row's cell texts for that header. Encrypted, malformed or unreadable workbooks
			// end the action through the catches below without touching any article.
			List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(file);
			Map<String, List<String>> masterRow = contentsFieldsMap.get(0);
			int total = contentsFieldsMap.size();
			int count = 1;
			for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
				try {
					// Progress suffix written in the log, e.g. " (3 de 120)". count moves on for
					// every row, including rows skipped later.
					String counter = " ("+(count++)+" de " + total + ")";
					// getValueFromMap reads the named column, converts it to the given type
					// (String, Date or Double) and returns the default when the column is absent.
					// Dates are parsed with the locale, time zone and pattern passed in.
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
					// The registry row written at import time links the old id in MasterColumn to
					// the new article. Rows without a registry match are only logged at debug
					// level.
					RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, masterColumn, JournalArticle.class.getName());
					if (Validator.isNotNull(registryEntry)) {
						_log.debug("registryEntry [FOUND] {masterColumn:" + masterColumn + "}");
						// getEntityObject loads the entity the registry entry points to, cast here
						// to JournalArticle.
						JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityObject(registryEntry, JournalArticle.class.getName());
						_log.debug("journalArticle [FOUND] {masterColumn:" + masterColumn + ", articleId: " + journalArticle.getArticleId() + "}");
						if (Validator.isNotNull(journalArticle)) {
							// The asset entry mirrors the article's modified date in the asset
							// framework, so both are set and saved together in the cases below.
							AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
							// With an articleId parameter, the run touches only rows whose
							// registry entry resolves to that article id; continue moves straight
							// on to the next row.
							if (Validator.isNotNull(articleId)) {
								if (!Objects.equals(journalArticle.getArticleId(), articleId)) {
									continue;
								}
							}
							// Only ModifiedDate and Image change anything. Any other field value,
							// including an empty one, falls to default and the row is passed over
							// without a write.
							switch (field) {
							case "ModifiedDate":
								journalArticle.setModifiedDate(modifiedDate);
								assetEntry.setModifiedDate(modifiedDate);
								// Without update, both objects are changed in memory only and then
								// discarded, so the log shows what would have been stored.
								if (update) {
									_log.info("journalArticle [UPDATE] {masterColumn:" + masterColumn + "}" + counter);
									JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
									AssetEntryLocalServiceUtil.updateAssetEntry(assetEntry);
								} else {
									_log.info("journalArticle [-] {masterColumn:" + masterColumn + "}"+ counter);
								}
								break;
							case "Image":
								// Keeps only the text after the last slash, so
								// "/images/news/photo.jpg" becomes "photo.jpg". With no slash,
								// lastIndexOf gives -1, +1 makes it 0, and the whole value is
								// kept.
								image = image.substring(image.lastIndexOf("/") + 1);
								// Finds a document with that file name in any of the expanded
								// folders and returns its path, which becomes the article's small
								// image URL.
								String smallImageURL = DLFileEntryUtil.searchDLFileEntryPathByFileName(groupId, image, dlFolderIds);
								journalArticle.setSmallImageURL(smallImageURL);
								// The stored modified date is saved before updating so that it can
								// be written back; the Image case must not move the article's
								// date.
								modifiedDate = journalArticle.getModifiedDate();
								if (update) {
									assetEntry.setModifiedDate(modifiedDate);
									_log.info("journalArticle [UPDATE] {masterColumn:" + masterColumn + ", image: "+image+", smallImageURL: "+smallImageURL+"}"+counter);
									journalArticle = JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
									// The first update resets the modified date; restore it and save again
									journalArticle.setModifiedDate(modifiedDate);
									assetEntry.setModifiedDate(modifiedDate);
									// The second save writes the restored date onto the article
									// returned by the first save. The asset entry is saved last,
									// with the same date.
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
		// Sends the page back to the tools tab; many other tool actions end with the same render
		// parameter.
		response.setRenderParameter("navigation", "tools");
	}

	// Fills the description of articles that were imported from blog entries with the summary
	// saved in the blog entry's expando data. The expando data comes from a JSON file in the
	// chosen backup folder under importPath. Each article's registry type settings hold the old
	// blogEntryId used as the key into that file. All other article fields are passed back to
	// updateArticle unchanged.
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
		// scopePreferences, stored in this site's portlet preferences, decides where importPath is
		// read from. True keeps the site's own preferences; false or missing switches to the
		// company-wide portal preferences.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		try {
			ServiceContext serviceContext = ServiceContextFactory.getInstance(request);
			String importPath = portletPreferences.getValue("importPath", "");
			// Path of the expando backup: importPath, the separator constant, the backup folder
			// name and the expando file suffix, joined as plain strings.
			String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName + ImportsWebPortletKeys.IMPORT_EXPANDO;
			File fileExpandos = new File(backupPath);
			// _isInFolder compares canonical paths, so the expando file is only read when it
			// resolves inside importPath. When it resolves elsewhere or does not exist, the
			// content used is empty.
			boolean inImportFolder = _isInFolder(new File(importPath), fileExpandos);
			String jsonExpandoContent = inImportFolder && fileExpandos.exists()? new String(FileUtil.getBytes(fileExpandos)) : "";
			JSONObject jsonExpandoObject = JSONFactoryUtil.createJSONObject(jsonExpandoContent);
			// Expando values are grouped by the class name the backup was written with. When that
			// class key is missing, an empty object stands in, so no article then finds a summary.
			JSONObject blogEntriesExpandoObj = jsonExpandoObject.has("com.liferay.portlet.blogs.model.BlogsEntry") ?
					jsonExpandoObject.getJSONObject("com.liferay.portlet.blogs.model.BlogsEntry") :
					JSONFactoryUtil.createJSONObject();

			String registryEntryClassName = JournalArticle.class.getName();
			List<RegistryEntry> registryEntries = new ArrayList<RegistryEntry>();

			// With an entryId only articles imported from that blog entry are processed (the search
			// also matches longer ids that begin with it); otherwise all those marked import=blog.
			if (Validator.isNotNull(entryId)) {
				String search = "blogEntryId="+entryId;
				// Worked example: for entryId 12 the search can return entries whose settings
				// contain blogEntryId=12 and blogEntryId=123. splitLines turns the settings into
				// lines, and ArrayUtil.contains keeps only the entry with the exact line
				// blogEntryId=12.
				registryEntries = ListUtil.filter(RegistryEntryUtil.search(groupId, search, registryEntryClassName, -1, -1),
					registryEntry -> ArrayUtil.contains(StringUtil.splitLines(registryEntry.getRegistryEntryTypeSettings()), search));
			} else {
				String search = "import=blog";
				// Without an entryId, every JournalArticle registry entry whose type settings
				// match import=blog is processed.
				registryEntries = RegistryEntryUtil.search(groupId, search, registryEntryClassName, -1, -1);
			}

			int index = 1;
			int total = registryEntries.size();
			for (RegistryEntry registryEntry : registryEntries) {
				String counter = " ("+(index++)+" de " + total + ")";
				JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);
				if (Validator.isNotNull(journalArticle)) {
					try {
						UnicodeProperties typeUnicodeProperties = new UnicodeProperties();
						// load parses the key=value lines of the registry type settings, giving
						// back the old blog entry id written at import time.
						typeUnicodeProperties.load(registryEntry.getRegistryEntryTypeSettings());
						String journalArticleBlogEntryId = typeUnicodeProperties.get("blogEntryId");
						_log.debug("journalArticleBlogEntryId: " + journalArticleBlogEntryId);

						// The per-entry expando object is keyed by the old blog entry id as text;
						// a missing key yields an empty object.
						JSONObject blogEntryExpandoObj = blogEntriesExpandoObj.has(journalArticleBlogEntryId) ?
								blogEntriesExpandoObj.getJSONObject(journalArticleBlogEntryId) :
								JSONFactoryUtil.createJSONObject();
						_log.debug("blogEntryExpandoObj: " + blogEntryExpandoObj.toJSONString());

						String summary = blogEntryExpandoObj.getString("summary");

						Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
						// The new description map holds only the default portal locale, with the
						// blog summary as its value.
						descriptionMap.put(LocaleUtil.getDefault(), summary);

						AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
						if (update) {
							// updateArticle takes tags, categories and priority from the service
							// context, so they are copied from the current asset entry to keep
							// them as they are.
							serviceContext.setAssetTagNames(assetEntry.getTagNames());
							serviceContext.setAssetCategoryIds(assetEntry.getCategoryIds());
							serviceContext.setAssetPriority(assetEntry.getPriority());

							List<AssetLink> assetLinks = AssetLinkLocalServiceUtil.getDirectLinks(assetEntry.getEntryId(), false);
								ListUtil.toLongArray(assetLinks, AssetLink.ENTRY_ID2_ACCESSOR);

								Date displayDate = journalArticle.getDisplayDate();
								User user = themeDisplay.getUser();
								// updateArticle takes dates as separate month, day, year, hour and
								// minute ints, so each date is split with a calendar in the acting
								// user's time zone. A null date leaves all parts at zero.
								int displayDateMonth = 0, displayDateDay = 0, displayDateYear = 0, displayDateHour = 0, displayDateMinute = 0;
								if (displayDate != null) {
									Calendar displayCal = CalendarFactoryUtil.getCalendar(user.getTimeZone());
									displayCal.setTime(displayDate);
									displayDateMonth = displayCal.get(Calendar.MONTH);
									displayDateDay = displayCal.get(Calendar.DATE);
									displayDateYear = displayCal.get(Calendar.YEAR);
									// Calendar.HOUR runs from 0 to 11, so 12 is added for PM to
									// get a 24-hour value: 3 PM reads HOUR 3 with AM_PM set to PM
									// and becomes 15.
									displayDateHour = displayCal.get(Calendar.HOUR);
									displayDateMinute = displayCal.get(Calendar.MINUTE);
									if (displayCal.get(Calendar.AM_PM) == Calendar.PM) {
										displayDateHour += 12;
									}
								}
								Date expirationDate = journalArticle.getExpirationDate();
								int expirationDateMonth = 0, expirationDateDay = 0, expirationDateYear = 0, expirationDateHour = 0, expirationDateMinute = 0;
								// neverExpire stays true when the article has no expiration date,
								// which tells updateArticle to ignore the zero date parts.
								// neverReview works the same way below.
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
								// Everything but the description is passed back from the current
								// article: title, friendly URL, content, template key, layout
								// uuid, the split dates and the small image URL. The small image
								// id is given as 0.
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

	// Returns true when file lies under folder. Both are made canonical first, which resolves ..
	// parts and symbolic links, and Path.startsWith compares whole name elements. So
	// /data/imports/a/b is inside /data/imports, while /data/imports2/a is not.
	private static boolean _isInFolder(File folder, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

	
	// Returns false when any element of the path is exactly "..". For example, "site1/../other"
	// gives false and "site1/backup" gives true.
	private static boolean _isRelativeSubPath(String folderName) {
		for ( Path part : Paths.get(folderName) ) {
			if ( "..".equals(part.toString()) ) {
				return false;
			}
		}
		return true;
	}
	
	// Copies an imported article's localized description into the description type setting of one
	// layout. The layout comes from plid. The article is found through the registry by its old id
	// in backupArticleId, searched only in the scope group.
	@ProcessAction(name = "updateLayoutDescriptionExtraFromJournal")
	public void updateLayoutDescriptionExtraFromJournal(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("updateLayoutDescriptionExtraFromJournal");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		themeDisplay.getUserId();
		long groupId         = themeDisplay.getScopeGroupId();
		themeDisplay.getCompanyId();
		themeDisplay.getTimeZone();
		themeDisplay.getLocale();
		
		long plid        		 = ParamUtil.getLong(   actionRequest, "plid");
		String backupArticleId   = ParamUtil.getString( actionRequest, "backupArticleId");
		ParamUtil.getString( actionRequest, "field");
		boolean update           = ParamUtil.getBoolean(actionRequest, "update");
		
		Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
		if ( isNotNull(layout) ) {
			// getEntityByRegistryEntryOldId resolves the old article id to the article created by
			// the import.
			JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, backupArticleId, JournalArticle.class.getName());
			if ( isNotNull(journalArticle) ) {
				// All locales of the description are kept, because the value is the article's
				// description map serialized as localized XML.
				String value = journalArticle.getDescriptionMapAsXML();
				// The layout's current type settings are loaded and only the description key is
				// replaced, so the string written back keeps every other setting.
				UnicodeProperties unicodeProperties = layout.getTypeSettingsProperties();
				unicodeProperties.setProperty("description", value);
				
				try {
					if ( update ) {
						_log.info("layout [UPDATE] : {plid: " + plid + ", friendlyURL: " + layout.getFriendlyURL() + ", description: " + value + " }");
						// This updateLayout variant stores the whole type settings string for the
						// layout identified by group, private flag and layout id.
						LayoutLocalServiceUtil.updateLayout( groupId, layout.isPrivateLayout(), layout.getLayoutId(), unicodeProperties.toString());
					} else {
						_log.info("layout [-] : {plid: " + plid + ", friendlyURL: " + layout.getFriendlyURL() + ", description: " + value + "}");
					}
				} catch (PortalException e) {
					_log.error(e);
				}
				
			} else {
				_log.info("journalArticle [NOT-FOUND] : backupArticleId: " + backupArticleId);
			}
		} else {
			_log.info("layout [NOT-FOUND] : plid: " + plid);
		}
		_log.info("updateLayoutDescriptionExtraFromJournal END");
		actionResponse.setRenderParameter("navigation", "tools");
	}
	// Gives file entries that lost their extension back the extension recorded in the documents
	// backup. Each entry's uuid leads through the registry to its old uuid, which is matched
	// against the uuid of each object in the backup's dlFileEntries array. The recorded extension
	// is then appended to the title and file name where missing, on both the entry and its current
	// version.
	@ProcessAction(name = "updateEmptyExtensionsFromDLFileEntries")
	public void updateEmptyExtensionsFromDLFileEntries(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("updateEmptyExtensionsFromDLFileEntries START");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId         = themeDisplay.getScopeGroupId();
		themeDisplay.getUserId();
		themeDisplay.getUser().getScreenName();
		themeDisplay.getUser().getUuid();
		PortalUtil.getUploadPortletRequest(actionRequest);
		String json = "";
		
		long fileEntryId = ParamUtil.getLong(actionRequest, "fileEntryId");
		String backupFolderName = ParamUtil.getString(actionRequest, "backupFolderName");
		boolean update           = ParamUtil.getBoolean(actionRequest, "update");
		
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false" ));
		if ( !scopePreferences  ) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences( themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}
		String importPath = portletPreferences.getValue("importPath", "" );
		
		// The documents backup path: importPath, the separator, the backup folder name and the
		// documents file suffix.
		String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName + ImportsWebPortletKeys.IMPORT_DOCUMENTS;
		String fileJson = backupPath;
		
		try {
			// Rejects backup folder names with a ".." element before any file is read. The thrown
			// IOException is logged by the outer catch, and the action ends without changes.
			if ( !_isRelativeSubPath(backupFolderName) ) {
				throw new IOException("Invalid backup folder name: " + backupFolderName);
			}
			// The whole backup JSON is read into memory and parsed once, then searched for every
			// entry.
			String jsonContent = new String( FileUtil.getBytes(new File( fileJson )) );
			JSONObject jsonDocumentsObject = JSONFactoryUtil.createJSONObject(jsonContent);
			
			List<DLFileEntry> dlFileEntries = new ArrayList<>();
			// A non-zero fileEntryId limits the run to that entry; otherwise all entries of the
			// site with an empty extension are taken.
			if ( isNotNull(fileEntryId) ) {
				DLFileEntry fileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntryId);
				if ( isNotNull(fileEntry) ) {
					dlFileEntries.add(fileEntry);
				}
			} else {
				dlFileEntries = DLFileEntryUtil.getDLFileEntriesByGroupIdAndExtension(groupId, "");
			}
			int i = 1;
			int total = dlFileEntries.size();
			_log.info("total: " + total);
			
			for ( DLFileEntry dlFileEntry : dlFileEntries ) {
				try {
					String counter = " (" + i++ + " de " + total + ")";
					
					// Registry rows for documents store the new entry's uuid as the new id and the
					// old uuid as the old id. Entries without such a row were not created by the
					// import and are only logged.
					RegistryEntry registerEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, dlFileEntry.getUuid(), DLFileEntry.class.getName());
					if ( isNotNull(registerEntry) ) {
						String registryEntryOldId = registerEntry.getRegistryEntryOldId();
						JSONArray jsonArrayDLFileEntries = jsonDocumentsObject.getJSONArray("dlFileEntries");
						JSONObject jsonObjectDLFileEntry = null;
						if ( isNotNull(jsonArrayDLFileEntries)  ) {
							// Linear scan of the backup array for the object whose uuid equals the
							// old id; the first match wins.
							for ( int j = 0; j < jsonArrayDLFileEntries.length(); j++ ) {
								JSONObject oldJsonObjectDLFileEntry = jsonArrayDLFileEntries.getJSONObject(j);
								oldJsonObjectDLFileEntry.getString("fileEntryId");
								String oldUuidDLFileEntry = oldJsonObjectDLFileEntry.getString("uuid");
								
								if ( Objects.equals(registryEntryOldId, oldUuidDLFileEntry) ) {
									jsonObjectDLFileEntry = oldJsonObjectDLFileEntry;
									break;
								}
							}
						}
						
						if ( isNotNull(jsonObjectDLFileEntry) ) {
							String oldExtension = jsonObjectDLFileEntry.getString("extension");
							String oldFileName = dlFileEntry.getFileName();
							String oldTitle = dlFileEntry.getTitle();
							
							// The extension is appended only when missing: title "report" with
							// extension pdf becomes "report.pdf", while "report.pdf" is left as it
							// is.
							String dotOldExtension = "." + oldExtension;
							if ( !StringUtil.endsWith(oldFileName, dotOldExtension) ) {
								oldFileName += dotOldExtension;
							}
							
							if ( !StringUtil.endsWith(oldTitle, dotOldExtension) ) {
								oldTitle += dotOldExtension;
							}
							
							
							if ( update ) {
								_log.info("DLFileEntry [UPDATE] {title: " + dlFileEntry.getTitle() + ", fileName: " +oldFileName + ", extension: " + oldExtension + "}" + counter);
								// The current file version is captured before the entry changes,
								// so both records get the same title, file name and extension.
								DLFileVersion oldFileVersion = dlFileEntry.getFileVersion();
								
								dlFileEntry.setTitle(oldTitle);
								dlFileEntry.setFileName(oldFileName);
								dlFileEntry.setExtension(oldExtension);
								
								oldFileVersion.setTitle(oldTitle);
								oldFileVersion.setFileName(oldFileName);
								oldFileVersion.setExtension(oldExtension);
								
								dlFileEntry = DLFileEntryLocalServiceUtil.updateDLFileEntry(dlFileEntry);
								oldFileVersion = DLFileVersionLocalServiceUtil.updateDLFileVersion(oldFileVersion);
								
								// The search index is refreshed for the entry so that searches see
								// the new title and extension.
								Indexer<DLFileEntry> indexer = IndexerRegistryUtil.getIndexer(DLFileEntry.class);
								indexer.reindex(dlFileEntry);
								 
							} else {
								_log.info("DLFileEntry [-] {title: " + dlFileEntry.getTitle() + ", fileName: " +oldFileName + ", extension: " + oldExtension + "}" + counter);
							}
						} else {
							_log.debug("jsonObjectDLFileEntry [NOT FOUND] {fileEntryId: " + dlFileEntry.getFileEntryId() + ", backupPath: " + backupPath + "}" + counter);
						}
					} else {
						_log.debug("RegistryEntry [NOT FOUND] {fileEntryId: " + dlFileEntry.getFileEntryId() + ", backupPath: " + backupPath + "}" + counter);
					}
				} catch (Exception e) {
					_log.error(e);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
		_log.info("updateEmptyExtensionsFromDLFileEntries END");
		
		actionResponse.setRenderParameter("navigation", "tools");
	}
	
	
	// Rewrites the categories preference of every as_asac_asset_search_AssetSearchInstancePortlet
	// instance found for plid. Each stored category id is mapped to the category the registry
	// links to it.
	@ProcessAction(name = "updatePreferencesasAssetSearchInstancePortlet")
	public void updatePreferencesasAssetSearchInstancePortlet(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("updatePreferencesasAssetSearchInstancePortlet START");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId         = themeDisplay.getScopeGroupId();
		themeDisplay.getUserId();
		themeDisplay.getUser().getScreenName();
		themeDisplay.getUser().getUuid();
		PortalUtil.getUploadPortletRequest(actionRequest);
		String json = "";
		String portletId = "as_asac_asset_search_AssetSearchInstancePortlet";
		
		long plid = ParamUtil.getLong(actionRequest, "plid");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		_log.info("plid: " + plid);
		_log.info("update: " + update);
		
		// PreferencesUtil returns the stored preference rows of that portlet id for the plid. Each
		// row carries the owner, owner type and plid used to load and store that exact preference
		// set.
		List<com.liferay.portal.kernel.model.PortletPreferences> portletPreferences = PreferencesUtil.getPortletPreferencesByPortletId(plid, portletId);
		for (com.liferay.portal.kernel.model.PortletPreferences portletPreference : portletPreferences) {
			long portletPlid = portletPreference.getPlid();
			long ownerId = portletPreference.getOwnerId();
			int ownerType = portletPreference.getOwnerType();
			String portletPortletId = portletPreference.getPortletId();
			try {
				javax.portlet.PortletPreferences prefs = PortletPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), ownerId, ownerType, portletPlid, portletPortletId);
				String[] posCategoryIds = new String[0];
				String categories = prefs.getValue("categories", "");
				if ( isNotNull(categories) ) {
					String[] preCategoryIds = StringUtil.split(categories);
					for ( String preCategoryId : preCategoryIds) {
						// Each stored id is matched against the registryEntryNewId key that
						// importSiteRegisters writes into registry type settings, and resolves to
						// the category in this site.
						AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {groupId}, "registryEntryNewId", preCategoryId, AssetCategory.class.getName());
						
						if ( isNotNull(assetCategory) ) {
							// Ids without a match are dropped. If 10,20,30 is stored and only 10
							// and 30 resolve, the result is the two new ids of those categories,
							// in the same order.
							posCategoryIds = ArrayUtil.append(posCategoryIds, String.valueOf(assetCategory.getCategoryId()));
						}
					}
					
					// When no id resolves, the preference is left untouched rather than emptied.
					if ( !ArrayUtil.isEmpty(posCategoryIds) ) {
						prefs.setValue("categories", StringUtil.merge(posCategoryIds));
						if ( update ) {
							_log.info("updatePreferences: [UPDATE] {portletId: " + portletPortletId + ", preCategoryIds: " + StringUtil.merge(preCategoryIds) + ", posCategoryIds: " + StringUtil.merge(posCategoryIds) + "}");
							// prefs was changed in memory above; only this call stores it, so
							// without update nothing is written.
							PortletPreferencesLocalServiceUtil.updatePreferences(ownerId, ownerType, portletPlid, portletPortletId, prefs);
						} else {
							_log.info("updatePreferences: [-] {portletId: " + portletPortletId + ", preCategoryIds: " + StringUtil.merge(preCategoryIds) + ", posCategoryIds: " + StringUtil.merge(posCategoryIds) + "}");
						}
					}
				}
			} catch (ReadOnlyException e) {
				_log.error(e);
			}
			
		}
		
		_log.info("updatePreferencesasAssetSearchInstancePortlet END");
		actionResponse.setRenderParameter("navigation", "tools");
	}
	
	// Sets each registry entry of the scope group to the current uuid of the entity it points to,
	// read through RegistryEntryUtil.getEntityObjectUuid. Entries whose entity can no longer be
	// found are only logged.
	@ProcessAction(name = "updateSiteRegistersUuid")
	public void updateSiteRegistersUuid(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("updateSiteRegistersUuid START");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId         = themeDisplay.getScopeGroupId();
		themeDisplay.getUserId();
		themeDisplay.getUser().getScreenName();
		themeDisplay.getUser().getUuid();
		PortalUtil.getUploadPortletRequest(actionRequest);
		String json = "";
		
		boolean update           = ParamUtil.getBoolean(actionRequest, "update");
		
		List<RegistryEntry> registerEntries = RegistryEntryLocalServiceUtil.findByGroupId(groupId);
		int i = 1;
		int total = registerEntries.size();
		for ( RegistryEntry registerEntry : registerEntries ) {
			// i is incremented at the end of the loop body, so the counter text runs from 1 to
			// total.
			String counter = " (" + i + " de " + total + ")";
			String uuid = RegistryEntryUtil.getEntityObjectUuid(registerEntry);
			if ( isNotNull(uuid) ) {
				if ( update ) {
					_log.info("RegistryEntry [UPDATE] {registryEntryId: " + registerEntry.getRegistryEntryId() + "}" + counter);
					registerEntry.setRegistryEntryUuid(uuid);
					RegistryEntryLocalServiceUtil.updateRegistryEntry(registerEntry);
				} else {
					_log.info("RegistryEntry [-] {registryEntryId: " + registerEntry.getRegistryEntryId() + "}" + counter);
				}
			} else {
				_log.info("RegistryEntry [NOT FOUND] {registryEntryId: " + registerEntry.getRegistryEntryId() + "}" + counter);
			}
			i++;
		}
		
		_log.info("updateSiteRegistersUuid END");
		actionResponse.setRenderParameter("navigation", "tools");
	}
	
	// Loads site settings exported by the exportSiteSettingsContents resource. Each JSON item
	// holds a structure uuid, a setting name and a value. The structure is found by uuid in this
	// site, and the setting is stored in the group's type settings under the new key
	// structureId[name]. For displayPagePlid the exported value is a layout uuid, which is turned
	// back into this site's plid.
	@ProcessAction(name = "importSiteSettingsContents")
	public void importSiteSettingsContents(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("importSiteSettingsContents START");
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId         = themeDisplay.getScopeGroupId();
		themeDisplay.getUserId();
		themeDisplay.getUser().getScreenName();
		themeDisplay.getUser().getUuid();
		UploadPortletRequest uploadPortletRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		String json = "";
		uploadPortletRequest.getFileName("jsonFile");
		
		boolean update           = ParamUtil.getBoolean(actionRequest, "update");
			
		try {
			Group scopeGroup = themeDisplay.getScopeGroup();
			UnicodeProperties unicodeProperties = new UnicodeProperties();
			ServiceContextFactory.getInstance(actionRequest);
			
			File jsonFile = uploadPortletRequest.getFile("jsonFile");
			// Nothing happens when no file was uploaded or the file is empty.
			if ( isNotNull(jsonFile) && jsonFile.length() > 0 ) {
				json = IOUtils.toString(FileUtil.getBytes(jsonFile));
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(json);
				
				int total = jsonArray.length();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// This counter starts at 0.
					String counter = " (" + i + " de " + total + ")";
					String key = jsonObject.getString("key");
					String value = jsonObject.getString("value");
					String name = jsonObject.getString("name");
					String structureUuid = jsonObject.getString("structureUuid");
					
					_log.trace("key: " + key + ", value: " + value);
					// Items whose structure uuid has no structure in this site are skipped and
					// never reach the type settings.
					DDMStructure structure = DDMStructureLocalServiceUtil.fetchDDMStructureByUuidAndGroupId(structureUuid, groupId);
					if ( isNotNull(structure) ) {
						long structureId = structure.getStructureId();
						if ( Objects.equals(name, "displayPagePlid") ) {
							String layoutUuid = value;
							// The exported value is a layout uuid. It is resolved among the public
							// layouts of this site, and an unknown uuid yields an empty value.
							Layout layout = LayoutLocalServiceUtil.fetchLayoutByUuidAndGroupId(layoutUuid, groupId, false);
							if ( isNotNull(layout) ) {
								value = String.valueOf(layout.getPlid());
							}
							else {
								value = "";
							}
						}
						// Rebuilds the setting key with the local structure id, e.g. structure
						// 34567 and name abstractFields give 34567[abstractFields].
						String settingName = structureId + "[" + name + "]";
						String settingValue = value;
						unicodeProperties.put(settingName, settingValue );
					}
				}
				
				UnicodeProperties typeSettingsProperies = scopeGroup.getTypeSettingsProperties();
				_log.info("unicodeProperties:" + unicodeProperties);
				_log.info("typeSettingsProperies:" + typeSettingsProperies);
				
				// Imported keys overwrite same-named keys in the group's type settings; all other
				// existing keys are kept.
				for ( String key : unicodeProperties.keySet()) {
					typeSettingsProperies.put(key, unicodeProperties.get(key));
				}
				
				scopeGroup.setTypeSettingsProperties(typeSettingsProperies);
				_log.info("typeSettingsProperies:" + typeSettingsProperies);
				
				
				if ( update ) {
					// Only this call persists the merged settings. Without update, the group
					// object is changed in memory and the result is just logged.
					GroupLocalServiceUtil.updateGroup(scopeGroup.getGroupId(), typeSettingsProperies.toString());
					_log.info("Group [UPDATE] {groupId: " + scopeGroup.getGroupId() + ", descriptiveName: " + scopeGroup.getDescriptiveName() + "}");
				} else {
					_log.info("Group [-] {groupId: " + scopeGroup.getGroupId() + ", descriptiveName: " + scopeGroup.getDescriptiveName() + "}");
				}
			}
		} catch (IOException e) {
			_log.error(e);
		}
		catch (JSONException e) {
			_log.error(e);
		}
		catch (PortalException e) {
			_log.error(e);
		}
		
		_log.info("importSiteSettingsContents END");
		actionResponse.setRenderParameter("navigation", "tools");
	}


	// Moves calendar bookings forward by the Europe/Paris UTC offset (one hour, or two in daylight
	// time) and shifts monthly BYDAY rules one weekday later. Bookings come from
	// calendarBookingId, or else from the site's CalendarBooking registry entries created on or
	// after the date parameter. The method is static and, unlike most handlers here, declares
	// PortalException to the caller.
	@ProcessAction(name = "updateCalendarBookingsTimeZoneGMT1GMT0")
	public static void updateCalendarBookingsTimeZoneGMT1GMT0(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("updateCalendarBookingsTimeZoneGMT1GMT0 START");

		// The theme display is read through its literal attribute name, which is the value of
		// WebKeys.THEME_DISPLAY.
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");

		Locale locale             = themeDisplay.getLocale();
		long groupId              = themeDisplay.getScopeGroupId();
		themeDisplay.getCompanyId();
		themeDisplay.getCompanyGroupId();
		themeDisplay.getUserId();
		PortalUtil.getSiteDefaultLocale(groupId);


		String groupClassName = Group.class.getName();
		ClassNameLocalServiceUtil.getClassNameId(groupClassName);
		long groupClassPK     = groupId;

		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd");

		new ServiceContext();

		Date currentDate = new Date();
		// The date parameter is parsed as yyyy-MM-dd and defaults to now when it is missing or
		// unparsable.
		Date date = ParamUtil.getDate(actionRequest, "date", dateFormat, currentDate);

		long calendarBookingId = ParamUtil.getLong(actionRequest, "calendarBookingId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		List<CalendarBooking> calendarBookings = new ArrayList<>();

		// A non-zero calendarBookingId processes that booking alone; otherwise the site's
		// CalendarBooking registry entries are filtered by their creation date.
		if (Validator.isNotNull(calendarBookingId)) {
			CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);

			if (Validator.isNotNull(calendarBooking)) {
				calendarBookings.add(calendarBooking);
			}
		} else {
			List<RegistryEntry> registryEntries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, CalendarBooking.class.getName());

			for (RegistryEntry registryEntry : registryEntries) {
				Date createDate = registryEntry.getCreateDate();
				// Keeps entries created after date or on the same calendar day. With date set to
				// day D, an entry created on D at any hour is kept, and one created the day before
				// D is skipped.
				if (!createDate.after(date) && !DateUtils.isSameDay(createDate, date)) {
					continue;
				}

				CalendarBooking calendarBooking = (CalendarBooking) RegistryEntryUtil.getEntityObject(registryEntry, CalendarBooking.class.getName());


				if (Validator.isNotNull(calendarBooking)) {
					calendarBookings.add(calendarBooking);
				}
			}
		}

		// Used only to ask whether each instant falls in daylight saving time; the calendars below
		// use the default time zone.
		TimeZone timeZoneGMT1 = TimeZoneUtil.getTimeZone("Europe/Paris");

		int total   = calendarBookings.size();
		int counter = 1;

		for (CalendarBooking calendarBooking : calendarBookings) {

			String _counter = " (" + counter + " de " + total + ")";

			Calendar calendarStart = CalendarFactoryUtil.getCalendar();
			Calendar calendarEnd   = CalendarFactoryUtil.getCalendar();

			calendarStart.setTimeInMillis(calendarBooking.getStartTime());
			calendarEnd.setTimeInMillis(calendarBooking.getEndTime());

			// Start and end are checked separately, so a booking that spans a daylight saving
			// change can move its two ends by different amounts.
			boolean inDaylightTimeStart = timeZoneGMT1.inDaylightTime(calendarStart.getTime());
			boolean inDaylightTimeEnd   = timeZoneGMT1.inDaylightTime(calendarEnd.getTime());

			// Adds 2 hours when the instant is in Europe/Paris daylight time and 1 hour otherwise,
			// so a summer start gains two hours and a winter start one.
			calendarStart.add(Calendar.HOUR_OF_DAY, inDaylightTimeStart ? 2 : 1);
			calendarEnd.add(Calendar.HOUR_OF_DAY, inDaylightTimeEnd ? 2 : 1);

			String recurrencePRE = "";
			String recurrencePOS = "";

			if (calendarBooking.isRecurring()) {

				// Keeps the text after the last RRULE:, which is the list of rule parameters
				// separated by semicolons.
				recurrencePRE = StringUtil.extractLast(calendarBooking.getRecurrence(), "RRULE:");

				// Only monthly rules with a BYDAY part are rewritten; other recurrences keep their
				// text and only the times move.
				if (StringUtils.contains(recurrencePRE, "FREQ=MONTHLY") && StringUtils.contains(recurrencePRE, ";BYDAY=")) {

					String[] recurrenceUpdate = new String[0];

					// Parameters are copied in order and only BYDAY is replaced, so
					// FREQ=MONTHLY;BYDAY=-1MO;COUNT=5 becomes FREQ=MONTHLY;BYDAY=-1TU;COUNT=5.
					String[] params = StringUtil.split(recurrencePRE, ";");
					for (String param : params) {

						String[] entry = StringUtil.split(param, "=");
						String key   = entry[0];
						String value = entry[1];

						if (Objects.equals(key, "BYDAY")) {
							String[] days = StringUtil.split(value, ",");
							String[] dayUpdates = new String[0];

							for (String day : days) {
								String dayUpdate = day;
								boolean change = false;

								// Each day code moves one weekday on, with SU wrapping to MO.
								// change stops after the first replacement, so MO becomes TU and
								// is not then turned into WE by the next test.
								if (!change && StringUtils.contains(dayUpdate, "MO")) {

									// BYDAY=-1MO
									// BYDAY=-1TU
									dayUpdate = StringUtil.replace(dayUpdate, "MO", "TU");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "TU")) {
									dayUpdate = StringUtil.replace(dayUpdate, "TU", "WE");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "WE")) {
									dayUpdate = StringUtil.replace(dayUpdate, "WE", "TH");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "TH")) {
									dayUpdate = StringUtil.replace(dayUpdate, "TH", "FR");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "FR")) {
									dayUpdate = StringUtil.replace(dayUpdate, "FR", "SA");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "SA")) {
									dayUpdate = StringUtil.replace(dayUpdate, "SA", "SU");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "SU")) {
									dayUpdate = StringUtil.replace(dayUpdate, "SU", "MO");
									change = true;
								}

								dayUpdates = ArrayUtil.append(dayUpdates, dayUpdate);
							}
							String updateParam = "BYDAY=";
							updateParam += StringUtil.merge(dayUpdates, ",");

							recurrenceUpdate = ArrayUtil.append(recurrenceUpdate, updateParam);

						} else {
							recurrenceUpdate = ArrayUtil.append(recurrenceUpdate, param);
						}
					}

					// Rebuilds the rule with the RRULE: prefix and semicolons, replacing the
					// booking's whole recurrence string.
					recurrencePOS = "RRULE:";
					recurrencePOS += StringUtil.merge(recurrenceUpdate, ";");

					// This changes the booking in memory only; it is stored together with the new
					// times by updateCalendarBooking when update is set.
					calendarBooking.setRecurrence(recurrencePOS);

				}
			}

			// Without update, the computed times are only logged and the booking is not saved.
			if (update) {
				calendarBooking.setStartTime(calendarStart.getTimeInMillis());
				calendarBooking.setEndTime(calendarEnd.getTimeInMillis());

				CalendarBookingLocalServiceUtil.updateCalendarBooking(calendarBooking);

				_log.info("calendarBooking [UPDATE] {" +
						"calendarBookingId: " + calendarBookingId +
						", title: " + calendarBooking.getTitle(locale) +
						", calendarStart: " + calendarStart.getTime() +
						", calendarEnd: " + calendarEnd.getTime() +
						", recurrencePRE: " + recurrencePRE +
						", recurrencePOS: " + (Validator.isNotNull(calendarBooking.getRecurrence()) ? calendarBooking.getRecurrence() : "") +
						"}" + _counter);
			} else {
				_log.info("calendarBooking [-] {" +
						"calendarBookingId: " + calendarBookingId +
						", title: " + calendarBooking.getTitle(locale) +
						", calendarStart: " + calendarStart.getTime() +
						", calendarEnd: " + calendarEnd.getTime() +
						", recurrencePRE: " + recurrencePRE +
						", recurrencePOS: " + (Validator.isNotNull(calendarBooking.getRecurrence()) ? calendarBooking.getRecurrence() : "") +
						"}" + _counter);
			}

			counter++;

		}

		_log.info("updateCalendarBookingsTimeZoneGMT1GMT0 END");

		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Loads CalendarData rows exported by the exportCalendarDatas resource. Each item names its
	// booking by uuid, which must exist in this site. The booking's CalendarData is then updated
	// or created with the exported values, uuid and dates. A non-zero calendarBookingId parameter
	// limits the run to the item whose exported old booking id equals it.
	@ProcessAction(name = "importCalendarDatas")
	public void importCalendarDatas(ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.info("importCalendarDatas START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long groupId   = themeDisplay.getScopeGroupId();
		themeDisplay.getUserId();
		themeDisplay.getUser().getScreenName();
		themeDisplay.getUser().getUuid();

		//Retrieve the uploaded file
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		String json = "";

		long formCalendarBookingId  = ParamUtil.getLong(actionRequest, "calendarBookingId");
		uploadRequest.getFileName("jsonFile");
		boolean update    = ParamUtil.getBoolean(actionRequest, "update");

		try {
			ServiceContext serviceContext       = ServiceContextFactory.getInstance(actionRequest);

			File jsonFile = uploadRequest.getFile("jsonFile");
			if (Validator.isNotNull(jsonFile)  && (jsonFile.length() > 0)) {
				json = IOUtils.toString(FileUtil.getBytes(jsonFile));
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(json);

				int total = jsonArray.length();
				String _counter;

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					_counter = " (" + i + " de " + total + ")";

					String calendarDataUuid     = jsonObject.getString("uuid");
					jsonObject.getLong("calendarDataId");
					jsonObject.getLong("groupId");
					long calendarBookingId      = jsonObject.getLong("calendarBookingId");
					long calendarDataCreateDate = jsonObject.getLong("createDate");
					long calendarDataModifiedDate = jsonObject.getLong("modifiedDate");
					jsonObject.getLong("userId");
					String calendarDataUserName = jsonObject.getString("userName");
					String calendarBookingUuid  = jsonObject.getString("calendarBookingUuid");
					String calendarDataSummary  = jsonObject.getString("summary");
					String calendarDataSchedule = jsonObject.getString("schedule");
					String calendarDataImageUuid= jsonObject.getString("imageUuid");
					String calendarDataAddress  = jsonObject.getString("address");
					String calendarDataAddressName = jsonObject.getString("addressName");
					String calendarDataAddressDescription = jsonObject.getString("addressDescription");
					String calendarDataLatitude = jsonObject.getString("latitude");
					String calendarDataLongitude= jsonObject.getString("longitude");
					String calendarDataTypeSettings = jsonObject.getString("typeSettings");

					// Bookings are found by uuid and group, so the booking uuids from the export
					// must be present in this site.
					CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingUuid, groupId);

					if (Validator.isNotNull(calendarBooking)) {
						// True when no calendarBookingId was given, or when it equals this item's
						// exported booking id.
						if (!Validator.isNotNull(formCalendarBookingId) || Objects.equals(formCalendarBookingId, calendarBookingId)) {

							if (_log.isTraceEnabled()) {
								_log.trace("calendarBookingId: " + calendarBookingId);
								_log.trace("calendarBookingUuid: " + calendarBookingUuid);

								_log.trace("imageUuid: " + calendarDataImageUuid);
							}

							if (update) {

								// The CalendarData already attached to the booking is reused; when
								// there is none, a new one is created.
								CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());
								if (Validator.isNull(calendarData)) {

									// The next id comes from the counter named after the
									// CalendarData class. setNew(true) makes isNew() below choose
									// the add path.
									long calendarDataNewId = CounterLocalServiceUtil.increment(CalendarData.class.getName());
									calendarData = CalendarDataLocalServiceUtil.createCalendarData(calendarDataNewId);
									calendarData.setNew(true);
								}

								// The exported uuid is kept, so a later export and import of the
								// same data matches the same row.
								calendarData.setUuid(calendarDataUuid);
								calendarData.setCalendarBookingId(calendarBooking.getCalendarBookingId());
								calendarData.setSummary(calendarDataSummary);
								calendarData.setSchedule(calendarDataSchedule);
								calendarData.setAddress(calendarDataAddress);
								calendarData.setAddressDescription(calendarDataAddressDescription);
								calendarData.setAddressName(calendarDataAddressName);
								calendarData.setImageUuid(calendarDataImageUuid);
								calendarData.setLatitude(calendarDataLatitude);
								calendarData.setLongitude(calendarDataLongitude);
								calendarData.setTypeSettings(calendarDataTypeSettings);
								// Exported dates are epoch milliseconds, turned back into Date
								// values here.
								calendarData.setCreateDate(new Date(calendarDataCreateDate));
								calendarData.setModifiedDate(new Date(calendarDataModifiedDate));

								// The exported author is found by screenName through the registry.
								// When no user is found, the acting user is set as the service
								// context user.
								User calendarDataUser = (User) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {groupId}, "screenName", calendarDataUserName, User.class.getName());
								if (Validator.isNotNull(calendarDataUser)) {
									serviceContext.setUserId(calendarDataUser.getUserId());
								} else {
									serviceContext.setUserId(themeDisplay.getUserId());
								}

								if (calendarData.isNew()) {

									_log.info("calendarData [NEW] {" +
											"calendarBookingId (Old): " + calendarBookingId +
											", calendarBookingId (New): " + calendarBooking.getCalendarBookingId() +
											"}" + _counter);

									CalendarDataLocalServiceUtil.addCalendarData(calendarData, serviceContext);
								} else {

									_log.info("calendarData [UPDATE] {" +
											"calendarBookingId (Old): " + calendarBookingId +
											", calendarBookingId (New): " + calendarBooking.getCalendarBookingId() +
											"}" + _counter);

									CalendarDataLocalServiceUtil.updateCalendarData(calendarData, serviceContext);
								}
							} else {

								_log.info("calendarData [-] {" +
										"calendarBookingId: " + calendarBookingId +
										"}" + _counter);
							}
						}
					} else {
						_log.debug("CalendarBooking [NOT FOUND] {" +
								"calendarBookingId: " + calendarBookingId +
								", calendarBookingUuid: " + calendarBookingUuid +
								"}" + _counter);
					}
				}
			}
		} catch (IOException e) {
			_log.error(e);
		} catch (JSONException e) {
			_log.error(e);
		} catch (PortalException e) {
			_log.error(e);
		}

		_log.info("importCalendarDatas END");

		actionResponse.setRenderParameter("navigation", "tools");
	}


	// Rebuilds registry entries from the JSON written by the exportSiteRegisters resource. For
	// each item of a supported class, the matching entity is looked up in this site: by article id
	// for journal articles, by uuid for the others, and vocabularies and categories also in the
	// company group. A registry entry linking the exported old id to it is added when none exists
	// yet for that old id and class. The className parameter can restrict the run to one class.
	@ProcessAction(name = "importSiteRegisters")
	public void importSiteRegisters(ActionRequest actionRequest,
							 ActionResponse actionResponse) {

		_log.info("importSiteRegisters START");

		/**
		 * Getting this portlet's current site ID and current company global ID...
		 */

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId =  themeDisplay.getScopeGroupId();
		long companyGlobalId =  themeDisplay.getCompanyGroupId();

		//getting the uploaded file...
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		String json = "";
		String sourceFileName = uploadRequest.getFileName("jsonFile");
		String className = ParamUtil.getString(actionRequest, "className");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.debug("sourceFileName:" + sourceFileName);
		_log.debug("className:" + className);
		_log.debug("update:" + update);

		try {

			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			File jsonFile = uploadRequest.getFile("jsonFile");

			if(
					Validator.isNotNull(jsonFile) &&
							jsonFile.length() > 0
			) {
				json = IOUtils.toString(FileUtil.getBytes(jsonFile));

				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(json);
				int total = jsonArray.length();

				//looping through the array...
				for(int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String counter = " (" + i + " de " + total + ")";

					String registryEntryOldId = jsonObject.getString("registryEntryOldId");
					String registryEntryNewId = jsonObject.getString("registryEntryNewId");
					long registryEntryClassPK = jsonObject.getLong("classPK");
					String registryEntryUuid = jsonObject.getString("registryEntryUuid");
					String registryEntryClassName = jsonObject.getString("registryEntryClassName");
					String registryEntryTypeSettings = jsonObject.getString("registryEntryTypeSettings");

					// fastLoad parses the exported type settings, and registryEntryNewId is added
					// so that lookups by that key can find the entry, such as the one in
					// updatePreferencesasAssetSearchInstancePortlet. The string is rebuilt here,
					// before the switch, so it keeps the exported new id even where a case below
					// replaces registryEntryNewId with a local id.
					UnicodeProperties registryEntryTypeSettingsProperties = new UnicodeProperties();
					registryEntryTypeSettingsProperties.fastLoad(registryEntryTypeSettings);
					registryEntryTypeSettingsProperties.put("registryEntryNewId", registryEntryNewId);
					registryEntryTypeSettings = registryEntryTypeSettingsProperties.toString();

					//filtering by className if needed...
					if(
							Validator.isNotNull(className) &&
							!Objects.equals(className, registryEntryClassName)
					) {
						// With a className parameter, every item of another class is skipped.
						continue;
					}

					//finding entry by class...

					switch (registryEntryClassName) {
						// Items of classes without a case fall to default and are ignored.
						case "com.liferay.journal.model.JournalArticle":

							//validating JournalArticle...
							JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(
									scopeGroupId, registryEntryNewId, WorkflowConstants.STATUS_ANY
							);

							// Journal articles are matched by article id (the exported new id) in
							// any workflow status, not by uuid.
							if(Validator.isNotNull(journalArticle)) {
								// An existing entry with the same old id and class makes the item
								// count as EXISTS, so running the import again adds no duplicates.
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// The class PK becomes the found article's id, the primary key
									// of that article row.
									registryEntryClassPK = journalArticle.getId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												journalArticle.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("JournalArticle [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						case "com.liferay.calendar.model.CalendarBooking":

							//validating CalendarBooking...
							String calendarBookingUuid = registryEntryUuid;

							// Bookings, file entries, folders, structures, templates and layouts
							// are matched by the exported uuid in this site.
							CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(
									calendarBookingUuid, scopeGroupId
							);

							if(Validator.isNotNull(calendarBooking)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// For bookings, the new id and the class PK both become the
									// local booking id.
									registryEntryNewId = String.valueOf(calendarBooking.getCalendarBookingId());
									registryEntryClassPK = calendarBooking.getCalendarBookingId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												calendarBooking.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("CalendarBooking [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						case "com.liferay.document.library.kernel.model.DLFileEntry":

							//validating DLFileEntry...
							String dlFileEntryUuid = registryEntryUuid;

							DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(
									dlFileEntryUuid, scopeGroupId
							);

							if(Validator.isNotNull(dlFileEntry)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// For file entries, only the class PK becomes local; the
									// exported new id is kept as given.
									registryEntryClassPK = dlFileEntry.getFileEntryId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												dlFileEntry.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("DLFileEntry [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						case "com.liferay.document.library.kernel.model.DLFolder":

							//validating DLFolder...
							String dlFolderUuid = registryEntryUuid;

							DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolderByUuidAndGroupId(
									dlFolderUuid, scopeGroupId
							);

							if(Validator.isNotNull(dlFolder)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// As for file entries, only the class PK is taken from the
									// local folder.
									registryEntryClassPK = dlFolder.getFolderId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												dlFolder.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("DLFileEntry [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						case "com.liferay.dynamic.data.mapping.model.DDMStructure":

							//validating DDMStructure...
							String ddmStructureUuid = registryEntryUuid;

							DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructureByUuidAndGroupId(
									ddmStructureUuid, scopeGroupId
							);

							if(Validator.isNotNull(ddmStructure)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// Structures, and templates below, store their local id as
									// both the new id and the class PK.
									registryEntryNewId = String.valueOf(ddmStructure.getStructureId());
									registryEntryClassPK = ddmStructure.getStructureId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												ddmStructure.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("DDMStructure [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;

						case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

							//validating DDMTemplate...
							String ddmTemplateUuid = registryEntryUuid;

							DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplateByUuidAndGroupId(
									ddmTemplateUuid, scopeGroupId
							);

							if(Validator.isNotNull(ddmTemplate)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									registryEntryNewId = String.valueOf(ddmTemplate.getTemplateId());
									registryEntryClassPK = ddmTemplate.getTemplateId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												ddmTemplate.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("DDMTemplate [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;

						case "com.liferay.portal.kernel.model.Layout":

							//validating Layout...
							String layoutUuid = registryEntryUuid;

							Layout layout = LayoutLocalServiceUtil.fetchLayoutByUuidAndGroupId(
									layoutUuid, scopeGroupId, false
							);

							if(Validator.isNotNull(layout)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// Layouts store the local layout id as the new id but the plid
									// as the class PK.
									registryEntryNewId = String.valueOf(layout.getLayoutId());
									registryEntryClassPK = layout.getPlid();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												layout.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("Layout [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;

						case "com.liferay.asset.kernel.model.AssetVocabulary":

							//validating AssetVocabulary...
							String assetVocabularyUuid = registryEntryUuid;

							// Vocabularies, and categories below, are looked up in the site first
							// and then in the company group, since they may live in either.
							AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabularyByUuidAndGroupId(
									assetVocabularyUuid, scopeGroupId
							);

							//not found in the site...
							if(Validator.isNull(assetVocabulary)) {

								//... in global scope company...
								assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabularyByUuidAndGroupId(
										assetVocabularyUuid, companyGlobalId
								);
							}

							if(Validator.isNotNull(assetVocabulary)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// The local vocabulary id as text becomes the new id, and the
									// same number parsed back becomes the class PK.
									registryEntryNewId = String.valueOf(assetVocabulary.getVocabularyId());
									registryEntryClassPK = GetterUtil.getLong(registryEntryNewId);

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												assetVocabulary.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("Layout [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;

						case "com.liferay.asset.kernel.model.AssetCategory":

							//validating AssetCategory...
							String assetCategoryUuid = registryEntryUuid;

							AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategoryByUuidAndGroupId(
									assetCategoryUuid, scopeGroupId
							);

							//not found in the site...
							if(Validator.isNull(assetCategory)) {

								//... in global scope company...
								assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategoryByUuidAndGroupId(
										assetCategoryUuid, companyGlobalId
								);
							}

							if(Validator.isNotNull(assetCategory)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									registryEntryNewId = String.valueOf(assetCategory.getCategoryId());
									registryEntryClassPK = GetterUtil.getLong(registryEntryNewId);

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												assetCategory.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("AssetCategory [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						default:
							break;
					}
				}
			}
		} catch (IOException ex) {
			_log.error(ex);
		} catch (JSONException ex) {
			_log.error(ex);
		} catch (PortalException ex) {
			_log.error(ex);
		}

		_log.info("importSiteRegisters END");

		// Returns to the records tab, where registry entries are listed.
		actionResponse.setRenderParameter("navigation", "records");
	}

	
	
	// Repairs journal articles whose template key no longer resolves. For each journal structure
	// of the site, each article's template key is looked up in the site and then in the company
	// group. When both fail, a template is chosen from the preference structureId[templateId],
	// resolved through the registry, or else the structure's first template is used.
	@ProcessAction(name = "checkJournalsTemplate")
	public void checkJournalsTemplate(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		_log.info("checkJournalsTemplate START");
		
		// Theme
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");		
        @SuppressWarnings("unused")
		long companyId = themeDisplay.getCompanyId();
		@SuppressWarnings("unused")
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		Locale locale = themeDisplay.getLocale();
		
		// Templates of journal structures are registered under the DDMStructure class name id, so
		// classNameIdCore is the one used in the template lookups; classNameIdJournal selects the
		// journal structures.
		long classNameIdJournal = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class.getName());
		long classNameIdCore = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class.getName());

		boolean update = ParamUtil.getBoolean(actionRequest, "update", false);
		
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		
		// 1) site scope
		// 2) global scope (company)
        boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
        
        // As in the other tools, the company preferences replace the site's when scopePreferences
        // is off, and the templateId keys below are then read from them.
        if ( !scopePreferences ) {
        	portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
        }
        
        @SuppressWarnings("unused")
		String importPath = portletPreferences.getValue("importPath", "");
	
		// Only structures of the scope group are scanned; company-level structures are not
		// included.
		List<DDMStructure> ddmStructures = DDMStructureLocalServiceUtil.getStructures(groupId, classNameIdJournal);
		
		for (DDMStructure ddmStructure : ddmStructures){
			
			_log.info("DDMStructure []: {name: " + ddmStructure.getName(locale)+"} ");
			
			// -1, -1 asks for all rows, and null leaves the ordering to the service.
			List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getArticlesByStructureId(groupId, ddmStructure.getStructureId(), -1, -1, null);
			
			for (JournalArticle journalArticle : journalArticles){
				String templateKey = journalArticle.getDDMTemplateKey();				
				// A template found in the site or the company group means the article is left
				// alone.
				DDMTemplate journalDDMTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(groupId, classNameIdCore, templateKey);				
				if (Validator.isNull(journalDDMTemplate)) {
					journalDDMTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(companyGroupId, classNameIdCore, templateKey);
				}
				// template not found: resolve it through the structure's registry entry
				if ( Validator.isNull(journalDDMTemplate) ) {					
					RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(ddmStructure.getStructureId()), DDMStructure.class.getName());					
					if ( Validator.isNotNull(registryEntry) ) {					
						UnicodeProperties unicodeProperties = new UnicodeProperties();
						unicodeProperties.fastLoad(registryEntry.getRegistryEntryTypeSettings());
						// The structure's registry type settings hold its old structureId, which
						// is the prefix of the per-structure keys saved by saveConfigBackup, e.g.
						// 34567[templateId].
						String structureId = unicodeProperties.getProperty("structureId");
						if ( Validator.isNotNull(structureId) ) {
							// The preference is read from the set chosen by scopePreferences
							// above; saveConfigBackup writes these keys into the company portal
							// preferences.
							String templateId = portletPreferences.getValue(structureId + "[templateId]", "");
							if ( Validator.isNotNull(templateId) ) {
								// The preference value is the template's old id. It is resolved to
								// a template in the current site only, through the registry.
								DDMTemplate ddmTemplateBackup = (DDMTemplate) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{groupId}, String.valueOf(templateId), DDMTemplate.class.getName());
								// When the configured template has no registry match, the article
								// is only logged, without trying the first-template fallback.
								if ( Validator.isNotNull(ddmTemplateBackup) ) {
									journalArticle.setDDMTemplateKey(ddmTemplateBackup.getTemplateKey());
									if ( update ) {
										// updateJournalArticle saves the row as it is, with only
										// the template key set above changed.
										JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
										_log.info("JournalArticle [UPDATE]: "
												+ "{articleId: " + journalArticle.getArticleId() + ", "
												+ "title: " + journalArticle.getUrlTitle() + ", "
												+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
									} else {
										_log.info("JournalArticle [-]: "
												+ "{articleId: " + journalArticle.getArticleId() + ", "
												+ "title: " + journalArticle.getUrlTitle() + ", "
												+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
									}									
								} else {
									_log.info("JournalArticle [ddmTemplateBackup [NULL]]: "
											+ "{articleId: " + journalArticle.getArticleId() + ", "
											+ "title: " + journalArticle.getUrlTitle() + ", "
											+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
								}
							} else {
								// get the first one				
								if ( Validator.isNotNull(ddmStructure.getTemplates()) && !ddmStructure.getTemplates().isEmpty() && Validator.isNotNull(ddmStructure.getTemplates().get(0)) ) {
									// Fallback when no template is configured: the first template
									// attached to the structure.
									DDMTemplate ddmTemplate = ddmStructure.getTemplates().get(0);
									journalArticle.setDDMTemplateKey(ddmTemplate.getTemplateKey());
									if ( update ) {
										JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
										_log.info("JournalArticle [UPDATE]: "
												+ "{articleId: " + journalArticle.getArticleId() + ", "
												+ "title: " + journalArticle.getUrlTitle() + ", "
												+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
									} else {
										_log.info("JournalArticle [-]: "
												+ "{articleId: " + journalArticle.getArticleId() + ", "
												+ "title: " + journalArticle.getUrlTitle() + ", "
												+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
									}
								} else {
									_log.info("JournalArticle [ddmTemplate[0] [NULL]]: "
											+ "{articleId: " + journalArticle.getArticleId() + ", "
											+ "title: " + journalArticle.getUrlTitle() + ", "
											+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
								}
							}
						} else {
							_log.info("JournalArticle [structureId [NULL]]: "
									+ "{articleId: " + journalArticle.getArticleId() + ", "
									+ "title: " + journalArticle.getUrlTitle() + ", "
									+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
						}
					} else {
						_log.info("JournalArticle [registryEntry [NOT FOUND]]: "
								+ "{articleId: " + journalArticle.getArticleId() + ", "
								+ "title: " + journalArticle.getUrlTitle() + ", "
								+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
					}
				}

			}
		}
		
		_log.info("checkJournalsTemplate END");
		
		actionResponse.setRenderParameter("navigation", "tools");
	}
	
	// Cuts category names at the first &&& and keeps what comes before it, so "Sports&&&Deportes"
	// becomes "Sports". Only categories of a vocabulary that belongs to the scope group or the
	// company group are processed. A zero or unknown vocabularyId leaves the list empty, and
	// nothing is changed.
	@ProcessAction(name = "updateAssetCategoryNames")
	public void updateAssetCategoryNames(ActionRequest actionRequest, ActionResponse actionResponse) {		
		_log.debug("updateAssetCategoryNames");
		
		// Theme
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
        long groupId = themeDisplay.getScopeGroupId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long vocabularyId = ParamUtil.getLong(actionRequest, "vocabularyId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		if ( _log.isDebugEnabled() ) {
			_log.debug("vocabularyId: " + vocabularyId);
			_log.debug("update: " + update);
		}
		
		List<AssetCategory> assetCategories = new ArrayList<AssetCategory>();
		
		if ( Validator.isNotNull(vocabularyId) ) {
			AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);
			if ( assetVocabulary != null
					&& ( assetVocabulary.getGroupId() == groupId || assetVocabulary.getGroupId() == companyGroupId ) ) {
				// Vocabularies of any other group are rejected, so the tool only renames
				// categories this site or the company owns.
				assetCategories = assetVocabulary.getCategories();
			}
		}
		
		String delimiter = "&&&";
		for ( AssetCategory assetCategory : assetCategories ) {
			String name = assetCategory.getName();
			// Names without the delimiter are neither changed nor logged.
			if ( StringUtils.contains(name, delimiter) ) {
				name = StringUtil.extractFirst(name, delimiter);
				if ( update ) {
					assetCategory.setName(name);
					AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
					_log.info("assetCategory [UPDATE] {name: " + assetCategory.getName() + "}");
				} else {
					_log.info("assetCategory [-] {name: " + assetCategory.getName() + "}");
				}
			}
		}
		
		actionResponse.setRenderParameter("navigation", "tools");
		
	}



	// Action handlers that import journal contents from an uploaded archive or a server
	// path, and that remove journal content portlets from layouts by article id.
	@ProcessAction(name = "importJournalContentsFromTool")
	public void importJournalContents(ActionRequest actionRequest, ActionResponse actionResponse) {

		// Needs a structureId; without it, the handler skips straight to the end. Sources are
		// either an uploaded zip or a server folder inside the configured importPath. Both are
		// laid out as exportJournalContents writes them: articles.xml, files/files.json and
		// files/<fileEntryId>.<ext>.
		_log.info("importJournalContentsFromTool START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long companyId = themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		/* Parameters */
		long structureId = ParamUtil.getLong(actionRequest, "structureId");
		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		String searchInVocabularyIds = ParamUtil.getString(uploadRequest, "searchInVocabularyIds");
		String importPath = ParamUtil.getString(uploadRequest, "importPath");
		File uploadFile = uploadRequest.getFile("file");

		if (_log.isTraceEnabled()) {
			_log.trace("structureId: " + structureId);
			_log.trace("searchInVocabularyIds: " + searchInVocabularyIds);
			_log.trace("folderId: " + folderId);
			_log.trace("importPath: " + importPath);
			_log.trace("uploadFile: " + (Validator.isNotNull(uploadFile) ? uploadFile.length() : 0) + " bytes");
		}

		if (Validator.isNotNull(structureId)) {
			try {

				ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

				// New folders and documents get the default group and guest permissions.
				serviceContext.setAddGuestPermissions(true);
				serviceContext.setAddGroupPermissions(true);

				/* FICHEROS */

				Map<String, File> filesMap = new HashMap<String, File>(); // fileEntryName, file

				// These temporary files receive the zip's articles.xml and files.json; in the
				// importPath branch they are replaced by the files in that folder.
				File fileArticlesXML = FileUtil.createTempFile();
				File filesJSON = FileUtil.createTempFile();

				/* FICHEROS EN ZIP */
				if (Validator.isNotNull(uploadFile) && uploadFile.length() > 0) {
					/*Files from file upload*/

					_log.trace("FILE UPLOAD");

					ZipInputStream zipInputStream = null;
					ZipEntry zipEntry = null;
					FileOutputStream fileOutputStream;

					// Entries are copied one byte at a time from the zip stream. articles.xml and
					// files/files.json go to their temp files. Every other file goes to a new temp
					// file keyed by its last path segment, so two entries with the same file name
					// in different folders leave only the later one.
					zipInputStream = new ZipInputStream(new FileInputStream(uploadFile));

					zipEntry = zipInputStream.getNextEntry();

					while (zipEntry != null) {

						_log.trace(zipEntry.getName() + ", isDirectory: " + zipEntry.isDirectory());

						if (!zipEntry.isDirectory()) {

							if (Objects.equals(zipEntry.getName(), "articles.xml")) {

								_log.trace("Inicio fichero: articles.xml");

								fileOutputStream = new FileOutputStream(fileArticlesXML);

								for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {

									fileOutputStream.write(c);
								}

								fileOutputStream.close();

								_log.trace("Fin fichero: articles.xml");

							} else if (Objects.equals(zipEntry.getName(), "files/files.json")) {

								fileOutputStream = new FileOutputStream(filesJSON);

								for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {

									fileOutputStream.write(c);
								}

								fileOutputStream.close();

							} else {

								File temp = FileUtil.createTempFile();

								fileOutputStream = new FileOutputStream(temp);

								for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {

									fileOutputStream.write(c);
								}

								fileOutputStream.close();

								// Extracted files are removed when the JVM exits, not at the end
								// of the request.
								temp.deleteOnExit();

								String fileEntryName = StringUtil.extractLast(zipEntry.getName(), "/");

								filesMap.put(fileEntryName, temp);
							}
						}

						zipEntry = zipInputStream.getNextEntry();
					}

					zipInputStream.close();
				} else if (Validator.isNotNull(importPath)) {

					PortletPreferences portletPreferences = actionRequest.getPreferences();
					if (!GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"))) {
						portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
					}
					String configuredImportPath = portletPreferences.getValue("importPath", "");
					// The server path must resolve inside the configured importPath, read from the
					// site or company preferences as in the other tools. Otherwise the IOException
					// is logged below and nothing is imported.
					if (Validator.isNull(configuredImportPath) || !_isInFolder(new File(configuredImportPath), new File(importPath))) {
						throw new IOException("Invalid import path: " + importPath);
					}

					_log.trace("IMPORT PATH");

					File filesDirectory = new File(importPath + "/files/");
					fileArticlesXML = new File(importPath + "/articles.xml");
					filesJSON = new File(importPath + "/files/files.json");

					// listFiles returns null when files/ is missing or is not a directory; in that
					// case no documents are imported.
					File[] files = filesDirectory.listFiles();

					if (files != null) {

						for (File file : files) {

							// files.json and subdirectories are not documents and are skipped.
							if (!file.isFile() || Objects.equals(file.getName(), "files.json")) {
								continue;
							}

							String fileEntryName = file.getName();

							filesMap.put(fileEntryName, file);
						}
					}
				}

				/* Media importing */

				if (Validator.isNull(folderId)) {
					// Without a folderId, the documents go into a root folder with this constant
					// name, created when missing. When there are no files, folderId stays zero.
					String dlFolderName = "Importador - Documentos Articulos";
					String dlFolderDescription = "";
					long parentFolderId = 0L;
					DLFolder journalsDLFolder = null;

					if (!filesMap.isEmpty()) {

						// The folder is looked up by its constant name directly under the root,
						// with parent folder id 0.
						journalsDLFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId,
								DLValidatorUtil.fixName(dlFolderName));

						if (Validator.isNull(journalsDLFolder)) {

							Folder folder = DLAppServiceUtil.addFolder("", groupId, parentFolderId,
									DLValidatorUtil.fixName(dlFolderName), dlFolderDescription, serviceContext);

								// The new folder's id is read back as a DLFolder so that folderId
								// can be taken from it.
								journalsDLFolder = DLFolderLocalServiceUtil.fetchDLFolder(folder.getFolderId());

						}

						folderId = journalsDLFolder.getFolderId();
					}
				}

				// files.json lists the exported documents with their old uuid, fileEntryId and
				// title.
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(FileUtils.readFileToString(filesJSON, "UTF-8"));

				_log.trace("jsonArray: " + jsonArray.toJSONString());

				int countFiles = 1;
				int total = filesMap.size();

				_log.trace("Total: " + total);

				if (total > 0) {

					for (Map.Entry<String, File> entry : filesMap.entrySet()) {

						String fileEntryName = entry.getKey();
						File file = entry.getValue();
						// The mime type is detected from the file; the extension derived from it
						// is only logged.
						String mimeType = MimeTypesUtil.getContentType(file);
						String extension = MimeTypeUtil.getDefaultExt(mimeType);
						String sourceFileName = fileEntryName;
						String registryEntryOldId = "";
						String title = sourceFileName;
						String description = "";
						long repositoryId = groupId;
						String changeLog = "";

						if (_log.isTraceEnabled()) {
							_log.trace("extension: " + extension);
							_log.trace("sourceFileName: " + sourceFileName);
							_log.trace("mimeType: " + mimeType);
							_log.trace("folderId: " + folderId);
						}
						// A document with the same file name already in the target folder is left
						// as it is, so running the import again does not duplicate files.
						DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId,
								folderId, sourceFileName);

						if (Validator.isNull(dlFileEntry)) {

							String uuid = "";
							long fileEntryId = 0;

							JSONObject dlFileEntryJsonObject = null;

							for (int i = 0; i < jsonArray.length(); i++) {

								JSONObject jsonObject = jsonArray.getJSONObject(i);
								_log.trace("fileEntryId: " + jsonObject.getString("fileEntryId") + ", sourceFileName: "
										+ StringUtil.extractFirst(sourceFileName, "."));
								// The file name before its first dot is the old fileEntryId, so
								// 4521.pdf matches the files.json object with fileEntryId 4521.
								if (Objects.equals(jsonObject.getString("fileEntryId"),
										StringUtil.extractFirst(sourceFileName, "."))) {
									_log.trace("break");
									dlFileEntryJsonObject = jsonObject;
									break;
								}
							}

							// Without a files.json match, uuid and fileEntryId keep their initial
							// values and the title stays the file name.
							if (Validator.isNotNull(dlFileEntryJsonObject)) {

								uuid = dlFileEntryJsonObject.getString("uuid");
								title = dlFileEntryJsonObject.getString("title");
								fileEntryId = dlFileEntryJsonObject.getLong("fileEntryId");

								if (_log.isTraceEnabled()) {
									_log.trace("dlFileEntryJsonObject uuid: " + uuid);
									_log.trace("dlFileEntryJsonObject title: " + title);
									_log.trace("dlFileEntryJsonObject fileEntryId: " + fileEntryId);
								}

							}

							_log.debug("Importando DLFileEntry [NEW]: {sourceFileName: " + sourceFileName + ", title: "
									+ title + "} (" + (countFiles++) + " de " + total + ")");

							// The title comes from files.json when a match was found, so the
							// document keeps its exported title.
							FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(userId, repositoryId, folderId,
									sourceFileName, mimeType, sourceFileName, title, description, changeLog, file,
									serviceContext);

							// Type settings record the exported title, old uuid, old fileEntryId
							// and target folder for later tools.
							UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();

							registryEntryTypeSettings.setProperty("title", title);
							registryEntryTypeSettings.setProperty("uuid", uuid);
							registryEntryTypeSettings.setProperty("fileEntryId", String.valueOf(fileEntryId));
							registryEntryTypeSettings.setProperty("folderId", String.valueOf(folderId));

							// The registry links the old uuid (old id) to the new document's uuid
							// (new id), with the new file entry id as class PK.
							RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, uuid, fileEntry.getUuid(),
									fileEntry.getFileEntryId(), fileEntry.getUuid(), DLFileEntry.class.getName(),
									registryEntryTypeSettings.toString(), serviceContext);
						}
					}
				}

				/* Articles importing */

				_log.trace("Inicio importando articulos");

				// Articles are imported after the documents, so the registry entries for the files
				// already exist when articles.xml is processed.
				ToolsUtil.contentsImportsArticles(companyId, groupId, userId, fileArticlesXML, structureId,
						searchInVocabularyIds, folderId, timeZone, locale, serviceContext);

			} catch (PortalException e) {
				_log.error(e);
			} catch (FileNotFoundException e) {
				_log.error(e);
			} catch (IOException e) {
				_log.error(e);
			}

		}

		_log.info("importJournalContentsFromTool END");

		actionResponse.setRenderParameter("navigation", "tools");
	}

	// Removes journal content portlets that show configured articles from the site's public
	// layouts. Article ids come from ImportsUtil.getVisorJournalContentDeleteArticleIds, built
	// from the configured index list. Layouts whose layoutStyle is in
	// noUpdateLayoutsByLayoutStyles are skipped. Matching portlets lose their preferences and
	// their place in every column setting.
	@ProcessAction(name = "deleteJournalContentsByArticleIds")
	public void deleteJournalContentsByArticleIds(ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.info("deleteJournalContentsByArticleIds START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		themeDisplay.getTimeZone();
		themeDisplay.getLocale();

		String key = "layoutStyle";
		String prefixJournalContent = "com_liferay_journal_content_web_portlet_JournalContentPortlet";
		// Owner 0 with owner type layout addresses each portlet's layout-scoped preference row,
		// which holds the articleId it shows.
		long ownerId = 0;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;
		// Collects plid to portlet ids for all matches first, so layouts are read in one pass and
		// written in a second.
		Map<Long, String[]> map = new HashMap<Long, String[]>();

		String friendlyURL = ParamUtil.getString(actionRequest, "friendlyURL");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		// Start time for the elapsed time logged at the end.
		long pre = System.currentTimeMillis();

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		_log.debug("scopePreferences: " + scopePreferences);

		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil
					.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String[] noUpdateLayoutsByLayoutStyles = StringUtil
				.split(portletPreferences.getValue("noUpdateLayoutsByLayoutStyles", ""));

		String[] visorJournalContentDeleteByArticleIdsConfigIndexes = StringUtil
				.split(portletPreferences.getValue("visorJournalContentDeleteByArticleIdsConfigIndexes", ""));

		String[] visorJournalContentDeleteArticleIds = ImportsUtil
				.getVisorJournalContentDeleteArticleIds(visorJournalContentDeleteByArticleIdsConfigIndexes, portletPreferences);
		
		List<Layout> layouts = new ArrayList<Layout>();

		// A friendlyURL limits the run to that public layout; otherwise every public layout of the
		// site is scanned.
		if (Validator.isNotNull(friendlyURL)) {
			Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupId, false, friendlyURL);

			if (Validator.isNotNull(layout)) {
				layouts.add(layout);
			}
		} else {
			layouts = LayoutLocalServiceUtil.getLayouts(groupId, false);
		}

		_log.debug("update: " + update);
		_log.debug("friendlyURL: " + friendlyURL);
		_log.debug("noUpdateLayoutsByLayoutStyles: " + StringUtil.merge(noUpdateLayoutsByLayoutStyles));
		_log.debug("visorJournalContentDeleteByArticleIdsConfigIndexes: " + StringUtil.merge(visorJournalContentDeleteByArticleIdsConfigIndexes));
		_log.debug("visorJournalContentDeleteArticleIds: " + StringUtil.merge(visorJournalContentDeleteArticleIds));
		
		_log.trace("Read layouts");
		
		for (Layout layout : layouts) {

			long plid = layout.getPlid();

			UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

			String layoutStyle = "";
			boolean layoutStyleCondition = true;

			if (typeSettingsProperties.containsKey(key)) {
				layoutStyle = typeSettingsProperties.get(key);
			}

			// Layouts whose layoutStyle setting is in the excluded list are left alone; layouts
			// without the setting are always scanned.
			if (Validator.isNotNull(layoutStyle) && ArrayUtil.contains(noUpdateLayoutsByLayoutStyles, layoutStyle)) {
				layoutStyleCondition = false;
			}

			_log.trace("layout: {plid: " + plid + ", friendlyURL: " + layout.getFriendlyURL() + ", layoutStyle: "
					+ layoutStyle + ", layoutStyleCondition: " + layoutStyleCondition + "}");

			if (!layoutStyleCondition) {
				continue;
			}

			List<com.liferay.portal.kernel.model.PortletPreferences> layoutPortletPreferences = PortletPreferencesLocalServiceUtil
					.getPortletPreferencesByPlid(plid);

			for (com.liferay.portal.kernel.model.PortletPreferences layoutPortletPreference : layoutPortletPreferences) {

				String portletId = layoutPortletPreference.getPortletId();

				_log.trace("portletId: " + portletId);

				// Journal content portlet ids start with this portlet name and carry an instance
				// suffix; all other portlets are skipped.
				if (!StringUtil.startsWith(portletId, prefixJournalContent)) {
					continue;
				}

				_log.trace("startsWith prefixJournalContent");
				_log.trace("preferences {companyId: " + companyId + ", ownerId: " + ownerId + ",ownerType: "
						+ ownerType + ", plid: " + plid + ",portletId: " + portletId);

				PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPreferences(companyId,
						ownerId, ownerType, plid, portletId);

				if (Validator.isNotNull(preferences)) {
					
					_log.trace("preferences is NOT NULL");

					String articleId = preferences.getValue("articleId", "");
					
					_log.trace("articleId: " + articleId);
					
					// Only portlets whose articleId is in the configured list are collected.
					if (Validator.isNotNull(articleId) && ArrayUtil.contains(visorJournalContentDeleteArticleIds, articleId)) {
					
						_log.trace("articleId success: ");
						
						// Appends to the plid's existing array, or starts a new one-element array.
						if (map.containsKey(plid)) {

							String[] portletIds = map.get(plid);
							portletIds = ArrayUtil.append(portletIds, portletId);

							map.put(plid, portletIds);
						} else {
							String[] portletIds = { portletId };
							map.put(plid, portletIds);
						}
						
						_log.trace("addPage");
						
					} else {
						
						_log.trace("articleId NOT success: ");
						
					}
				} else {
					_log.trace("preferences is NULL");
				}
			}
		}

		_log.debug("Borrando portlets de paginas:");

		for (Map.Entry<Long, String[]> entry : map.entrySet()) {

			long plid = entry.getKey();
			String[] portletIds = entry.getValue();

			Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);

			if (Validator.isNotNull(layout)) {
				
				_log.debug("Borrando portlets de pagina{friendlyURL:" + layout.getFriendlyURL() + "}");
				_log.trace("Borrando portlets de pagina{friendlyURL:" + layout.getFriendlyURL() + ", portletIds: "
						+ StringUtil.merge(portletIds) + "}");

				try {
					UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

					for (String portletId : portletIds) {

						if (update) {
							try {
								// Preferences are deleted only with update. A failure is logged,
								// and the column cleanup below still runs for that portlet.
								PortletPreferencesLocalServiceUtil.deletePortletPreferences(ownerId, ownerType,
										plid, portletId);

							} catch (Exception e) {
								_log.error(e);
							}
						}

						// Removes the portlet id from every setting whose name starts with column;
						// when removing jc1, column-1 = a,jc1,b becomes a,b. Other settings are
						// left alone.
						for (Map.Entry<String, String> typeSettingEntry : typeSettingsProperties.entrySet()) {

							String name = typeSettingEntry.getKey();

							if (!StringUtil.startsWith(name, "column")) {
								continue;
							}

							String[] portlets = StringUtil.split(typeSettingEntry.getValue());

							portlets = ArrayUtil.remove(portlets, portletId);

							typeSettingsProperties.put(name, StringUtil.merge(portlets));
						}

					}

					// Without update, the cleaned settings stay in memory and the layout is not
					// stored.
					if (update) {
						LayoutLocalServiceUtil.updateLayout(layout.getGroupId(), layout.isPrivateLayout(),
								layout.getLayoutId(), typeSettingsProperties.toString());
					}
				} catch (PortalException e) {
					_log.error(e);
				}
			}
		}

		_log.info("deleteJournalContentsByArticleIds END");

		long pos = System.currentTimeMillis();

		long time = (pos - pre);

		// Elapsed time split into hours, remaining minutes and remaining seconds: 3725000 ms gives
		// 01 hour, 02 min, 05 sec.
		String timeFormat = String.format("%02d hour, %02d min, %02d sec",
				TimeUnit.MILLISECONDS.toHours(time),
				TimeUnit.MILLISECONDS.toMinutes(time)
						- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
				TimeUnit.MILLISECONDS.toSeconds(time)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));

		_log.debug("Time: " + timeFormat);

		actionResponse.setRenderParameter("navigation", "tools");
	}


    // Deletes one registry entry through RegistryEntryUtil.deleteRegister. text and className go
    // back as render parameters so that the records list keeps its filter.
    @ProcessAction(name = "deleteRegistryEntry")
    public void deleteRegistryEntry(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.info("deleteRegistryEntry START");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        themeDisplay.getScopeGroupId();
        themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        long registryEntryId = ParamUtil.getLong(actionRequest, "registryEntryId");
        String text = ParamUtil.getString(actionRequest, "text");
        String className = ParamUtil.getString(actionRequest, "className");

        _log.debug("registryEntryId: " + registryEntryId);
        _log.debug("text: " + text);
        _log.debug("className: " + className);

        RegistryEntryUtil.deleteRegister(registryEntryId,true);

        actionResponse.setRenderParameter("text", text);
        actionResponse.setRenderParameter("className", className);
        actionResponse.setRenderParameter("navigation", "records");

        _log.info("deleteRegistryEntry END");

    }
    
    // Converts layouts to layout details through LayoutUtil.convertLayoutsToLayoutDetail;
    // friendlyURL and update are passed through unchanged.
    @ProcessAction(name = "configureLayoutsDetails")
    public void configureLayoutsDetails(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.info("configureLayoutsDetails START");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        String friendlyURL = ParamUtil.getString(actionRequest, "friendlyURL");
        boolean update = ParamUtil.getBoolean(actionRequest, "update");
        

        _log.debug("update: " + update);
        _log.debug("friendlyURL: " + friendlyURL);

        PortletPreferences portletPreferences = actionRequest.getPreferences();
        // Company preferences are always loaded, both as the fallback when scopePreferences is off
        // and as a separate argument to the helper.
        PortletPreferences portletPreferencesCompany = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(),PortletKeys.PREFS_OWNER_TYPE_COMPANY);

        // Verificamos si la configuración es a nivel de empresa o sitio :: inicio
        boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
        if(!scopePreferences){
            portletPreferences = portletPreferencesCompany;
        }
        // Verificamos si la configuración es a nivel de empresa o sitio :: fin

        
        long pre = System.currentTimeMillis();

        LayoutUtil.convertLayoutsToLayoutDetail(companyId, groupId, friendlyURL, update, portletPreferences, portletPreferencesCompany);
        
        
        _log.info("configureLayoutsDetails END");
        
        long pos = System.currentTimeMillis();
        long time = (pos - pre);
        // Minutes here are total minutes, not reduced by whole hours, so 3725000 ms prints 01
        // hour, 62 min, 05 sec.
        String timeFormat = String.format("%02d hour, %02d min, %02d sec", TimeUnit.MILLISECONDS.toHours(time), TimeUnit.MILLISECONDS.toMinutes(time), TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
        _log.debug("Time: " + timeFormat);

        actionResponse.setRenderParameter("navigation", "tools");   

    }

    // Rewrites document paths inside article content through
    // ToolsUtil.updatePathFilesCleanLiferayImport, for one articleId or for every article of the
    // site. An article is saved only when update is set and the rewritten content differs.
    @ProcessAction(name = "checkBrokenPathFiles")
    public void checkBrokenPathFiles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
        _log.info("checkBrokenPathFiles START");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        String articleId = ParamUtil.getString(actionRequest, "articleId");
        boolean update = ParamUtil.getBoolean(actionRequest, "update");
        

        _log.debug("update: " + update);
        _log.debug("articleId: " + articleId);


        ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);


        List<JournalArticle> articles = new ArrayList <JournalArticle>();
        if(Validator.isNotNull(articleId)){
            JournalArticle article = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
            if(Validator.isNotNull(article))
                articles.add(article);
        }
        else articles = JournalArticleLocalServiceUtil.getArticles(groupId);
        
        int i=1;
        int total=articles.size();

        for(JournalArticle article:articles) {
            try {
               

                String content = article.getContent();
                String jsonDocuments="";                
                if(Validator.isNotNull(content)){
                    _log.debug(content);
                    
                    // The documents JSON argument is passed empty.
                    String contentPOST= ToolsUtil.updatePathFilesCleanLiferayImport(groupId,content,jsonDocuments," [JournalArticle] {articleId: "+article.getArticleId()+"}");
                    
                    _log.debug(content);

                    // Objects.equals compares the texts, so unchanged articles are not written
                    // even with update.
                    if( update && !Objects.equals(content,contentPOST) ){

                    

                        // Passes the article's own user, group, folder, id and version, together
                        // with the new content.
                        JournalArticleLocalServiceUtil.updateArticle(article.getUserId(), article.getGroupId(), article.getFolderId(), article.getArticleId(), article.getVersion(), contentPOST, serviceContext);
                        _log.info("JournalArticle [UPDATE]: {articleId: "+article.getArticleId()+", urlTitle:"+article.getUrlTitle()+"} ("+(i++)+" de "+total+")");
                    }
                    else _log.info("JournalArticle [-]: {articleId: "+article.getArticleId()+", urlTitle:"+article.getUrlTitle()+"} ("+(i++)+" de "+total+")");

            
                }

                


            } catch (PortalException e){
                // Errors are logged per article and the loop goes on; i only moves for articles
                // that have content.
                _log.error(e);
            }  
           
            
        }         

        _log.info("checkBrokenPathFiles END");
        actionResponse.setRenderParameter("navigation", "tools");      
    } 


    // Sets the author of imported articles to the user the import recorded. The article's registry
    // entry, found with its article id as the new id, holds the old userId. The user's registry
    // entry maps that to a local user, optionally searched in the sites of other top-level
    // organizations as well. With permissions, each branch role of that user is granted UPDATE on
    // the article.
    @ProcessAction(name = "assignUsers")
    public void assignUsers(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.debug("assignUsers START");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        Locale locale = themeDisplay.getLocale();
    
        String articleId = ParamUtil.getString(actionRequest, "articleId");

        String ddmStructureKey = ParamUtil.getString(actionRequest, "ddmStructureKey");
        long ddmStructureId = ParamUtil.getLong(actionRequest, "ddmStructureId");
        // A missing ddmStructureId is only logged; the run goes on.
        if(Validator.isNull(ddmStructureId))
            _log.error("ddmStructureId es null!!!");

        // Opcion que actualiza los permisos
        boolean permissions = ParamUtil.getBoolean(actionRequest, "permissions");
    
        boolean update = ParamUtil.getBoolean(actionRequest, "update");
        boolean searchUsersInOtherImportsGroups = ParamUtil.getBoolean(actionRequest, "searchUsersInOtherImportsGroups");

        _log.debug("articleId: " + articleId);
        _log.debug("ddmStructureKey: " + ddmStructureKey);

        _log.debug("permissions: " + permissions);

        _log.debug("update: " + update);


        // Buscamos los articulos a actualizar
        List<JournalArticle> articles = new ArrayList <JournalArticle>();
        if(Validator.isNotNull(articleId)){
            JournalArticle article = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
            if(Validator.isNotNull(article))
                articles.add(article);
        }
        else {
            // ddmStructureKey only chooses the branch; the structure filter itself uses
            // ddmStructureId.
            articles = Validator.isNotNull(ddmStructureKey) ? 
                        JournalArticleLocalServiceUtil.getArticlesByStructureId(groupId, ddmStructureId, -1, -1, null) : 
                        JournalArticleLocalServiceUtil.getArticles(groupId);
        }

        

        int total=articles.size();
        _log.debug("journalArticles total: "+total);

        // Buscamos otros sitios con ImportsWeb, que pudieran contener los usuarios asignados
        long [] groupIds = { groupId };

        // Organizations with parent 0 are the company's top-level ones. Their site ids are added
        // after the current site, which is skipped.
        if(searchUsersInOtherImportsGroups) {

            List <Organization> organizations = OrganizationLocalServiceUtil.getOrganizations(companyId, 0L);
            for(Organization organization: organizations){
                // Se evita el sitio actual
                if(!Objects.equals(groupId, organization.getGroupId()))
                    groupIds = ArrayUtil.append(groupIds, organization.getGroupId());
            }

        }

        

        // Iniciamos procesando todos los articulos
        int i=1;
        for(JournalArticle journalArticle:articles) {
            try {

                String oldId = journalArticle.getArticleId();
                double version = journalArticle.getVersion();
                String urlTitle = journalArticle.getUrlTitle();

                // Only articles whose id is numeric and that are the latest version are processed.
                if(!Validator.isNumber(oldId) || !JournalArticleLocalServiceUtil.isLatestVersion(groupId, oldId, version)) {
                    _log.trace("Actualizando articulo [CONTINUE]: {urlTitle: "+urlTitle+", articleId: "+oldId+"}" );
                    continue;
                }

                // Validamos que exista el registro de la importación
                RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, oldId, JournalArticle.class.getName());
                // The article id is the registry's new id here, so articles created outside the
                // import have no entry and are skipped.
                if(Validator.isNotNull(registryEntry)) { 

                    UnicodeProperties typeSettingsProperties = new UnicodeProperties();
                    typeSettingsProperties.fastLoad(registryEntry.getRegistryEntryTypeSettings());

                    if(typeSettingsProperties.containsKey("userId")) {
                        // The old user id from the article's registry settings is looked up as a
                        // User registry entry among the groups in groupIds.
                        String registryEntryUserId = typeSettingsProperties.get("userId");

                        // Buscamos el usuario asociado en el mismo sitio y en otros
                        User user = (User) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, registryEntryUserId, User.class.getName());


                        if(Validator.isNotNull(user)) {

                            List <Role> roles = RoleUtil.getBranchRolesByUserId(groupId, user.getUserId());

                            // Actualizamos los permisos del usuario con su rol
                            if(permissions) {

                                String className = JournalArticle.class.getName();
                                String primKey = String.valueOf(journalArticle.getResourcePrimKey());
                                int scope = ResourceConstants.SCOPE_INDIVIDUAL;
                                String [] actionIds = { ActionKeys.UPDATE };

                                for (Role role: roles) {
                                    if(update) {
                                        _log.debug("Actualizando permiso rol [UPDATE]: {role: "+role.getTitle(locale)+"}");
                                        // setResourcePermissions sets the role's individual
                                        // permission on this article to exactly the listed
                                        // actions, here only UPDATE.
                                        ResourcePermissionLocalServiceUtil.setResourcePermissions(
                                            companyId, 
                                            className,
                                            scope,
                                            primKey,
                                            role.getRoleId(),
                                            actionIds);
                                    }
                                    else _log.debug("Actualizando permiso rol [-]: {role: "+role.getTitle(locale)+"}");
                                }
                            }


                            if(update) {
                                _log.debug("Actualizando autor del articulo [UPDATE]: {urlTitle: "+urlTitle+", articleId: "+oldId+", userId: "+user.getUserId()+"} ("+i+" de "+total+")");
                                // The author id, uuid and user name are replaced; the name written
                                // is the user's screen name.
                                journalArticle.setUserId(user.getUserId());
                                journalArticle.setUserUuid(user.getUserUuid());
                                journalArticle.setUserName(user.getScreenName());
                                journalArticle.setModifiedDate(journalArticle.getModifiedDate());
   
                                JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
                            } 
                            else _log.debug("Actualizando autor del articulo [-]: {urlTitle: "+urlTitle+", articleId: "+oldId+", userId: "+user.getUserId()+"} ("+i+" de "+total+")");
                        }
                        else _log.debug("RegistryEntry User [NO encontrado]: {userId: "+registryEntryUserId+"}");
                        
                    }
                   else _log.debug("RegistryEntry JournalArticle [userId NO disponible]");
                }
                else _log.debug("RegistryEntry JournalArticle [NO encontrado]: {urlTitle: "+urlTitle+", articleId: "+oldId+"}");
            } catch (PortalException e){
                _log.error(e);
            }  
           // i counts every article, including skipped ones and ones that failed.
           i++; 
            
        }           

    
        actionResponse.setRenderParameter("navigation", "tools");   
        _log.debug("assignUsers END");

    }

    // Renames document folders directly under folderId whose name is an old article id to the new
    // article id found through the registry. Folders already named after the new id are skipped.
    @ProcessAction(name = "renameFoldersOffersAndGetaways")
    public void renameFoldersOffersAndGetaways(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.debug("renameFoldersOffersAndGetaways");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        long folderId = ParamUtil.getLong(actionRequest, "folderId");

        boolean update = ParamUtil.getBoolean(actionRequest, "update");

        List <DLFolder> folders = DLFolderLocalServiceUtil.getFolders(groupId, folderId);
        for(DLFolder folder: folders){
            String name =  folder.getName();

            JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long [] {groupId}, name, JournalArticle.class.getName());

            if(Validator.isNotNull(journalArticle)) {

                if(Objects.equals(folder.getName(), journalArticle.getArticleId())){
                    _log.info("Actualizando nombre carpeta [-] {name: "+name+"}");
                    continue;
                }
                // The new name is set in memory and logged as UPDATE even without update; only
                // updateDLFolder stores it.
                folder.setName(journalArticle.getArticleId());

                _log.info("Actualizando nombre carpeta [UPDATE] {name: "+name+"}");
                if(update)
                    DLFolderLocalServiceUtil.updateDLFolder(folder);

            }
            else _log.info("Actualizando nombre carpeta [NOT FOUND] {name: "+name+"}");     

        }

        actionResponse.setRenderParameter("navigation", "tools");  


    }
    
    
    // Sets layout images and icons from an expando JSON passed in the json parameter. Under the
    // key com.liferay.portal.model.Layout, each property name is an old plid, and its object may
    // hold Imagen and Icono URLs. The layout is found through the registry type setting plid. Each
    // URL is cut to its /documents/ path, converted to the old document uuid and resolved through
    // the registry to the new document.
    @ProcessAction(name = "assignExpandoLayoutImage")
    public void assignExpandoLayoutImage(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.debug("assignExpandoLayoutImage");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        themeDisplay.getUserId();
        long groupId = themeDisplay.getScopeGroupId();
        themeDisplay.getCompanyId();
        themeDisplay.getTimeZone();
        themeDisplay.getLocale();

        String json = ParamUtil.getString(actionRequest, "json");

        

        try {
            JSONObject jsonObjectExpandos = JSONFactoryUtil.createJSONObject(json);          

            // Clave con el nombre de clase antiguo del Layout
            JSONObject jsonArrayLayout = jsonObjectExpandos.getJSONObject("com.liferay.portal.model.Layout");
            JSONArray jsonArrayLayoutIds = jsonArrayLayout.names();

            for(int i=0; i<jsonArrayLayoutIds.length();i++){
                String plid = jsonArrayLayoutIds.getString(i);
                _log.debug("layoutId: "+plid);

                JSONObject jsonObjectLayout = jsonArrayLayout.getJSONObject(plid);
                if(Validator.isNotNull(jsonObjectLayout)){

                    String icon = "";
                    String image = "";

                   if(jsonObjectLayout.has("Icono"))
                        icon = jsonObjectLayout.getString("Icono");
                    
                    
                        
                    if(jsonObjectLayout.has("Imagen"))
                        image = jsonObjectLayout.getString("Imagen");

                    
                       
                    _log.debug("icon: "+icon);
                    _log.debug("image: "+image);

                    
                    Layout layout = (Layout)RegistryEntryUtil.getEntityByTypeSettingKey(new long []{groupId}, "plid", plid, Layout.class.getName());

                    if(Validator.isNotNull(layout)) {
                        _log.debug("layout import");
                        UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

                        
                        
                        if(Validator.isNotNull(image)) {

                            // Everything before /documents/ is dropped and the prefix is put back,
                            // so prefix/documents/10/20/pic.jpg becomes /documents/10/20/pic.jpg.
                            image = StringUtil.extractLast(image,"/documents/");
                            image = "/documents/"+image;
                            

                            try{
                                // TODO: Revisar asociar la imagen correspondiente
                                String uuid = DLFileEntryUtil.convertURLToUuid(image);
                                _log.debug("uuid: "+uuid);

                                DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long [] {groupId}, uuid, DLFileEntry.class.getName());
                                if(Validator.isNotNull(dlFileEntry)){
                                    
                                    _log.debug("dlFileEntry EXISTS");
                                    // The layout's image setting holds the new document uuid, and
                                    // the layout's type settings are stored as soon as the image
                                    // is found.
                                    typeSettingsProperties.put("image", dlFileEntry.getUuid());
                                    LayoutLocalServiceUtil.updateLayout(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId(), typeSettingsProperties.toString());
                                    
                                } else {
                                    _log.debug("dlFileEntry NO EXISTS");
                                }
                            } catch(PortalException e ) {
                                _log.error(e);        
                            } 
                        }

                        if(Validator.isNotNull(icon)) {

                            icon = StringUtil.extractLast(icon,"/documents/");
                            icon = "/documents/"+icon;
                            

                        

                            try{
                                // TODO: Revisar asociar el icon correspondiente
                                String uuid = DLFileEntryUtil.convertURLToUuid(icon);
                                _log.info("uuid: "+uuid);

                                DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long [] {groupId}, uuid, DLFileEntry.class.getName());
                                if(Validator.isNotNull(dlFileEntry)){
                                    
                                    _log.info("dlFileEntry EXISTS");
                                    // The icon is copied as bytes into the layout icon image,
                                    // unlike the image, which is stored as a uuid reference.
                                    byte[] bytes = IOUtils.toByteArray(dlFileEntry.getContentStream());
                                    LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), bytes);
                                    
                                } else {
                                    _log.info("dlFileEntry NO EXISTS");
                                }
                            } catch (FileNotFoundException e) {
                                _log.error(e);   
                            } catch(PortalException e ) {
                                _log.error(e);        
                            } catch (IOException e) {
                                _log.error(e); 
                            }
                        }
                        
                    } else _log.info("layout NO EXISTS");

                }

            }

        } catch (JSONException e) {
           _log.error(e);
        }

        
        actionResponse.setRenderParameter("navigation", "tools"); 
        
    }
	
	
	// Sets an article's asset view count to the counter parameter, using the guest user for the
	// counter calls.
	@ProcessAction( name = "counterArticle" )
	public void counterArticle(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.info("counterArticle");
	
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(com.liferay.portal.kernel.util.WebKeys.THEME_DISPLAY);
		
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone tz = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();
		
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
	
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		int counter = ParamUtil.getInteger(actionRequest, "counter");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		_log.info("articleId: " + articleId);
		_log.info("counter: " + counter);
		_log.info("update: " + update);
	
		User user = UserLocalServiceUtil.fetchGuestUser(companyId);
		
		AssetEntry assetEntry = null;
		
		JournalArticle article = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
		
		if (Validator.isNotNull(article)) {
			assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), article.getResourcePrimKey());
		}
		
		if (Validator.isNotNull(assetEntry)) {
			_log.debug("AssetEntry1 [FOUND] {entryId: " + assetEntry.getEntryId() + ", counter: " + counter + "}");
			if (update) {
				// Reset the current view count to zero before applying the new value
				long viewCount = assetEntry.getViewCount();
				// incrementViewCounter only adds, so the current count is subtracted first. With
				// 40 views and counter 25, adding -40 gives 0 and adding 25 gives 25. A count of 0
				// skips the subtraction.
				if (viewCount > 0) {
					AssetEntryLocalServiceUtil.incrementViewCounter(assetEntry.getCompanyId(), user.getUserId(), assetEntry.getClassName(), assetEntry.getClassPK(), -GetterUtil.getInteger(viewCount));
				}
				
				AssetEntryLocalServiceUtil.incrementViewCounter(assetEntry.getCompanyId(), user.getUserId(), assetEntry.getClassName(), assetEntry.getClassPK(), counter);
				
				_log.info("AssetEntry1 [UPDATE] {entryId: " + assetEntry.getEntryId() + ", counter: " + counter + "}");
			}
			else {
				_log.info("AssetEntry1 [-] {entryId: " + assetEntry.getEntryId() + ", counter: " + counter + "}");
			}
			
		}
		else {
			_log.info("AssetEntry1 [NOT-FOUND] {articleId: " + articleId + "}");
		}
		
		actionResponse.setRenderParameter("navigation","tools");
	}
	
	// Links pairs of imported assets. The text holds records separated by |, each with two JSON
	// objects separated by a tab, describing the old assets. The old id is the articleId for
	// old-style journal articles and the uuid for old-style document entries. The class name is
	// converted to the current one, and the asset entry is resolved through the registry. Links
	// are added only with update.
	@ProcessAction( name = "relatedAssetEntries" )
	public void relatedAssetEntries(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("relatedAssetEntries");
	
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(com.liferay.portal.kernel.util.WebKeys.THEME_DISPLAY);
		
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone tz = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();
	
		String relatedAssetEntriesText = ParamUtil.getString(actionRequest, "relatedAssetEntriesText");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		String[] relatedAssetEntriesLines = StringUtil.split(relatedAssetEntriesText, "|");
		
		JSONObject asset1JSON = null;
		JSONObject asset2JSON = null;
		
		Map<AssetEntry, AssetEntry> assetEntryRelations = new HashMap<AssetEntry, AssetEntry>();
		
		for (String relatedAssetEntriesLine: relatedAssetEntriesLines) {
			_log.debug(relatedAssetEntriesLine);
			
			if (!Validator.isNull(relatedAssetEntriesLine)) {
	
				try {
					String[] assetKeys = StringUtil.split(relatedAssetEntriesLine, "\t");
					asset1JSON = JSONFactoryUtil.createJSONObject(assetKeys[0]);
					asset2JSON = JSONFactoryUtil.createJSONObject(assetKeys[1]);
					_log.debug("asset1JSON: "+asset1JSON.toJSONString());
					_log.debug("asset2JSON: "+asset2JSON.toJSONString());
					
					AssetEntry assetEntry1 = null;
					long entryId = asset1JSON.getLong("entryId");
					String className = asset1JSON.getString("className");
					long resourcePrimKey = asset1JSON.getLong("classPK");
					String articleId = asset1JSON.getString("articleId");
					String uuid = asset1JSON.getString("uuid");
					
					// articleId is cleared so that only the two class-name checks below can set
					// it.
					articleId = "";
					
					// The old id is the article id for web content and the uuid for documents
					if (Objects.equals(className,"com.liferay.portlet.journal.model.JournalArticle")){
						articleId = asset1JSON.getString("articleId");
					}
					if (Objects.equals(className,"com.liferay.portlet.documentlibrary.model.DLFileEntry")){
						articleId = asset1JSON.getString("uuid");
					}
					className = RegistryEntryUtil.convertClassName61To71(className);
					assetEntry1 = RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[]{groupId}, articleId, className);
		
					AssetEntry assetEntry2 = null;
					entryId = asset2JSON.getLong("entryId");
					className = asset2JSON.getString("className");
					articleId = asset2JSON.getString("articleId");
					uuid = asset2JSON.getString("uuid");
					
					articleId = "";
					
					if (Objects.equals(className,"com.liferay.portlet.journal.model.JournalArticle")){
						articleId = asset2JSON.getString("articleId");
					}
					if (Objects.equals(className,"com.liferay.portlet.documentlibrary.model.DLFileEntry")){
						articleId = asset2JSON.getString("uuid");
					}
					className = RegistryEntryUtil.convertClassName61To71(className);
					assetEntry2 = RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[]{groupId}, articleId, className);
					
					_log.debug("assetEntry1: "+assetEntry1);
					_log.debug("assetEntry2: "+assetEntry2);
					
					// A pair is skipped when the map already records it in either direction within
					// this request. The map keeps one partner per asset, so only the last link
					// added from each asset is remembered.
					if (Validator.isNotNull(assetEntry1) && Validator.isNotNull(assetEntry2) 
							&& (!assetEntryRelations.containsKey(assetEntry1) || !Objects.equals(assetEntryRelations.get(assetEntry1), assetEntry2))
							&& (!assetEntryRelations.containsKey(assetEntry2) || !Objects.equals(assetEntryRelations.get(assetEntry2), assetEntry1))) {
						_log.debug("assetEntry1: "+assetEntry1);
						_log.debug("assetEntry2: "+assetEntry2);
						try {
							if (update) {
								// Link type 0 and weight 0 are passed. A failure is logged as
								// Duplicate and the loop goes on.
								AssetLinkLocalServiceUtil.addLink(userId, assetEntry1.getEntryId(), assetEntry2.getEntryId(), 0, 0);
								assetEntryRelations.put(assetEntry1, assetEntry2);
							}
						}
						catch (Exception e) {
							_log.error("Duplicate");
						}
					}
				}
				catch (JSONException e) {
					_log.error(e);
				}
			}
		}
		
		actionResponse.setRenderParameter("navigation","tools");
	}

	// Creates one category per spreadsheet row in vocabularyId, in the vocabulary's own group.
	// Title and Description go through LocalizationUtil.getLocalizationMap, and the title_es_ES,
	// title_eu_ES and title_ca_ES columns override those locales in the title map.
	@ProcessAction( name = "importCategories" )
	public void importCategories(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importCategories");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(com.liferay.portal.kernel.util.WebKeys.THEME_DISPLAY);
		
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone tz = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();
		
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
	
		File file = uploadRequest.getFile("file");
		long vocabularyId = ParamUtil.getLong(uploadRequest, "vocabularyId");

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		String importContentsDateFormat = portletPreferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");
		
		if (_log.isDebugEnabled()) {
			_log.debug("file: " + file);
			_log.debug("vocabularyId: " + vocabularyId);
		}
		
		try {
			// The import flag is set on this thread for the whole run and cleared in finally, so a
			// failure cannot leave it set.
			ExportImportThreadLocal.setPortletImportInProcess(true);
			
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(file);
			
			AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);
			
			int total = contentsFieldsMap.size();
			int count = 1;

			for (Map<String, List<String>> contentFieldsMap: contentsFieldsMap) {
				try {
					String title = (String) ToolsUtil.getValueFromMap("Title", "String", "", locale, tz, "", contentFieldsMap);
					String description = (String) ToolsUtil.getValueFromMap("Description", "String", "", locale, tz, "", contentFieldsMap);

					String title_es_ES = (String) ToolsUtil.getValueFromMap("title_es_ES", "String", "", locale, tz, "", contentFieldsMap);
					String title_eu_ES = (String) ToolsUtil.getValueFromMap("title_eu_ES", "String", "", locale, tz, "", contentFieldsMap);
					String title_ca_ES = (String) ToolsUtil.getValueFromMap("title_ca_ES", "String", "", locale, tz, "", contentFieldsMap);					
					
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
					
					if (Validator.isNotNull(title_es_ES)) {
						titleMap.put(LocaleUtil.fromLanguageId("es_ES"), title_es_ES);
					}
					if (Validator.isNotNull(title_eu_ES)) {
						titleMap.put(LocaleUtil.fromLanguageId("eu_ES"), title_eu_ES);
					}
					if (Validator.isNotNull(title_ca_ES)) {
						titleMap.put(LocaleUtil.fromLanguageId("ca_ES"), title_ca_ES);
					}
					
					Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
					
					_log.info("Importando categoria [NEW]: {title: " + title + ", vocabularyId: " + vocabularyId + "} (" + count + " de " + total + ")");
					
					// The category is first created with the plain title; then its localized title
					// and description maps are set and saved. count only moves when both steps
					// succeed.
					AssetCategory assetCategory = AssetCategoryLocalServiceUtil.addCategory(userId, assetVocabulary.getGroupId(), title, vocabularyId, serviceContext);

					assetCategory.setTitleMap(titleMap);
					assetCategory.setDescriptionMap(descriptionMap);
					
					AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
					
					count++;
					
				} catch (Exception e) {
					_log.error(e);
				}
			}
		}
		catch (Exception e) {
			_log.error(e);
		}
		finally {
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}
		
		actionResponse.setRenderParameter("navigation","categories");		
	}		
	
	// Imports one calendar booking per spreadsheet row into calendarId through
	// CalendarBookingUtil, with the given tags, categories and vocabulary search settings.
	@ProcessAction( name = "importEvents" )
	public void importEvents(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importEvents");
	
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(com.liferay.portal.kernel.util.WebKeys.THEME_DISPLAY);
		
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		TimeZone tz = themeDisplay.getTimeZone();
		
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
	
		File file = uploadRequest.getFile("file");
		String localeCode = ParamUtil.getString(uploadRequest, "localeCode");
		String assetCategoryIds = ParamUtil.getString(uploadRequest, "assetCategoryIds");
		String assetTagNames = ParamUtil.getString(uploadRequest, "assetTagNames");
		String searchInVocabularyIds = ParamUtil.getString(uploadRequest, "searchInVocabularyIds");
		String searchInCategoryIds = ParamUtil.getString(uploadRequest, "searchInCategoryIds");
		boolean deletePreviousContent = ParamUtil.getBoolean(uploadRequest, "deletePreviousContent");
		long[] dlFolderIds = ParamUtil.getLongValues(uploadRequest, "dlFolderIds");
		long calendarId = ParamUtil.getLong(uploadRequest, "calendarId");
		
		// localeCode is the language of the spreadsheet's texts, not the user's locale.
		Locale locale = LocaleUtil.fromLanguageId(localeCode);

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		String importContentsDateFormat = portletPreferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");
		// Document folders are expanded to include all subfolders when looking for referenced
		// files.
		dlFolderIds = DLUtil.getSubFoldersIds(groupId, dlFolderIds);

		if (_log.isDebugEnabled()) {
			_log.debug("file: " + file);
			_log.debug("localeCode: " + localeCode);
			_log.debug("searchInVocabularyIds: " + searchInVocabularyIds);
			_log.debug("searchInCategoryIds: " + searchInCategoryIds);
			_log.debug("deletePreviousContent: " + deletePreviousContent);
			_log.debug("dlFolderIds: " + dlFolderIds);
		}
		
		try {
			ExportImportThreadLocal.setPortletImportInProcess(true);
			
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			// With deletePreviousContent, the calendar's bookings first lose their registry
			// entries and are then all deleted, before any row is read.
			if (deletePreviousContent) {
				List<CalendarBooking> calendarBookings = CalendarBookingLocalServiceUtil.getCalendarBookings(calendarId);
				for (CalendarBooking calendarBooking: calendarBookings) {
					RegistryEntryUtil.deleteRegister(calendarBooking.getGroupId(), CalendarBooking.class.getName(), String.valueOf(calendarBooking.getCalendarBookingId()), true);
				}
				CalendarBookingLocalServiceUtil.deleteCalendarBookings(calendarId);
			}
			
			List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(file);
			
			int total = contentsFieldsMap.size();
			int count = 1;

			for (Map<String, List<String>> contentFieldsMap: contentsFieldsMap) {
				try {
					// The false argument turns off vocabulary generation for this import; count
					// gives the row's position for logging.
					CalendarBookingUtil.importCalendarBooking(companyId, groupId, userId, tz, locale, assetCategoryIds, assetTagNames, 
							searchInVocabularyIds, searchInCategoryIds, false, calendarId, contentFieldsMap, importContentsDateFormat, dlFolderIds, count, total, serviceContext);
					
					count++;
				} catch (Exception e) {
					_log.error(e);
				}
			}
		}
		catch (Exception e) {
			_log.error(e);
		}
		finally {
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}
		
		actionResponse.setRenderParameter("navigation","events");		
	}		

	
	
	// Imports a zip of spreadsheets. Each file's base name picks the target. Eventos, in any
	// letter case, goes to the site's default calendar as bookings. Any other name selects a
	// journal structure of that name in the site or company group, and its rows are imported as
	// articles. Names that match no structure are skipped.
	@ProcessAction(name = "importContentsMultiple")
	public void importContentsMultiple(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importContentsMultiple");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();
		
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		File uploadFile = uploadRequest.getFile("file");
		String searchInVocabularyIds = ParamUtil.getString(uploadRequest, "searchInVocabularyIds");
		String searchInCategoryIds = ParamUtil.getString(uploadRequest, "searchInCategoryIds");
		boolean deletePreviousContent = ParamUtil.getBoolean(uploadRequest, "deletePreviousContent");
		long dlFolderIds[] = ParamUtil.getLongValues(uploadRequest, "dlFolderIds");
		String localeCode = ParamUtil.getString(uploadRequest, "localeCode", locale.toString());
		
		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// Preference defaults apply when a key was never saved; dates, for example, fall back to
		// yyyy-MM-dd HH:mm:ss.
		String importSiteDateFormat = portletPreferences.getValue("importSiteDateFormat",
				"yyyy-MM-dd HH:mm:ss");
		
		String importContentsFieldImage = portletPreferences.getValue("importContentsFieldImage",
				StringPool.BLANK);
		
		String importContentsVirtualHost = portletPreferences.getValue("importContentsVirtualHost",
				StringPool.BLANK);		
		
		boolean importContentsGenerateVocabularies = GetterUtil.getBoolean(portletPreferences.getValue(
				"importContentsGenerateVocabularies",
				StringPool.FALSE));
		
		String importContentsGenerateVocabulariesScope = portletPreferences.getValue(
				"importContentsGenerateVocabulariesScope",
				"Current");
				
		String importContentsGeolocationFormat = portletPreferences.getValue(
				"importContentsGeolocationFormat",
				"Current");	
		
		String importContentsGeolocationUTMZone = portletPreferences.getValue(
				"importContentsGeolocationUTMZone",
				"Current");			
						
		if (_log.isDebugEnabled()) {
			_log.debug("file: " + uploadFile);
			_log.debug("searchInVocabularyIds: " + searchInVocabularyIds);
			_log.debug("searchInCategoryIds: " + searchInCategoryIds);
			_log.debug("deletePreviousContent: " + deletePreviousContent);
			_log.debug("dlFolderIds: " + dlFolderIds);
			_log.debug("importSiteDateFormat: " + importSiteDateFormat);			
			_log.debug("importContentsFieldImage: " + importContentsFieldImage);
			_log.debug("importContentsGenerateVocabularies: " + importContentsGenerateVocabularies);
			_log.debug("importContentsGenerateVocabulariesScope: " + importContentsGenerateVocabulariesScope);
		}

		try {
			// The for-each reads the array captured at loop start, so only the chosen folders are
			// expanded and the appended subfolder ids are not expanded again.
			for (long dlFolderId : dlFolderIds) {
				List<Long> folderIds = new ArrayList<Long>();
				
				DLAppServiceUtil.getSubfolderIds(scopeGroupId, folderIds, dlFolderId);
				dlFolderIds = ArrayUtil.append(dlFolderIds, ArrayUtil.toLongArray(folderIds));
			}
			
			// Folder id 0, the root, is always appended to the search list.
			dlFolderIds = ArrayUtil.append(dlFolderIds, 0L);
			_log.debug("dlFolderIds: " + dlFolderIds);
			
			ExportImportThreadLocal.setPortletImportInProcess(true);
					
		    ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		    
		    serviceContext.setAddGroupPermissions(true);
		    serviceContext.setAddGuestPermissions(true);			
			   	
			File[] files = as.asac.imports.web.util.files.FileUtil.getFilesFromZip(uploadFile);			
			
			if (!ArrayUtil.isEmpty(files)) {
				String description = StringPool.BLANK;
				long classNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
				
				String storageType = StringPool.BLANK;
				int type = 0;
				int status = 0;
				boolean andOperator = true;
				
				String EVENTS = "Eventos";
				
				for (File file : files) {					
					// Base name before the first dot, so Noticias.xlsx gives Noticias.
					String name = StringUtil.extractFirst(file.getName(), StringPool.PERIOD);
					_log.debug("fileName: " + name);
					
					// The events file is imported as calendar bookings, every other file as web contents
					if (name.equalsIgnoreCase(EVENTS)) {
						// With vocabulary generation, a vocabulary named after the target is found
						// or created in the site, or in the company group when the scope is
						// Global. Its id replaces searchInVocabularyIds for this file and for
						// every later file.
						if (importContentsGenerateVocabularies) {
							name = EVENTS;
							
							long groupId = scopeGroupId;
							
							if (Objects.equals(importContentsGenerateVocabulariesScope, "Global")) {
								groupId = companyGroupId;
							}
							
							AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(
									groupId, name);
							
							if (Validator.isNull(assetVocabulary)) {
								assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(
										userId, groupId, name, serviceContext);
								
								searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
							} else {								
								searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
							}							
						}
						
						// Events always go to the scope group's default calendar.
						com.liferay.calendar.model.Calendar defaultCalendar = CalendarUtil.getDefaultCalendar(scopeGroupId);						
						
						List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(file);	
						
						int total = contentsFieldsMap.size();
						int count = 1;
						
						for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
							try {
								CalendarBookingUtil.importCalendarBooking(
										companyId, scopeGroupId, userId, timeZone, locale, StringPool.BLANK,
										StringPool.BLANK, searchInVocabularyIds, searchInCategoryIds,
										importContentsGenerateVocabularies,
										defaultCalendar.getCalendarId(), contentFieldsMap, importSiteDateFormat,
										dlFolderIds, count, total, serviceContext);
							} catch (Exception e) {
								_log.error(e);
							}
						}						
					} else {
						// Looks up the structure by its name in the given locale across the site
						// and the company group.
						DDMStructure ddmStructure = DDMStructureUtil.getDDMStructuresByName(
								new long [] {scopeGroupId, companyGroupId}, name, classNameId, locale);
						
						if (Validator.isNotNull(ddmStructure)) {
							if (importContentsGenerateVocabularies) {
								name = ddmStructure.getName(locale);
								
								long groupId = scopeGroupId;
								
								if (Objects.equals(importContentsGenerateVocabulariesScope, "Global")) {
									groupId = companyGroupId;
								}
								
								AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(
										groupId, name);
								
								if (Validator.isNull(assetVocabulary)) {
									assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(
											userId, groupId, name, serviceContext);
									
									searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
								} else {								
									searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
								}							
							}
								
							// No fixed asset categories and no tags are passed here.
							ImportContentUtil.importContentsFromFile(userId, companyId, scopeGroupId, locale,
									timeZone, file, ddmStructure, LocaleUtil.fromLanguageId(localeCode),
									null, StringPool.BLANK, searchInVocabularyIds, searchInCategoryIds,
									importContentsGenerateVocabularies, deletePreviousContent, dlFolderIds,
									importSiteDateFormat, importContentsFieldImage, importContentsVirtualHost,
									importContentsGeolocationFormat, importContentsGeolocationUTMZone,
									serviceContext);
						}
					}
				}
			}
		} catch (Exception e) {
			_log.error(e);
		} finally {
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}
				
		actionResponse.setRenderParameter("navigation", "contents");
	}

	
	// Creates or updates layouts from a CSV file, one row per page, then rebuilds the parent tree
	// from the CSV's LayoutId and ParentLayoutId columns. A page template entry, when given,
	// supplies the master layout and the layout prototype.
	@ProcessAction(name = "importLayouts")
	public void importLayouts(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importLayouts");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		// Columns without a language suffix are stored under this site default locale.
		Locale locale = LocaleUtil.getSiteDefault();
		
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		
		long[] folderIds = ParamUtil.getLongValues(uploadRequest, "folderIds");
		File file = uploadRequest.getFile("file");				
		
		boolean deleteAllPages = ParamUtil.getBoolean(uploadRequest, "deleteAllPages");
		String layoutSet = ParamUtil.getString(uploadRequest, "layoutSet");
		boolean privateLayouts = Objects.equals(layoutSet, "privateLayouts");
		
		long layoutPageTemplateEntryId = ParamUtil.getLong(actionRequest, "layoutPageTemplateEntryId");
		long masterLayoutPlid = ParamUtil.getLong(actionRequest, "masterLayoutPlid");
		String layoutPrototypeUUID = StringPool.BLANK;
		long layoutPrototypeId = ParamUtil.getLong(actionRequest, "layoutPrototypeId");
		LayoutPrototype layoutPrototype = null;
		
		// A page template entry overrides masterLayoutPlid and layoutPrototypeId with its own
		// values.
		LayoutPageTemplateEntry defaultLayoutPageTemplateEntry = LayoutPageTemplateEntryLocalServiceUtil.fetchLayoutPageTemplateEntry(layoutPageTemplateEntryId);
		if(Validator.isNotNull(defaultLayoutPageTemplateEntry)) {
			masterLayoutPlid = defaultLayoutPageTemplateEntry.getPlid();
			layoutPrototypeId = defaultLayoutPageTemplateEntry.getLayoutPrototypeId();
			layoutPrototype = LayoutPrototypeLocalServiceUtil.fetchLayoutPrototype(layoutPrototypeId);
		}
		
		Set<Locale> availableLocales = LanguageUtil.getAvailableLocales(scopeGroupId);
		Set<Locale> availableLocalesInstance = LanguageUtil.getAvailableLocales();
		
		if(_log.isDebugEnabled()) {
			_log.debug("folderIds: " + StringUtil.merge(folderIds));
			_log.debug("file: " + file);
			_log.debug("layoutSet: " + layoutSet);
			_log.debug("privateLayouts: " + privateLayouts);
			_log.debug("availableLocales: " + availableLocales);
			_log.debug("availableLocalesInstance: " + availableLocalesInstance);
		}
		
		try {
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGroupPermissions(true);			
			// With deleteAllPages, every layout of the chosen set is deleted before any row is
			// read.
			if(deleteAllPages && Validator.isNotNull(layoutSet)) {
				LayoutLocalServiceUtil.deleteLayouts(scopeGroupId, privateLayouts, serviceContext);
			}
			
			// CsvUtil.buildMap gives one map per CSV row keyed by header, as WorkbookUtil does for
			// spreadsheets.
			List<Map<String, List<String>>> contentsFieldsMap = CsvUtil.buildMap(file);
			Map<Long, Long> tree = new HashMap<>();
			
			List <Layout> layouts = new ArrayList<>();	
			for(Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {		
				Map<Locale, String> nameMap = new HashMap<>();
				Map<Locale, String> titleMap = new HashMap<>();
				Map<Locale, String> descriptionMap = new HashMap<>();
				Map<Locale, String> keywordsMap = new HashMap<>();
				Map<Locale, String> robotsMap = new HashMap<>();
				Map<Locale, String> friendlyURLMap = new HashMap<>();
								
				String layoutId = (String) ToolsUtil.getValueFromMap("LayoutId", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				String parentLayoutId = (String) ToolsUtil.getValueFromMap("ParentLayoutId", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				String name = (String) ToolsUtil.getValueFromMap("Name", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);				
				String title = (String) ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				String description = (String) ToolsUtil.getValueFromMap("Description", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);				
				String friendlyURL = (String) ToolsUtil.getValueFromMap("FriendlyURL", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				// Friendly URLs get a leading slash when it is missing, so news becomes /news.
				if(Validator.isNotNull(friendlyURL) && !friendlyURL.startsWith(StringPool.SLASH)) {
					friendlyURL = StringPool.SLASH + friendlyURL;
				}
				String type = LayoutConstants.TYPE_PORTLET;
				String layoutTemplateId = (String) ToolsUtil.getValueFromMap("layout-template-id", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				// A PrivateLayout cell overrides, per row, the layoutSet choice, which serves as
				// the default.
				boolean privateLayout = GetterUtil.getBoolean(ToolsUtil.getValueFromMap("PrivateLayout", "Boolean", privateLayouts, locale, timeZone, StringPool.BLANK, contentFieldsMap));				
				boolean visible = GetterUtil.getBoolean(ToolsUtil.getValueFromMap("Visible", "Boolean", false, locale, timeZone, StringPool.BLANK, contentFieldsMap));
				String icon = (String) ToolsUtil.getValueFromMap("Icon", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);				
				String image = (String) ToolsUtil.getValueFromMap("Image", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				String background = (String) ToolsUtil.getValueFromMap("Background", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				String url = (String) ToolsUtil.getValueFromMap("Url", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);								
				// A non-empty Url column makes a URL layout instead of a portlet page.
				if(Validator.isNotNull(url)) {
					type = LayoutConstants.TYPE_URL;
				}
				
				// Per-language columns use the language code only, e.g. Name_es or Title_en, for
				// each of the site's available locales.
				for(Locale l : availableLocales) {
					_log.debug("Import by Locale: " + l.getDisplayLanguage() + " " + l.getLanguage());
					
					String nameByLanguage = (String) ToolsUtil.getValueFromMap("Name_" + l.getLanguage(), "String", StringPool.BLANK, l, timeZone, StringPool.BLANK, contentFieldsMap);
					if(Validator.isNotNull(nameByLanguage)) {
						nameMap.put(l, nameByLanguage);
					}				
					
					String titleByLanguage = (String) ToolsUtil.getValueFromMap("Title_" + l.getLanguage(), "String", StringPool.BLANK, l, timeZone, StringPool.BLANK, contentFieldsMap);		
					if(Validator.isNotNull(titleByLanguage)) {
						titleMap.put(l, titleByLanguage);
					}
					
					String descriptionByLanguage = (String) ToolsUtil.getValueFromMap("Description_" + l.getLanguage(), "String", StringPool.BLANK, l, timeZone, StringPool.BLANK, contentFieldsMap);								
					if(Validator.isNotNull(descriptionByLanguage)) {
						descriptionMap.put(l, descriptionByLanguage);
					}
										
					String friendlyURLByLanguage = (String) ToolsUtil.getValueFromMap("FriendlyURL_" + l.getLanguage(), "String", StringPool.BLANK, l, timeZone, StringPool.BLANK, contentFieldsMap);					
					if(Validator.isNotNull(friendlyURLByLanguage)) {
						friendlyURLMap.put(l, friendlyURLByLanguage);
					}
				}
				
				// Visible controls both the guest permissions and the hidden flag, which is passed
				// as !visible.
				serviceContext.setAddGuestPermissions(visible);

				// The unsuffixed column for the site default locale is put after the per-language
				// loop, so it wins over a matching per-language column.
				if(Validator.isNotNull(name)) {
					nameMap.put(locale, name);
				}
				
				if(Validator.isNotNull(title)) {
					titleMap.put(locale, title);
				}
				
				if(Validator.isNotNull(description)) {
					descriptionMap.put(locale, description);
				}
				
				if(Validator.isNotNull(friendlyURL)) {
					friendlyURLMap.put(locale, friendlyURL);
				}
								
				UnicodeProperties typeSettingsProperties = new UnicodeProperties();			
				// ParentLayoutId is kept in the type settings of new layouts so that the tree pass
				// below can read it after all pages exist.
				typeSettingsProperties.put("parentLayoutId", parentLayoutId);
				typeSettingsProperties.put("layout-template-id", layoutTemplateId);
									
				// Image and background are stored as the uuids of documents found by name in the
				// chosen folders.
				if(Validator.isNotNull(image)) {
					DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, image, folderIds);
					if(Validator.isNotNull(dlFileEntry)) {
						typeSettingsProperties.put("image", dlFileEntry.getUuid());
					}				
				}
				
				if(Validator.isNotNull(background)) {
					DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, background, folderIds);
					if(Validator.isNotNull(dlFileEntry)) {
						typeSettingsProperties.put("background", dlFileEntry.getUuid());
					}				
				}
				
				if(Validator.isNotNull(url)) {
					typeSettingsProperties.put("url", url);
				}
				
				if(_log.isDebugEnabled()) {
					_log.debug("layout [-] {"
						+ "layoutId: " + layoutId
						+ ", parentLayoutId: " + parentLayoutId
						+ ", name: " + name 
						+ ", nameMap: " + nameMap
						+ ", image: " + image
						+ ", background: " + background
						+ ", title: " + title
						+ ", titleMap: " + titleMap
						+ ", description: " + description
						+ ", descriptionMap: " + descriptionMap
						+ ", friendlyURL: " + friendlyURL
						+ ", friendlyURLMap: " + friendlyURLMap
						+ ", privateLayout: " + privateLayout
						+ ", layout-template-id: " + layoutTemplateId
						+ ", visible: " + visible
						+ ", layoutTemplateId: " + layoutTemplateId
						+ ", url: " + url
						+ ", keywordsMap: " + keywordsMap
						+ ", robotsMap: " + robotsMap
						+ ", type: " + type
						+ ", visible: " + visible
						+ ", typeSettingsProperties: " + typeSettingsProperties
						+ "}");
				}
				
				// A layout with the same friendly URL in the same set is updated instead of adding
				// a new one.
				Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(scopeGroupId, privateLayout, friendlyURL);
				if(Validator.isNotNull(layout)) {
					// The type settings built above are not passed in this call, so an existing
					// layout keeps its own type settings.
					layout = LayoutLocalServiceUtil.updateLayout(
						scopeGroupId,
						privateLayout,
						layout.getLayoutId(),
						layout.getParentLayoutId(),
						nameMap,
						titleMap,
						descriptionMap,
						keywordsMap,
						robotsMap,
						type,
						!visible,
						friendlyURLMap,
						false,
						null,
						layout.getStyleBookEntryId(),
						layout.getFaviconFileEntryId(),
						layout.getMasterLayoutPlid(),
						serviceContext);					
				} else {
					// New layouts start with parent layout id 0; the tree pass sets the parents
					// afterwards.
					layout = LayoutLocalServiceUtil.addLayout(
						userId,
						scopeGroupId,
						privateLayout, 
						0,
						nameMap,
						titleMap,
						descriptionMap,
						keywordsMap,
						robotsMap,
						type,
						typeSettingsProperties.toString(),
						!visible,
						friendlyURLMap,
						serviceContext);
				}			
				
				// The prototype is attached with its link turned off.
				if(Validator.isNotNull(layoutPrototype)) {			
					layout.setLayoutPrototypeUuid(layoutPrototype.getUuid());
					layout.setLayoutPrototypeLinkEnabled(false);
					LayoutLocalServiceUtil.updateLayout(layout);
				}
						
				if(Validator.isNotNull(icon)) {
					// The icon file's bytes are stored as the layout icon image.
					DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, icon, folderIds);
					if(Validator.isNotNull(dlFileEntry)) {
						InputStream inputStream = dlFileEntry.getContentStream();
						byte[] bytes = FileUtil.getBytes(inputStream);
						LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), bytes);
					}
				}
							
				if(Validator.isNotNull(layoutId)) {			
					// Maps the CSV LayoutId to the plid of the created or updated layout.
					tree.put(GetterUtil.getLong(layoutId), layout.getPlid());					
				}
				layouts.add(layout);
			}			
			
			// Link each imported layout to the plid of the layout whose CSV id matches its parentLayoutId
			if(!tree.isEmpty()) {	
				for(Layout layout : layouts) {			
					long parentLayoutId = GetterUtil.getLong(layout.getTypeSettingsProperty("parentLayoutId"));
					// A parent id missing from the map, including 0, falls back to DEFAULT_PLID,
					// which places the layout at the top level.
					long parentPlid = LayoutConstants.DEFAULT_PLID;
					if(tree.containsKey(parentLayoutId)) {
						parentPlid = tree.get(parentLayoutId);
					}				
					LayoutLocalServiceUtil.updateParentLayoutId(layout.getPlid(), parentPlid);
				}
			}			
			
		} catch (Exception e) {
			_log.error(e);
		}
		
		actionResponse.setRenderParameter("navigation", "pages");
	}

	// Imports articles from one uploaded file, with the structure taken from the chosen template's
	// class PK. Generated vocabularies, category and tag settings, and the date, image, virtual
	// host and geolocation options from the preferences are passed to
	// ImportContentUtil.importContentsFromFile.
	@ProcessAction(name = "importContents")
	public void importContents(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		_log.info("importContents");
		
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		_log.info("serviceContext getAssetCategoryIds: " + ListUtil.fromArray(serviceContext.getAssetCategoryIds()));
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);		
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
		
		// Categories picked in the form reach the service context, and they are read from there.
		long[] assetCategoryIds = serviceContext.getAssetCategoryIds();
		String assetTagNames = ParamUtil.getString(uploadRequest, "assetTagNames");
		String searchInVocabularyIds = StringUtil.merge(ParamUtil.getStringValues(uploadRequest, "searchInVocabularyIds"));
		String searchInCategoryIds = ParamUtil.getString(uploadRequest, "searchInCategoryIds");
		boolean deletePreviousContent = ParamUtil.getBoolean(uploadRequest, "deletePreviousContent");
		long[] dlFolderIds = ParamUtil.getLongValues(uploadRequest, "dlFolderIds");
		
		String localeCode = ParamUtil.getString(uploadRequest, "localeCode");
			
		/* Configuración */
		PortletPreferences portletPreferences = actionRequest.getPreferences();				
				
		String importContentsDateFormat = portletPreferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");
		String importContentsFieldImage = portletPreferences.getValue("importContentsFieldImage", "Imagen");
		String importContentsVirtualHost = portletPreferences.getValue("importContentsVirtualHost", StringPool.BLANK);
		boolean importContentsGenerateVocabularies = GetterUtil.getBoolean(portletPreferences.getValue("importContentsGenerateVocabularies", "false"));
		String importContentsGenerateVocabulariesScope = portletPreferences.getValue("importContentsGenerateVocabulariesScope", "Current");		
		String importContentsGeolocationFormat = portletPreferences.getValue("importContentsGeolocationFormat", "latlng");
		String importContentsGeolocationUTMZone = portletPreferences.getValue("importContentsGeolocationUTMZone", StringPool.BLANK);
		
		DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(templateId);
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(ddmTemplate.getClassPK());
		
		// The extension is only logged.
		String extension = Validator.isNotNull(file) ? FileUtil.getExtension(file.getName()) : StringPool.BLANK;		
		dlFolderIds = DLUtil.getSubFoldersIds(scopeGroupId, dlFolderIds);		
		
		if(_log.isDebugEnabled()) {
			_log.debug("templateId: " + templateId);
			_log.debug("file: " + file);			
			_log.debug("searchInVocabularyIds: " + searchInVocabularyIds);
			_log.debug("searchInCategoryIds: " + searchInCategoryIds);
			_log.debug("assetCategoryIds: " + ListUtil.fromArray(assetCategoryIds));
			_log.debug("assetTagNames: " + assetTagNames);
			_log.debug("localeCode: " + localeCode);
			_log.debug("deletePreviousContent: " + deletePreviousContent);
			_log.debug("extension: " + extension);
			_log.debug("ddmStructure: " + (Validator.isNotNull(ddmStructure) ? ddmStructure.getName(locale) : "NULL"));
			_log.debug("ddmTemplate: " + (Validator.isNotNull(ddmTemplate) ? ddmTemplate.getName(locale) : "NULL"));
			_log.debug("importContentsGenerateVocabularies: " + importContentsGenerateVocabularies);
			_log.debug("importContentsGenerateVocabulariesScope: " + importContentsGenerateVocabulariesScope);
			_log.debug("dlFolderIds: " + StringUtil.merge(dlFolderIds));
			_log.debug("timeZone: " + timeZone);
			_log.debug("locale: " + locale);			
		}
		
		ExportImportThreadLocal.setPortletImportInProcess(true);

		try {
			// A missing or empty file raises a PortalException whose message becomes a session
			// error key, as does any other failure of the import.
			if (Validator.isNull(file) || file.length() <= 0) {
				throw new PortalException("Seleccione un fichero");
			}			
			
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			if (importContentsGenerateVocabularies) {
								
				String name = ddmStructure.getName(locale);
				
				// Global scope puts the generated vocabulary in the company group; any other value
				// uses the site.
				long groupId = Objects.equals(importContentsGenerateVocabulariesScope, "Global") ? companyGroupId : scopeGroupId;
				
				_log.trace("name: " + name);
				_log.trace("groupId: " + groupId);
				
				AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(groupId, name);										
				if (Validator.isNull(assetVocabulary)) {
					assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, groupId, name, serviceContext);
					searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
				} else {
					searchInVocabularyIds = String.valueOf(assetVocabulary.getVocabularyId());
				}	
				_log.trace("searchInVocabularyIds: " + searchInVocabularyIds);
			}
			
			// The site default locale is passed as the main locale, while localeCode gives the
			// language of the file's texts.
			ImportContentUtil.importContentsFromFile(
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
					serviceContext);
		} catch (Exception e) {
			SessionErrors.add(actionRequest, e.getMessage());
		} finally {
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}
		
		actionResponse.setRenderParameter("navigation", "contents");
	}



	/**
	 * Looks for document library links in the journal articles of the scope group
	 * and replaces them with the JSON reference of the file entry.
	 *
	 * @param actionRequest the action request
	 * @param actionResponse the action response
	 * @throws PortalException if the service context cannot be built
	 */
	@ProcessAction(name = "checksDocumentsLinks")
	public void checksDocumentsLinks(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		_log.debug("checksDocumentsLinks");
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

		String search = ParamUtil.getString(actionRequest, "search");
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (_log.isDebugEnabled()) {
			_log.debug("search: " + search);
			_log.debug("articleId: " + articleId);
			_log.debug("update: " + update);
		}

		List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		int count = 0;
		for (JournalArticle journalArticle : journalArticles) {
			if (Validator.isNotNull(articleId) && !Objects.equals(journalArticle.getArticleId(), articleId)) {
				continue;
			}
			boolean updateArticle = false;
			String content = journalArticle.getContent();
			// An article is parsed only when search occurs in its content after the first
			// character; indexOf returning 0 or -1 skips it.
			if (Validator.isNotNull(content) && content.indexOf(search) > 0) {
				_log.debug("JournalArticle: {articleId: " + journalArticle.getArticleId() + ", urlTitle:" + journalArticle.getUrlTitle() + "}");

				try {
					Document document = SAXReaderUtil.read(content);
					Element root = document.getRootElement();

					// Document library fields at any depth of the content XML, each with one or
					// more dynamic-content values.
					for (Node nodeDynamicElement : root.selectNodes("//dynamic-element[@type='document_library']")) {
						Element dynamicElement = (Element)nodeDynamicElement;
						for (Node nodeDynamicContent : dynamicElement.selectNodes("dynamic-content")) {
							Element dynamicContent = (Element)nodeDynamicContent;
							String data = dynamicContent.getData().toString();

							if (StringUtil.startsWith(data, "/documents")) {
								_log.debug("data: " + data);
								count ++;
								try {
									// The /documents path is converted into the JSON reference of
									// the matching file entry; an empty result leaves the value as
									// it was.
									String json = DLFileEntryUtil.getDLFileEntryPath(scopeGroupId, data, "json", "", "");
									_log.debug("json: " + json);
									if (Validator.isNotNull(json)) {
										// The old text is cleared and the JSON is added as CDATA.
										dynamicContent.setText("");
										dynamicContent.addCDATA(json);
										updateArticle = true;
									}
								}  catch (FileNotFoundException | PortalException e) {
									_log.error(e);
								}
							}
						}
					}

					// All replacements in an article are stored together, once, and only with
					// update.
					if (update && updateArticle) {
						content = document.asXML();

						JournalArticleLocalServiceUtil.updateArticle(
								journalArticle.getUserId(),
								journalArticle.getGroupId(),
								journalArticle.getFolderId(),
								journalArticle.getArticleId(),
								journalArticle.getVersion(),
								content,
								serviceContext);
					}
				} catch (DocumentException | PortalException e) {
					_log.error(e);
				}
			}
		}
		_log.debug("count: " + count);

	}

	// Loads a JSON object of preference names and values into either this site's portlet
	// preferences (scope true) or the company portal preferences (scope false). Changing the
	// company set requires a company administrator.
	@ProcessAction(name = "importPreferences")
	public void importPreferences(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importPreferences");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		String json = "";
		String sourceFileName = uploadRequest.getFileName("jsonFile");

		boolean scope = ParamUtil.getBoolean(uploadRequest, "scope");

		if (!scope && !themeDisplay.getPermissionChecker().isCompanyAdmin()) {
			SessionErrors.add(actionRequest, "error-permission-preferences");
			return;
		}

		PortletPreferences preferences = scope ? actionRequest.getPreferences() : PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		_log.debug("sourceFileName:" + sourceFileName);

		try {

			File jsonFile = uploadRequest.getFile("jsonFile");

			if (Validator.isNotNull(jsonFile) && jsonFile.length() > 0) {
				json = FileUtils.readFileToString(jsonFile);
				// Everything before the first { is dropped, so a file with leading text, such as a
				// byte order mark, still parses.
				int i = json.indexOf("{");
				json = json.substring(i);
				_log.debug(json);
			}

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = jsonObject.getString(key);
				_log.debug("key:" + key + ", value: " + value);
				// Each value is stored as one string; existing names that are not in the file are
				// kept.
				preferences.setValue(key, value);
			}

			preferences.store();

		} catch (IOException | JSONException | ReadOnlyException | ValidatorException e) {
			_log.error(e);
		}
	}

	@ProcessAction(name = "importUsers")
	public void importUsers(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importUsers");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		// Only company administrators or administrators of the scope group may import users;
		// anyone else gets the error-permission session error.
		if (!themeDisplay.getPermissionChecker().isCompanyAdmin() && !themeDisplay.getPermissionChecker().isGroupAdmin(themeDisplay.getScopeGroupId())) {
			SessionErrors.add(actionRequest, "error-permission");
		} else {
			UsersUtil.importUsers(actionRequest, actionResponse);
		}

		actionResponse.setRenderParameter("navigation", "users");

	}

	@ProcessAction(name = "generateDefaultContents")
	public void generateDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse) {

		// Delegates entirely to DefaultContentUtil; no render parameter is set here.
		DefaultContentUtil.generateDefaultContents(actionRequest, actionResponse);

	}

	@ProcessAction(name = "importStreetmap")
	public void importStreetmap(ActionRequest actionRequest, ActionResponse actionResponse) {

		// Delegates to StreetMapUtil, then returns to the tools tab.
		StreetMapUtil.importStreetmap(actionRequest, actionResponse);
		actionResponse.setRenderParameter("navigation", "tools");

	}

	// Imports the structures of backups into the current site. entryIds lists backup names
	// separated by commas; without it, ImportsUtil.getBackups chooses the backups from importPath
	// and logsPath. Each backup goes through SiteUtil.importSite with the scope group as the
	// target.
	@ProcessAction(name = "importStructuresBackups")
	public void importStructuresBackups(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = this.getResourceBundle(LocaleUtil.fromLanguageId(languageId));
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String backupNames = ParamUtil.getString(actionRequest, "entryIds");
		String importPath = portletPreferences.getValue("importPath", "");
		String logsPath = portletPreferences.getValue("logsPath", "");

		long pre = System.currentTimeMillis();

		SiteUtil siteUtil = new SiteUtil();

		long parentGroupId = 0;
		List<Backup> backups = Validator.isNotNull(backupNames) ? ImportsUtil.getBackups(importPath, StringUtil.split(backupNames)) : ImportsUtil.getBackups(importPath, logsPath);
		int backupsCount = Validator.isNotNull(backups) ? backups.size() : 1;

		tasksPercentage = 0;
		tasksCount = 0;
		// The progress total is the per-run task count times the number of backups.
		tasksTotal = ImportsUtil.countTasks(actionRequest) * backupsCount;

		_log.info("Importando estructuras...");
		for (Backup backup : backups) {

			String backupName = backup.getName();
			String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;

			_log.info("Importando backup estructura: " + backupName);
			siteUtil.importSite(scopeGroupId, backupName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);

		}

		long pos = System.currentTimeMillis();
		long time = pos - pre;

		String timeFormat = String.format("%02d hour, %02d min, %02d sec",
				TimeUnit.MILLISECONDS.toHours(time),
				TimeUnit.MILLISECONDS.toMinutes(time),
				TimeUnit.MILLISECONDS.toSeconds(time) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

	}

	// Imports backups as sites. From the guest site, a group is first built for every backup and
	// each is then placed under its parent. From any other site, each backup group becomes a child
	// of the current site. Then each backup is imported into its group.
	@ProcessAction(name = "importSites")
	public void importSites(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = this.getResourceBundle(LocaleUtil.fromLanguageId(languageId));
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String backupNames = ParamUtil.getString(actionRequest, "entryIds");
		String importPath = portletPreferences.getValue("importPath", "");
		String logsPath = portletPreferences.getValue("logsPath", "");

		long pre = System.currentTimeMillis();

		tasksPercentage = 0;
		tasksCount = 0;
		tasksTotal = ImportsUtil.countTasks(actionRequest);

		SiteUtil siteUtil = new SiteUtil();

		long parentGroupId = 0;
		List<Backup> backups = Validator.isNotNull(backupNames) ? ImportsUtil.getBackups(importPath, StringUtil.split(backupNames)) : ImportsUtil.getBackups(importPath, logsPath);
		int backupsCount = Validator.isNotNull(backups) ? backups.size() : 1;
		tasksTotal *= backupsCount;

		if (themeDisplay.getScopeGroup().isGuest()) {
			_log.debug("Creando sitios...");
			for (Backup backup : backups) {
				_log.trace("Construyendo sitio: " + backup.getName());
				String backupName = backup.getName();
				String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;
				// All groups are built first, so the parent pass below can find groups that appear
				// later in the list.
				GroupUtil.buildGroup(companyId, userId, backupPath, serviceContext);
			}

			_log.debug("Generando arbol de sitios...");
			for (Backup backup : backups) {
				_log.trace("Jerarquizando sitio: " + backup.getName());
				String backupName = backup.getName();
				String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;
				GroupUtil.setParentGroup(companyId, backupPath);
			}

		} else {
			parentGroupId = scopeGroupId;
		}

		_log.debug("Importando sitios...");
		for (Backup backup : backups) {
			String backupName = backup.getName();
			String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;

			// buildGroup is called again here to get each backup's group id before importing into
			// it.
			long groupId = GroupUtil.buildGroup(companyId, userId, backupPath, serviceContext);
			if (Validator.isNotNull(parentGroupId)) {
				// Applies only outside the guest site, since parentGroupId stays 0 there.
				GroupUtil.setParentGroup(parentGroupId, groupId);
			}

			siteUtil.importSite(groupId, backupName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);

		}

		long pos = System.currentTimeMillis();
		long time = pos - pre;

		String timeFormat = String.format("%02d hour, %02d min, %02d sec",
				TimeUnit.MILLISECONDS.toHours(time),
				TimeUnit.MILLISECONDS.toMinutes(time),
				TimeUnit.MILLISECONDS.toSeconds(time) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

	}

	// Imports one backup folder into the current site and redirects when done. backupFolderName
	// and redirect arrive URL-encoded and are decoded first.
	@ProcessAction(name = "importSite")
	public void importSite(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = this.getResourceBundle(LocaleUtil.fromLanguageId(languageId));
		PortletPreferences portletPreferences = actionRequest.getPreferences();

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String backupFolderName = HttpComponentsUtil.decodeURL(ParamUtil.getString(actionRequest, "backupFolderName"));
		String redirect = HttpComponentsUtil.decodeURL(ParamUtil.getString(actionRequest, "redirect"));
		String logsPath = portletPreferences.getValue("logsPath", "");
		String importPath = portletPreferences.getValue("importPath", "");

		long pre = System.currentTimeMillis();

		tasksPercentage = 0;
		tasksCount = 0;
		tasksTotal = ImportsUtil.countTasks(actionRequest);

		SiteUtil siteUtil = new SiteUtil();

		siteUtil.importSite(scopeGroupId, backupFolderName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);

		long pos = System.currentTimeMillis();
		long time = pos - pre;

		String timeFormat = String.format("%02d hour, %02d min, %02d sec",
				TimeUnit.MILLISECONDS.toHours(time),
				TimeUnit.MILLISECONDS.toMinutes(time),
				TimeUnit.MILLISECONDS.toSeconds(time) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

		// Redirects to the page given in the redirect parameter.
		actionResponse.sendRedirect(redirect);

	}

	@ProcessAction(name = "stopImportSite")
	public void stopImportSite(ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.debug("Parando importacion");

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// Stores false under IMPORTING_PREF_KEY and clears the layout-import flag. That flag is a
		// thread local, so clearing it changes only the thread serving this request.
		PortletPreferencesUtil.storePreference(actionRequest, PortletPreferencesUtil.IMPORTING_PREF_KEY, "false");
		ExportImportThreadLocal.setLayoutImportInProcess(false);

	}



	// Builds importPath/backupFolderName+fileName and makes it canonical. The result must lie
	// under importPath; a backupFolderName of ../other resolves outside it and raises IOException.
	private static File _getBackupFile(
			String importPath, String backupFolderName, String fileName)
		throws IOException {

		File baseDir = new File(importPath + ImportsWebPortletKeys.SEPARATOR).getCanonicalFile();
		File file = new File(importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName + fileName).getCanonicalFile();

		if (!file.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Invalid backup folder name: " + backupFolderName);
		}

		return file;
	}

	// Saves per-backup configuration, chosen by cmd, with select choosing backup or custom. menus
	// builds the layout set menus from the backup file or from custom text. expandos loads custom
	// attributes from the backup or from custom text. structures saves per-structure and
	// per-template settings into the company preferences.
	@ProcessAction(name = "saveConfigBackup")
	public void saveConfigBackup(
			ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.trace("saveConfigBackup");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();

		themeDisplay.getPortletDisplay().getId();

		String structureIds = ParamUtil.getString(actionRequest, "structureIds");
		String templateIds = ParamUtil.getString(actionRequest, "templateIds");
		String backupFolderName = ParamUtil.getString(
			actionRequest, "backupFolderName", "");
		String cmd = ParamUtil.getString(actionRequest, "cmd", "");

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// Company-level portal preferences
		PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil.getPreferences(
			themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		// importPath is read as importSite reads it: from the company unless scopePreferences
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		String importPath = (scopePreferences ? portletPreferences : portalPreferences).getValue("importPath", "");

		if (_log.isTraceEnabled()) {
			_log.trace("structureIds: " + structureIds);
			_log.trace("backupFolderName: " + templateIds);
			_log.trace("backup: " + backupFolderName);
		}

		try {

			// Marks the backup as configured with a preference named after it.
			portletPreferences.setValue(backupFolderName, "true");

			// Form field names are prefixed with the backup name, e.g. site1[select].
			String select = ParamUtil.getString(actionRequest, backupFolderName + "[select]");

			if (Objects.equals(cmd, "menus")) {

				if (Objects.equals(select, "backup")) {

					// The menus file is read from inside the backup folder; _getBackupFile refuses
					// names that resolve outside importPath.
					String menus = new String(FileUtil.getBytes(_getBackupFile(importPath, backupFolderName, ImportsWebPortletKeys.IMPORT_MENUS)));

					LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, menus, portletPreferences);

				}

				if (Objects.equals(select, "custom")) {

					String layoutSetPublicMenus = ParamUtil.getString(actionRequest, backupFolderName + "[layoutSetPublicMenus]");

					// The custom text is kept in the portlet preferences so that the form shows it
					// again.
					portletPreferences.setValue(backupFolderName + "[layoutSetPublicMenus]", layoutSetPublicMenus);

					if (Validator.isNotNull(layoutSetPublicMenus)) {
						LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, layoutSetPublicMenus, portletPreferences);
					}

				}

			}

			if (Objects.equals(cmd, "expandos")) {

				if (Objects.equals(select, "backup")) {

					ExpandoUtil.loadCustomAttributes(groupId, _getBackupFile(importPath, backupFolderName, ImportsWebPortletKeys.IMPORT_EXPANDO).getPath());

				}

				if (Objects.equals(select, "custom")) {

					String layoutCustomFields = ParamUtil.getString(actionRequest, backupFolderName + "[layoutCustomFields]");

					portletPreferences.setValue(backupFolderName + "[layoutCustomFields]", layoutCustomFields);

					if (Validator.isNotNull(layoutCustomFields)) {
						ExpandoUtil.loadCustomAttributesContent(groupId, layoutCustomFields);
					}

				}

			}

			if (Objects.equals(cmd, "structures")) {

				for (String structureId : StringUtil.split(structureIds)) {

					String key = structureId;

					String image = ParamUtil.getString(actionRequest, key + "[image]");
					String[] titles = ParamUtil.getStringValues(actionRequest, key + "[title]");
					String description = ParamUtil.getString(actionRequest, key + "[description]");
					String templateId = ParamUtil.getString(actionRequest, key + "[templateId]");
					String categories = ParamUtil.getString(actionRequest, key + "[categories]");

					if (_log.isTraceEnabled()) {

						_log.trace("structureId: " + structureId);
						_log.trace("image: " + image);
						_log.trace("titles: " + StringUtil.merge(titles));
						_log.trace("description: " + description);
						_log.trace("templateId: " + templateId);
						_log.trace("categories: " + categories);

					}

					// Structure settings always go to the company portal preferences, keyed by
					// structure id, e.g. 34567[templateId]; checkJournalsTemplate reads the
					// templateId key.
					portalPreferences.setValue(key, "true");
					portalPreferences.setValue(key + "[image]", image);
					portalPreferences.setValue(key + "[title]", StringUtil.merge(titles));
					portalPreferences.setValue(key + "[description]", description);
					portalPreferences.setValue(key + "[templateId]", templateId);
					portalPreferences.setValue(key + "[categories]", categories);

				}

				// Template scripts are stored as templateId[script].
				for (String templateId : StringUtil.split(templateIds)) {

					String key = templateId + "[script]";

					String value = ParamUtil.getString(actionRequest, key);

					portalPreferences.setValue(key, value);

				}

				// Company preferences are stored only for the structures command; the portlet
				// preferences are stored for every command.
				portalPreferences.store();

			}

			portletPreferences.store();

		}
		catch (ReadOnlyException | ValidatorException | IOException e) {
			_log.error(e);
		}

		// Renders the site configuration page again for the same backup.
		actionResponse.setRenderParameter("mvcPath", "/tabs/site/config.jsp");
		actionResponse.setRenderParameter("backupFolderName", backupFolderName);

	}

	// Renames documents from tab-separated lines of current file title and new title, read from an
	// uploaded file or from the text field. When expando is given, the new title goes into that
	// localized custom attribute for the user's locale instead of the document title.
	// testFileTitle limits the run to one document.
	@ProcessAction(name = "updateDLFileEntryTitles")
	public void updateDLFileEntryTitles(
			ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.info("updateDLFileEntryTitles");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		themeDisplay.getCompanyId();
		themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		String testFileTitle = ParamUtil.getString(actionRequest, "testFileTitle");

		String expando = ParamUtil.getString(actionRequest, "expando");

		String updateDLFileEntryTitlesText = ParamUtil.getString(actionRequest, "updateDLFileEntryTitlesText");
		File updateDLFileEntryTitlesFile = uploadRequest.getFile("updateDLFileEntryTitlesFile");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.debug("updateDLFileEntryTitlesText: " + StringUtil.shorten(updateDLFileEntryTitlesText));
		_log.debug("update: " + update);

		String[] lines = new String[0];

		// An uploaded file takes precedence over the text field.
		if (Validator.isNotNull(updateDLFileEntryTitlesFile) && updateDLFileEntryTitlesFile.length() > 0) {

			try {

				BufferedReader reader = new BufferedReader(new FileReader(updateDLFileEntryTitlesFile));

				for (String line = reader.readLine(); line != null; line = reader.readLine()) {

					_log.debug(line);

					lines = ArrayUtil.append(lines, line);

				}

				reader.close();

			}
			catch (IOException e) {
				_log.error(e);
			}

		} else {

			lines = StringUtil.splitLines(updateDLFileEntryTitlesText);

		}

		int total = lines.length;
		int count = 1;

		_log.debug("total: " + total);

		for (String line : lines) {

			if (Validator.isNull(line)) {
				continue;
			}

			String counter = " (" + count + " de " + total + ")";

			try {

				// Each line holds the current file title, a tab and the new title, e.g.
				// report-2.pdf, a tab, then Annual report.
				String[] data = StringUtil.split(line, "\t");
				String fileTitle = data[0];
				String title = data[1];

				// With testFileTitle set, every other line is skipped.
				if ((Validator.isNotNull(testFileTitle)) && (Objects.equals(testFileTitle, fileTitle) == false)) {
					continue;
				}

				_log.debug("fileTitle: " + fileTitle);
				_log.debug("title: " + title);

				if (Validator.isNull(title)) {
					continue;
				}

				DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryByGroupIdAndFileName(groupId, fileTitle);

				if (Validator.isNotNull(dlFileEntry)) {

					if (Validator.isNotNull(expando)) {

						boolean hasExpando = dlFileEntry.getExpandoBridge().hasAttribute(expando);

						if (hasExpando) {

							if (update) {

								_log.info("dlFileEntry [EXPANDO UPDATE]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

								HashMap<Locale, String> titleLocalized = new HashMap<Locale, String>();

								// The attribute's current map of locale to text is read, the
								// user's locale is replaced, and the map is written back, so other
								// locales keep their values.
								titleLocalized = (HashMap<Locale, String>)dlFileEntry.getExpandoBridge().getAttribute(expando);
								titleLocalized.put(locale, title);

								dlFileEntry.getExpandoBridge().setAttribute(expando, titleLocalized);

							} else {

								_log.info("dlFileEntry [EXPANDO -]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

							}

						} else {

							_log.info("dlFileEntry [EXPANDO NOT FOUND]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

						}

					} else {

						dlFileEntry.setTitle(title);

						if (update) {

							_log.info("dlFileEntry [UPDATE]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

							DLFileEntryLocalServiceUtil.updateDLFileEntry(dlFileEntry);

						} else {

							_log.info("dlFileEntry [-]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

						}

					}

				} else {

					_log.info("dlFileEntry [NOT FOUND]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

				}

				// count moves only for lines that reach this point.
				count++;

			} catch (Exception e) {
				_log.error(e);
			}

		}

		actionResponse.setRenderParameter("navigation", "tools");

	}

	// Moves each CalendarData's address text into addressName and clears address, for one booking
	// or for all bookings of calendarId.
	@ProcessAction(name = "updateCalendarBookingAddressToAdressName")
	public void updateCalendarBookingAddressToAdressName(
			ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.debug("updateCalendarBookingAddressToAdressName");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();

		PortalUtil.getUploadPortletRequest(actionRequest);

		long calendarBookingId = ParamUtil.getLong(actionRequest, "calendarBookingId");
		long calendarId = ParamUtil.getLong(actionRequest, "calendarId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (_log.isDebugEnabled()) {

			_log.debug("calendarBookingId: " + calendarBookingId);
			_log.debug("update: " + update);

		}

		List<CalendarBooking> calendarBookings = new ArrayList<CalendarBooking>();

		if (Validator.isNotNull(calendarBookingId)) {
			CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);
			if (Validator.isNotNull(calendarBooking)) {
				calendarBookings.add(calendarBooking);
			}
		} else {
			calendarBookings = CalendarBookingLocalServiceUtil.getCalendarBookings(calendarId);
		}

		int total = calendarBookings.size();
		int count = 1;

		for (CalendarBooking calendarBooking : calendarBookings) {

			String counter = " (" + count + " de " + total + ")";

			CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());

			if (Validator.isNotNull(calendarData)) {

				String address = calendarData.getAddress();

				calendarData.setAddressName(address);
				calendarData.setAddress("");

				if (update) {

					_log.info("calendarBooking [UPDATE]: {calendarBookingId: " + calendarBooking.getCalendarBookingId() + ", title: " + calendarBooking.getTitle(locale) + "} " + counter);

					CalendarDataLocalServiceUtil.updateCalendarData(calendarData);

				} else {

					_log.info("calendarBooking [-]: {calendarBookingId: " + calendarBooking.getCalendarBookingId() + ", title: " + calendarBooking.getTitle(locale) + "} " + counter);

				}

				// Bookings without CalendarData are skipped and do not move the counter.
				count++;

			}

		}

		actionResponse.setRenderParameter("navigation", "tools");

	}




	// String check that file lies under folderPath. Both paths are made canonical, and the base
	// gets a trailing separator, so with base /logs the prefix is /logs/ and /logs2/a is refused.
	private static boolean isWithinFolder(String folderPath, File file) throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	// Dispatches by resource id. Each branch is an independent if, and an unknown id sends
	// nothing.
	public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException, IOException {
		String resourceID = resourceRequest.getResourceID();
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		themeDisplay.getCompanyGroupId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();

		HttpServletRequest request = PortalUtil.getHttpServletRequest(resourceRequest);
		HttpServletResponse response = PortalUtil.getHttpServletResponse(resourceResponse);


		if (Objects.equals(resourceID, "progress")) {
			PrintWriter out = resourceResponse.getWriter();
			// Prints tasksPercentage as plain text.
			out.print(ImportsWebPortlet.tasksPercentage);
		}

		if (Objects.equals(resourceID, "exportSiteSettingsContents")) {
			// File names end with a minute timestamp in the user's time zone, as in
			// <computer>-<site>-[import-settings-contents]-<yyyyMMddHHmm>.json.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			try {
				String computerName = PortalUtil.getComputerName();
				String groupName = themeDisplay.getScopeGroupName();
				String fileName = computerName + "-" + groupName + "-[import-settings-contents]-"
						+ simpleDateFormat.format(new Date()) + ".json";

				String json = "";
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

				UnicodeProperties groupTypeSettingsProperties = themeDisplay.getScopeGroup().getTypeSettingsProperties();
				// Keys are group type settings of the form structureId[name]; indexOf picks the
				// ones that contain one of these suffixes.
				String[] keys = new String[] { "[abstractFields]","[displayPageFriendlyURL]","[displayPagePlid]", "[openDataHiddenFields]" };
				
				for (String key : groupTypeSettingsProperties.keySet()) {
					if (indexOf(keys, key) > -1) {
						// Splits the key: 34567[displayPagePlid] gives structureId 34567 and name
						// displayPagePlid.
						String structureId = StringUtil.extractFirst(key, "[");
						String name = StringUtils.substringBetween(key, "[", "]");
						
						DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(GetterUtil.getLong(structureId));

						if (Validator.isNotNull(ddmStructure)) {
							String structureUuid = ddmStructure.getUuid();

							String value = groupTypeSettingsProperties.get(key);
							
							// plids differ between sites, so displayPagePlid is exported as the
							// layout uuid, which importSiteSettingsContents turns back into a
							// plid.
							if(Objects.equals(name,"displayPagePlid")) {
								long plid = GetterUtil.getLong(value);
								Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
								
								if (Validator.isNotNull(layout)) {
									value = String.valueOf(layout.getUuid());
								} else {
									value = "";
								}
							}
							
							JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
							jsonObject.put("key", key);
							jsonObject.put("structureId", structureId);
							jsonObject.put("name", name);
							jsonObject.put("structureUuid", structureUuid);
							jsonObject.put("value", value);

							jsonArray.put(jsonObject);
						}
					}
				}

				json = jsonArray.toJSONString();

				ServletResponseUtil.sendFile(request, response, fileName, json.getBytes(), "application/json");
			} catch (SystemException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		if (Objects.equals(resourceID, "exportSiteRegisters")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			try {
				String computerName = PortalUtil.getComputerName();
				String groupName = themeDisplay.getScopeGroupName();
				String fileName = computerName + "-" + groupName + "-[import-site-registers]-"
						+ simpleDateFormat.format(new Date()) + ".json";

				JSONSerializer jsonSerializer = JSONFactoryUtil.createJSONSerializer();
				// All registry entries of the site are serialized as they are; importSiteRegisters
				// reads this file.
				List<RegistryEntry> registryEntries = RegistryEntryLocalServiceUtil.findByGroupId(groupId);

				String json = jsonSerializer.serialize(registryEntries);
				ServletResponseUtil.sendFile(request, response, fileName, json.getBytes(), "application/json");
			} catch (SystemException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		if (Objects.equals(resourceID, "exportCalendarDatas")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			try {
				String computerName = PortalUtil.getComputerName();
				String groupName = themeDisplay.getScopeGroupName();
				String fileName = computerName + "-" + groupName + "-[import-calendar-data]-"
						+ simpleDateFormat.format(new Date()) + ".json";

				JSONSerializer jsonSerializer = JSONFactoryUtil.createJSONSerializer();
				List<CalendarData> calendarDatas = CalendarDataLocalServiceUtil.getCalendarDatasByGroupId(groupId);
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

				// CalendarData rows whose booking no longer exists are left out. Each exported
				// object gets the booking uuid that importCalendarDatas uses to find the booking.
				for (CalendarData calendarData : calendarDatas) {
					long calendarBookingId = calendarData.getCalendarBookingId();
					CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil
							.fetchCalendarBooking(calendarBookingId);
					
					if (Validator.isNotNull(calendarBooking)) {
						JSONObject jsonObject = JSONFactoryUtil
								.createJSONObject(jsonSerializer.serialize(calendarData));
						jsonObject.put("calendarBookingUuid", calendarBooking.getUuid());
						jsonArray.put(jsonObject);
					}

				}
				
				String json = jsonArray.toJSONString();

				ServletResponseUtil.sendFile(request, response, fileName, json.getBytes(), "application/json");
			} catch (SystemException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		// Builds a zip with articles.xml and the referenced documents, for one articleId or for
		// all articles of a structure.
		if (Objects.equals(resourceID, "exportJournalContents")) {
			_log.info("exportJournalContents START");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			// max caps the number of exported articles; 0 or less means no cap.
			int max = ParamUtil.getInteger(resourceRequest, "max");
			long structureId = ParamUtil.getLong(resourceRequest, "structureId");
			String articleId = ParamUtil.getString(resourceRequest, "articleId");
			boolean includeAllDocuments = ParamUtil.getBoolean(resourceRequest, "includeAllDocuments");
			String copyToPath = ParamUtil.getString(resourceRequest, "copyToPath");
			
			
			FileOutputStream fileOut = null;
			ZipOutputStream zos = null;
			File zipFile = null;
			String zipName = "exportJournalContents-" + simpleDateFormat.format(new Date()) + ".zip";
			List<DLFileEntry> dlFileEntries = new ArrayList<DLFileEntry>();

			try {
				DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);

				if (Validator.isNotNull(ddmStructure)) {
					zipName = themeDisplay.getScopeGroup().getFriendlyURL() + "-" + ddmStructure.getName(locale) + "-"
							+ simpleDateFormat.format(new Date()) + ".zip";
				}

				// Article properties written as attributes of each article element.
				String[] selectedAgreements = new String[] { "Uuid", "ArticleId", "Title", "Description", "Image",
						"UrlTitle", "Categories", "DisplayDate", "ExpirationDate", "CreateDate", "ModifiedDate" };
				Element articlesXML = SAXReaderUtil.createElement("articles");

				List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();

				if (Validator.isNotNull(articleId)) {
					// Status 0 is the approved status, so the latest approved version is taken.
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(groupId,
							articleId, 0);
					journalArticles.add(journalArticle);
				} else if (Validator.isNotNull(ddmStructure)) {
					journalArticles = JournalArticleLocalServiceUtil.getArticlesByStructureId(groupId,
							ddmStructure.getStructureId(), -1, -1, null);
				}

				int count = 1; 
				for (JournalArticle journalArticle : journalArticles) {
					try {
						// Only the latest version of each article is exported.
						if (JournalArticleLocalServiceUtil.isLatestVersion(groupId, journalArticle.getArticleId(),
								journalArticle.getVersion())) {
							if ((max > 0) && (count > max)) {
								break;
							} else {
								_log.debug("JournaArticle [EXPORT] {urlTitle: "+ journalArticle.getUrlTitle() + "} ("+ count++ + " de  " +journalArticles.size() + ")");
								String articleContent = journalArticle.getContent();
								Map<String, String> articleAgreements = JournalUtil.getArticleAgreements(journalArticle,
										locale, timeZone);

								Document xmlContentDoc = SAXReaderUtil.read(articleContent);
								Element articleElement = xmlContentDoc.getRootElement();
								// The article's content XML root is renamed article and later
								// becomes an element of the articles root.
								articleElement.setName("article");

								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(
										groupId, journalArticle.getArticleId(), JournalArticle.class.getName());

								if (Validator.isNotNull(registryEntry)) {
									// Articles that came from a previous import keep their old id
									// as an attribute.
									articleElement.addAttribute("RegistryEntryOldId", registryEntry.getRegistryEntryOldId());
								}

								for (String selectedAgreement : selectedAgreements) {
									String name = selectedAgreement;
									String value = articleAgreements.get(selectedAgreement);
									_log.trace("selectedAgreement" + "{name: " + name + ", value: " + value + "}");

									if (Objects.equals(name, "Description")) {

										// Document paths inside the description are rewritten to
										// import paths, and referenced documents are added to
										// dlFileEntries for the zip.
										Map<String, String> replaces = ToolsUtil.articleReplacesImportsPaths(groupId,
												value, dlFileEntries, includeAllDocuments);

										if (!replaces.isEmpty()) {
											for (Map.Entry<String, String> entry : replaces.entrySet()) {
												String path = entry.getKey();
												String newPath = entry.getValue();

												value = StringUtil.replace(value, path, newPath);
											}
										}
									}

									if (Objects.equals(name, "Image")) {
										value = ToolsUtil.articleReplaceImportPath(groupId, value, dlFileEntries,
												includeAllDocuments);
									}

									// Values are HTML-escaped before being stored as attributes.
									articleElement.addAttribute(name, HtmlUtil.escape(value));
								}

								_log.trace("Fields:");
								// Both XPath expressions begin with //, so they match across the
								// whole article document, not only below the current element.
								for (Node nodeDynamicElement : articleElement
										.selectNodes("//dynamic-element[@type='document_library']")) {
									Element dynamicElement = (Element) nodeDynamicElement;

									for (Node nodeDynamicContent : dynamicElement.selectNodes("//dynamic-content")) {
										Element dynamicContent = (Element) nodeDynamicContent;

										String data = dynamicContent.getData().toString();
										String value = "";

										_log.trace("data: " + data);

										if (Validator.isNotNull(data)) {

											if (StringUtil.startsWith(data, "/documents")) {
												_log.trace("isDocument");
												value = ToolsUtil.articleReplaceImportPath(groupId, data, dlFileEntries,
														includeAllDocuments);
											}

											if (ToolsUtil.isJsonObject(data)) {
												_log.trace("isJson");
												value = ToolsUtil.articleReplaceImportPath(groupId, data, dlFileEntries,
														includeAllDocuments);
											}

										}

										// The value is replaced with CDATA only when the rewrite
										// produced something different.
										if (Validator.isNotNull(value) && !Objects.equals(value, data)) {
											dynamicContent.setText("");
											dynamicContent.addCDATA(value);
										}

									}
								}

								String xmlContent = articleElement.asXML();

								// Paths left in the serialized XML are rewritten once more, on the
								// text.
								Map<String, String> replaces = ToolsUtil.articleReplacesImportsPaths(groupId,
										xmlContent, dlFileEntries, includeAllDocuments);

								if (!replaces.isEmpty()) {
									for (Map.Entry<String, String> entry : replaces.entrySet()) {
										String path = entry.getKey();
										String newPath = entry.getValue();
										xmlContent = StringUtil.replace(xmlContent, path, newPath);
									}
								}

								// The text is parsed again so the rewritten content becomes an
								// element once more.
								Document doc = SAXReaderUtil.read(xmlContent);

								articlesXML.add(doc.getRootElement());
								_log.trace(xmlContent);
							}
						}
					} catch (Exception e) {
						_log.error(e);
					}
				}

				if (Validator.isNotNull(copyToPath)) {
					PortletPreferences portletPreferences = resourceRequest.getPreferences();
					if (!GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"))) {
						portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
					}
					String importPath = portletPreferences.getValue("importPath", "");
					File copyToFile = new File(copyToPath + "/" + zipName);
					// copyToPath must resolve inside the configured importPath. The zip is then
					// written there and not sent to the browser.
					if (Validator.isNull(importPath) || !_isInFolder(new File(importPath), copyToFile)) {
						throw new IOException("Invalid copy path: " + copyToPath);
					}
					zipFile = copyToFile;
				} else {
					zipFile = FileUtil.createTempFile();
				}
				
				fileOut = new FileOutputStream(zipFile);
				zos = new ZipOutputStream(fileOut);
				Document resultadosXMLDoc = SAXReaderUtil.createDocument(articlesXML);
				
				byte[] bytes = resultadosXMLDoc.asXML().getBytes();

				// Zip layout: articles.xml, a files/ folder, files/<fileEntryId>.<extension> for
				// each document, and files/files.json with uuid, fileEntryId and title.
				// importJournalContents reads this same layout.
				zos.putNextEntry(new ZipEntry("articles.xml"));
				zos.write(bytes);
				zos.closeEntry();

				_log.debug("dlFileEntries: " + dlFileEntries.size());
				String folderName = "files/";
				zos.putNextEntry(new ZipEntry(folderName));
				zos.closeEntry();
				int index = 0;
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

				for (DLFileEntry dlFileEntry : dlFileEntries) {
					_log.debug("DLFileEntry [EXPORT] {title: " + dlFileEntry.getTitle()+ "} ("+ index++ + " de  " + dlFileEntries.size() + ")");
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
					jsonObject.put("uuid", dlFileEntry.getUuid());
					jsonObject.put("fileEntryId", dlFileEntry.getFileEntryId());
					jsonObject.put("title", dlFileEntry.getTitle());
					jsonArray.put(jsonObject);
					long dlFileEntryId = dlFileEntry.getFileEntryId();
					String extension = dlFileEntry.getExtension();
					String fileName = folderName + dlFileEntryId + "." + extension;
					zos.putNextEntry(new ZipEntry(fileName));
					zos.write(FileUtil.getBytes(dlFileEntry.getContentStream()));
					zos.closeEntry();

				}

				String files = jsonArray.toJSONString();
				bytes = files.getBytes();
				zos.putNextEntry(new ZipEntry(folderName + "files.json"));
				zos.write(bytes);
				zos.closeEntry();

			} catch (SystemException e) {
				_log.error(e);
			} catch (IOException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			} finally {
				// Streams are closed before the zip file is read back and sent.
				if (Validator.isNotNull(zos)) {
					zos.close();
				}
				if (Validator.isNotNull(fileOut)) {
					fileOut.close();
				}
				if (Validator.isNotNull(zipFile)) {
					String contentType = MimeTypesUtil.getContentType(zipName);
					// Downloads only when no copyToPath was given.
					if (Validator.isNull(copyToPath)) {
						ServletResponseUtil.sendFile(request, response, zipName, FileUtil.getBytes(zipFile),contentType);
					}
				}
			}
			_log.info("exportJournalContents END");
		}

		if (Objects.equals(resourceID, "downloadFile")) {
			PortletPreferences portletPreferences = resourceRequest.getPreferences();
			boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

			// Without scope preferences the company-wide portal preferences are used
			if (!scopePreferences) {
				portletPreferences = PortalPreferencesLocalServiceUtil
						.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			}

			String logsPath = portletPreferences.getValue("logsPath", "");

			String logName = ParamUtil.getString(resourceRequest, "logName");
			// logName is joined to logsPath; the file is sent only when it is a regular file
			// inside logsPath.
			String filePath = logsPath + ImportsWebPortletKeys.SEPARATOR + logName;
			File file = new File(filePath);

			if (Validator.isNotNull(filePath)) {
				if (file.isFile() && filePath.length() > 0
						&& isWithinFolder(logsPath + ImportsWebPortletKeys.SEPARATOR, file)) {
					InputStream is = new FileInputStream(file);
					String contentType = MimeTypesUtil.getContentType(logName);
					ServletResponseUtil.sendFile(request, response, logName, is, contentType);
				}
			}

		}

		if (Objects.equals(resourceID, "downloadPortalPreferences")) {
			PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil
					.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

			try {
				Enumeration<String> preferences = portalPreferences.getNames();
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

				while (preferences.hasMoreElements()) {
					String key = preferences.nextElement();
					// Only the first value of each preference is exported; the JSON object has the
					// shape importPreferences loads.
					jsonObject.put(key, portalPreferences.getValue(key, ""));
				}

				String fileName = PortalUtil.getComputerName() + "-" + themeDisplay.getScopeGroup().getDescriptiveName()
						+ "-[import-portal-preferences]-" + DateUtil.getCurrentDate("yyyyMMddhhmm", locale) + ".json";

				// toString(4) indents the JSON by four spaces.
				ServletResponseUtil.sendFile(request, response, fileName, jsonObject.toString(4).getBytes());

			} catch (JSONException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		if (Objects.equals(resourceID, "downloadScopePreferences")) {
			// Same export as above, for this site's portlet preferences.
			PortletPreferences portalPreferences = resourceRequest.getPreferences();

			try {
				Enumeration<String> preferences = portalPreferences.getNames();
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

				while (preferences.hasMoreElements()) {
					String key = preferences.nextElement();
					jsonObject.put(key, portalPreferences.getValue(key, ""));
				}

				String fileName = PortalUtil.getComputerName() + "-" + themeDisplay.getScopeGroup().getDescriptiveName()
						+ "-[import-scope-preferences]-" + DateUtil.getCurrentDate("yyyyMMddhhmm", locale) + ".json";

				ServletResponseUtil.sendFile(request, response, fileName, jsonObject.toString(4).getBytes());

			} catch (JSONException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}
		}

		if (Objects.equals(resourceID, "downloadWordpressFileLog")) {
			PortletPreferences portletPreferences = resourceRequest.getPreferences();

			// This log folder is read from the site's portlet preferences only.
			String wordpressLogsPath = portletPreferences.getValue("wordpressLogsPath", "");

			String logName = ParamUtil.getString(resourceRequest, "logName");
			String filePath = wordpressLogsPath + ImportsWebPortletKeys.SEPARATOR + logName;
			File file = new File(filePath);

			if (Validator.isNotNull(filePath)) {
				if (file.isFile() && filePath.length() > 0
						&& isWithinFolder(wordpressLogsPath + ImportsWebPortletKeys.SEPARATOR, file)) {
					InputStream is = new FileInputStream(file);
					String contentType = MimeTypesUtil.getContentType(logName);
					ServletResponseUtil.sendFile(request, response, logName, is, contentType);
				}
			}

		}

	}



    /**
     * Importa fechas, categorías, etiquetas y metadatos de los DLFileEntry
     * existentes a partir de un fichero XLSX, buscándolos por su nombre.
     *
     * @param actionRequest
     * @param actionResponse
     * @throws PortalException
     */
    public void importFilesData(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
        // Carries no @ProcessAction; MVCPortlet calls it when the action name equals the method
        // name. Each spreadsheet row names a document in its Name column, and the document is
        // searched in the chosen folders. It then gets tags, categories, create and modified
        // dates, the chosen file entry type, and metadata values taken from columns named after
        // the type's fields.
        _log.info("importFileDataAction");

        // Inicialización de Themedisplay y variables principales
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long siteGroupId = themeDisplay.getScopeGroupId();
        TimeZone timeZone = themeDisplay.getTimeZone();
        Locale locale = themeDisplay.getLocale();

        /**
         * Idioma por defecto del sitio
         */
        Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(siteGroupId);
        UploadPortletRequest uploadPortletRequest = PortalUtil.getUploadPortletRequest(actionRequest);

        // Locale key disponibles en el grupo
        Set<Locale> groupAvailableLocales = new HashSet<Locale>();
        // Collects the site's available locales for new metadata form values.
        for (String groupDefaultLanguageId : themeDisplay.getScopeGroup().getAvailableLanguageIds()) {
            Locale localeFormLanguageId = LocaleUtil.fromLanguageId(groupDefaultLanguageId);
            groupAvailableLocales.add(localeFormLanguageId);
            if (groupDefaultLanguageId.equalsIgnoreCase(themeDisplay.getScopeGroup().getDefaultLanguageId())) {
            }
        }

        // Parámetros de la importación
        long[] folderIds = ParamUtil.getLongValues(uploadPortletRequest, "folderIds");
        File file = uploadPortletRequest.getFile("file");
        long fileEntryTypeId = ParamUtil.getLong(uploadPortletRequest, "fileEntryTypeId");
        String localeCode = ParamUtil.getString(uploadPortletRequest, "localeCode");
        String searchInVocabularyIds = StringUtil
                .merge(ParamUtil.getStringValues(uploadPortletRequest, "searchInVocabularyIds"));
        String searchInCategoryIds = ParamUtil.getString(uploadPortletRequest, "searchInCategoryIds");
        String assetCategoryIds = ParamUtil.getString(uploadPortletRequest, "assetCategoryIds");
        String assetTagNames = ParamUtil.getString(uploadPortletRequest, "assetTagNames");

        /**
         * Preferencias de importación del portlet
         */
        PortletPreferences preferences = actionRequest.getPreferences();
        boolean importContentsGenerateVocabularies = GetterUtil
                .getBoolean(preferences.getValue("importContentsGenerateVocabularies", "false"));
        String importContentsGenerateVocabulariesScope = preferences.getValue("importContentsGenerateVocabulariesScope",
                "Current");
        String importContentsGeolocationFormat = preferences.getValue("importContentsGeolocationFormat", "Current");
        String importContentsGeolocationUTMZone = preferences.getValue("importContentsGeolocationUTMZone", "Current");
        String importContentsDateFormat = preferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");

        // Getting folder and subfolders
        folderIds = DLUtil.getSubFoldersIds(siteGroupId, folderIds);

        // dialect of incoming data
        Locale importLocale = LocaleUtil.fromLanguageId(localeCode);

        Date createDate;
        Date modifiedDate;

        // Variables auxiliares para el filtrado de categorías
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DLFileEntry.class);
        // Class type 0 is passed to the category filter together with the DLFileEntry class name
        // id.
        long classTypePK = 0;

        if (_log.isDebugEnabled()) {
            _log.debug("folderIds: " + StringUtil.merge(folderIds));
            _log.debug("file: " + file);
            _log.debug("fileEntryTypeId: " + fileEntryTypeId);
            _log.debug("dateFormat: " + importContentsDateFormat);
        }

        // Importación en curso
        ExportImportThreadLocal.setPortletImportInProcess(true);

        try {
            if (Validator.isNull(file) || file.length() <= 0) {
                throw new PortalException("Seleccione un fichero");
            }

            List<Map<String, List<String>>> dlDFileEntryFieldsMapList = new ArrayList<>();

            String fileContent = new String(FileUtil.getBytes(file));
            final String fileExtension = FileUtil.getExtension(file.getName());

            // Only XLSX fills the row list. For CSV and JSON it stays empty, and no document is
            // touched. The first row must have a Name column.
            switch (StringUtil.upperCase(fileExtension)) {
            case "CSV":
                // ToDo: Implemetar.
                break;
            case "JSON":
                // ToDo: Implemetar.
                break;
            case "XLSX":
                dlDFileEntryFieldsMapList = WorkbookUtil.buildMap(file);

                Map<String, List<String>> dlDFileEntryFieldsMap = dlDFileEntryFieldsMapList.get(0);

                if (!dlDFileEntryFieldsMap.containsKey("Name")) {
                    throw new Exception("Por favor, incluya una columna 'NAME' en el fichero Excel");
                }
                break;
            }

            ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
            serviceContext.setAddGroupPermissions(true);
            serviceContext.setAddGuestPermissions(true);

            Map<String, String[]> modelAndComponentPermissions = new HashMap<>();
            List<ResourcePermission> addResourcePermission = new ArrayList<>();

            final int dlDFileEntryFieldsMapSize = dlDFileEntryFieldsMapList.size();
            int i = 1;
            // Asignar Categorías-Etiquetas y Metadatos

            for (Map<String, List<String>> dLFileEntryFieldsMap : dlDFileEntryFieldsMapList) {

                // Referencia Local para realacionar cabeceras con sus datos
                if (_log.isDebugEnabled()) {
                    _log.trace(dLFileEntryFieldsMap);
                }

                // Reading Content basic fields
                String name = (String) ToolsUtil.getValueFromMap("Name", "String", "", locale, timeZone, "",
                        dLFileEntryFieldsMap);
                String title = (String) ToolsUtil.getValueFromMap("Title", "String", "", locale, timeZone, "",
                        dLFileEntryFieldsMap);
                String description = (String) ToolsUtil.getValueFromMap("Description", "String", "", locale, timeZone,
                        "", dLFileEntryFieldsMap);
                // Several Categories cells are joined with |, so cells A and B give A|B; Tags are
                // joined the same way.
                String categories = (dLFileEntryFieldsMap.containsKey("Categories"))
                        ? StringUtil.merge(dLFileEntryFieldsMap.get("Categories"), "|")
                        : "";
                String tags = (dLFileEntryFieldsMap.containsKey("Tags"))
                        ? StringUtil.merge(dLFileEntryFieldsMap.get("Tags"), "|")
                        : "";

                if (_log.isDebugEnabled()) {
                    _log.debug("CREATEDATE Text: " + dLFileEntryFieldsMap.get("CreateDate") + ", Date: "
                            + (Date) ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone,
                                    importContentsDateFormat, dLFileEntryFieldsMap));
                }

                createDate = (Date) ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone,
                        importContentsDateFormat, dLFileEntryFieldsMap);
                modifiedDate = (Date) ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, locale, timeZone,
                        importContentsDateFormat, dLFileEntryFieldsMap);

                if (_log.isDebugEnabled()) {
                    _log.debug("DLFileEntry [-] {, name: " + name + ", title: " + title + ", description: " + description
                            + ", categories: " + categories + ", tags: " + tags + ", createDate: " + createDate
                            + ", modifiedDate: " + modifiedDate + "}");
                }
                /**
                 * Búsqueda de DlFileEntry por Nombre
                 */
                DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(siteGroupId, name, folderIds);
                _log.info("Importando Datos de DLFileEntry : {name: " + name + "}, categories: " + categories + ", tags: "
                        + tags + "} (" + i + " de " + dlDFileEntryFieldsMapSize + ")");
                if (Validator.isNotNull(dlFileEntry)) {
                    _log.info("Procesando dlFileEntry: " + dlFileEntry.getTitle());

                    /*******************************************************************************************************/
                    /***
                     * Actualizar Tags
                     ******************************************************************************************************/
                    String[] contentAssetTagNames = (Validator.isNotNull(assetTagNames))
                            ? StringUtil.split(assetTagNames)
                            : new String[0];

                    // Tags from the form come first, followed by the row's tags; generateTags then
                    // returns the final names.
                    contentAssetTagNames = (Validator.isNotNull(tags))
                            ? ArrayUtil.append(contentAssetTagNames, StringUtil.split(tags, "|"))
                            : contentAssetTagNames;

                    contentAssetTagNames = ToolsUtil.generateTags(userId, siteGroupId, contentAssetTagNames, serviceContext);

                    /*******************************************************************************************************/
                    /***
                     * Actualizar Categorías
                     ******************************************************************************************************/
                    if (importContentsGenerateVocabularies && Validator.isNotNull(categories)) {
                        // With vocabulary generation, categories named in the row are first
                        // created in the searched vocabularies.
                        ToolsUtil.buildVocabularyCategories(companyId, userId, StringUtil.split(categories, "|"),
                                searchInVocabularyIds, serviceContext);
                    }

                    long[] contentAssetCategoryIds = (Validator.isNotNull(assetCategoryIds))
                            ? ToolsUtil.getLongValues(StringUtil.split(assetCategoryIds))
                            : new long[0];

                    // Form categories, plus the row's categories resolved by name within the
                    // searched vocabularies and categories.
                    contentAssetCategoryIds = ArrayUtil.append(contentAssetCategoryIds,
                            ToolsUtil.filterCategories(companyId, siteGroupId, StringUtil.split(categories, "|"),
                                    searchInVocabularyIds, searchInCategoryIds, classNameId, classTypePK, importLocale));

                    serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
                    serviceContext.setAssetTagNames(contentAssetTagNames);

                    /*************************************************************************************/
                    /** Actualizar Fechas */
                    /*************************************************************************************/

                    if (Validator.isNotNull(createDate)) {
                        dlFileEntry.setCreateDate(createDate);
                    }

                    if (Validator.isNotNull(modifiedDate)) {
                        dlFileEntry.setModifiedDate(modifiedDate);
                    }

                    // The file entry and its asset entry are saved here only when a date was
                    // given; the asset entry gets the computed categories and tags in that same
                    // branch.
                    if (Validator.isNotNull(createDate) || Validator.isNotNull(modifiedDate)) {
                        dlFileEntry = _dlFileEntryLocalService.updateDLFileEntry(dlFileEntry);

                        AssetEntryLocalServiceUtil.updateEntry(userId, dlFileEntry.getGroupId(),
                                DLFileEntry.class.getName(), dlFileEntry.getFileEntryId(), contentAssetCategoryIds,
                                contentAssetTagNames);

                    }

                    /*************************************************************************************/
                    /** Actualizar Metadatos */
                    /*************************************************************************************/

                    // Metadatos
                    // Aplicar el DLFileEntryType a FileEntry ( dlFileEntry )
                    dlFileEntry.setFileEntryTypeId(fileEntryTypeId);
                    // The chosen file entry type is applied through the service, with the service
                    // context carrying the categories and tags.
                    DLFileEntryLocalServiceUtil.updateFileEntryType(userId, dlFileEntry.getFileEntryId(), fileEntryTypeId,
                            serviceContext);

                    DLFileEntryType dlFileEntryType = _dlFileEntryTypeLocalService.fetchFileEntryType(fileEntryTypeId);
                    // The type's data definition id is the id of its main structure; the loop
                    // below picks that structure for field names, key and form.
                    long dataDefinitionId = dlFileEntryType.getDataDefinitionId();

                    Set<String> fieldNames = Collections.emptySet();
                    String ddmStructureKey = "";
                    DDMForm ddmForm = null;

                    com.liferay.dynamic.data.mapping.kernel.DDMStructure ddmStructureFileType = null;

                    List<com.liferay.dynamic.data.mapping.kernel.DDMStructure> ddmStructures = dlFileEntryType.getDDMStructures();
                    for (com.liferay.dynamic.data.mapping.kernel.DDMStructure ddmStructure : ddmStructures) {

                        long structureId = ddmStructure.getStructureId();
                        if (structureId == dataDefinitionId) {

                            fieldNames = ddmStructure.getFieldNames();
                            ddmStructureKey = ddmStructure.getStructureKey();
                            ddmForm = ddmStructure.getDDMForm();
                            ddmStructureFileType = ddmStructure;
                            for (String fieldName : fieldNames) {

                                _log.debug("fieldName: " + fieldName + ", fielType:" + ddmStructure.getFieldType(fieldName)
                                        + ", fielDataType:" + ddmStructure.getFieldDataType(fieldName) + ", localizable:"
                                        + ddmStructure.getFieldProperty(fieldName, "localizable"));

                            }
                        }
                    }

                    _log.debug("fieldNames: " + fieldNames);
                    _log.debug("ddmStructureKey: " + ddmStructureKey);
                    _log.debug("ddmForm locales: " + ddmForm.getAvailableLocales());

                    Map<String, DDMFormValues> ddmFormValuesMap;
                    Map<String, List<DDMFormFieldValue>> ddmFormFieldValuesMapUpdated = null;

                    // Current metadata of the document's current version, keyed by structure key.
                    ddmFormValuesMap = dlFileEntry.getDDMFormValuesMap(dlFileEntry.getFileVersion().getFileVersionId());

                    // tracing
                    if (_log.isTraceEnabled()) {
                        DDMFormUtil.traceDDFormValuesMap(ddmFormValuesMap);

                    }

                    _log.debug("ddmFormValuesMap or Size: "
                            + ((Validator.isNotNull(ddmFormValuesMap)) ? ddmFormValuesMap.size() : "null"));

                    // Without stored metadata, a new form-values object is built for the whole
                    // form, with the site's locales and default locale. It holds one value per
                    // field, taken from the column of the same name.
                    if (ddmFormValuesMap.isEmpty()) {

                        // Sin valores previos: se crea un DDMFormValues con el DDMForm del tipo de documento

                        DDMFormValues ddmFormValues = new DDMFormValues(ddmForm);

                        ddmFormValues.setAvailableLocales(groupAvailableLocales);
                        ddmFormValues.setDefaultLocale(siteDefaultLocale);
                        Map<String, List<DDMFormFieldValue>> NewddmFormFieldValuesMapUpdated = ddmFormValues
                                .getDDMFormFieldValuesMap();

                        if (_log.isTraceEnabled()) {
                            DDMFormUtil.traceDDFormValuesMap(ddmFormValuesMap);
                        }

                        List<DDMFormFieldValue> ddmFormFieldValues = new ArrayList<DDMFormFieldValue>();

                        for (String fieldName : fieldNames) {

                            String valueStr = (String) ToolsUtil.getValueFromMap(fieldName, "String", "", locale,
                                    timeZone, "", dLFileEntryFieldsMap);

                            DDMFormFieldValue ddmFormFieldValue = new DDMFormFieldValue();

                            ddmFormFieldValue.setName(fieldName);

                            // DDMFormUtil.getValue builds the field value from the text in
                            // importLocale, using the site default locale and the structure's
                            // field definition.
                            Value value = DDMFormUtil.getValue(fieldName, valueStr, importLocale, siteDefaultLocale,
                                    ddmStructureFileType);

                            ddmFormFieldValue.setValue(value);

                            ddmFormFieldValues.add(ddmFormFieldValue);

                        }

                        ddmFormValues.setDDMFormFieldValues(ddmFormFieldValues);

                        ddmFormValuesMap.put(ddmStructureKey, ddmFormValues);

                        if (_log.isTraceEnabled()) {
                            DDMFormUtil.traceDDFormValuesMap(ddmFormValuesMap);
                        }

                    } else {
                        // With stored metadata, the import locale is added where missing. Fields
                        // that already have values get the text for importLocale added, and
                        // missing fields get new values, collected for the main structure's entry.
                        List<DDMFormFieldValue> formFieldValuesToAdd = new ArrayList<DDMFormFieldValue>();

                        for (Map.Entry<String, DDMFormValues> entry : ddmFormValuesMap.entrySet()) {

                            _log.debug("key:" + entry.getKey());

                            DDMFormValues ddmFormValues = entry.getValue();

                            ddmFormValues.setDefaultLocale(siteDefaultLocale);

                            if (!ddmFormValues.getAvailableLocales().contains(importLocale)) {
                                ddmFormValues.addAvailableLocale(importLocale);
                            }

                            _log.debug("ddmFormValues:" + ddmFormValues);

                            Map<String, List<DDMFormFieldValue>> ddmFormFieldValuesMap = ddmFormValues
                                    .getDDMFormFieldValuesMap();

                            _log.debug("ddmFormFieldValuesMap:" + ddmFormFieldValuesMap);

                            for (String fieldName : fieldNames) {

                                _log.debug("fieldName: " + fieldName);

                                String valueStr = (String) ToolsUtil.getValueFromMap(fieldName, "String", "", locale,
                                        timeZone, "", dLFileEntryFieldsMap);

                                // First we need to check if fieldName exists in the DDMFormFieldValues
                                List<DDMFormFieldValue> ddmFormFieldValues = ddmFormFieldValuesMap.get(fieldName);

                                _log.debug("ddmFormFieldValues:" + ddmFormFieldValues);

                                if (Validator.isNotNull(ddmFormFieldValues)) {
                                    _log.debug("Existe: " + ddmFormFieldValues);
                                    for (DDMFormFieldValue ddmFormFieldValue : ddmFormFieldValues) {

                                        if (ddmFormFieldValue.getName().equalsIgnoreCase(fieldName)) {
                                            // addString sets the text for importLocale on the
                                            // existing value, leaving other locales as they are.
                                            ddmFormFieldValue.getValue().addString(importLocale, valueStr);
                                        }

                                    }

                                }

                                else {

                                    _log.debug("No Existe: " + ddmFormFieldValues);

                                    ddmFormFieldValuesMapUpdated = new HashMap<>();

                                    DDMFormFieldValue ddmFormFieldValue = new DDMFormFieldValue();

                                    ddmFormFieldValue.setName(fieldName);

                                    Value value = DDMFormUtil.getValue(fieldName, valueStr, importLocale,
                                            siteDefaultLocale, ddmStructureFileType);

                                    ddmFormFieldValue.setValue(value);

                                    ddmFormFieldValues = new ArrayList<DDMFormFieldValue>();

                                    ddmFormFieldValues.add(ddmFormFieldValue);

                                    // Only the entry under the main structure key collects the
                                    // missing fields.
                                    if (Objects.equals(entry.getKey(), ddmStructureKey)) {
                                        formFieldValuesToAdd.add(ddmFormFieldValue);
                                    }

                                }
                            }

                            _log.debug("ddmFormFieldValuesMap:" + ddmFormFieldValuesMap);

                            _log.debug("ddmFormFieldValuesMap:" + ddmFormValues.getDDMFormFieldValuesMap());

                        }

                        if (formFieldValuesToAdd.size() > 0) {
                            for (DDMFormFieldValue ddmFormFieldValue : formFieldValuesToAdd) {

                                // Only the entry under the chosen structure key collects fields,
                                // so each missing field is added once.
                                ddmFormValuesMap.get(ddmStructureKey).addDDMFormFieldValue(ddmFormFieldValue);
                            }
                        }

                    }
                    // tracing
                    if (_log.isTraceEnabled()) {
                        // After optional tracing, the metadata is stored for the current version
                        // with the chosen file entry type.
                        DDMFormUtil.traceDDFormValuesMap(ddmFormValuesMap);
                    }

                    // {Update Metadata}
                    DLFileEntryMetadataLocalServiceUtil.updateFileEntryMetadata(fileEntryTypeId,
                            dlFileEntry.getFileEntryId(), dlFileEntry.getFileVersion().getFileVersionId(), ddmFormValuesMap,
                            serviceContext);

                } else {
                    _log.info("DlfileEntry no encontrado: " + name);

                }
                i++;
            }
        }

        catch (Exception e) {
            _log.error(e);
            // The exception message is added as a session error for the view.
            SessionErrors.add(actionRequest, e.getMessage());
        } finally {
            ExportImportThreadLocal.setPortletImportInProcess(false);
        }
        actionResponse.setRenderParameter("navigation", "files");

    }
    /**
     * Lanza la importación de artículos o relaciones de Joomla según el parámetro cmd.
     */
    @ProcessAction(name = "importJoomla")
    public void importJoomla(ActionRequest request, ActionResponse response) throws Exception {
        // cmd selects the import, and siteNavigation selects the matching sub-tab; navigation
        // always returns to the joomla tab. An unknown cmd does nothing but set navigation.
        String cmd = ParamUtil.getString(request, "cmd", "");
        switch (cmd) {
        case "importJoomlaArticles":
            JoomlaUtil.importJoomlaArticles(request, response);
            response.setRenderParameter("siteNavigation", "import-joomla-articles");
            break;
        case "importJoomlaRelationships":
            JoomlaUtil.importJoomlaRelationships(request, response);
            response.setRenderParameter("siteNavigation", "import-joomla-relationships");
            break;
        default:
            break;
        }
        response.setRenderParameter("navigation", "joomla");
    }

	
	@ProcessAction(name = "importWordpress")
	public void importWordpress(final ActionRequest actionRequest, final ActionResponse actionResponse) throws PortalException {

		final ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		final long companyId = themeDisplay.getCompanyId();

		final long primaryKey = themeDisplay.getUserId();

		final long parentGroupId = themeDisplay.getCompanyGroupId();
		
		final long scopeGroupId = themeDisplay.getScopeGroupId();

		final TimeZone timeZone = themeDisplay.getTimeZone();

		final Locale locale = themeDisplay.getLocale();
		
		// cmd selects the import or tool in WordpressUtil. The terms, term tags and taxonomy
		// titles commands share one sub-tab, and the tool commands share another. Unknown values
		// only set navigation.
		final String cmd = ParamUtil.getString(actionRequest, "cmd", StringPool.BLANK);
		
		switch (cmd) {
		case "importWordpressMedia":
			WordpressUtil.importWordpressMedia(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-media");
			break;
		case "importWordpressTerms":
			WordpressUtil.importWordpressTerms(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-terms");
			break;
		case "importWordpressTermsTags":
			WordpressUtil.importWordpressTermsTags(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-terms");
			break;
		case "importWordpressTaxonomiesTitles":
			WordpressUtil.importWordpressTaxonomiesTitles(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-terms");
			break;	
		case "importWordpressPages":
			WordpressUtil.importWordpressPages(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-pages");
			break;
		case "importWordpressPosts":
			WordpressUtil.importWordpressPosts(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-posts");
			break;
		case "importWordpressEvents":
			WordpressUtil.importWordpressEvents(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-events");
			break;
		case "toolRelatedAssetEntriesWordpress":
			WordpressUtil.toolRelatedAssetEntriesWordpress(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-tools");
			break;
		case "toolCounterAssetEntriesWordpress":
			WordpressUtil.toolCounterAssetEntriesWordpress(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-tools");
			break;
		case "toolLinksVirtualhostJournalArticles":
			WordpressUtil.toolLinksVirtualhostJournalArticles(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-tools");
			break;
		case "toolLinksVirtualhostCalendarBookings":
			WordpressUtil.toolLinksVirtualhostCalendarBookings(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-tools");
			break;
		default:
			break;
		}
		
		actionResponse.setRenderParameter("navigation","wordpress");

	}
	
	@ProcessAction(name = "recordsTools")
	public void recordsTools(final ActionRequest actionRequest, final ActionResponse actionResponse) throws PortalException {

		final ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		final long companyId = themeDisplay.getCompanyId();

		final long primaryKey = themeDisplay.getUserId();

		final long parentGroupId = themeDisplay.getCompanyGroupId();
		
		final long scopeGroupId = themeDisplay.getScopeGroupId();

		final TimeZone timeZone = themeDisplay.getTimeZone();

		final Locale locale = themeDisplay.getLocale();
		
		// cmd selects a record cleanup in RecordsUtil; an unknown value just returns to the
		// records tab.
		final String cmd = ParamUtil.getString(actionRequest, "cmd", StringPool.BLANK);
		
		switch (cmd) {
		case "deleteDuplicateRecordsClassNameAndAssetsGroupId":
			RecordsUtil.deleteDuplicateRecordsClassNameAndAssetsGroupId(actionRequest, actionResponse);
			break;
		case "deleteRecordsClassNameAndAssetsGroupId":
			RecordsUtil.deleteRecordsClassNameAndAssetsGroupId(actionRequest, actionResponse);
			break;
		case "deleteRecordsGroupId":
			RecordsUtil.deleteRecordsGroupId(actionRequest, actionResponse);
			break;
		case "deleteRecordsSearch":
			RecordsUtil.deleteRecordsSearch(actionRequest, actionResponse);
			break;
		default:
			break;
		
		}
		
		actionResponse.setRenderParameter("navigation","records");

	}
	
	// Returns the index of the first array element contained in the string, or -1.
	private Integer indexOf(String[] arr, String str) {
		for (int i = 0; i < arr.length; i++) {
			// Substring match, not equality: key 34567[abstractFields] contains [abstractFields]
			// and gives 0, while a key containing none of the suffixes gives -1.
			if (str.indexOf(arr[i]) > -1) {
				return i;
			}
		}
		return -1;
	}
	
	// Getter used by render to pass the injected registry service to the JSPs.
	public RegistryEntryLocalService getRegistryEntryLocalService() {
		return _registryEntryLocalService;
	}
	
	




	// Builds DDM form values for each structure of the file entry type named by fileEntryTypeId in
	// the service context. It stores them as service context attributes named by the DDMFormValues
	// class name, #, and the structure id. A missing fileEntryTypeId is read as -1 and returns
	// without doing anything.
	private void _setUpDDMFormValues(ServiceContext serviceContext) throws PortalException {
		
		long fileEntryTypeId = ParamUtil.getLong(serviceContext, "fileEntryTypeId", -1);
		
		if (fileEntryTypeId == -1) {
			return;
		}

		DLFileEntryType dlFileEntryType = _dlFileEntryTypeLocalService.getDLFileEntryType(fileEntryTypeId);

		for (com.liferay.dynamic.data.mapping.kernel.DDMStructure ddmStructure : dlFileEntryType.getDDMStructures()) {

			String className = DDMFormValues.class.getName();

			// The factory reads the structure's fields from a request view holding only that
			// structure's parameters, and the translator converts the form and the result between
			// the kernel and storage types.
			com.liferay.dynamic.data.mapping.storage.DDMFormValues ddmFormValues = _ddmFormValuesFactory
					.create(_getDDMStructureHttpServletRequest(serviceContext.getRequest(),
							ddmStructure.getStructureId()), _ddmBeanTranslator.translate(ddmStructure.getDDMForm()));

			serviceContext.setAttribute(className + "#" + ddmStructure.getStructureId(),
					_ddmBeanTranslator.translate(ddmFormValues));

		}

	}

	// Returns a request view built from the original parameters whose names start with the
	// structure id, with that prefix removed: for structure 34567, parameter 34567title appears as
	// title.
	private HttpServletRequest _getDDMStructureHttpServletRequest(HttpServletRequest httpServletRequest,
			long structureId) {

		DynamicServletRequest dynamicServletRequest = new DynamicServletRequest(httpServletRequest, new HashMap<>());

		final String namespace = String.valueOf(structureId);

		Map<String, String[]> parameterMap = httpServletRequest.getParameterMap();

		for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {

			String parameterName = entry.getKey();

			if (StringUtil.startsWith(parameterName, namespace)) {
				dynamicServletRequest.setParameterValues(parameterName.substring(namespace.length()), entry.getValue());
			}

		}

		return dynamicServletRequest;

	}
	
	// Loads the site's ImportsSiteConfiguration for the scope group of the render request. A
	// ConfigurationException is wrapped in PortletException, which stops the render.
	private ImportsSiteConfiguration _getImportsSiteConfiguration(
			RenderRequest renderRequest)
		throws PortletException {

		ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(
			WebKeys.THEME_DISPLAY);

		try {
			return _configurationProvider.getGroupConfiguration(
				ImportsSiteConfiguration.class, themeDisplay.getScopeGroupId());
		} catch (ConfigurationException configurationException) {
			throw new PortletException(configurationException);
		}

	}

}
