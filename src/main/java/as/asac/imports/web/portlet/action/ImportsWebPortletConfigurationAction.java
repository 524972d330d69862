/*
 * Saves the configuration screen of the imports portlet. include places the site-scoped
 * ImportsSiteConfiguration on the request before the configuration page renders. processAction
 * branches on the "cmd" parameter: "update" uses the default handling; "site" and "wordpress"
 * store form rows in preferences; "wordpressAcfLoadFields" and
 * "wordpressEventsPluginTheEventsCalendarVenue" parse an uploaded CSV or XLSX file into JSON and
 * store it. Repeating form rows follow one convention: a comma-separated "...Indexes" value lists
 * the row suffixes, and each field is kept under its base name plus that suffix. Every request
 * ends with a redirect to the "redirect" parameter.
 */
package as.asac.imports.web.portlet.action;

import as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration;
import as.asac.imports.web.util.JsonUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.csv.CsvUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;
import as.asac.imports.web.util.wordpress.plugins.acf.model.ACFGroup;

import com.github.ooxi.phparser.SerializedPhpParser;
import com.liferay.portal.configuration.module.configuration.ConfigurationProvider;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.PropertiesParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered as the ConfigurationAction for the portlet named in the property, so the portal
 * routes that portlet's configuration render and submit calls here. The configurationPid ties the
 * component to ImportsSiteConfiguration.
 */
@Component(
	configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration",
	immediate = true,
	property = {
		"javax.portlet.name=as_asac_imports_web_ImportsWebPortlet"
	},
	service = ConfigurationAction.class
)
public class ImportsWebPortletConfigurationAction extends DefaultConfigurationAction {
	
	// Used only for trace-level output of the submitted values and of parsed file rows.
	private Log _log = LogFactoryUtil.getLog(ImportsWebPortletConfigurationAction.class);

	// Injected by OSGi. It is queried on each render with the current scope group id, so each site
	// reads its own configuration values.
	@Reference
	private ConfigurationProvider _configurationProvider;
	
