// Stand-in for the portal, used only to run the module outside Liferay: the portal's local services
// (and UserUtil's persistence) that the jobs of several areas call (every method of such a service
// here, each once), the DDM utility's fields, the document library utility's unique names, and the
// behaviour (Models.hook) of their models. Reads come from the Store as copies, so a change the
// module makes to an entity is kept only through an update call, as in Liferay. One way to keep each
// kind of data: an article is one row whose version goes up by 0.1 with each update (Liferay keeps
// each version as a row; the module reads only the latest); a page's, portlet's or company's
// preferences are the values (Web.Prefs) of its PortletPreferences or PortalPreferences row
// (Portal.preferences); an asset entry (asset(...)) knows its entity by classNameId and classPK and
// keeps its tag names as comma text; a category's properties are its AssetCategoryProperty rows; a
// structure keeps its DDM form as its "definition", DDM's JSON form (form(...), definition(...)); a
// document's bytes are in the document store (files), an icon's in an Image row. The services of one
// area's jobs alone are in its XxxServices file.
package standin;

import com.liferay.asset.kernel.exception.*;
import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.AssetLinkLocalService;
import com.liferay.asset.link.service.AssetLinkLocalServiceWrapper;
import com.liferay.calendar.exception.NoSuchCalendarException;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.service.*;
import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.counter.kernel.service.CounterLocalServiceWrapper;
import com.liferay.document.library.kernel.exception.DuplicateFileEntryException;
import com.liferay.document.library.kernel.exception.NoSuchFileVersionException;
import com.liferay.document.library.kernel.exception.NoSuchFolderException;
import com.liferay.document.library.kernel.model.*;
import com.liferay.document.library.kernel.service.*;
import com.liferay.dynamic.data.mapping.form.values.factory.DDMFormValuesFactory;
import com.liferay.dynamic.data.mapping.model.*;
import com.liferay.dynamic.data.mapping.service.*;
import com.liferay.dynamic.data.mapping.storage.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.storage.DDMFormValues;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.dynamic.data.mapping.util.DDM;
import com.liferay.dynamic.data.mapping.util.DDMBeanTranslator;
import com.liferay.expando.kernel.model.ExpandoRow;
import com.liferay.expando.kernel.model.ExpandoValue;
import com.liferay.item.selector.ItemSelector;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.layout.seo.model.LayoutSEOEntry;
import com.liferay.layout.seo.service.LayoutSEOEntryLocalService;
import com.liferay.layout.seo.service.LayoutSEOEntryLocalServiceWrapper;
import com.liferay.portal.kernel.exception.*;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.portlet.PortletIdCodec;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.File;
import java.io.Serializable;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Registers in-memory imitations of the portal's services whose writes skip Liferay's validation:
 * they reject a duplicate only where their own code checks for one. The lists they return come in
 * stored order and ignore any OrderByComparator passed, where Liferay sorts by it.
 */
class CommonServices {

