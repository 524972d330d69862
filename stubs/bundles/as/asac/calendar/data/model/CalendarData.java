// Stand-in for the API of the as.asac.calendar.data bundle, used only to build and run this
// module outside a portal. It holds just the members this module calls.
package as.asac.calendar.data.model;

import java.util.Date;
import java.util.Locale;

/**
 * Extra data of a calendar booking (one per booking): address, position, summary, schedule,
 * image and type settings (gallery, documents, tickets).
 */
public interface CalendarData {

	public String getAddress();

	public long getCalendarBookingId();

	public boolean isNew();

	public void setAddress(String address);

	public void setAddressDescription(String addressDescription);

	public void setAddressName(String addressName);

	public void setCalendarBookingId(long calendarBookingId);

	public void setCompanyId(long companyId);

	public void setCreateDate(Date createDate);

	public void setGroupId(long groupId);

	public void setImageUuid(String imageUuid);

	public void setLatitude(String latitude);

	public void setLongitude(String longitude);

	public void setModifiedDate(Date modifiedDate);

	public void setNew(boolean n);

	public void setSchedule(String schedule);

	public void setSchedule(String schedule, Locale locale);

	public void setSummary(String summary);

	public void setSummary(String summary, Locale locale);

	public void setTypeSettings(String typeSettings);

	public void setUserId(long userId);

	public void setUserName(String userName);

	public void setUuid(String uuid);

}
