/*
 * Rebuilds site content in Liferay from a JSON backup folder: vocabularies, categories, tags,
 * display templates, DDM structures and templates, journal articles, calendar events and blog
 * entries. The entry points importGlobal and importContents read the backup files, walk each JSON
 * array in dependency order and pass each element to an import method, and each loop stops as soon
 * as PortletPreferencesUtil.isImporting returns false. Most per-entity methods first look for an
 * entity already created from the same backup id through RegistryEntryUtil. If none is found they
 * create it and add a registry entry that pairs the backup id with the new id, and later steps
 * resolve their references through those entries. Caller-supplied maps collect old-to-new ids
 * across calls, and most failures are appended to ImportsUtil.importErrors so the run continues
 * with the next element.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.AssetEntryBackup;
import as.asac.imports.web.model.DDMStructureMap;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.model.JournalArticleFieldMap;

import com.liferay.asset.display.page.constants.AssetDisplayPageConstants;
import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormLayout;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMStructureConstants;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.dynamic.data.mapping.storage.StorageType;
import com.liferay.dynamic.data.mapping.util.DDMUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.kernel.xml.DocumentException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * The Class SiteContentUtil.
 */
public class SiteContentUtil {

	/** The log. */
	private static Log _log = LogFactoryUtil.getLog(SiteContentUtil.class);

	/** The Constant JOURNAL_IMAGES_FOLDER_NAME. */
	private static final String JOURNAL_IMAGES_FOLDER_NAME = "journal-images-folder-name";
	
	/** The Constant JOURNAL_IMAGES_FOLDER_DESCRIPTION. */
	private static final String JOURNAL_IMAGES_FOLDER_DESCRIPTION = "journal-images-folder-description";

	/**
	 * Import global.
	 *
	 * @param companyId the company id
	 * @param groupId the group id
	 * @param companyGroupId the company group id
	 * @param scopeGroupId the scope group id
	 * @param userId the user id
	 * @param guestRoleId the guest role id
	 * @param timeZone the time zone
	 * @param locale the locale
	 * @param languageId the language id
	 * @param resourceBundle the resource bundle
	 * @param backupPath the backup path
	 * @param backupFolderName the backup folder name
	 * @param vocabulariesImportMap the vocabularies import map
	 * @param categoriesImportMap the categories import map
	 * @param tagsImportMap the tags import map
	 * @param structuresImportMap the structures import map
	 * @param templatesImportMap the templates import map
	 * @param checkStructures the check structures
	 * @param manageStructuresTemplatesGlobalInParent the manage structures templates global in parent
	 * @param manageCategorizationGlobalInParent the manage categorization global in parent
	 * @param portletPreferences the portlet preferences
	 * @param portalPreferences the portal preferences
	 * @param serviceContext the service context
	 * @param actionRequest the action request
	 */
	public static void importGlobal(
			long companyId, long groupId, long companyGroupId, long scopeGroupId,
			long userId,
			long guestRoleId,
			TimeZone timeZone, Locale locale, String languageId, ResourceBundle resourceBundle,
			String backupPath, String backupFolderName,
			Map<Long, Long> vocabulariesImportMap, Map<Long, Long> categoriesImportMap, Map<Long, Long> tagsImportMap,
			Map<String, Long> structuresImportMap, Map<String, Long> templatesImportMap,
			Map<String, Map<String, String>> checkStructures,
			boolean manageStructuresTemplatesGlobalInParent, boolean manageCategorizationGlobalInParent,
			PortletPreferences portletPreferences,
			PortletPreferences portalPreferences,
			ServiceContext serviceContext,
			ActionRequest actionRequest) {
		// Initialize global variables
        Locale defaultLocale = LocaleUtil.getDefault();
		// The parent is taken from scopeGroupId, while the imports themselves target groupId. When
		// the scope group cannot be fetched, parentGroupId falls back to 0, so the parent slot in
		// every later groupIds lookup array is 0.
		Group group = GroupLocalServiceUtil.fetchGroup(scopeGroupId);
    	long parentGroupId = Validator.isNotNull(group)?group.getParentGroupId():0;
		// other params
		boolean testStructure = ParamUtil.getBoolean(actionRequest, "testStructure");
		// testStructureId only matters when the testStructure request flag is set. An empty value
		// then matches no structure, so every structure and template is skipped.
		String testStructureId = ParamUtil.getString(actionRequest, "testStructureId");
    	// All preferences are stored as strings and parsed with GetterUtil, so a missing or
    	// unparsable value falls back to the default given here ("false" for the update flags).
    	boolean updateStructures = GetterUtil.getBoolean(
	        portletPreferences.getValue(
	        		"updateStructures", "false"));
    	// An empty value keeps the language read from each backup template. A non-empty value
    	// replaces it in importADT for new ADTs, and in importTemplate only where an adapted
    	// script is also present.
    	String updateTemplatesLanguage = portletPreferences.getValue(
    			"updateTemplatesLanguage", "");
    	boolean updateTemplates = GetterUtil.getBoolean(
    	        portletPreferences.getValue(
    	    			"updateTemplates", "false"));
    	// When true, importStructure keys each structure by its default-locale name instead of its
    	// backup structureId, so two backup structures with the same name collapse onto one DDM
    	// structure.
    	boolean assignStructureIdFromName = GetterUtil.getBoolean(
	        portletPreferences.getValue(
	        		"assignStructureIdFromName", "false"));
    	// Only the exact value "liferay62" enables the ADT step and the 6.2 field names in
    	// importTemplate. Any other value, including the "liferay61" default, uses the older field
    	// names.
    	String liferayVersion = portletPreferences.getValue(
    	        "liferayVersion", "liferay61");
		
		try {
			// The class name ids are resolved once per run and passed down. Templates are created
			// with the DDMStructure id as classNameId and the JournalArticle id as resource class
			// name id, while ADTs use the PortletDisplayTemplate id as resource class name id.
			long ddmStructureClassNameId = 
			    ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
			long journalArticleClassNameId = 
			    ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
			long portletDisplayTemplateClassNameId = 
			    ClassNameLocalServiceUtil.getClassNameId("com.liferay.portlet.display.template.PortletDisplayTemplate");

			// Unlike importContents, the global file is read without an existence check. Any
			// IOException or PortalException raised from here jumps to the single catch at the end
			// and ends the global import, and steps already done are not undone.
			String fileGlobalJson = backupPath + ImportsWebPortletKeys.IMPORT_GLOBAL;
			String jsonGlobal = new String(FileUtil.getBytes(new File(fileGlobalJson)));
			JSONObject jsonGlobalObject = JSONFactoryUtil.createJSONObject(jsonGlobal);
		    
    		// test
			boolean isTest = testStructure;
			
    		// vocabularies
		    if(!isTest) {
			    long vocabularyClassNameId = 
					    ClassNameLocalServiceUtil.getClassNameId(AssetVocabulary.class);
			    JSONArray vocabularies = jsonGlobalObject.getJSONArray("vocabularies");
			    // Vocabularies must run before categories, because importCategory resolves each
			    // category's vocabulary through the registry entries written here and fails when
			    // it cannot find one.
			    if(Validator.isNotNull(vocabularies) && PortletPreferencesUtil.isImporting(actionRequest)) {
					_log.debug("Importando vocabularios: " + vocabularies.length());
			    	for(int i=0; i < vocabularies.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject vocabularyObj = vocabularies.getJSONObject(i);
			    		importVocabulary(
			    			groupId, parentGroupId, companyGroupId, userId, 
			    			languageId,
		    				vocabularyObj, 
		    				vocabulariesImportMap,
		    				vocabularyClassNameId,
		    				manageStructuresTemplatesGlobalInParent,
		    				serviceContext);
			    	}
			    }
		    }
		    
    		// categories
		    if(!isTest) {
			    // Filled by importCategory with new category id -> backup parent category id, for
			    // categories whose parent had not been imported yet when they were created. The
			    // map is local to this step and is read after the loop.
			    Map<Long, Long> missingParentCategoryMap = new HashMap<Long, Long>();
			    long categoryClassNameId = 
					    ClassNameLocalServiceUtil.getClassNameId(AssetCategory.class);
			    JSONArray categories = jsonGlobalObject.getJSONArray("categories");
			    if(Validator.isNotNull(categories) && PortletPreferencesUtil.isImporting(actionRequest)) {
			    	int total = categories.length();
					_log.debug("Importando categorias: " + total);
			    	// Categories are imported in array order. A child that appears before its
			    	// parent is created at the top level with a marked title and recorded in
			    	// missingParentCategoryMap, to be re-parented below.
			    	for(int i=0; i < categories.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject categoryObj = categories.getJSONObject(i);
			    		importCategory(
			    			groupId, parentGroupId, companyGroupId, userId,
			    			locale, languageId,
		    				categoryObj, 
		    				vocabulariesImportMap,
		    				categoriesImportMap,
		    				missingParentCategoryMap,
		    				categoryClassNameId,
		    				manageStructuresTemplatesGlobalInParent,
		    				i, total,
		    				serviceContext);
			    	}
					_log.trace("missingParentCategoryMap: " + missingParentCategoryMap.size());
			    	// missingParentCategoryMap: actualizar category_id de parent_category_id correctamente
			    	if(Validator.isNotNull(missingParentCategoryMap) && 
			    			!missingParentCategoryMap.isEmpty() &&
			    			PortletPreferencesUtil.isImporting(actionRequest)) {
						// Second pass over the deferred categories. By now categoriesImportMap
						// holds the new ids of every category imported in this run, including
						// parents that came later in the array.
						for(Map.Entry<Long, Long> entry: missingParentCategoryMap.entrySet()) {
							long categoryId = entry.getKey();
							// Maps the backup parent id to its new id, or 0 when the parent was
							// never imported. With 0, Validator.isNotNull fails and the category
							// stays at the top level with its marked title.
							long parentCategoryId = (categoriesImportMap.containsKey(entry.getValue()))?
											categoriesImportMap.get(entry.getValue()):
											0;
							if(Validator.isNotNull(parentCategoryId)) {
								AssetCategory assetCategory = 
										AssetCategoryLocalServiceUtil.fetchAssetCategory(
												categoryId);
								if(Validator.isNotNull(assetCategory)) {
									_log.trace("Actualizando missingParentCategory : " + assetCategory.getTitle(defaultLocale));
									// eliminar &&& del title
									String[] title = StringUtil.split(assetCategory.getTitle(defaultLocale), "&&&");
									assetCategory.setTitle(title[0]);
									assetCategory.setParentCategoryId(parentCategoryId);
									AssetCategoryLocalServiceUtil.updateAssetCategory(
											assetCategory);
								}
							}
						}
			    	}
			    }
		    }
		    
    		// tags
		    if(!isTest) {
			    // Tags have no dependencies among themselves, so a single pass is enough. Each one
			    // is recorded in tagsImportMap by importTag.
			    JSONArray tags = jsonGlobalObject.getJSONArray("tags");
			    if(Validator.isNotNull(tags) && PortletPreferencesUtil.isImporting(actionRequest)) {
					_log.trace("Importando etiquetas: " + tags.length());
			    	for(int i=0; i < tags.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject tagObj = tags.getJSONObject(i);
						importTag(
			    			groupId, parentGroupId, companyGroupId, userId,		    			
			    			languageId, 
		    				tagObj, 
		    				tagsImportMap,
		    				manageStructuresTemplatesGlobalInParent,
		    				serviceContext);
			    	}
			    }
		    }
		    
    		// adts
		    if(!isTest && Objects.equals(liferayVersion, "liferay62")) {
			    JSONArray adts = jsonGlobalObject.getJSONArray("adts");
			    if(Validator.isNotNull(adts) && PortletPreferencesUtil.isImporting(actionRequest)) {
			    	int total = adts.length();
					_log.trace("Importando ADTs: " + total);
			    	for(int i=0; i < adts.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject templateObj = adts.getJSONObject(i);
						String templateId = templateObj.getString("templateId");
						String templateKey = templateObj.getString("templateKey");
						importADT(
			    			groupId, parentGroupId, companyGroupId, 							
			    			scopeGroupId,
		    				userId, languageId, 
		    				templateObj, 
		    				portletDisplayTemplateClassNameId,
		    				i, total,
		    				updateTemplatesLanguage,
		    				liferayVersion,
		    				serviceContext);
			    	}
			    }
		    }
		    
    		// structures
		    JSONArray structures = jsonGlobalObject.getJSONArray("structures");
		    // Structures are not gated by isTest, so they run in test mode too. Test mode only
		    // filters them by testStructureId inside the loop.
		    if(Validator.isNotNull(structures) && PortletPreferencesUtil.isImporting(actionRequest)) {
		    	int total = structures.length();
				_log.trace("Importando estructuras: " + total);
		    	for(int i=0; i < structures.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
					JSONObject structureObj = structures.getJSONObject(i);
					String structureId = structureObj.getString("structureId");
					// test
					if(testStructure) {
						// Exact string comparison with the backup structureId. An empty
						// testStructureId yields false and skips the entry.
						boolean isTestStructureId = (Validator.isNotNull(testStructureId))?
								Objects.equals(structureId, testStructureId):
									false;
						if(!isTestStructureId)
							continue;
					}
					// checkStructures holds per-structure settings keyed by backup structureId.
					// Structures without an entry get null, which importStructure passes to
					// XMLUtil.convertXSD.
					Map<String, String> checkStructure = 
							(checkStructures.containsKey(structureId))?
									checkStructures.get(structureId):
										null;
		    		// The global flag manageStructuresTemplatesGlobalInParent is passed as the
		    		// in-parent flag, so global structures are created in parentGroupId when it is
		    		// set.
		    		importStructure(
		    			groupId, parentGroupId, companyGroupId, userId,
		    			languageId,
		    			structureObj, 
		    			structuresImportMap,
		    			journalArticleClassNameId,
		    			checkStructure,
		    			updateStructures,
		    			manageStructuresTemplatesGlobalInParent,
		    			assignStructureIdFromName,
		    			resourceBundle,
		    			i, total,
		    			serviceContext);
		    	}
		    }
		    
    		// templates
		    JSONArray templates = jsonGlobalObject.getJSONArray("templates");
		    // Templates run after structures because importTemplate resolves each template's
		    // structure through the registry entries and structuresImportMap filled by
		    // importStructure.
		    if(Validator.isNotNull(templates) && PortletPreferencesUtil.isImporting(actionRequest)) {
		    	int total = templates.length();
				_log.trace("Importando plantillas: " + total);
		    	for(int i=0; i < templates.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
					JSONObject templateObj = templates.getJSONObject(i);
					String templateId = templateObj.getString("templateId");
					String structureId = templateObj.getString("structureId");
		    		// adapted script
		    		String key = templateId + "[script]";
		    		// An adapted script is stored in portal preferences under the key
		    		// "<templateId>[script]". When present, importTemplate uses it instead of
		    		// converting the backup XSL, and it is required before an existing template is
		    		// updated.
		    		String script = portalPreferences.getValue(key, "");
					// test
					if(testStructure) {
						boolean isTestStructureId = (Validator.isNotNull(testStructureId))?
								Objects.equals(structureId, testStructureId):
									false;
						if(!isTestStructureId)
							continue;
					}
					// Templates are filtered by their own structureId, so in test mode only the
					// templates of the tested structure are imported.
					importTemplate(
					    groupId, parentGroupId, companyGroupId, userId,
					    languageId,
		    			templateObj, 
		    			structuresImportMap,
		    			templatesImportMap,	
		    			manageStructuresTemplatesGlobalInParent,
		    			ddmStructureClassNameId,
		    			journalArticleClassNameId,
		    			i, total,
		    			updateTemplatesLanguage,
		    			script,
		    			updateTemplates,
			    		liferayVersion,
		    			serviceContext);
		    	}
		    }
		} catch (IOException | PortalException e) {
			// A read or parse failure of the global file ends up here. It is only logged, not
			// added to ImportsUtil.importErrors.
			_log.error(e);
		} 
	}
	
