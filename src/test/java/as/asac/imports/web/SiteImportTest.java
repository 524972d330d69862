package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.portlet.ImportsWebPortlet;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.VirtualHost;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.model.SiteNavigationMenuItem;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Portal;
import standin.Runner;
import standin.Store;

/** The old Liferay site import (issue 5) on the export folders under src/test/resources/site/imports. */
class SiteImportTest extends JobTest {

	static final String IMPORTS = Paths.get("src/test/resources/site/imports").toAbsolutePath().toString();
	static final String PATHS = "companyPref.importPath=" + IMPORTS, LOGS = "companyPref.logsPath=" + logs();

	/** The error files of the imports go to target/, out of the export folders. */
	static String logs() {
		java.io.File f = new java.io.File("target/site-logs");
		f.mkdirs();
		return f.getAbsolutePath();
	}

	static List<String> names(List<?> l, String prop) {
		return l.stream().map(x -> String.valueOf(Store.prop(x, prop))).collect(Collectors.toList());
	}

	static List<RegistryEntry> rows(long groupId, Class<?> c) {
		return RegistryEntryLocalServiceUtil.findByG_CN(groupId, c.getName());
	}

	@Test
	void importSiteImportsOneBackupIntoTheCurrentSite() throws Exception {
		long g = runner.site("Import target").getGroupId();
		Runner.Step step = run("Import target", PATHS, "companyPref.enabledImportDataSite=true", "backupFolderName=site-a", "loadPages=true",
			"loadDocuments=true", "loadPreferences=true", "redirect=http://localhost/web/import-target", "action:importSite");

		assertEquals("http://localhost/web/import-target", step.call.redirect);
		assertEquals("false", runner.prefs().getValue("importing", null));
		List<Layout> layouts = Store.find(Layout.class, "groupId", g);
		assertEquals(List.of("Home", "News", "Intranet"), names(layouts, "name"));
		assertEquals(List.of("/home", "/home/news", "/intranet"), names(layouts, "friendlyURL"));
		assertEquals(1L, layouts.get(1).getParentLayoutId(), "News stays under Home");
		assertTrue(layouts.get(2).isPrivateLayout());
		assertTrue(layouts.get(0).getTypeSettings().contains("column-1=com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_ab12"));
		assertFalse(layouts.get(0).getTypeSettings().contains("unknownportlet"), "a portlet with no 7.4 counterpart is dropped");
		assertEquals(List.of("1", "2", "3"), names(rows(g, Layout.class), "registryEntryOldId"));
		PortletPreferences delta = Store.first(PortletPreferences.class, "plid", layouts.get(0).getPlid(),
			"portletId", "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_cd34");
		assertEquals("5", ((javax.portlet.PortletPreferences)Store.prop(delta, "preferences")).getValue("delta", null));
		assertEquals(List.of("Main menu", "Intranet menu"), names(Store.find(SiteNavigationMenu.class, "groupId", g), "name"));
		assertEquals(3, Store.find(SiteNavigationMenuItem.class, "groupId", g).size());
		assertEquals("www.site-a.example", Store.first(VirtualHost.class, "hostname", "www.site-a.example").getHostname());
		assertTrue(Portal.company.getGroup().getTypeSettings().isEmpty(), "the company group is left alone");
		assertTrue(runner.site("Import target").getTypeSettings().contains("language-ids=es_ES,en_US"));
		assertFalse(runner.site("Import target").getTypeSettings().contains("staged"), "staging settings are left out");

		DLFolder reports = Store.first(DLFolder.class, "groupId", g, "name", "Reports");
		assertEquals("f-uuid-1", reports.getUuid());
		assertEquals(reports.getFolderId(), Store.first(DLFolder.class, "groupId", g, "name", "Old_ 2019").getParentFolderId());
		DLFileEntry report = Store.first(DLFileEntry.class, "groupId", g, "title", "Report 2020");
		assertEquals(reports.getFolderId(), report.getFolderId());
		assertEquals(List.of("Report 2020", "favicon.ico", "Party", "Stage"), names(Store.find(DLFileEntry.class, "groupId", g), "title"),
			"the file missing from the folder is not imported");
		assertEquals(List.of("d-uuid-1", "d-uuid-2", "i-uuid-1", "i-uuid-2"), names(rows(g, DLFileEntry.class), "registryEntryOldId"));
		assertEquals("reports,yearly", Store.prop(Store.first(com.liferay.asset.kernel.model.AssetEntry.class, "classPK", report.getFileEntryId()), "tagNames"));

		// a backup folder outside importPath: refused before anything is read, the redirect still sent
		long target2 = runner.site("Import refused").getGroupId();
		step = run("Import refused", PATHS, "backupFolderName=../site-a", "loadPages=true", "redirect=http://localhost/x", "action:importSite");
		assertEquals("http://localhost/x", step.call.redirect);
		assertTrue(Store.find(Layout.class, "groupId", target2).isEmpty());
	}

