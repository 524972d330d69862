/*
 * Imports street-map data sent as JSON into Liferay: vocabularies become asset vocabularies,
 * categories become asset categories, and points and polylines become web content articles built
 * from a configured structure. Either entry point runs the four steps in that fixed order, because
 * categories look up their vocabulary and points and polylines look up their category through
 * registry entries written by the earlier steps under keys such as "streetmapVocabulary12" or
 * "streetmapCategory34". A created entity gets a registry entry holding its source id, so a rerun
 * finds it instead of creating a duplicate. Per-entry failures are appended to the shared
 * ImportsUtil.importErrors list and the loop moves on; failures outside the per-entry blocks are
 * only logged.
 */
package as.asac.imports.web.util.portlets;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DefaultJournalContentUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.JsonUtil;
import as.asac.imports.web.util.PortletPreferencesUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

/**
 * The Class StreetMapUtil.
 */
public class StreetMapUtil {

	/** The log. */
	private static Log _log = LogFactoryUtil.getLog(StreetMapUtil.class);

	/**
	 * Action-request entry point: reads the settings and the four JSON payloads from request
	 * parameters, stores the settings, optionally deletes earlier imports, then runs the four
	 * import steps against the current scope group.
	 */
	public static void importStreetmap(ActionRequest actionRequest, ActionResponse actionResponse) {
		
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		// userId owns every created entity; groupId is the scope group where entities are created,
		// and companyGroupId is searched as well when looking up vocabularies and categories.
		long userId = themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		// When "scopePreferences" is not "true" in the portlet's own preferences, the
		// company-level portal preferences are loaded into this variable instead.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if (scopePreferences == false) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(
				themeDisplay.getCompanyId(), 
				PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}
		// Passed unchanged as the flag argument of every deleteRegisters call below.
		boolean update = true;
		
 		// Missing parameters fall back to false, 0 or the empty string, and each empty payload
 		// skips its step later on.
 		boolean streetMapDelete 					= ParamUtil.getBoolean(actionRequest, "streetMapDelete", false);
		long    streetMapGroupId 					= ParamUtil.getLong(actionRequest, "streetMapGroupId");
		String	streetMapPointStructureId 			= ParamUtil.getString(actionRequest, "streetMapPointStructureId", "");
		String	streetMapPolylineStructureId		= ParamUtil.getString(actionRequest, "streetMapPolylineStructureId", "");
		String	streetMapCategoryDefaultColor		= ParamUtil.getString(actionRequest, "streetMapCategoryDefaultColor", "");
		String streetMapCategoryDefaultImage		= ParamUtil.getString(actionRequest, "streetMapCategoryDefaultImage", "");
		String streetMapVocabularies				= ParamUtil.getString(actionRequest, "streetMapVocabularies", "");
		String streetMapPoints						= ParamUtil.getString(actionRequest, "streetMapPoints", "");
		String streetMapCategories					= ParamUtil.getString(actionRequest, "streetMapCategories", "");
		String streetMapPolylines					= ParamUtil.getString(actionRequest, "streetMapPolylines", "");

		// Only the six settings are stored; the four JSON payloads are read from this request and
		// not kept.
		PortletPreferencesUtil.storePreference(
				actionRequest, 
				"streetMapDelete", 
				String.valueOf(streetMapDelete));
		PortletPreferencesUtil.storePreference(
				actionRequest, 
				"streetMapGroupId", 
				String.valueOf(streetMapGroupId));
		PortletPreferencesUtil.storePreference(
				actionRequest, 
				"streetMapPointStructureId", 
				String.valueOf(streetMapPointStructureId));
		PortletPreferencesUtil.storePreference(
				actionRequest, 
				"streetMapPolylineStructureId", 
				String.valueOf(streetMapPolylineStructureId));
		PortletPreferencesUtil.storePreference(
				actionRequest, 
				"streetMapCategoryDefaultColor", 
				String.valueOf(streetMapCategoryDefaultColor));
		PortletPreferencesUtil.storePreference(
				actionRequest, 
				"streetMapCategoryDefaultImage", 
				String.valueOf(streetMapCategoryDefaultImage));

		_log.trace("streetMapDelete: " + streetMapDelete);
		_log.trace("streetMapGroupId: " + streetMapGroupId);
		_log.trace("streetMapPointStructureId: " + streetMapPointStructureId);
		_log.trace("streetMapPolylineStructureId: " + streetMapPolylineStructureId);
		
