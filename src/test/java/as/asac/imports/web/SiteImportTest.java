/*
 * Exercises the site-import actions of the portlet against the export folders under
 * src/test/resources/site. The actions covered are importSite, importSites, stopImportSite,
 * saveConfigBackup, importStructuresBackups, generateDefaultContents and importStreetmap. Each
 * test sends its requests through the runner inherited from JobTest and then reads the results
 * back from Store, along with the registry rows that pair each old id with the new entity. Each
 * test works on a site of its own name, so imports don't see each other's pages. Values passed as
 * companyPref. arguments are read by later runs, so tests that change them set them back in a
 * finally block.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.expando.kernel.model.ExpandoValue;
import com.liferay.expando.kernel.service.ExpandoTableLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.model.VirtualHost;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Portal;
import standin.Runner;
import standin.Store;

/** The old Liferay site import on the export folders under src/test/resources/site/imports. */
class SiteImportTest extends JobTest {

	/**
	 * Resolved against the working directory once, when the class loads. Runs receive it as
	 * importPath, and the street map test also reads payload files from it directly.
	 */
	static final String IMPORTS = Paths.get("src/test/resources/site/imports").toAbsolutePath().toString();
	/**
	 * Ready-made arguments shared by the tests. Building LOGS calls logs(), so the folder exists
	 * before any run writes an error file there.
	 */
	static final String PATHS = "companyPref.importPath=" + IMPORTS, LOGS = "companyPref.logsPath=" + logs();

	/** The error files of the imports go to target/, out of the export folders. */
	static String logs() {
		// Relative to the working directory. mkdirs returns false when the folder already exists,
		// and that result is ignored, so repeated runs are fine.
		java.io.File f = new java.io.File("target/site-logs");
		f.mkdirs();
		return f.getAbsolutePath();
	}

	/**
	 * Maps each element through Store.prop and String.valueOf, so numbers become their decimal
	 * text and a null becomes "null". Assertions can then compare plain string lists whatever the
	 * property type. The list order is kept, so those assertions also check the order in which
	 * Store returns the entities.
	 */
	static List<String> names(List<?> l, String prop) {
		return l.stream().map(x -> String.valueOf(Store.prop(x, prop))).collect(Collectors.toList());
	}

	/**
	 * The registry rows of one group for one entity class, looked up by class name. Their
	 * registryEntryOldId values are what most tests compare.
	 */
	static List<RegistryEntry> rows(long groupId, Class<?> c) {
		return RegistryEntryLocalServiceUtil.findByG_CN(groupId, c.getName());
	}

