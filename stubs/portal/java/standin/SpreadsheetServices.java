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
import com.liferay.dynamic.data.mapping.kernel.LocalizedValue;
import com.liferay.dynamic.data.mapping.kernel.UnlocalizedValue;
import com.liferay.dynamic.data.mapping.kernel.Value;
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

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.*;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

class SpreadsheetServices {

	static void install() {
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(new com.liferay.portal.util.FastDateFormatFactoryImpl());
		Services.install(ClassNameLocalService.class, new ClassNameLocalServiceWrapper(Services.current(ClassNameLocalService.class, ClassName.class)) {
			@Override public long getClassNameId(Class<?> c) { return Portal.classNameId(c.getName()); }
			@Override public long getClassNameId(String value) { return Portal.classNameId(value); }
		});
		Models.hook(Group.class, "getAvailableLanguageIds", (g, a) -> LanguageUtil.getAvailableLocales().stream().map(LocaleUtil::toLanguageId).toArray(String[]::new));
		Models.hook(Group.class, "getDefaultLanguageId", (g, a) -> LocaleUtil.toLanguageId(LocaleUtil.getSiteDefault()));
		assets();
		journal();
		documents();
		metadata();
		calendar();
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
		Models.hook(AssetEntry.class, "getCategories", (e, a) -> Arrays.stream((long[])e.get("categoryIds")).mapToObj(id -> Store.get(AssetCategory.class, id)).collect(Collectors.toList()));
		Models.hook(AssetEntry.class, "getTagNames", (e, a) -> StringUtil.split((String)e.get("tags")));
		Services.install(AssetEntryLocalService.class, new AssetEntryLocalServiceWrapper(Services.current(AssetEntryLocalService.class, AssetEntry.class, "Entry")) {
			@Override public AssetEntry fetchEntry(String className, long classPK) { return Store.first(AssetEntry.class, "className", className, "classPK", classPK); }
			@Override public AssetEntry updateEntry(long userId, long groupId, String className, long classPK, long[] categoryIds, String[] tagNames) {
				return asset(userId, groupId, className, classPK, categoryIds, tagNames, 0);
			}
		});
	}

