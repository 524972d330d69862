// Stand-in for the portal, used only to run the module outside Liferay: the in-memory database.
// One table per model class, keyed by primary key; ids come from one counter. Reads (get, find,
// rows) hand out copies of the generic models' rows, as a database does, so a change to an entity
// is kept only when it is stored again (add, update, put); add/update/remove call the registered
// ModelListeners around the change as Liferay's persistence does; put/delete are the raw row
// operations that the ORM session uses.
package standin;

import com.liferay.portal.kernel.model.ModelListener;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class Store {

	private static final Map<Class<?>, Map<Object, Object>> tables = new LinkedHashMap<>();
	private static final AtomicLong counter = new AtomicLong(20100);
	public static final List<ModelListener<Object>> listeners = new ArrayList<>();

	public static long id() {
		return counter.incrementAndGet();
	}

	public static Class<?> kind(Object m) {
		Models.Model x = Models.of(m);
		return x != null ? x.type : m.getClass();
	}

	public static Object pk(Object m) {
		Models.Model x = Models.of(m);
		return norm(x != null ? x.key() : prop(m, Models.pkName(m.getClass())));
	}

	static Object norm(Object k) {
		return k instanceof Number ? (Object)((Number)k).longValue() : k;
	}

	/** A property of any stored object: the model's map, or the bean's getter. */
	public static Object prop(Object m, String name) {
		Models.Model x = Models.of(m);
		if (x != null) return name.equals(x.pk) || name.equals("primaryKey") ? x.key() : x.get(name);
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String g : new String[] {"get" + cap, "is" + cap}) {
			try {
				Method method = m.getClass().getMethod(g);
				method.setAccessible(true);
				return method.invoke(m);
			}
			catch (NoSuchMethodException e) {
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** All properties of a stored object, for listings. */
	public static Map<String, Object> props(Object m) {
		Models.Model x = Models.of(m);
		if (x != null) return x.map;
		Map<String, Object> r = new TreeMap<>();
		for (Method g : m.getClass().getMethods()) {
			String n = g.getName();
			if (g.getParameterCount() == 0 && n.startsWith("get") && n.length() > 3 && !Modifier.isStatic(g.getModifiers())
					&& g.getDeclaringClass() != Object.class) {
				r.put(Models.decap(n.substring(3)), prop(m, Models.decap(n.substring(3))));
			}
		}
		return r;
	}

	private static Map<Object, Object> table(Class<?> k) {
		return tables.computeIfAbsent(k, x -> new LinkedHashMap<>());
	}

	public static synchronized void put(Object m) {
		if (Models.of(m) != null) Models.of(m).map.remove("new");
		table(kind(m)).put(pk(m), m);
	}

	public static synchronized boolean delete(Object m) {
		return table(kind(m)).remove(pk(m)) != null;
	}

	/** Copies of the rows whose class is c, one of its implementations or its interface, and that pass the test. */
	@SuppressWarnings("unchecked")
	public static synchronized <T> List<T> select(Class<T> c, Predicate<Object> test) {
		List<T> r = new ArrayList<>();
		for (Map.Entry<Class<?>, Map<Object, Object>> e : tables.entrySet()) {
			if (related(c, e.getKey())) for (Object o : e.getValue().values()) if (test.test(o)) r.add((T)copy(o));
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> rows(Class<?> c) {
		return select((Class<Object>)c, o -> true);
	}

	public static synchronized Set<Class<?>> kinds() {
		return new LinkedHashSet<>(tables.keySet());
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T get(Class<T> c, Object pk) {
		Object key = norm(pk);
		for (Map.Entry<Class<?>, Map<Object, Object>> e : tables.entrySet()) {
			if (related(c, e.getKey()) && e.getValue().containsKey(key)) return (T)copy(e.getValue().get(key));
		}
		return null;
	}

	private static boolean related(Class<?> c, Class<?> k) {
		return c.isAssignableFrom(k) || k.isAssignableFrom(c);
	}

	/** Rows of class c whose properties equal the given name, value pairs. */
	public static <T> List<T> find(Class<T> c, Object... kv) {
		return select(c, o -> {
			for (int i = 0; i + 1 < kv.length; i += 2) if (!Query.same(prop(o, (String)kv[i]), kv[i + 1])) return false;
			return true;
		});
	}

	/** A copy of a generic model; any other object (the module's own beans) as it is. */
	@SuppressWarnings("unchecked")
	static <T> T copy(T m) {
		Models.Model x = Models.of(m);
		return x == null ? m : (T)x.copy();
	}

	public static <T> T first(Class<T> c, Object... kv) {
		List<T> r = find(c, kv);
		return r.isEmpty() ? null : r.get(0);
	}

	public static <T> T add(T m) {
		fire(m, null, "Create", true);
		put(m);
		fire(m, null, "Create", false);
		return m;
	}

	public static <T> T update(T m) {
		Object old = get(kind(m), pk(m));
		if (old == null) return add(m);
		fire(m, old, "Update", true);
		put(m);
		fire(m, old, "Update", false);
		return m;
	}

	public static <T> T remove(T m) {
		if (m == null) return null;
		fire(m, null, "Remove", true);
		delete(m);
		fire(m, null, "Remove", false);
		return m;
	}

	/** The listener's model class; BaseModelListener answers null outside Liferay, so its type argument. */
	static Class<?> modelClass(ModelListener<?> l) {
		if (l.getModelClass() != null) return l.getModelClass();
		for (Class<?> c = l.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getGenericSuperclass() instanceof java.lang.reflect.ParameterizedType) {
				java.lang.reflect.Type t = ((java.lang.reflect.ParameterizedType)c.getGenericSuperclass()).getActualTypeArguments()[0];
				if (t instanceof Class) return (Class<?>)t;
			}
		}
		return Object.class;
	}

	private static void fire(Object m, Object old, String what, boolean before) {
		for (ModelListener<Object> l : new ArrayList<>(listeners)) {
			if (!modelClass(l).isAssignableFrom(kind(m))) continue;
			switch (what) {
				case "Create": if (before) l.onBeforeCreate(m); else l.onAfterCreate(m); break;
				case "Update": if (before) l.onBeforeUpdate(old, m); else l.onAfterUpdate(old, m); break;
				default: if (before) l.onBeforeRemove(m); else l.onAfterRemove(m);
			}
		}
	}

}
