package as.asac.imports.web.portlet;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;

@Component(configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration", immediate = true, property = {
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
		
		long classNameIdJournal = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class.getName());
		long classNameIdCore = ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class.getName());

		// When false (the default), the action is a dry run. Articles are examined and logged but
		// never saved.
		boolean update = ParamUtil.getBoolean(actionRequest, "update", false);
		
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		
		// 1) site scope
		// 2) global scope (company)
        boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
        
        // Unless the portlet's own preferences set scopePreferences to true, the settings read
        // below come from company-wide portal preferences instead of this portlet instance.
        if ( !scopePreferences ) {
        	portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), 1);
        }
        
        @SuppressWarnings("unused")
		String importPath = portletPreferences.getValue("importPath", "");
	
		List<DDMStructure> ddmStructures = DDMStructureLocalServiceUtil.getStructures(groupId, classNameIdJournal);
		
		for (DDMStructure ddmStructure : ddmStructures){
			
			_log.info("DDMStructure []: {name: " + ddmStructure.getName(locale)+"} ");
			
			// Passing -1 for start and end requests every article with this structure, with no
			// paging.
			List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getArticlesByStructureId(groupId, ddmStructure.getStructureId(), -1, -1, null);
			
			for (JournalArticle journalArticle : journalArticles){
				String templateKey = journalArticle.getDDMTemplateKey();				
				// A template key is looked up in the site group first and then in the company
				// group. Only a key found in neither triggers the repair below. Articles whose
				// template resolves are left as they are.
				DDMTemplate journalDDMTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(groupId, classNameIdCore, templateKey);				
				if (Validator.isNull(journalDDMTemplate)) {
					journalDDMTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(companyGroupId, classNameIdCore, templateKey);
				}
				// template not found: resolve it through the structure's registry entry
				if ( Validator.isNull(journalDDMTemplate) ) {					
					// Looks up the registry entry recorded for this structure, passing the
					// structure's current id as the new id. Only when that entry exists is a
					// replacement template searched for.
					RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(ddmStructure.getStructureId()), DDMStructure.class.getName());					
					if ( Validator.isNotNull(registryEntry) ) {					
						UnicodeProperties unicodeProperties = new UnicodeProperties();
						// The entry's type settings hold key=value lines. Only the "structureId"
						// key is used here. Judging by the preference key built from it, it is the
						// id the structure had at import time.
						unicodeProperties.fastLoad(registryEntry.getRegistryEntryTypeSettings());
						String structureId = unicodeProperties.getProperty("structureId");
						if ( Validator.isNotNull(structureId) ) {
							// The preference key joins that id with a suffix, so a structureId of
							// "123" reads the preference "123[templateId]". An empty value falls
							// through to the structure's first template.
							String templateId = portletPreferences.getValue(structureId + "[templateId]", "");
							if ( Validator.isNotNull(templateId) ) {
								// The preference value is itself an imported id. It is resolved to
								// a template in the current site only, through the registry.
								DDMTemplate ddmTemplateBackup = (DDMTemplate) RegistryEntryUtil.getEntityByRegistryEntryNewId(new long[]{groupId}, String.valueOf(templateId), DDMTemplate.class.getName());
								if ( Validator.isNotNull(ddmTemplateBackup) ) {
									// The key is set on the article in memory even when update is
									// false. The dry-run log lines then show the key the update
									// would write, but nothing is stored.
									journalArticle.setDDMTemplateKey(ddmTemplateBackup.getTemplateKey());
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
									_log.info("JournalArticle [ddmTemplateBackup [NULL]]: "
											+ "{articleId: " + journalArticle.getArticleId() + ", "
											+ "title: " + journalArticle.getUrlTitle() + ", "
											+ "templateKey: " + journalArticle.getDDMTemplateKey() + "} ");
								}
							} else {
								// get the first one				
								if ( Validator.isNotNull(ddmStructure.getTemplates()) && !ddmStructure.getTemplates().isEmpty() && Validator.isNotNull(ddmStructure.getTemplates().get(0)) ) {
									// Without a mapped template id, the first of the structure's
									// templates is used. Which one that is depends on the order
									// getTemplates returns.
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
		
		// Sends the render phase back to the tools view, whatever the outcome.
		actionResponse.setRenderParameter("navigation", "tools");
	}
	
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
		
		// A missing or zero vocabularyId leaves the list empty, and the action then does nothing.
		if ( Validator.isNotNull(vocabularyId) ) {
			AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);
			// Categories are changed only for a vocabulary owned by the current site or the
			// company group. An id from any other group is ignored.
			if ( assetVocabulary != null
					&& ( assetVocabulary.getGroupId() == groupId || assetVocabulary.getGroupId() == companyGroupId ) ) {
				assetCategories = assetVocabulary.getCategories();
			}
		}
		
		// Category names holding this delimiter are cut back to the text before its first
		// occurrence. For example, "Sport&&&Deporte" becomes "Sport". Names without it are left
		// untouched and are not logged.
		String delimiter = "&&&";
		for ( AssetCategory assetCategory : assetCategories ) {
			String name = assetCategory.getName();
			if ( StringUtils.contains(name, delimiter) ) {
				name = StringUtil.extractFirst(name, delimiter);
				// As with the journal check, update false only logs the name that would be
				// written. The in-memory category keeps its name in that case.
				if ( update ) {
					assetCategory.setName(name);
					AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
					_log.info("assetCategory [UPDATE] {name: " + assetCategory.getName() + "}");
				} else {
					_log.info("assetCategory [-] {name: " + assetCategory.getName() + "}");
				}
			}
		}
		
		// Returns the render phase to the tools view.
		actionResponse.setRenderParameter("navigation", "tools");
		
	}

}
