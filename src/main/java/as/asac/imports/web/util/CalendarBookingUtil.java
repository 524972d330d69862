/*
 * Imports calendar bookings into the portal calendar from three inputs: exported booking JSON,
 * exported event JSON with durations and recurrence objects, and a map of column names to cell
 * values. Each import path first looks up a registry entry keyed by the item's old identifier.
 * When none exists, it adds a booking and records a registry entry that maps the old identifier to
 * the new booking id, so a later run updates that booking instead of adding another. Extra event
 * details go into a separate CalendarData row keyed by the booking id, built from JSON, from XML
 * extradata or from loose fields. Custom attributes go to the booking's expando bridge. Failures
 * in the two JSON paths are appended to the shared ImportsUtil.importErrors list, and the method
 * returns null.
 */
package as.asac.imports.web.util;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.AssetEntryBackup;
import as.asac.imports.web.model.ImportError;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.portal.kernel.cal.TZSRecurrence;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlParserUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Time;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class CalendarBookingUtil {

	private static Log _log = LogFactoryUtil.getLog(CalendarBookingUtil.class);

	/**
	 * Imports one booking from exported booking JSON and returns it. It returns null in three
	 * cases: the old calendar has no registry entry, test mode filters the booking out, or a
	 * PortalException is raised. When a registry entry already exists, the booking is updated only
	 * if updateAssets is set; otherwise it is returned unchanged. The count argument is a local
	 * copy, so the increments made here for log messages never reach the caller.
	 */
	public static CalendarBooking importCalendarBookingJSON(
		long companyId, long groupId, long companyGroupId, long scopeUserId,
		TimeZone timeZone, Locale locale, String languageId,
		JSONArray assetentries, JSONObject calendarBookingObj,
		JSONObject calEventExpandoObj, boolean updateAssets,
		boolean testCalendar, String testCalendarBookingId,
		String liferayVersion, int count, int total,
		ServiceContext serviceContext) {

		// Registry lookups search both the site group and the company group, so calendars and
		// bookings registered in either group are found.
		long[] groupIds = { groupId, companyGroupId };

		String calendarBookingId =
			calendarBookingObj.getString("calendarBookingId");
		long calendarId = calendarBookingObj.getLong("calendarId");
		@SuppressWarnings("unused")
		String calendarResourceId =
			calendarBookingObj.getString("calendarResourceId");
		String uuid = calendarBookingObj.getString("uuid");
		long userId = calendarBookingObj.getLong("userId");
		@SuppressWarnings("unused")
		String userName = calendarBookingObj.getString("userName");
		@SuppressWarnings("unused")
		String calendarResourceClassName =
			calendarBookingObj.getString("calendarResourceClassName");
		String title = calendarBookingObj.getString("title");
		String description = calendarBookingObj.getString("description");
		long startTime = calendarBookingObj.getLong("startTime");
		long endTime = calendarBookingObj.getLong("endTime");
		long createDate = calendarBookingObj.getLong("createDate");
		long modifiedDate = calendarBookingObj.getLong("modifiedDate");
		boolean allDay = calendarBookingObj.getBoolean("allDay");
		String location = calendarBookingObj.getString("location");
		String recurrence = calendarBookingObj.getString("recurrence");
		boolean repeating = calendarBookingObj.getBoolean("repeating");
		long duration = calendarBookingObj.getLong("duration");
		String calendarData = calendarBookingObj.getString("calendardata");

		if (_log.isTraceEnabled()) {
			_log.trace("calendarId: " + calendarId);
			_log.trace("calendarBookingId: " + calendarBookingId);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("startTime: " + startTime);
			_log.trace("endTime: " + endTime);
			_log.trace("createDate: " + createDate);
			_log.trace("modifiedDate: " + modifiedDate);
			_log.trace("allDay: " + allDay);
			_log.trace("location: " + location);
			_log.trace("recurrence: " + recurrence);
			_log.trace("repeating: " + repeating);
			_log.trace("duration: " + duration);
			_log.trace("calendarData: " + calendarData);
		}

		// The returned backup may be null. When present, its entryId and classUuid are stored in
		// the registry typeSettings of a newly added booking.
		AssetEntryBackup assetEntryBackup =
			ServiceContextUtil.buildServiceContext(
				assetentries, String.valueOf(calendarBookingId),
				groupId, companyGroupId, serviceContext);

		long[] childCalendarIds = new long[0];
		long parentCalendarBookingId = 0L;

		// StringUtil.stripBetween removes each run from style=" through the next quote, inline
		// styles included. For example, <p style="color:red">x</p> becomes <p >x</p>.
		description = StringUtil.stripBetween(description, "style=\"", "\"");

		// Turns the stored localized title into a locale-to-text map. The map goes to add and
		// update, and urlTitle is read from it.
		Map<Locale, String> titleMap =
			LocalizationUtil.getLocalizationMap(title);

		Map<Locale, String> descriptionMap =
			LocalizationUtil.getLocalizationMap(description);

		// Both calendars are built in the import time zone. The optional correction below shifts
		// them, and their millisecond values then replace startTime and endTime.
		Calendar startCalendar =
			CalendarFactoryUtil.getCalendar(startTime, timeZone);
		Calendar endCalendar =
			CalendarFactoryUtil.getCalendar(endTime, timeZone);

		// The exported calendarId is an old identifier. The new calendar is found through the
		// registry, and a null result is turned into a PortalException inside the try block.
		com.liferay.calendar.model.Calendar calendar =
			(com.liferay.calendar.model.Calendar)RegistryEntryUtil.
				getEntityByRegistryEntryOldId(groupIds,
					String.valueOf(calendarId),
					com.liferay.calendar.model.Calendar.class.getName());

		// urlTitle is used only in log lines and in the error message. The booking itself keeps
		// the full localized titleMap.
		String urlTitle = FriendlyURLNormalizerUtil.normalize(
			titleMap.get(locale));

		if (_log.isTraceEnabled()) {
			_log.trace("startCalendar: " + startCalendar.getTime());
			_log.trace("endCalendar: " + endCalendar.getTime());
			_log.trace("calendar: " + calendar);
			_log.trace("urlTitle: " + urlTitle);
		}

		// Runs only when liferayVersion equals this literal. The raw offset is subtracted before
		// the zone is asked for its total offset, so the daylight-saving decision is made near the
		// local time the value stands for. Example: in a zone with raw offset +1h and +1h of DST
		// in summer, a summer startTime gives startOffset 7,200,000, and the start moves two hours
		// earlier.
		if (Objects.equals(liferayVersion, "liferay62")) {
			int startOffset = timeZone.getOffset(startTime - timeZone.getRawOffset());
			int endOffset = timeZone.getOffset(endTime - timeZone.getRawOffset());

			// Only the start offset is traced; the end offset can differ when the booking spans a
			// DST change.
			_log.trace("offset: " + startOffset);

			startCalendar.add(Calendar.MILLISECOND, -startOffset);
			endCalendar.add(Calendar.MILLISECOND, -endOffset);
		}

		if (_log.isTraceEnabled()) {
			_log.trace("startCalendar: " + startCalendar.getTime());
			_log.trace("endCalendar: " + endCalendar.getTime());
		}

		// Copies the possibly shifted instants back into startTime and endTime. Without this, the
		// correction would show only in the trace log and not in the stored booking.
		startTime = startCalendar.getTimeInMillis();
		endTime = endCalendar.getTimeInMillis();

		// Reminders are not imported: both are zero with type email on add and on update.
		long firstReminder = 0L;
		long secondReminder = 0L;
		String firstReminderType = "email";
		String secondReminderType = "email";

		try {
			// Throwing here sends a missing calendar through the same catch block as service
			// errors, so it is recorded in importErrors and null is returned.
			if (Validator.isNull(calendar)) {
				throw new PortalException("calendar NOT FOUND");
			}

			// Replaces the old exported calendar id with the resolved one. This must happen before
			// add or update, which both take calendarId.
			calendarId = calendar.getCalendarId();

			// A non-null result means this old booking id was imported before, so the update
			// branch runs instead of adding a duplicate.
			CalendarBooking calendarBooking =
				(CalendarBooking)RegistryEntryUtil.
					getEntityByRegistryEntryOldId(groupIds, calendarBookingId,
						CalendarBooking.class.getName());

			if (Validator.isNull(calendarBooking)) {
				// The pre-increment makes the message show a 1-based position, such as 1 of 40 for
				// the first item.
				_log.debug("Importando CalendarBooking [NEW]: " +
					"{calendarBookingId: " + calendarBookingId +
						", title: " + urlTitle + "} (" + ++count +
							" de " + total + ")");

				long recurringCalendarBookingId = 0L;

				// The booking is owned by scopeUserId. The exported userId is only recorded in the
				// registry typeSettings below.
				calendarBooking = CalendarBookingLocalServiceUtil.
					addCalendarBooking(scopeUserId, calendarId, childCalendarIds,
						parentCalendarBookingId, recurringCalendarBookingId,
						titleMap, descriptionMap, location, startTime,
						endTime, allDay, recurrence, firstReminder,
						firstReminderType, secondReminder, secondReminderType,
						serviceContext);

				// Records the exported identifiers alongside the registry entry so the new booking
				// can be traced back to its source item.
				UnicodeProperties typeSettings = new UnicodeProperties();

				typeSettings.setProperty("uuid", uuid);
				typeSettings.setProperty("calendarBookingId", calendarBookingId);
				typeSettings.setProperty("userId", String.valueOf(userId));

				if (Validator.isNotNull(assetEntryBackup)) {
					typeSettings.setProperty(
						"entryId", String.valueOf(assetEntryBackup.getEntryId()));

					typeSettings.setProperty(
						"classUuid", String.valueOf(assetEntryBackup.getClassUuid()));
				}

				// Maps the old calendarBookingId (as text) to the new booking's id and uuid. The
				// lookup at the start of the try block relies on this entry to recognize the
				// booking on later runs.
				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId,
					calendarBookingId,
					String.valueOf(calendarBooking.getCalendarBookingId()),
					calendarBooking.getCalendarBookingId(),
					calendarBooking.getUuid(), CalendarBooking.class.getName(),
					typeSettings.toString(), serviceContext);

				// Runs after the add because it writes expando values onto the stored booking and
				// saves it again.
				calendarBookingExpando(
					groupId, calendarBooking, calEventExpandoObj);

				if (Validator.isNotNull(calendarData)) {
					calendarBookingCalendarData(calendarBooking, calendarData);
				}
			}
			else {
				// Passes when test mode is off, when no test id is given, or when the existing
				// booking's new id equals the test id. Example: with testCalendar true and
				// testCalendarBookingId "123", a booking whose new id is 456 returns null, while
				// booking 123 goes on. The comparison uses the new id, not the exported one.
				if (!testCalendar ||
					!Validator.isNotNull(testCalendarBookingId) ||
						Objects.equals(
							calendarBooking.getCalendarBookingId(),
								GetterUtil.getLong(testCalendarBookingId))) {

					if (_log.isTraceEnabled()) {
						_log.trace("getAssetCategoryIds: " +
							StringUtil.merge(
								serviceContext.getAssetCategoryIds()));
					}

					// When updateAssets is false, the existing booking is only logged and returned
					// as stored.
					if (updateAssets) {
						_log.debug("Importando evento [UPDATE]: " +
							"{title: " + StringUtil.shorten(urlTitle, 50) +
								", createDate: " +
									calendarBooking.getCreateDate() + "} (" +
										++count + " de " + total + ")");

						// The update passes the resolved calendarId, so a booking found through
						// the registry is also placed in the resolved calendar with the recomputed
						// times.
						calendarBooking =
							CalendarBookingLocalServiceUtil.
								updateCalendarBooking(scopeUserId,
									calendarBooking.getCalendarBookingId(), calendarId,
									titleMap, descriptionMap, location,
									startTime, endTime, allDay, recurrence,
									firstReminder, firstReminderType,
									secondReminder, secondReminderType,
									serviceContext);

						calendarBookingExpando(
							groupId, calendarBooking, calEventExpandoObj);

						// Calendar data is rewritten on update only when the export carried it;
						// otherwise the existing CalendarData row is left alone.
						if (Validator.isNotNull(calendarData)) {
							calendarBookingCalendarData(
								calendarBooking, calendarData);
						}
					}
					else {
						_log.debug("Importando evento [-]: " +
							"{title: " + StringUtil.shorten(urlTitle, 50) +
								", createDate: " +
									calendarBooking.getCreateDate() + "} (" +
										++count + " de " + total + ")");
					}
				}
				else {
					// A filtered booking returns null, the same as a failed one, but adds nothing
					// to importErrors.
					return null;
				}
			}

			return calendarBooking;
		}
		catch (PortalException pe) {
			// The error carries urlTitle, which is already computed when the calendar lookup
			// fails.
			String message = "{title: " + urlTitle + "}";

			ImportError importError = new ImportError(
				ImportError.ERROR,
				CalendarBooking.class.getName(),
				message, pe.getMessage());

			// importErrors is a static list shared across imports, so errors from every call
			// accumulate there.
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);

			return null;
		}
	}

	/**
	 * Imports one booking from a map of column names to value lists. Unlike the JSON paths, it
	 * lets PortalException propagate to the caller. The MasterColumn value is the registry key:
	 * rows with the same value update the same booking. The service context is changed here, with
	 * categories, tags and guest permissions, before it is passed to add or update.
	 */
	public static CalendarBooking importCalendarBooking(
			long companyId, long groupId, long userId, TimeZone timeZone,
			Locale locale, String assetCategoryIds, String assetTagNames,
			String searchInVocabularyIds, String searchInCategoryIds,
			boolean importContentsGenerateVocabularies, long calendarId,
			Map<String, List<String>> contentFieldsMap, String dateFormat,
			long[] folderIds, int count, int total,
			ServiceContext serviceContext)
					throws PortalException {

		long[] childCalendarIds = new long[0];
		long parentCalendarBookingId = 0L;
		long firstReminder = 0L;
		long secondReminder = 0L;
		String firstReminderType = "email";
		String secondReminderType = "email";

		String recurrence = "";
		boolean allDay = false;

		// The current time in the import zone and locale is the default for CreateDate and
		// ModifiedDate when the row has no value.
		Date currentDate =
			CalendarFactoryUtil.getCalendar(timeZone, locale).getTime();

		// Every scalar field is read through ToolsUtil.getValueFromMap with a type name and a
		// default. String fields default to the empty string.
		String masterColumn = (String)ToolsUtil.getValueFromMap(
			"MasterColumn", "String", "", locale, timeZone,
			dateFormat, contentFieldsMap);

		String title = (String)ToolsUtil.getValueFromMap(
			"Title", "String", "", locale, timeZone,
			dateFormat, contentFieldsMap);
		String summary = (String)ToolsUtil.getValueFromMap(
			"Summary", "String", "", locale, timeZone,
			dateFormat, contentFieldsMap);
		String schedule = (String)ToolsUtil.getValueFromMap(
			"Schedule", "String", "", locale, timeZone,
			dateFormat, contentFieldsMap);
		String description =
			(String)ToolsUtil.getValueFromMap(
				"Description", "String", "", locale,
				timeZone, dateFormat, contentFieldsMap);

		String image =
			(String)ToolsUtil.getValueFromMap(
				"Image", "String", "", locale, timeZone, dateFormat,
				contentFieldsMap);

		// Multi-valued columns are joined with "|" so they can be split again later. For example,
		// ["a.jpg", "b.jpg"] becomes "a.jpg|b.jpg".
		String images = contentFieldsMap.containsKey("Images") ?
			StringUtil.merge(contentFieldsMap.get("Images"), "|") : "";

		String documents = contentFieldsMap.containsKey("Documents") ?
			StringUtil.merge(contentFieldsMap.get("Documents"), "|") : "";

		Date createDate = (Date)ToolsUtil.getValueFromMap(
			"CreateDate", "Date", currentDate, locale, timeZone,
			dateFormat, contentFieldsMap);

		Date modifiedDate = (Date)ToolsUtil.getValueFromMap(
			"ModifiedDate", "Date", currentDate, locale, timeZone,
			dateFormat, contentFieldsMap);

		// StartDate and EndDate default to null. Their absence drives the time and allDay
		// fallbacks below.
		Date startDate = (Date)ToolsUtil.getValueFromMap(
			"StartDate", "Date", null, locale, timeZone,
			dateFormat, contentFieldsMap);

		Date endDate = (Date)ToolsUtil.getValueFromMap(
			"EndDate", "Date", null, locale, timeZone,
			dateFormat, contentFieldsMap);

		// Visibility defaults to true and is later passed to setAddGuestPermissions.
		boolean visible = (boolean)ToolsUtil.getValueFromMap(
			"Visible", "Boolean", true, locale, timeZone,
			dateFormat, contentFieldsMap);

		String categories = contentFieldsMap.containsKey("Categories") ?
			StringUtil.merge(contentFieldsMap.get("Categories"), "|") : "";

		String tags = contentFieldsMap.containsKey("Tags") ?
			StringUtil.merge(contentFieldsMap.get("Tags"), "|") : "";

		String location =
			(String)ToolsUtil.getValueFromMap(
				"Location", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		String latitude =
			(String)ToolsUtil.getValueFromMap(
				"Latitude", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		String longitude =
			(String)ToolsUtil.getValueFromMap(
				"Longitude", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		String address =
			(String)ToolsUtil.getValueFromMap(
				"Address", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		String addressName =
			(String)ToolsUtil.getValueFromMap(
				"AddressName", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		String addressDescription =
			(String)ToolsUtil.getValueFromMap(
				"AddressDescription", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		String ticketsURL =
			(String)ToolsUtil.getValueFromMap(
				"TicketsURL", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		String ticketsLabelXml =
			(String)ToolsUtil.getValueFromMap(
				"TicketsLabelXml", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		String ticketsPrice =
			(String)ToolsUtil.getValueFromMap(
				"TicketsPrice", "String", "", locale, timeZone,
				dateFormat, contentFieldsMap);

		long classNameId =
			ClassNameLocalServiceUtil.
				getClassNameId(CalendarBooking.class);

		long classTypePK = 0L;

		// The progress suffix is built from the caller's count and total without changing them.
		String counter = " (" + count + " de " + total + ")";

		// The tag list is the comma-separated assetTagNames argument, followed by the row's
		// "|"-separated tags. The combined list is then passed through ToolsUtil.generateTags
		// before it is set on the service context.
		String[] contentAssetTagNames = Validator.isNotNull(assetTagNames) ?
			StringUtil.split(assetTagNames) : new String[0];

		contentAssetTagNames = Validator.isNotNull(tags) ?
			ArrayUtil.append(
				contentAssetTagNames, StringUtil.split(tags, "|")) :
					contentAssetTagNames;

		contentAssetTagNames = ToolsUtil.generateTags(userId, groupId, contentAssetTagNames, serviceContext);

		// Category ids are the explicit assetCategoryIds argument plus the ids that
		// ToolsUtil.filterCategories returns for the row's category names in the given
		// vocabularies and categories.
		long[] contentAssetCategoryIds = Validator.isNotNull(assetCategoryIds) ?
			ToolsUtil.getLongValues(StringUtil.split(assetCategoryIds)) : new long[0];

		contentAssetCategoryIds = ArrayUtil.append(
			contentAssetCategoryIds, ToolsUtil.filterCategories(
				companyId, groupId, StringUtil.split(categories, "|"),
				searchInVocabularyIds, searchInCategoryIds,
				classNameId, classTypePK, locale));

		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);

		// The description is rewritten by ToolsUtil.updatePathFilesClean for the given folders
		// before it is localized, so both add and update use the rewritten text.
		description = ToolsUtil.updatePathFilesClean(groupId, folderIds, description);

		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(
			description);

		// New vocabulary categories are built only when the flag is set and the row has
		// categories.
		if (importContentsGenerateVocabularies &&
			Validator.isNotNull(categories)) {

			ToolsUtil.buildVocabularyCategories(
				companyId, userId, StringUtil.split(categories, "|"),
				searchInVocabularyIds, serviceContext);
		}

		// With no StartDate, the booking starts at createDate, which itself defaults to the
		// current time.
		long startTime = Validator.isNotNull(startDate) ?
			startDate.getTime() : createDate.getTime();

		// With no EndDate, or with an EndDate before StartDate, the end equals the start. Example:
		// start at 10:00 and end at 09:00 give a zero-length booking at 10:00.
		long endTime = Validator.isNotNull(endDate) ?
			(DateUtil.compareTo(startDate, endDate) > 0 ?
					startTime : endDate.getTime()) : startTime;

		// A missing EndDate is the only case that marks the booking as all day; the zero-length
		// span above then becomes a whole-day entry.
		if (Validator.isNull(endDate)) {
			allDay = true;
		}

		// These settings must be on the service context before add or update, which read it.
		serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
		serviceContext.setAssetTagNames(contentAssetTagNames);
		serviceContext.setAddGuestPermissions(visible);

		_log.trace("title: " + title);
		_log.trace("startDate: " + startDate);
		_log.trace("endDate: " + endDate);
		_log.trace("location: " + location);
		_log.trace("categories: " + categories);
		_log.trace("tags: " + tags);
		_log.trace("ticketsURL: " + ticketsURL);
		_log.trace("ticketsLabelXml: " + ticketsLabelXml);
		_log.trace("ticketsPrice: " + ticketsPrice);
		_log.trace("description: " + description);

		// Unlike the JSON paths, only the single groupId is searched for an earlier import.
		CalendarBooking calendarBooking =
			(CalendarBooking)RegistryEntryUtil.
				getEntityByRegistryEntryOldId(new long[] { groupId },
					masterColumn, CalendarBooking.class.getName());

		if (Validator.isNull(calendarBooking)) {
			_log.info("CalendarBooking [NEW] {title: " + title +
					", startDate: " + startDate + ", endDate: " + endDate + "}" +
							counter);

			long recurringCalendarBookingId = 0L;

			calendarBooking = CalendarBookingLocalServiceUtil.addCalendarBooking(
				userId, calendarId, childCalendarIds,
					parentCalendarBookingId, recurringCalendarBookingId, titleMap,
						descriptionMap, location, startTime,
						endTime, allDay, recurrence, firstReminder,
						firstReminderType, secondReminder, secondReminderType,
						serviceContext);

			// The new id is stored in the registry typeSettings; the old key is the MasterColumn
			// value.
			long calendarBookingId = calendarBooking.getCalendarBookingId();

			UnicodeProperties typeSettings = new UnicodeProperties();

			typeSettings.setProperty(
				"calendarBookingId", String.valueOf(calendarBookingId));

			RegistryEntryLocalServiceUtil.addRegistryEntry(
				groupId,
				masterColumn,
				String.valueOf(calendarBookingId),
				calendarBooking.getCalendarBookingId(),
				calendarBooking.getUuid(),
				CalendarBooking.class.getName(),
				typeSettings.toString(),
				serviceContext);

			// addCalendarBooking takes no create or modified date, so the row's dates are set on
			// the entity afterwards. They are persisted by the updateCalendarBooking call at the
			// end of this branch, so that call must stay last.
			if (Validator.isNotNull(createDate)) {
				calendarBooking.setCreateDate(createDate);
			}

			if (Validator.isNotNull(modifiedDate)) {
				calendarBooking.setModifiedDate(modifiedDate);
			}

			// buildCalendarData only fills the row; the next line persists it.
			CalendarData calendarData = buildCalendarData(
				groupId, calendarBooking, summary, schedule, image,
					images, documents, latitude, longitude, address,
						addressName, addressDescription, ticketsURL,
						ticketsLabelXml, ticketsPrice, folderIds, locale);

			CalendarDataLocalServiceUtil.updateCalendarData(calendarData);

			CalendarBookingLocalServiceUtil.updateCalendarBooking(calendarBooking);
		}
		else {
			// On update, only the given locale's title and description are replaced, and other
			// locales are kept. Example: stored {en: "A", es: "B"} with locale es and title "C"
			// becomes {en: "A", es: "C"}.
			Map<Locale, String> currentTitleMap = calendarBooking.getTitleMap();
			currentTitleMap.put(locale, title);

			Map<Locale, String> currentDescriptionMap = calendarBooking.
				getDescriptionMap();
			currentDescriptionMap.put(locale, description);

			// The update path keeps the stored create and modified dates; the row's CreateDate and
			// ModifiedDate are not applied here.
			calendarBooking = CalendarBookingLocalServiceUtil.
				updateCalendarBooking(
					userId, calendarBooking.getCalendarBookingId(), calendarId,
						currentTitleMap, currentDescriptionMap, location,
							startTime, endTime, allDay, recurrence, firstReminder,
							firstReminderType, secondReminder, secondReminderType,
							serviceContext);

			CalendarData calendarData = buildCalendarData(
				groupId, calendarBooking, summary, schedule, image,
					images, documents, latitude, longitude, address,
						addressName, addressDescription, ticketsURL,
						ticketsLabelXml, ticketsPrice, folderIds, locale);

			CalendarDataLocalServiceUtil.updateCalendarData(calendarData);

			_log.info("CalendarBooking [UPDATE] {title: " + title +
				", startDate: " + startDate + ", endDate: " + endDate + "}" + counter);
		}

		return calendarBooking;
	}

	/**
	 * Imports one booking from exported event JSON into the given calendarId, which is not
	 * resolved through the registry. The end time comes from the duration fields, and recurrence
	 * is converted from a serialized recurrence object. Null is returned for filtered events and
	 * on PortalException, as in importCalendarBookingJSON.
	 */
	public static CalendarBooking importCalEventJSON(
		long companyId, long groupId, long companyGroupId, long userId,
		long calendarId, TimeZone timeZone, Locale locale,
		String languageId, JSONArray assetentries, JSONObject calEventObj,
		JSONObject calEventExpandoObj, boolean updateAssets,
		boolean testCalendar, String testCalendarBookingId,
		String liferayVersion, int count, int total,
		ServiceContext serviceContext) {

		long[] groupIds = { groupId, companyGroupId };

		String eventId = calEventObj.getString("eventId");
		String uuid = calEventObj.getString("uuid");
		String title = calEventObj.getString("title");
		String description = calEventObj.getString("description");
		long userIdOrig = calEventObj.getLong("userIdOrig");
		long startDate = calEventObj.getLong("startDate");
		long endDate = calEventObj.getLong("endDate");
		boolean allDay = calEventObj.getBoolean("allDay");
		boolean repeating = calEventObj.getBoolean("repeating");
		boolean timeZoneSensitive =
			calEventObj.getBoolean("timeZoneSensitive");
		// The time-zone correction below depends on whether the key is present, not on its boolean
		// value.
		boolean hasTimeZoneSensitive =
			calEventObj.has("timeZoneSensitive");
		String location = calEventObj.getString("location");
		String recurrence = calEventObj.getString("recurrence");
		String recurrenceObj = calEventObj.getString("recurrenceObj");
		String rrule = calEventObj.getString("rrule");
		int durationHour = calEventObj.getInt("durationHour");
		int durationMinute = calEventObj.getInt("durationMinute");

		if (_log.isTraceEnabled()) {
			_log.trace("calendarId: " + calendarId);
			_log.trace("eventId: " + eventId);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("startDate: " + startDate);
			_log.trace("endDate: " + endDate);
			_log.trace("allDay: " + allDay);
			_log.trace("repeating: " + repeating);
			_log.trace("timeZoneSensitive: " + timeZoneSensitive);
			_log.trace("hasTimeZoneSensitive: " + hasTimeZoneSensitive);
			_log.trace("location: " + location);
			_log.trace("recurrence: " + recurrence);
			_log.trace("recurrenceObj: " + recurrenceObj);
			_log.trace("rrule: " + rrule);
			_log.trace("durationHour: " + durationHour);
			_log.trace("durationMinute: " + durationMinute);
		}

		AssetEntryBackup assetEntryBackup =
			ServiceContextUtil.buildServiceContext(
				assetentries, String.valueOf(eventId), groupId, companyGroupId,
								serviceContext);

		// The serialized recurrence must be deserialized here, before the recurrence variable is
		// overwritten with the converted rule further down.
		TZSRecurrence _recurrenceObj =
			(TZSRecurrence)JSONFactoryUtil.deserialize(recurrence);

		long[] childCalendarIds = new long[0];
		long parentCalendarBookingId = 0L;

		description = StringUtil.stripBetween(description, "style=\"", "\"");

		Map<Locale, String> titleMap =
			LocalizationUtil.getLocalizationMap(title);

		Map<Locale, String> descriptionMap =
			LocalizationUtil.getLocalizationMap(description);

		Calendar startCalendar =
			CalendarFactoryUtil.getCalendar(startDate, timeZone);
		Calendar endCalendar =
			CalendarFactoryUtil.getCalendar(endDate, timeZone);

		// The offset shift runs only for this version literal and only when the export carried
		// timeZoneSensitive. It uses the same raw-offset method as importCalendarBookingJSON.
		if (Objects.equals(liferayVersion, "liferay60") &&
			hasTimeZoneSensitive) {

			int startOffset = timeZone.getOffset(startDate - timeZone.getRawOffset());
			int endOffset = timeZone.getOffset(endDate - timeZone.getRawOffset());

			_log.trace("offset: " + startOffset);

			startCalendar.add(Calendar.MILLISECOND, -startOffset);
			endCalendar.add(Calendar.MILLISECOND, -endOffset);
		}

		startDate = startCalendar.getTimeInMillis();
		endDate = endCalendar.getTimeInMillis();

		if (_log.isTraceEnabled()) {
			_log.trace("startCalendar: " + startCalendar.getTime());
			_log.trace("endCalendar: " + endCalendar.getTime());

			_log.trace("startDate: " + startDate);
			_log.trace("endDate: " + endDate);
		}

		long startTime = startDate;
		long endTime = endDate;
		long firstReminder = 0L;
		long secondReminder = 0L;
		String firstReminderType = "email";
		String secondReminderType = "email";

		// Empty recurrence becomes null, which the add and update calls receive as the recurrence
		// argument.
		recurrence = Validator.isNotNull(recurrence) ?
				CalendarImporterUtil.importCalEvent(_recurrenceObj) : null;

		// The booking end is start plus duration, so the exported endDate is used only for the
		// trace log. Example: durationHour 1 and durationMinute 30 add 5,400,000 ms. Time.HOUR and
		// Time.MINUTE are long, so the products are long arithmetic.
		endTime = startTime + ((durationHour * Time.HOUR) +
				(durationMinute * Time.MINUTE));

		// All-day events lose one millisecond. Example: a start at midnight with durationHour 24
		// ends at 23:59:59.999 the same day instead of at the next midnight.
		if (allDay) {
			endTime = endTime - 1;
		}

		try {
			CalendarBooking calendarBooking =
				(CalendarBooking)RegistryEntryUtil.
					getEntityByRegistryEntryOldId(groupIds, eventId,
						CalendarBooking.class.getName());

			if (Validator.isNull(calendarBooking)) {
				_log.debug("Importando evento [NEW]: " +
					"{title: " + title + "} (" + ++count +
						" de " + total + ")");

				long recurringCalendarBookingId = 0L;

				calendarBooking = CalendarBookingLocalServiceUtil.
					addCalendarBooking(userId, calendarId, childCalendarIds,
						parentCalendarBookingId, recurringCalendarBookingId,
						titleMap, descriptionMap, location, startTime,
						endTime, allDay, recurrence, firstReminder,
						firstReminderType, secondReminder, secondReminderType,
						serviceContext);


				UnicodeProperties typeSettings = new UnicodeProperties();

				typeSettings.setProperty("uuid", uuid);
				typeSettings.setProperty("eventId", eventId);
				// The exported owner is recorded as userIdOrig, while the booking itself is owned
				// by the userId argument.
				typeSettings.setProperty("userId", String.valueOf(userIdOrig));

				if (Validator.isNotNull(assetEntryBackup)) {
					typeSettings.setProperty(
						"entryId", String.valueOf(assetEntryBackup.getEntryId()));

					typeSettings.setProperty(
						"classUuid", String.valueOf(assetEntryBackup.getClassUuid()));
				}

				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId,
					eventId,
					String.valueOf(calendarBooking.getCalendarBookingId()),
					calendarBooking.getCalendarBookingId(),
					calendarBooking.getUuid(), CalendarBooking.class.getName(),
					typeSettings.toString(), serviceContext);

				// This path writes expando values but no calendardata JSON; extra data arrives
				// only through an extradata expando key.
				calendarBookingExpando(
					groupId, calendarBooking, calEventExpandoObj);
			}
			else {
				// Same test filter as in importCalendarBookingJSON: in test mode with a test id,
				// only the booking whose new id matches goes on.
				if (!testCalendar ||
					!Validator.isNotNull(testCalendarBookingId) ||
						Objects.equals(
							calendarBooking.getCalendarBookingId(),
								GetterUtil.getLong(testCalendarBookingId))) {

					if (_log.isTraceEnabled()) {
						_log.trace("getAssetCategoryIds: " +
							StringUtil.merge(
								serviceContext.getAssetCategoryIds()));
					}

					if (updateAssets) {
						_log.debug("Importando evento [UPDATE]: " +
							"{title: " + StringUtil.shorten(title, 50) +
								", createDate: " +
									calendarBooking.getCreateDate() + "} (" +
										++count + " de " + total + ")");

						calendarBooking =
							CalendarBookingLocalServiceUtil.
								updateCalendarBooking(userId,
									calendarBooking.getCalendarBookingId(), calendarId,
									titleMap, descriptionMap, location,
									startTime, endTime, allDay, recurrence,
									firstReminder, firstReminderType,
									secondReminder, secondReminderType,
									serviceContext);

						calendarBookingExpando(
							groupId, calendarBooking, calEventExpandoObj);
					}
					else {
						_log.debug("Importando evento [-]: " +
							"{title: " + StringUtil.shorten(title, 50) +
								", createDate: " +
									calendarBooking.getCreateDate() + "} (" +
										++count + " de " + total + ")");
					}
				}
				else {
					return null;
				}
			}

			return calendarBooking;
		}
		catch (PortalException pe) {
			String message = "{title: " + title + "}";

			ImportError importError = new ImportError(
				ImportError.ERROR,
				CalendarBooking.class.getName(),
				message, pe.getMessage());

			ImportsUtil.importErrors.add(importError);
			_log.error(importError);

			return null;
		}
	}

	/**
	 * Parses the exported calendardata JSON into a CalendarData row and persists it. Malformed
	 * JSON yields null from the parser, so nothing is written.
	 */
	public static void calendarBookingCalendarData(
		CalendarBooking calendarBooking, String calendardata) {

		if (Validator.isNotNull(calendardata)) {
			CalendarData calendarData = getCalendarDataFromJSON(
				calendarBooking, calendardata);

			if (Validator.isNotNull(calendarData)) {
				CalendarDataLocalServiceUtil.updateCalendarData(calendarData);
			}
		}
	}

	/**
	 * Reuses the booking's existing CalendarData row, or creates one with a counter-generated id.
	 * The ids, groupId and uuid in the JSON are read but not applied; the row is tied to the new
	 * booking instead. Old file identifiers are mapped to new file entry uuids through the
	 * registry.
	 */
	private static CalendarData getCalendarDataFromJSON(
		CalendarBooking calendarBooking, String calendardata) {

		CalendarData calendarData = null;

		if (Validator.isNotNull(calendardata)) {
			try {
				JSONObject calendarDataJSONObject =
					JSONFactoryUtil.createJSONObject(calendardata);

				@SuppressWarnings("unused")
				long calendarDataId =
					calendarDataJSONObject.getLong("calendarDataId");
				@SuppressWarnings("unused")
				long calendarBookingId =
					calendarDataJSONObject.getLong("calendarBookingId");
				@SuppressWarnings("unused")
				long groupId = calendarDataJSONObject.getLong("groupId");
				@SuppressWarnings("unused")
				String uuid = calendarDataJSONObject.getString("uuid");
				String imageUuid = calendarDataJSONObject.getString("imageUuid");
				String address = calendarDataJSONObject.getString("address");
				String addressDescription =
					calendarDataJSONObject.getString("addressDescription");
				String addressName =
					calendarDataJSONObject.getString("addressName");
				long modifiedDateTime =
					calendarDataJSONObject.getLong("modifiedDate");
				long createDateTime =
					calendarDataJSONObject.getLong("createDate");
				String longitude =
					calendarDataJSONObject.getString("longitude");
				String latitude =
					calendarDataJSONObject.getString("latitude");
				String typeSettings =
					calendarDataJSONObject.getString("typeSettings");

				// Starts empty and replaces the row's whole typeSettings at the end. Keys other
				// than gallery and documents are dropped, and a row with no resolvable files ends
				// up with empty settings.
				UnicodeProperties calendarDataTypeSettings =
					new UnicodeProperties();

				calendarData = CalendarDataLocalServiceUtil.
					getByCalendarBookingId(calendarBooking.
						getCalendarBookingId());

				// A null row means the booking has no CalendarData yet. The counter gives a new
				// primary key, and the row is not stored until the caller persists it.
				if (Validator.isNull(calendarData)) {
					calendarData = CalendarDataLocalServiceUtil.
						createCalendarData(CounterLocalServiceUtil.increment(
							CalendarData.class.getName()));
				}

				calendarData.setCompanyId(calendarBooking.getCompanyId());
				calendarData.setGroupId(calendarBooking.getGroupId());
				calendarData.setCalendarBookingId(
					calendarBooking.getCalendarBookingId());
				calendarData.setUserId(calendarBooking.getUserId());
				calendarData.setUserName(calendarBooking.getUserName());

				// Validator.isNotNull on a long is false for zero, so a missing or zero createDate
				// becomes the current time.
				if (Validator.isNotNull(createDateTime)) {
					Calendar calendar = CalendarFactoryUtil.getCalendar();

					calendar.setTimeInMillis(createDateTime);

					calendarData.setCreateDate(calendar.getTime());
				}
				else {
					calendarData.setCreateDate(new Date());
				}

				if (Validator.isNotNull(modifiedDateTime)) {
					Calendar calendar = CalendarFactoryUtil.getCalendar();

					calendar.setTimeInMillis(modifiedDateTime);

					calendarData.setModifiedDate(calendar.getTime());
				}
				else {
					calendarData.setModifiedDate(new Date());
				}

				// Each address field is overwritten only when the JSON value is non-empty, so an
				// existing row keeps its values for blank fields.
				if (Validator.isNotNull(latitude)) {
					calendarData.setLatitude(latitude);
				}

				if (Validator.isNotNull(longitude)) {
					calendarData.setLongitude(longitude);
				}

				if (Validator.isNotNull(address)) {
					calendarData.setAddress(address);
				}

				if (Validator.isNotNull(addressName)) {
					calendarData.setAddressName(addressName);
				}

				if (Validator.isNotNull(addressDescription)) {
					calendarData.setAddressDescription(addressDescription);
				}

				// imageUuid holds an old identifier. An unresolved one leaves the row's image
				// unchanged.
				if (Validator.isNotNull(imageUuid)) {
					DLFileEntry dlFileEntry =
						(DLFileEntry)RegistryEntryUtil.
							getEntityByRegistryEntryOldId(
								new long[] { calendarBooking.getGroupId() },
									imageUuid, DLFileEntry.class.getName());

					if (Validator.isNotNull(dlFileEntry)) {
						calendarData.setImageUuid(dlFileEntry.getUuid());
					}
				}

				if (Validator.isNotNull(typeSettings)) {
					UnicodeProperties typeSettingsProperties =
						new UnicodeProperties();

					// fastLoad parses the exported typeSettings text into properties so gallery
					// and documents can be read.
					typeSettingsProperties.fastLoad(typeSettings);

					String gallery =
						typeSettingsProperties.getProperty("gallery");
					String documents =
						typeSettingsProperties.getProperty("documents");

					if (Validator.isNotNull(gallery)) {
						String[] values = new String[0];

						// Each comma-separated old id is mapped through the registry, and
						// unresolved ids are dropped. Example: "u1,u2,u3" where only u1 and u3
						// resolve stores "n1,n3", since StringUtil.merge joins with commas.
						for (String galleryImageUuid : StringUtil.split(
							gallery, ",")) {

							DLFileEntry dlFileEntry =
								(DLFileEntry)RegistryEntryUtil.
									getEntityByRegistryEntryOldId(
										new long[] { calendarBooking.getGroupId() },
											galleryImageUuid, DLFileEntry.class.getName());

							if (Validator.isNotNull(dlFileEntry)) {
								values = ArrayUtil.append(
									values, dlFileEntry.getUuid());
							}
						}

						// The gallery key is written only when at least one entry resolved.
						if (values.length > 0) {
							calendarDataTypeSettings.put(
								"gallery", StringUtil.merge(values));
						}
					}

					if (Validator.isNotNull(documents)) {
						String[] values = new String[0];

						for (String documentUuid : StringUtil.split(
							documents, ",")) {

							DLFileEntry dlFileEntry =
								(DLFileEntry)RegistryEntryUtil.
									getEntityByRegistryEntryOldId(
										new long[] { calendarBooking.getGroupId() },
											documentUuid, DLFileEntry.class.getName());

							if (Validator.isNotNull(dlFileEntry)) {
								values = ArrayUtil.append(
									values, dlFileEntry.getUuid());
							}
						}

						if (values.length > 0) {
							calendarDataTypeSettings.put(
								"documents", StringUtil.merge(values));
						}
					}
				}

				calendarData.setTypeSettings(
					calendarDataTypeSettings.toString());
			}
			catch (JSONException jsone) {
				// The error is logged and whatever calendarData holds is returned. A parse failure
				// leaves it null.
				_log.error(jsone);
			}
		}

		return calendarData;
	}

	/**
	 * Copies each key of the expando JSON onto the booking. The key extradata is parsed as XML
	 * into a persisted CalendarData row. Other keys are set only when the bridge already has that
	 * attribute, and unknown keys are skipped. A null JSON object leaves the booking untouched and
	 * does not save it.
	 */
	public static void calendarBookingExpando(
		long groupId, CalendarBooking calendarBooking,
		JSONObject calEventExpandoObj) {

		if (Validator.isNotNull(calEventExpandoObj)) {
			Iterator<String> it = calEventExpandoObj.keys();

			ExpandoBridge expandoBridge = calendarBooking.getExpandoBridge();

			while (it.hasNext()) {
				String attribute = it.next();

				String value = calEventExpandoObj.getString(attribute);

				_log.trace("attribute: " + attribute + ", value: " + value);

				// Malformed extradata XML is logged, and the loop goes on with the remaining
				// attributes.
				if (Objects.equals(
					attribute, "extradata")) {

					try {
						CalendarData calendarData = getExtraData(
							groupId, calendarBooking, value);

						CalendarDataLocalServiceUtil.
							updateCalendarData(calendarData);
					}
					catch (DocumentException de) {
						_log.error(de);
					}
				}
				else {
					if (expandoBridge.hasAttribute(attribute)) {
						setExpandoValue(expandoBridge, value, attribute);
					}
				}
			}

			// The booking is saved once, after all attributes are set, so all values from one JSON
			// object are persisted together.
			calendarBooking.setExpandoBridgeAttributes(expandoBridge);

			CalendarBookingLocalServiceUtil.updateCalendarBooking(calendarBooking);
		}
	}

	/**
	 * Fills, but does not persist, the booking's CalendarData row from loose import fields;
	 * callers must call updateCalendarData. Create and modified dates are set to now on every
	 * call. For the main image, gallery and documents, a numeric value is first looked up as an
	 * old id in the registry. A non-numeric value, or a numeric one with no registry match, is
	 * searched by name in folderIds.
	 */
	public static CalendarData buildCalendarData(
		long groupId, CalendarBooking calendarBooking, String summary,
		String schedule, String image,
		String images, String documents,
		String latitude, String longitude,
		String address, String addressName,
		String addressDescription, String ticketsURL,
		String ticketsLabelXml, String ticketsPrice,
		long[] folderIds, Locale locale) {

		UnicodeProperties calendarDataTypeSettings = new UnicodeProperties();

		CalendarData calendarData = CalendarDataLocalServiceUtil.
			getByCalendarBookingId(calendarBooking.getCalendarBookingId());

		if (Validator.isNull(calendarData)) {
			calendarData = CalendarDataLocalServiceUtil.
				createCalendarData(CounterLocalServiceUtil.increment(
					CalendarData.class.getName()));
		}

		calendarData.setCompanyId(calendarBooking.getCompanyId());
		calendarData.setGroupId(calendarBooking.getGroupId());
		calendarData.setCalendarBookingId(
			calendarBooking.getCalendarBookingId());
		calendarData.setUserId(calendarBooking.getUserId());
		calendarData.setUserName(calendarBooking.getUserName());
		calendarData.setCreateDate(new Date());
		calendarData.setModifiedDate(new Date());

		if (Validator.isNotNull(summary)) {
			// HtmlParserUtil.extractText stores the summary as plain text, and only for the given
			// locale.
			calendarData.setSummary(HtmlParserUtil.extractText(summary), locale);
		}

		if (Validator.isNotNull(schedule)) {
			calendarData.setSchedule(HtmlParserUtil.extractText(schedule), locale);
		}

		if (Validator.isNotNull(latitude)) {
			calendarData.setLatitude(latitude);
		}

		if (Validator.isNotNull(longitude)) {
			calendarData.setLongitude(longitude);
		}

		if (Validator.isNotNull(address)) {
			calendarData.setAddress(address);
		}

		if (Validator.isNotNull(addressName)) {
			calendarData.setAddressName(addressName);
		}

		if (Validator.isNotNull(addressDescription)) {
			calendarData.setAddressDescription(addressDescription);
		}

		if (Validator.isNotNull(image)) {
			DLFileEntry dlFileEntry = null;

			// Example: image "1234" with no registry entry falls through to the name search for a
			// file named "1234"; image "photo.jpg" goes straight to the name search.
			if (Validator.isNumber(image)) {
				dlFileEntry = (DLFileEntry)RegistryEntryUtil.
					getEntityByRegistryEntryOldId(
						new long[] { groupId }, image,
						DLFileEntry.class.getName());

				if (Validator.isNotNull(dlFileEntry)) {
					calendarData.setImageUuid(dlFileEntry.getUuid());
				}
			}

			if (Validator.isNull(dlFileEntry)) {
				dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(
					groupId, image, folderIds);

				if (Validator.isNotNull(dlFileEntry)) {
					calendarData.setImageUuid(dlFileEntry.getUuid());
				}
			}
		}

		if (Validator.isNotNull(images)) {
			String[] values = new String[0];

			// Entries are split on "|" and trimmed, so "a.jpg | b.jpg" searches for "a.jpg" and
			// "b.jpg". Unresolved entries are dropped.
			for (String imagePath : StringUtil.split(images, "|")) {
				imagePath = StringUtil.trim(imagePath);

				DLFileEntry dlFileEntry = null;

				if (Validator.isNumber(imagePath)) {
					dlFileEntry =
						(DLFileEntry)RegistryEntryUtil.
							getEntityByRegistryEntryOldId(
								new long[] { groupId }, imagePath,
								DLFileEntry.class.getName());

					if (Validator.isNotNull(dlFileEntry)) {
						values = ArrayUtil.append(values, dlFileEntry.getUuid());
					}
				}

				if (Validator.isNull(dlFileEntry)) {
					dlFileEntry =
						DLFileEntryUtil.searchDLFileEntryByName(groupId, imagePath, folderIds);

					if (Validator.isNotNull(dlFileEntry)) {
						values = ArrayUtil.append(values, dlFileEntry.getUuid());
					}
				}
			}

			// The gallery key is written only when some entry resolved, joined with commas.
			if (values.length > 0) {
				calendarDataTypeSettings.put("gallery", StringUtil.merge(values));
			}
		}

		if (Validator.isNotNull(documents)) {
			String[] values = new String[0];

			for (String document : StringUtil.split(documents, "|")) {
				document = StringUtil.trim(document);

				DLFileEntry dlFileEntry = null;

				if (Validator.isNumber(document)) {
					dlFileEntry =
						(DLFileEntry)RegistryEntryUtil.
							getEntityByRegistryEntryOldId(
								new long[] { groupId }, document,
								DLFileEntry.class.getName());

					if (Validator.isNotNull(dlFileEntry)) {
						values = ArrayUtil.append(values, dlFileEntry.getUuid());
					}
				}

				if (Validator.isNull(dlFileEntry)) {
					dlFileEntry =
						DLFileEntryUtil.
							searchDLFileEntryByName(groupId, document, folderIds);

					if (Validator.isNotNull(dlFileEntry)) {
						values = ArrayUtil.append(values, dlFileEntry.getUuid());
					}
				}
			}

			// As with gallery, the documents key is set only when at least one document resolved.
			if (values.length > 0) {
				calendarDataTypeSettings.put(
					"documents", StringUtil.merge(values));
			}
		}

		// The ticket keys are written on every call, even when empty, so an update replaces
		// earlier ticket values with whatever the row holds.
		calendarDataTypeSettings.put("ticketsURL", ticketsURL);
		calendarDataTypeSettings.put("ticketsLabelXml", ticketsLabelXml);
		calendarDataTypeSettings.put("ticketsPrice", ticketsPrice);

		// The new typeSettings replace the row's previous ones completely, so gallery or documents
		// that do not resolve on this run are removed.
		calendarData.setTypeSettings(calendarDataTypeSettings.toString());

		return calendarData;
	}

	/**
	 * Builds a CalendarData row from the same extradata XML layout that getExtraData reads,
	 * applying the same fields, fallbacks and file lookups in the same order, without persisting
	 * it.
	 */
	private static CalendarData getCalendarData(
		long groupId, CalendarBooking calendarBooking, String value)
			throws DocumentException {

		UnicodeProperties calendarDataTypeSettings = new UnicodeProperties();

		// A parse failure raises DocumentException to the caller before any row is fetched or
		// created.
		Document document = SAXReaderUtil.read(value);

		Element root = document.getRootElement();

		// Each XPath takes the first matching data element anywhere in the document, and a missing
		// element yields null, which the checks below guard against.
		Element titleData =
			(Element)root.selectSingleNode("//title/data");
		Element addressData =
			(Element)root.selectSingleNode("//address/data");
		Element addressTitle =
			(Element)root.selectSingleNode("//addresstitle/data");
		Element longitudeData =
			(Element)root.selectSingleNode("//longitude/data");
		Element latitudeData =
			(Element)root.selectSingleNode("//latitude/data");
		Element mainimageData =
			(Element)root.selectSingleNode("//mainimage/data");
		List<Node> documents =
			root.selectNodes("//documents/data");
		List<Node> gallery =
			root.selectNodes("//gallery/data");

		if (_log.isTraceEnabled()) {
			_log.trace("titleData: " +
				(Validator.isNotNull(titleData) ? titleData.getText() : ""));
			_log.trace("addressData: " +
				(Validator.isNotNull(addressData) ? addressData.getText() : ""));
			_log.trace("addressTitle: " +
				(Validator.isNotNull(addressTitle) ? addressTitle.getText() : ""));
			_log.trace("longitudeData: " +
				(Validator.isNotNull(longitudeData) ? longitudeData.getText() : ""));
			_log.trace("latitudeData: " +
				(Validator.isNotNull(latitudeData) ? latitudeData.getText() : ""));
			_log.trace("mainimageData: " +
				(Validator.isNotNull(mainimageData) ? mainimageData.getText() : ""));

			if (Validator.isNotNull(documents)) {
				if (documents.size() > 0) {
					for (Node node : documents) {
						Element e = (Element)node;

						_log.trace("document: " + e.getText());
					}
				}
			}

			if (Validator.isNotNull(gallery)) {
				if (gallery.size() > 0) {
					for (Node node : gallery) {
						Element e = (Element)node;

						_log.trace("gallery: " + e.getText());
					}
				}
			}
		}

		CalendarData calendarData =
			CalendarDataLocalServiceUtil.
				getByCalendarBookingId(calendarBooking.getCalendarBookingId());

		// A new row gets a counter id and is tied to the booking; create and modified dates are
		// set to now.
		if (Validator.isNull(calendarData)) {
			calendarData =
				CalendarDataLocalServiceUtil.
					createCalendarData(CounterLocalServiceUtil.
						increment(CalendarData.class.getName()));
		}

		calendarData.setCompanyId(calendarBooking.getCompanyId());
		calendarData.setGroupId(calendarBooking.getGroupId());
		calendarData.setCalendarBookingId(
			calendarBooking.getCalendarBookingId());
		calendarData.setUserId(calendarBooking.getUserId());
		calendarData.setUserName(calendarBooking.getUserName());
		calendarData.setCreateDate(new Date());
		calendarData.setModifiedDate(new Date());

		if (Validator.isNotNull(mainimageData) &&
			Validator.isNotNull(mainimageData.getText())) {

			try {
	            String imageUuid = DLFileEntryUtil.getDLFileEntryPath(
					groupId, mainimageData.getText(), "uuid", "",
						"getExtradaData");

				if (Validator.isNotNull(imageUuid)) {
					calendarData.setImageUuid(imageUuid);
				}
			}
			catch (FileNotFoundException fnfe) {
				_log.error(fnfe);
			}
			catch (PortalException pe) {
				_log.error(pe);
			}
		}

		if (Validator.isNotNull(addressData) &&
			Validator.isNotNull(addressData.getText())) {

			calendarData.setAddress(addressData.getText());
		}

		// The address name prefers addresstitle and falls back to the title text when addresstitle
		// is missing or empty.
		if (Validator.isNotNull(addressTitle) &&
			Validator.isNotNull(addressTitle.getText())) {

			calendarData.setAddressName(addressTitle.getText());
		}
		else if (Validator.isNotNull(titleData) &&
			Validator.isNotNull(titleData.getText())) {

			calendarData.setAddressName(titleData.getText());
		}

		if (Validator.isNotNull(calendarBooking) &&
			Validator.isNotNull(calendarBooking.getLocation())) {

			calendarData.setAddressDescription(calendarBooking.getLocation());
		}

		if (Validator.isNotNull(longitudeData) &&
			Validator.isNotNull(longitudeData.getText())) {

			calendarData.setLongitude(longitudeData.getText());
		}

		if (Validator.isNotNull(latitudeData) &&
			Validator.isNotNull(latitudeData.getText())) {

			calendarData.setLatitude(latitudeData.getText());
		}

		// selectNodes gives a list even when nothing matches, so the documents key is written here
		// even if empty, unlike in buildCalendarData.
		if (Validator.isNotNull(documents)) {
			String[] values = new String[0];

			for (Node node : documents) {
				Element element = (Element)node;

				try {
					String imageUuid = DLFileEntryUtil.getDLFileEntryPath(
						groupId, element.getText(), "uuid", "",
							"getExtradaData");

					if (Validator.isNotNull(imageUuid)) {
						values = ArrayUtil.append(values, imageUuid);
					}
				}
				catch (FileNotFoundException fnfe) {
					_log.error(fnfe);
				}
				catch (PortalException pe) {
					_log.error(pe);
				}
			}

			calendarDataTypeSettings.put(
				"documents", StringUtil.merge(values));
		}

		if (Validator.isNotNull(gallery)) {
			String[] values = new String[0];

			for (Node node : gallery) {
				Element element = (Element)node;

				try {
					String imageUuid = DLFileEntryUtil.getDLFileEntryPath(
						groupId, element.getText(), "uuid", "",
							"getExtradaData");

					if (Validator.isNotNull(imageUuid)) {
						values = ArrayUtil.append(values, imageUuid);
					}
				}
				catch (FileNotFoundException fnfe) {
					_log.error(fnfe);
				}
				catch (PortalException pe) {
					_log.error(pe);
				}
			}

			calendarDataTypeSettings.put(
				"gallery", StringUtil.merge(values));
		}

		calendarData.setTypeSettings(calendarDataTypeSettings.toString());

		return calendarData;
	}

	/**
	 * Parses the extradata XML from an expando value into the booking's CalendarData row, reusing
	 * the existing row or creating one with a counter id, and returns it for
	 * calendarBookingExpando to persist. Address, coordinates and name come from the first
	 * matching data elements. The address description comes from the booking's location. Main
	 * image, documents and gallery entries are turned into file entry values through
	 * DLFileEntryUtil.getDLFileEntryPath.
	 */
	private static CalendarData getExtraData(
		long groupId, CalendarBooking calendarBooking, String value)
		throws DocumentException {

		UnicodeProperties calendarDataTypeSettings = new UnicodeProperties();

		// Malformed XML throws DocumentException before any row is touched; the caller logs it and
		// skips only this attribute.
		Document document = SAXReaderUtil.read(value);

		Element root = document.getRootElement();

		Element titleData =
			(Element)root.selectSingleNode("//title/data");
		Element addressData =
			(Element)root.selectSingleNode("//address/data");
		Element addressTitle =
			(Element)root.selectSingleNode("//addresstitle/data");
		Element longitudeData =
			(Element)root.selectSingleNode("//longitude/data");
		Element latitudeData =
			(Element)root.selectSingleNode("//latitude/data");
		Element mainimageData =
			(Element)root.selectSingleNode("//mainimage/data");
		List<Node> documents =
			root.selectNodes("//documents/data");
		List<Node> gallery =
			root.selectNodes("//gallery/data");

		// The tracing block only reads the parsed nodes and has no effect on the row built below.
		if (_log.isTraceEnabled()) {
			_log.trace("titleData: " +
				(Validator.isNotNull(titleData) ? titleData.getText() : ""));
			_log.trace("addressData: " +
				(Validator.isNotNull(addressData) ? addressData.getText() : ""));
			_log.trace("addressTitle: " +
				(Validator.isNotNull(addressTitle) ? addressTitle.getText() : ""));
			_log.trace("longitudeData: " +
				(Validator.isNotNull(longitudeData) ? longitudeData.getText() : ""));
			_log.trace("latitudeData: " +
				(Validator.isNotNull(latitudeData) ? latitudeData.getText() : ""));
			_log.trace("mainimageData: " +
				(Validator.isNotNull(mainimageData) ? mainimageData.getText() : ""));

			if (Validator.isNotNull(documents)) {
				if (documents.size() > 0) {
					for (Node node : documents) {
						Element e = (Element)node;

						_log.trace("document: " + e.getText());
					}
				}
			}

			if (Validator.isNotNull(gallery)) {
				if (gallery.size() > 0) {
					for (Node node : gallery) {
						Element e = (Element)node;

						_log.trace("gallery: " + e.getText());
					}
				}
			}
		}

		CalendarData calendarData =
			CalendarDataLocalServiceUtil.
				getByCalendarBookingId(calendarBooking.getCalendarBookingId());

		if (Validator.isNull(calendarData)) {
			calendarData =
				CalendarDataLocalServiceUtil.
					createCalendarData(CounterLocalServiceUtil.
						increment(CalendarData.class.getName()));
		}

		calendarData.setCompanyId(calendarBooking.getCompanyId());
		calendarData.setGroupId(calendarBooking.getGroupId());
		calendarData.setCalendarBookingId(
			calendarBooking.getCalendarBookingId());
		calendarData.setUserId(calendarBooking.getUserId());
		calendarData.setUserName(calendarBooking.getUserName());
		// Both dates are reset to now on each call, even when an existing row is reused.
		calendarData.setCreateDate(new Date());
		calendarData.setModifiedDate(new Date());

		// A missing main image file is logged and leaves the row's image as it was; any other
		// field still gets applied.
		if (Validator.isNotNull(mainimageData) &&
			Validator.isNotNull(mainimageData.getText())) {

			try {
	            String imageUuid = DLFileEntryUtil.getDLFileEntryPath(
					groupId, mainimageData.getText(), "uuid", "",
						"getExtradaData");

				if (Validator.isNotNull(imageUuid)) {
					calendarData.setImageUuid(imageUuid);
				}
			}
			catch (FileNotFoundException fnfe) {
				_log.error(fnfe);
			}
			catch (PortalException pe) {
				_log.error(pe);
			}
		}

		if (Validator.isNotNull(addressData) &&
			Validator.isNotNull(addressData.getText())) {

			calendarData.setAddress(addressData.getText());
		}

		// When both addresstitle and title are present, addresstitle wins; the title is only a
		// fallback for the address name.
		if (Validator.isNotNull(addressTitle) &&
			Validator.isNotNull(addressTitle.getText())) {

			calendarData.setAddressName(addressTitle.getText());
		}
		else if (Validator.isNotNull(titleData) &&
			Validator.isNotNull(titleData.getText())) {

			calendarData.setAddressName(titleData.getText());
		}

		// The booking's location, not an XML element, supplies the address description.
		if (Validator.isNotNull(calendarBooking) &&
			Validator.isNotNull(calendarBooking.getLocation())) {

			calendarData.setAddressDescription(calendarBooking.getLocation());
		}

		if (Validator.isNotNull(longitudeData) &&
			Validator.isNotNull(longitudeData.getText())) {

			calendarData.setLongitude(longitudeData.getText());
		}

		if (Validator.isNotNull(latitudeData) &&
			Validator.isNotNull(latitudeData.getText())) {

			calendarData.setLatitude(latitudeData.getText());
		}

		// Each document is resolved on its own, so one failed lookup is logged and the rest are
		// still collected. The key is written even when no value resolved, giving an empty string.
		if (Validator.isNotNull(documents)) {
			String[] values = new String[0];

			for (Node node : documents) {
				Element element = (Element)node;

				try {
					String imageUuid = DLFileEntryUtil.getDLFileEntryPath(
						groupId, element.getText(), "uuid", "",
							"getExtradaData");

					if (Validator.isNotNull(imageUuid)) {
						values = ArrayUtil.append(values, imageUuid);
					}
				}
				catch (FileNotFoundException fnfe) {
					_log.error(fnfe);
				}
				catch (PortalException pe) {
					_log.error(pe);
				}
			}

			calendarDataTypeSettings.put(
				"documents", StringUtil.merge(values));
		}

		// The gallery is handled exactly like documents: values are joined with commas, and the
		// key is always written when the node list exists.
		if (Validator.isNotNull(gallery)) {
			String[] values = new String[0];

			for (Node node : gallery) {
				Element element = (Element)node;

				try {
					String imageUuid = DLFileEntryUtil.getDLFileEntryPath(
						groupId, element.getText(), "uuid", "",
							"getExtradaData");

					if (Validator.isNotNull(imageUuid)) {
						values = ArrayUtil.append(values, imageUuid);
					}
				}
				catch (FileNotFoundException fnfe) {
					_log.error(fnfe);
				}
				catch (PortalException pe) {
					_log.error(pe);
				}
			}

			calendarDataTypeSettings.put(
				"gallery", StringUtil.merge(values));
		}

		// Replaces any earlier typeSettings on the row with only the documents and gallery keys
		// built here.
		calendarData.setTypeSettings(calendarDataTypeSettings.toString());

		return calendarData;
	}

	/**
	 * Writes one string value into an expando attribute, shaped by the attribute's type, and
	 * returns the object it stored. The caller checks beforehand that the attribute exists.
	 */
	private static Object setExpandoValue(
		ExpandoBridge expandoBridge, String defaultValue, String attribute) {

		Object value = "";

		int type = expandoBridge.getAttributeType(attribute);

		switch (type) {

			// Localized string attribute

			case 20:

				// The value is wrapped in a map under the portal default locale, not the import
				// locale, so other locales of the attribute get no value from the import.
				Hashtable<Locale, String> valueMap =
					new Hashtable<Locale, String>();

				valueMap.put(LocaleUtil.getDefault(), defaultValue);

				expandoBridge.setAttribute(attribute, valueMap);

				value = valueMap;

			break;

			default:

				// For any other type, the raw string from the JSON is handed to setAttribute as it
				// is.
				expandoBridge.setAttribute(attribute, defaultValue);

				value = defaultValue;

			break;
		}

		return value;
	}

}
