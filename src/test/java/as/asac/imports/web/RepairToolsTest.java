/*
 * Feeds the remaining repair actions with articles that have asset entries, layouts, portlet
 * preferences and file entries with a version, all added through the Liferay local service
 * utilities and optionally registered in the import registry with row(). Most tests first run the
 * action as a dry run and against targets that must not match, such as an unknown id or a missing
 * registry row, and assert that nothing changes. They then run it with update=true and check the
 * target, plus a control page, site or article that must stay as it was.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.AssetLinkLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileVersionLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.Test;

import standin.Models;
import standin.Portal;
import standin.Runner;
import standin.Store;
import standin.Web;

/** The repair tools of the portlet's tools tab, each on a portal state set up through the stand-in's services. */
class RepairToolsTest extends JobTest {

	/**
	 * Class names used for asset and class name lookups; JC is the journal content portlet id up
	 * to INSTANCE_, and each viewer's suffix is appended to it.
	 */
	static final String ARTICLE = JournalArticle.class.getName(), FILE = DLFileEntry.class.getName(), JC = "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_";
	/**
	 * Absolute path of the folder holding the spreadsheet and the site1 backup that the actions
	 * read, passed as file=@ or as companyPref.importPath.
	 */
	static final String DATA = new File("src/test/resources/repair").getAbsolutePath();
	/**
	 * One fixed date used as every article's display and modified date, so a changed date stands
	 * out.
	 */
	static final Date DAY = new Date(1500000000000L);

	/** An article (version 1.0) with its asset entry, registered under oldId when one is given. */
	static JournalArticle article(long g, String articleId, String oldId, Object... kv) {
		// id keys this version and key keys the resource, which the asset entry takes as its
		// classPK; that entry starts at viewCount 5, the baseline counterArticle checks against.
		long id = Store.id(), key = Store.id();
		// kv is added to these defaults through with(), e.g. content, folderId or DDMStructureId;
		// the title is the articleId and the uuid is uuid- plus id.
		JournalArticle a = JournalArticleLocalServiceUtil.addJournalArticle(Models.create(JournalArticle.class, with(new Object[] {"id", id,
			"resourcePrimKey", key, "groupId", g, "companyId", Portal.company.getCompanyId(), "articleId", articleId, "version", 1.0,
			"urlTitle", articleId, "titleMap", Map.of(LocaleUtil.getDefault(), articleId), "displayDate", DAY, "modifiedDate", DAY, "uuid", "uuid-" + id}, kv)));
		AssetEntryLocalServiceUtil.addAssetEntry(Models.create(AssetEntry.class, "entryId", Store.id(), "groupId", g, "companyId",
			Portal.company.getCompanyId(), "classNameId", Portal.classNameId(ARTICLE), "classPK", key, "viewCount", 5));
		// When kv begins with typeSettings, that value also goes into the registry row's settings;
		// this is how the blog test gives each article its blogEntryId.
		if (oldId != null) row(g, oldId, articleId, id, "", JournalArticle.class, kv.length > 0 && kv[0].equals("typeSettings") ? (String)kv[1] : "");
		return a;
	}

	/**
	 * Reads the newest version for the resource key, so assertions see what the action saved last
	 * rather than the version a was created as.
	 */
	static JournalArticle latest(JournalArticle a) {
		return JournalArticleLocalServiceUtil.fetchLatestArticle(a.getResourcePrimKey());
	}

	/**
	 * Adds a public layout with a fresh plid and layoutId; parentLayoutId 0 places it at the root,
	 * and typeSettings holds its column lines.
	 */
	static Layout layout(long g, String url, long parentLayoutId, String typeSettings) {
		return LayoutLocalServiceUtil.addLayout(Models.create(Layout.class, "plid", Store.id(), "groupId", g, "companyId", Portal.company.getCompanyId(),
			"privateLayout", false, "layoutId", Store.id(), "parentLayoutId", parentLayoutId, "friendlyURL", url, "typeSettings", typeSettings));
	}

	/**
	 * Layout settings as text, from a fresh fetch; the tests compare them with forms such as
	 * column-1=x followed by a newline.
	 */
	static String typeSettings(Layout l) {
		return LayoutLocalServiceUtil.fetchLayout(l.getPlid()).getTypeSettingsProperties().toString();
	}

	/**
	 * Stores preferences for one portlet on a layout from name, value pairs, taking kv[i] as the
	 * name and kv[i + 1] as the value.
	 */
	static void prefs(long plid, String portletId, String... kv) {
		Web.Prefs p = new Web.Prefs();
		for (int i = 0; i < kv.length; i += 2) p.setValue(kv[i], kv[i + 1]);
		PortletPreferencesLocalServiceUtil.updatePreferences(0, 3, plid, portletId, p);
	}