	/**
	 * Import contents.
	 *
	 * @param companyId the company id
	 * @param groupId the group id
	 * @param companyGroupId the company group id
	 * @param userId the user id
	 * @param guestRoleId the guest role id
	 * @param timeZone the time zone
	 * @param locale the locale
	 * @param languageId the language id
	 * @param resourceBundle the resource bundle
	 * @param backupPath the backup path
	 * @param backupFolderName the backup folder name
	 * @param vocabulariesImportMap the vocabularies import map
	 * @param categoriesImportMap the categories import map
	 * @param tagsImportMap the tags import map
	 * @param structuresImportMap the structures import map
	 * @param templatesImportMap the templates import map
	 * @param checkStructures the check structures
	 * @param manageStructuresTemplatesInParent the manage structures templates in parent
	 * @param portletPreferences the portlet preferences
	 * @param portalPreferences the portal preferences
	 * @param serviceContext the service context
	 * @param actionRequest the action request
	 */
	public static void importContents(
			long companyId, long groupId, long companyGroupId,
			long userId,
			long guestRoleId,
			TimeZone timeZone, Locale locale, String languageId, ResourceBundle resourceBundle,
			String backupPath, String backupFolderName,
			Map<Long, Long> vocabulariesImportMap, Map<Long, Long> categoriesImportMap, Map<Long, Long> tagsImportMap,
			Map<String, Long> structuresImportMap, Map<String, Long> templatesImportMap,
			Map<String, Map<String, String>> checkStructures,
			boolean manageStructuresTemplatesInParent,
			PortletPreferences portletPreferences,
			PortletPreferences portalPreferences,
			ServiceContext serviceContext,
			ActionRequest actionRequest) {
		
		// Initialize global variables
		boolean manageStructuresTemplatesGlobalInParent = false;
		// Site content is always imported into groupId itself: scopeGroupId equals groupId, and
		// the local global-in-parent flag is false, so vocabularies, categories, tags and ADTs are
		// never moved to the parent group. Structures, templates and articles instead follow the
		// manageStructuresTemplatesInParent parameter.
		long scopeGroupId = groupId;
		// The "loadAll" request flag forces every load step on. Otherwise each step follows its
		// own flag, for example loadAll=false with only loadTags=true imports just tags.
		boolean loadVocabularies = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadVocabularies");
		boolean loadCategories = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadCategories");
		boolean loadTags = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadTags");
		boolean loadADTs = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadADTs");
		boolean loadStructures = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadStructures");
		boolean loadTemplates = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadTemplates");
		boolean loadArticles = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadArticles");
		boolean loadCalendarBookings = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadCalendarBookings");
		boolean loadBlogs = ParamUtil.getBoolean(actionRequest, "loadAll")? 
				true:
					ParamUtil.getBoolean(actionRequest, "loadBlogs");
		// test
		boolean testJournal = ParamUtil.getBoolean(actionRequest, "testJournal");
		// Journal test filters. An article passes when any non-empty filter matches, see the
		// passTest computation in the article loop.
		String testJournalURLTitle = ParamUtil.getString(actionRequest, "testJournalURLTitle");
		String testJournalArticleId = ParamUtil.getString(actionRequest, "testJournalArticleId");
		String testJournalResourcePrimKey = ParamUtil.getString(actionRequest, "testJournalResourcePrimKey");
		String testJournalStructureId = ParamUtil.getString(actionRequest, "testJournalStructureId");
		String testNoJournalStructureId = ParamUtil.getString(actionRequest, "testNoJournalStructureId");
		boolean testCalendar = ParamUtil.getBoolean(actionRequest, "testCalendar");
		String testEventId = ParamUtil.getString(actionRequest, "testEventId");
		String testCalendarBookingId = ParamUtil.getString(actionRequest, "testCalendarBookingId");
		String testCalendarId = ParamUtil.getString(actionRequest, "testCalendarId");
		boolean testStructure = ParamUtil.getBoolean(actionRequest, "testStructure");
		String testStructureId = ParamUtil.getString(actionRequest, "testStructureId");
		boolean testBlog = ParamUtil.getBoolean(actionRequest, "testBlog");
		String testBlogEntryId = ParamUtil.getString(actionRequest, "testBlogEntryId");
    	// updateAssets controls whether existing articles are fully rewritten in importArticle. It
    	// is also passed to the calendar and blog importers.
    	boolean updateAssets = GetterUtil.getBoolean(
	        portletPreferences.getValue(
	        		"updateAssets", "false"));
    	boolean updateStructures = GetterUtil.getBoolean(
	        portletPreferences.getValue(
	        		"updateStructures", "false"));
    	boolean updateTemplates = GetterUtil.getBoolean(
    	        portletPreferences.getValue(
    	    			"updateTemplates", "false"));
    	String updateTemplatesLanguage = portletPreferences.getValue(
    			"updateTemplatesLanguage", "");
    	// The preference is parsed with GetterUtil.getLong, so an empty or non-numeric value
    	// becomes 0. The article step then obtains a folder through DLUtil before importing.
    	long journalImagesFolderId = GetterUtil.getLong(
    	        portletPreferences.getValue(
    	        		"journalImagesFolderId",""));
    	boolean assignStructureIdFromName = GetterUtil.getBoolean(
    	        portletPreferences.getValue(
    	        		"assignStructureIdFromName", "false"));
    	String liferayVersion = portletPreferences.getValue(
    	        "liferayVersion", "liferay61");

    	// Logs every test and load flag, but only when trace logging is on, which avoids building
    	// the strings otherwise.
    	if(_log.isTraceEnabled()) {
    		_log.trace("testJournal: " + testJournal);
    		_log.trace("testJournalURLTitle: " + testJournalURLTitle);
    		_log.trace("testJournalArticleId: " + testJournalArticleId);
    		_log.trace("testJournalResourcePrimKey: " + testJournalResourcePrimKey);
    		_log.trace("testJournalStructureId: " + testJournalStructureId);
    		_log.trace("testNoJournalStructureId: " + testNoJournalStructureId);
    		_log.trace("testCalendar: " + testCalendar);
    		_log.trace("testEventId: " + testEventId);
    		_log.trace("testCalendarBookingId: " + testCalendarBookingId);
    		_log.trace("testCalendarId: " + testCalendarId);
    		_log.trace("testStructure: " + testStructure);
    		_log.trace("testStructureId: " + testStructureId);
    		_log.trace("testBlog: " + testBlog);
    		_log.trace("testBlogEntryId: " + testBlogEntryId);
    		
    		_log.trace("loadVocabularies: " + loadVocabularies);
    		_log.trace("loadCategories: " + loadCategories);
    		_log.trace("loadTags: " + loadTags);
    		_log.trace("loadStructures: " + loadStructures);
    		_log.trace("loadArticles: " + loadArticles);
    		_log.trace("loadCalendarBookings: " + loadCalendarBookings);
    		_log.trace("loadBlogs: " + loadBlogs);
    		_log.trace("updateAssets: " + updateAssets);
    	}
		try {
			Group group = GroupLocalServiceUtil.fetchGroup(groupId);
	    	// Here the parent comes from groupId itself, unlike importGlobal which uses
	    	// scopeGroupId.
	    	long parentGroupId = Validator.isNotNull(group)?group.getParentGroupId():0;
			long ddmStructureClassNameId = 
			    ClassNameLocalServiceUtil.getClassNameId(DDMStructure.class);
			long journalArticleClassNameId = 
			    ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);
			long portletDisplayTemplateClassNameId = 
			    ClassNameLocalServiceUtil.getClassNameId("com.liferay.portlet.display.template.PortletDisplayTemplate");
			// import variables
			// journal
			String fileJournalsJson = backupPath + ImportsWebPortletKeys.IMPORT_JOURNALS;
			File fileJournals = new File(fileJournalsJson);
			// Each backup file is optional. A missing file is read as an empty string and handed
			// to the JSON parser in its place, so the run continues with the files that do exist.
			String jsonJournals = fileJournals.exists()?new String(FileUtil.getBytes(fileJournals)):"";
			JSONArray jsonJournalsArray = JSONFactoryUtil.createJSONArray(jsonJournals);
			// assets
			String fileAssetsJson = backupPath + ImportsWebPortletKeys.IMPORT_ASSETS;
			File fileAssets = new File(fileAssetsJson);
			String jsonAssets = fileAssets.exists()?new String(FileUtil.getBytes(fileAssets)):"";
			JSONArray jsonAssetsArray = JSONFactoryUtil.createJSONArray(jsonAssets);
			// content
			String fileContentsJson = backupPath + ImportsWebPortletKeys.IMPORT_CONTENTS;
			File fileContents = new File(fileContentsJson);
			String jsonContent = fileContents.exists()?new String(FileUtil.getBytes(fileContents)):"";
			// The contents file holds the vocabularies, categories, tags, ADTs, structures,
			// templates, calendars and blogs arrays. Articles and asset entries come from their
			// own files above.
			JSONObject jsonContentObject = JSONFactoryUtil.createJSONObject(jsonContent);
			// expando
			String fileExpandosJson = backupPath + ImportsWebPortletKeys.IMPORT_EXPANDO;
			File fileExpandos = new File(fileExpandosJson);
			String jsonExpandoContent = fileExpandos.exists()?new String(FileUtil.getBytes(fileExpandos)):"";
			JSONObject jsonExpandoObject = JSONFactoryUtil.createJSONObject(jsonExpandoContent);
			// documents
			String fileDocumentJson = backupPath + ImportsWebPortletKeys.IMPORT_DOCUMENTS;
			File fileDocuments = new File(fileDocumentJson);
			// The documents and layouts backups stay raw strings. They are passed to the article
			// and blog helpers, which use them to resolve document and layout references in
			// content.
			String jsonDocuments = fileDocuments.exists()?new String(FileUtil.getBytes(fileDocuments)):"";
			// layouts
			String fileLayoutsJson = backupPath + ImportsWebPortletKeys.IMPORT_LAYOUTS;
			File fileLayouts = new File(fileLayoutsJson);
			String jsonLayouts = fileLayouts.exists()?new String(FileUtil.getBytes(fileLayouts)):"";
			// images folder
			String dirJournalsImagesFolder = backupPath + ImportsWebPortletKeys.IMPORT_JOURNALS_IMAGES_FOLDER;
			// request
			HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
		    
    		// test
			boolean isTest = testJournal || testStructure;
			
    		// vocabularies
		    if(!isTest && loadVocabularies) {
			    // Identical to the global step except that groupId is never replaced by the
			    // parent, because the in-parent flag is false here.
			    long vocabularyClassNameId = 
					    ClassNameLocalServiceUtil.getClassNameId(AssetVocabulary.class);
			    JSONArray vocabularies = jsonContentObject.getJSONArray("vocabularies");
			    if(Validator.isNotNull(vocabularies) && PortletPreferencesUtil.isImporting(actionRequest)) {
					_log.debug("Importando vocabularios: " + vocabularies.length());
			    	for(int i=0; i < vocabularies.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject vocabularyObj = vocabularies.getJSONObject(i);
			    		importVocabulary(
			    			groupId, parentGroupId, companyGroupId, userId, 
			    			languageId,
		    				vocabularyObj, 
		    				vocabulariesImportMap,
		    				vocabularyClassNameId,
		    				manageStructuresTemplatesGlobalInParent,
		    				serviceContext);
			    	}
			    }
		    }
		    
    		// categories
		    if(!isTest && loadCategories) {
			    // Same deferred-parent bookkeeping as in importGlobal: new category id -> backup
			    // parent id for children imported before their parent.
			    Map<Long, Long> missingParentCategoryMap = new HashMap<Long, Long>();
			    long categoryClassNameId = 
					    ClassNameLocalServiceUtil.getClassNameId(AssetCategory.class);
			    JSONArray categories = jsonContentObject.getJSONArray("categories");
			    if(Validator.isNotNull(categories) && PortletPreferencesUtil.isImporting(actionRequest)) {
			    	int total = categories.length();
					_log.debug("Importando categorias: " + total);
			    	// Titles use the default locale in importCategory, so the marker added there
			    	// must be removed with the same locale in the second pass below.
			    	for(int i=0; i < categories.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject categoryObj = categories.getJSONObject(i);
			    		importCategory(
			    			groupId, parentGroupId, companyGroupId, userId,
			    			locale, languageId,
		    				categoryObj, 
		    				vocabulariesImportMap,
		    				categoriesImportMap,
		    				missingParentCategoryMap,
		    				categoryClassNameId,
		    				manageStructuresTemplatesGlobalInParent,
		    				i, total,
		    				serviceContext);
			    	}
					_log.trace("missingParentCategoryMap: " + missingParentCategoryMap.size());
			    	// missingParentCategoryMap: actualizar category_id de parent_category_id correctamente
			    	if(Validator.isNotNull(missingParentCategoryMap) && 
			    			!missingParentCategoryMap.isEmpty() &&
			    			PortletPreferencesUtil.isImporting(actionRequest)) {
						for(Map.Entry<Long, Long> entry: missingParentCategoryMap.entrySet()) {
							long categoryId = entry.getKey();
							// For example, if category 42 was deferred with backup parent 7 and
							// categoriesImportMap maps 7 to 3105, category 42's new record gets
							// parentCategoryId 3105.
							long parentCategoryId = (categoriesImportMap.containsKey(entry.getValue()))?
											categoriesImportMap.get(entry.getValue()):
											0;
							if(Validator.isNotNull(parentCategoryId)) {
								AssetCategory assetCategory = 
										AssetCategoryLocalServiceUtil.fetchAssetCategory(
												categoryId);
								if(Validator.isNotNull(assetCategory)) {
									_log.trace("Actualizando missingParentCategory : " + assetCategory.getTitle(LocaleUtil.fromLanguageId(languageId)));
									// eliminar &&& del title
									String[] title = StringUtil.split(assetCategory.getTitle(LocaleUtil.fromLanguageId(languageId)), "&&&");
									String[] name = StringUtil.split(assetCategory.getName(), "&&&");
									assetCategory.setTitle(title[0]);
									assetCategory.setName(name[0]);
									assetCategory.setParentCategoryId(parentCategoryId);
									AssetCategoryLocalServiceUtil.updateAssetCategory(
											assetCategory);
								}
							}
						}
			    	}
			    }
		    }
		    
    		// tags
		    if(!isTest && loadTags) {
			    // Tags keep groupId because the in-parent flag is false for site content.
			    JSONArray tags = jsonContentObject.getJSONArray("tags");
			    if(Validator.isNotNull(tags) && PortletPreferencesUtil.isImporting(actionRequest)) {
					_log.trace("Importando etiquetas: " + tags.length());
			    	for(int i=0; i < tags.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject tagObj = tags.getJSONObject(i);
						importTag(
			    			groupId, parentGroupId, companyGroupId, userId,		    			
			    			languageId, 
		    				tagObj, 
		    				tagsImportMap,
		    				manageStructuresTemplatesGlobalInParent,
		    				serviceContext);
			    	}
			    }
		    }
		    
    		// adts
		    if(!isTest && loadADTs && Objects.equals(liferayVersion, "liferay62")) {
			    // Site ADTs need both the loadADTs flag and a "liferay62" backup.
			    JSONArray adts = jsonContentObject.getJSONArray("adts");
			    if(Validator.isNotNull(adts) && PortletPreferencesUtil.isImporting(actionRequest)) {
			    	int total = adts.length();
					_log.trace("Importando ADTs: " + total);
			    	for(int i=0; i < adts.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject templateObj = adts.getJSONObject(i);
						String templateId = templateObj.getString("templateId");
						String templateKey = templateObj.getString("templateKey");
						importADT(
			    			groupId, parentGroupId, companyGroupId, 							
			    			scopeGroupId,
		    				userId, languageId, 
		    				templateObj, 
		    				portletDisplayTemplateClassNameId,
		    				i, total,
		    				updateTemplatesLanguage,
		    				liferayVersion,
		    				serviceContext);
			    	}
			    }
		    }
		    
    		// structures
		    if(!testJournal && loadStructures) {
			    // Structure test mode still runs this step and limits it to testStructureId.
			    // Journal test mode skips it, relying on structures already imported.
			    JSONArray structures = jsonContentObject.getJSONArray("structures");
			    if(Validator.isNotNull(structures) && PortletPreferencesUtil.isImporting(actionRequest)) {
			    	int total = structures.length();
					_log.trace("Importando estructuras: " + total);
			    	for(int i=0; i < structures.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject structureObj = structures.getJSONObject(i);
						String structureId = structureObj.getString("structureId");
						// test
						if(testStructure) {
							boolean isTestStructureId = (Validator.isNotNull(testStructureId))?
									Objects.equals(structureId, testStructureId):
										false;
							if(!isTestStructureId)
								continue;
						}
						Map<String, String> checkStructure = 
								(checkStructures.containsKey(structureId))?
										checkStructures.get(structureId):
											null;
			    		// Site structures honour manageStructuresTemplatesInParent, so with the
			    		// flag set they are created in parentGroupId and can be shared by sibling
			    		// sites.
			    		importStructure(
			    			groupId, parentGroupId, companyGroupId, userId,
			    			languageId,
			    			structureObj, 
			    			structuresImportMap,
			    			journalArticleClassNameId,
			    			checkStructure,
			    			updateStructures,
			    			manageStructuresTemplatesInParent,
			    			assignStructureIdFromName,
			    			resourceBundle,
			    			i, total,
			    			serviceContext);
			    	}
			    }
		    }
		    
    		// templates
		    if(!testJournal && loadTemplates) {
			    // Templates must follow structures in the same run, or be imported in an earlier
			    // one, so that importTemplate finds their structure.
			    JSONArray templates = jsonContentObject.getJSONArray("templates");
			    if(Validator.isNotNull(templates) && PortletPreferencesUtil.isImporting(actionRequest)) {
			    	int total = templates.length();
					_log.trace("Importando plantillas: " + total);
			    	for(int i=0; i < templates.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject templateObj = templates.getJSONObject(i);
						String templateId = templateObj.getString("templateId");
						String structureId = templateObj.getString("structureId");
			    		// adapted script
			    		String key = templateId + "[script]";
			    		// Adapted scripts come from the shared portal preferences, keyed by backup
			    		// templateId, the same way as in importGlobal.
			    		String script = portalPreferences.getValue(key, "");
						// test
						if(testStructure) {
							boolean isTestStructureId = (Validator.isNotNull(testStructureId))?
									Objects.equals(structureId, testStructureId):
										false;
							if(!isTestStructureId)
								continue;
						}
						importTemplate(
							groupId, parentGroupId, companyGroupId, userId,
							languageId,
			    			templateObj, 
			    			structuresImportMap,
			    			templatesImportMap,	
			    			manageStructuresTemplatesInParent,
			    			ddmStructureClassNameId,
			    			journalArticleClassNameId,
			    			i, total,
			    			updateTemplatesLanguage,
			    			script,
			    			updateTemplates,
				    		liferayVersion,
			    			serviceContext);
			    	}
			    }
		    }
		    
		    // articles
		    if(!testStructure && loadArticles) {
		    	// Articles read the journals file and use the assets file to look up each
		    	// article's asset entry by resourcePrimKey.
		    	JSONArray articles = jsonJournalsArray;
		    	JSONArray assetentries = jsonAssetsArray;
			    if(Validator.isNotNull(articles) && PortletPreferencesUtil.isImporting(actionRequest)) {
			    	// Runs once before the loop. When no folder id is configured, DLUtil supplies
			    	// a folder in groupId under root folder 0, named and described from the two
			    	// language keys above, and its id is passed to every importArticle call for
			    	// images from the backup images folder.
			    	if(Validator.isNull(journalImagesFolderId)) {
						Folder folder = DLUtil.getFolder(
								groupId,
								0,
								LanguageUtil.get(
									httpServletRequest, 
									JOURNAL_IMAGES_FOLDER_NAME),
								LanguageUtil.get(
									httpServletRequest,
									JOURNAL_IMAGES_FOLDER_DESCRIPTION),
								true,								
								serviceContext);
						if(Validator.isNotNull(folder)) {
							journalImagesFolderId = folder.getFolderId();
						}
			    	}
			    	int total = articles.length();
			    	// Each article is imported on its own. importArticle catches its own
			    	// exceptions and records them, so one bad article does not stop the loop.
			    	for(int i=0; i < articles.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject articleObj = articles.getJSONObject(i);
						String structureId = articleObj.getString("structureId");
						String articleId = articleObj.getString("articleId");
						String resourcePrimKey = articleObj.getString("resourcePrimKey");
						String urlTitle = articleObj.getString("urlTitle");
						// test
						if(testJournal) {
							// Every filter is false when its request value is empty, so an empty
							// value never selects articles.
							boolean isTestArticleId = (Validator.isNotNull(testJournalArticleId))?
									Objects.equals(articleId, testJournalArticleId):
										false;
							boolean isTestJournalResourcePrimKey = (Validator.isNotNull(testJournalResourcePrimKey))?
										Objects.equals(resourcePrimKey, testJournalResourcePrimKey):
											false;
							boolean isTestJournalURLTitle = (Validator.isNotNull(testJournalURLTitle))?
										Objects.equals(urlTitle, testJournalURLTitle):
											false;
							boolean isTestJournalStructureId = (Validator.isNotNull(testJournalStructureId))?
										Objects.equals(structureId, testJournalStructureId):
											false;
							// The "no structure" filter matches any article whose structure
							// differs from the given id. For example, with
							// testNoJournalStructureId "NEWS", an article of structure "EVENT"
							// passes and one of "NEWS" does not.
							boolean isTestNoJournalStructureId = (Validator.isNotNull(testNoJournalStructureId))?
										!Objects.equals(structureId, testNoJournalStructureId):
											false;
							// The filters are combined with OR: an article is imported if it
							// matches any one non-empty filter.
							boolean passTest = 
									isTestArticleId || 
									isTestJournalResourcePrimKey || 
									isTestJournalURLTitle ||
									isTestJournalStructureId || 
									isTestNoJournalStructureId;
							if(!passTest) {
								continue;
							}
						}
						// Same per-structure settings lookup as for structures, keyed by the
						// article's backup structureId.
						Map<String, String> checkStructure = 
								(checkStructures.containsKey(structureId))?
										checkStructures.get(structureId):
											null;
						// i and total are passed only for the "(n de total)" progress text in
						// importArticle's debug logs.
						importArticle(
						    companyId, groupId,	parentGroupId, companyGroupId, userId, guestRoleId, 
						    timeZone, locale, languageId, 
						    assetentries,
						    articleObj, 
						    checkStructure,
						    manageStructuresTemplatesInParent,
						    i, total,
						    journalArticleClassNameId, 
						    jsonDocuments, 
						    jsonLayouts,
						    dirJournalsImagesFolder, 
						    journalImagesFolderId,
						    portletPreferences,
						    portalPreferences, 
						    serviceContext);
			    	}
			    	// replace ddm-article references
			    	if(!testJournal) {
			    		// Second pass over all articles. It runs only outside journal test mode
			    		// and does not check isImporting, so it completes even if the import was
			    		// stopped during the first pass.
			    		for(int i = 0; i < articles.length(); i++) {
							JSONObject articleObj = articles.getJSONObject(i);
							String articleId = articleObj.getString("articleId");
							JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(
									new long[] {groupId},
									String.valueOf(articleId),
									JournalArticle.class.getName());
							if(Validator.isNotNull(journalArticle)) {
								String content = journalArticle.getContent();
								// Collects the ids inside every "{ddm-article[<id>]}" placeholder
								// in the imported content. For example, content containing
								// "{ddm-article[881]}" yields ["881"].
								String[] entryIds = StringUtils.substringsBetween(content, "{ddm-article[", "]}");
								Map<String, String> replaces = new HashMap<>();
								if(Validator.isNotNull(entryIds) && !ArrayUtil.isEmpty(entryIds)) {
									for(String entryId: entryIds) {
										String key = "{ddm-article[" + entryId + "]}";
										String value = "";
										// Resolves the placeholder id through the "entryId" type
										// setting that importArticle stores from the backup asset
										// entry. A reference can therefore point to any article
										// imported in this group, including one that came later in
										// the array.
										JournalArticle journal = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(
												new long[] {groupId}, "entryId", entryId, JournalArticle.class.getName());
										if(Validator.isNotNull(journal)) {
									        JSONObject jsonObjectNew = JSONFactoryUtil.createJSONObject();
									        jsonObjectNew.put("className", JournalArticle.class.getName());
									        jsonObjectNew.put("classPK", journal.getResourcePrimKey());
									        jsonObjectNew.put("title", journal.getTitle(locale));
									        jsonObjectNew.put("titleMap", journal.getTitleMap());
									        // The placeholder is replaced by a JSON object with
									        // className, classPK (the resource primary key), title
									        // in the request locale and the full titleMap.
									        value = jsonObjectNew.toJSONString();
									        replaces.put(key, value);
										} else {
											// Unresolved placeholders are still replaced, with an
											// empty string, so no "{ddm-article[...]}" text
											// remains in the content.
											replaces.put(key, value);
										}
									}
								}
								// The article is updated only when it had placeholders. The
								// replaced content is saved on the article's current version with
								// its original user, group and folder.
								if(replaces.size() > 0) {
									String contentPOST = content;
									for(Map.Entry<String, String> entry: replaces.entrySet()) {
										contentPOST = StringUtils.replace(contentPOST, entry.getKey(), entry.getValue());
									}
									JournalArticleLocalServiceUtil.updateArticle(
											journalArticle.getUserId(), 
											journalArticle.getGroupId(), 
											journalArticle.getFolderId(), 
											journalArticle.getArticleId(), 
											journalArticle.getVersion(), 
											contentPOST, 
											serviceContext);
								}
							}
			    		}
			    	}
			    }
		    }
		    
    		// calendars / events
		    if(loadCalendarBookings) {
		    	// Build Default Calendar
				Calendar defaultCalendar = CalendarUtil.buildDefaultCalendar(
						userId, groupId, locale, timeZone, serviceContext);
				// The default calendar is built before any calendar or event import, and its id is
				// passed to both the 6.2 calendar importer and the older CalEvent importer.
				long defaultCalendarId = defaultCalendar.getCalendarId();
				// import
				if(Objects.equals(liferayVersion, "liferay62")) {
				    // 6.2 backups carry separate "calendars" and "calendarbookings" arrays. Older
				    // backups carry a single "calevents" array, handled in the else branch.
				    JSONArray calendarsJSONArray = jsonContentObject.getJSONArray("calendars");
				    if(Validator.isNotNull(calendarsJSONArray)) {
					    int total = calendarsJSONArray.length();
					    if(_log.isTraceEnabled())
					    	_log.trace("Importando calendarios: " + total);
				    	for(int i=0; i < calendarsJSONArray.length() 
						    && PortletPreferencesUtil.isImporting(actionRequest); i++) {
							JSONObject calendarObj = calendarsJSONArray.getJSONObject(i);
				    		String calendarId = calendarObj.getString("calendarId");
							// test
							if(testCalendar && Validator.isNotNull(testCalendarId)) {
								// The calendar filter applies only when testCalendar is on and
								// testCalendarId is non-empty. Otherwise every calendar is
								// imported.
								if(!Objects.equals(calendarId, testCalendarId))
									continue;
							}
							CalendarUtil.importCalendarJSON(
							    companyId, groupId, companyGroupId,
						        userId, defaultCalendarId, 
						        timeZone, locale, languageId, 
								calendarObj,
								liferayVersion,
						        i, total, serviceContext);
				    	}
				    }
				    // Bookings are processed after all calendars, so any booking whose calendar is
				    // in this backup finds it already imported.
				    JSONArray calendarBookingsJSONArray = jsonContentObject.getJSONArray("calendarbookings");
				    JSONArray assetentries = jsonAssetsArray;
				    if(Validator.isNotNull(calendarBookingsJSONArray)) {
						// Custom field values are keyed first by class name and then by backup id.
						// A missing class or id gives an empty JSON object, so the importer always
						// receives a non-null object.
						JSONObject calEventsExpandoObj = (jsonExpandoObject.has("com.liferay.calendar.model.CalendarBooking"))?
								jsonExpandoObject.getJSONObject("com.liferay.calendar.model.CalendarBooking"):
									JSONFactoryUtil.createJSONObject();
					    int total = calendarBookingsJSONArray.length();
					    if(_log.isTraceEnabled())
					    	_log.trace("Importando eventos: " + total);
				    	for(int i=0; i < calendarBookingsJSONArray.length() 
						    && PortletPreferencesUtil.isImporting(actionRequest); i++) {
							JSONObject calendarBookingObj = calendarBookingsJSONArray.getJSONObject(i);
							String calendarBookingId = calendarBookingObj.getString("calendarBookingId");
							String calendarId = calendarBookingObj.getString("calendarId");
							// calendarBookingId is the key into the per-class expando object. For
							// example, the values for booking "512" are read from
							// calEventsExpandoObj["512"].
							JSONObject calEventExpandoObj = (calEventsExpandoObj.has(calendarBookingId))?
									calEventsExpandoObj.getJSONObject(calendarBookingId):
										JSONFactoryUtil.createJSONObject();
							// test
							if(testCalendar) {
								// In calendar test mode each non-empty filter must match: a
								// booking is skipped if either its id or its calendar id differs
								// from a given test value.
								if(Validator.isNotNull(testEventId) && !Objects.equals(calendarBookingId, testEventId))
									continue;
								if(Validator.isNotNull(testCalendarId) && !Objects.equals(calendarId, testCalendarId))
									continue;
							}
							if(_log.isTraceEnabled())
								_log.trace("calendarBookingId: " + calendarBookingId);
							CalendarBookingUtil.importCalendarBookingJSON(
									companyId, groupId, companyGroupId, 
							        userId, 
							        timeZone, locale, languageId, 
							        assetentries,
									calendarBookingObj,
									calEventExpandoObj,
									updateAssets,
									testCalendar,
									testCalendarBookingId,
									liferayVersion,
							        i, total, serviceContext);
				    	}
				    }
				} else {
				    // Pre-6.2 events are read from "calevents" and their custom fields from the
				    // portlet-era CalEvent class name key.
				    JSONArray calEvents = jsonContentObject.getJSONArray("calevents");
				    JSONArray assetentries = jsonAssetsArray;
				    if(Validator.isNotNull(calEvents)) {
						// Same empty-object fallback as for bookings, so importCalEventJSON never
						// receives null expando data.
						JSONObject calEventsExpandoObj = (jsonExpandoObject.has("com.liferay.portlet.calendar.model.CalEvent"))?
								jsonExpandoObject.getJSONObject("com.liferay.portlet.calendar.model.CalEvent"):
									JSONFactoryUtil.createJSONObject();
					    int total = calEvents.length();
					    if(_log.isTraceEnabled()) {
							_log.trace("jsonExpandoObject: " + jsonExpandoObject.toJSONString());
							_log.trace("calEventsExpandoObj: " + calEventsExpandoObj.toJSONString());
					    	_log.trace("Importando eventos: " + total);
					    }
				    	for(int i=0; i < calEvents.length() 
						    && PortletPreferencesUtil.isImporting(actionRequest); i++) {
							JSONObject calEventObj = calEvents.getJSONObject(i);
							String eventId = calEventObj.getString("eventId");
							// Events are keyed by eventId in the expando data, not by booking id.
							JSONObject calEventExpandoObj = (calEventsExpandoObj.has(eventId))?
									calEventsExpandoObj.getJSONObject(eventId):
										JSONFactoryUtil.createJSONObject();
							// test
							if(testCalendar) {
								if(Validator.isNotNull(testEventId) && !Objects.equals(eventId, testEventId))
									continue;
							}
							if(_log.isTraceEnabled()) {
								_log.trace("eventId: " + eventId);
								_log.trace("calEventExpandoObj: " + calEventExpandoObj.toJSONString());
							}
							CalendarBookingUtil.importCalEventJSON(
							    companyId, groupId, companyGroupId,
						        userId, 
						        defaultCalendarId, timeZone, locale, languageId, 
						        assetentries,
								calEventObj,
								calEventExpandoObj,
								updateAssets,
								testCalendar,
								testCalendarBookingId,
								liferayVersion,
						        i, total, serviceContext);
				    	}
				    }
				}
		    }
		    
		    // blogs
		    if(loadBlogs) {
			    // Blogs run regardless of the test flags and are filtered only by testBlogEntryId
			    // when testBlog is set.
			    JSONArray blogs = jsonContentObject.getJSONArray("blogs");
			    JSONArray assetentries = jsonAssetsArray;
			    if(Validator.isNotNull(blogs)) {
					// Unlike the calendar branches, no fallback object is created here. The null
					// checks below handle a missing BlogsEntry expando section.
					JSONObject blogsExpandoObj = jsonExpandoObject.getJSONObject("com.liferay.portlet.blogs.model.BlogsEntry");
					if(_log.isTraceEnabled()) {
						_log.trace("jsonExpandoObject: " + jsonExpandoObject.toJSONString());
						if(Validator.isNotNull(blogsExpandoObj))
							_log.trace("blogsExpandoObj: " + blogsExpandoObj.toJSONString());
					}
				    int total = blogs.length();
				    _log.trace("Importando blogs: " + total);
			    	for(int i=0; i < blogs.length() 
					    && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						JSONObject blogsEntryObj = blogs.getJSONObject(i);
						String blogsEntryId = blogsEntryObj.getString("entryId");
						// An entry without custom field values receives null rather than an empty
						// object, so importBlogsEntryJSON has to accept null expando data.
						JSONObject blogsEntryExpandoObj = (Validator.isNotNull(blogsExpandoObj) && blogsExpandoObj.has(blogsEntryId))?
								blogsExpandoObj.getJSONObject(blogsEntryId):
									null;
						// test
						if(testBlog) {
							if(Validator.isNotNull(testBlogEntryId) && !Objects.equals(blogsEntryId, testBlogEntryId))
								continue;
						}
						if(_log.isTraceEnabled())
							_log.trace("blogsEntryId: " + blogsEntryId);
						// Blogs also receive jsonDocuments so document references in the entry can
						// be resolved, and portletPreferences for their own import options.
						BlogsEntryUtil.importBlogsEntryJSON(
								companyId, groupId, companyGroupId, 
						        userId, 
						        timeZone, locale, languageId, 
						        assetentries,
						        blogsEntryObj,
						        blogsEntryExpandoObj,
						        i, total,
								jsonDocuments, 
								updateAssets,
								portletPreferences,
						        serviceContext);
			    	}
			    }
		    }
		} catch (IOException | PortalException e) {
			// Only I/O and portal exceptions are caught. They end the remaining steps of the
			// contents import and are logged without being added to importErrors.
			_log.error(e);
		} 
	}
	
	/**
	 * Import article.
	 *
	 * @param companyId the company id
	 * @param groupId the group id
	 * @param parentGroupId the parent group id
	 * @param companyGroupId the company group id
	 * @param scopeUserId the scope user id
	 * @param roleId the role id
	 * @param timeZone the time zone
	 * @param locale the locale
	 * @param languageId the language id
	 * @param assetentries the assetentries
	 * @param articleObj the article obj
	 * @param checkStructure the check structure
	 * @param manageStructuresTemplatesInParent the manage structures templates in parent
	 * @param count the count
	 * @param total the total
	 * @param classNameId the class name id
	 * @param jsonDocuments the json documents
	 * @param jsonLayouts the json layouts
	 * @param backupImagesFolder the backup images folder
	 * @param journalImagesFolderId the journal images folder id
	 * @param portletPreferences the portlet preferences
	 * @param portalPreferences the portal preferences
	 * @param serviceContext the service context
	 * @return true, if successful
	 */
	public static boolean importArticle(
			long companyId, long groupId, 
			long parentGroupId, long companyGroupId, long scopeUserId, long roleId,
			TimeZone timeZone, Locale locale, String languageId,
			JSONArray assetentries,
			JSONObject articleObj, 
			Map<String, String> checkStructure,
			boolean manageStructuresTemplatesInParent,
			int count, int total,
			long classNameId, 
			String jsonDocuments, 
			String jsonLayouts,
			String backupImagesFolder, 
			long journalImagesFolderId,
			PortletPreferences portletPreferences,
			PortletPreferences portalPreferences, 
			ServiceContext serviceContext) {
		// Import
		String uuid = articleObj.getString("uuid");
		// articleId is the backup id. It is the registry old id used to detect an earlier import
		// and the key later used to replace "{ddm-article[...]}" references.
		String articleId = articleObj.getString("articleId");
		long userId = articleObj.getLong("userId");
		long resourcePrimKey = articleObj.getLong("resourcePrimKey");
		String structureId = articleObj.getString("structureId");
		String templateId = articleObj.getString("templateId");
		String title = articleObj.getString("title");
		String description = articleObj.getString("description");
		String content = articleObj.getString("content");
		String urlTitle = articleObj.getString("urlTitle");
		// Dates are epoch milliseconds. A missing key reads as 0, which the conversions below turn
		// into null.
		long displayDateTime = articleObj.getLong("displayDate");
		long expirationDateTime = articleObj.getLong("expirationDate");
		long createDateTime = articleObj.getLong("createDate");
		long modifiedDateTime = articleObj.getLong("modifiedDate");
		long reviewDateTime = articleObj.getLong("reviewDate");
		String layoutUuid = articleObj.getString("layoutUuid");
		long smallImageId = articleObj.getLong("smallImageId");
		String smallImageURL = articleObj.getString("smallImageURL");
		// Articles without an "approved" key count as approved. Only an explicit false makes
		// updateJournalStatus set the draft status.
		boolean approved = (articleObj.has("approved"))? articleObj.getBoolean("approved"):true;
		if(_log.isTraceEnabled()) {
			_log.trace("companyId: " + companyId);
			_log.trace("groupId: " + groupId);
			_log.trace("parentGroupId: " + parentGroupId);
			_log.trace("companyGroupId: " + companyGroupId);
			_log.trace("scopeUserId: " + scopeUserId);
			_log.trace("JSON uuid: " + uuid);
			_log.trace("JSON articleId: " + articleId);
			_log.trace("JSON userId: " + userId);
			_log.trace("JSON resourcePrimkey: " + resourcePrimKey);
			_log.trace("JSON structureId: " + structureId);
			_log.trace("JSON templateId: " + templateId);
			_log.trace("JSON urlTitle: " + urlTitle);
			_log.trace("JSON displayDateTime: " + displayDateTime);
			_log.trace("JSON expirationDateTime: " + expirationDateTime);
			_log.trace("JSON createDateTime: " + createDateTime);
			_log.trace("JSON modifiedDateTime: " + modifiedDateTime);
			_log.trace("JSON reviewDateTime: " + reviewDateTime);
			_log.trace("JSON layoutUuid: " + layoutUuid);
			_log.trace("JSON smallImageId: " + smallImageId);
			_log.trace("JSON smallImageURL: " + smallImageURL);
			_log.trace("JSON approved: " + approved);
			_log.trace("JSON content: " + content);
		}
		// check assetentries
		AssetEntryBackup assetEntryBackup = ServiceContextUtil.buildServiceContext(
				assetentries,
				String.valueOf(resourcePrimKey),
				groupId, companyGroupId,
				serviceContext);
    	// Passed to JournalUtil.getJournalArticleFieldMap with the other mapping inputs. An empty
    	// string is the default when the preference is unset.
    	String journalArticleDLFolderFields = portletPreferences.getValue(
    			"journalArticleDLFolderFields", "");
		// Everything that can fail is inside this try. Any exception becomes an ImportError with
		// its stack trace and the method returns false.
		try {
			// Other Vars
			int smallImageSource = 1;		
			File smallImageFile = null;
			Map<String, byte[]> thumbnails = new HashMap<String, byte[]>();
			boolean indexable = true;
			// script vars
			String key = String.valueOf(structureId);
			// Per-structure mapping overrides live in portal preferences under
			// "<structureId>[image]", "[title]", "[description]", "[templateId]" and
			// "[categories]". Unset keys give empty strings.
			String fieldDefaultImage = portalPreferences.getValue(
					key + "[image]", "");
			// The title override is split into several field names, since StringUtil.split uses a
			// comma by default. For example, "headline,subtitle" gives two candidate fields.
			String[] fieldDefaultTitles = StringUtil.split(portalPreferences.getValue(
					key + "[title]", ""));
			String fieldDefaultDescription = portalPreferences.getValue(
					key + "[description]", "");
			String fieldDefaultTemplateId = portalPreferences.getValue(
					key + "[templateId]", "");
			String fieldDefaultCategories = portalPreferences.getValue(
					key + "[categories]", "");
			// Update behaviour is read per article from portletPreferences, so it always follows
			// the current preference values.
			boolean updatePermissions = GetterUtil.getBoolean(
			        portletPreferences.getValue(
			        		"updatePermissions", "false"));
	    	boolean updateAssets = GetterUtil.getBoolean(
		        portletPreferences.getValue(
		        		"updateAssets", "false"));
	    	boolean updateJournalsTitleDescription = GetterUtil.getBoolean(
		        portletPreferences.getValue(
		        		"updateJournalsTitleDescription", "false"));
	    	boolean updateJournalStatus = GetterUtil.getBoolean(
		        portletPreferences.getValue(
		        		"updateJournalStatus", "false"));
	    	boolean journalArticleMappingDescription = GetterUtil.getBoolean(
		        portletPreferences.getValue(
		        		"journalArticleMappingDescription", "true"));
	    	String liferayVersion = portletPreferences.getValue(
	    	        "liferayVersion", "liferay61");
	    	// Lookups search the site, then its parent, then the company group. This matches where
	    	// structures and templates may have been created when they were managed in a parent
	    	// group.
	    	long[] groupIds = new long[] {groupId, parentGroupId, companyGroupId};
			// Keeps the backup author id for the registry typeSettings before userId is replaced
			// by the imported user's id.
			long userIdOrig = userId;
			JournalArticle journalArticle = null;
			//-------------------------------------------------------------
			if(!journalArticleMappingDescription) {
				// With journalArticleMappingDescription false the backup description is dropped,
				// although the structure mapping can still supply one later.
				description = "";
			}
			// The friendly URL is normalized once and reused for the friendlyURLMap, the
			// articleURL and the registry typeSettings.
			urlTitle = FriendlyURLNormalizerUtil.normalizeWithEncoding(urlTitle);
			// Title, description and friendly URL are parsed into per-locale maps. The structure
			// mapping below may add to or replace their entries.
			Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
			Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
			Map<Locale, String> friendlyURLMap = LocalizationUtil.getLocalizationMap(urlTitle);
			// The backup templateId is kept for the registry entry before a "[templateId]"
			// preference override or the in-parent rule replaces it.
			String templateIdBackup = templateId;
			templateId = (Validator.isNotNull(fieldDefaultTemplateId))?fieldDefaultTemplateId:templateId;
			String info = "JournalArticle {" + "articleId: " + articleId + ", urlTitle: " + urlTitle + " }";
			// Layouts are matched by their backup uuid stored as a registry type setting, searched
			// only in groupId. With no match the article's layoutUuid is cleared below.
			Layout layout = (Validator.isNotNull(layoutUuid))?
					(Layout) RegistryEntryUtil.getEntityByTypeSettingKey(
							new long[] {groupId}, "uuid", layoutUuid, Layout.class.getName()):
								null;
			long ddmStructureId = 0;
			String ddmTemplateKey = "";
			// Validator.isNotNull treats 0 as null, so missing dates stay null and are passed as
			// null to add and update.
			Date displayDate = (Validator.isNotNull(displayDateTime))?
					DateUtil.newDate(displayDateTime):
						null;
			Date createDate = (Validator.isNotNull(createDateTime))?
					DateUtil.newDate(createDateTime):
						null;
			Date modifiedDate = (Validator.isNotNull(modifiedDateTime))?
					DateUtil.newDate(modifiedDateTime):
						null;
			Date expirationDate = (Validator.isNotNull(expirationDateTime))?
					DateUtil.newDate(expirationDateTime):
						null;
			// Replaces the backup layout uuid with the uuid of the imported layout, or "" when
			// none was resolved. The display page step at the end depends on this value.
			layoutUuid = (Validator.isNotNull(layout))?layout.getUuid():"";
			// For "liferay52" backups every present date is moved forward one hour, for example a
			// display date of 10:00 becomes 11:00.
			if(Objects.equals(liferayVersion, "liferay52")) {
				if(Validator.isNotNull(displayDate))
					displayDate = DateUtils.addHours(displayDate, 1);
				if(Validator.isNotNull(createDate))
					createDate = DateUtils.addHours(createDate, 1);
				if(Validator.isNotNull(modifiedDate))
					modifiedDate = DateUtils.addHours(modifiedDate, 1);
				if(Validator.isNotNull(expirationDate))
					expirationDate = DateUtils.addHours(expirationDate, 1);
			}
			// smallImage
			if(Validator.isNotNull(smallImageId) && Validator.isNull(smallImageURL)) {
				// Three cases: an image id without URL is rebuilt from the backup images folder
				// into a document entry, whose id replaces smallImageId; a URL is resolved against
				// the documents backup; otherwise nothing changes.
				DLFileEntry dlFileEntry = JournalUtil.buildJournalImageToDLFileEntry(
						groupId, smallImageId, 
						backupImagesFolder, journalImagesFolderId, serviceContext);
				if(Validator.isNull(dlFileEntry)) {
					smallImageId = 0;
				} else {
					smallImageId = dlFileEntry.getFileEntryId();
					smallImageURL = "";
				}
			} else if(Validator.isNotNull(smallImageURL)) {
				// The info string plus "[smallImageURL]" tags any message DLFileEntryUtil produces
				// about this lookup with the article's id and URL title.
				DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntry(
						groupId, smallImageURL, jsonDocuments, info + "[smallImageURL]");
				if(Validator.isNotNull(dlFileEntry)) {
					smallImageId = dlFileEntry.getFileEntryId();
				} else if( StringUtil.startsWith(smallImageURL, "/documents") ) {
					smallImageURL = "";
				}
			}
			// articleURL / friendlyURLMap
			String articleURL = urlTitle;
			if(_log.isTraceEnabled()) {
				_log.trace("IMPORT key: " + key);
				_log.trace("IMPORT fieldDefaultImage: " + fieldDefaultImage);
				_log.trace("IMPORT fieldDefaultTitle: " + StringUtil.merge(fieldDefaultTitles));
				_log.trace("IMPORT fieldDefaultDescription: " + fieldDefaultDescription);
				_log.trace("IMPORT fieldDefaultTemplateId: " + fieldDefaultTemplateId);
				_log.trace("IMPORT fieldDefaultCategories: " + fieldDefaultCategories);
				_log.trace("IMPORT titleMap: " + titleMap.get(locale));
				_log.trace("IMPORT descriptionMap: " + descriptionMap.get(locale));
				_log.trace("IMPORT friendlyURLMap: " + friendlyURLMap.get(locale));
				// dates
				_log.trace("IMPORT displayDate: " + displayDate);
				_log.trace("IMPORT expirationDate: " + expirationDate);
				_log.trace("IMPORT layoutUuid: " + layoutUuid);
				_log.trace("IMPORT smallImageURL: " + smallImageURL);
				_log.trace("IMPORT smallImageFile: " + smallImageFile);
				_log.trace("IMPORT assetEntryBackup: " + assetEntryBackup);
			}
			//--------------------------------------------------------------------
			// userId / ddmStructureId / ddmTemplateKey
			User user = (User) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					groupIds, 
					String.valueOf(userId), 
					User.class.getName());
			// Authors are remapped through users imported earlier. Unknown authors fall back to
			// scopeUserId, the importing user.
			if(Validator.isNotNull(user)) {
				userId = user.getUserId();
			} else {
				userId = scopeUserId;
			}
			// Articles with a structure take the mapping path. Those without one fall back to the
			// company's BASIC-WEB-CONTENT structure in the else branch.
			if(Validator.isNotNull(structureId)) {
				DDMStructure ddmStructure = (DDMStructure) RegistryEntryUtil.getEntityByRegistryEntryOldId(
						groupIds,
						String.valueOf(structureId),
						DDMStructure.class.getName());
				// Structure resolution tries, in order: the backup id as registry old id; the
				// backup id as a "structureKey" type setting; and the backup id inside the
				// "structureIds" list that importStructure keeps for merged structures.
				if(Validator.isNull(ddmStructure)) {
					// by structureKey
					ddmStructure = (DDMStructure) RegistryEntryUtil.getEntityByTypeSettingKey(
							groupIds, 
							"structureKey", 
							structureId, 
							DDMStructure.class.getName());
				}
				if(Validator.isNull(ddmStructure)) {
					// by structureIds
					ddmStructure = (DDMStructure) RegistryEntryUtil.getEntityByTypeSettingKeyArray(
							groupIds, 
							"structureIds", 
							structureId, 
							DDMStructure.class.getName());
				}
				// When structures and templates are managed in the parent, the template is looked
				// up by the new structure's id as a string instead of the backup templateId.
				templateId = (manageStructuresTemplatesInParent)?
						String.valueOf(ddmStructure.getStructureId()):
							templateId;
				// Template resolution tries the registry old id, then the "templateKey" type
				// setting, then the structure's first template.
				DDMTemplate ddmTemplate = (DDMTemplate) RegistryEntryUtil.getEntityByRegistryEntryOldId(
						groupIds,
						templateId,
						DDMTemplate.class.getName());
				if(Validator.isNull(ddmTemplate)) {
					// by templateKey
					ddmTemplate = (DDMTemplate) RegistryEntryUtil.getEntityByTypeSettingKey(
							groupIds, 
							"templateKey", 
							templateId, 
							DDMTemplate.class.getName());
				}
				// The fallback to the first template lets an article import even when its own
				// template was not imported, as long as its structure has at least one template.
				if(Validator.isNull(ddmTemplate) && Validator.isNotNull(ddmStructure) && 
					Validator.isNotNull(ddmStructure.getTemplates()) && 
					!ddmStructure.getTemplates().isEmpty()) {
					// load default template
					ddmTemplate = ddmStructure.getTemplates().get(0);
				}
				// Estructuras / Plantillas
				if(Validator.isNull(ddmStructure)) {
					// A missing structure or template aborts this article. The message names the
					// id and the searched group ids, and the exception is recorded in importErrors
					// by the catch below.
					throw new Exception("Estructura (" + structureId + ") del art\u00c3\u00adculo no encontrada {"  
							+ "groupIds: " + StringUtil.merge(groupIds) + "}");
				}
				if(Validator.isNull(ddmTemplate)) {
					throw new Exception("Plantilla (" + templateId + ") del art\u00c3\u00adculo no encontrada {"  
							+ "groupIds: " + StringUtil.merge(groupIds) + "}");
				}
				// Both values come from entities that the checks above have already found, so they
				// are never the 0 or "" fallback here.
				ddmStructureId = (Validator.isNotNull(ddmStructure))?ddmStructure.getStructureId():0;
				ddmTemplateKey = (Validator.isNotNull(ddmTemplate))?ddmTemplate.getTemplateKey():"";
				// map JSONObject
				JournalArticleFieldMap journalArticleFieldMap = 
						JournalUtil.getJournalArticleFieldMap(
								serviceContext.getUserId(), groupId, 
								content, 
								languageId, 
								fieldDefaultImage, 
								fieldDefaultTitles, 
								fieldDefaultDescription, 
								fieldDefaultCategories, 
								checkStructure, 
								ddmStructure, 
								journalArticleDLFolderFields, 
								jsonDocuments, jsonLayouts, 
								backupImagesFolder, 
								journalImagesFolderId,
								info,
								locale, serviceContext);
				// The field map returns the converted content plus optional image, title,
				// description and categories taken from the fields named in the preference
				// overrides.
				content = journalArticleFieldMap.getContent();
				_log.trace("content PRE: " + content);
				// A mapped image is used only when the article has no small image URL of its own.
				if(Validator.isNull(smallImageURL) && 
						Validator.isNotNull(journalArticleFieldMap.getImage())) {
					smallImageURL = journalArticleFieldMap.getImage();
				}
				// A mapped title is merged into titleMap and replaces the backup title for the
				// locales it contains. Without one, a leading structure-name prefix is stripped
				// instead.
				if(Validator.isNotNull(journalArticleFieldMap.getTitle())) {
					_log.trace("journalArticleFieldMap titleMap: " + journalArticleFieldMap.getTitle());
					titleMap.putAll(journalArticleFieldMap.getTitle());
				} else if (Validator.isNotNull(ddmStructure)) {
					// quitar el nombre de la estructura del inicio del titulo
					String titleLocale = titleMap.get(locale);
					// Two prefix forms are removed, with and without spaces. For example, with
					// structure name "News", "News :: Launch" and "News::Launch" both become
					// "Launch" in the request locale.
					String agreement1 = ddmStructure.getName(locale) + " :: ";
					String agreement2 = ddmStructure.getName(locale) + "::";
					if(StringUtil.startsWith(titleLocale, agreement1)) {
						titleLocale = StringUtil.extractLast(titleLocale, agreement1);
						titleMap.put(locale, titleLocale);
					}
					if(StringUtil.startsWith(titleLocale, agreement2)) {
						titleLocale = StringUtil.extractLast(titleLocale, agreement2);
						titleMap.put(locale, titleLocale);
					}
				}
				// A mapped description is used only when the backup has none for the request
				// locale.
				if(Validator.isNull(descriptionMap.get(locale)) && Validator.isNotNull(journalArticleFieldMap.getDescription()))
					descriptionMap.putAll(journalArticleFieldMap.getDescription());
				// Mapped categories are appended to those already on the shared ServiceContext, so
				// they are applied together with any categories the context already carried.
				if(Validator.isNotNull(journalArticleFieldMap.getCategories()) && !ArrayUtil.isEmpty(journalArticleFieldMap.getCategories())) {
					long[] assetCategoryIds = serviceContext.getAssetCategoryIds();
					assetCategoryIds = ArrayUtil.append(
							new long[][] {assetCategoryIds, journalArticleFieldMap.getCategories()});
					serviceContext.setAssetCategoryIds(assetCategoryIds);
				}
				if(_log.isTraceEnabled()) {
					_log.trace("smallImageURL: " + smallImageURL);
					_log.trace("journalArticleFieldMap {smallImageURL: " + journalArticleFieldMap.getImage() + "}");
					_log.trace("journalArticleFieldMap {title: " + journalArticleFieldMap.getTitle() + "}");
					_log.trace("journalArticleFieldMap {description: " + journalArticleFieldMap.getDescription() + "}");
				}
			} else {
				// by default
				DDMStructure ddmStructureBasicWebContent = 
						DDMStructureLocalServiceUtil.fetchStructure(
								companyGroupId, classNameId, "BASIC-WEB-CONTENT");
				// Unstructured articles use the company-level BASIC-WEB-CONTENT structure and its
				// first template. Their content goes through JournalUtil.getStaticContent with the
				// documents backup.
				DDMTemplate ddmTemplateBasicWebContent = 
						ddmStructureBasicWebContent.getTemplates().get(0);
				content = JournalUtil.getStaticContent(groupId, content, languageId, jsonDocuments, info);
				ddmStructureId = ddmStructureBasicWebContent.getStructureId();
				ddmTemplateKey = ddmTemplateBasicWebContent.getTemplateKey();
			}
			// shorten en titleMap
			Map<Locale, String> titleMapShort = new HashMap<Locale, String>();
			// Each localized title is cut to at most 400 characters with an empty suffix, so a
			// 450-character title keeps its first 400.
			for(Map.Entry<Locale, String> entry : titleMap.entrySet()) {
				titleMapShort.put(
						entry.getKey(), 
						StringUtil.shorten(entry.getValue(), 400, ""));
			}
			titleMap = titleMapShort;
			
			_log.trace("content POST: " + content);
			// Check	
			journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					new long[] {groupId}, 
					String.valueOf(articleId), 
					JournalArticle.class.getName());
			//--------------------------------------------------------------------
			if(Validator.isNull(journalArticle)) {
				// count starts at the zero-based loop index, so ++count shows the 1-based
				// position: the first article logs "(1 de total)".
				_log.debug("Importando articulo [NEW]: " + 
						"{articleId, " + articleId + ", " +
								"urlTitle: " + urlTitle + "} " +	
								"(" + ++count + " de " + total + ")");
				// Add Article
				journalArticle = JournalUtil.addArticle(
						userId, 
						groupId, 
						timeZone, 
						locale, 
						serviceContext, 
						ddmStructureId, 
						ddmTemplateKey, 
						titleMap, 
						descriptionMap, 
						friendlyURLMap, 
						content, 
						displayDate, 
						expirationDate, 
						createDate,
						modifiedDate,
						layoutUuid, 
						articleURL, 
						smallImageURL, smallImageFile, smallImageId, null,
						approved);
				// RegistryEntry
		        UnicodeProperties typeSettings = new UnicodeProperties();
		        // add additionalAttributes
		        typeSettings.setProperty("uuid", uuid);
		        // The registry entry keeps the backup ids and URL title. The "entryId" stored
		        // below is what the "{ddm-article[...]}" replacement in importContents matches on.
		        typeSettings.setProperty("articleId", articleId);
		        typeSettings.setProperty("templateId", templateIdBackup);
		        typeSettings.setProperty("urlTitle", urlTitle);
		        typeSettings.setProperty("userId", String.valueOf(userIdOrig));
		        // Asset entry data is stored only when the assets backup had an entry for this
		        // article's resourcePrimKey.
		        if(Validator.isNotNull(assetEntryBackup)) {
			        typeSettings.setProperty("entryId", String.valueOf(assetEntryBackup.getEntryId()));
			        typeSettings.setProperty("classUuid", String.valueOf(assetEntryBackup.getClassUuid()));
		        }
				// The registry pairs the backup articleId with the new articleId and primary key.
				// A later run then finds the article and takes the update branch instead of adding
				// it again.
				RegistryEntryLocalServiceUtil.addRegistryEntry(
						groupId, 
						articleId,
						journalArticle.getArticleId(),
						journalArticle.getId(),
						journalArticle.getUuid(),
						JournalArticle.class.getName(),
						typeSettings.toString(),
						serviceContext);
			} else {
				// For an existing article, updateAssets takes precedence over
				// updateJournalsTitleDescription, which takes precedence over updateJournalStatus.
				// With all three off the article is only logged.
				RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(
						journalArticle.getGroupId(),
						String.valueOf(journalArticle.getArticleId()),
						JournalArticle.class.getName());
				if(_log.isTraceEnabled()) {
					_log.trace("scopeUserId: " + scopeUserId);
					_log.trace("userId: " + userId);
					_log.trace("updateAssets: " + updateAssets);
					_log.trace("updatePermissions: " + updatePermissions);
					_log.trace("getAssetCategoryIds: " + StringUtil.merge(serviceContext.getAssetCategoryIds()));
				}
				// A full update rewrites content, titles, dates, layout and small image from the
				// backup, using the same mapped values as a new article.
				if(updateAssets) {
					_log.debug("Importando articulo [UPDATE]: " + 
							"{urlTitle: " + urlTitle + ", " +
									"articleId: " + articleId + "}" +
									" (" + ++count + " de " + total + ")");
					// UPDATE
					journalArticle = JournalUtil.updateArticle(
							userId,
							groupId,
							scopeUserId, 
							timeZone, 
							locale,
							null, 
							serviceContext,
							journalArticle,
							titleMap,
							descriptionMap, 
							friendlyURLMap, 
							content, 
							displayDate, 
							expirationDate, 
							layoutUuid, 
							articleURL, 
							smallImageURL, smallImageFile, smallImageId, null,
							approved);
					// permisos de Invitado
					if(updatePermissions) {
						// Only the VIEW action on this individual article is set or removed for
						// the role passed as roleId.
						String actionId = ActionKeys.VIEW;
				        int scope = ResourceConstants.SCOPE_INDIVIDUAL;
						String primKey = String.valueOf(journalArticle.getResourcePrimKey());
						String className = JournalArticle.class.getName();
						if(_log.isTraceEnabled()) {
							_log.trace("updatePermissions: " + serviceContext.isAddGuestPermissions());
							_log.trace("primKey: " + primKey);
						}
						// The ServiceContext's guest flag decides the outcome: true grants VIEW to
						// the role and false removes it, so permissions follow the current context
						// on every update.
						if(serviceContext.isAddGuestPermissions()) {
							ResourcePermissionLocalServiceUtil.setResourcePermissions(
									companyId, 
									className,
									scope, 
									primKey, 
									roleId, 
									new String[] {actionId});
						} else {
							ResourcePermissionLocalServiceUtil.removeResourcePermission(
									companyId, 
									className,
									scope, 
									primKey, 
									roleId, 
									actionId);
						}
					}
				} else if(updateJournalsTitleDescription) {
					// Update only title / description
			        JournalArticleLocalServiceUtil.updateArticle(
			        		journalArticle.getUserId(),
			        		journalArticle.getGroupId(),
				            journalArticle.getFolderId(),
				            journalArticle.getArticleId(),
				            journalArticle.getVersion(), 
				            titleMap,
				            descriptionMap,
				            journalArticle.getContent(),
				            journalArticle.getLayoutUuid(),
				            serviceContext);
					// This update writes the new titles and descriptions and keeps the stored
					// content and layout uuid.
					_log.debug("Importando articulo [UPDATE]: " + 
							"{urlTitle: " + urlTitle + ", " +
									"articleId: " + articleId + "}" +
									" (" + ++count + " de " + total + ")");
				} else if(updateJournalStatus) {
					// An article marked not approved in the backup is set to draft status directly
					// on the entity, without a workflow step.
					if(!approved) {
						journalArticle.setStatus(WorkflowConstants.STATUS_DRAFT);
						JournalArticleLocalServiceUtil.updateJournalArticle(
								journalArticle);
						_log.debug("Importando articulo [UPDATE]: " + 
								"{urlTitle: " + urlTitle + ", " +
										"articleId: " + articleId + "}" +
										" (" + ++count + " de " + total + ")");
					} else if(Validator.isNotNull(expirationDate)) {
						// The current time is taken in the import's time zone and locale and
						// compared with the backup expiration date.
						java.util.Calendar currentCalendar = java.util.Calendar.getInstance(timeZone, locale);
						Date currentDate = currentCalendar.getTime();
						journalArticle.setExpirationDate(expirationDate);
						// A past expiration both stores the date and sets STATUS_EXPIRED. For
						// example, an expiration date of yesterday expires the article, while a
						// future date is only stored.
						if(DateUtil.compareTo(expirationDate, currentDate) < 0) {
							journalArticle.setStatus(WorkflowConstants.STATUS_EXPIRED);
						}
						JournalArticleLocalServiceUtil.updateJournalArticle(
								journalArticle);
					}
				} else {
					_log.debug("Importando articulo [-]: " + 
							"{urlTitle: " + urlTitle + ", " +
									"articleId: " + articleId + "}" +
									" (" + ++count + " de " + total + ")");
				}
			}
			// set Display Page
			if(Validator.isNotNull(layoutUuid)) {
				// The display page is recreated whenever the article has a resolved layout: an
				// existing entry is deleted first, and the new entry is always TYPE_SPECIFIC with
				// page template entry id 0.
				AssetDisplayPageEntry assetDisplayPageEntry  = 
						AssetDisplayPageEntryLocalServiceUtil.fetchAssetDisplayPageEntry(
								journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey());
				if(Validator.isNull(assetDisplayPageEntry)) {
					long layoutPageTemplateEntryId = 0;
					AssetDisplayPageEntryLocalServiceUtil.addAssetDisplayPageEntry(
						scopeUserId,
						journalArticle.getGroupId(), 
						classNameId,
						journalArticle.getResourcePrimKey(), 
						layoutPageTemplateEntryId, // 0 default
						AssetDisplayPageConstants.TYPE_SPECIFIC, 
						serviceContext);
				} else {
					AssetDisplayPageEntryLocalServiceUtil.deleteAssetDisplayPageEntry(
							journalArticle.getGroupId(), classNameId, journalArticle.getResourcePrimKey());
					long layoutPageTemplateEntryId = 0;
					AssetDisplayPageEntryLocalServiceUtil.addAssetDisplayPageEntry(
						scopeUserId,
						journalArticle.getGroupId(), 
						classNameId,
						journalArticle.getResourcePrimKey(), 
						layoutPageTemplateEntryId, // 0 default
						AssetDisplayPageConstants.TYPE_SPECIFIC, 
						serviceContext);
				}
			}
			// Reaching this point means the article was added, updated or left unchanged without
			// errors.
			return true;
		} catch (Exception e) {
	        // Errors are identified by URL title and backup articleId, and the full stack trace is
	        // merged into the ImportError.
	        String message = "{urlTitle: " + urlTitle + ", articleId: " + articleId + "}";
			ImportError importError = new ImportError(
					ImportError.ERROR,
					JournalArticle.class.getName(), 
					message, 
					e.getMessage(), 
					"", 
					StringUtil.merge(e.getStackTrace()));
			// Errors are kept in the shared ImportsUtil.importErrors list so the import continues
			// and failures can be listed together afterwards.
			ImportsUtil.importErrors.add(importError);
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Import tag.
	 *
	 * @param groupId the group id
	 * @param parentGroupId the parent group id
	 * @param companyGroupId the company group id
	 * @param userId the user id
	 * @param languageId the language id
	 * @param tagObj the tag obj
	 * @param tagsImportMap the tags import map
	 * @param manageStructuresTemplatesGlobalInParent the manage structures templates global in parent
	 * @param serviceContext the service context
	 */
	public static void importTag(
			long groupId, long parentGroupId, long companyGroupId,
			long userId,
			String languageId,
			JSONObject tagObj, 
			Map<Long, Long> tagsImportMap,
			boolean manageStructuresTemplatesGlobalInParent,
			ServiceContext serviceContext) {
		// Import
		long tagId = tagObj.getLong("tagId");
		// Tags are matched only by backup tagId through the registry. The name is used only when a
		// new tag is added.
		String name = tagObj.getString("name");
		// Other Vars
		AssetTag assetTag = null;
		// The lookup covers the site, its parent and the company group, so a tag already imported
		// into any of them is reused.
		long[] groupIds = new long[] {groupId, parentGroupId, companyGroupId};
		try {
			assetTag = (AssetTag) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					groupIds,
					String.valueOf(tagId),
					AssetTag.class.getName());
			// With the global in-parent flag set, new tags and their registry entries go to
			// parentGroupId.
			groupId = (manageStructuresTemplatesGlobalInParent)?parentGroupId:groupId;
			// ADD
			if(Validator.isNull(assetTag)) {
				_log.debug("Importando etiqueta [NEW]: " + 
						"{name: " + name + "}");
				// The registry entry for a tag carries no typeSettings, only the old and new ids
				// and the new uuid.
				assetTag = AssetTagLocalServiceUtil.addTag(
						userId, 
						groupId, 
						name,
						serviceContext);
				// RegistryEntry
				RegistryEntryLocalServiceUtil.addRegistryEntry(
						groupId, 
						String.valueOf(tagId),
						String.valueOf(assetTag.getTagId()),
						assetTag.getTagId(),
						assetTag.getUuid(),
						AssetTag.class.getName(),
		    			serviceContext);
			} else {
				_log.debug("Importando etiqueta [-]: " + 
						"{name: " + name + "}");
			}
			// tagsImportMap
			tagsImportMap.put(tagId, assetTag.getTagId());
		} catch (PortalException e) {
	        // Only PortalException is caught, and the tag is then left out of tagsImportMap.
	        String message = "{name: " + name + "}";
			ImportError importError = new ImportError(
					ImportError.ERROR,
					AssetTag.class.getName(), 
					message, 
					e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}
	
	/**
	 * Import category.
	 *
	 * @param groupId the group id
	 * @param parentGroupId the parent group id
	 * @param companyGroupId the company group id
	 * @param userId the user id
	 * @param locale the locale
	 * @param languageId the language id
	 * @param categoryObj the category obj
	 * @param vocabulariesImportMap the vocabularies import map
	 * @param categoriesImportMap the categories import map
	 * @param missingParentCategoryMap the missing parent category map
	 * @param classNameId the class name id
	 * @param manageStructuresTemplatesGlobalInParent the manage structures templates global in parent
	 * @param count the count
	 * @param total the total
	 * @param serviceContext the service context
	 */
	public static void importCategory(
			long groupId, long parentGroupId, long companyGroupId, long userId,
			Locale locale, String languageId,
			JSONObject categoryObj, 
			Map<Long, Long> vocabulariesImportMap,
			Map<Long, Long> categoriesImportMap,
			Map<Long, Long> missingParentCategoryMap,
			long classNameId,
			boolean manageStructuresTemplatesGlobalInParent,
			int count, int total,
			ServiceContext serviceContext) {
		// Import
		String uuid = categoryObj.getString("uuid");
		long vocabularyId = categoryObj.getLong("vocabularyId");
		long categoryId = categoryObj.getLong("categoryId");
		long parentCategoryId = categoryObj.getLong("parentCategoryId");
		String name = categoryObj.getString("name");
		String title = categoryObj.getString("title");
		String description = categoryObj.getString("description");
		// Other Vars
		Locale defaultLocale = LocaleUtil.getDefault(); 
		// Categories are resolved in the site, the parent group and then the company group, like
		// the other taxonomy items.
		long[] groupIds = new long[] {groupId, parentGroupId, companyGroupId};
		AssetCategory assetCategory = null;
		// Backups without a title fall back to the category name as title.
		title = (Validator.isNull(title))?name:title;
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		// default locale
		String titleDefaultLanguageId = LocalizationUtil.getDefaultLanguageId(title);
		// When the portal's default locale is missing from the title map, it is filled with the
		// title's own default-language value. The "&&&" marker and the second pass both rely on
		// that entry.
		Locale titleDefaultLocale = LocaleUtil.fromLanguageId(titleDefaultLanguageId);
		if(!titleMap.containsKey(defaultLocale)) {
			titleMap.put(defaultLocale, titleMap.get(titleDefaultLocale));
		}
		try {
			// missingParentCategory and newParentCategoryId decide where the category is created
			// now and whether it is deferred for re-parenting by the caller.
			boolean missingParentCategory = false;
			long newParentCategoryId = 0;
			String[] categoryProperties = new String[0];
			// vocabularyId
			AssetVocabulary assetVocabulary = 
					(AssetVocabulary) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							groupIds, 
							String.valueOf(vocabularyId), 
							AssetVocabulary.class.getName());
			// A category whose vocabulary was never imported fails here with a PortalException. It
			// is recorded as an error and left out of categoriesImportMap.
			if(Validator.isNull(assetVocabulary)) {
				throw new PortalException("AssetVocabulary NOT FOUND");
			}
			vocabularyId = assetVocabulary.getVocabularyId();
			// parentCategoryId
			if(categoriesImportMap.containsKey(parentCategoryId)) {
				// A parent imported earlier in this run is used directly.
				newParentCategoryId = categoriesImportMap.get(parentCategoryId);
			} else if(Validator.isNotNull(parentCategoryId)) {
				// A non-zero parent not yet imported puts the category at the top level for now
				// and tags its default-locale title. For example, category 42 titled "Sports"
				// becomes "Sports&&&42" until the caller's second pass.
				missingParentCategory = true;
				newParentCategoryId = 0;
				// añadir &&& + categoryId al title
				title = titleMap.get(defaultLocale);
				titleMap.remove(defaultLocale);
				titleMap.put(defaultLocale, title + "&&&" + categoryId);
			}
			// groupId
			groupId = (manageStructuresTemplatesGlobalInParent)?parentGroupId:groupId;
			// Check
			assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					groupIds,
					String.valueOf(categoryId), 
					AssetCategory.class.getName());
			// Without a registry match, an existing category with the same name, parent and
			// vocabulary in the target group is adopted and registered, so repeated runs do not
			// duplicate it.
			if(Validator.isNull(assetCategory)) {
				assetCategory = 
					AssetCategoryLocalServiceUtil.fetchCategory(
						groupId, 
						newParentCategoryId, 
						name, 
						vocabularyId);
				if(Validator.isNotNull(assetCategory)) {
					// RegistryEntry
					RegistryEntryLocalServiceUtil.addRegistryEntry(
							groupId, 
							String.valueOf(categoryId),
							String.valueOf(assetCategory.getCategoryId()),
							assetCategory.getCategoryId(),
							assetCategory.getUuid(),
							AssetCategory.class.getName(),
			    			serviceContext);
				}
			}
			// ADD
			if(Validator.isNull(assetCategory)) {
				// Guest permissions are turned on in the shared ServiceContext. They remain on for
				// every later call that uses the same context.
				serviceContext.setAddGuestPermissions(true);
				_log.debug("Importando categoria [NEW]: " + 
						"{name: " + name + ", categoryId: " + categoryId + ", vocabularyId: " + vocabularyId + "}" +
						" (" + ++count + " de " + total + ")");
				// New categories are added with an empty first argument, the localized title and
				// description maps, no properties and the resolved vocabulary and parent.
				assetCategory = AssetCategoryLocalServiceUtil.addCategory(
						"", 
						userId, 
						groupId, 
						newParentCategoryId, 
						titleMap, 
						descriptionMap, 
						vocabularyId, 
						categoryProperties, 
						serviceContext);
				// RegistryEntry
		        UnicodeProperties typeSettings = new UnicodeProperties();
		        // add additionalAttributes
		        typeSettings.setProperty("uuid", uuid);
				RegistryEntryLocalServiceUtil.addRegistryEntry(
						groupId, 
						String.valueOf(categoryId), 
						String.valueOf(assetCategory.getCategoryId()),
						assetCategory.getCategoryId(),
						assetCategory.getUuid(),
						AssetCategory.class.getName(),
		    			typeSettings.toString(),
		    			serviceContext);
			} else {
				_log.debug("Importando categoria [-]: " + 
						"{name: " + name + "}");
			}
			// Deferred categories are recorded by their new id, together with the backup parent id
			// that the caller resolves once every category exists.
			if(missingParentCategory) {
				missingParentCategoryMap.put(assetCategory.getCategoryId(), parentCategoryId);
			}
			// categoriesImportMap
			categoriesImportMap.put(categoryId, assetCategory.getCategoryId());
		} catch (PortalException e) {
	        // The error message carries name, backup categoryId and vocabularyId, with
	        // vocabularyId already remapped when the vocabulary was found.
	        String message = "{name: " + name + ", categoryId: " + categoryId + ", vocabularyId: " + vocabularyId + "}";
			ImportError importError = new ImportError(
					ImportError.ERROR,
					AssetCategory.class.getName(), 
					message, 
					e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}
	
	/**
	 * Import vocabulary.
	 *
	 * @param groupId the group id
	 * @param parentGroupId the parent group id
	 * @param companyGroupId the company group id
	 * @param userId the user id
	 * @param languageId the language id
	 * @param vocabularyObj the vocabulary obj
	 * @param vocabulariesImportMap the vocabularies import map
	 * @param classNameId the class name id
	 * @param manageStructuresTemplatesGlobalInParent the manage structures templates global in parent
	 * @param serviceContext the service context
	 */
	public static void importVocabulary(
			long groupId, long parentGroupId, long companyGroupId, long userId,
			String languageId,
			JSONObject vocabularyObj, 
			Map<Long, Long> vocabulariesImportMap,
			long classNameId,
			boolean manageStructuresTemplatesGlobalInParent,
			ServiceContext serviceContext) {
		// Import
		String uuid = vocabularyObj.getString("uuid");
		// Vocabularies are matched by backup vocabularyId through the registry, and then by name
		// in the target group.
		long vocabularyId = vocabularyObj.getLong("vocabularyId");
		String name = vocabularyObj.getString("name");
		String title = vocabularyObj.getString("title");
		String description = vocabularyObj.getString("description");
		String settings = vocabularyObj.getString("settings");
		// Other Vars
		Locale defaultLocale = LocaleUtil.getDefault(); 
		long[] groupIds = new long[] {groupId, parentGroupId, companyGroupId};
		AssetVocabulary assetVocabulary = null;
		// Backups without a title fall back to the vocabulary name.
		title = (Validator.isNull(title))?name:title;
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		// default locale
		String titleDefaultLanguageId = LocalizationUtil.getDefaultLanguageId(title);
		Locale titleDefaultLocale = LocaleUtil.fromLanguageId(titleDefaultLanguageId);
		// Same default-locale fill as for categories, so the new vocabulary has a title in the
		// portal's default locale.
		if(!titleMap.containsKey(defaultLocale)) {
			titleMap.put(defaultLocale, titleMap.get(titleDefaultLocale));
		}
		try {
			// The backup settings are discarded and new vocabularies are always created with empty
			// settings.
			settings = "";
			// groupId
			groupId = (manageStructuresTemplatesGlobalInParent)?parentGroupId:groupId;
			assetVocabulary = (AssetVocabulary) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					groupIds, 
					String.valueOf(vocabularyId), 
					AssetVocabulary.class.getName());
			if(Validator.isNull(assetVocabulary)) {
				// Adopting an existing vocabulary of the same name and registering it links later
				// categories to it instead of creating a duplicate.
				assetVocabulary = 
					AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(groupId, name);
				if(Validator.isNotNull(assetVocabulary)) {
					// RegistryEntry
					RegistryEntryLocalServiceUtil.addRegistryEntry(
							groupId, 
							String.valueOf(vocabularyId),
							String.valueOf(assetVocabulary.getVocabularyId()),
							assetVocabulary.getVocabularyId(),
							assetVocabulary.getUuid(),
							AssetVocabulary.class.getName(),
			    			serviceContext);
				}
			}
			// ADD
			if(Validator.isNull(assetVocabulary)) {
				// Like categories, new vocabularies switch guest permissions on in the shared
				// ServiceContext.
				serviceContext.setAddGuestPermissions(true);
				_log.debug("Importando vocabulario [NEW]: " + 
						"{name: " + name + "}");
				assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(
						userId, 
						groupId, 
	                    name,
	                    titleMap,
	                    descriptionMap,
	                    settings, 
	                    serviceContext);
				// RegistryEntry
		        UnicodeProperties typeSettings = new UnicodeProperties();
		        // Add additionalAttributes
		        typeSettings.setProperty("uuid", uuid);
				// The stored uuid lets the backup vocabulary be traced from its registry entry.
				RegistryEntryLocalServiceUtil.addRegistryEntry(
						groupId, 
						String.valueOf(vocabularyId), 
						String.valueOf(assetVocabulary.getVocabularyId()),
						assetVocabulary.getVocabularyId(),
						assetVocabulary.getUuid(),
						AssetVocabulary.class.getName(),
		    			typeSettings.toString(),
		    			serviceContext);
			} else {
				_log.debug("Importando vocabulario [-]: " + 
						"{name: " + name + "}");
			}
			// vocabulariesImportMap
			vocabulariesImportMap.put(vocabularyId, assetVocabulary.getVocabularyId());
		} catch (PortalException e) {
	        // A failed vocabulary is left out of vocabulariesImportMap, and its categories later
	        // fail the registry lookup in importCategory.
	        String message = "{name: " + name + "}";
			ImportError importError = new ImportError(
					ImportError.ERROR,
					AssetVocabulary.class.getName(), 
					message, 
					e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}

	/**
	 * Import ADT.
	 *
	 * @param groupId the group id
	 * @param parentGroupId the parent group id
	 * @param companyGroupId the company group id
	 * @param scopeGroupId the scope group id
	 * @param userId the user id
	 * @param languageId the language id
	 * @param templateObj the template obj
	 * @param resourceClassNameId the resource class name id
	 * @param count the count
	 * @param total the total
	 * @param templateLanguage the template language
	 * @param liferayVersion the liferay version
	 * @param serviceContext the service context
	 */
	public static void importADT(
			long groupId, long parentGroupId, long companyGroupId, 
			long scopeGroupId, long userId,
			String languageId,
			JSONObject templateObj, 
			long resourceClassNameId,
			int count, int total,
			String templateLanguage,
    	    String liferayVersion,
			ServiceContext serviceContext) {
		// initial Vars
		Locale defaultLocale = LocaleUtil.getDefault(); 
		// Group and guest permissions are forced on in the shared ServiceContext before each ADT.
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);
		// Import		
		String uuid = templateObj.getString("uuid");
		String templateId = templateObj.getString("templateId");
		String templateKey = templateObj.getString("templateKey");
		String name = templateObj.getString("name");
		String description = templateObj.getString("description");
		String langType = templateObj.getString("language");
		String script = templateObj.getString("script");
		// The backup classNameId belongs to the old portal. It is translated to the local id for
		// scopeGroupId before use, and 0 aborts the ADT.
		long classNameId = templateObj.getLong("classNameId");
		_log.trace("classNameId: " + classNameId);
		// Other Vars
		long[] groupIds = new long[] {groupId, parentGroupId, companyGroupId};
		DDMTemplate ddmTemplate = null;
		Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		long classPK = 0;
		// default locale
		String templateDefaultLanguageId = LocalizationUtil.getDefaultLanguageId(name);
		Locale templateDefaultLocale = LocaleUtil.fromLanguageId(templateDefaultLanguageId);
		// Ensures the portal default locale has a name, which is also what the log and error
		// messages read.
		if(!nameMap.containsKey(defaultLocale)) {
			nameMap.put(defaultLocale, nameMap.get(templateDefaultLocale));
		}
		classNameId = ClassNameUtil.convertClassNameId(scopeGroupId, classNameId);
		if(_log.isTraceEnabled()) {
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("templateId: " + templateId);
			_log.trace("classNameId: " + classNameId);
			_log.trace("templateKey: " + templateKey);
			_log.trace("templateDefaultLanguageId: " + templateDefaultLanguageId);
			_log.trace("templateDefaultLocale: " + templateDefaultLocale);
			_log.trace("classNameId: " + classNameId);
		}
    	// ADTs are created as display templates with an empty mode.
    	String type = "display";
		String mode = "";
		String language = langType;		
		try {
			if(Validator.isNull(classNameId)) {
				throw new Exception ("classNameId No encontrado");
			}
			// Keys ending in "-FTL" are only logged and never created or registered.
			if(StringUtil.endsWith(templateKey, "-FTL")) {
				_log.debug("Importando ADT [LIFERAY-DEFAULT]: " + 
						"{name: " + nameMap.get(LocaleUtil.getDefault()) + "}" +
						" (" + ++count + " de " + total + ")");
			} else {
				// The backup script goes through DDMTemplateUtil.buildXSL with no structure maps
				// before the existence check, but it is only stored when a new template is
				// created.
				String oldTemplateId = templateId;
				// buildXSL
				script = DDMTemplateUtil.buildXSL(script, null);
				// Check
				ddmTemplate = (DDMTemplate) RegistryEntryUtil.getEntityByRegistryEntryOldId(
						groupIds,
						String.valueOf(templateId),
						DDMTemplate.class.getName());
				// Existing ADTs are found by backup templateId in the registry and are never
				// updated.
				if(Validator.isNull(ddmTemplate)) {
					// A configured template language replaces the backup language for new ADTs
					// only.
					language = (Validator.isNotNull(templateLanguage))?templateLanguage:language;
					_log.debug("Importando ADT [NEW]: " + 
							"{name: " + nameMap.get(LocaleUtil.getDefault()) + ", groupId: " + groupId + "}" +
							" (" + ++count + " de " + total + ")");
					// ADTs have classPK 0 and use the PortletDisplayTemplate class name id passed
					// as resourceClassNameId.
					ddmTemplate = DDMTemplateLocalServiceUtil.addTemplate(
						userId,
						groupId, 
						classNameId, 
						classPK, 
						resourceClassNameId, 
						nameMap, 
						descriptionMap,
						type,
						mode,
						language,
						script, 
						serviceContext);
					// RegistryEntry
			        UnicodeProperties typeSettings = new UnicodeProperties();
			        // add additionalAttributes
			        typeSettings.setProperty("uuid", uuid);
			        // type "adt" marks the registry entry as an ADT, separate from journal
			        // templates registered by importTemplate.
			        typeSettings.setProperty("templateId", String.valueOf(oldTemplateId));
			        typeSettings.setProperty("templateKey", templateKey);
			        typeSettings.setProperty("name", ddmTemplate.getName());
			        typeSettings.setProperty("type", "adt");
					RegistryEntryLocalServiceUtil.addRegistryEntry(
							groupId, 
							String.valueOf(templateId),
							String.valueOf(ddmTemplate.getTemplateId()),
							ddmTemplate.getTemplateId(),
							ddmTemplate.getUuid(),
							DDMTemplate.class.getName(),
			    			typeSettings.toString(),
			    			serviceContext);
				} else {
					_log.debug("Importando ADT [-]: " + "{name: " + nameMap.get(LocaleUtil.getDefault()) + "}" +
								" (" + ++count + " de " + total + ")");
				}
			}
		} catch (Exception e) {
	        // Any exception, including the missing classNameId, is recorded with the
	        // default-locale name.
	        String message = "{name: " + nameMap.get(LocaleUtil.getDefault()) + "}";
			ImportError importError = new ImportError(
					ImportError.ERROR,
					DDMTemplate.class.getName(), 
					message, 
					e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}
	
	/**
	 * Import template.
	 *
	 * @param groupId the group id
	 * @param parentGroupId the parent group id
	 * @param companyGroupId the company group id
	 * @param userId the user id
	 * @param languageId the language id
	 * @param templateObj the template obj
	 * @param structuresImportMap the structures import map
	 * @param templatesImportMap the templates import map
	 * @param manageStructuresTemplatesInParent the manage structures templates in parent
	 * @param classNameId the class name id
	 * @param resourceClassNameId the resource class name id
	 * @param count the count
	 * @param total the total
	 * @param templateLanguage the template language
	 * @param adaptedScript the adapted script
	 * @param updateTemplates the update templates
	 * @param liferayVersion the liferay version
	 * @param serviceContext the service context
	 */
	public static void importTemplate(
			long groupId, long parentGroupId, long companyGroupId, long userId,
			String languageId,
			JSONObject templateObj, 
			Map<String, Long> structuresImportMap,
			Map<String, Long> templatesImportMap,
			boolean manageStructuresTemplatesInParent,
			long classNameId,
			long resourceClassNameId,
			int count, int total,
			String templateLanguage,
			String adaptedScript,
			boolean updateTemplates,
    	    String liferayVersion,
			ServiceContext serviceContext) {
		// initial Vars
		Locale defaultLocale = LocaleUtil.getDefault(); 
		// Group and guest permissions are forced on in the shared ServiceContext for each
		// template.
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);
		// Import		
		String uuid = templateObj.getString("uuid");
		// The backup templateId is the registry old id and the key for templatesImportMap.
		String templateId = templateObj.getString("templateId");
		String templateKey = templateObj.getString("templateKey");
		// 6.2: structureId from classPK
		String structureId = (Objects.equals(liferayVersion,"liferay62"))?
					templateObj.getString("classPK"):
						templateObj.getString("structureId");
		String name = templateObj.getString("name");
		String description = templateObj.getString("description");
		// 6.2 backups name the language and script "language" and "script", and older ones
		// "langType" and "xsl". In 6.2 the structure id is read from "classPK".
		String langType = (Objects.equals(liferayVersion,"liferay62"))?
					templateObj.getString("language"):
						templateObj.getString("langType");
		// Whichever field is read, the script is stored only after buildXSL, unless an adapted
		// script replaces it.
		String xsl = (Objects.equals(liferayVersion,"liferay62"))?
					templateObj.getString("script"):
						templateObj.getString("xsl");
		// Other Vars
		long[] groupIds = new long[] {groupId, parentGroupId, companyGroupId};
		DDMTemplate ddmTemplate = null;
		Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		long classPK = 0;
		// default locale
		String templateDefaultLanguageId = LocalizationUtil.getDefaultLanguageId(name);
		Locale templateDefaultLocale = LocaleUtil.fromLanguageId(templateDefaultLanguageId);
		if(!nameMap.containsKey(defaultLocale)) {
			nameMap.put(defaultLocale, nameMap.get(templateDefaultLocale));
		}
		_log.trace("groupIds: " + StringUtil.merge(groupIds));
		_log.trace("structureId: " + structureId);
		if(_log.isTraceEnabled()) {
			_log.trace("templateDefaultLanguageId: " + templateDefaultLanguageId);
			_log.trace("templateDefaultLocale: " + templateDefaultLocale);
		}
		// Structures are resolved by backup id in the registry, then inside the "structureIds"
		// list kept for structures that absorbed several backup ids.
		DDMStructure ddmStructure = (DDMStructure) RegistryEntryUtil.getEntityByRegistryEntryOldId(
				groupIds,
				structureId,
				DDMStructure.class.getName());
		if(Validator.isNull(ddmStructure)) {
			// by structureIds
			ddmStructure = (DDMStructure) RegistryEntryUtil.getEntityByTypeSettingKeyArray(
					groupIds, 
					"structureIds", 
					structureId, 
					DDMStructure.class.getName());
		}
		// The template's classPK is the new structure id, which ties the template to that
		// structure.
		if(Validator.isNotNull(ddmStructure)) {
			classPK = ddmStructure.getStructureId();
		}
		String type = "display";
    	String mode = "";
		String language = langType;		
		try {
			// A template without an imported structure is not created. The exception records it as
			// an error and it is left out of templatesImportMap.
			if(Validator.isNull(ddmStructure)) {
				throw new Exception ("DDMStructure no encontrado");
			} else {
				String oldTemplateId = templateId;
				// check
				groupId = (manageStructuresTemplatesInParent)?
								parentGroupId:groupId;
				// Field mappings recorded for this structure in ImportsUtil.ddmStructuresMap, if
				// any, let buildXSL convert the script against the structure's new field names.
				List<DDMStructureMap> ddmStructureMaps = 
						(ImportsUtil.ddmStructuresMap.containsKey(String.valueOf(structureId)))?
								ImportsUtil.ddmStructuresMap.get(String.valueOf(structureId)):
									null;
				// The lookup uses the original groupIds even after groupId has moved to the
				// parent, so an earlier import in either group is found.
				ddmTemplate = (DDMTemplate) RegistryEntryUtil.getEntityByRegistryEntryOldId(
						groupIds,
						String.valueOf(templateId),
						DDMTemplate.class.getName());
				if(Validator.isNull(ddmTemplate)) {
					// buildXSL - by structureIds / ddmStructureMaps
					// language
					String script = 
							(Validator.isNotNull(adaptedScript))?
									adaptedScript:
									DDMTemplateUtil.buildXSL(xsl, ddmStructureMaps);
					// The configured language applies only with an adapted script. A converted
					// backup script keeps its backup language.
					language = 
							(Validator.isNotNull(adaptedScript) && Validator.isNotNull(templateLanguage))?
									templateLanguage:language;
					_log.debug("Importando plantilla [NEW]: " + "{" +
								"name: " + nameMap.get(LocaleUtil.getDefault()) + ", groupId: " + groupId + "}" +
								" (" + ++count + " de " + total + ")");
					// New templates use the DDMStructure class name id and the JournalArticle
					// resource class name id passed in by the callers.
					ddmTemplate = DDMTemplateLocalServiceUtil.addTemplate(
						userId,
						groupId, 
						classNameId, 
						classPK, 
						resourceClassNameId,
						nameMap, 
						descriptionMap,
						type,
						mode,
						language,
						script, 
						serviceContext);
					// RegistryEntry
			        UnicodeProperties typeSettings = new UnicodeProperties();
			        // add additionalAttributes
			        typeSettings.setProperty("uuid", uuid);
			        typeSettings.setProperty("templateId", String.valueOf(oldTemplateId));
			        // Storing both the backup structureId and the new structure key lets templates
			        // be traced to their structure from the registry.
			        typeSettings.setProperty("structureId", String.valueOf(structureId));
			        typeSettings.setProperty("structureKey", ddmStructure.getStructureKey());
			        typeSettings.setProperty("templateKey", templateKey);
			        typeSettings.setProperty("name", ddmTemplate.getName());
					RegistryEntryLocalServiceUtil.addRegistryEntry(
							groupId, 
							String.valueOf(templateId),
							String.valueOf(ddmTemplate.getTemplateId()),
							ddmTemplate.getTemplateId(),
							ddmTemplate.getUuid(),
							DDMTemplate.class.getName(),
			    			typeSettings.toString(),
			    			serviceContext);
				} else {
					_log.trace("adaptedScript: " + Validator.isNotNull(adaptedScript) + ", " + 
								"createDate: " + ddmTemplate.getCreateDate() + ", " +
								"modifiedDate: " + ddmTemplate.getModifiedDate()
								);
					// An existing template is rewritten only when an adapted script exists and
					// updateTemplates is on. The backup script never overwrites an existing
					// template.
					if(Validator.isNotNull(adaptedScript) && updateTemplates) {
						_log.trace("{updateTemplates: " + updateTemplates + 
								", templateLanguage: " + templateLanguage + 
								" language: " + language + "}");
						ddmTemplate.setScript(adaptedScript);
						if(Validator.isNotNull(templateLanguage)) {
							ddmTemplate.setLanguage(templateLanguage);
						}
						// The create and modified dates are both set to the same current time on
						// update.
						Date now = new Date();
						ddmTemplate.setCreateDate(now);
						ddmTemplate.setModifiedDate(now);
						DDMTemplateLocalServiceUtil.updateDDMTemplate(ddmTemplate);
						_log.debug("Importando plantilla [UPDATE]: " + 
								"{name: " + nameMap.get(LocaleUtil.getDefault()) + "}" +
								" (" + ++count + " de " + total + ")");
					} else {
						_log.debug("Importando plantilla [-]: " + 
								"{name: " + nameMap.get(LocaleUtil.getDefault()) + "}" +
								" (" + ++count + " de " + total + ")");
					}
				}
			}
			// templatesImportMap
			templatesImportMap.put(templateId, ddmTemplate.getTemplateId());
		} catch (Exception e) {
	        String message = "{name: " + nameMap.get(LocaleUtil.getDefault()) + "}";
			ImportError importError = new ImportError(
					ImportError.ERROR,
					DDMTemplate.class.getName(), 
					message, 
					e.getMessage(),
					"",
					StringUtil.merge(e.getStackTrace()));
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}

	/**
	 * Import structure.
	 *
	 * @param groupId the group id
	 * @param parentGroupId the parent group id
	 * @param companyGroupId the company group id
	 * @param userId the user id
	 * @param languageId the language id
	 * @param structureObj the structure obj
	 * @param structuresImportMap the structures import map
	 * @param classNameId the class name id
	 * @param checkStructure the check structure
	 * @param updateStructures the update structures
	 * @param manageStructuresTemplatesInParent the manage structures templates in parent
	 * @param assignStructureIdFromName the assign structure id from name
	 * @param resourceBundle the resource bundle
	 * @param count the count
	 * @param total the total
	 * @param serviceContext the service context
	 */
	public static void importStructure(
			long groupId, long parentGroupId, long companyGroupId, long userId,
			String languageId,
			JSONObject structureObj, 
			Map<String, Long> structuresImportMap,
			long classNameId,
			Map<String, String> checkStructure,
			boolean updateStructures,
			boolean manageStructuresTemplatesInParent,
			boolean assignStructureIdFromName,
			ResourceBundle resourceBundle,
			int count, int total,
			ServiceContext serviceContext) {
		// initial Vars
		Locale defaultLocale = LocaleUtil.getDefault(); 
		// Group and guest permissions are forced on in the shared ServiceContext before each
		// structure.
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);
		// Import
		String id = structureObj.getString("id");
		String uuid = structureObj.getString("uuid");
		// The backup structureId is the default registry old id. It is replaced by the name when
		// assignStructureIdFromName is on.
		String structureId = structureObj.getString("structureId");
		String structureKey = structureObj.getString("structureKey");
		String name = structureObj.getString("name");
		String description = structureObj.getString("description");
		String xsd = structureObj.getString("xsd");
		// Other Vars
		Locale locale = LocaleUtil.getDefault(); 
		// Existing structures are searched in the site, its parent and the company group before a
		// new one is created.
		long[] groupIds = new long[] {groupId, parentGroupId, companyGroupId};
		DDMStructure ddmStructure = null;
		Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		// default locale
		String structureDefaultLanguageId = LocalizationUtil.getDefaultLanguageId(name);
		Locale structureDefaultLocale = LocaleUtil.fromLanguageId(structureDefaultLanguageId);
		if(!nameMap.containsKey(defaultLocale)) {
			nameMap.put(defaultLocale, nameMap.get(structureDefaultLocale));
		}
		if(_log.isTraceEnabled()) {
			_log.trace("structureDefaultLanguageId: " + structureDefaultLanguageId);
			_log.trace("structureDefaultLocale: " + structureDefaultLocale);
		}
		// New structures have no parent, the default structure type and JSON storage.
		String parentStructureKey = "";
		long parentStructureId = 0;
		int type = DDMStructureConstants.TYPE_DEFAULT;
		String storageType = StorageType.JSON.toString();
		try {
			// With the in-parent flag, new structures and their registry entries go to
			// parentGroupId.
			groupId = (manageStructuresTemplatesInParent)?parentGroupId:groupId;
			// The backup id and key are kept for typeSettings before structureId may be renamed
			// and structureKey cleared.
			String oldStructureId = structureId;
			String oldStructureKey = structureKey;
			// An empty key is passed to addStructure, so the new structure's key does not come
			// from the backup, which is stored only as the "structureKey" type setting.
			structureKey = "";
			// With assignStructureIdFromName the registry id becomes the default-locale name. For
			// example, a structure named "Noticia" is registered and looked up as "Noticia".
			structureId = (assignStructureIdFromName)?nameMap.get(locale):structureId;
			// The backup XSD is converted for the import language with the optional per-structure
			// settings and the resource bundle, and the result is parsed into a DDM form.
			xsd = XMLUtil.convertXSD(xsd, languageId, checkStructure, resourceBundle);
			DDMFormXSDDeserializerImpl ddmFormXSDDeserializer = new DDMFormXSDDeserializerImpl();
			DDMForm ddmForm = ddmFormXSDDeserializer.deserialize(xsd);
			// The form layout is always the default one derived from the form, both for new
			// structures and for updates.
			DDMFormLayout ddmFormLayout = DDMUtil.getDefaultDDMFormLayout(ddmForm);
			// Check ddmStructure
			ddmStructure = (DDMStructure) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					groupIds,
					String.valueOf(structureId),
					DDMStructure.class.getName());
			// The registry lookup uses the possibly renamed structureId. With name-based ids, a
			// second backup structure of the same name finds the first one and takes the update
			// branch.
			if(Validator.isNull(ddmStructure)) {
				_log.debug("Importando estructura [NEW]: " + 
						"{name: " + nameMap.get(LocaleUtil.getDefault()) + ", structureId: " + structureId + ", groupId: " + groupId + "}" +
						" (" + ++count + " de " + total + ")");
				// A DocumentException or PortalException from conversion or creation skips this
				// structure and records it, so it is missing from structuresImportMap.
				ddmStructure = DDMStructureLocalServiceUtil.addStructure(
						userId,
						groupId, 
						parentStructureKey,
						classNameId, 
						structureKey, 
						nameMap, 
						descriptionMap, 
						ddmForm, 
						ddmFormLayout,
						storageType,
	                    type,
						serviceContext);
				// RegistryEntry
		        UnicodeProperties typeSettings = new UnicodeProperties();
		        // add additionalAttributes
		        typeSettings.setProperty("id", id);
		        // "structureIds" starts with the backup id. Later merges append to it, and article
		        // and template imports search this list.
		        typeSettings.setProperty("uuid", uuid);
		        typeSettings.setProperty("structureId", structureId);
		        // importArticle searches the "structureKey" type setting, so articles that refer
		        // to their structure by the old key still resolve.
		        typeSettings.setProperty("structureIds", oldStructureId);
		        typeSettings.setProperty("structureKey", oldStructureKey);
		        typeSettings.setProperty("name", ddmStructure.getName());
				RegistryEntryLocalServiceUtil.addRegistryEntry(
						groupId, 
						String.valueOf(structureId),
						String.valueOf(ddmStructure.getStructureId()),
						ddmStructure.getStructureId(),
						ddmStructure.getUuid(),
						DDMStructure.class.getName(),
		    			typeSettings.toString(),
		    			serviceContext);
			} else {
				// Existing structures are replaced with the new form and layout only when
				// updateStructures is on. Either way, the backup id is merged into the registry
				// entry below.
				if(updateStructures) {
					// Update structure
					_log.debug("Importando estructura [UPDATE]: " + 
							"{name: " + nameMap.get(LocaleUtil.getDefault()) + ", structureId: " + structureId + "}" +
							" (" + ++count + " de " + total + ")");
					DDMStructureLocalServiceUtil.updateStructure(
							userId,
							ddmStructure.getStructureId(), 
							ddmForm, 
							ddmFormLayout, 
							serviceContext);
				} else {
					_log.debug("Importando estructura [-]: " + 
							"{name: " + nameMap.get(LocaleUtil.getDefault()) + ", structureId: " + structureId + "}" +
							" (" + ++count + " de " + total + ")");
				}
				// RegistryEntry
				RegistryEntry registryEntry = 
						RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
								groupId, 
								structureId,
								DDMStructure.class.getName());
				// The registry entry is read by the target groupId, so an entry stored in another
				// searched group is not updated here.
				if(Validator.isNotNull(registryEntry)) {
					UnicodeProperties typeSettings = new UnicodeProperties();
			        typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());
			        // The merged list grows by one id per new backup structure. For example,
			        // backups 101 and 205 both named "News" leave "structureIds" as "101,205".
			        String[] structureIds = StringUtil.split(typeSettings.get("structureIds"));
			        // ArrayUtil.contains prevents duplicates, so re-running the same import leaves
			        // the list unchanged.
			        if(!ArrayUtil.contains(structureIds, oldStructureId)) {
			        	structureIds = ArrayUtil.append(structureIds, oldStructureId);
			        	typeSettings.put("structureIds", StringUtil.merge(structureIds));
			        	registryEntry.setRegistryEntryTypeSettings(typeSettings.toString());
			        	RegistryEntryLocalServiceUtil.updateRegistryEntry(registryEntry);
			        }
				}
			}
			// structuresImportMap
			if(Validator.isNotNull(ddmStructure))
				structuresImportMap.put(structureId, ddmStructure.getStructureId());
		} catch (DocumentException | PortalException e) {
	        // The message uses the possibly renamed structureId, so with name-based ids it shows
	        // the name rather than the backup id.
	        String message = "{name: " + nameMap.get(LocaleUtil.getDefault()) + ", structureId: " + structureId + "}";
			ImportError importError = new ImportError(
					ImportError.ERROR,
					DDMStructure.class.getName(), 
					message, 
					e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}
}
