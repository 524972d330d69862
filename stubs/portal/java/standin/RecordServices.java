// Stand-in for the portal, used only to run the module outside Liferay: the services that the repair tools for registry rows, users and calendar bookings (issue 11)
// call, chained over those installed before (Services.current). Finders that the tools change in memory before
// deciding to save answer copies, as the portal's entity cache does, so a dry run leaves the stored row alone.
package standin;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.calendar.service.CalendarBookingLocalServiceWrapper;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceWrapper;
import com.liferay.document.library.kernel.service.DLFolderLocalService;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceWrapper;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalService;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class RecordServices {

	static void install() {
		Models.hook(CalendarBooking.class, "isRecurring", (b, a) -> Validator.isNotNull((String)b.get("recurrence")));
		Models.hook(User.class, "getUserUuid", (u, a) -> u.get("uuid"));
		Models.hook(ResourcePermission.class, "hasActionId", (p, a) -> com.liferay.portal.kernel.util.ArrayUtil.contains(StringUtil.split((String)p.get("actionNames")), (String)a[0]));
		Services.install(LayoutLocalService.class, Services.current(LayoutLocalService.class, Layout.class));
		Services.install(DDMStructureLocalService.class, Services.current(DDMStructureLocalService.class, DDMStructure.class, "Structure"));
		Services.install(DDMTemplateLocalService.class, Services.current(DDMTemplateLocalService.class, DDMTemplate.class, "Template"));
		Services.install(ClassNameLocalService.class, new ClassNameLocalServiceWrapper(Services.current(ClassNameLocalService.class, ClassName.class)) {
			@Override public long getClassNameId(String value) { return Portal.classNameId(value); }
		});
		Services.install(DLFolderLocalService.class, new DLFolderLocalServiceWrapper(Services.current(DLFolderLocalService.class, DLFolder.class, "Folder")) {
			@Override public List<DLFolder> getFolders(long groupId, long parentFolderId) { return copies(Store.find(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId)); }
		});
		Services.install(DLFileEntryLocalService.class, new DLFileEntryLocalServiceWrapper(Services.current(DLFileEntryLocalService.class, DLFileEntry.class, "FileEntry")) {
			@Override public List<DLFileEntry> getFileEntries(long groupId, long folderId) { return Store.find(DLFileEntry.class, "groupId", groupId, "folderId", folderId); }
		});
		Services.install(CalendarBookingLocalService.class, new CalendarBookingLocalServiceWrapper(Services.current(CalendarBookingLocalService.class, CalendarBooking.class)) {
			@Override public CalendarBooking fetchCalendarBooking(long id) { return copy(Store.get(CalendarBooking.class, id)); }
			@Override public List<CalendarBooking> getCalendarBookings(long calendarId) { return copies(Store.find(CalendarBooking.class, "calendarId", calendarId)); }
		});
		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(Services.current(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public JournalArticle fetchArticle(long groupId, String articleId) { return latest(Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId)); }
			@Override public JournalArticle fetchLatestArticle(long resourcePrimKey) { return latest(Store.find(JournalArticle.class, "resourcePrimKey", resourcePrimKey)); }
			@Override public List<JournalArticle> getArticles(long groupId) { return Store.find(JournalArticle.class, "groupId", groupId); }
			@Override public List<JournalArticle> getArticlesByStructureId(long groupId, long ddmStructureId, int start, int end, OrderByComparator<JournalArticle> obc) {
				return Services.range(Store.find(JournalArticle.class, "groupId", groupId, "DDMStructureId", ddmStructureId), start, end);
			}
			@Override public boolean isLatestVersion(long groupId, String articleId, double version) { return version == fetchArticle(groupId, articleId).getVersion(); }
		});
		Services.install(RoleLocalService.class, new RoleLocalServiceWrapper(Services.current(RoleLocalService.class, Role.class)) {
			@Override public List<Role> getRoles(long companyId, int[] types) {
				List<Role> r = new ArrayList<>();
				for (Role role : Store.find(Role.class, "companyId", companyId)) if (com.liferay.portal.kernel.util.ArrayUtil.contains(types, role.getType())) r.add(role);
				return r;
			}
		});
		Services.install(UserGroupRoleLocalService.class, new UserGroupRoleLocalServiceWrapper(Services.current(UserGroupRoleLocalService.class, UserGroupRole.class)) {
			@Override public List<UserGroupRole> getUserGroupRoles(long userId, long groupId) { return Store.find(UserGroupRole.class, "userId", userId, "groupId", groupId); }
		});
		Services.install(ResourcePermissionLocalService.class, new ResourcePermissionLocalServiceWrapper(Services.current(ResourcePermissionLocalService.class, ResourcePermission.class)) {
			@Override public void setResourcePermissions(long companyId, String name, int scope, String primKey, long roleId, String[] actionIds) {
				Object[] key = {"companyId", companyId, "name", name, "scope", scope, "primKey", primKey, "roleId", roleId};
				ResourcePermission p = Store.first(ResourcePermission.class, key);
				if (p == null) p = Models.create(ResourcePermission.class, "resourcePermissionId", Store.id(), "primKeyId", Long.valueOf(primKey));
				for (int i = 0; i < key.length; i += 2) Models.of(p).map.put((String)key[i], key[i + 1]);
				Models.of(p).map.put("actionNames", StringUtil.merge(actionIds));
				Store.update(p);
			}
		});
	}

	/** The highest version of the given article rows, or null. */
	static JournalArticle latest(List<JournalArticle> versions) {
		return versions.stream().max(Comparator.comparingDouble(JournalArticle::getVersion)).orElse(null);
	}

	@SuppressWarnings("unchecked")
	static <T> T copy(T m) {
		return m == null ? null : (T)((BaseModel<?>)m).clone();
	}

	static <T> List<T> copies(List<T> l) {
		List<T> r = new ArrayList<>();
		for (T m : l) r.add(copy(m));
		return r;
	}

}