	/**
	 * Returns null when the two-argument prefs lookup finds nothing, which the deletion tests use
	 * to show that a portlet's preferences are gone; otherwise returns the value, or an empty
	 * string if it is unset.
	 */
	static String pref(long plid, String portletId, String key) {
		javax.portlet.PortletPreferences p = prefs(plid, portletId);
		return p == null ? null : p.getValue(key, "");
	}

	/**
	 * Adds a root-folder file entry plus a version 1.0 with the same title, file name and
	 * extension; the file name is title.extension, or the bare title when extension is empty, e.g.
	 * report.
	 */
	static DLFileEntry file(long g, String title, String extension, String oldUuid) {
		long id = Store.id();
		DLFileEntry f = DLFileEntryLocalServiceUtil.addDLFileEntry(Models.create(DLFileEntry.class, "fileEntryId", id, "groupId", g,
			"folderId", 0L, "uuid", "uuid-" + id, "title", title, "fileName", title + (extension.isEmpty() ? "" : "." + extension), "extension", extension, "version", "1.0"));
		DLFileVersionLocalServiceUtil.addDLFileVersion(Models.create(DLFileVersion.class, "fileVersionId", Store.id(), "fileEntryId", id, "groupId", g,
			"version", "1.0", "title", f.getTitle(), "fileName", f.getFileName(), "extension", extension));
		// A non-null oldUuid registers the entry under that old uuid, with its new uuid as the new
		// id, for the link repairs to look up.
		if (oldUuid != null) row(g, oldUuid, f.getUuid(), id, "", DLFileEntry.class, "");
		return f;
	}

	@Test
	void updateArticlesField() throws Exception {
		long g = group("Repair dates");
		// All three articles are registered; the assertions show that dates.xlsx has values for a
		// and b only.
		JournalArticle a = article(g, "A-1", "old-1"), b = article(g, "A-2", "old-2"), c = article(g, "A-3", "old-3");
		File xlsx = new File(DATA, "dates.xlsx");
		// field picks the column to apply; for ModifiedDate, b's asset entry gets the date as well
		// as the article.
		assertProcessed(run("Repair dates", "file=@" + xlsx, "field=ModifiedDate", "update=false", "action:updateArticlesField"));
		assertEquals(DAY, latest(a).getModifiedDate(), "a dry run changes nothing");
		Runner.Step step = run("Repair dates", "file=@" + xlsx, "field=ModifiedDate", "update=true", "action:updateArticlesField");
		assertProcessed(step);
		assertEquals("tools", step.renderParam("navigation"));
		// Expected times are parsed as UTC, so the sheet's date cells have to be read as UTC too.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(f.parse("2020-05-01 10:00:00"), latest(a).getModifiedDate());
		assertEquals(f.parse("2021-01-02 03:04:05"), latest(b).getModifiedDate());
		assertEquals(f.parse("2021-01-02 03:04:05"), AssetEntryLocalServiceUtil.fetchEntry(ARTICLE, b.getResourcePrimKey()).getModifiedDate());
		assertEquals(DAY, latest(c).getModifiedDate(), "an article not in the sheet is left alone");
		// The files are added only now; the Image run turns cell values into the files named
		// cartel and foto and sets each small image URL to /documents/, the group id, a slash and
		// the file uuid.
		DLFileEntry cartel = file(g, "cartel", "png", null), foto = file(g, "foto", "png", null);
		assertProcessed(run("Repair dates", "file=@" + xlsx, "field=Image", "update=true", "action:updateArticlesField"));
		assertEquals("/documents/" + g + "/" + cartel.getUuid(), latest(a).getSmallImageURL(), "a cell holding a file name alone is that name");
		assertEquals("/documents/" + g + "/" + foto.getUuid(), latest(b).getSmallImageURL(), "a path's name after its last /");
	}

	@Test
	void addExpandosBlogEntryToJournalArticles() throws Exception {
		long g = group("Repair blogs");
		// b's blogEntryId 5551 begins with 555, yet b must stay unchanged, so entry 555 is matched
		// as a whole id and not as a prefix.
		JournalArticle a = article(g, "B-1", "b-1", "typeSettings", "blogEntryId=555\nimport=blog"), b = article(g, "B-2", "b-2", "typeSettings", "blogEntryId=5551\nimport=blog");
		// The blog backup is read from DATA under site1, and the expected description text comes
		// from there.
		String[] common = {"companyPref.importPath=" + DATA, "backupFolderName=site1"};
		for (String[] args : new String[][] {{"entryId=555", "update=false"}, {"entryId=999", "update=true"}}) {
			assertProcessed(run("Repair blogs", with(with(common, args), "action:addExpandosBlogEntryToJournalArticles")));
			assertEquals("", latest(a).getDescription(), "a dry run, or an entry with no registry row, changes nothing");
		}
		assertProcessed(run("Repair blogs", with(common, "entryId=555", "update=true", "action:addExpandosBlogEntryToJournalArticles")));
		assertEquals("Hola desde el blog", latest(a).getDescription(LocaleUtil.getDefault()));
		assertEquals("B-1", latest(a).getTitle(LocaleUtil.getDefault()), "the rest is passed back unchanged");
		assertEquals(DAY, latest(a).getDisplayDate());
		assertEquals("", latest(b).getDescription(), "another blog's article is left alone");
	}

