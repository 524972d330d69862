/*
 * Imports calendars from JSON records into a site, and provides helpers that fetch or create a
 * group's CalendarResource and its calendars. importCalendarJSON maps the record's old user
 * through the registry and accepts only calendars whose resource belongs to a Group. It then makes
 * sure the group's resource exists through buildGroupCalendarResource. It adds the calendar only
 * when no registry entry maps its old calendarId, and writes a registry entry for each new
 * calendar so that a rerun skips it. PortalExceptions are appended to the shared
 * ImportsUtil.importErrors list and produce null. The other helpers find the resource by the Group
 * class name id with the group id as primary key.
 */
package as.asac.imports.web.util;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;

import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.calendar.service.CalendarResourceLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The Class CalendarUtil.
 *
 */
public class CalendarUtil {
	
	private static Log _log = LogFactoryUtil.getLog(CalendarUtil.class);
	
	/**
	 * Import calendar JSON.
	 *
	 * @param groupId the group id
	 * @param calendarObj the calendar obj
	 * @param serviceContext the service context
	 * @return the calendar
	 */
	public static Calendar importCalendarJSON(long companyId, long groupId, long companyGroupId, long scopeUserId, long defaultCalendarId, TimeZone timeZone, Locale locale, String languageId, JSONObject calendarObj, String liferayVersion, int count, int total, ServiceContext serviceContext) {
		
    // Registry lookups search both the target group and the company group.
    long[] groupIds = { groupId, companyGroupId } ;

	  String calendarId = calendarObj.getString("calendarId");
		long calendarResourceId = calendarObj.getLong("calendarResourceId");
		long userId = calendarObj.getLong("userId");
		long modifiedDateTime = calendarObj.getLong("modifiedDate");
		long createDateTime = calendarObj.getLong("createDate");
		String nameCurrentValue = calendarObj.getString("nameCurrentValue");
		int color = calendarObj.getInt("color");
		String descriptionCurrentValue = calendarObj.getString("descriptionCurrentValue");
		boolean defaultCalendar = calendarObj.getBoolean("defaultCalendar");
		String description = calendarObj.getString("description");
		String calendarResourceClassName = calendarObj.getString("calendarResourceClassName");
		String name = calendarObj.getString("name");
		String calendarResourceClassNameId = calendarObj.getString("calendarResourceClassNameId");
		String uuid = calendarObj.getString("uuid");

		String timeZoneId = calendarObj.getString("timeZoneId");

		if (_log.isTraceEnabled()) {
			_log.trace("calendarId: " + calendarId);
		}

		User user = (User)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, String.valueOf(userId), User.class.getName());

		// If the old user id maps to an imported user, that user owns the calendar; otherwise
		// ownership falls back to scopeUserId.
		if (Validator.isNotNull(user)) {
			userId = user.getUserId();
		}
		else {
			userId = scopeUserId;
		}

		// Quito los atributos style para que no de problemas al copiar los recursos
		description = StringUtil.stripBetween(description,"style=\"", "\"");

		// The name and description strings are turned into per-locale maps for addCalendar.
		Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);		

		Date createDate = Validator.isNotNull(createDateTime) ? DateUtil.newDate(createDateTime) : null;
		Date modifiedDate = Validator.isNotNull(modifiedDateTime)? DateUtil.newDate(modifiedDateTime) : null;

		String className = ClassNameUtil.convertClassName(calendarResourceClassName);

		// Calendars whose resource is not a Group, for example a user's personal calendar, are
		// dropped with null and no error entry.
		if (!Objects.equals(className, Group.class.getName())) {
			return null;
		}

		try	{
				// Primero se comprueba si ya existe el calendario para ese espacio, con su respectivo recurso de calendario
				CalendarResource calendarResource = buildGroupCalendarResource(userId, groupId, locale, serviceContext);

				// Without a calendar resource the calendar cannot be attached, so null is
				// returned.
				if (!Validator.isNotNull(calendarResource)) {
					return null;
				}

				
		    // Búsqueda por clave original en registry
		    Calendar calendar = (Calendar)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, calendarId, Calendar.class.getName());
					
				// A calendar already mapped in the registry is returned as it is; its name, color
				// and other fields are not updated from the record.
				if (Validator.isNull(calendar)) {

					// count is a copy of the caller's value, so the increment only affects this
					// message: count 4 and total 10 log "5 de 10".
					_log.debug("Importando calendario [NEW]: {name: " + name + "} (" + ++count + " de " + total + ")");
					
					boolean enableComments = false;
					boolean enableRatings = false;
					
					// Comments and ratings are turned off; time zone id, color and the default
					// flag come from the record rather than the timeZone parameter.
					calendar = CalendarLocalServiceUtil.addCalendar(userId, groupId, calendarResource.getCalendarResourceId(), nameMap, descriptionMap, timeZoneId, color, defaultCalendar, enableComments, enableRatings, serviceContext);
							
	        // The registry type settings keep the record's original uuid, name and calendarId,
	        // together with the resolved owner id.
	        UnicodeProperties typeSettings = new UnicodeProperties();
	        typeSettings.setProperty("uuid", uuid);
	        typeSettings.setProperty("name", name);
	        typeSettings.setProperty("calendarId", calendarId);
	        typeSettings.setProperty("userId", String.valueOf(userId));

	        // The registry entry maps the old calendarId to the new calendar id and uuid, which is
	        // what the lookup above finds on the next import.
	        RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, calendarId, String.valueOf(calendar.getCalendarId()), calendar.getCalendarId(), calendar.getUuid(), Calendar.class.getName(), typeSettings.toString(), serviceContext);
	        
				} else {
					// Si ya existe, por ahora dejo el que tengo
					_log.debug("Importando calendario [-]: {name: " + name + "} (" + ++count + " de " + total + ")");
				}

				return calendar;
		}
		catch (PortalException e)	{
			
      // The error entry identifies the calendar by its name, with the exception message as detail.
      String message = "{name: " + name + "}";
      ImportError importError = new ImportError(ImportError.ERROR, Calendar.class.getName(), message, e.getMessage());
      ImportsUtil.importErrors.add(importError);
      
      _log.error(importError);
		}

		return null;
	}
	
	/**
	 * Builds the group calendar resource.
	 *
	 * @param userId the user id
	 * @param groupId the group id
	 * @param locale the locale
	 * @param serviceContext the service context
	 * @return the calendar resource
	 * @throws PortalException the portal exception
	 */
	public static CalendarResource buildGroupCalendarResource(
			long userId, long groupId, Locale locale, ServiceContext serviceContext)
			throws PortalException {

			long classNameId = PortalUtil.getClassNameId(Group.class);
			long classPK = groupId;

			// The resource's name and description maps are built from the group's descriptive name
			// and description in the given locale.
			Group group = GroupLocalServiceUtil.fetchGroup(groupId);

			// Names
			Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(group.getDescriptiveName(locale));

			//Descriptions
			Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(group.getDescription(locale));

			String code = "";

			boolean active = true;

			// An existing resource is returned unchanged; one is only created when none exists,
			// active, with an empty class uuid and code.
			CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(classNameId, classPK);

			if (Validator.isNull(calendarResource)) {
					_log.trace("Creando Calendario: " + nameMap.get(locale));
					calendarResource = CalendarResourceLocalServiceUtil.addCalendarResource(
							userId, groupId, classNameId, classPK, "", code,
							nameMap, descriptionMap, active, serviceContext);

			}

			return calendarResource;
	}

