package as.asac.imports.web.portlet;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.Backup;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DefaultContentUtil;
import as.asac.imports.web.util.GroupUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.PortletPreferencesUtil;
import as.asac.imports.web.util.SiteUtil;
import as.asac.imports.web.util.UsersUtil;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;

import org.apache.commons.io.FileUtils;
import org.osgi.service.component.annotations.Component;

@Component(configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration", immediate = true, property = { "com.liferay.portlet.add-default-resource=true"
		, "com.liferay.portlet.display-category=category.hidden"
		, "com.liferay.portlet.header-portlet-css=/css/main.css"
		, "com.liferay.portlet.instanceable=false"
		, "com.liferay.portlet.preferences-owned-by-group=true"
		, "com.liferay.portlet.preferences-unique-per-layout=false"
		, "javax.portlet.display-name=ImportsWeb"
		, "javax.portlet.init-param.template-path=/"
		, "javax.portlet.init-param.view-template=/view.jsp"
		, "javax.portlet.init-param.config-template=/config.jsp"
		, "javax.portlet.name=as_asac_imports_web_ImportsWebPortlet"
		, "javax.portlet.resource-bundle=content.Language"
		, "javax.portlet.security-role-ref=power-user,user"
	}, service = Portlet.class)
public class ImportsWebPortlet extends MVCPortlet {