	@Test
	void updateLayoutDescriptionExtraFromJournal() throws Exception {
		long g = group("Repair descriptions");
		article(g, "D-1", "old-7", "descriptionMap", Map.of(LocaleUtil.getDefault(), "Page summary"));
		Layout page = layout(g, "/about", 0, "column-1=x"), other = layout(g, "/other", 0, "column-1=y");
		// Each case is split on commas. The last case passes backupArticleId twice, as nope and as
		// old-7, and expects no change, so nope is the value the action uses.
		for (String args : new String[] {"plid=" + page.getPlid() + ",update=false", "plid=0,update=true", "plid=" + page.getPlid() + ",backupArticleId=nope,update=true"}) {
			assertProcessed(run("Repair descriptions", with(args.split(","), "backupArticleId=old-7", "action:updateLayoutDescriptionExtraFromJournal")));
			assertEquals("column-1=x\n", typeSettings(page), "dry run, unknown page or article: nothing changes");
		}
		assertProcessed(run("Repair descriptions", "plid=" + page.getPlid(), "backupArticleId=old-7", "update=true", "action:updateLayoutDescriptionExtraFromJournal"));
		String description = LayoutLocalServiceUtil.fetchLayout(page.getPlid()).getTypeSettingsProperties().getProperty("description");
		// The page description is stored as localized XML, one Description element per language,
		// holding the article's default-locale description.
		assertTrue(description.contains("<Description language-id=\"en_US\">Page summary</Description>"), description);
		assertEquals("column-1=y\n", typeSettings(other));
	}

	@Test
	void updateEmptyExtensionsFromDLFileEntries() throws Exception {
		long g = group("Repair extensions");
		// report and notes have no extension and photo has jpg; the backup in site1 lists report,
		// with pdf, but does not list notes.
		DLFileEntry report = file(g, "report", "", "old-uuid-report"), unlisted = file(g, "notes", "", "old-uuid-notes"), done = file(g, "photo", "jpg", "old-uuid-photo");
		// The second case's ../repair/site1 resolves from DATA to the same site1 folder, so only
		// its .. keeps the run from changing anything.
		for (String[] args : new String[][] {{"backupFolderName=site1", "update=false"}, {"backupFolderName=../repair/site1", "update=true"}}) {
			assertProcessed(run("Repair extensions", with(args, "companyPref.importPath=" + DATA, "action:updateEmptyExtensionsFromDLFileEntries")));
			assertEquals("report", DLFileEntryLocalServiceUtil.fetchDLFileEntry(report.getFileEntryId()).getFileName(), "dry run or a folder name with '..': nothing changes");
		}
		assertProcessed(run("Repair extensions", "companyPref.importPath=" + DATA, "backupFolderName=site1", "update=true", "action:updateEmptyExtensionsFromDLFileEntries"));
		DLFileEntry f = DLFileEntryLocalServiceUtil.fetchDLFileEntry(report.getFileEntryId());
		// Title, file name and extension all change, on the entry and on its version alike: report
		// becomes report.pdf, with extension pdf.
		assertEquals(List.of("report.pdf", "report.pdf", "pdf"), List.of(f.getTitle(), f.getFileName(), f.getExtension()));
		DLFileVersion v = f.getFileVersion();
		assertEquals(List.of("report.pdf", "report.pdf", "pdf"), List.of(v.getTitle(), v.getFileName(), v.getExtension()));
		assertEquals("", DLFileEntryLocalServiceUtil.fetchDLFileEntry(unlisted.getFileEntryId()).getExtension(), "not in the backup: left alone");
		assertEquals("photo.jpg", DLFileEntryLocalServiceUtil.fetchDLFileEntry(done.getFileEntryId()).getFileName());
	}

