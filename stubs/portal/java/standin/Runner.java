// Stand-in for the portal, used only to run the module outside Liferay: the runner. It boots the
// in-memory portal, creates the module's components as OSGi would (the registry service, the nine
// model listeners, the configuration action, the portlet with its @Reference fields), initialises
// the portlet, then runs the steps its arguments name on the same portal and prints what Liferay
// would show after each, and at the end what the portal holds.
//
//   action:NAME      a @ProcessAction (javax.portlet.action=NAME) through portlet.processAction
//   resource:ID      portlet.serveResource with that resource id
//   render           portlet.render
//   config:CMD       the configuration action's processAction with cmd=CMD (config:include: its include)
//   name=value       a request parameter of the next step (repeat a name for several values)
//   name=@path       an upload of the next step
//   pref.name=value, companyPref.name=value, siteConfig.name=value
//                    the portlet's preferences (of the site), the company's portal preferences,
//                    the site's ImportsSiteConfiguration settings; these persist
//   site=NAME        run the next steps in that site (created if new)
//   seed:PATH, seed:{json}
//                    add what the host would already hold to the current site: the entities that a
//                    JSON file, or the JSON given, lists by model interface (full class name):
//                    {"<model interface>": [{property: value, ...}], ...}; see seed(...) and
//                    entity(...) for what is filled in
//   user=SCREENNAME  run the next steps as that user (the administrator at the start)
//   A served body is written to <java.io.tmpdir>/standin-served/<resource id>, so a later step
//   can upload it (name=@that path).
package standin;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.service.impl.RegistryEntryLocalServiceImpl;
import as.asac.imports.web.listener.*;
import as.asac.imports.web.portlet.ImportsWebPortlet;
import as.asac.imports.web.portlet.action.ImportsWebPortletConfigurationAction;

import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.portlet.*;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.portlet.ActionRequest;
import javax.portlet.PortletRequest;

public class Runner {

	private static Runner runner;

	public final ImportsWebPortlet portlet;
	public final ImportsWebPortletConfigurationAction configAction;
	public final Web.Container container;
	public final String portletId;
	public long groupId;
	public User user;
	private final Map<String, Object> session = new HashMap<>();
	private final Map<String, String[]> params = new LinkedHashMap<>();
	private final Map<String, File> files = new LinkedHashMap<>();

	/** The runner of this JVM: the portal is booted and the components created once. */
	public static synchronized Runner get() throws Exception {
		if (runner == null) runner = new Runner();
		return runner;
	}

	private Runner() throws Exception {
		Portal.boot();
		Osgi.create(RegistryEntryLocalServiceImpl.class);
		for (Class<?> c : List.of(AssetCategoryListener.class, AssetTagListener.class, AssetVocabularyListener.class,
				DDMStructureListener.class, DDMTemplateListener.class, DLFileEntryListener.class, DLFolderListener.class,
				JournalArticleListener.class, LayoutListener.class)) {
			Store.listeners.add((ModelListener<Object>)Osgi.create(c));
		}
		configAction = Osgi.create(ImportsWebPortletConfigurationAction.class);
		portlet = Osgi.create(ImportsWebPortlet.class);
		Map<String, String> props = Osgi.properties(ImportsWebPortlet.class);
		portletId = props.get("javax.portlet.name");
		Map<String, String> init = new HashMap<>();
		props.forEach((k, v) -> { if (k.startsWith("javax.portlet.init-param.")) init.put(k.substring(25), v); });
		container = new Web.Container(portletId, "/imports-web", init, jsps());
		container.portletModel = Store.add(Models.create(com.liferay.portal.kernel.model.Portlet.class, "id", Store.id(),
			"companyId", Portal.company.getCompanyId(), "portletId", portletId, "portletName", portletId,
			"rootPortletId", portletId, "displayName", props.get("javax.portlet.display-name"), "active", true));
		PortletBagPool.put(portletId, (PortletBag)Web.proxy("PortletBag", (n, a, m) -> {
			switch (n) {
				case "getServletContext": return container.servletContext;
				case "getPortletInstance": return portlet;
				case "getPortletName": return portletId;
				case "getConfigurationActionInstances": return List.of(configAction);
			}
			return Web.NO;
		}, PortletBag.class));
		new PortletConfigFactoryUtil().setPortletConfigFactory((PortletConfigFactory)Web.proxy(
			"PortletConfigFactory", (n, a, m) -> n.equals("destroy") ? null : container.config, PortletConfigFactory.class));
		groupId = Portal.site.getGroupId();
		user = Portal.admin;
		portlet.init(container.config);
	}

