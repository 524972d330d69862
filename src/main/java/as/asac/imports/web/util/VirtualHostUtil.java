package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.VirtualHost;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.VirtualHostLocalServiceUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.TreeMapBuilder;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.util.TreeMap;

/**
 * Utility class for virtual host preprocesing
 * 
 *
 */
public class VirtualHostUtil {

	private static Log _log = LogFactoryUtil.getLog(VirtualHostUtil.class);

	/**
	 * Imports a backup virtualhost information
	 * 
	 * @param groupId working groupId
	 * @param backupFolder a backup folder
	 * @param privateLayout true for private layout
	 */
	public static void importVirtualHost(long groupId, String backupFolder, boolean privateLayout) {

		try {

			// The site file name is appended to the folder to get the JSON path read below.
			backupFolder = backupFolder + ImportsWebPortletKeys.IMPORT_SITE;

			Group group = GroupLocalServiceUtil.fetchGroup(groupId);

			// PREPROCESADO LAYOUTS, LAYOUTSET Y VIRTUAL HOSTS
			String layoutsJson = backupFolder;
			String json = new String(FileUtil.getBytes(new File(layoutsJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);

			// Picks the private or public section to match the layout set being updated.
			JSONObject virtualHostJsonObject = jsonObject.getJSONObject("virtualHost")
					.getJSONObject(privateLayout ? "private" : "public");

			if (Validator.isNotNull(virtualHostJsonObject)) {
				// Asigna los dominios virtuales a los layoutset
				String hostname = virtualHostJsonObject.getString("hostname");

				_log.trace("hostname: " + hostname);

				LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);

				if (Validator.isNotNull(layoutSet)) {
					// An empty hostname leaves the layout set's virtual hosts unchanged.
					if (Validator.isNotNull(hostname)) {

						VirtualHost virtualHost = VirtualHostLocalServiceUtil.fetchVirtualHost(hostname);

						// The single hostname is mapped to the site's default language, taken from
						// the group fetched above.
						TreeMap<String, String> virtualHostnames = TreeMapBuilder
								.put(hostname, LocaleUtil.toLanguageId(PortalUtil.getSiteDefaultLocale(group.getGroupId())))
								.build();

						// An existing host is reassigned through the virtual host service by
						// company and layout set id; a new one goes through the layout set service
						// by group and privacy flag.
						if (Validator.isNotNull(virtualHost)) {
							// si existe el virtual host se actualiza la
							// asociacion al layoutset
							VirtualHostLocalServiceUtil.updateVirtualHosts(layoutSet.getCompanyId(), layoutSet.getLayoutSetId(),
									virtualHostnames);
						} else {
							// si no existe el virtual host se crea y se le
							// asocia al layoutset
							LayoutSetLocalServiceUtil.updateVirtualHosts(groupId, privateLayout, virtualHostnames);

						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including a missing file or section, is only logged, so the import
			// continues without a virtual host.
			_log.error(e);
		}

	}
}
