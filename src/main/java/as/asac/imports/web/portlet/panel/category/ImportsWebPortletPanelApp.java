/*
 * Adds the imports portlet to the site administration menu under the site apps category, at order
 * 999. The portlet id returned here matches the javax.portlet.name filter on the injected Portlet
 * reference, so the menu entry and the bound portlet are the same component. Visibility is left
 * entirely to the base class check.
 */
package as.asac.imports.web.portlet.panel.category;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.security.permission.PermissionChecker;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, property = {
		"panel.app.order:Integer=999",
		"panel.category.key=site_administration.site-apps"
	},service = PanelApp.class)

public class ImportsWebPortletPanelApp extends BasePanelApp {

	@Override
	public boolean isShow(PermissionChecker permissionChecker, Group group)
			throws PortalException {

		return super.isShow(permissionChecker, group);
	}

	@Override
	public String getPortletId() {
		return "as_asac_imports_web_ImportsWebPortlet";
	}
	
	@Override
	public Portlet getPortlet() {
		return _portlet;
	}
	
	// The target filter binds only the portlet registered under that name.
	@Reference(
		target = "(javax.portlet.name=as_asac_imports_web_ImportsWebPortlet)",
		unbind = "-"
	)
	private Portlet _portlet;
	
	private static final Log _log = LogFactoryUtil.getLog(
			ImportsWebPortletPanelApp.class);
}
