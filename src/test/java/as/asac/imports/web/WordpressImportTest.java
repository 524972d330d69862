/*
 * Tests the importWordpress commands and the download of their log files against a WordPress
 * export kept in the test resources. Every test first calls prepare, which imports media, terms
 * and tags and sets the site's Wordpress preferences along the way. Later tests read those records
 * back, such as document 77 and the categories Cultura and Deportes. wordpress wraps each command
 * and asserts it was processed. row finds the registry entry that maps a WordPress old id to the
 * imported record, and errors joins the log files a command wrote.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.layout.seo.model.LayoutSEOEntry;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Models;
import standin.Portal;
import standin.Runner;
import standin.Store;

/** The importWordpress commands and the download of their error files, on the export under src/test/resources/wordpress. */
class WordpressImportTest extends JobTest {

	/**
	 * The class name that keys the registry rows of imported articles and is passed as className
	 * to the terms import.
	 */
	static final String ARTICLE = JournalArticle.class.getName();

	/**
	 * JUnit gives each test a new instance and a new temporary folder. logs is set by prepare
	 * inside it.
	 */
	@TempDir
	Path tmp;

	Path logs;

	/**
	 * Resolves the resource through the classpath and prefixes @ so run uploads it as a file.
	 * prepare strips the @ with substring(1) where a plain path is wanted.
	 */
	static String file(String name) throws Exception {
		return "@" + new File(WordpressImportTest.class.getResource("/wordpress/" + name).toURI());
	}

	/**
	 * The caller's arguments come first, then cmd and the action name. Each command is asserted
	 * processed and showing the wordpress navigation, so a failing command stops the test right
	 * there.
	 */
	static Runner.Step wordpress(String site, String cmd, String... args) throws Exception {
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "cmd=" + cmd;
		all[args.length + 1] = "action:importWordpress";
		Runner.Step step = run(site, all);
		assertProcessed(step);
		assertEquals("wordpress", step.renderParam("navigation"));
		return step;
	}

	/** The site's preferences, then its media, terms and tags imported: answers the id of the Wordpress root folder. */
	long prepare(String site) throws Exception {
		// The log folder must exist before the media import, whose logs preference points at it.
		// errors and the download test list files from it later.
		logs = Files.createDirectories(tmp.resolve("logs"));
		// The preferences are set along with the first command. Later commands, including the
		// second media run in importsMediaIntoFoldersMirroringTheUploads, pass none of them.
		wordpress(site, "importWordpressMedia", "pref.wordpressLogsPath=" + logs, "pref.wordpressImportPath=" + file("uploads").substring(1),
			"pref.wordpressDateFormat=yyyy-MM-dd HH:mm:ss", "mediaFile=" + file("media.csv"));
		wordpress(site, "importWordpressTerms", "termsFile=" + file("terms.csv"), "className=" + ARTICLE);
		wordpress(site, "importWordpressTermsTags", "termsFile=" + file("tags.csv"));
		// The media import creates a folder named Wordpress. Its id is stored as
		// wordpressRootFolderId for the commands that follow.
		long rootFolderId = Store.first(DLFolder.class, "groupId", group(site), "name", "Wordpress").getFolderId();
		runner.prefs().setValue("wordpressRootFolderId", String.valueOf(rootFolderId));
		return rootFolderId;
	}

	static RegistryEntry row(String site, String oldId, Class<?> type) {
		// Answers null when that old id was never imported under that class, which the assertNull
		// checks rely on.
		return RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(group(site), oldId, type.getName());
	}

