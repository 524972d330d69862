/*
 * Looks up roles whose subtype is "branch". getBranchRolesByUserId keeps a user's group roles in a
 * site only when they appear in the list built by getBranchRoles for the user's company.
 */
package as.asac.imports.web.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RoleUtil {
	private static Log _log = LogFactoryUtil.getLog(RoleUtil.class);
	
	/**
	 * Returns an empty list for an unknown user. Otherwise it fetches each role the user holds in
	 * the group and keeps it if it is one of the company's branch roles of types 2 or 3; that
	 * check relies on Role equality in List.contains.
	 */
	public static List<Role> getBranchRolesByUserId(final long groupId, final long userId) {
		List<Role> roles = new ArrayList<Role>();
		
		User user = UserLocalServiceUtil.fetchUser(userId);
		if (Validator.isNotNull(user)) {
			long companyId = user.getCompanyId();
			List<Role> branchRoles = getBranchRoles(companyId, new int[] {2,3}, "branch");
			
			Layout.class.getName();
			
			int scope = 4;
			List<UserGroupRole> userGroupRoles = UserGroupRoleLocalServiceUtil.getUserGroupRoles(userId, groupId);
			for( UserGroupRole userGroupRole : userGroupRoles ) {
				Role role = RoleLocalServiceUtil.fetchRole(userGroupRole.getRoleId());
				if( Validator.isNotNull(role) && branchRoles.contains(role) ) {
					roles.add(role);
				}
			}
		}
		
		return roles;
	}
	
	/**
	 * When subtype is non-empty, roles are filtered against the fixed value "branch", not the
	 * argument itself; the argument only decides whether filtering happens. An exception is logged
	 * and the roles gathered so far are returned.
	 */
	public static List<Role> getBranchRoles(final long companyId, final int[] types, final String subtype) {
		List<Role> roles = new ArrayList<Role>();
		String branchSubtype = "branch";
		try {					
			for( Role role : RoleLocalServiceUtil.getRoles(companyId, types )) {
				if( Validator.isNotNull(subtype) ) {
					if( Objects.equals(role.getSubtype(),branchSubtype) ) {
						_log.debug("BRACH role: "+ role.getName());
						roles.add(role);
					}
				} else {
					roles.add(role);
				}			
			}			
		} catch (Exception e) {
			_log.error(e);
		}
		
		return roles;
	}
}
