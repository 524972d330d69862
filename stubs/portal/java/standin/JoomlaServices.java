// Stand-in for the portal, used only to run the module outside Liferay: the services that the Joomla import (issue 9)
// call, chained over those installed before (Services.current): web content structures (their DDM form read from
// the stored "definition", DDM's JSON form) and templates, DDM fields, journal articles with their asset entry,
// tags, document folders and files, pages, their SEO entries and portlet preferences, the HTML parser and the
// search indexers (there is no search index here: reindexing does nothing).
package standin;

import com.liferay.asset.kernel.exception.DuplicateTagException;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.*;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.*;
import com.liferay.dynamic.data.mapping.model.*;
import com.liferay.dynamic.data.mapping.service.*;
import com.liferay.dynamic.data.mapping.storage.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.storage.DDMFormValues;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.dynamic.data.mapping.util.DDM;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.layout.seo.model.LayoutSEOEntry;
import com.liferay.layout.seo.service.LayoutSEOEntryLocalService;
import com.liferay.layout.seo.service.LayoutSEOEntryLocalServiceWrapper;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Image;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.File;
import java.io.Serializable;
import java.util.*;

class JoomlaServices {

	static void install() {
		Models.hook(DDMStructure.class, "getDDMForm", (s, a) -> form(s));
		Models.hook(DDMStructure.class, "getRootFieldNames", (s, a) -> form(s).getDDMFormFields().stream().map(DDMFormField::getName).collect(java.util.stream.Collectors.toList()));
		Models.hook(DDMStructure.class, "getDDMFormField", (s, a) -> field(s, a[0]));
		Models.hook(DDMStructure.class, "getFieldType", (s, a) -> field(s, a[0]).getType());
		Models.hook(DDMStructure.class, "getFieldProperty", (s, a) -> field(s, a[0]).getProperty((String)a[1]));
		Models.hook(DDMStructure.class, "isFieldTransient", (s, a) -> field(s, a[0]).isTransient());
		Models.hook(DDMStructure.class, "getFullHierarchyDDMFormFieldsMap", (s, a) -> form(s).getDDMFormFieldsMap(true));
		Models.hook(DDMStructure.class, "getTemplates", (s, a) -> Store.find(DDMTemplate.class, "classPK", s.key()));
		Models.hook(JournalArticle.class, "getDDMStructure", (j, a) -> Store.get(DDMStructure.class, j.get("DDMStructureId")));
		Models.hook(DLFileEntry.class, "getFileVersion", (f, a) -> Store.first(DLFileVersion.class, "fileEntryId", f.key()));
		Osgi.register(DDM.class, (DDM)Web.proxy("DDM", (n, a, m) -> n.equals("getFields") && a.length == 2 && a[1] instanceof DDMFormValues
			? fields((Long)a[0], (DDMFormValues)a[1]) : Web.NO, DDM.class));
		Indexer<?> indexer = (Indexer<?>)Web.proxy("Indexer", (n, a, m) -> n.equals("reindex") ? null : Web.NO, Indexer.class);
		Osgi.register(IndexerRegistry.class, (IndexerRegistry)Web.proxy("IndexerRegistry", (n, a, m) -> n.equals("getIndexer") ? indexer : Web.NO, IndexerRegistry.class));
		Osgi.register(HtmlParser.class, (HtmlParser)Web.proxy("HtmlParser", (n, a, m) ->
			n.equals("extractText") ? org.jsoup.Jsoup.parse((String)a[0]).text() : Web.NO, HtmlParser.class));
		Services.install(ClassNameLocalService.class, new ClassNameLocalServiceWrapper(Services.current(ClassNameLocalService.class, ClassName.class)) {
			@Override public long getClassNameId(Class<?> clazz) { return Portal.classNameId(clazz.getName()); }
			@Override public long getClassNameId(String value) { return Portal.classNameId(value); }
		});
		Services.install(DDMStructureLocalService.class, Services.current(DDMStructureLocalService.class, DDMStructure.class, "Structure"));
		Services.install(DDMTemplateLocalService.class, Services.current(DDMTemplateLocalService.class, DDMTemplate.class, "Template"));
		Services.install(ImageLocalService.class, Services.current(ImageLocalService.class, Image.class));
		Services.install(AssetVocabularyLocalService.class, Services.current(AssetVocabularyLocalService.class, AssetVocabulary.class, "Vocabulary"));
		Services.install(AssetTagLocalService.class, new AssetTagLocalServiceWrapper(Services.current(AssetTagLocalService.class, AssetTag.class, "Tag")) {
			@Override public AssetTag addTag(long userId, long groupId, String name, ServiceContext sc) throws com.liferay.portal.kernel.exception.PortalException {
				if (Store.first(AssetTag.class, "groupId", groupId, "name", name) != null) throw new DuplicateTagException("A tag with the name " + name + " already exists");
				return Store.add(Models.create(AssetTag.class, "tagId", Store.id(), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "name", name, "uuid", PortalUUIDUtil.generate(), "createDate", new Date()));
			}
		});
		Services.install(DLAppService.class, new DLAppServiceWrapper(Services.current(DLAppService.class, Object.class)) {
			@Override public void getSubfolderIds(long groupId, List<Long> ids, long folderId) {
				for (DLFolder f : Store.find(DLFolder.class, "groupId", groupId, "parentFolderId", folderId)) {
					ids.add(f.getFolderId());
					getSubfolderIds(groupId, ids, f.getFolderId());
				}
			}
		});
		Services.install(DLAppLocalService.class, new DLAppLocalServiceWrapper(Services.current(DLAppLocalService.class, Object.class)) {
			@Override public FileVersion getFileVersion(long id) throws com.liferay.portal.kernel.exception.PortalException {
				DLFileVersion v = Store.get(DLFileVersion.class, id);
				if (v == null) throw new com.liferay.document.library.kernel.exception.NoSuchFileVersionException("No file version " + id);
				Object[] kv = Store.props(v).entrySet().stream().flatMap(e -> List.of(e.getKey(), e.getValue()).stream()).toArray();
				return Models.create(FileVersion.class, kv);
			}
		});
		Services.install(DLFolderLocalService.class, new DLFolderLocalServiceWrapper(Services.current(DLFolderLocalService.class, DLFolder.class, "Folder")) {
			@Override public DLFolder fetchFolder(long groupId, long parentFolderId, String name) {
				return Store.first(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId, "name", name);
			}
		});
		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(Services.current(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public JournalArticle addArticle(String erc, long userId, long groupId, long folderId, long classNameId, long classPK, String articleId,
					boolean autoArticleId, double version, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap,
					String content, long ddmStructureId, String ddmTemplateKey, String layoutUuid, int displayDateMonth, int displayDateDay, int displayDateYear,
					int displayDateHour, int displayDateMinute, int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour,
					int expirationDateMinute, boolean neverExpire, int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour,
					int reviewDateMinute, boolean neverReview, boolean indexable, boolean smallImage, long smallImageId, int smallImageSource,
					String smallImageURL, File smallImageFile, Map<String, byte[]> images, String articleURL, ServiceContext sc) {
				long id = Store.id();
				JournalArticle j = Models.create(JournalArticle.class, "id", id, "resourcePrimKey", Store.id(), "uuid", PortalUUIDUtil.generate(),
					"groupId", groupId, "companyId", Portal.company.getCompanyId(), "userId", userId, "folderId", folderId, "classNameId", classNameId,
					"classPK", classPK, "articleId", autoArticleId ? String.valueOf(id) : articleId, "version", version, "createDate", new Date(),
					"DDMStructureId", ddmStructureId, "DDMTemplateKey", ddmTemplateKey);
				return Store.add(write(j, titleMap, descriptionMap, friendlyURLMap, content, layoutUuid, displayDateMonth, displayDateDay, displayDateYear,
					displayDateHour, displayDateMinute, smallImage, smallImageId, smallImageSource, smallImageURL, sc));
			}
			@Override public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId, double version,
					Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, String ddmTemplateKey,
					String layoutUuid, int displayDateMonth, int displayDateDay, int displayDateYear, int displayDateHour, int displayDateMinute,
					int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour, int expirationDateMinute, boolean neverExpire,
					int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour, int reviewDateMinute, boolean neverReview, boolean indexable,
					boolean smallImage, long smallImageId, int smallImageSource, String smallImageURL, File smallImageFile, Map<String, byte[]> images,
					String articleURL, ServiceContext sc) throws com.liferay.portal.kernel.exception.PortalException {
				JournalArticle j = fetchArticle(groupId, articleId);
				if (j == null) throw new com.liferay.journal.exception.NoSuchArticleException("No article " + articleId + " in group " + groupId);
				j.setVersion(Math.round((j.getVersion() + 0.1) * 10) / 10.0);
				j.setFolderId(folderId);
				j.setDDMTemplateKey(ddmTemplateKey);
				return Store.update(write(j, titleMap, descriptionMap, friendlyURLMap, content, layoutUuid, displayDateMonth, displayDateDay, displayDateYear,
					displayDateHour, displayDateMinute, smallImage, smallImageId, smallImageSource, smallImageURL, sc));
			}
			@Override public JournalArticle fetchArticle(long groupId, String articleId) { return Store.first(JournalArticle.class, "groupId", groupId, "articleId", articleId); }
			@Override public void updateAsset(long userId, JournalArticle j, long[] categoryIds, String[] tagNames, long[] links, Double priority) {
				asset(j, categoryIds, tagNames, priority);
			}
			@Override public JournalArticle fetchLatestArticle(long resourcePrimKey) { return Store.first(JournalArticle.class, "resourcePrimKey", resourcePrimKey); }
			@Override public JournalArticle fetchArticleByUrlTitle(long groupId, String urlTitle) { return Store.first(JournalArticle.class, "groupId", groupId, "urlTitle", urlTitle); }
			@Override public JournalArticle updateJournalArticle(JournalArticle j) { return Store.update(j); }
			@Override public List<JournalArticle> getArticlesByStructureId(long groupId, long ddmStructureId, int start, int end, OrderByComparator<JournalArticle> obc) {
				return Services.range(Store.find(JournalArticle.class, "groupId", groupId, "DDMStructureId", ddmStructureId), start, end);
			}
		});
		Services.install(LayoutLocalService.class, new LayoutLocalServiceWrapper(Services.current(LayoutLocalService.class, Layout.class)) {
			@Override public Layout fetchLayoutByFriendlyURL(long groupId, boolean privateLayout, String friendlyURL) {
				return Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "friendlyURL", friendlyURL);
			}
		});
		Services.install(LayoutSEOEntryLocalService.class, new LayoutSEOEntryLocalServiceWrapper(Services.current(LayoutSEOEntryLocalService.class, LayoutSEOEntry.class)) {
			@Override public LayoutSEOEntry addLayoutSEOEntry(LayoutSEOEntry e) {
				if (Validator.isNull(e.getUuid())) e.setUuid(PortalUUIDUtil.generate());
				return super.addLayoutSEOEntry(e);
			}
			@Override public LayoutSEOEntry fetchLayoutSEOEntry(long groupId, boolean privateLayout, long layoutId) {
				return Store.first(LayoutSEOEntry.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
			}
		});
		Services.install(PortletPreferencesLocalService.class, new PortletPreferencesLocalServiceWrapper(Services.current(PortletPreferencesLocalService.class, PortletPreferences.class)) {
			@Override public javax.portlet.PortletPreferences fetchPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId) {
				String key = (ownerType == PortletKeys.PREFS_OWNER_TYPE_LAYOUT ? plid : ownerId) + "/" + ownerType + "/" + portletId;
				return Portal.allPreferences().containsKey(key) ? Portal.allPreferences().get(key).copy() : null;
			}
			@Override public PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, javax.portlet.PortletPreferences p) {
				Web.Prefs prefs = Portal.preferences(ownerType == PortletKeys.PREFS_OWNER_TYPE_LAYOUT ? plid : ownerId, ownerType, portletId);
				prefs.map.clear();
				prefs.map.putAll(p.getMap());
				return Models.create(PortletPreferences.class, "portletPreferencesId", Store.id(), "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId);
			}
		});
	}

	/** Writes what addArticle and updateArticle take into the article, its URL title and its asset entry. */
	static JournalArticle write(JournalArticle j, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap,
			String content, String layoutUuid, int month, int day, int year, int hour, int minute, boolean smallImage, long smallImageId,
			int smallImageSource, String smallImageURL, ServiceContext sc) {
		Locale l = LocaleUtil.getSiteDefault();
		String url = friendlyURLMap == null || Validator.isNull(friendlyURLMap.get(l)) ? titleMap.get(l) : friendlyURLMap.get(l);
		url = url == null ? j.getArticleId() : url.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
		String unique = url;
		for (int i = 1; Store.find(JournalArticle.class, "groupId", j.getGroupId(), "urlTitle", unique).stream()
				.anyMatch(o -> ((JournalArticle)o).getResourcePrimKey() != j.getResourcePrimKey()); i++) unique = url + "-" + i;
		Map<Locale, String> urls = new HashMap<>(friendlyURLMap == null ? Map.of() : friendlyURLMap);
		urls.put(l, unique);
		j.setUrlTitle(unique);
		Models.of(j).map.put("friendlyURLMap", urls);
		j.setTitleMap(titleMap);
		j.setDescriptionMap(descriptionMap);
		Models.of(j).map.put("content", content);
		j.setLayoutUuid(layoutUuid);
		Calendar c = Calendar.getInstance(Portal.timeZone);
		c.set(year, month, day, hour, minute, 0);
		j.setDisplayDate(c.getTime());
		j.setModifiedDate(new Date());
		j.setSmallImage(smallImage);
		j.setSmallImageId(smallImageId);
		j.setSmallImageSource(smallImageSource);
		j.setSmallImageURL(smallImageURL);
		j.setStatus(sc.getWorkflowAction() == WorkflowConstants.ACTION_PUBLISH ? WorkflowConstants.STATUS_APPROVED : WorkflowConstants.STATUS_DRAFT);
		asset(j, sc.getAssetCategoryIds(), sc.getAssetTagNames(), sc.getAssetPriority());
		return j;
	}

	/** The article's asset entry, made or updated with its title, categories, tags and priority. */
	static void asset(JournalArticle j, long[] categoryIds, String[] tagNames, Double priority) {
		long classNameId = Portal.classNameId(JournalArticle.class.getName());
		AssetEntry e = Store.first(AssetEntry.class, "classNameId", classNameId, "classPK", j.getResourcePrimKey());
		if (e == null) e = Models.create(AssetEntry.class, "entryId", Store.id(), "groupId", j.getGroupId(), "companyId", j.getCompanyId(),
			"classNameId", classNameId, "classPK", j.getResourcePrimKey(), "classUuid", j.getUuid());
		e.setTitleMap(j.getTitleMap());
		e.setPriority(priority == null ? 0 : priority);
		Models.of(e).map.put("categoryIds", categoryIds == null ? new long[0] : categoryIds);
		Models.of(e).map.put("tagNames", tagNames == null ? new String[0] : tagNames);
		Store.update(e);
	}

	/** The structure's DDM form, from its definition in DDM's JSON form (fields with their nested fields). */
	static DDMForm form(Models.Model s) {
		JSONObject json;
		try {
			json = JSONFactoryUtil.createJSONObject(String.valueOf(s.get("definition")));
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
		DDMForm form = new DDMForm();
		Set<Locale> locales = new LinkedHashSet<>();
		JSONArray ids = json.getJSONArray("availableLanguageIds");
		for (int i = 0; ids != null && i < ids.length(); i++) locales.add(LocaleUtil.fromLanguageId(ids.getString(i)));
		form.setAvailableLocales(locales);
		form.setDefaultLocale(LocaleUtil.fromLanguageId(json.getString("defaultLanguageId", "en_US")));
		for (DDMFormField f : fields(json.getJSONArray("fields"))) form.addDDMFormField(f);
		return form;
	}

	static List<DDMFormField> fields(JSONArray a) {
		List<DDMFormField> r = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			DDMFormField f = new DDMFormField(o.getString("name"), o.getString("type"));
			for (String k : o.keySet()) if (!k.equals("nestedFields")) f.setProperty(k, o.get(k));
			for (DDMFormField n : fields(o.getJSONArray("nestedFields"))) f.addNestedDDMFormField(n);
			r.add(f);
		}
		return r;
	}

	static DDMFormField field(Models.Model s, Object name) {
		DDMFormField f = form(s).getDDMFormFieldsMap(true).get(name);
		if (f == null) throw new IllegalArgumentException("No field " + name + " in structure " + s.key());
		return f;
	}

	/** DDM's fields of the form values: one field per name with its values by locale, and _fieldsDisplay. */
	static Fields fields(long structureId, DDMFormValues values) {
		Fields r = new Fields();
		List<String> display = new ArrayList<>();
		for (DDMFormFieldValue v : values.getDDMFormFieldValues()) {
			Field f = r.get(v.getName());
			if (f == null) r.put(f = new Field(structureId, v.getName(), new HashMap<Locale, List<Serializable>>(), values.getDefaultLocale()));
			if (v.getValue() != null) for (Locale l : v.getValue().getAvailableLocales()) f.addValue(l, v.getValue().getString(l));
			display.add(v.getName() + "_INSTANCE_" + v.getInstanceId());
		}
		r.put(new Field(structureId, "_fieldsDisplay", String.join(",", display)));
		return r;
	}

}
