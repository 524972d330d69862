// Stand-in for the portal, used only to run the module outside Liferay: the services that the repair tools for registry rows, users and calendar bookings (issue 11)
// alone call, chained over those installed before (Services.current): a user's roles in a site; the shared services are in CommonServices.
package standin;

import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.service.UserGroupRoleLocalService;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceWrapper;

import java.util.List;

class RecordServices {

	static void install() {
		Services.install(UserGroupRoleLocalService.class, new UserGroupRoleLocalServiceWrapper(Services.current(UserGroupRoleLocalService.class, UserGroupRole.class)) {
			@Override public List<UserGroupRole> getUserGroupRoles(long userId, long groupId) { return Store.find(UserGroupRole.class, "userId", userId, "groupId", groupId); }
		});
	}

}
