/*
 * Stores registry rows through the portal ORM, opening a new session for each operation and
 * closing it in a finally block. Adds build a RegistryEntryImpl with a counter-issued id and save
 * it. Every finder builds a dynamic query through _byG_CN, which always filters on groupId and
 * sorts by ascending id. _first limits that query to one row, and _list compiles and runs it.
 * Activation publishes this instance to RegistryEntryLocalServiceUtil.
 */
package as.asac.imports.service.impl;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.model.RegistryEntryImpl;
import as.asac.imports.service.RegistryEntryLocalService;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.ProjectionFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.dao.orm.Session;
import com.liferay.portal.kernel.dao.orm.SessionFactory;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.util.Date;
import java.util.List;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * Registry entries stored through the portal's ORM: the session saves, merges, gets and
 * deletes rows, and every finder is a dynamic query over {@link RegistryEntryImpl}.
 */
@Component(service = RegistryEntryLocalService.class)
public class RegistryEntryLocalServiceImpl implements RegistryEntryLocalService {

	@Override
	public RegistryEntry addRegistryEntry(
		long groupId, String oldId, String newId, long classPK, String uuid,
		String className, ServiceContext serviceContext) {

		// An empty string, not null, is stored as the type settings.
		return addRegistryEntry(
			groupId, oldId, newId, classPK, uuid, className, "",
			serviceContext);
	}

	@Override
	public RegistryEntry addRegistryEntry(
		long groupId, String oldId, String newId, long classPK, String uuid,
		String className, String typeSettings, ServiceContext serviceContext) {

		RegistryEntryImpl registryEntry = new RegistryEntryImpl();

		// The counter is keyed by the RegistryEntry interface name, so ids keep increasing across
		// adds. This is what lets the ascending order in _byG_CN mean oldest first.
		registryEntry.setRegistryEntryId(
			CounterLocalServiceUtil.increment(RegistryEntry.class.getName()));
		registryEntry.setGroupId(groupId);
		registryEntry.setCreateDate(new Date());
		// A blank or null uuid gets a fresh portal uuid; any other value is stored as given.
		registryEntry.setRegistryEntryUuid(
			Validator.isNull(uuid) ? PortalUUIDUtil.generate() : uuid);
		registryEntry.setRegistryEntryOldId(oldId);
		registryEntry.setRegistryEntryNewId(newId);
		registryEntry.setRegistryEntryClassName(className);
		registryEntry.setRegistryEntryClassPK(classPK);
		registryEntry.setRegistryEntryTypeSettings(typeSettings);

		Session session = _sessionFactory.openSession();

		try {
			session.save(registryEntry);
		}
		finally {
			// The session is closed even when save throws, so the exception reaches the caller
			// without leaking the session.
			_sessionFactory.closeSession(session);
		}

		// Returns the in-memory bean that was just saved, not a copy reloaded from the store.
		return registryEntry;
	}

	@Override
	public void delete(long groupId, String className) {
		// One query loads all matches, then each row is deleted in its own session. An empty
		// result deletes nothing.
		for (RegistryEntry registryEntry : findByG_CN(groupId, className)) {
			deleteRegistryEntry(registryEntry);
		}
	}

	/**
	 * Deletes the row if it is still stored: a listener may already have removed it while its
	 * entity was deleted.
	 */
	@Override
	public RegistryEntry deleteRegistryEntry(RegistryEntry registryEntry) {
		Session session = _sessionFactory.openSession();

		try {
			Object stored = session.get(
				RegistryEntryImpl.class, registryEntry.getRegistryEntryId());

			if (stored != null) {
				session.delete(stored);
			}
		}
		finally {
			_sessionFactory.closeSession(session);
		}

		// Returns the argument whether or not a stored row was found and deleted.
		return registryEntry;
	}

	@Override
	public DynamicQuery dynamicQuery() {
		// Uses this bundle's class loader so the ORM can resolve RegistryEntryImpl. Each call
		// returns a new, unrestricted query.
		return DynamicQueryFactoryUtil.forClass(
			RegistryEntryImpl.class, getClass().getClassLoader());
	}