	static void install() {
		hooks();
		Services.install(CounterLocalService.class, new CounterLocalServiceWrapper(Services.crud(CounterLocalService.class, Object.class)) {
			@Override public long increment() { return Store.id(); }
			// The counter name is ignored and every name draws from the one Store.id() sequence,
			// unlike Liferay, which keeps a separate counter per name.
			@Override public long increment(String name) { return Store.id(); }
		});
		Services.install(CompanyLocalService.class, Services.crud(CompanyLocalService.class, Company.class));
		Services.install(GroupLocalService.class, new GroupLocalServiceWrapper(Services.crud(GroupLocalService.class, Group.class)) {
			@Override public Group addGroup(long userId, long parentGroupId, String className, long classPK, long liveGroupId, Map<Locale, String> nameMap,
					Map<Locale, String> descriptionMap, int type, boolean manualMembership, int membershipRestriction, String friendlyURL, boolean site, boolean active,
					ServiceContext sc) throws PortalException {
				// className, classPK and liveGroupId are dropped here, unlike Liferay, which
				// stores the group's class, class PK and live group.
				String name = Models.localized(nameMap, LocaleUtil.getDefault(), true);
				if (fetchGroup(Portal.company.getCompanyId(), name) != null) throw new DuplicateGroupException("{name=" + name + "}");
				Group g = Portal.addSite(name);
				return set(g, "parentGroupId", parentGroupId, "nameMap", new HashMap<>(nameMap), "descriptionMap", descriptionMap,
					"description", Models.localized(descriptionMap, LocaleUtil.getDefault(), true), "type", type, "manualMembership", manualMembership,
					"membershipRestriction", membershipRestriction, "friendlyURL", friendlyURL.isEmpty() ? g.getFriendlyURL() : friendlyURL, "site", site,
					"active", active, "creatorUserId", userId);
			}
			@Override public Group updateGroup(long groupId, String typeSettings) throws PortalException { return set(getGroup(groupId), "typeSettings", typeSettings); }
			@Override public Group updateGroup(long groupId, long parentGroupId, Map<Locale, String> nameMap, Map<Locale, String> descriptionMap, int type,
					boolean manualMembership, int membershipRestriction, String friendlyURL, boolean inheritContent, boolean active, ServiceContext sc) throws PortalException {
				return set(getGroup(groupId), "parentGroupId", parentGroupId, "nameMap", nameMap, "descriptionMap", descriptionMap, "type", type,
					"manualMembership", manualMembership, "membershipRestriction", membershipRestriction, "friendlyURL", friendlyURL,
					"inheritContent", inheritContent, "active", active);
			}
			@Override public Group fetchFriendlyURLGroup(long companyId, String friendlyURL) { return Store.first(Group.class, "companyId", companyId, "friendlyURL", friendlyURL); }
			@Override public Group fetchGroup(long companyId, String groupKey) { return Store.first(Group.class, "companyId", companyId, "groupKey", groupKey); }
			@Override public Group getCompanyGroup(long companyId) { return Store.first(Group.class, "companyId", companyId, "className", Company.class.getName()); }
		});
		Services.install(ClassNameLocalService.class, new ClassNameLocalServiceWrapper(Services.crud(ClassNameLocalService.class, ClassName.class)) {
			// The portal registers every model class it has at startup: here, every class it can load.
			@Override public ClassName fetchClassName(String value) {
				ClassName c = Store.first(ClassName.class, "value", value);
				if (c != null) return c;
				try {
					Class.forName(value, false, CommonServices.class.getClassLoader());
				}
				catch (ClassNotFoundException e) {
					return null;
				}
				return getClassName(value);
			}
			@Override public ClassName getClassName(String value) { return Store.get(ClassName.class, Portal.classNameId(value)); }
			@Override public long getClassNameId(String value) { return Portal.classNameId(value); }
			@Override public long getClassNameId(Class<?> c) { return Portal.classNameId(c.getName()); }
			@Override public ClassName fetchByClassNameId(long id) { return Store.get(ClassName.class, id); }
		});
		Services.install(RoleLocalService.class, new RoleLocalServiceWrapper(Services.crud(RoleLocalService.class, Role.class)) {
			@Override public Role fetchRole(long companyId, String name) { return Store.first(Role.class, "companyId", companyId, "name", name); }
			@Override public Role getRole(long companyId, String name) throws PortalException {
				Role r = fetchRole(companyId, name);
				if (r == null) throw new NoSuchModelException("No Role exists with the name " + name);
				return r;
			}
			@Override public List<Role> getRoles(long companyId, int[] types) {
				return Store.find(Role.class, "companyId", companyId).stream().filter(r -> ArrayUtil.contains(types, r.getType())).collect(Collectors.toList());
			}
			// A role of no other class is the role's own: class Role, classPK its id.
			@Override public Role addRole(long userId, String className, long classPK, String name, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
					int type, String subtype, ServiceContext sc) throws PortalException {
				if (fetchRole(Portal.company.getCompanyId(), name) != null) throw new DuplicateRoleException("{name=" + name + "}");
				long id = Store.id();
				boolean own = className == null || className.equals(Role.class.getName());
				return Store.add(Models.create(Role.class, "roleId", id, "uuid", uuid(sc), "companyId", Portal.company.getCompanyId(), "userId", userId,
					"classNameId", Portal.classNameId(own ? Role.class.getName() : className), "classPK", own ? id : classPK, "name", name, "titleMap", titleMap,
					"descriptionMap", descriptionMap, "type", type, "subtype", subtype, "createDate", new Date()));
			}
		});
		Services.install(UserGroupRoleLocalService.class, new UserGroupRoleLocalServiceWrapper(Services.crud(UserGroupRoleLocalService.class, UserGroupRole.class)) {
			@Override public List<UserGroupRole> getUserGroupRoles(long userId, long groupId) { return Store.find(UserGroupRole.class, "userId", userId, "groupId", groupId); }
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
		Services.install(UserLocalService.class, new UserLocalServiceWrapper(Services.crud(UserLocalService.class, User.class)) {
			@Override public User fetchUserByEmailAddress(long companyId, String emailAddress) {
				return Store.first(User.class, "companyId", companyId, "emailAddress", emailAddress);
			}
			@Override public User fetchGuestUser(long companyId) { return Store.first(User.class, "companyId", companyId, "guestUser", true); }
			@Override public User addUser(long creatorUserId, long companyId, boolean autoPassword, String password1, String password2,
					boolean autoScreenName, String screenName, String emailAddress, Locale locale, String firstName, String middleName,
					String lastName, long prefixId, long suffixId, boolean male, int birthdayMonth, int birthdayDay, int birthdayYear,
					String jobTitle, int type, long[] groupIds, long[] organizationIds, long[] roleIds, long[] userGroupIds,
					boolean sendEmail, ServiceContext sc) {
				// Unlike Liferay, no duplicate screen name or email address is refused here, and
				// the time zone is always UTC rather than the company's default. The password is
				// kept as given rather than encrypted, and no email is sent whatever sendEmail
				// says.
				long userId = Store.id();
				return Store.add(Models.create(User.class, "userId", userId, "companyId", companyId, "uuid", uuid(sc),
					"screenName", autoScreenName ? String.valueOf(userId) : screenName, "emailAddress", emailAddress,
					"password", autoPassword ? PortalUUIDUtil.generate() : password1, "passwordReset", autoPassword,
					"firstName", firstName, "middleName", middleName, "lastName", lastName, "jobTitle", jobTitle, "male", male,
					"languageId", LocaleUtil.toLanguageId(locale), "timeZoneId", "UTC", "type", type, "status", 0, "createDate", new Date(),
					"groupIds", groupIds, "organizationIds", organizationIds, "roleIds", roleIds, "userGroupIds", userGroupIds));
			}
			@Override public User updateAgreedToTermsOfUse(long userId, boolean agreedToTermsOfUse) throws PortalException {
				return set(getUser(userId), "agreedToTermsOfUse", agreedToTermsOfUse);
			}
			@Override public List<User> getGroupUsers(long groupId) { return Store.select(User.class, u -> ArrayUtil.contains((long[])Store.prop(u, "groupIds"), groupId)); }
			@Override public List<User> getOrganizationUsers(long organizationId) {
				return Store.select(User.class, u -> ArrayUtil.contains((long[])Store.prop(u, "organizationIds"), organizationId));
			}
			// The user with the user's site roles and custom field values.
			@Override public User deleteUser(User user) throws PortalException {
				Store.find(UserGroupRole.class, "userId", user.getUserId()).forEach(Store::remove);
				Store.find(ExpandoValue.class, "classPK", user.getUserId()).forEach(Store::remove);
				Store.find(ExpandoRow.class, "classPK", user.getUserId()).forEach(Store::remove);
				return super.deleteUser(user);
			}
			@Override public boolean addRoleUser(long roleId, long userId) {
				User u = Store.get(User.class, userId);
				long[] ids = u.getRoleIds();
				set(u, "roleIds", ArrayUtil.append(ids == null ? new long[0] : ids, roleId));
				return true;
			}
		});
		// The user's groups, organizations, user groups and roles are the user's id lists, as addUser keeps them; addRoles adds to them.
		com.liferay.portal.kernel.service.persistence.UserUtil.setPersistence((com.liferay.portal.kernel.service.persistence.UserPersistence)Web.proxy(
				"UserPersistence", (n, a, m) -> {
			if (n.matches("set(Groups|Organizations|UserGroups|Roles)") && a[1] instanceof long[]) {
				set(Store.get(User.class, a[0]), Models.decap(n.substring(3, n.length() - 1)) + "Ids", a[1]);
				return null;
			}
			if (n.equals("addRoles") && a[1] instanceof long[]) {
				User u = Store.get(User.class, a[0]);
				long[] ids = u.getRoleIds();
				set(u, "roleIds", ArrayUtil.unique(ArrayUtil.append(ids == null ? new long[0] : ids, (long[])a[1])));
				return null;
			}
			return n.equals("getRoles") && a.length == 3 ? Services.range(Store.get(User.class, a[0]).getRoles(), (Integer)a[1], (Integer)a[2]) : Web.NO;
		}, com.liferay.portal.kernel.service.persistence.UserPersistence.class));
		Services.install(OrganizationLocalService.class, new OrganizationLocalServiceWrapper(Services.crud(OrganizationLocalService.class, Organization.class)) {
			@Override public List<Organization> getOrganizations(long companyId, long parentOrganizationId) {
				return Store.find(Organization.class, "companyId", companyId, "parentOrganizationId", parentOrganizationId);
			}
		});
		Services.install(PortalPreferencesLocalService.class, new PortalPreferencesLocalServiceWrapper(Services.crud(PortalPreferencesLocalService.class, PortalPreferences.class)) {
			@Override public javax.portlet.PortletPreferences getPreferences(long ownerId, int ownerType) { return Portal.portalPreferences(ownerId, ownerType).copy(); }
		});
		Services.install(PortletPreferencesLocalService.class, new PortletPreferencesLocalServiceWrapper(Services.crud(PortletPreferencesLocalService.class,
				PortletPreferences.class, "PortletPreferences")) {
			@Override public PortletPreferences addPortletPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId, Portlet portlet, String xml) {
				return updatePreferences(ownerId, ownerType, plid, portletId, xml);
			}
			@Override public PortletPreferences fetchPortletPreferences(long ownerId, int ownerType, long plid, String portletId) {
				return Store.first(PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId);
			}
			@Override public List<PortletPreferences> getPortletPreferencesByPlid(long plid) { return Store.find(PortletPreferences.class, "plid", plid); }
			@Override public void deletePortletPreferencesByPlid(long plid) { getPortletPreferencesByPlid(plid).forEach(Store::remove); }
			@Override public javax.portlet.PortletPreferences fetchPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId) {
				Web.Prefs p = Portal.preferences(ownerId, ownerType, plid, portletId, false);
				return p == null ? null : p.copy();
			}
			@Override public javax.portlet.PortletPreferences getPreferences(long companyId, long ownerId, int ownerType, long plid, String portletId) {
				return Portal.preferences(ownerId, ownerType, plid, portletId, true).copy();
			}
			@Override public PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, javax.portlet.PortletPreferences p) {
				Portal.preferences(ownerId, ownerType, plid, portletId, true).set(p);
				return fetchPortletPreferences(ownerId, ownerType, plid, portletId);
			}
			@Override public PortletPreferences updatePreferences(long ownerId, int ownerType, long plid, String portletId, String xml) {
				return updatePreferences(ownerId, ownerType, plid, portletId, Portal.prefsFromXML(xml));
			}
			@Override public void deletePortletPreferences(long ownerId, int ownerType, long plid, String portletId) throws PortalException {
				PortletPreferences p = fetchPortletPreferences(ownerId, ownerType, plid, portletId);
				if (p == null) throw new NoSuchPortletPreferencesException("No PortletPreferences exists with the key {ownerId=" + ownerId + ", ownerType=" + ownerType + ", plid=" + plid + ", portletId=" + portletId + "}");
				Store.remove(p);
			}
		});
		Services.install(PortletLocalService.class, new PortletLocalServiceWrapper(Services.crud(PortletLocalService.class, Portlet.class)) {
			// A new app is made on each call, always reported as a WAR file whatever the servlet
			// context, where Liferay returns the app it registered for that context.
			@Override public PortletApp getPortletApp(String servletContextName) { return Models.create(PortletApp.class, "servletContextName", servletContextName, "WARFile", true); }
			@Override public Portlet getPortletById(long companyId, String portletId) { return Store.first(Portlet.class, "portletId", portletId); }
			@Override public Portlet fetchPortletById(long companyId, String portletId) {
				Portlet p = Store.first(Portlet.class, "portletId", portletId);
				return p != null ? p : Store.first(Portlet.class, "portletId", PortletIdCodec.decodePortletName(portletId));
			}
		});
		Services.install(ResourcePermissionLocalService.class, new ResourcePermissionLocalServiceWrapper(Services.crud(ResourcePermissionLocalService.class,
				ResourcePermission.class)) {
			@Override public ResourcePermission fetchResourcePermission(long companyId, String name, int scope, String primKey, long roleId) {
				return Store.first(ResourcePermission.class, "companyId", companyId, "name", name, "scope", scope, "primKey", primKey, "roleId", roleId);
			}
			// The owner's and, when asked, the site members' (here: User role) and guests' VIEW permission on one resource.
			@Override public void addResourcePermissions(long companyId, long groupId, long userId, String name, String primKey, boolean portletActions, ServiceContext sc) {
				// Each role gets VIEW only and portletActions is ignored. Liferay gives the owner
				// every action the resource defines, and the site members and guests the default
				// actions configured for them.
				for (String role : new String[] {"Owner", sc.isAddGroupPermissions() ? "User" : null, sc.isAddGuestPermissions() ? "Guest" : null}) {
					if (role == null) continue;
					ResourcePermission p = permission(companyId, name, ResourceConstants.SCOPE_INDIVIDUAL, primKey, Portal.roles.get(role).getRoleId());
					set(p, "ownerId", role.equals("Owner") ? userId : 0L, "actionNames", StringUtil.add((String)Store.prop(p, "actionNames"), ActionKeys.VIEW));
				}
			}
			@Override public void setResourcePermissions(long companyId, String name, int scope, String primKey, long roleId, String[] actionIds) {
				set(permission(companyId, name, scope, primKey, roleId), "actionNames", StringUtil.merge(actionIds));
			}
			@Override public void removeResourcePermission(long companyId, String name, int scope, String primKey, long roleId, String actionId) {
				ResourcePermission p = fetchResourcePermission(companyId, name, scope, primKey, roleId);
				if (p != null) set(p, "actionNames", StringUtil.removeFromList((String)Store.prop(p, "actionNames"), actionId));
			}
			ResourcePermission permission(long companyId, String name, int scope, String primKey, long roleId) {
				ResourcePermission p = fetchResourcePermission(companyId, name, scope, primKey, roleId);
				return p != null ? p : Models.create(ResourcePermission.class, "resourcePermissionId", Store.id(), "companyId", companyId, "name", name,
					"scope", scope, "primKey", primKey, "primKeyId", GetterUtil.getLong(primKey), "roleId", roleId, "actionNames", "");
			}
		});
		Services.install(LayoutLocalService.class, new LayoutLocalServiceWrapper(Services.crud(LayoutLocalService.class, Layout.class)) {
			@Override public Layout addLayout(long userId, long groupId, boolean priv, long parentLayoutId, Map<Locale, String> nameMap, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap, String type, String typeSettings,
					boolean hidden, Map<Locale, String> friendlyURLMap, ServiceContext sc) {
				long layoutId = getLayouts(groupId, priv).stream().mapToLong(Layout::getLayoutId).max().orElse(0) + 1;
				Layout parent = fetchLayout(groupId, priv, parentLayoutId);
				return Store.add(write(Models.create(Layout.class, "plid", Store.id(), "uuid", uuid(sc), "groupId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", userId, "privateLayout", priv, "layoutId", layoutId, "parentLayoutId", parentLayoutId,
					"parentPlid", parent == null ? 0L : parent.getPlid(), "typeSettings", typeSettings, "priority", (int)layoutId, "createDate", new Date()),
					nameMap, titleMap, descriptionMap, keywordsMap, robotsMap, type, hidden, friendlyURLMap));
			}
			@Override public Layout updateLayout(long groupId, boolean priv, long layoutId, long parentLayoutId, Map<Locale, String> nameMap, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap, Map<Locale, String> robotsMap, String type, boolean hidden,
					Map<Locale, String> friendlyURLMap, boolean hasIconImage, byte[] iconBytes, long styleBookEntryId, long faviconFileEntryId, long masterLayoutPlid,
					ServiceContext sc) throws PortalException {
				// hasIconImage, iconBytes, styleBookEntryId, faviconFileEntryId and
				// masterLayoutPlid are ignored here, unlike Liferay, which stores the icon, style
				// book, favicon and master page.
				Layout parent = fetchLayout(groupId, priv, parentLayoutId);
				return Store.update(write(put(layout(groupId, priv, layoutId), "parentLayoutId", parentLayoutId, "parentPlid", parent == null ? 0L : parent.getPlid()),
					nameMap, titleMap, descriptionMap, keywordsMap, robotsMap, type, hidden, friendlyURLMap));
			}
			/** The page's names, type and friendly URL: the one given in the site's default language, else one made from its name, unique in its layout set. */
			Layout write(Layout l, Map<Locale, String> nameMap, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> keywordsMap,
					Map<Locale, String> robotsMap, String type, boolean hidden, Map<Locale, String> friendlyURLMap) {
				l.setNameMap(new HashMap<>(nameMap));
				String url = friendlyURLMap == null || friendlyURLMap.isEmpty() ? "/" + FriendlyURLNormalizerUtil.normalize(l.getName(LocaleUtil.getSiteDefault()))
					: Models.localized(friendlyURLMap, LocaleUtil.getSiteDefault(), true);
				Layout other = fetchLayoutByFriendlyURL(l.getGroupId(), l.isPrivateLayout(), url);
				if (other != null && other.getPlid() != l.getPlid()) url += "-" + l.getLayoutId();
				return put(l, "titleMap", titleMap, "descriptionMap", descriptionMap, "keywordsMap", keywordsMap, "robotsMap", robotsMap, "type", type, "hidden", hidden,
					"friendlyURL", url, "modifiedDate", new Date());
			}
			@Override public List<Layout> getLayouts(long groupId, boolean priv) { return Store.find(Layout.class, "groupId", groupId, "privateLayout", priv); }
			@Override public List<Layout> getLayouts(long groupId, boolean priv, long parentLayoutId) {
				return Store.find(Layout.class, "groupId", groupId, "privateLayout", priv, "parentLayoutId", parentLayoutId);
			}
			@Override public Layout fetchLayout(long groupId, boolean priv, long layoutId) { return Store.first(Layout.class, "groupId", groupId, "privateLayout", priv, "layoutId", layoutId); }
			@Override public Layout fetchLayoutByFriendlyURL(long groupId, boolean priv, String url) { return Store.first(Layout.class, "groupId", groupId, "privateLayout", priv, "friendlyURL", url); }
			@Override public Layout fetchLayoutByUuidAndGroupId(String uuid, long groupId, boolean priv) {
				return Store.first(Layout.class, "uuid", uuid, "groupId", groupId, "privateLayout", priv);
			}
			@Override public Layout fetchFirstLayout(long groupId, boolean priv, long parentLayoutId) {
				List<Layout> l = getLayouts(groupId, priv, parentLayoutId);
				return l.isEmpty() ? null : l.get(0);
			}
			@Override public Layout updateLayout(long groupId, boolean priv, long layoutId, String typeSettings) throws PortalException {
				return set(layout(groupId, priv, layoutId), "typeSettings", typeSettings, "modifiedDate", new Date());
			}
			@Override public Layout updateLookAndFeel(long groupId, boolean priv, long layoutId, String themeId, String colorSchemeId, String css) throws PortalException {
				return set(layout(groupId, priv, layoutId), "themeId", themeId, "colorSchemeId", colorSchemeId, "css", css);
			}
			@Override public Layout updateParentLayoutId(long plid, long parentPlid) throws PortalException {
				Layout parent = fetchLayout(parentPlid);
				return set(getLayout(plid), "parentPlid", parent == null ? 0L : parentPlid, "parentLayoutId", parent == null ? 0L : parent.getLayoutId());
			}
			@Override public Layout updateParentLayoutId(long groupId, boolean priv, long layoutId, long parentLayoutId) throws PortalException {
				Layout parent = fetchLayout(groupId, priv, parentLayoutId);
				return updateParentLayoutId(layout(groupId, priv, layoutId).getPlid(), parent == null ? 0L : parent.getPlid());
			}
			// Only the page rows are removed, where Liferay's deleteLayouts also removes each
			// page's portlet preferences and other data tied to the page.
			@Override public void deleteLayouts(long groupId, boolean priv, ServiceContext sc) { getLayouts(groupId, priv).forEach(Store::remove); }
			// The icon is stored as an Image; no bytes remove it.
			@Override public Layout updateIconImage(long plid, byte[] bytes) throws PortalException {
				Layout l = getLayout(plid);
				Image image = bytes == null ? null : Store.add(Models.create(Image.class, "imageId", Store.id(), "companyId", l.getCompanyId(), "size", bytes.length, "textObj", bytes));
				return set(l, "iconImageId", image == null ? 0L : image.getImageId());
			}
			Layout layout(long groupId, boolean priv, long layoutId) throws PortalException {
				Layout l = fetchLayout(groupId, priv, layoutId);
				if (l == null) throw new NoSuchLayoutException("No Layout exists with the key {groupId=" + groupId + ", privateLayout=" + priv + ", layoutId=" + layoutId + "}");
				return l;
			}
		});
		Services.install(ImageLocalService.class, Services.crud(ImageLocalService.class, Image.class));
		Services.install(AssetEntryLocalService.class, new AssetEntryLocalServiceWrapper(Services.crud(AssetEntryLocalService.class, AssetEntry.class, "Entry")) {
			@Override public AssetEntry fetchEntry(String className, long classPK) {
				return Store.first(AssetEntry.class, "classNameId", Portal.classNameId(className), "classPK", classPK);
			}
			@Override public void incrementViewCounter(long companyId, long userId, String className, long classPK, int increment) {
				AssetEntry e = fetchEntry(className, classPK);
				if (e != null) set(e, "viewCount", e.getViewCount() + increment);
			}
			@Override public AssetEntry updateEntry(long userId, long groupId, String className, long classPK, long[] categoryIds, String[] tagNames) {
				AssetEntry e = fetchEntry(className, classPK);
				return asset(className, classPK, groupId, e == null ? null : e.getClassUuid(), null, categoryIds, tagNames, null);
			}
		});
		Services.install(AssetVocabularyLocalService.class, new AssetVocabularyLocalServiceWrapper(Services.crud(AssetVocabularyLocalService.class, AssetVocabulary.class, "Vocabulary")) {
			@Override public AssetVocabulary addVocabulary(long userId, long groupId, String title, ServiceContext sc) throws PortalException {
				return addVocabulary(userId, groupId, title, new HashMap<>(Map.of(LocaleUtil.getSiteDefault(), title)), new HashMap<>(), "", sc);
			}
			@Override public AssetVocabulary addVocabulary(long userId, long groupId, String title, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
					String settings, ServiceContext sc) throws PortalException {
				if (fetchGroupVocabulary(groupId, title) != null) throw new DuplicateVocabularyException("A vocabulary named " + title + " exists");
				return Store.add(Models.create(AssetVocabulary.class, "vocabularyId", Store.id(), "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "name", title, "titleMap", titleMap, "descriptionMap", descriptionMap, "settings", settings, "createDate", new Date()));
			}
			// Names compare as the database does, ignoring case.
			@Override public AssetVocabulary fetchGroupVocabulary(long groupId, String name) {
				return Store.find(AssetVocabulary.class, "groupId", groupId).stream().filter(v -> v.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
			}
			// The vocabulary with its categories.
			@Override public AssetVocabulary deleteAssetVocabulary(long vocabularyId) throws PortalException {
				Store.find(AssetCategory.class, "vocabularyId", vocabularyId).forEach(Store::remove);
				return super.deleteAssetVocabulary(vocabularyId);
			}
			@Override public List<AssetVocabulary> getGroupsVocabularies(long[] groupIds) {
				return Arrays.stream(groupIds).boxed().flatMap(g -> Store.find(AssetVocabulary.class, "groupId", g).stream()).collect(Collectors.toList());
			}
		});
		Services.install(AssetCategoryLocalService.class, new AssetCategoryLocalServiceWrapper(Services.crud(AssetCategoryLocalService.class, AssetCategory.class, "Category")) {
			@Override public AssetCategory addCategory(long userId, long groupId, String title, long vocabularyId, ServiceContext sc) throws PortalException {
				return addCategory("", userId, groupId, 0, new HashMap<>(Map.of(LocaleUtil.getSiteDefault(), title)), new HashMap<>(), vocabularyId, null, sc);
			}
			@Override public AssetCategory addCategory(String erc, long userId, long groupId, long parentCategoryId, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, long vocabularyId, String[] properties, ServiceContext sc) throws PortalException {
				// The external reference code erc is dropped here, where Liferay stores it on the
				// category.
				String name = Models.localized(titleMap, LocaleUtil.getSiteDefault(), true);
				if (fetchCategory(groupId, parentCategoryId, name, vocabularyId) != null) throw new DuplicateCategoryException(name);
				AssetCategory c = Store.add(Models.create(AssetCategory.class, "categoryId", Store.id(), "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "parentCategoryId", parentCategoryId, "name", name, "titleMap", new HashMap<>(titleMap), "descriptionMap", descriptionMap,
					"vocabularyId", vocabularyId, "createDate", new Date()));
				// Each property, "key_KEY_VALUE_value" or "key:value", is a row of the category's properties.
				for (String p : properties == null ? new String[0] : properties) {
					String[] kv = p.split(p.contains(AssetCategoryConstants.PROPERTY_KEY_VALUE_SEPARATOR) ? AssetCategoryConstants.PROPERTY_KEY_VALUE_SEPARATOR : ":", 2);
					if (Validator.isNotNull(kv[0])) Store.add(Models.create(com.liferay.asset.category.property.model.AssetCategoryProperty.class, "categoryPropertyId", Store.id(),
						"companyId", c.getCompanyId(), "userId", userId, "categoryId", c.getCategoryId(), "key", kv[0], "value", kv.length > 1 ? kv[1] : "", "createDate", new Date()));
				}
				return c;
			}
			@Override public AssetCategory fetchCategory(long groupId, long parentCategoryId, String name, long vocabularyId) {
				return Store.first(AssetCategory.class, "groupId", groupId, "parentCategoryId", parentCategoryId, "name", name, "vocabularyId", vocabularyId);
			}
			@Override public List<AssetCategory> getChildCategories(long parentCategoryId) { return Store.find(AssetCategory.class, "parentCategoryId", parentCategoryId); }
			@Override public List<AssetCategory> getVocabularyCategories(long vocabularyId, int start, int end, OrderByComparator<AssetCategory> obc) {
				return Services.range(Store.find(AssetCategory.class, "vocabularyId", vocabularyId), start, end);
			}
		});
		Services.install(AssetTagLocalService.class, new AssetTagLocalServiceWrapper(Services.crud(AssetTagLocalService.class, AssetTag.class, "Tag")) {
			@Override public AssetTag addTag(long userId, long groupId, String name, ServiceContext sc) throws PortalException {
				if (fetchTag(groupId, name) != null) throw new DuplicateTagException("A tag with the name " + name + " already exists");
				return Store.add(Models.create(AssetTag.class, "tagId", Store.id(), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "name", name, "uuid", uuid(sc), "createDate", new Date()));
			}
			@Override public AssetTag fetchTag(long groupId, String name) { return Store.first(AssetTag.class, "groupId", groupId, "name", name); }
		});
		Services.install(AssetLinkLocalService.class, new AssetLinkLocalServiceWrapper(Services.crud(AssetLinkLocalService.class, AssetLink.class, "Link")) {
			// excludeInvisibleLinks is ignored, so links to invisible entries are returned too,
			// where Liferay leaves them out when it is true.
			@Override public List<AssetLink> getDirectLinks(long entryId, boolean excludeInvisibleLinks) { return Store.find(AssetLink.class, "entryId1", entryId); }
			@Override public AssetLink addLink(long userId, long entryId1, long entryId2, int type, int weight) throws PortalException {
				if (Store.first(AssetLink.class, "entryId1", entryId1, "entryId2", entryId2, "type", type) != null) {
					throw new PortalException("Duplicate asset link {entryId1=" + entryId1 + ", entryId2=" + entryId2 + ", type=" + type + "}");
				}
				return Store.add(Models.create(AssetLink.class, "linkId", Store.id(), "companyId", Portal.company.getCompanyId(), "userId", userId,
					"createDate", new Date(), "entryId1", entryId1, "entryId2", entryId2, "type", type, "weight", weight));
			}
			// The links either of whose asset entries belongs to the group, as Liferay deletes them.
			@Override public void deleteGroupLinks(long groupId) {
				Set<Long> entryIds = Store.find(AssetEntry.class, "groupId", groupId).stream().map(AssetEntry::getEntryId).collect(Collectors.toSet());
				Store.find(AssetLink.class).stream().filter(l -> entryIds.contains(l.getEntryId1()) || entryIds.contains(l.getEntryId2())).forEach(Store::remove);
			}
		});
		Services.install(DLFolderLocalService.class, new DLFolderLocalServiceWrapper(Services.crud(DLFolderLocalService.class, DLFolder.class, "Folder")) {
			@Override public DLFolder fetchFolder(long groupId, long parentFolderId, String name) {
				return Store.first(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId, "name", name);
			}
			@Override public List<DLFolder> getFolders(long groupId, long parentFolderId) { return Store.find(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId); }
		});
		Services.install(DLFileEntryLocalService.class, new DLFileEntryLocalServiceWrapper(Services.crud(DLFileEntryLocalService.class, DLFileEntry.class, "FileEntry")) {
			@Override public DLFileEntry fetchFileEntry(long groupId, long folderId, String title) {
				return Store.first(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "title", title);
			}
			@Override public DLFileEntry fetchFileEntry(String uuid, long groupId) { return Store.first(DLFileEntry.class, "uuid", uuid, "groupId", groupId); }
			@Override public DLFileEntry fetchFileEntryByFileName(long groupId, long folderId, String fileName) {
				return Store.first(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "fileName", fileName);
			}
			@Override public DLFileEntry fetchFileEntryByName(long groupId, long folderId, String name) {
				return Store.first(DLFileEntry.class, "groupId", groupId, "folderId", folderId, "name", name);
			}
			@Override public List<DLFileEntry> getFileEntries(long groupId, long folderId) { return Store.find(DLFileEntry.class, "groupId", groupId, "folderId", folderId); }
			@Override public DLFileEntry updateFileEntryType(long userId, long fileEntryId, long fileEntryTypeId, ServiceContext sc) throws PortalException {
				return set(getFileEntry(fileEntryId), "fileEntryTypeId", fileEntryTypeId);
			}
		});
		// A unique name in the folder as the document library makes one: "name (1).ext", "name (2).ext", ... until no document has it.
		new com.liferay.document.library.kernel.util.DLUtil().setDL((com.liferay.document.library.kernel.util.DL)Web.proxy("DL", (n, a, m) -> {
			if (!n.equals("getUniqueFileName") && !n.equals("getUniqueTitle")) return Web.NO;
			boolean title = n.equals("getUniqueTitle") || !(Boolean)a[3];
			String unique = (String)a[2];
			for (int i = 1; Store.first(DLFileEntry.class, "groupId", a[0], "folderId", a[1], "fileName", unique) != null
					|| title && Store.first(DLFileEntry.class, "groupId", a[0], "folderId", a[1], "title", unique) != null; i++) {
				unique = FileUtil.appendParentheticalSuffix((String)a[2], String.valueOf(i));
			}
			return unique;
		}, com.liferay.document.library.kernel.util.DL.class));
		Services.install(DLFileVersionLocalService.class, Services.crud(DLFileVersionLocalService.class, DLFileVersion.class, "FileVersion"));
		Services.install(DLFileEntryTypeLocalService.class, Services.crud(DLFileEntryTypeLocalService.class, DLFileEntryType.class, "FileEntryType"));
		Services.install(DLAppService.class, new DLAppServiceWrapper(Services.crud(DLAppService.class, Object.class)) {
			@Override public Folder addFolder(String erc, long groupId, long parentFolderId, String name, String description, ServiceContext sc) {
				// The external reference code is ignored, and a folder with the same name under
				// the same parent is not refused, unlike Liferay, which throws
				// DuplicateFolderNameException.
				DLFolder f = Store.add(Models.create(DLFolder.class, "folderId", Store.id(), "uuid", uuid(sc), "groupId", groupId, "repositoryId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", sc.getUserId(), "parentFolderId", parentFolderId, "name", name, "description", description,
					"createDate", new Date(), "modifiedDate", new Date()));
				asset(DLFolder.class, f.getFolderId(), groupId, f.getUuid(), name, sc);
				return view(Folder.class, f);
			}
			@Override public Folder getFolder(long groupId, long parentFolderId, String name) throws PortalException {
				DLFolder f = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId, name);
				if (f == null) throw new NoSuchFolderException("No DLFolder exists with the key {groupId=" + groupId + ", parentFolderId=" + parentFolderId + ", name=" + name + "}");
				return view(Folder.class, f);
			}
			@Override public void getSubfolderIds(long repositoryId, List<Long> folderIds, long folderId) {
				for (DLFolder f : Store.find(DLFolder.class, "groupId", repositoryId, "parentFolderId", folderId)) {
					folderIds.add(f.getFolderId());
					getSubfolderIds(repositoryId, folderIds, f.getFolderId());
				}
			}
		});
		Services.install(DLAppLocalService.class, new DLAppLocalServiceWrapper(Services.crud(DLAppLocalService.class, Object.class)) {
			// The entry, its first version (1.0), its bytes in the document store and its asset entry.
			@Override public FileEntry addFileEntry(long userId, long repositoryId, long folderId, String sourceFileName, String mimeType, String title,
					String description, String changeLog, File file, ServiceContext sc) throws PortalException {
				if (Store.first(DLFileEntry.class, "groupId", repositoryId, "folderId", folderId, "title", title) != null) throw new DuplicateFileEntryException(title);
				if (Store.first(DLFileEntry.class, "groupId", repositoryId, "folderId", folderId, "fileName", sourceFileName) != null) throw new DuplicateFileEntryException(sourceFileName);
				byte[] bytes;
				try {
					bytes = java.nio.file.Files.readAllBytes(file.toPath());
				}
				catch (java.io.IOException e) {
					throw new PortalException(e);
				}
				Object[] kv = {"groupId", repositoryId, "repositoryId", repositoryId, "companyId", Portal.company.getCompanyId(), "userId", userId,
					"folderId", folderId, "fileName", sourceFileName, "title", title, "description", description, "mimeType", mimeType,
					"extension", FileUtil.getExtension(sourceFileName), "size", (long)bytes.length, "version", "1.0", "createDate", new Date(), "modifiedDate", new Date()};
				DLFileEntry e = Store.add(put(Models.create(DLFileEntry.class, kv), "fileEntryId", Store.id(), "uuid", uuid(sc), "fileEntryTypeId", 0L));
				Store.add(put(Models.create(DLFileVersion.class, kv), "fileVersionId", Store.id(), "fileEntryId", e.getFileEntryId(), "uuid", PortalUUIDUtil.generate()));
				files.put(e.getFileEntryId(), bytes);
				asset(DLFileEntry.class, e.getFileEntryId(), repositoryId, e.getUuid(), title, sc);
				return view(FileEntry.class, e);
			}
			// The site's folders and documents, with their versions, bytes and asset entries.
			@Override public void deleteAll(long groupId) {
				Store.find(DLFileVersion.class, "groupId", groupId).forEach(Store::remove);
				for (DLFileEntry e : Store.find(DLFileEntry.class, "groupId", groupId)) {
					Store.remove(e);
					files.remove(e.getFileEntryId());
					Store.remove(AssetEntryLocalServiceUtil.fetchEntry(DLFileEntry.class.getName(), e.getFileEntryId()));
				}
				for (DLFolder f : Store.find(DLFolder.class, "groupId", groupId)) {
					Store.remove(f);
					Store.remove(AssetEntryLocalServiceUtil.fetchEntry(DLFolder.class.getName(), f.getFolderId()));
				}
			}
			@Override public FileVersion getFileVersion(long id) throws PortalException {
				DLFileVersion v = Store.get(DLFileVersion.class, id);
				if (v == null) throw new NoSuchFileVersionException("No file version " + id);
				return view(FileVersion.class, v);
			}
		});
		Services.install(DDMStructureLocalService.class, new DDMStructureLocalServiceWrapper(Services.crud(DDMStructureLocalService.class, DDMStructure.class, "Structure")) {
			@Override public DDMStructure addStructure(long userId, long groupId, String parentStructureKey, long classNameId, String structureKey, Map<Locale, String> nameMap,
					Map<Locale, String> descriptionMap, DDMForm form, DDMFormLayout layout, String storageType, int type, ServiceContext sc) {
				// parentStructureKey and the form layout are ignored, and a structure key already
				// in use in the group is not refused. Liferay stores both and throws
				// StructureDuplicateStructureKeyException for such a key.
				long id = Store.id();
				return Store.add(Models.create(DDMStructure.class, "structureId", id, "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "classNameId", classNameId, "structureKey", Validator.isNull(structureKey) ? String.valueOf(id) : structureKey, "nameMap", nameMap,
					"name", Models.localized(nameMap, LocaleUtil.getSiteDefault(), true), "descriptionMap", descriptionMap, "definition", definition(form),
					"storageType", storageType, "type", type, "version", "1.0", "createDate", new Date()));
			}
			@Override public DDMStructure fetchStructure(long groupId, long classNameId, String structureKey) {
				return Store.first(DDMStructure.class, "groupId", groupId, "classNameId", classNameId, "structureKey", structureKey);
			}
			@Override public List<DDMStructure> getStructures(long groupId, long classNameId) { return Store.find(DDMStructure.class, "groupId", groupId, "classNameId", classNameId); }
		});
		Services.install(DDMTemplateLocalService.class, new DDMTemplateLocalServiceWrapper(Services.crud(DDMTemplateLocalService.class, DDMTemplate.class, "Template")) {
			@Override public DDMTemplate addTemplate(long userId, long groupId, long classNameId, long classPK, long resourceClassNameId, Map<Locale, String> nameMap,
					Map<Locale, String> descriptionMap, String type, String mode, String language, String script, ServiceContext sc) {
				long id = Store.id();
				return Store.add(Models.create(DDMTemplate.class, "templateId", id, "uuid", uuid(sc), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
					"userId", userId, "classNameId", classNameId, "classPK", classPK, "resourceClassNameId", resourceClassNameId, "templateKey", String.valueOf(id),
					"nameMap", nameMap, "name", Models.localized(nameMap, LocaleUtil.getSiteDefault(), true), "descriptionMap", descriptionMap, "type", type,
					"mode", mode, "language", language, "script", script, "createDate", new Date()));
			}
			@Override public DDMTemplate fetchTemplate(long groupId, long classNameId, String templateKey) {
				return Store.first(DDMTemplate.class, "groupId", groupId, "classNameId", classNameId, "templateKey", templateKey);
			}
		});
		Services.install(DDMTemplateLinkLocalService.class, new DDMTemplateLinkLocalServiceWrapper(Services.crud(DDMTemplateLinkLocalService.class, DDMTemplateLink.class,
				"TemplateLink")) {
			@Override public DDMTemplateLink deleteTemplateLink(long classNameId, long classPK) {
				return Store.remove(Store.first(DDMTemplateLink.class, "classNameId", classNameId, "classPK", classPK));
			}
		});
		Osgi.register(DDM.class, (DDM)Web.proxy("DDM", (n, a, m) -> n.equals("getFields") && a.length == 2 && a[1] instanceof DDMFormValues
			? fields((Long)a[0], (DDMFormValues)a[1]) : n.equals("getDefaultDDMFormLayout") ? layout((DDMForm)a[0]) : Web.NO, DDM.class));
		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(Services.crud(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public JournalArticle addArticle(String erc, long userId, long groupId, long folderId, long classNameId, long classPK, String articleId,
					boolean autoArticleId, double version, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap,
					String content, long ddmStructureId, String ddmTemplateKey, String layoutUuid, int displayDateMonth, int displayDateDay, int displayDateYear,
					int displayDateHour, int displayDateMinute, int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour,
					int expirationDateMinute, boolean neverExpire, int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour,
					int reviewDateMinute, boolean neverReview, boolean indexable, boolean smallImage, long smallImageId, int smallImageSource,
					String smallImageURL, File smallImageFile, Map<String, byte[]> images, String articleURL, ServiceContext sc) {
				// A given article id already used in the group is not refused, where Liferay
				// throws DuplicateArticleIdException. The external reference code, images, small
				// image file and article URL are ignored.
				long id = Store.id();
				JournalArticle j = Models.create(JournalArticle.class, "id", id, "resourcePrimKey", Store.id(), "uuid", uuid(sc), "groupId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", userId, "classNameId", classNameId, "classPK", classPK,
					"articleId", autoArticleId ? String.valueOf(id) : articleId, "version", version, "createDate", sc.getCreateDate(new Date()),
					"DDMStructureId", ddmStructureId);
				return Store.add(write(j, userId, folderId, titleMap, descriptionMap, friendlyURLMap, content, ddmTemplateKey, layoutUuid,
					date(userId, displayDateYear, displayDateMonth, displayDateDay, displayDateHour, displayDateMinute),
					neverExpire ? null : date(userId, expirationDateYear, expirationDateMonth, expirationDateDay, expirationDateHour, expirationDateMinute),
					neverReview ? null : date(userId, reviewDateYear, reviewDateMonth, reviewDateDay, reviewDateHour, reviewDateMinute),
					indexable, smallImage, smallImageId, smallImageSource, smallImageURL, sc));
			}
			// The short form: the full one with an automatic id, version 1.0 and the current display date, never expiring nor reviewed.
			@Override public JournalArticle addArticle(String erc, long userId, long groupId, long folderId, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, String content, long ddmStructureId, String ddmTemplateKey, ServiceContext sc) throws PortalException {
				Calendar c = Calendar.getInstance(Portal.timeZone);
				return addArticle(erc, userId, groupId, folderId, 0, 0, "", true, 1, titleMap, descriptionMap, null, content, ddmStructureId, ddmTemplateKey, null,
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					0, 0, 0, 0, 0, true, 0, 0, 0, 0, 0, true, true, false, 0, 0, null, null, null, null, sc);
			}
			@Override public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId, double version,
					Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, Map<Locale, String> friendlyURLMap, String content, String ddmTemplateKey,
					String layoutUuid, int displayDateMonth, int displayDateDay, int displayDateYear, int displayDateHour, int displayDateMinute,
					int expirationDateMonth, int expirationDateDay, int expirationDateYear, int expirationDateHour, int expirationDateMinute, boolean neverExpire,
					int reviewDateMonth, int reviewDateDay, int reviewDateYear, int reviewDateHour, int reviewDateMinute, boolean neverReview, boolean indexable,
					boolean smallImage, long smallImageId, int smallImageSource, String smallImageURL, File smallImageFile, Map<String, byte[]> images,
					String articleURL, ServiceContext sc) throws PortalException {
				return Store.update(write(next(groupId, articleId, version), userId, folderId, titleMap, descriptionMap, friendlyURLMap, content, ddmTemplateKey,
					layoutUuid, date(userId, displayDateYear, displayDateMonth, displayDateDay, displayDateHour, displayDateMinute),
					neverExpire ? null : date(userId, expirationDateYear, expirationDateMonth, expirationDateDay, expirationDateHour, expirationDateMinute),
					neverReview ? null : date(userId, reviewDateYear, reviewDateMonth, reviewDateDay, reviewDateHour, reviewDateMinute),
					indexable, smallImage, smallImageId, smallImageSource, smallImageURL, sc));
			}
			@Override public JournalArticle updateArticle(long userId, long groupId, long folderId, String articleId, double version, String content, ServiceContext sc) throws PortalException {
				return set(next(groupId, articleId, version), "folderId", folderId, "content", content, "statusByUserId", userId, "modifiedDate", sc.getModifiedDate(new Date()));
			}
			@Override public JournalArticle fetchArticle(long groupId, String articleId) { return latest(Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId)); }
			@Override public JournalArticle fetchLatestArticle(long resourcePrimKey) { return latest(Store.find(JournalArticle.class, "resourcePrimKey", resourcePrimKey)); }
			@Override public JournalArticle fetchLatestArticle(long groupId, String articleId, int status) {
				return latest(Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId).stream()
					.filter(j -> status == WorkflowConstants.STATUS_ANY || j.getStatus() == status).collect(Collectors.toList()));
			}
			@Override public JournalArticle fetchArticleByUrlTitle(long groupId, String urlTitle) { return latest(Store.find(JournalArticle.class, "groupId", groupId, "urlTitle", urlTitle)); }
			@Override public boolean isLatestVersion(long groupId, String articleId, double version) {
				JournalArticle j = fetchArticle(groupId, articleId);
				return j != null && j.getVersion() == version;
			}
			@Override public List<JournalArticle> getArticles(long groupId) { return Store.find(JournalArticle.class, "groupId", groupId); }
			@Override public List<JournalArticle> getArticles(long groupId, String articleId) { return Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId); }
			@Override public List<JournalArticle> getArticlesByStructureId(long groupId, long ddmStructureId, int start, int end, OrderByComparator<JournalArticle> obc) {
				return Services.range(Store.find(JournalArticle.class, "groupId", groupId, "DDMStructureId", ddmStructureId), start, end);
			}
			@Override public List<JournalArticle> getArticlesByStructureId(long groupId, long classNameId, long ddmStructureId, int status, int start, int end,
					OrderByComparator<JournalArticle> obc) {
				List<JournalArticle> r = Store.find(JournalArticle.class, "groupId", groupId, "classNameId", classNameId, "DDMStructureId", ddmStructureId);
				r.removeIf(j -> status != WorkflowConstants.STATUS_ANY && j.getStatus() != status);
				return Services.range(r, start, end);
			}
			// The version goes; with the last one, the article's asset entry.
			@Override public JournalArticle deleteArticle(JournalArticle j) {
				Store.remove(j);
				if (Store.find(JournalArticle.class, "resourcePrimKey", j.getResourcePrimKey()).isEmpty()) {
					Store.remove(AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), j.getResourcePrimKey()));
				}
				return j;
			}
			@Override public void updateAsset(long userId, JournalArticle j, long[] categoryIds, String[] tagNames, long[] links, Double priority) {
				// The links argument is ignored, where Liferay also relinks the article's asset
				// entry to the entries given.
				asset(JournalArticle.class.getName(), j.getResourcePrimKey(), j.getGroupId(), j.getUuid(), j.getTitleMap(), categoryIds, tagNames, priority);
			}
			/** The article of that version, with the next version number. */
			JournalArticle next(long groupId, String articleId, double version) throws PortalException {
				// Every update raises the version, so 1.0 becomes Math.round(10 + 1) / 10.0 = 1.1,
				// even for a draft, whose version Liferay keeps. A version other than the stored
				// one matches no row and throws NoSuchArticleException, where Liferay rejects a
				// stale version with ArticleVersionException.
				JournalArticle j = Store.first(JournalArticle.class, "groupId", groupId, "articleId", articleId, "version", version);
				if (j == null) throw new NoSuchArticleException("No JournalArticle exists with the key {groupId=" + groupId + ", articleId=" + articleId + ", version=" + version + "}");
				j.setVersion(Math.round(version * 10 + 1) / 10.0);
				return j;
			}
		});
		Services.install(CalendarResourceLocalService.class, new CalendarResourceLocalServiceWrapper(Services.crud(CalendarResourceLocalService.class, CalendarResource.class)) {
			@Override public CalendarResource addCalendarResource(long userId, long groupId, long classNameId, long classPK, String classUuid, String code,
					Map<Locale, String> nameMap, Map<Locale, String> descriptionMap, boolean active, ServiceContext sc) {
				return Store.add(Models.create(CalendarResource.class, "calendarResourceId", Store.id(), "uuid", uuid(sc), "groupId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", userId, "classNameId", classNameId, "classPK", classPK, "classUuid", classUuid,
					"code", code, "nameMap", nameMap, "descriptionMap", descriptionMap, "active", active, "createDate", new Date(), "modifiedDate", new Date()));
			}
			@Override public CalendarResource fetchCalendarResource(long classNameId, long classPK) {
				return Store.first(CalendarResource.class, "classNameId", classNameId, "classPK", classPK);
			}
		});
		Services.install(CalendarLocalService.class, new CalendarLocalServiceWrapper(Services.crud(CalendarLocalService.class, com.liferay.calendar.model.Calendar.class)) {
			@Override public com.liferay.calendar.model.Calendar addCalendar(long userId, long groupId, long calendarResourceId, Map<Locale, String> nameMap,
					Map<Locale, String> descriptionMap, String timeZoneId, int color, boolean defaultCalendar, boolean enableComments, boolean enableRatings, ServiceContext sc) {
				return Store.add(Models.create(com.liferay.calendar.model.Calendar.class, "calendarId", Store.id(), "uuid", uuid(sc), "groupId", groupId,
					"companyId", Portal.company.getCompanyId(), "userId", userId, "calendarResourceId", calendarResourceId, "nameMap", nameMap,
					"descriptionMap", descriptionMap, "timeZoneId", timeZoneId, "color", color, "defaultCalendar", defaultCalendar, "enableComments", enableComments,
					"enableRatings", enableRatings, "createDate", new Date(), "modifiedDate", new Date()));
			}
		});
		Services.install(CalendarBookingLocalService.class, new CalendarBookingLocalServiceWrapper(Services.crud(CalendarBookingLocalService.class, CalendarBooking.class)) {
			// A booking with no parent or recurring booking is its own.
			@Override public CalendarBooking addCalendarBooking(long userId, long calendarId, long[] childCalendarIds, long parentCalendarBookingId,
					long recurringCalendarBookingId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String location, long startTime,
					long endTime, boolean allDay, String recurrence, long firstReminder, String firstReminderType, long secondReminder,
					String secondReminderType, ServiceContext sc) throws PortalException {
				// childCalendarIds is ignored, so no child bookings are made for invited calendars
				// as Liferay makes them.
				com.liferay.calendar.model.Calendar c = Store.get(com.liferay.calendar.model.Calendar.class, calendarId);
				if (c == null) throw new NoSuchCalendarException("No Calendar exists with the primary key " + calendarId);
				long id = Store.id();
				return Store.add(write(Models.create(CalendarBooking.class, "calendarBookingId", id, "uuid", uuid(sc), "groupId", c.getGroupId(),
					"companyId", c.getCompanyId(), "userId", userId, "parentCalendarBookingId", parentCalendarBookingId > 0 ? parentCalendarBookingId : id,
					"recurringCalendarBookingId", recurringCalendarBookingId > 0 ? recurringCalendarBookingId : id, "status", WorkflowConstants.STATUS_APPROVED,
					"createDate", sc.getCreateDate(new Date())), calendarId, titleMap, descriptionMap, location, startTime, endTime, allDay, recurrence,
					firstReminder, firstReminderType, secondReminder, secondReminderType, sc));
			}
			@Override public CalendarBooking updateCalendarBooking(long userId, long calendarBookingId, long calendarId, Map<Locale, String> titleMap,
					Map<Locale, String> descriptionMap, String location, long startTime, long endTime, boolean allDay, String recurrence, long firstReminder,
					String firstReminderType, long secondReminder, String secondReminderType, ServiceContext sc) throws PortalException {
				return Store.update(write(getCalendarBooking(calendarBookingId), calendarId, titleMap, descriptionMap, location, startTime, endTime, allDay,
					recurrence, firstReminder, firstReminderType, secondReminder, secondReminderType, sc));
			}
			/** What adding and updating a booking take, with its asset entry. */
			CalendarBooking write(CalendarBooking b, long calendarId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String location,
					long startTime, long endTime, boolean allDay, String recurrence, long firstReminder, String firstReminderType, long secondReminder,
					String secondReminderType, ServiceContext sc) {
				b.setTitleMap(titleMap);
				b.setDescriptionMap(descriptionMap);
				put(b, "calendarId", calendarId, "calendarResourceId", Store.get(com.liferay.calendar.model.Calendar.class, calendarId).getCalendarResourceId(),
					"location", location, "startTime", startTime, "endTime", endTime, "allDay", allDay, "recurrence", recurrence, "firstReminder", firstReminder,
					"firstReminderType", firstReminderType, "secondReminder", secondReminder, "secondReminderType", secondReminderType,
					"modifiedDate", sc.getModifiedDate(new Date()));
				asset(CalendarBooking.class.getName(), b.getCalendarBookingId(), b.getGroupId(), b.getUuid(), titleMap, sc.getAssetCategoryIds(), sc.getAssetTagNames(),
					sc.getAssetPriority());
				return b;
			}
			@Override public CalendarBooking fetchCalendarBooking(String uuid, long groupId) { return Store.first(CalendarBooking.class, "uuid", uuid, "groupId", groupId); }
			@Override public List<CalendarBooking> getCalendarBookings(long calendarId) { return Store.find(CalendarBooking.class, "calendarId", calendarId); }
			@Override public void deleteCalendarBookings(long calendarId) { getCalendarBookings(calendarId).forEach(Store::remove); }
		});
		Services.install(LayoutSEOEntryLocalService.class, new LayoutSEOEntryLocalServiceWrapper(Services.crud(LayoutSEOEntryLocalService.class, LayoutSEOEntry.class)) {
			@Override public LayoutSEOEntry addLayoutSEOEntry(LayoutSEOEntry e) {
				if (Validator.isNull(e.getUuid())) e.setUuid(PortalUUIDUtil.generate());
				return super.addLayoutSEOEntry(e);
			}
			@Override public LayoutSEOEntry fetchLayoutSEOEntry(long groupId, boolean privateLayout, long layoutId) {
				return Store.first(LayoutSEOEntry.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
			}
		});
		Services.install(ItemSelector.class, Services.crud(ItemSelector.class, Object.class));
		Services.install(DDMBeanTranslator.class, Services.crud(DDMBeanTranslator.class, Object.class));
		Services.install(DDMFormValuesFactory.class, Services.crud(DDMFormValuesFactory.class, Object.class));
	}

	/** What the models answer beyond their properties. */
	private static void hooks() {
		Models.hook(Company.class, "getGroup", (c, a) -> Store.get(Group.class, c.get("groupId")));
		// This is always the plain name, where Liferay gives, for instance, the company group a
		// descriptive name of its own.
		Models.hook(Group.class, "getDescriptiveName", (g, a) -> g.get("name"));
		Models.hook(Group.class, "isGuest", (g, a) -> "/guest".equals(g.get("friendlyURL")));
		// Every site answers with the portal's available locales and the site default locale,
		// where Liferay reads a site's own language settings when it does not inherit the
		// portal's.
		Models.hook(Group.class, "getAvailableLanguageIds", (g, a) -> LanguageUtil.getAvailableLocales().stream().map(LocaleUtil::toLanguageId).toArray(String[]::new));
		Models.hook(Group.class, "getDefaultLanguageId", (g, a) -> LocaleUtil.toLanguageId(LocaleUtil.getSiteDefault()));
		// Only the first and last names are joined here; the middle name is left out, unlike
		// Liferay's full-name generator, which includes it.
		Models.hook(User.class, "getFullName", (u, a) -> u.get("firstName") + " " + u.get("lastName"));
		Models.hook(User.class, "getRoles", (u, a) -> Arrays.stream((long[])u.get("roleIds")).mapToObj(id -> Store.get(Role.class, id)).collect(Collectors.toList()));
		Models.hook(User.class, "getTimeZone", (u, a) -> TimeZone.getTimeZone(String.valueOf(u.get("timeZoneId"))));
		Models.hook(User.class, "getUserUuid", (u, a) -> u.get("uuid"));
		Models.hook(ResourcePermission.class, "hasActionId", (p, a) -> ArrayUtil.contains(StringUtil.split((String)p.get("actionNames")), (String)a[0]));
		Models.hook(Layout.class, "getTypeSettingsProperty", (l, a) ->
			((Layout)l.proxy).getTypeSettingsProperties().getProperty((String)a[0], a.length > 1 ? (String)a[1] : null));
		Models.hook(Layout.class, "isTypeLinkToLayout", (l, a) -> "link_to_layout".equals(l.get("type")));
		Models.hook(Layout.class, "getChildren", (l, a) -> Store.find(Layout.class, "groupId", l.get("groupId"),
			"privateLayout", l.get("privateLayout"), "parentLayoutId", l.get("layoutId")));
		Models.hook(AssetEntry.class, "getClassName", (e, a) -> Store.get(ClassName.class, e.get("classNameId")).getValue());
		Models.hook(AssetEntry.class, "getCategories", (e, a) -> Arrays.stream((long[])e.get("categoryIds")).mapToObj(id -> Store.get(AssetCategory.class, id))
			.collect(Collectors.toList()));
		Models.hook(AssetVocabulary.class, "getCategories", (v, a) -> Store.find(AssetCategory.class, "vocabularyId", v.key()));
		Models.hook(AssetVocabulary.class, "getRequiredClassNameIds", (v, a) -> classIds(v, "requiredClassNameIds", 0));
		Models.hook(AssetVocabulary.class, "getSelectedClassNameIds", (v, a) -> classIds(v, "selectedClassNameIds", 0));
		Models.hook(AssetVocabulary.class, "getSelectedClassTypePKs", (v, a) -> classIds(v, "selectedClassNameIds", 1));
		// setTitle(String) sets every locale's title, as the model's title XML does.
		Models.hook(AssetCategory.class, "setTitle", (c, a) -> c.map.put("titleMap", a.length == 1 ? LocalizationUtil.getLocalizationMap((String)a[0]) : Map.of(a[1], a[0])));
		Models.hook(DLFileEntry.class, "getFileVersion", (f, a) -> Store.first(DLFileVersion.class, "fileEntryId", f.key(), "version", f.get("version")));
		// An entry with no stored bytes reads as an empty stream here, where Liferay fails with an
		// exception.
		Models.hook(DLFileEntry.class, "getContentStream", (f, a) -> new java.io.ByteArrayInputStream(files.getOrDefault(f.key(), new byte[0])));
		Models.hook(DDMStructure.class, "getDDMForm", (s, a) -> form(s));
		Models.hook(DDMStructure.class, "getRootFieldNames", (s, a) -> form(s).getDDMFormFields().stream().map(DDMFormField::getName).collect(Collectors.toList()));
		Models.hook(DDMStructure.class, "getFieldNames", (s, a) -> new LinkedHashSet<>(form(s).getDDMFormFieldsMap(true).keySet()));
		Models.hook(DDMStructure.class, "getDDMFormField", (s, a) -> field(s, a[0]));
		Models.hook(DDMStructure.class, "getFieldType", (s, a) -> field(s, a[0]).getType());
		Models.hook(DDMStructure.class, "getFieldDataType", (s, a) -> field(s, a[0]).getDataType());
		Models.hook(DDMStructure.class, "getFieldProperty", (s, a) -> field(s, a[0]).getProperty((String)a[1]));
		Models.hook(DDMStructure.class, "isFieldTransient", (s, a) -> field(s, a[0]).isTransient());
		Models.hook(DDMStructure.class, "getFullHierarchyDDMFormFieldsMap", (s, a) -> form(s).getDDMFormFieldsMap(true));
		Models.hook(DDMStructure.class, "getDDMFormFieldByFieldReference", (s, a) -> form(s).getDDMFormFieldsReferencesMap(true).get(a[0]));
		Models.hook(DDMStructure.class, "hasFieldByFieldReference", (s, a) -> form(s).getDDMFormFieldsReferencesMap(true).containsKey(a[0]));
		Models.hook(DDMStructure.class, "getTemplates", (s, a) -> Store.find(DDMTemplate.class, "classPK", s.key()));
		Models.hook(JournalArticle.class, "getDDMStructure", (j, a) -> Store.get(DDMStructure.class, j.get("DDMStructureId")));
		for (String f : new String[] {"Title", "Description"}) {
			Models.hook(JournalArticle.class, "get" + f + "MapAsXML", (j, a) -> LocalizationUtil.updateLocalization(
				(Map<Locale, String>)j.get(Models.decap(f) + "Map"), "", f, LocaleUtil.toLanguageId(LocaleUtil.getSiteDefault())));
		}
		// The locale argument is ignored and the whole stored content is returned, where Liferay
		// gives the content for the locale asked.
		Models.hook(JournalArticle.class, "getContentByLocale", (j, a) -> j.get("content"));
		Models.hook(CalendarResource.class, "getDefaultCalendar", (r, a) -> Store.first(com.liferay.calendar.model.Calendar.class, "calendarResourceId", r.key(),
			"defaultCalendar", true));
		Models.hook(CalendarResource.class, "getCalendars", (r, a) -> Store.find(com.liferay.calendar.model.Calendar.class, "calendarResourceId", r.key()));
		Models.hook(CalendarBooking.class, "isRecurring", (b, a) -> Validator.isNotNull((String)b.get("recurrence")));
		// A description set as text is the text of the default locale (or the localizations of its XML).
		Models.hook(CalendarBooking.class, "setDescription", (b, a) -> {
			((CalendarBooking)b.proxy).setDescriptionMap(LocalizationUtil.getLocalizationMap((String)a[0]));
			return null;
		});
	}

	/** The documents' bytes (the document store), by file entry id. */
	static final Map<Object, byte[]> files = new HashMap<>();

	/** The uuid the service context gives (read once: it hands it out one time), else a new one. */
	static String uuid(ServiceContext sc) {
		String uuid = sc == null ? null : sc.getUuid();
		return Validator.isBlank(uuid) ? PortalUUIDUtil.generate() : uuid;
	}

	/** Puts the properties into an entity (a generic model), unstored. */
	static <T> T put(T entity, Object... kv) {
		for (int i = 0; i + 1 < kv.length; i += 2) Models.of(entity).map.put((String)kv[i], kv[i + 1]);
		return entity;
	}

	/** Puts the properties into an entity and stores it. */
	static <T> T set(T entity, Object... kv) {
		return Store.update(put(entity, kv));
	}

	/** The repository's view (Folder, FileEntry, FileVersion) of a document library row: the same fields. */
	static <T> T view(Class<T> type, Object row) {
		return type.cast(new Models.Model(type, new LinkedHashMap<>(Models.of(row).map)).proxy);
	}

	static AssetEntry asset(Class<?> c, long classPK, long groupId, String classUuid, String title, ServiceContext sc) {
		return asset(c.getName(), classPK, groupId, classUuid, new HashMap<>(Map.of(LocaleUtil.getDefault(), title)), sc.getAssetCategoryIds(), sc.getAssetTagNames(),
			sc.getAssetPriority());
	}

	/** The entity's asset entry, made or updated with its title and the categories, tags and priority given (null keeps them). */
	static AssetEntry asset(String className, long classPK, long groupId, String classUuid, Map<Locale, String> titleMap, long[] categoryIds, String[] tagNames,
			Double priority) {
		AssetEntry e = AssetEntryLocalServiceUtil.fetchEntry(className, classPK);
		if (e == null) e = Models.create(AssetEntry.class, "entryId", Store.id(), "groupId", groupId, "companyId", Portal.company.getCompanyId(),
			"classNameId", Portal.classNameId(className), "classPK", classPK, "classUuid", classUuid, "visible", true, "categoryIds", new long[0], "tagNames", "",
			"priority", 0D, "viewCount", 0, "createDate", new Date());
		if (titleMap != null) e.setTitleMap(titleMap);
		return set(e, "categoryIds", categoryIds != null ? categoryIds : e.getCategoryIds(), "tagNames", tagNames != null ? String.join(",", tagNames) : Store.prop(e, "tagNames"),
			"priority", priority != null ? priority : e.getPriority(), "modifiedDate", new Date());
	}

	/** The class name ids (part 0) or class type PKs (part 1) of a vocabulary's "classNameId:classTypePK,..." setting. */
	static long[] classIds(Models.Model v, String key, int part) {
		UnicodeProperties p = new UnicodeProperties(true);
		p.fastLoad(String.valueOf(v.map.getOrDefault("settings", "")));
		return Arrays.stream(StringUtil.split(p.getProperty(key, ""))).mapToLong(x -> GetterUtil.getLong(x.split(":")[Math.min(part, x.split(":").length - 1)])).toArray();
	}

	/** The URL title, or it with the first free "-n", that no other article of the group holds. */
	static String uniqueUrlTitle(long groupId, long resourcePrimKey, String url) {
		String unique = url;
		for (int i = 1; Store.find(JournalArticle.class, "groupId", groupId, "urlTitle", unique).stream()
				.anyMatch(o -> o.getResourcePrimKey() != resourcePrimKey); i++) unique = url + "-" + i;
		return unique;
	}

	/** Writes what addArticle and updateArticle take into the article, with its URL title, status and asset entry. */
	static JournalArticle write(JournalArticle j, long userId, long folderId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap,
			Map<Locale, String> friendlyURLMap, String content, String ddmTemplateKey, String layoutUuid, Date displayDate, Date expirationDate, Date reviewDate,
			boolean indexable, boolean smallImage, long smallImageId, int smallImageSource, String smallImageURL, ServiceContext sc) {
		Locale l = LocaleUtil.getSiteDefault();
		String url = friendlyURLMap == null || Validator.isNull(friendlyURLMap.get(l)) ? titleMap.get(l) : friendlyURLMap.get(l);
		url = url == null ? j.getArticleId() : url.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-|-$", "");
		String unique = uniqueUrlTitle(j.getGroupId(), j.getResourcePrimKey(), url);
		Map<Locale, String> urls = new HashMap<>(friendlyURLMap == null ? Map.of() : friendlyURLMap);
		urls.put(l, unique);
		j.setTitleMap(titleMap);
		j.setDescriptionMap(descriptionMap);
		put(j, "folderId", folderId, "urlTitle", unique, "friendlyURLMap", urls, "content", content, "DDMTemplateKey", ddmTemplateKey, "layoutUuid", layoutUuid,
			"displayDate", displayDate, "expirationDate", expirationDate, "reviewDate", reviewDate, "indexable", indexable, "smallImage", smallImage,
			"smallImageId", smallImageId, "smallImageSource", smallImageSource, "smallImageURL", smallImageURL, "modifiedDate", sc.getModifiedDate(new Date()),
			"status", sc.getWorkflowAction() == WorkflowConstants.ACTION_PUBLISH ? WorkflowConstants.STATUS_APPROVED : WorkflowConstants.STATUS_DRAFT,
			"statusByUserId", userId);
		asset(JournalArticle.class.getName(), j.getResourcePrimKey(), j.getGroupId(), j.getUuid(), titleMap, sc.getAssetCategoryIds(), sc.getAssetTagNames(),
			sc.getAssetPriority());
		return j;
	}

	/** A date the user gave, in the user's time zone. */
	static Date date(long userId, int year, int month, int day, int hour, int minute) {
		User u = Store.get(User.class, userId);
		Calendar c = Calendar.getInstance(u == null ? Portal.timeZone : u.getTimeZone());
		c.clear();
		c.set(year, month, day, hour, minute);
		return c.getTime();
	}

	/** The highest version of the given article rows, or null. */
	static JournalArticle latest(List<JournalArticle> versions) {
		return versions.stream().max(Comparator.comparingDouble(JournalArticle::getVersion)).orElse(null);
	}

	/**
	 * The structure's DDM form, from its "definition" in DDM's JSON form: its locales and fields, each with its properties
	 * (fieldReference the name, dataType "string", indexType "keyword", localizable unless given; label, tip and predefinedValue
	 * text of the default locale) and its nested fields.
	 */
	static DDMForm form(Models.Model s) {
		JSONObject json;
		try {
			json = JSONFactoryUtil.createJSONObject(GetterUtil.getString(s.get("definition"), "{}"));
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
		DDMForm form = new DDMForm();
		form.setDefaultLocale(LocaleUtil.fromLanguageId(json.getString("defaultLanguageId", "en_US"), false));
		JSONArray ids = json.getJSONArray("availableLanguageIds");
		for (int i = 0; ids != null && i < ids.length(); i++) form.addAvailableLocale(LocaleUtil.fromLanguageId(ids.getString(i), false));
		if (form.getAvailableLocales().isEmpty()) form.addAvailableLocale(form.getDefaultLocale());
		for (DDMFormField f : formFields(json.getJSONArray("fields"), form.getDefaultLocale())) form.addDDMFormField(f);
		return form;
	}

	static List<DDMFormField> formFields(JSONArray a, Locale locale) {
		List<DDMFormField> r = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			DDMFormField f = new DDMFormField(o.getString("name"), o.getString("type", "text"));
			f.setFieldReference(f.getName());
			f.setDataType(f.getType().equals("fieldset") ? "" : "string");
			f.setIndexType("keyword");
			f.setLocalizable(true);
			for (String k : o.keySet()) {
				if (k.equals("label") || k.equals("tip") || k.equals("predefinedValue")) {
					LocalizedValue v = new LocalizedValue(locale);
					v.addString(locale, o.getString(k));
					f.setProperty(k, v);
				}
				else if (!k.equals("nestedFields")) f.setProperty(k, o.get(k));
			}
			for (DDMFormField n : formFields(o.getJSONArray("nestedFields"), locale)) f.addNestedDDMFormField(n);
			r.add(f);
		}
		return r;
	}

	/** The DDM form in DDM's JSON form, as form(...) reads it: its locales and fields, each with its plain properties, label and nested fields. */
	static String definition(DDMForm form) {
		return JSONFactoryUtil.createJSONObject().put("defaultLanguageId", LocaleUtil.toLanguageId(form.getDefaultLocale()))
			.put("availableLanguageIds", JSONFactoryUtil.createJSONArray(LocaleUtil.toLanguageIds(form.getAvailableLocales())))
			.put("fields", definition(form.getDDMFormFields())).toString();
	}

	static JSONArray definition(List<DDMFormField> fields) {
		JSONArray a = JSONFactoryUtil.createJSONArray();
		for (DDMFormField f : fields) {
			JSONObject o = JSONFactoryUtil.createJSONObject();
			f.getProperties().forEach((k, v) -> {
				if (v instanceof String || v instanceof Boolean || v instanceof Number) o.put(k, v);
			});
			if (f.getLabel() != null) o.put("label", f.getLabel().getString(f.getLabel().getDefaultLocale()));
			if (!f.getNestedDDMFormFields().isEmpty()) o.put("nestedFields", definition(f.getNestedDDMFormFields()));
			a.put(o);
		}
		return a;
	}

	static DDMFormField field(Models.Model s, Object name) {
		DDMFormField f = form(s).getDDMFormFieldsMap(true).get(name);
		if (f == null) throw new IllegalArgumentException("No field " + name + " in structure " + s.key());
		return f;
	}

	/** DDM's fields of the form values (DDMUtil.getFields): one field per name with its values by locale, nested ones too, and _fieldsDisplay listing each instance. */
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

	/** One page, a full-width row per top-level field. */
	static DDMFormLayout layout(DDMForm form) {
		DDMFormLayoutPage page = new DDMFormLayoutPage();
		for (DDMFormField f : form.getDDMFormFields()) {
			DDMFormLayoutRow row = new DDMFormLayoutRow();
			row.addDDMFormLayoutColumn(new DDMFormLayoutColumn(12, f.getName()));
			page.addDDMFormLayoutRow(row);
		}
		DDMFormLayout layout = new DDMFormLayout();
		layout.addDDMFormLayoutPage(page);
		return layout;
	}

}
