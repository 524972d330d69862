// Stand-in for the portal, used only to run the module outside Liferay: the services that the spreadsheet, CSV, JSON and ZIP imports (issue 7)
// call, chained over those installed before (Services.current).
package standin;

import com.liferay.asset.kernel.exception.DuplicateTagException;
import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
import com.liferay.calendar.model.*;
import com.liferay.calendar.service.*;
import com.liferay.document.library.kernel.exception.DuplicateFileEntryException;
import com.liferay.document.library.kernel.model.*;
import com.liferay.document.library.kernel.service.*;
import com.liferay.document.library.kernel.util.DLValidator;
import com.liferay.dynamic.data.mapping.model.*;
import com.liferay.dynamic.data.mapping.service.*;
import com.liferay.dynamic.data.mapping.storage.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.storage.DDMFormValues;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.dynamic.data.mapping.util.DDM;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.*;
import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalService;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

class SpreadsheetServices {

	static void install() {
		assets();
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

	static void assets() {
		Services.install(AssetVocabularyLocalService.class, new AssetVocabularyLocalServiceWrapper(Services.current(AssetVocabularyLocalService.class, AssetVocabulary.class, "Vocabulary")) {
			@Override public AssetVocabulary addVocabulary(long userId, long groupId, String title, ServiceContext sc) {
				return Store.add(Models.create(AssetVocabulary.class, "vocabularyId", Store.id(), "uuid", PortalUUIDUtil.generate(), "groupId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", userId, "name", title, "titleMap", new HashMap<>(Map.of(LocaleUtil.getSiteDefault(), title)), "createDate", new Date()));
			}
			@Override public AssetVocabulary fetchGroupVocabulary(long groupId, String name) { return Store.first(AssetVocabulary.class, "groupId", groupId, "name", name); }
			@Override public List<AssetVocabulary> getGroupsVocabularies(long[] groupIds) {
				return Arrays.stream(groupIds).boxed().flatMap(g -> Store.find(AssetVocabulary.class, "groupId", g).stream()).collect(Collectors.toList());
			}
		});
		Services.install(AssetCategoryLocalService.class, new AssetCategoryLocalServiceWrapper(Services.current(AssetCategoryLocalService.class, AssetCategory.class, "Category")) {
			@Override public AssetCategory addCategory(long userId, long groupId, String title, long vocabularyId, ServiceContext sc) {
				return Store.add(Models.create(AssetCategory.class, "categoryId", Store.id(), "uuid", PortalUUIDUtil.generate(), "groupId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", userId, "parentCategoryId", 0L, "vocabularyId", vocabularyId, "name", title,
					"titleMap", new HashMap<>(Map.of(LocaleUtil.getSiteDefault(), title)), "createDate", new Date()));
			}
			@Override public AssetCategory fetchCategory(long groupId, long parentCategoryId, String name, long vocabularyId) {
				return Store.first(AssetCategory.class, "groupId", groupId, "parentCategoryId", parentCategoryId, "name", name, "vocabularyId", vocabularyId);
			}
			@Override public List<AssetCategory> getChildCategories(long parentCategoryId) { return Store.find(AssetCategory.class, "parentCategoryId", parentCategoryId); }
		});
		Services.install(AssetTagLocalService.class, new AssetTagLocalServiceWrapper(Services.current(AssetTagLocalService.class, AssetTag.class, "Tag")) {
			@Override public AssetTag addTag(long userId, long groupId, String name, ServiceContext sc) throws DuplicateTagException {
				if (fetchTag(groupId, name) != null) throw new DuplicateTagException("A tag with the name " + name + " already exists");
				return Store.add(Models.create(AssetTag.class, "tagId", Store.id(), "uuid", PortalUUIDUtil.generate(), "groupId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", userId, "name", name, "createDate", new Date()));
			}
			@Override public AssetTag fetchTag(long groupId, String name) { return Store.first(AssetTag.class, "groupId", groupId, "name", name); }
		});
		Models.hook(AssetEntry.class, "getTagNames", (e, a) -> StringUtil.split((String)e.get("tags")));
		Services.install(AssetEntryLocalService.class, new AssetEntryLocalServiceWrapper(Services.current(AssetEntryLocalService.class, AssetEntry.class, "Entry")) {
			@Override public AssetEntry fetchEntry(String className, long classPK) { return Store.first(AssetEntry.class, "className", className, "classPK", classPK); }
			@Override public AssetEntry updateEntry(long userId, long groupId, String className, long classPK, long[] categoryIds, String[] tagNames) {
				return asset(userId, groupId, className, classPK, categoryIds, tagNames, 0);
			}
		});
	}

	/** The asset entry of an entity, as the portal keeps it with its categories, tags and priority. */
	static AssetEntry asset(long userId, long groupId, String className, long classPK, long[] categoryIds, String[] tagNames, double priority) {
		AssetEntry e = Store.first(AssetEntry.class, "className", className, "classPK", classPK);
		if (e == null) e = Models.create(AssetEntry.class, "entryId", Store.id(), "groupId", groupId, "companyId", Portal.company.getCompanyId(), "userId", userId,
			"className", className, "classNameId", Portal.classNameId(className), "classPK", classPK, "createDate", new Date());
		Models.of(e).map.put("categoryIds", categoryIds == null ? new long[0] : categoryIds);
		Models.of(e).map.put("tags", StringUtil.merge(tagNames == null ? new String[0] : tagNames));
		e.setPriority(priority);
		return Store.update(e);
	}

	static AssetEntry asset(long groupId, String className, long classPK, ServiceContext sc) {
		return asset(sc.getUserId(), groupId, className, classPK, sc.getAssetCategoryIds(), sc.getAssetTagNames(), sc.getAssetPriority());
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