	/**
	 * Exposes the site configuration to the configuration jsp.
	 */
	@Override
	public void include(PortletConfig portletConfig, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws Exception {
		
		// The portal stores the ThemeDisplay as a request attribute; it supplies the scope group,
		// which here is the site whose configuration is loaded.
		ThemeDisplay themeDisplay = (ThemeDisplay)httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		// Resolves the group-level (site) values of ImportsSiteConfiguration for the current scope
		// group.
		ImportsSiteConfiguration importsSiteConfiguration = _configurationProvider.getGroupConfiguration(ImportsSiteConfiguration.class, themeDisplay.getScopeGroupId());
		
		// Stored under the fully qualified class name, so the configuration JSP must read it with
		// that same key.
		httpServletRequest.setAttribute(ImportsSiteConfiguration.class.getName(), importsSiteConfiguration);
		
		// The default include renders the configuration page, so the attribute must be set before
		// this call or the page would not see it.
		super.include(portletConfig, httpServletRequest, httpServletResponse);
	}
	
	/**
	 * Process actions and save preferences according change
	 */
	@Override
	public void processAction(PortletConfig portletConfig, ActionRequest actionRequest, ActionResponse actionResponse)
			throws Exception {
		
		// Request context shared by all branches: the scope group for logging, plus the locale and
		// time zone that the file-import branches pass to the value parser.
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		// The portlet's own preferences. "wordpress" and both upload commands always write here;
		// "site" writes here only when scopePreferences is true.
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		// The multipart wrapper is created for every command, although only the two upload
		// commands read files from it.
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		// Each branch below is a separate if on this value, so at most one runs. A missing cmd
		// reads as an empty string, matches none of them, and the method only redirects.
		String cmd = ParamUtil.getString(actionRequest, "cmd");
		String redirect = ParamUtil.getString(actionRequest, "redirect");
				
		if(_log.isTraceEnabled()) {
			_log.trace("cmd: " + cmd);
			_log.trace("groupId: " + groupId);
			_log.trace("locale: " + locale);
			_log.trace("redirect: " + redirect);
		}
				
		// Defers to the default configuration handling of DefaultConfigurationAction; none of the
		// custom row handling below runs for this command.
		if(Objects.equals(cmd, "update")) {

			super.processAction(portletConfig, actionRequest, actionResponse);
		}
		
		if(Objects.equals(cmd, "site")) {
		
			// Decides where the site settings are written. When true they go to this portlet's
			// preferences; when false they go to company-wide portal preferences.
			boolean scopePreferences = ParamUtil.getBoolean(actionRequest, "scopePreferences");
			// Each index parameter is a comma-separated list of row suffixes. For example, "0,2,5"
			// splits to {"0","2","5"}, so the loops below read "...0", "...2" and "...5". An empty
			// value splits to an empty array, and the loop writes nothing.
			String assetPublisherConfigIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "assetPublisherConfigIndexes"));
			String layoutDetailsIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "layoutDetailsIndexes"));
			String visorJournalContentDeleteByArticleIdsConfigIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "visorJournalContentDeleteByArticleIdsConfigIndexes"));
			String layoutTemplatesMapConfigIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "layoutTemplatesMapConfigIndexes"));
			String themeSettingsConfigIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "themeSettingsConfigIndexes"));
			String siteNavigationMenuConfigIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "siteNavigationMenuConfigIndexes"));
			String layoutAddPortletsConfigIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "layoutAddPortletsConfigIndexes"));
			
			if(_log.isTraceEnabled()) {
				_log.trace("scopePreferences: " + scopePreferences);
				_log.trace("assetPublisherConfigIndexes: " + StringUtil.merge(assetPublisherConfigIndexes));
				_log.trace("layoutDetailsIndexes: " + StringUtil.merge(layoutDetailsIndexes));
				_log.trace("visorJournalContentDeleteByArticleIdsConfigIndexes: " + StringUtil.merge(visorJournalContentDeleteByArticleIdsConfigIndexes));
				_log.trace("layoutTemplatesMapConfigIndexes: " + StringUtil.merge(layoutTemplatesMapConfigIndexes));
				_log.trace("themeSettingsConfigIndexes: " + StringUtil.merge(themeSettingsConfigIndexes));
				_log.trace("siteNavigationMenuConfigIndexes: " + StringUtil.merge(siteNavigationMenuConfigIndexes));
				_log.trace("layoutAddPortletsConfigIndexes: " + StringUtil.merge(layoutAddPortletsConfigIndexes));
			}
			
			// The flag is always saved to the portlet's own preferences and stored at once. This
			// way the choice persists even when the remaining values go to company preferences.
			portletPreferences.setValue("scopePreferences", String.valueOf(scopePreferences));
			
			portletPreferences.store();
		
			PortletPreferences preferences;
			
			if(scopePreferences) {
				
				preferences = portletPreferences;
			}
			else {
				
				// Company-owned portal preferences are shared across the whole company, so saving
				// from one site in this mode overwrites the values seen by every site that reads
				// them.
				preferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			}
			
			String parameterNamePrefix = "preferences--";
			
			// Collects every parameter of the form "preferences--name--" and keys it by the inner
			// name. For example, "preferences--wordpressDateFormat--" becomes key
			// "wordpressDateFormat".
			UnicodeProperties properties = PropertiesParamUtil.getProperties(actionRequest, parameterNamePrefix);
			
			for(Map.Entry<String, String> entry : properties.entrySet()) {
				
				String key = entry.getKey();
				String value = entry.getValue();
				
				_log.trace("key: " + key + ", value: " + value);
				
				// These generic values are written before the indexed rows, so an indexed key with
				// the same name, written later, takes precedence.
				preferences.setValue(key, value);
			}
			
			// For each row suffix, every field is read from the parameter named base name plus
			// suffix and stored under that same key. With suffix "3", "assetPublisherDelta3" is
			// copied to preference "assetPublisherDelta3". A missing parameter is stored as an
			// empty string.
			for(String assetPublisherConfigIndex : assetPublisherConfigIndexes) {
				
				String assetPublisherTemplateIdBackup = ParamUtil.getString(actionRequest, "assetPublisherTemplateIdBackup" + assetPublisherConfigIndex);
				String assetPublisherTemplateId = ParamUtil.getString(actionRequest, "assetPublisherTemplateId" + assetPublisherConfigIndex);
				String assetPublisherDisplayStyle = ParamUtil.getString(actionRequest, "assetPublisherDisplayStyle" + assetPublisherConfigIndex);
				String assetPublisherCols = ParamUtil.getString(actionRequest, "assetPublisherCols" + assetPublisherConfigIndex);
				String assetPublisherDelta = ParamUtil.getString(actionRequest, "assetPublisherDelta" + assetPublisherConfigIndex);
				String assetPublisherPager = ParamUtil.getString(actionRequest, "assetPublisherPager" + assetPublisherConfigIndex);
				String assetPublisherHome = ParamUtil.getString(actionRequest, "assetPublisherHome" + assetPublisherConfigIndex);
				// Metadata is multi-valued, so all submitted values are read and later saved as
				// one comma-joined string.
				String assetPublisherMetaData[] = ParamUtil.getParameterValues(actionRequest, "assetPublisherMetaData" + assetPublisherConfigIndex);
				
				if(_log.isTraceEnabled()) {
					_log.trace("assetPublisherTemplateIdBackup: " + assetPublisherTemplateIdBackup);
					_log.trace("assetPublisherTemplateId: " + assetPublisherTemplateId);
					_log.trace("assetPublisherDisplayStyle: " + assetPublisherDisplayStyle);
					_log.trace("assetPublisherCols: " + assetPublisherCols);
					_log.trace("assetPublisherDelta: " + assetPublisherDelta);
					_log.trace("assetPublisherPager: " + assetPublisherPager);
					_log.trace("assetPublisherHome: " + assetPublisherHome);
					_log.trace("assetPublisherMetaData: " + assetPublisherMetaData);
				}
								
				preferences.setValue("assetPublisherTemplateIdBackup" + assetPublisherConfigIndex, assetPublisherTemplateIdBackup);
				preferences.setValue("assetPublisherTemplateId" + assetPublisherConfigIndex, assetPublisherTemplateId);
				preferences.setValue("assetPublisherDisplayStyle" + assetPublisherConfigIndex, assetPublisherDisplayStyle);
				preferences.setValue("assetPublisherCols" + assetPublisherConfigIndex, assetPublisherCols);
				preferences.setValue("assetPublisherDelta" + assetPublisherConfigIndex, assetPublisherDelta);
				preferences.setValue("assetPublisherPager" + assetPublisherConfigIndex, assetPublisherPager);
				preferences.setValue("assetPublisherHome" + assetPublisherConfigIndex, assetPublisherHome);
				preferences.setValue("assetPublisherMetaData" + assetPublisherConfigIndex, StringUtil.merge(assetPublisherMetaData));
			}
			
			// The index list is written back so readers know which suffixed keys are live. Keys of
			// rows left out of the list are not removed; they are simply no longer listed.
			preferences.setValue("assetPublisherConfigIndexes", StringUtil.merge(assetPublisherConfigIndexes));
			
			// Layout detail rows: friendly URL, structure id with its backup copy, layout template
			// id and children, each keyed by base name plus row suffix.
			for(String layoutDetailsIndex : layoutDetailsIndexes) {
				
				String layoutDetailsFriendlyURL = ParamUtil.getString(actionRequest, "layoutDetailsFriendlyURL" + layoutDetailsIndex);
				String layoutDetailsStructureIdBackup = ParamUtil.getString(actionRequest, "layoutDetailsStructureIdBackup" + layoutDetailsIndex);
				String layoutDetailsStructureId = ParamUtil.getString(actionRequest, "layoutDetailsStructureId" + layoutDetailsIndex);
				String layoutDetailsLayoutTemplateId = ParamUtil.getString(actionRequest, "layoutDetailsLayoutTemplateId" + layoutDetailsIndex);
				String layoutDetailsChildren = ParamUtil.getString(actionRequest, "layoutDetailsChildren" + layoutDetailsIndex);
				
				if(_log.isTraceEnabled()) {
					_log.trace("layoutDetailsFriendlyURL: " + layoutDetailsFriendlyURL);
					_log.trace("layoutDetailsStructureIdBackup: " + layoutDetailsStructureIdBackup);
					_log.trace("layoutDetailsStructureId: " + layoutDetailsStructureId);
					_log.trace("layoutDetailsLayoutTemplateId: " + layoutDetailsLayoutTemplateId);
					_log.trace("layoutDetailsChildren: " + layoutDetailsChildren);
				}
								
				preferences.setValue("layoutDetailsFriendlyURL" + layoutDetailsIndex, layoutDetailsFriendlyURL);
				preferences.setValue("layoutDetailsStructureIdBackup" + layoutDetailsIndex, layoutDetailsStructureIdBackup);
				preferences.setValue("layoutDetailsStructureId" + layoutDetailsIndex, layoutDetailsStructureId);
				preferences.setValue("layoutDetailsLayoutTemplateId" + layoutDetailsIndex, layoutDetailsLayoutTemplateId);
				preferences.setValue("layoutDetailsChildren" + layoutDetailsIndex, layoutDetailsChildren);
			}
			
			preferences.setValue("layoutDetailsIndexes", StringUtil.merge(layoutDetailsIndexes));
			
			// Journal content id rows pair an old article id with a new one under matching
			// suffixes.
			for(String visorJournalContentDeleteByArticleIdsConfigIndex : visorJournalContentDeleteByArticleIdsConfigIndexes) {
				
				String journalContentArticleIdsOldId = ParamUtil.getString(actionRequest, "journalContentArticleIdsOldId" + visorJournalContentDeleteByArticleIdsConfigIndex);
				String journalContentArticleIdsNewId = ParamUtil.getString(actionRequest, "journalContentArticleIdsNewId" + visorJournalContentDeleteByArticleIdsConfigIndex);
				
				if(_log.isTraceEnabled()) {
					_log.trace("journalContentArticleIdsOldId: " + journalContentArticleIdsOldId);
					_log.trace("journalContentArticleIdsNewId: " + journalContentArticleIdsNewId);
				}
				
				preferences.setValue("journalContentArticleIdsOldId" + visorJournalContentDeleteByArticleIdsConfigIndex, journalContentArticleIdsOldId);
				preferences.setValue("journalContentArticleIdsNewId" + visorJournalContentDeleteByArticleIdsConfigIndex, journalContentArticleIdsNewId);
			}
			
			preferences.setValue("visorJournalContentDeleteByArticleIdsConfigIndexes", StringUtil.merge(visorJournalContentDeleteByArticleIdsConfigIndexes));
			
			// Layout template map rows pair an old template and its master column with a new
			// template and its master column.
			for(String layoutTemplatesMapConfigIndex : layoutTemplatesMapConfigIndexes) {
				
				String layoutTemplateMapOld = ParamUtil.getString(actionRequest, "layoutTemplateMapOld"+ layoutTemplatesMapConfigIndex);
				String layoutTemplateMapNew = ParamUtil.getString(actionRequest, "layoutTemplateMapNew" + layoutTemplatesMapConfigIndex);
				String layoutTemplateMapOldColumnMaster = ParamUtil.getString(actionRequest, "layoutTemplateMapOldColumnMaster" + layoutTemplatesMapConfigIndex);
				String layoutTemplateMapNewColumnMaster = ParamUtil.getString(actionRequest, "layoutTemplateMapNewColumnMaster" + layoutTemplatesMapConfigIndex);
				
				if(_log.isTraceEnabled()) {
					_log.trace("layoutTemplateMapOld: " + layoutTemplateMapOld);
					_log.trace("layoutTemplateMapNew: " + layoutTemplateMapNew);
					_log.trace("layoutTemplateMapOldColumnMaster: " + layoutTemplateMapOldColumnMaster);
					_log.trace("layoutTemplateMapNewColumnMaster: " + layoutTemplateMapNewColumnMaster);
				}
				
				preferences.setValue("layoutTemplateMapOld" + layoutTemplatesMapConfigIndex, layoutTemplateMapOld);
				preferences.setValue("layoutTemplateMapNew" + layoutTemplatesMapConfigIndex, layoutTemplateMapNew);
				preferences.setValue("layoutTemplateMapOldColumnMaster" + layoutTemplatesMapConfigIndex, layoutTemplateMapOldColumnMaster);
				preferences.setValue("layoutTemplateMapNewColumnMaster" + layoutTemplatesMapConfigIndex, layoutTemplateMapNewColumnMaster);
			}
			
			preferences.setValue("layoutTemplatesMapConfigIndexes", StringUtil.merge(layoutTemplatesMapConfigIndexes));
			
			// Theme setting rows store one key and one value per suffix.
			for(String themeSettingsConfigIndexe : themeSettingsConfigIndexes) {
				
				String themeSettingKey = ParamUtil.getString(actionRequest, "themeSettingKey" + themeSettingsConfigIndexe);
				String themeSettingValue = ParamUtil.getString(actionRequest, "themeSettingValue" + themeSettingsConfigIndexe);
				
				if(_log.isTraceEnabled()) {
					_log.trace("themeSettingKey: " + themeSettingKey);
					_log.trace("themeSettingValue: " + themeSettingValue);
				}
				
				preferences.setValue("themeSettingKey" + themeSettingsConfigIndexe, themeSettingKey);
				preferences.setValue("themeSettingValue" + themeSettingsConfigIndexe, themeSettingValue);
			}
			
			preferences.setValue("themeSettingsConfigIndexes", StringUtil.merge(themeSettingsConfigIndexes));
			
			// Site navigation menu rows: name, replacement name, an auto flag and a layouts
			// string.
			for(String siteNavigationMenuConfigIndex : siteNavigationMenuConfigIndexes) {
				
				String siteNavigationMenuName = ParamUtil.getString(actionRequest, "siteNavigationMenuName" + siteNavigationMenuConfigIndex);
				String siteNavigationMenuReplaceName = ParamUtil.getString(actionRequest, "siteNavigationMenuReplaceName" + siteNavigationMenuConfigIndex);
				// Parsed as a boolean and saved as "true" or "false", so an unchecked or absent
				// checkbox is stored as "false".
				boolean siteNavigationMenuAuto = ParamUtil.getBoolean(actionRequest, "siteNavigationMenuAuto" + siteNavigationMenuConfigIndex);
				String siteNavigationMenuLayouts = ParamUtil.getString(actionRequest, "siteNavigationMenuLayouts" + siteNavigationMenuConfigIndex);
				
				if(_log.isTraceEnabled()) {
					_log.trace("siteNavigationMenuName: " + siteNavigationMenuName);
					_log.trace("siteNavigationMenuReplaceName: " + siteNavigationMenuReplaceName);
					_log.trace("siteNavigationMenuAuto: " + siteNavigationMenuAuto);
					_log.trace("siteNavigationMenuLayouts: " + siteNavigationMenuLayouts);
				}
				
				preferences.setValue("siteNavigationMenuName" + siteNavigationMenuConfigIndex, siteNavigationMenuName);
				preferences.setValue("siteNavigationMenuReplaceName" + siteNavigationMenuConfigIndex, siteNavigationMenuReplaceName);
				preferences.setValue("siteNavigationMenuAuto" + siteNavigationMenuConfigIndex, String.valueOf(siteNavigationMenuAuto));
				preferences.setValue("siteNavigationMenuLayouts" + siteNavigationMenuConfigIndex, siteNavigationMenuLayouts);
			}
			
			preferences.setValue("siteNavigationMenuConfigIndexes", StringUtil.merge(siteNavigationMenuConfigIndexes));
			
			// Rows of portlets to add to layouts: layout template, column, portlet id and a
			// preferences string per suffix.
			for(String layoutAddPortletsConfigIndex : layoutAddPortletsConfigIndexes) {
				
				String layoutAddPortletLayoutTemplate = ParamUtil.getString(actionRequest, "layoutAddPortletLayoutTemplate" + layoutAddPortletsConfigIndex);
				String layoutAddPortletColumn = ParamUtil.getString(actionRequest, "layoutAddPortletColumn" + layoutAddPortletsConfigIndex);
				String layoutAddPortletId = ParamUtil.getString(actionRequest, "layoutAddPortletId" + layoutAddPortletsConfigIndex);
				String layoutAddPortletPreferences = ParamUtil.getString(actionRequest, "layoutAddPortletPreferences" + layoutAddPortletsConfigIndex);
				
				if(_log.isTraceEnabled()) {
					_log.trace("layoutAddPortletLayoutTemplate: " + layoutAddPortletLayoutTemplate);
					_log.trace("layoutAddPortletColumn: " + layoutAddPortletColumn);
					_log.trace("layoutAddPortletId: " + layoutAddPortletId);
					_log.trace("layoutAddPortletPreferences: " + layoutAddPortletPreferences);
				}
				
				preferences.setValue("layoutAddPortletLayoutTemplate" + layoutAddPortletsConfigIndex, layoutAddPortletLayoutTemplate);
				preferences.setValue("layoutAddPortletColumn" + layoutAddPortletsConfigIndex, layoutAddPortletColumn);
				preferences.setValue("layoutAddPortletId" + layoutAddPortletsConfigIndex, layoutAddPortletId);
				preferences.setValue("layoutAddPortletPreferences" + layoutAddPortletsConfigIndex, layoutAddPortletPreferences);
			}
						
			preferences.setValue("layoutAddPortletsConfigIndexes", StringUtil.merge(layoutAddPortletsConfigIndexes));
			
			// A single store persists everything written to the chosen target. In company mode,
			// this portlet's preferences received only the scopePreferences flag.
			preferences.store();			
		}
		
		// The WordPress mapping is always stored in the portlet's own preferences, whatever
		// scopePreferences says.
		if(Objects.equals(cmd, "wordpress")) {
			
			// postTypesIndexes and acfGroupFieldsIndexes use the same comma-separated suffix
			// convention as the site branch.
			String postTypesIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "postTypesIndexes"));
			String acfGroupFieldsIndexes[] = StringUtil.split(ParamUtil.getString(actionRequest, "acfGroupFieldsIndexes"));
			
			for(String postTypesIndex : postTypesIndexes) {
				
				String postTypeTitle = ParamUtil.getString(actionRequest, "postTypeTitle" + postTypesIndex);
				String postTypeName = ParamUtil.getString(actionRequest, "postTypeName" + postTypesIndex);
				String postTypeNotes = ParamUtil.getString(actionRequest, "postTypeNotes" + postTypesIndex);
				String postTypeCategories = ParamUtil.getString(actionRequest, "postTypeCategories" + postTypesIndex);
				String postTypeFieldContent = ParamUtil.getString(actionRequest, "postTypeFieldContent" + postTypesIndex);
				// Boolean fields are normalized to "true" or "false" before storage. The same
				// holds for the three ACF group flags below.
				boolean postTypeMetasEnabled = ParamUtil.getBoolean(actionRequest, "postTypeMetasEnabled" + postTypesIndex);
				String postTypeMetasNotKeys = ParamUtil.getString(actionRequest, "postTypeMetasNotKeys" + postTypesIndex);
				String postTypeMetasFieldsMap = ParamUtil.getString(actionRequest, "postTypeMetasFieldsMap" + postTypesIndex);
				
				portletPreferences.setValue("postTypeTitle" + postTypesIndex, postTypeTitle);
				portletPreferences.setValue("postTypeName" + postTypesIndex, postTypeName);
				portletPreferences.setValue("postTypeNotes" + postTypesIndex, postTypeNotes);
				portletPreferences.setValue("postTypeCategories" + postTypesIndex, postTypeCategories);
				portletPreferences.setValue("postTypeFieldContent" + postTypesIndex, postTypeFieldContent);
				portletPreferences.setValue("postTypeMetasEnabled" + postTypesIndex, String.valueOf(postTypeMetasEnabled));
				portletPreferences.setValue("postTypeMetasNotKeys" + postTypesIndex, postTypeMetasNotKeys);
				portletPreferences.setValue("postTypeMetasFieldsMap" + postTypesIndex, postTypeMetasFieldsMap);
			}
			
			// The submitted index list replaces the stored one. Suffixed keys of rows no longer
			// listed stay in the preferences.
			portletPreferences.setValue("postTypesIndexes", StringUtil.merge(postTypesIndexes));
			
			// These ACF rows are the same keys that "wordpressAcfLoadFields" generates. Editing
			// them here changes what that command produced.
			for(String acfGroupFieldsIndex : acfGroupFieldsIndexes) {
				
				String acfGroupTitle = ParamUtil.getString(actionRequest, "acfGroupTitle" + acfGroupFieldsIndex);
				String acfGroupName = ParamUtil.getString(actionRequest, "acfGroupName" + acfGroupFieldsIndex);
				String acfGroupFields = ParamUtil.getString(actionRequest, "acfGroupFields" + acfGroupFieldsIndex);
				boolean acfGroupFieldsExport = ParamUtil.getBoolean(actionRequest, "acfGroupFieldsExport" + acfGroupFieldsIndex);
				boolean acfGroupFieldsLiferayFieldName = ParamUtil.getBoolean(actionRequest, "acfGroupFieldsLiferayFieldName" + acfGroupFieldsIndex);
				boolean acfGroupFieldsPage = ParamUtil.getBoolean(actionRequest, "acfGroupFieldsPage" + acfGroupFieldsIndex);
				String acfGroupLiferayPostType = ParamUtil.getString(actionRequest, "acfGroupLiferayPostType" + acfGroupFieldsIndex);
				String acfGroupLiferayNotes = ParamUtil.getString(actionRequest, "acfGroupLiferayNotes" + acfGroupFieldsIndex);
				String acfGroupLiferayPostStatus = ParamUtil.getString(actionRequest, "acfGroupLiferayPostStatus" + acfGroupFieldsIndex);
				String acfGroupLiferayContentField = ParamUtil.getString(actionRequest, "acfGroupLiferayContentField" + acfGroupFieldsIndex);
				
				portletPreferences.setValue("acfGroupTitle" + acfGroupFieldsIndex, acfGroupTitle);
				portletPreferences.setValue("acfGroupName" + acfGroupFieldsIndex, acfGroupName);
				portletPreferences.setValue("acfGroupFields" + acfGroupFieldsIndex, acfGroupFields);
				portletPreferences.setValue("acfGroupFieldsExport" + acfGroupFieldsIndex, String.valueOf(acfGroupFieldsExport));
				portletPreferences.setValue("acfGroupFieldsLiferayFieldName" + acfGroupFieldsIndex, String.valueOf(acfGroupFieldsLiferayFieldName));
				portletPreferences.setValue("acfGroupFieldsPage" + acfGroupFieldsIndex, String.valueOf(acfGroupFieldsPage));
				portletPreferences.setValue("acfGroupLiferayNotes" + acfGroupFieldsIndex, acfGroupLiferayNotes);
				portletPreferences.setValue("acfGroupLiferayPostType" + acfGroupFieldsIndex, acfGroupLiferayPostType);
				portletPreferences.setValue("acfGroupLiferayPostStatus" + acfGroupFieldsIndex, acfGroupLiferayPostStatus);
				portletPreferences.setValue("acfGroupLiferayContentField" + acfGroupFieldsIndex, acfGroupLiferayContentField);
			}
			
			portletPreferences.setValue("acfGroupFieldsIndexes", StringUtil.merge(acfGroupFieldsIndexes));
			
			// Here the generic "preferences--" values are applied after the indexed rows, so on a
			// key clash the generic value wins. This is the reverse of the order in the "site"
			// branch.
			String parameterNamePrefix = "preferences--";
			
			UnicodeProperties properties = PropertiesParamUtil.getProperties(actionRequest, parameterNamePrefix);
			
			for(Map.Entry<String, String> entry : properties.entrySet()) {
				
				String key = entry.getKey();
				String value = entry.getValue();
				
				_log.trace("key: " + key + ", value: " + value);
				
				portletPreferences.setValue(key, value);
			}
						
			// Nothing written in this branch persists until this store call.
			portletPreferences.store();
		}
		
		// Builds the ACF group rows from an uploaded export file, replacing the group list set by
		// "wordpress".
		if(Objects.equals(cmd, "wordpressAcfLoadFields")) {
			
			// The date format saved earlier under this key is passed to the value parser. It is
			// empty if never set.
			String wordpressDateFormat = portletPreferences.getValue("wordpressDateFormat", "");
			
			File file = uploadRequest.getFile("acfFile");

			// A missing or zero-length upload skips all processing; the request then only
			// redirects.
			if(Validator.isNotNull(file) && file.length() > 0) {
				
				// One list holds groups whose type is ACFGroup.TYPE_GROUP and another holds those
				// of ACFGroup.TYPE_FIELD, each kept in order of first appearance. The names map
				// records field id to field key so that later rows can resolve their parent.
				List<ACFGroup> acfGroupsTypeGroup = new ArrayList<>();
				List<ACFGroup> acfGroupsTypeField = new ArrayList<>();
				Map<Long,String> acfFieldsNamesMap = new HashMap<>();
				Map<Long,ACFGroup> acfGroupsMap = new HashMap<>();
				
				List<Map<String, List<String>>> contentsFieldsMapList = new ArrayList<>();
				
				// The extension is upper-cased, so "csv" and "Csv" both match. Any other extension
				// leaves the row list empty, and the branch still ends by storing an empty
				// acfGroupFieldsIndexes.
				switch (StringUtil.upperCase(FileUtil.getExtension(file.getName()))) {
					
					case "CSV":
						contentsFieldsMapList = CsvUtil.buildMap(file);
						
						break;
					case "XLSX":
						contentsFieldsMapList = WorkbookUtil.buildMap(file);
						
						break;
				}
				
				_log.trace("total: " + contentsFieldsMapList.size());
				
				// Each row maps a column name to that column's values.
				for(Map<String, List<String>> contentFieldsMap : contentsFieldsMapList) {
										
					// Each column is read through ToolsUtil with a type name and a default, then
					// cast to the expected Java type.
					long acfGroupId = (long) ToolsUtil.getValueFromMap("group_id", "Long", 0L, locale, timeZone, wordpressDateFormat, contentFieldsMap);
					String acfGroupTitle = (String) ToolsUtil.getValueFromMap("group_name", "String", "", locale, timeZone, wordpressDateFormat, contentFieldsMap);
					String acfGroupName = (String) ToolsUtil.getValueFromMap("group_key", "String", "", locale, timeZone, wordpressDateFormat, contentFieldsMap);
					String acfGroupType = (String) ToolsUtil.getValueFromMap("group_type", "String", "", locale, timeZone, wordpressDateFormat, contentFieldsMap);
					long acfFieldId = (long) ToolsUtil.getValueFromMap("field_id", "Long", 0L, locale, timeZone, wordpressDateFormat, contentFieldsMap);
					long acfFieldParentId = (long) ToolsUtil.getValueFromMap("field_parent_id", "Long", 0L, locale, timeZone, wordpressDateFormat, contentFieldsMap);
					String acfFieldTitle = (String) ToolsUtil.getValueFromMap("field_name", "String", "", locale, timeZone, wordpressDateFormat, contentFieldsMap);
					String acfFieldName = (String) ToolsUtil.getValueFromMap("field_key", "String", "", locale, timeZone, wordpressDateFormat, contentFieldsMap);
					String acfFieldContent = (String) ToolsUtil.getValueFromMap("field_content", "String", "", locale, timeZone, wordpressDateFormat, contentFieldsMap);

					_log.trace("field: {acfGroupName: " + acfGroupName + ", acfGroupType: " + acfGroupType + ", fieldName: " + acfFieldName + "}");
					
					// Rows without a field_key are skipped entirely. Since they never enter the
					// names map, later rows naming them as parent get an empty field_parent_id.
					if(Validator.isNull(acfFieldName)) {
						continue;
					}

					// A new ACFGroup is built for every row. The indexOf lookups below compare it
					// with the listed groups using ACFGroup's equals.
					ACFGroup acfGroupIterator = new ACFGroup(acfGroupId, acfGroupTitle, acfGroupName);
					
					JSONObject acfFieldParentIdJSONObject = JSONFactoryUtil.createJSONObject();
					
					acfFieldParentIdJSONObject.put("field_id", acfFieldId);
					
					// A parent is resolved only if its row came earlier in the file. For example,
					// field 12 with key "field_a" followed by field 15 with parent 12 and key
					// "field_b" gives field_key_parent_key "field_a_%_field_b". If the child row
					// comes first, field_parent_id is "".
					if(acfFieldsNamesMap.containsKey(acfFieldParentId)) {
						acfFieldParentIdJSONObject.put("field_parent_id", acfFieldParentId);
						acfFieldParentIdJSONObject.put("field_key_parent_key", acfFieldsNamesMap.get(acfFieldParentId) + "_%_" + acfFieldName);
					}
					else {
						acfFieldParentIdJSONObject.put("field_parent_id", "");
					}
					
					acfFieldParentIdJSONObject.put("field_name", acfFieldTitle);
					acfFieldParentIdJSONObject.put("field_key", acfFieldName);
					
					// The entry is recorded after the parent lookup, so only earlier rows can act
					// as parents. A later row with the same id replaces the key.
					acfFieldsNamesMap.put(acfFieldId, acfFieldName);
					
					// The field content is a PHP serialized array; copy its type and repeater settings when it parses
					if(Validator.isNotNull(acfFieldContent)) {
						try {
							SerializedPhpParser serializedPhpParser = new SerializedPhpParser(acfFieldContent);

							Object result = serializedPhpParser.parse();
							
							// A parse result that is not a Map fails this cast. That failure, like
							// any parser error, is caught below, and the field keeps only its id,
							// parent, name and key.
							Map jsonMap = (Map)result;
							
							JSONObject serializedJSONObject = JSONFactoryUtil.createJSONObject(jsonMap);
							
							if(Validator.isNotNull(serializedJSONObject)) {
								
								if(serializedJSONObject.has("type")) {
								
									// Only the "type" and "repeater" entries of the serialized
									// settings are copied onto the field object.
									acfFieldParentIdJSONObject.put("type", serializedJSONObject.get("type"));
								}
								
								if(serializedJSONObject.has("repeater")) {
								
									acfFieldParentIdJSONObject.put("repeater", serializedJSONObject.get("repeater"));
								}
							}
							
						} catch (Exception e) {
						}
					}
					
					// If a matching group-type group already exists, the field is appended to its
					// content. Otherwise a new group is started, but only when the row's
					// group_type is TYPE_GROUP.
					int acfGroupsIndexOf = acfGroupsTypeGroup.indexOf(acfGroupIterator);
					
					if(acfGroupsIndexOf > -1) {
						
						ACFGroup acfGroup = acfGroupsTypeGroup.get(acfGroupsIndexOf);
						JSONArray content = acfGroup.getContent();
						
						// A group with no content array gets a new array holding this field, so
						// content is never left null after a field is added.
						if(Validator.isNotNull(content)) {
							content.put(acfFieldParentIdJSONObject);
						}
						else {
							content = JSONFactoryUtil.createJSONArray();
							content.put(acfFieldParentIdJSONObject);
						}
						
						acfGroup.setContent(content);
					}
					else {
						if(Objects.equals(acfGroupType, ACFGroup.TYPE_GROUP)) {
							
							JSONArray content = JSONFactoryUtil.createJSONArray();
							content.put(acfFieldParentIdJSONObject);

							acfGroupIterator.setContent(content);
							
							acfGroupsTypeGroup.add(acfGroupIterator);
						}
					}
					
					// The same field object is checked independently against the field-type list.
					// A row can therefore feed a group in either list, depending on its group_type
					// and on what is already listed.
					int acfGroupsFieldIndexOf = acfGroupsTypeField.indexOf(acfGroupIterator);
					
					if(acfGroupsFieldIndexOf > -1) {
						
						ACFGroup acfGroup = acfGroupsTypeField.get(acfGroupsFieldIndexOf);
						JSONArray content = acfGroup.getContent();
						
						if(Validator.isNotNull(content)) {
							content.put(acfFieldParentIdJSONObject);
						}
						else {
							content = JSONFactoryUtil.createJSONArray();
							content.put(acfFieldParentIdJSONObject);
						}
						
						acfGroup.setContent(content);
					}
					else {
						
						if(Objects.equals(acfGroupType, ACFGroup.TYPE_FIELD)) {
						
							JSONArray content = JSONFactoryUtil.createJSONArray();
							content.put(acfFieldParentIdJSONObject);

							acfGroupIterator.setContent(content);
							
							acfGroupsTypeField.add(acfGroupIterator);
						}
					}
				}
				
				// Merge the fields of field-type groups into the group-type groups that reference them by field id
				for(ACFGroup acfGroupTypeField : acfGroupsTypeField) {
					
					for(ACFGroup acfGroup : acfGroupsTypeGroup) {
						
						// Every group in the group-type list got an array when it was added, so
						// the length call here has content to read.
						JSONArray jsonArrayACFGroup = acfGroup.getContent();
						
						for(int i = 0; i < jsonArrayACFGroup.length(); i++) {
							
							JSONObject jsonObjectACFGroup = jsonArrayACFGroup.getJSONObject(i);
							
							if(Validator.isNotNull(jsonObjectACFGroup)) {

								long fieldId = jsonObjectACFGroup.getLong("field_id");
								
								// A group-type entry whose field_id equals a field-type group's id
								// pulls in that group's fields.
								if(Objects.equals(acfGroupTypeField.getId(), fieldId) && 
										Validator.isNotNull(acfGroupTypeField.getContent())) {
									
									JSONArray jsonArrayACFGroupTypeField = acfGroupTypeField.getContent();
									
									if(Validator.isNotNull(jsonArrayACFGroupTypeField)) {
										
										for(int j = 0; j < jsonArrayACFGroupTypeField.length(); j++) {
											
											JSONObject jsonObjectACFGroupTypeField = jsonArrayACFGroupTypeField.getJSONObject(j);
								
											// Fields are appended only if no entry in the target
											// array has the same field_key, so merging twice adds
											// nothing. Because the loop re-reads the length,
											// appended entries are also scanned in the same pass.
											if(Validator.isNotNull(jsonObjectACFGroupTypeField) && 
													!JsonUtil.hasObjectWithKeyValue(jsonArrayACFGroup, "field_key", jsonObjectACFGroupTypeField.getString("field_key"))) {
												
												jsonArrayACFGroup.put(jsonObjectACFGroupTypeField);
											}
										}
									}
								}
							}
						}
					}
				}

				_log.trace("acfGroups: " + acfGroupsMap.size());
							
				// Indexes are renumbered from 0 in order of first appearance. Three groups give
				// "0,1,2". Only title, name and fields are written for each index; other per-row
				// keys such as acfGroupFieldsExport keep whatever they held before.
				String acfGroupFieldsIndexes[] = new String[0];
				int index = 0;
				
				for(ACFGroup acfGroup : acfGroupsTypeGroup) {
				
					String acfGroupIndex = String.valueOf(index);
					
					portletPreferences.setValue("acfGroupTitle" + acfGroupIndex, acfGroup.getTitle());
					portletPreferences.setValue("acfGroupName" + acfGroupIndex, acfGroup.getName());
					
					// A group with no content array is saved with an empty fields string.
					String content = Validator.isNotNull(acfGroup.getContent())?acfGroup.getContent().toJSONString():"";
					
					_log.trace("content: " + content);
					
					portletPreferences.setValue("acfGroupFields" + acfGroupIndex, content);
					
					// ArrayUtil.append returns a new, longer array, so the result must be
					// reassigned each time.
					acfGroupFieldsIndexes = ArrayUtil.append(acfGroupFieldsIndexes, acfGroupIndex);
					
					index++;
				}
							
				// The rebuilt list replaces the stored group index list, including when no
				// group-type rows were found.
				portletPreferences.setValue("acfGroupFieldsIndexes", StringUtil.merge(acfGroupFieldsIndexes));
				
				portletPreferences.store();
			}
		}

		// Turns an uploaded venue export into one JSON array stored under a single preference.
		if(Objects.equals(cmd, "wordpressEventsPluginTheEventsCalendarVenue")) {
			
			String wordpressDateFormat = portletPreferences.getValue("wordpressDateFormat", "");
			
			File file = uploadRequest.getFile("theEventsCalendarFile");

			// As with the ACF upload, a missing or empty file means nothing is stored.
			if(Validator.isNotNull(file) && file.length() > 0) {
				
				JSONArray venuesJSONArray = JSONFactoryUtil.createJSONArray();
				
				List<Map<String, List<String>>> contentsFieldsMapList = new ArrayList<>();
				
				// Only CSV and XLSX are read. Other extensions produce no rows, and the stored
				// venues then stay untouched because of the length check below.
				switch (StringUtil.upperCase(FileUtil.getExtension(file.getName()))) {
				
					case "CSV":
						contentsFieldsMapList = CsvUtil.buildMap(file);
						
						break;
					case "XLSX":
						contentsFieldsMapList = WorkbookUtil.buildMap(file);
						
						break;
				}
				
				_log.trace("total: " + contentsFieldsMapList.size());
				
				for(Map<String, List<String>> contentFieldsMap : contentsFieldsMapList) {
					
					long venueId = (long) ToolsUtil.getValueFromMap("Id", "Long", 0L, locale, timeZone, wordpressDateFormat, contentFieldsMap);
					String venueName = (String) ToolsUtil.getValueFromMap("Name", "String", "", locale, timeZone, wordpressDateFormat, contentFieldsMap);
					String venueTitle = (String) ToolsUtil.getValueFromMap("Title", "String", "", locale, timeZone, wordpressDateFormat, contentFieldsMap);
					// Metas is requested as UnicodeProperties with a null default, so every meta
					// lookup below first checks for null.
					UnicodeProperties venueMetas = (UnicodeProperties) ToolsUtil.getValueFromMap("Metas", "UnicodeProperties", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
					
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
					
					jsonObject.put("venueId", venueId);
					jsonObject.put("venueName", venueName);
					jsonObject.put("venueTitle", venueTitle);
					
					// Each meta value is copied only when its key is present. Rows without metas
					// still produce an object holding id, name and title.
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenueAddress")) {
						jsonObject.put("venueAddress", venueMetas.get("_VenueAddress"));
					}
					
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenueCity")) {
						jsonObject.put("venueCity", venueMetas.get("_VenueCity"));
					}
					
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenueProvince")) {
						jsonObject.put("venueProvince", venueMetas.get("_VenueProvince"));
					}
					
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenueStateProvince")) {
						jsonObject.put("venueStateProvince", venueMetas.get("_VenueStateProvince"));
					}
					
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenueState")) {
						jsonObject.put("venueState", venueMetas.get("_VenueState"));
					}
					
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenueZip")) {
						jsonObject.put("venueZip", venueMetas.get("_VenueZip"));
					}
					
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenuePhone")) {
						jsonObject.put("venuePhone", venueMetas.get("_VenuePhone"));
					}
					
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenueURL")) {
						jsonObject.put("venueURL", venueMetas.get("_VenueURL"));
					}
					
					if(Validator.isNotNull(venueMetas) && venueMetas.containsKey("_VenueGeoAddress")) {
						jsonObject.put("venueGeoAddress", venueMetas.get("_VenueGeoAddress"));
					}
					
					// One object is added per row, in file order.
					venuesJSONArray.put(jsonObject);
				}
				
				// The venues preference is replaced as a whole, not merged, and only when at least
				// one row was read. An empty file leaves the earlier list in place.
				if(venuesJSONArray.length() > 0) {
				
					portletPreferences.setValue("wordpressEventsPluginTheEventsCalendarVenues", venuesJSONArray.toJSONString());
					
					portletPreferences.store();
				}
			}
		}
		
		// Every command, including an unknown or empty one, ends with this redirect to the
		// submitted "redirect" value.
		actionResponse.sendRedirect(redirect);
	}
}
