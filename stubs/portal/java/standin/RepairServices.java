// Stand-in for the portal, used only to run the module outside Liferay: the services that the repair tools for contents, documents and pages (issue 10)
// call, chained over those installed before (Services.current). Entities are handed out as copies, as Liferay's persistence
// does, so that a change is kept only through an update call. Articles are updated in place (no new version).
package standin;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceWrapper;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.AssetLinkLocalService;
import com.liferay.asset.link.service.AssetLinkLocalServiceWrapper;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppService;
import com.liferay.document.library.kernel.service.DLAppServiceWrapper;
import com.liferay.document.library.kernel.service.DLFileVersionLocalService;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceWrapper;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceWrapper;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.io.File;
import java.util.*;
import java.util.stream.Collectors;

class RepairServices {

	static void install() {
		Models.hook(JournalArticle.class, "getDescriptionMapAsXML", (m, a) -> LocalizationUtil.updateLocalization(
			(Map<Locale, String>)m.get("descriptionMap"), "", "Description", LocaleUtil.toLanguageId(LocaleUtil.getDefault())));
		Models.hook(AssetVocabulary.class, "getCategories", (m, a) -> Store.find(AssetCategory.class, "vocabularyId", m.key()));
		Models.hook(DDMStructure.class, "getTemplates", (m, a) -> Store.find(DDMTemplate.class, "classPK", m.key()));
		Models.hook(Layout.class, "getChildren", (m, a) -> Store.find(Layout.class, "groupId", m.get("groupId"),
			"privateLayout", m.get("privateLayout"), "parentLayoutId", m.get("layoutId")));
		Models.hook(DLFileEntry.class, "getFileVersion", (m, a) -> copy(Store.first(DLFileVersion.class, "fileEntryId", m.key(), "version", m.get("version"))));
		Models.hook(AssetEntry.class, "getClassName", (m, a) -> Store.get(ClassName.class, m.get("classNameId")).getValue());
		Models.hook(User.class, "getTimeZone", (m, a) -> TimeZone.getTimeZone(String.valueOf(m.get("timeZoneId"))));
		if (Osgi.get(IndexerRegistry.class) == null) {
			// no search index here: reindexing has nothing to do
			Indexer<?> indexer = (Indexer<?>)Web.proxy("Indexer", (n, a, m) -> Models.dflt(m.getReturnType()), Indexer.class);
			Osgi.register(IndexerRegistry.class, (IndexerRegistry)Web.proxy("IndexerRegistry", (n, a, m) ->
				n.endsWith("Indexer") ? indexer : Web.NO, IndexerRegistry.class));
		}
		Services.install(ClassNameLocalService.class, new ClassNameLocalServiceWrapper(Services.current(ClassNameLocalService.class, ClassName.class)) {
			@Override public long getClassNameId(String value) { return Portal.classNameId(value); }
			@Override public long getClassNameId(Class<?> clazz) { return Portal.classNameId(clazz.getName()); }
		});
		Services.install(UserLocalService.class, new UserLocalServiceWrapper(Services.current(UserLocalService.class, User.class)) {
			@Override public User fetchGuestUser(long companyId) {
				User u = Store.first(User.class, "companyId", companyId, "guestUser", true);
				return u != null ? u : Store.add(Models.create(User.class, "userId", Store.id(), "companyId", companyId, "guestUser", true,
					"screenName", "guest", "timeZoneId", "UTC", "status", 0, "uuid", UUID.randomUUID().toString()));
			}
		});
		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(Services.current(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public JournalArticle fetchArticle(long groupId, String articleId) { return latest(Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId)); }
			@Override public JournalArticle fetchLatestArticle(long resourcePrimKey) { return latest(Store.find(JournalArticle.class, "resourcePrimKey", resourcePrimKey)); }
			@Override public List<JournalArticle> getArticles(long groupId) { return copies(Store.find(JournalArticle.class, "groupId", groupId)); }
			@Override public List<JournalArticle> getArticlesByStructureId(long groupId, long ddmStructureId, int start, int end, OrderByComparator<JournalArticle> obc) {
				return Services.range(copies(Store.find(JournalArticle.class, "groupId", groupId, "DDMStructureId", ddmStructureId)), start, end);
			}
			@Override public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId, double version, String content, ServiceContext sc) throws PortalException {
				JournalArticle article = version(groupId, articleId, version);
				article.setFolderId(folderId);
				set(article, "content", content);
				return touch(article, userId);
			}
			@Override public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId, double version, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, String ddmTemplateKey, String layoutUuid,
					int displayDateMonth, int displayDateDay, int displayDateYear, int displayDateHour, int displayDateMinute,
					int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour, int expirationDateMinute, boolean neverExpire,
					int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour, int reviewDateMinute, boolean neverReview,
					boolean indexable, boolean smallImage, long smallImageId, int smallImageSource, String smallImageURL, File smallImageFile,
					Map<String, byte[]> images, String articleURL, ServiceContext sc) throws PortalException {
				JournalArticle article = version(groupId, articleId, version);
				TimeZone tz = UserLocalServiceUtil.getUser(userId).getTimeZone();
				article.setFolderId(folderId);
				article.setTitleMap(titleMap);
				article.setDescriptionMap(descriptionMap);
				set(article, "friendlyURLMap", friendlyURLMap);
				set(article, "content", content);
				article.setDDMTemplateKey(ddmTemplateKey);
				article.setLayoutUuid(layoutUuid);
				article.setDisplayDate(date(tz, displayDateYear, displayDateMonth, displayDateDay, displayDateHour, displayDateMinute));
				article.setExpirationDate(neverExpire ? null : date(tz, expirationDateYear, expirationDateMonth, expirationDateDay, expirationDateHour, expirationDateMinute));
				article.setReviewDate(neverReview ? null : date(tz, reviewDateYear, reviewDateMonth, reviewDateDay, reviewDateHour, reviewDateMinute));
				article.setIndexable(indexable);
				article.setSmallImage(smallImage);
				article.setSmallImageId(smallImageId);
				article.setSmallImageURL(smallImageURL);
				article.setUrlTitle(articleURL);
				return touch(article, userId);
			}
		});
		Services.install(AssetEntryLocalService.class, new AssetEntryLocalServiceWrapper(Services.current(AssetEntryLocalService.class, AssetEntry.class, "Entry")) {
			@Override public AssetEntry fetchEntry(String className, long classPK) { return copy(entry(className, classPK)); }
			@Override public void incrementViewCounter(long companyId, long userId, String className, long classPK, int increment) {
				AssetEntry e = entry(className, classPK);
				if (e == null) return;
				e = copy(e);
				set(e, "viewCount", e.getViewCount() + increment);
				Store.update(e);
			}
		});
		Services.install(AssetLinkLocalService.class, new AssetLinkLocalServiceWrapper(Services.current(AssetLinkLocalService.class, AssetLink.class, "Link")) {
			@Override public List<AssetLink> getDirectLinks(long entryId, boolean excludeInvisibleLinks) { return copies(Store.find(AssetLink.class, "entryId1", entryId)); }
			@Override public AssetLink addLink(long userId, long entryId1, long entryId2, int type, int weight) throws PortalException {
				if (Store.first(AssetLink.class, "entryId1", entryId1, "entryId2", entryId2, "type", type) != null) {
					throw new PortalException("Duplicate asset link {entryId1=" + entryId1 + ", entryId2=" + entryId2 + ", type=" + type + "}");
				}
				return Store.add(Models.create(AssetLink.class, "linkId", Store.id(), "companyId", Portal.company.getCompanyId(), "userId", userId,
					"createDate", new Date(), "entryId1", entryId1, "entryId2", entryId2, "type", type, "weight", weight));
			}
		});
		Services.install(LayoutLocalService.class, new LayoutLocalServiceWrapper(Services.current(LayoutLocalService.class, Layout.class)) {
			@Override public Layout fetchLayout(long plid) { return copy(Store.get(Layout.class, plid)); }
			@Override public Layout fetchLayoutByFriendlyURL(long groupId, boolean privateLayout, String friendlyURL) {
				return copy(Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "friendlyURL", friendlyURL));
			}
			@Override public List<Layout> getLayouts(long groupId, boolean privateLayout) { return copies(Store.find(Layout.class, "groupId", groupId, "privateLayout", privateLayout)); }
			@Override public Layout updateLayout(long groupId, boolean privateLayout, long layoutId, String typeSettings) throws PortalException {
				Layout layout = layout(groupId, privateLayout, layoutId);
				layout.setTypeSettings(typeSettings);
				layout.setModifiedDate(new Date());
				return Store.update(layout);
			}
			@Override public Layout updateIconImage(long plid, byte[] bytes) throws PortalException {
				Layout layout = copy(Store.get(Layout.class, plid));
				if (layout == null) throw new NoSuchLayoutException("No Layout exists with the primary key " + plid);
				Image image = Store.add(Models.create(Image.class, "imageId", Store.id(), "companyId", layout.getCompanyId(), "size", bytes.length, "textObj", bytes));
				layout.setIconImageId(image.getImageId());
				return Store.update(layout);
			}
		});
		Services.install(PortletPreferencesLocalService.class, new PortletPreferencesLocalServiceWrapper(Services.current(PortletPreferencesLocalService.class, PortletPreferences.class)) {
			@Override public List<PortletPreferences> getPortletPreferencesByPlid(long plid) { return copies(Store.find(PortletPreferences.class, "plid", plid)); }
			@Override public javax.portlet.PortletPreferences fetchPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId) {
				PortletPreferences p = row(ownerId, ownerType, plid, portletId);
				return p == null ? null : ((Web.Prefs)Store.prop(p, "preferences")).copy();
			}
			@Override public javax.portlet.PortletPreferences getPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId) {
				PortletPreferences p = row(ownerId, ownerType, plid, portletId);
				return ((Web.Prefs)Store.prop(p != null ? p : updatePreferences(ownerId, ownerType, plid, portletId, new Web.Prefs()), "preferences")).copy();
			}
			@Override public PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, javax.portlet.PortletPreferences prefs) {
				Web.Prefs stored = new Web.Prefs();
				stored.map.putAll(prefs.getMap());
				PortletPreferences p = copy(row(ownerId, ownerType, plid, portletId));
				if (p == null) return Store.add(Models.create(PortletPreferences.class, "portletPreferencesId", Store.id(), "companyId", Portal.company.getCompanyId(),
					"ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId, "preferences", stored));
				Models.of(p).map.put("preferences", stored);
				return Store.update(p);
			}
			@Override public void deletePortletPreferences(long ownerId, int ownerType, long plid, String portletId) throws PortalException {
				PortletPreferences p = row(ownerId, ownerType, plid, portletId);
				if (p == null) throw new com.liferay.portal.kernel.exception.NoSuchPortletPreferencesException("No PortletPreferences exists with the key {ownerId=" + ownerId + ", plid=" + plid + ", portletId=" + portletId + "}");
				Store.remove(p);
			}
		});
		Services.install(DDMStructureLocalService.class, new DDMStructureLocalServiceWrapper(Services.current(DDMStructureLocalService.class, DDMStructure.class, "Structure")) {
			@Override public List<DDMStructure> getStructures(long groupId, long classNameId) { return copies(Store.find(DDMStructure.class, "groupId", groupId, "classNameId", classNameId)); }
		});
		Services.install(DDMTemplateLocalService.class, new DDMTemplateLocalServiceWrapper(Services.current(DDMTemplateLocalService.class, DDMTemplate.class, "Template")) {
			@Override public DDMTemplate fetchTemplate(long groupId, long classNameId, String templateKey) {
				return copy(Store.first(DDMTemplate.class, "groupId", groupId, "classNameId", classNameId, "templateKey", templateKey));
			}
		});
		Services.install(DLFileVersionLocalService.class, Services.current(DLFileVersionLocalService.class, DLFileVersion.class, "FileVersion"));
		Services.install(DLAppService.class, new DLAppServiceWrapper(Services.current(DLAppService.class, DLFolder.class, "Folder")) {
			@Override public void getSubfolderIds(long repositoryId, List<Long> folderIds, long folderId) {
				for (DLFolder f : Store.find(DLFolder.class, "groupId", repositoryId, "parentFolderId", folderId)) {
					folderIds.add(f.getFolderId());
					getSubfolderIds(repositoryId, folderIds, f.getFolderId());
				}
			}
		});
	}

	/** A copy of a stored entity, as the persistence hands out. */
	@SuppressWarnings("unchecked")
	static <T> T copy(T m) {
		return m == null || Models.of(m) == null ? m : (T)((BaseModel<?>)m).clone();
	}

	static void set(Object m, String name, Object value) {
		Models.of(m).map.put(name, value);
	}

	static <T> List<T> copies(List<T> l) {
		return l.stream().map(RepairServices::copy).collect(Collectors.toList());
	}

	private static JournalArticle latest(List<JournalArticle> versions) {
		return copy(versions.stream().max(Comparator.comparingDouble(JournalArticle::getVersion)).orElse(null));
	}

	private static JournalArticle version(long groupId, String articleId, double version) throws PortalException {
		JournalArticle a = Store.first(JournalArticle.class, "groupId", groupId, "articleId", articleId, "version", version);
		if (a == null) throw new com.liferay.journal.exception.NoSuchArticleException("No JournalArticle exists with the key {groupId=" + groupId + ", articleId=" + articleId + ", version=" + version + "}");
		return copy(a);
	}

	private static JournalArticle touch(JournalArticle article, long userId) {
		article.setStatusByUserId(userId);
		article.setModifiedDate(new Date());
		return Store.update(article);
	}

	private static Date date(TimeZone tz, int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(tz);
		c.clear();
		c.set(year, month, day, hour, minute);
		return c.getTime();
	}

	private static AssetEntry entry(String className, long classPK) {
		return Store.first(AssetEntry.class, "classNameId", Portal.classNameId(className), "classPK", classPK);
	}

	private static Layout layout(long groupId, boolean privateLayout, long layoutId) throws PortalException {
		Layout l = Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
		if (l == null) throw new NoSuchLayoutException("No Layout exists with the key {groupId=" + groupId + ", privateLayout=" + privateLayout + ", layoutId=" + layoutId + "}");
		return copy(l);
	}

	private static PortletPreferences row(long ownerId, int ownerType, long plid, String portletId) {
		return Store.first(PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId);
	}

}
