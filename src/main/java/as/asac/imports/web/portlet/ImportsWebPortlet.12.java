package as.asac.imports.web.portlet;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.ExpandoUtil;
import as.asac.imports.web.util.LayoutUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;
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

	private static File _getBackupFile(
			String importPath, String backupFolderName, String fileName)
		throws IOException {

		File baseDir = new File(importPath + ImportsWebPortletKeys.SEPARATOR).getCanonicalFile();
		File file = new File(importPath + ImportsWebPortletKeys.SEPARATOR + backupFolderName + fileName).getCanonicalFile();

		if (!file.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Invalid backup folder name: " + backupFolderName);
		}

		return file;
	}

	@ProcessAction(name = "saveConfigBackup")
	public void saveConfigBackup(
			ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.trace("saveConfigBackup");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		Locale locale = themeDisplay.getLocale();

		themeDisplay.getPortletDisplay().getId();

		String structureIds = ParamUtil.getString(actionRequest, "structureIds");
		String templateIds = ParamUtil.getString(actionRequest, "templateIds");
		String backupFolderName = ParamUtil.getString(
			actionRequest, "backupFolderName", "");
		String cmd = ParamUtil.getString(actionRequest, "cmd", "");

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		String importPath = portletPreferences.getValue("importPath", "");

		// Company-level portal preferences (owner type 1)
		PortletPreferences portalPreferences = PortalPreferencesLocalServiceUtil.getPreferences(
			themeDisplay.getCompanyId(), 1);

		if (_log.isTraceEnabled()) {
			_log.trace("structureIds: " + structureIds);
			_log.trace("backupFolderName: " + templateIds);
			_log.trace("backup: " + backupFolderName);
		}

		try {

			portletPreferences.setValue(backupFolderName, "true");

			String select = ParamUtil.getString(actionRequest, backupFolderName + "[select]");

			if (Objects.equals(cmd, "menus")) {

				if (Objects.equals(select, "backup")) {

					String menus = new String(FileUtil.getBytes(_getBackupFile(importPath, backupFolderName, ImportsWebPortletKeys.IMPORT_MENUS)));

					LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, menus, portletPreferences);

				}

				if (Objects.equals(select, "custom")) {

					String layoutSetPublicMenus = ParamUtil.getString(actionRequest, backupFolderName + "[layoutSetPublicMenus]");

					portletPreferences.setValue(backupFolderName + "[layoutSetPublicMenus]", layoutSetPublicMenus);

					if (Validator.isNotNull(layoutSetPublicMenus)) {
						LayoutUtil.buildLayoutSetMenus(groupId, userId, locale, layoutSetPublicMenus, portletPreferences);
					}

				}

			}

			if (Objects.equals(cmd, "expandos")) {

				if (Objects.equals(select, "backup")) {

					String jsonContent = new String(FileUtil.getBytes(_getBackupFile(importPath, backupFolderName, ImportsWebPortletKeys.IMPORT_EXPANDO)));

					ExpandoUtil.loadCustomAttributes(groupId, jsonContent);

				}

				if (Objects.equals(select, "custom")) {

					String layoutCustomFields = ParamUtil.getString(actionRequest, backupFolderName + "[layoutCustomFields]");

					portletPreferences.setValue(backupFolderName + "[layoutCustomFields]", layoutCustomFields);

					if (Validator.isNotNull(layoutCustomFields)) {
						ExpandoUtil.loadCustomAttributes(groupId, layoutCustomFields);
					}

				}

			}

			if (Objects.equals(cmd, "structures")) {

				for (String structureId : StringUtil.split(structureIds)) {

					String key = structureId;

					String image = ParamUtil.getString(actionRequest, key + "[image]");
					String[] titles = ParamUtil.getStringValues(actionRequest, key + "[title]");
					String description = ParamUtil.getString(actionRequest, key + "[description]");
					String templateId = ParamUtil.getString(actionRequest, key + "[templateId]");
					String categories = ParamUtil.getString(actionRequest, key + "[categories]");

					if (_log.isTraceEnabled()) {

						_log.trace("structureId: " + structureId);
						_log.trace("image: " + image);
						_log.trace("titles: " + StringUtil.merge(titles));
						_log.trace("description: " + description);
						_log.trace("templateId: " + templateId);
						_log.trace("categories: " + categories);

					}

					portalPreferences.setValue(key, "true");
					portalPreferences.setValue(key + "[image]", image);
					portalPreferences.setValue(key + "[title]", StringUtil.merge(titles));
					portalPreferences.setValue(key + "[description]", description);
					portalPreferences.setValue(key + "[templateId]", templateId);
					portalPreferences.setValue(key + "[categories]", categories);

				}

				for (String templateId : StringUtil.split(templateIds)) {

					String key = templateId + "[script]";

					String value = ParamUtil.getString(actionRequest, key);

					portalPreferences.setValue(key, value);

				}

				portalPreferences.store();

			}

			portletPreferences.store();

		}
		catch (ReadOnlyException | ValidatorException | IOException e) {
			_log.error(e);
		}

		actionResponse.setRenderParameter("mvcPath", "/tabs/site/config.jsp");
		actionResponse.setRenderParameter("backupFolderName", backupFolderName);

	}

	@ProcessAction(name = "updateDLFileEntryTitles")
	public void updateDLFileEntryTitles(
			ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.info("updateDLFileEntryTitles");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		themeDisplay.getUserId();
		long groupId = themeDisplay.getScopeGroupId();
		themeDisplay.getCompanyId();
		themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();

		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		String testFileTitle = ParamUtil.getString(actionRequest, "testFileTitle");

		String expando = ParamUtil.getString(actionRequest, "expando");

		String updateDLFileEntryTitlesText = ParamUtil.getString(actionRequest, "updateDLFileEntryTitlesText");
		File updateDLFileEntryTitlesFile = uploadRequest.getFile("updateDLFileEntryTitlesFile");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.debug("updateDLFileEntryTitlesText: " + StringUtil.shorten(updateDLFileEntryTitlesText));
		_log.debug("update: " + update);

		String[] lines = new String[0];

		if (Validator.isNotNull(updateDLFileEntryTitlesFile) && updateDLFileEntryTitlesFile.length() > 0) {

			try {

				BufferedReader reader = new BufferedReader(new FileReader(updateDLFileEntryTitlesFile));

				for (String line = reader.readLine(); line != null; line = reader.readLine()) {

					_log.debug(line);

					lines = (String[]) ArrayUtil.append(lines, line);

				}

				reader.close();

			}
			catch (IOException e) {
				_log.error(e);
			}

		} else {

			lines = StringUtil.split(updateDLFileEntryTitlesText, "\r\n");

		}

		int total = lines.length;
		int count = 1;

		_log.debug("total: " + total);

		for (String line : lines) {

			if (Validator.isNull(line)) {
				continue;
			}

			String counter = " (" + count + " de " + total + ")";

			try {

				String[] data = StringUtil.split(line, "\t");
				String fileTitle = data[0];
				String title = data[1];

				if ((Validator.isNotNull(testFileTitle)) && (Objects.equals(testFileTitle, fileTitle) == false)) {
					continue;
				}

				_log.debug("fileTitle: " + fileTitle);
				_log.debug("title: " + title);

				if (Validator.isNull(title)) {
					continue;
				}

				DLFileEntry dlFileEntry = DLFileEntryUtil.getDLFileEntryByGroupIdAndFileName(groupId, fileTitle);

				if (Validator.isNotNull(dlFileEntry)) {

					if (Validator.isNotNull(expando)) {

						boolean hasExpando = dlFileEntry.getExpandoBridge().hasAttribute(expando);

						if (hasExpando) {

							if (update) {

								_log.info("dlFileEntry [EXPANDO UPDATE]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

								HashMap<Locale, String> titleLocalized = new HashMap<Locale, String>();

								titleLocalized = (HashMap<Locale, String>)dlFileEntry.getExpandoBridge().getAttribute(expando);
								titleLocalized.put(locale, title);

								dlFileEntry.getExpandoBridge().setAttribute(expando, titleLocalized);

							} else {

								_log.info("dlFileEntry [EXPANDO -]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

							}

						} else {

							_log.info("dlFileEntry [EXPANDO NOT FOUND]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

						}

					} else {

						dlFileEntry.setTitle(title);

						if (update) {

							_log.info("dlFileEntry [UPDATE]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

							DLFileEntryLocalServiceUtil.updateDLFileEntry(dlFileEntry);

						} else {

							_log.info("dlFileEntry [-]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

						}

					}

				} else {

					_log.info("dlFileEntry [NOT FOUND]: {fileTitle: " + fileTitle + ", title: " + title + "}" + counter);

				}

				count++;

			} catch (Exception e) {
				_log.error(e);
			}

		}

		actionResponse.setRenderParameter("navigation", "tools");

	}

	@ProcessAction(name = "updateCalendarBookingAddressToAdressName")
	public void updateCalendarBookingAddressToAdressName(
			ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.debug("updateCalendarBookingAddressToAdressName");

		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();

		PortalUtil.getUploadPortletRequest(actionRequest);

		long calendarBookingId = ParamUtil.getLong(actionRequest, "calendarBookingId");
		long calendarId = ParamUtil.getLong(actionRequest, "calendarId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		if (_log.isDebugEnabled()) {

			_log.debug("calendarBookingId: " + calendarBookingId);
			_log.debug("update: " + update);

		}

		List<CalendarBooking> calendarBookings = new ArrayList<CalendarBooking>();

		if (Validator.isNotNull(calendarBookingId)) {
			CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);
			if (Validator.isNotNull(calendarBooking)) {
				calendarBookings.add(calendarBooking);
			}
		} else {
			calendarBookings = CalendarBookingLocalServiceUtil.getCalendarBookings(calendarId);
		}

		int total = calendarBookings.size();
		int count = 1;

		for (CalendarBooking calendarBooking : calendarBookings) {

			String counter = " (" + count + " de " + total + ")";

			CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());

			if (Validator.isNotNull(calendarData)) {

				String address = calendarData.getAddress();

				calendarData.setAddressName(address);
				calendarData.setAddress("");

				if (update) {

					_log.info("calendarBooking [UPDATE]: {calendarBookingId: " + calendarBooking.getCalendarBookingId() + ", title: " + calendarBooking.getTitle(locale) + "} " + counter);

					CalendarDataLocalServiceUtil.updateCalendarData(calendarData);

				} else {

					_log.info("calendarBooking [-]: {calendarBookingId: " + calendarBooking.getCalendarBookingId() + ", title: " + calendarBooking.getTitle(locale) + "} " + counter);

				}

				count++;

			}

		}

		actionResponse.setRenderParameter("navigation", "tools");

	}

}
