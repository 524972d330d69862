package as.asac.imports.web.portlet;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.Validator;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.ProcessAction;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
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

	@ProcessAction(name = "updateCalendarBookingsTimeZoneGMT1GMT0")
	public static void updateCalendarBookingsTimeZoneGMT1GMT0(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

		_log.info("updateCalendarBookingsTimeZoneGMT1GMT0 START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");

		Locale locale             = themeDisplay.getLocale();
		long groupId              = themeDisplay.getScopeGroupId();
		themeDisplay.getCompanyId();
		themeDisplay.getCompanyGroupId();
		themeDisplay.getUserId();
		PortalUtil.getSiteDefaultLocale(groupId);


		String groupClassName = Group.class.getName();
		ClassNameLocalServiceUtil.getClassNameId(groupClassName);
		long groupClassPK     = groupId;

		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd");

		new ServiceContext();

		Date currentDate = new Date();
		Date date = ParamUtil.getDate(actionRequest, "date", dateFormat, currentDate);

		long calendarBookingId = ParamUtil.getLong(actionRequest, "calendarBookingId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		List<CalendarBooking> calendarBookings = new ArrayList<>();

		if (Validator.isNotNull(calendarBookingId)) {
			CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);

			if (Validator.isNotNull(calendarBooking)) {
				calendarBookings.add(calendarBooking);
			}
		} else {
			List<RegistryEntry> registryEntries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, CalendarBooking.class.getName());

			for (RegistryEntry registryEntry : registryEntries) {
				Date createDate = registryEntry.getCreateDate();
				if (!createDate.after(date) && !DateUtils.isSameDay(createDate, date)) {
					continue;
				}

				CalendarBooking calendarBooking = (CalendarBooking) RegistryEntryUtil.getEntityObject(registryEntry, CalendarBooking.class.getName());


				if (Validator.isNotNull(calendarBooking)) {
					calendarBookings.add(calendarBooking);
				}
			}
		}

		TimeZone timeZoneGMT1 = TimeZoneUtil.getTimeZone("Europe/Paris");

		int total   = calendarBookings.size();
		int counter = 1;

		for (CalendarBooking calendarBooking : calendarBookings) {

			String _counter = " (" + counter + " de " + total + ")";

			Calendar calendarStart = CalendarFactoryUtil.getCalendar();
			Calendar calendarEnd   = CalendarFactoryUtil.getCalendar();

			calendarStart.setTimeInMillis(calendarBooking.getStartTime());
			calendarEnd.setTimeInMillis(calendarBooking.getEndTime());

			boolean inDaylightTimeStart = timeZoneGMT1.inDaylightTime(calendarStart.getTime());
			boolean inDaylightTimeEnd   = timeZoneGMT1.inDaylightTime(calendarEnd.getTime());

			calendarStart.add(Calendar.HOUR_OF_DAY, inDaylightTimeStart ? 2 : 1);
			calendarEnd.add(Calendar.HOUR_OF_DAY, inDaylightTimeEnd ? 2 : 1);

			String recurrencePRE = "";
			String recurrencePOS = "";

			if (calendarBooking.isRecurring()) {

				recurrencePRE = StringUtil.extractLast(calendarBooking.getRecurrence(), "RRULE:");

				if (StringUtils.contains(recurrencePRE, "FREQ=MONTHLY") && StringUtils.contains(recurrencePRE, ";BYDAY=")) {

					String[] recurrenceUpdate = new String[0];

					String[] params = StringUtil.split(recurrencePRE, ";");
					for (String param : params) {

						String[] entry = StringUtil.split(param, "=");
						String key   = entry[0];
						String value = entry[1];

						if (Objects.equals(key, "BYDAY")) {
							String[] days = StringUtil.split(value, ",");
							String[] dayUpdates = new String[0];

							for (String day : days) {
								String dayUpdate = day;
								boolean change = false;

								if (!change && StringUtils.contains(dayUpdate, "MO")) {

									// BYDAY=-1MO
									// BYDAY=-1TU
									dayUpdate = StringUtil.replace(dayUpdate, "MO", "TU");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "TU")) {
									dayUpdate = StringUtil.replace(dayUpdate, "TU", "WE");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "WE")) {
									dayUpdate = StringUtil.replace(dayUpdate, "WE", "TH");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "TH")) {
									dayUpdate = StringUtil.replace(dayUpdate, "TH", "FR");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "FR")) {
									dayUpdate = StringUtil.replace(dayUpdate, "FR", "SA");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "SA")) {
									dayUpdate = StringUtil.replace(dayUpdate, "SA", "SU");
									change = true;
								}
								if (!change && StringUtils.contains(dayUpdate, "SU")) {
									dayUpdate = StringUtil.replace(dayUpdate, "SU", "MO");
									change = true;
								}

								dayUpdates = (String[]) ArrayUtil.append(dayUpdates, dayUpdate);
							}
							String updateParam = "BYDAY=";
							updateParam += StringUtil.merge(dayUpdates, ",");

							recurrenceUpdate = (String[]) ArrayUtil.append(recurrenceUpdate, updateParam);

						} else {
							recurrenceUpdate = (String[]) ArrayUtil.append(recurrenceUpdate, param);
						}
					}

					recurrencePOS = "RRULE:";
					recurrencePOS += StringUtil.merge(recurrenceUpdate, ";");

					calendarBooking.setRecurrence(recurrencePOS);

				}
			}

			if (update) {
				calendarBooking.setStartTime(calendarStart.getTimeInMillis());
				calendarBooking.setEndTime(calendarEnd.getTimeInMillis());

				CalendarBookingLocalServiceUtil.updateCalendarBooking(calendarBooking);

				_log.info("calendarBooking [UPDATE] {" +
						"calendarBookingId: " + calendarBookingId +
						", title: " + calendarBooking.getTitle(locale) +
						", calendarStart: " + calendarStart.getTime() +
						", calendarEnd: " + calendarEnd.getTime() +
						", recurrencePRE: " + recurrencePRE +
						", recurrencePOS: " + (Validator.isNotNull(calendarBooking.getRecurrence()) ? calendarBooking.getRecurrence() : "") +
						"}" + _counter);
			} else {
				_log.info("calendarBooking [-] {" +
						"calendarBookingId: " + calendarBookingId +
						", title: " + calendarBooking.getTitle(locale) +
						", calendarStart: " + calendarStart.getTime() +
						", calendarEnd: " + calendarEnd.getTime() +
						", recurrencePRE: " + recurrencePRE +
						", recurrencePOS: " + (Validator.isNotNull(calendarBooking.getRecurrence()) ? calendarBooking.getRecurrence() : "") +
						"}" + _counter);
			}

			counter++;

		}

		_log.info("updateCalendarBookingsTimeZoneGMT1GMT0 END");

		actionResponse.setRenderParameter("navigation", "tools");
	}

	@ProcessAction(name = "importCalendarDatas")
	public void importCalendarDatas(ActionRequest actionRequest, ActionResponse actionResponse) {

		_log.info("importCalendarDatas START");

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long groupId   = themeDisplay.getScopeGroupId();
		themeDisplay.getUserId();
		themeDisplay.getUser().getScreenName();
		themeDisplay.getUser().getUuid();

		//Retrieve the uploaded file
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		String json = "";

		long formCalendarBookingId  = ParamUtil.getLong(actionRequest, "calendarBookingId");
		uploadRequest.getFileName("jsonFile");
		boolean update    = ParamUtil.getBoolean(actionRequest, "update");

		try {
			ServiceContext serviceContext       = ServiceContextFactory.getInstance(actionRequest);

			File jsonFile = uploadRequest.getFile("jsonFile");
			if (Validator.isNotNull(jsonFile)  && (jsonFile.length() > 0)) {
				json = IOUtils.toString(FileUtil.getBytes(jsonFile));
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(json);

				int total = jsonArray.length();
				String _counter;

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					_counter = " (" + i + " de " + total + ")";

					String calendarDataUuid     = jsonObject.getString("uuid");
					jsonObject.getLong("calendarDataId");
					jsonObject.getLong("groupId");
					long calendarBookingId      = jsonObject.getLong("calendarBookingId");
					long calendarDataCreateDate = jsonObject.getLong("createDate");
					long calendarDataModifiedDate = jsonObject.getLong("modifiedDate");
					jsonObject.getLong("userId");
					String calendardataUserName = jsonObject.getString("userName");
					String calendarBookingUuid  = jsonObject.getString("calendarBookingUuid");
					String calendarDataSummary  = jsonObject.getString("summary");
					String calendarDataSchedule = jsonObject.getString("schedule");
					String calendarDataImageUuid= jsonObject.getString("imageUuid");
					String calendarDataAddress  = jsonObject.getString("address");
					String calendarDataAddressName = jsonObject.getString("addressName");
					String calendarDataAddressDescription = jsonObject.getString("addressDescription");
					String calendarDataLatitude = jsonObject.getString("latitude");
					String calendarDataLongitude= jsonObject.getString("longitude");
					String calendarDataTypeSettings = jsonObject.getString("typeSettings");

					CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingUuid, groupId);

					if (Validator.isNotNull(calendarBooking)) {
						if (!Validator.isNotNull(formCalendarBookingId) || Objects.equals(formCalendarBookingId, calendarBookingId)) {

							if (_log.isTraceEnabled()) {
								_log.trace("calendarBookingId: " + calendarBookingId);
								_log.trace("calendarBookingUuid: " + calendarBookingUuid);

								_log.trace("imageUuid: " + calendarDataImageUuid);
							}

							if (update) {

								CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());
								if (Validator.isNull(calendarData)) {

									long calendarDataNewId = CounterLocalServiceUtil.increment(CalendarData.class.getName());
									calendarData = CalendarDataLocalServiceUtil.createCalendarData(calendarDataNewId);
									calendarData.setNew(true);
								}

								calendarData.setUuid(calendarDataUuid);
								calendarData.setCalendarBookingId(calendarBooking.getCalendarBookingId());
								calendarData.setSummary(calendarDataSummary);
								calendarData.setSchedule(calendarDataSchedule);
								calendarData.setAddress(calendarDataAddress);
								calendarData.setAddressDescription(calendarDataAddressDescription);
								calendarData.setAddressName(calendarDataAddressName);
								calendarData.setImageUuid(calendarDataImageUuid);
								calendarData.setLatitude(calendarDataLatitude);
								calendarData.setLongitude(calendarDataLongitude);
								calendarData.setTypeSettings(calendarDataTypeSettings);
								calendarData.setCreateDate(new Date(calendarDataCreateDate));
								calendarData.setModifiedDate(new Date(calendarDataModifiedDate));

								User calendarDataUser = (User) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {groupId}, "screenName", calendardataUserName, User.class.getName());
								if (Validator.isNotNull(calendarDataUser)) {
									serviceContext.setUserId(calendarDataUser.getUserId());
								}

								if (calendarData.isNew()) {

									_log.info("calendarData [NEW] {" +
											"calendarBookingId (Old): " + calendarBookingId +
											", calendarBookingId (New): " + calendarBooking.getCalendarBookingId() +
											"}" + _counter);

									CalendarDataLocalServiceUtil.addCalendarData(calendarData, serviceContext);
								} else {

									_log.info("calendarData [UPDATE] {" +
											"calendarBookingId (Old): " + calendarBookingId +
											", calendarBookingId (New): " + calendarBooking.getCalendarBookingId() +
											"}" + _counter);

									CalendarDataLocalServiceUtil.updateCalendarData(calendarData, serviceContext);
								}
							} else {

								_log.info("calendarData [-] {" +
										"calendarBookingId: " + calendarBookingId +
										"}" + _counter);
							}
						}
					} else {
						_log.debug("CalendarBooking [NOT FOUND] {" +
								"calendarBookingId: " + calendarBookingId +
								", calendarBookingUuid: " + calendarBookingUuid +
								"}" + _counter);
					}
				}
			}
		} catch (IOException e) {
			_log.error(e);
		} catch (JSONException e) {
			_log.error(e);
		} catch (PortalException e) {
			_log.error(e);
		}

		_log.info("importCalendarDatas END");

		actionResponse.setRenderParameter("navigation", "tools");
	}
}
