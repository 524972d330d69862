/*
 * Static entry points that forward each call unchanged to the RegistryEntryLocalService held in
 * one volatile static field. The OSGi component sets that field with itself on activation and
 * clears it to null on deactivation. These methods therefore only work while the component is
 * active.
 */
package as.asac.imports.service;

import as.asac.imports.model.RegistryEntry;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.List;

/**
 * Static facade of {@link RegistryEntryLocalService}; the service sets itself here when it
 * is activated.
 */
public class RegistryEntryLocalServiceUtil {

	/**
	 * Same as the overload below, except the service stores an empty string as type settings.
	 */
	public static RegistryEntry addRegistryEntry(
		long groupId, String oldId, String newId, long classPK, String uuid,
		String className, ServiceContext serviceContext) {

		return getService().addRegistryEntry(groupId, oldId, newId, classPK,
			uuid, className, serviceContext);
	}

	public static RegistryEntry addRegistryEntry(
		long groupId, String oldId, String newId, long classPK, String uuid,
		String className, String typeSettings, ServiceContext serviceContext) {

		return getService().addRegistryEntry(groupId, oldId, newId, classPK,
			uuid, className, typeSettings, serviceContext);
	}

	/**
	 * Removes every entry of the group with this exact class name, one row at a time.
	 */
	public static void delete(long groupId, String className) {
		getService().delete(groupId, className);
	}

	public static RegistryEntry deleteRegistryEntry(RegistryEntry registryEntry) {
		return getService().deleteRegistryEntry(registryEntry);
	}

	public static DynamicQuery dynamicQuery() {
		return getService().dynamicQuery();
	}

	/**
	 * start and end go to setLimit on the caller's query object, so that object keeps the limit
	 * for later use.
	 */
	public static <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end) {

		return getService().dynamicQuery(dynamicQuery, start, end);
	}

	/**
	 * Sets a row-count projection on the caller's query. Reusing the same object afterwards
	 * returns counts rather than entries.
	 */
	public static long dynamicQueryCount(DynamicQuery dynamicQuery) {
		return getService().dynamicQueryCount(dynamicQuery);
	}

	public static RegistryEntry fechRegistryEntryByGroupIdNewIdClassName(
		long groupId, String newId, String className) {

		return getService().fechRegistryEntryByGroupIdNewIdClassName(groupId,
			newId, className);
	}

	public static RegistryEntry fechRegistryEntryByGroupIdOldIdClassName(
		long groupId, String oldId, String className) {

		return getService().fechRegistryEntryByGroupIdOldIdClassName(groupId,
			oldId, className);
	}

	/**
	 * Matches a whole "key=value" line of the type settings, not a substring. Returns the
	 * lowest-id match, or null when none matches.
	 */
	public static RegistryEntry fecthByG_CN_TS(
		long groupId, String className, String typeSetting) {

		return getService().fecthByG_CN_TS(groupId, className, typeSetting);
	}

	public static RegistryEntry fetchRegistryEntry(long registryEntryId) {
		return getService().fetchRegistryEntry(registryEntryId);
	}

	public static List<RegistryEntry> findByG_CN(long groupId, String className) {
		return getService().findByG_CN(groupId, className);
	}

	public static List<RegistryEntry> findByGroupId(long groupId) {
		return getService().findByGroupId(groupId);
	}

	public static RegistryEntry updateRegistryEntry(RegistryEntry registryEntry) {
		return getService().updateRegistryEntry(registryEntry);
	}

	/**
	 * Returns null before activation and after deactivation. In that state every static method
	 * here fails with a NullPointerException.
	 */
	public static RegistryEntryLocalService getService() {
		return _service;
	}

	/**
	 * Called by the component with itself on activation and with null on deactivation.
	 */
	public static void setService(RegistryEntryLocalService service) {
		_service = service;
	}

	/**
	 * Volatile, so the instance set on the activating thread is visible to the threads calling the
	 * static methods, without locking.
	 */
	private static volatile RegistryEntryLocalService _service;

}