	@Test
	void updatePreferencesasAssetSearchInstancePortlet() throws Exception {
		long g = group("Repair search prefs");
		String portlet = "as_asac_asset_search_AssetSearchInstancePortlet_INSTANCE_";
		AssetCategory c1 = AssetCategoryLocalServiceUtil.addAssetCategory(Models.create(AssetCategory.class, "categoryId", Store.id(), "groupId", g, "name", "c1"));
		AssetCategory c2 = AssetCategoryLocalServiceUtil.addAssetCategory(Models.create(AssetCategory.class, "categoryId", Store.id(), "groupId", g, "name", "c2"));
		// Rows map old category ids 111 and 222 to c1 and c2; 333 has no row.
		row(g, "111", String.valueOf(c1.getCategoryId()), c1.getCategoryId(), "", AssetCategory.class, "registryEntryNewId=111");
		row(g, "222", String.valueOf(c2.getCategoryId()), c2.getCategoryId(), "", AssetCategory.class, "registryEntryNewId=222");
		Layout page = layout(g, "/search", 0, ""), other = layout(g, "/search2", 0, "");
		prefs(page.getPlid(), portlet + "a", "categories", "111,222,333");
		// A second instance on another page also holds 111; plid limits the run to page.
		prefs(other.getPlid(), portlet + "b", "categories", "111");
		assertProcessed(run("Repair search prefs", "plid=" + page.getPlid(), "update=false", "action:updatePreferencesasAssetSearchInstancePortlet"));
		assertEquals("111,222,333", pref(page.getPlid(), portlet + "a", "categories"), "a dry run changes nothing");
		assertProcessed(run("Repair search prefs", "plid=" + page.getPlid(), "update=true", "action:updatePreferencesasAssetSearchInstancePortlet"));
		// Each mapped old id is replaced in order and 333 is dropped, so 111,222,333 becomes the
		// ids of c1 and c2 joined by a comma.
		assertEquals(c1.getCategoryId() + "," + c2.getCategoryId(), pref(page.getPlid(), portlet + "a", "categories"), "unmapped 333 is dropped");
		assertEquals("111", pref(other.getPlid(), portlet + "b", "categories"), "another page's instance is left alone");
	}

	@Test
	void checkJournalsTemplate() throws Exception {
		// journal and structures are class name ids: the structures here belong to articles, and
		// the templates belong to structures.
		long g = group("Repair templates"), journal = Portal.classNameId(ARTICLE), structures = Portal.classNameId(DDMStructure.class.getName());
		DDMStructure s = DDMStructureLocalServiceUtil.addDDMStructure(Models.create(DDMStructure.class, "structureId", Store.id(), "groupId", g, "classNameId", journal, "name", "News"));
		DDMStructure unregistered = DDMStructureLocalServiceUtil.addDDMStructure(Models.create(DDMStructure.class, "structureId", Store.id(), "groupId", g, "classNameId", journal, "name", "Events"));
		DDMTemplateLocalServiceUtil.addDDMTemplate(Models.create(DDMTemplate.class, "templateId", Store.id(), "groupId", g, "classNameId", structures, "classPK", s.getStructureId(), "templateKey", "NEWS-FULL"));
		// Only s is registered, as old structure 301.
		row(g, "301", String.valueOf(s.getStructureId()), s.getStructureId(), "", DDMStructure.class, "structureId=301");
		JournalArticle broken = article(g, "T-1", null, "DDMStructureId", s.getStructureId(), "DDMTemplateKey", "GONE");
		JournalArticle fine = article(g, "T-2", null, "DDMStructureId", s.getStructureId(), "DDMTemplateKey", "NEWS-FULL");
		JournalArticle orphan = article(g, "T-3", null, "DDMStructureId", unregistered.getStructureId(), "DDMTemplateKey", "GONE");
		assertProcessed(run("Repair templates", "update=false", "action:checkJournalsTemplate"));
		assertEquals("GONE", latest(broken).getDDMTemplateKey(), "a dry run changes nothing");
		assertProcessed(run("Repair templates", "update=true", "action:checkJournalsTemplate"));
		// broken names a template key that its structure lacks and is given that structure's first
		// template, while fine already holds NEWS-FULL.
		assertEquals("NEWS-FULL", latest(broken).getDDMTemplateKey(), "the structure's first template");
		assertEquals("NEWS-FULL", latest(fine).getDDMTemplateKey());
		assertEquals("GONE", latest(orphan).getDDMTemplateKey(), "a structure with no registry row: left alone");
		long list = DDMTemplateLocalServiceUtil.addDDMTemplate(Models.create(DDMTemplate.class, "templateId", Store.id(), "groupId", g, "classNameId", structures, "classPK", s.getStructureId(), "templateKey", "NEWS-LIST")).getTemplateId();
		row(g, "402", String.valueOf(list), list, "", DDMTemplate.class, "templateId=402");
		JournalArticle configured = article(g, "T-4", null, "DDMStructureId", s.getStructureId(), "DDMTemplateKey", "GONE");
		// NEWS-LIST is registered as old template 402; companyPref.301[templateId]=402 names the
		// template for old structure 301, so configured gets NEWS-LIST instead of the first
		// template.
		assertProcessed(run("Repair templates", "companyPref.301[templateId]=402", "update=true", "action:checkJournalsTemplate"));
		assertEquals("NEWS-LIST", latest(configured).getDDMTemplateKey(), "the template configured by its old id");
	}