	@Override
	public <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end) {

		// Changes the caller's query object in place.
		dynamicQuery.setLimit(start, end);

		return _list(dynamicQuery);
	}

	@Override
	public long dynamicQueryCount(DynamicQuery dynamicQuery) {
		dynamicQuery.setProjection(ProjectionFactoryUtil.rowCount());

		List<Long> results = _list(dynamicQuery);

		// An empty result yields 0. Otherwise the single row-count value is unboxed.
		return results.isEmpty() ? 0 : results.get(0);
	}

	@Override
	public RegistryEntry fechRegistryEntryByGroupIdClassPKClassName(
		long groupId, long classPK, String className) {

		// classPK is boxed to a Long for the equality restriction. The oldest matching row wins.
		return _first(_byG_CN(groupId, className, "registryEntryClassPK", classPK));
	}

	@Override
	public RegistryEntry fechRegistryEntryByGroupIdNewIdClassName(
		long groupId, String newId, String className) {

		return _first(_byG_CN(groupId, className, "registryEntryNewId", newId));
	}

	@Override
	public RegistryEntry fechRegistryEntryByGroupIdOldIdClassName(
		long groupId, String oldId, String className) {

		return _first(_byG_CN(groupId, className, "registryEntryOldId", oldId));
	}

	@Override
	public RegistryEntry fecthByG_CN_TS(
		long groupId, String className, String typeSetting) {

		DynamicQuery dynamicQuery = _byG_CN(groupId, className, null, null);

		// For example, "entryId=12" also matches a row whose settings hold "entryId=123". The line
		// check below then rejects that row.
		dynamicQuery.add(
			RestrictionsFactoryUtil.like(
				"registryEntryTypeSettings", "%" + typeSetting + "%"));

		List<RegistryEntry> registryEntries = _list(dynamicQuery);

		// The like also matches inside longer lines, so only an exact line counts.

		for (RegistryEntry registryEntry : registryEntries) {
			if (ArrayUtil.contains(
					StringUtil.splitLines(
						registryEntry.getRegistryEntryTypeSettings()),
					typeSetting)) {

				return registryEntry;
			}
		}

		// Also reached when the like query returns no rows at all.
		return null;
	}

	@Override
	public RegistryEntry fetchRegistryEntry(long registryEntryId) {
		Session session = _sessionFactory.openSession();

		try {
			// session.get returns null when no row has this id.
			return (RegistryEntry)session.get(
				RegistryEntryImpl.class, registryEntryId);
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	@Override
	public List<RegistryEntry> findByG_CN(long groupId, String className) {
		// Passing a null className drops the class-name filter, so all of the group's entries are
		// returned.
		return _list(_byG_CN(groupId, className, null, null));
	}

	@Override
	public List<RegistryEntry> findByGroupId(long groupId) {
		// Only the groupId restriction applies, ordered by ascending id.
		return _list(_byG_CN(groupId, null, null, null));
	}

	@Override
	public RegistryEntry updateRegistryEntry(RegistryEntry registryEntry) {
		Session session = _sessionFactory.openSession();

		try {
			// merge returns the managed copy, which can be a different object from the argument.
			// Callers should keep the returned entry.
			return (RegistryEntry)session.merge(registryEntry);
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	@Activate
	protected void activate() {
		RegistryEntryLocalServiceUtil.setService(this);
	}

	@Deactivate
	protected void deactivate() {
		RegistryEntryLocalServiceUtil.setService(null);
	}

	/**
	 * className and property are optional; a null value for either skips its restriction. Every
	 * query still filters on groupId.
	 */
	private DynamicQuery _byG_CN(
		long groupId, String className, String property, Object value) {

		DynamicQuery dynamicQuery = dynamicQuery();

		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		if (className != null) {
			dynamicQuery.add(
				RestrictionsFactoryUtil.eq("registryEntryClassName", className));
		}

		if (property != null) {
			// The value must match the mapped type of the property, for example a Long for
			// registryEntryClassPK.
			dynamicQuery.add(RestrictionsFactoryUtil.eq(property, value));
		}

		// Oldest first, so a finder that returns one row returns the first one registered.

		return dynamicQuery.addOrder(OrderFactoryUtil.asc("registryEntryId"));
	}

	private RegistryEntry _first(DynamicQuery dynamicQuery) {
		// Limits the query to rows 0 up to 1, so only the row with the lowest id is returned.
		dynamicQuery.setLimit(0, 1);

		List<RegistryEntry> registryEntries = _list(dynamicQuery);

		return registryEntries.isEmpty() ? null : registryEntries.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> _list(DynamicQuery dynamicQuery) {
		Session session = _sessionFactory.openSession();

		try {
			// The query must be compiled against the open session before list runs. The results
			// are read before the finally block closes the session.
			dynamicQuery.compile(session);

			return (List<T>)dynamicQuery.list();
		}
		finally {
			_sessionFactory.closeSession(session);
		}
	}

	/**
	 * The target filter selects the session factory registered by the as.asac.imports.web bundle.
	 * That factory is the one whose ORM maps RegistryEntryImpl.
	 */
	@Reference(target = "(origin.bundle.symbolic.name=as.asac.imports.web)")
	private SessionFactory _sessionFactory;

}
