// Stand-in for the portal, used only to run the module outside Liferay: the services that the old Liferay site import
// alone calls, chained over those installed before (Services.current): layout sets and virtual hosts, navigation menus, friendly URL
// entries, custom fields, blog entries; the shared ones are in CommonServices.
package standin;

import static standin.CommonServices.asset;
import static standin.CommonServices.set;
import static standin.CommonServices.uuid;

import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalService;
import com.liferay.blogs.service.BlogsEntryLocalServiceWrapper;
import com.liferay.expando.kernel.model.*;
import com.liferay.expando.kernel.service.*;
import com.liferay.friendly.url.model.FriendlyURLEntry;
import com.liferay.friendly.url.service.*;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.servlet.taglib.ui.ImageSelector;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;
import com.liferay.site.navigation.service.*;

import java.io.File;
import java.util.*;

/**
 * Each override keeps its models in the in-memory Store instead of a database, and every method
 * not overridden passes on to the service installed before it.
 */
class SiteServices {

	static void install() {
		Services.install(LayoutSetLocalService.class, new LayoutSetLocalServiceWrapper(Services.current(LayoutSetLocalService.class, LayoutSet.class)) {
			// The portal makes a site's two layout sets with the site: here on first use.
			@Override public LayoutSet fetchLayoutSet(long groupId, boolean priv) {
				LayoutSet l = Store.first(LayoutSet.class, "groupId", groupId, "privateLayout", priv);
				if (l != null || Store.get(Group.class, groupId) == null) return l;
				return Store.add(Models.create(LayoutSet.class, "layoutSetId", Store.id(), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"privateLayout", priv, "themeId", "classic_WAR_classictheme", "colorSchemeId", "01", "settings", ""));
			}
			@Override public LayoutSet updateSettings(long groupId, boolean priv, String settings) { return set(fetchLayoutSet(groupId, priv), "settings", settings); }
			@Override public LayoutSet updateLookAndFeel(long groupId, boolean priv, String themeId, String colorSchemeId, String css) {
				return set(fetchLayoutSet(groupId, priv), "themeId", themeId, "colorSchemeId", colorSchemeId, "css", css);
			}
			@Override public LayoutSet updateLogo(long groupId, boolean priv, boolean logo, File file) {
				// The file argument is ignored and only a fresh logo id is set, whereas Liferay
				// stores the file's image under that id.
				return set(fetchLayoutSet(groupId, priv), "logo", logo, "logoId", logo ? Store.id() : 0L);
			}
			@Override public LayoutSet updateVirtualHosts(long groupId, boolean priv, TreeMap<String, String> hosts) {
				LayoutSet l = fetchLayoutSet(groupId, priv);
				_virtualHosts(l.getCompanyId(), l.getLayoutSetId(), hosts);
				return l;
			}
		});
		Services.install(VirtualHostLocalService.class, new VirtualHostLocalServiceWrapper(Services.current(VirtualHostLocalService.class, VirtualHost.class)) {
			@Override public VirtualHost fetchVirtualHost(String hostname) { return Store.first(VirtualHost.class, "hostname", hostname); }
			@Override public List<VirtualHost> updateVirtualHosts(long companyId, long layoutSetId, TreeMap<String, String> hosts) {
				return _virtualHosts(companyId, layoutSetId, hosts);
			}
		});
		Services.install(SiteNavigationMenuLocalService.class, new SiteNavigationMenuLocalServiceWrapper(Services.current(SiteNavigationMenuLocalService.class,
				SiteNavigationMenu.class)) {
			@Override public SiteNavigationMenu addSiteNavigationMenu(long userId, long groupId, String name, int type, boolean auto, ServiceContext sc) {
				return Store.add(Models.create(SiteNavigationMenu.class, "siteNavigationMenuId", Store.id(), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "name", name, "type", type, "auto", auto));
			}
			@Override public List<SiteNavigationMenu> getSiteNavigationMenus(long groupId, String keywords, int start, int end, OrderByComparator<SiteNavigationMenu> obc) {
				List<SiteNavigationMenu> r = new ArrayList<>();
				for (SiteNavigationMenu m : Store.find(SiteNavigationMenu.class, "groupId", groupId)) if (m.getName().toLowerCase().contains(keywords.toLowerCase())) r.add(m);
				return Services.range(r, start, end);
			}
			@Override public SiteNavigationMenu fetchSiteNavigationMenuByName(long groupId, String name) { return Store.first(SiteNavigationMenu.class, "groupId", groupId, "name", name); }
			@Override public void deleteSiteNavigationMenus(long groupId) {
				for (SiteNavigationMenu m : Store.find(SiteNavigationMenu.class, "groupId", groupId)) {
					Store.find(SiteNavigationMenuItem.class, "siteNavigationMenuId", m.getSiteNavigationMenuId()).forEach(Store::remove);
					Store.remove(m);
				}
			}
		});
		// Entities keep their friendly URLs themselves here, so only entries that a job stored are deleted.
		Services.install(FriendlyURLEntryLocalService.class, new FriendlyURLEntryLocalServiceWrapper(Services.current(FriendlyURLEntryLocalService.class, FriendlyURLEntry.class)) {
			@Override public void deleteGroupFriendlyURLEntries(long groupId, long classNameId) {
				Store.find(FriendlyURLEntry.class, "groupId", groupId, "classNameId", classNameId).forEach(Store::remove);
			}
			@Override public List<FriendlyURLEntry> getFriendlyURLEntries(long groupId, long classNameId, long classPK) {
				return Store.find(FriendlyURLEntry.class, "groupId", groupId, "classNameId", classNameId, "classPK", classPK);
			}
			// Only articles ask for one, and they keep their URL titles themselves.
			@Override public String getUniqueUrlTitle(long groupId, long classNameId, long classPK, String urlTitle, String languageId) {
				return CommonServices.uniqueUrlTitle(groupId, classPK, urlTitle);
			}
		});
		Services.install(SiteNavigationMenuItemLocalService.class, new SiteNavigationMenuItemLocalServiceWrapper(Services.current(SiteNavigationMenuItemLocalService.class,
				SiteNavigationMenuItem.class)) {
			@Override public SiteNavigationMenuItem addSiteNavigationMenuItem(long userId, long groupId, long menuId, long parentId, String type, String typeSettings, ServiceContext sc) {
				return Store.add(Models.create(SiteNavigationMenuItem.class, "siteNavigationMenuItemId", Store.id(), "groupId", groupId, "userId", userId,
					"siteNavigationMenuId", menuId, "parentSiteNavigationMenuItemId", parentId, "type", type, "typeSettings", typeSettings));
			}
			@Override public void deleteSiteNavigationMenuItems(long menuId) {
				for (SiteNavigationMenuItem i : Store.find(SiteNavigationMenuItem.class, "siteNavigationMenuId", menuId)) Store.remove(i);
			}
		});
		installExpandos();
		installBlogs();
	}

