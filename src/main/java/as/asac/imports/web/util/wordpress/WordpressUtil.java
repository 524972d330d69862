/*
 * Imports content exported from a WordPress site into Liferay, and offers a few maintenance tools
 * over the imported data. Each public import handler reads portlet preferences and an uploaded CSV
 * or XLSX file, and turns every row into a map from column name to values. From these rows it
 * creates calendar bookings, web content articles, pages, Documents and Media files, vocabularies,
 * categories or tags. Every created entity is recorded through RegistryEntryLocalServiceUtil under
 * its WordPress id, so rows already imported are skipped and references between posts, media and
 * terms resolve only once the referenced items exist. Per-row failures go into the shared
 * ImportsUtil.importErrors list, prepared by ImportsUtil.clean() and written by
 * ImportsUtil.writeErrors after the rows. HTML bodies pass through a shared cleaning chain that
 * rewrites upload links to Liferay document URLs and wraps loose lines in paragraphs.
 */
package as.asac.imports.web.util.wordpress;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.util.CalendarBookingUtil;
import as.asac.imports.web.util.CalendarUtil;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.DefaultJournalContentUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.JournalContentUtil;
import as.asac.imports.web.util.JournalUtil;
import as.asac.imports.web.util.JsonUtil;
import as.asac.imports.web.util.PortletUtil;
import as.asac.imports.web.util.RegistryEntryUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.csv.CsvUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;
import as.asac.imports.web.util.wordpress.plugins.WordpressBakeryPageBuilderParser;
import as.asac.imports.web.util.wordpress.plugins.WordpressDiviParser;
import as.asac.imports.web.util.wordpress.plugins.WordpressLSVRThemesParser;
import as.asac.imports.web.util.wordpress.plugins.WordpressTheCalendarEvents;

import com.github.ooxi.phparser.SerializedPhpParser;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.link.service.AssetLinkLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.layout.seo.model.LayoutSEOEntry;
import com.liferay.layout.seo.service.LayoutSEOEntryLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MapUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.SetUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.util.PropsValues;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletPreferences;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Every member is static, and the only field is the logger. The error list that the handlers fill
 * belongs to ImportsUtil, so it is shared by all of them and by the private import helpers they
 * call.
 */
public class WordpressUtil {

    private static Log _log = LogFactoryUtil.getLog(WordpressUtil.class);

    /**
     * Creates one calendar booking per row of the uploaded events file, in the calendar chosen in
     * the form. Dates come from the StartDate and EndDate columns or, when the events plugin
     * option is on, from the row's metas. The metas can also supply cost, recurrence, an organizer
     * category and a venue address. Rows without any usable date, or whose booking creation fails,
     * are reported in ImportsUtil.importErrors. Rows already registered under their post id are
     * only logged. Nothing is imported unless both the root folder preference and the calendar are
     * set.
     */
    public static void importWordpressEvents(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        TimeZone timeZone = themeDisplay.getTimeZone();
        Locale locale = themeDisplay.getLocale();
        // The site default locale keys the title and description maps of every booking. The user's
        // locale and time zone are used only to parse values from the file.
        Locale defaultLocale = LocaleUtil.getSiteDefault();

        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(
                actionRequest);

        long rootFolderId = 0;

        String languageId = themeDisplay.getLanguageId();

        boolean addGuestPermissions = true;

        // prefs
        PortletPreferences portletPreferences = actionRequest.getPreferences();
        // A blank preference yields 0, which Validator.isNotNull treats as unset for a long, so
        // the import block below is skipped entirely.
        long wordpressRootFolderId = GetterUtil.getLong(portletPreferences.getValue("wordpressRootFolderId", StringPool.BLANK));
        String wordpressImportPath = portletPreferences.getValue("wordpressImportPath", StringPool.BLANK);
		String wordpressLogsPath = portletPreferences.getValue("wordpressLogsPath", StringPool.BLANK);
        String wordpressDateFormat = portletPreferences.getValue("wordpressDateFormat", StringPool.BLANK);
        String wordpressPagesDefaultLayoutTemplateId = portletPreferences.getValue("wordpressPagesDefaultLayoutTemplateId", StringPool.BLANK);
        // Separate format for the StartDate and EndDate columns, defaulting to yyyyMMdd, so a cell
        // of eight digits (year, month, day) parses. Every other date column in this handler uses
        // wordpressDateFormat instead.
        String wordpressAcfFieldsDateFormat = portletPreferences.getValue("wordpressAcfFieldsDateFormat", "yyyyMMdd");

        // When true and a row has metas, the meta values replace the start and end dates, the
        // all-day flag and the ticket price read from the columns.
        boolean wordpressEventsPluginTheEventsCalendarEnabled = GetterUtil.getBoolean(portletPreferences.getValue("wordpressEventsPluginTheEventsCalendarEnabled", "false"));
        // Expected to be a JSON array of venue objects. The object whose venueId matches the row's
        // venue meta supplies address, name, phone and URL at the venue step below.
        String wordpressEventsPluginTheEventsCalendarVenues = portletPreferences.getValue("wordpressEventsPluginTheEventsCalendarVenues", StringPool.BLANK);

        // A missing parameter gives 0. fetchCalendar then finds nothing, and the import block is
        // skipped.
        long calendarId= ParamUtil.getLong(uploadRequest, "calendarId");

        File file = uploadRequest.getFile("eventsFile");

        // When set, every row whose Id differs is skipped, so a single post can be imported on its
        // own for testing.
        String testPostId = ParamUtil.getString(uploadRequest, "testPostId");

        // Vocabulary ids that narrow where category names are searched. With no selection, a blank
        // string is passed to ToolsUtil.filterCategories instead of a list.
        long[] vocabularyIds = ParamUtil.getLongValues(uploadRequest, "vocabularyIds");

		if (_log.isDebugEnabled()) {
			_log.debug("wordpressRootFolderId: "+wordpressRootFolderId);
			_log.debug("wordpressImportPath: "+wordpressImportPath);
			_log.debug("wordpressLogsPath: "+wordpressLogsPath);
			_log.debug("wordpressDateFormat: "+wordpressDateFormat);
			_log.debug("wordpressPagesDefaultLayoutTemplateId: "+wordpressPagesDefaultLayoutTemplateId);

			_log.debug("testPostId: "+testPostId);
			_log.debug("file: "+(Validator.isNotNull(file)?file.length()+" bytes":"0 bytes"));

            _log.debug("vocabularyIds: "+StringUtil.merge(vocabularyIds));

        }

        // CalendarBooking
			long[] childCalendarIds = new long[0];
			// Fixed booking parameters shared by every row: no child calendars, no parent booking
			// and both reminders at 0 with type email.
			long parentCalendarBookingId = 0;

            long firstReminder = 0;
            long secondReminder = 0;
            String firstReminderType = "email";
            String secondReminderType = "email";

            
            // The recurrence of the current row; it is cleared at the start of each row.
            String recurrence = StringPool.BLANK;

			java.util.Calendar currentCalendar = CalendarFactoryUtil.getCalendar(timeZone, locale);

            java.util.Date today = currentCalendar.getTime();

            // Loaded once before the loop. Its name in the site default locale, normalized for a
            // friendly URL, is stored in each new booking's registry entry.
            com.liferay.calendar.model.Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);


