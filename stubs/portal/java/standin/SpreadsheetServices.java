// Stand-in for the portal, used only to run the module outside Liferay: the services that the spreadsheet, CSV, JSON and ZIP imports (issue 7)
// call, chained over those installed before (Services.current).
package standin;

import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalService;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.util.*;

class SpreadsheetServices {

	static void install() {
		Services.install(LayoutPageTemplateEntryLocalService.class, Services.current(LayoutPageTemplateEntryLocalService.class, LayoutPageTemplateEntry.class));
		Services.install(LayoutPrototypeLocalService.class, Services.current(LayoutPrototypeLocalService.class, LayoutPrototype.class));
		Models.hook(Layout.class, "getTypeSettingsProperty", (l, a) -> props(l.get("typeSettings")).getProperty((String)a[0]));
		Services.install(LayoutLocalService.class, new LayoutLocalServiceWrapper(Services.current(LayoutLocalService.class, Layout.class)) {
			@Override public Layout addLayout(long userId, long groupId, boolean privateLayout, long parentLayoutId, Map<Locale, String> nameMap, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap, String type, String typeSettings, boolean hidden,
					Map<Locale, String> friendlyURLMap, ServiceContext sc) {
				long layoutId = 1 + Store.find(Layout.class, "groupId", groupId, "privateLayout", privateLayout).stream().mapToLong(Layout::getLayoutId).max().orElse(0);
				Layout l = Models.create(Layout.class, "plid", Store.id(), "uuid", PortalUUIDUtil.generate(), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "privateLayout", privateLayout, "layoutId", layoutId, "parentLayoutId", parentLayoutId, "type", type, "typeSettings", typeSettings,
					"hidden", hidden, "createDate", new Date(), "modifiedDate", new Date());
				return Store.add(layout(l, nameMap, titleMap, descriptionMap, friendlyURLMap));
			}
			@Override public Layout updateLayout(long groupId, boolean privateLayout, long layoutId, long parentLayoutId, Map<Locale, String> nameMap, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap, String type, boolean hidden, Map<Locale, String> friendlyURLMap,
					boolean hasIconImage, byte[] iconBytes, long styleBookEntryId, long faviconFileEntryId, long masterLayoutPlid, ServiceContext sc) {
				Layout l = Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
				l.setParentLayoutId(parentLayoutId);
				l.setType(type);
				l.setHidden(hidden);
				return Store.update(layout(l, nameMap, titleMap, descriptionMap, friendlyURLMap));
			}
			@Override public Layout fetchLayoutByFriendlyURL(long groupId, boolean privateLayout, String friendlyURL) {
				return Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "friendlyURL", friendlyURL);
			}
			@Override public Layout updateParentLayoutId(long plid, long parentPlid) {
				Layout l = Store.get(Layout.class, plid), parent = Store.get(Layout.class, parentPlid);
				l.setParentPlid(parentPlid);
				l.setParentLayoutId(parent == null ? 0 : parent.getLayoutId());
				return Store.update(l);
			}
			@Override public void deleteLayouts(long groupId, boolean privateLayout, ServiceContext sc) {
				Store.find(Layout.class, "groupId", groupId, "privateLayout", privateLayout).forEach(Store::remove);
			}
			@Override public Layout updateIconImage(long plid, byte[] bytes) {
				Layout l = Store.get(Layout.class, plid);
				l.setIconImageId(Store.id());
				return Store.update(l);
			}
		});
	}

	static UnicodeProperties props(Object typeSettings) {
		UnicodeProperties p = new UnicodeProperties(true);
		p.fastLoad(typeSettings == null ? "" : typeSettings.toString());
		return p;
	}

	/** The localized fields of a layout; its friendly URL is the site default locale's. */
	static Layout layout(Layout l, Map<Locale, String> name, Map<Locale, String> title, Map<Locale, String> description, Map<Locale, String> friendlyURL) {
		l.setNameMap(name);
		l.setTitleMap(title);
		l.setDescriptionMap(description);
		Models.of(l).map.put("friendlyURL", Models.localized(friendlyURL, LocaleUtil.getSiteDefault(), true));
		return l;
	}

}
