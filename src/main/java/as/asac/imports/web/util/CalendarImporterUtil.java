package as.asac.imports.web.util;

import com.liferay.calendar.recurrence.Frequency;
import com.liferay.calendar.recurrence.PositionalWeekday;
import com.liferay.calendar.recurrence.Recurrence;
import com.liferay.calendar.recurrence.RecurrenceSerializer;
import com.liferay.calendar.recurrence.Weekday;
import com.liferay.portal.kernel.cal.DayAndPosition;
import com.liferay.portal.kernel.cal.TZSRecurrence;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Converts the recurrence of a legacy calendar event into the RRULE of a calendar booking.
 */
public class CalendarImporterUtil {

	private static Log _log = LogFactoryUtil.getLog(CalendarImporterUtil.class);

	/**
	 * Frequency, interval, end (until date, else number of occurrences), week days with their
	 * position in the month ("second Tuesday") and months are carried over. A legacy day of the
	 * month is not: the booking repeats on its start day. Returns null when there is no
	 * recurrence.
	 */
	public static String importCalEvent(TZSRecurrence tzsRecurrence) {
		if (tzsRecurrence == null) {
			return null;
		}

		Recurrence recurrence = new Recurrence();

		// Any other frequency is treated as no recurrence and returns null.
		switch (tzsRecurrence.getFrequency()) {
			case com.liferay.portal.kernel.cal.Recurrence.DAILY:
				recurrence.setFrequency(Frequency.DAILY);
				break;
			case com.liferay.portal.kernel.cal.Recurrence.WEEKLY:
				recurrence.setFrequency(Frequency.WEEKLY);
				break;
			case com.liferay.portal.kernel.cal.Recurrence.MONTHLY:
				recurrence.setFrequency(Frequency.MONTHLY);
				break;
			case com.liferay.portal.kernel.cal.Recurrence.YEARLY:
				recurrence.setFrequency(Frequency.YEARLY);
				break;
			default:
				return null;
		}

		TimeZone timeZone = tzsRecurrence.getTimeZone();

		// An event without a time zone is read as UTC.
		recurrence.setTimeZone((timeZone == null) ? TimeZone.getTimeZone("UTC") : timeZone);
		// An interval below 1 becomes 1. For example, 0 repeats every period.
		recurrence.setInterval(Math.max(1, tzsRecurrence.getInterval()));

		// The until date wins over an occurrence count. With neither, the recurrence has no end.
		if (tzsRecurrence.getUntil() != null) {
			recurrence.setUntilJCalendar(tzsRecurrence.getUntil());
		}
		else if (tzsRecurrence.getOccurrence() > 0) {
			recurrence.setCount(tzsRecurrence.getOccurrence());
		}

		List<PositionalWeekday> positionalWeekdays = new ArrayList<>();

		if (tzsRecurrence.getByDay() != null) {
			for (DayAndPosition dayAndPosition : tzsRecurrence.getByDay()) {
				// Day values that are not valid days of the week are dropped.
				if (DayAndPosition.isValidDayOfWeek(dayAndPosition.getDayOfWeek())) {
					positionalWeekdays.add(
						new PositionalWeekday(
							Weekday.getWeekday(dayAndPosition.getDayOfWeek()), dayAndPosition.getDayPosition()));
				}
			}
		}

		// A weekly event without days repeats on the week day it starts.
		if (positionalWeekdays.isEmpty() && (recurrence.getFrequency() == Frequency.WEEKLY) &&
			(tzsRecurrence.getDtStart() != null)) {

			// Uses the week day of the start date, with position 0.
			positionalWeekdays.add(new PositionalWeekday(Weekday.getWeekday(tzsRecurrence.getDtStart()), 0));
		}

		recurrence.setPositionalWeekdays(positionalWeekdays);

		// Both count months from 0 (java.util.Calendar).
		List<Integer> months = new ArrayList<>();

		if (tzsRecurrence.getByMonth() != null) {
			// Month numbers are copied without shifting.
			for (int month : tzsRecurrence.getByMonth()) {
				months.add(month);
			}
		}

		recurrence.setMonths(months);

		String rrule = RecurrenceSerializer.serialize(recurrence);

		// The serialized RRULE is only written to the log at trace level.
		if (_log.isTraceEnabled()) {
			_log.trace("recurrence: " + tzsRecurrence + " -> " + rrule);
		}

		return rrule;
	}

}
