/*
 * Holds two jobs. buildPreferences rewrites a 6.x portlet's preference XML for an imported page by
 * looking ids up in the registry, first in the page's site and then in the company group. The
 * resulting XML is returned, not stored. The other methods read and store importer settings, and
 * _getPreferences picks the store for each key. Failures in those reads and writes are logged
 * instead of thrown, and isImporting answers false when reading fails.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Objects;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;

/**
 * Preference writes of the importer. A key goes where the configuration keeps it: this portlet's
 * (site) preferences when its "scopePreferences" is true, else the company preferences, the choice
 * every reader makes. The importing flag always goes to this portlet's preferences, because the
 * site import stores company preferences it loaded before setting the flag (SiteUtil), which
 * would overwrite it there. Preferences are loaded fresh on each call, so a running import sees
 * the flag that stopImportSite stores from another request.
 */
public class PortletPreferencesUtil {

	private static Log _log = LogFactoryUtil.getLog(PortletPreferencesUtil.class);

	public static final String IMPORTED_BACKUPS_PREF_KEY = "importedBackups";

	public static final String IMPORTING_PREF_KEY = "importing";

	/**
	 * Rewrites a 6.x portlet's preferences XML for the imported page: old article, template,
	 * display template and category ids become the imported ones through the registry. The site
	 * configuration's asset publisher rows then apply to asset publishers whose old display
	 * template is the row's backup template id.
	 */
	public static String buildPreferences(Layout layout, String layoutId, String portletName, String portletKey,
			String portletId, String xml, PortletPreferences scopePortletPreferences, ServiceContext serviceContext)
		throws Exception {

		// Parsed into a detached preferences object, so the edits below touch no stored
		// preferences.
		PortletPreferences preferences = PortletPreferencesFactoryUtil.fromDefaultXML(xml);
		long companyGroupId = GroupLocalServiceUtil.getCompanyGroup(layout.getCompanyId()).getGroupId();
		// Site first, so an entity imported into the site wins over one in the company group.
		long[] groupIds = {layout.getGroupId(), companyGroupId};

		String articleId = preferences.getValue("articleId", "");
		// The groupId is set along with the articleId because the imported article may live in the
		// company group rather than the page's site. An article not found in the registry keeps
		// its old ids.
		JournalArticle journalArticle = Validator.isNull(articleId) ? null :
			(JournalArticle)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, articleId, JournalArticle.class.getName());
		if (journalArticle != null) {
			preferences.setValue("articleId", journalArticle.getArticleId());
			preferences.setValue("groupId", String.valueOf(journalArticle.getGroupId()));
		}

