// Stand-in for the portal, used only to run the module outside Liferay: the ORM. DynamicQuery,
// Restrictions, Projections, Orders and Properties are evaluated in memory over the Store rows of
// the query's model class; SessionFactory/Session save, merge, get and delete Store rows. The
// SessionFactory is registered as the session factory Liferay makes for the module's own bundle.
// Every criterion, projection and order is a Proxy whose handler (Q) records the operation name
// and its arguments, so one evaluator serves the factories and Property alike.
package standin;

import com.liferay.portal.kernel.dao.orm.*;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.regex.Pattern;

/**
 * Evaluates DynamicQuery criteria, projections and orders in memory against Store rows rather than
 * through a session, and throws Portal.gap for any operation the evaluator does not recognise.
 */
public class Query implements DynamicQuery {

	public static void install() {
		new DynamicQueryFactoryUtil().setDynamicQueryFactory(factory(DynamicQueryFactory.class));
		new RestrictionsFactoryUtil().setRestrictionsFactory(factory(RestrictionsFactory.class));
		new ProjectionFactoryUtil().setProjectionFactory(factory(ProjectionFactory.class));
		new OrderFactoryUtil().setOrderFactory(factory(OrderFactory.class));
		new PropertyFactoryUtil().setPropertyFactory(factory(PropertyFactory.class));
		Osgi.register(SessionFactory.class, sessionFactory, "origin.bundle.symbolic.name", "as.asac.imports.web");
	}

	private final Class<?> model;
	private final List<Object> criteria = new ArrayList<>();
	private final List<Object> orders = new ArrayList<>();
	private Object projection;
	private int start = -1, end = -1;

	public Query(Class<?> model) {
		this.model = model;
	}

	@Override public DynamicQuery add(Criterion c) { criteria.add(c); return this; }
	@Override public DynamicQuery addOrder(Order o) { orders.add(o); return this; }
	/**
	 * Does nothing here, because list reads the Store directly; Liferay's compile binds the
	 * query's criteria to the given session before listing.
	 */
	@Override public void compile(Session session) { }
	@Override public List list() { return list(true); }
	@Override public void setLimit(int start, int end) { this.start = start; this.end = end; }
	@Override public DynamicQuery setProjection(Projection p) { projection = p; return this; }
	@Override public DynamicQuery setProjection(Projection p, boolean useColumnAlias) { projection = p; return this; }

	/**
	 * The flag is ignored and a modifiable list is always returned, whereas Liferay wraps the
	 * result as unmodifiable when the flag is true, as list() requests.
	 */
	@Override
	public List list(boolean copy) {
		List<Object> rows = Store.select((Class<Object>)model, r -> criteria.stream().allMatch(c -> test(c, r)));
		for (int i = orders.size() - 1; i >= 0; i--) {
			Q o = q(orders.get(i));
			Comparator<Object> cmp = (x, y) -> compare(Store.prop(x, o.name()), Store.prop(y, o.name()));
			rows.sort(o.op.equals("desc") ? cmp.reversed() : cmp);
		}
		List<Object> r = projection == null ? rows : project(projection, rows);
		if (start >= 0 && end >= 0) r = new ArrayList<>(r.subList(Math.min(start, r.size()), Math.min(end, r.size())));
		return r;
	}

	private static List<Object> project(Object p, List<Object> rows) {
		Q q = q(p);
		if (q.op.equals("rowCount")) return new ArrayList<>(List.of((long)rows.size()));
		if (q.op.equals("distinct")) return new ArrayList<>(new LinkedHashSet<>(project(q.args[0], rows)));
		List<Object> values = new ArrayList<>();
		for (Object r : rows) {
			Object v = Store.prop(r, q.name());
			if (v != null) values.add(v);
		}
		switch (q.op) {
			case "count": return new ArrayList<>(List.of((long)values.size()));
			case "max": case "min":
				Object best = null;
				for (Object v : values) if (best == null || compare(v, best) * (q.op.equals("max") ? 1 : -1) > 0) best = v;
				return new ArrayList<>(Collections.singletonList(best));
			case "property": case "groupProperty": case "forName": return values;
		}
		throw Portal.gap("projection " + q.op);
	}

