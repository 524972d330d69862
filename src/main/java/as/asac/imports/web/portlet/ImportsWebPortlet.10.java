package as.asac.imports.web.portlet;

import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.csv.CsvUtil;
import as.asac.imports.web.util.imports.ImportContentUtil;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutConstants;
import com.liferay.portal.kernel.model.LayoutPrototype;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutPrototypeLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import org.osgi.service.component.annotations.Component;

@Component(configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration", immediate = true,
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

	private static Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);
	
	@ProcessAction(name = "importLayouts")
	public void importLayouts(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importLayouts");
		
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		long userId = themeDisplay.getUserId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		TimeZone timeZone = themeDisplay.getTimeZone();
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
			if(deleteAllPages && Validator.isNotNull(layoutSet)) {
				LayoutLocalServiceUtil.deleteLayouts(scopeGroupId, privateLayouts, serviceContext);
			}
			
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
				if(Validator.isNotNull(friendlyURL) && !friendlyURL.startsWith(StringPool.SLASH)) {
					friendlyURL = StringPool.SLASH + friendlyURL;
				}
				String type = LayoutConstants.TYPE_PORTLET;
				String layoutTemplateId = (String) ToolsUtil.getValueFromMap("layout-template-id", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				boolean privateLayout = GetterUtil.getBoolean(ToolsUtil.getValueFromMap("PrivateLayout", "Boolean", privateLayouts, locale, timeZone, StringPool.BLANK, contentFieldsMap));				
				boolean visible = GetterUtil.getBoolean(ToolsUtil.getValueFromMap("Visible", "Boolean", false, locale, timeZone, StringPool.BLANK, contentFieldsMap));
				String icon = (String) ToolsUtil.getValueFromMap("Icon", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);				
				String image = (String) ToolsUtil.getValueFromMap("Image", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				String background = (String) ToolsUtil.getValueFromMap("Background", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);
				String url = (String) ToolsUtil.getValueFromMap("Url", "String", StringPool.BLANK, locale, timeZone, StringPool.BLANK, contentFieldsMap);								
				if(Validator.isNotNull(url)) {
					type = LayoutConstants.TYPE_URL;
				}
				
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
				
				serviceContext.setAddGuestPermissions(visible);

				if(Validator.isNotNull(name)) {
					nameMap.put(locale, name);
				}
				
				if(Validator.isNotNull(friendlyURL)) {
					friendlyURLMap.put(locale, friendlyURL);
				}
								
				UnicodeProperties typeSettingsProperties = new UnicodeProperties();			
				typeSettingsProperties.put("parentLayoutId", parentLayoutId);
				typeSettingsProperties.put("layout-template-id", layoutTemplateId);
									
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
				
				Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(scopeGroupId, privateLayouts, friendlyURL);
				if(Validator.isNotNull(layout)) {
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
						deleteAllPages,
						friendlyURLMap,
						false,
						null,
						layout.getStyleBookEntryId(),
						layout.getFaviconFileEntryId(),
						layout.getMasterLayoutPlid(),
						serviceContext);					
				} else {
					layout = LayoutLocalServiceUtil.addLayout(
						StringPool.BLANK,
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
						visible,
						friendlyURLMap,
						serviceContext);
				}			
				
				if(Validator.isNotNull(layoutPrototype)) {			
					layout.setLayoutPrototypeUuid(layoutPrototype.getUuid());
					layout.setLayoutPrototypeLinkEnabled(false);
					LayoutLocalServiceUtil.updateLayout(layout);
				}
						
				if(Validator.isNotNull(icon)) {
					DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, icon, folderIds);
					if(Validator.isNotNull(dlFileEntry)) {
						InputStream inputStream = dlFileEntry.getContentStream();
						byte[] bytes = FileUtil.getBytes(inputStream);
						LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), bytes);
					}
				}
							
				if(Validator.isNotNull(layoutId)) {			
					tree.put(GetterUtil.getLong(layoutId), layout.getPlid());					
				}
				layouts.add(layout);
			}			
			
			// Link each imported layout to the plid of the layout whose CSV id matches its parentLayoutId
			if(!tree.isEmpty()) {	
				for(Layout layout : layouts) {			
					long parentLayoutId = GetterUtil.getLong(layout.getTypeSettingsProperty("parentLayoutId"));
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
			if (Validator.isNull(file) || file.length() <= 0) {
				throw new PortalException("Seleccione un fichero");
			}			
			
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			if (importContentsGenerateVocabularies) {
								
				String name = ddmStructure.getName(locale);
				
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
}