		String templateId = preferences.getValue("templateId", "");
		if (Validator.isNotNull(templateId)) {
			DDMTemplate ddmTemplate = (DDMTemplate)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, templateId, DDMTemplate.class.getName());
			if (ddmTemplate == null) {
				// Falls back to a registry entry whose type settings hold templateKey equal to the
				// old id.
				ddmTemplate = (DDMTemplate)RegistryEntryUtil.getEntityByTypeSettingKey(groupIds, "templateKey", templateId, DDMTemplate.class.getName());
			}
			if (ddmTemplate != null) {
				preferences.setValue("ddmTemplateKey", ddmTemplate.getTemplateKey());
			}
			// Removed whether or not a template was found. An unmatched template therefore leaves
			// no template setting at all.
			preferences.reset("templateId");
		}

		// 6.2 display templates are "ddmTemplate_<uuid>"; 7.x ones are "ddmTemplate_<key>".
		String displayStyle = preferences.getValue("displayStyle", "");
		// Stays the raw displayStyle when no registry entry matches, so configuration rows can
		// still match on it below.
		String backupTemplateId = displayStyle;
		// substring(12) drops the 12-character "ddmTemplate_" prefix, so "ddmTemplate_abc" is
		// looked up as "uuid=abc". The loop stops at the first group that has the entry.
		for (int i = 0; displayStyle.startsWith("ddmTemplate_") && (i < groupIds.length); i++) {
			RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fecthByG_CN_TS(
				groupIds[i], DDMTemplate.class.getName(), "uuid=" + displayStyle.substring(12));
			if (registryEntry != null) {
				backupTemplateId = registryEntry.getRegistryEntryOldId();
				_setDisplayStyle(preferences, registryEntry.getRegistryEntryClassPK());
				break;
			}
		}

		// Query rules are read from index 0 up to the first missing queryName. With queryName0,
		// queryName1 and queryName3, rule 3 is never reached.
		for (int i = 0; Validator.isNotNull(preferences.getValue("queryName" + i, "")); i++) {
			if (Objects.equals(preferences.getValue("queryName" + i, ""), "assetCategories")) {
				long[] categoryIds = AssetUtil.getAssetCategoryIds(layout.getGroupId(), companyGroupId,
					JSONFactoryUtil.createJSONObject().put("categoryIds", StringUtil.merge(preferences.getValues("queryValues" + i, new String[0]))));
				// The old values are replaced only when at least one category maps. Otherwise the
				// old ids stay.
				if (categoryIds.length > 0) {
					preferences.setValues("queryValues" + i, ArrayUtil.toStringArray(categoryIds));
				}
			}
		}

		// A prefix match, so instanced asset publisher ids also qualify.
		if (portletId.startsWith("com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet")) {
			for (String index : StringUtil.split(scopePortletPreferences.getValue("assetPublisherConfigIndexes", ""))) {
				// Only the first row whose backup template id matches is applied; the break below
				// ends the search.
				if (!Objects.equals(backupTemplateId, scopePortletPreferences.getValue("assetPublisherTemplateIdBackup" + index, ""))) {
					continue;
				}
				// _set skips blank values, so a row can leave any of these settings as they were.
				_set(preferences, "displayStyle", scopePortletPreferences.getValue("assetPublisherDisplayStyle" + index, ""));
				// A template id of 0 or an unknown one changes nothing, and the displayStyle from
				// the row stays.
				_setDisplayStyle(preferences, GetterUtil.getLong(scopePortletPreferences.getValue("assetPublisherTemplateId" + index, "")));
				_set(preferences, "cols", scopePortletPreferences.getValue("assetPublisherCols" + index, ""));
				_set(preferences, "delta", scopePortletPreferences.getValue("assetPublisherDelta" + index, ""));
				_set(preferences, "paginationType", scopePortletPreferences.getValue("assetPublisherPager" + index, ""));
				_set(preferences, "home", scopePortletPreferences.getValue("assetPublisherHome" + index, ""));
				String metadata = scopePortletPreferences.getValue("assetPublisherMetaData" + index, "");
				if (Validator.isNotNull(metadata)) {
					// The row keeps the metadata fields comma-separated. Here they become separate
					// values.
					preferences.setValues("metadataFields", StringUtil.split(metadata));
				}
				break;
			}
		}

		if (_log.isTraceEnabled()) {
			_log.trace("buildPreferences {layoutId: " + layoutId + ", portlet61: " + portletName + ", portletId61: " + portletKey + ", portletId7: " + portletId + "}");
		}

		return PortletPreferencesFactoryUtil.toXML(preferences);
	}

	public static boolean isImporting(PortletRequest portletRequest) {
		try {
			// An unset flag reads as "false".
			return GetterUtil.getBoolean(_getPreferences(portletRequest, IMPORTING_PREF_KEY).getValue(IMPORTING_PREF_KEY, "false"));
		}
		catch (Exception e) {
			_log.error(e);
			// A read failure is treated as not importing.
			return false;
		}
	}

	public static void storePreference(PortletRequest portletRequest, String key, String value) {
		try {
			PortletPreferences preferences = _getPreferences(portletRequest, key);
			preferences.setValue(key, value);
			// Commits to the store chosen by _getPreferences, either the portlet setup or the
			// company preferences.
			preferences.store();
		}
		catch (Exception e) {
			_log.error("Error guardando la preferencia " + key, e);
		}
	}

	/**
	 * Adds the value to the multi-valued preference, once, and stores it.
	 */
	public static void storePreferenceValues(PortletPreferences preferences, String key, String value) {
		try {
			String[] values = preferences.getValues(key, new String[0]);
			// A value already present is neither appended again nor stored again.
			if (!ArrayUtil.contains(values, value)) {
				preferences.setValues(key, ArrayUtil.append(values, value));
				preferences.store();
			}
		}
		catch (Exception e) {
			_log.error("Error guardando la preferencia " + key, e);
		}
	}

	private static PortletPreferences _getPreferences(PortletRequest portletRequest, String key) throws Exception {
		// The scopePreferences switch is read from the request's own portlet preferences, not from
		// the store it selects.
		if (key.equals(IMPORTING_PREF_KEY) || GetterUtil.getBoolean(portletRequest.getPreferences().getValue("scopePreferences", "false"))) {
			return PortletPreferencesFactoryUtil.getPortletSetup(portletRequest);
		}
		ThemeDisplay themeDisplay = (ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		return PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
	}

	private static void _setDisplayStyle(PortletPreferences preferences, long templateId) throws Exception {
		DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);
		if (ddmTemplate != null) {
			// The group id is the template's own group, which may be the company group, so the
			// page can resolve a template shared from there.
			preferences.setValue("displayStyle", "ddmTemplate_" + ddmTemplate.getTemplateKey());
			preferences.setValue("displayStyleGroupId", String.valueOf(ddmTemplate.getGroupId()));
		}
	}

	private static void _set(PortletPreferences preferences, String key, String value) throws Exception {
		if (Validator.isNotNull(value)) {
			preferences.setValue(key, value);
		}
	}

}