        // Any exception that escapes the per-row handling lands in the final catch, where it is
        // logged and the error file is not written. This includes a missing upload making
        // file.getName() fail.
        try {

            if (Validator.isNotNull(wordpressRootFolderId) && Validator.isNotNull(calendar)) {

                // Runs before the first row, so the ImportsUtil error list filled below is the one
                // counted and written after the loop.
                ImportsUtil.clean();

                ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
                // One context serves every row. Categories, tags and dates set on it per row
                // overwrite the previous row's values before each add.
                serviceContext.setAddGuestPermissions(addGuestPermissions);


                // Files

                long[] dlFolderIds = DLUtil.getSubFoldersIds(scopeGroupId, new long[]{wordpressRootFolderId});

                // assetCategory

				long actionClassNameId = ClassNameLocalServiceUtil.getClassNameId(CalendarBooking.class);	
                // With a class type of 0, ToolsUtil.filterCategories receives only the
                // CalendarBooking class name id as the kind of entity the categories will be
                // applied to.
                long actionClassTypePK = 0;

                List<Map<String, List<String>>> contentsFieldsMapList = new ArrayList<Map<String, List<String>>>();

                // The extension alone picks the reader, compared after upper-casing, so csv and
                // CSV both work. Any other extension leaves the row list empty, and the loop does
                // nothing.
                String extension = FileUtil.getExtension(file.getName());

                switch (StringUtil.upperCase(extension)) {
                    case "CSV": {
                        // Both readers receive JournalContentUtil.SEPARATOR. They return one map
                        // per data row, from column header to its list of cell values.
                        contentsFieldsMapList = CsvUtil.buildMap(file, JournalContentUtil.SEPARATOR);

                        break;
                    }
                    case "XLSX": {
                        contentsFieldsMapList = WorkbookUtil.buildMap(file, "", JournalContentUtil.SEPARATOR);

                        break;
                    }
                }

                _log.debug("total: " + contentsFieldsMapList.size());

                // count starts at 1 and is post-incremented inside the log calls, so progress
                // reads "1 de N" for the first processed row. Test-mode skips and dateless rows do
                // not advance it.
                int total = contentsFieldsMapList.size();
                int count = 1;

                for (Map<String, List<String>> contentFieldsMap : contentsFieldsMapList) {
					// Reset per row so that an organizer category or a recurrence from one row
					// does not leak into the next. The other per-row values are fresh locals.
					long[] contentAssetCategoryIds = new long[0];
					recurrence = StringPool.BLANK;

                    int duration = 0;
                    boolean allDay = false;
                    String ticketsPrice = StringPool.BLANK;

                    // Each column is read through ToolsUtil.getValueFromMap with a target type and
                    // a fallback: blank for strings and null for dates.
                    String postId = (String)ToolsUtil.getValueFromMap("Id", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String authorId = (String)ToolsUtil.getValueFromMap("Author", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String title = (String)ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String friendlyURL = (String)ToolsUtil.getValueFromMap("Name", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String summary = (String)ToolsUtil.getValueFromMap("Excerpt", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String description = (String)ToolsUtil.getValueFromMap("Description", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    java.util.Date createDate = (java.util.Date)ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    java.util.Date modifiedDate = (java.util.Date)ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String image = (String)ToolsUtil.getValueFromMap("Image", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);


                    // Multi-valued cells are joined with a pipe so they can be split again before
                    // category and tag lookup. A list ["News", "Sports"] becomes "News|Sports",
                    // and a missing column gives a blank string.
                    String categories = contentFieldsMap.containsKey("Categories")?StringUtil.merge(contentFieldsMap.get("Categories"), StringPool.PIPE):StringPool.BLANK;
                    String tags = contentFieldsMap.containsKey("Tags")?StringUtil.merge(contentFieldsMap.get("Tags"), StringPool.PIPE):StringPool.BLANK;

                    String schedule = (String)ToolsUtil.getValueFromMap("Schedule", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    // StartDate and EndDate are parsed with the ACF date format, unlike every
                    // other date column here.
                    java.util.Date startDate = (java.util.Date)ToolsUtil.getValueFromMap("StartDate", "Date", null, locale, timeZone, wordpressAcfFieldsDateFormat, contentFieldsMap);
                    java.util.Date endDate = (java.util.Date)ToolsUtil.getValueFromMap("EndDate", "Date", null, locale, timeZone, wordpressAcfFieldsDateFormat, contentFieldsMap);

                    String images = (String)ToolsUtil.getValueFromMap("Images", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    String documents = (String)ToolsUtil.getValueFromMap("Documents", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    String location = (String)ToolsUtil.getValueFromMap("Location", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    // CampoIterable Location
                    // L.1 a	Location
                    // L.2 a	Latitude
                    // L.3 a	Longitude
                    // L.4 a	Address
                    // L.5 a	AddressName
                    // L.6 a	AddressDescription

                    String latitude = (String)ToolsUtil.getValueFromMap("Latitude", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String longitude = (String)ToolsUtil.getValueFromMap("Longitude", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String address = (String)ToolsUtil.getValueFromMap("Address", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String addressName = (String)ToolsUtil.getValueFromMap("AddressName", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String addressDescription = (String)ToolsUtil.getValueFromMap("AddressDescription", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    String ticketsURL = (String)ToolsUtil.getValueFromMap("TicketsURL", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String ticketsLabelXml = (String)ToolsUtil.getValueFromMap("TicketsLabelXml", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    ticketsPrice = (String)ToolsUtil.getValueFromMap("TicketsPrice", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    // A PHP-serialized coordinate array. It is parsed after the plugin block, and
                    // its non-blank lat, lng and Address entries override the separate columns.
                    String coordinatesSerialized = (String)ToolsUtil.getValueFromMap("CoordenadasSerialized", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    // This overload also receives the postId as its first argument. The result is
                    // null when the row carries no metas, which disables the plugin block.
                    UnicodeProperties metas = (UnicodeProperties)ToolsUtil.getValueFromMap(postId, "Metas", "UnicodeProperties", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                   
                    if (Validator.isNotNull(testPostId) && !Objects.equals(testPostId, postId)) {
                        // modo testeo
                        continue;
                    }
        
                    // With the option off, or without metas, the column values read above are used
                    // unchanged.
                    if (wordpressEventsPluginTheEventsCalendarEnabled) {

                        if (Validator.isNotNull(metas)) {

                            // The plugin's UTC timestamps are parsed with the UTC zone and the
                            // configured format. A missing key passes null and yields the null
                            // fallback, leaving no start or end date.
                            startDate = (java.util.Date)ToolsUtil.getValueFromString("Date", null, locale, TimeZoneUtil.getTimeZone("UTC"), wordpressDateFormat, metas.containsKey("_EventStartDateUTC")?metas.get("_EventStartDateUTC"):null);
                            endDate = (java.util.Date)ToolsUtil.getValueFromString("Date", null, locale, TimeZoneUtil.getTimeZone("UTC"), wordpressDateFormat, metas.containsKey("_EventEndDateUTC")?metas.get("_EventEndDateUTC"):null);
                            
                            // Each meta falls back to a literal when its key is absent: duration
                            // 0, all-day false, blank cost, blank recurrence and organizer, venue
                            // 0.
                            duration = (Integer)ToolsUtil.getValueFromString("Integer", 0, locale, timeZone, wordpressDateFormat, metas.containsKey("_EventDuration")?metas.get("_EventDuration"):"0");
                            allDay = (Boolean)ToolsUtil.getValueFromString("Boolean", false, locale, timeZone, wordpressDateFormat, metas.containsKey("_EventAllDay")?metas.get("_EventAllDay"):"false");
                            ticketsPrice = (String)ToolsUtil.getValueFromString("String", "", locale, timeZone, wordpressDateFormat, metas.containsKey("_EventCost")?metas.get("_EventCost"):StringPool.BLANK);

                            String eventRecurrence = (String)ToolsUtil.getValueFromString("String", "", locale, timeZone, wordpressDateFormat, metas.containsKey("_EventRecurrence")?metas.get("_EventRecurrence"):StringPool.BLANK);

                            String eventOrganizerID = (String)ToolsUtil.getValueFromString("String", "", locale, timeZone, wordpressDateFormat, metas.containsKey("_EventOrganizerID")?metas.get("_EventOrganizerID"):StringPool.BLANK);
                            long eventVenueID = (Long)ToolsUtil.getValueFromString("Long", 0, locale, timeZone, wordpressDateFormat, metas.containsKey("_EventVenueID")?metas.get("_EventVenueID"):"0");
                            
                            if (_log.isDebugEnabled()) {
                                _log.debug("startDate: "+startDate);
                                _log.debug("endDate: "+endDate);
                                _log.debug("duration: "+duration);
                                _log.debug("allDay: "+allDay);
                                _log.debug("ticketsPrice: "+ticketsPrice);
                                
                                _log.debug("recurrence: "+recurrence);
                                _log.debug("eventRecurrence: "+eventRecurrence);
                                _log.debug("eventOrganizerID: "+eventOrganizerID);
                                _log.debug("eventVenueID: "+eventVenueID);
                            }

                            // convertEventRecurrenceToRRULE turns the plugin's recurrence into the
                            // string passed as the booking recurrence. A result prefixed SINGLE:
                            // instead carries one yyyy-MM-dd date and is handled just below.
                            if (Validator.isNotNull(eventRecurrence)) {
                                recurrence = WordpressTheCalendarEvents.convertEventRecurrenceToRRULE(eventRecurrence);
                                
                                // evento unico
                                if (recurrence.startsWith("SINGLE:")) {

                                    // For a single extra date, start and end keep their times of
                                    // day but take that date's year, month and day. For example, a
                                    // start at 18:30 and a SINGLE date on the 10th give a start on
                                    // the 10th at 18:30. Calendar.getInstance works in the JVM
                                    // default zone, not the user's. Recurrence ends blank on every
                                    // path through this block.
                                    try {
                                        String dateString = recurrence.substring("SINGLE:".length());

                                        // Definir el formato de la fecha
                                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");

                                        // Parsear el String a objeto Date
                                        Date newDate = sdf.parse(dateString);

                                        // Obtener el TIME de startDate (original)
                                        java.util.Calendar cal = java.util.Calendar.getInstance();
                                        // Needs a non-null startDate. A null one throws here, and
                                        // the catch leaves both dates unchanged while still
                                        // clearing the recurrence.
                                        cal.setTime(startDate);

                                        // Crear un nuevo objeto Calendar para nueva fecha
                                        java.util.Calendar newCal = java.util.Calendar.getInstance();
                                        newCal.setTime(newDate);

                                        // Crear un nuevo objeto Calendar resultado que unirá la nueva fecha con la hora de startDate
                                        java.util.Calendar resultCal = java.util.Calendar.getInstance();
                                        resultCal.set(java.util.Calendar.YEAR, newCal.get(java.util.Calendar.YEAR));
                                        resultCal.set(java.util.Calendar.MONTH, newCal.get(java.util.Calendar.MONTH));
                                        resultCal.set(java.util.Calendar.DAY_OF_MONTH, newCal.get(java.util.Calendar.DAY_OF_MONTH));
                                        resultCal.set(java.util.Calendar.HOUR_OF_DAY, cal.get(java.util.Calendar.HOUR_OF_DAY));
                                        resultCal.set(java.util.Calendar.MINUTE, cal.get(java.util.Calendar.MINUTE));
                                        resultCal.set(java.util.Calendar.SECOND, cal.get(java.util.Calendar.SECOND));
                                        resultCal.set(java.util.Calendar.MILLISECOND, cal.get(java.util.Calendar.MILLISECOND));

                                        startDate = resultCal.getTime();

                                        
                                        // The end is rebuilt from the same new date, so start and
                                        // end fall on that one day even when the original event
                                        // spanned several days.
                                        java.util.Calendar calEnd = java.util.Calendar.getInstance();
                                        calEnd.setTime(endDate);

                                        // Crear un nuevo objeto Calendar resultado que unirá la nueva fecha con la hora de endDate
                                        java.util.Calendar resultCalEnd = java.util.Calendar.getInstance();
                                        resultCalEnd.set(java.util.Calendar.YEAR, newCal.get(java.util.Calendar.YEAR));
                                        resultCalEnd.set(java.util.Calendar.MONTH, newCal.get(java.util.Calendar.MONTH));
                                        resultCalEnd.set(java.util.Calendar.DAY_OF_MONTH, newCal.get(java.util.Calendar.DAY_OF_MONTH));
                                        resultCalEnd.set(java.util.Calendar.HOUR_OF_DAY, calEnd.get(java.util.Calendar.HOUR_OF_DAY));
                                        resultCalEnd.set(java.util.Calendar.MINUTE, calEnd.get(java.util.Calendar.MINUTE));
                                        resultCalEnd.set(java.util.Calendar.SECOND, calEnd.get(java.util.Calendar.SECOND));
                                        resultCalEnd.set(java.util.Calendar.MILLISECOND, calEnd.get(java.util.Calendar.MILLISECOND));

                                        endDate = resultCalEnd.getTime();

                                        recurrence = StringPool.BLANK;

                                    } catch (Exception e) {
                                        _log.error(e);

                                        recurrence = StringPool.BLANK;
                                    } finally {
                                        recurrence = StringPool.BLANK;
                                    }
                                }
                                
                            }

                            // Organizers are matched to categories registered with the key "term"
                            // plus the organizer id, the same key _importTerm uses. A category is
                            // added only if the terms import created it earlier.
                            if (Validator.isNotNull(eventOrganizerID)) {
                                AssetCategory assetCategory = (AssetCategory)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, "term"+eventOrganizerID, AssetCategory.class.getName());
                                
                                if (Validator.isNotNull(assetCategory)) {
                                    contentAssetCategoryIds = ArrayUtil.append(contentAssetCategoryIds, assetCategory.getCategoryId());
                                }
                            }
                            
                            // A long counts as set only when non-zero, so venue 0 or an empty
                            // venues preference skips the lookup. Invalid JSON is caught and
                            // logged without stopping the row.
                            if (Validator.isNotNull(eventVenueID) && Validator.isNotNull(wordpressEventsPluginTheEventsCalendarVenues)) {
                                try {
                                    JSONArray jsonArray = JSONFactoryUtil.createJSONArray(wordpressEventsPluginTheEventsCalendarVenues);

                                    if (Validator.isNotNull(jsonArray)) {
                                    
                                        JSONObject jsonObject = JsonUtil.searchId(jsonArray, "venueId", eventVenueID);
                                        
                                        if (Validator.isNotNull(jsonObject)) {
                                            if (jsonObject.has("venueAddress")) {
                                                // Venue address, zip and city are appended to
                                                // whatever the Address column gave, with ", " only
                                                // when something already precedes them. A blank
                                                // column with venue parts A, B and C gives "A, B,
                                                // C".
                                                address += jsonObject.getString("venueAddress");
                                            }
                                            if (jsonObject.has("venueZip") && Validator.isNotNull(jsonObject.getString("venueZip"))) {
                                                address += (Validator.isNotNull(address)?", "+jsonObject.getString("venueZip"):jsonObject.getString("venueZip"));
                                            }
                                            if (jsonObject.has("venueCity") && Validator.isNotNull(jsonObject.getString("venueCity"))) {
                                                address += (Validator.isNotNull(address)?", "+jsonObject.getString("venueCity"):jsonObject.getString("venueCity"));
                                            }

                                            // The venue title replaces the address name outright.
                                            // Phone and URL are appended to the description as
                                            // labelled lines, each label localized for the request
                                            // and each line ending in a newline.
                                            if (jsonObject.has("venueTitle")) {
                                                addressName = jsonObject.getString("venueTitle");
                                            }
                                            if (jsonObject.has("venuePhone") && Validator.isNotNull(jsonObject.getString("venuePhone"))) {
                                                addressDescription += LanguageUtil.get(serviceContext.getRequest(), "phone")+": "+jsonObject.getString("venuePhone")+"\n";
                                            }
                                            if (jsonObject.has("venueURL") && Validator.isNotNull(jsonObject.getString("venueURL"))) {
                                                addressDescription += LanguageUtil.get(serviceContext.getRequest(), "url")+": "+jsonObject.getString("venueURL")+"\n";
                                            }
                                        }
                                    }
                                    
                                } catch (Exception e) {
                                    _log.error(e);
                                }
                                
                            }
                            
                        }
                    }

                    // The post id as a string is the key under which the booking is registered and
                    // later looked up.
                    String postMasterColumn = String.valueOf(postId);

                    // The description is cleaned by the shorter HTML chain, without the shortcode
                    // and page-builder steps of _fixContent.
                    description = _fixContentHTML(scopeGroupId, wordpressRootFolderId, description);

                    // A row needs a start date or a creation date; otherwise it is reported and
                    // skipped. When StartDate is missing, the start time falls back to the
                    // creation date.
                    if (Validator.isNull(startDate) && Validator.isNull(createDate)) {
                        String message =  "{postId: "+postId+", friendlyURL: "+friendlyURL+"}";

                        ImportError importError = new ImportError(ImportError.ERROR, CalendarBooking.class.getName(), message);

                        ImportsUtil.importErrors.add(importError);

                        _log.error(importError);

                        continue;
                    }

                    // Check startDate
                    long startTime = Validator.isNotNull(startDate)?startDate.getTime():createDate.getTime();

                    // Check endDate
                    long endTime = Validator.isNotNull(endDate)?(DateUtil.compareTo(startDate, endDate) > 0)?startTime:endDate.getTime():startTime;

                    Map<Locale, String> titleMap = new HashMap<Locale, String>();
                    titleMap.put(defaultLocale, title);
                    

                    Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
                    descriptionMap.put(defaultLocale, description);


                    // The end time equals the start time unless endDate is present and not before
                    // startDate. A start at 10:00 with an end at 09:00 gives 10:00. A missing end
                    // date, or identical start and end instants, also marks the booking all-day,
                    // overriding the plugin meta value.
                    if (Validator.isNull(endDate) || (Validator.isNotNull(startDate) && DateUtils.isSameInstant(startDate, endDate))) {
                        allDay = true;
                    }


                    // The serialized PHP array is converted to a JSON object. Its non-blank lat,
                    // lng and Address entries replace the values gathered so far, including any
                    // venue address. Parse errors are logged and the row continues.
                    if (Validator.isNotNull(coordinatesSerialized)) {
                        try {
                            SerializedPhpParser parser = new SerializedPhpParser(coordinatesSerialized);

                            Map jsonMap = (Map)parser.parse();
                            
                            JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonMap);
                            
                            if (Validator.isNotNull(jsonObject)) {
                                if (jsonObject.has("lat") && Validator.isNotNull(jsonObject.getString("lat"))) {
                                    latitude = jsonObject.getString("lat");
                                }
                                if (jsonObject.has("lng") && Validator.isNotNull(jsonObject.getString("lng"))) {
                                    longitude = jsonObject.getString("lng");
                                }
                                if (jsonObject.has("Address") && Validator.isNotNull(jsonObject.getString("Address"))) {
                                    address = jsonObject.getString("Address");
                                }
                            }
                        } catch (Exception e) {
                            _log.error(e);
                        }
                    }

                    // Failures from here to the registry entry are caught per row and recorded as
                    // ImportErrors with the post id and slug, and the loop goes on to the next
                    // row.
                    try {
                        
                        // The selected vocabulary ids become one comma-separated string, as
                        // StringUtil.merge joins with commas by default.
                        String searchInVocabularyIds = (!ArrayUtil.isEmpty(vocabularyIds))? StringUtil.merge(vocabularyIds) : StringPool.BLANK ;
                        String searchInCategoryIds = StringPool.BLANK;

                        // Category ids found for the pipe-separated names are appended after any
                        // organizer category already in the array.
                        contentAssetCategoryIds = ArrayUtil.append(contentAssetCategoryIds, ToolsUtil.filterCategories(companyId, scopeGroupId, StringUtil.split(categories, StringPool.PIPE), searchInVocabularyIds, searchInCategoryIds, actionClassNameId, actionClassTypePK, defaultLocale));
    
                        String[] contentAssetTagNames = new String[0];
                        contentAssetTagNames = Validator.isNotNull(tags)?ArrayUtil.append(contentAssetTagNames, StringUtil.split(tags,StringPool.PIPE)):contentAssetTagNames;
                        // ToolsUtil.generateTags receives the split tag names, and its result is
                        // what goes on the context.
                        contentAssetTagNames = ToolsUtil.generateTags(userId, scopeGroupId, contentAssetTagNames, serviceContext);
    
                        // Set on the shared context right before the add, so the new booking's
                        // asset entry gets this row's categories and tags.
                        serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
                        serviceContext.setAssetTagNames(contentAssetTagNames);

                        // Set even when null, so each row replaces the dates left by the previous
                        // row.
                        serviceContext.setCreateDate(createDate);
                        serviceContext.setModifiedDate(modifiedDate);
                        
                        //Check RegistryEntry
                        CalendarBooking calendarBooking = (CalendarBooking)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, postMasterColumn, CalendarBooking.class.getName());

                        // A booking already registered under this post id is not touched, so
                        // rerunning the same file only logs the existing rows with "[-]".
                        if (Validator.isNull(calendarBooking)) {

                            _log.info("CalendarBooking [NEW] {id: "+postId+", title: "+title+", startDate: "+startDate+", endDate: "+endDate+"} "+(count++)+" de "+total);

							long recurringCalendarBookingId = 0;

                            // Uses the start and end times computed above, the row's recurrence
                            // (blank unless converted), and the fixed child, parent and reminder
                            // values.
                            calendarBooking = CalendarBookingLocalServiceUtil.addCalendarBooking(userId, calendarId,
                                    childCalendarIds, parentCalendarBookingId, recurringCalendarBookingId,
                                    titleMap, descriptionMap, location, startTime, endTime, allDay,
                                    recurrence, firstReminder, firstReminderType, secondReminder,
                                    secondReminderType, serviceContext);

                            long calendarBookingId = calendarBooking.getCalendarBookingId();

                            // The registry entry's type settings keep the post id and the calendar
                            // name normalized for a friendly URL.
                            UnicodeProperties typeSettings = new UnicodeProperties();
                            typeSettings.setProperty("postId", postId);
                            typeSettings.setProperty("calendar", FriendlyURLNormalizerUtil.normalize(calendar.getName(defaultLocale)));

                            // Registers the new booking under its post id, which makes later runs
                            // skip this row.
                            RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, postMasterColumn, String.valueOf(calendarBookingId), calendarBooking.getCalendarBookingId(), calendarBooking.getUuid(), CalendarBooking.class.getName(), typeSettings.toString(), serviceContext);
    
                            // The create and modified dates are copied onto the model and
                            // persisted by the update at the end of this branch.
                            if (Validator.isNotNull(createDate)) {
                                calendarBooking.setCreateDate(createDate);
                            }
                            
                            if (Validator.isNotNull(modifiedDate)) {
                                calendarBooking.setModifiedDate(modifiedDate);
                            }

                            // Event data the booking itself does not hold is built into a
                            // CalendarData record and saved. This covers summary, schedule,
                            // images, documents, location, coordinates and tickets; the folder ids
                            // computed at the start let files be resolved.
                            CalendarData calendarData = CalendarBookingUtil.buildCalendarData(scopeGroupId, calendarBooking, summary, schedule, image, images, documents, latitude, longitude, address, addressName, addressDescription, ticketsURL, ticketsLabelXml, ticketsPrice, dlFolderIds, locale);
                            CalendarDataLocalServiceUtil.updateCalendarData(calendarData);

                            CalendarBookingLocalServiceUtil.updateCalendarBooking(calendarBooking);

                        } else {
                            _log.info("CalendarBooking [-] {id: "+postId+", title: "+title+", startDate: "+startDate+", endDate: "+endDate+"} "+(count++)+" de "+total);
                        }

                    } catch (Exception e) {
                        
                        String message =  "{postId: "+postId+", friendlyURL: "+friendlyURL+"}";

                        ImportError importError = new ImportError(ImportError.ERROR, CalendarBooking.class.getName(), message);

                        ImportsUtil.importErrors.add(importError);

                        _log.error(importError);
                    }


                    
                }
            }

            // Logged and written even when every row succeeded. The error file name uses the
            // prefix wordpress_events.
            _log.info("Importacion Wordpress[Events]: ERRORES : "+ImportsUtil.importErrors.size());

			ImportsUtil.writeErrors(wordpressLogsPath, "wordpress_events", timeZone);

        } catch (Exception e) {
            _log.error(e);
        }


    }
 
    /**
     * Creates one web content article per row of the posts file, using the chosen template and the
     * structure that template belongs to. Each row's content is cleaned, and serialized-array
     * columns are expanded into structure fields with upload paths turned into document URLs.
     * Rich-text fields are cleaned too, and then JournalContentUtil builds the article content
     * from all fields. Posts already registered under their id are skipped. Failures become
     * ImportErrors carrying the exception message.
     */
    public static void importWordpressPosts(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        TimeZone timeZone = themeDisplay.getTimeZone();
        Locale locale = themeDisplay.getLocale();
        Locale defaultLocale = LocaleUtil.getSiteDefault();

        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(
                actionRequest);

        long rootFolderId = 0;

        String languageId = themeDisplay.getLanguageId();

        boolean addGuestPermissions = true;

        // prefs
        PortletPreferences portletPreferences = actionRequest.getPreferences();
        long wordpressRootFolderId = GetterUtil.getLong(portletPreferences.getValue("wordpressRootFolderId", StringPool.BLANK));
        String wordpressImportPath = portletPreferences.getValue("wordpressImportPath", StringPool.BLANK);
		String wordpressLogsPath = portletPreferences.getValue("wordpressLogsPath", StringPool.BLANK);
        String wordpressDateFormat = portletPreferences.getValue("wordpressDateFormat", StringPool.BLANK);
        String wordpressPagesDefaultLayoutTemplateId = portletPreferences.getValue("wordpressPagesDefaultLayoutTemplateId", StringPool.BLANK);

        // Names the template; its class PK is used as the structure id. An id that fetches no
        // template makes the lookups below throw, and the outer catch only logs it.
        long templateId= ParamUtil.getLong(uploadRequest, "templateId");

        File file = uploadRequest.getFile("postsFile");

        String testPostId = ParamUtil.getString(uploadRequest, "testPostId");

		if (_log.isDebugEnabled()) {
			_log.debug("wordpressRootFolderId: "+wordpressRootFolderId);
			_log.debug("wordpressImportPath: "+wordpressImportPath);
			_log.debug("wordpressLogsPath: "+wordpressLogsPath);
			_log.debug("wordpressDateFormat: "+wordpressDateFormat);
			_log.debug("wordpressPagesDefaultLayoutTemplateId: "+wordpressPagesDefaultLayoutTemplateId);

			_log.debug("testPostId: "+testPostId);
			_log.debug("file: "+(Validator.isNotNull(file)?file.length()+" bytes":"0 bytes"));

        }


        try {

            if (Validator.isNotNull(wordpressRootFolderId)) {

                ImportsUtil.clean();

                // One instance builds the content of every row.
                JournalContentUtil journalContentUtil = new JournalContentUtil();

                ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
                serviceContext.setAddGuestPermissions(addGuestPermissions);

                
                // ddmTemplate

                DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchTemplate(templateId);
                // The structure is taken from the template, so the template alone decides which
                // fields are recognized below.
                DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(ddmTemplate.getClassPK());

                String ddmTemplateKey = ddmTemplate.getTemplateKey();
                long ddmStructureId = ddmStructure.getStructureId();
                

                // Files

                long[] dlFolderIds = DLUtil.getSubFoldersIds(scopeGroupId, new long[]{wordpressRootFolderId});

                // assetCategory

                long actionClassNameId = ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class);	
                // The structure id is the class type, so category filtering is scoped to articles
                // of this structure.
                long actionClassTypePK = ddmStructureId;

                List<Map<String, List<String>>> contentsFieldsMapList = new ArrayList<Map<String, List<String>>>();

                String extension = FileUtil.getExtension(file.getName());

                switch (StringUtil.upperCase(extension)) {
                    case "CSV": {
                        contentsFieldsMapList = CsvUtil.buildMap(file, JournalContentUtil.SEPARATOR);

                        break;
                    }
                    case "XLSX": {
                        contentsFieldsMapList = WorkbookUtil.buildMap(file, "", JournalContentUtil.SEPARATOR);

                        break;
                    }
                }

                _log.debug("total: " + contentsFieldsMapList.size());

                int total = contentsFieldsMapList.size();
                int count = 1;

                for (Map<String, List<String>> contentFieldsMap : contentsFieldsMapList) {

                    // fix Imports
                    long primaryKey = 0;

                    // These locals are fixed extra arguments of JournalUtil.addArticle. Only
                    // dlFileEntryImage and smallImageURL change, and only when the row names an
                    // imported image.
                    DLFileEntry dlFileEntryImage = null;

                    Date expirationDate = null;

                    String layoutUuid = StringPool.BLANK;
                    String smallImageURL = StringPool.BLANK;
                    File smallImageFile = null;

                    Map<String, String> expandos = null;

                    boolean approved = true;

                    // Blank geolocation settings are passed through to
                    // journalContentUtil.getContent.
                    String importContentsGeolocationFormat = StringPool.BLANK;
                    String importContentsGeolocationUTMZone = StringPool.BLANK;

                    
                    // /fix Imports

                    String postId = (String)ToolsUtil.getValueFromMap("Id", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String authorId = (String)ToolsUtil.getValueFromMap("Author", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    String postParentId = (String)ToolsUtil.getValueFromMap("PostParent", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    String title = (String)ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String friendlyURL = (String)ToolsUtil.getValueFromMap("Name", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String description = (String)ToolsUtil.getValueFromMap("Excerpt", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String content = (String)ToolsUtil.getValueFromMap("Content", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    java.util.Date displayDate = (java.util.Date)ToolsUtil.getValueFromMap("DisplayDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    java.util.Date createDate = (java.util.Date)ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    java.util.Date modifiedDate = (java.util.Date)ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    String image = (String)ToolsUtil.getValueFromMap("Image", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    String categories = contentFieldsMap.containsKey("Categories")?StringUtil.merge(contentFieldsMap.get("Categories"), StringPool.PIPE):StringPool.BLANK;

                    String tags = contentFieldsMap.containsKey("Tags")?StringUtil.merge(contentFieldsMap.get("Tags"), StringPool.PIPE):StringPool.BLANK;

                    if (Validator.isNotNull(testPostId) && !Objects.equals(testPostId, postId)) {
                        // modo testeo
                        continue;
                    }
        
				    // Runs the full cleaning chain with all three page-builder parsers off. The
				    // result is written back only when the row had a Content column, so getContent
				    // below sees the cleaned HTML.
				    content = _fixContent(scopeGroupId, wordpressRootFolderId, locale, false, false, false, content);
				    if (contentFieldsMap.containsKey("Content")) contentFieldsMap.put("Content", List.of(content));

                    // Iterates over a copy because contentFieldsMap gains and replaces entries
                    // inside the loop, which would break iteration over its own entry set.
                    Map<String, List<String>> fieldsMap = new HashMap<String, List<String>>(contentFieldsMap);

                    for (Map.Entry<String, List<String>> entry : fieldsMap.entrySet()) {
                        String fieldName = entry.getKey();

                        String fieldNameTrim = StringUtil.trim(fieldName);
                        // Blank when the structure has no field with this reference, so such a
                        // column is never treated as rich text.
                        String fieldType = ddmStructure.hasFieldByFieldReference(fieldName)?ddmStructure.getDDMFormFieldByFieldReference(fieldName).getType():StringPool.BLANK;
                        
                        boolean isFieldTypeRichText = Objects.equals(fieldType, "rich_text");

                        // A column such as gallerySerializedArray holds a PHP-serialized array.
                        // Its values are stored under the name before the suffix (here gallery),
                        // or under galleryURL as decided below.
                        if (StringUtil.endsWith(fieldNameTrim, "SerializedArray")) {
                            try {

                                String field = StringUtil.extractFirst(fieldName, "SerializedArray");

                                String value = (String)ToolsUtil.getValueFromMap(fieldName, "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                                _log.debug("field: "+field+", value: "+value);
                                
                                if (Validator.isNotNull(value)) {
                                    SerializedPhpParser parser = new SerializedPhpParser(value);

                                    Map jsonMap = (Map)parser.parse();
                                    JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonMap);

                                    List<String> vals = new ArrayList<String>();

                                    if (Validator.isNotNull(jsonObject)) {
                                        // Every value of the parsed array becomes one entry in the
                                        // new field's list, in the order the parsed map yields
                                        // them.
                                        for (Object val : jsonObject.toMap().values()){
                                            
                                            String fieldValue = String.valueOf(val);
                                            

                                            // Only values containing the uploads path are looked
                                            // up as files. Any other value may switch the target
                                            // field to its URL variant.
                                            if (fieldValue.indexOf("/wp-content/uploads/") > -1) {
                                                // es un path de un asset
                                                _log.trace("Encontrado path: " + fieldValue);

                                                try {


                                                    URI uri = new URI(fieldValue);
                                                    String uriPath = uri.normalize().getPath();
                                                    int idx = uriPath.lastIndexOf("/");
                                                    String fileName = uriPath;
                                                    if (idx >= 0) {
                                                        fileName = uriPath.substring(idx + 1, uriPath.length());

                                                    }

                                                    _log.trace("Filename: " + fileName);

                                                    // Thumbnail suffixes such as -300x200 are removed so
                                                    // the lookup finds the original upload;
                                                    // photo-300x200.jpg is searched as photo.jpg.
                                                    String imageSizeRegex = "-\\d+x\\d+";
                                                    Pattern pattern = Pattern.compile(imageSizeRegex);
                                                    Matcher matcher = pattern.matcher(fileName);

                                                    // Elimina todas las coincidencias de la expresión regular en la cadena de entrada
                                                    fileName = matcher.replaceAll("");

                                                    _log.trace("Filename cleaned: " + fileName);

                                                    // Searches by file name inside the root folder and
                                                    // its subfolders, computed once before the loop.
                                                    DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, fileName, dlFolderIds);
                                                    if (Validator.isNotNull(dlFileEntry)) {
                                                        _log.trace("Encontrado FileEntry: " + dlFileEntry);

                                                        long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
                                                        FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);

                                                        // Web images get an adaptive-media URL with
                                                        // configuration 2 and a timestamp from the latest
                                                        // file version. Other files get a /documents URL
                                                        // built from group, folder, file name and UUID.
                                                        if (SetUtil.fromArray(PropsValues.MIME_TYPES_WEB_IMAGES).contains(dlFileEntry.getMimeType())) {
                                                            fieldValue = "/o/adaptive-media/image/" + dlFileEntry.getFileEntryId() + "/2/" + dlFileEntry.getUuid() + "?t="+fileVersion.getModifiedDate().getTime();
                                                        }
                                                        else {
                                                            fieldValue = "/documents/"+dlFileEntry.getGroupId()+"/"+dlFileEntry.getFolderId()+"/"+dlFileEntry.getFileName()+"/"+dlFileEntry.getUuid();
                                                        }


                                                        

                                                    } else {
                                                        // corregir campo field <- field_URL
                                                        String fieldURL = field+"URL";
                                                        // When the file is not found, the values are
                                                        // redirected to a field named with a URL suffix if
                                                        // the structure has one. Once switched, the whole
                                                        // list is stored under that name.
                                                        if (ddmStructure.hasFieldByFieldReference(fieldURL)) {
                                                            field = fieldURL;
                                                        }

                                                        // No ha encontrado el file por lo que se cambiará el nombre del field
                                                    }
                                                } catch (Exception e) {
                                                    _log.error(e);
                                                }

                                            } else {
                                                // corregir campo field <- field_URL
                                                String fieldURL = field+"URL";
                                                if (ddmStructure.hasFieldByFieldReference(fieldURL)) {
                                                    field = fieldURL;
                                                }

                                            }

                                                


                                            vals.add(fieldValue);
                                        }
                                    }
                                    
                                    _log.debug("trace: "+StringUtil.merge(vals));

                                    // Stored under the derived field name, adding a key to
                                    // contentFieldsMap. The original SerializedArray column stays
                                    // in the map as well.
                                    contentFieldsMap.put(field, vals);
                                }

                            } catch (Exception e) {
                                _log.error(e);
                            }

                            
                        }

                        // Rich-text fields of the structure get the same HTML cleaning as event
                        // descriptions, overwriting the map entry.
                        if (ddmStructure.hasFieldByFieldReference(fieldName)) {
                            if (isFieldTypeRichText) {
                                String value = (String)ToolsUtil.getValueFromMap(fieldName, "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                                value = _fixContentHTML(scopeGroupId, wordpressRootFolderId, value);

                                contentFieldsMap.put(fieldName, List.of(value));

                            }
                        }

                        
                    }


                    _log.debug(contentFieldsMap);


                    
                    

                    // The post id keys the registry. Title, description and friendly URL are
                    // filled for the site default locale only. The article content is then built
                    // by journalContentUtil.getContent from the structure and every row field,
                    // including derived ones, with the folder ids used to resolve file fields.
                    String postMasterColumn = String.valueOf(postId);

                    Map<Locale, String> titleMap = new HashMap<Locale, String>();
                    titleMap.put(defaultLocale, title);
                    
                    Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
                    descriptionMap.put(defaultLocale, description);

                    Map<Locale, String> friendlyURLMap = new HashMap<Locale, String>();
                    friendlyURLMap.put(defaultLocale, friendlyURL);


                    // Contents

                    content = journalContentUtil.getContent(scopeGroupId, defaultLocale, ddmStructure, contentFieldsMap, dlFolderIds, wordpressDateFormat, "", importContentsGeolocationFormat, importContentsGeolocationUTMZone);
                                        
                    
                    try {
                        
                        long[] contentAssetCategoryIds = new long[0];

                        // Unlike the events handler, no vocabulary restriction is applied to the
                        // category lookup here.
                        String searchInVocabularyIds = StringPool.BLANK;
                        String searchInCategoryIds = StringPool.BLANK;

                        contentAssetCategoryIds = ArrayUtil.append(contentAssetCategoryIds, ToolsUtil.filterCategories(companyId, scopeGroupId, StringUtil.split(categories, StringPool.PIPE), searchInVocabularyIds, searchInCategoryIds, actionClassNameId, actionClassTypePK, defaultLocale));

                        String[] contentAssetTagNames = new String[0];
                        contentAssetTagNames = Validator.isNotNull(tags)?ArrayUtil.append(contentAssetTagNames, StringUtil.split(tags,StringPool.PIPE)):contentAssetTagNames;
                        contentAssetTagNames = ToolsUtil.generateTags(userId, scopeGroupId, contentAssetTagNames, serviceContext);
    
                        serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
                        serviceContext.setAssetTagNames(contentAssetTagNames);
                        
                        serviceContext.setCreateDate(createDate);
                        serviceContext.setModifiedDate(modifiedDate);

                        //Check RegistryEntry
                        JournalArticle journalArticle = (JournalArticle)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, postMasterColumn, JournalArticle.class.getName());
                        
                        // An article already registered under this post id is left untouched and
                        // only logged, so reruns do not duplicate posts.
                        if (Validator.isNull(journalArticle)) {

                            // The featured image is resolved through the registry entry of its
                            // media post id. The article gets that file's URL as its small image
                            // only when the media import created the file.
                            if (Validator.isNotNull(image)) {

                                dlFileEntryImage = (DLFileEntry)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, ""+image, DLFileEntry.class.getName());
                                if (Validator.isNotNull(dlFileEntryImage)) {
                                    smallImageURL = Validator.isNotNull(dlFileEntryImage)?DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntryImage):"";
                                }
                            }
                            
                            _log.info("Importando articulo [NEW]: {friendlyURL: "+friendlyURL+", postId: "+postId+", postParentId: "+postParentId+"} "+(count++)+" de "+total);

                            // Creates the article approved, with the row's display, create and
                            // modified dates and the cleaned content. It has no expiration date or
                            // layout.
                            journalArticle = JournalUtil.addArticle(userId, scopeGroupId, timeZone, defaultLocale, serviceContext, ddmStructureId, ddmTemplateKey, titleMap, descriptionMap, friendlyURLMap, content, displayDate, expirationDate, createDate, modifiedDate, layoutUuid, friendlyURL, smallImageURL, smallImageFile, primaryKey, expandos, approved);

                            // The registry entry records the import type, the structure's
                            // normalized name, key and id, the new article id and primary key, and
                            // the post id.
                            UnicodeProperties typeSettings = new UnicodeProperties();
							typeSettings.put("import-type", "wordpress");
                            typeSettings.put("ddmstructureName", FriendlyURLNormalizerUtil.normalize(ddmStructure.getName(defaultLocale)));
                            typeSettings.put("ddmstructureKey", ddmStructure.getStructureKey());
                            typeSettings.put("ddmstructureId", String.valueOf(ddmStructure.getStructureId()));
                            typeSettings.put("articleId", journalArticle.getArticleId());
                            typeSettings.put("id", String.valueOf(journalArticle.getId()));
                            typeSettings.put("postId", postId);

                            // Registry el starting point
							RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, postMasterColumn, journalArticle.getArticleId(), journalArticle.getId(), journalArticle.getUuid(), JournalArticle.class.getName(), typeSettings.toString(), serviceContext);

                        } else {
    
                            _log.info("Importando articulo [-]: {friendlyURL: "+friendlyURL+", postId: "+postId+", postParentId: "+postParentId+"} "+(++count)+" de "+total);
                        }
    
    
                    } catch (Exception e) {
                        
                        String message =  "{postId: "+postId+", friendlyURL: "+friendlyURL+"}";

                        // Unlike the events handler, the exception message is kept on the
                        // ImportError.
                        ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(), message, e.getMessage());

                        ImportsUtil.importErrors.add(importError);

                        _log.error(importError);
                    }
                }
            }

            _log.info("Importacion Wordpress[Contents]: ERRORES : "+ImportsUtil.importErrors.size());

			ImportsUtil.writeErrors(wordpressLogsPath, "wordpress_contents", timeZone);

        } catch (Exception e) {
            _log.error(e);
        }


    }

    /**
     * Creates one page per row of the pages file and, when configured, a web content article shown
     * on it through a journal content portlet. Page content is cleaned with the page-builder
     * parsers that the preferences enable. ACF metas listed in the preferences can replace the
     * page body with generated HTML. Children whose parent page is not imported yet are collected
     * and re-parented after all rows, and any still without a parent go under a configured page.
     * Friendly URLs equal to a language code are renamed, and the renames are logged.
     */
    public static void importWordpressPages(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();

        long companyGroupId = themeDisplay.getCompanyGroupId();
        long scopeGroupId = themeDisplay.getScopeGroupId();

        TimeZone timeZone = themeDisplay.getTimeZone();
        Locale locale = themeDisplay.getLocale();
        Locale defaultLocale = LocaleUtil.getSiteDefault();

        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(
                actionRequest);

        long rootFolderId = 0;

        String languageId = themeDisplay.getLanguageId();

        boolean addGuestPermissions = true;

        // Filled by _importPage with the old and new friendly URLs of renamed pages, then only
        // logged at the end.
        Map<String, String> layoutsReplacesFriendlyURLMap = new HashMap<String, String>();

        // prefs
        PortletPreferences portletPreferences = actionRequest.getPreferences();
        long wordpressRootFolderId = GetterUtil.getLong(portletPreferences.getValue("wordpressRootFolderId", StringPool.BLANK));
        String wordpressImportPath = portletPreferences.getValue("wordpressImportPath", StringPool.BLANK);
		String wordpressLogsPath = portletPreferences.getValue("wordpressLogsPath", StringPool.BLANK);
        String wordpressDateFormat = portletPreferences.getValue("wordpressDateFormat", StringPool.BLANK);
        String wordpressPagesDefaultLayoutTemplateId = portletPreferences.getValue("wordpressPagesDefaultLayoutTemplateId", StringPool.BLANK);
        String wordpressPagesAddPortletColumnId = portletPreferences.getValue("wordpressPagesAddPortletColumnId", StringPool.BLANK);

        String wordpressMetaPageImage = portletPreferences.getValue("wordpressMetaPageImage", StringPool.BLANK);
        String wordpressMetaPageIcon = portletPreferences.getValue("wordpressMetaPageIcon", StringPool.BLANK);
        String wordpressMetaPageSEO = portletPreferences.getValue("wordpressMetaPageSEO", StringPool.BLANK);

        // Comma-separated indexes. For index 2, the keys acfGroupFieldsPage2 and acfGroupFields2
        // are read below.
        String[] acfGroupFieldsIndexes = StringUtil.split(portletPreferences.getValue("acfGroupFieldsIndexes", StringPool.BLANK));

        boolean wordpressPagesPluginDiviEnabled = GetterUtil.getBoolean(portletPreferences.getValue("wordpressPagesPluginDiviEnabled", "false"));
        boolean wordpressPagesPluginWPBakeryEnabled = GetterUtil.getBoolean(portletPreferences.getValue("wordpressPagesPluginWPBakeryEnabled", "false"));
        boolean wordpressPagesPluginLSRVThemesEnabled = GetterUtil.getBoolean(portletPreferences.getValue("wordpressPagesPluginLSRVThemesEnabled", "false"));

        // Structure key and field name of the article created per page, with the defaults shown
        // when unset.
        String wordpressPagesContentStructureKey = portletPreferences.getValue("wordpressPagesContentStructureKey", "BASIC-WEB-CONTENT");
        String wordpressPagesContentFieldName = portletPreferences.getValue("wordpressPagesContentFieldName", "content");

        // Layout id (not plid) under which pages whose parent never appears are placed. A value of
        // 0 leaves them where they were created.
        long wordpressPagesOrphanPagesLayoutId = GetterUtil.getLong(portletPreferences.getValue("wordpressPagesOrphanPagesLayoutId", StringPool.BLANK));

        File file = uploadRequest.getFile("pagesFile");

        String testPostId = ParamUtil.getString(uploadRequest, "testPostId");

		if (_log.isDebugEnabled()) {
			_log.debug("wordpressRootFolderId: "+wordpressRootFolderId);
			_log.debug("wordpressImportPath: "+wordpressImportPath);
			_log.debug("wordpressLogsPath: "+wordpressLogsPath);
			_log.debug("wordpressDateFormat: "+wordpressDateFormat);
			_log.debug("wordpressPagesDefaultLayoutTemplateId: "+wordpressPagesDefaultLayoutTemplateId);

			_log.debug("wordpressPagesPluginDiviEnabled: "+wordpressPagesPluginDiviEnabled);
			_log.debug("wordpressPagesPluginWPBakeryEnabled: "+wordpressPagesPluginWPBakeryEnabled);

			_log.debug("testPostId: "+testPostId);
			_log.debug("file: "+(Validator.isNotNull(file)?file.length()+" bytes":"0 bytes"));

        }


        try {

            if (Validator.isNotNull(wordpressRootFolderId)) {

                ImportsUtil.clean();

                ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
                serviceContext.setAddGuestPermissions(addGuestPermissions);

                // Maps a page's post id to its parent's post id, for pages created before their
                // parent. It is resolved after the loop.
                Map<String, String> parentLayoutsMissing = new HashMap<String, String>();

                // Looked up in the site first, then in the global company group. When neither has
                // it, no content articles are created.
                DDMStructure webContentDDMStructure = DDMStructureLocalServiceUtil.fetchStructure(scopeGroupId, ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class), wordpressPagesContentStructureKey);
                if (Validator.isNull(webContentDDMStructure)) {
                    webContentDDMStructure = DDMStructureLocalServiceUtil.fetchStructure(companyGroupId, ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class), wordpressPagesContentStructureKey);
                }

                // Maps ACF field keys to field types, for fields of enabled groups that name a
                // Liferay field. _importPage renders only meta leaves found here.
                Map<String, String> metasSupported = new HashMap<String, String>();

                if (!ArrayUtil.isEmpty(acfGroupFieldsIndexes)) {
                    
                    for (int i=0; i<acfGroupFieldsIndexes.length; i++) {

                        String acfGroupFieldsPageKey = "acfGroupFieldsPage"+acfGroupFieldsIndexes[i];
                        // Only groups whose page flag is true contribute fields.
                        boolean acfGroupFieldsPageValue = GetterUtil.getBoolean(portletPreferences.getValue(acfGroupFieldsPageKey, StringPool.BLANK));
                        
                        
                        if (acfGroupFieldsPageValue) {
                            String acfGroupFieldsKey = "acfGroupFields"+acfGroupFieldsIndexes[i];
                            String acfGroupFieldsValue = portletPreferences.getValue(acfGroupFieldsKey, StringPool.BLANK);

                            // Each element needs field_key, field_liferay and type, and a blank
                            // field_liferay leaves the field out. Invalid JSON throws out of the
                            // whole handler to its outer catch before any row is read.
                            JSONArray jsonArray = JSONFactoryUtil.createJSONArray(acfGroupFieldsValue);

                            for (int j=0; j<jsonArray.length(); j++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(j);


                                String key = jsonObject.getString("field_key");
                                String liferayName = jsonObject.getString("field_liferay");
                                String type = jsonObject.getString("type");

                                if (Validator.isNotNull(liferayName)) {
                                    metasSupported.put(key, type);
                                }

                            }
                       
                        }
                    }
                }

                List<Map<String, List<String>>> contentsFieldsMapList = new ArrayList<Map<String, List<String>>>();

                String extension = FileUtil.getExtension(file.getName());

                switch (StringUtil.upperCase(extension)) {
                    case "CSV": {
                        // Read without the separator argument used for posts and events.
                        contentsFieldsMapList = CsvUtil.buildMap(file);

                        break;
                    }
                    case "XLSX": {
                        contentsFieldsMapList = WorkbookUtil.buildMap(file, "", "");

                        break;
                    }
                }

                _log.debug("webContentDDMStructure: " + webContentDDMStructure);

                _log.debug("total: " + contentsFieldsMapList.size());

                int total = contentsFieldsMapList.size();
                int count = 1;

                for (Map<String, List<String>> contentFieldsMap : contentsFieldsMapList) {

                    boolean privateLayout = false;
                    boolean hidden = false;
                    String type = "portlet";
                    String title = StringPool.BLANK;
                    String description = StringPool.BLANK;
                    String keywords = StringPool.BLANK;
                    String robots = StringPool.BLANK;
                    String typeSettings = StringPool.BLANK;
                    long parentLayoutId = 0;

                    String postId = (String)ToolsUtil.getValueFromMap("Id", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String authorId = (String)ToolsUtil.getValueFromMap("Author", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    String postParentId = (String)ToolsUtil.getValueFromMap("PostParent", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    String name = (String)ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String friendlyURL = (String)ToolsUtil.getValueFromMap("FriendlyURL", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String excerpt = (String)ToolsUtil.getValueFromMap("Excerpt", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String titleSEO = (String)ToolsUtil.getValueFromMap("TitleSEO", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String descriptionSEO = (String)ToolsUtil.getValueFromMap("DescriptionSEO", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String content = (String)ToolsUtil.getValueFromMap("Content", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    java.util.Date createDate = (java.util.Date)ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    java.util.Date modifiedDate = (java.util.Date)ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    // Image and icon columns are read only when their preference is set; otherwise
                    // the page gets no Open Graph image or icon.
                    String image = Validator.isNotNull(wordpressMetaPageImage)?(String)ToolsUtil.getValueFromMap("Image", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap):StringPool.BLANK;
                    String icon = Validator.isNotNull(wordpressMetaPageIcon)?(String)ToolsUtil.getValueFromMap("Icon", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap):StringPool.BLANK;

                    UnicodeProperties metas = (UnicodeProperties)ToolsUtil.getValueFromMap("Metas", "UnicodeProperties", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                    
                    if (Validator.isNotNull(testPostId) && !Objects.equals(testPostId, postId)) {
                        // modo testeo
                        continue;
                    }
        
                    if (_log.isTraceEnabled()) {

                        _log.trace("postId: "+postId);
                        _log.trace("authorId: "+authorId);

                        _log.trace("postParentId: "+postParentId);
                        
                        _log.trace("name: "+name);
                        _log.trace("friendlyURL: "+friendlyURL);
                        _log.trace("excerpt: "+excerpt);
                        
                        _log.trace("titleSEO: "+titleSEO);
                        _log.trace("content: "+content);
                        
                        _log.trace("createDate: "+createDate);
                        _log.trace("modifiedDate: "+modifiedDate);
                        
                        _log.trace("image: "+image);
                        _log.trace("icon: "+icon);
                    
                    }

                    // The cleaning chain runs with the page-builder parsers enabled by preference.
                    content = _fixContent(scopeGroupId, wordpressRootFolderId, locale, wordpressPagesPluginDiviEnabled, wordpressPagesPluginWPBakeryEnabled, wordpressPagesPluginLSRVThemesEnabled, content);


                    // Dates are set only when present. Because the context is shared, a row
                    // without them keeps an earlier row's values.
                    if (Validator.isNotNull(createDate)) {
                        serviceContext.setCreateDate(createDate);
                    }
                    if (Validator.isNotNull(modifiedDate)) {
                        serviceContext.setModifiedDate(modifiedDate);
                    }

                    try {

                        // Rows lacking a title or friendly URL are reported, and no page is
                        // created for them.
                        if (Validator.isNotNull(name) && Validator.isNotNull(friendlyURL)) {

                            // The row values travel to _importPage as one JSON object. Metas is
                            // stored as the properties object itself and read back there with a
                            // cast.
                            JSONObject pageJSONObj = JSONFactoryUtil.createJSONObject();

                            pageJSONObj.put("Id", postId);
                            pageJSONObj.put("Name", name);
                            pageJSONObj.put("TitleSEO", titleSEO);
                            pageJSONObj.put("DescriptionSEO", descriptionSEO);
                            pageJSONObj.put("Content", content);
                            pageJSONObj.put("Image", image);
                            pageJSONObj.put("Icon", icon);

                            pageJSONObj.put("FriendlyURL", friendlyURL);
                            pageJSONObj.put("PostParent", postParentId);
                            pageJSONObj.put("Metas", metas);

                            // Exceptions from _importPage are caught just below and turned into
                            // ImportErrors naming the page.
                            _importPage(rootFolderId, pageJSONObj, wordpressImportPath, webContentDDMStructure, wordpressPagesDefaultLayoutTemplateId, wordpressPagesAddPortletColumnId, parentLayoutsMissing, metasSupported, wordpressPagesContentFieldName, layoutsReplacesFriendlyURLMap, count++, total, serviceContext);
                             

                        } else {
                            ImportError importError = new ImportError(ImportError.ERROR, Layout.class.getName(), "Faltan los valores iniciales name y friendlyURL");

                            ImportsUtil.importErrors.add(importError);

                            _log.error(importError);

                        }

                    } catch (Exception e) {
                        String message =  "{name: "+name+", registryOldId: "+postId+", friendlyURL: "+friendlyURL+"}";

                        ImportError importError = new ImportError(ImportError.ERROR, Layout.class.getName(), message, e.getMessage());

                        ImportsUtil.importErrors.add(importError);

                        _log.error(importError);
                    }
                    
                }
                
                // Second pass. By now every page of the file has been processed, so children whose
                // parent was missing during the loop can be attached.
                if (parentLayoutsMissing.size() > 0) {

                    _log.debug("Actualizando arbol de paginas: "+parentLayoutsMissing.size());

                    Layout layout;
                    Layout parentLayout;

                    String masterColumn;
                    String masterColumnPostParentId;

                    for (Map.Entry<String, String> entry : parentLayoutsMissing.entrySet()) {
                        masterColumn = entry.getKey();
                        masterColumnPostParentId = entry.getValue();

                        // Check Page
                        layout = (Layout) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, String.valueOf(masterColumn),Layout.class.getName());
                        // Both pages are found through their post ids in the registry; a page that
                        // failed to import is simply skipped.
                        parentLayout = (Layout) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, String.valueOf(masterColumnPostParentId),Layout.class.getName());

                        if  (Validator.isNotNull(layout) && Validator.isNotNull(parentLayout)) {
                            _log.trace("Actualizando pagina {friendlyURL: "+layout.getFriendlyURL()+"}");

                            // Moves the page, by plid, under the parent's plid.
                            LayoutLocalServiceUtil.updateParentLayoutId(layout.getPlid(), parentLayout.getPlid());

                        } else {
                            // When the parent post was never imported, the page goes under the
                            // configured orphan page, in the same group and privacy, if one is
                            // set.
                            if (Validator.isNotNull(layout) && Validator.isNotNull(wordpressPagesOrphanPagesLayoutId)) {
                                _log.trace("Actualizando pagina {friendlyURL: "+layout.getFriendlyURL()+"}");

                                LayoutLocalServiceUtil.updateParentLayoutId(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId(), wordpressPagesOrphanPagesLayoutId);

                            }
                        }
                    }

                    _log.debug("Fin arbol de paginas: "+parentLayoutsMissing.size());

                }

                // Only logged. Links inside the imported content are not changed here.
                if (!MapUtil.isEmpty(layoutsReplacesFriendlyURLMap)) {
                    _log.info("Importacion Wordpress[Pages]: REEMPLAZOS : "+layoutsReplacesFriendlyURLMap.size());
                    for (Map.Entry<String, String> entry : layoutsReplacesFriendlyURLMap.entrySet()) {
                        _log.info("\tLayout: "+entry.getKey()+" -> "+entry.getValue());
                        

                    }
                    

                }
                
                _log.info("Importacion Wordpress[Pages]: ERRORES : "+ImportsUtil.importErrors.size());

			    // Written only when the root folder preference is set, unlike the events and posts
			    // handlers, which write even when nothing was imported.
			    ImportsUtil.writeErrors(wordpressLogsPath, "wordpress_pages", timeZone);

                

            }

        } catch (Exception e) {
            _log.error(e);
        }


    }

    /**
     * Renames existing vocabularies using labels from a PHP-serialized option value posted in the
     * form. The value's top level is keyed by taxonomy name, and each entry holds a label. A
     * vocabulary whose name equals the key gets that label as its title in the site default
     * locale. Keys without a matching vocabulary are ignored, and nothing is added to the error
     * list.
     */
    public static void importWordpressTaxonomiesTitles(ActionRequest actionRequest, ActionResponse actionResponse) {
        _log.debug("importWordpressTaxonomiesTitles");

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();
        Locale defaultLocale = LocaleUtil.getSiteDefault();

		PortletPreferences preferences = actionRequest.getPreferences();

		String wordpressLogsPath = preferences.getValue("wordpressLogsPath", StringPool.BLANK);
		String wordpressDateFormat = preferences.getValue("wordpressDateFormat", StringPool.BLANK);

		String optionValueSerialized = ParamUtil.getString(actionRequest, "optionValueSerialized");

		if (_log.isDebugEnabled()) {
			_log.debug("wordpressDateFormat: "+wordpressDateFormat);
			_log.debug("optionValueSerialized: "+optionValueSerialized);
		}

        try {
            if (Validator.isNotNull(optionValueSerialized)) {
                ImportsUtil.clean();

                ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

				String className = AssetVocabulary.class.getName();	

                SerializedPhpParser parser = new SerializedPhpParser(optionValueSerialized);

                // A malformed value throws here and is logged by the catch below, leaving every
                // vocabulary unchanged.
                Map jsonMap = (Map)parser.parse();

                JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonMap);

                _log.debug(jsonObject);

                if (Validator.isNotNull(jsonObject)) {
                    for (String key : jsonObject.keySet()) {
                        
                        JSONObject jsonObjectTaxonomy = jsonObject.getJSONObject(key);

                        String title = jsonObjectTaxonomy.getString("label");

                        if (_log.isTraceEnabled()) {
                            _log.trace("key: "+key);
                            _log.trace("title: "+title);
                        }

                        // _importTaxonomy names vocabularies after the taxonomy, so these keys
                        // find the vocabularies created by the terms import.
                        AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(scopeGroupId, key);
                        
                        if (Validator.isNotNull(assetVocabulary)) {
                            // Only the title changes; the vocabulary name and its other titles
                            // stay as they were.
                            assetVocabulary.setTitle(title, defaultLocale);
                            AssetVocabularyLocalServiceUtil.updateAssetVocabulary(assetVocabulary);

                            _log.info("AssetVocabulary [UPDATE]: {title: "+title+", name: "+key+"}");
                        }


                    }
                }
            }

        } catch (Exception e) {
            _log.error(e);
        }

       

    }

    /**
     * Imports categories from a terms file, one vocabulary per distinct Taxonomy value. Rows are
     * first grouped by taxonomy, and rows without Name or Taxonomy are reported. Each group's
     * vocabulary is found or created by _importTaxonomy, and each term becomes a top-level
     * category in it through _importTerm.
     */
    public static void importWordpressTerms(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();


        
        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(
                actionRequest);


		PortletPreferences preferences = actionRequest.getPreferences();

		String wordpressLogsPath = preferences.getValue("wordpressLogsPath", StringPool.BLANK);
		String wordpressDateFormat = preferences.getValue("wordpressDateFormat", StringPool.BLANK);

		

		File file = uploadRequest.getFile("termsFile");

		// Class name whose id becomes the asset type setting of any vocabulary created here.
		String className = ParamUtil.getString(uploadRequest, "className");

		if (_log.isDebugEnabled()) {
			_log.debug("wordpressDateFormat: "+wordpressDateFormat);

			_log.debug("file: "+(Validator.isNotNull(file)?file.length()+" bytes":"0 bytes"));

			_log.debug("className: "+className);
		}


        try {
            // Unlike the content handlers, no root folder preference is required. A missing file
            // fails at file.getName() and is only logged.
            ImportsUtil.clean();

            ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

			
			List<Map<String, List<String>>> contentsFieldsMapList = new ArrayList<Map<String, List<String>>>();
			
			String extension = FileUtil.getExtension(file.getName());
			
			switch (StringUtil.upperCase(extension)) {
				case "CSV": {
					contentsFieldsMapList = CsvUtil.buildMap(file);
					
					break;
				}
				case "XLSX": {
					contentsFieldsMapList = WorkbookUtil.buildMap(file);
					
					break;
				}
			}
			

			_log.debug("total: "+contentsFieldsMapList.size());

			// Categories

			Map<String, List<JSONObject>> termsTaxonomy = new HashMap<String, List<JSONObject>>();

			for (Map<String, List<String>> contentFieldsMap : contentsFieldsMapList) {
                String termId = (String)ToolsUtil.getValueFromMap("Id", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
				String title = (String)ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
				String name = (String)ToolsUtil.getValueFromMap("Name", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
				String taxonomy = (String)ToolsUtil.getValueFromMap("Taxonomy", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                // Only Id, Title and Name are kept per term. Title falls back to Name later when
                // it is blank.
                if (Validator.isNotNull(name) && Validator.isNotNull(taxonomy)) {
                    
                    JSONObject termJSONObj = JSONFactoryUtil.createJSONObject();

                    termJSONObj.put("Id", termId);
                    termJSONObj.put("Title", title);
                    termJSONObj.put("Name", name);

                    if (termsTaxonomy.containsKey(taxonomy)) {
                        List<JSONObject> termsListMap = termsTaxonomy.get(taxonomy);

                        termsListMap.add(termJSONObj);

                        termsTaxonomy.put(taxonomy, termsListMap);
                    } else {
                        List<JSONObject> termsListMap = new ArrayList<JSONObject>();

                        termsListMap.add(termJSONObj);

                        termsTaxonomy.put(taxonomy, termsListMap);
                    }

                } else {
                    String message =  "{title: "+title+", registryOldId: "+termId+", name: "+name+"}";

                    ImportError importError = new ImportError(ImportError.ERROR, AssetCategory.class.getName(), message);

                    ImportsUtil.importErrors.add(importError);

                    _log.error(importError);
                }

				
			}

            // Taxonomies are processed in HashMap order, which is unrelated to the file order;
            // terms within one taxonomy keep their file order.
            for (Map.Entry<String, List<JSONObject>> taxonomyListMapEntry : termsTaxonomy.entrySet()) {
                String taxonomy = taxonomyListMapEntry.getKey();

                List<JSONObject> termsJSONObject = taxonomyListMapEntry.getValue();

                JSONObject taxonomyJSONObj = JSONFactoryUtil.createJSONObject();

                // The taxonomy name serves as both id and name, so the registry key becomes
                // "Taxonomy" plus the name.
                taxonomyJSONObj.put("Id", taxonomy);
                taxonomyJSONObj.put("Name", taxonomy);
                taxonomyJSONObj.put("ClassName", className);
                
                AssetVocabulary assetVocabulary = _importTaxonomy(scopeGroupId, userId, taxonomyJSONObj, serviceContext);

                // If the vocabulary could not be found or created, its terms are skipped; the
                // failure was already reported inside _importTaxonomy.
                if (Validator.isNotNull(assetVocabulary)) {
                    long vocabularyId = assetVocabulary.getVocabularyId();

                    int total = termsJSONObject.size();
                    int count = 1;
    
                    for (JSONObject termJSONObject : termsJSONObject) {
                        // Each term gets the same count of 1 and the group size for its progress
                        // log line.
                        _importTerm(scopeGroupId, userId, vocabularyId, termJSONObject, count, total, serviceContext);
                    }
                    

                }

                
            }
                


            _log.info("Importacion Wordpress[Terms]: ERRORES : "+ImportsUtil.importErrors.size());

			ImportsUtil.writeErrors(wordpressLogsPath, "wordpress_terms", timeZone);
        } catch (Exception e) {
            _log.error(e);
        }
    }

    /**
     * Creates a tag for every row of the terms file that has a Name, registering it under "term"
     * plus the numeric Id. Rows without a Name are reported as errors. Existing tags with the same
     * name are adopted instead of duplicated.
     */
    public static void importWordpressTermsTags(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();


        
        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(
                actionRequest);


		PortletPreferences preferences = actionRequest.getPreferences();

		String wordpressLogsPath = preferences.getValue("wordpressLogsPath", StringPool.BLANK);
		String wordpressDateFormat = preferences.getValue("wordpressDateFormat", StringPool.BLANK);

		

		File file = uploadRequest.getFile("termsFile");

		if (_log.isDebugEnabled()) {
			_log.debug("wordpressDateFormat: "+wordpressDateFormat);

			_log.debug("file: "+(Validator.isNotNull(file)?file.length()+" bytes":"0 bytes"));
		}


        try {
            ImportsUtil.clean();

            ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

			
			List<Map<String, List<String>>> contentsFieldsMapList = new ArrayList<Map<String, List<String>>>();
			
			String extension = FileUtil.getExtension(file.getName());
			
			switch (StringUtil.upperCase(extension)) {
				case "CSV": {
					contentsFieldsMapList = CsvUtil.buildMap(file);
					
					break;
				}
				case "XLSX": {
					contentsFieldsMapList = WorkbookUtil.buildMap(file);
					
					break;
				}
			}
			

			_log.debug("total: "+contentsFieldsMapList.size());


            // total is the row count, including rows that are reported for a missing name.
            int total = contentsFieldsMapList.size();
			for (Map<String, List<String>> contentFieldsMap : contentsFieldsMapList) {
                // Id is read as a Long. A missing or blank Id gives 0.
                long termId = (Long)ToolsUtil.getValueFromMap("Id", "Long", 0L, locale, timeZone, wordpressDateFormat, contentFieldsMap);
				String title = (String)ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
				String name = (String)ToolsUtil.getValueFromMap("Name", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);

                if (Validator.isNotNull(name)) {

                    // The Title column is passed to _importTermTag as the tag name. Name only
                    // decides whether the row is imported at all.
                    _importTermTag(scopeGroupId, userId, termId, title, 1, total, serviceContext);
                   
                } else {
                    String message =  "{name: "+name+", registryOldId: "+termId+", name: "+name+"}";

                    ImportError importError = new ImportError(ImportError.ERROR, AssetTag.class.getName(), message);

                    ImportsUtil.importErrors.add(importError);

                    _log.error(importError);
                }

				
			}

            _log.info("Importacion Wordpress[TermsTags]: ERRORES : "+ImportsUtil.importErrors.size());

			ImportsUtil.writeErrors(wordpressLogsPath, "wordpress_terms_tags", timeZone);
        } catch (Exception e) {
            _log.error(e);
        }
    }


    /**
     * Copies media files from the server import folder into Documents and Media, recreating the
     * upload subfolders below a root folder. The root is the configured folder or, when none is
     * configured, a top-level folder named Wordpress obtained through DLUtil.getFolder. Each row's
     * Guid locates its file relative to the import path. Missing files are reported as NOT_FOUND.
     */
    public static void importWordpressMedia(ActionRequest actionRequest, ActionResponse actionResponse) {

        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        TimeZone timeZone = themeDisplay.getTimeZone();
		Locale locale = themeDisplay.getLocale();


        
        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(
                actionRequest);

		boolean addGuestPermissions = true;

		PortletPreferences preferences = actionRequest.getPreferences();

		long wordpressRootFolderId = GetterUtil.getLong(preferences.getValue("wordpressRootFolderId", StringPool.BLANK));
		String wordpressImportPath = preferences.getValue("wordpressImportPath", StringPool.BLANK);
		String wordpressLogsPath = preferences.getValue("wordpressLogsPath", StringPool.BLANK);
		String wordpressDateFormat = preferences.getValue("wordpressDateFormat", StringPool.BLANK);

		String testPostId = ParamUtil.getString(uploadRequest, "testPostId");

		File file = uploadRequest.getFile("mediaFile");

		if (_log.isDebugEnabled()) {
			_log.debug("wordpressRootFolderId: "+wordpressRootFolderId);
			_log.debug("wordpressImportPath: "+wordpressImportPath);

			_log.debug("wordpressDateFormat: "+wordpressDateFormat);

			_log.debug("file: "+(Validator.isNotNull(file)?file.length()+" bytes":"0 bytes"));
		}


        try {
            ImportsUtil.clean();

            ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			serviceContext.setAddGuestPermissions(addGuestPermissions);

			
			long rootFolderId = 0;

            // When no root is configured, a top-level folder named Wordpress is requested. A null
            // result leaves rootFolderId at 0, and nothing is imported.
            if (Validator.isNull(wordpressRootFolderId)) {
                // No se ha definido el root del documento buscara o lo creara

                Folder rootFolder = DLUtil.getFolder(scopeGroupId, 0, "Wordpress", StringPool.BLANK, true, serviceContext);

                if (Validator.isNotNull(rootFolder)) {
                    rootFolderId = rootFolder.getFolderId();

                }

            } else {
                rootFolderId =  GetterUtil.getLong(wordpressRootFolderId);
            }

            _log.debug("rootFolderId: "+rootFolderId);

            // The error file is still written when no root folder was obtained, with whatever
            // errors exist.
            if (Validator.isNotNull(rootFolderId)) {

                List<Map<String, List<String>>> contentsFieldsMapList = new ArrayList<Map<String, List<String>>>();
                
                String extension = FileUtil.getExtension(file.getName());
                
                switch (StringUtil.upperCase(extension)) {
                    case "CSV": {
                        contentsFieldsMapList = CsvUtil.buildMap(file);
                        
                        break;
                    }
                    case "XLSX": {
                        contentsFieldsMapList = WorkbookUtil.buildMap(file);
                        
                        break;
                    }
                }
                

                _log.debug("total: "+contentsFieldsMapList.size());


                int total = contentsFieldsMapList.size();
                
                int count = 1;
                for (Map<String, List<String>> contentFieldsMap : contentsFieldsMapList) {

                    String postId = (String)ToolsUtil.getValueFromMap("Id", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    String authorId = (String)ToolsUtil.getValueFromMap("Author", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
    
                    String title = (String)ToolsUtil.getValueFromMap("Title", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String name = (String)ToolsUtil.getValueFromMap("Name", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    String excerpt = (String)ToolsUtil.getValueFromMap("Excerpt", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String content = (String)ToolsUtil.getValueFromMap("Content", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String guid = (String)ToolsUtil.getValueFromMap("Guid", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String mimeType = (String)ToolsUtil.getValueFromMap("MimeType", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    String fileName = (String)ToolsUtil.getValueFromMap("FileName", "String", StringPool.BLANK, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    
                    java.util.Date createDate = (java.util.Date)ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                    java.util.Date modifiedDate = (java.util.Date)ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, locale, timeZone, wordpressDateFormat, contentFieldsMap);
                

                    if (Validator.isNotNull(testPostId) && !Objects.equals(testPostId, postId)) {
                        // modo testeo
                        continue;
                    }

                    if (Validator.isNotNull(createDate)) {
                        serviceContext.setCreateDate(createDate);
                    }
                    if (Validator.isNotNull(modifiedDate)) {
                        serviceContext.setModifiedDate(modifiedDate);
                    }

                    // The excerpt becomes the file description, falling back to the post content
                    // when the excerpt is blank.
                    String description = Validator.isNull(excerpt)?content:excerpt;

                    JSONObject mediaJSONObj = JSONFactoryUtil.createJSONObject();

                    mediaJSONObj.put("Id", postId);
                    mediaJSONObj.put("Title", title);
                    mediaJSONObj.put("Name", name);
                    mediaJSONObj.put("Description", description);
                    mediaJSONObj.put("Guid", guid);
                    mediaJSONObj.put("MimeType", mimeType);
                    

                    // count is post-incremented here, so the first file is reported as 1.
                    _importMedia(scopeGroupId, companyGroupId, userId, rootFolderId, mediaJSONObj, wordpressImportPath, count++, total, serviceContext);

                    
                }


            }

            _log.info("Importacion Wordpress[Media]: ERRORES : "+ImportsUtil.importErrors.size());

			ImportsUtil.writeErrors(wordpressLogsPath, "wordpress_media", timeZone);
        } catch (Exception e) {
            _log.error(e);
        }
    }

	/**
	 * Turns a SQL string into HTML, wrapping keywords in spans classed reserved or function and
	 * alias names after "as" in spans classed token. The replacements are plain, case-sensitive
	 * substring swaps applied in order, so later ones also see earlier output. CONCAT inside the
	 * already wrapped GROUP_CONCAT is wrapped again, giving nested spans. Keywords without
	 * surrounding spaces, such as SET or END, also match inside longer upper-case words.
	 */
	public static String helperQueryMarkup(String sql) {

		String query = sql;


		query = StringUtil.replace(query, "SELECT", "<span class=\"reserved\">SELECT</span>");

		query = StringUtil.replace(query, "DISTINCT", "<span class=\"reserved\">DISTINCT</span>");
		query = StringUtil.replace(query, "INNER", "<span class=\"reserved\">INNER</span>");
		query = StringUtil.replace(query, "JOIN", "<span class=\"reserved\">JOIN</span>");
		// Some keywords carry their spaces so they match only as separate words; " IN " leaves
		// INNER and INTO alone.
		query = StringUtil.replace(query, " IN ", "<span class=\"reserved\"> IN </span>");

		query = StringUtil.replace(query, "LIMIT", "<span class=\"reserved\">LIMIT</span>");
		query = StringUtil.replace(query, "GROUP BY", "<span class=\"reserved\">GROUP BY</span>");
		query = StringUtil.replace(query, "COUNT", "<span class=\"function\">COUNT</span>");

		query = StringUtil.replace(query, "GROUP_CONCAT", "<span class=\"function\">GROUP_CONCAT</span>");
		query = StringUtil.replace(query, "CONCAT", "<span class=\"function\">CONCAT</span>");

		query = StringUtil.replace(query, "FROM", "<span class=\"reserved\">FROM</span>");
		query = StringUtil.replace(query, " WHERE ", "<span class=\"reserved\"> WHERE </span>");
		query = StringUtil.replace(query, " WHEN ", "<span class=\"reserved\"> WHEN </span>");
		query = StringUtil.replace(query, " THEN ", "<span class=\"reserved\"> THEN </span>");

		query = StringUtil.replace(query, "END", "<span class=\"reserved\">END</span>");
		query = StringUtil.replace(query, "CASE", "<span class=\"reserved\">CASE</span>");

		query = StringUtil.replace(query, " LIKE ", "<span class=\"reserved\"> LIKE </span>");
		query = StringUtil.replace(query, " ORDER BY ", "<span class=\"reserved\"> ORDER BY </span>");
		query = StringUtil.replace(query, " ASC ", "<span class=\"reserved\"> ASC </span>");
		query = StringUtil.replace(query, " ASC, ", "<span class=\"reserved\"> ASC</span>, ");
		query = StringUtil.replace(query, " ASC;", "<span class=\"reserved\"> ASC</span>;");
		query = StringUtil.replace(query, " DESC", "<span class=\"reserved\"> DESC </span>");
		query = StringUtil.replace(query, " DESC;", "<span class=\"reserved\"> DESC</span>;");

		query = StringUtil.replace(query, " REPLACE ", "<span class=\"function\"> REPLACE </span>");
		query = StringUtil.replace(query, "MAX", "<span class=\"function\">MAX</span>");

		query = StringUtil.replace(query, " ON ", "<span class=\"reserved\"> ON </span>");
		query = StringUtil.replace(query, " AND ", "<span class=\"reserved\"> AND </span>");
		query = StringUtil.replace(query, " OR ", "<span class=\"reserved\"> OR </span>");
		query = StringUtil.replace(query, " LEFT ", "<span class=\"reserved\"> LEFT </span>");
		query = StringUtil.replace(query, " NOT ", "<span class=\"reserved\"> NOT </span>");

		query = StringUtil.replace(query, "SET", "<span class=\"reserved\">SET</span>");

		query = StringUtil.replace(query, "SESSION", "<span class=\"reserved\">SESSION</span>");
		query = StringUtil.replace(query, "REPLACE", "<span class=\"function\">REPLACE</span>");
		query = StringUtil.replace(query, "ESCAPE", "<span class=\"reserved\">ESCAPE</span>");
		query = StringUtil.replace(query, "ELSE", "<span class=\"reserved\">ELSE</span>");
		query = StringUtil.replace(query, "NULL", "<span class=\"reserved\">NULL</span>");




		// Replaces the literal word Mensaje with post anywhere in the query, including inside
		// identifiers and string literals.
		query = StringUtil.replace(query, "Mensaje", "post");


		// Case-insensitive: "... AS total" becomes "... as <span class='token'>total</span>", with
		// "as" written back in lower case.
		query = StringUtils.replacePattern(query, "(?i)\\bas\\s+(\\w+)","as <span class='token'>$1</span>");

			
		return query;

	}

	/**
	 * Creates asset links between imported articles from lines of the form id|serialized, where
	 * the serialized part is a PHP array holding the related post ids. The lines come from the
	 * uploaded file when it is non-empty, otherwise from the text field. Both ids are prefixed
	 * with the form's prefix and resolved through the registry as articles. Without the update
	 * flag, it only logs what it would link.
	 */
	public static void toolRelatedAssetEntriesWordpress(ActionRequest actionRequest, ActionResponse actionResponse) {
	
		_log.info("toolRelatedAssetEntriesWordpress");
        
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        TimeZone timeZone = themeDisplay.getTimeZone();

        Locale locale = themeDisplay.getLocale();

        
        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

 		String prefix = ParamUtil.getString(actionRequest, "prefix");
        String relatedAssetEntriesText = ParamUtil.getString(actionRequest, "relatedAssetEntriesText");
		File relatedAssetEntriesFile = uploadRequest.getFile("relatedAssetEntriesFile");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.info("prefix: "+prefix);
		_log.info("update: "+update);

		String lines[] = new String[0];

		// The uploaded file is used whenever it exists and is not empty; the text area is ignored
		// in that case.
		if (Validator.isNotNull(relatedAssetEntriesFile) && relatedAssetEntriesFile.length() > 0) {
			
			try {
				BufferedReader reader = new BufferedReader(new FileReader(relatedAssetEntriesFile));

				String line;
								
				line = reader.readLine();

				while (line != null) {
					_log.debug(line);

					lines = ArrayUtil.append(lines, line);

					line = reader.readLine();
				}
				
				reader.close();
				
			} catch (IOException e) {
				_log.error(e);
			}
		} else {
			// Text area lines are split on CRLF only.
			lines = StringUtil.split(relatedAssetEntriesText, "\r\n");

		}

        // Remembers, per source entry, the last entry linked to it in this run. A pair just
        // linked, in either direction, is then not sent to addLink again. Only the latest partner
        // per key is kept, since put overwrites.
        Map<AssetEntry, AssetEntry> assetEntries = new HashMap<AssetEntry, AssetEntry>();
    
        String[] related;

        String id;
        String[] relatedIds;
        String metaValue;

        AssetEntry assetEntry1;
        AssetEntry assetEntry2;
        
		for (String line:lines) {
			_log.debug(line);

            // Lines without a pipe, including blank ones, are ignored.
            if (Validator.isNull(line) || !StringUtils.contains(line, "|")) {
                continue;
            }

            
            try {

                related = StringUtil.split(line, "|");


                id = related[0];
                metaValue = related[1];

                // Related ids are the texts between "id";i: and ;s: in the serialized array. A
                // fragment ..."id";i:34;s:4:... yields 34.
                relatedIds = StringUtils.substringsBetween(metaValue, "\"id\";i:", ";s:");

                _log.debug("id: "+id);
                _log.debug("relatedIds: "+StringUtil.merge(relatedIds));
    
                // The source id must resolve to an article asset entry; otherwise the line is only
                // logged at debug level.
                assetEntry1 = RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[]{scopeGroupId}, prefix+id, JournalArticle.class.getName());
                
                if (Validator.isNotNull(assetEntry1)) {

                    _log.info("AssetEntry1 {entryId1: "+assetEntry1.getEntryId()+", relatedIds: "+StringUtil.merge(relatedIds)+"}");

                    for (String relatedId:relatedIds) {
    
                        assetEntry2 = RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[]{scopeGroupId}, prefix+relatedId, JournalArticle.class.getName());
    
                        _log.trace("assetEntry2: "+assetEntry2);
    
                        // Both entries must exist, and the pair must not be the one most recently
                        // linked for either entry.
                        if (Validator.isNotNull(assetEntry1) && Validator.isNotNull(assetEntry2) && (!assetEntries.containsKey(assetEntry1) || !Objects.equals(assetEntries.get(assetEntry1), assetEntry2)) && (!assetEntries.containsKey(assetEntry2) || !Objects.equals(assetEntries.get(assetEntry2), assetEntry1))) {

                            _log.trace("assetEntry1: "+assetEntry1);
                            _log.trace("assetEntry2: "+assetEntry2);
                            
                            try {
                                if (update) {
                                    _log.info("\tAssetLink [ADD] {entryId1: "+assetEntry1.getEntryId()+", entryId2: "+assetEntry2.getEntryId()+"}");
    
                                    // Link type 0 and weight 0. Any exception from addLink is
                                    // logged as a duplicate, and the loop continues.
                                    AssetLinkLocalServiceUtil.addLink(userId, assetEntry1.getEntryId(), assetEntry2.getEntryId(), 0, 0);
    
                                    assetEntries.put(assetEntry1, assetEntry2);
                                } else {
                                    _log.info("\tAssetLink [-] {entryId1: "+assetEntry1.getEntryId()+", entryId2: "+assetEntry2.getEntryId()+"}");
    
                                }
                            } catch (Exception e) {
                                _log.info("\tAssetLink [DUPLICATE] {entryId1: "+assetEntry1.getEntryId()+", entryId2: "+assetEntry2.getEntryId()+"}");
                            }
                            
                        }
                    }
                } else {
                    _log.debug("AssetEntry1 [NOT-FOUND] {entryId1: "+prefix+id+"}");
                    
                }
            } catch (Exception e) {
                _log.error(e);
            }
			
		}            
    }
    
	/**
	 * Sets the view counters of imported articles from lines of the form id|count or
	 * id|count|urlTitle. The lines are read from the uploaded file or the text field, as in the
	 * related-entries tool. An entry is found by prefix plus id in the registry, or else by the
	 * article URL title. With the update flag the count is replaced; without it, the count is only
	 * logged.
	 */
	public static void toolCounterAssetEntriesWordpress(ActionRequest actionRequest, ActionResponse actionResponse) {
	
		_log.info("toolCounterAssetEntriesWordpress");
        
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        TimeZone timeZone = themeDisplay.getTimeZone();

        Locale locale = themeDisplay.getLocale();

        
        UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

 		String prefix = ParamUtil.getString(actionRequest, "prefix");
        String counterAssetEntriesText = ParamUtil.getString(actionRequest, "counterAssetEntriesText");
		File counterAssetEntriesFile = uploadRequest.getFile("counterAssetEntriesFile");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.info("prefix: "+prefix);
		_log.info("update: "+update);

		String lines[] = new String[0];

        // View increments are recorded as done by the company guest user.
        User guestUser = UserLocalServiceUtil.fetchGuestUser(companyId);

		if (Validator.isNotNull(counterAssetEntriesFile) && counterAssetEntriesFile.length() > 0) {
			
			try {
				BufferedReader reader = new BufferedReader(new FileReader(counterAssetEntriesFile));

				String line;
								
				line = reader.readLine();

				while (line != null) {
					_log.debug(line);

					lines = ArrayUtil.append(lines, line);

					line = reader.readLine();
				}
				
				reader.close();
				
			} catch (IOException e) {
				_log.error(e);
			}
		} else {
			lines = StringUtil.split(counterAssetEntriesText, "\r\n");

		}

        Map<AssetEntry, AssetEntry> assetEntries = new HashMap<AssetEntry, AssetEntry>();
    
        String[] data;

        String id;
        int counter;
        String urlTitle;

        AssetEntry assetEntry;
        
		for (String line:lines) {
			_log.debug(line);

            if (Validator.isNull(line) || !StringUtils.contains(line, "|")) {
                continue;
            }

            
            try {

                data = StringUtil.split(line, "|");


                id = data[0];
                // A non-numeric count becomes 0, which with update resets the views to zero.
                counter = GetterUtil.getInteger(data[1]);
                urlTitle = data.length>2?data[2]:StringPool.BLANK;

                _log.debug("id: "+id);
                _log.debug("counter: "+counter);
    
                assetEntry = RegistryEntryUtil.getAssetEntryByRegistryEntryOldId(new long[]{scopeGroupId}, prefix+id, JournalArticle.class.getName());
                
                // The URL title fallback is tried only when the registry has no entry and a third
                // field is present.
                if (Validator.isNull(assetEntry) && Validator.isNotNull(urlTitle)) {
                    JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticleByUrlTitle(scopeGroupId, urlTitle);
                    
                    if (Validator.isNotNull(journalArticle)) {
                        assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());
                    }
                }

                if (Validator.isNotNull(assetEntry)) {

                    _log.debug("AssetEntry1 [FOUND] {entryId: "+assetEntry.getEntryId()+", counter: "+counter+"}");

                    if (update) {
                        // Recupero el incremento actual de vistas para restarlo, ya que la operación posterior lo incrementa
                        long views = assetEntry.getViewCount();

                        // Replacing the count takes two calls: a negative increment brings it to
                        // zero, then the new count is added. For 15 views and a counter of 120,
                        // the calls add -15 then +120, leaving 120.
                        if (views > 0) {
                            AssetEntryLocalServiceUtil.incrementViewCounter(assetEntry.getCompanyId(),
                                    guestUser.getUserId(), assetEntry.getClassName(), assetEntry.getClassPK(),
                                    -GetterUtil.getInteger(views));
                        }

                        AssetEntryLocalServiceUtil.incrementViewCounter(assetEntry.getCompanyId(),
                                guestUser.getUserId(), assetEntry.getClassName(), assetEntry.getClassPK(), counter);

                        _log.info("AssetEntry1 [UPDATE] {entryId: "+assetEntry.getEntryId()+", counter: "+counter+"}");

                    } else {
                        _log.info("AssetEntry1 [-] {entryId: "+assetEntry.getEntryId()+", counter: "+counter+"}");

                    }
                } else {
                    _log.info("AssetEntry1 [NOT-FOUND] {entryId1: "+prefix+id+"}");
                    
                }
            } catch (Exception e) {
                _log.error(e);
            }
			
		}            
    }
    

	/**
	 * Creates or finds the page for one WordPress page. When a content column and structure are
	 * configured, it rebuilds the page's content article and places it on the page. The parent is
	 * resolved through the registry of page post ids, and misses are recorded in
	 * parentLayoutsMissing for the caller's second pass. A friendly URL equal to a language code
	 * is replaced by the normalized page name, and the final URL is prefixed with the parent
	 * page's URL. New pages also get an Open Graph image and an icon from imported media, and are
	 * registered under their post id.
	 */
	private static void _importPage(long wordpressRootFolderId, JSONObject pageJSONObj, String wordpressImportPath, DDMStructure webContentDDMStructure, String wordpressPagesDefaultLayoutTemplateId, String wordpressPagesAddPortletColumnId, Map<String, String> parentLayoutsMissing, Map<String, String> metasSupported, String wordpressPagesContentFieldName, Map<String, String> layoutsReplacesFriendlyURLMap, int count, int total, ServiceContext serviceContext) throws PortalException {
		// Ids come from the context's theme display rather than from parameters, so the context
		// must be built from a portal request.
		ThemeDisplay themeDisplay = serviceContext.getThemeDisplay();

		long companyId = themeDisplay.getCompanyId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();

		Locale defaultLocale = LocaleUtil.getSiteDefault();

		String languageId = themeDisplay.getLanguageId();

		String postId = pageJSONObj.getString("Id");

		String name = pageJSONObj.getString("Name");

		String titleSEO = pageJSONObj.getString("TitleSEO");
		String descriptionSEO = pageJSONObj.getString("DescriptionSEO");

		String image = pageJSONObj.getString("Image");
		String icon = pageJSONObj.getString("Icon");
		
		String content = pageJSONObj.getString("Content");
		
		String friendlyURL = pageJSONObj.getString("FriendlyURL");
		String postParentId = pageJSONObj.getString("PostParent");
		
		UnicodeProperties metas = (UnicodeProperties)pageJSONObj.get("Metas");

		boolean privateLayout = false;
		boolean hidden = false;
		String type = "portlet";
		String keywords = StringPool.BLANK;
		String robots = StringPool.BLANK;
		String typeSettings = StringPool.BLANK;
		long parentLayoutId = 0;

		String postPageMasterColumn = String.valueOf(postId);

		DLFileEntry dlFileEntryImage = null;

		Layout parentLayout = null;

		// A blank or zero parent id means a top-level page.
		if (Validator.isNotNull(postParentId) && Validator.isNotNull(GetterUtil.getLong(postParentId))) {
			// buscamos la página padre a través del ID del post padre
			String masterColumnPostParentId = String.valueOf(postParentId);
			
			parentLayout = (Layout)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, String.valueOf(masterColumnPostParentId),Layout.class.getName());
			
			if (Validator.isNotNull(parentLayout)) {
			
				parentLayoutId = parentLayout.getLayoutId();
			
			} else {
				// Keyed by the child's post id, so a page seen twice keeps a single pending
				// parent.
				parentLayoutsMissing.put(postPageMasterColumn, masterColumnPostParentId);
			}	
		}


		Locale[] locales = Locale.getAvailableLocales();

		// Checks the friendly URL against every JVM locale's language (en) and full name (en_US).
		// On the first match it is replaced by the normalized name: a page named "Home Page" with
		// friendly URL "en" becomes "/home-page", and "/en" -> "/home-page" is recorded.
		for (Locale l:locales) {
			String language = l.getLanguage();

			if (Validator.isNull(language)) {
				continue;
			}

			String languageFull = l.toString();

			_log.trace("friendlyURL: "+friendlyURL+", language: "+language+", languageFull: "+languageFull);

			if (!Objects.equals(friendlyURL, language) && !Objects.equals(friendlyURL, languageFull)) {
				continue;
			}

			String normalizeFriendlyURL = FriendlyURLNormalizerUtil.normalize(name);
			
			layoutsReplacesFriendlyURLMap.put("/"+friendlyURL, "/"+normalizeFriendlyURL);
			
			friendlyURL = normalizeFriendlyURL;

			break;
		}


		
		// The normalized name has no leading slash, so one is added. With a parent at /about, a
		// page team ends up at /about/team.
		friendlyURL = StringUtil.startsWith(friendlyURL,"/")?friendlyURL:"/"+friendlyURL;

		if (Validator.isNotNull(parentLayout)) {
			String parentLayoutFriendlyURL = parentLayout.getFriendlyURL();

			friendlyURL = parentLayoutFriendlyURL+friendlyURL;
		}
		
		_log.trace("friendlyURL: "+friendlyURL);

		// Name, SEO title and SEO description may hold localization XML. Robots and keywords are
		// blank here.
		Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(titleSEO);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(descriptionSEO);
		Map<Locale, String> robotsMap = LocalizationUtil.getLocalizationMap(robots);
		Map<Locale, String> keywordsMap = LocalizationUtil.getLocalizationMap(keywords);
		// The friendly URL is stored only for the current user's language.
		Map<Locale, String> friendlyURLMap = LocalizationUtil.getLocalizationMap(new String[]{languageId}, new String[] {friendlyURL});


		UnicodeProperties typeSettingsProperties = new UnicodeProperties();

		// Page type settings fix the layout template from the preferences, mark the page as not
		// customizable and store the post id.
		typeSettingsProperties.put("CUSTOMIZABLE_LAYOUT", "false");
		typeSettingsProperties.put("layout-template-id", wordpressPagesDefaultLayoutTemplateId);
		typeSettingsProperties.put("layoutUpdateable", "true");
		typeSettingsProperties.put("postId", postId);
		
		typeSettingsProperties.put("postId", postId);
		
		typeSettings = typeSettingsProperties.toString();

		// Check Layout
		Layout layout = (Layout)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, postPageMasterColumn, Layout.class.getName());

		// An existing page is left as it is, but the article and portlet step below still runs for
		// it.
		if (Validator.isNull(layout)) {
			_log.info("Importando layout [NEW]: {name: "+name+", friendlyURL: "+friendlyURL+", postId: "+postId+", postParentId: "+postParentId+", parentLayoutId: "+parentLayoutId+"} "+(++count)+" de "+total);
			
			layout = LayoutLocalServiceUtil.addLayout(userId, scopeGroupId, privateLayout, parentLayoutId, nameMap, titleMap, descriptionMap, keywordsMap, robotsMap, type, typeSettings, hidden, friendlyURLMap, serviceContext);
			
			if (Validator.isNotNull(image)) {
				dlFileEntryImage = (DLFileEntry)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, ""+image, DLFileEntry.class.getName());
				
				if (Validator.isNotNull(dlFileEntryImage)) {

					// The Open Graph image is set on the page's SEO entry. The entry is created
					// with a new counter id when the page has none.
					LayoutSEOEntry layoutSEOEntry = LayoutSEOEntryLocalServiceUtil.fetchLayoutSEOEntry(layout.getGroupId(), layout.isPrivateLayout(), layout.getLayoutId());

					if (Validator.isNull(layoutSEOEntry)) {
						layoutSEOEntry = LayoutSEOEntryLocalServiceUtil.createLayoutSEOEntry(
								CounterLocalServiceUtil.increment());

						layoutSEOEntry.setUuid(serviceContext.getUuid());
						layoutSEOEntry.setGroupId(scopeGroupId);
						layoutSEOEntry.setCompanyId(companyId);
						layoutSEOEntry.setUserId(userId);

						// The SEO entry's dates are the current time, not the imported page dates.
						Date date = DateUtil.newDate();

						layoutSEOEntry.setCreateDate(date);
						layoutSEOEntry.setModifiedDate(date);

						layoutSEOEntry.setPrivateLayout(privateLayout);
						layoutSEOEntry.setLayoutId(layout.getLayoutId());				

						LayoutSEOEntryLocalServiceUtil.addLayoutSEOEntry(layoutSEOEntry);
					}

					if (Validator.isNotNull(layoutSEOEntry)) {
						_log.trace("ADD OpenGraphImageFileEntryId");

						layoutSEOEntry.setOpenGraphImageFileEntryId(dlFileEntryImage.getFileEntryId());
						layoutSEOEntry.setOpenGraphImageAlt(dlFileEntryImage.getDescription(), defaultLocale);

						LayoutSEOEntryLocalServiceUtil.updateLayoutSEOEntry(layoutSEOEntry);
					}
				}
					
			}

			// The icon is resolved through the registry entry of its media post id, like the
			// image.
			if (Validator.isNotNull(icon)) {
				DLFileEntry dlFileEntryIcon = (DLFileEntry)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, ""+icon, DLFileEntry.class.getName());

				if (Validator.isNotNull(dlFileEntryIcon)) {
			
					try {
						// The icon document's bytes become the layout icon. A read failure is
						// logged and the import goes on. The updated layout is kept: the portlet
						// added below stores this layout again.
						byte[] bytes = IOUtils.toByteArray(dlFileEntryIcon.getContentStream());

						layout = LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), bytes);

					} catch (IOException e) {
						_log.error(e);
					}
				}
				
			}

			// Guardamos RegistryStore
            UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
			// The registry entry ties the post id to the page's layout id and plid and keeps the
			// parent id and friendly URL. This is how children imported later, and the caller's
			// second pass, find this page.
			registryEntryTypeSettings.setProperty("type", "wordpress-page");
			registryEntryTypeSettings.put("postId", postId);
			registryEntryTypeSettings.put("postParent", postParentId);
			registryEntryTypeSettings.setProperty("friendlyURL", String.valueOf(friendlyURL));
			
			RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, postPageMasterColumn, String.valueOf(layout.getLayoutId()), layout.getPlid(), layout.getUuid(), Layout.class.getName(), registryEntryTypeSettings.toString(), serviceContext);
		} else {
			_log.info("Importando layout [-]: {name: "+name+", friendlyURL: "+friendlyURL+", postId: "+postId+", postParentId: "+postParentId+"} "+(++count)+" de "+total);
		}

		
		
		// The article step needs a target column, a content structure, and either content or
		// metas.
		if (Validator.isNotNull(wordpressPagesAddPortletColumnId) && Validator.isNotNull(webContentDDMStructure) && (Validator.isNotNull(content) || Validator.isNotNull(metas))) {

			_log.trace("AddPortletToLayout");

			// Nuevo sistema modelo un unico portlet de articulo por cada página importada de Wordpress

			// Metas

			if (Validator.isNotNull(metas)) {
				StringBuilder stringBuilder = new StringBuilder();

				// Metas are walked in sorted key order, which fixes the order of the generated
				// elements. The extractor, built from the same keys, gives each key the leaf name
				// matched against metasSupported.
				List<String> sortedKeys = new ArrayList<String>(metas.keySet());
				Collections.sort(sortedKeys);

				String key;
				String leaf;
				String value;

                WordpressMetasFieldsExtractor extractor = new WordpressMetasFieldsExtractor(sortedKeys);

				for (String s : sortedKeys) {
					key = s;
					value = metas.get(key);

					leaf = extractor.getLeaf(key);

					if (_log.isTraceEnabled()) {
						_log.trace("key: "+key+", leaf: "+leaf);
                        _log.trace("key: "+key+", leaf: "+leaf+", value: "+StringUtil.shorten(value, 50));
					}

					if (Validator.isNotNull(leaf) && Validator.isNotNull(metasSupported) && metasSupported.containsKey(leaf)) {
						String metaType = metasSupported.get(leaf);

						// A file meta becomes a link, and an image meta an img tag, but only if
						// the value is a media post id already imported. Any other type writes the
						// raw value into a div.
						switch(metaType) {
							case "file": {
								DLFileEntry dlFileEntryMetaFile = (DLFileEntry)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, ""+value, DLFileEntry.class.getName());

								if (Validator.isNotNull(dlFileEntryMetaFile)) {
									String path = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntryMetaFile);
									stringBuilder.append("<div class=\"elemento elemento-"+leaf+"-wrapper\"><a class=\"elemento-"+leaf+"\" href=\""+path+ "\" >"+dlFileEntryMetaFile.getTitle()+"</a></div>");
								}

								break;
							}
							case "image": {
								DLFileEntry dlFileEntryMetaImage = (DLFileEntry)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, ""+value, DLFileEntry.class.getName());

								if (Validator.isNotNull(dlFileEntryMetaImage)) {
									String path = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntryMetaImage);
									stringBuilder.append("<div class=\"elemento elemento-"+leaf+"-wrapper\"><img class=\"elemento-"+leaf+"\" src="+path+" alt=\""+dlFileEntryMetaImage.getTitle()+"\" /></div>");
								}

								break;
							}
							default: {
								stringBuilder.append("<div class=\"elemento elemento-"+leaf+"\">"+value+"</div>");
							}
						}		
					}			
				}

				// When at least one meta was rendered, the generated HTML replaces the page body
				// entirely; otherwise the cleaned content stays.
				if (stringBuilder.length() > 0) {
					content = stringBuilder.toString();
				}

			} 		
			
			// webContent
			try {
				Map<String, String> fieldsValues = new HashMap<String, String>();
				fieldsValues.put(wordpressPagesContentFieldName, content);

				DefaultJournalContentUtil defaultJournalContentUtil = new DefaultJournalContentUtil("", null);

				String webContentXML = defaultJournalContentUtil.getContent(webContentDDMStructure, fieldsValues);

				// Any article registered under this post id is deleted, so each run creates a
				// fresh article for the page instead of updating it.
				JournalArticle webContentJournalArticle = (JournalArticle)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, ""+postId, JournalArticle.class.getName());

				if (Validator.isNotNull(webContentJournalArticle)) {
					JournalArticleLocalServiceUtil.deleteArticle(webContentJournalArticle);
				}

				// With metas that render nothing and no content, no article is created after the
				// deletion above.
				if (Validator.isNotNull(content)) {
					// The structure's first template renders the article and is also stored in the
					// portlet preferences.
					DDMTemplate webContentDDMTemplate = webContentDDMStructure.getTemplates().get(0);
					long webContentDDMStructureId = webContentDDMStructure.getStructureId();
					String webContentDDMTemplateKey = webContentDDMTemplate.getTemplateKey();
		
		
					Map<Locale, String> webContentTitleMap = new HashMap<Locale, String>();
					Map<Locale, String> webContentDescriptionMap = new HashMap<Locale, String>();
		
					// The article title is the page name in the site default locale.
					webContentTitleMap.put(defaultLocale, layout.getName(defaultLocale));
					webContentDescriptionMap.put(defaultLocale, "");
		
					webContentJournalArticle = JournalArticleLocalServiceUtil.addArticle(StringPool.BLANK, userId, scopeGroupId, 0L, webContentTitleMap, webContentDescriptionMap, webContentXML, webContentDDMStructureId, webContentDDMTemplateKey, serviceContext);
		
					_log.debug("Creando articulo de pagina [NEW]: {name: "+name+", postId: "+postId+", content: "+StringUtil.shorten(content)+"}");
		
					if (Validator.isNotNull(webContentJournalArticle)) {
						if (Validator.isNotNull(dlFileEntryImage)) {
							webContentJournalArticle.setSmallImageId(dlFileEntryImage.getFileEntryId());
							JournalArticleLocalServiceUtil.updateJournalArticle(webContentJournalArticle);
		
						}
		
						
						String postPageContentMasterColumn = String.valueOf(postId);
						
						UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
						registryEntryTypeSettings.setProperty("type", "wordpress-page-content");
						registryEntryTypeSettings.put("postId", postId);
						registryEntryTypeSettings.put("articleId", webContentJournalArticle.getArticleId());
						registryEntryTypeSettings.setProperty("friendlyURL", String.valueOf(friendlyURL));
						
						// Registers the new article under the post id, so the next run finds it
						// and deletes it before recreating it.
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, postPageContentMasterColumn, webContentJournalArticle.getArticleId(), webContentJournalArticle.getId(), webContentJournalArticle.getUuid(), JournalArticle.class.getName(), registryEntryTypeSettings.toString(), serviceContext);
		
						String column = wordpressPagesAddPortletColumnId;
						// The portlet instance id ends in the page plid, giving one content
						// portlet per page.
						String portletId = "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_"+layout.getPlid();
						boolean instanciable = true;
		
						String preferences = "<portlet-preferences />";
		
						// The portlet shows the new article with the same template, scoped to this
						// site, without counting views.
						javax.portlet.PortletPreferences journalContentPortletPreferences = PortletPreferencesFactoryUtil.fromDefaultXML(preferences);
		
						journalContentPortletPreferences.setValue("articleId", webContentJournalArticle.getArticleId());
						journalContentPortletPreferences.setValue("ddmTemplateKey", webContentDDMTemplateKey);
						journalContentPortletPreferences.setValue("groupId", String.valueOf(scopeGroupId));
						journalContentPortletPreferences.setValue("enableViewCountIncrement", "false");
						journalContentPortletPreferences.setValue("contentMetadataAssetAddonEntryKeys", StringPool.BLANK);
		
						preferences = PortletPreferencesFactoryUtil.toXML(journalContentPortletPreferences);
		
		
						if (_log.isTraceEnabled()) {
							_log.trace("column: "+column);
							_log.trace("portletId: "+portletId);
							_log.trace("instanciable: "+instanciable);
							_log.trace("preferences: "+preferences);
		
						}
		
						if (Validator.isNotNull(portletId)) {
							// The portlet is placed in the configured column of this page through
							// PortletUtil, which receives the company group id.
							PortletUtil.addPortletToLayout(companyGroupId, column, portletId, instanciable, preferences, layout);
						}
					}
				}
			} catch (Exception e) {
				// Article and portlet failures are logged only. The page itself stays imported,
				// and no ImportError is added.
				_log.error("Error creando articulo: "+e.getMessage());
				_log.error(e);
			}
			
			
			
		} else {
			_log.trace("NO AddPortletsToLayout");
		}
                        
	}
    
	/**
	 * Imports one media item whose file sits under the server import path. The part of the Guid
	 * after /wp-content/uploads/ is the relative path: for .../wp-content/uploads/docs/team/a.pdf
	 * it is docs/team/a.pdf, read from the import path plus separator plus that path. Each
	 * directory segment is found or created as a folder below the root. The file segment goes to
	 * DLUtil.importDLFileEntry with the post id as registry key. Files that do not exist, or that
	 * resolve outside the import folder, are reported as NOT_FOUND.
	 */
	private static void _importMedia(long groupId, long companyGroupId, long userId, long wordpressRootFolderId, JSONObject mediaJSONObj, String wordpressImportPath, int count, int total, ServiceContext serviceContext) {

		String postId = mediaJSONObj.getString("Id");
		String title = mediaJSONObj.getString("Title");
		String name = mediaJSONObj.getString("Name");
		String guid = mediaJSONObj.getString("Guid");
		String description = mediaJSONObj.getString("Description");
		String mimeType = mediaJSONObj.getString("MimeType");

		
		String postAttachmentMasterColumn = String.valueOf(postId);
		

        // The stored file name is the Guid's last slash-separated segment.
        String fileName = StringUtil.extractLast(guid, StringPool.SLASH);
        String mediaFilePath = StringUtil.extractLast(guid, "/wp-content/uploads/");

		String mediaFilePathAbsolute = wordpressImportPath+ImportsWebPortletKeys.SEPARATOR+mediaFilePath;

		File mediaFile = new File(mediaFilePathAbsolute);

        _log.trace("mediaFilePathAbsolute: "+mediaFilePathAbsolute);

        File importFolder = new File(wordpressImportPath+ImportsWebPortletKeys.SEPARATOR);
        
		// _isInsideFolder compares canonical paths, so a relative path whose ../ segments lead out
		// of the import folder is rejected.
		if (Validator.isNotNull(mediaFile) && mediaFile.exists() && _isInsideFolder(importFolder, mediaFile)) {
			
            if (_log.isDebugEnabled()) {
                _log.debug(mediaFilePathAbsolute);
                _log.debug("document {postId: "+postId+", fileName: "+fileName+", guid: "+guid+", file: "+(Validator.isNotNull(mediaFile)?mediaFile.length()+" bytes":"0 bytes")+"}");
            }
			// Folder
			long iteratorFolderId = wordpressRootFolderId;

			String mediaFileExtension = FileUtil.getExtension(mediaFile.getName());

			String[] mediaFilePathSplit = StringUtil.split(mediaFilePath,"/");

			// Segments are taken in order, so each folder is created inside the previous one, and
			// the file is imported into the last folder reached.
			for (String path:mediaFilePathSplit) {
								
				if (as.asac.imports.web.util.files.FileUtil.isFileName(path)) {
								
					DLUtil.importDLFileEntry(groupId, companyGroupId, userId, iteratorFolderId, postAttachmentMasterColumn, mediaFile, fileName, name, title, description, mimeType, mediaFileExtension, count, total, serviceContext);
				} else {
					Folder folder = DLUtil.getFolder(groupId, iteratorFolderId, path, StringPool.BLANK, true, serviceContext);
				
					if (Validator.isNotNull(folder)) {
						iteratorFolderId = folder.getFolderId();	
					}						
				}
			}

		} else {
			_log.info("Importando fichero [NOT-FOUND]: {guid: "+guid+", postId: "+postId+"} "+(count)+" de "+total);
			
			String message =  "{guid: "+guid+", registryOldId: "+postId+"}";

			ImportError importError = new ImportError(ImportError.NOT_FOUND, DLFileEntry.class.getName(), message);

			ImportsUtil.importErrors.add(importError);

			_log.error(importError);
		}
		
	}
	
	/**
	 * Canonicalization resolves .. segments and symbolic links, and Path.startsWith compares whole
	 * name elements, so /data/imports2/x does not count as inside /data/imports. An I/O error
	 * counts as outside.
	 */
	private static boolean _isInsideFolder(File folder, File file) {
		try {
			Path folderPath = folder.getCanonicalFile().toPath();
			Path filePath = file.getCanonicalFile().toPath();

			return filePath.startsWith(folderPath);
		} catch (IOException e) {
			_log.error(e);

			return false;
		}
	}

	/**
	 * Finds or creates the vocabulary for one taxonomy and returns it, or null when that fails.
	 * Lookup goes first through the registry key "Taxonomy" plus the id, then by vocabulary name
	 * in the group. A vocabulary found by name is registered, so the next run hits the registry. A
	 * new vocabulary gets the title (or the name when no title is given) and, if the class name
	 * exists, a setting tied to that asset type. Errors are added to ImportsUtil.importErrors.
	 */
	private static AssetVocabulary _importTaxonomy(long groupId, long userId, JSONObject taxonomyJSONObj, ServiceContext serviceContext) {

        String vocabularyId = taxonomyJSONObj.getString("Id");
		String name = taxonomyJSONObj.getString("Name");
		String title = taxonomyJSONObj.getString("Title");
		String description = taxonomyJSONObj.getString("Description");
		String className = taxonomyJSONObj.getString("ClassName");

        String taxonomyMasterColumn = "Taxonomy"+vocabularyId;
		
		// This uses the portal default locale, while the public handlers use the site default
		// locale.
		Locale defaultLocale = LocaleUtil.getDefault();

		long[] groupIds = new long[] {groupId};

		AssetVocabulary assetVocabulary = null;


		if (Validator.isNull(title)) {
			title = name;	
		}

		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);

		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);

		String titleDefaultLanguageId = LocalizationUtil.getDefaultLanguageId(title);
		Locale titleDefaultLocale = LocaleUtil.fromLanguageId(titleDefaultLanguageId);

		// Ensures the portal default locale has a title, copying the title of its own default
		// language when that locale is missing.
		if (!titleMap.containsKey(defaultLocale)) {
			titleMap.put(defaultLocale, titleMap.get(titleDefaultLocale));
		}

		try {

            String settings = StringPool.BLANK;

			// Check RegistryEntry
			assetVocabulary = (AssetVocabulary)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, taxonomyMasterColumn, AssetVocabulary.class.getName());

			// A vocabulary with the same name is adopted and registered, instead of a second one
			// being created.
			if (Validator.isNull(assetVocabulary)) {
				assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(groupId, name);
				
				if (Validator.isNotNull(assetVocabulary)) {
					RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, taxonomyMasterColumn, String.valueOf(assetVocabulary.getVocabularyId()), assetVocabulary.getVocabularyId(), assetVocabulary.getUuid(), AssetVocabulary.class.getName(), serviceContext);
				}
			}

            if (Validator.isNull(assetVocabulary)) {


                if (Validator.isNotNull(className)) {
                    ClassName classNameObj = ClassNameLocalServiceUtil.fetchClassName(className);

                    if (Validator.isNotNull(classNameObj)) {

                        UnicodeProperties settingsProperties = new UnicodeProperties();

                        // The setting pairs the class name id with -1 as its class type.
                        settingsProperties.put("selectedClassNameIds", classNameObj.getClassNameId()+":-1");
                        
                        settings = settingsProperties.toString();
                    }
                }
				

                // Sets guest permissions on the shared context, where they stay for later calls
                // using it.
                serviceContext.setAddGuestPermissions(true);

                _log.info("Importando vocabulario [NEW]: {name: "+name+"}");

                assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, groupId, name, titleMap, descriptionMap, settings, serviceContext);

                UnicodeProperties typeSettings = new UnicodeProperties();
				// Records the taxonomy id under the key taxnomy in the registry entry.
				typeSettings.setProperty("taxnomy", vocabularyId);

				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, taxonomyMasterColumn, String.valueOf(assetVocabulary.getVocabularyId()), assetVocabulary.getVocabularyId(), assetVocabulary.getUuid(), AssetVocabulary.class.getName(), typeSettings.toString(), serviceContext);

            } else {
                _log.info("Importando vocabulario [-]: {name: "+name+"}");

            }
        } catch (Exception e) {
            String message =  "{name: "+name+"}";

            ImportError importError = new ImportError(ImportError.ERROR, AssetVocabulary.class.getName(), message, e.getMessage());

            ImportsUtil.importErrors.add(importError);

            _log.error(importError);
        }

		return assetVocabulary;
	}

	/**
	 * Finds or creates the top-level category for one term inside the given vocabulary, keyed in
	 * the registry by "term" plus the term id. A category with the same name in the vocabulary is
	 * adopted and registered. Otherwise a new one is created with the title, or with the name when
	 * the title is blank. Failures become ImportErrors naming the term and vocabulary.
	 */
	private static void _importTerm(long groupId, long userId, long vocabularyId, JSONObject termJSONObj, int count, int total, ServiceContext serviceContext) {

        String categoryId = termJSONObj.getString("Id");
        String name = termJSONObj.getString("Name");
        String title = termJSONObj.getString("Title");
        String description = termJSONObj.getString("Description");

        String termMasterColumn = "term"+categoryId;
		
        long[] groupIds = new long[]{groupId};

		Locale defaultLocale = LocaleUtil.getDefault();

        AssetCategory assetCategory = null;
        
		if (Validator.isNull(title)) {
			title = name;	
		}

		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);

		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);

        String titleDefaultLanguageId = LocalizationUtil.getDefaultLanguageId(title);
        Locale titleDefaultLocale = LocaleUtil.fromLanguageId(titleDefaultLanguageId);

        if (!titleMap.containsKey(defaultLocale)) {
            titleMap.put(defaultLocale, titleMap.get(titleDefaultLocale));
        }

        try {
            long newParentCategoryId = 0;

            String[] categoryProperties = new String[0];

            assetCategory = (AssetCategory)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, termMasterColumn, AssetCategory.class.getName());

            if (Validator.isNull(assetCategory)) {
                // Only top-level categories (parent 0) are matched and created.
                assetCategory = AssetCategoryLocalServiceUtil.fetchCategory(groupId, newParentCategoryId, name, vocabularyId);

                if (Validator.isNotNull(assetCategory)) {
                    RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, termMasterColumn, String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(), assetCategory.getUuid(), AssetCategory.class.getName(), serviceContext);

                }
            }

            if (Validator.isNull(assetCategory)) {
                serviceContext.setAddGuestPermissions(true);

                _log.info("Importando categoria [NEW]: {name: "+name+", categoryId: "+categoryId+", vocabularyId: "+vocabularyId+"} ("+(++count)+" de "+total+")");
    
                assetCategory = AssetCategoryLocalServiceUtil.addCategory(StringPool.BLANK, userId, groupId, newParentCategoryId, titleMap, descriptionMap, vocabularyId, categoryProperties, serviceContext);
    
                UnicodeProperties typeSettings = new UnicodeProperties();
                
                RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, termMasterColumn, String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(), assetCategory.getUuid(), AssetCategory.class.getName(), typeSettings.toString(), serviceContext);
            } else {
                _log.info("Importando categoria [-]: {name: "+name+"}");

            }
        } catch (Exception e) {
            
            String message =  "{name: "+name+", categoryId: "+categoryId+", vocabularyId: "+vocabularyId+"}";

            ImportError importError = new ImportError(ImportError.ERROR, AssetCategory.class.getName(), message, e.getMessage());

            ImportsUtil.importErrors.add(importError);

            _log.error(importError);
        }

	}
	
	/**
	 * Finds or creates one tag, keyed in the registry by "term" plus the tag id. An existing tag
	 * with the same name in the group is adopted and registered. Tag keys share the "term" prefix
	 * with category keys but are registered under the AssetTag class name. Failures become
	 * ImportErrors.
	 */
	private static void _importTermTag(long groupId, long userId, long tagId, String name, int count, int total, ServiceContext serviceContext) {

		String termMasterColumn = "term"+tagId;

		long[] groupIds = new long[]{groupId};

		Locale defaultLocale = LocaleUtil.getDefault();

		AssetTag assetTag = null;
		
        try {

            assetTag = (AssetTag)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, termMasterColumn, AssetTag.class.getName());

            if  (Validator.isNull(assetTag)) {
                assetTag = AssetTagLocalServiceUtil.fetchTag(groupId, name);

                if (Validator.isNotNull(assetTag)) {
                    RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, termMasterColumn, String.valueOf(assetTag.getTagId()), assetTag.getTagId(), assetTag.getUuid(), AssetTag.class.getName(), serviceContext);
                }
            }

            if (Validator.isNull(assetTag)) {
                serviceContext.setAddGuestPermissions(true);

                _log.info("Importando etiqueta [NEW]: {name: "+name+", tagId: "+tagId+"} ("+(++count)+" de "+total+")");

                assetTag = AssetTagLocalServiceUtil.addTag(userId, groupId, name, serviceContext);

                UnicodeProperties typeSettings = new UnicodeProperties();

                RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, termMasterColumn, String.valueOf(assetTag.getTagId()), assetTag.getTagId(), assetTag.getUuid(), AssetTag.class.getName(), typeSettings.toString(), serviceContext);
            } else {
                _log.info("Importando etiqueta [-]: {name: "+name+"}");

            }
        } catch (Exception e) {
            
            String message =  "{name: "+name+", tagId: "+tagId+"}";

            ImportError importError = new ImportError(ImportError.ERROR, AssetTag.class.getName(), message, e.getMessage());

            ImportsUtil.importErrors.add(importError);

            _log.error(importError);
        }

	}


	/**
	 * Rewrites file references in HTML to Liferay URLs and strips comments and empty paragraphs.
	 * Every href and src value containing /wp-content/uploads/ is matched by file name, minus size
	 * and -scaled suffixes, in the folder and its subfolders. Numeric values are treated as media
	 * post ids resolved through the registry. All replacements are collected first and then
	 * applied to the whole text, after which adaptive-media links in href attributes become
	 * /documents links. A null or empty input is returned unchanged.
	 */
	private static String _fixFilePathWordpress(long scopeGroupId, long folderId, String content) {
		_log.trace("_fixFilePathWordpress");

        String contentPOST = content;

        // Adaptive-media configuration used for images in bodies; posts' serialized fields use 2
        // instead.
        String imageThumbnail = "3";

        // Computed on every call, so each cleaned body triggers a fresh folder walk.
        long[] dlFolderIds = DLUtil.getSubFoldersIds(scopeGroupId, new long[]{folderId});

		if (Validator.isNotNull(contentPOST)) {
			_log.trace(contentPOST);

            // Keyed by the original path, so a file referenced many times is looked up once per
            // match but replaced once per distinct path.
            Map<String, String> replaces = new HashMap<String, String>();

            String path;
            String newPath;

            String patternHrefExp = "href=\"(.*?)\"";
            // The src pattern accepts double-quoted, single-quoted and unquoted values in groups
            // 1, 2 and 3, which is why empty groups are skipped below. The href pattern reads
            // double quotes only.
            String patternSrc = "src\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))";

            List<Pattern> patterns = new ArrayList<Pattern>();

            Pattern patternHref = Pattern.compile(patternHrefExp);

            patterns.add(patternHref);
            patterns.add(Pattern.compile(patternSrc, Pattern.CASE_INSENSITIVE));

            for (Pattern p : patterns) {
                _log.trace("Probando pattern: "+p.pattern());

                // Crea un Matcher para buscar la dirección de enlace
                Matcher m = p.matcher(content);

                // Busca todas las coincidencias
                while (m.find()) {

                    // Extrae la parte encontrada de la coincidencia
                    path = m.group(1);
                    if (path == null) {
                        path = m.group(2);
                    }
                    if (path == null) {
                        path = m.group(3);
                    }

                    _log.trace("Encontrado path: " + path);
                    
                    // Only upload paths are resolved by name; other paths fall through to the
                    // numeric check.
                    if (path.indexOf("/wp-content/uploads/") > -1) {
                        // es un path de un asset
                        _log.trace("Encontrado path wpcontent: " + path);

                        try {


                            URI uri = new URI(path);
                            String uriPath = uri.normalize().getPath();
                            int idx = uriPath.lastIndexOf("/");
                            String fileName = uriPath;
                            if (idx >= 0) {
                                fileName = uriPath.substring(idx + 1, uriPath.length());

                            }

                            _log.debug("Filename: " + fileName);

                            String imageSizeRegex = "-\\d+x\\d+";
                            Pattern pattern = Pattern.compile(imageSizeRegex);
                            Matcher matcher = pattern.matcher(fileName);

                            // Elimina todas las coincidencias de la expresión regular en la cadena de entrada
                            fileName = matcher.replaceAll("");

                            // With both suffixes removed, photo-1024x768-scaled.jpg is searched as
                            // photo.jpg.
                            fileName = StringUtil.replace(fileName, "-scaled", StringPool.BLANK);

                            _log.trace("Filename cleaned: " + fileName);

                            DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(scopeGroupId, fileName, dlFolderIds);
                            if (Validator.isNotNull(dlFileEntry)) {
                                _log.trace("Encontrado FileEntry: " + dlFileEntry);

                                long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
                                FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);

                                newPath = StringPool.BLANK;
                                // Web images become adaptive-media URLs with a version timestamp.
                                // Other files become /documents URLs built from group, folder,
                                // file name and UUID.
                                if (SetUtil.fromArray(PropsValues.MIME_TYPES_WEB_IMAGES).contains(dlFileEntry.getMimeType())) {
                                    newPath = "/o/adaptive-media/image/" + dlFileEntry.getFileEntryId() + "/"+imageThumbnail+"/" + dlFileEntry.getUuid() + "?t="+fileVersion.getModifiedDate().getTime();
                                }
                                else {
                                    newPath = "/documents/"+dlFileEntry.getGroupId()+"/"+dlFileEntry.getFolderId()+"/"+dlFileEntry.getFileName()+"/"+dlFileEntry.getUuid();
                                }

                                // Applied later with a plain text replace over the whole body, so
                                // every occurrence of that path changes, not only the matched
                                // attribute.
                                replaces.put(path, newPath);

                            } else {
                                _log.trace("No se ha encontrado " + fileName + " en " + folderId);
                            }
                        } catch (Exception e) {
                            _log.error(e);
                        }
                        
                    }

                    // Checked for every path, not as an else branch. A numeric value is looked up
                    // as a media post id and replaced by that file's URL.
                    if (Validator.isNumber(path)) {
                        // es el id de un file
                        String fileId = path;

                        DLFileEntry dlFileEntry = (DLFileEntry)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[]{scopeGroupId}, ""+fileId, DLFileEntry.class.getName());

                        if (Validator.isNotNull(dlFileEntry)) {
                            String dlFileEntryURL = Validator.isNotNull(dlFileEntry)?DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry):StringPool.BLANK;

                            replaces.put(path, dlFileEntryURL);
                        }
                        
                    }

                }
            }
            

            for (Map.Entry<String, String> entry : replaces.entrySet()) {
                path = entry.getKey();
                newPath = entry.getValue();

                _log.trace("Change "+path+" to "+newPath);

                contentPOST = StringUtil.replace(contentPOST, path, newPath);
            }

			replaces.put("<!-- wp:paragraph -->", StringPool.BLANK);
            replaces.put("<!-- /wp:paragraph -->", StringPool.BLANK);

            // Removes every HTML comment, including the block editor's markers, even across lines.
            // Paragraphs holding only whitespace are then dropped.
            contentPOST = contentPOST.replaceAll("(?s)<!--.*?-->", StringPool.BLANK);

            contentPOST = contentPOST.replaceAll("<p>\\s+</p>", StringPool.BLANK);

            // LS 7.4.3

            _log.trace("Liferay 7.4.3");

            // Convierte los enlaces /o/adaptive-media/ en rutas /documents
            Matcher m = patternHref.matcher(contentPOST);

            // This pass reads the already rewritten text, so href values just set to
            // adaptive-media URLs, and any already present, are converted to /documents URLs. src
            // values keep the adaptive-media form.
            replaces.clear();

            while (m.find()) {

                path = m.group(1);
                
                if (StringUtil.startsWith(path, "/o/adaptive-media/")) {
                    String[] adaptativePath = StringUtil.split(path, "/");

                    // The element at index 4 of the slash-split path is read as the file entry id.
                    // An id with no entry leaves the link unchanged.
                    DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(GetterUtil.getLong(adaptativePath[4]));

                    if (Validator.isNotNull(dlFileEntry)) {
                        String oldPath = "href=\""+path+"\"";
                        newPath = "href=\"/documents/"+dlFileEntry.getGroupId()+"/"+dlFileEntry.getFolderId()+"/"+dlFileEntry.getFileName()+"/"+dlFileEntry.getUuid()+"\"";

                        replaces.put(oldPath, newPath);
                    }
                }
            }

            for (Map.Entry<String, String> entry : replaces.entrySet()) {
                path = entry.getKey();
                newPath = entry.getValue();

                _log.trace("Change "+path+" to "+newPath);

                contentPOST = StringUtil.replace(contentPOST, path, newPath);
            }

			_log.trace(contentPOST);
		}

		
		return contentPOST;
	}

    /**
     * Wraps every non-blank line that does not start with a block-level tag in <p> and </p>,
     * trimming each line and dropping blank ones. "Hello\n<div>x</div>\n\nBye" becomes
     * "<p>Hello</p>\n<div>x</div>\n<p>Bye</p>". Tags are matched by prefix, so a tag whose name
     * starts with a listed one, such as <picture> against p, counts as block. Null or blank input
     * gives an empty string.
     */
    private static String _fixWPAutop(String text) {
        
        String BLOCK_TAGS =
        "(address|article|aside|blockquote|canvas|div|dl|dd|dt|ul|ol|li|pre|p|select|form|map|area|table|thead|tfoot|caption|col|colgroup|tbody|tr|td|th|h[1-6]|hr|fieldset|legend|section|article|aside|hgroup|header|footer|nav|figure|figcaption|details|menu|summary)";

        Pattern BLOCK_TAG_PATTERN = Pattern.compile(
                "^\\s*<\\/?(" + BLOCK_TAGS + ")[^>]*>",
                Pattern.CASE_INSENSITIVE
        );

        if (text == null || text.trim().isEmpty()) {
            return "";
        }

        // Line endings are normalized first, so CR-only and CRLF text split into lines the same
        // way.
        text = text.replace("\r\n", "\n").replace("\r", "\n");

        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\n");

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;

            // Block lines are kept as they are, apart from trimming, with no paragraph wrapper.
            if (BLOCK_TAG_PATTERN.matcher(trimmed).find()) {
                sb.append(trimmed).append("\n");
            } else {
                sb.append("<p>").append(trimmed).append("</p>\n");
            }
        }

        return sb.toString().trim();
    }

	/**
	 * Deletes double-quoted style attributes together with their leading whitespace; single-quoted
	 * ones stay. Null is returned as null.
	 */
	private static String _removeInlineStyles(String html) {
        if (html == null) {
            return null;
        }

        // Patron para style = "..."
        return html.replaceAll("\\s*style\\s*=\\s*\"[^\"]*\"", "");
    }

    /**
     * Cleaning chain for post and page bodies. Shortcodes are transformed first, then inline
     * styles removed, then each enabled page-builder parser runs in turn. After that, file links
     * are rewritten, characters invalid in XML removed and loose lines wrapped in paragraphs. Each
     * step works on the previous step's output in this fixed order.
     */
    private static String _fixContent(long groupId, long folderId, Locale locale, boolean wordpressPagesPluginDiviEnabled, boolean wordpressPagesPluginWPBakeryEnabled, boolean wordpressPagesPluginLSRVThemesEnabled, String content) {
        content = WordpressShortcodeParser.transformShortcodes(content);

        content = _removeInlineStyles(content);

        if (wordpressPagesPluginDiviEnabled) {
            content = WordpressDiviParser.transformContent(content);
        }

        if (wordpressPagesPluginWPBakeryEnabled) {
            content = WordpressBakeryPageBuilderParser.transformContent(groupId, locale, content);
        }

        if (wordpressPagesPluginLSRVThemesEnabled) {
            content = WordpressLSVRThemesParser.transformContent(groupId, locale, content);
        }
        
        content = _fixFilePathWordpress(groupId, folderId, content);

        content = ToolsUtil.stripNonValidXMLCharacters(content);

        content = _fixWPAutop(content);

        return content;
    }

    /**
     * Shorter chain for descriptions and rich-text fields: no shortcode or page-builder steps,
     * otherwise the same order as _fixContent.
     */
    private static String _fixContentHTML(long groupId, long folderId, String content) {

        content = _removeInlineStyles(content);

        content = _fixFilePathWordpress(groupId, folderId, content);

        content = ToolsUtil.stripNonValidXMLCharacters(content);

        content = _fixWPAutop(content);

        return content;
    }

    /**
     * Rewrites href links from one virtual host to another in the latest version of web content
     * articles. It handles one article when articleId is given, otherwise all of a structure,
     * otherwise all articles of the site. Changed articles are updated only when the update flag
     * is set. Failed updates are kept with their replacement maps, logged, counted and written
     * through ImportsUtil.writeErrorsMap. The success and error counts are set as request
     * attributes.
     */
    public static void toolLinksVirtualhostJournalArticles(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        TimeZone timeZone = themeDisplay.getTimeZone();

        Locale locale = themeDisplay.getLocale();

        ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

        String articleId = ParamUtil.getString(actionRequest, "articleId");
        long structureId = ParamUtil.getLong(actionRequest, "structureId");
        String origVirtualHost = ParamUtil.getString(actionRequest, "origVirtualHost");
        String scopeVirtualHost = ParamUtil.getString(actionRequest, "scopeVirtualHost");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		String wordpressLogsPath = portletPreferences.getValue("wordpressLogsPath", StringPool.BLANK);

        _log.info("toolLinksVirtualhostJournalArticles");
        _log.info("articleId: "+articleId);
        _log.info("structureId: "+structureId);
        _log.info("origVirtualHost: "+origVirtualHost);
        _log.info("scopeVirtualHost: "+scopeVirtualHost);
        _log.info("update: "+update);

        if (Validator.isNull(origVirtualHost) && Validator.isNull(origVirtualHost)) {
            return;
        }
        

        List<JournalArticle> journalArticles = new ArrayList<JournalArticle>();

        if (Validator.isNotNull(articleId)) {
            JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(scopeGroupId, articleId);
            
            if (Validator.isNotNull(journalArticle)) {
                journalArticles.add(journalArticle);
            }
        } else if (Validator.isNotNull(structureId)) {
            // The -1 start and end positions request all matching rows.
            journalArticles = JournalArticleLocalServiceUtil.getArticlesByStructureId(scopeGroupId, structureId, -1, -1, null);
        } else {
            journalArticles = JournalArticleLocalServiceUtil.getArticles(scopeGroupId);
        }

        
        Map<String, Map<String, String>> journalArticlesErrorMap = new HashMap<String, Map<String, String>>();
        int countUpdateSuccess = 0;
        int countUpdateErrors = 0;

        int journalArticlesCount = 1;
        int journalArticlesTotal = journalArticles.size();

        for (JournalArticle journalArticle : journalArticles) {

            // Older versions are skipped, so each article is processed once, through its latest
            // version.
            if (!JournalArticleLocalServiceUtil.isLatestVersion(journalArticle.getGroupId(), journalArticle.getArticleId(), journalArticle.getVersion())) {
                continue;
            }

            try {
                String content = journalArticle.getContent();
                String contentPOST = content;

                
                Map<String, String> journalArticleReplacesMap = _replaceVirtualHost(content, origVirtualHost, scopeVirtualHost);


                for (Map.Entry<String, String> entry : journalArticleReplacesMap.entrySet()) {
                    String path = entry.getKey();
                    String newPath = entry.getValue();

                    contentPOST = StringUtil.replace(contentPOST, path, newPath);

                    _log.debug("Change "+path+" to "+newPath);
                    
                }
                
                // Articles whose content does not change are logged with "[-]" and skipped.
                if (Objects.equals(content, contentPOST)) {
                    _log.info("JournalArticle [-]: {articleId: "+journalArticle.getArticleId()+", urlTitle:"+journalArticle.getUrlTitle()+"} ("+(journalArticlesCount++)+" de "+journalArticlesTotal+")");

                    continue;                    
                } else {
                    if (update) {
                        

                        try {

									
                            // Writes the new content as an update of the current version, keeping
                            // the article's user, group and folder.
                            JournalArticleLocalServiceUtil.updateArticle(journalArticle.getUserId(), journalArticle.getGroupId(), journalArticle.getFolderId(), journalArticle.getArticleId(), journalArticle.getVersion(), contentPOST, serviceContext);

                            _log.info("JournalArticle [UPDATE]: {articleId: "+journalArticle.getArticleId()+", urlTitle:"+journalArticle.getUrlTitle()+"} ("+(journalArticlesCount++)+" de "+journalArticlesTotal+")");

                            countUpdateSuccess++;

                        } catch (Exception e) {
                            
                            _log.info("JournalArticle [ERROR]: {articleId: "+journalArticle.getArticleId()+", urlTitle:"+journalArticle.getUrlTitle()+", message: "+e.getCause()+"} ("+(journalArticlesCount++)+" de "+journalArticlesTotal+")");

                            String errorArticle = "{articleId: "+journalArticle.getArticleId()+", urlTitle:"+journalArticle.getUrlTitle()+"}";

                            journalArticlesErrorMap.put(errorArticle, journalArticleReplacesMap);

                            for (Map.Entry<String, String> entry : journalArticleReplacesMap.entrySet()) {
                                _log.debug("\t-Change "+entry.getKey()+" to "+entry.getValue());
                            }
                        }
                    } else  {
                        _log.info("JournalArticle [-]: {articleId: "+journalArticle.getArticleId()+", urlTitle:"+journalArticle.getUrlTitle()+"} ("+(journalArticlesCount++)+" de "+journalArticlesTotal+")");
                    }
                    
                }
            } catch (Exception e) {
                _log.error(e);
            }

        }

        if (!MapUtil.isEmpty(journalArticlesErrorMap)) {

            // Counts failed articles, since each failure adds one map entry.
            countUpdateErrors = journalArticlesErrorMap.size();

             _log.info("toolLinksVirtualhost: ERRORES : "+journalArticlesErrorMap.size());
            
            for (Map.Entry<String, Map<String, String>> entry : journalArticlesErrorMap.entrySet()) {
                _log.error("toolLinksVirtualhost: "+entry.getKey()+" hrefs-> "+entry.getValue());
                
            }
        }

        // Request attributes the view reads to report the outcome of this tool.
        actionRequest.setAttribute("toolLinksVirtualhostJournalArticles", true);
        actionRequest.setAttribute("countUpdateJournalArticlesSuccess", countUpdateSuccess);
        actionRequest.setAttribute("countUpdateJournalArticlesErrors", countUpdateErrors);

        ImportsUtil.writeErrorsMap(wordpressLogsPath, "wordpress_tool_fixlinks", "JournalArticles", journalArticlesErrorMap, timeZone);
    }

    /**
     * Performs the same rewrite as the article tool on calendar booking descriptions. It handles
     * one booking when an id is given, otherwise every booking of the site's default calendar.
     * Changed descriptions are saved only with the update flag. The same counters, request
     * attributes and error file are produced, with a CalendarBookings section.
     */
    public static void toolLinksVirtualhostCalendarBookings(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long userId = themeDisplay.getUserId();
        long scopeGroupId = themeDisplay.getScopeGroupId();
        long companyId = themeDisplay.getCompanyId();
        TimeZone timeZone = themeDisplay.getTimeZone();

        Locale locale = themeDisplay.getLocale();

        ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);

        long calendarBookingId = ParamUtil.getLong(actionRequest, "calendarBookingId");
        String origVirtualHost = ParamUtil.getString(actionRequest, "origVirtualHost");
        String scopeVirtualHost = ParamUtil.getString(actionRequest, "scopeVirtualHost");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		PortletPreferences portletPreferences = actionRequest.getPreferences();
		String wordpressLogsPath = portletPreferences.getValue("wordpressLogsPath", StringPool.BLANK);

        _log.info("toolLinksVirtualhostCalendarBookings");
        _log.info("calendarBookingId: "+calendarBookingId);
        _log.info("origVirtualHost: "+origVirtualHost);
        _log.info("scopeVirtualHost: "+scopeVirtualHost);
        _log.info("update: "+update);

        if (Validator.isNull(origVirtualHost) && Validator.isNull(origVirtualHost)) {
            return;
        }
        

        List<CalendarBooking> calendarBookings = new ArrayList<CalendarBooking>();

        if (Validator.isNotNull(calendarBookingId)) {
            CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);
            
            if (Validator.isNotNull(calendarBooking)) {
                calendarBookings.add(calendarBooking);
            }
        }  else {
            // Without a default calendar for the site, the list stays empty and only the
            // attributes and an empty error section are produced.
            Calendar defaultCalendar = CalendarUtil.getDefaultCalendar(scopeGroupId);

            if (Validator.isNotNull(defaultCalendar)) {
                calendarBookings = CalendarBookingLocalServiceUtil.getCalendarBookings(defaultCalendar.getCalendarId());
    
            }
            
        }

        
        Map<String, Map<String, String>> calendarBookingsErrorMap = new HashMap<String, Map<String, String>>();
        int countUpdateSuccess = 0;
        int countUpdateErrors = 0;

        int calendarBookingsCount = 1;
        int calendarBookingsTotal = calendarBookings.size();

        for (CalendarBooking calendarBooking : calendarBookings) {

            
            try {

                // Normalized title, shortened to 75 characters, used only in log lines and error
                // keys.
                String titleNormalize = StringUtil.shorten(FriendlyURLNormalizerUtil.normalize(calendarBooking.getTitle(locale)), 75);

                String content = calendarBooking.getDescription();
                String contentPOST = content;

                
                Map<String, String> calendarBookingReplacesMap = _replaceVirtualHost(content, origVirtualHost, scopeVirtualHost);


                for (Map.Entry<String, String> entry : calendarBookingReplacesMap.entrySet()) {
                    String path = entry.getKey();
                    String newPath = entry.getValue();

                    contentPOST = StringUtil.replace(contentPOST, path, newPath);

                    _log.debug("Change "+path+" to "+newPath);
                    
                }
                
                // Bookings whose description does not change are logged with "[-]" and skipped.
                if (Objects.equals(content, contentPOST)) {
                    _log.info("CalendarBooking [-]: {calendarBookingId: "+calendarBooking.getCalendarBookingId()+", title:"+titleNormalize+"} ("+(calendarBookingsCount++)+" de "+calendarBookingsTotal+")");

                    continue;                    
                } else {
                    if (update) {
                        

                        try {
									
                            // The whole description string is replaced and the booking saved
                            // through the local service.
                            calendarBooking.setDescription(contentPOST);

                            CalendarBookingLocalServiceUtil.updateCalendarBooking(calendarBooking);
                            
                            _log.info("CalendarBooking [UPDATE]: {calendarBookingId: "+calendarBooking.getCalendarBookingId()+", title:"+titleNormalize+"} ("+(calendarBookingsCount++)+" de "+calendarBookingsTotal+")");

                            countUpdateSuccess++;

                        } catch (Exception e) {
                            
                            _log.info("CalendarBooking [ERROR]: {calendarBookingId: "+calendarBooking.getCalendarBookingId()+", title:"+titleNormalize+", message: "+e.getCause()+"} ("+(calendarBookingsCount++)+" de "+calendarBookingsTotal+")");

                            String errorCalendarBooking = "{calendarBookingId: "+calendarBooking.getCalendarBookingId()+", title:"+titleNormalize+"}";

                            calendarBookingsErrorMap.put(errorCalendarBooking, calendarBookingReplacesMap);

                            for (Map.Entry<String, String> entry : calendarBookingReplacesMap.entrySet()) {
                                _log.debug("\t-Change "+entry.getKey()+" to "+entry.getValue());
                            }
                        }
                    } else  {
                        _log.info("CalendarBooking [-]: {calendarBookingId: "+calendarBooking.getCalendarBookingId()+", title:"+titleNormalize+"} ("+(calendarBookingsCount++)+" de "+calendarBookingsTotal+")");
                    }
                    
                }
            } catch (Exception e) {
                _log.error(e);
            }

        }

        if (!MapUtil.isEmpty(calendarBookingsErrorMap)) {

            countUpdateErrors = calendarBookingsErrorMap.size();

             _log.info("toolLinksVirtualhost: ERRORES : "+calendarBookingsErrorMap.size());
            
            for (Map.Entry<String, Map<String, String>> entry : calendarBookingsErrorMap.entrySet()) {
                _log.error("toolLinksVirtualhost: "+entry.getKey()+" hrefs-> "+entry.getValue());
                
            }
        }

        actionRequest.setAttribute("toolLinksVirtualhostCalendarBookings", true);
        actionRequest.setAttribute("countUpdateCalendarBookingsSuccess", countUpdateSuccess);
        actionRequest.setAttribute("countUpdateCalendarBookingsErrors", countUpdateErrors);

        ImportsUtil.writeErrorsMap(wordpressLogsPath, "wordpress_tool_fixlinks", "CalendarBookings", calendarBookingsErrorMap, timeZone);
    }

    /**
     * Returns a map from each double-quoted href value containing origVirtualHost to that value
     * with every occurrence replaced by scopeVirtualHost. The content itself is not changed here,
     * and repeated hrefs collapse into one map entry. Callers then replace each key throughout the
     * content, not only inside href attributes.
     */
    private static Map<String, String> _replaceVirtualHost(String content, String origVirtualHost, String scopeVirtualHost) {

        String contentPOST = content;

        String path;
        String newPath;

        Map<String, String> replaces = new HashMap<String, String>();

        Pattern patternHref = Pattern.compile("href=\"(.*?)\"");
        Matcher m = patternHref.matcher(contentPOST);

        while (m.find()) {

            // Extrae la parte encontrada de la coincidencia
            path = m.group(1);
            if (path == null) {
                path = m.group(2);
            }
            if (path == null) {
                path = m.group(3);
            }

            _log.debug("Encontrado path: " + path);
            
            if (path.indexOf(origVirtualHost) > -1) {
                _log.debug("Encontrado path virtualHost: " + path);

                newPath = StringUtil.replace(path, origVirtualHost, scopeVirtualHost);

                // Collapses a trailing double slash left by the swap. With target newhost/,
                // x/oldhost/ becomes x/newhost// and then x/newhost/; only the last // is
                // replaced.
                if (StringUtil.endsWith(newPath, "//")) {
                    newPath = StringUtil.replaceLast(newPath, "//", "/");
                }

                replaces.put(path, newPath);
                
            }

        }
        
        return replaces;

    }

    
}