	/** Custom fields: tables, columns, rows and values, which the expando bridge keeps too (Portal). */
	static void installExpandos() {
		Services.install(ExpandoTableLocalService.class, new ExpandoTableLocalServiceWrapper(Services.current(ExpandoTableLocalService.class, ExpandoTable.class, "Table")) {
			@Override public ExpandoTable fetchTable(long companyId, long classNameId, String name) {
				return Store.first(ExpandoTable.class, "companyId", companyId, "classNameId", classNameId, "name", name);
			}
			@Override public ExpandoTable addTable(long companyId, long classNameId, String name) {
				return Store.add(Models.create(ExpandoTable.class, "tableId", Store.id(), "companyId", companyId, "classNameId", classNameId, "name", name));
			}
			@Override public ExpandoTable fetchDefaultTable(long companyId, String className) {
				return fetchTable(companyId, Portal.classNameId(className), ExpandoTableConstants.DEFAULT_TABLE_NAME);
			}
			@Override public void deleteTables(long companyId, String className) {
				// Only the tables are removed here, whereas Liferay also deletes their columns,
				// rows and values.
				Store.find(ExpandoTable.class, "companyId", companyId, "classNameId", Portal.classNameId(className)).forEach(Store::remove);
			}
		});
		Services.install(ExpandoColumnLocalService.class, new ExpandoColumnLocalServiceWrapper(Services.current(ExpandoColumnLocalService.class, ExpandoColumn.class, "Column")) {
			@Override public ExpandoColumn fetchColumn(long companyId, long classNameId, String tableName, String name) {
				ExpandoTable t = ExpandoTableLocalServiceUtil.fetchTable(companyId, classNameId, tableName);
				return t == null ? null : Store.first(ExpandoColumn.class, "tableId", t.getTableId(), "name", name);
			}
			@Override public ExpandoColumn addColumn(long tableId, String name, int type) throws PortalException { return addColumn(tableId, name, type, null); }
			// Name, type and duplicate names go unchecked here, whereas Liferay validates them and
			// throws for a column name the table already has.
			@Override public ExpandoColumn addColumn(long tableId, String name, int type, Object defaultData) throws PortalException {
				ExpandoTable t = Store.get(ExpandoTable.class, tableId);
				return Store.add(Models.create(ExpandoColumn.class, "columnId", Store.id(), "companyId", t.getCompanyId(), "tableId", tableId, "name", name,
					"type", type, "defaultData", defaultData == null ? "" : String.valueOf(defaultData)));
			}
			@Override public ExpandoColumn updateTypeSettings(long columnId, String typeSettings) { return set(Store.get(ExpandoColumn.class, columnId), "typeSettings", typeSettings); }
			// Only the columns are removed here, whereas Liferay also deletes their values.
			@Override public void deleteColumns(long tableId) { Store.find(ExpandoColumn.class, "tableId", tableId).forEach(Store::remove); }
		});
		Services.install(ExpandoRowLocalService.class, new ExpandoRowLocalServiceWrapper(Services.current(ExpandoRowLocalService.class, ExpandoRow.class)) {
			@Override public List<ExpandoRow> getRows(long tableId, int start, int end) { return Services.range(Store.find(ExpandoRow.class, "tableId", tableId), start, end); }
		});
		Services.install(ExpandoValueLocalService.class, new ExpandoValueLocalServiceWrapper(Services.current(ExpandoValueLocalService.class, ExpandoValue.class)) {
			@Override public void deleteRowValues(long rowId) { Store.find(ExpandoValue.class, "rowId", rowId).forEach(Store::remove); }
		});
	}

