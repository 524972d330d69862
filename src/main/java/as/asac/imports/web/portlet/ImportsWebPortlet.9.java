package as.asac.imports.web.portlet;
import as.asac.imports.web.util.CalendarBookingUtil;
import as.asac.imports.web.util.CalendarUtil;
import as.asac.imports.web.util.DDMStructureUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;
import as.asac.imports.web.util.imports.ImportContentUtil;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import org.osgi.service.component.annotations.Component;

@Component(property = {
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
	"javax.portlet.security-role-ref=power-user,user", "com.liferay.portlet.add-default-resource=true"
}, service = Portlet.class,
immediate = true, configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration")
public class ImportsWebPortlet extends MVCPortlet {
	
	private static Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);
	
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
			// Each selected folder is expanded with its subfolders. The loop walks the array as it
			// was when the loop began, so appended subfolder ids are not walked again;
			// getSubfolderIds fills the list with the whole subtree under the folder.
			for (long dlFolderId : dlFolderIds) {
				List<Long> folderIds = new ArrayList<Long>();
				
				DLAppServiceUtil.getSubfolderIds(scopeGroupId, folderIds, dlFolderId);
				dlFolderIds = ArrayUtil.append(dlFolderIds, ArrayUtil.toLongArray(folderIds));
			}
			
			// Folder id 0 is appended so the root folder is also searched; with two chosen folders
			// and three subfolders the array ends with six ids, the last being 0.
			dlFolderIds = ArrayUtil.append(dlFolderIds, 0L);
			_log.debug("dlFolderIds: " + dlFolderIds);
			
			// Marks the thread as importing for the duration of the loop; the finally block always
			// clears it, even when an import throws, so later requests on this thread are not
			// treated as imports.
			ExportImportThreadLocal.setPortletImportInProcess(true);
					
		    ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		    
		    // Every vocabulary, booking and web content created through this context gets group
		    // and guest permissions.
		    serviceContext.setAddGroupPermissions(true);
		    serviceContext.setAddGuestPermissions(true);			
			   	
			// The upload is expected to be a zip; each entry is handled on its own and an empty
			// result imports nothing.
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
					// Only the text before the first period names the target, so "Eventos.xlsx"
					// and "Eventos.v2.xlsx" both give "Eventos".
					String name = StringUtil.extractFirst(file.getName(), StringPool.PERIOD);
					_log.debug("fileName: " + name);
					
					// The events file is imported as calendar bookings, every other file as web contents
					if (name.equalsIgnoreCase(EVENTS)) {
						// When vocabularies are generated, the vocabulary found or created here
						// replaces the vocabulary ids sent with the request, and stays in effect
						// for every later file of the zip, not just this one.
						if (importContentsGenerateVocabularies) {
							name = EVENTS;
							
							long groupId = scopeGroupId;
							
							// Any scope value other than "Global" keeps the vocabulary in the
							// current site.
							if (Objects.equals(importContentsGenerateVocabulariesScope, "Global")) {
								groupId = companyGroupId;
							}
							
							// The vocabulary is looked up by name first, so importing the same
							// file twice reuses one vocabulary instead of adding a duplicate.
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
						
						// All bookings go into the default calendar of the current site.
						com.liferay.calendar.model.Calendar defaultCalendar = CalendarUtil.getDefaultCalendar(scopeGroupId);						
						
						// Each map in the list is one spreadsheet row, mapping a column name to
						// its values.
						List<Map<String, List<String>>> contentsFieldsMap = WorkbookUtil.buildMap(file);	
						
						int total = contentsFieldsMap.size();
						// The count stays at 1 for every row; only total reflects the number of
						// rows.
						int count = 1;
						
						for (Map<String, List<String>> contentFieldsMap : contentsFieldsMap) {
							CalendarBookingUtil.importCalendarBooking(
									companyId, scopeGroupId, userId, timeZone, locale, StringPool.BLANK,
									StringPool.BLANK, searchInVocabularyIds, searchInCategoryIds,
									importContentsGenerateVocabularies,
									defaultCalendar.getCalendarId(), contentFieldsMap, importSiteDateFormat,
									dlFolderIds, count, total, serviceContext);
						}						
					} else {
						// The structure is searched by file name in the current site and in the
						// global site; a file whose name matches no structure is skipped without a
						// message.
						DDMStructure ddmStructure = DDMStructureUtil.getDDMStructuresByName(
								new long [] {scopeGroupId, companyGroupId}, name, classNameId, locale);
						
						if (Validator.isNotNull(ddmStructure)) {
							if (importContentsGenerateVocabularies) {
								// The vocabulary is named after the structure in the user's
								// locale, not after the file name.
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
								
							// Texts are read in the locale sent with the request, which defaults
							// to the user's locale, while the user's locale is passed separately.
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
			// Any failure stops the rest of the zip and is only logged; the response still goes to
			// the contents view, so the user sees no error.
			_log.error(e);
		} finally {
			ExportImportThreadLocal.setPortletImportInProcess(false);
		}
				
		// After the import, the contents tab is shown.
		actionResponse.setRenderParameter("navigation", "contents");
	}
}
