/*
 * Checks the article import and the page relationship import against a site that a seed file under
 * the test resources builds. articles() seeds the site and imports the articles once per JVM and
 * caches that step, so every test shares one site, its articles and its registry rows, whichever
 * test runs first. Imported articles are reached through their registry rows, which map an old id
 * to the article's primary key; pages are reached by friendly URL. Both are then checked through
 * Store and the portal services.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.journal.model.JournalArticle;
import com.liferay.layout.seo.model.LayoutSEOEntry;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Runner;
import standin.Store;

/** importJoomla: the articles of a Joomla export (JSON), then their pages (XLSX), on what portal.json seeds. */
class JoomlaTest extends JobTest {

	/**
	 * DIR is a relative path, so it resolves against the working directory the tests run in.
	 */
	static final String DIR = "src/test/resources/joomla/", SITE = "Joomla";
	/**
	 * The relationships test appends an instance name ("news", "events") to this prefix to read
	 * the journal content preferences the import wrote on each page.
	 */
	static final String JOURNAL = "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_";
	/**
	 * The form of the article import, ending in its action step; each numeric id here must name an
	 * entity that portal.json seeds. The reimport test submits this same array a second time.
	 */
	static final String[] ARTICLES = {"cmd=importJoomlaArticles", "templateId=90002", "file=@" + DIR + "articles.json",
		"searchInVocabularyIds=90040", "dlFolderIds=90010", "assetCategoryIds=90043", "assetTagNames=joomla", "action:importJoomla"};
	/**
	 * Stays null until the first articles() call, then holds that first import's step for the rest
	 * of the JVM.
	 */
	static Runner.Step imported;

	/** The site seeded and the articles imported, once. */
	static synchronized Runner.Step articles() throws Exception {
		// synchronized together with the null check lets only one caller seed and import; if
		// steps() throws on a failed step, imported stays null and the next call tries again.
		if (imported == null) {
			// The seed must run first, since the ids in ARTICLES refer to the entities it creates.
			steps(SITE, "seed:" + DIR + "portal.json");
			imported = run(SITE, ARTICLES);
		}
		return imported;
	}

	static long group() {
		return group(SITE);
	}

	static JournalArticle article(String oldId) {
		return article(group(), oldId);
	}

	static JournalArticle article(long g, String oldId) {
		// A missing row leaves r null, so the next line fails with a NullPointerException; a row
		// written by another import type fails the assertion, which prints its type settings.
		RegistryEntry r = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(g, oldId, JournalArticle.class.getName());
		assertTrue(r.getRegistryEntryTypeSettings().contains("import-type=contents"), r.getRegistryEntryTypeSettings());
		return Store.get(JournalArticle.class, r.getRegistryEntryClassPK());
	}

	static AssetEntry asset(JournalArticle j) {
		// The asset entry is matched on the article's resource primary key, the classPK its asset
		// entry carries, and not on its id.
		return Store.first(AssetEntry.class, "classPK", j.getResourcePrimKey());
	}

	static Layout layout(String url) {
		return Store.first(Layout.class, "groupId", group(), "friendlyURL", url);
	}

	@Test
	void importJoomlaArticles() throws Exception {
		// This is always the cached first import, so these checks also hold when the reimport test
		// ran before this one.
		Runner.Step step = articles();

		assertProcessed(step);
		assertEquals("joomla", step.renderParam("navigation"));
		assertEquals("import-joomla-articles", step.renderParam("siteNavigation"));
		assertEquals(2, Store.find(JournalArticle.class, "groupId", group()).size());
		JournalArticle concert = article("joomla-101"), race = article("joomla-102");
		assertEquals("Summer concert", concert.getTitle(LocaleUtil.getDefault()));
		assertEquals("summer-concert", concert.getUrlTitle());
		assertEquals(90001, concert.getDDMStructureId());
		String content = concert.getContent();
		// Image references are rewritten to adaptive media URLs of the matched document; no
		// relative "images/" path and no "<br>" may be left.
		assertTrue(content.contains("<img src=\"/o/adaptive-media/image/90020/3/"), content);
		assertFalse(content.contains("images/") || content.contains("<br>"), content);
		assertEquals(90022, concert.getSmallImageId());
		assertEquals(2, concert.getSmallImageSource());
		assertTrue(race.getContent().contains("<img src=\"images/news/missing.jpg\">"), "an image not found stays as it was");
		// Order matters: the category chosen in the form comes first, then the one from the file.
		assertArrayEquals(new long[] {90043, 90041}, asset(concert).getCategoryIds(), "the form's category, then the file's");
		assertArrayEquals(new long[] {90043, 90042}, asset(race).getCategoryIds(), "an unknown category is left out");
		assertArrayEquals(new String[] {"joomla", "music", "summer"}, asset(concert).getTagNames());
		assertEquals(List.of("joomla", "music", "summer"),
			Store.find(AssetTag.class, "groupId", group()).stream().map(AssetTag::getName).sorted().collect(Collectors.toList()));
		assertEquals(3, Store.find(DLFileEntry.class, "groupId", group()).size());
	}

