package as.asac.imports.web.util;

import com.liferay.portal.kernel.util.GetterUtil;

import javax.portlet.PortletSession;

public class SessionUtil {
	
	/**
	 * Check for session import information
	 * @param session a  working PortletSession session
	 * @return boolean
	 */
	public static boolean checkImporting(PortletSession session) {
		// A missing attribute gives false, so a session with no "importing" flag counts as not
		// importing.
		return GetterUtil.getBoolean(session.getAttribute("importing"));
	}
}
