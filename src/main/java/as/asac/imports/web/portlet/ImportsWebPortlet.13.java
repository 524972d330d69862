package as.asac.imports.web.portlet;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.util.JournalUtil;
import as.asac.imports.web.util.ToolsUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.json.JSONSerializer;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;

@Component(
	configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration",
	immediate = true,
	property = {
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

	public static int tasksPercentage = 0;

	private static boolean isWithinFolder(String folderPath, File file) throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException, IOException {
		String resourceID = resourceRequest.getResourceID();
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		themeDisplay.getCompanyGroupId();
		Locale locale = themeDisplay.getLocale();
		TimeZone timeZone = themeDisplay.getTimeZone();

		HttpServletRequest request = PortalUtil.getHttpServletRequest(resourceRequest);
		HttpServletResponse response = PortalUtil.getHttpServletResponse(resourceResponse);


		if (Objects.equals(resourceID, "progress")) {
			PrintWriter out = resourceResponse.getWriter();
			out.print(ImportsWebPortlet.tasksPercentage);
		}

		if (Objects.equals(resourceID, "exportSiteSettingsContents")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			try {
				String computerName = PortalUtil.getComputerName();
				String groupName = themeDisplay.getScopeGroupName();
				String fileName = computerName + "-" + groupName + "-[import-settings-contents]-"
						+ simpleDateFormat.format(new Date()) + ".json";

				String json = "";
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

				UnicodeProperties groupTypeSettingsProperties = themeDisplay.getScopeGroup().getTypeSettingsProperties();
				String[] keys = new String[] { "[abstractFields]","[displayPageFriendlyURL]","[displayPagePlid]", "[openDataHiddenFields]" };
				
				for (String key : groupTypeSettingsProperties.keySet()) {
					if (indexOf(keys, key) > -1) {
						String structureId = StringUtil.extractFirst(key, "[");
						String name = StringUtils.substringBetween(key, "[", "]");
						
						DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(GetterUtil.getLong(structureId));

						if (Validator.isNotNull(ddmStructure)) {
							String structureUuid = ddmStructure.getUuid();

							String value = groupTypeSettingsProperties.get(key);
							
							if(Objects.equals(name,"displayPagePlid")) {
								long plid = GetterUtil.getLong(value);
								Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
								
								if (Validator.isNotNull(layout)) {
									value = String.valueOf(layout.getUuid());
								} else {
									value = "";
								}
							}
							
							JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
							jsonObject.put("key", key);
							jsonObject.put("structureId", structureId);
							jsonObject.put("name", name);
							jsonObject.put("structureUuid", structureUuid);
							jsonObject.put("value", value);

							jsonArray.put(jsonObject);
						}
					}
				}

				json = jsonArray.toJSONString();

				ServletResponseUtil.sendFile(request, response, fileName, json.getBytes(), "application/json");
			} catch (SystemException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		if (Objects.equals(resourceID, "exportSiteRegisters")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			try {
				String computerName = PortalUtil.getComputerName();
				String groupName = themeDisplay.getScopeGroupName();
				String fileName = computerName + "-" + groupName + "-[import-site-registers]-"
						+ simpleDateFormat.format(new Date()) + ".json";

				JSONSerializer jsonSerializer = JSONFactoryUtil.createJSONSerializer();
				List<RegistryEntry> registryEntries = RegistryEntryLocalServiceUtil.findByGroupId(groupId);

				String json = jsonSerializer.serialize(registryEntries);
				ServletResponseUtil.sendFile(request, response, fileName, json.getBytes(), "application/json");
			} catch (SystemException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		if (Objects.equals(resourceID, "exportCalendarDatas")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			try {
				String computerName = PortalUtil.getComputerName();
				String groupName = themeDisplay.getScopeGroupName();
				String fileName = computerName + "-" + groupName + "-[import-calendar-data]-"
						+ simpleDateFormat.format(new Date()) + ".json";

				JSONSerializer jsonSerializer = JSONFactoryUtil.createJSONSerializer();
				List<CalendarData> calendarDatas = CalendarDataLocalServiceUtil.getCalendarDatasByGroupId(groupId);
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

				for (CalendarData calendarData : calendarDatas) {
					long calendarBookingId = calendarData.getCalendarBookingId();
					CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil
							.fetchCalendarBooking(calendarBookingId);
					
					if (Validator.isNotNull(calendarBooking)) {
						JSONObject jsonObject = JSONFactoryUtil
								.createJSONObject(jsonSerializer.serialize(calendarData));
						jsonObject.put("calendarBookingUuid", calendarBooking.getUuid());
						jsonArray.put(jsonObject);
					}

				}
				
				String json = jsonArray.toJSONString();

				ServletResponseUtil.sendFile(request, response, fileName, json.getBytes(), "application/json");
			} catch (SystemException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		if (Objects.equals(resourceID, "exportJournalContents")) {
			_log.info("exportJournalContents START");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			simpleDateFormat.setTimeZone(themeDisplay.getTimeZone());

			int max = ParamUtil.getInteger(resourceRequest, "max");
			long structureId = ParamUtil.getLong(resourceRequest, "structureId");
			String articleId = ParamUtil.getString(resourceRequest, "articleId");
			boolean includeAllDocuments = ParamUtil.getBoolean(resourceRequest, "includeAllDocuments");
			String copyToPath = ParamUtil.getString(resourceRequest, "copyToPath");
			
			
			FileOutputStream fileOut = null;
			ZipOutputStream zos = null;
			File zipFile = null;
			String zipName = "exportJournalContents-" + simpleDateFormat.format(new Date()) + ".zip";
			List<DLFileEntry> dlFileEntries = new ArrayList<DLFileEntry>();

			try {
				DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);

				if (Validator.isNotNull(ddmStructure)) {
					zipName = themeDisplay.getScopeGroup().getFriendlyURL() + "-" + ddmStructure.getName(locale) + "-"
							+ simpleDateFormat.format(new Date()) + ".zip";
				}

				String[] selectedAgreements = new String[] { "Uuid", "ArticleId", "Title", "Description", "Image",
						"UrlTitle", "Categories", "DisplayDate", "ExpirationDate", "CreateDate", "ModifiedDate" };
				Element articlesXML = SAXReaderUtil.createElement("articles");

				List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();

				if (Validator.isNotNull(articleId)) {
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(groupId,
							articleId, 0);
					journalArticles.add(journalArticle);
				} else if (Validator.isNotNull(ddmStructure)) {
					journalArticles = JournalArticleLocalServiceUtil.getArticlesByStructureId(groupId,
							ddmStructure.getStructureId(), -1, -1, null);
				}

				int count = 1; 
				for (JournalArticle journalArticle : journalArticles) {
					try {
						if (JournalArticleLocalServiceUtil.isLatestVersion(groupId, journalArticle.getArticleId(),
								journalArticle.getVersion())) {
							if ((max > 0) && (count > max)) {
								break;
							} else {
								_log.debug("JournaArticle [EXPORT] {urlTitle: "+ journalArticle.getUrlTitle() + "} ("+ count++ + " de  " +journalArticles.size() + ")");
								String articleContent = journalArticle.getContent();
								Map<String, String> articleAgreements = JournalUtil.getArticleAgreements(journalArticle,
										locale, timeZone);

								Document xmlContentDoc = SAXReaderUtil.read(articleContent);
								Element articleElement = xmlContentDoc.getRootElement();
								articleElement.setName("article");

								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(
										groupId, journalArticle.getArticleId(), JournalArticle.class.getName());

								if (Validator.isNotNull(registryEntry)) {
									articleElement.addAttribute("RegistryEntryOldId", registryEntry.getRegistryEntryOldId());
								}

								for (String selectedAgreement : selectedAgreements) {
									String name = selectedAgreement;
									String value = articleAgreements.get(selectedAgreement);
									_log.trace("selectedAgreement" + "{name: " + name + ", value: " + value + "}");

									if (Objects.equals(name, "Description")) {

										Map<String, String> replaces = ToolsUtil.articleReplacesImportsPaths(groupId,
												value, dlFileEntries, includeAllDocuments);

										if (!replaces.isEmpty()) {
											for (Map.Entry<String, String> entry : replaces.entrySet()) {
												String path = entry.getKey();
												String newPath = entry.getValue();

												value = StringUtil.replace(value, path, newPath);
											}
										}
									}

									if (Objects.equals(name, "Image")) {
										value = ToolsUtil.articleReplaceImportPath(groupId, value, dlFileEntries,
												includeAllDocuments);
									}

									articleElement.addAttribute(name, HtmlUtil.escape(value));
								}

								_log.trace("Fields:");
								for (Node nodeDynamicElement : articleElement
										.selectNodes("//dynamic-element[@type='document_library']")) {
									Element dynamicElement = (Element) nodeDynamicElement;

									for (Node nodeDynamicContent : dynamicElement.selectNodes("//dynamic-content")) {
										Element dynamicContent = (Element) nodeDynamicContent;

										String data = dynamicContent.getData().toString();
										String value = "";

										_log.trace("data: " + data);

										if (Validator.isNotNull(data)) {

											if (StringUtil.startsWith(data, "/documents")) {
												_log.trace("isDocument");
												value = ToolsUtil.articleReplaceImportPath(groupId, data, dlFileEntries,
														includeAllDocuments);
											}

											if (ToolsUtil.isJsonObject(data)) {
												_log.trace("isJson");
												value = ToolsUtil.articleReplaceImportPath(groupId, data, dlFileEntries,
														includeAllDocuments);
											}

										}

										if (Validator.isNotNull(value) && !Objects.equals(value, data)) {
											dynamicContent.setText("");
											dynamicContent.addCDATA(value);
										}

									}
								}

								String xmlContent = articleElement.asXML();

								Map<String, String> replaces = ToolsUtil.articleReplacesImportsPaths(groupId,
										xmlContent, dlFileEntries, includeAllDocuments);

								if (!replaces.isEmpty()) {
									for (Map.Entry<String, String> entry : replaces.entrySet()) {
										String path = entry.getKey();
										String newPath = entry.getValue();
										xmlContent = StringUtil.replace(xmlContent, path, newPath);
									}
								}

								Document doc = SAXReaderUtil.read(xmlContent);

								articlesXML.add(doc.getRootElement());
								_log.trace(xmlContent);
							}
						}
					} catch (Exception e) {
						_log.error(e);
					}
				}

				if (Validator.isNotNull(copyToPath)) {
					zipFile = new File(copyToPath + "/" + zipName);
				} else {
					zipFile = FileUtil.createTempFile();
				}
				
				fileOut = new FileOutputStream(zipFile);
				zos = new ZipOutputStream(fileOut);
				Document resultadosXMLDoc = SAXReaderUtil.createDocument(articlesXML);
				
				byte[] bytes = resultadosXMLDoc.asXML().getBytes();

				zos.putNextEntry(new ZipEntry("articles.xml"));
				zos.write(bytes);
				zos.closeEntry();

				_log.debug("dlFileEntries: " + dlFileEntries.size());
				String folderName = "files/";
				zos.putNextEntry(new ZipEntry(folderName));
				zos.closeEntry();
				int index = 0;
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

				for (DLFileEntry dlFileEntry : dlFileEntries) {
					_log.debug("DLFileEntry [EXPORT] {title: " + dlFileEntry.getTitle()+ "} ("+ index++ + " de  " + dlFileEntries.size() + ")");
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
					jsonObject.put("uuid", dlFileEntry.getUuid());
					jsonObject.put("fileEntryId", dlFileEntry.getFileEntryId());
					jsonObject.put("title", dlFileEntry.getTitle());
					jsonArray.put(jsonObject);
					long dlFileEntryId = dlFileEntry.getFileEntryId();
					String extension = dlFileEntry.getExtension();
					String fileName = folderName + dlFileEntryId + "." + extension;
					zos.putNextEntry(new ZipEntry(fileName));
					zos.write(FileUtil.getBytes(dlFileEntry.getContentStream()));
					zos.closeEntry();

				}

				String files = jsonArray.toJSONString();
				bytes = files.getBytes();
				zos.putNextEntry(new ZipEntry(folderName + "files.json"));
				zos.write(bytes);
				zos.closeEntry();

			} catch (SystemException e) {
				_log.error(e);
			} catch (IOException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			} finally {
				if (Validator.isNotNull(zos)) {
					zos.close();
				}
				if (Validator.isNotNull(fileOut)) {
					fileOut.close();
				}
				if (Validator.isNotNull(zipFile)) {
					String contentType = MimeTypesUtil.getContentType(zipName);
					if (Validator.isNull(copyToPath)) {
						ServletResponseUtil.sendFile(request, response, zipName, FileUtil.getBytes(zipFile),contentType);
					}
				}
			}
			_log.info("exportJournalContents END");
		}

		if (Objects.equals(resourceID, "downloadFile")) {
			PortletPreferences portletPreferences = resourceRequest.getPreferences();
			boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));

			// Without scope preferences the company-wide portal preferences are used
			if (!scopePreferences) {
				portletPreferences = PortalPreferencesLocalServiceUtil
						.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			}

			String logsPath = portletPreferences.getValue("logsPath", "");

			String logName = ParamUtil.getString(resourceRequest, "logName");
			String filePath = logsPath + ImportsWebPortletKeys.SEPARATOR + logName;
			File file = new File(filePath);

			if (Validator.isNotNull(filePath)) {
				if (file.isFile() && filePath.length() > 0
						&& isWithinFolder(logsPath + ImportsWebPortletKeys.SEPARATOR, file)) {
					InputStream is = new FileInputStream(file);
					String contentType = MimeTypesUtil.getContentType(logName);
					ServletResponseUtil.sendFile(request, response, logName, is, contentType);
				}
			}

		}

		if (Objects.equals(resourceID, "downloadPortalPreferences")) {
			PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil
					.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

			try {
				Enumeration<String> preferences = portalPreferences.getNames();
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

				while (preferences.hasMoreElements()) {
					String key = preferences.nextElement();
					jsonObject.put(key, portalPreferences.getValue(key, ""));
				}

				String fileName = PortalUtil.getComputerName() + "-" + themeDisplay.getScopeGroup().getDescriptiveName()
						+ "-[import-portal-preferences]-" + DateUtil.getCurrentDate("yyyyMMddhhmm", locale) + ".json";

				ServletResponseUtil.sendFile(request, response, fileName, jsonObject.toString(4).getBytes());

			} catch (JSONException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}

		}

		if (Objects.equals(resourceID, "downloadScopePreferences")) {
			PortletPreferences portalPreferences = resourceRequest.getPreferences();

			try {
				Enumeration<String> preferences = portalPreferences.getNames();
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

				while (preferences.hasMoreElements()) {
					String key = preferences.nextElement();
					jsonObject.put(key, portalPreferences.getValue(key, ""));
				}

				String fileName = PortalUtil.getComputerName() + "-" + themeDisplay.getScopeGroup().getDescriptiveName()
						+ "-[import-scope-preferences]-" + DateUtil.getCurrentDate("yyyyMMddhhmm", locale) + ".json";

				ServletResponseUtil.sendFile(request, response, fileName, jsonObject.toString(4).getBytes());

			} catch (JSONException e) {
				_log.error(e);
			} catch (PortalException e) {
				_log.error(e);
			}
		}

		if (Objects.equals(resourceID, "downloadWordpressFileLog")) {
			PortletPreferences portletPreferences = resourceRequest.getPreferences();

			String wordpressLogsPath = portletPreferences.getValue("wordpressLogsPath", "");

			String logName = ParamUtil.getString(resourceRequest, "logName");
			String filePath = wordpressLogsPath + ImportsWebPortletKeys.SEPARATOR + logName;
			File file = new File(filePath);

			if (Validator.isNotNull(filePath)) {
				if (file.isFile() && filePath.length() > 0
						&& isWithinFolder(wordpressLogsPath + ImportsWebPortletKeys.SEPARATOR, file)) {
					InputStream is = new FileInputStream(file);
					String contentType = MimeTypesUtil.getContentType(logName);
					ServletResponseUtil.sendFile(request, response, logName, is, contentType);
				}
			}

		}

	}

}
