// Stand-in for the API of the as.asac.calendar.data bundle, used only to build and run this
// module outside a portal. It keeps what is stored in a static in-memory map.
package as.asac.calendar.data.service;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.model.CalendarDataImpl;

import com.liferay.portal.kernel.service.ServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Static facade of the calendar data service. Stored rows are copies: a model read from here
 * changes nothing until it is passed to add or update.
 */
public class CalendarDataLocalServiceUtil {

	/**
	 * Stores a new row owned by the service context's user.
	 */
	public static CalendarData addCalendarData(CalendarData calendarData, ServiceContext serviceContext) {
		if (serviceContext.getUserId() > 0) {
			calendarData.setUserId(serviceContext.getUserId());
		}
		return updateCalendarData(calendarData, serviceContext);
	}

	public static CalendarData createCalendarData(long calendarDataId) {
		return new CalendarDataImpl(calendarDataId);
	}

	public static CalendarData getByCalendarBookingId(long calendarBookingId) {
		for (CalendarDataImpl calendarData : _calendarDatas.values()) {
			if (calendarData.getCalendarBookingId() == calendarBookingId) {
				return calendarData.clone();
			}
		}
		return null;
	}

	/**
	 * All stored rows, by id.
	 */
	public static List<CalendarData> getCalendarDatas() {
		return getCalendarDatasByGroupId(-1);
	}

	/**
	 * The rows of a site, by id; -1 gives the rows of every site.
	 */
	public static List<CalendarData> getCalendarDatasByGroupId(long groupId) {
		List<CalendarData> calendarDatas = new ArrayList<>();
		for (CalendarDataImpl calendarData : _calendarDatas.values()) {
			if (groupId == -1 || calendarData.getGroupId() == groupId) {
				calendarDatas.add(calendarData.clone());
			}
		}
		return calendarDatas;
	}

	public static CalendarData updateCalendarData(CalendarData calendarData) {
		CalendarDataImpl stored = ((CalendarDataImpl) calendarData).clone();
		if (stored.getUuid() == null || stored.getUuid().isEmpty()) {
			stored.setUuid(UUID.randomUUID().toString());
			calendarData.setUuid(stored.getUuid());
		}
		stored.setNew(false);
		calendarData.setNew(false);
		_calendarDatas.put(stored.getCalendarDataId(), stored);
		return stored.clone();
	}

	/**
	 * Fills site, company and user from the service context when the model does not name them,
	 * then stores it.
	 */
	public static CalendarData updateCalendarData(CalendarData calendarData, ServiceContext serviceContext) {
		CalendarDataImpl calendarDataImpl = (CalendarDataImpl) calendarData;
		if (calendarDataImpl.getGroupId() == 0) {
			calendarDataImpl.setGroupId(serviceContext.getScopeGroupId());
		}
		if (calendarDataImpl.getCompanyId() == 0) {
			calendarDataImpl.setCompanyId(serviceContext.getCompanyId());
		}
		if (calendarDataImpl.getUserId() == 0) {
			calendarDataImpl.setUserId(serviceContext.getUserId());
		}
		return updateCalendarData(calendarDataImpl);
	}

	private static final Map<Long, CalendarDataImpl> _calendarDatas = new ConcurrentSkipListMap<>();

}
