// Stand-in for the portal, used only to run the module outside Liferay: the services that the old Liferay site import (issue 5)
// alone calls, chained over those installed before (Services.current); the shared ones are in CommonServices.
package standin;

import static standin.CommonServices.asset;
import static standin.CommonServices.set;
import static standin.CommonServices.uuid;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.*;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.service.*;
import com.liferay.document.library.kernel.util.DLValidator;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.*;
import com.liferay.expando.kernel.model.ExpandoColumn;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.service.*;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.*;
import com.liferay.portal.kernel.json.*;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.servlet.taglib.ui.ImageSelector;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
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
		installContent();
		installUsers();
		installExpandos();
		installEvents();
	}

	/** Web content: vocabularies, categories, structures (their DDM form kept as "definition", DDM's JSON form) and templates. */
	static void installContent() {
		// setTitle(String) sets every locale's title, as the model's title XML does
		Models.hook(AssetCategory.class, "setTitle", (c, a) -> c.map.put("titleMap", a.length == 1 ? LocalizationUtil.getLocalizationMap((String)a[0])
			: Map.of(a[1], a[0])));
		Services.install(AssetVocabularyLocalService.class, new AssetVocabularyLocalServiceWrapper(Services.current(AssetVocabularyLocalService.class, AssetVocabulary.class, "Vocabulary")) {
			@Override public AssetVocabulary fetchGroupVocabulary(long groupId, String name) { // names compare as the database does, ignoring case
				return Store.find(AssetVocabulary.class, "groupId", groupId).stream().filter(v -> v.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
			}
			@Override public AssetVocabulary addVocabulary(long userId, long groupId, String title, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
					String settings, ServiceContext sc) throws PortalException {
				if (fetchGroupVocabulary(groupId, title) != null) throw new com.liferay.asset.kernel.exception.DuplicateVocabularyException("A vocabulary named " + title + " exists");
				return Store.add(Models.create(AssetVocabulary.class, "vocabularyId", Store.id(), "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "name", title, "titleMap", titleMap, "descriptionMap", descriptionMap, "settings", settings, "createDate", new Date()));
			}
		});
		Services.install(AssetCategoryLocalService.class, new AssetCategoryLocalServiceWrapper(Services.current(AssetCategoryLocalService.class, AssetCategory.class, "Category")) {
			@Override public AssetCategory fetchCategory(long groupId, long parentCategoryId, String name, long vocabularyId) {
				return Store.first(AssetCategory.class, "groupId", groupId, "parentCategoryId", parentCategoryId, "name", name, "vocabularyId", vocabularyId);
			}
			@Override public AssetCategory addCategory(String erc, long userId, long groupId, long parentCategoryId, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, long vocabularyId, String[] properties, ServiceContext sc) throws PortalException {
				String name = Models.localized(titleMap, LocaleUtil.getSiteDefault(), true);
				if (fetchCategory(groupId, parentCategoryId, name, vocabularyId) != null) throw new com.liferay.asset.kernel.exception.DuplicateCategoryException(name);
				return Store.add(Models.create(AssetCategory.class, "categoryId", Store.id(), "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "parentCategoryId", parentCategoryId, "name", name, "titleMap", new HashMap<>(titleMap), "descriptionMap", descriptionMap,
					"vocabularyId", vocabularyId, "createDate", new Date()));
			}
		});
		Services.install(DDMStructureLocalService.class, new DDMStructureLocalServiceWrapper(Services.current(DDMStructureLocalService.class, DDMStructure.class, "Structure")) {
			@Override public DDMStructure addStructure(long userId, long groupId, String parentStructureKey, long classNameId, String structureKey, Map<Locale, String> nameMap,
					Map<Locale, String> descriptionMap, DDMForm form, com.liferay.dynamic.data.mapping.model.DDMFormLayout layout, String storageType, int type, ServiceContext sc) {
				long id = Store.id();
				return Store.add(Models.create(DDMStructure.class, "structureId", id, "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "classNameId", classNameId, "structureKey", Validator.isNull(structureKey) ? String.valueOf(id) : structureKey, "nameMap", nameMap,
					"name", Models.localized(nameMap, LocaleUtil.getSiteDefault(), true),
					"descriptionMap", descriptionMap, "definition", definition(form), "storageType", storageType, "type", type, "version", "1.0", "createDate", new Date()));
			}
			@Override public DDMStructure fetchStructure(long groupId, long classNameId, String structureKey) {
				return Store.first(DDMStructure.class, "groupId", groupId, "classNameId", classNameId, "structureKey", structureKey);
			}
		});
		Services.install(DDMTemplateLocalService.class, new DDMTemplateLocalServiceWrapper(Services.current(DDMTemplateLocalService.class, DDMTemplate.class, "Template")) {
			@Override public DDMTemplate addTemplate(long userId, long groupId, long classNameId, long classPK, long resourceClassNameId, Map<Locale, String> nameMap,
					Map<Locale, String> descriptionMap, String type, String mode, String language, String script, ServiceContext sc) {
				long id = Store.id();
				return Store.add(Models.create(DDMTemplate.class, "templateId", id, "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "classNameId", classNameId, "classPK", classPK, "resourceClassNameId", resourceClassNameId, "templateKey", String.valueOf(id),
					"nameMap", nameMap, "name", Models.localized(nameMap, LocaleUtil.getSiteDefault(), true), "descriptionMap", descriptionMap, "type", type, "mode", mode, "language", language, "script", script, "createDate", new Date()));
			}
		});

		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(Services.current(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public List<JournalArticle> getArticlesByStructureId(long groupId, long classNameId, long ddmStructureId, int status, int start, int end,
					OrderByComparator<JournalArticle> obc) {
				List<JournalArticle> r = Store.find(JournalArticle.class, "groupId", groupId, "classNameId", classNameId, "DDMStructureId", ddmStructureId);
				r.removeIf(j -> status != WorkflowConstants.STATUS_ANY && j.getStatus() != status);
				return Services.range(r, start, end);
			}
		});
	}

	/** Users and roles: regular and site roles, their users. */
	static void installUsers() {
		Services.install(RoleLocalService.class, new RoleLocalServiceWrapper(Services.current(RoleLocalService.class, Role.class)) {
			// a role of no other class is the role's own: class Role, classPK its id
			@Override public Role addRole(long userId, String className, long classPK, String name, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
					int type, String subtype, ServiceContext sc) throws PortalException {
				if (fetchRole(Portal.company.getCompanyId(), name) != null) throw new com.liferay.portal.kernel.exception.DuplicateRoleException("{name=" + name + "}");
				long id = Store.id();
				boolean own = className == null || className.equals(Role.class.getName());
				return Store.add(Models.create(Role.class, "roleId", id, "uuid", uuid(sc), "companyId", Portal.company.getCompanyId(), "userId", userId,
					"classNameId", Portal.classNameId(own ? Role.class.getName() : className), "classPK", own ? id : classPK, "name", name, "titleMap", titleMap,
					"descriptionMap", descriptionMap, "type", type, "subtype", subtype, "createDate", new Date()));
			}
		});
		Services.install(UserLocalService.class, new UserLocalServiceWrapper(Services.current(UserLocalService.class, User.class)) {
			@Override public boolean addRoleUser(long roleId, long userId) {
				User u = Store.get(User.class, userId);
				long[] ids = (long[])Store.prop(u, "roleIds");
				set(u, "roleIds", com.liferay.portal.kernel.util.ArrayUtil.append(ids == null ? new long[0] : ids, roleId));
				return true;
			}
		});
		Services.install(UserGroupRoleLocalService.class, new UserGroupRoleLocalServiceWrapper(Services.current(UserGroupRoleLocalService.class, UserGroupRole.class)) {
			@Override public UserGroupRole fetchUserGroupRole(long userId, long groupId, long roleId) {
				return Store.first(UserGroupRole.class, "userId", userId, "groupId", groupId, "roleId", roleId);
			}
			@Override public List<UserGroupRole> addUserGroupRoles(long userId, long groupId, long[] roleIds) {
				List<UserGroupRole> r = new ArrayList<>();
				for (long roleId : roleIds) {
					UserGroupRole x = fetchUserGroupRole(userId, groupId, roleId);
					r.add(x != null ? x : Store.add(Models.create(UserGroupRole.class, "userGroupRoleId", Store.id(), "companyId", Portal.company.getCompanyId(),
						"userId", userId, "groupId", groupId, "roleId", roleId)));
				}
				return r;
			}
		});
	}

	/** Custom fields: tables and columns, each column also made an attribute of its class's expando bridge. */
	static void installExpandos() {
		Services.install(ExpandoTableLocalService.class, new ExpandoTableLocalServiceWrapper(Services.current(ExpandoTableLocalService.class, ExpandoTable.class, "Table")) {
			@Override public ExpandoTable fetchTable(long companyId, long classNameId, String name) {
				return Store.first(ExpandoTable.class, "companyId", companyId, "classNameId", classNameId, "name", name);
			}
			@Override public ExpandoTable addTable(long companyId, long classNameId, String name) {
				return Store.add(Models.create(ExpandoTable.class, "tableId", Store.id(), "companyId", companyId, "classNameId", classNameId, "name", name));
			}
		});
		Services.install(ExpandoColumnLocalService.class, new ExpandoColumnLocalServiceWrapper(Services.current(ExpandoColumnLocalService.class, ExpandoColumn.class, "Column")) {
			@Override public ExpandoColumn fetchColumn(long companyId, long classNameId, String tableName, String name) {
				ExpandoTable t = ExpandoTableLocalServiceUtil.fetchTable(companyId, classNameId, tableName);
				return t == null ? null : Store.first(ExpandoColumn.class, "tableId", t.getTableId(), "name", name);
			}
			@Override public ExpandoColumn addColumn(long tableId, String name, int type) throws PortalException { return addColumn(tableId, name, type, null); }
			@Override public ExpandoColumn addColumn(long tableId, String name, int type, Object defaultData) throws PortalException {
				ExpandoTable t = Store.get(ExpandoTable.class, tableId);
				com.liferay.expando.kernel.util.ExpandoBridgeFactoryUtil.getExpandoBridge(t.getCompanyId(), Store.get(ClassName.class, t.getClassNameId()).getValue())
					.addAttribute(name, type, (java.io.Serializable)defaultData, false);
				return Store.add(Models.create(ExpandoColumn.class, "columnId", Store.id(), "companyId", t.getCompanyId(), "tableId", tableId, "name", name,
					"type", type, "defaultData", defaultData == null ? "" : String.valueOf(defaultData)));
			}
			@Override public ExpandoColumn updateTypeSettings(long columnId, String typeSettings) { return set(Store.get(ExpandoColumn.class, columnId), "typeSettings", typeSettings); }
		});
	}

	/** Blog entries, site calendars and their resources; the legacy JSON (jabsorb) form of old calendar recurrences. */
	static void installEvents() {
		JSONFactory json = JSONFactoryUtil.getJSONFactory();
		new JSONFactoryUtil().setJSONFactory((JSONFactory)Web.proxy("JSONFactory", (n, a, m) -> {
			try {
				if (!n.equals("deserialize") || !(a[0] instanceof String)) return m.invoke(json, a);
				return Validator.isBlank((String)a[0]) ? null : bean(new org.json.JSONObject((String)a[0]), Object.class);
			}
			catch (java.lang.reflect.InvocationTargetException e) {
				throw (Exception)e.getCause();
			}
		}, JSONFactory.class));
		Services.install(CalendarResourceLocalService.class, new CalendarResourceLocalServiceWrapper(Services.current(CalendarResourceLocalService.class, CalendarResource.class)) {
			@Override public CalendarResource addCalendarResource(long userId, long groupId, long classNameId, long classPK, String classUuid, String code,
					Map<Locale, String> nameMap, Map<Locale, String> descriptionMap, boolean active, ServiceContext sc) {
				return Store.add(Models.create(CalendarResource.class, "calendarResourceId", Store.id(), "uuid", uuid(sc), "groupId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", userId, "classNameId", classNameId, "classPK", classPK, "classUuid", classUuid,
					"code", code, "nameMap", nameMap, "descriptionMap", descriptionMap, "active", active, "createDate", new Date(), "modifiedDate", new Date()));
			}
		});
		Services.install(CalendarLocalService.class, new CalendarLocalServiceWrapper(Services.current(CalendarLocalService.class, Calendar.class)) {
			@Override public Calendar addCalendar(long userId, long groupId, long calendarResourceId, Map<Locale, String> nameMap, Map<Locale, String> descriptionMap,
					String timeZoneId, int color, boolean defaultCalendar, boolean enableComments, boolean enableRatings, ServiceContext sc) {
				return Store.add(Models.create(Calendar.class, "calendarId", Store.id(), "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "calendarResourceId", calendarResourceId, "nameMap", nameMap, "descriptionMap", descriptionMap, "timeZoneId", timeZoneId,
					"color", color, "defaultCalendar", defaultCalendar, "enableComments", enableComments, "enableRatings", enableRatings,
					"createDate", new Date(), "modifiedDate", new Date()));
			}
		});
		Services.install(BlogsEntryLocalService.class, new BlogsEntryLocalServiceWrapper(Services.current(BlogsEntryLocalService.class, BlogsEntry.class, "Entry")) {
			@Override public BlogsEntry addEntry(String erc, long userId, String title, String subtitle, String urlTitle, String description, String content,
					Date displayDate, boolean allowPingbacks, boolean allowTrackbacks, String[] trackbacks, String coverImageCaption, ImageSelector coverImageSelector,
					ImageSelector smallImageSelector, ServiceContext sc) {
				BlogsEntry e = Store.add(Models.create(BlogsEntry.class, "entryId", Store.id(), "uuid", uuid(sc), "externalReferenceCode", erc,
					"groupId", sc.getScopeGroupId(), "companyId", Portal.company.getCompanyId(), "userId", userId, "title", title, "subtitle", subtitle,
					"urlTitle", Validator.isNull(urlTitle) ? title : urlTitle, "description", description, "content", content, "displayDate", displayDate,
					"allowPingbacks", allowPingbacks, "allowTrackbacks", allowTrackbacks, "trackbacks", String.join(" ", trackbacks), "coverImageCaption", coverImageCaption,
					"smallImage", smallImageSelector != null, "status", WorkflowConstants.STATUS_APPROVED, "createDate", new Date(), "modifiedDate", new Date()));
				asset(BlogsEntry.class, e.getEntryId(), e.getGroupId(), e.getUuid(), title, sc);
				return e;
			}
		});
		Services.install(AssetEntryLocalService.class, new AssetEntryLocalServiceWrapper(Services.current(AssetEntryLocalService.class, AssetEntry.class)) {
			@Override public AssetEntry fetchEntry(String className, long classPK) { return Store.first(AssetEntry.class, "className", className, "classPK", classPK); }
		});
		Models.hook(JournalArticle.class, "getContentByLocale", (j, a) -> j.get("content"));
		// The short form the portlet utils call: the full form of the service as installed, with an automatic id and the current display date.
		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(Services.current(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public JournalArticle addArticle(String erc, long userId, long groupId, long folderId, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, String content, long ddmStructureId, String ddmTemplateKey, ServiceContext sc) throws PortalException {
				java.util.Calendar c = java.util.Calendar.getInstance(Portal.timeZone);
				return JournalArticleLocalServiceUtil.addArticle(erc, userId, groupId, folderId, 0, 0, "", true, 1, titleMap, descriptionMap, null, content,
					ddmStructureId, ddmTemplateKey, null, c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.YEAR),
					c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE), 0, 0, 0, 0, 0, true, 0, 0, 0, 0, 0, true, true, false, 0, 0, null, null, null, null, sc);
			}
		});
	}

	/** A bean of its "javaClass" from its properties through its setters; calendars by their time in ms, time zones by their ID. */
	static Object bean(Object v, Class<?> type) throws Exception {
		if (v instanceof org.json.JSONArray) {
			org.json.JSONArray a = (org.json.JSONArray)v;
			Object r = java.lang.reflect.Array.newInstance(type.getComponentType(), a.length());
			for (int i = 0; i < a.length(); i++) java.lang.reflect.Array.set(r, i, bean(a.get(i), type.getComponentType()));
			return r;
		}
		if (!(v instanceof org.json.JSONObject)) return v == org.json.JSONObject.NULL ? null : type == int.class ? ((Number)v).intValue() : v;
		org.json.JSONObject o = (org.json.JSONObject)v;
		Class<?> c = Class.forName(o.optString("javaClass", type.getName()));
		if (java.util.Calendar.class.isAssignableFrom(c)) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTimeInMillis(o.getLong("timeInMillis"));
			return cal;
		}
		if (TimeZone.class.isAssignableFrom(c)) return TimeZone.getTimeZone(o.getString("ID"));
		Object b = c.getConstructor().newInstance();
		for (java.lang.reflect.Method m : c.getMethods()) {
			String k = m.getName().length() > 3 ? Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4) : "";
			if (m.getName().startsWith("set") && m.getParameterCount() == 1 && o.has(k)) m.invoke(b, bean(o.get(k), m.getParameterTypes()[0]));
		}
		return b;
	}

	/** The DDM form in DDM's JSON form: its locales and fields, each with its plain properties, label and nested fields. */
	static String definition(DDMForm form) {
		JSONObject o = JSONFactoryUtil.createJSONObject().put("defaultLanguageId", LocaleUtil.toLanguageId(form.getDefaultLocale()))
			.put("availableLanguageIds", JSONFactoryUtil.createJSONArray(LocaleUtil.toLanguageIds(form.getAvailableLocales())));
		return o.put("fields", fields(form.getDDMFormFields())).toString();
	}

	static JSONArray fields(List<DDMFormField> fields) {
		JSONArray a = JSONFactoryUtil.createJSONArray();
		for (DDMFormField f : fields) {
			JSONObject o = JSONFactoryUtil.createJSONObject();
			f.getProperties().forEach((k, v) -> {
				if (v instanceof String || v instanceof Boolean || v instanceof Number) o.put(k, v);
			});
			if (f.getLabel() != null) o.put("label", f.getLabel().getString(f.getLabel().getDefaultLocale()));
			if (!f.getNestedDDMFormFields().isEmpty()) o.put("nestedFields", fields(f.getNestedDDMFormFields()));
			a.put(o);
		}
		return a;
	}

}
