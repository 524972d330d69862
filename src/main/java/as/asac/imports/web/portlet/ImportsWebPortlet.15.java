package as.asac.imports.web.portlet;
import as.asac.imports.service.RegistryEntryLocalService;
import as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration;
import as.asac.imports.web.util.RecordsUtil;
import as.asac.imports.web.util.wordpress.WordpressUtil;
import com.liferay.document.library.kernel.model.DLFileEntryType;
import com.liferay.document.library.kernel.service.DLFileEntryTypeLocalService;
import com.liferay.dynamic.data.mapping.form.values.factory.DDMFormValuesFactory;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.dynamic.data.mapping.util.DDMBeanTranslator;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.configuration.module.configuration.ConfigurationProvider;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.module.configuration.ConfigurationException;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.servlet.DynamicServletRequest;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.WebKeys;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.ProcessAction;
import javax.portlet.RenderRequest;
import javax.servlet.http.HttpServletRequest;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The configuration pid ties this component to the site-scoped imports settings; the portlet is
 * hidden from the add menu, can be placed only once per page, and keeps its preferences per site,
 * not per page.
 */
@Component(
	configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration",
	immediate = true,
	property = {
			
		// General settings.
		"com.liferay.portlet.add-default-resource=true",
		"com.liferay.portlet.display-category=category.hidden",
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"com.liferay.portlet.instanceable=false",
		"com.liferay.portlet.preferences-owned-by-group=true",
		"com.liferay.portlet.preferences-unique-per-layout=false",
		"javax.portlet.display-name=ImportsWeb",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.init-param.config-template=/config.jsp",
		"javax.portlet.name=as_asac_imports_web_ImportsWebPortlet",
		"javax.portlet.resource-bundle=content.Language",
		
		// Security.
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)
public class ImportsWebPortlet extends MVCPortlet {
	
	// Entry point for all WordPress import actions; the command comes from the "cmd" request
	// parameter.
	@ProcessAction(name = "importWordpress")
	public void importWordpress(final ActionRequest actionRequest, final ActionResponse actionResponse) throws PortalException {

		final ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		final long companyId = themeDisplay.getCompanyId();

		final long primaryKey = themeDisplay.getUserId();

		final long parentGroupId = themeDisplay.getCompanyGroupId();
		
		final long scopeGroupId = themeDisplay.getScopeGroupId();

		final TimeZone timeZone = themeDisplay.getTimeZone();

		final Locale locale = themeDisplay.getLocale();
		
		final String cmd = ParamUtil.getString(actionRequest, "cmd", StringPool.BLANK);
		
		// Each known command runs one WordPress import or tool and chooses the sub-tab shown next;
		// the terms, tags and taxonomy title commands all return to the terms tab.
		switch (cmd) {
		case "importWordpressMedia":
			WordpressUtil.importWordpressMedia(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-media");
			break;
		case "importWordpressTerms":
			WordpressUtil.importWordpressTerms(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-terms");
			break;
		case "importWordpressTermsTags":
			WordpressUtil.importWordpressTermsTags(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-terms");
			break;
		case "importWordpressTaxonomiesTitles":
			WordpressUtil.importWordpressTaxonomiesTitles(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-terms");
			break;	
		case "importWordpressPages":
			WordpressUtil.importWordpressPages(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-pages");
			break;
		case "importWordpressPosts":
			WordpressUtil.importWordpressPosts(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-posts");
			break;
		case "importWordpressEvents":
			WordpressUtil.importWordpressEvents(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-events");
			break;
		case "toolRelatedAssetEntriesWordpress":
			WordpressUtil.toolRelatedAssetEntriesWordpress(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-tools");
			break;
		case "toolCounterAssetEntriesWordpress":
			WordpressUtil.toolCounterAssetEntriesWordpress(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-tools");
			break;
		case "toolLinksVirtualhostJournalArticles":
			WordpressUtil.toolLinksVirtualhostJournalArticles(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-tools");
			break;
		case "toolLinksVirtualhostCalendarBookings":
			WordpressUtil.toolLinksVirtualhostCalendarBookings(actionRequest, actionResponse);
			actionResponse.setRenderParameter("siteNavigation","import-wordpress-tools");
			break;
		// An empty or unknown cmd runs nothing, and the render still goes to the WordPress tab.
		default:
			break;
		}
		
		// Set after the switch, so every command, known or not, renders the WordPress section.
		actionResponse.setRenderParameter("navigation","wordpress");

	}
	
	// Entry point for record clean-up tools, chosen by the "cmd" request parameter; unlike the
	// WordPress action, no sub-tab parameter is set.
	@ProcessAction(name = "recordsTools")
	public void recordsTools(final ActionRequest actionRequest, final ActionResponse actionResponse) throws PortalException {

		final ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		final long companyId = themeDisplay.getCompanyId();

		final long primaryKey = themeDisplay.getUserId();

		final long parentGroupId = themeDisplay.getCompanyGroupId();
		
		final long scopeGroupId = themeDisplay.getScopeGroupId();

		final TimeZone timeZone = themeDisplay.getTimeZone();

		final Locale locale = themeDisplay.getLocale();
		
		final String cmd = ParamUtil.getString(actionRequest, "cmd", StringPool.BLANK);
		
		switch (cmd) {
		case "deleteDuplicateRecordsClassNameAndAssetsGroupId":
			RecordsUtil.deleteDuplicateRecordsClassNameAndAssetsGroupId(actionRequest, actionResponse);
			break;
		case "deleteRecordsClassNameAndAssetsGroupId":
			RecordsUtil.deleteRecordsClassNameAndAssetsGroupId(actionRequest, actionResponse);
			break;
		case "deleteRecordsGroupId":
			RecordsUtil.deleteRecordsGroupId(actionRequest, actionResponse);
			break;
		case "deleteRecordsSearch":
			RecordsUtil.deleteRecordsSearch(actionRequest, actionResponse);
			break;
		// An empty or unknown cmd deletes nothing.
		default:
			break;
		
		}
		
		// Every command, known or not, returns to the records section.
		actionResponse.setRenderParameter("navigation","records");

	}
	
	// Returns the index of the first array element contained in the string, or -1.
	private Integer indexOf(String[] arr, String str) {
		for (int i = 0; i < arr.length; i++) {
			// Matches by substring, so the first element found anywhere inside str wins, and an
			// empty element matches any str; a null str throws NullPointerException.
			if (str.indexOf(arr[i]) > -1) {
				return i;
			}
		}
		return -1;
	}
	
	public RegistryEntryLocalService getRegistryEntryLocalService() {
		return _registryEntryLocalService;
	}
	
	@Reference
	private ConfigurationProvider _configurationProvider;
	
	@Reference
	private DLFileEntryTypeLocalService _dlFileEntryTypeLocalService;

	// Volatile so that getRegistryEntryLocalService sees the injected reference from any thread.
	@Reference
	private volatile RegistryEntryLocalService _registryEntryLocalService;

	@Reference
	private DDMBeanTranslator _ddmBeanTranslator;

	@Reference
	private DDMFormValuesFactory _ddmFormValuesFactory;

	// Builds DDM form values for every structure of the chosen document type from the request and
	// puts them on the service context.
	private void _setUpDDMFormValues(ServiceContext serviceContext) throws PortalException {
		
		long fileEntryTypeId = ParamUtil.getLong(serviceContext, "fileEntryTypeId", -1);
		
		// A missing fileEntryTypeId parameter yields -1, and then no form values are set up.
		if (fileEntryTypeId == -1) {
			return;
		}

		// Throws a PortalException if no document type exists for the id.
		DLFileEntryType dlFileEntryType = _dlFileEntryTypeLocalService.getDLFileEntryType(fileEntryTypeId);

		for (com.liferay.dynamic.data.mapping.kernel.DDMStructure ddmStructure : dlFileEntryType.getDDMStructures()) {

			String className = DDMFormValues.class.getName();

			// The submitted values are read from a request narrowed to this structure's
			// parameters, then translated between the storage and kernel DDM types.
			com.liferay.dynamic.data.mapping.storage.DDMFormValues ddmFormValues = _ddmFormValuesFactory
					.create(_getDDMStructureHttpServletRequest(serviceContext.getRequest(),
							ddmStructure.getStructureId()), _ddmBeanTranslator.translate(ddmStructure.getDDMForm()));

			// Each structure's values are stored under the DDMFormValues class name plus "#" and
			// the structure id, so a file entry type with several structures gets one attribute
			// per structure.
			serviceContext.setAttribute(className + "#" + ddmStructure.getStructureId(),
					_ddmBeanTranslator.translate(ddmFormValues));

		}

	}

	private HttpServletRequest _getDDMStructureHttpServletRequest(HttpServletRequest httpServletRequest,
			long structureId) {

		// The wrapper starts with an empty parameter map, so only the prefixed parameters copied
		// below are visible through it.
		DynamicServletRequest dynamicServletRequest = new DynamicServletRequest(httpServletRequest, new HashMap<>());

		final String namespace = String.valueOf(structureId);

		Map<String, String[]> parameterMap = httpServletRequest.getParameterMap();

		for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {

			String parameterName = entry.getKey();

			if (StringUtil.startsWith(parameterName, namespace)) {
				// Keeps only parameters prefixed with the structure id and strips that prefix, so
				// a form parameter "123name" for structure 123 becomes "name" for the values
				// factory; parameters of other structures are left out of the wrapped request.
				dynamicServletRequest.setParameterValues(parameterName.substring(namespace.length()), entry.getValue());
			}

		}

		return dynamicServletRequest;

	}
	
	private ImportsSiteConfiguration _getImportsSiteConfiguration(
			RenderRequest renderRequest)
		throws PortletException {

		ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(
			WebKeys.THEME_DISPLAY);

		try {
			// Reads the imports settings for the current site, keyed by the scope group id.
			return _configurationProvider.getGroupConfiguration(
				ImportsSiteConfiguration.class, themeDisplay.getScopeGroupId());
		} catch (ConfigurationException configurationException) {
			// Configuration failures reach the portlet container as a PortletException.
			throw new PortletException(configurationException);
		}

	}

}
