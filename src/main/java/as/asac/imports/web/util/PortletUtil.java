package as.asac.imports.web.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.PortletIdCodec;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.Map;

/**
 * Portlet ids of 6.x pages and their 7.4 counterparts, and adding portlets to pages.
 */
public class PortletUtil {

	private static Log _log = LogFactoryUtil.getLog(PortletUtil.class);

	/**
	 * Adds the portlet to the layout's column (an instanceable portlet without an instance id gets
	 * a new one) and stores the given preferences XML as its layout preferences.
	 */
	public static void addPortletToLayout(long companyGroupId, String column, String portletId, boolean instanceable,
			String preferences, Layout layout) {

		// A non-instanceable portlet keeps its bare id, so it can appear only once per column.
		if (instanceable && !PortletIdCodec.hasInstanceId(portletId)) {
			portletId = PortletIdCodec.encode(portletId, PortletIdCodec.generateInstanceId());
		}
		// A blank column means "column-1".
		column = Validator.isNull(column) ? "column-1" : column;

		UnicodeProperties typeSettings = new UnicodeProperties(true);
		typeSettings.fastLoad(layout.getTypeSettings());
		String[] portletIds = StringUtil.split(typeSettings.getProperty(column, ""));
		// When the portlet is already in the column the layout is not written. Its preferences
		// below are still stored.
		if (!ArrayUtil.contains(portletIds, portletId)) {
			typeSettings.setProperty(column, StringUtil.merge(ArrayUtil.append(portletIds, portletId)));
			// The caller's layout object is updated too: it may add more portlets to it.
			layout.setTypeSettings(typeSettings.toString());
			Layout updatedLayout = LayoutLocalServiceUtil.updateLayout(layout);
			// Copying the new mvccVersion keeps the next updateLayout on the same object from
			// being rejected as stale.
			layout.setMvccVersion(updatedLayout.getMvccVersion());
		}

		if (Validator.isNotNull(preferences)) {
			long plid = layout.getPlid();
			int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;
			// Layout-scoped preferences have ownerId 0 and are keyed by plid and portletId. They
			// are added the first time and replaced on later calls.
			if (PortletPreferencesLocalServiceUtil.fetchPortletPreferences(0, ownerType, plid, portletId) == null) {
				PortletPreferencesLocalServiceUtil.addPortletPreferences(layout.getCompanyId(), 0, ownerType, plid, portletId,
					PortletLocalServiceUtil.fetchPortletById(layout.getCompanyId(), portletId), preferences);
			}
			else {
				PortletPreferencesLocalServiceUtil.updatePreferences(0, ownerType, plid, portletId, preferences);
			}
		}

		_log.debug("Portlet " + portletId + " en " + column + " de la pagina " + layout.getPlid());
	}

	/**
	 * Returns the 7.4 portlet id for a 6.x one, keeping its instance id ("56_INSTANCE_ab12" gives
	 * "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_ab12"). Ids already in
	 * 7.x form are returned as they are; a portlet with no 7.4 counterpart gives "".
	 */
	public static String getPortletId7(String portletId) {
		if (Validator.isNull(portletId)) {
			return "";
		}
		// Nested portlet keys of 6.x type settings start with "_" ("_118_INSTANCE_x__column-1").
		if (portletId.startsWith("_")) {
			// Only one leading underscore is removed. The instance and column suffix stay after
			// the name.
			portletId = portletId.substring(1);
		}
		String portletName = PortletIdCodec.decodePortletName(portletId);
		String portletName7 = _portletNames.get(portletName);
		if (portletName7 == null) {
			// Unmapped names that start with com_liferay_ or as_asac_ are taken as already
			// converted. Any other unmapped name gives "".
			return portletName.startsWith("com_liferay_") || portletName.startsWith("as_asac_") ? portletId : "";
		}
		// Everything after the 6.x name, such as "_INSTANCE_ab12", is appended unchanged.
		return portletName7 + portletId.substring(portletName.length());
	}

	/**
	 * Returns the portlet name of a portlet id, without its instance or user part.
	 */
	public static String getPortletName(String portletId) {
		return Validator.isNull(portletId) ? "" : PortletIdCodec.decodePortletName(portletId);
	}

	private static final Map<String, String> _portletNames = new HashMap<>();

	static {
		// Old and new names alternate, so the array must have even length or class loading fails.
		// Several old names ("20" and "110", "56" and "webcontentportlet_WAR_webcontentsportlet")
		// map to the same portlet.
		String[] portletNames = {
			"3", "com_liferay_portal_search_web_portlet_SearchPortlet",
			"8", "com_liferay_calendar_web_portlet_CalendarPortlet",
			"19", "com_liferay_message_boards_web_portlet_MBPortlet",
			"20", "com_liferay_document_library_web_portlet_DLPortlet",
			"31", "com_liferay_document_library_web_portlet_IGDisplayPortlet",
			"33", "com_liferay_blogs_web_portlet_BlogsPortlet",
			"36", "com_liferay_wiki_web_portlet_WikiPortlet",
			"48", "com_liferay_iframe_web_portlet_IFramePortlet",
			"56", "com_liferay_journal_content_web_portlet_JournalContentPortlet",
			"58", "com_liferay_login_web_portlet_LoginPortlet",
			"71", "com_liferay_site_navigation_menu_web_portlet_SiteNavigationMenuPortlet",
			"73", "com_liferay_site_navigation_breadcrumb_web_portlet_SiteNavigationBreadcrumbPortlet",
			"82", "com_liferay_site_navigation_language_web_portlet_SiteNavigationLanguagePortlet",
			"85", "com_liferay_site_navigation_site_map_web_portlet_SiteNavigationSiteMapPortlet",
			"101", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet",
			"110", "com_liferay_document_library_web_portlet_DLPortlet",
			"118", "com_liferay_nested_portlets_web_portlet_NestedPortletsPortlet",
			"122", "com_liferay_asset_categories_navigation_web_portlet_AssetCategoriesNavigationPortlet",
			"141", "com_liferay_asset_tags_navigation_web_portlet_AssetTagsNavigationPortlet",
			"caleventweek_WAR_caleventportlet", "as_asac_calendar_suite_CalendarSuitePortlet",
			"caleventsearch_WAR_caleventportlet", "as_asac_asset_search_AssetSearchInstancePortlet",
			"webcontentportlet_WAR_webcontentsportlet", "com_liferay_journal_content_web_portlet_JournalContentPortlet"
		};
		for (int i = 0; i < portletNames.length; i += 2) {
			_portletNames.put(portletNames[i], portletNames[i + 1]);
		}
	}

}