	/** Blog entries, with their asset entries. */
	static void installBlogs() {
		Services.install(BlogsEntryLocalService.class, new BlogsEntryLocalServiceWrapper(Services.current(BlogsEntryLocalService.class, BlogsEntry.class, "Entry")) {
			@Override public BlogsEntry addEntry(String erc, long userId, String title, String subtitle, String urlTitle, String description, String content,
					Date displayDate, boolean allowPingbacks, boolean allowTrackbacks, String[] trackbacks, String coverImageCaption, ImageSelector coverImageSelector,
					ImageSelector smallImageSelector, ServiceContext sc) {
				// The entry is approved at once without any workflow being started, unlike
				// Liferay. An empty URL title becomes the raw title and is not made URL-safe or
				// unique as in Liferay. The cover and small image selectors store no image, and
				// the small one only sets the flag.
				BlogsEntry e = Store.add(Models.create(BlogsEntry.class, "entryId", Store.id(), "uuid", uuid(sc), "externalReferenceCode", erc,
					"groupId", sc.getScopeGroupId(), "companyId", Portal.company.getCompanyId(), "userId", userId, "title", title, "subtitle", subtitle,
					"urlTitle", Validator.isNull(urlTitle) ? title : urlTitle, "description", description, "content", content, "displayDate", displayDate,
					"allowPingbacks", allowPingbacks, "allowTrackbacks", allowTrackbacks, "trackbacks", String.join(" ", trackbacks), "coverImageCaption", coverImageCaption,
					"smallImage", smallImageSelector != null, "status", WorkflowConstants.STATUS_APPROVED, "createDate", new Date(), "modifiedDate", new Date()));
				asset(BlogsEntry.class, e.getEntryId(), e.getGroupId(), e.getUuid(), title, sc);
				return e;
			}
		});
	}

	/** The layout set's hosts become the given ones; a host of another layout set moves to this one. */
	private static List<VirtualHost> _virtualHosts(long companyId, long layoutSetId, TreeMap<String, String> hosts) {
		for (VirtualHost v : Store.select(VirtualHost.class, v -> ((VirtualHost)v).getLayoutSetId() == layoutSetId || hosts.containsKey(((VirtualHost)v).getHostname()))) {
			Store.remove(v);
		}
		List<VirtualHost> l = new ArrayList<>();
		hosts.forEach((h, lang) -> l.add(Store.add(Models.create(VirtualHost.class, "virtualHostId", Store.id(), "companyId", companyId,
			"layoutSetId", layoutSetId, "hostname", h, "languageId", lang))));
		return l;
	}

}
