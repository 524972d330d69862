package as.asac.imports.web.portlet;

import as.asac.imports.web.util.CalendarBookingUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.link.service.AssetLinkLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import java.io.File;
import java.util.HashMap;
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

@Component(immediate = true, property = {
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
	}, configurationPid = {"as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration"}, service = Portlet.class
)
public class ImportsWebPortlet extends MVCPortlet {
	
	private static Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);
	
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
		
		String[] relatedAssetEntriestLarray = StringUtil.split(relatedAssetEntriesText, "|");
		
		JSONObject asset1JSON = null;
		JSONObject asset2JSON = null;
		
		Map<AssetEntry, AssetEntry> assetEntryRalations = new HashMap<AssetEntry, AssetEntry>();
		
		for (String relatedAssetEntriestL: relatedAssetEntriestLarray) {
			_log.debug(relatedAssetEntriestL);
			
			if (!Validator.isNull(relatedAssetEntriestL)) {
	
				try {
					String[] assetKe = StringUtil.split(relatedAssetEntriestL, "\t");
					asset1JSON = JSONFactoryUtil.createJSONObject(assetKe[0]);
					asset2JSON = JSONFactoryUtil.createJSONObject(assetKe[1]);
					_log.debug("asset1JSON: "+asset1JSON.toJSONString());
					_log.debug("asset2JSON: "+asset2JSON.toJSONString());
					
					AssetEntry assetEntry1 = null;
					long entryId = asset1JSON.getLong("entryId");
					String className = asset1JSON.getString("className");
					long resourcePrimKey = asset1JSON.getLong("classPK");
					String articleId = asset1JSON.getString("articleId");
					String uuid = asset1JSON.getString("uuid");
					
					articleId = "";
					
					// The old id is the article id for web content and the uuid for documents
					if (Objects.equals(className,"com.liferay.portlet.journal.model.JournalArticle")){
						articleId = asset1JSON.getString("articleId");
					}
					if (Objects.equals(className,"com.liferay.portlet.documentlibrary.model.DLFileEntry")){
						articleId = asset1JSON.getString("uuid");
					}
					className = RegistryEntryUtil.converClassName61To71(className);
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
					className = RegistryEntryUtil.converClassName61To71(className);
					assetEntry2 = RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[]{groupId}, articleId, className);
					
					_log.debug("assetEntry1: "+assetEntry1);
					_log.debug("assetEntry2: "+assetEntry2);
					
					if (Validator.isNotNull(assetEntry1) && Validator.isNotNull(assetEntry2) 
							&& (!assetEntryRalations.containsKey(assetEntry1) || !Objects.equals(assetEntryRalations.get(assetEntry1), assetEntry2))
							&& (!assetEntryRalations.containsKey(assetEntry2) || !Objects.equals(assetEntryRalations.get(assetEntry2), assetEntry1))) {
						_log.debug("assetEntry1: "+assetEntry1);
						_log.debug("assetEntry2: "+assetEntry2);
						try {
							if (update) {
								AssetLinkLocalServiceUtil.addLink(userId, assetEntry1.getEntryId(), assetEntry2.getEntryId(), 0, 0);
								assetEntryRalations.put(assetEntry1, assetEntry2);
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
		
		Locale locale = LocaleUtil.fromLanguageId(localeCode);

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		String importContentsDateFormat = portletPreferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");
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

}