	@Test
	void updateAssetCategoryNames() throws Exception {
		long g = group("Repair categories"), o = group("Repair categories 2");
		AssetVocabulary v = AssetVocabularyLocalServiceUtil.addAssetVocabulary(Models.create(AssetVocabulary.class, "vocabularyId", Store.id(), "groupId", g, "name", "Topics"));
		AssetVocabulary ov = AssetVocabularyLocalServiceUtil.addAssetVocabulary(Models.create(AssetVocabulary.class, "vocabularyId", Store.id(), "groupId", o, "name", "Other"));
		List<AssetCategory> cats = new ArrayList<>();
		// Names join two labels with &&&. In the chosen vocabulary the run keeps the text before
		// the separator, so Sport&&&Deporte becomes Sport and Music, which has no separator,
		// stays; Art&&&Arte, in vocabulary ov, stays too.
		for (Object[] x : new Object[][] {{v, "Sport&&&Deporte"}, {v, "Music"}, {ov, "Art&&&Arte"}}) {
			cats.add(AssetCategoryLocalServiceUtil.addAssetCategory(Models.create(AssetCategory.class, "categoryId", Store.id(),
				"groupId", ((AssetVocabulary)x[0]).getGroupId(), "vocabularyId", ((AssetVocabulary)x[0]).getVocabularyId(), "name", x[1])));
		}
		for (String args : new String[] {"vocabularyId=" + v.getVocabularyId() + ",update=false", "vocabularyId=" + ov.getVocabularyId() + ",update=true", "update=true"}) {
			assertProcessed(run("Repair categories", with(args.split(","), "action:updateAssetCategoryNames")));
			assertEquals("Sport&&&Deporte", AssetCategoryLocalServiceUtil.fetchAssetCategory(cats.get(0).getCategoryId()).getName(), "dry run, another site's or no vocabulary: nothing changes");
		}
		assertProcessed(run("Repair categories", "vocabularyId=" + v.getVocabularyId(), "update=true", "action:updateAssetCategoryNames"));
		List<String> names = new ArrayList<>();
		for (AssetCategory c : cats) names.add(AssetCategoryLocalServiceUtil.fetchAssetCategory(c.getCategoryId()).getName());
		assertEquals(List.of("Sport", "Music", "Art&&&Arte"), names);
	}

	@Test
	void deleteJournalContentsByArticleIds() throws Exception {
		long g = group("Repair viewers");
		// home has viewers a and c showing article 12345 and viewer b showing 777, across two
		// columns; news holds one more 12345 viewer.
		Layout home = layout(g, "/home", 0, "column-1=" + JC + "a," + JC + "b\ncolumn-2=" + JC + "c"), news = layout(g, "/news", 0, "column-1=" + JC + "d");
		prefs(home.getPlid(), JC + "a", "articleId", "12345");
		prefs(home.getPlid(), JC + "b", "articleId", "777");
		prefs(home.getPlid(), JC + "c", "articleId", "12345");
		prefs(news.getPlid(), JC + "d", "articleId", "12345");
		String before = typeSettings(home);
		// The index list names configuration 0, and journalContentArticleIdsNewId0, suffixed by
		// that index, names article 12345 for deletion.
		String[] config = {"companyPref.visorJournalContentDeleteByArticleIdsConfigIndexes=0", "companyPref.journalContentArticleIdsNewId0=12345"};
		for (String args : new String[] {"friendlyURL=/home,update=false", "friendlyURL=/nowhere,update=true"}) {
			assertProcessed(run("Repair viewers", with(with(config, args.split(",")), "action:deleteJournalContentsByArticleIds")));
			assertEquals(before, typeSettings(home), "dry run or an unknown page: nothing changes");
			assertEquals("12345", pref(home.getPlid(), JC + "a", "articleId"));
		}
		assertProcessed(run("Repair viewers", with(config, "friendlyURL=/home", "update=true", "action:deleteJournalContentsByArticleIds")));
		// a and c are removed from the page and their preferences deleted; column-2, now empty,
		// drops out of the settings, leaving column-1 with only b.
		assertEquals("column-1=" + JC + "b\n", typeSettings(home));
		assertNull(pref(home.getPlid(), JC + "a", "articleId"));
		assertNull(pref(home.getPlid(), JC + "c", "articleId"));
		assertEquals("777", pref(home.getPlid(), JC + "b", "articleId"), "a viewer of another article stays");
		assertEquals("12345", pref(news.getPlid(), JC + "d", "articleId"), "another page stays");
		assertEquals("column-1=" + JC + "d\n", typeSettings(news));
	}

