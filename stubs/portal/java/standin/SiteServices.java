// Stand-in for the portal, used only to run the module outside Liferay: the services that the old Liferay site import (issue 5)
// alone calls, chained over those installed before (Services.current); the shared ones are in CommonServices.
package standin;

import static standin.CommonServices.set;

import com.liferay.document.library.kernel.util.DLValidator;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;
import com.liferay.site.navigation.service.*;

import java.io.File;
import java.util.*;

class SiteServices {

	static void install() {
		// Document library names: the characters a file system path cannot hold become "_".
		Osgi.register(DLValidator.class, (DLValidator)Web.proxy("DLValidator", (n, a, m) ->
			n.equals("fixName") ? ((String)a[0]).replaceAll("[\\\\/:*?\"<>|]", "_") : Web.NO, DLValidator.class));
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
				return set(fetchLayoutSet(groupId, priv), "logo", logo, "logoId", logo ? Store.id() : 0L);
			}
			@Override public LayoutSet updateVirtualHosts(long groupId, boolean priv, TreeMap<String, String> hosts) {
				LayoutSet l = fetchLayoutSet(groupId, priv);
				hosts.forEach((h, lang) -> Store.add(Models.create(VirtualHost.class, "virtualHostId", Store.id(), "companyId", l.getCompanyId(),
					"layoutSetId", l.getLayoutSetId(), "hostname", h, "languageId", lang)));
				return l;
			}
		});
		Services.install(VirtualHostLocalService.class, new VirtualHostLocalServiceWrapper(Services.current(VirtualHostLocalService.class, VirtualHost.class)) {
			@Override public VirtualHost fetchVirtualHost(String hostname) { return Store.first(VirtualHost.class, "hostname", hostname); }
		});
		Osgi.register(com.liferay.portal.kernel.util.FriendlyURLNormalizer.class, (com.liferay.portal.kernel.util.FriendlyURLNormalizer)Web.proxy("FriendlyURLNormalizer",
			(n, a, m) -> n.startsWith("normalize") ? a[0] == null ? null : ((String)a[0]).toLowerCase().replaceAll(n.contains("Slashes") ? "[^a-z0-9_./-]+" : "[^a-z0-9_-]+", "-") : Web.NO,
			com.liferay.portal.kernel.util.FriendlyURLNormalizer.class));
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
	}

}
