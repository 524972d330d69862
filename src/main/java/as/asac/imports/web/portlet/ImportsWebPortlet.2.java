package as.asac.imports.web.portlet;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.PreferencesUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileVersionLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.WebKeys;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.portlet.ReadOnlyException;
import org.apache.commons.io.IOUtils;
import org.osgi.service.component.annotations.Component;

import static com.liferay.portal.kernel.util.Validator.isNotNull;

@Component(property = {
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
   configurationPid = {
	"as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration"
   },
   immediate = true,
   service = Portlet.class
)
public class ImportsWebPortlet extends MVCPortlet {
	private static  Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);
	
	private static boolean _isRelativeSubPath(String folderName) {
		for ( Path part : Paths.get(folderName) ) {
			if ( "..".equals(part.toString()) ) {
				return false;
			}
		}
		return true;
	}
	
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
			JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {groupId}, backupArticleId, JournalArticle.class.getName());
			if ( isNotNull(journalArticle) ) {
				String value = journalArticle.getDescriptionMapAsXML();
				UnicodeProperties unicodeProperties = layout.getTypeSettingsProperties();
				unicodeProperties.setProperty("description", value);
				
				try {
					if ( update ) {
						_log.info("layout [UPDATE] : {plid: " + plid + ", friendlyURL: " + layout.getFriendlyURL() + ", description: " + value + " }");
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
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences( themeDisplay.getCompanyId(), 1);
		}
		String importPath = portletPreferences.getValue("importPath", "" );
		
		String backupPath = importPath + backupFolderName + ImportsWebPortletKeys.IMPORT_DOCUMENTS;
		String fileJson = backupPath;
		
		try {
			if ( !_isRelativeSubPath(backupFolderName) ) {
				throw new IOException("Invalid backup folder name: " + backupFolderName);
			}
			String jsonContent = new String( FileUtil.getBytes(new File( fileJson )) );
			JSONObject jsonDocumentsObject = JSONFactoryUtil.createJSONObject(jsonContent);
			
			List<DLFileEntry> dlFileEntries = new ArrayList<>();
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
					
					RegistryEntry registerEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, dlFileEntry.getUuid(), DLFileEntry.class.getName());
					if ( isNotNull(registerEntry) ) {
						String registryEntryOldId = registerEntry.getRegistryEntryOldId();
						JSONArray jsonArrayDLFileEntries = jsonDocumentsObject.getJSONArray("dlFileEntries");
						JSONObject jsonObjectDLFileEntry = null;
						if ( isNotNull(jsonArrayDLFileEntries)  ) {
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
							
							String dotOldExtension = "." + oldExtension;
							if ( !StringUtil.endsWith(oldFileName, dotOldExtension) ) {
								oldFileName += dotOldExtension;
							}
							
							if ( !StringUtil.endsWith(oldTitle, dotOldExtension) ) {
								oldTitle += dotOldExtension;
							}
							
							
							if ( update ) {
								_log.info("DLFileEntry [UPDATE] {title: " + dlFileEntry.getTitle() + ", fileName: " +oldFileName + ", extension: " + oldExtension + "}" + counter);
								DLFileVersion oldFileVersion = dlFileEntry.getFileVersion();
								
								dlFileEntry.setTitle(oldTitle);
								dlFileEntry.setFileName(oldFileName);
								dlFileEntry.setExtension(oldExtension);
								
								oldFileVersion.setTitle(oldTitle);
								oldFileVersion.setFileName(oldFileName);
								oldFileVersion.setExtension(oldExtension);
								
								dlFileEntry = DLFileEntryLocalServiceUtil.updateDLFileEntry(dlFileEntry);
								oldFileVersion = DLFileVersionLocalServiceUtil.updateDLFileVersion(oldFileVersion);
								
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
						AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {groupId}, "registryEntryNewId", preCategoryId, AssetCategory.class.getName());
						
						if ( isNotNull(assetCategory) ) {
							posCategoryIds = (String[]) ArrayUtil.append(posCategoryIds, String.valueOf(assetCategory.getCategoryId()));
						}
					}
					
					if ( !ArrayUtil.isEmpty(posCategoryIds) ) {
						prefs.setValue("categories", StringUtil.merge(posCategoryIds));
						if ( update ) {
							_log.info("updatePreferences: [UPDATE] {portletId: " + portletPortletId + ", preCategoryIds: " + StringUtil.merge(preCategoryIds) + ", posCategoryIds: " + StringUtil.merge(posCategoryIds) + "}");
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
			if ( isNotNull(jsonFile) && jsonFile.length() > 0 ) {
				json = IOUtils.toString(FileUtil.getBytes(jsonFile));
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(json);
				
				int total = jsonArray.length();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String counter = " (" + i + " de " + total + ")";
					String key = jsonObject.getString("key");
					String value = jsonObject.getString("value");
					String name = jsonObject.getString("name");
					String structureUuid = jsonObject.getString("structureUuid");
					
					_log.trace("key: " + key + ", value: " + value);
					DDMStructure structure = DDMStructureLocalServiceUtil.fetchDDMStructureByUuidAndGroupId(structureUuid, groupId);
					if ( isNotNull(structure) ) {
						long structureId = structure.getStructureId();
						if ( Objects.equals(name, "displayPagePlid") ) {
							String layoutUuid = value;
							Layout layout = LayoutLocalServiceUtil.fetchLayoutByUuidAndGroupId(layoutUuid, groupId, false);
							if ( isNotNull(layout) ) {
								value = String.valueOf(layout.getPlid());
							}
							else {
								value = "";
							}
						}
						String settingName = structureId + "[" + name + "]";
						String settingValue = value;
						unicodeProperties.put(settingName, settingValue );
					}
				}
				
				UnicodeProperties typeSettingsProperies = scopeGroup.getTypeSettingsProperties();
				_log.info("unicodeProperties:" + unicodeProperties);
				_log.info("typeSettingsProperies:" + typeSettingsProperies);
				
				for ( String key : unicodeProperties.keySet()) {
					typeSettingsProperies.put(key, unicodeProperties.get(key));
				}
				
				scopeGroup.setTypeSettingsProperties(typeSettingsProperies);
				_log.info("typeSettingsProperies:" + typeSettingsProperies);
				
				
				if ( update ) {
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
}
