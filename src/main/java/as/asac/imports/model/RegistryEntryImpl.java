/*
 * Holds one registry row as nine private fields behind plain getters and setters, plus a toString
 * that prints all of them. The uuid getter is declared only on this class, not on RegistryEntry,
 * so reading the uuid needs the implementation type.
 */
package as.asac.imports.model;

import java.util.Date;

/**
 * The stored registry row. Plain bean: the ORM reads and writes it through its properties.
 */
public class RegistryEntryImpl implements RegistryEntry {

	@Override
	public Date getCreateDate() {
		return _createDate;
	}

	public void setCreateDate(Date createDate) {
		_createDate = createDate;
	}

	@Override
	public long getGroupId() {
		return _groupId;
	}

	public void setGroupId(long groupId) {
		_groupId = groupId;
	}

	@Override
	public String getRegistryEntryClassName() {
		return _registryEntryClassName;
	}

	public void setRegistryEntryClassName(String registryEntryClassName) {
		_registryEntryClassName = registryEntryClassName;
	}

	@Override
	public long getRegistryEntryClassPK() {
		return _registryEntryClassPK;
	}

	public void setRegistryEntryClassPK(long registryEntryClassPK) {
		_registryEntryClassPK = registryEntryClassPK;
	}

	@Override
	public long getRegistryEntryId() {
		return _registryEntryId;
	}

	public void setRegistryEntryId(long registryEntryId) {
		_registryEntryId = registryEntryId;
	}

	@Override
	public String getRegistryEntryNewId() {
		return _registryEntryNewId;
	}

	public void setRegistryEntryNewId(String registryEntryNewId) {
		_registryEntryNewId = registryEntryNewId;
	}

	@Override
	public String getRegistryEntryOldId() {
		return _registryEntryOldId;
	}

	public void setRegistryEntryOldId(String registryEntryOldId) {
		_registryEntryOldId = registryEntryOldId;
	}

	@Override
	public String getRegistryEntryTypeSettings() {
		return _registryEntryTypeSettings;
	}

	@Override
	public void setRegistryEntryTypeSettings(String registryEntryTypeSettings) {
		_registryEntryTypeSettings = registryEntryTypeSettings;
	}

	public String getRegistryEntryUuid() {
		return _registryEntryUuid;
	}

	@Override
	public void setRegistryEntryUuid(String registryEntryUuid) {
		_registryEntryUuid = registryEntryUuid;
	}

	@Override
	public String toString() {
		// Prints every field in one brace-wrapped list, for example "{registryEntryId=5,
		// groupId=20, ...}". A null String or Date prints as the word null.
		return "{registryEntryId=" + _registryEntryId + ", groupId=" + _groupId +
			", createDate=" + _createDate + ", registryEntryUuid=" + _registryEntryUuid +
			", registryEntryOldId=" + _registryEntryOldId + ", registryEntryNewId=" +
			_registryEntryNewId + ", registryEntryClassName=" + _registryEntryClassName +
			", registryEntryClassPK=" + _registryEntryClassPK +
			", registryEntryTypeSettings=" + _registryEntryTypeSettings + "}";
	}

	/**
	 * Set once, to the time of the add call, by addRegistryEntry.
	 */
	private Date _createDate;
	private long _groupId;
	private String _registryEntryClassName;
	/**
	 * Stays 0 unless set, since it is a primitive long.
	 */
	private long _registryEntryClassPK;
	/**
	 * Primary key of the row, taken from the counter when the row is added. Session get and delete
	 * look rows up by this value, and finders sort by it in ascending order.
	 */
	private long _registryEntryId;
	private String _registryEntryNewId;
	private String _registryEntryOldId;
	/**
	 * Newline-separated "key=value" lines. The add overload without type settings stores an empty
	 * string. fecthByG_CN_TS accepts a row only when one whole line equals the searched setting.
	 */
	private String _registryEntryTypeSettings;
	/**
	 * Generated at add time when the caller passes a null or blank uuid.
	 */
	private String _registryEntryUuid;

}
