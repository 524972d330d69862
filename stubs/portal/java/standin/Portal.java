// Stand-in for the portal, used only to run the module outside Liferay: boots the in-memory
// portal once per JVM. It installs the portal utilities the module calls: PropsUtil (the jar's
// PropsImpl over its portal.properties), a Portal proxy, a light LanguageUtil over the module's
// content/Language.properties, a light JSONFactoryUtil over org.json (its JSONSerializer: a bean's
// simple properties, dates as milliseconds; deserialize: the jabsorb form), the jar's own FileImpl,
// SAXReaderImpl, LocalizationImpl, FastDateFormatFactoryImpl and SecureXMLFactoryProviderImpl (over
// the JDK's StAX), ResourceActions, an ExpandoBridgeFactory, the ConfigurationProvider,
// PortletPreferencesFactory, a PermissionCheckerFactory (an administrator may do anything, anyone
// else nothing), an IndexerRegistry (no search index here: reindexing does nothing), MimeTypes by
// file name and extension (the JDK's table), HtmlParser (jsoup's text), DLValidator and FriendlyURLNormalizer, and the ORM; then
// the services (Services) and the boot data: a company with its Global company group, one site
// (Guest), the regular roles, the guest user, an administrator who has the Administrator role, the
// Control Panel's page, on which the portlet runs in every site, the global Basic Web Content
// structure and template, and the Guest site's calendar.
package standin;

import aQute.bnd.annotation.metatype.Configurable;

import com.liferay.calendar.model.CalendarResource;
import com.liferay.document.library.kernel.util.DLValidator;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.expando.kernel.model.*;
import com.liferay.expando.kernel.service.ExpandoColumnLocalServiceUtil;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.portal.configuration.module.configuration.ConfigurationProvider;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONSerializer;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactory;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.security.xml.SecureXMLFactoryProviderUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Boots once per JVM behind the booted flag, after which the static company, global, site, admin,
 * controlPanel and roles fields hold the rows that data() added. Most portal utilities are
 * answered by proxies whose handlers switch on the method name; a name a handler does not take
 * returns Web.NO, or, for the Portal proxy, throws through gap. The order in boot matters: the
 * utilities and registered services come before Query.install, Services.install and data(), since
 * data() reads the company, roles and class name ids as it builds the rows. Site configurations
 * live only in the siteConfigs map, not in the Store.
 */
public class Portal {

	public static Company company;
	public static Group global;
	public static Group site;
	public static User admin;
	public static Layout controlPanel;
	public static final Map<String, Role> roles = new LinkedHashMap<>();
	public static final Properties language = new Properties();
	public static final TimeZone timeZone = TimeZone.getTimeZone("UTC");
	private static final Map<Long, Map<String, Object>> siteConfigs = new HashMap<>();
	private static boolean booted;

	/** What the stand-in lacks: noted on stderr, and thrown so that the gap shows. */
	public static RuntimeException gap(String what) {
		System.err.println("[stand-in] missing: " + what);
		return new UnsupportedOperationException("stand-in portal: " + what + " is not stood in");
	}