	@Test
	void configureLayoutsDetails() throws Exception {
		long g = group("Repair details");
		DDMStructure s = DDMStructureLocalServiceUtil.addDDMStructure(Models.create(DDMStructure.class, "structureId", Store.id(), "groupId", g, "name", "News"));
		// classPK ties the template to structure s; the rows register them as old 401 and 402,
		// which companyPref.401[templateId]=402 links.
		DDMTemplate t = DDMTemplateLocalServiceUtil.addDDMTemplate(Models.create(DDMTemplate.class, "templateId", Store.id(), "groupId", g, "classPK", s.getStructureId(), "templateKey", "NEWS-DETAIL"));
		row(g, "401", String.valueOf(s.getStructureId()), s.getStructureId(), "", DDMStructure.class, "");
		row(g, "402", String.valueOf(t.getTemplateId()), t.getTemplateId(), "", DDMTemplate.class, "");
		Layout parent = layout(g, "/noticias", 0, "column-1=" + JC + "p");
		// The child page under /noticias holds viewers x and y and another portlet; the
		// configuration with children=true is what converts it.
		Layout child = layout(g, "/noticias/uno", parent.getLayoutId(), "column-1=" + JC + "x,other_portlet\ncolumn-2=" + JC + "y");
		prefs(child.getPlid(), JC + "x", "articleId", "1");
		prefs(child.getPlid(), JC + "y", "articleId", "2");
		prefs(child.getPlid(), "other_portlet", "a", "b");
		String before = typeSettings(child);
		// row 1 of the configuration (row 0 was removed), stored under its index as the configuration action does
		String[] config = {"companyPref.layoutDetailsIndexes=1", "companyPref.layoutDetailsFriendlyURL1=/noticias", "companyPref.layoutDetailsStructureId1=" + s.getStructureId(),
			"companyPref.layoutDetailsLayoutTemplateId1=1_column", "companyPref.layoutDetailsChildren1=true", "companyPref.401[templateId]=402"};
		for (String args : new String[] {"update=false", "friendlyURL=/elsewhere,update=true"}) {
			assertProcessed(run("Repair details", with(with(config, args.split(",")), "action:configureLayoutsDetails")));
			assertEquals(before, typeSettings(child), "dry run or a page not configured: nothing changes");
			assertEquals("", pref(child.getPlid(), JC + "x", "ddmTemplateKey"));
			assertEquals("b", pref(child.getPlid(), "other_portlet", "a"));
		}
		assertProcessed(run("Repair details", with(config, "friendlyURL=/noticias", "update=true", "action:configureLayoutsDetails")));
		// Only the first viewer, x, stays, in column-1. The 1_column template and
		// layoutStyle=detail are set, x gets NEWS-DETAIL through the 401 to 402 mapping, and the
		// preferences of y and other_portlet are deleted.
		assertEquals("column-1=" + JC + "x\nlayout-template-id=1_column\nlayoutStyle=detail\n", typeSettings(child));
		assertEquals("NEWS-DETAIL", pref(child.getPlid(), JC + "x", "ddmTemplateKey"));
		assertNull(pref(child.getPlid(), JC + "y", "articleId"));
		assertNull(pref(child.getPlid(), "other_portlet", "a"));
		assertEquals("column-1=" + JC + "p\n", typeSettings(parent), "the configured page itself stays: its children are converted");
	}

	@Test
	void checkBrokenPathFiles() throws Exception {
		long g = group("Repair links");
		// doc is registered as old uuid OLD-UUID-1, the last segment of the first link in content;
		// the second link is external and must stay.
		DLFileEntry doc = file(g, "doc", "pdf", "OLD-UUID-1");
		String content = "<p><a href=\"/documents/10180/0/doc.pdf/OLD-UUID-1\">doc</a> <a href=\"http://old.example/page\">page</a></p>";
		// folderId 31 is compared after the run; b holds no link at all.
		JournalArticle a = article(g, "L-1", null, "content", content, "folderId", 31L, "imagesFolderId", 0L), b = article(g, "L-2", null, "content", "<p>plain</p>");
		for (String args : new String[] {"update=false", "articleId=NO-SUCH,update=true"}) {
			assertProcessed(run("Repair links", with(args.split(","), "action:checkBrokenPathFiles")));
			assertEquals(content, latest(a).getContent(), "dry run or an unknown article: nothing changes");
		}
		assertProcessed(run("Repair links", "articleId=L-1", "update=true", "action:checkBrokenPathFiles"));
		// Only the group segment and the uuid change: 10180 becomes this site's id, and OLD-UUID-1
		// becomes doc's current uuid.
		assertEquals("<p><a href=\"/documents/" + g + "/0/doc.pdf/" + doc.getUuid() + "\">doc</a> <a href=\"http://old.example/page\">page</a></p>", latest(a).getContent());
		assertEquals(31L, latest(a).getFolderId(), "the article stays in its folder");
		assertEquals("<p>plain</p>", latest(b).getContent());

		DLFolder folder = DLFolderLocalServiceUtil.addDLFolder(Models.create(DLFolder.class, "folderId", Store.id(), "groupId", g, "name", "Docs"));
		// Folder registered as old id 55, with an empty new id.
		row(g, "55", "", folder.getFolderId(), "", DLFolder.class, "");
		DLFileEntry named = DLFileEntryLocalServiceUtil.addDLFileEntry(Models.create(DLFileEntry.class, "fileEntryId", Store.id(), "groupId", g,
			"folderId", folder.getFolderId(), "uuid", "u-named", "title", "Report", "fileName", "report.pdf", "name", "DLFE-12.pdf"));
		// This link carries old folder 55 and the file's stored name DLFE-12.pdf but no uuid; the
		// run finds the file by that name and rewrites the link to the new folder id, report.pdf
		// and u-named.
		JournalArticle c = article(g, "L-3", null, "content", "<a href=\"/documents/10180/55/DLFE-12.pdf\">r</a>");
		assertProcessed(run("Repair links", "articleId=L-3", "update=true", "action:checkBrokenPathFiles"));
		assertTrue(latest(c).getContent().contains("/" + folder.getFolderId() + "/report.pdf/u-named"), "a link found by the file's name");
	}

