/*
 * Covers the tools that move data into and out of a site: preference import and download, user
 * import, and export/import pairs for site settings contents, registry rows and calendar data.
 * Each export runs as a resource request whose served file, under the temp directory, is posted
 * back to the import action of a second site. The assertions then compare entities matched by uuid
 * or articleId on both sides, so remapped ids are checked rather than copied ones. Company
 * preferences and the acting user are shared between tests, so the tests that change them restore
 * them in finally blocks.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Portal;
import standin.Runner;
import standin.Store;

/** Preferences, users and the export/import pairs between sites. */
class ExchangeTest extends JobTest {

	/**
	 * Class names stored in the registry rows' class name column.
	 */
	static final String DIR = "src/test/resources/exchange/", JOURNAL = JournalArticle.class.getName(),
		CATEGORY = AssetCategory.class.getName(), USER = User.class.getName();

	/**
	 * The same uuid is seeded into both sites of a pair, so the lookup filters by the named site's
	 * group as well.
	 */
	static <T> T one(Class<T> type, String site, String uuid) {
		return Store.first(type, "groupId", group(site), "uuid", uuid);
	}

	/**
	 * Keeps only each key's first value, so preference maps compare directly with Map.of.
	 */
	static Map<String, String> prefs(javax.portlet.PortletPreferences p) {
		return p.getMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()[0]));
	}

	/**
	 * Every current key is reset first, so keys added during the test vanish before the saved
	 * values are written back.
	 */
	static void restore(javax.portlet.PortletPreferences p, Map<String, String[]> saved) throws Exception {
		for (String k : Collections.list(p.getNames())) p.reset(k);
		for (Map.Entry<String, String[]> e : saved.entrySet()) p.setValues(e.getKey(), e.getValue());
	}

	/**
	 * Site settings contents are read back from the group's type settings, keyed as
	 * structureId[field].
	 */
	static UnicodeProperties typeSettings(String site) {
		return GroupLocalServiceUtil.fetchGroup(group(site)).getTypeSettingsProperties();
	}

	@Test
	void importPreferencesFillsTheSiteOrTheCompanyPreferences() throws Exception {
		// Snapshot taken before any import, restored in the finally block.
		Map<String, String[]> company = Portal.companyPreferences().getMap();
		try {
			// scope=true directs the values to the site's preferences; the expected map has
			// exactly three keys, so nothing else in the file may be stored.
			Runner.Step step = run("Exchange Prefs", "scope=true", "jsonFile=@" + DIR + "preferences.json", "action:importPreferences");
			assertProcessed(step);
			Map<String, String> expected = Map.of("importPath", "/data/imports", "logsPath", "/data/imports/logs", "scopePreferences", "true");
			assertEquals(expected, prefs(runner.prefs()), "the text before '{' is skipped");
			assertNotEquals("/data/imports", Portal.companyPreferences().getValue("importPath", null));

			// Switching to a new site before creating the user places this User-role-only user
			// there.
			runner.groupId = group("Exchange Prefs Company");
			runner.entity(User.class, Map.of("screenName", "reader", "emailAddress", "reader@example.org",
				"roleIds", new long[] {Portal.roles.get("User").getRoleId()}));
			// Run as that user, the import must report the permission error and leave the company
			// importPath unchanged.
			step = run("Exchange Prefs Company", "user=reader", "jsonFile=@" + DIR + "preferences.json", "action:importPreferences");
			assertEquals(List.of("error-permission-preferences"), step.errors);
			assertNotEquals("/data/imports", Portal.companyPreferences().getValue("importPath", null), "a user who is not a company administrator stores nothing");
			// The administrator is set back right away so the next run has company rights.
			runner.user = Portal.admin;

			// Without scope the values go to the company preferences, which also hold other keys,
			// so only the expected keys are compared and the site stays empty.
			assertProcessed(run("Exchange Prefs Company", "jsonFile=@" + DIR + "preferences.json", "action:importPreferences"));
			assertEquals(expected, prefs(Portal.companyPreferences()).entrySet().stream().filter(e -> expected.containsKey(e.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
			assertEquals(Map.of(), prefs(runner.prefs()));

			// Without an uploaded file the action still finishes without errors and stores
			// nothing.
			assertProcessed(run("Exchange Prefs Empty", "scope=true", "action:importPreferences"));
			assertEquals(Map.of(), prefs(runner.prefs()), "no file, nothing stored");
		}
		finally {
			runner.user = Portal.admin;
			restore(Portal.companyPreferences(), company);
		}
	}

	@Test
	void importUsersAddsTheNewUsersForAnAdministratorOnly() throws Exception {
		long g = group("Exchange Users");
		runner.groupId = g;
		runner.entity(User.class, Map.of("screenName", "clerk", "emailAddress", "clerk@example.org",
			"roleIds", new long[] {Portal.roles.get("User").getRoleId()}));
		// Shared by the refused run as clerk, which prepends user=clerk, and by the later
		// administrator run.
		String[] args = {"usersEntity=users", "dateFormat=yyyy-MM-dd HH:mm:ss", "assignToScope=true", "jsonUsersFile=@" + DIR + "users.json", "action:importUsers"};
		try {
			List<String> clerk = new ArrayList<>(List.of("user=clerk"));
			clerk.addAll(List.of(args));
			Runner.Step step = run("Exchange Users", clerk.toArray(new String[0]));
			assertEquals(List.of("error-permission"), step.errors);
			assertEquals("users", step.renderParam("navigation"));
			assertNull(Store.first(User.class, "emailAddress", "jdoe@example.org"), "nothing imported by a user who is not an administrator");
		}
		finally {
			runner.user = Portal.admin;
		}
		// A run without a users file must also complete without errors.
		assertProcessed(run("Exchange Users", "usersEntity=users", "action:importUsers"));
		Runner.Step step = run("Exchange Users", args);
		assertProcessed(step);
		assertEquals("users", step.renderParam("navigation"));
		User jdoe = Store.first(User.class, "emailAddress", "jdoe@example.org"), asmith = Store.first(User.class, "emailAddress", "asmith@example.org");
		assertEquals("jdoe", jdoe.getScreenName());
		assertEquals("Editor", jdoe.getJobTitle());
		assertTrue(jdoe.isAgreedToTermsOfUse());
		assertEquals("Ann", asmith.getLastName(), "an empty last name takes the first name");
		// assignToScope=true gives each imported user the current site as its only group.
		assertArrayEquals(new long[] {g}, asmith.getGroupIds());
		User clerk = Store.first(User.class, "screenName", "clerk");
		assertArrayEquals(new long[] {g}, clerk.getGroupIds(), "a user who exists is given the site");
		assertTrue(ArrayUtil.contains(clerk.getRoleIds(), Portal.roles.get("User").getRoleId()), "and keeps its roles");
		assertNull(Store.first(User.class, "emailAddress", "oldadmin@liferay.com"), "liferay.com addresses are skipped");
		// One User row per imported user, keyed by the old id from the file: 101 and 102.
		Map<String, RegistryEntry> rows = RegistryEntryLocalServiceUtil.findByG_CN(g, USER).stream()
			.collect(Collectors.toMap(RegistryEntry::getRegistryEntryOldId, r -> r));
		assertEquals(Set.of("101", "102"), rows.keySet());
		assertEquals(String.valueOf(jdoe.getUserId()), rows.get("101").getRegistryEntryNewId());
		assertEquals("screenName=jdoe", rows.get("101").getRegistryEntryTypeSettings().trim());
	}

	@Test
	void siteSettingsContentsGoToAnotherSiteByStructureAndLayoutUuids() throws Exception {
		// Each seed argument creates a structure or layout in whichever site is current, so both
		// sites end up holding the same uuids with different ids.
		String s = seed(DDMStructure.class, "{uuid:s-news}"), l = seed(Layout.class, "{uuid:l-news,privateLayout:false}");
		// Seeds A, then B, imports settings.json into A, exports A as a resource and imports that
		// served file into B. The returned list holds, in order, the import, the export and the
		// second import.
		List<Runner.Step> steps = steps("Exchange Settings A", s, l, "site=Exchange Settings B", s, l,
			"site=Exchange Settings A", "update=true", "jsonFile=@" + DIR + "settings.json", "action:importSiteSettingsContents",
			"resource:exportSiteSettingsContents", "site=Exchange Settings B", "update=true",
			"jsonFile=@" + System.getProperty("java.io.tmpdir") + "/standin-served/exportSiteSettingsContents", "action:importSiteSettingsContents");
		long structureA = one(DDMStructure.class, "Exchange Settings A", "s-news").getStructureId();
		long structureB = one(DDMStructure.class, "Exchange Settings B", "s-news").getStructureId();
		// Keys use A's structure id and the value is A's layout plid, looked up through their
		// uuids.
		assertEquals(Map.of(structureA + "[abstractFields]", "summary,intro",
			structureA + "[displayPagePlid]", String.valueOf(one(Layout.class, "Exchange Settings A", "l-news").getPlid())),
			new HashMap<>(typeSettings("Exchange Settings A")), "the unknown structure s-gone is skipped");
		// The export lists both s-news entries by uuid, not by id.
		JSONArray exported = new JSONArray(steps.get(1).body());
		assertEquals(2, exported.length());
		for (Object o : exported) assertEquals("s-news", ((JSONObject)o).getString("structureUuid"));
		// B gets the same settings under its own structure id and plid, so the import mapped them
		// through the uuids.
		assertEquals(Map.of(structureB + "[abstractFields]", "summary,intro",
			structureB + "[displayPagePlid]", String.valueOf(one(Layout.class, "Exchange Settings B", "l-news").getPlid())),
			new HashMap<>(typeSettings("Exchange Settings B")));
		assertEquals("tools", steps.get(2).renderParam("navigation"));
	}

	@Test
	void siteRegistersGoToAnotherSiteByUuidAndArticlesByArticleId() throws Exception {
		// c and d are seed arguments that create the same category and document uuid in each site.
		String a = "Exchange Registers A", b = "Exchange Registers B", c = seed(AssetCategory.class, "{uuid:c-topic,name:Topic}"), d = seed(DLFileEntry.class, "{uuid:d-doc}");
		// B's article has two versions sharing uuid u-b1; the import must match the row to the 1.1
		// version.
		steps(a, seed(JournalArticle.class, "{articleId:ART-1,version:1.0,uuid:u-a1}"), c, d,
			"site=" + b, seed(JournalArticle.class, "{articleId:ART-1,version:1.0,uuid:u-b1}", "{articleId:ART-1,version:1.1,uuid:u-b1}"), c, d);
		// A category in the global group checks that a uuid missing from the site is looked up in
		// the company group.
		runner.groupId = Portal.global.getGroupId();
		AssetCategory global = runner.entity(AssetCategory.class, Map.of("uuid", "c-global", "name", "Shared"));
		AssetCategory topicA = one(AssetCategory.class, a, "c-topic"), topicB = one(AssetCategory.class, b, "c-topic");
		ServiceContext sc = new ServiceContext();
		// Six rows in A: an article, a site category, a category whose uuid c-none exists nowhere,
		// a user, the global category and a document with class PK 0.
		RegistryEntryLocalServiceUtil.addRegistryEntry(group(a), "7001", "ART-1", one(JournalArticle.class, a, "u-a1").getId(), "u-a1", JOURNAL, "structureId=9", sc);
		RegistryEntryLocalServiceUtil.addRegistryEntry(group(a), "7002", String.valueOf(topicA.getCategoryId()), topicA.getCategoryId(), "c-topic", CATEGORY, "", sc);
		RegistryEntryLocalServiceUtil.addRegistryEntry(group(a), "7003", "802", 802, "c-none", CATEGORY, "", sc);
		RegistryEntryLocalServiceUtil.addRegistryEntry(group(a), "7004", "905", 905, "u-905", USER, "screenName=x", sc);
		RegistryEntryLocalServiceUtil.addRegistryEntry(group(a), "7005", String.valueOf(global.getCategoryId()), global.getCategoryId(), "c-global", CATEGORY, "", sc);
		RegistryEntryLocalServiceUtil.addRegistryEntry(group(a), "7006", "doc", 0, "d-doc", DLFileEntry.class.getName(), "", sc);
		// The file the export resource serves, posted back to the import.
		String file = "jsonFile=@" + System.getProperty("java.io.tmpdir") + "/standin-served/exportSiteRegisters";

		// The import runs twice into B with update=true, so a second pass must not add rows twice.
		List<Runner.Step> steps = steps(a, "resource:exportSiteRegisters", "site=" + b, "update=true", file, "action:importSiteRegisters",
			"update=true", file, "action:importSiteRegisters");

		// Every one of A's six rows is exported, including those the import cannot match.
		assertEquals(6, new JSONArray(steps.get(0).body()).length());
		assertEquals("records", steps.get(1).renderParam("navigation"));
		Map<String, RegistryEntry> rows = RegistryEntryLocalServiceUtil.findByGroupId(group(b)).stream()
			.collect(Collectors.toMap(RegistryEntry::getRegistryEntryOldId, r -> r));
		assertEquals(Set.of("7001", "7002", "7005", "7006"), rows.keySet(), "c-none not found, User not handled, nothing twice");
		RegistryEntry article = rows.get("7001");
		JournalArticle latest = Store.first(JournalArticle.class, "groupId", group(b), "version", 1.1);
		// New id stays the articleId, while class PK and uuid come from B's latest version.
		assertEquals(List.of("ART-1", latest.getId(), "u-b1"), List.of(article.getRegistryEntryNewId(), article.getRegistryEntryClassPK(), Store.prop(article, "registryEntryUuid")));
		assertTrue(article.getRegistryEntryTypeSettings().contains("structureId=9"));
		assertEquals(String.valueOf(topicB.getCategoryId()), rows.get("7002").getRegistryEntryNewId());
		// B's row keeps A's new id in its type settings under registryEntryNewId.
		assertTrue(rows.get("7002").getRegistryEntryTypeSettings().contains("registryEntryNewId=" + topicA.getCategoryId()));
		assertEquals(global.getCategoryId(), rows.get("7005").getRegistryEntryClassPK(), "found in the company group");
		assertEquals(one(DLFileEntry.class, b, "d-doc").getFileEntryId(), rows.get("7006").getRegistryEntryClassPK());
		// The export leaves A's six rows in place.
		assertEquals(6, RegistryEntryLocalServiceUtil.findByGroupId(group(a)).size());
	}

	@Test
	void calendarDatasGoToAnotherSiteByBookingUuid() throws Exception {
		// k seeds two bookings with fixed uuids in each site.
		String a = "Exchange Calendar A", b = "Exchange Calendar B", k = seed(CalendarBooking.class, "{uuid:b-concert}", "{uuid:b-talk}");
		steps(a, k, "site=" + b, k);
		runner.groupId = group(a);
		User author = runner.entity(User.class, Map.of("screenName", "author", "emailAddress", "author@example.org"));
		// A User row mapping screenName jdoe to the author's user id; the import resolves the
		// data's user through it.
		RegistryEntryLocalServiceUtil.addRegistryEntry(group(a), "7", String.valueOf(author.getUserId()), author.getUserId(), "", USER, "screenName=jdoe", new ServiceContext());

		// Imports the JSON into A, exports A and imports the served file into B; the list holds
		// these three steps in order.
		List<Runner.Step> steps = steps(a, "update=true", "jsonFile=@" + DIR + "calendar-data.json", "action:importCalendarDatas",
			"resource:exportCalendarDatas", "site=" + b, "update=true",
			"jsonFile=@" + System.getProperty("java.io.tmpdir") + "/standin-served/exportCalendarDatas", "action:importCalendarDatas");

		assertEquals("tools", steps.get(0).renderParam("navigation"));
		// Both sites must end with the same data, keyed by each site's own booking ids.
		for (String site : List.of(a, b)) {
			Map<Long, CalendarData> datas = CalendarDataLocalServiceUtil.getCalendarDatasByGroupId(group(site)).stream()
				.collect(Collectors.toMap(CalendarData::getCalendarBookingId, d -> d));
			long concert = one(CalendarBooking.class, site, "b-concert").getCalendarBookingId(), talk = one(CalendarBooking.class, site, "b-talk").getCalendarBookingId();
			assertEquals(Set.of(concert, talk), datas.keySet(), "b-gone is skipped");
			CalendarData d = datas.get(concert);
			Map<String, Object> p = Store.props(d);
			assertEquals(List.of("cd-1", "Open-air concert", "Plaza Mayor", "40.4155", "free=true", new Date(1420070400000L), new Date(1420156800000L)),
				List.of(p.get("uuid"), p.get("summary"), p.get("addressName"), p.get("latitude"), p.get("typeSettings"), p.get("createDate"), p.get("modifiedDate")));
			// User ids are checked only in A; an unknown screenName falls back to the acting
			// administrator.
			if (site.equals(a)) assertEquals(List.of(author.getUserId(), Portal.admin.getUserId()), List.of(p.get("userId"), Store.prop(datas.get(talk), "userId")),
				"the author by the registry's screenName, the acting user for an unknown one");
			assertEquals("Library", Store.prop(datas.get(talk), "address"));
		}
		// The export identifies each data by its booking's uuid.
		assertEquals("b-concert", new JSONArray(steps.get(1).body()).getJSONObject(0).getString("calendarBookingUuid"));
	}

	@Test
	void downloadsServeTheLogFileAndPreferencesThatImportPreferencesReadsBack(@TempDir Path tmp) throws Exception {
		// The log sits in a logs directory while another file sits one level above it, outside
		// logsPath.
		Path logs = Files.createDirectories(tmp.resolve("logs"));
		Files.writeString(logs.resolve("site1_202405011200.error"), "line 1 error\n");
		Files.writeString(tmp.resolve("secret.txt"), "secret\n");
		// The pref.* arguments set site preferences before the downloads; a logName that climbs
		// out of logsPath must be served empty.
		List<Runner.Step> steps = steps("Exchange Downloads", "pref.scopePreferences=true", "pref.logsPath=" + logs, "pref.importPath=/data/in",
			"logName=site1_202405011200.error", "resource:downloadFile", "logName=../secret.txt", "resource:downloadFile",
			"resource:downloadScopePreferences", "resource:downloadPortalPreferences");
		assertEquals("line 1 error\n", steps.get(0).body());
		assertEquals("", steps.get(1).body(), "a file outside logsPath is not served");
		Map<String, String> site = prefs(runner.prefs());
		// Each preference download is a JSON object equal to the flattened preferences.
		assertEquals(site, new JSONObject(steps.get(2).body()).toMap());
		assertEquals(prefs(Portal.companyPreferences()), new JSONObject(steps.get(3).body()).toMap());

		// The downloaded scope preferences file, imported into another site, must reproduce the
		// same map.
		assertProcessed(run("Exchange Downloads Copy", "scope=true", "jsonFile=@" + steps.get(2).file, "action:importPreferences"));
		assertEquals(site, prefs(runner.prefs()));
	}

}