	@Test
	void importSitesCreatesOneSitePerBackupWithItsParent() throws Exception {
		Runner.Step step = run("Guest", PATHS, LOGS, "loadPages=true", "action:importSites");

		assertEquals(List.of(), step.errors);
		Group a = Store.first(Group.class, "friendlyURL", "/site-a"), b = Store.first(Group.class, "friendlyURL", "/site-b");
		assertEquals("Site A", a.getName());
		assertEquals(a.getGroupId(), b.getParentGroupId(), "site-b's old parent is site-a");
		assertEquals(List.of("10180", "10190"), names(rows(Portal.company.getGroupId(), Group.class), "registryEntryOldId"));
		assertEquals(List.of("Welcome", "Contact"), names(Store.find(Layout.class, "groupId", b.getGroupId()), "name"));
		assertEquals(3, Store.find(Layout.class, "groupId", a.getGroupId()).size());
		assertEquals(String.valueOf(ImportsWebPortlet.tasksPercentage), run("Guest", "resource:progress").body());
		assertTrue(ImportsWebPortlet.tasksPercentage >= 100);

		// again: the sites are found through the registry, nothing is added twice
		run("Guest", PATHS, LOGS, "loadPages=true", "action:importSites");
		assertEquals(1, Store.find(Group.class, "friendlyURL", "/site-b").size());
		assertEquals(2, Store.find(Layout.class, "groupId", b.getGroupId()).size());
	}

	@Test
	void stopImportSiteEndsARunningImportBetweenPages() throws Exception {
		long g = runner.site("Import stopped").getGroupId();
		String[] progress = new String[1];
		ModelListener<Layout> stopper = new BaseModelListener<Layout>() {
			@Override public Class<?> getModelClass() { return Layout.class; }
			@Override public void onAfterCreate(Layout layout) {
				if (progress[0] != null) return;
				var current = runner.container.current;
				try {
					progress[0] = runner.run("resource:progress", "action:stopImportSite").get(0).body();
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
				finally {
					runner.container.current = current;
				}
			}
		};
		Store.listeners.add((ModelListener)stopper);
		try {
			run("Import stopped", PATHS, "backupFolderName=site-a", "loadPages=true", "loadPreferences=true", "redirect=http://localhost/x", "action:importSite");
		}
		finally {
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
		run("Config backup", PATHS, "backupFolderName=site-b", "loadPages=true", "redirect=http://localhost/x", "action:importSite");
		Runner.Step step = run("Config backup", "pref.importPath=" + IMPORTS, "cmd=structures", "structureIds=10501,10502", "10501[templateId]=10601",
			"10501[title]=Title", "10501[title]=Headline", "10501[image]=Picture", "templateIds=10601", "10601[script]=<#-- ftl -->",
			"backupFolderName=site-b", "action:saveConfigBackup");

		assertEquals("/tabs/site/config.jsp", step.renderParam("mvcPath"));
		assertEquals("site-b", step.renderParam("backupFolderName"));
		var company = Portal.companyPreferences();
		assertEquals("true", company.getValue("10501", null));
		assertEquals("10601", company.getValue("10501[templateId]", null));
		assertEquals("Title,Headline", company.getValue("10501[title]", null));
		assertEquals("", company.getValue("10502[templateId]", null));
		assertEquals("<#-- ftl -->", company.getValue("10601[script]", null));
		assertEquals("true", runner.prefs().getValue("site-b", null));

		run("Config backup", "cmd=menus", "backupFolderName=site-b", "site-b[select]=backup", "action:saveConfigBackup");
		SiteNavigationMenu footer = Store.first(SiteNavigationMenu.class, "groupId", g, "name", "Footer");
		List<SiteNavigationMenuItem> items = Store.find(SiteNavigationMenuItem.class, "siteNavigationMenuId", footer.getSiteNavigationMenuId());
		assertEquals(2, items.size());
		assertTrue(items.get(0).getTypeSettings().contains("title=Contact"), "the menu keeps the backup's order");

		// a folder name escaping importPath: nothing read, nothing stored
		run("Config backup", "cmd=menus", "backupFolderName=../..", "../..[select]=backup", "action:saveConfigBackup");
		assertNull(runner.prefs().getValue("../..", null));
		assertEquals(1, Store.find(SiteNavigationMenu.class, "groupId", g).size());
	}

}
