/*
 * Imports a whole site from a backup folder on disk into a group, optionally wiping chosen kinds
 * of site data first. importSite is the entry point: it reads the delete flags from the request,
 * runs deleteSite, then importBackup, and at the end writes the collected errors to a log folder.
 * importBackup reads its own load flags and configuration, checks the backup path, and calls
 * per-area helpers in a fixed order, passing shared old-to-new id maps between the global and site
 * content steps. Deleting articles, events, templates, structures, tags and vocabularies is driven
 * by registry entries that record what earlier imports created. Progress is kept in static
 * counters on ImportsWebPortlet and errors in the static ImportsUtil.importErrors list, so both
 * are shared by every caller in the process.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.portlet.ImportsWebPortlet;
import as.asac.imports.web.util.portlets.ContactUtil;
import as.asac.imports.web.util.portlets.PerfilContratanteUtil;
import as.asac.imports.web.util.portlets.StreetMapUtil;

import com.liferay.asset.kernel.exception.NoSuchTagException;
import com.liferay.asset.kernel.exception.NoSuchVocabularyException;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.link.service.AssetLinkLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoRow;
import com.liferay.expando.kernel.model.ExpandoTable;
import com.liferay.expando.kernel.service.ExpandoColumnLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoRowLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoValueLocalServiceUtil;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.friendly.url.service.FriendlyURLEntryLocalServiceUtil;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

/**
 * Groups the delete and import steps for one site; importSite and deleteSite are instance methods,
 * while importBackup and importSiteData are static and can be called without an instance.
 */
public class SiteUtil {
	/**
	 * Trace level prints every request flag, debug names each step as it starts, and info marks
	 * the start, the end and the error count of a site import.
	 */
	private static Log _log = LogFactoryUtil.getLog(SiteUtil.class);
	