		try {

			// One ServiceContext built from the request is shared by all four steps; the group and
			// guest permission flags apply to every entity they create.
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setScopeGroupId(groupId);
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			// Deletion is limited to the types whose payload was sent in this same request, so an
			// empty payload leaves earlier imports of that type in place. Vocabularies and
			// categories are matched on the "import"="streetmap" type setting and articles on
			// their "structureId" setting, which are the settings the import methods write.
			if (streetMapDelete) {
				_log.debug("Eliminando registros");
				if (Validator.isNotNull(streetMapVocabularies)) {
					RegistryEntryUtil.deleteRegisters(groupId, AssetVocabulary.class.getName(), update, "import", "streetmap");
				}
				if (Validator.isNotNull(streetMapCategories)) {
					RegistryEntryUtil.deleteRegisters(groupId, AssetCategory.class.getName(), update, "import", "streetmap");
				}
				if (Validator.isNotNull(streetMapPoints) && Validator.isNotNull(streetMapPointStructureId)) {
					RegistryEntryUtil.deleteRegisters(groupId, JournalArticle.class.getName(), update, "structureId", streetMapPointStructureId);
				}
				if (Validator.isNotNull(streetMapPolylines) && Validator.isNotNull(streetMapPolylineStructureId)) {
					RegistryEntryUtil.deleteRegisters(groupId, JournalArticle.class.getName(), update, "structureId", streetMapPolylineStructureId);
				}
			}
			
			if (Validator.isNotNull(streetMapVocabularies)) {
				// The payload must be a JSON object whose first key holds the array, e.g.
				// {"anyKey":[...]}; other keys are ignored. An empty object makes keys.next()
				// throw, which the outer catch logs, and the remaining steps are then skipped.
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(streetMapVocabularies);
				Iterator<String> keys = jsonObject.keys();
				String key = keys.next();
				JSONArray vocabularies = jsonObject.getJSONArray(key);
				// Only source entries whose groupId equals streetMapGroupId are imported; 0 keeps
				// every entry.
				importVocabularies(userId, groupId, companyGroupId, streetMapGroupId, vocabularies, serviceContext);
			}

			// Runs after vocabularies because each category fails with an error when its
			// vocabulary has no registry entry yet.
			if (Validator.isNotNull(streetMapCategories)) {
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(streetMapCategories);
				Iterator<String> keys = jsonObject.keys();
				String key = keys.next();
				JSONArray categories = jsonObject.getJSONArray(key);
				importCategories(userId, groupId, companyGroupId, streetMapGroupId, categories, streetMapCategoryDefaultColor, streetMapCategoryDefaultImage, serviceContext);
			}
			
			// Points need both a structure id and a payload; with either one empty the step is
			// skipped and the request's delete step also leaves points alone.
			if (Validator.isNotNull(streetMapPointStructureId) && Validator.isNotNull(streetMapPoints)) {
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(streetMapPoints);
				Iterator<String> keys = jsonObject.keys();
				String key = keys.next();
				JSONArray points = jsonObject.getJSONArray(key);
				importPoints(userId, groupId, companyGroupId, streetMapGroupId, points, streetMapPointStructureId, serviceContext);
			}
			
			// Runs last; like points, a polyline whose category was not imported is skipped.
			if (Validator.isNotNull(streetMapPolylineStructureId) && Validator.isNotNull(streetMapPolylines)) {
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(streetMapPolylines);
				Iterator<String> keys = jsonObject.keys();
				String key = keys.next();
				JSONArray polylines = jsonObject.getJSONArray(key);
				importPolylines(userId, groupId, companyGroupId, streetMapGroupId, polylines, streetMapPolylineStructureId, serviceContext);
			}
			
		} catch (Exception e) {
			// Any exception escaping a step stops the steps after it; failures of single entries
			// are handled inside each import method and never reach this point.
			_log.error(e);
		}
	}	
	
	/**
	 * Second entry point, for callers that already hold the payloads as bare JSON arrays rather
	 * than objects. Settings come from the given preferences, with "color" and "image" as the
	 * category defaults, and streetMapGroupId is passed as 0 so no entry is filtered by its source
	 * group.
	 */
	public static void importStreetmap(
			long groupId, 
			String streetMapVocabularies, 
			String streetMapPoints, 
			String	streetMapCategories, 
			String streetMapPolylines, 
			ThemeDisplay themeDisplay,
			PortletPreferences portletPreferences,
			ServiceContext serviceContext) {
		_log.trace("importStreetmap");
		
		long userId = themeDisplay.getUserId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		
		// An empty point structure id disables the whole import below, vocabularies and categories
		// included.
		String streetMapPointStructureId = portletPreferences.getValue("streetMapPointStructureId", "");
		String streetMapPolylineStructureId = portletPreferences.getValue("streetMapPolylineStructureId", "");
		String streetMapCategoryDefaultColor = portletPreferences.getValue("streetMapCategoryDefaultColor", "color");
		String streetMapCategoryDefaultImage = portletPreferences.getValue("streetMapCategoryDefaultImage", "image");
		
		if (_log.isTraceEnabled()) {
			_log.trace("streetMapPointStructureId: " + streetMapPointStructureId);
			_log.trace("streetMapPolylineStructureId: " + streetMapPolylineStructureId);
			_log.trace("streetMapCategoryDefaultColor: " + streetMapCategoryDefaultColor);
			_log.trace("streetMapCategoryDefaultImage: " + streetMapCategoryDefaultImage);
		}
		
		try {
			
			if (Validator.isNotNull(streetMapPointStructureId)) {
				
				// Mutates the caller's ServiceContext, so its scope group and permission flags
				// stay changed after this method returns.
				serviceContext.setScopeGroupId(groupId);
				serviceContext.setAddGroupPermissions(true);
				serviceContext.setAddGuestPermissions(true);
				
				if (Validator.isNotNull(streetMapVocabularies)) {
					JSONArray vocabularies = JSONFactoryUtil.createJSONArray(streetMapVocabularies);
					// A JSON array that fails to parse throws here and the outer catch skips every
					// later step.
					importVocabularies(userId, groupId, companyGroupId, 0, vocabularies, serviceContext);
				}
				
				if (Validator.isNotNull(streetMapCategories)) {
					JSONArray categories = JSONFactoryUtil.createJSONArray(streetMapCategories);
					importCategories(userId, groupId, companyGroupId, 0, categories, streetMapCategoryDefaultColor, streetMapCategoryDefaultImage, serviceContext);
				}
				
				if (Validator.isNotNull(streetMapPointStructureId) && Validator.isNotNull(streetMapPoints)) {
					JSONArray points = JSONFactoryUtil.createJSONArray(streetMapPoints);
					importPoints(userId, groupId, companyGroupId, 0, points, streetMapPointStructureId, serviceContext);
				}
				
				if (Validator.isNotNull(streetMapPolylineStructureId) && Validator.isNotNull(streetMapPolylines)) {
					JSONArray polylines = JSONFactoryUtil.createJSONArray(streetMapPolylines);
					importPolylines(userId, groupId, companyGroupId, 0, polylines, streetMapPolylineStructureId, serviceContext);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}		
	}
	
	/**
	 * Creates one asset vocabulary per source entry that has no registry entry yet; vocabularies
	 * already imported are left unchanged. Only PortalException is caught per entry, so any other
	 * exception ends the loop through the outer catch.
	 */
	public static void importVocabularies(
			long userId, 
			long scopeGroupId, 
			long companyGroupId, 
			long streetMapGroupId, 
			JSONArray jsonArray, 
			ServiceContext serviceContext) {
		
		try {
			
			Locale defaultLocale = LocaleUtil.getDefault();
			// Lookups search the scope group and the company group, so a vocabulary imported into
			// either one is reused.
			long[] groupIds = new long[] {scopeGroupId, companyGroupId};
			
			// A null or empty array returns before anything is logged or created.
			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}
			
			_log.debug("defaultLocale: " + defaultLocale);
			_log.debug("Importando vocabularios : " + jsonArray.length());
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonObject = jsonArray.getJSONObject(i);		
				String name = "";
				
				try {

					// Obtiene datos simples
					
					String vocabularyId = JsonUtil.getString(jsonObject, "vocabularyId");
					name = JsonUtil.getString(jsonObject, "name");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					
					// With a filter value of 5, an entry with groupId 7 is skipped and one with
					// groupId 5 is imported.
					if (Validator.isNotNull(streetMapGroupId) && Objects.equals(streetMapGroupId, groupId) == false) {
						continue;
					}
					
					// The name may hold values for several locales. When the default locale has no
					// value, the es_ES value is copied in; if that is missing too, the default
					// entry becomes null.
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					if (titleMap.containsKey(defaultLocale) == false || Validator.isNull(titleMap.get(defaultLocale))) {
						titleMap.put(defaultLocale, titleMap.get(new Locale("es", "ES")));
					}				
					// The plain name given to addVocabulary is the default-locale title chosen
					// above.
					name = titleMap.get(defaultLocale);
					
					Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
					String settings = "";
					
					// Example: source vocabularyId "12" gives the key "streetmapVocabulary12", the
					// same key importCategories builds from a category's vocabularyId.
					String vocabularyKey = "streetmapVocabulary" + vocabularyId;
					
					AssetVocabulary assetVocabulary = null;
					
					assetVocabulary = (AssetVocabulary) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							groupIds, 
							String.valueOf(vocabularyKey), 
							AssetVocabulary.class.getName());
					
					// Only the absent case creates anything; there is no update path for
					// vocabularies.
					if (Validator.isNull(assetVocabulary)) {
						
						_log.debug("Importando vocabulario [NEW]: {vocabularyId: " + vocabularyId + ", name: " + name + "}");
						
						// Created with an empty description map and empty settings in the scope
						// group.
						assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(
							userId, 
							scopeGroupId,
							name, 
							titleMap, 
							descriptionMap,
							settings, 
							serviceContext
						);
						
						// The "import"="streetmap" setting is what the action entry point's delete
						// step matches for vocabularies.
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("import", "streetmap");
						// Arguments are the scope group, the source key, the new vocabulary id as
						// text and as a number, its uuid, the class name and the serialized type
						// settings.
						RegistryEntryLocalServiceUtil.addRegistryEntry(
							scopeGroupId, 
							String.valueOf(vocabularyKey), 
							String.valueOf(assetVocabulary.getVocabularyId()), 
							assetVocabulary.getVocabularyId(), 
							assetVocabulary.getUuid(),
							AssetVocabulary.class.getName(), 
							typeSettings.toString(), 
							serviceContext
						);
					}
					else {
						_log.debug("Importando vocabulario [-]: {vocabularyId: " + vocabularyId + ", name: " + titleMap.get(defaultLocale) + "}");
					}
				}
				catch (PortalException e) {
					// The message carries the name as resolved so far, which is the raw localized
					// text if the failure came before the title map was built.
					String message = "{name: " + name + "}";
					ImportError importError = new ImportError(ImportError.ERROR, AssetVocabulary.class.getName(), message, e.getMessage());
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
		}
		catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Imports categories in three passes. The first records every source categoryId with its
	 * parentCategoryId. The second creates the missing categories, placing a child at top level
	 * when its parent belongs to this batch but is not created yet. The last pass moves those
	 * children under their parents. Per-entry failures of any kind are recorded as import errors.
	 */
	public static void importCategories(
			long userId, 
			long scopeGroupId, 
			long companyGroupId, 
			long streetMapGroupId, 
			JSONArray jsonArray, 
			String defaultColor, 
			String defaultImage, 
			ServiceContext serviceContext) {
		
		try {
			
			_log.trace("importCategories");
			
			Locale defaultLocale = LocaleUtil.getDefault();
			long[] groupIds = new long[] {scopeGroupId, companyGroupId};

			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}
			
			// Fixed at false, so an existing category reaches only the log-only branch and
			// updateCategory is not called.
			boolean update = false;
			Map<Long, Long> importCategoryMap = new HashMap<Long, Long>();
			Map<Long, String> titlesCategoryMap = new HashMap<Long, String>();
			Map<Long, Long> missingParentCategoryMap = new HashMap<Long, Long>();
			
			// Empty defaults fall back to the literals "color" and "image"; they are used when an
			// entry has no usable color or icon.
			defaultColor = (Validator.isNull(defaultColor))?"color":defaultColor;
			defaultImage = (Validator.isNull(defaultImage))?"image":defaultImage;
			
			// Ordena las categorias
			
			jsonArray = sortCategories(jsonArray);
			
			// Covers every entry, including those later skipped by the group, vocabulary or
			// visibility checks, so the missing-parent check below knows which parents belong to
			// this batch.
			for (int i = 0; i < jsonArray.length(); i++) {			
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				long categoryId = JsonUtil.getLong(jsonObject, "categoryId");
				long parentCategoryId = JsonUtil.getLong(jsonObject, "parentCategoryId");
				importCategoryMap.put(categoryId, parentCategoryId);
				_log.trace(i + ", categoryId: " + categoryId + ", parentCategoryId: " + parentCategoryId);
			}
			
			int count = 0;
			// total counts all entries, while count below counts only newly created categories.
			int total = jsonArray.length();
			
			_log.debug("Importando categorias : " + jsonArray.length());
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				long categoryId = 0;
				long vocabularyId = 0;
				String name = "";
				
				try {
					
					// Obtiene datos simples
				
					categoryId = JsonUtil.getLong(jsonObject, "categoryId");
					vocabularyId = JsonUtil.getLong(jsonObject, "vocabularyId");
					name = JsonUtil.getString(jsonObject, "name");
					String description = JsonUtil.getString(jsonObject, "description");
					String iconId = JsonUtil.getString(jsonObject, "iconId");
					// A visibility of 0 or less hides the category, and the entry is skipped
					// below.
					boolean visibility = JsonUtil.getInt(jsonObject, "visibility") > 0;
					long parentCategoryId = JsonUtil.getLong(jsonObject, "parentCategoryId");
					String color = JsonUtil.getString(jsonObject, "color");
					String	lineWidth			= JsonUtil.getString(jsonObject, "lineWidth");
					String	borderColor			= JsonUtil.getString(jsonObject, "borderColor");
					String	borderWidth			= JsonUtil.getString(jsonObject, "borderWidth");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					
					// The group filter works as in importVocabularies; an entry with vocabularyId
					// 0 is skipped without an error, as is an invisible one.
					if (Validator.isNotNull(streetMapGroupId) && Objects.equals(streetMapGroupId, groupId) == false) {
						continue;
					}
					if (Validator.isNull(vocabularyId)) {
						continue;
					}
					
					if (visibility == false) {
						continue;
					}
					
					// Same es_ES fallback for the default-locale title as in importVocabularies.
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					if (titleMap.containsKey(defaultLocale) == false || Validator.isNull(titleMap.get(defaultLocale))) {
						titleMap.put(defaultLocale, titleMap.get(new Locale("es", "ES")));
					}				
					name = titleMap.get(defaultLocale);
					
					if (titleMap.containsKey(defaultLocale) == false || Validator.isNull(titleMap.get(defaultLocale))) {
						titleMap.put(defaultLocale, titleMap.get(new Locale("es", "ES")));
					}
					
					name = titleMap.get(defaultLocale);
					// Kept in titlesCategoryMap so the final pass can restore the title after a
					// temporary one is used.
					String titleLocale = titleMap.get(LocaleUtil.getDefault());
					
					Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
					
					// Obtiene ids
					
					titlesCategoryMap.put(categoryId, titleLocale);
					String vocabularyKey = "streetmapVocabulary" + vocabularyId;
					// The vocabulary is found through the registry key built from the source
					// vocabularyId, in the scope or company group.
					AssetVocabulary assetVocabulary = (AssetVocabulary) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							groupIds, 
							String.valueOf(vocabularyKey), 
							AssetVocabulary.class.getName());
					String categoryKey = "streetmapCategory" + categoryId;
					String parentCategoryKey = "streetmapCategory" + parentCategoryId;
					// A parent is looked up only when parentCategoryId is non-zero, i.e. for a
					// child category.
					AssetCategory assetCategoryParent = (Validator.isNotNull(parentCategoryId))?
							(AssetCategory)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(parentCategoryKey), AssetCategory.class.getName()):null;
					
					// Error por vocabulario no encontrado
					
					if (Validator.isNull(assetVocabulary)) {
						// Throwing sends the entry to the catch below, which records it as an
						// error; no category is created.
						String error = "Importando categoria [ERROR]: {name: " + titleMap.get(LocaleUtil.getDefault()) + ", categoryId: " + categoryId + ", vocabularyId: " + vocabularyId + "} Vocabulario no encontrado";
						throw new Exception(error);
					}
					
					// Error por categoria padre no encontrada
					
					if (Validator.isNotNull(parentCategoryId) && Validator.isNull(assetCategoryParent) && importCategoryMap.containsKey(parentCategoryId)) {
						// Reached when the parent is part of this batch but has no registry entry
						// yet. Example: A (id 5, parent 9) and B (id 7, parent 5) sort as B then
						// A, so B is processed first; B is created at top level titled "7" and
						// recorded as 7 to 5, and the final pass reparents it. A parent missing
						// from the batch does not get here and is resolved to top level further
						// on.
						String error = "Importando categoria [WARN]: {name: " + titleMap.get(LocaleUtil.getDefault()) + ", categoryId: " + categoryId + ", parentCategoryId: " + parentCategoryId + ", vocabularyId: " + vocabularyId+ "} Categoria padre no encontrado";
						_log.warn(error);
						missingParentCategoryMap.put(categoryId, parentCategoryId);
						titleMap.put(LocaleUtil.getDefault(), String.valueOf(categoryId));
						parentCategoryId = 0;
					}
					
					// From here on vocabularyId is the target vocabulary id, so an error message
					// after this point shows that id, not the source one.
					vocabularyId = assetVocabulary.getVocabularyId();
					
					// Obtiene imagen
					
					if (Validator.isNotNull(iconId)) {
						// Only icons whose path starts with "/documents" are resolved to a file
						// entry through DLFileEntryUtil; every other value, or a failed
						// resolution, falls back to defaultImage.
						if (StringUtil.startsWith(iconId, "/documents")) {
							iconId = DLFileEntryUtil.getDLFileEntryPath(scopeGroupId, iconId, "uuid", "", "");
							if (Validator.isNull(iconId)) {
								iconId = defaultImage;
							}
						}
						else {
							iconId = defaultImage;
						}
					}
					else {
						iconId = defaultImage;
					}
						
					// Obtiene id de categoria padre
					
					if (Validator.isNotNull(parentCategoryId)) {
						// Translates the source parent id into the target category id; a parent
						// without a registry entry leaves the category at top level (0) and it is
						// not revisited in the final pass.
						AssetCategory parentAssetCategory = (AssetCategory) RegistryEntryUtil.getEntityByRegistryEntryOldId(
								groupIds, 
								String.valueOf(parentCategoryKey), 
								AssetCategory.class.getName());
						if (Validator.isNotNull(parentAssetCategory)) {
							parentCategoryId = parentAssetCategory.getCategoryId();
						}
						else {
							parentCategoryId = 0;
						}
					}
					
					// Categoria
					
					String priority = "0";
					String[] categoryProperties = new String[0];
					
					// Keeps the text after the last "#": "#ff0000" gives "ff0000", while a value
					// with no "#" such as "red" gives null and thus defaultColor.
					color = GetterUtil.getString(StringUtil.extractLast(color, "#"), defaultColor);

					iconId = (Validator.isNull(iconId))?"uuid":iconId;					
					// Properties use the "key:value" form, e.g. "color:ff0000", "priority:0",
					// "image:<icon>".
					categoryProperties = new String[]{"color:" + color, "priority:" + priority, "image:" + iconId};
					
					_log.trace("categoryProperties: " + StringUtil.merge(categoryProperties));

					// The registry key uses the source categoryId, e.g. 34 gives
					// "streetmapCategory34"; importPoints and importPolylines look categories up
					// by this same key.
					AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							groupIds, 
							String.valueOf(categoryKey), 
							AssetCategory.class.getName());
					
					if (Validator.isNull(assetCategory)) {
						
						// Incremented before logging, so the first new category logs as "1 de
						// <total>".
						count++;
						
						_log.debug("Importando categoria [NEW]: {name: " + titleMap.get(LocaleUtil.getDefault()) + ", categoryId: " + categoryId + ", vocabularyId: " + vocabularyId + "} (" + count  + " de " + total + ")");
						
						// Created in the scope group under the target vocabulary and the resolved
						// parent (0 means top level).
						assetCategory = AssetCategoryLocalServiceUtil.addCategory(
							"", 
							userId, 
							scopeGroupId,
							parentCategoryId, 
							titleMap,
							descriptionMap,
							vocabularyId,
							categoryProperties,						
							serviceContext
						);
						
						// Adds the "color" custom attribute if the category does not have it yet,
						// then sets it to "red" independently of the color property computed
						// above.
						ExpandoBridge expando = assetCategory.getExpandoBridge();
						if (assetCategory.getExpandoBridge().hasAttribute("color") == false) {
							expando.addAttribute("color");
						}
						expando.setAttribute("color", "red");
						
						// "import"="streetmap" lets the action entry point's delete step find this
						// category's registry entry.
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("import", "streetmap");
						RegistryEntryLocalServiceUtil.addRegistryEntry(
							scopeGroupId, 
							String.valueOf(categoryKey), 
							String.valueOf(assetCategory.getCategoryId()), 
							assetCategory.getCategoryId(), 
							assetCategory.getUuid(),
							AssetCategory.class.getName(), 
							typeSettings.toString(), 
							serviceContext
						);
					}
					else if (update == true) {
						_log.debug("Importando categoria [UPDATE]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "}");
						assetCategory = AssetCategoryLocalServiceUtil.updateCategory(
							userId,
							assetCategory.getCategoryId(),
							assetCategory.getParentCategoryId(),
							titleMap,
							descriptionMap,
							assetCategory.getVocabularyId(),
							categoryProperties,								
							serviceContext
						);				
					}
					else {
						_log.debug("Importando categoria [-]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "}");
					}
				}
				catch (Exception e) {
					// Records the error and continues with the next entry; ids read before the
					// failure appear in the message, and unread ones stay 0.
					String message = "{name: " + name + ", categoryId: " + categoryId + ", vocabularyId: " + vocabularyId + "}";
					ImportError importError = new ImportError(ImportError.ERROR, AssetCategory.class.getName(), message, e.getMessage());
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
			
			// Actualiza arbol de categorias
			
			_log.debug("Actualizando arbol de categorias");
			
			// Final pass: for each child created without its parent, both are looked up again by
			// source key; when both exist the child is moved under the parent and its
			// default-locale title restored from titlesCategoryMap, replacing the temporary
			// categoryId title. If either is still missing, the child keeps its top-level place
			// and temporary title.
			for (Map.Entry<Long, Long> entry : missingParentCategoryMap.entrySet()) {
				
				long categoryId = entry.getKey();
				long parentCategoryId = entry.getValue();
				String titleLocale = titlesCategoryMap.get(categoryId);
				
				String categoryKey = "streetmapCategory" + categoryId;
				String parentCategoryKey = "streetmapCategory" + parentCategoryId;
				AssetCategory assetCategory = (AssetCategory)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(categoryKey), AssetCategory.class.getName());
				AssetCategory assetCategoryParent = (Validator.isNotNull(parentCategoryId))?
						(AssetCategory)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(parentCategoryKey), AssetCategory.class.getName()):null;
				
				_log.debug("Actualizando categoria: {categoryId: " + categoryId + ", parentCategoryId: " + parentCategoryId + ", titleLocale: " + titleLocale + ", assetCategory: " + Validator.isNotNull(assetCategory) + ", assetCategoryParent: " + Validator.isNotNull(assetCategoryParent) + "}");
				
				if (Validator.isNotNull(assetCategory) && Validator.isNotNull(assetCategoryParent)) {
					assetCategory.setParentCategoryId(assetCategoryParent.getCategoryId());
					assetCategory.setTitle(titleLocale, LocaleUtil.getDefault());
					// Persists the modified model directly instead of going through
					// updateCategory.
					AssetCategoryLocalServiceUtil.updateAssetCategory(assetCategory);
				}
			}
			
		}
		catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Turns each point into a web content article built from the point structure, tagged with its
	 * imported category. A point whose category has no registry entry is skipped without an error.
	 * An existing article is found by its "pointId" type setting in the scope group only; with
	 * update fixed at false it is only logged, never changed.
	 */
	public static void importPoints(
			long userId, 
			long scopeGroupId, 
			long companyGroupId,
			long streetMapGroupId, 
			JSONArray jsonArray,
			String streetMapPointStructureId,
			ServiceContext serviceContext) {
		
		try {
			
			Locale defaultLocale = LocaleUtil.getDefault();
			long[] groupIds = new long[] {scopeGroupId, companyGroupId};
			
			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}
			
			// Fixed at false, so the update branch below is not taken for points.
			boolean update = false;
			Map<Long, Long> importPoints = new HashMap<Long, Long>();
			DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil("", null);
			// A structure id that is not a number parses to 0; if no structure is found, every new
			// point fails at addArticle and is recorded as an import error.
			DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(GetterUtil.getLong(streetMapPointStructureId));
			long folderId = 0;
			// Starts at 1 and is post-incremented in each log line, so the first point logs as "1
			// de <total>".
			int count = 1;
			int total = jsonArray.length();
			
			_log.debug("Importando marcadores : " + jsonArray.length());
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				long	pointId = 0;
				String	name = "";
				
				try {
					
					// Obtiene datos simples
				
					pointId	= JsonUtil.getLong(jsonObject, "pointId");
					long categoryId	= JsonUtil.getLong(jsonObject, "categoryId");
					name = JsonUtil.getString(jsonObject, "name");
					String description	= JsonUtil.getString(jsonObject, "description");
					String latitude	= JsonUtil.getString(jsonObject, "latitude");
					String longitude	= JsonUtil.getString(jsonObject, "longitude");
					String phone	= JsonUtil.getString(jsonObject, "phone");
					String fax	= JsonUtil.getString(jsonObject, "fax");
					String web	= JsonUtil.getString(jsonObject, "web");
					String email	= JsonUtil.getString(jsonObject, "email");
					String image	= JsonUtil.getString(jsonObject, "image");
					String address	= JsonUtil.getString(jsonObject, "address");
					String caption	= JsonUtil.getString(jsonObject, "caption");
					String journalArticleUuid = JsonUtil.getString(jsonObject, "journalArticleUuid");
					String iconPath = JsonUtil.getString(jsonObject, "iconPath");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					
					// Group filter as in the other steps; a filter of 0 imports every point.
					if (Validator.isNotNull(streetMapGroupId) && Objects.equals(streetMapGroupId, groupId) == false) {
						continue;
					}
					
					// Obtiene ids
					
					String categoryKey = "streetmapCategory" + categoryId;
					// Looks up the category created by importCategories under the point's source
					// categoryId; no match skips the point silently.
					AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							groupIds, 
							String.valueOf(categoryKey), 
							AssetCategory.class.getName());
					
					if (Validator.isNull(assetCategory)) {
						continue;
					}
					
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
					// Image and icon values are resolved through DLFileEntryUtil in "json" mode;
					// an empty value stays empty.
					image = (Validator.isNotNull(image))?DLFileEntryUtil.getDLFileEntryPath(scopeGroupId, image, "json", "", ""):"";
					iconPath = (Validator.isNotNull(iconPath))?DLFileEntryUtil.getDLFileEntryPath(scopeGroupId, iconPath, "json", "", ""):"";
					
					if (Validator.isNotNull(journalArticleUuid)) {
						// The article is looked up in scopeGroupId, as for polylines. When
						// found, the uuid field is replaced by a JSON reference; when not found,
						// it is cleared.
						JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(new long[]{scopeGroupId}, "uuid", journalArticleUuid, JournalArticle.class.getName());
						if (Validator.isNotNull(journalArticle)) {
							JSONObject journalArticleJson = JSONFactoryUtil.createJSONObject();
							journalArticleJson.put("classPK", journalArticle.getClassPK());
							journalArticleJson.put("groupId", journalArticle.getGroupId());
							journalArticleJson.put("className", journalArticle.getClassName());
							journalArticleJson.put("title", journalArticle.getTitleCurrentValue());
							journalArticleJson.put("uuid", journalArticle.getUuid());
							journalArticleUuid = journalArticleJson.toJSONString();
						}
						else {
							journalArticleUuid = "";
						}
					}
					
					// Adapta path iconos
					
					String journalImage = (Validator.isNotNull(image))?DLFileEntryUtil.convertJsonToURL(image):"";
					
					// Field keys are the names passed with the structure to
					// DefaultJournalContentUtil.getContent; name and description go in as read
					// from the source, unlike polylines, which pass the default-locale values.
					Map<String, String> fields = new HashMap<String, String>();						
					fields.put("name"					, name);
					fields.put("description"			, description);
					fields.put("latitude"				, latitude);
					fields.put("longitude"				, longitude);
					fields.put("phone"					, phone);
					fields.put("fax"					, fax);
					fields.put("web"					, web);
					fields.put("email"					, email);
					fields.put("image"					, image);
					fields.put("address"				, address);
					fields.put("caption"				, caption);
					fields.put("journalArticleUuid"		, journalArticleUuid);
					fields.put("iconPath"				, iconPath);
						
						String content = journalContentUtil.getContent(ddmStructure, fields);
						// Sets the category on the shared ServiceContext, so the value stays there
						// until the next point or polyline overwrites it.
						serviceContext.setAssetCategoryIds(new long[]{assetCategory.getCategoryId()});
						serviceContext.setAddGuestPermissions(true);
						
						// Matched on the "pointId" setting this method writes into the registry
						// entry of each created article.
						JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(new long[]{scopeGroupId}, "pointId", String.valueOf(pointId), JournalArticle.class.getName());
						if (Validator.isNull(journalArticle)) {
							
							_log.debug("Importando punto [NEW]: {pointId: " + pointId + ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + count++ + " de " + total + ")");
							
							// Uses the structure's first template, so a structure with no
							// templates makes every new point fail with an error.
							journalArticle = JournalArticleLocalServiceUtil.addArticle(
								"", 
								userId, 
								scopeGroupId, 
								folderId, 
								titleMap,
								descriptionMap,
								content, 
								ddmStructure.getStructureId(),
								ddmStructure.getTemplates().get(0).getTemplateKey(), 
								serviceContext
							);
							
							// The small image URL is set on the returned model and only saved by
							// the updateJournalArticle call that follows.
							if (Validator.isNotNull(journalImage)) {
								journalArticle.setSmallImage(true);
								journalArticle.setSmallImageURL(journalImage);
							}
							
							JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

							// Reindexed after the extra update so search sees the stored
							// small-image fields.
							Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
							indexer.reindex(journalArticle);
							
							// "structureId" is what the action entry point's delete step matches;
							// "pointId" is what the lookup above matches on the next run.
							UnicodeProperties typeSettings = new UnicodeProperties();
							typeSettings.put("pointId", String.valueOf(pointId));
							typeSettings.put("structureId", streetMapPointStructureId);
							typeSettings.put("import", "streetmap");
							// The registry entry stores the source pointId as its old id, with the
							// article id, primary key and uuid as the new values.
							RegistryEntryLocalServiceUtil.addRegistryEntry(
								scopeGroupId, 
								String.valueOf(pointId), 
								journalArticle.getArticleId(), journalArticle.getId(), 
								journalArticle.getUuid(), 
								JournalArticle.class.getName(), 
								typeSettings.toString(), 
								serviceContext	
							);
						}
						else if (update == true) {
							
							_log.debug("Importando punto [UPDATE]: {pointId: " + pointId + ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + count++ + " de " + total + ")");
							
							if (Validator.isNotNull(journalImage)) {
								journalArticle.setSmallImage(true);
								journalArticle.setSmallImageURL(journalImage);
							}
							
							JournalArticleLocalServiceUtil.updateArticle(
								journalArticle.getUserId(), 
								journalArticle.getGroupId(), 
								journalArticle.getFolderId(), 
								journalArticle.getArticleId(), 
								journalArticle.getVersion(), 
								content, 
								serviceContext
							);
							
							Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
							indexer.reindex(journalArticle);				
						}
						else {
							
							_log.debug("Importando punto [-]: {pointId: " + pointId + ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + count++ + " de " + total + ")");
						}					
				}
				catch (Exception e) {
					String message = "{pointId: " + pointId + ", name: " + name + "}";
					// Unlike the taxonomy steps, the error keeps the merged stack trace instead of
					// the exception message.
					ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(), message, "", "", StringUtil.merge(e.getStackTrace()));
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
		}				
		catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Turns each polyline into a web content article built from the polyline structure, tagged
	 * with its imported category. It differs from importPoints in applying the es_ES title
	 * fallback, passing default-locale name and description, adding geometry and style fields, and
	 * always updating and reindexing an article already found by its "polylineId" type setting.
	 */
	public static void importPolylines(
			long userId, 
			long scopeGroupId, 
			long companyGroupId,
			long streetMapGroupId, 
			JSONArray jsonArray,
			String streetMapPolylineStructureId,
			ServiceContext serviceContext) {
		
		try {
			
			Locale defaultLocale = LocaleUtil.getDefault();
			long[] groupIds = new long[] {scopeGroupId, companyGroupId};
			
			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}
					
			Map<Long, Long> importPolylines = new HashMap<Long, Long>();					
			DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil("", null);
			// Parsed and fetched as in importPoints; if no structure is found, each new polyline
			// fails at addArticle and is recorded as an error.
			DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(GetterUtil.getLong(streetMapPolylineStructureId));
			long folderId = 0;
			// count starts at 1 and is pre-incremented in each log line, so the first polyline
			// logs as "2 de <total>".
			int count = 1;
			int total = jsonArray.length();
			
			_log.debug("Importando polilineas : " + jsonArray.length());
			
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				long	polylineId = JsonUtil.getLong(jsonObject, "polylineId");
				String	name = "";
				
				try {
					
					// Obtiene datos simples
					
					polylineId 			= JsonUtil.getLong(jsonObject, "polylineId");
					long	categoryId			= JsonUtil.getLong(jsonObject, "categoryId");
					name				= JsonUtil.getString(jsonObject, "name");
					String	description			= JsonUtil.getString(jsonObject, "description");
					String	phone				= JsonUtil.getString(jsonObject, "phone");
					String	fax					= JsonUtil.getString(jsonObject, "fax");
					String	web					= JsonUtil.getString(jsonObject, "web");
					String	email				= JsonUtil.getString(jsonObject, "email");
					String	image				= JsonUtil.getString(jsonObject, "image");
					String	address				= JsonUtil.getString(jsonObject, "address");
					String	caption				= JsonUtil.getString(jsonObject, "caption");
					String journalArticleUuid 	= JsonUtil.getString(jsonObject, "journalArticleUuid");
					
					String	points				= JsonUtil.getString(jsonObject, "points");
					String	lineColor			= JsonUtil.getString(jsonObject, "lineColor");
					String	lineWidth			= JsonUtil.getString(jsonObject, "lineWidth");
					String	borderColor			= JsonUtil.getString(jsonObject, "borderColor");
					String	borderWidth			= JsonUtil.getString(jsonObject, "borderWidth");
					int useCustomStyles 		= JsonUtil.getInt(jsonObject, "useCustomStyles");
					
					long groupId 				= JsonUtil.getLong(jsonObject, "groupId");
					
					// Group filter as in the other steps; a filter of 0 imports every polyline.
					if (Validator.isNotNull(streetMapGroupId) && Objects.equals(streetMapGroupId, groupId) == false) {
						continue;
					}
					
					// Obtiene ids
					
					String categoryKey = "streetmapCategory" + categoryId;
					// A polyline whose category has no registry entry is skipped without an error.
					AssetCategory assetCategory = (AssetCategory)RegistryEntryUtil.getEntityByRegistryEntryOldId(
							groupIds, 
							String.valueOf(categoryKey), 
							AssetCategory.class.getName());
					
					if (Validator.isNull(assetCategory)) {
						continue;
					}
					
					// Same es_ES fallback for the default-locale title as for vocabularies and
					// categories.
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					if (titleMap.containsKey(defaultLocale) == false || Validator.isNull(titleMap.get(defaultLocale))) {
						titleMap.put(defaultLocale, titleMap.get(new Locale("es", "ES")));
					}				
					name = titleMap.get(defaultLocale);
					
					Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
					// Resolved without the empty-value check used for points, so an empty image is
					// also passed to DLFileEntryUtil.
					image = DLFileEntryUtil.getDLFileEntryPath(scopeGroupId, image, "json", "", "");
					
					// When found in the scope group, the uuid field is replaced by a JSON
					// reference to the article; otherwise it is cleared.
					if (Validator.isNotNull(journalArticleUuid)) {
						JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(new long[]{scopeGroupId}, "uuid", String.valueOf(journalArticleUuid), JournalArticle.class.getName());
						if (Validator.isNotNull(journalArticle)) {
							JSONObject journalArticleJson = JSONFactoryUtil.createJSONObject();
							journalArticleJson.put("classPK", journalArticle.getClassPK());
							journalArticleJson.put("groupId", journalArticle.getGroupId());
							journalArticleJson.put("className", journalArticle.getClassName());
							journalArticleJson.put("title", journalArticle.getTitleCurrentValue());
							journalArticleJson.put("uuid", journalArticle.getUuid());
							journalArticleUuid = journalArticleJson.toJSONString();
						}
						else {
							journalArticleUuid = "";
						}
					}
						
					// Adapta path iconos
					
					String journalImage = (Validator.isNotNull(image))?DLFileEntryUtil.convertJsonToURL(image):"";
					
					Map<String, String> fields = new HashMap<String, String>();
					// Name and description go in as their default-locale values only, so other
					// locales of the source text are not kept in the content.
					fields.put("name"					, titleMap.get(LocaleUtil.getDefault()));
					fields.put("description"			, descriptionMap.get(LocaleUtil.getDefault()));
					fields.put("phone"					, phone);
					fields.put("fax"					, fax);
					fields.put("web"					, web);
					fields.put("email"					, email);
					fields.put("image"					, image);
					fields.put("address"				, address);
					fields.put("caption"				, caption);
					fields.put("journalArticleUuid"		, journalArticleUuid);
					fields.put("points"					, points);
					fields.put("lineColor"				, lineColor);
					fields.put("lineWidth"				, lineWidth);
					fields.put("borderColor"			, borderColor);
					fields.put("borderWidth"			, borderWidth);
					// A useCustomStyles of 1 or more becomes "true"; 0 or less becomes "false".
					fields.put("useCustomStyles"		, (useCustomStyles > 0)?"true":"false");
					
					String content = journalContentUtil.getContent(ddmStructure, fields);
					// Overwrites the category left on the shared ServiceContext by the previous
					// entry.
					serviceContext.setAssetCategoryIds(new long [] {assetCategory.getCategoryId()});
					
					// Matched on the "polylineId" setting written into the registry entry of each
					// created article.
					JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(new long[]{scopeGroupId}, "polylineId", String.valueOf(polylineId), JournalArticle.class.getName());
					if (Validator.isNull(journalArticle)) {
						
						_log.debug("Importando polilinea [NEW]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + ++count + " de " + total + ")");
						
						// Uses the structure's first template, as for points; unlike points, a new
						// polyline is not reindexed here.
						journalArticle = JournalArticleLocalServiceUtil.addArticle(
							"", 
							userId, 
							scopeGroupId, 
							folderId,
							titleMap, 
							descriptionMap, 
							content, 
							ddmStructure.getStructureId(), 
							ddmStructure.getTemplates().get(0).getTemplateKey(), 
							serviceContext
						);
						
						if (Validator.isNotNull(journalImage)) {
							journalArticle.setSmallImage(true);
							journalArticle.setSmallImageURL(journalImage);
						}
							
						JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);

						// "structureId" lets the action entry point's delete step find polylines
						// by the polyline structure id.
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("polylineId", String.valueOf(polylineId));
						typeSettings.put("structureId", streetMapPolylineStructureId);
						typeSettings.put("import", "streetmap");
						RegistryEntryLocalServiceUtil.addRegistryEntry(
							scopeGroupId, 
							String.valueOf(polylineId), 
							journalArticle.getArticleId(), 
							journalArticle.getId(),
							journalArticle.getUuid(), 
							JournalArticle.class.getName(), 
							typeSettings.toString(), 
							serviceContext
						);
					}
					else {
						
						_log.debug("Importando polilinea [UPDATE]: {name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + ++count + " de " + total + ")");
						
						if (Validator.isNotNull(journalImage)) {
							journalArticle.setSmallImage(true);
							journalArticle.setSmallImageURL(journalImage);
						}
						
						// Replaces the content of the existing article at its current version; the
						// article is then reindexed.
						JournalArticleLocalServiceUtil.updateArticle(
								journalArticle.getUserId(), 
								journalArticle.getGroupId(),
								journalArticle.getFolderId(),
								journalArticle.getArticleId(),
								journalArticle.getVersion(),
								content,
								serviceContext
						);							
						
						Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
						indexer.reindex(journalArticle);				
					}
				}
				catch (Exception e) {
					String message = "{polylineId: " + polylineId + ", name: " + name + "}";
					// Records the merged stack trace and continues with the next polyline.
					ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(), message, "", "", StringUtil.merge(e.getStackTrace()));
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}			
		}
		catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Returns a new array with the entries ordered by parentCategoryId, leaving the input
	 * untouched. Collections.sort is stable, so equal parent ids keep input order; parent ids [5,
	 * 0, 5, 2] come out as 0, 2, 5, 5, placing top-level categories first.
	 */
	public static JSONArray sortCategories(JSONArray jsonArr) {

        JSONArray sortedJsonArray = JSONFactoryUtil.createJSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }

        // Parents first: ascending by parentCategoryId
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            // Entries lacking this key fall back to 0 and sort with the top-level categories.
            private static final String KEY_NAME = "parentCategoryId";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                long valA = 0;
                long valB = 0;

                // If reading a value throws, that value and any not yet read stay 0 for this
                // comparison.
                try {
                    valA = Long.valueOf(a.getLong(KEY_NAME));
                    valB = Long.valueOf(b.getLong(KEY_NAME));
                } 
                catch (Exception e) {
                }
                return Long.compare(valA, valB);
            }
        });

        // Copies the sorted entries into the new array in order; it has the same length as the
        // input.
        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put(jsonValues.get(i));
        }
        return sortedJsonArray;
    }
}
