package as.asac.imports.web.portlet;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.MimeTypeUtil;
import as.asac.imports.web.util.ToolsUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;

import org.apache.commons.io.FileUtils;
import org.osgi.service.component.annotations.Component;

/**
 * Action handlers that import journal contents from an uploaded archive or a server
 * path, and that remove journal content portlets from layouts by article id.
 */
@Component(configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration", immediate = true, property = {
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
		"javax.portlet.security-role-ref=power-user,user"
	},
	service = Portlet.class
)

public class ImportsWebPortlet extends MVCPortlet {

	private static Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);

	@ProcessAction(name = "importJournalContentsFromTool")
	public void importJournalContents(ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.info("importJournalContentsFromTool START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long companyId = themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		/* Parameters */
		long structureId = ParamUtil.getLong(actionRequest, "structureId");
		long folderId = ParamUtil.getLong(actionRequest, "folderId");
		String searchInVocabularyIds = ParamUtil.getString(uploadRequest, "searchInVocabularyIds");
		String importPath = ParamUtil.getString(uploadRequest, "importPath");
		File uploadFile = uploadRequest.getFile("file");

		if (_log.isTraceEnabled()) {
			_log.trace("structureId: " + structureId);
			_log.trace("searchInVocabularyIds: " + searchInVocabularyIds);
			_log.trace("folderId: " + folderId);
			_log.trace("importPath: " + importPath);
			_log.trace("uploadFile: " + (Validator.isNotNull(uploadFile) ? uploadFile.length() : 0) + " bytes");
		}

		if (Validator.isNotNull(structureId)) {
			try {

				ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

				serviceContext.setAddGuestPermissions(true);
				serviceContext.setAddGroupPermissions(true);

				/* FICHEROS */

				Map<String, File> filesMap = new HashMap<String, File>(); // fileEntryName, file

				File fileArticlesXML = FileUtil.createTempFile();
				File filesJSON = FileUtil.createTempFile();

				/* FICHEROS EN ZIP */
				if (Validator.isNotNull(uploadFile) && uploadFile.length() > 0) {
					/*Files from file upload*/

					_log.trace("FILE UPLOAD");

					ZipInputStream zipInputStream = null;
					ZipEntry zipEntry = null;
					FileOutputStream fileOutputStream;

					zipInputStream = new ZipInputStream(new FileInputStream(uploadFile));

					zipEntry = zipInputStream.getNextEntry();

					while (zipEntry != null) {

						_log.trace(zipEntry.getName() + ", isDirectory: " + zipEntry.isDirectory());

						if (!zipEntry.isDirectory()) {

							if (Objects.equals(zipEntry.getName(), "articles.xml")) {

								_log.trace("Inicio fichero: articles.xml");

								fileOutputStream = new FileOutputStream(fileArticlesXML);

								for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {

									fileOutputStream.write(c);
								}

								fileOutputStream.close();

								_log.trace("Fin fichero: articles.xml");

							} else if (Objects.equals(zipEntry.getName(), "files/files.json")) {

								fileOutputStream = new FileOutputStream(filesJSON);

								for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {

									fileOutputStream.write(c);
								}

								fileOutputStream.close();

							} else {

								File temp = FileUtil.createTempFile();

								fileOutputStream = new FileOutputStream(temp);

								for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {

									fileOutputStream.write(c);
								}

								fileOutputStream.close();

								temp.deleteOnExit();

								String fileEntryName = StringUtil.extractLast(zipEntry.getName(), "/");

								filesMap.put(fileEntryName, temp);
							}
						}

						zipEntry = zipInputStream.getNextEntry();
					}

					zipInputStream.close();
				} else if (Validator.isNotNull(importPath)) {

					_log.trace("IMPORT PATH");

					File filesDirectory = new File(importPath + "/files/");
					fileArticlesXML = new File(importPath + "/articles.xml");
					filesJSON = new File(importPath + "/files/files.json");

					File[] files = filesDirectory.listFiles();

					if (files != null) {

						for (File file : files) {

							if (!file.isFile() || Objects.equals(file.getName(), "files.json")) {
								continue;
							}

							String fileEntryName = file.getName();

							filesMap.put(fileEntryName, file);
						}
					}
				}

				/* Media importing */

				if (Validator.isNull(folderId)) {
					String dlFolderName = "Importador - Documentos Articulos";
					String dlFolderDescription = "";
					long parentFolderId = 0L;
					DLFolder journalsDLFolder = null;

					if (!filesMap.isEmpty()) {

						journalsDLFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId,
								DLValidatorUtil.fixName(dlFolderName));

						if (Validator.isNull(journalsDLFolder)) {

							Folder folder = DLAppServiceUtil.addFolder("", groupId, parentFolderId,
									DLValidatorUtil.fixName(dlFolderName), dlFolderDescription, serviceContext);

								journalsDLFolder = DLFolderLocalServiceUtil.fetchDLFolder(folder.getFolderId());

						}

						folderId = journalsDLFolder.getFolderId();
					}
				}

				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(FileUtils.readFileToString(filesJSON, "UTF-8"));

				_log.trace("jsonArray: " + jsonArray.toJSONString());

				int countFiles = 1;
				int total = filesMap.size();

				_log.trace("Total: " + total);

				if (total > 0) {

					for (Map.Entry<String, File> entry : filesMap.entrySet()) {

						String fileEntryName = entry.getKey();
						File file = entry.getValue();
						String mimeType = MimeTypesUtil.getContentType(file);
						String extension = MimeTypeUtil.getDefaultExt(mimeType);
						String sourceFileName = fileEntryName;
						String registryEntryOldId = "";
						String title = sourceFileName;
						String description = "";
						long repositoryId = groupId;
						String changeLog = "";

						if (_log.isTraceEnabled()) {
							_log.trace("extension: " + extension);
							_log.trace("sourceFileName: " + sourceFileName);
							_log.trace("mimeType: " + mimeType);
							_log.trace("folderId: " + folderId);
						}
						DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId,
								folderId, sourceFileName);

						if (Validator.isNull(dlFileEntry)) {

							String uuid = "";
							long fileEntryId = 0;

							JSONObject dlFileEntryJsonObject = null;

							for (int i = 0; i < jsonArray.length(); i++) {

								JSONObject jsonObject = jsonArray.getJSONObject(i);
								_log.trace("fileEntryId: " + jsonObject.getString("fileEntryId") + ", sourceFileName: "
										+ StringUtil.extractFirst(sourceFileName, "."));
								if (Objects.equals(jsonObject.getString("fileEntryId"),
										StringUtil.extractFirst(sourceFileName, "."))) {
									_log.trace("break");
									dlFileEntryJsonObject = jsonObject;
									break;
								}
							}

							if (Validator.isNotNull(dlFileEntryJsonObject)) {

								uuid = dlFileEntryJsonObject.getString("uuid");
								title = dlFileEntryJsonObject.getString("title");
								fileEntryId = dlFileEntryJsonObject.getLong("fileEntryId");

								if (_log.isTraceEnabled()) {
									_log.trace("dlFileEntryJsonObject uuid: " + uuid);
									_log.trace("dlFileEntryJsonObject title: " + title);
									_log.trace("dlFileEntryJsonObject fileEntryId: " + fileEntryId);
								}

							}

							_log.debug("Importando DLFileEntry [NEW]: {sourceFileName: " + sourceFileName + ", title: "
									+ title + "} (" + (countFiles++) + " de " + total + ")");

							FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(userId, repositoryId, folderId,
									sourceFileName, mimeType, sourceFileName, title, description, changeLog, file,
									serviceContext);

							UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();

							registryEntryTypeSettings.setProperty("title", title);
							registryEntryTypeSettings.setProperty("uuid", uuid);
							registryEntryTypeSettings.setProperty("fileEntryId", String.valueOf(fileEntryId));
							registryEntryTypeSettings.setProperty("folderId", String.valueOf(folderId));

							RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, uuid, fileEntry.getUuid(),
									fileEntry.getFileEntryId(), fileEntry.getUuid(), DLFileEntry.class.getName(),
									registryEntryTypeSettings.toString(), serviceContext);
						}
					}
				}

				/* Articles importing */

				_log.trace("Inicio importando articulos");

				ToolsUtil.contentsImportsArticles(companyId, groupId, userId, fileArticlesXML, structureId,
						searchInVocabularyIds, folderId, timeZone, locale, serviceContext);

			} catch (PortalException e) {
				_log.error(e);
			} catch (FileNotFoundException e) {
				_log.error(e);
			} catch (IOException e) {
				_log.error(e);
			}

		}

		_log.info("importJournalContentsFromTool END");

		actionResponse.setRenderParameter("navigation", "tools");
	}

	@ProcessAction(name = "deleteJournalContentsByArticleIds")
	public void deleteJournalContentsByArticleIds(ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.info("deleteJournalContentsByArticleIds START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		long companyId = themeDisplay.getCompanyId();
		themeDisplay.getTimeZone();
		themeDisplay.getLocale();

		String key = "layoutStyle";
		String prefixJournalContent = "com_liferay_journal_content_web_portlet_JournalContentPortlet";
		long ownerId = 0;
		int ownerType = 3;
		Map<Long, String[]> map = new HashMap<Long, String[]>();

		String friendlyURL = ParamUtil.getString(actionRequest, "friendlyURL");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		long pre = System.currentTimeMillis();

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

		_log.debug("scopePreferences: " + scopePreferences);

		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil
					.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String[] noUpdateLayoutsByLayoutStyles = StringUtil
				.split(portletPreferences.getValue("noUpdateLayoutsByLayoutStyles", ""));

		String[] visorJournalContentDeleteByArticleIdsConfigIndexes = StringUtil
				.split(portletPreferences.getValue("visorJournalContentDeleteByArticleIdsConfigIndexes", ""));

		String[] visorJournalContentDeleteArticleIds = ImportsUtil
				.getVisorJournalContentDeleteArticleIds(visorJournalContentDeleteByArticleIdsConfigIndexes, portletPreferences);
		
		List<Layout> layouts = new ArrayList<Layout>();

		if (Validator.isNotNull(friendlyURL)) {
			Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupId, false, friendlyURL);

			if (Validator.isNotNull(layout)) {
				layouts.add(layout);
			}
		} else {
			layouts = LayoutLocalServiceUtil.getLayouts(groupId, false);
		}

		_log.debug("update: " + update);
		_log.debug("friendlyURL: " + friendlyURL);
		_log.debug("noUpdateLayoutsByLayoutStyles: " + StringUtil.merge(noUpdateLayoutsByLayoutStyles));
		_log.debug("visorJournalContentDeleteByArticleIdsConfigIndexes: " + StringUtil.merge(visorJournalContentDeleteByArticleIdsConfigIndexes));
		_log.debug("visorJournalContentDeleteArticleIds: " + StringUtil.merge(visorJournalContentDeleteArticleIds));
		
		_log.trace("Read layouts");
		
		for (Layout layout : layouts) {

			long plid = layout.getPlid();

			UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

			String layoutStyle = "";
			boolean layoutStyleCondition = true;

			if (typeSettingsProperties.containsKey(key)) {
				layoutStyle = (String) typeSettingsProperties.get(key);
			}

			if (Validator.isNotNull(layoutStyle) && ArrayUtil.contains(noUpdateLayoutsByLayoutStyles, layoutStyle)) {
				layoutStyleCondition = false;
			}

			_log.trace("layout: {plid: " + plid + ", friendlyURL: " + layout.getFriendlyURL() + ", layoutStyle: "
					+ layoutStyle + ", layoutStyleCondition: " + layoutStyleCondition + "}");

			if (!layoutStyleCondition) {
				continue;
			}

			List<com.liferay.portal.kernel.model.PortletPreferences> layoutPortletPreferences = PortletPreferencesLocalServiceUtil
					.getPortletPreferencesByPlid(plid);

			for (com.liferay.portal.kernel.model.PortletPreferences layoutPortletPreference : layoutPortletPreferences) {

				String portletId = layoutPortletPreference.getPortletId();

				_log.trace("portletId: " + portletId);

				if (!StringUtil.startsWith(portletId, prefixJournalContent)) {
					continue;
				}

				_log.trace("startsWith prefixJournalContent");
				_log.trace("preferences {companyId: " + companyId + ", ownerId: " + ownerId + ",ownerType: "
						+ ownerType + ", plid: " + plid + ",portletId: " + portletId);

				PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPreferences(companyId,
						ownerId, ownerType, plid, portletId);

				if (Validator.isNotNull(preferences)) {
					
					_log.trace("preferences is NOT NULL");

					String articleId = preferences.getValue("articleId", "");
					
					_log.trace("articleId: " + articleId);
					
					if (Validator.isNotNull(articleId) && ArrayUtil.contains(visorJournalContentDeleteArticleIds, articleId)) {
					
						_log.trace("articleId success: ");
						
						if (map.containsKey(plid)) {

							String[] portletIds = map.get(plid);
							portletIds = (String[]) ArrayUtil.append(portletIds, portletId);

							map.put(plid, portletIds);
						} else {
							String[] portletIds = { portletId };
							map.put(plid, portletIds);
						}
						
						_log.trace("addPage");
						
					} else {
						
						_log.trace("articleId NOT success: ");
						
					}
				} else {
					_log.trace("preferences is NULL");
				}
			}
		}

		_log.debug("Borrando portlets de paginas:");

		for (Map.Entry<Long, String[]> entry : map.entrySet()) {

			long plid = entry.getKey();
			String[] portletIds = entry.getValue();

			Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);

			if (Validator.isNotNull(layout)) {
				
				_log.debug("Borrando portlets de pagina{friendlyURL:" + layout.getFriendlyURL() + "}");
				_log.trace("Borrando portlets de pagina{friendlyURL:" + layout.getFriendlyURL() + ", portletIds: "
						+ StringUtil.merge(portletIds) + "}");

				try {
					UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();

					for (String portletId : portletIds) {

						if (update) {
							try {
								PortletPreferencesLocalServiceUtil.deletePortletPreferences(ownerId, ownerType,
										plid, portletId);

							} catch (Exception e) {
								_log.error(e);
							}
						}

						for (Map.Entry<String, String> typeSettingEntry : typeSettingsProperties.entrySet()) {

							String name = typeSettingEntry.getKey();

							if (!StringUtil.startsWith(name, "column")) {
								continue;
							}

							String[] portlets = StringUtil.split(typeSettingEntry.getValue());

							portlets = ArrayUtil.remove(portlets, portletId);

							typeSettingsProperties.put(name, StringUtil.merge(portlets));
						}

					}

					if (update) {
						LayoutLocalServiceUtil.updateLayout(layout.getGroupId(), layout.isPrivateLayout(),
								layout.getLayoutId(), typeSettingsProperties.toString());
					}
				} catch (PortalException e) {
					_log.error(e);
				}
			}
		}

		_log.info("deleteJournalContentsByArticleIds END");

		long pos = System.currentTimeMillis();

		long time = (pos - pre);

		String timeFormat = String.format("%02d hour, %02d min, %02d sec",
				TimeUnit.MILLISECONDS.toHours(time),
				TimeUnit.MILLISECONDS.toMinutes(time)
						- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
				TimeUnit.MILLISECONDS.toSeconds(time)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));

		_log.debug("Time: " + timeFormat);

		actionResponse.setRenderParameter("navigation", "tools");
	}
}
