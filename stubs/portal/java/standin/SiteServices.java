// Stand-in for the portal, used only to run the module outside Liferay: the services that the old Liferay site import (issue 5)
// alone calls, chained over those installed before (Services.current); the shared ones are in CommonServices.
package standin;

import static standin.CommonServices.set;
import static standin.CommonServices.uuid;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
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
	}

	/** Web content: vocabularies, categories, structures (their DDM form kept as "definition", DDM's JSON form) and templates. */
	static void installContent() {
		// setTitle(String) sets every locale's title, as the model's title XML does
		Models.hook(AssetCategory.class, "setTitle", (c, a) -> c.map.put("titleMap", a.length == 1 ? LocalizationUtil.getLocalizationMap((String)a[0])
			: Map.of(a[1], a[0])));
		Services.install(AssetVocabularyLocalService.class, new AssetVocabularyLocalServiceWrapper(Services.current(AssetVocabularyLocalService.class, AssetVocabulary.class, "Vocabulary")) {
			@Override public AssetVocabulary fetchGroupVocabulary(long groupId, String name) { return Store.first(AssetVocabulary.class, "groupId", groupId, "name", name); }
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