/**
 * Builds the default calendar.
 *
 * @param userId the user id
 * @param groupId the group id
 * @param locale the locale
 * @param timeZone the time zone
 * @param serviceContext the service context
 * @return the calendar
 * @throws PortalException the portal exception
 */
	public static Calendar buildDefaultCalendar(long userId, long groupId, Locale locale, TimeZone timeZone, ServiceContext serviceContext) throws PortalException {
			// The result depends on whether the group's resource already exists: a new resource
			// gets a new default calendar, while an existing one returns its current default
			// calendar.
			Calendar calendar = null;

			long classNameId = PortalUtil.getClassNameId(Group.class);
			long classPK = groupId;

			Group group = GroupLocalServiceUtil.fetchGroup(groupId);

			// Names
			Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(group.getDescriptiveName(locale));

			//Descriptions
			Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(group.getDescription(locale));

			String code = "";

			boolean active = true;

			boolean defaultCalendar = true;

			CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(classNameId, classPK);

			if (Validator.isNull(calendarResource)) {
					_log.trace("Creando Calendario: " + nameMap.get(locale));
					calendarResource = CalendarResourceLocalServiceUtil.addCalendarResource(
							userId, groupId, classNameId, classPK, "", code,
							nameMap, descriptionMap, active, serviceContext);

					// A calendar created here has comments and ratings turned off, a fixed color
					// and the given time zone's id, and is flagged as default.
					boolean enableComments = false;
					boolean enableRatings = false;

					int color = 14247526;
					String timeZoneId =timeZone.getID();

					calendar = CalendarLocalServiceUtil.addCalendar(userId, groupId, calendarResource.getCalendarResourceId(), nameMap, descriptionMap, timeZoneId, color, defaultCalendar, enableComments, enableRatings, serviceContext);
			}
			else {
					// No calendar is created for an existing resource, even if the record lacks
					// one; its own default calendar is returned.
					calendar = calendarResource.getDefaultCalendar();
					_log.trace("Recuperando Calendario por defecto: " + calendar.getName(locale));
			}

			return calendar;
	}

	/**
	 * Returns null when the group has no calendar resource, and otherwise that resource's default
	 * calendar.
	 */
	public static Calendar getDefaultCalendar(long groupId) throws PortalException	{
		Calendar calendar = null;

		long classNameId = PortalUtil.getClassNameId(Group.class);
		long classPK = groupId;

		CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(classNameId, classPK);
		
		if (Validator.isNotNull(calendarResource)) {
				calendar = calendarResource.getDefaultCalendar();
		}
		
		return calendar;
	}

	/**
	 * Returns an empty list when the group has no calendar resource; otherwise the list comes from
	 * the resource.
	 */
	public static List<Calendar> getCalendarsByGroupId(long groupId) throws PortalException	{
		List<Calendar> calendars = new ArrayList<Calendar>();
		
		long classNameId = PortalUtil.getClassNameId(Group.class);
		long classPK = groupId;

		CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(classNameId, classPK);
				
		if (Validator.isNotNull(calendarResource)) {
		  calendars = calendarResource.getCalendars();
		}
		
		return calendars;
	}	

	
}
