// Stand-in for the portal, used only to run the module outside Liferay: the portal's local
// services, over the Store. crud(...) answers the Service Builder CRUD methods of one model by
// their names (fetchX, getX, deleteX, addX, updateX, createX, getXs, getXsCount, the
// ...ByUuidAndGroupId finders and dynamicQuery*); anything else the module calls is overridden
// in a subclass of the jar's XxxLocalServiceWrapper. install(...) sets the service in its
// XxxLocalServiceUtil and registers it in OSGi (for @Reference and Snapshot users).
//
// Adding a service: install(XLocalService.class, new XLocalServiceWrapper(current(XLocalService.class,
// X.class, "ShortName")) { @Override ... only the methods the module calls ... }). current(...) is
// the service installed so far, so the jobs' groups of services (XxxServices.install()) chain
// their overrides over one another. A service that the jobs of more than one area call is
// installed once, in CommonServices, before the areas' own.
package standin;

import com.liferay.portal.kernel.exception.NoSuchModelException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;

public class Services {

	static void install() {
		CommonServices.install();
		SiteServices.install();
		SpreadsheetServices.install();
	}

	/** Sets the service in XxxLocalServiceUtil (where it has setService) and registers it in OSGi. */
	public static <S> S install(Class<S> type, S service) {
		try {
			Class.forName(type.getName() + "Util").getMethod("setService", type).invoke(null, service);
		}
		catch (ClassNotFoundException | NoSuchMethodException e) {
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
		ServiceRegistration<?> old = _registrations.put(type, Osgi.register(type, service));
		if (old != null) old.unregister();
		return service;
	}

	/** The service installed so far for type, else the CRUD of its model. */
	public static <S> S current(Class<S> type, Class<?> model, String... aliases) {
		S s = Osgi.get(type);
		return s != null ? s : crud(type, model, aliases);
	}

	private static final Map<Class<?>, ServiceRegistration<?>> _registrations = new HashMap<>();

	public static <T> List<T> range(List<T> l, int start, int end) {
		return start < 0 || end < 0 ? l : new ArrayList<>(l.subList(Math.min(start, l.size()), Math.min(end, l.size())));
	}

	/** The Service Builder CRUD of one model over the Store, under its class name and aliases. */
	public static <S> S crud(Class<S> type, Class<?> model, String... aliases) {
		List<String> names = new ArrayList<>(Arrays.asList(aliases));
		names.add(0, model.getSimpleName());
		return type.cast(Proxy.newProxyInstance(Services.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			String n = m.getName();
			int k = a == null ? 0 : a.length;
			switch (n) {
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				case "toString": return "stand-in " + type.getSimpleName();
				case "dynamicQuery":
					if (k == 0) return new Query(model);
					if (k >= 3) ((Query)a[0]).setLimit((Integer)a[1], (Integer)a[2]);
					return ((Query)a[0]).list();
				case "dynamicQueryCount":
					return (long)((Query)a[0]).setProjection(com.liferay.portal.kernel.dao.orm.ProjectionFactoryUtil.rowCount()).list().get(0);
			}
			for (String x : names) {
				String pl = x.endsWith("y") ? x.substring(0, x.length() - 1) + "ies" : x.endsWith("s") ? x + "es" : x + "s";
				boolean id = k == 1 && a[0] instanceof Number;
				boolean entity = k == 1 && model.isInstance(a[0]);
				if (n.equals("fetch" + x) && id) return Store.get(model, a[0]);
				if ((n.equals("get" + x) || n.equals("delete" + x)) && id || n.equals("get" + x + "ByUuidAndGroupId")) {
					Object e = k == 1 ? Store.get(model, a[0]) : Store.first(model, "uuid", a[0], "groupId", a[1]);
					// Liferay throws the model's own NoSuchXxxException, a subclass of this one,
					// so code that catches only that subclass does not catch this exception.
					if (e == null) throw new NoSuchModelException("No " + model.getSimpleName() + " exists with the key " + Arrays.toString(a));
					return n.startsWith("delete") ? Store.remove(e) : e;
				}
				if (n.equals("fetch" + x + "ByUuidAndGroupId")) return Store.first(model, "uuid", a[0], "groupId", a[1]);
				if (n.equals("delete" + x) && entity) return Store.remove(a[0]);
				if (n.equals("add" + x) && entity) return Store.add(a[0]);
				if (n.equals("update" + x) && entity) return Store.update(a[0]);
				if (n.equals("create" + x) && id) return Models.create(model, Models.pkName(model), a[0], "new", true);
				if (n.equals("get" + pl) && k == 2) return range(Store.rows(model), (Integer)a[0], (Integer)a[1]);
				if (n.equals("get" + pl + "Count") && k == 0) return Store.rows(model).size();
			}
			// Liferay's services answer every method of their interface, but this stub answers
			// only the ones matched above.
			throw Portal.gap(type.getSimpleName() + "." + n + Arrays.toString(m.getParameterTypes()));
		}));
	}

}