	@Test
	void checksDocumentsLinks() throws Exception {
		long g = group("Repair doc fields");
		DLFileEntry doc = file(g, "doc", "pdf", "OLD-UUID-2");
		// The same link sits in a document_library field and in a text field; only the document
		// field's content is rewritten.
		String content = "<root><dynamic-element name=\"File\" type=\"document_library\"><dynamic-content><![CDATA[/documents/10180/0/doc.pdf/OLD-UUID-2]]></dynamic-content></dynamic-element>"
			+ "<dynamic-element name=\"Text\" type=\"text\"><dynamic-content><![CDATA[/documents/10180/0/doc.pdf/OLD-UUID-2]]></dynamic-content></dynamic-element></root>";
		JournalArticle a = article(g, "F-1", null, "content", content, "folderId", 32L), b = article(g, "F-2", null, "content", content.replace("OLD-UUID-2", "UNKNOWN"));
		for (String args : new String[] {"search=/documents,update=false", "search=,update=true"}) {
			run("Repair doc fields", with(args.split(","), "action:checksDocumentsLinks"));
			assertEquals(content, latest(a).getContent(), "dry run or an empty search: nothing changes");
		}
		run("Repair doc fields", "search=/documents", "update=true", "action:checksDocumentsLinks");
		// The document field becomes this JSON: classPK is the file entry id, followed by groupId,
		// title, type document and the current uuid, with the keys in that order as the contains
		// check requires.
		String json = "{\"classPK\":\"" + doc.getFileEntryId() + "\",\"groupId\":\"" + g + "\",\"title\":\"doc\",\"type\":\"document\",\"uuid\":\"" + doc.getUuid() + "\"}";
		assertTrue(latest(a).getContent().contains("<![CDATA[" + json + "]]>"), latest(a).getContent());
		assertTrue(latest(a).getContent().contains("<![CDATA[/documents/10180/0/doc.pdf/OLD-UUID-2]]>"), "a text field keeps its text");
		assertEquals(32L, latest(a).getFolderId());
		assertTrue(latest(b).getContent().contains("/documents/10180/0/doc.pdf/UNKNOWN"), "an unresolved link is left alone");
	}

	@Test
	void counterArticle() throws Exception {
		long g = group("Repair counters");
		JournalArticle a = article(g, "C-1", null), b = article(g, "C-2", null);
		for (String args : new String[] {"articleId=C-1,update=false", "articleId=NO-SUCH,update=true"}) {
			assertProcessed(run("Repair counters", with(args.split(","), "counter=42", "action:counterArticle")));
			assertEquals(5, AssetEntryLocalServiceUtil.fetchEntry(ARTICLE, a.getResourcePrimKey()).getViewCount(), "dry run or an unknown article: nothing changes");
		}
		// counter=42 overwrites the asset entry's viewCount, which has been 5 since article(), for
		// C-1 only.
		assertProcessed(run("Repair counters", "articleId=C-1", "counter=42", "update=true", "action:counterArticle"));
		assertEquals(42, AssetEntryLocalServiceUtil.fetchEntry(ARTICLE, a.getResourcePrimKey()).getViewCount());
		assertEquals(5, AssetEntryLocalServiceUtil.fetchEntry(ARTICLE, b.getResourcePrimKey()).getViewCount());
	}