	/**
	 * Never throws: any exception is logged and swallowed, and the finally block always clears the
	 * importing flag, the thread-local import marker and the shared error list. logsPath is where
	 * the error file is written. The importPath given here is used only to build the backupPath
	 * that gets logged; importBackup builds and checks its own path from the importPath
	 * preference.
	 */
	public void importSite(long groupId, String backupFolderName, String importPath, String logsPath,
			ResourceBundle resourceBundle, ActionRequest actionRequest, ActionResponse actionResponse) {
		//datos para ImportUtil
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();
		
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		// Company-level preferences; the name of the imported backup is recorded here whatever the
		// scopePreferences setting says.
		PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		// When scopePreferences is true, the portlet instance's own preferences are used;
		// otherwise the company-level preferences are used instead, the same rule importBackup
		// applies.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if(!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}
		
		try {
			// fetchGroup returns null for an unknown groupId, and this call then throws inside the
			// try, so nothing is deleted or imported and only the finally block runs.
			String scopeGroupName = group.getDescriptiveName(locale);
			// Every delete flag defaults to false when the parameter is absent, so a bare request
			// deletes nothing.
			boolean deleteAllSite = ParamUtil.getBoolean(actionRequest, "deleteAllSite", false);
			boolean deleteExpandos = ParamUtil.getBoolean(actionRequest, "deleteExpandos", false);
			boolean deletePages = ParamUtil.getBoolean(actionRequest, "deletePages", false);
			boolean deleteDocuments = ParamUtil.getBoolean(actionRequest, "deleteDocuments", false);
			boolean deleteContents = ParamUtil.getBoolean(actionRequest, "deleteContents", false);
			boolean deleteContentsGlobal = ParamUtil.getBoolean(actionRequest, "deleteContentsGlobal", false);
			boolean deletePreferences = ParamUtil.getBoolean(actionRequest, "deletePreferences", false);
			boolean deleteUsers = ParamUtil.getBoolean(actionRequest, "deleteUsers", false);
			boolean deleteDataExpandos = ParamUtil.getBoolean(actionRequest, "deleteDataExpandos", false);
			boolean deletePortletsData = ParamUtil.getBoolean(actionRequest, "deletePortletsData", false);
			boolean deleteAssetLinks = ParamUtil.getBoolean(actionRequest, "deleteAssetLinks", false);
			
			// Used here only for the trace output below.
			String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName;
			
			// Empties the shared error list so the count and file at the end do not carry errors
			// from an earlier run.
			ImportsUtil.clean();
			if(_log.isTraceEnabled()) {
				_log.trace("groupId: " + groupId);
				_log.trace("importPath: " + importPath);
				_log.trace("backupFolderName: " + backupFolderName);
				_log.trace("backupPath: " + backupPath);
				_log.trace("deleteAllSite: " + deleteAllSite);
				_log.trace("deleteExpandos: " + deleteExpandos);
				_log.trace("deletePages: " + deletePages);
				_log.trace("deleteDocuments: " + deleteDocuments);
				_log.trace("deleteContents: " + deleteContents);
				_log.trace("deleteContentsGlobal: " + deleteContentsGlobal);
				_log.trace("deletePreferences: " + deletePreferences);
				_log.trace("deleteUsers: " + deleteUsers);
				_log.trace("deleteDataExpandos: " + deleteDataExpandos);
				_log.trace("deletePortletsData: " + deletePortletsData);
				_log.trace("deleteAssetLinks: " + deleteAssetLinks);
			}
			
			// The date is taken when the import starts, for comparison with the end message.
			_log.info("Importacion de SITIO: INICIO :: " + scopeGroupName + " (" + DateUtil.newDate() + ")");
			// Marks the portlet as importing for the whole run; the finally block sets it back to
			// false whether the import succeeds or fails.
			PortletPreferencesUtil.storePreference(actionRequest, PortletPreferencesUtil.IMPORTING_PREF_KEY, "true");
			// Records backupFolderName under the imported-backups key in the company preferences
			// before any data is touched.
			PortletPreferencesUtil.storePreferenceValues(portalPreferences, PortletPreferencesUtil.IMPORTED_BACKUPS_PREF_KEY, backupFolderName);

			// Set for the current thread before deletion and import start, and cleared in the
			// finally block so the thread does not keep the marker after this request.
			ExportImportThreadLocal.setLayoutImportInProcess(true);
			
			//opciones borrado previo
			if (deleteAllSite) {
				// Deletes every kind except global contents (the fifth argument is false), so the
				// global scope survives a full site wipe; the friendly URL entries for journal
				// articles in the group are then removed as well.
				deleteSite(groupId, true, true, true, true, false, true, true, true, true, true);
				FriendlyURLEntryLocalServiceUtil.deleteGroupFriendlyURLEntries(groupId, ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class));
			}
			else if (deleteExpandos || deletePages || deleteDocuments || deleteContents || deleteContentsGlobal || deletePreferences || 
					deleteUsers || deleteDataExpandos || deletePortletsData || deleteAssetLinks) {
				// Runs only when at least one individual delete flag is set, passing each flag
				// through in the same parameter order.
				deleteSite(groupId, deleteExpandos, deletePages, deleteDocuments, deleteContents, deleteContentsGlobal, deletePreferences, 
						deleteUsers, deleteDataExpandos, deletePortletsData, deleteAssetLinks);
			}
			
			//importacion
			importBackup(groupId, backupFolderName, resourceBundle, actionRequest, actionResponse);
			
			// End message; the error count below includes only errors recorded after importBackup
			// clears the list at its start.
			_log.info("Importacion de SITIO: FIN :: " + scopeGroupName + " (" + DateUtil.newDate() + ")");
			_log.info("Importacion de SITIO: ERRORES : " + ImportsUtil.importErrors.size());
			// Writes the collected ImportError entries to a file under logsPath, named using the
			// backup folder, with dates in the user's time zone.
			ImportsUtil.writeErrors(logsPath, backupFolderName, timeZone);
		}
		catch(Exception e) {
			// Catches failures from deleteSite, importBackup and writeErrors alike; the remaining
			// steps are skipped and the caller receives no exception.
			_log.error(e);
			return;
		}
		finally {
			// Always reached, so a failed import does not leave the importing flag stuck at true.
			PortletPreferencesUtil.storePreference(actionRequest, PortletPreferencesUtil.IMPORTING_PREF_KEY, "false");
			ExportImportThreadLocal.setLayoutImportInProcess(false);
			// Leaves the shared error list empty for the next run once the errors have been
			// written.
			ImportsUtil.clean();
		}
	}
	
	/**
	 * Reads the load flags and configuration, then runs each enabled step in a fixed order: class
	 * names, site data, attribute definitions, documents, pages, users, global contents, site
	 * contents, asset links, attribute values, portlet data, preferences. The order matters
	 * because the global and site content steps share the same id maps. Throws IOException when
	 * the backup folder resolves outside the import folder, and lets PortalException from any
	 * helper through to the caller.
	 */
	public static void importBackup(long groupId, String backupFolderName, ResourceBundle resourceBundle, ActionRequest actionRequest,
			ActionResponse actionResponse) throws PortalException, IOException {
		//datos para ImportUtil
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long userId = themeDisplay.getUserId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		String languageId = LanguageUtil.getLanguageId(themeDisplay.getCompany().getLocale());
		Locale locale = themeDisplay.getLocale();
		
		// When called with a null or blank name, the folder name is taken from the URL-decoded
		// backupFolderName request parameter.
		backupFolderName = Validator.isNull(backupFolderName) ? HttpComponentsUtil.decodeURL(ParamUtil.getString(actionRequest, "backupFolderName")) : backupFolderName;
		
		//opciones importacion
		boolean loadAll = ParamUtil.getBoolean(actionRequest, "loadAll", false);
		boolean loadBuildExpandos = ParamUtil.getBoolean(actionRequest, "loadBuildExpandos", false);
        boolean loadPages = ParamUtil.getBoolean(actionRequest, "loadPages", false);
        boolean loadDocuments = ParamUtil.getBoolean(actionRequest, "loadDocuments", false);
        boolean loadContents = ParamUtil.getBoolean(actionRequest, "loadContents", false);
        boolean loadPreferences = ParamUtil.getBoolean(actionRequest, "loadPreferences", false);
        boolean loadGlobal = ParamUtil.getBoolean(actionRequest, "loadGlobal", false);
        boolean loadUsers = ParamUtil.getBoolean(actionRequest, "loadUsers", false);
        boolean loadPortletsData = ParamUtil.getBoolean(actionRequest, "loadPortletsData", false);
        boolean loadPortletsDataStreetmap = ParamUtil.getBoolean(actionRequest, "loadPortletsDataStreetmap", false);
        boolean loadPortletsDataContact = ParamUtil.getBoolean(actionRequest, "loadPortletsDataContact", false);
        boolean loadPortletsDataContracts = ParamUtil.getBoolean(actionRequest, "loadPortletsDataContracts", false);
        boolean loadExpandos = ParamUtil.getBoolean(actionRequest, "loadExpandos", false);
        boolean loadAssetLinks = ParamUtil.getBoolean(actionRequest, "loadAssetLinks", false);
        
        //configuracion
        PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
        // Same scopePreferences rule as importSite; every configuration value below is read from
        // whichever preferences object is chosen here.
        PortletPreferences portletPreferences = actionRequest.getPreferences();
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if(!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}
		// Base folder for backups; the empty default leaves backupPath made of only the separator
		// constant and the folder name.
		String importPath = portletPreferences.getValue("importPath", "");
		// Pattern passed to both user imports for parsing dates; formatBBDD is used for the
		// contracts data and as the fallback contact format.
		String dateFormat = portletPreferences.getValue("dateFormat", "MMddyyHHmmss");
		String dateFormatBBDD = portletPreferences.getValue("dateFormatBBDD", "yyyy-MM-dd HH:mm:ss");
		// Both user imports receive the same password and send-mail settings.
		String usersPassword = portletPreferences.getValue("usersPassword", "");
		boolean usersSendMail = GetterUtil.getBoolean(portletPreferences.getValue("usersSendMail", "false"));
		String contactDateFormat = portletPreferences.getValue("contactDateFormat", "");
		
    	//organizacion
    	boolean enabledImportDataSite = GetterUtil.getBoolean(portletPreferences.getValue("enabledImportDataSite", "false"));
    	
    	// Passed to buildCustomAttributes to control whether the custom attribute definitions are
    	// localized.
    	boolean enabledLocalizedExpandos = GetterUtil.getBoolean(portletPreferences.getValue("enabledLocalizedExpandos", "false"));
    	
    	//configuraciones opciones
    	boolean manageStructuresTemplatesInParent = GetterUtil.getBoolean(portletPreferences.getValue("manageStructuresTemplatesInParent", "false"));
    	// The plain variant goes to importContents; the two global variants go to importGlobal.
    	boolean manageStructuresTemplatesGlobalInParent = GetterUtil.getBoolean(portletPreferences.getValue("manageStructuresTemplatesGlobalInParent", "false"));
        boolean manageCategorizationGlobalInParent = GetterUtil.getBoolean(portletPreferences.getValue("manageCategorizationGlobalInParent", "false"));
        boolean assignStructureIdFromName = GetterUtil.getBoolean(portletPreferences.getValue("assignStructureIdFromName", "false"));
        
		// The folder name can come from a request parameter, so it is checked on the next line
		// before any file is read.
		String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName;
		// Must stay before the first file read: a name such as "../other" resolves outside
		// importPath and fails here with IOException.
		checkBackupPath(importPath, backupPath);
		
		// Clears the shared error list again, so errors recorded by deleteContents during
		// deleteSite in the same importSite call are dropped before the import starts.
		ImportsUtil.clean();
		
		//mapas id
        Map<Long, Long> layoutsIdsImportMap = new HashMap<Long, Long>();
        // Old-to-new id maps filled and read by both importGlobal and importContents; global
        // contents run first, so the site step sees the entries the global step added whenever
        // both run.
        Map<Long, Long> vocabulariesImportMap = new HashMap<Long, Long>();
        Map<Long, Long> categoriesImportMap = new HashMap<Long, Long>();
        Map<Long, Long> tagsImportMap = new HashMap<Long, Long>();
        // Structure and template maps are keyed by String, unlike the Long-keyed vocabulary,
        // category and tag maps.
        Map<String, Long> structuresImportMap = new HashMap<String, Long>();
        Map<String, Long> templatesImportMap = new HashMap<String, Long>();
		
        // getRole throws when the company has no role named Guest, which aborts the whole import;
        // the role id goes to the documents, pages, content and preferences steps.
        Role guest = RoleLocalServiceUtil.getRole(companyId, "Guest");
		long guestRoleId = guest.getRoleId();
		DateFormat format = DateFormatFactoryUtil.getSimpleDateFormat(dateFormat);
		DateFormat formatBBDD = DateFormatFactoryUtil.getSimpleDateFormat(dateFormatBBDD);
		// An empty contactDateFormat preference makes the contact import reuse the database date
		// format.
		DateFormat formatContact = Validator.isNotNull(contactDateFormat) ? 
				DateFormatFactoryUtil.getSimpleDateFormat(contactDateFormat) : formatBBDD;
		// One ServiceContext built from the request is shared by every helper call below.
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
		
		_log.trace("loadAll: " +loadAll);
		_log.trace("loadPages: " +loadPages);

		//reemplazo identificadores por ID o GUID
		Map<String, Map<String, String>> checkStructures = CheckUtil.checkStructures(backupPath);
		
		//importacion ClassNames desde backup
		List<RegistryEntry> registryEntries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, ClassName.class.getName());
		// Class names are imported only while the group has no ClassName registry entries, so once
		// entries exist for the group, later runs skip this step.
		if(Validator.isNull(registryEntries) || registryEntries.isEmpty()) {
			// The file bytes are decoded with the platform default charset; empty content skips
			// the class name import.
			String jsonClassNamesContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_CLASSNAMES)));
			if(Validator.isNotNull(jsonClassNamesContent)) {
				JSONObject jsonClassNamesObject = JSONFactoryUtil.createJSONObject(jsonClassNamesContent);
				JSONArray jsonClassNamesArray = jsonClassNamesObject.getJSONArray("classnames");
				ClassNameUtil.importClassNames(companyId, groupId, jsonClassNamesArray, themeDisplay, serviceContext);
			}
		}
		
		//org - site
		if(enabledImportDataSite) {
			// Updates the group, its layout sets, virtual hosts and, for organization sites, the
			// organization, all from files under backupPath.
			importSiteData(userId, groupId, backupPath, portletPreferences, serviceContext);
		}
		
		//expandos
		if(loadAll || loadBuildExpandos) {
			_log.debug("Importando expandos");
			// Creates the custom attribute definitions; the values are loaded much later by
			// loadCustomAttributes, after the entities they belong to have been imported.
			ExpandoUtil.buildCustomAttributes(companyId, groupId, 
					backupPath + ImportsWebPortletKeys.IMPORT_PORTAL_EXPANDOS, enabledLocalizedExpandos);
		}
		
		//documentos
		if(loadAll || loadDocuments) {
			// testDocuments skips only the image gallery; the document import itself still runs.
			boolean testDocuments = ParamUtil.getBoolean(actionRequest, "testDocuments");
			_log.debug("Importando documentos y carpetas");
			DLUtil.importDocuments(companyId, groupId, companyGroupId, userId, guestRoleId, languageId, 
					backupPath, portletPreferences, serviceContext, actionRequest);
			if(!testDocuments) {
				_log.debug("Importando galer\u00c3\u00ada de im\u00c3\u00a1genes y carpetas");
				DLUtil.importImageGallery(companyId, groupId, companyGroupId, userId, guestRoleId, languageId, 
						backupPath, portletPreferences, serviceContext, actionRequest);
			}
			// Progress bookkeeping repeated after each major step: with tasksCount 2 and
			// tasksTotal 3, progress is 0.666…, percentage 66.66…, formatted with no decimals as
			// "67", and parsed back to 67.
			ImportsWebPortlet.tasksCount ++;
			Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int percentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = percentageInt;
		}
		
		//paginas
		if(loadAll || loadPages) {
			_log.debug("Importando paginas");
			// Pages are built from the layouts file, the preferences file and the layouts folder,
			// and layoutsIdsImportMap collects the old-to-new layout ids.
			LayoutUtil.importLayouts(companyId, groupId, companyGroupId, userId, guestRoleId, languageId, 
					backupPath + ImportsWebPortletKeys.IMPORT_LAYOUTS, 
					backupPath + ImportsWebPortletKeys.IMPORT_PREFERENCES,
					backupPath + ImportsWebPortletKeys.IMPORT_LAYOUTS_FOLDER,
					layoutsIdsImportMap, serviceContext, actionRequest);
			// testLayouts skips the navigation menus and the favicon but keeps the page import
			// above.
			boolean testLayouts = ParamUtil.getBoolean(actionRequest, "testLayouts");
			if(!testLayouts) {
				//menus
				String menus = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_MENUS)));
				// The menus file content is passed as a raw string, decoded with the platform
				// default charset.
				LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, menus, portletPreferences);
				
				//favicon
				LayoutSetUtil.importLayoutSetFavicon(groupId, false, 0, "favicon.ico");
			}
			ImportsWebPortlet.tasksCount ++;
			Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int percentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = percentageInt;
		}

		//usuarios
		if(loadAll || loadUsers) {
			_log.debug("Importando usuarios de portal");
			// Portal users are imported before site users; both reads expect a JSON object with a
			// "users" array, and both calls pass true for the same flag.
			String jsonUsersPortalContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_PORTAL_USERS)));
			JSONObject jsonUserPortalObject = JSONFactoryUtil.createJSONObject(jsonUsersPortalContent);
			JSONArray jsonUsersPortalArray = jsonUserPortalObject.getJSONArray("users");
			UsersUtil.importUsers(companyId, groupId, jsonUsersPortalArray, 
					usersPassword, usersSendMail, format, true, themeDisplay, serviceContext);
			
			_log.debug("Importando usuarios de sitio");
			String jsonContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_USERS)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
			JSONArray jsonArray = jsonObject.getJSONArray("users");
			UsersUtil.importUsers(companyId, groupId, jsonArray, 
					usersPassword, usersSendMail, format, true, themeDisplay, serviceContext);
			
			_log.debug("Importando roles");
			// Group roles and portal role assignments are stored as top-level JSON arrays, while
			// the role definitions sit under a "roles" key.
			String jsonUsersGroupRolesContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_USERS_GROUP_ROLES)));
			JSONArray jsonUserGroupRolesArray = JSONFactoryUtil.createJSONArray(jsonUsersGroupRolesContent);
			String jsonUsersPortalRolesContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_USERS_PORTAL_ROLES)));
			JSONArray jsonUserPortalRolesArray = JSONFactoryUtil.createJSONArray(jsonUsersPortalRolesContent);
			String jsonRolesContent = new String(FileUtil.getBytes(new File(backupPath + ImportsWebPortletKeys.IMPORT_PORTAL_ROLES)));
			JSONObject jsonRolesObject = JSONFactoryUtil.createJSONObject(jsonRolesContent);
			JSONArray jsonRolesArray = jsonRolesObject.getJSONArray("roles");
			UsersUtil.importUsersRoles(companyId, groupId, jsonUserGroupRolesArray, jsonUserPortalRolesArray, jsonRolesArray, themeDisplay, serviceContext);
		}
		
		//contenidos global
		if(loadAll || loadGlobal) {
			_log.debug("Importando contenidos AMBITO GLOBAL");
			// companyGroupId is passed in two argument positions because the global contents both
			// belong to and are scoped in the company group.
			SiteContentUtil.importGlobal(
					companyId, companyGroupId, companyGroupId, groupId, userId, guestRoleId, timeZone, locale, languageId, resourceBundle, 
					backupPath, backupFolderName, vocabulariesImportMap, categoriesImportMap, tagsImportMap, structuresImportMap, templatesImportMap,
					checkStructures, manageStructuresTemplatesGlobalInParent, manageCategorizationGlobalInParent, 
					portletPreferences, portalPreferences, serviceContext, actionRequest);
			ImportsWebPortlet.tasksCount ++;
			Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int percentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = percentageInt;
		}
		
		//contenidos sitio
		if(loadAll || loadContents) {
			_log.debug("Importando contenidos AMBITO ACTUAL");
			// Runs after importGlobal so that structures, templates and categories already mapped
			// from the global scope are found in the shared maps.
			SiteContentUtil.importContents(
					companyId, groupId, companyGroupId, userId, guestRoleId, timeZone, locale, languageId, resourceBundle, 
					backupPath, backupFolderName, vocabulariesImportMap, categoriesImportMap, tagsImportMap, structuresImportMap, 
					templatesImportMap, checkStructures, manageStructuresTemplatesInParent, portletPreferences, portalPreferences, 
					serviceContext, actionRequest);
			ImportsWebPortlet.tasksCount ++;
			Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int percentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = percentageInt;
		}
		
		//AssetLinks
		if(loadAll || loadAssetLinks) {
			_log.debug("Importando contenidos relacionados");
			// Runs after the document, page and content steps have run.
			AssetLinkUtil.importAssetLinks(companyId, groupId, companyGroupId, userId,
					backupPath + ImportsWebPortletKeys.IMPORT_ASSETS_LINKS, actionRequest);
		}
		
		//expandos
		if(loadAll || loadExpandos) {
			_log.debug("Importando datos expandos");
			// Loads attribute values into the definitions built earlier by buildCustomAttributes.
			ExpandoUtil.loadCustomAttributes(groupId, backupPath + ImportsWebPortletKeys.IMPORT_EXPANDO);
		}
		
		//portlets
		if(loadAll || loadPortletsData) {
			// Only this debug line runs when none of the three portlet flags is set.
			_log.debug("Importando portlets soportados:");
			
			//callejero
			if(loadPortletsDataStreetmap) {
				_log.info("Importando portlet Callejero");
				// Each portlet file is read through ImportsUtil.getFileString using the backup
				// path and a file constant.
				String jsonVocabulariesContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_STREETMAP_VOCABULARIES);
				String jsonCategoriesContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_STREETMAP_CATEGORIES);
				String jsonPolylinesContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_STREETMAP_POLYLINES);
				String jsonPointsContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_STREETMAP_POINTS);
				
				StreetMapUtil.importStreetmap(
					groupId, jsonVocabulariesContent, jsonPointsContent, jsonCategoriesContent, 
					jsonPolylinesContent, themeDisplay, portletPreferences, serviceContext);
			}
			
			//perfil de contratante
			if(loadPortletsDataContracts) {
				_log.info("Importando portlet Perfil de Contratante");
				String jsonContractsTypesContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_CONTRACTS_TYPES);
				String jsonContractsProceduresContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_CONTRACTS_PROCEDURES);
				String jsonContractsDocumentsContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_CONTRACTS_DOCUMENTS);
				String jsonContractsContractContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_CONTRACTS_CONTRACT);
				String jsonContractsAuthorityContractContent = ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_CONTRACTS_AUTHORITYCONTRACT);
				
				// Contract dates are parsed with the database format, not the user date format.
				PerfilContratanteUtil.importData(
					groupId, jsonContractsTypesContent, jsonContractsProceduresContent, jsonContractsDocumentsContent, jsonContractsContractContent, 
					jsonContractsAuthorityContractContent, formatBBDD, themeDisplay, portletPreferences, serviceContext);
			}
			
			//contacto
			if(loadPortletsDataContact) {
				_log.info("Importando portlet Contacto");
				// The contact file and the suggestion file are imported by the same method; the
				// two calls differ only in the file read and the integer argument.
				ContactUtil.importConsults(groupId, ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_CONTACT), 0, formatContact, themeDisplay, portletPreferences, serviceContext);
				ContactUtil.importConsults(groupId, ImportsUtil.getFileString(backupPath, ImportsWebPortletKeys.IMPORT_PORTLET_SUGGESTION), 1, formatContact, themeDisplay, portletPreferences, serviceContext);
			}

		}

		//preferencias
		if(loadAll || loadPreferences) {
			_log.debug("Importando preferencias");
			// Runs last so the pages it configures have already been imported in this run or an
			// earlier one.
			PreferencesUtil.importPreferences(companyId, groupId, guestRoleId, backupPath + ImportsWebPortletKeys.IMPORT_PREFERENCES, actionRequest);
			ImportsWebPortlet.tasksCount ++;
			Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
			Double percentage = progress * 100;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			int percentageInt = GetterUtil.getInteger(nf.format(percentage));
			ImportsWebPortlet.tasksPercentage = percentageInt;
		}
		
		//fin
		ImportsWebPortlet.tasksCount ++;
		Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
		Double percentage = progress * 100;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		int percentageInt = GetterUtil.getInteger(nf.format(percentage));
		ImportsWebPortlet.tasksPercentage = percentageInt;
	}
	
	/**
	 * Each flag removes one kind of data in the order expandos, preferences, pages, documents,
	 * site contents, global contents, asset links, attribute values, portlet data, users; each
	 * completed step advances the shared progress counter. Only PortalException is caught and
	 * logged; any other exception, such as the one from a missing group, reaches the caller.
	 * Errors inside deleteContents are recorded per kind rather than thrown.
	 */
	public void deleteSite(long groupId, boolean deleteExpandos, boolean deletePages, 
			boolean deleteDocuments, boolean deleteContents, boolean deleteContentsGlobal, boolean deletePreferences, 
			boolean deleteUsers, boolean deleteDataExpandos, boolean deletePortletsData, boolean deleteAssetLinks) {
		ServiceContext serviceContext = new ServiceContext();
		
		try {
			// fetchGroup returns null for an unknown id, so the next line throws before anything
			// is deleted.
			Group group = GroupLocalServiceUtil.fetchGroup(groupId);
			long companyId = group.getCompanyId();
			
			_log.debug("Eliminando sitio: INICIO : " + group.getDescriptiveName());
			
			//expandos
			if(deleteExpandos) {
				_log.debug("Eliminando expandos");
				
				// The default expando tables are looked up by company and class name, so every row
				// of these tables in the company is affected, not only rows of this site.
				String[] classNames = {
					Layout.class.getName(),
					DLFileEntry.class.getName(),
					JournalArticle.class.getName(),
					Group.class.getName(),
					Organization.class.getName(),
					Layout.class.getName(),
					BlogsEntry.class.getName(),
					User.class.getName()
				};
				
				for(String className : classNames) {
					_log.trace("className: " + className);
					// A class name with no default table is skipped.
					ExpandoTable expandoTable = ExpandoTableLocalServiceUtil.fetchDefaultTable(companyId, className);
					if(Validator.isNotNull(expandoTable)) {
						_log.trace("expandoTable: " + expandoTable.getName());
						// -1, -1 asks for all rows at once.
						List<ExpandoRow> expandoRows = ExpandoRowLocalServiceUtil.getRows(expandoTable.getTableId(), -1, -1);
						for(ExpandoRow expandoRow : expandoRows) {
							// Each row's values are removed before the row itself.
							ExpandoValueLocalServiceUtil.deleteRowValues(expandoRow.getRowId());
							ExpandoRowLocalServiceUtil.deleteExpandoRow(expandoRow);
						}
						// After the rows, the column definitions and then the tables are removed,
						// so the custom attributes must be built again before values can be
						// loaded.
						ExpandoColumnLocalServiceUtil.deleteColumns(expandoTable.getTableId());
						ExpandoTableLocalServiceUtil.deleteTables(group.getCompanyId(), className);
					}					
				}
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			//preferencias por portlet
			if(deletePreferences) {
				_log.debug("Eliminando preferencias");
				// Preferences are deleted per page, first for public pages (false) and then for
				// private pages (true).
				for(Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, false)) {
					PortletPreferencesLocalServiceUtil.deletePortletPreferencesByPlid(layout.getPlid());
				}
				for(Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, true)) {
					PortletPreferencesLocalServiceUtil.deletePortletPreferencesByPlid(layout.getPlid());
				}
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			//paginas, menus
			if(deletePages) {
				_log.debug("Eliminando paginas");
				// The pages' preferences are cleared before the pages themselves are deleted.
				for(Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, false)) {
					PortletPreferencesLocalServiceUtil.deletePortletPreferencesByPlid(layout.getPlid());
				}
				for(Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, true)) {
					PortletPreferencesLocalServiceUtil.deletePortletPreferencesByPlid(layout.getPlid());
				}
				// Public pages are deleted first, then private ones.
				LayoutLocalServiceUtil.deleteLayouts(groupId, false, serviceContext);
				LayoutLocalServiceUtil.deleteLayouts(groupId, true, serviceContext);
				// Clears the group's recorded Layout registry entries along with the pages.
				RegistryEntryLocalServiceUtil.delete(groupId, Layout.class.getName());

				//menus de navegacion
				_log.debug("Eliminando menus");
				// Navigation menus are deleted with the pages, since pages and menus share this
				// flag.
				SiteNavigationMenuLocalServiceUtil.deleteSiteNavigationMenus(groupId);
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			//documentos y carpetas
			if(deleteDocuments) {
				_log.debug("Eliminando documentos");
				serviceContext = new ServiceContext();
				// Removes the group's documents and folders, then clears the folder and file entry
				// registry entries.
				DLAppLocalServiceUtil.deleteAll(groupId);
				RegistryEntryLocalServiceUtil.delete(groupId, DLFolder.class.getName());
				RegistryEntryLocalServiceUtil.delete(groupId, DLFileEntry.class.getName());
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			//contenidos por scopegroup (articulos, estructuras, plantillas, vocabularios, categorias, etiquetas)
			if(deleteContents) {
				_log.debug("Eliminando contenidos (articulos, estructuras/plantillas, vocabularios/categorias) del sitio actual");
				// Errors in deleteContents do not stop this method; they are added to the shared
				// error list instead.
				deleteContents(groupId);
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			//contenidos global (articulos, estructuras, plantillas, vocabularios, categorias, etiquetas)
			if(deleteContentsGlobal) {
				_log.debug("Eliminando contenidos (articulos, estructuras/plantillas, vocabularios/categorias) del global");
				Company company = CompanyLocalServiceUtil.fetchCompany(group.getCompanyId());
				// The company's group id is the global scope, so the same deletion runs there
				// instead of on the site.
				deleteContents(company.getGroupId());
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			//AssetLinks
			if(deleteAssetLinks) {
				// Removes all asset links of the group, not only those created by an import.
				deleteAssetLinks(groupId);
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			//datos expandos
			if(deleteDataExpandos) {
				_log.debug("Eliminando datos expandos");
				
				// Unlike deleteExpandos, only rows and values are removed, so the attribute
				// definitions (columns and tables) remain.
				String[] classNames = {
					Layout.class.getName(),
					DLFileEntry.class.getName(),
					JournalArticle.class.getName(),
					Group.class.getName(),
					Organization.class.getName(),
					Layout.class.getName(),
					BlogsEntry.class.getName(),
					User.class.getName()
				};
				
				for(String className : classNames) {
					_log.trace("className: " + className);
					ExpandoTable expandoTable = ExpandoTableLocalServiceUtil.fetchDefaultTable(companyId, className);
					if(Validator.isNotNull(expandoTable)) {
						_log.trace("expandoTable: " + expandoTable.getName());
						List<ExpandoRow> expandoRows = ExpandoRowLocalServiceUtil.getRows(expandoTable.getTableId(), -1, -1);
						for(ExpandoRow expandoRow : expandoRows) {
							ExpandoValueLocalServiceUtil.deleteRowValues(expandoRow.getRowId());
							ExpandoRowLocalServiceUtil.deleteExpandoRow(expandoRow);
						}
					}					
				}
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			//datos de portlets (BD)
			if(deletePortletsData) {
				// Only logs; no portlet data is removed by this flag.
				_log.debug("Eliminando datos de portlets del sitio:");
				_log.debug("Eliminando datos del portlet de Contacto");
			}
			
			//usuarios
			if(deleteUsers) {
				_log.debug("Eliminando usuarios del sitio");
				// Registry entries for users are cleared before the users are deleted.
				RegistryEntryLocalServiceUtil.delete(groupId, User.class.getName());
				// For an organization site the users come from the organization; otherwise they
				// come from the group membership.
				List<User> users = group.isOrganization() ? 
						UserLocalServiceUtil.getOrganizationUsers(group.getOrganizationId()) : 
						UserLocalServiceUtil.getGroupUsers(groupId);
				for(User user : users) {
					// deleteUser removes the user from the whole company, not just from this site.
					UserLocalServiceUtil.deleteUser(user);
				}
				
				ImportsWebPortlet.tasksCount ++;
				Double progress =  (double) ImportsWebPortlet.tasksCount / ImportsWebPortlet.tasksTotal;
				Double percentage = progress * 100;
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				int percentageInt = GetterUtil.getInteger(nf.format(percentage));
				ImportsWebPortlet.tasksPercentage = percentageInt;
			}
			
			_log.debug("Eliminando sitio: FIN : " + group.getDescriptiveName());
		}
		catch(PortalException e) {
			_log.error(e);
		}
	}

	/**
	 * Resolves both paths with getCanonicalPath so "." and ".." segments are collapsed before
	 * comparing. The base prefix always ends in the file separator, so a sibling such as
	 * "imports2" next to "imports" does not pass the startsWith test. The backup path itself may
	 * equal the base folder; anything else outside it throws IOException.
	 */
	private static void checkBackupPath(String importPath, String backupPath) throws IOException {
		String basePath = new File(importPath + ImportsWebPortletKeys.SEPARATOR).getCanonicalPath();
		String path = new File(backupPath).getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!path.equals(basePath) && !path.startsWith(basePrefix)) {
			throw new IOException("Carpeta de backup no valida: " + backupPath);
		}
	}

	/**
	 * Thin wrapper so deleteSite handles asset links as one named step.
	 */
	private void deleteAssetLinks(long groupId) throws PortalException {
		AssetLinkLocalServiceUtil.deleteGroupLinks(groupId);
	}

	/**
	 * Deletes, for one group, only the items the registry records for it, in the order articles,
	 * events, templates, structures, tags, then vocabularies; items created outside an import
	 * stay. Each kind has its own try block, so a failure in one kind is recorded as a DELETE
	 * ImportError and the next kind still runs. A kind's registry entries are cleared only when
	 * its delete loop finishes without an exception.
	 */
	private void deleteContents(long groupId) throws PortalException {
		try {
			_log.debug("Eliminando articulos");
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, JournalArticle.class.getName());
			
			for(RegistryEntry registryEntry : registries) {
				registryEntry.getRegistryEntryClassPK();
				// Articles are found by the new article id string stored in the registry, not by
				// the class primary key.
				String articleId = registryEntry.getRegistryEntryNewId();
				try {
					// getArticles returns every version of the article, and each version is
					// deleted.
					for(JournalArticle journalArticle : JournalArticleLocalServiceUtil.getArticles(groupId, articleId)) {
						JournalArticleLocalServiceUtil.deleteArticle(journalArticle);
					}
				}
				catch(NoSuchArticleException e) {
					//el articulo ya no existe
				}
			}
			RegistryEntryLocalServiceUtil.delete(groupId, JournalArticle.class.getName());
		}
		catch(Exception e) {
			String message = "Error eliminando articulos";
			ImportError importError = new ImportError(ImportError.DELETE, JournalArticle.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
		
		try {
			_log.debug("Eliminando eventos");
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, CalendarBooking.class.getName());
			for(RegistryEntry registryEntry : registries) {
				// Events, templates, structures, tags and vocabularies are deleted by the class
				// primary key stored in the registry.
				long id = registryEntry.getRegistryEntryClassPK();
				CalendarBookingLocalServiceUtil.deleteCalendarBooking(id);
			}
			RegistryEntryLocalServiceUtil.delete(groupId, CalendarBooking.class.getName());
		}
		catch(Exception e) {
			String message = "Error eventos";
			ImportError importError = new ImportError(ImportError.DELETE, CalendarBooking.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
			
		try {
			// Templates are deleted before structures.
			_log.debug("Eliminando plantillas");
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, DDMTemplate.class.getName());
			for(RegistryEntry registryEntry : registries) {
				long id = registryEntry.getRegistryEntryClassPK();
				DDMTemplateLocalServiceUtil.deleteDDMTemplate(id);
			}
			RegistryEntryLocalServiceUtil.delete(groupId, DDMTemplate.class.getName());
		}
		catch(Exception e) {
			String message = "Error eliminando plantillas";
			ImportError importError = new ImportError(ImportError.DELETE, DDMTemplate.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
			
		try {
			_log.debug("Eliminando estructuras");
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, DDMStructure.class.getName());
			for(RegistryEntry registryEntry : registries) {
				long id = registryEntry.getRegistryEntryClassPK();
				DDMStructureLocalServiceUtil.deleteDDMStructure(id);
			}
			RegistryEntryLocalServiceUtil.delete(groupId, DDMStructure.class.getName());
		}
		catch(Exception e) {
			String message = "Error eliminando estructuras";
			ImportError importError = new ImportError(ImportError.DELETE, DDMStructure.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
			
		try {
			_log.debug("Eliminando etiquetas");
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, AssetTag.class.getName());
			for(RegistryEntry registryEntry : registries) {
				long id = registryEntry.getRegistryEntryClassPK();
				try {
					AssetTagLocalServiceUtil.deleteAssetTag(id);
				}
				catch(NoSuchTagException e) {
					//la etiqueta ya no existe
				}
			}
			RegistryEntryLocalServiceUtil.delete(groupId, AssetTag.class.getName());
		}
		catch(Exception e) {
			String message = "Error eliminando etiquetas";
			ImportError importError = new ImportError(ImportError.DELETE, AssetTag.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
			
		try {
			_log.debug("Eliminando vocabularios/categorias");
			List<RegistryEntry> registries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, AssetVocabulary.class.getName());
			for(RegistryEntry registryEntry : registries) {
				long id = registryEntry.getRegistryEntryClassPK();
				try {
					// Categories are not deleted one by one here; only their registry entries are
					// cleared together with the vocabulary entries.
					AssetVocabularyLocalServiceUtil.deleteAssetVocabulary(id);
				}
				catch(NoSuchVocabularyException e) {
					//el vocabulario ya no existe
				}
			}
			RegistryEntryLocalServiceUtil.delete(groupId, AssetVocabulary.class.getName());
			RegistryEntryLocalServiceUtil.delete(groupId, AssetCategory.class.getName());
		}
		catch(Exception e) {
			String message = "Error eliminando vocabularios/categorias";
			ImportError importError = new ImportError(ImportError.DELETE, AssetVocabulary.class.getName(), message, e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}
	}
	
	/**
	 * backupFolder is the full backup path, not just the folder name. Updates the group from the
	 * site file, imports the public layout set, then the private one, then public and private
	 * virtual hosts, and finally the organization when the group belongs to one.
	 */
	public static void importSiteData(long userId, long groupId, String backupFolder, 
			PortletPreferences portletPreferences, ServiceContext serviceContext) {
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);
		// CSS and JS import default to enabled, unlike most flags in this class.
		boolean enabledImportLayoutSetCSS = GetterUtil.getBoolean(portletPreferences.getValue("enabledImportLayoutSetCSS", "true"));
		boolean enabledImportLayoutSetJS = GetterUtil.getBoolean(portletPreferences.getValue("enabledImportLayoutSetJS", "true"));
		String defaultPublicThemeId = portletPreferences.getValue("defaultPublicThemeId", "");
		String defaultPublicColorSchemeId = portletPreferences.getValue("defaultPublicColorSchemeId", "");
		// The setting is split into the array of theme setting indexes passed to both layout set
		// imports.
		String[] themeSettingsConfigIndexes = StringUtil.split(portletPreferences.getValue("themeSettingsConfigIndexes", ""));

		String defaultPrivateThemeId = portletPreferences.getValue("defaultPrivateThemeId", "");
		String defaultPrivateColorSchemeId = portletPreferences.getValue("defaultPrivateColorSchemeId", "");

		//actualizar el sitio
		GroupUtil.importGroup(groupId, backupFolder + ImportsWebPortletKeys.IMPORT_SITE);
		
		//themes
		LayoutSetUtil.importLayoutSet(userId, groupId, backupFolder, defaultPublicThemeId, defaultPublicColorSchemeId, 
				themeSettingsConfigIndexes, false, enabledImportLayoutSetCSS, enabledImportLayoutSetJS, serviceContext, portletPreferences);
		
		if(Validator.isNotNull(Validator.isNotNull(defaultPrivateThemeId))) {
			// Same call as the public import above, with the private theme settings and true for
			// the private layout set.
			LayoutSetUtil.importLayoutSet(userId, groupId, backupFolder, defaultPrivateThemeId, defaultPrivateColorSchemeId, 
					themeSettingsConfigIndexes, true, enabledImportLayoutSetCSS, enabledImportLayoutSetJS, serviceContext, portletPreferences);
		}
		
		//host virtuales
		VirtualHostUtil.importVirtualHost(groupId, backupFolder, false);
		// Public virtual hosts are imported first (false), then private ones (true).
		VirtualHostUtil.importVirtualHost(groupId, backupFolder, true);
		
		//actualizar organizacion
		if(group.isOrganization()) {
			// Organization data is read from the same site file used for the group update.
			OrganizationUtil.importOrganization(
				group.getOrganizationId(), backupFolder + ImportsWebPortletKeys.IMPORT_SITE, serviceContext);
		}
	}
	
}