	/** The JSPs the module ships, and the three that the portlet and its configuration name. */
	private static Set<String> jsps() throws Exception {
		Set<String> r = new TreeSet<>(List.of("/view.jsp", "/config.jsp", "/tabs/site/config.jsp"));
		URL u = Runner.class.getClassLoader().getResource("META-INF/resources");
		if (u != null && u.getProtocol().equals("file")) {
			Path root = Paths.get(u.toURI());
			try (Stream<Path> s = Files.walk(root)) {
				s.filter(Files::isRegularFile).forEach(p -> r.add("/" + root.relativize(p).toString().replace(File.separatorChar, '/')));
			}
		}
		return r;
	}

	/** Runs the steps the arguments name, in order; see the top of this file. */
	public List<Step> run(String... args) throws Exception {
		return run(s -> { }, args);
	}

	public List<Step> run(Consumer<Step> each, String... args) throws Exception {
		List<Step> steps = new ArrayList<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (arg.equals("render") || arg.matches("(action|resource|config):.+")) {
				Step s = step(arg);
				steps.add(s);
				each.accept(s);
			}
			else if (arg.startsWith("seed:")) {
				String json = arg.substring(5);
				seed(json.startsWith("{") ? json : Files.readString(Paths.get(json)));
			}
			else if (eq < 0) {
				throw new IllegalArgumentException("stand-in runner: what is '" + arg + "'? (see standin.Runner)");
			}
			else {
				String name = arg.substring(0, eq), value = arg.substring(eq + 1);
				if (name.startsWith("pref.")) prefs().setValue(name.substring(5), value);
				else if (name.startsWith("companyPref.")) Portal.companyPreferences().setValue(name.substring(12), value);
				else if (name.startsWith("siteConfig.")) Portal.siteConfig(groupId).put(name.substring(11), value);
				else if (name.equals("site")) groupId = site(value).getGroupId();
				else if (name.equals("user")) user = Optional.ofNullable(Store.first(User.class, "screenName", value)).orElseThrow(() -> new IllegalArgumentException("stand-in runner: no user " + value));
				else if (value.startsWith("@")) files.put(name, new File(value.substring(1)));
				else params.merge(name, new String[] {value}, (x, y) -> Stream.concat(Arrays.stream(x), Arrays.stream(y)).toArray(String[]::new));
			}
		}
		return steps;
	}

	/**
	 * Adds the entities a JSON object lists by model interface, as the host would already hold them,
	 * and answers them: each an entity(...) whose "...Map" objects are localized maps (language id to
	 * text), a PortletPreferences' "preferences" object its values, any other object JSON text, a
	 * list of numbers a long[], a number in a "...Date" property a date.
	 */
	public List<Object> seed(String json) throws Exception {
		List<Object> r = new ArrayList<>();
		org.json.JSONObject models = new org.json.JSONObject(json);
		for (String k : models.keySet()) {
			for (Object o : models.getJSONArray(k)) {
				Map<String, Object> props = new HashMap<>();
				((org.json.JSONObject)o).toMap().forEach((n, v) -> props.put(n, value(n, v)));
				r.add(entity(Class.forName(k), props));
			}
		}
		return r;
	}

	private static Object value(String name, Object v) {
		if (v instanceof Map && name.endsWith("Map")) {
			Map<Locale, Object> m = new HashMap<>();
			((Map<?, ?>)v).forEach((l, t) -> m.put(com.liferay.portal.kernel.util.LocaleUtil.fromLanguageId(l.toString()), t));
			return m;
		}
		if (v instanceof Map && name.equals("preferences")) {
			Web.Prefs p = new Web.Prefs();
			((Map<?, ?>)v).forEach((k, x) -> p.setValue(k.toString(), String.valueOf(x)));
			return p;
		}
		if (v instanceof Map) return new org.json.JSONObject((Map<?, ?>)v).toString();
		if (v instanceof List && ((List<?>)v).stream().allMatch(x -> x instanceof Number)) return ((List<?>)v).stream().mapToLong(x -> ((Number)x).longValue()).toArray();
		if (v instanceof Number && name.endsWith("Date")) return new Date(((Number)v).longValue());
		return v instanceof Integer ? (Object)((Integer)v).longValue() : v;
	}

	/** The site of that name, created if there is none. */
	public Group site(String name) {
		Group g = Store.first(Group.class, "name", name);
		return g != null ? g : Portal.addSite(name);
	}

	/**
	 * Stores an entity of the model interface with those properties; where the model has them,
	 * company, site (the current one), user (the administrator), uuid, dates (now) and primary key
	 * (a new id) unless given; a "className" given is kept as the classNameId of that class.
	 */
	public <T> T entity(Class<T> type, Map<String, Object> props) {
		T e = Models.create(type);
		Map<String, Object> m = Models.of(e).map;
		Date now = new Date();
		m.putAll(Map.of("companyId", Portal.company.getCompanyId(), "groupId", groupId, "userId", Portal.admin.getUserId(),
			"uuid", com.liferay.portal.kernel.uuid.PortalUUIDUtil.generate(), "createDate", now, "modifiedDate", now, "classNameId", 0L));
		m.keySet().removeIf(n -> Arrays.stream(type.getMethods()).noneMatch(g -> g.getName().equalsIgnoreCase("get" + n)));
		m.put(Models.pkName(type), Store.id());
		m.putAll(props);
		if (m.containsKey("classNameId") && m.get("className") instanceof String) m.put("classNameId", Portal.classNameId((String)m.remove("className")));
		return Store.add(e);
	}

	/** The portlet's preferences in the current site (preferences-owned-by-group), live. */
	public Web.Prefs prefs() {
		return Portal.preferences(groupId, PortletKeys.PREFS_OWNER_TYPE_GROUP, PortletKeys.PREFS_PLID_SHARED, portletId, true);
	}

	private Step step(String what) throws Exception {
		String kind = what.contains(":") ? what.substring(0, what.indexOf(':')) : what;
		String name = what.substring(what.indexOf(':') + 1);
		String lifecycle = kind.equals("resource") ? PortletRequest.RESOURCE_PHASE : kind.equals("render") ? PortletRequest.RENDER_PHASE : PortletRequest.ACTION_PHASE;
		Web.Call c = new Web.Call(lifecycle, container, session, prefs().copy());
		Step s = new Step(what, c);
		c.params.putAll(params);
		c.files.putAll(files);
		params.clear();
		files.clear();
		ThemeDisplay td = Portal.themeDisplay(groupId);
		// The real user is always the step's user, so a step never runs impersonated, whereas the
		// portal can set a different real user.
		td.setUser(user);
		td.setRealUser(user);
		td.setPermissionChecker(PermissionCheckerFactoryUtil.create(user));
		td.setRequest(c.httpRequest());
		c.attributes.put(WebKeys.THEME_DISPLAY, td);
		c.attributes.put(WebKeys.PORTLET_ID, portletId);
		c.attributes.put(WebKeys.CTX, container.servletContext);
		s.initial.addAll(c.attributes.keySet());
		container.current = c;
		PortletRequest req = null;
		try {
			switch (kind) {
				case "action":
					c.params.put(ActionRequest.ACTION_NAME, new String[] {name});
					req = (PortletRequest)c.portletRequest(LiferayActionRequest.class);
					portlet.processAction((ActionRequest)req, (javax.portlet.ActionResponse)c.portletResponse(LiferayActionResponse.class));
					break;
				case "resource":
					c.resourceID = name;
					req = (PortletRequest)c.portletRequest(LiferayResourceRequest.class);
					portlet.serveResource((javax.portlet.ResourceRequest)req, (javax.portlet.ResourceResponse)c.portletResponse(LiferayResourceResponse.class));
					break;
				case "render":
					req = (PortletRequest)c.portletRequest(LiferayRenderRequest.class);
					portlet.render((javax.portlet.RenderRequest)req, (javax.portlet.RenderResponse)c.portletResponse(LiferayRenderResponse.class));
					break;
				default:
					c.params.put("portletResource", new String[] {portletId});
					req = (PortletRequest)c.portletRequest(LiferayActionRequest.class);
					if (name.equals("include")) {
						configAction.include(container.config, c.httpRequest(), c.httpResponse());
					}
					else {
						c.params.put("cmd", new String[] {name});
						configAction.processAction(container.config, (ActionRequest)req, (javax.portlet.ActionResponse)c.portletResponse(LiferayActionResponse.class));
					}
			}
		}
		catch (Exception e) {
			// The exception is kept on the step and the run goes on with the next step, instead of
			// the portal showing an error for the portlet.
			s.failure = e;
		}
		finally {
			container.current = null;
			if (req != null) {
				s.messages.addAll(SessionMessages.keySet(req));
				s.errors.addAll(SessionErrors.keySet(req));
				// Messages and errors are cleared after every step. In Liferay they stay in the
				// session until a page shows them, so a render here never sees the keys an earlier
				// action set.
				SessionMessages.clear(req);
				SessionErrors.clear(req);
			}
		}
		if (kind.equals("resource") && c.bytes().length > 0) {
			File dir = new File(System.getProperty("java.io.tmpdir"), "standin-served");
			dir.mkdirs();
			// Only the last path part of the resource id names the file, so two resource ids
			// ending in the same name overwrite one body.
			s.file = new File(dir, new File(name).getName());
			Files.write(s.file.toPath(), c.bytes());
		}
		return s;
	}

	/** What Liferay would show after one step. */
	public static class Step {

		public final String what;
		public final Web.Call call;
		public final List<String> messages = new ArrayList<>();
		public final List<String> errors = new ArrayList<>();
		final Set<String> initial = new HashSet<>();
		public Exception failure;
		/** Where a served body was written. */
		public File file;

		Step(String what, Web.Call call) {
			this.what = what;
			this.call = call;
		}

		public String body() {
			return new String(call.bytes(), StandardCharsets.UTF_8);
		}

		public String renderParam(String name) {
			String[] v = call.renderParams.get(name);
			return v == null || v.length == 0 ? null : v[0];
		}

		/** Request attributes the module set (the portal's own are left out). */
		public Map<String, Object> attributes() {
			Map<String, Object> r = new LinkedHashMap<>(call.attributes);
			r.keySet().removeAll(initial);
			return r;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("== " + what);
			call.params.forEach((k, v) -> { if (!k.equals(ActionRequest.ACTION_NAME)) sb.append(' ').append(k).append('=').append(String.join(",", v)); });
			call.files.forEach((k, v) -> sb.append(' ').append(k).append("=@").append(v));
			sb.append('\n');
			if (failure != null) sb.append("failed: ").append(failure).append('\n');
			sb.append("session messages: ").append(messages).append("\nsession errors: ").append(errors).append('\n');
			if (call.redirect != null) sb.append("redirect: ").append(call.redirect).append('\n');
			if (!call.renderParams.isEmpty()) {
				sb.append("render parameters:");
				call.renderParams.forEach((k, v) -> sb.append(' ').append(k).append('=').append(String.join(",", v)));
				sb.append('\n');
			}
			byte[] b = call.bytes();
			if (b.length > 0 || call.contentType != null) sb.append("served: ").append(served(b)).append('\n');
			if (file != null) sb.append("served body written to ").append(file).append('\n');
			if (!call.includes.isEmpty()) sb.append("would include: ").append(String.join(", ", call.includes)).append('\n');
			attributes().forEach((k, v) -> sb.append("attribute ").append(k).append(" = ").append(describe(v)).append('\n'));
			return sb.toString();
		}

		private String served(byte[] b) {
			String type = call.contentType == null ? "" : call.contentType;
			String text = new String(b, StandardCharsets.UTF_8);
			boolean zip = b.length > 1 && b[0] == 'P' && b[1] == 'K';
			if (!zip && b.length <= 4000 && !text.contains("\uFFFD")) return type + " (" + b.length + " bytes) " + text;
			try {
				String disposition = call.headers.getOrDefault("Content-Disposition", "");
				String name = disposition.contains("filename=") ? disposition.replaceAll(".*filename=\"?([^\";]*)\"?.*", "$1") : "resource-" + call.resourceID;
				File dir = new File(System.getProperty("java.io.tmpdir"), "standin-served");
				dir.mkdirs();
				// Here the file is named from the Content-Disposition filename when there is one.
				// It can differ from the resource-id file written after the step, so one body may
				// be saved twice.
				File f = new File(dir, new File(name).getName());
				try (FileOutputStream out = new FileOutputStream(f)) {
					out.write(b);
				}
				StringBuilder sb = new StringBuilder(type + " written to " + f + " (" + b.length + " bytes)");
				if (zip) {
					try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(b))) {
						for (ZipEntry e; (e = in.getNextEntry()) != null; ) sb.append("\n  entry ").append(e.getName()).append(" (").append(in.readAllBytes().length).append(" bytes)");
					}
				}
				return sb.toString();
			}
			catch (Exception e) {
				return type + " (" + b.length + " bytes, not saved: " + e + ")";
			}
		}

	}

	/** A short description of a value: a configuration's values, a model's fields, or its text. */
	static String describe(Object v) {
		if (v != null && Proxy.isProxyClass(v.getClass()) && Models.of(v) == null && v.getClass().getInterfaces().length == 1
				&& v.getClass().getInterfaces()[0].getSimpleName().endsWith("Configuration")) {
			Map<String, Object> r = new TreeMap<>();
			for (Method m : v.getClass().getInterfaces()[0].getMethods()) {
				try {
					if (m.getParameterCount() == 0) r.put(m.getName(), m.invoke(v));
				}
				catch (Exception e) {
					r.put(m.getName(), e);
				}
			}
			return r.toString();
		}
		String s = String.valueOf(v);
		return s.length() > 200 ? s.substring(0, 200) + "..." : s;
	}

	/** What the portal holds: each stored entity's fields (preferences among them), the registry rows, settings. */
	public String listing() {
		StringBuilder sb = new StringBuilder("== the portal holds\n");
		for (Class<?> k : Store.kinds()) {
			if (RegistryEntry.class.isAssignableFrom(k)) continue;
			List<Object> rows = Store.rows(k);
			if (rows.isEmpty()) continue;
			sb.append(k.getSimpleName()).append(" (").append(rows.size()).append(")\n");
			for (Object r : rows) sb.append("  ").append(fields(Store.props(r))).append('\n');
		}
		List<RegistryEntry> entries = RegistryEntryLocalServiceUtil.dynamicQuery(RegistryEntryLocalServiceUtil.dynamicQuery(), -1, -1);
		sb.append("registry rows (").append(entries.size()).append(")\n");
		for (RegistryEntry e : entries) sb.append("  ").append(fields(Store.props(e))).append('\n');
		for (Object o : as.asac.calendar.data.service.CalendarDataLocalServiceUtil.getCalendarDatas()) sb.append("  calendar data ").append(fields(Store.props(o))).append('\n');
		for (Object o : as.asac.contact.service.ConsultLocalServiceUtil.getConsults()) sb.append("  consult ").append(fields(Store.props(o))).append('\n');
		Portal.allSiteConfigs().forEach((k, v) -> { if (!v.isEmpty()) sb.append("site configuration ").append(k).append(": ").append(v).append('\n'); });
		return sb.toString();
	}

	private static String fields(Map<String, Object> m) {
		StringBuilder sb = new StringBuilder();
		m.forEach((k, v) -> {
			String s = v instanceof long[] ? Arrays.toString((long[])v) : v instanceof Object[] ? Arrays.toString((Object[])v) : String.valueOf(v);
			if (s.isEmpty() || v == null) return;
			sb.append(k).append('=').append(s.length() > 80 && !(v instanceof Web.Prefs) ? s.substring(0, 80) + "..." : s).append(' ');
		});
		return sb.toString().trim();
	}

	/**
	 * The jar's portal-impl classes (PropsUtil, FileImpl, SAXReaderImpl) need java.lang opened and
	 * the application class loader; under exec:java (Maven's JVM and class loader) neither holds, so
	 * the runner starts itself again in a JVM of its own with the same class path, the opens, the
	 * standin.* properties and java.io.tmpdir (where served bodies go).
	 */
	private static int fork(String[] args) throws Exception {
		ClassLoader cl = Runner.class.getClassLoader();
		String cp = System.getProperty("java.class.path");
		if (cl instanceof java.net.URLClassLoader && cl != ClassLoader.getSystemClassLoader()) {
			StringJoiner j = new StringJoiner(File.pathSeparator);
			for (URL u : ((java.net.URLClassLoader)cl).getURLs()) j.add(Paths.get(u.toURI()).toString());
			cp = j.toString();
		}
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		for (String p : List.of("java.lang", "java.lang.reflect", "java.io", "java.util")) cmd.addAll(List.of("--add-opens", "java.base/" + p + "=ALL-UNNAMED"));
		System.getProperties().forEach((k, v) -> { if (k.toString().startsWith("standin.") || k.equals("java.io.tmpdir")) cmd.add("-D" + k + "=" + v); });
		cmd.addAll(List.of("-cp", cp, Runner.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	public static void main(String[] args) throws Exception {
		if (Runner.class.getClassLoader() != ClassLoader.getSystemClassLoader()
				|| !Object.class.getModule().isOpen("java.lang", Runner.class.getModule())) {
			int exit = fork(args);
			if (exit != 0) throw new IllegalStateException("stand-in runner exited with " + exit);
			return;
		}
		boolean[] failed = {false};
		try {
			Runner r = get();
			r.run(s -> {
				System.out.println(s);
				if (s.failure != null) s.failure.printStackTrace();
				failed[0] |= s.failure != null;
			}, args);
			System.out.println(r.listing());
		}
		finally {
			Osgi.stop();
		}
		if (failed[0]) System.exit(1);
	}

}