	/** Does row r satisfy criterion c? */
	static boolean test(Object c, Object r) {
		Q q = q(c);
		Object[] a = q.args;
		switch (q.op) {
			case "conjunction": for (Object p : q.parts) if (!test(p, r)) return false; return true;
			case "disjunction": for (Object p : q.parts) if (test(p, r)) return true; return false;
			case "and": return test(a[0], r) && test(a[1], r);
			case "or": return test(a[0], r) || test(a[1], r);
			case "not": return !test(a[0], r);
			case "allEq":
				for (Object p : ((Map<?, ?>)a[0]).values()) if (!test(p, r)) return false;
				return true;
		}
		Object v = Store.prop(r, (String)a[0]);
		Object w = a.length > 1 ? a[1] : null;
		if (q.op.endsWith("Property")) w = Store.prop(r, w instanceof String ? (String)w : q(w).name());
		else if (w instanceof Query) w = q.op.equals("in") || q.op.equals("notIn") ? ((Query)w).list() : first(((Query)w).list());
		switch (q.op.replace("Property", "")) {
			case "eq": return same(v, w);
			case "ne": return !same(v, w);
			case "gt": return v != null && compare(v, w) > 0;
			case "ge": return v != null && compare(v, w) >= 0;
			case "lt": return v != null && compare(v, w) < 0;
			case "le": return v != null && compare(v, w) <= 0;
			case "between": return v != null && compare(v, w) >= 0 && compare(v, a[2]) <= 0;
			case "like": return v != null && like(w).matcher(v.toString()).matches();
			case "ilike": return v != null && Pattern.compile(like(w).pattern(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(v.toString()).matches();
			case "isNull": return v == null;
			case "isNotNull": return v != null;
			// Treats a null value or empty text as empty, unlike Hibernate's isEmpty, which tests
			// whether a collection property has no elements.
			case "isEmpty": return v == null || v.toString().isEmpty();
			case "isNotEmpty": return v != null && !v.toString().isEmpty();
			case "in": case "notIn":
				boolean in = false;
				for (Object x : values(w)) in = in || same(v, x);
				return in == q.op.equals("in");
		}
		throw Portal.gap("restriction " + q.op);
	}

	private static Object first(List<?> l) {
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<Object> values(Object w) {
		if (w instanceof Collection) return new ArrayList<>((Collection<?>)w);
		List<Object> l = new ArrayList<>();
		for (int i = 0; w != null && i < Array.getLength(w); i++) l.add(Array.get(w, i));
		return l;
	}

	private static Pattern like(Object pattern) {
		StringBuilder sb = new StringBuilder();
		for (char ch : String.valueOf(pattern).toCharArray()) {
			sb.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	/** Equality as a database column compares: numbers by value, dates by time, else by text. */
	public static boolean same(Object v, Object w) {
		if (v == null || w == null) return v == w;
		if (v instanceof Number || w instanceof Number || v instanceof Date || v instanceof Boolean) return compare(v, w) == 0;
		return v.equals(w) || v.toString().equals(w.toString());
	}

	@SuppressWarnings("unchecked")
	static int compare(Object v, Object w) {
		if (v == null || w == null) return v == null ? (w == null ? 0 : -1) : 1;
		if (v instanceof Date) v = ((Date)v).getTime();
		if (w instanceof Date) w = ((Date)w).getTime();
		if (v instanceof Number || w instanceof Number) {
			try {
				return new java.math.BigDecimal(v.toString()).compareTo(new java.math.BigDecimal(w.toString()));
			}
			catch (NumberFormatException e) {
				return v.toString().compareTo(w.toString());
			}
		}
		if (v instanceof Comparable && v.getClass() == w.getClass()) return ((Comparable<Object>)v).compareTo(w);
		return v.toString().compareTo(w.toString());
	}

	// ---- criteria, projections, orders and properties: proxies recording op and arguments

	static Q q(Object o) {
		return (Q)Proxy.getInvocationHandler(o);
	}

	private static <T> T factory(Class<T> type) {
		return type.cast(new Q("factory", null, null).as(type));
	}

	static class Q implements InvocationHandler {

		final String op;
		final String property;
		final Object[] args;
		final List<Object> parts = new ArrayList<>();

		Q(String op, String property, Object[] args) {
			this.op = op;
			this.property = property;
			this.args = args == null ? new Object[0] : args;
		}

		String name() {
			return property != null ? property : (String)args[0];
		}

		Object as(Class<?> type) {
			return Proxy.newProxyInstance(Query.class.getClassLoader(), new Class<?>[] {type}, this);
		}

		@Override
		public Object invoke(Object p, Method m, Object[] a) {
			String n = m.getName();
			if (n.equals("toString")) return op + (property == null ? "" : "(" + property + ")") + Arrays.toString(args) + parts;
			if (n.equals("hashCode")) return System.identityHashCode(this);
			if (n.equals("equals")) return p == a[0];
			if (op.equals("factory") && n.equals("forClass")) return new Query((Class<?>)a[0]);
			if (n.equals("add") && (op.equals("conjunction") || op.equals("disjunction"))) {
				parts.add(a[0]);
				return p;
			}
			if (!m.getReturnType().isInterface()) throw Portal.gap("dao.orm " + n);
			if (op.equals("factory") && n.equals("forName")) return new Q("forName", (String)a[0], null).as(Property.class);
			if (op.equals("forName")) {
				Object[] b = new Object[(a == null ? 0 : a.length) + 1];
				b[0] = property;
				if (a != null) System.arraycopy(a, 0, b, 1, a.length);
				if (n.equals("getProperty")) return new Q("forName", property + "." + a[0], null).as(Property.class);
				return new Q(n.equals("group") ? "groupProperty" : n, null, b).as(m.getReturnType());
			}
			return new Q(n, null, a).as(m.getReturnType());
		}

	}

	// ---- the session: rows go straight to the Store (no model listeners at this level)

	static final Session session = (Session)Proxy.newProxyInstance(
		Query.class.getClassLoader(), new Class<?>[] {Session.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "save": Store.put(a[0]); return (java.io.Serializable)Store.pk(a[0]);
				// merge returns the very object passed in, whereas Hibernate's merge returns the
				// session's managed instance, which may be a different object.
				case "merge": case "saveOrUpdate": case "update": Store.put(a[0]); return m.getReturnType() == void.class ? null : a[0];
				case "get": case "load": return Store.get((Class<?>)a[0], a[1]);
				case "delete": Store.delete(a[0]); return null;
				case "contains": return Store.get(Store.kind(a[0]), Store.pk(a[0])) == a[0];
				// Always false in this stub, whereas Hibernate reports whether the session holds
				// changes not yet flushed.
				case "isDirty": return false;
				case "flush": case "clear": case "evict": case "close": return null;
				case "hashCode": return 1;
				case "equals": return p == a[0];
				case "toString": return "stand-in Session";
			}
			throw Portal.gap("Session." + m.getName());
		});

	static final SessionFactory sessionFactory = (SessionFactory)Proxy.newProxyInstance(
		Query.class.getClassLoader(), new Class<?>[] {SessionFactory.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "openSession": case "getCurrentSession": case "openNewSession": return session;
				case "closeSession": return null;
				case "hashCode": return 2;
				case "equals": return p == a[0];
				case "toString": return "stand-in SessionFactory";
			}
			throw Portal.gap("SessionFactory." + m.getName());
		});

}
