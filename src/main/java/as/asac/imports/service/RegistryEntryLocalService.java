package as.asac.imports.service;

import as.asac.imports.model.RegistryEntry;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.List;

/**
 * Local service of the import registry (old id -> imported entity, per site and class name).
 */
public interface RegistryEntryLocalService {

	/**
	 * Same as the next overload, but stores empty type settings.
	 */
	public RegistryEntry addRegistryEntry(
		long groupId, String oldId, String newId, long classPK, String uuid,
		String className, ServiceContext serviceContext);

	public RegistryEntry addRegistryEntry(
		long groupId, String oldId, String newId, long classPK, String uuid,
		String className, String typeSettings, ServiceContext serviceContext);

	/**
	 * Removes every entry of the group and class name, one at a time.
	 */
	public void delete(long groupId, String className);

	public RegistryEntry deleteRegistryEntry(RegistryEntry registryEntry);

	public DynamicQuery dynamicQuery();

	public <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end);

	public long dynamicQueryCount(DynamicQuery dynamicQuery);

	/**
	 * The three fech finders return the oldest matching entry, or null when there is none.
	 */
	public RegistryEntry fechRegistryEntryByGroupIdClassPKClassName(
		long groupId, long classPK, String className);

	public RegistryEntry fechRegistryEntryByGroupIdNewIdClassName(
		long groupId, String newId, String className);

	public RegistryEntry fechRegistryEntryByGroupIdOldIdClassName(
		long groupId, String oldId, String className);

	/**
	 * Returns the first entry of the group and class name whose type settings hold the exact
	 * line <code>typeSetting</code> ("key=value"), or <code>null</code>.
	 */
	public RegistryEntry fecthByG_CN_TS(
		long groupId, String className, String typeSetting);

	public RegistryEntry fetchRegistryEntry(long registryEntryId);

	/**
	 * Both finders return entries ordered by registry entry id, oldest first.
	 */
	public List<RegistryEntry> findByG_CN(long groupId, String className);

	public List<RegistryEntry> findByGroupId(long groupId);

	/**
	 * Returns the merged instance, which may not be the argument itself.
	 */
	public RegistryEntry updateRegistryEntry(RegistryEntry registryEntry);

}
