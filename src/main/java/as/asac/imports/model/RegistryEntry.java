package as.asac.imports.model;

import java.util.Date;

/**
 * One row of the import registry: the id an entity had in the source (old id) mapped to the
 * entity created for it in a site (new id, class PK, uuid, class name), with extra type settings.
 */
public interface RegistryEntry {

	public Date getCreateDate();

	public long getGroupId();

	public String getRegistryEntryClassName();

	public long getRegistryEntryClassPK();

	/**
	 * Primary key. The service takes it from a counter, so a higher id means a later registration,
	 * and finders rely on that order.
	 */
	public long getRegistryEntryId();

	public String getRegistryEntryNewId();

	public String getRegistryEntryOldId();

	public String getRegistryEntryTypeSettings();

	public void setRegistryEntryTypeSettings(String registryEntryTypeSettings);

	public void setRegistryEntryUuid(String registryEntryUuid);

}