	@Test
	void importJoomlaRelationships() throws Exception {
		articles();
		JournalArticle concert = article("joomla-101"), race = article("joomla-102");
		// Runs after articles(), since the rows of the relationships file find their articles
		// through the registry rows that the article import wrote.
		Runner.Step step = run(SITE, "cmd=importJoomlaRelationships", "file=@" + DIR + "relationships.xlsx", "action:importJoomla");

		assertProcessed(step);
		assertEquals("import-joomla-relationships", step.renderParam("siteNavigation"));
		Layout news = layout("/news"), events = layout("/events");
		assertEquals("The band plays in the square.", news.getDescription(LocaleUtil.getDefault()));
		assertEquals("Ten kilometres.", events.getDescription(LocaleUtil.getDefault()));
		List<LayoutSEOEntry> seo = Store.find(LayoutSEOEntry.class, "groupId", group());
		assertEquals(2, seo.size(), "the row without page nor article is skipped");
		assertEquals(90022, Store.first(LayoutSEOEntry.class, "groupId", group(), "layoutId", 1L).getOpenGraphImageFileEntryId());
		assertEquals(0, Store.first(LayoutSEOEntry.class, "groupId", group(), "layoutId", 2L).getOpenGraphImageFileEntryId());
		// Each page's journal content portlet shows its article with the given template key, and
		// the menu portlet on the page takes the page's own uuid as its root.
		assertEquals(concert.getArticleId(), prefs(news, JOURNAL + "news").getValue("articleId", null));
		assertEquals("JOOMLA-FTL", prefs(news, JOURNAL + "news").getValue("ddmTemplateKey", null));
		assertEquals(news.getUuid(), prefs(news, "com_liferay_site_navigation_menu_web_portlet_SiteNavigationMenuPortlet_INSTANCE_menu").getValue("rootMenuItemId", null));
		assertEquals(race.getArticleId(), prefs(events, JOURNAL + "events").getValue("articleId", null));
		// Only the two article rows exist, so the relationships import writes no registry rows.
		assertEquals(2, RegistryEntryLocalServiceUtil.findByGroupId(group()).size());
	}

	@Test
	void aReimportUpdatesThroughTheRegistryAndAnEmptyFileIsRefused() throws Exception {
		articles();
		JournalArticle concert = article("joomla-101");
		// The version is a double such as 1.0; times ten and rounded it becomes 10, and a reimport
		// to 1.1 gives 11, a comparison free of floating-point error.
		long id = concert.getId(), version = Math.round(concert.getVersion() * 10);
		assertProcessed(run(SITE, ARTICLES));
		// The same id shows the reimport found the article through its registry row and updated it
		// instead of adding another.
		assertEquals(id, article("joomla-101").getId());
		assertEquals(version + 1, Math.round(article("joomla-101").getVersion() * 10));
		assertEquals(2, Store.find(JournalArticle.class, "groupId", group()).size());
		assertEquals(2, RegistryEntryLocalServiceUtil.findByGroupId(group()).size());

		// createTempFile makes a file of zero bytes, which the import must refuse.
		java.io.File empty = java.io.File.createTempFile("articles", ".json");
		empty.deleteOnExit();
		Runner.Step step = run(SITE, "cmd=importJoomlaArticles", "templateId=90002", "file=@" + empty, "action:importJoomla");
		assertEquals(List.of("Seleccione un fichero"), step.errors);
		assertEquals("joomla", step.renderParam("navigation"));
		assertEquals(List.of("Seleccione un fichero"), run(SITE, "cmd=importJoomlaArticles", "templateId=90002", "action:importJoomla").errors, "nor is no file");
		// Neither refused run touched the article: its version is still the one from the reimport.
		assertEquals(version + 1, Math.round(article("joomla-101").getVersion() * 10));
	}

	@Test
	void anImageByFileNameOrDocumentsPathBecomesTheSmallImage() throws Exception {
		// A site of its own, so that the lookups meet only the two files added here.
		String site = "Joomla images";
		long g = group(site), images = add(site, DLFolder.class, "{name:images}"), other = add(site, DLFolder.class, "{name:other}");
		long header = add(site, DLFileEntry.class, "{folderId:" + images + ",fileName:'header.png',title:'header.png',mimeType:'image/png'}");
		long banner = add(site, DLFileEntry.class, "{folderId:" + other + ",fileName:'banner.png',title:'banner.png',mimeType:'image/png'}");
		java.io.File json = java.io.File.createTempFile("articles", ".json");
		json.deleteOnExit();
		// The first image is a bare file name, found in the folder passed as dlFolderIds; the
		// second is a /documents/group/folder/name path into "other", a folder that is not
		// searched.
		java.nio.file.Files.writeString(json.toPath(), "[{\"MasterColumn\": \"img-1\", \"Title\": \"Plain name\", \"Image\": \"header.png\"},"
			+ "{\"MasterColumn\": \"img-2\", \"Title\": \"Documents path\", \"Image\": \"/documents/" + g + "/" + other + "/banner.png\"}]");
		assertProcessed(run(site, "cmd=importJoomlaArticles", "templateId=" + SpreadsheetImportsTest.news(site), "dlFolderIds=" + images, "file=@" + json, "action:importJoomla"));
		assertEquals(header, article(g, "img-1").getSmallImageId(), "a file name without a folder");
		assertEquals(banner, article(g, "img-2").getSmallImageId(), "a /documents path, found by its folder and name outside the folders searched");
	}

	/**
	 * Convenience overload that reads the preferences of a page by its plid.
	 */
	static javax.portlet.PortletPreferences prefs(Layout layout, String portletId) {
		return prefs(layout.getPlid(), portletId);
	}

}