	private static Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);

	public static int tasksPercentage = 0;
	public static int tasksCount = 0;
	public static int tasksTotal= 0;

	/**
	 * Looks for document library links in the journal articles of the scope group
	 * and replaces them with the JSON reference of the file entry.
	 *
	 * @param actionRequest the action request
	 * @param actionResponse the action response
	 * @throws PortalException if the service context cannot be built
	 */
	@ProcessAction(name = "checksDocumentsLinks")
	public void checksDocumentsLinks(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
		_log.debug("checksDocumentsLinks");
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

		String search = ParamUtil.getString(actionRequest, "search");
		String articleId = ParamUtil.getString(actionRequest, "articleId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (_log.isDebugEnabled()) {
			_log.debug("search: " + search);
			_log.debug("articleId: " + articleId);
			_log.debug("update: " + update);
		}

		List<JournalArticle> journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
		int count = 0;
		for (JournalArticle journalArticle : journalArticles) {
			if (Validator.isNotNull(articleId) && !Objects.equals(journalArticle.getArticleId(), articleId)) {
				continue;
			}
			boolean updateArticle = false;
			String content = journalArticle.getContent();
			if (Validator.isNotNull(content) && content.indexOf(search) > 0) {
				_log.debug("JournalArticle: {articleId: " + journalArticle.getArticleId() + ", urlTitle:" + journalArticle.getUrlTitle() + "}");

				try {
					Document document = SAXReaderUtil.read(content);
					Element root = document.getRootElement();

					for (Node nodeDynamicElement : root.selectNodes("//dynamic-element[@type='document_library']")) {
						Element dynamicElement = (Element)nodeDynamicElement;
						for (Node nodeDynamicContent : dynamicElement.selectNodes("//dynamic-content")) {
							Element dynamicContent = (Element)nodeDynamicContent;
							String data = dynamicContent.getData().toString();

							if (StringUtil.startsWith(data, "/documents")) {
								_log.debug("data: " + data);
								count ++;
								try {
									String json = DLFileEntryUtil.getDLFileEntryPath(scopeGroupId, data, "json", "", "");
									_log.debug("json: " + json);
									if (Validator.isNotNull(json)) {
										dynamicContent.setText("");
										dynamicContent.addCDATA(json);
										updateArticle = true;
									}
								}  catch (FileNotFoundException | PortalException e) {
									_log.error(e);
								}
							}
						}
					}

					if (update && updateArticle) {
						content = document.asXML();

						JournalArticleLocalServiceUtil.updateArticle(
								journalArticle.getUserId(),
								journalArticle.getGroupId(),
								journalArticle.getImagesFolderId(),
								journalArticle.getArticleId(),
								journalArticle.getVersion(),
								content,
								serviceContext);
					}
				} catch (DocumentException | PortalException e) {
					_log.error(e);
				}
			}
		}
		_log.debug("count: " + count);

	}

	@ProcessAction(name = "importPreferences")
	public void importPreferences(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importPreferences");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		String json = "";
		String sourceFileName = uploadRequest.getFileName("jsonFile");

		boolean scope = ParamUtil.getBoolean(uploadRequest, "scope");

		PortletPreferences preferences = scope ? actionRequest.getPreferences() : PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

		_log.debug("sourceFileName:" + sourceFileName);

		try {

			File jsonFile = uploadRequest.getFile("jsonFile");

			if (Validator.isNotNull(jsonFile) && jsonFile.length() > 0) {
				json = FileUtils.readFileToString(jsonFile);
				int i = json.indexOf("{");
				json = json.substring(i);
				_log.debug(json);
			}

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = jsonObject.getString(key);
				_log.debug("key:" + key + ", value: " + value);
				preferences.setValue(key, value);
			}

			preferences.store();

		} catch (IOException | JSONException | ReadOnlyException | ValidatorException e) {
			_log.error(e);
		}
	}

	@ProcessAction(name = "importUsers")
	public void importUsers(ActionRequest actionRequest, ActionResponse actionResponse) {
		_log.debug("importUsers");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		if (!themeDisplay.getPermissionChecker().isCompanyAdmin() && !themeDisplay.getPermissionChecker().isGroupAdmin(themeDisplay.getScopeGroupId())) {
			SessionErrors.add(actionRequest, "error-permission");
		} else {
			UsersUtil.importUsers(actionRequest, actionResponse);
		}

		actionResponse.setRenderParameter("navigation", "users");

	}

	@ProcessAction(name = "generateDefaultContents")
	public void generateDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse) {

		DefaultContentUtil.generateDefaultContents(actionRequest, actionResponse);

	}

	@ProcessAction(name = "importStructuresBackups")
	public void importStructuresBackups(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = this.getResourceBundle(LocaleUtil.fromLanguageId(languageId));
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String backupNames = ParamUtil.getString(actionRequest, "entryIds");
		String importPath = portletPreferences.getValue("importPath", "");
		String logsPath = portletPreferences.getValue("logsPath", "");

		long pre = System.currentTimeMillis();

		SiteUtil siteUtil = new SiteUtil();

		long parentGroupId = 0;
		List<Backup> backups = Validator.isNotNull(backupNames) ? ImportsUtil.getBackups(importPath, StringUtil.split(backupNames)) : ImportsUtil.getBackups(importPath, logsPath);
		int backupsCount = Validator.isNotNull(backups) ? backups.size() : 1;

		_log.info("Importando estructuras...");
		for (Backup backup : backups) {

			String backupName = HttpComponentsUtil.encodePath(backup.getName());
			String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;

			_log.info("Importando backup estructura: " + backupName);
			siteUtil.importSite(scopeGroupId, backupName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);

		}

		long pos = System.currentTimeMillis();
		long time = pos - pre;

		String timeFormat = String.format("%02d hour, %02d min, %02d sec",
				TimeUnit.MILLISECONDS.toHours(time),
				TimeUnit.MILLISECONDS.toMinutes(time),
				TimeUnit.MILLISECONDS.toSeconds(time) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

	}

	@ProcessAction(name = "importSites")
	public void importSites(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		long userId = themeDisplay.getUserId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = this.getResourceBundle(LocaleUtil.fromLanguageId(languageId));
		PortletPreferences portletPreferences = actionRequest.getPreferences();
		ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String backupNames = ParamUtil.getString(actionRequest, "entryIds");
		String importPath = portletPreferences.getValue("importPath", "");
		String logsPath = portletPreferences.getValue("logsPath", "");

		long pre = System.currentTimeMillis();

		tasksPercentage = 0;
		tasksCount = 0;
		tasksTotal = ImportsUtil.countTasks(actionRequest);

		SiteUtil siteUtil = new SiteUtil();

		long parentGroupId = 0;
		List<Backup> backups = Validator.isNotNull(backupNames) ? ImportsUtil.getBackups(importPath, StringUtil.split(backupNames)) : ImportsUtil.getBackups(importPath, logsPath);
		int backupsCount = Validator.isNotNull(backups) ? backups.size() : 1;
		tasksTotal *= backupsCount;

		if (themeDisplay.getScopeGroup().isGuest()) {
			_log.debug("Creando sitios...");
			for (Backup backup : backups) {
				_log.trace("Construyendo sitio: " + backup.getName());
				String backupName = HttpComponentsUtil.encodePath(backup.getName());
				String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;
				GroupUtil.buildGroup(companyId, userId, backupPath, serviceContext);
			}

			_log.debug("Generando arbol de sitios...");
			for (Backup backup : backups) {
				_log.trace("Jerarquizando sitio: " + backup.getName());
				String backupName = HttpComponentsUtil.encodePath(backup.getName());
				String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;
				GroupUtil.setParentGroup(companyId, backupPath);
			}

		} else {
			parentGroupId = scopeGroupId;
		}

		_log.debug("Importando sitios...");
		for (Backup backup : backups) {
			String backupName = HttpComponentsUtil.encodePath(backup.getName());
			String backupPath = importPath + ImportsWebPortletKeys.SEPARATOR + backupName + ImportsWebPortletKeys.IMPORT_SITE;

			long groupId = GroupUtil.buildGroup(companyId, userId, backupPath, serviceContext);
			if (Validator.isNotNull(parentGroupId)) {
				GroupUtil.setParentGroup(parentGroupId, groupId);
			}

			siteUtil.importSite(groupId, backupName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);

		}

		long pos = System.currentTimeMillis();
		long time = pos - pre;

		String timeFormat = String.format("%02d hour, %02d min, %02d sec",
				TimeUnit.MILLISECONDS.toHours(time),
				TimeUnit.MILLISECONDS.toMinutes(time),
				TimeUnit.MILLISECONDS.toSeconds(time) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

	}

	@ProcessAction(name = "importSite")
	public void importSite(ActionRequest actionRequest, ActionResponse actionResponse) throws SystemException, PortalException, IOException {

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		String languageId = themeDisplay.getLanguageId();
		ResourceBundle resourceBundle = this.getResourceBundle(LocaleUtil.fromLanguageId(languageId));
		PortletPreferences portletPreferences = actionRequest.getPreferences();

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String backupFolderName = HttpComponentsUtil.decodeURL(ParamUtil.getString(actionRequest, "backupFolderName"));
		String redirect = HttpComponentsUtil.decodeURL(ParamUtil.getString(actionRequest, "redirect"));
		String logsPath = portletPreferences.getValue("logsPath", "");
		String importPath = portletPreferences.getValue("importPath", "");

		long pre = System.currentTimeMillis();

		tasksPercentage = 0;
		tasksCount = 0;
		tasksTotal = ImportsUtil.countTasks(actionRequest);

		SiteUtil siteUtil = new SiteUtil();

		siteUtil.importSite(scopeGroupId, backupFolderName, importPath, logsPath, resourceBundle, actionRequest, actionResponse);

		long pos = System.currentTimeMillis();
		long time = pos - pre;

		String timeFormat = String.format("%02d hour, %02d min, %02d sec",
				TimeUnit.MILLISECONDS.toHours(time),
				TimeUnit.MILLISECONDS.toMinutes(time),
				TimeUnit.MILLISECONDS.toSeconds(time) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
		_log.debug("Time: " + timeFormat);

		actionResponse.sendRedirect(redirect);

	}

	@ProcessAction(name = "stopImportSite")
	public void stopImportSite(ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.debug("Parando importacion");

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		PortletPreferencesUtil.storePreference(actionRequest, PortletPreferencesUtil.IMPORTING_PREF_KEY, "false");
		ExportImportThreadLocal.setLayoutImportInProcess(false);

	}

}
