// Stand-in for the portal, used only to run the module outside Liferay: an embedded Apache Felix
// framework that Liferay's SystemBundleUtil and FrameworkUtil find (see META-INF/services), a way
// to register services, and a small component creator that builds a project @Component as OSGi's
// Declarative Services would (its DS annotations are read from the class file, where they live).
package standin;

import com.liferay.portal.kernel.module.util.SystemBundleProvider;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.*;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class Osgi {

	private static Felix felix;
	private static boolean starting;

	/** The system bundle, started on first use. */
	public static synchronized Bundle framework() {
		if (felix == null && !starting) {
			starting = true;
			try {
				File dir = Files.createTempDirectory("standin-felix").toFile();
				dir.deleteOnExit();
				Map<String, Object> config = new HashMap<>();
				config.put("org.osgi.framework.storage", dir.getPath());
				config.put("org.osgi.framework.storage.clean", "onFirstInit");
				Felix f = new Felix(config);
				f.start();
				felix = f;
			}
			catch (Exception e) {
				throw new IllegalStateException("stand-in: Felix did not start", e);
			}
			finally {
				starting = false;
			}
		}
		return felix;
	}

	public static BundleContext context() {
		return framework().getBundleContext();
	}

	/** Stops Felix: its dispatch thread is not a daemon, so exec:java would wait for it forever. */
	public static synchronized void stop() {
		if (felix != null) {
			try {
				felix.stop();
				felix.waitForStop(5000);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			felix = null;
		}
	}

	/** Registers a service under the given types; props are key, value pairs. */
	public static ServiceRegistration<?> register(Object service, List<String> types, Object... props) {
		Hashtable<String, Object> d = new Hashtable<>();
		for (int i = 0; i + 1 < props.length; i += 2) d.put((String)props[i], props[i + 1]);
		return context().registerService(types.toArray(new String[0]), service, d);
	}

	public static <T> ServiceRegistration<?> register(Class<T> type, T service, Object... props) {
		return register(service, List.of(type.getName()), props);
	}

	public static <T> T get(Class<T> type) {
		ServiceReference<T> ref = context().getServiceReference(type);
		return ref == null ? null : context().getService(ref);
	}

	/**
	 * Builds a DS component: new instance, @Reference fields and setters filled by type and target
	 * from the registry, @Activate called (an empty properties map where it takes one), then
	 * registered under its service types with its component properties.
	 */
	public static <T> T create(Class<T> c) throws Exception {
		T o = c.getDeclaredConstructor().newInstance();
		List<Map<String, Map<String, Map<String, Object>>>> levels = new ArrayList<>();
		for (Class<?> k = c; k != null && k.getClassLoader() == c.getClassLoader(); k = k.getSuperclass()) {
			Map<String, Map<String, Map<String, Object>>> a = annotations(k);
			levels.add(a);
			for (Field f : k.getDeclaredFields()) {
				Map<String, Object> ref = ds(a.get("f:" + f.getName()), "Reference");
				if (ref != null && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(o, reference(c, f.getType(), ref));
				}
			}
			for (Method m : k.getDeclaredMethods()) {
				Map<String, Object> ref = ds(a.get("m:" + m.getName()), "Reference");
				if (ref != null && m.getParameterCount() == 1) {
					m.setAccessible(true);
					m.invoke(o, reference(c, m.getParameterTypes()[0], ref));
				}
			}
		}
		for (Class<?> k = c; k != null && k.getClassLoader() == c.getClassLoader(); k = k.getSuperclass()) {
			Map<String, Map<String, Map<String, Object>>> a = levels.get(0);
			levels.remove(0);
			for (Method m : k.getDeclaredMethods()) {
				if (ds(a.get("m:" + m.getName()), "Activate") == null) continue;
				Object[] args = new Object[m.getParameterCount()];
				for (int i = 0; i < args.length; i++) {
					Class<?> p = m.getParameterTypes()[i];
					args[i] = p == Map.class ? new HashMap<String, Object>() : p == BundleContext.class ? context() : null;
				}
				m.setAccessible(true);
				m.invoke(o, args);
			}
		}
		Map<String, Object> comp = ds(annotations(c).get(""), "Component");
		List<String> types = new ArrayList<>();
		if (comp != null && comp.get("service") instanceof List) {
			for (Object s : (List<?>)comp.get("service")) types.add((String)s);
		}
		if (types.isEmpty()) for (Class<?> i : c.getInterfaces()) types.add(i.getName());
		List<Object> props = new ArrayList<>();
		properties(c).forEach((k, v) -> { props.add(k.replaceAll(":.*", "")); props.add(v); });
		if (!types.isEmpty()) register(o, types, props.toArray());
		return o;
	}

	/** The component's "property" entries (k=v) as a map; repeated keys keep the last value. */
	public static Map<String, String> properties(Class<?> c) throws Exception {
		Map<String, String> m = new LinkedHashMap<>();
		Map<String, Object> comp = ds(annotations(c).get(""), "Component");
		if (comp != null && comp.get("property") instanceof List) {
			for (Object p : (List<?>)comp.get("property")) {
				String s = (String)p;
				m.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
			}
		}
		return m;
	}

	private static Object reference(Class<?> c, Class<?> type, Map<String, Object> ref) throws Exception {
		ServiceReference<?>[] refs = context().getServiceReferences(type.getName(), (String)ref.get("target"));
		Object s = refs == null ? null : context().getService(Collections.max(Arrays.asList(refs)));
		if (s == null && !String.valueOf(ref.get("cardinality")).startsWith("OPTIONAL")) {
			throw new IllegalStateException(
				"stand-in: no " + type.getName() + " service registered for @Reference in " + c.getName());
		}
		return s;
	}

	private static Map<String, Object> ds(Map<String, Map<String, Object>> anns, String name) {
		return anns == null ? null : anns.get("org.osgi.service.component.annotations." + name);
	}

	// ---- a small reader of the annotations kept in a class file (DS annotations are CLASS retention)

	/** member ("" for the class, "f:name", "m:name") -> annotation type -> element values */
	static Map<String, Map<String, Map<String, Object>>> annotations(Class<?> c) throws Exception {
		Map<String, Map<String, Map<String, Object>>> r = new HashMap<>();
		try (DataInputStream in = new DataInputStream(
				c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class"))) {
			in.skipBytes(8);
			Object[] cp = new Object[in.readUnsignedShort()];
			for (int i = 1; i < cp.length; i++) {
				int t = in.readUnsignedByte();
				switch (t) {
					case 1: cp[i] = in.readUTF(); break;
					case 3: cp[i] = in.readInt(); break;
					case 4: cp[i] = in.readFloat(); break;
					case 5: cp[i++] = in.readLong(); break;
					case 6: cp[i++] = in.readDouble(); break;
					case 15: in.skipBytes(3); break;
					case 7: case 8: case 16: case 19: case 20: in.skipBytes(2); break;
					default: in.skipBytes(4);
				}
			}
			in.skipBytes(6);
			in.skipBytes(2 * in.readUnsignedShort());
			for (String kind : new String[] {"f:", "m:"}) {
				for (int n = in.readUnsignedShort(); n > 0; n--) {
					in.skipBytes(2);
					String name = (String)cp[in.readUnsignedShort()];
					in.skipBytes(2);
					attributes(in, cp, r.computeIfAbsent(kind + name, k -> new HashMap<>()));
				}
			}
			attributes(in, cp, r.computeIfAbsent("", k -> new HashMap<>()));
		}
		return r;
	}

	private static void attributes(DataInputStream in, Object[] cp, Map<String, Map<String, Object>> into)
		throws Exception {

		for (int n = in.readUnsignedShort(); n > 0; n--) {
			String name = (String)cp[in.readUnsignedShort()];
			int len = in.readInt();
			if (name.endsWith("Annotations") && !name.contains("Parameter") && !name.contains("Type")) {
				for (int k = in.readUnsignedShort(); k > 0; k--) {
					Map<String, Object> a = annotation(in, cp);
					into.put((String)a.remove("@type"), a);
				}
			}
			else {
				in.skipBytes(len);
			}
		}
	}

	private static Map<String, Object> annotation(DataInputStream in, Object[] cp) throws Exception {
		Map<String, Object> a = new HashMap<>();
		a.put("@type", className((String)cp[in.readUnsignedShort()]));
		for (int n = in.readUnsignedShort(); n > 0; n--) {
			String key = (String)cp[in.readUnsignedShort()];
			a.put(key, value(in, cp));
		}
		return a;
	}

	private static Object value(DataInputStream in, Object[] cp) throws Exception {
		char tag = (char)in.readUnsignedByte();
		switch (tag) {
			case 'e': in.skipBytes(2); return cp[in.readUnsignedShort()];
			case 'c': return className((String)cp[in.readUnsignedShort()]);
			case '@': return annotation(in, cp);
			case '[':
				List<Object> l = new ArrayList<>();
				for (int n = in.readUnsignedShort(); n > 0; n--) l.add(value(in, cp));
				return l;
			default: return cp[in.readUnsignedShort()];
		}
	}

	private static String className(String descriptor) {
		return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
	}

	/** Found by Liferay's SystemBundleUtil through ServiceLoader; the highest order wins. */
	public static class Provider implements SystemBundleProvider {

		@Override
		public Bundle getSystemBundle() {
			return framework();
		}

		@Override
		public int order() {
			return 1000;
		}

	}

	/** Found by OSGi's FrameworkUtil through ServiceLoader: every class belongs to the system bundle. */
	public static class Helper implements FrameworkUtilHelper {

		@Override
		public Optional<Bundle> getBundle(Class<?> c) {
			return starting ? Optional.empty() : Optional.ofNullable(framework());
		}

	}

}
