// Stand-in for the portal, used only to run the module outside Liferay: the services that the WordPress import (issue 8)
// call, chained over those installed before (Services.current).
package standin;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.*;
import com.liferay.calendar.exception.NoSuchCalendarException;
import com.liferay.calendar.model.*;
import com.liferay.calendar.service.*;
import com.liferay.document.library.kernel.exception.NoSuchFolderException;
import com.liferay.document.library.kernel.model.*;
import com.liferay.document.library.kernel.service.*;
import com.liferay.document.library.kernel.util.DLValidator;
import com.liferay.dynamic.data.mapping.model.*;
import com.liferay.dynamic.data.mapping.service.*;
import com.liferay.dynamic.data.mapping.storage.*;
import com.liferay.dynamic.data.mapping.util.DDM;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.*;
import com.liferay.layout.seo.model.LayoutSEOEntry;
import com.liferay.layout.seo.service.*;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserConstants;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizer;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlParser;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;

class WordpressServices {

	/** The documents' bytes, by file entry id. */
	static final Map<Object, byte[]> contents = new HashMap<>();

	static void install() {
		Osgi.register(MimeTypes.class, (MimeTypes)Web.proxy("MimeTypes", (n, a, m) -> {
			if (!n.equals("getContentType") || !(a[a.length - 1] instanceof String)) return Web.NO;
			String type = URLConnection.getFileNameMap().getContentTypeFor((String)a[a.length - 1]);
			return type == null ? "application/octet-stream" : type;
		}, MimeTypes.class));
		Osgi.register(HtmlParser.class, (HtmlParser)Web.proxy("HtmlParser", (n, a, m) ->
			n.equals("extractText") ? (a[0] == null ? null : Jsoup.parse((String)a[0]).text()) : Web.NO, HtmlParser.class));
		// Friendly URLs: lower case, accents dropped, any other run of characters one "-".
		Osgi.register(FriendlyURLNormalizer.class, (FriendlyURLNormalizer)Web.proxy("FriendlyURLNormalizer", (n, a, m) -> {
			String keep = n.equals("normalizeWithPeriods") ? "." : n.equals("normalizeWithPeriodsAndSlashes") ? "./" : "";
			String x = Normalizer.normalize(a[0] == null ? "" : (String)a[0], Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
			return x.replaceAll("[^a-z0-9" + keep + "]+", "-").replaceAll("^-|-$", "");
		}, FriendlyURLNormalizer.class));
		Osgi.register(DLValidator.class, (DLValidator)Web.proxy("DLValidator", (n, a, m) ->
			n.equals("fixName") ? ((String)a[0]).replaceAll("[\\\\/:*?\"<>|]", "_").trim() : Web.NO, DLValidator.class));
		Services.install(UserLocalService.class, new UserLocalServiceWrapper(Services.current(UserLocalService.class, User.class)) {
			@Override public User fetchGuestUser(long companyId) { return Store.first(User.class, "companyId", companyId, "type", UserConstants.TYPE_GUEST); }
		});
		Services.install(DLFolderLocalService.class, Services.current(DLFolderLocalService.class, DLFolder.class, "Folder"));
		Services.install(DLAppService.class, new DLAppServiceWrapper(Services.current(DLAppService.class, DLFolder.class)) {
			@Override public Folder getFolder(long groupId, long parentFolderId, String name) throws PortalException {
				DLFolder f = Store.first(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId, "name", name);
				if (f == null) throw new NoSuchFolderException("No folder " + name + " in " + parentFolderId);
				return view(Folder.class, f);
			}
			@Override public Folder addFolder(String erc, long groupId, long parentFolderId, String name, String description, ServiceContext sc) {
				return view(Folder.class, Store.add(entity(DLFolder.class, groupId, sc.getUserId(), sc, "repositoryId", groupId,
					"parentFolderId", parentFolderId, "name", name, "description", description)));
			}
			@Override public void getSubfolderIds(long repositoryId, List<Long> ids, long folderId) { subfolders(repositoryId, ids, folderId); }
		});
		Services.install(DLAppLocalService.class, new DLAppLocalServiceWrapper(Services.current(DLAppLocalService.class, DLFileEntry.class)) {
			@Override public FileEntry addFileEntry(long userId, long repositoryId, long folderId, String sourceFileName, String mimeType, String title,
					String description, String changeLog, File file, ServiceContext sc) throws PortalException {
				byte[] bytes;
				try {
					bytes = Files.readAllBytes(file.toPath());
				}
				catch (IOException e) {
					throw new PortalException(e);
				}
				DLFileEntry e = entity(DLFileEntry.class, repositoryId, userId, sc, "repositoryId", repositoryId, "folderId", folderId, "fileName", sourceFileName,
					"title", title, "description", description, "mimeType", mimeType, "extension", FileUtil.getExtension(sourceFileName), "size", (long)bytes.length, "version", "1.0");
				contents.put(e.getFileEntryId(), bytes);
				Store.add(entity(DLFileVersion.class, repositoryId, userId, sc, "fileEntryId", e.getFileEntryId(), "folderId", folderId,
					"fileName", sourceFileName, "title", title, "mimeType", mimeType, "version", "1.0"));
				return view(FileEntry.class, Store.add(e));
			}
			@Override public FileVersion getFileVersion(long id) { return view(FileVersion.class, Store.get(DLFileVersion.class, id)); }
		});
		Services.install(DDMTemplateLocalService.class, Services.current(DDMTemplateLocalService.class, DDMTemplate.class, "Template"));
		Services.install(DDMStructureLocalService.class, new DDMStructureLocalServiceWrapper(Services.current(DDMStructureLocalService.class, DDMStructure.class, "Structure")) {
			@Override public DDMStructure fetchStructure(long groupId, long classNameId, String structureKey) {
				return Store.first(DDMStructure.class, "groupId", groupId, "classNameId", classNameId, "structureKey", structureKey);
			}
		});
		Models.hook(DDMStructure.class, "getRootFieldNames", (m, a) -> new ArrayList<>(form(m).getDDMFormFieldsMap(false).keySet()));
		Models.hook(DDMStructure.class, "getDDMFormField", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]));
		Models.hook(DDMStructure.class, "getFieldType", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]).getType());
		Models.hook(DDMStructure.class, "getFieldProperty", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]).getProperty((String)a[1]));
		Models.hook(DDMStructure.class, "isFieldTransient", (m, a) -> form(m).getDDMFormFieldsMap(true).get(a[0]).isTransient());
		Models.hook(DDMStructure.class, "getDDMFormFieldByFieldReference", (m, a) -> byReference(m, (String)a[0]));
		Models.hook(DDMStructure.class, "hasFieldByFieldReference", (m, a) -> byReference(m, (String)a[0]) != null);
		Models.hook(DDMStructure.class, "getTemplates", (m, a) -> Store.find(DDMTemplate.class, "classPK", m.key()));
		// DDMUtil.getFields: the form values as Fields, with the _fieldsDisplay list of their instances.
		Osgi.register(DDM.class, (DDM)Web.proxy("DDM", (n, a, m) -> {
			if (!n.equals("getFields") || !(a[a.length - 1] instanceof DDMFormValues)) return Web.NO;
			Fields fields = new Fields();
			List<String> display = new ArrayList<>();
			for (DDMFormFieldValue v : ((DDMFormValues)a[a.length - 1]).getDDMFormFieldValues()) {
				display.add(v.getName() + "_INSTANCE_" + v.getInstanceId());
				fields.put(new Field((Long)a[0], v.getName(), v.getValue() == null ? null : v.getValue().getString(LocaleUtil.getDefault())));
			}
			fields.put(new Field((Long)a[0], "_fieldsDisplay", String.join(",", display)));
			return fields;
		}, DDM.class));
		Osgi.register(IndexerRegistry.class, (IndexerRegistry)Web.proxy("IndexerRegistry", (n, a, m) -> n.equals("getIndexer")
			? Web.proxy("Indexer", (n2, a2, m2) -> n2.equals("reindex") ? null : Web.NO, Indexer.class) : Web.NO, IndexerRegistry.class));
		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(Services.current(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public JournalArticle addArticle(String erc, long userId, long groupId, long folderId, long classNameId, long classPK, String articleId,
					boolean autoArticleId, double version, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap,
					String content, long ddmStructureId, String ddmTemplateKey, String layoutUuid, int displayDateMonth, int displayDateDay, int displayDateYear,
					int displayDateHour, int displayDateMinute, int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour,
					int expirationDateMinute, boolean neverExpire, int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour,
					int reviewDateMinute, boolean neverReview, boolean indexable, boolean smallImage, long smallImageId, int smallImageSource, String smallImageURL,
					File smallImageFile, Map<String, byte[]> images, String articleURL, ServiceContext sc) {
				Date display = new GregorianCalendar(displayDateYear, displayDateMonth, displayDateDay, displayDateHour, displayDateMinute).getTime();
				return article(userId, groupId, folderId, autoArticleId ? "" : articleId, titleMap, descriptionMap, friendlyURLMap, content, ddmStructureId,
					ddmTemplateKey, sc, "layoutUuid", layoutUuid, "displayDate", display, "smallImage", smallImage, "smallImageId", smallImageId, "smallImageURL", smallImageURL);
			}
			@Override public JournalArticle addArticle(String erc, long userId, long groupId, long folderId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
					String content, long ddmStructureId, String ddmTemplateKey, ServiceContext sc) {
				return article(userId, groupId, folderId, "", titleMap, descriptionMap, titleMap, content, ddmStructureId, ddmTemplateKey, sc, "displayDate", new Date());
			}
			@Override public JournalArticle deleteArticle(JournalArticle a) {
				Store.remove(Store.first(AssetEntry.class, "classNameId", Portal.classNameId(JournalArticle.class.getName()), "classPK", a.getResourcePrimKey()));
				return Store.remove(a);
			}
			@Override public JournalArticle fetchArticle(long groupId, String articleId) { return latest(Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId)); }
			@Override public JournalArticle fetchLatestArticle(long resourcePrimKey) { return latest(Store.find(JournalArticle.class, "resourcePrimKey", resourcePrimKey)); }
			@Override public JournalArticle fetchArticleByUrlTitle(long groupId, String urlTitle) { return latest(Store.find(JournalArticle.class, "groupId", groupId, "urlTitle", urlTitle)); }
			@Override public List<JournalArticle> getArticles(long groupId) { return Store.find(JournalArticle.class, "groupId", groupId); }
			@Override public List<JournalArticle> getArticlesByStructureId(long groupId, long ddmStructureId, int start, int end, OrderByComparator<JournalArticle> obc) {
				return Services.range(Store.find(JournalArticle.class, "groupId", groupId, "DDMStructureId", ddmStructureId), start, end);
			}
			@Override public boolean isLatestVersion(long groupId, String articleId, double version) {
				JournalArticle l = fetchArticle(groupId, articleId);
				return l != null && l.getVersion() == version;
			}
			@Override public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId, double version, String content, ServiceContext sc) throws PortalException {
				JournalArticle a = Store.first(JournalArticle.class, "groupId", groupId, "articleId", articleId, "version", version);
				if (a == null) throw new NoSuchArticleException("No article " + articleId + " " + version);
				Models.of(a).map.put("content", content);
				a.setFolderId(folderId);
				a.setModifiedDate(new Date());
				return Store.update(a);
			}
		});
		Services.install(AssetEntryLocalService.class, new AssetEntryLocalServiceWrapper(Services.current(AssetEntryLocalService.class, AssetEntry.class, "Entry")) {
			@Override public AssetEntry fetchEntry(String className, long classPK) { return Store.first(AssetEntry.class, "classNameId", Portal.classNameId(className), "classPK", classPK); }
			@Override public void incrementViewCounter(long companyId, long userId, String className, long classPK, int increment) {
				AssetEntry e = fetchEntry(className, classPK);
				if (e != null) {
					Models.of(e).map.put("viewCount", e.getViewCount() + increment);
					Store.update(e);
				}
			}
		});
		Services.install(AssetLinkLocalService.class, new AssetLinkLocalServiceWrapper(Services.current(AssetLinkLocalService.class, AssetLink.class, "Link")) {
			@Override public AssetLink addLink(long userId, long entryId1, long entryId2, int type, int weight) {
				return Store.add(Models.create(AssetLink.class, "linkId", Store.id(), "companyId", Portal.company.getCompanyId(), "userId", userId,
					"entryId1", entryId1, "entryId2", entryId2, "type", type, "weight", weight, "createDate", new Date()));
			}
		});
		Services.install(CalendarLocalService.class, Services.current(CalendarLocalService.class, Calendar.class));
		Services.install(CalendarResourceLocalService.class, new CalendarResourceLocalServiceWrapper(Services.current(CalendarResourceLocalService.class, CalendarResource.class)) {
			@Override public CalendarResource fetchCalendarResource(long classNameId, long classPK) { return Store.first(CalendarResource.class, "classNameId", classNameId, "classPK", classPK); }
		});
		Models.hook(CalendarResource.class, "getDefaultCalendar", (m, a) -> Store.first(Calendar.class, "calendarResourceId", m.key(), "defaultCalendar", true));
		Services.install(CalendarBookingLocalService.class, new CalendarBookingLocalServiceWrapper(Services.current(CalendarBookingLocalService.class, CalendarBooking.class)) {
			@Override public CalendarBooking addCalendarBooking(long userId, long calendarId, long[] childCalendarIds, long parentCalendarBookingId,
					long recurringCalendarBookingId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String location, long startTime,
					long endTime, boolean allDay, String recurrence, long firstReminder, String firstReminderType, long secondReminder,
					String secondReminderType, ServiceContext sc) throws PortalException {
				Calendar c = Store.get(Calendar.class, calendarId);
				if (c == null) throw new NoSuchCalendarException("No calendar " + calendarId);
				CalendarBooking b = entity(CalendarBooking.class, c.getGroupId(), userId, sc, "calendarId", calendarId, "calendarResourceId", c.getCalendarResourceId(),
					"recurringCalendarBookingId", recurringCalendarBookingId, "titleMap", titleMap, "descriptionMap", descriptionMap, "location", location,
					"startTime", startTime, "endTime", endTime, "allDay", allDay, "recurrence", recurrence, "firstReminder", firstReminder,
					"firstReminderType", firstReminderType, "secondReminder", secondReminder, "secondReminderType", secondReminderType, "status", 0);
				Models.of(b).map.put("parentCalendarBookingId", parentCalendarBookingId == 0 ? b.getCalendarBookingId() : parentCalendarBookingId);
				asset(b, CalendarBooking.class, b.getCalendarBookingId(), sc);
				return Store.add(b);
			}
			@Override public List<CalendarBooking> getCalendarBookings(long calendarId) { return Store.find(CalendarBooking.class, "calendarId", calendarId); }
		});
		// A description set as text is the text of the default locale.
		Models.hook(CalendarBooking.class, "setDescription", (m, a) -> m.map.put("descriptionMap", LocalizationUtil.getLocalizationMap((String)a[0])));
		Services.install(LayoutLocalService.class, new LayoutLocalServiceWrapper(Services.current(LayoutLocalService.class, Layout.class)) {
			@Override public Layout addLayout(long userId, long groupId, boolean privateLayout, long parentLayoutId, Map<Locale, String> nameMap,
					Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap,
					String type, String typeSettings, boolean hidden, Map<Locale, String> friendlyURLMap, ServiceContext sc) {
				List<Layout> siblings = Store.find(Layout.class, "groupId", groupId, "privateLayout", privateLayout);
				Layout parent = Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", parentLayoutId);
				return Store.add(entity(Layout.class, groupId, userId, sc, "privateLayout", privateLayout,
					"layoutId", siblings.stream().mapToLong(Layout::getLayoutId).max().orElse(0) + 1, "parentLayoutId", parentLayoutId,
					"parentPlid", parent == null ? 0L : parent.getPlid(), "nameMap", nameMap, "titleMap", titleMap, "descriptionMap", descriptionMap,
					"keywordsMap", keywordsMap, "robotsMap", robotsMap, "type", type, "typeSettings", typeSettings, "hidden", hidden,
					"friendlyURL", Models.localized(friendlyURLMap, LocaleUtil.getDefault(), true)));
			}
			@Override public Layout updateParentLayoutId(long plid, long parentPlid) {
				Layout l = Store.get(Layout.class, plid), parent = Store.get(Layout.class, parentPlid);
				Models.of(l).map.putAll(Map.of("parentPlid", parentPlid, "parentLayoutId", parent == null ? 0L : parent.getLayoutId()));
				return Store.update(l);
			}
			@Override public Layout updateParentLayoutId(long groupId, boolean privateLayout, long layoutId, long parentLayoutId) {
				Layout parent = Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", parentLayoutId);
				return updateParentLayoutId(Store.first(Layout.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId).getPlid(),
					parent == null ? 0 : parent.getPlid());
			}
			@Override public Layout updateIconImage(long plid, byte[] bytes) {
				Layout l = Store.get(Layout.class, plid);
				long imageId = Store.id();
				contents.put(imageId, bytes);
				Models.of(l).map.put("iconImageId", imageId);
				return Store.update(l);
			}
		});
		Services.install(LayoutSEOEntryLocalService.class, new LayoutSEOEntryLocalServiceWrapper(Services.current(LayoutSEOEntryLocalService.class, LayoutSEOEntry.class)) {
			@Override public LayoutSEOEntry fetchLayoutSEOEntry(long groupId, boolean privateLayout, long layoutId) {
				return Store.first(LayoutSEOEntry.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
			}
		});
		Services.install(PortletLocalService.class, new PortletLocalServiceWrapper(Services.current(PortletLocalService.class, Portlet.class)) {
			@Override public Portlet fetchPortletById(long companyId, String portletId) { return Store.first(Portlet.class, "portletId", portletId); }
		});
		Services.install(PortletPreferencesLocalService.class, new PortletPreferencesLocalServiceWrapper(Services.current(PortletPreferencesLocalService.class, PortletPreferences.class)) {
			@Override public PortletPreferences fetchPortletPreferences(long ownerId, int ownerType, long plid, String portletId) {
				return Store.first(PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId);
			}
			@Override public PortletPreferences addPortletPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId, Portlet portlet, String xml) {
				return Store.add(Models.create(PortletPreferences.class, "portletPreferencesId", Store.id(), "companyId", companyId, "ownerId", ownerId,
					"ownerType", ownerType, "plid", plid, "portletId", portletId, "preferences", xml));
			}
			@Override public PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, String xml) {
				PortletPreferences p = fetchPortletPreferences(ownerId, ownerType, plid, portletId);
				Models.of(p).map.put("preferences", xml);
				return Store.update(p);
			}
		});
		// The preferences XML of portlets on pages: <portlet-preferences><preference><name/><value/>...
		PortletPreferencesFactory factory = PortletPreferencesFactoryUtil.getPortletPreferencesFactory();
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory((PortletPreferencesFactory)Web.proxy("PortletPreferencesFactory", (n, a, m) -> {
			if (n.equals("fromDefaultXML")) {
				Web.Prefs prefs = new Web.Prefs();
				for (Element e : SAXReaderUtil.read((String)a[0]).getRootElement().elements("preference")) {
					prefs.setValues(e.elementText("name"), e.elements("value").stream().map(Element::getText).toArray(String[]::new));
				}
				return prefs;
			}
			if (n.equals("toXML") && a[0] instanceof javax.portlet.PortletPreferences) {
				Element root = SAXReaderUtil.createElement("portlet-preferences");
				((javax.portlet.PortletPreferences)a[0]).getMap().forEach((k, v) -> {
					Element e = root.addElement("preference");
					e.addElement("name").setText(k);
					for (String x : v) e.addElement("value").setText(x);
				});
				return root.asXML();
			}
			return m.invoke(factory, a);
		}, PortletPreferencesFactory.class));
		Models.hook(DLFileEntry.class, "getFileVersion", (m, a) -> Store.first(DLFileVersion.class, "fileEntryId", m.key()));
		Models.hook(DLFileEntry.class, "getContentStream", (m, a) -> new ByteArrayInputStream(contents.getOrDefault(m.key(), new byte[0])));
		Services.install(ClassNameLocalService.class, new ClassNameLocalServiceWrapper(Services.current(ClassNameLocalService.class, ClassName.class)) {
			@Override public ClassName fetchClassName(String value) { return Store.get(ClassName.class, Portal.classNameId(value)); }
			@Override public long getClassNameId(Class<?> c) { return Portal.classNameId(c.getName()); }
			@Override public long getClassNameId(String value) { return Portal.classNameId(value); }
		});
		Services.install(AssetVocabularyLocalService.class, new AssetVocabularyLocalServiceWrapper(Services.current(AssetVocabularyLocalService.class, AssetVocabulary.class, "Vocabulary")) {
			@Override public List<AssetVocabulary> getGroupsVocabularies(long[] groupIds) {
				List<AssetVocabulary> r = new ArrayList<>();
				for (long g : groupIds) r.addAll(Store.find(AssetVocabulary.class, "groupId", g));
				return r;
			}
			@Override public AssetVocabulary fetchGroupVocabulary(long groupId, String name) { return Store.first(AssetVocabulary.class, "groupId", groupId, "name", name); }
			@Override public AssetVocabulary addVocabulary(long userId, long groupId, String title, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String settings, ServiceContext sc) {
				return Store.add(entity(AssetVocabulary.class, groupId, userId, sc, "name", title, "titleMap", titleMap, "descriptionMap", descriptionMap, "settings", settings));
			}
		});
		Models.hook(AssetVocabulary.class, "getCategories", (m, a) -> Store.find(AssetCategory.class, "vocabularyId", m.key()));
		Models.hook(AssetVocabulary.class, "getRequiredClassNameIds", (m, a) -> classIds(m, "requiredClassNameIds", 0));
		Models.hook(AssetVocabulary.class, "getSelectedClassNameIds", (m, a) -> classIds(m, "selectedClassNameIds", 0));
		Models.hook(AssetVocabulary.class, "getSelectedClassTypePKs", (m, a) -> classIds(m, "selectedClassNameIds", 1));
		Services.install(AssetCategoryLocalService.class, new AssetCategoryLocalServiceWrapper(Services.current(AssetCategoryLocalService.class, AssetCategory.class, "Category")) {
			@Override public AssetCategory fetchCategory(long groupId, long parentCategoryId, String name, long vocabularyId) {
				return Store.first(AssetCategory.class, "groupId", groupId, "parentCategoryId", parentCategoryId, "name", name, "vocabularyId", vocabularyId);
			}
			@Override public AssetCategory addCategory(String erc, long userId, long groupId, long parentCategoryId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, long vocabularyId, String[] properties, ServiceContext sc) {
				return Store.add(entity(AssetCategory.class, groupId, userId, sc, "name", Models.localized(titleMap, LocaleUtil.getDefault(), true), "titleMap", titleMap,
					"descriptionMap", descriptionMap, "parentCategoryId", parentCategoryId, "vocabularyId", vocabularyId));
			}
		});
		Services.install(AssetTagLocalService.class, new AssetTagLocalServiceWrapper(Services.current(AssetTagLocalService.class, AssetTag.class, "Tag")) {
			@Override public AssetTag fetchTag(long groupId, String name) { return Store.first(AssetTag.class, "groupId", groupId, "name", name); }
			@Override public AssetTag addTag(long userId, long groupId, String name, ServiceContext sc) { return Store.add(entity(AssetTag.class, groupId, userId, sc, "name", name)); }
		});
	}

	/** The class name ids (part 0) or class type PKs (part 1) of a vocabulary's "classNameId:classTypePK,..." setting. */
	static long[] classIds(Models.Model m, String key, int part) {
		UnicodeProperties p = new UnicodeProperties(true);
		p.fastLoad(String.valueOf(m.map.getOrDefault("settings", "")));
		long[] r = new long[0];
		for (String x : StringUtil.split(p.getProperty(key, ""))) r = ArrayUtil.append(r, GetterUtil.getLong(x.split(":")[Math.min(part, x.split(":").length - 1)]));
		return r;
	}

	static DDMForm form(Models.Model m) {
		return (DDMForm)m.get("DDMForm");
	}

	static DDMFormField byReference(Models.Model m, String reference) {
		return form(m).getDDMFormFieldsReferencesMap(true).get(reference);
	}

	static JournalArticle latest(List<JournalArticle> l) {
		return l.stream().max(Comparator.comparingDouble(JournalArticle::getVersion)).orElse(null);
	}

	/** A new article (version 1.0, approved) with its asset entry, categories and tags from the service context. */
	static JournalArticle article(long userId, long groupId, long folderId, String articleId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
			Map<Locale, String> friendlyURLMap, String content, long ddmStructureId, String ddmTemplateKey, ServiceContext sc, Object... kv) {
		long id = Store.id();
		String urlTitle = FriendlyURLNormalizerUtil.normalize(Models.localized(friendlyURLMap, LocaleUtil.getDefault(), true));
		JournalArticle a = entity(JournalArticle.class, groupId, userId, sc, "id", id, "resourcePrimKey", id, "folderId", folderId,
			"articleId", articleId.isEmpty() ? String.valueOf(id) : articleId, "version", 1.0, "titleMap", titleMap, "descriptionMap", descriptionMap,
			"urlTitle", urlTitle, "content", content, "DDMStructureId", ddmStructureId, "DDMTemplateKey", ddmTemplateKey, "status", 0,
			"defaultLanguageId", LocaleUtil.toLanguageId(LocaleUtil.getDefault()));
		for (int i = 0; i + 1 < kv.length; i += 2) Models.of(a).map.put((String)kv[i], kv[i + 1]);
		asset(a, JournalArticle.class, id, sc);
		return Store.add(a);
	}

	/** The asset entry of a new entity, with the service context's categories and tags (by name, of the entity's site). */
	static AssetEntry asset(Object entity, Class<?> type, long classPK, ServiceContext sc) {
		Models.Model m = Models.of(entity);
		long groupId = (Long)m.get("groupId");
		long[] tagIds = new long[0];
		for (String t : sc.getAssetTagNames() == null ? new String[0] : sc.getAssetTagNames()) {
			AssetTag tag = Store.first(AssetTag.class, "groupId", groupId, "name", t);
			if (tag != null) tagIds = ArrayUtil.append(tagIds, tag.getTagId());
		}
		return Store.add(entity(AssetEntry.class, groupId, (Long)m.get("userId"), sc, "classNameId", Portal.classNameId(type.getName()),
			"className", type.getName(), "classPK", classPK, "classUuid", m.get("uuid"), "title", Models.localized((Map<?, ?>)m.get("titleMap"), LocaleUtil.getDefault(), true),
			"viewCount", 0, "categoryIds", sc.getAssetCategoryIds() == null ? new long[0] : sc.getAssetCategoryIds(), "tagIds", tagIds));
	}

	/** Boot data of a portal with the journal and calendar apps: the global BASIC-WEB-CONTENT structure and template, and the site's calendar. */
	static void data(Group global, Group site) {
		Store.add(Models.create(User.class, "userId", Store.id(), "companyId", global.getCompanyId(), "screenName", "guest", "type", UserConstants.TYPE_GUEST,
			"guestUser", true, "defaultUser", true, "status", 0, "uuid", PortalUUIDUtil.generate()));
		DDMForm form = new DDMForm();
		form.addAvailableLocale(LocaleUtil.getDefault());
		form.setDefaultLocale(LocaleUtil.getDefault());
		DDMFormField content = new DDMFormField("content", "rich_text");
		content.setFieldReference("content");
		content.setIndexType("text");
		content.setDataType("html");
		content.setLocalizable(true);
		form.addDDMFormField(content);
		long userId = 0, classNameId = Portal.classNameId(JournalArticle.class.getName());
		Map<Locale, String> name = Map.of(LocaleUtil.getDefault(), "Basic Web Content");
		DDMStructure structure = Store.add(entity(DDMStructure.class, global.getGroupId(), userId, null, "classNameId", classNameId,
			"structureKey", "BASIC-WEB-CONTENT", "nameMap", name, "DDMForm", form));
		Store.add(entity(DDMTemplate.class, global.getGroupId(), userId, null, "classNameId", Portal.classNameId(DDMStructure.class.getName()),
			"classPK", structure.getStructureId(), "resourceClassNameId", classNameId, "templateKey", "BASIC-WEB-CONTENT", "nameMap", name, "language", "ftl"));
		CalendarResource resource = Store.add(entity(CalendarResource.class, site.getGroupId(), userId, null, "classNameId", Portal.classNameId(Group.class.getName()),
			"classPK", site.getGroupId(), "nameMap", Map.of(LocaleUtil.getDefault(), site.getName())));
		Store.add(entity(Calendar.class, site.getGroupId(), userId, null, "calendarResourceId", resource.getCalendarResourceId(),
			"nameMap", Map.of(LocaleUtil.getDefault(), site.getName()), "defaultCalendar", true, "timeZoneId", "UTC"));
	}

	/** The repository view (Folder, FileEntry, FileVersion) of a stored DL row: the same fields. */
	static <T> T view(Class<T> type, Object row) {
		return row == null ? null : type.cast(new Models.Model(type, Models.of(row).map).proxy);
	}

	static void subfolders(long groupId, List<Long> ids, long folderId) {
		for (DLFolder f : Store.find(DLFolder.class, "groupId", groupId, "parentFolderId", folderId)) {
			ids.add(f.getFolderId());
			subfolders(groupId, ids, f.getFolderId());
		}
	}

	/** A new entity of a site, with the fields every grouped model has, and the given ones. */
	static <T> T entity(Class<T> type, long groupId, long userId, ServiceContext sc, Object... kv) {
		Group g = Store.get(Group.class, groupId);
		Date now = new Date();
		List<Object> all = new ArrayList<>(Arrays.asList(Models.pkName(type), Store.id(), "groupId", groupId,
			"companyId", g == null ? Portal.company.getCompanyId() : g.getCompanyId(), "userId", userId,
			"uuid", PortalUUIDUtil.generate(),
			"createDate", sc != null && sc.getCreateDate() != null ? sc.getCreateDate() : now,
			"modifiedDate", sc != null && sc.getModifiedDate() != null ? sc.getModifiedDate() : now));
		all.addAll(Arrays.asList(kv));
		return Models.create(type, all.toArray());
	}

}