	static void journal() {
		Models.hook(DDMStructure.class, "getDDMForm", (m, a) -> form(m));
		Models.hook(DDMStructure.class, "getTemplates", (m, a) -> Store.find(DDMTemplate.class, "classPK", m.key()));
		Models.hook(DDMStructure.class, "getRootFieldNames", (m, a) -> form(m).getDDMFormFields().stream().map(DDMFormField::getName).collect(Collectors.toList()));
		Models.hook(DDMStructure.class, "getFieldNames", (m, a) -> new ArrayList<>(form(m).getDDMFormFieldsMap(true).keySet()));
		Models.hook(DDMStructure.class, "getFullHierarchyDDMFormFieldsMap", (m, a) -> form(m).getDDMFormFieldsMap(true));
		Models.hook(DDMStructure.class, "getDDMFormField", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]));
		Models.hook(DDMStructure.class, "getFieldType", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]).getType());
		Models.hook(DDMStructure.class, "getFieldDataType", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]).getDataType());
		Models.hook(DDMStructure.class, "getFieldProperty", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]).getProperty((String)a[1]));
		Models.hook(DDMStructure.class, "isFieldTransient", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]).isTransient());
		Services.install(DDMStructureLocalService.class, new DDMStructureLocalServiceWrapper(Services.current(DDMStructureLocalService.class, DDMStructure.class, "Structure")) {
			@Override public List<DDMStructure> getStructures(long groupId, long classNameId) { return Store.find(DDMStructure.class, "groupId", groupId, "classNameId", classNameId); }
		});
		Services.install(DDMTemplateLocalService.class, Services.current(DDMTemplateLocalService.class, DDMTemplate.class, "Template"));
		Osgi.register(DDM.class, (DDM)Web.proxy("DDM", (n, a, m) -> n.equals("getFields") && a.length == 2 ? fields((Long)a[0], (DDMFormValues)a[1]) : Web.NO, DDM.class));
		for (String f : new String[] {"Title", "Description"}) {
			Models.hook(JournalArticle.class, "get" + f + "MapAsXML", (m, a) -> LocalizationUtil.updateLocalization(
				(Map<Locale, String>)m.get(Models.decap(f) + "Map"), "", f, LocaleUtil.toLanguageId(LocaleUtil.getSiteDefault())));
		}
		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(Services.current(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public JournalArticle addArticle(String erc, long userId, long groupId, long folderId, long classNameId, long classPK, String articleId, boolean autoArticleId,
					double version, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, long ddmStructureId,
					String ddmTemplateKey, String layoutUuid, int displayDateMonth, int displayDateDay, int displayDateYear, int displayDateHour, int displayDateMinute,
					int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour, int expirationDateMinute, boolean neverExpire,
					int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour, int reviewDateMinute, boolean neverReview, boolean indexable,
					boolean smallImage, long smallImageId, int smallImageSource, String smallImageURL, File smallImageFile, Map<String, byte[]> images, String articleURL,
					ServiceContext sc) {
				DDMStructure structure = Store.get(DDMStructure.class, ddmStructureId);
				String urlTitle = Validator.isNotNull(articleURL) ? articleURL : Models.localized(titleMap, LocaleUtil.getSiteDefault(), true).toLowerCase().replaceAll("[^a-z0-9]+", "-");
				long id = Store.id();
				JournalArticle ja = Models.create(JournalArticle.class, "id", id, "resourcePrimKey", Store.id(), "uuid", Validator.isNotNull(sc.getUuid()) ? sc.getUuid() : PortalUUIDUtil.generate(),
					"groupId", groupId, "companyId", Portal.company.getCompanyId(), "userId", userId, "folderId", folderId, "classNameId", classNameId, "classPK", classPK,
					"articleId", autoArticleId ? String.valueOf(id) : articleId, "version", version, "titleMap", titleMap, "descriptionMap", descriptionMap,
					"friendlyURLMap", friendlyURLMap, "urlTitle", urlTitle, "content", content, "DDMStructureId", ddmStructureId,
					"DDMStructureKey", structure == null ? "" : structure.getStructureKey(), "DDMTemplateKey", ddmTemplateKey, "layoutUuid", layoutUuid,
					"displayDate", date(displayDateYear, displayDateMonth, displayDateDay, displayDateHour, displayDateMinute),
					"expirationDate", neverExpire ? null : date(expirationDateYear, expirationDateMonth, expirationDateDay, expirationDateHour, expirationDateMinute),
					"smallImage", smallImage, "smallImageURL", smallImageURL, "status", sc.getWorkflowAction() == 1 ? 0 : 2, "createDate", new Date(), "modifiedDate", new Date());
				Store.add(ja);
				asset(groupId, JournalArticle.class.getName(), ja.getResourcePrimKey(), sc);
				return ja;
			}
			@Override public JournalArticle fetchArticle(long groupId, String articleId) { return latest(Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId)); }
			@Override public JournalArticle fetchLatestArticle(long resourcePrimKey) { return latest(Store.find(JournalArticle.class, "resourcePrimKey", resourcePrimKey)); }
			@Override public JournalArticle fetchLatestArticle(long groupId, String articleId, int status) {
				return latest(Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId).stream().filter(a -> status == -1 || a.getStatus() == status).collect(Collectors.toList()));
			}
			@Override public boolean isLatestVersion(long groupId, String articleId, double version) { return fetchArticle(groupId, articleId).getVersion() == version; }
			@Override public List<JournalArticle> getArticlesByStructureId(long groupId, long ddmStructureId, int start, int end, OrderByComparator<JournalArticle> obc) {
				return Services.range(Store.find(JournalArticle.class, "groupId", groupId, "DDMStructureId", ddmStructureId), start, end);
			}
		});
	}

	static JournalArticle latest(List<JournalArticle> l) {
		return l.stream().max(Comparator.comparingDouble(JournalArticle::getVersion)).orElse(null);
	}

	static Date date(int year, int month, int day, int hour, int minute) {
		java.util.Calendar c = java.util.Calendar.getInstance(Portal.timeZone);
		c.clear();
		c.set(year, month, day, hour, minute);
		return c.getTime();
	}

	/** The structure's form, read from its JSON definition as Liferay stores it (fields with name, type, dataType, fieldReference, localizable, repeatable, nestedFields). */
	static DDMForm form(Models.Model m) {
		return forms.computeIfAbsent(GetterUtil.getString(m.get("definition"), "{}"), k -> {
			try {
				JSONObject d = JSONFactoryUtil.createJSONObject(k);
				DDMForm f = new DDMForm();
				f.setDefaultLocale(LocaleUtil.fromLanguageId(d.getString("defaultLanguageId", "en_US"), false));
				JSONArray locales = d.getJSONArray("availableLanguageIds");
				for (int i = 0; locales != null && i < locales.length(); i++) f.addAvailableLocale(LocaleUtil.fromLanguageId(locales.getString(i), false));
				if (f.getAvailableLocales().isEmpty()) f.addAvailableLocale(f.getDefaultLocale());
				f.setDDMFormFields(formFields(f, d.getJSONArray("fields")));
				return f;
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	static final Map<String, DDMForm> forms = new HashMap<>();

	static List<DDMFormField> formFields(DDMForm form, JSONArray a) {
		List<DDMFormField> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			DDMFormField f = new DDMFormField(o.getString("name"), o.getString("type", "text"));
			f.setDDMForm(form);
			f.setFieldReference(o.getString("fieldReference", o.getString("name")));
			f.setDataType(o.getString("dataType", o.getString("type").equals("fieldset") ? "" : "string"));
			f.setIndexType(o.getString("indexType", "keyword"));
			f.setLocalizable(o.getBoolean("localizable", true));
			f.setRepeatable(o.getBoolean("repeatable", false));
			f.setNestedDDMFormFields(formFields(form, o.getJSONArray("nestedFields")));
			l.add(f);
		}
		return l;
	}

	/** DDM.getFields: the form values as storage Fields, with _fieldsDisplay listing each instance. */
	static Fields fields(long structureId, DDMFormValues values) {
		Fields fields = new Fields();
		List<String> display = new ArrayList<>();
		Deque<DDMFormFieldValue> todo = new ArrayDeque<>(values.getDDMFormFieldValues());
		while (!todo.isEmpty()) {
			DDMFormFieldValue v = todo.poll();
			display.add(v.getName() + "_INSTANCE_" + v.getInstanceId());
			Map<Locale, List<Serializable>> byLocale = new HashMap<>();
			if (v.getValue() != null) v.getValue().getValues().forEach((l, x) -> byLocale.computeIfAbsent(l, k -> new ArrayList<>()).add(x));
			Field f = fields.get(v.getName());
			if (f == null) fields.put(new Field(structureId, v.getName(), byLocale, values.getDefaultLocale()));
			else byLocale.forEach((l, x) -> x.forEach(y -> f.addValue(l, y)));
			todo.addAll(v.getNestedDDMFormFieldValues());
		}
		fields.put(new Field(structureId, "_fieldsDisplay", String.join(",", display)));
		return fields;
	}

	static final Map<Long, byte[]> contents = new HashMap<>();

	static void documents() {
		Osgi.register(MimeTypes.class, (MimeTypes)Web.proxy("MimeTypes", (n, a, m) -> {
			if (!n.equals("getContentType")) return Web.NO;
			String name = a[a.length - 1] instanceof String ? (String)a[a.length - 1] : ((File)a[0]).getName();
			return Web.contentType(new File(name));
		}, MimeTypes.class));
		Osgi.register(DLValidator.class, (DLValidator)Web.proxy("DLValidator", (n, a, m) -> n.equals("fixName") ? ((String)a[0]).replaceAll("[\\\\/:*?\"<>|]", "_") : Web.NO, DLValidator.class));
		Osgi.register(com.liferay.portal.kernel.search.IndexerRegistry.class, (com.liferay.portal.kernel.search.IndexerRegistry)Web.proxy("IndexerRegistry", (n, a, m) ->
			n.equals("getIndexer") ? Web.proxy("Indexer", (n2, a2, m2) -> n2.equals("reindex") ? null : Web.NO, com.liferay.portal.kernel.search.Indexer.class) : Web.NO, com.liferay.portal.kernel.search.IndexerRegistry.class));
		Models.hook(DLFileEntry.class, "getContentStream", (e, a) -> new ByteArrayInputStream(contents.getOrDefault(e.key(), new byte[0])));
		Models.hook(DLFileEntry.class, "getFileVersion", (e, a) -> Models.create(DLFileVersion.class, "fileVersionId", e.get("fileVersionId"), "fileEntryId", e.key(), "version", e.get("version")));
		Services.install(DLFolderLocalService.class, new DLFolderLocalServiceWrapper(Services.current(DLFolderLocalService.class, DLFolder.class, "Folder")) {
			@Override public DLFolder fetchFolder(long groupId, long parentFolderId, String name) { return Store.first(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId, "name", name); }
		});
		Services.install(DLAppService.class, new DLAppServiceWrapper(Services.current(DLAppService.class, Object.class)) {
			@Override public void getSubfolderIds(long repositoryId, List<Long> ids, long folderId) {
				for (DLFolder f : Store.find(DLFolder.class, "groupId", repositoryId, "parentFolderId", folderId)) {
					ids.add(f.getFolderId());
					getSubfolderIds(repositoryId, ids, f.getFolderId());
				}
			}
			@Override public Folder addFolder(String erc, long repositoryId, long parentFolderId, String name, String description, ServiceContext sc) {
				DLFolder f = Store.add(Models.create(DLFolder.class, "folderId", Store.id(), "uuid", PortalUUIDUtil.generate(), "groupId", repositoryId, "repositoryId", repositoryId,
					"companyId", Portal.company.getCompanyId(), "userId", sc.getUserId(), "parentFolderId", parentFolderId, "name", name, "description", description, "createDate", new Date()));
				return Models.create(Folder.class, "folderId", f.getFolderId(), "uuid", f.getUuid(), "groupId", repositoryId, "repositoryId", repositoryId, "parentFolderId", parentFolderId, "name", name);
			}
		});
		Services.install(DLAppLocalService.class, new DLAppLocalServiceWrapper(Services.current(DLAppLocalService.class, Object.class)) {
			@Override public FileEntry addFileEntry(long userId, long repositoryId, long folderId, String sourceFileName, String mimeType, String title, String description,
					String changeLog, File file, ServiceContext sc) throws PortalException {
				if (!Store.find(DLFileEntry.class, "groupId", repositoryId, "folderId", folderId, "fileName", sourceFileName).isEmpty()
						|| !Store.find(DLFileEntry.class, "groupId", repositoryId, "folderId", folderId, "title", title).isEmpty()) {
					throw new DuplicateFileEntryException(sourceFileName);
				}
				long id = Store.id();
				try {
					contents.put(id, Files.readAllBytes(file.toPath()));
				}
				catch (java.io.IOException e) {
					throw new PortalException(e);
				}
				Object[] kv = {"fileEntryId", id, "uuid", Validator.isNotNull(sc.getUuid()) ? sc.getUuid() : PortalUUIDUtil.generate(), "groupId", repositoryId,
					"repositoryId", repositoryId, "companyId", Portal.company.getCompanyId(), "userId", userId, "folderId", folderId, "fileName", sourceFileName,
					"title", title, "description", description, "extension", FileUtil.getExtension(sourceFileName), "mimeType", mimeType, "size", file.length(),
					"version", "1.0", "fileVersionId", Store.id(), "fileEntryTypeId", 0L, "createDate", new Date(), "modifiedDate", new Date()};
				DLFileEntry e = Store.add(Models.create(DLFileEntry.class, kv));
				asset(repositoryId, DLFileEntry.class.getName(), e.getFileEntryId(), sc);
				return Models.create(FileEntry.class, kv);
			}
		});
		Services.install(DLFileEntryLocalService.class, new DLFileEntryLocalServiceWrapper(Services.current(DLFileEntryLocalService.class, DLFileEntry.class, "FileEntry")) {
			@Override public DLFileEntry fetchFileEntryByFileName(long groupId, long folderId, String fileName) { return Store.first(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "fileName", fileName); }
			@Override public DLFileEntry fetchFileEntry(long groupId, long folderId, String title) { return Store.first(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "title", title); }
			@Override public DLFileEntry updateFileEntryType(long userId, long fileEntryId, long fileEntryTypeId, ServiceContext sc) {
				DLFileEntry e = Store.get(DLFileEntry.class, fileEntryId);
				e.setFileEntryTypeId(fileEntryTypeId);
				return Store.update(e);
			}
		});
	}

	/** Document types and their metadata: a type's structure is its data definition; each version's values, per structure, are kept as Liferay serializes DDMFormValues in its DLFileEntryMetadata. */
	static void metadata() {
		Class<?> k = com.liferay.dynamic.data.mapping.kernel.DDMStructure.class;
		Models.hook(DLFileEntryType.class, "getDDMStructures", (t, a) -> java.util.stream.Stream.ofNullable(Store.get(DDMStructure.class, t.get("dataDefinitionId")))
			.map(s -> new Models.Model(k, Models.of(s).map).proxy).collect(Collectors.toList()));
		Models.hook(k, "getDDMForm", (s, a) -> kernel(form(s)));
		Models.hook(k, "getFieldNames", (s, a) -> new LinkedHashSet<>(form(s).getDDMFormFieldsMap(true).keySet()));
		Models.hook(k, "getFieldType", (s, a) -> form(s).getDDMFormFieldsMap(true).get(a[0]).getType());
		Models.hook(k, "getFieldDataType", (s, a) -> form(s).getDDMFormFieldsMap(true).get(a[0]).getDataType());
		Models.hook(k, "getFieldProperty", (s, a) -> form(s).getDDMFormFieldsMap(true).get(a[0]).getProperty((String)a[1]));
		Models.hook(DLFileEntry.class, "getDDMFormValuesMap", (e, a) -> {
			Map<String, com.liferay.dynamic.data.mapping.kernel.DDMFormValues> m = new HashMap<>();
			for (DLFileEntryMetadata md : Store.find(DLFileEntryMetadata.class, "fileVersionId", a[0])) {
				Models.Model s = Models.of(Store.get(DDMStructure.class, md.getDDMStructureId()));
				m.put((String)s.get("structureKey"), values(kernel(form(s)), new org.json.JSONObject((String)Models.of(md).get("data"))));
			}
			return m;
		});
		Services.install(DLFileEntryMetadataLocalService.class, new DLFileEntryMetadataLocalServiceWrapper(Services.current(DLFileEntryMetadataLocalService.class, DLFileEntryMetadata.class, "FileEntryMetadata")) {
			@Override public void updateFileEntryMetadata(long fileEntryTypeId, long fileEntryId, long fileVersionId, Map<String, com.liferay.dynamic.data.mapping.kernel.DDMFormValues> map, ServiceContext sc) {
				for (com.liferay.dynamic.data.mapping.kernel.DDMStructure s : Store.get(DLFileEntryType.class, fileEntryTypeId).getDDMStructures()) {
					if (!map.containsKey(s.getStructureKey())) continue;
					DLFileEntryMetadata md = Store.first(DLFileEntryMetadata.class, "fileVersionId", fileVersionId, "DDMStructureId", s.getStructureId());
					if (md == null) md = Models.create(DLFileEntryMetadata.class, "fileEntryMetadataId", Store.id(), "uuid", PortalUUIDUtil.generate(), "companyId", Portal.company.getCompanyId(),
						"fileEntryId", fileEntryId, "fileVersionId", fileVersionId, "DDMStructureId", s.getStructureId(), "DDMStorageId", Store.id());
					Models.of(md).map.put("data", json(map.get(s.getStructureKey())));
					Store.update(md);
				}
			}
		});
	}

	static com.liferay.dynamic.data.mapping.kernel.DDMForm kernel(DDMForm f) {
		com.liferay.dynamic.data.mapping.kernel.DDMForm k = new com.liferay.dynamic.data.mapping.kernel.DDMForm();
		k.setAvailableLocales(new LinkedHashSet<>(f.getAvailableLocales()));
		k.setDefaultLocale(f.getDefaultLocale());
		f.getDDMFormFields().forEach(x -> k.addDDMFormField(kernel(x)));
		return k;
	}

	static com.liferay.dynamic.data.mapping.kernel.DDMFormField kernel(DDMFormField f) {
		com.liferay.dynamic.data.mapping.kernel.DDMFormField k = new com.liferay.dynamic.data.mapping.kernel.DDMFormField(f.getName(), f.getType());
		k.setDataType(f.getDataType());
		k.setFieldReference(f.getFieldReference());
		k.setLocalizable(f.isLocalizable());
		k.setRepeatable(f.isRepeatable());
		f.getNestedDDMFormFields().forEach(x -> k.addNestedDDMFormField(kernel(x)));
		return k;
	}

	/** The form values as JSON: availableLanguageIds, defaultLanguageId, fieldValues of name and value (an object by language id if localized). */
	static String json(com.liferay.dynamic.data.mapping.kernel.DDMFormValues v) {
		List<Map<String, Object>> fields = new ArrayList<>();
		for (com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue f : v.getDDMFormFieldValues()) {
			Map<String, String> l = new TreeMap<>();
			f.getValue().getValues().forEach((x, s) -> l.put(LocaleUtil.toLanguageId(x), s));
			fields.add(Map.of("name", f.getName(), "value", f.getValue().isLocalized() ? l : f.getValue().getString(v.getDefaultLocale())));
		}
		return new org.json.JSONObject().put("availableLanguageIds", Arrays.asList(LocaleUtil.toLanguageIds(v.getAvailableLocales())))
			.put("defaultLanguageId", LocaleUtil.toLanguageId(v.getDefaultLocale())).put("fieldValues", fields).toString();
	}

	static com.liferay.dynamic.data.mapping.kernel.DDMFormValues values(com.liferay.dynamic.data.mapping.kernel.DDMForm form, org.json.JSONObject d) {
		com.liferay.dynamic.data.mapping.kernel.DDMFormValues v = new com.liferay.dynamic.data.mapping.kernel.DDMFormValues(form);
		v.setDefaultLocale(LocaleUtil.fromLanguageId(d.getString("defaultLanguageId")));
		d.getJSONArray("availableLanguageIds").forEach(l -> v.addAvailableLocale(LocaleUtil.fromLanguageId((String)l)));
		for (Object o : d.getJSONArray("fieldValues")) {
			org.json.JSONObject j = (org.json.JSONObject)o, l = j.optJSONObject("value");
			com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue f = new com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue();
			Value x = l == null ? new UnlocalizedValue(j.getString("value")) : new LocalizedValue(v.getDefaultLocale());
			if (l != null) l.keySet().forEach(id -> x.addString(LocaleUtil.fromLanguageId(id), l.getString(id)));
			f.setName(j.getString("name"));
			f.setValue(x);
			v.addDDMFormFieldValue(f);
		}
		return v;
	}

	static void calendar() {
		Osgi.register(HtmlParser.class, (HtmlParser)Web.proxy("HtmlParser", (n, a, m) -> n.equals("extractText") ? HtmlUtil.stripHtml((String)a[0]).trim() : Web.NO, HtmlParser.class));
		Models.hook(CalendarResource.class, "getDefaultCalendar", (r, a) -> Store.first(com.liferay.calendar.model.Calendar.class, "calendarResourceId", r.key(), "defaultCalendar", true));
		Models.hook(CalendarResource.class, "getCalendars", (r, a) -> Store.find(com.liferay.calendar.model.Calendar.class, "calendarResourceId", r.key()));
		Services.install(CalendarLocalService.class, Services.current(CalendarLocalService.class, com.liferay.calendar.model.Calendar.class));
		Services.install(CalendarResourceLocalService.class, new CalendarResourceLocalServiceWrapper(Services.current(CalendarResourceLocalService.class, CalendarResource.class)) {
			@Override public CalendarResource fetchCalendarResource(long classNameId, long classPK) { return Store.first(CalendarResource.class, "classNameId", classNameId, "classPK", classPK); }
		});
		Services.install(CalendarBookingLocalService.class, new CalendarBookingLocalServiceWrapper(Services.current(CalendarBookingLocalService.class, CalendarBooking.class)) {
			@Override public CalendarBooking addCalendarBooking(long userId, long calendarId, long[] childCalendarIds, long parentCalendarBookingId, long recurringCalendarBookingId,
					Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String location, long startTime, long endTime, boolean allDay, String recurrence,
					long firstReminder, String firstReminderType, long secondReminder, String secondReminderType, ServiceContext sc) {
				com.liferay.calendar.model.Calendar c = Store.get(com.liferay.calendar.model.Calendar.class, calendarId);
				long id = Store.id();
				CalendarBooking b = Models.create(CalendarBooking.class, "calendarBookingId", id, "uuid", Validator.isNotNull(sc.getUuid()) ? sc.getUuid() : PortalUUIDUtil.generate(),
					"groupId", c.getGroupId(), "companyId", c.getCompanyId(), "userId", userId, "calendarId", calendarId, "calendarResourceId", c.getCalendarResourceId(),
					"parentCalendarBookingId", parentCalendarBookingId > 0 ? parentCalendarBookingId : id, "recurringCalendarBookingId", recurringCalendarBookingId > 0 ? recurringCalendarBookingId : id,
					"status", 0, "createDate", new Date(), "modifiedDate", new Date());
				return Store.add(booking(b, titleMap, descriptionMap, location, startTime, endTime, allDay, recurrence, sc));
			}
			@Override public CalendarBooking updateCalendarBooking(long userId, long calendarBookingId, long calendarId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
					String location, long startTime, long endTime, boolean allDay, String recurrence, long firstReminder, String firstReminderType, long secondReminder,
					String secondReminderType, ServiceContext sc) {
				CalendarBooking b = Store.get(CalendarBooking.class, calendarBookingId);
				b.setCalendarId(calendarId);
				b.setModifiedDate(new Date());
				return Store.update(booking(b, titleMap, descriptionMap, location, startTime, endTime, allDay, recurrence, sc));
			}
			@Override public List<CalendarBooking> getCalendarBookings(long calendarId) { return Store.find(CalendarBooking.class, "calendarId", calendarId); }
			@Override public void deleteCalendarBookings(long calendarId) { getCalendarBookings(calendarId).forEach(Store::remove); }
		});
	}

	static CalendarBooking booking(CalendarBooking b, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String location, long startTime, long endTime,
			boolean allDay, String recurrence, ServiceContext sc) {
		b.setTitleMap(titleMap);
		b.setDescriptionMap(descriptionMap);
		b.setLocation(location);
		b.setStartTime(startTime);
		b.setEndTime(endTime);
		b.setAllDay(allDay);
		b.setRecurrence(recurrence);
		asset(b.getGroupId(), CalendarBooking.class.getName(), b.getCalendarBookingId(), sc);
		return b;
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