	static String errors(Path logs, String name) throws Exception {
		try (var files = Files.list(logs)) {
			// Keeps files named name_2…; the 2 stops wordpress_terms from also matching the
			// wordpress_terms_tags logs, whose next character after the underscore is t.
			return files.filter(f -> f.getFileName().toString().startsWith(name + "_2")).map(f -> {
				try {
					return Files.readString(f);
				}
				catch (Exception e) {
					// Files.readString throws a checked IOException, which the lambda passed to
					// map cannot throw, so it is wrapped in an unchecked exception.
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.joining());
		}
	}

	/** The content of the article's latest version. */
	static String content(JournalArticle a) {
		return JournalArticleLocalServiceUtil.fetchArticle(a.getGroupId(), a.getArticleId()).getContent();
	}

	/**
	 * Keeps the order of the ids, so comparing with a List also checks the order of the
	 * categories.
	 */
	static List<String> names(long[] categoryIds) {
		return java.util.Arrays.stream(categoryIds).mapToObj(id -> Store.get(AssetCategory.class, id).getName()).collect(Collectors.toList());
	}

	/** Posts 200 and 201 imported as articles of BASIC-WEB-CONTENT. */
	static Map<String, JournalArticle> posts(String site) throws Exception {
		// BASIC-WEB-CONTENT is looked up by template key alone, not within the site.
		long templateId = Store.first(DDMTemplate.class, "templateKey", "BASIC-WEB-CONTENT").getTemplateId();
		wordpress(site, "importWordpressPosts", "postsFile=" + file("posts.xlsx"), "templateId=" + templateId);
		// If either post has no registry entry, row returns null and the chained call throws,
		// failing the test before any assertion.
		return Map.of("200", Store.get(JournalArticle.class, row(site, "200", JournalArticle.class).getRegistryEntryClassPK()),
			"201", Store.get(JournalArticle.class, row(site, "201", JournalArticle.class).getRegistryEntryClassPK()));
	}

	/** Events 300 and 301 imported into a calendar of the site, the site's default one. */
	static Calendar events(String site) throws Exception {
		// The resource belongs to the site's group and the calendar is its default; the calendarId
		// argument also names this calendar.
		long resourceId = add(site, CalendarResource.class, "{className:'" + Group.class.getName() + "',classPK:" + group(site) + "}");
		Calendar calendar = Store.get(Calendar.class, add(site, Calendar.class, "{calendarResourceId:" + resourceId + ",nameMap:{en_US:Agenda},defaultCalendar:true}"));
		// Enabling The Events Calendar plugin with one venue, id 9, gives the events a venue to
		// resolve. The address assertions read its joined fields.
		wordpress(site, "importWordpressEvents", "pref.wordpressEventsPluginTheEventsCalendarEnabled=true",
			"pref.wordpressEventsPluginTheEventsCalendarVenues=[{\"venueId\":9,\"venueAddress\":\"Calle Mayor 1\",\"venueZip\":\"33001\",\"venueCity\":\"Oviedo\",\"venueTitle\":\"Teatro\"}]",
			"eventsFile=" + file("events.xlsx"), "calendarId=" + calendar.getCalendarId());
		return calendar;
	}

	static CalendarBooking booking(String site, String postId) {
		return Store.get(CalendarBooking.class, row(site, postId, CalendarBooking.class).getRegistryEntryClassPK());
	}

	@Test
	void importsMediaIntoFoldersMirroringTheUploads() throws Exception {
		String site = "WP media";
		long root = prepare(site);
		// The folders mirror the uploads tree: 2020 under the root, 05 under 2020, and document 77
		// lands in 05.
		DLFolder y2020 = Store.first(DLFolder.class, "groupId", group(site), "parentFolderId", root, "name", "2020");
		DLFolder may = Store.first(DLFolder.class, "parentFolderId", y2020.getFolderId(), "name", "05");
		DLFileEntry foto = Store.get(DLFileEntry.class, row(site, "77", DLFileEntry.class).getRegistryEntryClassPK());
		assertEquals(may.getFolderId(), foto.getFolderId());
		assertEquals("Foto de verano", foto.getTitle());
		assertEquals("Una foto", foto.getDescription());
		assertEquals("programa-fiestas", Store.get(DLFileEntry.class, row(site, "78", DLFileEntry.class).getRegistryEntryClassPK()).getTitle(), "no Title: its Name");
		// The registry entry keeps the WordPress name of the media in its type settings.
		assertTrue(row(site, "77", DLFileEntry.class).getRegistryEntryTypeSettings().contains("name=foto-verano"));
		// Media 80 points at a file outside the uploads folder. It gets no registry entry,
		// perdida.jpg is logged, and only three documents are created.
		assertNull(row(site, "80", DLFileEntry.class), "its file is not under the uploads folder");
		assertTrue(errors(logs, "wordpress_media").contains("perdida.jpg"));
		assertEquals(3, Store.find(DLFileEntry.class, "groupId", group(site)).size());

		// Run again with no preferences. The registry entries let it skip every media already
		// imported, so the count stays at three.
		wordpress(site, "importWordpressMedia", "mediaFile=" + file("media.csv"));
		assertEquals(3, Store.find(DLFileEntry.class, "groupId", group(site)).size(), "a second run adds nothing");
	}

	@Test
	void importsTermsAsVocabulariesAndCategories() throws Exception {
		String site = "WP terms";
		prepare(site);
		AssetVocabulary category = Store.first(AssetVocabulary.class, "groupId", group(site), "name", "category");
		// The category vocabulary is limited to articles, taken from the className argument of the
		// terms import.
		assertEquals(List.of(Portal.classNameId(ARTICLE)), List.of(category.getSelectedClassNameIds()[0]));
		assertEquals(List.of("Cultura", "Deportes"), category.getCategories().stream().map(AssetCategory::getName).collect(Collectors.toList()));
		assertEquals("Verano", Store.get(AssetCategory.class, row(site, "term7", AssetCategory.class).getRegistryEntryClassPK()).getName());
		// A vocabulary's old id is Taxonomy plus its taxonomy name, while a category's is term
		// plus its term id.
		assertNotNull(row(site, "Taxonomytemporada", AssetVocabulary.class));
		assertNull(row(site, "term8", AssetCategory.class), "a term without name");
		// The log names the skipped term by its plain id, 8, without the term prefix.
		assertTrue(errors(logs, "wordpress_terms").contains("registryOldId: 8"));
		assertEquals(3, Store.find(AssetCategory.class, "groupId", group(site)).size());
	}

	@Test
	void importsTermsAsTags() throws Exception {
		String site = "WP tags";
		prepare(site);
		assertEquals("Playa", Store.get(AssetTag.class, row(site, "term11", AssetTag.class).getRegistryEntryClassPK()).getName());
		assertEquals("Montaña", Store.get(AssetTag.class, row(site, "term12", AssetTag.class).getRegistryEntryClassPK()).getName());
		assertNull(row(site, "term13", AssetTag.class), "a term without name");
		assertEquals(2, Store.find(AssetTag.class, "groupId", group(site)).size());
		assertTrue(errors(logs, "wordpress_terms_tags").contains("registryOldId: 13"));
		assertTrue(errors(logs, "wordpress_terms_tags").contains("registryOldId: 0"), "a blank Id is 0 and the rows after it are imported");
	}

	@Test
	void setsVocabularyTitlesFromTheTaxonomyOption() throws Exception {
		String site = "WP titles";
		prepare(site);
		// A PHP-serialized option with two taxonomies. category has a label, and missing has one
		// but matches no vocabulary of the site.
		wordpress(site, "importWordpressTaxonomiesTitles", "optionValueSerialized=a:2:{s:8:\"category\";a:2:{s:5:\"label\";s:11:\"Categorías\";"
			+ "s:6:\"public\";b:1;}s:7:\"missing\";a:1:{s:5:\"label\";s:5:\"Nadie\";}}");
		assertEquals("Categorías", Store.first(AssetVocabulary.class, "groupId", group(site), "name", "category").getTitle(LocaleUtil.getDefault()));
		// temporada has no entry in the option, so its title stays its name.
		assertEquals("temporada", Store.first(AssetVocabulary.class, "groupId", group(site), "name", "temporada").getTitle(LocaleUtil.getDefault()));
		assertEquals(2, Store.find(AssetVocabulary.class, "groupId", group(site)).size(), "no vocabulary for an unknown taxonomy");
	}

	@Test
	void importsPostsAsArticlesWithTheirContentConverted() throws Exception {
		String site = "WP posts";
		prepare(site);
		Map<String, JournalArticle> posts = posts(site);
		String hola = content(posts.get("200"));
		assertTrue(hola.contains("<div class=\"wp-caption alignnone\">"), "the caption shortcode");
		assertTrue(hola.contains("<p class=\"wp-caption-text\">Foto</p>"));
		// The uploaded image's URL is rewritten to the adaptive media path of imported document
		// 77.
		assertTrue(hola.contains("<img src=\"/o/adaptive-media/image/" + row(site, "77", DLFileEntry.class).getRegistryEntryClassPK() + "/3/"), "the resized upload, the document");
		assertTrue(hola.contains("<p>Ver <a href=\"/documents/" + group(site) + "/"), hola);
		// After conversion, no inline style and no wp-content URL may remain.
		assertFalse(hola.contains("style=") || hola.contains("wp-content"));
		assertTrue(content(posts.get("201")).contains("<p>Texto</p>"));
		assertEquals("hola", posts.get("200").getUrlTitle());
		AssetEntry entry = asset(JournalArticle.class, posts.get("200").getResourcePrimKey());
		assertEquals(List.of("Cultura"), names(entry.getCategoryIds()));
		// Nueva is not one of the two tags from tags.csv, so the post import must create it. The
		// loop checks every tag exists in the site.
		assertEquals(List.of("Playa", "Nueva"), List.of(entry.getTagNames()));
		for (String tag : entry.getTagNames()) assertNotNull(Store.first(AssetTag.class, "groupId", group(site), "name", tag), "a tag of the site: " + tag);
		assertEquals(List.of("Deportes"), names(asset(JournalArticle.class, posts.get("201").getResourcePrimKey()).getCategoryIds()));
		assertEquals(2, Store.find(JournalArticle.class, "groupId", group(site)).size(), "the repeated post 200 is skipped");
		// A second file in CSV form, with headers in another case, adds posts 209 and 210 next to
		// the first two.
		wordpress(site, "importWordpressPosts", "postsFile=" + file("posts.csv"), "templateId=" + Store.first(DDMTemplate.class, "templateKey", "BASIC-WEB-CONTENT").getTemplateId());
		String csv = content(Store.get(JournalArticle.class, row(site, "210", JournalArticle.class).getRegistryEntryClassPK()));
		assertTrue(csv.contains("<p class=\"wp-caption-text\">Foto CSV</p>"), "a CSV header in another case: " + csv);
		String ancho = content(Store.get(JournalArticle.class, row(site, "209", JournalArticle.class).getRegistryEntryClassPK()));
		assertTrue(ancho.contains("<p class=\"wp-caption-text\">Foto ancha</p>"), "a caption width in pixels, and the post after it imported: " + ancho);
	}

	@Test
	void importsPagesWithTheirContentDisplays() throws Exception {
		String site = "WP pages";
		prepare(site);
		String acf = "[{\"field_key\":\"horario\",\"field_liferay\":\"horario\",\"type\":\"text\"},{\"field_key\":\"folleto\",\"field_liferay\":\"folleto\",\"type\":\"file\"}]";
		wordpress(site, "importWordpressPages", "pref.wordpressPagesAddPortletColumnId=column-1", "pref.wordpressPagesPluginDiviEnabled=true",
			"pref.wordpressPagesPluginWPBakeryEnabled=true", "pref.wordpressMetaPageImage=true", "pref.wordpressMetaPageIcon=true", "pref.acfGroupFieldsIndexes=0", "pref.acfGroupFieldsPage0=true",
			"pref.acfGroupFields0=" + acf, "pagesFile=" + file("pages.csv"));
		// Page 11's parent, 12, comes later in pages.csv. postParent=12 in the type settings keeps
		// the link until the parent exists.
		Layout inicio = Store.get(Layout.class, row(site, "10", Layout.class).getRegistryEntryClassPK());
		Layout equipo = Store.get(Layout.class, row(site, "11", Layout.class).getRegistryEntryClassPK());
		Layout nosotros = Store.get(Layout.class, row(site, "12", Layout.class).getRegistryEntryClassPK());
		assertEquals("/inicio", inicio.getFriendlyURL());
		assertEquals(nosotros.getLayoutId(), equipo.getParentLayoutId(), "its parent came later in the file");
		assertTrue(row(site, "11", Layout.class).getRegistryEntryTypeSettings().contains("postParent=12"));
		assertEquals(3, Store.find(Layout.class, "groupId", group(site)).size(), "no page without friendly URL");
		assertTrue(errors(logs, "wordpress_pages").contains("Faltan los valores iniciales"));

		// The content display portlet's instance id ends with the page's plid, and it is placed in
		// the column named by wordpressPagesAddPortletColumnId.
		String portletId = "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_" + inicio.getPlid();
		assertEquals(portletId, inicio.getTypeSettingsProperties().getProperty("column-1"));
		JournalArticle article = Store.get(JournalArticle.class, row(site, "10", JournalArticle.class).getRegistryEntryClassPK());
		// The portlet's preferences point at the article imported for the same old id, 10.
		assertEquals(article.getArticleId(), prefs(inicio.getPlid(), portletId).getValue("articleId", null));
		assertTrue(content(article).contains("<section><div class='row'>") && content(article).contains("Bienvenidos"), "the Divi markup");
		String bakery = content(Store.get(JournalArticle.class, row(site, "11", JournalArticle.class).getRegistryEntryClassPK()));
		assertTrue(bakery.contains("<div class='row hide'>") && bakery.contains("<a href=\"/contacto\" "), "the WPBakery markup: " + bakery);
		long foto = row(site, "77", DLFileEntry.class).getRegistryEntryClassPK();
		// wordpressMetaPageImage sets the open graph image to document 77, and
		// wordpressMetaPageIcon gives the layout an icon image.
		assertEquals(foto, Store.first(LayoutSEOEntry.class, "groupId", group(site), "layoutId", inicio.getLayoutId()).getOpenGraphImageFileEntryId());
		assertTrue(Models.of(inicio).get("iconImageId") != null);
		String acfContent = content(Store.get(JournalArticle.class, row(site, "12", JournalArticle.class).getRegistryEntryClassPK()));
		// ACF group 0 is enabled for pages, so page 12's field values replace its body. horario
		// becomes a div, and folleto becomes a link showing document 78's title.
		assertTrue(acfContent.contains("<div class=\"elemento elemento-horario\">9 a 14</div>"), "the ACF fields replace the body");
		assertTrue(acfContent.contains(">programa-fiestas</a>") && !acfContent.contains("Somos"));
	}

	@Test
	void importsEventsAsBookingsWithTheirCalendarData() throws Exception {
		String site = "WP events";
		prepare(site);
		Calendar calendar = events(site);
		CalendarBooking concierto = booking(site, "300"), feria = booking(site, "301");
		assertEquals(calendar.getCalendarId(), concierto.getCalendarId());
		// The expected start is built in UTC and compared as epoch milliseconds.
		assertEquals(LocalDateTime.of(2024, 5, 1, 18, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), concierto.getStartTime(), "the plugin's UTC start");
		assertEquals("RRULE:FREQ=WEEKLY;UNTIL=20240630T235959Z", concierto.getRecurrence());
		assertEquals("", feria.getRecurrence(), "not the previous row's");
		assertEquals(List.of("Verano"), names(asset(CalendarBooking.class, concierto.getCalendarBookingId()).getCategoryIds()),
			"the organizer's term; not Deportes, whose vocabulary is for articles only");
		CalendarData data = CalendarDataLocalServiceUtil.getByCalendarBookingId(concierto.getCalendarBookingId());
		// The address joins the venue's address, zip and city with commas, and the venue title
		// goes into addressName.
		assertEquals("Calle Mayor 1, 33001, Oviedo", data.getAddress());
		assertEquals("Teatro", Store.prop(data, "addressName"));
		CalendarBooking taller = booking(site, "302");
		assertEquals(LocalDateTime.of(2024, 4, 5, 10, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), taller.getStartTime(), "an end but no start: it starts when created");
		assertNull(row(site, "303", CalendarBooking.class), "neither start nor create date; the rows after it are imported");
		assertEquals(3, Store.find(CalendarBooking.class, "calendarId", calendar.getCalendarId()).size(), "the repeated event 300 is skipped");
	}

	@Test
	void linksRelatedArticles() throws Exception {
		String site = "WP related";
		prepare(site);
		Map<String, JournalArticle> posts = posts(site);
		// update=true makes the tool write the links that related.txt lists between the posts.
		wordpress(site, "toolRelatedAssetEntriesWordpress", "relatedAssetEntriesFile=" + file("related.txt"), "update=true");
		long e200 = asset(JournalArticle.class, posts.get("200").getResourcePrimKey()).getEntryId();
		long e201 = asset(JournalArticle.class, posts.get("201").getResourcePrimKey()).getEntryId();
		// The link is stored one way, from 200's entry to 201's.
		List<AssetLink> links = Store.find(AssetLink.class, "entryId1", e200);
		assertEquals(List.of(e201), links.stream().map(AssetLink::getEntryId2).collect(Collectors.toList()));
		assertEquals(0, Store.find(AssetLink.class, "entryId1", e201).size(), "the pair is linked once");
	}

	@Test
	void setsViewCounters() throws Exception {
		String site = "WP counters";
		prepare(site);
		Map<String, JournalArticle> posts = posts(site);
		// With update=false nothing is written. The two update=true runs that follow both leave
		// 15.
		wordpress(site, "toolCounterAssetEntriesWordpress", "counterAssetEntriesFile=" + file("counters.txt"), "update=false");
		assertEquals(0, asset(JournalArticle.class, posts.get("200").getResourcePrimKey()).getViewCount(), "update=false only reports");
		wordpress(site, "toolCounterAssetEntriesWordpress", "counterAssetEntriesFile=" + file("counters.txt"), "update=true");
		wordpress(site, "toolCounterAssetEntriesWordpress", "counterAssetEntriesFile=" + file("counters.txt"), "update=true");
		assertEquals(15, asset(JournalArticle.class, posts.get("200").getResourcePrimKey()).getViewCount(), "set, not added");
		assertEquals(7, asset(JournalArticle.class, posts.get("201").getResourcePrimKey()).getViewCount(), "found by its URL title");
	}

	@Test
	void rewritesTheOldHostInArticles() throws Exception {
		String site = "WP article links";
		prepare(site);
		Map<String, JournalArticle> posts = posts(site);
		String before = content(posts.get("200"));
		// Article 201 is moved to folder 55 before the rewrite, so the test can check the rewrite
		// keeps the folder.
		JournalArticle contacto = JournalArticleLocalServiceUtil.fetchArticle(group(site), posts.get("201").getArticleId());
		contacto.setFolderId(55);
		JournalArticleLocalServiceUtil.updateJournalArticle(contacto);
		Runner.Step step = wordpress(site, "toolLinksVirtualhostJournalArticles", "origVirtualHost=https://old.site", "scopeVirtualHost=https://new.site", "update=true");
		assertEquals("import-wordpress-tools", step.renderParam("siteNavigation"));
		// Only 201 links to the old host, so one article is updated and 200's content must stay
		// exactly as before.
		assertEquals(1, step.attributes().get("countUpdateJournalArticlesSuccess"));
		assertTrue(content(posts.get("201")).contains("href=\"https://new.site/contacto/\""));
		assertEquals(55, JournalArticleLocalServiceUtil.fetchArticle(group(site), contacto.getArticleId()).getFolderId(), "the article stays in its folder");
		assertEquals(before, content(posts.get("200")), "no link to the old host");
	}

	@Test
	void rewritesTheOldHostInBookings() throws Exception {
		String site = "WP booking links";
		prepare(site);
		events(site);
		// An empty scopeVirtualHost turns links to the old host into site-relative ones, as the
		// feria description shows.
		Runner.Step step = wordpress(site, "toolLinksVirtualhostCalendarBookings", "origVirtualHost=https://old.site", "scopeVirtualHost=", "update=true");
		assertEquals(2, step.attributes().get("countUpdateCalendarBookingsSuccess"));
		assertEquals("<p>Feria de <a href=\"/feria/\">muestras</a></p>", booking(site, "301").getDescription(LocaleUtil.getDefault()));
		step = wordpress(site, "toolLinksVirtualhostCalendarBookings", "origVirtualHost=https://old.site", "scopeVirtualHost=", "update=true");
		assertEquals(0, step.attributes().get("countUpdateCalendarBookingsSuccess"), "a second run finds nothing left to rewrite");
	}

	@Test
	void downloadsAnErrorFileOfTheLogsFolderOnly() throws Exception {
		String site = "WP download";
		prepare(site);
		String name;
		try (var files = Files.list(logs)) {
			// findFirst().get() throws if prepare wrote no media log, failing the test there.
			name = files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith("wordpress_media_")).findFirst().get();
		}
		assertTrue(run(site, "logName=" + name, "resource:downloadWordpressFileLog").body().contains("perdida.jpg"));
		// secret.txt sits one level above the logs folder. A logName that climbs out of logs must
		// give an empty body.
		Files.writeString(tmp.resolve("secret.txt"), "secret");
		assertEquals("", run(site, "logName=../secret.txt", "resource:downloadWordpressFileLog").body());
	}

}