	public static synchronized void boot() throws Exception {
		if (booted) return;
		booted = true;
		PropsUtil.setProps(new com.liferay.portal.util.PropsImpl());
		Osgi.framework();
		try (InputStream in = Portal.class.getClassLoader().getResourceAsStream("content/Language.properties")) {
			if (in != null) language.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		new PortalUtil().setPortal((com.liferay.portal.kernel.util.Portal)Web.proxy("Portal", Portal::portal, com.liferay.portal.kernel.util.Portal.class));
		new LanguageUtil().setLanguage((Language)Web.proxy("Language", Portal::language, Language.class));
		new JSONFactoryUtil().setJSONFactory((JSONFactory)Web.proxy("JSONFactory", (n, a, m) -> {
			switch (n) {
				case "createJSONObject": return a.length == 0 ? new JSONObjectImpl() : a[0] instanceof Map ? new JSONObjectImpl((Map<?, ?>)a[0]) : new JSONObjectImpl((String)a[0]);
				case "createJSONArray":
					if (a.length == 0) return new JSONArrayImpl();
					return a[0] instanceof String ? new JSONArrayImpl((String)a[0]) : new JSONArrayImpl(a[0] instanceof Collection ? (Collection<?>)a[0] : Arrays.asList((Object[])a[0]));
				case "getNullJSON": return "{}";
				case "createJSONSerializer": return serializer();
				case "deserialize": return !(a[0] instanceof String) ? Web.NO : Validator.isBlank((String)a[0]) ? null : deserialize(new org.json.JSONObject((String)a[0]), Object.class);
			}
			return Web.NO;
		}, JSONFactory.class));
		// The JDK's own StAX factories: the jar names woodstox as the provider but lacks its stax2 API.
		System.setProperty("javax.xml.stream.XMLInputFactory", "com.sun.xml.internal.stream.XMLInputFactoryImpl");
		System.setProperty("javax.xml.stream.XMLOutputFactory", "com.sun.xml.internal.stream.XMLOutputFactoryImpl");
		System.setProperty("javax.xml.stream.XMLEventFactory", "com.sun.xml.internal.stream.events.XMLEventFactoryImpl");
		new SecureXMLFactoryProviderUtil().setSecureXMLFactoryProvider(new com.liferay.portal.security.xml.SecureXMLFactoryProviderImpl());
		new LocalizationUtil().setLocalization(new com.liferay.portal.util.LocalizationImpl());
		new SAXReaderUtil().setSAXReader(new com.liferay.portal.xml.SAXReaderImpl());
		new FileUtil().setFile(com.liferay.portal.util.FileImpl.getInstance());
		new ResourceActionsUtil().setResourceActions((ResourceActions)Web.proxy(
			"ResourceActions", (n, a, m) -> Models.dflt(m.getReturnType()), ResourceActions.class));
		Osgi.register(ExpandoBridgeFactory.class, (ExpandoBridgeFactory)Web.proxy("ExpandoBridgeFactory", (n, a, m) ->
			expandoBridge((Long)a[0], (String)a[1], a.length > 2 ? (Long)a[2] : 0L), ExpandoBridgeFactory.class));
		Osgi.register(PermissionCheckerFactory.class, Portal::permissionChecker);
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(new com.liferay.portal.util.FastDateFormatFactoryImpl());
		Osgi.register(MimeTypes.class, (MimeTypes)Web.proxy("MimeTypes", (n, a, m) -> n.equals("getExtensionContentType") ? Web.contentType(new java.io.File("x." + a[0]))
			: n.equals("getExtensions") ? Stream.of("jpg png gif bmp svg webp tif pdf txt html xml json csv doc docx xls xlsx ppt pptx odt zip mp3 mp4".split(" "))
				.filter(e -> Web.contentType(new java.io.File("x." + e)).equals(a[0])).map(e -> "." + e).collect(Collectors.toCollection(LinkedHashSet::new))
			: !n.equals("getContentType") ? Web.NO
			: Web.contentType(a[a.length - 1] instanceof java.io.File ? (java.io.File)a[a.length - 1] : new java.io.File(String.valueOf(a[a.length - 1]))), MimeTypes.class));
		Osgi.register(HtmlParser.class, (HtmlParser)Web.proxy("HtmlParser", (n, a, m) ->
			!n.equals("extractText") ? Web.NO : a[0] == null ? null : org.jsoup.Jsoup.parse((String)a[0]).text(), HtmlParser.class));
		// Document library names: the characters a file system path cannot hold become "_".
		Osgi.register(DLValidator.class, (DLValidator)Web.proxy("DLValidator", (n, a, m) ->
			n.equals("fixName") ? ((String)a[0]).replaceAll("[\\\\/:*?\"<>|]", "_").trim() : Web.NO, DLValidator.class));
		// Friendly URLs: lower case, accents dropped, any other run of characters one "-" (periods and slashes kept by the forms that say so).
		Osgi.register(FriendlyURLNormalizer.class, (FriendlyURLNormalizer)Web.proxy("FriendlyURLNormalizer", (n, a, m) -> {
			if (!n.startsWith("normalize")) return Web.NO;
			if (a[0] == null) return null;
			String keep = n.contains("Slashes") ? "./" : n.contains("Periods") ? "." : "";
			String x = java.text.Normalizer.normalize((String)a[0], java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
			return x.replaceAll("[^a-z0-9_" + keep + "-]+", "-").replaceAll("^-+|-+$", "");
		}, FriendlyURLNormalizer.class));
		Indexer<?> indexer = (Indexer<?>)Web.proxy("Indexer", (n, a, m) -> Models.dflt(m.getReturnType()), Indexer.class);
		Osgi.register(IndexerRegistry.class, (IndexerRegistry)Web.proxy("IndexerRegistry", (n, a, m) ->
			n.endsWith("Indexer") ? indexer : Web.NO, IndexerRegistry.class));
		// Only a Group method called with two or more arguments reaches a stored map. Any other
		// scope gets a new empty map on each call, so its save is dropped and its get yields the
		// interface's defaults, whereas Liferay's provider also keeps company and system
		// configurations.
		Osgi.register(ConfigurationProvider.class, (ConfigurationProvider)Web.proxy("ConfigurationProvider", (n, a, m) -> {
			Map<String, Object> map = n.contains("Group") && a.length > 1 ? siteConfig((Long)(a[0] instanceof Long ? a[0] : a[1])) : new HashMap<>();
			if (n.startsWith("get")) return Configurable.createConfigurable((Class<?>)a[0], map);
			if (n.startsWith("save")) {
				Dictionary<String, Object> d = (Dictionary<String, Object>)a[a.length - 1];
				for (String k : Collections.list(d.keys())) map.put(k, d.get(k));
				return null;
			}
			if (n.startsWith("delete")) { map.clear(); return null; }
			return Web.NO;
		}, ConfigurationProvider.class));
		new com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil().setPortletPreferencesFactory(
			(com.liferay.portal.kernel.portlet.PortletPreferencesFactory)Web.proxy("PortletPreferencesFactory", (n, a, m) -> {
				if (n.equals("getPortletSetup") && a[0] instanceof PortletRequest) {
					PortletRequest r = (PortletRequest)a[0];
					String id = a.length > 1 ? (String)a[1] : (String)r.getAttribute(WebKeys.PORTLET_ID);
					return preferences(td(r).getScopeGroupId(), PortletKeys.PREFS_OWNER_TYPE_GROUP, PortletKeys.PREFS_PLID_SHARED, id, true).copy();
				}
				if (n.equals("fromDefaultXML") || n.equals("fromXML") && a.length == 3) return prefsFromXML((String)a[a.length - 1]);
				if (n.equals("toXML")) return prefsToXML((javax.portlet.PortletPreferences)a[0]);
				return Web.NO;
			}, com.liferay.portal.kernel.portlet.PortletPreferencesFactory.class));
		Query.install();
		Services.install();
		data();
		logging();
	}

	/** A <portlet-preferences> document as preferences, and back. */
	public static Web.Prefs prefsFromXML(String xml) {
		Web.Prefs p = new Web.Prefs();
		if (xml == null || xml.isBlank()) return p;
		try {
			for (com.liferay.portal.kernel.xml.Element e : SAXReaderUtil.read(xml).getRootElement().elements("preference")) {
				List<String> values = new ArrayList<>();
				for (com.liferay.portal.kernel.xml.Element v : e.elements("value")) values.add(v.getText());
				p.setValues(e.elementText("name"), values.toArray(new String[0]));
			}
		}
		catch (com.liferay.portal.kernel.xml.DocumentException e) {
			throw new IllegalArgumentException("not a portlet-preferences document: " + xml, e);
		}
		return p;
	}

	public static String prefsToXML(javax.portlet.PortletPreferences p) {
		com.liferay.portal.kernel.xml.Element root = SAXReaderUtil.createElement("portlet-preferences");
		p.getMap().forEach((k, v) -> {
			com.liferay.portal.kernel.xml.Element e = root.addElement("preference");
			e.addElement("name").setText(k);
			for (String x : v) e.addElement("value").setText(x);
		});
		return root.getParent() == null ? SAXReaderUtil.createDocument(root).getRootElement().asXML() : root.asXML();
	}

	private static void logging() {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
		Level level = Level.parse(System.getProperty("standin.log", "INFO").toUpperCase());
		Logger root = Logger.getLogger("");
		root.setLevel(level);
		if (root.getHandlers().length == 0) root.addHandler(new java.util.logging.ConsoleHandler());
		for (java.util.logging.Handler h : root.getHandlers()) h.setLevel(level);
		Logger.getLogger("org.apache").setLevel(Level.WARNING);
	}

	private static void data() {
		long companyId = Store.id();
		global = addGroup(companyId, "Global", "/global", Company.class.getName(), companyId);
		company = Store.add(Models.create(Company.class, "companyId", companyId, "webId", "liferay.com", "mx", "liferay.com",
			"name", "Liferay", "groupId", global.getGroupId(), "active", true));
		for (String name : new String[] {"Administrator", "Guest", "Owner", "Power User", "User"}) {
			roles.put(name, Store.add(Models.create(Role.class, "roleId", Store.id(), "companyId", companyId, "name", name,
				"type", 1, "classNameId", classNameId(Role.class.getName()), "uuid", PortalUUIDUtil.generate())));
		}
		site = addSite("Guest");
		Store.add(Models.create(User.class, "userId", Store.id(), "companyId", companyId, "screenName", "guest", "type", UserConstants.TYPE_GUEST,
			"guestUser", true, "defaultUser", true, "timeZoneId", "UTC", "status", 0, "uuid", PortalUUIDUtil.generate()));
		admin = Store.add(Models.create(User.class, "userId", Store.id(), "companyId", companyId, "screenName", "test",
			"emailAddress", "test@liferay.com", "firstName", "Test", "lastName", "Test", "languageId", "en_US",
			"timeZoneId", "UTC", "status", 0, "uuid", PortalUUIDUtil.generate(),
			"roleIds", new long[] {roles.get("Administrator").getRoleId(), roles.get("User").getRoleId()},
			"groupIds", new long[] {site.getGroupId()}));
		Group cp = addGroup(companyId, "Control Panel", "/control_panel", Group.class.getName(), 0);
		Store.props(cp).putAll(Map.of("site", false, "controlPanel", true));
		controlPanel = Store.add(Models.create(Layout.class, "plid", Store.id(), "groupId", cp.getGroupId(), "companyId", companyId,
			"layoutId", 1L, "privateLayout", true, "type", "control_panel", "typeControlPanel", true, "friendlyURL", "/manage"));
		// The web content and calendar apps' own: the global Basic Web Content structure and its template, the site's calendar.
		long structureId = Store.id(), articles = classNameId(com.liferay.journal.model.JournalArticle.class.getName());
		Map<Locale, String> basic = Map.of(LocaleUtil.getDefault(), "Basic Web Content"), guest = Map.of(LocaleUtil.getDefault(), site.getName());
		Store.add(Models.create(DDMStructure.class, "structureId", structureId, "uuid", PortalUUIDUtil.generate(), "groupId", global.getGroupId(),
			"companyId", companyId, "classNameId", articles, "structureKey", "BASIC-WEB-CONTENT", "nameMap", basic, "storageType", "default", "version", "1.0",
			"definition", "{\"availableLanguageIds\":[\"en_US\"],\"defaultLanguageId\":\"en_US\",\"fields\":[{\"name\":\"content\",\"type\":\"rich_text\","
				+ "\"fieldReference\":\"content\",\"dataType\":\"html\",\"indexType\":\"text\",\"localizable\":true}]}"));
		Store.add(Models.create(DDMTemplate.class, "templateId", Store.id(), "uuid", PortalUUIDUtil.generate(), "groupId", global.getGroupId(),
			"companyId", companyId, "classNameId", classNameId(DDMStructure.class.getName()), "classPK", structureId, "resourceClassNameId", articles,
			"templateKey", "BASIC-WEB-CONTENT", "nameMap", basic, "language", "ftl"));
		long resourceId = Store.id();
		Store.add(Models.create(CalendarResource.class, "calendarResourceId", resourceId, "uuid", PortalUUIDUtil.generate(), "groupId", site.getGroupId(),
			"companyId", companyId, "classNameId", classNameId(Group.class.getName()), "classPK", site.getGroupId(), "nameMap", guest, "active", true));
		Store.add(Models.create(com.liferay.calendar.model.Calendar.class, "calendarId", Store.id(), "uuid", PortalUUIDUtil.generate(), "groupId", site.getGroupId(),
			"companyId", companyId, "calendarResourceId", resourceId, "nameMap", guest, "defaultCalendar", true, "timeZoneId", "UTC"));
	}

	/** A new site (group) of the company, with a friendly URL made from its name. */
	public static Group addSite(String name) {
		return addGroup(company.getCompanyId(), name, "/" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-"), Group.class.getName(), 0);
	}

	private static Group addGroup(long companyId, String name, String url, String className, long classPK) {
		long id = Store.id();
		return Store.add(Models.create(Group.class, "groupId", id, "companyId", companyId, "name", name, "groupKey", name,
			"friendlyURL", url, "className", className, "classNameId", classNameId(className), "classPK", classPK == 0 ? id : classPK,
			"site", true, "active", true, "type", 1, "typeSettings", "", "uuid", PortalUUIDUtil.generate()));
	}

	/** The id of a class name, created on first use as ClassNameLocalService does. */
	public static long classNameId(String value) {
		ClassName c = Store.first(ClassName.class, "value", value);
		if (c == null) c = Store.add(Models.create(ClassName.class, "classNameId", Store.id(), "value", value));
		return c.getClassNameId();
	}

	/** The site's settings read by ConfigurationProvider.getGroupConfiguration. */
	public static Map<String, Object> siteConfig(long groupId) {
		return siteConfigs.computeIfAbsent(groupId, k -> new LinkedHashMap<>());
	}

	/**
	 * The stored values of a portlet's preferences: the "preferences" of the PortletPreferences row
	 * of that owner, page (plid) and portlet, the row made with no values on first use when create,
	 * else null. A change to them is stored; the services hand out copies.
	 */
	public static Web.Prefs preferences(long ownerId, int ownerType, long plid, String portletId, boolean create) {
		return values(create, com.liferay.portal.kernel.model.PortletPreferences.class, "ownerId", ownerId, "ownerType", ownerType, "plid", plid, "portletId", portletId);
	}

	/** The stored values of an owner's portal preferences (a PortalPreferences row), as preferences(...). */
	public static Web.Prefs portalPreferences(long ownerId, int ownerType) {
		return values(true, PortalPreferences.class, "ownerId", ownerId, "ownerType", ownerType);
	}

	public static Web.Prefs companyPreferences() {
		return portalPreferences(company.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
	}

	private static Web.Prefs values(boolean create, Class<?> model, Object... key) {
		Object row = Store.first(model, key);
		if (row == null && create) {
			row = Models.create(model, key);
			Models.of(row).map.putAll(Map.of(Models.pkName(model), Store.id(), "companyId", company.getCompanyId(), "preferences", new Web.Prefs()));
			Store.add(row);
		}
		return row == null ? null : (Web.Prefs)Store.prop(row, "preferences");
	}

	public static Map<String, Map<String, Object>> allSiteConfigs() {
		Map<String, Map<String, Object>> r = new TreeMap<>();
		siteConfigs.forEach((k, v) -> r.put(String.valueOf(k), v));
		return r;
	}

	/** A theme display as the portal builds it for a request to the portlet in the given site. */
	public static ThemeDisplay themeDisplay(long groupId) throws Exception {
		ThemeDisplay td = new ThemeDisplay();
		td.setCompany(company);
		td.setUser(admin);
		td.setRealUser(admin);
		td.setLayout(controlPanel);
		td.setPermissionChecker(permissionChecker(admin));
		td.setLocale(LocaleUtil.getDefault());
		td.setLanguageId(LocaleUtil.toLanguageId(LocaleUtil.getDefault()));
		td.setTimeZone(timeZone);
		td.setScopeGroupId(groupId);
		td.setSiteGroupId(groupId);
		td.setPortalURL("http://localhost:8080");
		td.setPathMain("/c");
		td.setPathContext("");
		td.setServerName("localhost");
		td.setServerPort(8080);
		return td;
	}

	/** A permission checker of the user: an administrator has every permission, anyone else none. */
	public static PermissionChecker permissionChecker(User u) {
		boolean admin = Arrays.stream(u.getRoleIds()).anyMatch(id -> id == roles.get("Administrator").getRoleId());
		Map<Object, Object> checks = new HashMap<>();
		return (PermissionChecker)Web.proxy("PermissionChecker", (n, a, m) -> {
			switch (n) {
				case "getCompanyId": return u.getCompanyId();
				case "getUserId": return u.getUserId();
				case "getUser": return u;
				case "getPermissionChecksMap": return checks;
				case "isSignedIn": return true;
			}
			return n.startsWith("has") || n.matches("is.*[Aa]dmin") ? admin : Web.NO;
		}, PermissionChecker.class);
	}

	static ResourceBundle bundle(Locale locale) {
		return new ResourceBundle() {
			@Override protected Object handleGetObject(String key) { return language.getProperty(key); }
			@Override public Enumeration<String> getKeys() { return Collections.enumeration(language.stringPropertyNames()); }
		};
	}

	private static Object language(String n, Object[] a, java.lang.reflect.Method m) {
		// Only US English and Spain Spanish count as available here. The get and format cases
		// ignore the locale argument and read the module's one Language.properties for every
		// locale, unlike Liferay, which looks up the bundle of each locale and falls back from
		// there.
		Set<Locale> locales = new LinkedHashSet<>(List.of(Locale.US, new Locale("es", "ES")));
		switch (n) {
			case "get":
				String key = (String)a[1];
				return language.getProperty(key, a.length > 2 && a[2] instanceof String ? (String)a[2] : key);
			case "format":
				String s = language.getProperty((String)a[1], (String)a[1]);
				Object[] args = a[2] instanceof Object[] ? (Object[])a[2] : new Object[] {a[2]};
				for (int i = 0; i < args.length; i++) s = s.replace("{" + i + "}", String.valueOf(args[i]));
				return s;
			case "getAvailableLocales": case "getSupportedLocales": return locales;
			case "isAvailableLocale":
				return locales.contains(a[a.length - 1] instanceof Locale ? a[a.length - 1] : LocaleUtil.fromLanguageId((String)a[a.length - 1], false));
			case "getLanguageId": return a[0] instanceof Locale ? LocaleUtil.toLanguageId((Locale)a[0]) : LocaleUtil.toLanguageId(LocaleUtil.getDefault());
			case "getLocale": return a[a.length - 1] instanceof String ? LocaleUtil.fromLanguageId((String)a[a.length - 1], false) : LocaleUtil.getDefault();
			case "isAvailableLanguageCode": return locales.stream().anyMatch(l -> l.getLanguage().equals(a[0]));
			case "isBetaLocale": case "isDuplicateLanguageCode": return false;
		}
		return Web.NO;
	}

	private static ThemeDisplay td(Object request) {
		if (request instanceof PortletRequest) return (ThemeDisplay)((PortletRequest)request).getAttribute(WebKeys.THEME_DISPLAY);
		if (request instanceof HttpServletRequest) return (ThemeDisplay)((HttpServletRequest)request).getAttribute(WebKeys.THEME_DISPLAY);
		return null;
	}

	private static Object portal(String n, Object[] a, java.lang.reflect.Method m) throws Exception {
		Object r = a.length > 0 ? a[0] : null;
		switch (n) {
			case "getHttpServletRequest": return ((com.liferay.portal.kernel.portlet.LiferayPortletRequest)r).getHttpServletRequest();
			case "getHttpServletResponse": return ((com.liferay.portal.kernel.portlet.LiferayPortletResponse)r).getHttpServletResponse();
			// escapeRedirect hands back whatever it is given, while Liferay's Portal checks a
			// redirect against the allowed hosts and paths and may return null for it.
			case "getOriginalServletRequest": case "getLiferayPortletRequest": case "getLiferayPortletResponse": case "escapeRedirect": return r;
			case "getUploadPortletRequest": return ((com.liferay.portal.kernel.portlet.LiferayPortletRequest)r).getHttpServletRequest();
			case "getUploadServletRequest": return r;
			case "getPortletId": case "getPortletTitle":
				return r instanceof PortletRequest ? ((PortletRequest)r).getAttribute(WebKeys.PORTLET_ID) : ((HttpServletRequest)r).getAttribute(WebKeys.PORTLET_ID);
			// Copies nothing, whereas Liferay's Portal copies the action request's parameters to
			// the response as render parameters.
			case "copyRequestParameters": return null;
			case "getCompanyId": case "getDefaultCompanyId": return company.getCompanyId();
			case "getCompany": return company;
			case "getUserId": return td(r) == null ? admin.getUserId() : td(r).getUserId();
			case "getUser": return td(r) == null ? admin : td(r).getUser();
			case "getScopeGroupId": return r instanceof Long ? r : td(r).getScopeGroupId();
			// Gives back the group id as passed, while Liferay's Portal maps a page-scope or
			// staging group to the site group it belongs to.
			case "getSiteGroupId": return r;
			case "getSiteDefaultLocale": return LocaleUtil.getDefault();
			case "getLocale": return td(r) == null ? LocaleUtil.getDefault() : td(r).getLocale();
			case "getClassNameId": return classNameId(r instanceof Class ? ((Class<?>)r).getName() : (String)r);
			case "getPathMain": return "/c";
			case "getPathContext": case "getPathProxy": return "";
			case "getPathFriendlyURLPrivateGroup": return "/group";
			case "getPathFriendlyURLPrivateUser": return "/user";
			case "getPathFriendlyURLPublic": return "/web";
			case "getPathImage": return "/image";
			case "getPortalURL": return "http://localhost:8080";
			case "getLayoutFullURL": case "getLayoutURL": case "getCurrentCompleteURL": case "getCurrentURL":
				ThemeDisplay t = r instanceof ThemeDisplay ? (ThemeDisplay)r : td(r);
				return (n.startsWith("getCurrent") && n.length() == 13 ? "" : "http://localhost:8080") + "/web" + t.getScopeGroup().getFriendlyURL();
			case "getComputerName": return System.getenv().getOrDefault("HOSTNAME", "localhost");
			case "getPortletNamespace": return "_" + r + "_";
			case "stripURLAnchor":
				String url = (String)r;
				int i = url.indexOf((String)a[1]);
				return i < 0 ? new String[] {url, ""} : new String[] {url.substring(0, i), url.substring(i)};
			case "isCompanyAdmin": case "isGroupAdmin": case "isOmniadmin":
				return Arrays.stream(((User)r).getRoleIds()).anyMatch(id -> id == roles.get("Administrator").getRoleId());
		}
		// Any Portal method not handled above throws UnsupportedOperationException and is noted on
		// stderr, whereas Liferay's Portal implements each of its methods.
		throw gap("Portal." + n + Arrays.toString(m.getParameterTypes()));
	}

	/** Serializes a bean, or a collection of them, to JSON: its simple properties, dates as milliseconds. */
	private static JSONSerializer serializer() {
		return (JSONSerializer)Web.proxy("JSONSerializer", (n, a, m) -> {
			if (!n.startsWith("serialize")) return Web.NO;
			if (!(a[0] instanceof Collection)) return bean(a[0]).toString();
			org.json.JSONArray r = new org.json.JSONArray();
			for (Object o : (Collection<?>)a[0]) r.put(bean(o));
			return r.toString();
		}, JSONSerializer.class);
	}

	private static org.json.JSONObject bean(Object o) {
		org.json.JSONObject r = new org.json.JSONObject();
		Store.props(o).forEach((k, v) -> {
			if (v instanceof Date) r.put(k, ((Date)v).getTime());
			else if (v instanceof String || v instanceof Number || v instanceof Boolean) r.put(k, v);
		});
		return r;
	}

	/** A bean of the JSON (jabsorb) form JSONFactory.deserialize reads: of its "javaClass", its properties set through its setters; calendars by their time in ms, time zones by their ID. */
	static Object deserialize(Object v, Class<?> type) throws Exception {
		if (v instanceof org.json.JSONArray) {
			org.json.JSONArray a = (org.json.JSONArray)v;
			Object r = java.lang.reflect.Array.newInstance(type.getComponentType(), a.length());
			for (int i = 0; i < a.length(); i++) java.lang.reflect.Array.set(r, i, deserialize(a.get(i), type.getComponentType()));
			return r;
		}
		// A non-object value comes back as org.json parsed it, except that JSONObject.NULL becomes
		// null and a number for an int parameter is narrowed with intValue. Other primitive
		// parameters rely on reflection accepting the parsed type.
		if (!(v instanceof org.json.JSONObject)) return v == org.json.JSONObject.NULL ? null : type == int.class ? ((Number)v).intValue() : v;
		org.json.JSONObject o = (org.json.JSONObject)v;
		Class<?> c = Class.forName(o.optString("javaClass", type.getName()));
		if (java.util.Calendar.class.isAssignableFrom(c)) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTimeInMillis(o.getLong("timeInMillis"));
			return cal;
		}
		if (TimeZone.class.isAssignableFrom(c)) return TimeZone.getTimeZone(o.getString("ID"));
		Object b = c.getConstructor().newInstance();
		for (java.lang.reflect.Method m : c.getMethods()) {
			// The property name is the setter's name without "set", with its first letter
			// lower-cased, as in setTimeZone to timeZone. Names of three letters or fewer give "",
			// so o.has never matches them.
			String k = m.getName().length() > 3 ? Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4) : "";
			if (m.getName().startsWith("set") && m.getParameterCount() == 1 && o.has(k)) m.invoke(b, deserialize(o.get(k), m.getParameterTypes()[0]));
		}
		return b;
	}

	/**
	 * Custom fields as the expando services keep them: the class's default table, its columns (a
	 * value set to no column makes a text one), the entity's row and a value per column, whose data
	 * is kept as it is given.
	 */
	private static ExpandoBridge expandoBridge(long companyId, String className, long classPK) {
		long classNameId = classNameId(className);
		long[] pk = {classPK};
		return (ExpandoBridge)Web.proxy("ExpandoBridge", (n, a, m) -> {
			ExpandoTable t = ExpandoTableLocalServiceUtil.fetchDefaultTable(companyId, className);
			if (t == null && n.matches("setAttributes?|addAttribute")) t = ExpandoTableLocalServiceUtil.addTable(companyId, classNameId, ExpandoTableConstants.DEFAULT_TABLE_NAME);
			long tableId = t == null ? 0 : t.getTableId();
			Map<String, ExpandoColumn> columns = new LinkedHashMap<>();
			for (ExpandoColumn c : Store.find(ExpandoColumn.class, "tableId", tableId)) columns.put(c.getName(), c);
			Map<String, Object> values = new HashMap<>();
			for (ExpandoValue v : Store.find(ExpandoValue.class, "tableId", tableId, "classPK", pk[0])) {
				values.put(Store.get(ExpandoColumn.class, v.getColumnId()).getName(), Store.prop(v, "data"));
			}
			switch (n) {
				case "getAttribute": return values.get((String)a[0]);
				case "setAttribute":
					setExpando(t, columns, pk[0], (String)a[0], a[1]);
					return null;
				case "getAttributes": return values;
				case "setAttributes":
					for (Map.Entry<String, Object> e : ((Map<String, Object>)a[0]).entrySet()) setExpando(t, columns, pk[0], e.getKey(), e.getValue());
					return null;
				case "hasAttribute": return columns.containsKey((String)a[0]);
				case "addAttribute":
					// A new column takes the type given as the second argument when it is an
					// Integer, and a string type otherwise.
					if (!columns.containsKey((String)a[0])) ExpandoColumnLocalServiceUtil.addColumn(tableId, (String)a[0], a.length > 1 && a[1] instanceof Integer ? (Integer)a[1] : ExpandoColumnConstants.STRING);
					return null;
				case "getAttributeNames": return Collections.enumeration(columns.keySet());
				case "getAttributeType": return columns.containsKey((String)a[0]) ? columns.get((String)a[0]).getType() : 0;
				case "getClassName": return className;
				case "getClassPK": return pk[0];
				case "setClassPK": pk[0] = (Long)a[0]; return null;
				case "getCompanyId": return companyId;
			}
			return Web.NO;
		}, ExpandoBridge.class);
	}

	/** The entity's value of a custom field, with the field's column and the entity's row when missing. */
	private static void setExpando(ExpandoTable t, Map<String, ExpandoColumn> columns, long classPK, String name, Object data) throws PortalException {
		ExpandoColumn c = columns.get(name);
		// A missing column is added with a string type, whatever the type of data is.
		// setAttributes calls this once per map entry, so each new name gets its own column.
		if (c == null) c = ExpandoColumnLocalServiceUtil.addColumn(t.getTableId(), name, ExpandoColumnConstants.STRING);
		ExpandoRow row = Store.first(ExpandoRow.class, "tableId", t.getTableId(), "classPK", classPK);
		if (row == null) {
			row = Store.add(Models.create(ExpandoRow.class, "rowId", Store.id(), "companyId", t.getCompanyId(), "tableId", t.getTableId(), "classPK", classPK));
		}
		ExpandoValue v = Store.first(ExpandoValue.class, "rowId", row.getRowId(), "columnId", c.getColumnId());
		if (v == null) {
			v = Models.create(ExpandoValue.class, "valueId", Store.id(), "companyId", t.getCompanyId(), "tableId", t.getTableId(), "columnId", c.getColumnId(),
				"rowId", row.getRowId(), "classNameId", t.getClassNameId(), "classPK", classPK);
		}
		// The data is stored as passed, with no conversion to the column's type. A later
		// getAttribute therefore returns the same object that was set.
		Store.props(v).put("data", data);
		Store.update(v);
	}

}
