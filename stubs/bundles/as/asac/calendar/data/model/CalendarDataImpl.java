// Stand-in for the API of the as.asac.calendar.data bundle, used only to build and run this
// module outside a portal: the model implementation kept by CalendarDataLocalServiceUtil.
package as.asac.calendar.data.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plain fields with bean getters, so the JSON serializer writes every column (as the export of
 * calendar data expects). Summary and schedule keep the last value set plus one value per locale.
 */
public class CalendarDataImpl implements CalendarData, Cloneable {

	private long calendarDataId;
	private String uuid;
	private long groupId;
	private long companyId;
	private long userId;
	private String userName;
	private Date createDate;
	private Date modifiedDate;
	private long calendarBookingId;
	private String summary;
	private String schedule;
	private Map<Locale, String> summaryMap = new HashMap<>();
	private Map<Locale, String> scheduleMap = new HashMap<>();
	private String imageUuid;
	private String address;
	private String addressName;
	private String addressDescription;
	private String latitude;
	private String longitude;
	private String typeSettings;
	private boolean isNew;

	public CalendarDataImpl(long calendarDataId) {
		this.calendarDataId = calendarDataId;
		this.isNew = true;
	}

	public long getCalendarDataId() {
		return calendarDataId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public long getCalendarBookingId() {
		return calendarBookingId;
	}

	public void setCalendarBookingId(long calendarBookingId) {
		this.calendarBookingId = calendarBookingId;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setSummary(String summary, Locale locale) {
		summaryMap.put(locale, summary);
		this.summary = summary;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public void setSchedule(String schedule, Locale locale) {
		scheduleMap.put(locale, schedule);
		this.schedule = schedule;
	}

	public String getImageUuid() {
		return imageUuid;
	}

	public void setImageUuid(String imageUuid) {
		this.imageUuid = imageUuid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getAddressDescription() {
		return addressDescription;
	}

	public void setAddressDescription(String addressDescription) {
		this.addressDescription = addressDescription;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getTypeSettings() {
		return typeSettings;
	}

	public void setTypeSettings(String typeSettings) {
		this.typeSettings = typeSettings;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean n) {
		isNew = n;
	}

	@Override
	public CalendarDataImpl clone() {
		try {
			CalendarDataImpl calendarData = (CalendarDataImpl) super.clone();
			calendarData.summaryMap = new HashMap<>(summaryMap);
			calendarData.scheduleMap = new HashMap<>(scheduleMap);
			return calendarData;
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "CalendarData {calendarDataId: " + calendarDataId + ", groupId: " + groupId + ", calendarBookingId: " + calendarBookingId + ", summary: " + (summaryMap.isEmpty() ? summary : summaryMap) +
			", schedule: " + (scheduleMap.isEmpty() ? schedule : scheduleMap) + ", address: " + address + ", addressName: " + addressName + ", addressDescription: " + addressDescription +
			", latitude: " + latitude + ", longitude: " + longitude + ", imageUuid: " + imageUuid + ", typeSettings: " + typeSettings + "}";
	}

}