	@Test
	void relatedAssetEntries() throws Exception {
		long g = group("Repair related");
		// The articles are registered as old ids 12345, 12346 and 12347.
		JournalArticle a = article(g, "R-1", "12345"), b = article(g, "R-2", "12346"), c = article(g, "R-3", "12347");
		DLFileEntry doc = file(g, "doc", "pdf", "OLD-UUID-3");
		AssetEntry docEntry = AssetEntryLocalServiceUtil.addAssetEntry(Models.create(AssetEntry.class, "entryId", Store.id(), "groupId", g,
			"classNameId", Portal.classNameId(FILE), "classPK", doc.getFileEntryId()));
		// Template for one side of a pair: an article named by its old articleId, under the older
		// journal class name.
		String art = "{\"className\":\"com.liferay.portlet.journal.model.JournalArticle\",\"articleId\":\"%s\"}";
		// Pairs are split by |, with source and target separated by a tab. The pairs are: 12345 to
		// the document with old uuid OLD-UUID-3, then 12345 to 12346, then a pair that is not JSON
		// and yields no link.
		String text = String.format(art, "12345") + "\t{\"className\":\"com.liferay.portlet.documentlibrary.model.DLFileEntry\",\"uuid\":\"OLD-UUID-3\"}|"
			+ String.format(art, "12345") + "\t" + String.format(art, "12346") + "|{not json}\t{}|";
		assertProcessed(run("Repair related", "relatedAssetEntriesText=" + text, "update=false", "action:relatedAssetEntries"));
		assertEquals(List.of(), AssetLinkLocalServiceUtil.getDirectLinks(entryId(a), false), "a dry run changes nothing");
		assertProcessed(run("Repair related", "relatedAssetEntriesText=" + text, "update=true", "action:relatedAssetEntries"));
		List<Long> linked = new ArrayList<>();
		for (AssetLink l : AssetLinkLocalServiceUtil.getDirectLinks(entryId(a), false)) linked.add(l.getEntryId2());
		// Links from a come back in input order, the document's entry first and then b's; c,
		// absent from the text, gets none.
		assertEquals(List.of(docEntry.getEntryId(), entryId(b)), linked);
		assertEquals(List.of(), AssetLinkLocalServiceUtil.getDirectLinks(entryId(c), false));
	}

	/**
	 * Asset entry id of an article, found by class name and resource key, the same way article()
	 * created it.
	 */
	static long entryId(JournalArticle a) {
		return AssetEntryLocalServiceUtil.fetchEntry(ARTICLE, a.getResourcePrimKey()).getEntryId();
	}

	@Test
	void assignExpandoLayoutImage() throws Exception {
		long g = group("Repair page images");
		DLFileEntry photo = file(g, "foto", "jpg", "OLD-UUID-4"), logo = file(g, "logo", "png", "OLD-UUID-5");
		Layout page = layout(g, "/con-foto", 0, "column-1=x"), other = layout(g, "/otra", 0, "column-1=y"), logoPage = layout(g, "/con-logo", 0, "column-1=z");
		// Pages registered as old plids 10234, 10237 and 10236; the JSON also names 10235, which
		// has no row, and leaves out 10236.
		row(g, "10234", String.valueOf(page.getPlid()), page.getPlid(), "", Layout.class, "plid=10234");
		row(g, "10237", String.valueOf(logoPage.getPlid()), logoPage.getPlid(), "", Layout.class, "plid=10237");
		row(g, "10236", String.valueOf(other.getPlid()), other.getPlid(), "", Layout.class, "plid=10236");
		assertProcessed(run("Repair page images", "json={\"com.liferay.portal.model.Layout\":{\"10234\":", "action:assignExpandoLayoutImage"));
		assertEquals("column-1=x\n", typeSettings(page), "malformed JSON: nothing changes");
		// The JSON maps the old Layout class name to old plids, each with an Imagen URL. The
		// registered old uuid at the end of each URL is looked up, and the page gets image= plus
		// the file's new uuid. This holds whether the URL is absolute, relative, or only a group
		// and a uuid.
		assertProcessed(run("Repair page images", "json={\"com.liferay.portal.model.Layout\":{"
			+ "\"10234\":{\"Imagen\":\"http://old.example/documents/10180/0/foto.jpg/OLD-UUID-4\"},"
			+ "\"10235\":{\"Imagen\":\"/documents/10180/0/foto.jpg/OLD-UUID-4\"},"
			+ "\"10237\":{\"Imagen\":\"/documents/10180/OLD-UUID-5\"}}}", "action:assignExpandoLayoutImage"));
		assertEquals("column-1=x\nimage=" + photo.getUuid() + "\n", typeSettings(page));
		assertEquals("column-1=z\nimage=" + logo.getUuid() + "\n", typeSettings(logoPage), "a link of group and uuid only");
		assertEquals("column-1=y\n", typeSettings(other), "a page not in the JSON, and an unregistered one, are left alone");
	}

}