	@Test
	void importSiteImportsOneBackupIntoTheCurrentSite() throws Exception {
		long g = runner.site("Import target").getGroupId();
		// Three load flags are set here (pages, documents, preferences), which is why the progress
		// check below counts three steps and a final one.
		Runner.Step step = run("Import target", PATHS, "companyPref.enabledImportDataSite=true", "backupFolderName=site-a", "loadPages=true",
			"loadDocuments=true", "loadPreferences=true", "redirect=http://localhost/web/import-target", "action:importSite");

		assertEquals("http://localhost/web/import-target", step.call.redirect);
		// The site's importing preference is back to "false" once the run has ended; the stop test
		// checks the same after a stopped import.
		assertEquals("false", runner.prefs().getValue("importing", null));
		assertEquals("100", run("Import target", "resource:progress").body(), "three steps and the final one, all done");
		List<Layout> layouts = Store.find(Layout.class, "groupId", g);
		assertEquals(List.of("Home", "News", "Intranet"), names(layouts, "name"));
		assertEquals(List.of("/home", "/home/news", "/intranet"), names(layouts, "friendlyURL"));
		assertEquals(1L, layouts.get(1).getParentLayoutId(), "News stays under Home");
		assertTrue(layouts.get(2).isPrivateLayout());
		// The old journal content portlet keeps its instance suffix ab12 under the new portlet
		// name in the page's column settings.
		assertTrue(layouts.get(0).getTypeSettings().contains("column-1=com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_ab12"));
		assertFalse(layouts.get(0).getTypeSettings().contains("unknownportlet"), "a portlet with no 7.4 counterpart is dropped");
		// One registry row per imported page, in the same order as the layouts.
		assertEquals(List.of("1", "2", "3"), names(rows(g, Layout.class), "registryEntryOldId"));
		// Looked up by the Home page's plid and the full portlet id, instance suffix included.
		PortletPreferences delta = Store.first(PortletPreferences.class, "plid", layouts.get(0).getPlid(),
			"portletId", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_cd34");
		assertEquals("5", ((javax.portlet.PortletPreferences)Store.prop(delta, "preferences")).getValue("delta", null));
		assertEquals(List.of("Main menu", "Intranet menu"), names(Store.find(SiteNavigationMenu.class, "groupId", g), "name"));
		assertEquals(3, Store.find(SiteNavigationMenuItem.class, "groupId", g).size());
		assertEquals("www.site-a.example", Store.first(VirtualHost.class, "hostname", "www.site-a.example").getHostname());
		assertTrue(Portal.company.getGroup().getTypeSettings().isEmpty(), "the company group is left alone");
		assertTrue(runner.site("Import target").getTypeSettings().contains("language-ids=es_ES,en_US"));
		assertFalse(runner.site("Import target").getTypeSettings().contains("staged"), "staging settings are left out");

		// The imported folder keeps the uuid of the export, and the "Old_ 2019" folder is placed
		// under it.
		DLFolder reports = Store.first(DLFolder.class, "groupId", g, "name", "Reports");
		assertEquals("f-uuid-1", reports.getUuid());
		assertEquals(reports.getFolderId(), Store.first(DLFolder.class, "groupId", g, "name", "Old_ 2019").getParentFolderId());
		DLFileEntry report = Store.first(DLFileEntry.class, "groupId", g, "title", "Report 2020");
		assertEquals(reports.getFolderId(), report.getFolderId());
		assertEquals(List.of("Report 2020", "favicon.ico", "Party", "Stage"), names(Store.find(DLFileEntry.class, "groupId", g), "title"),
			"the file missing from the folder is not imported");
		// Four rows for the four file entries: two documents and two images, each keyed by its old
		// uuid.
		assertEquals(List.of("d-uuid-1", "d-uuid-2", "i-uuid-1", "i-uuid-2"), names(rows(g, DLFileEntry.class), "registryEntryOldId"));
		assertEquals("reports,yearly", Store.prop(Store.first(com.liferay.asset.kernel.model.AssetEntry.class, "classPK", report.getFileEntryId()), "tagNames"));
		assertNull(Store.first(DLFolder.class, "uuid", "d-uuid-3"), "the missing file's uuid is given to no folder");
		assertEquals("party.png", Store.first(DLFileVersion.class, "groupId", g, "title", "Party").getFileName(), "no second extension");
		assertEquals(List.of("Report 2020.txt", "favicon.ico", "party.png", "stage.png"), names(Store.find(DLFileVersion.class, "groupId", g), "fileName"),
			"an empty extension: the MIME type's, else the name's (party.png, favicon.ico: a MIME type of no known extension), added once");

		// the documents, then again with the pages: the folders found leave their uuid to nothing added after them
		String[] documents = {PATHS, "backupFolderName=site-a", "loadDocuments=true", "redirect=http://localhost/x", "action:importSite"};
		// The first run loads documents only. The second run, on the same site, also loads pages,
		// whose icon folder would otherwise claim a uuid already taken by the folders found
		// earlier.
		run("Import again", documents);
		run("Import again", with(new String[] {"loadPages=true"}, documents));
		// The only folder holding f-uuid-2 is the one from the documents, so the folder made for
		// the pages' icons got a new uuid.
		assertEquals(List.of("Old_ 2019"), names(Store.find(DLFolder.class, "groupId", group("Import again"), "uuid", "f-uuid-2"), "name"),
			"the pages' icon folder gets a uuid of its own");

		// a backup folder outside importPath: refused before anything is read, the redirect still sent
		long target2 = runner.site("Import refused").getGroupId();
		// "../site-a" resolves outside importPath, so no layout may appear in this site.
		step = run("Import refused", PATHS, "backupFolderName=../site-a", "loadPages=true", "redirect=http://localhost/x", "action:importSite");
		assertEquals("http://localhost/x", step.call.redirect);
		assertTrue(Store.find(Layout.class, "groupId", target2).isEmpty());
	}

	@Test
	void importSiteReadsTheConfiguredRowsByTheirIndexes() throws Exception {
		// rows 0 and 2, as the configuration saves them once row 1 is removed
		String[] rows = {"siteNavigationMenuConfigIndexes=0,2", "siteNavigationMenuName0=Main", "siteNavigationMenuReplaceName0=Principal",
			"siteNavigationMenuName2=Footer", "siteNavigationMenuReplaceName2=Pie", "themeSettingsConfigIndexes=0,2", "themeSettingKey0=colorA",
			"themeSettingValue0=red", "themeSettingKey2=colorB", "themeSettingValue2=blue"};
		// The row preferences are company-wide, so the finally block blanks them even if the
		// import fails, and later tests do not pick up these menus and theme settings.
		try {
			run("Indexed rows", with(Stream.of(rows).map(r -> "companyPref." + r).toArray(String[]::new), PATHS, "backupFolderName=site-a",
				"loadPages=true", "redirect=http://localhost/x", "action:importSite"));
		}
		finally {
			// replaceAll keeps each key and drops its value, e.g. "siteNavigationMenuName0=Main"
			// becomes "siteNavigationMenuName0=", and the companyPref. prefix is added back before
			// sending.
			run("Indexed rows", with(Stream.of(rows).map(r -> "companyPref." + r.replaceAll("=.*", "=")).toArray(String[]::new), "resource:progress"));
		}
		long g = group("Indexed rows");
		// Main is renamed Principal and Footer is renamed Pie; containsAll lets the site have
		// other menus from the backup too.
		assertTrue(names(Store.find(SiteNavigationMenu.class, "groupId", g), "name").containsAll(List.of("Principal", "Pie")));
		// Theme settings end up in the public layout set (privateLayout false) of the site.
		String settings = Store.first(com.liferay.portal.kernel.model.LayoutSet.class, "groupId", g, "privateLayout", false).getSettings();
		assertTrue(settings.contains("colorA=red") && settings.contains("colorB=blue"), settings);
	}

	@Test
	void importSitesCreatesOneSitePerBackupWithItsParent() throws Exception {
		// No backupFolderName is given: every backup folder under importPath becomes a site, with
		// error files going to target/site-logs.
		Runner.Step step = run("Guest", PATHS, LOGS, "loadPages=true", "action:importSites");

		assertEquals(List.of(), step.errors);
		Group a = Store.first(Group.class, "friendlyURL", "/site-a"), b = Store.first(Group.class, "friendlyURL", "/site-b");
		assertEquals("Site A", a.getName());
		assertEquals(a.getGroupId(), b.getParentGroupId(), "site b's old parent is site-a");
		// The rows sit under the company group, not under a site. "site b" sorts before "site-a"
		// because a space (0x20) comes before a hyphen (0x2D).
		assertEquals(List.of("10190", "10180"), names(rows(Portal.company.getGroupId(), Group.class), "registryEntryOldId"), "folders by name: \"site b\" first");
		assertEquals(List.of("Welcome", "Contact"), names(Store.find(Layout.class, "groupId", b.getGroupId()), "name"));
		assertEquals(3, Store.find(Layout.class, "groupId", a.getGroupId()).size());
		assertEquals("100", run("Guest", "resource:progress").body(), "one step and the final one of each backup");

		// again: the sites are found through the registry, nothing is added twice
		run("Guest", PATHS, LOGS, "loadPages=true", "action:importSites");
		assertEquals(1, Store.find(Group.class, "friendlyURL", "/site-b").size());
		assertEquals(2, Store.find(Layout.class, "groupId", b.getGroupId()).size());
	}

	@Test
	void stopImportSiteEndsARunningImportBetweenPages() throws Exception {
		long g = runner.site("Import stopped").getGroupId();
		// A one-element array, because the anonymous listener can only capture effectively final
		// locals but must hand its result back.
		String[] progress = new String[1];
		// Fires on each layout the import creates, so the stop request arrives after the first
		// page is made and before the second.
		ModelListener<Layout> stopper = new BaseModelListener<Layout>() {
			@Override public Class<?> getModelClass() { return Layout.class; }
			@Override public void onAfterCreate(Layout layout) {
				// Only the first created page triggers the stop; any page made afterwards would
				// return at once.
				if (progress[0] != null) return;
				// The nested run may replace runner.container.current. Restoring it in finally
				// leaves the outer import with the value it had when the page was made.
				var current = runner.container.current;
				try {
					// One nested run sends the progress request and then the stop action; get(0)
					// is the progress answer, taken before the stop.
					progress[0] = runner.run("resource:progress", "action:stopImportSite").get(0).body();
				}
				catch (Exception e) {
					// onAfterCreate cannot throw checked exceptions, so the failure is wrapped and
					// surfaces through the outer import.
					throw new IllegalStateException(e);
				}
				finally {
					runner.container.current = current;
				}
			}
		};
		// The raw cast lets the typed listener go into Store's listener list.
		Store.listeners.add((ModelListener)stopper);
		try {
			run("Import stopped", PATHS, "backupFolderName=site-a", "loadPages=true", "loadPreferences=true", "redirect=http://localhost/x", "action:importSite");
		}
		finally {
			// Removed in finally so that no later test's import is stopped by it.
			Store.listeners.remove(stopper);
		}
		assertEquals("0", progress[0], "no step had ended when the first page was made");
		assertEquals(List.of("Home"), names(Store.find(Layout.class, "groupId", g), "name"), "the import stopped after the first page");
		assertEquals(1, rows(g, Layout.class).size());
		assertEquals("false", runner.prefs().getValue("importing", null));
	}

	@Test
	void saveConfigBackupStoresStructureMappingsAndBuildsMenus() throws Exception {
		long g = runner.site("Config backup").getGroupId();
		// The pages of "site b" are imported first; the menus and custom fields saved below are
		// applied to these layouts.
		run("Config backup", PATHS, "backupFolderName=site b", "loadPages=true", "redirect=http://localhost/x", "action:importSite");
		// The repeated 10501[title] parameter carries two values, stored joined by a comma. 10502
		// gets no templateId parameter and is stored with an empty one.
		Runner.Step step = run("Config backup", "cmd=structures", "structureIds=10501,10502", "10501[templateId]=10601",
			"10501[title]=Title", "10501[title]=Headline", "10501[image]=Picture", "templateIds=10601", "10601[script]=<#-- ftl -->",
			"backupFolderName=site b", "action:saveConfigBackup");

		assertEquals("/tabs/site/config.jsp", step.renderParam("mvcPath"));
		assertEquals("site b", step.renderParam("backupFolderName"));
		var company = Portal.companyPreferences();
		assertEquals("true", company.getValue("10501", null));
		assertEquals("10601", company.getValue("10501[templateId]", null));
		assertEquals("Title,Headline", company.getValue("10501[title]", null));
		assertEquals("", company.getValue("10502[templateId]", null));
		assertEquals("<#-- ftl -->", company.getValue("10601[script]", null));
		// The site's own preferences get a key named after the backup folder, with value true.
		assertEquals("true", runner.prefs().getValue("site b", null));

		// importPath as importSite reads it: here the company's
		run("Config backup", "cmd=menus", "backupFolderName=site b", "site b[select]=backup", "action:saveConfigBackup");
		SiteNavigationMenu footer = Store.first(SiteNavigationMenu.class, "groupId", g, "name", "Footer");
		List<SiteNavigationMenuItem> items = Store.find(SiteNavigationMenuItem.class, "siteNavigationMenuId", footer.getSiteNavigationMenuId());
		assertEquals(2, items.size());
		assertTrue(items.get(0).getTypeSettings().contains("title=Contact"), "the menu keeps the backup's order");
		run("Config backup", "cmd=expandos", "backupFolderName=site b", "site b[select]=backup", "action:saveConfigBackup");
		assertTrue(Store.first(Layout.class, "groupId", g, "name", "Welcome").getTypeSettings().contains("background=/sea.png"), "expando.json of the backup");
		// The custom text is a header line, a blank line, then rows of layoutId|value. The row
		// 2|/wave.png ends up on Contact, as the assertion shows.
		run("Config backup", "cmd=expandos", "backupFolderName=site b", "site b[select]=custom", "site b[layoutCustomFields]=layoutId|background_image\n\n2|/wave.png",
			"action:saveConfigBackup");
		assertEquals("/wave.png", Store.first(Layout.class, "groupId", g, "name", "Contact").getExpandoBridge().getAttribute("background_image"), "the custom fields typed in the form");

		// a folder name escaping importPath: nothing read, nothing stored
		run("Config backup", "cmd=menus", "backupFolderName=../..", "../..[select]=backup", "action:saveConfigBackup");
		assertNull(runner.prefs().getValue("../..", null));
		assertEquals(1, Store.find(SiteNavigationMenu.class, "groupId", g).size());
	}

	/**
	 * Space-separated so the test can split it into separate arguments.
	 */
	static final String CONTENTS = "loadVocabularies=true loadCategories=true loadTags=true loadStructures=true loadTemplates=true loadArticles=true";

	@Test
	void importSiteLoadsGlobalAndSiteContents() throws Exception {
		long g = runner.site("Contents target").getGroupId(), global = Portal.company.getGroupId();
		// A mutable list, so the CONTENTS flags can be inserted at index 2, right after PATHS and
		// LOGS.
		List<String> args = new java.util.ArrayList<>(List.of(PATHS, LOGS, "backupFolderName=site-a", "loadGlobal=true", "loadContents=true",
			"loadAssetLinks=true", "redirect=http://localhost/x", "action:importSite"));
		args.addAll(2, List.of(CONTENTS.split(" ")));
		run("Contents target", args.toArray(new String[0]));

		// Vocabularies, tags and structures of global.json land in the company group, which the
		// test uses as the Global site.
		assertEquals(List.of("Topics"), names(Store.find(AssetVocabulary.class, "groupId", global), "name"), "global.json goes to the Global site");
		assertEquals(List.of("global", "shared"), names(Store.find(AssetTag.class, "groupId", global), "name"));
		assertEquals(List.of("10401"), names(rows(global, DDMStructure.class), "registryEntryOldId"));
		assertEquals(List.of("Sections", "Areas"), names(Store.find(AssetVocabulary.class, "groupId", g), "name"));
		List<AssetCategory> categories = Store.find(AssetCategory.class, "groupId", g);
		assertEquals(List.of("Local news", "News", "North"), names(categories, "name"), "the category of an unknown vocabulary is left out");
		// Local news is listed before its parent News, yet still points to it, so parents are
		// resolved after all categories exist.
		assertEquals(categories.get(1).getCategoryId(), categories.get(0).getParentCategoryId(), "a parent listed later is set afterwards");
		assertEquals("Local news", categories.get(0).getTitle(java.util.Locale.US));
		assertEquals(List.of("8113", "8111", "8112"), names(rows(g, AssetCategory.class), "registryEntryOldId"));
		assertEquals(List.of("events", "press"), names(Store.find(AssetTag.class, "groupId", g), "name"));

		List<DDMStructure> structures = Store.find(DDMStructure.class, "groupId", g);
		assertEquals(List.of("News", "Event"), names(structures, "name"));
		// The field names come back in the order of the backup's definition; List.copyOf fixes
		// that order for comparison.
		assertEquals(List.of("headline", "body"), List.copyOf(structures.get(0).getDDMForm().getDDMFormFieldsMap(true).keySet()));
		assertEquals("string", structures.get(0).getDDMFormField("headline").getDataType());
		assertEquals(List.of("10501", "10502"), names(rows(g, DDMStructure.class), "registryEntryOldId"));
		List<DDMTemplate> templates = Store.find(DDMTemplate.class, "groupId", g);
		assertEquals(List.of("10601", "10602"), names(rows(g, DDMTemplate.class), "registryEntryOldId"), "the template of an unknown structure is left out");
		// The second template is bound to the second structure through its classPK.
		assertEquals(structures.get(1).getStructureId(), templates.get(1).getClassPK());
		assertEquals("<h2>$title.getData()</h2>", templates.get(1).getScript());

		List<JournalArticle> articles = Store.find(JournalArticle.class, "groupId", g);
		assertEquals(List.of("First news", "Fair"), names(articles, "title"), "the article of an unknown structure is left out");
		assertEquals(List.of("12001", "12002"), names(rows(g, JournalArticle.class), "registryEntryOldId"));
		JournalArticle news = articles.get(0);
		assertEquals(structures.get(0).getStructureId(), news.getDDMStructureId());
		assertEquals(templates.get(0).getTemplateKey(), news.getDDMTemplateKey());
		assertTrue(news.getContent().contains("<![CDATA[Opening]]>"));
		DLFileEntry thumb = Store.first(DLFileEntry.class, "groupId", g, "title", "123");
		// The small image is stored as a file entry titled and named "123", and its id is the
		// article's small image id.
		assertEquals(List.of("123", thumb.getFileEntryId()), List.of(thumb.getFileName(), news.getSmallImageId()), "journals/123, a small image of no extension");
		AssetEntry entry = Store.first(AssetEntry.class, "classPK", news.getResourcePrimKey());
		// The first id is a site category (News); the second comes from the Global site, so asset
		// categories are resolved in both groups.
		assertArrayEquals(new long[] {categories.get(1).getCategoryId(), Store.first(AssetCategory.class, "groupId", global, "name", "Culture").getCategoryId()},
			(long[])Store.prop(entry, "categoryIds"), "categories of the site and of the Global site");
		assertEquals(List.of("press", "global"), List.of(entry.getTagNames()));
		long fair = Store.first(AssetEntry.class, "classPK", articles.get(1).getResourcePrimKey()).getEntryId();
		// Only links leaving the two imported articles are kept, written as target entry id and
		// weight. The first article links to Fair with weight 1, and Fair links back with weight
		// 2.
		assertEquals(List.of(fair + ":1", entry.getEntryId() + ":2"), Store.find(com.liferay.asset.link.model.AssetLink.class).stream()
			.filter(l -> l.getEntryId1() == entry.getEntryId() || l.getEntryId1() == fair).map(l -> l.getEntryId2() + ":" + l.getWeight())
			.collect(Collectors.toList()), "both links of assetlinks.json, not the one to an entry never imported");

		// Only deleteAssetLinks is set, so progress counts that one step and the final one; get(1)
		// is the progress answer.
		assertEquals("100", steps("Contents target", "backupFolderName=site-a", "deleteAssetLinks=true", "redirect=http://localhost/x", "action:importSite",
			"resource:progress").get(1).body(), "the delete step and the final one");
	}

	@Test
	void importStructuresBackupsImportsStructuresAndTemplatesWithTheSavedScripts() throws Exception {
		long g = runner.site("Structures target").getGroupId();
		String progress;
		try {
			// 10601 has an empty saved script and 10602 an FTL one, with
			// updateTemplatesLanguage=ftl. Both backups are listed in entryIds, separated by a
			// comma.
			run("Structures target", PATHS, LOGS, "companyPref.10601[script]=", "companyPref.10602[script]=<#-- ftl -->${title.getData()}", "companyPref.updateTemplatesLanguage=ftl",
				"entryIds=site-a,site b", "loadContents=true", "loadStructures=true", "loadTemplates=true", "action:importStructuresBackups");
		}
		finally {
			// Progress is read in the same run that blanks the preferences, so it is taken even
			// when the import throws.
			progress = run("Structures target", "companyPref.10602[script]=", "companyPref.updateTemplatesLanguage=", "resource:progress").body();
		}
		assertEquals("100", progress, "both backups, \"site b\" too, to their final step");
		assertEquals(List.of("News", "Event"), names(Store.find(DDMStructure.class, "groupId", g), "name"));
		DDMTemplate event = Store.first(DDMTemplate.class, "groupId", g, "name", "Event");
		// Event's template gets the saved script and the new language. News, whose saved script is
		// empty, keeps its template language vm.
		assertEquals("<#-- ftl -->${title.getData()}", event.getScript(), "the script saved by saveConfigBackup");
		assertEquals("ftl", event.getLanguage());
		assertEquals("vm", Store.first(DDMTemplate.class, "groupId", g, "name", "News").getLanguage());
		assertEquals(2, rows(g, DDMTemplate.class).size());
		assertTrue(Store.find(JournalArticle.class, "groupId", g).isEmpty(), "only structures and templates");
		assertTrue(Store.find(AssetVocabulary.class, "groupId", g).isEmpty());
	}

	@Test
	void generateDefaultContentsGivesEachStructureItsDefaultContent() throws Exception {
		long g = runner.site("Defaults").getGroupId();
		run("Defaults", PATHS, "entryIds=site-a", "loadContents=true", "loadStructures=true", "action:importStructuresBackups");
		DDMStructure news = Store.first(DDMStructure.class, "groupId", g, "name", "News");
		// Without update=true the action only returns to the tools view.
		Runner.Step step = run("Defaults", "action:generateDefaultContents");
		assertEquals("tools", step.renderParam("navigation"));
		assertTrue(Store.find(JournalArticle.class, "groupId", g).isEmpty(), "without update nothing is made");

		// With a structureId, only that structure gets its default article.
		run("Defaults", "structureId=" + news.getStructureId(), "update=true", "action:generateDefaultContents");
		JournalArticle article = Store.first(JournalArticle.class, "groupId", g);
		assertEquals(1, Store.find(JournalArticle.class, "groupId", g).size());
		// The default article is tied to the structure through classNameId and classPK rather than
		// being an ordinary web content article.
		assertEquals(Portal.classNameId(DDMStructure.class.getName()), article.getClassNameId());
		assertEquals(news.getStructureId(), article.getClassPK());
		assertEquals("News", article.getTitle(java.util.Locale.US));
		// Each field appears with an empty value for en_US.
		assertTrue(article.getContent().contains("name=\"headline\" type=\"text\"><dynamic-content language-id=\"en_US\"><![CDATA[]]>"));
		assertTrue(article.getContent().contains("name=\"body\""));

		// Two runs without a structureId cover every structure. News already has its article, so
		// only Event gets one, and the second run adds nothing.
		run("Defaults", "update=true", "action:generateDefaultContents");
		run("Defaults", "update=true", "action:generateDefaultContents");
		assertEquals(List.of("News", "Event"), names(Store.find(JournalArticle.class, "groupId", g), "title"), "one per structure, made once");
	}

	@Test
	void importSiteLoadsUsersTheirRolesAndCustomFields() throws Exception {
		long g = runner.site("Users target").getGroupId();
		// loadBuildExpandos creates the custom field columns and loadExpandos fills in their
		// values.
		run("Users target", PATHS, LOGS, "backupFolderName=site-a", "loadUsers=true", "loadBuildExpandos=true", "loadExpandos=true", "redirect=http://localhost/x",
			"action:importSite");

		User ana = Store.first(User.class, "emailAddress", "ana@site-a.example"), luis = Store.first(User.class, "emailAddress", "luis@site-a.example");
		assertEquals("ana", ana.getScreenName());
		assertEquals("Luis", luis.getLastName(), "a blank last name takes the first name");
		assertArrayEquals(new long[] {g}, (long[])Store.prop(luis, "groupIds"), "a member of the site");
		assertNull(Store.first(User.class, "screenName", "olduser"), "an address of liferay.com is not imported");
		assertEquals(List.of("2001", "2003"), names(rows(g, User.class), "registryEntryOldId"), "one row for the user in both files");
		Role editor = Store.first(Role.class, "name", "Site Editor"), reviewer = Store.first(Role.class, "name", "Reviewer");
		assertEquals(List.of("3001", "3002"), names(rows(g, Role.class), "registryEntryOldId"));
		// names returns strings, so the user ids are parsed back to Long before comparing with
		// getUserId().
		assertEquals(List.of(ana.getUserId(), luis.getUserId()), names(Store.find(UserGroupRole.class, "groupId", g, "roleId", editor.getRoleId()), "userId")
			.stream().map(Long::valueOf).collect(Collectors.toList()));
		assertTrue(luis.getRoles().contains(reviewer), "portal role of luis; the role of an unknown user is skipped");
		assertFalse(ana.getRoles().contains(reviewer));
		// For each class, the expected column names of its default expando table in the company,
		// in creation order.
		java.util.Map.<Class<?>, List<String>>of(User.class, List.of("phone", "office"), JournalArticle.class, List.of("source")).forEach((c, columns) -> assertEquals(columns, names(Store.find(
			com.liferay.expando.kernel.model.ExpandoColumn.class, "tableId", ExpandoTableLocalServiceUtil.fetchDefaultTable(Portal.company.getCompanyId(), c.getName()).getTableId()),
			"name"), "portal/expandos.json"));
		assertEquals(java.util.Map.of("phone", "555-0101", "office", "South"), ana.getExpandoBridge().getAttributes());
		assertEquals(java.util.Map.of("phone", "555-0103"), luis.getExpandoBridge().getAttributes(), "a value of no custom field is left out");
	}

	@Test
	void importSiteDeletesAllTheSiteBeforeItsImport() throws Exception {
		long g = runner.site("Deleted first").getGroupId();
		String[] args = {PATHS, LOGS, "backupFolderName=site-a", "redirect=http://localhost/x", "action:importSite", "resource:progress"};
		Class<?>[] deleted = {DLFileEntry.class, JournalArticle.class};
		Class<?>[] customized = {User.class, JournalArticle.class};
		// the users of another test's import would be found by their address and made no members of this site
		Stream.of("ana", "luis").map(n -> Store.first(User.class, "emailAddress", n + "@site-a.example")).forEach(Store::remove);
		// loadAll first fills the site with users, documents, articles and custom values, so the
		// delete run has something to remove.
		run("Deleted first", with(new String[] {"loadAll=true"}, args));
		assertEquals(2, UserLocalServiceUtil.getGroupUsers(g).size());
		// deleteAllSite together with loadPages; get(1) is the progress answer.
		String progress = steps("Deleted first", with(new String[] {"deleteAllSite=true", "loadPages=true"}, args)).get(1).body();

		assertEquals("100", progress, "the eight delete steps, the pages and the final one");
		for (Class<?> c : deleted) assertEquals(List.of(), Store.find(c, "groupId", g), c.getSimpleName());
		// ExpandoValue rows are looked up by class name id only, so custom values of users and
		// articles are gone company-wide, not just in this site.
		for (Class<?> c : customized) assertEquals(List.of(), Store.find(ExpandoValue.class, "classNameId", Portal.classNameId(c.getName())), c.getSimpleName());
		assertEquals(List.of(), UserLocalServiceUtil.getGroupUsers(g));
		assertEquals(List.of("Home", "News", "Intranet"), names(Store.find(Layout.class, "groupId", g), "name"), "the pages, once");
	}

	@Test
	void importSiteLoadsBlogsAndCalendarEvents(@TempDir Path errorLogs) throws Exception {
		long g = runner.site("Blogs target").getGroupId();
		String[] args = {PATHS, LOGS, "backupFolderName=site-a", "loadContents=true", "loadBlogs=true", "loadCalendarBookings=true", "redirect=http://localhost/x",
			"action:importSite"};
		// The same arguments are sent again below to check that nothing is imported twice.
		run("Blogs target", args);

		List<BlogsEntry> blogs = Store.find(BlogsEntry.class, "groupId", g);
		assertEquals(List.of("Opening day", "Summer hours"), names(blogs, "title"), "the entry whose image is missing comes without it");
		assertFalse(blogs.get(1).isSmallImage());
		assertEquals(List.of("13001", "13002"), names(rows(g, BlogsEntry.class), "registryEntryOldId"));
		// The asset entry of the first blog entry, found by class and entry id.
		AssetEntry opening = asset(BlogsEntry.class, blogs.get(0).getEntryId());
		assertEquals(3.0, opening.getPriority(), "the priority of expando.json");
		assertEquals("press", Store.prop(opening, "tagNames"));

		com.liferay.calendar.model.Calendar calendar = Store.first(com.liferay.calendar.model.Calendar.class, "groupId", g);
		assertTrue(calendar.isDefaultCalendar());
		List<CalendarBooking> events = Store.find(CalendarBooking.class, "groupId", g);
		assertEquals(List.of("Book fair", "Holiday"), names(events, "title"));
		assertEquals(List.of(calendar.getCalendarId(), calendar.getCalendarId()), List.of(events.get(0).getCalendarId(), events.get(1).getCalendarId()));
		assertEquals("RRULE:FREQ=WEEKLY;COUNT=3;INTERVAL=2;BYDAY=TU,TH", events.get(0).getRecurrence(), "the old recurrence, converted");
		// 2 h × 3,600,000 ms + 30 min × 60,000 ms = 9,000,000 ms.
		assertEquals(events.get(0).getStartTime() + 9000000L, events.get(0).getEndTime(), "2 h 30 min");
		assertEquals("", events.get(1).getRecurrence());
		// One day is 86,400,000 ms, and the end is that minus one.
		assertEquals(events.get(1).getStartTime() + 86399999L, events.get(1).getEndTime(), "a whole day ends a millisecond before the next");
		assertEquals(List.of("14001", "14002"), names(rows(g, CalendarBooking.class), "registryEntryOldId"));
		CalendarData data = CalendarDataLocalServiceUtil.getByCalendarBookingId(events.get(0).getCalendarBookingId());
		assertEquals(List.of("Main St 1", "Fair grounds", "40.41"), List.of(data.getAddress(), Store.prop(data, "addressName"), Store.prop(data, "latitude")));
		// Only the first event carries address data; the second has none.
		assertNull(CalendarDataLocalServiceUtil.getByCalendarBookingId(events.get(1).getCalendarBookingId()));

		// again: found through the registry, nothing is added twice
		run("Blogs target", args);
		assertEquals(2, Store.find(BlogsEntry.class, "groupId", g).size());
		assertEquals(2, Store.find(CalendarBooking.class, "groupId", g).size());

		// a blogs structure that is not there: each entry is an import error, and the errors are written
		try {
			// Blogs structure id 404 is not in the store, so each blog entry fails, and error
			// files go to the temporary folder instead of target/site-logs.
			run("Blogs target", PATHS, "companyPref.logsPath=" + errorLogs, "companyPref.blogsStructureId=404", "backupFolderName=site-a", "loadContents=true", "loadBlogs=true",
				"redirect=http://localhost/x", "action:importSite");
		}
		finally {
			// Blanks the structure id and points logsPath back to target/site-logs.
			run("Blogs target", "companyPref.blogsStructureId=", LOGS, "resource:progress");
		}
		// The error file written for site-a names the entry that failed.
		assertTrue(WordpressImportTest.errors(errorLogs, "site-a").contains("Opening day"));
	}

	@Test
	void importSiteLoadsTheCalendarsAndBookingsOfLiferay62() throws Exception {
		long g = runner.site("Calendars target").getGroupId();
		try {
			// liferayVersion=liferay62 makes the calendar import read calendars and bookings in
			// the 6.2 layout.
			run("Calendars target", PATHS, LOGS, "companyPref.liferayVersion=liferay62", "backupFolderName=site-a", "loadContents=true",
				"loadCalendarBookings=true", "redirect=http://localhost/x", "action:importSite");
		}
		finally {
			// Set back to liferay61 in finally so later tests don't read the 6.2 layout.
			run("Calendars target", "companyPref.liferayVersion=liferay61", "resource:progress");
		}
		List<com.liferay.calendar.model.Calendar> calendars = Store.find(com.liferay.calendar.model.Calendar.class, "groupId", g);
		assertEquals(2, calendars.size(), "the default calendar and the site's; a user's calendar is left out");
		assertTrue(calendars.get(0).isDefaultCalendar());
		assertEquals("Agenda", calendars.get(1).getName(Locale.US));
		assertEquals(List.of("15001"), names(rows(g, com.liferay.calendar.model.Calendar.class), "registryEntryOldId"));
		List<CalendarBooking> bookings = Store.find(CalendarBooking.class, "groupId", g);
		assertEquals(List.of("Concert"), names(bookings, "title"), "the booking of a calendar never imported is left out");
		// The booking goes into the imported Agenda calendar, not into the default one.
		assertEquals(calendars.get(1).getCalendarId(), bookings.get(0).getCalendarId());
		assertEquals("RRULE:FREQ=DAILY;COUNT=2;INTERVAL=1", bookings.get(0).getRecurrence());
		CalendarData data = CalendarDataLocalServiceUtil.getByCalendarBookingId(bookings.get(0).getCalendarBookingId());
		assertEquals(List.of("Park Ave 2", "City park", "-3.69"), List.of(data.getAddress(), Store.prop(data, "addressName"), Store.prop(data, "longitude")));
	}

	@Test
	void importSiteLoadsThePortletsData() throws Exception {
		long g = runner.site("Portlets target").getGroupId();
		// The preference keys are kept in an array so the same names can be given values and then
		// blanked.
		String[] prefs = {"companyPref.streetMapPointStructureId", "companyPref.streetMapPolylineStructureId", "companyPref.contractsStructureId"};
		String[] args = {PATHS, prefs[0] + "=96001", prefs[1] + "=96002", prefs[2] + "=96003", "backupFolderName=site-a", "loadPortletsData=true",
			"companyPref.dateFormat=MMddyyHHmmss", // the users' date format, not the contracts'
			"loadPortletsDataStreetmap=true", "loadPortletsDataContracts=true", "loadPortletsDataContact=true", "redirect=http://localhost/x", "action:importSite"};
		// A separate error folder for the second run, so it holds only that run's errors.
		java.io.File again = java.nio.file.Files.createTempDirectory("again").toFile();
		try {
			// The first run also seeds data from portlets-seed.json and writes its errors to
			// target/site-logs.
			run("Portlets target", with(new String[] {"seed:src/test/resources/site/portlets-seed.json", LOGS}, args));
			run("Portlets target", with(new String[] {"companyPref.logsPath=" + again}, args));
		}
		finally {
			// Blanks the three structure ids; dateFormat is reset separately through the company
			// preferences.
			run("Portlets target", prefs[0] + "=", prefs[1] + "=", prefs[2] + "=", LOGS, "resource:progress");
			Portal.companyPreferences().reset("dateFormat");
		}
		// The second run's folder is read through its first file only.
		String errors = new String(java.nio.file.Files.readAllBytes(again.listFiles()[0].toPath()));
		assertFalse(errors.contains("contractingAuthorityId"), "again: the authority imported before is found " + errors);
		assertEquals(List.of("Street map", "Routes", "Perfil de contratante :: Organo Contratante", "Perfil de contratante :: Tipos",
			"Perfil de contratante :: Procedimientos"), names(Store.find(AssetVocabulary.class, "groupId", g), "name"));
		AssetCategory museums = Store.first(AssetCategory.class, "groupId", g, "name", "Museums");
		assertNull(Store.first(AssetCategory.class, "groupId", g, "name", "Lost"), "the category of an unknown vocabulary is left out");
		assertEquals("ff0000", Store.first(AssetCategoryProperty.class, "categoryId", museums.getCategoryId(), "key", "color").getValue(), "its colour");
		List<JournalArticle> articles = Store.find(JournalArticle.class, "groupId", g);
		assertEquals(List.of("City museum", "Art gallery", "River path", "New library", "Cleaning"), names(articles, "title"),
			"the point of a category left out and the deleted contract are not imported");
		// Two points, one polyline and two contracts, each with the structure id given in the
		// arguments.
		assertEquals(List.of(96001L, 96001L, 96002L, 96003L, 96003L), articles.stream().map(JournalArticle::getDDMStructureId).collect(Collectors.toList()));
		assertTrue(articles.get(0).getContent().contains("<![CDATA[40.41]]>"));
		// The display date of the contract is read with dateFormatBBDD, not with the dateFormat
		// set above.
		assertEquals(java.time.Instant.parse("2020-03-01T09:00:00Z"), articles.get(3).getDisplayDate().toInstant(), "publishWebDate read with dateFormatBBDD");
		assertArrayEquals(new long[] {museums.getCategoryId()}, (long[])Store.prop(Store.first(AssetEntry.class, "classPK", articles.get(1).getResourcePrimKey()), "categoryIds"));
		long[] library = (long[])Store.prop(Store.first(AssetEntry.class, "classPK", articles.get(3).getResourcePrimKey()), "categoryIds");
		assertEquals(List.of("Town council", "Works", "Open"), java.util.Arrays.stream(library).mapToObj(id -> Store.get(AssetCategory.class, id).getName())
			.collect(Collectors.toList()), "the authority, type and procedure of the contract");
		assertEquals(List.of("821", "822", "831", "perfil_881", "perfil_882"), names(rows(g, JournalArticle.class), "registryEntryOldId"));
		// The third vocabulary row belongs to "Perfil de contratante :: Tipos" and points to that
		// vocabulary.
		RegistryEntry types = rows(g, AssetVocabulary.class).get(2);
		assertEquals(Store.first(AssetVocabulary.class, "groupId", g, "name", "Perfil de contratante :: Tipos").getVocabularyId(), types.getRegistryEntryClassPK());
		assertNotEquals(AssetVocabulary.class.getName(), Store.prop(types, "registryEntryUuid"));

		List<RegistryEntry> consults = rows(g, as.asac.contact.model.Consult.class);
		assertEquals(List.of("consult901", "suggestion911"), names(consults, "registryEntryOldId"), "the consult with an unreadable date is left out");
		assertNotNull(as.asac.contact.service.ConsultLocalServiceUtil.fetchConsult(consults.get(1).getRegistryEntryClassPK()));
	}

	@Test
	void importStreetmapImportsTheToolsFormPayloadsOfTheOldSite() throws Exception {
		// definition closes the JSON-like object opened by each structure literal below and gives
		// it one text field.
		String site = "Street map", definition = ",definition:{availableLanguageIds:[en_US],defaultLanguageId:en_US,fields:[{name:name,type:text,dataType:string}]}}";
		// add returns the new entity's id, used below as a template's classPK and in the form
		// fields.
		long g = group(site), point = add(site, DDMStructure.class, "{structureKey:SMPOINT" + definition), polyline = add(site, DDMStructure.class, "{structureKey:SMLINE" + definition);
		add(site, DDMTemplate.class, "{templateKey:SMPOINT-FTL,classPK:" + point + "}");
		add(site, DDMTemplate.class, "{templateKey:SMLINE-FTL,classPK:" + polyline + "}");
		// streetMapGroupId picks the old site's entries in the payloads; a category with no colour
		// of its own gets cc00cc.
		String[] form = {"pref.scopePreferences=true", "streetMapGroupId=10180", "streetMapPointStructureId=" + point, "streetMapPolylineStructureId=" + polyline,
			"streetMapCategoryDefaultColor=cc00cc", "streetMapCategoryDefaultImage="};
		String[][] payloads = {{"Vocabularies", "vocabulary"}, {"Categories", "category"}, {"Points", "point"}, {"Polylines", "polyline"}};
		for (String[] payload : payloads) {
			// Each payload wraps a backup file under its key, e.g.
			// streetMapPoints={"point":<contents of portlet_data_streetmap_point.json>}.
			form = with(form, "streetMap" + payload[0] + "={\"" + payload[1] + "\":" + java.nio.file.Files.readString(Paths.get(IMPORTS, "site-a/portlets/portlet_data_streetmap_" + payload[1] + ".json")) + "}");
		}
		List<String> ids = null;
		// The first pass imports; the second, with streetMapDelete=true, deletes and imports
		// again. Both must end with the same entities.
		for (String delete : new String[] {"false", "true"}) {
			Runner.Step step = run(site, with(form, "streetMapDelete=" + delete, "action:importStreetmap"));
			assertProcessed(step);
			assertEquals("tools", step.renderParam("navigation"));
			assertEquals(List.of("Street map", "Routes"), names(Store.find(AssetVocabulary.class, "groupId", g), "name"), "the old site's group id picks its entries");
			List<AssetCategory> categories = Store.find(AssetCategory.class, "groupId", g);
			assertEquals(List.of("Museums", "Cycling"), names(categories, "name"));
			assertEquals(List.of("ff0000", "cc00cc"), categories.stream().map(c -> Store.first(AssetCategoryProperty.class, "categoryId", c.getCategoryId(), "key", "color").getValue())
				.collect(Collectors.toList()), "the form's colour for a category without one");
			List<JournalArticle> articles = Store.find(JournalArticle.class, "groupId", g);
			assertEquals(List.of("City museum", "Art gallery", "River path"), names(articles, "title"), delete + ": imported once");
			assertEquals(List.of(point, point, polyline), articles.stream().map(JournalArticle::getDDMStructureId).collect(Collectors.toList()));
			// Vocabularies and categories get prefixed old ids, while articles keep their bare old
			// ids.
			assertEquals(List.of("streetmapVocabulary801", "streetmapVocabulary802", "streetmapCategory811", "streetmapCategory812", "821", "822", "831"),
				names(RegistryEntryLocalServiceUtil.findByGroupId(g), "registryEntryOldId"));
			// Java evaluates the arguments left to right, so the old ids are compared before being
			// replaced. The first pass compares null with the new list; the second compares the
			// first pass's ids with the re-imported ones.
			assertNotEquals(ids, ids = names(articles, "id"), "streetMapDelete deletes and imports again");
		}
		// The error is logged and the step is still processed, leaving the three articles in
		// place.
		assertProcessed(run(site, "streetMapGroupId=10180", "streetMapVocabularies=not json", "action:importStreetmap"));
		assertEquals(3, Store.find(JournalArticle.class, "groupId", g).size(), "a payload that is not JSON is logged");

		// a point linking an article of the old site, imported into this site before: found through this site's registry
		long linked = add(site, DDMStructure.class, "{structureKey:SMLINKED" + definition.replace("fields:[", "fields:[{name:journalArticleUuid,type:text,dataType:string},"));
		add(site, DDMTemplate.class, "{templateKey:SMLINKED-FTL,classPK:" + linked + "}");
		JournalArticle hours = Store.get(JournalArticle.class, add(site, JournalArticle.class, "{articleId:HOURS,version:1.0,resourcePrimKey:" + Store.id() + "}"));
		// Registers HOURS under old id 12003 with old uuid old-hours-uuid, as a previous import
		// would.
		row(g, "12003", hours.getArticleId(), hours.getId(), hours.getUuid(), JournalArticle.class, "uuid=old-hours-uuid");
		// The point refers to the old uuid, which is resolved through the row above.
		assertProcessed(run(site, "streetMapGroupId=10180", "streetMapPointStructureId=" + linked, "streetMapPoints={\"point\":[{\"pointId\":824,\"categoryId\":811,"
			+ "\"groupId\":10180,\"name\":\"Library\",\"journalArticleUuid\":\"old-hours-uuid\"}]}", "action:importStreetmap"));
		assertTrue(Store.first(JournalArticle.class, "groupId", g, "title", "Library").getContent().contains("\"uuid\":\"" + hours.getUuid() + "\""), "the new article's reference");
	}

	@Test
	void importSiteParentsAPrivatePageUnderItsPrivateParentAndKeepsItsTheme() throws Exception {
		// site/private, out of importSites' way: a private page before its private parent, a private page of a public page's layoutId, with a theme of the backup and a portlet added to every page
		long g = group("Private pages");
		// importPath points to site/private. One portlet-add row (index 0) adds the journal
		// content portlet to every imported page.
		run("Private pages", "pref.scopePreferences=true", "pref.importPath=" + Paths.get("src/test/resources/site/private").toAbsolutePath(), "pref.logsPath=" + logs(),
			"pref.layoutAddPortletsConfigIndexes=0", "pref.layoutAddPortletId0=com_liferay_journal_content_web_portlet_JournalContentPortlet", "backupFolderName=site-c",
			"loadPages=true", "redirect=http://localhost/x", "action:importSite");

		Layout staff = Store.first(Layout.class, "groupId", g, "name", "Staff");
		Layout members = Store.first(Layout.class, "groupId", g, "name", "Members");
		// Members shares a layoutId with the public Home yet stays private, so public and private
		// layoutIds are kept apart.
		assertTrue(members.isPrivateLayout() && !Store.first(Layout.class, "groupId", g, "name", "Home").isPrivateLayout(), "a private page of the public Home's layoutId");
		assertEquals(members.getPlid(), staff.getParentPlid(), "the private parent, imported after it");
		// The backup's theme is kept even though the page settings were changed by adding the
		// portlet.
		assertEquals("ocean_WAR_ocean", staff.getThemeId(), "the backup's theme stays once the portlet is added");
	}

}
